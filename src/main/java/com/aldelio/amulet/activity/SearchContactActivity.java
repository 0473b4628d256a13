/*
 * Lets the user pick a phone number from the device contacts. onCreate queries the contacts
 * provider's phone table once, sorted by name, and binds the cursor to a two-line list. A tap
 * reads the name and number from the tapped row and hands them back to the caller as the result.
 * The adapter owns the cursor from onCreate until onDestroy closes it.
 */
package com.aldelio.amulet.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.aldelio.amulet.R;
import com.aldelio.amulet.utility.MenuNavIcon;

/**
 * Contact picker for ShareContactFragment: lists the device's contacts that have a phone number,
 * one row per number. Picking a row returns RESULT_OK with the String extras "username" and
 * "phone".
 */
public class SearchContactActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Keys the caller uses to read the picked contact from the result Intent.
     */
    public static final String EXTRA_USERNAME = "username";
    public static final String EXTRA_PHONE = "phone";

    /**
     * The _ID column is needed because a cursor adapter requires a column named "_id". The other
     * two columns fill the two text lines of each row.
     */
    private static final String[] PROJECTION = new String[]{
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER
    };

    Toolbar toolbar;
    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_contact);
        initToolBar();

        // With no selection every phone row is returned, so a contact with two numbers shows up as
        // two rows, and a contact with no number does not appear.
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                PROJECTION, null, null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");

        // Flags 0 registers no content observer, so the list does not change if contacts are
        // edited while this screen is open.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER},
                new int[]{android.R.id.text1, android.R.id.text2}, 0);

        ListView contactList = (ListView) findViewById(R.id.contact_list);
        contactList.setAdapter(adapter);
        contactList.setOnItemClickListener(this);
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
        txtTitle.setText(" Contacts");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // For a cursor adapter, getItem returns the shared cursor moved to that position, so the
        // reads below come from the tapped row.
        Cursor cursor = (Cursor) adapter.getItem(position);
        Intent data = new Intent();
        data.putExtra(EXTRA_USERNAME, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
        data.putExtra(EXTRA_PHONE, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
        // RESULT_OK is only set on a pick. Leaving through the toolbar finishes with no result
        // set.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Closes the contacts cursor.
        adapter.changeCursor(null);
        super.onDestroy();
    }
}
