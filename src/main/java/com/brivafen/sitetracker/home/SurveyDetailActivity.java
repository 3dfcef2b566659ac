/*
 * Shows the details of one survey or order and leads the user to its next step. The launching
 * intent carries a Survey under "data", and a null order_id selects survey mode. In survey mode
 * getList fetches the question set into quesModel. The next button then opens the current or the
 * first unanswered question, or the review screen when none is left, and reloads the questions
 * whenever that screen returns. In order mode the screen shows the requested date and the contact
 * person, and the next button opens the receive-damage screen. Back, the back button and any
 * return in order mode all finish with RESULT_OK.
 */
package com.brivafen.sitetracker.home;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.gson.Gson;
import com.brivafen.sitetracker.BaseActivity;
import com.brivafen.sitetracker.R;
import com.brivafen.sitetracker.Retrofit.GetRetrofitData;
import com.brivafen.sitetracker.Retrofit.RetrofitClient;
import com.brivafen.sitetracker.db.AppPreference;
import com.brivafen.sitetracker.model.QuesModel;
import com.brivafen.sitetracker.model.Survey;
import com.brivafen.sitetracker.utils.C;
import com.brivafen.sitetracker.utils.Urls;
import com.brivafen.sitetracker.utils.Utility;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SurveyDetailActivity extends BaseActivity {
    TextView tv_order_id, tv_project_code, tv_po, tv_siteid, tv_project_name,tv_projectmanager,tv_priority, tv_address,tv_sitecontact,tv_person_name,tv_person_phone,
            tv_email,tv_timeline, tv_timeline0;
    /**
     * Read once in onCreate; every handler and getList reads it. Whether order_id is null decides
     * the mode throughout.
     */
    Survey survey;
    /**
     * Stays null until getList gets a true status; each such response replaces it.
     */
    QuesModel quesModel;
    View btn_next, vmap, ll_material;
    ActivityResultLauncher<Intent> launcher;
    /**
     * In review mode the search for an unanswered question starts just after this index; otherwise
     * this index itself is opened.
     */
    int nques = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_detail);
        tv_project_code = findViewById(R.id.tv_project_code);
        tv_po = findViewById(R.id.tv_po);
        tv_siteid = findViewById(R.id.tv_siteid);
        tv_project_name = findViewById(R.id.tv_project_name);
        tv_priority = findViewById(R.id.tv_priority);
        tv_address = findViewById(R.id.tv_address);
        tv_sitecontact = findViewById(R.id.tv_sitecontact);
        tv_projectmanager = findViewById(R.id.tv_projectmanager);
        tv_timeline0 = findViewById(R.id.tv_timeline0);
        tv_timeline = findViewById(R.id.tv_timeline);
        tv_order_id = findViewById(R.id.tv_order_id);
        vmap = findViewById(R.id.vmap);
        ll_material = findViewById(R.id.ll_material);
        // Callers must put a Survey under "data"; the next line and every handler dereference it.
        survey = (Survey) getIntent().getSerializableExtra("data");
        tv_order_id.setText(survey.WorkId);
        if (survey.order_id == null) {
            ll_material.setVisibility(View.GONE);
            // Each date string must have at least ten characters. Its yyyy-MM-dd prefix is
            // reformatted to day, short month name and year, and any time part after it is
            // dropped.
            tv_timeline.setText(Utility.convertDate(survey.survey_start_date.substring(0, 10), "yyyy-MM-dd", "dd MMM yyyy") + " to " +
                    Utility.convertDate(survey.survey_end_date.substring(0, 10), "yyyy-MM-dd", "dd MMM yyyy"));
        } else {
            // These views are looked up only in order mode, so in survey mode these fields stay
            // null.
            tv_person_name = findViewById(R.id.tv_person_name);tv_person_phone = findViewById(R.id.tv_person_phone);
            tv_email = findViewById(R.id.tv_email);
            // A direct purchase hides the material section, and the person fields are left
            // unfilled.
            if (survey.is_direct_purchase == 1){
                ll_material.setVisibility(View.GONE);
            } else {
                tv_person_name.setText(survey.person_name);
                tv_person_phone.setText(survey.person_mobile);
                tv_email.setText(survey.person_email);
            }
            tv_timeline0.setText("Requested Date");
            tv_timeline.setText(Utility.convertDate(survey.order_requested_date.substring(0, 10), "yyyy-MM-dd", "dd MMM yyyy"));
        }
        tv_project_code.setText("" + survey.project_code);
        tv_po.setText(survey.po_number);
        tv_siteid.setText("" + survey.site_code);
        tv_project_name.setText(survey.project_name);
        // Each non-empty part is added with a trailing ", ", and the last separator is cut
        // afterwards. Example: site_address "A", empty locality, city "B", state "C" gives "A, B,
        // C, ", then "A, B, C".
        String address = "";
        if (!TextUtils.isEmpty(survey.site_address))
            address += survey.site_address + ", ";
        if (!TextUtils.isEmpty(survey.locality))
            address += survey.locality + ", ";
        if (!TextUtils.isEmpty(survey.city))
            address += survey.city + ", ";
        if (!TextUtils.isEmpty(survey.state))
            address += survey.state + ", ";
        if (!address.isEmpty())
            address = address.substring(0, address.length() - 2).trim();
        // The pincode is added after the cut, so no comma precedes it. 123456 gives "A, B, C
        // 123456". A zero or negative pincode is skipped, and with no other parts the text is "
        // 123456".
        if (survey.pincode > 0)
            address += " " + survey.pincode;
        tv_address.setText(address);
        tv_sitecontact.setText(survey.site_customer_name);
        tv_projectmanager.setText(survey.project_manger);
        tv_sitecontact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the last ten characters are dialled, so a prefix is dropped: "+11234567890"
                // dials "1234567890". A null or shorter value makes the tap do nothing.
                if (survey.site_customer_phone != null && survey.site_customer_phone.length() >= 10) {
                    Intent i = new Intent(Intent.ACTION_DIAL);
                    String p = "tel:" + survey.site_customer_phone.substring(survey.site_customer_phone.length() - 10);
                    i.setData(Uri.parse(p));
                    startActivity(i);
                }
            }
        });
        tv_projectmanager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same ten-character rule as the site contact.
                if (survey.project_manger_mob != null && survey.project_manger_mob.length() >= 10) {
                    Intent i = new Intent(Intent.ACTION_DIAL);
                    String p = "tel:" + survey.project_manger_mob.substring(survey.project_manger_mob.length() - 10);
                    i.setData(Uri.parse(p));
                    startActivity(i);
                }
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent();
                setResult(Activity.RESULT_OK, mIntent);
                finish();
            }
        });
        // Registered in onCreate, before the activity starts, as the Activity Result API requires.
        // The callback ignores the result code, so any return from a launched screen triggers it.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // In survey mode the questions are fetched again so the next tap sees
                        // their updated answered state; in order mode the screen closes.
                        if (survey.order_id == null)
                            getList();
                        else {
                            setResult(Activity.RESULT_OK, new Intent());
                            finish();
                        }
                    }
                });
        btn_next = findViewById(R.id.btn_next);
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (survey.order_id == null) {
                    if (quesModel != null && quesModel.questions != null && !quesModel.questions.isEmpty()) {
                        int next = -1;
                        // Only indices after nques are checked. Example: nques 0 and answered
                        // flags [true, true, false, true] give next = 2. If all of them are
                        // answered, next stays -1 and the review screen opens.
                        if (quesModel.onReview) {
                            for (int a = nques + 1; a < quesModel.questions.size(); a++)
                                if (quesModel.questions.get(a).isAnswered == false){
                                    next = a;
                                    break;
                                }
                        }
                        else
                            next = nques;
                        // Set before the model is put into the intent, so the launched screen
                        // receives the WorkId.
                        quesModel.WorkId = survey.WorkId;
                        if (next >= 0) {
                            Intent intent = C.getIntent(SurveyDetailActivity.this, quesModel.questions.get(next).type);
                            intent.putExtra("ques_data", quesModel);
                            intent.putExtra("nques", next);
                            launcher.launch(intent);
                        }
                        else {
                            Intent intent = new Intent(SurveyDetailActivity.this, SurveySubmitReviewActivity.class);
                            intent.putExtra("ques_data", quesModel);
                            // Always -1 here, since this branch runs only when no question was
                            // chosen.
                            intent.putExtra("nques", next);
                            launcher.launch(intent);
                        }
                    } else {
                        Utility.showToast("Question not loaded", false);
                    }
                } else {
                    // Order mode needs no question set; the whole Survey is passed on.
                    Intent intent = new Intent (SurveyDetailActivity.this, SurveyReceiveDamageActivity.class);
                    intent.putExtra("data", survey);
                    launcher.launch(intent);
                }

            }
        });
        findViewById(R.id.vmap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String address = "";
                if (!TextUtils.isEmpty(survey.site_address))
                    address += survey.site_address + ", ";
                if (!TextUtils.isEmpty(survey.locality))
                    address += survey.locality + ", ";
                if (!TextUtils.isEmpty(survey.city))
                    address += survey.city + ", ";
                if (!TextUtils.isEmpty(survey.state))
                    address += survey.state + ", ";
                // Rebuilds the same address as above but without the pincode, for use as the map
                // label.
                if (!address.isEmpty())
                    address = address.substring(0, address.length() - 2).trim();
                // The coordinates set the pin and the address in parentheses labels it.
                String strUri = "http://maps.google.com/maps?q=loc:" + survey.latitude + "," + survey.longitude + " (" + address + ")";
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(strUri));
                // Pins the intent to the Google Maps component; startActivity throws
                // ActivityNotFoundException when no such activity exists.
                intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                startActivity(intent);
            }
        });
        // Only survey mode loads questions at start; order mode needs none.
        if (survey.order_id == null)
            getList();
    }

    /**
     * Posts the token and the survey's project, workflow, stage, substage and custom form ids as
     * JSON to the questions URL. A progress dialog is shown until the response or the failure
     * arrives.
     */
    public void getList() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", AppPreference.getTokenKey(this));
            jsonObject.put("project_id", survey.project_id);
            jsonObject.put("workflow_id", survey.workflow_id);
            jsonObject.put("stage_id", survey.stage_id);
            jsonObject.put("substage_id", survey.substage_id);
            jsonObject.put("custom_form_id", survey.custom_form_id);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        com.brivafen.sitetracker.utils.Process process = new com.brivafen.sitetracker.utils.Process(this);
        process.show();

        // Uses the OkHttp 3 create(MediaType, String) form; the body is the JSON text built above.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        Call<ResponseBody> call = RetrofitClient.getInstance(this).create(GetRetrofitData.class).getPostBody(Urls.URL_QUESTIONS, requestBody);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                process.hide();
                try {
                    // string() consumes the body, so it is read only this once. An error
                    // response's body is used so the server's JSON still gets parsed.
                    String res = (response.isSuccessful() ? response.body() : response.errorBody()).string();
                    Log.e("response list", res);
                    JSONObject jsonResponse = new JSONObject(res);
                    // quesModel is replaced only when status is true. On false, an error or a
                    // failure, the previous model, possibly null, is kept; the server's message
                    // (also the one in an error code's body) or the error is shown.
                    if (jsonResponse.getBoolean("status")) {
                        quesModel = new Gson().fromJson(jsonResponse.getJSONObject("data").toString(), QuesModel.class);
                        // The image URL sits at the top level of the response, beside "data", and
                        // is stored on the model for the question screens.
                        quesModel.imgurl = jsonResponse.getString("imgurl");
                    } else {
                        Utility.showToast(jsonResponse.getString("message"), false);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Utility.showToast("Something went wrong!\n" + e.getMessage(), false);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A failure only hides the dialog. quesModel keeps its previous value, so if
                // nothing has loaded yet, the next button shows "Question not loaded".
                process.hide();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Matches the back button, so the caller gets RESULT_OK with an empty intent either way.
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }
}
