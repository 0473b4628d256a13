/*
 * Looks up a help request's text in the local posts table by its server id, using the posts
 * screen's projection and column index.
 */
package com.aldelio.amulet.manager;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.aldelio.amulet.activity.UserPostsFragment;
import com.aldelio.amulet.data.AmuletContract;

public class HelpRequestManager {

    /**
     * Returns the post text of the first matching row, or null when no post has that server id.
     */
    public String getHelpRequest(Context context, long requestId){
        String helpRequestText = null;
        Uri uriHelpRequest = AmuletContract.UserPostEntry.buildPostsUriWithServerId(requestId);
        Cursor helpReqCursor = context.getContentResolver().query(uriHelpRequest,
                UserPostsFragment.POST_COLUMNS,
                null,
                null,
                null);
        if (helpReqCursor.moveToNext()) {
            helpRequestText = helpReqCursor.getString(UserPostsFragment.COL_POST_TEXT);
        }
        helpReqCursor.close();
        return helpRequestText;
    }
}
