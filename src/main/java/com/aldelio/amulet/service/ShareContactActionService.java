/*
 * Acts on a phone number from a notification: CALL_DATA starts a call and SAVE_DATA opens the
 * contact screen to create an entry for that number. Both paths read the "phone" and
 * "notificationid" extras, start an activity from the application context as a new task, and then
 * cancel the notification with that id.
 */
package com.aldelio.amulet.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

public class ShareContactActionService extends IntentService{
    
	public static final String LOG_TAG = ShareContactActionService.class.getSimpleName();
    /**
     * Looked up again in each handler before use.
     */
    private NotificationManager mNotificationManager;
    
    private static final String ACTION_SAVE_DATA = "SAVE_DATA";
    private static final String ACTION_CALL_DATA = "CALL_DATA";
    
	public ShareContactActionService() {
		super("ShareContactActionService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.e(LOG_TAG,"onHandleIntent");
         // A null intent or an unknown action is only logged.
         if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CALL_DATA.equals(action)) {
               Log.e(LOG_TAG,"ACTION_CALL_DATA ACTION : "+action);
               String contact=intent.getStringExtra("phone");
               // Defaults to 0 when the extra is absent, in which case the notification with id 0
               // is cancelled.
               int notificationid=intent.getIntExtra("notificationid", 0);
               callHim(contact,notificationid);
            }
            else if(ACTION_SAVE_DATA.equals(action)){
            	 Log.e(LOG_TAG,"ACTION_SAVE_DATA ACTION : "+action);
            	 String contact=intent.getStringExtra("phone");
            	 int notificationid=intent.getIntExtra("notificationid", 0);
                 saveHim(contact,notificationid);
 
            }
            else
            {
            	Log.e(LOG_TAG,"else ACTION : "+action);
            }
         }else{
        	 Log.e(LOG_TAG,"intent is null");
         }
	}

	private void callHim(String contact,int notificationid) {

		Log.e(LOG_TAG,"saveHim");
		   Log.e(LOG_TAG,"random callHim "+notificationid);
		

		   // ACTION_CALL dials immediately rather than opening the dialer, and it needs the
		   // CALL_PHONE permission.
		   Intent callIntent = new Intent(Intent.ACTION_CALL);
	    
			   Log.d(LOG_TAG, "calling number : " + contact ); //added for debugging purposes
			   
			   callIntent.setData(Uri.parse("tel:"+ contact)); //setting the contact details using Uri.parse
	    
	    //Sets the additional flags
				   callIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY); 
				   callIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK); 
				   // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a
				   // non-activity context such as this service.
				   callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			   getApplicationContext().startActivity(callIntent);

			    
			    mNotificationManager= (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.cancel(notificationid);
				


		   
	}

	private void saveHim(String contact,int notificationid) {
		Log.e(LOG_TAG,"callHim");
		Log.e(LOG_TAG,"random saveHim "+notificationid);
	

		// The tel: URI identifies the number, and EXTRA_FORCE_CREATE set to true goes straight to
		// the create form; the name field is prefilled with the number itself.
		Intent intentsave = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, 
                  Uri.parse("tel:"+contact)); 
           
          Log.e(LOG_TAG,"3");
          intentsave.putExtra(ContactsContract.Intents.Insert.NAME, contact);
          intentsave.putExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, true);
          
          intentsave.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY); 
          intentsave.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK); 
          intentsave.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
         
		  getApplicationContext().startActivity(intentsave);
		  
		  
		  mNotificationManager= (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		  mNotificationManager.cancel(notificationid);
		  
	}
	
}
