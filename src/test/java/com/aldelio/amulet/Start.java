package com.aldelio.amulet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, its host: creates the launcher activity that the manifest declares and
 * prints the screen the app's own code goes to. Run it with the README's start command, against a running
 * server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Creates the manifest's launcher activity and returns the intent of the screen it opens. */
    static Intent launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return TestApp.nextStarted(Robolectric.buildActivity(activity, launcher).setup().get(), 10000);
    }

    @Test
    public void start() throws Exception {
        Intent next = launch();
        System.out.println("The app opened: " + (next == null ? "nothing" : next.getComponent().getClassName()));
    }
}
