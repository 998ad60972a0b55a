package com.pelrivo.breakingpush.console;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Reports the state of a push (received, opened, deleted...) to the console.
 */
public interface ConsolePushStateInterface {
    /**
     * Posts form fields to "pushstate" under the app id path, with the fields built in
     * sendPushState.
     */
    @FormUrlEncoded
    @POST("pushstate")
    Call<ConsoleResponse> pushState(@FieldMap Map<String, String> params);
}
