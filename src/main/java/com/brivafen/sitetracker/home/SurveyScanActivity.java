/*
 * Shows one survey question answered by a barcode scan or typed text, with optional attached
 * photos or files and a note, and moves the user on to the next question. The QuesModel and
 * question index arrive as intent extras. The model is changed in place, handed to each screen
 * launched next, and handed back when this screen exits. With a network, Next uploads each new
 * file through a chain of uploadDoc calls, then saveData posts the answer and moves on. Without
 * one, the answer and the pending file paths are written to the local database and the user still
 * moves on. setData refills the inputs on create and after any launched screen returns, and
 * PicAdapter's list is the working set of attachments for all of these steps.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;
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
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SurveyScanActivity extends BaseActivity {
    TextView tv_step,tv_ques,tv_order_id;
    /**
     * Index into quesModel.questions of the question shown here. It is -1 when the intent has no
     * "nques" extra, so callers must pass a valid index.
     */
    int nques;
    ActivityResultLauncher<Intent> launcher,fileResultLauncher;
    /**
     * Shared survey state. It is changed in place here and passed forward and back through
     * "ques_data" extras.
     */
    QuesModel quesModel;
    String TAG = "ReminderActivity";
    EditText et_result;
    RecyclerView rv_pic;
    PicAdapter pic_adapter;
    ImageView iv_add,iv_note;
    /**
     * Output path of the camera capture, kept between launching the camera and its result. It is
     * empty when no capture is pending.
     */
    String file_uri="";
    /**
     * Holds the current chooser popup so its own click listeners can dismiss it. Each tap on
     * iv_add replaces it with a new popup.
     */
    PopupWindow cam_popup;
    BottomSheetBehavior bottomSheetBehavior_note;
    /**
     * Overlay shown while the note sheet is expanded. Tapping it hides the sheet.
     */
    View vforeground;
    CoordinatorLayout bottomsheet_note;
    EditText et_note;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_scan);
        // Both extras are read before any view is filled, because every later step indexes
        // quesModel.questions with nques.
        quesModel = (QuesModel) getIntent().getSerializableExtra("ques_data");
        nques = getIntent().getIntExtra("nques", -1);

        tv_step = findViewById(R.id.tv_step);
        tv_ques = findViewById(R.id.tv_ques);
        tv_order_id = findViewById(R.id.tv_order_id);
        tv_order_id.setText(quesModel.WorkId);
        // The label is one-based. For nques 0 and five questions it reads "Step 1 of 5".
        tv_step.setText("Step "+(nques + 1)+" of "+quesModel.questions.size());
        tv_ques.setText(quesModel.questions.get(nques).ques);
        et_result = findViewById(R.id.et_result);

        // Whenever a launched screen returns, the fields are reloaded from the quesModel it hands
        // back in "ques_data" and the local database. This picks up state saved while this screen
        // was hidden.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // A result without a model keeps the current object, but the fields are still
                // reloaded.
                if (result.getData() != null && result.getData().hasExtra("ques_data")) {
                    quesModel = (QuesModel) result.getData().getSerializableExtra("ques_data");
                }
                setData();
            }
        });

        // The logo and the back button both return RESULT_OK with the model, so the caller always
        // takes this as a normal exit.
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
                // Only optional questions can be skipped. Skipping records no answer and changes
                // no state in the model.
                if(!quesModel.questions.get(nques).isRequired){
                    // The next index follows the same rule as after a saved answer. If this is the
                    // last question, next stays -1. In review mode it is the first unanswered
                    // question after this one, or -1 if there is none. Otherwise it is simply
                    // nques + 1. Example: five questions, nques 1, onReview, question 2 answered
                    // and question 3 not, gives next 3.
                    int next=-1;
                    if((nques < quesModel.questions.size() - 1)){
                        if(quesModel.onReview){
                            for(int a=nques+1;a<quesModel.questions.size();a++){
                                if(!quesModel.questions.get(a).isAnswered){
                                    next = a;
                                    break;
                                }
                            }
                        }else{
                            next = nques + 1;
                        }
                    }
                    // A next of -1 opens the submit review screen, which also receives -1 as its
                    // "nques". Any other value opens the screen that C.getIntent picks for that
                    // question's type.
                    if (next >= 0) {
                        Intent intent = C.getIntent(SurveyScanActivity.this, quesModel.questions.get(next).type);
                        intent.putExtra("ques_data", quesModel);
                        intent.putExtra("nques", next);
                        launcher.launch(intent);
                    } else {
                        Intent intent = new Intent(SurveyScanActivity.this, SurveySubmitReviewActivity.class);
                        intent.putExtra("ques_data", quesModel);
                        intent.putExtra("nques", next);
                        launcher.launch(intent);
                    }
                }else{
                    Utility.showToast("Can't skip, Question is required!",false);
                }
            }
        });

        findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The note is copied from the sheet's text box before the checks. It is kept on
                // the model even when a check fails or the sheet was closed without tapping add.
                quesModel.questions.get(nques).note = et_note.getText().toString();
                // Checks run in a fixed order: an answer is needed, then at least one attachment
                // if photos are required, then a non-empty note if a note is required. Only the
                // first failing check is reported.
                if (TextUtils.isEmpty(et_result.getText().toString())) {
                    Utility.showToast("Please answer/scan code!", false);
                } else if (quesModel.questions.get(nques).isPhotoRequired && pic_adapter.list.isEmpty()) {
                    Utility.showToast("Photo/File required!", false);
                } else if (quesModel.questions.get(nques).isNote && TextUtils.isEmpty(et_note.getText().toString())) {
                    Utility.showToast("Note required!", false);
                } else {
                    // The answer and the attachment list are committed to the model only after all
                    // checks pass. docimg_list receives the same DocImg objects the adapter holds.
                    quesModel.questions.get(nques).answer = et_result.getText().toString();
                    quesModel.questions.get(nques).docimg_list.clear();
                    quesModel.questions.get(nques).docimg_list.addAll(pic_adapter.list);
                    // Online path. uploadDoc walks the list from index 0, and its last step calls
                    // saveData. Navigation happens only from saveData's success callback.
                    if (Utility.isNetworkAvailable(SurveyScanActivity.this)) {
                        uploadDoc(SurveyScanActivity.this, quesModel.questions.get(nques).docimg_list, 0);
                    } else {
                        // Offline path. The answer is stored locally and the user moves on as if
                        // it had been submitted.
                        MyDatabase db = new MyDatabase(SurveyScanActivity.this);
                        JSONObject main_object = new JSONObject();
                        try{
                            JSONArray pending_images = new JSONArray();
                            String images="";
                            // Each attachment is sorted into one of two places. A file that this
                            // screen uploaded contributes its server response name to the comma
                            // list. A server file loaded earlier contributes the file name of its
                            // URL. A local file goes to pending_images instead.
                            for(int a=0;a<pic_adapter.list.size();a++){
                                if(!TextUtils.isEmpty(pic_adapter.list.get(a).response_name)){
                                    if(TextUtils.isEmpty(images)){
                                        images = pic_adapter.list.get(a).response_name;
                                    }else{
                                        images = images + ","+pic_adapter.list.get(a).response_name;
                                    }
                                }else if(!TextUtils.isEmpty(pic_adapter.list.get(a).file_url)){
                                    if(TextUtils.isEmpty(images)){
                                        images = FileUtils.getFileName(pic_adapter.list.get(a).file_url);
                                    }else{
                                        images = images + ","+FileUtils.getFileName(pic_adapter.list.get(a).file_url);
                                    }
                                }else{
                                    // A local path is queued only if the file still exists and its
                                    // upload status is 0. Missing files are dropped without a
                                    // message.
                                    if(new File(pic_adapter.list.get(a).path).exists()){
                                        if(pic_adapter.list.get(a).upload_status==0)
                                        pending_images.put(pic_adapter.list.get(a).path);
                                    }
                                }
                            }
                            // The data array is put into main_object before it is filled. This
                            // works because JSONArray and JSONObject keep references, and
                            // main_object is serialized only after jo is complete.
                            JSONArray jsonArray = new JSONArray();

                            main_object.put("token", AppPreference.getTokenKey(SurveyScanActivity.this));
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

                            // The row is keyed by form, project, workflow, stage, substage and
                            // question field. It stores the full request JSON, the pending paths
                            // as a JSON array string, and the comma list of names already on the
                            // server. setData reads the same key back.
                            db.saveQuesAns(""+quesModel.form_id, quesModel.form_code, ""+quesModel.project_id, ""+quesModel.workflow_id, ""+quesModel.stage_id, ""+quesModel.substage_id,
                                    ""+quesModel.questions.get(nques).q_field_name, ""+quesModel.questions.get(nques).type, ""+quesModel.questions.get(nques).answer, ""+quesModel.questions.get(nques).note,
                                    main_object.toString(),
                                    pending_images.toString(), images);

                            Utility.showToast("Network not available!\nDont worry, Data saved to local\nYou can submit latter", true);

                            // The question counts as answered locally, so in review mode the
                            // search for the next question moves past it.
                            quesModel.questions.get(nques).isAnswered = true;
                            int next=-1;
                            if((nques < quesModel.questions.size() - 1)){
                                if(quesModel.onReview){
                                    for(int a=nques+1;a<quesModel.questions.size();a++){
                                        if(!quesModel.questions.get(a).isAnswered){
                                            next = a;
                                            break;
                                        }
                                    }
                                }else{
                                    next = nques + 1;
                                }
                            }
                            if (next >= 0) {
                                Intent intent = C.getIntent(SurveyScanActivity.this, quesModel.questions.get(next).type);
                                intent.putExtra("ques_data", quesModel);
                                intent.putExtra("nques", next);
                                launcher.launch(intent);
                            } else {
                                Intent intent = new Intent(SurveyScanActivity.this, SurveySubmitReviewActivity.class);
                                intent.putExtra("ques_data", quesModel);
                                intent.putExtra("nques", next);
                                launcher.launch(intent);
                            }

                        }catch(Exception e){
                            e.printStackTrace();
                            Utility.showToast("Something went wrong!\n" + e.getMessage(), false);
                        }
                    }
                }
            }
        });


        findViewById(R.id.btn_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onScanButtonClicked(v);
            }
        });

        rv_pic = findViewById(R.id.rv_pic);
        // Thumbnails scroll horizontally in one row.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rv_pic.setLayoutManager(layoutManager);
        // The adapter starts empty. setData, the file picker and the camera fill its list.
        pic_adapter = new PicAdapter(new ArrayList<>());
        rv_pic.setAdapter(pic_adapter);
        pic_adapter.notifyDataSetChanged();
        rv_pic.setHasFixedSize(false);
        rv_pic.setNestedScrollingEnabled(true);

        // Handles both gallery picks and camera captures that were launched from the chooser
        // popup.
        fileResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == RESULT_OK) {
                    String path="";
                    // A gallery pick returns a content Uri, which FileUtils.getPath turns into a
                    // file path. Only images go through getReducePic, so documents keep their
                    // original path.
                    if(result.getData()!=null && result.getData().getData()!=null){
                        path = FileUtils.getPath(SurveyScanActivity.this, result.getData().getData());
                        if(FileUtils.isImage(path)){
                            path = FileUtils.getReducePic(SurveyScanActivity.this,path);
                        }
                    }else if(!TextUtils.isEmpty(file_uri)){
                        path = FileUtils.getReducePic(SurveyScanActivity.this,file_uri);
                    }
                    // file_uri is cleared on every OK result, so a later gallery pick can't reuse
                    // an old capture path.
                    file_uri="";
                    // An empty path from the branches above gives new File(""), which does not
                    // exist, so it reaches the error toast. New items get status 0, which marks
                    // them for upload.
                    if(new File(path).exists()){
                        pic_adapter.list.add(new DocImg().setPath(path).setUploadStatus(0));
                        pic_adapter.notifyDataSetChanged();
                    }else{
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
        vforeground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay closes the note sheet without saving the text to the model. btn_next
                // still reads et_note directly.
                bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_HIDDEN);
                vforeground.setVisibility(View.GONE);
            }
        });
        bottomsheet_note = findViewById(R.id.bottomsheet_note);
        bottomSheetBehavior_note = BottomSheetBehavior.from(bottomsheet_note);
        bottomSheetBehavior_note.setHideable(true);
        // The sheet must be hideable before STATE_HIDDEN can be set, so it starts out of view.
        bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_HIDDEN);
        findViewById(R.id.btn_add_note).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only this button writes the note into the model before Next is pressed.
                quesModel.questions.get(nques).note = et_note.getText().toString();
                vforeground.setVisibility(View.GONE);
                Utility.closeKeyBoard(SurveyScanActivity.this);
                // The keyboard close is requested first, and the sheet is hidden 400 ms later, so
                // the two don't happen in the same frame.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_HIDDEN);
                    }
                }, 400);
            }
        });

        // Closes the sheet and keeps the typed text in et_note, but doesn't copy it to the model.
        findViewById(R.id.vclose_note).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vforeground.setVisibility(View.GONE);
                Utility.closeKeyBoard(SurveyScanActivity.this);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_HIDDEN);
                    }
                }, 400);
            }
        });


        // Keeps the overlay in step with sheet states reached by dragging as well as by code. It
        // is visible when the sheet is expanded and gone when it is hidden.
        bottomSheetBehavior_note.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    vforeground.setVisibility(View.GONE);
                }
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    vforeground.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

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
        // Different icons mark a required note or required attachment. The requirement itself is
        // enforced only in btn_next.
        if(quesModel.questions.get(nques).isNote){
            iv_note.setImageDrawable(getResources().getDrawable(R.drawable.pen_sign2));
        }
        if(quesModel.questions.get(nques).isPhotoRequired){
            iv_add.setImageDrawable(getResources().getDrawable(R.drawable.ic_plus2));
        }
        // setData runs last because it writes into et_note and pic_adapter, and both must already
        // exist.
        setData();
    }

    /**
     * Fills the inputs from the question's saved answer first, then from any local offline row.
     * The local row overrides answer and note and replaces the thumbnail list with its server
     * files and pending local files.
     */
    public void setData(){
        // Values from the model are used only for an answered question, and empty answer or note
        // strings leave the current text in place.
        if(quesModel.questions.get(nques).isAnswered){
            if(!TextUtils.isEmpty(quesModel.questions.get(nques).answer)){
                et_result.setText(quesModel.questions.get(nques).answer);
            }
            if(!TextUtils.isEmpty(quesModel.questions.get(nques).note)){
                et_note.setText(quesModel.questions.get(nques).note);
            }
            pic_adapter.list.clear();
            if(!TextUtils.isEmpty(quesModel.questions.get(nques).images)){
                // The stored names are joined to the model's image URL prefix. For prefix P and
                // images "a.jpg,b.pdf" this gives two items, P+"a.jpg" and P+"b.pdf", both with
                // status 2.
                String[] images = quesModel.questions.get(nques).images.split(",");
                for(int a=0;a<images.length;a++){
                    DocImg docImg = new DocImg();
                    docImg.setFileUrl(quesModel.imgurl+images[a]);
                    docImg.setUploadStatus(2);
                    pic_adapter.list.add(docImg);
                    pic_adapter.notifyDataSetChanged();
                }
            }
        }
        // A local offline row wins over the model. Any failure while reading or parsing it is only
        // logged, and whatever was filled before the failure stays.
        try {
            MyDatabase db= new MyDatabase(SurveyScanActivity.this);
            HashMap<String, String> ans_map = db.getQuesAns(""+quesModel.form_id, quesModel.form_code, ""+quesModel.project_id, ""+quesModel.workflow_id, ""+quesModel.stage_id, ""+quesModel.substage_id,
                    ""+quesModel.questions.get(nques).q_field_name);
            // A null map means there is no local row. In that case, and for an unanswered
            // question, the thumbnail list is left as it was, so items added before opening the
            // next screen survive the return.
            if(ans_map!=null){
                if(!TextUtils.isEmpty(ans_map.get("answer"))){
                    et_result.setText(ans_map.get("answer"));
                }
                if(!TextUtils.isEmpty(ans_map.get("note"))){
                    et_note.setText(ans_map.get("note"));
                }
                pic_adapter.list.clear();
                // Names the server already has are added through FileUtils.addServerFiles. Then
                // the pending paths are parsed from the "unload_images" value as a JSON array and
                // added back with status 0, so the next online Next uploads them.
                FileUtils.addServerFiles(pic_adapter.list, quesModel.imgurl, ans_map.get("loaded_images"));
                JSONArray pending_images = new JSONArray(ans_map.get("unload_images"));
                for(int a=0;a<pending_images.length();a++){
                    DocImg docImg = new DocImg();
                    docImg.setPath(pending_images.getString(a));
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
     * Binds the attachment thumbnails. Its list is the same one that btn_next, uploadDoc and
     * saveData read.
     */
    public class PicAdapter extends RecyclerView.Adapter<PicAdapter.MyViewHolder> {
        /**
         * Holds DocImg items whose upload_status is 0 for a local file still to upload, 1 once
         * this screen has uploaded it, and 2 for a server file loaded in setData.
         */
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
            // Holders are not recycled and every removal calls notifyDataSetChanged, so each click
            // listener's captured position matches the current list.
            holder.setIsRecyclable(false);
            int position = pos;

            // A server item is shown from its URL. Images load through Glide, and other files get
            // the document background and their name.
            if (list.get(position).upload_status == 2 && !TextUtils.isEmpty(list.get(position).file_url)) {
                if (FileUtils.isImage(list.get(position).file_url))
                    Glide.with(SurveyScanActivity.this).load(list.get(position).file_url).into(holder.iv);
                else {
                    holder.iv.setImageResource(R.drawable.doc_bg);
                    holder.tv_doc_name.setText(FileUtils.getFileName(list.get(position).file_url));
                }
            } else {
                // A local item that is not an image shows only its file name.
                if (FileUtils.isImage(list.get(position).path))
                    Glide.with(SurveyScanActivity.this).load(list.get(position).path).into(holder.iv);
                else
                    holder.tv_doc_name.setText(FileUtils.getFileName(list.get(position).path));
            }
            holder.vclose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Local files (status 0) are deleted from disk on removal when they are the
                    // app's own copies in the cache folder. Server items are taken out of the
                    // comma list instead, as whole entries.
                    if (list.get(position).upload_status == 0) {
                        File file = new File(list.get(position).path);
                        // The File is taken before the removal because position indexes the item
                        // being removed.
                        list.remove(position);
                        notifyDataSetChanged();
                        try {
                            if (file.exists() && FileUtils.isAppCopy(SurveyScanActivity.this, file.getPath()))
                                file.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else{
                        // The model's comma list is updated before the removal, so setData on
                        // return doesn't bring the server file back.
                        quesModel.questions.get(nques).images = FileUtils.removeFileName(quesModel.questions.get(nques).images, list.get(position));
                        list.remove(position);
                        notifyDataSetChanged();
                    }
                }
            });

            holder.iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only local files open on tap. Server items (status 2) have no local path.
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
            View view = LayoutInflater.from(SurveyScanActivity.this).inflate(R.layout.item_doc_thumb, parent, false);
            return new MyViewHolder(view);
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
    }

    /**
     * Bundle keys that keep the two scanner options across activity recreation.
     */
    private static final String KEY_ALLOW_MANUAL_INPUT = "allow_manual_input";
    private static final String KEY_ENABLE_AUTO_ZOOM = "enable_auto_zoom";
    private boolean allowManualInput;
    private boolean enableAutoZoom;
    /**
     * Called with the clicked view and cast to CheckBox, so it must only be wired to a CheckBox.
     * The option takes effect on the next scan.
     */
    public void onAllowManualInputCheckboxClicked(View view) {
        allowManualInput = ((CheckBox) view).isChecked();
    }

    public void onEnableAutoZoomCheckboxClicked(View view) {
        enableAutoZoom = ((CheckBox) view).isChecked();
    }

    /**
     * Builds the scanner options from the two checkbox flags each time. A successful scan writes
     * the barcode's raw value into et_result, which is the field btn_next requires.
     */
    public void onScanButtonClicked(View view) {
        GmsBarcodeScannerOptions.Builder optionsBuilder = new GmsBarcodeScannerOptions.Builder();
        if (allowManualInput) {
            optionsBuilder.allowManualInput();
        }
        if (enableAutoZoom) {
            optionsBuilder.enableAutoZoom();
        }
        GmsBarcodeScanner gmsBarcodeScanner = GmsBarcodeScanning.getClient(this, optionsBuilder.build());
        gmsBarcodeScanner
                .startScan()
                .addOnSuccessListener(
                        barcode -> et_result.setText(
                                barcode.getRawValue())
                )
                .addOnFailureListener(
                        e -> Utility.showToast(getErrorMessage(e),false))
                .addOnCanceledListener(
                        () -> Utility.showToast(getString(R.string.error_scanner_cancelled),false));
    }

    /**
     * The flags are written before super so they sit in the same bundle the framework saves.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean(KEY_ALLOW_MANUAL_INPUT, allowManualInput);
        savedInstanceState.putBoolean(KEY_ENABLE_AUTO_ZOOM, enableAutoZoom);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * A missing key reads as false, which matches the flags' defaults.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        allowManualInput = savedInstanceState.getBoolean(KEY_ALLOW_MANUAL_INPUT);
        enableAutoZoom = savedInstanceState.getBoolean(KEY_ENABLE_AUTO_ZOOM);
    }

    /**
     * Formats the display value, raw value, format and value type on four lines with Locale.US,
     * then wraps them in the barcode_result string resource.
     */
    private String getSuccessfulMessage(Barcode barcode) {
        String barcodeValue =
                String.format(
                        Locale.US,
                        "Display Value: %s\nRaw Value: %s\nFormat: %s\nValue Type: %s",
                        barcode.getDisplayValue(),
                        barcode.getRawValue(),
                        barcode.getFormat(),
                        barcode.getValueType());
        return getString(R.string.barcode_result, barcodeValue);
    }

    /**
     * Camera permission and app name errors get their own text. Other ML Kit codes format the
     * default message with the exception. Exceptions that are not from ML Kit show their own
     * message.
     */
    private String getErrorMessage(Exception e) {
        if (e instanceof MlKitException) {
            switch (((MlKitException) e).getErrorCode()) {
                case MlKitException.CODE_SCANNER_CAMERA_PERMISSION_NOT_GRANTED:
                    return getString(R.string.error_camera_permission_not_granted);
                case MlKitException.CODE_SCANNER_APP_NAME_UNAVAILABLE:
                    return getString(R.string.error_app_name_unavailable);
                default:
                    return getString(R.string.error_default_message, e);
            }
        } else {
            return e.getMessage();
        }
    }


    /**
     * Opens a small popup anchored under the tapped view. Both choices dismiss it first and then
     * start their flow with the given launcher, so results reach fileResultLauncher.
     */
    private void showPopupPopup(View v, ActivityResultLauncher<Intent> activityResultLauncher) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
     * With camera permission, the path from the intent's "filepath" extra is stored in file_uri
     * before launch, because the result carries no data. Without permission, only the request
     * (code 100) is made and no capture starts.
     */
    private void checkPermission(ActivityResultLauncher<Intent> activityResultLauncher) {
        try {
            if (ActivityCompat.checkSelfPermission(SurveyScanActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                Intent intent = FileUtils.cameraProcess(SurveyScanActivity.this);
                file_uri = intent.getStringExtra("filepath");
                activityResultLauncher.launch(intent);
            } else {
                ActivityCompat.requestPermissions(SurveyScanActivity.this, new String[]{Manifest.permission.CAMERA}, 100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a Uri for the file from FileUtils and grants the viewer read access. If no app can
     * handle the type, the user is asked to install one, and other errors are only logged.
     */
    public void openFile(File file) {
        try {
            Uri uri = FileUtils.getUri(SurveyScanActivity.this, file.getAbsolutePath());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, FileUtils.getMimeType(file.getPath()));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Utility.showToast("Download application to open this file.",true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void selectFile(ActivityResultLauncher<Intent> activityResultLauncher) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        String[] mimeTypes = {"image/*", "application/pdf", "application/msword", "text/*", "application/vnd.ms-excel"};

        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (mimeTypes.length == 1) intent.setType(mimeTypes[0]);
        else intent.setType("*/*");
        if (mimeTypes.length > 0) intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activityResultLauncher.launch(intent);
    }

    /**
     * Uploads files one at a time by recursion over pos. When pos passes the end, it calls
     * saveData. An item is skipped if its status is above 0 or it has no path, so already uploaded
     * items and server files are not sent again when Next is pressed after a failed run.
     */
    public void uploadDoc(Context context, ArrayList<DocImg> wh_list, int pos) {
        if (pos < wh_list.size()) {
            if (wh_list.get(pos).upload_status > 0 || TextUtils.isEmpty(wh_list.get(pos).path)) {
                uploadDoc(context, wh_list, pos + 1);
            } else {
                MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                builder.addFormDataPart("token", AppPreference.getTokenKey(context));
                // The part is named uploaded_file and carries the local file name and the bytes
                // from FileUtils.getBytes. It is sent with the stored token.
                builder.addFormDataPart("uploaded_file", new File(wh_list.get(pos).path).getName(), RequestBody.create(MultipartBody.FORM, FileUtils.getBytes(wh_list.get(pos).path)));
                Process process = new Process(context);
                process.show();
                RequestBody multipartBody = builder.build();
                Call<ResponseBody> call = RetrofitClient.getInstance(context).create(GetRetrofitData.class).getPostBody(Urls.URL_FILE_UPLOAD, multipartBody);
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        process.hide();
                        try {
                            // For a non-2xx reply, Retrofit's body() is null, so this throws and
                            // the catch shows the upload error.
                            String res = response.body().string();
                            Log.e("tripfile", "response: " + res);
                            JSONObject jsonResponse = new JSONObject(res);
                            if (jsonResponse.getBoolean("status")) {
                                // The status and response name are set through pic_adapter.list at
                                // the same index as wh_list. This relies on both lists holding the
                                // same DocImg objects in the same order while the upload runs.
                                pic_adapter.list.get(pos).upload_status = 1;
                                pic_adapter.list.get(pos).setResponseName(jsonResponse.getString("file_name"));
                                pic_adapter.notifyDataSetChanged();

                                // The response name is added to the model's comma list unless the
                                // list already contains it. For example, "a.jpg" plus "b.jpg"
                                // gives "a.jpg,b.jpg".
                                if (TextUtils.isEmpty(quesModel.questions.get(nques).images)) {
                                    quesModel.questions.get(nques).images = pic_adapter.list.get(pos).response_name;
                                } else if (!quesModel.questions.get(nques).images.contains(pic_adapter.list.get(pos).response_name)) {
                                    quesModel.questions.get(nques).images = quesModel.questions.get(nques).images + "," + pic_adapter.list.get(pos).response_name;
                                }
                                // The next upload starts only after this response, so uploads
                                // never overlap.
                                uploadDoc(context, wh_list, pos + 1);
                            } else {
                                // A false status stops the chain here, so saveData is not called
                                // and the user stays on this screen to try again.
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
                        // A network failure also stops the chain. Items uploaded before it keep
                        // status 1.
                        process.hide();
                        Utility.showToast("There is issue while uploading images.", false);
                        pic_adapter.notifyDataSetChanged();
                    }
                });

            }
        } else {
            // Reached once every item has been uploaded or skipped, including when the list is
            // empty.
            pic_adapter.notifyDataSetChanged();
            saveData(context);
        }
    }
    /**
     * Posts this one answer as JSON with the token, the form and workflow ids, and a single-item
     * "data" array. On success it marks the question answered, opens the next screen and deletes
     * the local offline row for this question.
     */
    public void saveData(Context context) {
        JSONObject main_object = new JSONObject();
        try{
            JSONArray img_list = new JSONArray();
            String images="";
            // An item with a response name contributes that name. Any other item contributes the
            // file name of its file_url, which covers server files loaded by setData.
            for(int a=0;a<pic_adapter.list.size();a++){
                if(!TextUtils.isEmpty(pic_adapter.list.get(a).response_name)){
                    img_list.put(pic_adapter.list.get(a).response_name);
                    if(TextUtils.isEmpty(images)){
                        images = pic_adapter.list.get(a).response_name;
                    }else{
                        images = images + ","+pic_adapter.list.get(a).response_name;
                    }
                }else{
                    if(TextUtils.isEmpty(images)){
                        images = FileUtils.getFileName(pic_adapter.list.get(a).file_url);
                    }else{
                        images = images + ","+FileUtils.getFileName(pic_adapter.list.get(a).file_url);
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

        }catch (Exception e){
            e.printStackTrace();
            Utility.showToast("Something went wrong!\n" + e.getMessage(), false);
            return;
        }
        // Logs only the answer data, not the auth token
        Log.e("submit_req"+nques," "+main_object.optJSONArray("data"));
        Process process = new Process(context);
        process.show();

        // The body is sent as UTF-8 JSON to the submit URL. The progress dialog stays up until the
        // callback runs.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), main_object.toString());
        Call<ResponseBody> call = RetrofitClient.getInstance(context).create(GetRetrofitData.class).getPostBody(Urls.URL_SUBMIT, requestBody);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                process.hide();
                try {
                    String res = response.body().string();
                    Log.e("submit_response"+nques, ": " + res);
                    JSONObject jsonResponse = new JSONObject(res);
                    // Status false only shows the server message. The question stays unanswered
                    // and the local row is kept.
                    boolean status = jsonResponse.getBoolean("status");
                    if (status) {
                        // The next screen is chosen with the same rules as Skip and the offline
                        // path, and it is launched before the local row is deleted.
                        quesModel.questions.get(nques).isAnswered = true;
                        int next=-1;
                        if((nques < quesModel.questions.size() - 1)){
                            if(quesModel.onReview){
                                for(int a=nques+1;a<quesModel.questions.size();a++){
                                    if(!quesModel.questions.get(a).isAnswered){
                                        next = a;
                                        break;
                                    }
                                }
                            }else{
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
                        MyDatabase db= new MyDatabase(SurveyScanActivity.this);
                        db.deleteQuesAns(""+quesModel.form_id, quesModel.form_code, ""+quesModel.project_id, ""+quesModel.workflow_id, ""+quesModel.stage_id, ""+quesModel.substage_id,
                                ""+quesModel.questions.get(nques).q_field_name);
                    }
                    // The server message is shown for both success and failure statuses.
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
     * Returns the current model, including edits not yet submitted, so the calling screen can pick
     * up its state.
     */
    @Override
    public void onBackPressed() {
        Intent mIntent = new Intent();
        mIntent.putExtra("ques_data", quesModel);
        setResult(RESULT_OK, mIntent);
        finish();
    }

}
