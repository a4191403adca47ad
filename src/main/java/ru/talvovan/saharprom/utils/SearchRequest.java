/*
 * Runs a text search over locally stored forum messages or user messages, then over a server, and
 * reports each finished stage to an Android Handler. TwoStageSearch.run is queued on OneThread and
 * runs one stage per call: the first call runs the local stage and the next runs the server stage.
 * doStageDone posts RMU_SEARCH_DONE and queues the task again while a stage remains and errorCode
 * is still zero. The server stage either queues an NJobSearch with NClient, whose callback merges
 * hits later, or fetches JSON over HTTP on the worker thread. stop raises stopCount, which the
 * stages check to quit early.
 */
package ru.talvovan.saharprom.utils;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.SQLBuilder;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.network.NJobSearch;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;

public abstract class SearchRequest implements Runnable {
    /**
     * Shared by all requests and incremented by every constructor, so it always identifies the
     * most recently created search. Each message carries in arg1 the value it had when its
     * request was created.
     */
    static protected int sessionNumber = 0;
    /**
     * Copy of sessionNumber taken in the constructor; every RMU_SEARCH_DONE message from this
     * request carries it in arg1.
     */
    protected int ownSession = 0;
    /**
     * run returns at once when this is null or empty, so runLocal and runServer are only reached
     * with non-empty text.
     */
    protected String searchText;
    /**
     * Receiver of all messages; when null, run does nothing and sendMessage drops the message.
     */
    Handler userHandle;
    protected static final int DEF_STAGE_RUNNING = 0;
    protected static final int DEF_STAGE_DONE = 1;
    protected static final int DEF_STAGE_FAILED = -1;
    /**
     * Stage codes sent in arg2 of RMU_SEARCH_DONE, telling the receiver which stage finished.
     */
    public static final int DEF_STAGE_LOCAL  = 1;
    public static final int DEF_STAGE_SERVER = 2;

    /**
     * Value placed in Message.what by doStageDone when a stage ends.
     */
    public static final int RMU_SEARCH_DONE = 15233;
    public static final int RMU_SEARCH_PREPARE = 15234;

    /**
     * Zero while no stage has failed; run sets -1 when runLocal returns -1 and -2 when runServer
     * returns -1, and the server callbacks set -13 when the job reports an error. Any non-zero
     * value stops doStageDone from queuing the next stage.
     */
    public int errorCode = 0;
    /**
     * The local stages append hits in query order without sorting; only addToResults sorts the
     * list and removes duplicates.
     */
    public ArrayList<RVS.IDDate> results = new ArrayList<>();
    public RVS.ID.List resultIds = new RVS.ID.List();
    /**
     * Written by stop and read by the worker thread between steps, hence volatile; any value above
     * zero means the request was cancelled.
     */
    public volatile int stopCount = 0;

    /**
     * Returns the global counter, not ownSession, so a receiver can compare a message's arg1 with
     * it and ignore messages from a search that a newer one has replaced.
     */
    public int getCurrentSession(){
        return sessionNumber;
    }

    /**
     * Base for the searches: subclasses override runLocal and runServer and return -1 on failure,
     * 0 when a callback will call doStageDone later, and any other value when the stage has
     * already finished.
     */
    public static class TwoStageSearch extends SearchRequest {
        public boolean stageLocalStarted = false;
        public boolean stageServerStarted = false;

        public TwoStageSearch(String srchtxt, Handler hnd) {
            super(srchtxt,hnd);
            stageLocalStarted = false;
            stageServerStarted = false;

        }

        /**
         * The default returns 1, so a stage that is not overridden counts as finished at once with
         * no hits.
         */
        protected int runLocal() {
            return 1;
        }

        protected int runServer(){
            return 1;
        }

        @Override
        public void run() {
            // A cancelled request stops here even if it was queued before stop removed it.
            if (stopCount>0) return;
            if (StringEx.strIsEmpty(searchText) || userHandle==null) return;
            // The two flags let the same object be queued twice: each call starts the first stage
            // not yet started.
            if (!stageLocalStarted) {
                stageLocalStarted = true;
                int runres = runLocal();
                if (runres==-1) errorCode = -1;
                // A return of 0 means the stage runs asynchronously and reports itself, so nothing
                // is sent here; -1 is still reported, with errorCode already set.
                if (runres!=0) {
                    doStageDone(DEF_STAGE_LOCAL);
                }
            } else if (!stageServerStarted) {
                stageServerStarted = true;
                int runres = runServer();
                if (runres==-1) errorCode = -2;
                if (runres!=0){
                    doStageDone(DEF_STAGE_SERVER);
                }
            }
        }

        /**
         * After the local stage the server flag is still false, so with errorCode 0 the request
         * queues itself again for the server stage. After the server stage both flags are true and
         * nothing more is queued. A local failure (errorCode -1) therefore skips the server stage.
         */
        protected void doStageDone(int nstage){
            if (stopCount>0) return;
            // The session captured at creation is sent, so a newer search created meanwhile does
            // not change the value that this message carries.
            sendMessage(RMU_SEARCH_DONE, ownSession, nstage, this);
            if ((errorCode==0) && ((stageLocalStarted==false) || (stageServerStarted==false))) {
                OneThread.addTask(this);
            }
        }

        /**
         * Merges one batch of server hits into the shared lists; a null list makes the call do
         * nothing.
         */
        protected void addToResults(ArrayList<RVS.IDDate> newresults, RVS.ID.List newresultids){
            if (newresults==null || newresultids==null) return;
            // Both lists change under the request's monitor because this may run from the
            // NJobSearch completion callback rather than from run.
            synchronized (this) {
                resultIds.addAll(newresultids);
                results.addAll(newresults);
                // Compares by date, then by numID, and negates the result, reversing the order
                // NConst.compareInt gives. Null entries sort after all non-null ones.
                Collections.sort(results, new Comparator<RVS.IDDate>() {
                    @Override
                    public int compare(RVS.IDDate idd1, RVS.IDDate idd2) {
                        if ((idd1==null) && (idd2==null)) return 0;
                        if (idd2==null) return -1;
                        if (idd1==null) return 1;
                        int res = NConst.compareInt(idd1.date, idd2.date);
                        if (res==0) res = NConst.compareInt(idd1.numID,idd2.numID);
                        if (res!=0) res = -res;
                        return res;
                    }
                });
                // Walks the sorted list and removes an entry that RVS.IDDate.equals reports equal
                // to the entry kept just before it.
                RVS.IDDate lastidd = null;
                for (Iterator<RVS.IDDate> ddit = results.iterator(); ddit.hasNext(); ){
                    RVS.IDDate iter = ddit.next();
                    if ((lastidd!=null) && lastidd.equals(iter)) {
                        ddit.remove();
                        // After a removal nothing counts as the previous entry, so the entry that
                        // follows a removed one is always kept.
                        lastidd = null;
                    } else {
                        lastidd = iter;
                    }
                }
            }
        }

    }

    /**
     * Searches the messages of one forum, first in the local FORUM_MESSAGES table and then through
     * an NJobSearch sent with NClient.
     */
    public static class InLines extends SearchRequest.TwoStageSearch {
        protected Element elForum;
        public InLines(Element forum, String srchtxt, Handler hnd) {
            super(srchtxt,hnd);
            elForum = forum;
            // Scheduled only after elForum is set, so the first run never sees it unset.
            OneThread.addTaskPostpone(this,100);
        }

        @Override
        public int runLocal() {
            if (stopCount>0) return -1;
            // Returning -1 makes run set errorCode -1, which prevents the server stage.
            if (elForum==null || searchText==null || searchText.length()==0 || userHandle==null) return -1;
            String up_searchTxt = searchText.toLowerCase();

            // The filter on both forum id and catalog id, ordered by modification date descending,
            // makes local hits arrive newest first.
            SQLBuilder qb = new SQLBuilder("FORUM_MESSAGES");
            qb.where.put("FORUM_ID", elForum.getId());
            qb.where.put("FORUM_CAT_ID", elForum.getCatId());
            qb.setOrderBy("MSG_DATE_MOD DESC");
            Cursor cursor = null;
            try {
                cursor = DB.makeRawQuery(qb.getSelect("*"));
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        // Returning from inside the try still closes the cursor in finally.
                        if (stopCount>0) return -1;
                        // Columns are read by position from SELECT *: 14 is taken as the body and
                        // 15 as the title. The match is a case-insensitive substring test, so the
                        // text "Sugar" matches a body containing "brown sugar".
                        String cBody = cursor.getString(14);
                        boolean found = (cBody != null && cBody.toLowerCase().contains(up_searchTxt));
                        // The title is checked only when the body did not match, so a row is added
                        // at most once.
                        if (!found) {
                            String cTitle = cursor.getString(15);
                            found = (cTitle != null && cTitle.toLowerCase().contains(up_searchTxt));
                        }
                        if (found) {
                            int nserverid = cursor.getInt(0);
                            int nnumId = cursor.getInt(1);
                            if (resultIds==null) resultIds = new RVS.ID.List();
                            resultIds.addID(nserverid, nnumId);
                            // Column 9 supplies the date used later when addToResults sorts.
                            results.add(new RVS.IDDate(nserverid, nnumId, cursor.getInt(9)));
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Returns 1 even when nothing matched, so run reports the local stage finished and
            // queues the server stage.
            return 1;
        }

        @Override
        public int runServer() {
            if (stopCount>0) return -1;
            if (!NClient.getIsOnline() || elForum==null) return -1;
            NJobSearch ejob = new NJobSearch(NConst.getMsgType(9,104), elForum.getId(), elForum.getCatId(), searchText);
            ejob.setOnJobDoneRunnable(new Runnable() {
                @Override
                public void run() {
                    String msgStr = String.format("forum %d:%d search ", elForum.getCatId(), elForum.getId());
                    if (ejob.errorCode==0){
                        RVSLog.logInfo("SERVSEARCH", msgStr + "found="+String.valueOf((ejob.results!=null)?ejob.results.size():0));
                        addToResults(ejob.results,ejob.resultIds);
                    } else {
                        RVSLog.logError("SERVSEARCH", msgStr + "errorcode=" + String.valueOf(ejob.errorCode));
                        // The done message is still sent below; this code only tells the receiver
                        // that the server part failed.
                        errorCode = -13;
                    }
                    doStageDone(DEF_STAGE_SERVER);
                }
            });
            if (NClient.getInstance().addJob(ejob)){
                return 0;
            } else {
                return -1;
            }
        }
    }

    /**
     * Same two stages as InLines, but the local query keeps only rows with MSG_STATUS 0 and takes
     * the date from column 10, and the server stage fetches JSON from a given URL.
     */
    public static class InLinesSolr extends SearchRequest.TwoStageSearch {
        protected Element elForum;
        private String solrSearchUrl;
        public InLinesSolr(Element ielForum, String srchtxt, String isolrSearchUrl, Handler hnd) {
            super(srchtxt,hnd);
            elForum = ielForum;
            solrSearchUrl = isolrSearchUrl;
            OneThread.addTaskPostpone(this,100);
        }

        @Override
        public int runLocal() {
            if (stopCount>0) return -1;
            if (elForum==null || searchText==null || searchText.length()==0 || userHandle==null) return -1;
            String up_searchTxt = searchText.toLowerCase();

            SQLBuilder qb = new SQLBuilder("FORUM_MESSAGES");
            qb.where.put("FORUM_ID", elForum.getId());
            qb.where.put("FORUM_CAT_ID", elForum.getCatId());
            qb.where.put("MSG_STATUS", 0);
            qb.setOrderBy("MSG_DATE_MOD DESC");
            Cursor cursor = null;
            try {
                cursor = DB.makeRawQuery(qb.getSelect("*"));
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        if (stopCount>0) return -1;
                        String cBody = cursor.getString(14);
                        boolean found = (cBody != null && cBody.toLowerCase().contains(up_searchTxt));
                        if (!found) {
                            String cTitle = cursor.getString(15);
                            found = (cTitle != null && cTitle.toLowerCase().contains(up_searchTxt));
                        }
                        if (found) {
                            int nserverid = cursor.getInt(0);
                            int nnumId = cursor.getInt(1);
                            if (resultIds==null) resultIds = new RVS.ID.List();
                            resultIds.addID(nserverid, nnumId);
                            // Here column 10, not column 9, supplies the date for sorting.
                            results.add(new RVS.IDDate(nserverid, nnumId, cursor.getInt(10)));
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return 1;
        }

        @Override
        public int runServer(){
            if (stopCount>0) return -1;
            if (solrSearchUrl==null || solrSearchUrl.length()==0) return -1;
            String server_response = "";
            try {
                URL url = new URL(solrSearchUrl);
                HttpURLConnection hc = (HttpURLConnection) url.openConnection();
                UrlConnectionUtils.addUserAgentToUrlConnection(hc);
                hc.setRequestMethod("GET");
                hc.setRequestProperty("charset", "utf-8");
                hc.setUseCaches(false);
                int responseCode = hc.getResponseCode();
                if (responseCode == 200){
                    InputStream inputStream = hc.getInputStream();
                    server_response = StringEx.readStream(inputStream);
                    ArrayList<RVS.IDDate> msgids = new ArrayList<>();
                    RVS.ID.List resids = new RVS.ID.List();
                    JSONObject jsonObj = new JSONObject(server_response);
                    // An error field in the reply is only logged; the empty lists are still passed
                    // to addToResults and the stage reports success.
                    String error = JsonEx.getString(jsonObj, "error", "");
                    boolean is_error_in_json = error.length()!=0;
                    String method = "FORUMSEARCH";
                    if (is_error_in_json) {
                        RVSLog.logInfo(method, String.format("error in json=%s url=%s jsontext=%s", error, solrSearchUrl, server_response));
                    } else {
                        JSONArray datajarr = JsonEx.getJSONArrayDef(jsonObj, "data", null);
                        if (datajarr==null){
                            RVSLog.logError(method, String.format("no data in json url=%s json=%s", solrSearchUrl, server_response));
                            return -1;
                        }
                        // Array items that are not objects are skipped, and any missing field
                        // takes -1 and is rejected by the check below; for example an item with
                        // serverid 5 and msgno 12 but no timerecv adds nothing.
                        for (int ni = 0; ni < datajarr.length(); ni++) {
                            Object jsonObj2 = datajarr.get(ni);
                            if (jsonObj2 instanceof JSONObject){
                                JSONObject json_el = (JSONObject)jsonObj2;
                                int serverid = JsonEx.getInt(json_el, "serverid", -1);
                                int numid = JsonEx.getInt(json_el, "msgno", -1);
                                int timerecv = JsonEx.getInt(json_el, "timerecv", -1);
                                if (serverid>=0 && numid >=0 && timerecv >=0) {
                                    msgids.add(new RVS.IDDate(serverid, numid, timerecv));
                                    resids.addID(serverid, numid);
                                }
                            }
                        }
                        if (msgids.size()==0) {
                            RVSLog.logInfo(method, String.format("data is empty json url=%s json=%s", solrSearchUrl, server_response));
                        }
                    }
                    // The hits go through addToResults, so they are sorted and deduplicated
                    // together with the local ones.
                    addToResults(msgids,resids);
                } else {
                    String err = "Неправильный код ответа = "+String.valueOf(responseCode);
                    RVSLog.logError("FORUMSEARCH",String.format("responseCode error=%s ulr=%s",err,solrSearchUrl));
                    RVSLog.logHeaders(hc);
                    return -1;
                }
            } catch (Exception ex) {
                RVSLog.logExceptStackTrace(ex);
                RVSLog.logError("FORUMSEARCH",String.format("except url=%s server_response=%s",solrSearchUrl,server_response),ex);
            }
            return 1;
        }
    }

    /**
     * Searches one user's messages in the MSGS table by body text, then through an NJobSearch for
     * that user.
     */
    public static class InMessages extends SearchRequest.TwoStageSearch {
        private int userID;

        public InMessages(int nuserID, String srchtxt, Handler hnd) {
            super(srchtxt, hnd);
            userID = nuserID;
            // Queued with a postpone of 10 rather than the 100 used for the forum searches.
            OneThread.addTaskPostpone(this,10);
        }

        @Override
        public int runLocal() {
            // There is no null check here; it relies on run having returned already for null or
            // empty text.
            String up_searchTxt = searchText.toLowerCase();

            SQLBuilder qb = new SQLBuilder("MSGS");
            qb.where.put("MSG_USER_ID", userID);
            qb.setOrderBy("MSG_DATE DESC");
            Cursor cursor = null;
            try {
                cursor = DB.makeRawQuery(qb.getSelect("*"));
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        if (stopCount>0) return -1;
                        // Column 6 is searched as the body and column 5 supplies the date; rows
                        // have no title check.
                        String cBody = cursor.getString(6);
                        boolean found = (cBody != null && cBody.toLowerCase().contains(up_searchTxt));
                        if (found) {
                            int nserverid = cursor.getInt(0);
                            int nnumId = cursor.getInt(1);
                            if (resultIds==null) resultIds = new RVS.ID.List();
                            resultIds.addID(nserverid, nnumId);
                            results.add(new RVS.IDDate(nserverid, nnumId, cursor.getInt(5)));
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return 1;
        }

        @Override
        public int runServer() {
            if (stopCount>0) return -1;
            if (!NClient.getIsOnline()) return -1;
            NJobSearch ejob = new NJobSearch(4, userID, searchText);
            ejob.setOnJobDoneRunnable(new Runnable() {
                @Override
                public void run() {
                    String msgStr = String.format("user %d search ", userID);
                    if (ejob.errorCode==0){
                        RVSLog.logInfo("SERVSEARCH", msgStr + "found="+String.valueOf((ejob.results!=null)?ejob.results.size():0));
                        addToResults(ejob.results,ejob.resultIds);
                    } else {
                        RVSLog.logError("SERVSEARCH", msgStr + "errorcode=" + String.valueOf(ejob.errorCode));
                        errorCode = -13;
                    }
                    doStageDone(DEF_STAGE_SERVER);
                }
            });
            if (NClient.getInstance().addJob(ejob)){
                return 0;
            } else {
                return -1;
            }
        }
    }

    /**
     * Same as InMessages, except the local query adds an MSG_SERSTATUS condition with the value 3
     * and the server stage fetches JSON from a given URL.
     */
    public static class InMessagesSolr extends SearchRequest.TwoStageSearch {
        private int userID;
        private String solrSearchUrl;

        public InMessagesSolr(int nuserID, String srchtxt, String isolrSearchUrl, Handler hnd) {
            super(srchtxt, hnd);
            userID = nuserID;
            solrSearchUrl = isolrSearchUrl;
            OneThread.addTaskPostpone(this,10);
        }

        @Override
        public int runLocal() {
            String up_searchTxt = searchText.toLowerCase();

            SQLBuilder qb = new SQLBuilder("MSGS");
            qb.where.put("MSG_USER_ID", userID);
            qb.where.put("MSG_SERSTATUS<", 3);
            qb.setOrderBy("MSG_DATE DESC");
            Cursor cursor = null;
            try {
                cursor = DB.makeRawQuery(qb.getSelect("*"));
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        if (stopCount>0) return -1;
                        String cBody = cursor.getString(6);
                        boolean found = (cBody != null && cBody.toLowerCase().contains(up_searchTxt));
                        if (found) {
                            int nserverid = cursor.getInt(0);
                            int nnumId = cursor.getInt(1);
                            if (resultIds==null) resultIds = new RVS.ID.List();
                            resultIds.addID(nserverid, nnumId);
                            results.add(new RVS.IDDate(nserverid, nnumId, cursor.getInt(5)));
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return 1;
        }

        @Override
        public int runServer(){
            if (stopCount>0) return -1;
            if (solrSearchUrl==null || solrSearchUrl.length()==0) return -1;
            String server_response = "";
            try {
                URL url = new URL(solrSearchUrl);
                HttpURLConnection hc = (HttpURLConnection) url.openConnection();
                UrlConnectionUtils.addUserAgentToUrlConnection(hc);
                hc.setRequestMethod("GET");
                hc.setRequestProperty("charset", "utf-8");
                hc.setUseCaches(false);
                int responseCode = hc.getResponseCode();
                if (responseCode == 200){
                    InputStream inputStream = hc.getInputStream();
                    server_response = StringEx.readStream(inputStream);
                    ArrayList<RVS.IDDate> msgids = new ArrayList<>();
                    RVS.ID.List resids = new RVS.ID.List();
                    JSONObject jsonObj = new JSONObject(server_response);
                    String error = JsonEx.getString(jsonObj, "error", "");
                    boolean is_error_in_json = error.length()!=0;
                    String method = "MSGSEARCH";
                    if (is_error_in_json) {
                        RVSLog.logInfo(method, String.format("error in json=%s url=%s jsontext=%s", error, solrSearchUrl, server_response));
                    } else {
                        JSONArray datajarr = JsonEx.getJSONArrayDef(jsonObj, "data", null);
                        if (datajarr==null){
                            RVSLog.logError(method, String.format("no data in json url=%s json=%s", solrSearchUrl, server_response));
                            return -1;
                        }
                        for (int ni = 0; ni < datajarr.length(); ni++) {
                            Object jsonObj2 = datajarr.get(ni);
                            if (jsonObj2 instanceof JSONObject){
                                JSONObject json_el = (JSONObject)jsonObj2;
                                int serverid = JsonEx.getInt(json_el, "serverid", -1);
                                int numid = JsonEx.getInt(json_el, "msgno", -1);
                                int timerecv = JsonEx.getInt(json_el, "timerecv", -1);
                                if (serverid>=0 && numid >=0 && timerecv >=0) {
                                    msgids.add(new RVS.IDDate(serverid, numid, timerecv));
                                    resids.addID(serverid, numid);
                                }
                            }
                        }
                        if (msgids.size()==0) {
                            RVSLog.logInfo(method, String.format("data is empty json url=%s json=%s", solrSearchUrl, server_response));
                        }
                    }
                    addToResults(msgids,resids);
                } else {
                    String err = "Неправильный код ответа = "+String.valueOf(responseCode);
                    RVSLog.logError("MSGSEARCH",String.format("responseCode error=%s url=%s",err,solrSearchUrl));
                    RVSLog.logHeaders(hc);
                    return -1;
                }
            } catch (Exception ex) {
                RVSLog.logExceptStackTrace(ex);
                RVSLog.logError("MSGSEARCH",String.format("except url=%s server_response=%s",solrSearchUrl,server_response),ex);
            }
            return 1;
        }
    }

    /**
     * Each new request raises the shared counter, so the third request created gets session 3, and
     * earlier ones see that their ownSession no longer matches getCurrentSession.
     */
    public SearchRequest(String srchtxt, Handler hnd) {
        sessionNumber++;
        ownSession = sessionNumber;
        errorCode = 0;
        searchText=srchtxt;
        userHandle = hnd;
        resultIds.clear();
        results.clear();
    }

    /**
     * Removes any pending queued run; a stage already running quits at its next stopCount check,
     * and doStageDone sends nothing afterwards, including from a server callback that fires later.
     */
    public void stop() {
        stopCount++;
        OneThread.removeTask(this);
    }

    /**
     * Builds a Message with the type in what, the session in arg1 and the stage in arg2, passing
     * the request itself in obj so the receiver can read results and errorCode.
     */
    protected void sendMessage(int msgType, int pkg, int stage, Object obj){
        if (userHandle == null){
            return;
        }

        Message msg = new Message();
        msg.what = msgType;
        msg.arg1 = pkg;
        msg.arg2 = stage;
        msg.obj = obj;
        userHandle.sendMessage(msg);
    }

}
