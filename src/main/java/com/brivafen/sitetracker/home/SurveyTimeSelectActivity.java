/*
 * Collects a 12-hour time answer for one question of a multi-step survey, along with an optional
 * note and attached photos or files, and then moves on to the next question screen. The shared
 * QuesModel arrives in the intent together with the index nques. It is edited in place, passed
 * forward to each next screen and handed back to the caller on return. Pressing next validates the
 * fields. When online, uploadDoc uploads each pending attachment one by one and then saveData
 * posts the answer. When offline, the answer and the pending file paths are stored in the local
 * database. setData fills the fields from the model and from any saved offline record, and runs
 * again whenever a launched screen returns.
 */
package com.brivafen.sitetracker.home;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;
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
import java.util.ArrayList;
import java.util.HashMap;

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
 * Each instance shows exactly one question, the one at index nques of quesModel.questions, and
 * edits only that entry; other questions are touched only to read their answered flag and type
 * when choosing the next screen.
 */
public class SurveyTimeSelectActivity extends BaseActivity {

    String TAG = "ReminderActivity";
    /**
     * Survey model shared across the question screens and put into every intent it launches or
     * returns; it is replaced by the copy a returning screen hands back, so all answer state for
     * the flow lives here.
     */
    QuesModel quesModel;
    /**
     * Index of the question shown, read from the "nques" extra with -1 when absent; every handler
     * uses it to index questions, so the caller must pass a valid index.
     */
    int nques;
    TextView tv_step, tv_ques;
    /**
     * Hour, minute and AM/PM parts of the time; next joins them with ":" and " " and checks the
     * result against a single pattern.
     */
    EditText et_hh, et_mm, et_ap;
    /**
     * Opens the next question or the review screen; its result callback takes back the returned
     * model and refills this screen's fields.
     */
    ActivityResultLauncher<Intent> launcher;
    RecyclerView rv_pic;
    PicAdapter pic_adapter;
    PopupWindow cam_popup;
    /**
     * Target path the camera intent will write to. It is set just before the camera is launched
     * and read when the result comes back without a data Uri; empty means no camera capture is
     * waiting.
     */
    String file_uri = "";
    /**
     * Receives both gallery picks and camera captures, telling them apart by whether the result
     * carries a data Uri.
     */
    ActivityResultLauncher<Intent> fileResultLauncher;
    ImageView iv_add, iv_note;
    EditText et_note;
    View vforeground;
    /**
     * Bottom sheet holding et_note; vforeground is the overlay shown behind it while it is open
     * and hides it when tapped.
     */
    CoordinatorLayout bottomsheet_note;
    BottomSheetBehavior bottomSheetBehavior_note;

    TextView tv_order_id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_timeselect);

        // The caller must supply the model under "ques_data" and the index under "nques"; the
        // lines below read from the model at once.
        quesModel = (QuesModel) getIntent().getSerializableExtra("ques_data");
        nques = getIntent().getIntExtra("nques", -1);
        tv_step = findViewById(R.id.tv_step);
        tv_ques = findViewById(R.id.tv_ques);
        tv_order_id = findViewById(R.id.tv_order_id);

        tv_order_id.setText(quesModel.WorkId);

        // The label is one-based, so nques 0 out of 5 questions shows "Step 1 of 5".
        tv_step.setText("Step " + (nques + 1) + " of " + quesModel.questions.size());
        tv_ques.setText(quesModel.questions.get(nques).ques);

        et_hh = findViewById(R.id.et_hh);
        et_mm = findViewById(R.id.et_mm);
        et_ap = findViewById(R.id.et_ap);

        // Registered during onCreate, as the Activity Result API requires registration before the
        // activity starts.
        launcher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // The next screen hands back the model in "ques_data", with the answers
                        // given there.
                        if (result.getData() != null && result.getData().hasExtra("ques_data")) {
                            quesModel = (QuesModel) result.getData().getSerializableExtra("ques_data");
                        }
                        setData();
                    }
                }
        );

        // The logo returns the current model with RESULT_OK, the same as the back button, so the
        // caller gets any answers made here and on later screens.
        findViewById(R.id.iv_logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                Intent mIntent = new Intent();
                mIntent.putExtra("ques_data", quesModel);
                setResult(RESULT_OK, mIntent);
                finish();
            }
        });

        findViewById(R.id.btn_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {

                // Only optional questions can be skipped. Skipping saves nothing for this question
                // and leaves it unanswered, then chooses the next screen with the same rule used
                // after a successful answer.
                if (!quesModel.questions.get(nques).isRequired) {
                    int next = -1;
                    // On the last question next stays -1. In review mode the first unanswered
                    // later question is chosen; otherwise it is simply the following one. For
                    // example, with 5 questions, nques 1, onReview set and questions 2 and 3
                    // answered, next becomes 4.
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

                    // -1 means no later question qualified, so the submit review screen opens
                    // instead, still receiving nques -1.
                    if (next >= 0) {
                        // C.getIntent chooses the screen class from the next question's type, so
                        // each question type opens its own screen.
                        Intent intent = C.getIntent(SurveyTimeSelectActivity.this, quesModel.questions.get(next).type);
                        intent.putExtra("ques_data", quesModel);
                        intent.putExtra("nques", next);
                        launcher.launch(intent);
                    } else {
                        Intent intent = new Intent(SurveyTimeSelectActivity.this, SurveySubmitReviewActivity.class);
                        intent.putExtra("ques_data", quesModel);
                        intent.putExtra("nques", next);
                        launcher.launch(intent);
                    }
                } else {
                    Utility.showToast("Can't skip, Question is required!", false);
                }
            }
        });

        findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                // The note is copied into the model before any check, so it is kept even when
                // validation fails below.
                quesModel.questions.get(nques).note = et_note.getText().toString();
                // The fields hold a 12-hour time: a two-digit hour from 01 to 12, a two-digit
                // minute from 00 to 59 and AM or PM, so "12:59 PM" passes and "00:30", "13:00" or
                // "10:75" fail.
                if ((et_hh.getText().toString() + ":" + et_mm.getText().toString() + " " + et_ap.getText().toString()).matches("(0[1-9]|1[0-2]):[0-5][0-9] [AP]M")) {
                    // Photo and note requirements are checked only after the time is valid, and at
                    // most one toast is shown per press.
                    if (quesModel.questions.get(nques).isPhotoRequired && pic_adapter.list.isEmpty()) {
                        Utility.showToast("Photo/File required!", false);
                    } else if (quesModel.questions.get(nques).isNote && TextUtils.isEmpty(et_note.getText().toString())) {
                        Utility.showToast("Note required!", false);
                    } else {
                        // The answer is stored in 24-hour form: "07:30 PM" is reformatted from the
                        // pattern hh:mm aa to HH:mm, giving "19:30".
                        quesModel.questions.get(nques).answer = Utility.convertDate(et_hh.getText().toString() + ":" + et_mm.getText().toString() + " " + et_ap.getText().toString(), "hh:mm aa", "HH:mm");
                        // docimg_list is rebuilt from the adapter's items; addAll copies the
                        // references, so upload results later set on adapter items also show
                        // through the model.
                        quesModel.questions.get(nques).docimg_list.clear();
                        quesModel.questions.get(nques).docimg_list.addAll(pic_adapter.list);
                        if (Utility.isNetworkAvailable(SurveyTimeSelectActivity.this)) {
                            // Starts the upload chain at index 0. The chain ends in saveData,
                            // which posts the answer and moves on only when the server accepts it.
                            uploadDoc(SurveyTimeSelectActivity.this, quesModel.questions.get(nques).docimg_list, 0);
                        } else {
                            MyDatabase db = new MyDatabase(SurveyTimeSelectActivity.this);
                            JSONObject main_object = new JSONObject();
                            try {

                                JSONArray pending_images = new JSONArray();

                                // Builds a comma list of names already on the server: the upload
                                // name when one is set, otherwise the name FileUtils.getFileName
                                // gives for the server URL. Two items named "a.jpg" and "b.pdf"
                                // give "a.jpg,b.pdf".
                                String images = "";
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
                                    } else {
                                        // Items with neither name are local files. Only those
                                        // still on disk and with status 0 are kept as pending
                                        // paths, to be uploaded later.
                                        if(new File(pic_adapter.list.get(a).path).exists()) {
                                            if(pic_adapter.list.get(a).upload_status==0) {
                                                pending_images.put(pic_adapter.list.get(a).path);
                                            }
                                        }
                                    }
                                }
                                JSONArray jsonArray = new JSONArray();

                                // The same request body that saveData builds when online, stored
                                // whole so it can be sent later.
                                main_object.put("token", AppPreference.getTokenKey(SurveyTimeSelectActivity.this));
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
                                jo.put("images",images);

                                // The record is keyed by form id, form code, project, workflow,
                                // stage, substage and question field name, the same keys that
                                // setData reads with and that saveData deletes with after a
                                // successful submit.
                                db.saveQuesAns(quesModel.form_id+"",quesModel.form_code,quesModel.project_id+"",quesModel.workflow_id+"",quesModel.stage_id+""
                                        ,quesModel.substage_id+"",quesModel.questions.get(nques).q_field_name+"",quesModel.questions.get(nques).type+""
                                        ,quesModel.questions.get(nques).answer+""
                                        ,quesModel.questions.get(nques).note+""
                                        ,main_object.toString(),pending_images.toString(),images
                                );
                                Utility.showToast("Network not available!\nDont worry, Data saved to local\nYou can submit latter", true);

                                // Offline, the question counts as answered locally, and the flow
                                // continues as it would after a successful submit.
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
                                    Intent intent = C.getIntent(SurveyTimeSelectActivity.this, quesModel.questions.get(next).type);
                                    intent.putExtra("ques_data", quesModel);
                                    intent.putExtra("nques", next);
                                    launcher.launch(intent);
                                } else {
                                    Intent intent = new Intent(SurveyTimeSelectActivity.this, SurveySubmitReviewActivity.class);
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
                    Utility.showToast("Invalid time", false);
                }
            }
        });

        findViewById(R.id.btn_curr_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                // Utility.getDate is given the pattern hh:mm:aa, so the parts sit at fixed
                // positions: characters 0–1 are the hour, 3–4 the minute and 6 onward AM or PM.
                // "09:41:PM" splits into "09", "41" and "PM".
                String time = Utility.getDate("hh:mm:aa");
                et_hh.setText(time.substring(0, 2));
                et_mm.setText(time.substring(3, 5));
                et_ap.setText(time.substring(6));
            }
        });

        findViewById(R.id.iv_calender).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                // The picker opens at 12:10 in 12-hour display; nothing in the fields changes
                // unless the positive button is pressed.
                MaterialTimePicker materialTimePicker = new MaterialTimePicker.Builder()
                        .setTitleText("SELECT YOUR TIMING")
                        .setHour(12)
                        .setMinute(10)
                        .setTimeFormat(TimeFormat.CLOCK_12H)
                        .build();


                materialTimePicker.addOnPositiveButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // MaterialTimePicker reports the hour in 24-hour form, 0 to 23, whatever
                        // display format is used.
                        int selectedHour = materialTimePicker.getHour();
                        int selectedMinute = materialTimePicker.getMinute();


                        // Pads to two digits so that the HH:mm pattern parses, turning 9 into "09"
                        // and 0 into "00".
                        String hr = ((selectedHour < 10) ? "0" : "") + selectedHour;
                        String minute = ((selectedMinute < 10) ? "0" : "") + selectedMinute;

                        // Converts to the same hh:mm:aa layout the fields are split from: hour 0,
                        // minute 10 gives "00:10" and then "12:10:AM"; hour 13, minute 5 gives
                        // "01:05:PM".
                        String time = Utility.convertDate(hr + ":" + minute, "HH:mm", "hh:mm:aa");
                        et_hh.setText(time.substring(0, 2));
                        et_mm.setText(time.substring(3, 5));
                        et_ap.setText(time.substring(6));

                    }
                });

                materialTimePicker.show(getSupportFragmentManager(), "MainActivity");
            }
        });

        rv_pic = findViewById(R.id.rv_pic);
        // Horizontal strip of attachment thumbnails, one per DocImg.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rv_pic.setLayoutManager(layoutManager);
        // The adapter's list is the single live list of attachments; picks, deletions, setData and
        // the upload chain all change pic_adapter.list directly.
        pic_adapter = new PicAdapter(new ArrayList<>());
        rv_pic.setAdapter(pic_adapter);
        pic_adapter.notifyDataSetChanged();
        rv_pic.setHasFixedSize(false);
        rv_pic.setNestedScrollingEnabled(true);

        fileResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Cancelled or failed picks are ignored.
                        if (result.getResultCode() == RESULT_OK) {
                            String path = "";
                            // A gallery pick returns a content Uri that is resolved to a file
                            // path, and images are replaced by the reduced copy
                            // FileUtils.getReducePic returns. A camera capture with no Uri falls
                            // back to the path kept in file_uri before launch, which is also
                            // reduced.
                            if (result.getData() != null && result.getData().getData() != null) {
                                path = FileUtils.getPath(SurveyTimeSelectActivity.this, result.getData().getData());
                                if (FileUtils.isImage(path)) {
                                    path = FileUtils.getReducePic(SurveyTimeSelectActivity.this, path);
                                }
                            } else if (!TextUtils.isEmpty(file_uri)) {
                                path = FileUtils.getReducePic(SurveyTimeSelectActivity.this, file_uri);
                            }
                            // Cleared after use, so a later result does not pick up this camera
                            // path.
                            file_uri = "";
                            // Only a path that exists on disk is added, as a status 0 item waiting
                            // for upload; otherwise a toast asks for another file.
                            if (new File(path).exists()) {
                                DocImg whDocImg = new DocImg();
                                whDocImg.setPath(path).setUploadStatus(0);
                                pic_adapter.list.add(whDocImg);
                                pic_adapter.notifyDataSetChanged();
                            } else {
                                Utility.showToast("Problem while accessing file! Please select another!", true);
                            }
                        }
                    }
                }
        );

        iv_add = findViewById(R.id.iv_add);
        iv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                // The popup's two choices both deliver their result to fileResultLauncher.
                showPopupPopup(v, fileResultLauncher);
            }
        });

        et_note = findViewById(R.id.et_note);

        // The overlay covers the screen while the note sheet is open; tapping it hides both the
        // sheet and itself.
        vforeground = findViewById(R.id.vforeground);
        vforeground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_HIDDEN);
                vforeground.setVisibility(View.GONE);
            }
        });

        bottomsheet_note = findViewById(R.id.bottomsheet_note);
        bottomSheetBehavior_note = BottomSheetBehavior.from(bottomsheet_note);
        bottomSheetBehavior_note.setHideable(true);
        // The sheet starts hidden and can be hidden again later, because hideable is set first.
        bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_HIDDEN);
        findViewById(R.id.btn_add_note).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Add note copies the text into the model right away, before hiding the keyboard
                // and the sheet.
                quesModel.questions.get(nques).note = et_note.getText().toString();
                vforeground.setVisibility(View.GONE);
                Utility.closeKeyBoard(SurveyTimeSelectActivity.this);
                // The sheet is hidden 400 ms after the keyboard close call rather than in the same
                // step.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_HIDDEN);
                    }
                }, 400);
            }
        });

        findViewById(R.id.vclose_note).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close hides the sheet without copying the note into the model; the text stays in
                // et_note, and next still reads it from there.
                vforeground.setVisibility(View.GONE);
                Utility.closeKeyBoard(SurveyTimeSelectActivity.this);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_HIDDEN);
                    }
                }, 400);
            }
        });

        // Keeps the overlay in step with the sheet's settled state, including when the sheet is
        // dragged shut or open by hand.
        bottomSheetBehavior_note.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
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
        iv_note.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_EXPANDED);
                vforeground.setVisibility(View.VISIBLE);
            }
        });

        // Swaps the icons to mark that a note or a photo is required for this question.
        if (quesModel.questions.get(nques).isNote) {
            iv_note.setImageDrawable(getResources().getDrawable(R.drawable.pen_sign2));
        }

        if (quesModel.questions.get(nques).isPhotoRequired) {
            iv_add.setImageDrawable(getResources().getDrawable(R.drawable.ic_plus2));
        }
        // First fill of the fields from the model and any offline record.
        setData();
        Handler handler = new Handler();
        // Closes the keyboard 500 ms after creation, then removes its own callback from the
        // handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Utility.closeKeyBoard(SurveyTimeSelectActivity.this);
                handler.removeCallbacks(this);
            }
        }, 500);
    }

    /**
     * This method is also called when a launched next-question screen returns. Both branches clear
     * the list before filling it, so the thumbnails are not added again on each return.
     */
    public void setData() {

        // The model's saved answer is applied first; any offline record read below then overwrites
        // the fields and the list, so unsent local data takes precedence.
        if (quesModel.questions.get(nques).isAnswered) {
            if (!TextUtils.isEmpty(quesModel.questions.get(nques).answer)) {
                String time = quesModel.questions.get(nques).answer;
                // The answer is kept as HH:mm. "14:05" becomes "02:05:PM", which is then split at
                // positions 0–2, 3–5 and 6 onward into the three fields.
                time = Utility.convertDate(time, "HH:mm", "hh:mm:aa");
                et_hh.setText(time.substring(0, 2));
                et_mm.setText(time.substring(3, 5));
                et_ap.setText(time.substring(6));
            }
            if (!TextUtils.isEmpty(quesModel.questions.get(nques).note)) {
                et_note.setText(quesModel.questions.get(nques).note);
            }
            pic_adapter.list.clear();
            // images holds comma-separated server names, and each becomes a status 2 item whose
            // URL is imgurl followed by the name.
            if (!TextUtils.isEmpty(quesModel.questions.get(nques).images)) {
                String[] images = quesModel.questions.get(nques).images.split(",");
                for (int a = 0; a < images.length; a++) {
                    DocImg docImg = new DocImg();
                    docImg.setFileUrl(quesModel.imgurl + images[a]);
                    docImg.setUploadStatus(2);
                    pic_adapter.list.add(docImg);
                    pic_adapter.notifyDataSetChanged();
                }
            }
        }

        // Any failure here, including a malformed JSON array of pending paths, is only logged, and
        // the fields stay as filled above.
        try {
            MyDatabase db = new MyDatabase(this);
            HashMap<String, String> ans_map = db.getQuesAns("" + quesModel.form_id, quesModel.form_code, "" + quesModel.project_id, "" + quesModel.workflow_id, "" + quesModel.stage_id
                    , "" + quesModel.substage_id, "" + quesModel.questions.get(nques).q_field_name);
            // A null map means no offline record exists for this question.
            if (ans_map != null) {
                if (!TextUtils.isEmpty(ans_map.get("answer"))) {
                    String time = ans_map.get("answer");
                    time = Utility.convertDate(time, "HH:mm", "hh:mm:aa");
                    et_hh.setText(time.substring(0, 2));
                    et_mm.setText(time.substring(3, 5));
                    et_ap.setText(time.substring(6));
                }
                if (!TextUtils.isEmpty(ans_map.get("note"))) {
                    et_note.setText(ans_map.get("note"));
                }
                // A saved offline record replaces the list with the server files it kept in
                // "loaded_images" and its pending local files.
                pic_adapter.list.clear();
                FileUtils.addServerFiles(pic_adapter.list, quesModel.imgurl, ans_map.get("loaded_images"));
                // unload_images is the JSON array of local paths stored by the offline branch of
                // next; each path comes back as a status 0 item, so it is uploaded on the next
                // online submit.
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
     * Shows a two-choice dropdown under the tapped view. The click handlers dismiss cam_popup
     * through the field, which is assigned below before any click can occur.
     */
    private void showPopupPopup(View v, ActivityResultLauncher<Intent> activityResultLauncher) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.popup_file, null);
        View cv_gallery = view.findViewById(R.id.cv_gallery);
        View cv_cam = view.findViewById(R.id.cv_cam);
        cv_gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cam_popup.dismiss();
                // The gallery choice opens the system file picker.
                selectFile(activityResultLauncher);
            }
        });
        cv_cam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cam_popup.dismiss();
                // The camera choice goes through the permission check before any camera intent is
                // launched.
                checkPermission(activityResultLauncher);
            }
        });
        int width = WindowManager.LayoutParams.WRAP_CONTENT;
        int height = WindowManager.LayoutParams.WRAP_CONTENT;
        // A focusable popup sized to its content, anchored with no offset.
        cam_popup = new PopupWindow(view, width, height, true);
        cam_popup.showAsDropDown(v, 0, 0);
    }

    /**
     * When the camera permission is already granted, the camera is launched at once. Otherwise the
     * method only requests the permission with request code 100 and launches nothing.
     */
    private void checkPermission(ActivityResultLauncher<Intent> activityResultLauncher) {
        try {
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                Intent intent = FileUtils.cameraProcess(this);
                // The camera intent carries its target path in the "filepath" extra; it is stored
                // in file_uri before launch so the result callback can find the file.
                file_uri = intent.getStringExtra("filepath");
                activityResultLauncher.launch(intent);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA}, 100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a local file in another app through the content Uri FileUtils.getUri builds, granting
     * read access. With no app for the MIME type, a toast asks the user to install one.
     */
    public void openFile(File file) {
        try {
            Uri uri = FileUtils.getUri(this, file.getAbsolutePath());
            Intent intent = new Intent(Intent.ACTION_VIEW);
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

    public void selectFile(ActivityResultLauncher<Intent> activityResultLauncher) {
        // CATEGORY_OPENABLE limits the picker to content that can be opened as a stream.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        String[] mimeTypes = {"image/*", "application/pdf", "application/msword", "text/*", "application/vnd.ms-excel"};

        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeTypes.length == 1 ? mimeTypes[0] : "*/*");
        if (mimeTypes.length > 0) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activityResultLauncher.launch(intent);
    }

    /**
     * Uploads attachments one at a time by recursion: each call handles index pos, and the next
     * call is made from the response callback, so uploads run in order and never overlap. Items
     * with status above 0 or with no local path are skipped. A refusal, a bad response or a
     * failure stops the chain without calling saveData; reaching the end calls saveData. For
     * example, [uploaded, local, local] uploads index 1, then index 2, then submits.
     */
    public void uploadDoc(Context context, ArrayList<DocImg> wh_list, int pos) {
        if (pos < wh_list.size()) {

            if (wh_list.get(pos).upload_status <= 0 && !TextUtils.isEmpty(wh_list.get(pos).path)) {

                // A multipart form with the token and the file's bytes under "uploaded_file",
                // keeping the local file name.
                MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                builder.addFormDataPart("token", AppPreference.getTokenKey(context));
                builder.addFormDataPart("uploaded_file", new File(wh_list.get(pos).path).getName(),
                        RequestBody.create(MultipartBody.FORM, FileUtils.getBytes(wh_list.get(pos).path)));
                // A progress dialog is shown for each upload and hidden in both callbacks.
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
                                // Updates pic_adapter.list at the same pos; it holds the same
                                // objects in the same order as wh_list, because docimg_list was
                                // filled from it just before the chain began.
                                pic_adapter.list.get(pos).upload_status = 1;
                                pic_adapter.list.get(pos).setResponseName(jsonResponse.getString("file_name"));
                                pic_adapter.notifyDataSetChanged();
                                // Appends the returned server name to the question's comma list of
                                // images unless the list already contains it.
                                if (TextUtils.isEmpty(quesModel.questions.get(nques).images)) {
                                    quesModel.questions.get(nques).images = pic_adapter.list.get(pos).response_name;
                                } else {
                                    if (!quesModel.questions.get(nques).images.contains(pic_adapter.list.get(pos).response_name)) {
                                        quesModel.questions.get(nques).images = quesModel.questions.get(nques).images + "," + pic_adapter.list.get(pos).response_name;
                                    }
                                }
                                uploadDoc(context, wh_list, pos + 1);
                            } else {
                                // On a false status the server's message is shown and the chain
                                // stops here.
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

            } else {
                // Already uploaded items, server files and items with no path move straight on to
                // the next index without a request.
                uploadDoc(context, wh_list, pos + 1);
            }

        } else {
            pic_adapter.notifyDataSetChanged();
            // Every item has been handled, so the answer can now be posted.
            saveData(context);
        }
    }

    /**
     * Posts this question's answer as JSON to the submit URL. On a true status it marks the
     * question answered, opens the next screen and deletes any offline record for the question.
     * The server's message is shown in either case.
     */
    public void saveData(Context context) {
        JSONObject main_object = new JSONObject();
        try {
            JSONArray img_list = new JSONArray();
            String images = "";
            // Builds the comma list of attachment names: the upload name where one is set,
            // otherwise the name taken from the item's server URL. By now the chain has given
            // every local item with a path its upload name.
            for (int a = 0; a < pic_adapter.list.size(); a++) {
                if (!TextUtils.isEmpty(pic_adapter.list.get(a).response_name)) {
                    img_list.put(pic_adapter.list.get(a).response_name);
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
            return;
        }
        Log.e("submit_req" + nques, " " + main_object.toString());
        Process process = new Process(context);
        process.show();
        // The body is sent as UTF-8 JSON, with one entry in "data" for this question.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), main_object.toString());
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
                        // The answered flag is set only after the server accepts the answer; the
                        // next screen is then chosen with the same rule used by skip.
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

                        // The offline record is removed once the server holds the answer, so
                        // setData no longer reloads it over the model.
                        MyDatabase db = new MyDatabase(SurveyTimeSelectActivity.this);
                        db.deleteQuesAns(""+quesModel.form_id,quesModel.form_code,""+quesModel.project_id,""+quesModel.workflow_id,""+quesModel.stage_id,""+quesModel.substage_id,""+quesModel.questions.get(nques).q_field_name);

                    }
                    // Shown after a success as well as a refusal; on a refusal the user stays on
                    // this question.
                    Utility.showToast(jsonResponse.getString("message"), false);
                } catch (Exception e) {
                    e.printStackTrace();
                    Utility.showToast("Something went wrong!\n" + e.getMessage(), false);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure leaves the question unanswered and the screen unchanged.
                process.hide();
                Utility.showToast("Something went wrong!\n" + t.getMessage(), false);
            }
        });
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("ques_data", quesModel);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Adapter over the attachment list. upload_status 0 is a local file not yet uploaded, 1 is a
     * file uploaded from this screen with a server name, and 2 is a server file shown by URL.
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

        @Override
        public void onBindViewHolder(MyViewHolder holder, int pos) {
            // Holders are marked as not recyclable, so each bind fills a fresh view and no image
            // or name carries over from an earlier item.
            holder.setIsRecyclable(false);
            // The listeners below capture this position; every list change calls
            // notifyDataSetChanged, which rebinds all items with their new positions.
            int position = pos;
            // Server items load from their URL, showing the image or, for other files, a document
            // placeholder with the file name.
            if (list.get(position).upload_status == 2 && !TextUtils.isEmpty(list.get(position).file_url)) {
                if (FileUtils.isImage(list.get(position).file_url)) {
                    Glide.with(SurveyTimeSelectActivity.this).load(list.get(position).file_url).into(holder.iv);
                } else {
                    holder.iv.setImageResource(R.drawable.doc_bg);
                    holder.tv_doc_name.setText(FileUtils.getFileName(list.get(position).file_url));
                }
            } else {
                // Local items load from their path; non-image files show only their name.
                if (FileUtils.isImage(list.get(position).path)) {
                    Glide.with(SurveyTimeSelectActivity.this).load(list.get(position).path).into(holder.iv);
                } else {
                    holder.tv_doc_name.setText(FileUtils.getFileName(list.get(position).path));
                }
            }
            holder.vclose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Status 0 items are local-only, so the local file is deleted along with the
                    // item when it is the app's own copy in the cache folder. Other items have
                    // their name taken out of the comma list as a whole entry.
                    if (list.get(position).upload_status == 0) {
                        File file = new File(list.get(position).path);
                        list.remove(position);
                        notifyDataSetChanged();
                        try {
                            if (file.exists() && FileUtils.isAppCopy(SurveyTimeSelectActivity.this, file.getPath())) {
                                file.delete();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        quesModel.questions.get(nques).images = FileUtils.removeFileName(quesModel.questions.get(nques).images, list.get(position));
                        list.remove(position);
                        notifyDataSetChanged();
                    }
                }
            });

            holder.iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Status 2 items have no local path, so tapping them does nothing.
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
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each item uses the thumbnail layout, with an image, a close control and a name
            // label.
            View view = LayoutInflater.from(SurveyTimeSelectActivity.this).inflate(R.layout.item_doc_thumb, parent, false);
            return new MyViewHolder(view);
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView iv;
            View vclose;
            TextView tv_doc_name;

            /**
             * Looks up the three child views once per holder for the bind step.
             */
            public MyViewHolder(View itemView) {
                super(itemView);
                iv = itemView.findViewById(R.id.iv);
                vclose = itemView.findViewById(R.id.vclose);
                tv_doc_name = itemView.findViewById(R.id.tv_doc_name);
            }
        }
    }
}
