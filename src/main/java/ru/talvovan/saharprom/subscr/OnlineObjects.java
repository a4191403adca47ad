/*
 * Keeps an in-memory cache of key/value items, each identified by a full message type, loaded from
 * the SEROBJ table and parsed with the data format registered for that type or its base type. A
 * local edit timestamps the key in the item's change log, writes the row with SO_FLAG 4 and
 * schedules sender. sender claims flagged rows under a unique session value and sends them as one
 * job group; when handleMessage sees that group finish, doAfterContentSent clears the claimed
 * rows. Server content enters through contentReceived, which either replaces an item or merges in
 * local edits not older than the server date, and records history. Every change fans out through a
 * handler post, sub-type reactions and registered runnables; OOItemElArr also mirrors its values
 * as per-element id lists.
 */
package ru.talvovan.saharprom.subscr;

import android.database.Cursor;
import android.os.Message;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.talvovan.saharprom.catalog.Catalog;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.catalog.User;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.SQLBuilder;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.network.NJob;
import ru.talvovan.saharprom.network.NJobOnlineSend;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.SimpleXML;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.OneThread;
import ru.talvovan.saharprom.utils.RVSHandler;
import ru.talvovan.saharprom.utils.RVSLog;

/** ONLINE OBJECT's */
public class OnlineObjects extends BaseSubscr {

  /**
   * setContent switches on the literal values 1 and 2, so these codes must stay equal to those
   * case labels.
   */
  public static final int OOBJ_TEXT_FORMAT = 0;
  public static final int OOBJ_XML_FORMAT = 1;
  public static final int OOBJ_INI_FORMAT = 2;
  public static final String DEF_TEXT_TAG = "content";
  /**
   * Used by getDataFormat when neither the message type nor its base type has a registered format.
   */
  public static final int DEF_OOBJ_FORMAT = OOBJ_XML_FORMAT;
  /**
   * Set by the constructor; getInstance returns null until an OnlineObjects has been constructed,
   * and sender hands this object to each job group as its async handler.
   */
  private static OnlineObjects instance;
  /**
   * Consulted by getDataFormat only after a lookup in oobjMsgTypeFormat misses.
   */
  public static HashMap<Integer, Integer> defOOBJBaseTypeFormat =
    new HashMap<Integer, Integer>(); // Integer by baseType, Integer = DATA_FORMAT
  /**
   * Filled only through addToSubscribeDF; guarded together with oobjMsgTypes by locking
   * oobjMsgTypes.
   */
  public static HashMap<Integer, Integer> oobjMsgTypeFormat =
    new HashMap<Integer, Integer>(); // Integer = ID, Integer = DATA_FORMAT
  /**
   * Appended to without a duplicate check.
   */
  public static ArrayList<Integer> oobjMsgTypes = new ArrayList<Integer>(); // Integer = ID

  /** subscribe by baseType and subType with the given data format */
  public static void addToSubscribeDF(int baseType, int subType, int dataFormat) {
    // The message type combines base and sub type through NConst.getMsgType, the same key used for
    // ooItems and the registered runnables.
    int subscrType = NConst.getMsgType(baseType, subType);
    addToSubscribeDF(subscrType, dataFormat);
    synchronized (oobjMsgTypes) {
      oobjMsgTypes.add(subscrType);
      oobjMsgTypeFormat.put(subscrType, dataFormat);
    }
  }

  /** subscribe by msgType with the given data format */
  public static void addToSubscribeDF(int subscrType, int dataFormat) {
    // A single lock on oobjMsgTypes keeps the list and the format map updated together.
    synchronized (oobjMsgTypes) {
      oobjMsgTypes.add(subscrType);
      oobjMsgTypeFormat.put(subscrType, dataFormat);
    }
  }

  /**
   * Registers no format, so getDataFormat falls back to the base-type default for this type.
   */
  public static void addToSubscribe(int baseType, int subType) {
    synchronized (oobjMsgTypes) {
      oobjMsgTypes.add(NConst.getMsgType(baseType, subType));
    }
  }

  /**
   * Base type 3 is the mainMsgBaseType set in the constructor and the one doAfterContentSent
   * filters on.
   */
  public static void addToSubscribe(int subType) {
    addToSubscribe(3, subType);
  }

  @Override
  public boolean init() {
    return super.init();
  }

  static {
    // Runs at class load: base type 3 defaults to XML, so the sub types registered below parse as
    // XML unless addToSubscribeDF overrides them.
    defOOBJBaseTypeFormat.put(3, OOBJ_XML_FORMAT);

    OnlineObjects.addToSubscribe(36);
    OnlineObjects.addToSubscribe(37);
    OnlineObjects.addToSubscribe(NConst.SUB_TYPE_OO_CONTACTS);
    OnlineObjects.addToSubscribe(72);
  }

  public static OnlineObjects getInstance() {
    return instance;
  }

  /**
   * Sends pending local edits in two phases: claim every row with flag 4 by overwriting the flag
   * with a unique session value, then select only rows holding that value. If nothing is selected,
   * or the client is offline, the claim is undone.
   */
  public static Runnable sender = new Runnable() {

    @Override
    public void run() {
      // The session value serves both as the claim marker in SO_FLAG and as the group's
      // localSession, which is how doAfterContentSent later finds exactly these rows.
      final long localSession = RVS.getUniqLocalSession();
      SQLBuilder sbUpd = new SQLBuilder("SEROBJ");
      sbUpd.values.put("SO_FLAG", localSession);
      sbUpd.where.put("SO_FLAG = ", 4);
      //exec for all not only for this userID!!!!!
      sbUpd.where
        .put("SO_BASE_TYPE", new int[]{3, 14});
      DB.safeExec(sbUpd.getUpdate());

      // Selecting by the session instead of by flag 4 means edits flagged after the update above
      // wait for the next run instead of joining this group.
      SQLBuilder sbSel = new SQLBuilder("SEROBJ");
      sbSel.where.put("SO_FLAG", localSession);

      NJob.Group gr = null;
      Cursor c = null;
      try {
        c = DB.makeRawQuery(sbSel.getSelect("*"));
        if (c != null && c.moveToFirst()) {
          do {
            // The group is built lazily, so with no claimed rows gr stays null and the revert
            // branch runs, matching nothing.
            if (gr == null) {
              gr = new NJob.Group();
              gr.localSession = localSession;
              // Lets this object's handleMessage receive RM_NJOB_DONE carrying this group.
              gr.setAsyncHandler(getInstance());
            }
            NJobOnlineSend job = new NJobOnlineSend();
            // Column 5 holds the serialized content, the same column loadFromDB parses.
            job.initSendText(c.getInt(0), c.getInt(1), c.getString(5));
            gr.addJob(job);
          } while (c.moveToNext());
        }
      } catch (Exception e) {
        // A failure mid-iteration is only logged; a partly filled group is still sent, while
        // unread claimed rows keep the session flag.
        RVSLog.logWarning("rcvStore", "OnlineObjects.sender.run:SELECT:", e);
      } finally {
        if (c != null) {c.close();c=null;}
      }
      // When offline the claimed rows get flag 4 back, so a later run selects them again.
      if (NClient.getIsOnline() && gr != null) {NClient.getInstance().addJob(gr);}
      else {
        SQLBuilder sbBack = new SQLBuilder("SEROBJ");
        sbBack.values.put("SO_FLAG", 4);
        sbBack.where.put("SO_FLAG", localSession);
        DB.safeExec(sbBack.getUpdate());
      }
    }
  };

  /**
   * Rebuilds a fresh map of element to attention level into attOnResults and publishes it to
   * Element.attentionOns with one assignment, so readers see either the old or the complete new
   * map.
   */
  public static Runnable attentionOnReloader = new Runnable() {
    HashMap<Element, Integer> attOnResults;

    @Override
    public void run() {
      attOnResults = new HashMap<Element, Integer>();
      processAttOnObject(65, -10);
      Element.attentionOns = attOnResults;
    }

    // Each value starts with an integer level before ';'. Example: key "15" with value "2;..."
    // maps element 15 of catalog catID to level 2; a value starting "0;" is dropped, and any key
    // starting with 'x' is ignored.
    public void processAttOnObject(int subType, int catID) {
      Catalog cat = Container.ensureCatalogByID(catID);
      for (Map.Entry<String, String> entry : OnlineObjects.ensureItem(NConst.getMsgType(3, subType)).getValues()
        .entrySet()) {
        // keys starting with 'x' are skipped
        if (StringEx.getFirstChar(entry.getKey()) != 'x' && entry.getValue() != null) {
          // Levels below 1 are skipped below, which includes the -1 passed here as the fallback.
          int level = new StringEx.SimpleParse2(entry.getValue()).cutIntBefore(';', -1);
          if (level < 1) {continue;}
          Element el = cat.ensureElementByID(Integer.valueOf(entry.getKey()));
          attOnResults.put(el, level);
        }
      }
    }
  };

  /**
   * Queued by doAfterContentChanged for sub type 71; builds a new partner set and replaces
   * User.partners only while a current user element exists.
   */
  public static Runnable partnersReloader = new Runnable() {
    HashSet<Element> newPartners;

    @Override
    public void run() {
      newPartners = new HashSet<Element>();
      processTalvovanPartnersObject(71, 2);
      if (NClient.currentUserElement() != null) {
        NClient.currentUserElement();
        User.partners = newPartners;
      }
    }

    // Reads the comma-separated "partners" value; example "5,12" adds elements 5 and 12 of catalog
    // catID, and an empty or missing value leaves the set empty.
    public void processTalvovanPartnersObject(int subType, int catID) {
      Catalog cat = Container.ensureCatalogByID(catID);
      String partners = OnlineObjects.ensureItem(NConst.getMsgType(3, subType)).getValue("partners");
      if (partners != null && partners.length() > 0) {
        StringEx.SimpleParse2 spc = new StringEx.SimpleParse2(partners);
        while (!spc.eof()) {
          int id = spc.cutIntBefore(",", -1);
          // Negative ids, including the -1 fallback, are skipped.
          if (id >= 0) {
            Element el = cat.ensureElementByID(id);
            newPartners.add(el);
          }
        }
      }
    }
  };

  /**
   * Registers this object as the singleton; mainMsgBaseType 3 later restricts the in-memory reset
   * in doAfterContentSent.
   */
  public OnlineObjects() {
    instance = this;
    mainMsgBaseType = 3;
    mainMsgType = 3;
  }

  /**
   * Pairs a full message type with a callback; doAfterContentChanged and loadFromDB match it by
   * equality with the item's msgType, not by sub type.
   */
  public static class MsgRunnable {
    public int msgType;
    public Runnable run;

    public MsgRunnable(int msgType, Runnable run) {
      this.msgType = msgType;
      this.run = run;
    }
  }

  /**
   * Created on first registration; registration and iteration take no lock.
   */
  public static ArrayList<MsgRunnable> runWhenChangedRunnableList = null;

  /**
   * No duplicate check, so a runnable registered twice is queued twice per change.
   */
  public static void runWhenChangedRegister(int msgType, Runnable runR) {
    if (runWhenChangedRunnableList == null) {runWhenChangedRunnableList = new ArrayList<MsgRunnable>();}
    runWhenChangedRunnableList.add(new MsgRunnable(msgType, runR));
  }

  /** return removed count*/
  public static int removeChangeRegister(int msgType, Runnable runR) {
    int cnt = 0;
    ArrayList<MsgRunnable> list = runWhenChangedRunnableList;
    if (list == null) {return 0;}
    Iterator<MsgRunnable> it = list.iterator();
    while (it.hasNext()) {
      MsgRunnable mr = it.next();
      if (mr == null) {continue;}
      if ((msgType==0 || msgType == mr.msgType) && (runR==null || runR == mr.run)) {
        it.remove();
        cnt++;
      }
    }
    return cnt;
  }

  public static ArrayList<MsgRunnable> runWhenLoadedRunnableList = null;

  /**
   * Callbacks here are queued after loadFromDB of an item with the same message type.
   */
  public static void runWhenLoadedRegister(int msgType, Runnable r) {
    if (runWhenLoadedRunnableList == null) {runWhenLoadedRunnableList = new ArrayList<MsgRunnable>();}
    runWhenLoadedRunnableList.add(new MsgRunnable(msgType, r));
  }

  /**
   * Reparses cached items from the new user's rows of base type 3; items are only updated, never
   * created, so a cached item with no row for the new user keeps its previous content.
   */
  @Override
  public void userChanged() {
    super.userChanged();
    if (ooItems.size() > 0) {
      Cursor cursor = null;
      try {
        cursor =
          DB.makeRawQuery(Tables.SEROBJ.getSQLBaseSelect("*", 3, NClient.currentUserID()));
        if (cursor != null && cursor.moveToFirst()) {
          do {
            OOItem oo = getItem(cursor.getInt(1));
            if (oo != null) {
              oo.serDate = cursor.getInt(3);
              oo.userModDate = cursor.getInt(4);
              // setContent reparses both content and change log, so userModDate ends as the newest
              // change-log time, not the column value just assigned.
              oo.setContent(cursor.getString(5), cursor.getString(8));
            }
          } while (cursor.moveToNext());
        }
      } catch (Exception e) {
        RVSLog.logWarning("rcvStore", "OnlineObjects.userChanged():SELECT:", e);
      } finally {
        if (cursor != null) {cursor.close();cursor=null;}
      }
    }
    // Reminders and flags read online objects, so they are refreshed for the new user.
    RVS.updateReminders(0);
    RVS.updateFlags(0);
  }

  @Override
  protected boolean subscribe() {
    if (NClient.getIsConnected()) {
      if (getStatus() == 0) {setStatus(3);}
    }
    return false;
  }

  @Override
  protected boolean dbProcessReceived() {return false;}

  @Override
  public boolean handleMessage(Message msg) {
    if (super.handleMessage(msg)) {return true;}
    if (msg.what == RVSHandler.RM_NJOB_DONE) {
      if (msg.obj instanceof NJob.Group) {
        NJob.Group g = (NJob.Group)msg.obj;
        if (g.getNoErrorCount() >= 1 && (g.localSession > 0)) {
          doAfterContentSent(g.localSession, g.getServerTime());
          return true;
        }
      }
    }
    return false;
  }

  /**
   * @return keys whose values differ between dbItem and apiItem, plus keys present only in apiItem
   */
  public static ArrayList<String> getNotEqualKeys(AbstractMap<String, String> dbItem,
                                                  AbstractMap<String, String> apiItem) {
    ArrayList<String> tmp = new ArrayList<String>();
    // A copy, so removing the matched keys leaves apiItem untouched.
    HashSet<String> apiOnly = new HashSet<String>(apiItem.keySet());
    for (Map.Entry<String, String> entry : dbItem.entrySet()) {
      String apiValue = apiItem.get(entry.getKey());
      if (!StringEx.objectsEqual(entry.getValue(), apiValue)) {tmp.add(entry.getKey());}
      apiOnly.remove(entry.getKey());
    }
    if (!apiOnly.isEmpty()) {tmp.addAll(apiOnly);}
    return tmp;
  }

  /**
   * Wraps each differing key in angle brackets; for the keys above the result is "<b><d><c>".
   */
  public static String getNotEqualKeysAsString(AbstractMap<String, String> dbItem, AbstractMap<String, String> apiItem) {
    StringBuilder sb = new StringBuilder();
    ArrayList<String> keys = getNotEqualKeys(dbItem, apiItem);
    for (String key : keys) {sb.append('<').append(key).append('>');}
    return sb.toString();
  }

  /**
   * History rows are written only for base type 3; any other base type is logged with the SQL and
   * not written.
   */
  public static void storeHistory(int msgType, int localModDate, String apiContent, String changeLog) {
    SQLBuilder sb = Tables.SEROBJHISTORY.insertValues(msgType, localModDate, apiContent, changeLog);
    if (NConst.getBaseType(msgType) != 3) {
      RVSLog.logError("rcvStore", "storeHistory:wrong base type sql=" + sb.getInsert());
    } else {
      DB.safeExec(sb.getInsert());
    }
  }

  /**
   * Only the message type built from base 3 and sub type 77 gets the element-array subclass;
   * despite the parameter name, callers pass full message types.
   */
  public static OOItem createItem(int subType, int modDate) {
    if (subType == NConst.getMsgType(3, 77)) {return new OOItemElArr(subType, modDate);}
    return new OOItem(subType, modDate);
  }

  /**
   * Receive data from API
   */
  public static void contentReceived(int msgTypeA, int serverModDate, String apiContent) {
    OOItem dbItem = ensureItem(msgTypeA);
    // A server date older than the stored one is rejected; an equal date passes.
    if (dbItem.serDate > serverModDate) {
      RVSLog.logError("rcvStore", dbItem.toString() + " dateRcv<existDate!!!!!WTF!!!!!!!!!!");
      return;
    }
    if (dbItem.userModDate < serverModDate) { //no local changes newer than server content
      // First receipt (serDate 0) stores no history, because there is nothing to compare against.
      if (dbItem.serDate == 0) {dbItem.setContent(apiContent, null);dbItem.serDate = serverModDate;}
      else {
        OOItem apiItem = createItem(msgTypeA, serverModDate);
        apiItem.setContent(apiContent, null);
        storeHistory(msgTypeA, serverModDate, apiContent,
                     getNotEqualKeysAsString(apiItem.values, dbItem.values));
        dbItem.assign(apiItem);
      }
      // The third argument is the flag, as the merge branch shows by passing newFlag there; here
      // it is 0 with an empty change log, so the row is no longer pending.
      DB.exec(Tables.SEROBJ.getSQLReplace(NClient.currentUserID(), msgTypeA, 0, serverModDate, 0, apiContent, ""));
      doAfterContentChanged(dbItem);
    } else {
      // Local edits are at least as new as the server content. Example: server date 100 and change
      // log {a=120, b=90}: only a is at or past 100, so apiItem takes the local value of a and the
      // server value of b, cntChg is 1, the content is rebuilt, and the row gets flag 4.
      OOItem apiItem = createItem(msgTypeA, serverModDate);
      apiItem.setContent(apiContent, null);
      //merge dbItem changLog (>date) + apiItem for new content
      int cntChg = 0;
      for (Map.Entry<String, Integer> key : dbItem.changeLog.entrySet()) {
        if (key.getValue() >= serverModDate) {
          cntChg++;
          // apiItem's own change log stays empty, so the assign below drops the in-memory log; the
          // merged values travel instead through the flagged row.
          apiItem.values.put(key.getKey(), dbItem.getValue(key.getKey()));
        }
      }
      String resultContent = apiContent;
      int newFlag = 0;
      if (cntChg > 0) {// must be changed
        // Rebuilt from the merged values in tag order, so the stored row already carries the local
        // edits that sender will send.
        resultContent = apiItem.getContent().toString();
        newFlag = 4;
      }
      storeHistory(msgTypeA, serverModDate, resultContent, getNotEqualKeysAsString(apiItem.values, dbItem.values));
      dbItem.assign(apiItem);
      DB.exec(Tables.SEROBJ.getSQLReplace(NClient.currentUserID(), msgTypeA, newFlag, serverModDate, 0, resultContent, ""));
      if (cntChg > 0) {
        // A short 200 ms delay, compared with 3000 ms for ordinary local edits in itemChanged.
        OneThread.addTaskPostpone(sender, 200);
      }
      doAfterContentChanged(dbItem);
    }
  }

  /**
   * The posted message carries the sub type and the item; the switch then reacts by sub type only,
   * whatever the base type, and the registered runnables match the full message type.
   */
  public static void doAfterContentChanged(OOItem item) {
    RVSHandler.post(RVSHandler.RM_ONLINE_OBJECT_CHANGED, NConst.getSubType(item.msgType), 0, item);
    switch (item.getSubMsgType()) {
      case 36:
        RVS.updateReminders(0);
        break;
      case 37:
      case 65:
        RVS.updateFlags(0);
        break;
      case 67:
        RVS.updateReminders(0);
        break;
      case 71:
        // Partner parsing runs on OneThread, not on the caller's thread.
        OneThread.addTask(OnlineObjects.partnersReloader);
        break;
    }
    if (runWhenChangedRunnableList != null) {
      for (MsgRunnable mr : runWhenChangedRunnableList) {
        if (mr.msgType == item.msgType) {
          OneThread.addTask(mr.run);
        }
      }
    }
  }

  /**
   * Resets in memory each item whose row is claimed under the session and has base type
   * mainMsgBaseType, giving it the server time as serDate; the update below filters only on the
   * session, so claimed rows of any base type become unflagged.
   */
  public void doAfterContentSent(long localSession, int date) {
    SQLBuilder sbSel = new SQLBuilder("SEROBJ");
    sbSel.where.put("SO_FLAG", localSession);
    sbSel.where.put("SO_BASE_TYPE", mainMsgBaseType);
    Cursor c = null;
    try {
      c = DB.makeRawQuery(sbSel.getSelect("*"));
      if (c != null && c.moveToFirst()) {
        do {
          // ensureItem may load an item not yet cached; its change state is reset right away.
          OOItem oo = ensureItem(c.getInt(1));
          oo.userModDate = 0;
          oo.changeLog = null;
          oo.serDate = date;
        } while (c.moveToNext());
      }
    } catch (Exception e) {
      RVSLog.logWarning("rcvStore", "dbProcessReceived:SELECT:", e);
    } finally {
      if (c != null) {c.close();c=null;}
    }
    SQLBuilder sbUpd = new SQLBuilder("SEROBJ");
    sbUpd.values.put("SO_LOCMOD", 0);
    sbUpd.values.put("SO_CHANGELOG", "");
    sbUpd.values.put("SO_FLAG", 0);
    sbUpd.where.put("SO_FLAG", localSession);
    DB.exec(sbUpd.getUpdate());
  }

  /**
   * Each local edit schedules the sender 3000 ms later.
   */
  protected static void itemChanged(OOItem oo) {
    OneThread.addTaskPostpone(sender, 3000);
  }

  /**
   * Cache keyed by full message type; a plain HashMap with no lock around get and put.
   */
  private static HashMap<Integer, OOItem> ooItems = new HashMap<Integer, OOItem>();

  /**
   * Returns null for an item not yet ensured and does not load it.
   */
  public static OOItem getItem(int msgType) {
    return ooItems.get(msgType);
  }

  public static OOItem ensureItem(int baseType, int subType) {
    return ensureItem(NConst.getMsgType(baseType, subType));
  }

  /**
   * Creates, loads from the database, then caches, so the runWhenLoaded callbacks are queued
   * before the item is in ooItems.
   */
  public static OOItem ensureItem(int msgType) {
    OOItem oo = ooItems.get(msgType);
    if (oo == null) {
      oo = createItem(msgType, 0);
      oo.loadFromDB();
      ooItems.put(msgType, oo);
    }
    return oo;
  }

  /**
   * Common information item processed by subscription
   */
  public static class OOItem {
    /**
     * Nesting depth of beginUpdate; while it is above zero, doChange only counts into changeCount
     * and returns.
     */
    protected int updateCount = 0;
    private int changeCount = 0;
    private int userModDate;
    private int serDate;
    private int msgType;
    /**
     * Null when there are no pending local edits; getChangeLog creates it on demand.
     */
    private HashMap<String, Integer> changeLog;
    /**
     * Preserves key order for getContent; new keys are appended by setValue and
     * getChangeLogString.
     */
    private ArrayList<String> tagSequence;
    private ConcurrentHashMap<String, String> values;
    /**
     * Guards the swap of tagSequence and values in setContent and the reads and edits that touch
     * both.
     */
    private Object syncObject;

    public int getSerDate() {return serDate;}

    /**
     * A snapshot copy, so callers can iterate while the item changes.
     */
    public ConcurrentHashMap<String, String> getValues() {
      synchronized (syncObject) {return new ConcurrentHashMap<String, String>(values);}
    }

    public int getSubMsgType() {return NConst.getSubType(msgType);}

    public int getMsgType() {return msgType;}

    /** copy of tagSequence*/
    public ArrayList<String> getTagSequence() {
      synchronized (syncObject) {return new ArrayList<String>(tagSequence);}
    }

    public OOItem(int msgType, int modDate) {
      this.msgType = msgType;
      serDate = modDate;
      userModDate = 0;
      values = new ConcurrentHashMap<String, String>();
      tagSequence = new ArrayList<String>();
      syncObject = new Object();
    }

    /**
     * Lookup order is per message type, then base type, then DEF_OOBJ_FORMAT. Example: an
     * unregistered type of base 3 gets XML from the static initializer.
     */
    public int getDataFormat() {
      Integer dataFormat = oobjMsgTypeFormat.get(msgType);
      if (dataFormat != null) {return NConst.safeInt(dataFormat, DEF_OOBJ_FORMAT);}
      dataFormat = defOOBJBaseTypeFormat.get(NConst.getBaseType(msgType));
      if (dataFormat != null) {return NConst.safeInt(dataFormat, DEF_OOBJ_FORMAT);}
      return DEF_OOBJ_FORMAT;
    }

    /**
     * Pair each call with endUpdate, as OOItemElArr.remove does in try/finally, or deferred
     * changes are never written.
     */
    public void beginUpdate() {
      updateCount++;
    }

    public HashMap<String, Integer> getChangeLog() {
      if (changeLog == null) {changeLog = new HashMap<String, Integer>();}
      return changeLog;
    }

    /**
     * On a missing row or a query error, the empty strings leave the item with empty content, no
     * change log and both dates 0.
     */
    public void loadFromDB() {
      Cursor cursor = null;
      String content = "";
      String changeLogString = "";
      changeLog = null;
      serDate = 0;
      userModDate = 0;
      String sql = Tables.SEROBJ.getSQLSelect("*", msgType, NClient.currentUserID());
      try {
        cursor = DB.makeRawQuery(sql);
        if (cursor != null && cursor.moveToFirst()) {
          serDate = cursor.getInt(3);
          userModDate = cursor.getInt(4);
          content = cursor.getString(5);
          changeLogString = cursor.getString(8);
        }
      } catch (Exception e) {
        RVSLog.logError("rcvStore", "OOItem.loadFromDB: " + sql, e);
      } finally {
        if (cursor != null) {cursor.close();cursor=null;}
      }
      // Parses outside the try block so a failed query still leaves a consistent empty item.
      setContent(content, changeLogString);
      if (runWhenLoadedRunnableList != null) {
        for (MsgRunnable mr : runWhenLoadedRunnableList) {
          if (mr.msgType == msgType) {
            OneThread.addTask(mr.run);
          }
        }
      }
    }

    /**
     * Clamped at zero so an unmatched endUpdate cannot drive the count negative; deferred changes
     * are then written by one doChange.
     */
    public void endUpdate() {
      updateCount--;
      if (updateCount <= 0) {
        updateCount = 0;
        if (changeCount > 0) {doChange();}
      }
    }

    /**
     * Writes the row with flag 4, the local edit date, content and change log, then stores
     * history, notifies listeners and schedules sender.
     */
    protected void doChange() {
      if (updateCount > 0) {changeCount++;return;}
      changeCount = 0;
      SQLBuilder sb = new SQLBuilder("SEROBJ");
      sb.values.put("SO_FLAG", 4);
      sb.values.put("SO_LOCMOD", userModDate);
      String sContent = getContent().toString();
      sb.values.put("SO_SERCNT", sContent);
      sb.values.put("SO_CHANGELOG", getChangeLogString());
      sb.values.put("SO_BASE_TYPE", NConst.getBaseType(msgType));
      sb.values.put("SO_SUB_TYPE", NConst.getSubType(msgType));
      // SO_ID (current user) and SO_TYPE form the key, so insert-or-replace overwrites this user's
      // row for the type.
      sb.putAsPrimary("SO_ID", NClient.currentUserID());
      sb.putAsPrimary("SO_TYPE", msgType);
      DB.exec(sb.getInsertOrReplace());
      StringBuilder sbChangeNames = new StringBuilder();
      if (changeLog != null) {
        for (String s : changeLog.keySet()) {sbChangeNames.append('<').append(s).append('>');}
      }
      // The history lists every key still in the change log, not only the key of this edit.
      OnlineObjects.storeHistory(msgType, userModDate, sContent, sbChangeNames.toString());
      OnlineObjects.doAfterContentChanged(this);
      OnlineObjects.itemChanged(this);
    }

    /**
     * Takes over oo's collections by reference, not as copies; msgType and updateCount keep their
     * own values.
     */
    public void assign(OOItem oo) {
      tagSequence = oo.tagSequence;
      values = oo.values;
      userModDate = oo.userModDate;
      changeLog = oo.changeLog;
      serDate = oo.serDate;
      changeCount = oo.changeCount;
    }

    /**
     * Parses into temporaries and resets the change log and userModDate before rebuilding them
     * from changeLogString. Example: "a=120;b=95;" gives log {a=120, b=95} and userModDate 120.
     */
    public void setContent(String apiContent, String changeLogString) {
      ArrayList<String> tagSequenceTemp = new ArrayList<String>();
      ConcurrentHashMap<String, String> valuesTemp = new ConcurrentHashMap<String, String>();
      changeLog = null;
      userModDate = 0;
      switch (getDataFormat()) {
        case 1://OOBJ_XML_FORMAT:
          SimpleXML sx = new SimpleXML(apiContent);
          while (sx.next()) {
            String tk = sx.getCurrTag();
            tagSequenceTemp.add(tk);
            // A tag that repeats is stored with its last value but listed twice in tagSequence.
            valuesTemp.put(tk, sx.getValueClosedTag());
          }
          break;
        case 2://OOBJ_INI_FORMAT:
          StringEx.SimpleParse2 spc = new StringEx.SimpleParse2(apiContent);
          while (spc.available() > 0) {
            String tk = spc.cutBefore('=');
            String tv = spc.cutBeforeNextLine();
            tagSequenceTemp.add(tk);
            valuesTemp.put(tk, tv);
          }
          break;
        default: //OOBJ_TEXT_FORMAT
          tagSequenceTemp.add(DEF_TEXT_TAG);
          valuesTemp.put(DEF_TEXT_TAG, apiContent);
      }
      // The swap is the only step under the lock, so readers see either the old or the new content
      // as a whole.
      synchronized (syncObject) {
        tagSequence = tagSequenceTemp;
        values = valuesTemp;
      }
      //parse log
      if (changeLogString != null && changeLogString.isEmpty() == false) {
        int mod;
        StringEx.SimpleParse2 spc = new StringEx.SimpleParse2(changeLogString);
        while (spc.available() > 0) {
          String s = spc.cutBefore('=');
          mod = spc.cutIntBefore(';', 0);
          // Entries with a time of 0 or less, including the parse fallback 0, are dropped.
          if (mod > 0) {
            getChangeLog().put(s, mod);
            if (mod > userModDate) {userModDate = mod;}
          }
        }
      }
    }

    /**
     * Returns false for a null key or an unchanged value. Otherwise the key gets the current
     * server time in the change log, a null value is stored as "", a new key is appended to
     * tagSequence, and doChange writes or defers the change.
     */
    public boolean setValue(String key, String value) {
      if (key == null) {return false;}
      synchronized (syncObject) {

        String oldValue = values.get(key);
        if ((value != null && value.equals(oldValue)) || (value == null && oldValue == null)) {return false;}
        int currTime = NClient.getCurrentTimeForServer();
        getChangeLog().put(key, currTime);
        if (userModDate < currTime) {userModDate = currTime;}
        values.put(key, StringEx.strDef(value, ""));
        if (oldValue == null) {tagSequence.add(key);}
        doChange();
      }
      return true;
    }

    /**
     * Example with ',' as separator: old "1,2" plus "3" is checked as ",1,2," for ",3,", then
     * becomes "1,2,3"; adding "2" finds ",2," and returns false; an empty old value simply stores
     * the value.
     */
    public boolean addArrValue(String key, String value, char spliterator) {
      if (key == null) {return false;}
      synchronized (syncObject) {
        value = StringEx.strDef(value, "");
        String oldValue = values.get(key);
        if (StringEx.strIsEmpty(oldValue)) {return setValue(key, value);}
        StringBuilder sb = new StringBuilder();
        sb.append(spliterator);
        sb.append(oldValue);
        sb.append(spliterator);
        // Wrapping both ends in the separator matches only whole entries, so "1" is not found
        // inside "11".
        if (sb.indexOf(spliterator+ value+spliterator) > -1) {return false;}
        sb.deleteCharAt(0);
        sb.append(value);
        return setValue(key, sb.toString());
      }

    }

    /**
     * Example: old "1,2,1,3" without "1" becomes "2,3" with rmCnt 2; when nothing matches, nothing
     * is written and false is returned.
     */
    public boolean removeArrValue(String key, String value, char spliterator) {
      if (key == null) {return false;}
      synchronized (syncObject) {
        String oldValue = values.get(key);
        if (StringEx.strIsEmpty(oldValue)) {return false;}
        value = StringEx.strDef(value, "");
        StringBuilder sb = new StringBuilder();
        String curr;
        StringEx.SimpleParse2 prser = new StringEx.SimpleParse2(oldValue);
        int rmCnt = 0;
        while (prser.eof() == false) {
          curr = prser.cutBefore(spliterator);
          if(value.equals(curr)) {rmCnt++;continue;}
          if (sb.length() > 0) {sb.append(spliterator);}
          sb.append(curr);
        }
        if (rmCnt > 0) {return setValue(key, sb.toString());}
        else {return false;}
      }
    }

    /**
     * setValue turns null into "", so the key stays in tagSequence with an empty value.
     */
    public boolean removeValue(String key, String value) {
      return setValue(key, null);
    }

    /**
     * Pair with getUnEscapeValue when reading.
     */
    public boolean setEscapeValue(String key, String value) {
      return setValue(key, StringEx.getXMLEscapeString(value));
    }

    public boolean setIntValue(String key, int i) {
      return setValue(key, String.valueOf(i));
    }

    public boolean setBoolValue(String key, boolean b) {
      return setValue(key, b ? "1" : "0");
    }

    public String getValue(String key) {
      if (key == null) {return null;}
      synchronized (syncObject) {return values.get(key);}
    }

    public String getValue(String key, String defaultValue) {
      if (key == null) {return defaultValue;}
      synchronized (syncObject) {
        String value = values.get(key);
        return value != null ? value : defaultValue;
      }
    }

    public String getUnEscapeValue(String key, String defaultValue) {
      if (key == null) {return defaultValue;}
      String value = values.get(key);
      return value != null ? StringEx.getXMLUnEscapeString(value) : defaultValue;
    }

    public int getIntValue(String key, int defaultValue) {
      return StringEx.strToInt(getValue(key), defaultValue);
    }

    public long getLongValue(String key, long defaultValue) {
      return StringEx.strToLong(getValue(key), defaultValue);
    }

    /**
     * Only "1" reads as true; any other stored value reads as false, and only a missing key yields
     * the default.
     */
    public boolean getBoolValue(String key, boolean defaultValue) {
      String value = getValue(key);
      return value != null ? "1".equals(value) : defaultValue;
    }

    /**
     * Text format returns the raw content tag; every other format is written as one tag per key in
     * tagSequence order, skipping keys that have no value.
     */
    public StringBuilder getContent() {
      StringBuilder sb = new StringBuilder();
      synchronized (syncObject) {
        if (getDataFormat() == OnlineObjects.OOBJ_TEXT_FORMAT) {
          // getValue locks syncObject again; Java monitors are reentrant, so this does not block.
          sb.append(getValue(DEF_TEXT_TAG, ""));
        } else {
          for (String s : tagSequence) {
            if (s != null) {
              Object o = values.get(s);
              if (o != null) {SimpleXML.appendTagValue(sb, s, o.toString()).append('\n');}
            }
          }
        }
      }
      return sb;
    }

    /**
     * Produces "key=time;" pairs, the format setContent parses back; example {a=120} gives
     * "a=120;". Log keys missing from tagSequence are appended to it as a side effect.
     */
    public String getChangeLogString() {
      if (changeLog == null || changeLog.isEmpty()) {return "";}
      StringBuilder sb = new StringBuilder();
      String skey;
      for (Map.Entry<String, Integer> i : changeLog.entrySet()) {
        skey = i.getKey();
        sb.append(skey).append('=').append(i.getValue()).append(';');
        if (tagSequence.indexOf(i.getKey()) < 0) {tagSequence.add(skey);}
      }
      return sb.toString();
    }
  }

  /** item which holds, per element, an array of ids */
  public static class OOItemElArr extends OOItem {
    /**
     * Reused by getID for lookups only; add allocates its own RVS.ID because that one is stored.
     */
    private RVS.ID tempID;
    public HashMap<Element, RVS.ID.List> array;
    private HashSet<Element> changeList = null;
    /**
     * Above zero while doChanged calls setValue, telling the override not to reparse the value
     * back into array.
     */
    private int ownChangeCount = 0;

    public OOItemElArr(int msgType, int modDate) {
      super(msgType, modDate);
    }

    public HashMap<Element, RVS.ID.List> getArray() {
      if (array == null) {array = new HashMap<Element, RVS.ID.List>();}
      return array;
    }

    /**
     * Returns the same mutated object each call, so a caller must not hold it past the next call.
     */
    public RVS.ID getID(int catID, int elID) {
      if (tempID == null) {tempID = new RVS.ID(catID, elID);}
      else {tempID.setID(catID, elID);}
      return tempID;
    }

    public boolean contains(int catID, int elID) {
      if (array == null) {return false;}
      synchronized (array) {
        for (RVS.ID.List il : array.values()) {
          if (il.contains(getID(catID, elID))) {return true;}
        }
      }
      return false;
    }

    /**
     * Checks only the first element matching catID and elID.
     */
    public boolean contains(int catID, int elID, int childcatID, int childID) {
      if (array == null) {return false;}
      synchronized (array) {
        Element el;
        for (Map.Entry<Element, RVS.ID.List> entry : array.entrySet()) {
          el = entry.getKey();
          if ((el != null) &&
              (el.getId() == elID) && (el.getCatId() == catID)) {
            return entry.getValue().contains(getID(childcatID, childID));
          }
        }
      }
      return false;
    }

    public boolean contains(Element el, int catID, int elID) {
      if (array == null) {return false;}
      synchronized (array) {
        RVS.ID.List immutableList = array.get(el);
        if (immutableList != null && immutableList.contains(getID(catID, elID))) {return true;}
      }
      return false;
    }

    /**
     * Removes the id from every element's list inside beginUpdate and endUpdate, so all edits are
     * written by one doChange; lists left empty are removed from array.
     */
    public boolean remove(int catID, int elID) {
      if (array == null) {return false;}
      int countChanged = 0;
      synchronized (array) {
        beginUpdate();
        try {
          RVS.ID.List ids;
          for (Iterator<Map.Entry<Element, RVS.ID.List>> it = array.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Element, RVS.ID.List> entry = it.next();
            ids = entry.getValue();
            if (ids == null || ids.size() == 0) {it.remove();continue;}
            if (ids.remove(getID(catID, elID))) {// not sure that exists and sure will be changed
              if (doChanged(entry.getKey(), ids)) {countChanged++;}
              if (ids.size() == 0) {it.remove();}
            }
          }
        } finally {
          endUpdate();
        }
      }
      return countChanged > 0;
    }

    /**
     * Removes from one element's list without batching, so each removal is written at once.
     */
    public boolean remove(Element el, int catID, int elID) {
      if (array == null) {return false;}
      synchronized (array) {
        RVS.ID.List ids = array.get(el);
        if (ids != null) {
          if (ids.remove(getID(catID, elID))) {
            doChanged(el, ids);
            if (ids.isEmpty()) {array.remove(el);}
          }
        }
      }
      return false;
    }

    /**
     * Like the two-argument remove, but only for the element matching catID and elID.
     */
    public boolean remove(int catID, int elID, int childcatID, int childID) {
      if (array == null) {return false;}
      int countChanged = 0;
      synchronized (array) {
        beginUpdate();
        try {
          RVS.ID.List ids;
          Element el;
          for (Iterator<Map.Entry<Element, RVS.ID.List>> it = array.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Element, RVS.ID.List> entry = it.next();
            el = entry.getKey();
            if (el == null || el.getId() != elID || el.getCatId() != catID) {continue;}
            ids = entry.getValue();
            if (ids == null || ids.size() == 0) {it.remove();continue;}
            if (ids.remove(getID(childcatID, childID))) {// not sure that exists and sure will be changed
              if (doChanged(el, ids)) {countChanged++;}
              if (ids.size() == 0) {it.remove();}
            }
          }
        } finally {
          endUpdate();
        }
      }
      return countChanged > 0;
    }

    /**
     * getArray creates the map first, so the lock and the array reads below use the same object.
     */
    public boolean add(Element el, int catID, int elID) {
      synchronized (getArray()) {
        RVS.ID.List ids = array.get(el);
        if (ids == null) {
          ids = new RVS.ID.List();
          array.put(el, ids);
        }
        if (ids.add(new RVS.ID(catID, elID))) {return doChanged(el, ids);}
      }
      return false;
    }

    @Override
    public void setContent(String apiContent, String changeLogString) {
      // Each key is turned into an element and each non-empty value into an id list; empty values
      // are left out of array.
      super.setContent(apiContent, changeLogString);
      HashMap<Element, RVS.ID.List> tempArr = null;
      for (Map.Entry<String, String> vals : getValues().entrySet()) {
        Element idOfKey = Container.ensureElementFromStr(vals.getKey());
        String sArrayValues = vals.getValue();
        if (sArrayValues != null && sArrayValues.isEmpty() == false) {
          RVS.ID.List ids = new RVS.ID.List();
          RVS.ID.fillArrayFromString(sArrayValues, ids);
          if (tempArr == null) {tempArr = new HashMap<Element, RVS.ID.List>();}
          tempArr.put(idOfKey, ids);
        }
      }
      //for fill array we dont need create events - becouse it is firs time
      if (array != null) {
        HashSet<Element> chgCatsEls = new HashSet<Element>();
        fillDifferentKeyNames(chgCatsEls, tempArr, array);
        array = tempArr;
        Container.doNotifyCatalogsChanged(chgCatsEls);
      } else {
        array = tempArr;
      }
    }

    /**
     * Collects into out the keys that were added, removed or changed between oldMap and newMap.
     * @return count of collected keys
     */
    public int fillDifferentKeyNames(Collection<Element> out, Map<Element, ?> newMap, Map<Element, ?> oldMap) {
      int change = 0;
      if(newMap == null || newMap.isEmpty()) {
        if(oldMap == null || oldMap.isEmpty()) {return 0;}
        change = oldMap.size();
        out.addAll(oldMap.keySet());
        return change;
      }
      if(oldMap == null || oldMap.isEmpty()) {
        if(newMap == null || newMap.isEmpty()) {return 0;}
        change = newMap.size();
        out.addAll(newMap.keySet());
        return change;
      }
      HashSet<Element> forOldMap = new HashSet<Element>(oldMap.keySet());
      for (Map.Entry<Element, ?> ne : newMap.entrySet()) {
        Object ov = null;
        if(forOldMap.remove(ne.getKey())) {ov = oldMap.get(ne.getKey());}
        // ov stays null for a key absent from oldMap, so that key is collected unless its new
        // value is null too.
        if(ov == null || ov.equals(ne.getValue()) == false) {
          if(ne.getValue() != null || ov != null) {
           if(out.add(ne.getKey())) {change++;}
          }
        }
      }
      if(forOldMap.size() > 0) {
        change += forOldMap.size();
        out.addAll(forOldMap);
      }
      return change;
    }


    /**
     * Writes the element's list back under its id string, or "" when empty; the counter keeps the
     * override from reparsing the value it just built.
     */
    private boolean doChanged(Element el, Collection<RVS.ID> ids) {
      ownChangeCount++;
      try {
        if (changeList == null) {changeList = new HashSet<Element>();}
        changeList.add(el);
        return setValue(RVS.ID.toString(el.getCatId(), el.getId()),
                        (ids == null || ids.isEmpty()) ? "" : RVS.ID.getArrayAsString(ids));
      } finally {
        ownChangeCount--;
      }
    }

    /**
     * For outside calls, parses the value into an id list and updates array before storing; a key
     * that names no known element is rejected without storing.
     */
    @Override
    public boolean setValue(String key, String value) {
      if (ownChangeCount <= 0) {
        Element el = Container.getElementByStr(key);
        if (el == null) {return false;}
        RVS.ID.List ids = new RVS.ID.List();
        RVS.ID.fillArrayFromString(value, ids);
        getArray().put(el, ids);
        if (changeList == null) {changeList = new HashSet<Element>();}
        changeList.add(el);
      }
      return super.setValue(key, value);
    }

    @Override
    protected void doChange() {
      super.doChange();
      if (updateCount <= 0 && changeList != null) {
        Container.doNotifyCatalogsChanged(changeList);
        changeList = null;
      }
    }
  } //endof OOItemElArr
} // endof OnlineObjects
