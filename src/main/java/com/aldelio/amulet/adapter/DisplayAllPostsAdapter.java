/*
 * Binds each row of a posts cursor to one of two list-row layouts, chosen by whether the row's
 * image column is empty, and wires the row's buttons. getItemViewType picks the layout, newView
 * inflates it and stores a DisplayPostViewHolder as the view's tag, and bindView reads the cursor
 * through the UserPostsFragment column indices and fills that holder. bindView passes the
 * '~'-separated action codes to setActions, which shows up to three action slots and asks
 * assignClickActions to attach a share-contact, call, broadcast or message listener to each. The
 * share button fills the one shared branchUniversalObject field with the post's metadata and, once
 * a short link comes back, opens a plain-text share chooser.
 */
package com.aldelio.amulet.adapter;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.aldelio.amulet.R;
import com.aldelio.amulet.activity.ConversationActivity;
import com.aldelio.amulet.activity.PostHelpActivity;
import com.aldelio.amulet.activity.ReferContactActivity;
import com.aldelio.amulet.activity.ShareContactListFragment;
import com.aldelio.amulet.activity.UserPostsFragment;
import com.aldelio.amulet.data.AmuletUserHelper;
import com.aldelio.amulet.model.AmuletUser;
import com.aldelio.amulet.model.ConversationHeader;
import com.aldelio.amulet.utility.DisplayPostViewHolder;
import com.aldelio.amulet.utility.Utility;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * {@link DisplayAllPostsAdapter} exposes a list of posts
 * from a {@link Cursor} to a {@link android.widget.ListView}.
 */
public class DisplayAllPostsAdapter extends CursorAdapter {
    public final static String LOG_TAG = DisplayAllPostsAdapter.class.getSimpleName();
    /**
     * Loaded once in the constructor and applied to the row text views in bindView and setActions.
     */
    Typeface myTypefaceRegular,myTypefaceMedium;
    private int lastPosition = -1;

    /**
     * One instance serves every row: each share click sets its title and description and adds
     * metadata to this same object before asking for a link.
     */
    BranchUniversalObject branchUniversalObject=  new BranchUniversalObject();

    public DisplayAllPostsAdapter(Context context, Cursor c, int flags) {
        super(context, c, 0);
        // Both font files are read from the app assets when the adapter is built, and
        // Typeface.createFromAsset throws if a file is missing.
        myTypefaceRegular = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/Roboto-Regular.ttf");
        myTypefaceMedium = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/Roboto-Medium.ttf");
    }

    /**
     * Returning 2 makes the ListView keep a separate recycling pool per type, so bindView only
     * receives a view inflated for the same row type.
     */
    @Override
    public int getViewTypeCount() {
        // Two row types: with and without an image
        return 2;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // getItemViewType moves the cursor to this same position before reading the image column,
        // so the cursor stays on the row being created.
        int viewType = getItemViewType(cursor.getPosition());
        // Choose the layout type
        View rootView;
        DisplayPostViewHolder viewHolder;
        // The holder records its type so bindView can tell whether the inflated layout contains an
        // uploaded-image view.
        if (viewType == DisplayPostViewHolder.VIEW_TYPE_WITHOUT_IMAGE) {
            rootView = LayoutInflater.from(context).inflate(R.layout.item_request_without_image, parent, false);
            viewHolder = new DisplayPostViewHolder(rootView, DisplayPostViewHolder.VIEW_TYPE_WITHOUT_IMAGE);
        } else {
            rootView = LayoutInflater.from(context).inflate(R.layout.item_request_with_image, parent, false);
            viewHolder = new DisplayPostViewHolder(rootView, DisplayPostViewHolder.VIEW_TYPE_WITH_IMAGE);
        }
        // The holder is kept as the tag so bindView can fetch it from a recycled view.
        rootView.setTag(viewHolder);
        return rootView;
    }

    @Override
    public int getItemViewType(int position) {
        // CursorAdapter.getItem moves the shared cursor to the position and returns it, so the
        // column read below applies to that row.
        Cursor cursor = (Cursor) getItem(position);
        // The image column is looked up by name here, while bindView reads it through the
        // COL_POST_IMAGE index; a null or empty value selects the text-only layout.
        String imageUrl = cursor.getString(cursor.getColumnIndex("image"));
        if (Utility.isNullOrEmpty(imageUrl)) {
            // TYPE = 1 will display without image.
            return DisplayPostViewHolder.VIEW_TYPE_WITHOUT_IMAGE;
        } else {
            return DisplayPostViewHolder.VIEW_TYPE_WITH_IMAGE;
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The tag set in newView; its type matches this row because of the per-type recycling.
        final DisplayPostViewHolder viewHolder = (DisplayPostViewHolder) view.getTag();

        // Get each text from the cursor
        final int requestId = cursor.getInt(UserPostsFragment.COL_POST_ID);
        // Values are copied into final locals because the share listener runs later, after the
        // cursor has moved on to other rows.
        final String requestText = cursor.getString(UserPostsFragment.COL_POST_TEXT);
        final String tags = cursor.getString(UserPostsFragment.COL_TAGS);
        final String urgency = cursor.getString(UserPostsFragment.COL_POST_URGENCY);
        final String actions = cursor.getString(UserPostsFragment.COL_POST_ACTIONS);
        final String postUser = cursor.getString(UserPostsFragment.COL_POST_USER);
        final String userId = cursor.getString(UserPostsFragment.COL_POST_USER_ID);
        final String postImage = cursor.getString(UserPostsFragment.COL_POST_IMAGE);
        final String location = cursor.getString(UserPostsFragment.COL_POST_LOCATION);
        final String isClosed = cursor.getString(UserPostsFragment.COL_IS_CLOSED);
        final String isDeleted = cursor.getString(UserPostsFragment.COL_IS_DELETED);
        final String createdDate = cursor.getString(UserPostsFragment.COL_POST_CREATED_DATE);
        final String updatedDate = cursor.getString(UserPostsFragment.COL_POST_UPDATED_DATE);
        final int serverRequestId = cursor.getInt(UserPostsFragment.COL_POST_SERVER_ID);
        final String userImage = cursor.getString(UserPostsFragment.COL_POST_USER_IMAGE);
        final String userPhone = cursor.getString(UserPostsFragment.COL_POST_USER_PHONE);
        final String isPhoneVerified = cursor.getString(UserPostsFragment.COL_POST_USER_IS_PHONE_VERIFIED);

        Log.d(LOG_TAG, serverRequestId + " - " + requestId);
        // The created-date column is read again as a long to build the readable age, while the
        // string copy above only goes into the share metadata.
        long createdTime = cursor.getLong(UserPostsFragment.COL_POST_CREATED_DATE);
        String age;
        age= Utility.getReadableDateString(createdTime);
        viewHolder.dateView
                .setText(age);
        viewHolder.dateView.setTypeface(myTypefaceRegular);
        // Update the view holder
        viewHolder.helpTextView.setText(requestText);
        viewHolder.helpTextView.setTypeface(myTypefaceRegular);
        final String responseCount = cursor.getString(UserPostsFragment.COL_POST_RES_COUNT);
        // Hides the count when the column is empty or the value is zero or less. For example, "3"
        // selects the plural form for 3 and formats the count into it, while "0" hides the view.
        if (TextUtils.isEmpty(responseCount) || Integer.parseInt(responseCount) <= 0) {
            viewHolder.txtResponseCount.setVisibility(View.GONE);
        } else {
            viewHolder.txtResponseCount.
                    setText(String.
                            format(context.getResources().getQuantityString(R.plurals.responses, Integer.parseInt(responseCount)), responseCount));
            viewHolder.txtResponseCount.setVisibility(View.VISIBLE);
        }
        // A stored location of "Not Available" is shown as blank text.
        viewHolder.locationView.setText(getLocationString(location));
        viewHolder.locationView.setTypeface(myTypefaceRegular);
        final String picName = cursor.getString(UserPostsFragment.COL_POST_USER_IMAGE).trim();
        // The owner id is read from the user-id column as a long here, while userId above holds it
        // as a string. The owner name is passed twice, once as owner name and once as other user
        // name, and the image path is trimmed.
        setActions(context, viewHolder, actions, serverRequestId, requestText, location,
                cursor.getLong(UserPostsFragment.COL_POST_USER_ID),cursor.getString(UserPostsFragment.COL_POST_USER), cursor.getString(UserPostsFragment.COL_POST_USER_PHONE), cursor.getString(UserPostsFragment.COL_POST_USER_IMAGE).trim(), cursor.getString(UserPostsFragment.COL_POST_USER), cursor.getString(UserPostsFragment.COL_IS_CLOSED), cursor.getString(UserPostsFragment.COL_IS_DELETED));

        // Only layouts inflated for image rows contain image_user_uploaded, and the holder type
        // keeps text-only rows out of this branch.
        if (viewHolder.type == DisplayPostViewHolder.VIEW_TYPE_WITH_IMAGE) {
            ImageView imageView = (ImageView) view.findViewById(R.id.image_user_uploaded);
            // The image column value is appended as is to the image query. The medium size is
            // shown in the row and the large size on tap.
            final String imageUrl = "http://web.helpdesk.example/showImage?imageName=" + cursor.getString(UserPostsFragment.COL_POST_IMAGE);
            String mediumUrl = imageUrl + "&size=medium";
            Utility.picassoRequestImage(context, mediumUrl, imageView);
            imageView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The adapter context must be an Activity for this cast to succeed.
                            Utility.displayLargeImage(imageUrl + "&size=large", (Activity) context);
                        }
                    }
            );
        }
        viewHolder.btn_share.setTypeface(myTypefaceRegular);
        // Each bind installs a new listener that captures this row's final values, so a recycled
        // button shares the post it was last bound to.
        viewHolder.btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Branch
                    branchUniversalObject.setTitle("Request posted")
                            .setContentDescription(postUser + " has posted a request on Amulet. Click here to respond ")
                            .addContentMetadata("requestId", String.valueOf(serverRequestId))
                            .addContentMetadata("request", requestText)
                            .addContentMetadata("tags", tags)
                            .addContentMetadata("urgency", urgency)
                            .addContentMetadata("actions", actions)
                            .addContentMetadata("user", postUser)
                            .addContentMetadata("user_id", userId)
                            .addContentMetadata("image", postImage)
                            .addContentMetadata("location", location)
                            .addContentMetadata("is_closed", isClosed)
                            .addContentMetadata("is_deleted", isDeleted)
                            .addContentMetadata("create_date", createdDate)
                            .addContentMetadata("update_date", updatedDate)
                            .addContentMetadata("server_id", String.valueOf(serverRequestId))
                            .addContentMetadata("user_image", userImage)
                            .addContentMetadata("user_phone", userPhone)
                            .addContentMetadata("phoneVerified", isPhoneVerified)
                            .addContentMetadata("shareType", "request");

                    // Only the feature is set on the link properties; the content and metadata
                    // come from the shared object above.
                    LinkProperties linkProperties = new LinkProperties()
                            .setFeature("sharing");
                    // Link creation reports back through the listener. The chooser opens only when
                    // no error is returned; otherwise only a log line is written.
                    branchUniversalObject.generateShortUrl(context, linkProperties, new Branch.BranchLinkCreateListener() {
                        @Override
                        public void onLinkCreate(String url, BranchError error) {
                            if (error == null) {
                                Log.i("MyApp", "got my Branch link to share: " + url);
                                // The short link is embedded in the text body, the subject goes in
                                // EXTRA_SUBJECT, and the app name is used as the chooser title.
                                String shareBody = postUser + " has posted a request on Amulet. Click here to respond "+ url + "\n";
                                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Shared request");
                                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                                context.
                                        startActivity(
                                                Intent.createChooser(sharingIntent, context.getResources().getString(R.string.app_name))
                                        );
                            } else {
                                Log.i("MyApp", "error creating Branch link to share: " + error.getMessage());
                            }
                        }
                    });
            }
        });
        // The user name and avatar are rebound on every call, so a recycled view never keeps the
        // previous row's owner.
        viewHolder.userName.setText(cursor.getString(UserPostsFragment.COL_POST_USER));
        viewHolder.userName.setTypeface(myTypefaceMedium);
        Utility.picassoProfileImage(context, cursor.getString(UserPostsFragment.COL_POST_USER_IMAGE).trim(), viewHolder.userImage);
    }

    /**
     * Hides all three action slots and both separators, then shows one slot per action code, in
     * sorted order, up to three.
     */
    private void setActions(Context context, DisplayPostViewHolder viewHolder, String actions, long serverRequestId, String request, String location, long ownerUserId,String ownerName, String userPhone, String otheruserImage, String otherusername, String isClosed, String isDeleted) {

        // The codes are split on '~' and sorted as strings. For example, "3~1" becomes ["1","3"],
        // and "10" would sort before "2". Arrays.asList returns a fixed-size list, which
        // Collections.sort can still reorder in place.
        List<String> listActions = Arrays.asList(actions.split("~"));
        Collections.sort(listActions);
        // Hiding every slot first matters because the view may be recycled from a row that had
        // more actions.
        viewHolder.layout_action1.setVisibility(View.GONE);
        viewHolder.layout_action2.setVisibility(View.GONE);
        viewHolder.layout_action3.setVisibility(View.GONE);
        viewHolder.actionvertical1.setVisibility(View.GONE);
        viewHolder.actionvertical2.setVisibility(View.GONE);

        // The first code, parsed with Utility.parseInt given 0 as its second argument, indexes the
        // ACTIONS_STRING and ACTION_IMAGES tables. The slot stays hidden when the label at that
        // index is empty.
        if (!"".equals(PostHelpActivity.ACTIONS_STRING[Utility.parseInt(listActions.get(0), 0)])) {
            viewHolder.actions_1.setText(PostHelpActivity.ACTIONS_STRING[Utility.parseInt(listActions.get(0), 0)]);
            viewHolder.actions_1.setTypeface(myTypefaceRegular);
            viewHolder.imageAction1.setImageResource(PostHelpActivity.ACTION_IMAGES[Utility.parseInt(listActions.get(0), 0)]);
            assignClickActions(context, viewHolder.imageAction1, Utility.parseInt(listActions.get(0), 0), serverRequestId, request, location, ownerUserId,ownerName, userPhone, otheruserImage, otherusername, isClosed, isDeleted);
            viewHolder.layout_action1.setVisibility(View.VISIBLE);
        }

        // The second and third slots have no empty-label check, and each one also shows the
        // separator before it.
        if (listActions.size() > 1 && listActions.get(1) != null) {
            viewHolder.actions_2.setText(PostHelpActivity.ACTIONS_STRING[Utility.parseInt(listActions.get(1), 0)]);
            viewHolder.actions_2.setTypeface(myTypefaceRegular);
            viewHolder.imageAction2.setImageResource(PostHelpActivity.ACTION_IMAGES[Utility.parseInt(listActions.get(1), 0)]);
            viewHolder.actionvertical1.setVisibility(View.VISIBLE);
            assignClickActions(context, viewHolder.imageAction2, Utility.parseInt(listActions.get(1), 0), serverRequestId,request,location,ownerUserId,ownerName, userPhone,otheruserImage,otherusername,isClosed,isDeleted);
            viewHolder.layout_action2.setVisibility(View.VISIBLE);
        }

        // Any codes after the third are ignored.
        if (listActions.size() > 2 && listActions.get(2) != null) {
            viewHolder.actions_3.setText(PostHelpActivity.ACTIONS_STRING[Utility.parseInt(listActions.get(2), 0)]);
            viewHolder.actions_3.setTypeface(myTypefaceRegular);
            viewHolder.imageAction3.setImageResource(PostHelpActivity.ACTION_IMAGES[Utility.parseInt(listActions.get(2), 0)]);
            viewHolder.actionvertical2.setVisibility(View.VISIBLE);
            assignClickActions(context, viewHolder.imageAction3, Utility.parseInt(listActions.get(2), 0), serverRequestId,request,location,ownerUserId,ownerName, userPhone,otheruserImage,otherusername,isClosed,isDeleted);
            viewHolder.layout_action3.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the logged-in user on every call to compare against the post owner, then attaches
     * the listener for the given action code. A code that matches no case gets no new listener.
     */
    private void assignClickActions(final Context context, View actionButton, final int actionValue, final long serverRequestId, final String request, final String location, long ownerUserId, final String ownerName, final String userPhone, final String otheruserImage, final String otherusername, final String isClosed, final String isDeleted) {

        final AmuletUser loggedInUser= AmuletUserHelper.getInstance().getUser(context);
        // Only the share-contact action uses this owner comparison.
        final boolean isLoggedInUserOwner=ownerUserId==loggedInUser.getUserid();
        switch (actionValue) {
            //REFER
            case PostHelpActivity.ACTION_SHARE_CONTACT: {
                // With a boolean as the last argument, this resolves to the View overload, which
                // starts ReferContactActivity.
                setShareContactAction(context, actionButton, serverRequestId, isLoggedInUserOwner);
                break;
            }
            // CALL
            case PostHelpActivity.ACTION_CALL: {
                setCallAction(context, actionButton, userPhone);
                break;
            }
            // BROADCAST
            case PostHelpActivity.ACTION_BROADCAST: {
                setBroadcastAction(context, actionButton, serverRequestId, request, location,ownerName);
                break;
            }
            //MESSAGE
            case PostHelpActivity.ACTION_MESSAGE: {
                setMessageAction(context, actionButton, serverRequestId, ownerUserId, ownerName, loggedInUser, otheruserImage, otherusername, isClosed, isDeleted);
                break;
            }
        }

    }

    /**
     * Both branches send the request id, and only the post owner also sends their own user id. The
     * logged-in user is read again when the button is clicked.
     */
    private void setShareContactAction(final Context context, View button, final long serverRequestId, final boolean isLoggedInUserOwner) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every action listener in this class plays actions_anim on the clicked view
                // before starting the next screen.
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.actions_anim));
                AmuletUser loggedInUser=AmuletUserHelper.getInstance().getUser(context);
                Intent referIntent = new Intent(context,ReferContactActivity.class);
                if(isLoggedInUserOwner){
                    referIntent.putExtra("com.aldelio.amulet.service.extra.REQUEST_ID", serverRequestId);
                    referIntent.putExtra("com.aldelio.amulet.service.extra.USER_ID", loggedInUser.getUserid());
                }
                else {
                    referIntent.putExtra("com.aldelio.amulet.service.extra.REQUEST_ID", serverRequestId);
                }
                context.startActivity(referIntent);
            }
        });
    }

    private void setBroadcastAction(final Context context, View button, final long serverRequestId, final String requestText, final String location, final String ownerName) {
        // The URL and share text are built once at bind time, so a click shares the values of the
        // row last bound to this button.
        final String webViewUrl = "http://web.helpdesk.example/request/view/id/" + serverRequestId;
        // Yields an empty string when the location maps to blank, and otherwise " from " followed
        // by the location.
        String tmpLocation = getShareLocationString(location);
        final String shareString = ownerName + " " + tmpLocation +
                " has posted a request on Amulet. Can you help? " + webViewUrl;

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.actions_anim));
                // An implicit ACTION_SEND with plain text lets the system pick the receiving app,
                // and the request-id extra travels in the same intent.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                sendIntent.setType("text/plain");
                long requestId = 0;
                try {
                    requestId = serverRequestId;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e("tagagag", "requestid " + requestId + "dd " +serverRequestId );
                sendIntent.putExtra("com.aldelio.amulet.service.extra.REQUEST_ID", requestId);
                context.startActivity(sendIntent);
                // Records the Broadcast action through Utility after the share intent is started.
                Utility.setActionTag("Broadcast");
            }
        });
    }

    private void setMessageAction(final Context context, View button, final long serverRequestId, final long ownerId, final String ownerName, final AmuletUser loggedInUser, final String otheruserImage, final String otherusername, final String isClosed, final String isDeleted) {

        // The header is built at bind time from the post's server id and owner, with the logged-in
        // user as the responder.
        ConversationHeader conversation = new ConversationHeader(serverRequestId,
                ownerId, ownerName,
                loggedInUser.getUserid(), loggedInUser.getName()
        );
        // Stored as the button's tag so the click handler reads the header back from the clicked
        // view.
        button.setTag(conversation);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.actions_anim));
                Intent messageIntent = new Intent(context, ConversationActivity.class);
                ConversationHeader conversation = (ConversationHeader) v.getTag();

                // The ids and the responder name come from the tagged header; the owner name,
                // image, and closed and deleted flags come from the captured parameters.
                messageIntent.putExtra("com.aldelio.amulet.service.extra.REQUEST_ID", conversation.requestId);
                messageIntent.putExtra("com.aldelio.amulet.service.extra.OWNER_ID", conversation.ownerUserId);
                messageIntent.putExtra("com.aldelio.amulet.service.extra.OWNER_NAME", ownerName);
                messageIntent.putExtra("com.aldelio.amulet.service.extra.RESPONSE_USER_ID", conversation.responseUserId);
                messageIntent.putExtra("com.aldelio.amulet.service.extra.RESPONSE_USER_NAME", conversation.responseUserName);
                messageIntent.putExtra("com.aldelio.amulet.service.extra.RESPONSE_USER_IMAGE", otheruserImage);
                messageIntent.putExtra("com.aldelio.amulet.service.extra.RESPONSE_USER_NAME", otherusername);
                messageIntent.putExtra("com.aldelio.amulet.service.extra.IS_CLOSED", isClosed);
                messageIntent.putExtra("com.aldelio.amulet.service.extra.IS_DELETED", isDeleted);
                Log.e("djdisplayfragment", "conversation.responseUserImage: " + otheruserImage);
                context.startActivity(messageIntent);
            }
        });
    }

    /**
     * Checks the number when the button is clicked: null or empty shows a toast, and any other
     * value opens the dialer.
     */
    private void setCallAction(final Context context, View button, final String number) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.actions_anim));
                if (Utility.isNullOrEmpty(number)) {
                    Toast.makeText(context, "User has removed the phone number. Please use other actions to contact.", Toast.LENGTH_SHORT).show();
                } else {
                    Intent callIntent = new Intent();
                    // ACTION_DIAL opens the dialer prefilled with the number and leaves placing
                    // the call to the user; the number is trimmed before the tel: URI is built.
                    callIntent.setAction(Intent.ACTION_DIAL);
                    String uri = "tel:" + number.trim();
                    callIntent.setData(Uri.parse(uri));
                    context.startActivity(callIntent);
                    Utility.setActionTag("Call");
                }
            }
        });
    }

    /**
     * Button overload: pushes a ShareContactListFragment for the request and the given user into
     * R.id.container instead of starting an activity.
     */
    private void setShareContactAction(final Context context, Button button, final long serverRequestId, final AmuletUser loggedInUser) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment f = ShareContactListFragment.newInstance(serverRequestId, loggedInUser.getUserid());
                FragmentTransaction fragmentTransaction = ((Activity) context).getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.container, f);
                // Adding the transaction to the back stack lets Back return to the previous
                // screen. The context must be an Activity for the cast above.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
    }

    /**
     * Example: "Pune" gives " from Pune", while "Not Available", in any letter case, is first
     * mapped to the empty string.
     */
    private String getShareLocationString(String location) {
        final String tmpLocation = getLocationString(location);
        return Utility.isNullOrEmpty(tmpLocation) ? "" : " from " + tmpLocation;
    }

    private String getLocationString(String location) {
        // The match ignores case, so "not available" is blanked too; any other value, including
        // null, is returned unchanged.
        return ("Not Available".equalsIgnoreCase(location)) ? "" : location;
    }
}
