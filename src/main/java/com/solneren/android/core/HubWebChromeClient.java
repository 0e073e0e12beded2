/*
 * Chrome client for the app's web views that keeps the default handling for console messages and
 * custom views.
 */
package com.solneren.android.core;

import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

public class HubWebChromeClient extends WebChromeClient {

    private final String TAG = "#HubWebChromeClient";

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

        consoleMessage.message();
        consoleMessage.lineNumber();
        consoleMessage.sourceId();

        // Returning the superclass result leaves console output to the default behaviour.
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
    }

}
