package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.listadapters.MainMenuItemClass;

/**
 * The app's admin start page (catalog element 8:50344, its admin ivanov) is loaded into the edit screen;
 * a changed title and link caption are sent on leaving with "save" and the stand-in stores them, keeping the untouched
 * description. The edit screen is reached from the hub's menu, "Настройки", and the link in the settings' start page block.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesAdminStartpageTest {
    /**
     * The seed gives the editor one title, the Android availability flag set to 1 and a urls list
     * with a single entry, which the assertions below check against.
     */
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn("homepage|50344|1001|title=Сахарпром;description=Сахарный завод;is_available_for_android=1;start=contacts;"
            + "home_type=default;home=<default>;urls=[{\"url\":\"https://site.example/\",\"caption\":\"Сайт\"}]");

    @Test
    public void startPageIsLoadedEditedAndStoredByTheStandIn() throws Exception {
        BaseActivity hub = (BaseActivity) AppHarness.launchAndLogIn("ivanov", "secret1");
        // The settings arrive asynchronously after login, so the condition is polled; the null
        // check covers the time before they are loaded.
        assertTrue(AppHarness.waitFor(() -> MarketAppInfo.applicationHomePageSettings != null
                && "Сахарпром".equals(MarketAppInfo.applicationHomePageSettings.getPageTopTitle("")), 20));
        assertTrue(MarketAppInfo.adminHomePageAvailable());

        // the hub's menu, "Настройки", and the start page block's link to the editor
        hub.findViewById(R.id.AppBarActivityMainMenuBtn).performClick();
        List<View> views = new ArrayList<>();
        AppHarness.collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), views);
        for (View v : views) {
            // Only visible menu rows whose tagged caption is the settings entry are clicked, so a
            // hidden row with the same id is not triggered.
            if (v.getId() == R.id.mainMenuItemMainLayout && v.isShown() && "Настройки".equals(((MainMenuItemClass) v.getTag()).itemCaption)) v.performClick();
        }
        AppHarness.idle(200);
        // Robolectric records started activities instead of running them, so the intent is taken
        // from the hub's shadow and built by hand; the idle before it lets the click post that
        // intent.
        Activity settings = Robolectric.buildActivity(ApplicationSettingsActivity.class, shadowOf(hub).getNextStartedActivity()).setup().get();
        View link = settings.findViewById(R.id.appSettingsEditAdminStartpageText);
        assertTrue(link.isShown());
        link.performClick();
        ActivityEditAdminStartpage a = Robolectric.buildActivity(ActivityEditAdminStartpage.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // Gives the editor time to fill its fields from the loaded settings.
        AppHarness.idle(300);
        EditText title = a.findViewById(R.id.activityEditAdminStartpageEditPageNameEdit);
        assertEquals("Сахарпром", title.getText().toString());
        assertTrue(((CheckBox) a.findViewById(R.id.activityEditAdminStartpageEditAvailableForAndroidCheckBox)).isChecked());
        LinearLayout links = a.findViewById(R.id.activityEditAdminStartpageEditLinksLayout);
        // One row, matching the single entry of the seeded urls list.
        assertEquals(1, links.getChildCount());
        EditText caption = links.getChildAt(0).findViewById(R.id.startpageEditUrlUrlCaptionEdit);
        assertEquals("Сайт", caption.getText().toString());

        title.setText("Главная Сахарпрома");
        caption.setText("Сайт завода");
        a.onBackPressed();
        // Back with changed fields opens a dialog; its view with id 2 is clicked to send the
        // edits.
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        // Saving is asynchronous; String.valueOf turns a missing element into "null", so the poll
        // keeps waiting instead of throwing.
        assertTrue(AppHarness.waitFor(() -> String.valueOf(standIn.server().elementContent(8, 50344)).contains("Сайт завода"), 20));
        String stored = standIn.server().elementContent(8, 50344);
        // Passing the stored content as the message shows the whole JSON when a check fails.
        assertTrue(stored, stored.contains("\"title\":\"Главная Сахарпрома\""));
        assertTrue(stored, stored.contains("\"url\":\"https://site.example/\""));
        assertTrue("the untouched description is kept: " + stored, stored.contains("\"description\":\"Сахарный завод\""));
        // The editor finishes only after the save has been handled.
        assertTrue(AppHarness.waitFor(a::isFinishing, 10));
    }
}
