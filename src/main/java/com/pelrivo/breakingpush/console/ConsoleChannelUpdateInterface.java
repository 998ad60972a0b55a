package com.pelrivo.breakingpush.console;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Sends the device's registration, channels and settings to the console.
 */
public interface ConsoleChannelUpdateInterface {
    /**
     * Posts form fields to "update" relative to the base URL, which already ends in "appId/".
     */
    @FormUrlEncoded
    @POST("update")
    Call<ConsoleResponse> update(@FieldMap Map<String, String> params);
}
