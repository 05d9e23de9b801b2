package com.obrazo.alarmnew.api;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Query;
import retrofit.mime.MultipartTypedOutput;

/**
 * The error-report server: takes the report text ("metainfo") and the encrypted log zip
 * ("appfiles") of one app version and phone (Base64, reversed).
 */
public interface ObrazoErrorReportApiService {
    @POST("/errorreport")
    Response upload(@Body MultipartTypedOutput body, @Query("app") String app, @Query("version") String version, @Query("phone") String phone);
}
