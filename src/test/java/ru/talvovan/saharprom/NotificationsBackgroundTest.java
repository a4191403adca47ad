/*
 * Runs the app against a StubServer started before and stopped after each test. It checks the tray
 * notifications and the launcher badge as the server pushes events while the app is stopped. Badge
 * counts come from the newest broadcast of BADGE_ACTION, and setUp registers a receiver for that
 * action so the package manager resolves it. Every check polls with the long WAIT and, on failure,
 * reports tray slots 1 and 4 and the badge. drainNotificationThread is used where the test must
 * prove that something did not happen, since polling cannot show an absence.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.talvovan.saharprom.utils.ApplicationNotificationManager;
import ru.talvovan.saharprom.utils.OneThread;
import ru.talvovan.stub.StubServer;

/**
 * With the app in the background, the stand-in's pushes (petrov's message, a platform notification) raise the
 * app's notifications and each tap opens its screen; an important channel post is counted on the launcher badge;
 * silent hours hold a new notification back while the badge still follows the count of new events.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsBackgroundTest {
    /** Generous: the full suite runs several JVMs at once. */
    private static final int WAIT = 60;
    /**
     * The broadcast action the app's badge updates are read from, with the count in the
     * "badge_count" extra.
     */
    private static final String BADGE_ACTION = "android.intent.action.BADGE_COUNT_UPDATE";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // the device's launcher takes badge counts (ShortcutBadger's default broadcast)
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        launcher.activityInfo.name = "com.example.launcher.BadgeReceiver";
        // Without a resolvable receiver for this action there would be no badge broadcasts to
        // read.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(BADGE_ACTION), launcher);
        // The server is kept so the test can push messages, channel posts and platform
        // notifications.
        server = AppHarness.startStandIn();
    }

    @After
    public void tearDown() throws Exception {
        // Stopping the server after each test lets the next one start it fresh.
        AppHarness.stopStandIn();
    }

    private static NotificationManager nm() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The app's posted notification of the type (its tray slot is the type number), or null. */
    private static Notification shown(int type) {
        try {
            // The notification id is the type number. The app's thread may change Robolectric's
            // list while it is read. The exception is treated as not posted yet, and the enclosing
            // poll retries.
            return shadowOf(nm()).getNotification(type);
        } catch (RuntimeException concurrentlyChanged) {
            return null;
        }
    }

    private static String text(Notification n) {
        // A null notification gives "", so contains checks fail quietly instead of throwing.
        return n == null ? "" : n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** The count of the last badge broadcast, or -1. */
    private static int badge() {
        List<Intent> sent;
        try {
            // The broadcast list is copied before the walk for the same reason as in shown, and a
            // failed copy counts as no badge yet.
            sent = new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
        } catch (RuntimeException concurrentlyChanged) {
            return -1;
        }
        // Walking backwards makes the newest badge broadcast win. A missing extra also gives -1.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (BADGE_ACTION.equals(sent.get(i).getAction())) return sent.get(i).getIntExtra("badge_count", -1);
        }
        return -1;
    }

    /** Waits until the app's task thread has run what is queued now and the tasks those queue in turn (3 deep). */
    private static void drainNotificationThread() throws InterruptedException {
        // Three marker rounds: work queued by a task that ran before round n's marker sits ahead
        // of round n+1's marker, so chains three levels deep have run when the loop ends.
        for (int i = 0; i < 3; i++) {
            boolean[] done = {false};
            OneThread.addTask(() -> done[0] = true);
            assertTrue(AppHarness.waitFor(() -> done[0], WAIT));
        }
    }

    /** Starts the screen the notification's tap leads to, following the screens it starts on the way. */
    private static Activity tap(Notification n, Class<? extends Activity> wanted) throws Exception {
        assertNotNull(n.contentIntent);
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        // The class to build is taken from the component of the saved tap intent. Up to three
        // startNext hops are then followed until the wanted screen appears or nothing more starts.
        // The path is recorded, for example "A > B", and used as the failure message.
        Activity target = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        AppHarness.idle(500);
        StringBuilder path = new StringBuilder(target.getClass().getSimpleName());
        for (int i = 0; i < 3 && !wanted.isInstance(target); i++) {
            Activity next = PagesSupport.startNext(target);
            if (next == null) break;
            target = next;
            path.append(" > ").append(target.getClass().getSimpleName());
        }
        assertTrue(path.toString(), wanted.isInstance(target));
        return target;
    }

    private static void check(String what, BooleanSupplier condition) throws InterruptedException {
        boolean held = AppHarness.waitFor(condition, WAIT);
        // On timeout the message shows both tray slots and the badge, so a failure shows the state
        // the app actually reached.
        assertTrue(what + "; tray 1: " + text(shown(1)) + ", 4: " + text(shown(4)) + "; badge " + badge(), held);
    }

    @Test
    public void pushesInBackgroundAreNotifiedUnlessSilentTheirTapsOpenTheirScreensAndTheBadgeFollows() throws Exception {
        Activity main = AppHarness.launchAndLogIn("ivanov", "secret1");
        check("online", ru.talvovan.saharprom.network.NClient::getIsOnline);
        // at login: petrov's unread message is in the tray and on the badge (the title names him only when his
        // catalog entry came in before the message; the next notification below must name him)
        check("seeded message", () -> text(shown(1)).contains("Добрый день! Отчёт готов."));
        // One seeded unread message gives a badge of 1.
        check("badge of the seeded message", () -> badge() == 1);

        // the app starts again (a new process after the phone's restart: the tray is empty) with that message, the
        // oldest and only unread one, still unread in its database: at start the tray tells of it again
        AccountJobsTest.restartProcess();
        AccountJobsTest.closeScreens();
        // Clearing the tray matches the empty tray of a new process. The next check then proves
        // that the notification is raised again at start.
        ApplicationNotificationManager.removeAllNotifications();
        main = AppHarness.launch();
        check("online again", ru.talvovan.saharprom.network.NClient::getIsOnline);
        check("unread message at start", () -> text(shown(1)).contains("Добрый день! Отчёт готов."));

        // the app goes to the background
        android.app.Instrumentation in = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // Pausing and stopping through Instrumentation puts the main screen in the background
        // without destroying it.
        in.callActivityOnPause(main);
        in.callActivityOnStop(main);
        AppHarness.idle(300);

        // petrov writes: the stand-in pushes it, the tray tells of his new messages
        server.sendMessage(1002, 1001, "Совещание переносится на пятницу");
        check("pushed message", () -> text(shown(1)).contains("Новые сообщения от Пётр Петров"));
        // The badge of 2 is the seeded message plus the pushed one.
        check("badge of two messages", () -> badge() == 2);

        // petrov posts an important notice to the channel ivanov follows: it counts as a new event, yet the tray
        // gets no item (the code leaves that notification type unsupported)
        server.postToChannel(1002, 5804, "Проверка склада", "Завтра в 9:00 всем быть на складе", true);
        // The rise of the new-events count to 3 is the positive sign the post arrived. The drain
        // then lets any notification work finish, so the null check below proves absence.
        check("post counted", () -> ApplicationNotificationManager.getAllNewEventsCount() == 3);
        drainNotificationThread();
        assertNull(shown(ApplicationNotificationManager.IMPORTANT_MESSAGES_IN_FORUM));

        // the platform sends ivanov an important notification: the tray shows it, the badge counts it and the post
        server.notifyUser(1001, "Дирекция", "Срочно: инвентаризация", 7);
        check("platform notification", () -> text(shown(4)).contains("Есть важные уведомления"));
        // The badge of 4 covers two messages, the post and the platform notification.
        check("badge with the post and the notification", () -> badge() == 4);

        // silent hours on, all day (equal bounds), through the settings screen
        ActivityController<ApplicationSettingsActivity> sc = Robolectric.buildActivity(ApplicationSettingsActivity.class).setup();
        ApplicationSettingsActivity settings = sc.get();
        ((CheckBox) settings.findViewById(R.id.appSettingSilentModeCheckBox)).performClick();
        // Both bounds are set to 12, which makes silent hours cover the whole day.
        SettingsJobsTest.setSilentModeBounds(settings, 12);
        sc.pause().stop().destroy();

        // the next message is counted, but its notification is held back: the tray keeps the earlier one
        Notification messages = shown(1);
        server.sendMessage(1002, 1001, "И возьмите отчёт");
        check("badge of the held-back message", () -> badge() == 5);
        // The type-1 count of 3 covers the seeded message and the two pushed ones.
        check("message notice counted", () -> ApplicationNotificationManager.getActualNotificationsCountByNotificationType(1) == 3);
        drainNotificationThread();
        assertSame(messages, shown(1));

        // a tap on the messages notification opens the chat with petrov
        OtherUserActivity chat = (OtherUserActivity) tap(messages, OtherUserActivity.class);
        // The chat opened from the tap is with user 1002, the sender of the pushed messages.
        assertEquals(1002, chat.otherUserId);
        // a tap on the platform notification opens the notifications screen
        tap(shown(4), TalvovanNotificationsActivity.class);
    }
}
