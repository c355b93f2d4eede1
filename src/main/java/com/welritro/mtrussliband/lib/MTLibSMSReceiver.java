package com.welritro.mtrussliband.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.welritro.mtrussliband.core.LicenseManager;

/**
 * Reads incoming SMS: a message from a third-party short code under way is handed to the SDK
 * as it is (ifStatus 5); any other is read as a licence reply (ifStatus 1 activated, 2 nothing to
 * activate). Replies that are not this app's are left alone.
 */
public class MTLibSMSReceiver extends BroadcastReceiver {

    /**
     * Matched by substring, so a sender that is part of any listed code also matches.
     */
    public static String TPC_SHORTCODES = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null) {
            return;
        }
        for (SmsMessage message : messages) {
            String sender = message.getOriginatingAddress();
            String body = message.getMessageBody();
            Intent status = new Intent("SmsMessage.intent.MAIN");
            // Limited to this app's own package, so other apps never receive the message content.
            status.setPackage(context.getPackageName());
            if (TPC_SHORTCODES.length() > 0 && sender != null && TPC_SHORTCODES.contains(sender)) {
                status.putExtra("ifStatus", 5);
                status.putExtra("mysender", sender);
                status.putExtra("mybody", body);
            } else {
                int result = LicenseManager.parseSmsReply(sender, body, context);
                // Only results 1 and 2 are broadcast. Any other result sends nothing for this
                // message.
                if (result != 1 && result != 2) {
                    continue;
                }
                status.putExtra("ifStatus", result);
            }
            context.sendBroadcast(status);
        }
    }
}
