/*
 * Lets a user compose a help request from free text, up to three ways others can help, one to
 * three comma-separated tags, an optional picture and the location stored for the user, then
 * inserts it through the content provider and opens the request list. The form lives in the nested
 * PlaceholderFragment, which the activity adds to the scroll view; on resume the fragment shows
 * the stored location and tags the location view with a map that onSubmit reads back. Taps on the
 * four action tiles go to toggleActions1, which keeps each tile's selected state in its label's
 * text colour and a 1/0 tag and tracks the selected names in actionsCount; at submit time
 * getActions1 turns those tags into a "~"-separated code string. Pictures come through
 * ImageChooserManager: chooseImage or takePicture launches it, onActivityResult hands the result
 * back, and onImageChosen shows the thumbnail and keeps its Uri in mRequest until RemoveImage
 * clears it.
 */
package com.aldelio.amulet.activity;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.kbeanie.imagechooser.api.ChooserType;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ChosenImages;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.aldelio.amulet.R;
import com.aldelio.amulet.data.AmuletContract;
import com.aldelio.amulet.data.AmuletUserHelper;
import com.aldelio.amulet.model.AmuletUser;
import com.aldelio.amulet.model.HelpRequestData;
import com.aldelio.amulet.utility.Utility;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PostHelpActivity extends BaseActivity implements
        ImageChooserListener {
    /**
     * Appended after every action code in getActions1, so the stored string always ends with a
     * separator, e.g. call plus chat gives "2~4~".
     */
    public static final String ACTION_SEPARATOR = "~";
    /**
     * Index 0 is a blank filler so the URGENCY_* constants 1 to 3 can index the labels directly.
     */
    public static final String[] URGENCY_STRING = {"", "Easy", "Urgent", "Critical"};
    /**
     * Indexed by the ACTION_* codes: 1 "Refer" is ACTION_SHARE_CONTACT, 2 "Call" is ACTION_CALL, 3
     * "Share" is ACTION_BROADCAST and 4 "Chat" is ACTION_MESSAGE; index 0 is a blank filler.
     */
    public static final String[] ACTIONS_STRING = {"", "Refer", "Call", "Share", "Chat"};
    public static final int URGENCY_EASY = 1;
    public static final int URGENCY_URGENT = 2;
    public static final int URGENCY_CRITICAL = 3;
    /**
     * These codes are what gets stored in the "actions" column; getActions1 maps the refer label
     * to 1, call to 2, share to 3 and chat to 4.
     */
    public static final int ACTION_SHARE_CONTACT = 1;
    public static final int ACTION_CALL = 2;
    public static final int ACTION_BROADCAST = 3;
    public static final int ACTION_MESSAGE = 4;
    /**
     * Cap of three selected actions; toggleActions1 applies the same cap by comparing
     * actionsCount.size() with the literal 3.
     */
    public static final int MAX_SELECTABLE_ACTIONS = 3;
    public static final String LOG_TAG = PostHelpActivity.class.getSimpleName();
    /**
     * Keys of the map that the fragment's setTagLocation2 stores as the location view's tag and
     * that onSubmit reads back.
     */
    public static final String TAG_KEY_LOCATION = "location";
    public static final String TAG_KEY_LATITUDE = "latitude";
    public static final String TAG_KEY_LONGITUDE = "longitude";
    protected static final int REQUEST_PICK_IMAGE = 20;
    private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
    /**
     * Icon per action code, in the same order as ACTIONS_STRING; index 0 holds -1 as a filler
     * because no action has code 0.
     */
    public static final Integer[] ACTION_IMAGES = {-1, R.drawable.man, R.drawable.request_listing_call_ic,
            R.drawable.request_listing_share_ic, R.drawable.request_listing_chat_ic};
    /**
     * The only type value for which getOutputMediaFile builds a file; any other value makes it
     * return null.
     */
    private static final int MEDIA_TYPE_CAMERA_IMAGE = 1;
    private static final String TAG = "ICA";

    /**
     * Path returned by ImageChooserManager.choose(); reinitializeImageChooser hands it back to a
     * rebuilt manager.
     */
    private String filePath;
    /**
     * Chooser kind of the last launch, set by chooseImage or takePicture and reused when the
     * manager has to be rebuilt.
     */
    private int chooserType;
    /**
     * Becomes true once onImageChosen has run; the three path fields below are filled in at the
     * same moment.
     */
    private boolean isActivityResultOver = false;
    private String originalFilePath;
    private String thumbnailFilePath;
    private String thumbnailSmallFilePath;
    private ImageChooserManager imageChooserManager;
    private ImageView imageViewThumbnail;
    private ImageView imageViewThumbSmall;
    private Uri fileUri;
    private EditText textView;
    private TextView textViewFile;
    private TextView locationView;
    private EditText text_add_tags;
    /**
     * Carries the Uri of the attached picture: setImageToDisplay sets it, RemoveImage clears it,
     * and onSubmit adds an "image" column only when it is non-null.
     */
    private HelpRequestData mRequest;
    /**
     * Names ("call", "chat", "refer", "share") of the currently selected action tiles, in the
     * order they were picked; its size decides whether another tile may be selected.
     */
    List<String> actionsCount;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_help);


        Log.e("ANDROCID ", "PostHelpActivity");
        // The fragment is added only on a fresh start; on recreation the fragment manager restores
        // the one already added, so adding it again would stack a second form.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.scrollView_post_help, new PlaceholderFragment())
                    .commit();
        }
        // Starts with no image attached, so onSubmit omits the image column until a picture is
        // chosen.
        mRequest = new HelpRequestData();

        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimaryDark)));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeAsUpIndicator(R.drawable.back);
        getActionBar().hide();
        // Must exist before any tile click, because toggleActions1 calls actionsCount.size()
        // before any null check.
        actionsCount = new ArrayList<String>();

    }


    /**
     * Returning true makes the post_help menu show whenever an action bar is visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.post_help, menu);
        return true;
    }

    /**
     * Home pops one fragment back-stack entry if there is one and otherwise finishes; feedback
     * opens the inherited mDoorbellDialog tagged with this activity's name; anything else goes to
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retValue = false;
        // Handle item selection
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            if (getFragmentManager().getBackStackEntryCount() > 0) {
                getFragmentManager().popBackStack();
                retValue = true;
            } else {
                finish();
                retValue = true;
            }
        } else if (id == R.id.action_feedback) {
            // retValue stays false on this branch, so the selection is reported as not consumed
            // even though the dialog is shown.
            mDoorbellDialog.addProperty("activityName", PostHelpActivity.class.getSimpleName());
            mDoorbellDialog.show();
        } else {
            retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    /**
     * Marks the clicked view as checked in its parent group; the view's direct parent must be a
     * RadioGroup or the cast throws ClassCastException.
     */
    private void onToggle(View view) {
        RadioGroup radioGroup = (RadioGroup) view.getParent();
        radioGroup.check(view.getId());

    }

    /**
     * Click handler for the four action tiles (action1 call, action2 chat, action3 refer, action4
     * share). A tile counts as selected when its label's text colour is colorBlack; selecting sets
     * the label tag to 1 and adds a name to actionsCount, deselecting sets 0 and removes it. After
     * every toggle the submit button is set to btn_back if any label is black and to
     * act_later_faded otherwise; the call tile additionally requires non-empty tags text.
     */
    public void toggleActions1(View view) {
        LinearLayout action1_layput = (LinearLayout) findViewById(R.id.action1);
        ImageView iv_phone = (ImageView) findViewById(R.id.iv_phone);
        TextView tv_call = (TextView) findViewById(R.id.tv_call);
        tv_call.setTypeface(Utility.fontTypeRobotoRegular(getApplicationContext()));

        LinearLayout action2_layput = (LinearLayout) findViewById(R.id.action2);
        ImageView iv_chat = (ImageView) findViewById(R.id.iv_chat);
        TextView tv_chat = (TextView) findViewById(R.id.tv_chat);
        tv_chat.setTypeface(Utility.fontTypeRobotoRegular(getApplicationContext()));

        LinearLayout action3_layput = (LinearLayout) findViewById(R.id.action3);
        ImageView iv_refer = (ImageView) findViewById(R.id.iv_refer);
        TextView tv_refer = (TextView) findViewById(R.id.tv_refer);
        tv_refer.setTypeface(Utility.fontTypeRobotoRegular(getApplicationContext()));

        LinearLayout action4_layput = (LinearLayout) findViewById(R.id.action4);
        ImageView iv_share = (ImageView) findViewById(R.id.iv_share);
        TextView tv_share = (TextView) findViewById(R.id.tv_share);
        tv_share.setTypeface(Utility.fontTypeRobotoRegular(getApplicationContext()));

        // Local lookup that hides the field of the same name; only the call tile reads it.
        EditText text_add_tags = (EditText) findViewById(R.id.text_add_tags);

        Button send_submit = (Button) findViewById(R.id.send_submit);

        Log.e("count all xx", "a " + actionsCount.size());

        switch (view.getId()) {
            case R.id.action1:
                // With more than three names held, the click only logs and the tile keeps its
                // state; the button refresh below still runs.
                if (actionsCount != null && actionsCount.size() > 3) {

                    Log.e("count all 11", "actionsSelected " + actionsCount);
                } else {
                    // phone number is empty / null
                    AmuletUser user = AmuletUserHelper.getInstance().getUser(PostHelpActivity.this);

                    if (Utility.isNullOrEmpty(user.getPhoneNumber()) || !user.isPhoneVerified()) {
                        // Untitled popup_ok dialog, centred horizontally, whose single button only
                        // dismisses it; the same pattern is used for every popup in this class.
                        final Dialog dialog = new Dialog(this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.popup_ok);
                        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();

                        wmlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER;
                        wmlp.y = 20;   //y position
                        TextView popuptxt = (TextView) dialog.findViewById(R.id.popuptxt);
                        Button btn_no = (Button) dialog.findViewById(R.id.btn_no);
                        popuptxt.setText("Please fill in phone number in the profile to select this action");
                        btn_no.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    } else {

                        // A label that isn't black is unselected, so this click selects it, unless
                        // three actions are already held; e.g. with chat, refer and share
                        // selected, tapping call changes nothing.
                        if (tv_call.getCurrentTextColor() != getResources().getColor(R.color.colorBlack)) {
                            // Empty branch: a fourth selection is silently ignored.
                            if (actionsCount != null && actionsCount.size() == 3) {
                            } else {
                                //green
                                Log.e("test_case", "call green");
                                action1_layput.setBackgroundResource(R.drawable.actions_back);
                                iv_phone.setBackgroundResource(R.drawable.request_listing_call_ic);
                                tv_call.setTextColor(getResources().getColor(R.color.colorBlack));
                                // The Integer tag is what getActions1 reads; 1 includes this
                                // action in the submitted string.
                                tv_call.setTag(1);
                                actionsCount.add("call");
                            }

                        } else {
                            //gray
                            Log.e("test_case", "call gray");
                            action1_layput.setBackgroundResource(R.drawable.actions_back);
                            iv_phone.setBackgroundResource(R.drawable.phone_gray);
                            tv_call.setTextColor(getResources().getColor(R.color.icon_color));
                            tv_call.setTag(0);
                            actionsCount.remove("call");
                        }
                        Log.e("count all 111", "actionsSelected " + actionsCount);

                    }
                }
                // Of the four tiles, only the call branch also needs tags text: the button becomes
                // btn_back only when some label is black and the trimmed tags are non-empty; e.g.
                // call selected but no tags leaves it faded.
                if (tv_call.getCurrentTextColor() == getResources().getColor(R.color.colorBlack)
                        || tv_refer.getCurrentTextColor() == getResources().getColor(R.color.colorBlack)
                        || tv_chat.getCurrentTextColor() == getResources().getColor(R.color.colorBlack)
                        || tv_share.getCurrentTextColor() == getResources().getColor(R.color.colorBlack)) {

                    if (text_add_tags.getText().toString().trim().length() > 0) {
                        Log.e("postre", "btn_back call");

                        send_submit.setBackgroundResource(R.drawable.btn_back);
                    } else {
                        send_submit.setBackgroundResource(R.drawable.act_later_faded);
                        Log.e("postre", "act_later_faded call");
                    }


                } else {
                    send_submit.setBackgroundResource(R.drawable.act_later_faded);
                    Log.e("postre", "act_later_faded call");

                }


                break;
            case R.id.action2:
                // Same structure as the call tile, without the phone check, and its button refresh
                // ignores the tags text.
                if (actionsCount != null && actionsCount.size() > 3) {
                    Log.e("count all 11", "actionsSelected " + actionsCount);

                } else {
                    if (tv_chat.getCurrentTextColor() != getResources().getColor(R.color.colorBlack)) {
                        if (actionsCount != null && actionsCount.size() == 3) {
                        } else {
                            //green
                            Log.e("test_case", "chat green");
                            action2_layput.setBackgroundResource(R.drawable.actions_back);
                            iv_chat.setBackgroundResource(R.drawable.request_listing_chat_ic);
                            tv_chat.setTextColor(getResources().getColor(R.color.colorBlack));
                            tv_chat.setTag(1);

                            actionsCount.add("chat");
                        }

                    } else {
                        //gray
                        Log.e("test_case", "chat gray");
                        action2_layput.setBackgroundResource(R.drawable.actions_back);
                        iv_chat.setBackgroundResource(R.drawable.chat_gray);
                        tv_chat.setTextColor(getResources().getColor(R.color.icon_color));
                        tv_chat.setTag(0);
                        actionsCount.remove("chat");
                    }
                    Log.e("count all 111", "actionsSelected " + actionsCount);
                }

                if (tv_call.getCurrentTextColor() == getResources().getColor(R.color.colorBlack)
                        || tv_refer.getCurrentTextColor() == getResources().getColor(R.color.colorBlack)
                        || tv_chat.getCurrentTextColor() == getResources().getColor(R.color.colorBlack)
                        || tv_share.getCurrentTextColor() == getResources().getColor(R.color.colorBlack)
                        ) {

                    Log.e("postre", "btn_back share");

                    send_submit.setBackgroundResource(R.drawable.btn_back);


                } else {
                    send_submit.setBackgroundResource(R.drawable.act_later_faded);
                    Log.e("postre", "act_later_faded share");

                }
                break;
            case R.id.action3:

                // Refer tile; same select/deselect rules, with the man and person_gray icons.
                if (actionsCount != null && actionsCount.size() > 3) {
                    Log.e("count all 11", "actionsSelected " + actionsCount);
                } else {
                    if (tv_refer.getCurrentTextColor() != getResources().getColor(R.color.colorBlack)) {
                        if (actionsCount != null && actionsCount.size() == 3) {
                        } else {
                            //green
                            Log.e("test_case", "REFER green");
                            action3_layput.setBackgroundResource(R.drawable.actions_back);
                            iv_refer.setBackgroundResource(R.drawable.man);
                            tv_refer.setTextColor(getResources().getColor(R.color.colorBlack));
                            tv_refer.setTag(1);

                            actionsCount.add("refer");
                        }

                    } else {
                        //gray
                        Log.e("test_case", "REFER gray");
                        action3_layput.setBackgroundResource(R.drawable.actions_back);
                        iv_refer.setBackgroundResource(R.drawable.person_gray);
                        tv_refer.setTextColor(getResources().getColor(R.color.icon_color));
                        tv_refer.setTag(0);
                        actionsCount.remove("refer");
                    }
                    Log.e("count all 111", "actionsSelected " + actionsCount);
                }

                if (tv_call.getCurrentTextColor() == getResources().getColor(R.color.colorBlack)
                        || tv_refer.getCurrentTextColor() == getResources().getColor(R.color.colorBlack)
                        || tv_share.getCurrentTextColor() == getResources().getColor(R.color.colorBlack)
                        || tv_chat.getCurrentTextColor() == getResources().getColor(R.color.colorBlack)) {

                    Log.e("postre", "btn_back share");

                    send_submit.setBackgroundResource(R.drawable.btn_back);


                } else {
                    Log.e("postre", "act_later_faded share");
                    send_submit.setBackgroundResource(R.drawable.act_later_faded);

                }

                break;
            case R.id.action4:

                // Share tile; same select/deselect rules, with the share icons.
                if (actionsCount != null && actionsCount.size() > 3) {
                    Log.e("count all 11 ", "actionsSelected " + actionsCount);
                } else {
                    if (tv_share.getCurrentTextColor() != getResources().getColor(R.color.colorBlack)) {

                        if (actionsCount != null && actionsCount.size() == 3) {

                        } else {

                            //green
                            Log.e("test_case", "share green");
                            action4_layput.setBackgroundResource(R.drawable.actions_back);

                            iv_share.setBackgroundResource(R.drawable.request_listing_share_ic);
                            tv_share.setTextColor(getResources().getColor(R.color.colorBlack));
                            tv_share.setTag(1);

                            actionsCount.add("share");

                        }
                    } else {
                        //gray
                        Log.e("test_case", "chat gray");
                        action4_layput.setBackgroundResource(R.drawable.actions_back);

                        iv_share.setBackgroundResource(R.drawable.share_gray);
                        tv_share.setTextColor(getResources().getColor(R.color.icon_color));
                        tv_share.setTag(0);
                        actionsCount.remove("share");
                    }
                    Log.e("count all 111", "actionsSelected " + actionsCount);
                }


                if (tv_call.getCurrentTextColor() == getResources().getColor(R.color.colorBlack)
                        || tv_refer.getCurrentTextColor() == getResources().getColor(R.color.colorBlack)
                        || tv_share.getCurrentTextColor() == getResources().getColor(R.color.colorBlack)
                        || tv_chat.getCurrentTextColor() == getResources().getColor(R.color.colorBlack)) {

                    Log.e("postre", "btn_back share");

                    send_submit.setBackgroundResource(R.drawable.btn_back);


                } else {
                    Log.e("postre", "act_later_faded share");
                    send_submit.setBackgroundResource(R.drawable.act_later_faded);

                }


                break;


        }

    }

    /**
     * Layout click handler for posting. Without a connection it only shows a toast. Otherwise it
     * checks, in this order, that the request text is non-empty, that at least one action is
     * selected and that there are one to three tags; each failure shows a popup and inserts
     * nothing. On success it inserts one row into UserPostEntry.CONTENT_URI and opens
     * ListRequestsActivity.
     */
    public void onSubmit(View view) {
        Log.d(LOG_TAG, "submitting the data");
        Log.d(LOG_TAG, "clicked view :  " + view.getId());
        if (Utility.isConnectionAvailable(getApplicationContext())) {
            textView = (EditText) findViewById(R.id.text_multiline_request);
            textView.setTypeface(Utility.fontTypeRobotoRegular(getApplicationContext()));
            locationView = (TextView) findViewById(R.id.text_location);
            text_add_tags = (EditText) findViewById(R.id.text_add_tags);
            String etTags = text_add_tags.getText().toString().trim();
            // Tag count is commas plus one, e.g. "food, rent, bills" has two commas and counts as
            // 3; empty text stays 0. Each comma counts, so "a,,b" counts 3 and "a," counts 2.
            int total = 0;

            // number of comma-separated tags
            if (etTags.length() > 0) {
                // Both branches compute the same value; without a comma the result is 0 + 1 = 1.
                if (etTags.contains(",")) {
                    total = etTags.length()
                            - (etTags.replaceAll("\\,", "")).length() + 1;
                } else {
                    total = etTags.length()
                            - (etTags.replaceAll("\\,", "")).length() + 1;
                }
            }

            int final_count = total;
            String helpText = textView.getText().toString();
            String tags = etTags;
            // Every post is stored with URGENCY_EASY; no urgency is read from the form here.
            Integer urgency = URGENCY_EASY;
            // Action codes come from the tile labels' tags under linear_h_actions1, not from
            // actionsCount.
            String actionsSelected = getActions1(R.id.linear_h_actions1);

            Date date = Calendar.getInstance().getTime();
            // Depends on the fragment's onResume having run setTagLocation2; the tag is an
            // unchecked Map<String,String>, and a missing tag would make the get calls throw
            // NullPointerException.
            Map<String, String> mapLatLong = (Map<String, String>) locationView.getTag();
            String location = mapLatLong.get(TAG_KEY_LOCATION);
            // Latitude and longitude are strings; they read "-1.0" when no location is stored.
            String latitude = mapLatLong.get(TAG_KEY_LATITUDE);
            String longitude = mapLatLong.get(TAG_KEY_LONGITUDE);
            Log.e(LOG_TAG, "values to be inserted : " + "[" + helpText + "," + urgency + "," + actionsSelected + "," + date + tags + location + "]");
            Log.e("djwalatest", "values to be inserted : " + "[" + helpText + "," + urgency + "," + actionsSelected + "," + date + tags + location + "]");

            if (Utility.isNullOrEmpty(helpText)) {
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.popup_ok);
                WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();

                wmlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER;
                wmlp.y = 20;   //y position
                TextView popuptxt = (TextView) dialog.findViewById(R.id.popuptxt);
                Button btn_no = (Button) dialog.findViewById(R.id.btn_no);
                popuptxt.setText("Add a request before posting");
                btn_no.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();

            } else if (Utility.isNullOrEmpty(actionsSelected) || actionsSelected.split(PostHelpActivity.ACTION_SEPARATOR).length == 0) {
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.popup_ok);
                WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();

                wmlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER;
                wmlp.y = 20;   //y position
                TextView popuptxt = (TextView) dialog.findViewById(R.id.popuptxt);
                Button btn_no = (Button) dialog.findViewById(R.id.btn_no);
                popuptxt.setText("Select at least one way someone can help you before posting this");
                btn_no.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();

            } else {
                Log.e("eeeee", "final_count : " + final_count);
                // Accepts one to three tags; e.g. "a,b,c,d" counts 4 and reaches the final
                // branch's popup, and empty tags reach the count-zero popup.
                if (final_count > 0 && final_count <= 3) {

                    ContentValues postValues = new ContentValues();
                    // The stored user supplies the author name, id, image URL and session token
                    // for the row.
                    AmuletUser user = AmuletUserHelper.getInstance().getUser(getApplicationContext());

                    postValues.put("request", helpText);
                    postValues.put("tags", tags);

                    if (urgency != null) {
                        postValues.put("urgency", urgency);
                    }
                    postValues.put("actions", actionsSelected);
                    postValues.put("user", user.getName());
                    postValues.put("user_id", user.getUserid());
                    postValues.put("user_image", user.getImageUrl());
                    postValues.put("sessionToken", user.getSessiontoken());
                    postValues.put("create_date", date.getTime());
                    postValues.put("update_date", date.getTime());
                    postValues.put("location", location);
                    postValues.put("latitude", latitude);
                    postValues.put("longitude", longitude);
                    // New posts start open and not deleted, both stored as 0.
                    postValues.put("is_closed", Integer.valueOf(0));
                    postValues.put("is_deleted", Integer.valueOf(0));
                    postValues.put("create_date", Calendar.getInstance(Locale.getDefault()).getTimeInMillis());
                    if (this.mRequest.imageUri != null) {
                        // The file Uri of the attached thumbnail is stored as its string form.
                        postValues.put("image", "" + this.mRequest.imageUri);
                    }
                    Log.e("djwalatest", "datatopost : " + helpText + " " + tags + " " + urgency + " " + actionsSelected + " " + user.getName() + " " + user.getUserid() + " " + user.getImageUrl() + " " + date.getTime() + " " + date.getTime() + " " + location + " " + latitude + " " + longitude + " " + Calendar.getInstance(Locale.getDefault()).getTimeInMillis() + " " + this.mRequest.imageUri);
                    // The returned Uri is only logged; the request list opens whatever it holds.
                    Uri createdUri = getContentResolver().insert(AmuletContract.UserPostEntry.CONTENT_URI, postValues);
                    Log.e(LOG_TAG, "inserted : " + createdUri);
                    Log.d("pooooooo", "inserted : " + createdUri);
                    Intent listRequestsIntent = new Intent(this, ListRequestsActivity.class);
                    // The extra named "userid" carries the user's name.
                    listRequestsIntent.putExtra("userid", AmuletUserHelper.getInstance().getUser(getApplicationContext()).getName());
                    // This activity is not finished, so it stays on the back stack behind the
                    // list.
                    startActivity(listRequestsIntent);
                } else if (final_count == 0) {
                    final Dialog dialog = new Dialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.popup_ok);
                    WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();

                    wmlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER;
                    wmlp.y = 20;   //y position
                    TextView popuptxt = (TextView) dialog.findViewById(R.id.popuptxt);
                    Button btn_no = (Button) dialog.findViewById(R.id.btn_no);
                    popuptxt.setText("Add at least one tag to your request");
                    btn_no.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                } else {

                    final Dialog dialog = new Dialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.popup_ok);
                    WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();

                    wmlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER;
                    wmlp.y = 20;   //y position
                    TextView popuptxt = (TextView) dialog.findViewById(R.id.popuptxt);
                    Button btn_no = (Button) dialog.findViewById(R.id.btn_no);
                    popuptxt.setText("You cant add more then three tags to your request");
                    btn_no.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            }
        } else {
            Toast.makeText(this, "No Internet Connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Layout click handler for the gallery button; all work happens in chooseImage.
     */
    public void onSelectImage(View view) {
        Log.e("djwale", "onSelectImage");
        chooseImage();
    }


    private void chooseImage() {
        Log.e("djwale", "onSelectImage 1");

        // Saved so reinitializeImageChooser can rebuild a manager of the same kind if the field is
        // null when the result arrives.
        chooserType = ChooserType.REQUEST_PICK_PICTURE;
        // A new manager is built on every launch and registered as the listener, so the result
        // callbacks come back to this activity.
        imageChooserManager = new ImageChooserManager(this,
                ChooserType.REQUEST_PICK_PICTURE, true);
        Bundle bundle = new Bundle();
        // Multiple selection is requested, but onImagesChosen forwards only the first image.
        bundle.putBoolean(Intent.EXTRA_ALLOW_MULTIPLE, true);
        imageChooserManager.setExtras(bundle);
        imageChooserManager.setImageChooserListener(this);
        // Clears files left over from earlier picks before launching a new one.
        imageChooserManager.clearOldFiles();
        try {
            ProgressBar imgProgressbar = (ProgressBar) findViewById(R.id.progressBar);
            imgProgressbar.setVisibility(View.VISIBLE);
            // The spinner is shown before the chooser opens. It is hidden in onImageChosen,
            // onError, a non-OK result in onActivityResult, or below when the chooser fails to open.
            filePath = imageChooserManager.choose();
            Log.e("djwale", "filePath " + filePath);
        } catch (IllegalArgumentException e) {
            Log.e("djwale", "filePath IllegalArgumentException " + filePath);
            e.printStackTrace();
            findViewById(R.id.progressBar).setVisibility(View.GONE);
        } catch (Exception e) {
            Log.e("djwale", "filePath Exception " + filePath);
            e.printStackTrace();
            findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
    }


    /**
     * Layout click handler for the camera button; all work happens in takePicture.
     */
    public void clickImage(View v) {

        Log.e("djwale", "clickImage");
        takePicture();


    }


    private void takePicture() {


        // start the image capture Intent
        chooserType = ChooserType.REQUEST_CAPTURE_PICTURE;
        imageChooserManager = new ImageChooserManager(this,
                ChooserType.REQUEST_CAPTURE_PICTURE, true);
        Bundle bundle = new Bundle();
        bundle.putBoolean(Intent.EXTRA_ALLOW_MULTIPLE, true);
        imageChooserManager.setExtras(bundle);
        imageChooserManager.setImageChooserListener(this);
        imageChooserManager.clearOldFiles();
        try {
            ProgressBar imgProgressbar = (ProgressBar) findViewById(R.id.progressBar);
            imgProgressbar.setVisibility(View.VISIBLE);
            // The path choose() returns is kept in filePath for reinitializeImageChooser.
            filePath = imageChooserManager.choose();
            Log.e("djwale", "filePath " + filePath);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.e("djwale", "filePath IllegalArgumentException " + filePath);
            findViewById(R.id.progressBar).setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("djwale", "filePath Exception " + filePath);
            findViewById(R.id.progressBar).setVisibility(View.GONE);
        }


    }


    /**
     * Gives a file Uri for getOutputMediaFile's result; only MEDIA_TYPE_CAMERA_IMAGE yields a file
     * there.
     */
    public Uri getOutputMediaFileUri(int type) {
        return Uri.fromFile(getOutputMediaFile(type));
    }

    /*
     * returning image file
     */
    public static File getOutputMediaFile(int type) {

        // Builds a path under the public Pictures directory in the "AMULET Captures" folder,
        // creating the folder if needed; it returns null when the folder can't be created or the
        // type isn't MEDIA_TYPE_CAMERA_IMAGE.
        File mediaFile = null;
        // External sdcard location
        File mediaStorageDir = new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "AMULET Captures");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.e(LOG_TAG, "Oops! Failed create "
                        + "AMULET Captures" + " directory");

                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                .format(new Date());


        if (type == MEDIA_TYPE_CAMERA_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "IMG_" + timeStamp + ".jpg");
            Log.e(LOG_TAG, "mediaFile " + mediaFile.toString());

        } else {
            Log.e(LOG_TAG, "mediaFile null");
        }


        return mediaFile;
    }


    /**
     * Rebuilds the chooser with the stored chooserType and the same extras and listener, then
     * passes the stored filePath to reinitialize so submit can process the pending result.
     */
    private void reinitializeImageChooser() {
        imageChooserManager = new ImageChooserManager(this, chooserType, true);
        Bundle bundle = new Bundle();
        bundle.putBoolean(Intent.EXTRA_ALLOW_MULTIPLE, true);
        imageChooserManager.setExtras(bundle);
        imageChooserManager.setImageChooserListener(this);
        imageChooserManager.reinitialize(filePath);
    }

    /**
     * Only successful results for the pick or capture request codes go to the chooser manager,
     * which reports back through onImageChosen, onImagesChosen or onError; any other result,
     * including a cancelled pick or request code 1 from chooseLocation, just hides the spinner.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.e(TAG, "OnActivityResult");
        Log.e(TAG, "File Path : " + filePath);
        Log.e(TAG, "Chooser Type: " + chooserType);
        Log.e(LOG_TAG, "got image requestCode: " + requestCode + " , resultCode : " + resultCode);
        ImageView profile_image = (ImageView) findViewById(R.id.help_post_image_view);
        TextView clearImageText = (TextView) findViewById(R.id.removeImg);
        if (resultCode == RESULT_OK && (requestCode == ChooserType.REQUEST_PICK_PICTURE
                || requestCode == ChooserType.REQUEST_CAPTURE_PICTURE)) {
            // The manager field is null when no chooser was launched from this instance, so it is
            // rebuilt before submit.
            if (imageChooserManager == null) {
                reinitializeImageChooser();
            }
            imageChooserManager.submit(requestCode, intent);
        } else {
            ProgressBar imgProgressbar = (ProgressBar) findViewById(R.id.progressBar);
            imgProgressbar.setVisibility(View.GONE);
        }
    }

    /**
     * Opens SearchLocation with request code 1; nothing here reads its result, and the location
     * shown is refreshed from AmuletUserHelper when the fragment resumes.
     */
    public void chooseLocation(View view) {
        Intent i = new Intent(getApplicationContext(), SearchLocation.class);
        startActivityForResult(i, 1);

    }

    /**
     * Undoes setImageToDisplay: empties and hides the preview and the remove label, clears
     * mRequest.imageUri so onSubmit omits the image, and makes both attach buttons clickable
     * again.
     */
    public void RemoveImage(View v) {
        ImageView img = (ImageView) findViewById(R.id.help_post_image_view);
        Log.e("imagetest", "RemoveImage");
        img.setImageDrawable(null);
        img.setImageURI(null);
        img.setImageResource(0);
        findViewById(R.id.removeImg).setVisibility(View.GONE);
        img.setVisibility(View.GONE);
        this.mRequest.imageUri = null;
        findViewById(R.id.image_attach_image_gallary).setClickable(true);

        findViewById(R.id.image_attach_image).setClickable(true);
    }


    /**
     * Walks each child of the container and takes child index 1 of each one as the action label.
     * It skips labels whose tag is null or 0 and appends that label's code plus "~" for the rest.
     * The order follows the layout, not the order of selection; e.g. call and share selected gives
     * "2~3~" if the call tile comes first. Each child must be a ViewGroup with a TextView at index
     * 1.
     */
    private String getActions1(int viewId) {
        String actions = "";

        LinearLayout actionContainer = (LinearLayout) findViewById(viewId);
        int childCount = actionContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {

            TextView actionsSet = (TextView) ((ViewGroup) actionContainer.getChildAt(i)).getChildAt(1);


            // The tag is null until a tile is first toggled; equals(0) compares with a boxed
            // Integer 0, which is what setTag(0) stores.
            if (actionsSet.getTag() == null || actionsSet.getTag().equals(0)) {
                continue;
            }

            switch (actionsSet.getId()) {
                case R.id.tv_call:
                    actions += ACTION_CALL + ACTION_SEPARATOR;
                    break;
                case R.id.tv_chat:
                    actions += ACTION_MESSAGE + ACTION_SEPARATOR;
                    break;
                case R.id.tv_refer:
                    actions += ACTION_SHARE_CONTACT + ACTION_SEPARATOR;
                    break;
                case R.id.tv_share:
                    actions += ACTION_BROADCAST + ACTION_SEPARATOR;
                    break;

                default:
                    // A selected label with an id outside the four tiles throws and aborts the
                    // submit.
                    throw new UnsupportedOperationException("Action not supported : " + actionsSet.getId());
            }
        }
        Log.e(LOG_TAG, "selected actions : " + actions);
        return actions;
    }

    /**
     * Form fragment: it inflates the post layout, applies fonts, lets close_post finish the host
     * activity, updates the submit button as tags are typed, and on each resume writes the stored
     * location into the location view.
     */
    public static class PlaceholderFragment extends Fragment {
        private static final String LOG_TAG = PlaceholderFragment.class.getSimpleName();
        private View postRootView;

        private Button send_submit;
        private TextView tv_choose_act;
        private TextView tv_call, tv_refer, tv_chat, tv_share;
        private ImageView iv_phone, iv_refer;
        private ImageView iv_share;
        /**
         * -1.0 stands for "no stored location" and is also what setTagLocation2 then stores as
         * text.
         */
        private Double latitude = -1.0;
        private Double longitude = -1.0;


        /**
         * tags_flag is set by the tags watcher: true when the tags are non-empty and the call,
         * refer or share label is black.
         */
        private boolean tags_flag = false, actionFlag = false;
        private TextView text_add_tags;

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.post_request_fragment,
                    container, false);

            postRootView = rootView;

            send_submit = (Button) rootView.findViewById(R.id.send_submit);
            send_submit.setTypeface(Utility.fontTypeRobotoMedium(getActivity()));
            send_submit.setTypeface(Utility.fontTypeRobotoMedium(getActivity()));
            tv_choose_act = (TextView) rootView.findViewById(R.id.tv_choose_act);
            tv_choose_act.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
            tv_call = (TextView) rootView.findViewById(R.id.tv_call);
            tv_call.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
            tv_refer = (TextView) rootView.findViewById(R.id.tv_refer);
            tv_refer.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
            tv_share = (TextView) rootView.findViewById(R.id.tv_share);
            tv_share.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));

            text_add_tags = (TextView) rootView.findViewById(R.id.text_add_tags);

            ImageButton close_post = (ImageButton) rootView.findViewById(R.id.close_post);
            close_post.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });

            // Recomputes the submit button on every edit: btn_back only when the trimmed text is
            // non-empty and the call, refer or share label is black; the chat label is not checked
            // here, so chat alone with tags leaves it faded.
            text_add_tags.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    if (s.toString().trim().length() > 0) {
                        if (tv_call.getCurrentTextColor() == getResources().getColor(R.color.colorBlack) ||
                                tv_refer.getCurrentTextColor() == getResources().getColor(R.color.colorBlack) ||
                                tv_share.getCurrentTextColor() == getResources().getColor(R.color.colorBlack)) {
                            Log.e("postre", "both");
                            //If action is selected or not
                            tags_flag = true;
                            send_submit.setBackgroundResource(R.drawable.btn_back);
                        } else {
                            send_submit.setBackgroundResource(R.drawable.act_later_faded);
                            Log.e("postre", "not both");
                            tags_flag = false;
                        }


                    } else {
                        send_submit.setBackgroundResource(R.drawable.act_later_faded);
                        Log.e("postre", "not both");

                        tags_flag = false;
                    }
                }

                // afterTextChanged and beforeTextChanged are required by TextWatcher and do
                // nothing here.
                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s,
                                              int start, int count, int after) {
                }
            });


            return rootView;
        }

        /**
         * Runs after returning from SearchLocation too, so the shown location and its tag are
         * rebuilt from AmuletUserHelper each time.
         */
        @Override
        public void onResume() {
            super.onResume();
            Log.e(LOG_TAG, "resume posthelp : ");
            setLocation2();
        }

        /**
         * An empty stored location maps both coordinates to -1.0; otherwise the stored strings are
         * parsed with Double.valueOf, which throws NumberFormatException on text that isn't a
         * number.
         */
        private void setLocation2() {
            TextView locationView = (TextView) postRootView.findViewById(R.id.text_location);
            Log.e("djwale", "latitude  : " + AmuletUserHelper.getInstance().getLat(PlaceholderFragment.this.getActivity()));
            Log.e("djwale", " longitude : " + AmuletUserHelper.getInstance().getLong(PlaceholderFragment.this.getActivity()));
            Log.e("djwale", "location : " + AmuletUserHelper.getInstance().getLocation(PlaceholderFragment.this.getActivity()));

            String location = AmuletUserHelper.getInstance().getLocation(PlaceholderFragment.this.getActivity());
            String latitude = AmuletUserHelper.getInstance().getLat(PlaceholderFragment.this.getActivity());
            String longitude = AmuletUserHelper.getInstance().getLong(PlaceholderFragment.this.getActivity());

            if (location.equals("")) {
                this.latitude = -1.0;
                this.longitude = -1.0;
            } else {
                this.latitude = Double.valueOf(latitude);
                this.longitude = Double.valueOf(longitude);

            }

            setTagLocation2(locationView, this.latitude, this.longitude);
        }

        /**
         * Shows the stored location text and tags the view with a map of three strings; the
         * coordinates are turned into text, e.g. -1.0 becomes "-1.0", which onSubmit then stores
         * as is.
         */
        private void setTagLocation2(TextView locationView, Double latitude, Double longitude) {

            Map<String, String> mapLatLong = new HashMap<String, String>(2);
            String location = AmuletUserHelper.getInstance().getLocation(PlaceholderFragment.this.getActivity());
            locationView.setText(location);
            locationView.setTypeface(Utility.fontTypeRobotoRegular(PlaceholderFragment.this.getActivity()));
            mapLatLong.put(TAG_KEY_LOCATION, location);
            mapLatLong.put(TAG_KEY_LATITUDE, "" + latitude);
            mapLatLong.put(TAG_KEY_LONGITUDE, "" + longitude);
            locationView.setTag(mapLatLong);


        }
    }

    /**
     * Posts its work to the UI thread because it touches views. It records the original and
     * thumbnail paths, hides the spinner and displays the thumbnail.
     */
    @Override
    public void onImageChosen(final ChosenImage image) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "Chosen Image: O - " + image.getFilePathOriginal());
                Log.e(TAG, "Chosen Image: T - " + image.getFileThumbnail());
                Log.e(TAG, "Chosen Image: Ts - " + image.getFileThumbnailSmall());

                isActivityResultOver = true;
                originalFilePath = image.getFilePathOriginal();
                thumbnailFilePath = image.getFileThumbnail();
                thumbnailSmallFilePath = image.getFileThumbnailSmall();
                ProgressBar profileImgProgressbar = (ProgressBar) findViewById(R.id.progressBar);
                profileImgProgressbar.setVisibility(View.GONE);
                if (image != null) {
                    Log.e(TAG, "Chosen Image: Is not null");
                    Log.e("djwale", "set selected image " + image.getFileThumbnail());
                    setImageToDisplay(image.getFileThumbnail());
                } else {
                    Log.e(TAG, "Chosen Image: Is null");
                }
            }
        });
    }

    /**
     * Converts the thumbnail path into a file Uri and keeps it in mRequest, so the thumbnail, not
     * the original, is what onSubmit posts. It loads the preview, shows the remove label and
     * disables both attach buttons, so only one picture can be attached until RemoveImage runs.
     */
    private void setImageToDisplay(String imageUri) {
        ImageView profile_image = (ImageView) findViewById(R.id.help_post_image_view);
        TextView clearImageText = (TextView) findViewById(R.id.removeImg);
        this.mRequest.imageUri = Uri.fromFile(new File(imageUri));
        Utility.picassoProfileImage(this.getApplicationContext(), String.valueOf(Uri.fromFile(new File(imageUri))), profile_image);
        profile_image.setVisibility(View.VISIBLE);
        clearImageText.setVisibility(View.VISIBLE);

        findViewById(R.id.image_attach_image_gallary).setClickable(false);

        findViewById(R.id.image_attach_image).setClickable(false);
    }

    /**
     * Runs on the UI thread, hides the spinner and shows the library's reason in a long toast; no
     * image state changes.
     */
    @Override
    public void onError(final String reason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "OnError: " + reason);
                ProgressBar profileImgProgressbar = (ProgressBar) findViewById(R.id.progressBar);
                profileImgProgressbar.setVisibility(View.GONE);
                Toast.makeText(PostHelpActivity.this, reason, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Only the image at index 0 is forwarded to onImageChosen; any further images are ignored.
     */
    @Override
    public void onImagesChosen(ChosenImages images) {
        Log.e(TAG, "On Images Chosen: " + images.size());
        onImageChosen(images.getImage(0));
    }
}
