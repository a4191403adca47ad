/*
 * Drives three screens in Robolectric and checks that what the user does on them is stored and
 * then changes other parts of the app. The settings test changes five options through the screen's
 * own views and tears the screen down. It then reads the stored options and opens a second
 * settings screen, the reminder dialog and the main screen to see each option act. The font test
 * raises sizes, confirms on back and reads them through FontAdjustmentRepresentationController,
 * also after dropAllSettings. The about test replaces the remote config defaults between two
 * screens and follows the intents that the upgrade and technical-info views start.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import ru.talvovan.saharprom.controllers.ApplicationSettingsRepresentationController;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.utils.ApplicationNotificationManager;
import ru.talvovan.saharprom.utils.GlobalOptionsController;
import ru.talvovan.saharprom.utils.ReminderDateTimePickDialog;

/** Settings, font sizes, about: screens opened by their intents, offline. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Name of the settings store, passed as the first argument to GlobalOptionsController wherever
     * the test reads what the settings screen saved.
     */
    private static final String PREFS = ApplicationSettingsRepresentationController.APPLICATION_SETTINGS_PREFS_NAME;

    @Test
    public void settingsChoicesAreKeptAndTakeEffect() throws Exception {
        ActivityController<ApplicationSettingsActivity> c = Robolectric.buildActivity(ApplicationSettingsActivity.class).setup();
        ApplicationSettingsActivity a = c.get();
        AppHarness.idle(200);

        // start tab: the channels tab
        Spinner startTab = a.findViewById(R.id.appSettingsStartPageSpinner);
        // The adapter holds the tab codes themselves, so the test finds the position by equality
        // instead of a fixed index; it stays -1 when the code is missing, and the assertion below
        // then fails.
        int forums = -1;
        for (int i = 0; i < startTab.getCount(); i++) {
            if ("forums_fragment_code".equals(startTab.getItemAtPosition(i))) forums = i;
        }
        assertTrue(forums >= 0);
        startTab.setSelection(forums);

        // silent hours: on, from 12:00 to 12:00 (equal bounds silence the whole day)
        CheckBox silent = a.findViewById(R.id.appSettingSilentModeCheckBox);
        assertFalse(silent.isChecked());
        // The box starts unchecked, so one click turns silent hours on; the bounds are set after
        // it through the pickers.
        silent.performClick();
        setSilentModeBounds(a, 12);
        assertEquals("12:00", ((TextView) a.findViewById(R.id.appSettingsSilentModeStart)).getText().toString());

        // "dialog before a report": shown by default, turned off
        CheckBox report = a.findViewById(R.id.appSettingsShowReportDialogCheckBox);
        assertTrue(report.isChecked());
        // One click flips the checked default to off; the reopened screen later expects it
        // unchecked.
        report.performClick();

        // next-day reminder time: 10:30 (position 21 of the half-hour list)
        Spinner remind = a.findViewById(R.id.appSettingsStartTimeSpinner);
        assertEquals("09:00", remind.getSelectedItem());
        // The list steps by 30 minutes, so 10:30 lies 21 steps from 00:00: 10 hours give 20 steps
        // and the half hour gives one more.
        remind.setSelection(21);

        // home page: "use a home page", the flavour's app page (initOptions hides the block; its views still act)
        CheckBox home = a.findViewById(R.id.appSettingsHomePageCheckBox);
        assertEquals(MarketAppInfo.INI_HOMEPAGE_APPLICATION_VALUE, ((Spinner) a.findViewById(R.id.appSettingsHomePageSpinner)).getSelectedItem());
        assertFalse(home.isChecked());
        // Checked here from its default of off; the reopened screen and both MarketAppInfo home
        // page flags are later expected to reflect it.
        home.performClick();
        AppHarness.idle(100);
        // no admin start page settings of the app (offline): the start page block offers no editor
        assertFalse(a.findViewById(R.id.appSettingsEditAdminStartpageText).isShown());
        // The stored options are read only after the screen has gone through pause, stop and
        // destroy, so whichever of those steps writes the choices has run before the checks.
        c.pause().stop().destroy();

        // kept
        assertEquals("forums_fragment_code", GlobalOptionsController.getOptionStringValue(PREFS,
                ContactsMainMenuActivity.START_TAB_INI_ENTRY, "", true));
        // Both parts of the 10:30 choice are stored as separate ints; -1 as the fallback makes a
        // missing entry fail the check.
        assertEquals(10, GlobalOptionsController.getOptionIntValue(PREFS, "reminder_start_hour", -1, true));
        assertEquals(30, GlobalOptionsController.getOptionIntValue(PREFS, "reminder_start_minute", -1, true));
        // A new screen reads its state back from the stored options, which shows the choices
        // outlived the first screen.
        ApplicationSettingsActivity again = Robolectric.buildActivity(ApplicationSettingsActivity.class).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.appSettingSilentModeCheckBox)).isChecked());
        assertEquals("10:30", ((Spinner) again.findViewById(R.id.appSettingsStartTimeSpinner)).getSelectedItem());
        assertFalse(((CheckBox) again.findViewById(R.id.appSettingsShowReportDialogCheckBox)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.appSettingsHomePageCheckBox)).isChecked());
        assertTrue(MarketAppInfo.needToShowApplicationHomePage() && MarketAppInfo.needToShowHomePageTab());
        // The report-dialog choice is read from BaseActivity's own section rather than the
        // settings store, and the fallback true makes a missing entry fail this check.
        assertFalse(GlobalOptionsController.getOptionBooleanValue(BaseActivity.REPORT_DIALOG_INI_SECTION,
                BaseActivity.REPORT_DIALOG_INI_SHOW, true, false));

        // silent hours take effect: notifications are silenced now
        assertTrue(ApplicationNotificationManager.isSilentTime() >= 0);

        // next-day reminder time takes effect: "Завтра" in the reminder dialog is tomorrow at 10:30
        final int[] chosen = {0};
        // The callback gets the chosen moment in seconds; the one-element array is needed because
        // a lambda can only capture an effectively final local.
        ReminderDateTimePickDialog.showDialogForReminderDateTimePick(again, 0, (code, value) -> chosen[0] = value);
        AlertDialog remDlg = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking position 7 picks the tomorrow entry; no idle follows, so the test relies on the
        // callback having run during the click, or chosen would still be 0.
        remDlg.getListView().performItemClick(null, 7, 7);
        Calendar cal = Calendar.getInstance();
        // The seconds are widened to long before being multiplied by 1000, so the millisecond
        // value cannot overflow int.
        cal.setTimeInMillis(chosen[0] * 1000L);
        // Tomorrow is computed from the clock at check time, and only the day of year, hour and
        // minute are compared.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), cal.get(Calendar.DAY_OF_YEAR));
        assertEquals(10, cal.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, cal.get(Calendar.MINUTE));

        // start tab takes effect: the main screen opens on the channels tab
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        AppHarness.idle(300);
        assertTrue(main.isFragmentNowVisible("forums_fragment_code"));
    }

    @Test
    public void fontSizesAreConfirmedOnBackAndShownByTheScreens() throws Exception {
        // The current sizes are read first because the test works only with offsets from whatever
        // sizes are stored.
        float before = FontAdjustmentRepresentationController.getMessagesTextSPSize();
        float spacingBefore = FontAdjustmentRepresentationController.getMessagesLineSpacingSPSize();
        Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), FontAdjustmentActivity.class);
        // The same intent, with this type extra, opens the second screen further down.
        i.putExtra("font_adjustment_type", 1);
        ActivityController<FontAdjustmentActivity> c = Robolectric.buildActivity(FontAdjustmentActivity.class, i).setup();
        FontAdjustmentActivity a = c.get();
        a.findViewById(R.id.fontAdjustMessagesTextSizeIncBtn).performClick();
        a.findViewById(R.id.fontAdjustMessagesTextSizeIncBtn).performClick();
        a.findViewById(R.id.fontAdjustMessagesLineSpacingSizeIncBtn).performClick();
        // Two clicks raise the size by 2, and the field shows the float as text: a size of 14.0
        // before would read 16.0.
        assertEquals(String.valueOf(before + 2), ((EditText) a.findViewById(R.id.fontAdjustMessagesTextSizeValue)).getText().toString());
        // the sample message shows the new size before it is saved
        TextView sample = a.findViewById(R.id.fontAdjustMessagesText);
        // Taken before saving, so the later comparison with a fresh screen shows that the preview
        // already used the new size.
        float px = sample.getTextSize();

        // Going back with unsaved changes asks a question instead of finishing at once; the latest
        // dialog is that question.
        a.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Сохранить изменения шрифта?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // The positive answer saves and closes the screen, which isFinishing confirms once
        // AppHarness.idle has run.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle(50);
        assertTrue(a.isFinishing());

        assertEquals(before + 2, FontAdjustmentRepresentationController.getMessagesTextSPSize(), 0.001);
        // The single spacing click adds exactly 1.
        assertEquals(spacingBefore + 1, FontAdjustmentRepresentationController.getMessagesLineSpacingSPSize(), 0.001);
        // kept across a reload from the stored options
        FontAdjustmentRepresentationController.dropAllSettings();
        assertEquals(before + 2, FontAdjustmentRepresentationController.getMessagesTextSPSize(), 0.001);

        // a fresh screen shows the saved size; "Нет" leaves it as it was
        FontAdjustmentActivity b = Robolectric.buildActivity(FontAdjustmentActivity.class, i).setup().get();
        assertEquals(String.valueOf(before + 2), ((EditText) b.findViewById(R.id.fontAdjustMessagesTextSizeValue)).getText().toString());
        // The pixel size is compared, with a half-pixel tolerance, against the preview size taken
        // before saving.
        assertEquals(px, ((TextView) b.findViewById(R.id.fontAdjustMessagesText)).getTextSize(), 0.5);
        b.findViewById(R.id.fontAdjustMessagesTextSizeDecBtn).performClick();
        b.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHarness.idle(50);
        // The decrease made on screen b is dropped because the negative button was chosen, so the
        // stored size stays 2 above the start.
        assertEquals(before + 2, FontAdjustmentRepresentationController.getMessagesTextSPSize(), 0.001);
    }

    @Test
    public void aboutShowsVersionAndOffersTheStoreOnlyForANewerRemoteVersion() throws Exception {
        AboutApplicationActivity a = Robolectric.buildActivity(AboutApplicationActivity.class).setup().get();
        AppHarness.idle(200);
        // The exact version name of the build under test is pinned here.
        assertEquals("Версия: 1.6.59", ((TextView) a.findViewById(R.id.aboutAppInfoVersion)).getText().toString());
        assertTrue(((TextView) a.findViewById(R.id.aboutAppInfoName)).getText().length() > 0);
        // the remote-config stand-in answers no newer version: no upgrade block
        assertEquals(View.GONE, a.findViewById(R.id.aboutAppInfoUpgradeLayout).getVisibility());

        // a newer version (code 60) appears in the remote config for this area
        Map<String, Object> newer = new HashMap<>();
        // The value is keyed by this build's area and holds the JSON the screen reads for the
        // remote version: code, name and description.
        newer.put(MarketAppInfo.getArea(), "{\"versionCode\":\"60\",\"versionName\":\"1.6.60\",\"versionDesc\":\"\"}");
        // In this stub the call first clears every earlier default, so only this entry exists for
        // the second screen.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(newer);
        AboutApplicationActivity b = Robolectric.buildActivity(AboutApplicationActivity.class).setup().get();
        AppHarness.idle(200);
        View upgrade = b.findViewById(R.id.aboutAppInfoUpgradeLayout);
        // The first screen was built before the new defaults, so only this second one sees the
        // newer code.
        assertEquals(View.VISIBLE, upgrade.getVisibility());
        // the update path of a store build: Google Play for this package
        b.findViewById(R.id.aboutAppInfoUpgradeImg).performClick();
        // getNextStartedActivity takes the intent off Robolectric's queue, so the check after the
        // next click sees only the intent from that click.
        Intent next = shadowOf(b).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("com.android.vending", next.getPackage());
        // The store page is addressed by the running package name, so the check holds for whatever
        // package the build has.
        assertEquals("https://play.google.com/store/apps/details?id=" + b.getPackageName(), next.getDataString());

        // the technical-info link opens the technical info screen
        b.findViewById(R.id.aboutAppInfoTechText).performClick();
        assertEquals(TechInfoActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
    }

    /** Sets both bounds of the silent hours (the settings screen's time pickers) to the hour. */
    static void setSilentModeBounds(Activity settings, int hour) throws InterruptedException {
        // For each bound it opens the picker by clicking the time view, sets hour:00 in the dialog
        // Robolectric reports last, and confirms; for 12, both views then show 12:00.
        for (int id : new int[]{R.id.appSettingsSilentModeStart, R.id.appSettingsSilentModeEnd}) {
            settings.findViewById(id).performClick();
            TimePickerDialog tp = (TimePickerDialog) ShadowDialog.getLatestDialog();
            tp.updateTime(hour, 0);
            // Without the positive button the picked time is never delivered to the screen.
            tp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHarness.idle(50);
        }
    }
}
