/*
 * Writes debug and error messages to the Android log under the "MTruss" tag through one lazily
 * created instance.
 */
package com.welritro.mtrussliband.core;

import android.util.Log;

public class MTrussLog {

    private static final String TAG = "MTruss";
    private static MTrussLog instance = null;

    /**
     * Synchronized so that two threads calling at once cannot create two instances.
     */
    public static synchronized MTrussLog getInstance() {
        if (instance == null) {
            instance = new MTrussLog();
        }
        return instance;
    }

    public void LogDebug(String message) {
        Log.d(TAG, message);
    }

    public void LogError(String message) {
        Log.e(TAG, message);
    }
}
