// Stand-in for the Facebook SDK's ImageResponse: the fetched picture, or why there is none.
package com.facebook.internal;

import android.graphics.Bitmap;

public class ImageResponse {
    private final ImageRequest mRequest;
    private final Exception mError;
    private final Bitmap mBitmap;

    ImageResponse(ImageRequest request, Exception error, Bitmap bitmap) {
        mRequest = request;
        mError = error;
        mBitmap = bitmap;
    }

    public ImageRequest getRequest() {
        return mRequest;
    }

    public Exception getError() {
        return mError;
    }

    /** Null when the fetch failed. */
    public Bitmap getBitmap() {
        return mBitmap;
    }
}
