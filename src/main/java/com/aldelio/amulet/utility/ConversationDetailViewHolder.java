/*
 * Looks up the views of one conversation-detail row once from its root view, so a holder can stay
 * with the row and be rebound without repeated lookups.
 */
package com.aldelio.amulet.utility;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldelio.amulet.R;

public class ConversationDetailViewHolder {

    public final TextView senderName;
    public final TextView conversationMessage;
    public final TextView createdDate;
    public final LinearLayout other_user_chat_layout;
    public final RelativeLayout owner_chat_layout;
    /**
     * Not set by the constructor; it stays 0 until the code using the holder assigns it.
     */
    public int type;

    /**
     * findViewById returns null for any id the inflated layout lacks, and that field is then null.
     */
    public ConversationDetailViewHolder(View rootView) {
        this.senderName = (TextView) rootView.findViewById(R.id.sender_name);
        this.conversationMessage = (TextView) rootView.findViewById(R.id.conversation_message);
        this.createdDate=(TextView) rootView.findViewById(R.id.created_date);
        this.other_user_chat_layout =(LinearLayout)rootView.findViewById(R.id.other_user_chat_layout);
        this.owner_chat_layout =(RelativeLayout)rootView.findViewById(R.id.owner_chat_layout);
    }
}
