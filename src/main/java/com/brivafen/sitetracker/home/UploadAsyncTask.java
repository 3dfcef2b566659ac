package com.brivafen.sitetracker.home;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Every stage only prints a trace line; doInBackground does no work and returns null.
 */
public class UploadAsyncTask extends AsyncTask<String, Void, Void> {

    private static final String TAG = "WhatsappPostChatAsync";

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

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        System.out.println("WhatsappPostChatAsyncTask.onPostExecute");
    }
}
