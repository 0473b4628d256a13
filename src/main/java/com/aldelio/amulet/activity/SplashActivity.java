/*
 * Splash screen that records the device's approximate location and decides which screen opens
 * next. onCreate takes a network location fix, reverse-geocodes it into a place string, and starts
 * a thread that waits two seconds before routing. After the wait the thread opens the request list
 * for a user with a session token, or the login screen otherwise. onResume saves the coordinates
 * and place through AmuletUserHelper. onStart opens a Branch session on the launching intent's
 * data. A link whose shareType is "request" opens the shared request directly and sets
 * ifBranchDeepLink, so the timer does not also open the request list.
 */
package com.aldelio.amulet.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.aldelio.amulet.R;
import com.aldelio.amulet.data.AmuletUserHelper;
import com.aldelio.amulet.model.AmuletUser;
import com.aldelio.amulet.service.AppLocationService;
import com.aldelio.amulet.utility.Utility;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class SplashActivity extends Activity {

    private Context context =this;

    private AppLocationService appLocationService;
    private Geocoder geocoder;
    /**
     * latitude, longitude and location are all set in onCreate before onResume stores them.
     */
    private Double latitude;
    private Double longitude;
    private String location;
    private List<Address> addressList;
    /**
     * Loaded in onResume and read later by both the timer thread and the Branch callback to decide
     * whether the user is signed in.
     */
    AmuletUser user;

    public static final String LOG_TAG = SplashActivity.class.getSimpleName();

    /**
     * Written by the Branch callback and read by the timer thread; a true value stops the timer
     * from opening the request list for a signed-in user.
     */
    boolean ifBranchDeepLink=false;


    @Override
    protected void onResume() {
        super.onResume();


        user = AmuletUserHelper.getInstance().getUser(this);
        // String.valueOf turns the coordinates into text, so a missing fix is stored as "0.0".
        AmuletUserHelper.getInstance().setLatLong(context,String.valueOf(latitude),String.valueOf(longitude));
        AmuletUserHelper.getInstance().setuserLocation(context,location);

    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ifBranchDeepLink=false;
        Fabric.with(this, new Crashlytics());
        Utility.initImageLoader(this);

        setContentView(R.layout.activity_splash);
        ActionBar bar = getActionBar();
        bar.hide();


        appLocationService = new AppLocationService(
                context);

        geocoder = new Geocoder(context, Locale.getDefault());
        // A fix from the network provider only; if none is available, the else branch stores zero
        // coordinates and "Not Available".
        Location nwLocation = appLocationService
                .getLocation(LocationManager.NETWORK_PROVIDER);

        if (nwLocation != null) {
            latitude = nwLocation.getLatitude();
            longitude = nwLocation.getLongitude();
            try{
                // At most one address is requested, and only the first is used.
                addressList = geocoder.getFromLocation(latitude, longitude, 1);

                if(addressList.size() != 0) {
                    String city = addressList.get(0).getLocality();
                    String country = addressList.get(0).getCountryName();

                    // Produces "City, Country", or just the country when the address has no
                    // locality. An empty result list stores "", and a geocoder IOException stores
                    // "Not Available".
                    if(city==null){
                        location = country;
                    }else{
                        location = city + ", " + country;
                    }
                }else {
                    location = "";
                }
            }catch(IOException e){
                location = "Not Available";
                e.printStackTrace();
                Log.e(LOG_TAG,e.getMessage());
            }
        } else {
            latitude=0.0;
            longitude=0.0;
            location = "Not Available";
        }

        // The routing code sits in finally, so it still runs if the sleep is interrupted.
        Thread timerThread = new Thread() {
            public void run() {
                try {
                    sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {

                    // Signed in means a stored user with a non-empty session token.
                    if(user != null && !Utility.isNullOrEmpty(user.getSessiontoken())) {

                        if(!ifBranchDeepLink) {
                            Intent intent = new Intent(getApplicationContext(), ListRequestsActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }else{
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }

            }
        };
        timerThread.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


    }

    /**
     * Copies the app's database file from under the data directory to Download.db at the root of
     * external storage, but only when that directory is writable; any exception is swallowed.
     */
    private void exportDB(){

        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();
            FileChannel source = null;
            FileChannel destination = null;
            String currentDBPath = "//data//com.aldelio.amulet//databases//amulet.db";
            String backupDBPath = "/Download.db";
            File currentDB = new File(data, currentDBPath);
            File backupDB = new File(sd, backupDBPath);
            if (sd.canWrite()) {
                source = new FileInputStream(currentDB).getChannel();
                destination = new FileOutputStream(backupDB).getChannel();
                destination.transferFrom(source, 0, source.size());
                source.close();
                destination.close();
                Log.e("databse ","amulet :  "+backupDBPath.toString());
            }
        } catch (Exception e) {
        }
        
    }


    @Override
    public void onStart() {
        super.onStart();

        Branch branch = Branch.getInstance();
        // The session is opened on every start with the current intent's data, so the callback
        // sees whichever link launched or last re-entered the activity.
        branch.initSession(new Branch.BranchReferralInitListener(){
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {

                    try {
                        // A missing shareType becomes "", so only links whose shareType is exactly
                        // "request" are routed here.
                        String shareType=((referringParams.has("shareType"))?"" + referringParams.get("shareType"):"") ;
                        if (shareType.equals("request")) {
                            ifBranchDeepLink=true;
                            if(user != null && !Utility.isNullOrEmpty(user.getSessiontoken())){

                                String requestId = ""+ referringParams.get("requestId");
                                Log.i("request id ",""+requestId);
                                String userId = String.valueOf(AmuletUserHelper.getInstance().getUser(SplashActivity.this).getUserid());

                                Intent intent;
                                // This equals is true only when the link's user_id is a JSON
                                // string matching the current user's id. For example, a user with
                                // id 42 and "user_id":"42" gets UserPostSingleViewActivity, while
                                // a numeric 42 or another user's id gets UserListActivity.
                                if(userId.equals(referringParams.get("user_id"))){
                                    intent = new Intent(SplashActivity.this,UserPostSingleViewActivity.class);
                                }else{
                                    intent = new Intent(SplashActivity.this,UserListActivity.class);
                                }

                                // JSONObject.get throws on a missing key, and parseLong throws on
                                // a non-numeric id; either exception lands in the catch below.
                                // Only "image" is optional.
                                intent.putExtra("requestId", Long.parseLong(requestId));
                                intent.putExtra("request", ""+ referringParams.get("request"));
                                intent.putExtra("tags", ""+ referringParams.get("tags"));
                                intent.putExtra("urgency", ""+ referringParams.get("urgency"));
                                intent.putExtra("actions", ""+ referringParams.get("actions"));
                                intent.putExtra("user", ""+ referringParams.get("user"));
                                intent.putExtra("user_id", ""+ referringParams.get("user_id"));
                                if (referringParams.has("image")) {
                                    intent.putExtra("image", ""+referringParams.get("image"));
                                }
                                intent.putExtra("location", ""+ referringParams.get("location"));
                                intent.putExtra("is_closed", ""+referringParams.get("is_closed"));
                                intent.putExtra("is_deleted", ""+referringParams.get("is_deleted"));
                                intent.putExtra("create_date", ""+referringParams.get("create_date"));
                                intent.putExtra("update_date", ""+referringParams.get("update_date"));
                                intent.putExtra("server_id", ""+referringParams.get("server_id"));
                                intent.putExtra("user_image",""+referringParams.get("user_image"));
                                intent.putExtra("user_phone",""+referringParams.get("user_phone"));
                                intent.putExtra("phoneVerified",""+referringParams.get("phoneVerified"));
                                startActivity(intent);
                            }else {
                                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                startActivity(intent);
                            }
                            // The splash closes after either a request screen or the login screen
                            // has been started.
                            finish();
                        }
                    }catch (Exception e){
                        // a link that cannot be read routes nobody, so the timer routes as without one
                        ifBranchDeepLink=false;
                        e.printStackTrace();
                    }

                    //params are the deep linked params associated with the link that the user clicked before showing up
                } else {
                    // When Branch reports an error, routing happens right away using the same
                    // signed-in rule as the timer.
                    if(user != null && !Utility.isNullOrEmpty(user.getSessiontoken())) {
                        Intent intent = new Intent(getApplicationContext(), ListRequestsActivity.class);
                        startActivity(intent);
                        finish();
                    }else{
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                    Log.i("MyApp", error.getMessage());
                }
            }
        }, getIntent().getData(), this);
    }

    /**
     * Replacing the stored intent lets the next onStart pass the new link's data to Branch.
     */
    @Override
    public void onNewIntent(Intent intent) {
        this.setIntent(intent);
    }
}
