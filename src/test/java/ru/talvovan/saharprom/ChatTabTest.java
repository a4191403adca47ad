package ru.talvovan.saharprom;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.subscr.MsgSubscr;

/** Issue 6: the chat tab opens in its activity, with no server, and shows a message of the app's database. */
@RunWith(RobolectricTestRunner.class)
public class ChatTabTest {

    @Test
    public void chatTabShowsMessageFromDatabase() throws Exception {
        AppHarness.launch();
        // a message from petrov kept in the app's database from an earlier session
        int now = (int) (System.currentTimeMillis() / 1000L);
        ContentValues row = new ContentValues();
        row.put(Tables.MSGS.MSG_SER_ID, 1);
        row.put(Tables.MSGS.MSG_NUM_ID, 501);
        row.put(Tables.MSGS.MSG_INCREMENT_ID, 1);
        row.put(Tables.MSGS.MSG_USER_ID, 1002);
        row.put(Tables.MSGS.MSG_DIRECTION, MsgSubscr.DIRECTION_RCVED);
        row.put(Tables.MSGS.MSG_DATE, now);
        row.put(Tables.MSGS.MSG_CONTENT, "Сообщение из базы");
        row.put(Tables.MSGS.MSG_SERSTATUS, MsgSubscr.SER_MSG_STATUS_RCVED);
        row.put(Tables.MSGS.MSG_SERMODSTATUS, now);
        row.put(Tables.MSGS.OPERATION_INCREMENT_ID, 1);
        assertTrue(DB.getWritable().insert(Tables.MSGS.NAME, null, row) >= 0);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OtherUserActivity.class);
        intent.putExtra("bundle_param_element", "2:1002");
        intent.putExtra("user_activity", RuntimeEnvironment.getApplication().getString(R.string.action_messages_with_user));
        Activity chat = Robolectric.buildActivity(OtherUserActivity.class, intent).setup().get();
        AppHarness.idle(300);
        assertTrue(((OtherUserActivity) chat).currentFragmentIsMessages());
        assertTrue(ChatTestSupport.shownTexts(chat).contains("Сообщение из базы"));
    }
}
