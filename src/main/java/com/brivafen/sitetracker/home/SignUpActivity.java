/*
 * Collects sign-up details on a form, checks them on the device, and posts them as JSON to request
 * an OTP before opening OtpActivity in "signup" mode. onCreate wires the listeners. The radio
 * group shows or hides the company-name fields, the eye icons switch password masking, and the
 * terms link opens a web view. The next button runs the checks and calls postData only when every
 * check passes. On a true "status" reply, postData saves the mobile number and the sent payload
 * through AppPreference for the OTP step. getAddressByPIN fetches a postal-code lookup and reads
 * fields from the first post office entry.
 */
package com.brivafen.sitetracker.home;

import android.content.Intent;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;

import com.brivafen.sitetracker.BaseActivity;
import com.brivafen.sitetracker.MyLocation;
import com.brivafen.sitetracker.R;
import com.brivafen.sitetracker.Retrofit.GetRetrofitData;
import com.brivafen.sitetracker.Retrofit.RetrofitClient;
import com.brivafen.sitetracker.db.AppPreference;
import com.brivafen.sitetracker.other.WebViewActivity;
import com.brivafen.sitetracker.utils.C;
import com.brivafen.sitetracker.utils.Process;
import com.brivafen.sitetracker.utils.Urls;
import com.brivafen.sitetracker.utils.Utility;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignUpActivity extends BaseActivity {
    String TAG = "AddInfoActivity";
    EditText et_name,et_username,et_email,et_mobile,et_company_name,et_password,et_confirm_password;
    TextView tv_company_name,tv_terms;
    private CheckBox cb_terms;
    RadioGroup rg_type;
    ImageView vpassword,vpassword2;
    Geocoder coder;
    MyLocation myLocation = new MyLocation();
    private double latitude = 0;
    private double longitude = 0;
    boolean isGetLocation = false;
    /**
     * Tracks whether et_password currently shows plain text; it starts false, so the first tap on
     * vpassword reveals the text and each later tap flips it back.
     */
    boolean  is_password_visible=false;
    boolean  is_password_visible2=false;
    String[] otp_types = {"Sms OTP","Email OTP", "Both"};
    MyLocation.LocationResult locationResult;
    ActivityResultLauncher<Intent> activityResultLauncher ;
    AutoCompleteTextView at_otp_type;
    ArrayAdapter<String> adapter_otp_type;
    Button bt_next;
    public SignUpActivity() throws JSONException {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        et_name = findViewById(R.id.et_name);
        et_username= findViewById(R.id.et_username);
        et_email = findViewById(R.id.et_email);
        et_password = findViewById(R.id.et_password);
        et_confirm_password=findViewById(R.id.et_confirm_password);
        et_mobile = findViewById(R.id.et_mobile);
        et_company_name=findViewById(R.id.et_company_name);
        tv_company_name=findViewById(R.id.tv_company_name);
        bt_next = findViewById(R.id.btn_next);
        rg_type=findViewById(R.id.rg_type);
        vpassword = findViewById(R.id.vpassword);
        vpassword2 = findViewById(R.id.vpassword2);
        cb_terms = findViewById(R.id.term_check);
        tv_terms = findViewById(R.id.tv_terms);

        // Reads the group's checked id rather than the callback's id argument. The individual
        // option hides both company views, and any other choice, including the business option,
        // shows them.
        rg_type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                switch (rg_type.getCheckedRadioButtonId()) {
                    case R.id.rb_individul:
                        tv_company_name.setVisibility(View.GONE);
                        et_company_name.setVisibility(View.GONE);
                        break;
                    default:
                        tv_company_name.setVisibility(View.VISIBLE);
                        et_company_name.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });


        // Opens WebViewActivity with the terms URL and a title passed as "url" and "title" extras.
        tv_terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(SignUpActivity.this, WebViewActivity.class);
                intent.putExtra("url", RetrofitClient.terms_url);
                intent.putExtra("title","Logibid terms & conditions");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        });

        // Each failed check appends its own newline-prefixed message to err, so every problem is
        // reported together in one toast. For example, a 3-character username and an unticked
        // terms box add two lines after the prefix.
        bt_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String err = C.fix_err;
                if (TextUtils.isEmpty(et_name.getText().toString())) err += "\nName is required!";
                // Length is counted in characters of any kind: "abc" (3) fails and "abcd" (4)
                // passes.
                if (TextUtils.isEmpty(et_username.getText().toString()) || et_username.getText().toString().length() <4) {
                    err += "\nAt least 4 digit username required!";
                }

                // The company name is required only when the business option is checked. With the
                // individual option, the hidden field's content is not checked.
                if (rg_type.getCheckedRadioButtonId() == R.id.rb_business && TextUtils.isEmpty(et_company_name.getText().toString()))
                    err += "\nCompany name required!";
                // Only the length is tested: exactly 10 characters passes, while 9 or 11 both
                // fail.
                if (et_mobile.getText().toString().length() != 10) err += "\nIncorrect mobile number!";
                if (TextUtils.isEmpty(et_email.getText().toString()) || !Utility.isValidEmail(et_email.getText().toString())) err += "\nEmail required!";
                // Fewer than 6 characters fails, and an empty field fails either way.
                if (TextUtils.isEmpty(et_password.getText().toString()) || et_password.getText().toString().length() < 6)
                    err += "\nPassword required (at least 6 char)!";
                // Exact, case-sensitive comparison of the two fields, regardless of whether either
                // field is currently unmasked.
                if (!et_password.getText().toString().equals(et_confirm_password.getText().toString())) err += "\nPassword and Confirm Password must match!";
                if (!cb_terms.isChecked()) err += "\nYou need to agree our term & conditions!";
                // The offline warning joins the same list, so a user with no network also sees any
                // field errors in the same toast.
                if(!Utility.isNetworkAvailable(SignUpActivity.this)) err += "\n"+getResources().getString(R.string.internet_warning);
                // err still equals the starting prefix only when no check appended a message,
                // which is the one case in which the request is sent.
                if (err.equalsIgnoreCase(C.fix_err))
                    postData();
                else {
                    Utility.showToast(err, true);
                }
            }
        });



        vpassword.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Switches between the visible-password and masked-password input variations and
                // swaps the eye icon to match the new state.
                if(!is_password_visible){
                    is_password_visible=true;
                    vpassword.setImageDrawable(getResources().getDrawable(R.drawable.svg_eye_cross));
                    et_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }//if close
                else {
                    is_password_visible=false;
                    vpassword.setImageDrawable(getResources().getDrawable(R.drawable.svg_eyeview));
                    et_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }//else close
                // Changing the input type can move the cursor, so it is put back at the end of the
                // text.
                et_password.setSelection(et_password.length());
            }
        });

        // Same toggle for the confirm field, using its own flag so the two fields switch
        // independently.
        vpassword2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(!is_password_visible2){
                    is_password_visible2=true;
                    vpassword2.setImageDrawable(getResources().getDrawable(R.drawable.svg_eye_cross));
                    et_confirm_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }//if close
                else {
                    is_password_visible2=false;
                    vpassword2.setImageDrawable(getResources().getDrawable(R.drawable.svg_eyeview));
                    et_confirm_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }//else close
                et_confirm_password.setSelection(et_confirm_password.length());
            }
        });

        // Closes this screen and returns to whatever activity is below it on the back stack.
        findViewById(R.id.tv_create_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


    }



    /**
     * Called only from the next button after every check passed. It sends the form as JSON to the
     * OTP endpoint and reuses that same payload later for the OTP step.
     */
    public void postData() {
        JSONObject jsonObject = new JSONObject();
        // 1 when the business option is checked, otherwise 0. company_name is sent in both cases,
        // with whatever text the field holds.
        int is_company = 0;
        if (rg_type.getCheckedRadioButtonId() == R.id.rb_business) {
            is_company = 1;
        }
        // A failure here is only printed. The request still goes out with whichever fields were
        // set before the failure.
        try {
            jsonObject.put("role_id", 0);
            jsonObject.put("name", et_name.getText().toString());
            jsonObject.put("username", et_username.getText().toString());
            jsonObject.put("email", et_email.getText().toString());
            jsonObject.put("mobile", et_mobile.getText().toString());
            jsonObject.put("is_company", is_company);
            jsonObject.put("company_name", et_company_name.getText().toString());
            jsonObject.put("user_type", 1);
            jsonObject.put("password", et_password.getText().toString());
            jsonObject.put("confirm_password", et_password.getText().toString());
            jsonObject.put("terms_and_conditions", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Process process = new Process(SignUpActivity.this);
        // The progress dialog stays up until one of the two callbacks below hides it.
        process.show();
        RequestBody body =
                RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());

        Call<ResponseBody> call = RetrofitClient
                .getInstance(SignUpActivity.this)
                .create(GetRetrofitData.class)
                .getPostBody(Urls.URL_SEND_OTP, body);
        // The call runs asynchronously. Exactly one of onResponse or onFailure runs, and each
        // begins by hiding the dialog.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                process.hide();
                try {
                    // For a non-success HTTP reply, body() is null, so this throws. The catch
                    // below turns that, and any JSON parse error, into the generic toast.
                    String res = response.body().string();
                    JSONObject jsonResponse = new JSONObject(res);
                    boolean status = jsonResponse.getBoolean("status");
                    if (status) {
                        // The phone number and the full payload sent to the server are stored so
                        // the OTP screen can finish the sign-up. The intent itself carries only
                        // the mode.
                        AppPreference.setPhoneNumber(SignUpActivity.this,et_mobile.getText().toString());
                        AppPreference.setTempLoginData(SignUpActivity.this, jsonObject.toString());
                        Intent intent = new Intent(SignUpActivity.this, OtpActivity.class);
                        intent.putExtra("mode", "signup");
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                    } else {
                        // When status is false, the server's "message" text is shown as is.
                        Utility.showToast(jsonResponse.getString("message"), true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utility.showToast("Something went wrong",true);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                process.hide();
                // Network or transport failures show the throwable's message after a generic
                // prefix.
                Utility.showToast("Something went wrong!\n" + t.getMessage(), true);
            }
        });
    }



    /**
     * The pincode is appended to the lookup URL as a path segment. The reply is read as a JSON
     * array whose first object holds "Status" and a "PostOffice" array.
     */
    public void getAddressByPIN(String pincode){
        String url= "https://api.postalpincode.in/pincode/" + pincode;
        GetRetrofitData service = RetrofitClient.getInstance(SignUpActivity.this).create(GetRetrofitData.class);
        Call<ResponseBody> call = service.getGetBodyResponse(url);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.body() == null) throw new AssertionError();
                    String res = response.body().string();
                    Log.e(TAG, "response: "+res);
                    JSONArray rootJsonArray = new JSONArray(res);
                    JSONObject rootJsonObject = rootJsonArray.getJSONObject(0);
                    // Any Status other than exactly "Success" counts as an invalid pincode.
                    if(rootJsonObject.getString("Status").equals("Success")){
                        JSONArray postJsonArray = null;
                        postJsonArray = rootJsonObject.optJSONArray("PostOffice");
                        if (postJsonArray == null) throw new AssertionError();
                        // An empty PostOffice array does nothing. Otherwise only the first entry's
                        // Pincode, District, State and Country are read.
                        if(postJsonArray.length()>0){
                            JSONObject postJsonObject = postJsonArray.getJSONObject(0);
                            String pincode = postJsonObject.getString("Pincode");
                            String district = postJsonObject.getString("District");
                            String state = postJsonObject.getString("State");
                            String country = postJsonObject.getString("Country");
                        }
                    }else{
                        Utility.showToast("!Please enter a valid pincode",false);
                    }
                }catch (Exception e){e.printStackTrace();}
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }



}
