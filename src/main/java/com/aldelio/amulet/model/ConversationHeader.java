/*
 * Plain record of one conversation between a request owner and a responder. ConversationManager
 * reads and writes its public fields directly, and the same fields are also reachable through
 * getters and setters. id holds the local row id once ConversationManager has found or inserted
 * the row; a failed lookup first writes -1 into it, which the insert then replaces. loadPrevious
 * is kept as an int, 0 or 1, to match the stored load_previous column, and is exposed as a
 * boolean.
 */
package com.aldelio.amulet.model;

public class ConversationHeader {
  public long id;
  public long requestId;
  public long ownerUserId;
  public String ownerUserName;
  public long responseUserId;
  public long createdDt;
  public long updatedDt;
  public String lastMessage;
  public String responseUserName;
  public String responseUserImage;
  /**
   * 0 or 1, mirroring the load_previous column; any other value reads as false in isLoadPrevious.
   */
  public int loadPrevious = 0;

  public ConversationHeader() {
  }

  /**
   * The constructors take boxed Longs and unbox them into primitive fields, so passing null for
   * any of them throws NullPointerException. Fields a constructor does not take keep their
   * defaults, 0 or null.
   */
  public ConversationHeader(Long reqId, Long ownerUserId, String ownerUserName, Long resUserId, String resUserName) {
    this.requestId = reqId;
    this.ownerUserId = ownerUserId;
    this.ownerUserName = ownerUserName;
    this.responseUserId = resUserId;
    this.responseUserName = resUserName;
  }

  public ConversationHeader(Long reqId, Long ownerUserId, String ownerUserName, Long resUserId, String resUserName, Long createdDt, Long updatedDt, String lastMessage) {
    this.requestId = reqId;
    this.ownerUserId = ownerUserId;
    this.ownerUserName = ownerUserName;
    this.responseUserId = resUserId;
    this.responseUserName = resUserName;
    this.createdDt = createdDt;
    this.updatedDt = updatedDt;
    this.lastMessage = lastMessage;
  }

  public ConversationHeader(Long reqId, Long ownerUserId, String ownerUserName, Long resUserId, String resUserName, String resUserImage, Long createdDt, Long updatedDt, String lastMessage) {
    this.requestId = reqId;
    this.ownerUserId = ownerUserId;
    this.ownerUserName = ownerUserName;
    this.responseUserId = resUserId;
    this.responseUserName = resUserName;
    this.responseUserImage = resUserImage;
    this.createdDt = createdDt;
    this.updatedDt = updatedDt;
    this.lastMessage = lastMessage;
  }

  public ConversationHeader(Long reqId, Long ownerUserId, String ownerUserName, Long resUserId, String resUserName, String resUserImage, String lastMessage) {
    this.requestId = reqId;
    this.ownerUserId = ownerUserId;
    this.ownerUserName = ownerUserName;
    this.responseUserId = resUserId;
    this.responseUserName = resUserName;
    this.responseUserImage = resUserImage;
    this.lastMessage = lastMessage;
  }

  @Override
  public String toString() {
    return "[" +
            id + "," +
            requestId + "," +
            responseUserId + "," +
            responseUserName + "," +
            responseUserImage + "," +
            ownerUserId + "," +
            ownerUserName + "," +
            createdDt + "," +
            updatedDt + " , " +
            lastMessage +
            "]";
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public long getRequestId() {
    return requestId;
  }

  public void setRequestId(long requestId) {
    this.requestId = requestId;
  }

  public long getResponseUserId() {
    return responseUserId;
  }

  public void setResponseUserId(long responseUserId) {
    this.responseUserId = responseUserId;
  }

  public String getResponseUserName() {
    return responseUserName;
  }

  public void setResponseUserName(String responseUserName) {
    this.responseUserName = responseUserName;
  }

  public String getResponseUserImage() {
    return responseUserImage;
  }

  public void setResponseUserImage(String responseUserImage) {
    this.responseUserImage = responseUserImage;
  }

  public long getOwnerUserId() {
    return ownerUserId;
  }

  public void setOwnerUserId(long ownerUserId) {
    this.ownerUserId = ownerUserId;
  }

  public String getOwnerUserName() {
    return ownerUserName;
  }

  public void setOwnerUserName(String ownerUserName) {
    this.ownerUserName = ownerUserName;
  }

  public long getCreatedDt() {
    return createdDt;
  }

  public void setCreatedDt(long createdDt) {
    this.createdDt = createdDt;
  }

  public long getUpdatedDt() {
    return updatedDt;
  }

  public void setUpdatedDt(long updatedDt) {
    this.updatedDt = updatedDt;
  }

  public String getLastMessage() {
    return lastMessage;
  }

  public void setLastMessage(String lastMessage) {
    this.lastMessage = lastMessage;
  }

  /**
   * True only when the stored value is exactly 1.
   */
  public boolean isLoadPrevious() {
    return loadPrevious == 1;
  }

  public void setLoadPrevious(boolean loadPrevious) {
    this.loadPrevious = (loadPrevious) ? 1 : 0;
  }
}
