/*
 * Collects a location answer for one question of a multi-step survey, along with optional
 * attachments and a note, for the question at index nques of the QuesModel passed in as
 * "ques_data". Location fixes arrive through MyLocation into latitude and longitude, and files
 * from the gallery or camera enter pic_adapter.list through fileResultLauncher. On Next with a
 * network, uploadDoc sends each pending file in turn and then saveData posts the answer as JSON;
 * without one, the answer and its pending file paths go into MyDatabase instead. After a
 * successful save, or a skip, launcher opens the next question's screen or the review screen. Its
 * result brings the model back and setData redraws the fields. Leaving returns the model to the
 * caller with RESULT_OK.
 */
package com.brivafen.sitetracker.home;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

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
import com.brivafen.sitetracker.MyLocation;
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
import java.util.List;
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

/**
 * All listeners share quesModel and nques and always look up quesModel.questions.get(nques) when
 * they run, so replacing quesModel in the launcher callback changes what every later handler reads
 * and writes.
 */
public class SurveyLocationActivity extends BaseActivity {

    TextView tv_location, tv_step, tv_ques, tv_order_id;
    Geocoder coder;
    String TAG = "ReminderActivity";
    MyLocation myLocation = new MyLocation();
    /**
     * A value of 0 means no fix has arrived yet. btn_next treats a fix as present only when both
     * values are non-zero, while reverse geocoding requires both to be greater than zero.
     */
    private double latitude = 0, longitude = 0;
    /**
     * Opens the next question's screen or the review screen. Its callback takes back the model
     * that screen returns and redraws this one.
     */
    ActivityResultLauncher<Intent> launcher;
    /**
     * Set when the user asks for the current location. The first later fix with positive
     * coordinates clears it, so gotLocation reverse-geocodes once per request.
     */
    boolean isGetLocation = false;
    /**
     * Opens the system location settings. Whatever result code comes back, the callback asks
     * MyLocation for a fix again.
     */
    ActivityResultLauncher<Intent> activityResultLauncher;
    /**
     * Assigned in onCreate before any getLocation call, and passed to every getLocation call in
     * this class.
     */
    MyLocation.LocationResult locationResult;
    /**
     * Defaults to -1 when the extra is absent. The code below assumes a valid index into
     * quesModel.questions.
     */
    int nques;
    RecyclerView rv_pic;
    ImageView iv_add, iv_note;
    PicAdapter pic_adapter;
    /**
     * Kept in a field so that the click listeners created inside the popup can dismiss it.
     */
    PopupWindow cam_popup;
    ActivityResultLauncher<Intent> fileResultLauncher;
    /**
     * Set just before the camera is launched and read and cleared in the fileResultLauncher
     * callback, because a camera result brings no data Uri.
     */
    String file_uri = "";
    EditText et_note;
    /**
     * Overlay shown behind the note sheet while the sheet is open; tapping it hides the sheet.
     */
    View vforeground;
    CoordinatorLayout bottomsheet_note;
    BottomSheetBehavior bottomSheetBehavior_note;
    /**
     * The whole survey model, passed forward to the next screen and back to the caller. Answers,
     * notes, images and isAnswered flags are written into it here.
     */
    QuesModel quesModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_location);
        // Both extras must be set by the caller. The model is cast without a check, and the lines
        // below index its questions with nques straight away.
        quesModel = (QuesModel) getIntent().getSerializableExtra("ques_data");
        nques = getIntent().getIntExtra("nques", -1);
        tv_location = findViewById(R.id.tv_location);
        tv_step = findViewById(R.id.tv_step);
        tv_ques = findViewById(R.id.tv_ques);
        tv_order_id = findViewById(R.id.tv_order_id);
        tv_order_id.setText(quesModel.WorkId);
        // The step label is 1-based. For example, nques 0 of a 5-question model shows "Step 1 of
        // 5".
        tv_step.setText("Step " + (nques + 1) + " of " + quesModel.questions.size());
        tv_ques.setText(quesModel.questions.get(nques).ques);

        // Whatever screen this activity opens next, setData() runs on return so the fields reflect
        // the model it hands back in "ques_data" and any answer saved locally in the meantime.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // A model is replaced only when the returning screen put one in "ques_data".
                // Either way, setData redraws from the current model and any locally saved answer.
                if (result.getData() != null && result.getData().hasExtra("ques_data")) {
                    quesModel = (QuesModel) result.getData().getSerializableExtra("ques_data");
                }
                setData();
            }
        });
        // The logo and the back button both finish with RESULT_OK and the model, so the caller
        // treats leaving this screen the same way in both cases.
        findViewById(R.id.iv_logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent();
                mIntent.putExtra("ques_data", quesModel);
                setResult(RESULT_OK, mIntent);
                finish();
            }
        });

        // Skipping is allowed only for optional questions. It picks the next index the same way a
        // saved answer does, but the location, note and attachments on screen are not stored.
        findViewById(R.id.btn_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!quesModel.questions.get(nques).isRequired) {
                    // next stays -1 on the last question, and in review mode when no later
                    // question is unanswered. For example, with 5 questions, nques 2 and review
                    // on: if question 3 is answered and 4 is not, next is 4; if both are answered,
                    // next is -1.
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

                        // C.getIntent picks the screen from the next question's type. The same
                        // model and the new index travel with the intent.
                        Intent intent = C.getIntent(SurveyLocationActivity.this, quesModel.questions.get(next).type);
                        intent.putExtra("ques_data", quesModel);
                        intent.putExtra("nques", next);
                        launcher.launch(intent);
                    } else {
                        // The review screen receives nques -1 together with the model.
                        Intent intent = new Intent(SurveyLocationActivity.this, SurveySubmitReviewActivity.class);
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
                // Either a fix from this visit or an answer saved earlier is enough. For example,
                // latitude 0 with longitude 77.5 counts as no fix, so the saved answer must exist.
                if ((latitude != 0 && longitude != 0) || !TextUtils.isEmpty(quesModel.questions.get(nques).answer)) {
                    // Required photos are checked against the adapter's current list, so an entry
                    // loaded from an earlier answer also counts.
                    if (quesModel.questions.get(nques).isPhotoRequired && pic_adapter.list.isEmpty()) {
                        Utility.showToast("Photo/File required!", false);
                    } else if (quesModel.questions.get(nques).isNote && TextUtils.isEmpty(et_note.getText().toString())) {
                        Utility.showToast("Note required!", false);
                    } else {
                        // A new fix replaces the answer, as "lat,lon", e.g. "12.9716,77.5946";
                        // without one the saved answer is kept.
                        if (latitude != 0 && longitude != 0) {
                            quesModel.questions.get(nques).answer = "" + latitude + "," + longitude;
                        }
                        // The question's attachments become the adapter's entries in the same
                        // order. uploadDoc relies on this when it indexes pic_adapter.list with
                        // positions in this list.
                        quesModel.questions.get(nques).docimg_list.clear();
                        quesModel.questions.get(nques).docimg_list.addAll(pic_adapter.list);
                        // With a network, the upload chain runs and ends in saveData. Navigation
                        // then waits for the server's reply.
                        if (Utility.isNetworkAvailable(SurveyLocationActivity.this)) {
                            uploadDoc(SurveyLocationActivity.this, quesModel.questions.get(nques).docimg_list, 0);
                        } else {
                            // Offline: keep the answer locally, with not yet uploaded files as pending paths
                            MyDatabase db = new MyDatabase(SurveyLocationActivity.this);
                            // Builds the same request body that saveData posts, and stores it as
                            // text in the database row.
                            JSONObject main_object = new JSONObject();
                            try {

                                JSONArray pending_images = new JSONArray();
                                String images = "";
                                // Each entry goes into one of three places. An uploaded file adds
                                // its response_name to images, and a server file adds the name
                                // FileUtils.getFileName takes from its URL. A local file still on
                                // disk with upload_status 0 goes into pending_images as a full
                                // path. For example, uploaded "a.jpg", server ".../b.pdf" and
                                // local "/x/c.jpg" give images "a.jpg,b.pdf" and pending
                                // ["/x/c.jpg"].
                                for (int a = 0; a < pic_adapter.list.size(); a++) {
                                    if (!TextUtils.isEmpty(pic_adapter.list.get(a).response_name)) {
                                        if (TextUtils.isEmpty(images))
                                            images = pic_adapter.list.get(a).response_name;
                                        else
                                            images = images + "," + pic_adapter.list.get(a).response_name;
                                    } else if (!TextUtils.isEmpty(pic_adapter.list.get(a).file_url)) {
                                        if (TextUtils.isEmpty(images))
                                            images = FileUtils.getFileName(pic_adapter.list.get(a).file_url);
                                        else
                                            images = images + "," + FileUtils.getFileName(pic_adapter.list.get(a).file_url);
                                    } else {
                                        // A local entry whose file is gone, or whose status is not
                                        // 0, is left out of both lists.
                                        if (new File(pic_adapter.list.get(a).path).exists() && pic_adapter.list.get(a).upload_status == 0)
                                            pending_images.put(pic_adapter.list.get(a).path);
                                    }
                                }
                                JSONArray jsonArray = new JSONArray();
                                main_object.put("token", AppPreference.getTokenKey(SurveyLocationActivity.this));
                                main_object.put("form_id", quesModel.form_id);
                                main_object.put("project_id", quesModel.project_id);
                                main_object.put("form_code", quesModel.form_code);
                                main_object.put("workflow_id", quesModel.workflow_id);
                                main_object.put("current_stage_id", quesModel.stage_id);
                                main_object.put("current_substage_id", quesModel.substage_id);
                                // main_object holds the array object itself, so jo, which is added
                                // afterwards, still ends up in the output.
                                main_object.put("data", jsonArray);
                                JSONObject jo = new JSONObject();
                                jsonArray.put(jo);
                                jo.put("ques_id", quesModel.questions.get(nques).q_field_name);
                                jo.put("ques_type", quesModel.questions.get(nques).type);
                                jo.put("answer", quesModel.questions.get(nques).answer);
                                jo.put("note", quesModel.questions.get(nques).note);
                                jo.put("images", images);

                                // The row is keyed by form, code, project, workflow, stage,
                                // substage and question field name. These are the same seven
                                // values that setData passes to getQuesAns and that saveData
                                // passes to deleteQuesAns.
                                db.saveQuesAns("" + quesModel.form_id, quesModel.form_code, "" + quesModel.project_id, "" + quesModel.workflow_id, "" + quesModel.stage_id, "" + quesModel.substage_id, "" + quesModel.questions.get(nques).q_field_name, "" + quesModel.questions.get(nques).type, "" + quesModel.questions.get(nques).answer, "" + quesModel.questions.get(nques).note, main_object.toString(), pending_images.toString(), images);

                                Utility.showToast("Network not available!\nDont worry, Data saved to local\nYou can submit latter", true);

                                // Marking the question answered lets review-mode navigation pass
                                // over it, and lets setData fill it from the model when this
                                // screen opens again.
                                quesModel.questions.get(nques).isAnswered = true;
                                // The next-question choice is the same as for a skip: the next
                                // index in normal mode, the next unanswered one in review mode, or
                                // -1 for the review screen.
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
                                    Intent intent = C.getIntent(SurveyLocationActivity.this, quesModel.questions.get(next).type);
                                    intent.putExtra("ques_data", quesModel);
                                    intent.putExtra("nques", next);
                                    launcher.launch(intent);
                                } else {
                                    Intent intent = new Intent(SurveyLocationActivity.this, SurveySubmitReviewActivity.class);
                                    intent.putExtra("ques_data", quesModel);
                                    intent.putExtra("nques", next);
                                    launcher.launch(intent);
                                }

                            } catch (Exception e) {
                                // A JSON or database error stops here, before the question is
                                // marked answered or navigation starts.
                                e.printStackTrace();
                                Utility.showToast("Something went wrong!\n" + e.getMessage(), false);
                            }
                        }
                    }
                } else {
                    // Neither a fix nor a saved answer exists, so nothing is stored.
                    Utility.showToast("Provide Location", false);
                }
            }
        });

        coder = new Geocoder(this);

        // The settings screen is launched from btn_current when location services are off. Asking
        // again on return lets a fix arrive once the user turns them on.
        activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                Log.e("akmresultcode", "" + result.getResultCode());
                myLocation.getLocation(SurveyLocationActivity.this, locationResult);
            }
        });
        locationResult = new MyLocation.LocationResult() {
            @Override
            public void gotLocation(Location location) {
                // A null location makes the getLatitude call throw, and this catch absorbs it,
                // leaving the fields unchanged.
                try {
                    // Each fix overwrites the coordinates and the shown text, even if setData had
                    // shown a saved answer.
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    tv_location.setText(latitude + "," + longitude);
                    // Reverse-geocode once after the user asked for the current location
                    if (isGetLocation && latitude > 0 && longitude > 0) {
                        isGetLocation = false;
                        Geocoder coder = new Geocoder(SurveyLocationActivity.this, Locale.getDefault());
                        try {
                            // Geocoder.getFromLocation is synchronous and asks for at most one
                            // address.
                            List<Address> addressList = coder.getFromLocation(latitude, longitude, 1);
                            if (addressList != null && addressList.size() > 0) {
                                String areaPin = addressList.get(0).getPostalCode();
                                String address = addressList.get(0).getAddressLine(0);
                                String landmark = addressList.get(0).getFeatureName();
                                String country = addressList.get(0).getCountryName();
                                String city = addressList.get(0).getLocality();
                                String state = addressList.get(0).getAdminArea();
                                String district = addressList.get(0).getSubAdminArea();
                                // Strips the country, postal code and state from the first address
                                // line, then the city and district when present, and finally
                                // tidies doubled spaces and stray commas. For example, "12 Main
                                // Rd, Indiranagar, Bengaluru, Karnataka 560038, India" with city
                                // Bengaluru becomes "12 Main Rd, Indiranagar, ,  , ", then "12
                                // Main Rd, Indiranagar, , , ", and ends as "12 Main Rd,
                                // Indiranagar".
                                address = address.replace(country, "").replace(areaPin, "").replace(state, "");
                                if (!TextUtils.isEmpty(city)) {
                                    address = address.replace(city, "");
                                }
                                if (!TextUtils.isEmpty(district)) {
                                    address = address.replace(district, "");
                                }
                                address = address.replace("  ", " ");
                                address = address.replace(" ,", "").trim();
                                if (address.endsWith(",")) {
                                    address = address.substring(0, address.length() - 1);
                                }
                                // The cleaned address is only logged. tv_location and the saved
                                // answer keep the raw coordinates.
                                Log.d(TAG, "Current Address " + address);
                                Log.d(TAG, "Area Pin Code: " + areaPin + " Land Mark: " + landmark + " City: " + city + " State: " + state + " Country: " + country);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // A fix is requested at start only when both coarse and fine location are granted.
        // Otherwise both are requested with code 100.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            myLocation.getLocation(this, locationResult);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 100);
        }

        findViewById(R.id.btn_current).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When a fix already exists, the button shows it and reverse-geocodes it at once.
                // It then still asks for a fresh fix below.
                if (latitude > 0 && longitude > 0) {
                    tv_location.setText(latitude + "," + longitude);
                    Geocoder coder = new Geocoder(SurveyLocationActivity.this, Locale.getDefault());
                    try {
                        List<Address> addressList = coder.getFromLocation(latitude, longitude, 1);
                        if (addressList != null && addressList.size() > 0) {
                            String areaPin = addressList.get(0).getPostalCode();
                            String address = addressList.get(0).getAddressLine(0);
                            String landmark = addressList.get(0).getFeatureName();
                            String country = addressList.get(0).getCountryName();
                            String city = addressList.get(0).getLocality();
                            String state = addressList.get(0).getAdminArea();
                            String district = addressList.get(0).getSubAdminArea();
                            address = address.replace(country, "").replace(areaPin, "").replace(state, "");
                            if (!TextUtils.isEmpty(city)) {
                                address = address.replace(city, "");
                            }
                            if (!TextUtils.isEmpty(district)) {
                                address = address.replace(district, "");
                            }
                            address = address.replace("  ", " ");
                            address = address.replace(" ,", "").trim();
                            if (address.endsWith(",")) {
                                address = address.substring(0, address.length() - 1);
                            }
                            Log.d(TAG, "Current Address222 " + address);
                            Log.d(TAG, "Area Pin Code: " + areaPin + " Land Mark: " + landmark + " City: " + city + " State: " + state + " Country: " + country);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Location services are checked before permissions. While services are off, the
                // settings screen opens, and its launcher callback requests the fix.
                if (!MyLocation.isLocationEnabled(SurveyLocationActivity.this)) {
                    Toast.makeText(SurveyLocationActivity.this, "Please On Location Services", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    activityResultLauncher.launch(intent);
                    isGetLocation = true;
                } else if (ActivityCompat.checkSelfPermission(SurveyLocationActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(SurveyLocationActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    myLocation.getLocation(SurveyLocationActivity.this, locationResult);
                    // isGetLocation is set after the request, so the next positive fix is
                    // reverse-geocoded in gotLocation.
                    isGetLocation = true;
                    Utility.showToast("Wait few second to get location!", false);
                } else {
                    ActivityCompat.requestPermissions(SurveyLocationActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 100);
                }
            }
        });

        // A horizontal strip of attachments. Its list starts empty and is filled by setData and by
        // file picks.
        rv_pic = findViewById(R.id.rv_pic);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        rv_pic.setLayoutManager(layoutManager);
        pic_adapter = new PicAdapter(new ArrayList<>());
        rv_pic.setAdapter(pic_adapter);
        pic_adapter.notifyDataSetChanged();
        rv_pic.setHasFixedSize(false);
        rv_pic.setNestedScrollingEnabled(true);

        // Serves both the gallery and the camera. A gallery result carries a data Uri that
        // FileUtils resolves to a path, and an image path is passed through getReducePic. A camera
        // result has no Uri, so the path comes from file_uri.
        fileResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == RESULT_OK) {
                    String path = "";
                    if (result.getData() != null && result.getData().getData() != null) {
                        path = FileUtils.getPath(SurveyLocationActivity.this, result.getData().getData());
                        if (FileUtils.isImage(path)) {
                            path = FileUtils.getReducePic(SurveyLocationActivity.this, path);
                        }
                    } else if (!TextUtils.isEmpty(file_uri)) {
                        // Camera result: the picture was written to file_uri
                        path = FileUtils.getReducePic(SurveyLocationActivity.this, file_uri);
                    }
                    // Cleared on every OK result, so a later result without a data Uri cannot
                    // reuse an old camera path.
                    file_uri = "";
                    // An empty path names no existing file, so a failed resolve ends in the toast
                    // rather than an empty entry.
                    if (new File(path).exists()) {
                        // New entries have upload_status 0, meaning local and not yet uploaded.
                        // uploadDoc sends these.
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
                // The popup is anchored under the add icon and routes both of its choices into
                // fileResultLauncher.
                showPopupPopup(v, fileResultLauncher);

            }
        });

        et_note = findViewById(R.id.et_note);

        vforeground = findViewById(R.id.vforeground);
        // Tapping the overlay hides the note sheet immediately, without saving the note text.
        vforeground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_HIDDEN);
                vforeground.setVisibility(View.GONE);
            }
        });
        bottomsheet_note = findViewById(R.id.bottomsheet_note);
        // The sheet starts hidden, and hiding is allowed so that the overlay, the save button and
        // the close view can all dismiss it.
        bottomSheetBehavior_note = BottomSheetBehavior.from(bottomsheet_note);
        bottomSheetBehavior_note.setHideable(true);
        bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_HIDDEN);

        // Saves the note into the model. The keyboard is asked to close first, and the sheet is
        // hidden 400 ms later.
        findViewById(R.id.btn_add_note).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                quesModel.questions.get(nques).note = et_note.getText().toString();
                vforeground.setVisibility(View.GONE);
                Utility.closeKeyBoard(SurveyLocationActivity.this);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_HIDDEN);
                    }
                }, 400);

            }
        });

        // Closes the sheet without copying the note into the model. The text stays in et_note, and
        // btn_next still reads it.
        findViewById(R.id.vclose_note).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vforeground.setVisibility(View.GONE);
                Utility.closeKeyBoard(SurveyLocationActivity.this);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bottomSheetBehavior_note.setState(BottomSheetBehavior.STATE_HIDDEN);
                    }
                }, 400);

            }
        });
        // Keeps the overlay in step with the sheet, including when the user drags it open or shut.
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

        // Required notes and required photos each switch their icon to a second drawable.
        if (quesModel.questions.get(nques).isNote)
            iv_note.setImageDrawable(getResources().getDrawable(R.drawable.pen_sign2));

        if (quesModel.questions.get(nques).isPhotoRequired)
            iv_add.setImageDrawable(getResources().getDrawable(R.drawable.ic_plus2));
        // Runs last because it writes into et_note and pic_adapter, which are created above.
        setData();
    }

    /**
     * Fills the fields from the model first. Then, if a locally saved answer exists, it overrides
     * the answer and the note, and the attachment list is replaced by that answer's server files
     * and pending local files.
     */
    public void setData() {
        // Only an answered question is filled from the model. images is a comma list of server
        // names, each prefixed with imgurl and given status 2. For example, "a.jpg,b.pdf" with
        // imgurl U gives entries U + "a.jpg" and U + "b.pdf".
        if (quesModel.questions.get(nques).isAnswered) {
            if (!TextUtils.isEmpty(quesModel.questions.get(nques).answer))
                tv_location.setText(quesModel.questions.get(nques).answer);
            if (!TextUtils.isEmpty(quesModel.questions.get(nques).note))
                et_note.setText(quesModel.questions.get(nques).note);
            // The list is cleared even when images is empty, so an answered question without
            // images shows no attachments.
            pic_adapter.list.clear();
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

        // A locally saved (offline) answer overrides what the model holds
        try {
            MyDatabase db = new MyDatabase(this);
            // The lookup uses the same seven key values that saveQuesAns writes in btn_next and
            // deleteQuesAns removes in saveData.
            HashMap<String, String> ans_map = db.getQuesAns("" + quesModel.form_id, quesModel.form_code, "" + quesModel.project_id, "" + quesModel.workflow_id, "" + quesModel.stage_id, "" + quesModel.substage_id, "" + quesModel.questions.get(nques).q_field_name);
            if (ans_map != null) {
                if (!TextUtils.isEmpty(ans_map.get("answer")))
                    tv_location.setText(ans_map.get("answer"));
                if (!TextUtils.isEmpty(ans_map.get("note")))
                    et_note.setText(ans_map.get("note"));
                // A saved row replaces every entry, including files picked on this visit, because
                // setData also runs when this screen is returned to.
                pic_adapter.list.clear();
                FileUtils.addServerFiles(pic_adapter.list, quesModel.imgurl, ans_map.get("loaded_images"));
                // unload_images holds the pending_images JSON text saved in btn_next. If parsing
                // fails, the list has already been cleared and refilled with server files, and the
                // catch keeps that state.
                JSONArray pending_images = new JSONArray(ans_map.get("unload_images"));
                for (int a = 0; a < pending_images.length(); a++) {
                    DocImg docImg = new DocImg();
                    docImg.setPath(pending_images.getString(a));
                    // Restored paths get status 0, so the next online Next uploads them.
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
     * Builds the attach menu. Both choices dismiss the popup before acting, which is why cam_popup
     * is a field.
     */
    private void showPopupPopup(View v, ActivityResultLauncher<Intent> activityResultLauncher) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popup = inflater.inflate(R.layout.popup_file, null);
        View cv_gallery = popup.findViewById(R.id.cv_gallery);
        View cv_cam = popup.findViewById(R.id.cv_cam);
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
        cam_popup = new PopupWindow(popup, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        cam_popup.showAsDropDown(v, 0, 0);
    }

    /**
     * With CAMERA granted, FileUtils.cameraProcess builds the capture intent, and its "filepath"
     * extra is kept in file_uri for the result callback. Without the permission, the permission is
     * only requested and nothing is launched.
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
     * Used only for entries that are not status 2. A missing viewer app raises
     * ActivityNotFoundException and shows the toast; other errors are only logged.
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
        final String[] mimeTypes = {"image/*", "application/pdf", "application/msword", "text/*", "application/vnd.ms-excel"};
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeTypes.length == 1 ? mimeTypes[0] : "*/*");
        if (mimeTypes.length > 0) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activityResultLauncher.launch(intent);
    }

    // Uploads pending files one by one, then submits the answer
    public void uploadDoc(Context context, ArrayList<DocImg> wh_list, int pos) {
        // Walks the list one position per step. An entry with status 0 or below and a local path
        // is uploaded, and the next step starts from onResponse; any other entry is skipped at
        // once. saveData runs only when pos passes the end. For example, [server, local, uploaded]
        // skips 0, uploads 1, skips 2, then saves. A server refusal or error stops the chain
        // without saving.
        if (pos < wh_list.size()) {
            if ((wh_list.get(pos).upload_status <= 0) && !TextUtils.isEmpty(wh_list.get(pos).path)) {
                MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                builder.addFormDataPart("token", AppPreference.getTokenKey(context));
                // Reads the whole file into memory and sends it as "uploaded_file" under its own
                // file name, with the token as a separate form field.
                builder.addFormDataPart("uploaded_file", new File(wh_list.get(pos).path).getName(), RequestBody.create(MultipartBody.FORM, FileUtils.getBytes(wh_list.get(pos).path)));
                com.brivafen.sitetracker.utils.Process process = new com.brivafen.sitetracker.utils.Process(context);
                // A progress dialog is shown for each file and hidden in both callbacks before
                // anything else runs.
                process.show();
                RequestBody multipartBody = builder.build();
                Call<ResponseBody> call = RetrofitClient.getInstance(context).create(GetRetrofitData.class).getPostBody(Urls.URL_FILE_UPLOAD, multipartBody);
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        process.hide();
                        try {

                            // For a non-2xx reply, Retrofit's body() is null, so this line throws
                            // and the catch shows the upload error toast.
                            String res = response.body().string();
                            Log.e("tripfile", "response: " + res);
                            JSONObject jsonResponse = new JSONObject(res);
                            if (jsonResponse.getBoolean("status")) {
                                // pos indexes pic_adapter.list as well as wh_list, which holds
                                // only while both lists keep the same order (see btn_next).
                                pic_adapter.list.get(pos).upload_status = 1;
                                pic_adapter.list.get(pos).setResponseName(jsonResponse.getString("file_name"));
                                pic_adapter.notifyDataSetChanged();

                                // The server's file name is added to the question's images, and
                                // only once. For example, images "a.jpg" plus a response "b.jpg"
                                // gives "a.jpg,b.jpg".
                                if (TextUtils.isEmpty(quesModel.questions.get(nques).images))
                                    quesModel.questions.get(nques).images = pic_adapter.list.get(pos).response_name;
                                else if (!quesModel.questions.get(nques).images.contains(pic_adapter.list.get(pos).response_name))
                                    quesModel.questions.get(nques).images = quesModel.questions.get(nques).images + "," + pic_adapter.list.get(pos).response_name;
                                uploadDoc(context, wh_list, pos + 1);
                            } else {
                                // A false status shows the server's message and ends the chain, so
                                // the remaining files are not sent and saveData does not run.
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
                uploadDoc(context, wh_list, pos + 1);
            }
        } else {
            pic_adapter.notifyDataSetChanged();
            saveData(context);
        }
    }

    /**
     * Posts the current question's answer, note and file names as JSON. On success it marks the
     * question answered, moves on, and deletes the offline copy saved for this key.
     */
    public void saveData(Context context) {
        JSONObject main_object = new JSONObject();
        try {

            JSONArray img_list = new JSONArray();
            String images = "";
            // Entries with a response_name contribute it. Every other entry contributes the name
            // FileUtils.getFileName takes from its file_url.
            for (int a = 0; a < pic_adapter.list.size(); a++) {
                if (!TextUtils.isEmpty(pic_adapter.list.get(a).response_name)) {
                    img_list.put(pic_adapter.list.get(a).response_name);
                    if (TextUtils.isEmpty(images))
                        images = pic_adapter.list.get(a).response_name;
                    else
                        images = images + "," + pic_adapter.list.get(a).response_name;
                } else {
                    if (TextUtils.isEmpty(images))
                        images = FileUtils.getFileName(pic_adapter.list.get(a).file_url);
                    else
                        images = images + "," + FileUtils.getFileName(pic_adapter.list.get(a).file_url);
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
            // Returning here means no half-built request is sent and no progress dialog is opened.
            return;
        }
        Log.e("submit_req" + nques, " " + main_object.optJSONArray("data"));
        com.brivafen.sitetracker.utils.Process process = new com.brivafen.sitetracker.utils.Process(context);
        process.show();
        // Sent as the raw JSON body, unlike the multipart file uploads.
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
                        // Set only on a true status, so a refused answer stays unanswered for
                        // review navigation.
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

                        // The local row is deleted after the next screen is launched, so reopening
                        // this question later finds no offline copy overriding the model.
                        MyDatabase db = new MyDatabase(SurveyLocationActivity.this);
                        db.deleteQuesAns("" + quesModel.form_id, quesModel.form_code, "" + quesModel.project_id, "" + quesModel.workflow_id, "" + quesModel.stage_id, "" + quesModel.substage_id, "" + quesModel.questions.get(nques).q_field_name);
                    }
                    // The server's message is shown for both true and false statuses. A missing
                    // "message" key throws and shows the generic toast instead.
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
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Its list is read and changed directly by the activity (btn_next, uploadDoc, saveData and
     * setData), so every change must be followed by a notify call.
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
            // Holders are not recycled, and each listener captures the bound position. Every
            // removal calls notifyDataSetChanged, so rows are rebound with fresh positions before
            // the next tap.
            holder.setIsRecyclable(false);
            int position = pos;
            // upload_status 2: already on the server, shown from its URL
            if (list.get(position).upload_status == 2 && !TextUtils.isEmpty(list.get(position).file_url)) {
                // A server image is loaded from its URL. Any other server file shows a placeholder
                // drawable and its file name.
                if (FileUtils.isImage(list.get(position).file_url))
                    Glide.with(SurveyLocationActivity.this).load(list.get(position).file_url).into(holder.iv);
                else {
                    holder.iv.setImageResource(R.drawable.doc_bg);
                    holder.tv_doc_name.setText(FileUtils.getFileName(list.get(position).file_url));
                }
            } else {
                // Entries with status 0 or 1 are drawn from their local path. A non-image file
                // shows only its name.
                if (FileUtils.isImage(list.get(position).path)) {
                    Glide.with(SurveyLocationActivity.this).load(list.get(position).path).into(holder.iv);
                } else {
                    holder.tv_doc_name.setText(FileUtils.getFileName(list.get(position).path));
                }
            }

            holder.vclose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A local, not uploaded file is removed from the list, and deleted from disk
                    // when it is the app's own copy in the cache folder. Any other entry is
                    // removed, and its name is taken out of the images list as a whole entry.
                    if (list.get(position).upload_status == 0) {
                        // The File is built before the entry is removed, because the removal
                        // shifts later entries into this position.
                        File file = new File(list.get(position).path);
                        list.remove(position);
                        notifyDataSetChanged();
                        try {
                            if (file.exists() && FileUtils.isAppCopy(SurveyLocationActivity.this, file.getPath())) {
                                file.delete();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // FileUtils.removeFileName receives the whole entry and returns the new
                        // images string for the model.
                        quesModel.questions.get(nques).images = FileUtils.removeFileName(quesModel.questions.get(nques).images, list.get(position));
                        list.remove(position);
                        notifyDataSetChanged();
                    }
                }
            });
            holder.iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only entries with a local path open a viewer. Server entries, with status 2,
                    // do nothing on tap.
                    if (list.get(position).upload_status != 2) {
                        openFile(new File(list.get(position).path));
                    }
                }
            });
        }

        @Override
        public int getItemViewType(int position) {
            // Every row uses the one item_doc_thumb layout.
            return super.getItemViewType(position);
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(SurveyLocationActivity.this).inflate(R.layout.item_doc_thumb, parent, false);
            return new MyViewHolder(view);
        }

        /**
         * Holds the thumbnail, the remove control and the file-name label of one item_doc_thumb
         * row.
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
