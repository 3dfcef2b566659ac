/*
 * Runs one multiple-choice question of a survey held in a serialized QuesModel, shown at index
 * nques: the user toggles options, attaches photos or files and may write a note. With network,
 * pending attachments are uploaded one at a time by uploadDoc, and saveData then posts the answer.
 * Without network, the answer is stored in MyDatabase. After a save or a skip, the Intent from
 * C.getIntent for the next question's type, or the review screen, is started through launcher. The
 * model that screen returns replaces quesModel, and setData redraws the answer from it and from
 * any offline record. Back and the logo both return the current model with RESULT_OK.
 */
package com.brivafen.sitetracker.home;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SurveyMultiChoiceActivity extends BaseActivity {
    TextView tv_step,tv_ques,tv_order_id;
    /**
     * The whole survey: every question with its options, answers, notes and image names. It is
     * passed to each next screen and replaced by the copy that screen returns, so edits made here
     * travel with it.
     */
    QuesModel quesModel;
    /**
     * Index of the shown question in quesModel.questions. It is read from the "nques" extra, with
     * -1 when the extra is absent, and every lookup in this class uses it directly.
     */
    int nques;
    String TAG="ReminderActivity";
    LinearLayout ll_cv_parent;
    ActivityResultLauncher<Intent> launcher;
    RecyclerView rv_pic;
    PicAdapter pic_adapter;
    BottomSheetBehavior bottomSheetBehavior_note;
    CoordinatorLayout bottomsheet_note;
    ImageView iv_add,iv_note;
    PopupWindow cam_popup;
    /**
     * Path of the camera output file. checkPermission sets it just before launching the camera,
     * and the fileResultLauncher callback reads it when the result carries no data URI, then
     * empties it.
     */
    String file_uri="";
    ActivityResultLauncher<Intent> fileResultLauncher;
    EditText et_note;
    /**
     * Overlay shown while the note sheet is expanded. Tapping it hides the sheet.
     */
    View vforeground;

    /**
     * Builds the screen for question nques and registers both result launchers. Registration
     * happens here in onCreate, as the Activity Result API requires, and setData runs last so that
     * the option views, et_note and pic_adapter all exist before it fills them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_multi_choice);
        quesModel=(QuesModel)getIntent().getSerializableExtra("ques_data");
        nques=getIntent().getIntExtra("nques",-1);

        ll_cv_parent=findViewById(R.id.ll_cv_parent);
        tv_step=findViewById(R.id.tv_step);
        tv_ques=findViewById(R.id.tv_ques);
        tv_order_id=findViewById(R.id.tv_order_id);
        tv_order_id.setText(quesModel.WorkId);
        // The displayed step is one-based. For example, nques 0 in a five-question survey shows
        // "Step 1 of 5".
        tv_step.setText("Step "+(nques+1)+" of "+quesModel.questions.size());
        tv_ques.setText(quesModel.questions.get(nques).ques);
        // Adds one checkbox row per option, in order, so child i of ll_cv_parent belongs to option
        // i. btn_next and setData rely on this by reading each child as a FrameLayout whose first
        // child is the CheckedTextView.
        for(int i=0;i<quesModel.questions.get(nques).options.size();i++){
            View view= LayoutInflater.from(SurveyMultiChoiceActivity.this).inflate(R.layout.item_checkbox,null);
            CheckedTextView ctv=view.findViewById(R.id.ctv);
            ctv.setText(quesModel.questions.get(nques).options.get(i).name);
            // Each click flips the checked state and its tint: white when unchecked, colorPrimary
            // when checked. setData's offline restore calls performClick and depends on this flip.
            ctv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(ctv.isChecked()){
                        ctv.setChecked(false);
                        ctv.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                    }else{
                        ctv.setChecked(true);
                        ctv.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
                    }
                }
            });
            ll_cv_parent.addView(view);
        }
        // Handles the return from the next question or the review screen. setData runs even when
        // no model comes back, so the view is redrawn either way.
        launcher=registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult o) {
                // The next screen hands back the model in "ques_data", with the answers given
                // there.
                if(o.getData()!=null && o.getData().hasExtra("ques_data")){
                    quesModel=(QuesModel)o.getData().getSerializableExtra("ques_data");
                }
                setData();
            }
        });
        findViewById(R.id.iv_logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mIntent=new Intent();
                // Returns RESULT_OK with the model, the same as back, so the caller refreshes in
                // the same way on either exit.
                mIntent.putExtra("ques_data",quesModel);
                setResult(RESULT_OK,mIntent);
                finish();
            }
        });
        // Only a question whose isRequired is false can be skipped. Skipping records no answer or
        // note for it.
        findViewById(R.id.btn_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!quesModel.questions.get(nques).isRequired){
                    // Chooses the next question. Outside review it is simply nques + 1. In review
                    // it is the first later question not yet answered. For example, with five
                    // questions, nques 1, and questions 2 and 3 answered but 4 not, next is 4.
                    // From the last question, or when no later question is unanswered, next stays
                    // -1.
                    int next=-1;
                    if(nques<quesModel.questions.size()-1){
                        if(quesModel.onReview){
                            for(int i=nques+1;i<quesModel.questions.size();i++){
                                if(!quesModel.questions.get(i).isAnswered){
                                    next=i;
                                    break;
                                }
                            }
                        }else{
                            next=nques+1;
                        }
                    }
                    if(next>=0){
                        Intent intent=C.getIntent(SurveyMultiChoiceActivity.this,quesModel.questions.get(next).type);
                        intent.putExtra("ques_data",quesModel);
                        intent.putExtra("nques",next);
                        launcher.launch(intent);
                    }else{
                        // No next question remains, so the review screen opens. It receives -1 as
                        // "nques".
                        Intent intent=new Intent(SurveyMultiChoiceActivity.this, SurveySubmitReviewActivity.class);
                        intent.putExtra("ques_data",quesModel);
                        intent.putExtra("nques",next);
                        launcher.launch(intent);
                    }
                }else{
                    Utility.showToast("Can't skip, Question is required!",false);
                }
            }
        });
        findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collects the value of every checked option into a JSON array. For example,
                // checked options with values 3 and 7 give "[3,7]", which becomes the stored
                // answer.
                JSONArray ansArray=new JSONArray();
                for(int i=0;i<ll_cv_parent.getChildCount();i++){
                    CheckedTextView ctv=(CheckedTextView) ((FrameLayout)ll_cv_parent.getChildAt(i)).getChildAt(0);
                    if(ctv.isChecked()){
                        ansArray.put(quesModel.questions.get(nques).options.get(i).value);
                    }
                }
                // The note is copied into the model before validation, so it is kept even when a
                // check below fails.
                quesModel.questions.get(nques).note=et_note.getText().toString();
                // Checks run in this order: at least one option, then an attachment if a photo is
                // required, then a note if one is required. Only the first failing check shows its
                // toast.
                if(ansArray.length()==0){
                    Utility.showToast("Select answers!",false);
                }else if(quesModel.questions.get(nques).isPhotoRequired && pic_adapter.list.isEmpty()){
                    Utility.showToast("Photo/File required!",false);
                }else if(quesModel.questions.get(nques).isNote && TextUtils.isEmpty(et_note.getText().toString())){
                    Utility.showToast("Note required!",false);
                }else{
                    quesModel.questions.get(nques).answer=ansArray.toString();
                    // docimg_list is refilled with the same DocImg objects, in the same order, as
                    // pic_adapter.list. uploadDoc depends on this, because it walks docimg_list
                    // but updates pic_adapter.list at the same index.
                    quesModel.questions.get(nques).docimg_list.clear();
                    quesModel.questions.get(nques).docimg_list.addAll(pic_adapter.list);
                    if(Utility.isNetworkAvailable(SurveyMultiChoiceActivity.this)){
                        uploadDoc(SurveyMultiChoiceActivity.this,quesModel.questions.get(nques).docimg_list,0);
                    }else{
                        // Offline path. The answer is stored locally with the same request body
                        // that saveData would post, and the user moves on at once.
                        MyDatabase db=new MyDatabase(SurveyMultiChoiceActivity.this);
                        JSONObject main_object = new JSONObject();
                        try {
                            JSONArray pending_images=new JSONArray();
                            String images="";
                            // Sorts each attachment into one of two lists. An uploaded file
                            // contributes its server name. A remote file contributes the name
                            // taken from its file_url. A local file that exists and has
                            // upload_status 0 is queued by path in pending_images. For example, an
                            // uploaded "x.jpg", a remote ".../y.pdf" and a local "/cache/z.jpg"
                            // give images "x.jpg,y.pdf" and pending ["/cache/z.jpg"].
                            for(int i=0;i<pic_adapter.list.size();i++){
                                if(!TextUtils.isEmpty(pic_adapter.list.get(i).response_name)){
                                    if(TextUtils.isEmpty(images)){
                                        images=pic_adapter.list.get(i).response_name;
                                    }else{
                                        images+=","+pic_adapter.list.get(i).response_name;
                                    }
                                }else if(!TextUtils.isEmpty(pic_adapter.list.get(i).file_url)){
                                    if(TextUtils.isEmpty(images)){
                                        images=FileUtils.getFileName(pic_adapter.list.get(i).file_url);
                                    }else{
                                        images+=","+FileUtils.getFileName(pic_adapter.list.get(i).file_url);
                                    }
                                }else if(new File(pic_adapter.list.get(i).path).exists() && pic_adapter.list.get(i).upload_status==0){
                                    pending_images.put(pic_adapter.list.get(i).path);
                                }
                            }

                            JSONArray jsonArray = new JSONArray();
                            main_object.put("token", AppPreference.getTokenKey(SurveyMultiChoiceActivity.this));
                            main_object.put("form_id", quesModel.form_id);
                            main_object.put("project_id", quesModel.project_id);
                            main_object.put("form_code", quesModel.form_code);
                            main_object.put("workflow_id", quesModel.workflow_id);
                            main_object.put("current_stage_id", quesModel.stage_id);
                            main_object.put("current_substage_id", quesModel.substage_id);
                            main_object.put("data", jsonArray);
                            JSONObject jo=new JSONObject();
                            jsonArray.put(jo);
                            jo.put("ques_id", quesModel.questions.get(nques).q_field_name);
                            jo.put("ques_type", quesModel.questions.get(nques).type);
                            jo.put("answer", quesModel.questions.get(nques).answer);
                            jo.put("note", quesModel.questions.get(nques).note);
                            jo.put("images", images);
                            // The record is keyed by form, form code, project, workflow, stage,
                            // substage and question field name. setData reads it back and saveData
                            // deletes it using these same seven values.
                            db.saveQuesAns(""+quesModel.form_id,quesModel.form_code,
                                    ""+quesModel.project_id, ""+quesModel.workflow_id, ""+quesModel.stage_id, ""+quesModel.substage_id, ""+quesModel.questions.get(nques).q_field_name,
                                    ""+quesModel.questions.get(nques).type,
                                    ""+quesModel.questions.get(nques).answer,
                                    ""+quesModel.questions.get(nques).note,
                                    main_object.toString(),
                                    pending_images.toString(),images);
                            Utility.showToast("Network not available!\nDont worry, Data saved to local\nYou can submit latter",true);
                            // The question counts as answered from here on, although nothing has
                            // reached the server. In review mode it is therefore passed over.
                            quesModel.questions.get(nques).isAnswered=true;
                            int next=-1;
                            if(nques<quesModel.questions.size()-1){
                                if(quesModel.onReview){
                                    for(int i=nques+1;i<quesModel.questions.size();i++){
                                        if(!quesModel.questions.get(i).isAnswered){
                                            next=i;
                                            break;
                                        }
                                    }
                                }else{
                                    next=nques+1;
                                }
                            }
                            if(next>=0){
                                Intent intent=C.getIntent(SurveyMultiChoiceActivity.this,quesModel.questions.get(next).type);
                                intent.putExtra("ques_data",quesModel);
                                intent.putExtra("nques",next);
                                launcher.launch(intent);
                            }else{
                                Intent intent=new Intent(SurveyMultiChoiceActivity.this, SurveySubmitReviewActivity.class);
                                intent.putExtra("ques_data",quesModel);
                                intent.putExtra("nques",next);
                                launcher.launch(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        });
        rv_pic=findViewById(R.id.rv_pic);
        // Attachments scroll horizontally in one row.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rv_pic.setLayoutManager(layoutManager);
        pic_adapter=new PicAdapter(new ArrayList<>());
        rv_pic.setAdapter(pic_adapter);
        pic_adapter.notifyDataSetChanged();
        rv_pic.setHasFixedSize(false);
        rv_pic.setNestedScrollingEnabled(true);
        // Receives results from both the gallery picker and the camera. A picked content URI is
        // resolved to a file path, and only images are passed through FileUtils.getReducePic. A
        // result with no data URI falls back to the camera path in file_uri.
        fileResultLauncher=registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == RESULT_OK) {
                    String path = "";
                    if (result.getData() != null && result.getData().getData() != null) {
                        path = FileUtils.getPath(SurveyMultiChoiceActivity.this, result.getData().getData());
                        if (FileUtils.isImage(path)) {
                            path = FileUtils.getReducePic(SurveyMultiChoiceActivity.this, path);
                        }
                    } else if (!TextUtils.isEmpty(file_uri)) {
                        path = FileUtils.getReducePic(SurveyMultiChoiceActivity.this,file_uri);
                    }
                    // file_uri is cleared so that a later picker result cannot reuse a stale
                    // camera path.
                    file_uri = "";
                    File file = new File(path);
                    // A new entry gets upload_status 0, meaning local and not yet uploaded. A path
                    // that does not resolve to an existing file is rejected with a toast.
                    if (file.exists()) {
                        pic_adapter.list.add(new DocImg().setPath(path).setUploadStatus(0));
                        pic_adapter.notifyDataSetChanged();
                    } else {
                        Utility.showToast("Problem while accessing file! Please select another!", true);
                    }
                }
            }
        });
        iv_add=findViewById(R.id.iv_add);
        iv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupPopup(view,fileResultLauncher);
            }
        });
        et_note=findViewById(R.id.et_note);
        vforeground=findViewById(R.id.vforeground);
        vforeground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bottom-sheet callback below also hides the overlay on STATE_HIDDEN. The
                // explicit call here hides it at once.
                bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_HIDDEN);
                vforeground.setVisibility(View.GONE);
            }
        });
        bottomsheet_note=findViewById(R.id.bottomsheet_note);
        bottomSheetBehavior_note = BottomSheetBehavior.from(bottomsheet_note);
        bottomSheetBehavior_note.setHideable(true);
        // The note sheet starts hidden. It opens only through iv_note.
        bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_HIDDEN);
        findViewById(R.id.btn_add_note).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the note into the model before the sheet closes.
                quesModel.questions.get(nques).note=et_note.getText().toString();
                vforeground.setVisibility(View.GONE);
                Utility.closeKeyBoard(SurveyMultiChoiceActivity.this);
                // The keyboard is closed first, and the sheet is hidden 400 ms later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_HIDDEN);
                    }
                },400);
            }
        });
        // Unlike btn_add_note, this handler does not copy the note into the model. The text stays
        // in et_note, though, and btn_next reads it from there.
        findViewById(R.id.vclose_note).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vforeground.setVisibility(View.GONE);
                Utility.closeKeyBoard(SurveyMultiChoiceActivity.this);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_HIDDEN);
                    }
                },400);
            }
        });
        // Keeps the overlay in step with the sheet, including when the user drags the sheet closed
        // or open instead of using the buttons.
        bottomSheetBehavior_note.addBottomSheetCallback( new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if(newState==BottomSheetBehavior.STATE_HIDDEN){
                    vforeground.setVisibility(View.GONE);
                }
                if(newState==BottomSheetBehavior.STATE_EXPANDED){
                    vforeground.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });
        iv_note=findViewById(R.id.iv_note);
        iv_note.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_EXPANDED);
                vforeground.setVisibility(View.VISIBLE);
            }
        });
        // Swaps the icons to mark that a note or an attachment is required for this question.
        if(quesModel.questions.get(nques).isNote){
            iv_note.setImageDrawable(getResources().getDrawable(R.drawable.pen_sign2));
        }
        if(quesModel.questions.get(nques).isPhotoRequired){
            iv_add.setImageDrawable(getResources().getDrawable(R.drawable.ic_plus2));
        }
        setData();
    }

    /**
     * Redraws the answer in two passes. First it uses the model's saved answer, note and server
     * images, if the question is answered. Then an offline record for this question, if one
     * exists, overrides the checked options, the note and the attachment list. With neither, the
     * view is left as it is.
     */
    public void setData(){
        JSONArray answerArray=new JSONArray();
        if(quesModel.questions.get(nques).isAnswered){
            try {
                // If the stored answer is not a valid JSON array, answerArray stays empty and
                // every option is shown unchecked.
                answerArray=new JSONArray(quesModel.questions.get(nques).answer);
            } catch (Exception e) {
                e.printStackTrace();
            }
            for(int i=0;i<quesModel.questions.get(nques).options.size();i++){
                CheckedTextView ctv=(CheckedTextView) ((FrameLayout)ll_cv_parent.getChildAt(i)).getChildAt(0);

                // Every option is reset first, so checks left over from a previous draw are
                // cleared.
                ctv.setChecked(false);
                ctv.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                for(int j=0;j<answerArray.length();j++) {
                    try {
                        // Option values are compared as ints. An answer "[3,7]" checks the options
                        // whose value is 3 or 7.
                        if(answerArray.getInt(j)==quesModel.questions.get(nques).options.get(i).value){
                            ctv.setChecked(true);
                            ctv.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // An empty saved note leaves whatever text et_note already holds.
            if(!TextUtils.isEmpty(quesModel.questions.get(nques).note)){
                et_note.setText(quesModel.questions.get(nques).note);
            }
            pic_adapter.list.clear();
            if(!TextUtils.isEmpty(quesModel.questions.get(nques).images)){
                // Each comma-separated name becomes a remote entry with upload_status 2, whose URL
                // is quesModel.imgurl followed by the name. For example, "a.jpg,b.pdf" gives
                // imgurl + "a.jpg" and imgurl + "b.pdf".
                String[] images=quesModel.questions.get(nques).images.split(",");
                for(int i=0;i<images.length;i++){
                    DocImg docImg=new DocImg();
                    docImg.setFileUrl(quesModel.imgurl+images[i]);
                    docImg.setUploadStatus(2);
                    pic_adapter.list.add(docImg);
                    pic_adapter.notifyDataSetChanged();
                }
            }
        }
        // Restore an answer saved offline, if any
        try{
            MyDatabase db=new MyDatabase(SurveyMultiChoiceActivity.this);
            HashMap<String,String> ans_map=db.getQuesAns(""+quesModel.form_id,quesModel.form_code,""+
                            quesModel.project_id, ""+quesModel.workflow_id, ""+quesModel.stage_id, ""+quesModel.substage_id, ""+quesModel.questions.get(nques).q_field_name);
            if(ans_map!=null){
                if(!TextUtils.isEmpty(ans_map.get("answer"))){
                    answerArray=new JSONArray(ans_map.get("answer"));
                    for(int i=0;i<quesModel.questions.get(nques).options.size();i++){
                        CheckedTextView ctv=(CheckedTextView) ((FrameLayout)ll_cv_parent.getChildAt(i)).getChildAt(0);

                        // The option is reset to unchecked before performClick. Because the click
                        // listener flips the state, clicking an option that was already checked
                        // would uncheck it.
                        ctv.setChecked(false);
                        ctv.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                        for(int j=0;j<answerArray.length();j++) {
                            try {
                                if(answerArray.getInt(j)==quesModel.questions.get(nques).options.get(i).value){
                                    ctv.performClick();
                                    break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                if(!TextUtils.isEmpty(ans_map.get("note"))){
                    et_note.setText(ans_map.get("note"));
                }
                // The offline record's server files (its loaded_images names) and pending local
                // files replace the thumbnails added above.
                pic_adapter.list.clear();
                FileUtils.addServerFiles(pic_adapter.list, quesModel.imgurl, ans_map.get("loaded_images"));
                // unload_images holds the JSON array of local paths saved offline. If it fails to
                // parse, the catch below stops the restore at this point, leaving only the server
                // files just added.
                JSONArray pending_images=new JSONArray(ans_map.get("unload_images"));
                for(int i=0;i<pending_images.length();i++){
                    DocImg docImg=new DocImg();
                    docImg.setPath(pending_images.getString(i));
                    docImg.setUploadStatus(0);
                    // Restored local files get upload_status 0, so the next submit uploads them.
                    pic_adapter.list.add(docImg);
                    pic_adapter.notifyDataSetChanged();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows the attachment thumbnails. Its list is the working set of attachments, which btn_next,
     * uploadDoc and saveData also read and change. upload_status 0 marks a local file not yet
     * uploaded, 1 marks a file uploaded from this screen, and 2 marks a file known only by its
     * server URL.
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

        /**
         * Binds one thumbnail and its remove and open handlers. The handlers use the position
         * captured at bind time, and the notifyDataSetChanged after each removal rebinds every row
         * with fresh positions.
         */
        @Override
        public void onBindViewHolder(final MyViewHolder holder, int pos) {
            // Holders are never reused. The document name is set only in some branches, so a
            // recycled row could otherwise show another row's name.
            holder.setIsRecyclable(false);
            final int position = pos;
            // A remote entry loads from its URL, and a non-image remote file shows doc_bg with its
            // name. A local entry loads from its path, and a non-image local file shows only its
            // name.
            if(list.get(position).upload_status==2 && !TextUtils.isEmpty(list.get(position).file_url)){
                if (FileUtils.isImage(list.get(position).file_url)) {
                    Glide.with(SurveyMultiChoiceActivity.this).load(list.get(position).file_url).into(holder.iv);
                } else{
                    holder.iv.setImageResource(R.drawable.doc_bg);
                    holder.tv_doc_name.setText(FileUtils.getFileName(list.get(position).file_url));
                }
            }else{
                if (FileUtils.isImage(list.get(position).path)) {
                    Glide.with(SurveyMultiChoiceActivity.this).load(list.get(position).path).into(holder.iv);
                } else {
                    holder.tv_doc_name.setText(FileUtils.getFileName(list.get(position).path));
                }
            }
            holder.vclose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A local, unsent file is also deleted from disk if it is the app's own copy in
                    // the cache folder (never a document picked from the user's own path); server
                    // files are only removed from the question's comma list.
                    if(list.get(position).upload_status==0){
                        // The File is built before the entry is removed, because the path is read
                        // from the list.
                        File file=new File(list.get(position).path);
                        list.remove(position);
                        notifyDataSetChanged();
                        try {
                            if(file.exists() && FileUtils.isAppCopy(SurveyMultiChoiceActivity.this, file.getPath())){
                                file.delete();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else{
                        // The name (the server name of a file uploaded now, else the one in its
                        // file_url) is taken out of the list of names; for example "a,b,c" minus b
                        // gives "a,c".
                        quesModel.questions.get(nques).images = FileUtils.removeFileName(quesModel.questions.get(nques).images, list.get(position));
                        list.remove(position);
                        notifyDataSetChanged();
                    }
                }
            });
            holder.iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only entries with a local path open. Remote entries, with status 2, do
                    // nothing when tapped.
                    if(list.get(position).upload_status!=2){
                        openFile(new File(list.get(position).path));
                    }
                }
            });
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);

        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView iv;
            View vclose;
            TextView tv_doc_name;
            public MyViewHolder(View view) {
                super(view);
                iv=view.findViewById(R.id.iv);
                vclose=view.findViewById(R.id.vclose);
                tv_doc_name=view.findViewById(R.id.tv_doc_name);
            }
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(SurveyMultiChoiceActivity.this).inflate(R.layout.item_doc_thumb, parent, false);
            return new MyViewHolder(view);
        }
    }

    /**
     * Shows a drop-down under the add icon offering gallery or camera. Both choices report to the
     * same launcher, fileResultLauncher.
     */
    private void showPopupPopup(View v,ActivityResultLauncher<Intent> activityResultLauncher){
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.popup_file, null);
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
     * With camera permission granted, the camera intent from FileUtils.cameraProcess is launched,
     * and its "filepath" extra is kept in file_uri for the result callback. Otherwise only the
     * permission request, with code 100, is made, and the camera is not opened in this call.
     */
    private void checkPermission(ActivityResultLauncher<Intent> activityResultLauncher) {
        try {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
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
     * Opens a local file in an external viewer. FileUtils.getUri supplies the URI, and read
     * permission is granted on it. If no app can handle the MIME type, a toast asks the user to
     * install one.
     */
    public void openFile(File file) {
        try {
            Uri uri = FileUtils.getUri(SurveyMultiChoiceActivity.this, file.getAbsolutePath());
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
        String[] mimeTypes={"image/*","application/pdf","application/msword","text/*","application/vnd.ms-excel"};
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeTypes.length == 1 ? mimeTypes[0] : "*/*");
        if (mimeTypes.length > 0) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activityResultLauncher.launch(intent);
    }
    // Uploads the pending files one after another, then submits the answer
    public void uploadDoc(Context ctx,ArrayList<DocImg> wh_list,int pos){
        // Uploads one file per call and recurses from the response callback, so uploads run
        // strictly one after another; saveData runs only after the last index is passed, and a
        // failed upload stops the chain, so nothing is submitted.
        if(pos<wh_list.size()){
            // Entries already uploaded (status 1), remote entries (status 2) and entries without a
            // local path are skipped by moving straight to pos + 1.
            if(!(wh_list.get(pos).upload_status>0) && !TextUtils.isEmpty(wh_list.get(pos).path)){
                MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                builder.addFormDataPart("token", AppPreference.getTokenKey(ctx));
                // The whole file is read into memory and sent as the "uploaded_file" form part,
                // under its own file name, alongside the token.
                builder.addFormDataPart("uploaded_file",new File(wh_list.get(pos).path).getName(), RequestBody.create(MultipartBody.FORM,FileUtils.getBytes(wh_list.get(pos).path)));
                Process process=new Process(ctx);
                process.show();
                RequestBody multipartBody = builder.build();
                Call<ResponseBody> call = RetrofitClient.getInstance(ctx).create(GetRetrofitData.class).getPostBody(Urls.URL_FILE_UPLOAD, multipartBody);
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        process.hide();
                        try {
                            String res = response.body().string();
                            Log.e("tripfile", "response: " + res);
                            JSONObject jsonResponse=new JSONObject(res);
                            // When status is false the entry stays at upload_status 0, the
                            // server's message is shown and the chain stops there.
                            if (jsonResponse.getBoolean("status")) {
                                // Updates pic_adapter.list rather than wh_list. Both hold the same
                                // objects at the same index, because btn_next filled docimg_list
                                // from pic_adapter.list.
                                pic_adapter.list.get(pos).upload_status=1;
                                pic_adapter.list.get(pos).setResponseName(jsonResponse.getString("file_name"));
                                pic_adapter.notifyDataSetChanged();
                                // The server's file name is appended to the question's comma list.
                                // For example, "a.jpg" plus "b.jpg" gives "a.jpg,b.jpg". The
                                // append is skipped when the list already contains the name.
                                if(TextUtils.isEmpty(quesModel.questions.get(nques).images)){
                                    quesModel.questions.get(nques).images=pic_adapter.list.get(pos).response_name;
                                }else if(!quesModel.questions.get(nques).images.contains(pic_adapter.list.get(pos).response_name)){
                                    quesModel.questions.get(nques).images+=","+pic_adapter.list.get(pos).response_name;
                                }
                                uploadDoc(ctx,wh_list,(pos+1));
                            } else {
                                Utility.showToast(jsonResponse.getString("message"), false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Utility.showToast("There is issue while uploading images.",false);
                            pic_adapter.notifyDataSetChanged();
                        }
                    }
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        process.hide();
                        Utility.showToast("There is issue while uploading images.",false);
                        pic_adapter.notifyDataSetChanged();
                    }
                });

            }else{
                uploadDoc(ctx,wh_list,(pos+1));
            }
        }else{
            // Every entry has been handled at this point, so the answer is posted.
            pic_adapter.notifyDataSetChanged();
            saveData(ctx);
        }
    }
    /**
     * Posts the current question's answer as JSON to Urls.URL_SUBMIT. On success it marks the
     * question answered, opens the next screen and deletes any offline record for the question.
     * The request has the same shape that btn_next stores offline.
     */
    public void saveData(Context ctx){
        JSONObject main_object = new JSONObject();
        try {
            JSONArray img_list=new JSONArray();
            String images="";
            // An entry with no server response name is a remote file (every local file has been
            // uploaded by now) and contributes its file name from file_url, giving a comma list
            // such as "a.jpg,b.pdf".
            for(int i=0;i<pic_adapter.list.size();i++){
                if(!TextUtils.isEmpty(pic_adapter.list.get(i).response_name)){
                    img_list.put(pic_adapter.list.get(i).response_name);
                    if(TextUtils.isEmpty(images)){
                        images=pic_adapter.list.get(i).response_name;
                    }else{
                        images+=","+pic_adapter.list.get(i).response_name;
                    }
                }else if(TextUtils.isEmpty(images)){
                    images=FileUtils.getFileName(pic_adapter.list.get(i).file_url);
                }else{
                    images+=","+FileUtils.getFileName(pic_adapter.list.get(i).file_url);
                }
            }
            // The body carries the token and the form, project, workflow, stage and substage ids.
            // Its "data" array holds one object for this question: id, type, answer, note and the
            // comma list of file names.
            JSONArray jsonArray = new JSONArray();
            main_object.put("token", AppPreference.getTokenKey(ctx));
            main_object.put("form_id", quesModel.form_id);
            main_object.put("project_id", quesModel.project_id);
            main_object.put("form_code", quesModel.form_code);
            main_object.put("workflow_id", quesModel.workflow_id);
            main_object.put("current_stage_id", quesModel.stage_id);
            main_object.put("current_substage_id", quesModel.substage_id);
            main_object.put("data", jsonArray);
            JSONObject jo=new JSONObject();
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
        Log.e("submit_req"+nques, " " + main_object.optJSONArray("data"));
        Process process=new Process(ctx);
        // The progress dialog stays up until either callback below hides it.
        process.show();
        RequestBody requestBody = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                (main_object.toString()));
        Call<ResponseBody> call = RetrofitClient.getInstance(ctx).create(GetRetrofitData.class).getPostBody(Urls.URL_SUBMIT, requestBody);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                process.hide();
                try {
                    String res=response.body().string();
                    Log.e("submit_response"+nques,": "+res);
                    JSONObject jsonResponse=new JSONObject(res);
                    boolean status=jsonResponse.getBoolean("status");
                    // If status is false, nothing changes except the server's message being shown.
                    // The user stays on this question.
                    if(status){
                        quesModel.questions.get(nques).isAnswered=true;
                        // Uses the same next-question rule as skip and the offline save: nques + 1
                        // outside review, and the first later unanswered question in review.
                        int next=-1;
                        if(nques<quesModel.questions.size()-1){
                            if(quesModel.onReview){
                                for(int i=nques+1;i<quesModel.questions.size();i++){
                                    if(!quesModel.questions.get(i).isAnswered){
                                        next=i;
                                        break;
                                    }
                                }
                            }else{
                                next=nques+1;
                            }
                        }
                        if(next>=0){
                            Intent intent=C.getIntent(ctx,quesModel.questions.get(next).type);
                            intent.putExtra("ques_data",quesModel);
                            intent.putExtra("nques",next);
                            launcher.launch(intent);
                        }else{
                            Intent intent=new Intent(ctx, SurveySubmitReviewActivity.class);
                            intent.putExtra("ques_data",quesModel);
                            intent.putExtra("nques",next);
                            launcher.launch(intent);
                        }
                        // The offline copy is deleted after a successful submit, so setData will
                        // not restore an answer the server already has.
                        MyDatabase db=new MyDatabase(SurveyMultiChoiceActivity.this);
                        db.deleteQuesAns(""+quesModel.form_id,quesModel.form_code,
                                ""+quesModel.project_id, ""+quesModel.workflow_id, ""+quesModel.stage_id, ""+quesModel.substage_id,""+quesModel.questions.get(nques).q_field_name);

                    }
                    // The server's message is shown for both success and failure statuses.
                    Utility.showToast(jsonResponse.getString("message"),false);
                } catch (Exception e) {
                    e.printStackTrace();
                    Utility.showToast("Something went wrong!\n"+e.getMessage(),false);
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure leaves the question unanswered and the offline record as it
                // was.
                process.hide();
                Utility.showToast("Something went wrong!\n" + t.getMessage(), false);
            }
        });
    }

    /**
     * Returns the current model with RESULT_OK, so the previous screen receives every answer given
     * here and further on.
     */
    @Override
    public void onBackPressed() {
        Intent mIntent=new Intent();
        mIntent.putExtra("ques_data",quesModel);
        setResult(RESULT_OK,mIntent);
        finish();
    }
}
