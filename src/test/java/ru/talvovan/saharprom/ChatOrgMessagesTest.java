/*
 * Checks that the messages tab of organisation 1:5001, opened through ActivityNavigator, starts
 * OneElementActivity for that element, and that the card shows its channel page and no messages
 * page or unavailable notice. The test waits until the element's name has synced, reads the
 * started intent from the Robolectric shadow and builds the card from that intent.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.utils.ActivityNavigator;

/**
 * The messages link of an organisation (ООО «Сахарпром», 1:5001) opens its card; the pager the card uses
 * has no message area for an element, so the channel page shows (no message is sent from an organisation).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatOrgMessagesTest {

    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn();

    @Test
    public void organisationMessagesLinkOpensItsCardOnTheChannelPage() throws Exception {
        ContactsMainMenuActivity main = (ContactsMainMenuActivity) AppHarness.launchAndLogIn("ivanov", "secret1");
        // The element's name is the sign that its data has synced; showing the tab before then
        // would use an element with no loaded data.
        assertTrue(AppHarness.waitFor(() -> "ООО «Сахарпром»".equals(Container.ensureElementByID(5001, 1).getName()), 20));
        ActivityNavigator.showElementTab(main, Container.ensureElementByID(5001, 1), ActivityNavigator.TAB_MESSAGES_OF_ELEMENT, null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OneElementActivity.class.getName(), next.getComponent().getClassName());
        // The element is passed as "1:5001", in the same form as the chat test's "2:1002".
        assertEquals("1:5001", next.getStringExtra("bundle_param_element"));
        OneElementActivity card = Robolectric.buildActivity(OneElementActivity.class, next).setup().get();
        AppHarness.idle(500);
        // the card's pager has no messages page for an element (OneElementRepresentationController maps the
        // element-messages caption to the channel page): the organisation's channel is what shows
        assertTrue(card.currentFragmentIsForums());
        assertFalse(card.currentFragmentIsMessages());
        assertFalse(ChatTestSupport.shownTexts(card).contains("Сообщения недоступны"));
    }
}
