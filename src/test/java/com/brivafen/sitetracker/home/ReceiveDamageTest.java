/*
 * Drives the screen for receiving an order's materials, reached from order 5001's card on the home
 * list. The helpers chain: tapOrderCard logs in and taps a card button, openReceive follows to the
 * receive screen and waits for it to load, record fills an item's sheet and taps update, and item
 * reads an order item back from the server. The tests cover an online update, and damage that
 * needs a camera photo passed through the uCrop cropper. They also cover the path from detail to
 * receive to close with results passed back to home, quantity checks, and the offline path that
 * saves into MyDatabase and reapplies the entry when the screen reopens.
 */
package com.brivafen.sitetracker.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivafen.sitetracker.AppTestBase;
import com.brivafen.sitetracker.R;
import com.brivafen.sitetracker.db.MyDatabase;
import com.google.gson.JsonObject;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

public class ReceiveDamageTest extends AppTestBase {

    /**
     * The application context gives the same ConnectivityManager and database the screens use.
     */
    Context context = RuntimeEnvironment.getApplication();

    /** Taps the given button on order 5001's card of the home list and returns the home screen. */
    NavigationActivity tapOrderCard(int button) {
        NavigationActivity home = login("field1", "secret1");
        SurveyHomeFragment fragment = (SurveyHomeFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        waitFor(() -> !fragment.srl.isRefreshing());
        RecyclerView rv = home.findViewById(R.id.rv_survey);
        // pos walks the adapter list to order 5001; if the order is missing, get throws and the
        // test fails.
        int pos = 0;
        while (!"5001".equals(fragment.adapter.list.get(pos).order_id)) pos++;
        rv.scrollToPosition(pos);
        // After the scroll, an idle lays the card out; findViewHolderForAdapterPosition gives null
        // for a card that isn't laid out.
        shadowOf(Looper.getMainLooper()).idle();
        rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(button).performClick();
        return home;
    }

    SurveyReceiveDamageActivity openReceive() {
        SurveyReceiveDamageActivity screen = next(tapOrderCard(R.id.btn_receive), SurveyReceiveDamageActivity.class);
        waitFor(() -> !screen.srl.isRefreshing());
        return screen;
    }

    static View row(SurveyReceiveDamageActivity screen, int pos) {
        // Idling first applies pending layout and rebinds, so the row shows current data.
        shadowOf(Looper.getMainLooper()).idle();
        return screen.rv_material.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** Opens the sheet of the item at pos, fills it and taps update. */
    static void record(SurveyReceiveDamageActivity screen, int pos, String received, String damaged) {
        // The row button opens the sheet, and the sheet's fields are found on the screen itself.
        row(screen, pos).findViewById(R.id.vreceive).performClick();
        ((EditText) screen.findViewById(R.id.et_receive_qty)).setText(received);
        ((EditText) screen.findViewById(R.id.et_damage_qty)).setText(damaged);
        ((EditText) screen.findViewById(R.id.et_remark)).setText("checked");
        screen.findViewById(R.id.btn_update_receive).performClick();
    }

    JsonObject item(int order, int i) {
        // order and i index the server's orders array and an order's items; the tests use order 0
        // as order 5001.
        return server.data().getAsJsonArray("orders").get(order).getAsJsonObject().getAsJsonArray("items").get(i).getAsJsonObject();
    }

    @Test
    public void recordingAQuantityReachesTheServerAndShowsOnTheItem() {
        SurveyReceiveDamageActivity screen = openReceive();
        // Order 5001 is expected to list three items.
        assertEquals(3, screen.adapter.getItemCount());
        // With no damage count, no proof photo is needed, so the update goes straight out.
        record(screen, 0, "48", "");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // The toast marks the reply, and the refresh that follows reloads the rows before they are
        // read.
        waitFor(() -> !screen.srl.isRefreshing());
        assertEquals("48", item(0, 0).get("good_qty").getAsString());
        assertEquals("checked", item(0, 0).get("remarks").getAsString());
        TextView shown = row(screen, 0).findViewById(R.id.tv_receive_count);
        assertEquals(View.VISIBLE, shown.getVisibility());
        // The label has two spaces before the number.
        assertEquals("Received Qty:  48", shown.getText().toString());
    }

    @Test
    public void damageNeedsAProofPhotoFromTheCamera() throws Exception {
        SurveyReceiveDamageActivity screen = openReceive();
        record(screen, 1, "10", "2");
        assertEquals("Please enter damage proof image!", ShadowToast.getTextOfLatestToast());
        // The refusal happens before sending, so the server's good_qty stays empty.
        assertEquals("", item(0, 1).get("good_qty").getAsString());

        // With the camera permission granted, the click starts the camera instead of asking for
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        screen.findViewById(R.id.btn_camera).performClick();
        Intent camera = shadowOf(screen).getNextStartedActivity();
        // The camera intent carries the file path in its filepath extra; a 40 by 30 JPEG written
        // there stands in for the shot.
        try (FileOutputStream out = new FileOutputStream(camera.getStringExtra("filepath"))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        // Returning RESULT_OK from the camera makes the screen start the cropper next.
        Intent crop = shadowOf(screen).getNextStartedActivity();
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        // The real cropper runs on the photo, and its result code and intent go back to the
        // screen.
        shadowOf(screen).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // The cancel icon appears once a photo is attached.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_cancel_img).getVisibility());

        screen.findViewById(R.id.btn_update_receive).performClick();
        waitFor(() -> !item(0, 1).get("good_qty").getAsString().isEmpty());
        assertEquals("2", item(0, 1).get("damage_qty").getAsString());
        // The item's photo name must appear in the server's file list.
        assertTrue(server.data().getAsJsonArray("files").toString().contains(item(0, 1).get("photo").getAsString()));
    }

    @Test
    public void orderModeDetailLeadsToReceivingAndClosingListsTheOrderAsReceived() {
        NavigationActivity home = tapOrderCard(R.id.btn_view);
        // Peeking keeps the intent for the later receiveResult, while next() consumes it to build
        // the screen.
        Intent toDetail = shadowOf(home).peekNextStartedActivity();
        SurveyDetailActivity detail = next(home, SurveyDetailActivity.class);
        assertEquals("Sunil Verma", ((TextView) detail.findViewById(R.id.tv_person_name)).getText().toString());
        assertEquals("10 Feb 2025", ((TextView) detail.findViewById(R.id.tv_timeline)).getText().toString());
        detail.findViewById(R.id.btn_next).performClick();
        Intent toReceive = shadowOf(detail).peekNextStartedActivity();
        SurveyReceiveDamageActivity screen = next(detail, SurveyReceiveDamageActivity.class);
        waitFor(() -> !screen.srl.isRefreshing());

        // nothing recorded yet: the server refuses and the screen stays
        screen.findViewById(R.id.btn_close).performClick();
        // With nothing recorded, closing only brings a toast.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertTrue(!screen.isFinishing());

        record(screen, 2, "3", "");
        // Closing is retried only after the server holds item 2's quantity.
        waitFor(() -> !item(0, 2).get("good_qty").getAsString().isEmpty());
        screen.findViewById(R.id.btn_close).performClick();
        waitFor(screen::isFinishing);
        // Once closed, the first order on the server is expected to have status 3.
        assertEquals(3, server.data().getAsJsonArray("orders").get(0).getAsJsonObject().get("status").getAsInt());

        // The receive screen's result is handed to detail, which must finish on it.
        shadowOf(detail).receiveResult(toReceive, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertTrue(detail.isFinishing());
        SurveyHomeFragment fragment = (SurveyHomeFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Home gets RESULT_OK for the detail screen, which starts a reload.
        shadowOf(home).receiveResult(toDetail, Activity.RESULT_OK, new Intent());
        waitFor(() -> !fragment.srl.isRefreshing());
        // Order 5001 should now be listed in the other filter with status 3.
        home.findViewById(R.id.rb_progress).performClick();
        waitFor(() -> !fragment.srl.isRefreshing());
        int pos = 0;
        while (!"5001".equals(fragment.adapter.list.get(pos).order_id)) pos++;
        assertEquals(3, fragment.adapter.list.get(pos).status);
    }

    @Test
    public void quantitiesMustBeWholeNumbers() {
        SurveyReceiveDamageActivity screen = openReceive();
        // offline, an accepted entry is saved and shown on its row at once
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // A lone dot and a decimal are both refused as received quantities.
        for (String received : new String[]{".", "2.5"}) {
            record(screen, 0, received, "");
            assertEquals("Please enter receive quantity!", ShadowToast.getTextOfLatestToast());
        }
        // A valid received count with a dot as damage fails on the damage field instead.
        record(screen, 0, "5", ".");
        assertEquals("Please enter damage quantity!", ShadowToast.getTextOfLatestToast());
        // An idle first lets any save triggered by the clicks finish before the lookup.
        row(screen, 0);
        assertNull(new MyDatabase(context).getMaterial("103", "5001", "7001"));
    }

    @Test
    public void offlineEntryIsSavedLocallyShownOnTheItemAndReappliedLater() {
        SurveyReceiveDamageActivity screen = openReceive();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current NetworkInfo is kept so the connection can be restored later.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        record(screen, 0, "5", "");
        // The local row is keyed by the three ids and holds the received count.
        assertEquals("5", new MyDatabase(context).getMaterial("103", "5001", "7001").get("receive_qty"));
        // While offline, the server's item stays untouched.
        assertEquals("", item(0, 0).get("good_qty").getAsString());
        assertEquals("Received Qty:  5", ((TextView) row(screen, 0).findViewById(R.id.tv_receive_count)).getText().toString());

        // back online, the screen opened again shows the local entry over the server's item
        shadowOf(cm).setActiveNetworkInfo(online);
        // Building a new screen from the same intent repeats the load with the network back.
        SurveyReceiveDamageActivity again = Robolectric.buildActivity(SurveyReceiveDamageActivity.class, screen.getIntent()).setup().get();
        waitFor(() -> !again.srl.isRefreshing());
        // The reloaded row shows the local 5, not the server's empty value.
        assertEquals("Received Qty:  5", ((TextView) row(again, 0).findViewById(R.id.tv_receive_count)).getText().toString());
    }
}
