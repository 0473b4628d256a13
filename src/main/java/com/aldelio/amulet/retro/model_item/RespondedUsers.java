package com.aldelio.amulet.retro.model_item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One person who responded to a request.
 */
public class RespondedUsers {

    @Expose
    @SerializedName("userId")
    private Long userId;
    @Expose
    @SerializedName("userName")
    private String userName;
    @Expose
    @SerializedName("location")
    private String location;

    /**
     * @return The userId
     */
    public Long getUserId() {
        return userId;
    }

    /**
     * @return The userName
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @return The location
     */
    public String getLocation() {
        return location;
    }

}
