/*
 * Shows one request, chosen by the "Server_Id" long extra of the host activity's intent, as a
 * single item view with up to three action buttons. onActivityCreated starts loader 0, and
 * onCreateLoader builds a CursorLoader on the post URI for that server id. onLoadFinished inflates
 * an image or text-only layout for the first row, swaps it into rootView and hands it to bindView.
 * bindView fills the text fields and picture, and setActions turns the "~"-separated action codes
 * into buttons whose click handlers assignClickActions picks per code. The share-contact handler
 * removes fragments through the host RequestDetailsView, so the host must be that class.
 */
package com.aldelio.amulet.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.aldelio.amulet.R;
import com.aldelio.amulet.data.AmuletContract;
import com.aldelio.amulet.data.AmuletUserHelper;
import com.aldelio.amulet.model.AmuletUser;
import com.aldelio.amulet.model.ConversationHeader;
import com.aldelio.amulet.utility.DisplayPostViewHolder;
import com.aldelio.amulet.utility.Utility;

import java.util.Arrays;

public class RequestDetailsViewFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String LOG_TAG = RequestDetailsViewFragment.class.getSimpleName();
    /**
     * Container inflated in onCreateView. After each load it is cleared and given the new item
     * view, so it holds at most one child.
     */
    private ViewGroup rootView;
    /**
     * Host activity, cast in onCreateView. The share-contact handler asks it for the fragments to
     * remove. If another activity hosts this fragment, the cast throws ClassCastException.
     */
    private RequestDetailsView usersActivity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("ANDROCID ", "RequestDetailsViewFragment");
        View rootView = inflater.inflate(R.layout.fragment_userposts_single_view, container, false);
        this.rootView = (ViewGroup) rootView;
        usersActivity = (RequestDetailsView) getActivity();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity) getActivity()).displayImageViewNewRequest();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 with no arguments. The loader manager calls onCreateLoader for this id when
        // it has no loader yet, and results arrive in onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        Log.v(LOG_TAG, "In onCreateLoader");
        // Stays null unless the intent carries a "Server_Id" that reads as something other than
        // -1. -1 is both the default for a missing or mistyped extra and the error marker, so a
        // bad id sets up no query.
        CursorLoader cursorLoader = null;
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            if (intent.hasExtra("Server_Id")) {
                long serverId = intent.getLongExtra("Server_Id", -1);
                if (serverId == -1) {
                    Log.e(LOG_TAG, "error getting server Id from previous activity");
                } else {
                    Uri postUriWithServerId = AmuletContract.UserPostEntry.buildPostsUriWithServerId(serverId);
                    Log.v(LOG_TAG, postUriWithServerId.toString());
                    // Uses the same column list as UserPostsFragment, so the COL_POST_* indexes
                    // used in bindView and getViewType line up. No selection, arguments or sort
                    // order are passed.
                    cursorLoader = new CursorLoader(getActivity(), postUriWithServerId,
                            UserPostsFragment.POST_COLUMNS, null, null, null);
                }
            }
        }
        return cursorLoader;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Restarting with the same id and callbacks makes onCreateLoader run again, rebuilding the
        // query from the current intent.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        Log.v(LOG_TAG, "In onLoadFinished");
        // Only the first row is shown, and an empty cursor leaves the screen unchanged. Each
        // delivery inflates a new item view, which replaces the one shown before in rootView.
        if (data.moveToFirst()) {
            Context context = getActivity();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view;
            final DisplayPostViewHolder viewHolder;
            // The view type chooses both the layout and the holder type. bindView later checks the
            // holder type to decide whether to load the picture.
            int type = getViewType(data);
            if (type == DisplayPostViewHolder.VIEW_TYPE_WITHOUT_IMAGE) {
                view = inflater.inflate(R.layout.list_requests_item_view_wout_image, rootView, false);
                viewHolder = new DisplayPostViewHolder(view, DisplayPostViewHolder.VIEW_TYPE_WITHOUT_IMAGE);
                Log.d(LOG_TAG, "----- Creating new View WITH OUT IMAGE");
            } else {
                view = inflater.inflate(R.layout.list_requests_item_view, rootView, false);
                viewHolder = new DisplayPostViewHolder(view, DisplayPostViewHolder.VIEW_TYPE_WITH_IMAGE);
                Log.d(LOG_TAG, "----- Creating new View WITH IMAGE");
            }
            // Clearing first keeps a second delivery from stacking item views on top of each
            // other.
            rootView.removeAllViews();
            rootView.addView(view);
            // The holder must be stored as the tag before bindView, which reads it back with
            // getTag.
            view.setTag(viewHolder);
            bindView(view, getActivity(), data);
        }
    }

    // 0 = post with an image, 1 = post without an image
    public int getViewType(Cursor cursor) {
        // Column indexes in this class follow the order of UserPostsFragment.POST_COLUMNS.
        String imagePath = cursor.getString(UserPostsFragment.COL_POST_IMAGE);
        // A null or empty path selects the text-only layout. Any other string selects the image
        // layout.
        if (!Utility.isNullOrEmpty(imagePath)) {
            return DisplayPostViewHolder.VIEW_TYPE_WITH_IMAGE;
        } else {
            return DisplayPostViewHolder.VIEW_TYPE_WITHOUT_IMAGE;
        }
    }


    public void bindView(View view, final Context context, final Cursor cursor) {
        final DisplayPostViewHolder viewHolder = (DisplayPostViewHolder) view.getTag();
        // The server id is read as an int. It is widened to long for setActions and captured by
        // the close-request handler.
        int id = cursor.getInt(UserPostsFragment.COL_POST_ID);
        int serverId = cursor.getInt(UserPostsFragment.COL_POST_SERVER_ID);
        Log.d(LOG_TAG, serverId + " - " + id);

        // Read date from cursor and update view for date
        Long dateInMillis = cursor.getLong(UserPostsFragment.COL_POST_CREATED_DATE);
        String readableDate = Utility.getReadableDateString(dateInMillis);
        viewHolder.dateView.setText(readableDate);
        // Find the text view with the actual post and set it
        String post = cursor.getString(UserPostsFragment.COL_POST_TEXT);
        viewHolder.helpTextView.setText(post);
        final String location = cursor.getString(UserPostsFragment.COL_POST_LOCATION);
        viewHolder.locationView.setText(location);
        // set the actions to the buttons based on the server data
        String actionsString = cursor.getString(UserPostsFragment.COL_POST_ACTIONS);
        // Owner id, name and phone are passed on so the handlers can check ownership, build the
        // share text and dial.
        setActions(context,viewHolder, actionsString, serverId, post, location,
                cursor.getLong(UserPostsFragment.COL_POST_USER_ID),
                cursor.getString(UserPostsFragment.COL_POST_USER),
                cursor.getString(UserPostsFragment.COL_POST_USER_PHONE)
        );

        if (viewHolder.type == DisplayPostViewHolder.VIEW_TYPE_WITH_IMAGE) {
            ImageView imageView = (ImageView) view.findViewById(R.id.image_user_uploaded);
            // The stored image name goes in as a query parameter. The thumbnail requests
            // size=medium, and a tap requests size=large from the same base, e.g. name a.jpg ends
            // in imageName=a.jpg&size=medium for the view.
            final String imageUrl = "http://web.helpboard.example/showImage?imageName=" + cursor.getString(UserPostsFragment.COL_POST_IMAGE);
            String newImageUrl = imageUrl + "&size=medium";
            Utility.displayImage(newImageUrl, imageView);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utility.displayLargeImage(imageUrl + "&size=large", (Activity) context);
                }
            });
        }
        viewHolder.btn_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, "deleted the request", Toast.LENGTH_SHORT).show();
            }

        });
        // Opens the close-request screen with the server id as a String extra "requestId", e.g.
        // server id 42 gives "42".
        viewHolder.img_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AmuletUser user = AmuletUserHelper.getInstance().getUser(context);
                String sessionToken = user.getSessiontoken();
                final String requestId = String.valueOf(serverId);
                Intent intentCloseRequest = new Intent(context, CloseRequestActivity.class);
                intentCloseRequest.putExtra("requestId", requestId);
                startActivity(intentCloseRequest);
            }
        });



        viewHolder.userName.setText(cursor.getString(UserPostsFragment.COL_POST_USER));
        // The owner's picture URL is trimmed before loading, so spaces around the stored value do
        // not reach the image loader.
        String url = cursor.getString(UserPostsFragment.COL_POST_USER_IMAGE).trim();
        Utility.displayImage(url, viewHolder.userImage);
    }

    /**
     * Each slot uses one code as an index into both PostHelpActivity.ACTIONS_STRING and
     * ACTION_IMAGES, so both arrays must cover every code received. A code that is not a number
     * makes Integer.parseInt throw NumberFormatException.
     */
    private void setActions(Context context, DisplayPostViewHolder viewHolder, String actions,
                          long serverRequestId, String request, String location,
                          long ownerUserId, String ownerName, String userphone) {
        String[] actionsArray;
        // Null or empty actions give three "0" entries; index 0 of both arrays has no action.
        if(!Utility.isNullOrEmpty(actions)){
            actionsArray = actions.split("~");
        }else{
            actionsArray=new String[]{"0", "0", "0"};
        }
        // Sorting compares Strings, so codes are ordered as text. "3~1" becomes ["1","3"]: slot 1
        // gets code 1, slot 2 gets code 3, and slot 3 keeps its layout contents. With codes above
        // 9, "10" sorts before "2".
        Arrays.sort(actionsArray);
        Log.e("dssp", "actions:"+actionsArray);
        viewHolder.actions_1.setText(PostHelpActivity.ACTIONS_STRING[Integer.parseInt(actionsArray[0])]);
        viewHolder.imageAction1.setImageResource(PostHelpActivity.ACTION_IMAGES[Integer.parseInt(actionsArray[0])]);
        assignClickActions(context, viewHolder.imageAction1,
                Integer.parseInt(actionsArray[0]), serverRequestId, request, location,
                ownerUserId, ownerName, userphone);

        // Slots 2 and 3 are filled only when the split produced that many entries. String.split
        // never yields null elements, so the length check is what decides.
        if(actionsArray.length > 1 && actionsArray[1]!=null){
            viewHolder.actions_2.setText(PostHelpActivity.ACTIONS_STRING[Integer.parseInt(actionsArray[1])]);
            viewHolder.imageAction2.setImageResource(PostHelpActivity.ACTION_IMAGES[Integer.parseInt(actionsArray[1])]);
            assignClickActions(context, viewHolder.imageAction2,
                    Integer.parseInt(actionsArray[1]), serverRequestId, request, location,
                    ownerUserId, ownerName, userphone);
        }
        if(actionsArray.length > 2 && actionsArray[2]!=null){
            viewHolder.actions_3.setText(PostHelpActivity.ACTIONS_STRING[Integer.parseInt(actionsArray[2])]);
            viewHolder.imageAction3.setImageResource(PostHelpActivity.ACTION_IMAGES[Integer.parseInt(actionsArray[2])]);
            assignClickActions(context, viewHolder.imageAction3,
                    Integer.parseInt(actionsArray[2]), serverRequestId, request, location,
                    ownerUserId, ownerName, userphone);
        }
    }

    private void assignClickActions(Context context, View action, int actionIndex, long serverRequestId, String request,
                                    String location, long ownerUserId, String ownerName, String phoneNumber) {
        // Ownership compares the post owner's id with the logged-in user's id. Only the
        // share-contact action uses the result.
        boolean loggedInUserIsOwner = false;

        AmuletUser amuletUser = AmuletUserHelper.getInstance().getUser(context);
        if (ownerUserId == amuletUser.getUserid()) {
            loggedInUserIsOwner = true;
        }

        // A code outside the four handled cases leaves the view's click listener as it was.
        switch (actionIndex) {
            case PostHelpActivity.ACTION_SHARE_CONTACT:
                Log.e("dssp", "actions:ACTION_SHARE_CONTACT");
                setShareContactAction(context, action, serverRequestId, loggedInUserIsOwner);
                break;
            case PostHelpActivity.ACTION_BROADCAST:
                Log.e("dssp", "actions:ACTION_BROADCAST");
                setBroadcastAction(context, action, request, location, ownerName);
                break;
            case PostHelpActivity.ACTION_CALL:
                Log.e("dssp", "actions:ACTION_CALL");
                setCallAction(context, action, phoneNumber);
                break;
            case PostHelpActivity.ACTION_MESSAGE:
                Log.e("dssp", "actions:ACTION_MESSAGE");
                setMessageAction(context, action, serverRequestId, ownerUserId, ownerName, amuletUser);
                break;
        }
    }

    private void setShareContactAction(final Context context, final View actionView,final long serverRequestId,
                                       final boolean loggedInUserIsOwner){
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("dssp", "actions:setShareContactAction");
                AmuletUser amuletUser = AmuletUserHelper.getInstance().getUser(context);
                Fragment fragment = null;
                // The owner gets the list fragment, built with the request id and their own user
                // id. Anyone else gets the single share-contact fragment for the request.
                if(loggedInUserIsOwner){
                    fragment = ShareContactListFragment.newInstance(serverRequestId, amuletUser.getUserid());
                }
                else{
                    fragment = ShareContactFragment.newInstance(serverRequestId);
                }

                FragmentTransaction transaction = ((Activity) context).getFragmentManager().beginTransaction();
                // Replace whatever is in the fragment_container view with this fragment,
                // and add the transaction to the back stack so the user can navigate back
                transaction.remove(usersActivity.getUserActivityListFragment());
                // Both fragments to remove are fetched from the host's getters at click time, not
                // when the listener was set.
                transaction.remove(usersActivity.getUserPostSingleViewFragment());
                transaction.replace(R.id.container, fragment);
                transaction.addToBackStack(null);
                // Commit the transaction
                transaction.commit();
            }
        });
    }


    private void setBroadcastAction(final Context context, final View actionView,
                                    final String request, final String location, final String ownerName) {
        // The share text is built once, when the listener is set. For example, request "Need a
        // ride", location "Airport" and owner "Sam" give "Need a ride #Airport -posted by: Sam".
        final String shareString = request + " #" + location + " -posted by: " + ownerName;
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("dssp", "actions:setBroadcastAction");
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                sendIntent.setType("text/plain");
                Long tagReqId=(Long)actionView.getTag();
                sendIntent.putExtra("com.aldelio.amulet.service.extra.REQUEST_ID", tagReqId);
                // ACTION_SEND with type text/plain lets the system offer apps that accept shared
                // text.
                context.startActivity(sendIntent);
            }
        });
    }

    private void setMessageAction(final Context context, final View actionView,
                                  long serverRequestId, long ownerUserId, final String ownerName, final AmuletUser amuletUser) {

        // The header pairs the request and its owner with the logged-in user as responder. It is
        // kept as the view's tag, replacing any earlier tag, and the click reads the request,
        // owner and responder ids back from it.
        final ConversationHeader conversationHeader = new ConversationHeader(serverRequestId, ownerUserId, ownerName,
                amuletUser.getUserid(), amuletUser.getName());
        actionView.setTag(conversationHeader);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("dssp", "actions:setMessageAction");
                Intent intentMessage = new Intent(context, ConversationActivity.class);
                ConversationHeader tagReq=(ConversationHeader) actionView.getTag();
                intentMessage.putExtra("com.aldelio.amulet.service.extra.REQUEST_ID",
                        tagReq.requestId);
                intentMessage.putExtra("com.aldelio.amulet.service.extra.OWNER_ID",
                        tagReq.ownerUserId);
                intentMessage.putExtra("com.aldelio.amulet.service.extra.OWNER_NAME",
                        ownerName);
                intentMessage.putExtra("com.aldelio.amulet.service.extra.RESPONSE_USER_ID",
                        tagReq.responseUserId);
                intentMessage.putExtra("com.aldelio.amulet.service.extra.RESPONSE_USER_NAME",
                        amuletUser.getName());
                intentMessage.putExtra("com.aldelio.amulet.service.extra.RESPONSE_USER_ID",
                        amuletUser.getUserid());
                context.startActivity(intentMessage);
            }
        });
    }

    private void setCallAction(final Context context, final View button, final String number) {

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("dssp", "actions:setCallAction");
                // A null or empty number shows a toast instead of opening the dialer.
                if (Utility.isNullOrEmpty(number)) {
                    Toast.makeText(context, "User has removed the phone number. Please use other actions to contact.",
                            Toast.LENGTH_SHORT).show();
                } else {
                    Intent intentCall = new Intent();
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call. For example, " 555 0100 " becomes "tel:555 0100".
                    intentCall.setAction(Intent.ACTION_DIAL);
                    String phoneNo = "tel:" + number.trim();
                    intentCall.setData(Uri.parse(phoneNo));
                    context.startActivity(intentCall);
                }
            }
        });
    }




}
