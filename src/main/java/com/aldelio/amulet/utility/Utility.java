/*
 * Stateless static helpers: null-tolerant number parsing, timestamp and relative-date formatting,
 * image display through Universal Image Loader and Picasso, fonts from assets, network and
 * keyboard helpers, list sizing and OneSignal tagging. The only state they share is the
 * ImageLoader singleton. initImageLoader configures it, and displayImage and displayLargeImage use
 * it, so initImageLoader must run first. The parse helpers go through isNullOrEmpty and return the
 * caller's default instead of throwing.
 */
package com.aldelio.amulet.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;
import com.aldelio.amulet.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.json.JSONException;
import org.json.JSONObject;

public class Utility {

    private static final String LOG_TAG = Utility.class.getSimpleName();
    public static final String DATE_FORMAT = "dd/MM/yyyy";
    public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss" ;
    public static final String LOG_TAG_ANDRO = "ANDROCID " ;

    public static final String IMAGE_DIRECTORY_NAME = "AMULET Captures";


    /**
     * Formats epoch milliseconds in the device's default time zone with the TIMESTAMP_FORMAT
     * pattern. A null argument throws when it is unboxed for setTimeInMillis.
     */
    public static String getTimeStamp(Long t)
    {
         Calendar cal = Calendar.getInstance();
         cal.setTimeInMillis(t);
         SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
         Date date = cal.getTime();
         return sdf.format(date);
    }

    /**
     * The null check comes first, so trim is never called on null; whitespace-only input such as "
     * " also returns true.
     */
    public static boolean isNullOrEmpty(String param) {
        return param == null || param.trim().length() == 0;
    }

    /**
     * Whitespace-only input also becomes "", while " a " comes back untrimmed.
     */
    public static String getBlankIfNull(String param) {
        return isNullOrEmpty(param) ? "" : param;
    }

    /**
     * Double.valueOf ignores surrounding whitespace, so " 2.5 " yields 2.5. Unparsable text such
     * as "abc" yields defaultValue.
     */
    public static Double valueOf(String d, Double defaultValue) {
        Double result = defaultValue;
        if (!isNullOrEmpty(d)) {
            try {
                result = Double.valueOf(d);
            } catch (Exception e) {
                //swallow
            }
        }
        return result;
    }

    /**
     * Long.valueOf rejects surrounding whitespace and values out of range, so " 7" and
     * "99999999999999999999" both return defaultValue.
     */
    public static long parseLong(String l, long defaultValue) {
        long result = defaultValue;
        if (!isNullOrEmpty(l)) {
            try {
                result = Long.valueOf(l);
            } catch (Exception e) {
                //swallow
            }
        }
        return result;
    }

    /**
     * Same fallback as parseLong but with int range: "3000000000" exceeds Integer.MAX_VALUE and
     * returns defaultValue.
     */
    public static int parseInt(String l, int defaultValue) {
        int result = defaultValue;
        if (!isNullOrEmpty(l)) {
            try {
                result = Integer.valueOf(l);
            } catch (Exception e) {
                //swallow
            }
        }
        return result;
    }

    /**
     * Relative label for a past epoch time; -1 means no date. Order: "Just now", "1 min ago", N
     * mins, "1 hour ago", 2 to 22 hours, "MMM d" under 364 days, then "MMM d, yyyy".
     */
    public static String getReadableDateString(long milis) {
        String res = "";
        if (milis == -1)
            return res;

        Calendar calUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long currentTime = calUTC.getTimeInMillis();

        Calendar userCreateCal = Calendar.getInstance();
        userCreateCal.setTimeInMillis(milis);


        Duration currentDuration = new Duration(currentTime);
        Duration postDuration = new Duration(milis);
        // Time elapsed since milis. The standard conversions truncate, so 89 minutes gives 1 hour
        // and 1439 minutes gives 23 hours.
        Duration duration = currentDuration.minus(postDuration);

        Integer postDurationHours = duration.toStandardHours().getHours();
        Integer postDurationDays = duration.toStandardDays().getDays();
        String postDurationString = null;
        // At 23 hours or more the chain falls to the date branch, so a post 23 hours old shows
        // "MMM d". A future milis gives a negative hour count and lands there too.
        if ((postDurationHours > 1) && (postDurationHours < 23)) {
            postDurationString = String.format(Constants.HOURS_AGO, postDurationHours);
        } else if (postDurationHours == 1) {
            postDurationString = String.format(Constants.HOUR_AGO, postDurationHours);
        } else if (postDurationHours == 0) {
            // Reached when under an hour has elapsed: 45 minutes gives "45 mins ago". A time less
            // than an hour in the future gives negative minutes, which match no check and leave
            // the string null.
            Integer postDurationMins = duration.toStandardMinutes().getMinutes();
            if (postDurationMins == 0)
                postDurationString = Constants.JUST_NOW;
            else if (postDurationMins > 1)
                postDurationString = String.format(Constants.MINUTES_AGO, postDurationMins);

            // Exactly one minute takes the fixed text instead of the plural template.
            if (postDurationMins == 1)
                postDurationString = Constants.ONE_MINUTE_AGO;
        } else {
            if (postDurationDays < 364) {
                Date date = new Date(milis);
                SimpleDateFormat outFormat = new SimpleDateFormat("MMM d", Locale.getDefault());
                postDurationString = outFormat.format(date).toString();
            }

        }
        // Fills every case left unset above, namely 364 days or older and negative minutes, with
        // the year included.
        if (Utility.isNullOrEmpty(postDurationString)) {
            Date date = new Date(milis);
            SimpleDateFormat outFormat = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
            postDurationString = outFormat.format(date).toString();
        }
        res = postDurationString;

        return res;
    }

    /**
     * Sets disk and memory caching as the singleton's default options and turns on debug logging;
     * this must run once before the display methods.
     */
    public static void initImageLoader(Context context) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .cacheInMemory(true).build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .writeDebugLogs()
                .defaultDisplayImageOptions(options)
                .build();
// Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }

    public static void displayImage(String imageUrl, ImageView imageView) {
        // These options replace the singleton defaults for this call. IN_SAMPLE_INT decodes the
        // image reduced by an integer sample factor to fit the view.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();

        ImageLoader.getInstance().displayImage(imageUrl, imageView, options);
    }

    /**
     * A progress dialog covers the load and is dismissed on success, failure or cancel. The image
     * dialog with its Close button appears only on success, so a failed URL shows nothing.
     */
    public static void displayLargeImage(String imageUrl, final Activity activity){
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();

        // Build the dialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Get the layout inflater
        LayoutInflater inflater =activity.getLayoutInflater();
        final View dialogView=inflater.inflate(R.layout.dialog_image_overlay, null);
        final ImageView imageView = (ImageView) dialogView.findViewById(R.id.image_large_overlay);
        builder.setView(dialogView)
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int id) {
                        d.dismiss();
                    }
                })
                .create();

        ImageLoader.getInstance().displayImage(imageUrl, imageView, options, new ImageLoadingListener() {
            // Created once per call and shared by all four callbacks, so each of them dismisses
            // the same dialog that onLoadingStarted showed.
            private final ProgressDialog dialog = new ProgressDialog(activity);

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                dialog.setMessage("Loading image...");
                dialog.show();
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                dialog.dismiss();
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                dialog.dismiss();
                // The builder creates and shows the dialog only now that the overlay view holds
                // the bitmap.
                builder.show();
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Uses the SIM country code, or the network code when the SIM reports none. It returns the
     * text before the comma in the first CountryCodes entry whose text after the comma matches, so
     * "12,AB" with code "ab" gives "12". It returns "" when nothing matches, and every entry needs
     * a comma.
     */
    public static String GetCountryZipCode(Context context){
        String CountryID="";
        String CountryZipCode="";

        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // The code is uppercased before comparison, so entries must hold uppercase codes to match.
        if(manager.getSimCountryIso().toUpperCase().length() != 0)
        CountryID= manager.getSimCountryIso().toUpperCase();
        else
            CountryID= manager.getNetworkCountryIso().toUpperCase();

        String[] countryCodes=context.getResources().getStringArray(R.array.CountryCodes);
        for(int i=0;i<countryCodes.length;i++){
            String[] entry=countryCodes[i].split(",");
            if(entry[1].trim().equals(CountryID.trim())){
                CountryZipCode=entry[0];
                break;
            }
        }
        return CountryZipCode;
    }

    /**
     * Nothing is cached: each font helper rereads its asset and builds a new Typeface on every
     * call.
     */
    public static final Typeface fontTypeFontAwesome(Context context) {
        return Typeface.createFromAsset(context.getResources().getAssets(), "fonts/FontAwesome.otf");
    }

    public static final Typeface fontTypeRobotoBold(Context context) {
        return Typeface.createFromAsset(context.getResources().getAssets(), "fonts/Roboto-Bold.ttf");
    }

    public static final Typeface fontTypeRobotoRegular(Context context) {
        return Typeface.createFromAsset(context.getResources().getAssets(), "fonts/Roboto-Regular.ttf");
    }

    public static final Typeface fontTypeRobotoMedium(Context context) {
        return Typeface.createFromAsset(context.getResources().getAssets(), "fonts/Roboto-Medium.ttf");
    }


    /**
     * Returns true when any network the system reports is CONNECTED, not only the active one.
     */
    public static boolean isConnected(Context context)
    {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null)
        {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED)
                    {
                        return true;
                    }
        }
        return false;
    }
    /**
     * Sets the list height to the sum of all row heights plus the dividers between rows: 3 rows of
     * 100 px with a 2 px divider give 300 + 2 * 2 = 304. With no adapter it changes nothing. The
     * list must already have layout params.
     */
    public static void getListViewSize(ListView myListView) {
        ListAdapter myListAdapter = myListView.getAdapter();
        if (myListAdapter == null) {
            return;
        }
        // sum the measured heights of all items
        int totalHeight = 0;
        for (int position = 0; position < myListAdapter.getCount(); position++) {
            // A null convert view builds a fresh row for each position, and UNSPECIFIED specs
            // measure its natural height.
            View listItem = myListAdapter.getView(position, null, myListView);
            listItem.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += listItem.getMeasuredHeight();
        }
        // set the list view height to fit all items and dividers
        ViewGroup.LayoutParams params = myListView.getLayoutParams();
        // Math.max keeps the divider count at 0 for an empty adapter instead of -1.
        params.height = totalHeight + (myListView.getDividerHeight() * Math.max(0, myListAdapter.getCount() - 1));
        myListView.setLayoutParams(params);
        // print height of adapter on log
        Log.i("height of listItem:", String.valueOf(totalHeight));

    }

    /**
     * The decor view's token identifies the window without needing the focused view; flag 0 hides
     * the keyboard without conditions.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Spaces are encoded as %20 before loading, and a null imageUrl throws at replace. One logo
     * drawable serves as both the placeholder and the error image.
     */
    public static final void picassoProfileImage(Context context, String imageUrl, ImageView imageView) {
        String imageURL=imageUrl.replace(" ", "%20").toString();
        Picasso.with(context)
                .load(imageURL)
                .placeholder(R.drawable.logo_144_white_purplebg)
                .error(R.drawable.logo_144_white_purplebg)
                .into(imageView);
    }

    public static final void picassoRequestImage(Context context, String imageUrl, ImageView imageView) {
        String imageURL=imageUrl.replace(" ", "%20").toString();
        Picasso.with(context)
                .load(imageURL)
                .placeholder(R.drawable.blank)
                .error(R.drawable.blank_01)
                .into(imageView);
    }

    /**
     * Unlike the two helpers above, this one passes the URL unchanged, so spaces are not encoded.
     */
    public static final void picassoCircularImage(Context context, String imageUrl, ImageView imageView){
        Picasso.with(context)
                .load(imageUrl)
                .placeholder(R.drawable.blank)
                .error(R.drawable.blank_01)
                .transform(new CircularTransform())
                .into(imageView);
    }

    /**
     * Gives false when the ConnectivityManager or the active network is missing. It checks only
     * the active network, unlike isConnected.
     */
    public static boolean isConnectionAvailable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if(cm == null)
            return false;

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable())
            return true;
        else
            return false;
    }

    /**
     * Sends two OneSignal tags: the given action and the current date as digits with no
     * separators, year then month then day.
     */
    public static void setActionTag(String actionTag){
        try{
            JSONObject json = new JSONObject();
            json.put("action_performed", actionTag);
            // Uses the device's default zone. Month and day are zero-padded, so month 3 and day 5
            // become "03" and "05" and the tag ends in "0305".
            DateTime dt = new DateTime(Calendar.getInstance().getTimeInMillis());
            String monthOfYear="";
            String dayOfMonth="";
            if(dt.getMonthOfYear()<10)
                monthOfYear= "0"+ dt.getMonthOfYear();
            else
                monthOfYear=""+ dt.getMonthOfYear();
            if(dt.getDayOfMonth()<10)
                dayOfMonth="0"+ dt.getDayOfMonth();
            else
                dayOfMonth=""+ dt.getDayOfMonth();
            String dateAndMonth=dt.year().getAsString()+monthOfYear+dayOfMonth;
            json.put("action_performed_datetime", dateAndMonth);
            OneSignal.sendTags(json);
        }
        catch(JSONException je)
        {
            // A JSONException is only logged, and no tags are sent.
            Log.d(LOG_TAG, "Exception while setting tags : "+ je.getMessage());
        }
    }
}
