/*
 * Retrofit description of three push-registration calls on one relative path: POST saves, PUT
 * updates and DELETE unregisters. Only save and unregister send an Authorization header.
 */
package com.brarotro.webrtc.sdk.impl.push;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;

public interface PushRegistrationAPI {

    @POST("push/registration")
    @Headers("Content-Type: application/json")
    Call<SavePushRegistrationResponse> save(@Body SavePushRegistrationRequest body,
                                            @Header("Authorization") String authentication);

    @PUT("push/registration")
    @Headers("Content-Type: application/json")
    Call<UpdatePushRegistrationResponse> update(@Body UpdatePushRegistrationRequest body);

    @HTTP(method = "DELETE", path = "push/registration", hasBody = true)
    @Headers("Content-Type: application/json")
    Call<DeletePushRegistrationResponse> unregister(@Body DeletePushRegistrationRequest body,
                                                    @Header("Authorization") String authentication);
}
