/*
 * Shows a list of ActivityListData in one row layout, tagging each new row with a
 * RequestActivityListViewHolder and refilling that holder on every getView. The adapter keeps its
 * own listData reference, which getCount, getItem and getItemId read and setItemList replaces.
 */
package com.aldelio.amulet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.aldelio.amulet.R;
import com.aldelio.amulet.model.ActivityListData;
import com.aldelio.amulet.utility.RequestActivityListViewHolder;
import com.aldelio.amulet.utility.Utility;

import java.util.List;

public class DisplayRequestActivityAdapter extends ArrayAdapter<ActivityListData> {

    public static String LOG_TAG = DisplayRequestActivityAdapter.class.getSimpleName();

    private final Context context;
    private List<ActivityListData> listData;

    public DisplayRequestActivityAdapter(Context context, int resource, List<ActivityListData> objects) {
        super(context, resource, objects);

        this.context = context;
        // The same list is also handed to ArrayAdapter, but the overrides below read only this
        // field.
        this.listData = objects;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are requested for it.
        return listData != null ? listData.size() : 0;
    }

    @Override
    public ActivityListData getItem(int position) {
        return listData != null ? listData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the element's hashCode, not from its position.
        return listData != null ? listData.get(position).hashCode() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        int resourceId = R.layout.request_activity_list_item_view;
        // Inflates and tags a row only when no recycled view is given; a reused row already
        // carries its holder.
        if(rowView == null) {
            rowView = LayoutInflater.from(context).inflate(resourceId, parent, false);
            RequestActivityListViewHolder viewHolder = new RequestActivityListViewHolder(rowView);
            rowView.setTag(viewHolder);
        }


            // Get the view holder.
            RequestActivityListViewHolder holder = (RequestActivityListViewHolder) rowView.getTag();
            // Set the data.
            ActivityListData data = listData.get(position);
                holder.activityIcon.setImageResource(data.getActivityIcon());
            // The icon resource is set and the view is then hidden, so rows show no icon.
            holder.activityIcon.setVisibility(View.GONE);
            holder.createdDt.setText(data.getCreatedDt());
            holder.activityMessage.setText(data.getActivityMessage());
            // The owner is kept on the holder, which stays reachable through the row's tag.
            holder.owner = data.getOwner();
            holder.activityMessage.setTypeface(Utility.fontTypeRobotoRegular(context));
            holder.createdDt.setTypeface(Utility.fontTypeRobotoRegular(context));
        return rowView;
    }

    public void setItemList(List<ActivityListData> data) {
        // Only replaces the reference and notifies no observers, so the list shows the new data
        // after notifyDataSetChanged is called.
        listData = data;
    }

}
