/*
 * Shows the signed-in user's notifications in a swipe-to-refresh list that loads 10 at a time from
 * the server, and opens a screen when one is tapped. onCreateView builds the list and asks for the
 * first page; the adapter's load-more callback asks for the next older page while hasMore is true,
 * and a pull asks for a fresh first page. getFetchNotifications either appends the response to
 * notifDataList or replaces it, then setDataToAdapter moves bottomId to the held count and hands
 * the list to the adapter. A tap marks the notification read on the server and, by its type,
 * starts ReferContactActivity or ConversationActivity.
 */
package com.aldelio.amulet.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldelio.amulet.R;
import com.aldelio.amulet.adapter.NotificationsAdapter;
import com.aldelio.amulet.data.AmuletUserHelper;
import com.aldelio.amulet.model.AmuletUser;
import com.aldelio.amulet.model.NotificationModel;
import com.aldelio.amulet.model.SimpleResponseModel;
import com.aldelio.amulet.retro.RestClient;
import com.aldelio.amulet.utility.Utility;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A simple {@link Fragment} subclass showing the user's notifications.
 * Use the {@link NotificationFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NotificationFragment extends Fragment
                implements SwipeRefreshLayout.OnRefreshListener, NotificationsAdapter.NotifListClickListner {

    /**
     * Offset sent on a pull to refresh; setDataToAdapter sets it back to "0" whenever data
     * arrives, so a refresh always starts from the newest notification.
     */
    String topId = "0";
    /**
     * Offset for the next older page, equal to the number of notifications held; it is sent to the
     * server as a string.
     */
    int bottomId = 0;


    /**
     * Direction codes for the request: "0" refreshes from the top and "1" loads older items; the
     * success callback compares against these to choose between replacing and appending.
     */
    String dirTop = "0";
    String dirBottom = "1";
    /**
     * Every notification held, in display order; on a refresh this reference is replaced by the
     * response's own list.
     */
    List<NotificationModel.ResData> notifDataList= new ArrayList<>();


    NotificationsAdapter adapter;
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefreshLayout;
    LinearLayoutManager llManager;

    /**
     * Copied from each successful response and checked before loading more, so no older page is
     * asked for until a first response reports more.
     */
    boolean hasMore = false;

    private final String TAG = NotificationFragment.class.getSimpleName();

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    public NotificationFragment() {
        // Required empty public constructor
    }


    public static NotificationFragment newInstance() {
        NotificationFragment fragment = new NotificationFragment();
        Bundle args = new Bundle();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_notification, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);


        recyclerView = (RecyclerView) view.findViewById(R.id.rv_notification);


        recyclerView.setHasFixedSize(true);
        llManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llManager);

        // This fragment is passed as the adapter's NotifListClickListner, whose onItemClicked is
        // implemented below.
        adapter = new NotificationsAdapter(getActivity(), this, recyclerView);
        adapter.setOnLoadMoreListener(new NotificationsAdapter.iNotificationLoadMoreListner() {
            @Override
            public void onLoadMore() {
                // bottomId is the held count at this point, e.g. 10 after a first page of 10, so
                // the next request asks for items from offset 10.
                if(hasMore) {
                    getFetchNotifications("" + bottomId, dirBottom);
                }
            }

            @Override
            public void onScrollUp() {

            }

            @Override
            public void onScrollDown() {

            }
        });
        recyclerView.setAdapter(adapter);
        // bottomId is still 0 here, so the first 10 are requested in direction "1" and appended to
        // the empty list.
        getFetchNotifications("" + bottomId, dirBottom);

        return view;
    }



    /**
     * Asks the server for 10 notifications from offset lastInd in direction dir; the callbacks run
     * later, and dir is final so they can read it.
     */
    void getFetchNotifications(String lastInd, final String dir){

        // Needs a stored user, since the session token of the signed-in user goes with every
        // request.
        final String sessionToken = AmuletUserHelper.getInstance().getUser(getActivity()).getSessiontoken();
        RestClient.getAmuletApi().getNotifications(sessionToken, "10", lastInd, dir, new Callback<NotificationModel>() {
            @Override
            public void success(NotificationModel notificationModel, Response response) {
                hasMore = notificationModel.getHasMore();

                // Tells the adapter the request has finished, for both directions, before the list
                // is changed.
                adapter.setLoaded();

                // Older page: the new items go after the held ones, and setDataToAdapter then
                // grows bottomId, e.g. 10 to 20.
                if (dir.equals(dirBottom)) {
                    // for loading older data (by scrolling)
                    notifDataList.addAll(notificationModel.getDataList());
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                    notifDataList.clear();
                    notificationModel.getDataList().addAll(notifDataList);
                    // After this the held list is exactly the refreshed page, so older pages
                    // loaded before are dropped: 30 held, a refresh of 10 leaves 10.
                    notifDataList = notificationModel.getDataList();
                    // setDataToAdapter then sets bottomId to the new size (10 in that example); an
                    // empty refresh leaves it at 0.
                    bottomId = 0;
                }

                setDataToAdapter(notifDataList, dir);
            }

            @Override
            public void failure(RetrofitError error) {
                // Only a refresh shows the spinner, so only a failed refresh has to stop it.
                if(dir.equals(dirTop)){
                    swipeRefreshLayout.setRefreshing(false);
                }

            }
        });

    }

    /**
     * A null or empty list leaves both offsets unchanged. Otherwise bottomId becomes the size of
     * dataList, the whole held list; a first page of 10 moves it from 0 to 10, a second page of 10
     * to 20. The adapter is given the list even when it is empty.
     */
    void setDataToAdapter(List<NotificationModel.ResData> dataList, String dir){
        if(dataList!=null && dataList.size()>0) {
            topId = "0";
            bottomId = dataList.size();
        }


        adapter.setNotifs(dataList);
    }

    @Override
    public void onRefresh() {
        swipeRefreshLayout.setRefreshing(true);
        // A refresh asks from topId, which is "0" after any data has arrived, in the top
        // direction.
        getFetchNotifications(topId, dirTop);
    }

    @Override
    public void onItemClicked(final NotificationModel.ResData notifData) {

        // The user is read once and used both for the read call and for the conversation extras
        // below.
        AmuletUser user = AmuletUserHelper.getInstance().getUser(getActivity());
        String sessionToken = user.getSessiontoken();

        // Marks the notification read with "1"; both callbacks are empty, so the result is ignored
        // and navigation does not wait for it.
        RestClient.getAmuletApi().setNotificationRead(sessionToken, notifData.getId(), "1",
                new Callback<SimpleResponseModel>() {
                    @Override
                    public void success(SimpleResponseModel responseModel, Response response) {

                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                });

        // Type "2" opens contact referral and type "1" a conversation; types "3" and "4" do
        // nothing beyond the read call above.
        if(notifData.getNotificationType().equals("2")){

            Intent intent = new Intent(getActivity(), ReferContactActivity.class);
            // Long.parseLong throws NumberFormatException on a non-numeric id; passing a user id
            // other than -1 makes ReferContactActivity show ShareContactListFragment.
            intent.putExtra(ReferContactActivity.EXTRA_REQUEST_ID, Long.parseLong(notifData.getRequestId()) );
            intent.putExtra(ReferContactActivity.EXTRA_USER_ID, Long.parseLong(notifData.getUserId()));
            startActivity(intent);
        }
        else if(notifData.getNotificationType().equals("1")){

            Log.e(TAG, "Starting the Conversation activity ");

            Intent conversation = new Intent(getActivity(),ConversationActivity.class);

            String conversationOwnerId;
            String conversationOwnerName;
            String conversationOwnerImage;
            String conversationResponseUserId;
            String conversationResponseUserName;
            String conversationResponseUserImage;

            // If the request's owner is the one this notification belongs to, the signed-in user
            // is the conversation owner and the notification's user is the responder; otherwise
            // the two roles are swapped.
            if(notifData.getRequestOwnerId().equals(notifData.getNotificationOwnerId()))
            {
                conversationOwnerId = ("" + user.getUserid());
                conversationOwnerName = user.getName();
                conversationOwnerImage = user.getImageUrl();
                conversationResponseUserId = notifData.getUserId();
                conversationResponseUserName = notifData.getUserName();
                conversationResponseUserImage = notifData.getUserImageUrl();
            }else{
                conversationOwnerId = notifData.getUserId();
                conversationOwnerName = notifData.getUserName();
                conversationOwnerImage = notifData.getUserImageUrl();
                conversationResponseUserId = ("" + user.getUserid());
                conversationResponseUserName = user.getName();
                conversationResponseUserImage = user.getImageUrl();
            }

            // Ids go as longs with -1L as the fallback value given to Utility.parseLong; names,
            // images and the closed and deleted flags go as they are.
            conversation.putExtra("com.aldelio.amulet.service.extra.REQUEST_ID",Utility.parseLong(notifData.getRequestId(),-1L));
            conversation.putExtra("com.aldelio.amulet.service.extra.OWNER_ID",Utility.parseLong(conversationOwnerId,-1L));
            conversation.putExtra("com.aldelio.amulet.service.extra.OWNER_NAME",conversationOwnerName);
            conversation.putExtra("com.aldelio.amulet.service.extra.OWNER_IMAGE",conversationOwnerImage);
            conversation.putExtra("com.aldelio.amulet.service.extra.RESPONSE_USER_ID",Utility.parseLong(conversationResponseUserId,-1L));
            conversation.putExtra("com.aldelio.amulet.service.extra.RESPONSE_USER_NAME", conversationResponseUserName);
            conversation.putExtra("com.aldelio.amulet.service.extra.RESPONSE_USER_IMAGE",conversationResponseUserImage);
            conversation.putExtra("com.aldelio.amulet.service.extra.RESPONSE_USER_NAME", conversationResponseUserName);
            conversation.putExtra("com.aldelio.amulet.service.extra.IS_CLOSED", notifData.getRequestIsClosed());
            conversation.putExtra("com.aldelio.amulet.service.extra.IS_DELETED", notifData.getRequestIsDeleted());

            Log.e(TAG, "conversation.responseUserImage: " + conversationResponseUserName);

            getActivity().startActivity(conversation);

        }else if(notifData.getNotificationType().equals("3")){



        }else if(notifData.getNotificationType().equals("4")){

        }

    }
}
