/*
 * Shows one conversation thread of a help request and lets the current user reply to it. Ids and
 * names come from the arguments set by newInstance. A CursorLoader reads the thread's message rows
 * from the local content provider and feeds them to the adapter. Sending a reply writes a header
 * row (looked up, or inserted if missing) and an unsynced detail row through ConversationManager.
 * The load-previous button fetches older messages from the REST API and bulk-inserts them as
 * synced rows. onCreateView must run before the loader starts, because onCreateLoader uses
 * imgLoadPrevious and the adapter, which onCreateView creates.
 */
package com.aldelio.amulet.activity;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.aldelio.amulet.R;
import com.aldelio.amulet.adapter.ListConversationDetailAdapter;
import com.aldelio.amulet.data.AmuletContract;
import com.aldelio.amulet.data.AmuletUserHelper;
import com.aldelio.amulet.manager.ConversationManager;
import com.aldelio.amulet.manager.HelpRequestManager;
import com.aldelio.amulet.model.AmuletUser;
import com.aldelio.amulet.model.ConversationDetail;
import com.aldelio.amulet.model.ConversationHeader;
import com.aldelio.amulet.retro.RestClient;
import com.aldelio.amulet.retro.model_item.ConversationMessageListLoad;
import com.aldelio.amulet.retro.model_item.ConversationMessages;
import com.aldelio.amulet.service.GcmIntentService;
import com.aldelio.amulet.utility.Utility;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ConversationDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Argument keys shared by newInstance, which writes them, and by every lifecycle method, which
     * reads them back from getArguments().
     */
    private static final String ARG_REQUEST_ID = "requestId";
    private static final String ARG_OWNER_ID = "ownerId";
    private static final String ARG_OWNER_NAME = "ownerName";
    private static final String ARG_RESPONSE_USER_ID = "responseUserId";
    private static final String ARG_RESPONSE_USER_NAME = "responseUserName";
    private static final String ARG_RESPONSE_USER_IMAGE = "res_user_img";

    private static final String LOG_TAG = ConversationDetailFragment.class.getSimpleName();

    /**
     * Created in onCreateView with a null cursor; its rows only appear once onLoadFinished swaps
     * in the loader's cursor.
     */
    private ListConversationDetailAdapter mListConversationDetailAdapter;
    /**
     * One instance per fragment, used both by the send path and by onCreateLoader to find or
     * create the conversation header row.
     */
    private ConversationManager mConversationManager = new ConversationManager();

    /**
     * Id of the single loader this fragment registers; initLoader with this id reuses a running
     * loader instead of building a second one.
     */
    private static final int
            CONVERSATION_DETAILS_LOADER = 0;
    /**
     * Keys of the map stored as the send button's tag; onSendClicked reads both objects back under
     * these same keys.
     */
    private static final String TAG_KEY_CONVERSATION = "key_conversation";
    private static final String TAG_KEY_CONVERSATION_DETAIL = "key_conversation_detail";
    private ListView listView;
    /**
     * Hidden by onCreateLoader when the header does not allow loading earlier messages, and after
     * a successful fetch.
     */
    private ImageView imgLoadPrevious;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ConversationDetailFragment.
     */
    public static ConversationDetailFragment newInstance(Long requestId, Long ownerId, String ownerName, Long responseUserId, String responseUserName, String otheruserImage) {
        ConversationDetailFragment fragment = new ConversationDetailFragment();
        Bundle args = new Bundle();
        // putLong takes a primitive, so each Long argument is unboxed here and a null id throws
        // NullPointerException.
        args.putLong(ARG_REQUEST_ID, requestId);
        args.putLong(ARG_OWNER_ID, ownerId);
        args.putString(ARG_OWNER_NAME, ownerName);
        args.putLong(ARG_RESPONSE_USER_ID, responseUserId);
        args.putString(ARG_RESPONSE_USER_NAME, responseUserName);
        args.putString(ARG_RESPONSE_USER_IMAGE, otheruserImage);
        fragment.setArguments(args);
        return fragment;

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_conversation_detail, container, false);
        Log.e("CHAT","ConversationDetailFragment");
        // getLong falls back to -1 when the key is absent; onCreateLoader treats a requestId of -1
        // as missing.
        final Long requestId = getArguments().getLong(ARG_REQUEST_ID, -1);
        final Long ownerUserId = getArguments().getLong(ARG_OWNER_ID, -1);
        final String ownerName = getArguments().getString(ARG_OWNER_NAME);
        final Long responseUserId = getArguments().getLong(ARG_RESPONSE_USER_ID, -1);
        final String responseUserName = getArguments().getString(ARG_RESPONSE_USER_NAME);
        final String responseUserImage = getArguments().getString(ARG_RESPONSE_USER_IMAGE);

        // These flags come from the hosting activity's intent, not from the fragment arguments,
        // and are compared with "1" further down.
        String isClosed = getActivity().getIntent().getStringExtra("com.aldelio.amulet.service.extra.IS_CLOSED");
        String isDeleted = getActivity().getIntent().getStringExtra("com.aldelio.amulet.service.extra.IS_DELETED");

        mListConversationDetailAdapter = new ListConversationDetailAdapter(getActivity(), null, 0,responseUserImage);
        listView = (ListView) rootView.findViewById(R.id.list_conversation_details);

        TextView requestTextView = (TextView) rootView.findViewById(R.id.text_request);
        requestTextView.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
        HelpRequestManager hr_manager = new HelpRequestManager();
        // The request text is read from local data by request id, not from the server.
        String requestText = hr_manager.getHelpRequest(getActivity(), requestId);
        requestTextView.setText(requestText);
        listView.setAdapter(mListConversationDetailAdapter);
        mListConversationDetailAdapter.notifyDataSetChanged();

        imgLoadPrevious = (ImageView) rootView.findViewById(R.id.loadMore);
        imgLoadPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The ids go to the server as strings. On success the fetched messages are written
                // to the local provider rather than added to the adapter directly, also when the
                // screen was left before they came.
                final Context context = getActivity().getApplicationContext();
                RestClient.getAmuletApi().getConversationListForRequest(AmuletUserHelper.getInstance().getUser(getActivity()).getSessiontoken(), "" + String.valueOf(requestId), "" + String.valueOf(ownerUserId), "" + String.valueOf(responseUserId), new Callback<ConversationMessageListLoad>() {
                    @Override
                    public void success(ConversationMessageListLoad conversationMessagesListLoad, Response response) {
                        List<ConversationMessages> listConversationMessages = conversationMessagesListLoad.getData();
                        ConversationHeader header = new ConversationHeader(requestId, ownerUserId, ownerName, responseUserId, responseUserName);
                        // The local header id replaces each message's response message id, so
                        // every fetched row is attached to this thread's header.
                        long messageHeaderId = mConversationManager.checkExistsConversationHeader(context, header);
                        if (listConversationMessages != null) {
                            List<ContentValues> listCVs = new ArrayList<>(listConversationMessages.size());
                            ConversationMessages msg = null;
                            for (ConversationMessages messages : listConversationMessages) {
                                messages.setResponseMessageId(messageHeaderId);
                                ContentValues values = new ContentValues();
                                values.put("res_msg_id", messages.getResponseMessageId());
                                values.put("sender_id", messages.getSenderId());
                                values.put("sender_name", messages.getSenderName());
                                values.put("message", messages.getMessage());
                                // Server rows are stored as synced = 1, while onSendClicked stores
                                // local replies with synced = 0.
                                values.put("synced", 1);
                                values.put("created_date", messages.getCreatedDt());
                                listCVs.add(values);
                                msg = messages;
                            }
                            // an empty list leaves nothing to insert
                            if (msg != null) {
                                // All messages were given messageHeaderId above, so the last
                                // message's id builds the same detail URI as any other message.
                                context.getContentResolver().bulkInsert(AmuletContract.ResponseMessageDetails.buildResponseDetailsUriByHeaderId(msg.getResponseMessageId()), listCVs.toArray(new ContentValues[0]));
                            }
                            header.setLoadPrevious(false);

                            ContentValues cvs = new ContentValues();
                            // Stores load_previous = 0 in the ResponseMessage table;
                            // header.setLoadPrevious above only changes the in-memory object.
                            cvs.put("load_previous", 0);
                            context.getContentResolver().update(AmuletContract.ResponseMessage.CONTENT_URI, cvs, null, new String[]{messageHeaderId + ""});
                            // Reached only when the response held a list, so a null data list
                            // leaves the button visible for another try.
                            imgLoadPrevious.setVisibility(View.GONE);
                        }

                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Every failure shows the same text, whatever its cause.
                        Toast.makeText(context, "No network connection, unable to load requests. ", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        ImageView sendButton = (ImageView) rootView.findViewById(R.id.send_button);
        // initializing the onclick listener which is required so as to check
        // input field
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The input field is looked up in the activity's view hierarchy, which contains
                // this fragment's view once it is attached.
                TextView txtViewMessage = (TextView) getActivity().findViewById(R.id.message_text);
                txtViewMessage.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
                String message = txtViewMessage.getText().toString();
                AmuletUser user = AmuletUserHelper.getInstance().getUser(getActivity());
                Map tagValues = new HashMap();
                // One timestamp serves as the header's created and updated times and as the
                // message time, so all three match.
                Long currDate = Calendar.getInstance().getTimeInMillis();
                ConversationHeader conversation = new ConversationHeader(requestId, ownerUserId, ownerName, responseUserId, responseUserName, currDate, currDate, message);
                tagValues.put(TAG_KEY_CONVERSATION, conversation);
                ConversationDetail conversationDetail = new ConversationDetail(-1L, user.getUserid(), user.getName(), message, currDate);
                tagValues.put(TAG_KEY_CONVERSATION_DETAIL, conversationDetail);
                // The tag is set before the empty check, so it is replaced on every tap even when
                // nothing is sent.
                view.setTag(tagValues);
                // An empty message leaves the field unchanged and writes nothing; only a non-empty
                // one clears the field and is stored.
                if (!Utility.isNullOrEmpty(message)) {
                    txtViewMessage.setText("");
                    onSendClicked(view);
                }
            }
        });

        View sendBar = rootView.findViewById(R.id.lll2);
        // A missing extra is null, and "1".equals(null) is false, so the send bar stays visible
        // unless a flag is exactly "1".
        if("1".equals(isClosed) || "1".equals(isDeleted)){
            if(sendBar != null) {
                sendBar.setVisibility(View.GONE);
            }
        }
        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity) getActivity()).hideImageViewNewRequest();
        final String responseUserImage = getArguments().getString(ARG_RESPONSE_USER_IMAGE); // for other
        final Long ownerUserId = getArguments().getLong(ARG_OWNER_ID, -1);
        final String responseUserName = getArguments().getString(ARG_RESPONSE_USER_NAME);
        final String ownerName = getArguments().getString(ARG_OWNER_NAME);
        Log.e(LOG_TAG, "CONVERSATION DETAILS FRAGMENT --->ONRESUME");
        LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = mInflater.inflate(R.layout.toolbar, null);
        CircleImageView otherImage = (CircleImageView) v.findViewById(R.id.image_user2);
        TextView otherusername = (TextView) v.findViewById(R.id.otherusername);
        otherusername.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
        Utility.picassoProfileImage(getActivity(), responseUserImage, otherImage);
        AmuletUser user = AmuletUserHelper.getInstance().getUser(getActivity());
        // Shows the other party: when the current user owns the request, for example owner 5 and
        // user 5, the responder's name is shown; otherwise the owner's.
        if (ownerUserId.equals(user.getUserid())) {
            otherusername.setText(responseUserName);
            Log.e("userimage 1", "image  " + responseUserImage);
        } else {
            otherusername.setText(ownerName);
            Log.e("userimage 2", "image  " + user.getImageUrl());
        }
        otherImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        // Delayed by 100 ms so the list has its rows before it scrolls to the last one, the newest
        // message.
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(mListConversationDetailAdapter.getCount() - 1);
            }
        }, 100L);
        // Clears the message notification from GcmIntentService whenever this thread comes to the front.
        GcmIntentService.cancelNotification(getActivity().getApplicationContext(), GcmIntentService.NOTIFICATION_ID_MESSAGE);

    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Long responseUserId = getArguments().getLong(ARG_RESPONSE_USER_ID, -1);
        Long ownerUserId = getArguments().getLong(ARG_OWNER_ID, -1);
        // Called after onCreateView, so onCreateLoader can use imgLoadPrevious; if a loader with
        // this id already exists, onCreateLoader is not called again.
        Loader<Cursor> loader = getLoaderManager().initLoader(CONVERSATION_DETAILS_LOADER, null, this);
        Log.e(LOG_TAG, "Details Loader created : " + loader);
    }


    private void onSendClicked(View view) {
        Map tagMap = (Map) view.getTag();
        ConversationHeader conversation = (ConversationHeader) tagMap.get(TAG_KEY_CONVERSATION);
        ConversationDetail conversationDetail = (ConversationDetail) tagMap.get(TAG_KEY_CONVERSATION_DETAIL);

        // Finds or inserts the header for this request and pair of users; its id is written into
        // both objects so the detail row points at that header.
        long conversationMasterId = mConversationManager.checkOrInsertConversationHeader(getActivity().getApplicationContext(), conversation);
        Log.e("djchating", "convodetailfragment after adding respond message" + conversationMasterId);
        Log.e(LOG_TAG, "conversationHeader : conversationMasterId : " + conversationMasterId);
        conversation.id = conversationMasterId;
        conversationDetail.responseMessageId = conversationMasterId;
        // Marked as not synced, unlike rows fetched from the server, which are stored with synced
        // = 1.
        conversationDetail.synced = 0;
        long conversationDetailId = mConversationManager.insertConversationDetail(getActivity().getApplicationContext(), conversationDetail);
        Log.e(LOG_TAG, "conversationHeadersMessages : conversationDetailId : " + conversationDetailId);

        // The list itself changes through the loader's cursor; this call only asks the adapter to
        // redraw its current rows.
        mListConversationDetailAdapter.notifyDataSetChanged();
        if (conversation.getOwnerUserId() != conversation.responseUserId) {
            Utility.setActionTag("Message");
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        Long requestId = getArguments().getLong(ARG_REQUEST_ID, -1);
        Long ownerUserId = getArguments().getLong(ARG_OWNER_ID, -1);
        Long responseUserId = getArguments().getLong(ARG_RESPONSE_USER_ID, -1);
        // Without a request id, the method returns a null loader and the list stays empty.
        if (requestId == -1) {
            Log.e(LOG_TAG, "error getting request Id from previous activity");
        } else {
            Log.d(LOG_TAG, "RequestId : " + requestId);
            ConversationHeader conversation = new ConversationHeader(requestId, ownerUserId, "", responseUserId, "");
            // Looking up the header also creates it, so opening a thread with no messages still
            // leaves a header row behind.
            long conversationHeaderId = mConversationManager.checkOrInsertConversationHeader(getActivity().getApplicationContext(), conversation);
            Log.e(LOG_TAG, "conversationHeaderId " + conversationHeaderId);
            // imgLoadPrevious was assigned in onCreateView, which runs before onActivityCreated
            // starts this loader.
            if (!conversation.isLoadPrevious()) {
                imgLoadPrevious.setVisibility(View.GONE);
            }
            if(conversationHeaderId == -1) {
                conversationHeaderId = 1L;
            }
            Log.e(LOG_TAG, "conversationHeaderId final " + conversationHeaderId);
            Uri messagesForConversationDetailsUri = AmuletContract.ResponseMessageDetails.buildResponseDetailsUriByHeaderId(conversationHeaderId);


            Log.e(LOG_TAG, "ConversationActivity details uri  : " + messagesForConversationDetailsUri);
            // No selection or sort order is passed, so the provider behind the detail URI decides
            // which rows come back and in what order.
            loader = new CursorLoader(
                    getActivity(),
                    messagesForConversationDetailsUri,
                    ConversationManager.CONVERSATION_DETAIL_COLUMNS,
                    null, null, null);
            return loader;
        }
        return loader;

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.e("olol", "" + data.getCount());
        String sessionToken = AmuletUserHelper.getInstance().getUser(getActivity()).getSessiontoken();
        // swapCursor hands back the old cursor without closing it; the loader owns its cursors and
        // closes them itself.
        mListConversationDetailAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor, so the list never
        // reads a closed cursor.
        mListConversationDetailAdapter.swapCursor(null);

    }

    /**
     * Adds the request text as a list header row; the false argument makes that row not
     * selectable.
     */
    private void addHeaderView(LayoutInflater _inflator, ListView listView, String requestText) {
        View view = _inflator.inflate(R.layout.request_header_for_list_view, null);
        TextView requestTextView = (TextView) view.findViewById(R.id.text_request);
        requestTextView.setText(requestText);

        listView.addHeaderView(view, null, false);
    }


    @Override
    public void onStop() {
        super.onStop();
    }
}
