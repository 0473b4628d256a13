package com.aldelio.amulet.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

import com.aldelio.amulet.data.AmuletUserHelper;
import com.aldelio.amulet.utility.Constants;

/**
 * Picks the phone verification code out of an incoming SMS and hands it to HttpService, which
 * passes it on to the profile screen. Only acts while the app waits for a code.
 */
public class SmsReceiver extends BroadcastReceiver {

    public static String TAG = SmsReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!AmuletUserHelper.getInstance().getIsWaitingForSms(context)) {
            return;
        }

        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null) {
            return;
        }
        for (SmsMessage sms : messages) {
            // A part in a format the platform cannot read comes back as null.
            if (sms == null) {
                continue;
            }
            String sender = sms.getDisplayOriginatingAddress();
            String body = sms.getMessageBody();
            // The sender may come with a country prefix such as "+".
            if (sender == null || body == null || !sender.endsWith(Constants.SMS_ORIGIN)) {
                continue;
            }
            int index = body.indexOf(Constants.OTP_DELIMITER);
            if (index != -1) {
                String otp = body.substring(index + Constants.OTP_DELIMITER.length()).trim();
                Log.e(TAG + " ANDROCID ", "otp received by sms");

                Intent httpIntent = new Intent(context, HttpService.class);
                httpIntent.putExtra("otp_send", otp);
                context.startService(httpIntent);
            }
        }
    }
}
