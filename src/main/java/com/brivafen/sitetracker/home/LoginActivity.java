/*
 * Checks the login form and posts the user name and password as JSON. On a successful reply it
 * stores the returned user in AppPreference before opening NavigationActivity as a fresh task.
 * postSession and keepSession are static, so OtpActivity reuses the same reply handling for its
 * own endpoint. Replies are read as a JSON object with a boolean "status", the user under "data"
 * and a "message" shown on refusal. Callbacks arrive on the main thread through RetrofitClient's
 * executor, so they touch views and toasts directly.
 */
package com.brivafen.sitetracker.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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
import com.google.gson.Gson;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Logs in with user name and password, keeps the session and opens the home screen.
 * New users go on to sign up from here.
 */
public class LoginActivity extends BaseActivity {
    private static final String TAG = "LoginActivity";
    EditText et_username, et_password;
    Button btn_submit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        et_username = findViewById(R.id.et_username);
        et_password = findViewById(R.id.et_password);
        btn_submit = findViewById(R.id.btn_submit);

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utility.closeKeyBoard(LoginActivity.this);
                // Each failed check appends a line to err, which starts as C.fix_err, and the
                // request goes out only when err still equals that start. With an empty password
                // and no network, err gains two lines, and both show in one toast.
                String err = C.fix_err;
                if (TextUtils.isEmpty(et_username.getText().toString())) err += "\nUser name required!";
                if (TextUtils.isEmpty(et_password.getText().toString())) err += "\nPassword required!";
                if (!Utility.isNetworkAvailable(LoginActivity.this)) err += "\n" + getResources().getString(R.string.internet_warning);
                if (err.equalsIgnoreCase(C.fix_err)) {
                    postData();
                } else {
                    Utility.showToast(err, true);
                }
            }
        });

        findViewById(R.id.tv_create_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, SignUpActivity.class));
            }
        });
    }

    /**
     * A JSONException from put is only printed, and the object is still posted with whatever
     * fields were set.
     */
    public void postData() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("username", et_username.getText().toString());
            jsonObject.put("password", et_password.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        postSession(this, Urls.URL_LOGIN, jsonObject);
    }

    /**
     * Posts a request whose reply's data is the logged-in user (log in, registration); on success
     * keeps the user and opens the home screen as a new task, else shows the server's message.
     */
    public static void postSession(Activity activity, String endpoint, JSONObject jsonObject) {
        // The progress indicator is hidden in both callbacks, so every reply or failure releases
        // it.
        Process process = new Process(activity);
        process.show();
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        Call<ResponseBody> call = RetrofitClient.getInstance(activity).create(GetRetrofitData.class).getPostBody(endpoint, body);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                process.hide();
                try {
                    // On a non-success HTTP code body() is null, and the resulting exception lands
                    // in the catch below with the generic toast. A reply that is not JSON or lacks
                    // "status" ends the same way.
                    String res = response.body().string();
                    // the reply holds the session token: only its HTTP code is logged
                    Log.e(TAG, "response: " + response.code());
                    JSONObject jsonResponse = new JSONObject(res);
                    if (jsonResponse.getBoolean("status")) {
                        // The session is stored before the home screen starts, because
                        // NavigationActivity reads the name from AppPreference in its onCreate.
                        keepSession(activity, new Gson().fromJson(jsonResponse.getJSONObject("data").toString(), UserDetail.class));
                        Intent intent = new Intent(activity, NavigationActivity.class);
                        // Clearing the task removes the login and code screens from the back
                        // stack, so Back from the home screen does not return here.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(intent);
                        activity.finish();
                    } else {
                        Utility.showToast(jsonResponse.getString("message"), true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utility.showToast("Something went wrong", true);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                process.hide();
                Utility.showToast("Something went wrong", true);
            }
        });
    }

    /**
     * Keeps the logged-in user: the token and id that every request and the start screen read,
     * and the profile that the profile screen shows.
     */
    public static void keepSession(Context context, UserDetail userDetail) {
        // Each field of the reply goes to its own preference; is_company is stored in its string
        // form.
        AppPreference.setTokenKey(context, userDetail.token);
        AppPreference.setUserId(context, userDetail.id);
        AppPreference.setName(context, userDetail.name);
        AppPreference.setUserCodeName(context, userDetail.username);
        AppPreference.setUserEmail(context, userDetail.email);
        AppPreference.setPhoneNumber(context, userDetail.mobile);
        AppPreference.setCompanyName(context, userDetail.company_name);
        AppPreference.setIsCompany(context, "" + userDetail.is_company);
        AppPreference.setUserType(context, userDetail.user_type);
        AppPreference.setRoleId(context, userDetail.role_id);
        AppPreference.setRoleName(context, userDetail.role_name);
    }
}
