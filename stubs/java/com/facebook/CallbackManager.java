// Stand-in for the Facebook SDK's CallbackManager: routes the results of the Facebook screens
// (login, game request) from the activity's onActivityResult to their callbacks.
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {
    /** True when the result belonged to a Facebook screen and was handled. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
