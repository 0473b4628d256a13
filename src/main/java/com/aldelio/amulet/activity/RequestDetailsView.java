/*
 * Hosts the single-request detail screen. onCreate sets the layout and gives the action bar the
 * primary colour. On a fresh start it attaches one RequestDetailsViewFragment into
 * R.id.linear_v_main, then prepares the image loader used by the fragment's image calls. The
 * fragment reaches back through the two getters while building its share-contact transaction, and
 * the feedback menu item opens the dialog inherited from BaseActivity.
 */
package com.aldelio.amulet.activity;

import android.app.Fragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.aldelio.amulet.R;
import com.aldelio.amulet.utility.Utility;

public class RequestDetailsView extends BaseActivity {

    private Fragment userOtherPostSingleViewFragment;
    private Fragment userActivityListFragment;

    /**
     * Initialize the activity
     *
     * @param savedInstanceState {@link Bundle} containing initialiazation parameters
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_post_single_view);
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        Log.e("ANDROCID ", "RequestDetailsView");
        Log.e("djwale", "RequestDetailsView oncreate");
        // Only a fresh start adds the fragment. After recreation the fragment manager restores the
        // earlier one under the tag "fragmentRequest", so adding it again would stack a second
        // copy.
        if (savedInstanceState == null) {
            userOtherPostSingleViewFragment = new RequestDetailsViewFragment();
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.linear_v_main, userOtherPostSingleViewFragment, "fragmentRequest")
                    .commit();
        }

        Utility.initImageLoader(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.post_single_view, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_feedback:
                // The activity name property is attached before show(), so the feedback dialog is
                // opened already carrying it.
                mDoorbellDialog.addProperty("activityName", UserPostSingleViewActivity.class.getSimpleName());
                mDoorbellDialog.show();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public Fragment getUserPostSingleViewFragment() {
        return userOtherPostSingleViewFragment;
    }

    public Fragment getUserActivityListFragment() {
        return userActivityListFragment;
    }

}
