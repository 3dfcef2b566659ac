/*
 * Runs on AsyncTask's background thread and, only while a network is available, pushes locally
 * stored work to the server with blocking Retrofit calls. For each stored answer, it uploads the
 * answer's pending files, adds the returned names to its images, submits the request and deletes
 * the row. Then, for each stored material receipt, it uploads the local photo if the file exists,
 * posts the receipt as a form and deletes the row. onPostExecute always stops UploadService
 * afterwards.
 */
package com.brivafen.sitetracker.home;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.brivafen.sitetracker.Retrofit.GetRetrofitData;
import com.brivafen.sitetracker.Retrofit.RetrofitClient;
import com.brivafen.sitetracker.db.AppPreference;
import com.brivafen.sitetracker.db.MyDatabase;
import com.brivafen.sitetracker.utils.FileUtils;
import com.brivafen.sitetracker.utils.Urls;
import com.brivafen.sitetracker.utils.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * Sends what was saved offline, when the network is there: the newest saved answer, with its
 * pending files, and one saved material entry, with its photo. Each is removed from the local
 * store once the server has taken it; a failed step leaves it for the next run.
 */
public class UploadAsyncTask extends AsyncTask<String, Void, Void> {

    private static final String TAG = "WhatsappPostChatAsync";

    /**
     * Used for the database, the token lookup, the network check and stopping the service, and
     * held for the whole run.
     */
    Context ctx;

    public UploadAsyncTask(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    protected void onPreExecute() {
        System.out.println("WhatsappPostChatAsyncTask.onPreExecute");
    }

    @Override
    protected Void doInBackground(String... params) {
        System.out.println("WhatsappPostChatAsyncTask.doInBackground");
        // When offline, nothing is sent, but onPostExecute still runs and stops the service.
        if (!Utility.isNetworkAvailable(ctx)) {
            return null;
        }
        MyDatabase db = new MyDatabase(ctx);
        GetRetrofitData service = RetrofitClient.getInstance(ctx).create(GetRetrofitData.class);
        try {
            // One try covers both loops, so the first exception ends the run. Answers not yet
            // reached, and all material entries, then wait for the next run.
            for (HashMap<String, String> ans : db.getQuesAns()) {
                // request_data holds the whole submit request. Only the first element of its data
                // array has its images updated.
                JSONObject request = new JSONObject(ans.get("request_data"));
                JSONObject answer = request.getJSONArray("data").getJSONObject(0);
                String images = answer.optString("images");
                // unload_images is a JSON array of local file paths that have not been uploaded
                // yet.
                JSONArray pending = new JSONArray(ans.get("unload_images"));
                for (int k = 0; k < pending.length(); k++) {
                    String name = upload(service, pending.getString(k));
                    // Each returned name is appended with a comma. For example, "a.jpg" plus an
                    // upload named "b.jpg" gives "a.jpg,b.jpg", and an empty start gives just
                    // "b.jpg".
                    images = TextUtils.isEmpty(images) ? name : images + "," + name;
                }
                answer.put("images", images);
                // The row is deleted only when the reply has status true. If the submit fails
                // after its files went up, the row still lists them as pending, so they are
                // uploaded again on the next run.
                if (post(service, Urls.URL_SUBMIT, RequestBody.create(MediaType.parse("application/json; charset=utf-8"), request.toString())) != null) {
                    db.deleteQuesAns(ans.get("form_id"), ans.get("form_code"), ans.get("project_id"), ans.get("workflow_id"), ans.get("stage_id"), ans.get("substage_id"), ans.get("ques_id"));
                }
            }
            for (HashMap<String, String> material : db.getMaterialList()) {
                String photo = material.get("photo");
                // The photo is uploaded only when a path is stored and that file still exists.
                // Otherwise the stored photo value is sent, or "" when it is empty.
                if (!TextUtils.isEmpty(material.get("path")) && new File(material.get("path")).exists()) {
                    photo = upload(service, material.get("path"));
                }
                RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("token", AppPreference.getTokenKey(ctx))
                        .addFormDataPart("project_id", material.get("project_id"))
                        .addFormDataPart("project_order_id", material.get("order_id"))
                        .addFormDataPart("project_order_item_id", material.get("order_item_id"))
                        .addFormDataPart("ordered_qty", material.get("ordered_qty"))
                        .addFormDataPart("receive_qty", material.get("receive_qty"))
                        .addFormDataPart("remarks", material.get("remarks"))
                        .addFormDataPart("damage_qty", material.get("damage_qty"))
                        .addFormDataPart("photo", TextUtils.isEmpty(photo) ? "" : photo)
                        .build();
                if (post(service, Urls.URL_RECIVE_ORDER, body) != null) {
                    // The entry is removed by its project, order and order item ids, and only
                    // after the server accepted it.
                    db.deleteMaterial(material.get("project_id"), material.get("order_id"), material.get("order_item_id"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uploads a file as the question screens do and gives the name the server keeps it under.
     */
    String upload(GetRetrofitData service, String path) throws Exception {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("token", AppPreference.getTokenKey(ctx))
                .addFormDataPart("uploaded_file", new File(path).getName(), RequestBody.create(MultipartBody.FORM, FileUtils.getBytes(path)))
                .build();
        // A reply without status true makes upload throw, which ends the whole run rather than
        // skipping just this file.
        JSONObject reply = post(service, Urls.URL_FILE_UPLOAD, body);
        if (reply == null) {
            throw new Exception("upload failed: " + path);
        }
        return reply.getString("file_name");
    }

    /**
     * Posts to an endpoint and gives its reply when the server took the request, or null.
     */
    JSONObject post(GetRetrofitData service, String endpoint, RequestBody body) throws Exception {
        // execute() blocks, which is allowed because this runs off the main thread. For an
        // unsuccessful HTTP code, body() is null, and the exception ends the run.
        ResponseBody response = service.getPostBody(endpoint, body).execute().body();
        JSONObject reply = new JSONObject(response.string());
        return reply.getBoolean("status") ? reply : null;
    }

    @Override
    protected void onPostExecute(Void result) {
        System.out.println("WhatsappPostChatAsyncTask.onPostExecute");
        // The service is stopped whatever happened above, including when nothing was sent.
        ctx.stopService(new Intent(ctx, UploadService.class));
    }
}
