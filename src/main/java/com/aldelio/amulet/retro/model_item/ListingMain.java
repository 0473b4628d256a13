package com.aldelio.amulet.retro.model_item;

import com.aldelio.amulet.model.ConversationHeader;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of requests, with the ids of requests that are gone, the conversations of the user
 * and the count of unread notifications.
 */
public class ListingMain {

    @Expose
    @SerializedName("error")
    private Boolean error;
    @Expose
    @SerializedName("notifCount")
    private String notifCount;
    @Expose
    @SerializedName("data")
    private List<RequestData> data;
    @Expose
    @SerializedName("deletedIds")
    private List<Long> deletedIds;
    @Expose
    @SerializedName("conversations")
    private List<ConversationHeader> conversations;

    /**
     * @return The error
     */
    public Boolean getError() {
        return error;
    }

    /**
     * @return The notifCount
     */
    public String getNotifCount() {
        return notifCount;
    }

    /**
     * @return The data
     */
    public List<RequestData> getData() {
        return data;
    }

    /**
     * @return The deletedIds
     */
    public List<Long> getDeletedIds() {
        return deletedIds;
    }

    /**
     * @return The conversations
     */
    public List<ConversationHeader> getConversations() {
        return conversations;
    }

}
