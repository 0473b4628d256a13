/*
 * Collects a contact's name and phone number for one request, either typed in or filled from
 * SearchContactActivity, and saves it as a shared-contact row through the content resolver.
 * newInstance puts the request id into the argument bundle, and onCreate reads it back.
 * onCreateView builds the form and sends both the attach field and the submit button to onClick. A
 * valid submit inserts the row with synced set to 0 and then finishes the host activity.
 */
package com.aldelio.amulet.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.aldelio.amulet.R;
import com.aldelio.amulet.data.AmuletContract;
import com.aldelio.amulet.data.AmuletUserHelper;
import com.aldelio.amulet.model.AmuletUser;
import com.aldelio.amulet.utility.Utility;

public class ShareContactFragment extends Fragment implements View.OnClickListener{

    private static final String LOG_TAG = ShareContactFragment.class.getSimpleName();
    /**
     * Request code for the contact picker; onActivityResult only reacts to results that carry this
     * code.
     */
    private static final int PICK_CONTACT_REQUEST = 1;
    /**
     * Read from the arguments in onCreate and written as request_id on every row this fragment
     * inserts.
     */
    private long requestId;
    private EditText nameText;
    /**
     * Kept so that onClick, submitContact and onActivityResult can find the form fields, so those
     * methods rely on onCreateView having already run.
     */
    private View rootView;

    /**
     * The id goes into the arguments so it survives when the framework recreates the fragment; the
     * key must match the one read in onCreate.
     */
    public static ShareContactFragment newInstance(long requestId) {
        ShareContactFragment fragment = new ShareContactFragment();
        Bundle args = new Bundle();
        args.putLong("com.aldelio.amulet.service.extra.REQUEST_ID",requestId);
        fragment.setArguments(args);
        return fragment;
    }

    public ShareContactFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A Bundle returns 0 when this key is absent.
        requestId = getArguments().getLong("com.aldelio.amulet.service.extra.REQUEST_ID");
    }

    /**
     * The host must be a BaseActivity, or this cast throws when the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity)getActivity()).hideImageViewNewRequest();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.refer2, container, false);

        // Not focusable but clickable, so tapping the field opens the contact picker instead of
        // the keyboard.
        EditText attachContactText = (EditText) rootView.findViewById(R.id.share_attach_contact);
        attachContactText.setFocusable(false);
        attachContactText.setClickable(true);
        attachContactText.setOnClickListener(this);

        Button button = (Button) rootView.findViewById(R.id.share_submit);
        button.setTypeface(Utility.fontTypeRobotoMedium(getActivity()));
        button.setOnClickListener(this);

        nameText = (EditText) rootView.findViewById(R.id.share_name);
        nameText.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));

        EditText phoneText = (EditText) rootView.findViewById(R.id.share_phone);
        phoneText.setTypeface(Utility.fontTypeRobotoRegular(getActivity()));

        return rootView;
    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.share_attach_contact) {
            pickContact();
        } else if (v.getId() == R.id.share_submit) {
            EditText nameText = (EditText) rootView.findViewById(R.id.share_name);
            EditText phoneText = (EditText) rootView.findViewById(R.id.share_phone);
            // Accepts a non-empty name with a phone longer than 9 characters, counting any
            // formatting characters: "555-1234" (8) is rejected, "5551234567" (10) passes.
            if (Utility.isNullOrEmpty(nameText.getText().toString()) || Utility.isNullOrEmpty(phoneText.getText().toString()) || phoneText.getText().toString().length() <= 9) {
                if (Utility.isNullOrEmpty(nameText.getText().toString())) {
                    nameText.setError("Contact name is required");
                }
                if (Utility.isNullOrEmpty(phoneText.getText().toString())) {
                    phoneText.setError("Phone number is required");
                }
                // This check runs last, so an empty phone ends up showing "Phone number is
                // incorrect", because setError replaces the earlier message.
                if (phoneText.getText().toString().length() <= 9) {
                    phoneText.setError("Phone number is incorrect");
                }

            } else {
                submitContact();
            }
        }
    }

    private void submitContact() {
        EditText nameText = (EditText) rootView.findViewById(R.id.share_name);
        EditText phoneText = (EditText) rootView.findViewById(R.id.share_phone);
        int serviceType = getServiceType();
        // The signed-in user must exist here, because its id and name are read without a null
        // check.
        AmuletUser user = AmuletUserHelper.getInstance().getUser(getActivity());

        ContentValues values=new ContentValues();
        values.put("request_id", requestId);
        values.put("contact_name", nameText.getText().toString());
        values.put("contact_email", "");
        // The number is stored formatted by PhoneNumberUtils, not exactly as typed.
        values.put("contact_phone", PhoneNumberUtils.formatNumber(phoneText.getText().toString()));
        values.put("service_type", serviceType);
        values.put("created_by_id", user.getUserid());
        values.put("created_by", user.getName());
        values.put("synced",0);
        // created_date and updated_date come from two separate currentTimeMillis calls, so they
        // can differ by a millisecond.
        values.put("created_date", System.currentTimeMillis());
        values.put("updated_date", System.currentTimeMillis());

        // The insert runs before finish, so the row is written before the form closes.
        getActivity().getContentResolver().insert(AmuletContract.SharedContacts.buildSharedContactsUri(),values);

        getActivity().finish();
        Utility.setActionTag("SharedContact");
    }

    private int getServiceType() {
        // Service type is currently always 2
        return AmuletContract.SharedContacts.SERVICE_TYPE_USED;


    }

    /**
     * The picker is started from the fragment, so its result comes back to this fragment's
     * onActivityResult.
     */
    private void pickContact() {
        Intent searchIntent = new Intent(getActivity(), SearchContactActivity.class);
        startActivityForResult(searchIntent, PICK_CONTACT_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PICK_CONTACT_REQUEST:
                // Only a successful pick overwrites both fields with the "username" and "phone"
                // extras; a cancelled pick leaves what was typed.
                if (resultCode==Activity.RESULT_OK) {
                    String name = data.getStringExtra("username");
                    String phone = data.getStringExtra("phone");
                    EditText nameText = (EditText) rootView.findViewById(R.id.share_name);
                    EditText phoneText = (EditText) rootView.findViewById(R.id.share_phone);
                    nameText.setText(name);
                    phoneText.setText(phone);
                }
        }
    }
}
