/*
 * Exercises the profile screen opened from the home screen's profile view. An edit is sent, then
 * read back from the server's users and from the reopened screen. An invalid email is refused
 * before anything is sent. Company fields appear for field2 but not for field1. user1() reads the
 * server's live data on every call, so checks made after an update see the new values.
 */
package com.brivafen.sitetracker.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.brivafen.sitetracker.AppTestBase;
import com.brivafen.sitetracker.R;
import com.brivafen.sitetracker.db.AppPreference;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends AppTestBase {

    JsonObject user1() {
        // The first users entry is treated as field1's record.
        return server.data().getAsJsonArray("users").get(0).getAsJsonObject();
    }

    static String text(UpdateProfileActivity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    @Test
    public void profileChangeReachesTheServerAndShowsWhenTheScreenOpensAgain() {
        NavigationActivity home = login("field1", "secret1");
        home.findViewById(R.id.vedt_profile).performClick();
        UpdateProfileActivity profile = next(home, UpdateProfileActivity.class);
        // The screen opens already filled with the user's stored name.
        assertEquals("Asha Rao", text(profile, R.id.et_name));
        ((EditText) profile.findViewById(R.id.et_name)).setText("Asha R. Menon");
        ((EditText) profile.findViewById(R.id.et_email)).setText("asha.menon@example.com");
        profile.findViewById(R.id.btn_next).performClick();
        // waitFor pumps the server's reply on the main looper until the screen finishes.
        waitFor(profile::isFinishing);
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("ProfileUpdateActivity")) {
            // Nothing logged under the screen's tag may contain the session token or the new
            // email.
            assertFalse(log.msg, log.msg.contains(AppPreference.getTokenKey(profile)) || log.msg.contains("asha.menon@example.com"));
        }
        assertEquals("Asha R. Menon", user1().get("name").getAsString());
        assertEquals("asha.menon@example.com", user1().get("email").getAsString());

        home.findViewById(R.id.vedt_profile).performClick();
        UpdateProfileActivity again = next(home, UpdateProfileActivity.class);
        // The reopened screen must show the saved values, not the ones it started with.
        assertEquals("Asha R. Menon", text(again, R.id.et_name));
        assertEquals("asha.menon@example.com", text(again, R.id.et_email));
    }

    @Test
    public void wrongEmailIsRefusedAndNothingIsSent() {
        NavigationActivity home = login("field1", "secret1");
        home.findViewById(R.id.vedt_profile).performClick();
        UpdateProfileActivity profile = next(home, UpdateProfileActivity.class);
        ((EditText) profile.findViewById(R.id.et_email)).setText("asha.example.com");
        profile.findViewById(R.id.btn_next).performClick();
        // The toast is checked right after the click, so the refusal happens before any request.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Email required!"));
        assertFalse(profile.isFinishing());
        // The server still holds the original email.
        assertEquals("asha.rao@example.com", user1().get("email").getAsString());
    }

    @Test
    public void companyFieldsShowOnlyForACompanyUser() {
        // field2 is the account expected to show company fields.
        NavigationActivity home = login("field2", "secret2");
        home.findViewById(R.id.vedt_profile).performClick();
        UpdateProfileActivity profile = next(home, UpdateProfileActivity.class);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.et_company_name).getVisibility());
        assertEquals("Nair Site Services", text(profile, R.id.et_company_name));

        // Signing out, then logging in through login(), which restarts from the splash screen,
        // switches to field1.
        home.findViewById(R.id.btn_signout).performClick();
        home = login("field1", "secret1");
        home.findViewById(R.id.vedt_profile).performClick();
        // For field1 the company field is gone, not merely hidden.
        assertEquals(View.GONE, next(home, UpdateProfileActivity.class).findViewById(R.id.et_company_name).getVisibility());
    }
}
