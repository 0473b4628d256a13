/*
 * Common base for the app's activities. onCreate forces the overflow menu to show and builds a
 * Doorbell feedback dialog preset with the stored user's name and email. onResume runs after the
 * subclass has set its layout; it looks up the floating action button and wires it to open
 * PostHelpActivity. Subclasses show or hide that button through the two protected helpers, which
 * do nothing when the layout has no button.
 */
package com.aldelio.amulet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;

import com.melnykov.fab.FloatingActionButton;
import com.aldelio.amulet.R;
import com.aldelio.amulet.data.AmuletUserHelper;

import io.doorbell.android.Doorbell;
import io.doorbell.android.callbacks.OnShowCallback;

import java.lang.reflect.Field;

public abstract class BaseActivity extends AppCompatActivity {
    private FloatingActionButton imageViewNewRequest;
    /**
     * Protected so subclasses can add properties and call show, as ConversationActivity does from
     * its feedback menu item.
     */
    protected Doorbell mDoorbellDialog;
    private EditText message_text;
    private Button send_submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getOverflowMenu();
        setUpDoorbellDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Views are looked up in onResume rather than onCreate because subclasses call
        // setContentView after super.onCreate. Before that call, findViewById would find nothing.
        imageViewNewRequest = (FloatingActionButton) findViewById(R.id.fab);
        message_text = (EditText) findViewById(R.id.message_text);
        send_submit = (Button) findViewById(R.id.send_submit);

        if (imageViewNewRequest != null) {
            imageViewNewRequest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), PostHelpActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    protected void displayImageViewNewRequest() {
        if (imageViewNewRequest != null) {
            imageViewNewRequest.setVisibility(View.VISIBLE);
            imageViewNewRequest.bringToFront();
        }
    }

    protected void hideImageViewNewRequest() {
        if (imageViewNewRequest != null) {
            imageViewNewRequest.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the private sHasPermanentMenuKey flag of ViewConfiguration to false through reflection,
     * so the action bar shows its overflow button even on devices with a hardware menu key. Any
     * failure, such as the field not existing, is only printed, and startup continues.
     */
    private void getOverflowMenu() {

        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setUpDoorbellDialog() {
        String APP_KEY = "YOUR_DOORBELL_API_KEY";
        int APP_ID = 0;
        // The name and email come from the stored user and fill both the dialog's fields and its
        // properties. The email field is then hidden, so the user is not asked to type it.
        String name = AmuletUserHelper.getInstance().getUser(getApplicationContext()).getName();
        String email = AmuletUserHelper.getInstance().getUser(getApplicationContext()).getEmail();

        mDoorbellDialog = new Doorbell(this, APP_ID, APP_KEY);
        mDoorbellDialog.setEmail(email);
        mDoorbellDialog.setName(name);
        mDoorbellDialog.addProperty("loggedIn", true);
        mDoorbellDialog.addProperty("username", name);
        mDoorbellDialog.setEmailFieldVisibility(View.GONE);
        mDoorbellDialog.setPoweredByVisibility(View.GONE);
        // The library builds its message view once per Doorbell, so each shown dialog's Doorbell
        // is replaced by a fresh one for the next show.
        mDoorbellDialog.setOnShowCallback(new OnShowCallback() {
            @Override
            public void handle() {
                setUpDoorbellDialog();
            }
        });
    }

    private void hide() {
        mDoorbellDialog.impression();
    }

}
