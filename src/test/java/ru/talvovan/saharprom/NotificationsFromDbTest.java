package ru.talvovan.saharprom;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.talvovan.saharprom.db.DB;

/** Issue 6: the notifications fragment opens in TalvovanNotificationsActivity with the notifications stored in the app's database. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsFromDbTest {
    private static void store(int incrId, int priority, String skin, String text) {
        int now = (int) (System.currentTimeMillis() / 1000) - incrId * 60;
        ContentValues v = new ContentValues();
        v.put("UCB_INCR_ID", incrId);
        v.put("UCB_TYPE", 12809);
        v.put("UCB_UID", "U" + incrId);
        v.put("UCB_SID", "S" + incrId);
        v.put("UCB_CREATOR_ID", "Отдел кадров");
        v.put("UCB_STATUS", 0);
        v.put("UCB_SEND_STATUS", 0);
        v.put("UCB_DATEADD", now);
        v.put("UCB_DATEMOD", now);
        v.put("UCB_DATESTART", now);
        v.put("UCB_DATEEND", 0);
        v.put("UCB_CONTENT", "<eventpriority>" + priority + "</eventpriority><skin>" + skin + "</skin><initvalues><word>" + text + "</word></initvalues>");
        v.put("UCB_PRIORITY", priority);
        v.put("UCB_OPERATION_INCREMENT_ID", 1);
        DB.makeInsertToDB("UCBMSG", null, v);
    }

    @Test
    public void inboxShowsTheStoredNotificationsByTab() throws Exception {
        AppHarness.launch();
        store(1, 0, "EVENT_WORD", "Собрание в пятницу");
        store(2, 7, "EVENT_WORD", "Проверка склада");
        Activity inbox = Robolectric.buildActivity(TalvovanNotificationsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TalvovanNotificationsActivity.class)).setup().get();
        AppHarness.idle(1000);
        boolean fragmentShown = false;
        for (Fragment f : ((FragmentActivity) inbox).getSupportFragmentManager().getFragments()) {
            if (f instanceof TalvovanNotificationsFragment && f.isResumed()) fragmentShown = true;
        }
        String all = PagesSupport.texts(inbox);
        assertTrue(all, fragmentShown);
        assertTrue(all, all.contains("Собрание в пятницу") && all.contains("Проверка склада"));
        assertTrue(all, all.contains("[Все][2][Важные][1]"));
    }
}
