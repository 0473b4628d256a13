package com.aldelio.amulet.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

/**
 * check the network status on alarms
 */
public class NetworkAlarmService extends IntentService {
    private static final String LOG_TAG = "NetworkAlarmService";

    private static final String ACTION_RESPOND_LATER_With_Alarm = "respond_later_action_alarm";
    private static final String ACTION_RESPONDED_With_Alarm = "responded_action_alarm";


    public NetworkAlarmService() {
        super("NetworkAlarmService");
    }



    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            boolean internetStatus =intent.getBooleanExtra("internet_status",false);
            Log.e(LOG_TAG, " ANDROCID: onHandleIntent received : " + internetStatus);
            notifyNetworkStatus(internetStatus);
        }
    }



    /**
     * Builds the sync intent for the internet status; it is not broadcast.
     *
     * @param status whether the internet is available
     */
    private void notifyNetworkStatus(boolean status) {
        Intent intentSync = new Intent();
        intentSync.setAction("com.amulet.syncData");
        intentSync.putExtra("IsSynced", status);
        Log.e(LOG_TAG, " ANDROCID isSynced networkp  " + status);
    }
}
