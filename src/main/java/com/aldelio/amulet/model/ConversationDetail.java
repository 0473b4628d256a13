package com.aldelio.amulet.model;

/**
 * One message of a conversation. responseMessageId is the local id of the conversation header the
 * message belongs to. The request and the two people are only filled for messages that arrive by
 * push or are read back for syncing.
 */
public class ConversationDetail {
  public long id;
  public long responseMessageId;
  public long senderId;
  public String senderName;
  public String message;
  public long createdDt;
  /**
   * 0 until the message is on the server, 1 after.
   */
  public int synced;
  public long requestId;
  public String requestText;
  public long ownerId;
  public String ownerName;
  public String ownerImage;
  public long responderId;
  public String responderName;
  public String responseUserImage;

  public ConversationDetail() {
  }

  public ConversationDetail(long responseMessageId, long senderId, String senderName, String message, long createdDt) {
    this.responseMessageId = responseMessageId;
    this.senderId = senderId;
    this.senderName = senderName;
    this.message = message;
    this.createdDt = createdDt;
  }

  /**
   * Debug form only.
   */
  @Override
  public String toString() {
    return "[" +
            id + "," +
            responseMessageId + "," +
            senderId + "," +
            senderName + "," +
            message + "," +
            createdDt + "," +
            synced + "," +
            requestId + "," +
            ownerId + "," +
            ownerName + "," +
            responderId + "," +
            responderName +
            "]";
  }

  public String getRequestText() {
    return requestText;
  }
}
