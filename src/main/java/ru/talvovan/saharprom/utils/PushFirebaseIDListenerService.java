/*
 * Handles Firebase token refresh and send-result callbacks, logging each one and passing token
 * changes to PushKeeper. It does not override the message-received handler.
 */
package ru.talvovan.saharprom.utils;

import com.google.firebase.messaging.FirebaseMessagingService;

import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;

public class PushFirebaseIDListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageSent(String msg) {
        // The base handler runs first; any failure while logging is swallowed.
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

    @Override
    public void onNewToken(String token) {
        try {
            RVSLog.logInfo("PushKeep", "onTokenRefresh token changed large=" + String.valueOf(RVS.isLargeScreen()));
            RVSLog.logServiceMsg("token refresh");
            RVSLog.logTokenRefreshMsg("token refresh");
            // Unlike the FCM listener, this does not save the token value: a server auth failure
            // unregisters, and otherwise runUpdateToken runs with its own source tag.
            if (RVS.userAuthFailedByServer()) {
                PushKeeper.runUnregisterToken(this);
            } else {
                PushKeeper.runUpdateToken(this, "service.Firebase");
            }
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
            RVSLog.logError("PushKeep", "PushFirebaseIDListenerService.onTokenRefresh except", e);
        }
    }
}
