package com.aldelio.amulet.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.aldelio.amulet.R;
import com.aldelio.amulet.utility.MenuNavIcon;

/*
Our Activity that loads up the UserPostsFragment
*/

public class UserPostsActivity extends BaseActivity {


    /**
     * Activity that shows the signed-in user's own requests through UserPostsFragment.
     */
    public static final String USER_KEY ="userid";
    /**
     * Tag under which the list fragment is added, so it can be looked up by tag later.
     */
    public static final String TAG_FRAG_USER_REQUEST_LIST = "fragmentUserRequestList";
    Toolbar toolbar;

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_posts);
        initToolBar();
        Log.e("ANDROCID ", "UserPostsActivity");

        Log.e("djwale","UserPostsActivity oncreate");


        // On recreation the FragmentManager restores the tagged fragment itself. Adding only on
        // first creation keeps a single list in the container.
        if (savedInstanceState == null) {
            // The Activity is being created for the first time, so add new Fragment.
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new UserPostsFragment(), TAG_FRAG_USER_REQUEST_LIST)
                    .commit();
        }
    }

    public void initToolBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        final MenuNavIcon toggle = new MenuNavIcon(this);
        toggle.animateDrawable(true);
        toggle.setColor(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(toggle);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation icon closes this activity, matching the home item in
                // onOptionsItemSelected.
                finish();
            }
        });
        TextView txtTitle = (TextView) toolbar.findViewById(R.id.txt_title);
        txtTitle.setText("My Requests");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user_posts, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }


    }

}
