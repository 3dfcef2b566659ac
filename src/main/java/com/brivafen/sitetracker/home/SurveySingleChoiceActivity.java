/*
 * Runs one single-choice step of a multi-step survey. The serialized QuesModel and the index nques
 * arrive in the launching intent, the question's options become radio buttons, and the user may
 * attach photos or files and type a note in a bottom sheet. Online, Next uploads pending
 * attachments one at a time through uploadDoc and then posts the answer in saveData. Offline, it
 * stores the answer and the pending file paths in the local database. Both paths then start the
 * next screen through launcher, whose callback takes the model back and calls setData. quesModel,
 * nques and pic_adapter.list are the state that every handler reads and writes.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

public class SurveySingleChoiceActivity extends BaseActivity {

    String TAG = "ReminderActivity";
    CoordinatorLayout bottomsheet_note;
    View vforeground;
    BottomSheetBehavior bottomSheetBehavior_note;
    /**
     * The whole survey, moved between screens as the "ques_data" extra. The answer, note, images
     * and isAnswered of each question are written into it here and handed on to the next screen or
     * returned to the caller.
     */
    QuesModel quesModel;
    /**
     * Index into quesModel.questions of the question on this screen, read from the "nques" extra.
     * Every handler calls questions.get(nques), so the caller must pass a valid index; the default
     * of -1 is not one.
     */
    int nques = 0;
    TextView tv_step,tv_ques,tv_order_id;
    RadioGroup rg;
    ImageView iv_add,iv_note;
    RecyclerView rv_pic;
    ActivityResultLauncher<Intent> launcher;
    ActivityResultLauncher<Intent> fileResultLauncher;
    EditText et_note;
    PopupWindow cam_popup;
    /**
     * Path of the photo the camera is asked to write, set by checkPermission just before launch.
     * The file result callback reads it when a result carries no data URI, then empties it.
     */
    String file_uri = "";
    /**
     * Holds the working list of attachments. In the code shown, upload_status 0 marks a local file
     * not yet sent, 1 a file uploaded in this screen that has a response_name, and 2 a server file
     * that has a file_url.
     */
    PicAdapter pic_adapter;

    /**
     * Builds the screen from the intent, so both extras must be present before any line below
     * runs. The two result launchers are registered during creation, because the Activity Result
     * API requires registration before the activity is started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_single_choice);

        quesModel = (QuesModel) getIntent().getSerializableExtra("ques_data");
        this.nques = getIntent().getIntExtra("nques",-1);
        rg = findViewById(R.id.rg);
        tv_step = findViewById(R.id.tv_step);
        tv_ques = findViewById(R.id.tv_ques);
        tv_order_id = findViewById(R.id.tv_order_id);

        tv_order_id.setText(quesModel.WorkId);
        // The step label is one-based. For example, nques 0 with 5 questions shows "Step 1 of 5".
        tv_step.setText("Step "+(nques+1)+" of "+quesModel.questions.size());
        tv_ques.setText(quesModel.questions.get(nques).ques);

        // Adds one radio button per option in list order, so child i of rg belongs to options[i];
        // setData relies on this when it checks rg.getChildAt(i). Generated ids make
        // getCheckedRadioButtonId and findViewById resolve to the right button.
        for (int i=0;i<quesModel.questions.get(nques).options.size();i++) {
            RadioButton rb = (RadioButton) LayoutInflater.from(SurveySingleChoiceActivity.this).inflate(R.layout.item_radiobox, null);
            RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(4, 10, 4, 10);
            rb.setLayoutParams(layoutParams);
            rb.setId(View.generateViewId());
            rb.setText(quesModel.questions.get(nques).options.get(i).name);
            rg.addView(rb);
        }

        // Runs whenever a launched question or review screen returns, whatever its result. The model
        // it hands back in "ques_data", with the answers given there, replaces this one, and setData
        // re-applies stored state to this screen.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // If the launched screen returns no model, the current one is kept and setData
                // still re-applies the stored state.
                if (result.getData() != null && result.getData().hasExtra("ques_data")) {
                    quesModel = (QuesModel) result.getData().getSerializableExtra("ques_data");
                }
                setData();
            }
        });

        // Returns RESULT_OK with the model, so the caller's result callback takes it.
        findViewById(R.id.iv_logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent();
                mIntent.putExtra("ques_data", quesModel);
                setResult(RESULT_OK, mIntent);
                finish();
            }
        });

        findViewById(R.id.btn_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only optional questions can be skipped, and nothing typed or attached on this
                // screen is written to the model.
                if (!quesModel.questions.get(nques).isRequired) {
                    int next = -1;
                    // Picks the next index. In review mode it is the first unanswered question
                    // after this one; otherwise it is simply nques + 1. On the last question it
                    // stays -1. Example: 4 questions, nques 1, review mode, isAnswered [T,T,T,F]
                    // gives next 3. If all later questions are answered, next stays -1 and the
                    // review screen opens.
                    if (nques < quesModel.questions.size() - 1) {
                        if (quesModel.onReview) {
                            for (int i = nques + 1; i < quesModel.questions.size(); i++) {
                                if (!quesModel.questions.get(i).isAnswered) {
                                    next = i;
                                    break;
                                }
                            }
                        } else
                            next = nques + 1;
                    }
                    // The next question's screen class comes from C.getIntent for its type. The
                    // same launcher is used, so its callback receives the model when that screen
                    // returns.
                    if (next >= 0) {
                        Intent intent = C.getIntent(SurveySingleChoiceActivity.this, quesModel.questions.get(next).type);
                        intent.putExtra("ques_data", quesModel);
                        intent.putExtra("nques", next);
                        launcher.launch(intent);
                    } else {
                        Intent intent = new Intent(SurveySingleChoiceActivity.this, SurveySubmitReviewActivity.class);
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
            public void onClick(View v) {
                // The note is copied into the model before validation, so it is kept even when a
                // check below fails.
                quesModel.questions.get(nques).note = et_note.getText().toString();
                // The checks run in order: an option must be chosen, then a photo must be attached
                // if isPhotoRequired is set, then a note must be present if isNote is set. Only
                // the first failing check shows its toast.
                if (rg.getCheckedRadioButtonId() == -1) {
                    Utility.showToast("Please select answer", false);
                } else if (quesModel.questions.get(nques).isPhotoRequired && pic_adapter.list.isEmpty()) {
                    Utility.showToast("Photo/File required!", false);
                } else if (quesModel.questions.get(nques).isNote && TextUtils.isEmpty(et_note.getText().toString())) {
                    Utility.showToast("Note required!", false);
                } else {
                    // Maps the checked label back to its option by a case-insensitive name match
                    // and stores that option's value as a string. Example: the label "Yes" with
                    // value 1 gives answer "1". The loop does not stop at the first match, so with
                    // duplicate names the last matching option wins.
                    RadioButton rb = findViewById(rg.getCheckedRadioButtonId());
                    for (int i=0;i<quesModel.questions.get(nques).options.size();i++) {
                        if (quesModel.questions.get(nques).options.get(i).name.equalsIgnoreCase(rb.getText().toString()))
                            quesModel.questions.get(nques).answer = quesModel.questions.get(nques).options.get(i).value+"";
                    }
                    // docimg_list is refilled with the same DocImg objects in the same order as
                    // pic_adapter.list. uploadDoc walks docimg_list but updates
                    // pic_adapter.list.get(pos), so the two lists must stay aligned while the
                    // uploads run.
                    quesModel.questions.get(nques).docimg_list.clear();
                    quesModel.questions.get(nques).docimg_list.addAll(pic_adapter.list);
                    // With a network, the chain of uploads ends in saveData, which submits the
                    // answer and moves on. Without one, the answer is stored locally and the flow
                    // moves on at once.
                    if (Utility.isNetworkAvailable(SurveySingleChoiceActivity.this)) {
                        uploadDoc(SurveySingleChoiceActivity.this, quesModel.questions.get(nques).docimg_list,0);
                    }else {
                        MyDatabase db = new MyDatabase(SurveySingleChoiceActivity.this);
                        JSONObject main_object = new JSONObject();
                        try {
                            JSONArray pending_images = new JSONArray();
                            String images = "";
                            // Sorts each attachment. A server response name, or failing that the
                            // name FileUtils.getFileName takes from file_url, joins the comma list
                            // images. A local file that still exists with status 0 joins
                            // pending_images. Example: uploaded names a.jpg and b.jpg plus one
                            // unsent local photo give images "a.jpg,b.jpg" and one pending path.
                            for (int i = 0; i < pic_adapter.list.size(); i++) {
                                if (!TextUtils.isEmpty(pic_adapter.list.get(i).response_name)) {
                                    if (TextUtils.isEmpty(images))
                                        images = pic_adapter.list.get(i).response_name;
                                    else
                                        images += "," + pic_adapter.list.get(i).response_name;

                                } else if (!TextUtils.isEmpty(pic_adapter.list.get(i).file_url)) {
                                    if (TextUtils.isEmpty(images))
                                        images = FileUtils.getFileName(pic_adapter.list.get(i).file_url);
                                    else
                                        images += "," + FileUtils.getFileName(pic_adapter.list.get(i).file_url);
                                } else {
                                    if (new File(pic_adapter.list.get(i).path).exists() && pic_adapter.list.get(i).upload_status == 0) {
                                        pending_images.put(pic_adapter.list.get(i).path);
                                    }
                                }
                            }
                            // Builds the same request shape that saveData posts: token, the form
                            // ids, and a data array holding one entry for this question. It is
                            // stored as text so it can be sent later.
                            JSONArray jsonArray = new JSONArray();
                            main_object.put("token", AppPreference.getTokenKey(SurveySingleChoiceActivity.this));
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
                            // The record is keyed by form id, form code, project, workflow, stage,
                            // substage and question field name. setData reads it back with the
                            // same seven keys, and saveData deletes it with them after a
                            // successful submit.
                            db.saveQuesAns("" + quesModel.form_id,
                                    quesModel.form_code, "" + quesModel.project_id, "" + quesModel.workflow_id, "" + quesModel.stage_id, "" + quesModel.substage_id, quesModel.questions.get(nques).q_field_name + "", quesModel.questions.get(nques).type + "", quesModel.questions.get(nques).answer + "",
                                    quesModel.questions.get(nques).note + "", main_object.toString(), pending_images.toString(), images);

                            Utility.showToast("Network not available!\nDont worry, Data saved to local\nYou can submit latter", true);
                            // The question is marked answered although nothing was sent yet, so
                            // review mode skips it. Navigation below then works the same as after
                            // an online submit.
                            quesModel.questions.get(nques).isAnswered = true;
                            int next = -1;
                            if (nques < quesModel.questions.size() - 1) {
                                if (quesModel.onReview) {
                                    for (int i = nques + 1; i < quesModel.questions.size(); i++) {
                                        if (!quesModel.questions.get(i).isAnswered) {
                                            next = i;
                                            break;
                                        }
                                    }
                                } else
                                    next = nques + 1;
                            }
                            if (next >= 0) {
                                Intent intent = C.getIntent(SurveySingleChoiceActivity.this, quesModel.questions.get(next).type);
                                intent.putExtra("ques_data", quesModel);
                                intent.putExtra("nques", next);
                                launcher.launch(intent);
                            } else {
                                Intent intent = new Intent(SurveySingleChoiceActivity.this, SurveySubmitReviewActivity.class);
                                intent.putExtra("ques_data", quesModel);
                                intent.putExtra("nques", next);
                                launcher.launch(intent);
                            }

                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        rv_pic = findViewById(R.id.rv_pic);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false);
        rv_pic.setLayoutManager(layoutManager);
        // The adapter starts with an empty list; setData, called at the end of onCreate, fills it
        // from the model or the offline record.
        pic_adapter = new PicAdapter(new ArrayList<>());
        rv_pic.setAdapter(pic_adapter);
        pic_adapter.notifyDataSetChanged();
        rv_pic.setHasFixedSize(false);
        rv_pic.setNestedScrollingEnabled(true);

        fileResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override public void onActivityResult(ActivityResult result) {
                        // A cancelled or failed result is ignored.
                        if (result.getResultCode() == RESULT_OK) {
                            String path = "";
                            // The camera returns no data URI, so its photo is found through
                            // file_uri. A picked document is resolved to a path, and only images
                            // are passed through getReducePic.
                            if (result.getData() == null || result.getData().getData() == null) {
                                if (!TextUtils.isEmpty(file_uri)){
                                    path = FileUtils.getReducePic(SurveySingleChoiceActivity.this,file_uri);
                                }
                            } else {
                                Uri sourceUri = result.getData().getData();
                                path = FileUtils.getPath(SurveySingleChoiceActivity.this, sourceUri);
                                if (FileUtils.isImage(path)){
                                    path = FileUtils.getReducePic(SurveySingleChoiceActivity.this,path);
                                }
                            }
                            // Cleared after every OK result, so a later result cannot reuse an
                            // earlier camera path.
                            file_uri = "";
                            // Only a file that exists is added, with status 0 so uploadDoc will
                            // send it. Otherwise a toast asks the user to choose another file.
                            if (new File(path).exists()) {
                                pic_adapter.list.add(new DocImg().setPath(path).setUploadStatus(0));
                                pic_adapter.notifyDataSetChanged();
                            } else
                                Utility.showToast("Problem while accessing file! Please select another!", true);
                        }
                    }
                });

        iv_add = findViewById(R.id.iv_add);
        iv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupPopup(v,fileResultLauncher);
            }
        });

        et_note = findViewById(R.id.et_note);

        // Overlay shown while the note sheet is expanded; tapping it hides both the sheet and the
        // overlay.
        vforeground = findViewById(R.id.vforeground);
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
        bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_HIDDEN);

        findViewById(R.id.btn_add_note).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The note is saved to the model from this button, and from the box again by Next,
                // so closing the sheet another way keeps the text too.
                quesModel.questions.get(nques).note = et_note.getText().toString();
                vforeground.setVisibility(View.GONE);
                Utility.closeKeyBoard(SurveySingleChoiceActivity.this);
                // The keyboard close is requested first, and the sheet is hidden 400 ms later from
                // a posted runnable.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_HIDDEN);
                    }
                }, 400);
            }
        });

        // Closes the sheet without copying the note into the model. The text stays in et_note,
        // where Next still reads it.
        findViewById(R.id.vclose_note).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vforeground.setVisibility(View.GONE);
                Utility.closeKeyBoard(SurveySingleChoiceActivity.this);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_HIDDEN);
                    }
                }, 400);
            }
        });


        // Keeps the overlay in step with the sheet when the sheet is dragged open or shut, not
        // only when buttons change it.
        bottomSheetBehavior_note.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    vforeground.setVisibility(View.GONE);
                }
                if (newState == BottomSheetBehavior.STATE_EXPANDED){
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
            public void onClick(View v) {
                bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_EXPANDED);
                vforeground.setVisibility(View.VISIBLE);
            }
        });

        // A required note or photo is shown only by swapping the icon; the actual requirement is
        // checked by Next.
        if (quesModel.questions.get(nques).isNote){
            iv_note.setImageDrawable(getResources().getDrawable(R.drawable.pen_sign2));
        }
        if (quesModel.questions.get(nques).isPhotoRequired){
            iv_add.setImageDrawable(getResources().getDrawable(R.drawable.ic_plus2));
        }

        // Applies any stored answer once the views and adapter exist; setData reads rg, et_note
        // and pic_adapter.
        setData();

    }

    /**
     * Fills the screen for question nques in two layers, and runs from onCreate and after every
     * return from a launched screen. First, an answered question's model state is applied. Then
     * any record saved offline for the same keys is applied on top of it. An unanswered question
     * with no record leaves the current views and attachment list unchanged.
     */
    public void setData(){
        if (quesModel.questions.get(nques).isAnswered) {
            for (int i=0;i<quesModel.questions.get(nques).options.size();i++) {
                // Compares the stored answer with each option's value as a string and checks the
                // button at the same index. Example: an option with value 2 matches the answer
                // "2".
                if (String.valueOf(quesModel.questions.get(nques).options.get(i).value).equalsIgnoreCase(quesModel.questions.get(nques).answer)) {
                    RadioButton rb = (RadioButton) rg.getChildAt(i);
                    rb.setChecked(true);
                }
            }

            if (!TextUtils.isEmpty(quesModel.questions.get(nques).note)) {
                et_note.setText(quesModel.questions.get(nques).note);
            }

            // The list is replaced only for an answered question. Each name in the comma list
            // becomes a DocImg with status 2, whose file_url is quesModel.imgurl followed by the
            // name. Example: "a.jpg,b.pdf" gives two entries.
            pic_adapter.list.clear();
            if (!TextUtils.isEmpty(quesModel.questions.get(nques).images)) {
                String [] images = quesModel.questions.get(nques).images.split(",");
                for (int i = 0; i < images.length; i++) {
                    DocImg docImg = new DocImg();
                    docImg.setFileUrl(quesModel.imgurl + images[i]);
                    docImg.setUploadStatus(2);
                    pic_adapter.list.add(docImg);
                    pic_adapter.notifyDataSetChanged();
                }
            }
        }
        // An answer saved offline overrides what was loaded above
        try {
            MyDatabase db = new MyDatabase(SurveySingleChoiceActivity.this);
            // A null map means there is no offline record for this question, and the model state
            // applied above stays.
            HashMap<String, String> ans_map = db.getQuesAns("" + quesModel.form_id, quesModel.form_code, "" + quesModel.project_id, "" + quesModel.workflow_id, "" + quesModel.stage_id, "" + quesModel.substage_id, quesModel.questions.get(nques).q_field_name + "");
            if (ans_map!=null){
                if (!TextUtils.isEmpty(ans_map.get("answer"))) {
                    for (int i=0;i<quesModel.questions.get(nques).options.size();i++) {
                        if (String.valueOf(quesModel.questions.get(nques).options.get(i).value).equalsIgnoreCase(ans_map.get("answer"))) {
                            RadioButton rb = (RadioButton) rg.getChildAt(i);
                            rb.setChecked(true);
                        }
                    }
                }

                if (!TextUtils.isEmpty(ans_map.get("note"))) {
                    et_note.setText(ans_map.get("note"));
                }

                // The list is refilled with the record's server files (the loaded_images names)
                // before unload_images is parsed. If that value is missing or not a JSON array, the
                // exception is caught and only the server files are shown.
                pic_adapter.list.clear();
                FileUtils.addServerFiles(pic_adapter.list, quesModel.imgurl, ans_map.get("loaded_images"));
                JSONArray pending_images = new JSONArray(ans_map.get("unload_images"));
                // Each pending path comes back with status 0, so the next tap on Next tries to
                // upload it again.
                for (int i = 0; i < pending_images.length(); i++) {
                    DocImg docImg = new DocImg();
                    docImg.setPath(pending_images.getString(i));
                    docImg.setUploadStatus(0);
                    pic_adapter.list.add(docImg);
                    pic_adapter.notifyDataSetChanged();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Shows a dropdown under the tapped view that offers gallery or camera. Each choice dismisses
     * the popup and then hands the same result launcher on, so every chosen file ends in the file
     * result callback.
     */
    private void showPopupPopup(View v, ActivityResultLauncher<Intent> activityResultLauncher) {
        LayoutInflater layoutInflater
                = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.popup_file, null);

        View cv_gallery = view.findViewById(R.id.cv_gallery);
        View cv_cam = view.findViewById(R.id.cv_cam);

        cv_gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cam_popup.dismiss();
                selectFile(activityResultLauncher);
            }
        });

        cv_cam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cam_popup.dismiss();
                checkPermission(activityResultLauncher);
            }
        });

        cam_popup = new PopupWindow(
                view, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, true);
        cam_popup.showAsDropDown(v,0,0);

    }

    /**
     * Launches the camera only when the CAMERA permission is already granted. Otherwise it only
     * requests the permission with request code 100 and launches nothing. Exceptions from building
     * or launching the intent are printed and ignored.
     */
    private void checkPermission(ActivityResultLauncher<Intent> activityResultLauncher) {
        try {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                Intent intent  = FileUtils.cameraProcess(this);
                // The output path is saved before launch because the camera result carries no URI.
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
     * Opens a local file in another app with ACTION_VIEW and a read grant on the URI from
     * FileUtils.getUri. If no app handles the MIME type, a toast says so.
     */
    public void openFile(File f) {
        try {
            Uri uri  = FileUtils.getUri(this,f.getAbsolutePath());
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, FileUtils.getMimeType(f.getPath()));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch(ActivityNotFoundException e) {
            e.printStackTrace();
            Utility.showToast("Download application to open this file.", true);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Opens the system document picker for openable content.
     */
    public void selectFile(ActivityResultLauncher<Intent> activityResultLauncher) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        String[] mimeTypes = {"image/*", "application/pdf", "application/msword", "text/*", "application/vnd.ms-excel"};
        String MIMETYPE = "*/*";
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeTypes.length == 1 ? mimeTypes[0] : MIMETYPE);
        if (mimeTypes.length > 0) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activityResultLauncher.launch(intent);
    }

    // Uploads pending local files one at a time, then submits the answer
    public void uploadDoc(Context context, ArrayList<DocImg> wh_list, int pos) {
        // Walks the list by position with recursion. Entries already uploaded or on the server
        // (status above 0), and entries without a local path, are skipped at once. Each upload
        // goes on to pos + 1 only from its success callback, so at most one request runs at a
        // time. Example: [server file, local A, local B] skips position 0, uploads A, then B, and
        // at position 3 calls saveData. An empty list goes straight to saveData.
        if (pos < wh_list.size()) {
            if (wh_list.get(pos).upload_status > 0 || TextUtils.isEmpty(wh_list.get(pos).path)) {
                uploadDoc(context,wh_list,pos+1);
                return;
            }
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            builder.addFormDataPart("token", AppPreference.getTokenKey(context));
            // The file is sent as the "uploaded_file" part under its own name, read fully into
            // memory by FileUtils.getBytes, beside the token part.
            builder.addFormDataPart("uploaded_file", new File(wh_list.get(pos).path).getName(),
                    okhttp3.RequestBody.create(MultipartBody.FORM, FileUtils.getBytes(wh_list.get(pos).path)));

            // A progress indicator is shown for each single upload and hidden in both callbacks.
            com.brivafen.sitetracker.utils.Process process = new com.brivafen.sitetracker.utils.Process(context);
            process.show();
            RequestBody multipartBody = builder.build();
            Call<ResponseBody> call = RetrofitClient
                    .getInstance(context)
                    .create(GetRetrofitData.class)
                    .getPostBody(Urls.URL_FILE_UPLOAD,multipartBody);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    process.hide();
                    try {
                        // Retrofit gives a null body for an unsuccessful HTTP code. The call then
                        // throws, and the catch below shows the upload error toast and stops the
                        // chain.
                        String res = response.body().string();
                        Log.e("tripfile", "response: " + res);
                        JSONObject jsonResponse = new JSONObject(res);
                        if (jsonResponse.getBoolean("status")){
                            // A successful upload marks the entry status 1 and stores the name the
                            // server returned. That name is then joined into the question's images
                            // string.
                            pic_adapter.list.get(pos).upload_status = 1;
                            pic_adapter.list.get(pos).setResponseName(jsonResponse.getString("file_name"));
                            pic_adapter.notifyDataSetChanged();
                            // A new name is appended with a comma unless the string already
                            // contains it. Example: "a.jpg" plus b.jpg gives "a.jpg,b.jpg".
                            if (TextUtils.isEmpty(quesModel.questions.get(nques).images)){
                                quesModel.questions.get(nques).images = pic_adapter.list.get(pos).response_name;
                            }else if (!quesModel.questions.get(nques).images.contains(pic_adapter.list.get(pos).response_name)){
                                quesModel.questions.get(nques).images += ","+pic_adapter.list.get(pos).response_name;
                            }
                            uploadDoc(context,wh_list,pos+1);
                        } else {
                            // Stops when status is false: that file keeps status 0, the server's
                            // message is shown and saveData is not reached.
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
                    // A network failure also stops the chain, so saveData is not called and the
                    // user can tap Next again.
                    Utility.showToast("There is issue while uploading images.", false);
                    pic_adapter.notifyDataSetChanged();
                }
            });
        } else {
            // All entries are handled, so the answer is submitted.
            pic_adapter.notifyDataSetChanged();
            saveData(context);
        }
    }

    /**
     * Posts the current question's answer, note and attachment names as JSON. It is called only by
     * uploadDoc after every pending file is sent. On a true status it marks the question answered,
     * launches the next screen and deletes the matching offline record. In every case it shows the
     * server's message.
     */
    public void saveData(Context context){
        JSONObject main_object = new JSONObject();
        try {
            JSONArray img_list = new JSONArray();
            String images = "";
            // Uses each entry's server response name, or else the name taken from its file_url,
            // and joins them with commas into images.
            for (int i = 0; i < pic_adapter.list.size(); i++) {
                if (!TextUtils.isEmpty(pic_adapter.list.get(i).response_name)){
                    img_list.put(pic_adapter.list.get(i).response_name);
                    if (TextUtils.isEmpty(images))
                        images = pic_adapter.list.get(i).response_name;
                    else
                        images += ","+pic_adapter.list.get(i).response_name;

                }else {
                    if (TextUtils.isEmpty(images))
                        images = FileUtils.getFileName(pic_adapter.list.get(i).file_url);
                    else
                        images += ","+FileUtils.getFileName(pic_adapter.list.get(i).file_url);
                }
            }
            // Example body: token, form_id, project_id, form_code, workflow_id, current_stage_id,
            // current_substage_id, and a data array holding one object with ques_id, ques_type,
            // answer, note and images.
            JSONArray jsonArray = new JSONArray();
            main_object.put("token", AppPreference.getTokenKey(context));
            main_object.put("form_id", quesModel.form_id);
            main_object.put("project_id", quesModel.project_id);
            main_object.put("form_code", quesModel.form_code);
            main_object.put("workflow_id",quesModel.workflow_id);
            main_object.put("current_stage_id",quesModel.stage_id);
            main_object.put("current_substage_id",quesModel.substage_id);
            main_object.put("data", jsonArray);

            JSONObject jo = new JSONObject();
            jsonArray.put(jo);
            jo.put("ques_id", quesModel.questions.get(nques).q_field_name);
            jo.put("ques_type", quesModel.questions.get(nques).type);
            jo.put("answer", quesModel.questions.get(nques).answer);
            jo.put("note",  quesModel.questions.get(nques).note);
            jo.put("images", images);

        }catch (Exception e){
            e.printStackTrace();
            // If the body cannot be built, a toast shows the error and no request is sent.
            Utility.showToast("Something went wrong!\n" + e.getMessage(), false);
            return;
        }
        Log.e("submit_req"+nques," "+main_object.optJSONArray("data"));
        com.brivafen.sitetracker.utils.Process process = new com.brivafen.sitetracker.utils.Process(context);
        process.show();
        // The body is sent as JSON text with a UTF-8 charset to the submit URL.
        RequestBody requestBody =
                RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                        main_object.toString());
        Call<ResponseBody> call = RetrofitClient
                .getInstance(context)
                .create(GetRetrofitData.class)
                .getPostBody(Urls.URL_SUBMIT,requestBody);

        call.enqueue(new Callback<ResponseBody>() {
            @Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                process.hide();
                try {
                    String res = response.body().string();
                    Log.e("submit_response"+nques, ": " + res);
                    JSONObject jsonResponse = new JSONObject(res);
                    boolean status = jsonResponse.getBoolean("status");
                    // Only a true status advances the flow. The next-index choice matches the one
                    // used for Skip and for the offline path.
                    if (status){
                        quesModel.questions.get(nques).isAnswered = true;
                        int next = -1;
                        if (nques<quesModel.questions.size()-1) {
                            if (quesModel.onReview) {
                                for (int i = nques + 1; i < quesModel.questions.size(); i++) {
                                    if (!quesModel.questions.get(i).isAnswered) {
                                        next = i;
                                        break;
                                    }
                                }
                            } else
                                next = nques + 1;
                        }
                        if (next>=0) {
                            Intent intent = C.getIntent(context, quesModel.questions.get(next).type);
                            intent.putExtra("ques_data", quesModel);
                            intent.putExtra("nques", next);
                            launcher.launch(intent);
                        }else {
                            Intent intent = new Intent(context, SurveySubmitReviewActivity.class);
                            intent.putExtra("ques_data", quesModel);
                            intent.putExtra("nques", next);
                            launcher.launch(intent);
                        }
                        // Deleting the offline record with the same seven keys stops setData from
                        // restoring an answer the server now has.
                        MyDatabase db = new MyDatabase(SurveySingleChoiceActivity.this);
                        db.deleteQuesAns(""+quesModel.form_id,
                                quesModel.form_code,quesModel.project_id+"",quesModel.workflow_id+"",quesModel.stage_id+"",quesModel.substage_id+"",quesModel.questions.get(nques).q_field_name+"");
                    }

                    // The server's message is shown whether the status is true or false. A false
                    // status leaves the user on this screen.
                    Utility.showToast(jsonResponse.getString("message"), false);
                } catch (Exception e) {
                    e.printStackTrace();
                    Utility.showToast("Something went wrong!\n"+e.getMessage(), false);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                process.hide();
                Utility.showToast("Something went wrong!\n" + t.getMessage(), false);
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Same result as the logo button: RESULT_OK with the model.
        Intent mIntent = new Intent();
        mIntent.putExtra("ques_data", quesModel);
        setResult(RESULT_OK, mIntent);
        finish();
    }

    /**
     * Backs the horizontal thumbnail strip. The activity reads and changes list directly, so every
     * change is followed by notifyDataSetChanged.
     */
    public class PicAdapter extends RecyclerView.Adapter<PicAdapter.MyViewHolder>{

        @Override
        public int getItemCount() {
            return list.size();
        }

        ArrayList<DocImg> list;

        public PicAdapter(ArrayList<DocImg> list) {
            this.list = list;
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder,  int pos) {
            // Holders are not recycled, and each bind captures its own index. The
            // notifyDataSetChanged call after each removal rebinds every row, which refreshes the
            // captured positions.
            holder.setIsRecyclable(false);
            int position = pos;
            // Server files (status 2 with a file_url) load from the URL through Glide, or show a
            // document background and their name. All other entries use their local path, and a
            // local non-image shows only its name.
            if (list.get(position).upload_status==2 && !TextUtils.isEmpty(list.get(position).file_url)) {
                if (FileUtils.isImage(list.get(position).file_url)) {
                    Glide.with(SurveySingleChoiceActivity.this).load(list.get(position).file_url).into(holder.iv);
                } else {
                    holder.iv.setImageResource(R.drawable.doc_bg);
                    holder.tv_doc_name.setText(FileUtils.getFileName(list.get(position).file_url));
                }
            }else {
                if (FileUtils.isImage(list.get(position).path)) {
                    Glide.with(SurveySingleChoiceActivity.this).load(list.get(position).path).into(holder.iv);
                } else {
                    holder.tv_doc_name.setText(FileUtils.getFileName(list.get(position).path));
                }
            }

            holder.vclose.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // A local, not yet uploaded file is removed from the list, and deleted from disk
                    // if it is the app's own copy in the cache folder (never a document picked from
                    // the user's own path).
                    if (list.get(position).upload_status==0) {
                        File file = new File(list.get(position).path);
                        list.remove(position);
                        notifyDataSetChanged();
                        try {
                            if (file.exists() && FileUtils.isAppCopy(SurveySingleChoiceActivity.this, file.getPath()))
                                file.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else {
                        // An uploaded or server file is removed from the question's comma list by
                        // name (the server name of an upload, else the one in its file_url).
                        // Example: "a.jpg,b.jpg,c.jpg" without b becomes "a.jpg,c.jpg".
                        quesModel.questions.get(nques).images = FileUtils.removeFileName(quesModel.questions.get(nques).images, list.get(position));
                        list.remove(position);
                        notifyDataSetChanged();
                    }
                }
            });
            holder.iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Server files are not opened. Local entries, including uploaded ones, which
                    // keep their path, open in an outside viewer.
                    if (list.get(position).upload_status==2)
                        return;
                    openFile(new File(list.get(position).path));
                }
            });
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        @NonNull
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row inflates the thumbnail layout with an image, a close control and a name
            // label.
            View view = (LayoutInflater.from(SurveySingleChoiceActivity.this)).inflate(R.layout.item_doc_thumb, parent, false);
            return new MyViewHolder(view);
        }

        /**
         * Caches the three views that onBindViewHolder fills and wires for each attachment.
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
