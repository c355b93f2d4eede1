package com.welritro.mtrussliband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.telephony.SmsManager;

import com.welritro.mtrussliband.core.MTPayment;
import com.welritro.mtrussliband.core.MTrussSDK;
import com.welritro.mtrussliband.core.MTrussSDKHandler;
import com.welritro.mtrussliband.wid.Styles;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;

public class PaymentTest extends AppTest {

    private static MTPayment payment(String billType, String option) {
        MTPayment payment = new MTPayment();
        payment.sLicID = "7";
        payment.sBillType = billType;
        payment.sLicOption = option;
        return payment;
    }

    @Test
    public void confirmationShowsTermsAndCancelBringsTheMenuBack() {
        MTrussSDKHandler handler = openHandler();
        MTPayment payment = payment("BON", "opt=1");
        payment.sConfMessage = "Buy Gold[n]Pay 1 USD";
        payment.sTerms = "Terms text";
        handler.sdk.mtConfig.menuItems.clear();
        handler.sdk.makePayment(payment);
        until(() -> alertText().equals("Pay 1 USD"));
        assertEquals("Buy Gold", String.valueOf(shadowOf(latestDialog()).getTitle()));
        latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        until(() -> alertText().equals("Terms text"));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> alertText().equals("Pay 1 USD"));
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        until(() -> handler.sdk.mtConfig.menuItems.size() > 0);
        assertTrue(server.requests.stream().noneMatch(r -> r.containsKey("opt")));
    }

    @Test
    public void onlinePurchaseFollowsTheServersRecord() {
        MTrussSDKHandler handler = openHandler();
        handler.sdk.makePayment(payment("BON", "opt=1"));
        until(() -> alertText().equals(Styles.getText("TXT_FAILED_GEN")));
        server.markPaid(MTrussSDK.GLO_APP_ID);
        handler.sdk.makePayment(payment("BON", "opt=1"));
        until(() -> MTrussSDK.bLastTransactionSuccess);
    }
}
