/*
 * Exercises the profile screen under Robolectric: saving it when reached after login and from the
 * drawer, refusing bad input with popups, and verifying the phone number either by an incoming SMS
 * or by a typed code. Tests sign in, open the screen through openProfile, which waits until the
 * server's system tags fill the tag layout, then run the next queued service so the save reaches
 * the test server. Outcomes are read from toasts, popups, the stored user, OneSignal's stored tags
 * and the server's copy of the user. requestCode reads the code back from the test server by
 * PHONE, so every verification test uses that one number.
 */
package com.aldelio.amulet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Telephony;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.aldelio.amulet.activity.ListRequestsActivity;
import com.aldelio.amulet.activity.ProfileActivity;
import com.aldelio.amulet.data.AmuletUserHelper;
import com.aldelio.amulet.model.AmuletUser;
import com.aldelio.amulet.service.UserService;
import com.aldelio.amulet.utility.Constants;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

/** The profile screen: saving it after login and from the drawer, and verifying the phone number by code. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Country code plus ten digits; it passes the checks phoneNumberChecks shows failing.
     */
    private static final String PHONE = "+911234567890";

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestApp.freshInstall();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void profileSavedAfterLoginGoesToTheRequestList() throws Exception {
        TestApp.signIn("fb-pr-1", "Leela Nair");
        // The network provider is enabled and a fix simulated before the screen opens, so the
        // GET_LOCATION extra has 18.5/73.75 to read.
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(18.5);
        fix.setLongitude(73.75);
        shadowOf(locations).simulateLocation(fix);
        // COMING_FROM_LOGIN makes Done open the request list instead of finishing the screen.
        ProfileActivity profile = openProfile(new Intent(app, ProfileActivity.class)
                .putExtra("com.aldelio.amulet.profileActivity.extra.GET_LOCATION", true)
                .putExtra("com.aldelio.amulet.profileActivity.extra.COMING_FROM", ProfileActivity.COMING_FROM_LOGIN));
        ViewGroup tags = (ViewGroup) profile.findViewById(R.id.flowLayout);
        // Clicking the first and third tag chips is expected to store "Medical, Legal", in chip
        // order, joined by comma and space.
        tags.getChildAt(0).performClick();
        tags.getChildAt(2).performClick();
        ((EditText) profile.findViewById(R.id.text_interests)).setText("plumbing, wiring");
        profile.findViewById(R.id.button_done).performClick();

        Intent next = shadowOf(profile).getNextStartedActivity();
        assertEquals(ListRequestsActivity.class.getName(), next.getComponent().getClassName());
        // The userid extra carries the user's name.
        assertEquals("Leela Nair", next.getStringExtra("userid"));
        // Runs the service the save started; the welcome toast follows it.
        TestApp.runNextService(null);
        assertEquals("Welcome, Leela Nair", ShadowToast.getTextOfLatestToast());
        JSONObject held = TestApp.serverUser("Facebook", "fb-pr-1");
        assertEquals("Medical, Legal", held.getString("systemTags"));
        assertEquals("plumbing, wiring", held.getString("expertizeAreas"));
        assertEquals(18.5, held.getDouble("latitude"), 0);
        assertEquals(73.75, held.getDouble("longitude"), 0);
        assertEquals("Medical, Legal", AmuletUserHelper.getInstance().getUser(app).getSystemTags());
    }

    @Test
    public void profileSavedFromTheDrawerClosesAndKeepsTheNumber() throws Exception {
        TestApp.signIn("fb-pr-2", "Tara Sen");
        ProfileActivity profile = openProfile(fromDrawer());
        ((EditText) profile.findViewById(R.id.text_interests)).setText("a, b, c, d, e, f, g, h");
        // Eight comma-separated interests exceed the limit of seven, so a popup shows and the
        // screen stays open.
        profile.findViewById(R.id.button_done).performClick();
        assertEquals("You cant add more then 7 tags ", popupText());
        assertFalse(profile.isFinishing());

        ((EditText) profile.findViewById(R.id.text_interests)).setText("cooking");
        ((EditText) profile.findViewById(R.id.text_phone)).setText(PHONE);
        profile.findViewById(R.id.button_done).performClick();
        // Opened from the drawer, the screen finishes on a valid save.
        assertTrue(profile.isFinishing());
        TestApp.runNextService(null);
        assertEquals("Tara Sen, your profile has been updated", ShadowToast.getTextOfLatestToast());
        assertEquals(PHONE, TestApp.serverUser("Facebook", "fb-pr-2").getString("phoneNumber"));

        // Saved again unchanged: the number stays, still unverified, here and at the server.
        openProfile(fromDrawer()).findViewById(R.id.button_done).performClick();
        TestApp.runNextService(null);
        ProfileActivity again = openProfile(fromDrawer());
        assertEquals(PHONE, ((EditText) again.findViewById(R.id.text_phone)).getText().toString());
        assertEquals("VERIFY", ((TextView) again.findViewById(R.id.text_verify_button)).getText().toString());
        JSONObject held = TestApp.serverUser("Facebook", "fb-pr-2");
        assertEquals(PHONE, held.getString("phoneNumber"));
        assertFalse(held.getBoolean("phoneVerified"));
    }

    @Test
    public void profileRefusedByTheServerIsNotReportedUpdated() throws Exception {
        JSONObject user = new JSONObject(TestApp.signIn("fb-pr-8", "Maya Iyer"));
        // An account the server does not hold.
        AmuletUserHelper.getInstance().saveUserToPreferences(app, user.put("userid", 999999999L).toString());
        TestApp.freshInstall();
        ProfileActivity profile = openProfile(fromDrawer());
        ((EditText) profile.findViewById(R.id.text_interests)).setText("cooking");
        profile.findViewById(R.id.button_done).performClick();
        // Runs UserService specifically; its toast must not be the success message.
        TestApp.runNextService(UserService.class);
        assertNotEquals("Maya Iyer, your profile has been updated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void phoneVerifiedByTheSmsCode() throws Exception {
        TestApp.signIn("fb-pr-3", "Usha Pillai");
        ProfileActivity profile = openProfile(fromDrawer());
        String code = requestCode(profile);

        // One PDU from Constants.SMS_ORIGIN whose text holds the code after
        // Constants.OTP_DELIMITER, marked as 3GPP format.
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {smsPdu(Constants.SMS_ORIGIN, "Amulet code" + Constants.OTP_DELIMITER + code)})
                .putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        // Idling lets the SMS receiver run; the next service then handles the code.
        TestApp.idle();
        TestApp.runNextService(null);

        // The code goes to this app alone.
        assertEquals(app.getPackageName(), shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.amulet.otpBroadcast".equals(i.getAction())).findFirst().get().getPackage());
        assertEquals("VERIFIED", ((TextView) profile.findViewById(R.id.text_verify_button)).getText().toString());
        // The phone_verified tag is read from OneSignal's stored tags JSON, which defaults to an
        // empty object.
        assertEquals("true", new JSONObject(app.getSharedPreferences("OneSignal", 0).getString("tags", "{}"))
                .getString("phone_verified"));
        // Saving after verification stores the number and the verified flag both in the app and on
        // the server.
        profile.findViewById(R.id.button_done).performClick();
        TestApp.runNextService(null);
        AmuletUser stored = AmuletUserHelper.getInstance().getUser(app);
        assertEquals(PHONE, stored.getPhoneNumber());
        assertTrue(stored.isPhoneVerified());
        JSONObject held = TestApp.serverUser("Facebook", "fb-pr-3");
        assertEquals(PHONE, held.getString("phoneNumber"));
        assertTrue(held.getBoolean("phoneVerified"));
    }

    @Test
    public void phoneVerifiedByTheTypedCodeAndAWrongCodeRefused() throws Exception {
        TestApp.signIn("fb-pr-4", "Nisha Rao");
        ProfileActivity profile = openProfile(fromDrawer());
        String code = requestCode(profile);
        EditText input = (EditText) profile.findViewById(R.id.inputOtp);
        TextView verify = (TextView) profile.findViewById(R.id.text_verify_button);

        // The right code with a digit appended must be refused and the button left at VERIFY.
        input.setText(code + "1");
        profile.findViewById(R.id.btn_verify_otp).performClick();
        assertEquals("Wrong OTP Code !!", popupText());
        assertEquals("VERIFY", verify.getText().toString());

        input.setText(code);
        profile.findViewById(R.id.btn_verify_otp).performClick();
        assertEquals("VERIFIED", verify.getText().toString());
        // Once verified, the number is returned as the confirmed mobile number.
        assertEquals(PHONE, AmuletUserHelper.getInstance().getConformedMobileNumber(app));
        assertEquals("true", new JSONObject(app.getSharedPreferences("OneSignal", 0).getString("tags", "{}"))
                .getString("phone_verified"));
    }

    @Test
    public void phoneNumberChecks() throws Exception {
        TestApp.signIn("fb-pr-5", "Gita Roy");
        ProfileActivity profile = openProfile(fromDrawer());
        EditText phone = (EditText) profile.findViewById(R.id.text_phone);
        // Each case types a number, taps verify and expects its popup: empty, no leading plus, and
        // too short.
        String[][] cases = {{"", "Please Enter Phone number"}, {"911234567890", "Please Provide Country Code"},
                {"+9112345", "Please enter a valid phone number"}};
        for (String[] c : cases) {
            phone.setText(c[0]);
            profile.findViewById(R.id.text_verify_button).performClick();
            assertEquals(c[1], popupText());
        }
        // None of the refused numbers started the wait for an SMS.
        assertFalse(AmuletUserHelper.getInstance().getIsWaitingForSms(app));
    }

    @Test
    public void typedNumberKeptWhileTheCodeIsAwaited() throws Exception {
        TestApp.signIn("fb-pr-6", "Mala Joshi");
        // The controller is kept so the same screen can be stopped and restarted below.
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class, fromDrawer()).setup();
        String code = requestCode(controller.get());
        // The person looks the code up in the SMS app and comes back.
        controller.pause().stop().restart().start().resume();
        ((EditText) controller.get().findViewById(R.id.inputOtp)).setText(code);
        controller.get().findViewById(R.id.btn_verify_otp).performClick();
        controller.get().findViewById(R.id.button_done).performClick();
        TestApp.runNextService(null);
        assertTrue(TestApp.serverUser("Facebook", "fb-pr-6").getBoolean("phoneVerified"));
        assertEquals(PHONE, AmuletUserHelper.getInstance().getUser(app).getPhoneNumber());
    }

    @Test
    public void screenLeftBeforeTheTagsArrive() throws Exception {
        TestApp.signIn("fb-pr-7", "Ravi Gupta");
        // The screen is destroyed before any server reply; the wait passes only once the system
        // tags are stored.
        Robolectric.buildActivity(ProfileActivity.class, fromDrawer()).create().start().stop().destroy();
        // The tags come after the screen is gone; they are kept for its next start.
        TestApp.waitFor(10000, () -> AmuletUserHelper.getInstance().getAllSystemTags(app) != null);
    }

    /** Types the number, asks to verify it, and waits for the app to wait for the code the server made. */
    private String requestCode(ProfileActivity profile) throws Exception {
        ((EditText) profile.findViewById(R.id.text_phone)).setText(PHONE);
        // Tapping verify asks the server to send a code; the app then records that it is waiting
        // for the SMS.
        profile.findViewById(R.id.text_verify_button).performClick();
        TestApp.waitFor(10000, () -> AmuletUserHelper.getInstance().getIsWaitingForSms(app));
        // The condition is asserted again after the wait.
        assertTrue(AmuletUserHelper.getInstance().getIsWaitingForSms(app));
        // The test server hands back the code it made for this number.
        return server.AmuletServer.phoneCode(PHONE);
    }

    /** The drawer's intent; SplashActivity stored the place before. */
    private Intent fromDrawer() {
        // Stores a place first; the intent carries no extras, so the screen does not take the
        // login path.
        AmuletUserHelper.getInstance().setLatLong(app, "12.25", "76.5");
        AmuletUserHelper.getInstance().setuserLocation(app, "Mysuru, India");
        return new Intent(app, ProfileActivity.class);
    }

    /** Opens the profile screen and waits for the system tags from the server. */
    private static ProfileActivity openProfile(Intent intent) throws Exception {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        ViewGroup tags = (ViewGroup) profile.findViewById(R.id.flowLayout);
        // Waits up to 10 seconds for at least one tag chip, so callers can click chips at once.
        TestApp.waitFor(10000, () -> tags.getChildCount() > 0);
        return profile;
    }

    private static String popupText() {
        // Reads the newest popup's text without dismissing it.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.popuptxt)).getText().toString();
    }

    /** An SMS-DELIVER PDU (3GPP) from this sender with this text in the GSM 7-bit alphabet. */
    private static byte[] smsPdu(String sender, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0);
        pdu.write(0x04);
        // The sender's length in characters.
        pdu.write(sender.length());
        pdu.write(0x91);
        // An odd-length sender is padded with F so its digits pair up.
        String digits = sender.length() % 2 == 0 ? sender : sender + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            // Each pair is written with its second digit first, e.g. "12" becomes the byte 0x21.
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0);
        pdu.write(0);
        // Seven fixed bytes written as one block.
        pdu.write(new byte[] {0x52, 0x10, 0x21, 0x21, 0x43, 0x65, 0}, 0, 7);
        // The text length in characters, which is the count of 7-bit units packed below.
        pdu.write(text.length());
        int bits = 0;
        int acc = 0;
        for (char ch : text.toCharArray()) {
            // Each character's bits go above the bits already held, and each full byte is written
            // low byte first. For "ab": 0x61 gives acc 0x61 with 7 bits; 0x62<<7 gives acc 0x3161
            // with 14 bits, so 0x61 is written, leaving acc 0x31 and 6 bits.
            acc |= ch << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(acc & 0xFF);
                acc >>>= 8;
                bits -= 8;
            }
        }
        // Leftover bits fill one last byte, as 0x31 does in the "ab" example.
        if (bits > 0) {
            pdu.write(acc);
        }
        return pdu.toByteArray();
    }
}
