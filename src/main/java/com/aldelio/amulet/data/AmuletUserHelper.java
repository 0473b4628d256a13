/*
 * Stores the signed-in user's profile and assorted app state as key/value entries in one private
 * SharedPreferences file, and keeps a lazily built in-memory AmuletUser copy of the profile keys.
 * getUser builds that copy from the stored keys on first use and then hands back the same object.
 * Both saveUserToPreferences overloads and setConformedMobileNumber write profile keys and then
 * null the copy, so the next getUser rereads the file. The remaining setters and getters keep
 * separate values that getUser never reads: pending phone, verification code, string coordinates,
 * counters, a string set and a Gson-serialized navigation model. Every write goes through commit,
 * which writes synchronously.
 */
package com.aldelio.amulet.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.aldelio.amulet.model.AmuletUser;
import com.aldelio.amulet.retro.model_item.LeftNavModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class AmuletUserHelper {

    /**
     * Eager singleton created at class load; the private constructor leaves getInstance as the
     * only way to reach it, so the cached user below is shared by every caller.
     */
    private static AmuletUserHelper instance = new AmuletUserHelper();

    private final String LOG_TAG =AmuletUserHelper.class.getSimpleName();
    /**
     * Cached profile; null means the next getUser must rebuild it from preferences. The writers
     * that change profile keys reset it to null.
     */
    private AmuletUser amuletUser = null;


    private AmuletUserHelper(){

    }

    public static AmuletUserHelper getInstance(){
        return instance;
    }



    /**
     * Returns the cached user, building it on the first call or after a writer has reset the
     * cache. Missing keys fall back to defaults: userid -1, empty strings, coordinates 0,
     * phoneVerified false and professionalHelp true. The same object is returned each time until
     * it is invalidated, so a caller that changes it changes what later callers see.
     */
    public AmuletUser getUser(Context context) {

        if (amuletUser == null) {

            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences("AmuletAppPreferencesPrivate", Context.MODE_PRIVATE);

            AmuletUser tempUser = new AmuletUser();
            tempUser.setUserid(prefs.getLong("userid", -1));
            tempUser.setImageUrl(prefs.getString("imageUrl", ""));
            tempUser.setName(prefs.getString("name", ""));
            tempUser.setLocation(prefs.getString("location", ""));
            // Coordinates are kept as floats and widened back to double, so only about seven
            // significant digits survive; for example, 12.345678901 comes back as roughly
            // 12.345679.
            tempUser.setLatitude((double)prefs.getFloat("latitude", 0));
            tempUser.setLongitude((double)prefs.getFloat("longitude",0));
            tempUser.setPhoneNumber(prefs.getString("phoneNumber", ""));
            tempUser.setPhoneVerified(prefs.getBoolean("phoneVerified", false));
            tempUser.setSystemTags(prefs.getString("systemTags", ""));
            tempUser.setEmail(prefs.getString("email", ""));
            tempUser.setExpertizeAreas(prefs.getString("expertizeAreas", ""));
            tempUser.setProfession(prefs.getString("profession", ""));
            tempUser.setProfessionalHelp(prefs.getBoolean("professionalHelp", true));
            tempUser.setSessiontoken(prefs.getString("sessionToken", ""));
            Log.d(LOG_TAG, "read from preference: " + tempUser.getLatitude() + " - " +
                    tempUser.getLongitude() + " - "
            + tempUser.getLocation());
            // Assigned only after every field is filled, so the cache never holds a partly built
            // user.
            amuletUser = tempUser;
        }
        return  amuletUser;
    }

    /**
     * Full profile write: parses the JSON with AmuletUser.getFromJson and writes each profile key
     * that getUser reads, replacing any earlier values.
     */
    public void saveUserToPreferences(Context context, String strUser) {

        SharedPreferences.Editor editor = context.getApplicationContext()
                .getSharedPreferences("AmuletAppPreferencesPrivate", Context.MODE_PRIVATE).edit();
        AmuletUser user = AmuletUser.getFromJson(strUser);
        editor.putLong("userid", user.getUserid());
        editor.putString("imageUrl", user.getImageUrl());
        editor.putString("name", user.getName());
        editor.putString("location", user.getLocation());
        // A missing coordinate is stored as 0, which getUser cannot tell apart from a real zero; a
        // present one is narrowed to float.
        Float fLatitude = user.getLatitude() == null ? 0: user.getLatitude().floatValue();
        Float fLongitude = user.getLongitude() == null ? 0: user.getLongitude().floatValue();
        editor.putFloat("latitude", fLatitude);
        editor.putFloat("longitude", fLongitude);
        editor.putString("phoneNumber", user.getPhoneNumber());
        editor.putString("email", user.getEmail());
        editor.putString("expertizeAreas", user.getExpertizeAreas());
        editor.putString("profession", user.getProfession());
        editor.putBoolean("professionalHelp", user.isProfessionalHelp());
        editor.putString("sessionToken", user.getSessiontoken());
        editor.putBoolean("phoneVerified", user.isPhoneVerified());
        editor.putString("systemTags", user.getSystemTags());
        Log.e("djre", " phoneVerified " + user.isPhoneVerified());
        // commit finishes the disk write before returning. The cache is reset only afterward, so a
        // later getUser reads the new values.
        editor.commit();
        editor.clear();

        amuletUser = null;

    }

    /**
     * Partial profile update: only phone, verification flag, expertise, professional-help flag,
     * location, coordinates and system tags are written. Userid, name, email, image, profession
     * and session token keep whatever was stored before.
     */
    public void saveUserToPreferences(Context context, String strPhone, boolean bPhoneVerified, String strExpertise,
                                      boolean bProfHelp,
                                      String strLocation,
                                      double lati,
                                      double longi,
                                      String sysTags) {

        SharedPreferences.Editor editor = context.getApplicationContext()
                .getSharedPreferences("AmuletAppPreferencesPrivate", Context.MODE_PRIVATE).edit();
        editor.putString("phoneNumber", strPhone);
        editor.putBoolean("phoneVerified", bPhoneVerified);
        Log.e("djre", "test3: phoneVerified pref"+bPhoneVerified);
        editor.putString("expertizeAreas", strExpertise);
        editor.putBoolean("professionalHelp", bProfHelp);
        editor.putString("location", strLocation);
        // Casting to float drops precision the same way as in the full save.
        editor.putFloat("latitude", (float) lati);
        editor.putFloat("longitude", (float) longi);
        editor.putString("systemTags", sysTags);
        Log.d(LOG_TAG, "write preference from args : " + strPhone + " - " +
                strExpertise + " - " + bProfHelp + " - " + strLocation + " - " +
                lati + " - " + longi);

        Log.e("djre", "write preference from args : " + strPhone + " - " +
                strExpertise + " - " + bProfHelp + " - " + strLocation + " - " +
                lati + " - " + longi);
        editor.commit();
        editor.clear();

        // Resets the cache so getUser picks up these partial changes merged with the untouched
        // keys.
        amuletUser = null;

    }

    /**
     * Keeps a pending number under its own key, apart from the profile phone, so the cached user
     * is left alone.
     */
    public void setMobileNumber(Context context,String mobileNumber) {

         SharedPreferences.Editor editor = context.getApplicationContext()
                 .getSharedPreferences("AmuletAppPreferencesPrivate", Context.MODE_PRIVATE).edit();

        editor.putString("temporary_phone", mobileNumber);
        editor.commit();
    }

    public void setIsWaitingForSms(Context context,boolean isWaitingForSms) {

        SharedPreferences.Editor editor = context.getApplicationContext()
                .getSharedPreferences("AmuletAppPreferencesPrivate", Context.MODE_PRIVATE).edit();

        editor.putBoolean("IsWaitingForSms", isWaitingForSms);
        editor.commit();
    }

    public boolean getIsWaitingForSms(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences("AmuletAppPreferencesPrivate", Context.MODE_PRIVATE);
        return prefs.getBoolean("IsWaitingForSms", false);
    }

    public String getMobileNumber(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences("AmuletAppPreferencesPrivate", Context.MODE_PRIVATE);
        // Null when no pending number was ever saved.
        return prefs.getString("temporary_phone", null);
    }

    public void setverifCode(Context context, String code) {

        SharedPreferences.Editor editor = context.getApplicationContext()
                .getSharedPreferences("AmuletAppPreferencesPrivate", Context.MODE_PRIVATE).edit();

        editor.putString("temporary_code", code);
        editor.commit();
    }

    public String getverifCode(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences("AmuletAppPreferencesPrivate", Context.MODE_PRIVATE);
        // Unlike the phone getters, this returns an empty string, not null, when no code was
        // saved.
        return prefs.getString("temporary_code", "");
    }
    /**
     * Writes the confirmed number under its own key and also as the profile phone in one commit.
     * It then resets the cache, so getUser shows the new number.
     */
    public void setConformedMobileNumber(Context context,String mobileNumber) {

        SharedPreferences.Editor editor = context.getApplicationContext()
                .getSharedPreferences("AmuletAppPreferencesPrivate", Context.MODE_PRIVATE).edit();

        editor.putString("conformed_phone", mobileNumber);
        editor.putString("phoneNumber", mobileNumber);
        editor.commit();
        editor.clear();
        amuletUser = null;
    }

    public String getConformedMobileNumber(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences("AmuletAppPreferencesPrivate", Context.MODE_PRIVATE);
        return prefs.getString("conformed_phone", null);
    }

    public void setAllSystemTags(Context context,String allSysTags) {

        SharedPreferences.Editor editor = context.getApplicationContext()
                .getSharedPreferences("AmuletAppPreferencesPrivate", Context.MODE_PRIVATE).edit();

        editor.putString("all_system_tags", allSysTags);
        editor.commit();
    }

    public String getAllSystemTags(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences("AmuletAppPreferencesPrivate", Context.MODE_PRIVATE);
        return prefs.getString("all_system_tags", null);
    }

    /**
     * String coordinates kept under keys separate from the float profile coordinates; getUser does
     * not read them.
     */
    public void setLatLong(Context context,String lat,String lng) {

        SharedPreferences.Editor editor = context.getApplicationContext()
                .getSharedPreferences("AmuletAppPreferencesPrivate", Context.MODE_PRIVATE).edit();
        editor.putString("slatitude", lat);
        editor.putString("slongitude", lng);
        editor.commit();
    }

    public String getLat(Context context){
        SharedPreferences prefs=context.getApplicationContext().getSharedPreferences("AmuletAppPreferencesPrivate",Context.MODE_PRIVATE);
        return prefs.getString("slatitude",null);
    }
    public String getLong(Context context){
        SharedPreferences prefs=context.getApplicationContext().getSharedPreferences("AmuletAppPreferencesPrivate",Context.MODE_PRIVATE);
        return prefs.getString("slongitude",null);
    }

    /**
     * Location string under a key separate from the profile location that getUser reads.
     */
    public void setuserLocation(Context context,String location) {

        SharedPreferences.Editor editor = context.getApplicationContext()
                .getSharedPreferences("AmuletAppPreferencesPrivate", Context.MODE_PRIVATE).edit();
        editor.putString("slocation", location);
        editor.commit();
    }


    public String getLocation(Context context){
        SharedPreferences prefs=context.getApplicationContext().getSharedPreferences("AmuletAppPreferencesPrivate",Context.MODE_PRIVATE);
        return prefs.getString("slocation",null);
    }

    /**
     * Copies the list into a HashSet before storing, so duplicates are dropped and order is lost;
     * for example, ["a", "b", "a"] is saved as {a, b}.
     */
    public void setActLater(Context context,ArrayList<String> reslater) {

        SharedPreferences.Editor editor = context.getApplicationContext()
                .getSharedPreferences("AmuletAppPreferencesPrivate", Context.MODE_PRIVATE).edit();
        Set<String> set = new HashSet<String>();
        set.addAll(reslater);

        editor.putStringSet("reslater", set);
        editor.commit();
    }

    public Set<String> getActLater(Context context){

        SharedPreferences prefs=context.getApplicationContext().getSharedPreferences("AmuletAppPreferencesPrivate",Context.MODE_PRIVATE);
        // Null when no set was ever saved.
        return  prefs.getStringSet("reslater",null);
    }

    public void setRequestCount(Context context,int requestcount) {

        SharedPreferences.Editor editor = context.getApplicationContext()
                .getSharedPreferences("AmuletAppPreferencesPrivate", Context.MODE_PRIVATE).edit();
        editor.putInt("requestcount", requestcount);
        editor.commit();
    }

    public int getRequestCount(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences("AmuletAppPreferencesPrivate", Context.MODE_PRIVATE);
        // Zero when the count was never stored.
        return prefs.getInt("requestcount",0);
    }

    public void setLoderCount(Context context,int loadercount) {

        SharedPreferences.Editor editor = context.getApplicationContext()
                .getSharedPreferences("AmuletAppPreferencesPrivate", Context.MODE_PRIVATE).edit();
        editor.putInt("loadercount", loadercount);
        editor.commit();
    }

    public int getLoaderCount(Context context)
    {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("AmuletAppPreferencesPrivate", Context.MODE_PRIVATE);
        return prefs.getInt("loadercount",0);
    }

    /**
     * Stores the int as given; getLoader returns 0 until this has been called.
     */
    public void enableLoader(Context context,int eable) {

        SharedPreferences.Editor editor = context.getApplicationContext()
                .getSharedPreferences("AmuletAppPreferencesPrivate", Context.MODE_PRIVATE).edit();
        editor.putInt("enable", eable);
        editor.commit();
    }

    public int getLoader(Context context)
    {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("AmuletAppPreferencesPrivate", Context.MODE_PRIVATE);
        return prefs.getInt("enable",0);
    }
    /**
     * Serializes the whole model to JSON with Gson and stores it as a single string.
     */
    public void setLeftNavItems(Context context,LeftNavModel leftNavModel) {

        Gson gson = new Gson();

        //for converting object to JSon value
        String json = gson.toJson(leftNavModel);

        SharedPreferences.Editor editor = context.getApplicationContext()
                .getSharedPreferences("AmuletAppPreferencesPrivate", Context.MODE_PRIVATE).edit();
        editor.putString("leftNav", json.toString());
        editor.commit();
    }

    public LeftNavModel getLeftNavItems(Context context) {
        Gson gson = new Gson();

        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences("AmuletAppPreferencesPrivate", Context.MODE_PRIVATE);
        // Before any save the default is an empty string, for which Gson.fromJson returns null, so
        // callers get null.
        String json = prefs.getString("leftNav", "");
        LeftNavModel leftNavModel = gson.fromJson(json, LeftNavModel.class);

        if (leftNavModel == null) {
            return null;
        } else {
            return leftNavModel;
        }
    }
}
