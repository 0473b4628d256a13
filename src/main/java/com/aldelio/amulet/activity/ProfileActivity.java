package com.aldelio.amulet.activity;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.aldelio.amulet.R;
import com.aldelio.amulet.data.AmuletUserHelper;
import com.aldelio.amulet.service.AppLocationService;
import com.aldelio.amulet.utility.Constants;
import com.aldelio.amulet.utility.MenuNavIcon;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Hosts ProfileFragment. Opened from login (with the extras below) and from the drawer header
 * (without extras, the fragment then finishes this screen after saving).
 */
public class ProfileActivity extends BaseActivity {

    public static final String LOG_TAG = ProfileActivity.class.getSimpleName();

    /**
     * Boolean extra: find and store the current location before the profile is saved.
     */
    public static final String EXTRA_GET_LOCATION = "com.aldelio.amulet.profileActivity.extra.GET_LOCATION";
    /**
     * Value of the int extra "com.aldelio.amulet.profileActivity.extra.COMING_FROM" set by login;
     * readers default to -1, so it must differ from -1.
     */
    public static final int COMING_FROM_LOGIN = 1;

    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        initToolBar();

        // ProfileFragment parses the stored coordinates when the profile is saved, so a location
        // is stored before it is shown.
        if (getIntent().getBooleanExtra(EXTRA_GET_LOCATION, false)) {
            storeCurrentLocation();
        }

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new ProfileFragment())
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
                finish();
            }
        });
        TextView txtTitle = (TextView) toolbar.findViewById(R.id.txt_title);
        txtTitle.setText(" Profile");
    }

    /**
     * Stores the network location as "City, Country" with its coordinates, as SplashActivity
     * does. Without a fix, a location stored earlier is kept; when there is none, 0.0/0.0 and
     * "Not Available" are stored.
     */
    private void storeCurrentLocation() {
        AppLocationService appLocationService = new AppLocationService(this);
        Location nwLocation = appLocationService.getLocation(LocationManager.NETWORK_PROVIDER);

        if (nwLocation != null) {
            double latitude = nwLocation.getLatitude();
            double longitude = nwLocation.getLongitude();
            String location;
            try {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                List<Address> addressList = geocoder.getFromLocation(latitude, longitude, 1);
                if (addressList != null && addressList.size() != 0) {
                    location = AppLocationService.placeName(addressList.get(0));
                } else {
                    location = "";
                }
            } catch (IOException e) {
                location = Constants.LOCATION_NOT_AVAILABLE;
                Log.e(LOG_TAG, "" + e.getMessage());
            }
            AmuletUserHelper.getInstance().setLatLong(this, String.valueOf(latitude), String.valueOf(longitude));
            AmuletUserHelper.getInstance().setuserLocation(this, location);
        } else if (AmuletUserHelper.getInstance().getLat(this) == null) {
            AmuletUserHelper.getInstance().setLatLong(this, String.valueOf(0.0), String.valueOf(0.0));
            AmuletUserHelper.getInstance().setuserLocation(this, Constants.LOCATION_NOT_AVAILABLE);
        }
    }
}
