/*
 * Lets a request's owner close the request. onCreate loads the users who responded to the request
 * named by the "requestId" extra and lists them. Tapping rows toggles each responder in
 * whoHelpedList and swaps which close buttons are visible. A close button opens a confirmation
 * dialog; its yes action posts the close to the server with the helper ids, marks the local post
 * row closed through the content resolver, and returns to UserPostSingleViewActivity.
 */
package com.aldelio.amulet.activity;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.aldelio.amulet.R;
import com.aldelio.amulet.adapter.CloseRequestAdapter;
import com.aldelio.amulet.data.AmuletContract;
import com.aldelio.amulet.data.AmuletUserHelper;
import com.aldelio.amulet.retro.RestClient;
import com.aldelio.amulet.retro.model_item.RespondedUsers;
import com.aldelio.amulet.retro.model_item.RespondedUsersMain;
import com.aldelio.amulet.service.RespondLaterService;
import com.aldelio.amulet.utility.MenuNavIcon;
import com.aldelio.amulet.utility.Utility;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CloseRequestActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    private ListView closelv;

    private Context context = this;
    private Button close_successfully;
    private List<RespondedUsers> respondedusersList;
    /**
     * serverId, sessionToken and userId are filled in onCreate and reused by closeRequest when the
     * close is confirmed.
     */
    private String serverId = "";
    private String sessionToken = "";
    private String userId = "";
    /**
     * Holds the ids of responders marked as helpers, as strings. It decides which buttons are
     * visible and is joined into the whoHelped value sent on a successful close.
     */
    private List<String> whoHelpedList = new ArrayList<String>();
    private Button unSuccessfullyClose;
    private Button close_unsuccessfully;
    private CardView card_view;
    private Button unSuccessfullyClose2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_close_request);
        card_view = (CardView) findViewById(R.id.card_view);
        // The card holding the responder list stays invisible until the server returns at least
        // one responder.
        card_view.setVisibility(View.INVISIBLE);
        initToolBar();

        Log.e("ANDROCID ", "CloseRequestActivity");
        closelv = (ListView) findViewById(R.id.close_lv);
        close_successfully = (Button) findViewById(R.id.close_successfully);
        close_unsuccessfully = (Button) findViewById(R.id.close_unsuccessfully);
        unSuccessfullyClose = (Button) findViewById(R.id.unSuccessfullyClose);
        unSuccessfullyClose2 = (Button) findViewById(R.id.unSuccessfullyClose2);

        close_successfully.setTypeface(Utility.fontTypeRobotoMedium(context));
        close_unsuccessfully.setTypeface(Utility.fontTypeRobotoMedium(context));
        unSuccessfullyClose.setTypeface(Utility.fontTypeRobotoMedium(context));
        unSuccessfullyClose2.setTypeface(Utility.fontTypeRobotoMedium(context));

        // The screen starts in the no-helpers state, with the unsuccessful-close button visible
        // and the successful one hidden.
        close_unsuccessfully.setVisibility(View.VISIBLE);
        close_successfully.setVisibility(View.INVISIBLE);
        closelv.setOnItemClickListener(this);
        close_successfully.setOnClickListener(this);
        unSuccessfullyClose.setOnClickListener(this);

        serverId = getIntent().getStringExtra("requestId");
        Log.e("dssss", "serverId: " + serverId);
        //getting session token & userId from the user object
        sessionToken = AmuletUserHelper.getInstance().getUser(context).getSessiontoken();
        // userId is kept as a string for the close call made from the confirmation dialog.
        userId = String.valueOf(AmuletUserHelper.getInstance().getUser(context).getUserid());

        //Query for users responded for a particular request
        RestClient.getAmuletApi().getrespondedUsersList(sessionToken, serverId, new Callback<RespondedUsersMain>() {
            @Override
            public void success(RespondedUsersMain respondedUsersMain, Response response) {
                Log.e("jaiho", "respondedUsersMain: " + respondedUsersMain.getError());
                // The list is filled only when the response reports no error. On an error the card
                // stays hidden and the user is told nothing.
                if (!respondedUsersMain.getError()) {
                    // An empty data list still gets an adapter, but the card stays invisible, so
                    // no list appears.
                    if (respondedUsersMain.getData().size() > 0) {
                        card_view.setVisibility(View.VISIBLE);
                    }
                    //list response from server
                    respondedusersList = respondedUsersMain.getData();
                    CloseRequestAdapter closeRequestAdapter = new CloseRequestAdapter(context, respondedusersList);
                    closelv.setAdapter(closeRequestAdapter);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e("jaiho", "respondedUsersMain: " + error.getMessage());
                // Every Retrofit failure, not only a lost connection, shows this same network
                // message.
                Toast.makeText(context, "No network connection ", Toast.LENGTH_SHORT).show();
            }
        });
    }

    Toolbar toolbar;

    /**
     * Replaces the action bar with the layout's toolbar and hides the built-in title in favour of
     * the txt_title view. The navigation icon finishes the activity.
     */
    public void initToolBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        MenuNavIcon toggle = new MenuNavIcon(this);

        toggle.animateDrawable(true);
        toggle.setColor(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(toggle);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView txtTitle = (TextView) toolbar.findViewById(R.id.txt_title);
        txtTitle.setText(" Close Request");
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the pass where i is the tapped row's index among the shown rows (its position less
        // the first visible position) acts, so each tap toggles just the tapped row. The
        // first tap marks it as a helper (green), and a second tap unmarks it. Ids are kept as
        // strings so contains and remove match by value and no id is added twice.
        for (int i = 0; i < closelv.getChildCount(); i++) {
            // For example, with rows 3 to 7 on screen, a tap at position 5 matches only i = 2, so
            // only that child view is recoloured. respondedusersList is still indexed by the
            // absolute position.
            if (position - closelv.getFirstVisiblePosition() == i && !whoHelpedList.contains(String.valueOf(respondedusersList.get(position).getUserId()))) {

                View v = closelv.getChildAt(i);
                CardView cardView2 = (CardView) v.findViewById(R.id.card_view2);
                TextView user = (TextView) v.findViewById(R.id.username);
                TextView text_location = (TextView) v.findViewById(R.id.text_location);
                user.setTextColor(getResources().getColor(R.color.colorWhite));
                text_location.setTextColor(getResources().getColor(R.color.colorWhite));
                cardView2.setCardBackgroundColor(getResources().getColor(R.color.colorLightGreen));
                // Adding only after the contains check keeps each id in the list at most once.
                whoHelpedList.add(String.valueOf(respondedusersList.get(position).getUserId()));

            } else if (position - closelv.getFirstVisiblePosition() == i && whoHelpedList.contains(String.valueOf(respondedusersList.get(position).getUserId()))) {
                View v = closelv.getChildAt(i);
                TextView user = (TextView) v.findViewById(R.id.username);
                TextView text_location = (TextView) v.findViewById(R.id.text_location);
                CardView cardView2 = (CardView) v.findViewById(R.id.card_view2);
                cardView2.setCardBackgroundColor(getResources().getColor(R.color.close_item_back_disselected));
                user.setTextColor(getResources().getColor(R.color.colorBlack));
                text_location.setTextColor(getResources().getColor(R.color.colorBlack));
                // remove(Object) drops the matching string by equals, not by index.
                whoHelpedList.remove(String.valueOf(respondedusersList.get(position).getUserId()));
            }
        }
        // Any marked helper brings up the successful-close pair (close_successfully and
        // unSuccessfullyClose2). With no helpers, the unsuccessful pair (close_unsuccessfully and
        // unSuccessfullyClose) returns.
        if (whoHelpedList.size() > 0) {
            close_unsuccessfully.setVisibility(View.INVISIBLE);
            close_successfully.setVisibility(View.VISIBLE);
            unSuccessfullyClose2.setVisibility(View.VISIBLE);
            unSuccessfullyClose.setVisibility(View.INVISIBLE);


        } else {
            close_unsuccessfully.setVisibility(View.VISIBLE);
            close_successfully.setVisibility(View.INVISIBLE);
            unSuccessfullyClose2.setVisibility(View.INVISIBLE);
            unSuccessfullyClose.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void onClick(View v) {
        // whoHelped defaults to the literal "{}", which is what an unsuccessful close sends in
        // place of helper ids.
        String whoHelped = "{}";
        String message = "";
        switch (v.getId()) {
            //Did not close successfully
            case R.id.unSuccessfullyClose:
                message = "Are you sure you want to close this request?";
                closeRequest(whoHelped, message);
                break;
            //Closed successfully for some users
            case R.id.close_successfully:
                message = "Great. We will send a thank you note on your behalf.";
                // Helper ids are sent as one comma-separated string; for example, ids 12 and 40
                // become "12,40".
                whoHelped = TextUtils.join(",", whoHelpedList.toArray(new String[0]));
                closeRequest(whoHelped, message);
                break;
        }
    }

    /**
     * Shows a confirmation dialog with msg. Yes performs the close: the server post, the local
     * update and the navigation. No only dismisses the dialog and leaves everything unchanged.
     */
    private void closeRequest(final String whoHelped, String msg) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_error);

        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.gravity = Gravity.CENTER;
        wmlp.y = 20;

        TextView popuptxt = (TextView) dialog.findViewById(R.id.popuptxt);
        Button btn_yes = (Button) dialog.findViewById(R.id.btn_yes);
        Button btn_no = (Button) dialog.findViewById(R.id.btn_no);

        popuptxt.setTypeface(Utility.fontTypeRobotoRegular(context));

        popuptxt.setText(msg);

        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String action = "syncRequest";
                // isClosed is 1 for both successful and unsuccessful closes; the two differ only
                // in whoHelped.
                int isClosed = 1;

                RespondLaterService.postToServerCloseRequest(context, sessionToken, action, serverId,
                        userId, isClosed, whoHelped);

                ContentValues valuesSync = new ContentValues();
                valuesSync.put("is_closed", 1);

                // The local post row is matched by server_id, so only the post for this request
                // gets is_closed = 1. The number of updated rows is logged.
                String selection = "server_id = ?";
                String[] selectionArgs = new String[]{serverId};
                int respLaterUpdated = getApplicationContext().getContentResolver().update(AmuletContract.UserPostEntry.buildPostsUriForClose(), valuesSync, selection, selectionArgs);
                Log.e("CloseRequestAct", "closed \n:UPDATED " + respLaterUpdated);

                dialog.dismiss();

                Intent singleViewActivityIntent = new Intent(getApplicationContext(), UserPostSingleViewActivity.class);
                // CLEAR_TOP together with SINGLE_TOP returns to an existing
                // UserPostSingleViewActivity lower in the stack and removes the activities above
                // it, instead of stacking a new copy. The "is_closed" extra is passed as the
                // string "1".
                singleViewActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                singleViewActivityIntent.putExtra("is_closed", "1");
                startActivity(singleViewActivityIntent);
                // Finishing here keeps the user from returning to this screen after the request is
                // closed.
                CloseRequestActivity.this.finish();

            }
        });
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The home item closes the screen; every other item goes to the superclass.
            case android.R.id.home:
                handled = true;
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
