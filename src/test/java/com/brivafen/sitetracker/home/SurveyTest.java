/*
 * Exercises the survey questionnaire against the test server: opening SV-1001 from the home list,
 * answering each question type on its own screen, reviewing and submitting, and the offline,
 * failure and attachment cases around that. held and stored read the server's answers and files
 * arrays, so the assertions check what reached the server. screen builds any question's screen
 * straight from the loaded questionnaire, so a test can start mid-survey, while back, pick, close
 * and send drive a screen the way a user would. Several helpers rely on the questionnaire's order
 * of eleven questions: index 0 is the location, 1 to 5 the yes-no, short, long, multiple and
 * single choice, 6 the dropdown, 7 images, 8 date, 9 time and 10 the scan.
 */
package com.brivafen.sitetracker.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivafen.sitetracker.AppTestBase;
import com.brivafen.sitetracker.R;
import com.brivafen.sitetracker.utils.C;
import com.brivafen.sitetracker.utils.FileUtils;
import com.brivafen.sitetracker.utils.Utility;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

public class SurveyTest extends AppTestBase {

    /**
     * Application used for system services and for the cache and files directories.
     */
    Context app = RuntimeEnvironment.getApplication();

    /** Logs in and opens the first card (SV-1001) of the home list; the questionnaire has loaded. */
    SurveyDetailActivity openSurvey() {
        NavigationActivity home = login("field1", "secret1");
        SurveyHomeFragment fragment = (SurveyHomeFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The fragment's refresh indicator going off means the survey list has loaded.
        waitFor(() -> !fragment.srl.isRefreshing());
        // The rest of the file depends on the first card being SV-1001.
        assertEquals("SV-1001", fragment.adapter.list.get(0).WorkId);
        RecyclerView rv = home.findViewById(R.id.rv_survey);
        // The card's own button opens the survey, not a tap on the row.
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_survey).performClick();
        SurveyDetailActivity detail = next(home, SurveyDetailActivity.class);
        // quesModel stays null until the questionnaire arrives, and screen and the other helpers
        // read it.
        waitFor(() -> detail.quesModel != null);
        return detail;
    }

    /** Taps a button and waits for the screen it opens (after any upload and submit). */
    static <T extends Activity> T tap(Activity from, int button, Class<T> type) {
        // Clears the last toast first, or a toast left from an earlier step would end the wait
        // before this tap's outcome.
        ShadowToast.reset();
        from.findViewById(button).performClick();
        // && binds tighter than ||, so a toast ends the wait only when it does not begin with
        // Network; an offline save shows that message and still moves on, so the wait goes on
        // until the next screen starts.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null
                && !ShadowToast.getTextOfLatestToast().startsWith("Network"));
        return next(from, type);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A small PNG picture file. */
    static File png(File file) throws Exception {
        // Forty by thirty pixels in one colour is enough for a decodable picture; PNG is lossless,
        // so the quality argument has no effect.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        // try-with-resources closes the stream, so the file is complete before it is picked.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** field1's answers to SV-1001's form that the server holds, by question. */
    Map<String, JsonObject> held() {
        Map<String, JsonObject> map = new HashMap<>();
        for (JsonElement e : server.data().getAsJsonArray("answers")) {
            JsonObject a = e.getAsJsonObject();
            // Keeps only user 1's answers on project 101; if a question appears twice, the later
            // array entry wins.
            if (a.get("user_id").getAsInt() == 1 && a.get("project_id").getAsInt() == 101) map.put(a.get("ques_id").getAsString(), a);
        }
        return map;
    }

    /** Whether the server holds the one file an answer names. */
    boolean stored(JsonObject answer) {
        String name = answer.get("images").getAsString();
        // Searches the serialized files array for the exact file_name entry; a comma-separated
        // list of names never matches, so this suits answers with one file.
        return server.data().getAsJsonArray("files").toString().contains("\"file_name\":\"" + name + "\"");
    }

    /** Opens the first question, the location, and gives it a fix through the location manager. */
    SurveyLocationActivity locate(SurveyDetailActivity detail) {
        // Both location permissions are granted so the screen can ask for updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled before the screen opens, so the screen finds the provider on.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SurveyLocationActivity location = tap(detail, R.id.btn_next, SurveyLocationActivity.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.5);
        fix.setLongitude(77.25);
        // simulateLocation hands the fix to the listeners registered on the location manager.
        shadowOf(lm).simulateLocation(fix);
        waitFor(() -> true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Latitude and longitude are joined by a comma: 12.5 and 77.25 show as 12.5,77.25, the
        // same string the server later holds for site_location.
        assertEquals("12.5,77.25", text(location, R.id.tv_location));
        return location;
    }

    /** Attaches a picture from the gallery through the screen's add button. */
    void attach(Activity screen, String name) throws Exception {
        // The picture is written to the cache directory under the given name, so each name gives a
        // separate file.
        pick(screen, png(new File(app.getCacheDir(), name)));
    }

    @Test
    public void walkAnswersEveryTypeReviewsTheSkippedOneAndSubmits() throws Exception {
        SurveyDetailActivity detail = openSurvey();
        SurveyLocationActivity location = locate(detail);
        // Each tap returns the next question's screen, and the class passed names the type
        // expected at that step.
        SurveyYesNoSelectActivity yesNo = tap(location, R.id.btn_next, SurveyYesNoSelectActivity.class);

        // The yes button both answers and moves on; the server later holds Yes.
        SurveyInputShortActivity shortAnswer = tap(yesNo, R.id.btn_yes, SurveyInputShortActivity.class);
        // The short answer gets a picture, which stored later checks reached the server's files.
        attach(shortAnswer, "meter.png");
        ((EditText) shortAnswer.findViewById(R.id.et_ans)).setText("MTR-42");
        SurveyInputLongActivity longAnswer = tap(shortAnswer, R.id.btn_next, SurveyInputLongActivity.class);

        ((EditText) longAnswer.findViewById(R.id.et_ans)).setText("Narrow lane");
        // The note icon opens the note sheet, and its add button keeps the note with the answer.
        longAnswer.findViewById(R.id.iv_note).performClick();
        ((EditText) longAnswer.findViewById(R.id.et_note)).setText("Gate opens at 9");
        longAnswer.findViewById(R.id.btn_add_note).performClick();
        SurveyMultiChoiceActivity multi = tap(longAnswer, R.id.btn_next, SurveyMultiChoiceActivity.class);

        // Clicks the first and third option cards; the server later holds [1,3] for them.
        for (int i : new int[]{0, 2}) {
            ((FrameLayout) ((android.widget.LinearLayout) multi.findViewById(R.id.ll_cv_parent)).getChildAt(i)).getChildAt(0).performClick();
        }
        SurveySingleChoiceActivity radio = tap(multi, R.id.btn_next, SurveySingleChoiceActivity.class);
        ((RadioGroup) radio.findViewById(R.id.rg)).getChildAt(1).performClick();
        SurveyDropDownActivity dropDown = tap(radio, R.id.btn_next, SurveyDropDownActivity.class);

        // the optional dropdown is skipped
        SurveyImageActivity image = tap(dropDown, R.id.btn_skip, SurveyImageActivity.class);
        // a camera picture, cropped
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        image.findViewById(R.id.v_cam).performClick();
        Intent camera = shadowOf(image).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writes a picture at the path the camera intent carries, as a camera app would, then
        // returns OK with no data.
        png(new File(camera.getStringExtra("filepath")));
        shadowOf(image).receiveResult(camera, Activity.RESULT_OK, null);
        // Accepting the photo starts the uCrop screen, which is built from that intent and whose
        // result is passed back.
        Intent crop = shadowOf(image).getNextStartedActivity();
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        shadowOf(image).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        assertEquals("1 files attached", text(image, R.id.tv_file_count));
        SurveyDateSelectActivity date = tap(image, R.id.btn_next, SurveyDateSelectActivity.class);

        // The current-date button fills today's date, held later as Utility.getDate().
        date.findViewById(R.id.btn_curr_date).performClick();
        SurveyTimeSelectActivity time = tap(date, R.id.btn_next, SurveyTimeSelectActivity.class);
        // The time screen fills the current time through the same button id, held as two-digit
        // hours and minutes.
        time.findViewById(R.id.btn_curr_date).performClick();
        SurveyScanActivity scan = tap(time, R.id.btn_next, SurveyScanActivity.class);

        // a device creates the manifest's providers at launch (ML Kit's among them), Robolectric
        // only when one is asked for (robolectric#8461)
        app.getContentResolver().acquireContentProviderClient("com.brivafen.sitetracker.mlkitinitprovider");
        // without Play services the scanner fails with a message; the code is typed instead
        ShadowToast.reset();
        scan.findViewById(R.id.btn_scan).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Scan failed"));
        ((EditText) scan.findViewById(R.id.et_result)).setText("TAG-7781");
        SurveySubmitReviewActivity review = tap(scan, R.id.btn_next, SurveySubmitReviewActivity.class);

        // Advances the main looper by a second, so work the review screen posted with a delay runs
        // before its counts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Ten answered and one pending, the skipped dropdown.
        assertEquals("10", text(review, R.id.tv_answered));
        assertEquals("1", text(review, R.id.tv_pending));

        // review opens the first unanswered question, the skipped dropdown, and goes on to review
        dropDown = tap(review, R.id.vreview_again, SurveyDropDownActivity.class);
        // Steps count from one, so question index 6 shows Step 7 of 11.
        assertEquals("Step 7 of 11", text(dropDown, R.id.tv_step));
        ((RadioGroup) dropDown.findViewById(R.id.rg)).getChildAt(3).performClick();
        review = tap(dropDown, R.id.btn_next, SurveySubmitReviewActivity.class);
        review.findViewById(R.id.btn_submit).performClick();
        assertEquals("Survey completed successfully!", ShadowToast.getTextOfLatestToast());
        // Submitting returns to the home screen.
        assertEquals(NavigationActivity.class.getName(), shadowOf(review).getNextStartedActivity().getComponent().getClassName());

        Map<String, JsonObject> held = held();
        // One held answer per question, eleven in all.
        assertEquals(11, held.size());
        assertEquals("12.5,77.25", held.get("site_location").get("answer").getAsString());
        assertEquals("Yes", held.get("power_available").get("answer").getAsString());
        assertEquals("MTR-42", held.get("meter_number").get("answer").getAsString());
        assertTrue(stored(held.get("meter_number")));
        assertEquals("Gate opens at 9", held.get("site_conditions").get("note").getAsString());
        assertEquals("[1,3]", held.get("utilities").get("answer").getAsString());
        assertEquals("2", held.get("building_type").get("answer").getAsString());
        assertEquals("4", held.get("floor_count").get("answer").getAsString());
        assertTrue(stored(held.get("entrance_photos")));
        assertEquals(Utility.getDate(), held.get("work_start_date").get("answer").getAsString());
        assertTrue(held.get("visit_time").get("answer").getAsString().matches("\\d\\d:\\d\\d"));
        assertEquals("TAG-7781", held.get("asset_tag").get("answer").getAsString());
        // The submit also sets the first assignment's status on the server to 2.
        assertEquals(2, server.data().getAsJsonArray("assignments").get(0).getAsJsonObject().get("status").getAsInt());
    }

    @Test
    public void offlineAnswerIsSavedAndShowsWhenTheQuestionOpensAgain() throws Exception {
        SurveyDetailActivity detail = openSurvey();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the screens keep answers on the device instead of sending them.
        shadowOf(cm).setActiveNetworkInfo(null);
        SurveyLocationActivity location = locate(detail);
        attach(location, "site.png");
        tap(location, R.id.btn_next, SurveyYesNoSelectActivity.class);
        // The offline save still moves on to the next screen, with the network message.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Network not available!"));
        // Nothing reached the server.
        assertTrue(held().isEmpty());

        // Opening the question again from the survey shows the saved fix and the attached picture,
        // whose file is still on disk.
        location = tap(detail, R.id.btn_next, SurveyLocationActivity.class);
        assertEquals("12.5,77.25", text(location, R.id.tv_location));
        assertEquals(1, location.pic_adapter.list.size());
        assertTrue(new File(location.pic_adapter.list.get(0).path).exists());
    }

    @Test
    public void dateAndTimeAreCheckedStoredAndShownAgainWhenTheUserComesBack() throws Exception {
        SurveyDetailActivity detail = openSurvey();
        // Opens the date question, index 8, directly.
        Activity date = screen(detail, 8);
        ((EditText) date.findViewById(R.id.et_date)).setText("5");
        ((EditText) date.findViewById(R.id.et_month)).setText("3");
        ((EditText) date.findViewById(R.id.et_year)).setText("2025");
        SurveyTimeSelectActivity time = tap(date, R.id.btn_next, SurveyTimeSelectActivity.class);
        // Day 5 and month 3 are held as year-month-day with two-digit fields.
        assertEquals("2025-03-05", held().get("work_start_date").get("answer").getAsString());
        // Going back shows the answer again, with day and month padded to two digits.
        back(time, date);
        assertEquals("05", text(date, R.id.et_date));
        assertEquals("03", text(date, R.id.et_month));

        // a 12-hour time: hour 01 to 12, minute 00 to 59
        ((EditText) time.findViewById(R.id.et_ap)).setText("AM");
        // Minute 75 and hour 00 fall outside the 12-hour ranges and are refused.
        for (String[] hhmm : new String[][]{{"10", "75"}, {"00", "30"}}) {
            ((EditText) time.findViewById(R.id.et_hh)).setText(hhmm[0]);
            ((EditText) time.findViewById(R.id.et_mm)).setText(hhmm[1]);
            refused(time, R.id.btn_next, "Invalid time");
        }
        ((EditText) time.findViewById(R.id.et_hh)).setText("10");
        ((EditText) time.findViewById(R.id.et_mm)).setText("45");
        attach(time, "clock.png");
        // Answers, then returns from the scan screen; the time screen keeps its one picture.
        back(tap(time, R.id.btn_next, SurveyScanActivity.class), time);
        assertEquals("10:45", held().get("visit_time").get("answer").getAsString());
        assertEquals(1, time.pic_adapter.list.size());
    }

    @Test
    public void answeredLocationSavedOfflineWithoutANewFixKeepsItsAnswerAndFiles() throws Exception {
        SurveyDetailActivity detail = openSurvey();
        SurveyLocationActivity location = locate(detail);
        attach(location, "site.png");
        tap(location, R.id.btn_next, SurveyYesNoSelectActivity.class);
        // The stored name of the uploaded picture, compared later with what the screen shows.
        String name = held().get("site_location").get("images").getAsString();
        // back on the survey, which loads the answers again; the question opens offline, no new fix
        back(location, detail);
        // Waits until the reloaded questionnaire marks the location answered.
        waitFor(() -> detail.quesModel.questions.get(0).isAnswered);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // A fresh location screen, offline and given no fix, saves its answer again.
        tap(screen(detail, 0), R.id.btn_next, SurveyYesNoSelectActivity.class);

        SurveyLocationActivity again = (SurveyLocationActivity) screen(detail, 0);
        assertEquals("12.5,77.25", text(again, R.id.tv_location));
        assertEquals(1, again.pic_adapter.list.size());
        // The attachment's file_url ends in the server's file name, so the answer keeps its file
        // through the offline save.
        assertEquals(name, FileUtils.getFileName(again.pic_adapter.list.get(0).file_url));
    }

    @Test
    public void removingAttachmentsKeepsTheUsersDocumentAndTheOtherFileNames() throws Exception {
        SurveyDetailActivity detail = openSurvey();
        SurveyLocationActivity location = (SurveyLocationActivity) screen(detail, 0);
        // A document in the app's files directory, picked the way a user's own file would be.
        File plan = new File(app.getFilesDir(), "plan.pdf");
        Files.write(plan.toPath(), "%PDF-1.4".getBytes());
        pick(location, plan);
        // Removing it from the list must not delete the file.
        close(location, 0);
        assertTrue(location.pic_adapter.list.isEmpty());
        assertTrue(plan.exists());

        // the first of two uploaded files is removed; coming back shows the other one alone
        SurveyScanActivity scan = (SurveyScanActivity) screen(detail, 10);
        attach(scan, "tag.png");
        attach(scan, "panel.png");
        ((EditText) scan.findViewById(R.id.et_result)).setText("TAG-7781");
        back(tap(scan, R.id.btn_next, SurveySubmitReviewActivity.class), scan);
        // The second file's server address after the upload.
        String second = scan.pic_adapter.list.get(1).file_url;
        close(scan, 0);
        // Sending again after removing the first file and coming back must show only the second,
        // by the same address.
        back(tap(scan, R.id.btn_next, SurveySubmitReviewActivity.class), scan);
        assertEquals(1, scan.pic_adapter.list.size());
        assertEquals(second, scan.pic_adapter.list.get(0).file_url);
    }

    @Test
    public void imageAnswerKeepsTheNoteTypedInTheSheetAndIsSavedOffline() throws Exception {
        SurveyDetailActivity detail = openSurvey();
        SurveyImageActivity image = (SurveyImageActivity) screen(detail, 7);
        image.findViewById(R.id.v_gal).performClick();
        Intent picked = new Intent();
        // The gallery result arrives as ClipData holding one raw uri with an empty label, the form
        // a multi-select picker returns.
        picked.setClipData(ClipData.newRawUri("", Uri.fromFile(png(new File(app.getCacheDir(), "gate.png")))));
        shadowOf(image).receiveResult(shadowOf(image).getNextStartedActivity(), Activity.RESULT_OK, picked);
        // the sheet is closed without its add button
        image.findViewById(R.id.iv_note).performClick();
        ((EditText) image.findViewById(R.id.et_note)).setText("Side gate");
        image.findViewById(R.id.vclose_note).performClick();
        // Closing the sheet kept the note, and next sends it with the answer.
        tap(image, R.id.btn_next, SurveyDateSelectActivity.class);
        assertEquals("Side gate", held().get("entrance_photos").get("note").getAsString());

        // tapped again offline, the answer is kept on the device
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Sent again offline, the same screen ends with the network message and still moves on.
        tap(image, R.id.btn_next, SurveyDateSelectActivity.class);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Network not available!"));
    }

    @Test
    public void submitThatCantReachTheServerSaysSoAndStays() throws Exception {
        SurveyDetailActivity detail = openSurvey();
        // The date and scan screens are opened directly and filled, so the server is their only
        // obstacle.
        Activity date = screen(detail, 8);
        date.findViewById(R.id.btn_curr_date).performClick();
        Activity scan = screen(detail, 10);
        ((EditText) scan.findViewById(R.id.et_result)).setText("TAG-7781");
        // Stopping the server makes every later request fail.
        server.stop();
        for (Activity screen : new Activity[]{date, scan}) {
            ShadowToast.reset();
            screen.findViewById(R.id.btn_next).performClick();
            // Only a toast can end the wait, since no screen opens.
            waitFor(() -> ShadowToast.getLatestToast() != null);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Something went wrong!"));
            // Neither screen moves on.
            assertNull(shadowOf(screen).getNextStartedActivity());
        }
    }

    /** A question's screen as the app opens it, on the loaded questionnaire. */
    static Activity screen(SurveyDetailActivity detail, int nques) throws Exception {
        // Builds the intent for the question's type the way the app does, adding the questionnaire
        // and the index extras the screens read.
        Intent intent = C.getIntent(detail, detail.quesModel.questions.get(nques).type)
                .putExtra("ques_data", detail.quesModel).putExtra("nques", nques);
        // Instantiates whichever class the intent names and runs it through setup; asSubclass
        // throws a ClassCastException if that class is not an Activity.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** Taps the button and checks that the screen refuses with the message and opens nothing. */
    static void refused(Activity screen, int button, String message) {
        // Clears screens started earlier, so only this tap decides the null check.
        shadowOf(screen).clearNextStartedActivities();
        screen.findViewById(button).performClick();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void requiredQuestionCantBeSkippedAndMissingPhotoOrNoteIsRefused() throws Exception {
        SurveyDetailActivity detail = openSurvey();
        // The required location cannot be skipped, and the image question needs a file both to
        // skip and to go on.
        refused(screen(detail, 0), R.id.btn_skip, "Can't skip, Question is required!");
        refused(screen(detail, 7), R.id.btn_skip, "Can't skip, File required!");
        refused(screen(detail, 7), R.id.btn_next, "Please add images");

        Activity shortAnswer = screen(detail, 2);
        ((EditText) shortAnswer.findViewById(R.id.et_ans)).setText("MTR-42");
        // The short answer needs an attachment besides its text.
        refused(shortAnswer, R.id.btn_next, "Photo/File required!");

        Activity longAnswer = screen(detail, 3);
        ((EditText) longAnswer.findViewById(R.id.et_ans)).setText("Narrow lane");
        // The long answer needs a note.
        refused(longAnswer, R.id.btn_next, "Note required!");
        // None of the refusals reached the server.
        assertTrue(held().isEmpty());
    }

    /** The server holds field1's answer to SV-1001's question, with a note and two stored files. */
    void serverHolds(String ques, String answer) {
        // Adds an answer record of the shape held() reads, for user 1 on project 101, naming two
        // files separated by a comma.
        JsonObject a = new JsonObject();
        a.addProperty("user_id", 1);
        a.addProperty("project_id", 101);
        a.addProperty("form_id", 1);
        a.addProperty("ques_id", ques);
        a.addProperty("answer", answer);
        a.addProperty("note", "Gate opens at 9");
        a.addProperty("images", "site_a.png,site_b.png");
        server.data().getAsJsonArray("answers").add(a);
        // Each name also gets a files record so the screens and stored find it; calling this twice
        // adds those records again.
        for (String name : new String[]{"site_a.png", "site_b.png"}) {
            JsonObject f = new JsonObject();
            f.addProperty("file_name", name);
            server.data().getAsJsonArray("files").add(f);
        }
    }

    /** The server holds answers to the yes-no, text and choice questions, 1 to 5. */
    void heldAnswers() {
        // Answers for questions 1 to 5 by their field names, each with the same note and the two
        // files.
        serverHolds("power_available", "Yes");
        serverHolds("meter_number", "MTR-1");
        serverHolds("site_conditions", "Narrow lane");
        serverHolds("utilities", "[2]");
        serverHolds("building_type", "2");
    }

    /** Taps the question screen's answer button and waits for the message its upload and submit end with. */
    static void send(Activity screen) {
        ShadowToast.reset();
        shadowOf(screen).clearNextStartedActivities();
        // The yes-no screen answers through its yes button, every other screen through next.
        screen.findViewById(screen instanceof SurveyYesNoSelectActivity ? R.id.btn_yes : R.id.btn_next).performClick();
        // Unlike tap, waits only for a toast, which the upload and submit end with whatever the
        // outcome.
        waitFor(() -> ShadowToast.getLatestToast() != null);
    }

    /** The screen that the given one opened last, created and shown as its own class. */
    static Activity opened(Activity from) throws Exception {
        // Takes the class from the peeked intent's component, so the started intent stays queued
        // for next.
        return next(from, Class.forName(shadowOf(from).peekNextStartedActivity().getComponent().getClassName()).asSubclass(Activity.class));
    }

    /** Leaves the screen with the back key; the screen that opened it gets its result. */
    static void back(Activity screen, Activity opener) {
        // onBackPressed sets the screen's result, and the opener receives it for the screen's
        // starting intent.
        screen.onBackPressed();
        shadowOf(opener).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Picks the file through the screen's add button and the file picker. */
    static void pick(Activity screen, File file) {
        screen.findViewById(R.id.iv_add).performClick();
        // The add button opens a popup, and its gallery entry starts the picker.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.cv_gallery).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The picker returns the file as a file uri.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Removes the attachment at the position with its thumbnail's close view. */
    static void close(Activity screen, int position) {
        RecyclerView rv = screen.findViewById(R.id.rv_pic);
        // Waits until the row at that position is laid out; before that there is no view holder to
        // click.
        waitFor(() -> rv.findViewHolderForAdapterPosition(position) != null);
        rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.vclose).performClick();
    }

    /** How many attachments the screen shows. */
    static int thumbnails(Activity screen) {
        // Counts the adapter's items, files already held on the server included.
        return ((RecyclerView) screen.findViewById(R.id.rv_pic)).getAdapter().getItemCount();
    }

    @Test
    public void refusedUploadStopsTheAnswerAndRemovedFilesStayRemoved() throws Exception {
        // Gives questions 1 to 5 two server files each before the survey loads.
        heldAnswers();
        SurveyDetailActivity detail = openSurvey();
        File plan = new File(app.getFilesDir(), "plan.pdf");
        Files.write(plan.toPath(), "%PDF-1.4".getBytes());
        // List positions 0 and 1 hold site_a and site_b from the server, so the picked plan lands
        // at 2 and is closed there.
        for (int n = 1; n <= 5; n++) {
            String ques = detail.quesModel.questions.get(n).q_field_name;
            // Each pass makes a new empty file; createNewFile returns false for an existing one,
            // which would fail the assert.
            File empty = new File(app.getCacheDir(), "empty" + n + ".txt");
            assertTrue(empty.createNewFile());
            Activity screen = screen(detail, n);
            // the user's own document, picked and removed again, stays where it is
            pick(screen, plan);
            close(screen, 2);
            assertTrue(plan.exists());
            // a picture is uploaded, the empty file is refused, and the answer is not sent
            attach(screen, "good.png");
            // Now good.png sits at position 2 and the empty file at 3.
            pick(screen, empty);
            send(screen);
            assertEquals("The uploaded file is empty", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(screen).getNextStartedActivity());
            // The refused send leaves the held files unchanged.
            assertEquals("site_a.png,site_b.png", held().get(ques).get("images").getAsString());
            // without the first server file, the uploaded picture and the empty file, the
            // answer keeps the second server file, also when the question shows again
            close(screen, 0);
            // Once position 0 goes the list is site_b, good, empty; closing 2 then removes the
            // empty file and closing 1 the picture.
            close(screen, 2);
            close(screen, 1);
            send(screen);
            assertEquals("site_b.png", held().get(ques).get("images").getAsString());
            // Returns from the screen the send opened, and the question screen still shows one
            // attachment.
            back(opened(screen), screen);
            assertEquals(1, thumbnails(screen));
        }
    }

    @Test
    public void offlineAnswerKeepsTheServerFilesWhenTheQuestionOpensAgain() throws Exception {
        heldAnswers();
        SurveyDetailActivity detail = openSurvey();
        // Offline, each send keeps the answer on the device, and a fresh screen for the question
        // still shows both server files.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (int n = 1; n <= 5; n++) {
            send(screen(detail, n));
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Network not available!"));
            assertEquals(2, thumbnails(screen(detail, n)));
        }
    }

    @Test
    public void requiredNoteLeftInTheBoxIsTheOneSubmitted() throws Exception {
        heldAnswers();
        // Marks every form field as needing a note before the questionnaire loads.
        for (JsonElement q : server.data().getAsJsonArray("questionnaires").get(0).getAsJsonObject().getAsJsonArray("form_fields")) {
            q.getAsJsonObject().addProperty("isNote", true);
        }
        SurveyDetailActivity detail = openSurvey();
        for (int n = 1; n <= 5; n++) {
            Activity screen = screen(detail, n);
            screen.findViewById(R.id.iv_note).performClick();
            ((EditText) screen.findViewById(R.id.et_note)).setText("Side gate only");
            // The sheet is closed with its close view rather than its add button, and the typed
            // note must still be sent.
            screen.findViewById(R.id.vclose_note).performClick();
            send(screen);
            assertEquals("Side gate only", held().get(detail.quesModel.questions.get(n).q_field_name).get("note").getAsString());
        }
    }

    @Test
    public void answerThatCantReachTheServerSaysSo() throws Exception {
        heldAnswers();
        SurveyDetailActivity detail = openSurvey();
        // Stopped after the survey loaded, so only the answers fail.
        server.stop();
        for (int n = 1; n <= 5; n++) {
            Activity screen = screen(detail, n);
            send(screen);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Something went wrong!"));
            assertNull(shadowOf(screen).getNextStartedActivity());
        }
    }

    @Test
    public void reviewCountsTheAnswerGivenFromIt() throws Exception {
        // Every question but power_available is answered on the server with 1, leaving that one
        // pending.
        for (JsonElement q : server.data().getAsJsonArray("questionnaires").get(0).getAsJsonObject().getAsJsonArray("form_fields")) {
            String ques = q.getAsJsonObject().get("q_field_name").getAsString();
            if (!ques.equals("power_available")) serverHolds(ques, "1");
        }
        SurveyDetailActivity detail = openSurvey();
        // Skipping the scan leads straight to review.
        SurveySubmitReviewActivity review = tap(screen(detail, 10), R.id.btn_skip, SurveySubmitReviewActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("1", text(review, R.id.tv_pending));

        // Review again opens the only unanswered question, the yes-no.
        SurveyYesNoSelectActivity yesNo = tap(review, R.id.vreview_again, SurveyYesNoSelectActivity.class);
        // Answering yes leads back to review; backing out of it and then of the yes-no screen
        // returns the result to the first review, which recounts.
        back(tap(yesNo, R.id.btn_yes, SurveySubmitReviewActivity.class), yesNo);
        back(yesNo, review);
        assertEquals("0", text(review, R.id.tv_pending));
        assertEquals("11", text(review, R.id.tv_answered));
    }
}
