/*
 * Declares the Retrofit calls of the account server: registration, email and social login,
 * password reset, avatar download and a ping. Each returns a Call for the caller to enqueue or
 * execute.
 */
package com.obvirix.snapclap;

import com.obvirix.snapclap.data.EmailRequest;
import com.obvirix.snapclap.data.EmptyBody;
import com.obvirix.snapclap.data.RegistrationRequest;
import com.obvirix.snapclap.data.RegistrationStatus;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Url;

/**
 * The account server's calls (AcraApplication.getSnapClapApi).
 */
public interface ISnapClapApi {
    @POST("api/users")
    Call<RegistrationStatus> register(@Body RegistrationRequest request);

    /**
     * Sent as a form body with the fields email and password.
     */
    @FormUrlEncoded
    @POST("api/login")
    Call<EmptyBody> loginWithEmail(@Field("email") String email, @Field("password") String password);

    /**
     * provider is "google" or "facebook".
     */
    @FormUrlEncoded
    @POST("api/social/{provider}")
    Call<EmptyBody> socialLogin(@Path("provider") String provider, @Field("id") String id, @Field("name") String name,
            @Field("email") String email);

    @POST("api/password/reset")
    Call<Object> resetPassword(@Body EmailRequest request);

    /**
     * The full URL given replaces the base URL for this one request.
     */
    @GET
    Call<ResponseBody> fetchAvatarPhoto(@Url String url);

    /**
     * Answers with the raw body, left unparsed.
     */
    @GET("api/ping")
    Call<ResponseBody> ping();
}
