package com.welritro.mtrussliband;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.welritro.mtrussliband.core.GameSMT;
import com.welritro.mtrussliband.core.MTrussSDK;
import com.welritro.mtrussliband.wid.LicenseOption;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, as the host does it: the local billing server runs, GameSMT is launched with the
 * permissions granted, the SDK is pointed at the server, the payment screen GameSMT starts is
 * followed through its flow, and what the screen then shows is printed.
 * Run: mvn -q test -Dtest=StartExample
 */
public class StartExample extends AppTest {

    @Test
    public void start() throws Exception {
        // GameSMT is set up first because opened() reads the screen it started. Only then is the
        // SDK pointed at the server.
        Robolectric.buildActivity(GameSMT.class).setup();
        pointConnectorAtServer();
        Intent started = opened();
        // The class comes from the intent at run time, so the example follows whichever screen
        // GameSMT picks. The intent is passed on so the screen gets its extras.
        Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
        System.out.println("Screen: " + started.getComponent().getShortClassName());
        // Waits for both rows and a second dialog, so the printout is not taken mid-load.
        until(() -> MTrussSDK.getInstance().mtConfig.menuItems.size() > 0 && ShadowDialog.getShownDialogs().size() > 1);
        for (LicenseOption row : MTrussSDK.getInstance().mtConfig.menuItems) {
            System.out.println("  row: " + row.name);
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // ProgressDialog extends AlertDialog, so it is excluded to print only the alerts.
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
                System.out.println("  dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " / "
                        + shadowOf((AlertDialog) dialog).getMessage());
            }
        }
    }
}
