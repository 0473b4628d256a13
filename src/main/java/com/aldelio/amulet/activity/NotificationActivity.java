/*
 * Shows the notification list screen. onCreate sets the layout, builds the toolbar, and on first
 * creation puts NotificationFragment into R.id.container. The toolbar's navigation icon is the
 * only exit this code adds, and it finishes the activity.
 */
package com.aldelio.amulet.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.aldelio.amulet.R;
import com.aldelio.amulet.utility.MenuNavIcon;

/**
 * Hosts NotificationFragment, the user's notification list. Opened from the toolbar bell of
 * ListRequestsActivity and from the request-closed notification.
 */
public class NotificationActivity extends BaseActivity {

    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        initToolBar();

        // Only on first creation. After a configuration change the fragment manager restores the
        // fragment that is already in the container, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, NotificationFragment.newInstance())
                    .commit();
        }
    }

    public void initToolBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The built-in title is hidden because the toolbar's own txt_title view shows the screen
        // name.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        final MenuNavIcon toggle = new MenuNavIcon(this);
        toggle.animateDrawable(true);
        toggle.setColor(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(toggle);
        // Tapping the navigation icon finishes this screen and returns to whichever screen opened
        // it.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView txtTitle = (TextView) toolbar.findViewById(R.id.txt_title);
        txtTitle.setText(" Notifications");
    }
}
