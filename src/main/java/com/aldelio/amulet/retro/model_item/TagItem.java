package com.aldelio.amulet.retro.model_item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The system tags a user can pick on the profile.
 */
public class TagItem {

    @Expose
    @SerializedName("error")
    private Boolean error;
    @Expose
    @SerializedName("tags")
    private List<String> tags;

    /**
     * @return The error
     */
    public Boolean getError() {
        return error;
    }

    /**
     * @return The tags
     */
    public List<String> getTags() {
        return tags;
    }

}
