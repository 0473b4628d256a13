/*
 * Shared string and integer constants for the app: action and key strings, user-facing messages,
 * String.format templates, SharedPreferences keys and small numeric codes. The class has no
 * behaviour. Other classes read these fields directly, so changing a value changes every place
 * that displays it or compares against it. Templates containing %s need one argument per
 * placeholder, passed in order.
 */
package com.aldelio.amulet.utility;

public class Constants {

    /**
     * Used as keys, so the code that stores an entry and the code that reads it must use the same
     * constant, or lookups miss.
     */
    public static final String COMMAND = "COMMAND";
    public static final String DATA = "DATA";

    /**
     * The package-qualified prefix keeps these action names apart from action strings defined by
     * other apps.
     */
    public static final String FILTER = "com.aldelio.amulet.REQUEST_PROCESSED";
    public static final String LOAD_IT = "com.aldelio.amulet.LOAD_IT";
    public static final String LOAD_CONTACTS = "com.aldelio.amulet.LOAD_CONTACTS" ;

    public static final String EXTRAS_ACTIVITY_TO_BE_LAUNCHED = "ActivityToBeLaunched";

    public static final String SOMETHING_WENT_WRONG = "OOPs!!! Something went wrong...";



    public static final String JSON_KEY_DATA = "data";

    public static final int RESULT = 1;

    /**
     * Each takes one %s argument: String.format(CURRENT_LOCATION, "Park St") gives "CURRENT
     * LOCATION: Park St".
     */
    public static final String CURRENT_LOCATION = "CURRENT LOCATION: %s";

    public static final String API_NOT_CONNECTED = "Google API not connected";

    public static final String SHARE_CONTACT_INFO = "Shared By %s";

    public static final String NOTIFICATION_TITLE_MESSAGE = "New Message";
    public static final String NOTIFICATION_MESSAGE_CONTENT = "%s messaged on";
    public static final String NOTIFICATION_SHARED_CONTACT_CONTENT = "%s has shared a contact";

    /**
     * Plain validation messages, not templates; they take no arguments.
     */
    public static final String ERR_REQUIREMENT_MANDATORY = "Please enter the request";
    public static final String ERR_ACTIONS_MANDATORY = "Please select three actions";
    public static final String ERR_LOCATION_MANDATORY = "Please select location";
    public static final String ERR_PHONE_NUMBER_NOT_PRESENT = "Please fill in phone number in the profile to select this action";

    /**
     SharedPreferences Constants
     */
    public static final String AMULET_APP_PREFERENCES = "AmuletAppPreferencesPrivate";
    /**
     * Keys inside the preferences file named above. SharedPreferences looks entries up by exact
     * string, so editing a value leaves previously saved data under the old key.
     */
    public static final String PREFERENCE_LATITUDE = "latitude";
    public static final String PREFERENCE_LONGITUDE = "longitude";
    public static final String PREFERENCE_USER_ID = "userid";
    public static final String PREFERENCE_USER_NAME = "name";
    public static final String PREFERENCE_LOCATION = "location";
    public static final String PREFERENCE_PHONE = "phoneNumber";
    public static final String PREFERENCE_EMAIL = "email";
    public static final String PREFERENCE_IMAGE_URL ="imageUrl";
    public static final String PREFERENCE_SESSION_TOKEN = "sessionToken";
    public static final String PREFERENCE_SYSTEM_TAGS = "systemTags";
    public static final String PREFERENCE_PRE_TAGS = "pretags";
    public static final String PREFERENCE_PHONE_VERIFIED = "phoneVerified";
    public static final String PREFERENCE_PROFESSIONAL_HELP = "professionalHelp";
    public static final String PREFERENCE_EXPERTIZE = "expertizeAreas";
    public static final String PREFERENCE_PROFESSION = "profession";

    public static final String LOCATION_NOT_AVAILABLE = "Not Available";

    public static final String SMS_ORIGIN = "15550100123";
    public static final String OTP_DELIMITER = ":";

    public static final String JUST_NOW = "Just now";
    public static final String ONE_MINUTE_AGO = "1 min ago";
    /**
     * Utility.getReadableDateString passes the count as the single argument. HOUR_AGO is the
     * singular form it uses when the count is exactly 1.
     */
    public static final String MINUTES_AGO = "%s mins ago";
    public static final String HOURS_AGO = "%s hours ago";
    public static final String HOUR_AGO = "%s hour ago";

    /**
     * Codes 1 to 3; each value must stay distinct so comparisons on the code can tell the cases
     * apart.
     */
    public static final int SHARE_CONTACT_SERVICE_TYPE_ME = 1;
    public static final int SHARE_CONTACT_SERVICE_TYPE_USED = 2;
    public static final int SHARE_CONTACT_SERVICE_TYPE_HEARD = 3;

    /**
     * Takes two %s arguments in order: the first fills "helping %s" and the second the quoted
     * text.
     */
    public static final String NOTIFICATION_CLOSE_REQUEST_ATRIBUTION = "Thank you for helping %s with \"%s\". It has been closed successfully.";
    public static final String ALERT_PHONE_NUMBER_REMOVED = "User has removed the phone number. Please use other actions to contact.";

    /**
     * Codes 1 to 4, distinct for the same reason as the share-contact codes.
     */
    public static final int ACTIVITY_TYPE_SHARE_CONTACT = 1;
    public static final int ACTIVITY_TYPE_MESSAGE = 2;
    public static final int ACTIVITY_TYPE_CALL = 3;
    public static final int ACTIVITY_TYPE_SHARE = 4;

    public static final String ACTIVITY_MESSAGE_MESSAGED = "%s has sent a message";
    public static final String ACTIVITY_MESSAGE_SHARED_CONTACT = "%s has shared a contact";

    public static final String LOCATION_DIALOG_HEADER = "Enable location services?";
    public static final String LOCATION_DIALOG_TEXT  = "Amulet uses location to find effective responses for you. You can still continue posting without enabling location.";

    private static final String DISMISS = "Are you sure you can't help with this request?" ;

    public static String PlacesTag = "Google Places Auto Complete";
}
