/*
 * Exercises the login screen's sign-in paths from a fresh install. The Facebook path takes the
 * activity the button starts and feeds back a result carrying account extras. The Google path
 * builds the SignInActivity picker the button starts, with the chosen extras, and passes its
 * result to the login screen. assertProfileOpened checks a success: the profile intent and its
 * extras, the finished login screen, the stored user and the server's record. Other tests cover
 * cancel, an empty picker result, a screen stopped before its background work ends, and the logout
 * intent; each checks toasts, that no activity starts, and that the Google button offers the
 * picker again.
 */
package com.aldelio.amulet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.aldelio.amulet.activity.LoginActivity;
import com.aldelio.amulet.activity.ProfileActivity;
import com.aldelio.amulet.data.AmuletUserHelper;
import com.aldelio.amulet.model.AmuletUser;
import com.google.android.gms.common.api.SignInActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Sign-in with Facebook or Google from the login screen, its cancel and error paths, and the logout intent. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Sent as the picture extra; assertProfileOpened expects the server to store exactly this as
     * imageUrl.
     */
    private static final String PICTURE = "http://web.helpdesk.example/showImage?imageName=avatar.png";

    @Before
    public void setUp() throws Exception {
        TestApp.freshInstall();
    }

    @Test
    public void facebookSignInStoresTheUserAndOpensTheProfile() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.fb_login_button).performClick();
        Intent facebook = shadowOf(login).getNextStartedActivity();
        // RESULT_OK with the account built by account, as the sign-in screen would return it.
        shadowOf(login).receiveResult(facebook, Activity.RESULT_OK, account("fb-si-1", "Meera Iyer"));

        // nextStarted waits up to 10000 for the activity the login screen starts after the server
        // call.
        assertProfileOpened(login, TestApp.nextStarted(login, 10000), "Facebook", "fb-si-1", "Meera Iyer");
    }

    @Test
    public void googleSignInStoresTheUserAndOpensTheProfile() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Lets the login screen's pending work run before the Google button is pressed.
        TestApp.idle();
        pickGoogleAccount(login, account("g-si-1", "Ravi Menon"));

        assertProfileOpened(login, TestApp.nextStarted(login, 10000), "Google", "g-si-1", "Ravi Menon");
    }

    @Test
    public void cancelledOrUnfinishedSignInKeepsTheLoginScreen() throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        TestApp.idle();

        login.findViewById(R.id.fb_login_button).performClick();
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        TestApp.idle();
        // The expected toast keeps its trailing space.
        assertEquals("Login cancelled by user! ", ShadowToast.getTextOfLatestToast());

        // The Google account picker left without an account: the button offers the picker again.
        pickGoogleAccount(login, new Intent());
        TestApp.idle();
        login.findViewById(R.id.sign_in_button).performClick();
        // The picker's start is read from the application's shadow, where pickGoogleAccount also
        // finds it.
        Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SignInActivity.ACTION_SIGN_IN, again.getAction());
        assertFalse(login.isFinishing());

        // An account picked, but the screen left before the person was read: the code's own error.
        List<Runnable> background = new ArrayList<>();
        // Background tasks are collected instead of run, so they can be released only after the
        // screen is paused and stopped.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        Activity picker = Robolectric.buildActivity(SignInActivity.class, again.putExtras(account("g-si-2", "Anil Das")))
                .create().get();
        shadowOf(login).callOnActivityResult(0, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        TestApp.idle();
        controller.pause().stop();
        // The queued work runs after stop, which is expected to end in the error toast with no
        // activity started.
        background.forEach(Runnable::run);
        TestApp.idle();
        assertEquals("Could not get details to sign up.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void logoutIntentDoesNotSignTheGoogleAccountInAgain() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestApp.idle();
        pickGoogleAccount(login, account("g-si-3", "Kiran Bose"));
        assertNotNull(TestApp.nextStarted(login, 10000));

        LoginActivity out = Robolectric.buildActivity(LoginActivity.class, new Intent("logout")).setup().get();
        // After the logout intent nothing may start within 2000, so the earlier Google account
        // does not sign in again.
        assertNull(TestApp.nextStarted(out, 2000));
        assertFalse(out.isFinishing());

        // The account was signed out: the button offers the account picker again.
        out.findViewById(R.id.sign_in_button).performClick();
        assertEquals(SignInActivity.ACTION_SIGN_IN,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    private static void assertProfileOpened(LoginActivity login, Intent next, String service, String id, String name)
            throws Exception {
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        // The profile screen must be asked to fetch the location and told it was opened from
        // login.
        assertTrue(next.getBooleanExtra("com.aldelio.amulet.profileActivity.extra.GET_LOCATION", false));
        assertEquals(ProfileActivity.COMING_FROM_LOGIN,
                next.getIntExtra("com.aldelio.amulet.profileActivity.extra.COMING_FROM", -1));
        assertTrue(login.isFinishing());

        AmuletUser stored = AmuletUserHelper.getInstance().getUser(login);
        assertEquals(name, stored.getName());
        // account builds the email from the id, so this checks that the picked account's email was
        // stored.
        assertEquals(id + "@mail.example", stored.getEmail());
        // A non-empty session token shows the server call finished before the profile opened.
        assertFalse(stored.getSessiontoken().isEmpty());
        // The server's record for this service and id must match the stored user's id, name and
        // picture.
        JSONObject held = TestApp.serverUser(service, id);
        assertEquals(stored.getUserid(), held.getLong("userid"));
        assertEquals(name, held.getString("name"));
        assertEquals(PICTURE, held.getString("imageUrl"));
    }

    /** Taps the Google button and answers the account picker it opens, as the person would. */
    private static void pickGoogleAccount(LoginActivity login, Intent picked) {
        login.findViewById(R.id.sign_in_button).performClick();
        // The picker's intent gets the chosen extras, so the SignInActivity built from it returns
        // them as its result.
        Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(SignInActivity.class, pick.putExtras(picked)).create().get();
        // Request code 0 is the one pickGoogleAccount and the stopped-screen case pass back.
        shadowOf(login).callOnActivityResult(0, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static Intent account(String id, String name) {
        // Every account carries id, name, an email derived from the id, and the shared picture
        // link.
        return new Intent().putExtra("id", id).putExtra("name", name).putExtra("email", id + "@mail.example")
                .putExtra("picture", PICTURE);
    }
}
