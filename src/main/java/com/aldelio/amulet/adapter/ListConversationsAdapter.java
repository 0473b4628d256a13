/*
 * Fills each conversation row from a cursor with the other user's name, last-updated date, avatar
 * and last message. newView inflates conversation_item and stores a ConversationViewHolder in the
 * view's tag. bindView reads columns by the fixed indexes in ConversationManager and applies the
 * Roboto Regular typeface from Utility to each text field.
 */
package com.aldelio.amulet.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.squareup.picasso.Picasso;
import com.aldelio.amulet.R;
import com.aldelio.amulet.manager.ConversationManager;
import com.aldelio.amulet.utility.ConversationViewHolder;
import com.aldelio.amulet.utility.Utility;

public class ListConversationsAdapter extends CursorAdapter {

    private final static String LOG_TAG = ListConversationsAdapter.class.getSimpleName();

    public ListConversationsAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }

    /**
     * Every row uses the same conversation_item layout.
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        int layoutId = R.layout.conversation_item;
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        ConversationViewHolder viewHolder = new ConversationViewHolder(view);
        view.setTag(viewHolder);

        Log.e(LOG_TAG, "----- Creating new View for conversation");
        Log.e("CHAT",  "----- Creating new View for conversation");

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // Each field is written on every bind, since the view may be recycled from another
        // conversation.
        ConversationViewHolder viewHolder = (ConversationViewHolder) view.getTag();
        viewHolder.userName.setText(cursor.getString(ConversationManager.COL_RES_USER_NAME));
        viewHolder.userName.setTypeface(Utility.fontTypeRobotoRegular(context));
        // The updated-date column is read as a long and turned into display text by
        // Utility.getReadableDateString.
        String userReadableDate = Utility.getReadableDateString(cursor.getLong(ConversationManager.COL_UPDATED_DATE));
        viewHolder.lastUpdatedDate.setText(userReadableDate);
        viewHolder.lastUpdatedDate.setTypeface(Utility.fontTypeRobotoRegular(context));

        String responseUserImageUri = cursor.getString(ConversationManager.COL_RES_USER_IMAGE);

        // When the URI is null no load starts; the row's earlier load is cancelled and the default
        // image shown.
        if (responseUserImageUri != null) {
            Utility.picassoProfileImage(context, responseUserImageUri, viewHolder.responseUserImage);
        } else {
            Picasso.with(context).cancelRequest(viewHolder.responseUserImage);
            viewHolder.responseUserImage.setImageResource(R.drawable.logo_144_white_purplebg);
        }

        String lastMessage = cursor.getString(ConversationManager.COL_LAST_MSG);
        // A null or empty last message shows an empty line.
        if (!Utility.isNullOrEmpty(lastMessage)) {
            viewHolder.lastMessage.setText(lastMessage);
        } else {
            // Clearing the text explicitly stops a recycled row from keeping the previous
            // conversation's message.
            viewHolder.lastMessage.setText("");
        }
        viewHolder.lastMessage.setTypeface(Utility.fontTypeRobotoRegular(context));

    }
}
