/*
 * Lists the conversations held on one help request and opens a chosen one in detail. The request
 * text and ids come from the arguments set by newInstance. A CursorLoader reads the request's
 * conversation rows from the local provider into ListConversationsAdapter, but only when the owner
 * and responder ids in the arguments are set and equal. Tapping a row reads that row's ids, names
 * and image, then replaces the container with a ConversationDetailFragment on the back stack.
 */
package com.aldelio.amulet.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldelio.amulet.R;
import com.aldelio.amulet.adapter.ListConversationsAdapter;
import com.aldelio.amulet.data.AmuletContract;
import com.aldelio.amulet.manager.ConversationManager;
import com.aldelio.amulet.manager.HelpRequestManager;
import com.aldelio.amulet.utility.Utility;

public class ConversationMasterFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>{

    private static final String LOG_TAG = ConversationMasterFragment.class.getSimpleName();
    private static final String ARG_REQUEST_ID = "requestId";
    private static final String ARG_OWNER_ID = "ownerId";
    private static final String ARG_OWNER_NAME = "ownerName";
    private static final String ARG_RESPONSE_USER_ID = "responseUserId";
    private static final String ARG_RESPONSE_USER_NAME = "responseUserName";

    /**
     * Id of the only loader this fragment registers.
     */
    private static final int CONVERSATION_LOADER = 0;
    private static final String TAG_KEY_CONVERSATION = "key_conversation";

    /**
     * Starts with no cursor; rows only appear after onLoadFinished.
     */
    private ListConversationsAdapter mListConversationAdapter;
    private ConversationManager mConversationManager = new ConversationManager();


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ConversationMasterFragment.
     */
    public static ConversationMasterFragment newInstance(Long requestId, Long ownerId, String ownerName, Long responseUserId, String responseUserName) {
        ConversationMasterFragment fragment = new ConversationMasterFragment();
        Bundle args = new Bundle();
        // Each Long is unboxed by putLong, so a null id throws NullPointerException.
        args.putLong(ARG_REQUEST_ID, requestId);
        args.putLong(ARG_OWNER_ID, ownerId);
        args.putString(ARG_OWNER_NAME, ownerName);
        args.putLong(ARG_RESPONSE_USER_ID, responseUserId);
        args.putString(ARG_RESPONSE_USER_NAME, responseUserName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework re-creates fragments through this no-argument constructor and restores the
     * arguments Bundle, so all input goes through newInstance.
     */
    public ConversationMasterFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_conversation, container, false);
        Long requestId = getArguments().getLong(ARG_REQUEST_ID, -1);
        TextView requestTextView = (TextView)rootView.findViewById(R.id.text_request);
        requestTextView.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
        HelpRequestManager hr_manager = new HelpRequestManager();
        String requestText = hr_manager.getHelpRequest(getActivity(), requestId);
        requestTextView.setText(requestText);

        mListConversationAdapter = new ListConversationsAdapter(getActivity(), null, 0);

        ListView listView = (ListView) rootView.findViewById(R.id.list_conversation);
        listView.setAdapter(mListConversationAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListConversationsAdapter conversationAdapter = (ListConversationsAdapter)parent.getAdapter();
                Cursor cursor = conversationAdapter.getCursor();
                // The list has no header views, so the tap position is the cursor row; a null
                // cursor or an out-of-range position ignores the tap.
                if(cursor != null && cursor.moveToPosition(position)){
                    // The COL_ indices point into CONVERSATION_COLUMNS_FOR_LIST, the projection
                    // onCreateLoader uses, so they must follow its column order.
                    Long requestId = cursor.getLong(ConversationManager.COL_REQ_ID);
                    Long ownerUserId = cursor.getLong(ConversationManager.COL_REQ_OWNER_ID);
                    String ownerName = cursor.getString(ConversationManager.COL_REQ_OWNER_NAME);
                    Long responseUserId = cursor.getLong(ConversationManager.COL_RES_USER_ID);
                    String responseUserName = cursor.getString(ConversationManager.COL_RES_USER_NAME);
                    String responseUserImage = cursor.getString(ConversationManager.COL_RES_USER_IMAGE);

                // Replaces whatever fills R.id.container and is added to the back stack, so Back
                // returns to this list.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ConversationDetailFragment detailFragment = ConversationDetailFragment.newInstance(requestId, ownerUserId, ownerName, responseUserId, responseUserName,responseUserImage);
                ft.replace(R.id.container, detailFragment);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                ft.commit();}
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity)getActivity()).displayImageViewNewRequest();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Long responseUserId = getArguments().getLong(ARG_RESPONSE_USER_ID, -1);
        Long ownerUserId = getArguments().getLong(ARG_OWNER_ID, -1);
        // Starts the loader only when both ids are present and equal in value: owner 7 with
        // responder 7 loads the list, owner 7 with responder 9 leaves it empty.
        if(responseUserId != -1 && ownerUserId != -1 && responseUserId.equals(ownerUserId)){
            Loader<Cursor> loader =  getLoaderManager().initLoader(CONVERSATION_LOADER, null, this);
            Log.d(LOG_TAG, "Loader created : " + loader);
        }

    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        CursorLoader loader  = null;
        Long requestId = getArguments().getLong(ARG_REQUEST_ID, -1);
        // A missing request id gives a null loader, so no rows are shown.
        if(requestId == -1){
            Log.e(LOG_TAG, "error getting request Id from previous activity");
        }else {
            Log.d(LOG_TAG, "RequestId : " + requestId);
            // Reads the conversation rows for this request from the ResponseMessage content URI,
            // with no selection or sort order of its own.
            Uri postsForConversationsUri = AmuletContract.ResponseMessage.buildResponseMessageUri(requestId);
            Log.d(LOG_TAG, "ConversationActivity post uri  : " + postsForConversationsUri);

            loader = new CursorLoader(
                    getActivity(),
                    postsForConversationsUri,
                    ConversationManager.CONVERSATION_COLUMNS_FOR_LIST,
                    null, null, null);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The old cursor is returned, not closed; the loader closes its cursors itself.
        mListConversationAdapter.swapCursor(data);

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor before the loader closes it.
        mListConversationAdapter.swapCursor(null);

    }

}
