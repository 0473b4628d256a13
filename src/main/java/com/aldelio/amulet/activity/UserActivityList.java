package com.aldelio.amulet.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.aldelio.amulet.R;

public class UserActivityList extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_activity_list);

        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));

        // setHomeAsUpIndicator exists only from API 18 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getActionBar().setHomeAsUpIndicator(R.drawable.back);
        }
        getActionBar().setTitle(" Request");

        Log.e("djwale", "UserActivityList on onCreate");


        // Added only on first creation; after recreation the fragment manager restores it and this
        // field takes it from the container when it is the one shown there.
        if(savedInstanceState==null){
            // -1 when the caller passes no request id.
            userActivityListFragment = UserActivityListFragment.newInstance(getIntent().getLongExtra("requestId",-1));
            getFragmentManager().beginTransaction().add(R.id.container, userActivityListFragment).commit();
        }else if(getFragmentManager().findFragmentById(R.id.container) instanceof UserActivityListFragment){
            userActivityListFragment = (UserActivityListFragment) getFragmentManager().findFragmentById(R.id.container);
        }


    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_user_activity_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled=false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes this screen instead of navigating to a parent.
                finish();
                handled=true;
                break;

            default:
                handled= super.onOptionsItemSelected(item);
        }
        return handled;
    }

    UserActivityListFragment userActivityListFragment;


    @Override
    protected void onResume() {
        super.onResume();
        Log.e("androcid_drag", " onResume 1");
        // Refresh runs for the fragment added by this instance or restored after recreation.
        if(userActivityListFragment!=null){
            userActivityListFragment.refreshRespondLater();
            Log.e("androcid_drag", " onResume 2 userActivityListFragment.refreshRespondLater();");
        }
    }
}
