/*
 * Declares Retrofit calls that send a GET or a POST to a full URL given on each call and return
 * the raw response body unparsed.
 */
package com.brivafen.sitetracker.Retrofit;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface GetRetrofitData {
    @GET
    Call<ResponseBody> getGetBodyResponse(@Url String endUrl);

    @POST
    Call<ResponseBody> getPostBody(@Url String endUrl, @Body RequestBody params);
}
