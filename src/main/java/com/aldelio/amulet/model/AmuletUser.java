package com.aldelio.amulet.model;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user. It is read from the login answer by getFromJson, and rebuilt from the
 * preferences by AmuletUserHelper.
 */
public class AmuletUser {

    private static final String LOG_TAG = AmuletUser.class.getSimpleName();

    @Expose
    @SerializedName("userid")
    private long userid;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("email")
    private String email;
    @Expose
    @SerializedName("imageUrl")
    private String imageUrl;
    @Expose
    @SerializedName("location")
    private String location;
    @Expose
    @SerializedName("latitude")
    private Double latitude;
    @Expose
    @SerializedName("longitude")
    private Double longitude;
    @Expose
    @SerializedName("phoneNumber")
    private String phoneNumber;
    @Expose
    @SerializedName("phoneVerified")
    private boolean phoneVerified;
    @Expose
    @SerializedName("systemTags")
    private String systemTags;
    @Expose
    @SerializedName("expertizeAreas")
    private String expertizeAreas;
    @Expose
    @SerializedName("profession")
    private String profession;
    @Expose
    @SerializedName("professionalHelp")
    private boolean professionalHelp;
    @Expose
    @SerializedName("sessionToken")
    private String sessiontoken;

    /**
     * Reads the user from the login answer. An empty or unreadable answer gives a user with
     * default values: no id, null strings and no session token.
     */
    public static AmuletUser getFromJson(String json) {
        AmuletUser user = null;
        try {
            user = new Gson().fromJson(json, AmuletUser.class);
        } catch (JsonParseException e) {
            Log.e(LOG_TAG, "login answer is not a user", e);
        }
        return user == null ? new AmuletUser() : user;
    }

    /**
     * @return The userid
     */
    public long getUserid() {
        return userid;
    }

    /**
     * @param userid The userid
     */
    public void setUserid(long userid) {
        this.userid = userid;
    }

    /**
     * @return The name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name The name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return The email
     */
    public String getEmail() {
        return email;
    }

    /**
     * @param email The email
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * @return The imageUrl
     */
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * @param imageUrl The imageUrl
     */
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * @return The location
     */
    public String getLocation() {
        return location;
    }

    /**
     * @param location The location
     */
    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * @return The latitude, null when the answer had none
     */
    public Double getLatitude() {
        return latitude;
    }

    /**
     * @param latitude The latitude
     */
    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    /**
     * @return The longitude, null when the answer had none
     */
    public Double getLongitude() {
        return longitude;
    }

    /**
     * @param longitude The longitude
     */
    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    /**
     * @return The phoneNumber
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * @param phoneNumber The phoneNumber
     */
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * @return The phoneVerified
     */
    public boolean isPhoneVerified() {
        return phoneVerified;
    }

    /**
     * @param phoneVerified The phoneVerified
     */
    public void setPhoneVerified(boolean phoneVerified) {
        this.phoneVerified = phoneVerified;
    }

    /**
     * @return The systemTags
     */
    public String getSystemTags() {
        return systemTags;
    }

    /**
     * @param systemTags The systemTags
     */
    public void setSystemTags(String systemTags) {
        this.systemTags = systemTags;
    }

    /**
     * @return The expertizeAreas
     */
    public String getExpertizeAreas() {
        return expertizeAreas;
    }

    /**
     * @param expertizeAreas The expertizeAreas
     */
    public void setExpertizeAreas(String expertizeAreas) {
        this.expertizeAreas = expertizeAreas;
    }

    /**
     * @return The profession
     */
    public String getProfession() {
        return profession;
    }

    /**
     * @param profession The profession
     */
    public void setProfession(String profession) {
        this.profession = profession;
    }

    /**
     * @return The professionalHelp
     */
    public boolean isProfessionalHelp() {
        return professionalHelp;
    }

    /**
     * @param professionalHelp The professionalHelp
     */
    public void setProfessionalHelp(boolean professionalHelp) {
        this.professionalHelp = professionalHelp;
    }

    /**
     * @return The session token
     */
    public String getSessiontoken() {
        return sessiontoken;
    }

    /**
     * @param sessiontoken The session token
     */
    public void setSessiontoken(String sessiontoken) {
        this.sessiontoken = sessiontoken;
    }

}
