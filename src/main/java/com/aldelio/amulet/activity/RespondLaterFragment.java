/*
 * Lists the user's act-later requests. onCreateLoader queries the respond-later URI for
 * is_responded "0", keeps rows with is_deleted "0", and orders them by server_id. onLoadFinished
 * either shows an empty-state message or hands the cursor to DisplayRespondLaterAdapter. onResume
 * restarts the loader every time the fragment comes back, so the list is re-queried after other
 * screens change it. Tapping a row copies that row's columns into extras and opens
 * UserListActivity.
 */
package com.aldelio.amulet.activity;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnykov.fab.FloatingActionButton;
import com.aldelio.amulet.R;
import com.aldelio.amulet.adapter.DisplayRespondLaterAdapter;
import com.aldelio.amulet.data.AmuletContract;
import com.aldelio.amulet.data.AmuletUserHelper;
import com.aldelio.amulet.model.AmuletUser;
import com.aldelio.amulet.utility.Utility;

public class RespondLaterFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>{

    private static final int RESPOND_LATER_LOADER = 0;
    private static final String LOG_TAG = RespondLaterFragment.class.getSimpleName();
    /**
     * Pull-to-refresh is switched off in onCreateView, so reloading comes only from onResume.
     */
    private SwipeRefreshLayout mSwipeView = null;
    private DisplayRespondLaterAdapter displayRespondLaterAdapter;
    FloatingActionButton fab;
    /**
     * Same ListView as listViewPosts in onCreateView. onLoadFinished toggles its visibility
     * against layoutblank.
     */
    ListView listView;
    /**
     * Holds the most recent loader returned by initLoader or restartLoader.
     */
    Loader<Cursor> loader;
    private TextView blankshare;
    private RelativeLayout layoutblank;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list_requests2, container, false);

        layoutblank=(RelativeLayout)rootView.findViewById(R.id.layoutblank);
        blankshare=(TextView)rootView.findViewById(R.id.blankshare);
        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setVisibility(View.GONE);


        Log.e("ANDROCID ", "RespondLaterFragment");

        listView = (ListView)rootView.findViewById(R.id.list_view_all_posts);

        mSwipeView = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_list_screen);
        mSwipeView.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        mSwipeView.setEnabled(false);

        // The adapter starts with no cursor; rows appear when onLoadFinished swaps one in.
        displayRespondLaterAdapter = new DisplayRespondLaterAdapter(getActivity(), null, 0);
        final ListView listViewPosts = (ListView) rootView.findViewById(R.id.list_view_all_posts);
        listViewPosts.setAdapter(displayRespondLaterAdapter);
        displayRespondLaterAdapter.notifyDataSetChanged();



        listViewPosts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                DisplayRespondLaterAdapter displayRespondLaterAdapter = (DisplayRespondLaterAdapter) parent.getAdapter();
                Cursor cursor = displayRespondLaterAdapter.getCursor();

                Log.e("djwale", "cursor: " + cursor.getCount());

                // Column positions below are fixed and assume the order of RESPOND_LATER_COLUMNS.
                // Column 13 is sent twice, as a long "requestId" and as a String "server_id".
                // Moving a column in that array changes what each extra carries.
                if (cursor != null && cursor.moveToPosition(position)) {

                    Intent intentRequestList = new Intent(getActivity(), UserListActivity.class);

                    intentRequestList.putExtra("requestId", cursor.getLong(13)); //Request ID
                    intentRequestList.putExtra("request", cursor.getString (1)); //POST_TEXT
                    intentRequestList.putExtra("tags", cursor.getString (2)); // POST_TAGS
                    intentRequestList.putExtra("urgency", cursor.getString (3)); // POST_URGENCY
                    intentRequestList.putExtra("actions", cursor.getString (4)); //POST_ACTIONS
                    intentRequestList.putExtra("user", cursor.getString (5)); //POST_WENT_USER
                    intentRequestList.putExtra("user_id", cursor.getString (6)); //POST_WENT_USER_ID

                    intentRequestList.putExtra("image", cursor.getString (7)); //POST_IMAGE
                    intentRequestList.putExtra("location", cursor.getString (8)); //POST_LOCATION

                    intentRequestList.putExtra("is_closed", cursor.getString (9)); //IS_CLOSED
                    intentRequestList.putExtra("is_deleted", cursor.getString (10)); //IS_DELETED
                    intentRequestList.putExtra("create_date", cursor.getString (11)); //POST_CREATE_DATA
                    intentRequestList.putExtra("update_date", cursor.getString (12)); //POST_UPDATE_DATA

                    intentRequestList.putExtra("server_id", cursor.getString (13)); //POST_SERVER_ID
                    intentRequestList.putExtra("user_image", cursor.getString (14)); //POST_USER_IMAGE
                    intentRequestList.putExtra("user_phone", cursor.getString (15));//POST_USER_PHONE
                    intentRequestList.putExtra("phoneVerified", cursor.getString (16));//POST_USER_PHONE_VERIFIED

                    intentRequestList.putExtra("act","act");
                    startActivity(intentRequestList);
                }
            }
        });


        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On first display this initLoader and the restartLoader in onResume both run, since
        // onResume follows onActivityCreated.
        loader= getLoaderManager().initLoader(RESPOND_LATER_LOADER, null, this);
        Log.e(LOG_TAG, "Loader created : " + loader);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {


        AmuletUser amuletUser = AmuletUserHelper.getInstance()
                .getUser(getActivity().getApplicationContext());

        Log.e(LOG_TAG, "user : " + amuletUser.getUserid());

        final String is_responded="0";
        Uri respondlaterUri=null;

        // The "0" flag travels in the URI rather than the selection, so the provider behind that
        // URI applies it. The selection then keeps only rows whose is_deleted is "0".
        respondlaterUri = AmuletContract.UserRespondLater.buildRespondLaterUri(is_responded);

        String sortOrder = "server_id DESC"; //sorting latest to older
        final String selection = "is_deleted = ? ";
        final String[] selectionArgs = {"0"};


        Log.d(LOG_TAG, "respondlaterUriURI  : " + respondlaterUri);

        return new CursorLoader(getActivity(),
                respondlaterUri,
                AmuletContract.UserRespondLater.RESPOND_LATER_COLUMNS,
                selection,
                selectionArgs,
                sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.e("dssp", "cursor count "+cursor.getCount());
        // An empty result hides the list and shows layoutblank with a fixed message set in the
        // Roboto font. Any rows reverse this, so both views are reset on every delivery.
        if(cursor.getCount()==0) {
            layoutblank.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            blankshare.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
            blankshare.setText("You can add up to 6 requests to this list. Right now you've added none");

        }
        else {
            layoutblank.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
        Log.e("dssp", "cursor column .length "+cursor.getColumnNames().length);
        for(int i=0; i<cursor.getColumnNames().length;i++){
            Log.e("dssp", "column "+i+" : "+cursor.getColumnName(i));
        }
        // swapCursor hands the new cursor to the adapter without closing the old one, which stays
        // owned by the loader.
        displayRespondLaterAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clearing the adapter's cursor drops its reference before the loader closes the data.
        displayRespondLaterAdapter.swapCursor(null);
    }
    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity) getActivity()).displayImageViewNewRequest();
        getActivity().getActionBar().setTitle(" Act Later");
        getActivity().getActionBar()
                .setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        // setHomeAsUpIndicator exists only from API 18, so older devices keep the default up
        // arrow.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            getActivity().getActionBar().setHomeAsUpIndicator(R.drawable.back);
        fab.setVisibility(View.GONE);
        // Running on every resume re-queries the list whenever the user returns from another
        // screen.
        refreshMyList();
    }

    private void refreshMyList() {
        // restartLoader drops the current loader's data and starts a new query through
        // onCreateLoader. notifyDataSetChanged redraws from the cursor the adapter still holds
        // until the new one arrives.
        loader= getLoaderManager().restartLoader(RESPOND_LATER_LOADER, null, this);
        Log.e(LOG_TAG, "Loader created : " + loader);
        displayRespondLaterAdapter.notifyDataSetChanged();
    }


}
