package com.aldelio.amulet.retro;

import com.squareup.okhttp.OkHttpClient;
import com.aldelio.amulet.model.NotificationModel;
import com.aldelio.amulet.model.RequestPostModel;
import com.aldelio.amulet.model.SimpleResponseModel;
import com.aldelio.amulet.retro.model_item.CommonResponse;
import com.aldelio.amulet.retro.model_item.ConversationForRequestMain;
import com.aldelio.amulet.retro.model_item.ConversationMessageListLoad;
import com.aldelio.amulet.retro.model_item.ConversationMessagesMain;
import com.aldelio.amulet.retro.model_item.LeftNavModel;
import com.aldelio.amulet.retro.model_item.ListingMain;
import com.aldelio.amulet.retro.model_item.RespondLaterListOfUser;
import com.aldelio.amulet.retro.model_item.RespondLaterModel;
import com.aldelio.amulet.retro.model_item.RespondedUsersMain;
import com.aldelio.amulet.retro.model_item.TagItem;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.android.AndroidLog;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public class RestClient {
    public static final String SERVER_URL = "https://web.service-host.example/";

    // Request logging would write session tokens and message bodies to the log.
    private static final RestAdapter.LogLevel LOG_LEVEL = RestAdapter.LogLevel.NONE;


    private static RestAdapter getamuletAdapter() {
        return new RestAdapter.Builder()
                .setLogLevel(LOG_LEVEL)
                .setEndpoint(SERVER_URL)
                .setClient(new OkClient(new OkHttpClient()))
                .setLogLevel(LOG_LEVEL)
                .setLog(new AndroidLog("ErrorChatRequests"))
                .build();
    }


    private static RestAdapter getamuletDummyAdapter() {
        return new RestAdapter.Builder()
                .setLogLevel(LOG_LEVEL)
                .setEndpoint("http://beta.json-generator.com/api/json/get")
                .setClient(new OkClient(new OkHttpClient()))
                .setLogLevel(LOG_LEVEL)
                .setLog(new AndroidLog("ErrorChatRequests"))
                .build();
    }

    public static AmuletApi getAmuletDummyApi() {
        return getamuletDummyAdapter().create(AmuletApi.class);
    }

    public static AmuletApi getAmuletApi() {
        return getamuletAdapter().create(AmuletApi.class);
    }

    ///converse/allMessages?sessionToken=$token&requestId=$reqeustId&ownerUserId=$ownerUserId&responseUserId=$responseUserId

    public interface AmuletApi {


        /**
         * @param sessionToken     pass session token
         * @param action           pass action
         * @param requestUUID      pass postID
         * @param whoHelpedUserUID pass post UserId
         * @param isClosed         pass closed flag
         * @param callback         listen Response
         */
        @FormUrlEncoded
        @POST("/requestHelp")
        void closeOwnersRequest(@Field("sessionToken") String sessionToken,
                                @Field("action") String action,
                                @Field("serverId") String requestUUID,
                                @Field("userId") String whoHelpedUserUID,
                                @Field("isClosed") int isClosed,
                                @Field("whoHelped") String whoHelpedUsername,
                                Callback<CommonResponse> callback);

        /**
         * @param sessionToken     pass session token
         * @param action           pass action
         * @param requestUUID      pass postID
         * @param whoHelpedUserUID pass post UserId
         * @param callback         listen Response
         */
        @FormUrlEncoded
        @POST("/requestHelp")
        void deleteOwnersRequest(@Field("sessionToken") String sessionToken,
                                 @Field("action") String action,
                                 @Field("requestId") String requestUUID,
                                 @Field("userId") String whoHelpedUserUID,
                                 @Field("isDeleted") int isDeleted,
                                 Callback<CommonResponse> callback);


        /**
         * @param sessionToken     pass session token
         * @param requestUUID      pass postID
         * @param responseUUID     pass conversation UUID
         * @param message          message to send
         * @param senderUserID     pass the user id who send msg
         * @param senderName       pass the user name who send msg
         * @param responserUserId  pass the user id whom which name is responderName
         * @param responderName    pass the user name whose id is responderUserId
         * @param responseMsgTime  pass time when msg to responser is created
         * @param requesterUserId  pass the user id who created request
         * @param requesterName    pass the name  of user id whom which name is responderName
         * @param callback         listen Response
         */
        @FormUrlEncoded
        @POST("/converse/message")
        void sendConversationToServer(@Field("sessionToken") String sessionToken,
                                      @Field("responseMessageId") String responseUUID,
                                      @Field("senderId") String senderUserID,
                                      @Field("senderName") String senderName,
                                      @Field("message") String message,
                                      @Field("createdDt") String responseMsgTime,
                                      @Field("requestId") String requestUUID,
                                      @Field("ownerId") String requesterUserId,
                                      @Field("ownerName") String requesterName,
                                      @Field("responderId") String responserUserId,
                                      @Field("responderName") String responderName,
                                      Callback<CommonResponse> callback);


        /**
         * @param sessionToken     pass session token
         * @param requestUUID      pass postID
         * @param responseUUID     pass conversation UUID
         * @param message          message to send
         * @param senderUserID     pass the user id who send msg
         * @param senderName       pass the user name who send msg
         * @param responserUserId  pass the user id whom which name is responderName
         * @param responderName    pass the user name whose id is responderUserId
         * @param responseMsgTime  pass time when msg to responser is created
         * @param requesterUserId  pass the user id who created request
         * @param requesterName    pass the name  of user id whom which name is responderName
         * @param callback       listen Response
         */
        @FormUrlEncoded
        @POST("/conversation/message")
        void sendConversationToServer1(@Field("sessionToken") String sessionToken,
                                       @Field("responseMessageId") String responseUUID,
                                       @Field("senderId") String senderUserID,
                                       @Field("senderName") String senderName,
                                       @Field("message") String message,
                                       @Field("createdDt") String responseMsgTime,
                                       @Field("requestId") String requestUUID,
                                       @Field("ownerId") String requesterUserId,
                                       @Field("ownerName") String requesterName,
                                       @Field("responderId") String responserUserId,
                                       @Field("responderName") String responderName,
                                       Callback<CommonResponse> callback);

        /**
         * phone number verification api
         *
         * @param sessionToken pass session token
         * @param phone_number passed phone number
         * @param callback     listen Response
         */
        @FormUrlEncoded
        @POST("/verifyPhone")
        void post_sms_verification(@Field("sessionToken") String sessionToken, @Field("phoneNo") String phone_number, Callback<SmsVerificationItem> callback);

        @POST("/requestHelp")
        void postNewRequest(@Body RequestPostModel requestPostModel, Callback<CommonResponse> callback);


        /**
         * Rest Call to Add new request in Listing List
         *
         * @param sessionToken  pass session token
         * @param helpText      Title of Request Help text
         * @param uid           Posted by
         * @param tags          Tags of Request
         * @param actions       Actions of Request
         * @param urgency       Urgency index to show colour
         * @param latitude      Location lat
         * @param longitude     Location longitude
         * @param location      Description of Location
         * @param isClosed      IsClosed - disable request
         * @param isDeleted     isDeleted - delete request
         * @param imageUploaded whether an image was uploaded
         * @param user          Name of Posted by user
         * @param createdDt     Date of post created
         * @param updatedDt     Date of post updated
         */
        @FormUrlEncoded
        @POST("/requestHelp")
        void postRequest(@Field("sessionToken") String sessionToken,
                         @Field("helpText") String helpText,
                         @Field("userId") String uid,
                         @Field("tags") String tags,
                         @Field("actions") String actions,
                         @Field("urgency") String urgency,
                         @Field("latitude") String latitude,
                         @Field("longitude") String longitude,
                         @Field("location") String location,
                         @Field("isClosed") String isClosed,
                         @Field("isDeleted") String isDeleted,
                         @Field("imageUploaded") String imageUploaded,
                         @Field("user") String user,
                         @Field("createdDt") String createdDt,
                         @Field("updatedDt") String updatedDt,
                         Callback<CommonResponse> callback);

        /**
         * get list of user who had respoded to user request
         *
         * @param sessionToken id of user session
         * @param requestId    requestId for request to get list of user who responded
         * @param callback     listen Response
         */
        @GET("/activity/whoHelped")
        void getrespondedUsersList(@Query("sessionToken") String sessionToken, @Query("requestId") String requestId, Callback<RespondedUsersMain> callback);

        /**
         * Get the activity of a request
         *
         * @param sessionToken id of user session
         * @param requestID    requestId of the request
         * @param callback     listen Response
         */
        @GET("/activity")
        void retriveRespondedList(@Query("sessionToken") String sessionToken, @Query("requestId") Long requestID, Callback<Response> callback);

        /**
         * Get association_items of user
         *
         * @param session_token pass session token to get data of user conversations
         * @param callback      listen Response.
         */
        @GET("/converse/conversation")
        void getconversationsForRequest(@Query("sessionToken") String session_token, @Query("requestId") String requestID, Callback<ConversationForRequestMain> callback);

        /**
         * Get association_items of user
         *
         * @param session_token pass session token to get data of user conversations
         * @param callback      listen Response.
         */
        @GET("/converse/allMessages")
        void getConversationListForRequest(@Query("sessionToken") String session_token,
                                           @Query("requestId") String requestId,
                                           @Query("ownerUserId") String ownerUserId,
                                           @Query("responseUserId") String responseUserId,
                                           Callback<ConversationMessageListLoad> callback);

        /**
         * Get association_items of user
         *
         * @param session_token pass session token to get data of user conversations
         * @param callback      listen Response.
         */
        @GET("/converse/message")
        void getMessagesForconversationsOfRequest(@Query("sessionToken") String session_token,
                                                  @Query("requestMessageId") String requestMessageId,
                                                  Callback<ConversationMessagesMain> callback);


        /**
         * Get association_items of user
         *
         * @param session_token pass session token to get data of user conversations
         * @param callback      listen Response.
         */
        @GET("/respondLater")
        void getrespondLaterList(@Query("sessionToken") String session_token, Callback<RespondLaterListOfUser> callback);

        /**
         * get list of all System tags
         *
         * @param session_token pass session token to get data of user conversations
         * @param callback      listen Response.
         */
        @GET("/getSystemTags")
        void getSystemTags(@Query("sessionToken") String session_token, Callback<TagItem> callback);


        @GET("/getRequests")
        void getAllRequests(@Query("user") String user,
                            @Query("sessionToken") String sessionToken,
                            @Query("urgency") String urgency,
                            @Query("sort") String sortName,
                            Callback<ListingMain> callback);

        @GET("/getRequests")
        void getAllRequestsNext(@Query("user") String user,
                                @Query("sessionToken") String sessionToken,
                                @Query("urgency") String urgency,
                                @Query("sort") String sort,
                                @Query("startIndex") String startPage,
                                @Query("offset") String offset,
                                Callback<ListingMain> callback);


        /**
         * Sends the signed-in user's details to the server
         *
         * @param action   action query parameter
         * @param callback Response callback
         */
        @FormUrlEncoded
        @POST("/user")
        void post_to_server_api(@Query("action") String action,
                                @Field("email") String email,
                                @Field("name") String name,
                                @Field("serviceUserId") String facebookId,
                                @Field("location") String locationString,
                                @Field("imageUrl") String imageUrl,
                                @Field("token") String token,
                                @Field("service") String service,
                                Callback<Response> callback);

        //Leftnav model API
        @GET("/menu")
        void getLeftNavItems(@Query("sessionToken") String sessionToken,
                             Callback<LeftNavModel> callback);

        //respondLater API
        @FormUrlEncoded
        @POST("/respondLater/add")
        void addRequestToRespondLaterList(@Field("sessionToken") String sessionToken,
                                          @Field("requestId") String requestId,
                                          Callback<RespondLaterModel> callback);

        //respondLaterDelete API
        @FormUrlEncoded
        @POST("/respondLater/delete")
        void deleteRequestFromRespondLaterList(@Field("sessionToken") String sessionToken,
                                               @Field("requestId") String requestId,
                                               Callback<RespondLaterModel> callback);

        //respond API
        @FormUrlEncoded
        @POST("/respondLater/respond")
        void clearRequestFromRespondLaterList(@Field("sessionToken") String sessionToken,
                                              @Field("requestId") String requestId,
                                              Callback<RespondLaterModel> callback);

        @GET("/notifications/list")
        void getNotifications(@Query("sessionToken") String sessionToken,
                              @Query("pageSize") String pageSize,
                              @Query("lastInd") String lastInd,
                              @Query("direction") String direction,
                              Callback<NotificationModel> callback);

        @FormUrlEncoded
        @POST("/notifications/setIsRead")
        void setNotificationRead(@Field("sessionToken") String sessionToken,
                                 @Field("id") String notificationId,
                                 @Field("isRead") String isRead,
                                 Callback<SimpleResponseModel> callback);

        @FormUrlEncoded
        @POST("/notifications/markAllRead")
        void setNotificationReadAll(@Field("sessionToken") String sessionToken,
                                    Callback<SimpleResponseModel> callback);
    }

}
