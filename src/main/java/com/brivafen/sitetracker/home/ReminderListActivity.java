/*
 * Posts the stored token to the reminder list endpoint, then replaces the adapter's list with the
 * returned NotificationItem array and redraws it. Tapping a row launches the update screen through
 * resultLauncher, with the item as the "data" extra. A RESULT_OK from that screen triggers getList
 * again, and any other result leaves the list as it is. The adapter is an inner class, so its row
 * clicks reach the activity's launcher.
 */
package com.brivafen.sitetracker.home;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivafen.sitetracker.BaseActivity;
import com.brivafen.sitetracker.R;
import com.brivafen.sitetracker.Retrofit.GetRetrofitData;
import com.brivafen.sitetracker.Retrofit.RetrofitClient;
import com.brivafen.sitetracker.db.AppPreference;
import com.brivafen.sitetracker.model.NotificationItem;
import com.brivafen.sitetracker.utils.Process;
import com.brivafen.sitetracker.utils.Urls;
import com.brivafen.sitetracker.utils.Utility;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the user's reminders from "reminder_list"; a row opens UpdateReminderActivity, and the
 * list is loaded again when that screen reports a change or a delete.
 */
public class ReminderListActivity extends BaseActivity {
    private static final String TAG = "ReminderListActivity";
    ReminderAdapter adapter;
    ActivityResultLauncher<Intent> resultLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_list);
        RecyclerView rv = findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ReminderAdapter();
        rv.setAdapter(adapter);
        resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // Only RESULT_OK reloads; backing out of the update screen returns a canceled
                // result and costs no request.
                if (result.getResultCode() == RESULT_OK) {
                    getList();
                }
            }
        });
        getList();
    }

    public void getList() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The request body carries only the token that keepSession stored at login.
            jsonObject.put("token", AppPreference.getTokenKey(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Process process = new Process(this);
        process.show();
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        Call<ResponseBody> call = RetrofitClient.getInstance(this).create(GetRetrofitData.class).getPostBody(Urls.URL_REMINDER_LIST, body);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                process.hide();
                try {
                    String res = response.body().string();
                    Log.e(TAG, "response: " + res);
                    JSONObject jsonResponse = new JSONObject(res);
                    if (jsonResponse.getBoolean("status")) {
                        // The whole list is replaced, not merged, so a reload after an edit or
                        // delete shows the server's current set. notifyDataSetChanged then rebinds
                        // every row.
                        adapter.list = new Gson().fromJson(jsonResponse.getJSONArray("data").toString(), new TypeToken<ArrayList<NotificationItem>>() {
                        }.getType());
                        adapter.notifyDataSetChanged();
                    } else {
                        Utility.showToast(jsonResponse.getString("message"), true);
                    }
                } catch (Exception e) {
                    // A null body on a non-success code, or a reply without "status" or "data", is
                    // only printed, and the previous list stays on screen.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure only hides the progress indicator; no message is shown and the
                // old list stays.
                process.hide();
            }
        });
    }

    public class ReminderAdapter extends RecyclerView.Adapter<ReminderAdapter.MyViewHolder> {
        /**
         * The list starts empty, so no rows show until the first reply arrives.
         */
        ArrayList<NotificationItem> list = new ArrayList<>();

        @Override
        public int getItemCount() {
            return list.size();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reminder, parent, false));
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            NotificationItem item = list.get(position);
            holder.tv_subject.setText(item.subject);
            holder.tv_order_name.setText(item.order_name);
            // Dates arrive as yyyy-MM-dd and show as dd-MM-yyyy, and a time such as 14:30 shows as
            // 02:30 PM. A value that does not parse is shown unchanged.
            holder.tv_date.setText(Utility.convertDate(item.reminder_date, "yyyy-MM-dd", "dd-MM-yyyy"));
            holder.tv_time.setText(Utility.convertDate(item.reminder_time, "HH:mm", "hh:mm aa"));
            holder.tv_note.setText(item.data);
            // The listener is set on each bind because a recycled holder must open the item it now
            // shows, which is captured here as item.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ReminderListActivity.this, UpdateReminderActivity.class);
                    intent.putExtra("data", item);
                    resultLauncher.launch(intent);
                }
            });
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            TextView tv_subject, tv_order_name, tv_date, tv_time, tv_note;

            public MyViewHolder(View v) {
                super(v);
                tv_subject = v.findViewById(R.id.tv_subject);
                tv_order_name = v.findViewById(R.id.tv_order_name);
                tv_date = v.findViewById(R.id.tv_date);
                tv_time = v.findViewById(R.id.tv_time);
                tv_note = v.findViewById(R.id.tv_note);
            }
        }
    }
}
