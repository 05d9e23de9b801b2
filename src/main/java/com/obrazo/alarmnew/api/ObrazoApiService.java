/*
 * Retrofit 1 interface whose methods each map to one POST on the base URL given when the adapter
 * is built. The request object becomes the body through the adapter's converter. Each call blocks
 * its thread until the reply arrives, so callers must keep it off Android's main thread. Network
 * failures and non-2xx statuses come back as RetrofitError rather than as a Response.
 */
package com.obrazo.alarmnew.api;

import com.obrazo.alarmnew.model.request.AlarmRequest;
import com.obrazo.alarmnew.model.request.AlarmStateRequest;
import com.obrazo.alarmnew.model.request.CallResultRequest;
import com.obrazo.alarmnew.model.request.ClientSettingsRequest;
import com.obrazo.alarmnew.model.request.ClientUpdateRequest;
import com.obrazo.alarmnew.model.request.InitializeClientRequest;
import com.obrazo.alarmnew.model.request.LocationUpdateRequest;
import com.obrazo.alarmnew.model.request.PositionUpdateRequest;
import com.obrazo.alarmnew.model.request.RegisterClientRequest;
import com.obrazo.alarmnew.model.request.RepeatAlarmRequest;
import com.obrazo.alarmnew.model.request.TimerClearRequest;
import com.obrazo.alarmnew.model.request.TimerRequest;
import com.obrazo.alarmnew.model.request.TimerSetRequest;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Query;
import retrofit.mime.MultipartTypedOutput;

/**
 * The alarm centre's API. Every call is synchronous and returns the raw response, which
 * HttpCommand parses itself. Each request is posted as XML to "/" + its root element name;
 * uploads are multipart.
 */
public interface ObrazoApiService {
    /**
     * Returns the raw response without parsing it, so reading the reply body is left to the
     * caller, as for every method here.
     */
    @POST("/T_Initialize_Client")
    Response requestInitializeClient(@Body InitializeClientRequest request);

    @POST("/T_Register_Client")
    Response requestRegisterClient(@Body RegisterClientRequest request);

    @POST("/T_Client_Settings_Req")
    Response requestClientSettings(@Body ClientSettingsRequest request);

    @POST("/T_Client_Update_Req")
    Response requestClientUpdate(@Body ClientUpdateRequest request);

    @POST("/T_Alarm")
    Response requestAlarm(@Body AlarmRequest request);

    @POST("/T_Alarm_State_Req")
    Response requestStateAlarm(@Body AlarmStateRequest request);

    @POST("/T_Position_Update_Req")
    Response requestPositionUpdate(@Body PositionUpdateRequest request);

    @POST("/T_Location_Update_Req")
    Response requestLocationUpdate(@Body LocationUpdateRequest request);

    @POST("/T_Call_Result_Req")
    Response requestCallResult(@Body CallResultRequest request);

    @POST("/T_Repeat_Alarm")
    Response requestRepeatAlarm(@Body RepeatAlarmRequest request);

    @POST("/T_Timer_Set_Req")
    Response requestTimerSet(@Body TimerSetRequest request);

    @POST("/T_Timer_Clear_Req")
    Response requestTimerClear(@Body TimerClearRequest request);

    @POST("/T_Timer_Req")
    Response requestTimer(@Body TimerRequest request);

    /**
     * The multipart body carries the file, and alarmId is appended to the URL as the alarmid query
     * parameter.
     */
    @POST("/photo")
    Response uploadPhoto(@Body MultipartTypedOutput body, @Query("alarmid") String alarmId);

    /**
     * voiceBuffer goes into the query as the text true or false.
     */
    @POST("/sound")
    Response uploadSound(@Body MultipartTypedOutput body, @Query("alarmid") String alarmId, @Query("voicebuffer") boolean voiceBuffer);

    /**
     * The profile photo is keyed by the simid and phoneid query values rather than by an alarm id.
     */
    @POST("/profilephoto")
    Response uploadProfilePhoto(@Body MultipartTypedOutput body, @Query("simid") String simid, @Query("phoneid") String phoneid);
}
