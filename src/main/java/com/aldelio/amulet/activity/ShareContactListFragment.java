package com.aldelio.amulet.activity;

import android.app.Fragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldelio.amulet.R;
import com.aldelio.amulet.adapter.DisplaySharedContactsAdapter;
import com.aldelio.amulet.data.AmuletContract;
import com.aldelio.amulet.manager.HelpRequestManager;
import com.aldelio.amulet.service.ShareContactService;
import com.aldelio.amulet.utility.Utility;

/**
 * A fragment listing the contacts shared for a request.
 */
public class ShareContactListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String LOG_TAG = ShareContactListFragment.class.getSimpleName();
    private static final int LOAD_SHARED_CONTACTS_LOADER = 0;
    private static final String ARG_REQ_ID = "req_id";
    private static final String ARG_USER_ID = "user_id";
    private Long mReqId;
    private Long mUserId;
    private DisplaySharedContactsAdapter mSharedContactAdapter;
    private ProgressDialog progressDialog;
    private ListView listView;
    private RelativeLayout layoutblank;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @param userId id of the current user
     * @param reqId id of the current request
     * @return A new instance of fragment ShareContactListFragment.
     */
    public static ShareContactListFragment newInstance(long reqId, long userId) {
        ShareContactListFragment fragment = new ShareContactListFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_REQ_ID, reqId);
        args.putLong(ARG_USER_ID,userId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory constructor for instantiating the fragment.
     */
    public ShareContactListFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // -1 stands for a missing id; without arguments at all, both ids stay null.
            mReqId = getArguments().getLong(ARG_REQ_ID, -1);
            mUserId = getArguments().getLong(ARG_USER_ID, -1);
        }

        // Asks the service to load this request's contacts; the local data is read separately by
        // the loader below.
        ShareContactService.startActionLoadForRequest(getActivity().getApplicationContext(), mReqId);

        // The LOAD_CONTACTS local broadcast goes to mMessageReceiver, which hides the list.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("com.aldelio.amulet.LOAD_CONTACTS"));
    }


    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity) getActivity()).displayImageViewNewRequest();
        ((ReferContactActivity) getActivity()).tv_toolbar_title.setText("Contacts Referred");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_share_contact_list, container, false);

        // The dialog cannot be cancelled and is dismissed only in onLoadFinished, so the screen
        // stays blocked until the first load ends.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Checking for shared contacts");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        mSharedContactAdapter = new DisplaySharedContactsAdapter(getActivity(), null, 0);

         listView = (ListView) rootView.findViewById(R.id.list_view_all_shared_contacts);
        layoutblank = (RelativeLayout)rootView.findViewById(R.id.layoutblank);
        // The header is added before setAdapter, which older ListView versions require.
        addHeaderView(inflater,listView,new HelpRequestManager().getHelpRequest(getActivity(),mReqId));
        listView.setAdapter(mSharedContactAdapter);
        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initLoader reuses an existing loader with this id, so a recreated view gets the cached
        // cursor without a new query.
        Loader<Cursor> loader = getLoaderManager().initLoader(LOAD_SHARED_CONTACTS_LOADER, null, this);

        Log.e(LOG_TAG, "Loader created : " + loader);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // This is called when a new Loader needs to be created.  This
        // fragment only uses one loader, so we don't care about checking the id.
        Uri sharedContactsUri = AmuletContract.SharedContacts.buildSharedContactsUri();

        // _id is kept because cursor-based list adapters need that column.
        String[] projection = {"created_by",
                "contact_name",
                "contact_phone",
                "contact_email",
                "_id",
                "request_id"
        };

        // Oldest update first, so newly referred contacts end up at the bottom.
        String sortOrder = "updated_date" + " ASC";
        // Filter results on req id.
        String selection = "request_id" + " = ? ";

        // The request id is bound as an argument to the "?" placeholder, not joined into the
        // selection text.
        String[] selectionArgs = {mReqId + ""};

        Log.e(LOG_TAG, "Shared Contacts URI  : " + sharedContactsUri);

        // Now create and return a CursorLoader that will take care of
        // creating a Cursor for the data being displayed.
        return new CursorLoader(
                getActivity(),
                sharedContactsUri,
                projection,
                selection,
                selectionArgs,
                sortOrder
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Swap the new cursor in.  (The framework will take care of closing the
        // old cursor once we return.)
        mSharedContactAdapter.swapCursor(data);

        // With no rows, only the dialog closes; list and blank-layout visibility stay as they
        // were.
        if (data.getCount() == 0) {
            progressDialog.dismiss();
        }
else {
            // Any non-empty load shows the list again, even after the broadcast receiver has
            // hidden it.
            listView.setVisibility(View.VISIBLE);
            layoutblank.setVisibility(View.GONE);
            progressDialog.dismiss();
        }
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        mSharedContactAdapter.swapCursor(null);
    }

    private void addHeaderView(LayoutInflater inflater,ListView listView, String requestText){
        View rootTextView = inflater.inflate(R.layout.request_header_for_list_view,null);
        TextView textView = (TextView) rootTextView.findViewById(R.id.text_request);
        textView.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
        textView.setText(requestText);
        // The header is not selectable and carries no data.
        listView.addHeaderView(rootTextView, null, false);
    }

    public interface OnContactSharedListener {
        public void onContactSharedClicked(Uri sharedContactUri);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.e("contactsharetest", "Got message from service after load");
            showEmptyScreen(intent);
        }
    };



    private void showEmptyScreen(Intent intent)
    {

        Bundle extras = intent.getExtras();
        Log.e("contactsharetest ", "showEmptyScreen : " + extras.getString("showscreen")+"\n NO NEW DATA");
        // Hides the list but leaves the blank layout as it is.
        listView.setVisibility(View.GONE);

    }




}
