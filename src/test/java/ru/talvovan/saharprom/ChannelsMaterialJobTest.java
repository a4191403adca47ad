package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ru.talvovan.saharprom.controllers.AddTalvovanMaterialRepresentationController.AuthorInfo;

/**
 * The channel's moderator opens the material form from the channel's options and publishes a news item on
 * behalf of the organisation; the author list comes from the server, the stand-in keeps the material, and the
 * channel's feed shows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp") // a tall screen, so that the feed lays out all of its posts
public class ChannelsMaterialJobTest {
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn();

    /**
     * Scans the spinner's adapter for the caption and returns -1 when no author has it, which is
     * why the checks below compare against 0 and > 0. Every item is cast to AuthorInfo, so the
     * adapter must hold only that type.
     */
    private static int indexOf(Spinner s, String caption) {
        for (int i = 0; i < s.getAdapter().getCount(); i++) {
            if (caption.equals(((AuthorInfo) s.getAdapter().getItem(i)).authorCaption)) return i;
        }
        return -1;
    }

    @Test
    public void materialFromTheFormReachesTheServerAsTheOrganisationAndShowsInTheFeed() throws Exception {
        ContactsMainMenuActivity main = (ContactsMainMenuActivity) AppHarness.launchAndLogIn("ivanov", "secret1");
        Activity feed = ChannelsFeedJobTest.openChannelFromTab(main);

        // the channel's options offer the form once the server has listed the action for its moderator
        assertTrue(AppHarness.waitFor(() -> ((BaseActivity) feed).isOptionVisible(OneElementActivity.ELEMENT_ADD_MATERIAL_CONTEXT_MENU_OPTION_ID), 20));
        ChannelsReadingJobTest.pickOption(feed, "Добавить материал");
        Intent intent = shadowOf(feed).getNextStartedActivity();
        assertEquals(AddTalvovanMaterialActivity.class.getName(), intent.getComponent().getClassName());
        Activity form = Robolectric.buildActivity(AddTalvovanMaterialActivity.class, intent).setup().get();

        // the author list: the user, then the organisation and the channel the server lists for him
        Spinner authors = form.findViewById(R.id.activityAddTalvovanMaterialAuthorSpinner);
        // Waiting until the organisation sits at an index above 0 proves both that the server's
        // list has arrived and that the user's own entry is still first.
        assertTrue(AppHarness.waitFor(() -> indexOf(authors, "ООО «Сахарпром»") > 0, 20));
        assertEquals(0, indexOf(authors, "От себя"));
        assertTrue(indexOf(authors, "Новости Сахарпрома") > 0);
        authors.setSelection(indexOf(authors, "ООО «Сахарпром»"));

        ((EditText) form.findViewById(R.id.activityAddTalvovanMaterialTitleEditText)).setText("Сезон переработки открыт");
        ((EditText) form.findViewById(R.id.activityAddTalvovanMaterialMessageEditText)).setText("Завод принял первую свёклу урожая.");
        form.findViewById(R.id.activityAddTalvovanMaterialAddBtnLayout).performClick();

        assertTrue(AppHarness.waitFor(() -> "Материал успешно добавлен".equals(ShadowToast.getTextOfLatestToast()), 20));
        assertTrue(form.isFinishing());
        String kept = standIn.server().channelPosts(4, 5804).stream().filter(p -> p.startsWith("1001|Сезон переработки открыт|"))
                .findFirst().orElse(standIn.server().channelPosts(4, 5804).toString());
        assertTrue(kept, kept.contains("\"message\":\"Завод принял первую свёклу урожая.\""));
        // The original_creator_id field is how the stored post shows that the organisation, not
        // the user, was chosen as author.
        assertTrue(kept, kept.contains("\"original_creator_id\":\"287000005001\""));
        ChannelsFeedJobTest.assertFeedShows(feed, "Завод принял первую свёклу урожая.");
    }
}
