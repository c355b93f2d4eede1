/*
 * Builds an explicit PLUGIN_PAYMENT intent aimed at the plugin's package, carrying the option from
 * AdapterInit and the licence id and price of the SDK's current payment. isSupported checks that
 * an activity resolves for that intent, and processPayment starts it for a result. The host
 * activity then has to pass that result to vUpdateActivityResult, which reports success with the
 * returned order id or failure with the result code. AdapterInit should come before
 * processPayment, or "" is sent as the option.
 */
package com.welritro.mtrussliband.core.adapters;

import android.app.Activity;
import android.content.Intent;

import com.welritro.mtrussliband.core.MTrussSDK;

/**
 * A payment plugin: another installed app, named by its package, that takes the payment when
 * started for a result and answers RESULT_OK when it is paid.
 */
public class CustomAdapterImpl {

    public static final String ACTION_PAYMENT = "com.welritro.mtrussliband.PLUGIN_PAYMENT";
    public static final int REQUEST_CODE = 2001;
    private String pluginPackage;
    private MTrussSDK sdk;
    private String option = "";

    public CustomAdapterImpl(String pluginPackage, MTrussSDK sdk) {
        this.pluginPackage = pluginPackage;
        this.sdk = sdk;
    }

    public void AdapterInit(String option) {
        this.option = option;
    }

    private Intent paymentIntent() {
        Intent intent = new Intent(ACTION_PAYMENT);
        intent.setPackage(pluginPackage);
        intent.putExtra("option", option);
        intent.putExtra("licid", sdk.paramPayment.sLicID);
        intent.putExtra("price", sdk.paramPayment.sPrice);
        return intent;
    }

    public boolean isSupported() {
        // Resolving the same intent that processPayment sends means true is returned only when the
        // plugin package has an activity for the action.
        return paymentIntent().resolveActivity(sdk.msactivity.getPackageManager()) != null;
    }

    public void processPayment() {
        sdk.msactivity.startActivityForResult(paymentIntent(), REQUEST_CODE);
    }

    /**
     * requestCode is not checked here, so callers must route only REQUEST_CODE results to this
     * method.
     */
    public void vUpdateActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // An OK result without data or without an "orderId" extra still reports success, with
            // an empty order id.
            String orderId = data == null ? null : data.getStringExtra("orderId");
            sdk.updatePluginPaymentSuccess(sdk.paramPayment.sLicID, orderId == null ? "" : orderId,
                    sdk.paramPayment.sPrice, pluginPackage, false);
        } else {
            sdk.updatePluginPaymentFailure("Plugin result " + resultCode);
        }
    }
}
