/*
 * Changes the logged-in user's status through the action bar's spinner and checks each change
 * twice: once in the stub server's stored state and once as a push seen by a second session. That
 * session is RawClient, a bare socket client for user 1002. Auto-away is forced by setting the
 * inactivity interval to a negative value, and waking restores online. Logging out of all devices
 * sends "offline_all", ends the user's sessions, and after restartProcess the next launch asks for
 * a login. clickPopupItem and clickPopupMenuItem tap rows in the window manager's pop-up windows,
 * and the other tests reuse them.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.content.Context;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import ru.talvovan.saharprom.listadapters.OnlineStatusRecord;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.NJobOnlineSend;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.network.RVSWriter;
import ru.talvovan.saharprom.utils.AutoAwayController;

/**
 * Own status picked from the action bar's status spinner (do not disturb, online, away, not available,
 * offline), auto-away after inactivity, as the stand-in stores it and another user's session sees it; then
 * log out from all devices: "offline everywhere" reaches the stand-in first, and the next start shows the login
 * dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountStatusJobsTest {
    /**
     * Opened during the test and closed in tearDown even when an assertion fails first.
     */
    private RawClient petrov;

    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn();

    @After
    public void tearDown() throws Exception {
        if (petrov != null) petrov.close();
    }

    @Test
    public void ownStatusReachesTheStandInAndAnotherUserThenOfflineEverywhereLogsOut() throws Exception {
        // The login must show up as an "online" status on the server before the other session
        // opens, so the first push it records is a change.
        BaseActivity hub = (BaseActivity) AppHarness.launchAndLogIn("ivanov", "secret1");
        assertTrue(NClient.getIsOnline());
        assertTrue(AppHarness.waitFor(() -> standIn.server().statusOf(1001).startsWith("online"), 20));
        petrov = new RawClient(1002, standIn.server().spwdFor("petrov"));

        // The status spinner is looked up in the action bar's custom view; if there are several
        // spinners, the last one in tree order is used.
        List<View> bar = new ArrayList<>();
        AppHarness.collect(hub.getSupportActionBar().getCustomView(), bar);
        Spinner picker = null;
        for (View v : bar) if (v instanceof Spinner) picker = (Spinner) v;
        assertNotNull("the status picker of the action bar", picker);
        assertEquals(View.VISIBLE, picker.getVisibility());
        // The sequence starts with a status other than the current online one and ends on online,
        // so every step is a real change and the account ends where it began.
        for (String status : new String[]{"dnd", "online", "away", "na", "offline", "online"}) {
            picker.performClick();
            // Picks the drop-down row whose OnlineStatusRecord has this actionValue.
            clickPopupItem(item -> item instanceof OnlineStatusRecord && ((OnlineStatusRecord) item).actionValue.equals(status));
            expect(status);
            assertEquals("the header keeps the chosen status", status, ((OnlineStatusRecord) picker.getSelectedItem()).actionValue);
        }

        // auto-away: the controller's periodic check after the inactivity interval (made 0 s here)
        int interval = RVS.deltaAwayIntervalSec;
        // A negative interval means any idle time already exceeds it, so update sets away at once.
        // The server text for this case must start with "away;idlefd=". The saved interval is put
        // back before awake.
        RVS.deltaAwayIntervalSec = -1;
        AutoAwayController.update();
        expect("away;idlefd=");
        RVS.deltaAwayIntervalSec = interval;
        AutoAwayController.awake();
        expect("online");

        // log out from all devices through the main menu's user pop-up
        hub.showMainMenu(null);
        // The dialog shown by showMainMenu holds the drop-down that opens the user pop-up.
        Dialog menu = ShadowDialog.getLatestDialog();
        View dropDown = menu.findViewById(R.id.activityMainMenuDropDown);
        assertNotNull(dropDown);
        dropDown.performClick();
        clickPopupMenuItem(R.id.main_menu_user_exit_all_devices);
        // "offline_all" must reach the server and the other session first; only then is user 1001
        // expected to be offline everywhere.
        expect("offline_all");
        assertTrue("every session of the user ends", AppHarness.waitFor(() -> !standIn.server().isOnline(1001), 20));

        AccountJobsTest.restartProcess();
        AppHarness.launch();
        // restartProcess cleared the client, and the login was dropped by the logout, so the
        // dialog must appear and the client stay offline.
        assertTrue("the next start asks for the login", AppHarness.waitFor(BaseActivity::isLoginDialogVisible, 30));
        assertFalse(NClient.getIsOnline());
    }

    /** Taps the item of the showing (androidx) pop-up menu: its list lives in a window of the window manager. */
    static void clickPopupMenuItem(int itemId) throws InterruptedException {
        // Gives the pop-up 200 ms to be added to the window manager before its list is searched.
        AppHarness.idle(200);
        clickPopupItem(item -> item instanceof MenuItem && ((MenuItem) item).getItemId() == itemId);
    }

    /**
     * Taps the row of a showing pop-up list (menu or spinner drop-down) whose item matches. A spinner's drop-down
     * is tapped at once: under Robolectric the activity's window reports itself not visible, so the drop-down
     * closes itself at the next layout pass.
     */
    static void clickPopupItem(Predicate<Object> which) throws InterruptedException {
        // Robolectric's window manager shadow lists the root views of every added window, pop-ups
        // included. All their descendants are gathered, and only ListViews with an adapter are
        // tried, in that order. The first item matching the predicate is clicked with
        // performItemClick using the adapter's own id, followed by 200 ms for the selection to be
        // handled. Nothing matching fails the test.
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = new ArrayList<>();
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) AppHarness.collect(root, views);
        for (View v : views) {
            if (!(v instanceof ListView) || ((ListView) v).getAdapter() == null) continue;
            ListView list = (ListView) v;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (which.test(list.getAdapter().getItem(i))) {
                    list.performItemClick(null, i, list.getAdapter().getItemId(i));
                    AppHarness.idle(200);
                    return;
                }
            }
        }
        throw new AssertionError("no such pop-up item");
    }

    /** The status text reaches the stand-in's state and is pushed to the other user's session. */
    private void expect(String prefix) throws InterruptedException {
        // The stub server is checked first, then the push to user 1002's session; the push gets 10
        // s.
        assertTrue("stand-in stores " + prefix, AppHarness.waitFor(() -> standIn.server().statusOf(1001).startsWith(prefix), 20));
        assertTrue("petrov sees " + prefix, AppHarness.waitFor(() -> petrov.sawStatus(1001, prefix), 10));
    }

    /** A second user's socket session (hello, LITE auth) that records the status pushes (cmd 0x20, type 1). */
    static final class RawClient implements AutoCloseable {
        /**
         * Connects to the local stub server port and reads the pushes on a daemon thread, so an
         * unclosed client does not keep the JVM alive.
         */
        private final Socket socket;
        /**
         * Written by the reader thread and read by the test thread, hence a copy-on-write list.
         * Entries have the form "sender:text", for example "1001:online".
         */
        private final List<String> statuses = new CopyOnWriteArrayList<>();

        /**
         * The handshake is checked step by step, and any unexpected reply byte throws IOException.
         * It expects 0x52, skips 20 bytes, then sends three little-endian ints with the user id in
         * the middle and expects 1. Next it sends the password derived from spwd and the fixed key
         * and expects 1 again. Only then does the reader thread start.
         */
        RawClient(int userId, String spwd) throws IOException {
            socket = new Socket("127.0.0.1", 12801);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            if (in.readUnsignedByte() != 0x52) throw new IOException("no hello");
            in.readFully(new byte[20]);
            out.write(ints(1024, userId, 59));
            if (in.readUnsignedByte() != 1) throw new IOException("hello refused");
            byte[] srk = new byte[16];
            // A fixed 16-byte key, each byte 0x21 plus its index.
            for (int i = 0; i < 16; i++) srk[i] = (byte) (0x21 + i);
            byte[] x = new byte[16];
            // spwd must hold at least 32 hex digits; each pair becomes one byte XORed with the
            // matching key byte. For example, a first pair "0a" gives 0x0a ^ 0x21 = 0x2b.
            for (int i = 0; i < 16; i++) x[i] = (byte) (Integer.parseInt(spwd.substring(2 * i, 2 * i + 2), 16) ^ srk[i]);
            out.write(x);
            out.write(srk);
            if (in.readUnsignedByte() != 1) throw new IOException("password refused");
            Thread t = new Thread(() -> read(in), "raw-client-" + userId);
            t.setDaemon(true);
            t.start();
        }

        /**
         * Reads command bytes forever and skips, one byte at a time, any byte other than 0x20. For
         * 0x20 it reads a little-endian 4-byte size with the top bit cleared, then that many
         * payload bytes. Inside the payload the first two ints are skipped, the third is the
         * sender and the fourth the message type; only type 1 is kept. The text runs from offset
         * 24 to the end as UTF-8 with U+FEFF removed. Closing the socket makes a read throw, which
         * ends the loop quietly.
         */
        private void read(DataInputStream in) {
            try {
                for (;;) {
                    int cmd = in.readUnsignedByte();
                    if (cmd != 0x20) continue;
                    byte[] size = new byte[4];
                    in.readFully(size);
                    byte[] payload = new byte[ByteBuffer.wrap(size).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0x7FFFFFFF];
                    in.readFully(payload);
                    ByteBuffer b = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
                    b.getInt();
                    b.getInt();
                    int sender = b.getInt();
                    int msgType = b.getInt();
                    if (msgType != 1) continue;
                    String text = new String(payload, 24, payload.length - 24, StandardCharsets.UTF_8).replace("\uFEFF", "");
                    statuses.add(sender + ":" + text);
                }
            } catch (IOException e) {
                // closed
            }
        }

        /** Sends the user's own status in the frame the app's client sends it in (NJobOnlineSend, type 1), as another device of the user does. */
        void sendStatus(int userId, String status) throws Exception {
            // The frame is built by the app's own NJobOnlineSend with type 1 and written with
            // RVSWriter on this session's socket, so the server receives it as coming from the
            // user's other device.
            NJobOnlineSend job = new NJobOnlineSend();
            job.initSendStr(userId, 1, status);
            RVSWriter writer = new RVSWriter(socket.getOutputStream());
            writer.writeBuf(job.getSendBuf(), "raw client status");
            writer.flush();
        }

        /** The latest status pushed for the user starts with prefix. */
        boolean sawStatus(int userId, String prefix) {
            // Only the latest entry of the user counts. After "1001:dnd" then "1001:online",
            // sawStatus(1001, "online") is true and sawStatus(1001, "dnd") is false, because a
            // stale match does not count.
            String last = null;
            for (String s : statuses) {
                if (s.startsWith(userId + ":")) last = s;
            }
            return last != null && last.startsWith(userId + ":" + prefix);
        }

        /**
         * Packs the values as consecutive little-endian ints, 4 bytes each; three values give 12
         * bytes.
         */
        private static byte[] ints(int... v) {
            ByteBuffer b = ByteBuffer.allocate(4 * v.length).order(ByteOrder.LITTLE_ENDIAN);
            for (int i : v) b.putInt(i);
            return b.array();
        }

        @Override
        public void close() throws IOException {
            // Closing the socket also ends the reader thread, whose blocked read then throws.
            socket.close();
        }
    }
}
