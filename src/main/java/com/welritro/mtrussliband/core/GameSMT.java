/*
 * Shows a splash screen and then hands control to one of two payment handler activities. onCreate
 * applies global styles and SDK settings through vSetupStyles, loads the splash image and calls
 * vCheckPerms. Once every permission is granted, vStartMain waits on a background thread and then
 * posts a message to UiHandler on the main thread. UiHandler launches MTrussSDKHandlerGalN if the
 * asset mtgal.json exists, or MTrussSDKHandler if it does not, and it also shows blocking dialogs.
 * Static fields carry state across instances and threads: the exit timer, bNewIntent, bInExitMode,
 * sMessage and mInstance. Exit and restart requests arrive as intents with "exit" or "restart"
 * extras.
 */
package com.welritro.mtrussliband.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayerNativeActivity;
import com.welritro.mtrussliband.init.Initializer;
import com.welritro.mtrussliband.lib.AppContextHolder;
import com.welritro.mtrussliband.lib.AppSettings;
import com.welritro.mtrussliband.lib.MsisdnEncoder;
import com.welritro.mtrussliband.wid.CustomDialog;
import com.welritro.mtrussliband.wid.Styles;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Splash activity: sets up the SDK styles, checks permissions and then starts the payment handler.
 */
public class GameSMT extends Activity {

    /**
     * Shared one-shot timer that vEnableExitTmr creates and most lifecycle methods cancel; every
     * cancel is wrapped in try because the field may be null, and the resulting exception is
     * swallowed.
     */
    private static Timer timer;
    public static String sConfigDefault = "NDc2OXh+dwMBAwgMZV9TSxYGGHBAXFEXQktQVVRFDwIIAwwGAgwCA3Z4cgMDend7ZnQIAgwEAgxoA2hZenB4DgABBAlwR08UfkNeVRRwV1RcFHgPDAkACAcECAYCAwUHBgkJDnF4ZwkLCwx2a3sIDAEDBQwWYn14fGB9CGRHGA8LGR8XBRlOXVRaFVFXElJRXENRTVFTFlZXFExeXEASQkNGW15TSlEZFnpWWl5fR14NCAYOCAwIYw5rWHVwdQIOAgEIdVNAGHtdS1EXcVhUUUsMAQkCCAYOAgYIdXp8DElVVUFbVF9eHF9aAnh9dGdwDAkDBAIMbwluXHlkbAxKQQ5PTmVXeXt1D31zfGpadXhxA3p2eGVXeWt/D31zfGpafXlm";    // Application config

    public static String GLO_APP_ID = "YOUR_APP_ID";                     // Application ID
    public static String GLO_APP_RES_ID = "YOUR_APP_RES_ID";         // Application resource ID
    /**
     * Each code is wrapped by semicolons on both sides, including the first and last, so every
     * entry sits between two delimiters.
     */
    public static String GLO_NO_BILLING_MCCMNC = ";405840;405854;405855;405856;405857;405858;405859;405860;405861;405862;405863;405864;405865;405866;405867;405868;405869;405870;405871;405872;405873;405874;";

    /**
     * Copied by vSetupStyles into MTrussSDKHandler.flowState and from there into
     * MTrussSDKHandlerGalN.flowMode, so both handler activities share one flow value.
     */
    public static int iModel = 2;

    public static String sPlayOnCreateL = "0";
    public static String sPlayonValidLC = "0";

    /**
     * Passed unchanged to MTrussSDK.sUseGooglePlayBilling in vSetupStyles.
     */
    private static String sUseGooglePlayBilling = "0";

    public static boolean bDoSMSCheckForSub = false;
    public static boolean bDoOnlineCheckForSub = true;
    public static String bDoWebPinForSubNoMSISDN = "0";

    /**
     * Set true by onCreate and onNewIntent and reset to false by onResume and onRestart. If the
     * activity returns to the foreground while this is false, meaning no new intent arrived, it
     * finishes.
     */
    private static boolean bNewIntent = true;

    /**
     * Set false in onCreate and true in onDestroy; the exit timer task only launches MTHudAct
     * while this is false.
     */
    public static boolean bInExitMode = false;
    /**
     * Timer delay in seconds, multiplied by 1000 when scheduled.
     */
    private static int iTmrTime = 0;
    /**
     * Pending text that UiHandler passes to the handler activity as the "msg" extra, or that the
     * exit path shows in a dialog; each consumer clears it so it is delivered once.
     */
    public static String sMessage = "";

    /**
     * Milliseconds vStartMain sleeps before routing. onCreate raises it to 2000 when the splash
     * image loads, and vStartMain resets it to 300 after sleeping, so later starts from
     * onNewIntent wait only 300 ms.
     */
    private static int iDelay = 300;
    /**
     * Becomes true once vSetupStyles has run.
     */
    public static boolean bIsWrapperInitialized = false;


    ImageView splashView;
    /**
     * Created in onCreate on the main thread, so its messages are handled there; background
     * threads in vStartMain and vShowMessageAndExit post to it.
     */
    private Handler uiHandler = null;


    /**
     * Schedules a one-shot task iPara seconds ahead on a new Timer created on a fresh thread; for
     * example, iPara 5 gives a 5000 ms delay. When the task fires it cancels its timer and, unless
     * the app is exiting, starts MTHudAct from the context held by AppContextHolder.
     * FLAG_ACTIVITY_NEW_TASK lets that launch work even if the held context is not an Activity.
     */
    public static void vEnableExitTmr(int iPara) {
        iTmrTime = iPara;
        Thread t = new Thread() {

            public void run() {
                timer = new Timer();
                timer.schedule(new TimerTask() {
                                   @Override
                                   public void run() {
                                       try {
                                           // A lifecycle method may already have cancelled and
                                           // nulled the timer before the task runs.
                                           if (timer != null) {
                                               timer.cancel();
                                               if (GameSMT.bInExitMode == false) {
                                                   MTrussLog.getInstance().LogDebug("DEBUG:Into Timer Run");
                                                   Context cont = AppContextHolder.getInstance().getContext();
                                                   Intent intent = new Intent(cont, MTHudAct.class);
                                                   intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                   cont.startActivity(intent);
                                               }
                                           }
                                       } catch (Exception ee) {
                                           MTrussLog.getInstance().LogDebug("DEBUG:Exception " + ee.getStackTrace().toString());
                                       }
                                   }
                               }, iTmrTime * 1000
                );
            }
        };
        t.start();
    }

    /**
     * Starts the Unity player activity from actOld and adds an "mtlimit" extra only when
     * IS_GAME_MTRUSS_CONTROLLED is set; vSetupStyles sets it false. If the launch throws, the
     * method returns without finishing anything. With a null actOld only the finish step runs.
     * When bExit is true, the splash instance in mInstance is finished, and any exception there,
     * such as a null instance, is swallowed.
     */
    public static void notify(Activity actOld, boolean bExit, int iLimit) {
        if (actOld != null) {
            Intent intent;
            try {
                intent = new Intent(actOld, UnityPlayerNativeActivity.class);
                if (Styles.IS_GAME_MTRUSS_CONTROLLED) {
                    Bundle bun = new Bundle();
                    bun.putInt("mtlimit", iLimit);
                    intent.putExtras(bun);
                }
                actOld.startActivity(intent);
            } catch (Exception ee) {
                return;
            }
        }
        if (bExit) {
            try {
                mInstance.finish();
            } catch (Exception ee) {
            }
        }
    }

    /**
     * Most recently created instance, assigned in onCreate; used by notify and by UiHandler case 2
     * to act on the splash from static or handler code.
     */
    private static GameSMT mInstance = null;

    /**
     * Ends the process through System.exit; the return statement is reached only if exit throws
     * and the exception is caught.
     */
    public static boolean vKillApp(boolean bExit) {
        try {
            System.runFinalizersOnExit(true);
            System.exit(0);
        } catch (Exception ex) {
        }
        return true;
    }

    /**
     * Must run before the splash UI is built, because onCreate reads splash styles right after it.
     * It decodes the service URLs from their encoded connector strings and stores the activity as
     * the shared context that the timer and UiHandler later read. It then sets every style
     * constant and picks the language.
     */
    public static void vSetupStyles(Activity act) {
        MTrussSDK.GLO_SMS_PAYLOAD_SHORTFORMAT = false;
        bIsWrapperInitialized = true;
        MTrussSDK.sConnector = "bXRydXNzLnZlbmlzby5jb20vYXBpL210cnVzcy5kbw==";
        MTrussSDK.sConnectorTPC = "bXRydXNzLnZlbmlzby5jb20vYXBpL210cnVzcy5kbw==";
        MTrussSDK.sURL = MsisdnEncoder.decode(MTrussSDK.sConnector);
        MTrussSDK.sURLTPC = MsisdnEncoder.decode(MTrussSDK.sConnectorTPC);
        MTrussSDK.sUseGooglePlayBilling = sUseGooglePlayBilling;
        AppContextHolder.getInstance().setContext(act);
        MTrussSDKHandler.flowState = iModel;
        // Both handler activities get the same flow value that iModel provided above.
        MTrussSDKHandlerGalN.flowMode = MTrussSDKHandler.flowState;

        Styles.AUTO_CONSUME_FREE_TRIAL = false;


        Styles.SHOW_MTHANDLER_DURING_TRIAL = true;
        Styles.STYLE_UI_PROVIDER = "DEFAULT";

        Styles.IS_GAME_MTRUSS_CONTROLLED = false;

        Styles.MTRUSS_SEND_PAYMENT_CONFIRM_BY_SMS = false;

        Styles.STYLE_DISPLAY_GAMEICON = true;
        Styles.STYLE_MENU_SHOW_EXIT = false;
        Styles.ANDROID_CONNECTION_FORCE_DATA = false;

        Styles.STYLE_DISPLAY_INVALID_NETWORK_ITEMS = false;
        Styles.STYLE_COLOR_BACKGROUND = Color.WHITE;
        Styles.STYLE_HEIGHT_BUTTON_SPACING = 15;
        Styles.STYLE_MENU_DIVIDER_HEIGHT = 5;
        Styles.STYLE_SPLASH_COLOR_BACKGROUND = Color.BLACK;
        Styles.STYLE_HEADERIMG_ALIGN = Styles.ALIGN_CENTER;
        Styles.STYLE_HEADERIMG_BACKGROUND_COLOR = Color.WHITE;
        Styles.STYLE_GAMEICON_BACKGROUND_COLOR = Color.argb(255, 0, 0, 0);
        Styles.STYLE_GAMEICON_TEXT_COLOR = Color.WHITE;
        Styles.STYLE_OPTIONBOX_BACKGROUND_COLOR = Color.argb(0, 0, 0, 0);
        Styles.STYLE_OPTIONBOX_TEXT_COLOR = Color.WHITE;
        Styles.STYLE_OPTIONBOX_TEXT_ALIGN = Styles.ALIGN_CENTER;
        Styles.STYLE_OPTIONBOX_TEXT_FONT = "";
        Styles.STYLE_MENU = Styles.STYLE_TYPE_BUTTON;
        Styles.STYLE_MENU_BACKGROUND_COLOR = Color.argb(255, 110, 190, 0);
        Styles.STYLE_MENU_BACKGROUND_COLOR_HI = Color.argb(255, 248, 167, 0);
        Styles.STYLE_MENU_TEXT_ALIGN = Styles.ALIGN_CENTER;
        Styles.STYLE_MENU_TEXT_FONT = "Roboto-Regular.ttf";
        Styles.STYLE_MENU_TEXT1_COLOR = Color.WHITE;
        Styles.STYLE_MENU_TEXT1_COLOR_BORDER = Color.WHITE;
        Styles.STYLE_MENU_TEXT1_COLOR_HI = Color.WHITE;
        Styles.STYLE_MENU_TEXT1_COLOR_HI_BORDER = Color.WHITE;
        Styles.STYLE_MENU_TEXT2_COLOR = Color.DKGRAY;
        Styles.STYLE_MENU_TEXT3_COLOR = Color.GRAY;
        Styles.STYLE_MENU_LINK_ALT = false;
        Styles.STYLE_FOOTERIMG_BACKGROUND_COLOR = Color.argb(255, 34, 34, 34);
        Styles.STYLE_FOOTERIMG_ALIGN = Styles.ALIGN_CENTER;
        Styles.STYLE_RECO_BACKGROUND_COLOR = Color.argb(170, 150, 150, 150);
        Styles.STYLE_RECO_TEXT1_COLOR = Color.BLACK;
        Styles.STYLE_RECO_TEXT2_COLOR = Color.DKGRAY;
        Styles.STYLE_RECO_TEXT3_COLOR = Color.GRAY;
        Styles.STYLE_DIALOG_CUSTOM = false;
        Styles.STYLE_DIALOG_HEADER_COLOR = Color.argb(255, 0, 0, 0);
        Styles.STYLE_DIALOG_HEADER_BACK = Color.argb(255, 255, 255, 255);
        Styles.STYLE_DIALOG_HEADER_FONT = "";
        Styles.STYLE_DIALOG_HEADER_SIZE = 20;
        Styles.STYLE_DIALOG_TEXT_COLOR = Color.argb(255, 200, 200, 200);
        Styles.STYLE_DIALOG_TEXT_BACK = Color.argb(255, 255, 255, 255);
        Styles.STYLE_DIALOG_TEXT_FONT = "Roboto-Regular.ttf";
        Styles.STYLE_DIALOG_TEXT_SIZE = 16;
        Styles.STYLE_DIALOG_BUTTON_COLOR = Color.argb(255, 28, 141, 217);
        Styles.STYLE_DIALOG_BUTTON_TEXT_COLOR = Color.argb(255, 255, 255, 255);
        Styles.STYLE_DIALOG_BUTTON_FONT = "";
        Styles.STYLE_DIALOG_BUTTON_TEXT_SIZE = 14;
        Styles.STYLE_DIALOG_BACK = Color.argb(255, 245, 245, 245);

        // Loads the English pack and then tries the device language, lowercased with Locale.US so
        // that locale-specific casing rules cannot alter the code. If setDefaultLang returns false
        // for that language, it falls back to "en".
        Styles.setLangPack("en", act);
        if (!Styles.setDefaultLang(Locale.getDefault().getLanguage().toLowerCase(Locale.US)))
            Styles.setDefaultLang("en");
    }

    /**
     * Only logs; onDestroy calls it.
     */
    public static void doRestart(Activity c) {
        MTrussLog.getInstance().LogDebug("DEBUG:GameSMT:doRestart");
    }

    /**
     * requestPermissions exists only from API 23, hence the annotation. Missing permissions are
     * requested under code 1001, which onRequestPermissionsResult matches. If nothing is missing,
     * routing starts right away.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void vCheckPerms() {
        if (!AppSettings.hasAllPermissions(this)) {
            List<String> missingPermissions = AppSettings.getMissingPermissions(this);
            requestPermissions(missingPermissions.toArray(new String[missingPermissions.size()]), 1001);
        } else {
            vStartMain();
        }
    }

    /**
     * Cancels any pending exit timer, then waits off the main thread so the splash stays visible
     * without blocking the UI. It then only tests whether mtgal.json can be opened: success posts
     * what 1, for the GalN handler, and an IOException posts what 0, for the default handler.
     */
    private void vStartMain() {
        try {
            timer.cancel();
            timer = null;
        } catch (Exception ex) {
        }
        Thread t = new Thread() {
            public void run() {
                AssetManager am;
                try {
                    sleep(iDelay);
                    // Later calls, such as those from onNewIntent, wait only 300 ms.
                    iDelay = 300;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                am = GameSMT.this.getResources().getAssets();
                Message msg = null;
                try {
                    InputStream inputStream = am.open("mtgal.json");
                    // Only the asset's existence matters, so the stream is closed unread.
                    inputStream.close();
                    msg = Message.obtain(uiHandler, 1);
                } catch (IOException e2) {
                    msg = Message.obtain(uiHandler, 0);
                }
                // The handler cases for 0 and 1 never read obj.
                msg.obj = "START";
                uiHandler.sendMessage(msg);
            }
        };
        t.start();
    }

    /**
     * The order matters: mInstance and uiHandler are set before anything can post to them, exit
     * requests are handled before any UI is built, and vSetupStyles runs before the splash reads
     * its styles.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInstance = this;
        Initializer.initialize(this);
        MTrussLog.getInstance().LogDebug("DEBUG:GameSMT:onCreate:Started");
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        bNewIntent = true;
        uiHandler = new UiHandler();

        bInExitMode = false;

        // Stops a timer left over from an earlier instance; if it is null, the exception is
        // swallowed.
        try {
            timer.cancel();
        } catch (Exception ex) {
        }

        // An "exit" extra finishes the new instance at once. The extra is removed so a later
        // getIntent no longer carries it.
        boolean bExit = getIntent().getBooleanExtra("exit", false);
        if (bExit) {
            getIntent().removeExtra("exit");
            MTrussLog.getInstance().LogDebug("DEBUG:GameSMT:onCreate:Got Exit");
            finish();
        } else {
            try {
                // A restored state whose "exit" flag is true also finishes without building the
                // splash.
                if (savedInstanceState != null) {
                    bExit = savedInstanceState.getBoolean("exit", false);
                    if (bExit) {
                        finish();
                        return;
                    }
                }
            } catch (Exception ex) {
            }

            vSetupStyles(this);

            LinearLayout ll = new LinearLayout(this);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_BASE_APPLICATION);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setLayoutParams(params);

            try {
                // If this fails, for example because the asset is missing, no content view is set,
                // iDelay keeps its previous value and permissions are still checked below.
                InputStream splashStream = getAssets().open("mtsplash.png");
                BitmapDrawable drawable = new BitmapDrawable(splashStream);
                splashStream.close();
                Bitmap bitmap = drawable.getBitmap();
                splashView = new ImageView(this);
                splashView.setImageBitmap(bitmap);
                splashView.setBackgroundColor(Styles.STYLE_SPLASH_COLOR_BACKGROUND);

                // ALIGN_SPLASH is not set in vSetupStyles, so its value comes from Styles itself.
                if (Styles.ALIGN_SPLASH == Styles.ALIGN_SPLASH_CENTER_SCALE) {
                    splashView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    WindowManager.LayoutParams splashParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_BASE_APPLICATION);
                    splashParams.gravity = Gravity.BOTTOM;
                    splashView.setLayoutParams(splashParams);
                    // Measured sizes are zero until layout, so the matrix is computed in the first
                    // global layout pass and the listener then removes itself to run only once.
                    // For a 1080x1920 view and a 1000x1000 image, scale is max(1.08, 1.92) = 1.92
                    // and dx is (1080 - 1920) / 2 = -420, cropping 420 px from each side.
                    splashView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            final int width = splashView.getMeasuredWidth();
                            final int height = splashView.getMeasuredHeight();
                            Drawable d = splashView.getDrawable();
                            if (d != null) {
                                int imageW = d.getIntrinsicWidth();
                                // scale to cover the view, centred horizontally and aligned to the top
                                Matrix matrix = new Matrix();
                                float scale = Math.max((float) width / imageW, (float) height / d.getIntrinsicHeight());
                                matrix.setScale(scale, scale);
                                float dx = (width - imageW * scale) / 2;
                                float dy = 0;
                                matrix.postTranslate(dx, dy);
                                splashView.setScaleType(ImageView.ScaleType.MATRIX);
                                splashView.setImageMatrix(matrix);
                            }
                            splashView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
                } else if (Styles.ALIGN_SPLASH == Styles.ALIGN_SPLASH_BOTTOM_RIGHT) {
                    // FIT_END scales the image to fit and places it at the bottom-right end of the
                    // view.
                    splashView.setScaleType(ImageView.ScaleType.FIT_END);
                    WindowManager.LayoutParams splashParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_BASE_APPLICATION);
                    splashParams.gravity = Gravity.BOTTOM;
                    splashView.setLayoutParams(splashParams);
                } else {
                    splashView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    WindowManager.LayoutParams splashParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_BASE_APPLICATION);
                    splashView.setLayoutParams(splashParams);
                }
                ll.addView(splashView);
                // A longer wait applies only when a splash image is actually shown.
                iDelay = 2000;
                ll.setBackgroundColor(Styles.STYLE_SPLASH_COLOR_BACKGROUND);
                setContentView(ll);
            } catch (Exception ex2) {
            }

            // check permissions and start main activity
            vCheckPerms();

            MTrussLog.getInstance().LogDebug("DEBUG:GameSMT:onCreate:Completed");
        }
    }

    /**
     * Setting bInExitMode first stops a timer task that fires during teardown from launching
     * MTHudAct.
     */
    @Override
    public void onDestroy() {
        MTrussLog.getInstance().LogDebug("DEBUG:onDestroy:Init");
        bInExitMode = true;
        try {
            timer.cancel();
            timer = null;
        } catch (Exception ex) {
        }
        doRestart(this);
        super.onDestroy();
    }

    /**
     * Marks bNewIntent so the following resume does not finish the activity. With an "exit" extra,
     * the activity either shows sMessage through vShowMessageAndExit, whose dialog finishes on OK,
     * or finishes at once. A "restart" extra and a plain intent both rerun vStartMain; only the
     * restart branch removes its extra.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        bNewIntent = true;
        MTrussLog.getInstance().LogDebug("DEBUG:onNewIntent:Init");
        boolean bExit = intent.getBooleanExtra("exit", false);
        if (bExit) {
            intent.removeExtra("exit");
            MTrussLog.getInstance().LogDebug("DEBUG:onNewIntent Exit");
            try {
                timer.cancel();
            } catch (Exception ex) {
            }
            if (sMessage != "") {
                vShowMessageAndExit();
            } else {
                finish();
            }
        } else {
            bExit = intent.getBooleanExtra("restart", false);
            if (bExit) {
                intent.removeExtra("restart");
                MTrussLog.getInstance().LogDebug("DEBUG:onNewIntent restart");
                vStartMain();
            } else {
                vStartMain();
                MTrussLog.getInstance().LogDebug("DEBUG:onNewIntent:Completed");
            }
        }
    }

    /**
     * A grant result of 0 means PERMISSION_GRANTED, so any other value fails the check. For
     * results [0, -1], bGot becomes false and a dialog whose OK finishes the activity is posted.
     * If the request is interrupted, the arrays are empty, bGot stays true and vStartMain runs.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        boolean bGot = true;
        switch (requestCode) {
            case 1001: {
                for (int i = 0, len = permissions.length; i < len; i++) {
                    if (grantResults[i] != 0)
                        bGot = false;
                }
                if (!bGot) {
                    Message msg = Message.obtain(uiHandler, 3);
                    msg.obj = "You need to Allow All Permissions for this game to function properly.";
                    uiHandler.sendMessage(msg);
                } else vStartMain();
            }
        }
    }

    /**
     * Finishes when the activity comes back from stopped without a new intent first setting
     * bNewIntent true.
     */
    @Override
    public void onRestart() {
        MTrussLog.getInstance().LogDebug("DEBUG:onRestart:Init");
        super.onRestart();
        try {
            timer.cancel();
            timer = null;
        } catch (Exception ex) {
        }
        if (bNewIntent == false) {
            finish();
        }
        bNewIntent = false;
    }

    /**
     * Same check as onRestart; on the first resume after onCreate, bNewIntent is still true, so
     * the splash survives and the flag is consumed.
     */
    @Override
    public void onResume() {
        MTrussLog.getInstance().LogDebug("DEBUG:onResume:Init");
        super.onResume();
        MTrussLog.getInstance().LogDebug("onResume Called");
        try {
            timer.cancel();
            timer = null;
        } catch (Exception ex) {
        }
        if (bNewIntent == false) {
            finish();
        }
        bNewIntent = false;
    }

    /**
     * Waits 500 ms on a background thread, then posts the current sMessage as a what 3 dialog and
     * clears the field so it is shown only once.
     */
    private void vShowMessageAndExit() {
        Thread t = new Thread() {
            public void run() {
                try {
                    sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Message msg = Message.obtain(uiHandler, 3);
                msg.obj = sMessage;
                sMessage = "";
                uiHandler.sendMessage(msg);
            }
        };
        t.start();
    }

    /**
     * Main-thread dispatcher. In cases 0 and 1 the matching handler activity starts with
     * CLEAR_TOP, sMessage is passed as "msg" and cleared, and the timer is cancelled. Case 2
     * relaunches this class with an "exit" extra, which onNewIntent or onCreate turns into finish.
     * Case 3 shows a blocking dialog whose OK finishes the activity. Other codes are ignored.
     */
    private class UiHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Intent intent = new Intent(GameSMT.this, MTrussSDKHandler.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("msg", sMessage);
                    sMessage = "";
                    startActivity(intent);
                    super.handleMessage(msg);
                    try {
                        timer.cancel();
                    } catch (Exception ex) {
                    }
                    break;

                case 1:
                    Intent i = new Intent(GameSMT.this, MTrussSDKHandlerGalN.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("msg", sMessage);
                    sMessage = "";
                    startActivity(i);
                    super.handleMessage(msg);
                    try {
                        timer.cancel();
                    } catch (Exception ex) {
                    }
                    break;

                case 2:
                    try {
                        Context cont = AppContextHolder.getInstance().getContext();
                        Intent exitIntent = new Intent(cont, GameSMT.class);
                        exitIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        exitIntent.putExtra("exit", true);
                        mInstance.startActivity(exitIntent);
                    } catch (Exception ex2) {
                    }
                    break;

                case 3:
                    if (Styles.STYLE_DIALOG_CUSTOM) {
                        // STYLE_DIALOG_CUSTOM is false after vSetupStyles, so the AlertDialog
                        // branch applies unless something changes it later.
                        CustomDialog cd = new CustomDialog(GameSMT.this, MTrussSDK.GLO_APP_NAME, msg.obj.toString(), Styles.getText("TXT_OK"), "", "");
                        cd.setButtonListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        // The dialog cannot be dismissed with back, so the only way out is OK,
                        // which finishes the activity.
                        cd.setCancelable(false);
                        cd.show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(GameSMT.this);
                        builder.setTitle(MTrussSDK.GLO_APP_NAME);
                        builder.setMessage(msg.obj.toString()).setCancelable(false).setPositiveButton(Styles.getText("TXT_OK"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });
                        builder.show();
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
