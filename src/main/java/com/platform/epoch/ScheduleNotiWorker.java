/*
 * WorkManager job that builds a notification from its input data, passing every key-value pair to
 * the notification service, then reports success.
 */
package com.platform.epoch;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class ScheduleNotiWorker extends Worker {

    public ScheduleNotiWorker(@NonNull Context appContext, @NonNull WorkerParameters params) {
        super(appContext, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        EpochCustomNotificationService.BuildNoti(getApplicationContext(), getInputData().getKeyValueMap());
        return Result.success();
    }
}
