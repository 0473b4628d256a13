/*
 * Shows and edits the signed-in user's profile. Name, email and image are filled from the stored
 * user, while the phone number, a free-text expertise field, a set of toggleable system-tag
 * buttons and a professional-help switch can be changed. onCreateView builds the tag buttons from
 * the tag list cached in AmuletUserHelper, or, when no list is cached, from a server call whose
 * result is cached first. The fields count and selectedList track which tags are on. Phone
 * verification runs in steps: validatePhoneForm checks the number and calls requestSmsByRetro,
 * which stores the server's code, and that code is then matched either from a broadcast received
 * between onResume and onPause or from manual entry. The Done button adds up the tags, rejects
 * eight or more, and otherwise starts UserService's update, saves the same values locally and
 * leaves the screen.
 */
package com.aldelio.amulet.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.onesignal.OneSignal;
import com.aldelio.amulet.R;
import com.aldelio.amulet.data.AmuletUserHelper;
import com.aldelio.amulet.model.AmuletUser;
import com.aldelio.amulet.retro.RestClient;
import com.aldelio.amulet.retro.SmsVerificationItem;
import com.aldelio.amulet.retro.model_item.TagItem;
import com.aldelio.amulet.service.UserService;
import com.aldelio.amulet.utility.Utility;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProfileFragment extends Fragment {

    /**
     * Tag prefix for this class's log calls; many calls append a suffix to it, so filtering by the
     * class name alone still finds them.
     */
    private static String LOG_TAG = ProfileFragment.class.getSimpleName();
    /**
     * Root view kept from onCreateView; its context is what the helper reads and writes, the tag
     * callbacks and showSettingsAlert use, so every method that reads it needs onCreateView to
     * have run first.
     */
    private View profileRootView;
    /**
     * Professional-help switch; populateViews only ever checks it when the stored user has the
     * flag and never unchecks it, so its value at Done is what gets sent and saved.
     */
    private ToggleButton professionalHelp;
    private CircleImageView userImageView;
    private TextView userNameView;
    /**
     * phoneView holds the number that is verified and saved, expertizeView the free-text tags
     * whose commas add to the tag total at Done, and inputOtp the verification code, whether typed
     * or filled from the broadcast.
     */
    private EditText phoneView, expertizeView, emailView, inputOtp;
    /**
     * Panels switched during the phone flow: phone_layout is shown while a code is awaited,
     * layoutscreen1 and final_layout when the form comes back, and layoutscreen2 is only ever set
     * to GONE by this class.
     */
    private RelativeLayout layoutscreen1, layoutscreen2, phone_layout, final_layout;
    private Button buttonDone, btn_verify_otp;
    /**
     * Receiver for the code broadcast; a new one is created and registered in every onResume and
     * unregistered in onPause, so it only reacts while the screen is resumed.
     */
    private BroadcastReceiver mReceiver;
    /**
     * Texts of the system tags currently on, in the order they were turned on; it is joined into
     * the comma string that Done sends and saves.
     */
    private List<String> selectedList = new ArrayList<>();
    /**
     * Number of system tags currently on; it is raised and lowered together with selectedList and
     * added to the free-text tag count in the Done limit check.
     */
    private int count = 0;
    /**
     * Trimmed expertise text read on each Done click; the update for a new, unverified number
     * sends this value rather than the untrimmed text.
     */
    private String etTags = "";
    private boolean flagit = true;
    private TextView tvBusinessuse, verifyMobile, tv_connections, tv_hide1, tv_hide2, tv_help, tv_email, tv_phone;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attach false, because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        profileRootView = rootView;
        // User snapshot read once here; the text watcher and both tag builders below compare
        // against this copy, so a later change to the stored user does not reach them.
        final AmuletUser user = AmuletUserHelper.getInstance().getUser(getActivity());
        Log.e("ACT_LATER", " androcid2 :" + AmuletUserHelper.getInstance().getActLater(getActivity()));
        Log.e(LOG_TAG + " androcid", "in onCreateView");

        layoutscreen1 = (RelativeLayout) rootView.findViewById(R.id.layoutscreen1);
        phone_layout = (RelativeLayout) rootView.findViewById(R.id.phone_layout);
        layoutscreen2 = (RelativeLayout) rootView.findViewById(R.id.layoutscreen2);

        tv_help = (TextView) rootView.findViewById(R.id.tv_help);
        tv_help.setTypeface(Utility.fontTypeRobotoMedium(getActivity()));
        tv_phone = (TextView) rootView.findViewById(R.id.tv_phone);
        tv_phone.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
        tv_email = (TextView) rootView.findViewById(R.id.tv_email);
        tv_email.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
        tv_connections = (TextView) rootView.findViewById(R.id.tv_connections);
        tv_connections.setTypeface(Utility.fontTypeRobotoMedium(getActivity()));
        verifyMobile = (TextView) rootView.findViewById(R.id.text_verify_button);
        verifyMobile.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
        phoneView = (EditText) rootView.findViewById(R.id.text_phone);
        phoneView.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
        tvBusinessuse = (TextView) rootView.findViewById(R.id.tvBusinessuse);
        tvBusinessuse.setTypeface(Utility.fontTypeRobotoBold(getActivity()));
        final_layout = (RelativeLayout) rootView.findViewById(R.id.final_layout);
        // The final panel starts visible, while the other panels keep their layout visibility
        // until the phone flow switches them.
        final_layout.setVisibility(View.VISIBLE);
        phoneView.setEnabled(true);
        phoneView.requestFocus();
        // switches the verify button between VERIFIED and VERIFY as the number is edited
        phoneView.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Only non-empty text equal to the stored number of a verified user shows
                // VERIFIED. For example, editing one digit of the stored verified number switches
                // the label to VERIFY, and typing the digit back restores VERIFIED.
                if (s.length() != 0 && s.toString().equals(user.getPhoneNumber()) && user.isPhoneVerified()) {
                    verifyMobile.setText("VERIFIED");
                    verifyMobile.setBackgroundDrawable(getResources().getDrawable(R.drawable.profile_bottom_buttons));
                } else {
                    verifyMobile.setText("VERIFY");
                    verifyMobile.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_back));
                }

                // The watcher also fires on the setText in populateViews, which runs after
                // expertizeView is assigned below, so this read finds the view set.
                Log.e("djtest5 manual", "number " + user.getPhoneNumber() + " expertize " + Utility.isNullOrEmpty(expertizeView.getText().toString()));
            }

            public void afterTextChanged(Editable s) {
            }
        });
        inputOtp = (EditText) rootView.findViewById(R.id.inputOtp);
        inputOtp.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
        btn_verify_otp = (Button) rootView.findViewById(R.id.btn_verify_otp);
        btn_verify_otp.setTypeface(Utility.fontTypeRobotoMedium(getActivity()));
        professionalHelp = (ToggleButton) rootView.findViewById(R.id.toggleButton1);

        userImageView = (CircleImageView) rootView.findViewById(R.id.image_user);
        userNameView = (TextView) rootView.findViewById(R.id.text_user_name);
        userNameView.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
        emailView = (EditText) rootView.findViewById(R.id.text_email);
        emailView.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));

        expertizeView = (EditText) rootView.findViewById(R.id.text_interests);
        expertizeView.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));

        buttonDone = (Button) rootView.findViewById(R.id.button_done);
        buttonDone.setTypeface(Utility.fontTypeRobotoMedium(getActivity()));
        tv_hide1 = (TextView) rootView.findViewById(R.id.tv_hide1);
        tv_hide2 = (TextView) rootView.findViewById(R.id.tv_hide2);
        tv_hide1.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
        tv_hide2.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));

        // Requested after phoneView's focus request, so the expertise field is the one left
        // focused when the screen opens.
        expertizeView.setEnabled(true);
        expertizeView.requestFocus();


        // The cached tags are one comma-separated string; any non-null value takes this branch and
        // no server call is made.
        if (AmuletUserHelper.getInstance().getAllSystemTags(profileRootView.getContext()) != null) {

            // The split pattern also removes spaces around each comma, so "a, b ,c" gives the
            // three items a, b and c, which match the button texts compared later.
            List<String> items = Arrays.asList(AmuletUserHelper.getInstance().getAllSystemTags(profileRootView.getContext()).split("\\s*,\\s*"));

            if (items.size() != 0) {
                FlowLayout layout = (FlowLayout) rootView.findViewById(R.id.flowLayout);
                for (int l = 0; l < items.size(); l++) {

                    // Fixed height of 70 pixels and margins of 0 left, 6 top, 12 right and 12
                    // bottom in pixels; each button is as wide as its text, and FlowLayout wraps
                    // the buttons into rows.
                    FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, 70);
                    params.setMargins(0, 6, 12, 12);
                    Button btn = new Button(getActivity());
                    btn.setGravity(Gravity.CENTER);
                    btn.setTextSize(14);
                    btn.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
                    btn.setLayoutParams(params);
                    // The id is the tag's index, so the ids run from 0 to the tag count minus one
                    // and let the button be looked up again right after it is added.
                    btn.setId(l);
                    final int btnId = btn.getId();
                    btn.setText("" + items.get(l));

                    // A tag the user already has starts in the on state and is counted in count
                    // and selectedList here, so the Done check and the sent list include it
                    // without a click.
                    if (user.getSystemTags().contains("" + items.get(l))) {
                        Log.e(LOG_TAG + "SELECTED TAG ", "tag : " + items.get(l));
                        btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.system_tags_selected));
                        btn.setTextColor(getResources().getColor(R.color.colorWhite));
                        // The view tag stores the on or off state as an Integer, 1 for on and 0
                        // for off; the click listener reads it to decide which way to toggle.
                        btn.setTag(Integer.valueOf(1));
                        count = count + 1;
                        selectedList.add("" + items.get(l));
                        Log.e(LOG_TAG, "preselected tags " + selectedList);
                    } else {
                        Log.e(LOG_TAG + " SELECTED TAG ", "no tag : " + items.get(l));
                        btn.setTag(Integer.valueOf(0));
                        btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.system_tags_disselected));
                        btn.setTextColor(getResources().getColor(R.color.colorBlack));
                    }


                    layout.addView(btn);
                    // Looked up again by the id just set; finalBtn is the button the listener
                    // restyles, while v supplies the stored state.
                    btn = (Button) rootView.findViewById(btnId);
                    final Button finalBtn = btn;
                    btn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Turning a tag on adds its text to selectedList and raises count;
                            // turning it off removes the first equal entry and lowers count, so
                            // both stay in step. For example, with a and b on, clicking b leaves
                            // selectedList as [a] and count as 1.
                            int status = (Integer) v.getTag();
                            if (status == 0) {
                                finalBtn.setTag(Integer.valueOf(1));
                                finalBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.system_tags_selected));
                                finalBtn.setTextColor(getResources().getColor(R.color.colorWhite));
                                finalBtn.setTextSize(14);
                                selectedList.add(finalBtn.getText().toString());
                                count++;
                            } else if (status == 1) {
                                finalBtn.setTag(Integer.valueOf(0));
                                finalBtn.setTextSize(14);
                                finalBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.system_tags_disselected));
                                selectedList.remove(finalBtn.getText().toString());
                                finalBtn.setTextColor(getResources().getColor(R.color.colorBlack));
                                count--;
                            }

                        }
                    });
                }
            }
        } else {
            // tags server call
            RestClient.getAmuletApi().getSystemTags(user.getSessiontoken(), new Callback<TagItem>() {
                @Override
                public void success(TagItem tagItem, Response response) {
                    Log.e(LOG_TAG + "tags", "success " + tagItem.getError());
                    // A reply with getError false carries the tag list; a reply with getError true
                    // leads to the popup branch below.
                    if (!tagItem.getError()) {
                        final List<String> tagItems = tagItem.getTags();
                        Log.e(LOG_TAG + " tagItems", "success " + tagItems.toString());
                        // List.toString gives "[a, b]", and stripping the brackets leaves "a, b",
                        // the same form the cached branch reads. It is stored before use, so the
                        // next start takes the cached path.
                        final String systemTagsPref = tagItems
                                .toString()
                                .replaceAll("\\[", "")
                                .replaceAll("\\]", "");
                        AmuletUserHelper.getInstance().setAllSystemTags(profileRootView.getContext(), systemTagsPref);
                        // Read back from the store and split with the same pattern, so both
                        // branches build their buttons from identical text.
                        List<String> items = Arrays.asList(AmuletUserHelper.getInstance().getAllSystemTags(profileRootView.getContext()).split("\\s*,\\s*"));
                        Log.e(LOG_TAG + " Reading: ", "Reading all system tags.." + items);
                        // the screen was left meanwhile: the tags stay stored for its next start
                        if (getActivity() == null) {
                            return;
                        }

                        FlowLayout layout = (FlowLayout) rootView.findViewById(R.id.flowLayout);
                        for (int l = 0; l < items.size(); l++) {

                            FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, 70);
                            params.setMargins(0, 6, 12, 12);
                            // Built like the cached branch apart from the typeface, which these
                            // buttons do not set; ids, sizes, margins, preselection and toggling
                            // are the same.
                            Button btn = new Button(getActivity());
                            btn.setGravity(Gravity.CENTER);
                            btn.setTextSize(14);
                            btn.setLayoutParams(params);
                            btn.setId(l);
                            final int btnId = btn.getId();
                            btn.setText(items.get(l) + "");

                            if (user.getSystemTags().contains(items.get(l) + "")) {
                                Log.e(LOG_TAG + "SELECTED TAG ", "tag : " + items.get(l) + "");
                                btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.system_tags_selected));
                                btn.setTextColor(getResources().getColor(R.color.colorWhite));
                                btn.setTag(Integer.valueOf(1));
                                count = count + 1;
                                selectedList.add(items.get(l) + "");
                                Log.e(LOG_TAG, "preselected tags " + selectedList);
                            } else {
                                Log.e(LOG_TAG + " SELECTED TAG ", "no tag : " + items.get(l) + "");
                                btn.setTag(Integer.valueOf(0));
                                btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.system_tags_disselected));
                                btn.setTextColor(getResources().getColor(R.color.colorBlack));
                            }


                            layout.addView(btn);
                            btn = (Button) rootView.findViewById(btnId);
                            final Button finalBtn = btn;
                            btn.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // Same toggle as the cached branch: the view tag flips between
                                    // 0 and 1 while selectedList and count follow it.
                                    int status = (Integer) v.getTag();
                                    if (status == 0) {
                                        finalBtn.setTag(Integer.valueOf(1));
                                        finalBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.system_tags_selected));
                                        finalBtn.setTextColor(getResources().getColor(R.color.colorWhite));

                                        selectedList.add(finalBtn.getText().toString());
                                        count++;
                                    } else if (status == 1) {
                                        finalBtn.setTag(Integer.valueOf(0));
                                        finalBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.system_tags_disselected));

                                        selectedList.remove(finalBtn.getText().toString());

                                        finalBtn.setTextColor(getResources().getColor(R.color.colorBlack));
                                        count--;
                                    }

                                }
                            });
                        }
                    } else if (getActivity() != null) {
                        final Dialog dialog = new Dialog(getActivity());
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.popup_ok);
                        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
                        // With CENTER gravity the y value of 20 is an offset from the centred
                        // position, not an absolute coordinate; every popup in this class uses the
                        // same placement.
                        wmlp.gravity = Gravity.CENTER;
                        wmlp.y = 20;   //y position

                        TextView popuptxt = (TextView) dialog.findViewById(R.id.popuptxt);
                        popuptxt.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
                        Button btn_no = (Button) dialog.findViewById(R.id.btn_no);
                        popuptxt.setText("SystemTags Dint Received");
                        btn_no.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                dialog.dismiss();

                            }
                        });
                        dialog.show();
                        Log.e(LOG_TAG + " tags", "success something went wrong");
                        // The help text is hidden only for an error reply, not for the network
                        // failure handled below.
                        tv_help.setVisibility(View.GONE);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e(LOG_TAG + " tags", "error " + error.getMessage());
                    // The dialog needs the activity as its context, so a failure that arrives
                    // after the fragment has detached is only logged.
                    if (getActivity() == null) {
                        return;
                    }

                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.popup_ok);
                    WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
                    wmlp.gravity = Gravity.CENTER;
                    wmlp.y = 20;   //y position

                    TextView popuptxt = (TextView) dialog.findViewById(R.id.popuptxt);
                    popuptxt.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
                    Button btn_no = (Button) dialog.findViewById(R.id.btn_no);
                    popuptxt.setText("Server Error While Retriving SystemTags");
                    btn_no.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();

                }
            });
        }
        Log.e("djre", "oncreate phoneVerified " + user.isPhoneVerified());
        // Sets the initial label from the stored verified flag alone; the text watcher updates it
        // later as the number is edited.
        if (user.isPhoneVerified()) {
            Log.e("djre", "oncreate phoneVerified yes");
            verifyMobile.setText("VERIFIED");
            verifyMobile.setBackgroundDrawable(getResources().getDrawable(R.drawable.profile_bottom_buttons));
        } else {
            Log.e("djre", "oncreate phoneVerified no");
            verifyMobile.setText("VERIFY");
            verifyMobile.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_back));
        }

        // populateViews runs here and again on every onResume; its fill-only-if-empty checks keep
        // unsaved edits when it runs a second time.
        populateViews();
        return rootView;

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG + " androcid", "in onResume");

        populateViews();

        // Matches broadcasts with action com.amulet.otpBroadcast, which carry the code in the
        // extra myotpbroadcast.
        final IntentFilter intentFilter = new IntentFilter("com.amulet.otpBroadcast");
        mReceiver = new BroadcastReceiver() {
            // Define the contents of the receiver
            @Override
            public void onReceive(Context context, Intent intent) {
                String myotp = intent.getStringExtra("myotpbroadcast");
                Log.e(LOG_TAG + " ANDROCID breceiver", "OTP RECEIVED");

                // Passes the code to finalVerification, which compares it with the code stored by
                // requestSmsByRetro.
                finalVerification(myotp);
            }
        };
        // Registered on the activity each time the fragment resumes; onPause unregisters the same
        // instance.
        getActivity().registerReceiver(mReceiver, intentFilter);

    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Binds the Done, Verify and code-check buttons and fills the views from the stored user. It
     * can run more than once, because setOnClickListener replaces the earlier listener and the
     * phone and expertise fields are only filled when empty.
     */
    private void populateViews() {
        final AmuletUser user = AmuletUserHelper.getInstance().getUser(getActivity());

        // Only turns the switch on; a stored false leaves whatever state the switch already has.
        if (user.isProfessionalHelp()) {

            professionalHelp.setChecked(true);
        }
        buttonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int num_tags;
                etTags = expertizeView.getText().toString().trim();
                if(etTags.length() != 0)
                {


                    // The free-text tag count is the number of commas plus one, found by comparing
                    // the length before and after removing commas. For example, "x,y,z" has length
                    // 5 and length 3 without commas, giving 2 + 1 = 3. Both branches compute it
                    // the same way, so text without a comma counts as one tag.
                    if (etTags.contains(",") ) {
                        String first = etTags.replaceAll("\\,", "");
                        num_tags = etTags.length() - first.length() + 1;
                    }
                    else
                    {
                        String first = etTags.replaceAll("\\,", "");
                        num_tags = etTags.length() - first.length() + 1;
                    }
                }
                else
                {
                    // Text that is empty after trimming counts as zero free-text tags.
                    num_tags = 0;
                }

                // For example, 5 system tags on plus "x,y,z" gives 8, which is rejected; 4 plus
                // the same text gives 7, which is saved.
                int final_count = count + num_tags;

                Log.e(LOG_TAG + " tagcount", " count " + final_count);

                // The limit is seven tags in total across both sources; eight or more shows the
                // popup and sends and saves nothing.
                if (final_count
                        >= 8) {

                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.popup_ok);
                    WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
                    wmlp.gravity = Gravity.CENTER;
                    wmlp.y = 20;   //y position

                    TextView popuptxt = (TextView) dialog.findViewById(R.id.popuptxt);
                    popuptxt.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
                    Button btn_no = (Button) dialog.findViewById(R.id.btn_no);
                    popuptxt.setText("You cant add more then 7 tags ");
                    btn_no.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
                else {

                    // The starting intent's COMING_FROM extra, read with a default of -1, is
                    // passed to the update and decides where the screen goes after saving.
                    final Intent intent = getActivity().getIntent();

                    String editTags = expertizeView.getText().toString();
                    // Same bracket stripping as the tag cache, giving for example "a, b"; with no
                    // tag on, the result is an empty string.
                    final String systemTags = selectedList
                            .toString()
                            .replaceAll("\\[", "").replaceAll("\\]", "");

                    // The location values are read from the helper's store at click time, not from
                    // the user snapshot.
                    final Double latitude = Double.valueOf(AmuletUserHelper.getInstance().getLat(profileRootView.getContext()));
                    final Double longitude = Double.valueOf(AmuletUserHelper.getInstance().getLong(profileRootView.getContext()));
                    final String finallocation = AmuletUserHelper.getInstance().getLocation(profileRootView.getContext());

                    // Three cases, decided by the number in the field. If it equals the number
                    // confirmed by a matched code, it is saved as verified. If it equals the
                    // stored user's non-empty number, the stored verified flag is kept. Otherwise
                    // the number is new: it is saved as unverified and the confirmed number is
                    // cleared.
                    if (AmuletUserHelper.getInstance().getConformedMobileNumber(profileRootView.getContext()) != null &&
                            AmuletUserHelper.getInstance().getConformedMobileNumber(profileRootView.getContext()).equals(phoneView.getText().toString())) {
                        Log.e("djre", "test1");
                        UserService.startActionUpdate(getActivity().getApplicationContext(), user.getUserid(),
                                AmuletUserHelper.getInstance().getConformedMobileNumber(profileRootView.getContext()),
                                true, editTags, systemTags, professionalHelp.isChecked(), finallocation, latitude, longitude,
                                intent.getIntExtra("com.aldelio.amulet.profileActivity.extra.COMING_FROM", -1));
                        AmuletUserHelper.getInstance().saveUserToPreferences(getActivity(), AmuletUserHelper.getInstance().getConformedMobileNumber(profileRootView.getContext()), true,
                                expertizeView.getText().toString(), professionalHelp.isChecked(),
                                finallocation, latitude, longitude, systemTags);        // save in local

                        // Only an arrival from login moves on to the request list; any other
                        // value, including the -1 default, closes this screen.
                        if (intent.getIntExtra("com.aldelio.amulet.profileActivity.extra.COMING_FROM", -1) == ProfileActivity.COMING_FROM_LOGIN) {
                            // we got here from the Login activity, so open the ListRequests activity
                            final Intent detailActivityIntent = new Intent(getActivity()
                                    .getApplicationContext(), ListRequestsActivity.class);
                            detailActivityIntent.putExtra("userid", user.getName());

                            startActivity(detailActivityIntent);
                        } else {
                            getActivity().finish();
                        }

                    } else if (!user.getPhoneNumber().equals("") && user.getPhoneNumber().equals(phoneView.getText().toString())) {
                        Log.e("djre", "test2");

                        UserService.startActionUpdate(getActivity().getApplicationContext(), user.getUserid(),
                                user.getPhoneNumber(), user.isPhoneVerified(), editTags, systemTags, professionalHelp.isChecked(),
                                finallocation, latitude, longitude, intent.getIntExtra("com.aldelio.amulet.profileActivity.extra.COMING_FROM", -1));
                        AmuletUserHelper.getInstance().saveUserToPreferences(getActivity(), user.getPhoneNumber(),

                                user.isPhoneVerified(), expertizeView.getText().toString(), professionalHelp.isChecked(), finallocation, latitude, longitude, systemTags);    //save in local


                        if (intent.getIntExtra("com.aldelio.amulet.profileActivity.extra.COMING_FROM", -1) == ProfileActivity.COMING_FROM_LOGIN) {
                            // we got here from the Login activity, so open the ListRequests activity
                            final Intent detailActivityIntent = new Intent(getActivity()
                                    .getApplicationContext(), ListRequestsActivity.class);
                            detailActivityIntent.putExtra("userid", user.getName());
                            startActivity(detailActivityIntent);
                        } else {
                            getActivity().finish();
                        }
                    }
                    else {
                        // New or changed number: it is sent and saved with verified false, and the
                        // confirmed number is cleared below, so a later Done does not take the
                        // first branch until a code is matched again.
                        Log.e("djre", "test3");
                        UserService.startActionUpdate(getActivity().getApplicationContext(), user.getUserid(), phoneView.getText().toString(),
                                false, etTags, systemTags, professionalHelp.isChecked(), user.getLocation(),
                                latitude, longitude, intent.getIntExtra("com.aldelio.amulet.profileActivity.extra.COMING_FROM", -1));
                        AmuletUserHelper.getInstance().saveUserToPreferences(getActivity(), phoneView.getText().toString(), false, expertizeView.getText().toString(), professionalHelp.isChecked(), finallocation, latitude, longitude, systemTags);    //save in local
                        Log.e("djre", "test3: phoneVerified"+user.isPhoneVerified());
                        Log.e("djre", "test3: phoneVerified"+user.getPhoneNumber());
                        AmuletUserHelper.getInstance().setConformedMobileNumber(profileRootView.getContext(), "");

                        if (intent.getIntExtra("com.aldelio.amulet.profileActivity.extra.COMING_FROM", -1) == ProfileActivity.COMING_FROM_LOGIN) {
                            // we got here from the Login activity, so open the ListRequests activity
                            final Intent detailActivityIntent = new Intent(getActivity()
                                    .getApplicationContext(), ListRequestsActivity.class);
                            detailActivityIntent.putExtra("userid", user.getName());
                            startActivity(detailActivityIntent);
                        } else {
                            getActivity().finish();
                        }


                    }
                }
            }
        });


        // Verify starts the number check, which on a valid number requests a code by SMS.
        verifyMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.e(LOG_TAG + " ANDROCID", "phone num save: " + phoneView.getText().toString());
                ProfileFragment.this.validatePhoneForm();

            }

        });

        // Checks the code typed into inputOtp against the stored server code, as an alternative to
        // the broadcast path.
        btn_verify_otp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                manualValidation();
            }

        });


        // The country code is only logged; nothing else in this method uses it.
        String countrycode = Utility.GetCountryZipCode(profileRootView.getContext());
        Log.e(LOG_TAG + "_profilef", "countrycode " + countrycode);

        // keeps a number typed but not yet saved, e.g. the one being verified, when the screen resumes
        if (Utility.isNullOrEmpty(phoneView.getText().toString())) {
            // This setText also fires the text watcher, which sets the verify label from the
            // restored number.
            phoneView.setText(Utility.getBlankIfNull(user.getPhoneNumber()));
        }
        // Loads the user's image URL into the round image view through the Utility helper.
        Utility.picassoProfileImage(getActivity(), user.getImageUrl(), userImageView);
        userNameView.setText(Utility.getBlankIfNull(user.getName()));
        emailView.setText(Utility.getBlankIfNull(user.getEmail()));
        // show expertizeView
        if (Utility.isNullOrEmpty(expertizeView.getText().toString())) {

            expertizeView.setText(Utility.getBlankIfNull(user.getExpertizeAreas()));
        }

        Log.e(LOG_TAG + " static", "number " + user.getPhoneNumber() + " expertize " + Utility.isNullOrEmpty(expertizeView.getText().toString()));


    }


    /**
     * Builds a two-button dialog whose title and message include provider. Settings opens the
     * system location settings and Cancel closes the dialog.
     */
    public void showSettingsAlert(String provider) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(profileRootView.getContext());
        alertDialog.setTitle(provider + " SETTINGS");
        alertDialog.setMessage(provider + " is not enabled! Want to go to settings menu?");
        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Started through the root view's context, so it needs onCreateView to have run.
                profileRootView.getContext().startActivity(intent);
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    /**
     * Called from the broadcast receiver. It puts the code in the field, and only if it equals the
     * stored server code marks the label VERIFIED, stops waiting for an SMS, records the confirmed
     * number and returns to the form. On a mismatch, the phone panel stays shown with the code in
     * the field.
     */
    private void finalVerification(String myotp) {
        final_layout.setVisibility(View.VISIBLE);
        inputOtp.setText(myotp);
        String smsCode = myotp;
        String serverCode = AmuletUserHelper.getInstance().getverifCode(profileRootView.getContext());

        if (smsCode.equals(serverCode)) {
            Log.e("djre", "finalVerification");

            verifyMobile.setText("VERIFIED");

            // Set the phone_verified tag
            OneSignal.sendTag("phone_verified", "true");


            verifyMobile.setBackgroundDrawable(getResources().getDrawable(R.drawable.profile_bottom_buttons));
            AmuletUserHelper.getInstance().setIsWaitingForSms(profileRootView.getContext(), false);
            Log.e(LOG_TAG + "afterverifi", "success,");
            // The confirmed number is the one stored by validatePhoneForm before the request, not
            // the current field text; the Done branches compare the field against it.
            AmuletUserHelper.getInstance().setConformedMobileNumber(profileRootView.getContext(), AmuletUserHelper.getInstance().getMobileNumber(profileRootView.getContext()));
            inputOtp.setText("");
            layoutscreen1.setVisibility(View.VISIBLE);
            layoutscreen2.setVisibility(View.GONE);
            phone_layout.setVisibility(View.GONE);
            buttonDone.setVisibility(View.VISIBLE);

        }


    }


    private void manualValidation() {
        final_layout.setVisibility(View.VISIBLE);

        // getCurrentFocus is null when no view has focus; in that case hiding the keyboard is
        // skipped.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        String manualInput = inputOtp.getText().toString().trim();
        String serverCode = AmuletUserHelper.getInstance().getverifCode(profileRootView.getContext());
        // Same check as finalVerification, using the trimmed typed code. On a match, the confirmed
        // number is recorded so Done can save the number as verified.
        if (manualInput.equals(serverCode)) {

            layoutscreen1.setVisibility(View.VISIBLE);
            layoutscreen2.setVisibility(View.GONE);
            phone_layout.setVisibility(View.GONE);
            final_layout.setVisibility(View.VISIBLE);
            buttonDone.setVisibility(View.VISIBLE);
            verifyMobile.setText("VERIFIED");
            // Set the phone_verified tag
            OneSignal.sendTag("phone_verified", "true");

            verifyMobile.setBackgroundDrawable(getResources().getDrawable(R.drawable.profile_bottom_buttons));
            AmuletUserHelper.getInstance().setIsWaitingForSms(profileRootView.getContext(), false);
            Log.e(LOG_TAG + " afterverifi", "success,");
            // Copies the number stored at request time into the confirmed slot, just as the
            // broadcast path does.
            AmuletUserHelper.getInstance().setConformedMobileNumber(profileRootView.getContext(), AmuletUserHelper.getInstance().getMobileNumber(profileRootView.getContext()));
            final AmuletUser user = AmuletUserHelper.getInstance().getUser(getActivity());

            Log.e(LOG_TAG + "manual", "number " + user.getPhoneNumber() + " expertize " + Utility.isNullOrEmpty(expertizeView.getText().toString()));

        } else {

            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.popup_ok);
            WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
            wmlp.gravity = Gravity.CENTER;
            wmlp.y = 20;   //y position

            TextView popuptxt = (TextView) dialog.findViewById(R.id.popuptxt);
            popuptxt.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
            Button btn_no = (Button) dialog.findViewById(R.id.btn_no);
            popuptxt.setText("Wrong OTP Code !!");
            btn_no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // On a wrong code the form comes back and the phone panel is hidden, so another
            // attempt starts with Verify, which requests a new code.
            layoutscreen1.setVisibility(View.VISIBLE);
            layoutscreen2.setVisibility(View.GONE);
            phone_layout.setVisibility(View.GONE);
            buttonDone.setVisibility(View.VISIBLE);
            dialog.show();
        }


    }


    /**
     * Accepts only a trimmed number that starts with + and is exactly 13 characters long, for
     * example + followed by 12 digits; the characters after the + are not checked. An empty field,
     * a missing +, and a wrong length each get their own popup.
     */
    private void validatePhoneForm() {
        final AmuletUser user = AmuletUserHelper.getInstance().getUser(getActivity());

        String phoneNo = phoneView.getText().toString().trim();



        // Order matters: the empty case comes first, then the valid case, then the missing +, so a
        // number starting with + but of the wrong length falls to the last branch.
        if (phoneNo.length() == 0) {
            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.popup_ok);
            WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
            wmlp.gravity = Gravity.CENTER;
            wmlp.y = 20;   //y position

            TextView popuptxt = (TextView) dialog.findViewById(R.id.popuptxt);
            popuptxt.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
            Button btn_no = (Button) dialog.findViewById(R.id.btn_no);
            popuptxt.setText("Please Enter Phone number");
            btn_no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else if (phoneNo.startsWith("+") && phoneNo.length() == 13) {

            String sessionToken = Utility.getBlankIfNull(user.getSessiontoken());
            final String phoneNosend = phoneNo;
            Log.e(LOG_TAG + " ANDROCID", "phone number savepref  :  " + phoneNosend);
            // Stored before the request so that both finalVerification and manualValidation can
            // copy it to the confirmed number after a match.
            AmuletUserHelper.getInstance().setMobileNumber(profileRootView.getContext(), phoneNosend);

            Log.e(LOG_TAG + " ANDROCID", "phone num pref: " + AmuletUserHelper.getInstance().getMobileNumber(profileRootView.getContext()));
            Log.e(LOG_TAG, "before requestSmsByRetro:  " + phoneNosend);
            // Switches to the phone panel before the server replies; the callback then keeps it or
            // returns to the form.
            layoutscreen1.setVisibility(View.GONE);
            layoutscreen2.setVisibility(View.GONE);
            phone_layout.setVisibility(View.VISIBLE);
            final_layout.setVisibility(View.GONE);
            requestSmsByRetro(sessionToken, phoneNosend);


        } else if (!phoneNo.startsWith("+")) {
            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.popup_ok);
            WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
            wmlp.gravity = Gravity.CENTER;
            wmlp.y = 20;   //y position

            TextView popuptxt = (TextView) dialog.findViewById(R.id.popuptxt);
            popuptxt.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
            Button btn_no = (Button) dialog.findViewById(R.id.btn_no);
            popuptxt.setText("Please Provide Country Code");
            btn_no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.popup_ok);
            WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
            wmlp.gravity = Gravity.CENTER;
            wmlp.y = 20;   //y position

            TextView popuptxt = (TextView) dialog.findViewById(R.id.popuptxt);
            popuptxt.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
            Button btn_no = (Button) dialog.findViewById(R.id.btn_no);
            popuptxt.setText("Please enter a valid phone number");
            btn_no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Asks the server to send a code to the number. A successful reply without error stores the
     * returned code and sets the waiting flag, keeping the phone panel shown. An error reply
     * returns to the form with a popup, and a network failure shows only the popup, leaving the
     * panels as validatePhoneForm set them.
     */
    private void requestSmsByRetro(String sessionToken, final String phoneNosend) {
        Log.e(LOG_TAG + " ANDROCID", "requestSmsByRetro:  " + phoneNosend);

        RestClient.getAmuletApi().post_sms_verification(sessionToken, phoneNosend, new Callback<SmsVerificationItem>() {
            @Override
            public void success(SmsVerificationItem smsVerificationItem, Response response) {
                Log.e(LOG_TAG + " ANDROCID", "retrofit output code received");
                if (!smsVerificationItem.isError()) {
                    // The server's code is kept locally, and both finalVerification and
                    // manualValidation compare against it.
                    AmuletUserHelper.getInstance().setverifCode(ProfileFragment.this.profileRootView.getContext(), smsVerificationItem.getCode());
                    AmuletUserHelper.getInstance().setIsWaitingForSms(ProfileFragment.this.profileRootView.getContext(), true);

                    layoutscreen1.setVisibility(View.GONE);
                    layoutscreen2.setVisibility(View.GONE);
                    phone_layout.setVisibility(View.VISIBLE);
                    buttonDone.setVisibility(View.VISIBLE);
                    final_layout.setVisibility(View.GONE);


                } else {

                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.popup_ok);
                    WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
                    wmlp.gravity = Gravity.CENTER;
                    wmlp.y = 20;   //y position

                    TextView popuptxt = (TextView) dialog.findViewById(R.id.popuptxt);
                    popuptxt.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
                    Button btn_no = (Button) dialog.findViewById(R.id.btn_no);
                    popuptxt.setText("something went wrong at server");
                    btn_no.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    layoutscreen1.setVisibility(View.VISIBLE);
                    layoutscreen2.setVisibility(View.GONE);
                    phone_layout.setVisibility(View.GONE);
                    buttonDone.setVisibility(View.VISIBLE);
                    dialog.show();

                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(LOG_TAG + " ANDROCID", "retrofit error:  " + error.getMessage());

                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.popup_ok);
                WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
                wmlp.gravity = Gravity.CENTER;
                wmlp.y = 20;   //y position

                TextView popuptxt = (TextView) dialog.findViewById(R.id.popuptxt);
                popuptxt.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));
                Button btn_no = (Button) dialog.findViewById(R.id.btn_no);
                popuptxt.setText("something went wrong at server");
                btn_no.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }

    @Override
    public void onPause(){
        super.onPause();
        // Matches the registration in onResume; since each resume builds a new receiver, mReceiver
        // always holds the one registered last.
        getActivity().unregisterReceiver(mReceiver);
    }

}
