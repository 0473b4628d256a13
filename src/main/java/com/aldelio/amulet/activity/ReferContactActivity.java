/*
 * Hosts one of two contact-referral fragments, chosen from the request id and user id extras,
 * under a toolbar whose navigation icon closes the screen. A request id with no user id shows
 * ShareContactFragment, both ids show ShareContactListFragment, and no request id shows nothing.
 */
package com.aldelio.amulet.activity;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.aldelio.amulet.R;
import com.aldelio.amulet.utility.MenuNavIcon;

/**
 * An activity for referring a contact to a request. Shows a
 * {@link ShareContactFragment} when no user id is given, otherwise a
 * {@link ShareContactListFragment}.
 */
public class ReferContactActivity extends BaseActivity implements ShareContactListFragment.OnContactSharedListener {

    /**
     * Intent extra keys; the request id key is the same string NotificationFragment and
     * PostSingleViewFragment use as a literal for ConversationActivity.
     */
    public static final String EXTRA_REQUEST_ID = "com.aldelio.amulet.service.extra.REQUEST_ID";
    public static final String EXTRA_USER_ID = "com.aldelio.amulet.service.extra.USER_ID";
    public static final String EXTRA_CREATED_BY = "com.aldelio.amulet.service.extra.CREATED_BY";
    public static final String EXTRA_CREATED_BY_ID = "com.aldelio.amulet.service.extra.CREATED_BY_ID";
    public static final String EXTRA_REQUEST_OWNER_ID = "com.aldelio.amulet.service.extra.REQUEST_OWNER_ID";
    Toolbar toolbar;
    public TextView tv_toolbar_title;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_contact);
        initToolBar();

        Intent intent = getIntent();

        // getLongExtra returns -1 when the extra is absent; the boxed Long is unboxed in the
        // comparisons below, so they compare values.
        Long id = intent.getLongExtra(EXTRA_REQUEST_ID, -1);
        Long userId = intent.getLongExtra(EXTRA_USER_ID, -1);

        Fragment frag = null;

        // Without a request id no fragment is made and the container stays empty.
        if (id != -1) {
            // Request only gives ShareContactFragment; request plus user id (as
            // NotificationFragment sends for type "2") gives ShareContactListFragment.
            if (id != -1 && userId == -1) {
                frag = ShareContactFragment.newInstance(id);
            } else {
                frag = ShareContactListFragment.newInstance(id, userId);
            }
            // The fragment is added only on first creation; after recreation the fragment manager
            // restores the one already shown, and the new instance is left unused.
            if (savedInstanceState == null) {
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, frag)
                        .commit();
            }
        }
    }

    public void initToolBar()
    {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        MenuNavIcon toggle = new MenuNavIcon(this);
        toggle.animateDrawable(true);
        toggle.setColor(getResources().getColor(R.color.white));
        // The toolbar's navigation icon finishes the activity, the same as the home item handled
        // in onOptionsItemSelected.
        toolbar.setNavigationIcon(toggle);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_toolbar_title = (TextView) toolbar.findViewById(R.id.txt_title);
        tv_toolbar_title.setText(" Refer A Contact");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.share_contact, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        switch (id) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onContactSharedClicked(Uri contactUri) {

    }
}
