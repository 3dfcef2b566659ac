/*
 * Edits a reminder passed in through the starting Intent, and can also delete it. setUpData
 * prefills subject, note, date and time from that reminder and wires the pickers and buttons. On
 * save the inputs are checked, turned from display formats into server formats, and must be later
 * than the current minute before saveReminder posts them. deleteReminder runs only after a
 * confirmation dialog. Both requests send the session token and the reminder id behind a progress
 * view. When the reply has status true, both show its message, return RESULT_OK and close.
 */
package com.brivafen.sitetracker.home;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.brivafen.sitetracker.BaseActivity;
import com.brivafen.sitetracker.R;
import com.brivafen.sitetracker.Retrofit.GetRetrofitData;
import com.brivafen.sitetracker.Retrofit.RetrofitClient;
import com.brivafen.sitetracker.db.AppPreference;
import com.brivafen.sitetracker.model.NotificationItem;
import com.brivafen.sitetracker.utils.C;
import com.brivafen.sitetracker.utils.Process;
import com.brivafen.sitetracker.utils.Urls;
import com.brivafen.sitetracker.utils.Utility;

import java.util.Calendar;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpdateReminderActivity extends BaseActivity {
    String TAG = "ReminderActivity";
    EditText et_date,et_time,et_subject,et_note;
    Button bt_next;
    private BottomSheetBehavior bottomSheetBehavior_note;
    private CoordinatorLayout bottomsheet_note;

    /**
     * The reminder being edited, read from the Intent extra "data". The prefill and both requests
     * read it, so the activity must be started with that extra.
     */
    NotificationItem notificationItem;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder);

        et_subject = findViewById(R.id.et_subject);
        et_note = findViewById(R.id.et_note);
        et_date = findViewById(R.id.et_date);
        et_time = findViewById(R.id.et_time);
        bt_next = findViewById(R.id.btn_next);

        notificationItem = (NotificationItem) getIntent().getSerializableExtra("data");

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) { finish();  }
        });

        // setUpData reads notificationItem, so it must run after the extra is read above.
        setUpData();
    }

    private void setUpData() {
        bt_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Errors build up the same way as in the profile screen: err only still equals
                // C.fix_err when every field is filled and a network is available.
                String err = C.fix_err;
                if (TextUtils.isEmpty(et_subject.getText().toString())) {err += "\nSubject required!";}
                if (TextUtils.isEmpty(et_note.getText().toString())) {err += "\nNote required!";}
                if (TextUtils.isEmpty(et_date.getText().toString())) {err += "\nDate required!";}
                if (TextUtils.isEmpty(et_time.getText().toString())) {err += "\nTime required!";}

                if(!Utility.isNetworkAvailable(UpdateReminderActivity.this)){err+="\n"+getResources().getString(R.string.internet_warning);}

                if (err.equalsIgnoreCase(C.fix_err)) {
                    // The fields hold the display formats dd-MM-yyyy and hh:mm aa. These become
                    // yyyy-MM-dd and HH:mm, for example "02:30 PM" becomes "14:30", and the two
                    // are joined with a space into the same pattern getDate is asked for.
                    String reminder_time = Utility.convertDate(et_date.getText().toString(),"dd-MM-yyyy","yyyy-MM-dd") + " " + Utility.convertDate(et_time.getText().toString(),"hh:mm aa","HH:mm");
                    String current_time = Utility.getDate("yyyy-MM-dd HH:mm");
                    // Both strings use the fixed-width pattern yyyy-MM-dd HH:mm, so string order
                    // matches time order. compareTo must be positive, so a reminder set to the
                    // current minute is refused as well as one in the past.
                    if(reminder_time.compareTo(current_time)>0){
                        // The date and time are converted again one by one because the request
                        // carries them as two separate fields.
                        saveReminder(Utility.convertDate(et_date.getText().toString(),"dd-MM-yyyy","yyyy-MM-dd"),Utility.convertDate(et_time.getText().toString(),"hh:mm aa","HH:mm"),et_subject.getText().toString(),et_note.getText().toString());
                    }else{
                        Utility.showToast("Reminder time must be greater than current time.",false);
                    }
                } else {
                    Utility.showToast(err, true);
                }
            }
        });

        findViewById(R.id.vdelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The reminder is deleted only on the positive button, and the dialog is dismissed
                // first. Because the dialog is cancelable, back or an outside tap closes it
                // without deleting.
                final Dialog dialog = new Dialog(UpdateReminderActivity.this, R.style.Dialog);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.dialog);
                ((TextView) dialog.findViewById(R.id.tv)).setText("Are you sure to delete this reminder?");
                TextView tv_positive = dialog.findViewById(R.id.v_positive);
                TextView tv_negative = dialog.findViewById(R.id.v_negative);
                tv_positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        dialog.dismiss();
                        deleteReminder();
                    }
                });
                tv_negative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) { dialog.dismiss();  }
                });
                dialog.show();
            }
        });

        et_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Utility.closeKeyBoard(UpdateReminderActivity.this);
                // selectDate is given the field to fill and today's date. Whatever text it writes
                // is later read as dd-MM-yyyy by the save check.
                Utility.selectDate(UpdateReminderActivity.this, et_date,Utility.getDate(),"");
            }
        });
        et_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The picker opens at the current clock time, not at the reminder's saved time.
                // The last constructor argument, false, asks for a 12-hour picker.
                Calendar mcurrentTime = Calendar.getInstance();
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                TimePickerDialog mTimePicker = new TimePickerDialog(UpdateReminderActivity.this, android.R.style.Theme_Light_Panel, new TimePickerDialog.OnTimeSetListener() { @Override public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                    // round to the nearest 5 minutes
                    int roundedMinute = (int) Math.round(selectedMinute / 5.0) * 5;
                    // Hour and minute are padded to two digits so the text parses as HH:mm. For
                    // example, 9 and 5 become "09:05", which is shown as "09:05 AM".
                    String hr = (selectedHour < 10 ? "0" : "") + selectedHour;
                    String minute = (roundedMinute < 10 ? "0" : "") + roundedMinute;
                    et_time.setText(Utility.convertDate(hr+":"+minute,"HH:mm","hh:mm aa"));
                }}, hour, minute, false);
                mTimePicker.setTitle("Select Time");
                mTimePicker.show();
            }
        });

        // The prefill turns the stored yyyy-MM-dd and HH:mm into the display formats. This is the
        // reverse of the conversions done on save, so both sides must use the same patterns.
        et_subject.setText(notificationItem.subject);
        et_note.setText(notificationItem.data);

        et_date.setText(Utility.convertDate(notificationItem.reminder_date,"yyyy-MM-dd","dd-MM-yyyy"));
        et_time.setText(Utility.convertDate(notificationItem.reminder_time,"HH:mm","hh:mm aa"));
    }

    /**
     * The date and time arrive already in yyyy-MM-dd and HH:mm, and subject and data as typed.
     */
    public void saveReminder(String date,String time,String subject,String data) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", AppPreference.getTokenKey(this));
            // reminder_id picks the record to update, and bid_id is sent from the item's order_id.
            jsonObject.put("reminder_id", notificationItem.id);
            jsonObject.put("bid_id", notificationItem.order_id);
            jsonObject.put("reminder_date", date);
            jsonObject.put("reminder_time", time);
            jsonObject.put("subject", subject);
            jsonObject.put("data", data);
            jsonObject.put("status", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the reminder id is logged, not the token or the note.
        Log.e("reminder", "request for reminder " + notificationItem.id);

        // Every path through the callbacks below hides this progress view first.
        Process process = new Process(this);
        process.show();

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        Call<ResponseBody> call = RetrofitClient.getInstance(this).create(GetRetrofitData.class).getPostBody(Urls.URL_UPDATE_REMINDER,requestBody);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                process.hide();
                try {
                    // Only body() is read here. For an unsuccessful HTTP code Retrofit gives null,
                    // so the exception falls into the catch and its generic toast.
                    String res = response.body().string();
                    Log.e(getClass().getName(), "reminder response: " + res);
                    JSONObject jsonResponse = new JSONObject(res);
                    // When status is true, the message is shown, the caller gets RESULT_OK and the
                    // screen closes. When it is false, the message is shown and the edits stay on
                    // screen.
                    if (jsonResponse.getBoolean("status")) {
                        Utility.showToast(jsonResponse.getString("message"),true);

                        setResult(RESULT_OK, new Intent());
                        finish();

                    } else {
                        Utility.showToast(jsonResponse.getString("message"), true);
                    }

                }catch (Exception e){ e.printStackTrace(); Utility.showToast("Something went wrong!\n" + e.getMessage(), false); }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                process.hide();
                Utility.showToast("Something went wrong!\n" + t.getMessage(), false);
            }
        });
    }

    /**
     * Same request and reply handling as saveReminder, but the request carries only the token and
     * reminder id. A success returns the same RESULT_OK, so the result code alone does not tell
     * the caller whether the reminder was updated or deleted.
     */
    public void deleteReminder() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", AppPreference.getTokenKey(this));
            jsonObject.put("reminder_id", notificationItem.id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("reminder", "request for reminder " + notificationItem.id);

        Process process = new Process(this);
        process.show();

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        Call<ResponseBody> call = RetrofitClient.getInstance(this).create(GetRetrofitData.class).getPostBody(Urls.URL_DELETE_REMINDER,requestBody);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                process.hide();
                try {
                    // As in saveReminder, an unsuccessful HTTP code leaves body() null and the
                    // catch shows the generic toast.
                    String res = response.body().string();
                    Log.e(getClass().getName(), "reminder response: " + res);
                    JSONObject jsonResponse = new JSONObject(res);
                    if (jsonResponse.getBoolean("status")) {
                        Utility.showToast(jsonResponse.getString("message"),true);

                        setResult(RESULT_OK, new Intent());
                        finish();

                    } else {
                        Utility.showToast(jsonResponse.getString("message"), true);
                    }

                }catch (Exception e){ e.printStackTrace(); Utility.showToast("Something went wrong!\n" + e.getMessage(), false); }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                process.hide();
                Utility.showToast("Something went wrong!\n" + t.getMessage(), false);
            }
        });
    }
}
