/*
 * Shared base for the Robolectric tests. Before each test it puts every non-final static of the
 * listed classes back to the values seen on the first run, shortens the LicenseManager timeouts,
 * and grants the phone and SMS permissions. It also fakes SIM identifiers and starts a
 * BillingServer with a two-entry catalogue. After each test it waits for the SDK's threads and
 * stops the server. The helpers start payment screens against that server, wait by polling the
 * main looper, deliver SMS broadcasts, open the gateway page, press dialog buttons and read alert
 * text.
 */
package com.welritro.mtrussliband;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import billingserver.BillingServer;

import com.welritro.mtrussliband.core.GameSMT;
import com.welritro.mtrussliband.core.LicenseManager;
import com.welritro.mtrussliband.core.MTWapGW;
import com.welritro.mtrussliband.core.MTrussSDK;
import com.welritro.mtrussliband.core.MTrussSDKHandler;
import com.welritro.mtrussliband.core.MTrussSDKHandlerGalN;
import com.welritro.mtrussliband.core.MainActivity;
import com.welritro.mtrussliband.lib.MTLibSMSReceiver;
import com.welritro.mtrussliband.lib.MsisdnEncoder;
import com.welritro.mtrussliband.wid.LicenseOption;
import com.welritro.mtrussliband.wid.Styles;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What every test shares: the program's statics as a fresh process has them, a phone with a SIM
 * and the permissions granted, the local billing server, and waiting for the SDK's threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Entries handed to BillingServer; "Space Run" later appears as a menu row in GalleryTest.
     */
    public static final String[] CATALOGUE = {"REC:APP:21:Space Run:space.example.com/get:",
            "REC:APP:22:Word Hunt:words.example.com/get:"};
    /**
     * Only these classes are snapshot and restored, so static state in any class not listed keeps
     * its values from earlier tests.
     */
    private static final Class<?>[] STATEFUL = {GameSMT.class, MTrussSDK.class, MTrussSDKHandler.class,
            MTrussSDKHandlerGalN.class, MainActivity.class, LicenseManager.class, MTLibSMSReceiver.class, Styles.class};
    /**
     * Static, so the snapshot is taken once per JVM, at the first test of any subclass, before
     * tests have changed these fields.
     */
    private static Map<Field, Object> pristine = null;

    protected Application app;
    protected BillingServer server;

    @Before
    public void freshProcess() throws Exception {
        if (pristine == null) {
            pristine = new HashMap<Field, Object>();
            for (Class<?> type : STATEFUL) {
                for (Field field : type.getDeclaredFields()) {
                    // Finals are skipped because reflection cannot set them back; only the field
                    // values are captured, so a restored reference such as the Styles language map
                    // still points at an object that earlier tests may have filled.
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                        field.setAccessible(true);
                        pristine.put(field, field.get(null));
                    }
                }
            }
        }
        for (Map.Entry<Field, Object> entry : pristine.entrySet()) {
            entry.getKey().set(null, entry.getValue());
        }
        // These are set after the restore so the short test values replace the snapshot's
        // originals and keep waits fast.
        LicenseManager.shortTimeout = 50;
        LicenseManager.longTimeout = 400;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSubscriberId("404450123456789");
        shadowOf(phone).setDeviceId("356938035643809");
        shadowOf(phone).setSimOperator("40445");
        // A new server for each test; stopServer stops it only after settle.
        server = new BillingServer(CATALOGUE);
    }

    @After
    public void stopServer() {
        // settle runs first so no SDK thread is still talking to the server when it stops.
        settle();
        server.stop();
    }

    /** Lets the SDK's threads end and runs what they posted, so none works on into the next step or test. */
    protected static void settle() {
        // The wait is over when no thread other than the current one has a stack frame in a
        // com.welritro class; until fails the test after 20 seconds.
        until(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(thread -> thread.getKey() != Thread.currentThread()
                && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith("com.welritro"))));
        // One last idle runs the callbacks that the finished threads posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Points the SDK of a handler created after this call at the local server. */
    protected void pointConnectorAtServer() {
        // Both connectors get the same encoded address, so whichever one the SDK picks reaches the
        // local server.
        MTrussSDK.sConnector = MsisdnEncoder.encode(server.address());
        MTrussSDK.sConnectorTPC = MTrussSDK.sConnector;
    }

    /** Idles the main looper until the condition holds, while the SDK's threads work. */
    protected static void until(BooleanSupplier condition) {
        // 20_000_000_000 ns is a 20-second limit; each pass idles the main looper before checking,
        // so posted work runs before the condition is read.
        long end = System.nanoTime() + 20_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Past the limit the test fails with "timed out waiting"; otherwise the 10 ms sleep
            // gives background threads time between polls.
            assertTrue("timed out waiting", System.nanoTime() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts a payment screen on the local server. */
    protected <T extends Activity> T start(Class<T> screen) {
        // sURL and sURLTPC are assigned after create() and before start(), so create() runs with
        // the restored defaults and the later lifecycle steps use the server address.
        ActivityController<T> controller = Robolectric.buildActivity(screen).create();
        MTrussSDK.sURL = server.address();
        MTrussSDK.sURLTPC = server.address();
        return controller.start().resume().get();
    }

    protected MTrussSDKHandler startHandler() {
        return start(MTrussSDKHandler.class);
    }

    /** Starts a payment screen and waits for its first menu; no dialog is left open. */
    protected <T extends Activity> T open(Class<T> screen) {
        T activity = start(screen);
        // Waits for at least one menu row and no pending server alert, then closes whatever dialog
        // the startup showed.
        until(() -> MTrussSDK.getInstance().mtConfig.menuItems.size() > 0 && MTrussSDK.GLO_SERVER_ALERT.isEmpty());
        dismissDialogs();
        return activity;
    }

    protected MTrussSDKHandler openHandler() {
        return open(MTrussSDKHandler.class);
    }

    protected static void dismissDialogs() {
        // Dismisses every dialog Robolectric recorded as shown, including ones already closed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
    }

    /** Delivers an incoming SMS to the manifest's receivers, as the radio does. */
    protected void receiveSms(String sender, String body) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The third byte is the sender's digit count, taken from sender.length().
        pdu.write(new byte[] {0x00, 0x04, (byte) sender.length(), (byte) 0x81});
        // Digits are packed two to a byte with each pair swapped and an F pad for an odd count, so
        // "12345" becomes "12345F" and then bytes 0x21, 0x43, 0xF5.
        String digits = sender.length() % 2 == 0 ? sender : sender + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            // The pair is parsed as hex, so a sender character that is not a hex digit throws
            // NumberFormatException.
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        // The body is UTF-16BE and its byte count goes into one byte, so bodies up to 127
        // characters fit; 128 characters give 256 bytes, which wraps to 0.
        byte[] text = body.getBytes("UTF-16BE");
        pdu.write(new byte[] {0x00, 0x08, 0x62, 0x21, 0x21, 0x00, 0x00, 0x00, 0x00, (byte) text.length});
        pdu.write(text);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The pdus and format extras match the platform SMS broadcast; idling the looper
        // afterwards lets the receivers run before the method returns.
        intent.putExtra("pdus", new Object[] {pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void press(int button) {
        // Acts on the newest alert dialog only; when none has been shown, getButton is called on
        // null and throws.
        latestDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the gateway page that the payment started and hands back the gateway's reply. */
    protected void gatewayReplies(String expectedPage) throws Exception {
        // The activity that the payment started must be the gateway screen; opened() takes its
        // intent off the queue.
        MTWapGW gateway = Robolectric.buildActivity(MTWapGW.class, opened()).setup().get();
        WebView page = (WebView) shadowOf(gateway).getContentView();
        String address = shadowOf(page).getLastLoadedUrl();
        assertTrue(address, address.contains("mtpg=" + expectedPage));
        // The redirect is read rather than followed, so its Location header is the gateway's
        // reply, which is then given to the WebViewClient as if the page had navigated there.
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setInstanceFollowRedirects(false);
        String reply = connection.getHeaderField("Location");
        // The client must claim that reply, and the gateway screen must finish.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, reply));
        assertTrue(gateway.isFinishing());
    }

    protected Intent opened() {
        // Waits until an activity has been started, then takes it off the queue, so each call
        // returns the next one in order.
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /** The message of the newest alert dialog, "" when none shows. */
    protected static String alertText() {
        AlertDialog dialog = latestDialog();
        // A closed newest dialog also gives "", so a dismissed alert does not satisfy later waits.
        return dialog == null || !dialog.isShowing() ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Whether an alert with this message was shown. */
    protected static boolean shown(String message) {
        // Searches every shown dialog, closed ones included, comparing the message text exactly.
        return ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof AlertDialog
                && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())));
    }

    protected static AlertDialog latestDialog() {
        // Null when no alert has been shown yet.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Row names in list order, so menus can be compared by their text.
     */
    protected static List<String> rowTexts(List<LicenseOption> rows) {
        List<String> texts = new ArrayList<String>();
        for (LicenseOption row : rows) {
            texts.add(row.name);
        }
        return texts;
    }
}
