/*
 * Checks when MTrussSDKHandlerGalN shows its recommendation tiles and what a tile tap does. A tap
 * can buy through the SDK and download the game for the installer, report an offline or failed
 * download, or launch an installed game. The tests also cover how MainActivity lays out its panes
 * for each orientation, takes its startup branches, starts the game on a licence and shows custom
 * dialogs. Licences are bought through the SDK's BOD path, and views are found by walking the
 * content tree.
 */
package com.welritro.mtrussliband;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerNativeActivity;
import com.welritro.mtrussliband.core.GameSMT;
import com.welritro.mtrussliband.core.LicenseManager;
import com.welritro.mtrussliband.core.MTPayment;
import com.welritro.mtrussliband.core.MTrussSDK;
import com.welritro.mtrussliband.core.MTrussSDKHandlerGalN;
import com.welritro.mtrussliband.core.MainActivity;
import com.welritro.mtrussliband.lib.AppSettings;
import com.welritro.mtrussliband.wid.ContentPane;
import com.welritro.mtrussliband.wid.CustomDialog;
import com.welritro.mtrussliband.wid.RecommendView;
import com.welritro.mtrussliband.wid.StoreItem;
import com.welritro.mtrussliband.wid.Styles;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The gallery screen (MTrussSDKHandlerGalN) and the split screen (MainActivity). */
public class GalleryTest extends AppTest {

    /** A licence of the given type, bought offline (BOD) through the SDK. */
    private static void buyLicence(MTrussSDK sdk, int type, String plays) {
        // Builds a payment locally, waits for the SDK's in-progress flag to clear, then checks
        // that LicenseManager holds the requested licence type.
        MTPayment payment = new MTPayment();
        payment.sBillType = "BOD";
        payment.iLicDays = "30";
        payment.iLicPlays = plays;
        payment.iLicType = type;
        sdk.makePayment(payment);
        until(() -> !MTrussSDK.bPaymentUnderProcess);
        assertEquals(type, LicenseManager.getLicense().getLicenseType());
    }

    /**
     * Depth-first with the parent before its children, so matches come back in tree order; the
     * starting view counts when it matches.
     */
    private static <V extends View> List<V> views(View view, Class<V> type) {
        List<V> found = new ArrayList<V>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    private static View content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /**
     * Every TextView inside a RecommendView counts as a tile name, in the order the tiles were
     * added.
     */
    private static List<String> tileNames(Activity gallery) {
        List<String> names = new ArrayList<String>();
        for (RecommendView view : views(content(gallery), RecommendView.class)) {
            for (TextView tile : views(view, TextView.class)) {
                names.add(tile.getText().toString());
            }
        }
        return names;
    }

    private static boolean recommends(Activity gallery) {
        // The "We Recommend" caption is how the gallery section is detected.
        return views(content(gallery), TextView.class).stream().anyMatch(t -> t.getText().toString().equals("We Recommend"));
    }

    /** A gallery on a paid licence, with its two tiles. */
    private List<View> tiles() {
        // Tiles are read from a screen opened after the type 2 purchase; its RecommendView's first
        // two children are the two games.
        buyLicence(open(MTrussSDKHandlerGalN.class).sdk, 2, "5");
        MTrussSDKHandlerGalN gallery = open(MTrussSDKHandlerGalN.class);
        RecommendView view = views(content(gallery), RecommendView.class).get(0);
        return List.of(view.getChildAt(0), view.getChildAt(1));
    }

    private static StoreItem item(View tile) {
        // Returns the same StoreItem that the tile's listener captured, so changing its url
        // changes what the next tap downloads.
        return (StoreItem) tile.getTag();
    }

    /** Taps the tile and returns the next activity it starts once one is started. */
    private Intent tap(View tile) {
        tile.performClick();
        // The SDK answers on other threads, so opened() polls until the resulting activity has
        // started.
        return opened();
    }

    private byte[] installed(Intent installer) throws Exception {
        // A finished download must hand the installer a VIEW intent with the APK MIME type; the
        // bytes are then read back from the file it points at.
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        return Files.readAllBytes(new File(installer.getData().getPath()).toPath());
    }

    private ConnectivityManager network() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Test
    public void galleryShowsForAPaidLicenceOrALaterTrialStart() {
        // Without a licence there are no tiles and a RelativeLayout is present.
        MTrussSDKHandlerGalN unlicensed = open(MTrussSDKHandlerGalN.class);
        assertFalse(recommends(unlicensed));
        assertTrue(tileNames(unlicensed).isEmpty());
        assertFalse(views(content(unlicensed), RelativeLayout.class).isEmpty());
        buyLicence(unlicensed.sdk, 1, "5");
        // Right after the type 1 purchase the next screen still has no tiles; the screen opened
        // after that has both tiles and no RelativeLayout.
        assertTrue(tileNames(open(MTrussSDKHandlerGalN.class)).isEmpty());
        MTrussSDKHandlerGalN laterTrial = open(MTrussSDKHandlerGalN.class);
        assertTrue(recommends(laterTrial));
        assertEquals(List.of("Puzzle Quest", "Road Racer"), tileNames(laterTrial));
        assertTrue(views(content(laterTrial), RelativeLayout.class).isEmpty());
        // The HUYSS setting is emptied before the type 2 purchase, and the tiles still show
        // afterwards.
        AppSettings.getInstance().putString("HUYSS", "");
        buyLicence(laterTrial.sdk, 2, "5");
        assertEquals(List.of("Puzzle Quest", "Road Racer"), tileNames(open(MTrussSDKHandlerGalN.class)));
    }

    @Test
    public void tileWithIdsIsBoughtThroughTheSdkThenDownloaded() throws Exception {
        View puzzle = tiles().get(0);
        // The file is served by the local server, and the tile's url is switched to it before the
        // tap.
        server.serveFile("puzzle.apk", new byte[] {1, 2, 3});
        item(puzzle).url = server.fileAddress("puzzle.apk");
        assertArrayEquals(new byte[] {1, 2, 3}, installed(tap(puzzle)));
        // The first tap buys through the SDK: an MTrussIAP request with this tile's ids must reach
        // the server, and AppSettings must then hold the value checked next.
        assertTrue(server.requests.stream().anyMatch(r -> "MTrussIAP".equals(r.get("mtpg")) && "11".equals(r.get("iapid"))
                && "PZQ0001".equals(r.get("apid"))));
        assertEquals("STUPIDLYIDIOTIC", AppSettings.getInstance().getString("PZQ0001CH01", ""));
        // A second tap installs again without adding anything to the server's request log.
        int asked = server.requests.size();
        installed(tap(puzzle));
        assertEquals(asked, server.requests.size());
    }

    @Test
    public void tileLaunchesAnInstalledGameAndReportsOfflineAndFailedDownloads() throws Exception {
        List<View> tiles = tiles();
        NetworkInfo online = network().getActiveNetworkInfo();
        // With no active network, a tap shows the connectivity alert instead of going on.
        shadowOf(network()).setActiveNetworkInfo(null);
        tiles.get(0).performClick();
        until(() -> alertText().equals("You need a valid internet connection for this option"));
        shadowOf(network()).setActiveNetworkInfo(online);
        // A url the server does not serve ends in a toast that starts with "Download error: ".
        item(tiles.get(1)).url = server.fileAddress("missing.apk");
        tiles.get(1).performClick();
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Download error: "));
        // A loopback socket with a backlog of 1 accepts the download but does not answer, so it
        // can be cancelled mid-transfer.
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            item(tiles.get(1)).url = "http://127.0.0.1:" + stalled.getLocalPort() + "/road.apk";
            tiles.get(1).performClick();
            Socket download = stalled.accept();
            // Cancelling the progress dialog gives the cancel toast; the late response then lets
            // the download thread end, and its wake lock must be released.
            ShadowDialog.getLatestDialog().cancel();
            until(() -> "Game download Cancelled.".equals(ShadowToast.getTextOfLatestToast()));
            download.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 1\r\n\r\n7".getBytes("UTF-8"));
            download.close();
            until(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
        }
        server.serveFile("road.apk", new byte[] {7});
        item(tiles.get(1)).url = server.fileAddress("road.apk");
        assertArrayEquals(new byte[] {7}, installed(tap(tiles.get(1))));
        // Registering a launcher activity for the game's package makes the tap start that
        // activity; no MTrussIAP request is logged anywhere in this test.
        ComponentName game = new ComponentName("com.example.puzzlequest", "com.example.puzzlequest.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
        assertEquals(game, tap(tiles.get(0)).getComponent());
        assertTrue(server.requests.stream().noneMatch(r -> "MTrussIAP".equals(r.get("mtpg"))));
    }

    @Test
    @Config(qualifiers = "land")
    public void splitScreenPanesFollowTheOrientation() {
        // In landscape the root is horizontal, with the content pane on the left and, on the
        // right, an icon, the app name, the options list and a RelativeLayout in that order.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        LinearLayout root = (LinearLayout) ((ViewGroup) content(controller.get())).getChildAt(0);
        assertEquals(LinearLayout.HORIZONTAL, root.getOrientation());
        assertTrue(((ViewGroup) root.getChildAt(0)).getChildAt(0) instanceof ContentPane);
        ViewGroup menu = (ViewGroup) root.getChildAt(1);
        assertTrue(menu.getChildAt(0) instanceof ImageView);
        assertEquals(MTrussSDK.GLO_APP_NAME, views(menu.getChildAt(1), TextView.class).get(0).getText().toString());
        assertTrue(menu.getChildAt(2) instanceof ListView);
        assertTrue(menu.getChildAt(3) instanceof RelativeLayout);
        // Switching to portrait rebuilds the content: a vertical root whose first child holds the
        // four menu parts and whose second holds the content pane.
        RuntimeEnvironment.setQualifiers("port");
        controller.configurationChange();
        root = (LinearLayout) ((ViewGroup) content(controller.get())).getChildAt(0);
        assertEquals(LinearLayout.VERTICAL, root.getOrientation());
        assertEquals(4, ((ViewGroup) root.getChildAt(0)).getChildCount());
        assertTrue(((ViewGroup) root.getChildAt(1)).getChildAt(0) instanceof ContentPane);
        // An exit extra makes MainActivity finish during create.
        assertTrue(Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("exit", true)).create().get().isFinishing());
    }

    @Test
    public void splitScreenStartupFollowsFlowStateAndStatus() {
        // The first menu holds the catalogue's Space Run row and the no-licence label.
        MainActivity main = open(MainActivity.class);
        assertTrue(rowTexts(main.sdk.mtConfig.menuItems).containsAll(List.of("Space Run", Styles.getText("TXT_LABEL_LICENSE_NOK"))));
        // flowState and the flags are statics read by runStartupFlow, so each call below takes a
        // different branch.
        MainActivity.flowState = 3;
        MainActivity.onlineOptionsEnabled = false;
        main.runStartupFlow();
        until(() -> alertText().equals("ALERT: Something is not right with this app. Please reinstall!!"));
        MainActivity.onlineOptionsEnabled = true;
        MainActivity.retryEnabled = true;
        // Offline with retry on gives the SMS check failure alert; with retry off it gives the
        // no-connectivity alert, whose button finishes the screen and starts GameSMT with exit
        // set.
        shadowOf(network()).setActiveNetworkInfo(null);
        main.runStartupFlow();
        until(() -> alertText().equals(Styles.getText("TXT_CHECK_SMS_FAILED")));
        MainActivity.retryEnabled = false;
        main.runStartupFlow();
        until(() -> alertText().equals(Styles.getText("TXT_ERROR_NOCONNECTIVITY")));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(main::isFinishing);
        Intent exit = shadowOf(app).getNextStartedActivity();
        assertEquals(GameSMT.class.getName(), exit.getComponent().getClassName());
        assertTrue(exit.getBooleanExtra("exit", false));
    }

    @Test
    public void splitScreenStartsTheGameOnALicence() {
        MainActivity main = open(MainActivity.class);
        // With the game under SDK control and enabledFlag "0", a licence only changes the label
        // row; with "1", the next purchase finishes the screen and starts the Unity activity.
        Styles.IS_GAME_MTRUSS_CONTROLLED = true;
        MainActivity.enabledFlag = "0";
        buyLicence(main.sdk, 2, "3");
        until(() -> rowTexts(main.sdk.mtConfig.menuItems).contains(Styles.getText("TXT_LABEL_LICENSE_OK")));
        MainActivity.enabledFlag = "1";
        buyLicence(main.sdk, 2, "3");
        until(main::isFinishing);
        assertEquals(UnityPlayerNativeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // With autoStartFlag "1", a fresh screen starts the game on its own, and the intent's
        // mtlimit extra must be 1.
        MainActivity.autoStartFlag = "1";
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).create();
        MTrussSDK.sURL = server.address();
        until(next.start().resume().get()::isFinishing);
        assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra("mtlimit", -1));
    }

    @Test
    public void customDialogStyleShowsCustomDialogsOnBothScreens() {
        // The custom style is set between create and start; the disclaimer must be a CustomDialog
        // whose message and first button use the platform ids message and button1.
        ActivityController<MTrussSDKHandlerGalN> gallery = Robolectric.buildActivity(MTrussSDKHandlerGalN.class).create();
        Styles.STYLE_DIALOG_CUSTOM = true;
        MTrussSDK.sURL = server.address();
        gallery.start().resume();
        until(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog && ShadowDialog.getLatestDialog().isShowing());
        CustomDialog disclaimer = (CustomDialog) ShadowDialog.getLatestDialog();
        assertEquals("Charges apply as shown with each option.",
                ((TextView) disclaimer.findViewById(android.R.id.message)).getText().toString());
        disclaimer.findViewById(android.R.id.button1).performClick();
        assertFalse(disclaimer.isShowing());
        // Offline with flowState 3, MainActivity shows a second custom dialog, whose button starts
        // GameSMT and finishes the screen.
        shadowOf(network()).setActiveNetworkInfo(null);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
        Styles.STYLE_DIALOG_CUSTOM = true;
        MainActivity.flowState = 3;
        main.start().resume();
        until(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog && ShadowDialog.getLatestDialog() != disclaimer);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertEquals(GameSMT.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.get().isFinishing());
    }
}
