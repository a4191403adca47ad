package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.talvovan.stub.StubServer;

/** J41: a private message pushed while the app is in the background raises the app's notification; silent hours hold it back; its tap opens the chat. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsBackgroundTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startStandIn();
    }

    @After
    public void tearDown() throws Exception {
        AppHarness.stopStandIn();
    }

    /** The posted notification whose title or text holds the string, or null. */
    private static Notification shown(String s) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (String.valueOf(n.extras).contains(s)) return n;
        }
        return null;
    }

    @Test
    public void backgroundMessageIsNotifiedUnlessSilentAndItsTapOpensTheChat() throws Exception {
        Activity main = AppHarness.launchAndLogIn("ivanov", "secret1");
        assertTrue(AppHarness.waitFor(() -> shown("Сообщение от Пётр Петров") != null, 20));
        // the app goes to the background
        android.app.Instrumentation in = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(main);
        in.callActivityOnStop(main);
        AppHarness.idle(300);

        // petrov writes: the stand-in pushes it, the notification now tells of his new messages
        server.sendMessage(1002, 1001, "Совещание переносится на пятницу");
        assertTrue(AppHarness.waitFor(() -> shown("Новые сообщения от Пётр Петров") != null, 20));
        assertTrue(ChatTestSupport.dbTexts(1002).contains("Совещание переносится на пятницу"));
        Notification n = shown("Новые сообщения от Пётр Петров");

        // silent hours on, all day (equal bounds), through the settings screen
        ActivityController<ApplicationSettingsActivity> sc = Robolectric.buildActivity(ApplicationSettingsActivity.class).setup();
        ApplicationSettingsActivity settings = sc.get();
        ((CheckBox) settings.findViewById(R.id.appSettingSilentModeCheckBox)).performClick();
        for (int id : new int[]{R.id.appSettingsSilentModeStart, R.id.appSettingsSilentModeEnd}) {
            settings.findViewById(id).performClick();
            TimePickerDialog tp = (TimePickerDialog) ShadowDialog.getLatestDialog();
            tp.updateTime(12, 0);
            tp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHarness.idle(50);
        }
        sc.pause().stop().destroy();

        // the next message reaches the app, but the notification is not posted again
        server.sendMessage(1002, 1001, "И возьмите отчёт");
        assertTrue(AppHarness.waitFor(() -> ChatTestSupport.dbTexts(1002).contains("И возьмите отчёт"), 20));
        AppHarness.idle(1500);
        assertTrue(shown("Новые сообщения от Пётр Петров") == n);

        // a tap on the shown notification opens the chat with petrov (as the code routes it)
        assertNotNull(n.contentIntent);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        Activity target = Robolectric.buildActivity(Class.forName(tap.getComponent().getClassName()).asSubclass(Activity.class), tap).setup().get();
        AppHarness.idle(1000);
        StringBuilder path = new StringBuilder(target.getClass().getSimpleName());
        for (int i = 0; i < 3 && !(target instanceof OtherUserActivity); i++) {
            Activity next = PagesSupport.startNext(target);
            if (next == null) break;
            target = next;
            path.append(" > ").append(target.getClass().getSimpleName());
        }
        assertTrue(path.toString(), target instanceof OtherUserActivity);
        assertEquals(1002, ((OtherUserActivity) target).otherUserId);
        assertFalse(target.isFinishing());
    }
}
