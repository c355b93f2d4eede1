/*
 * Drives the plain screen (MTrussSDKHandler) and the gallery screen (MTrussSDKHandlerGalN) through
 * the same scenarios with shared helpers, running each scenario once per screen class. The
 * subscription runs toggle offlineAllowed, the MSISDN and the server, and expect either a menu or
 * the no-connectivity exit. The model-four runs answer the gateway page before and after the
 * server marks the app paid. The rerun checks count option requests after status updates. A last
 * test covers GameSMT's splash handling of exit, restart and back.
 */
package com.welritro.mtrussliband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.welritro.mtrussliband.core.GameSMT;
import com.welritro.mtrussliband.core.MTrussSDK;
import com.welritro.mtrussliband.core.MTrussSDKHandler;
import com.welritro.mtrussliband.core.MTrussSDKHandlerGalN;
import com.welritro.mtrussliband.wid.Styles;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The flow states of the plain and the gallery screen, and how GameSMT starts, restarts and
 * leaves them.
 */
public class FlowTest extends AppTest {

    /**
     * Waits for the alert whose text is the language pack's value for textKey, accepts it, and
     * expects the screen to finish.
     */
    private static void exitsThroughTheDialog(Activity screen, String textKey) {
        until(() -> alertText().equals(Styles.getText(textKey)));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    private long optionRequests() {
        // Counts only the requests with mtpg=MTrussOp in the server's log, so reruns triggered by
        // a status can be counted.
        return server.requests.stream().filter(r -> "MTrussOp".equals(r.get("mtpg"))).count();
    }

    private void subscriptionFlow(Class<? extends Activity> type) throws Exception {
        // Set before any screen starts; AppTest's restore puts the default back for the next test.
        GameSMT.iModel = 3;
        // Before offline is allowed or an MSISDN is set, startup must end in the no-connectivity
        // dialog and a started activity carrying exit.
        exitsThroughTheDialog(start(type), "TXT_ERROR_NOCONNECTIVITY");
        assertTrue(opened().getBooleanExtra("exit", false));
        // offlineAllowed is a public static on both screen classes and is reached by reflection,
        // so one helper serves both.
        type.getField("offlineAllowed").setBoolean(null, true);
        open(type);
        MTrussSDK.GLO_MSISDN = "919812345678";
        type.getField("offlineAllowed").setBoolean(null, false);
        open(type);

        // With the server stopped, the offline permission alone still reaches the menu; without it
        // the screen exits again.
        server.stop();
        type.getField("offlineAllowed").setBoolean(null, true);
        open(type);
        type.getField("offlineAllowed").setBoolean(null, false);
        exitsThroughTheDialog(start(type), "TXT_ERROR_NOCONNECTIVITY");

        // With the online subscription check turned off, startup must end in the alert whose text
        // starts as below.
        GameSMT.bDoOnlineCheckForSub = false;
        start(type);
        until(() -> alertText().startsWith("ALERT: Something is not right with this app."));
    }

    @Test
    public void plainScreenSubscriptionFlow() throws Exception {
        subscriptionFlow(MTrussSDKHandler.class);
    }

    @Test
    public void galleryScreenSubscriptionFlow() throws Exception {
        subscriptionFlow(MTrussSDKHandlerGalN.class);
    }

    private void modelFourFlow(Class<? extends Activity> type) throws Exception {
        GameSMT.iModel = 3;
        GameSMT.bDoWebPinForSubNoMSISDN = "1";
        Activity screen = start(type);
        // The first gateway reply comes before the server has a payment, so the flow fails with
        // TXT_FAILED_GEN; the opened() after it drains the activity that this failure starts.
        gatewayReplies("MTrussMODEL4");
        exitsThroughTheDialog(screen, "TXT_FAILED_GEN");
        opened();

        // Once the server marks the app paid, the same gateway step finishes the screen and starts
        // an activity carrying exit.
        server.markPaid(MTrussSDK.GLO_APP_ID);
        Activity paid = start(type);
        gatewayReplies("MTrussMODEL4");
        until(paid::isFinishing);
        assertTrue(opened().getBooleanExtra("exit", false));

        // The screen is built by hand here so that GLO_MSISDN can be set after resume and before
        // the gateway replies; with an MSISDN the flow reaches a menu and the screen stays open.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).create();
        MTrussSDK.sURL = server.address();
        MTrussSDK.sURLTPC = server.address();
        controller.start().resume();
        MTrussSDK.GLO_MSISDN = "919812345678";
        gatewayReplies("MTrussMODEL4");
        until(() -> MTrussSDK.getInstance().mtConfig.menuItems.size() > 0);
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void plainScreenModelFourFlow() throws Exception {
        modelFourFlow(MTrussSDKHandler.class);
    }

    @Test
    public void galleryScreenModelFourFlow() throws Exception {
        modelFourFlow(MTrussSDKHandlerGalN.class);
    }

    private void statusesRerunTheFlow(Class<? extends Activity> type) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).create();
        MTrussSDK.sURL = server.address();
        controller.start().resume();
        // The first option request marks startup done, and each status update checked below is
        // expected to add one more.
        until(() -> optionRequests() == 1 && MTrussSDK.GLO_SERVER_ALERT.isEmpty());
        // Status 112 must add the second option request without any lifecycle change; status 501
        // is followed by a pause and resume before the third is awaited.
        MTrussSDK.getInstance().vUpdateBONTPCStatus(112);
        until(() -> optionRequests() == 2);
        controller.pause().resume();
        MTrussSDK.getInstance().vUpdateBONTPCStatus(501);
        controller.pause().resume();
        until(() -> optionRequests() == 3);
    }

    @Test
    public void plainScreenRerunsItsFlow() {
        statusesRerunTheFlow(MTrussSDKHandler.class);
    }

    @Test
    public void galleryScreenRerunsItsFlow() {
        statusesRerunTheFlow(MTrussSDKHandlerGalN.class);
    }

    @Test
    public void splashExitsRestartsAndIsLeftByBack() {
        // An exit extra makes GameSMT finish during create.
        assertTrue(Robolectric.buildActivity(GameSMT.class, new Intent().putExtra("exit", true)).create().get().isFinishing());

        // Robolectric only records the activity that the splash starts, so pointing at the server
        // after setup still comes before that handler is created; opened() discards it.
        ActivityController<GameSMT> splash = Robolectric.buildActivity(GameSMT.class).setup();
        pointConnectorAtServer();
        opened();
        GameSMT.sMessage = "Come back soon";
        // A restart intent makes the splash start the handler again, carrying GameSMT.sMessage as
        // the msg extra.
        splash.newIntent(new Intent().putExtra("restart", true));
        Intent handlerIntent = opened();
        assertEquals("Come back soon", handlerIntent.getStringExtra("msg"));
        // With disclaimerShown set, the gallery alert awaited next is the msg text.
        MTrussSDKHandlerGalN.disclaimerShown = true;
        Robolectric.buildActivity(MTrussSDKHandlerGalN.class, handlerIntent).setup();
        until(() -> alertText().equals("Come back soon"));
        // A plain new intent makes the splash start the gallery screen class.
        splash.newIntent(new Intent());
        assertEquals(MTrussSDKHandlerGalN.class.getName(), opened().getComponent().getClassName());

        GameSMT.sMessage = "Bye";
        // With exit set, the splash shows sMessage and finishes once it is accepted.
        splash.newIntent(new Intent().putExtra("exit", true));
        until(() -> alertText().equals("Bye"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(splash.get().isFinishing());

        ActivityController<GameSMT> again = Robolectric.buildActivity(GameSMT.class).setup();
        pointConnectorAtServer();
        opened();
        // Back on the handler finishes both it and the splash and starts nothing further.
        MTrussSDKHandler handler = openHandler();
        handler.onBackPressed();
        assertTrue(handler.isFinishing());
        assertTrue(again.get().isFinishing());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
