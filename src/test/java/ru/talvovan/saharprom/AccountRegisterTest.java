/*
 * Registers a new user through the native form, starting from the login dialog after a seeded user
 * has logged out from this device. The e-mail step must reveal the form. The region, district and
 * city spinners fill one after another from the server, and a password the server rejects shows
 * its message under the password field without creating an account. Once the form succeeds,
 * assertScreenEndsAndNewAccountLogsIn checks that the screen ended with RESULT_OK, passes that
 * result back to the launcher, and expects the new id to be logged in. The company test and others
 * reuse that helper.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.stub.StubServer;

/**
 * Register with the native form: the e-mail check, the region / district / city lists from the stand-in,
 * a field the stand-in rejects shown under that field, then the new account stored by the stand-in logs in
 * from the login dialog it returns to. Run after a seeded user's exit from this device, whose id the client keeps:
 * the new account still logs in at once, as in a fresh process.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountRegisterTest {
    /**
     * The stub server supplies the location lists and is queried for the stored account's id.
     */
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn();

    @Test
    public void nativeFormCreatesAnAccountThatLogsIn() throws Exception {
        // after ivanov's exit from this device the client keeps his id; the launcher again asks for a login
        BaseActivity hub = (BaseActivity) AppHarness.launchAndLogIn("ivanov", "secret1");
        // The logout leaves the client holding the previous user's id, which the new account must
        // not be confused with.
        AccountLogoutTest.exitThisDevice(hub);
        assertTrue(AppHarness.waitFor(() -> !NClient.getIsOnline(), 10));
        Activity launcher = AppHarness.launch();
        assertTrue(AppHarness.waitFor(BaseActivity::isLoginDialogVisible, 10));
        // Clears earlier recorded starts so the next read returns the activity started by the
        // "Регистрация" link.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        AccountJobsTest.textView(ShadowDialog.getLatestDialog(), "Регистрация").performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RegisterUserActivity.class.getName(), started.getComponent().getClassName());
        // Built from the recorded intent so the registration screen gets whatever extras the
        // dialog put on it.
        RegisterUserActivity reg = Robolectric.buildActivity(RegisterUserActivity.class, started).setup().get();

        // step 1: an e-mail the server does not know leads to the form
        ((EditText) reg.findViewById(R.id.registrationEmailEditText)).setText("kuznetsov@saharprom.example");
        // Only an e-mail unknown to the server moves on to the form; the form's scroll view
        // becomes visible and echoes the address.
        reg.findViewById(R.id.registrationEmailNextBtn).performClick();
        assertTrue(AppHarness.waitFor(() -> reg.findViewById(R.id.registrationScrollView).getVisibility() == View.VISIBLE, 20));
        assertEquals("kuznetsov@saharprom.example", text(reg, R.id.registrationEmailValue));

        // the lists: Russia is preselected, its regions come from the server, then districts and cities
        Spinner regions = reg.findViewById(R.id.registrationRegionSpinner);
        // Each list is filled only after the one above it has a selection, so each wait follows
        // the previous setSelection.
        assertTrue("regions", AppHarness.waitFor(() -> indexOf(regions, "Воронежская область") >= 0, 20));
        regions.setSelection(indexOf(regions, "Воронежская область"));
        Spinner parts = reg.findViewById(R.id.registrationProvinceSpinner);
        assertTrue("districts", AppHarness.waitFor(() -> indexOf(parts, "Рамонский район") >= 0, 20));
        parts.setSelection(indexOf(parts, "Рамонский район"));
        Spinner cities = reg.findViewById(R.id.registrationCitySpinner);
        assertTrue("cities", AppHarness.waitFor(() -> indexOf(cities, "Рамонь") >= 0, 20));
        // The city list holds only cities of the chosen district, so a city from elsewhere must be
        // absent.
        assertTrue(indexOf(cities, "Лиски") < 0);
        cities.setSelection(indexOf(cities, "Рамонь"));
        // Time for the city selection to be handled before the text fields are filled.
        AppHarness.idle(200);

        ((EditText) reg.findViewById(R.id.registrationFirstNameValue)).setText("Николай");
        ((EditText) reg.findViewById(R.id.registrationLastNameValue)).setText("Кузнецов");
        ((EditText) reg.findViewById(R.id.registrationPasswordlValue)).setText("short");
        ((EditText) reg.findViewById(R.id.registrationRepeatPasswordValue)).setText("short");
        ((CheckBox) reg.findViewById(R.id.registrationConfidenceCheckBox)).setChecked(true);

        // a password the server rejects: its message under the password field, no account
        reg.findViewById(R.id.registrationBtn).performClick();
        // Both password fields match and the consent box is ticked, so the only reason left for
        // rejection is the server's password rule. Its message must be shown and no account
        // stored.
        assertTrue(AppHarness.waitFor(() -> !text(reg, R.id.registrationWrongPasswordText).isEmpty(), 20));
        assertTrue(reg.findViewById(R.id.registrationWrongPasswordText).isShown());
        assertEquals(0, standIn.server().userIdFor("kuznetsov@saharprom.example"));

        ((EditText) reg.findViewById(R.id.registrationPasswordlValue)).setText("kuznetsov_77");
        ((EditText) reg.findViewById(R.id.registrationRepeatPasswordValue)).setText("kuznetsov_77");
        // Same form with a longer password; everything else is unchanged from the refused submit.
        reg.findViewById(R.id.registrationBtn).performClick();
        assertScreenEndsAndNewAccountLogsIn(standIn.server(), launcher, started, reg, "kuznetsov@saharprom.example", 20);
    }

    /**
     * The registration screen ends with the account stored by the stand-in, and back at the login dialog (the
     * launcher gets the screen's result) the new account logs in; its id.
     */
    static int assertScreenEndsAndNewAccountLogsIn(StubServer server, Activity launcher, Intent started, Activity screen,
            String email, int endSeconds) throws Exception {
        // Waits for the screen to finish and requires RESULT_OK. The new account's id must exceed
        // 1002, the highest of the seeded users 1001 and 1002. The screen's result intent is then
        // delivered to the launcher as the result for the intent that started it, and that result
        // is what makes the login dialog log in. The method returns the new id after checking it
        // is the client's current user.
        assertTrue("the screen ends", AppHarness.waitFor(screen::isFinishing, endSeconds));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        int id = server.userIdFor(email);
        assertTrue("the stand-in stores the account", id > 1002);

        shadowOf(launcher).receiveResult(started, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertTrue("the new account logs in", AppHarness.waitFor(NClient::getIsOnline, 30));
        assertEquals(id, NClient.currentUserID());
        return id;
    }

    /**
     * Text of a TextView as a plain String.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Same lookup as in the organisation test: -1 while there is no adapter or no matching
     * caption, so it doubles as a poll condition.
     */
    private static int indexOf(Spinner s, String caption) {
        if (s.getAdapter() == null) return -1;
        for (int i = 0; i < s.getAdapter().getCount(); i++) {
            if (caption.equals(String.valueOf(s.getAdapter().getItem(i)))) return i;
        }
        return -1;
    }
}
