/*
 * Lists the signed-in user's own requests that are not marked deleted, loading them through a
 * CursorLoader into a DisplayAllPostsAdapter. onCreateView builds the list, the blank-state layout
 * and the hidden floating button. onActivityCreated starts loader 0, and each onResume restarts it
 * so the query is rebuilt from the current user. onLoadFinished swaps the cursor into the adapter
 * and switches between the list and the blank message. Tapping a row copies that row's columns
 * into extras and opens UserPostSingleViewActivity.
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
import com.aldelio.amulet.adapter.DisplayAllPostsAdapter;
import com.aldelio.amulet.data.AmuletContract;
import com.aldelio.amulet.data.AmuletUserHelper;
import com.aldelio.amulet.model.AmuletUser;
import com.aldelio.amulet.utility.Utility;

public class UserPostsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String LOG_TAG = UserPostsFragment.class.getSimpleName();
    private static final int USER_POSTS_LOADER = 0;
     /**
      * Assigned in onCreateView and read by onLoadFinished, which toggles it against the blank
      * layout.
      */
     ListView listView;
    private DisplayAllPostsAdapter mDisplayPostAdapter;
    private SwipeRefreshLayout mSwipeView = null;
  FloatingActionButton fab;
  /**
   * Holds whichever loader initLoader or restartLoader last returned; here it is only logged.
   */
  Loader<Cursor> loader;
    private RelativeLayout layoutblank;
    private TextView blankshare;

    /**
     * Projection for the loader. The position of each name must match the COL_ constant that reads
     * it, so adding, removing or reordering a name means renumbering those constants.
     */
    public static final String[] POST_COLUMNS = {
            "_id",
            "request",
            "tags",
            "urgency",
            "actions",
            "user",
            "user_id",
            "image",
            "location",
            "is_closed",
            "is_deleted",
            "create_date",
            "update_date",

            "server_id",
            "user_image",
            "user_phone",
            "phoneVerified",
            "res_count"
    };

    /**
     * Cursor indexes into POST_COLUMNS. For example, COL_POST_SERVER_ID 13 reads "server_id", the
     * fourteenth name.
     */
    public static final int COL_POST_ID = 0;
    public static final int COL_POST_TEXT = 1;
    public static final int COL_TAGS = 2;
    public static final int COL_POST_URGENCY = 3;
    public static final int COL_POST_ACTIONS = 4;
    public static final int COL_POST_USER = 5;
    public static final int COL_POST_USER_ID = 6;
    public static final int COL_POST_IMAGE = 7;
    public static final int COL_POST_LOCATION = 8;
    public static final int COL_IS_CLOSED = 9;
    public static final int COL_IS_DELETED = 10;
    public static final int COL_POST_CREATED_DATE = 11;
    public static final int COL_POST_UPDATED_DATE = 12;

    public static final int COL_POST_SERVER_ID = 13;
    public static final int COL_POST_USER_IMAGE = 14;
    public static final int COL_POST_USER_PHONE = 15;
    public static final int COL_POST_USER_IS_PHONE_VERIFIED = 16;
    public static final int COL_POST_RES_COUNT = 17;


    /**
     * Runs after onActivityCreated, so the loader started there is restarted on every resume,
     * including the first, and every resume reruns the query.
     */
    @Override
    public void onResume() {


        super.onResume();

        ((BaseActivity) getActivity()).displayImageViewNewRequest();
        fab.setVisibility(View.GONE);

        Log.e("ANDROCID ",  "refresh my list");
        refreshMyList();




    }

    private void refreshMyList() {


        // restartLoader drops any existing loader with this id and calls onCreateLoader again, so
        // the user id and selection are read afresh. The results arrive later in onLoadFinished.
        loader = getLoaderManager().restartLoader(USER_POSTS_LOADER, null, this);

        Log.e(LOG_TAG, "Loader created : " + loader);
        // Redraws with the cursor the adapter already holds; the new rows appear only once
        // onLoadFinished swaps them in.
        mDisplayPostAdapter.notifyDataSetChanged();
    }

    /**
     * Framework fragments need a public no-argument constructor so the system can recreate them
     * from saved state.
     */
    public UserPostsFragment() {


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.fragment_list_requests2, container, false);
         fab = (FloatingActionButton) rootView.findViewById(
                R.id.fab);
        layoutblank = (RelativeLayout) rootView.findViewById(R.id.layoutblank);
        blankshare    = (TextView) rootView.findViewById(R.id.blankshare);

        // Hidden from the start so it does not appear before onResume hides it again.
        fab.setVisibility(View.GONE);

        Log.e("ANDROCID ",  "UserPostsFragment");

        listView = (ListView) rootView.findViewById(R.id.list_view_all_posts);

        mSwipeView = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_list_screen);

        mSwipeView.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // The swipe gesture is switched off, so reloads happen only through onResume.
        mSwipeView.setEnabled(false);

        // Created with no cursor; rows appear once onLoadFinished supplies one.
        mDisplayPostAdapter = new DisplayAllPostsAdapter(getActivity(), null, 0);


        final ListView listView = (ListView) rootView.findViewById(R.id.list_view_all_posts);
        listView.setAdapter(mDisplayPostAdapter);
        mDisplayPostAdapter.notifyDataSetChanged();


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The cursor is read from the adapter at click time, so it is the one
                // onLoadFinished last swapped in.
                DisplayAllPostsAdapter adapter = (DisplayAllPostsAdapter) adapterView.getAdapter();

                Cursor cursor = adapter.getCursor();
                Log.e("djwale", "cursor: "+cursor.getCount());
                // moveToPosition places the cursor on the tapped row i. It returns false when i is
                // outside the cursor's rows, and then nothing is launched.
                if (cursor != null && cursor.moveToPosition(i)) {

                    Intent singleViewActivityIntent = new Intent(getActivity(), UserPostSingleViewActivity.class);

                    // The server id goes in twice: as a long under "requestId", which
                    // UserPostSingleViewActivity reads with a -1 default, and as a string under
                    // "server_id".
                    singleViewActivityIntent.putExtra("requestId",cursor.getLong(COL_POST_SERVER_ID));

                    singleViewActivityIntent.putExtra("request", cursor.getString(COL_POST_TEXT));
                    singleViewActivityIntent.putExtra("tags", cursor.getString(COL_TAGS));
                    singleViewActivityIntent.putExtra("urgency", cursor.getString(COL_POST_URGENCY));
                    singleViewActivityIntent.putExtra("actions", cursor.getString(COL_POST_ACTIONS));
                    singleViewActivityIntent.putExtra("user", cursor.getString(COL_POST_USER));
                    singleViewActivityIntent.putExtra("user_id", cursor.getString(COL_POST_USER_ID));
                    singleViewActivityIntent.putExtra("image", cursor.getString(COL_POST_IMAGE));
                    singleViewActivityIntent.putExtra("location", cursor.getString(COL_POST_LOCATION));
                    // Status flags travel as strings under the same keys that
                    // UserPostSingleViewActivity.onNewIntent later updates on its intent.
                    singleViewActivityIntent.putExtra("is_closed", cursor.getString(COL_IS_CLOSED));
                    singleViewActivityIntent.putExtra("is_deleted", cursor.getString(COL_IS_DELETED));
                    singleViewActivityIntent.putExtra("create_date", cursor.getString(COL_POST_CREATED_DATE));
                    singleViewActivityIntent.putExtra("update_date", cursor.getString(COL_POST_UPDATED_DATE));

                    singleViewActivityIntent.putExtra("server_id", cursor.getString(COL_POST_SERVER_ID));


                    singleViewActivityIntent.putExtra("user_image", cursor.getString(COL_POST_USER_IMAGE));
                    singleViewActivityIntent.putExtra("user_phone", cursor.getString(COL_POST_USER_PHONE));
                    singleViewActivityIntent.putExtra("phoneVerified", cursor.getString(COL_POST_USER_IS_PHONE_VERIFIED));


                    startActivity(singleViewActivityIntent);
                }
            }
        });


        return rootView;
    }





    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initLoader will create a new Loader or reconnect to an existing Loader (the one that was previously
        // managed before). For example, if the user rotates the phone, the system destroys the activity (along
        // with any Loaders) and then re-creates it. In this case the new activity, as a part of it's creation in
        // the onCreate() code, will reconnect to the existing Loaders (with all of it's data).
        loader = getLoaderManager().initLoader(USER_POSTS_LOADER, null, this);

        Log.d(LOG_TAG, "Loader created : " + loader);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {



        // Runs on initLoader and on each restartLoader, fetching the current user every time, so
        // the query follows whoever is signed in.
        AmuletUser user = AmuletUserHelper.getInstance().getUser(getActivity().getApplicationContext());
        Log.d(LOG_TAG, "user : " + user.getUserid());

        // The user id goes into both the content URI and the selection.
        Uri postsForUserUri = AmuletContract.UserPostEntry.buildPostsUriWithUser(user.getUserid());

        String where = "is_deleted = ? and user_id = ?";
        // The two ? placeholders are bound in order from these values: is_deleted to "0" and
        // user_id to the user's id as a string. For example, id 42 gives {"0", "42"}.
        String[] whereArgs = {"0", String.valueOf(user.getUserid())};

        // sort order:  Descending, newest first
         String  sortOrder = "server_id DESC";
       Log.d(LOG_TAG, "User Post URI  : " + postsForUserUri);

         return new CursorLoader(getActivity(),
                postsForUserUri,
                POST_COLUMNS,
                where,
                whereArgs,
                sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {

        // An empty result hides the list and shows the blank layout with a prompt; otherwise the
        // list is shown and the blank layout hidden.
        if(cursor.getCount() == 0) {
            layoutblank.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);

            blankshare.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
            blankshare.setText("You don't have any open requests. Do you need help with something?");
        }
        else {
            layoutblank.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }

     Log.e(LOG_TAG, "Loader created : onLoadFinished");
        // The cursor is swapped in both cases, so an empty cursor still replaces older rows.
        // swapCursor leaves the previous cursor open because the loader owns and closes it.
        mDisplayPostAdapter.swapCursor(cursor);



    }
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes its cursor, so the list never
        // reads a closed cursor.
        mDisplayPostAdapter.swapCursor(null);
    }

}
