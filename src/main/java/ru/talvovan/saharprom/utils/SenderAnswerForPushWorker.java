/*
 * A WorkManager task that sends an upstream Firebase Cloud Messaging message in answer to an
 * earlier push. doWork reads two ids from its input data and builds a RemoteMessage addressed to
 * PushKeeper's project address. It reports success only when FirebaseMessaging.send returns
 * without throwing.
 */
package ru.talvovan.saharprom.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import ru.talvovan.saharprom.network.RVS;

public class SenderAnswerForPushWorker  extends Worker {
    public SenderAnswerForPushWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        RVS.logForDevelopment("WORKER","SenderAnswerForPushWorker.doWork");
        // Stays false when the input is missing or send throws, so the worker returns failure,
        // which WorkManager does not retry.
        boolean uspeh = false;
        Data inputData = getInputData();
        if(inputData!=null){
            String json = inputData.getString("message_id");
            String push_json = inputData.getString("original_message_id");
            // Both keys must be present; if either is absent, nothing is sent or logged.
            if((json!=null)&&(push_json!=null)) {
                FirebaseMessaging firebase = FirebaseMessaging.getInstance();
                String resultString = null;
                try {
                    // The "message_id" value becomes the message id, and the "original_message_id"
                    // value goes into the data payload under the same key.
                    firebase.send(new RemoteMessage.Builder(PushKeeper.getProjectAddressForSendingMessage()).
                            setMessageId(json).addData("original_message_id", push_json).build());
                    uspeh = true;
                    resultString = "ok";
                } catch (Exception e) {
                    RVSLog.logExceptStackTrace(e);
                    // The exception message is logged as the result and may be null.
                    resultString = e.getMessage();
                }

                RVSLog.logInfo("PushKeep",
                        String.format("SenderAnswerForPushWorker.answer_for_%s > %s", json, resultString));
                RVSLog.logServiceMsg(String.format("sendAnswerWorker: m->%s = %s", json, resultString));
            }
        }
        if(uspeh) {
            return Result.success();
        }else{
            return Result.failure();
        }
    }
}
