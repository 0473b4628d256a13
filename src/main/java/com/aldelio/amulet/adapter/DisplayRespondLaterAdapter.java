/*
 * Binds rows of a respond-later cursor into list items that show a help request's date, text,
 * location, poster name and avatar, plus an uploaded image when the row has one. The layout is
 * chosen by whether the row's image column is empty. Each row's tilde-separated action codes are
 * sorted, and up to three become labelled icons whose click handlers share a contact, dial,
 * broadcast or message. Every handler except a dial with no number first runs setRespondedItem,
 * which looks the request up by server id. If that request is synced and not yet responded, it
 * flips the row to responded and unsynced and asks RespondLaterService to post it.
 */
package com.aldelio.amulet.adapter;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.aldelio.amulet.R;
import com.aldelio.amulet.activity.PostHelpActivity;
import com.aldelio.amulet.activity.ReferContactActivity;
import com.aldelio.amulet.activity.ShareContactListFragment;
import com.aldelio.amulet.data.AmuletContract;
import com.aldelio.amulet.data.AmuletUserHelper;
import com.aldelio.amulet.model.AmuletUser;
import com.aldelio.amulet.model.ConversationHeader;
import com.aldelio.amulet.service.RespondLaterService;
import com.aldelio.amulet.utility.DisplayPostViewHolder;
import com.aldelio.amulet.utility.Utility;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DisplayRespondLaterAdapter extends CursorAdapter {
  
  // Log messages format
  public static final String LOG_TAG = DisplayRespondLaterAdapter.class
      .getSimpleName();

  public DisplayRespondLaterAdapter(Context context, Cursor c, int flags) {
    // The flags argument is not forwarded and 0 is passed, so neither auto-requery nor a content
    // observer is enabled; new data reaches the list only when the cursor is swapped or changed.
    super(context, c, 0);
  }

  @Override
  public int getViewTypeCount() {
    // Two layouts, matching the two values getItemViewType returns, so a recycled view is only
    // reused for rows that need the same layout.
    return 2;
  }

  @Override
  public View newView(final Context context, Cursor cursor, ViewGroup parent) {

    // The type is recomputed from the cursor's current position, so the inflated layout matches
    // what getItemViewType reports for this row.
    int type = getItemViewType(cursor.getPosition());
    View view;
    DisplayPostViewHolder viewHolder;
    if (type == DisplayPostViewHolder.VIEW_TYPE_WITHOUT_IMAGE) {
      view = LayoutInflater.from(context).inflate(
          R.layout.item_request_without_image, parent, false);
      viewHolder = new DisplayPostViewHolder(view, type);
      Log.e(LOG_TAG, "----- Creating new View WITH OUT IMAGE");
    } else {
      view = LayoutInflater.from(context).inflate(
          R.layout.item_request_with_image, parent, false);
      viewHolder = new DisplayPostViewHolder(view, type);
      Log.e(LOG_TAG, "----- Creating new View WITH OUT IMAGE");
    }

    // bindView reads this holder back from the tag, including the type it checks before touching
    // the uploaded-image view.
    view.setTag(viewHolder);

    return view;

  }

  @Override
  public void bindView(View view, final Context context, Cursor cursor) {
    DisplayPostViewHolder viewHolder = (DisplayPostViewHolder) view.getTag();

    // Columns are read by fixed index, so the projection order must match: 0 local id, 1 request
    // text, 4 action codes, 5 poster name, 6 owner user id, 7 image name, 8 location, 11 created
    // time, 13 server id, 14 profile image, 15 phone.
    int id = cursor.getInt(0);
    final int serverId = cursor.getInt(13);
    Log.e(LOG_TAG, serverId + " - " + id);

    Long createdTime = cursor.getLong(11);
    String date = Utility.getReadableDateString(createdTime);

    viewHolder.dateView.setText(date);
    // Typeface
    viewHolder.dateView.setTypeface(Utility.fontTypeRobotoRegular(context));

    String helpRequestText = cursor.getString(1);
    viewHolder.helpTextView.setText(helpRequestText);
    // Typeface
    viewHolder.helpTextView.setTypeface(Utility.fontTypeRobotoRegular(context));

    String location = cursor.getString(8);
    // getLocationString turns the literal "Not Available" into an empty label.
    viewHolder.locationView.setText(getLocationString(location));
    // Typeface
    viewHolder.locationView.setTypeface(Utility.fontTypeRobotoRegular(context));

    String actions = cursor.getString(4);

    final String imageName;

    // The branch uses the holder's recorded type rather than re-reading the cursor, so it always
    // matches the layout that was actually inflated; only that layout contains
    // image_user_uploaded.
    if (viewHolder.type == DisplayPostViewHolder.VIEW_TYPE_WITH_IMAGE) {

      ImageView imageViewUserUploaded = (ImageView) view
          .findViewById(R.id.image_user_uploaded);

      // Column 7 supplies the image name, and a size parameter is appended later: medium for the
      // thumbnail here, large when the thumbnail is tapped.
      imageName = "http://web.helpboard.example/showImage?imageName="
          + cursor.getString(7);

      String thumbnailURL = imageName + "&size=medium";

      // Use Picasso library to load thumbnail images asynchronously

      Utility.picassoRequestImage(context, thumbnailURL, imageViewUserUploaded);

      // The listener is replaced on every bind, so a recycled view opens the current row's image.
      // The cast requires the adapter to be built with an Activity context.
      imageViewUserUploaded.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          String largeImageUrl = imageName + "&size=large";
          Utility
              .displayLargeImage(largeImageUrl, (Activity) context);
        }
      });
    }

    viewHolder.userName.setText(cursor.getString(5));
    // Typeface
    viewHolder.userName.setTypeface(Utility.fontTypeRobotoBold(context));
    final String phoneNumber = cursor.getString(15);

    // Column 14 is trimmed before use, so it must be non-null for every row bound here.
    Utility.picassoProfileImage(context, cursor.getString(14).trim(),
        viewHolder.userImage);

    // Column 5 is passed twice, once as the owner name and once as the other user's name.
    setActions(context, viewHolder, actions, serverId, helpRequestText, location, cursor.getLong(6),
        cursor.getString(5), phoneNumber, cursor.getString(14).trim(),
        cursor.getString(5));
  }

  @Override
  public int getItemViewType(int position) {
    // Decide the type of View to show
    Cursor objectAtPostion = (Cursor) getItem(position);

    // getItem moves the adapter's cursor to the requested position and returns it, so the image
    // column is looked up by name on that same cursor.
    int columnIndexOfImage = objectAtPostion.getColumnIndex("image");
    boolean noImage = Utility.isNullOrEmpty(objectAtPostion
        .getString(columnIndexOfImage));
    // A null or empty image column selects the without-image layout; any other value selects the
    // with-image one.
    return noImage ? DisplayPostViewHolder.VIEW_TYPE_WITHOUT_IMAGE : DisplayPostViewHolder.VIEW_TYPE_WITH_IMAGE;
  }

  private void setActions(final Context context, DisplayPostViewHolder holder,
                          String actions, long serverRequestId, String request, String location,
                          long ownerUserId,
                          String ownerName, String userPhone, String otheruserImage,
                          String otherusername) {

    final String[] ACTIONS_STRING = PostHelpActivity.ACTIONS_STRING;
    // The string is split on "~" and then sorted as text, not as numbers. For example, "3~1"
    // becomes ["1","3"], while "10~2" stays ["10","2"].
    List<String> items = Arrays.asList(actions.split("~"));
    Collections.sort(items);

    // Hide all layouts before showing any
    holder.layout_action1.setVisibility(View.GONE);
    holder.layout_action2.setVisibility(View.GONE);
    holder.layout_action3.setVisibility(View.GONE);

    // Set First action

    holder.actions_1.setText(ACTIONS_STRING[Integer.parseInt(items.get(0))]);
    // Set Typeface
    holder.actions_1.setTypeface(Utility.fontTypeRobotoRegular(context));

    // Each code indexes both PostHelpActivity.ACTIONS_STRING and ACTION_IMAGES, so it must parse
    // as an integer within both arrays. An empty actions column splits into one empty item, which
    // parseInt rejects.
    holder.imageAction1
        .setImageResource(PostHelpActivity.ACTION_IMAGES[Integer.parseInt(items
            .get(0))]);

    assignClickActions(context, holder.imageAction1,
        Integer.parseInt(items.get(0)), serverRequestId, request, location,
        ownerUserId, ownerName, userPhone, otheruserImage, otherusername);

    // The first slot is always shown, because split always yields at least one item.
    holder.layout_action1.setVisibility(View.VISIBLE);

    // Set Second action
    if (items.size() > 1 && items.get(1) != null) {

      // Only the first three sorted codes get a slot. For "4~1~3~2" the slots show 1, 2 and 3, and
      // 4 is dropped.
      holder.actions_2.setText(ACTIONS_STRING[Integer.parseInt(items.get(1))]);
      // Set Typeface
      holder.actions_2.setTypeface(Utility.fontTypeRobotoRegular(context));

      holder.imageAction2
          .setImageResource(PostHelpActivity.ACTION_IMAGES[Integer
              .parseInt(items.get(1))]);
      assignClickActions(context, holder.imageAction2,
          Integer.parseInt(items.get(1)), serverRequestId, request, location,
          ownerUserId, ownerName, userPhone, otheruserImage, otherusername);

      holder.layout_action2.setVisibility(View.VISIBLE);
    }

    // Set Third action
    if (items.size() > 2 && items.get(2) != null) {
      holder.actions_3.setText(ACTIONS_STRING[Integer.parseInt(items.get(2))]);

      // Set Typeface
      holder.actions_3.setTypeface(Utility.fontTypeRobotoRegular(context));

      holder.imageAction3
          .setImageResource(PostHelpActivity.ACTION_IMAGES[Integer
              .parseInt(items.get(2))]);
      assignClickActions(context, holder.imageAction3,
          Integer.parseInt(items.get(2)), serverRequestId, request, location,
          ownerUserId, ownerName, userPhone, otheruserImage, otherusername);

      holder.layout_action3.setVisibility(View.VISIBLE);
    }

  }

  private void assignClickActions(final Context context, View view, int action,
                                  long serverRequestId, String request, String location, long ownerUserId,
                                  String ownerName, String userPhone, String otheruserImage,
                                  String otherusername) {

    // The logged-in user is fetched on each call. Ownership means column 6 equals that user's id,
    // and it decides which extras the share-contact handler sends.
    final AmuletUser user = AmuletUserHelper.getInstance().getUser(context);

    final boolean isLoggedInUserOwner;
    isLoggedInUserOwner = ownerUserId == user.getUserid() ? true : false;

    // Codes other than the four action constants set no click listener on the icon.
    switch (action) {

      case PostHelpActivity.ACTION_SHARE_CONTACT:
        setShareContactAction(context, view, serverRequestId,
            isLoggedInUserOwner);
        break;

      case PostHelpActivity.ACTION_CALL:
        setCallAction(context, view, userPhone, serverRequestId);
        break;

      case PostHelpActivity.ACTION_BROADCAST:
        setBroadcastAction(context, view, serverRequestId, request, location,
            ownerName);
        break;

      case PostHelpActivity.ACTION_MESSAGE:
        setMessageAction(context, view, serverRequestId, ownerUserId, ownerName,
            user, otheruserImage, otherusername);
        break;

      default:
        break;
    }

  }

  private void setShareContactAction(final Context context, View view,
                                     final long serverRequestId,
                                     final boolean isLoggedInUserOwner) {

    // The click marks the request responded before opening ReferContactActivity.
    view.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        setRespondedItem(context, serverRequestId);

        final AmuletUser user = AmuletUserHelper.getInstance().getUser(
            context);

        Intent contactReferIntent;

        contactReferIntent = new Intent(context, ReferContactActivity.class);

        // The owner's intent carries both the request id and the logged-in user id; anyone else's
        // carries only the request id.
        if (isLoggedInUserOwner) {
          contactReferIntent.putExtra("com.aldelio.amulet.service.extra.REQUEST_ID",
              serverRequestId);
          contactReferIntent.putExtra("com.aldelio.amulet.service.extra.USER_ID",
              user.getUserid());

        } else

          contactReferIntent.putExtra("com.aldelio.amulet.service.extra.REQUEST_ID",
              serverRequestId);

        context.startActivity(contactReferIntent);

      }
    });
  }

  private void setBroadcastAction(final Context context, final View view, final long serverRequestId,
                                  final String request, final String location, final String userName) {

    // The share text is built once at bind time. For request "Need a ride", location "Pune" and
    // name "user1", the text is "Need a ride#Pune #posted by: user1 - " followed by the request
    // page address.
    String webViewUrl = "http://web.helpboard.example/request/view/id/"
        + serverRequestId;

    String tmpLocation = getShareLocationString(location);

    final String shareString = request + tmpLocation
        + " #posted by: " + userName + " - " + webViewUrl;

    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setRespondedItem(context, serverRequestId);

        // ACTION_SEND with text/plain lets the user pick any app that accepts shared text; the
        // request id rides along as an extra.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
        sendIntent.setType("text/plain");

        long requestId = 0;
        try {
          // The extra carries the request id this row was bound with.
          requestId = serverRequestId;

        } catch (Exception e) {
          e.printStackTrace();
        }
        Log.e("tagagag", "requestid " + requestId);
        sendIntent.putExtra("com.aldelio.amulet.service.extra.REQUEST_ID", requestId);

        context.startActivity(sendIntent);
      }

    });
  }

  private void setMessageAction(final Context context, View view,
                                final long serverRequestId, final long ownerId,
                                final String ownerName, final AmuletUser user,
                                String otheruserImage, final String otherusername) {

    // The header is kept on the icon's tag. The click itself only marks the request responded and
    // shows a toast.
    ConversationHeader header = new ConversationHeader(serverRequestId,
        ownerId, ownerName, user.getUserid(), user.getName());

    view.setTag(header);

    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setRespondedItem(context, serverRequestId);

        Toast.makeText(context, "Chat Feature Under Construction", Toast.LENGTH_SHORT).show();
      }

    });
  }

  private void setCallAction(final Context context, View view,
                             final String number, final long serverRequestId) {
    view.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // With no number, the handler returns before setRespondedItem, so the item stays
        // unresponded.
        if (Utility.isNullOrEmpty(number)) {
          Toast
              .makeText(
                  context,
                  "User has removed the phone number. Please use other actions to contact.",
                  Toast.LENGTH_SHORT).show();
          return;
        }
        setRespondedItem(context, serverRequestId);
        Intent callIntent = new Intent();
        // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to
        // the user.
        callIntent.setAction(Intent.ACTION_DIAL);
        String uri = "tel:" + number.trim();
        callIntent.setData(Uri.parse(uri));

        context.startActivity(callIntent);
      }
    });
  }

  /**
   * This overload opens ShareContactListFragment for the request in R.id.container of the hosting
   * Activity, and adds it to the back stack so Back returns to the list.
   */
  private void setShareContactAction(final Context context, Button shareContactButton,
                                     final long serverRequestId, final AmuletUser user) {
    shareContactButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Fragment newInstance = ShareContactListFragment.newInstance(
            serverRequestId, user.getUserid());
        FragmentTransaction ft = ((Activity) context).getFragmentManager()
            .beginTransaction();
        ft.replace(R.id.container, newInstance);
        ft.addToBackStack(null);
        ft.commit();
      }
    });
  }

  /**
   * Utility functions
   */

  private String getShareLocationString(String location) {
    String tmpLocation = getLocationString(location);
    // The "#" prefix is added only when a location remains, so "Not Available" or an empty
    // location adds nothing to the share text.
    return Utility.isNullOrEmpty(tmpLocation) ? "" : ("#" + tmpLocation);
  }

  private String getLocationString(String location) {
    // The comparison ignores case, and a null location is returned unchanged as null.
    return "Not Available".equalsIgnoreCase(location) ? "" : location;
  }


  private void setRespondedItem(final Context context, final long serverRequestId) {
    Log.e(LOG_TAG, "setRespondedItem " + serverRequestId);
    // The query filters on server_id, so a request whose local row is gone returns no row.
    Cursor respond = getDataUsingQuery(context, String.valueOf(serverRequestId));
    if (respond != null) {
      // If no row matched, moveToFirst fails and the getString calls throw. The catch logs that,
      // and the check after it closes the cursor.
      respond.moveToFirst();
      // Mark a not yet responded, synced item as responded and post it to the server
      try {
        // Status columns are read through AmuletContract index constants and parsed as integers.
        // Only a row that is both not responded and already synced is changed, so a repeated click
        // does nothing.
        if (Integer.parseInt(respond.getString(AmuletContract.UserRespondLater.IS_RESPONDED)) == AmuletContract.UserRespondLater.RESPONDED_NO
            && Integer.parseInt(respond.getString(AmuletContract.UserRespondLater.SYNCED)) == AmuletContract.UserRespondLater.SYNCED_YES) {

          Log.e(LOG_TAG, "RESPONDED \n" +
              ":serverId " + respond.getString(AmuletContract.UserRespondLater.SERVER_ID));

          // Both flags are written in one update matched on server_id: responded becomes yes and
          // synced goes back to no.
          ContentValues valuesSync = new ContentValues();
          valuesSync.put("synced", AmuletContract.UserRespondLater.SYNCED_NO);
          valuesSync.put("is_responded", AmuletContract.UserRespondLater.RESPONDED_YES);

          String selection = "server_id"
              + " = ?";

          String[] selectionArgs = {respond.getString(AmuletContract.UserRespondLater.SERVER_ID)};
          int respLaterUpdated = context.getContentResolver()
              .update(
                  AmuletContract.UserRespondLater
                      .buildResLaterUriForSync(),
                  valuesSync, selection, selectionArgs);

          Log.e(LOG_TAG, "RESPONDED \n:UPDATED " + respLaterUpdated);
          Log.e(LOG_TAG, "RESPONDED \n serverId " + respond.getString(AmuletContract.UserRespondLater.SERVER_ID) + "\nis responded " + respond.getString(AmuletContract.UserRespondLater.IS_RESPONDED) + "is synced " + respond.getString(AmuletContract.UserRespondLater.SYNCED));
          // The server id is handed to RespondLaterService, which does the posting.
          RespondLaterService.postRespondedItemToServer(
              context, respond.getString(AmuletContract.UserRespondLater.SERVER_ID));
          respond.close();
        } else
          respond.close();

      } catch (Exception e) {
        e.printStackTrace();
      }
      // This closes the cursor when an exception skipped the close inside the try.
      if (!(respond == null || respond.isClosed()))
        respond.close();
    } else {
      Log.e(LOG_TAG, "already deleted,so null ");
    }

  }

  private Cursor getDataUsingQuery(Context context, String res_laterId) {
    Log.e(LOG_TAG, "getting data for id :  " + res_laterId);

    // The server id is concatenated into the selection, and no selection arguments are passed.
    String selection = "server_id"
        + " = " + res_laterId;
    return context.getContentResolver().query(AmuletContract.UserRespondLater.CONTENT_URI, null, selection, null, null);
  }
}
