/*
 * Drives the help-request post screen under Robolectric: it opens the screen through the list
 * screen's button as the app does, fills in text, tags and help actions, submits, and runs the
 * queued services so the post reaches the test server. Each test starts in setUp from
 * freshInstall, a stored place ("Pune, India", 18.52/73.85) and a new sign-in. Results are checked
 * in three places: toasts and popups on the screen, the row the list shows after reloading, and
 * the request as the server returns it through serverRequest. The shared screen controller lets
 * helpers pause or stop the post screen before another activity is built over it.
 */
package com.aldelio.amulet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldelio.amulet.activity.ListRequestsActivity;
import com.aldelio.amulet.activity.PostHelpActivity;
import com.aldelio.amulet.activity.SearchLocation;
import com.aldelio.amulet.data.AmuletUserHelper;
import com.aldelio.amulet.service.LoadDataService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

import javax.imageio.ImageIO;

/** Posting a help request from the request list's button: the post, its checks, its location and its image. */
@RunWith(RobolectricTestRunner.class)
public class PostRequestTest {

    /**
     * Application context that preferences, the connectivity, notification and service shadows,
     * and the cache directory are all read from.
     */
    private Application app;
    /**
     * Set by openPostScreen; rowInList and pickedLocationIsShownAndPosted drive its lifecycle, so
     * those must run after openPostScreen or this is still null.
     */
    private ActivityController<PostHelpActivity> screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // freshInstall runs before the place and sign-in are stored; the place stored next is the
        // one the list row and the posted request are expected to carry.
        TestApp.freshInstall();
        AmuletUserHelper.getInstance().setuserLocation(app, "Pune, India");
        AmuletUserHelper.getInstance().setLatLong(app, "18.52", "73.85");
        // The nanoTime suffix gives each run its own sign-in id.
        TestApp.signIn("fb-post-" + System.nanoTime(), "Mira Das");
    }

    /** Job 25: text, tags, Chat and Share → posted, tagged, and back in the list from the server. */
    @Test
    public void postShowsInList() throws Exception {
        PostHelpActivity post = openPostScreen();
        // The nanoTime suffix makes the text unique, so rowInList and serverRequest match this
        // post and not one left on the server by an earlier run.
        String text = "Need a plumber tomorrow " + System.nanoTime();
        // Clicks action2 then action4; the row below is expected to show them as Share in its
        // first slot and Chat in its second.
        fill(post, text, "plumbing,home", R.id.action2, R.id.action4);
        submit(post);
        assertEquals("Request posted successfully", ShadowToast.getTextOfLatestToast());
        // Reads the raw JSON string of OneSignal's stored tags and looks for the request_posted
        // entry as a substring.
        assertTrue(app.getSharedPreferences("OneSignal", 0).getString("tags", "").contains("\"request_posted\":\"true\""));
        View row = rowInList(post, text);
        assertEquals("Pune, India", text(row, R.id.text_location));
        assertEquals("Share", text(row, R.id.text_action_1));
        assertEquals("Chat", text(row, R.id.text_action_2));
        // No image was attached, so the row has no uploaded-image view.
        assertNull(row.findViewById(R.id.image_user_uploaded));
        assertEquals("", server.AmuletServer.plainTokenRequests());
    }

    /** Job 26: a gallery image is previewed, posted with the request, and the list row shows it. */
    @Test
    public void galleryImageIsPosted() throws Exception {
        PostHelpActivity post = openPostScreen();
        post.findViewById(R.id.image_attach_image_gallary).performClick();
        // The gallery click is expected to start an activity for a result; its intent is replayed
        // below with a picked image.
        ShadowActivity.IntentForResult pick = shadowOf(post).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Answers the pick with RESULT_OK and a file Uri to a PNG written into the cache
        // directory.
        shadowOf(post).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(write(new File(app.getCacheDir(), "pick.png")))));
        assertEquals(View.VISIBLE, post.findViewById(R.id.help_post_image_view).getVisibility());
        assertEquals(View.VISIBLE, post.findViewById(R.id.removeImg).getVisibility());
        // Once an image is attached, the gallery button no longer takes clicks.
        assertFalse(post.findViewById(R.id.image_attach_image_gallary).isClickable());

        String text = "Lost cat, photo attached " + System.nanoTime();
        fill(post, text, "pets", R.id.action2);
        submit(post);
        View row = rowInList(post, text);
        assertNotNull(row.findViewById(R.id.image_user_uploaded));
        // The server's image name for this request is read from the stored request and fetched
        // back at medium size; ImageIO returning non-null means the stored bytes decode as an
        // image.
        String image = serverRequest(text).getString("imageUrl");
        assertNotNull(ImageIO.read(new URL("http://web.helpdesk.example/showImage?imageName=" + image + "&size=medium")));
    }

    /** Job 26: the camera's image is previewed, Remove clears it from the post; a chooser error shows its reason. */
    @Test
    public void cameraImageRemoveAndChooserError() throws Exception {
        PostHelpActivity post = openPostScreen();
        post.findViewById(R.id.image_attach_image).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(post).getNextStartedActivityForResult();
        // First camera try: RESULT_OK arrives but nothing was written at the output Uri, so the
        // screen must report that no image was saved.
        shadowOf(post).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertEquals("The camera saved no image", ShadowToast.getTextOfLatestToast());

        post.findViewById(R.id.image_attach_image).performClick();
        shot = shadowOf(post).getNextStartedActivityForResult();
        // The camera intent names its output file in EXTRA_OUTPUT; the picture is written there
        // before the result is returned, as a camera app would. The name decides PNG or JPEG in
        // write.
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        write(new File(output.getPath()));
        shadowOf(post).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, post.findViewById(R.id.help_post_image_view).getVisibility());

        // Remove hides the preview and makes the camera button clickable again.
        post.findViewById(R.id.removeImg).performClick();
        assertEquals(View.GONE, post.findViewById(R.id.help_post_image_view).getVisibility());
        assertTrue(post.findViewById(R.id.image_attach_image).isClickable());
        String text = "Camera picture removed " + System.nanoTime();
        fill(post, text, "misc", R.id.action4);
        submit(post);
        // The request is posted with a null imageUrl, so the removed picture was not sent.
        assertTrue(serverRequest(text).isNull("imageUrl"));
    }

    /** Job 27: the place picked on SearchLocation is shown on the screen and carried by the post. */
    @Test
    public void pickedLocationIsShownAndPosted() throws Exception {
        PostHelpActivity post = openPostScreen();
        post.findViewById(R.id.text_location).performClick();
        Intent intent = shadowOf(post).getNextStartedActivity();
        assertEquals(SearchLocation.class.getName(), intent.getComponent().getClassName());
        // SearchLocation is built with the very intent the post screen started, extras included.
        SearchLocation search = Robolectric.buildActivity(SearchLocation.class, intent).setup().get();
        Address place = new Address(Locale.US);
        place.setAddressLine(0, "Kothrud, Pune");
        place.setLatitude(18.5);
        place.setLongitude(73.8);
        // The private geocoder field is reached by reflection so its shadow can return one canned
        // address for any lookup.
        Field geocoder = SearchLocation.class.getDeclaredField("geocoder");
        geocoder.setAccessible(true);
        shadowOf((Geocoder) geocoder.get(search)).setFromLocation(Collections.singletonList(place));
        EditText query = (EditText) search.findViewById(R.id.search_location_text);
        query.setText("Kothrud");
        // The search key on the keyboard starts the lookup; idle lets the result reach the list.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestApp.idle();
        ListView places = (ListView) search.findViewById(R.id.search_location_list);
        // Clicking the first place is expected to finish SearchLocation.
        places.performItemClick(null, 0, 0);
        assertTrue(search.isFinishing());

        // Pausing and resuming the post screen mirrors coming back from SearchLocation; the picked
        // place is expected on the screen only after this resume.
        screen.pause().resume();
        assertEquals("Kothrud, Pune", ((TextView) post.findViewById(R.id.text_location)).getText().toString());
        String text = "Need a ride " + System.nanoTime();
        fill(post, text, "travel", R.id.action2);
        submit(post);
        JSONObject held = serverRequest(text);
        assertEquals("Kothrud, Pune", held.getString("location"));
        // Coordinates are compared within 1e-6.
        assertEquals(18.5, held.getDouble("latitude"), 1e-6);
        assertEquals(73.8, held.getDouble("longitude"), 1e-6);
    }

    /** Job 25's checks, in the code's order, each with its message; a fourth action is ignored. */
    @Test
    public void checksShowTheirMessages() throws Exception {
        PostHelpActivity post = openPostScreen();
        // The connected network is saved, then the active network is set to null so the first
        // click reports no connection as a toast rather than a popup.
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        post.findViewById(R.id.send_submit).performClick();
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        // With the network restored, the next check is for empty request text.
        shadowOf(network).setActiveNetworkInfo(connected);
        post.findViewById(R.id.send_submit).performClick();
        assertEquals("Add a request before posting", latestDialogText());
        // Text but no actions and no tags, so the action check fails next.
        fill(post, "Help me move a sofa", "");
        post.findViewById(R.id.send_submit).performClick();
        assertEquals("Select at least one way someone can help you before posting this", latestDialogText());
        // action1 needs a phone number in the profile; none is stored yet.
        post.findViewById(R.id.action1).performClick();
        assertEquals("Please fill in phone number in the profile to select this action", latestDialogText());
        // Three actions and still no tags, so the tag check fails next.
        fill(post, "Help me move a sofa", "", R.id.action2, R.id.action3, R.id.action4);
        post.findViewById(R.id.send_submit).performClick();
        assertEquals("Add at least one tag to your request", latestDialogText());
        // Four comma-separated tags exceed the limit of three.
        fill(post, "Help me move a sofa", "home,move,sofa,weekend");
        post.findViewById(R.id.send_submit).performClick();
        assertEquals("You cant add more then three tags to your request", latestDialogText());
        // Nothing is posted; the list behind may still ask for its next page.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            // Drains every started service; none may be the post action.
            assertFalse(started.getAction().endsWith("POST_DATA"));
        }

        // A phone number is now stored, so action1 passes the phone check.
        AmuletUserHelper.getInstance().saveUserToPreferences(app, "+15550100123", true, "", true, "Pune", 18.52, 73.85, "");
        post.findViewById(R.id.action1).performClick();
        // action2, action3 and action4 are already chosen; the call view's tag stays null, so
        // action1 is not taken as a fourth.
        assertEquals(null, ((TextView) post.findViewById(R.id.tv_call)).getTag());
    }

    /** Job 25's error path: a refused post shows the notification with Repost, and Repost posts it again. */
    @Test
    public void failedPostNotifiesAndRepostPostsAgain() throws Exception {
        PostHelpActivity post = openPostScreen();
        // The real token is kept so it can be put back before Repost.
        String token = AmuletUserHelper.getInstance().getUser(app).getSessiontoken();
        // A session token the server refuses, so the post fails.
        storeSessionToken("expired");
        String text = "Need a blood donor " + System.nanoTime();
        fill(post, text, "health", R.id.action4);
        submit(post);
        assertEquals("Failed to upload the post", ShadowToast.getTextOfLatestToast());
        // Failure and success use the same notification id, so the later read at that id sees the
        // newer notification.
        Notification failed = shadowOf(notifications()).getNotification(LoadDataService.NOTIFICATION_ID_POST);
        assertEquals("Request Post Unsuccessful. Try Again", failed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Repost", failed.actions[0].title.toString());

        storeSessionToken(token);
        // Sends the Repost action's PendingIntent; runServices then runs the service it started,
        // now with the valid token.
        failed.actions[0].actionIntent.send();
        TestApp.runServices();
        Notification posted = shadowOf(notifications()).getNotification(LoadDataService.NOTIFICATION_ID_POST);
        assertEquals("Request posted successfully", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(posted.getSmallIcon());
        assertEquals("health", serverRequest(text).getString("tags"));
    }

    /** Opens the post screen the way the app does: the request list's button. */
    private PostHelpActivity openPostScreen() throws Exception {
        // The list is set up and its button clicked; the intent it starts is used unchanged to
        // build the post screen.
        ActivityController<ListRequestsActivity> list = Robolectric.buildActivity(ListRequestsActivity.class).setup();
        list.get().findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        // Lets the services the list started finish before the list is paused and stopped, as when
        // one activity covers another.
        TestApp.runServices();
        list.pause().stop();
        screen = Robolectric.buildActivity(PostHelpActivity.class, intent).setup();
        return screen.get();
    }

    /**
     * Sets the text and tags, then clicks each action id in the order given; clicks act on
     * whatever choices the screen already holds.
     */
    private static void fill(Activity post, String text, String tags, int... actions) {
        ((EditText) post.findViewById(R.id.text_multiline_request)).setText(text);
        ((EditText) post.findViewById(R.id.text_add_tags)).setText(tags);
        for (int action : actions) {
            post.findViewById(action).performClick();
        }
    }

    /**
     * Runs the services after the click, so the post has reached the server before the test checks
     * anything.
     */
    private void submit(Activity post) throws Exception {
        post.findViewById(R.id.send_submit).performClick();
        TestApp.runServices();
    }

    /** Opens the list the post screen went to, lets it load from the server, scrolls to the top, finds the row. */
    private View rowInList(Activity post, String text) throws Exception {
        // After a successful post the screen is expected to start the request list; that intent
        // builds the list checked here.
        Intent next = shadowOf(post).getNextStartedActivity();
        assertEquals(ListRequestsActivity.class.getName(), next.getComponent().getClassName());
        screen.pause().stop();
        Activity list = Robolectric.buildActivity(ListRequestsActivity.class, next).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.list_view_all_posts);
        // Tries for up to 10 seconds; each round runs services, scrolls to the top, lets the main
        // looper run 50 ms so rows are laid out, then scans the visible rows.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            TestApp.runServices();
            rows.setSelection(0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                // Rows without a request-text view are skipped; a row matches only when its
                // request text equals the posted text.
                if (row.findViewById(R.id.text_request) != null && text.equals(text(row, R.id.text_request))) {
                    return row;
                }
            }
            // Real time must pass between rounds for the server's reply.
            Thread.sleep(50);
        }
        // Reaching the deadline fails the test with the missing text.
        throw new AssertionError("not in the list: " + text);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String latestDialogText() {
        // Reads the newest popup's text and dismisses it, so the next click acts on the screen and
        // not on an open popup.
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(R.id.popuptxt)).getText().toString();
        dialog.dismiss();
        return text;
    }

    /** The request with this text as the server holds it, read as the list's own call reads it. */
    private JSONObject serverRequest(String text) throws Exception {
        String token = AmuletUserHelper.getInstance().getUser(app).getSessiontoken();
        // Fetches up to 1000 requests from index 0 with the current session token, the same query
        // the list uses, and returns the first whose helpText equals the text.
        JSONArray data = new JSONObject(TestApp.call("http://web.service-host.example/getRequests?user=&urgency=&sort="
                + "&startIndex=0&offset=1000&sessionToken=" + token, null)).getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            if (text.equals(data.getJSONObject(i).getString("helpText"))) {
                return data.getJSONObject(i);
            }
        }
        // Thrown when no request among those returned has this text.
        throw new AssertionError("not on the server: " + text);
    }

    private void storeSessionToken(String token) throws Exception {
        // Writes the token straight into the app's private preferences under sessionToken;
        // TestApp.freshInstall is called after the write.
        app.getSharedPreferences("AmuletAppPreferencesPrivate", Context.MODE_PRIVATE).edit().putString("sessionToken", token).commit();
        TestApp.freshInstall();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A picture as the gallery or the camera would leave it. */
    private static File write(File file) throws Exception {
        // A 64×48 bitmap filled with one colour is compressed as PNG when the name ends in .png
        // and as JPEG at quality 90 otherwise; the same File is returned so it can go straight
        // into Uri.fromFile.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
