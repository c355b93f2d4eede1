/*
 * Robolectric tests that feed SMS replies and payments into the SDK, then check the licence
 * LicenseManager holds, the ifStatus broadcasts, the menu rows and the activities started. The
 * helpers build reply bodies and read back the broadcast statuses. They also clear
 * LicenseManager's cached licence through reflection, so the next read has to come from what was
 * stored. The splash helper opens GameSMT before the handler screens so that the game-start tests
 * can watch it finish. Licence days are crossed by advancing ShadowSystemClock rather than by
 * waiting.
 */
package com.welritro.mtrussliband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.SmsManager;

import com.unity3d.player.UnityPlayerNativeActivity;
import com.welritro.mtrussliband.core.GameSMT;
import com.welritro.mtrussliband.core.LicenseManager;
import com.welritro.mtrussliband.core.MTHudAct;
import com.welritro.mtrussliband.core.MTPayment;
import com.welritro.mtrussliband.core.MTrussSDK;
import com.welritro.mtrussliband.core.MTrussSDKHandler;
import com.welritro.mtrussliband.core.MTrussSDKHandlerGalN;
import com.welritro.mtrussliband.lib.AppSettings;
import com.welritro.mtrussliband.lib.FlowInfo;
import com.welritro.mtrussliband.wid.Styles;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The SMS reply activates the licence, it is stored, the game starts, the exit timer brings the menu back.
 * FlowInfo is instrumented so that its clock is Robolectric's (ShadowSystemClock.advanceBy).
 */
@Config(instrumentedPackages = "com.welritro.mtrussliband.lib.FlowInfo")
public class LicenceTest extends AppTest {

    /**
     * Each body is delivered in the order given, always from 5555, the short code the first test's
     * payment uses.
     */
    private void receiveReplies(String... bodies) throws Exception {
        for (String body : bodies) {
            receiveSms("5555", body);
        }
    }

    /** The licence reply in the shape LicenseManager.parseSmsReply reads. */
    private static String reply(String app, int type, int days, int plays, int smsId) {
        // The parts are concatenated with no separators between the numbers, so reply("ABCDEFG",
        // 2, 30, 5, 12) gives "S/000ABCDEFG9876543210/0230/XX5/F/XXXXX12///", with type 2 running
        // straight into days 30.
        return "S/000" + app + "9876543210/0" + type + days + "/XX" + plays + "/F/XXXXX" + smsId + "///";
    }

    private void smsLicence(int type, int days, int plays) throws Exception {
        // Uses this app's first seven id characters and the SMS id now in AppSettings, which the
        // first test shows are both needed for a reply to be accepted.
        receiveSms("5555", reply(MTrussSDK.GLO_APP_ID.substring(0, 7), type, days, plays, AppSettings.getInstance().getSmsId()));
    }

    private List<Integer> statuses() {
        // Keeps only broadcasts with the main SMS action, in the order sent, and yields -1 for one
        // without an ifStatus extra.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> "SmsMessage.intent.MAIN".equals(i.getAction()))
                .map(i -> i.getIntExtra("ifStatus", -1)).collect(Collectors.toList());
    }

    private static void forgetLicence() throws Exception {
        // The static cache is set to null so that the next LicenseManager read must rebuild the
        // licence from storage; the second test relies on this to prove plays and type were
        // persisted.
        java.lang.reflect.Field cached = LicenseManager.class.getDeclaredField("currentLicense");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    /**
     * Licence id 8 with type 2; days and plays are strings because MTPayment holds them that way.
     */
    private static MTPayment bod(String days, String plays) {
        MTPayment payment = new MTPayment();
        payment.sLicID = "8";
        payment.sBillType = "BOD";
        payment.iLicDays = days;
        payment.iLicPlays = plays;
        payment.iLicType = 2;
        return payment;
    }

    private List<String> rows(MTrussSDKHandler handler) {
        return rowTexts(handler.sdk.mtConfig.menuItems);
    }

    private ActivityController<GameSMT> splash() {
        // The connector is pointed at the test server only after the splash is set up, and
        // opened() takes the intent the splash started, so later checks see only what follows.
        ActivityController<GameSMT> splash = Robolectric.buildActivity(GameSMT.class).setup();
        pointConnectorAtServer();
        opened();
        return splash;
    }

    private String nextStarted() {
        Intent next = shadowOf(app).getNextStartedActivity();
        // Returns "" rather than null when nothing was started, so the last test can assert that
        // no screen followed.
        return next == null ? "" : next.getComponent().getClassName();
    }

    @Test
    public void smsReplyActivatesTheLicenceAndTellsThePaymentUnderWay() throws Exception {
        MTrussSDKHandler handler = openHandler();
        MTPayment payment = new MTPayment();
        payment.sBillType = "BSO";
        payment.sShortCode = "5555";
        // The payment SMS must go out first; AppSettings holds the SMS id the replies below have
        // to carry.
        handler.sdk.makePayment(payment);
        until(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
        int id = AppSettings.getInstance().getSmsId();
        String self = MTrussSDK.GLO_APP_ID.substring(0, 7);
        // another app's reply, a reply to another SMS id, a malformed reply: nothing happens
        receiveReplies(reply("OTHERAP", 2, 30, 5, id), reply(self, 2, 30, 5, id + 1), "S/1x");
        assertNull(LicenseManager.getLicense());
        assertTrue(statuses().isEmpty());
        receiveReplies(reply(self, 2, 0, 5, id)); // no days: ifStatus 2, the payment fails
        until(() -> alertText().equals(Styles.getText("TXT_FAILED_GEN")));
        assertNull(LicenseManager.getLicense());
        // Type 3 with 30 days and 5 plays is accepted, and the menu rebuilds with the licence-OK
        // row.
        receiveReplies(reply(self, 3, 30, 5, id));
        until(() -> rows(handler).contains(Styles.getText("TXT_LABEL_LICENSE_OK")));
        // Only two broadcasts exist: status 2 from the no-days reply and 1 from this one, so the
        // ignored replies broadcast nothing.
        assertEquals(List.of(2, 1), statuses());
        FlowInfo licence = LicenseManager.getLicense();
        assertEquals(3, licence.getLicenseType());
        assertEquals(30, licence.getDays());
        assertEquals(5, licence.getPlaysLeft());
    }

    @Test
    public void storedLicenceIsReadBackUsedUpAndExpires() throws Exception {
        MTrussSDKHandler first = openHandler();
        smsLicence(1, 2, 3);
        // A type 1 licence allows a play, yet hasValidPaidLicense is false for it, while the type
        // 2 licences below do count.
        assertTrue(LicenseManager.checkAndUseLicense(false, 0));
        assertFalse(MTrussSDK.hasValidPaidLicense(first));
        smsLicence(2, 2, 2);
        smsLicence(2, 9, 9); // a valid paid licence is kept
        forgetLicence();
        // After the cache is cleared, the new handler reloads type 2 with 2 plays, showing the
        // 9-play reply did not overwrite it.
        MTrussSDKHandler second = openHandler();
        assertEquals(2, LicenseManager.getLicense().getLicenseType());
        assertEquals(2, LicenseManager.getPlaysLeft());
        assertTrue(MTrussSDK.hasValidPaidLicense(second));
        // Using a play takes the stored count from 2 to 1, and re-reading after another cache
        // clear proves the decrement was saved.
        assertTrue(LicenseManager.checkAndUseLicense(true, 1));
        forgetLicence();
        assertEquals(1, LicenseManager.getPlaysLeft());
        assertTrue(LicenseManager.checkAndUseLicense(true, 1));
        // The second use brings plays to 0, after which both the check and the paid-licence test
        // fail.
        assertFalse(LicenseManager.checkAndUseLicense(false, 0));
        assertFalse(MTrussSDK.hasValidPaidLicense(second));
        smsLicence(2, 2, 5); // replaces the used-up one
        // One day into the two-day licence it is still valid; three days in, isExpired turns true
        // and both checks fail.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        assertTrue(MTrussSDK.hasValidPaidLicense(second));
        ShadowSystemClock.advanceBy(Duration.ofDays(2));
        assertTrue(LicenseManager.getLicense().isExpired());
        assertFalse(LicenseManager.checkAndUseLicense(false, 0));
        assertFalse(MTrussSDK.hasValidPaidLicense(second));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void menuFollowsTheLicence() throws Exception {
        MTrussSDKHandler handler = openHandler();
        // With no licence the menu shows the not-OK label and offers no game start.
        assertTrue(rows(handler).contains(Styles.getText("TXT_LABEL_LICENSE_NOK")));
        assertFalse(rows(handler).contains(Styles.getText("TXT_STARTGAME")));
        smsLicence(1, 2, 3);
        // startFlow rebuilds the menu; the trial row quotes the plays and days of the type 1
        // licence.
        handler.startFlow();
        until(() -> rows(handler).contains("Free trial: 3 plays, 2 days."));
        assertEquals(1, MTrussSDKHandler.flowState);
        assertTrue(rows(handler).containsAll(List.of(Styles.getText("TXT_LABEL_LICENSE_OK"), Styles.getText("TXT_STARTGAME"))));
        // Three days exceed the two-day trial, so the next flow falls back to the not-OK label,
        // not the trial-over one.
        ShadowSystemClock.advanceBy(Duration.ofDays(3));
        handler.startFlow();
        until(() -> rows(handler).contains(Styles.getText("TXT_LABEL_LICENSE_NOK")));
        assertFalse(rows(handler).contains(Styles.getText("TXT_LABEL_FREETRIAL_OVER")));
        // The English not-OK text is emptied through reflection in the static langPacks map; with
        // it empty, the next flow shows the trial-over label instead.
        java.lang.reflect.Field packs = Styles.class.getDeclaredField("langPacks");
        packs.setAccessible(true);
        ((Map<String, Properties>) packs.get(null)).get("en").setProperty("TXT_LABEL_LICENSE_NOK", "");
        handler.startFlow();
        until(() -> rows(handler).contains(Styles.getText("TXT_LABEL_FREETRIAL_OVER")));
    }

    @Test
    public void validLicenceStartsTheGameAndTheLastPlayClosesTheSplash() {
        ActivityController<GameSMT> splash = splash();
        MTrussSDKHandler handler = openHandler();
        // With the game SDK-controlled and play-on-create set, the 2-play payment finishes the
        // handler and starts the Unity activity with mtlimit 1, while the splash stays open.
        Styles.IS_GAME_MTRUSS_CONTROLLED = true;
        GameSMT.sPlayOnCreateL = "1";
        handler.sdk.makePayment(bod("2", "2"));
        until(handler::isFinishing);
        Intent game = shadowOf(app).getNextStartedActivity();
        assertEquals(UnityPlayerNativeActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(1, game.getIntExtra("mtlimit", -1));
        assertFalse(splash.get().isFinishing());
        // Control is turned off and play-on-valid-licence is set, so the next flow starts the game
        // without mtlimit; it uses the last play and the splash finishes.
        MTrussSDKHandler next = openHandler();
        Styles.IS_GAME_MTRUSS_CONTROLLED = false;
        GameSMT.sPlayonValidLC = "1";
        next.startFlow();
        until(next::isFinishing);
        game = shadowOf(app).getNextStartedActivity();
        assertEquals(UnityPlayerNativeActivity.class.getName(), game.getComponent().getClassName());
        assertFalse(game.hasExtra("mtlimit"));
        assertEquals(0, LicenseManager.getPlaysLeft());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void exitTimerBringsTheMenuBackUntilTheSplashIsGone() {
        ActivityController<GameSMT> splash = splash();
        MTrussSDKHandler handler = openHandler();
        GameSMT.sPlayOnCreateL = "1";
        // Three plays leave licence for the later restart after this game start.
        handler.sdk.makePayment(bod("2", "3"));
        until(handler::isFinishing);
        assertEquals(UnityPlayerNativeActivity.class.getName(), nextStarted());
        // The next start after the game is MTHudAct, which finishes at once on create and restarts
        // GameSMT.
        Intent hud = opened();
        assertEquals(MTHudAct.class.getName(), hud.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(MTHudAct.class, hud).create().get().isFinishing());
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(GameSMT.class.getName(), restart.getComponent().getClassName());
        // Giving that restart intent to the live splash opens the gallery handler, the menu coming
        // back.
        splash.newIntent(restart);
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(MTrussSDKHandlerGalN.class.getName(), nextStarted());
        // Once the splash is destroyed, another game is started, so the timer it arms runs with no
        // splash left.
        splash.pause().stop().destroy();
        MTrussSDKHandler next = openHandler();
        GameSMT.sPlayonValidLC = "1";
        next.startFlow();
        until(next::isFinishing);
        assertEquals(UnityPlayerNativeActivity.class.getName(), nextStarted());
        Set<Thread> timers = new HashSet<Thread>();
        // Every thread whose name starts with "Timer-" is collected across polls, and the wait
        // ends only when at least one was seen and all have ended; after that, nothing new has
        // been started.
        until(() -> {
            Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).forEach(timers::add);
            return !timers.isEmpty() && timers.stream().noneMatch(Thread::isAlive);
        });
        assertEquals("", nextStarted());
    }
}
