/*
 * Retrofit call that posts a log batch as JSON; @Url gives the full address for each request and
 * overrides the client's base URL.
 */
package com.brarotro.webrtc.sdk.impl.log;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface LogAPI {

    @POST
    @Headers("Content-Type: application/json")
    Call<LogResponse> submitLogs(@Url String url, @Body LogRequest body, @Header("Authorization") String authorization);

}
