package com.aldelio.amulet.retro.model_item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One conversation header of a request, as the server keeps it.
 */
public class ConversationForRequest {

    @Expose
    @SerializedName("id")
    private int id;
    @Expose
    @SerializedName("requestId")
    private Long requestId;
    @Expose
    @SerializedName("ownerUserId")
    private Long ownerUserId;
    @Expose
    @SerializedName("ownerUserName")
    private String ownerUserName;
    @Expose
    @SerializedName("responseUserId")
    private Long responseUserId;
    @Expose
    @SerializedName("responseUserName")
    private String responseUserName;
    @Expose
    @SerializedName("responseUserImage")
    private String responseUserImage;
    @Expose
    @SerializedName("createdDt")
    private Long createdDt;
    @Expose
    @SerializedName("updatedDt")
    private Long updatedDt;

    /**
     * @return The id
     */
    public int getId() {
        return id;
    }

    /**
     * @return The requestId
     */
    public Long getRequestId() {
        return requestId;
    }

    /**
     * @return The ownerUserId
     */
    public Long getOwnerUserId() {
        return ownerUserId;
    }

    /**
     * @return The ownerUserName
     */
    public String getOwnerUserName() {
        return ownerUserName;
    }

    /**
     * @return The responseUserId
     */
    public Long getResponseUserId() {
        return responseUserId;
    }

    /**
     * @return The responseUserName
     */
    public String getResponseUserName() {
        return responseUserName;
    }

    /**
     * @return The responseUserImage
     */
    public String getResponseUserImage() {
        return responseUserImage;
    }

    /**
     * @return The createdDt
     */
    public Long getCreatedDt() {
        return createdDt;
    }

    /**
     * @return The updatedDt
     */
    public Long getUpdatedDt() {
        return updatedDt;
    }

}
