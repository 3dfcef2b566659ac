/*
 * Runs one survey screen that takes a short text answer to the question at index nques of the
 * QuesModel it receives, along with an optional note and file or photo attachments. On Next the
 * input is checked and written into the model. When the network is available, uploadDoc sends the
 * attachments one by one and then saveData submits the answer. Otherwise the same request is
 * stored in MyDatabase for later. After a successful submit, an offline save or a skip, the next
 * question's screen or the review screen is launched through launcher, and its returned model
 * replaces this one and is reloaded by setData.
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

public class SurveyInputShortActivity extends BaseActivity {
    /**
     * Shared survey model holding every question. This screen writes the current question's
     * answer, note, images and isAnswered into it and passes it to each screen it opens.
     */
    QuesModel quesModel;
    /**
     * Zero-based index into quesModel.questions of the question shown here. Every handler reads
     * and writes that entry.
     */
    int nques;
    TextView tv_order_id, tv_step, tv_ques;
    EditText et_ans;
    /**
     * Opens the following question or the review screen. Its result callback takes back the model
     * and reloads the fields.
     */
    ActivityResultLauncher<Intent> launcher;
    /**
     * Shared by the gallery and camera choices. Its callback tells them apart by whether the
     * result carries a data Uri.
     */
    ActivityResultLauncher<Intent> fileResultLauncher;
    PicAdapter pic_adapter;
    RecyclerView rv_pic;
    ImageView iv_add;
    PopupWindow cam_popup;
    String TAG = "ReminderActivity";
    /**
     * Path of the camera's output file, set in checkPermission just before the camera is launched.
     * The camera result brings no Uri, so the file callback falls back to this path.
     */
    String file_uri = "";
    EditText et_note;
    CoordinatorLayout bottomsheet_note;
    BottomSheetBehavior bottomSheetBehavior_note;
    /**
     * Overlay shown while the note sheet is expanded. Tapping it hides the sheet.
     */
    View vforeground;
    ImageView iv_note;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_input_short);


        quesModel = (QuesModel) getIntent().getSerializableExtra("ques_data");
        nques = getIntent().getIntExtra("nques", -1);
        et_ans = findViewById(R.id.et_ans);
        tv_step = findViewById(R.id.tv_step);
        tv_ques = findViewById(R.id.tv_ques);


        tv_order_id = findViewById(R.id.tv_order_id);
        tv_order_id.setText(quesModel.WorkId);

        // nques is zero-based, so index 2 of a 5-question model shows "Step 3 of 5".
        tv_step.setText("Step " + (nques + 1) + " of " + quesModel.questions.size());
        tv_ques.setText(quesModel.questions.get(nques).ques);

        // A later screen hands back the model in "ques_data", with the answers given there; it
        // replaces this one, and the fields are reloaded from it and the local database.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // If the later screen returns no model, the current one is kept, but
                        // setData still runs and can pick up a locally saved answer.
                        if (result.getData() != null && result.getData().hasExtra("ques_data")) {
                            quesModel = (QuesModel) result.getData().getSerializableExtra("ques_data");
                        }
                        setData();
                    }
                });

        // Returns RESULT_OK with the model, so the screen that opened this one refreshes its own
        // data, just as onBackPressed does.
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
                // Only a question that is not required can be skipped. A skipped question is not
                // marked answered and nothing is saved for it.
                if (!quesModel.questions.get(nques).isRequired) {
                    // In review mode the target is the first unanswered question after this one,
                    // otherwise simply the next index. It stays -1 on the last question or when
                    // none remain. For example, with 5 questions, nques 1 and isAnswered
                    // [t,t,t,f,t], the target is 3. If index 3 were answered too, the target would
                    // be -1 and the review screen opens.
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
                        Intent intent = C.getIntent(SurveyInputShortActivity.this, quesModel.questions.get(next).type);
                        intent.putExtra("ques_data", quesModel);
                        intent.putExtra("nques", next);
                        launcher.launch(intent);
                    } else {
                        // With no next question the review screen is opened, and it receives nques
                        // as -1.
                        Intent intent = new Intent(SurveyInputShortActivity.this, SurveySubmitReviewActivity.class);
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
                // The note is copied before validation, so it is kept in the model even when one
                // of the checks below stops the submit.
                quesModel.questions.get(nques).note = et_note.getText().toString();
                // Checks run in order: answer text, then at least one attachment if photos are
                // required, then a note if one is required. Only the first failing check shows its
                // message.
                if (TextUtils.isEmpty(et_ans.getText().toString())) {
                    Utility.showToast("Please write answer!", false);
                } else if (quesModel.questions.get(nques).isPhotoRequired && pic_adapter.list.isEmpty()) {
                    Utility.showToast("Photo/File required!", false);
                } else if (quesModel.questions.get(nques).isNote && TextUtils.isEmpty(et_note.getText().toString())) {
                    Utility.showToast("Note required!", false);
                } else {
                    // The answer is committed and docimg_list is replaced with the adapter's items
                    // in the same order, so an index in docimg_list matches the same index in
                    // pic_adapter.list.
                    quesModel.questions.get(nques).answer = et_ans.getText().toString();
                    quesModel.questions.get(nques).docimg_list.clear();
                    quesModel.questions.get(nques).docimg_list.addAll(pic_adapter.list);

                    // Online, the upload chain ends in saveData. Moving to the next screen then
                    // happens only in saveData's success callback.
                    if (Utility.isNetworkAvailable(SurveyInputShortActivity.this)) {
                        uploadDoc(SurveyInputShortActivity.this, quesModel.questions.get(nques).docimg_list, 0);
                    } else {
                        // Offline, the request that saveData would send is built here and stored
                        // in the local database with the answer. The row is keyed by form,
                        // project, workflow, stage, substage and question field.
                        MyDatabase db = new MyDatabase(SurveyInputShortActivity.this);
                        JSONObject main_object = new JSONObject();
                        try {
                            JSONArray pending_images = new JSONArray();
                            String images = "";
                            // Each attachment gives its upload reply name if it has one, otherwise
                            // the name from its file_url. If it has neither, its local path goes
                            // to pending_images, but only when the file exists and it has status
                            // 0. For example, an uploaded "x.jpg", a server ".../y.pdf" and a
                            // local "/cache/z.jpg" give images "x.jpg,y.pdf" and pending
                            // ["/cache/z.jpg"].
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
                                    if (new File(pic_adapter.list.get(a).path).exists() && pic_adapter.list.get(a).upload_status == 0) {
                                        pending_images.put(pic_adapter.list.get(a).path);
                                    }
                                }
                            }


                            // The request carries the form identifiers plus a "data" array holding
                            // one object for this question.
                            JSONArray jsonArray = new JSONArray();
                            main_object.put("token", AppPreference.getTokenKey(SurveyInputShortActivity.this));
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

                            // Every id is turned into a string by appending "". Local paths are
                            // stored as a JSON array string, the same shape setData parses from
                            // "unload_images".
                            db.saveQuesAns(quesModel.form_id + "", quesModel.form_code, quesModel.project_id + "", quesModel.workflow_id + "", quesModel.stage_id + "", quesModel.substage_id + "", quesModel.questions.get(nques).q_field_name + "", quesModel.questions.get(nques).type + "", quesModel.questions.get(nques).answer + "", quesModel.questions.get(nques).note + "", main_object.toString(), pending_images.toString(), images);

                            Utility.showToast("Network not available!\nDont worry, Data saved to local\nYou can submit latter", true);

                            // Marking the question answered here lets review mode pass over it
                            // even though nothing has reached the server yet.
                            quesModel.questions.get(nques).isAnswered = true;
                            // Same next-question choice as the skip button: first unanswered later
                            // question in review mode, otherwise nques + 1, or -1 for the review
                            // screen.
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
                                Intent intent = C.getIntent(SurveyInputShortActivity.this, quesModel.questions.get(next).type);
                                intent.putExtra("ques_data", quesModel);
                                intent.putExtra("nques", next);
                                launcher.launch(intent);
                            } else {
                                Intent intent = new Intent(SurveyInputShortActivity.this, SurveySubmitReviewActivity.class);
                                intent.putExtra("ques_data", quesModel);
                                intent.putExtra("nques", next);
                                launcher.launch(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });


        // Horizontal thumbnail strip of attachments. It starts empty, and setData or the file
        // picker fill it.
        rv_pic = findViewById(R.id.rv_pic);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rv_pic.setLayoutManager(layoutManager);
        pic_adapter = new PicAdapter(new ArrayList<>());
        rv_pic.setAdapter(pic_adapter);
        pic_adapter.notifyDataSetChanged();
        rv_pic.setHasFixedSize(false);
        rv_pic.setNestedScrollingEnabled(true);

        fileResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == RESULT_OK) {
                            String path = "";
                            // A gallery pick returns a content Uri, which is turned into a path,
                            // and images are reduced by getReducePic. Only when no Uri came back,
                            // as with the camera, is the stored file_uri used.
                            if (result.getData() != null && result.getData().getData() != null) {
                                path = FileUtils.getPath(SurveyInputShortActivity.this, result.getData().getData());
                                if (FileUtils.isImage(path)) {
                                    path = FileUtils.getReducePic(SurveyInputShortActivity.this, path);
                                }
                            } else if (!TextUtils.isEmpty(file_uri)) {
                                path = FileUtils.getReducePic(SurveyInputShortActivity.this, file_uri);
                            }
                            // Cleared after each OK result, so a later gallery pick cannot fall
                            // back to an old camera path.
                            file_uri = "";
                            // An unresolved path stays "", which is not an existing file, so the
                            // error message is shown instead of adding an item.
                            if (new File(path).exists()) {
                                // New items get status 0: local and not yet uploaded.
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
        vforeground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_HIDDEN);
                vforeground.setVisibility(View.GONE);
            }
        });
        // The note sheet is hideable and starts hidden. It is opened only through iv_note.
        bottomsheet_note = findViewById(R.id.bottomsheet_note);
        bottomSheetBehavior_note = BottomSheetBehavior.from(bottomsheet_note);
        bottomSheetBehavior_note.setHideable(true);
        bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_HIDDEN);

        findViewById(R.id.btn_add_note).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The note is saved to the model through this button, and from et_note again when
                // Next is tapped, so text left in the box after closing the sheet is kept too.
                quesModel.questions.get(nques).note = et_note.getText().toString();
                vforeground.setVisibility(View.GONE);
                Utility.closeKeyBoard(SurveyInputShortActivity.this);
                // The overlay goes away at once, and the sheet is hidden 400 ms after the keyboard
                // close is requested.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_HIDDEN);
                    }
                }, 400);
            }
        });
        // Closing without the add button does not copy the note into the model. The text stays in
        // et_note and is still read when Next is tapped.
        findViewById(R.id.vclose_note).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vforeground.setVisibility(View.GONE);
                Utility.closeKeyBoard(SurveyInputShortActivity.this);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_HIDDEN);
                    }
                }, 400);
            }
        });


        // Keeps the overlay in step with the sheet when it is dragged or hidden by gestures rather
        // than by the buttons.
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
            public void onClick(View v) {
                bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_EXPANDED);
                vforeground.setVisibility(View.VISIBLE);
            }
        });

        // Swaps in different icons for the note and attach buttons when this question requires a
        // note or a photo.
        if (quesModel.questions.get(nques).isNote) {
            iv_note.setImageDrawable(getResources().getDrawable(R.drawable.pen_sign2));
        }
        if (quesModel.questions.get(nques).isPhotoRequired) {
            iv_add.setImageDrawable(getResources().getDrawable(R.drawable.ic_plus2));
        }

        setData();
    }

    /**
     * Restores the question's saved state. Values from the model are applied first, for an already
     * answered question, with its server images shown as status 2. A locally saved offline answer,
     * if there is one, then overrides the text fields and replaces the thumbnails with its server
     * files and pending local files.
     */
    public void setData() {

        if (quesModel.questions.get(nques).isAnswered) {
            if (!TextUtils.isEmpty(quesModel.questions.get(nques).answer)) {
                et_ans.setText(quesModel.questions.get(nques).answer);
            }
            if (!TextUtils.isEmpty(quesModel.questions.get(nques).note)) {
                et_note.setText(quesModel.questions.get(nques).note);
            }
            // The thumbnails are cleared only for an answered question. Otherwise the current ones
            // stay unless a saved row below replaces them.
            pic_adapter.list.clear();
            if (!TextUtils.isEmpty(quesModel.questions.get(nques).images)) {
                // The model's images value is a comma list of server file names, each prefixed
                // with imgurl. For example, "a.jpg,b.pdf" gives two status-2 items, imgurl+"a.jpg"
                // and imgurl+"b.pdf".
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
        try {
            MyDatabase db = new MyDatabase(this);
            HashMap<String, String> ans_map = db.getQuesAns(quesModel.form_id + "", quesModel.form_code, quesModel.project_id + "", quesModel.workflow_id + "", quesModel.stage_id + "", quesModel.substage_id + "", quesModel.questions.get(nques).q_field_name + "");
            // A null map is treated as no offline save for this question, so the model values set
            // above stand.
            if (ans_map != null) {
                if (!TextUtils.isEmpty(ans_map.get("answer"))) {
                    et_ans.setText(ans_map.get("answer"));
                }
                if (!TextUtils.isEmpty(ans_map.get("note"))) {
                    et_note.setText(ans_map.get("note"));
                }
                pic_adapter.list.clear();
                // "loaded_images" holds the names of the server files at the offline save; they
                // are shown again as server items.
                FileUtils.addServerFiles(pic_adapter.list, quesModel.imgurl, ans_map.get("loaded_images"));
                // "unload_images" is parsed as a JSON array of local paths. If it is absent or
                // malformed, the exception is caught after the server files have already been
                // added.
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
     * Shows a focusable popup anchored below the tapped view with gallery and camera choices. Each
     * choice dismisses the popup first and then uses the same launcher.
     */
    private void showPopupPopup(View v, ActivityResultLauncher<Intent> activityResultLauncher) {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
     * With the CAMERA permission granted, the output path from the "filepath" extra of
     * FileUtils.cameraProcess is stored in file_uri before launch, because the result callback
     * needs it. Without the permission, only a request with code 100 is made and no camera is
     * opened.
     */
    private void checkPermission(ActivityResultLauncher<Intent> activityResultLauncher) {
        try {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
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
     * Opens a local file in another app through ACTION_VIEW with a read grant on its Uri. When no
     * installed app handles the MIME type, ActivityNotFoundException is raised and a message is
     * shown.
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
     * Lists the attachments in list, which is also the list the activity reads for validation,
     * upload and saving. upload_status is 0 for a local file not yet sent, 1 once it is uploaded
     * on this screen (response_name set), and 2 for a file already on the server (file_url set).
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
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // Holders are not recycled, so an image or name loaded into one row is never reused
            // for another item.
            holder.setIsRecyclable(false);
            // Server items show their remote image, or the document background and file name.
            // Every other item is drawn from its local path.
            if (list.get(position).upload_status == 2 && !TextUtils.isEmpty(list.get(position).file_url)) {

                if (FileUtils.isImage(list.get(position).file_url)) {
                    Glide.with(SurveyInputShortActivity.this).load(list.get(position).file_url).into(holder.iv);
                } else {
                    holder.iv.setImageResource(R.drawable.doc_bg);
                    holder.tv_doc_name.setText(FileUtils.getFileName(list.get(position).file_url));
                }
            } else {

                if (FileUtils.isImage(list.get(position).path)) {
                    Glide.with(SurveyInputShortActivity.this).load(list.get(position).path).into(holder.iv);
                } else {
                    // A local non-image shows only its file name, and the image view keeps
                    // whatever the layout gives it.
                    holder.tv_doc_name.setText(FileUtils.getFileName(list.get(position).path));
                }

            }

            holder.vclose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A local item's file is deleted from disk when it is removed, but only the
                    // app's own copies in the cache folder (a reduced copy made by getReducePic or
                    // a copied content Uri), never a document picked from the user's own path.
                    if (list.get(position).upload_status == 0) {
                        // The File is captured before the item is removed, because the index
                        // refers to a different item afterwards.
                        File file = new File(list.get(position).path);
                        list.remove(position);
                        notifyDataSetChanged();
                        try {
                            if (file.exists() && FileUtils.isAppCopy(SurveyInputShortActivity.this, file.getPath())) {
                                file.delete();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {

                        // Removes the file's name (its server name if uploaded this visit, else the
                        // name in its file_url) from the model's comma list of names. For example,
                        // removing "b.jpg" from "a.jpg,b.jpg,c.jpg" gives "a.jpg,c.jpg".
                        quesModel.questions.get(nques).images = FileUtils.removeFileName(quesModel.questions.get(nques).images, list.get(position));

                        // For status 1 and 2 items only the list entry and the model's name list
                        // change. Nothing is deleted on the server here.
                        list.remove(position);
                        notifyDataSetChanged();

                    }
                }
            });


            holder.iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only items with a local path (status 0 and 1) can be opened. Server items
                    // are not opened.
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
            View view = LayoutInflater.from(SurveyInputShortActivity.this)
                    .inflate(R.layout.item_doc_thumb, parent, false);
            return new MyViewHolder(view);
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {

            ImageView iv;
            TextView tv_doc_name;
            View vclose;

            public MyViewHolder(View itemView) {
                super(itemView);
                iv = itemView.findViewById(R.id.iv);
                vclose = itemView.findViewById(R.id.vclose);
                tv_doc_name = itemView.findViewById(R.id.tv_doc_name);
            }
        }
    }

    public void selectFile(ActivityResultLauncher<Intent> activityResultLauncher) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        String[] mimeTypes = {"image/*", "application/pdf", "application/msword", "text/*", "application/vnd.ms-excel"};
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

    /**
     * Uploads the attachments one at a time by calling itself with pos + 1 from each callback, so
     * only one request is in flight. Items with upload_status above 0 (already on the server) or
     * with no local path are skipped. When pos passes the end of the list, the answer itself is
     * submitted through saveData. A failed upload (the server's status false, whose message is
     * shown) or an unreadable reply ends the chain there, so saveData is not called.
     */
    public void uploadDoc(Context context, ArrayList<DocImg> wh_list, int pos) {
        if (pos < wh_list.size()) {
            // Status 1 and 2 items are already on the server, and items without a path have
            // nothing to send, so the chain moves on to pos + 1.
            if (wh_list.get(pos).upload_status > 0 || TextUtils.isEmpty(wh_list.get(pos).path)) {
                uploadDoc(context, wh_list, pos + 1);
            } else {
                MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                builder.addFormDataPart("token", AppPreference.getTokenKey(context));
                // The whole file is read into memory and sent as "uploaded_file" under its own
                // file name, together with the token.
                builder.addFormDataPart("uploaded_file", new File(wh_list.get(pos).path).getName(), RequestBody
                        .create(MultipartBody.FORM, FileUtils.getBytes(wh_list.get(pos).path)));
                Process process = new Process(context);
                process.show();
                RequestBody multipartBody = builder.build();
                Call<ResponseBody> call = RetrofitClient
                        .getInstance(context).create(
                                GetRetrofitData.class).getPostBody(Urls.URL_FILE_UPLOAD, multipartBody);
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        process.hide();
                        try {
                            String res = response.body().string();
                            Log.e("tripfile", "response: " + res);
                            JSONObject jsonResponse = new JSONObject(res);
                            if (jsonResponse.getBoolean("status")) {
                                // pic_adapter.list is updated at pos, which matches wh_list
                                // because docimg_list was filled from it in the same order just
                                // before the chain started.
                                pic_adapter.list.get(pos).upload_status = 1;
                                pic_adapter.list.get(pos).setResponseName(jsonResponse.getString("file_name"));
                                pic_adapter.notifyDataSetChanged();
                                // The server's file name is appended to the model's comma list
                                // unless the text already contains it. For example, "a.jpg" plus
                                // "b.jpg" gives "a.jpg,b.jpg".
                                if (TextUtils.isEmpty(quesModel.questions.get(nques).images)) {
                                    quesModel.questions.get(nques).images = pic_adapter.list.get(pos).response_name;
                                } else {
                                    if (!quesModel.questions.get(nques).images.contains(pic_adapter.list.get(pos).response_name)) {
                                        quesModel.questions.get(nques).images = quesModel.questions.get(nques).images + "," + pic_adapter.list.get(pos).response_name;
                                    }
                                }
                                uploadDoc(context, wh_list, pos + 1);
                            } else {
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
            // Reached once pos passes the last item, including at once for an empty list, so an
            // answer without attachments goes straight to saveData.
            pic_adapter.notifyDataSetChanged();
            saveData(context);
        }
    }

    /**
     * Builds the submit request from the model and the thumbnails, posts it as JSON, and on a true
     * status moves on and deletes this question's offline row. On false, only the server message
     * is shown.
     */
    public void saveData(Context context) {
        JSONObject main_object = new JSONObject();
        try {
            JSONArray img_list = new JSONArray();
            String images = "";
            // Uploaded items contribute their reply name. Every other item contributes the name
            // taken from its file_url.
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


            // Same request shape as the offline save: form identifiers plus a "data" array with
            // one object for this question.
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
        // Log only the answer data, not the token
        Log.e("submit_req" + nques, " " + main_object.optJSONArray("data"));
        Process process = new Process(context);
        process.show();

        RequestBody requestBody = RequestBody.create(MediaType.parse(
                "application/json; charset=utf-8"), main_object.toString());
        Call<ResponseBody> call = RetrofitClient
                .getInstance(context).create(
                        GetRetrofitData.class).getPostBody(Urls.URL_SUBMIT, requestBody);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                process.hide();
                try {
                    String res = response.body().string();
                    Log.e("submit_response" + nques, ": " + res);
                    JSONObject jsonResponse = new JSONObject(res);
                    boolean status = jsonResponse.getBoolean("status");
                    // Only a true status marks the question answered, opens the next screen by the
                    // same rule as Next, and removes any stored offline answer. Then the result's
                    // message is shown.
                    if (status) {
                        {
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

                            MyDatabase db = new MyDatabase(SurveyInputShortActivity.this);
                            db.deleteQuesAns(quesModel.form_id + "", quesModel.form_code, quesModel.project_id + "", quesModel.workflow_id + "", quesModel.stage_id + "", quesModel.substage_id + "", quesModel.questions.get(nques).q_field_name + "");

                        }
                    }
                    // The server's message is shown for both success and failure, so a false
                    // status leaves the user on this question with that message.
                    Utility.showToast(jsonResponse.getString("message"), false);

                } catch (Exception e) {
                    e.printStackTrace();
                    Utility.showToast("Something went wrong!\n" + e.getMessage(), false);
                }
            }

            // A network failure hides the progress dialog and shows the error. The user stays on
            // this question and can tap Next again.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                process.hide();
                Utility.showToast("Something went wrong!\n" + t.getMessage(), false);
            }
        });
    }

    /**
     * Reports RESULT_OK with the model so that going back also makes the earlier screen reload its
     * answers.
     */
    @Override
    public void onBackPressed() {
        Intent mIntent = new Intent();
        mIntent.putExtra("ques_data", quesModel);
        setResult(RESULT_OK, mIntent);
        finish();
    }
}
