/*
 * Sends one channel-update request to the console in the background, run by WorkManager from input
 * Data built by KonsoleWorkManager.addChannelUpdateWork. doWork rebuilds the request map from the
 * names listed under "request_keys". It resolves a ConsoleChannelUpdateInterface for the stored
 * app id and calls it synchronously on the worker thread. Missing input, a non-success reply or a
 * thrown exception all end in Result.failure, so this worker never asks WorkManager to retry.
 */
package com.pelrivo.breakingpush.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.pelrivo.breakingpush.console.ConsoleChannelUpdateInterface;
import com.pelrivo.breakingpush.console.ConsoleManager;
import com.pelrivo.breakingpush.console.ConsoleResponse;
import com.pelrivo.breakingpush.utils.PushLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;
import text.StringUtils;

public class KonsoleChannelUpdateWorker extends Worker {

    static final String TAG = "KonsoleChannelUpdateWorker";

    public KonsoleChannelUpdateWorker(@NonNull Context context,
                                      @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }


    @NonNull
    @Override
    public Result doWork() {

        // Work that is already stopped before it starts fails at once and does not touch the
        // network.
        if (isStopped()) {
            return Result.failure();
        }

        Data mData = getInputData();

        PushLog.d(TAG, "inside doWork() :: EVENT = " + mData.getString("state") + ", Work Uuid = " + getId());

        String mAppId = mData.getString("app_id");
        String[] mRequestKeys = mData.getStringArray("request_keys");
        Map<String, String> mRequestParams = new HashMap<>();

        // Only keys whose stored value is non-empty are sent; for request_keys [a, b] with a="1"
        // and b="", the map becomes {a=1}.
        if (mRequestKeys != null && mRequestKeys.length > 0) {
            for (String key : mRequestKeys) {
                String value = mData.getString(key);
                if (!StringUtils.isEmpty(value)) {
                    mRequestParams.put(key, value);
                }
            }
        }

        // With no usable parameter or no app id there is nothing to send, so the work fails
        // instead of issuing an empty request.
        if (mRequestParams.size() <= 0) {
            PushLog.e(TAG, "Unable to doWork()[No Request Params] for WorkRequest :: " + getId());
            return Result.failure();
        }
        if (StringUtils.isEmpty(mAppId)) {
            PushLog.e(TAG, "AppId from Worker is empty, cannot process the request!!");
            return Result.failure();
        }


        ConsoleChannelUpdateInterface apiService =
                ConsoleManager.getChannelUpdateInterface(getApplicationContext(), mAppId);

        try {

            Response<ConsoleResponse> response =
                    apiService.update(mRequestParams).execute();
            // A body whose error is zero or above counts as success. A null body, for example from
            // a non-2xx reply, or a negative error falls through to the failure below.
            if (response.body() != null && response.body().error >= 0) {
                // success
                PushLog.d(TAG, "SUCCESS!!!! Work Id :: " + getId());
                return Result.success();
            } else {
                PushLog.e(TAG, "FAILED!!! ");
            }
        } catch (IOException e) {
            e.printStackTrace();
            PushLog.e(TAG, "EXCEPTION!!! ");
        } catch (Exception e) {
            e.printStackTrace();
            PushLog.e(TAG, "EXCEPTION!!! ");
        }
        // Finally return Failure..
        return Result.failure();

    }

    @Override
    public void onStopped() {
        super.onStopped();
        PushLog.w(TAG, "STOPPED!!!! -> Work Id :: " + getId());
    }
}
