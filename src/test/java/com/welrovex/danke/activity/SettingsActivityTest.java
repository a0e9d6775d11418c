/*
 * Builds SettingsActivity twice against real session storage: once with the login data cleared and
 * once after saving a user. It checks that the logout and change-password rows are hidden without
 * a session, and that tapping change password starts ChangePassActivity with one. The session is
 * read when the activity is built, which is why a second activity is created after saving.
 */
package com.welrovex.danke.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.welrovex.danke.R;
import com.welrovex.danke.StartPath;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.net.data.DoLoginData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SettingsActivity shows the account rows only to a signed-in user; change password opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void accountRowsFollowTheSession() throws Exception {
        // Services are bound before any session call, as the other tests here do.
        StartPath.bindableServices(RuntimeEnvironment.getApplication());
        // Cleared first so leftovers from another test cannot make the rows visible.
        UserSessionManager.getInstance().clearLoginData();
        Activity signedOut = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.GONE, signedOut.findViewById(R.id.logout).getVisibility());
        assertEquals(View.GONE, signedOut.findViewById(R.id.layout_changepass).getVisibility());

        DoLoginData.LoginData user = new DoLoginData.LoginData();
        user.uid = 42;
        user.token = "tok-42";
        user.phoneNumber = "13800000000";
        // Only uid, token and phone number are filled in; the signed-in state depends on these
        // fields.
        UserSessionManager.getInstance().saveLoginData(user);
        Activity signedIn = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, signedIn.findViewById(R.id.logout).getVisibility());
        signedIn.findViewById(R.id.layout_changepass).performClick();
        assertEquals(ChangePassActivity.class.getName(),
                shadowOf(signedIn).getNextStartedActivity().getComponent().getClassName());
        // Cleared at the end so the saved user does not leak into later tests.
        UserSessionManager.getInstance().clearLoginData();
    }
}
