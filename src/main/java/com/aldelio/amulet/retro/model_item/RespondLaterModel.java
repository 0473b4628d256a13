package com.aldelio.amulet.retro.model_item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the respond-later add, respond and delete calls.
 */
public class RespondLaterModel {

    @Expose
    @SerializedName("code")
    private int code;
    @Expose
    @SerializedName("message")
    private String message;
    @Expose
    @SerializedName("error")
    private Boolean error;

    /**
     * @return The code
     */
    public int getCode() {
        return code;
    }

    /**
     * @return The message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return The error
     */
    public Boolean getError() {
        return error;
    }

}
