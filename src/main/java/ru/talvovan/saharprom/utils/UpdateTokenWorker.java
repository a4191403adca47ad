/*
 * Re-sends the push token registration to the server from a WorkManager job, passing the current
 * and last registered tokens and the configured sender id. If the server has already rejected the
 * user's authorization, the job cancels its own unique work instead, and that counts as success.
 */
package ru.talvovan.saharprom.utils;

import android.content.Context;

import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ru.talvovan.saharprom.network.RVS;

public class UpdateTokenWorker extends Worker{
  public static final long REPEAT_INTERVAL_IN_MINUTES = 180;
  public static final long FLEX_INTERVAL_IN_MINUTES = 30;

  public UpdateTokenWorker(Context context, WorkerParameters workerParams){
    super(context, workerParams);
  }
  @Override
  public Result doWork(){
    RVS.logForDevelopment("TOKENTEST", "UpdateTokenWorker.doWork");
    boolean workCompleted = false;
    try{
      if(RVS.userAuthFailedByServer()){
        // Cancelling the unique work under this name stops further runs of this worker.
        WorkManager.getInstance().cancelUniqueWork(getUniqueUpdateTokenWorkerRequestName());
        RVSLog.logServiceMsg("updateWorker authFailed");
        workCompleted = true;
      }
      else {
        workCompleted = ServerRequestTokenWorker.makeRequestToServer(true, PushKeeper.getCurrentToken(), PushKeeper.getLastRegisteredToken(), false, PushKeeper.getGcmSenderIdFromConfig());
      }
    }
    catch(Exception e){
      // Any exception, including one from the token request, ends as failure.
      workCompleted = false;
    }
    if(workCompleted) return Result.success();
    else return Result.failure();
  }
  public static String getUniqueUpdateTokenWorkerRequestName(){
    return String.format("%s.updatetokenworkerrequest", "ru.talvovan.saharprom");
  }
}
