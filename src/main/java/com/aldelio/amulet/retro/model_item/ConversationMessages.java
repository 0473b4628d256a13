package com.aldelio.amulet.retro.model_item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ConversationMessages {

    @Expose
    @SerializedName("id")
    private int id;
    @Expose
    @SerializedName("responseMessageId")
    private long responseMessageId;
    @Expose
    @SerializedName("senderId")
    private long senderId;
    @Expose
    @SerializedName("senderName")
    private String senderName;
    @Expose
    @SerializedName("message")
    private String message;
    @Expose
    @SerializedName("createdDt")
    private Long createdDt;

    @Expose
    @SerializedName("requestId")
    private Object requestId;
    @Expose
    @SerializedName("requestText")
    private Object requestText;
    @Expose
    @SerializedName("ownerId")
    private Object ownerId;
    @Expose
    @SerializedName("ownerName")
    private Object ownerName;
    @Expose
    @SerializedName("responderId")
    private Object responderId;
    @Expose
    @SerializedName("responderName")
    private Object responderName;
    @Expose
    @SerializedName("responderImage")
    private Object responderImage;

    /**
     * @return The id
     */
    public int getId() {
        return id;
    }

    /**
     * @param id The id
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return The responseMessageId
     */
    public long getResponseMessageId() {
        return responseMessageId;
    }

    /**
     * @param responseMessageId The responseMessageId
     */
    public void setResponseMessageId(long responseMessageId) {
        this.responseMessageId = responseMessageId;
    }

    /**
     * @return The senderId
     */
    public long getSenderId() {
        return senderId;
    }

    /**
     * @param senderId The senderId
     */
    public void setSenderId(long senderId) {
        this.senderId = senderId;
    }

    /**
     * @return The senderName
     */
    public String getSenderName() {
        return senderName;
    }

    /**
     * @param senderName The senderName
     */
    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    /**
     * @return The message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @param message The message
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @return The createdDt
     */
    public Long getCreatedDt() {
        return createdDt;
    }

    /**
     * @param createdDt The createdDt
     */
    public void setCreatedDt(Long createdDt) {
        this.createdDt = createdDt;
    }

    /**
     * @return The requestId
     */
    public Object getRequestId() {
        return requestId;
    }

    /**
     * @param requestId The requestId
     */
    public void setRequestId(Object requestId) {
        this.requestId = requestId;
    }

    /**
     * @return The requestText
     */
    public Object getRequestText() {
        return requestText;
    }

    /**
     * @param requestText The requestText
     */
    public void setRequestText(Object requestText) {
        this.requestText = requestText;
    }

    /**
     * @return The ownerId
     */
    public Object getOwnerId() {
        return ownerId;
    }

    /**
     * @param ownerId The ownerId
     */
    public void setOwnerId(Object ownerId) {
        this.ownerId = ownerId;
    }

    /**
     * @return The ownerName
     */
    public Object getOwnerName() {
        return ownerName;
    }

    /**
     * @param ownerName The ownerName
     */
    public void setOwnerName(Object ownerName) {
        this.ownerName = ownerName;
    }

    /**
     * @return The responderId
     */
    public Object getResponderId() {
        return responderId;
    }

    /**
     * @param responderId The responderId
     */
    public void setResponderId(Object responderId) {
        this.responderId = responderId;
    }

    /**
     * @return The responderName
     */
    public Object getResponderName() {
        return responderName;
    }

    /**
     * @param responderName The responderName
     */
    public void setResponderName(Object responderName) {
        this.responderName = responderName;
    }

    /**
     * @return The responderImage
     */
    public Object getResponderImage() {
        return responderImage;
    }

    /**
     * @param responderImage The responderImage
     */
    public void setResponderImage(Object responderImage) {
        this.responderImage = responderImage;
    }

}
