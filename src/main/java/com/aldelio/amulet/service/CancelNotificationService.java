/*
 * Cancels the message notification shown by GcmIntentService when the service is started with a
 * "dismiss" extra, running the work on the IntentService worker thread.
 */
package com.aldelio.amulet.service;

import android.app.IntentService;
import android.content.Intent;

public class CancelNotificationService extends IntentService {

    public CancelNotificationService() {
        super("CancelNotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only whether the "dismiss" extra is present matters; its string value is never read
        // beyond the null check.
        String action = intent.getExtras().getString("dismiss");
        if (action!=null) {
            // Cancel the notification.
            GcmIntentService.cancelNotification(this, GcmIntentService.NOTIFICATION_ID_MESSAGE);
        }
    }
}
