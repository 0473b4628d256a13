/*
 * Enumerates three tag kinds and converts each to and from its string key; getType and getTagData
 * are inverses for those three keys.
 */
package com.aldelio.amulet.model;

public enum TagData {
  TAG_NUMBER_VERIFIED,
  TAG_REQUEST_POSTED,
  TAG_ACTION_PERFORMED;

  public static final String TAG_TYPE_NUMBER_VERIFIED = "phone_verified";
  public static final String TAG_TYPE_REQUEST_POSTED = "request_posted";
  public static final String TAG_TYPE_ACTION_PERFORMED = "action_performed";

  public static final String TAG_TYPE_ACTION_PERFORMED_DATETIME = "action_performed_datetime";

  public static final String TAG_EXT_IS_TAG_SET_ON_SERVER = "isTagSetOnServer";

  public static final String TAG_EXT_LAST_DONE_ON = "lastDoneOn";

  /**
   * A mutable field on an enum constant, so a single value is shared by every user of that
   * constant in the process.
   */
  public boolean isTagSetOnServer;

  public long lastDoneOn;

  public String getType() {
    String tag = "";
    switch (this) {
      case TAG_NUMBER_VERIFIED:
        tag = TAG_TYPE_NUMBER_VERIFIED;
        break;

      case TAG_REQUEST_POSTED:
        tag = TAG_TYPE_REQUEST_POSTED;
        break;

      case TAG_ACTION_PERFORMED:
        tag = TAG_TYPE_ACTION_PERFORMED;
        break;
    }

    return tag;
  }

  /**
   * Returns null for any unrecognised key; a null argument throws NullPointerException, because
   * switching on a null String does.
   */
  public static TagData getTagData(String value) {
    switch (value) {
      case TAG_TYPE_NUMBER_VERIFIED:
        return TAG_NUMBER_VERIFIED;
      case TAG_TYPE_REQUEST_POSTED:
        return TAG_REQUEST_POSTED;
      case TAG_TYPE_ACTION_PERFORMED:
        return TAG_ACTION_PERFORMED;
    }

    return null;
  }
}
