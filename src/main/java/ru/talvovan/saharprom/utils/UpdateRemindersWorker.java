/*
 * Runs a background reload of reminders through MarksSubscriber and schedules that run at a chosen
 * moment. The static scheduler turns an absolute time in epoch seconds into a delay and enqueues a
 * one-time request under a fixed unique name. When WorkManager later calls doWork, the result
 * becomes success, or failure if the reload throws.
 */
package ru.talvovan.saharprom.utils;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.subscr.MarksSubscriber;

public class UpdateRemindersWorker extends Worker{
  public UpdateRemindersWorker(Context context, WorkerParameters workerParams){
    super(context, workerParams);
  }
  @Override
  public Result doWork(){
    RVS.logForDevelopment("WORKER", "UpdateRemindersWorker.doWork");
    try{
      // Any exception from the reload is logged and reported as failure, which WorkManager does
      // not retry, so a failed reload waits for the next schedule.
      MarksSubscriber.reloadReminders(true);
      return Result.success();
    }
    catch(Exception e){
      RVSLog.logExceptStackTrace(e);
      RVSLog.logError("URWORKER", String.format("!!! doWork except %s", e.getMessage()), e);
      return Result.failure();
    }
  }
  public static String getUniqueUpdateRemindersWorkerRequestName(){
    return String.format("%s.updateRemindersWorkerRequest", "ru.talvovan.saharprom");
  }
  public static void restartUpdateRemindersWorker(int firstWorkerRequestTime){
    try{
      // Current time in whole seconds since the epoch, the same unit as firstWorkerRequestTime.
      int currServerTime = (int)(System.currentTimeMillis()/1000);
      long initialDelayInSeconds = 0;
      // A time of zero or below leaves the delay at 0, so nothing is enqueued and any pending
      // request stays as it is. With a target of 1000 and now at 900 the delay is 100 s; with a
      // target of 800 it is clamped to 1 s, so a past time runs almost at once.
      if(firstWorkerRequestTime>0){
        if(firstWorkerRequestTime<=currServerTime) initialDelayInSeconds = 1;
        else initialDelayInSeconds = firstWorkerRequestTime-currServerTime;
      }
      if(initialDelayInSeconds>0){
        Constraints myConstraints = new Constraints.Builder()
          .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
          .setRequiresBatteryNotLow(false)
          .setRequiresCharging(false)
          .build();
        OneTimeWorkRequest updateRemindersWorkRequest = new OneTimeWorkRequest.Builder(UpdateRemindersWorker.class)
          .setInitialDelay(initialDelayInSeconds, TimeUnit.SECONDS)
          .setConstraints(myConstraints)
          .build();
        // REPLACE cancels any pending request with the same unique name, so only the most recent
        // schedule survives.
        WorkManager.getInstance()
          .enqueueUniqueWork(getUniqueUpdateRemindersWorkerRequestName(), ExistingWorkPolicy.REPLACE, updateRemindersWorkRequest);
      }
    }
    catch(Exception e){
      RVSLog.logExceptStackTrace(e);
      RVSLog.logError("URWORKER", String.format("!!! restartUpdateRemindersWorker for %d except %s", firstWorkerRequestTime, e.getMessage()), e);
    }
  }
}
