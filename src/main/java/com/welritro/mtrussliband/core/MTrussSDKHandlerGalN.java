/*
 * Runs a pre-game licensing and payment menu as an Activity and decides whether the game may
 * start, the user must pay, or the app exits. onCreate builds the screen and an MTrussSDK wired to
 * PaymentStatusListener, and the first onResume calls startFlow, which picks a path from flowMode
 * on a worker thread. The SDK reports numeric status codes to the listener, and menu taps go
 * through handleOption. Both turn their outcomes into numbered commands sent with postMessage to
 * UiMessageHandler, which rebuilds the menu, shows alerts, starts the game or exits on the main
 * thread. sdk.GLO_SERVER_ALERT is shared state: listener and flow code set it, and command 2 shows
 * it once and clears it.
 */
package com.welritro.mtrussliband.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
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
import com.welritro.mtrussliband.wid.RecommendView;
import com.welritro.mtrussliband.wid.StoreItem;
import com.welritro.mtrussliband.wid.Styles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Command codes passed to postMessage: 0 shows progress (an empty text hides it), 1 toast, 2
 * rebuild the menu from an index, 3 alert then exit, 4 start the game, 5 browser, 6 alert, 7
 * market, 8 refresh the menu, 9 alert then move to background, 10 WAP gateway.
 */
public class MTrussSDKHandlerGalN extends Activity {
	/**
	 * Created once in onCreate and reused by every ApkDownloadTask, so each download replaces the
	 * previous cancel listener.
	 */
	ProgressDialog downloadDialog;
	public MTrussSDK sdk = null;
	// billing flow model, 1 to 4
	public static int flowMode = 2;
	/**
	 * Gates startFlow in onResume so only the first resume starts the flow; status 501 sets it
	 * back to true so the next resume runs the flow again.
	 */
	public boolean firstResume = true;
	public static String statusCode = "0";
	public static String pendingCode = "0";
	public static boolean needsRestart = false;
	public static boolean enabledFlag = true;
	/**
	 * True while an SMS check from startSmsCheck is pending; failure statuses then show the
	 * check-failed alert and exit instead of the menu. Command 2 and handleOption reset it.
	 */
	public static boolean checkInProgress = false;
	/**
	 * Set by command 2 on the first menu build, or by startFlow when the disclaimer text is empty,
	 * so the disclaimer appears at most once per process.
	 */
	public static boolean disclaimerShown =false;
	/**
	 * Nothing in this class sets it; when false, flow mode 3 with no SMS check ends in the
	 * no-connectivity exit alert.
	 */
	public static boolean offlineAllowed =false;
	/**
	 * Reset for each chosen option; a second success status for the same option clears any pending
	 * server alert.
	 */
	private static boolean paymentSucceeded =false;
	/**
	 * Store item bought through handleStoreItem; the next status other than 107 triggers its
	 * download and clears it.
	 */
	StoreItem pendingItem = null;
	private ProgressDialog progressDialog = null;
	private Handler messageHandler = null;
	private LicenseOption pendingOption = null;
	/**
	 * The first flow-4 startFlow submits a MODEL4 payment and sets this; later calls evaluate the
	 * outcome instead of submitting again.
	 */
	private boolean modelFourSubmitted = false;
	private boolean dialogShown = false;

	/**
	 * Runs the chosen menu option on a worker thread and turns its action prefix into a command.
	 * For example, action "LIA..." with value "3" posts command 2 with "3", which rebuilds the
	 * menu from index 3.
	 */
	private void handleOption(final LicenseOption option) {
		checkInProgress = false;
		pendingOption = option;
		new Thread() {
			public void run() {
				try {
					// Cleared before the SDK call so the success check in the listener counts only
					// statuses caused by this option.
					paymentSucceeded = false;
					String type = pendingOption.action;
					// STG starts the game, LIA and SOCMNU open a submenu by index, ODP fetches
					// recommendations, LNK follows a link, EXI exits at once (command 3 with an
					// empty text), and B buys a licence.
					if (type.startsWith("STG")) {
						postMessage("", 4);
					} else if (type.startsWith("LIA")) {
						postMessage(pendingOption.value, 2);
					} else if (type.startsWith("SOCMNU")) {
						postMessage(pendingOption.value, 2);
					} else if (type.startsWith("ODP")) {
						sdk.vGetOnlineRecom();
					} else if (type.startsWith("LNK")) {
						handleUrl(pendingOption.value);
					} else if (type.startsWith("EXI")) {
						postMessage("", 3);
					} else if (type.startsWith("B")) {
						// Buying is allowed only for carriers the licence manager accepts. The SDK
						// is first switched back to the game's own app ids, since handleStoreItem
						// may have switched them to a store item.
						if (LicenseManager.isMccMncAllowed(pendingOption.mccMnc)) {
							sdk.setAppDetails(GameSMT.GLO_APP_ID,GameSMT.GLO_APP_RES_ID, true);
							sdk.GLO_APP_NAME = MTrussSDK.GLO_APP_NAME1;
							// Cleared so the status from this purchase is not taken as a store
							// purchase and does not start a download.
							pendingItem = null;
							sdk.makePayment(pendingOption, false);
						} else {
							postMessage(Styles.getText("TXT_CHECK_METHOD_NOT_SUPPORTED"), 6);
						}
					} else {
						postMessage(Styles.getText("TXT_ERROR_GEN"),6);
					}
				} catch (Exception ex) {
					MTrussLog.getInstance().LogDebug("Error:" + ex.getMessage());
					postMessage(Styles.getText("TXT_ERROR_GEN"),6);
				}
			}
		}.start();
	}

	/**
	 * Shows a modal alert with one OK button that only dismisses it; blank messages are ignored
	 * and UI errors are swallowed. It must run on the main thread, which is why other threads
	 * reach it through commands 6 or 2.
	 */
	private void showAlert(String sTitle, String sMessage) {
		if (sMessage.trim().length() == 0)
			return;
		try {
			String sMessageUI = sMessage;
			// A leading "[" marks a macro: the second character picks a text, so "[3..." shows
			// TXT_MACRO_3. If the lookup throws, the raw message is shown.
			if (sMessage.startsWith("[") && sMessage.length() > 1) {
				try {
					sMessageUI = Styles.getText("TXT_MACRO_"+ sMessage.substring(1, 2));
				} catch (Exception ex) {
					sMessageUI = sMessage;
				}
			}
			// STYLE_DIALOG_CUSTOM picks the styled CustomDialog over the platform AlertDialog;
			// both are non-cancelable.
			if (Styles.STYLE_DIALOG_CUSTOM) {
				CustomDialog dialog = new CustomDialog(this, sTitle,
						sMessageUI,
						Styles.getText("TXT_OK"), "", "");
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				};
				dialog.setButtonListener(positiveListener);
				dialog.setCancelable(false);
				dialog.show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(sTitle);
				builder.setMessage(sMessageUI)
						.setCancelable(false)
						.setPositiveButton(Styles.getText("TXT_OK"),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {

									}
								});
				builder.show();
			}
		} catch (Exception exUI) {

		}
	}

	/**
	 * Starts the APK download for a store item on the shared download dialog, using item.appId as
	 * the file name.
	 */
	private void downloadGame(StoreItem item) {
		try {
			// The URL template's platform placeholder is replaced with the URL-encoded platform
			// string before the request.
			String downloadUrl = item.url.replace("[GLOMTRUSSMAKEMODEL]",URLEncoder.encode(MTrussSDK.GLO_APP_PLATFORM, "utf-8"));
			final ApkDownloadTask downloadTask = new ApkDownloadTask(this);
			downloadTask.execute(downloadUrl, item.appId);
			// Cancelling the dialog cancels the task with interruption; the task's onCancelled
			// then releases its wake lock.
			downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					downloadTask.cancel(true);
					showToast("Game download Cancelled.");
				}
			});
		} catch (Exception ex) {
			showToast("Game download failed. You can try again later.");
		}
	}

	private void handleUrl(String url) {
		try {
			if (url.startsWith("POPUP=")) {
				postMessage(url.substring(url.indexOf("=") + 1), 6);
			} else if (url.startsWith("ANDMKT=")) {
				postMessage(url.substring(url.indexOf("=") + 1),7);
			} else if (url.startsWith("PLUGINAPP=")) {
				// PLUGINAPP and WEBVIEW start activities straight from the calling worker thread
				// rather than through the handler.
				launchPackage(url.substring("PLUGINAPP=".length()));
			} else if (url.startsWith("WEBVIEW=")) {
				openWapGateway(url.substring("WEBVIEW=".length()));
			} else {
				postMessage(url,5);
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Starts a subscription check by sending a check SMS payment on a worker thread; the result
	 * comes back through PaymentStatusListener.
	 */
	private void startSmsCheck() {
		new Thread() {
			public void run() {
				try {
					sdk.GLO_SERVER_ALERT = "";
					// Set before makePayment so that failure statuses arriving during the check
					// already see it.
					checkInProgress = true;
					// A short code under 5 characters means no options are loaded, so the saved
					// "OPT" config, or the default, is imported first.
					if (sdk.GLO_OPTIONS_MSISDN.length() < 5) {
						sdk.mtConfig.importLicenses(
								AppSettings.getInstance().getString(
										"OPT",
										GameSMT.sConfigDefault),
								false);
					}
					MTPayment payment = new MTPayment();
					payment.bIsIAP = false;
					payment.sShortCode = sdk.GLO_OPTIONS_MSISDN;
					payment.sKeyWord = sdk.GLO_OPTIONS_KEYWORD;
					// A check uses licence id 10000 and bill type CHK rather than a real licence
					// option.
					payment.sLicID = "10000";
					payment.sBillType = "CHK";
					sdk.makePayment(payment);
				} catch (Exception ex) {
				}
			}
		}.start();
	}
	/**
	 * Opens an installed app by package name; when no launch intent exists, the browser opens the
	 * SDK server's redirect page for that package. Failures are swallowed.
	 */
	private void launchPackage(String packageName) {
		try {
			PackageManager pm = getPackageManager();
			Intent launchIntent = null;
			try {
				launchIntent = pm.getLaunchIntentForPackage(packageName);
				if (launchIntent != null) {
					launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				}
			} catch (Exception ex2) {
				launchIntent = null;
			}
			if (launchIntent == null) {
				String sLocalUrl = "http://" + sdk.sURL+ "?mtpg=MtrussRedirect&pkg=" + packageName;
				launchIntent = new Intent(Intent.ACTION_VIEW);
				launchIntent.setData(Uri.parse(sLocalUrl));
			}
			startActivity(launchIntent);
		} catch (Exception ex) {

		}
	}

	/**
	 * Safe to call from worker threads because it posts the toast to the main thread.
	 */
	private void showToast(final String sMsg) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(MTrussSDKHandlerGalN.this, sMsg, Toast.LENGTH_LONG).show();
			}
		});

	}

	/**
	 * A non-empty text shows an indeterminate, non-cancelable progress dialog; an empty text
	 * dismisses it.
	 */
	private void showProgress(String sMsg) {
		try {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
			}

			if (sMsg.length() > 0) {
				progressDialog.setMessage(sMsg);
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.show();
			} else {
				// Dropping the reference makes the next show build a fresh dialog.
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Chooses the start path from licence state and flowMode on a worker thread. Outcomes arrive
	 * either as posted commands or later as SDK statuses.
	 */
	public void startFlow() {
		new Thread() {
			public void run() {
				MTrussLog.getInstance().LogDebug("MtrussSDKHandler:vStartFlow");
				sdk.mtConfig.importLicenses(AppSettings.getInstance().getString(
						"OPT",
						GameSMT.sConfigDefault),
						false);
				// An empty disclaimer text is marked as already shown, so command 2 never shows an
				// empty alert.
				if(Styles.getText("TXT_DISCLAIMER").length()==0){
					disclaimerShown =true;
				}
				// A valid licence forces mode 1; when sPlayonValidLC is "1" the game starts at
				// once and the menu is skipped.
				if (LicenseManager.checkAndUseLicense(false, 0)) {
					flowMode = 1;
					if (GameSMT.sPlayonValidLC.equals("1")) {
						postMessage("", 4);
						return;
					}
				}
				// The commands run in posting order on the handler: the wait dialog appears, the
				// menu is built from index 0, then the dialog is hidden.
				if (flowMode == 1) {
					postMessage(Styles.getText("TXT_PROCESSING_WAIT"),0);
					postMessage("0", 2);
					postMessage("", 0);
				} else if (flowMode == 2) {
					// The online options result arrives as status 301 (success) or 302 (failure).
					postMessage(Styles.getText("TXT_PROCESSING_WAIT"),0);
					sdk.vGetOnlineOptions();
				} else if (flowMode == 3) {
					// Mode 3 checks a subscription online, or by SMS, or otherwise loads the saved
					// options and shows the menu with a reinstall alert.
					if (GameSMT.bDoOnlineCheckForSub) {
						postMessage(Styles.getText("TXT_PROCESSING_WAIT"),0);
						sdk.vGetOnlineOptions();
					} else if (GameSMT.bDoSMSCheckForSub) {
						startSmsCheck();
					} else {
						sdk.mtConfig.importLicenses(AppSettings.getInstance().getString("OPT",GameSMT.sConfigDefault),false);
						sdk.GLO_SERVER_ALERT = "ALERT: Something is not right with this app. Please reinstall!!";
						postMessage("0",2);
					}
				} else if (flowMode == 4) {
					MTrussLog.getInstance().LogDebug("Model4 Options");
					// On repeat visits a known MSISDN (over 3 characters) with web PIN enabled
					// shows the menu. Otherwise any server alert is shown before exiting, or the
					// activity simply finishes.
					if (modelFourSubmitted) {
						if (GameSMT.bDoWebPinForSubNoMSISDN.equals("1")
								&& sdk.GLO_MSISDN.length() > 3) {
							{
								postMessage("0",2);
								postMessage("", 0);
							}
						} else {											
							if (sdk.GLO_SERVER_ALERT.length() > 0) {
								postMessage(sdk.GLO_SERVER_ALERT,3);
							} else {
								finish();
							}
						}
					} else {							
						// Set before submitting so the flow restart from a later status takes the
						// branch above.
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
		}.start();
	}

	/**
	 * Receives SDK payment and option statuses and turns them into UI commands. After the switch,
	 * a pending store item is downloaded; the early returns skip that step and leave pendingItem
	 * set for the next status.
	 */
	class PaymentStatusListener implements MTrussSDKListener.PaymentEventListener {
		@Override
		public void dispatchStatus(int status, Object statusMsg) {
			switch (status) {
			case 101:
			case 108:
				MTrussLog.getInstance().LogDebug("STATUS_PAYMENT_SUCCESS");
				// A second success while the flag is still set clears the alert left by an earlier
				// attempt.
				if (paymentSucceeded) {
					sdk.GLO_SERVER_ALERT = "";
				}
				paymentSucceeded=true;
				// If a usable licence now exists and sPlayOnCreateL is "1", progress is hidden and
				// the game starts.
				if (LicenseManager.checkAndUseLicense(false, 0)
						&& GameSMT.sPlayOnCreateL.equals("1")) {
					postMessage("", 0);
					postMessage("", 4);
				} else {
					// In mode 4, success without a known MSISDN posts command 3 with an empty
					// text, which exits at once without an alert.
					if (flowMode == 4) {
						MTrussLog.getInstance().LogDebug(
								"MS" + sdk.GLO_MSISDN);
						if (GameSMT.bDoWebPinForSubNoMSISDN.equals("1")
								&& sdk.GLO_MSISDN.length() > 3) {
							{
								firstResume=false;
								MTrussLog.getInstance().LogDebug("Show Menu");
								postMessage("0",2);
								postMessage("", 0);
							}
						}else{
							postMessage("",0);
							postMessage( "",3);
						}
					} else {
						postMessage("0", 2);
						postMessage("", 0);						
					}
				}
				break;
			// An unknown result reruns the whole start flow.
			case 112:
				MTrussLog.getInstance().LogDebug("STATUS_PAYMENT_UNKNOWN");
				MTrussLog.getInstance().LogDebug("StartFlow From MtrussSDKHamdler STATUS_PAYMENT_UNKNOWN");
				startFlow();
				break;
			// Status 107 shows the menu and is the only status that leaves a pending store item
			// without downloading it.
			case 107: {
				postMessage("0", 2);
				postMessage("", 0);
				break;
			}
			// SMS permission refused: the menu is shown with the permission alert.
			case 114:
				sdk.GLO_SERVER_ALERT = Styles.getText("TXT_ERROR_PERMISSION_DENIED_SMS");
				postMessage("0", 2);
				postMessage("", 0);
				break;
			// A failure keeps any alert the server already set; only without one, and when the
			// last transaction did not succeed, is a local text chosen.
			case 102:
			case 103:
			case 109:
			case 204:
				MTrussLog.getInstance().LogDebug("STATUS_PAYMENT_FAILURE_GEN");
				if (sdk.GLO_SERVER_ALERT.length() == 0
						&& (!sdk.bLastTransactionSuccess)) {
					// A failed subscription check exits with the check-failed alert; the return
					// skips the store item step.
					if (checkInProgress) {
						sdk.GLO_SERVER_ALERT = Styles.getText("TXT_CHECK_SMS_FAILED");
						postMessage(sdk.GLO_SERVER_ALERT,
								3);
						return;
					} else if (sdk.GLO_SERVER_ALERT.length() == 0) {
						// Status 103 means no network; the other failure codes get the generic
						// failure text.
						if (status == 103) {
							sdk.GLO_SERVER_ALERT = Styles
									.getText("TXT_ERROR_REQ_NONETWORK");
						} else {
							sdk.GLO_SERVER_ALERT = Styles.getText("TXT_FAILED_GEN");
						}
					}
				}
				// Mode 4 has no menu to fall back to, so it always exits with an alert, defaulting
				// to the no-network text.
				if (flowMode == 4) {
					if (sdk.GLO_SERVER_ALERT.length() == 0) {
						sdk.GLO_SERVER_ALERT = Styles.getText("TXT_ERROR_REQ_NONETWORK");
					}
					postMessage(sdk.GLO_SERVER_ALERT,3);
				} else {
					postMessage("0", 2);
					postMessage("", 0);
				}
				break;
			// SMS request error: the menu is shown with an SMS error alert unless the server set
			// one.
			case 104:
				if (sdk.GLO_SERVER_ALERT.length() == 0
						&& (!sdk.bLastTransactionSuccess)) {
					sdk.GLO_SERVER_ALERT = Styles.getText("TXT_ERROR_REQ_SMS");
				}
				postMessage("0", 2);
				postMessage("", 0);
				break;
			// Timeout is handled like the failures above, with the timeout text.
			case 106:
				MTrussLog.getInstance().LogDebug("STATUS_PAYMENT_FAILURE_ISSUE_TIMEOUT");
				if (sdk.GLO_SERVER_ALERT.length() == 0
						&& (!sdk.bLastTransactionSuccess)) {
					if (checkInProgress) {
						sdk.GLO_SERVER_ALERT = Styles.getText("TXT_CHECK_SMS_FAILED");
						postMessage(sdk.GLO_SERVER_ALERT,
								3);
						return;
					} else {
						sdk.GLO_SERVER_ALERT = Styles.getText("TXT_ERROR_REQ_TIMEOUT");
					}
				}
				postMessage("0", 2);
				postMessage("", 0);
				break;
			// Unsupported request: the alert is always replaced, even one set by the server.
			case 110:
				sdk.GLO_SERVER_ALERT = Styles.getText("TXT_ERROR_REQ_UNSUPPORTED");
				postMessage("0", 2);
				postMessage("", 0);
				break;
			// Hides progress, shows the server alert and moves the task to the background; an
			// empty alert moves it with no dialog.
			case 111:
				postMessage("", 0);
				postMessage(sdk.GLO_SERVER_ALERT,9);
				return;
			// Only re-arms the flow start, so the next onResume runs startFlow again.
			case 501: {
				firstResume = true;
				break;
			}
			// Online options succeeded. In mode 3 with no known MSISDN (under 4 characters), the
			// subscription is checked by SMS, by web PIN, or offline; otherwise the result depends
			// on the licence.
			case 301:
				{
					if (MTrussSDK.GLO_MSISDN.length() < 4 && flowMode == 3) {
						if (GameSMT.bDoSMSCheckForSub) {
								postMessage("", 0);
								startSmsCheck();
						} else 	if (GameSMT.bDoWebPinForSubNoMSISDN.equals("1")) {
								// Switching to mode 4 and restarting makes startFlow submit the
								// MODEL4 payment, since modelFourSubmitted is still false on that
								// first pass.
								flowMode = 4;
								MTrussLog.getInstance().LogDebug("StartFlow From MtrussSDKHamdler IS_ONLINE_OPTIONS_SUCCESSFUL");
								startFlow();
							} else 	if (offlineAllowed) {
								postMessage("0",2);
								postMessage("", 0);
							}else{
								postMessage("", 0);
								postMessage(Styles.getText("TXT_ERROR_NOCONNECTIVITY"),3);
							}
					}else{
						// Same licence rule as the success case: start the game at once, or show
						// the menu.
						if (LicenseManager.checkAndUseLicense(false, 0)
								&& GameSMT.sPlayOnCreateL.equals("1") ) {
							postMessage("", 0);
							postMessage("", 4);
						} else {
							postMessage("0", 2);
							postMessage("", 0);
						}						
					}
				}
				break;
			// Online options failed. Mode 2 falls back to the saved "OPT" options; mode 3 tries
			// SMS, then offline, then exits with a no-connectivity alert.
			case 302:
				if (flowMode == 2) {
					sdk.mtConfig
							.importLicenses(
									AppSettings
											.getInstance()
											.getString(
													"OPT",
													GameSMT.sConfigDefault),
									false);
					postMessage("0", 2);
					postMessage("", 0);
				} else if (flowMode == 3) {
					if (GameSMT.bDoSMSCheckForSub) {
						startSmsCheck();
					} else if (offlineAllowed) {
							sdk.mtConfig
									.importLicenses(
											AppSettings
													.getInstance()
													.getString(
															"OPT",
															GameSMT.sConfigDefault),
											false);
							postMessage("0", 2);
							postMessage("", 0);

					}else {
						postMessage("", 0);
						postMessage(Styles.getText("TXT_ERROR_NOCONNECTIVITY"),3);
					}
				}
				break;
			default:
				break;
			}

			// Writes a non-empty marker under appId+chanId so handleStoreItem later downloads
			// without asking for payment again. The download is posted to the main thread because
			// it uses the dialog and starts an AsyncTask.
			if(pendingItem!=null && status != 107){
				sdk.GLO_SERVER_ALERT = "";
			    AppSettings.getInstance().putString(pendingItem.appId+pendingItem.chanId, "STUPIDLYIDIOTIC");
			    final StoreItem boughtItem = pendingItem;
			    runOnUiThread(new Runnable() {
			    	public void run() {
			    		downloadGame(boughtItem);
			    	}
			    });
			}
			pendingItem = null;

		}
	}
	/**
	 * Runs the commands from postMessage on the thread that created it, which is the main thread
	 * in onCreate, so worker threads and SDK callbacks can change the UI safely.
	 */
	static class UiMessageHandler extends Handler {
		/**
		 * A weak reference keeps queued messages from holding the activity alive after it is
		 * destroyed.
		 */
		private final WeakReference<MTrussSDKHandlerGalN> activityRef;

		UiMessageHandler(MTrussSDKHandlerGalN activity) {
			super();
			activityRef = new WeakReference<MTrussSDKHandlerGalN>(activity);
		}

		/**
		 * Brings GameSMT to the front with CLEAR_TOP and an exit extra, clears its message, and
		 * finishes this activity.
		 */
		private void exitApp() {
			MTrussSDKHandlerGalN activity = activityRef.get();
			Intent intent = new Intent(activity, GameSMT.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("exit",true);
			GameSMT.sMessage="";
			activity.startActivity(intent);
			activity.finish();
		}
		
		/**
		 * Moves the whole task behind other apps without finishing it.
		 */
		private void sendToBackground(){
			MTrussSDKHandlerGalN activity = activityRef.get();
			activity.moveTaskToBack(true);			
		}

		/**
		 * Messages are handled in the order they were posted, which the paired posts such as (2,
		 * then 0) rely on.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			MTrussSDKHandlerGalN activity = activityRef.get();
			switch (msg.what) {
			// A null object is skipped; an empty text hides the dialog through showProgress.
			case 0: // show or hide the progress dialog
				if(msg.obj !=null){
					activity.showProgress(msg.obj.toString());
				}
				break;
			case 1: // toast
				activity.showToast(msg.obj.toString());
				break;
			case 2: // rebuild the option menu
				// The text is an index into the menu configuration, such as "0" for the top-level
				// menu.
				int itemIndex = AppSettings.toInt(msg.obj.toString());
				activity.sdk.mtConfig.menuAdapter.setItems(activity.sdk.mtConfig.buildMenu(itemIndex));
				checkInProgress = false;
				 // A pending alert is shown once over the new menu and cleared below, so later
				 // rebuilds do not show it again.
				 if(activity.sdk.GLO_SERVER_ALERT.length() >0){
					 activity.showAlert(activity.sdk.GLO_APP_NAME, activity.sdk.GLO_SERVER_ALERT);
				 }
				 // The flag is set before the licence check, so the disclaimer is considered once
				 // even when the licence type hides it. It is shown only with no licence or
				 // licence type 1.
				 if(!disclaimerShown){
					disclaimerShown = true;
					FlowInfo license = LicenseManager.getLicense();
					if(license==null || license.getLicenseType()==1){
						disclaimerShown = true;
						DialogContent dc = new DialogContent(Styles.getText("TXT_DISCLAIMER"));
						activity.showAlert(dc.title, dc.message);
					}
				 }
				 activity.sdk.GLO_SERVER_ALERT = "";
				 break;
			case 8: // refresh the option menu
				activity.sdk.mtConfig.menuAdapter.notifyDataSetChanged();
				break;
			case 3:{ // show alert, then exit
                // The exit button label falls back to OK when no exit text is configured.
                String sOK = Styles.getText("TXT_EXIT");
                if(sOK.length() == 0){
                	sOK = Styles.getText("TXT_OK");
                }
                // An empty message exits with no dialog; otherwise the user must press the button,
                // since the dialog cannot be cancelled.
                if(msg.obj.toString().length() == 0){
                	exitApp();
                }else{
					if (Styles.STYLE_DIALOG_CUSTOM) {
						CustomDialog dialog = new CustomDialog(
								activity,
								activity.sdk.GLO_APP_NAME,
								msg.obj.toString(),
								sOK, "", "");
						DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								exitApp();
							}
						};
						dialog.setButtonListener(positiveListener);
						dialog.setCancelable(false);
						dialog.show();
						dialog.applyLayout();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(activity.sdk.GLO_APP_NAME);
						builder.setMessage(msg.obj.toString());
						builder.setCancelable(false);
						builder.setPositiveButton(
								sOK,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										exitApp();
									}
								});
						builder.show();
					}
                }
				break;
			}
			case 4:{ // start the game
				boolean returnToMTrussSDKOfferHandler = true;
				// Consumes a licence use before launching, then reads what is left.
				LicenseManager.checkAndUseLicense(true, 1);
				// With plays left, an exit timer is armed unless the SDK controls the game, and
				// the game is told not to return here. With none, it is told to come back to this
				// handler.
				int playsLeft = LicenseManager.getPlaysLeft();
				if(playsLeft>0) {
					if(!Styles.IS_GAME_MTRUSS_CONTROLLED){
						GameSMT.vEnableExitTmr(playsLeft);						
					}
					returnToMTrussSDKOfferHandler =false;					
				}
				GameSMT.notify(activity, returnToMTrussSDKOfferHandler,playsLeft);
				activity.finish();
				break;
			}
			case 5:{ // open a URL in the browser
				String url = msg.obj.toString();
				// Replaces the MSISDN, app id and channel placeholders; the MSISDN is encoded and
				// then URL-encoded. replaceAll treats each token as a regular expression, and
				// these tokens contain no special characters.
				url = url.replaceAll( "GLOMTMSISDN" , URLEncoder.encode(MsisdnEncoder.encode(activity.sdk.GLO_MSISDN)));
				url = url.replaceAll( "GLOMTAPPID" , activity.sdk.GLO_APP_ID );
				url = url.replaceAll( "GLOMTCHANID" , activity.sdk.GLO_APP_CHAN_ID );				
			    Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://"+url));
			    activity.startActivity(browserIntent);
				break;
			}
			case 6: { // show a message
				activity.showAlert(activity.sdk.GLO_APP_NAME, msg.obj.toString());
				break;
			}
			case 7: { // open the market
				String pkg = msg.obj.toString();
				Intent intent = new Intent(Intent.ACTION_VIEW);
			    intent.setData(Uri.parse("market://"+pkg));
				activity.startActivity(intent);
				break;
			}
			case 10:{ // open the WAP gateway
				String url = msg.obj.toString();
				url.replaceAll("GLOMTMSISDN", URLEncoder.encode(MsisdnEncoder.encode(activity.sdk.GLO_MSISDN)));
				url.replaceAll("GLOMTAPPID", activity.sdk.GLO_APP_ID);
				url.replaceAll("GLOMTCHANID", MTrussSDK.GLO_APP_CHAN_ID);
				url.replaceAll("GLOIMSI", MTrussSDK.GLO_IMSI);
				url.replaceAll("GLOIMEI", MTrussSDK.GLO_IMEI);
				url.replaceAll("GLOMCC", MTrussSDK.GLO_MCC);
				url.replaceAll("GLOMNC", MTrussSDK.GLO_MNC);
				url.replaceAll("[c]", ":");
				Intent intent = new Intent(activity, MTWapGW.class);
				activity.startActivity(intent);
				break;
			}
			
			// After the alert, control falls through to default, which breaks.
			case 9:{ // show alert, then move to background
				if(msg.obj.toString().length() == 0){
					sendToBackground();
                }else{
		            String sOK = Styles.getText("TXT_OK");
					if (Styles.STYLE_DIALOG_CUSTOM) {
						CustomDialog dialog = new CustomDialog(
								activity,
								activity.sdk.GLO_APP_NAME,
								msg.obj.toString(),
								sOK, "", "");
						DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								sendToBackground();
							}
						};
						dialog.setButtonListener(positiveListener);
						dialog.setCancelable(false);
						dialog.show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(activity.sdk.GLO_APP_NAME);
						builder.setMessage(msg.obj.toString());
						builder.setCancelable(false);
						builder.setPositiveButton(
								sOK,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										sendToBackground();
									}
								});
						builder.show();
					}
				}
			}
			default:
				break;
			}
			// The base Handler implementation does nothing, so this call adds no behaviour.
			super.handleMessage(msg);
		}
	}

	/**
	 * Opens an installed store app, or else pays for it or downloads it. Payment results arrive in
	 * PaymentStatusListener, which starts the download.
	 */
	public void handleStoreItem(StoreItem item) {
		boolean isInstalled = false;
		PackageManager pm = getPackageManager();
		Intent launchIntent = null;
		try {
		    // The app counts as installed only when a launch intent exists and starting it does
		    // not throw.
		    launchIntent = pm.getLaunchIntentForPackage(item.packageName);
		    if (launchIntent != null){
		    	startActivity(launchIntent);
		    	isInstalled = true;
		    }
		} catch (ActivityNotFoundException e) {
		    e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		if(!isInstalled){
			boolean isOnline = AppSettings.isNetworkAvailable(this);
			if(!isOnline){
				postMessage("You need a valid internet connection for this option", 6);
				return;				
			}else {
			   // A saved marker under appId+chanId means the item was already bought, so it is
			   // downloaded directly.
			   String sServerAlert = AppSettings.getInstance().getString(item.appId+item.chanId, "");
			   if(sServerAlert.length() == 0){
					// Items with app, channel and licence ids are bought as an in-app purchase
					// with licence type 2. The SDK is switched to the item's app details and its
					// name is shown during payment.
					if(item.appId.length() >0 && item.chanId.length()>0 && item.licId.length()>0 ){
							sdk.setAppDetails(item.appId,item.chanId, false);
							pendingItem = item;
							MTPayment payment=new MTPayment();
							payment.bIsIAP=true;
							payment.iLicType=2;
							payment.sAppID = item.appId;
							payment.sChanID = item.chanId;
							payment.sLicID = item.licId;
							sdk.GLO_APP_NAME = item.appName;
							sdk.makePayment(payment);
					}else{
						// Items missing any id are treated as free downloads.
						downloadGame(item);
					}
			   }else{
				    downloadGame(item);
			   }
			}
		}
	}

	/**
	 * Opens the external WAP gateway screen, passing the URL as the "url" extra.
	 */
	public void openWapGateway(String url) {
		Intent intent = new Intent(this, MTWapGWExtern.class).putExtra("url", url);
		startActivity(intent);
	}

	/**
	 * Needs messageHandler from onCreate's normal path. Message.obtain reuses a pooled message
	 * bound to the handler, so any thread can call this and keep posting order.
	 */
	public void postMessage(String message, int cmd) {
		Message msg = Message.obtain(messageHandler, cmd);
		msg.obj = message;
		messageHandler.sendMessage(msg);
	}

	/**
	 * Forwards activity results to the SDK, whose payment steps may start other activities.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		sdk.vUpdateActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * An intent carrying the exit extra finishes at once without building the SDK or UI.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		firstResume = true;
		boolean isExit = getIntent().getBooleanExtra("exit", false);
		if (isExit) {
			MTrussLog.getInstance().LogDebug("DEBUG:onNewIntent Exit");
			finish();
		} else {
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				// The handler exists before the SDK is built, so statuses reported during
				// construction can already be posted.
				messageHandler = new UiMessageHandler(this);
				PaymentStatusListener paymentListener = new PaymentStatusListener();
				sdk = new MTrussSDK(GameSMT.GLO_APP_ID,GameSMT.GLO_APP_RES_ID,this, paymentListener, true);

				// A "msg" extra becomes the alert shown over the first menu build.
				if (getIntent().getStringExtra("msg") != null) {
					sdk.GLO_SERVER_ALERT = getIntent().getStringExtra("msg");
				}

				// The download dialog is cancelable, and cancelling it aborts the download; it
				// stays indeterminate until the first progress report.
				downloadDialog = new ProgressDialog(this);
				downloadDialog.setMessage("Downloading File");
				downloadDialog.setIndeterminate(true);
				downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				downloadDialog.setCancelable(true);
				PackageManager packageManager = null;
				ApplicationInfo applicationInfo = null;
				// GET APP NAME
				try {
					applicationInfo = getApplicationInfo();
					packageManager = getPackageManager();
					CharSequence applicationName = packageManager.getApplicationLabel(applicationInfo);
					if (applicationName != null) {
						// The app label is stored with a leading space and is used as the dialog
						// title and in the game info block.
						sdk.GLO_APP_NAME = " "+ applicationName.toString();
					}
				} catch (Exception ex) {
				}
				// APP NAME END

				// BEGIN SETUP ACTIVITY STYLE
				this.requestWindowFeature(Window.FEATURE_NO_TITLE);
				ListView optionsListView = new ListView(this);
				optionsListView.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
				optionsListView.setAdapter(sdk.mtConfig.menuAdapter);
				optionsListView.setId(1);
				optionsListView.setCacheColorHint(Color.argb(0, 0, 0, 0));
				optionsListView.setDivider(getResources().getDrawable(
						android.R.color.transparent));
				if(Styles.STYLE_MENU_DIVIDER_HEIGHT>0){
					optionsListView.setDividerHeight(Styles.STYLE_MENU_DIVIDER_HEIGHT);
				}
				
				optionsListView.setOnItemClickListener(new OnItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The tapped row's position indexes sdk.mtConfig.menuItems, and the option
						// is then handled on a worker thread.
						handleOption(sdk.mtConfig.menuItems.get(position));		
					}});
				optionsListView.setClickable(true);
				optionsListView.setEnabled(true);
				optionsListView.setFocusable(true);
				optionsListView.setFocusableInTouchMode(true);
				optionsListView.setSelector(android.R.color.transparent);

				// Styles are set up here if the wrapper has not done so, before the style values
				// below are read.
				if(!GameSMT.bIsWrapperInitialized){
					GameSMT.vSetupStyles(this);
				}
				
				LinearLayout mainLayout = new LinearLayout(this);
				LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
				mainLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
				mainLayout.setOrientation(LinearLayout.VERTICAL);
				mainLayout.setLayoutParams(mainLayoutParams);
				mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
				//SETUP THE HEADER
				
				try {
					// Header, banner, background and footer images are optional assets; a missing
					// one throws and only that section is skipped.
					InputStream ims = getAssets().open("mtheader.png");
					BitmapDrawable bg = new BitmapDrawable(ims);
					ims.close();
					Bitmap bitmap = BitmapScaler.scaleBitmap(metrics,bg.getBitmap());
					ImageView gameHeaderView = new ImageView(this);
					gameHeaderView.setImageBitmap(bitmap);
					gameHeaderView.setBackgroundColor(Styles.STYLE_HEADERIMG_BACKGROUND_COLOR);
					if(Styles.STYLE_HEADERIMG_ALIGN== Styles.ALIGN_LEFT){
						gameHeaderView.setScaleType(ScaleType.FIT_START);
					}else if(Styles.STYLE_HEADERIMG_ALIGN==Styles.ALIGN_RIGHT){
						gameHeaderView.setScaleType(ScaleType.FIT_END);
					}else{
						gameHeaderView.setScaleType(ScaleType.CENTER);
					}
					mainLayout.addView(gameHeaderView);
				} catch (Exception ex) {

				}
				// FINISH HEADER
				

				//SETUP GAME ICON
				LinearLayout gameInfoLayout = new LinearLayout(this);
				if (Styles.STYLE_DISPLAY_GAMEICON) {
					try {
						// The density is cast to int before multiplying: density 1.5 gives 1*5 = 5
						// px top padding, and 2.75 gives 2*15 = 30 px bottom padding.
						int paddingTop = (int) metrics.density * 5;
						int paddingBottom = (int) metrics.density * 15;
						
						gameInfoLayout.setPadding(10, paddingTop, 10, paddingBottom);
						gameInfoLayout.setOrientation(LinearLayout.VERTICAL);
						ImageView gameIconView = new ImageView(this);
						gameIconView.setImageDrawable(packageManager
								.getApplicationIcon(applicationInfo));
						// The icon is capped at 100 dp, for example 150 px at density 1.5.
						gameIconView.setMaxHeight((int) (100 * metrics.density));
						gameIconView.setMaxWidth((int) (100 * metrics.density));
						gameIconView.setAdjustViewBounds(true);
						gameIconView.setPadding(10, 10, 10, 10);
						gameInfoLayout.addView(gameIconView);
						gameInfoLayout.setGravity(Gravity.CENTER);

						TextView gameNameText = new TextView(this);
						gameNameText.setText(sdk.GLO_APP_NAME);
						gameNameText.setTextAppearance(this,
								android.R.style.TextAppearance_Medium);
						gameNameText.setTextColor(Styles.STYLE_GAMEICON_TEXT_COLOR);
						gameNameText.setGravity(Gravity.CENTER);

						gameInfoLayout.addView(gameNameText);
						gameInfoLayout.setBackgroundColor(Styles.STYLE_GAMEICON_BACKGROUND_COLOR);
						mainLayout.addView(gameInfoLayout);
					} catch (Exception ex) {
					}
				}
				//FINISH
				
				//SETUP BANNER 
				try {
					InputStream ims = getAssets().open("mtbanner.png");
					BitmapDrawable bg = new BitmapDrawable(ims);
					ims.close();
					Bitmap bitmap = bg.getBitmap();
					ImageView menuImageView = new ImageView(this);
					menuImageView.setImageBitmap(bitmap);
					menuImageView.setBackgroundColor(Styles.STYLE_COLOR_BACKGROUND);
					menuImageView.setScaleType(ScaleType.CENTER);
					mainLayout.addView(menuImageView);
				} catch (Exception ex) {

				}
				//FINISH
				mainLayout.addView(optionsListView);

				mainLayout.setBackgroundColor(Styles.STYLE_COLOR_BACKGROUND);

				try {
					InputStream ims = getAssets().open("mtbackground.png");
					mainLayout.setBackground(new BitmapDrawable(ims));
					ims.close();
				} catch (Exception ex) {
				}

				//LOAD RECOMMENDATIONS
				boolean showRecoms = false;
				// Recommendations show for licence types above 1. For an unexpired type 1 licence
				// they show only from the second visit, because the first visit just stores the
				// "HUYSS" marker.
				FlowInfo license = LicenseManager.getLicense();
				if (license != null	&& license.getLicenseType() > 1) {
					showRecoms = true;
				}else
				if (license != null
						&& license.getLicenseType() == 1
						&& !license.isExpired()) {
					if (AppSettings.getInstance()
							.getString("HUYSS", "").length() > 0) {
						showRecoms = true;
					} else {
						AppSettings.getInstance().putString("HUYSS",
								"STUPIDLYIDIOTIC");
					}
				}
				
				if (showRecoms) {
					TextView recText = new TextView(this);
					recText.setText("We Recommend");
					recText.setTextAppearance(this,
						android.R.style.TextAppearance_DeviceDefault_Medium);
					recText.setTextColor(Styles.STYLE_OPTIONBOX_TEXT_COLOR);
					recText.setGravity(Gravity.CENTER_HORIZONTAL);
					LinearLayout.LayoutParams recTextParams = new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					recTextParams.gravity = Gravity.CENTER_HORIZONTAL;
					recText.setLayoutParams(recTextParams);
					recText.setPadding(0, 5, 0, 5);
					recText.setBackgroundColor(Styles.STYLE_OPTIONBOX_BACKGROUND_COLOR);
					LinearLayout header = new LinearLayout(this);
					LinearLayout.LayoutParams headerParams = new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					headerParams.gravity = Gravity.CENTER_HORIZONTAL;
					headerParams.bottomMargin = 5;
					header.setLayoutParams(headerParams);
					header.setBackgroundColor(Styles.STYLE_OPTIONBOX_BACKGROUND_COLOR);
					header.addView(recText);
					mainLayout.addView(header);
					RecommendView recommendView = new RecommendView(this, 1);
					recommendView.setBackgroundColor(Styles.STYLE_COLOR_BACKGROUND);
					mainLayout.addView(recommendView,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				} else {
					// Without recommendations a footer image is shown instead.
					try {
						InputStream ims = getAssets().open("mtfooter.png");
						BitmapDrawable bg = new BitmapDrawable(ims);
						ims.close();
						Bitmap bitmap = bg.getBitmap();
						ImageView menuImageView = new ImageView(this);
						menuImageView.setImageBitmap(bitmap);
						menuImageView.setBackgroundColor(Styles.STYLE_FOOTERIMG_BACKGROUND_COLOR);
						menuImageView.setScaleType(ScaleType.CENTER);
						RelativeLayout footerLayout = new RelativeLayout(this);
						RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						logoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						footerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
						footerLayout.setBackgroundColor(Styles.STYLE_FOOTERIMG_BACKGROUND_COLOR);
						footerLayout.addView(menuImageView);
						mainLayout.addView(footerLayout);
					} catch (Exception ex) {}
				}
				// The content view is set after requestWindowFeature, because Android requires
				// window features to be requested before content is added.
				setContentView(mainLayout);
		}
	}
	
	/**
	 * Downloads an APK into external storage and opens the package installer. The parameters are
	 * the URL and a file base name; a null result means success, and any other value is the error
	 * text.
	 */
	private class ApkDownloadTask extends AsyncTask<String,Integer,String> {

		private Context context;
		private PowerManager.WakeLock wakeLock;
		private String fileName="";

		/**
		 * The context is used for the power service and toasts; the dialog and startActivity come
		 * from the enclosing activity.
		 */
		public ApkDownloadTask(Context context) {
			this.context = context;
		}

		/**
		 * Compares canonical paths with a trailing separator. A name like "../x" resolves outside
		 * "download/" and is rejected, and a sibling folder such as "download2" does not match
		 * either.
		 */
		private boolean isInsideDir(File dir, File file) throws IOException {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		}

		protected String download(String... params) {
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			try {
				// The URL is the first parameter and is followed through redirects.
				URL url = new URL(params[0]);
				connection = (HttpURLConnection) url.openConnection();
				connection.setInstanceFollowRedirects(true);
				connection.connect();
				// expect HTTP 200 OK, so we don't mistakenly save error report
				// instead of the file
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return "Server returned HTTP " + connection.getResponseCode()
							+ " " + connection.getResponseMessage();
				}

				// this will be useful to display download percentage
				// might be -1: server did not report the length
				int fileLength = connection.getContentLength();
				// download the file
				String pathTowrite = Environment.getExternalStorageDirectory() +"/download/";
				File dir = new File(pathTowrite);
				dir.mkdirs();
				// The file is named from the second parameter plus ".apk", for example "123"
				// becomes download/123.apk.
				File file = new File(dir, params[1] + ".apk");
				if (!isInsideDir(dir, file)) {
					return "Invalid file name";
				}
				// An old copy is deleted so the new bytes are not mixed with a stale file.
				if(file.exists()){
					file.delete();
				}
				// Stored only after the path checks so onDownloadFinished rebuilds the same path.
				fileName =params[1];
				input = connection.getInputStream();
				output = new FileOutputStream(file);

				// The file is copied in 4096-byte blocks, with cancellation checked after each
				// read.
				byte data[] = new byte[4096];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					// allow canceling
					if (isCancelled()) {
						// Returning after a cancel means onCancelled runs instead of
						// onPostExecute; the finally block still closes the streams.
						input.close();
						return null;
					}
					// The sum is a long so total*100 cannot overflow: 2,048 of 8,192 bytes reports
					// 25.
					total += count;
					// publishing the progress....
					if (fileLength > 0) // only if total length is known
						publishProgress((int) (total * 100 / fileLength));
					output.write(data, 0, count);
				}
			} catch (Exception e) {
				// Any exception becomes the result text shown in the error toast.
				return e.toString();
			} finally {
				try {
					if (output != null)
						output.close();
					if (input != null)
						input.close();
				} catch (IOException ignored) {
				}

				if (connection != null)
					connection.disconnect();
			}
			return null;

		}

		/**
		 * Runs on the main thread after a download that was not cancelled; it releases the wake
		 * lock and closes the dialog first.
		 */
		protected void onDownloadFinished(String result) {
			// release the CPU lock taken in onPreExecute
			wakeLock.release();
			downloadDialog.dismiss();
			if (result != null) {
				Toast.makeText(context, "Download error: " + result,Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(context, "File downloaded",Toast.LENGTH_SHORT).show();
				// On success, the installer is opened on the saved file with the APK MIME type, in
				// a new task.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(
						     Uri.fromFile(new File( Environment.getExternalStorageDirectory() + "/download/" + fileName + ".apk" )), 
						     "application/vnd.android.package-archive" );
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// take CPU lock to prevent CPU from going off if the user presses
			// the power button during download
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running while the screen is off; it is released in
			// onDownloadFinished or onCancelled.
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass()
					.getName());
			wakeLock.acquire();
			downloadDialog.show();
		}

		/**
		 * Only reached when the length is known, so the first report switches the dialog to a
		 * determinate 0 to 100 bar.
		 */
		protected void updateProgress(Integer... progress) {
			super.onProgressUpdate(progress);
			// if we get here, length is known, now set indeterminate to false
			downloadDialog.setIndeterminate(false);
			downloadDialog.setMax(100);
			downloadDialog.setProgress(progress[0]);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			updateProgress(progress);
		}

		@Override
		protected String doInBackground(String[] params) {
			return download(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onDownloadFinished(result);
		}

		/**
		 * A download is cancelled only from the dialog's cancel listener, so the dialog is already
		 * closed; only the wake lock remains to release.
		 */
		@Override
		protected void onCancelled(String result) {
			// onPostExecute does not run for a cancelled download: release the CPU lock here
			wakeLock.release();
		}

		
	}

	/**
	 * Later resumes, such as returning from the browser or market, do not restart the flow unless
	 * status 501 re-armed it.
	 */
	@Override
	public void onResume (){			
		super.onResume();				
		if(firstResume){
			firstResume = false;
			startFlow();
		}		
	}

	/**
	 * SDK cleanup errors are ignored so super.onDestroy always runs.
	 */
	@Override
	public void onDestroy() {
		try {
			sdk.vCleanupSDK();
		} catch (Exception ex) {

		}		
		super.onDestroy();
	}
	
	 /**
	  * An exit extra in a new intent finishes the activity; any other new intent is only logged
	  * and not stored with setIntent.
	  */
	 @Override
	 public void onNewIntent(Intent intent) {
	  super.onNewIntent(intent);
	  MTrussLog.getInstance().LogDebug("DEBUG:onNewIntent Called");
	  boolean isExit = intent.getBooleanExtra("exit", false);
	  if(isExit){
		  MTrussLog.getInstance().LogDebug("DEBUG:onNewIntent Exit");
		  finish();
	  }else{
		  MTrussLog.getInstance().LogDebug("DEBUG:onNewIntent:Completed");
	  }
	 }
}
