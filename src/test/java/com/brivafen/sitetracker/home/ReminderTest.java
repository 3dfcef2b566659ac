/*
 * Drives the reminder screens end to end against the test server: log in, open the list from the
 * home screen, tap a row to reach the edit screen, then compare what the server's data and the
 * list show. The helpers share the list field, which openList sets and open and returnToList read,
 * so openList must run first in each test. held reads the server's reminders array directly, so
 * the assertions check stored values as well as what the screen shows.
 */
package com.brivafen.sitetracker.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.brivafen.sitetracker.AppTestBase;
import com.brivafen.sitetracker.R;
import com.brivafen.sitetracker.model.NotificationItem;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class ReminderTest extends AppTestBase {

    /**
     * Set by openList and null until then, so open and returnToList throw a NullPointerException
     * if called before it.
     */
    ReminderListActivity list;

    /** Logs in, opens the reminder list and waits until it has loaded. */
    void openList() {
        NavigationActivity home = login("field1", "secret1");
        home.findViewById(R.id.vnotification).performClick();
        list = next(home, ReminderListActivity.class);
        // A non-empty adapter means the list has loaded; with no reminders on the server this
        // condition never becomes true.
        waitFor(() -> list.adapter.getItemCount() > 0);
    }

    /** Taps the list's row of the given reminder and returns the edit screen with its intent. */
    UpdateReminderActivity open(int id) {
        RecyclerView rv = list.findViewById(R.id.rv);
        // indexOf compares against a bare item that carries only the id, so it finds the row only
        // if NotificationItem's equality goes by id; an unknown id gives -1 and the next line
        // finds no view holder.
        int pos = list.adapter.list.indexOf(item(id));
        rv.findViewHolderForAdapterPosition(pos).itemView.performClick();
        return next(list, UpdateReminderActivity.class);
    }

    /**
     * Builds a probe item used only for equality lookups in the adapter's list; every field but
     * the id keeps its default.
     */
    static NotificationItem item(int id) {
        NotificationItem n = new NotificationItem();
        n.id = id;
        return n;
    }

    /**
     * Scans the server's reminders array for the id and returns null when none has it, which is
     * how a delete is checked.
     */
    JsonObject held(int id) {
        for (JsonElement e : server.data().getAsJsonArray("reminders")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    /** Hands the edit screen's result back to the list and waits for the list to load again. */
    void returnToList(UpdateReminderActivity edit, List<NotificationItem> before) {
        // After a successful save the edit screen finishes itself, and its result code is checked
        // before the list is told.
        waitFor(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The result is handed to the list by hand, matched to the intent that started the edit
        // screen, so the list's own result handling runs.
        shadowOf(list).receiveResult(edit.getIntent(), Activity.RESULT_OK, new Intent());
        // Compares references: the wait ends only once the adapter holds a different list object,
        // so a reload that refilled the same list in place would not end it.
        waitFor(() -> list.adapter.list != before);
    }

    @Test
    public void reminderChangeAndDeleteReachTheServerAndTheList() {
        openList();
        UpdateReminderActivity edit = open(1);
        ((EditText) edit.findViewById(R.id.et_subject)).setText("Call supplier again");
        ((EditText) edit.findViewById(R.id.et_date)).setText("16-03-2030");
        edit.findViewById(R.id.btn_next).performClick();
        returnToList(edit, list.adapter.list);
        assertEquals("Call supplier again", held(1).get("subject").getAsString());
        // The date is typed day-month-year and the server holds it year-month-day.
        assertEquals("2030-03-16", held(1).get("reminder_date").getAsString());
        // The row is looked up again by id rather than by position.
        NotificationItem shown = list.adapter.list.get(list.adapter.list.indexOf(item(1)));
        assertEquals("Call supplier again", shown.subject);

        UpdateReminderActivity delete = open(3);
        delete.findViewById(R.id.vdelete).performClick();
        // Deleting asks for confirmation in a dialog, and its positive view confirms.
        ShadowDialog.getLatestDialog().findViewById(R.id.v_positive).performClick();
        returnToList(delete, list.adapter.list);
        assertNull(held(3));
        assertFalse(list.adapter.list.contains(item(3)));
    }

    @Test
    public void reminderSetInThePastIsRefused() {
        openList();
        UpdateReminderActivity edit = open(2);
        ((EditText) edit.findViewById(R.id.et_subject)).setText("Too late");
        edit.findViewById(R.id.btn_next).performClick();
        // Only the subject changes, so the time check runs on the date reminder 2 already has,
        // which this message shows lies in the past.
        assertEquals("Reminder time must be greater than current time.", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        // The refused edit leaves the server's subject as it was.
        assertEquals("Check stool delivery", held(2).get("subject").getAsString());
    }
}
