/*
 * Shows one help request posted by another user, together with that request's activity history
 * fetched from a server. onCreateView reads the request from the host activity's intent extras and
 * checks a local respond-later content provider table for a row with the same server id, which
 * decides whether the Act Later and Dismiss controls look active. It then binds up to three action
 * icons (share contact, call, share text, message) whose clicks start other activities and, for
 * all but message, mark the saved row as responded. ActivityListAsyncTask downloads and parses the
 * activity list off the main thread and fills the ListView in onPostExecute. Act Later copies the
 * request into the local table unless six or more unresponded rows already exist, and Dismiss,
 * once confirmed, posts a close through RespondLaterService and flags the local post row as
 * deleted; these handlers rely on fields that onCreateView sets first.
 */
package com.aldelio.amulet.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aldelio.amulet.R;
import com.aldelio.amulet.adapter.DisplayRequestActivityAdapter;
import com.aldelio.amulet.data.AmuletContract;
import com.aldelio.amulet.data.AmuletUserHelper;
import com.aldelio.amulet.model.ActivityListData;
import com.aldelio.amulet.model.AmuletUser;
import com.aldelio.amulet.model.ConversationHeader;
import com.aldelio.amulet.service.RespondLaterService;
import com.aldelio.amulet.utility.Constants;
import com.aldelio.amulet.utility.HttpClientFactory;
import com.aldelio.amulet.utility.Utility;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is itself the click listener for the Act Later and Dismiss controls, and onClick
 * routes those clicks by view id.
 */
public class UserActivityListFragment extends Fragment implements
                                                       View.OnClickListener {

    //intent extras
    public static final String ARG_REQUEST_ID = "requestId";

    /**
     * This value is 23 characters long, which is the longest tag Log.isLoggable accepts on older
     * Android releases.
     */
    public static final String TAG = "UserActivityListFragmen";
    /**
     * Holds the id from the fragment arguments and is passed to ActivityListAsyncTask as the
     * server request id. It stays null when the fragment has no arguments.
     */
    private Long mRequestId;
    private ListView listView;
    private ImageView image_user_uploaded;
    private CircleImageView image_user;
	private Button btn_act,actLaterbtn;
	private ImageView image_action_1,image_action_2,image_action_3;
	private TextView text_user_name,text_location,request_time,text_request,tv_dismiss,tv_dismiss2;
	private TextView text_action_1,text_action_2,text_action_3;
	LinearLayout  layout_action3,layout_action2,layout_action1,layoutDismiss,layoutActLater;
	private View actionvertical1,actionvertical2,divider;
	private Button tv_actlater;
	private RelativeLayout img_btn;
    /**
     * Holds the raw server_id extra. It is the selection argument for local respond-later and post
     * rows and the id sent when a request is closed. serverRequestIdLong is the parsed form, which
     * is given to the action handlers and inserted as server_id.
     */
    private String serverRequestId = "";
    private Long serverRequestIdLong;
	private String ownerName = "";
	private String userPhone = "";
	private String request = "";
    private String tags = "";
    private String urgency = "";
    private String actions = "";
    private String user= "";
    private String user_id = "";
    /**
     * Parsed from the user_id extra. assignClickActions compares it with the logged-in user's id
     * to tell whether the viewer owns the request.
     */
    private Long ownerUserId;
    private String image = "";
    private String location = "";
    private String is_closed = "";
    private String is_deleted= "";
    private String create_date= "";
    private String update_date= "";
    private String user_image= "";
    private String user_phone= "";
    private String phoneVerified= "";
    private String sessionToken = "";
    private String userId = "";

    /**
     * Puts the id in the argument bundle, which the framework keeps when it recreates the
     * fragment. onCreate then reads it back from there rather than from a constructor.
     */
    public static UserActivityListFragment newInstance(Long requestId) {
        final UserActivityListFragment fragment = new UserActivityListFragment();
        final Bundle args = new Bundle();
        args.putLong(ARG_REQUEST_ID, requestId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Each ActivityListAsyncTask run replaces this in onPostExecute. The list click handler reads
     * the adapter from the ListView instead.
     */
    private DisplayRequestActivityAdapter requestActivityAdapter;

    /**
     * Required empty constructor
     */
    public UserActivityListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate");
        //retrieve intent data
        if (getArguments() != null) {
            // getLong returns 0 when the bundle lacks the key, so an empty argument bundle yields
            // 0 while missing arguments leave the field null.
            mRequestId = getArguments().getLong(ARG_REQUEST_ID);

        }
    }

    /**
     * Does all setup in one pass: finds the views, reads the host intent extras, sets the
     * saved-row button state, binds the action icons, fills texts and images, wires list clicks
     * and starts the download. The user_id, server_id and create_date extras must be numeric
     * strings, since Long.valueOf throws NumberFormatException on null or other text.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView");
        //get the root view
         View rootView = inflater.inflate(R.layout.other_user_request_fragment,
                container, false);

        //get the text views
        image_user = (CircleImageView) rootView.findViewById(R.id.image_user);
        text_user_name = (TextView) rootView.findViewById(R.id.text_user_name);
        text_location = (TextView) rootView.findViewById(R.id.text_location);
        request_time = (TextView) rootView.findViewById(R.id.request_time);
        text_request = (TextView) rootView.findViewById(R.id.text_request);
        image_user_uploaded = (ImageView) rootView.findViewById(R.id.image_user_uploaded);
        text_action_1 = (TextView) rootView.findViewById(R.id.text_action_1);
        text_action_2 = (TextView) rootView.findViewById(R.id.text_action_2);
        text_action_3 = (TextView) rootView.findViewById(R.id.text_action_3);
        image_action_1 = (ImageView) rootView.findViewById(R.id.image_action_1);
        image_action_2 = (ImageView) rootView.findViewById(R.id.image_action_2);
        image_action_3 = (ImageView) rootView.findViewById(R.id.image_action_3);
        layoutDismiss=(LinearLayout)rootView.findViewById(R.id.layoutDismiss);
        layoutActLater=(LinearLayout)rootView.findViewById(R.id.layoutActLater);
        img_btn = (RelativeLayout)rootView.findViewById(R.id.img_btn);
        btn_act=  (Button) rootView.findViewById(R.id.btn_act);
        btn_act.setTypeface(Utility.fontTypeRobotoMedium(getActivity()));
        actLaterbtn=  (Button) rootView.findViewById(R.id.actLaterbtn);
        actLaterbtn.setTypeface(Utility.fontTypeRobotoMedium(getActivity()));
        tv_dismiss=  (TextView) rootView.findViewById(R.id.tv_dismiss);
        tv_dismiss.setTypeface(Utility.fontTypeRobotoMedium(getActivity()));

        divider=rootView.findViewById(R.id.border_layout);

		layout_action1 = (LinearLayout) rootView.findViewById(R.id.layout_action1);
		layout_action2 = (LinearLayout) rootView.findViewById(R.id.layout_action2);
		layout_action3 = (LinearLayout) rootView.findViewById(R.id.layout_action3);

		actionvertical1=  rootView.findViewById(R.id.actionvertical1);
		actionvertical2=  rootView.findViewById(R.id.actionvertical2);
        img_btn = (RelativeLayout) rootView.findViewById(R.id.img_btn);

        //click listenr
        layoutActLater.setOnClickListener(this);
        // All five controls report to this fragment's onClick, but that method handles only the
        // tv_dismiss and actLaterbtn ids. Clicks on the two layouts and on btn_act match no case.
        layoutDismiss.setOnClickListener(this);
        btn_act.setOnClickListener(this);
        tv_dismiss.setOnClickListener(this);
        actLaterbtn.setOnClickListener(this);


        //data from intent

        request= getActivity().getIntent().getExtras().getString("request");
        // Every value below comes from the host activity's intent rather than the fragment
        // arguments. getExtras() returns null for an intent without extras, and these calls would
        // then throw.
        tags= getActivity().getIntent().getExtras().getString("tags");
        urgency= getActivity().getIntent().getExtras().getString("urgency");
		actions= getActivity().getIntent().getExtras().getString("actions");

        user= getActivity().getIntent().getExtras().getString("user");
        user_id= getActivity().getIntent().getExtras().getString("user_id");
        // Example: the string "42" becomes 42L. This value is later put into the respond-later row
        // as user_id and sent as the owner id on close.
        ownerUserId=Long.valueOf(user_id);
        image= getActivity().getIntent().getExtras().getString("image");
        location= getActivity().getIntent().getExtras().getString("location");
        is_closed= getActivity().getIntent().getExtras().getString("is_closed");
        is_deleted= getActivity().getIntent().getExtras().getString("is_deleted");
        create_date= getActivity().getIntent().getExtras().getString("create_date");
        update_date= getActivity().getIntent().getExtras().getString("update_date");
        serverRequestId= getActivity().getIntent().getExtras().getString("server_id");
        // Used wherever a long server id is needed. The string form above is kept for selection
        // arguments and the close call.
        serverRequestIdLong=Long.valueOf(serverRequestId);
        user_image= getActivity().getIntent().getExtras().getString("user_image");
        userPhone= getActivity().getIntent().getExtras().getString("user_phone");
		phoneVerified= getActivity().getIntent().getExtras().getString("phoneVerified");

        // These are the logged-in viewer's token and id, not the request owner's. getUser is
        // fetched separately for each value.
        sessionToken= AmuletUserHelper.getInstance().getUser(getActivity()).getSessiontoken();
        userId= String.valueOf(AmuletUserHelper.getInstance().getUser(getActivity()).getUserid()) ;

		// Any non-null "act" extra hides the img_btn group, whatever its value. An absent extra
		// leaves the group visible.
		String actlater = getActivity().getIntent().getExtras().getString("act");
		if(actlater!=null){
			img_btn.setVisibility(View.GONE);
		}

        // Must run after btn_act, actLaterbtn and tv_dismiss have been found, because it sets
        // their visibility, backgrounds and clickability.
        getResponseLaterItem(serverRequestId);


        Log.e("ACTIONS ",actions);

		// actions holds action indexes separated by "~". For example, "3~0~1" splits into [3, 0,
		// 1], and the sort makes it [0, 1, 3]. The sort compares strings, so "10" would come
		// before "2". An empty string splits into one empty element, and Integer.parseInt rejects
		// that when the first action is bound.
		List<String> actionList = Arrays.asList(actions.split("~"));

		Log.e("ACTIONS 2 ",actionList.toString());

		Collections.sort(actionList);

		Log.e("ACTIONS sorted ",actionList.toString());

		// Both separators start hidden and are shown only when a second or third action gets
		// bound, so one action shows no separator.
		actionvertical1.setVisibility(View.GONE);
		actionvertical2.setVisibility(View.GONE);


		// Action 1
		text_action_1.setText(PostHelpActivity.ACTIONS_STRING[Integer.parseInt(actionList.get(0))]);
		text_action_1.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
        // The first action is always bound. Each index chooses a label from ACTIONS_STRING, an
        // icon from ACTION_IMAGES and, through assignClickActions, a click handler. The user field
        // is passed both as the owner name and as the other user's name.
        image_action_1.setImageResource(PostHelpActivity.ACTION_IMAGES[Integer.parseInt(actionList.get(0))]);
        assignClickActions(getActivity(), image_action_1, Integer.parseInt(actionList.get(0)),
                serverRequestIdLong, request, location, ownerUserId, user, userPhone, user_image, user);
        layout_action1.setVisibility(View.VISIBLE);

		// split never yields null elements, so the size checks alone decide whether the second and
		// third slots are filled. An index beyond the arrays throws
		// ArrayIndexOutOfBoundsException.
		if(actionList .size()>1)
			if(actionList.get(1)!=null) {
				text_action_2.setText(PostHelpActivity.ACTIONS_STRING[Integer.parseInt(actionList.get(1))]);
				text_action_2.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
                image_action_2.setImageResource(PostHelpActivity.ACTION_IMAGES[Integer.parseInt(actionList.get(1))]);
                assignClickActions(getActivity(), image_action_2, Integer.parseInt(actionList.get(1)),
                        serverRequestIdLong, request, location, ownerUserId, user, userPhone, user_image, user);
                layout_action2.setVisibility(View.VISIBLE);
                actionvertical1.setVisibility(View.VISIBLE);
            }
		if(actionList .size()>2)
			if(actionList.get(2)!=null){
				text_action_3.setText(PostHelpActivity.ACTIONS_STRING[Integer.parseInt(actionList.get(2))]);
				text_action_3.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
                image_action_3.setImageResource(PostHelpActivity.ACTION_IMAGES[Integer.parseInt(actionList.get(2))]);
                assignClickActions(getActivity(), image_action_3, Integer.parseInt(actionList.get(2)),
                        serverRequestIdLong, request, location, ownerUserId, user, userPhone, user_image, user);
                layout_action3.setVisibility(View.VISIBLE);
                actionvertical2.setVisibility(View.VISIBLE);
            }

       Utility.picassoProfileImage(getActivity(), user_image, image_user);

       // A null image hides the attached-image view. Any other value, even an empty one, is built
       // into a medium-size URL for the thumbnail and a large-size URL that opens on tap.
       if (image != null) {
            final String imageUrl = "http://web.helpnet.example/showImage?imageName=" + image;
            String imageUrlMedium = imageUrl + "&size=medium";
            Utility.picassoRequestImage(getActivity(), imageUrlMedium, image_user_uploaded);
            image_user_uploaded.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String largeImageUrl = imageUrl + "&size=large";
                    Utility.displayLargeImage(largeImageUrl, getActivity());
                 }
            });
       } else {
           image_user_uploaded.setVisibility(View.GONE);
       }


        text_user_name.setText(user);
        text_user_name.setTypeface(Utility.fontTypeRobotoBold(getActivity()));
        text_location.setText(location);
        text_location.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
        text_request.setText(request);
        text_request.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));

        // create_date is a numeric timestamp string, and Utility.getReadableDateString formats it
        // for display.
        Long timestamp = Long.valueOf(create_date);
        String time=Utility.getReadableDateString(timestamp);
        request_time.setText(time);
        request_time.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));




        //list view
        this.listView =
                (ListView) rootView.findViewById(R.id.list_request_activity);
        // Only rows whose owner matches the logged-in user react. A share-contact row opens
        // ReferContactActivity, and a message row opens ConversationActivity with that row's
        // creator as the responding user. Other activity types match no case.
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Reads the adapter from the parent so the handler always sees the adapter that
                // the latest task installed, even after a refresh.
                DisplayRequestActivityAdapter requestActivityAdapter = ((DisplayRequestActivityAdapter) parent.getAdapter());

                ActivityListData data = requestActivityAdapter.getItem(position);
                if (data != null) {
                    AmuletUser loggedInUser = AmuletUserHelper.getInstance().getUser(getActivity());
                    if (data.getOwner() == loggedInUser.getUserid()) {
                        switch (data.getActivityType()) {
                            case Constants.ACTIVITY_TYPE_SHARE_CONTACT:
                                Intent intent = new Intent(getActivity(), ReferContactActivity.class);
                                intent.putExtra("com.aldelio.amulet.service.extra.REQUEST_ID", data.getRequestId());
                                intent.putExtra("com.aldelio.amulet.service.extra.USER_ID", loggedInUser.getUserid());
								getActivity().startActivity(intent);
                                break;
                            case Constants.ACTIVITY_TYPE_MESSAGE:
                                //start activity listener

                                Intent messageIntent = new Intent(getActivity(), ConversationActivity.class);
                                messageIntent.putExtra("com.aldelio.amulet.service.extra.REQUEST_ID", data.getRequestId());
                                messageIntent.putExtra("com.aldelio.amulet.service.extra.OWNER_ID", data.getOwner());
                                messageIntent.putExtra("com.aldelio.amulet.service.extra.OWNER_NAME", "");
                                messageIntent.putExtra("com.aldelio.amulet.service.extra.RESPONSE_USER_ID", data.getCreatedBy());
                                messageIntent.putExtra("com.aldelio.amulet.service.extra.RESPONSE_USER_NAME", data.getUserName());
                                messageIntent.putExtra("com.aldelio.amulet.service.extra.RESPONSE_USER_IMAGE", data.getUserImage());
								getActivity().startActivity(messageIntent);
                                break;
                        }
                    }
                }
            }
        });

        // Starts the download last, once listView and its click listener exist, because
        // onPostExecute calls setAdapter on listView.
        new ActivityListAsyncTask().execute(mRequestId);
        //return the root view
	    return rootView;
    }

    /**
     * Sets the button state from whether the respond-later table has a row for this server id.
     * With a row, btn_act shows, Act Later and Dismiss get the faded background and Dismiss stops
     * taking clicks. Without a row, btn_act hides and both controls get the active background. The
     * inner do-while walks to the last matching row, so singledata ends up holding column 7 of
     * that row, used only for logging.
     */
    private void getResponseLaterItem(String serverRequestId) {


        Log.e(TAG, "before getting data:  ");

        final Cursor c = getDataUsingQuery(serverRequestId);

        Log.e(TAG, "After getting data:  "+ c.getCount());

        // getCount is 0 both when no row was ever saved and when the row was removed, and both
        // cases show the active state.
        if (c.getCount() > 0) {

            while (c.moveToNext()) {

                String singledata = "";

                do {

                    singledata = c.getString(7);

                } while (c.moveToNext());


                Log.e(TAG, "singledata data:  " + singledata);

                c.close();

            }
            c.close();

            btn_act.setVisibility(View.VISIBLE);

            actLaterbtn.setBackgroundResource(R.drawable.act_later_faded);
            tv_dismiss.setClickable(false);
            tv_dismiss.setBackgroundResource(R.drawable.act_later_faded);

        } else {

            Log.e(TAG, "reqlaterDtaa data:  " + "NO DATA FOUND");

            btn_act.setVisibility(View.GONE);
            layoutActLater.setVisibility(View.VISIBLE);

            actLaterbtn.setBackgroundResource(R.drawable.btn_back);
            tv_dismiss.setClickable(true);
            tv_dismiss.setBackgroundResource(R.drawable.btn_back);

            c.close();
        }
    }


    /**
     * Chooses one of four click handlers from the action index. An unknown index leaves the view
     * with no listener. ownerUserId is a primitive long, so the owner check compares numbers even
     * if getUserid returns a boxed value.
     */
    private void assignClickActions(final Context context, View view, int action, final long serverRequestId,
                                    final String request, final String location, final long ownerUserId,
                                    final String ownerName, final String userPhone,
                                    final String otheruserImage, final String otheruser) {
        final  AmuletUser loggedInUser = AmuletUserHelper.getInstance().getUser(context);
        final boolean isLoggedInUserOwner = (ownerUserId == loggedInUser.getUserid() );
        switch (action) {
            case PostHelpActivity.ACTION_SHARE_CONTACT:
                setShareContactAction(context, view, serverRequestId, isLoggedInUserOwner);
                break;
            case PostHelpActivity.ACTION_CALL:
                setCallAction(context, view, userPhone);
                break;
            case PostHelpActivity.ACTION_BROADCAST:
                setBroadcastAction(context, view, serverRequestId, request, location, ownerName);
                break;
            case PostHelpActivity.ACTION_MESSAGE:
                setMessageAction(context, view, serverRequestId, ownerUserId,
                        ownerName, loggedInUser, otheruserImage, otheruser);
                break;
            default:
                break;
        }
    }

    /**
     * On click, marks the saved row as responded and then opens ReferContactActivity with the
     * request id. Only when the viewer owns the request does the intent also carry USER_ID.
     */
    private void setShareContactAction(final Context context, View view, final long serverRequestId,
                                       final boolean isLoggedInUserOwner) {
        view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                // The call and share-text handlers also mark the row before starting their
                // activity. The message handler does not.
                setRespondedItem();
                final AmuletUser loggedInUser = AmuletUserHelper.getInstance().getUser(context);
				Intent intent = new Intent(context, ReferContactActivity.class);
				if (isLoggedInUserOwner) {
					intent.putExtra("com.aldelio.amulet.service.extra.REQUEST_ID", serverRequestId);
                    intent.putExtra("com.aldelio.amulet.service.extra.USER_ID", loggedInUser.getUserid());
				} else {
					intent.putExtra("com.aldelio.amulet.service.extra.REQUEST_ID", serverRequestId);
				}
				context.startActivity(intent);
			}
		});
    }

    /**
     * Loads the saved row for the server_id intent extra. If column 15 reads 0 and column 17 reads
     * 1, which the log labels as is_responded and synced, it sets is_responded to 1 and synced to
     * 0 through the sync URI, keyed by column 1, the server id. It then asks RespondLaterService
     * to post that id. These column indexes depend on the provider's full column order.
     */
    private void setRespondedItem(){

        Log.e(TAG, "setRespondedItem");

        Cursor respond = getDataUsingQuery(getActivity().getIntent().getStringExtra("server_id"));
		if (respond != null) {
			// moveToFirst returns false on an empty cursor. getString then throws
			// CursorIndexOutOfBoundsException, which the catch below prints, so no update or
			// server post happens when no row is saved.
			respond.moveToFirst();
            try {
                // Example: a row reading "0" and "1" is updated and posted. A row reading "1" and
                // "1" was already marked and is skipped, so repeated taps post only once per saved
                // row. Non-numeric text makes parseInt throw into the catch.
                if (Integer.parseInt(respond.getString(15)) == 0 &&
                        Integer.parseInt(respond.getString(17)) == 1) {
                    Log.e(TAG, "RESPONDED \n"+":serverId " + respond.getString(1));

                    ///update sqlite database to is_responded 1
                    ContentValues valuesSync = new ContentValues();
                    valuesSync.put("synced", 0);
                    valuesSync.put("is_responded", 1);

                    String selection = "server_id" + " = ?";
                    String[] args = new String[]{respond.getString(1)};
                    int respLaterUpdated = getActivity().getContentResolver().update(AmuletContract.UserRespondLater.buildResLaterUriForSync(), valuesSync,
                            selection, args);

                    Log.e(TAG, "RESPONDED \n"+ ":UPDATED " + respLaterUpdated);

                    Log.e(TAG, "RESPONDED \n"+ " serverId " + respond.getString(1)
                            + "\nis responded " + respond.getString(15)
                            + "is synced " +  respond.getString(17));

                    RespondLaterService.postRespondedItemToServer(getActivity(), respond.getString(1));

                    respond.close();
                } else {
                    respond.close();
                }

            } catch (Exception e1) {
                e1.printStackTrace();
            }
            if (respond != null || !respond.isClosed()) {
                respond.close();
            }
        } else{

            Log.e(TAG, "already deleted,so null ");
        }
    }

    /**
     * Returns all columns of the respond-later rows whose server_id equals the given value. The
     * value is bound as a selection argument instead of being joined into the SQL. The caller owns
     * the cursor and must close it, and ContentResolver.query may return null.
     */
    private Cursor getDataUsingQuery(String res_laterId){

        Log.e(TAG, "getting data for id :  "+ res_laterId);

        String selection = "server_id" + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(res_laterId)};


        return getActivity().getContentResolver().query(
                AmuletContract.UserRespondLater.CONTENT_URI,  // Uri
                null,                                         //Projection columns. Null returns all columns
                selection,                                   //selection criteria
                selectionArgs,                              //selection args
                null);                                    //the sort order for the returned rows
    }

    /**
     * Builds the share text once, when the action is bound: the request text, then "#location"
     * unless the location is empty or "Not Available", then " #posted by: ", the owner name, " - "
     * and the request's web link. No space is added before the location tag, so "Need a ride" with
     * location "Pune" starts "Need a ride#Pune".
     */
    private void setBroadcastAction(final  Context context, final View view, final long serverRequestId, final String request, final String location, final String ownerName) {
        String webViewUrl = "http://web.helpnet.example/request/view/id/" + serverRequestId;
        String tmpLocation = getShareLocationString(location);
        final String shareString = request + tmpLocation + " #posted by: " + ownerName + " - " + webViewUrl;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				setRespondedItem();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                sendIntent.setType("text/plain");
                // A view with no tag gives a null extra here, because casting null to Long yields
                // null.
                Long requestId = (Long) view.getTag();
                sendIntent.putExtra("com.aldelio.amulet.service.extra.REQUEST_ID", requestId);
                context.startActivity(sendIntent);
            }
        });
    }

    /**
     * Builds a ConversationHeader with the request and its owner on one side and the logged-in
     * user as the responding side. It stores the header as the view's tag, and the click handler
     * later reads the ids from that tag.
     */
    private void setMessageAction(final Context context, View view, final long serverRequestId, final long ownerId,
                                  final String ownerName, AmuletUser loggedInUser, final String otheruserimage, final String otheruser) {

        ConversationHeader conversation = new ConversationHeader(serverRequestId,
                ownerId, ownerName, loggedInUser.getUserid(), loggedInUser.getName());
        view.setTag(conversation);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent messageIntent = new Intent(context, ConversationActivity.class);
                ConversationHeader conversation = (ConversationHeader) view.getTag();
                messageIntent.putExtra("com.aldelio.amulet.service.extra.REQUEST_ID", conversation.requestId);
                messageIntent.putExtra("com.aldelio.amulet.service.extra.OWNER_ID", conversation.ownerUserId);
                messageIntent.putExtra("com.aldelio.amulet.service.extra.OWNER_NAME", ownerName);
                messageIntent.putExtra("com.aldelio.amulet.service.extra.RESPONSE_USER_ID", conversation.responseUserId);
                messageIntent.putExtra("com.aldelio.amulet.service.extra.RESPONSE_USER_NAME", conversation.responseUserName);
				messageIntent.putExtra("com.aldelio.amulet.service.extra.RESPONSE_USER_IMAGE", otheruserimage);
				// This uses the same key as two lines above, and an Intent keeps the last value
				// put for a key. The name sent is therefore otheruser, not the name taken from the
				// header.
				messageIntent.putExtra("com.aldelio.amulet.service.extra.RESPONSE_USER_NAME", otheruser);
				Log.e( "djdisplayfragment","conversation.responseUserImage: "+otheruserimage);
                context.startActivity(messageIntent);
            }
        });
    }

    /**
     * A null or empty number shows a one-button notice and leaves the saved row untouched.
     * Otherwise the row is marked as responded and the dialer opens with the trimmed number.
     * ACTION_DIAL only fills the dialer, so no call permission is needed.
     */
    private void setCallAction(final Context context, View button, final String number) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                if (Utility.isNullOrEmpty(number)) {

                    final Dialog dialog;

                    dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.popup_ok);
                    WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
                    wmlp.gravity = Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL;
                    // With centred gravity, y moves the dialog 20 pixels from the centre position.
                    wmlp.y = 20;

                    // set the custom dialog components - text, image and button
                    TextView popuptxt = (TextView) dialog.findViewById(R.id.popuptxt);
                    popuptxt.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
                    Button btn_no = (Button) dialog.findViewById(R.id.btn_no);

                    popuptxt.setText("User has removed the phone number. " +
                            "Please use other actions to contact.");

                    btn_no.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }

                    });
                    dialog.show();
                }
                else {
					setRespondedItem();
                    Intent callIntent = new Intent();
                    callIntent.setAction(Intent.ACTION_DIAL);
                    String uri = "tel:" + number.trim();
                    callIntent.setData(Uri.parse(uri));
                    context.startActivity(callIntent);
                }
            }
        });
    }

    /**
     * Replaces the content of R.id.container with ShareContactListFragment for this request and
     * viewer. Adding the transaction to the back stack makes Back return to this screen. The cast
     * requires context to be an Activity.
     */
    private void setShareContactAction(final Context context, Button button, final long serverRequestId,
                                       final AmuletUser loggedInUser) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Fragment fragment = ShareContactListFragment.newInstance(serverRequestId, loggedInUser.getUserid());
                FragmentTransaction fragmentTransaction = ((Activity) context).getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.container, fragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

    }

    /**
     * Turns a location into a hashtag such as "#Pune". "Not Available" in any casing first becomes
     * an empty string, and the result is then tested with Utility.isNullOrEmpty to decide on no
     * tag.
     */
    private String getShareLocationString(String location) {
        String tmpLocation = getLocationString(location);
        return Utility.isNullOrEmpty(tmpLocation) ? "" : "#" + tmpLocation;
    }

    private String getLocationString(String location) {
        // Calling equalsIgnoreCase on the constant keeps this from throwing on a null location,
        // which is returned unchanged.
        return ("Not Available".equalsIgnoreCase(location)) ? "" : location;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        Log.e(TAG, "onDetach");
        super.onDetach();
    }

    /**
     * doInBackground runs the HTTP fetch and the JSON parse, and onPostExecute touches views on
     * the main thread. Failures become a message in errorResponseFromServer, shown as a toast. The
     * list then gets whatever activityList held at that point, which stays empty when the failure
     * happened before parsing finished.
     */
    private class ActivityListAsyncTask extends AsyncTask<Long, Void, List<ActivityListData>> {

        /**
         * Written on the background thread and read in onPostExecute. AsyncTask makes writes in
         * doInBackground visible to onPostExecute.
         */
        private String errorResponseFromServer;
        private final String LOG_TAG = ActivityListAsyncTask.class.getSimpleName();
        private final ProgressDialog dialog = new ProgressDialog(getActivity());

        @Override
        protected List<ActivityListData> doInBackground(Long... params) {
            return getActivityList(params[0]);
        }

        @Override
        protected void onPostExecute(List<ActivityListData> activityListData) {
            super.onPostExecute(activityListData);
            // getActivity() returns null once the fragment has detached while the request was
            // running. In that case no toast is shown.
            if (errorResponseFromServer != null && getActivity() != null) {
                Toast.makeText(getActivity(), errorResponseFromServer, Toast.LENGTH_SHORT).show();
            }
            // Replaces a null result with an empty list so the adapter always gets a non-null
            // list.
            if (activityListData == null) {
                activityListData = new ArrayList<ActivityListData>();
            }

            Log.e("djboi", "listSize: "+activityListData.size());
            try {

                // If building the adapter throws, requestActivityAdapter keeps its previous value,
                // which may be null, and that is what gets set on the list.
                requestActivityAdapter = new DisplayRequestActivityAdapter(getActivity(), 0, activityListData);

            } catch (Exception e1) {
                e1.printStackTrace();
            }

            listView.setAdapter(requestActivityAdapter);
            Utility.getListViewSize(listView);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Appends requestId and sessionToken to the base URL as encoded query parameters, so id 57
         * adds "requestId=57&sessionToken=" plus the token. It then reads the reply and parses it.
         * NoHttpResponseException and ConnectTimeoutException are caught before the general
         * Exception so each gets its own message. Any other failure, JSONException included, gets
         * the general text.
         */
        private List<ActivityListData> getActivityList(long requestServerId) {

            Log.d(LOG_TAG, "server request id : " + requestServerId);
            Log.e("androcid "+LOG_TAG, "server request id : " + requestServerId);

            String sessionToken = AmuletUserHelper.getInstance().getUser(getActivity()).getSessiontoken();

            List<ActivityListData> activityList = new ArrayList<ActivityListData>();
            HttpResponse responseCreatePost = null;
            BufferedReader reader = null;
            HttpEntity responseEntity = null;

            HttpClient httpClient = HttpClientFactory.getThreadSafeClient();

            String url = "https://web.helpnet.example/activity?";
            Uri builtUri = Uri.parse(url).buildUpon()
              .appendQueryParameter("requestId", requestServerId + "")
              .appendQueryParameter("sessionToken", sessionToken).build();

            url = builtUri.toString();
            HttpGet getListActivity = new HttpGet(url);

            try {

                // execute HTTP GET request
                responseCreatePost = httpClient.execute(getListActivity);

                // collecting response and assign response to a string
                responseEntity = responseCreatePost.getEntity();
                reader = new BufferedReader(new InputStreamReader(responseEntity.getContent(), "UTF-8"));

                // Only the first line of the body is read, so the server's JSON must arrive on a
                // single line. A document spread over several lines fails to parse.
                String Json = reader.readLine();

                Log.d(LOG_TAG, Json);


                // get all activity list form server
                activityList = getActivityListFromJson(Json);
                // Cleared on success so that a message from an earlier failure is not shown again.
                errorResponseFromServer = null;

            } catch (NoHttpResponseException nex) {
                errorResponseFromServer = "Server is not able to handle the attention, please try again after some time!";
            } catch (ConnectTimeoutException cte) {
                errorResponseFromServer = ("Not able to reach the server at this time. Please check your internet connection.");
            } catch (Exception e) {
                errorResponseFromServer = ("There is some problem and it is not your fault. ");
            } finally {
                // Closing the reader and consuming the entity release the connection back to the
                // shared client. Errors from either step are ignored because the result is already
                // settled.
                if(reader != null) {
                    try {reader.close();} catch(Exception e) {}
                }
                if(responseEntity != null) {
                    try {responseEntity.consumeContent();} catch(Exception e) {}
                }
            }

                return activityList;
        }

        /*
       * Used to parse JSON data into list of activity
       */
        private List<ActivityListData> getActivityListFromJson(String activityListJsonStr)
                throws JSONException {

            Log.v(LOG_TAG, activityListJsonStr + " - ");
            Log.e("androcid "+LOG_TAG, activityListJsonStr + " - ");

            // Expects an object with a "data" array and turns each element into an
            // ActivityListData in array order. A missing key or malformed text throws
            // JSONException, which is printed and rethrown so getActivityList reports the general
            // error and returns an empty list.
            List<ActivityListData> activityListData = new ArrayList<ActivityListData>();

            final String AL_DATA = "data";

            try {
                JSONObject activityListJson = new JSONObject(activityListJsonStr);
                JSONArray activityArray = activityListJson.getJSONArray(AL_DATA);

                for (int i = 0; i< activityArray.length(); i++) {
                    JSONObject activityJson = activityArray.getJSONObject(i);
                    ActivityListData activityListDatum = new ActivityListData(activityJson);
                    activityListData.add(activityListDatum);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                throw e;
            }
            return activityListData;
        }
    }

    @Override
    public void onClick(View v) {

        // tv_dismiss opens the confirmation dialog. actLaterbtn saves the request only while
        // btn_act is GONE, the state getResponseLaterItem sets when no row is saved. A successful
        // save makes btn_act VISIBLE, so a second tap does nothing. A tap blocked by a full list
        // leaves btn_act GONE and is checked again next time.
        switch (v.getId()){

            case R.id.tv_dismiss:
                conformation();
                break;
            case R.id.actLaterbtn:

                if(btn_act.getVisibility()==View.GONE)
                functionRespondLater();

                break;
        }


    }
    /**
     * Builds a one-question dialog. Yes closes the request and ends the host activity, while No
     * only dismisses the dialog and changes nothing locally or on the server.
     */
    private void conformation(){
        final  Dialog dialog;
		Log.e("alertdialog","clicked");

        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_error);
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.gravity = Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL;
        wmlp.y = 20;

        // set the custom dialog components - text, image and button
        final   TextView popuptxt = (TextView) dialog.findViewById(R.id.popuptxt);
        popuptxt.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
        Button btn_yes = (Button) dialog.findViewById(R.id.btn_yes);
        Button btn_no = (Button) dialog.findViewById(R.id.btn_no);

        popuptxt.setText("Are you sure you can't help with this request?");


        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                closeRequest();
                getActivity().finish();
                dialog.dismiss();

            }

        });
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }

        });

        dialog.show();
    }



    /**
     * Sends the close to RespondLaterService with the server request id, the owner id as a string
     * and the flag value 1. It then marks the local post row with this server_id as is_deleted 1
     * and finishes the host activity. It reads a fresh session token here instead of using the
     * field.
     */
    private void closeRequest(){

        String sessionToken= AmuletUserHelper.getInstance().getUser(getActivity()).getSessiontoken();
        String userId= String.valueOf(AmuletUserHelper.getInstance().getUser(getActivity()).getUserid()) ;

        String actionSync = "syncRequest";
        boolean closeRequest = true;

        RespondLaterService.postToServerDeleteRequest(getActivity(), sessionToken, actionSync,
                serverRequestId, ownerUserId+"", (closeRequest ? 1 : 0));
        ContentValues valuesSync = new ContentValues();
        valuesSync.put("is_deleted", 1);

        String selection = "server_id" + " = ?";
        String[] args = new String[]{serverRequestId};
        int respLaterUpdated = getActivity().getContentResolver().update(AmuletContract.UserPostEntry.buildPostsUriForDeletePost(), valuesSync,
                selection, args);
        getActivity().finish();
        Log.e("DeleteRequest", "deleted \n"+ ":UPDATED " + respLaterUpdated);

    }


    /**
     * Counts saved rows with is_responded 0. More than five blocks the insert with a notice, so
     * with 5 rows a sixth is added, and with 6 rows the tap is refused. Otherwise it inserts a
     * full copy of the request, including the viewer's stored latitude and longitude, with
     * is_responded, is_deleted and synced all set to 0. It then switches the buttons to the saved
     * state and confirms in a dialog.
     */
    private void functionRespondLater(){


        String selection = "is_responded" + "=0";
        // Parsing the string form of CONTENT_URI gives back an equal Uri. Sorting by "_id" orders
        // rows by insertion, though only the count is used.
        Uri resLater = Uri.parse(String.valueOf(AmuletContract.UserRespondLater.CONTENT_URI));

        Log.e(TAG, "url show :"+ "URL : " + AmuletContract.UserRespondLater.CONTENT_URI);

        final Cursor c = getActivity().getContentResolver().query(
                resLater,  // Uri
                null,                                         //Projection columns. Null returns all columns
                selection,                                   //selection criteria
                null,                                       //selection args
                "_id");                                    //the sort order for the returned rows


        Log.e(TAG, "RESPONSE LATER COUNT: "+ c.getCount());


        if (c.getCount() > 5) {


            final Dialog dialog;
            dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.popup_ok);
            WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
            wmlp.gravity = Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL;
            wmlp.y = 20;

            // set the custom dialog components - text, image and button
            TextView popuptxt = (TextView) dialog.findViewById(R.id.popuptxt);
            Button btn_no = (Button) dialog.findViewById(R.id.btn_no);
            popuptxt.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
            popuptxt.setText("Your Act Later list is full. Respond to some before adding more.");

            btn_no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();

                }

            });

            dialog.show();
            c.close();
        }


        else {

            ContentValues item_values = new ContentValues();

            item_values.put("server_id", serverRequestIdLong);
            item_values.put("request", request);
            item_values.put("tags", tags);
            // urgency must be a numeric string, since Integer.valueOf throws NumberFormatException
            // on null or other text before anything is inserted.
            item_values.put("urgency", Integer.valueOf(urgency));
			item_values.put("actions", actions);
            item_values.put("user_id", ownerUserId);
            item_values.put("user", user);
			item_values.put("user_image", user_image);
			item_values.put("user_phone", userPhone);
			item_values.put("phoneVerified", phoneVerified);
            item_values.put("image", image);
            item_values.put("location", location);
            String latitude = AmuletUserHelper.getInstance().getLat(getActivity());
            String longitude = AmuletUserHelper.getInstance().getLong(getActivity());
            item_values.put("latitude", latitude);
            item_values.put("longitude", longitude);
            item_values.put("is_responded", 0);
            item_values.put("is_deleted", 0);
            item_values.put("synced", 0);
            item_values.put("create_date", create_date);
            item_values.put("update_date", update_date);


            // No check is made on createdUri. The buttons switch to the saved state even if the
            // provider returns null.
            Uri createdUri = getActivity().getContentResolver().insert(AmuletContract.UserRespondLater.CONTENT_URI, item_values);

            Log.e("djwale", "inserted : "+ createdUri);

            btn_act.setVisibility(View.VISIBLE);

            actLaterbtn.setBackgroundResource(R.drawable.act_later_faded);
            tv_dismiss.setClickable(false);
            tv_dismiss.setBackgroundResource(R.drawable.act_later_faded);
            c.close();


            ////notify

            final Dialog dialog;
            dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.popup_ok);
            WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
            wmlp.gravity = Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL;
            wmlp.y = 20;

            // set the custom dialog components - text, image and button
            TextView popuptxt = (TextView) dialog.findViewById(R.id.popuptxt);
            Button btn_no = (Button) dialog.findViewById(R.id.btn_no);
            popuptxt.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
            popuptxt.setText("The request has been added to your Act Later list. You can add 6 requests to this list ");

            btn_no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();

                }

            });
            dialog.show();
        }
    }



    /**
     * Lets the host re-read the saved-row state and start a fresh download. A new task is created
     * each time because an AsyncTask instance can execute only once. Exceptions are printed rather
     * than passed to the caller.
     */
    public void refreshRespondLater(){
        Log.e(TAG,"androcid_drag : onResume 3");
        try {

            getResponseLaterItem(serverRequestId);
            new ActivityListAsyncTask().execute(mRequestId);
        } catch ( Exception e) {
            e.printStackTrace();
        }
    }
}
