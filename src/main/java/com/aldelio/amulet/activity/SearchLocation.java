/*
 * Picks a place for a new request. onCreate first names the current network location, then shows a
 * list holding only that row. Each editor action runs a forward geocoder search with up to
 * MAX_RESULTS results. showResults rebuilds four parallel lists, with the current-location row
 * first, and refreshes the adapter. A tap stores the row's name and coordinates in
 * AmuletUserHelper and finishes.
 */
package com.aldelio.amulet.activity;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.aldelio.amulet.R;
import com.aldelio.amulet.data.AmuletUserHelper;
import com.aldelio.amulet.service.AppLocationService;
import com.aldelio.amulet.utility.Constants;
import com.aldelio.amulet.utility.MenuNavIcon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Location picker for a new request. Lists the current location and the places the geocoder finds
 * for the typed text; the picked place is stored through AmuletUserHelper, where PostHelpActivity
 * reads it back when it resumes. No result is set.
 */
public class SearchLocation extends BaseActivity implements AdapterView.OnItemClickListener {

    public static final String LOG_TAG = SearchLocation.class.getSimpleName();
    /**
     * Geocoder results asked for per search. The list can hold one more row than this, for the
     * current location.
     */
    private static final int MAX_RESULTS = 10;

    Toolbar toolbar;
    private EditText searchText;
    private Geocoder geocoder;
    private ArrayAdapter<String> adapter;

    // One entry per row: the text shown, and the name and coordinates stored when it is picked.
    private List<String> labels = new ArrayList<String>();
    /**
     * The four lists are parallel: index i in each belongs to row i. Rows are added only through
     * addRow and removed only by the clearing in showResults, so the lengths always match.
     */
    private List<String> names = new ArrayList<String>();
    private List<Double> latitudes = new ArrayList<Double>();
    private List<Double> longitudes = new ArrayList<Double>();

    // The current-location row, kept at the top of every search; null name when there is none.
    private String currentName;
    /**
     * These coordinates are only meaningful when currentName is set, since findCurrentLocation
     * assigns all three together.
     */
    private double currentLatitude;
    private double currentLongitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_location);
        initToolBar();

        // A single Geocoder serves both the reverse lookup in findCurrentLocation and the forward
        // searches.
        geocoder = new Geocoder(this, Locale.getDefault());

        ListView resultList = (ListView) findViewById(R.id.search_location_list);
        // The adapter is backed by the labels list itself. showResults therefore changes labels in
        // place and then calls notifyDataSetChanged, and labels must never be reassigned.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels);
        resultList.setAdapter(adapter);
        resultList.setOnItemClickListener(this);

        searchText = (EditText) findViewById(R.id.search_location_text);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action, including the enter key, starts a search with the trimmed
                // text. Returning true consumes the event.
                search(searchText.getText().toString().trim());
                return true;
            }
        });

        // Order matters: currentName must be set before showResults runs, or the first list would
        // miss the current-location row. The empty address list yields just that row.
        findCurrentLocation();
        showResults(new ArrayList<Address>());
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
        txtTitle.setText(" Location");
    }

    /**
     * Names the network location "City, Country", as SplashActivity does. Without a fix or an
     * address for it there is no current-location row.
     */
    private void findCurrentLocation() {
        Location nwLocation = new AppLocationService(this).getLocation(LocationManager.NETWORK_PROVIDER);
        if (nwLocation == null) {
            return;
        }
        // If the lookup throws, or finds no address, currentName stays null and no
        // current-location row appears.
        try {
            List<Address> addressList = geocoder.getFromLocation(nwLocation.getLatitude(), nwLocation.getLongitude(), 1);
            if (addressList != null && addressList.size() != 0) {
                currentName = AppLocationService.placeName(addressList.get(0));
                currentLatitude = nwLocation.getLatitude();
                currentLongitude = nwLocation.getLongitude();
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "" + e.getMessage());
        }
    }

    private void search(String query) {
        // An empty query leaves the list as it was.
        if (query.length() == 0) {
            return;
        }
        // From API 33 the geocoder answers through a listener, on a thread of its own, instead of
        // blocking this thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The listener may run off the UI thread, so showResults, which changes the adapter's
            // list, is posted with runOnUiThread.
            geocoder.getFromLocationName(query, MAX_RESULTS, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(final List<Address> addressList) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showResults(addressList);
                        }
                    });
                }

                @Override
                public void onError(String errorMessage) {
                    Log.e(LOG_TAG, "" + errorMessage);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SearchLocation.this, Constants.SOMETHING_WENT_WRONG, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
            // Returns so the blocking path below does not run a second search.
            return;
        }
        try {
            // This is a blocking call on the UI thread. A null answer is treated as no results, so
            // only the current-location row remains.
            List<Address> addressList = geocoder.getFromLocationName(query, MAX_RESULTS);
            showResults(addressList != null ? addressList : new ArrayList<Address>());
        } catch (IOException e) {
            Log.e(LOG_TAG, "" + e.getMessage());
            // On failure the list keeps its previous rows.
            Toast.makeText(this, Constants.SOMETHING_WENT_WRONG, Toast.LENGTH_SHORT).show();
        }
    }

    private void showResults(List<Address> addressList) {
        labels.clear();
        names.clear();
        latitudes.clear();
        longitudes.clear();

        // Example: with a current location and three results, one of them lacking a latitude, the
        // list shows three rows: the current location, then the two results that have coordinates.
        if (currentName != null && currentName.length() != 0) {
            addRow(String.format(Constants.CURRENT_LOCATION, currentName), currentName, currentLatitude, currentLongitude);
        }
        for (Address address : addressList) {
            // Addresses without both coordinates are skipped, because picking a row must store a
            // latitude and a longitude.
            if (!address.hasLatitude() || !address.hasLongitude()) {
                continue;
            }
            String name;
            // getMaxAddressLineIndex returns -1 when an address has no lines. In that case the
            // name falls back to AppLocationService.placeName.
            if (address.getMaxAddressLineIndex() >= 0) {
                name = address.getAddressLine(0);
            } else {
                name = AppLocationService.placeName(address);
            }
            if (name != null && name.length() != 0) {
                addRow(name, name, address.getLatitude(), address.getLongitude());
            }
        }
        // The adapter is notified only once all four lists are rebuilt, so the list is never drawn
        // from lists of different lengths.
        adapter.notifyDataSetChanged();
    }

    private void addRow(String label, String name, double latitude, double longitude) {
        labels.add(label);
        names.add(name);
        latitudes.add(latitude);
        longitudes.add(longitude);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // PostHelpActivity parses the coordinates with Double.valueOf, so they are stored as
        // plain double text.
        AmuletUserHelper.getInstance().setuserLocation(this, names.get(position));
        // position indexes the parallel lists directly, because the rows in labels are in the same
        // order. String.valueOf gives plain double text, for example "12.5".
        AmuletUserHelper.getInstance().setLatLong(this, String.valueOf(latitudes.get(position)),
                String.valueOf(longitudes.get(position)));
        finish();
    }
}
