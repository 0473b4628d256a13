/*
 * Checks where the manifest's launcher sends the user: Start.launch builds the launcher activity
 * and waits up to ten seconds for the activity it starts. Before each test, freshInstall starts
 * the server replacement and clears AmuletUserHelper's cached user. Each test then builds the
 * activity that the returned intent names and checks that its main views exist.
 */
package com.aldelio.amulet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;

import com.aldelio.amulet.activity.ListRequestsActivity;
import com.aldelio.amulet.activity.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the manifest's launcher routes a new install to login and a stored user to the request list. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        TestApp.freshInstall();
    }

    @Test
    public void newInstallGoesToLogin() throws Exception {
        Intent next = Start.launch();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertNotNull(login.findViewById(R.id.fb_login_button));
        assertNotNull(login.findViewById(R.id.sign_in_button));
    }

    @Test
    public void storedUserGoesToRequestList() throws Exception {
        // signIn stores the server's answer in preferences and then clears the cached user again,
        // so the launcher has to read the stored user rather than one left in memory.
        TestApp.signIn("fb-start", "Asha Rao");
        Intent next = Start.launch();
        assertEquals(ListRequestsActivity.class.getName(), next.getComponent().getClassName());
        ListRequestsActivity list = Robolectric.buildActivity(ListRequestsActivity.class, next).setup().get();
        assertNotNull(list.findViewById(R.id.toolbar));
        assertNotNull((DrawerLayout) list.findViewById(R.id.drawer_layout));
        assertNotNull(list.getFragmentManager().findFragmentById(R.id.container));
    }
}
