/*
 * Builds and enqueues the WorkManager requests that carry console calls for the push SDK. Each add
 * method copies the caller's map into input Data, together with the current app id and a
 * "request_keys" array naming the entries, so the matching worker can rebuild the map. Push-state
 * work is enqueued as independent jobs with a random start delay and exponential backoff.
 * Channel-update work is enqueued under one unique name, so a newer request replaces the pending
 * one.
 */
package com.pelrivo.breakingpush.workers;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.ConfigurationManager;
import com.pelrivo.breakingpush.utils.PushLog;

import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class KonsoleWorkManager {

    private static final String TAG = "KonsoleWorkManager";

    private static final int WORK_TYPE_NOTIFICATION_PUSH_STATE = 1;

    /**
     * Created lazily by getInstance on its first call and returned to every later caller.
     */
    private static KonsoleWorkManager instance;

    public static KonsoleWorkManager getInstance()
    {
        if( instance == null ) {
            instance = new KonsoleWorkManager();
        }
        return instance;
    }

    public void init() {  }

    public void addPushStateWork( Map<String,String> requestParams ) {
        PushLog.d(TAG,"adding addPushStateWork :: "+requestParams);

        Set<String> keySet = requestParams.keySet();

        //Construct the input data Needed for work
        Data.Builder inputData = new Data.Builder();
        inputData.putString( "app_id", ConfigurationManager.getAppID() );
        for (String key : keySet) {
            inputData.putString(key,requestParams.get(key));
        }
        // The worker rebuilds its request map only from the entries named here; app_id is written
        // outside this list and is used to resolve the endpoint.
        inputData.putStringArray("request_keys", keySet.toArray(new String[0]));

        //generate the random delay for a worker, range between (10 - 289 sec)
        int initialDelay = (new Random().nextInt(280))+10;

        // Set constraints to work
        Constraints workerConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresCharging(false)
                .setRequiresDeviceIdle(false)
                .build();

        // Create the WorkRequest with initialdelay and exponential backoff

        OneTimeWorkRequest mKonsoleWork = new OneTimeWorkRequest.Builder(KonsolePushStateWorker.class)
                .setInitialDelay(initialDelay, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 600, TimeUnit.SECONDS)
                .addTag(KonsolePushStateWorker.TAG)
                .setInputData(inputData.build())
                .setConstraints(workerConstraints)
                .build();

        // Enqueue the work
        WorkManager.getInstance(BreakingPush.getInstance().getContext()).enqueue(mKonsoleWork);

        // nextInt(280) yields 0 to 279, so the delay lies between 10 and 289 seconds; a draw of 0
        // gives 10. With EXPONENTIAL backoff from a 600-second base, each retry waits about twice
        // as long as the one before: 600, then 1200, then 2400 seconds.
        PushLog.d(TAG,"WorkRequest Initial Delay :: "+initialDelay);
        PushLog.i(TAG,"Enqueued WorkRequest :: Work UUID :: "+mKonsoleWork.getId());

    }

    /**
     * The caller chooses the delay and gets the request id back as a string. No backoff is set
     * because KonsoleChannelUpdateWorker never returns retry.
     */
    public String addChannelUpdateWork( Map<String,String> requestParams, int delayInSeconds) {
        PushLog.d(TAG,"adding addPushStateWork :: "+requestParams);

        Set<String> keySet = requestParams.keySet();

        //Construct the input data Needed for work
        Data.Builder inputData = new Data.Builder();
        inputData.putString( "app_id", ConfigurationManager.getAppID() );
        for (String key : keySet) {
            inputData.putString(key,requestParams.get(key));
        }
        inputData.putStringArray("request_keys", keySet.toArray(new String[0]));

        // Set constraints to work
        Constraints workerConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresCharging(false)
                .setRequiresDeviceIdle(false)
                .build();

        // Constructing the work request with unique name to prevent multiple request in queue
        OneTimeWorkRequest mKonsoleWork = new OneTimeWorkRequest.Builder(KonsoleChannelUpdateWorker.class)
                .setInitialDelay(delayInSeconds, TimeUnit.SECONDS)
                .addTag(KonsoleChannelUpdateWorker.TAG)
                .setInputData(inputData.build())
                .setConstraints(workerConstraints)
                .build();

        // Using the worker's tag as the unique name with REPLACE cancels any queued or running
        // channel update before enqueuing this one, so only the latest parameters are sent.
        WorkManager.getInstance(BreakingPush.getInstance().getContext())
                .enqueueUniqueWork(KonsoleChannelUpdateWorker.TAG, ExistingWorkPolicy.REPLACE,mKonsoleWork);

        PushLog.d(TAG,"ChannelUpdate - WorkRequest Initial Delay :: "+delayInSeconds);

        return mKonsoleWork.getId().toString();
    }

}
