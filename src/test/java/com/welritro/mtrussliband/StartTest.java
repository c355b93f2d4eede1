/*
 * Drives the splash activity, the payment-screen handlers and the permission request through
 * Robolectric, using helpers inherited from AppTest. The first test launches GameSMT, points the
 * SDK at the server, starts the activity named by the intent it opened, and compares the menu
 * labels. The second gives the SDK an address with nothing listening and expects only the stored
 * rows plus an alert. The third denies SEND_SMS and checks that the splash explains why, then
 * finishes.
 */
package com.welritro.mtrussliband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.welritro.mtrussliband.core.GameSMT;
import com.welritro.mtrussliband.core.MTrussSDK;
import com.welritro.mtrussliband.core.MTrussSDKHandler;
import com.welritro.mtrussliband.core.MTrussSDKHandlerGalN;
import com.welritro.mtrussliband.wid.Styles;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

public class StartTest extends AppTest {

    @Test
    public void splashStartsTheGalleryScreenWhichShowsTheServersCatalogue() {
        Robolectric.buildActivity(GameSMT.class).setup();
        pointConnectorAtServer();
        Intent started = opened();
        assertEquals(MTrussSDKHandlerGalN.class.getName(), started.getComponent().getClassName());
        MTrussSDKHandlerGalN handler = Robolectric.buildActivity(MTrussSDKHandlerGalN.class, started).setup().get();
        // Rows arrive after setup returns, so the test waits for more than three before comparing
        // all five.
        until(() -> handler.sdk.mtConfig.menuItems.size() > 3);
        List<String> rows = Arrays.asList(Styles.getText("TXT_LABEL_LICENSE_NOK"), Styles.getText("TXT_OPTIONS"),
                Styles.getText("TXT_RECOMMEND"), "Space Run", "Word Hunt");
        assertEquals(rows, rowTexts(handler.sdk.mtConfig.menuItems));
    }

    @Test
    public void withoutAServerTheStoredOptionsGiveTheMenuAndItsAlert() throws Exception {
        // Binding port 0 and then closing the socket leaves an address that this test no longer
        // listens on.
        ServerSocket closed = new ServerSocket(0);
        String address = "127.0.0.1:" + closed.getLocalPort() + "/api";
        closed.close();
        ActivityController<MTrussSDKHandler> controller = Robolectric.buildActivity(MTrussSDKHandler.class).create();
        // sURL is set between create and start, so the later lifecycle steps see the unreachable
        // address.
        MTrussSDK.sURL = address;
        MTrussSDKHandler handler = controller.start().resume().get();
        until(() -> shown(Styles.getText("TXT_LABEL_NO_VALID_LICENSE_ITEMS")));
        assertEquals(Arrays.asList(Styles.getText("TXT_LABEL_LICENSE_NOK"), Styles.getText("TXT_OPTIONS")),
                rowTexts(handler.sdk.mtConfig.menuItems));
    }

    @Test
    public void deniedPermissionShowsWhyAndFinishes() {
        shadowOf(app).denyPermissions(android.Manifest.permission.SEND_SMS);
        ActivityController<GameSMT> splash = Robolectric.buildActivity(GameSMT.class).setup();
        String[] asked = shadowOf(splash.get()).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(android.Manifest.permission.SEND_SMS), Arrays.asList(asked));
        // The denial is delivered by hand, with the same permissions array that was asked for.
        splash.get().onRequestPermissionsResult(1001, asked, new int[] {PackageManager.PERMISSION_DENIED});
        until(() -> alertText().equals("You need to Allow All Permissions for this game to function properly."));
        press(DialogInterface.BUTTON_POSITIVE);
        // Pressing the alert's positive button must end the splash activity.
        assertTrue(splash.get().isFinishing());
    }
}
