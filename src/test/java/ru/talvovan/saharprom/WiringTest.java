package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.utils.RVSHandler;

/**
 * Joins mended by the wiring pass: ForumInfo announces pin changes (RM_PINNED_FORUMS_CHANGED) and the re-read of
 * the permitted old channels (RM_ACTUALIZED_PERMITTED_FORUMS), which ForumsActivity and OneForumFragment handle.
 */
@RunWith(RobolectricTestRunner.class)
public class WiringTest {
    // a second channel of petrov's whose last post is older than 4:5804's, so it is listed second
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn(
            "channel|5805|Склад|description=Канал склада",
            "link|1:5001|4:5805|0",
            "follow|1002|4:5805|member",
            "post|4:5805|1001|200000|Остатки|Остатки на складе обновлены.");

    static ListView channelsList(Activity a) {
        List<View> views = new ArrayList<>();
        AppHarness.collect(a.getWindow().getDecorView(), views);
        for (View v : views) {
            if (v.getId() == R.id.forumsListView && v.isShown()) return (ListView) v;
        }
        return null;
    }

    static int channelIdAt(ListView list, int pos) {
        Object item = list != null && list.getCount() > pos ? list.getItemAtPosition(pos) : null;
        return item instanceof Element ? ((Element) item).getId() : -1;
    }

    @Test
    public void pinAndRightsChangesReachTheChannelsList() throws Exception {
        ContactsMainMenuActivity main = (ContactsMainMenuActivity) AppHarness.launchAndLogIn("petrov", "secret2");
        main.launchFragment(ContactsMainMenuActivity.FORUMS_FRAGMENT_CODE, null, true, true, "test");
        assertTrue(AppHarness.waitFor(() -> {
            ListView l = channelsList(main);
            return l != null && channelIdAt(l, 0) == 5804 && channelIdAt(l, 1) == 5805;
        }, 30));
        Set<Integer> posted = Collections.synchronizedSet(new HashSet<>());
        Handler.Callback listener = msg -> { posted.add(msg.what); return false; };
        RVSHandler.registerAsyncHandlerCallBack(listener);
        try {
            // the pin item of the second channel's row menu: the list puts the pinned channel first
            ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
            channelsList(main).getChildAt(1).findViewById(R.id.forumOneItemPopupMenuBtn).performClick();
            assertTrue(AppHarness.waitFor(() -> app.getLatestPopupWindow() != null && app.getLatestPopupWindow().isShowing(), 10));
            assertTrue(ChannelsJobsTest.clickMenuItem(app.getLatestPopupWindow(), R.id.action_forum_set_pinned));
            assertTrue(AppHarness.waitFor(() -> channelIdAt(channelsList(main), 0) == 5805, 10));
            assertEquals(5804, channelIdAt(channelsList(main), 1));

            // a rights change of the old channels' catalog (9) re-reads the permitted channels and announces it
            RVSHandler.post(RVSHandler.RM_CATALOG_CHANGED, 9, 0, null);
            assertTrue(posted.contains(RVSHandler.RM_ACTUALIZED_PERMITTED_FORUMS));
        } finally {
            RVSHandler.unRegisterAsyncHandlerCallBack(listener);
        }
    }
}
