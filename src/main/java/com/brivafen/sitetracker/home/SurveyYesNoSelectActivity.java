/*
 * Shows one yes/no question of a multi-step survey, lets the user attach photos or files and write
 * a note, and records the answer. The question model and its index arrive in the intent, and
 * setData fills the screen from the model and from any answer saved locally. When online, tapping
 * Yes or No starts uploadDoc, which uploads each pending local file in turn and then calls
 * saveData to post the answer; only a successful post moves on to the next screen. When offline,
 * the answer is saved to MyDatabase and the app moves on at once. pic_adapter.list is the one
 * attachment list shared by the buttons, the upload chain, saveData and the adapter's remove
 * buttons.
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

public class SurveyYesNoSelectActivity extends BaseActivity {

    String TAG = "ReminderActivity";

    ImageView iv_add, iv_note;
    EditText et_note;

    RecyclerView rv_pic;
    PicAdapter pic_adapter;

    /**
     * Shared survey model, replaced whenever the next screen returns its own copy; nques indexes
     * quesModel.questions everywhere in this class and is shown 1-based in the step label.
     */
    QuesModel quesModel;
    int nques;
    TextView tv_step, tv_ques, tv_ans, tv_order_id;
    View ll_ans;

    /**
     * launcher opens the next question or the review screen and receives the updated model back;
     * fileResultLauncher receives both gallery picks and camera shots.
     */
    ActivityResultLauncher<Intent> launcher, fileResultLauncher;

    BottomSheetBehavior bottomSheetBehavior_note;
    CoordinatorLayout bottomsheet_note;

    View vforeground;
    /**
     * Kept as a field so the gallery and camera click listeners inside the popup can dismiss the
     * window that created them.
     */
    PopupWindow cam_popup;
    /**
     * Camera output path, set in checkPermission just before the camera is launched and read and
     * cleared in the fileResultLauncher callback, since a camera result carries no data URI.
     */
    String file_uri = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_survey_yes_no_select);

        // Serializable extras are copied, so edits made here reach the caller only through the
        // result intent built in onBackPressed or the logo tap.
        quesModel = (QuesModel) getIntent().getSerializableExtra("ques_data");
        nques = getIntent().getIntExtra("nques", -1);

        tv_step = findViewById(R.id.tv_step);
        tv_ques = findViewById(R.id.tv_ques);
        tv_order_id = findViewById(R.id.tv_order_id);
        tv_order_id.setText(quesModel.WorkId);
        // For example, nques 0 with five questions shows "Step 1 of 5".
        tv_step.setText("Step " + (nques + 1) + " of " + quesModel.questions.size());
        tv_ques.setText(quesModel.questions.get(nques).ques);

        ll_ans = findViewById(R.id.ll_ans);
        tv_ans = findViewById(R.id.tv_ans);

        // Runs when the next question's screen returns. The model it hands back in "ques_data", with
        // the answers given there, replaces this one, and setData() reloads this question, because
        // the answer may have been saved to the local database in the meantime.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // If the returning screen sends no data, the current model is kept, but setData
                // still runs.
                if (result.getData() != null && result.getData().hasExtra("ques_data"))
                    quesModel = (QuesModel) result.getData().getSerializableExtra("ques_data");
                setData();
            }
        });

        // Always returns RESULT_OK with the model so the caller refreshes, the same as the back
        // button.
        findViewById(R.id.iv_logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent();
                mIntent.putExtra("ques_data", quesModel);
                setResult(RESULT_OK, mIntent);
                finish();
            }
        });

        findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both rules must pass before an answer is taken: a required photo needs at least
                // one item in the list, and a required note needs text in the note field. The note
                // field is copied into the question first, so the checked note is the one sent.
                quesModel.questions.get(nques).note = et_note.getText().toString();
                // For example, if isPhotoRequired is true and no attachment was added, the
                // "Photo/File required!" toast is shown and nothing is recorded.
                if (!quesModel.questions.get(nques).isPhotoRequired || !pic_adapter.list.isEmpty()) {
                    if (!quesModel.questions.get(nques).isNote || !TextUtils.isEmpty(et_note.getText().toString())) {
                        ll_ans.setVisibility(View.VISIBLE);
                        tv_ans.setText("Yes");
                        quesModel.questions.get(nques).answer = "Yes";
                        // The question's list is refilled with the adapter's items in the same
                        // order, so each index uploadDoc uses also points to the matching item in
                        // pic_adapter.list.
                        quesModel.questions.get(nques).docimg_list.clear();
                        quesModel.questions.get(nques).docimg_list.addAll(pic_adapter.list);
                        // Online path: the answer is sent only at the end of the upload chain, in
                        // saveData, and navigation waits for the server's reply.
                        if (Utility.isNetworkAvailable(SurveyYesNoSelectActivity.this)) {
                            uploadDoc(SurveyYesNoSelectActivity.this, quesModel.questions.get(nques).docimg_list, 0);
                        } else {
                            // Offline path: builds the same request body that saveData would send
                            // and stores it with the paths of files not yet uploaded, so it can be
                            // submitted later.
                            MyDatabase db = new MyDatabase(SurveyYesNoSelectActivity.this);
                            JSONObject main_object = new JSONObject();
                            try {
                                JSONArray pending_images = new JSONArray();
                                String images = "";
                                // Sorts attachments three ways. Files uploaded this session give
                                // their server name, server files give the file name from their
                                // URL, and local files still at status 0 go to pending_images as
                                // full paths instead of into images. For example, [uploaded x.jpg,
                                // server .../y.pdf, local /cache/z.jpg] gives images "x.jpg,y.pdf"
                                // and pending ["/cache/z.jpg"].
                                for (int a = 0; a < pic_adapter.list.size(); a ++){
                                    if (!TextUtils.isEmpty(pic_adapter.list.get(a).response_name)) {
                                        if (TextUtils.isEmpty(images))
                                            images = pic_adapter.list.get(a).response_name;
                                        else
                                            images = images+","+pic_adapter.list.get(a).response_name;
                                    }
                                    else if (!TextUtils.isEmpty(pic_adapter.list.get(a).file_url)) {
                                        if (TextUtils.isEmpty(images))
                                            images = FileUtils.getFileName(pic_adapter.list.get(a).file_url);
                                        else
                                            images = images+","+FileUtils.getFileName(pic_adapter.list.get(a).file_url);
                                    }
                                    else {
                                        // A local item whose file no longer exists, or whose
                                        // status is not 0, is left out of both lists.
                                        if (new File(pic_adapter.list.get(a).path).exists() && pic_adapter.list.get(a).upload_status == 0)
                                            pending_images.put(pic_adapter.list.get(a).path);
                                    }
                                }
                                JSONArray jsonArray = new JSONArray();
                                main_object.put("token", AppPreference.getTokenKey(SurveyYesNoSelectActivity.this));
                                main_object.put("form_id", quesModel.form_id);
                                main_object.put("project_id", quesModel.project_id);
                                main_object.put("form_code", quesModel.form_code);
                                main_object.put("workflow_id", quesModel.workflow_id);
                                main_object.put("current_stage_id", quesModel.stage_id);
                                main_object.put("current_substage_id", quesModel.substage_id);
                                // data is an array holding one entry, the answer to this question.
                                main_object.put("data", jsonArray);
                                {
                                    JSONObject jo = new JSONObject();
                                    jsonArray.put(jo);
                                    jo.put("ques_id", quesModel.questions.get(nques).q_field_name);
                                    jo.put("ques_type", quesModel.questions.get(nques).type);
                                    jo.put("answer", quesModel.questions.get(nques).answer);
                                    jo.put("note", quesModel.questions.get(nques).note);
                                    jo.put("images", images);
                                }

                                // The row key is form id, form code, project, workflow, stage,
                                // substage and question field name. setData reads with the same
                                // key and saveData deletes with it, so all three must stay in
                                // step.
                                db.saveQuesAns("" + quesModel.form_id,
                                        quesModel.form_code, "" + quesModel.project_id,
                                        "" + quesModel.workflow_id, "" + quesModel.stage_id,
                                        "" + quesModel.substage_id,
                                        "" + quesModel.questions.get(nques).q_field_name,
                                        "" + quesModel.questions.get(nques).type,
                                        "" + quesModel.questions.get(nques).answer,
                                        "" + quesModel.questions.get(nques).note,
                                        main_object.toString(), pending_images.toString(), images);
                                Utility.showToast("Network not available!\nDont worry, Data saved to local\nYou can submit latter", true);

                                // Marks the question answered in the model only, so the next
                                // screen and the caller see it even though nothing was sent.
                                quesModel.questions.get(nques).isAnswered = true;
                                // Outside review, next is simply nques + 1 until the last
                                // question. In review, it is the first later question not yet
                                // answered. -1 means there is none and opens the review screen.
                                // For example, four questions on review with nques 1 and flags
                                // [t,t,t,f] give next 3; with all flags true they give -1.
                                int next = -1;
                                if(nques < quesModel.questions.size() - 1) {
                                    if (quesModel.onReview) {
                                        for (int a = nques + 1; a < quesModel.questions.size(); a++) {
                                            if (!quesModel.questions.get(a).isAnswered) {
                                                next = a;
                                                break;
                                            }
                                        }
                                    }
                                    else
                                        next = nques + 1;
                                }
                                if (next >= 0) {
                                    Intent intent = C.getIntent(SurveyYesNoSelectActivity.this, quesModel.questions.get(next).type);
                                    intent.putExtra("ques_data", quesModel);
                                    intent.putExtra("nques", next);
                                    launcher.launch(intent);
                                } else {
                                    // The review screen receives nques -1, because next is always
                                    // -1 on this branch.
                                    Intent intent = new Intent(SurveyYesNoSelectActivity.this, SurveySubmitReviewActivity.class);
                                    intent.putExtra("ques_data", quesModel);
                                    intent.putExtra("nques", next);
                                    launcher.launch(intent);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        Utility.showToast("Note required!", false);
                    }
                } else {
                    Utility.showToast("Photo/File required!", false);
                }
            }
        });

        findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the Yes handler step for step and differs only in the answer string
                // "No". A change to either handler's checks, payload, local save or navigation
                // must be made in both.
                quesModel.questions.get(nques).note = et_note.getText().toString();
                if (!quesModel.questions.get(nques).isPhotoRequired || !pic_adapter.list.isEmpty()) {
                    if (!quesModel.questions.get(nques).isNote || !TextUtils.isEmpty(et_note.getText().toString())) {
                        ll_ans.setVisibility(View.VISIBLE);
                        tv_ans.setText("No");
                        quesModel.questions.get(nques).answer = "No";
                        quesModel.questions.get(nques).docimg_list.clear();
                        quesModel.questions.get(nques).docimg_list.addAll(pic_adapter.list);
                        if (Utility.isNetworkAvailable(SurveyYesNoSelectActivity.this)) {
                            uploadDoc(SurveyYesNoSelectActivity.this, quesModel.questions.get(nques).docimg_list, 0);
                        } else {
                            MyDatabase db = new MyDatabase(SurveyYesNoSelectActivity.this);
                            JSONObject main_object = new JSONObject();
                            try {
                                JSONArray pending_images = new JSONArray();
                                String images = "";
                                // Same sorting as the Yes handler: server names and URL file names
                                // go into images, and paths of existing, not-yet-uploaded local
                                // files go into pending_images.
                                for (int a = 0; a < pic_adapter.list.size(); a ++){
                                    if (!TextUtils.isEmpty(pic_adapter.list.get(a).response_name)) {
                                        if (TextUtils.isEmpty(images))
                                            images = pic_adapter.list.get(a).response_name;
                                        else
                                            images = images+","+pic_adapter.list.get(a).response_name;
                                    }
                                    else if (!TextUtils.isEmpty(pic_adapter.list.get(a).file_url)) {
                                        if (TextUtils.isEmpty(images))
                                            images = FileUtils.getFileName(pic_adapter.list.get(a).file_url);
                                        else
                                            images = images+","+FileUtils.getFileName(pic_adapter.list.get(a).file_url);
                                    }
                                    else {
                                        if (new File(pic_adapter.list.get(a).path).exists() && pic_adapter.list.get(a).upload_status == 0)
                                            pending_images.put(pic_adapter.list.get(a).path);
                                    }
                                }
                                JSONArray jsonArray = new JSONArray();
                                main_object.put("token", AppPreference.getTokenKey(SurveyYesNoSelectActivity.this));
                                main_object.put("form_id", quesModel.form_id);
                                main_object.put("project_id", quesModel.project_id);
                                main_object.put("form_code", quesModel.form_code);
                                main_object.put("workflow_id", quesModel.workflow_id);
                                main_object.put("current_stage_id", quesModel.stage_id);
                                main_object.put("current_substage_id", quesModel.substage_id);
                                main_object.put("data", jsonArray);
                                {
                                    JSONObject jo = new JSONObject();
                                    jsonArray.put(jo);
                                    jo.put("ques_id", quesModel.questions.get(nques).q_field_name);
                                    jo.put("ques_type", quesModel.questions.get(nques).type);
                                    jo.put("answer", quesModel.questions.get(nques).answer);
                                    jo.put("note", quesModel.questions.get(nques).note);
                                    jo.put("images", images);
                                }

                                db.saveQuesAns("" + quesModel.form_id,
                                        quesModel.form_code, "" + quesModel.project_id,
                                        "" + quesModel.workflow_id, "" + quesModel.stage_id,
                                        "" + quesModel.substage_id,
                                        "" + quesModel.questions.get(nques).q_field_name,
                                        "" + quesModel.questions.get(nques).type,
                                        "" + quesModel.questions.get(nques).answer,
                                        "" + quesModel.questions.get(nques).note,
                                        main_object.toString(), pending_images.toString(), images);
                                Utility.showToast("Network not available!\nDont worry, Data saved to local\nYou can submit latter", true);

                                // Same next-question choice as the Yes handler and saveData: nques
                                // + 1 normally, the first later unanswered question on review, or
                                // -1 for the review screen.
                                quesModel.questions.get(nques).isAnswered = true;
                                int next = -1;
                                if(nques < quesModel.questions.size() - 1) {
                                    if (quesModel.onReview) {
                                        for (int a = nques + 1; a < quesModel.questions.size(); a++) {
                                            if (!quesModel.questions.get(a).isAnswered) {
                                                next = a;
                                                break;
                                            }
                                        }
                                    }
                                    else
                                        next = nques + 1;
                                }
                                if (next >= 0) {
                                    Intent intent = C.getIntent(SurveyYesNoSelectActivity.this, quesModel.questions.get(next).type);
                                    intent.putExtra("ques_data", quesModel);
                                    intent.putExtra("nques", next);
                                    launcher.launch(intent);
                                } else {
                                    Intent intent = new Intent(SurveyYesNoSelectActivity.this, SurveySubmitReviewActivity.class);
                                    intent.putExtra("ques_data", quesModel);
                                    intent.putExtra("nques", next);
                                    launcher.launch(intent);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        Utility.showToast("Note required!", false);
                    }
                } else {
                    Utility.showToast("Photo/File required!", false);
                }
            }
        });

        rv_pic = findViewById(R.id.rv_pic);
        // Attachments scroll horizontally in one row.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rv_pic.setLayoutManager(layoutManager);
        // The adapter starts empty. setData, the file picker and the upload chain all change this
        // same list afterwards.
        pic_adapter = new PicAdapter(new ArrayList<DocImg>());
        rv_pic.setAdapter(pic_adapter);
        pic_adapter.notifyDataSetChanged();
        rv_pic.setHasFixedSize(false);
        rv_pic.setNestedScrollingEnabled(true);


        // Gallery picks return a content URI, which is resolved to a path; the camera returns no
        // URI, so the path saved in file_uri is used. Images from either source are replaced by a
        // reduced copy, while other files keep their original path. A cancelled pick adds nothing
        // and leaves file_uri as it was.
        fileResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == RESULT_OK) {
                    String path = "";
                    if (result.getData() != null && result.getData().getData() != null) {
                        path = FileUtils.getPath(SurveyYesNoSelectActivity.this, result.getData().getData());
                        if (FileUtils.isImage(path))
                            path = FileUtils.getReducePic(SurveyYesNoSelectActivity.this, path);
                    } else {
                        if (!TextUtils.isEmpty(file_uri))
                            path = FileUtils.getReducePic(SurveyYesNoSelectActivity.this, file_uri);
                    }
                    file_uri = "";

                    // If neither source gave a path, path stays "" and new File("").exists() is
                    // false, so the error toast is shown.
                    if (new File(path).exists()) {
                        // Status 0 marks the item as a local file that uploadDoc must send.
                        pic_adapter.list.add(new DocImg().setPath(path).setUploadStatus(0));
                        pic_adapter.notifyDataSetChanged();
                    } else {
                        Utility.showToast("Problem while accessing file! Please select another!", true);
                    }
                }
            }
        });

        iv_add = findViewById(R.id.iv_add);
        iv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupPopup(v, fileResultLauncher);
            }
        });

        et_note = findViewById(R.id.et_note);

        vforeground = findViewById(R.id.vforeground);

        // vforeground is the dimming layer behind the note sheet; tapping it dismisses the sheet
        // without copying the note.
        vforeground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_HIDDEN);
                vforeground.setVisibility(View.GONE);
            }
        });
        bottomsheet_note = findViewById(R.id.bottomsheet_note);
        bottomSheetBehavior_note = BottomSheetBehavior.from(bottomsheet_note);
        bottomSheetBehavior_note.setHideable(true);
        // The sheet starts hidden and is opened only by iv_note.
        bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_HIDDEN);

        findViewById(R.id.btn_add_note).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The note is copied into the question by this button, and by the Yes and No
                // buttons, so text kept in the field after closing the sheet with vclose_note
                // reaches the model too.
                quesModel.questions.get(nques).note = et_note.getText().toString();
                vforeground.setVisibility(View.GONE);
                Utility.closeKeyBoard(SurveyYesNoSelectActivity.this);
                // The keyboard is closed first and the sheet is hidden 400 ms later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_HIDDEN);
                    }
                }, 400);
            }
        });
        // Closes the sheet without writing et_note into the question; the Yes and No buttons copy
        // it later.
        findViewById(R.id.vclose_note).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vforeground.setVisibility(View.GONE);
                Utility.closeKeyBoard(SurveyYesNoSelectActivity.this);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_HIDDEN);
                    }
                }, 400);
            }
        });

        // Keeps the dimming layer matched to the sheet when it is dragged open or shut, not only
        // when the buttons change it.
        bottomSheetBehavior_note.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN)
                    vforeground.setVisibility(View.GONE);
                if (newState == BottomSheetBehavior.STATE_EXPANDED)
                    vforeground.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        iv_note = findViewById(R.id.iv_note);
        iv_note.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_EXPANDED);
                vforeground.setVisibility(View.VISIBLE);
            }
        });

        // Different icons show that a note or an attachment is required for this question.
        if (quesModel.questions.get(nques).isNote)
            iv_note.setImageDrawable(getResources().getDrawable(R.drawable.pen_sign2));
        if (quesModel.questions.get(nques).isPhotoRequired)
            iv_add.setImageDrawable(getResources().getDrawable(R.drawable.ic_plus2));

        setData();
    }

    /**
     * Fills the screen from two sources in order. The first is the answered state held in the
     * model. A locally saved answer from the database then overrides it, and its server files and
     * pending files replace the attachment list.
     */
    public void setData() {
        // The answered state in the model gives a comma list of server file names, each turned
        // into a URL as imgurl plus the name. For example, "a.jpg,b.pdf" yields two items at
        // imgurl + "a.jpg" and imgurl + "b.pdf".
        if (quesModel.questions.get(nques).isAnswered) {
            if (!TextUtils.isEmpty(quesModel.questions.get(nques).answer)) {
                ll_ans.setVisibility(View.VISIBLE);
                tv_ans.setText(quesModel.questions.get(nques).answer);
            }
            if (!TextUtils.isEmpty(quesModel.questions.get(nques).note)) {
                et_note.setText(quesModel.questions.get(nques).note);
            }
            // The list is cleared only for answered questions, so attachments picked on an
            // unanswered question survive a return from the next screen.
            pic_adapter.list.clear();
            if (!TextUtils.isEmpty(quesModel.questions.get(nques).images)) {
                String[] images = quesModel.questions.get(nques).images.split(",");
                for (int a = 0; a < images.length; a ++) {
                    DocImg docImg = new DocImg();
                    docImg.setFileUrl(quesModel.imgurl+images[a]);
                    // upload status: 0 = local file not yet uploaded, 1 = uploaded now, 2 = already on the server
                    docImg.setUploadStatus(2);
                    pic_adapter.list.add(docImg);
                    pic_adapter.notifyDataSetChanged();
                }
            }
        }
        try {
            MyDatabase db = new MyDatabase(SurveyYesNoSelectActivity.this);
            // A null map means nothing local to apply, and the model's data stays on screen.
            HashMap<String, String> ans_map = db.getQuesAns("" + quesModel.form_id,
                    quesModel.form_code, "" + quesModel.project_id,
                    "" + quesModel.workflow_id, "" + quesModel.stage_id,
                    "" + quesModel.substage_id, "" + quesModel.questions.get(nques).q_field_name);
            if (ans_map != null) {
                if (!TextUtils.isEmpty(ans_map.get("answer"))) {
                    ll_ans.setVisibility(View.VISIBLE);
                    tv_ans.setText(ans_map.get("answer"));
                }
                if (!TextUtils.isEmpty(ans_map.get("note"))) {
                    et_note.setText(ans_map.get("note"));
                }
                // The saved row's server files (its loaded_images names) and pending local files
                // replace the images loaded above.
                pic_adapter.list.clear();
                FileUtils.addServerFiles(pic_adapter.list, quesModel.imgurl, ans_map.get("loaded_images"));
                // unload_images holds the JSON array of paths written by the offline branch. A
                // parse error is caught below, after the list has already been cleared and
                // refilled with server files.
                JSONArray pending_images = new JSONArray(ans_map.get("unload_images"));
                for (int a = 0; a < pending_images.length(); a ++) {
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
     * Opens a small menu under the add icon with gallery and camera choices. Each choice dismisses
     * the popup before starting its picker, and both report to the launcher passed in. The window
     * is focusable, so a touch outside closes it.
     */
    private void showPopupPopup(View v, ActivityResultLauncher<Intent> activityResultLauncher) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflate the custom layout/view
        View view = inflater.inflate(R.layout.popup_file, null);

        View cv_gallery = view.findViewById(R.id.cv_gallery);
        View cv_cam = view.findViewById(R.id.cv_cam);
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
        cam_popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        cam_popup.showAsDropDown(v, 0, 0);
    }

    /**
     * Launches the camera only when permission is already granted. Otherwise it requests the
     * permission with code 100 and launches nothing, so the user must tap the camera again.
     */
    private void checkPermission(ActivityResultLauncher<Intent> activityResultLauncher) {
        try {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

                // The intent from cameraProcess carries its output file under "filepath". That
                // path is stored before launch because the result arrives without it.
                Intent intent = FileUtils.cameraProcess(this);
                file_uri = intent.getStringExtra("filepath");
                activityResultLauncher.launch(intent);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a local attachment in another app, passing the file's MIME type and a read grant on
     * the URI. If no app can handle the type, a toast is shown instead.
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

    /**
     * Opens the system document picker for files of any listed type.
     */
    public void selectFile(ActivityResultLauncher<Intent> activityResultLauncher) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        String[] mimeTypes = {"image/*", "application/pdf", "application/msword", "text/*", "application/vnd.ms-excel"};
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeTypes.length == 1 ? mimeTypes[0] : "*/*");
        if (mimeTypes.length > 0)
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activityResultLauncher.launch(intent);
    }

    /**
     * Uploads attachments one request at a time, calling itself with pos + 1 from the success
     * callback. Items with status above 0, or with no path, as server files have, are skipped. For
     * example, [server file, local a, local b]: pos 0 is skipped, a is uploaded, b is uploaded,
     * then pos 3 equals the size and saveData runs. A failed upload ends the chain, so the answer
     * is not sent, but earlier uploads keep status 1 and are skipped on the next tap.
     */
    public void uploadDoc(Context context, ArrayList<DocImg> wh_list, int pos) {
        if (pos < wh_list.size()) {
            if (wh_list.get(pos).upload_status > 0 || TextUtils.isEmpty(wh_list.get(pos).path))
                uploadDoc(context, wh_list, pos+1);
            else {
                MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                builder.addFormDataPart("token", AppPreference.getTokenKey(context));
                // The whole file is read into memory and sent as the "uploaded_file" part under
                // its own file name, with the token as a form field.
                builder.addFormDataPart("uploaded_file", new File(wh_list.get(pos).path).getName(),
                        RequestBody.create(MultipartBody.FORM, FileUtils.getBytes(wh_list.get(pos).path)));
                // Each request shows its own progress dialog, hidden in both callbacks.
                com.brivafen.sitetracker.utils.Process process = new com.brivafen.sitetracker.utils.Process(context);
                process.show();
                RequestBody multipartBody = builder.build();
                Call<ResponseBody> call = RetrofitClient
                        .getInstance(context)
                        .create(GetRetrofitData.class)
                        .getPostBody(
                                Urls.URL_FILE_UPLOAD,
                                multipartBody);
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        process.hide();
                        try {
                            String res = response.body().string();
                            Log.e("tripfile", "response: " + res);
                            JSONObject jsonResponse = new JSONObject(res);
                            if (jsonResponse.getBoolean("status")) {
                                // pic_adapter.list and wh_list hold the same DocImg objects in the
                                // same order, so setting status 1 here also makes the recursive
                                // skip check pass for this item.
                                pic_adapter.list.get(pos).upload_status = 1;
                                pic_adapter.list.get(pos).setResponseName(jsonResponse.getString("file_name"));
                                pic_adapter.notifyDataSetChanged();
                                // Appends the server name to the question's comma list unless the
                                // list already contains it. For example, "a.jpg" plus b.jpg gives
                                // "a.jpg,b.jpg".
                                if(TextUtils.isEmpty(quesModel.questions.get(nques).images))
                                    quesModel.questions.get(nques).images = pic_adapter.list.get(pos).response_name;
                                else if(!quesModel.questions.get(nques).images.contains(pic_adapter.list.get(pos).response_name))
                                    quesModel.questions.get(nques).images = quesModel.questions.get(nques).images + "," + pic_adapter.list.get(pos).response_name;
                                uploadDoc(context, wh_list, pos +1);
                            } else {
                                // When the server answers with status false, that file stays at
                                // status 0, its message is shown and the chain stops.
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
        }
        else {
            // End of the chain, reached only after every item was skipped or uploaded
            // successfully.
            pic_adapter.notifyDataSetChanged();
            saveData(context);
        }
    }

    /**
     * Posts this question's answer as JSON. On a true status it marks the question answered, opens
     * the next screen by the same rule as the offline branch, and deletes the local row. The
     * server's message is shown in every case that parses.
     */
    public void saveData(Context context) {
        JSONObject main_object = new JSONObject();
        try {
            JSONArray img_list = new JSONArray();
            String images = "";
            // Every name goes into images, whether it is a server name from this session or a file
            // name taken from a URL, so the server gets the full current attachment set.
            for (int a = 0; a < pic_adapter.list.size(); a ++) {
                // Files uploaded this session give their server name. All others are server files
                // (a failed upload stops the chain before this) and give the file name of their URL.
                if (!TextUtils.isEmpty(pic_adapter.list.get(a).response_name)) {
                    img_list.put(pic_adapter.list.get(a).response_name);
                    if (TextUtils.isEmpty(images))
                        images = pic_adapter.list.get(a).response_name;
                    else
                        images = images+","+pic_adapter.list.get(a).response_name;
                }
                else {
                    if (TextUtils.isEmpty(images))
                        images = FileUtils.getFileName(pic_adapter.list.get(a).file_url);
                    else
                        images = images+","+FileUtils.getFileName(pic_adapter.list.get(a).file_url);
                }
            }
            // The payload has the same shape as the offline body: form, project, workflow and
            // stage ids plus a one-entry data array.
            JSONArray jsonArray = new JSONArray();
            main_object.put("token", AppPreference.getTokenKey(context));
            main_object.put("form_id", quesModel.form_id);
            main_object.put("project_id", quesModel.project_id);
            main_object.put("form_code", quesModel.form_code);
            main_object.put("workflow_id", quesModel.workflow_id);
            main_object.put("current_stage_id", quesModel.stage_id);
            main_object.put("current_substage_id", quesModel.substage_id);
            main_object.put("data", jsonArray);
            {
                JSONObject jo = new JSONObject();
                jsonArray.put(jo);
                jo.put("ques_id", quesModel.questions.get(nques).q_field_name);
                jo.put("ques_type", quesModel.questions.get(nques).type);
                jo.put("answer", quesModel.questions.get(nques).answer);
                jo.put("note", quesModel.questions.get(nques).note);
                jo.put("images", images);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utility.showToast("Something went wrong!\n" + e.getMessage(), false);
            return;
        }
        // log only the answer data, the request also carries the auth token
        Log.e("submit_req"+nques, " " + main_object.optJSONArray("data"));
        com.brivafen.sitetracker.utils.Process process = new com.brivafen.sitetracker.utils.Process(context);
        process.show();
        // Sent as a JSON body, unlike the multipart upload.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), main_object.toString());
        Call<ResponseBody> call = RetrofitClient
                .getInstance(context)
                .create(GetRetrofitData.class)
                .getPostBody(
                        Urls.URL_SUBMIT,
                        requestBody);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                process.hide();
                try {
                    String res = response.body().string();
                    Log.e("submit_response"+nques, ": " + res);
                    JSONObject jsonResponse = new JSONObject(res);
                    // getBoolean throws if "status" is missing, which is caught below and shown as
                    // "Something went wrong".
                    boolean status = jsonResponse.getBoolean("status");
                    if (status) {
                        quesModel.questions.get(nques).isAnswered = true;
                        int next = -1;
                        if(nques < quesModel.questions.size() - 1) {
                            if (quesModel.onReview) {
                                for (int a = nques + 1; a < quesModel.questions.size(); a++) {
                                    if (!quesModel.questions.get(a).isAnswered) {
                                        next = a;
                                        break;
                                    }
                                }
                            }
                            else
                                next = nques + 1;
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
                        // The server now holds the answer, so any offline copy under the same key
                        // is removed, and setData will not override the model with it later.
                        MyDatabase db = new MyDatabase(SurveyYesNoSelectActivity.this);
                        db.deleteQuesAns("" + quesModel.form_id,
                                quesModel.form_code, "" + quesModel.project_id,
                                "" + quesModel.workflow_id, "" + quesModel.stage_id,
                                "" + quesModel.substage_id,
                                "" + quesModel.questions.get(nques).q_field_name);
                    }
                    // Shown for both true and false status.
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
     * Returns RESULT_OK with the model, the same as the logo tap, so the caller refreshes.
     */
    @Override
    public void onBackPressed() {
        Intent mIntent = new Intent();
        mIntent.putExtra("ques_data", quesModel);
        setResult(RESULT_OK, mIntent);
        finish();
    }

    /**
     * Shows pic_adapter.list as thumbnails with a remove button each. The list object is the
     * activity's own and is changed directly from outside.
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
            // Holders are never recycled, and the click listeners use the position captured at
            // bind time. Every removal calls notifyDataSetChanged, which rebinds all rows and
            // refreshes those positions.
            holder.setIsRecyclable(false);
            int position = pos;
            // Status 2 items with a URL are server files, loaded by URL. All others are drawn from
            // their local path: images as thumbnails, other files by name only. Server files that
            // are not images also get the doc_bg placeholder.
            if (list.get(position).upload_status == 2 && !TextUtils.isEmpty(list.get(position).file_url)) {
                if (FileUtils.isImage(list.get(position).file_url))
                    Glide.with(SurveyYesNoSelectActivity.this).load(list.get(position).file_url).into(holder.iv);
                else {
                    holder.iv.setImageResource(R.drawable.doc_bg);
                    holder.tv_doc_name.setText(FileUtils.getFileName(list.get(position).file_url));
                }
            }
            else {
                if (FileUtils.isImage(list.get(position).path))
                    Glide.with(SurveyYesNoSelectActivity.this).load(list.get(position).path).into(holder.iv);
                else {
                    holder.tv_doc_name.setText(FileUtils.getFileName(list.get(position).path));
                }
            }
            holder.vclose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removing a local, not-yet-uploaded item also deletes the file from storage if
                    // it is the app's own copy in the cache folder, never a document picked from the
                    // user's own path.
                    if(list.get(position).upload_status == 0) {
                        File file = new File(list.get(position).path);
                        list.remove(position);
                        notifyDataSetChanged();
                        try {
                            if(file.exists() && FileUtils.isAppCopy(SurveyYesNoSelectActivity.this, file.getPath()))
                                file.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        // For uploaded or server items, the name (the server name of an upload, else
                        // the one in the file_url) is taken out of the comma list. For example,
                        // removing b.jpg from "a.jpg,b.jpg,c.jpg" leaves "a.jpg,c.jpg".
                        quesModel.questions.get(nques).images = FileUtils.removeFileName(quesModel.questions.get(nques).images, list.get(position));
                        list.remove(position);
                        notifyDataSetChanged();
                    }
                }
            });
            holder.iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Server files (status 2) have no local path, so tapping them does nothing.
                    // Local files and files uploaded this session open from their path.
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
            View view = LayoutInflater.from(SurveyYesNoSelectActivity.this).inflate(R.layout.item_doc_thumb, parent, false);
            return new MyViewHolder(view);
        }

        /**
         * Holds the thumbnail, the remove button and the file-name label of one attachment row.
         */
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
    }

}
