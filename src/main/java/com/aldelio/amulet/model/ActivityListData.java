/*
 * Holds one activity feed entry: who acted, on which request, and what kind of action it was. From
 * the action type it derives a display sentence and an icon. It is filled either from a server
 * JSON object or from four values passed directly. In both paths the user name must be set before
 * the type, because setActivityType builds the sentence from the current userName.
 */
package com.aldelio.amulet.model;

import com.aldelio.amulet.R;
import com.aldelio.amulet.utility.Constants;
import com.aldelio.amulet.utility.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityListData {
  //activityId
  private Long activityId;
  //requestId
  private Long requestId;
  //userName
  private String userName;
  //userImage
  private String userImage;
  //activityType
  private int activityType;
  //activityTypeName
  private String activityTypeName;
  //activityMessage
  private String activityMessage;
  //owner
  private Long owner;
  //createdDt
  private String createdDt;
  //createdBy
  private Long createdBy;
  //updatedDt
  private String updatedDt;
  //updatedBy
  private Long updatedBy;


  public ActivityListData() {
  }

  /**
   * Every listed key must be present with a fitting type, or the getters throw JSONException.
   * createdDt arrives as epoch millis and is turned into a readable string, while updatedDt is
   * kept as the raw string. activityId is not read from the JSON. setUserName runs before
   * setActivityType so that the sentence includes the name.
   */
  public ActivityListData(JSONObject activityListData) throws JSONException {
    this.setRequestId(activityListData.getLong("requestId"));
    this.setOwner(activityListData.getLong("owner"));
    this.setUserImage(activityListData.getString("userImage"));
    this.setUserName(activityListData.getString("userName"));
    this.setActivityType(activityListData.getInt("activityType"));
    this.setCreatedDt(Utility.getReadableDateString(activityListData.getLong("createdDt")));
    this.setCreatedBy(activityListData.getLong("createdBy"));
    this.setActivityTypeName(activityListData.getString("activityTypeName"));
    this.setUpdatedBy(activityListData.getLong("updatedBy"));
    this.setUpdatedDt(activityListData.getString("updatedDt"));
  }

  /**
   * Assigns userName before calling setActivityType for the same reason; requestId, owner and the
   * other ids stay null.
   */
  public ActivityListData(String userImage, int activityType, String userName, String createdDt) {
    this.userImage = userImage;
    this.userName = userName;
    this.createdDt = createdDt;
    this.setActivityType(activityType);
  }

  /**
   * Also rebuilds activityMessage from userName: with userName "X" and the message type, it
   * becomes "X has sent a message". Any other type leaves the earlier message unchanged, and a
   * null userName is formatted as the text "null".
   */
  public void setActivityType(int activityType) {
    this.activityType = activityType;
    // 2 = chat, 1 = shared contact
    if (activityType == Constants.ACTIVITY_TYPE_MESSAGE) {
      this.activityMessage = String.format("%s has sent a message", userName);
    } else if (activityType == Constants.ACTIVITY_TYPE_SHARE_CONTACT) {
      this.activityMessage = String.format("%s has shared a contact", userName);
    }
  }

  /**
   * Maps the four known activity types to drawables; any other type returns -1.
   */
  public int getActivityIcon() {
    int activityIcon = -1;
    switch (this.activityType){
      case Constants.ACTIVITY_TYPE_MESSAGE:
        activityIcon = R.drawable.request_listing_chat_ic;
        break;
      case Constants.ACTIVITY_TYPE_SHARE_CONTACT:
        activityIcon = R.drawable.request_listing_share_contact_ic;
        break;
      case Constants.ACTIVITY_TYPE_CALL:
        activityIcon = R.drawable.request_listing_call_ic;
        break;
      case Constants.ACTIVITY_TYPE_SHARE:
        activityIcon = R.drawable.request_listing_share_ic;
        break;
    }
    return activityIcon;
  }

  public int getActivityType() {
    return activityType;
  }

  public Long getRequestId() {
    return requestId;
  }

  public void setRequestId(Long requestId) {
    this.requestId = requestId;
  }

  public Long getOwner() {
    return owner;
  }

  public void setOwner(Long owner) {
    this.owner = owner;
  }

  public String getUserImage() {
    return userImage;
  }

  public void setUserImage(String userImage) {
    this.userImage = userImage;
  }

  public Long getCreatedBy() {
    return createdBy;
  }

  public void setCreatedBy(Long createdBy) {
    this.createdBy = createdBy;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getActivityTypeName() {
    return activityTypeName;
  }

  public void setActivityTypeName(String activityTypeName) {
    this.activityTypeName = activityTypeName;
  }

  public Long getActivityId() {
    return activityId;
  }

  public void setActivityId(Long activityId) {
    this.activityId = activityId;
  }

  public String getActivityMessage() {
    return activityMessage;
  }

  public void setActivityMessage(String activityMessage) {
    this.activityMessage = activityMessage;
  }

  public String getCreatedDt() {
    return createdDt;
  }

  public void setCreatedDt(String createdDt) {
    this.createdDt = createdDt;
  }

  public Long getUpdatedBy() {
    return updatedBy;
  }

  public void setUpdatedBy(Long updatedBy) {
    this.updatedBy = updatedBy;
  }

  public String getUpdatedDt() {
    return updatedDt;
  }

  public void setUpdatedDt(String updatedDt) {
    this.updatedDt = updatedDt;
  }
}
