/*
 * Retrofit interface for the backend's single push/registration resource: POST saves a device
 * token, PUT replaces an old token with a new one, and DELETE removes one.
 */
package com.brarotro.webrtc.sdk.impl.fcm;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;

public interface PushRegistrationAPI {

    @POST("push/registration")
    @Headers({"Content-Type: application/json"})
    Call<SavePushRegistrationResponse> save(@Body SavePushRegistrationRequest pushRegistration, @Header("Authorization") String authorizationHeader);

    @PUT("push/registration")
    @Headers({"Content-Type: application/json"})
    Call<UpdatePushRegistrationResponse> update(@Body UpdatePushRegistrationRequest pushRegistration);

    @HTTP(method = "DELETE", path = "push/registration", hasBody = true)
    @Headers({"Content-Type: application/json"})
    Call<DeletePushRegistrationResponse> unregister(@Body DeletePushRegistrationRequest pushRegistration, @Header("Authorization") String authorizationHeader);
}
