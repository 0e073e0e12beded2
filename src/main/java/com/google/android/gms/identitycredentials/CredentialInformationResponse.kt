/*
 * Wraps a list of CredentialInformation entries as a single parcel field with id 1, so per-package
 * credential counts travel in one object. Writing delegates to
 * CredentialInformationResponseCreator, and the static CREATOR built from that same class rebuilds
 * the object on the reading side.
 */
package com.google.android.gms.identitycredentials

import android.os.Parcel
import android.os.Parcelable

import com.google.android.gms.common.internal.ShowFirstParty
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable
import com.google.android.gms.common.internal.safeparcel.SafeParcelable

@ShowFirstParty
@SafeParcelable.Class(creator = "CredentialInformationResponseCreator")
public class CredentialInformationResponse @SafeParcelable.Constructor constructor(@SafeParcelable.Field(id = 1, getter = "getCredentialInformationList") public val credentialInformationList: List<CredentialInformation>) : AbstractSafeParcelable() {

    override public fun writeToParcel(dest: Parcel, flags: Int): Unit {
        CredentialInformationResponseCreator.writeToParcel(this, dest, flags)
    }

    public companion object {

        @JvmField
        public val CREATOR: Parcelable.Creator<CredentialInformationResponse> = CredentialInformationResponseCreator()
    }
}
