package com.aldelio.amulet.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.aldelio.amulet.R;
import com.aldelio.amulet.utility.MenuNavIcon;

/**
 * Hosts UserActivityListFragment for the request whose id comes in the "requestId" extra; leaving
 * only finishes this screen.
 */
public class UserListActivity extends BaseActivity {

    Toolbar toolbar;
    UserActivityListFragment userActivityListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_activity_list);
        initToolBar();

        Log.e("djwale","UserListActivity on onCreate");

        // Added only on first creation. After recreation the FragmentManager restores the fragment
        // itself, and adding it again would stack a second copy in the container.
        if (savedInstanceState == null) {

             // A missing "requestId" extra arrives here as -1.
             userActivityListFragment = UserActivityListFragment.newInstance(getIntent().getLongExtra("requestId",-1));

            getFragmentManager().beginTransaction()
                    .add(R.id.container,  userActivityListFragment)
                    .commit();
        } else if (getFragmentManager().findFragmentById(R.id.container) instanceof UserActivityListFragment) {
            userActivityListFragment = (UserActivityListFragment) getFragmentManager().findFragmentById(R.id.container);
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
                // The navigation icon closes the activity, the same as the home item below.
                finish();
            }
        });

        TextView txtTitle = (TextView) toolbar.findViewById(R.id.txt_title);
        txtTitle.setText(" Request");
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_user_activity_list, menu);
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

    @Override
    protected void onResume() {
        Log.e("androcid_drag"," onResume 1");


        // The field holds the fragment added on first creation, or the one restored after
        // recreation from saved state when it was shown in the container.
        if(userActivityListFragment != null) {
            userActivityListFragment.refreshRespondLater();
            Log.e("androcid_drag"," onResume 2"+" userActivityListFragment.refreshRespondLater();");
        }
        super.onResume();


    }
}
