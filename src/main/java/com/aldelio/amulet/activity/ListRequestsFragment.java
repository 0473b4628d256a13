/*
 * Shows the open requests as a paged list backed by a content-provider cursor. A CursorLoader
 * queries posts that are neither closed nor deleted, highest server id first, and each new cursor
 * is swapped into the adapter. LoadDataService is asked for the first page on resume and on
 * pull-to-refresh, and for further pages when the list is scrolled to its end. Two local
 * broadcasts coordinate this: one stops the refresh spinner, and the other reports the size of the
 * last server page, which decides whether paging continues. Paging state is split between the
 * loadingMore field and the request count, loader flag and loader count kept in AmuletUserHelper.
 */
package com.aldelio.amulet.activity;

import android.app.Fragment;
import android.app.LoaderManager;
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
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnykov.fab.FloatingActionButton;
import com.aldelio.amulet.R;
import com.aldelio.amulet.adapter.DisplayAllPostsAdapter;
import com.aldelio.amulet.data.AmuletContract;
import com.aldelio.amulet.data.AmuletUserHelper;
import com.aldelio.amulet.service.LoadDataService;
import com.aldelio.amulet.utility.Utility;

public class ListRequestsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    /**
     * This is the loader id, and the same id is used on every resume.
     */
    private static final int LOAD_POSTS_LOADER = 0;
    private static final String LOG_TAG = ListRequestsFragment.class.getSimpleName();
    public static final String SELECTED_KEY = "selectedItem";
    private SwipeRefreshLayout mSwipeView = null;
    private DisplayAllPostsAdapter mDisplayPostAdapter;
    private ListView mListView;
    int mLastFirstVisibleItem;
    /*For Load more*/
    View loadMoreView;
    int start = 0;
    int limit = 10;
    /**
     * This flag stops a single scroll to the bottom from sending repeated page requests. It is set
     * true when a request is sent, reset by a full page, and left true for good once a short page
     * arrives.
     */
    boolean loadingMore = false;
    String user = "";
    private RelativeLayout layoutblank;
    FloatingActionButton fab;
    private TextView blankshare, rl_post;

    /**
     * These are the arguments for the first page: start at index 0 and ask for 10 items.
     */
    String startIndex = String.valueOf(0);
    String offset = String.valueOf(10);

    @Override
    public void onResume() {
        /* Getting the data from content provider*/
        super.onResume();
        // initLoader reuses an existing loader with this id, so a repeated resume reconnects to
        // the running query instead of starting a new one.
        getLoaderManager().initLoader(LOAD_POSTS_LOADER, null, this);

        user = String.valueOf(AmuletUserHelper.getInstance().getUser(getActivity()).getUserid());
        //Request the first page of posts
        LoadDataService.startActionLoadDataLoading(getActivity(), user, "", "", startIndex, offset, "yes");
        //Default request count
        if (AmuletUserHelper.getInstance().getRequestCount(getActivity()) <= 0) {
            // The stored request count is used as the start index for the next page. If it is 0 or
            // negative it becomes 10, so the first load-more request starts at index 10.
            AmuletUserHelper.getInstance().setRequestCount(getActivity(), 10);
        }

        // A loader flag of 0 means more pages may exist, so the fragment listens for page-size
        // reports. handleLoadMoreFlag sets the flag to 1 after a short page.
        if (AmuletUserHelper.getInstance().getLoader(getActivity()) == 0) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, new IntentFilter("com.aldelio.amulet.LOAD_IT"));
        }

        if (AmuletUserHelper.getInstance().getLoader(getActivity()) == 1) {
            // With the flag at 1 the last page has already arrived, so the footer is removed again
            // on every resume.
            mListView.removeFooterView(loadMoreView);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_list_requests2, container, false);

        Log.e("ANDROCID ", "ListRequestsFragment");

        layoutblank = (RelativeLayout) rootView.findViewById(R.id.layoutblank);
        blankshare = (TextView) rootView.findViewById(R.id.blankshare);
        blankshare.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
        mDisplayPostAdapter = new DisplayAllPostsAdapter(getActivity(), null, 0);
        mListView = (ListView) rootView.findViewById(R.id.list_view_all_posts);

        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Start activity to post new requests
                Intent intent = new Intent(getActivity(), PostHelpActivity.class);
                startActivity(intent);
            }
        });
        LayoutInflater inf = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        loadMoreView = inf.inflate(R.layout.loadmore, null, false);
        // Because a footer is added, ListView wraps the adapter in a HeaderViewListAdapter, and
        // the item click handler below unwraps it.
        mListView.addFooterView(loadMoreView);
        // The footer was inflated without a parent, so it has no list layout params until they are
        // set here.
        loadMoreView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));


        mListView.setAdapter(mDisplayPostAdapter);

        mDisplayPostAdapter.notifyDataSetChanged();

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                // There are no header views, so a click position maps straight to a cursor row. A
                // tap on the footer gives a position past the last row, so moveToPosition fails
                // and nothing happens. For example, with 10 rows the footer is position 10.
                DisplayAllPostsAdapter adapter = (DisplayAllPostsAdapter) ((HeaderViewListAdapter) mListView.getAdapter()).getWrappedAdapter();
                Cursor cursor = adapter.getCursor();

                if (null != cursor && cursor.moveToPosition(position)) {
                    String userId = String.valueOf(AmuletUserHelper.getInstance().getUser(getActivity()).getUserid());
                    Intent intent;
                    // The current user's id, turned into a string, is compared with the post's
                    // user id column. Own posts open UserPostSingleViewActivity and other posts
                    // open UserListActivity, both with the same extras. requestId and server_id
                    // come from the same column, one as a long and one as a string.
                    if (userId.equals(cursor.getString(UserPostsFragment.COL_POST_USER_ID))) {
                        intent = new Intent(getActivity(), UserPostSingleViewActivity.class)
                                .putExtra("requestId", cursor.getLong(UserPostsFragment.COL_POST_SERVER_ID))
                                .putExtra("request", cursor.getString(UserPostsFragment.COL_POST_TEXT))
                                .putExtra("tags", cursor.getString(UserPostsFragment.COL_TAGS))
                                .putExtra("urgency", cursor.getString(UserPostsFragment.COL_POST_URGENCY))
                                .putExtra("actions", cursor.getString(UserPostsFragment.COL_POST_ACTIONS))
                                .putExtra("user", cursor.getString(UserPostsFragment.COL_POST_USER))
                                .putExtra("user_id", cursor.getString(UserPostsFragment.COL_POST_USER_ID))
                                .putExtra("image", cursor.getString(UserPostsFragment.COL_POST_IMAGE))
                                .putExtra("location", cursor.getString(UserPostsFragment.COL_POST_LOCATION))
                                .putExtra("is_closed", cursor.getString(UserPostsFragment.COL_IS_CLOSED))
                                .putExtra("is_deleted", cursor.getString(UserPostsFragment.COL_IS_DELETED))
                                .putExtra("create_date", cursor.getString(UserPostsFragment.COL_POST_CREATED_DATE))
                                .putExtra("update_date", cursor.getString(UserPostsFragment.COL_POST_UPDATED_DATE))
                                .putExtra("server_id", cursor.getString(UserPostsFragment.COL_POST_SERVER_ID))
                                .putExtra("user_image", cursor.getString(UserPostsFragment.COL_POST_USER_IMAGE))
                                .putExtra("user_phone", cursor.getString(UserPostsFragment.COL_POST_USER_PHONE))
                                .putExtra("phoneVerified", cursor.getString(UserPostsFragment.COL_POST_USER_IS_PHONE_VERIFIED));

                        startActivity(intent);


                    } else {
                        intent = new Intent(getActivity(), UserListActivity.class)
                                .putExtra("requestId", cursor.getLong(UserPostsFragment.COL_POST_SERVER_ID))
                                .putExtra("request", cursor.getString(UserPostsFragment.COL_POST_TEXT))
                                .putExtra("tags", cursor.getString(UserPostsFragment.COL_TAGS))
                                .putExtra("urgency", cursor.getString(UserPostsFragment.COL_POST_URGENCY))
                                .putExtra("actions", cursor.getString(UserPostsFragment.COL_POST_ACTIONS))
                                .putExtra("user", cursor.getString(UserPostsFragment.COL_POST_USER))
                                .putExtra("user_id", cursor.getString(UserPostsFragment.COL_POST_USER_ID))
                                .putExtra("image", cursor.getString(UserPostsFragment.COL_POST_IMAGE))
                                .putExtra("location", cursor.getString(UserPostsFragment.COL_POST_LOCATION))
                                .putExtra("is_closed", cursor.getString(UserPostsFragment.COL_IS_CLOSED))
                                .putExtra("is_deleted", cursor.getString(UserPostsFragment.COL_IS_DELETED))
                                .putExtra("create_date", cursor.getString(UserPostsFragment.COL_POST_CREATED_DATE))
                                .putExtra("update_date", cursor.getString(UserPostsFragment.COL_POST_UPDATED_DATE))
                                .putExtra("server_id", cursor.getString(UserPostsFragment.COL_POST_SERVER_ID))
                                .putExtra("user_image", cursor.getString(UserPostsFragment.COL_POST_USER_IMAGE))
                                .putExtra("user_phone", cursor.getString(UserPostsFragment.COL_POST_USER_PHONE))
                                .putExtra("phoneVerified", cursor.getString(UserPostsFragment.COL_POST_USER_IS_PHONE_VERIFIED));

                        startActivity(intent);
                    }
                }
            }
        });

       /* Swipe refresh implementation */
        mSwipeView = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_list_screen);
        mSwipeView.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        // Refresh starts disabled, and the scroll listener turns it on only while the first item
        // is at the top.
        mSwipeView.setEnabled(false);

        /*Broadcast used to stop the pull to refresh indicator*/
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver((mMessageReceiver), new IntentFilter("com.aldelio.amulet.REQUEST_PROCESSED"));


        mSwipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh asks again for the first page with the same arguments as onResume. The
                // spinner keeps turning until handleMessage receives COMMAND 1.
                mSwipeView.setRefreshing(true);
                LoadDataService.startActionLoadDataLoading(getActivity(), user, "", "", startIndex, offset, "yes");
            }
        });


        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            int mLastFirstVisibleItem = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // The end is reached when the first visible index plus the visible count equals
                // the total, and the total includes the footer. For example, first 5, visible 6
                // and total 11 gives 11 == 11.
                int lastIndexInScreen = visibleItemCount + firstVisibleItem;
                if (lastIndexInScreen == totalItemCount) {
                    if (!loadingMore) {
                        String user = String.valueOf(AmuletUserHelper.getInstance().getUser(getActivity()).getUserid());
                        // The start index comes from the stored request count with a page size of
                        // 10. Unlike the refresh, this request passes "no" as its last argument.
                        String startIndex = String.valueOf(AmuletUserHelper.getInstance().getRequestCount(getActivity()));
                        String offset = String.valueOf(10);
                        LoadDataService.startActionLoadDataLoading(getActivity(), user, "", "", startIndex, offset, "no");
                        loadingMore = true;
                    }
                }
                /*Enable pull to refresh only at the top of the list*/
                if (firstVisibleItem == 0) {
                    mSwipeView.setEnabled(true);
                } else {
                    mSwipeView.setEnabled(false);
                }
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        getActivity().getIntent();
        Uri postsUri = AmuletContract.UserPostEntry.buildPostsUri();
        // Both selection arguments are "0", which selects posts whose is_closed and is_deleted
        // columns are 0, sorted by server_id from high to low.
        String sortOrder = "server_id DESC";
        String selection = "is_closed = ? and is_deleted = ?";
        String[] selectionArgs = {"0", "0"};

        return new CursorLoader(getActivity(),
                postsUri, UserPostsFragment.POST_COLUMNS,
                selection, selectionArgs, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {

        // When the stored loader count is 1, the first finished load hides both the list and the
        // blank layout, then moves the count to 2. Every later load then takes one of the two
        // branches below.
        if (AmuletUserHelper.getInstance().getLoaderCount(getActivity()) == 1) {
            mListView.setVisibility(View.GONE);
            layoutblank.setVisibility(View.GONE);
            AmuletUserHelper.getInstance().setLoderCount(getActivity(), 2);
        }else  if (cursor != null && cursor.getCount() == 0) {
            layoutblank.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            blankshare.setText("You don't have any open requests. Do you need help with something?");
        } else {
            layoutblank.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
        // The cursor is swapped in on every branch. swapCursor does not close the previous cursor,
        // which the loader closes itself.
        mDisplayPostAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // The adapter lets go of the cursor here, before the loader closes it.
        mDisplayPostAdapter.swapCursor(null);
    }

    /**
     * Only COMMAND 1 acts, and it turns off the spinner if it is running. A missing COMMAND reads
     * as 0 and is ignored.
     */
    private void handleMessage(Intent msg) {
        Bundle data = msg.getExtras();
        switch (data.getInt("COMMAND", 0)) {
            case 1:
                data.getString("DATA");
                if (mSwipeView.isRefreshing()) {
                    mSwipeView.setRefreshing(false);
                }
                break;
        }
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleMessage(intent);
        }
    };


    /* Receives whether more posts can be loaded from the server. */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleLoadMoreFlag(intent);
        }
    };

    /**
     * A server_req_size below the page size of 10 marks the last page. In that case the footer is
     * removed, loadingMore is left true so scrolling sends no more requests, and loader flag 1 is
     * stored for onResume. For example, 7 stops paging, while 10 resets loadingMore and allows the
     * next request. A missing key reads as 0 and also stops paging.
     */
    private void handleLoadMoreFlag(Intent intent) {
        Bundle data = intent.getExtras();
        data.getInt("inserted_rows");

        if (data.getInt("server_req_size") < 10) {
            mListView.removeFooterView(loadMoreView);
            loadingMore = true;
            Log.e("lodingTest", "count 0 ,so dont load more");
            AmuletUserHelper.getInstance().enableLoader(getActivity(), 1);
        } else {
            loadingMore = false;
            Log.e("lodingTest", "run load more");
        }
    }

    /**
     * Only a click on the view with id message_text opens the posting screen. Any other id does
     * nothing.
     */
    @Override
    public void onClick(View view) {
        //Start activity to post new requests
        Intent intent = new Intent(getActivity(), PostHelpActivity.class);
        switch (view.getId()) {
            case R.id.message_text:
                startActivity(intent);
                break;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // The page-size receiver is dropped on every pause, and onResume registers it again only
        // while the loader flag is 0.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }
}
