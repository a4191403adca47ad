/*
 * Receives Firebase Cloud Messaging callbacks and hands them to PushKeeper. Message data goes to
 * processData; a new token is saved and sent for update, or unregistered when the server has
 * rejected the user's auth. Each callback logs what it got and catches every exception, so none
 * reach the messaging service.
 */
package ru.talvovan.saharprom.utils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;

public class PushFcmListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage msg) {

        try {
            String msgInfoStr = "msg is null";
            if (msg != null) {
                try {
                    // Formatting the fields can throw, so the message's own toString is the
                    // fallback and logging never stops the data from being processed.
                    msgInfoStr = String.format("from=%s,id=%s,type=%s,sent_time=%d", msg.getFrom(), msg.getMessageId(), msg.getMessageType(), msg.getSentTime());
                } catch (Exception e) {
                    msgInfoStr = msg.toString();
                }
            }

            RVSLog.logInfo("PushKeep", "PushFcmListenerService onMessageReceived " + msgInfoStr + " large=" + String.valueOf(RVS.isLargeScreen()));
            RVSLog.logServiceMsg("<push>");

            if (msg != null) {
                // Only the data map is passed on, with this service as the context.
                PushKeeper.processData(msg.getData(), this);
            }
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
            RVSLog.logError("PushKeep", "PushFcmListenerService.onMessageReceived except", e);
        }
    }

    @Override
    public void onNewToken(String token) {

        try {
            RVSLog.logInfo("PushKeep", "onTokenRefresh token changed large=" + String.valueOf(RVS.isLargeScreen()));
            RVSLog.logServiceMsg("<newToken>");
            // After a server-side auth failure the token is unregistered instead of being stored.
            if (RVS.userAuthFailedByServer()) {
                PushKeeper.runUnregisterToken(this);
            } else {
                // A null token is stored as an empty string, and this happens before
                // runUpdateToken is called.
                PushKeeper.saveTokenValue(StringEx.strDef(token, ""));
                PushKeeper.runUpdateToken(this, "service.Firebase.newToken");
            }
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
            RVSLog.logError("PushKeep", "PushFcmListenerService.onTokenRefresh except", e);
        }
    }

    @Override
    public void onMessageSent(String msg) {
        // The base handler runs first; any failure while logging afterwards is swallowed.
        super.onMessageSent(msg);
        try {
            String msgMsg = String.format("push_msg_sent>msg=%s", StringEx.strDef(msg, "(no_msg)"));
            RVSLog.logInfo("PushKeep", msgMsg);
            RVSLog.logServiceMsg(msgMsg);
        } catch (Exception e) {
        }
    }

    @Override
    public void onSendError(String msg, Exception e) {
        super.onSendError(msg, e);
        try {
            String msgMsg = String.format("push_msg_send_error>msg=%s;e=%s", StringEx.strDef(msg, "(no_msg)"), e != null ? e.getMessage() : "(no_except)");
            RVSLog.logInfo("PushKeep", msgMsg);
            RVSLog.logServiceMsg(msgMsg);
        } catch (Exception ee) {
        }
    }
}
