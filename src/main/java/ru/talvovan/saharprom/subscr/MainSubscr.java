/*
 * Routes subscription data between the network client and the registered BaseSubscr subscribers
 * through one eagerly created singleton. Request builders put contact, status and online-object
 * entries into jobs: some run at once on a given client, others are queued on NClient with this
 * instance as async handler. Incoming data is dispatched by base type: statuses go to the SEROBJ
 * table, contacts to ContactList, online objects to OnlineObjects, table content to OnlineTable,
 * and other messages are stored for the matching subscriber. Change counters build up during
 * reception and are consumed by doNotifyDone, which reloads statuses or the catalog.
 * doUserChanged, startOnlineJob and doSubscrDropped reset or restart the shared static state
 * around a session.
 */
package ru.talvovan.saharprom.subscr;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.talvovan.saharprom.catalog.ContactList;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.User;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.HotWords;
import ru.talvovan.saharprom.db.SQLBuilder;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.network.NException;
import ru.talvovan.saharprom.network.NJobOnlineSend;
import ru.talvovan.saharprom.network.NJobShortMsgRcv;
import ru.talvovan.saharprom.network.NRIPMJob;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.network.RVSBuf;
import ru.talvovan.saharprom.network.RVSReader;
import ru.talvovan.saharprom.network.SendJobKeeper;
import ru.talvovan.saharprom.ustr.SimpleXML;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.NotifyDone;
import ru.talvovan.saharprom.utils.OneThread;
import ru.talvovan.saharprom.utils.RVSHandler;
import ru.talvovan.saharprom.utils.RVSLog;

/**
 * Acts as the async handler for its own jobs via handleMessage, and as a NotifyDone whose
 * doNotifyDone turns the pending change counters into reloads and events.
 */
public class MainSubscr extends NotifyDone implements Handler.Callback 
{
	/**
	 * Requests statuses for queued users whose status is unknown, while holding the lock on the
	 * shared set so no user is added mid-run. If the client is offline or refuses the job, it
	 * returns without clearing, so the same users are retried on the next run.
	 */
	public static Runnable runActualizeLineStatusesOfOtherUsers = new Runnable()
	{
		@Override
		public void run()
		{
			synchronized(User.usersWhoseStatusNeedToRequest)
			{
				if (!NClient.getIsOnline()) return;
				
			 RVSLog.logInfo(TAG, "actualizeLineStatuses");
			 
			NJobShortMsgRcv.V4 j = new NJobShortMsgRcv.V4(NConst.cmdSubscribe4, (1));
			j.setAsyncHandler(MainSubscr.getInstance());
			j.description = "actualize_statuses";
			j.tag = RQ_STATUSES;
			for (User cdf : User.usersWhoseStatusNeedToRequest)
			{
				if (cdf.status != null  &&  cdf.status.isUnknown())
				{
					// Each user gets two request objects, types 1 and 2, with last date 0, the
					// same default startOnlineJob uses when no receive date is stored.
					j.addRequestObj(1, cdf.getId(), 0);
					j.addRequestObj(2, cdf.getId(), 0);
				}
			}
			if (!j.isEmptyRequest())
			{
				boolean b = NClient.getInstance().addJob(j);
				if (!b)
				{
					return;
				}
			}
			// The set is also cleared when no user qualified, so users whose status is already
			// known are dropped rather than kept waiting.
			User.usersWhoseStatusNeedToRequest.clear();
			}
		}
	};
	
	
	/**
	 * Runs at class load before the field at declaration 114 is reached; that field has no
	 * initializer, so the Runnable assigned here is kept. The Runnable only reads instance when it
	 * runs, by which time the singleton exists.
	 */
	static
	{
		// event 92: check whether every subscriber is online, then raise event 93
		RVSHandler.registerEvent(RVSHandler.RM_ONE_SUBSCRIBER_NOW_ONLINE, checkAllSubscribersAreOnline = new Runnable()
		{
			
			@Override
			public void run()
			{
				// The flag stays true until doSubscrDropped resets it, so the all-online event and
				// the stored-send flush happen once per session.
				if (allSubscribersAreOnline) return;
				boolean b = true;
				for (BaseSubscr bs : instance.subscrList)
				{
					if (!bs.getIsOnline())
					{
						b = false;
						break;
					}
				}
				if (b)
				{
					allSubscribersAreOnline = true;
					NClient.getInstance().allowFastReconnect = true;
					RVSHandler.doEvent(RVSHandler.RM_ALL_SUBSCRIBERS_NOW_ONLINE);
					// Stored outgoing jobs are flushed only once every subscriber reports online.
					SendJobKeeper.sendStored(0, null, null);
				}
				
			}
		});
	}
	
	private static String TAG = "MSUBSCR";
	/**
	 * Created eagerly during class initialization; the private constructor keeps this the only
	 * instance.
	 */
	private static MainSubscr instance = new MainSubscr(); 
	/**
	 * Counts status requests issued since the last drop; statusesAvailable tests it and
	 * doSubscrDropped zeroes it.
	 */
	public static int statusesRequestsCount = 0;
	/**
	 * Volatile because receive paths and doNotifyDone update it; a value above zero makes the next
	 * notify reload statuses.
	 */
	public static volatile int countStatusChange = 0;
	public static int countOwnStatusChange = 0;
	public static Runnable checkAllSubscribersAreOnline;
	
	public static MainSubscr getInstance() { return instance;}
	/**
	 * Copy-on-write lets dispatch loops iterate while subscribers are added or removed on other
	 * threads.
	 */
	private CopyOnWriteArrayList<BaseSubscr> subscrList = new CopyOnWriteArrayList<BaseSubscr>();
	/**
	 * Tags stored on jobs and handed back through handleMessage to parseShortMsg.
	 */
	private static final int RQ_CONTACTS = 1000;
	private static final int RQ_STATUSES = 1001;
	private static final int RQ_LIVMSG = 1002;
	
	private MainSubscr()
	{}
	
	public synchronized static void addSubscriber(BaseSubscr bs)
	{
		instance.subscrList.add(bs);
	}
	
	public synchronized static boolean removeSubscriber(BaseSubscr bs)
	{
		return(instance.subscrList.remove(bs));
	}
	
	/**
	 * Builds a single sized buffer holding an increment-id entry followed by three (msgType, own
	 * RVS id, last receive date) triples: contacts, presentity and a third base-3 type. It then
	 * runs the job on the given client, so I/O and network errors reach the caller.
	 */
	public static void startOfflineJob(NClient nc) throws IOException, NException, InterruptedException
	{
		RVSLog.logInfo("MAINSUBSCR", "startOfflineJob");
		int msgType = NConst.getMsgType(3, NConst.SUB_TYPE_OO_CONTACTS);
		NJobShortMsgRcv j = new NJobShortMsgRcv((byte)50, msgType);
		j.setAsyncHandler(MainSubscr.getInstance());
		j.description = "get_contacts";
		j.tag = RQ_CONTACTS;
		// The begin/end pair brackets every entry written between them into one sized block, so
		// nothing may be written to the buffer outside that pair.
		j.getRcvBuf().beginWriteSizedBuf();
		j.getRcvBuf().writeIntArr(0, NConst.getIncrementID());
		// The stored last receive date for this type and user is sent, or 0 when no row exists.
		int ld = DB.getOneInt(Tables.SEROBJ.getLastRcvDate(msgType, NClient.currentUserID()), 0);
			j.getRcvBuf().writeIntArr(msgType, NClient.currentUser().getRvsID(), ld);
			int msgtype2 = NConst.getMsgType(5, NConst.SUB_TYPE_OO_TALVOVAN_PRESENTITY);
			int ld2 = DB.getOneInt(Tables.SEROBJ.getLastRcvDate(msgtype2, NClient.currentUserID()), 0);
			j.getRcvBuf().writeIntArr(msgtype2, NClient.currentUser().getRvsID(), ld2);
			int msgtype3 = NConst.getMsgType(3, 6*60);
			int ld3 = DB.getOneInt(Tables.SEROBJ.getLastRcvDate(msgtype3, NClient.currentUserID()), 0);
			j.getRcvBuf().writeIntArr(msgtype3, NClient.currentUser().getRvsID(), ld3);
			
		j.getRcvBuf().endWriteSizedBuf();
		j.activate(nc);
		
	}
	
	/**
	 * Same request layout as startOfflineJob, but with only the type-1 entry for the current user.
	 * No tag is set here.
	 */
	public static void getOwnStatusOfflineJob(NClient nc) throws IOException, NException, InterruptedException
	{
		RVSLog.logInfo("MAINSUBSCR", "getOwnStatusOfflineJob");
		int msgType = NConst.getMsgType(3, NConst.SUB_TYPE_OO_CONTACTS);
		NJobShortMsgRcv j = new NJobShortMsgRcv((byte)50, msgType);
		j.setAsyncHandler(MainSubscr.getInstance());
		j.description = "get_own_status";
		j.getRcvBuf().beginWriteSizedBuf();
		j.getRcvBuf().writeIntArr(0, NConst.getIncrementID());
		int ld = DB.getOneInt(Tables.SEROBJ.getLastRcvDate(1, NClient.currentUserID()), 0);
			j.getRcvBuf().writeIntArr(1, NClient.currentUser().getRvsID(), ld);
			
		j.getRcvBuf().endWriteSizedBuf();
		j.activate(nc);
		
		
		int ec = j.errorCode;
		
	}
	
	/**
	 * Resets per-user state in order: the schema check comes first so later DB work sees the RBUFF
	 * columns, then every subscriber is told before the keepers are reinitialized.
	 */
	public static void doUserChanged()
	{
		checkDBVailed();
		countOwnStatusChange = 0;
		// A fresh storage shared by all BaseSubscr instances, so data from the previous user is
		// not reused.
		BaseSubscr.shortInfoStorage = new RVS.ShortInfoStorage();
		for (BaseSubscr bs : instance.subscrList)
		{
			if (bs != null)
			{
				RVSLog.logInfo(TAG, "doUserChanged for subscr " + bs.toString());
				bs.userChanged();
			}
		}
		SendJobKeeper.init();
		HotWords.init();
		OnlineTable.init();
		// Zero is the lowest watermark, consistent with invalidateLastMaxStatusesDate, which can
		// only lower it.
		Container.lastMaxStatusesDate = 0;
	}

	/**
	 * Only LOC_SER_ID is probed, so the three columns are added together on the assumption that
	 * they are always present or absent as a group.
	 */
	public static void checkDBVailed()
	{
		if (!DB.columnExists("RBUFF", "LOC_SER_ID"))
		{
			DB.addColumnToTable("RBUFF", "LOC_SER_ID", "INTEGER");
			DB.addColumnToTable("RBUFF", "LOC_NUM_ID", "INTEGER");
			DB.addColumnToTable("RBUFF", "DESCRIPTION", "VARCHAR(255)");
		}
	}
	
	/**
	 * Resets the status watermark, reloads statuses, then sets status 4 on every subscriber.
	 */
	public static void startAfterFastOnline()
	{
		RVSLog.logInfo("MAINSUBSCR", "startAfterFastOnline");
		Container.lastMaxStatusesDate = 0;
		RVSLog.logInfo("MAINSUBSCR", "doLoadStatuses startAfterFastOnline");
		Container.doLoadStatuses();
		for (BaseSubscr bs : instance.subscrList)
		{
			bs.setStatus(4);
		}
	}
	
	/**
	 * Only lowers the watermark. With the current value 1000, newValue 900 gives 900, while
	 * newValue 1100 leaves 1000.
	 */
	public static void invalidateLastMaxStatusesDate(int newValue)
	{
		if (newValue < Container.lastMaxStatusesDate)
		{
			Container.lastMaxStatusesDate = newValue;
		}
	}
	
	public static boolean statusesAvailable()
	{
		return statusesRequestsCount > 0;
	}
	
	/**
	 * Synchronously requests types 1 and 2 for every contact except the current user, each with
	 * its stored receive date. Only when the job finishes with error code 0 does it count the
	 * request and reload statuses.
	 */
	public static void getStatusesOffline(NClient nc) throws IOException, NException, InterruptedException
	{
		RVSLog.logInfo("MAINSUBSCR", "getStatusesOffline");
		NJobShortMsgRcv.V4 j = new NJobShortMsgRcv.V4((byte)50, (1));
		j.setAsyncHandler(MainSubscr.getInstance());
		j.description = "get_statuses_offline";
		j.tag = RQ_STATUSES;
		HashMap<Integer,Integer> hmSts = new HashMap<Integer, Integer>();
		// Maps object ID to its last receive date for type 1; the next map does the same for type
		// 2.
		DB.fillMap(hmSts, Tables.SEROBJ.getSelectLastRcvDate(1));
		HashMap<Integer,Integer> hmOther = new HashMap<Integer, Integer>();
		DB.fillMap(hmOther, Tables.SEROBJ.getSelectLastRcvDate(2));
		Cursor c = null;
		try
		{
			c = DB.makeRawQuery(Tables.CONTACTS.getAllPairIDAndGroup());
			if (c != null  &&  c.moveToFirst())
			{
				do
				{
					int ID = c.getInt(0);
					if (ID != NClient.currentUserID())
					{
						// remove rather than get consumes each entry, so if contact 17 with date
						// 500 appears twice, the second request carries 0.
						j.addRequestObj(1, ID, NConst.safeInt(hmSts.remove(ID), 0));
						j.addRequestObj(2, ID, NConst.safeInt(hmOther.remove(ID), 0));
					}
				}
				while (c.moveToNext());
			}
		}
		finally
		{
			if (c != null) c.close();
		}
		if (!j.isEmptyRequest())
		{
			j.activate(nc);
			if (j.getErrorCode() == 0) 
			{
				statusesRequestsCount++;
				RVSLog.logInfo("MAINSUBSCR", "doLoadStatuses getStatusesOffline");
				Container.doLoadStatuses();
			}
		}
		
	}
	
	/**
	 * Queues an asynchronous subscription covering contacts, the current user, the current user's
	 * online objects and OnlineTable's entries, then schedules every subscriber on OneThread.
	 */
	public static void startOnlineJob()
	{
		RVSLog.logInfo("MAINSUBSCR", "startOnlineJob");
		NJobShortMsgRcv.V4 j = new NJobShortMsgRcv.V4(NConst.cmdSubscribe4, (1));
		j.setAsyncHandler(MainSubscr.getInstance());
		j.description = "subscr_statuses";
		j.tag = RQ_STATUSES;
		HashMap<Integer,Integer> hmSts = new HashMap<Integer, Integer>();
		DB.fillMap(hmSts, Tables.SEROBJ.getSelectLastRcvDate(1));
		HashMap<Integer,Integer> hmOther = new HashMap<Integer, Integer>();
		DB.fillMap(hmOther, Tables.SEROBJ.getSelectLastRcvDate(2));
		Cursor c = null;
		boolean foundOwn = false;
		try
		{
			c = DB.makeRawQuery(Tables.CONTACTS.getAllPairIDAndGroup());
			if (c != null  &&  c.moveToFirst())
			{
				do
				{
					int ID = c.getInt(0);
					j.addRequestObj(1, ID, NConst.safeInt(hmSts.remove(ID), 0));
					j.addRequestObj(2, ID, NConst.safeInt(hmOther.remove(ID), 0));
					// The own ID may be absent from contacts; this flag makes sure it is
					// subscribed exactly once below.
					if (!foundOwn && ID == NClient.currentUserID()) foundOwn = true;
				}
				while (c.moveToNext());
			}
		}
		finally
		{
			if (c != null) c.close();
		}
		if (!foundOwn)
		{
			int ownID = NClient.currentUserID();
			j.addRequestObj(1, ownID, NConst.safeInt(hmSts.remove(ownID), 0));
			j.addRequestObj(2, ownID, NConst.safeInt(hmOther.remove(ownID), 0));
		}
		
		// Maps SO_TYPE to SO_SERMOD for the current user's rows with base type 3 or higher, used
		// as the starting point per online-object type.
		HashMap<Integer,Integer> hmOOParents = new HashMap<Integer, Integer>();
		SQLBuilder s = new SQLBuilder("SEROBJ");
		s.where.put("SO_BASE_TYPE>=", 3);
		s.where.put("SO_ID", NClient.currentUserID());
		s.setOrderBy("SO_SUB_TYPE");
		DB.fillMap(hmOOParents, s.getSelect("SO_TYPE", "SO_SERMOD"));
		RVSLog.logVerbose("fillMap.OObjects " + hmOOParents.size(), hmOOParents.toString());
		// Locks the shared type list so it cannot change while it is being iterated.
		synchronized (OnlineObjects.oobjMsgTypes)
		{
			for (int msg : OnlineObjects.oobjMsgTypes)
			{
				j.addRequestObj(msg, NClient.currentUserID(), NConst.safeInt(hmOOParents.get(msg), 0));
				RVS.logForDevelopment("subscrOOBje", String.format("(%d,%d)", NConst.getBaseType(msg), NConst.getSubType(msg)));
			}
		}
		OnlineTable.subscribe(j);
		
		NClient.getInstance().addJob(j);
		
		// Counted as soon as the job is handed to addJob, whatever addJob returned.
		statusesRequestsCount++;
		
		for (BaseSubscr bs : instance.subscrList)
		{
			OneThread.addTask(bs);
		}
	}
	
	/**
	 * Reads a stream of length-prefixed records. Each record's length limits reading, its
	 * ShortInfo header picks a handler, and the position then jumps to the record end so unread
	 * bytes are skipped. It ends with a synchronous notify.
	 */
	public static void rcvObjects(NRIPMJob j) throws EOFException, UnsupportedEncodingException
	{
		RVSLog.logInfo(TAG, "Start process MainSubscr.rcvObjects");
		// Incremented up front so the closing notify reloads statuses even when no status record
		// arrives.
		countStatusChange++;
		RVS.ShortInfo rsi = new RVS.ShortInfo();
		RVSBuf b = j.getRcvBuf();
		int nRcv = 0, nInvalidCheck = 0;
		StringBuilder csRcv = new StringBuilder();
		while (b.available() > 0)
		{
			int t = b.readInt();
			// The value setReadMax returns is later used as the next record's start, so a handler
			// that stops early cannot misalign the stream.
			int oldMax = b.setReadMax(t);
			rsi.read(b);
			if (rsi.msgBaseType == 15) nRcv ++;
			if (rsi.ttlOrStatus == 0)
			{
				int basType = NConst.getBaseType(rsi.msgType);
				if (basType == 3  ||  basType == 5)
				{
					OnlineObjects.contentReceived(rsi.msgType, rsi.timeRcv, b.getAsString(true));
				}
				else if (basType == 14  &&  rsi.msgSubType == 1)
				{
					OnlineObjects.contentReceived(rsi.msgType, rsi.timeRcv, b.getAsString(true));
				}
				else if (basType == 15)
				{
					OnlineTable.parseRCVContent(rsi.msgSubType, rsi.timeRcv, b);
				}
				else
				{
					// Any base type not matched above is treated as a status string and upserted
					// into SEROBJ.
					String newStatus = b.getAsString(true);
					DB.exec(Tables.SEROBJ.getSQLReplace(rsi.idOrSender, rsi.msgType, 0, rsi.timeRcv, 0, newStatus, ""));
					if (rsi.idOrSender == NClient.currentUserID()) RVSLog.logInfo("STSCONT", String.format("[%d]=%s from group status", rsi.idOrSender, newStatus));
					invalidateLastMaxStatusesDate(rsi.timeRcv);
					countStatusChange++;
				}
			}
			else
			{
				// Records with nonzero ttlOrStatus are all counted, but those with 40 are left out
				// of the warning text.
				if (rsi.ttlOrStatus != 40) csRcv.append(String.format(" %d type=%d,", rsi.ttlOrStatus, rsi.msgType));
				nInvalidCheck ++;
			}
			b.setReadMax(-1);
			b.setPosition(oldMax);
		}
		if (nRcv > 0)
		{
			// OnlineTable is told it is subscribed only if at least one base-15 record arrived.
			OnlineTable.doSubscribed();
		}
		if (csRcv.length() > 0)
		{
			RVSLog.logWarning(TAG, "OObjects rcv " + nInvalidCheck + " errors " + csRcv.toString());
		}
		getInstance().doNotifyDoneSynch();
	}
	
	/**
	 * Posted with a 70 delay after a locally sent message is processed, so notification and
	 * subscriber scheduling happen once the data is stored.
	 */
	public static Runnable runOnRIPMIdle = new Runnable()
	{
		@Override
		public void run()
		{
			RVSLog.logVerbose(TAG, "doOnRIPMIdle:");
			doOnRIPMIdle();
		}
	};
	
	/**
	 * Notifies only when contact or status changes are pending, but always requeues every
	 * subscriber. Exceptions are logged so the posted task never throws.
	 */
	public static void doOnRIPMIdle()
	{
		try
		{
			if (ContactList.contactListChangeCount > 0  ||  countStatusChange > 0)
			{
				getInstance().doNotifyDoneSynch();
			}
			for (BaseSubscr bs : instance.subscrList)
			{
				OneThread.addTask(bs);
			}
		}
		catch(Exception e)
		{
			RVSLog.logError(TAG, "doOnRIPMIdle:", e);
		}
	}
	
	/**
	 * Called after a send job completes; depending on base type, the sent data is mirrored locally
	 * instead of waiting for the server to echo it.
	 */
	public static void onSIPMDataSent(NJobOnlineSend j)
	{
		int basType = NConst.getBaseType(j.getMsgType());
		int subType = NConst.getSubType(j.getMsgType());
		switch (basType)
		{
			case 1:
				if (j.errorCode == 0  &&  subType == 0  &&  j.getObjID() == NClient.currentUserID())
				{
					try
					{
						RVSLog.logInfo("STATUS", "!!!IGNORED save status=" + j.extractSentData());
					}
					catch (EOFException e)
					{
						RVSLog.logError(TAG, "basType=BASE_TYPE_MSG_ONLINE_STATUS:", e);
					}
					catch (UnsupportedEncodingException e)
					{
						RVSLog.logError(TAG, "basType=BASE_TYPE_MSG_ONLINE_STATUS:", e);
					}
				}
				break;
			case 4:
				if (!j.waitForLocalRIPM) break;
				byte[] buffer = j.getBytesAsRIPM();
				// Stores the sent bytes in RBUFF under this job's message type and local IDs.
				BaseSubscr.dbInsertRBUF(2, j.getMsgType(), buffer.length, buffer, j.locSerID, j.locNumID, j.description);
				StringBuilder sb = new StringBuilder();
				StringEx.HEX.appendToLog(sb, buffer, 0, buffer.length);
				RVSLog.logVerbose("DATA", " " + sb.toString());
				break;
			case 3:
				if (subType == NConst.SUB_TYPE_OO_CONTACTS)
				{
					RVS.ShortInfo rsi = new RVS.ShortInfo();
					// Builds receive-style header info from the send job so ContactList parses our
					// own sent list like a received one.
					rsi.setCIPMParams(j.getMsgType(), j.cipm.serID, j.cipm.numID, NClient.currentUserID(), j.cipm.msgTypeOrDate, j.ttl);
					try
					{
						ContactList.storeAndParseContacts(rsi, j.extractSentData());
					}
					catch(UnsupportedEncodingException e)
					{
						RVSLog.logError(TAG, "..parseContacts()ENCODE", e);
					} catch (EOFException e)
					{
						RVSLog.logError(TAG, "..parseContacts()EOF", e);
					}
				}
				break;
			case 8:
			{
				// return here ends the call just as break would.
				if (!j.waitForLocalRIPM) return;
				RVS.ShortInfo rsi = new RVS.ShortInfo();
				rsi.setCIPMParams(j.getMsgType(), j.cipm.serID, j.cipm.numID, NClient.currentUserID(), j.cipm.msgTypeOrDate, j.ttl);
				BaseSubscr sbs = getSubscriber(j.getMsgType());
				if (sbs == null) return;
				RVSBuf b = j.getSendBuf();
				b.skip(29);
				// startProcessing and endProcessing are paired through finally, so a processing
				// error cannot leave the subscriber marked busy.
				sbs.startProcessing();
				try
				{
					sbs.processShortMsg(rsi, b);
					// The server's copy of this message will arrive later; recording it makes
					// onRIPMRcvData drop that copy once.
					addMsgToIgnoreList(rsi.serID, rsi.numID);
					OneThread.addTaskPostpone(runOnRIPMIdle, 70);
				}
				catch (IOException e)
				{
					RVSLog.logError(TAG, "processShortMsg(info=" +rsi.getReport(), e);
				}
				finally
				{
					sbs.endProcessing();
				}
				break;
			}
			case 9:
			{
				if (!j.waitForLocalRIPM) return;
				RVS.ShortInfo rsi = new RVS.ShortInfo();
				rsi.setCIPMParams(j.getMsgType(), j.cipm.serID, j.cipm.numID, NClient.currentUserID(), j.cipm.msgTypeOrDate, j.ttl);
				BaseSubscr sbs = getSubscriber(j.getMsgType());
				if (sbs == null) return;
				RVSBuf b = j.getSendBuf();
				b.skip(29);
				sbs.startProcessing();
				try
				{
					sbs.processShortMsg(rsi, b);
					addMsgToIgnoreList(rsi.serID, rsi.numID);
					OneThread.addTaskPostpone(runOnRIPMIdle, 70);
				}
				catch (IOException e)
				{
					RVSLog.logError(TAG, "processShortMsg(info=" +rsi.getReport(), e);
				}
				finally
				{
					sbs.endProcessing();
				}
				break;
			}
			default:
				break;
		}
	}
	
	
	/**
	 * Long IDs of messages already handled locally on send; null whenever it is empty.
	 */
	public static HashSet<Long> alreadyRecievedMessages = null;
	
	private static boolean allSubscribersAreOnline = false;
	
	public static void addMsgToIgnoreList(int serID, int numID)
	{
		if (alreadyRecievedMessages == null) alreadyRecievedMessages = new HashSet<Long>();
		alreadyRecievedMessages.add(RVS.getLongID(serID, numID));
	}
	
	public static boolean removeMsgFromIgnoreList(int serID, int numID)
	{
		if (alreadyRecievedMessages == null) return(false);
		boolean b = alreadyRecievedMessages.remove(RVS.getLongID(serID, numID));
		// Reverting to null when the last entry goes keeps the rule that null means empty.
		if (b  &&  alreadyRecievedMessages.size() == 0) alreadyRecievedMessages = null;
		return b;
	}
	
	/**
	 * Main receive dispatcher, keyed on base type. Statuses, contacts, online objects and table
	 * content are handled inline. Base 0 goes to rcvObjects. Base 10 is first checked for typing
	 * notices, and anything else is stored for the first matching subscriber unless it is a known
	 * echo.
	 */
	public static void onRIPMRcvData(NRIPMJob j)
	{
		try
		{
			RVS.ShortInfo rsi = j.getInfo();
			RVSBuf tb = j.getRcvBuf();
			switch (rsi.msgBaseType)
			{
				case 2:
				// Incremented even for error records, so a reload is still triggered.
				case 1:
					countStatusChange++;
					if (rsi.ttlOrStatus == 0)
					{
						String newStatus = j.getRcvBuf().getAsString(true);
						DB.exec(Tables.SEROBJ.getSQLReplace(rsi.idOrSender, rsi.msgType, 0, rsi.timeRcv, 0, newStatus, ""));
						RVSLog.logInfo("STSCONT", String.format("[%d]=%s", rsi.idOrSender, newStatus));
						invalidateLastMaxStatusesDate(rsi.timeRcv);
						countStatusChange++;
						// An empty own status clears the main session ID and bumps
						// countOwnStatusChange, so the next notify runs checkDndStatus.
						if (rsi.msgBaseType == 1  &&  newStatus.length() == 0  &&  
								NClient.currentUserID() == rsi.idOrSender)
						{
							NClient.mainSessionID = 0;
							countOwnStatusChange++;
						}
						if (rsi.msgBaseType == 1  &&  NClient.currentUserID() == rsi.idOrSender) 
						{
							NClient.setCurrentUserStatusFromServer(newStatus, rsi.timeRcv);
						}
					}
					break;
				case 3:
					if (j.errorCode == 0)
					{
						String s = j.getRcvBuf().getAsString(true);
						if (rsi.msgSubType == NConst.SUB_TYPE_OO_CONTACTS)
						{
							ContactList.storeAndParseContacts(rsi, s);
						}
						else
						{
							OnlineObjects.contentReceived(rsi.msgType, rsi.timeRcv, s);
						}
					}
					break;
				case 5:
					if (rsi.msgSubType == 4)
					{
						String mainSes = j.getRcvBuf().getAsString(false);
						RVSLog.logWarning(TAG, "rcv:mainSession=" + mainSes);
						// A non-numeric session string gives 0.
						NClient.mainSessionID = StringEx.strToAvailableInt(mainSes, 0);
					}
					else
					{
						RVSLog.logInfo(TAG, "rcv:serverobj" + rsi.msgType);
						OnlineObjects.contentReceived(rsi.msgType, rsi.timeRcv, j.getRcvBuf().getAsString(true));
					}
					break;
				case 14:
					if (rsi.msgSubType == 1)
					{
						OnlineObjects.contentReceived(rsi.msgType, rsi.timeRcv, j.getRcvBuf().getAsString(true));
					}
					break;
				case 15:
					OnlineTable.parseRCVContent(rsi.msgSubType, rsi.timeRcv, j.getRcvBuf());
					break;
				case 0:
					rcvObjects(j);
					break;
				case 10:
					// Base-10 buffers shorter than 4 bytes are dropped without dispatch.
					if (tb.available() < 4) return;
					{
						tb.skip(3);
						// The fourth byte selects the kind. 40 is retyped to 1006 and falls
						// through to the common dispatch carrying its local IDs, while any other
						// value falls through unchanged.
						byte k = tb.readByte();
						if (k == 40 )
						{
							j.getInfo().setMsgType(1006);
							j.locSerID = j.getInfo().serID;
							j.locNumID = j.getInfo().numID;
							
						}
						else if (k == 84  ||  k == 105)
						{
							// typing notification: 105 starts typing, 84 stops it
							User.rcvTypingInfo(j.getInfo().idOrSender, k == 105);
							break;
						}
					}
					// other messages continue with the common dispatch below
				default:
					// Drops the server's echo of a message already processed in onSIPMDataSent,
					// and removes its ID so a later copy is not dropped.
					if (removeMsgFromIgnoreList(j.getSerID(), j.getNumID()))
					{
						RVSLog.logInfo(TAG, "onRIPMRcvData:IGNORED MSG:" + rsi.getReport());
						break;
					}
					for (BaseSubscr bs : instance.subscrList)
					{
						// Matches on the full message type, or on the subtype unless the subtype
						// is 47; only the first matching subscriber gets the data.
						if (bs.getIsTypeIn(rsi.msgType) || 
								(bs.getIsTypeIn(rsi.msgSubType)  &&   rsi.msgSubType != 47))
						{
							try
							{
								int oldPos = tb.getPosition();
								tb.setPosition(0);
								// Stores the whole buffer from position 0 under the subscriber's
								// main type, then restores the read position.
								BaseSubscr.dbInsertRBUF(2, bs.mainMsgType, tb.getSize(), tb.getBytes(), j.locSerID, j.locNumID, j.description);
								tb.setPosition(oldPos);
							}
							catch (Exception e)
							{
								RVSLog.logError(TAG, "subscr.processShortBuf:" + rsi.getReport(), e);
							}
							return;
						}
					}
					RVSLog.logError(TAG, "onRIPMRcvData:unknown handler:" + rsi.getReport());
					break;
			}
		}
		catch (UnsupportedEncodingException e)
		{
			RVSLog.logError(TAG, "onRIPMRcvData:.msgType==0:", e);
		}
		catch (EOFException e)
		{
			RVSLog.logExceptStackTrace(e);
		}
	}
	
	/**
	 * Only NJobShortMsgRcv jobs are claimed. Buffer messages are parsed then cleared, done
	 * messages are consumed silently, and anything else returns false for other handlers.
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case RVSHandler.RM_NJOB_BUFFER:
				if (msg.obj instanceof NJobShortMsgRcv)
				{
					RVSBuf b = ((NJobShortMsgRcv)msg.obj).getRcvBuf();
					b.setPosition(0);
					parseShortMsg(((NJobShortMsgRcv)msg.obj).tag, b);
					b.clear();
					return(true);
				}
				break;
			case RVSHandler.RM_NJOB_DONE:
				if (msg.obj instanceof NJobShortMsgRcv)
				{
					return(true);
				}
				break;
		}
		return(false);
	}
	
	/**
	 * Splits the job buffer into sized elements, reads each header and dispatches it. An exception
	 * stops the remaining elements and is logged, and the reader is always closed.
	 */
	private void parseShortMsg(int tag, RVSBuf b)
	{
		RVS.ShortInfo rsi = new RVS.ShortInfo();
		RVSBuf curElem = new RVSBuf();
		RVSReader reader = null;
		try
		{
			reader = new RVSReader(b.createOutput());
			while (reader.available() > 0)
			{
				reader.readSizedBuf(curElem);
				curElem.setPosition(0);
				rsi.read(curElem);
				parseShortMsg(tag, curElem, rsi);
				curElem.clear();
			}
			return;
		}
		catch (Exception e)
		{
			RVSLog.logWarning(TAG, "dbProcessReceived:read:", e);
		}
		finally
		{
			if (reader != null) try{reader.close();} catch (Exception e) {RVSLog.logWarning(TAG, "dbProcessReceived:reader.close:", e);}
		}
	}
	
	/**
	 * Skips elements with nonzero ttlOrStatus. Contacts are tested before the general base 3/5
	 * branch, otherwise the contact list would go to OnlineObjects.
	 */
	private void parseShortMsg(int tag, RVSBuf b, RVS.ShortInfo rsi) throws UnsupportedEncodingException
	{
		RVSLog.logInfo(TAG, rsi.toString());
		if (rsi.ttlOrStatus != 0) return;
		if (rsi.ttlOrStatus == 0)
		{
			int baseType = rsi.msgBaseType;
			if (rsi.msgBaseType == 3  &&  rsi.msgSubType == NConst.SUB_TYPE_OO_CONTACTS)
			{
				String contactList = b.getAsString(true);
				ContactList.storeAndParseContacts(rsi, contactList);
			}
			else if (baseType == 3  ||  baseType == 5)
			{
				String newStatus = b.getAsString(true);
				OnlineObjects.contentReceived(rsi.msgType, rsi.timeRcv, newStatus);
			}
			else if (baseType == 14  &&  rsi.msgSubType == 1)
			{
				String content = b.getAsString(true);
				OnlineObjects.contentReceived(rsi.msgType, rsi.timeRcv, content);
			}
			else if (baseType == 15)
			{
				OnlineTable.parseRCVContent(rsi.msgSubType, rsi.timeRcv, b);
			}
			else if (baseType == 1  ||  baseType == 2)
			{
				String newStatus = b.getAsString(true);
				DB.exec(Tables.SEROBJ.getSQLReplace(rsi.idOrSender, rsi.msgType, 0, rsi.timeRcv, 0, newStatus, ""));
				invalidateLastMaxStatusesDate(rsi.timeRcv);
				countStatusChange++;
				if (baseType == 1  &&  rsi.idOrSender == NClient.currentUserID())
				{
					NClient.setCurrentUserStatusFromServer(newStatus, rsi.timeRcv);
					// Besides the client status, the local user element is updated so
					// checkDndStatus reads the new value.
					NClient.currentUserElement().status.setStrStatus(newStatus, rsi.timeRcv, "MainSubscr.parseShortMsg>currUser");
					checkDndStatus();
				}
			}
		}
	}
	
	public static boolean isAllSubscribersAreOnline() {return allSubscribersAreOnline;}
	/**
	 * Returns the first registered subscriber whose type set contains type, or null.
	 */
	public static BaseSubscr getSubscriber(int type)
	{
		if (instance == null || instance.subscrList == null) return(null);
		for (BaseSubscr bs : instance.subscrList)
		{
			if (bs.getIsTypeIn(type))
			{
				return(bs);
			}
		}
		return(null);
	}
	
	/**
	 * Resets session state so the next connection starts over: counters, echo set and online flag
	 * are cleared, pending sends fail, and every subscriber is told.
	 */
	public static void doSubscrDropped()
	{
		RVSLog.logInfo("MAINSUBSCR", "doSubscrDropped");
		statusesRequestsCount = 0;
		alreadyRecievedMessages = null;
		allSubscribersAreOnline = false;
		SendJobKeeper.sendingFailed();
		OnlineTable.subscribeDropped();
		for (BaseSubscr bs : instance.subscrList)
		{
			bs.subscribeDropped();
		}
		Container.doPrepareOffline();
	}

	
	/**
	 * Each counter is zeroed before its action runs, so increments made during the reload are kept
	 * for the next notify.
	 */
	@Override
	protected void doNotifyDone()
	{
		super.doNotifyDone();
		if (ContactList.contactListChangeCount > 0)
		{
			ContactList.contactListChangeCount = 0;
			Container.doAfterCatalogChanged();
			RVSHandler.post(RVSHandler.RM_CONTACTLIST_CHANGED, 0,0, null);
		}
		if (countStatusChange > 0)
		{
			countStatusChange = 0;
			RVSLog.logInfo("MAINSUBSCR", "doLoadStatuses doNotifyDone");
			Container.doLoadStatuses();
		}
		if (countOwnStatusChange > 0)
		{
			countOwnStatusChange = 0;
			checkDndStatus();
		}
	}
	
	/**
	 * Keeps the expected status string's "dnd" marker in line with the server status, unless the
	 * user changed the status after the server's date.
	 */
	private void checkDndStatus()
	{
		String expect = NClient.strExpectedStatus;
		User u = NClient.currentUserElement();
		if (expect == null || u == null || u.status == null) return;
		boolean isExpectDnd = expect.toLowerCase().contains("dnd");
		String status = u.getUserFullStatusAndChangeDateString();
		String str = SimpleXML.getTagValue(status, "status", "");
		// A missing date gives -1, which is below the default 0, so the check returns. For
		// example, server date 900 with last user change 1000 also returns.
		if (StringEx.strToInt(SimpleXML.getTagValue(status, "date", ""), -1) < DB.PARAMS.get("last_date_status_changed_by_user", 0))
		{
			return;
		}
		if (u.status.isDnd() != isExpectDnd)
		{
			if (u.status.isDnd()) {
				if (!expect.contains("dnd")) {
					// For example, expect "away" with the server reporting DND becomes "dnd;away",
					// and a status value "dnd;d=123;" sets dndChangeStatusDate to 123.
					expect = "dnd;" + expect;
				}
				String d = StringEx.getValueBetweenBoundaries(str, ";d=", ";", null);
				if (d != null) NClient.dndChangeStatusDate = StringEx.strToLong(d, 0L);
			} else {
				// Removes every "dnd" substring, so "dnd;away" becomes ";away".
				expect = expect.replace("dnd", "");
			}
		} else if (u.status.isDnd()) {
			String d = StringEx.getValueBetweenBoundaries(str, ";d=", ";", null);
			if (d != null) NClient.dndChangeStatusDate = StringEx.strToLong(d, 0L);
		}
		NClient.setStrExpectedStatus(expect);
	}

	
}
