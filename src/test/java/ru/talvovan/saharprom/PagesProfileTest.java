/*
 * Opens petrov's profile as ivanov and waits for the info tab to show the seeded name and
 * information. It then selects each of the other three tabs in turn and waits for each one's own
 * text. Next it returns to the info tab, whose page must be rebuilt, and opens the screen's
 * options popup. The captions of the shown items in that popup must all differ.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Another user's profile: the info tab shows the user from the catalog, the shared tabs (messages, channel, marks) open, and its options list each entry once. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2400dp")
public class PagesProfileTest {
    /**
     * Seeds petrov as user 1002 with a post and an information line, so the info tab has text to
     * check.
     */
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn(
            "user|1002|petrov|secret2|Пётр Петров|email=petrov@saharprom.example;post=Технолог;information=Отвечает за закупки сырья");

    @Test
    public void otherUsersInfoTabShowsTheirData() throws Exception {
        ContactsMainMenuActivity main = (ContactsMainMenuActivity) AppHarness.launchAndLogIn("ivanov", "secret1");
        // Lets the data loaded after login settle before the profile is requested.
        AppHarness.idle(2000);
        // showUserInfo only asks for the screen; startNext then builds the activity it requested.
        main.showUserInfo(1002, false);
        Activity user = PagesSupport.startNext(main);
        assertTrue(String.valueOf(user), user instanceof OtherUserActivity);
        // The catalog text is drawn only once the user's data has been loaded into the info tab,
        // so the wait keys on it.
        assertTrue(AppHarness.waitFor(() -> PagesSupport.texts(user).contains("catalog.example/281000001002"), 10));
        String info = PagesSupport.texts(user);
        assertTrue(info, info.contains("[Пётр Петров]") && info.contains("Отвечает за закупки сырья"));
        TabLayout tabs = PagesSupport.first(user, TabLayout.class);
        assertNotNull(info, tabs);
        // the shared tabs: messages with the user, the user's channel, my marks on the user
        assertTrue(tabs.getTabCount() == 4 && tabs.getSelectedTabPosition() == 3);
        // Holds one expected text per tab index 0 to 2, matched against the whole window after
        // each selection.
        String[] expected = {"Добрый день! Отчёт готов.", "Сообщений нет", "Нет моих пометок"};
        for (int i = 0; i < expected.length; i++) {
            tabs.getTabAt(i).select();
            // A copy of i that the lambda can capture, since the loop variable itself changes.
            int tab = i;
            assertTrue(i + " " + PagesSupport.texts(user), AppHarness.waitFor(() -> PagesSupport.texts(user).contains(expected[tab]), 10));
        }
        // back on the info tab (its page was dropped by the pager meanwhile), the user's data shows again
        tabs.getTabAt(3).select();
        assertTrue(PagesSupport.texts(user), AppHarness.waitFor(() -> PagesSupport.texts(user).contains("catalog.example/281000001002"), 10));
        // the screen's options list each entry once (the current tab's "Информация" not twice)
        assertNotNull(ContactsJobsTest.option(user, "Информация"));
        List<View> views = new ArrayList<>();
        AppHarness.collect(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), views);
        List<String> captions = new ArrayList<>();
        for (View v : views) {
            // Only shown, non-empty text views count as captions, so hidden or blank views cannot
            // cause false duplicates.
            if (v instanceof TextView && v.isShown() && ((TextView) v).length() > 0) captions.add(((TextView) v).getText().toString());
        }
        // The set's size equals the list's size only when no caption repeats; ["Информация",
        // "Информация"] would give 1 against 2.
        assertEquals(captions.toString(), new HashSet<>(captions).size(), captions.size());
    }
}
