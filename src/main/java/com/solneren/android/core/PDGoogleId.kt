/*
 * Runs a Google ID sign-in through the androidx Credential Manager and reports the outcome to
 * native code through polled flags and a value stored under the key "GoogleIdUser". logIn clears
 * that value, marks a login in flight and starts an asynchronous request. Its callback runs on one
 * worker thread and stores a string read from a Google ID token credential, or sets mCancelled on
 * error. Callers then poll isLoggingIn, isActive, wasCancelled and playerName.
 */
package com.solneren.android.core.googleid

import android.content.pm.PackageManager
import android.os.CancellationSignal

import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import com.solneren.android.core.PDMainActivity
import com.solneren.android.core.PDNativeMethods

import java.util.concurrent.Executors

import l1.a_2
import l1.b_2

class PDGoogleId // Constructor.
constructor(// Pointer to activity.
    private val mActivity: PDMainActivity
) {
    private val TAG = "#PDGoogleId"
    private var mClientId: String? = null

    // These fields are volatile because the executor thread writes them while other threads read
    // them through the getters.
    @Volatile private var mActive: Boolean = false
    @Volatile private var mCancelled: Boolean = false
    @Volatile private var mLoggingIn: Boolean = false
    @Volatile private var mDisplayName: String? = null

    // Every login's callback runs on this one worker thread.
    private val mExecutor = Executors.newSingleThreadExecutor()

    init {

        // If both isGoogle and isFlexion are true, the second branch wins. If neither is true,
        // mClientId stays null.
        if (mActivity.nativeMethods.isGoogle) {
            mClientId = PDNativeMethods.getPARAMString("PARAM_AND_GOOGLECLIENTID")
        }
        if (mActivity.nativeMethods.isFlexion) {
            mClientId = PDNativeMethods.getPARAMString("PARAM_AND_GOOGLECLIENTID_FLEXION")
        }
    }

    // Returns 1 or 0 rather than a Boolean. isGoogle builds report 1 at once. isFlexion builds
    // report 1 only when GoogleApiAvailability returns ConnectionResult.SUCCESS for this activity.
    val isSupported: Int
        get() {
            if (mActivity.nativeMethods.isGoogle) {
                return 1
            }
            if (mActivity.nativeMethods.isFlexion) {
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                        mActivity
                    ) == ConnectionResult.SUCCESS
                ) {
                    return 1
                }
            }
            return 0
        }

    val isActive: Int
        get() = if (mActive) 1 else 0

    // Stays 1 after a failed login until the next logIn or logOut resets it.
    fun wasCancelled(): Int {
        return if (mCancelled) 1 else 0
    }

    val isLoggingIn: Boolean
        get() = mLoggingIn

    // Empty until a credential result sets the name. A null name also reads as empty, and logOut
    // does not clear it.
    val playerName: String
        get() = mDisplayName ?: ""

    // Login.
    @Throws(PackageManager.NameNotFoundException::class)
    fun logIn() {

        // The value is cleared before the in-flight check, so a second call during a pending login
        // still wipes any earlier result.
        mActivity.nativeMethods
            .JAVA_StoreValue("GoogleIdUser", null)

        // A repeat call made while a request is pending returns here, so at most one
        // getCredentialAsync call is outstanding per instance.
        if (mLoggingIn) {
            return
        }

        mCancelled = false
        mLoggingIn = true


        // Throws NullPointerException when no client id was set in init, and
        // IllegalArgumentException when the id is empty. Both are thrown after mLoggingIn has been
        // set.
        val serverClientId: String = mClientId!!
        if (serverClientId.length <= 0) {
            throw IllegalArgumentException("serverClientId should not be empty")
        }
        val googleIdOption: a_2 = a_2(serverClientId)

        // Create the Credential Manager request
        val request: GetCredentialRequest = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()


        // The callback runs on mExecutor's thread rather than the main thread, so the state fields
        // are written from that thread.
        val credentialManager = CredentialManager.create(this.mActivity)
        // Returns at once. The result arrives later through the callback, running on mExecutor.
        credentialManager.getCredentialAsync(
            context = this.mActivity,
            request = request,
            cancellationSignal = CancellationSignal(),
            executor = mExecutor,
            callback = object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                override fun onError(e: GetCredentialException) {

                    // Every error type, a user cancel included, ends the same way: mCancelled is
                    // set and mLoggingIn is cleared, while mActive is left unchanged.
                    when (e.type) {
                        "android.credentials.GetCredentialException.TYPE_USER_CANCELED" ->{

                            PDGoogleId.markCancelled(this@PDGoogleId)
                        }
                        else -> {
                            PDGoogleId.markCancelled(this@PDGoogleId)
                        }
                    }
                    PDGoogleId.clearLoggingIn(this@PDGoogleId)

                }

                override fun onResult(credentialResponse: GetCredentialResponse) {

                    val cred = credentialResponse.credential

                    cred.data.toString()

                    var tokenId: String? = ""
                    // Any other credential type skips to clearing mLoggingIn, with no value stored
                    // and no flag other than mLoggingIn changed.
                    if (cred.type == "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL") {

                        try {
                            val googleIdTokenCredential: b_2 =
                                b_2.a(cred.data)
                            tokenId = googleIdTokenCredential.a
                            PDGoogleId.setDisplayName(
                                this@PDGoogleId,
                                googleIdTokenCredential.b
                            )
                            PDGoogleId.readDisplayName(this@PDGoogleId)
                            googleSignInCallback(true, tokenId)

                        } catch (e: Exception) {
                            e.message
                            googleSignInCallback(false, null)
                        }
                    }
                    // On the token path, googleSignInCallback has already cleared the flag. This
                    // call is what clears it for other credential types.
                    PDGoogleId.clearLoggingIn(this@PDGoogleId)
                }
            })
    }

    // Logout.
    fun logOut() {
        // Clears only the stored value and the active and cancelled flags.
        mActivity.nativeMethods
            .JAVA_StoreValue("GoogleIdUser", null)
        mActive = false
        mCancelled = false
    }

    // Success stores message under GoogleIdUser, and failure clears it and sets mCancelled. Both
    // paths set mActive to true, so isActive alone does not separate them, but wasCancelled does.
    fun googleSignInCallback(successful: Boolean, message: String?) {
        if (successful) {
            this.mActivity.nativeMethods.JAVA_StoreValue("GoogleIdUser", message)
            mActive = true
        } else {
            mActive = true
            this.mActivity.nativeMethods.JAVA_StoreValue("GoogleIdUser", null)
            mCancelled = true
        }

        mLoggingIn = false

    }

    // These helpers take the instance as an explicit argument, and the anonymous callback uses
    // them to write the private fields.
    companion object {

        fun markCancelled(thisRef: PDGoogleId) {
            thisRef.mCancelled = true
        }

        fun clearLoggingIn(thisRef: PDGoogleId) {
            thisRef.mLoggingIn = false
        }

        fun setDisplayName(thisRef: PDGoogleId, name: String?) {
            thisRef.mDisplayName = name
        }

        fun readDisplayName(thisRef: PDGoogleId) {
            val stringName = thisRef.mDisplayName
        }
    }
}
