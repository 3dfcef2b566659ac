/*
 * Checks the login and session flow against the server replacement. A good login stores a token
 * and user id, and a later app start skips straight to home. A wrong password or an empty field
 * leaves the user on the login screen with a toast. Signing out wipes the stored session and
 * reopens login. Every test begins at the splash screen through the base helpers, so preferences
 * written during login carry into the later steps of the same test.
 */
package com.brivafen.sitetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import com.brivafen.sitetracker.db.AppPreference;
import com.brivafen.sitetracker.home.LoginActivity;
import com.brivafen.sitetracker.home.NavigationActivity;
import com.brivafen.sitetracker.home.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class LoginTest extends AppTestBase {

    /**
     * Preferences are read through the application context, so these checks see what the
     * activities stored.
     */
    Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loginKeepsSessionAndStartOpensHomeAfterwards() {
        NavigationActivity home = login("field1", "secret1");
        // A stored token and user id 1 are what mark the session as kept; user id 1 is also the
        // owner HomeListTest filters on.
        assertFalse(AppPreference.getTokenKey(context).isEmpty());
        assertEquals(1, AppPreference.getUserId(context));
        // login() stops waiting on either a started screen or a toast, so an absent toast rules
        // out a refused login.
        assertNull(ShadowToast.getLatestToast());

        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // The same 200 ms idle that start() uses, long enough for the splash to start its next
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // With a session already stored, the splash must open home rather than login.
        assertEquals(NavigationActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        home.finish();
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersMessage() {
        LoginActivity login = start();
        ((EditText) login.findViewById(R.id.et_username)).setText("field1");
        ((EditText) login.findViewById(R.id.et_password)).setText("wrong");
        login.findViewById(R.id.btn_submit).performClick();
        // A refusal starts no screen, so only the toast can end the wait.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(AppPreference.getTokenKey(context).isEmpty());
        assertFalse(ShadowToast.getTextOfLatestToast().isEmpty());
        // A non-empty toast that is not the generic text shows that a specific message reached the
        // user.
        assertFalse(ShadowToast.getTextOfLatestToast().equals("Something went wrong"));
    }

    @Test
    public void emptyFieldIsRefusedBeforeAnyRequest() {
        LoginActivity login = start();
        ((EditText) login.findViewById(R.id.et_username)).setText("field1");
        // There is no wait after the click, so the toast must already exist when the button
        // returns, which shows the check ran before any network call.
        login.findViewById(R.id.btn_submit).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Password required!"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signOutClearsTheSessionAndReturnsToLogin() {
        NavigationActivity home = login("field1", "secret1");
        home.findViewById(R.id.btn_signout).performClick();
        // The test expects -1 as the stored user id once the session is cleared.
        assertEquals(-1, AppPreference.getUserId(context));
        assertTrue(AppPreference.getTokenKey(context).isEmpty());
        // Sign-out must start the login screen from the home screen itself.
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
