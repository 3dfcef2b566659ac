/*
 * Covers the background upload of work saved while offline. Each test logs in, takes the
 * UploadService intent from the alarm the home screen set, and writes rows straight into
 * MyDatabase as the app's screens would. It then starts the service by hand with that intent and
 * waits for the rows to disappear. find() searches the server's data to confirm what arrived.
 * loginAndFindTheAlarm sets the shared home and db fields, so it has to run first in every test.
 */
package com.brivafen.sitetracker.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.brivafen.sitetracker.AppTestBase;
import com.brivafen.sitetracker.db.AppPreference;
import com.brivafen.sitetracker.db.MyDatabase;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

public class OfflineUploadTest extends AppTestBase {

    NavigationActivity home;
    MyDatabase db;

    /** Logs in and gives the intent of the upload alarm that the home screen set. */
    Intent loginAndFindTheAlarm() {
        home = login("field1", "secret1");
        db = new MyDatabase(home);
        AlarmManager alarms = home.getSystemService(AlarmManager.class);
        // The alarm's PendingIntent wraps the service intent; reusing it starts the service just
        // as the alarm would.
        Intent service = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(UploadService.class.getName(), service.getComponent().getClassName());
        return service;
    }

    File photo(String name) throws Exception {
        // The photo goes in the cache folder, and the first test expects it deleted after upload;
        // the document in the second test lives in the files folder and must survive.
        File file = new File(home.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Four bytes are enough for a non-empty file.
            out.write(new byte[]{1, 2, 3, 4});
        }
        return file;
    }

    JsonObject find(String kind, String key, String value) {
        for (JsonElement e : server.data().getAsJsonArray(kind)) {
            // Entries without the key are skipped, and the first match wins; a null return is what
            // the callers' not-null assertions catch.
            if (e.getAsJsonObject().has(key) && e.getAsJsonObject().get(key).getAsString().equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    /** Saves an offline answer to meter_number of SV-1001's form, as the question screens do. */
    void saveAnswer(String answer, String pendingFiles) throws Exception {
        // The stored request body carries the session token, so it can be sent later without the
        // user.
        JSONObject request = new JSONObject().put("token", AppPreference.getTokenKey(home)).put("form_id", 1).put("project_id", 101).put("form_code", "SSF-01")
                .put("data", new JSONArray().put(new JSONObject().put("ques_id", "meter_number").put("ques_type", "short-answer")
                        .put("answer", answer).put("note", "").put("images", "")));
        // The same request JSON is stored with the row, and pendingFiles is either a JSON array of
        // file paths or null.
        db.saveQuesAns("1", "SSF-01", "101", "2", "4", "7", "meter_number", "short-answer", answer, "",
                request.toString(), pendingFiles, "");
    }

    @Test
    public void savedAnswerIsSentWhenTheNetworkIsBack() throws Exception {
        Intent service = loginAndFindTheAlarm();
        File photo = photo("meter.png");
        saveAnswer("MTR-77", new JSONArray().put(photo.getPath()).toString());

        ConnectivityManager cm = home.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the app see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildService(UploadService.class, service).create().startCommand(0, 1);
        // Nothing should be sent here, so there is no condition to wait on; a fixed 500 ms sleep
        // and an idle give the service time to act before the count is checked.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // The row is still there, so nothing was sent or dropped while offline.
        assertEquals(1, db.getQuesAnsCount());

        // The saved NetworkInfo is restored, and a new service instance is started with start id
        // 2.
        shadowOf(cm).setActiveNetworkInfo(online);
        Robolectric.buildService(UploadService.class, service).create().startCommand(0, 2);
        waitFor(() -> db.getQuesAnsCount() == 0);
        // Once the answer is sent, its photo must be gone from the cache folder.
        assertFalse(photo.exists());
        JsonObject answer = find("answers", "answer", "MTR-77");
        assertEquals(101, answer.get("project_id").getAsInt());
        // The answer's images value must name a file the server stored.
        assertTrue(find("files", "file_name", answer.get("images").getAsString()) != null);
    }

    @Test
    public void sentAnswerKeepsTheUsersOwnDocumentAndARowWithoutPendingListIsDeleted() throws Exception {
        Intent service = loginAndFindTheAlarm();
        File plan = new File(home.getFilesDir(), "plan.pdf");
        try (FileOutputStream out = new FileOutputStream(plan)) {
            // The file starts with a PDF header so it reads as a real document.
            out.write("%PDF-1.4".getBytes());
        }
        saveAnswer("MTR-78", new JSONArray().put(plan.getPath()).toString());
        Robolectric.buildService(UploadService.class, service).create().startCommand(0, 1);
        waitFor(() -> db.getQuesAnsCount() == 0);
        assertTrue(find("answers", "answer", "MTR-78") != null);
        // Unlike the cached photo, the document in the files folder must still exist after the
        // upload.
        assertTrue(plan.exists());

        saveAnswer("MTR-79", null);
        // A row saved with a null pending list can still be deleted by the same keys it was saved
        // with.
        db.deleteQuesAns("1", "SSF-01", "101", "2", "4", "7", "meter_number");
        assertEquals(0, db.getQuesAnsCount());
    }

    @Test
    public void savedMaterialEntryIsSentWithItsPhoto() throws Exception {
        Intent service = loginAndFindTheAlarm();
        File photo = photo("dent.png");
        // The last argument is the photo path; the quantities 48 and 2 are checked on the server
        // below.
        db.saveMaterial("103", "5001", "7001", "50", "48", "2", "two dented", "", photo.getPath());

        Robolectric.buildService(UploadService.class, service).create().startCommand(0, 1);
        waitFor(() -> db.getMaterialList().isEmpty());
        assertFalse(photo.exists());
        // The first item of order 5001 on the server must hold both quantities and a photo name.
        JsonObject item = find("orders", "order_id", "5001").getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals("48", item.get("good_qty").getAsString());
        assertEquals("2", item.get("damage_qty").getAsString());
        assertFalse(item.get("photo").getAsString().isEmpty());

        // an entry saved with no photo at all is sent and removed too
        db.saveMaterial("103", "5001", "7002", "10", "10", "0", "", "", null);
        Robolectric.buildService(UploadService.class, service).create().startCommand(0, 2);
        waitFor(() -> db.getMaterialList().isEmpty());
    }
}
