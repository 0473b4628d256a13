package com.aldelio.amulet.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

/**
 * This an intentservice class which rebroadcasts a received OTP
 */
public class HttpService extends IntentService{

    public static String TAG = HttpService.class.getSimpleName();
    public HttpService() {
        super(HttpService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String message =intent.getStringExtra("otp_send");
            Log.e(TAG + " ANDROCID ", "onHandleIntent received otp");
            verifyOtp(message);
        }
    }

    /**
     * this function sends the otp back to interested party as a broadcast
     *
     * @param message the OTP as a string value
     */
    private void verifyOtp(String message) {
        Intent intentOTP = new Intent();
        intentOTP.setAction("com.amulet.otpBroadcast");
        intentOTP.setPackage(getPackageName());
        Log.e(TAG + " ANDROCID ", "sms service otp received");
        intentOTP.putExtra("myotpbroadcast", message);
        Log.e(TAG + " ANDROCID HTTPSERVICE", " otp broadcast");
        sendBroadcast(intentOTP);

    }
}
