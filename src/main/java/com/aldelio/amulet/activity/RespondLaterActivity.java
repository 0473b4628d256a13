package com.aldelio.amulet.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.aldelio.amulet.R;

/**
 * Hosts RespondLaterFragment in R.id.container under TAG_FRAG_RESPOND_LATER_LIST.
 */
public class RespondLaterActivity extends BaseActivity{
    public static final String TAG_FRAG_RESPOND_LATER_LIST = "fragmentRespondLaterList";

    /**
     * Initialize the activity
     * @param savedInstanceState {@link Bundle} containing initialiazation parameters
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_respond_later);
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        Log.e("ANDROCID ", "RespondLaterActivity");


        // Add the fragment only on first creation. On recreation the fragment manager restores it,
        // and adding again would stack a duplicate list.
        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, new RespondLaterFragment(), TAG_FRAG_RESPOND_LATER_LIST)
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user_posts, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up just closes this activity, returning to whichever screen started it.
                finish();
                return true;


            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
