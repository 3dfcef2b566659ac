/*
 * Compares the home list with the server's data. held() builds the expected WorkIds straight from
 * the server's assignments and orders, and shown() reads them from the fragment's adapter. Both
 * return sorted sets, so order and repeats don't affect the comparison. The second test swipes
 * past the last card and checks that the fragment keeps its first page.
 */
package com.brivafen.sitetracker.home;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivafen.sitetracker.AppTestBase;
import com.brivafen.sitetracker.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class HomeListTest extends AppTestBase {

    /** The WorkIds of field1's assignments and orders that the server holds under a filter. */
    TreeSet<String> held(boolean isNew) {
        // A sorted set makes the comparison ignore list order and repeated ids.
        TreeSet<String> ids = new TreeSet<>();
        for (String kind : new String[]{"assignments", "orders"}) {
            for (JsonElement e : server.data().getAsJsonArray(kind)) {
                JsonObject a = e.getAsJsonObject();
                // Only user 1's rows count; isNew true keeps status 1, and false keeps every other
                // status, so a row with status 3 lands in the false set.
                if (a.get("user_id").getAsInt() == 1 && (a.get("status").getAsInt() == 1) == isNew) {
                    ids.add(a.get("WorkId").getAsString());
                }
            }
        }
        return ids;
    }

    static TreeSet<String> shown(SurveyHomeFragment fragment) {
        TreeSet<String> ids = new TreeSet<>();
        // The adapter's list is read directly, so the check sees exactly what the fragment holds.
        for (int i = 0; i < fragment.adapter.list.size(); i++) ids.add(fragment.adapter.list.get(i).WorkId);
        return ids;
    }

    @Test
    public void listShowsTheServersAssignmentsForEachFilter() {
        NavigationActivity home = login("field1", "secret1");
        SurveyHomeFragment fragment = (SurveyHomeFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The fragment loads on open, and the refresh indicator turning off marks the reply as
        // applied.
        waitFor(() -> !fragment.srl.isRefreshing());
        assertEquals(held(true), shown(fragment));
        TextView count = home.findViewById(R.id.tv_count);
        // The counter reads "ORDERS 1/" plus the number of cards in the first filter; with 3 such
        // rows it reads "ORDERS 1/3".
        assertEquals("ORDERS 1/" + held(true).size(), count.getText().toString());

        // Switching the filter starts a new load, so the wait is repeated.
        home.findViewById(R.id.rb_progress).performClick();
        waitFor(() -> !fragment.srl.isRefreshing());
        assertEquals(held(false), shown(fragment));
    }

    @Test
    public void reachingTheLastCardAsksForTheNextPageAndKeepsTheCardsWhenItIsEmpty() {
        NavigationActivity home = login("field1", "secret1");
        SurveyHomeFragment fragment = (SurveyHomeFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        waitFor(() -> !fragment.srl.isRefreshing());
        TreeSet<String> first = shown(fragment);

        // the user swipes the cards to the last one
        RecyclerView rv = home.findViewById(R.id.rv_survey);
        // Touches happen at mid-height so the drag stays horizontal.
        float y = rv.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, rv.getWidth() - 1, y, 0));
        // Forty moves of a tenth of the width each, 100 ms apart, cover four widths: with a width
        // of 1000, x goes 999, 899, and so on down to -3001.
        for (int i = 1; i <= 40; i++) {
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, rv.getWidth() - 1 - i * rv.getWidth() / 10f, y, 0));
        }
        // The finger lifts five seconds after the press, far left of the view, so the list settles
        // on its last card instead of flinging.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_UP, -3 * rv.getWidth(), y, 0));
        // Both the scroll and any page request it set off have to settle before the check.
        waitFor(() -> rv.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && !fragment.srl.isRefreshing());
        // An unchanged page_index of 0 and the same cards are the expected result when the
        // following page brings nothing.
        assertEquals(0, fragment.page_index);
        assertEquals(first, shown(fragment));
    }
}
