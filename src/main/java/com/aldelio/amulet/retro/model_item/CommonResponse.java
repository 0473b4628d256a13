package com.aldelio.amulet.retro.model_item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the calls that post a change: code 100 means it was taken.
 */
public class CommonResponse {

    @Expose
    @SerializedName("code")
    private int code;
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
     * @return The error
     */
    public Boolean getError() {
        return error;
    }

}
