// Stand-in for ML Kit's Barcode: one barcode found in an image, with the text it holds.
package com.google.mlkit.vision.barcode.common;

public class Barcode {
    private final String mRawValue;

    public Barcode(String rawValue) {
        mRawValue = rawValue;
    }

    public String getRawValue() {
        return mRawValue;
    }
}
