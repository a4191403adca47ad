/*
 * Tracks catalog elements in state 12, which the code sends to the server for details, and batches
 * those requests into NJobOnlineSend jobs. Request subclasses ask about a given collection and
 * have doActualized called once none of their elements is left pending. RequestAll sweeps several
 * catalogs and, for the database variant, rows from ELEMENTS_INFO. Every job carries
 * onRequestJobProcessDone, which reads the ids back out of the sent buffer, marks them done in
 * each live Request, and then queues checkWellDoneRequests on OneThread. Requests are held through
 * soft references, so one that nothing else holds can be collected and is pruned on the next pass.
 */
package ru.talvovan.saharprom.catalog;

import android.database.Cursor;

import java.io.EOFException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.SQLBuilder;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.network.NJob;
import ru.talvovan.saharprom.network.NJobOnlineSend;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.network.RVSBuf;
import ru.talvovan.saharprom.subscr.CatalogSubscr;
import ru.talvovan.saharprom.utils.OneThread;
import ru.talvovan.saharprom.utils.RVSHandler;
import ru.talvovan.saharprom.utils.RVSLog;

public class UnknownElements {

    public static final String TAG = "RgUNKEl";

    /**
     * Shared by every job built in this file, whether from Request.run or RequestAll.
     */
    public static NJob.IEvent onRequestJobProcessDone = new RequestJobProcessDone();

    /**
     * Runs on OneThread after a job completes, with the requestList lock held, so any doActualized
     * it triggers runs inside that lock.
     */
    public static Runnable checkWellDoneRequests = new Runnable() {
        @Override
        public void run() {
            synchronized (requestList) {
                for (Iterator<SoftReference<Request>> iter = requestList.iterator(); iter.hasNext(); ) {
                    SoftReference<Request> reqRef = iter.next();
                    SoftReference<Request> ref = reqRef;

                    // A collected Request leaves an empty reference, which is dropped here.
                    if (ref == null || ref.get() == null) {
                        iter.remove();
                    } else {
                        ref.get().checkAndNotifyIfAlreadyDone();
                    }
                }
            }

        }
    };

    /**
     * Every access shown synchronizes on the list itself; soft references mean that registering
     * here alone does not keep a Request alive.
     */
    public static ArrayList<SoftReference<Request>> requestList = new ArrayList<SoftReference<Request>>();

    public abstract static class Request implements Runnable {

        /**
         * Counts notifications made through checkAndNotifyIfAlreadyDone and is reset to 0 by
         * runUpdateElementInfo.
         */
        private volatile int notifyDoneCount = 0;
        private volatile long sessionID;
        //---- Уже все запрошеное и выполненое
        protected HashSet<Element> doneList = new HashSet<Element>();
        //---- еще в ожидании
        private HashSet<Element> elRequestList = new HashSet<Element>();
        protected volatile int mode;

        /**
         * Registration happens in the constructor, so every instance is visible to
         * onRequestJobProcessDone while something else still holds it.
         */
        public Request() {
            synchronized (requestList) {
                requestList.add(new SoftReference<Request>(this));
            }
        }

        public int runUpdateElementInfo(Collection<Element> elements, int tranMode) {
            // doneList also serves as the lock for this request's state; onRequestJobProcessDone
            // takes the same lock before marking elements.
            synchronized (doneList) {
                sessionID = RVS.getUniqLocalSession();
                doneList.clear();
                elRequestList.clear();
                mode = tranMode;

                // Null entries are skipped, state 12 elements become pending, and all others count
                // as done. The return value is the pending count; for example, 5 elements with 2
                // in state 12 return 2.
                for (Element el : elements) {
                    if (el == null) {
                        continue;
                    }
                    if (el.getState() == 12) {
                        //---- требует обновления (дозапроса на сервер)
                        elRequestList.add(el);
                    } else {
                        doneList.add(el);
                    }
                }
                notifyDoneCount = 0;
            }

            //---- пускаем запрос
            OneThread.addTask(this);
            return getWaitCount();
        }

        //---- проверить завершена ли задача устанавливается едиственый раз
        private boolean checkAndNotifyIfAlreadyDone() {
            // Any element still pending means the request is not finished.
            if (getWaitCount() > 0) {
                return false;
            }

            if (notifyDoneCount > 0) {
                return true;
            }

            // The counter is raised before doActualized, so later checks return true without
            // calling it again.
            notifyDoneCount++;
            doActualized();
            return true;
        }

        private void elementActulized(Element el) {
            // Only elements still pending move to doneList; an element reported twice, or never
            // asked for, is ignored.
            if (elRequestList != null && elRequestList.size() > 0) {
                if (elRequestList.remove(el)) {
                    //---- уже не надо запрашивать
                    doneList.add(el);
                }
            }

        }

        public int getWaitCount() {
            return elRequestList.size();
        }

        //---- преобразовать коллекцию в массив :)
        public int[] collectionToByteArray(Collection<Integer> collection) {
            // Copies the values in iteration order; null input gives null.
            if (collection == null) {
                return null;
            }
            int[] res = new int[collection.size()];
            int idx = 0;
            for (Integer t : collection) {
                res[idx++] = t.intValue();
            }
            return res;
        }

        private void putWhereClause(Collection<Element> els, SQLBuilder builder) {

            if (els.size() == 1) {
                //---- оптимизируем размер запроса
                for (Element el : els) {
                    builder.where.put("ELI_CAT_ID", el.getCatId());
                    builder.where.put("ELI_ID", el.getId());
                }
            }

            HashSet<Integer> catIdSet = new HashSet<Integer>(els.size());
            HashSet<Integer> idSet = new HashSet<Integer>(els.size());

            for (Element el : els) {
                catIdSet.add(el.getCatId());
                idSet.add(el.getId());
            }
            builder.where.put("ELI_CAT_ID", collectionToByteArray(catIdSet));
            builder.where.put("ELI_ID", collectionToByteArray(idSet));

        }

        @Override
        public void run() {
            // If nothing is pending, for example when every element was already known,
            // doActualized fires here and no job is built.
            if (checkAndNotifyIfAlreadyDone()) {
                return;
            }
            NJobOnlineSend job;

            job = new NJobOnlineSend();
            job.setOnJobProcessDoneEvent(onRequestJobProcessDone);
            job.setJobCmd(NConst.cmdGetCataloge);
            job.getSendBuf().writeCmd(NConst.cmdGetCataloge);
            job.getSendBuf().beginWriteSizedBuf();

            job.locSerID = 17;
            job.locNumID = (int) sessionID;

            // The session pair is written ahead of the element triples.
            job.getSendBuf().writeIntArr(job.locSerID, job.locNumID);

            int count = 0;
            if (elRequestList != null && elRequestList.size() > 0) {
                for (Element el : elRequestList) {
                    ++count;
                    // Each pending element adds one triple of id, catalog id and 0, the layout the
                    // done handler reads back.
                    job.getSendBuf().writeIntArr(el.getId(), el.getCatId(), 0);
                    //---- запишем в базу что запросили
                    Tables.ELEMENTS_INFO.requestUnknownSent(el.getId(), el.getCatId());
                }

                // The same sent mark is written to ELEMENTS_INFO again once the job finishes.
                job.setOnJobDoneRunnable(new Runnable() {
                    @Override
                    public void run() {
                        for (Element el : elRequestList) {
                            Tables.ELEMENTS_INFO.requestUnknownSent(el.getId(), el.getCatId());
                        }
                    }
                });
            }

            if (count <= 0) {
                // With nothing written, the request completes here under the doneList lock and no
                // job is sent.
                synchronized (doneList) {
                    doneList.addAll(elRequestList);
                    doActualized();
                }
                return;
            }

            // The pending elements are already marked as sent in ELEMENTS_INFO, but while offline
            // the job is not queued and they stay pending in this Request.
            if (!NClient.getIsOnline() || CatalogSubscr.lastCatalogSubscr == null || !CatalogSubscr.lastCatalogSubscr.getIsOnline()) {
                //---- не отправляем запрос ибо все равно сброшу
            } else {
                //---- добавим задачу на отправку клиенту
                NClient.getInstance().addJob(job);
            }
        }

        //---- уже получили все данные по по элементам по неизвестным :)
        protected abstract void doActualized();

    }

    /**
     * Two shared sweepers: the plain one scans in-memory catalogs, and the database one is also
     * registered in the static block for the all-subscribers-online event.
     */
    private static RequestAll updateAllUnknowns = new RequestAll(false);
    private static RequestAll updateAllUnknownFromDB = new RequestAll(true);
    public final static String requestAllUnknownsDesc = "requestAllUnknowns";
    /**
     * здесь проверяем что нет уже запроса нанепредставленыый элемент (просто для уменьшения трафика)
     */
    private static RVS.ID.List alreadyRequestedElementsInThisSession = new RVS.ID.List();

    private static class RequestAll implements Runnable {
        /**
         * job and job2 collect triples for the two commands during one run and are reset to null
         * at the start of each run.
         */
        private NJobOnlineSend job;
        private NJobOnlineSend job2;
        boolean isFromDB = false;
        /**
         * Positive while database rows are being replayed, and requestElement then skips writing
         * the sent mark for them.
         */
        private int unknownsUpdating = 0;

        public RequestAll(boolean runIfUnknownsWritted) {
            isFromDB = runIfUnknownsWritted;
        }

        @Override
        public void run() {
            if (!NClient.getIsOnline() || CatalogSubscr.lastCatalogSubscr == null || !CatalogSubscr.lastCatalogSubscr.getIsOnline()) {
                return;
            }
            job = null;
            job2 = null;
            if (isFromDB) {
                unknownsUpdating++;
                Cursor cursor = null;
                try {
                    // The 0 is passed through unchanged; each row yields id, catalog id and a
                    // request mode coerced through NConst.safeInt with default 0.
                    cursor = DB.makeRawQuery(Tables.ELEMENTS_INFO.getSQLForUpdateUnknownElements(0));
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                int id = cursor.getInt(0);
                                int catID = cursor.getInt(1);
                                int request_mode = NConst.safeInt(cursor.getInt(2), 0);
                                requestElement(id, catID, request_mode);
                            } while (cursor.moveToNext());
                        }
                    }
                } catch (Exception e) {
                    RVSLog.logError(TAG, "RequestUnknownsFromDB", e);
                } finally {
                    unknownsUpdating--;
                    // Incremented whether or not the query succeeded, which lets canRequestUnknown
                    // return true from then on until catalogSubscribeDropped resets it.
                    getUnknownsAfterAllOnline++;
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            // Catalogs are scanned in this fixed order, which sets the order of triples in each
            // job.
            runByCatalog(Container.getCatalogByID(1));
            runByCatalog(Container.getCatalogByID(2));
            runByCatalog(Container.getCatalogByID(9));
            runByCatalog(Container.getCatalogByID(4));
            runByCatalog(Container.getCatalogByID(8));
            // A job exists only if at least one element was written to it, so an empty sweep sends
            // nothing.
            if (job != null) {
                NClient.getInstance().addJob(job);
            }
            if (job2 != null) {
                NClient.getInstance().addJob(job2);
            }
        }

        private void runByCatalog(Catalog catalog) {
            if (catalog == null) {
                return;
            }

            for (Element el : catalog.getElements().values()) {

                // Every state 12 element of the catalog is requested with mode 0.
                if (el.getState() == 12) {
                    requestElement(el, 0);
                }
            }
        }

        private NJobOnlineSend createCatalogeJob(byte cmd) {
            NJobOnlineSend job = new NJobOnlineSend();
            job.setJobCmd(cmd);
            job.getSendBuf().writeCmd(cmd);
            job.getSendBuf().beginWriteSizedBuf();
            job.setOnJobProcessDoneEvent(onRequestJobProcessDone);

            job.locSerID = 17;
            job.locNumID = (int) RVS.getUniqLocalSession();
            job.getSendBuf().writeIntArr(job.locSerID, job.locNumID);

            return job;
        }

        private NJobOnlineSend ensureJob(byte cmd) {
            // Maps the literal values 40 and 41 to job and job2; any other value returns null.
            if (cmd == 40) {
                if (job == null) {
                    job = createCatalogeJob(NConst.cmdGetCataloge);
                }
                return job;
            }
            if (cmd == 41) {
                if (job2 == null) {
                    job2 = createCatalogeJob(NConst.cmdGetCataloge2);
                }
                return job2;
            }
            return null;
        }

        private void requestElement(Element el, int request_mode) {
            requestElement(el.getId(), el.getCatId(), request_mode);
        }

        private void requestElement(int id, int catID, int request_mode) {
            // An id or catalog id of 0 is ignored.
            if (id != 0 && catID != 0) {
                // An element already sent this session is skipped, even if a later sweep still
                // finds it in state 12.
                if (alreadyRequestedElementsInThisSession.contains(catID, id)) {
                    return;
                }
                alreadyRequestedElementsInThisSession.add(catID, id);
                if (unknownsUpdating <= 0) {
                    Tables.ELEMENTS_INFO.requestUnknownSent(id, catID);
                }
                NJobOnlineSend ensureJob;
                // The current user's own catalog 2 element goes on the second command; every other
                // element goes on the first.
                if (2 == catID && NClient.currentUserID() == id) {
                    ensureJob = ensureJob(NConst.cmdGetCataloge2);
                } else {
                    ensureJob = ensureJob(NConst.cmdGetCataloge);
                }
                ensureJob.getSendBuf().writeIntArr(new int[]{id, catID, request_mode});
                RVSLog.logVerbose(TAG, String.format("rqUnknown=%d:%d", new Object[]{Integer.valueOf(id), Integer.valueOf(catID)}));
            }
        }
    }

    /**
     * Number of database sweeps finished since the last subscription drop; while it is 0,
     * canRequestUnknown returns false.
     */
    private static int getUnknownsAfterAllOnline = 0;

    static {
        getUnknownsAfterAllOnline = 0;
        // From here on, each all-subscribers-online event runs the database sweep.
        RVSHandler.registerEvent(RVSHandler.RM_ALL_SUBSCRIBERS_NOW_ONLINE, updateAllUnknownFromDB);
    }

    public static void actualizeInfoAboutUnknownElements() {
        if (updateAllUnknowns == null) {
            updateAllUnknowns = new RequestAll(false);
        }
        // Queued on OneThread with a 1000 delay rather than run inline.
        OneThread.addTaskPostpone(updateAllUnknowns, 1000);
    }

    public static boolean canRequestUnknown() {
        if (getUnknownsAfterAllOnline <= 0) {
            return false;
        }
        // Checks the user catalog subscription held by RVS, not the
        // CatalogSubscr.lastCatalogSubscr checked elsewhere.
        CatalogSubscr catSubscr = RVS.getInstance().userCatalogRcv;
        return catSubscr != null && catSubscr.getIsOnline();
    }

    public static void catalogSubscribeDropped() {
        // Resets both gates, so the next online event replays the database rows and elements
        // requested earlier can be sent again.
        getUnknownsAfterAllOnline = 0;
        alreadyRequestedElementsInThisSession.clear();
    }

    public static void prepareElementForShow(Element element) {
        prepareElementForShow(element, false);
    }

    public static void prepareElementForShow(Element element, boolean mightBeAlreadyUnknownButNeedRequest) {
        if (element == null) {
            return;
        }
        if (!canRequestUnknown()) {
            RVSLog.logInfo(TAG, "stopped request for " + element.toString());
            return;
        }
        // Elements in state 14 are passed to setUnknown, only when the caller asks, before the
        // state 12 check below.
        if (mightBeAlreadyUnknownButNeedRequest && element.getState() == 14) {
            element.setUnknown();
        }
        // A state 12 element triggers a full sweep rather than a request for this element alone.
        if (element.getState() == 12) {
            actualizeInfoAboutUnknownElements();
        }
    }

    public static int getUnknownElementsCount(Collection<Element> elements) {
        int count = 0;
        // Null entries are skipped; null or empty input returns 0.
        if (elements != null && elements.size() != 0) {
            for (Element element : elements) {
                if (element != null) {
                    if (element.getState() == 12) {
                        count++;
                    }
                }
            }
            return count;
        }
        return 0;
    }

    private static class RequestJobProcessDone implements NJob.IEvent {
        @Override
        public void onEvent(NJob res_job) {
            // Events from other job types are ignored.
            if (!(res_job instanceof NJobOnlineSend)) {
                return;
            }
            // With no registered requests there is nothing to notify, so the buffer is not parsed.
            if (requestList == null || requestList.size() == 0) {
                return;
            }
            HashSet<Element> processedElements = new HashSet<Element>();
            RVSBuf buf = ((NJobOnlineSend) res_job).getSendBuf();
            buf.setPosition(13);
            StringBuilder sb = new StringBuilder();
            sb.append("UnknownEl processDone. rqList=[");
            // Each step consumes 12 bytes, the id, catalog id and a skipped third int of a triple
            // written when the job was built.
            while (buf.available() >= 12) {
                try {
                    int itemID = buf.readInt();
                    int catID = buf.readInt();
                    sb.append(catID);
                    sb.append(':');
                    sb.append(itemID);
                    sb.append(',');
                    buf.skip(4);
                    // Only elements Container already knows are matched; other ids are logged but
                    // not marked.
                    Element element = Container.getElementByID(itemID, catID);
                    if (element != null) {
                        processedElements.add(element);
                    }
                } catch (EOFException ex) {
                    RVSLog.logExceptStackTrace(ex);
                }
            }
            RVSLog.logInfo(TAG, sb.toString());
            // With nothing matched, no request is notified.
            if (processedElements.size() <= 0) {
                return;
            }
            synchronized (requestList) {
                for (Iterator<SoftReference<Request>> iter = requestList.iterator(); iter.hasNext(); ) {
                    SoftReference<Request> reqRef = iter.next();
                    SoftReference<Request> ref = reqRef;

                    if (ref == null || ref.get() == null) {
                        iter.remove();
                    } else {
                        Request req = ref.get();
                        // This is the same lock runUpdateElementInfo holds, so marking cannot
                        // interleave with a request being reset.
                        synchronized (req.doneList) {
                            for (Element ntfElement : processedElements) {
                                req.elementActulized(ntfElement);
                            }
                        }
                    }
                }
            }
            // The completion check is deferred to OneThread rather than firing doActualized on
            // this thread.
            OneThread.addTask(UnknownElements.checkWellDoneRequests);
        }
    }
}
