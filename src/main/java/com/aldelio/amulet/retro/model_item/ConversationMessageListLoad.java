package com.aldelio.amulet.retro.model_item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Earlier messages of one conversation. data is null when the answer has none.
 */
public class ConversationMessageListLoad {

    @Expose
    @SerializedName("data")
    private List<ConversationMessages> data;

    /**
     * @return The data
     */
    public List<ConversationMessages> getData() {
        return data;
    }

}
