// Stand-in for the Facebook SDK's ImageDownloader: a profile picture is made here instead of
// fetched, at the size asked, in a colour taken from the user id; a request without an access
// token fails.
package com.facebook.internal;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;

public class ImageDownloader {
    /** The response reaches the request's callback on the main thread. */
    public static void downloadAsync(final ImageRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Uri uri = request.getImageUri();
            ImageResponse response;
            if (uri.getQueryParameter("access_token") == null || uri.getPathSegments().isEmpty()) {
                response = new ImageResponse(request, new FacebookException("no access token for " + uri), null);
            } else {
                String userId = uri.getPathSegments().get(0);
                int width = Integer.parseInt(uri.getQueryParameter("width"));
                int height = Integer.parseInt(uri.getQueryParameter("height"));
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(0xFF000000 | userId.hashCode());
                response = new ImageResponse(request, null, bitmap);
            }
            if (request.getCallback() != null) {
                request.getCallback().onCompleted(response);
            }
        });
    }
}
