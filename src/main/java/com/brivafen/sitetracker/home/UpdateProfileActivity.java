/*
 * Lets the signed-in user edit their name, username, email and mobile, and for company accounts
 * the company name, starting from the values held in AppPreference. onCreate fills the fields and
 * wires the buttons. The next button runs every check at once and calls postData only when none
 * failed. postData sends the fields with the session token as JSON to the profile endpoint behind
 * a progress view. On a successful reply it hands the returned user to LoginActivity.keepSession,
 * reports RESULT_OK and closes.
 */
package com.brivafen.sitetracker.home;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brivafen.sitetracker.BaseActivity;
import com.brivafen.sitetracker.R;
import com.brivafen.sitetracker.Retrofit.GetRetrofitData;
import com.brivafen.sitetracker.Retrofit.RetrofitClient;
import com.brivafen.sitetracker.db.AppPreference;
import com.brivafen.sitetracker.model.UserDetail;
import com.brivafen.sitetracker.utils.C;
import com.brivafen.sitetracker.utils.Process;
import com.brivafen.sitetracker.utils.Urls;
import com.brivafen.sitetracker.utils.Utility;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpdateProfileActivity extends BaseActivity {
    String TAG = "ProfileUpdateActivity";

    EditText et_name,et_username,et_email,et_mobile,et_company_name;
    TextView tv_company_name,tv_name,tv_url;
    ImageView iv_user;
    Button bt_next;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_profile);

        et_name = findViewById(R.id.et_name);
        et_username = findViewById(R.id.et_username);
        et_email = findViewById(R.id.et_email);
        et_mobile = findViewById(R.id.et_mobile);
        et_company_name = findViewById(R.id.et_company_name);

        tv_company_name = findViewById(R.id.tv_company_name);

        bt_next = findViewById(R.id.btn_next);

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
               finish();
            }
        });
        bt_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Each failed check appends its own line to err, which starts as C.fix_err, so err
                // still equal to that prefix at the end means nothing failed. For example, a blank
                // name and a 9-digit mobile give two lines in one toast.
                String err = C.fix_err;
                if(TextUtils.isEmpty(et_name.getText().toString())){err+="\nName is required!";}
                if(TextUtils.isEmpty(et_username.getText().toString())){err+="\nUser_name is required!";}
                // Only the length is checked: the mobile must be exactly 10 characters, and
                // nothing here checks that they are digits.
                if(et_mobile.getText().toString().length()!=10){err+="\nIncorrect mobile number!";}
                // The email must be non-empty and also pass Utility.isValidEmail, so any address
                // it rejects blocks the update.
                if(TextUtils.isEmpty(et_email.getText().toString()) || !Utility.isValidEmail(et_email.getText().toString())){err+="\nEmail required!";}

                // Being offline counts as one more error, so the request is never started without
                // a network.
                if(!Utility.isNetworkAvailable(UpdateProfileActivity.this)){err+="\n"+getResources().getString(R.string.internet_warning);}

                if(err.equalsIgnoreCase(C.fix_err)){
                    postData();
                }else{
                    Utility.showToast(err,true);
                }
            }
        });

        // The company fields are made visible only for company accounts. Either way, postData
        // sends et_company_name, which holds the value prefilled below.
        if(AppPreference.getIsCompany(this).equalsIgnoreCase("1")){
            tv_company_name.setVisibility(View.VISIBLE);
            et_company_name.setVisibility(View.VISIBLE);
        }

        // The fields show the stored profile, so a field the user leaves alone is sent back
        // unchanged.
        et_name.setText(AppPreference.getName(this));
        et_username.setText(AppPreference.getUserCodeName(this));
        et_email.setText(AppPreference.getUserEmail(this));
        et_mobile.setText(AppPreference.getPhoneNumber(this));
        et_company_name.setText(AppPreference.getCompanyName(this));
    }

    public void postData() {
        // A failing put is only printed, and the request still goes out with whatever keys were
        // added before it.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", AppPreference.getTokenKey(this));
            jsonObject.put("name", et_name.getText().toString());
            jsonObject.put("username", et_username.getText().toString());
            jsonObject.put("email", et_email.getText().toString());
            jsonObject.put("mobile", et_mobile.getText().toString());
            jsonObject.put("company_name", et_company_name.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // the request carries the session token and personal data: only its field names are logged
        Log.e(TAG, "request: " + jsonObject.names());

        // The progress view must be hidden on every path, so both callbacks call hide before doing
        // anything else.
        Process process = new Process(this);
        process.show();

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        Call<ResponseBody> call = RetrofitClient.getInstance(this).create(GetRetrofitData.class).getPostBody(Urls.URL_PROFILE_UPDATE,requestBody);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                process.hide();
                try {
                    // Reading errorBody when the HTTP code is unsuccessful lets the server's JSON
                    // message be shown for error replies too.
                    String res = (response.isSuccessful() ? response.body() : response.errorBody()).string();
                    Log.e(TAG, "profile update response: " + response.code());
                    JSONObject jsonResponse = new JSONObject(res);

                    // getBoolean throws when status is missing or not a boolean. That case, and a
                    // reply that is not JSON, end in the catch below with its generic toast.
                    boolean status = jsonResponse.getBoolean("status");

                    if (status) {
                        // Success needs both status true and a "data" object; the user it holds is
                        // kept, so the screen shows the new values when it opens again.
                        UserDetail userDetail = new Gson().fromJson(jsonResponse.getJSONObject("data").toString(), UserDetail.class);
                        // When no user comes back, the screen stays open and shows nothing.
                        if (userDetail != null) {
                            LoginActivity.keepSession(UpdateProfileActivity.this, userDetail);
                            setResult(RESULT_OK, new Intent());
                            finish();
                        }
                    } else {
                        // When status is false, the server's message is shown and the inputs stay
                        // for the user to correct.
                        Utility.showToast(jsonResponse.getString("message"),false);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Utility.showToast("Something went wrong!\n" + e.getMessage(), false);
                }

            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network failure hides the progress view and tells the user; the screen stays.
                process.hide();
                Utility.showToast("Something went wrong!\n" + t.getMessage(), false);
            }
        });
    }
}
