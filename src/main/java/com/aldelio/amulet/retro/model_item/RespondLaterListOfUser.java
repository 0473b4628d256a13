package com.aldelio.amulet.retro.model_item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Requests the user put aside to act on later.
 */
public class RespondLaterListOfUser {

    @Expose
    @SerializedName("error")
    private Boolean error;
    @Expose
    @SerializedName("data")
    private List<RequestData> data;

    /**
     * @return The error
     */
    public Boolean getError() {
        return error;
    }

    /**
     * @return The data
     */
    public List<RequestData> getData() {
        return data;
    }

}
