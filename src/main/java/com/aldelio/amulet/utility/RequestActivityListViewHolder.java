/*
 * Looks up the icon, message and date views of one request activity row once from its root view.
 */
package com.aldelio.amulet.utility;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldelio.amulet.R;

public class RequestActivityListViewHolder {
    public ImageView activityIcon;
    public TextView activityMessage;
    public TextView createdDt;
    /**
     * Not set by the constructor; it stays 0 until the code filling the row assigns it.
     */
    public long owner;

    public RequestActivityListViewHolder(View rootView) {
        this.activityIcon=(ImageView)rootView.findViewById(R.id.image_action_icon);
        this.activityMessage=(TextView) rootView.findViewById(R.id.text_activity_message);
        this.createdDt=(TextView) rootView.findViewById(R.id.text_created_dt);
    }

}
