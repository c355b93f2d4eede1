package com.welritro.mtrussliband.lib;

import android.content.Context;

/**
 * Holds the context that the settings, the object store and the timers use outside an activity.
 */
public class AppContextHolder {

    private static AppContextHolder instance = null;
    private Context context = null;

    public static synchronized AppContextHolder getInstance() {
        if (instance == null) {
            instance = new AppContextHolder();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Null until Initializer has run. AppSettings fails with a null pointer when it is used before
     * that.
     */
    public Context getContext() {
        return context;
    }
}
