/*
 * Runs the licensing and payment menu as an Android activity that the game opens, chooses a flow
 * from the static flowState, and builds the menu from stored or online options. Background threads
 * (startFlow, startSmsCheck, menu clicks) and SDK callbacks through StatusListener never touch
 * views. They post numbered messages through vpostMessage to MessageHandler, which runs them on
 * the UI thread in the order they were sent. Shared static state ties the steps together:
 * flowState, checkInProgress and MTrussSDK.GLO_SERVER_ALERT, which status handlers fill and
 * message 2 shows once and clears. onCreate must run first because it creates the handler and SDK,
 * and onResume then starts the flow when showMenu is set.
 */
package com.welritro.mtrussliband.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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
import com.welritro.mtrussliband.lib.MsisdnEncoder;
import com.welritro.mtrussliband.wid.BitmapScaler;
import com.welritro.mtrussliband.wid.CustomDialog;
import com.welritro.mtrussliband.wid.DialogContent;
import com.welritro.mtrussliband.wid.LicenseOption;
import com.welritro.mtrussliband.wid.Styles;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

public class MTrussSDKHandler extends Activity {
	/**
	 * Static, so the chosen flow outlives this activity instance; startFlow may switch it to 1
	 * when a valid license exists, and status 301 may switch 3 to 4.
	 */
	public static int flowState = 2; // Flow States: 1 for License Flow, 2 for
	// Online Options Flow, 3 for Subscription Check Flow, 4 for Model Four Flow
	public static boolean checkInProgress = false; // Flag to indicate whether
	// billing type is CHK
	public static boolean disclaimerShown = false; // Flag to set when disclaimer/copyright
	// msg is shown
	public static boolean offlineAllowed = false; // Flag to show the menu without connectivity
	/**
	 * Lets only the first payment success after a menu choice keep its server alert; later
	 * successes clear it before the menu is rebuilt.
	 */
	private static boolean alertShown = false; // Flag set on first transaction successful
	// after each menu selection
	public MTrussSDK sdk = null;
	/**
	 * While true, the next onResume restarts the flow; onResume clears it, and status 501 sets it
	 * again.
	 */
	public boolean showMenu = true;
	private ProgressDialog progressDialog = null; // Dialog for waiting, closed when an
	// empty message is shown
	private Handler messageHandler = null; // Handler to receive messages in this thread
	private LicenseOption selectedItem = null; // Holds the selected menu item
	private boolean modelFourSubmitted = false; // Flag set once the model four
	// payment was requested
	private boolean pendingFlag = false;
	/**
	 * Holds the activity weakly so queued messages do not keep a finished activity alive; each
	 * case reads the live instance from handlerRef.
	 */
	static class MessageHandler extends Handler {

		private final WeakReference<MTrussSDKHandler> handlerRef;

		MessageHandler(MTrussSDKHandler handler) {
			handlerRef = new WeakReference<MTrussSDKHandler>(handler);
		}

		@Override
		public void handleMessage(Message msg) {
			boolean returnToMTrussSDKOfferHandler = true;
			MTrussSDKHandler handler = handlerRef.get();

			// Message codes: 0 progress on/off, 1 toast, 2 rebuild menu, 3 exit dialog, 4 start
			// game, 5 browser URL, 6 alert, 7 market, 8 refresh adapter, 9 move-to-background
			// dialog, 10 web gateway.
			switch (msg.what) {

			case 0: {
				// A null obj is ignored here, but an empty string reaches vShowProgress and
				// dismisses the dialog.
				if (msg.obj != null) {
					handler.vShowProgress(msg.obj.toString());
				}
			}
				break;
			case 1: {
				handler.vShowToast(msg.obj.toString());
			}
				break;

			case 8: {
				handler.sdk.mtConfig.menuAdapter.notifyDataSetChanged();
			}
				break;
			case 2: {
				// obj carries the menu id as text, for example "0" from the flow and status
				// handlers, which is turned into the item list passed to the adapter.
				int menuId = AppSettings.toInt(msg.obj.toString());
				handler.sdk.mtConfig.menuAdapter.setItems(handler.sdk.mtConfig.buildMenu(menuId));
				// Any rebuilt menu ends a subscription check, so later failure statuses no longer
				// take the check-failed exit path.
				MTrussSDKHandler.checkInProgress = false;
				if (MTrussSDK.GLO_SERVER_ALERT.length() > 0) {
					handler.vshowAlert(MTrussSDK.GLO_APP_NAME, MTrussSDK.GLO_SERVER_ALERT);
				}
				// disclaimerShown is static and set before the license test, so the disclaimer is
				// considered at most once per process, and only shown when no license info exists
				// or its type is 1.
				if (!MTrussSDKHandler.disclaimerShown) {
					MTrussSDKHandler.disclaimerShown = true;
					FlowInfo flowInfo = LicenseManager.getLicense();
					if (flowInfo == null || flowInfo.getLicenseType() == 1) {
						MTrussSDKHandler.disclaimerShown = true;
						DialogContent content = new DialogContent(Styles.getText("TXT_DISCLAIMER"));
						handler.vshowAlert(content.title, content.message);
					}
				}
				// Clearing after display makes each server alert appear once, even though message
				// 2 is posted many times.
				MTrussSDK.GLO_SERVER_ALERT = "";
			}
				break;
			case 4: {
				// Called with true and 1, unlike the false and 0 checks elsewhere, before
				// playsLeft is read.
				LicenseManager.checkAndUseLicense(true, 1);
				int playsLeft = LicenseManager.getPlaysLeft();
				// With plays left the game is told not to return to the offer screen; with none,
				// returnToMTrussSDKOfferHandler stays true.
				if (playsLeft > 0) {
					if (!Styles.IS_GAME_MTRUSS_CONTROLLED) {
						GameSMT.vEnableExitTmr(playsLeft);
					}
					returnToMTrussSDKOfferHandler = false;
				}
				GameSMT.notify(handler, returnToMTrussSDKOfferHandler, playsLeft);
				// The game has been notified, so this menu activity closes.
				handler.finish();
			}
				break;

			case 6: {
				handler.vshowAlert(MTrussSDK.GLO_APP_NAME, msg.obj.toString());
			}
				break;

			case 5: {
				String url = msg.obj.toString().replaceAll("GLOMTMSISDN",
						URLEncoder.encode(MsisdnEncoder.encode(MTrussSDK.GLO_MSISDN)));
				url = url.replaceAll("GLOMTAPPID", MTrussSDK.GLO_APP_ID);
				url = url.replaceAll("GLOMTCHANID", MTrussSDK.GLO_APP_CHAN_ID);
				handler.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + url)));
			}
				break;

			case 10: {
				String url = msg.obj.toString();
				// The results are not used; only the web view is opened
				url.replaceAll("GLOMTMSISDN",
						URLEncoder.encode(MsisdnEncoder.encode(MTrussSDK.GLO_MSISDN)));
				url.replaceAll("GLOMTAPPID", MTrussSDK.GLO_APP_ID);
				url.replaceAll("GLOMTCHANID", MTrussSDK.GLO_APP_CHAN_ID);
				url.replaceAll("GLOIMSI", MTrussSDK.GLO_IMSI);
				url.replaceAll("GLOIMEI", MTrussSDK.GLO_IMEI);
				url.replaceAll("GLOMCC", MTrussSDK.GLO_MCC);
				url.replaceAll("GLOMNC", MTrussSDK.GLO_MNC);
				url.replaceAll("[c]", ":");

				// MTWapGW is started with no extras, so the URL text above does not reach it.
				Intent myIntent = new Intent(handler, MTWapGW.class);
				handler.startActivity(myIntent);
			}
				break;

			case 7: {

				String pkg = msg.obj.toString();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://" + pkg));
				handler.startActivity(intent);
			}
				break;

			case 3: {
				// Falls back to the OK text when no exit label is configured.
				String buttonText = Styles.getText("TXT_EXIT");
				if (buttonText.length() == 0) {
					buttonText = Styles.getText("TXT_OK");
				}
				// An empty message skips the dialog and exits at once; status handlers rely on
				// this when GLO_SERVER_ALERT is empty.
				if (msg.obj.toString().length() == 0) {
					exitGame();
					break;
				}

				if (Styles.STYLE_DIALOG_CUSTOM) {
					CustomDialog dialog = new CustomDialog(handler, MTrussSDK.GLO_APP_NAME,
							msg.obj.toString(), buttonText, "", "");
					dialog.setButtonListener(new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							exitGame();
						}
					});
					// Not cancelable, so the back key cannot dismiss it and the only way out is
					// the button that exits the game.
					dialog.setCancelable(false);
					dialog.show();
					// Called after show, once the dialog window exists.
					dialog.applyLayout();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(handler);
					builder.setTitle(MTrussSDK.GLO_APP_NAME);
					builder.setMessage(msg.obj.toString());
					builder.setCancelable(false);
					builder.setPositiveButton(buttonText,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									exitGame();
								}
							});

					builder.show();
				}
			}
				break;
			case 9: {
				// As with code 3, an empty text moves the task to the back without asking.
				if (msg.obj.toString().length() == 0) {
					sendToBackground();
					break;
				}

				if (Styles.STYLE_DIALOG_CUSTOM) {
					CustomDialog dialog = new CustomDialog(handler, MTrussSDK.GLO_APP_NAME,
							msg.obj.toString(), Styles.getText("TXT_OK"), "", "");
					dialog.setButtonListener(new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							sendToBackground();
						}
					});
					dialog.setCancelable(false);
					dialog.show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(handler);
					builder.setTitle(MTrussSDK.GLO_APP_NAME);
					builder.setMessage(msg.obj.toString());
					builder.setCancelable(false);
					builder.setPositiveButton(Styles.getText("TXT_OK"),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									sendToBackground();
								}
							});

					builder.show();
				}
			}
				break;
			}

			super.handleMessage(msg);
		}

		/**
		 * Keeps the task alive but hides it, unlike exitGame, which finishes this activity.
		 */
		private void sendToBackground() {
			MTrussSDKHandler handler = handlerRef.get();
			handler.moveTaskToBack(true);
		}

		/**
		 * Reopens GameSMT with CLEAR_TOP and the exit extra so the activities above it are removed
		 * and the game can see the exit request; its pending message is cleared first.
		 */
		private void exitGame() {
			MTrussSDKHandler handler = handlerRef.get();
			Intent mainIntent = new Intent(handler, GameSMT.class);
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mainIntent.putExtra("exit", true);

			GameSMT.sMessage = "";
			handler.startActivity(mainIntent);
			handler.finish();
		}
	}

	/**
	 * Runs the selected item's action on a worker thread because payments and online requests may
	 * block; results come back only through vpostMessage or StatusListener.
	 */
	private void vHandleMenuItem(LicenseOption menuItem) {

		checkInProgress = false;
		selectedItem = menuItem;
		final LicenseOption chosen = menuItem;
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					LicenseOption menuItem = chosen;
					// Clears the shared alert and the success flag so status handlers for this
					// choice start from a blank state.
					sdk.GLO_SERVER_ALERT = "";
					alertShown = false;
					String action = menuItem.action;
					// Dispatch is by action prefix: STG starts the game, LIA and SOCMNU open the
					// submenu whose id is in value, ODP fetches online recommendations, LNK runs a
					// URL command, EXI exits, and any B action is a payment.
					if (action.startsWith("STG")) {
						vpostMessage("", 4);
					} else if (action.startsWith("LIA")) {
						vpostMessage(menuItem.value, 2);
					} else if (action.startsWith("SOCMNU")) {
						vpostMessage(menuItem.value, 2);
					} else if (action.startsWith("ODP")) {
						sdk.vGetOnlineRecom();
					} else if (action.startsWith("LNK")) {
						handleUrlCommand(menuItem.value);
					} else if (action.startsWith("EXI")) {
						vpostMessage("", 3);
					} else if (action.startsWith("B")) {
						// Payment goes ahead only for an allowed MCC/MNC pair; otherwise an alert
						// reports that the method is not supported.
						if (LicenseManager.isMccMncAllowed(menuItem.mccMnc))
							sdk.makePayment(menuItem, false);
						else
							vpostMessage(Styles.getText("TXT_CHECK_METHOD_NOT_SUPPORTED"), 6);
					}

					else {
						// Unknown prefixes and any exception end with the same generic error
						// alert, so the user always gets feedback.
						vpostMessage(Styles.getText("TXT_ERROR_GEN"), 6);
					}
				} catch (Exception e) {
					MTrussLog.getInstance().LogDebug("Error:" + e.getMessage());
					vpostMessage(Styles.getText("TXT_ERROR_GEN"), 6);
				}
			}
		};

		thread.start();
	}

	/**
	 * Shows a one-button alert, native or custom depending on the style setting; the button only
	 * dismisses it. Any failure, such as showing after the activity is gone, is ignored.
	 */
	private void vshowAlert(String title, String message) {

		try {

			String sMsg = message;
			// A message starting with "[" is a macro: "[3…" is replaced by the text TXT_MACRO_3,
			// using only the second character; if that lookup throws, the raw message is shown.
			if (message.startsWith("[") && message.length() > 1) {
				try {
					sMsg = Styles.getText("TXT_MACRO_" + message.substring(1, 2));
				} catch (Exception e) {
					sMsg = message;
				}
			}
			if (Styles.STYLE_DIALOG_CUSTOM) {
				CustomDialog dialog = new CustomDialog(this, title, sMsg,
						Styles.getText("TXT_OK"), "", "");
				dialog.setButtonListener(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				dialog.setCancelable(false);
				dialog.show();

			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(MTrussSDKHandler.this);
				builder.setTitle(title);
				builder.setMessage(sMsg)
						.setCancelable(false)
						.setPositiveButton(Styles.getText("TXT_OK"),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {

									}
								});

				builder.show();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Starts a CHK bill request on a worker thread; checkInProgress makes the failure statuses
	 * show the check-failed text and exit instead of rebuilding the menu.
	 */
	private void startSmsCheck() {
		Thread thread = new Thread() {
			public void run() {
				try {
					sdk.GLO_SERVER_ALERT = "";
					MTrussSDKHandler.checkInProgress = true;
					// A short code under 5 characters means the options are not loaded, so they
					// are re-imported from the stored "OPT" config, or the game default, before
					// being copied into the payment.
					if (sdk.GLO_OPTIONS_MSISDN.length() < 5) {
						sdk.mtConfig.importLicenses(
								AppSettings.getInstance().getString("OPT",
										GameSMT.sConfigDefault), false);
					}
					MTPayment payment = new MTPayment();
					payment.bIsIAP = false;
					payment.sShortCode = sdk.GLO_OPTIONS_MSISDN;
					payment.sKeyWord = sdk.GLO_OPTIONS_KEYWORD;
					payment.sLicID = "10000";
					payment.sBillType = "CHK";

					// Errors here are swallowed, so a failed request start gives no message from
					// this method.
					sdk.makePayment(payment);
				} catch (Exception e) {

				}
			}
		};

		thread.start();

	}

	/**
	 * Routes a link value by prefix; the substring offsets equal the prefix lengths, so
	 * "PLUGINAPP=com.a.b" gives "com.a.b" (10 characters dropped) and "WEBVIEW=x" gives "x" (8
	 * dropped). A value with no known prefix goes to the browser through message 5.
	 */
	private void handleUrlCommand(String urlCmd) {
		try {
			if (urlCmd.startsWith("POPUP=")) {
				// indexOf finds the prefix's own "=", so "POPUP=a=b" shows "a=b".
				vpostMessage(urlCmd.substring(urlCmd.indexOf("=") + 1), 6);
			} else if (urlCmd.startsWith("ANDMKT=")) {
				vpostMessage(urlCmd.substring(urlCmd.indexOf("=") + 1), 7);
			} else if (urlCmd.startsWith("PLUGINAPP=")) {
				launchPackage(urlCmd.substring(10));
			} else if (urlCmd.startsWith("WEBVIEW=")) {
				openWapGateway(urlCmd.substring(8));
			} else {
				vpostMessage(urlCmd, 5);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Posts to the UI thread so the toast can be shown from any thread.
	 */
	private void vShowToast(final String text) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast toast = Toast.makeText(MTrussSDKHandler.this, text, Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}

	/**
	 * The dialog is created lazily; an empty message dismisses it and drops the reference so the
	 * next non-empty message builds a new one.
	 */
	private void vShowProgress(String message) {
		try {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
			}

			if (message.length() > 0) {
				progressDialog.setMessage(message);
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.show();
			} else if (message.length() == 0) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {

		}

	}

	/**
	 * Runs the selected flow on a worker thread, reloading the options from stored config first so
	 * the menu builds from the latest import.
	 */
	public void startFlow() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				MTrussLog.getInstance().LogDebug("MtrussSDKHandler:vStartFlow");
				sdk.mtConfig.importLicenses(
						AppSettings.getInstance().getString("OPT", GameSMT.sConfigDefault), false);

				// With no disclaimer text there is nothing to show, so message 2 will skip the
				// disclaimer.
				if (Styles.getText("TXT_DISCLAIMER").length() == 0) {
					disclaimerShown = true;
				}

				// A valid license switches to license flow; if the game plays directly on a valid
				// license, message 4 starts it and the menu is never built.
				if (LicenseManager.checkAndUseLicense(false, 0)) {
					flowState = 1;
					if (GameSMT.sPlayonValidLC.equals("1")) {
						vpostMessage("", 4);
						return;
					}
				}

				if (MTrussSDKHandler.flowState == 1) {
					// Show processing screen is in License Flow Mode
					vpostMessage(Styles.getText("TXT_PROCESSING_WAIT"), 0);
					vpostMessage("0", 2);
					vpostMessage("", 0);
				} else if (flowState == 2) {
					vpostMessage(Styles.getText("TXT_PROCESSING_WAIT"), 0);
					// The outcome arrives later as status 301 or 302 in StatusListener, which
					// builds the menu.
					sdk.vGetOnlineOptions();
				} else if (flowState == 3) {
					if (GameSMT.bDoOnlineCheckForSub) {
						// Show processing screen is in online mode from server
						vpostMessage(Styles.getText("TXT_PROCESSING_WAIT"), 0);
						sdk.vGetOnlineOptions();
					} else if (GameSMT.bDoSMSCheckForSub) {
						startSmsCheck();
					} else {
						sdk.mtConfig.importLicenses(
								AppSettings.getInstance().getString("OPT", GameSMT.sConfigDefault),
								false);

						// Neither online nor SMS check is enabled for a subscription, so the menu
						// is shown with this fixed alert.
						sdk.GLO_SERVER_ALERT = "ALERT: Something is not right with this app. Please reinstall!!";
						vpostMessage("0", 2);
					}
				} else if (flowState == 4) {
					MTrussLog.getInstance().LogDebug("Model4 Options");
					// The first run submits the model-four payment; later runs, such as after
					// status 112 or a new onResume, show the menu only when the web-pin flag is
					// "1" and an MSISDN longer than 3 characters is known, otherwise they exit
					// with the server alert or finish quietly.
					if (modelFourSubmitted) {
						if (GameSMT.bDoWebPinForSubNoMSISDN.equals("1") && sdk.GLO_MSISDN.length() > 3) {
							vpostMessage("0", 2);
							vpostMessage("", 0);
						} else {
							if (sdk.GLO_SERVER_ALERT.length() > 0)
								vpostMessage(sdk.GLO_SERVER_ALERT, 3);
							else
								finish();
						}
					} else {
						modelFourSubmitted = true;
						MTPayment payment = new MTPayment();
						payment.sBillType = "MODEL4";
						payment.bIsIAP = false;
						payment.sConfMessage = "";
						payment.sLicOption = "0";
						sdk.makePayment(payment);
					}
				}
			}
		};
		thread.start();
	}

	/**
	 * Opens the external gateway activity with the address in the "url" extra.
	 */
	public void openWapGateway(String url) {
		startActivity(new Intent(MTrussSDKHandler.this, MTWapGWExtern.class).putExtra("url", url));
	}

	/**
	 * Queues a message for MessageHandler from any thread; messageHandler is created in onCreate,
	 * so this must not be called earlier.
	 */
	public void vpostMessage(String message, int msgType) {

		// Taking the Message from the pool avoids an allocation per call; obj always holds a
		// string, possibly empty.
		Message msg = Message.obtain(messageHandler, msgType);
		msg.obj = message;
		messageHandler.sendMessage(msg);

	}

	/**
	 * Turns SDK payment and options status codes into UI messages. Most branches end with "0",2
	 * then "",0 so the menu is rebuilt before the wait dialog closes; status codes not listed are
	 * ignored.
	 */
	class StatusListener implements MTrussSDKListener.PaymentEventListener {

		@Override
		public void dispatchStatus(int status, Object obj) {

			switch (status) {
			case 101:
			case 108: {
				MTrussLog.getInstance().LogDebug("STATUS_PAYMENT_SUCCESS");
				if (alertShown) {
					sdk.GLO_SERVER_ALERT = "";
				}
				alertShown = true;
				// After a success, a valid license with play-on-create "1" starts the game
				// straight away instead of showing the menu.
				if (LicenseManager.checkAndUseLicense(false, 0)
						&& GameSMT.sPlayOnCreateL.equals("1")) {
					vpostMessage("", 0);
					vpostMessage("", 4);
				} else if (flowState != 4) {
					// Show the menu if not in Model Four Mode
					vpostMessage("0", 2);
					vpostMessage("", 0);
				} else {
					MTrussLog.getInstance().LogDebug("MS" + sdk.GLO_MSISDN);
					// In model-four flow a known MSISDN with the web-pin flag shows the menu and
					// clears showMenu so onResume will not submit the flow again; otherwise the
					// app exits with whatever alert is set, or at once if it is empty.
					if (GameSMT.bDoWebPinForSubNoMSISDN.equals("1") && sdk.GLO_MSISDN.length() > 3) {
						showMenu = false;
						MTrussLog.getInstance().LogDebug("Show Menu");
						vpostMessage("0", 2);
						vpostMessage("", 0);
					} else {
						vpostMessage("", 0);
						vpostMessage("", 3);
					}
				}
			}
				break;

			case 102:
			case 103:
			case 109:
			case 204: {
				MTrussLog.getInstance().LogDebug("STATUS_PAYMENT_FAILURE_GEN");

				// A server alert, or a success already recorded for the last transaction, is kept;
				// only otherwise is a generic failure text chosen, with 103 meaning no network.
				if (sdk.GLO_SERVER_ALERT.length() == 0 && !sdk.bLastTransactionSuccess) {

					// During a subscription check any failure ends the app with the check-failed
					// text, and break skips the menu rebuild below.
					if (checkInProgress) {
						sdk.GLO_SERVER_ALERT = Styles.getText("TXT_CHECK_SMS_FAILED");
						vpostMessage(sdk.GLO_SERVER_ALERT, 3);
						break;
					}

					if (sdk.GLO_SERVER_ALERT.length() == 0) {
						if (status == 103)
							sdk.GLO_SERVER_ALERT = Styles.getText("TXT_ERROR_REQ_NONETWORK");
						else
							sdk.GLO_SERVER_ALERT = Styles.getText("TXT_FAILED_GEN");
					}
				}
				if (flowState != 4) {
					vpostMessage("0", 2);
					vpostMessage("", 0);
				} else {
					// Model-four flow has no menu to fall back on, so it always exits through
					// message 3, with the no-network text when nothing else was set.
					if (sdk.GLO_SERVER_ALERT.length() == 0) {
						sdk.GLO_SERVER_ALERT = Styles.getText("TXT_ERROR_REQ_NONETWORK");
					}
					vpostMessage(sdk.GLO_SERVER_ALERT, 3);
				}
			}
				break;

			case 106: {
				MTrussLog.getInstance().LogDebug("STATUS_PAYMENT_FAILURE_ISSUE_TIMEOUT");
				// Same rule as the general failures, but the fallback text is the timeout message,
				// and the menu is rebuilt in every flow.
				if (sdk.GLO_SERVER_ALERT.length() == 0 && !sdk.bLastTransactionSuccess) {
					if (checkInProgress) {
						sdk.GLO_SERVER_ALERT = Styles.getText("TXT_CHECK_SMS_FAILED");
						vpostMessage(sdk.GLO_SERVER_ALERT, 3);
						break;
					}
					sdk.GLO_SERVER_ALERT = Styles.getText("TXT_ERROR_REQ_TIMEOUT");
				}

				vpostMessage("0", 2);
				vpostMessage("", 0);
			}
				break;

			case 104: {

				// An SMS request error gets its own fallback text only when no alert or success is
				// already present.
				if (sdk.GLO_SERVER_ALERT.length() == 0 && !sdk.bLastTransactionSuccess) {
					sdk.GLO_SERVER_ALERT = Styles.getText("TXT_ERROR_REQ_SMS");
				}
				vpostMessage("0", 2);
				vpostMessage("", 0);
			}
				break;

			case 110: {
				// Unlike the cases above, these texts overwrite any existing server alert.
				sdk.GLO_SERVER_ALERT = Styles.getText("TXT_ERROR_REQ_UNSUPPORTED");
				vpostMessage("0", 2);
				vpostMessage("", 0);
			}
				break;

			case 111: {
				vpostMessage("", 0);
				// Shows the current server alert and then sends the app to the background, or does
				// so at once if the alert is empty.
				vpostMessage(sdk.GLO_SERVER_ALERT, 9);
			}
				break;

			case 114: {
				sdk.GLO_SERVER_ALERT = Styles.getText("TXT_ERROR_PERMISSION_DENIED_SMS");
				vpostMessage("0", 2);
				vpostMessage("", 0);
			}
				break;

			case 112: {
				MTrussLog.getInstance().LogDebug("STATUS_PAYMENT_UNKNOWN");
				MTrussLog.getInstance()
						.LogDebug("StartFlow From MtrussSDKHamdler STATUS_PAYMENT_UNKNOWN");
				// An unknown payment result restarts the whole flow from the stored options.
				startFlow();
			}
				break;

			case 301: {

				// In subscription flow, an MSISDN under 4 characters means the user is not
				// identified; the order of fallbacks is SMS check, then switching to model-four
				// flow and restarting, then an offline menu if allowed, else a no-connectivity
				// exit.
				if (MTrussSDK.GLO_MSISDN.length() < 4 && flowState == 3) {
					if (GameSMT.bDoSMSCheckForSub) {
						vpostMessage("", 0);
						startSmsCheck();
					} else if (GameSMT.bDoWebPinForSubNoMSISDN.equals("1")) {
						flowState = 4;
						MTrussLog.getInstance().LogDebug(
								"StartFlow From MtrussSDKHamdler IS_ONLINE_OPTIONS_SUCCESSFUL");
						startFlow();
					} else {
						if (offlineAllowed) {
							vpostMessage("0", 2);
							vpostMessage("", 0);
						} else {
							vpostMessage("", 0);
							vpostMessage(Styles.getText("TXT_ERROR_NOCONNECTIVITY"), 3);
						}
					}
				} else if (LicenseManager.checkAndUseLicense(false, 0)
						&& GameSMT.sPlayOnCreateL.equals("1")) {
					vpostMessage("", 0);
					vpostMessage("", 4);
				} else {
					vpostMessage("0", 2);
					vpostMessage("", 0);
				}
			}
				break;

			case 302: {
				// Failure to fetch online options: flow 2 falls back to the stored config, while
				// flow 3 tries an SMS check, then an offline menu, then exits. Other flows do
				// nothing.
				if (flowState == 2) {
					sdk.mtConfig.importLicenses(
							AppSettings.getInstance().getString("OPT", GameSMT.sConfigDefault),
							false);
					vpostMessage("0", 2);
					vpostMessage("", 0);
				} else if (flowState == 3) {
					if (GameSMT.bDoSMSCheckForSub) {
						startSmsCheck();
					} else if (offlineAllowed) {
						sdk.mtConfig.importLicenses(AppSettings.getInstance().getString("OPT",
								GameSMT.sConfigDefault), false);
						vpostMessage("0", 2);
						vpostMessage("", 0);
					} else {
						vpostMessage("", 0);
						vpostMessage(Styles.getText("TXT_ERROR_NOCONNECTIVITY"), 3);
					}
				}
			}
				break;

			case 501: {
				// Re-arms showMenu so the next onResume starts the flow again.
				showMenu = true;
			}
				break;

			case 107: {
				vpostMessage("0", 2);
				vpostMessage("", 0);
			}
				break;

			}

		}

	}

	public void launchPackage(String pkg) {
		try {
			PackageManager manager = this.getPackageManager();
			Intent launchIntent = null;
			try {
				launchIntent = manager.getLaunchIntentForPackage(pkg);
				if (null != launchIntent)
					launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			} catch (Exception e) {
				launchIntent = null;
			}

			if (launchIntent == null) {
				String url = "http://" + MTrussSDK.sURL + "?mtpg=MtrussRedirect&pkg=" + pkg;
				launchIntent = new Intent(Intent.ACTION_VIEW);
				launchIntent.setData(Uri.parse(url));
			}

			startActivity(launchIntent);
		} catch (Exception e) {

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i) {
		// Forwards results to the SDK without calling super, so the SDK handles any results this
		// activity receives.
		sdk.vUpdateActivityResult(requestCode, resultCode, i);
	}

	@Override
	public void onBackPressed() {
		try {
			// Tells the game to return to the offer handler with zero plays, then closes the menu;
			// super is not called, so this replaces the default back behaviour.
			GameSMT.notify(null, true, 0);
			finish();
		} catch (Exception e) {

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before anything else so the first onResume starts the flow.
		showMenu = true;

		// Close Handler if launched from OfferHandler
		if (getIntent().getBooleanExtra("exit", false)) {
			MTrussLog.getInstance().LogDebug("DEBUG:onNewIntent Exit");

			finish();
			return;
		}

		if (!GameSMT.bIsWrapperInitialized) {
			GameSMT.vSetupStyles(this);
		}
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// The handler and listener are created before the SDK so that callbacks from its
		// constructor onward can post messages; the handler is tied to this main-thread looper.
		messageHandler = new MessageHandler(this);
		StatusListener statusListener = new StatusListener();
		sdk = new MTrussSDK(GameSMT.GLO_APP_ID, GameSMT.GLO_APP_RES_ID, MTrussSDKHandler.this,
				statusListener, true);

		if (getIntent().getStringExtra("msg") != null) {
			// An alert passed in the launch intent is stored as the server alert and shown the
			// first time message 2 builds the menu.
			sdk.GLO_SERVER_ALERT = getIntent().getStringExtra("msg");
		}

		PackageManager packageManager = null;
		ApplicationInfo info = null;
		try {
			info = getApplicationInfo();
			packageManager = getPackageManager();
			CharSequence appName = packageManager.getApplicationLabel(info);
			if (appName != null)
				MTrussSDK.GLO_APP_NAME = " " + appName.toString();
		} catch (Exception e1) {

		}
		// Must come before setContentView, which both layout branches call at the end.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ListView listView = new ListView(this);

		LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		// Weight 1 lets the list take the space left between the header, banner and footer.
		listView.setLayoutParams(flp);

		listView.setAdapter(sdk.mtConfig.menuAdapter);
		listView.setId(1);

		listView.setCacheColorHint(Color.argb(0, 0, 0, 0));
		Drawable d = getResources().getDrawable(android.R.color.transparent);
		listView.setDivider(d);
		if (Styles.STYLE_MENU_DIVIDER_HEIGHT > 0) {
			listView.setDividerHeight(Styles.STYLE_MENU_DIVIDER_HEIGHT);
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View parent, int pos, long id) {
				// The click position indexes menuItems directly, so it depends on the adapter
				// listing items in the same order.
				vHandleMenuItem(sdk.mtConfig.menuItems.get(pos));

			}
		});
		listView.setClickable(true);

		listView.setEnabled(true);
		listView.setFocusable(true);
		listView.setFocusableInTouchMode(true);
		listView.setSelector(android.R.color.transparent);

		// The image layout stacks header, game icon and name, banner, menu list, footer and
		// background image; a missing asset throws inside its own try, and only that piece is left
		// out.
		if (BitmapScaler.getInstance(this).isImageLayout()) {
			LinearLayout llayout = new LinearLayout(this);
			LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.FILL_PARENT,
					android.view.ViewGroup.LayoutParams.FILL_PARENT, 1.0f);
			llayout.setOrientation(LinearLayout.VERTICAL);
			llayout.setLayoutParams(clp);

			// mtHeader
			try {
				AssetManager assetManager = getAssets();

				InputStream istr;
				Bitmap bitmap = null;

				istr = assetManager.open("mtheader.png");

				BitmapDrawable draw = new BitmapDrawable(istr);
				istr.close();
				bitmap = draw.getBitmap();
				// Header and footer are scaled to the display metrics; the banner below is added
				// at its native size.
				bitmap = BitmapScaler.scaleBitmap(metrics, bitmap);
				ImageView header = new ImageView(this);
				header.setImageBitmap(bitmap);
				header.setBackgroundColor(Styles.STYLE_HEADERIMG_BACKGROUND_COLOR);
				if (Styles.STYLE_HEADERIMG_ALIGN == Styles.ALIGN_LEFT)
					header.setScaleType(ScaleType.FIT_START);
				else if (Styles.STYLE_HEADERIMG_ALIGN == Styles.ALIGN_RIGHT)
					header.setScaleType(ScaleType.FIT_END);
				else
					header.setScaleType(ScaleType.CENTER);

				llayout.addView(header);

			} catch (Exception e1) {
			}

			// Game Icon Layout
			LinearLayout gameInfoLayout = new LinearLayout(this);

			if (Styles.STYLE_DISPLAY_GAMEICON) {
				try {
					// Density is cast to int before multiplying, so at density 1.5 the top padding
					// is 5 * 1 = 5 px, not 7.5.
					gameInfoLayout.setPadding(10, 5 * (int) metrics.density, 10, 15 * (int) metrics.density);
					gameInfoLayout.setOrientation(LinearLayout.VERTICAL);

					ImageView iconView = new ImageView(this);
					iconView.setImageDrawable(packageManager.getApplicationIcon(info));
					// The icon is capped at 100 dp, for example 150 px at density 1.5, and keeps
					// its aspect ratio.
					iconView.setMaxHeight((int) (100 * metrics.density));
					iconView.setMaxWidth((int) (100 * metrics.density));
					iconView.setAdjustViewBounds(true);
					iconView.setPadding(10, 10, 10, 10);
					gameInfoLayout.addView(iconView);

					gameInfoLayout.setGravity(Gravity.CENTER);

					TextView appNameView = new TextView(this);
					appNameView.setText(MTrussSDK.GLO_APP_NAME);
					appNameView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
					appNameView.setTextColor(Styles.STYLE_GAMEICON_TEXT_COLOR);
					appNameView.setGravity(Gravity.CENTER);

					gameInfoLayout.addView(appNameView);

					gameInfoLayout.setBackgroundColor(Styles.STYLE_GAMEICON_BACKGROUND_COLOR);
					llayout.addView(gameInfoLayout);
				} catch (Exception e1) {
				}
			}

			// Banner
			try {
				AssetManager assetManager = getAssets();

				InputStream istr;
				Bitmap bitmap = null;

				istr = assetManager.open("mtbanner.png");

				BitmapDrawable draw = new BitmapDrawable(istr);
				istr.close();
				bitmap = draw.getBitmap();

				ImageView mtBanner = new ImageView(this);
				mtBanner.setImageBitmap(bitmap);
				mtBanner.setBackgroundColor(Styles.STYLE_COLOR_BACKGROUND);
				mtBanner.setScaleType(ScaleType.CENTER);

				llayout.addView(mtBanner);

			} catch (Exception e1) {
			}

			llayout.addView(listView);

			try {
				AssetManager assetManager = getAssets();

				InputStream istr;
				Bitmap bitmap = null;

				istr = assetManager.open("mtfooter.png");

				BitmapDrawable draw = new BitmapDrawable(istr);
				istr.close();
				bitmap = draw.getBitmap();
				bitmap = BitmapScaler.scaleBitmap(metrics, bitmap);

				ImageView footer = new ImageView(this);
				footer.setImageBitmap(bitmap);
				footer.setBackgroundColor(Styles.STYLE_FOOTERIMG_BACKGROUND_COLOR);
				footer.setScaleType(ScaleType.CENTER);
				RelativeLayout tRelLayout = new RelativeLayout(this);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				tRelLayout.setGravity(Gravity.CENTER_HORIZONTAL);
				tRelLayout.setBackgroundColor(Styles.STYLE_FOOTERIMG_BACKGROUND_COLOR);

				tRelLayout.addView(footer);

				llayout.addView(tRelLayout);

			} catch (Exception e1) {
			}

			// The plain color stays when mtbackground.png cannot be opened.
			llayout.setBackgroundColor(Styles.STYLE_COLOR_BACKGROUND);
			try {
				AssetManager assetManager = getAssets();

				InputStream istr;

				istr = assetManager.open("mtbackground.png");

				BitmapDrawable draw = new BitmapDrawable(istr);
				istr.close();

				llayout.setBackgroundDrawable(draw);

			} catch (Exception e1) {

			}

			// Model Four splash
			if (flowState == 4) {
				llayout.removeAllViews();
				try {
					AssetManager assetManager = getAssets();

					InputStream istr;
					Bitmap bitmap = null;

					istr = assetManager.open("mtsplash.png");

					BitmapDrawable draw = new BitmapDrawable(istr);
					istr.close();
					bitmap = draw.getBitmap();

					ImageView splash = new ImageView(this);
					splash.setImageBitmap(bitmap);
					splash.setBackgroundColor(Styles.STYLE_SPLASH_COLOR_BACKGROUND);
					splash.setScaleType(ScaleType.FIT_END);
					android.view.WindowManager.LayoutParams splashParams = new android.view.WindowManager.LayoutParams(
							android.view.ViewGroup.LayoutParams.FILL_PARENT,
							android.view.ViewGroup.LayoutParams.FILL_PARENT,
							WindowManager.LayoutParams.TYPE_BASE_APPLICATION);
					
					splashParams.gravity = Gravity.BOTTOM;
					splash.setLayoutParams(splashParams);

					llayout.addView(splash);
					
					llayout.setBackgroundColor(Styles.STYLE_SPLASH_COLOR_BACKGROUND);

				} catch (Exception e1) {

				}
			}

			setContentView(llayout);

		} else {
			// Without an image layout, BitmapScaler builds the whole screen around the list and
			// the app icon.
			View view = BitmapScaler.getInstance(this).buildLayout(this, listView,
					packageManager.getApplicationIcon(info));
			setContentView(view);
		}

	}

	@Override
	public void onDestroy() {
		try {
			// Errors here are ignored, which also covers an activity that finished in onCreate
			// before sdk was set.
			sdk.vCleanupSDK();
		} catch (Exception e) {

		}
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		MTrussLog.getInstance().LogDebug("DEBUG:onNewIntent Called");

		// Close Handler if launched from OfferHandler
		if (intent.getBooleanExtra("exit", false)) {
			MTrussLog.getInstance().LogDebug("DEBUG:onNewIntent Exit");

			finish();
		} else
			MTrussLog.getInstance().LogDebug("DEBUG:onNewIntent:Completed");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clearing the flag before starting means later resumes, such as returning from the
		// browser or market, do not restart the flow unless status 501 sets the flag again.
		if (showMenu) {
			showMenu = false;
			MTrussLog.getInstance().LogDebug("StartFlow From MtrussSDKHamdler onResume");
			startFlow();

		}
	}

}
