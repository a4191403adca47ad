package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.network.NClient;

/**
 * The first job against the stand-in on loopback: the launcher's login dialog checks a seeded login and password
 * (NClient.checkPwd over HTTPS), the socket hello authenticates (SECURE: RSA, then RC4), and the contact list reaches the app's database;
 * a dropped connection is taken up again by the fast reconnect of the same session.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInLoginTest {
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn();

    @Test
    public void seededUserLogsInThroughTheDialogAndGetsContactList() throws Exception {
        AppHarness.launchAndLogIn("ivanov", "secret1");
        assertTrue("client online", NClient.getIsOnline());
        assertEquals(1001, NClient.currentUserID());
        assertTrue("the stand-in has the session", standIn.server().isOnline(1001));
        assertTrue("the session is encrypted", standIn.server().isEncrypted(1001));
        assertFalse(BaseActivity.isLoginDialogVisible());

        // the contacts tab reads the contact groups (catalog -1, <childs>) and the user elements (catalog 2)
        assertTrue("group with petrov", AppHarness.waitFor(() -> groupChildren().contains("1002"), 30));
        assertTrue("petrov's element", AppHarness.waitFor(() -> "Пётр Петров".equals(elementName(1002, 2)), 30));

        // a dropped connection comes back on the same session (fast reconnect)
        assertTrue("all parts online once", AppHarness.waitFor(() -> NClient.getInstance().allowFastReconnect, 30));
        int session = NClient.getInstance().getAuthSessionID();
        // the client dials all its servers at once and resumes only on the one it had (FastGoOnlineJob); the stand-in
        // answers under every name, so the others are left out
        NClient.servers.keySet().retainAll(java.util.Collections.singleton(NClient.lastConnectedServer.split(":")[0]));
        NClient.TryConnectLost();
        assertTrue(AppHarness.waitFor(() -> !standIn.server().isOnline(1001), 10));
        assertTrue("back online", AppHarness.waitFor(() -> NClient.getIsOnline() && standIn.server().isOnline(1001), 40));
        assertEquals(session, NClient.getInstance().getAuthSessionID());
        assertTrue("the resumed session is encrypted", standIn.server().isEncrypted(1001));
    }

    /** The members of the user's contact groups as stored by ContactList (ELEMENTS, catalog -1). */
    static String groupChildren() {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = DB.getReadable().rawQuery("SELECT EL_CONTENT FROM ELEMENTS WHERE EL_CAT_ID = ? AND EL_STATE = ?",
                new String[]{"-1", "0"})) {
            while (c.moveToNext()) sb.append(c.getString(0));
        }
        String s = sb.toString();
        int a = s.indexOf("<childs>");
        return a < 0 ? "" : s.substring(a);
    }

    static String elementName(int id, int cat) {
        try (Cursor c = DB.getReadable().rawQuery("SELECT EL_NAME FROM ELEMENTS WHERE EL_ID = ? AND EL_CAT_ID = ? AND EL_STATE = ?",
                new String[]{String.valueOf(id), String.valueOf(cat), "0"})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
