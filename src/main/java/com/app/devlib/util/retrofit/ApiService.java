/*
 * Retrofit interface: each call takes a full url instead of a relative path plus an Authorization
 * header value, and returns the body as a String.
 */
package com.app.devlib.util.retrofit;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Url;

/**
 * 接口定义，url为完整地址，token放在Authorization头
 */
public interface ApiService {

    @GET
    Call<String> getCall(@Url String url, @Header("Authorization") String token);

    @POST
    Call<String> postJsonCall(@Url String url, @Body RequestBody body, @Header("Authorization") String token);

    /**
     * Multipart upload of a single file part.
     */
    @Multipart
    @POST
    Call<String> upload(@Url String url, @Part MultipartBody.Part file, @Header("Authorization") String token);
}
