/*
 * Binds a posts cursor to a list with two row layouts, picked by whether the row's image column is
 * empty. getItemViewType chooses the layout, newView inflates it and tags it with a
 * DisplayPostViewHolder, and bindView fills the date, text and location through the
 * UserPostsFragment column indices. For image rows, bindView also loads a medium-size image that
 * opens the large size on tap.
 */
package com.aldelio.amulet.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import com.aldelio.amulet.R;
import com.aldelio.amulet.activity.UserPostsFragment;
import com.aldelio.amulet.utility.DisplayPostViewHolder;
import com.aldelio.amulet.utility.Utility;

/**
 * {@link DisplayPostsAdapter} exposes a list of posts
 * from a {@link Cursor} to a {@link android.widget.ListView}.
 */
public class DisplayPostsAdapter extends CursorAdapter {

    public final static String LOG_TAG = DisplayPostsAdapter.class.getSimpleName();

    public DisplayPostsAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }
    
    /**
     * Two types keep recycled views apart, so bindView always gets a view of the layout it was
     * created with.
     */
    @Override
    public int getViewTypeCount() {
    	// Two row types: with and without an image
    	return 2;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
    	// getItemViewType moves the cursor to this same position before reading the image column.
    	int viewType = getItemViewType(cursor.getPosition());
    	 // Choose the layout type
        View rootView;
        DisplayPostViewHolder viewHolder;
        if(viewType == DisplayPostViewHolder.VIEW_TYPE_WITHOUT_IMAGE) {
        	rootView = LayoutInflater.from(context).inflate(R.layout.list_requests_item_view_wout_image, parent, false);
        	viewHolder = new DisplayPostViewHolder(rootView, DisplayPostViewHolder.VIEW_TYPE_WITHOUT_IMAGE);
        	Log.d(LOG_TAG, "----- Creating new View WITH OUT IMAGE");
        }
        else {
	    	rootView = LayoutInflater.from(context).inflate(R.layout.list_requests_item_view, parent, false);
	    	viewHolder = new DisplayPostViewHolder(rootView, DisplayPostViewHolder.VIEW_TYPE_WITH_IMAGE);
	    	Log.d(LOG_TAG, "----- Creating new View WITH OUT IMAGE");
        }
        rootView.setTag(viewHolder);
        return rootView;
    }
    
    @Override
    public int getItemViewType(int position) {
    	Cursor cursor = (Cursor)getItem(position);
    	// Reads the image by column index; TextUtils.isEmpty treats null and "" alike, and both
    	// select the text-only layout.
    	String imageUrl = cursor.getString(UserPostsFragment.COL_POST_IMAGE);
        if( TextUtils.isEmpty(imageUrl)) {
        	// TYPE = 1 will display without image.
        	return DisplayPostViewHolder.VIEW_TYPE_WITHOUT_IMAGE;
        } else {
        	return DisplayPostViewHolder.VIEW_TYPE_WITH_IMAGE;
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Get the structure to be used -
        final DisplayPostViewHolder viewHolder = (DisplayPostViewHolder) view.getTag();

        // Get each text from the cursor
        final int postId = cursor.getInt(UserPostsFragment.COL_POST_ID);
        // Update the view holder
        final String dateString = cursor.getString(UserPostsFragment.COL_POST_CREATED_DATE);
        // The created date is shown as stored, with no formatting.
        viewHolder.dateView.setText(dateString);

        String helpText = cursor.getString(UserPostsFragment.COL_POST_TEXT);
        viewHolder.helpTextView.setText(helpText);

        final String location = cursor.getString(UserPostsFragment.COL_POST_LOCATION);
        viewHolder.locationView.setText(location);

        final String actions = cursor.getString(UserPostsFragment.COL_POST_ACTIONS);
        final String[] splitActions;
        // A null actions column becomes three empty strings; otherwise, for example, "1~2" splits
        // into ["1","2"].
        if(actions != null) {
	        splitActions = actions.split("~");
        }
        else {
        	splitActions = new String[]{"", "", ""};
        }
        // Only image-type layouts contain R.id.imageView.
        if(viewHolder.type == DisplayPostViewHolder.VIEW_TYPE_WITH_IMAGE) {
            ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
            // Get the image Url
            final String imageUrl = "http://web.helpdesk.example/showImage?imageName=" + cursor.getString(UserPostsFragment.COL_POST_IMAGE);
            String smallImageUrl = imageUrl + "&size=medium";
            Utility.displayImage(smallImageUrl, imageView);
            imageView.setOnClickListener(
            	new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						 // Requires the adapter context to be an Activity.
						 Utility.displayLargeImage(imageUrl + "&size=large", (Activity)context);
					}
				}
            );
        }
    }
}
