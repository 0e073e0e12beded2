// Stand-in for the Facebook SDK's ImageRequest: a picture to fetch (a user's profile picture) and
// the callback that receives it.
package com.facebook.internal;

import android.content.Context;
import android.net.Uri;

import com.facebook.AccessToken;

/**
 * Holds a picture's URI and the callback that receives it.
 */
public class ImageRequest {
    private final Uri mImageUri;
    private final Callback mCallback;

    public interface Callback {
        void onCompleted(ImageResponse response);
    }

    private ImageRequest(Uri imageUri, Callback callback) {
        mImageUri = imageUri;
        mCallback = callback;
    }

    /** Carries the current access token, which the picture needs. */
    public static Uri getProfilePictureUri(String userId, int width, int height) {
        Uri.Builder builder = Uri.parse("https://graph.facebook.com").buildUpon()
                .appendPath(userId)
                .appendPath("picture")
                .appendQueryParameter("width", String.valueOf(width))
                .appendQueryParameter("height", String.valueOf(height));
        if (AccessToken.getCurrentAccessToken() != null) {
            builder.appendQueryParameter("access_token", AccessToken.getCurrentAccessToken().getToken());
        }
        return builder.build();
    }

    public Uri getImageUri() {
        return mImageUri;
    }

    public Callback getCallback() {
        return mCallback;
    }

    public static class Builder {
        private final Uri mImageUri;
        private Callback mCallback;

        /**
         * The context is ignored and a null imageUri is accepted, while the SDK's builder requires
         * imageUri.
         */
        public Builder(Context context, Uri imageUri) {
            mImageUri = imageUri;
        }

        public Builder setCallback(Callback callback) {
            mCallback = callback;
            return this;
        }

        public ImageRequest build() {
            return new ImageRequest(mImageUri, mCallback);
        }
    }
}
