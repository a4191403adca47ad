/*
 * Changes the unique name of a channel from its card, which is opened through PagesInviteTest's
 * helper. The change screen is built from the intent the card started for a result. A name the
 * server reports as taken turns the button caption into an error and leaves element 4:5804 without
 * a name. A free name shows a success toast, restores the caption and stores the name on the
 * server. The screen's result is then handed back to the card by hand, and the card must show the
 * new address.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * From the card of the channel ivanov moderates, its unique name is changed when the stand-in finds it free (a
 * taken name shows the screen's error), and the card shows the new name.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesCommunityNameTest {
    /**
     * The seed gives element 4:5903 the name "sugar-store", which makes that name taken for the
     * first attempt.
     */
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn("element|4:5903|Склад сахара|talvovan_unique_name=sugar-store");

    @Test
    public void freeNameIsSetTakenNameIsRefused() throws Exception {
        Activity card = PagesInviteTest.openInfoOfChannel((ContactsMainMenuActivity) AppHarness.launchAndLogIn("ivanov", "secret1"));
        assertTrue(AppHarness.waitFor(() -> PagesSupport.shownText(card, "Изменить уникальное имя") != null, 15));
        PagesSupport.shownText(card, "Изменить уникальное имя").performClick();
        ShadowActivity.IntentForResult asked = shadowOf(card).getNextStartedActivityForResult();
        Activity screen = Robolectric.buildActivity(ChangeTalvovanCommunityNameActivity.class, asked.intent).setup().get();
        EditText name = (EditText) screen.findViewById(R.id.talvovanChangeCommunityNameEditText);
        Button change = (Button) screen.findViewById(R.id.talvovanChangeCommunityNameBtnChange);

        name.setText("sugar-store");
        change.performClick();
        // The refusal is shown on the button itself by replacing its caption.
        assertTrue(AppHarness.waitFor(() -> "Уникальное имя уже занято".contentEquals(change.getText()), 15));
        // A refused name must not be written into the channel's content.
        assertTrue(standIn.server().elementContent(4, 5804), !standIn.server().elementContent(4, 5804).contains("talvovan_unique_name"));

        name.setText("sugar-news");
        change.performClick();
        assertTrue(AppHarness.waitFor(() -> "Имя сообщества успешно изменено!".equals(ShadowToast.getTextOfLatestToast()), 15));
        // After success the button returns to its normal caption.
        assertEquals("Изменить уникальное имя", change.getText().toString());
        assertTrue(standIn.server().elementContent(4, 5804), standIn.server().elementContent(4, 5804).contains("<talvovan_unique_name>sugar-news</talvovan_unique_name>"));

        // back on the card: it shows the name the screen returned
        screen.onBackPressed();
        // Robolectric does not deliver activity results, so the screen's code and data are passed
        // to the card directly.
        shadowOf(card).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertTrue(PagesSupport.texts(card), AppHarness.waitFor(() -> PagesSupport.texts(card).contains("catalog.example/sugar-news"), 10));
    }
}
