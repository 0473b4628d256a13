package com.aldelio.amulet.retro.model_item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * People who responded to a request.
 */
public class RespondedUsersMain {

    @Expose
    @SerializedName("error")
    private Boolean error;
    @Expose
    @SerializedName("data")
    private List<RespondedUsers> data;

    /**
     * @return The error
     */
    public Boolean getError() {
        return error;
    }

    /**
     * @return The data
     */
    public List<RespondedUsers> getData() {
        return data;
    }

}
