/*
 * Looks up the views of one conversation list row once from its root view, so the row can be
 * rebound without calling findViewById again.
 */
package com.aldelio.amulet.utility;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldelio.amulet.R;

public class ConversationViewHolder {

    public final TextView userName;
    public final TextView lastUpdatedDate;
    public final TextView lastMessage;
    public final ImageView responseUserImage;

    public ConversationViewHolder(View rootView) {
        this.userName = (TextView) rootView.findViewById(R.id.user_name);
        this.lastUpdatedDate = (TextView) rootView.findViewById(R.id.last_updated_date);
        this.responseUserImage=(ImageView)rootView.findViewById(R.id.image_response_user);
        this.lastMessage=(TextView) rootView.findViewById(R.id.last_message);
    }
}
