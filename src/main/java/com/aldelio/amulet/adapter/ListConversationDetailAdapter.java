/*
 * Binds one conversation's messages from a cursor into chat rows. newView inflates a single layout
 * that holds both a current-user bubble and an other-party bubble, and stores a
 * ConversationDetailViewHolder in the view's tag. bindView then compares each row's sender id with
 * the stored user's id, shows one bubble, hides the other, and fills in its name, message, time
 * and avatar. The current user's avatar comes from AmuletUserHelper, while every other sender gets
 * the one image URL given to the constructor.
 */
package com.aldelio.amulet.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.aldelio.amulet.R;
import com.aldelio.amulet.data.AmuletUserHelper;
import com.aldelio.amulet.manager.ConversationManager;
import com.aldelio.amulet.utility.ConversationDetailViewHolder;
import com.aldelio.amulet.utility.Utility;

import de.hdodenhof.circleimageview.CircleImageView;

public class ListConversationDetailAdapter extends CursorAdapter {

    private final static String LOG_TAG = ListConversationDetailAdapter.class.getSimpleName();
    private String resUserImage = "";
    private Context adapterContext;

    /**
     * responseUserImage is the avatar shown on every row not sent by the current user.
     * adapterContext is kept for getItemViewType, which gets no context argument.
     */
    public ListConversationDetailAdapter(final Context context, Cursor cursor, int flags, final String responseUserImage) {
        super(context, cursor, flags);
        adapterContext = context;
        this.resUserImage = responseUserImage;

    }

    /**
     * Both sender cases share one inflated layout and are told apart only by visibility in
     * bindView.
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        Log.e(LOG_TAG, "----- cursor.getPosition() " + cursor.getPosition());

        int layoutId = R.layout.item_chat_final;

        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        ConversationDetailViewHolder viewHolder = new ConversationDetailViewHolder(view);

        view.setTag(viewHolder);

        Log.e(LOG_TAG, "----- Creating new View for conversation");

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ConversationDetailViewHolder viewHolder = (ConversationDetailViewHolder) view.getTag();
        long senderId = cursor.getLong(ConversationManager.COL_SENDER_ID);

        // A row belongs to the current user when its sender id equals the id of the user returned
        // by AmuletUserHelper, which is read again on each bind.
        if (senderId == AmuletUserHelper.getInstance().getUser(context).getUserid()) {
            String userImage = AmuletUserHelper.getInstance().getUser(context).getImageUrl();

            // Both bubbles are set each time because a recycled view may last have shown the other
            // sender's bubble, and setting only one could leave both visible.
            viewHolder.owner_chat_layout.setVisibility(View.VISIBLE);
            viewHolder.other_user_chat_layout.setVisibility(View.GONE);

            TextView userName = (TextView) view.findViewById(R.id.sender_name);
            TextView conversationMessage = (TextView) view.findViewById(R.id.conversation_message);
            TextView messageTime = (TextView) view.findViewById(R.id.created_date);
            CircleImageView userImg = (CircleImageView) view.findViewById(R.id.image_user);

            Utility.picassoProfileImage(context, userImage, userImg);
            // The sender name is filled in but kept hidden, here and in the other branch.
            userName.setVisibility(View.GONE);
            userName.setText(cursor.getString(ConversationManager.COL_SENDER_NAME));
            conversationMessage.setText(cursor.getString(ConversationManager.COL_MESSAGE));
            // Linkify runs after setText because it scans the text currently in the view; URLs,
            // e-mail addresses, phone numbers and map addresses become links.
            Linkify.addLinks(conversationMessage,Linkify.ALL );
            messageTime.setText(Utility.getReadableDateString(cursor.getLong(ConversationManager.COL_DETAIL_CREATED_DATE)));

        } else {

            viewHolder.owner_chat_layout.setVisibility(View.GONE);
            viewHolder.other_user_chat_layout.setVisibility(View.VISIBLE);

            TextView userName = (TextView) view.findViewById(R.id.sender_name1);
            TextView conversationMessage = (TextView) view.findViewById(R.id.conversation_message1);
            TextView messageTime = (TextView) view.findViewById(R.id.created_date1);
            userName.setVisibility(View.GONE);

            CircleImageView otherUserImg = (CircleImageView) view.findViewById(R.id.image_user21);
            // The other party's avatar is the constructor's URL, not a cursor column.
            Utility.picassoProfileImage(context, resUserImage, otherUserImg);

            userName.setText(cursor.getString(ConversationManager.COL_SENDER_NAME));
            conversationMessage.setText(cursor.getString(ConversationManager.COL_MESSAGE));
            Linkify.addLinks(conversationMessage,Linkify.ALL );
            messageTime.setText(Utility.getReadableDateString(cursor.getLong(ConversationManager.COL_DETAIL_CREATED_DATE)));
        }
    }

    @Override
    public int getItemViewType(int position) {
        Cursor cursor = (Cursor) getItem(position);

        int viewType;

        // The sender_id column is read as a string and compared with the user id turned into a
        // string, so a stored 42 matches user id 42L. The current user's rows give 0 and all
        // others give 1.
        if (cursor.getString(cursor.getColumnIndexOrThrow("sender_id"))
                .equals(String.valueOf(AmuletUserHelper.getInstance().getUser(adapterContext).getUserid()))) {
            Log.e(LOG_TAG, "ConversationDetail.VIEW_TYPE_OWNER");
            viewType = 0;
        } else {
            Log.e(LOG_TAG, "ConversationDetail.VIEW_TYPE_NOT_OWNER");

            viewType = 1;
        }
        return viewType;
    }

}
