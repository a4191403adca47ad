/*
 * Keeps local notes in step with the server. It writes incoming create, modify and delete messages
 * into the NOTES table. It rebuilds the in-memory note and desk catalogs from that table plus the
 * color and position data. It also queues locally pending notes for sending as one job group. init
 * must run first: it sets the singleton, resets the date watermarks, loads both catalogs and
 * requeues interrupted sends. After a sync round, doNotifyDone reloads notes, applies the
 * collected deletions and schedules sendAll; completed send groups return through handleMessage.
 * Color and position changes go through online objects rather than the NOTES table.
 */
package ru.talvovan.saharprom.subscr;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Message;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.NotesActivity;
import ru.talvovan.saharprom.catalog.Catalog;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.db.SQLBuilder;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.network.NJob;
import ru.talvovan.saharprom.network.NJobOnlineSend;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.network.RVSBuf;
import ru.talvovan.saharprom.ustr.SimpleXML;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.OneThread;
import ru.talvovan.saharprom.utils.RVSHandler;
import ru.talvovan.saharprom.utils.RVSLog;

/**
 * One instance is stored as the static instance during init and serves as the async handler for
 * every outgoing note job.
 */
public class NoteSubscr extends BaseSubscr {
	public static String TAG = "NOTES";
	
	/**
	 * Command codes written into the header of outgoing messages and read back as qtType in
	 * processShortMsg. Create and modify share one payload layout; delete carries only the note
	 * id.
	 */
	public static final int DefQT_TypeCreate	= 122;
	public static final int DefQT_TypeMod		= 123;
	public static final int DefQT_TypeDel 		= 124;
	
	/**
	 * Order matters: reloadNotices reads deletedList to hide deleted notes, so the list may only
	 * be cleared after the reload. maxDateMod is passed as the reload's date argument.
	 */
	protected void doNotifyDone() {
		super.doNotifyDone();
		reloadNotices(NoteSubscr.maxDateMod);
		NoteSubscr.deletedList = null;
		NoteSubscr.sendAll();
	}	

	public NoteSubscr() {
		super();
		// Same base and sub pair that sendAll writes as the type of each outgoing job.
		mainMsgBaseType = 4;
		mainMsgType = NConst.getMsgType(mainMsgBaseType, 61); 
	}
	
	static {
		// Runs once when the class loads, so these objects are subscribed even before init creates
		// the instance.
		OnlineObjects.addToSubscribe(65);		//NOTE_DEF_ALL		- описание всех записок ()
		OnlineObjects.addToSubscribe(66);	//NOTE_COLOR		- цвета записок 
		OnlineObjects.addToSubscribe(67);	//NOTE_MSG			- записки
		OnlineObjects.addToSubscribe(68);	//NOTE_DESK_DEF		- свойства рабочих столов (в самой записке)
		OnlineObjects.addToSubscribe(69);	//NOTE_POS			- положение касточек на рабочих столах
		OnlineObjects.addToSubscribe(71);	//NOTE_TAG			- веделенные записки
	}
	
	/**
	 * Tag set on each group sendAll builds; handleMessage uses it to recognise completions of note
	 * sends.
	 */
	private static final int defSystemID = 8;
	
	/**
	 * Filled by processShortMsg on delete messages and read by reloadNotices to mark elements
	 * deleted. doNotifyDone resets it to null, which means no deletions are pending.
	 */
	public static HashSet<Integer> deletedList; // используется для поиска заметок, которые пора бы удалить

	//значения с заменненными xml тегами (<color> <pos>)
	public static void fillTags(Map<Integer, String> res, String tagName, String xmlStr) {
		// Walks every tag of xmlStr and skips names starting with 'x' or not parsing to a
		// non-negative integer. Each remaining value is appended under tagName to whatever res
		// already holds for that id, so calling it for color and then pos accumulates both per
		// note.
		SimpleXML xml = new SimpleXML(xmlStr);
		int intVal;
		String strVal1;
		String strVal2;
		
		while(xml.next()) {
			strVal1 = xml.getCurrTag();
			strVal2 = xml.getValueClosedTag();
			if (StringEx.getFirstChar(strVal1) == 'x') {
				continue;
			}
			
			intVal=StringEx.strToInt(strVal1, -1);
			if (intVal < 0) {
				continue;
			}
			StringBuilder sb = new StringBuilder();
			
			strVal1 = res.get(intVal);
			if (strVal1 != null) {
				sb.append(strVal1);
			}
			SimpleXML.appendTagValue(sb, tagName, strVal2);
			res.put(intVal, sb.toString());
		}
	}
	//значения по id; имя тега берется из <id_tagname>, а если его нет - из tagName
	
	public static void fillTagsEx(Map<Integer, String> res, String tagName, String xmlStr) {
		// Same walk as fillTags, but the name is split at the first '_'. The part before gives the
		// id and the remainder, if non-empty, is used as the tag name instead of tagName. For
		// example, a tag 12_color adds a color entry for note 12.
		SimpleXML xml = new SimpleXML(xmlStr);
		int intVal;
		String strVal1;
		String strVal2;
		
		while(xml.next()) {
			strVal1 = xml.getCurrTag();
			strVal2 = xml.getValueClosedTag();// значение для тега
			if (StringEx.getFirstChar(strVal1) == 'x') {
				continue;
			}
			
			StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(strVal1);
			strVal1 = sp.cutBefore('_');
			String subTag = sp.getCurrContent(); // если имя тега задано в самомо теге
			intVal=StringEx.strToInt(strVal1, -1);
			if (intVal < 0) {
				continue;
			}
			StringBuilder sb = new StringBuilder();
			
			strVal1 = res.get(intVal);
			if (strVal1 != null) {
				sb.append(strVal1);
			}
			if (subTag.isEmpty()) {
				SimpleXML.appendTagValue(sb, tagName,    strVal2);
			}else {
				SimpleXML.appendTagValue(sb, subTag,    strVal2);
			}
			res.put(intVal, sb.toString());
		}		
	}

	/**
	 * Handles only completed groups tagged defSystemID. Groups with a session of 999 or less, or
	 * with any failed job, go on to the base handler. Otherwise the rows marked with that session
	 * are marked sent and the message is consumed.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == RVSHandler.RM_NJOB_DONE) {
			NJob.Group grp;
			Object objGroup = msg.obj;
			if (objGroup instanceof NJob.Group) {
				grp = (NJob.Group)objGroup;
				if (grp.tag == defSystemID) {
					if (grp.localSession <= 999) return super.handleMessage(msg);
					if (grp.getErrorCount() > 0) {
						return super.handleMessage(msg); //пока не смотрим ошибки при отправке
					}
					Tables.NOTES.markSent(grp.localSession);
					// очередной этап
					return true;
				}
			}
		}
		return super.handleMessage(msg);
	}
	
	// для задержки синхронизации
	public static Runnable sendAllRunnable=null;
	/**
	 * Schedules rather than runs the send. The runnable is created once and reused, and it is
	 * posted to OneThread with a delay of 100. When run, it does nothing unless connected and init
	 * has set the instance.
	 */
	public static void sendAll() {
		if (sendAllRunnable == null) sendAllRunnable = new Runnable() {
			@Override
			public void run() {
				if (NClient.getIsConnected() && NoteSubscr.getInstance() != null) {
					Cursor cursor=null;
					NJob.Group grpNotes = null;
					try {
						// All pending rows go into one group. The session is taken once on the
						// first row and reused, so every job shares it and handleMessage marks
						// them sent together.
						cursor = DB.makeRawQuery(Tables.NOTES.getAllForSend());
						if (cursor != null && cursor.moveToFirst()) {
							long localSession=0;
							do {
								NJobOnlineSend jbSender;
								RVSBuf buf;
								String desc;
								int tmp;
								if (localSession <= 0) localSession=RVS.getUniqLocalSession();
								tmp=NConst.getMsgType(/*main*/4, /*sub*/61);
								jbSender = new NJobOnlineSend(tmp, NClient.currentUserID());
								jbSender.description = "sendNote"+cursor.getInt(0);
								jbSender.setAsyncHandler(NoteSubscr.getInstance());
								desc  = cursor.getString(8);
								buf = jbSender.getSendBuf();
								buf.writeCmd(0x1F);
								buf.beginWriteSizedBuf();
								buf.writeInt(0); //wordLenStart
								buf.writeInt(0);
								buf.writeInt(NClient.currentUserID());
								buf.writeInt(tmp);//msgtype
								buf.writeInt(0); //mgsSubtype 	--	SUB_SUP_DEFAULT !!
								buf.writeInt(0); //rcvTime 		--	SUB_SUP_DEFAULT !!
								// Column 3 chooses the command: 1 writes a create, 3 a modify. Any
								// other value leaves only the preamble inside the sized buffer.
								tmp=cursor.getInt(3);
								if (tmp == 1 || tmp == 3) {
									buf.writeHeader(/*proto*/1, /*ver*/1, /*dtaLen*/0, /*cmd*/ (tmp==1 ? DefQT_TypeCreate :  DefQT_TypeMod));
									buf.writeInt(cursor.getInt(0)); //ntId
									buf.writeInt(cursor.getInt(2)); //ntDate
									buf.writeSizedText(cursor.getString(6)); // name
									buf.writeCmd((byte)cursor.getInt(4));    //cntType 
									buf.writeSizedText(desc);	// content
								}

								
								buf.endWriteSizedBuf();
								// Rewinds after the sized buffer is closed, so the job reads its
								// data from the start.
								buf.setPosition(0);
								// Uses the same session the group carries, which is how
								// handleMessage later finds these rows.
								Tables.NOTES.markSending(cursor.getInt(0), localSession);
								if (grpNotes == null) {
									grpNotes = new NJob.Group();
									grpNotes.localSession = localSession;
									grpNotes.tag = defSystemID;
								}
								grpNotes.addJob(jbSender);
							}while(cursor.moveToNext());
							
						}						
					}catch(Exception e) {
						RVSLog.logWarning(TAG, "OnlineObjects.userChanged():SELECT:", e);
					}finally {
						if (cursor != null) cursor.close();
					}
					
					// Runs after the cursor is closed. If an exception stops the loop, the jobs
					// built before it are still queued.
					if (grpNotes != null && NClient.getInstance() != null) {
						NClient.getInstance().addJob(grpNotes);
					}
				}
			}
		};
		OneThread.addTaskPostpone(sendAllRunnable, 100); 
	}

	public static void reloadNotices() {
		reloadNotices(0);
	}
	
	/**
	 * Largest column-2 date seen by reloadNotices; it only grows. For example, from 0 with rows
	 * dated 100 and 90 it ends at 100. init resets it to 0.
	 */
	public static int maxDateMod = 0;
	/**
	 * Date of the desk object last applied by reloadNoteDesks; a newer object date triggers the
	 * next desk reload.
	 */
	public static int maxDateModDesk = 0;
	/**
	 * Builds one color-plus-position string per note id, refreshes desks, then creates or updates
	 * a catalog element for each NOTES row returned for dateLast. colors.remove hands each entry
	 * to one note only, and notes without an entry get empty text. Pending deletions are applied
	 * last, and then RM_NOTES_RELOAD_COMPLETE is posted.
	 */
	public static void reloadNotices(int dateLast) {
		ensureNotesCatalog();
		HashMap<Integer, String> colors	= new HashMap<>();//цвет и положение
		SQLBuilder tm = new SQLBuilder("SEROBJ");
		tm.where.put("SO_BASE_TYPE", 3);
		tm.where.put("SO_SUB_TYPE", 66);
		fillTagsEx(colors, "color", DB.getOneString(tm.getSelect("SO_SERCNT"), ""));

		// Reuses the builder: only the sub type changes, and the base type 3 condition stays.
		tm.where.put("SO_SUB_TYPE", 69);			
		fillTags(colors, "pos",  DB.getOneString(tm.getSelect("SO_SERCNT"), ""));
			
		Element.NoteElement.initOObj(); // обновляем реестр цветов записок
			
		reloadNoteDesks.run();
		
		Cursor cr = null;
		try {
			cr = DB.makeRawQuery(Tables.NOTES.getAllNotes(dateLast));
			if (cr != null && cr.moveToFirst()) {
				Element.NoteElement el;
				int typeCnt;
				int ntDate;
				int ntID;
				String name;
				String txt;
				do {
					ntID = cr.getInt(0);
					ntDate = cr.getInt(2);
					if (maxDateMod == 0 || maxDateMod < ntDate) {
						maxDateMod = ntDate;
					}
					typeCnt = cr.getInt(4);
					name = cr.getString(6);
					txt = StringEx.strDef(colors.remove(ntID), "");

					el = (Element.NoteElement)notesCatalog.createElement(ntID, true);
					el.setContent(name, txt, 11);
					el.noteCaption = name;
					el.contentType = typeCnt;
				}while(cr.moveToNext());
			}	
		}finally {
			if (cr != null) cr.close();
		}
		if (deletedList != null) {
			for (Integer id : deletedList) {
				Element.NoteElement el = (Element.NoteElement)notesCatalog.getElementByID(id);
				if (el != null) el.setDeleted();
			}
		}
		RVSHandler.post(RVSHandler.RM_NOTES_RELOAD_COMPLETE);		
	}
	
	private static NoteSubscr instance = null;
	public static NoteSubscr getInstance() {
		return instance;
	}
	
	/**
	 * Inserts a NOTES row and a catalog element for a fresh id and returns it, or -1 when catalog
	 * -10 is unavailable. The pos string has eight fields: pos0, four -1 fillers, then pos1 to
	 * pos3. For example, (2,10,20,30,40) gives <color>2</color><pos>10:-1:-1:-1:-1:20:30:40</pos>.
	 */
	public static int createNewNote(int color, int pos0, int pos1, int pos2, int pos3) {
		Catalog cat = Container.ensureCatalogByID(-10);
		int id = -1;

		if (cat != null) {
			id = getUniqueIdForNewNote();
			String content;
			Element.NoteElement el;
			DB.exec(Tables.NOTES.getInsertNewNote(id));
			el = (Element.NoteElement)cat.createElement(id, false);
			
			content = String.format("%s%s", String.format("<color>%d</color>", color), String.format("<pos>%d:%d:%d:%d:%d:%d:%d:%d</pos>", pos0, -1, -1, -1, -1, pos1, pos2, pos3));
			
			el.setContent("", content, 13);
			el.contentType = 1; // simpletext
			el.noteCaption = "Новая заметка";
		}
		
		return id;
	}
	
	public static int getUniqueIdForNewNote() {
		// Starts from the current time in seconds and counts up past ids already in catalog -10.
		// For example, if t and t+1 are taken, t+2 is returned. Only the catalog is checked, not
		// the table.
		int id = (int)(Calendar.getInstance().getTimeInMillis() / 1000L);
		Catalog cat = Container.ensureCatalogByID(-10);
		if (cat != null) {
			while (null != cat.getElementByID(id)) {
				id = ++id; // меняем id до тех пор пока не получим уникальный для записок
			}
		}
		return id;
	}
	
	public static Catalog notesCatalog;
	public static Catalog noteDeskCatalog;
	
	/**
	 * Watermarks are zeroed so the following reloads start from scratch. instance is set before
	 * anything that could reach sendAll, which checks it. Both catalogs exist before desk element
	 * 0 gets its default caption.
	 */
	@Override
	public boolean init() {
		if (!super.init()) return false;
		maxDateMod = 0;
		maxDateModDesk = 0;
		maxReloadDateNoteColor = 0;
		instance = this;
		ensureNotesCatalog();
		ensureNotesDesktopCatalog();
		
		noteDeskCatalog.ensureElementByID(0).setContent("Рабочий стол", "", 0);
		reloadNotices();
		RVSLog.logVerbose(TAG,"notes count = "+DB.getOneInt("SELECT count(*) FROM NOTES", 0));
		RVSLog.logVerbose(TAG,"deskNotes count = "+noteDeskCatalog.getCount());

		SQLBuilder sb = new SQLBuilder("NOTES");
		sb.where.put("NT_STATE>", 999); // прерванные отправки
		sb.values.put("NT_STATE", 1);  // снова помечаются для отправки
		DB.exec(sb.getUpdate());

		// The launcher entry is added only when both checks hold, and its listener ignores a null
		// owner.
		if (MarketAppInfo.isTalvovanApp()&&NClient.currentOrgID() == 5789) {
			AppInfo.addInnerApplication(100, "Заметки", "Чтобы не забыть/не потерять", "notes_app_name", new BaseActivity.ActionListener() {
				@Override public void doAction(Activity owner) {
					if (owner != null) {
						BaseActivity.safeStartIntent(owner, new Intent(owner, NotesActivity.class), "note_subscr:old_notes_app launch");
					}
				}
			});
		}
		return true;
	}
	
	/**
	 * Caches catalog -10 lazily; once set, it is not looked up again.
	 */
	public static void ensureNotesCatalog() {
		if (notesCatalog == null) {
			notesCatalog = Container.ensureCatalogByID( -10);
		}					
	}

	public static void ensureNotesDesktopCatalog() {
		if (noteDeskCatalog == null) {
			noteDeskCatalog = Container.ensureCatalogByID( -11);
		}					
	}
	
	public void clearAll() {
	}
	
	/**
	 * Runs only when the desk object's date exceeds maxDateModDesk. Every existing desk element
	 * starts in a deleted set. Each numeric, non-'x' tag creates or updates its element with a
	 * falling priority (1, 0, -1, and so on) and removes it from the set. Leftover elements are
	 * marked deleted, except the root desk when no tag was applied.
	 */
	public static Runnable reloadNoteDesks = new Runnable() {
		@Override
		public void run() {
			OnlineObjects.OOItem oo = OnlineObjects.ensureItem(NConst.getMsgType(3, 68));
			if (oo != null && oo.getSerDate() > maxDateModDesk) {
				String tag, value;
				int intVal;
				char ch;
				int priority = 1;
				int cnt = 0;
				HashSet<Element> deleted = new HashSet<Element>();
				ensureNotesDesktopCatalog();
				noteDeskCatalog.fillElements(deleted);
				
				for (String tagEx : oo.getTagSequence()) {
					tag = tagEx;
					value = oo.getValue(tag);
					ch = StringEx.getFirstChar(tag);
					if (ch == 'x') {
						continue;
					}
					intVal = StringEx.strToInt(tag, -1);
					if (intVal < 0) {
						continue;
					}
					Element el = noteDeskCatalog.createElement(intVal, true);
					el.setContent("", value, 11);
					el.priority = priority;
					el.loadFromDB();
					--priority;
					deleted.remove(el);
					cnt++;
				}
				boolean addDefault = (cnt == 0);
				
				if (deleted.size() > 0) {
					for (Element el : deleted) {
						if (el == null) continue;
						if (addDefault && el.equals(Element.NoteElement.rootDesk)) continue;
						el.setDeleted();
					}
				}
				maxDateModDesk = oo.getSerDate();
			}

		}
	};
	
	private static int maxReloadDateNoteColor = 0;
	/**
	 * On the first run after init, with a watermark of 0, every note reloads its color and the
	 * watermark takes the object's date. Later runs read history rows of the color object newer
	 * than the watermark, collect note ids from their tag names and reload only those notes.
	 */
	public static Runnable reloadNoteColors = new Runnable() {
		@Override
		public void run() {
			
			ensureNotesCatalog();

			OnlineObjects.OOItem oo = OnlineObjects.ensureItem(NConst.getMsgType(3, 66));
			if (oo != null && oo.getSerDate() > maxReloadDateNoteColor) {
				if (maxReloadDateNoteColor <= 0) {
					// нужно загрузить полностью цвета
					for (Element el : notesCatalog.getElements().values()) {
						((Element.NoteElement)el).reloadColorValue();
					}
					maxReloadDateNoteColor = oo.getSerDate();
					return;
				}
				HashSet<Integer> res = new HashSet<Integer>();
				
				int objType = NConst.getMsgType(3, 66);
				
				Cursor cr = null;
				try {
					cr = DB.makeRawQuery(Tables.SEROBJHISTORY.getHistoryOfObject(objType, maxReloadDateNoteColor));
					StringEx.SimpleParse2 sp;
					String tag;
					char ch;
					int notice;
			
					if (cr != null && cr.moveToFirst()) {
						do {
							sp = new StringEx.SimpleParse2(cr.getString(4));
							while (!sp.eof()) {
								sp.cutBefore('<');
								// Each pass skips to the next '<' and takes the name up to '>'.
								// Names starting with 'x' or parsing to 0 are skipped. A name
								// ending in 'k' loses its last eight characters before parsing.
								tag = sp.cutBefore('>');
								ch = StringEx.getFirstChar(tag);
								if (ch == 'x') {
									continue;
								}
								if (StringEx.getLastChar(tag) == 'k') {
									tag= tag.substring(0, tag.length() - 8);
								}
								notice = StringEx.strToInt(tag, 0);
								if (notice == 0) {
									continue;
								}
								res.add(notice);
							}
						}while (cr.moveToNext());
					}						
				}finally {
					if (cr != null) cr.close();
				}
				
				for (Integer id : res) {
					Element.NoteElement el = (Element.NoteElement)notesCatalog.getElementByID(id);
					//возможно цвет записки поменялся, а записка удалена
					if (el != null) el.reloadColorValue();
				}
			}
		}
		
	};

	@Override
	protected void processShortMsg(RVS.ShortInfo inf, RVSBuf buf) throws IOException {
		super.processShortMsg(inf, buf);
		byte protoVer = buf.readByte();
		buf.readByte();
		buf.readByte(); // subType
		if (protoVer > 1) return;
		byte qtType = buf.readByte();
		switch (qtType) {
		case DefQT_TypeCreate:
		case DefQT_TypeMod:
			
			int ntId = buf.readInt();
			// Wire dates are offsets from DATE10_SHIFT; for example, a wire value of 100 is stored
			// as DATE10_SHIFT + 100.
			int ntDate = buf.readInt() + DATE10_SHIFT;
			String name = buf.readText(-1);
			byte cntType = buf.readByte(); 
			String content = buf.readText(-1); 
			
			ContentValues values = new ContentValues();
			values.put("NT_NAME", DB.prepareStringForSQLite(name));
			values.put("NT_CONTENT", DB.prepareStringForSQLite(content));
			values.put("NT_STATE", 2); //2 - синхронизированная записка
			values.put("NT_CNTTYPE", (int) cntType);
			values.put("NT_DATEMOD", ntDate);
			
			// там где нет ntDateAdd, записка уже пришла однажды и теперь меняется
			if (qtType == DefQT_TypeCreate) {
				values.put("NT_ID", ntId);
				values.put("NT_DATEADD", ntDate);
				DB.insertOrReplace("NOTES", null, values);
			} else{
				values.put("NT_ID", ntId);
				values.put("NT_DATEMOD", ntDate);
				DB.insertOrReplace("NOTES", null, values);
			}
			break;
		case DefQT_TypeDel:
			int NT_ID = buf.readInt();
			if (deletedList == null) deletedList = new HashSet<Integer>();
			deletedList.add(NT_ID);
			
			Tables.NOTE_ARCHIVE.storeNoteInArchive(NT_ID,  inf.timeRcv);
			DB.exec(Tables.NOTES.deleteNote(NT_ID));
			break;
		default:
			RVSLog.logWarning(TAG, "unknown qtType=" + qtType);
		}						
	}
	
	/**
	 * Ignores koid and returns the table-wide maximum date, or 0 when the query yields nothing.
	 */
	@Override
	protected int getMaxRcvTime(int koid) {
		return DB.getOneInt(Tables.NOTES.getMaxDateSQL(), 0);
	}

	public static final int DATE10_SHIFT = 1262304000;
	/**
	 * Out-of-range values are dropped without error. Otherwise the value is written under the note
	 * id between beginUpdate and endUpdate.
	 */
	public static void changeNoteColor(int id, int newColor) {
		if (newColor >= 0 && newColor <= 4) { //допустимые цвета 0--4
			OnlineObjects.OOItem oo = OnlineObjects.ensureItem(NConst.getMsgType(3, 66)); 
			if (oo != null) {
				oo.beginUpdate();
				oo.setValue(String.valueOf(id),String.valueOf(newColor));
				oo.endUpdate();
			}
		}
	}

	/**
	 * newPos is stored as given under the note id, with no format check.
	 */
	public static void changeNotePos(int id, String newPos) {
		OnlineObjects.OOItem oo = OnlineObjects.ensureItem(NConst.getMsgType(3, 69)); 
		if (oo != null) {
			oo.beginUpdate();
			oo.setValue(String.valueOf(id),newPos);
			oo.endUpdate();
		}		
	}

	/**
	 * Clears the note id from four online objects. The position object is cleared by setting null
	 * rather than by removeValue, and the message object also loses its x-prefixed companion key.
	 */
	public static void deleteAllNoteTracesInOnlineObjects(int noteID) {
		String snID = String.valueOf(noteID);
		
		OnlineObjects.OOItem oo = OnlineObjects.ensureItem(NConst.getMsgType(3, 66)); 
		if (oo != null) {
			oo.beginUpdate();
			oo.removeValue(snID,null);
			oo.endUpdate();
		}	

		oo = OnlineObjects.ensureItem(NConst.getMsgType(3, 69)); 
		if (oo != null) {
			oo.beginUpdate();
			oo.setValue(snID,null);
			oo.endUpdate();
		}	

		oo = OnlineObjects.ensureItem(NConst.getMsgType(3, 65)); 
		if (oo != null) {
			oo.beginUpdate();
			oo.removeValue(snID,null);
			oo.endUpdate();
		}	

		oo = OnlineObjects.ensureItem(NConst.getMsgType(3, 67)); 
		if (oo != null) {
			oo.beginUpdate();
			oo.removeValue(snID,null);		//сама записка
			oo.removeValue("xmsg"+snID,null);
			oo.endUpdate();
		}	
	}	
}
