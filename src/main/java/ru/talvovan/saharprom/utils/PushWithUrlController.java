/*
 * Handles pushes that carry a url_to link. processData checks the data, then
 * showNotificationForUrl builds the notification, taking its title and text from getTextParam and
 * its tap action from getIntentForUrl. Every path through processData ends with exactly one
 * PushKeeper.sendAnswerForPushWakeLock call, always with false, whether or not a notification was
 * shown.
 */
package ru.talvovan.saharprom.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.Map;

import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;

/**
 * Pushes that carry a link ("url_to"): each one is shown as its own notification, and a tap opens
 * the link inside the application (an inner Talvovan link goes to its screen, any other link to
 * the in-app browser). Sibling of UserMessagesPushController.
 */
public class PushWithUrlController {
    private static final String TAG = "UPUSHC";

    /**
     * The data key that holds the link.
     */
    private static final String URL_TO_PARAM = "url_to";

    /**
     * Notification type whose channel and icons the link notifications use.
     */
    private static final int NOTIFICATION_TYPE_FOR_URL = ApplicationNotificationManager.TALVOVAN_NOTIFICATIONS;

    /**
     * The value of the action is not inspected, only that it is non-null. For example, (null,
     * true) gives false and ("any", true) gives true.
     */
    public static boolean isPushForUrl(String pushAction, boolean hasUrlTo) {
        // Any action qualifies once the push carries a link; user-message pushes are told apart
        // before this check.
        return pushAction != null && hasUrlTo;
    }

    /**
     * Missing data or a missing context still sends the wake-lock answer before returning.
     */
    public static void processData(String messageId, String action, Map<String, String> data, Context context) {
        if (data == null || context == null) {
            PushKeeper.sendAnswerForPushWakeLock(messageId, context, false);
            return;
        }

        // A missing link becomes the empty string, and the value is trimmed, so a link of only
        // spaces is rejected as empty below.
        String url = StringEx.strDef(data.get(URL_TO_PARAM), "").trim();
        RVSLog.logInfo(TAG, String.format("processData msg=%s a=%s url=\"%s\"", StringEx.strDef(messageId, ""), StringEx.strDef(action, ""), url));

        if (url.length() == 0) {
            RVSLog.logWarning(TAG, "processData: empty url_to");
            RVSLog.logServiceMsg("push url: empty url_to");
            PushKeeper.sendAnswerForPushWakeLock(messageId, context, false);
            return;
        }

        // After an auth failure nothing is shown, like for user messages.
        if (!RVS.userAuthFailedByServer()) {
            // A failure while building the notification is logged, so the wake-lock answer after
            // this block is still sent.
            try {
                // The body is looked up under "body", then "message", then "text". The first
                // non-empty value wins.
                showNotificationForUrl(url, getTextParam(data, "title"), getTextParam(data, "body", "message", "text"), context);
            } catch (Exception e) {
                RVSLog.logError(TAG, "processData: notification failed", e);
            }
        }

        PushKeeper.sendAnswerForPushWakeLock(messageId, context, false);
    }

    /**
     * The first non-empty value among the names, in data or notification ("gcm.notification.")
     * form.
     */
    private static String getTextParam(Map<String, String> data, String... names) {
        // For each name, the plain key is tried first and then its notification form from
        // PushKeeper.getParamName(name, true). For example, with no "body" but a notification-form
        // body, that value is returned before "message" is tried.
        for (String name : names) {
            String value = data.get(name);
            if (StringEx.isStringEmpty(value)) {
                value = data.get(PushKeeper.getParamName(name, true));
            }
            if (!StringEx.isStringEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    private static Intent getIntentForUrl(String url, Context context) {
        Intent intent = null;
        // An inner link that names a global section or a single element opens that screen. Any
        // other link opens through getIntentForInnerApplication.
        TalvovanInnerLinksController.TalvovanInnerLinkParamsContainer params = TalvovanInnerLinksController.getTalvovanInnerLinkParams(StringEx.getValidUrlValue(url));
        if (params != null) {
            if (params.isGlobalMenuFragment()) {
                intent = TalvovanInnerLinksRouter.getIntentForLaunchGlobalSection(params.globalSection, context);
            } else if (params.isOneElementFragment()) {
                intent = TalvovanInnerLinksRouter.getIntentForLaunchMinitelSection(url, params.elementSection, params.elementId, params.elementCatId, context);
            }
        }
        if (intent == null) {
            // This fallback also covers inner links that are neither a global section nor a single
            // element.
            intent = TalvovanInnerLinksRouter.getIntentForInnerApplication(context, url);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    private static void showNotificationForUrl(String url, String title, String text, Context context) {
        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nMgr == null) {
            return;
        }

        // An empty title falls back to the application label, and an empty text falls back to the
        // link itself.
        if (StringEx.isStringEmpty(title)) {
            CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
            title = label != null ? label.toString() : "";
        }
        if (StringEx.isStringEmpty(text)) {
            text = url;
        }

        // Any non-negative result from isSilentTime selects the silent channel, or, below Android
        // 8, no sound, vibration or light defaults.
        boolean silent = ApplicationNotificationManager.isSilentTime() >= 0;
        // The same id serves as the notification id and as the PendingIntent request code.
        // Notifications with different ids therefore get separate PendingIntents, and
        // FLAG_UPDATE_CURRENT cannot overwrite another notification's link.
        int notificationId = UserMessagesPushController.getLastNotificationId();

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channels are ensured before the builder refers to one by id.
            NotificationChannelController.ensureAllNotificationChannels(context);
            builder = new NotificationCompat.Builder(context, NotificationChannelController.getNotificationId(NOTIFICATION_TYPE_FOR_URL, silent));
        } else {
            builder = new NotificationCompat.Builder(context);
            // Below Android 8 the builder defaults decide the sound, so a silent notification
            // simply sets none.
            if (!silent) {
                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            }
        }

        // FLAG_IMMUTABLE exists only from Android 6 on, so it is added only there.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, getIntentForUrl(url, context), flags);

        builder.setSmallIcon(ApplicationNotificationManager.getNotificationIconByType(NOTIFICATION_TYPE_FOR_URL, false))
                .setLargeIcon(ApplicationNotificationManager.getNotificationBitmapByType(NOTIFICATION_TYPE_FOR_URL))
                .setColor(Color.parseColor("#6C7496"))
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        // Posting with an id that is already shown replaces that notification.
        nMgr.notify(notificationId, builder.build());
        RVSLog.logServiceMsg(String.format("push url notification id=%d", notificationId));
    }
}
