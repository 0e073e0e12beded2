/*
 * Carries one app's package name and its counts of password, passkey, Google ID and custom
 * credentials across a Parcel. Field ids 1 to 5 fix the parcel layout. Writing goes through
 * CredentialInformationCreator, and reading goes through the CREATOR built from it, so the
 * constructor parameters and getter names must keep matching those ids.
 */
package com.google.android.gms.identitycredentials

import android.os.Parcel
import android.os.Parcelable

import com.google.android.gms.common.internal.ReflectedParcelable
import com.google.android.gms.common.internal.ShowFirstParty
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable
import com.google.android.gms.common.internal.safeparcel.SafeParcelable

@ShowFirstParty
@SafeParcelable.Class(creator = "CredentialInformationCreator")
public class CredentialInformation @SafeParcelable.Constructor constructor(@SafeParcelable.Field(id = 1, getter = "getPackageName") public val packageName: String, @SafeParcelable.Field(id = 2, getter = "getNumPasswordCredentials") public val numPasswordCredentials: Int, @SafeParcelable.Field(id = 3, getter = "getNumPasskeyCredentials") public val numPasskeyCredentials: Int, @SafeParcelable.Field(id = 4, getter = "getNumGoogleIdCredentials") public val numGoogleIdCredentials: Int, @SafeParcelable.Field(id = 5, getter = "getNumCustomCredentials") public val numCustomCredentials: Int) : AbstractSafeParcelable(), ReflectedParcelable {

    override public fun writeToParcel(dest: Parcel, flags: Int): Unit {
        CredentialInformationCreator.writeToParcel(this, dest, flags)
    }

    public companion object {

        @JvmField
        public val CREATOR: Parcelable.Creator<CredentialInformation> = CredentialInformationCreator()
    }
}
