/*
 * Fills the code field either by hand or from an SMS. onCreate asks the SMS Retriever for user
 * consent, the receiver registered in onStart hands the consent intent to the result launcher, and
 * the launcher's callback pulls the code out of the message. On submit, the sign-up fields kept in
 * AppPreference are joined with the code and posted through LoginActivity.postSession, which
 * handles the reply as a login does.
 */
package com.brivafen.sitetracker.home;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.brivafen.sitetracker.BaseActivity;
import com.brivafen.sitetracker.R;
import com.brivafen.sitetracker.db.AppPreference;
import com.brivafen.sitetracker.receiver.SmsBroadcastReceiver;
import com.brivafen.sitetracker.utils.Urls;
import com.brivafen.sitetracker.utils.Utility;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;

import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes the one-time code sent on sign-up, typed or read from the SMS with the user's consent, and
 * registers the user with the sign-up data that SignUpActivity kept; then keeps the session and
 * opens the home screen.
 */
public class OtpActivity extends BaseActivity {
    private static final String TAG = "OtpActivity";
    EditText et_otp;
    Button btn_submit;
    SmsBroadcastReceiver smsBroadcastReceiver;
    ActivityResultLauncher<Intent> activityResultLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        et_otp = findViewById(R.id.et_otp_forget);
        btn_submit = findViewById(R.id.btn_submit);

        // The launcher is registered in onCreate because result launchers must be registered
        // before the activity is started. Launching it shows the system consent prompt and returns
        // the message text.
        activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    String message = result.getData().getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                    // The first run of six digits is taken: in "Code 123456 for sign-up" it is
                    // 123456. A message without such a run, or a declined prompt, leaves the field
                    // as it was.
                    Matcher matcher = Pattern.compile("\\d{6}").matcher(message == null ? "" : message);
                    if (matcher.find()) et_otp.setText(matcher.group());
                }
            }
        });

        try {
            // A null sender means a message from any number is offered. A failure to start is only
            // logged, so typing the code still works.
            SmsRetriever.getClient(this).startSmsUserConsent(null).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.e(TAG, "SMS user consent: " + e);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "SMS user consent: " + e);
        }

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utility.closeKeyBoard(OtpActivity.this);
                if (TextUtils.isEmpty(et_otp.getText().toString())) {
                    Utility.showToast("Please enter the OTP", true);
                } else {
                    postData();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        smsBroadcastReceiver = new SmsBroadcastReceiver();
        smsBroadcastReceiver.smsBroadcastReceiverListener = new SmsBroadcastReceiver.SmsBroadcastReceiverListener() {
            @Override
            public void onSuccess(Intent intent) {
                activityResultLauncher.launch(intent);
            }

            @Override
            public void onFailure() {
                Log.e(TAG, "SMS user consent timed out");
            }
        };
        IntentFilter intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // From Android 13 an export flag is required when registering a receiver. SEND_PERMISSION
        // limits the broadcasts to senders that hold it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(smsBroadcastReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(smsBroadcastReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // This is paired with the registration in onStart, so the receiver exists only while the
        // screen is visible.
        unregisterReceiver(smsBroadcastReceiver);
    }

    public void postData() {
        JSONObject jsonObject = new JSONObject();
        try {
            // If the kept data is missing or not JSON, the exception leaves the empty object from
            // above, and that object is posted without the code.
            jsonObject = new JSONObject(AppPreference.getTempLoginData(this));
            jsonObject.put("otp", et_otp.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        LoginActivity.postSession(this, Urls.URL_VERIFY_OTP_REGISTER, jsonObject);
    }
}
