/*
 * Checks that the main menu's "Создать группа" entry opens the web form for creating a group. The
 * loaded URL must carry an auth token that starts with "s" and ends with user id 1001, the same
 * shape the token builder in NotificationsSystemTest produces.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** "Создать группу" of the main menu opens the portal's web form, signed with the user's token. */
@RunWith(RobolectricTestRunner.class)
public class PagesCreateGroupTest {
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn();

    @Test
    public void createGroupOpensThePortalForm() throws Exception {
        ContactsMainMenuActivity main = (ContactsMainMenuActivity) AppHarness.launchAndLogIn("ivanov", "secret1");
        // The menu key goes through invalidateCaption before processMainMenuTag, which returns
        // true when the tag was handled.
        assertTrue(main.processMainMenuTag(MainMenuActivity.invalidateCaption("main_menu_communities_add_group", main)));
        Activity web = PagesSupport.startNext(main);
        assertTrue(String.valueOf(web), web instanceof WebAddTalvovanOrgCommunityActivity);
        assertNotNull(PagesSupport.shownText(web, "Создать группу"));
        String url = PagesSupport.loadedUrl(web);
        // "-1001" is the user id suffix of the token, and it must be followed by the flag that
        // hides the side panel.
        assertTrue(url, url.startsWith("https://m.portal.example/create/inner-channel?auth_token=s") && url.contains("-1001&hide_left_side=1"));
    }
}
