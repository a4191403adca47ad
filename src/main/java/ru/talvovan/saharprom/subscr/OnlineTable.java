/*
 * Keeps a local table of integer values keyed by subtype, server id and number id, and
 * synchronises it with the server in both directions. Local writes are stored with state 3. The
 * sender runnable claims them under a new session number, groups them per subtype into
 * brace-wrapped text and queues one send job each; doJobSent then resets the rows of a successful
 * job to state 0. Incoming server content is parsed by parseRCVContent and stored with state 0
 * unless a pending local row carries a later date. Subscription asks for each registered subtype
 * from its newest received date, and change listeners fire per subtype, optionally batched between
 * beginUpdate and endUpdate.
 */
package ru.talvovan.saharprom.subscr;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.SQLBuilder;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.network.NJob;
import ru.talvovan.saharprom.network.NJobOnlineSend;
import ru.talvovan.saharprom.network.NJobShortMsgRcv;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.network.RVSBuf;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.OneThread;
import ru.talvovan.saharprom.utils.RVSHandler;
import ru.talvovan.saharprom.utils.RVSLog;

public class OnlineTable {
    public static final String TAG = "OnlineTable";

    public static void init(){
        subscribed = false;
        updateCount = 0;
        // The primary key over subtype, server id and number id makes every insertOrReplace below
        // overwrite the single row for that triple. In the state column, 0 means accepted from or
        // by the server, 3 means waiting to be sent, and values above 100 are send session
        // numbers.
        DB.exec("CREATE TABLE IF NOT EXISTS [SERTABLE_INTPARAM] ([SI_SUB_TYPE]      INTEGER NOT NULL,\n" +
                "[SI_SERID]         INTEGER NOT NULL,\n" +
                "[SI_NUMID]         INTEGER NOT NULL,\n" +
                "[SI_VALUE]         INTEGER NULL,\n" +
                "[SI_DATEMOD]       INTEGER NULL,\n" +
                "[SI_STATE]         INTEGER NULL,\n" +
                "  CONSTRAINT SEROBJKEYS PRIMARY KEY (SI_SUB_TYPE, SI_SERID, SI_NUMID))");
        // Rows left in an in-flight session are put back to state 3, so the next sender run sends
        // them again.
        rollBackNotSent();
    }

    private static void clearAll(){
        RVSLog.logError(TAG, "DB CLEAR ALL STARTED");
        DB.exec("DELETE FROM [SERTABLE_INTPARAM] ");
    }
    private static void rollBackNotSent(){
        DB.exec(SERTABLE_INTPARAM.getSQLRollBackNotSent());
        // Sessions start above 100 so that the rollback's "state > 100" test catches every session
        // number and never touches states 0 or 3; the first sender run uses 11112.
        locSession = 11111;
    }
    /**
     * Rolls back unfinished sends first. Then, for each subtype registered through either register
     * method, it requests object type 15 from the newest DATEMOD among that subtype's state-0
     * rows, so the server is asked only from that point on.
     */
    public static void subscribe(NJobShortMsgRcv.V4 vrcv){
        rollBackNotSent();
        RVSLog.logInfo(TAG, "subscribe()");
        HashMap<Integer, Integer> maxDates = new HashMap<Integer, Integer>();
        DB.fillMap(maxDates, SERTABLE_INTPARAM.getSqlLastRcvDates());

        Iterator it = regSotTypes.iterator();
        while (it.hasNext()){
            int subType = (Integer) it.next();
            // remove returns null for a subtype with no received rows, and 0 is passed as the
            // fallback for that case.
            vrcv.addRequestObj(15, subType, NClient.currentUserID(), NConst.safeInt(maxDates.remove(subType), 0));
        }
    }
    public static void doSubscribed(){
        subscribed = true;
        // Runs once the subscription is confirmed; the sender is scheduled so that values changed
        // while offline get sent.
        OneThread.addTaskPostpone(sender, 600);
    }
    public static void subscribeDropped(){
        subscribed = false;
    }
    public static boolean getIsSERTABLEOnline(){
        // Sending needs both a live connection and a confirmed subscription; the sender returns
        // immediately otherwise.
        return NClient.getIsOnline() && subscribed;
    }

    public static Runnable getSender(){
        return sender;
    }
    // значение установлено локально и ждёт отправки на сервер
    public static void setValue(int subtype, int serid, int numid, int value){
        // The row gets the server-adjusted current time and state 3, replacing any row with the
        // same key, even one already claimed by a running send. Its state then no longer equals
        // that session, so doJobSent will not reset it and the next sender run sends the new
        // value.
        ContentValues cv = new ContentValues();
        cv.put(SERTABLE_INTPARAM.SI_SUB_TYPE, subtype);
        cv.put(SERTABLE_INTPARAM.SI_SERID   , serid);
        cv.put(SERTABLE_INTPARAM.SI_NUMID   , numid);
        cv.put(SERTABLE_INTPARAM.SI_VALUE   , value);
        cv.put(SERTABLE_INTPARAM.SI_DATEMOD , NClient.getCurrentTimeForServer());
        cv.put(SERTABLE_INTPARAM.SI_STATE   , NEED_SEND_STATE);
        DB.insertOrReplace(SERTABLE_INTPARAM.TABLE, null, cv);
        // Fires local listeners at once, or records the subtype if a beginUpdate block is open.
        changed(subtype, true);
        OneThread.addTaskPostpone(sender, 2000);
    }

    public static int getValue(int subtype, int serid, int numid, int defaultInt){
        SQLBuilder sql = new SQLBuilder(SERTABLE_INTPARAM.TABLE);
        sql.where.put(SERTABLE_INTPARAM.SI_SUB_TYPE, subtype);
        sql.where.put(SERTABLE_INTPARAM.SI_SERID, serid);
        sql.where.put(SERTABLE_INTPARAM.SI_NUMID, numid);
        // Reads the stored value whatever its state, so a locally set value is returned before it
        // has been sent.
        return DB.getOneInt(sql.getSelect(SERTABLE_INTPARAM.SI_VALUE), defaultInt);
    }
    public static void beginUpdate(){
        // Calls nest: listeners are deferred until the matching number of endUpdate calls brings
        // the counter back to zero.
        updateCount++;
    }
    public static void registerServerChangeEvent(int subType, Runnable event){
        // The subtype is registered for subscription even when no listener is given.
        regSotTypes.add(subType);
        if (event == null)
            return;
        if (serverChangeEvents == null)
            serverChangeEvents = new HashMap<Integer, ArrayList<Runnable>>();
        ArrayList<Runnable> list = serverChangeEvents.get(subType);
        if (list == null){
            list = new ArrayList<Runnable>();
            serverChangeEvents.put(subType, list);
        }
        list.add(event);
    }
    private static void runServerChangeEvent(int subtype){
        if (serverChangeEvents == null)
            return;
        ArrayList<Runnable> events = serverChangeEvents.get(subtype);
        if (events == null)
            return;
        Iterator it = events.iterator();
        while (it.hasNext()){
            ((Runnable)it.next()).run();
        }
    }
    public static void registerLocalChangeEvent(int subType, Runnable event){
        regSotTypes.add(subType);
        if (localChangeEvents == null)
            localChangeEvents = new HashMap<Integer, ArrayList<Runnable>>();
        ArrayList<Runnable> list = localChangeEvents.get(subType);
        if (list == null){
            list = new ArrayList<Runnable>();
            localChangeEvents.put(subType, list);
        }
        list.add(event);
    }
    private static void runLocalChangeEvent(int subtype){
        if (localChangeEvents == null)
            return;
        ArrayList<Runnable> events = localChangeEvents.get(subtype);
        if (events == null)
            return;
        Iterator it = events.iterator();
        while (it.hasNext()){
            ((Runnable)it.next()).run();
        }
    }
    private static void changed(int subtype, boolean local){
        // While a batch is open, subtypes go into a set, so several changes to one subtype run its
        // listeners only once at endUpdate.
        if (updateCount <= 0)
            doChanged(subtype, local);
        else{
            if (local)
                synchronized (locChange){
                 locChange.add(subtype);
                }
            else
                synchronized (serChange){
                    serChange.add(subtype);
                }
        }
    }
    private static void doChanged(int subtype, boolean local){
        if (local)
            runLocalChangeEvent(subtype);
        else
            runServerChangeEvent(subtype);

        // Besides the listeners, a message carrying the subtype and 1 for local or 0 for server is
        // posted through RVSHandler.
        RVSHandler.post(RVSHandler.RM_ONLINE_TABLE_OBJECT_CHANGE, subtype, local ? 1 : 0, null);
    }
    public static void endUpdate(){
        updateCount--;
        if (updateCount <= 0){
            // Surplus endUpdate calls clamp the counter at zero.
            updateCount = 0;
            ArrayList<Integer> arr = null;
            synchronized (locChange){
                // The set is copied and cleared under its lock, and listeners run on the copy
                // outside the lock, so a listener may call changed again. Flushed subtypes run
                // listeners only, without the RVSHandler post.
                arr = new ArrayList<Integer>(locChange);
                locChange.clear();
            }
            Iterator it = arr.iterator();
            while (it.hasNext())
                runLocalChangeEvent((Integer)it.next());

            synchronized (serChange){
                arr = new ArrayList<Integer>(serChange);
                serChange.clear();
            }
            it = arr.iterator();
            while (it.hasNext())
                runServerChangeEvent((Integer)it.next());
        }
    }
    private static volatile int updateCount = 0;
    private static HashSet<Integer> locChange = new HashSet<>();
    private static HashSet<Integer> serChange = new HashSet<>();

    private static HashSet<Integer> regSotTypes = new HashSet<>();
    /**
     * The current send session number; each sender run increments it under the sender lock.
     */
    private static int locSession;

    /**
     * tag is the subtype. Each entry in the buffer has a key of the form serID:numID, followed by
     * an int field and a date field.
     */
    public static void parseRCVContent(int tag, int cType, RVSBuf buf) throws UnsupportedEncodingException {
        HashMap<RVS.ID, Integer> oldDates = null;

        SQLBuilder sql = new SQLBuilder(SERTABLE_INTPARAM.TABLE);
        sql.where.put(SERTABLE_INTPARAM.SI_SUB_TYPE, tag);
        // Rows with state above 0 are local values still waiting or in flight. Their DATEMOD
        // (column 4 in table order) is kept so that a server value older than a local change does
        // not overwrite it.
        sql.where.put(SERTABLE_INTPARAM.SI_STATE + ">", 0);
        Cursor c = null;
        try {
            c = DB.makeRawQuery(sql.getSelect("*"));
            if (c != null && c.moveToFirst()){
                do {
                    if (oldDates == null)
                        oldDates = new HashMap<RVS.ID, Integer>();
                     oldDates.put(new RVS.ID(c.getInt(1), c.getInt(2)), c.getInt(4));
                }while (c.moveToNext());
            }
        }finally{
            if (c != null)
                c.close();
        }
        // отсекаем хедер
        StringEx.SimpleParse2 sp2 = new StringEx.SimpleParse2(buf.getAsString(false));
        // Everything up to the first brace is header.
        sp2.cutBefore('{');
        ContentValues cv = new ContentValues();
        cv.put(SERTABLE_INTPARAM.SI_SUB_TYPE, tag);
        cv.put(SERTABLE_INTPARAM.SI_STATE, 0); // отлично принято и обработано
        RVS.ID id = null;
        int counter = 0;
        while (!sp2.eof()){
            sp2.cutBefore('"');
            int serID = sp2.cutIntBefore(':', -1);
            int numID = sp2.cutIntBefore("\":{", -1);
            // An entry whose ids do not parse is skipped.
            if (serID == -1 || numID == -1)
                continue;
            String tmp = sp2.cutBefore("},");
            //    "5": {"int": "1", "name": "Счетчик БСУ 6 с дат. сейчас", "date": "1500852292"},
            int val = StringEx.getValueBetweenBoundaries(tmp, "\"int\":\"", "\"", 0);
            int date = StringEx.getValueBetweenBoundaries(tmp, "\"date\":\"", "\"", 0);
            if (oldDates != null && oldDates.size()>0){
                if (id == null) id = new RVS.ID(serID, numID);
                else id.setID(serID, numID);
                Integer oldDate = oldDates.remove(id);
                // A pending local row dated 1500 beats a server entry dated 1400, which is
                // skipped. A server entry dated 1500 or later replaces it with state 0, dropping
                // the local change. Each key is removed once it has been matched.
                if (oldDate != null && oldDate > date) continue;
            }
            // cv is reused: subtype and state 0 were set once before the loop, and only these four
            // fields change per entry.
            cv.put(SERTABLE_INTPARAM.SI_SERID , serID);
            cv.put(SERTABLE_INTPARAM.SI_NUMID , numID);
            cv.put(SERTABLE_INTPARAM.SI_VALUE , val);
            cv.put(SERTABLE_INTPARAM.SI_DATEMOD , date);
            DB.insertOrReplace(SERTABLE_INTPARAM.TABLE, null, cv);
            counter++;
        }
        // Server listeners fire only if at least one row was stored.
        if (counter > 0)
            changed(tag, false);
    }
    private static Runnable doJobSent = new Runnable() {
        @Override
        public void run() {
            // NJob.lastActiveJob is taken as the job that just finished; only a successful
            // NJobOnlineSend counts.
            if (NJob.lastActiveJob != null && NJob.lastActiveJob.errorCode == 0
                    && NJob.lastActiveJob instanceof NJobOnlineSend){
                // Rows of that subtype still carrying the job's session number go to state 0 and
                // take the job's cipm.msgTypeOrDate as their date when it is positive. Rows
                // rewritten since by setValue stay at 3.
                DB.exec(SERTABLE_INTPARAM.getSQLUpdateStates((int)NJob.lastActiveJob.tag,
                        (int)NJob.lastActiveJob.localSession,
                        0, // преступило к обработке на сервере
                        ((NJobOnlineSend)NJob.lastActiveJob).cipm.msgTypeOrDate)
                        );
            }
        }
    };
    private static boolean subscribed = false;
    private static HashMap<Integer, ArrayList<Runnable>> serverChangeEvents = null;
    private static HashMap<Integer, ArrayList<Runnable>> localChangeEvents = null;
    /**
     * The state of rows set locally and not yet claimed by a send.
     */
    public static final int NEED_SEND_STATE = 3;

    public static Runnable sender = new Runnable() {
        @Override
        public void run() {
            if (!getIsSERTABLEOnline())
                return;
            int session = 0;
            // Incrementing the session and claiming the state-3 rows of every subtype (subType 0
            // means no filter) happen together under the lock, so two runs never claim the same
            // rows. Values set after the claim stay at 3 for the next run.
            synchronized(sender){
                session = ++locSession;
                DB.exec(SERTABLE_INTPARAM.getSQLUpdateStates(0, NEED_SEND_STATE, session, 0));
            }

            SQLBuilder sb = new SQLBuilder(SERTABLE_INTPARAM.TABLE);
            sb.where.put(SERTABLE_INTPARAM.SI_STATE, session);
            sb.setOrderBy(SERTABLE_INTPARAM.SI_SUB_TYPE, SERTABLE_INTPARAM.SI_DATEMOD);
            Cursor cur = null;
            HashMap<Integer, StringBuilder> content = null;
            try{
                cur = DB.makeRawQuery(sb.getSelect("*"));
                if (cur != null && cur.moveToFirst()){
                    do {
                        // Columns in table order: subtype, server id, number id, value.
                        int subType = cur.getInt(0);
                        int serID  = cur.getInt(1);
                        int idt  = cur.getInt(2);
                        int val = cur.getInt(3);
                        if (content==null)
                            content = new HashMap<Integer, StringBuilder>();
                        StringBuilder sbc = content.get(subType);
                        if (sbc == null){
                            sbc = new StringBuilder();
                            content.put(subType, sbc);
                        }
                        // Entries are joined by newlines as "serID:numID":{"int":"value"}, and
                        // value 0 gives an empty object. Rows (7,5,2,9) and (7,5,3,0) end up,
                        // after wrapping, as {"5:2":{"int":"9"}, newline, "5:3":{}}.
                        if (sbc.length() > 0) sbc.append("\n");
                        sbc.append('"');
                        sbc.append(serID);
                        sbc.append(':');
                        sbc.append(idt);
                        sbc.append("\":{");
                        if (val != 0){
                            sbc.append("\"int\":\"");
                            sbc.append(val);
                            sbc.append('"');
                        }
                        sbc.append('}');
                    }while (cur.moveToNext());
                }
            }finally{
                if (cur != null)
                    cur.close();
            }

            // If no rows were claimed, there is nothing to send.
            if (content == null || content.size() == 0)
                return;
            Iterator it = content.entrySet().iterator();
            while (it.hasNext()){
                Map.Entry<Integer, StringBuilder> entry = (Map.Entry<Integer, StringBuilder>)it.next();
                int subType = entry.getKey();
                StringBuilder content1 = entry.getValue();
                content1.insert(0, '{');
                content1.append('}');
                NJobOnlineSend job = new NJobOnlineSend();
                job.waitForLocalRIPM = false;
                job.setOnJobDoneRunnable(doJobSent);
                // The session and subtype are stored on the job so that doJobSent resets exactly
                // these rows.
                job.localSession = session;
                job.tag = subType;
                job.description = "OnlineTable.send." + String.valueOf(subType);
                job.initSendStr(NClient.currentUserID(), NConst.getMsgType(15, subType), content1.toString());
                // If the client refuses a job, the remaining subtypes are not queued. Their rows
                // keep the session number until a rollback in init or subscribe returns them to
                // state 3.
                if (!NClient.getInstance().addJob(job))
                    break;
            }

        }
    };

    public static class SERTABLE_INTPARAM extends Tables {
        public static final String TABLE = "SERTABLE_INTPARAM";
        public static final String SI_SUB_TYPE = "SI_SUB_TYPE";
        public static final String SI_SERID = "SI_SERID";
        public static final String SI_NUMID = "SI_NUMID";
        public static final String SI_VALUE = "SI_VALUE";
        public static final String SI_DATEMOD = "SI_DATEMOD";
        public static final String SI_STATE = "SI_STATE";

        /**
         * The newest DATEMOD per subtype among server-confirmed rows, used as the resume point in
         * subscribe.
         */
        private static String getSqlLastRcvDates(){
            SQLBuilder sb = new SQLBuilder(TABLE);
            sb.where.put(SI_STATE, 0);
            sb.setGroupBy(SI_SUB_TYPE);
            return sb.getSelect(SI_SUB_TYPE, MAX(SI_DATEMOD));
        }
        private static String getSQLRollBackNotSent(){
            // откатываем всё что неотправлено
            SQLBuilder sb = new SQLBuilder(TABLE);
            sb.where.put(SI_STATE + ">", 100);
            sb.values.put(SI_STATE, NEED_SEND_STATE);
            return sb.getUpdate();
        }
        /// заодно sendDatemod устанавливает
        private static String getSQLUpdateStates(int subType, int sendState,
                                                 int toState, int sendDatemod){
            SQLBuilder sb = new SQLBuilder(TABLE);
            if (subType != 0)
                sb.where.put(SI_SUB_TYPE, subType);
            sb.where.put(SI_STATE, sendState);
            sb.values.put(SI_STATE, toState);
            if (sendDatemod > 0)
                sb.values.put(SI_DATEMOD, sendDatemod);
            return sb.getUpdate();
        }
        public static String getSQLSelectValueAndDate(int subType, int serID, int idt){
            SQLBuilder sb = new SQLBuilder(TABLE);
            sb.where.put(SI_SUB_TYPE, subType);
            sb.where.put(SI_SERID, serID);
            sb.where.put(SI_NUMID, idt);
            return sb.getSelect(SI_VALUE, SI_DATEMOD);
        }
    }

}
