/*
 * Runs one image step of a multi-step survey. It reads a QuesModel and the step index from the
 * intent and shows a grid of image cells, filled from the gallery or the camera, plus an optional
 * note in a bottom sheet. On Next with a network, uploadDoc uploads pending images one request at
 * a time and then calls saveData to post the answer. Without a network, the same answer JSON and
 * the pending paths go to MyDatabase. Either way the next step is launched through launcher, whose
 * result reloads this screen through setData. quesModel, nques and the adapter's list are the
 * state every handler reads and changes.
 */
package com.brivafen.sitetracker.home;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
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
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;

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
import com.yalantis.ucrop.UCrop;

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

public class SurveyImageActivity extends BaseActivity {

    private static String TAG = "WarehouseActivity";
    ImageView iv_note;
    CoordinatorLayout bottomsheet_note;
    View vforeground;
    BottomSheetBehavior bottomSheetBehavior_note;
    EditText et_note;

    GridView gridView;
    View v_gal, v_cam;
    ArrayList<String> wh_list = new ArrayList<>();
    ImageAdapter adapter;
    /**
     * launcher starts the next step or the review screen, picResultLauncher receives gallery and
     * camera results, and cropResultLauncher receives UCrop output; all three are registered in
     * onCreate before any click can fire them.
     */
    ActivityResultLauncher<Intent> launcher, picResultLauncher, cropResultLauncher;

    QuesModel quesModel;
    /**
     * Index of this step in quesModel.questions; every questions.get(nques) call needs it to lie
     * in 0..size-1, and -1 is only the default when the extra is absent.
     */
    int nques;
    TextView tv_order_id, tv_step, tv_ques, tv_file_count;
    /**
     * Path of the camera output file, set by checkPermission just before the camera launch and
     * read, then cleared, when picResultLauncher gets a result with no data URI.
     */
    String file_uri = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_image);

        // The model is used right away below, so callers must put a QuesModel under "ques_data".
        quesModel = (QuesModel) getIntent().getSerializableExtra("ques_data");
        nques = getIntent().getIntExtra("nques", -1);

        tv_file_count = findViewById(R.id.tv_file_count);
        tv_step = findViewById(R.id.tv_step);
        tv_ques = findViewById(R.id.tv_ques);
        tv_order_id = findViewById(R.id.tv_order_id);
        tv_order_id.setText(quesModel.WorkId);
        // The label is one-based: nques 0 of five questions shows "Step 1 of 5".
        tv_step.setText("Step " + (nques + 1) + " of " + quesModel.questions.size());
        tv_ques.setText(quesModel.questions.get(nques).ques);

        gridView = findViewById(R.id.grid_view);
        v_gal = findViewById(R.id.v_gal);
        v_cam = findViewById(R.id.v_cam);
        //Instance of ImageAdapter Class
        adapter = new ImageAdapter(this, new ArrayList<>());
        gridView.setAdapter(adapter);
        // Six empty DocImg placeholders give the grid six blank cells; new images replace the
        // first blank cell, and only when none is left do they append, so a seventh image grows
        // the grid to seven cells.
        for (int a = 0; a < 6; a++) {
            adapter.list.add(new DocImg());
        }
        adapter.notifyDataSetChanged();

        // Whatever the next step or the review screen returns, this screen reloads its data, from
        // the model that step hands back in "ques_data" and from the local store.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getData() != null && result.getData().hasExtra("ques_data")) {
                    quesModel = (QuesModel) result.getData().getSerializableExtra("ques_data");
                }
                setData();
            }
        });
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
                // Only a question that is not required can be skipped; the skip stores nothing, so
                // images in the grid are not copied into the model.
                if (!quesModel.questions.get(nques).isRequired) {
                    // Next-step choice: outside review it is nques + 1, and in review it is the
                    // first later question still unanswered. On the last step, or when review
                    // finds none unanswered, next stays -1 and the review screen opens. Example:
                    // five questions, nques 1, review mode, 2 and 3 answered, 4 not, gives next =
                    // 4.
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
                        Intent intent = C.getIntent(SurveyImageActivity.this, quesModel.questions.get(next).type);
                        intent.putExtra("ques_data", quesModel);
                        intent.putExtra("nques", next);
                        launcher.launch(intent);
                    } else {
                        Intent intent = new Intent(SurveyImageActivity.this, SurveySubmitReviewActivity.class);
                        intent.putExtra("ques_data", quesModel);
                        // On this branch next is -1, so the review screen receives -1 as its
                        // index.
                        intent.putExtra("nques", next);
                        launcher.launch(intent);
                    }
                } else {
                    Utility.showToast("Can't skip, File required!", false);
                }
            }
        });
        findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The note is copied into the model before validation, so it is kept even when the
                // checks below reject the step.
                quesModel.questions.get(nques).note = et_note.getText().toString();
                ArrayList<DocImg> list = new ArrayList<>();
                for (int a = 0; a < adapter.list.size(); a++) {
                    // A cell counts as an image when it has a local path or a server URL;
                    // placeholders are dropped here.
                    if (!TextUtils.isEmpty(adapter.list.get(a).path) || !TextUtils.isEmpty(adapter.list.get(a).file_url)) {
                        list.add(adapter.list.get(a));
                    }
                }
                if (list.isEmpty()) {
                    Utility.showToast("Please add images", false);
                } else if (quesModel.questions.get(nques).isNote && TextUtils.isEmpty(et_note.getText().toString())) {
                    Utility.showToast("Note required!", false);
                } else {
                    // docimg_list now holds the filled cells as the same DocImg objects the
                    // adapter holds, not copies.
                    quesModel.questions.get(nques).docimg_list.clear();
                    quesModel.questions.get(nques).docimg_list.addAll(list);

                    if (Utility.isNetworkAvailable(SurveyImageActivity.this)) {
                        // The upload chain starts at index 0; saveData is reached only once every
                        // index has been handled.
                        uploadDoc(SurveyImageActivity.this, quesModel.questions.get(nques).docimg_list, 0);

                    } else {
                        MyDatabase db = new MyDatabase(SurveyImageActivity.this);
                        JSONObject main_object = new JSONObject();
                        try {
                            JSONArray pending_images = new JSONArray();
                            String images = "";
                            // Cells with a server name, either response_name or the file name
                            // taken from file_url, go into a comma list; local files still on disk
                            // with status 0 go into pending_images. Example: cells "a.jpg" as
                            // response_name, a URL ending "b.jpg" and a status 0 path "/x/c.jpg"
                            // give images "a.jpg,b.jpg" and pending ["/x/c.jpg"].
                            for (int a = 0; a < adapter.list.size(); a++) {
                                if (!TextUtils.isEmpty(adapter.list.get(a).response_name)) {
                                    if (TextUtils.isEmpty(images)) {
                                        images = adapter.list.get(a).response_name;
                                    } else {
                                        images = images + "," + adapter.list.get(a).response_name;
                                    }
                                } else if (!TextUtils.isEmpty(adapter.list.get(a).file_url)) {
                                    if (TextUtils.isEmpty(images)) {
                                        images = FileUtils.getFileName(adapter.list.get(a).file_url);
                                    } else {
                                        images = images + "," + FileUtils.getFileName(adapter.list.get(a).file_url);
                                    }
                                } else if (!TextUtils.isEmpty(adapter.list.get(a).path) && new File(adapter.list.get(a).path).exists() && adapter.list.get(a).upload_status == 0) {
                                    pending_images.put(adapter.list.get(a).path);
                                }
                            }

                            // Same request shape that saveData posts, except that here the
                            // question's own answer field is used instead of an empty string.
                            JSONArray jsonArray = new JSONArray();
                            main_object.put("token", AppPreference.getTokenKey(SurveyImageActivity.this));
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
                            // substage and question field name, the same key setData reads and
                            // saveData deletes. It stores the request JSON, the pending paths as a
                            // JSON array string and the images string.
                            db.saveQuesAns(
                                    "" + quesModel.form_id,
                                    quesModel.form_code,
                                    "" + quesModel.project_id,
                                    "" + quesModel.workflow_id,
                                    "" + quesModel.stage_id,
                                    "" + quesModel.substage_id,
                                    "" + quesModel.questions.get(nques).q_field_name,
                                    "" + quesModel.questions.get(nques).type,
                                    "" + quesModel.questions.get(nques).answer,
                                    "" + quesModel.questions.get(nques).note,
                                    main_object.toString(), pending_images.toString(),
                                    images);
                            Utility.showToast("Network not available!\nDont worry, Data saved to local\nYou can submit latter", true);
                            // Marking the step answered lets a review-mode search for the next
                            // unanswered question pass over it.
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
                                Intent intent = C.getIntent(SurveyImageActivity.this, quesModel.questions.get(next).type);
                                intent.putExtra("ques_data", quesModel);
                                intent.putExtra("nques", next);
                                launcher.launch(intent);
                            } else {
                                Intent intent = new Intent(SurveyImageActivity.this, SurveySubmitReviewActivity.class);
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
            }
        });

        v_gal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Gallery picks and camera shots both come back through picResultLauncher.
                selectFile(picResultLauncher);
            }
        });
        v_cam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When CAMERA is not yet granted, this only asks for it with request code 100 and
                // opens nothing; a later tap after granting opens the camera.
                checkPermission(picResultLauncher);

            }
        });
        picResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        try {
                            // Three cases on RESULT_OK: a single data URI is sent to UCrop, a
                            // ClipData multi-selection is added directly without cropping, and a
                            // result with neither crops the camera file held in file_uri.
                            if (result.getResultCode() == Activity.RESULT_OK) {
                                if (result.getData() != null && result.getData().getData() != null) {
                                    UCrop.startCrop(SurveyImageActivity.this,
                                            result.getData().getData(), cropResultLauncher);
                                } else if (result.getData() != null && result.getData().getClipData() != null) {
                                    ClipData mClipData = result.getData().getClipData();
                                    for (int pickedImageCount = 0; pickedImageCount < mClipData.getItemCount(); pickedImageCount++) {
                                        ClipData.Item item = mClipData.getItemAt(pickedImageCount);
                                        Uri uri = item.getUri();
                                        // Multi-selected images skip cropping and size reduction;
                                        // each resolved path takes the first blank cell or is
                                        // appended.
                                        String path = FileUtils.getPath(SurveyImageActivity.this, uri);
                                        boolean not_space = true;
                                        for (int a = 0; a < adapter.list.size(); a++) {
                                            if (TextUtils.isEmpty(adapter.list.get(a).path) && TextUtils.isEmpty(adapter.list.get(a).file_url)) {
                                                adapter.list.remove(a);
                                                adapter.list.add(a, new DocImg().setPath(path));
                                                not_space = false;
                                                break;
                                            }
                                        }
                                        if (not_space) {
                                            adapter.list.add(new DocImg().setPath(path));
                                        }
                                        adapter.notifyDataSetChanged();
                                        // Recounted after every picked item: picking two images
                                        // into six blank cells leaves two filled cells and four
                                        // placeholders, shown as "2 files attached".
                                        int n = 0;
                                        for (int a = 0; a < adapter.list.size(); a++) {
                                            if (!TextUtils.isEmpty(adapter.list.get(a).path) || !TextUtils.isEmpty(adapter.list.get(a).file_url)) {
                                                n++;
                                            }
                                        }
                                        tv_file_count.setText(n + " files attached");
                                    }
                                } else if (!TextUtils.isEmpty(file_uri)) {
                                    UCrop.startCrop(SurveyImageActivity.this,
                                            FileUtils.getUri(SurveyImageActivity.this, file_uri), cropResultLauncher);
                                }
                                // Cleared after any OK result, so a stale camera path is not
                                // cropped on a later result that carries no data.
                                file_uri = "";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        cropResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                            // The cropped file's URI is resolved to a path and passed to
                            // FileUtils.getReducePic; the path that call returns is what the cell
                            // stores.
                            Uri resultUri = UCrop.getOutput(result.getData());
                            Log.e("akm_uri", resultUri.toString());
                            String path = FileUtils.getPath(SurveyImageActivity.this, resultUri);
                            Log.e("akm_path", path);
                            path = FileUtils.getReducePic(SurveyImageActivity.this, path);
                            // If the reduced file does not exist, no cell is added and a toast is
                            // shown instead.
                            if (new File(path).exists()) {
                                boolean not_space = true;
                                for (int a = 0; a < adapter.list.size(); a++) {
                                    if (TextUtils.isEmpty(adapter.list.get(a).path) && TextUtils.isEmpty(adapter.list.get(a).file_url)) {
                                        adapter.list.remove(a);
                                        adapter.list.add(a, new DocImg().setPath(path));
                                        not_space = false;
                                        break;
                                    }
                                }
                                if (not_space) {
                                    adapter.list.add(new DocImg().setPath(path));
                                }
                                adapter.notifyDataSetChanged();
                                int n = 0;
                                for (int a = 0; a < adapter.list.size(); a++) {
                                    if (!TextUtils.isEmpty(adapter.list.get(a).path) || !TextUtils.isEmpty(adapter.list.get(a).file_url)) {
                                        n++;
                                    }
                                }
                                tv_file_count.setText(n + " files attached");
                            } else {
                                Utility.showToast("Something wrong!", false);
                            }
                        }
                    }
                });

        // et_note must be assigned before setData runs at the end of onCreate, since setData
        // writes the saved note into it.
        et_note = findViewById(R.id.et_note);

        vforeground = findViewById(R.id.vforeground);
        // The foreground view acts as a dimmed backdrop; tapping it hides the note sheet.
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
        // The sheet is made hideable and starts hidden until the note icon is tapped.
        bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_HIDDEN);

        findViewById(R.id.btn_add_note).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Add note only copies the text into the model; nothing is saved to the server or
                // the database until Next.
                quesModel.questions.get(nques).note = et_note.getText().toString();

                vforeground.setVisibility(View.GONE);
                Utility.closeKeyBoard(SurveyImageActivity.this);
                // The sheet is hidden 400 ms later, after the keyboard has been asked to close.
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
            public void onClick(View v) {

                // Closing does not copy the text into the model, but it stays in et_note, and Next
                // reads et_note anyway.
                vforeground.setVisibility(View.GONE);
                Utility.closeKeyBoard(SurveyImageActivity.this);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_HIDDEN);
                    }
                }, 400);
            }
        });
        bottomSheetBehavior_note.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // The backdrop follows the sheet: gone when hidden, visible when expanded;
                // intermediate states such as dragging leave it unchanged.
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
            public void onClick(View view) {
                bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_EXPANDED);
                vforeground.setVisibility(View.VISIBLE);
            }
        });

        // A required note is shown with a different icon.
        if (quesModel.questions.get(nques).isNote) {
            iv_note.setImageDrawable(getResources().getDrawable(R.drawable.pen_sign2));
        }
        // Runs last so the views, adapter and placeholders exist before saved data replaces them.
        setData();

    }

    /**
     * Fills the grid from the server answer (images under quesModel.imgurl, status 2) and then
     * from the local offline record; when a local record exists it clears the grid and fills it
     * with the server images that record kept and its pending paths.
     */
    public void setData() {
        // Server images are loaded only for an answered question. After the clear, no blank cell
        // is left, so each image appends. Example: images "p.jpg,q.jpg" gives two cells with
        // file_url imgurl + "p.jpg" and imgurl + "q.jpg", both with status 2.
        if (quesModel.questions.get(nques).isAnswered) {
            if (!TextUtils.isEmpty(quesModel.questions.get(nques).note)) {
                et_note.setText(quesModel.questions.get(nques).note);
            }
            // Clearing also drops the six placeholders, so an answered step shows only its images.
            adapter.list.clear();
            if (!TextUtils.isEmpty(quesModel.questions.get(nques).images)) {
                String[] images = quesModel.questions.get(nques).images.split(",");
                for (int b = 0; b < images.length; b++) {
                    DocImg docImg = new DocImg();
                    docImg.setFileUrl(quesModel.imgurl + images[b]);
                    docImg.setUploadStatus(2);
                    boolean not_space = true;
                    for (int a = 0; a < adapter.list.size(); a++) {
                        if (TextUtils.isEmpty(adapter.list.get(a).path) && TextUtils.isEmpty(adapter.list.get(a).file_url)) {
                            adapter.list.remove(a);
                            adapter.list.add(a, docImg);
                            not_space = false;
                            break;
                        }
                    }
                    if (not_space) {
                        adapter.list.add(docImg);
                    }
                    adapter.notifyDataSetChanged();
                }
                int n = 0;
                for (int a = 0; a < adapter.list.size(); a++) {
                    if (!TextUtils.isEmpty(adapter.list.get(a).path) || !TextUtils.isEmpty(adapter.list.get(a).file_url)) {
                        n++;
                    }
                }
                tv_file_count.setText(n + " files attached");
            }
        }
        // Any failure here, such as a stored value JSONArray cannot parse, is only logged; the
        // grid keeps whatever was filled before the failure.
        try {
            MyDatabase db = new MyDatabase(this);
            HashMap<String, String> ans_map = db.getQuesAns(
                    "" + quesModel.form_id,
                    quesModel.form_code,
                    "" + quesModel.project_id,
                    "" + quesModel.workflow_id,
                    "" + quesModel.stage_id,
                    "" + quesModel.substage_id,
                    "" + quesModel.questions.get(nques).q_field_name);
            // A non-null map means an offline record exists for this question; its note and images
            // then override what was loaded from the model above.
            if (ans_map != null) {
                if (!TextUtils.isEmpty(ans_map.get("note"))) {
                    et_note.setText(ans_map.get("note"));
                }
                adapter.list.clear();
                FileUtils.addServerFiles(adapter.list, quesModel.imgurl, ans_map.get("loaded_images"));
                // Pending local paths are restored from the offline record with status 0, so the
                // next submit uploads them.
                JSONArray pending_images = new JSONArray(ans_map.get("unload_images"));
                for (int a = 0; a < pending_images.length(); a++) {
                    DocImg docImg = new DocImg();
                    docImg.setPath(pending_images.getString(a));
                    docImg.setUploadStatus(0);
                    boolean not_space = true;
                    for (int b = 0; b < adapter.list.size(); b++) {
                        if (TextUtils.isEmpty(adapter.list.get(b).path) && TextUtils.isEmpty(adapter.list.get(b).file_url)) {
                            adapter.list.remove(b);
                            adapter.list.add(b, docImg);
                            not_space = false;
                            break;
                        }
                    }
                    if (not_space) {
                        adapter.list.add(docImg);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Grid adapter over DocImg cells. The activity reads and edits adapter.list directly, since an
     * outer class can reach an inner class's private field. A cell may carry a local path, a
     * server file_url, a response_name and an upload_status: 0 for a local image not uploaded, 1
     * once uploadDoc uploads it, 2 for an image from the server answer.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;
        private final ArrayList<DocImg> list = new ArrayList<DocImg>();

        /**
         * The items of the passed list are copied into the adapter's own final list, so later
         * changes to the passed list do not reach the grid.
         */
        public ImageAdapter(Context c, ArrayList<DocImg> list) {
            mContext = c;
            this.list.addAll(list);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        // inflate a grid item view for each entry of the adapter
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Every call inflates a new cell, and each listener below captures this position for
            // its click.
            View gridView = inflater.inflate(R.layout.item_grid, null);

            ImageView iv = gridView.findViewById(R.id.iv);
            ImageView vclose = gridView.findViewById(R.id.vclose);

            // When a cell has both, the local path is shown in preference to the server URL.
            if (!TextUtils.isEmpty(list.get(position).path)) {
                Glide.with(SurveyImageActivity.this).load(list.get(position).path).into(iv);
            } else if (!TextUtils.isEmpty(list.get(position).file_url)) {
                Glide.with(SurveyImageActivity.this).load(list.get(position).file_url).into(iv);
            }
            // The remove button is hidden only on a fully empty placeholder, so a placeholder can
            // never be removed.
            if (TextUtils.isEmpty(list.get(position).path) && TextUtils.isEmpty(list.get(position).file_url)
                    && TextUtils.isEmpty(list.get(position).response_name)) {
                vclose.setVisibility(View.GONE);
            }
            vclose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Status 0 marks a local, never-uploaded image, and its file is deleted
                        // from storage as well when it is the app's own copy in the cache folder.
                        // Any other status is taken as a server image, whose name is taken out of
                        // the question's comma list as a whole entry.
                        if (list.get(position).upload_status == 0) {
                            // The File is built before the entry is removed, because the path
                            // cannot be read from the list afterwards.
                            File file = new File(list.get(position).path);
                            list.remove(position);
                            notifyDataSetChanged();
                            try {
                                if (file.exists() && FileUtils.isAppCopy(SurveyImageActivity.this, file.getPath())) {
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
                        // Removal does not add a placeholder back, so the grid shrinks by one
                        // cell; the count then shows the remaining filled cells.
                        int n = 0;
                        for (int a = 0; a < adapter.list.size(); a++) {
                            if (!TextUtils.isEmpty(adapter.list.get(a).path) || !TextUtils.isEmpty(adapter.list.get(a).file_url)) {
                                n++;
                            }
                        }
                        tv_file_count.setText(n + " files attached");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a local file still on disk can be opened; a cell holding only a server
                    // URL shows a toast.
                    if (!TextUtils.isEmpty(list.get(position).path) && new File(list.get(position).path).exists()) {
                        openFile(FileUtils.getUri(mContext, list.get(position).path));
                    } else {
                        Utility.showToast("File not available!", false);
                    }
                }
            });
            return gridView;
        }
    }

    public static class CamGal {
    }

    /**
     * Opens a content picker for images with multiple selection allowed; one pick returns a data
     * URI and several return ClipData, the two cases picResultLauncher handles.
     */
    public void selectFile(ActivityResultLauncher<Intent> activityResultLauncher) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activityResultLauncher.launch(intent);
    }

    /**
     * Opens the camera only when CAMERA is granted, and otherwise only requests it; any exception
     * is logged and nothing is launched.
     */
    private void checkPermission(ActivityResultLauncher<Intent> activityResultLauncher) {
        try {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                Intent intent = FileUtils.cameraProcess(this);
                // The output path comes from the "filepath" extra of the intent
                // FileUtils.cameraProcess builds, and is remembered here because the camera result
                // may carry no URI.
                file_uri = intent.getStringExtra("filepath");
                activityResultLauncher.launch(intent);

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Views the file with ACTION_VIEW and a MIME type taken from its path; when no app can handle
     * it, a toast asks the user to install one.
     */
    public void openFile(Uri uri) {
        try {
            Log.e("uri open file", uri.toString());
            File file = new File(FileUtils.getPath(this, uri));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, FileUtils.getMimeType(file.getPath()));
            startActivity(intent);
        } catch(ActivityNotFoundException e) {
            e.printStackTrace();
            Utility.showToast("Download application to open this file.", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chained uploads: each call handles index pos and moves to pos + 1 only after a successful
     * response, so at most one request is in flight. Cells with status above 0 or no path are
     * passed over. Once pos reaches the size, saveData posts the answer. Example: a list of a
     * status 2 server image and two status 0 files skips index 0, uploads 1 and 2, then saves.
     */
    public void uploadDoc(Context context, ArrayList<DocImg> wh_list, int pos) {
        if (pos < wh_list.size()) {
            if (wh_list.get(pos).upload_status <= 0 && !TextUtils.isEmpty(wh_list.get(pos).path)) {
                MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                builder.addFormDataPart("token", AppPreference.getTokenKey(context));
                builder.addFormDataPart("uploaded_file", new File(wh_list.get(pos).path).getName(),
                        RequestBody.create(MultipartBody.FORM, FileUtils.getBytes(wh_list.get(pos).path)));
                Process process = new Process(context);
                // A progress dialog is shown for each file and hidden in both callbacks.
                process.show();
                RequestBody multipartBody = builder.build();
                Call<ResponseBody> call = RetrofitClient.getInstance(context).create(GetRetrofitData.class)
                        .getPostBody(Urls.URL_FILE_UPLOAD, multipartBody);
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        process.hide();
                        try {
                            String res = response.body().string();
                            Log.e("tripfile", "response: " + res);
                            JSONObject jsonResponse = new JSONObject(res);
                            // On success the server's file_name becomes the cell's response_name
                            // and is appended to the question's comma list unless the list already
                            // contains it: "a.jpg" plus "b.jpg" gives "a.jpg,b.jpg".
                            if (jsonResponse.getBoolean("status")) {
                                adapter.list.get(pos).upload_status = 1;
                                adapter.list.get(pos).setResponseName(jsonResponse.getString("file_name"));
                                adapter.notifyDataSetChanged();
                                if (TextUtils.isEmpty(quesModel.questions.get(nques).images)) {
                                    quesModel.questions.get(nques).images = adapter.list.get(pos).response_name;
                                } else if (!quesModel.questions.get(nques).images.contains(adapter.list.get(pos).response_name)) {
                                    quesModel.questions.get(nques).images = quesModel.questions.get(nques).images +
                                            "," + adapter.list.get(pos).response_name;
                                }
                                uploadDoc(context, wh_list, pos + 1);
                            } else {
                                // A false status shows the server message and ends the chain, so
                                // saveData is not reached and the user stays on this step.
                                Utility.showToast(jsonResponse.getString("message"), false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A missing body or malformed JSON also ends the chain with a toast.
                            Utility.showToast("There is issue while uploading images.", false);
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        process.hide();
                        Utility.showToast("There is issue while uploading images.", false);
                        adapter.notifyDataSetChanged();
                    }
                });
            } else {
                uploadDoc(context, wh_list, pos + 1);
            }
        } else {
            // Every index has been handled, so the grid is refreshed and the answer is posted.
            adapter.notifyDataSetChanged();
            saveData(context);
        }
    }

    /**
     * Builds the answer JSON from the grid and posts it to URL_SUBMIT. The images string takes
     * response_name first and otherwise the file name of file_url; the answer field is always an
     * empty string for this step. On a true status the step is marked answered, the next step is
     * launched and the offline record is deleted.
     */
    public void saveData(Context context) {
        JSONObject main_object = new JSONObject();
        try {
            JSONArray img_list = new JSONArray();
            String images = "";
            for (int a = 0; a < adapter.list.size(); a++) {
                // Only cells with a response name or URL are sent; the empty placeholder cells
                // are left out.
                if (!TextUtils.isEmpty(adapter.list.get(a).response_name)) {
                    img_list.put(adapter.list.get(a).response_name);
                    if (TextUtils.isEmpty(images)) {
                        images = adapter.list.get(a).response_name;
                    } else {
                        images = images + "," + adapter.list.get(a).response_name;
                    }
                } else if (!TextUtils.isEmpty(adapter.list.get(a).file_url)) {
                    if (TextUtils.isEmpty(images)) {
                        images = FileUtils.getFileName(adapter.list.get(a).file_url);
                    } else {
                        images = images + "," + FileUtils.getFileName(adapter.list.get(a).file_url);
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
            jo.put("answer", "");
            jo.put("note", quesModel.questions.get(nques).note);
            jo.put("images", images);
        } catch (Exception e) {
            e.printStackTrace();
            Utility.showToast("Something went wrong!\n" + e.getMessage(), false);
            // If building the JSON fails, nothing is posted and no progress dialog is shown.
            return;
        }

        // log only the answer data, not the token
        Log.e("submit_req" + nques, " " + main_object.optJSONArray("data"));
        Process process = new Process(context);
        process.show();
        // The body is sent as UTF-8 JSON text.
        RequestBody requestBody = RequestBody.create
                (MediaType.parse("application/json; charset=utf-8"), (main_object).toString());
        Call<ResponseBody> call = RetrofitClient.getInstance(context).create(GetRetrofitData.class)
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
                    if (status) {
                        // Same next-step choice as in the skip handler: review mode looks for the
                        // first later unanswered question, otherwise it takes nques + 1, and -1
                        // opens the review screen.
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
                        // The offline record for this question is deleted once the server accepts
                        // the answer, using the same key it was saved under.
                        MyDatabase db = new MyDatabase(SurveyImageActivity.this);
                        db.deleteQuesAns(
                                "" + quesModel.form_id,
                                quesModel.form_code,
                                "" + quesModel.project_id,
                                "" + quesModel.workflow_id,
                                "" + quesModel.stage_id,
                                "" + quesModel.substage_id,
                                "" + quesModel.questions.get(nques).q_field_name);
                    }
                    // The server message is shown for both true and false status; a false status
                    // leaves the user on this step.
                    Utility.showToast(jsonResponse.getString("message"), false);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A missing body or a missing status or message key lands here with a toast.
                    Utility.showToast("Something went wrong!\n" + e.getMessage(), false);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure hides the progress dialog and shows its message; the user
                // stays on this step and can tap again.
                process.hide();
                Utility.showToast("Something went wrong!\n" + t.getMessage(), false);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back and the logo both return RESULT_OK and the model to the caller without saving
        // anything.
        Intent mIntent = new Intent();
        mIntent.putExtra("ques_data", quesModel);
        setResult(RESULT_OK, mIntent);
        finish();
    }
}
