package com.welritro.mtrussliband.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.vending.billing.IInAppBillingService;
import com.welritro.mtrussliband.core.adapters.CustomAdapterImpl;
import com.welritro.mtrussliband.lib.AppContextHolder;
import com.welritro.mtrussliband.lib.AppSettings;
import com.welritro.mtrussliband.lib.HttpParam;
import com.welritro.mtrussliband.lib.LicenseEntry;
import com.welritro.mtrussliband.lib.MTLibSMSReceiver;
import com.welritro.mtrussliband.lib.MsisdnEncoder;
import com.welritro.mtrussliband.lib.SmsGateway;
import com.welritro.mtrussliband.wid.CustomDialog;
import com.welritro.mtrussliband.wid.DialogContent;
import com.welritro.mtrussliband.wid.LicenseOption;
import com.welritro.mtrussliband.wid.LicenseOptionView;
import com.welritro.mtrussliband.wid.Styles;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Runs one payment at a time, held in paramPayment. The GLO_ fields are static and shared. The
 * last constructed instance becomes the one returned by getInstance.
 */
public class MTrussSDK {

	private MTrussLog logger = null;
	public static String GLO_APP_VERSION = "A10";
	public static String GLO_APP_BUILD = "0006";
	public static String GLO_APP_NAME = "Game";
	public static String GLO_APP_NAME1 = "Game";
	public static String GLO_APP_PACKAGE = "";
	public static String GLO_APP_APPVERID = "1";
	public static String GLO_APP_APPVERNAME = "1";
	public static int GLO_APP_TARGETSDK = 1;
	public static int GLO_TPL_VERSION = 110;
	public static String GLO_IMEI = "";
	public static String GLO_LANG = "EN";
	public static String GLO_MSISDN = "NAN";
	public static String GLO_APP_ID = "";
	public static String GLO_APP_CHAN_ID = "";
	public static String GLO_APP_SMSC = "";
	public static String GLO_APP_PLATFORM = "";
	public static String GLO_MCC = "";
	public static String GLO_MNC = "";
	public static String GLO_IMSI = "";
	public static String GLO_UUID = "";
	public static String GLO_OPTIONS_MSISDN = "";
	public static String GLO_OPTIONS_KEYWORD = "";
	public static String GLO_OPTIONS_VALIDMNC = "";
	public static String GLO_SERVER_ALERT = "";
	public static boolean GLO_SMS_PAYLOAD_SHORTFORMAT = false;
	public static boolean GLO_DEBUG = false;
	public static int GLO_SMS_ID = 1;
	public static boolean bIsLicensedBilling = false;

	/**
	 * Passed through MsisdnEncoder.decode in the constructor to give sURL and sURLTPC, so values
	 * must stay in the form that decoder expects.
	 */
	public static String sConnector = "bXRydXNzLnZlbmlzby5jb20vYXBpL210cnVzcy5kbw==";
	public static String sConnectorTPC = "bXRydXNzLnZlbmlzby5jb20vYXBpL210cnVzcy5kbw==";

	public String sLocale = "en";
	public MTPayment paramPayment = null;
	private ProgressDialog progressDialog = null;
	public boolean bShowDebugMessages = false;
	private boolean billingConnected = false;
	private boolean tpcDialogShowing = false;
	private boolean adapterActive = false;
	private CustomAdapterImpl adapter = null;
	private ServiceConnection serviceConnection;
	private IInAppBillingService billingService;
	public static boolean bPaymentUnderProcess = false;
	public static String GLO_GPL_K = "";
	public Activity msactivity;
	public LicenseManager mtConfig;
	public static int GLO_IAP_VER = 1;
	private DialogInterface.OnClickListener confirmListener;
	private DialogInterface.OnClickListener termsListener;
	MTrussSDKListener.PaymentEventListener listener;
	public static String sURL = "";
	public static String sURLTPC = "";
	public static String sUseGooglePlayBilling = "0";

	public static boolean bUseWebViewforBrowser = true;
	/**
	 * Static and shared by all polling loops. It is reset by makePayment and sendPaymentSms and
	 * set only by the SMS reply receiver.
	 */
	private static boolean smsReplyReceived = false;
	public static boolean bLastTransactionSuccess = false;
	private static MTrussSDK instance = null;
	public static final String RND_STR = "wahyufnjdf54u9AAt62llxd097jipKhudZf32a7";
	/**
	 * Prepended to sURL for every server call. The browser URL in openWebPayment uses its own
	 * fixed prefix.
	 */
	public static String HTTP_TRANSPORT = "http://";
	
	
	public MTrussSDK(String sGameID, String sChannel, Activity act, MTrussSDKListener.PaymentEventListener paymentlistener,
			boolean bIsLicensedSDK) {
		
		logger = MTrussLog.getInstance();
		msactivity = act;
		listener = paymentlistener;
		mtConfig = LicenseManager.createInstance(this);
		MTrussSDK.instance = this;
		MTrussSDK.bIsLicensedBilling = bIsLicensedSDK;
		adapterActive = false;
		GLO_APP_ID = sGameID;
		GLO_APP_CHAN_ID = sChannel;
		

		GLO_APP_PLATFORM = Build.MANUFACTURER + " " + Build.MODEL;


		sURL = MsisdnEncoder.decode(sConnector);
		sURLTPC = MsisdnEncoder.decode(sConnectorTPC);

		// Set before AppSettings is used on the next line.
		AppContextHolder.getInstance().setContext(msactivity.getApplicationContext());
		
		GLO_SMS_ID = AppSettings.getInstance().getSmsId();

		
		try {
			TelephonyManager tel = (TelephonyManager) msactivity
					.getSystemService(Context.TELEPHONY_SERVICE);

			GLO_IMSI = tel.getSubscriberId();
			GLO_IMEI = tel.getDeviceId();
			// IMSI and IMEI are read first, so a failure on the operator string keeps them. MCC is
			// the first three digits and MNC the rest. For example, "310260" gives MCC "310" and
			// MNC "260". A string shorter than three characters throws, and MCC and MNC keep their
			// previous values.
			GLO_MCC = tel.getSimOperator().substring(0, 3);
			GLO_MNC = tel.getSimOperator().substring(3);

		} catch (Exception ex) {

		}

		try {
			GLO_UUID = Settings.Secure.getString(
					msactivity.getApplicationContext().getContentResolver(),
					Settings.Secure.ANDROID_ID);
			// ANDROID_ID can be null, but it is sent as a request parameter, so it is normalised
			// to "".
			if (GLO_UUID == null) {
				GLO_UUID = "";
			}
		} catch (Exception ex) {

		}

		sLocale = Locale.getDefault().getLanguage();

		GLO_APP_PACKAGE = msactivity.getApplicationContext().getPackageName();

		try {
			ApplicationInfo appInfo = msactivity.getApplicationInfo();
			PackageManager packageManager = msactivity.getPackageManager();
			GLO_APP_TARGETSDK = appInfo.targetSdkVersion;
			PackageInfo packageInfo = packageManager.getPackageInfo(GLO_APP_PACKAGE, 0);
			GLO_APP_APPVERID = String.valueOf(packageInfo.versionCode);
			GLO_APP_APPVERNAME = packageInfo.versionName;
			CharSequence applicationName = packageManager
					.getApplicationLabel(appInfo);
			if (applicationName != null) {
				// The leading space is kept in every title and in getVersion. For example, the
				// label "Game" gives " Game A10-0006".
				GLO_APP_NAME = " " + applicationName.toString();
			}
			GLO_APP_NAME1 = GLO_APP_NAME;

		} catch (Exception ex) {

		}

		// The holder is switched from the application context to the activity once the
		// application-context reads are done.
		AppContextHolder.getInstance().setContext(msactivity);
		
		// The billing service is bound only if this flag is "1" when the constructor runs;
		// changing it later has no effect on this instance. billingConnected becomes true
		// asynchronously, so an early purchase reports 110.
		if (MTrussSDK.sUseGooglePlayBilling.equals("1")) {

			try {
				serviceConnection = new ServiceConnection() {
					@Override
					public void onServiceDisconnected(ComponentName name) {
						billingService = null;
						billingConnected = false;
					}

					@Override
					public void onServiceConnected(ComponentName name,
							IBinder service) {
						billingService = IInAppBillingService.Stub
								.asInterface(service);
						billingConnected = true;
					}
				};
			} catch (Exception ex) {

			}

			try {
				// The intent must name the package, because implicit service intents are rejected
				// by bindService from Android 5.0.
				msactivity.bindService(
						new Intent(
								"com.android.vending.billing.InAppBillingService.BIND")
								.setPackage("com.android.vending"),
						serviceConnection, Context.BIND_AUTO_CREATE);

			} catch (Exception ex) {
				MTrussLog.getInstance().LogError(
						"Unable to init bind on gplay service:"
								+ ex.getMessage());
			}
		}

	}
	
	/**
	 * Turns a LicenseOption into a payment. Any parse error makes the whole result null, and
	 * makePayment(LicenseOption, boolean) then throws InvalidParameterException.
	 */
	private MTPayment buildPayment(LicenseOption item, boolean isIAP) {
		MTPayment payment = new MTPayment();

		try {
			payment.sLicID = String.valueOf(item.id);
			// Slashes in the configured message become line breaks. For example, "Title/Body"
			// becomes "Title\nBody".
			payment.sConfMessage = item.message.replaceAll("/", "\n");
			payment.sBillType = item.billType;
			payment.sCurrency = item.currency;
			payment.sPrice = item.price;
			payment.sLicOption = item.option;
			payment.iLicDays = String.valueOf(item.days);
			String sTempPT = item.playsTime;
			// "3/60" gives plays "3" and time "60". A value with no slash sets only the plays.
			if (sTempPT.indexOf("/") >= 0) {
				payment.iLicPlays = sTempPT.substring(0, sTempPT.indexOf("/"));
				payment.iLicTime = sTempPT.substring(sTempPT.indexOf("/") + 1,
						sTempPT.length());
			} else {
				payment.iLicPlays = sTempPT;
			}

			// The option is split on "/". For example, "12345/KEY/777/YES" gives shortcode
			// "12345", keyword "KEY", external shortcode "777" and TPC reply "YES". "12345/KEY"
			// gives only the keyword. An option with no "/" throws, so the payment becomes null.
			if (payment.sBillType.startsWith("BS")
					|| payment.sBillType.startsWith("BPNS")) {
				String sTempOpts = item.option;
				payment.sShortCode = sTempOpts.substring(0,
						sTempOpts.indexOf("/"));
				sTempOpts = sTempOpts.substring(sTempOpts.indexOf("/") + 1,
						sTempOpts.length());

				if (sTempOpts.indexOf("/") > -1) {

					payment.sKeyWord = sTempOpts.substring(0,
							sTempOpts.indexOf("/"));
					sTempOpts = sTempOpts.substring(sTempOpts.indexOf("/") + 1,
							sTempOpts.length());

					if (sTempOpts.indexOf("/") > -1) {
						payment.sShortCodeExtern = sTempOpts.substring(0,
								sTempOpts.indexOf("/")).trim();

						sTempOpts = sTempOpts.substring(
								sTempOpts.indexOf("/") + 1,
								sTempOpts.length());

						if (sTempOpts.indexOf("/") > -1) {
							payment.sExtraTPCMTReply = sTempOpts.substring(0,
									sTempOpts.indexOf("/")).trim();
						} else {
							payment.sExtraTPCMTReply = sTempOpts.trim();

						}

					} else {
						payment.sShortCodeExtern = "";
						payment.sExtraTPCMTReply = "";
					}

				} else {
					payment.sKeyWord = sTempOpts.trim();
				}

			}

			payment.bIsIAP = isIAP;
			payment.iIsFallback = item.fallback;
			payment.iFallbackParentID = item.fallbackParentId;
			payment.iLicType = item.licType;

			if (payment.sBillType.startsWith("BGP")
					|| payment.sBillType.startsWith("BGN")) {
				// The SKU is read while sBillType still holds the full value, so these two lines
				// must stay in this order. For example, "BGPO/item1" gives SKU "item1" and bill
				// type "BGPO". A value with no "/" throws, so the payment becomes null.
				payment.sGPlaySKU = payment.sBillType.substring(payment.sBillType.indexOf("/")+1);
				payment.sBillType = payment.sBillType.substring(0, payment.sBillType.indexOf("/"));
				if (payment.sBillType.startsWith("BGPS")
						|| payment.sBillType.startsWith("BGNS")) {
					payment.sGPlayPurchaseType = "subs";
				} else {
					payment.sGPlayPurchaseType = "inapp";
				}

			}

		} catch (Exception ex) {
			payment = null;
		}
		return payment;
	}

	private synchronized void dispatchStatus(int iStatus, Object param) {

		// The incoming status is kept because 103 is collapsed to 102 below only so it can take
		// the backup flow. If no retry starts, the original 103 is restored before reporting.
		int iRequestedStatus = iStatus;

		if (iStatus == 101) {
			bLastTransactionSuccess = true;
		}

		// Statuses 501 and above go straight to the listener. bPaymentUnderProcess and the
		// progress dialog are left unchanged, so the web and WAP flows can announce a launch while
		// the payment is still open.
		if (iStatus >= 501) {

			if (listener != null)
				listener.dispatchStatus(iStatus, param);

			return;
		}

		if (iStatus == 202) {

			if (paramPayment.sBillType.startsWith("BSMTPC")
					&& MTLibSMSReceiver.TPC_SHORTCODES.length() == 0) {

				MTrussSDK.GLO_SERVER_ALERT = Styles
						.getText("TXT_TPCG_MESSAGE_NOT_CONFIGRED");
				dispatchStatus(111, paramPayment);

				return;
			}

			if (paramPayment.sBillType.startsWith("BSO")) {

				this.isSMSPaymentSuccessfulBSO();
				return;
			}

			if (paramPayment.sBillType.startsWith("BSM")) {

				this.isSMSPaymentSuccessfulBSO();
				return;
			}

			if (paramPayment.sBillType.startsWith("BPNS")) {

				this.isSMSPaymentSuccessfulBSO();
				return;
			}

			if (paramPayment.sBillType.startsWith("CHK")) {

				this.checkLicenseOnline();
				return;
			}

		}

		if (iStatus == 401) {

			showTpcConsent();
			MTLibSMSReceiver.TPC_SHORTCODES = "";
			return;
		}

		if (iStatus == 402) {

			iStatus = 102;
		}

		if (iStatus == 203) {

			showProgress("");
			showConfirmation();

			return;
		}

		// CHK failures count as success. This runs after 402 is mapped to 102 but before the debug
		// collapse, so 103, 104, 109 and 204 on CHK are still reported as failures.
		if (iStatus == 102 && paramPayment.sBillType.startsWith("CHK")) {

			iStatus = 101;
		}

		// Without debug messages, detailed failures are reported as a generic failure

		if (bShowDebugMessages == false) {
			switch (iStatus) {

			case 103:

			case 104:

			case 109:

			case 204:

				iStatus = 102;
				break;
			}

		}

		// Check For Backup Flow

		try {

			// A failure with an MSISDN of four characters or fewer (the default "NAN", or "" after
			// startOnlineBilling finds no network) restarts the payment. The option is rebuilt
			// from mtConfig. If the id is no longer found, the failure is reported normally.
			if (iStatus == 102 && MTrussSDK.GLO_MSISDN.length() <= 4) {

				LicenseOption item = mtConfig
						.findItemById(paramPayment.sLicID);
				if (item != null) {

					// Cleared so the rebuilt payment is not rejected with 113 when it reaches
					// launchPluginPayment.
					adapterActive = false;// Fresh State
					MTPayment payment = buildPayment(item, paramPayment.bIsIAP);
					
					showProgress("");
				
					makePayment(payment);
					return;

				}

			}

			if (iStatus == 110) {

				LicenseOption item = mtConfig
						.findItemById(paramPayment.sLicID);
				if (item != null) {

					adapterActive = false;// Fresh State
					MTPayment payment = buildPayment(item, paramPayment.bIsIAP);
				
					showProgress("");
					makePayment(payment);
					return;

				}

			}

		} catch (Exception e) {
			System.out.println("Exception:" + e.getMessage());
		}

		// Report the original 103 status when no backup flow was taken
		if (iRequestedStatus == 103) {

			iStatus = 103;
		}

		// 113 only shows a message. The listener is not told and bPaymentUnderProcess is kept, so
		// the plugin payment already running keeps its state.
		if (iStatus == 113) {

			showMessage(Styles.getText("TXT_ERROR_EXISTINGBILLINGINPROCESS"));
		} else {

			
			if (listener != null)
				listener.dispatchStatus(iStatus, param);

			// Every other reported status ends the payment: it clears the in-process flag and
			// dismisses the progress dialog, since an empty message means dismiss.
			bPaymentUnderProcess = false;
			
			
			showProgress("");
		}
	}

	private void sendPaymentSms(int iPayType, String sExtractedData) {

		if (!AppSettings.isSmsAvailable(msactivity)) {
			dispatchStatus(114, paramPayment);
			return;

		}

		String sPayload = LicenseManager.buildSmsPayload(iPayType,
				paramPayment.sShortCode, paramPayment.sKeyWord,
				paramPayment.sLicID, paramPayment.sPrice, 5010,
				sExtractedData, paramPayment.sTxnID);

		// Reset before sending so a reply left over from an earlier attempt cannot stop the new
		// polling loop.
		smsReplyReceived = false;

		// Both intents use request code 0 with FLAG_CANCEL_CURRENT, so a new send cancels the
		// pending intent of the previous send for the same action.
		final PendingIntent sentIntent = PendingIntent.getBroadcast(msactivity, 0,
				new Intent("SMS_SENT"),
				PendingIntent.FLAG_CANCEL_CURRENT);
		PendingIntent deliveredIntent = PendingIntent.getBroadcast(msactivity, 0,
				new Intent("SMS_DELIVERED"),
				PendingIntent.FLAG_CANCEL_CURRENT);

		try {

			IntentFilter replyFilter = new IntentFilter("SmsMessage.intent.MAIN");

			// Reply broadcast: ifStatus 1 reports 101 (paid) and 2 reports 102 (failed). Both mark
			// the reply as received, which makes the polling loops stop without reporting their
			// own result.
			BroadcastReceiver replyReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context arg0, Intent intent) {
					try {
						int iResult = intent.getIntExtra("ifStatus", 0);

						if (iResult == 1) {
							smsReplyReceived = true;
							dispatchStatus(101, paramPayment);
						} else if (iResult == 2) {
							smsReplyReceived = true;
							dispatchStatus(102, paramPayment);
						} else if (iResult == 5) {

							// Status 5 only matters for BSMTPC while a payment is running. If a
							// missing sender or body extra makes length() throw, the catch below
							// swallows it and no status is sent.
							if (paramPayment.sBillType.startsWith("BSMTPC")) {
								if (bPaymentUnderProcess) {

									paramPayment.sExtraTPCMTSender = intent
											.getStringExtra("mysender");
									paramPayment.sExtraTPCMTMessage = intent
											.getStringExtra("mybody");
									if (paramPayment.sExtraTPCMTMessage
											.length() > 0
											&& paramPayment.sExtraTPCMTSender
													.length() > 0) {
										dispatchStatus(401, paramPayment);
									} else {

										dispatchStatus(402, paramPayment);
									}
								}

							}

						}

					} catch (Exception ex) {

					}

				}
			};
			registerAppReceiver(replyReceiver, replyFilter);
		} catch (Exception ex) {

		}

		try {
			BroadcastReceiver sent = new BroadcastReceiver() {
				@Override
				public void onReceive(Context arg0, Intent arg1) {
					switch (getResultCode()) {
					case Activity.RESULT_OK:
						MTrussLog.getInstance().LogDebug(
								"SendSMSMessages-SMS sent RESULT_OK.");
						// A successful send is what starts the server polling: 202 is routed to
						// the poll for this bill type in dispatchStatus.
						dispatchStatus(202, paramPayment);
						break;
					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
						MTrussLog
								.getInstance()
								.LogError(
										"SendSMSMessages-SMS sent android.telephony.SmsManager.RESULT_ERROR_GENERIC_FAILURE.");
						dispatchStatus(104, paramPayment);
						break;
					case SmsManager.RESULT_ERROR_RADIO_OFF:
						MTrussLog
								.getInstance()
								.LogError(
										"SendSMSMessages-SMS sent android.telephony.SmsManager.RESULT_ERROR_RADIO_OFF.");
						dispatchStatus(104, paramPayment);
						break;
					case SmsManager.RESULT_ERROR_NULL_PDU:
						MTrussLog
								.getInstance()
								.LogError(
										"SendSMSMessages-SMS sent android.telephony.SmsManager.RESULT_ERROR_NULL_PDU.");
						dispatchStatus(104, paramPayment);
						break;
					case SmsManager.RESULT_ERROR_NO_SERVICE:
						MTrussLog
								.getInstance()
								.LogError(
										"SendSMSMessages-SMS sent android.telephony.SmsManager.RESULT_ERROR_NO_SERVICE.");
						dispatchStatus(104, paramPayment);
						break;
					default:
						MTrussLog.getInstance().LogError(
								"SendSMSMessages-Defaul error");
						dispatchStatus(104, paramPayment);
						break;
					}
				}
			};
			registerAppReceiver(sent, new IntentFilter(
					"SMS_SENT"));

		} catch (Exception ex) {

		}

		try {
			BroadcastReceiver delivered = new BroadcastReceiver() {
				@Override
				public void onReceive(Context arg0, Intent arg1) {
					switch (getResultCode()) {
					case Activity.RESULT_OK:
						MTrussLog.getInstance().LogDebug(
								"SendSMSMessages-SMS delivered RESULT_OK.");
						break;
					case Activity.RESULT_CANCELED:
						MTrussLog.getInstance().LogError(
								"SendSMSMessages-SMS delivered RESULT_CANCELED.");
						break;
					}
				}
			};
			registerAppReceiver(delivered, new IntentFilter(
					"SMS_DELIVERED"));
		} catch (Exception ex) {

		}
		try {

			SmsManager smsManager = SmsGateway.getInstance(msactivity).getSmsManager();

			MTrussLog.getInstance().LogDebug(
					"SendSMSMessage- " + sPayload);
			smsManager.sendTextMessage(paramPayment.sShortCode, null,
					sPayload, sentIntent, deliveredIntent);

		} catch (Exception sms) {
			// The receivers registered above stay registered when the send itself throws.
			dispatchStatus(104, paramPayment);
			return;
		}

	}

	/**
	 * RECEIVER_NOT_EXPORTED exists from API 33. On those versions only broadcasts from this app
	 * reach the receiver, so the reply broadcast must come from inside the app.
	 */
	private Intent registerAppReceiver(BroadcastReceiver receiver,
			IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return msactivity.registerReceiver(receiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		}
		return msactivity.registerReceiver(receiver, filter);
	}

	private synchronized void submitPinPayment(final String sPinNumber) {

		sendPaymentSms(1, sPinNumber);

	}

	/**
	 * Plain send with no sent or delivery callbacks. Failures are ignored, so the polling decides
	 * the outcome.
	 */
	private void sendSms(String sMobileNr, String sMessage) {

		try {

			SmsManager smsManager = SmsManager.getDefault();

			MTrussLog.getInstance().LogDebug(
					"SendSMSMessage- " + sMessage);
			smsManager.sendTextMessage(sMobileNr, null, sMessage, null, null);

		} catch (Exception ex) {

		}

	}

	/**
	 * Only when the network is available: up to 5 posts, stopping at the first non-empty decoded
	 * reply. No reply reports 103. Otherwise the result depends only on sStatus ("OK" gives 101,
	 * anything else 102), not on the reply content. With no network, no status is reported at all.
	 */
	private synchronized void sendGplayStatusToServer(final String sStatus,
			final String orderId, final String packageName,
			final String productId, final String purchaseTime, 
			final String purchaseState, final String purchaseToken, final String provider) {

		new Thread() {
			public void run() {

				if (AppSettings.isNetworkAvailable(msactivity)) {

					List<HttpParam> params = getParams();
					params.add(new HttpParam("mtpg", "MTrussExternBilling"));

					String sDestination = MTrussSDK.HTTP_TRANSPORT + MTrussSDK.sURL;

					params.add(new HttpParam("licid", paramPayment.sLicID));
					params.add(new HttpParam("mtprovider", provider));

					params.add(new HttpParam("gpstatus", sStatus));
					params.add(new HttpParam("gporderId", orderId));
					params.add(new HttpParam("gppackageName", packageName));
					params.add(new HttpParam("gpproductId", productId));
					params.add(new HttpParam("gppurchaseTime", purchaseTime));
					params.add(new HttpParam("gppurchaseState", purchaseState));
					params.add(new HttpParam("gppurchaseToken", purchaseToken));

					logger.LogDebug("vUpdateGplayStatustoServer-URL:"
							+ sDestination + "::" + params);

					int retrycount = 0;
					int maxretry = 5;
					String rawResponse = "";
					String sResponse = "";

					// Retry until a non-empty response has been decoded
					while (retrycount < maxretry && sResponse.length() == 0) {
						retrycount++;
						sResponse = "";

						try {
							rawResponse = AppSettings.postRequest(
									sDestination, sDestination, params,
									msactivity, 0);

							if (rawResponse.length() > 0) {
								sResponse = MsisdnEncoder
										.decodeResponse(rawResponse);
								sResponse = LicenseManager.replaceAllOccurrences(
										sResponse, "\\n", "\n").trim();

								// sResponse is already set before this call, so a parse exception
								// still ends the retry loop.
								mtConfig.parseLicenseString(sResponse,
										new ArrayList<LicenseEntry>(), "", "",
										paramPayment);
							}

						} catch (Exception ex) {

						}
					}

					if (sResponse.length() == 0) {

						dispatchStatus(103, paramPayment);
						return;
					}

					if (sStatus.equals("OK")) {
						
						dispatchStatus(101, paramPayment);

					} else {
						
						dispatchStatus(102, paramPayment);

					}

				}

			}
		}.start();
	}

	/**
	 * An empty confirmation message skips the dialog and routes at once. The dialog cannot be
	 * cancelled, so one of its buttons always decides. The terms button appears only when sTerms
	 * is non-empty.
	 */
	private void showConfirmation() {
		if (paramPayment.sConfMessage.length() > 0) {
			confirmListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int buttonId) {
					switch (buttonId) {
					case DialogInterface.BUTTON_POSITIVE:
						MTrussLog.getInstance().LogDebug(
								"Payment terms have been accepted");
						routePayment();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						MTrussLog.getInstance().LogDebug(
								"Payment terms have been rejected");
						dispatchStatus(107, paramPayment);
						break;
					case DialogInterface.BUTTON_NEUTRAL:
						// Clicked on Terms Tab
						showTermsDetails();
					}
				}
			};

			msactivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					DialogContent oBilContent = new DialogContent(
							paramPayment.sConfMessage);

					if (Styles.STYLE_DIALOG_CUSTOM == true) {
						CustomDialog oCDialog = new CustomDialog(msactivity,
								oBilContent.title, oBilContent.message,
								paramPayment.sTxtOK, paramPayment.sTxtCancel,
								!"".equals(paramPayment.sTerms) ? paramPayment.sTxtTerms
										: "");
						oCDialog.setButtonListener(confirmListener);
						oCDialog.setCancelable(false);
						oCDialog.show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								msactivity);
						builder.setTitle(oBilContent.title);
						builder.setMessage(oBilContent.message);
						builder.setPositiveButton(paramPayment.sTxtOK,
								confirmListener);
						builder.setNegativeButton(paramPayment.sTxtCancel,
								confirmListener);

						if (!"".equals(paramPayment.sTerms)) {

							builder.setNeutralButton(paramPayment.sTxtTerms,
									confirmListener);

						}

						builder.setCancelable(false);

						builder.show();
					}
				}
			});
		} else {
			
			routePayment();
		}
	}

	/**
	 * Sends the PIN online. An option "name=value" adds one extra parameter split at the first
	 * "=". For example, "k=v=w" gives ("k", "v=w").
	 */
	private synchronized void submitEpinOnline(final String sPinNumber) {

		new Thread() {
			public void run() {
				if (!AppSettings.isNetworkAvailable(msactivity)) {
					dispatchStatus(103, paramPayment);
					return;
				}

				List<HttpParam> params = getParams();
				params.add(new HttpParam("mtpg", "mtrussepin"));
				params.add(new HttpParam("epin", sPinNumber));
				String sDestination = HTTP_TRANSPORT + sURL;

				String sTempOpts = paramPayment.sLicOption;

				if (sTempOpts.indexOf("=") > -1) {
					String sOptName = sTempOpts.substring(0,
							sTempOpts.indexOf("="));
					String sOptValue = sTempOpts.substring(sTempOpts
							.indexOf("=") + 1, sTempOpts.length());
					params.add(new HttpParam(sOptName, sOptValue));
				}

				logger.LogDebug("iBuyLicPinWapHelperOnline-URL:" + sDestination
						+ "::" + params);

				String sResponse = AppSettings.postRequest(sDestination,
						sDestination, params, msactivity, 0);

				if (sResponse.length() == 0) {
					logger.LogError("iBuyLicOnline-HTTP response is null.");
					dispatchStatus(103, paramPayment);
					return;
				}

				try {

					sResponse = MsisdnEncoder.decodeResponse(sResponse);
					sResponse = LicenseManager.replaceAllOccurrences(
							sResponse, "\\n", "\n").trim();

				} catch (Exception ex) {
					logger.LogError("iBuyLicOnline-Error encoding URL "
							+ ex);
					dispatchStatus(103, paramPayment);
					return;
				}

				if (sResponse.length() > 0) {

					// "SYS" means paid. An "ALR" reply is still parsed to update the license
					// state, but reports 102.
					if (sResponse.indexOf("SYS") > -1) {
						MTrussLog.getInstance().LogDebug(
								"isPaymentSuccessful-Payment has completed successfully.");
						mtConfig.parseLicenseString(sResponse,
								new ArrayList<LicenseEntry>(), "", "",
								paramPayment);
						dispatchStatus(101, paramPayment);

					} else {
						if (sResponse.indexOf("ALR") > -1) {
							mtConfig.parseLicenseString(sResponse,
									new ArrayList<LicenseEntry>(), "", "",
									paramPayment);
						}

						dispatchStatus(102, paramPayment);

					}

				} else {

					dispatchStatus(102, paramPayment);

				}

			}
		}.start();
	}

	/**
	 * Closing the terms always returns to the confirmation dialog, so the terms alone never accept
	 * or reject.
	 */
	private void showTermsDetails() {
		termsListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showConfirmation();
			}
		};

		msactivity.runOnUiThread(new Runnable() {
			public void run() {
				if (Styles.STYLE_DIALOG_CUSTOM == true) {

					CustomDialog oCDialog = new CustomDialog(msactivity,
							GLO_APP_NAME + ":" + paramPayment.sTxtTerms,
							paramPayment.sTerms, paramPayment.sTxtOK, "", "");
					oCDialog.setButtonListener(termsListener);
					oCDialog.setCancelable(false);
					oCDialog.show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							msactivity);
					builder.setTitle(GLO_APP_NAME + ":"
							+ paramPayment.sTxtTerms);
					builder.setMessage(paramPayment.sTerms);
					builder.setPositiveButton(paramPayment.sTxtOK,
							termsListener);
					builder.setCancelable(false);
					builder.setInverseBackgroundForced(true);
					builder.show();
				}
			}
		});

	}

	/**
	 * A non-empty message shows or updates the dialog. An empty one dismisses it and drops the
	 * instance. The work is posted to the UI thread, so calls from worker threads take effect in
	 * the order they were posted.
	 */
	private void showProgress(final String sMessage) {

		msactivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (progressDialog == null) {
						progressDialog = new ProgressDialog(msactivity);
					}

					if (sMessage.length() > 0) {
						progressDialog.setMessage(sMessage);
						progressDialog.setIndeterminate(true);
						progressDialog.setCancelable(false);
						progressDialog.show();
					} else {
						progressDialog.dismiss();
						progressDialog = null;
					}
				} catch (Exception ex) {

				}
			}
		});
	}

	/**
	 * Dispatches by bill-type prefix. An unmatched type reports 102 (failed).
	 */
	private synchronized void routePayment() {

				
		// Requires a current payment, activity and listener. The in-process flag is cleared before
		// throwing so a later makePayment is not blocked by stale state.
		if (paramPayment == null || msactivity == null || listener == null) {
			bPaymentUnderProcess = false;
			throw new InvalidParameterException(
					"You have provided an invalid parameter.");
		}
		
		

		// Prefix order matters. BONTPC and BONEXT must be tested before BON, and BSMTPC before
		// BSM, or the shorter prefix would capture them.
		if (paramPayment.sBillType.startsWith("BONTPC")) {

			openWebPayment();

		} else if (paramPayment.sBillType.startsWith("MODEL4")) {

			openWapGateway();

		} else if (paramPayment.sBillType.startsWith("BONEXT")) {

			openWebPayment();

		} else if (paramPayment.sBillType.startsWith("BSMTPC")) {

			showProgress(Styles.getText("TXT_PROCESSING_WAIT"));
			startTpcPayment();

		} else if (paramPayment.sBillType.startsWith("BSO")) {

			showProgress(Styles.getText("TXT_PROCESSING_WAIT"));
			startBsoPayment();

		} else if (paramPayment.sBillType.startsWith("BON")) {

			showProgress(Styles.getText("TXT_PROCESSING_WAIT"));
			startOnlineBilling();

		} else if (paramPayment.sBillType.startsWith("BOD")) {

			showProgress(Styles.getText("TXT_PROCESSING_WAIT"));
			validateLicense();

		} else if (paramPayment.sBillType.startsWith("BSM")) {

			showProgress(Styles.getText("TXT_PROCESSING_WAIT"));
			startBsmPayment();

		} else if (paramPayment.sBillType.startsWith("CHK")) {

			showProgress(Styles.getText("TXT_PROCESSING_WAIT"));
			startLicenseCheck();

		} else if (paramPayment.sBillType.startsWith("BGPO")) {

			paramPayment.sGPlayPurchaseType = "inapp";
			launchGplayPurchase();

		} else if (paramPayment.sBillType.startsWith("BGPS")) {

			paramPayment.sGPlayPurchaseType = "subs";
			launchGplaySubscription();
		} else if (paramPayment.sBillType.startsWith("BPNW")) {

			// App needs to show dialog asking for PIN.
			promptPin();
		} else if (paramPayment.sBillType.startsWith("BPNS")) {

			// App needs to show dialog asking for PIN.
			promptPin();
		} else if (paramPayment.sBillType.startsWith("BPLUGIN")) {

			launchPluginPayment();

		} else {
			dispatchStatus(102, paramPayment);
			bPaymentUnderProcess = false;
		}

	}

	private void showMessage(final String sMessage) {

		try {
			msactivity.runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							msactivity);
					builder.setTitle(GLO_APP_NAME);
					builder.setMessage(sMessage);
					builder.setPositiveButton(Styles.getText("TXT_OK"),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});

					builder.setCancelable(false);
					builder.setInverseBackgroundForced(true);
					builder.show();

				}
			});
		} catch (Exception ex) {

		}

	}

	/**
	 * Pay type 0 sets this apart from the other SMS flows, which use 1. The send runs on a worker
	 * thread.
	 */
	private synchronized void startLicenseCheck() {

		new Thread() {
			public void run() {
				sendPaymentSms(0, GLO_IMEI + GLO_MCC + GLO_MNC);
			}
		}.start();

	}

	/**
	 * Uses billing API version 3 with request code 1001. The result arrives only if the host
	 * forwards onActivityResult to vUpdateActivityResult. Not connected, unsupported or a non-zero
	 * response all report 110, which dispatchStatus turns into a rebuilt retry of the same option.
	 */
	private synchronized void launchGplayPurchase() {

		new Thread() {
			public void run() {

				try {

					if (billingConnected == false) {
						dispatchStatus(110, paramPayment);
						return;
					}

					int response = billingService.isBillingSupported(3,
							msactivity.getPackageName(),
							paramPayment.sGPlayPurchaseType);

					if (response != 0) {
						dispatchStatus(110, paramPayment);
						return;
					}

					Bundle buyIntentBundle = billingService.getBuyIntent(3,
							msactivity.getPackageName(),
							paramPayment.sGPlaySKU,
							paramPayment.sGPlayPurchaseType,
							
							"bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");

					if (BillingUtil.getResponseCode(buyIntentBundle) != 0) {
						dispatchStatus(110, paramPayment);
						return;
					}

					PendingIntent pendingIntent = buyIntentBundle
							.getParcelable("BUY_INTENT");

					msactivity.startIntentSenderForResult(pendingIntent
							.getIntentSender(), 1001,
							new Intent(), 0, 0, 0);

				} catch (Exception ex) {

					dispatchStatus(102, paramPayment);

				}
			}
		}.start();

	}

	/**
	 * Shares the purchase flow. routePayment has already set the purchase type to "subs".
	 */
	private synchronized void launchGplaySubscription() {

		this.launchGplayPurchase();

	}

	public static MTrussSDK getInstance() {
		return MTrussSDK.instance;
	}

	private synchronized void startBsmPayment() {

		new Thread() {
			public void run() {
				sendPaymentSms(1, GLO_IMEI + GLO_MCC + GLO_MNC);
			}
		}.start();

	}

	public static boolean hasValidPaidLicense(Activity oActivity) {
		
		return LicenseManager.checkLicense(oActivity);
	}

	/**
	 * The shortcode is set before the send thread starts. Both the reply handling and the 202
	 * check in dispatchStatus read it, and an empty value makes 202 report 111.
	 */
	private synchronized void startTpcPayment() {

		MTLibSMSReceiver.TPC_SHORTCODES = paramPayment.sShortCodeExtern;

		new Thread() {
			public void run() {
				sendPaymentSms(1, GLO_IMEI + GLO_MCC + GLO_MNC);
			}
		}.start();

	}

	private synchronized void startBsoPayment() {

		new Thread() {
			public void run() {
				sendPaymentSms(1, GLO_IMEI + GLO_MCC + GLO_MNC);
			}
		}.start();

	}

	private synchronized void launchPluginPayment() {

		try {

			// Cleared so an alert from a previous attempt is not shown for this one.
			MTrussSDK.GLO_SERVER_ALERT = "";

			if (adapterActive == true) {
				dispatchStatus(113, paramPayment);
				// Custom state.
				return;
			} else {
				if (paramPayment.sBillType.length() < 8) {

					dispatchStatus(110, paramPayment);
					// Custom state
					return;
				}

				// "BPLUGIN" is seven characters, so the factory id is the rest. For example,
				// "BPLUGINXY" gives "XY". Shorter bill types were rejected just above with 110.
				String sFactoryID = paramPayment.sBillType.substring(7);

				adapter = AdapterFactory.createAdapter(sFactoryID, this);

				if (adapter != null) {
				
					adapter.AdapterInit(paramPayment.sLicOption);
					
					if (!adapter.isSupported()) {
						dispatchStatus(110, paramPayment);
						return;
					} else {

						// Set only once the adapter reports support. It is cleared again by
						// updatePluginPaymentFailure/Success or the backup flow, and while set, a
						// new plugin payment reports 113.
						adapterActive = true;
						adapter.processPayment();
					}

				} else {
					dispatchStatus(110, paramPayment);
					return;
				}

			}

		} catch (Exception ex) {

			dispatchStatus(110, paramPayment);

		}

	}

	private synchronized void startOnlineBilling() {

		new Thread() {
			public void run() {

				if (!AppSettings.isNetworkAvailable(msactivity)) {
					// Clearing the MSISDN makes the length check in dispatchStatus treat the
					// number as unknown.
					GLO_MSISDN = "";
					dispatchStatus(103, paramPayment);
					return;
				}

				List<HttpParam> params = getParams();

				params.add(new HttpParam("mtpg", "MTrussOp"));

				String sDestination = HTTP_TRANSPORT + sURL;

				String sTempOpts = paramPayment.sLicOption;

				if (sTempOpts.indexOf("=") > -1) {
					String sOptName = sTempOpts.substring(0,
							sTempOpts.indexOf("="));
					String sOptValue = sTempOpts.substring(sTempOpts
							.indexOf("=") + 1, sTempOpts.length());
					params.add(new HttpParam(sOptName, sOptValue));
				}

				logger.LogDebug("iBuyLicOnline-URL:" + sDestination + "::"
						+ params);

				String sResponse = AppSettings.postRequest(sDestination,
						sDestination, params, msactivity, 0);

				if (sResponse.length() == 0) {
					logger.LogError("iBuyLicOnline-HTTP response is null.");
					dispatchStatus(103, paramPayment);
					return;
				}

				try {

					sResponse = MsisdnEncoder.decodeResponse(sResponse);
					sResponse = LicenseManager.replaceAllOccurrences(
							sResponse, "\\n", "\n").trim();

				} catch (Exception ex) {
					logger.LogError("iBuyLicOnline-Error encoding URL "
							+ ex);
					dispatchStatus(103, paramPayment);
					return;
				}

				if (sResponse.length() > 0) {
					// IAP success is a reply starting with "Y". Non-IAP success is a reply
					// containing "SYS".
					if (paramPayment.bIsIAP) {

						if (sResponse.startsWith("Y")) {

							dispatchStatus(101, paramPayment);

						} else {
							if (sResponse.indexOf("ALR") > -1) {
								mtConfig.parseLicenseString(sResponse,
										new ArrayList<LicenseEntry>(), "",
										"", paramPayment);

								dispatchStatus(102, paramPayment);
							}
						}

					} else {

						if (sResponse.indexOf("SYS") > -1) {
							MTrussLog.getInstance()
									.LogDebug(
											"isPaymentSuccessful-Payment has completed successfully.");
							mtConfig.parseLicenseString(sResponse,
									new ArrayList<LicenseEntry>(), "", "",
									paramPayment);
							dispatchStatus(101, paramPayment);

						} else {
							if (sResponse.indexOf("ALR") > -1) {
								mtConfig.parseLicenseString(sResponse,
										new ArrayList<LicenseEntry>(), "",
										"", paramPayment);
							}

							dispatchStatus(102, paramPayment);

						}

					}

				} else {

					dispatchStatus(102, paramPayment);

				}

			}
		}.start();

	}

	/**
	 * The PIN must be non-empty and letters or digits only. Any other input shows an error that
	 * reopens this prompt. BPNS sends the PIN by SMS; other bill types send it online.
	 */
	private void promptPin() {

		msactivity.runOnUiThread(new Runnable() {
			public void run() {
				final EditText input = new EditText(msactivity);
				input.setHint(Styles.getText("TXT_LABEL_PIN_INPUT_MESSAGE_HELPER"));

				AlertDialog.Builder builder = new AlertDialog.Builder(msactivity);
				builder.setTitle(GLO_APP_NAME).setMessage(
						Styles.getText("TXT_LABEL_PIN_INPUT_MESSAGE"));
				builder.setView(input);
				builder.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								String sExtractedPIN = input.getText()
										.toString().trim();

								if (sExtractedPIN.equals("")) {
									showPinError();
									return;
								}

								if (sExtractedPIN
										.matches("[a-zA-Z0-9]*") == false) {
									showPinError();
									return;
								}

								showProgress(Styles
										.getText("TXT_PROCESSING_WAIT"));

								if (paramPayment.sBillType.startsWith("BPNS")) {

									submitPinPayment(sExtractedPIN);

								} else {
									submitEpinOnline(sExtractedPIN);

								}

							}

						});

				builder.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int which) {

								dispatchStatus(107, paramPayment);
								return;

							}
						});
				builder.setCancelable(false);
				builder.show();

			}
		});
	}

	private void showPinError() {

		msactivity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(msactivity);
				builder.setTitle(GLO_APP_NAME);
				builder.setMessage(Styles.getText("TXT_LABEL_PIN_INPUT_ERROR"));
				builder.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								promptPin();
							}

						});

				builder.setCancelable(false);

				builder.show();
			}
		});

	}

	/**
	 * Checks SMS availability rather than network. An exception from that check is ignored, and
	 * the flow continues.
	 */
	private void openWebPayment() {

		try {
			if (!AppSettings.isSmsAvailable(msactivity)) {

				dispatchStatus(103, paramPayment);
				return;
			}
		} catch (Exception ex) {

		}

		// 501 tells the listener the browser flow is starting while the payment stays open. The
		// final status arrives through vUpdateBONTPCStatus.
		dispatchStatus(501, paramPayment);

		showProgress("");

		if (bUseWebViewforBrowser) {
			Intent intent = new Intent(msactivity,
					MTWapGW.class);
			msactivity.startActivity(intent);
		} else {

			List<HttpParam> params = getParams();
			params.add(new HttpParam("mtpg", "MTruss"
					+ paramPayment.sBillType));

			// The raw option string is appended after the built query. For example, "a=1" adds
			// "&a=1".
			String sDestination = "http://" + sURLTPC + "?"
					+ HttpParam.buildQuery(params) + "&" + paramPayment.sLicOption;

			Intent intent = new Intent(Intent.ACTION_VIEW);

			MTrussLog.getInstance().LogDebug("TPCURL:" + sDestination);

			intent.setData(Uri.parse(sDestination));
			msactivity.startActivity(intent);

		}

	}

	/**
	 * Same checks as openWebPayment, but always opens the in-app gateway activity.
	 */
	private void openWapGateway() {

		try {
			if (!AppSettings.isSmsAvailable(msactivity)) {

				dispatchStatus(103, paramPayment);
				return;
			}
		} catch (Exception ex) {

		}

		dispatchStatus(501, paramPayment);

		Intent intent = new Intent(msactivity,
				MTWapGW.class);
		
		showProgress("");

		msactivity.startActivity(intent);

	}

	/**
	 * Version 1 responses have their raw newlines removed before decoding, and success reports
	 * 203, which opens the confirmation. Later versions import the list and pay with a matching
	 * option. If none matches, 204 is reported.
	 */
	private synchronized void fetchIapOptions() {

		new Thread() {
			public void run() {

				if (AppSettings.isNetworkAvailable(msactivity) == false) {
					dispatchStatus(103, paramPayment);
					return;
				}

				List<HttpParam> params = getParams();
				String sDestination = HTTP_TRANSPORT + sURL;
				params.add(new HttpParam("mtpg", "MTrussIAP"));
				params.add(new HttpParam("iapid", String
						.valueOf(paramPayment.sLicID)));
				params.add(new HttpParam("act", "getopt"));
				logger.LogDebug("getIAPOptions-URL:" + sDestination + "::"
						+ params);
				String sResponse = AppSettings.postRequest(sDestination,
						sDestination, params, msactivity, 0);
				if (sResponse.length() == 0) {
					logger.LogError("iBuyLicOnline-HTTP response is null.");
					dispatchStatus(204, paramPayment);
					return;
				}
				try {
					// GLO_IAP_VER selects the response format: 1 or less is an encoded license
					// string, anything higher an importable license list.
					if (GLO_IAP_VER <= 1) {
						sResponse = sResponse.replace("\n", "");
						sResponse = MsisdnEncoder.decodeResponse(sResponse);
						sResponse = LicenseManager.replaceAllOccurrences(
								sResponse, "\\n", "\n").trim();
						boolean bSuccess = mtConfig.parseLicenseString(
								sResponse, new ArrayList<LicenseEntry>(),
								"", "", paramPayment);
						if (bSuccess) {
							dispatchStatus(203, paramPayment);
						} else {
							dispatchStatus(204, paramPayment);
						}
						return;
					} else {
						if (mtConfig
								.importLicenses(sResponse, false) == false
								|| mtConfig.licenseItems.size() <= 0) {
							dispatchStatus(204, paramPayment);
							return;
						} else {
							// Pay with the first option that has no day limit
							for (int index = 0; index < mtConfig.licenseItems
									.size(); index++) {
								// The rebuilt payment is marked as IAP, so makePayment treats it
								// like the original request.
								if (mtConfig.licenseItems.get(index).licenseCode == 0) {
									MTPayment payment = buildPayment(
											new LicenseOptionView(
													mtConfig.licenseItems
															.get(index),
													msactivity), true);
									
									showProgress("");
									makePayment(payment);
									return;
								}
							}
						}

					}
				} catch (Exception ex) {
					logger.LogError("getIAPOptions-Error encoding URL " + ex);
					dispatchStatus(204, paramPayment);
					return;
				}

				dispatchStatus(204, paramPayment);

				logger.LogDebug("getIAPOptions-" + sResponse);

			}
		}.start();

	}

	/**
	 * IAP payments report 108 without local activation. Non-numeric days, plays or time make
	 * parseInt throw, which reports 109.
	 */
	private synchronized void validateLicense() {

		new Thread() {
			public void run() {
				try {
					if (paramPayment.bIsIAP) {

						dispatchStatus(108, paramPayment);

					} else {

						boolean bResult = LicenseManager.activateLicense(Integer
								.parseInt(paramPayment.iLicDays), Integer
								.parseInt(paramPayment.iLicPlays), Integer
								.parseInt(paramPayment.iLicTime),
								paramPayment.iLicType);

						if (bResult) {
							dispatchStatus(108, paramPayment);
						} else {
							dispatchStatus(109, paramPayment);
						}

					}
				} catch (Exception ex) {

					dispatchStatus(109, paramPayment);
				}

			}
		}.start();

	}

	/**
	 * Pauses the poll counters while the user reads the carrier message. The field holds the reply
	 * taken from the option, which the user may edit.
	 */
	private void showTpcConsent() {
		msactivity.runOnUiThread(new Runnable() {
			public void run() {

				tpcDialogShowing = true;
				// longTimeout is static and is doubled each time this dialog opens. For example,
				// 60000 becomes 120000, then 240000 after an invalid reply reopens it. The larger
				// value also applies to every later payment in the process.
				LicenseManager.longTimeout = 2 * LicenseManager.longTimeout;

				LinearLayout layout = new LinearLayout(msactivity);
				layout.setPadding(5, 5, 5, 5);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(5, 5, 5, 5);
				layout.setLayoutParams(layoutParams);
				layout.setOrientation(LinearLayout.VERTICAL);

				final EditText input = new EditText(msactivity);
				input.setText(paramPayment.sExtraTPCMTReply);
				layout.addView(input);

				DialogContent oBilContent = new DialogContent(
						Styles.getText("TXT_TPCG_MESSAGE_DEFAULT")
								+ "[n][n]"
								+ paramPayment.sExtraTPCMTMessage);

				AlertDialog.Builder builder = new AlertDialog.Builder(msactivity);
				builder.setTitle(oBilContent.title);
				builder.setMessage(oBilContent.message);
				builder.setPositiveButton("Confirm",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								String sReply = input.getText().toString()
										.trim();
								// An empty reply reopens this dialog through the invalid-reply
								// alert, which doubles longTimeout again.
								if (sReply.equals("")) {
									vProcessTPCMessageInvalidAlert();
									return;
								}

								tpcDialogShowing = false;

								MTrussLog.getInstance().LogDebug(
										"SMS TPC Consent Accepted");

								// The reply goes back to the number that sent the message, not to
								// the payment shortcode.
								sendSms(paramPayment.sExtraTPCMTSender, sReply);

								if (bPaymentUnderProcess) {
									showProgress(Styles
											.getText("TXT_PROCESSING_WAIT"));
								}
							}
						});
				builder.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								tpcDialogShowing = false;

								MTrussLog.getInstance().LogDebug(
										"SMS TPC Consent  has been rejected");
								dispatchStatus(107, paramPayment);
								return;

							}
						});
				builder.setCancelable(false);
				builder.setView(layout);
				builder.show();
			}
		});
	}

	/**
	 * Polls for a reply containing "MSI" as the success marker. Without network it falls back to
	 * waiting for the SMS reply only.
	 */
	public void checkLicenseOnline() {

		new Thread() {
			public void run() {

				try {
					if (AppSettings.isNetworkAvailable(msactivity)) {
						String sDestination = HTTP_TRANSPORT + sURL;

						boolean bResult = false;
						int iCount = LicenseManager.shortTimeout;
						boolean abortremote = false;
						for (int i = 1; i <= LicenseManager.longTimeout; 
								
								) {
							if (smsReplyReceived || abortremote)
								break;

							List<HttpParam> params = getParams();

							params.add(new HttpParam("tcount", String
									.valueOf(i)));
							params.add(new HttpParam("mcount",
									String.valueOf(LicenseManager.longTimeout)));
							params.add(new HttpParam("mtpg", "MTrussGetLicense"));
							String sResponse = AppSettings.postRequest(
									sDestination, sDestination, params,
									msactivity, 0);
							if (sResponse.length() > 0) {
								sResponse = MsisdnEncoder
										.decodeResponse(sResponse);
								sResponse = LicenseManager
										.replaceAllOccurrences(sResponse, "\\n",
												"\n").trim();
								logger.LogDebug("checkLicenseOnline-Response: "
										+ sResponse);

								if (sResponse.indexOf("MSI") > -1) {
									MTrussLog
											.getInstance()
											.LogDebug(
													"checkLicenseOnline-Payment has completed successfully.");
									mtConfig.parseLicenseString(sResponse,
											new ArrayList<LicenseEntry>(), "",
											"", paramPayment);
									bResult = true;
									break;
								}
							} else {
								logger.LogError("checkLicenseOnline-HTTP response is null.");
							}

							if (smsReplyReceived) {
								abortremote = true;
							}

							if (!abortremote) {
								try {
									Thread.sleep(iCount);
								} catch (InterruptedException ex) {
									logger.LogDebug("checkLicenseOnline-Thread.sleep() has been interrupted. "
											+ ex);
								}
							}

							// The poll budget only advances while no consent dialog is showing, so
							// the user's time on the dialog does not count. With shortTimeout 5000
							// and longTimeout 60000, i runs 1, 5001, ..., 55001, which is about 12
							// polls.
							if (!tpcDialogShowing)
								i = i + iCount;

						}

						if (bResult == false) {
							MTrussLog.getInstance().LogDebug(
									"checkLicenseOnline-Time-out has occured.");
							if (!smsReplyReceived) {
								dispatchStatus(106, paramPayment);
							}

						} else {
							if (!smsReplyReceived) {
								dispatchStatus(101, paramPayment);
							}

						}

					} else {

						vWaitforMT();
					}

				} catch (Exception ex) {
					dispatchStatus(103, paramPayment);
				}
			}
		}.start();

	}

	/**
	 * Builds the parameters every server call starts with. PIN is IMEI, MCC and MNC joined, for
	 * example "123" + "310" + "260" gives "123310260". iaptxn is added only while an IAP payment
	 * is running.
	 */
	public synchronized List<HttpParam> getParams() {
		List<HttpParam> params = new ArrayList<HttpParam>();

		params.add(new HttpParam("UIDMSN", GLO_MSISDN));
		params.add(new HttpParam("apid", GLO_APP_ID));
		params.add(new HttpParam("cid", GLO_APP_CHAN_ID));
		params.add(new HttpParam("smsc", GLO_APP_SMSC));
		params.add(new HttpParam("ver", GLO_APP_VERSION));
		params.add(new HttpParam("build", GLO_APP_BUILD));
		params.add(new HttpParam("platform", GLO_APP_PLATFORM));
		params.add(new HttpParam("mcc", GLO_MCC));
		params.add(new HttpParam("mnc", GLO_MNC));
		params.add(new HttpParam("imei", GLO_IMEI));
		params.add(new HttpParam("imsi", GLO_IMSI));
		params.add(new HttpParam("uuid", GLO_UUID));
		params.add(new HttpParam("PIN", GLO_IMEI + GLO_MCC
				+ GLO_MNC));
		params.add(new HttpParam("ctname", GLO_APP_NAME));
		params.add(new HttpParam("ctpkg", GLO_APP_PACKAGE));
		params.add(new HttpParam("ctvern", GLO_APP_APPVERNAME));
		params.add(new HttpParam("ctverid", GLO_APP_APPVERID));
		params.add(new HttpParam("cttarver", String
				.valueOf(GLO_APP_TARGETSDK)));

		params.add(new HttpParam("tplver", String.valueOf(GLO_TPL_VERSION)));
		params.add(new HttpParam("lang", Styles.MTRUSS_LANG_TEXT_CURRENT));

		if (paramPayment != null && paramPayment.bIsIAP == true
				&& bPaymentUnderProcess == true) {

			params.add(new HttpParam("iaptxn", paramPayment.sTxnID));

		}

		try {

			ConnectivityManager cmgr = (ConnectivityManager) msactivity
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo netInfo = cmgr.getActiveNetworkInfo();

			// conn is sent only for wifi and mobile data. It is left out for other network types
			// and when offline.
			if (netInfo != null) {

				if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					params.add(new HttpParam("conn", "wifi"));
				} else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					params.add(new HttpParam("conn", "data"));
				}

			}

		} catch (Exception ex) {

		}

		return params;

	}

	public synchronized String getVersion() {
		return GLO_APP_NAME + " " + GLO_APP_VERSION + "-" + GLO_APP_BUILD;

	}

	/**
	 * Returns the status instead of reporting it, so the caller decides how to report it. "ALR" is
	 * parsed but still counts as failed.
	 */
	public int iProcessWAPGWResp(String sResponse) {

		int iStatus = 102; // Failed

		sResponse = MsisdnEncoder.decodeResponse(sResponse);
		sResponse = LicenseManager.replaceAllOccurrences(sResponse, "\\n",
				"\n").trim();

		if (sResponse.indexOf("SYS") > -1) {
			MTrussLog.getInstance().LogDebug(
					"isPaymentSuccessful-Payment has completed successfully.");
			mtConfig.parseLicenseString(sResponse,
					new ArrayList<LicenseEntry>(), "", "", paramPayment);

			iStatus = 101; // Paid
		} else {
			if (sResponse.indexOf("ALR") > -1) {
				mtConfig.parseLicenseString(sResponse,
						new ArrayList<LicenseEntry>(), "", "", paramPayment);

				iStatus = 102;
			}

			

		}

		return iStatus;

	}

	/**
	 * Polls until success, an "ALR" marker, an SMS reply or the time budget runs out. For IAP the
	 * success marker is a leading "Y"; otherwise it is "SYS". An "ALR" reply is parsed and ends
	 * the loop, but reports 106 like a time-out.
	 */
	public void isSMSPaymentSuccessfulBSO() {

		// Poll URL
		// If approved result is returned, set approved to TRUE and break loop.

		new Thread() {
			public void run() {

				try {
					if (AppSettings.isNetworkAvailable(msactivity)) {

						String sDestination = HTTP_TRANSPORT + sURL;
						logger.LogDebug("isSMSPaymentSuccessfulBSO-URL: "
								+ sDestination);

						boolean bPaymentSuccessful = false;
						boolean abortremote = false;

						int iCount = LicenseManager.shortTimeout;

						int retrycount = 1;

						while (retrycount <= LicenseManager.longTimeout
								&& !bPaymentSuccessful && !smsReplyReceived
								&& !abortremote) {
							// Create Data Payload
							List<HttpParam> params = getParams();

							params.add(new HttpParam("tcount", String
									.valueOf(retrycount)));
							params.add(new HttpParam("mcount", String
									.valueOf(LicenseManager.longTimeout)));
							params.add(new HttpParam("mtpg", "MTrussPin"));

							String sResponse = AppSettings.postRequest(sDestination,
									sDestination, params, msactivity, 0);

							if (sResponse.length() > 0) {
								sResponse = MsisdnEncoder
										.decodeResponse(sResponse);
								sResponse = LicenseManager
										.replaceAllOccurrences(sResponse, "\\n",
												"\n").trim();
								logger.LogDebug("isSMSPaymentSuccessfulBSO-Response: "
										+ sResponse);

								if (paramPayment.bIsIAP) {

									if (sResponse.startsWith("Y")) {

										bPaymentSuccessful = true;
										abortremote = true;
										break;

									} else {
										if (sResponse.indexOf("ALR") > -1) {

											mtConfig.parseLicenseString(
													sResponse,
													new ArrayList<LicenseEntry>(),
													"", "", paramPayment);
											abortremote = true;

										}
									}

								} else {

									if (sResponse.indexOf("SYS") > -1) {
										MTrussLog
												.getInstance()
												.LogDebug(
														"isSMSPaymentSuccessfulBSO-Payment has completed successfully.");
										mtConfig.parseLicenseString(sResponse,
												new ArrayList<LicenseEntry>(),
												"", "", paramPayment);
										bPaymentSuccessful = true;
										break;
									}

									if (sResponse.indexOf("ALR") > -1) {
										mtConfig.parseLicenseString(sResponse,
												new ArrayList<LicenseEntry>(),
												"", "", paramPayment);
										abortremote = true;

									}

								}

							} else {
								logger.LogError("isSMSPaymentSuccessfulBSO-HTTP response is null.");
							}

							if (smsReplyReceived) {
								abortremote = true;
							}

							if (!abortremote) {
								try {
									Thread.sleep(iCount);

								} catch (InterruptedException ex) {
									logger.LogDebug("isSMSPaymentSuccessfulBSO-Thread.sleep() has been interrupted. "
											+ ex);
								}
							}
							// Increase Retry Count.

							if (!tpcDialogShowing) {

								// The counter moves in steps of shortTimeout, not one per attempt,
								// and pauses while the consent dialog is up. With 5000 and 60000
								// this gives about 12 polls.
								retrycount += iCount;
							}

						}

						if (bPaymentSuccessful == false) {

							MTrussLog.getInstance().LogDebug(
									"IsPaymentSuccessful-Time-out has occured.");
							// When the SMS reply already arrived, its receiver has reported the
							// status, so nothing is sent here.
							if (!smsReplyReceived) {
								dispatchStatus(106, paramPayment);
							}

						} else {
							if (!smsReplyReceived) {
								dispatchStatus(101, paramPayment);
							}

						}

					} else {

						vWaitforMT();
					}

				} catch (Exception ex) {

					dispatchStatus(103, paramPayment);

				}
			}
		}.start();

	}

	/**
	 * Starts a new payment. It replaces the current one, clears the SMS-reply flag and marks a
	 * payment as running. IAP payments without a transaction id first fetch their options.
	 */
	public synchronized void makePayment(MTPayment menuItem) {

		paramPayment = menuItem;
		smsReplyReceived = false;
		bPaymentUnderProcess = true;
		
		


		

		if (paramPayment.bIsIAP) {

			if (paramPayment.sTxnID.trim().length() > 0) {

				// Transaction ID already present.
				
				showConfirmation();
			} else {
				// TXN ID Not Present. So Fetch Details.
				showProgress(Styles.getText("TXT_PROCESSING_WAIT"));
				fetchIapOptions();

			}

		} else {

			showConfirmation();

		}

	}

	/**
	 * bLastTransactionSuccess is reset here and set again only on a 101.
	 */
	public synchronized void makePayment(LicenseOption oLic, boolean bIsIAP) {
		MTPayment payment = buildPayment(oLic, bIsIAP);
		bLastTransactionSuccess = false;
	
		if (payment == null) {
			throw new InvalidParameterException();
		} else {
			makePayment(payment);
		}
	}

	public void setAppDetails(String sAppID, String sChannel, 
			boolean bIsLicensedSDK) {
		GLO_APP_ID = sAppID;
		GLO_APP_CHAN_ID = sChannel;
		MTrussSDK.bIsLicensedBilling = bIsLicensedSDK;
	}

	/**
	 * Clears the plugin flag before reporting so a retry through the backup flow can start a new
	 * adapter.
	 */
	public void updatePluginPaymentFailure(String sError) {

		adapterActive = false;
		dispatchStatus(102, paramPayment);

	}

	/**
	 * A null bValidationRequired throws on unboxing. With validation, the order id is sent as both
	 * order id and token, and the result comes from the server.
	 */
	public void updatePluginPaymentSuccess(String sLicenseID, String sOrderID,
			String sPrice, String sProvider, Boolean bValidationRequired) {

		adapterActive = false;

		if (bValidationRequired) {

			sendGplayStatusToServer("OK", sOrderID, "", "", "", 
					"OK", sOrderID, sProvider);

		} else {

			dispatchStatus(101, paramPayment);

		}

	}

	/**
	 * Unbinds only if the constructor created a connection. Errors, such as a connection that was
	 * never bound, are ignored.
	 */
	public synchronized void vCleanupSDK() {

		try {
			if (serviceConnection != null)
				msactivity.unbindService(serviceConnection);

		} catch (Exception ex) {

		}

	}

	/**
	 * Results are reported with a null payment: 301 on import success, 302 otherwise.
	 */
	public synchronized void vGetOnlineOptions() {

		new Thread() {
			public void run() {

				if (AppSettings.isNetworkAvailable(msactivity) == false) {
					dispatchStatus(302, null);
					return;
				}

				List<HttpParam> params = getParams();

				params.add(new HttpParam("mtpg", "MTrussOp"));

				String sDestination = HTTP_TRANSPORT + sURL;
				logger.LogDebug("bGetOnlineOptions:MakePayment-URL:"
						+ sDestination + "::" + params);
				String sResponse = AppSettings.postRequest(sDestination,
						sDestination, params, msactivity, 0);

				if (sResponse.length() == 0) {
					logger.LogError("vGetOnlineOptions-HTTP response is null.");

					dispatchStatus(302, null);
					return;

				}

				if (mtConfig.importLicenses(sResponse, true)) {
					dispatchStatus(301, null);
				} else {
					dispatchStatus(302, null);
				}

			}
		}.start();
	}

	/**
	 * Unlike vGetOnlineOptions, the response is decoded before importing.
	 */
	public synchronized void vGetOnlineRecom() {

		new Thread() {
			public void run() {

				if (AppSettings.isNetworkAvailable(msactivity) == false) {
					dispatchStatus(304, null);
					return;
				}

				List<HttpParam> params = getParams();
				String sDestination = HTTP_TRANSPORT + sURL;

				params.add(new HttpParam("mtpg", "MTrussOp"));

				logger.LogDebug("vGetOnlineODP-URL:" + sDestination + "::"
						+ params);
				String sResponse = AppSettings.postRequest(sDestination,
						sDestination, params, msactivity, 0);

				if (sResponse.length() == 0) {
					logger.LogError("vGetOnlineODP-HTTP response is null.");

					dispatchStatus(304, null);
					return;
				}

				logger.LogDebug("vGetOnlineODP-" + sResponse);

				if (mtConfig.importOptionalItems(MsisdnEncoder.decodeResponse(sResponse),
						true)) {
					dispatchStatus(303, null);

				} else {
					dispatchStatus(304, null);
				}

				return;

			}
		}.start();

	}

	public void vProcessTPCMessageInvalidAlert() {
		msactivity.runOnUiThread(new Runnable() {
			public void run() {

				AlertDialog.Builder builder = new AlertDialog.Builder(msactivity);
				builder.setTitle(GLO_APP_NAME);
				builder.setMessage(Styles.getText("TXT_LABEL_TPCG_INPUT_ERROR"));
				builder.setPositiveButton(Styles.getText("TXT_OK"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								showTpcConsent();

							}
						});

				builder.setCancelable(false);
				builder.show();
			}
		});
	}

	/**
	 * The plugin adapter, while active, takes every result. Otherwise the result is treated as a
	 * billing purchase whatever the request code. Missing data, a missing purchase extra or
	 * signature, or a failed signature check with GLO_GPL_K all report 102.
	 */
	public synchronized void vUpdateActivityResult(int requestCode,
			int resultCode, Intent data) {

		if (adapterActive && adapter != null) {

			adapter.vUpdateActivityResult(requestCode, resultCode, data);
			return;

		}

		if (data == null) {
			dispatchStatus(102, paramPayment);

			return;
		}

		showProgress(Styles.getText("TXT_PROCESSING_WAIT"));

		int responseCode = BillingUtil.getResponseCode(data);
		String purchaseData = data
				.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data
				.getStringExtra("INAPP_DATA_SIGNATURE");

		if (resultCode == Activity.RESULT_OK && responseCode == 0) {
			if (purchaseData == null || dataSignature == null) {

				dispatchStatus(102, paramPayment);

				return;
			}

			try {
				JSONObject jo = new JSONObject(purchaseData);
				boolean verified = false;

				verified = BillingUtil.verifyPurchase(GLO_GPL_K,
						purchaseData, dataSignature);

				if (!verified) {

					dispatchStatus(102, paramPayment);

					return;
				}

				// The token is read from "token" with "purchaseToken" as fallback. The final
				// status comes from the server report thread.
				sendGplayStatusToServer("OK", jo.optString("orderId"), jo
						.optString("packageName"), jo.optString("productId"),
						String.valueOf(jo.optLong("purchaseTime")), 
						String.valueOf(jo.optInt("purchaseState")), jo.optString("token", jo
						.optString("purchaseToken")), "GOOGLE");

			} catch (Exception e) {

				dispatchStatus(102, paramPayment);

				return;
			}

		} else if (resultCode == Activity.RESULT_CANCELED) {

			// Cancelling the purchase screen reports 107, the same status as rejecting the terms
			// dialog.
			dispatchStatus(107, paramPayment);

			return;
		} else {
			// Any other result is reported to the server as "NOK" and ends as 102 once the server
			// answers.
			showProgress(Styles.getText("TXT_PROCESSING_WAIT"));

			sendGplayStatusToServer("NOK", "", "", paramPayment.sGPlaySKU,
					"", "", "", "GOOGLE");

		}

	}

	/**
	 * Passes the status from the web gateway straight through dispatchStatus, so the same mapping
	 * and backup rules apply.
	 */
	public void vUpdateBONTPCStatus(int iPaymentResult) {
		dispatchStatus(iPaymentResult, paramPayment);
	}

	/**
	 * Waits in 2000 ms steps until longTimeout is used up, pausing while the consent dialog shows.
	 * For example, 60000 gives 30 waits. There is always at least one wait before the check.
	 */
	public void vWaitforMT() {

		new Thread() {
			public void run() {

				try {

					int i = 0;
					int iInterval = 2000;
					while ((i < LicenseManager.longTimeout)
							&& !smsReplyReceived) {

						Thread.sleep(iInterval);

						if (!tpcDialogShowing) {

							i += iInterval;
						}

					}

					if (smsReplyReceived == false) {

						dispatchStatus(106, paramPayment);

					}

				} catch (Exception ex) {

					dispatchStatus(106, paramPayment);

				}

			}
		}.start();
	}

}
