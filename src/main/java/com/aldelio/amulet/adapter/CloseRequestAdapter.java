/*
 * Shows the users who responded to a request as list rows. Each row is inflated from
 * item_close_request and its name and location are filled in from a RespondedUsers item. The list
 * passed in is both handed to ArrayAdapter and kept in listData. getCount, getItem and getView all
 * read listData, so a null list yields an empty list view.
 */
package com.aldelio.amulet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.aldelio.amulet.R;
import com.aldelio.amulet.retro.model_item.RespondedUsers;
import com.aldelio.amulet.utility.Utility;

import java.util.List;

/**
 * Rows of the users who responded to a request, on the close-request screen. The row layout's
 * card_view2, username and text_location are recoloured by the screen when a row is picked.
 */
public class CloseRequestAdapter extends ArrayAdapter<RespondedUsers> {

    private final Context context;
    /**
     * This is the same list object given to the superclass. It may be null, and then the adapter
     * reports no rows.
     */
    private List<RespondedUsers> listData;

    public CloseRequestAdapter(Context context, List<RespondedUsers> objects) {
        super(context, R.layout.item_close_request, objects);

        this.context = context;
        this.listData = objects;
    }

    @Override
    public int getCount() {
        // When listData is null the count is zero, so the list view never calls getView with a
        // position.
        return listData != null ? listData.size() : 0;
    }

    @Override
    public RespondedUsers getItem(int position) {
        return listData != null ? listData.get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // Rows are recycled. A view is inflated, and its ViewHolder looks up the text views, only
        // when no convertView is passed in. Recycled rows reuse the holder stored in the tag.
        if (rowView == null) {
            rowView = LayoutInflater.from(context).inflate(R.layout.item_close_request, parent, false);
            rowView.setTag(new ViewHolder(rowView));
        }

        ViewHolder holder = (ViewHolder) rowView.getTag();
        // The row reads listData directly rather than through getItem. Text and typefaces are set
        // again on every bind, so a recycled row never keeps a previous user's values.
        RespondedUsers data = listData.get(position);
        holder.userName.setText(Utility.getBlankIfNull(data.getUserName()));
        holder.location.setText(Utility.getBlankIfNull(data.getLocation()));
        holder.userName.setTypeface(Utility.fontTypeRobotoMedium(context));
        holder.location.setTypeface(Utility.fontTypeRobotoRegular(context));
        return rowView;
    }

    /**
     * The holder is static, so it keeps no reference to the adapter, only to the two text views of
     * one row.
     */
    private static class ViewHolder {
        TextView userName;
        TextView location;

        ViewHolder(View rootView) {
            userName = (TextView) rootView.findViewById(R.id.username);
            location = (TextView) rootView.findViewById(R.id.text_location);
        }
    }
}
