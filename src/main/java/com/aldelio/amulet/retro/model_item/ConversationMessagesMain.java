/*
 * Holds one parsed server answer about a conversation header: Gson fills code and the message list
 * by their JSON keys, and the getters read them back.
 */
package com.aldelio.amulet.retro.model_item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Messages of one conversation header.
 */
public class ConversationMessagesMain {

    /**
     * Left at 0 when the answer lacks a code key.
     */
    @Expose
    @SerializedName("code")
    private int code;
    @Expose
    @SerializedName("data")
    private List<ConversationMessages> data;

    /**
     * @return The code
     */
    public int getCode() {
        return code;
    }

    /**
     * @return The data
     */
    public List<ConversationMessages> getData() {
        return data;
    }

}
