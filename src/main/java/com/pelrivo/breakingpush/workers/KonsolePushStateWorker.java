/*
 * Reports a push notification's state to the console from a WorkManager job enqueued by
 * KonsoleWorkManager.addPushStateWork. doWork rebuilds the request map from the names listed under
 * "request_keys". It resolves a ConsolePushStateInterface for the stored app id and calls it
 * synchronously. Bad input fails permanently, while a rejected reply or thrown exception asks
 * WorkManager to retry until the attempt count passes its limit. Each retry is delayed by the
 * exponential backoff set when the request was built.
 */
package com.pelrivo.breakingpush.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.pelrivo.breakingpush.console.ConsoleManager;
import com.pelrivo.breakingpush.console.ConsolePushStateInterface;
import com.pelrivo.breakingpush.console.ConsoleResponse;
import com.pelrivo.breakingpush.utils.PushLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;
import text.StringUtils;

public class KonsolePushStateWorker extends Worker {

    static final String TAG = "KonsolePushStateWorker";

    public KonsolePushStateWorker(@NonNull Context context,
                                  @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }


    @NonNull
    @Override
    public Result doWork() {
        Data mData = getInputData();

        PushLog.d(TAG, "inside doWork() :: EVENT = " + mData.getString("state") + ", Work Uuid = " + getId());
        // WorkManager reports 0 on the first run and adds one for each retry; this value caps the
        // retries further down.
        int mRunAttemptCount = getRunAttemptCount();
        PushLog.d(TAG, "getRunCount :: " + mRunAttemptCount);

        String mAppId = mData.getString("app_id");
        String[] mRequestKeys = mData.getStringArray("request_keys");
        Map<String, String> mRequestParams = new HashMap<>();

        // Keys with an empty value are dropped, so a name listed in request_keys may be absent
        // from the map that is sent.
        if (mRequestKeys != null && mRequestKeys.length > 0) {
            for (String key : mRequestKeys) {
                String value = mData.getString(key);
                if (!StringUtils.isEmpty(value)) {
                    mRequestParams.put(key, value);
                }
            }
        }

        if (mRequestParams.size() > 0) {

            // A missing app id will not appear on a later attempt, so this fails outright instead
            // of taking the retry path.
            if (StringUtils.isEmpty(mAppId)) {
                PushLog.e(TAG, "AppId from Worker is empty, cannot process the request!!");
                return Result.failure();
            }

            ConsolePushStateInterface apiService =
                    ConsoleManager.getPushStateInterface(getApplicationContext(),mAppId);

            try {

                Response<ConsoleResponse> response =
                        apiService.pushState(mRequestParams)
                                .execute();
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

            // Exceptional case, retry..
            if (mRunAttemptCount <= 12) {
                // Failed runs with attempt counts 0 through 12 retry, so the job runs at most 14
                // times; a failed run with count 13 reaches the failure below.
                PushLog.w(TAG, "Retrying WorkRequest :: " + getId());
                // Retry the work
                return Result.retry();
            }

            // Finally return Failure..
            return Result.failure();

        } else {
            PushLog.e(TAG, "Unable to doWork()[No Request Params] for WorkRequest :: " + getId());
            return Result.failure();
        }
    }
}
