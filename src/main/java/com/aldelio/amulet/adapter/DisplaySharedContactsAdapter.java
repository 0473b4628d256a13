/*
 * Lists contacts shared with the user from a cursor, one layout per row, showing who shared each
 * contact, its name and its phone number. Columns are read by index: 0 is the sharer's name, 1 the
 * contact name and 2 the phone. Each row has two buttons. One places a call to the phone, and the
 * other opens the system contact screen prefilled with the name and phone so the contact can be
 * saved.
 */
package com.aldelio.amulet.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldelio.amulet.R;
import com.aldelio.amulet.utility.Utility;

import java.util.HashMap;
import java.util.Map;

public class DisplaySharedContactsAdapter extends CursorAdapter {

    // Log messages format
    public static final String LOG_TAG = DisplaySharedContactsAdapter.class
            .getSimpleName();

    // Message layout types
    private final int MESSAGE_BG_GREEN = 0;
    private final int MESSAGE_BG_BLUE = 1;

    public DisplaySharedContactsAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    @Override
    public int getItemViewType(int position) {
        // Even positions map to 0 and odd positions to 1. For example, position 3 gives 3 % 2 = 1,
        // which is MESSAGE_BG_BLUE.
        return position % 2 == 0 ? MESSAGE_BG_GREEN : MESSAGE_BG_BLUE;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup parent) {

        // Every row inflates this same layout whatever type it is given.
        int layoutId = R.layout.list_shared_contact_item_view1;
        View view = LayoutInflater.from(context).inflate(layoutId, parent,
                false);

        Log.d(LOG_TAG, "----- Creating new View");

        return view;
    }

    /**
     * Bind the data from the Cursor to the view
     */

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {

        TextView messageView = (TextView) view.findViewById(R.id.text_info);

        // set Roboto Regular
        messageView
                .setTypeface(Utility.fontTypeRobotoRegular(context));

        TextView contactNameView = (TextView) view
                .findViewById(R.id.text_contact_name);
        // set Roboto Medium
        contactNameView.setTypeface(Utility.fontTypeRobotoMedium(context));

        TextView emailPhoneView = (TextView) view
                .findViewById(R.id.text_email_phone);

        emailPhoneView.setTypeface(Utility.fontTypeRobotoMedium(context));

        // set Roboto Regular

        TextView tv_contact = (TextView) view.findViewById(R.id.tv_contact);
        tv_contact.setTypeface(Utility.fontTypeRobotoRegular(context));
        TextView tv_call = (TextView) view.findViewById(R.id.tv_call);
        tv_call.setTypeface(Utility
                .fontTypeRobotoRegular(context));

        ImageView callContactButton = (ImageView) view
                .findViewById(R.id.image_call_contact);

        ImageView saveContactButton = (ImageView) view
                .findViewById(R.id.image_save_contact);

        final String userName = cursor.getString(0);
        messageView.setText(String.format("Shared By %s", userName));

        final String contactName = cursor.getString(1);
        contactNameView.setText(contactName);

        final Map<String, String> contactInfo = new HashMap<>();
        contactInfo.put("name", contactName);
        contactInfo.put("phone", cursor.getString(2));

        emailPhoneView.setText(cursor.getString(2));

        // The phone number is stored on the button, and the listener reads the tag at click time,
        // so it dials whatever number was bound last.
        callContactButton.setTag(cursor.getString(2));

        Log.d(LOG_TAG, "number to be called : " + cursor.getString(2));

        callContactButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // ACTION_CALL places the call directly rather than opening the dialer, which
                // Android permits only when the app holds the call permission.
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                Log.d(LOG_TAG, "calling number : " + v.getTag());
                callIntent.setData(Uri.parse("tel:" + v.getTag()));
                context.startActivity(callIntent);
            }
        });

        // The name and phone map is kept on the button and read back in the listener with an
        // unchecked cast.
        saveContactButton.setTag(contactInfo);

        saveContactButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                @SuppressWarnings("unchecked")
                Map<String, String> contact = (Map<String, String>) v.getTag();

                // SHOW_OR_CREATE_CONTACT with a tel: address shows an existing contact with that
                // number. With EXTRA_FORCE_CREATE set and no match, it goes straight to creating
                // one, prefilled with the name.
                Intent intent = new Intent(
                        ContactsContract.Intents.SHOW_OR_CREATE_CONTACT,
                        Uri.parse("tel:" + contact.get("phone")));

                intent.putExtra(
                        ContactsContract.Intents.EXTRA_FORCE_CREATE, true);

                intent.putExtra(ContactsContract.Intents.Insert.NAME,
                        contact.get("name"));

                context.startActivity(intent);

            }
        });
    }
}
