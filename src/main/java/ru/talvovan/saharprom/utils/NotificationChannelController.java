/*
 * Creates the notification channels used on Android 8 and later, and maps each notification type
 * to the id of its channel. getNotificationId builds an id from a fixed prefix, a per-type base
 * from getChannelBaseId and a sound or silent suffix. ensureAllNotificationChannels walks
 * CHANNEL_TYPES and, through createChannelIfNeeded, registers the sounding and the silent channel
 * of each type under exactly those ids. A notification built with an id from getNotificationId
 * only lands on a configured channel once ensureAllNotificationChannels has run at least once.
 */
package ru.talvovan.saharprom.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

/**
 * Notification channels of the application (Android 8+). Every notification type has two
 * channels: one with sound, vibration and light for new events, and a silent one for updates of
 * an already shown notification (on Android 8+ the channel, not the builder, decides the sound).
 */
public class NotificationChannelController {

    private static final String TAG = "NCHC";

    /**
     * Ids have the form prefix + base + suffix, for example "talvovan_messages_sound". Renaming
     * any of these parts creates new channels on the next call, and nothing here removes the old
     * ones.
     */
    private static final String CHANNEL_PREFIX = "talvovan_";
    private static final String SOUND_SUFFIX = "_sound";
    private static final String SILENT_SUFFIX = "_silent";

    /**
     * Notification types that get their pair of channels.
     */
    private static final int[] CHANNEL_TYPES = {
            ApplicationNotificationManager.MESSAGES_FROM_USER,
            ApplicationNotificationManager.IMPORTANT_MESSAGES_IN_FORUM,
            ApplicationNotificationManager.MARK_REMINDERS_EXPIRED,
            ApplicationNotificationManager.TALVOVAN_NOTIFICATIONS,
            ApplicationNotificationManager.APPLICATION_EVENTS,
            ApplicationNotificationManager.BOOT_NEEDED,
            ApplicationNotificationManager.NOTE_REMINDERS_EXPIRED,
            ApplicationNotificationManager.ALL_NOTIFICATIONS
    };

    /**
     * MESSAGES_FROM_USER and MESSAGES_FROM_USER_PUSH share the base "messages", so both kinds of
     * message use the same pair of channels. Any type without a case, including ALL_NOTIFICATIONS
     * from CHANNEL_TYPES, gets "other". Keep these cases in step with getChannelName.
     */
    private static String getChannelBaseId(int notificationType) {
        switch (notificationType) {
            case ApplicationNotificationManager.MESSAGES_FROM_USER:
            case ApplicationNotificationManager.MESSAGES_FROM_USER_PUSH:
                return "messages";
            case ApplicationNotificationManager.IMPORTANT_MESSAGES_IN_FORUM:
                return "important_forum";
            case ApplicationNotificationManager.MARK_REMINDERS_EXPIRED:
                return "mark_alarm";
            case ApplicationNotificationManager.TALVOVAN_NOTIFICATIONS:
                return "talvovan";
            case ApplicationNotificationManager.APPLICATION_EVENTS:
                return "app_event";
            case ApplicationNotificationManager.BOOT_NEEDED:
                return "boot";
            case ApplicationNotificationManager.NOTE_REMINDERS_EXPIRED:
                return "note_alarm";
            default:
                return "other";
        }
    }

    /**
     * These are the names the user sees in the system settings. They are only applied when a
     * channel is first created, so changing one here does not rename a channel that already
     * exists.
     */
    private static String getChannelName(int notificationType) {
        switch (notificationType) {
            case ApplicationNotificationManager.MESSAGES_FROM_USER:
            case ApplicationNotificationManager.MESSAGES_FROM_USER_PUSH:
                return "Сообщения";
            case ApplicationNotificationManager.IMPORTANT_MESSAGES_IN_FORUM:
                return "Важные сообщения в лентах";
            case ApplicationNotificationManager.MARK_REMINDERS_EXPIRED:
                return "Напоминания по отметкам";
            case ApplicationNotificationManager.TALVOVAN_NOTIFICATIONS:
                return "Уведомления";
            case ApplicationNotificationManager.APPLICATION_EVENTS:
                return "События приложения";
            case ApplicationNotificationManager.BOOT_NEEDED:
                return "Запуск приложения";
            case ApplicationNotificationManager.NOTE_REMINDERS_EXPIRED:
                return "Напоминания по заметкам";
            default:
                return "Прочее";
        }
    }

    /**
     * Channel id to use for a notification of the type.
     *
     * @param silent true when the notification must not sound (an update, not a new event)
     */
    public static String getNotificationId(int notificationType, boolean silent) {
        // This is plain string building and works on every API level. For example,
        // (MESSAGES_FROM_USER, true) gives "talvovan_messages_silent" and (BOOT_NEEDED, false)
        // gives "talvovan_boot_sound".
        return CHANNEL_PREFIX + getChannelBaseId(notificationType) + (silent ? SILENT_SUFFIX : SOUND_SUFFIX);
    }

    /**
     * Creates every channel; existing channels are left as they are (the user may have changed
     * them), so calling this again is harmless.
     */
    public static void ensureAllNotificationChannels(Context context) {
        // Below Android 8 there are no channels, and a null context is ignored without logging.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context == null) {
            return;
        }
        // The catch wraps the whole loop, so one failed creation stops the channels after it but
        // never reaches the caller.
        try {
            NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nMgr == null) {
                RVSLog.logWarning(TAG, "ensureAllNotificationChannels: no NotificationManager");
                return;
            }
            // Every type gets both variants. Types that share a base id resolve to the same ids,
            // so their second pass finds the channels already there and skips them.
            for (int type : CHANNEL_TYPES) {
                createChannelIfNeeded(nMgr, type, false);
                createChannelIfNeeded(nMgr, type, true);
            }
        } catch (Exception e) {
            RVSLog.logError(TAG, "ensureAllNotificationChannels", e);
        }
    }

    /**
     * The SDK check is repeated here so the NotificationChannel API stays guarded even when this
     * is called from somewhere else.
     */
    private static void createChannelIfNeeded(NotificationManager nMgr, int notificationType, boolean silent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        String id = getNotificationId(notificationType, silent);
        // An existing channel is never touched, which keeps any importance, sound or vibration the
        // user has set for it.
        if (nMgr.getNotificationChannel(id) != null) {
            return;
        }

        // The suffix on the silent variant lets the user tell the two channels of a type apart in
        // the settings.
        String name = getChannelName(notificationType) + (silent ? " (без звука)" : "");
        // The importance decides the behaviour on Android 8 and later: HIGH sounds and may pop up,
        // while LOW shows the notification quietly.
        NotificationChannel channel = new NotificationChannel(id, name,
                silent ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_HIGH);
        if (silent) {
            // The sound has to be set to null explicitly, because a newly created channel
            // otherwise gets the default sound.
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.enableLights(false);
        } else {
            // Default sound stays as created; vibration and light as the pre-O DEFAULT_* flags.
            channel.enableVibration(true);
            channel.enableLights(true);
            channel.setLightColor(Color.parseColor("#6C7496"));
        }
        // Only the BOOT_NEEDED channels show no badge on the launcher icon.
        channel.setShowBadge(notificationType != ApplicationNotificationManager.BOOT_NEEDED);
        nMgr.createNotificationChannel(channel);
        RVSLog.logInfo(TAG, "channel created: " + id);
    }
}
