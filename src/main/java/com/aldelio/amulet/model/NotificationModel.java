package com.aldelio.amulet.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of the notifications list.
 */
public class NotificationModel {

    @Expose
    @SerializedName("hasMore")
    private boolean hasMore;
    @Expose
    @SerializedName("dataList")
    private List<ResData> dataList;

    /**
     * @return The hasMore
     */
    public boolean getHasMore() {
        return hasMore;
    }

    /**
     * @return The dataList
     */
    public List<ResData> getDataList() {
        return dataList;
    }

    /**
     * One notification. Every value is kept as the text the server sent.
     */
    public static class ResData {

        @Expose
        @SerializedName("id")
        private String id;
        @Expose
        @SerializedName("notificationType")
        private String notificationType;
        @Expose
        @SerializedName("requestId")
        private String requestId;
        @Expose
        @SerializedName("requestText")
        private String requestText;
        @Expose
        @SerializedName("requestOwnerId")
        private String requestOwnerId;
        @Expose
        @SerializedName("notificationOwnerId")
        private String notificationOwnerId;
        @Expose
        @SerializedName("userId")
        private String userId;
        @Expose
        @SerializedName("userName")
        private String userName;
        @Expose
        @SerializedName("userImageUrl")
        private String userImageUrl;
        @Expose
        @SerializedName("createdDt")
        private String createdDt;
        @Expose
        @SerializedName("isRead")
        private String isRead;
        @Expose
        @SerializedName("requestIsClosed")
        private String requestIsClosed;
        @Expose
        @SerializedName("requestIsDeleted")
        private String requestIsDeleted;

        /**
         * @return The id
         */
        public String getId() {
            return id;
        }

        /**
         * @return The notificationType
         */
        public String getNotificationType() {
            return notificationType;
        }

        /**
         * @return The requestId
         */
        public String getRequestId() {
            return requestId;
        }

        /**
         * @return The requestText
         */
        public String getRequestText() {
            return requestText;
        }

        /**
         * @return The requestOwnerId
         */
        public String getRequestOwnerId() {
            return requestOwnerId;
        }

        /**
         * @return The notificationOwnerId
         */
        public String getNotificationOwnerId() {
            return notificationOwnerId;
        }

        /**
         * @return The userId
         */
        public String getUserId() {
            return userId;
        }

        /**
         * @return The userName
         */
        public String getUserName() {
            return userName;
        }

        /**
         * @return The userImageUrl
         */
        public String getUserImageUrl() {
            return userImageUrl;
        }

        /**
         * @return The createdDt
         */
        public String getCreatedDt() {
            return createdDt;
        }

        /**
         * The server marks an item read with "1" and the app with "true"; both read as true.
         *
         * @return The isRead
         */
        public boolean getIsRead() {
            return "1".equals(isRead) || "true".equals(isRead);
        }

        /**
         * @param isRead The isRead
         */
        public void setIsRead(String isRead) {
            this.isRead = isRead;
        }

        /**
         * @return The requestIsClosed
         */
        public String getRequestIsClosed() {
            return requestIsClosed;
        }

        /**
         * @return The requestIsDeleted
         */
        public String getRequestIsDeleted() {
            return requestIsDeleted;
        }

    }

}
