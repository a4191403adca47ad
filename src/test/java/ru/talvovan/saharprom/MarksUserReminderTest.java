/*
 * Drives the reminder editor and the attention-flag editor for user 1002 through set, change and
 * remove, and checks each step against the online object text the server holds for account 1001.
 * The open helper starts an editor with the same extras each time. The object helper reads the
 * server text for a sub-type. Because the server is updated asynchronously, every click is
 * followed by polling until the server reflects it. Each editor is then reopened to prove that the
 * saved state comes back into the form.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.utils.BundleIntentUtils;

/** The reminder (OneReminderActivity) and the attention flag (OneAttOnActivity) on a user, kept in online objects. */
@RunWith(RobolectricTestRunner.class)
public class MarksUserReminderTest {
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn();

    /** Opens an editor with the extras OtherUserReminderActivityFragment gives it for Petrov. */
    private static Activity open(Class<? extends Activity> cls, String key, int value) throws InterruptedException {
        Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), cls);
        // Only this extra differs between the two editors: "objectCatID" 2 for the reminder and
        // "oosubtype" 37 for the flag. "objectID" 1002 is the user the object is about.
        BundleIntentUtils.putParamToIntent(i, key, value);
        BundleIntentUtils.putParamToIntent(i, "objectID", 1002);
        Activity a = Robolectric.buildActivity(cls, i).setup().get();
        // The 100 ms idle gives a reopened editor time to fill its form from an existing object
        // before the caller reads its fields.
        AppHarness.idle(100);
        return a;
    }

    private String object(int subType) {
        String t = standIn.server().objectText(NConst.getMsgType(3, subType), 1001);
        // The server returns null when it holds no object of that sub-type. Mapping null to ""
        // lets the polling conditions call contains and equals directly, so a removed object
        // simply stops containing its text.
        return t == null ? "" : t;
    }

    @Test
    public void reminderAndFlagOnUserAreSetChangedAndRemovedThroughOnlineObjects() throws Exception {
        AppHarness.launchAndLogIn("ivanov", "secret1");

        // reminder: set (the default time is five minutes ahead), change its text, remove it
        Activity rem = open(OneReminderActivity.class, "objectCatID", 2);
        // A fresh editor with no reminder hides Delete. This is the baseline for the later VISIBLE
        // check and for the final GONE check after removal.
        assertEquals(View.GONE, rem.findViewById(R.id.oneReminderBtnDelete).getVisibility());
        ((EditText) rem.findViewById(R.id.oneReminderText)).setText("Поздравить с юбилеем");
        rem.findViewById(R.id.oneReminderBtnSave).performClick();
        // Save finishes the editor at once, while the server object arrives later, so the two are
        // checked separately.
        assertTrue(rem.isFinishing());
        // Both parts must be present: the text, and "<1002>", which ties the reminder to the user
        // passed as objectID.
        assertTrue(AppHarness.waitFor(() -> object(36).contains("Поздравить с юбилеем")
                && object(36).contains("<1002>"), 20));

        Activity rem2 = open(OneReminderActivity.class, "objectCatID", 2);
        EditText text2 = rem2.findViewById(R.id.oneReminderText);
        assertEquals("Поздравить с юбилеем", text2.getText().toString());
        // Delete shows only once a reminder exists, so this check proves the form was loaded from
        // the saved object.
        assertEquals(View.VISIBLE, rem2.findViewById(R.id.oneReminderBtnDelete).getVisibility());
        text2.setText("Поздравить с юбилеем, купить цветы");
        rem2.findViewById(R.id.oneReminderBtnSave).performClick();
        assertTrue(AppHarness.waitFor(() -> object(36).contains("купить цветы"), 20));

        open(OneReminderActivity.class, "objectCatID", 2).findViewById(R.id.oneReminderBtnDelete).performClick();
        // Removal is judged by the text vanishing, since object gives "" whether the object is
        // gone or emptied.
        assertTrue(AppHarness.waitFor(() -> !object(36).contains("юбилеем"), 20));
        assertEquals(View.GONE, open(OneReminderActivity.class, "objectCatID", 2)
                .findViewById(R.id.oneReminderBtnDelete).getVisibility());

        // attention flag: "important" with a text, then "don't forget", then removed
        Activity att = open(OneAttOnActivity.class, "oosubtype", 37);
        ((RadioButton) att.findViewById(R.id.oneAttOnActRadioBtnImportant)).setChecked(true);
        ((EditText) att.findViewById(R.id.oneAttOnActText)).setText("Ждёт ответа по смете");
        att.findViewById(R.id.oneAttOnActBtnSet).performClick();
        assertTrue(AppHarness.waitFor(() -> object(37).contains("Ждёт ответа по смете"), 20));
        // The whole text of the "important" flag is kept so the next step can detect a change of
        // kind even though the flag's text stays the same.
        String important = object(37);

        Activity att2 = open(OneAttOnActivity.class, "oosubtype", 37);
        assertTrue(((RadioButton) att2.findViewById(R.id.oneAttOnActRadioBtnImportant)).isChecked());
        assertEquals("Ждёт ответа по смете", ((EditText) att2.findViewById(R.id.oneAttOnActText)).getText().toString());
        ((RadioButton) att2.findViewById(R.id.oneAttOnActRadioBtnDoNotForget)).setChecked(true);
        att2.findViewById(R.id.oneAttOnActBtnSet).performClick();
        // Switching to "don't forget" keeps the text, so only inequality with the earlier object
        // proves the change arrived. The contains part rules out the object having been removed
        // instead.
        assertTrue(AppHarness.waitFor(() -> !object(37).equals(important)
                && object(37).contains("Ждёт ответа по смете"), 20));
        Activity att3 = open(OneAttOnActivity.class, "oosubtype", 37);
        assertTrue(((RadioButton) att3.findViewById(R.id.oneAttOnActRadioBtnDoNotForget)).isChecked());

        att3.findViewById(R.id.oneAttOnActBtnCancel).performClick();
        // Cancel removes the flag. A reopened editor then has neither kind checked.
        assertTrue(AppHarness.waitFor(() -> !object(37).contains("Ждёт ответа"), 20));
        assertFalse(((RadioButton) open(OneAttOnActivity.class, "oosubtype", 37)
                .findViewById(R.id.oneAttOnActRadioBtnDoNotForget)).isChecked());
    }
}
