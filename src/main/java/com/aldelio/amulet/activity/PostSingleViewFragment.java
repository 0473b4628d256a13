/*
 * Shows one help request read from the local content provider and builds up to three action
 * buttons for it. The hosting activity's intent supplies the request's server id;
 * onActivityCreated starts the loader, onCreateLoader turns the id into a CursorLoader, and
 * onLoadFinished reads the first row into the views. onLoadFinished also builds mShareString and
 * then calls createButton for each sorted action code, so share buttons find the text ready when
 * clicked. Closed requests get no buttons, and rows without an image hide the image view.
 */
package com.aldelio.amulet.activity;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldelio.amulet.R;
import com.aldelio.amulet.data.AmuletContract;
import com.aldelio.amulet.data.AmuletUserHelper;
import com.aldelio.amulet.model.AmuletUser;
import com.aldelio.amulet.model.ConversationHeader;
import com.aldelio.amulet.utility.Utility;

import java.util.Arrays;

/*
* This fragment shows the details of a request to the user and the ways in which the user can interact with
* the respective request.
* */

public class PostSingleViewFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String LOG_TAG = PostSingleViewFragment.class.getSimpleName();


    /**
     * Share text built in onLoadFinished and read by the share buttons only when they are clicked,
     * so it always reflects the latest load.
     */
    private String mShareString;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.e("ANDROCID ", "PostSingleViewFragment");
        View rootView = inflater.inflate(R.layout.fragment_post_single_view, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses a loader that already exists under this id, so the query is not
        // repeated on every recreation of the view.
        getLoaderManager().initLoader(PostSingleView.POST_SINGLE_VIEW_LOADER, null, this);
    }
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        CursorLoader loader = null;

        Log.v(LOG_TAG, "In onCreateLoader");
        Intent intent = getActivity().getIntent();

        if (intent == null || !intent.hasExtra(PostSingleView.SERVER_ID_KEY)) {
            return null;
        } else {
            // -1 is both the default and the error marker, so a missing extra and a server id of
            // -1 are treated alike and no loader is made.
            int serverId = intent.getIntExtra(PostSingleView.SERVER_ID_KEY, -1);
            if (serverId == -1) {
                Log.e(LOG_TAG, "error getting server Id from previous activity");
                return null;
            }
            Uri loadWithServerIdUri = AmuletContract.UserPostEntry.buildPostsUriWithServerId(serverId);
            Log.v(LOG_TAG, loadWithServerIdUri.toString());
            // The URI already carries the server id, so there is no selection, no arguments and no
            // sort order; the columns come from UserPostsFragment.POST_COLUMNS.
            loader = new CursorLoader(
                    getActivity(),
                    loadWithServerIdUri,
                    UserPostsFragment.POST_COLUMNS,
                    null, null,
                    null
            );
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        Log.v(LOG_TAG, "In onLoadFinished");

        // Only the first row is shown; an empty cursor leaves every view as inflated.
        if (data.moveToFirst()) {

            data.getLong(data.getColumnIndex("_id"));
            long server_id = data.getLong(data.getColumnIndex("server_id"));
            String request = data.getString(data.getColumnIndex("request"));
            data.getString(data.getColumnIndex("tags"));

            // Used as an index into PostHelpActivity.URGENCY_STRING, so it must lie within that
            // array.
            int urgency = data.getInt(data.getColumnIndex("urgency"));

            String actionStr = data.getString(data.getColumnIndex("actions"));

            // "actions" holds action codes separated by "~". When it is null or empty, three "0"
            // entries (code 0 is no action) stand in for them.
            String[] arrActions = null;
            if (!Utility.isNullOrEmpty(actionStr)) {
                arrActions =  actionStr.split("~");
            } else {
                arrActions = new String[]{"0" , "0" , "0"};
            }
            // getLocationString turns "Paris" into " from Paris" and "Not Available" into "", so
            // the share text reads "<user> from Paris has posted a request..." or "<user> has
            // posted a request...".
            String location = getLocationString(data.getString(data.getColumnIndex("location")));
            String user = data.getString(data.getColumnIndex("user"));
            Long userId = data.getLong(data.getColumnIndex("user_id"));
            int isClosed = data.getInt(data.getColumnIndex("is_closed"));
            long createDate = data.getLong(data.getColumnIndex("create_date"));

            String createDateStr = Utility.getReadableDateString(createDate);

            String webViewUrl = "http://web.helpboard.example/request/view/id/" + server_id;

            // The message ends with a link to the request on the web, built from server_id.
            mShareString = user +  location + " has posted a request on Amulet. " +
                    "Can you help? " + webViewUrl;


            String imageName = data.getString(data.getColumnIndex("image"));

            TextView tvRequest = (TextView) getView().findViewById(R.id.user_post_help_text);
            TextView tvUrgency = (TextView) getView().findViewById(R.id.user_post_help_urgency);
            TextView tvLocation = (TextView) getView().findViewById(R.id.user_post_help_location);
            TextView tvUser = (TextView) getView().findViewById(R.id.user_post_help_user);
            TextView tvCreateDate = (TextView) getView().findViewById(R.id.user_post_help_created_date);
            ImageView image = (ImageView) getView().findViewById(R.id.imageView);


            tvRequest.setText(request);
            tvUrgency.setText(PostHelpActivity.URGENCY_STRING[urgency]);

            // Buttons are made only while is_closed is 0; a closed request shows none.
            if (isClosed == 0) {
                // The sort compares strings, which matches numeric order for single-digit codes:
                // "4~1~2" becomes "1", "2", "4" and fills the buttons in that order.
                Arrays.sort(arrActions);
                // The first code is used without a length check, and Integer.parseInt throws on a
                // non-numeric entry; codes after the third are never used.
                createButton(Integer.parseInt(arrActions[0]), 0, server_id, userId, user);

                if (arrActions.length>1 && arrActions[1] != null) {
                    createButton(Integer.parseInt(arrActions[1]), 1, server_id, userId, user);
                }
                if (arrActions.length>2 && arrActions[2] != null) {
                    createButton(Integer.parseInt(arrActions[2]), 2, server_id, userId, user);
                }
            }
            tvLocation.setText(location);
            tvUser.setText(user);
            tvCreateDate.setText(createDateStr);




            if (imageName != null) {
                // The image name comes from UserPostsFragment.COL_POST_IMAGE; the same base
                // address is used with "&size=medium" for the inline image and "&size=large" when
                // it is tapped.
                final String imageUrl = "http://web.helpboard.example/"
                        + "showImage?imageName=" + data.getString(UserPostsFragment.COL_POST_IMAGE);

                String mediumImageUrl = imageUrl + "&size=medium";
                Utility.picassoRequestImage(getActivity(), mediumImageUrl, image);


                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Utility.displayLargeImage(imageUrl + "&size=large", getActivity());
                    }
                });
            } else {
                // no image for this request, so hide the image view
                image.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Restarting under the same id runs the query again for the id in the intent.
        getLoaderManager().restartLoader(PostSingleView.POST_SINGLE_VIEW_LOADER,null,this);
    }

    /**
     * action picks the label from ACTIONS_STRING[action] and the button slot. Action 1 always uses
     * action1 and action 4 always uses action3. Action 2 uses action1 at index 0, otherwise
     * action2. Action 3 uses action1 at index 0, action2 at index 1, otherwise action3. For
     * example, sorted codes "2", "3", "4" fill action1, action2 and action3 in turn, and "3", "4"
     * fill action1 and action3. Codes outside 1–4 are only logged.
     */
    private void createButton(int action, int index, final long requestId, final long ownerId,  final String ownerName) {
        // Only the chat case (action 4) uses the signed-in user, as the responder.
        final AmuletUser user = AmuletUserHelper.getInstance().getUser(getActivity());

        switch (action) {
            case 1:     // offer contact
                Log.v(LOG_TAG, "index for share contact : " + index);
                Button button_share = (Button)getView().findViewById(R.id.user_post_help_action1);
                button_share.setText(PostHelpActivity.ACTIONS_STRING[action]);
                // The request id travels in the tag as a boxed Long, which is why the click
                // handler can cast the tag back to Long.
                button_share.setTag(requestId);
                button_share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent shareContactIntent = new Intent(getActivity(), ReferContactActivity.class);
                        Long id = (Long)view.getTag();
                        shareContactIntent.putExtra(ReferContactActivity.EXTRA_REQUEST_ID,id);
                        shareContactIntent.putExtra(ReferContactActivity.EXTRA_USER_ID, AmuletUserHelper.getInstance().getUser(getActivity()).getUserid());
                        startActivity(shareContactIntent);
                    }
                });
                break;
            case 2:     // share the request
                int id2 = index == 0 ? R.id.user_post_help_action1 : R.id.user_post_help_action2;
                Button button_share2 = (Button)getView().findViewById(id2);
                button_share2.setText(PostHelpActivity.ACTIONS_STRING[action]);
                button_share2.setTag(requestId);
                button_share2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        // mShareString is read at click time, so it holds the text of the most
                        // recent load.
                        sendIntent.putExtra(Intent.EXTRA_TEXT, mShareString);
                        sendIntent.setType("text/plain");
                        Long id = (Long)view.getTag();
                        sendIntent.putExtra(ReferContactActivity.EXTRA_REQUEST_ID,id);
                        startActivity(sendIntent);
                    }
                });
                break;
            case 3:     // share the request
                int id3 = index == 0 ? R.id.user_post_help_action1
                        : index == 1 ? R.id.user_post_help_action2 : R.id.user_post_help_action3;
                Button button_share3 = (Button)getView().findViewById(id3);
                button_share3.setText(PostHelpActivity.ACTIONS_STRING[action]);
                button_share3.setTag(requestId);
                button_share3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, mShareString);
                        sendIntent.setType("text/plain");
                        Long id = (Long)view.getTag();
                        sendIntent.putExtra(ReferContactActivity.EXTRA_REQUEST_ID,id);
                        startActivity(sendIntent);
                    }
                });
                break;
            case 4:     // chat response
                Log.v(LOG_TAG, "index for share contact : " + index);
                // The header pairs the request and its owner with the signed-in user as responder,
                // and is stored in the button's tag for the click handler.
                ConversationHeader conversation = new ConversationHeader(requestId,ownerId,ownerName, user.getUserid() , user.getName());
                Log.d(LOG_TAG,"create the message button ");
                Button button_message = (Button)getView().findViewById(R.id.user_post_help_action3);
                button_message.setText(PostHelpActivity.ACTIONS_STRING[action]);
                button_message.setTag(conversation);
                button_message.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent messageIntent = new Intent(getActivity(), ConversationActivity.class);
                        ConversationHeader info = (ConversationHeader)view.getTag();

                        messageIntent.putExtra("com.aldelio.amulet.service.extra.REQUEST_ID", info.requestId);
                        messageIntent.putExtra("com.aldelio.amulet.service.extra.OWNER_ID", info.ownerUserId);
                        messageIntent.putExtra("com.aldelio.amulet.service.extra.OWNER_NAME", ownerName);
                        messageIntent.putExtra("com.aldelio.amulet.service.extra.RESPONSE_USER_ID", info.responseUserId);
                        messageIntent.putExtra("com.aldelio.amulet.service.extra.RESPONSE_USER_NAME", user.getName());
                        messageIntent.putExtra("com.aldelio.amulet.service.extra.RESPONSE_USER_ID", user.getUserid());
                        startActivity(messageIntent);
                    }
                });

                break;
            default:
                Log.e(LOG_TAG, "erroneous action id : " + action);
                break;
        }

    }

    private String getLocationString(String location) {
        // Compared ignoring case, so "not available" also gives an empty string; any other value
        // gets " from " in front.
        if ("Not Available".equalsIgnoreCase(location)) {
            return "";
        } else {
            return " from " + location;
        }
    }



}
