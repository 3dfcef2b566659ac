/*
 * Shows the material items of one order, taken from a Survey passed in the launching Intent, and
 * lets the user record received and damaged quantities per item, with an optional cropped damage
 * photo, then sends them to the server. getList posts the survey identifiers, fills the adapter
 * from the reply and lays any rows saved in MyDatabase over the server values. Tapping an item's
 * receive button stores its index in material_position and opens a bottom sheet; the camera and
 * crop handlers and the update button all read and write the list entry at that index. On update
 * with a network, a new local photo first goes through uploadDoc, which passes the server's file
 * name to updateQty; otherwise updateQty runs at once, and without a network the entry is saved to
 * MyDatabase for later. A successful updateQty reloads the list and deletes the saved local row.
 */
package com.brivafen.sitetracker.home;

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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brivafen.sitetracker.BaseActivity;
import com.brivafen.sitetracker.R;
import com.brivafen.sitetracker.Retrofit.GetRetrofitData;
import com.brivafen.sitetracker.Retrofit.RetrofitClient;
import com.brivafen.sitetracker.db.AppPreference;
import com.brivafen.sitetracker.db.MyDatabase;
import com.brivafen.sitetracker.model.Material;
import com.brivafen.sitetracker.model.Survey;
import com.brivafen.sitetracker.utils.FileUtils;
import com.brivafen.sitetracker.utils.Process;
import com.brivafen.sitetracker.utils.Urls;
import com.brivafen.sitetracker.utils.Utility;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SurveyReceiveDamageActivity extends BaseActivity {
    RecyclerView rv_material;
    SurveyAdapter adapter;
    SwipeRefreshLayout srl;
    Survey survey;
    LinearLayoutManager layoutManager;
    TextView tv_order_number, tv_order_id, tv_order_code, tv_item_code_receive, tv_receive_qty;
    EditText et_receive_qty, et_damage_qty, et_remark;
    Button btn_camera;
    View iv_cancel_img;
    /**
     * File path of the latest cropped and reduced photo; it is reset when an item's sheet opens or
     * the image is removed, and it is also copied into the selected Material's path.
     */
    String path;
    ImageView iv_damage;
    BottomSheetBehavior bottomSheetBehavior_receive;
    CoordinatorLayout bottomsheet_receive;
    /**
     * picResultLauncher takes the camera or picker result and hands its image to the crop step;
     * cropResultLauncher takes the cropped image and attaches it to the selected item.
     */
    ActivityResultLauncher<Intent> cropResultLauncher, picResultLauncher;
    /**
     * Overlay that is shown while the bottom sheet is expanded; tapping it hides the sheet.
     */
    View vforeground;
    /**
     * Prefix taken from the "imgurl" field of the list reply and joined to a Material's server
     * photo name to load it; it stays empty until the first successful getList.
     */
    String photo_base_url = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_receive_damage);
        // Every header text and every request below reads fields of this Survey, so the activity
        // relies on one being passed under "data".
        survey = (Survey) getIntent().getSerializableExtra("data");
        rv_material = findViewById(R.id.rv);
        srl = findViewById(R.id.srl);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        rv_material.setLayoutManager(layoutManager);
        // The adapter starts empty and getList fills it; its list object is the one that the
        // activity's code later changes in place before notifying.
        adapter = new SurveyAdapter(new ArrayList<>());
        rv_material.setAdapter(adapter);
        rv_material.setHasFixedSize(false);
        adapter.notifyDataSetChanged();
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The gesture's spinner is turned off here because getList turns it on itself and
                // turns it off again when its call ends.
                srl.setRefreshing(false);
                getList();
            }
        });
        tv_order_number = findViewById(R.id.tv_order_number);
        tv_order_id = findViewById(R.id.tv_order_id);
        tv_order_code = findViewById(R.id.tv_order_code);
        iv_damage = findViewById(R.id.iv_damage);
        iv_cancel_img = findViewById(R.id.iv_cancel_img);
        tv_order_id.setText(survey.WorkId);
        // WorkId is shown as it is, and order_id is shown with a leading "#".
        tv_order_code.setText("#" + survey.order_id);

        btn_camera = findViewById(R.id.btn_camera);
        btn_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The launcher passed here is assigned below in onCreate, and a tap can only
                // arrive after onCreate returns, so the field is set by the time this runs.
                checkPermission(picResultLauncher);
            }
        });

        // AndroidX allows registerForActivityResult only before the activity is started, which is
        // why both launchers are registered inside onCreate.
        picResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                try {
                    if (result.getResultCode() == RESULT_OK) {
                        // A Uri in the returned data, as a picker returns, is cropped first;
                        // otherwise the path that checkPermission stored from the camera intent's
                        // "filepath" extra is turned into a Uri and cropped.
                        if (result.getData() != null && result.getData().getData() != null) {
                            UCrop.startCrop(SurveyReceiveDamageActivity.this, result.getData().getData(), cropResultLauncher);
                        } else if (!TextUtils.isEmpty(file_uri)) {
                            UCrop.startCrop(SurveyReceiveDamageActivity.this, FileUtils.getUri(SurveyReceiveDamageActivity.this, file_uri), cropResultLauncher);
                        }
                        // The stored path is cleared after any OK result, so a later result that
                        // carries no data does not crop an old capture.
                        file_uri = "";
                    }
                } catch (Exception e) {
                    // Any exception while starting the crop is only printed, and the sheet keeps
                    // its current image.
                    e.printStackTrace();
                }
            }
        });

        cropResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // A cancelled or failed crop leaves the current image and path as they were.
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    Uri resultUri = UCrop.getOutput(result.getData());
                    Log.e("akm_uri", resultUri.toString());
                    // The crop output Uri becomes a file path, then getReducePic returns the path
                    // to use; that returned path is the one shown and stored.
                    path = FileUtils.getPath(SurveyReceiveDamageActivity.this, resultUri);
                    path = FileUtils.getReducePic(SurveyReceiveDamageActivity.this, path);
                    // Only a file that exists is accepted; it becomes the photo of the item at
                    // material_position, so the next update sends it through uploadDoc.
                    if (new File(path).exists()) {
                        Glide.with(SurveyReceiveDamageActivity.this).load(path).into(iv_damage);
                        iv_cancel_img.setVisibility(View.VISIBLE);
                        adapter.list.get(material_position).path = path;
                        adapter.notifyDataSetChanged();
                    } else {
                        Utility.showToast("Something wrong!", false);
                    }
                }
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving by this button returns RESULT_OK with an empty Intent, the same as
                // onBackPressed does when the sheet is closed.
                setResult(RESULT_OK, new Intent());
                finish();
            }
        });

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // closeOrder finishes the activity only when the server answers with status true.
                closeOrder(SurveyReceiveDamageActivity.this);
            }
        });

        vforeground = findViewById(R.id.vforeground);

        vforeground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the sheet makes the state callback below hide the overlay as well.
                bottomSheetBehavior_receive.setState(BottomSheetBehavior.STATE_HIDDEN);
                Utility.closeKeyBoard(SurveyReceiveDamageActivity.this);
                // The hide is repeated 400 ms later, after the keyboard close has been requested;
                // every sheet close in this activity uses the same delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bottomSheetBehavior_receive.setState(BottomSheetBehavior.STATE_HIDDEN);
                    }
                }, 400);
            }
        });
        bottomsheet_receive = findViewById(R.id.bottomsheet_receive);
        // The sheet can be hidden and starts hidden; only an item's receive button expands it.
        bottomSheetBehavior_receive = BottomSheetBehavior.from(bottomsheet_receive);
        bottomSheetBehavior_receive.setHideable(true);
        bottomSheetBehavior_receive.setState(BottomSheetBehavior.STATE_HIDDEN);
        tv_receive_qty = findViewById(R.id.tv_receive_qty);
        tv_item_code_receive = findViewById(R.id.tv_item_code_receive);
        et_receive_qty = findViewById(R.id.et_receive_qty);
        et_remark = findViewById(R.id.et_remark);
        et_damage_qty = findViewById(R.id.et_damage_qty);
        findViewById(R.id.btn_back_receive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The overlay is hidden at once here, while the sheet itself is hidden after the
                // 400 ms delay.
                vforeground.setVisibility(View.GONE);
                Utility.closeKeyBoard(SurveyReceiveDamageActivity.this);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bottomSheetBehavior_receive.setState(BottomSheetBehavior.STATE_HIDDEN);
                    }
                }, 400);
            }
        });
        findViewById(R.id.btn_update_receive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Quantities are whole numbers, as the server takes them: a received quantity
                // above 0 and an empty or whole damaged quantity. Text such as "." or "2.5" is
                // refused.
                if (!et_receive_qty.getText().toString().matches("\\d+") || Float.parseFloat(et_receive_qty.getText().toString()) <= 0) {
                    Utility.showToast("Please enter receive quantity!", false);
                } else if (!et_damage_qty.getText().toString().matches("\\d*")) {
                    Utility.showToast("Please enter damage quantity!", false);
                } else if (!TextUtils.isEmpty(et_damage_qty.getText().toString().trim()) && Float.parseFloat(et_damage_qty.getText().toString()) > 0 && (TextUtils.isEmpty(adapter.list.get(material_position).path) || !new File(adapter.list.get(material_position).path).exists()) && TextUtils.isEmpty(adapter.list.get(material_position).photo)) {
                    Utility.showToast("Please enter damage proof image!", false);
                } else {
                    if (Utility.isNetworkAvailable(SurveyReceiveDamageActivity.this)) {
                        // Without an existing local file, the item's server photo name, possibly
                        // empty, is sent as it is; with one, the file is uploaded first and the
                        // name the server returns is sent instead.
                        if (TextUtils.isEmpty(adapter.list.get(material_position).path) || !new File(adapter.list.get(material_position).path).exists()) {
                            updateQty(SurveyReceiveDamageActivity.this, adapter.list.get(material_position), adapter.list.get(material_position).photo);
                        } else {
                            uploadDoc(SurveyReceiveDamageActivity.this, adapter.list.get(material_position));
                        }
                    } else {
                        // Offline, the entered values and the item's photo and path are stored
                        // under project id, order id and item id; getList reads them back by that
                        // key, and a successful updateQty deletes them.
                        MyDatabase myDatabase = new MyDatabase(SurveyReceiveDamageActivity.this);
                        myDatabase.saveMaterial("" + survey.project_id, survey.order_id, "" + adapter.list.get(material_position).id, "" + adapter.list.get(material_position).ordered_qty, et_receive_qty.getText().toString(), et_damage_qty.getText().toString(), et_remark.getText().toString(), adapter.list.get(material_position).photo, adapter.list.get(material_position).path);
                        // The item in memory takes the typed values, so its row shows them before
                        // anything is submitted.
                        adapter.list.get(material_position).damage_qty = et_damage_qty.getText().toString();
                        adapter.list.get(material_position).good_qty = et_receive_qty.getText().toString();
                        adapter.list.get(material_position).remarks = et_remark.getText().toString();
                        adapter.notifyDataSetChanged();
                        Utility.showToast("Network not available!\nDont worry, Data saved to local\nYou can submit latter", true);
                        vforeground.setVisibility(View.GONE);
                        Utility.closeKeyBoard(SurveyReceiveDamageActivity.this);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                bottomSheetBehavior_receive.setState(BottomSheetBehavior.STATE_HIDDEN);
                            }
                        }, 400);
                    }
                }
            }
        });
        bottomSheetBehavior_receive.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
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
        iv_cancel_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the shown image and clears both the local path and the server photo name
                // of the selected item, so a damaged quantity above 0 will again need a new photo.
                iv_damage.setImageDrawable(null);
                iv_damage.setImageResource(0);
                path = "";
                iv_cancel_img.setVisibility(View.GONE);
                adapter.list.get(material_position).path = "";
                adapter.list.get(material_position).photo = "";
                // Only this row is rebound, with the item passed as payload.
                adapter.notifyItemChanged(material_position, adapter.list.get(material_position));
            }
        });
        // The first load runs last, after srl, the adapter and every listener its reply handler
        // touches have been set up.
        getList();
    }

    /**
     * Posts the token and the survey's ids as JSON to URL_MATERIAL_DETAILS. On status true it
     * replaces the adapter's content with "data.order_items" parsed as Material objects, then
     * looks up each item in MyDatabase by project id, order id and item id and, where a row
     * exists, overwrites damaged and received quantity, remarks, photo and path with the stored
     * values, so unsent local entries take the place of the server's values.
     */
    public void getList() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", AppPreference.getTokenKey(this));// pass token key
            jsonObject.put("project_id", survey.project_id);
            jsonObject.put("workflow_id", survey.workflow_id);
            jsonObject.put("stage_id", survey.stage_id);
            jsonObject.put("substage_id", survey.substage_id);
            jsonObject.put("custom_form_id", survey.custom_form_id);
            jsonObject.put("project_order_id", survey.order_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The spinner stays on until one of the callbacks turns it off.
        srl.setRefreshing(true);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        Call<ResponseBody> call = RetrofitClient.getInstance(this).create(GetRetrofitData.class).getPostBody(Urls.URL_MATERIAL_DETAILS, requestBody);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    srl.setRefreshing(false);
                    // For a reply that is not 2xx Retrofit gives a null body, so the exception
                    // ends in the catch below and shows the toast.
                    String res = response.body().string();
                    Log.e("response list", res);
                    JSONObject jsonResponse = new JSONObject(res);
                    // With status false the list is left as it was and no message is shown.
                    if (jsonResponse.getBoolean("status")) {
                        // The image prefix is stored before the items, so a row's server photo can
                        // be loaded when its sheet opens.
                        photo_base_url = jsonResponse.getString("imgurl");
                        Type listType = new TypeToken<List<Material>>() {
                        }.getType();
                        ArrayList<Material> list = new Gson().fromJson(jsonResponse.getJSONObject("data").getJSONArray("order_items").toString(), listType);
                        // clear and addAll keep the same list object that the adapter and the
                        // activity share.
                        adapter.list.clear();
                        adapter.list.addAll(list);
                        adapter.notifyDataSetChanged();
                        MyDatabase myDatabase = new MyDatabase(SurveyReceiveDamageActivity.this);
                        for (int i = 0; i < adapter.list.size(); i++) {
                            // A null map means no unsent local entry exists for this item.
                            HashMap<String, String> map = myDatabase.getMaterial("" + survey.project_id, survey.order_id, "" + adapter.list.get(i).id);
                            if (map != null) {
                                Log.e("akmap", map.toString());
                                adapter.list.get(i).damage_qty = map.get("damage_qty");
                                adapter.list.get(i).good_qty = map.get("receive_qty");
                                adapter.list.get(i).remarks = map.get("remarks");
                                adapter.list.get(i).photo = map.get("photo");
                                adapter.list.get(i).path = map.get("path");
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utility.showToast("Something went wrong!\n" + e.getMessage(), false);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                srl.setRefreshing(false);
                Utility.showToast("Something went wrong!\n" + t.getMessage(), false);
            }
        });
    }

    /**
     * Sends the selected item's local file as "uploaded_file" with the token in a multipart form
     * to URL_FILE_UPLOAD and, on status true, passes the "file_name" from the reply to updateQty.
     * The file is read from the entry at material_position; the only caller passes that same entry
     * as material.
     */
    public void uploadDoc(Context context, Material material) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("token", AppPreference.getTokenKey(context));
        builder.addFormDataPart("uploaded_file", new File(adapter.list.get(material_position).path).getName(), RequestBody.create(MultipartBody.FORM, FileUtils.getBytes(adapter.list.get(material_position).path)));
        // The progress dialog stays up until a callback hides it, and it is hidden before the
        // chained updateQty shows its own.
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
                        updateQty(context, material, jsonResponse.getString("file_name"));
                    } else {
                        Utility.showToast("There is issue while uploading images.", false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utility.showToast("There is issue while uploading images.", false);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                process.hide();
                Utility.showToast("There is issue while uploading images.", false);
            }
        });
    }

    /**
     * Sends the order item's ids and ordered quantity with the sheet's received quantity, remarks
     * and damaged quantity to URL_RECIVE_ORDER as a multipart form. The quantities and remarks are
     * read from the EditTexts at send time, not from material, so the sheet must still hold the
     * values that were checked.
     */
    public void updateQty(Context context, Material material, String response_photo) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("token", AppPreference.getTokenKey(context));
        builder.addFormDataPart("project_id", "" + survey.project_id);
        builder.addFormDataPart("project_order_id", survey.order_id);
        builder.addFormDataPart("project_order_item_id", "" + material.id);
        builder.addFormDataPart("ordered_qty", "" + material.ordered_qty);
        builder.addFormDataPart("receive_qty", et_receive_qty.getText().toString());
        builder.addFormDataPart("remarks", et_remark.getText().toString());
        // Damaged quantity and photo are always sent as fields, as empty strings when blank.
        if (!TextUtils.isEmpty(et_damage_qty.getText().toString())) {
            builder.addFormDataPart("damage_qty", et_damage_qty.getText().toString());
        } else {
            builder.addFormDataPart("damage_qty", "");
        }
        if (!TextUtils.isEmpty(response_photo)) {
            builder.addFormDataPart("photo", response_photo);
        } else {
            builder.addFormDataPart("photo", "");
        }
        Process process = new Process(context);
        process.show();
        RequestBody multipartBody = builder.build();
        Call<ResponseBody> call = RetrofitClient.getInstance(context).create(GetRetrofitData.class).getPostBody(Urls.URL_RECIVE_ORDER, multipartBody);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                process.hide();
                try {
                    String res = response.body().string();
                    Log.e("tripfile", "response: " + res);
                    JSONObject jsonResponse = new JSONObject(res);
                    // On status true the list is reloaded, the sheet is closed and the local row
                    // is deleted; the server's message is shown whether status is true or false.
                    if (jsonResponse.getBoolean("status")) {
                        getList();
                        vforeground.setVisibility(View.GONE);
                        Utility.closeKeyBoard(SurveyReceiveDamageActivity.this);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                bottomSheetBehavior_receive.setState(BottomSheetBehavior.STATE_HIDDEN);
                            }
                        }, 400);
                        // Retrofit runs these callbacks on the main thread, so getList's reply
                        // cannot be handled before this callback returns, and the delete is done
                        // before the reload reads local rows.
                        MyDatabase myDatabase = new MyDatabase(SurveyReceiveDamageActivity.this);
                        myDatabase.deleteMaterial("" + survey.project_id, survey.order_id, "" + material.id);
                    }
                    Utility.showToast(jsonResponse.getString("message"), true);
                } catch (Exception e) {
                    e.printStackTrace();
                    Utility.showToast("" + e.getMessage(), false);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                process.hide();
                Utility.showToast("" + t.getMessage(), false);
            }
        });
    }

    /**
     * Posts the token, project id and order id as JSON to URL_CLOSE_ORDER; on status true it sets
     * RESULT_OK and finishes, and the server's message is shown in both cases.
     */
    public void closeOrder(Context context) {
        JSONObject main_object = new JSONObject();
        try {
            main_object.put("token", AppPreference.getTokenKey(context));
            main_object.put("project_id", survey.project_id);
            main_object.put("project_order_id", survey.order_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Process process = new Process(context);
        process.show();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), main_object.toString());
        Call<ResponseBody> call = RetrofitClient.getInstance(context).create(GetRetrofitData.class).getPostBody(Urls.URL_CLOSE_ORDER, requestBody);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                process.hide();
                try {
                    String res = response.body().string();
                    Log.e("submit_response", ": " + res);
                    JSONObject jsonResponse = new JSONObject(res);
                    boolean status = jsonResponse.getBoolean("status");
                    if (status) {
                        getList();
                        setResult(RESULT_OK, new Intent());
                        finish();
                    }
                    Utility.showToast(jsonResponse.getString("message"), true);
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
     * Path from the camera intent's "filepath" extra, kept between the launch and its result.
     */
    String file_uri = "";
    /**
     * Index into adapter.list of the item whose sheet is open; it is -1 until a receive button is
     * tapped, and every sheet action uses it.
     */
    int material_position = -1;

    @Override
    public void onBackPressed() {
        // Back first closes an expanded sheet; only when the sheet is not expanded does it set
        // RESULT_OK and leave.
        if (bottomSheetBehavior_receive.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior_receive.setState(BottomSheetBehavior.STATE_HIDDEN);
            vforeground.setVisibility(View.GONE);
        } else {
            setResult(RESULT_OK, new Intent());
            super.onBackPressed();
            finish();
        }
    }

    /**
     * With the camera permission granted, FileUtils.cameraProcess builds the intent, and its
     * "filepath" extra is stored in file_uri before launch so the result handler can fall back to
     * it. Without it, the permission is requested with request code 100 and nothing is launched on
     * this tap.
     */
    private void checkPermission(ActivityResultLauncher<Intent> activityResultLauncher) {
        try {
            int cameraPermission = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
            if (cameraPermission == PackageManager.PERMISSION_GRANTED) {
                Intent intent = FileUtils.cameraProcess(this);
                file_uri = intent.getStringExtra("filepath");
                activityResultLauncher.launch(intent);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds each Material to an item_material row and wires the row's receive button to open the
     * bottom sheet for that item.
     */
    public class SurveyAdapter extends RecyclerView.Adapter<SurveyAdapter.MyViewHolder> {
        /**
         * Same list object the activity fills and changes in place, so the activity must notify
         * the adapter after changing it.
         */
        ArrayList<Material> list;

        public SurveyAdapter(ArrayList<Material> list) {
            this.list = list;
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            private TextView tv_order1;
            private TextView tv_order2;
            private TextView tv_count;
            private TextView tv_receive_count;
            private TextView tv_damage_count;
            Button vreceive;

            public MyViewHolder(View itemView) {
                super(itemView);
                tv_order1 = itemView.findViewById(R.id.tv_order1);
                tv_order2 = itemView.findViewById(R.id.tv_order2);
                tv_count = itemView.findViewById(R.id.tv_count);
                tv_receive_count = itemView.findViewById(R.id.tv_receive_count);
                tv_damage_count = itemView.findViewById(R.id.tv_damage_count);
                vreceive = itemView.findViewById(R.id.vreceive);
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            int pos = position;
            // Holders are not reused, so each bind gets a fresh row; the count views below are
            // only ever made visible, and a reused holder would keep that visibility from another
            // item.
            holder.setIsRecyclable(false);

            Material material = list.get(pos);
            holder.tv_order1.setText(material.item_code);
            holder.tv_order2.setText(material.item_name);
            holder.tv_count.setText(material.ordered_qty + " pcs");
            // Quantities are parsed as integers here: the entry check and the server take whole
            // numbers only.
            if (!TextUtils.isEmpty(material.good_qty) && Integer.parseInt(material.good_qty) > 0) {
                // For example, good_qty "5" shows "Received Qty:  5", while "0" or empty leaves
                // the view as inflated.
                holder.tv_receive_count.setVisibility(View.VISIBLE);
                holder.tv_receive_count.setText("Received Qty:  " + material.good_qty);
            }
            if (!TextUtils.isEmpty(material.damage_qty) && Integer.parseInt(material.damage_qty) > 0) {
                holder.tv_damage_count.setVisibility(View.VISIBLE);
                holder.tv_damage_count.setText("Damage Qty:  " + material.damage_qty);
            }

            holder.vreceive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The captured position becomes material_position, which ties the sheet, the
                    // photo handlers and the update button to this item.
                    material_position = pos;
                    // The sheet's image is reset first; then the server photo loads from
                    // photo_base_url plus its name, and after it any existing local file, so with
                    // both present the local file is what shows.
                    iv_damage.setImageDrawable(null);
                    iv_damage.setImageResource(0);
                    path = "";
                    iv_cancel_img.setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(material.photo)) {
                        Glide.with(SurveyReceiveDamageActivity.this).load(photo_base_url + material.photo).into(iv_damage);
                        iv_cancel_img.setVisibility(View.VISIBLE);
                    }
                    if (!TextUtils.isEmpty(material.path) && new File(material.path).exists()) {
                        Glide.with(SurveyReceiveDamageActivity.this).load(material.path).into(iv_damage);
                        iv_cancel_img.setVisibility(View.VISIBLE);
                    }
                    tv_item_code_receive.setText(material.item_code + "  " + material.item_name);
                    tv_receive_qty.setText(material.ordered_qty + " pcs");
                    // Fields are filled from the item and left empty when there is no value, so a
                    // stored quantity of "0" appears blank.
                    if (!TextUtils.isEmpty(material.remarks)) {
                        et_remark.setText(material.remarks);
                    } else {
                        et_remark.setText("");
                    }
                    if (!TextUtils.isEmpty(material.good_qty) && Integer.parseInt(material.good_qty) > 0) {
                        et_receive_qty.setText(material.good_qty);
                    } else {
                        et_receive_qty.setText("");
                    }
                    if (!TextUtils.isEmpty(material.damage_qty) && Integer.parseInt(material.damage_qty) > 0) {
                        et_damage_qty.setText(material.damage_qty);
                    } else {
                        et_damage_qty.setText("");
                    }
                    // The overlay is shown directly as well as through the state callback.
                    bottomSheetBehavior_receive.setState(BottomSheetBehavior.STATE_EXPANDED);
                    vforeground.setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_material, parent, false);
            return new MyViewHolder(view);
        }
    }
}
