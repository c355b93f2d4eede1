package com.welritro.mtrussliband.init;

import android.app.Activity;

import com.welritro.mtrussliband.lib.AppContextHolder;

/**
 * The splash's first call: registers the application context that the settings, the object
 * store and the log rely on.
 */
public class Initializer {

    public static void initialize(Activity activity) {
        // The application context is held instead of the activity, so the splash is not kept alive
        // after it closes.
        AppContextHolder.getInstance().setContext(activity.getApplicationContext());
    }
}
