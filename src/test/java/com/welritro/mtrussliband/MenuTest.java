/*
 * Each test opens one of three payment screens and runs one script: type 2 licence entries are
 * added with a name, a short code used as the action and a link, the menu is rebuilt from them,
 * and each row is tapped through the list view. The outcome of each tap is read from the intent
 * opened, the alert shown, a request the test server received, or a change in the SDK's menu or
 * licence items. MainActivity gets a different Web link, because its web row is checked as an
 * opened https address rather than as a loaded WebView page.
 */
package com.welritro.mtrussliband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;
import android.widget.ListView;

import com.welritro.mtrussliband.core.GameSMT;
import com.welritro.mtrussliband.core.MTWapGWExtern;
import com.welritro.mtrussliband.core.MTrussSDK;
import com.welritro.mtrussliband.core.MTrussSDKHandler;
import com.welritro.mtrussliband.core.MTrussSDKHandlerGalN;
import com.welritro.mtrussliband.core.MainActivity;
import com.welritro.mtrussliband.lib.LicenseEntry;
import com.welritro.mtrussliband.wid.Styles;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * A tap on a menu row of each payment screen reaches the screen its action names.
 */
public class MenuTest extends AppTest {

    @Test
    public void plainScreenRoutesRowsByTheirAction() {
        rowsRouteByTheirAction(MTrussSDKHandler.class);
    }

    @Test
    public void galleryScreenRoutesRowsByTheirAction() {
        rowsRouteByTheirAction(MTrussSDKHandlerGalN.class);
    }

    @Test
    public void splitScreenRoutesRowsByTheirAction() {
        rowsRouteByTheirAction(MainActivity.class);
    }

    private static void tap(Activity screen, String name) {
        // The position comes from the row texts in the SDK's menu items, and the click goes to the
        // list view with id 1; a missing row fails with its name as the message.
        int position = rowTexts(MTrussSDK.getInstance().mtConfig.menuItems).indexOf(name);
        assertTrue(name, position >= 0);
        ((ListView) screen.findViewById(1)).performItemClick(null, position, position);
    }

    private static void showMenu(MTrussSDK sdk) {
        // buildMenu(0) output is handed to the adapter, so the entries added to licenseItems
        // become tappable rows.
        sdk.mtConfig.menuAdapter.setItems(sdk.mtConfig.buildMenu(0));
    }

    private void rowsRouteByTheirAction(Class<? extends Activity> type) {
        Activity screen = open(type);
        boolean split = screen instanceof MainActivity;
        // Set before the menu is built; the Blocked row, with an MNC list of ";99999;", has to
        // appear in the menu for its tap below.
        Styles.STYLE_DISPLAY_INVALID_NETWORK_ITEMS = true;
        MTrussSDK sdk = MTrussSDK.getInstance();
        // Each row is name, short code, link; the short code picks the action a tap takes.
        String[][] rows = {{"Submenu", "LIA", "1"}, {"Popup", "LNK", "POPUP=[1"},
                {"Market", "LNK", "ANDMKT=details?id=com.example.game"}, {"Plugin", "LNK", "PLUGINAPP=com.example.plugin"},
                {"Web", "LNK", split ? "PLUGIN=APPSDAILY" : "WEBVIEW=web.example.com/page"},
                {"Site", "LNK", "site.example.com/GLOMTAPPID"}, {"Gold", "BON", "opt=1"}, {"Blocked", "BON", "opt=2"},
                {"Odd", "XYZ", ""}, {"More", "ODP", ""}, {"Leave", "EXI", ""}};
        for (String[] row : rows) {
            LicenseEntry entry = new LicenseEntry();
            entry.name = row[0];
            entry.type = 2;
            entry.shortCode = row[1];
            entry.link = row[2];
            entry.validMncList = row[0].equals("Blocked") ? ";99999;" : "";
            sdk.mtConfig.licenseItems.add(entry);
        }
        showMenu(sdk);

        tap(screen, "Submenu");
        // Submenu replaces the whole menu with a single "System Error" row, so the menu is rebuilt
        // before the next tap.
        until(() -> rowTexts(sdk.mtConfig.menuItems).equals(java.util.Arrays.asList("System Error")));
        showMenu(sdk);
        tap(screen, "Popup");
        until(() -> alertText().equals(Styles.getText("TXT_MACRO_1")));
        tap(screen, "Market");
        assertEquals("market://details?id=com.example.game", opened().getDataString());
        tap(screen, "Plugin");
        // With the plugin not installed, the tap opens a redirect on MTrussSDK.sURL naming the
        // package; once a launcher activity is registered, the same tap launches that package.
        assertEquals("http://" + MTrussSDK.sURL + "?mtpg=MtrussRedirect&pkg=com.example.plugin", opened().getDataString());
        ComponentName plugin = new ComponentName("com.example.plugin", "com.example.plugin.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(plugin);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(plugin, launcher);
        tap(screen, "Plugin");
        assertEquals("com.example.plugin", opened().getComponent().getPackageName());
        tap(screen, "Web");
        Intent web = opened();
        if (split) {
            assertTrue(web.getDataString().startsWith("https://"));
        } else {
            WebView page = (WebView) shadowOf(Robolectric.buildActivity(MTWapGWExtern.class, web).setup().get()).getContentView();
            assertEquals("web.example.com/page", shadowOf(page).getLastLoadedUrl());
        }
        tap(screen, "Site");
        assertEquals("http://site.example.com/" + MTrussSDK.GLO_APP_ID, opened().getDataString());
        // "Space Run" is not one of the rows added here, yet it is tapped and opens its own link.
        tap(screen, "Space Run");
        assertEquals("http://space.example.com/get", opened().getDataString());

        tap(screen, "Gold");
        until(() -> alertText().equals(Styles.getText("TXT_FAILED_GEN")));
        // Gold's "opt=1" link reaches the server as an opt parameter, and the payment ends in the
        // general failure alert.
        assertTrue(server.requests.stream().anyMatch(r -> "1".equals(r.get("opt"))));
        tap(screen, "Blocked");
        until(() -> alertText().equals(Styles.getText("TXT_CHECK_METHOD_NOT_SUPPORTED")));
        tap(screen, "Odd");
        until(() -> alertText().equals(Styles.getText("TXT_ERROR_GEN")));
        // Type 10 entries are removed first, so the appearance of "Word Hunt" shows that More
        // loaded new entries.
        sdk.mtConfig.licenseItems.removeIf(entry -> entry.type == 10);
        tap(screen, "More");
        until(() -> sdk.mtConfig.licenseItems.stream().anyMatch(entry -> entry.name.equals("Word Hunt")));

        // Leave starts GameSMT with the exit extra set and finishes the current screen.
        tap(screen, "Leave");
        Intent exit = opened();
        assertEquals(GameSMT.class.getName(), exit.getComponent().getClassName());
        assertTrue(exit.getBooleanExtra("exit", false));
        until(screen::isFinishing);
    }
}
