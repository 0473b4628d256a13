/*
 * Shows the request-list screen with a left navigation drawer. onCreate inflates the layout,
 * builds the toolbar and drawer, adds the list fragment on first creation and fills the drawer.
 * Drawer items come from a model cached in AmuletUserHelper. When the cache is empty, the server
 * reply both caches and draws the items; otherwise the cached items are drawn at once and the
 * reply only refreshes the cache. A local broadcast receiver, live between onResume and onPause,
 * shows or hides the notification badge, and drawer taps come back from the adapter through
 * onListItemClicked.
 */
package com.aldelio.amulet.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldelio.amulet.R;
import com.aldelio.amulet.adapter.LeftNavListAdapter;
import com.aldelio.amulet.data.AmuletUserHelper;
import com.aldelio.amulet.data.GcmRegisterationHandler;
import com.aldelio.amulet.retro.RestClient;
import com.aldelio.amulet.retro.model_item.LeftNavModel;
import com.aldelio.amulet.service.LoadDataService;
import com.aldelio.amulet.utility.MenuNavIcon;
import com.aldelio.amulet.utility.UiConstants;
import com.aldelio.amulet.utility.Utility;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ListRequestsActivity extends BaseActivity implements LeftNavListAdapter.LeftNavClickListner {

    public static final String TAG_FRAG_REQUEST_LIST = "fragmentRequestList";
    private GcmRegisterationHandler mGcmRegisterationHandler;
    DrawerLayout leftNavDrawer;
    Toolbar toolbar;
    public MenuNavIcon toggle;
    TextView tv_notifCount;
    /**
     * Registered in onResume() and unregistered in onPause()
     */
    private BroadcastReceiver notifCountReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The count arrives as a string extra and is parsed before comparing. For example, "3"
            // puts 3 on the badge and shows it, while "0" hides the badge.
            String notifCount = intent.getStringExtra("notif_count");

            if (Integer.parseInt(notifCount) > 0) {
                tv_notifCount.setText(notifCount);
                tv_notifCount.setVisibility(View.VISIBLE);
            } else
                tv_notifCount.setVisibility(View.GONE);

            Log.d("receiver", "Notif count : " + tv_notifCount);

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list_requests);
        Log.e("ANDROCID ", "ListRequestsActivity");

        leftNavDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // initToolBar must run after leftNavDrawer is assigned, because the ActionBarDrawerToggle
        // and the navigation click listener both use the drawer.
        initToolBar();

        // getSupportActionBar returns the toolbar here only because initToolBar has just installed
        // it with setSupportActionBar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // On recreation the fragment manager restores the fragment itself. Adding it only when
        // there is no saved state keeps a second copy from being stacked under the same tag.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new ListRequestsFragment(), TAG_FRAG_REQUEST_LIST)
                    .commit();
        }
        Utility.initImageLoader(this);

        //If our pre calculated left nav list is null, call for the data.
        if (AmuletUserHelper.getInstance().getLeftNavItems(getApplication()) == null) {
            getLeftNavListItems(true);
        }
        // If data is not null, set up the nav list using right away, and call for fresh data after that
        else {
            // The cached items are drawn immediately. Passing false below means the fresh reply
            // only updates the cache, and the visible drawer keeps the cached list.
            setUpNavigationView(AmuletUserHelper.getInstance().getLeftNavItems(getApplication()).getNavItems());
            getLeftNavListItems(false);
        }

        LoadDataService.getAllRespondLaterList(this);

        /*To register for GCM notification*/
        mGcmRegisterationHandler = new GcmRegisterationHandler(this);
    }

    public void initToolBar() {

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The custom icon is drawn in white and set as the toolbar navigation icon, while the
        // ActionBarDrawerToggle is attached only as the drawer listener.
        toggle = new MenuNavIcon(this);
        toggle.setColor(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(toggle);
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this,
                leftNavDrawer, toolbar, R.string.drawer_open, R.string.drawer_close);
        //toggle code
        leftNavDrawer.setDrawerListener(actionBarDrawerToggle);

        /*set on click listener to open left nevigation drawer on home menu icon click*/
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leftNavDrawer.openDrawer(Gravity.START);
            }
        });

        /*Toolbar title*/
        TextView tv_title = (TextView) toolbar.findViewById(R.id.txt_title);
        tv_title.setText(getString(R.string.title_activity_list_requests));

        /*Click listener for notification icon*/
        ImageView iv_notif = (ImageView) toolbar.findViewById(R.id.ic_notif);
        iv_notif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ListRequestsActivity.this,
                        NotificationActivity.class);
                startActivity(intent);
            }
        });

        // The badge view is looked up here. The broadcast receiver can touch it because onCreate,
        // which calls this method, always runs before onResume registers the receiver.
        tv_notifCount = (TextView) toolbar.findViewById(R.id.txt_notif_count);
    }

    /**
     * The receiver is registered before super.onResume. checkPlayServices relies on
     * mGcmRegisterationHandler, which onCreate created.
     */
    @Override
    protected void onResume() {
        /*To show notification count*/
        LocalBroadcastManager.getInstance(this).registerReceiver((notifCountReceiver),
                new IntentFilter("notif_count_broadcast"));

        /*Check Play services for GCM registration*/
        mGcmRegisterationHandler.checkPlayServices(this);

        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notifCountReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this screen.
        return false;
    }

    /**
     * Reads the session token of the stored user and asks the server for drawer items
     * asynchronously. On success the model is cached with the application context, and the drawer
     * is redrawn only when setLeftNav is true. On failure the reply is only logged, so the cache
     * and the drawer stay as they were.
     */
    private void getLeftNavListItems(final boolean setLeftNav) {
        final String sessionToken = AmuletUserHelper.getInstance().
                getUser(ListRequestsActivity.this).getSessiontoken();

        RestClient.getAmuletApi().getLeftNavItems(sessionToken, new Callback<LeftNavModel>() {

            @Override
            public void success(LeftNavModel leftNavModel, Response response) {

                Log.e("retro", "NavListRequest YES " + response.getBody().toString());
                /*Cache the left nav items*/
                AmuletUserHelper.getInstance().setLeftNavItems(
                        ListRequestsActivity.this.getApplicationContext(), leftNavModel);

                if (setLeftNav) {
                    setUpNavigationView(leftNavModel.getNavItems());
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e("retro", "NavListRequest " + error.getMessage());
            }
        });
    }

    /**
     * Fills the drawer header with the stored user's picture and name, and both open the profile
     * when tapped. It then builds a new adapter with this activity as its click listener, which is
     * how drawer item taps reach onListItemClicked.
     */
    private void setUpNavigationView(List<LeftNavModel.NavItems> navItems) {


        ImageView ivProfilePic = (ImageView) findViewById(R.id.iv_nav_profile_pic);
        Utility.picassoCircularImage(this, AmuletUserHelper.getInstance().getUser(
                this).getImageUrl(), ivProfilePic);
        ivProfilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewProfile();
            }
        });

        TextView tvUserName = (TextView) findViewById(R.id.txt_user_name);
        tvUserName.setTypeface(Utility.fontTypeRobotoRegular(this));
        tvUserName.setText(AmuletUserHelper.getInstance().getUser(this).getName());
        tvUserName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewProfile();
            }
        });

        RecyclerView navList = (RecyclerView) findViewById(R.id.list_leftnav);
        navList.setLayoutManager(new LinearLayoutManager(this));
        navList.setHasFixedSize(true);
        LeftNavListAdapter navAdapter = new LeftNavListAdapter(this);

        navAdapter.setNavItems(navItems);
        navList.setAdapter(navAdapter);
    }

    /**
     * Closes the drawer before starting the profile screen, so the drawer is already shut when the
     * user returns.
     */
    void viewProfile() {
        //Click listner for profile in Nav Drawer
        leftNavDrawer.closeDrawer(Gravity.LEFT);
        Intent intent = new Intent(this, ProfileActivity.class);
        startActivity(intent);

    }

    @Override
    public void onBackPressed() {

        // Back first closes an open drawer. Only when the drawer is already closed does it leave
        // the screen, and finish() then ends this activity explicitly.
        if (leftNavDrawer.isDrawerOpen(Gravity.START)) {
            leftNavDrawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
            this.finish();
        }
    }


    @Override
    public void onListItemClicked(int itemid) {
        // Only ids 0 to 4 act, and any other id is ignored. Every handled id closes the drawer
        // before doing anything else.
        switch (itemid) {
            case UiConstants.NAV_ITEM_REQUESTS:
                leftNavDrawer.closeDrawer(Gravity.LEFT);
                break;
            case UiConstants.NAV_ITEM_MY_REQUESTS:
                leftNavDrawer.closeDrawer(Gravity.LEFT);
                Intent intent = new Intent(getApplicationContext(), UserPostsActivity.class);
                startActivity(intent);
                break;
            case UiConstants.NAV_ITEM_FEEDBACK:
                leftNavDrawer.closeDrawer(Gravity.LEFT);
                try {
                    // The feedback dialog is tagged with this activity's simple class name before
                    // it is shown. Any exception is printed, and the drawer has already been
                    // closed.
                    mDoorbellDialog.addProperty("activityName", ListRequestsActivity.class.getSimpleName());
                    mDoorbellDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case UiConstants.NAV_ITEM_PRIVACY_POLICY:
                leftNavDrawer.closeDrawer(Gravity.LEFT);
                // Hands the privacy policy address to whatever app handles ACTION_VIEW for it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://web.helpdesk.example/privacy.htm"));
                startActivity(browserIntent);
                break;
            case UiConstants.NAV_ITEM_RESPOND_LATER:
                leftNavDrawer.closeDrawer(Gravity.LEFT);
                startActivity(new Intent(this, RespondLaterActivity.class));
                break;
        }
    }
}
