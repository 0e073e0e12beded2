/*
 * AsyncTask whose background step does no work and returns null.
 */
package com.solneren.android.core;

import android.os.AsyncTask;

public class PDAsyncTask extends AsyncTask {
    @Override
    protected Object doInBackground(Object[] args) {
        return null;
    }
}
