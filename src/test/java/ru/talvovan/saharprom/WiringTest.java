package ru.talvovan.saharprom;

import static org.junit.Assert.assertTrue;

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

import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.utils.RVSHandler;

/**
 * A join mended by the wiring pass: ForumInfo announces the re-read of the permitted old channels
 * (RM_ACTUALIZED_PERMITTED_FORUMS), which ForumsActivity and OneForumFragment handle.
 */
@RunWith(RobolectricTestRunner.class)
public class WiringTest {
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn();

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
    public void rightsChangesReachTheChannelsList() throws Exception {
        ContactsMainMenuActivity main = (ContactsMainMenuActivity) AppHarness.launchAndLogIn("petrov", "secret2");
        main.launchFragment(ContactsMainMenuActivity.FORUMS_FRAGMENT_CODE, null, true, true, "test");
        assertTrue(AppHarness.waitFor(() -> {
            ListView l = channelsList(main);
            return l != null && channelIdAt(l, 0) == 5804;
        }, 30));
        Set<Integer> posted = Collections.synchronizedSet(new HashSet<>());
        Handler.Callback listener = msg -> { posted.add(msg.what); return false; };
        RVSHandler.registerAsyncHandlerCallBack(listener);
        try {
            // a rights change of the old channels' catalog (9) re-reads the permitted channels and announces it
            RVSHandler.post(RVSHandler.RM_CATALOG_CHANGED, 9, 0, null);
            assertTrue(posted.contains(RVSHandler.RM_ACTUALIZED_PERMITTED_FORUMS));
        } finally {
            RVSHandler.unRegisterAsyncHandlerCallBack(listener);
        }
    }
}
