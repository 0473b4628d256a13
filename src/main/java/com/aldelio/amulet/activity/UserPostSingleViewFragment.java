/*
 * Shows one help request whose fields arrive as string extras on the host activity's intent. The
 * screen has the poster's name, location, text and optional photo, up to three action buttons, and
 * a list of activity entries loaded from the server. onCreate reads the request id from the
 * fragment arguments, and onCreateView inflates and binds the views. Each onResume reads the
 * extras, fills the views, wires each action button through assignClickActions, and starts
 * ActivityListAsyncTask, whose onPostExecute installs the list adapter. The delete button confirms
 * in a dialog, posts the deletion, marks the local row deleted and finishes the activity; the
 * slide button opens CloseRequestActivity.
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
 * Acts as the click listener for its own two buttons, slide_layout and btn_del, and onClick tells
 * them apart by view id. Every other button gets its own anonymous listener.
 */
public class UserPostSingleViewFragment extends Fragment implements View.OnClickListener {

    public final static String TAG = "UserPostSingleViewFrag";
    /**
     * serverRequestId keeps the "server_id" extra as text because the delete's content-resolver
     * selection and the CloseRequestActivity extra both take a String. serverRequestIdLong is the
     * parsed form handed to the action buttons.
     */
    private String serverRequestId = "", ownerName="";
    /**
     * ownerUserId is parsed from the "user_id" extra. It is compared with the logged-in user's id
     * to decide whether the viewer owns the request, and it is sent along with the delete post.
     */
    private Long ownerUserId, serverRequestIdLong;
    private String userPhone = "";

    /**
     * Used both as the fragment-argument key and as the extra key when starting
     * CloseRequestActivity.
     */
    public static final String ARG_REQUEST_ID = "requestId";


    /**
     * These are overwritten from the intent extras on every onResume. is_closed and is_deleted are
     * compared only against "1", and they are forwarded to the conversation screen.
     */
    private String request = "", tags = "", urgency = "", actions = "", user = "", user_id = "", image = "", location = "",
            is_closed = "", is_deleted = "", create_date = "", update_date = "", server_id = "", user_image = "",
            user_phone = "", phoneVerified ="";

    private CircleImageView image_user;
    private TextView text_user_name, text_location, text_request, request_time, slideClose_req;
    private ImageView image_user_uploaded;
    private TextView text_action_1;
    private TextView text_action_2;
    private TextView text_action_3;
    private ImageView image_action_1, image_action_2, image_action_3;
    private DisplayRequestActivityAdapter requestActivityAdapter;
    private ListView listView;
    /**
     * mRequestId is the id taken from the fragment arguments and is the id sent to the
     * activity-list request. It stays null if the fragment was created without arguments.
     */
    private Long mRequestId;

    private Button slide_layout, btn_del;
    LinearLayout layout_action1, layout_action2, layout_action3;
    private View actionvertical1, actionvertical2;
    View rootView;

    /**
     * Storing the id in the argument bundle rather than a field lets it survive when the framework
     * recreates the fragment, because arguments are restored before onCreate runs.
     */
    public static UserPostSingleViewFragment newInstance(Long requestId) {
        UserPostSingleViewFragment fragment = new UserPostSingleViewFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_REQUEST_ID, requestId);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate");
        // mRequestId is only read when arguments exist. getLong returns 0 if the bundle lacks the
        // key.
        if (getArguments() != null) {
            mRequestId = getArguments().getLong(ARG_REQUEST_ID);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.activity_response_later, container, false);

        image_user = (CircleImageView) rootView.findViewById(R.id.image_user);
        text_user_name = (TextView) rootView.findViewById(R.id.text_user_name);
        text_user_name.setTypeface(Utility.fontTypeRobotoBold(getActivity()));
        text_location = (TextView) rootView.findViewById(R.id.text_location);
        text_location.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
        request_time = (TextView) rootView.findViewById(R.id.request_time);
        request_time.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));

        text_request = (TextView) rootView.findViewById(R.id.text_request);
        text_request.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
        image_user_uploaded = (ImageView) rootView
                .findViewById(R.id.image_user_uploaded);

        text_action_1 = (TextView) rootView.findViewById(R.id.text_action_1);
        text_action_1.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
        text_action_2 = (TextView) rootView.findViewById(R.id.text_action_2);
        text_action_2.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
        text_action_3 = (TextView) rootView.findViewById(R.id.text_action_3);
        text_action_3.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));

        image_action_1 = (ImageView) rootView.findViewById(R.id.image_action_1);
        image_action_2 = (ImageView) rootView.findViewById(R.id.image_action_2);
        image_action_3 = (ImageView) rootView.findViewById(R.id.image_action_3);

        slide_layout = (Button) rootView.findViewById(R.id.slide_layout);
        slide_layout.setTypeface(Utility.fontTypeRobotoMedium(getActivity()));

        layout_action1 = (LinearLayout) rootView.findViewById(R.id.layout_action1);
        layout_action2 = (LinearLayout) rootView.findViewById(R.id.layout_action2);
        layout_action3 = (LinearLayout) rootView.findViewById(R.id.layout_action3);

        actionvertical1 = rootView.findViewById(R.id.actionvertical1);
        actionvertical2 = rootView.findViewById(R.id.actionvertical2);

        btn_del = (Button) rootView.findViewById(R.id.btn_del);
        btn_del.setTypeface(Utility.fontTypeRobotoMedium(getActivity()));

        // Both buttons go to this class's onClick, which switches on the view id.
        slide_layout.setOnClickListener(this);
        btn_del.setOnClickListener(this);

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        request = getActivity().getIntent().getExtras().getString("request");
        tags = getActivity().getIntent().getExtras().getString("tags");
        urgency = getActivity().getIntent().getExtras().getString("urgency");

        actions = getActivity().getIntent().getExtras().getString("actions");

        user = getActivity().getIntent().getExtras().getString("user");

        user_id = getActivity().getIntent().getExtras().getString("user_id");
        ownerUserId = Long.valueOf(user_id);
        image = getActivity().getIntent().getExtras().getString("image");

        location = getActivity().getIntent().getExtras().getString("location");
        is_closed = getActivity().getIntent().getExtras().getString(
                "is_closed");
        is_deleted = getActivity().getIntent().getExtras()
                .getString("is_deleted");

        create_date = getActivity().getIntent().getExtras()
                .getString("create_date");
        update_date = getActivity().getIntent().getExtras()
                .getString("update_date");
        serverRequestId = getActivity().getIntent().getExtras().getString("server_id");
        serverRequestIdLong = Long.valueOf(serverRequestId);
        user_image = getActivity().getIntent().getExtras()
                .getString("user_image");
        userPhone= getActivity().getIntent().getExtras()
                .getString("user_phone");
        phoneVerified = getActivity().getIntent().getExtras()
                .getString("phoneVerified");

        Log.e("ACTIONS ", actions);

        // The actions extra is a tilde-separated list of action indices, sorted here as strings.
        // For example, "3~0~2" splits to [3, 0, 2] and sorts to [0, 2, 3]. Because the sort is
        // lexicographic, "10" would come before "2".
        List<String> items = Arrays.asList(actions.split("~"));

        Log.e("ACTIONS 2 ", items.toString());

        Collections.sort(items);
        Log.e("ACTIONS sorted ", items.toString());

        // Both dividers start hidden. actionvertical1 is shown only when a second action exists,
        // and actionvertical2 only when a third does, so a divider never sits beside an empty
        // slot.
        actionvertical1.setVisibility(View.GONE);
        actionvertical2.setVisibility(View.GONE);

        // The first element is always used, so at least one action is required. An empty actions
        // string splits to a single "" and parseInt throws. Each element must also be a valid
        // index into both ACTIONS_STRING and ACTION_IMAGES.
        text_action_1.setText(PostHelpActivity.ACTIONS_STRING[Integer.parseInt(items.get(0))]);
        text_action_1.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
        image_action_1.setImageResource(PostHelpActivity.ACTION_IMAGES[Integer.parseInt(items.get(0))]);

        // The poster's display name is passed as both ownerName and userName. The click behaviour
        // depends on the action index, not on the slot the action occupies.
        assignClickActions(getActivity(), image_action_1, Integer.parseInt(items.get(0)),serverRequestIdLong, request,
                location,
                ownerUserId, user, userPhone, user_image, user);
        layout_action1.setVisibility(View.VISIBLE);

        // String.split never yields null elements, so the size check alone decides whether the
        // second slot is filled.
        if (items.size() > 1
                && items.get(1) != null) {
            text_action_2
                    .setText(PostHelpActivity.ACTIONS_STRING[
                            Integer.parseInt(items.get(1))]);
            text_action_2.setTypeface(Utility
                    .fontTypeRobotoRegular(getActivity()));
            image_action_2.setImageResource(PostHelpActivity.ACTION_IMAGES[
                    Integer.parseInt(items.get(1))]);
            assignClickActions(getActivity(), image_action_2, Integer.parseInt(items.get(1)),serverRequestIdLong, request, location,
                    ownerUserId, user, userPhone, user_image, user);
            layout_action2.setVisibility(View.VISIBLE);
            actionvertical1.setVisibility(View.VISIBLE);
        }

        if (items.size() > 2
                && items.get(2) != null) {
            text_action_3
                    .setText(PostHelpActivity.ACTIONS_STRING[
                            Integer.parseInt(items.get(2))]);
            text_action_3.setTypeface(Utility
                    .fontTypeRobotoRegular(getActivity()));
            image_action_3.setImageResource(PostHelpActivity.ACTION_IMAGES[
                    Integer.parseInt(items.get(2))]);
            assignClickActions(getActivity(), image_action_3, Integer.parseInt(items.get(2)), serverRequestIdLong, request, location, ownerUserId,
                  user, userPhone, user_image, user);
            layout_action3.setVisibility(View.VISIBLE);
            actionvertical2.setVisibility(View.VISIBLE);


        }

        //Picasso
        Utility.picassoProfileImage(getActivity(), user_image, image_user);

        // When the request carries an image name, the medium-size version is loaded into the view
        // and a tap shows the large size. Without one, the view is hidden.
        if (image != null) {
            final String imageUrl = "http://web.helpboard.example/showImage?imageName=" + image;
            String mediumUrl = imageUrl + "&size=medium";
            Utility.picassoProfileImage(getActivity(), mediumUrl, image_user_uploaded);
            image_user_uploaded.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String largeUrl = imageUrl + "&size=large";
                    Utility.displayLargeImage(largeUrl, getActivity());
                }
            });
        } else {
            image_user_uploaded.setVisibility(View.GONE);
        }


        text_user_name.setText(user);
        text_location.setText(location);
        text_request.setText(request);
        // create_date must be the numeric time value that Utility.getReadableDateString expects.
        Long createdTime = Long.valueOf(create_date);
        String dateString = Utility.getReadableDateString(createdTime);
        request_time.setText(dateString);


        // The list view is looked up here, before the task starts, because onPostExecute sets the
        // adapter on this field.
        listView = (ListView) rootView.findViewById(R.id.list_request_activity);

        // A tapped entry acts only when its owner equals the logged-in user's id. Type 1 opens
        // ReferContactActivity for the entry's request. Type 2 opens ConversationActivity, with
        // the entry's creator as the responding user. Any other type does nothing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DisplayRequestActivityAdapter adapter =
                        (DisplayRequestActivityAdapter) parent.getAdapter();
                ActivityListData data = adapter.getItem(position);
                if (data != null) {
                    AmuletUser loggedInUser= AmuletUserHelper.getInstance().
                            getUser(getActivity());
                    if (data.getOwner()== loggedInUser.getUserid()) {

                        switch (data.getActivityType()) {
                            case 1: {
                                // Start activity to Refer contact
                                Intent intent = new Intent(getActivity(),
                                        ReferContactActivity.class);
                                intent.putExtra("com.aldelio.amulet.service.extra.REQUEST_ID", data.getRequestId());
                                intent.putExtra("com.aldelio.amulet.service.extra.USER_ID", loggedInUser.getUserid());
                                getActivity().startActivity(intent);
                                break;
                            }
                            case 2: {
                                // Start activity to Messaging screen.
                                Intent messageIntent = new Intent(getActivity(),
                                        ConversationActivity.class);
                                messageIntent.putExtra("com.aldelio.amulet.service.extra.REQUEST_ID",
                                        data.getRequestId());

                                messageIntent.putExtra("com.aldelio.amulet.service.extra.OWNER_ID", data.getOwner());
                                // The owner's name is sent empty from this path; the conversation
                                // screen receives only the owner id.
                                messageIntent.putExtra("com.aldelio.amulet.service.extra.OWNER_NAME", "");


                                messageIntent.putExtra("com.aldelio.amulet.service.extra.RESPONSE_USER_ID", data.getCreatedBy());
                                messageIntent.putExtra("com.aldelio.amulet.service.extra.RESPONSE_USER_NAME", data.getUserName());
                                messageIntent.putExtra("com.aldelio.amulet.service.extra.RESPONSE_USER_IMAGE", data.getUserImage());

                                // The closed and deleted flags are passed on as the original
                                // "1"-or-other strings, not as booleans.
                                messageIntent.putExtra("com.aldelio.amulet.service.extra.IS_CLOSED", is_closed);
                                messageIntent.putExtra("com.aldelio.amulet.service.extra.IS_DELETED", is_deleted);

                                getActivity().startActivity(messageIntent);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
        });

        // A fresh task is created on each call because an AsyncTask instance can be executed only
        // once.
        new ActivityListAsyncTask().execute(mRequestId);

        // For a closed or deleted request, the strip that holds the close and delete buttons is
        // hidden. The lookup is null-checked because the strip is not bound in onCreateView.
        if( "1".equals(is_deleted) || "1".equals(is_closed)){
            View closeDelBtnStrip = rootView.findViewById(R.id.img_btn);
            if (closeDelBtnStrip != null) {
                closeDelBtnStrip.setVisibility(View.GONE);
            }
        }

    }

    /**
     * The viewer counts as owner when ownerUserId equals the logged-in user id. The handler is
     * then chosen by action index: for example, an index equal to PostHelpActivity.ACTION_CALL
     * wires the button to dial userPhone. An index matching none of the four cases leaves the
     * button with no click listener.
     */
    private void assignClickActions(Context context, View button,
                                    int position, long serverRequestId, String request,
                                    String location, long ownerUserId, String ownerName,
                                    String userPhone, String userImage, String userName) {

        AmuletUser loggedInUser= AmuletUserHelper.getInstance().
                getUser(context);
        boolean isLoggedInUserOwner = false;
        if (ownerUserId == loggedInUser.getUserid()) {
            isLoggedInUserOwner = true;
        }

        switch (position) {
            case PostHelpActivity.ACTION_SHARE_CONTACT:
                // share contact action
                setShareContactAction(context, button, serverRequestId, isLoggedInUserOwner);
                break;
            case PostHelpActivity.ACTION_CALL:
                // call action
                setCallAction(context, button, userPhone);
                break;
            case PostHelpActivity.ACTION_BROADCAST:
                // broadcast action
                setBroadcastAction(context, button, serverRequestId, request, location, ownerName);
                break;
            case PostHelpActivity.ACTION_MESSAGE:
                // message action
                setMessageAction(context, button, serverRequestId, ownerUserId, ownerName,
                        loggedInUser,
                        userImage, userName);
                break;
            default:
                break;
        }
    }


    /**
     * Both branches send the request id, but only the owner's intent also carries their own user
     * id as USER_ID. ReferContactActivity can therefore tell the owner apart from other viewers.
     */
    private void setShareContactAction(final Context context,
                                       View button,
                                       final long serverRequestId,
                                       final boolean isLoggedInUserOwner) {

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Start activity to share screen.
                AmuletUser loggedInUser= AmuletUserHelper.getInstance().
                        getUser(context);

                Intent intent = new Intent(context, ReferContactActivity.class);
                if (isLoggedInUserOwner) {

                    intent.putExtra("com.aldelio.amulet.service.extra.REQUEST_ID",
                            serverRequestId);
                    intent.putExtra("com.aldelio.amulet.service.extra.USER_ID", loggedInUser.getUserid());
                } else {
                    intent.putExtra("com.aldelio.amulet.service.extra.REQUEST_ID", serverRequestId);
                }
                context.startActivity(intent);
            }
        });
    }

    /**
     * The share text is built once, when the button is wired: the request text, then "#location"
     * unless the location is missing, then " #posted by: " with the name and the request's web
     * page address. For example, request "Need a ride", location "Pune" and id 42 give "Need a
     * ride#Pune #posted by: <name> - <page address ending in 42>".
     */
    private void setBroadcastAction(final Context context,final View button, long serverRequestId,
                                    final String request,
                                    final String location, String ownerName) {
        String webViewUrl = "http://web.helpboard.example/request/view/id/" + serverRequestId;
        String tmpLocation = getShareLocationString(location);
        final String shareString = request + tmpLocation + " #posted by: " + ownerName + " - " + webViewUrl;

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Start activity to share screen.
                Intent sendIntent = new Intent();
                // ACTION_SEND with type text/plain lets the user pick any app that accepts shared
                // text.
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                sendIntent.setType("text/plain");
                Long requestId = (Long)view.getTag();
                sendIntent.putExtra("com.aldelio.amulet.service.extra.REQUEST_ID", requestId);

                context.startActivity(sendIntent);

            }
        });
    }

    /**
     * A ConversationHeader is built with the request, its owner, and the logged-in user as the
     * responding side. It is stored as the button's tag and read back from the clicked view on
     * each click.
     */
    private void setMessageAction(final Context context, View button, long serverRequestId,
                                  long ownerId, final String ownerName,
                                  AmuletUser loggedInUser, final String userImage, final String userName) {
        ConversationHeader conversation = new ConversationHeader(serverRequestId, ownerId, ownerName,
                loggedInUser.getUserid(), loggedInUser.getName());

        button.setTag(conversation);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Start activity to Messaging screen
                Intent messageIntent = new Intent(context,
                        ConversationActivity.class);
                ConversationHeader conversation = (ConversationHeader)view.getTag();
                messageIntent.putExtra("com.aldelio.amulet.service.extra.REQUEST_ID", conversation.requestId);

                messageIntent.putExtra("com.aldelio.amulet.service.extra.OWNER_ID", conversation.ownerUserId);
                messageIntent.putExtra("com.aldelio.amulet.service.extra.OWNER_NAME", ownerName);


                messageIntent.putExtra("com.aldelio.amulet.service.extra.RESPONSE_USER_ID", conversation.responseUserId);
                messageIntent.putExtra("com.aldelio.amulet.service.extra.RESPONSE_USER_NAME", conversation.responseUserName);
                messageIntent.putExtra("com.aldelio.amulet.service.extra.RESPONSE_USER_IMAGE", userImage);
                messageIntent.putExtra("com.aldelio.amulet.service.extra.RESPONSE_USER_NAME", userName);

                // The current is_closed and is_deleted field values are read at click time, not
                // when the listener was created.
                messageIntent.putExtra("com.aldelio.amulet.service.extra.IS_CLOSED", is_closed);
                messageIntent.putExtra("com.aldelio.amulet.service.extra.IS_DELETED", is_deleted);



                Log.e("djdisplayfragment", "conversation.responseUserImage: " + userImage);
                context.startActivity(messageIntent);
            }
        });
    }

    /**
     * The number is checked at click time. An empty or null number shows an OK-only dialog
     * explaining that the phone number was removed. Otherwise the trimmed number is opened with
     * ACTION_DIAL, which fills the dialer without placing the call.
     */
    private void setCallAction(final Context context, View button, 	final String number) {

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (Utility.isNullOrEmpty(number)) {
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.popup_ok);

                    WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
                    wmlp.gravity = Gravity.CENTER;
                    // With CENTER gravity, y shifts the dialog 20 pixels off the vertical centre.
                    wmlp.y = 20;
                    TextView popuptxt = (TextView) dialog.findViewById(R.id.popuptxt);
                    popuptxt.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
                    Button btn_no = (Button) dialog.findViewById(R.id.btn_no);
                    popuptxt.setText("User has removed the phone number. Please use " +
                            "other actions to contact.");
                    btn_no.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();

                        }
                    });
                    dialog.show();
                } else {
                    Intent callIntent = new Intent();
                    callIntent.setAction(Intent.ACTION_DIAL);
                    String inputStr = "tel:" + number.trim();
                    callIntent.setData(Uri.parse(inputStr));
                    context.startActivity(callIntent);
                }
            }
        });
    }

    /**
     * This overload takes a Button and the user object, unlike the View-and-flag overload that
     * assignClickActions calls. It swaps a ShareContactListFragment into R.id.container and adds
     * the swap to the back stack, so Back returns here. context must be an Activity.
     */
    private void setShareContactAction(final Context context, Button button,
                                       final long serverRequestId, final AmuletUser loggedInUser) {

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Fragment fragment = ShareContactListFragment.newInstance(serverRequestId,
                        loggedInUser.getUserid());

                FragmentTransaction fragmentTransaction = ((Activity) context).getFragmentManager()
                        .beginTransaction();

                fragmentTransaction.replace(R.id.container, fragment);
                fragmentTransaction.addToBackStack(null);
                // Complete the changes added above
                fragmentTransaction.commit();
            }
        });
    }

    /**
     * Missing locations produce no hashtag. For example, "Not Available" or "" give "", and "Pune"
     * gives "#Pune".
     */
    private String getShareLocationString(String location) {
        String tmpLocation = getLocationString(location);
        if (Utility.isNullOrEmpty(tmpLocation))
            return "";
        else
            return "#"+tmpLocation;
    }

    /**
     * The "Not Available" marker is matched case-insensitively and turned into "". Any other value
     * comes back unchanged.
     */
    private String getLocationString(String location) {
        return "Not Available".equalsIgnoreCase(location)
                ? "" : location;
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
     * Handles only the two buttons wired in onCreateView, and any other id is ignored. The close
     * screen receives the server id as a String under ARG_REQUEST_ID.
     */
    @Override
    public void onClick(View v) {

        Log.e("cccc", "clicked");
        switch (v.getId()) {
            case R.id.btn_del:
                deleteRequest();
                break;
            case R.id.slide_layout:
                Intent intent=new Intent(getActivity(), CloseRequestActivity.class);
                intent.putExtra(ARG_REQUEST_ID, serverRequestId);
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    /**
     * The Yes handler does three things in order: it posts the deletion to the server, marks the
     * local row deleted, and finishes the host activity. No changes nothing.
     */
    private void deleteRequest() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_error);


        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.gravity = Gravity.CENTER;
        wmlp.y = 20;
        TextView popuptxt = (TextView) dialog.findViewById(R.id.popuptxt);
        Button btn_yes = (Button) dialog.findViewById(R.id.btn_yes);
        Button btn_no = (Button) dialog.findViewById(R.id.btn_no);
        popuptxt.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
        popuptxt.setText("Are you sure you want to delete this request?");
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sessionToken = AmuletUserHelper.getInstance().
                        getUser(getActivity()).getSessiontoken();

                String stringUserId = String.valueOf(AmuletUserHelper.getInstance().
                        getUser(getActivity()).getUserid());
                String action = "syncRequest";

                int isDeleted = 1;
                // The request is sent with action "syncRequest" and deleted flag 1, using the
                // logged-in user's session token and the request owner's id.
                RespondLaterService.postToServerDeleteRequest(getActivity(),
                        sessionToken, action, serverRequestId,
                        String.valueOf(ownerUserId), isDeleted);
                // Local rows whose server_id matches get is_deleted set to 1, and respLaterUpdated
                // counts them. The post and this update happen regardless of any server reply, so
                // the local row is marked deleted independently.
                ContentValues valuesSync = new ContentValues();
                valuesSync.put("is_deleted", 1);
                String selection = "server_id = ?";
                String[] args = {serverRequestId};

                Uri userPostHelpUri = AmuletContract.UserPostEntry.
                        buildPostsUriForDeletePost();
                int respLaterUpdated = getActivity().getContentResolver().
                        update(userPostHelpUri,
                                valuesSync, selection ,args);

                // The host activity is finished before the dialog is dismissed.
                getActivity().finish();
                Log.e("DeleteRequest","deleted " +
                        "\n" +
                        ":UPDATED " + respLaterUpdated);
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
     * Reloads the activity list of the request from the server.
     */
    public void refreshRespondLater() {
        Log.e(TAG, "androcid_drag : onResume 3");
        try {
            // Any exception thrown while starting the task is caught and printed, so the caller
            // never sees it.
            new ActivityListAsyncTask().execute(mRequestId);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Takes one request id and returns the parsed activity entries. errorResponseFromServer is
     * written in doInBackground and read in onPostExecute, where a non-null value becomes a toast.
     */
    private class ActivityListAsyncTask
            extends AsyncTask<Long, Void, List<ActivityListData>> {

        private final String LOG_TAG = ActivityListAsyncTask.class.getSimpleName();
        /**
         * The progress dialog is built from getActivity() when the task object is constructed, so
         * the task must be created while the fragment is attached.
         */
        private final ProgressDialog dialog = new ProgressDialog(
                getActivity());
        private String errorResponseFromServer;

        @Override
        protected List<ActivityListData> doInBackground(Long... params) {
            return getActivityList(params[0]);
        }

        @Override
        protected void onPostExecute(List<ActivityListData> activityListData) {
            super.onPostExecute(activityListData);
            if (errorResponseFromServer != null && getActivity() != null) {
                Toast.makeText(getActivity(), errorResponseFromServer, Toast.LENGTH_SHORT).show();
            }
            if (activityListData == null) {
                List<ActivityListData> activityListData1 = new ArrayList<ActivityListData>();
                Log.e("djboi", "listSize if : "+ activityListData1.size());
            } else {
                Log.e("djboi", "listSize else: "+activityListData.size() );
                try {
                    // A new adapter replaces the old one on each load rather than updating it.
                    // Utility.getListViewSize is then called on the list after the adapter is set.
                    requestActivityAdapter = new DisplayRequestActivityAdapter(getActivity(), 0, activityListData);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                listView.setAdapter(requestActivityAdapter);
                Utility.getListViewSize(listView);

            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Sends a GET with requestId and sessionToken as query parameters; Uri.Builder encodes
         * both values. The method returns an empty list on any failure and sets a user-facing
         * message matched to the exception type. The finally block closes the reader and consumes
         * the entity whether or not the request succeeded, which frees the connection for the
         * shared thread-safe client.
         */
        private List<ActivityListData> getActivityList(long requestServerId) {
            Log.d(LOG_TAG, "server request id : " + requestServerId);
            Log.e("androcid " + LOG_TAG, "server request id : " +
                    requestServerId);

            // getActivity() is called on the background thread here, so the fragment must still be
            // attached when the request runs.
            String sessionToken = AmuletUserHelper.getInstance().
                    getUser(getActivity()).getSessiontoken();
            List<ActivityListData> list = new ArrayList<ActivityListData>();
            HttpEntity httpEntity = null;
            BufferedReader reader = null;
            HttpClient httpClient = HttpClientFactory.getThreadSafeClient();

            String urlString = "https://web.helpboard.example/activity?";

            Uri myUri = Uri.parse(urlString);
            Uri.Builder uriBuilder = myUri.buildUpon()
                    .appendQueryParameter("requestId",
                            requestServerId + "");
            myUri = uriBuilder.appendQueryParameter(
                    "sessionToken", sessionToken)
                    .build();
            urlString = myUri.toString();
            HttpGet getRequest = new HttpGet(urlString);

            try {
                HttpResponse response = httpClient.execute(getRequest);
                httpEntity = response.getEntity();
                reader = new BufferedReader(new InputStreamReader(
                        httpEntity.getContent(), "UTF-8"));
                // Only the first line of the body is read, so the JSON must arrive on a single
                // line.
                String activityListJson = reader.readLine();
                Log.d(LOG_TAG, activityListJson);

                list = getActivityListFromJson(activityListJson);
                // The message is cleared only after parsing succeeds; any JSON error falls through
                // to the generic catch below.
                errorResponseFromServer = null;
            } catch (NoHttpResponseException e) {
                errorResponseFromServer = "Server is not able to handle the " +
                        "attention, please try again after some time!";
            } catch (ConnectTimeoutException e) {
                errorResponseFromServer = "Not able to reach the server at this " +
                        "time. Please check your internet connection.";
            } catch (Exception e) {
                errorResponseFromServer = "There is some problem and it is not " +
                        "your fault. ";
            }finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                    }
                }

                if (httpEntity != null) {
                    try {
                        httpEntity.consumeContent();
                    } catch (Exception ex) { }
                }
            }
            return list;
        }


        /**
         * The reply must be an object holding a "data" array. Each element becomes one
         * ActivityListData in order, so an empty array gives an empty list. A missing key or
         * malformed text raises JSONException, which is logged and rethrown so getActivityList
         * reports the generic error.
         */
        private List<ActivityListData> getActivityListFromJson(String activityListJson)
                throws JSONException {
            Log.v(LOG_TAG,  activityListJson + " - ");
            Log.e("androcid " + LOG_TAG,  activityListJson + " - ");
            List<ActivityListData> listActivityList = new ArrayList<ActivityListData>();
            try {
                JSONObject dataJsonObject = new JSONObject(activityListJson);
                JSONArray dataJsonArray = dataJsonObject
                        .getJSONArray("data");

                for (int i = 0; i < dataJsonArray.length(); i++) {
                    JSONObject eachRecordObject = dataJsonArray.getJSONObject(i);
                    listActivityList.add(new ActivityListData(eachRecordObject));
                }

            } catch (JSONException e) {
                e.printStackTrace();
                throw e;
            }
            return listActivityList;
        }

    }

}
