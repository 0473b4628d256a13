/*
 * Opens the conversation for a request. onCreate reads the request, owner and responder ids, names
 * and images from the intent extras. On first creation only, it adds one fragment to
 * R.id.container: ConversationMasterFragment when the responder id equals the owner id, otherwise
 * ConversationDetailFragment with the other party's image. The toolbar icon finishes the screen.
 * The home item pops the fragment back stack first, and the feedback item opens the Doorbell
 * dialog built by BaseActivity.
 */
package com.aldelio.amulet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.aldelio.amulet.R;
import com.aldelio.amulet.data.AmuletUserHelper;
import com.aldelio.amulet.utility.MenuNavIcon;

/**
 * An activity showing the details of a conversation.
 */
public class ConversationActivity extends BaseActivity {
    Toolbar toolbar;
    public TextView tv_title;
    /**
     * Keys under which callers put conversation data. Ids are read as longs; names and images are
     * read as strings.
     */
    public static final String EXTRA_OWNER_ID = "com.aldelio.amulet.service.extra.OWNER_ID";
    public static final String EXTRA_OWNER_NAME = "com.aldelio.amulet.service.extra.OWNER_NAME";
    public static final String EXTRA_OWNER_IMAGE = "com.aldelio.amulet.service.extra.OWNER_IMAGE";
    public static final String EXTRA_RESPONSE_USER_ID = "com.aldelio.amulet.service.extra.RESPONSE_USER_ID";
    public static final String EXTRA_RESPONSE_USER_NAME = "com.aldelio.amulet.service.extra.RESPONSE_USER_NAME";
    public static final String EXTRA_RESPONSE_OTHER_USER_IMAGE = "com.aldelio.amulet.service.extra.RESPONSE_USER_IMAGE";
    public static final String EXTRA_REQUEST_ID = "com.aldelio.amulet.service.extra.REQUEST_ID";
    public static final String EXTRA_RESPONSE_IS_CLOSED = "com.aldelio.amulet.service.extra.IS_CLOSED";
    public static final String EXTRA_RESPONSE_IS_DELETED = "com.aldelio.amulet.service.extra.IS_DELETED";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);
        initToolBar();

        Log.e("ANDROCID ", "ConversationActivity");
        // Read the conversation details from the intent.
        Intent intent = getIntent();
        // Missing long extras default to -1, which below marks the conversation as incomplete. The
        // values are boxed into Long, so a comparison between two of them has to use equals.
        Long requestId = intent.getLongExtra(EXTRA_REQUEST_ID, -1);
        Long ownerUserId = intent.getLongExtra(EXTRA_OWNER_ID, -1);
        String ownerName = intent.getStringExtra(EXTRA_OWNER_NAME);
        String ownerImage = intent.getStringExtra(EXTRA_OWNER_IMAGE);
        Long responseUserId = intent.getLongExtra(EXTRA_RESPONSE_USER_ID, -1);
        String responseUserName = intent.getStringExtra(EXTRA_RESPONSE_USER_NAME);
        String responseUserImage = intent.getStringExtra(EXTRA_RESPONSE_OTHER_USER_IMAGE);

        // Create the fragment and add it to the activity
        // using a fragment transaction.
        if (savedInstanceState == null) {
            // Comparing a Long with the int -1 unboxes it, so these tests compare values. If
            // either id is missing, no fragment is added and the container stays empty.
            if (responseUserId != -1 && ownerUserId != -1) {
                // equals is needed because == on two Long objects compares references, which fails
                // for ids outside -128 to 127.
                if (responseUserId.equals(ownerUserId)) {
                    // The same id on both sides selects the master fragment, which is given no
                    // image.
                    getFragmentManager().beginTransaction()
                            .add(R.id.container, ConversationMasterFragment.newInstance(
                                    requestId, ownerUserId, ownerName, responseUserId, responseUserName))
                            .commit();
                } else {
                    String userImage;
                    // In either branch, the image passed on is the one belonging to the other
                    // party in the conversation.
                    if (ownerUserId == AmuletUserHelper.getInstance().getUser(getApplicationContext()).getUserid()) {
                        // current user is the owner
                        userImage = responseUserImage;
                    } else {
                        // current user is the responder
                        userImage = ownerImage;
                        // When the owner's image is missing, the responder's image is used
                        // instead.
                        if (userImage == null) {
                            userImage = responseUserImage;
                        }
                    }
                    getFragmentManager().beginTransaction()
                            .add(R.id.container, ConversationDetailFragment.newInstance(
                                    requestId, ownerUserId, ownerName, responseUserId, responseUserName, userImage))
                            .commit();
                }
            }
        }

    }

    public void initToolBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        MenuNavIcon toggle = new MenuNavIcon(this);

        toggle.animateDrawable(true);
        toggle.setColor(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(toggle);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_title = (TextView) toolbar.findViewById(R.id.txt_title);
        tv_title.setText("Conversation");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_conversation, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home first pops a fragment pushed onto the back stack and finishes only when the
                // stack is empty.
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                } else {
                    finish();
                }
                handled = true;
                break;
            // The activity name is added as a property so that feedback sent from here identifies
            // this screen.
            case R.id.action_feedback:
                mDoorbellDialog.addProperty("activityName", ConversationActivity.class.getSimpleName());
                mDoorbellDialog.show();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }


}
