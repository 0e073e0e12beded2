// Stand-in for the IronSource ads SDK: an error handed to the listeners' failure callbacks.
package com.ironsource.mediationsdk.logger;

public class IronSourceError {
    public final String errorMessage;

    public IronSourceError(String message) {
        errorMessage = message;
    }

    @Override
    public String toString() {
        return errorMessage;
    }
}
