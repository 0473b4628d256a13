/*
 * Shows one request in a UserPostSingleViewFragment built from the launching intent's "requestId",
 * and refreshes that fragment on every resume. Leaving through the toolbar navigation icon or the
 * back key brings ListRequestsActivity forward and then finishes this screen. The action-bar home
 * item only finishes it. A new intent delivered to the running instance merges its closed and
 * deleted flags into the intent this activity started with.
 */
package com.aldelio.amulet.activity;

import android.annotation.TargetApi;
import android.content.Intent;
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
import com.aldelio.amulet.utility.Utility;

public class UserPostSingleViewActivity extends BaseActivity {
       Toolbar toolbar;

    /**
     * Kept so onResume can refresh the shown fragment. It is set on first creation or recovered
     * after recreation, and stays null if the container holds some other fragment.
     */
    UserPostSingleViewFragment userPostSingleViewFragment;

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_activity_list);
        initToolBar();

        Log.e("ANDROCID ", "UserPostSingleViewActivity");

        // A null bundle means first creation. After recreation the fragment manager restores the
        // earlier fragment itself, so adding another here would put a second one in the container.
        if (savedInstanceState == null) {

             // A missing "requestId" extra arrives as -1.
             userPostSingleViewFragment = UserPostSingleViewFragment.newInstance(getIntent().getLongExtra("requestId",-1));


            getFragmentManager().beginTransaction()
                    .add(R.id.container,  userPostSingleViewFragment)
                    .commit();

        } else if (getFragmentManager().findFragmentById(R.id.container) instanceof UserPostSingleViewFragment) {
            userPostSingleViewFragment = (UserPostSingleViewFragment) getFragmentManager().findFragmentById(R.id.container);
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
                // Reopens the request list before finishing, the same route onBackPressed takes,
                // so both exits land on that list.
                openRequestList();
                finish();
            }
        });
        TextView txtTitle = (TextView) toolbar.findViewById(R.id.txt_title);
        txtTitle.setText(" My Requests");
    }


    @Override
    public void onBackPressed() {
        openRequestList();
        finish();
    }

    private void openRequestList() {
        Intent intent = new Intent(UserPostSingleViewActivity.this, ListRequestsActivity.class);
        // REORDER_TO_FRONT moves an existing ListRequestsActivity in the task to the top instead
        // of starting a second copy; if none exists, a new instance starts.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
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
                // Unlike the navigation icon and the back key, this path finishes without opening
                // the request list.
                finish();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }




    @Override
    protected void onResume() {
        Log.e("androcid_drag"," onResume 1");



        // Null when the container held another fragment type after recreation, in which case the
        // refresh is skipped.
        if(userPostSingleViewFragment != null) {
            // Runs before super.onResume on each return to this screen, including the first one
            // after onCreate.
            userPostSingleViewFragment.refreshRespondLater();
            Log.e("androcid_drag"," onResume 2"+" userActivityListFragment.refreshRespondLater();");
        }
        super.onResume();


    }


    @Override
    protected void onNewIntent(Intent intent) {
        String  isClosed,isDeleted;
        isClosed   = intent.getExtras().getString("is_closed");
        isDeleted = intent.getExtras().getString("is_deleted");




        // Only values that Utility.isNullOrEmpty rejects are skipped, so a new intent lacking a
        // flag leaves the earlier value in place, and every other extra of the original intent is
        // kept. For example, a new intent with is_closed "1" and no is_deleted updates is_closed
        // only.
        if(!Utility.isNullOrEmpty(isClosed))
             getIntent().putExtra("is_closed", isClosed);
        if(!Utility.isNullOrEmpty(isDeleted))
            getIntent().putExtra("is_deleted", isDeleted);

    }
}
