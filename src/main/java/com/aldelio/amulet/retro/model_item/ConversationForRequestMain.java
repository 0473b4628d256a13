/*
 * Holds one parsed server answer about a request's conversations. Gson fills message, code and
 * data by their JSON keys, and callers only read them back through the getters.
 */
package com.aldelio.amulet.retro.model_item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Conversation headers of one request.
 */
public class ConversationForRequestMain {

    @Expose
    @SerializedName("message")
    private String message;
    @Expose
    @SerializedName("code")
    private int code;
    /**
     * Stays null rather than empty when the answer has no data key, so check it before iterating.
     */
    @Expose
    @SerializedName("data")
    private List<ConversationForRequest> data;

    /**
     * @return The message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return The code
     */
    public int getCode() {
        return code;
    }

    /**
     * @return The data
     */
    public List<ConversationForRequest> getData() {
        return data;
    }

}
