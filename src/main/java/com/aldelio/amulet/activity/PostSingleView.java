package com.aldelio.amulet.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.aldelio.amulet.R;

/*
* This activity is the wrapper class that holds the Fragment for single posts.
* */
public class PostSingleView extends BaseActivity {

    /**
     * The loader id that PostSingleViewFragment passes to initLoader and restartLoader.
     */
    public static final int POST_SINGLE_VIEW_LOADER = 0;
    /**
     * The extra must hold an int. The fragment reads it with getIntExtra and treats -1 as missing.
     */
    public static final String SERVER_ID_KEY = "Server_Id";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("ANDROCID ", "PostSingleView");
        Log.e("djwale", "PostSingleView oncreate");
        setContentView(R.layout.activity_post_single_view);

        // After recreation the FragmentManager restores the fragment itself, so adding it again
        // would place a second copy in the container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.scrollView, new PostSingleViewFragment())
                    .commit();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.post_single_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
