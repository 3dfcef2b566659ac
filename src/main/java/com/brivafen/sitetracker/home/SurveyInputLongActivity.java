/*
 * Shows one long-text question of a multi-step form and moves the user on through the rest of it.
 * onCreate reads the shared question model and the current index from the intent, wires the answer
 * box, a note bottom sheet and a strip of attached files, then calls setData to refill them from
 * the model and from any offline draft. Next checks the input, then either uploads pending files
 * one by one through uploadDoc and submits through saveData, or, with no network, stores a draft
 * in the local database. Each next question or review screen is started through launcher and gets
 * the whole model. The model it returns replaces this one, and Back and the logo return it to the
 * previous screen the same way.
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

public class SurveyInputLongActivity extends BaseActivity {
    EditText et_ans;
    /**
     * Index of the question shown here within quesModel.questions. It is set only in onCreate and
     * read by the handlers, so it stays the same for the life of this screen.
     */
    int nques;
    /**
     * The whole form, passed between screens as a serializable extra. The answer, note and image
     * names of the current question are written into it before it is handed on.
     */
    QuesModel quesModel;
    TextView tv_step;
    TextView tv_ques;
    /**
     * Starts the next question screen or the review screen. Its callback takes back the model and
     * refreshes this screen.
     */
    ActivityResultLauncher<Intent> launcher;
    ImageView iv_add,iv_note;
    RecyclerView rv_pic;
    /**
     * Its list is the working set of attached files for this question. Next copies it into the
     * question's docimg_list, and the upload and submit steps read it.
     */
    PicAdapter pic_adapter;
    String TAG = "ReminderActivity";
    /**
     * Path of the photo file the camera is asked to write. It is saved before the camera starts
     * because a camera result carries no content Uri, and it is cleared after each file result.
     */
    String file_uri = "";
    /**
     * Kept in a field so the popup's own click handlers can dismiss it.
     */
    PopupWindow cam_popup;
    /**
     * Receives both picker and camera results and adds the chosen file to the strip.
     */
    ActivityResultLauncher<Intent> fileResultLauncher;
    TextView tv_order_id;
    EditText et_note;
    CoordinatorLayout bottomsheet_note;
    BottomSheetBehavior bottomSheetBehavior_note;
    /**
     * Dimming layer shown behind the note sheet; tapping it closes the sheet.
     */
    View vforeground;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_input_long);
        // The model and index come from the intent and are used at once to fill the views from
        // questions.get(nques); getIntExtra gives -1 when no index was passed.
        quesModel= (QuesModel) getIntent().getSerializableExtra("ques_data");
        nques = getIntent().getIntExtra("nques",-1);
        et_ans = findViewById(R.id.et_ans);
        tv_step = findViewById(R.id.tv_step);
        tv_ques = findViewById(R.id.tv_ques);
        tv_order_id = findViewById(R.id.tv_order_id);
        tv_order_id.setText(quesModel.WorkId);
        // The index is zero-based, so nques 0 in a form of 8 questions reads "Step 1 of 8".
        tv_step.setText("Step "+(nques+1)+" of "+quesModel.questions.size());
        tv_ques.setText(quesModel.questions.get(nques).ques);
        // Registered in onCreate, since a result launcher has to be registered before the activity
        // is started.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // Runs when any following screen returns. The model it hands back in "ques_data"
                // replaces this one, so answers given there, or drafts saved there, show up here
                // again.
                if (result.getData() != null && result.getData().hasExtra("ques_data")) {
                    quesModel = (QuesModel) result.getData().getSerializableExtra("ques_data");
                }
                // setData runs even when no model came back, so the screen is always refilled from
                // the current model and the local draft table.
                setData();
            }
        });
        findViewById(R.id.iv_logo).setOnClickListener(new View.OnClickListener() {
            // Both the logo and Back return RESULT_OK with the model, so the previous question
            // screen takes it and calls its setData again.
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent();
                mIntent.putExtra("ques_data", quesModel);
                setResult(Activity.RESULT_OK, mIntent);
                finish();
            }
        });
        findViewById(R.id.btn_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping leaves this question's answer, note and files out of the model and does
                // not mark it answered.
                if (!quesModel.questions.get(nques).isRequired) {
                    // Picks the next question, where -1 means none is left. In review mode it
                    // jumps to the first later unanswered question; otherwise it takes the
                    // following index. For example, with 5 questions, nques 1 in review mode, and
                    // questions 2 and 4 answered but 3 not, next is 3. At nques 4, next stays -1.
                    int next=-1;
                    if (nques<quesModel.questions.size()-1){
                        if (quesModel.onReview){
                            for (int i=nques+1;i<quesModel.questions.size();i++){
                                if (!quesModel.questions.get(i).isAnswered){
                                    next = i;
                                    break;
                                }
                            }
                        }else
                            next = nques+1;
                    }
                    if (next>=0){
                        Intent intent = C.getIntent(SurveyInputLongActivity.this,quesModel.questions.get(next).type);
                        intent.putExtra("ques_data", quesModel);
                        intent.putExtra("nques",next);
                        launcher.launch(intent);
                    }else {
                        // With no question left, the review screen opens and receives -1 as its
                        // index.
                        Intent intent = new Intent(SurveyInputLongActivity.this, SurveySubmitReviewActivity.class);
                        intent.putExtra("ques_data", quesModel);
                        intent.putExtra("nques",next);
                        launcher.launch(intent);
                    }
                }else
                    Utility.showToast("Can't skip, Question is required!",false);
            }
        });
        findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The note is copied from the box before the checks run, so it stays in the model
                // even when a check below fails.
                quesModel.questions.get(nques).note = et_note.getText().toString();
                // The checks run in this order and stop at the first failure: answer text, then at
                // least one file when photos are required, then a note when notes are required.
                if (TextUtils.isEmpty(et_ans.getText().toString())){
                    Utility.showToast("Please write answer!",false);
                }else if (quesModel.questions.get(nques).isPhotoRequired
                        && pic_adapter.list.isEmpty()){
                    Utility.showToast("Photo/File required!",false);
                } else if (quesModel.questions.get(nques).isNote
                        && TextUtils.isEmpty(et_note.getText().toString())){
                    Utility.showToast("Note required!",false);
                } else {
                    // The adapter list's entries replace docimg_list's, so the model holds the
                    // same DocImg objects that the adapter shows.
                    quesModel.questions.get(nques).answer = et_ans.getText().toString();
                    quesModel.questions.get(nques).docimg_list.clear();
                    quesModel.questions.get(nques).docimg_list.addAll(pic_adapter.list);
                    // Online, the uploads run first, and the submit and the move to the next
                    // screen happen only at the end of uploadDoc's chain. Offline, a draft is
                    // saved and the user moves on at once.
                    if (Utility.isNetworkAvailable(SurveyInputLongActivity.this)){
                        uploadDoc(SurveyInputLongActivity.this,quesModel.questions.get(nques).docimg_list,0);
                    }else {
                        // Builds the same request body that saveData sends, but stores it in the
                        // local database together with the pending local paths instead of sending
                        // it.
                        MyDatabase db = new MyDatabase(SurveyInputLongActivity.this);
                        JSONObject main_object = new JSONObject();
                        try {
                            JSONArray pending_images = new JSONArray();
                            String images="";
                            // Files that already have a server name or a URL go into the
                            // comma-joined images string. A local file that still exists and has
                            // status 0 goes into pending_images by its path. For example, one
                            // uploaded file named x.jpg plus one new photo give images "x.jpg" and
                            // a pending array with one path.
                            for (int i=0;i<pic_adapter.list.size();i++){
                                if (!TextUtils.isEmpty(pic_adapter.list.get(i).response_name)){
                                    if (TextUtils.isEmpty(images)){
                                        images = pic_adapter.list.get(i).response_name;
                                    }else {
                                        images =images+","+pic_adapter.list.get(i).response_name;
                                    }
                                }else if (!TextUtils.isEmpty(pic_adapter.list.get(i).file_url)){
                                    if (TextUtils.isEmpty(images)){
                                        images = FileUtils.getFileName(pic_adapter.list.get(i).file_url);
                                    }else {
                                        images = images+","+FileUtils.getFileName(pic_adapter.list.get(i).file_url);
                                    }
                                }else if (new File(pic_adapter.list.get(i).path).exists() &&
                                        pic_adapter.list.get(i).upload_status == 0){
                                    pending_images.put(pic_adapter.list.get(i).path);
                                }
                            }
                            Log.e("akmpending",pending_images.toString());
                            JSONArray jsonArray = new JSONArray();
                            main_object.put("token", AppPreference.getTokenKey(SurveyInputLongActivity.this));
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
                            // The draft is keyed by form id, form code, project, workflow, stage,
                            // substage and question field name, the same keys that setData reads
                            // and saveData deletes.
                            db.saveQuesAns("" + quesModel.form_id,quesModel.form_code,
                                    "" + quesModel.project_id, ""+quesModel.workflow_id,"" +quesModel.stage_id, ""+quesModel.substage_id,
                                    ""+quesModel.questions.get(nques).q_field_name,""+quesModel.questions.get(nques).type, ""+quesModel.questions.get(nques).answer, ""+quesModel.questions.get(nques).note,
                                    main_object.toString(),pending_images.toString(),images);
                            Utility.showToast("Network not available!\nDont worry, Data saved to local\nYou can submit latter", true);
                            // Offline, the question still counts as answered, so review mode
                            // passes over it even though nothing reached the server.
                            quesModel.questions.get(nques).isAnswered = true;
                            int next=-1;
                            if (nques<quesModel.questions.size()-1){
                                if (quesModel.onReview){
                                    for (int i=nques+1;i<quesModel.questions.size();i++){
                                        if (!quesModel.questions.get(i).isAnswered){
                                            next = i;
                                            break;
                                        }
                                    }
                                }else
                                    next = nques+1;
                            }
                            if (next>=0){
                                Intent intent = C.getIntent(SurveyInputLongActivity.this,quesModel.questions.get(next).type);
                                intent.putExtra("ques_data", quesModel);
                                intent.putExtra("nques",next);
                                launcher.launch(intent);
                            }else {
                                Intent intent = new Intent(SurveyInputLongActivity.this, SurveySubmitReviewActivity.class);
                                intent.putExtra("ques_data", quesModel);
                                intent.putExtra("nques",next);
                                launcher.launch(intent);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        // Horizontal strip of attached files. The adapter starts empty and setData fills it.
        rv_pic = findViewById(R.id.rv_pic);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        rv_pic.setLayoutManager(layoutManager);
        pic_adapter = new PicAdapter(new ArrayList<>());
        rv_pic.setAdapter(pic_adapter);
        pic_adapter.notifyDataSetChanged();
        rv_pic.setHasFixedSize(false);
        rv_pic.setNestedScrollingEnabled(true);
        // Two shapes of result arrive here. A picked document carries a content Uri, which is
        // turned into a file path and shrunk when it is an image. A camera result carries no Uri,
        // so the path saved in file_uri is used and is always reduced as a picture.
        fileResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    String path = "";
                    if (result.getData() != null && result.getData().getData() != null) {
                        path = FileUtils.getPath(SurveyInputLongActivity.this, result.getData().getData());
                        if (FileUtils.isImage(path)){
                            path = FileUtils.getReducePic(SurveyInputLongActivity.this,path);
                        }
                    }else if (!TextUtils.isEmpty(file_uri)){
                        path = FileUtils.getReducePic(SurveyInputLongActivity.this,file_uri);
                    }
                    // Cleared so that a later picker result cannot fall back to an old camera
                    // path.
                    file_uri="";
                    // Only a file that exists on disk is added, with status 0 so that uploadDoc
                    // will send it.
                    if (new File(path).exists()) {
                        pic_adapter.list.add(new DocImg().setPath(path).setUploadStatus(0));
                        pic_adapter.notifyDataSetChanged();
                    }else {
                        Utility.showToast("Problem while accessing file! Please select another!",true);
                    }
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
        vforeground = findViewById(R.id.vforeground);
        vforeground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the sheet this way does not copy the note into the model; Next still
                // reads the box.
                bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_HIDDEN);
                vforeground.setVisibility(View.GONE);
            }
        });
        bottomsheet_note = findViewById(R.id.bottomsheet_note);
        bottomSheetBehavior_note = BottomSheetBehavior.from(bottomsheet_note);
        // The sheet starts hidden and has to be hideable for STATE_HIDDEN to be accepted.
        bottomSheetBehavior_note.setHideable(true);
        bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_HIDDEN);
        findViewById(R.id.btn_add_note).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The note is kept in the model when Add is pressed, and taken from the box again
                // when Next is pressed, so closing the sheet any other way keeps the text too.
                quesModel.questions.get(nques).note = et_note.getText().toString();
                vforeground.setVisibility(View.GONE);
                Utility.closeKeyBoard(SurveyInputLongActivity.this);
                // The sheet is hidden 400 ms later, after the keyboard close has been requested.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_HIDDEN);
                    }
                },400);

            }
        });
        findViewById(R.id.vclose_note).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Like the dim layer, this close does not copy the note into the model.
                vforeground.setVisibility(View.GONE);
                Utility.closeKeyBoard(SurveyInputLongActivity.this);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_HIDDEN);
                    }
                },400);
            }
        });
        // Keeps the dim layer in step with the sheet, including when the user drags the sheet open
        // or shut.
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
                // Opening the sheet shows the dim layer at once, without waiting for the state
                // callback.
                bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_EXPANDED);
                vforeground.setVisibility(View.VISIBLE);
            }
        });
        // Different icons show that a note or a file is required for this question.
        if (quesModel.questions.get(nques).isNote){
            iv_note.setImageDrawable(getResources().getDrawable(R.drawable.pen_sign2));
        }
        if (quesModel.questions.get(nques).isPhotoRequired){
            iv_add.setImageDrawable(getResources().getDrawable(R.drawable.ic_plus2));
        }
        // Runs last, once the answer box, note box and adapter all exist, since setData writes to
        // each of them.
        setData();
    }

    /**
     * Fills the screen from two sources in turn: the answer already held in the model, then any
     * offline draft from the local database. The draft wins because it is applied last and refills
     * the file list with its server files and pending local files.
     */
    public void setData(){
        // The model's saved values are shown only for answered questions. The images string is
        // split on commas, and each name becomes a server row with status 2. For example,
        // "a.jpg,b.pdf" gives two rows whose file_url is imgurl+"a.jpg" and imgurl+"b.pdf".
        if (quesModel.questions.get(nques).isAnswered){
            if (!TextUtils.isEmpty(quesModel.questions.get(nques).answer)){
                et_ans.setText(quesModel.questions.get(nques).answer);
            }
            if (!TextUtils.isEmpty(quesModel.questions.get(nques).note)){
                et_note.setText(quesModel.questions.get(nques).note);
            }
            // The list is cleared only in this branch, so for an unanswered question with no
            // draft, files already in the strip stay.
            pic_adapter.list.clear();
            if (!TextUtils.isEmpty(quesModel.questions.get(nques).images)){
                String[] images =quesModel.questions.get(nques).images.split(",");
                for (int i=0;i<images.length;i++){
                    DocImg docImg = new DocImg();
                    docImg.setFileUrl(quesModel.imgurl+images[i]);
                    docImg.setUploadStatus(2);
                    pic_adapter.list.add(docImg);
                    pic_adapter.notifyDataSetChanged();
                }
            }
        }
        try {
            MyDatabase db = new MyDatabase(SurveyInputLongActivity.this);
            // A null map means no draft exists for this question, and the values from the model
            // stay on screen.
            HashMap<String, String> ans_map = db.getQuesAns("" + quesModel.form_id,quesModel.form_code,
                    "" + quesModel.project_id, ""+quesModel.workflow_id,"" +quesModel.stage_id, ""+quesModel.substage_id,
                    ""+quesModel.questions.get(nques).q_field_name);
            if (ans_map!=null){
                if (!TextUtils.isEmpty(ans_map.get("answer"))){
                    et_ans.setText(ans_map.get("answer"));
                }
                if (!TextUtils.isEmpty(ans_map.get("note"))){
                    et_note.setText(ans_map.get("note"));
                }
                pic_adapter.list.clear();
                // loaded_images holds the names of the server files at the draft's save; they are
                // shown again as server files.
                FileUtils.addServerFiles(pic_adapter.list, quesModel.imgurl, ans_map.get("loaded_images"));
                // A draft without a valid unload_images array throws here. The catch below then
                // leaves the answer, note and server files already applied but no local files.
                JSONArray pending_images = new JSONArray(ans_map.get("unload_images"));
                for (int i=0;i<pending_images.length();i++){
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
     * Shows a small menu under the add button with gallery and camera choices. Each choice
     * dismisses the menu first and then passes the same result launcher on.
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
        cam_popup = new PopupWindow(
                view,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true
        );
        cam_popup.showAsDropDown(v, 0, 0);
    }

    /**
     * With the camera permission, it gets a camera intent from FileUtils, keeps that intent's
     * "filepath" extra in file_uri and starts it. Without the permission, it only requests it with
     * code 100, so this call does not open the camera. Any exception is printed and the tap does
     * nothing more.
     */
    private void checkPermission(ActivityResultLauncher<Intent> activityResultLauncher) {
        try {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED) {
                Intent intent = FileUtils.cameraProcess(SurveyInputLongActivity.this);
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
     * Opens a local file in another app, and the read grant lets that app read the Uri. If no app
     * handles the type, a toast asks the user to install one.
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
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        String[] mimeTypes =
                {"image/*", "application/pdf", "application/msword", "text/*","application/vnd.ms-excel"};
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (mimeTypes.length == 1) {
            intent.setType(mimeTypes[0]);
        } else {
            intent.setType("*/*");
            if (mimeTypes.length > 0) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            }
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activityResultLauncher.launch(intent);
    }

    // Uploads pending files one after another, then submits the answer
    public void uploadDoc(Context context, ArrayList<DocImg> wh_list, int pos) {
        // Walks the list one entry at a time, and each upload starts the next only from its own
        // callback, so files go up strictly in order. Once pos passes the end of the list, the
        // answer is submitted. An empty list goes straight to saveData. A failed upload stops the
        // chain, so nothing is submitted.
        if (pos < wh_list.size()) {
            // Only entries with status 0 or below and a local path are sent. Server rows (status
            // 2) and files uploaded earlier (status 1) go to the else branch and are skipped.
            if (wh_list.get(pos).upload_status <= 0 &&
                    !TextUtils.isEmpty(wh_list.get(pos).path)) {
                // The form body has two parts: the token, and the file's bytes under
                // uploaded_file, sent with the file's own name.
                MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                builder.addFormDataPart("token", AppPreference.getTokenKey(context));
                builder.addFormDataPart("uploaded_file",
                        new File(wh_list.get(pos).path).getName(),
                        RequestBody.create(MultipartBody.FORM,
                                FileUtils.getBytes(wh_list.get(pos).path))
                );
                // A progress dialog is shown for each upload and hidden in both callbacks.
                Process process = new Process(context);
                process.show();
                RequestBody multipartBody = builder.build();
                Call<ResponseBody> call = RetrofitClient.getInstance(context)
                        .create(GetRetrofitData.class)
                        .getPostBody(Urls.URL_FILE_UPLOAD, multipartBody);
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        process.hide();
                        try {
                            String res = response.body().string();
                            Log.e("tripfile", "response: " + res);
                            JSONObject jsonResponse = new JSONObject(res);
                            if (jsonResponse.getBoolean("status")) {
                                // Marks the entry at the same index in the adapter's list as
                                // uploaded and keeps the server's file name, so a later Next skips
                                // this file and saveData sends that name.
                                pic_adapter.list.get(pos).upload_status = 1;
                                pic_adapter.list.get(pos).setResponseName(jsonResponse.getString("file_name"));
                                pic_adapter.notifyDataSetChanged();
                                // Appends the new name to the question's images string unless the
                                // string already contains it. For example, "a.jpg" plus "b.jpg"
                                // becomes "a.jpg,b.jpg".
                                if (TextUtils.isEmpty(quesModel.questions.get(nques).images)){
                                    quesModel.questions.get(nques).images = pic_adapter.list.get(pos).response_name;
                                }else if (!quesModel.questions.get(nques).images.contains(pic_adapter.list.get(pos).response_name)){
                                    quesModel.questions.get(nques).images = quesModel.questions.get(nques).images+","+pic_adapter.list.get(pos).response_name;
                                }
                                // The next upload starts only here, after this one has succeeded.
                                uploadDoc(context, wh_list, pos + 1);
                            } else {
                                // The chain stops when the server reports status false; that file
                                // keeps status 0 and the server's message is shown.
                                Utility.showToast(jsonResponse.getString("message"), false);
                            }
                        } catch (Exception e) {
                            // A missing body or an unreadable reply also stops the chain, and
                            // nothing is submitted.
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
                // Skipped entries move straight on, so a list with no pending files reaches
                // saveData without any upload call.
                uploadDoc(context, wh_list, pos + 1);
            }
        } else {
            pic_adapter.notifyDataSetChanged();
            // Reached only after every entry has been passed or uploaded, so saveData sees the
            // final server names.
            saveData(context);
        }
    }

    /**
     * Sends this question's answer as JSON: the token and form identifiers at the top level, plus
     * a data array with one object holding the question id, type, answer, note and images string.
     * On status true, it marks the question answered, opens the next screen and deletes the local
     * draft. The server's message is shown whenever the reply can be read.
     */
    public void saveData(Context context){
        JSONObject main_object = new JSONObject();
        try {
            JSONArray img_list = new JSONArray();
            String images="";
            // Builds the comma-joined images value: a name returned by the server is preferred,
            // otherwise the file name taken from file_url is used. Every local file has been
            // uploaded by now, since a failed upload stops the chain before saveData.
            for (int i=0;i<pic_adapter.list.size();i++){
                if (!TextUtils.isEmpty(pic_adapter.list.get(i).response_name)){
                    img_list.put(pic_adapter.list.get(i).response_name);
                    if (TextUtils.isEmpty(images)){
                        images = pic_adapter.list.get(i).response_name;
                    }else {
                        images =images+","+pic_adapter.list.get(i).response_name;
                    }
                }else if (TextUtils.isEmpty(images)){
                    images = FileUtils.getFileName(pic_adapter.list.get(i).file_url);
                }else {
                    images = images+","+FileUtils.getFileName(pic_adapter.list.get(i).file_url);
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
        }catch (Exception e){
            e.printStackTrace();
            Utility.showToast("Something went wrong!\n" + e.getMessage(), false);
            return;
        }
        // the token is left out of the log
        Log.e("submit_req"+nques," "+main_object.optJSONArray("data"));
        Process process = new Process(context);
        process.show();
        // The body is sent as UTF-8 JSON text, not as a form.
        RequestBody requestBody =
                RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                        main_object.toString());
        Call<ResponseBody> call = RetrofitClient.getInstance(context)
                .create(GetRetrofitData.class)
                .getPostBody(Urls.URL_SUBMIT, requestBody);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                process.hide();
                try {
                    String res = response.body().string();
                    Log.e("submit_response" + nques, ": " + res);
                    JSONObject jsonResponse = new JSONObject(res);
                    boolean status = jsonResponse.getBoolean("status");
                    // Only status true moves the user on. The next index is chosen the same way as
                    // in Skip.
                    if (status) {
                        quesModel.questions.get(nques).isAnswered = true;
                        int next=-1;
                        if (nques<quesModel.questions.size()-1){
                            if (quesModel.onReview){
                                for (int i=nques+1;i<quesModel.questions.size();i++){
                                    if (!quesModel.questions.get(i).isAnswered){
                                        next = i;
                                        break;
                                    }
                                }
                            }else
                                next = nques+1;
                        }
                        if (next>=0){
                            Intent intent = C.getIntent(context,quesModel.questions.get(next).type);
                            intent.putExtra("ques_data", quesModel);
                            intent.putExtra("nques",next);
                            launcher.launch(intent);
                        }else {
                            Intent intent = new Intent(context, SurveySubmitReviewActivity.class);
                            intent.putExtra("ques_data", quesModel);
                            intent.putExtra("nques",next);
                            launcher.launch(intent);
                        }
                        // After a successful submit the offline draft for this question is
                        // removed, so setData will not bring back old values.
                        MyDatabase db = new MyDatabase(SurveyInputLongActivity.this);
                        db.deleteQuesAns("" + quesModel.form_id,quesModel.form_code,
                                "" + quesModel.project_id, ""+quesModel.workflow_id,"" +quesModel.stage_id, ""+quesModel.substage_id,
                                ""+quesModel.questions.get(nques).q_field_name);
                    }
                    // Shown for both true and false status, so a refused submit still tells the
                    // user why.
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

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("ques_data", quesModel);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Shows the attached files. Its list is read and changed directly by the activity's setData,
     * upload and submit code.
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
        public void onBindViewHolder(@NonNull MyViewHolder holder, int pos) {
            // Rows are not recycled, so each bound row keeps its own views and listeners. After
            // any removal, notifyDataSetChanged rebinds every row, so each captured position
            // matches its entry again.
            holder.setIsRecyclable(false);
            int position = pos;
            // upload_status: 0 = local file not uploaded, 1 = uploaded now, 2 = loaded from server
            if (list.get(position).upload_status == 2 && !TextUtils.isEmpty(list.get(position).file_url)){
                // Server rows show a Glide image for pictures, and otherwise a document
                // placeholder with the file name. Local rows show an image thumbnail or only the
                // file name.
                if (FileUtils.isImage(list.get(position).file_url)) {
                    Glide.with(SurveyInputLongActivity.this).load(list.get(position).file_url).into(holder.iv);
                }else {
                    holder.iv.setImageResource(R.drawable.doc_bg);
                    holder.tv_doc_name.setText(FileUtils.getFileName(list.get(position).file_url));
                }
            }else if (FileUtils.isImage(list.get(position).path)) {
                Glide.with(SurveyInputLongActivity.this).load(list.get(position).path).into(holder.iv);
            }else {
                holder.tv_doc_name.setText(FileUtils.getFileName(list.get(position).path));
            }
            holder.vclose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only rows with status 0 also delete their file from disk, and only the app's
                    // own copies in the cache folder, never a document picked from the user's own
                    // path; rows already on the server are only dropped from the list and from the
                    // images string.
                    if (list.get(position).upload_status == 0){
                        File file = new File(list.get(position).path);
                        list.remove(position);
                        notifyDataSetChanged();
                        try {
                            if (file.exists() && FileUtils.isAppCopy(SurveyInputLongActivity.this, file.getPath()))
                                file.delete();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }else {
                        // Removes the file's name (its server name if uploaded now, else the name
                        // in its file_url) from the comma-separated images string. For example,
                        // "a.jpg,b.jpg,c.jpg" with b removed becomes "a.jpg,c.jpg".
                        quesModel.questions.get(nques).images = FileUtils.removeFileName(quesModel.questions.get(nques).images, list.get(position));
                        list.remove(position);
                        notifyDataSetChanged();
                    }
                }
            });
            holder.iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rows with status 2 do nothing on tap; other rows open their local path.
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

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each row is inflated from item_doc_thumb without attaching it to the parent; the
            // RecyclerView attaches it itself.
            View view = LayoutInflater.from(SurveyInputLongActivity.this)
                    .inflate(R.layout.item_doc_thumb, parent, false);
            return new MyViewHolder(view);
        }

        /**
         * Holds the thumbnail, the remove control and the name label of one row.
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
