package com.welritro.mtrussliband.lib;

import android.content.Context;
import android.telephony.SmsManager;

/**
 * Gives the SMS manager that payment messages are sent through.
 */
public class SmsGateway {

    private static SmsGateway instance = null;

    public static synchronized SmsGateway getInstance(Context context) {
        if (instance == null) {
            instance = new SmsGateway();
        }
        return instance;
    }

    public SmsManager getSmsManager() {
        // The default manager sends through the default SMS subscription.
        return SmsManager.getDefault();
    }
}
