package com.brivafen.sitetracker.Retrofit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;

/**
 * One Retrofit instance for the API server. The server's address is a setting: here it points at
 * the server replacement on this machine (stubs/server).
 */
public class RetrofitClient {

    public static String server_url = "http://127.0.0.1:8765/";
    /**
     * Built once when the class loads. A later change of server_url does not change it.
     */
    public static String terms_url = server_url + "terms";

    private static Retrofit retrofit;

    /**
     * Callbacks are posted to the main thread, where the screens update their views.
     */
    public static Retrofit getInstance(Context context) {
        // Built on first use only, so a change of server_url after the first call does not reach
        // it.
        if (retrofit == null) {
            Handler handler = new Handler(Looper.getMainLooper());
            // The base URL ends with "/", as Retrofit requires for relative endpoint paths.
            retrofit = new Retrofit.Builder()
                    .baseUrl(server_url + "api/")
                    .callbackExecutor(handler::post)
                    .build();
        }
        return retrofit;
    }
}
