package com.aldelio.amulet.retro.model_item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One request for help, as the requests list and the act-later list send it.
 */
public class RequestData {

    @Expose
    @SerializedName("serverId")
    private Long serverId;
    @Expose
    @SerializedName("helpText")
    private String helpText;
    @Expose
    @SerializedName("tags")
    private String tags;
    @Expose
    @SerializedName("urgency")
    private String urgency;
    @Expose
    @SerializedName("actions")
    private String actions;
    @Expose
    @SerializedName("location")
    private String location;
    @Expose
    @SerializedName("latitude")
    private String latitude;
    @Expose
    @SerializedName("longitude")
    private String longitude;
    @Expose
    @SerializedName("isClosed")
    private Integer isClosed;
    @Expose
    @SerializedName("isDeleted")
    private String isDeleted;
    @Expose
    @SerializedName("createdDt")
    private String createdDt;
    @Expose
    @SerializedName("updatedDt")
    private String updatedDt;
    @Expose
    @SerializedName("imageUrl")
    private String imageUrl;
    @Expose
    @SerializedName("userId")
    private String userId;
    @Expose
    @SerializedName("user")
    private String user;
    @Expose
    @SerializedName("userImage")
    private String userImage;
    @Expose
    @SerializedName("userPhone")
    private String userPhone;
    @Expose
    @SerializedName("phoneVerified")
    private String phoneVerified;
    @Expose
    @SerializedName("resCount")
    private String resCount;

    /**
     * @return The serverId
     */
    public Long getServerId() {
        return serverId;
    }

    /**
     * @return The helpText
     */
    public String getHelpText() {
        return helpText;
    }

    /**
     * @return The tags
     */
    public String getTags() {
        return tags;
    }

    /**
     * @return The urgency
     */
    public String getUrgency() {
        return urgency;
    }

    /**
     * @return The actions
     */
    public String getActions() {
        return actions;
    }

    /**
     * @return The location
     */
    public String getLocation() {
        return location;
    }

    /**
     * @return The latitude
     */
    public String getLatitude() {
        return latitude;
    }

    /**
     * @return The longitude
     */
    public String getLongitude() {
        return longitude;
    }

    /**
     * @return The isClosed
     */
    public Integer getIsClosed() {
        return isClosed;
    }

    /**
     * @return The isDeleted
     */
    public String getIsDeleted() {
        return isDeleted;
    }

    /**
     * @return The createdDt
     */
    public String getCreatedDt() {
        return createdDt;
    }

    /**
     * @return The updatedDt
     */
    public String getUpdatedDt() {
        return updatedDt;
    }

    /**
     * @return The imageUrl
     */
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * @return The userId
     */
    public String getUserId() {
        return userId;
    }

    /**
     * @return The user
     */
    public String getUser() {
        return user;
    }

    /**
     * @return The userImage
     */
    public String getUserImage() {
        return userImage;
    }

    /**
     * @return The userPhone
     */
    public String getUserPhone() {
        return userPhone;
    }

    /**
     * @return The phoneVerified
     */
    public String getPhoneVerified() {
        return phoneVerified;
    }

    /**
     * @return The resCount
     */
    public String getResCount() {
        return resCount;
    }

}
