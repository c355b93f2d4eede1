package com.welritro.mtrussliband.core;

/**
 * Holds the listener type through which the SDK reports payment progress.
 */
public class MTrussSDKListener {

    /**
     * Receives the SDK's status codes (101 paid, 102 failed, 107 cancelled, 301 options loaded...).
     */
    public interface PaymentEventListener {
        void dispatchStatus(int status, Object param);
    }
}
