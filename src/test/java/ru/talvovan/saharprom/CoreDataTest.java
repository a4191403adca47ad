/*
 * Checks that the database built by DB.init accepts rows written through the app's own insert
 * paths and returns them through readers that address columns by index. It also runs the
 * contact-list text through storeAndParseContacts and exercises the "cat:id" list helpers. The
 * contact parse finishes on another thread, so that test polls for the parse's last write before
 * it reads anything. The last test checks that the token form of the session password is a
 * byte-wise xor with the SRK, so a second xor gives the password back.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.talvovan.saharprom.catalog.ContactList;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.subscr.MsgSubscr;
import ru.talvovan.saharprom.ustr.SimpleXML;
import ru.talvovan.saharprom.ustr.StringEx;

/** The database built from res/raw scripts and written/read as the app's callers do; StringEx's parsing rules. */
@RunWith(RobolectricTestRunner.class)
public class CoreDataTest {

    /**
     * The assert stops the test here if the open fails, before any write or read below reaches a
     * missing database.
     */
    @Before
    public void createDatabase() {
        // DB.init opens the helper, whose onCreate runs every res/raw script through QueryScanner.
        assertTrue(DB.init());
    }

    @Test
    public void messageAndElementWrittenByTheAppReadBackByColumnIndex() throws Exception {
        // A received message as MsgSubscr stores it, then a "read" status from the server: dbUpdateSerStatus
        // reads the row by index (3 user, 4 direction, 5 date, 7 status) to mark that user's messages read.
        MsgSubscr subscr = new MsgSubscr();
        // A return of 1 means exactly one row was inserted. The unread count then goes from 1 to 0
        // after the status update, so the unread condition depends on this row's direction and
        // status columns.
        assertEquals(1, subscr.dbInsertMsg(77, 5, 1000, 1002, MsgSubscr.DIRECTION_RCVED, "Отчёт 'готов'",
                MsgSubscr.SER_MSG_STATUS_SENDED, 1000, 1));
        assertEquals(1, Tables.MSGS.getTotalUnreadMessagesCount());
        assertEquals("Отчёт 'готов'", Tables.MSGS.getLastMsgFromUser(1002));
        // The same 77 and 5 as the insert address that row. The READED status is what takes it out
        // of the unread count checked next.
        subscr.dbUpdateSerStatus(77, 5, MsgSubscr.SER_MSG_STATUS_READED, 1100, 2);
        assertEquals(0, Tables.MSGS.getTotalUnreadMessagesCount());

        // A catalog element stored through Container (SQLBuilder insert) and loaded back by
        // loadContactsFromDB, which reads 0 id, 1 catalog, 2 name, 4 content, 5 state.
        Container.ensureElementUpdateContent(1002, 2, 500, "Пётр Петров", "<edit><post>Технолог</post></edit>");
        // Emptying the in-memory elements makes the null check and the lookup after
        // loadContactsFromDB prove the element comes from the database row, not from what
        // ensureElementUpdateContent cached.
        Container.clearAllElements();
        assertEquals(null, Container.getElementByID(1002, 2));
        Container.loadContactsFromDB();
        Element user = Container.getElementByID(1002, 2);
        assertEquals("Пётр Петров", user.getName());
        // The 500 given at insert is read back from the stored row.
        assertEquals(500, Container.dbGetElementLastModDate(1002, 2));
    }

    @Test
    public void contactListTextIsStoredAndParsedIntoGroupsAndContacts() throws Exception {
        // The server's reply as storeAndParseContacts keeps it (SEROBJ) and parses it on OneThread.
        RVS.ShortInfo si = new RVS.ShortInfo();
        si.timeRcv = 2000;
        // Each bracketed header (ID, optional BINDELEM) opens a group named by the rest of its
        // line. Each "user=data" line under it adds a contact, with CRLF between lines. An empty
        // data part is allowed, as for 1002 and 1004.
        ContactList.storeAndParseContacts(si,
                "[ID=2;BINDELEM=1:5001;]Коллеги\r\n1002=\r\n1003=заметка\r\n[ID=1;]Прочие контакты\r\n1004=\r\n");
        // The last group's element is the parse's last write.
        assertTrue(AppHarness.waitFor(() -> Container.dbGetElementLastModDate(1, -1) == 2000, 10));

        // The pairs MainSubscr subscribes to (index 0 user, 1 group).
        Map<Integer, Integer> pairs = new HashMap<>();
        // fillMap keys each row by its first column and stores the second, giving user id to group
        // id.
        DB.fillMap(pairs, Tables.CONTACTS.getAllPairIDAndGroup());
        assertEquals(Map.of(1002, 2, 1003, 2, 1004, 1), pairs);
        assertEquals("заметка", DB.getOneString("SELECT CT_DATA FROM CONTACTS WHERE CT_USER_ID=1003", null));

        Container.loadContactsFromDB();
        // Groups are looked up here with catalog -1.
        assertEquals("Коллеги", Container.getElementByID(2, -1).getName());
        String group = Container.dbGetElementContent(2, -1);
        // Members are kept comma-joined in the childs tag, in the order their lines appeared.
        assertEquals("1002,1003", SimpleXML.getTagValue(group, "childs", ""));
        assertEquals("1:5001", SimpleXML.getTagValue(group, "BINDELEM", ""));
        // -1 differs from the default 0 that getIntTagValue returns for a missing tag, so a
        // priority of -1 was actually written for group 1.
        assertEquals(-1, SimpleXML.getIntTagValue(Container.dbGetElementContent(1, -1), "priority", 0));
    }

    @Test
    public void catalogIdListsAndSessionPasswordHex() {
        // "cat:id;cat:id" lists as forums/marks keep them, and the mixed form with bare ids in a default catalog.
        List<Element> list = new ArrayList<>();
        // Three pairs are given but "0:7" is not added, so the return of 2 counts only elements
        // put in the list. The list string is joined with ";" and has no trailing separator.
        assertEquals(2, Container.ensureElementsFillFromStr(list, "2:1002;0:7;1:5001;"));
        assertEquals("2:1002;1:5001", Container.getListOfElementAsString(list));
        list.clear();
        // The bare "5" takes the default catalog 1 and becomes "1:5", while "2:7" keeps its own
        // catalog.
        assertEquals(2, Container.ensureElementsFillFromStr(list, "5;2:7", 1));
        assertEquals("1:5;2:7", Container.getListOfElementAsString(list));
        // getElementByStr splits "2:7" into catalog 2 and id 7 and must resolve to the same
        // element as getElementByID(7, 2).
        assertEquals(Container.getElementByID(7, 2), Container.getElementByStr("2:7"));

        // The session password xor SRK that auth tokens (and LITE auth) carry: xor with SRK again gives it back.
        String spwd = "0123456789abcdef0f1e2d3c4b5a6978";
        String srk = RVS.getSRK();
        String x = NClient.SPWDForToken(spwd);
        // 32 hex characters are 16 bytes, the same length as the password, so the xor is byte for
        // byte with nothing dropped or padded.
        assertEquals(32, x.length());
        // Xor is its own inverse, so xoring the token form with the SRK again restores the
        // password. xorHex answers in upper case, hence toUpperCase.
        assertEquals(spwd.toUpperCase(), StringEx.HEX.xorHex(x, srk));
        byte[] xb = StringEx.HEX.hexToBytes(x);
        // The password's first byte is 0x01, so the token's first byte must equal 0x01 xor the
        // SRK's first byte. This checks the xor position by position, not only as hex text.
        assertEquals((byte) (0x01 ^ StringEx.HEX.hexToBytes(srk)[0]), xb[0]);
    }
}
