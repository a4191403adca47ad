/*
 * Covers login and password recovery against the stub server. Both tests share one JVM and static
 * client state, so NAME_ASCENDING ordering runs a_ first, while no login has been saved and the
 * first-start login dialog appears. b_ simulates process restarts with restartProcess and
 * closeScreens: refused and accepted logins, the "Входить автоматически" checkbox deciding whether
 * a restart logs in by itself, and a server-side refusal while the screen is paused. The static
 * helpers count, visibleText and textView read the database and dialog views, and the other test
 * classes reuse them.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.utils.TalvovanUsedWebLinks;

/**
 * Log in (wrong password refused, seeded user reaches the main screen with its data synced, the saved login
 * logs in by itself after a restart when "Входить автоматически" is ticked and asks again when it is not; a login
 * the server refuses while the screen is away is asked for when it comes back, and a recreated screen shows the
 * dialog and logs in) and
 * password recovery from the login dialog. The recovery check runs first: it needs the dialog of a first start,
 * before anything is logged in.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountJobsTest {
    /**
     * Each test gets the stub server through this rule, and the tests ask it for its stored state,
     * such as online flags and spwd values.
     */
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn();

    @Test
    public void a_recoveryLinkOfTheLoginDialogOpensTheRecoveryPage() throws Exception {
        Activity launcher = AppHarness.launch();
        assertTrue(BaseActivity.isLoginDialogVisible());
        // The assertNotSame below proves the dialog now showing belongs to the recreated activity,
        // not to the one that was destroyed.
        launcher.recreate(); // a configuration change while the first start's dialog shows: the new screen shows it
        AppHarness.idle(300);
        assertTrue(BaseActivity.isLoginDialogVisible());
        assertNotSame(launcher, ShadowDialog.getLatestDialog().getOwnerActivity());
        textView(ShadowDialog.getLatestDialog(), "Забыли пароль?").performClick();
        // Robolectric records activities started through the application. The next one must be a
        // VIEW intent for the recovery page, so the link opens a browser and not an activity of
        // the app.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(TalvovanUsedWebLinks.getUrlRestorePwd(), started.getDataString());
        assertTrue("the dialog stays", BaseActivity.isLoginDialogVisible());
        ShadowDialog.getLatestDialog().dismiss();
        // Leaves nothing resumed, so the next test's launch starts as in a new process.
        closeScreens();
    }

    @Test
    public void b_wrongPasswordIsRefusedRightOneLogsInAndTheSavedLoginLogsInAfterRestart() throws Exception {
        // Test a_ already started the app in this JVM, so the client and the RVS singleton are
        // reset to get a first start again.
        restartProcess(); // the first start again (the test above started the app in this JVM)
        Activity first = AppHarness.launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The wrong password must leave the dialog up with the client's own message for
        // ERR_ASYNC_WRONG_PWD and the client offline.
        AppHarness.submitLoginDialog("ivanov", "wrong-password");
        String refused = NClient.getAsyncErrorAsStr(NClient.ERR_ASYNC_WRONG_PWD);
        // visibleText skips EditText fields, so the message can only match a shown label and not
        // the typed input.
        assertTrue("the app's message", AppHarness.waitFor(() -> visibleText(dialog).contains(refused), 20));
        assertTrue(dialog.isShowing());
        assertFalse(NClient.getIsOnline());

        ((CheckBox) textView(dialog, "Входить автоматически")).setChecked(false);
        AppHarness.submitLoginDialog("ivanov", "secret1");
        assertTrue(AppHarness.waitFor(NClient::getIsOnline, 30));
        restartProcess(); // unticked: a restart asks again
        AppHarness.launch();
        assertTrue(BaseActivity.isLoginDialogVisible());
        assertFalse(NClient.getIsOnline());
        ((CheckBox) textView(ShadowDialog.getLatestDialog(), "Входить автоматически")).setChecked(true);
        AppHarness.submitLoginDialog("ivanov", "secret1");
        assertTrue(AppHarness.waitFor(NClient::getIsOnline, 30));
        assertFalse(BaseActivity.isLoginDialogVisible());
        // first was launched from the default launch, and the main contacts screen is the one
        // expected there.
        assertTrue(first instanceof ContactsMainMenuActivity);
        // After login the sync fills three things: user 1002 among the contacts, rows of that user
        // in MSGS, and rows in FORUM_MESSAGES for forum 5804. Each is polled because it arrives
        // asynchronously.
        assertTrue("contacts", AppHarness.waitFor(() -> StandInLoginTest.groupChildren().contains("1002"), 30));
        assertTrue("messages", AppHarness.waitFor(() -> count("SELECT COUNT(*) FROM MSGS WHERE MSG_USER_ID = ?", "1002") > 0, 30));
        assertTrue("channels", AppHarness.waitFor(() -> count("SELECT COUNT(*) FROM FORUM_MESSAGES WHERE FORUM_ID = ?", "5804") > 0, 30));

        // a restart: the client stops, a fresh start runs the app's first-activity start-up with the saved prefs
        restartProcess();
        // restartProcess stopped the client, so nothing is online until the new screen's start-up
        // logs in with the saved prefs.
        assertFalse(NClient.getIsOnline());
        closeScreens();
        // The screen is rebuilt from the first activity's own class and intent, as a system
        // restart would bring it back.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(first.getClass(), first.getIntent()).setup();
        assertTrue("logged in by itself", AppHarness.waitFor(NClient::getIsOnline, 30));
        assertFalse(BaseActivity.isLoginDialogVisible());
        // The automatic login used the saved data of user 1001, and the stub server sees that user
        // online again.
        assertEquals(1001, NClient.currentUserID());
        assertTrue(standIn.server().isOnline(1001));

        // the server refuses the stored login while the screen is under another window (the user's other device
        // logs out everywhere): coming back to the front, the screen asks for the login
        screen.pause();
        // A second raw socket session of the same user sends "offline_all", the status another
        // device sends. The server then refuses the app's stored login, and
        // RVS.userAuthFailedByServer reports it.
        try (AccountStatusJobsTest.RawClient other = new AccountStatusJobsTest.RawClient(1001, standIn.server().spwdFor("ivanov"))) {
            other.sendStatus(1001, "offline_all");
            assertTrue("refused", AppHarness.waitFor(RVS::userAuthFailedByServer, 30));
        }
        // Half a second for the refusal to settle while the screen is still paused; the dialog
        // must appear only once it resumes.
        AppHarness.idle(500);
        screen.resume();
        assertTrue("back in front", AppHarness.waitFor(BaseActivity::isLoginDialogVisible, 10));
        // The dialog's owner is the resumed screen itself, not an earlier activity.
        assertSame(screen.get(), ShadowDialog.getLatestDialog().getOwnerActivity());
        // a configuration change recreates the screen while the dialog shows: the new screen shows it and logs in
        screen.recreate();
        // Time for the recreated activity to restore the dialog before the checks.
        AppHarness.idle(300);
        assertTrue(BaseActivity.isLoginDialogVisible());
        assertSame("the recreated screen's dialog", screen.get(), ShadowDialog.getLatestDialog().getOwnerActivity());
        AppHarness.submitLoginDialog("ivanov", "secret1");
        assertTrue(AppHarness.waitFor(NClient::getIsOnline, 30));
        assertFalse(BaseActivity.isLoginDialogVisible());
    }

    /** What a new process would not have: the running client, its fast reconnect and the app's RVS singleton (initForActivity runs once). */
    static void restartProcess() throws Exception {
        // Stops the client thread and clears its user. Turning allowFastReconnect off means the
        // next login runs a full session instead of resuming the old one.
        NClient.getInstance().stopThreadAndSetUser(null);
        NClient.getInstance().allowFastReconnect = false;
        AppHarness.idle(500);
        // RVS keeps its singleton in a static field named instance. It is cleared by reflection so
        // the next activity runs initForActivity again; setAccessible lets the write go through
        // whatever the field's visibility.
        Field f = RVS.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** The screens launched so far end (paused, stopped, destroyed), as in a process that is gone: none is in front. */
    static void closeScreens() {
        Instrumentation instr = InstrumentationRegistry.getInstrumentation();
        // Only activities in the RESUMED stage are taken down, and each gets pause, stop and
        // destroy in that order, as a dying process's front screen would. Activities already
        // paused or stopped are left as they are.
        for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            instr.callActivityOnPause(a);
            instr.callActivityOnStop(a);
            instr.callActivityOnDestroy(a);
        }
    }

    /**
     * Runs a counting query on the readable database and returns the first column of the first
     * row, or 0 when the cursor has no row.
     */
    static int count(String sql, String... args) {
        try (Cursor c = DB.getReadable().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /**
     * Joins, one per line, the texts of every shown TextView in the dialog's view tree, leaving
     * out EditText so typed logins and passwords never match a message check.
     */
    static String visibleText(Dialog dialog) {
        StringBuilder sb = new StringBuilder();
        List<View> views = new ArrayList<>();
        AppHarness.collect(dialog.getWindow().getDecorView(), views);
        for (View v : views) {
            if (v instanceof TextView && !(v instanceof EditText) && v.isShown()) sb.append(((TextView) v).getText()).append('\n');
        }
        return sb.toString();
    }

    /**
     * Returns the first TextView in tree order whose text equals the given string; contentEquals
     * compares characters, so styled text still matches. A missing text fails the test with an
     * AssertionError instead of giving null.
     */
    static TextView textView(Dialog dialog, String text) {
        List<View> views = new ArrayList<>();
        AppHarness.collect(dialog.getWindow().getDecorView(), views);
        for (View v : views) {
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        }
        throw new AssertionError("no view with text " + text);
    }
}
