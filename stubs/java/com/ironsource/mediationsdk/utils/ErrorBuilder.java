// Stand-in for the IronSource ads SDK: builds the errors handed to the failure callbacks.
package com.ironsource.mediationsdk.utils;

import com.ironsource.mediationsdk.logger.IronSourceError;

public class ErrorBuilder {
    public static IronSourceError buildInitFailedError(String message, String adUnit) {
        return new IronSourceError(adUnit + ": " + message);
    }

    public static IronSourceError buildCappedError(String adUnit, String message) {
        return new IronSourceError(adUnit + ": " + message);
    }
}
