/*
 * Builds the menu screen a game shows before play, with a header, optional app icon and name, a
 * list of license and purchase options, a footer and a content pane, placed side by side in
 * landscape and stacked in portrait. Menu taps and the startup flow run on worker threads that
 * either call the SDK or post messages, and SDK results come back through SdkListener, which turns
 * response codes into messages. Every message goes through postMessage to MessageHandler on the
 * main thread, where the menu is reloaded, progress and dialogs are shown, links are opened or the
 * activity finishes. The static flags and MTrussSDK.GLO_SERVER_ALERT are shared by all three
 * paths, and onCreate must create the handler and sdk before onResume starts runStartupFlow.
 */
package com.welritro.mtrussliband.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welritro.mtrussliband.lib.AppSettings;
import com.welritro.mtrussliband.lib.FlowInfo;
import com.welritro.mtrussliband.wid.BitmapScaler;
import com.welritro.mtrussliband.wid.ContentPane;
import com.welritro.mtrussliband.wid.CustomDialog;
import com.welritro.mtrussliband.wid.DialogContent;
import com.welritro.mtrussliband.wid.LicenseOption;
import com.welritro.mtrussliband.wid.Styles;

import java.io.InputStream;
import java.lang.ref.WeakReference;

// Main activity screen on the game
public class MainActivity extends Activity {

	/**
	 * Created in onCreate together with the handler; the menu, listener, startup and lifecycle
	 * paths all call through it.
	 */
	public MTrussSDK sdk = null;
	/**
	 * Created lazily by showProgress and set back to null on dismiss, so the next non-empty
	 * message after a dismiss builds a fresh dialog.
	 */
	private ProgressDialog m_ProgressDialog = null;

	/**
	 * Set by handleItem; the worker thread reads this field rather than its own argument, so the
	 * option it acts on is whatever was stored last.
	 */
	private LicenseOption m_PendingLicOption = null;

	/**
	 * Values for Message.what; each is distinct, and the numbers carry no order of meaning.
	 */
	private final static int MSG_PROGRESS_CTRL = 0;
	private final static int MSG_TOAST = 1;
	private final static int MSG_START = 4;
	private final static int MSG_EXIT = 3;
	private final static int MSG_POPUP = 6;
	private final static int MSG_MKTPG = 7;
	private static final int MSG_REFRESH = 8;
	private static final int MSG_MINIMIZE = 9;
	private static final int MSG_LOAD_MENU = 2;
	private static final int MSG_LINKPG = 5;

	/**
	 * Startup phase read by runStartupFlow and by codes 301 and 302: 1 means a usable license was
	 * found, 2 fetches online options, 3 fetches options or falls back to a payment check or an
	 * alert. It is static, so it keeps its value when the activity is recreated in the same
	 * process.
	 */
	public static int flowState = 2;	
	/**
	 * onResume runs the startup flow only while this is true; status 501 sets it true again so the
	 * next resume reruns it.
	 */
	public boolean firstResume = true;

	/**
	 * Cleared on each tap; the first 101 or 108 after a tap keeps the server alert, and any later
	 * one clears it, so that alert is shown at most once per tap.
	 */
	private static boolean alertShown = false;

	/**
	 * "1" lets a 101 or 108 status start the game; autoStartFlag "1" lets the startup flow start
	 * it without showing the menu when a license is valid.
	 */
	public static String enabledFlag = "1";
	public static String autoStartFlag = "0";
	/**
	 * In flow state 3, failures are routed to sendCheckPayment instead of the menu or an exit.
	 */
	public static boolean retryEnabled = false;
	public static boolean onlineOptionsEnabled = true;
	/**
	 * True while a check payment is outstanding; failure codes 102, 103, 106, 109 and 204 then
	 * exit the app instead of reloading the menu.
	 */
	public static boolean smsCheckPending = false;

	/**
	 * Makes the disclaimer appear at most once per process; the startup flow presets it when the
	 * disclaimer text is empty.
	 */
	public static boolean disclaimerShown = false;

	/**
	 * Created once in onCreate and reused; buildLayout empties and refills it on every orientation
	 * change.
	 */
	private LinearLayout rootLayout = null;

	/**
	 * Rebuilds the whole view tree for the given orientation. Each asset image is optional: if
	 * opening or decoding fails, that piece is skipped and the rest is still built. The order of
	 * addView calls decides what ends up on top, at the bottom, or on the left.
	 */
	private void buildLayout(int orientation) {

		// Needed because this runs again on configuration changes; without it the new views would
		// be appended after the old ones.
		rootLayout.removeAllViews();

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		PackageManager pm = null;
		ApplicationInfo ai = null;

		// Stores the label with a leading space in the SDK global used for dialog titles; pm and
		// ai are kept for the icon block, and if this fails they stay null and the icon block's
		// exception is swallowed.
		try {
			ai = this.getApplicationInfo();
			pm = this.getPackageManager();

			CharSequence name = pm.getApplicationLabel(ai);
			if (name != null)
				MTrussSDK.GLO_APP_NAME = " " + name.toString();
		} catch (Exception ex) {
		}

		final ListView lstMain = new ListView(this);
		lstMain.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
		// The adapter belongs to the SDK config and survives rebuilds; MSG_LOAD_MENU swaps its
		// items, so the list updates without rebuilding the layout.
		lstMain.setAdapter(sdk.mtConfig.menuAdapter);
		lstMain.setId(1);
		// A transparent cache hint keeps the list from filling with a solid color while scrolling
		// over the background image.
		lstMain.setCacheColorHint(Color.argb(0, 0, 0, 0));
		lstMain.setDivider(getResources().getDrawable(
				android.R.color.transparent));
		if (Styles.STYLE_MENU_DIVIDER_HEIGHT > 0)
			lstMain.setDividerHeight(Styles.STYLE_MENU_DIVIDER_HEIGHT);
		lstMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Indexes menuItems by the clicked row, so the adapter's rows must line up one to
				// one with menuItems.
				handleItem(sdk.mtConfig.menuItems.get(position));
			}
		});
		lstMain.setClickable(true);
		lstMain.setEnabled(true);
		lstMain.setFocusable(true);
		lstMain.setFocusableInTouchMode(true);

		lstMain.setSelector(android.R.color.transparent);

		// Sets up the styles only if the game wrapper has not done so yet.
		if (!GameSMT.bIsWrapperInitialized) {
			GameSMT.vSetupStyles(this);
		}

		LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		// A horizontal root puts the two panes side by side in landscape; a vertical root stacks
		// them.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			rootLayout.setOrientation(LinearLayout.HORIZONTAL);
		else
			rootLayout.setOrientation(LinearLayout.VERTICAL);

		rootLayout.setLayoutParams(rootLayoutParams);

		// Layout that defines content pane
		LinearLayout subLayout = new LinearLayout(this);
		LinearLayout.LayoutParams contentParams;
		LinearLayout.LayoutParams menuParams;
		// Both panes get zero size along the root's axis and weight 1, so they split it evenly,
		// e.g. 1280 px of landscape width gives each pane 640 px.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			contentParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
			menuParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);

		} else {
			contentParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
			menuParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);

		}

		subLayout.setLayoutParams(contentParams);
		subLayout.setOrientation(LinearLayout.VERTICAL);
		
		//Layout that defines menu pane
		LinearLayout menuLayout = new LinearLayout(this);
		menuLayout.setLayoutParams(menuParams);
		menuLayout.setOrientation(LinearLayout.VERTICAL);

		// Header image
		try {
			// The header is scaled to the display, then aligned by style: left uses FIT_START,
			// right uses FIT_END, and any other value centers it.
			InputStream ips = this.getAssets().open("mtheader.png");

			Bitmap bm = new BitmapDrawable(this.getResources(), ips).getBitmap();
			ips.close();
			bm = BitmapScaler.scaleBitmap(displayMetrics, bm);

			ImageView imgHeader = new ImageView(this);
			imgHeader.setImageBitmap(bm);
			imgHeader.setBackgroundColor(Styles.STYLE_HEADERIMG_BACKGROUND_COLOR);
			if (Styles.STYLE_HEADERIMG_ALIGN==Styles.ALIGN_LEFT) {
				imgHeader.setScaleType(ScaleType.FIT_START);
			} else if (Styles.STYLE_HEADERIMG_ALIGN==Styles.ALIGN_RIGHT) {				
				imgHeader.setScaleType(ScaleType.FIT_END);
			} else {
				imgHeader.setScaleType(ScaleType.CENTER);
			}
			menuLayout.addView(imgHeader);

		} catch (Exception ex) {
		}

		
		//Game Icon
		
		final LinearLayout gameIconLayout = new LinearLayout(this);
		// The icon is capped at 50 dp, e.g. 100 px at density 2.0; its padding of 10 is in raw
		// pixels, not dp.
		if (Styles.STYLE_DISPLAY_GAMEICON) {
			try {
				ImageView imgAppIcon = new ImageView(this);
				Drawable icon = pm.getApplicationIcon(ai);
				imgAppIcon.setImageDrawable(icon);
				imgAppIcon.setMaxHeight((int) (50 * displayMetrics.density));
				imgAppIcon
						.setMaxWidth((int) (50 * displayMetrics.density));

				imgAppIcon.setAdjustViewBounds(true);
				imgAppIcon.setPadding(10, 10, 10, 10);

				gameIconLayout.addView(imgAppIcon);
				gameIconLayout.setGravity(Gravity.CENTER);

				TextView textView = new TextView(this);
				textView.setText(MTrussSDK.GLO_APP_NAME);
				textView.setTextAppearance(this,
						android.R.style.TextAppearance_Medium);
				textView.setTextColor(Styles.STYLE_GAMEICON_TEXT_COLOR);
				textView.setGravity(Gravity.CENTER);

				gameIconLayout.addView(textView);

				menuLayout.addView(gameIconLayout);

			} catch (Exception ex) {

			}
		}
		//Menu list
		menuLayout.addView(lstMain);

		//Footer image
		try {
			// Unlike the header, the footer bitmap is not scaled to the display.
			InputStream ips = this.getAssets().open("mtfooter.png");
			Bitmap bm = new BitmapDrawable(this.getResources(), ips).getBitmap();
			ips.close();

			final ImageView imgFooter = new ImageView(this);
			imgFooter.setImageBitmap(bm);
			imgFooter.setScaleType(ScaleType.CENTER);

			final RelativeLayout footerLayout = new RelativeLayout(this);

			final RelativeLayout.LayoutParams footerLayoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);

			footerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			footerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			footerLayout.addView(imgFooter);
			menuLayout.addView(footerLayout);
		} catch (Exception ex) {
		}

		try {
			// The background is drawn on the root behind both panes, anchored to the top and
			// stretched across the width, with its edge pixels clamped.
			InputStream ips = this.getAssets().open("mtbackground.png");
			BitmapDrawable background = new BitmapDrawable(this.getResources(), ips);
			ips.close();
			background.setTileModeX(Shader.TileMode.CLAMP);
			background.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL);
			rootLayout.setBackgroundDrawable(background);
		} catch (Exception ex) {
		}
		
		LinearLayout contentPane = new ContentPane(this, orientation);
		subLayout.addView(contentPane);

		// Landscape puts the content pane on the left and the menu on the right; portrait puts the
		// menu on top.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			//Landscape layout
			rootLayout.addView(subLayout);
			rootLayout.addView(menuLayout);

		} else {
			//Portrait layout
			rootLayout.addView(menuLayout);
			rootLayout.addView(subLayout);
		}

		setContentView(rootLayout);
	}

	// Handles a selected menu item on a background thread
	private void handleItem(final LicenseOption item) {
		// Clearing the flag here means a later failure status reloads the menu instead of exiting.
		MainActivity.smsCheckPending = false;
		m_PendingLicOption = item;

		// Runs off the main thread because the SDK calls below may block; all UI work from here
		// goes through postMessage.
		final Thread purchaseThread = new Thread() {
			public void run() {

				try {

					// Re-arms the server alert for the first 101 or 108 status this tap produces.
					alertShown = false;
					String sOpt = m_PendingLicOption.action;
					// Matched with startsWith in this order, so the first matching prefix wins.
					// STG starts the game, LIA and SOCMNU reload the menu with the option's value
					// as the menu number, LNK hands the value to handleAction, and EXI exits with
					// no dialog. ODP and billing options call the SDK on this thread, and their
					// results arrive later through SdkListener.
					if (sOpt.startsWith("STG")) {
						postMessage("", MSG_START);
						return;
					} else if (sOpt.startsWith("LIA")) {
						postMessage(m_PendingLicOption.value, MSG_LOAD_MENU);
						return;
					} else if (sOpt.startsWith("SOCMNU")) {
						postMessage(m_PendingLicOption.value, MSG_LOAD_MENU);
						return;
					} else if (sOpt.startsWith("ODP")) {
						sdk.vGetOnlineRecom();
					} else if (sOpt.startsWith("LNK")) {
						handleAction(m_PendingLicOption.value);
						return;
					} else if (sOpt.startsWith("EXI")) {
						postMessage("", MSG_EXIT);
					} else if (sOpt.startsWith("B")) {

						// Billing is attempted only when the option's mcc/mnc is allowed;
						// otherwise the user gets a not-supported popup.
						if (LicenseManager.isMccMncAllowed(m_PendingLicOption.mccMnc)) {
							sdk.makePayment(m_PendingLicOption, false);
						} else {
							postMessage(Styles.getText("TXT_CHECK_METHOD_NOT_SUPPORTED"), MSG_POPUP);
							return;
						}
					} else {

						postMessage(Styles.getText("TXT_ERROR_GEN"),
								MSG_POPUP);
						return;
					}

				} catch (Exception ex) {
					MTrussLog.getInstance().LogDebug(
							"Error:" + ex.getMessage());
					postMessage(Styles.getText("TXT_ERROR_GEN"),
							MSG_POPUP);
				}
			}
		};

		purchaseThread.start();

	}


	
	/**
	 * Shows a modal dialog with one OK button that only dismisses it. It must run on the main
	 * thread, so callers reach it through MessageHandler.
	 */
	private void showDialog(String sTitle, String sMessage) {
		try {
			// A message starting with "[" is replaced by a macro text chosen by its second
			// character, e.g. "[A..." becomes TXT_MACRO_A and the rest is dropped; if the lookup
			// throws, the raw message is kept.
			if (sMessage.startsWith("[") && sMessage.length() > 1) {
				try {
					sMessage = Styles.getText("TXT_MACRO_"
							+ sMessage.substring(1, 2));
				} catch (Exception ex) {

				}
			}
			// The style flag chooses between the custom dialog and the platform AlertDialog; both
			// cannot be cancelled with back.
			if (Styles.STYLE_DIALOG_CUSTOM) {
				CustomDialog d = new CustomDialog(this, sTitle, sMessage,
						Styles.getText("TXT_OK"), "", "");
				d.setButtonListener(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				d.setCancelable(false);
				d.show();
			} else {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(sTitle);
				builder.setMessage(sMessage)
						.setCancelable(false)
						.setPositiveButton(Styles.getText("TXT_OK"),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int id) {
									}
								});
				builder.show();
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Routes a link action by prefix: POPUP= shows text, ANDMKT= opens a market path,
	 * PLUGIN=APPSDAILY opens a store, PLUGINAPP= launches a package, and anything else opens as an
	 * http link. It is called from the handleItem worker thread, so the two direct launches start
	 * activities from that thread.
	 */
	private void handleAction(String sAction) {
		try {

			if (sAction.startsWith("POPUP=")) {
				// Splits at the first '=', so the value may contain more, e.g. "POPUP=a=b" shows
				// "a=b".
				String sMessage = sAction.substring(sAction.indexOf("=") + 1);
				postMessage(sMessage, MSG_POPUP);
			} else if (sAction.startsWith("ANDMKT=")) {
				String sMarketPage = sAction.substring(sAction.indexOf("=") + 1);
				postMessage(sMarketPage, MSG_MKTPG);
			} else if (sAction.startsWith("PLUGIN=APPSDAILY")) {
				openAppsDailyStore();
			} else if (sAction.startsWith("PLUGINAPP=")) {
				// 10 is the length of "PLUGINAPP=", so the rest is the package name.
				String sAppPkg = sAction.substring(10);
				launchApp(sAppPkg);
			} else {
				postMessage(sAction, MSG_LINKPG);
			}
		} catch (Exception ex) {

		}

	}

	/**
	 * Posts to the UI thread, so it can be called from any thread.
	 */
	private void showToast(final String msg) {
		runOnUiThread(new Runnable() {
			public void run() {

				Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
			}
		});

	}

	/**
	 * A non-empty message shows or updates an indeterminate, non-cancelable dialog; an empty one
	 * dismisses it and drops the reference. A null message throws and is swallowed.
	 */
	private void showProgress(final String msg) {
		try {

			if (m_ProgressDialog == null) {
				m_ProgressDialog = new ProgressDialog(this);

			}
			if (msg.length() > 0) {
				m_ProgressDialog.setMessage(msg);
				m_ProgressDialog.setIndeterminate(true);
				m_ProgressDialog.setCancelable(false);
				m_ProgressDialog.show();
			} else {
				m_ProgressDialog.dismiss();
				m_ProgressDialog = null;
			}
		} catch (Exception ex) {
		}

	}

	/**
	 * Maps SDK status codes to posted messages, and does UI work only through postMessage because
	 * the SDK may call it off the main thread. Most paths post a menu load with "0" and then an
	 * empty progress message; the handler runs them in order, so the menu and any pending alert
	 * appear before the progress dialog is dismissed.
	 */
	class SdkListener implements MTrussSDKListener.PaymentEventListener {

		@Override
		public void dispatchStatus(int responseCode, Object data) {			

			switch (responseCode) {
			// Success-like codes 101 and 108 start the game when a license check passes and
			// starting is enabled; otherwise they reload the menu.
			case 101:
			case 108:

				if (alertShown)
					MTrussSDK.GLO_SERVER_ALERT = "";

				alertShown = true;

				if (LicenseManager.checkAndUseLicense(false, 0)) {
					if (enabledFlag.equals("1")) {
						postMessage("", MSG_PROGRESS_CTRL);
						postMessage("", MSG_START);
						return;
					}
				}
				postMessage("0", MSG_LOAD_MENU);
				postMessage("", MSG_PROGRESS_CTRL);
				return;
			case 102:
			case 103:
			case 109:
			case 204:
				// An alert is chosen only if none is set and the last transaction failed. With a
				// check pending, the app exits with the SMS-check text; otherwise 103 gets the
				// no-network text and 102, 109 and 204 get the generic failure text.
				if (MTrussSDK.GLO_SERVER_ALERT.length() == 0 
						&& !MTrussSDK.bLastTransactionSuccess) {
					if (smsCheckPending) {
						MTrussSDK.GLO_SERVER_ALERT = Styles.getText("TXT_CHECK_SMS_FAILED");
						postMessage(MTrussSDK.GLO_SERVER_ALERT, MSG_EXIT);
						// break leaves the switch without reloading the menu or dismissing
						// progress, because the exit dialog replaces both.
						break;
					} else if (MTrussSDK.GLO_SERVER_ALERT.length() == 0) {
						
						if (responseCode==103) {
							MTrussSDK.GLO_SERVER_ALERT = Styles.getText("TXT_ERROR_REQ_NONETWORK");
						}
						else {
							MTrussSDK.GLO_SERVER_ALERT = Styles.getText("TXT_FAILED_GEN");
						}
					}
				}

				postMessage("0", MSG_LOAD_MENU);
				postMessage("", MSG_PROGRESS_CTRL);
				return;
			// SMS request failure gets its own alert text unless an alert is already set or the
			// transaction succeeded.
			case 104:
				if (MTrussSDK.GLO_SERVER_ALERT.length() == 0 && !MTrussSDK.bLastTransactionSuccess) {
					MTrussSDK.GLO_SERVER_ALERT = Styles.getText("TXT_ERROR_REQ_SMS");
				}
				postMessage("0", MSG_LOAD_MENU);
				postMessage("", MSG_PROGRESS_CTRL);
				return;
			case 107:
				postMessage("0", MSG_LOAD_MENU);
				postMessage("", MSG_PROGRESS_CTRL);
				return;
			// The progress dialog is dismissed first; an empty alert moves the task back at once,
			// and a non-empty one shows a dialog first.
			case 111:
				postMessage("", MSG_PROGRESS_CTRL);
				postMessage(MTrussSDK.GLO_SERVER_ALERT, MSG_MINIMIZE);
				return;
			case 112:
				// Reruns the whole startup flow on a new worker thread.
				runStartupFlow();
				return;
			// In state 2 the stored "OPT" options, or the wrapper default, are loaded and the menu
			// is shown. In state 3 a check is retried if allowed, otherwise the app exits with the
			// no-connectivity text. Other states do nothing.
			case 302:
				if (flowState == 2) {
					sdk.mtConfig.importLicenses(AppSettings.getInstance().getString("OPT", GameSMT.sConfigDefault), false);
					postMessage("0", MSG_LOAD_MENU);
					postMessage("", MSG_PROGRESS_CTRL);
					return;
				}
				if (flowState == 3) {
					if (retryEnabled) {
						sendCheckPayment();
						return;
					}
					postMessage("", MSG_PROGRESS_CTRL);
					postMessage(Styles.getText("TXT_ERROR_NOCONNECTIVITY"), MSG_EXIT);
				}
				return;
			case 114:
				MTrussSDK.GLO_SERVER_ALERT = Styles.getText("TXT_ERROR_PERMISSION_DENIED_SMS");
				postMessage("0", MSG_LOAD_MENU);
				postMessage("", MSG_PROGRESS_CTRL);
				return;
			case 301:
				// With an MSISDN shorter than 4 characters in state 3 with retry enabled, a check
				// payment is sent; in every other case the menu reloads.
				if (MTrussSDK.GLO_MSISDN.length() < 4 && flowState==3 && retryEnabled) {
					postMessage("", MSG_PROGRESS_CTRL);
					sendCheckPayment();
					return;
				} else {
					postMessage("0", MSG_LOAD_MENU);
					postMessage("", MSG_PROGRESS_CTRL);
					return;
				}
			case 110:
				MTrussSDK.GLO_SERVER_ALERT = Styles.getText("TXT_ERROR_REQ_UNSUPPORTED");
				postMessage("0", MSG_LOAD_MENU);
				postMessage("", MSG_PROGRESS_CTRL);
				return;
			// Timeout follows the same rules as the 102 group but with the timeout text.
			case 106:
				if (MTrussSDK.GLO_SERVER_ALERT.length() == 0 && !MTrussSDK.bLastTransactionSuccess) {
					if (smsCheckPending) {
						MTrussSDK.GLO_SERVER_ALERT = Styles.getText("TXT_CHECK_SMS_FAILED");
						postMessage(MTrussSDK.GLO_SERVER_ALERT, MSG_EXIT);
						break;
					}
					else if (MTrussSDK.GLO_SERVER_ALERT.length() == 0) {
						MTrussSDK.GLO_SERVER_ALERT = Styles.getText("TXT_ERROR_REQ_TIMEOUT");
					}
				}
				postMessage("0", MSG_LOAD_MENU);
				postMessage("", MSG_PROGRESS_CTRL);
				return;
			case 501:
				// Makes the next onResume rerun the startup flow.
				firstResume = true;
				return;
			default:
			}
		}
	}

	/**
	 * Static with a WeakReference, so messages waiting in the queue do not keep a finished
	 * activity alive.
	 */
	static class MessageHandler extends Handler {

		private final WeakReference<MainActivity> activityRef;

		MessageHandler(final MainActivity c) {
			activityRef = new WeakReference<MainActivity>(c);
		}

		/**
		 * Starts GameSMT with CLEAR_TOP and the "exit" extra, clears its pending message and
		 * finishes this activity; CLEAR_TOP closes the activities above GameSMT if it is already
		 * in the task.
		 */
		private void exitApp() {
			final MainActivity c = activityRef.get();
			Intent intent = new Intent(c, GameSMT.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("exit", true);
			GameSMT.sMessage = "";
			c.startActivity(intent);			
			c.finish();
		}    
		
		private void moveToBack() {
			final MainActivity c = activityRef.get();		
			// Sends the whole task to the background without finishing anything.
			c.moveTaskToBack(true);
		}    

		@Override
		public void handleMessage(Message m) {
			MainActivity c = activityRef.get();

			switch (m.what) {
			case MSG_PROGRESS_CTRL:
				// A null object is ignored, so only empty or non-empty text reaches showProgress.
				if (m.obj != null) {
					c.showProgress(m.obj.toString());
				}
				break;
			case MSG_TOAST:
				c.showToast(m.obj.toString());
				break;
			case MSG_LINKPG:
				c.startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://"
								+ m.obj.toString()
										.replaceAll("GLOMTMSISDN",
												MTrussSDK.GLO_MSISDN)
										.replaceAll("GLOMTAPPID",
												MTrussSDK.GLO_APP_ID).replaceAll("GLOMTCHANID",MTrussSDK.GLO_APP_CHAN_ID))));
				break;
			case MSG_START:
				// Uses up a license play, then reads the plays left; if any remain, the exit timer
				// is armed unless the game is MTruss-controlled, and GameSMT is told not to return
				// to the offer handler. The activity finishes either way.
				LicenseManager.checkAndUseLicense(true, 1);
				boolean returnToMTrussSDKOfferHandler = true;
				int playsLeft = LicenseManager.getPlaysLeft();
				if (playsLeft > 0 ) {
					if (!Styles.IS_GAME_MTRUSS_CONTROLLED) {
						GameSMT.vEnableExitTmr(playsLeft);
					}
					returnToMTrussSDKOfferHandler = false;
				}
				GameSMT.notify(c, returnToMTrussSDKOfferHandler, playsLeft);
				c.finish();
				break;
			case MSG_EXIT:
				
				// Empty text exits at once; otherwise a non-cancelable dialog is shown and the
				// exit happens only when OK is pressed.
				if (m.obj.toString().length() == 0) {
					exitApp();
				} else {
					if (Styles.STYLE_DIALOG_CUSTOM) {
						CustomDialog d = new CustomDialog(c,
								MTrussSDK.GLO_APP_NAME,
								m.obj.toString(), Styles.getText("TXT_OK"), "", "");
						d.setButtonListener(new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								exitApp();
							}
						});
						d.setCancelable(false);
						d.show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								c);
						builder.setTitle(MTrussSDK.GLO_APP_NAME);
						builder.setMessage(m.obj.toString());
						builder.setCancelable(false);
						builder.setPositiveButton(Styles.getText("TXT_OK"),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int id) {
										exitApp();
									}
								});
						builder.show();
					}
				}
				
				break;
			case MSG_MINIMIZE:
				
				// Same pattern as MSG_EXIT, but OK moves the task to the back instead of exiting.
				if (m.obj.toString().length() == 0) {
					moveToBack();
				} else {
					if (Styles.STYLE_DIALOG_CUSTOM) {
						CustomDialog d = new CustomDialog(c,
								MTrussSDK.GLO_APP_NAME,
								m.obj.toString(), Styles.getText("TXT_OK"), "", "");
						d.setButtonListener(new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								moveToBack();
							}
						});
						d.setCancelable(false);
						d.show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								c);
						builder.setTitle(MTrussSDK.GLO_APP_NAME);
						builder.setMessage(m.obj.toString());
						builder.setCancelable(false);
						builder.setPositiveButton(Styles.getText("TXT_OK"),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int id) {
										moveToBack();
									}
								});
						builder.show();
					}
				}
				
				break;
			case MSG_REFRESH:
				// Redraws the current items without rebuilding them.
				c.sdk.mtConfig.menuAdapter.notifyDataSetChanged();
				break;
			case MSG_LOAD_MENU:
				// The object is parsed as the menu number to build. The pending alert is shown,
				// the disclaimer is shown once when there is no license or the license type is 1,
				// and the alert is then cleared so it does not repeat; both dialogs can stack.
				int opt = AppSettings.toInt(m.obj.toString());
				c.sdk.mtConfig.menuAdapter.setItems(c.sdk.mtConfig.buildMenu(opt));
				smsCheckPending = false;
				if (MTrussSDK.GLO_SERVER_ALERT.length() > 0) {
					c.showDialog(MTrussSDK.GLO_APP_NAME, MTrussSDK.GLO_SERVER_ALERT);
				}
				if (!disclaimerShown) {
					disclaimerShown = true;

					FlowInfo flowInfo = LicenseManager.getLicense();
					if (flowInfo==null || flowInfo.getLicenseType()==1) {
						disclaimerShown = true;
						DialogContent dContent = new DialogContent(Styles.getText("TXT_DISCLAIMER"));
						c.showDialog(dContent.title, dContent.message);
					}
				}
				MTrussSDK.GLO_SERVER_ALERT = "";
				break;
			case MSG_MKTPG:
				Intent intentMkt = new Intent(Intent.ACTION_VIEW);
				intentMkt.setData(Uri.parse("market://" + m.obj.toString()));
				c.startActivity(intentMkt);
				break;
			case MSG_POPUP:
				c.showDialog(MTrussSDK.GLO_APP_NAME, m.obj.toString());
				break;
			}

			// Handler's default handleMessage does nothing, so this call only keeps the usual
			// override chain.
			super.handleMessage(m);
		}
	}

	/**
	 * Set in onCreate; postMessage needs it, so nothing may post before then.
	 */
	private Handler handler = null;

	/**
	 * Sends a check payment on a worker thread, with bill type CHK and license ID 10000, to the
	 * options short code and keyword. The result comes back to SdkListener, and smsCheckPending
	 * makes failures exit instead of reloading the menu.
	 */
	private void sendCheckPayment() {

		final Thread checkThread = new Thread() {
			public void run() {

				try {
					MTrussSDK.GLO_SERVER_ALERT = "";
					smsCheckPending = true;
					// A short code shorter than 5 characters is taken as not loaded, so the stored
					// options are imported first to fill it.
					if (MTrussSDK.GLO_OPTIONS_MSISDN.length() < 5) {
						sdk.mtConfig.importLicenses(AppSettings.getInstance().getString("OPT", GameSMT.sConfigDefault), false);
					}
					MTPayment payment = new MTPayment();
					payment.bIsIAP = false;
					payment.sShortCode = MTrussSDK.GLO_OPTIONS_MSISDN;
					payment.sKeyWord = MTrussSDK.GLO_OPTIONS_KEYWORD;
					payment.sLicID = "10000";
					payment.sBillType = "CHK";
					sdk.makePayment(payment);
				} catch (Exception ex) {
					
				}
			}
		};

		checkThread.start();

	}

	/**
	 * On a worker thread, loads the stored or default options, then checks for a usable license.
	 * With a license, state 1 starts the game if auto-start is set and otherwise shows the menu.
	 * State 2, and state 3 when online options are enabled, show progress and fetch options, and
	 * SdkListener finishes the flow from there.
	 */
	public void runStartupFlow() {

		final Thread startupThread = new Thread() {
			public void run() {

				sdk.mtConfig.importLicenses(AppSettings.getInstance().getString("OPT", GameSMT.sConfigDefault), false);
				// An empty disclaimer text counts as already shown, so MSG_LOAD_MENU never opens
				// an empty dialog.
				if (Styles.getText("TXT_DISCLAIMER").length()==0)
					disclaimerShown = true;

				if (LicenseManager.checkAndUseLicense(false, 0)) {
					flowState = 1;
					if (autoStartFlag.equals("1")) {
						postMessage("", MSG_START);	
						return;
					}
				}

				if (flowState == 1) {
					// Posts show-progress, load-menu and hide-progress in that order; the handler
					// runs them in the same order.
					postMessage(Styles.getText("TXT_PROCESSING_WAIT"),
							MSG_PROGRESS_CTRL);
					postMessage("0", MSG_LOAD_MENU);
					postMessage("", MSG_PROGRESS_CTRL);

				} else if (flowState == 2) {
					postMessage(Styles.getText("TXT_PROCESSING_WAIT"),
							MSG_PROGRESS_CTRL);
					sdk.vGetOnlineOptions();
				} else if (flowState == 3) {
					if (onlineOptionsEnabled) {
						postMessage(Styles.getText("TXT_PROCESSING_WAIT"),
								MSG_PROGRESS_CTRL);
						sdk.vGetOnlineOptions();
					} else {
						// With online options disabled, a retry sends a check payment; otherwise
						// the stored options are loaded and the menu shows a fixed alert.
						if (retryEnabled) {
							sendCheckPayment();
						} else {
							sdk.mtConfig.importLicenses(
									AppSettings.getInstance().getString("OPT", GameSMT.sConfigDefault),
									false);
							MTrussSDK.GLO_SERVER_ALERT = "ALERT: Something is not right with this app. Please reinstall!!";
							postMessage("0", MSG_LOAD_MENU);
						}

					}
				}
			}
		};
		startupThread.start();

	}

	/**
	 * Opens the package's launcher intent if it is installed; if the lookup finds nothing or
	 * throws, it opens a browser on the SDK redirect page with the package as a parameter. Every
	 * failure is swallowed.
	 */
	public void launchApp(String sPkg) {
		try {
			Intent launchIntent = null;
			PackageManager manager = this.getPackageManager();

			try {
				launchIntent = manager.getLaunchIntentForPackage(sPkg);
				if (launchIntent != null) {

					launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				}
			} catch (Exception ex) {
				launchIntent = null;
			}

			if (launchIntent == null) {
				// Run browser
				String sAppLink = "http://" + MTrussSDK.sURL + "?mtpg=MtrussRedirect&pkg=" + sPkg;
				launchIntent = new Intent(Intent.ACTION_VIEW);
				launchIntent.setData(Uri.parse(sAppLink));
			}
			this.startActivity(launchIntent);
		} catch (Exception ex) {

		}

	}

	public void postMessage(final String sMessage, final int nMessageType) {
		Message m = Message.obtain(handler, nMessageType);
		m.obj = sMessage;
		handler.sendMessage(m);
	}

	/**
	 * If the store's package is installed, its own URI scheme is opened; NameNotFoundException
	 * falls back to the store's web page. Any other failure is swallowed.
	 */
	public void openAppsDailyStore() {
		try {

			PackageManager pm = this.getPackageManager();

			Uri uri = null;
			try {
				pm.getPackageInfo("com.appsdaily.platform", PackageManager.GET_ACTIVITIES);
				uri = Uri.parse("ad://ad.com/appstore/games");
			} catch (PackageManager.NameNotFoundException e) {
				uri = Uri.parse("https://appsdaily.in/ad.jsp");
			}

			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			this.startActivity(intent);
		} catch (Exception ex) {

		}

	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// Every activity result is forwarded to the SDK unfiltered.
		sdk.vUpdateActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Runs when the system delivers the change here instead of recreating the activity, so the
		// layout is rebuilt for the new orientation.
		buildLayout(newConfig.orientation);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		firstResume = true;

		// An "exit" extra finishes at once, before the handler and sdk are created.
		if (getIntent().getBooleanExtra("exit", false)) {
			MTrussLog.getInstance().LogDebug("DEBUG:onNewIntent Exit");
			finish();
		} else {

			// The handler must exist before the SDK is built, because the SDK listener posts
			// messages through it.
			handler = new MessageHandler(this);

			SdkListener sdkListener = new SdkListener();

			sdk = new MTrussSDK(GameSMT.GLO_APP_ID,
					GameSMT.GLO_APP_RES_ID, this, sdkListener, true);

			// A "msg" extra becomes the pending server alert, shown on the next menu load.
			if (getIntent().getStringExtra("msg") != null) {
				MTrussSDK.GLO_SERVER_ALERT = getIntent().getStringExtra("msg");
			}

			// Must come before setContentView, because the platform rejects window features
			// requested after content is set.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			rootLayout = new LinearLayout(this);
			setContentView(rootLayout);

			// Build the layout through function
			buildLayout(getResources().getConfiguration().orientation);
		}

	}

	@Override
	public void onDestroy() {
		try {
			// Any cleanup failure is swallowed so super.onDestroy always runs.
			sdk.vCleanupSDK();			
		} catch (Exception ex) {

		}
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		MTrussLog.getInstance().LogDebug("DEBUG:onNewIntent Called");
		// An "exit" extra finishes this activity; any other intent is only logged.
		if (intent.getBooleanExtra("exit", false)) {
			MTrussLog.getInstance().LogDebug("DEBUG:onNewIntent Exit");
			finish();
		} else {
			MTrussLog.getInstance().LogDebug("DEBUG:onNewIntent:Completed");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Starts the flow only on the first resume, or after status 501 re-arms it, so returning
		// to the app does not repeat it.
		if (firstResume) {
			firstResume = false;
			runStartupFlow();
		}
	}

}
