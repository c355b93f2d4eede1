/*
 * Robolectric tests that start payments through MTrussSDK.makePayment, built either from an
 * MTPayment or from a LicenseOption, and drive what follows: confirmation and input dialogs, SMS
 * sent and received, requests to the test server, gateway and plugin activities, and Play purchase
 * results. The test server's record decides the outcome: before server.markPaid the tests see a
 * failure or timeout alert, after it MTrussSDK.bLastTransactionSuccess turns true. The helpers
 * answer the last sent SMS with a chosen result code, wait for an alert by its Styles key and
 * close it, and empty the menu so that its rebuild marks the end of a flow. Flows that end on a
 * dialog are cancelled or awaited before the next payment starts.
 */
package com.welritro.mtrussliband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SmsManager;
import android.util.Base64;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.welritro.mtrussliband.core.GameSMT;
import com.welritro.mtrussliband.core.MTPayment;
import com.welritro.mtrussliband.core.MTWapGW;
import com.welritro.mtrussliband.core.MTrussSDK;
import com.welritro.mtrussliband.core.MTrussSDKHandler;
import com.welritro.mtrussliband.core.adapters.CustomAdapterImpl;
import com.welritro.mtrussliband.lib.AppSettings;
import com.welritro.mtrussliband.wid.LicenseOption;
import com.welritro.mtrussliband.wid.Styles;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

public class PaymentTest extends AppTest {

    /**
     * Licence id "7" is the id the in-app test later finds on the server as iapid.
     */
    private static MTPayment payment(String billType, String option) {
        MTPayment payment = new MTPayment();
        payment.sLicID = "7";
        payment.sBillType = billType;
        payment.sLicOption = option;
        return payment;
    }

    /**
     * Item id 7 matches the payment helper's licence id.
     */
    private static LicenseOption option(String billType, String option) {
        LicenseOption item = new LicenseOption();
        item.id = 7;
        item.billType = billType;
        item.option = option;
        return item;
    }

    private static ShadowSmsManager.TextSmsParams sentSms() {
        // Null until an SMS is sent, and again after clearLastSentTextMessageParams.
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    /** The radio's answer to the payment SMS, which it gives back. */
    private ShadowSmsManager.TextSmsParams smsSent(int result) throws Exception {
        // The params are cleared before the sent intent fires, so the next call waits for a fresh
        // SMS rather than reading this one again.
        until(() -> sentSms() != null);
        ShadowSmsManager.TextSmsParams sms = sentSms();
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        // Fires the SMS's sent PendingIntent with the given result code, as the radio would after
        // sending.
        sms.getSentIntent().send(app, result, null);
        return sms;
    }

    /** Waits for the alert the screen shows after a payment, then closes it. */
    private static void awaitAlert(String textKey) {
        until(() -> alertText().equals(Styles.getText(textKey)));
        dismissDialogs();
    }

    /** Empties the menu, so that its coming back shows that the screen rebuilt it. */
    private static void awaitMenuBack(MTrussSDKHandler handler, Runnable action) {
        handler.sdk.mtConfig.menuItems.clear();
        action.run();
        until(() -> handler.sdk.mtConfig.menuItems.size() > 0);
    }

    private static EditText dialogInput() {
        // Depending on the dialog style, the view is either the EditText itself or a LinearLayout
        // whose first child is the EditText.
        Object view = shadowOf(latestDialog()).getView();
        return view instanceof EditText ? (EditText) view : (EditText) ((LinearLayout) view).getChildAt(0);
    }

    @Test
    public void confirmationShowsTermsAndCancelBringsTheMenuBack() {
        MTrussSDKHandler handler = openHandler();
        MTPayment payment = payment("BON", "opt=1");
        // "[n]" splits the text: "Buy Gold" becomes the dialog title and "Pay 1 USD" its message.
        payment.sConfMessage = "Buy Gold[n]Pay 1 USD";
        payment.sTerms = "Terms text";
        awaitMenuBack(handler, () -> {
            handler.sdk.makePayment(payment);
            until(() -> alertText().equals("Pay 1 USD"));
            assertEquals("Buy Gold", String.valueOf(shadowOf(latestDialog()).getTitle()));
            // Neutral shows the terms, positive goes back to the confirmation, and negative
            // cancels, which rebuilds the menu.
            press(DialogInterface.BUTTON_NEUTRAL);
            until(() -> alertText().equals("Terms text"));
            press(DialogInterface.BUTTON_POSITIVE);
            until(() -> alertText().equals("Pay 1 USD"));
            press(DialogInterface.BUTTON_NEGATIVE);
        });
        payment.sTerms = "";
        // With the custom dialog style and no terms, the dialog has no neutral button (button3),
        // and button2 cancels.
        Styles.STYLE_DIALOG_CUSTOM = true;
        awaitMenuBack(handler, () -> {
            handler.sdk.makePayment(payment);
            until(() -> ShadowDialog.getLatestDialog().isShowing() && !(ShadowDialog.getLatestDialog() instanceof AlertDialog));
            assertTrue(ShadowDialog.getLatestDialog().findViewById(android.R.id.button3) == null);
            ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        });
        // No request carries opt, so neither cancelled confirmation reached the server.
        assertTrue(server.requests.stream().noneMatch(r -> r.containsKey("opt")));
    }

    @Test
    public void onlinePurchaseFollowsTheServersRecord() {
        MTrussSDKHandler handler = openHandler();
        handler.sdk.makePayment(payment("BON", "opt=1"));
        awaitAlert("TXT_FAILED_GEN");
        // An unknown bill type ends in the same general failure alert.
        handler.sdk.makePayment(payment("XYZ", ""));
        awaitAlert("TXT_FAILED_GEN");
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = network.getActiveNetworkInfo();
        // With no active network the payment shows the no-network alert; the saved network is
        // restored afterwards.
        shadowOf(network).setActiveNetworkInfo(null);
        handler.sdk.makePayment(payment("BON", "opt=1"));
        awaitAlert("TXT_ERROR_REQ_NONETWORK");
        shadowOf(network).setActiveNetworkInfo(connected);
        server.markPaid(MTrussSDK.GLO_APP_ID);
        handler.sdk.makePayment(payment("BON", "opt=1"));
        until(() -> MTrussSDK.bLastTransactionSuccess);
    }

    @Test
    public void smsPaymentPollsTheServerUntilPaidOrTimeOut() throws Exception {
        MTrussSDKHandler handler = openHandler();
        // "5566/GOLD" makes an SMS to 5566 whose text starts "GOLD "; unpaid, the poll ends in the
        // timeout alert.
        handler.sdk.makePayment(option("BSO", "5566/GOLD"), false);
        ShadowSmsManager.TextSmsParams sms = smsSent(Activity.RESULT_OK);
        assertEquals("5566", sms.getDestinationAddress());
        assertTrue(sms.getText().startsWith("GOLD "));
        awaitAlert("TXT_ERROR_REQ_TIMEOUT");
        server.markPaid(MTrussSDK.GLO_APP_ID);
        // Once the server records the payment, a BSM payment succeeds after its SMS goes out.
        handler.sdk.makePayment(option("BSM", "5566/GOLD"), false);
        smsSent(Activity.RESULT_OK);
        until(() -> MTrussSDK.bLastTransactionSuccess);
    }

    @Test
    public void smsPaymentFailsWhenTheSmsCannotGoOut() throws Exception {
        MTrussSDKHandler handler = openHandler();
        handler.sdk.makePayment(option("BSO", "5566/GOLD"), false);
        // A radio-off send result fails the payment, and a denied SEND_SMS permission gives its
        // own alert without any SMS going out.
        smsSent(SmsManager.RESULT_ERROR_RADIO_OFF);
        awaitAlert("TXT_FAILED_GEN");
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        handler.sdk.makePayment(option("BSO", "5566/GOLD"), false);
        awaitAlert("TXT_ERROR_PERMISSION_DENIED_SMS");
    }

    @Test
    public void licenceSmsReplyEndsTheWait() throws Exception {
        MTrussSDKHandler handler = openHandler();
        handler.sdk.makePayment(option("BSO", "5566/GOLD"), false);
        smsSent(Activity.RESULT_OK);
        // The reply carries the first seven characters of the app id plus channel id and the
        // current SMS id; accepting it ends the wait in success and shows the licence-OK row.
        receiveSms("5566", "S/005" + (MTrussSDK.GLO_APP_ID + MTrussSDK.GLO_APP_CHAN_ID).substring(0, 7)
                + "919812345678/02030/xx5/yy/zzzzz" + AppSettings.getInstance().getSmsId() + "/a/b/");
        until(() -> MTrussSDK.bLastTransactionSuccess);
        until(() -> rowTexts(handler.sdk.mtConfig.menuItems).contains(Styles.getText("TXT_LABEL_LICENSE_OK")));
    }

    @Test
    public void thirdPartyChargeAsksConsentAndRepliesToItsSender() throws Exception {
        MTrussSDKHandler handler = openHandler();
        // The option's third and fourth parts name the number to wait on and the expected answer:
        // a message from 7788 raises a consent dialog prefilled with "YES".
        handler.sdk.makePayment(option("BSMTPC", "5566/GOLD/7788/YES"), false);
        smsSent(Activity.RESULT_OK);
        receiveSms("7788", "Reply YES to pay 1 USD");
        until(() -> alertText().endsWith("Reply YES to pay 1 USD"));
        assertEquals("YES", dialogInput().getText().toString());
        // An empty answer gives the input-error alert, whose OK returns to the consent prompt;
        // confirming "YES" then sends it back to 7788.
        dialogInput().setText("");
        press(DialogInterface.BUTTON_POSITIVE);
        until(() -> alertText().equals(Styles.getText("TXT_LABEL_TPCG_INPUT_ERROR")));
        press(DialogInterface.BUTTON_POSITIVE);
        until(() -> alertText().endsWith("Reply YES to pay 1 USD"));
        press(DialogInterface.BUTTON_POSITIVE);
        until(() -> sentSms() != null && "7788".equals(sentSms().getDestinationAddress()));
        assertEquals("YES", sentSms().getText());
        awaitAlert("TXT_ERROR_REQ_TIMEOUT");

        // Without the third and fourth parts, the not-configured alert appears, and its OK moves
        // the task to the back.
        handler.sdk.makePayment(option("BSMTPC", "5566/GOLD"), false);
        smsSent(Activity.RESULT_OK);
        awaitAlertThenPress(handler, "TXT_TPCG_MESSAGE_NOT_CONFIGRED");
        assertTrue(shadowOf(handler).isTaskMovedToBack());
    }

    private static void awaitAlertThenPress(Activity screen, String textKey) {
        until(() -> alertText().equals(Styles.getText(textKey)));
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void subscriptionCheckSendsTheCheckSmsAndAsksTheServer() throws Exception {
        // Model 3 with only the SMS check on: starting the handler sends the keyword to
        // GLO_OPTIONS_MSISDN before any menu shows.
        GameSMT.iModel = 3;
        GameSMT.bDoOnlineCheckForSub = false;
        GameSMT.bDoSMSCheckForSub = true;
        MTrussSDK.GLO_OPTIONS_MSISDN = "55660";
        MTrussSDK.GLO_OPTIONS_KEYWORD = "CHECK";
        MTrussSDKHandler handler = startHandler();
        ShadowSmsManager.TextSmsParams sms = smsSent(Activity.RESULT_OK);
        assertEquals("55660", sms.getDestinationAddress());
        assertTrue(sms.getText().startsWith("CHECK "));
        // Unpaid, the check-failed alert's OK finishes the handler and starts GameSMT with the
        // exit extra.
        awaitAlertThenPress(handler, "TXT_CHECK_SMS_FAILED");
        assertTrue(handler.isFinishing());
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("exit", false));

        server.markPaid(MTrussSDK.GLO_APP_ID);
        MTrussSDKHandler second = startHandler();
        smsSent(Activity.RESULT_OK);
        until(() -> MTrussSDK.bLastTransactionSuccess && second.sdk.mtConfig.menuItems.size() > 0);
    }

    @Test
    public void offlineActivationGivesTheLicenceRows() {
        MTrussSDKHandler handler = openHandler();
        LicenseOption item = option("BOD", "");
        item.days = 2;
        // Days, plays and type come from the option itself; the payment alone gives the start-game
        // and licence-OK rows and a valid paid licence.
        item.playsTime = "3/0";
        item.licType = 2;
        handler.sdk.makePayment(item, false);
        until(() -> rowTexts(handler.sdk.mtConfig.menuItems).contains(Styles.getText("TXT_STARTGAME")));
        assertTrue(rowTexts(handler.sdk.mtConfig.menuItems).contains(Styles.getText("TXT_LABEL_LICENSE_OK")));
        assertTrue(MTrussSDK.hasValidPaidLicense(handler));
    }

    @Test
    public void pinIsCheckedThenPostedOrSentBySms() throws Exception {
        MTrussSDKHandler handler = openHandler();
        handler.sdk.makePayment(option("BPNW", "opt=1"), false);
        until(() -> alertText().equals(Styles.getText("TXT_LABEL_PIN_INPUT_MESSAGE")));
        // "12-34" is rejected with the PIN input error, after which the prompt returns; "1234" is
        // sent to the server as epin with mtpg "mtrussepin".
        dialogInput().setText("12-34");
        press(DialogInterface.BUTTON_POSITIVE);
        awaitAlertThenPress(handler, "TXT_LABEL_PIN_INPUT_ERROR");
        until(() -> alertText().equals(Styles.getText("TXT_LABEL_PIN_INPUT_MESSAGE")));
        dialogInput().setText("1234");
        press(DialogInterface.BUTTON_POSITIVE);
        awaitAlert("TXT_FAILED_GEN");
        assertTrue(server.requests.stream().anyMatch(r -> "mtrussepin".equals(r.get("mtpg")) && "1234".equals(r.get("epin"))));

        // For BPNS the PIN is appended to the SMS text after a slash, then the wait times out
        // while unpaid.
        handler.sdk.makePayment(option("BPNS", "5566/GOLD"), false);
        until(() -> alertText().equals(Styles.getText("TXT_LABEL_PIN_INPUT_MESSAGE")));
        dialogInput().setText("ABCD");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(smsSent(Activity.RESULT_OK).getText().endsWith("/ABCD"));
        awaitAlert("TXT_ERROR_REQ_TIMEOUT");

        awaitMenuBack(handler, () -> {
            handler.sdk.makePayment(option("BPNS", "5566/GOLD"), false);
            until(() -> alertText().equals(Styles.getText("TXT_LABEL_PIN_INPUT_MESSAGE")));
            // Cancelling the PIN prompt rebuilds the menu.
            press(DialogInterface.BUTTON_NEGATIVE);
        });
    }

    @Test
    public void webGatewayReportsTheRepliesItHandsBack() throws Exception {
        MTrussSDKHandler handler = openHandler();
        handler.sdk.makePayment(option("BONTPC", "opt=1"), false);
        // gatewayReplies hands back the named gateway reply; BONTPC fails unpaid, and after
        // markPaid a MODEL4 payment succeeds.
        gatewayReplies("MTrussBONTPC");
        awaitAlert("TXT_FAILED_GEN");
        server.markPaid(MTrussSDK.GLO_APP_ID);
        handler.sdk.makePayment(payment("MODEL4", "0"));
        gatewayReplies("MTrussMODEL4");
        until(() -> MTrussSDK.bLastTransactionSuccess);

        awaitMenuBack(handler, () -> {
            // BONEXT opens MTWapGW; destroying that activity without a result brings the menu
            // back.
            handler.sdk.makePayment(option("BONEXT", "opt=1"), false);
            Robolectric.buildActivity(MTWapGW.class, opened()).setup().destroy();
        });
        // With SEND_SMS denied, BONTPC ends in the no-network alert.
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        handler.sdk.makePayment(option("BONTPC", "opt=1"), false);
        awaitAlert("TXT_ERROR_REQ_NONETWORK");
    }

    @Test
    public void playPurchaseResultIsVerifiedAndReported() throws Exception {
        MTrussSDKHandler handler = openHandler();
        // Without a Play public key set, the "BGPO/gold_sku" bill type is reported as unsupported.
        handler.sdk.makePayment(option("BGPO/gold_sku", ""), false);
        awaitAlert("TXT_ERROR_REQ_UNSUPPORTED");

        // A fresh RSA pair stands in for the Play signing key: the public half goes Base64-encoded
        // into GLO_GPL_K, and the purchase JSON is signed with SHA1withRSA so only the real
        // signature checks out.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        MTrussSDK.GLO_GPL_K = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        String purchase = "{\"orderId\":\"GPA.1\",\"productId\":\"gold_sku\",\"purchaseToken\":\"tok\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(purchase.getBytes("UTF-8"));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        // A cancelled result for request 1001 rebuilds the menu, while an "AAAA" signature and a
        // RESULT_FIRST_USER result each fail.
        awaitMenuBack(handler, () -> shadowOf(handler).callOnActivityResult(1001, Activity.RESULT_CANCELED, new Intent()));
        shadowOf(handler).callOnActivityResult(1001, Activity.RESULT_OK, purchaseResult(purchase, "AAAA"));
        awaitAlert("TXT_FAILED_GEN");
        shadowOf(handler).callOnActivityResult(1001, Activity.RESULT_FIRST_USER, new Intent());
        awaitAlert("TXT_FAILED_GEN");
        assertFalse(MTrussSDK.bLastTransactionSuccess);
        // The valid signature succeeds, and its order id reaches the server as gporderId.
        shadowOf(handler).callOnActivityResult(1001, Activity.RESULT_OK, purchaseResult(purchase, signature));
        until(() -> MTrussSDK.bLastTransactionSuccess);
        assertTrue(server.requests.stream().anyMatch(r -> "GPA.1".equals(r.get("gporderId"))));

        // Pending work and dialogs are cleared and the flag reset before the server stops, so the
        // no-network alert comes from this last result alone.
        settle();
        dismissDialogs();
        MTrussSDK.bLastTransactionSuccess = false;
        server.stop();
        shadowOf(handler).callOnActivityResult(1001, Activity.RESULT_OK, purchaseResult(purchase, signature));
        awaitAlert("TXT_ERROR_REQ_NONETWORK");
    }

    private static Intent purchaseResult(String purchase, String signature) {
        // RESPONSE_CODE 0 with the purchase JSON and its signature under the extras the handler
        // reads.
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    @Test
    public void pluginAppTakesThePaymentAndAnswersWithItsResult() {
        MTrussSDKHandler handler = openHandler();
        // "BPLUGIN" followed by a package name targets that package; with nothing there resolving
        // ACTION_PAYMENT, the payment is unsupported.
        handler.sdk.makePayment(option("BPLUGINcom.example.payplugin", "opt=1"), false);
        awaitAlert("TXT_ERROR_REQ_UNSUPPORTED");

        ResolveInfo plugin = new ResolveInfo();
        plugin.activityInfo = new ActivityInfo();
        plugin.activityInfo.packageName = "com.example.payplugin";
        plugin.activityInfo.name = "com.example.payplugin.PayActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(CustomAdapterImpl.ACTION_PAYMENT).setPackage("com.example.payplugin"), plugin);
        handler.sdk.makePayment(option("BPLUGINcom.example.payplugin", "opt=1"), false);
        // The request code is kept so later results can be delivered to the same request.
        int request = shadowOf(handler).getNextStartedActivityForResult().requestCode;
        // A second payment while the plugin's request is open gets the billing-in-process alert;
        // cancelling then fails the payment.
        handler.sdk.makePayment(option("BPLUGINcom.example.payplugin", "opt=1"), false);
        awaitAlert("TXT_ERROR_EXISTINGBILLINGINPROCESS");
        shadowOf(handler).callOnActivityResult(request, Activity.RESULT_CANCELED, null);
        awaitAlert("TXT_FAILED_GEN");
        handler.sdk.makePayment(option("BPLUGINcom.example.payplugin", "opt=1"), false);
        // A new payment answered with RESULT_OK and an orderId extra succeeds.
        shadowOf(handler).callOnActivityResult(request, Activity.RESULT_OK, new Intent().putExtra("orderId", "P-1"));
        until(() -> MTrussSDK.bLastTransactionSuccess);
    }

    @Test
    public void inAppPurchaseFetchesItsOptionsBeforeTheConfirmation() {
        MTrussSDKHandler handler = openHandler();
        MTPayment payment = payment("BOD", "");
        // An in-app purchase asks the server first: unpaid it fails before any confirmation, and
        // once paid the confirmation shows and OK rebuilds the menu.
        payment.bIsIAP = true;
        payment.sConfMessage = "Buy Space Run";
        handler.sdk.makePayment(payment);
        awaitAlert("TXT_FAILED_GEN");
        server.markPaid(MTrussSDK.GLO_APP_ID);
        awaitMenuBack(handler, () -> {
            handler.sdk.makePayment(payment);
            until(() -> alertText().equals("Buy Space Run"));
            press(DialogInterface.BUTTON_POSITIVE);
        });
        // The server saw an MTrussIAP request carrying licence id "7" as iapid.
        assertTrue(server.requests.stream().anyMatch(r -> "MTrussIAP".equals(r.get("mtpg")) && "7".equals(r.get("iapid"))));
    }
}
