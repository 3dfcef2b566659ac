/*
 * Runs one date question of a multi-step survey: it reads the survey model and a question index
 * from the intent, shows the question, and lets the user enter a day, month and year, attach files
 * or photos, and write a note. On Next the date is checked and stored on the question as
 * yyyy-MM-dd. When the network is up, uploadDoc uploads pending attachments one at a time and then
 * calls saveData to post the answer; when it is down, the answer is queued in MyDatabase instead.
 * Either path then launches the next step through launcher, whose callback takes back the updated
 * model and calls setData. PicAdapter's list is shared with the activity, so uploads, saves and
 * removals all act on the same attachment objects.
 */
package com.brivafen.sitetracker.home;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.brivafen.sitetracker.BaseActivity;
import com.brivafen.sitetracker.R;
import com.brivafen.sitetracker.Retrofit.GetRetrofitData;
import com.brivafen.sitetracker.Retrofit.RetrofitClient;
import com.brivafen.sitetracker.db.AppPreference;
import com.brivafen.sitetracker.db.MyDatabase;
import com.brivafen.sitetracker.model.DocImg;
import com.brivafen.sitetracker.model.QuesModel;
import com.brivafen.sitetracker.utils.C;
import com.brivafen.sitetracker.utils.FileUtils;
import com.brivafen.sitetracker.utils.Process;
import com.brivafen.sitetracker.utils.Urls;
import com.brivafen.sitetracker.utils.Utility;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every way out of this screen (logo, back) puts the current model into a RESULT_OK result under
 * "ques_data", so the caller gets back any answers made here or in later steps.
 */
public class SurveyDateSelectActivity extends BaseActivity {
    String TAG = "ReminderActivity";
    EditText et_date, et_month, et_year, et_note;
    TextView tv_step, tv_ques, tv_order_id;
    RecyclerView rv_pic;
    /**
     * The survey model. It is replaced whenever a launched step returns one, and its questions
     * list is indexed by nques throughout.
     */
    QuesModel quesModel;
    /**
     * The index of the question this screen shows. It is -1 when the extra is absent, and onCreate
     * indexes questions with it right away.
     */
    int nques;
    /**
     * Launches the next question or the review screen. Its callback reloads the returned model and
     * refreshes the fields.
     */
    ActivityResultLauncher<Intent> launcher;
    /**
     * Matches d/m/yyyy with optional leading zeros: day 1–31, month 1–12, year 1900–2099. Groups
     * 1, 2 and 3 capture day, month and year; group 4 is the century inside the year. For example,
     * "5/07/2024" matches with day "5" and month "07".
     */
    private static final String DATE_PATTERN = "(0?[1-9]|[12][0-9]|3[01])/(0?[1-9]|1[012])/((19|20)\\d\\d)";

    private Pattern pattern = Pattern.compile(DATE_PATTERN);
    CoordinatorLayout bottomsheet_note;
    /**
     * Controls the note sheet. It starts hidden and is expanded by the note icon.
     */
    BottomSheetBehavior bottomSheetBehavior_note;
    /**
     * A full-screen overlay shown while the note sheet is open. Tapping it hides the sheet.
     */
    View vforeground;
    ImageView iv_add, iv_note;
    /**
     * Kept in a field so the popup's own item listeners can dismiss it.
     */
    PopupWindow cam_popup;
    /**
     * Receives both camera captures and picked files started from the popup.
     */
    ActivityResultLauncher<Intent> fileResultLauncher;
    /**
     * The camera output path, set in checkPermission before launching. The file result callback
     * reads it when the result has no data URI and then clears it.
     */
    String file_uri = "";
    PicAdapter pic_adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_dateselect);
        // Both extras are required, because quesModel and nques are read just below.
        quesModel = (QuesModel) getIntent().getSerializableExtra("ques_data");
        nques = getIntent().getIntExtra("nques", -1);
        et_date = findViewById(R.id.et_date);
        et_month = findViewById(R.id.et_month);
        et_year = findViewById(R.id.et_year);
        tv_step = findViewById(R.id.tv_step);
        tv_ques = findViewById(R.id.tv_ques);
        tv_order_id = findViewById(R.id.tv_order_id);
        tv_order_id.setText(quesModel.WorkId);
        // The step number is shown 1-based: nques 0 out of 5 questions reads "Step 1 of 5".
        tv_step.setText("Step " + (nques + 1) + " of " + quesModel.questions.size());
        tv_ques.setText(quesModel.questions.get(nques).ques);
        // Runs when the launched step or review screen finishes. setData is called even when no
        // model comes back, so the fields reflect the current model and any locally saved answer.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // The next screen hands back the model in "ques_data", with the answers given there.
                if (result.getData() != null && result.getData().hasExtra("ques_data")) {
                    quesModel = (QuesModel) result.getData().getSerializableExtra("ques_data");
                }
                setData();
            }
        });
        // Tapping the logo leaves the same way as back.
        findViewById(R.id.iv_logo).setOnClickListener(view -> {
            Intent mIntent = new Intent();
            mIntent.putExtra("ques_data", quesModel);
            setResult(RESULT_OK, mIntent);
            finish();
        });
        // Skipping stores nothing on the question. Only questions not marked required can be
        // skipped; for the others a toast is shown.
        findViewById(R.id.btn_skip).setOnClickListener(view -> {
            if (!quesModel.questions.get(nques).isRequired) {
                // Picks the next question the same way as after a save. In review mode it is the
                // first unanswered question after this one; otherwise it is the following index.
                // It stays -1 on the last question or when no later question is unanswered.
                // Example: with 5 questions, nques 2 and onReview, if question 3 is answered and
                // question 4 is not, next becomes 4.
                int next = -1;
                if (nques < quesModel.questions.size() - 1) {
                    if (quesModel.onReview) {
                        for (int a = nques + 1; a < quesModel.questions.size(); a++) {
                            if (!quesModel.questions.get(a).isAnswered) {
                                next = a;
                                break;
                            }
                        }
                    } else {
                        next = nques + 1;
                    }
                }
                // A next of -1 opens the review screen, which receives nques -1.
                if (next >= 0) {
                    Intent intent = C.getIntent(SurveyDateSelectActivity.this, quesModel.questions.get(next).type);
                    intent.putExtra("ques_data", quesModel);
                    intent.putExtra("nques", next);
                    launcher.launch(intent);
                } else {
                    Intent intent = new Intent(SurveyDateSelectActivity.this, SurveySubmitReviewActivity.class);
                    intent.putExtra("ques_data", quesModel);
                    intent.putExtra("nques", next);
                    launcher.launch(intent);
                }
            } else {
                Utility.showToast("Can't skip, Question is required!", false);
            }
        });
        findViewById(R.id.btn_next).setOnClickListener(view -> {
            // The note is copied to the question before validation, so it is kept even when the
            // date is rejected.
            quesModel.questions.get(nques).note = et_note.getText().toString();
            // The three fields are joined as d/m/yyyy for isValidDate. For example, "7", "3" and
            // "2024" give "7/3/2024".
            if (isValidDate(et_date.getText().toString() + "/" + et_month.getText().toString() + "/" + et_year.getText().toString())) {
                // Checks run in order: date first, then the required photo, then the required
                // note. Only the first failure is reported.
                if (quesModel.questions.get(nques).isPhotoRequired && pic_adapter.list.isEmpty()) {
                    Utility.showToast("Photo/File required!", false);
                } else if (quesModel.questions.get(nques).isNote && TextUtils.isEmpty(et_note.getText().toString())) {
                    Utility.showToast("Note required!", false);
                } else {
                    // The answer is stored as yyyy-MM-dd, padding a single-digit month or day.
                    // "7", "3", "2024" become "2024-03-07". setData relies on this fixed layout
                    // when it cuts the answer back into fields.
                    quesModel.questions.get(nques).answer = et_year.getText().toString() + "-" + (et_month.length() == 1 ? "0" : "") + et_month.getText().toString() + "-" + (et_date.length() == 1 ? "0" : "") + et_date.getText().toString();
                    // The question's attachment list is refilled from the adapter in the same
                    // order, and uploadDoc depends on that order.
                    quesModel.questions.get(nques).docimg_list.clear();
                    quesModel.questions.get(nques).docimg_list.addAll(pic_adapter.list);
                    if (Utility.isNetworkAvailable(SurveyDateSelectActivity.this)) {
                        // Online, uploads start at index 0 and chain into saveData. The next
                        // screen opens only after the server accepts the answer.
                        uploadDoc(SurveyDateSelectActivity.this, quesModel.questions.get(nques).docimg_list, 0);
                    } else {
                        // Offline, the answer is queued locally and the user moves on at once,
                        // without waiting for any server reply.
                        MyDatabase db = new MyDatabase(SurveyDateSelectActivity.this);
                        JSONObject main_object = new JSONObject();
                        try {
                            JSONArray pending_images = new JSONArray();
                            String images = "";
                            // Each attachment contributes in one of three ways: its server name
                            // from an earlier upload; otherwise the file name of its server URL;
                            // otherwise, if the local file still exists and is not uploaded, its
                            // path goes into pending_images. Example: one uploaded "a.jpg" plus
                            // one new photo give images "a.jpg" and one pending path.
                            for (int a = 0; a < pic_adapter.list.size(); a++) {
                                if (!TextUtils.isEmpty(pic_adapter.list.get(a).response_name)) {
                                    if (TextUtils.isEmpty(images)) {
                                        images = pic_adapter.list.get(a).response_name;
                                    } else {
                                        images = images + "," + pic_adapter.list.get(a).response_name;
                                    }
                                } else if (!TextUtils.isEmpty(pic_adapter.list.get(a).file_url)) {
                                    if (TextUtils.isEmpty(images)) {
                                        images = FileUtils.getFileName(pic_adapter.list.get(a).file_url);
                                    } else {
                                        images = images + "," + FileUtils.getFileName(pic_adapter.list.get(a).file_url);
                                    }
                                } else if (new File(pic_adapter.list.get(a).path).exists() && pic_adapter.list.get(a).upload_status == 0) {
                                    pending_images.put(pic_adapter.list.get(a).path);
                                }
                            }
                            // This is the same request shape saveData posts: the token, the form
                            // and workflow ids, and a one-item data array for this question.
                            JSONArray jsonArray = new JSONArray();
                            main_object.put("token", AppPreference.getTokenKey(SurveyDateSelectActivity.this));
                            main_object.put("form_id", quesModel.form_id);
                            main_object.put("project_id", quesModel.project_id);
                            main_object.put("form_code", quesModel.form_code);
                            main_object.put("workflow_id", quesModel.workflow_id);
                            main_object.put("current_stage_id", quesModel.stage_id);
                            main_object.put("current_substage_id", quesModel.substage_id);
                            main_object.put("data", jsonArray);
                            JSONObject jo = new JSONObject();
                            jsonArray.put(jo);
                            jo.put("ques_id", quesModel.questions.get(nques).q_field_name);
                            jo.put("ques_type", quesModel.questions.get(nques).type);
                            jo.put("answer", quesModel.questions.get(nques).answer);
                            jo.put("note", quesModel.questions.get(nques).note);
                            jo.put("images", images);
                            // The answer is saved under the form, project, workflow, stage,
                            // substage and question keys. setData's getQuesAns and saveData's
                            // deleteQuesAns use the same keys.
                            db.saveQuesAns("" + quesModel.form_id, quesModel.form_code,
                                    "" + quesModel.project_id, "" + quesModel.workflow_id,
                                    "" + quesModel.stage_id, "" + quesModel.substage_id,
                                    "" + quesModel.questions.get(nques).q_field_name, "" + quesModel.questions.get(nques).type,
                                    "" + quesModel.questions.get(nques).answer, "" + quesModel.questions.get(nques).note,
                                    main_object.toString(), pending_images.toString(), images);
                            Utility.showToast("Network not available!\nDont worry, Data saved to local\nYou can submit latter", true);
                            // The question is marked answered so that review-mode navigation
                            // passes over it.
                            quesModel.questions.get(nques).isAnswered = true;
                            int next = -1;
                            if (nques < quesModel.questions.size() - 1) {
                                if (quesModel.onReview) {
                                    for (int a = nques + 1; a < quesModel.questions.size(); a++) {
                                        if (!quesModel.questions.get(a).isAnswered) {
                                            next = a;
                                            break;
                                        }
                                    }
                                } else {
                                    next = nques + 1;
                                }
                            }
                            if (next >= 0) {
                                Intent intent = C.getIntent(SurveyDateSelectActivity.this, quesModel.questions.get(next).type);
                                intent.putExtra("ques_data", quesModel);
                                intent.putExtra("nques", next);
                                launcher.launch(intent);
                            } else {
                                Intent intent = new Intent(SurveyDateSelectActivity.this, SurveySubmitReviewActivity.class);
                                intent.putExtra("ques_data", quesModel);
                                intent.putExtra("nques", next);
                                launcher.launch(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Utility.showToast("Something went wrong!\n" + e.getMessage(), false);
                        }
                    }
                }
            } else {
                Utility.showToast("Invalid date", false);
            }
        });
        // The keyboard is closed first so it does not cover the date picker dialog.
        findViewById(R.id.iv_calender).setOnClickListener(view -> {
            Utility.closeKeyBoard(SurveyDateSelectActivity.this);
            selectDate(this, "", "");
        });
        // The cut positions assume a yyyy-MM-dd string. For example, "2024-03-07" fills 07, 03 and
        // 2024.
        findViewById(R.id.btn_curr_date).setOnClickListener(view -> {
            String date = Utility.getDate();
            et_date.setText(date.substring(8));
            et_month.setText(date.substring(5, 7));
            et_year.setText(date.substring(0, 4));
        });
        // Backspace in an empty month field moves focus back to the day field. Returning false
        // lets the key event carry on as usual.
        et_month.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                        if (TextUtils.isEmpty(et_month.getText().toString())) {
                            int pos = et_date.getSelectionEnd();
                            et_date.requestFocus();
                        }
                    }
                }
                return false;
            }
        });
        // Backspace in an empty year field moves focus back to the month field, like the month
        // listener above.
        et_year.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                        if (TextUtils.isEmpty(et_year.getText().toString())) {
                            int pos = et_month.getSelectionEnd();
                            et_month.requestFocus();
                        }
                    }
                }
                return false;
            }
        });
        // Typing a second digit in the day field moves focus to the month field. A later setText
        // from setData or the picker triggers this too.
        et_date.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    if (et_date.getText().length() == 2) {
                        et_month.requestFocus();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Typing a second digit in the month field moves focus to the year field.
        et_month.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    if (et_month.getText().length() == 2) {
                        et_year.requestFocus();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        rv_pic = findViewById(R.id.rv_pic);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rv_pic.setLayoutManager(layoutManager);
        // The adapter starts empty; setData fills it from the model and the local database.
        pic_adapter = new PicAdapter(new ArrayList<>());
        rv_pic.setAdapter(pic_adapter);
        pic_adapter.notifyDataSetChanged();
        rv_pic.setHasFixedSize(false);
        rv_pic.setNestedScrollingEnabled(true);
        // Handles both sources from the popup. A camera capture comes back without a data URI, so
        // the stored file_uri is used. A picked document comes back as a content URI, which
        // FileUtils resolves to a path. Camera output always goes through getReducePic; picked
        // files do so only when FileUtils.isImage accepts them.
        fileResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    String path = "";
                    if (result.getData() == null || result.getData().getData() == null) {
                        if (!TextUtils.isEmpty(file_uri)) {
                            path = FileUtils.getReducePic(SurveyDateSelectActivity.this, file_uri);
                        }
                    } else {
                        path = FileUtils.getPath(SurveyDateSelectActivity.this, result.getData().getData());
                        if (FileUtils.isImage(path)) {
                            path = FileUtils.getReducePic(SurveyDateSelectActivity.this, path);
                        }
                    }
                    // file_uri is cleared so a later result with no data URI cannot reuse an
                    // earlier camera path. In that case path stays empty and the existence check
                    // fails.
                    file_uri = "";
                    // New items enter with upload_status 0, meaning a local file that is not yet
                    // uploaded. A missing or empty path ends in the toast instead.
                    if (new File(path).exists()) {
                        pic_adapter.list.add(new DocImg().setPath(path).setUploadStatus(0));
                        pic_adapter.notifyDataSetChanged();
                    } else {
                        Utility.showToast("Problem while accessing file! Please select another!", true);
                    }
                }
            }
        });
        iv_add = findViewById(R.id.iv_add);
        iv_add.setOnClickListener(view -> {
            showPopupPopup(view, fileResultLauncher);
        });
        et_note = findViewById(R.id.et_note);
        vforeground = findViewById(R.id.vforeground);
        // Tapping the dimmed area closes the note sheet without copying the text.
        vforeground.setOnClickListener(view -> {
            bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_HIDDEN);
            vforeground.setVisibility(View.GONE);
        });
        bottomsheet_note = findViewById(R.id.bottomsheet_note);
        bottomSheetBehavior_note = BottomSheetBehavior.from(bottomsheet_note);
        bottomSheetBehavior_note.setHideable(true);
        bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_HIDDEN);
        // Saving the note only copies the text onto the question. The sheet hides 400 ms later,
        // after the keyboard close was requested.
        findViewById(R.id.btn_add_note).setOnClickListener(view -> {
            quesModel.questions.get(nques).note = et_note.getText().toString();
            vforeground.setVisibility(View.GONE);
            Utility.closeKeyBoard(SurveyDateSelectActivity.this);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            }, 400);
        });
        // Closing keeps the typed text in et_note, and Next still copies it to the question.
        findViewById(R.id.vclose_note).setOnClickListener(view -> {
            vforeground.setVisibility(View.GONE);
            Utility.closeKeyBoard(SurveyDateSelectActivity.this);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            }, 400);
        });
        // Keeps the overlay in step with the sheet when the user drags it closed or open.
        bottomSheetBehavior_note.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // React to state change
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    vforeground.setVisibility(View.GONE);
                }
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    vforeground.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }


        });
        iv_note = findViewById(R.id.iv_note);
        iv_note.setOnClickListener(view -> {
            bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_EXPANDED);
            vforeground.setVisibility(View.VISIBLE);
        });
        // A required note or a required photo swaps in a different icon to flag it.
        if (quesModel.questions.get(nques).isNote) {
            iv_note.setImageDrawable(getResources().getDrawable(R.drawable.pen_sign2));
        }
        if (quesModel.questions.get(nques).isPhotoRequired) {
            iv_add.setImageDrawable(getResources().getDrawable(R.drawable.ic_plus2));
        }
        setData();
        // Closes the keyboard half a second after creation. setData's setText calls also fire the
        // focus-moving watchers.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Utility.closeKeyBoard(SurveyDateSelectActivity.this);
                handler.removeCallbacks(this);
            }
        }, 500);
    }

    /**
     * Fills the fields for question nques in two passes. First, if the question is answered, from
     * the model: the yyyy-MM-dd answer, the note, and the comma-separated server file names turned
     * into URL items with status 2. Then from the local database: a saved entry overrides the
     * fields and rebuilds the attachment list. Failures in the database pass are printed and
     * ignored.
     */
    public void setData() {
        if (quesModel.questions.get(nques).isAnswered) {
            if (!TextUtils.isEmpty(quesModel.questions.get(nques).answer)) {
                String date = quesModel.questions.get(nques).answer;
                // The substring positions assume yyyy-MM-dd: "2024-03-07" gives day "07", month
                // "03", year "2024".
                et_date.setText(date.substring(8));
                et_month.setText(date.substring(5, 7));
                et_year.setText(date.substring(0, 4));
            }
            if (!TextUtils.isEmpty(quesModel.questions.get(nques).note)) {
                et_note.setText(quesModel.questions.get(nques).note);
            }
            // The list is cleared before it is rebuilt, so returning from a later step does not
            // duplicate attachments.
            pic_adapter.list.clear();
            if (!TextUtils.isEmpty(quesModel.questions.get(nques).images)) {
                String[] images = quesModel.questions.get(nques).images.split(",");
                for (int a = 0; a < images.length; a++) {
                    DocImg docImg = new DocImg();
                    // A server name becomes a full URL by prefixing quesModel.imgurl; for example
                    // "a.jpg" becomes imgurl + "a.jpg".
                    docImg.setFileUrl(quesModel.imgurl + images[a]);
                    docImg.setUploadStatus(2);
                    pic_adapter.list.add(docImg);
                    pic_adapter.notifyDataSetChanged();
                }
            }
        }
        try {
            MyDatabase db = new MyDatabase(this);
            HashMap<String, String> ans_map = db.getQuesAns("" + quesModel.form_id, quesModel.form_code,
                    "" + quesModel.project_id, "" + quesModel.workflow_id, "" + quesModel.stage_id,
                    "" + quesModel.substage_id, "" + quesModel.questions.get(nques).q_field_name);
            // A null map means nothing is saved offline for this question, and the model's values
            // stay.
            if (ans_map != null) {
                if (!TextUtils.isEmpty(ans_map.get("answer"))) {
                    String date = ans_map.get("answer");
                    // A locally saved answer uses the same yyyy-MM-dd cut as the model's answer
                    // above.
                    et_date.setText(date.substring(8));
                    et_month.setText(date.substring(5, 7));
                    et_year.setText(date.substring(0, 4));
                }
                if (!TextUtils.isEmpty(ans_map.get("note"))) {
                    et_note.setText(ans_map.get("note"));
                }
                // The local entry takes precedence. Server files from loaded_images are added
                // again, then each path in the unload_images JSON array becomes a status-0 item
                // that the next Next will upload.
                pic_adapter.list.clear();
                FileUtils.addServerFiles(pic_adapter.list, quesModel.imgurl, ans_map.get("loaded_images"));
                // A malformed value throws here and is caught below, after the answer, note and
                // server files are already set.
                JSONArray pending_images = new JSONArray(ans_map.get("unload_images"));
                for (int a = 0; a < pending_images.length(); a++) {
                    DocImg docImg = new DocImg();
                    docImg.setPath(pending_images.getString(a));
                    docImg.setUploadStatus(0);
                    pic_adapter.list.add(docImg);
                    pic_adapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The regex fixes the shape and ranges; after that, the day is checked against the month.
     * "31/4/2024" fails, "29/2/2024" passes because 2024 is a leap year, and "29/2/2023" fails.
     * Any text that does not fully match returns false.
     */
    public boolean isValidDate(String date) {

        Matcher matcher = pattern.matcher(date);

        if (matcher.matches()) {

            // Resetting and then calling find runs the match again from the start so its groups
            // can be read. matches() already proved the whole string fits.
            matcher.reset();

            if (matcher.find()) {

                String day = matcher.group(1);
                String month = matcher.group(2);
                int year = Integer.parseInt(matcher.group(3));

                // Both the single-digit and the zero-padded month forms are listed because the
                // regex allows either. "11" has no padded form.
                if (day.equals("31") && (month.equals("4") || month.equals("6") || month.equals("9") || month.equals("11") || month.equals("04") || month.equals("06") || month.equals("09"))) {
                    return false; // only 1,3,5,7,8,10,12 has 31 days
                } else if (month.equals("2") || month.equals("02")) {
                    //leap year
                    if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) {
                        return !day.equals("30") && !day.equals("31");
                    } else {
                        return !day.equals("29") && !day.equals("30") && !day.equals("31");
                    }
                } else {
                    return true;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Opens a Material date picker preset to today. On confirm it splits the chosen day into the
     * three fields.
     */
    public void selectDate(Context context, String minDate, String maxDate) {

        MaterialDatePicker datePicker = MaterialDatePicker.Builder.datePicker()
                .setTitleText("Select date")
                .setSelection(MaterialDatePicker.todayInUtcMilliseconds())
                .build();

        datePicker.addOnPositiveButtonClickListener(selection -> {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTimeInMillis((Long) selection);
            // The selection in epoch milliseconds is formatted as dd/MM/yyyy and cut at fixed
            // positions: "07/03/2024" gives 07, 03 and 2024.
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
            String date = format.format(calendar.getTime());
            et_date.setText(date.substring(0, 2));
            et_month.setText(date.substring(3, 5));
            et_year.setText(date.substring(6));
        });

        datePicker.show(getSupportFragmentManager(), "MATERIAL_DATE_PICKER");
    }

    /**
     * Shows a popup under the add icon with gallery and camera choices. Each choice dismisses the
     * popup and sends its result to the given launcher, which onCreate passes as
     * fileResultLauncher.
     */
    private void showPopupPopup(View v, ActivityResultLauncher<Intent> activityResultLauncher) {
        // inflate the layout of the popup window
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_file, null);
        View cv_gallery = popupView.findViewById(R.id.cv_gallery);
        View cv_cam = popupView.findViewById(R.id.cv_cam);
        cv_gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cam_popup.dismiss();
                selectFile(activityResultLauncher);
            }
        });
        cv_cam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cam_popup.dismiss();
                checkPermission(activityResultLauncher);
            }
        });
        // The final true makes the popup focusable, so it takes input while shown.
        cam_popup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        cam_popup.showAsDropDown(v, 0, 0);
    }

    /**
     * With camera permission granted, it gets the capture intent from FileUtils.cameraProcess and
     * stores its "filepath" extra in file_uri before launching; the result callback needs that
     * path. Without permission it only requests CAMERA with code 100 and does not launch the
     * camera in this call.
     */
    private void checkPermission(ActivityResultLauncher<Intent> activityResultLauncher) {
        try {
            int cameraPermissionStatus = ActivityCompat.checkSelfPermission(SurveyDateSelectActivity.this, android.Manifest.permission.CAMERA);

            if (cameraPermissionStatus == PackageManager.PERMISSION_GRANTED) {
                Intent intent = FileUtils.cameraProcess(SurveyDateSelectActivity.this);
                file_uri = intent.getStringExtra("filepath");
                activityResultLauncher.launch(intent);
            } else {
                ActivityCompat.requestPermissions(SurveyDateSelectActivity.this, new String[]{Manifest.permission.CAMERA}, 100);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a local attachment in another app, using the URI and MIME type from FileUtils and
     * granting read access to that URI. When no app can handle it, a toast asks the user to
     * install one.
     */
    public void openFile(File file) {

        try {
            Uri uri = FileUtils.getUri(this, file.getAbsolutePath());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The mime type tells Android which application can open the file
            intent.setDataAndType(uri, FileUtils.getMimeType(file.getPath()));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);

        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Utility.showToast("Download application to open this file.", true);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens the system content picker limited to openable documents.
     */
    public void selectFile(ActivityResultLauncher<Intent> activityResultLauncher) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

        String[] mimeTypes =
                {"image/*", "application/pdf", "application/msword", "text/*", "application/vnd.ms-excel"};

        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeTypes.length == 1 ? mimeTypes[0] : "*/*");
        if (mimeTypes.length > 0) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activityResultLauncher.launch(intent);
    }

    /**
     * Uploads attachments one at a time by recursing on pos. Items with status above 0 or with no
     * local path are skipped. Each successful upload moves on to pos + 1, and once pos passes the
     * end, saveData posts the answer. A failed or rejected upload stops the chain without posting;
     * pressing Next again skips the items already marked 1.
     */
    public void uploadDoc(Context context, ArrayList<DocImg> wh_list, int pos) {
        if (pos < wh_list.size()) {
            if (wh_list.get(pos).upload_status > 0 || TextUtils.isEmpty(wh_list.get(pos).path)) {
                uploadDoc(context, wh_list, pos + 1);
            } else {
                MultipartBody.Builder builder = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM);
                builder.addFormDataPart("token", AppPreference.getTokenKey(context));
                // The whole file is read into memory and sent as the "uploaded_file" part, using
                // the file's own name, next to the token part.
                builder.addFormDataPart("uploaded_file", new File(wh_list.get(pos).path).getName(),
                        RequestBody.create(MultipartBody.FORM, FileUtils.getBytes(wh_list.get(pos).path)));
                Process process = new Process(context);
                process.show();
                RequestBody multipartBody = builder.build();
                Call<ResponseBody> call = RetrofitClient.getInstance(context).create(GetRetrofitData.class).getPostBody(Urls.URL_FILE_UPLOAD, multipartBody);
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        process.hide();
                        try {
                            String res = response.body().string();
                            Log.e("tripfile", "response: " + res);
                            JSONObject jsonResponse = new JSONObject(res);
                            if (jsonResponse.getBoolean("status")) {
                                // This indexes pic_adapter.list with pos. Next filled wh_list from
                                // this list in the same order, so the positions line up.
                                pic_adapter.list.get(pos).upload_status = 1;
                                pic_adapter.list.get(pos).setResponseName(jsonResponse.getString("file_name"));
                                pic_adapter.notifyDataSetChanged();
                                // The server name is appended to the question's comma-separated
                                // images only when the string does not already contain it, so
                                // repeated chains do not add it twice.
                                if (TextUtils.isEmpty(quesModel.questions.get(nques).images)) {
                                    quesModel.questions.get(nques).images = pic_adapter.list.get(pos).response_name;
                                } else {
                                    if (!quesModel.questions.get(nques).images.contains(pic_adapter.list.get(pos).response_name)) {
                                        quesModel.questions.get(nques).images = quesModel.questions.get(nques).images + "," + pic_adapter.list.get(pos).response_name;
                                    }
                                }
                                uploadDoc(context, wh_list, pos + 1);
                            } else {
                                // A false status shows the server message and ends the chain at
                                // this item.
                                Utility.showToast(jsonResponse.getString("message"), false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Utility.showToast("There is issue while uploading images.", false);
                            pic_adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        process.hide();
                        Utility.showToast("There is issue while uploading images.", false);
                        pic_adapter.notifyDataSetChanged();
                    }
                });
            }
        } else {
            // Reached when every item is handled, including when the list is empty.
            pic_adapter.notifyDataSetChanged();
            saveData(context);
        }
    }

    /**
     * Builds the same request as the offline path and posts it as JSON. On a true status it marks
     * the question answered, launches the next screen and deletes any offline copy. The server
     * message is shown either way, and a network failure changes nothing, so Next can be pressed
     * again.
     */
    public void saveData(Context context) {
        JSONObject main_object = new JSONObject();
        try {
            String images = "";
            // Uploaded items use their server name; any other item is named from its file_url,
            // such as a server file that setData loaded.
            for (int a = 0; a < pic_adapter.list.size(); a++) {
                if (!TextUtils.isEmpty(pic_adapter.list.get(a).response_name)) {
                    if (TextUtils.isEmpty(images)) {
                        images = pic_adapter.list.get(a).response_name;
                    } else {
                        images = images + "," + pic_adapter.list.get(a).response_name;
                    }
                } else {
                    if (TextUtils.isEmpty(images)) {
                        images = FileUtils.getFileName(pic_adapter.list.get(a).file_url);
                    } else {
                        images = images + "," + FileUtils.getFileName(pic_adapter.list.get(a).file_url);
                    }
                }
            }

            JSONArray jsonArray = new JSONArray();

            main_object.put("token", AppPreference.getTokenKey(context));
            main_object.put("form_id", quesModel.form_id);
            main_object.put("project_id", quesModel.project_id);
            main_object.put("form_code", quesModel.form_code);
            main_object.put("workflow_id", quesModel.workflow_id);
            main_object.put("current_stage_id", quesModel.stage_id);
            main_object.put("current_substage_id", quesModel.substage_id);
            main_object.put("data", jsonArray);
            JSONObject jo = new JSONObject();
            jsonArray.put(jo);
            jo.put("ques_id", quesModel.questions.get(nques).q_field_name);
            jo.put("ques_type", quesModel.questions.get(nques).type);
            jo.put("answer", quesModel.questions.get(nques).answer);
            jo.put("note", quesModel.questions.get(nques).note);
            jo.put("images", images);

        } catch (Exception e) {
            e.printStackTrace();
            Utility.showToast("Something went wrong!\n" + e.getMessage(), false);
            // A failure while building the request stops here, before the progress view or any
            // request.
            return;
        }
        // the request holds the token, so only the answer data is logged
        Log.e("submit_req" + nques, " " + main_object.optJSONArray("data"));
        Process process = new Process(context);
        process.show();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody requestBody = RequestBody.create(JSON, main_object.toString());
        Call<ResponseBody> call = RetrofitClient.getInstance(context).create(GetRetrofitData.class).getPostBody(Urls.URL_SUBMIT, requestBody);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                process.hide();
                try {
                    String res = response.body().string();
                    Log.e("submit_response" + nques, ": " + res);
                    JSONObject jsonResponse = new JSONObject(res);
                    boolean status = jsonResponse.getBoolean("status");
                    if (status) {
                        // Navigation mirrors the offline path and the skip button: the next
                        // unanswered question in review mode, otherwise the next index, with -1
                        // leading to review.
                        quesModel.questions.get(nques).isAnswered = true;
                        int next = -1;
                        if (nques < quesModel.questions.size() - 1) {
                            if (quesModel.onReview) {
                                for (int a = nques + 1; a < quesModel.questions.size(); a++) {
                                    if (!quesModel.questions.get(a).isAnswered) {
                                        next = a;
                                        break;
                                    }
                                }
                            } else {
                                next = nques + 1;
                            }
                        }
                        if (next >= 0) {
                            Intent intent = C.getIntent(context, quesModel.questions.get(next).type);
                            intent.putExtra("ques_data", quesModel);
                            intent.putExtra("nques", next);
                            launcher.launch(intent);
                        } else {
                            Intent intent = new Intent(context, SurveySubmitReviewActivity.class);
                            intent.putExtra("ques_data", quesModel);
                            intent.putExtra("nques", next);
                            launcher.launch(intent);
                        }
                        // Removing the local copy after success means setData no longer overrides
                        // this question from the database.
                        MyDatabase db = new MyDatabase(SurveyDateSelectActivity.this);
                        db.deleteQuesAns("" + quesModel.form_id, quesModel.form_code,
                                "" + quesModel.project_id, "" + quesModel.workflow_id,
                                "" + quesModel.stage_id, "" + quesModel.substage_id,
                                "" + quesModel.questions.get(nques).q_field_name);
                    }
                    // Shown for both true and false status; on false nothing else changes.
                    Utility.showToast(jsonResponse.getString("message"), false);
                } catch (Exception e) {
                    e.printStackTrace();
                    Utility.showToast("Something went wrong!\n" + e.getMessage(), false);
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                process.hide();
                Utility.showToast("Something went wrong!\n" + t.getMessage(), false);
            }
        });
    }

    /**
     * Back returns the model the same way as the logo, including answers made in later steps.
     */
    @Override
    public void onBackPressed() {
        Intent mIntent = new Intent();
        mIntent.putExtra("ques_data", quesModel);
        setResult(RESULT_OK, mIntent);
        finish();
    }

    /**
     * Shows attachments as thumbnails in a horizontal row. upload_status drives the behaviour: 0
     * is a local file not yet uploaded, 1 is a local file uploaded in this session, and 2 is a
     * server file known only by URL. The activity reads and edits this list directly.
     */
    public class PicAdapter extends RecyclerView.Adapter<PicAdapter.MyViewHolder> {
        ArrayList<DocImg> list;

        public PicAdapter(ArrayList<DocImg> list) {
            this.list = list;
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView iv;
            View vclose;
            TextView tv_doc_name;

            public MyViewHolder(View itemView) {
                super(itemView);
                iv = itemView.findViewById(R.id.iv);
                vclose = itemView.findViewById(R.id.vclose);
                tv_doc_name = itemView.findViewById(R.id.tv_doc_name);
            }
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int pos) {

            // Recycling is off for each holder, so a view that showed a document name is never
            // rebound to an image with the old text still in place.
            holder.setIsRecyclable(false);
            final int position = pos;
            // Server files load from their URL: images through Glide, and other documents as a
            // placeholder plus the file name.
            if (list.get(position).upload_status == 2 && !TextUtils.isEmpty(list.get(position).file_url)) {
                if (FileUtils.isImage(list.get(position).file_url)) {
                    Glide.with(SurveyDateSelectActivity.this).load(list.get(position).file_url).into(holder.iv);
                } else {
                    holder.iv.setImageResource(R.drawable.doc_bg);
                    holder.tv_doc_name.setText(FileUtils.getFileName(list.get(position).file_url));
                }
            } else {
                // Local files are shown from their path: images through Glide, and other files by
                // name only.
                if (FileUtils.isImage(list.get(position).path)) {
                    Glide.with(SurveyDateSelectActivity.this).load(list.get(position).path).into(holder.iv);
                } else {
                    holder.tv_doc_name.setText(FileUtils.getFileName(list.get(position).path));
                }
            }
            holder.vclose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A local item not yet uploaded is removed. Its file is deleted only when
                    // FileUtils.isAppCopy returns true for its path, so other files stay on disk.
                    if (list.get(position).upload_status == 0) {
                        File file = new File(list.get(position).path);
                        list.remove(position);
                        notifyDataSetChanged();
                        try {
                            if (file.exists() && FileUtils.isAppCopy(SurveyDateSelectActivity.this, file.getPath())) {
                                file.delete();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // An uploaded or server item also has its name taken out of the question's
                        // images string, so later saves and reloads leave it out.
                        quesModel.questions.get(nques).images = FileUtils.removeFileName(quesModel.questions.get(nques).images, list.get(position));
                        list.remove(position);
                        notifyDataSetChanged();
                    }

                }
            });
            holder.iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only local items open in a viewer, because server items (status 2) are known
                    // only by URL and have no path.
                    if (list.get(position).upload_status != 2) {
                        openFile(new File(list.get(position).path));
                    }
                }
            });
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent,
                                               int viewType) {

            // Each thumbnail uses item_doc_thumb, attached to the RecyclerView's layout params but
            // not added to it here.
            View view = LayoutInflater.from(SurveyDateSelectActivity.this)
                    .inflate(R.layout.item_doc_thumb, parent, false);
            return new MyViewHolder(view);
        }
    }
}
