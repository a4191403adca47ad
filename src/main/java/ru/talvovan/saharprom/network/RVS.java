/*
 * Gathers the app's static core services around a lazily built singleton. It rotates debug logs
 * between two files in the cache directory and reschedules that check every 10 s. It provides
 * time, session-counter and ID helpers, runs the per-user start-up sequence, and migrates old
 * settings sections. It derives device keys and auth tokens, answers device and install queries,
 * and batches info-time writes to the database. Call order matters: initForActivity builds the
 * instance and initCommonArea before the background initUserArea, and logRotate does nothing until
 * the instance exists.
 */
package ru.talvovan.saharprom.network;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.PowerManager;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.view.ViewCompat;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;

import ru.talvovan.saharprom.ApplicationCustom;
import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.catalog.UnknownElements;
import ru.talvovan.saharprom.controllers.DraftsController;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.subscr.CatalogSubscr;
import ru.talvovan.saharprom.subscr.ForumSubscr;
import ru.talvovan.saharprom.subscr.MainSubscr;
import ru.talvovan.saharprom.subscr.MarksSubscriber;
import ru.talvovan.saharprom.subscr.MsgSubscr;
import ru.talvovan.saharprom.subscr.NoteSubscr;
import ru.talvovan.saharprom.subscr.OnlineObjects;
import ru.talvovan.saharprom.subscr.UcbSubscr;
import ru.talvovan.saharprom.ustr.SimpleXML;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.ApplicationNotificationManager;
import ru.talvovan.saharprom.utils.AutoAwayController;
import ru.talvovan.saharprom.utils.AvatarDBCacheController;
import ru.talvovan.saharprom.utils.CameraUtils;
import ru.talvovan.saharprom.utils.GlobalOptionsController;
import ru.talvovan.saharprom.utils.NetworkInfoReceiver;
import ru.talvovan.saharprom.utils.OneThread;
import ru.talvovan.saharprom.utils.PushKeeper;
import ru.talvovan.saharprom.utils.RVSHandler;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;

/** Основной класс Бизона
 */
public class RVS 
{
	/**
	 * When false, logForDevelopment writes nothing, so every "RELOGIN" trace in initForActivity is
	 * silent.
	 */
	public static final boolean DEVELOPMENT = false;
	public static final boolean NEW_PRELOADER = true;
	public static final boolean UI_OPTIMIZATION = false;
	
	public static final int USER_ACTIVITY_IDLE_SECONDS = 5;
	/**
	 * Compared in isDBStillActual with the seconds since the last saved alive mark; 60 * 60 * 12 =
	 * 43200.
	 */
	public static final long ACTUAL_DELTA_SEC = 60 * 60 * 12;//12 часов
	
	public static final boolean ANDROIDX_BUILD = true;

	/** максимальный размер одного файла лога (3 Мб) */
	public static final long MAX_ONE_LOG_FILE_SIZE = 3145728L;

	public static final String MOBILE_SECRET = "<MOBILE_SECRET>";
	public static final String DOC_SETTINGS_TYPE = "RVS_SETTINGS_TYPE";

	/** секция для основных настроек */
	public static final String INI_SECTION = "rvs_ini_section";
	/**
	 * Keys into DB.PARAMS: this one backs userAuthFailedByServer and its setter, the next one
	 * backs the token app-id flag.
	 */
	public static final String USER_AUTH_FAILED_BY_SERVER_PARAM = "USER_AUTH_FAILED_BY_SERVER";
	public static final String USER_TOKEN_AUTH_WRONG_APP_ID_PARAM = "USER_TOKEN_AUTH_WRONG_APP_ID";
	/**
	 * Section and tag under which getSRK keeps the key it has validated or generated.
	 */
	public static final String INI_SRK_SECTION = "srk";
	public static final String INI_SRK_TAG = "user_main";

	/**
	 * Matched by exact equality in isAppInstalledFromApk; the two package installers count only on
	 * API 24 and later, while "adb" counts on any level.
	 */
	private static final String INSTALLER_PACKAGE_INSTALLER_NOUGAT = "com.google.android.packageinstaller";
	private static final String INSTALLER_PACKAGE_INSTALLER_NOUGAT2 = "com.android.packageinstaller";
	private static final String INSTALLER_ADB = "adb";

	/**
	 * Sorts IDDate values newest first, and puts nulls after every non-null value.
	 */
	public static final class IDDateComparator implements Comparator<IDDate>
	{
		/** @return 1 - если lhs должен находиться ниже rhs. т.е lhs > rhs */
		@Override
		public int compare(IDDate lhs, IDDate rhs)
		{
			// Two nulls are equal; a null rhs returns -1 so it stays below lhs, and a null lhs
			// returns 1.
			if (lhs == null && rhs == null)
			{
				return 0;
			}
			else if (rhs == null)//если rhs пустой, то считаем что он должен быть ниже lhs
			{
				return -1;
			}
			else if (lhs == null)
			{
				return 1;
			}
			else
			{
				// Subtracting rhs from lhs gives descending order. For lhs.date=100 and
				// rhs.date=200 the result is 100, which is positive, so lhs goes after rhs and the
				// later date leads. Ties fall through to numID and then to serID in the same
				// order.
				int diff = rhs.date - lhs.date;
				if (diff == 0)//равенство datetime
				{
					diff = rhs.numID - lhs.numID;
					if (diff == 0)//равенство numID
					{
						diff = rhs.serID - lhs.serID;
					}
				}
				return diff;
			}
		}
	}
	
	/**
	 * A pair of ints whose text form is "serID:numID". A collection of them is joined with ';'.
	 * Equality and hash use both fields, so an ID works as a HashSet key.
	 */
	public static class ID 
	{
		public int serID, numID;
		
		public static final char DEF_NUM_DIVIDER = ':',
								DEF_ARR_DIVIDER = ';';
		
		/**
		 * Joins in the collection's iteration order, e.g. {(1,2),(3,4)} becomes "1:2;3:4"; an
		 * empty collection gives "".
		 */
		public static String getArrayAsString(Collection<ID> ar)
		{
			StringBuilder sb = new StringBuilder();
			for (ID id: ar)
			{
				if (sb.length() > 0)
				{
					sb.append(DEF_ARR_DIVIDER);	
				}
				id.appendStrID(sb);
			}
			return sb.toString();
		}
		
		/**
		 * Reverse of getArrayAsString; the return value counts only the pairs the collection
		 * actually accepted.
		 */
		public static int fillArrayFromString(String s, Collection<ID> ar)
		{
			int result = 0;
			StringEx.SimpleParse2 p = new StringEx.SimpleParse2(s);
			while (!p.eof())
			{
				// Each pass cuts one number up to ':' and one up to ';', with 0 as the default. A
				// pair with either part 0 is dropped. Example: "1:2;0:5;1:2" into an empty ID.List
				// adds (1,2) once and returns 1, because the HashSet rejects the duplicate.
				int serID = p.cutIntBefore(DEF_NUM_DIVIDER, 0);
				int numID = p.cutIntBefore(DEF_ARR_DIVIDER, 0);
				if (serID != 0 && numID != 0)
				{
					if (ar.add(new ID(serID, numID)))
					{
						result += 1;
					}
				}
			}
			return result;
		}
		
		@Override
		public boolean equals(Object o) 
		{
			// Identity first, then the exact class is checked, so an ID and an IDDate with the
			// same pair are never equal.
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			ID id = (ID) o;
			if (serID != id.serID) return false;
			return numID == id.numID;
		}

		@Override
		public int hashCode()
		{
			// Combines both fields with multiplier 31, matching the fields equals compares.
			int result = serID;
			result = 31 * result + numID;
			return result;
		}

		public ID(int serID, int numID) 
		{
			this.serID = serID;
			this.numID = numID;
		}
		
		/**
		 * Changing an ID that sits in a HashSet changes its hash, so only call this on objects not
		 * held in a set, such as the getTempID scratch value.
		 */
		public void setID(int serID, int numID)
		{
			this.serID = serID;
			this.numID = numID;
		}
		
		@Override
		public String toString() 
		{
			StringBuilder sb = new StringBuilder();
			appendStrID(sb);
			return sb.toString();
		}
		
		/**
		 * Writes no leading separator; getArrayAsString adds the ';' between entries, which keeps
		 * the format fillArrayFromString reads.
		 */
		public StringBuilder appendStrID(StringBuilder sb)
		{
			sb.append(serID);
			sb.append(DEF_NUM_DIVIDER);
			sb.append(numID);
			return sb;
		}

		public static String toString(int serID, int numID)
		{
			StringBuilder sb = new StringBuilder();
			appendStrID(sb, serID, numID);
			return sb.toString();
		}

		public static StringBuilder appendStrID(StringBuilder sb, int serID, int numID)
		{
			sb.append(serID);
			sb.append(DEF_NUM_DIVIDER);
			sb.append(numID);
			return sb;
		}
		
		/**
		 * HashSet of ID with overloads that take the two ints directly.
		 */
		public static class List extends HashSet<ID>
		{

			/**
			 * One scratch ID shared by every List instance, so lookups don't allocate.
			 */
			private static ID tempID = null;
			
			/** получить временный ID по серверному номеру и номеру
			 * */
			public static ID getTempID(int serID, int numID)
			{
				// The returned object is overwritten by the next call, so it is fit only for an
				// immediate lookup and must never be stored.
				if (tempID == null)
				{
					tempID = new ID(serID, numID);
				}
				else
				{
					tempID.setID(serID, numID);
				}
				return tempID;
			}
			
			public boolean remove(int serID, int numID)
			{
				// A lookup only needs an equal object, so the shared scratch ID is enough here and
				// in contains.
				return remove(getTempID(serID, numID));
			}
			
			public boolean add(int serID, int numID)
			{
				// The element kept in the set must keep its values, so add and addID allocate a
				// fresh ID instead of using the scratch one.
				return add(new ID(serID, numID));
			}
			
			public boolean contains(int serID, int numID)
			{
				return contains(getTempID(serID, numID));
			}
			
			public boolean addID(int serID, int numID)
			{
				return add(new ID(serID, numID));
			}
		} 
	} 
	
	/**
	 * Adds a date used by IDDateComparator. equals and hashCode include the date, so the same pair
	 * with two dates counts as two set members.
	 */
	public static class IDDate extends ID
	{
		public int date;
		
		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			if (!super.equals(o)) return false;
			IDDate idDate = (IDDate) o;
			return date == idDate.date;
		}

		@Override
		public int hashCode()
		{
			int result = super.hashCode();
			result = 31 * result + date;
			return result;
		}

		public IDDate(int serID, int numID, int date)
		{
			super(serID, numID);
			this.date = date;
		}
		
		@Override
		public String toString()
		{
			// Example: serID 1, numID 2, date 300 gives "1:2/d=300".
			StringBuilder sb = new StringBuilder();
			sb.append(super.toString());
			sb.append("/d=");
			sb.append(date);
			return sb.toString();
		}
	}

	/**
	 * Fixed header of one message: ids, sender, type, receive time and a ttl or status field. The
	 * type is also kept split into base and sub parts.
	 */
	public static class ShortInfo
	{
		public int serID, numID, idOrSender, msgType,
					msgBaseType, msgSubType, timeRcv, ttlOrStatus;

		public ShortInfo()
		{
			serID = numID = idOrSender = msgType = 0;
			msgBaseType = msgSubType = timeRcv = ttlOrStatus = 0;
		}

		public String getReport()
		{
			// Prints base:sub instead of the raw msgType, e.g. "...,t=3:4,..."; the raw value is
			// not shown.
			return String.format("s=%s,n=%d,id=%d,t=%d:%d,d=%d,a|s=%d", serID, numID, idOrSender, msgBaseType, msgSubType, timeRcv, ttlOrStatus);
		}

		/**
		 * Keeps msgType, msgBaseType and msgSubType in step; setting msgType directly would leave
		 * the split parts stale.
		 */
		public void setMsgType(int mt)
		{
			msgType = mt;
			msgBaseType = NConst.getBaseType(mt);
			msgSubType = NConst.getSubType(mt);
		}

		/**
		 * Reads six ints in a fixed order: serID, numID, idOrSender, type, timeRcv, ttlOrStatus.
		 * The order must match the writer. An EOFException propagates and leaves the fields that
		 * were already read changed.
		 */
		public void read(RVSBuf rbuf) throws EOFException
		{
			serID = rbuf.readInt();
			numID = rbuf.readInt();
			idOrSender = rbuf.readInt();
			setMsgType(rbuf.readInt());
			timeRcv = rbuf.readInt();
			ttlOrStatus = rbuf.readInt();
		}

		/**
		 * Same field order as the RVSBuf overload, read through RVSReader.
		 */
		public void read(RVSReader rbuf) throws IOException
		{
			serID = rbuf.readInteger();
			numID = rbuf.readInteger();
			idOrSender = rbuf.readInteger();
			setMsgType(rbuf.readInteger());
			timeRcv = rbuf.readInteger();
			ttlOrStatus = rbuf.readInteger();
		}

		/** заполняет поля, прочитанные из singleCIPM
		 */
		public void setCIPMParams(int mt, int serID, int numID, int idOrSender, int timeRcv, int ttlOrStatus)
		{
			// The type comes first in the arguments here, unlike the stream order used by read.
			this.setMsgType(mt);
			this.serID = serID;
			this.numID = numID;
			this.idOrSender = idOrSender;
			this.timeRcv = timeRcv;
			this.ttlOrStatus = ttlOrStatus;
		}

		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			// super is Object, so the prefix is the default class-name-and-hash text, followed by
			// ':' and the report.
			sb.append(super.toString());
			sb.append(':');
			sb.append(getReport());
			return sb.toString();
		}
	}

	public static class ErrorInfo
	{
		/**
		 * msgType defaults to 0 in the two-argument constructor.
		 */
		public int errorCode, msgType;//см NC_ERROR_CODE_*
		public String text;

		@Override
		public String toString()
		{
			// Code 0 returns the text alone, which may be null; any other code gives "Ошибка[code]
			// text".
			if (errorCode == 0)
			{
				return text;
			}
			else
			{
				return String.format("Ошибка[%d] %s", errorCode, text);
			}
		}

		public ErrorInfo(int errorCode, int msgType, String text)
		{
			this.errorCode = errorCode;
			this.msgType = msgType;
			this.text = text;
		}

		public ErrorInfo(int errorCode, String text)
		{
			this.errorCode = errorCode;
			this.msgType = 0;
			this.text = text;
		}
	} 
	
	/** данная ссылка нужна для взаимодействия в ассинхронном режиме
	 */
	private static RVS instance = null;
	
	/** текущий RVSLocalSessionIdentifier для сессии локального сервиса
	 *  получается как текущее unixTime минус 1420070400, далее увеличивается на 1 при каждом запросе
	 */
	public static volatile long currLocalSession = 0;
	
	/** время неактивности, при котором запускается ожидание и считается что пользователь ушел 
	 */
	public static int deltaAwayIntervalSec = 7 * 60;
	
	/** время неактивности, при котором считается что пользователь недоступен
	 */
	public static int deltaNAIntervalSec = 23 * 60;
	
	/** имя локального файла для логгирования debug
	 */ 
	public String currLogFile = "";

	/** массив имен файлов лога, зависящих от реализации, кэша, места внешней памяти и т.п
	 */
	public static ArrayList<String> ownLogFiles = new ArrayList<String>(); 
	
	/**
	 * Set to true by handleMessage on RM_NET_RESTART; nothing in this class resets it.
	 */
	public static boolean clientOnceRestarted = false;

	public static final boolean NEW_COUNT_FROM_DB = true,

//					даже если сохранена позиция, не восстанавливать её
							NO_RESTORE_MSG_POS = false,

							USE_VIEW_PAGER = true,

							LISTVIEW_OWN_DRAG = true;
		
	private static FileObserver logFileObserver = null;

	public static boolean defOutputValid = false;

	/** периодическая проверка файлов лога и переключение на новый файл при переполнении
	 */
	public static Runnable logRotate = new Runnable()
	{
		@Override
		public void run()
		{
			// The finally block re-posts this task after 10000 ms on every path, including the
			// early return when instance is null, so polling continues every 10 s once started.
			try
			{
				if (instance == null)
				{
					return;
				}
				instance.logReportAboutLogFiles();
				// Warning logs are sent once the warning file reaches 1048576 bytes (1 MiB) and no
				// renamed warning file exists yet.
				if (!RVSLog.getRenamedWarningFileExists() && RVSLog.getWarningFileSize() >= 1048576L)
				{
					RVSLog.sendWarningLogs("from rotate");
				}
				// Switches when the current file is missing, its name is empty, or it has reached
				// 3 MiB; setLogFile runs only if the chosen path differs.
				if (!logFileExistsAndNotLarge(instance.currLogFile))
				{
					String newLogFile = instance.getFilePathForLog();
					RVSLog.logVerbose("logrotate", "new log -> " + newLogFile);
					if (!instance.currLogFile.equals(newLogFile))
					{
						instance.setLogFile(newLogFile);
					}
				}
			}
			finally
			{
				OneThread.addTaskPostpone(RVS.logRotate, 10000);
			}
		}
	};
	
	/**
	 * A positive value overrides the system zone in getCurrentBias; zero or negative means the
	 * system zone is used.
	 */
	public static int Bias = 0;

	/** смещение часового пояса в секундах
	 */
	public static int getCurrentBias()
	{
		int result = Bias;
		if (result <= 0)
		{
			TimeZone tz = TimeZone.getDefault();
			Calendar cal = java.util.Calendar.getInstance(tz);
			// The offset is taken at the current instant, so it includes daylight saving; for a
			// zone at UTC+3 it is 10800000 ms, which gives 10800 s.
			long milliDiff = tz.getOffset(cal.getTimeInMillis());
			result = (int)(milliDiff / 1000);
		}
		return result;
	}	
	
	/** получить текущее время Бизона
	 */
	public static long getNowGMTUnixTime()
	{
		Calendar cal = Calendar.getInstance();
		// showTimeToUnix returns its argument unchanged, so this is plain unix seconds from the
		// device clock.
		return showTimeToUnix((int)(cal.getTimeInMillis() / 1000));
	}

	public static long getFileSize(String fn) 
	{
		 // Returns 0 for a null, empty or missing path, so callers can't tell a missing file from
		 // an empty one.
		 long result = 0;
		 if (fn != null && fn.length() > 0)
		 {
			 File f = new File(fn);
			 if (f.exists())
			 {
				 result = f.length();
			 }
		 }
		 return result;
	}

	public static void initLogFileNames()
	{
		// Two fixed names under cache/logs; the contains checks keep the list free of duplicates
		// on repeated calls.
		File cacheDir = ApplicationCustom.getAppContext().getCacheDir();
		File logDir = new File(cacheDir, "logs");
		logDir.mkdirs();
		String mainLog = logDir.getAbsolutePath() + File.separator + "own_bim_log.txt";
		String altLog = logDir.getAbsolutePath() + File.separator + "alt_bim_log.txt";
		if (!ownLogFiles.contains(mainLog))
		{
			ownLogFiles.add(mainLog);
		}
		if (!ownLogFiles.contains(altLog))
		{
			ownLogFiles.add(altLog);
		}
	}
	
	public static long getFileDateModified(String fn)
	{
		 long result = 0;
		 if (fn != null && fn.length() > 0)
		 {
			 File f = new File(fn);
			 if (f.exists())
			 {
				 result = f.lastModified();
			 }
		 }
		 return result;
	}
	
	public static boolean ownLogExists()
	{
		// An empty list gives false; otherwise the loop stops at the first listed file that
		// exists.
		boolean result = ownLogFiles.size() > 0;
		if (result)
		{
			for (int i = 0; i < ownLogFiles.size(); i++)
			{
				String s = ownLogFiles.get(i);
				File f = new File(s);
				if ((result = f.exists()) == true) break;
			}
		}
		return result;
	} 

	/** представление элемента в виде 16-байтового гуида (id + catId) в hex
	 */
	public static String getGuidAsStr(Element elem)
	{
		// A null element gives an empty string, not a zero guid.
		if (elem == null)
		{
			return "";
		}
		byte[] guid = new byte[16];
		int id = elem.getId();
		int catId = elem.getCatId();
		// Bytes 0-3 hold id in little-endian order, 4-14 are zero, and 15 holds only the low byte
		// of catId. Example: id 0x01020304 gives 04 03 02 01 first, and catId 300 keeps 300 & 0xff
		// = 44.
		guid[0] = (byte) (id & 0xff);
		guid[1] = (byte) ((id >>> 8) & 0xff);
		guid[2] = (byte) ((id >>> 16) & 0xff);
		guid[3] = (byte) ((id >>> 24) & 0xff);
		for (int i = 4; i <= 14; i++)
		{
			guid[i] = 0;
		}
		guid[15] = (byte) catId;
		return StringEx.HEX.toHexadecimal(guid);
	}
	
	public void initLogcatSize(Context context) 
	{
	}
	
	public void setLogFile(String fn)
	{
	}
	
	private void removeLogFileObserver()
	{
	} 
	
	private void setLogFileObserver(String logFile)
	{
	} 
	
	public static long unixTimeToShowTime(long unixTime)
	{
		// Both conversions return their input, so a round trip is lossless and show time and unix
		// time share one scale.
		return unixTime;
	}

	public static long showTimeToUnix(long showTime)
	{
		return showTime;
	}
	
	public static long getUniqLocalSession()
	{
		// Seeded once from the current time, then incremented on every call. If the seed is 5000
		// the first call returns 5001 and the next 5002. A seed under 1000 becomes 1111, so the
		// first value is then 1112.
		if (RVS.currLocalSession <= 0)
		{
			RVS.currLocalSession = (RVS.getNowGMTUnixTime() - 1420070400);
			if (RVS.currLocalSession < 1000)//на всякий случай
			{
				RVS.currLocalSession = 1111;
			}
		}
		RVS.currLocalSession += 1;
		return RVS.currLocalSession;
	}
	
	private static String getEventAsStr(int event)
	{
		String result = "";
		switch (event)
		{
			case FileObserver.ACCESS:
			{
				result = "ACCESS";
				break;
			}
			case FileObserver.ATTRIB: 
			{
				result = "ATTRIB";
				break;
			}
			case FileObserver.CLOSE_NOWRITE: 
			{
				result = "CLOSE_NOWRITE";
				break;
			}
			case FileObserver.CLOSE_WRITE: 
			{
				result = "CLOSE_WRITE";
				break;
			}
			case FileObserver.CREATE: 
			{
				result = "CREATE";
				break;
			}
			case FileObserver.DELETE: 
			{
				result = "DELETE";
				break;
			}
			case FileObserver.DELETE_SELF: 
			{
				result = "DELETE_SELF";
				break;
			}
			case FileObserver.MODIFY: 
			{
				result = "MODIFY";
				break;
			}
			case FileObserver.MOVED_FROM: 
			{
				result = "MOVED_FROM";
				break;
			}
			case FileObserver.MOVED_TO: 
			{
				result = "MOVED_TO";
				break;
			}
			case FileObserver.MOVE_SELF: 
			{
				result = "MOVE_SELF";
				break;
			}
			case FileObserver.OPEN: 
			{
				result = "OPEN";
				break;
			}
			// Only single exact event values are named; a combined mask such as MODIFY|ATTRIB
			// falls here as "_" followed by the number.
			default: result = String.format("_%d", event);
		}
		return result;
	} 

	public static boolean fileExists(String fn)
	{
		// False for a null or empty name without touching the file system.
		return !StringEx.isStringEmpty(fn) && new File(fn).exists();
	}

	public static boolean logFileExistsAndNotLarge(String fn)
	{
		// A file of exactly MAX_ONE_LOG_FILE_SIZE bytes counts as too large.
		return fileExists(fn) && getFileSize(fn) < MAX_ONE_LOG_FILE_SIZE;
	}

	public void logReportAboutLogFiles()
	{
		StringBuilder sb = new StringBuilder();
		// The current-file line appears only when a log file is set, and each listed file adds its
		// existence and size. Nothing is logged when both parts are empty.
		if (currLogFile.length() > 0)
		{
			sb.append(String.format("current log = %s", currLogFile));
			sb.append("\r\n");
		}
		for (int i = 0; i < ownLogFiles.size(); i++)
		{
			String fn = ownLogFiles.get(i);
			sb.append(i > 0 ? "\r\n" : "");
			sb.append(fn);
			sb.append(fileExists(fn) ? " exists" : " not exists");
			sb.append(String.format(" size=%s", String.valueOf(getFileSize(fn))));
		}
		String report = sb.toString();
		if (report.length() > 0)
		{
			RVSLog.logWarning("logreport", report);
		}
	}

	/** выбор файла для лога: основной или альтернативный, с учетом времени изменения и размера
	 */
	public String getFilePathForLog()
	{
		File cacheDir = ApplicationCustom.getAppContext().getCacheDir();
		File logDir = new File(cacheDir, "logs");
		logDir.mkdirs();
		// Registers both names in ownLogFiles, as initLogFileNames does, so isFileOwnLog
		// recognises them even without that earlier call.
		String mainLog = logDir.getAbsolutePath() + File.separator + "own_bim_log.txt";
		String altLog = logDir.getAbsolutePath() + File.separator + "alt_bim_log.txt";
		if (!ownLogFiles.contains(mainLog))
		{
			ownLogFiles.add(mainLog);
		}
		if (!ownLogFiles.contains(altLog))
		{
			ownLogFiles.add(altLog);
		}
		long mainModified = getFileDateModified(mainLog);
		long altModified = getFileDateModified(altLog);
		// A modification time of 0 means the file is missing. With neither file present, the main
		// file is created and used; if creation fails the result is "".
		if (mainModified == 0 && altModified == 0)
		{
			File f = new File(logDir, "own_bim_log.txt");
			try
			{
				f.createNewFile();
				return f.getAbsolutePath();
			}
			catch (IOException e)
			{
				RVSLog.logExceptStackTrace(e);
				return "";
			}
		}

		String currLog = mainLog;
		String nextLogName = "alt_bim_log.txt";
		String newestLog = altLog;
		String oldestLog;
		// Both files exist: the one modified later is the newest and the other the oldest; equal
		// times pick alt as newest.
		if (mainModified > 0 && altModified > 0)
		{
			currLog = "";
			nextLogName = "";
			if (mainModified > altModified)
			{
				newestLog = mainLog;
				oldestLog = altLog;
			}
			else
			{
				oldestLog = mainLog;
			}
		}
		else if (altModified != 0)
		{
			if (mainModified != 0)
			{
				currLog = "";
				oldestLog = "";
				newestLog = "";
				nextLogName = "";
			}
			else
			{
				// Only alt exists: it stays current, and main is the file to create when it fills.
				nextLogName = "own_bim_log.txt";
				currLog = altLog;
				oldestLog = "";
				newestLog = "";
			}
		}
		else
		{
			// Only main exists: currLog stays main and alt is the file to create when it fills.
			oldestLog = "";
			newestLog = "";
		}

		// Both-files path: keep writing the newest while it is under the limit.
		if (currLog.length() == 0)
		{
			// пишем в самый свежий файл, а если он переполнен - очищаем старый и пишем в него
			if (getFileSize(newestLog) < MAX_ONE_LOG_FILE_SIZE)
			{
				return newestLog;
			}
			try
			{
				// Opening with append false truncates the oldest file to zero before reuse. Its
				// path is returned even if the truncation failed. Example: main is newer and at 3
				// MiB, so alt is emptied and returned.
				FileOutputStream stream = new FileOutputStream(oldestLog, false);
				try
				{
					FileWriter writer = new FileWriter(stream.getFD());
					writer.write("");
					writer.flush();
					writer.close();
				}
				catch (Exception e)
				{
					RVSLog.logExceptStackTrace(e);
				}
				finally
				{
					try
					{
						stream.getFD().sync();
						stream.close();
					}
					catch (IOException e)
					{
						RVSLog.logExceptStackTrace(e);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				RVSLog.logExceptStackTrace(e);
			}
			return oldestLog;
		}
		// Single-file path: at the limit the other file is created and returned, and the full one
		// is left as it is. Example: only main exists at 3 MiB, so alt is created.
		if (getFileSize(currLog) >= MAX_ONE_LOG_FILE_SIZE)
		{
			File f = new File(logDir, nextLogName);
			try
			{
				f.createNewFile();
				return f.getAbsolutePath();
			}
			catch (IOException e)
			{
				RVSLog.logExceptStackTrace(e);
				return "";
			}
		}
		return currLog;
	}

	public static boolean isFileOwnLog(String fn)
	{
		// True only when some listed log exists, fn is non-empty, and fn equals the exact path of
		// a listed file that currently exists.
		boolean result = ownLogExists();
		if (result)
		{
			result = false;
			if (fn != null && fn.length() > 0)
			{
				for (int i = 0; i < ownLogFiles.size(); i++)
				{
					String s = ownLogFiles.get(i);
					if (fileExists(s) && s.equals(fn))
					{
						return true;
					}
				}
			}
		}
		return result;
	}
	
	/** ссылка на объект для работы с catalog (а если null то, например после logout, его нужно пересоздать)
	 */
	public CatalogSubscr userCatalogRcv = null;
	
	/** ссылка на объект для работы с сообщениями (а если null то, например после logout, его нужно пересоздать)
	 */
	public MsgSubscr userMsgRcv = null;

	/** ссылка на объект для работы с обсуждениями (а если null то, например после logout, его нужно пересоздать)
	 */
	UcbSubscr userUcbSubscr = null;

	/**
	 * Recreated together with the other per-user subscribers in initUserArea.
	 */
	NoteSubscr userNotes = null;
	
	/** ссылка на объект для работы с онлайн-объектами (а если null то, например после logout, его нужно пересоздать)
	 */
	public OnlineObjects userStoreObjects = null;
	
	/** ссылка на объект для работы с форумами
	 */
	public ForumSubscr userForums = null;

	MarksSubscriber marksSubscriber = null;

	/** признак, была ли инициализирована userArea
	 */
	public boolean userAreaInited = false;

	/** получение единственного экземпляра объекта
	 */
	public static RVS getInstance()
	{
		if (instance == null)
		{
			instance = new RVS();
		}
		// Every call, not only the first, reruns RVSHandler.init and GlobalOptionsController Init,
		// so both must tolerate repeats.
		RVSHandler.init();
		GlobalOptionsController.getInstance().Init();
		return instance;
	}
	
	private RVS()
	{
	} 
	
	/**
	 * Set by initSSL only after a successful install, so a failed attempt is retried on the next
	 * call.
	 */
	private static boolean sslInited = false;

	/** инициализация общей части приложения (выполняется один раз) */
	public void initCommonArea(Context ctx)
	{
		// The counter grows on every call; only the first call does the work, and later calls just
		// log the count.
		++commonAreaInitCount;
		if (commonAreaInitCount > 1)
		{
			RVSLog.logInfo("RVS", "initCommonArea() count=" + String.valueOf(commonAreaInitCount));
			return;
		}

		RVSLog.logDebug("BOOT", "remove notification from init common area");
		// Clears a pending start-up notification of the given type before any user work starts.
		ApplicationNotificationManager.cancelNotificationForType(6, true);
	} 
	
	public static final String DB_OWNER_USER_ID = "DB_OWNER_USER_ID";
	public static final String DB_OWNER_INNER_ORG_ID = "DB_OWNER_INNER_ORG_ID";

	public static int commonAreaInitCount = 0;
	
	public boolean copyAndRemoveSection(String destSection)
	{
		try
		{
			// A null or blank section name does nothing and still returns true.
			if (destSection != null && destSection.trim().length() != 0)
			{
				Context context = ApplicationCustom.getAppContext();
				String sIni = GlobalOptionsController.getValueWithUserRestricted(destSection, false);
				SharedPreferences shared = context.getSharedPreferences(sIni, Context.MODE_PRIVATE);
				SharedPreferences.Editor shareEditor = null;
				if (shared != null)
				{
					Map<String, ?> map = shared.getAll();
					for (Map.Entry<String, ?> entry : map.entrySet())
					{
						// The destination editor is opened lazily, so an empty source never
						// touches the destination preferences.
						if (shareEditor == null)
						{
							sIni = GlobalOptionsController.getValueWithUserRestricted(destSection, true);
							shareEditor = context.getSharedPreferences(sIni, Context.MODE_PRIVATE).edit();
						}
	
						Object o = entry.getValue();
						String name = entry.getKey();
	
						// Only the value types SharedPreferences supports are copied; any other
						// type is skipped silently.
						if (o instanceof String)
						{
	
							shareEditor.putString(name, (String) o);
						}
						else if (o instanceof Set)
						{
							shareEditor.putStringSet(name, (Set) o);
						}
						else if (o instanceof Integer)
						{
							shareEditor.putInt(name, (Integer) o);
						}
						else if (o instanceof Long)
						{
							shareEditor.putLong(name, (Long) o);
						}
						else if (o instanceof Float)
						{
							shareEditor.putFloat(name, (Float) o);
						}
						else if (o instanceof Boolean)
						{
							shareEditor.putBoolean(name, (Boolean) o);
						}
					}
					// The copy is committed before the source is cleared; any exception returns
					// false to the caller.
					if (shareEditor != null)
					{
						shareEditor.commit();
					}
					shared.edit().clear().commit();
				}
			}
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	public static final String MIGRATED_OLD_INI_VALUE = "migrated_old_ini_value";

	public void migrateOldIniValuesIfNeeded()
	{
		if (GlobalOptionsController.getOptionBooleanValue(INI_SECTION, MIGRATED_OLD_INI_VALUE, false, false))
		{
			return;
		}
		// Skipped while no current or last user id is known; the flag stays unset, so the
		// migration runs once a user exists.
		if (NClient.currentOrLastUserID() == 0)
		{
			return;
		}
		// The chain stops at the first failing section without setting the flag. Sections already
		// moved stay moved, and a later retry finds them empty, so they copy nothing again.
		if (!copyAndRemoveSection("registered_options_section")) return;
		if (!copyAndRemoveSection("contact_list_settings")) return;
		if (!copyAndRemoveSection("App_Settings_Prefs_File")) return;
		if (!copyAndRemoveSection("ini_section_contacts")) return;
		if (!copyAndRemoveSection("font_settings")) return;
		if (!copyAndRemoveSection("fonttests")) return;
		if (!copyAndRemoveSection("user_messages")) return;
		if (!copyAndRemoveSection("Msg_History_Prefs_File")) return;
		if (!copyAndRemoveSection("forum_messages")) return;
		if (!copyAndRemoveSection("notification_lastevents_ini_section")) return;
		if (!copyAndRemoveSection("marks_list_settings")) return;
		if (!copyAndRemoveSection("ini_forum_msg_section")) return;
		// The flag is stored only after all twelve sections succeed.
		GlobalOptionsController.storeOptionBooleanValue(INI_SECTION, MIGRATED_OLD_INI_VALUE, true, false);
	}

	/** инициализация структур RVS для текущего пользователя
	 */
	public void initUserArea(Context context)
	{
		// A failed DB init is only logged; the rest of the user set-up still runs.
		if (!DB.init())
		{
			RVSLog.logWarning("RVS", "!!!important!!! db init = false!");
		}
		// Set before the steps below, so it is already true if a later step throws.
		userAreaInited = true;
		migrateOldIniValuesIfNeeded();
		DB.doUserChanged();
		DB.storeOwnerToDB();
		AvatarDBCacheController.init(ResImages.getInstance().getMaxDefSize());
		Container.init();
		DraftsController.getInstance().userChanged();

		// If either reference is null, all seven subscribers are recreated together; otherwise the
		// existing ones are kept.
		if (userCatalogRcv == null || userStoreObjects == null)
		{
			userCatalogRcv = new CatalogSubscr();
			userStoreObjects = new OnlineObjects();
			userMsgRcv = new MsgSubscr();
			userUcbSubscr = new UcbSubscr();
			userNotes = new NoteSubscr();
			marksSubscriber = new MarksSubscriber();
			userForums = new ForumSubscr();
		}			
		NClient.getInstance().Init();
		MainSubscr.doUserChanged();
		MarketAppInfo.initDB(context, "RVS.initUserArea");
		invalidateMainSystemParams();
		NetworkInfoReceiver.getInstance();
		// Posted last, after the client, database and subscribers have all been reset for the
		// user.
		RVSHandler.post(RVSHandler.RM_USER_CHANGED);
	} 
	
	/** получить md5 хэш для переданной строки
	 * @param s - исходная строка
	 * @return md5 представление строки
	 * @throws NoSuchAlgorithmException
	 * @throws UnsupportedEncodingException
	 */
	public static byte[] getMd5(String s) throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
	    // Digests the UTF-8 bytes of s; MD5 always yields 16 bytes.
	    MessageDigest md = MessageDigest.getInstance("MD5");
	    md.update(StringEx.getUTF8Bytes(s));
	    return md.digest();
	}
	
	/** проверка корректности текстового предтавления SRK
	 * @param srk - исходная srk строка
	 * @return true - если корректно
	 */
	public static boolean checkSRK(String srk)
	{
		// Requires exactly 32 characters, each a hex digit in either case; null is rejected.
		if (srk == null || srk.length() != 32)
		{
			return false;
		}
		String checkStr = "0123456789ABCDEFabcdef";
		for (int i = 0; i < srk.length(); i++)
		{
			if (checkStr.indexOf(srk.charAt(i)) < 0)
			{
				return false;
			}
		}
		return true;
	}
	
	/** возвращает Server Registration Key (32 шестнадцатеричных символа)
	 * @return SRK
	 */
	public static String getSRK()
	{
		// A stored valid key is reused; otherwise a new one is generated and persisted, so later
		// calls return the same value.
		String result = GlobalOptionsController.getOptionStringValue(INI_SRK_SECTION, INI_SRK_TAG, null, false);
		if (checkSRK(result))
		{
			return result;
		}
		result = generateSRK();
		GlobalOptionsController.storeOptionStringValue(INI_SRK_SECTION, INI_SRK_TAG, result, false);
		return result;
	}
	
	/** генерация нового SRK на клиенте (md5 от Build.FINGERPRINT)
	 * @return SRK
	 */
	public static String generateSRK()
	{
		// Fixed fallback returned only when the digest fails; otherwise the key comes from the
		// build fingerprint, so it stays stable for one device build.
		String result = "74F485867EA9498881F18597253E1D0C";
		try
		{
			result = StringEx.HEX.toHexadecimal(getMd5("BIM-main-" + android.os.Build.FINGERPRINT));
		}
		catch (NoSuchAlgorithmException e)
		{
			RVSLog.logError("RVS", "generateSRK()", e);
		}
		catch (UnsupportedEncodingException e)
		{
			RVSLog.logError("RVS", "generateSRK()", e);
		}
		return result;
	}
	
	public static final String START_TESTING_INI_VALUE = "start_testing_ini_value";
	public static final String TIME_TESTING_INI_VALUE = "time_testing_ini_value";
	public static final String LAST_ALIVE_TIME_INI_VALUE = "last_alive_time_ini_value";

	/** перевод локального времени телефона в серверное время Бизона
	 * @param timeNow - локальное время
	 * @return серверное время
	 */
	public static long localTimeToServerReminderTime(long timeNow)
	{
		// Adds the bias: local 1000 with a bias of 10800 gives 11800, and the inverse below
		// subtracts it again.
		return timeNow + getCurrentBias();
	}
	
	/** перевод серверного времени Бизона в локальное время телефона 
	 * @param serverReminderTime - серверное время Бизона
	 * @return локальное время телефона
	 */
	public static long serverReminderTimeToLocalTime(long serverReminderTime)
	{
		return serverReminderTime - getCurrentBias();
	}

	public static void invalidateMainSystemParams()
	{
		// Minutes are read from the system element's XML, with defaults of 7 and 30 when a tag is
		// missing. A value of 10 gives 600 s. The NA default of 30 minutes replaces the field's
		// initial 23 minutes after the first call.
		String sys = DB.getSystemElementContent("RVS_OPTIONS");
		int mins = SimpleXML.getIntTagValue(sys, "speAutoAwayOnTimeInterval", 7);
		deltaAwayIntervalSec = mins * 60;
		mins = SimpleXML.getIntTagValue(sys, "speAutoNAOnTimeInterval", 30);
		deltaNAIntervalSec = mins * 60;
	}
	
	/** функция обработки сообщений
	 * @param what - что
	 * @param arg1 - arg1
	 * @param arg2 - arg2
	 * @param obj - объект
	 * @return true - если обработка произошла с перехватом
	 */
	public static boolean handleMessage(int what, int arg1, int arg2, Object obj)
	{
		// Returns true only for RM_NET_RESTART, marking it as handled; a catalog change still
		// returns false so others see it.
		boolean result = false;
		switch (what)
		{
			case RVSHandler.RM_CATALOG_CHANGED:
			{
				if (arg1 == 7)//переопределение настроек Бизона
				{
					invalidateMainSystemParams();
				}
				break;
			}
			case RVSHandler.RM_NET_RESTART:
			{
				clientOnceRestarted = true;
				result = true;
				break;
			}
		} 
		return result;
	} 

	public static boolean screenIsOff()
	{
		boolean result = false;
		PowerManager powerManager = (PowerManager) ApplicationCustom.getAppContext().getSystemService(Context.POWER_SERVICE);
		if (powerManager != null)
		{
			// Uses isInteractive on API 20 and later, isScreenOn before that; a missing service
			// gives false.
			if (isVersionValid(Build.VERSION_CODES.KITKAT_WATCH))
			{
				result = !powerManager.isInteractive();
			}
			else
			{
				result = !powerManager.isScreenOn();
			}
		}
		return result;
	}
	public static boolean phoneIsLocked()
	{
		boolean result = false;
		KeyguardManager keyguardManager = (KeyguardManager) ApplicationCustom.getAppContext().getSystemService(Context.KEYGUARD_SERVICE);
		if (keyguardManager != null)
		{
			result = keyguardManager.inKeyguardRestrictedInputMode();
		}
		return result;
	}
	public static boolean getIsApplicationActive()
	{
		// A screen that is off or locked makes the app inactive before the app's own flag is
		// consulted.
		if (screenIsOff())
		{
			return false;
		}
		if (phoneIsLocked())
		{
			return false;
		}

		return ApplicationCustom.getIsAppActive();
	}

	public static void initForActivity(final BaseActivity actOrNull)
	{
		try
		{
			// Runs only when the process has no RVS yet; an existing instance means start-up
			// already happened.
			if (RVS.instance != null)
			{
				return;
			}
			RVSLog.logInfo("RVS", "no RVS on initForActivity");
			RVS.getInstance().initCommonArea(actOrNull);
			final NClient.NUser prevUser = new NClient.NUser();
			prevUser.loadFromIni(true);

			// enoughDataToLogin decides between background auto-login and the auth dialog.
			boolean canAutoLogin = prevUser.enoughDataToLogin();

			logForDevelopment("RELOGIN", String.format("canAutoLogin=%s", String.valueOf(canAutoLogin)));

			if (canAutoLogin)
			{
				logForDevelopment("RELOGIN", "goAutoLogin");
				RVSLog.logWarning("RVS", String.format("prepare for login user %s", prevUser.login));
				// Runs off the caller's thread in this order: set the user on the stopped client,
				// init the user area, restart the client, release the preloader, and wake the
				// auto-away logic.
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						RVSLog.logWarning("RVS", String.format("enoughDataToLogin true => user %s to nclient", prevUser.login));
						NClient.getInstance().stopThreadAndSetUser(prevUser);
						RVS.getInstance().initUserArea(actOrNull);
						NClient.getInstance().restart("initForActivity prevUser set");
						if (actOrNull != null)
						{
							actOrNull.setPreloaderCheckObject(true, "loginThread");
						}
						AutoAwayController.awake();
					}
				}).start();
			}
			else
			{
				logForDevelopment("RELOGIN", "showAuth");
				// Clears the client user and sets the error code before showing the dialog.
				NClient.getInstance().stopThreadAndSetUser(null);
				RVSLog.logWarning("RVS", "prevUser.enoughDataToLogin false => show auth dialog");
				NClient.lastErrorCode = -13;
				BaseActivity.showAuthDialog(actOrNull, false, "initForActivity no autoLogin");
			}
		}
		catch (Exception e)
		{
			// Any exception is logged and swallowed, so the caller continues without RVS set up.
			RVSLog.logExceptStackTrace(e);
			RVSLog.logError("RVS", "initForActivity exception");
		}
	}

	public static boolean authDialogShown()
	{
		return BaseActivity.isLoginDialogVisible();
	}
	
	/** сохраняет информацию, о том что приложение было активно (пользователь активировал вкладку отображения содержимого непосредственно или Alive-сообщением)
	 */
	public static void saveInfoAboutAppAlive()
	{
		// Stored in seconds, which isDBStillActual compares against.
		GlobalOptionsController.storeOptionLongValue(INI_SECTION, LAST_ALIVE_TIME_INI_VALUE, System.currentTimeMillis() / 1000, false);
	}

	/** время последней сохраненной отметки activity alive (в секундах по unixtime)
	 */
	public static long getSecFromLastSavedAlive()
	{
		return GlobalOptionsController.getOptionLongValue(INI_SECTION, LAST_ALIVE_TIME_INI_VALUE, 0L, false);
	}
	
	/** определяет, что с последней отметки о том, что приложение было активно, прошло не больше 12 часов
	 */
	public static boolean isDBStillActual()
	{
		// If nothing was ever saved the stored value is 0, so the difference is huge and the
		// result is false. Saved at 1000 and checked at 44000 gives 43000 ≤ 43200, which is true.
		return ((System.currentTimeMillis() / 1000) - getSecFromLastSavedAlive() <= ACTUAL_DELTA_SEC);
	}
	
	public static String getDeltaSecAsStr(long secondsDelta)
	{
		StringBuilder sb = new StringBuilder();
		// Years count 365 days and months 30 days, and zero units are skipped. Example: 3725 gives
		// "1 часов 2 минут 5 секунд".
		if (secondsDelta > 0)
		{
			long currCount = 0;
			//сначала - для лет
			long yearSeconds = 60 * 60 * 24 * 365;
			long sec = secondsDelta;
			currCount = sec / yearSeconds;

			if (currCount > 0)
			{
				sb.append(String.format("%s лет ", String.valueOf(currCount)));
				sec -= (currCount * yearSeconds);
			}

			//теперь - для месяцев
			long monthSeconds = 60 * 60 * 24 * 30;
			currCount = sec / monthSeconds;

			if (currCount > 0)
			{
				sb.append(String.format("%s месяцев ", String.valueOf(currCount)));
				sec -= (currCount * monthSeconds);
			}

			//теперь - для дней
			long daySeconds = 60 * 60 * 24;
			currCount = sec / daySeconds;

			if (currCount > 0)
			{
				sb.append(String.format("%s дней ", String.valueOf(currCount)));
				sec -= (currCount * daySeconds);
			}

			//теперь - для часов
			long hourSeconds = 60 * 60;
			currCount = sec / hourSeconds;

			if (currCount > 0)
			{
				sb.append(String.format("%s часов ", String.valueOf(currCount)));
				sec -= (currCount * hourSeconds);
			}

			//теперь - для минут
			long minutesSeconds = 60;
			currCount = sec / minutesSeconds;

			if (currCount > 0)
			{
				sb.append(String.format("%s минут ", String.valueOf(currCount)));
				sec -= (currCount * minutesSeconds);
			}

			if (sec > 0)
			{
				sb.append(String.format("%s секунд ", String.valueOf(sec)));
			}
		}
		String s = sb.toString().trim();
		// Zero or negative input builds nothing and returns "delta N sec".
		return (s.length() == 0) ? "delta " + String.valueOf(secondsDelta) + " sec": s;
	}
	
	/** в настоящее время на сервере ведутся технические работы ?
	 */
	public static boolean isTesting()
	{
		long curr = System.currentTimeMillis() / 1000;
		//сейчас
		long start_testing_value = GlobalOptionsController.getOptionLongValue(RVS.INI_SECTION, RVS.START_TESTING_INI_VALUE, 0L, false); //время, когда началось тестирование (в секундах по unixtime)
		long time_testing_value = GlobalOptionsController.getOptionLongValue(RVS.INI_SECTION, RVS.TIME_TESTING_INI_VALUE, 0L, false); //время, которое тетсирование продолжается (в секундах)
		// Active while now minus the duration is still ≤ the start. With start 1000 and duration
		// 600, now 1500 gives 900, which is active, and now 1700 gives 1100, which is not.
		return start_testing_value != 0 && time_testing_value != 0 && (curr - time_testing_value) <= start_testing_value;
	}

	/** задание времени, когда будут проходить тех. работы
	 * @param minutes - длительность в минутах (0 и меньше - сброс)
	 */
	public static void setTestMode(int minutes)
	{
		long start_testing_value = 0;
		long time_testing_value = 0;//время, когда началось тестирование (в секундах по unixtime), время, которое тетсирование продолжается (в секундах)
		// Zero or negative minutes store two zeros, which isTesting treats as off.
		if (minutes > 0)
		{
			start_testing_value = System.currentTimeMillis() / 1000;
			time_testing_value = minutes * 60;
		}
		GlobalOptionsController.storeOptionLongValue(RVS.INI_SECTION, RVS.START_TESTING_INI_VALUE, start_testing_value, false);
		GlobalOptionsController.storeOptionLongValue(RVS.INI_SECTION, RVS.TIME_TESTING_INI_VALUE, time_testing_value, false);
	}

	public static boolean isVersionValid(int ver)
	{
		return Build.VERSION.SDK_INT >= ver;
	}
	
	public static String getDeviceInformation()
	{
		String model = "";
		try
		{
			 // The model name is URL-encoded as UTF-8; any failure returns "".
			 model = URLEncoder.encode(android.os.Build.MODEL, "utf-8");
		}
		catch (Exception e)
		{
		}
		return model;
	}
	
	/** приведение элемента к актуальному состоянию
	 */ 
	public static void actualizeElement(Element elem)
	{
		UnknownElements.prepareElementForShow(elem, true);
	}
	
	/** подготовка переданного адреса с учетом того, что существуют плейсхолдеры для подстановки ресурсов
	 */ 
	public static String prepareUrlForTalvovan(String s)
	{

		// A null or empty string is returned unchanged.
		if (s != null && s.length() != 0)
		{
			s = s.replace("__USER_ID__", String.valueOf(NClient.currentUserID()));
			s = s.replace("__SESSION_ID__", String.valueOf(NClient.getInstance().getAuthSessionID()));
			s = s.replace("__AREA__", MarketAppInfo.getArea());
			// The auth token is computed on every call, with the current server time, even when
			// the placeholder is absent.
			s = s.replace("__AUTH_TOKEN__", getAuthTokenForCurrentUser());

			// Org-centre builds fill the inner org macros from the user's org, and inner org or
			// com apps fill them from the root element. Any other build leaves those placeholders
			// in the string.
			if (MarketAppInfo.isRVSCenterOneOrg())
			{
				//для самих бимцентров поддержка макросов __INNER_ORG_ID__
				s = s.replace("__INNER_ORG_ID__", String.valueOf(NClient.currentUserInnerOrgId()));
				s = s.replace("__INNER_MINITEL__", NClient.currentUserInnerOrg());
			}
			else
			{
				if (MarketAppInfo.isInnerOrgApp() || MarketAppInfo.isInnerComApp())
				{
					s = s.replace("__INNER_ORG_ID__", String.valueOf(NClient.currentUserRootElementId()));
					s = s.replace("__INNER_MINITEL__", NClient.currentUserRootElementMinitel());
				}
			}
		}
		return s;
	} 
	
	/** перечитывание всех напоминаний MarksSubscriber
	 * @param mstime через сколько обновить
	 */
	public static void updateReminders(int mstime)
	{
		// A delay of zero or less becomes 100 ms; the same rule applies in updateFlags.
		mstime = (mstime <= 0) ? 100 : mstime;
		OneThread.addTaskPostpone(MarksSubscriber.markRemindersReloader, mstime);
	}
	
	/** перечитывание всех флагов MarksSubscriber
	 * @param mstime через сколько обновить
	 */
	public static void updateFlags(int mstime)
	{
		mstime = (mstime <= 0) ? 100 : mstime;
		OneThread.addTaskPostpone(MarksSubscriber.markFlagsReloader, mstime);
	}

	public static String getVersionName()
	{
		// "??" remains when the package is not found; any other exception gives "unknown".
		String version = "??";
		try
		{
			Context ctx = ApplicationCustom.getAppContext();
			PackageManager manager = ctx.getPackageManager();
			version = manager.getPackageInfo(ctx.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{

		}
		catch (Exception e)
		{
			version = "unknown";
		}
		return version;
	}

	public static boolean userAuthFailedByServer()
	{
		return DB.PARAMS.get(RVS.USER_AUTH_FAILED_BY_SERVER_PARAM, false);
	}
	public static void setUserAuthFailedByServer(boolean value)
	{
		DB.PARAMS.store(RVS.USER_AUTH_FAILED_BY_SERVER_PARAM, value);
		// Setting true also drops the saved password info, push times and notifications and
		// unregisters the push token; false only stores the flag.
		if (value)
		{
			NClient.removeLastPwdInfo();
			PushKeeper.dropPushTimes();
			RVS.removeNotifications();
			PushKeeper.runUnregisterToken(null);
		}
	}
	
	public static boolean userTokenAuthAppIdFailed()
	{
		return DB.PARAMS.get(RVS.USER_TOKEN_AUTH_WRONG_APP_ID_PARAM, false);
	}
	public static void setUserTokenAuthAppIdFailed(boolean value)
	{
		DB.PARAMS.store(RVS.USER_TOKEN_AUTH_WRONG_APP_ID_PARAM, value);
		// Posted for either value, so listeners must read the stored flag.
		RVSHandler.post(RVSHandler.RM_TOKEN_AUTH_REGISTER_RESULT);
	}

	public static long getAvailableMemorySizeInBytes(String path)
	{
		try
		{
			if (path != null)
			{
				StatFs fs = new StatFs(path);
				long blockSize, availableBlocks;
				// The long getters exist from API 18; older levels use the int ones.
				if (android.os.Build.VERSION.SDK_INT >= 18)
				{
					blockSize = fs.getBlockSizeLong();
					availableBlocks = fs.getAvailableBlocksLong();
				}
				else
				{
					blockSize = fs.getBlockSize();
					availableBlocks = fs.getAvailableBlocks();
				}
				// Example: 1000 free blocks of 4096 bytes give 4096000; a null path or any
				// exception gives 0.
				return availableBlocks * blockSize;
			}

		}
		catch (Exception e)
		{
		}
		return 0;
	}

	public static long getAvailableMemorySizeInBytes(File dir)
	{
		long result = 0;
		try
		{
			if (dir != null)
			{
				result = getAvailableMemorySizeInBytes(dir.getPath());
			}

		}
		catch (Exception e)
		{
		}
		return result;
	}

	public static long getAvailableMemorySizeInMb(String path)
	{
		try
		{
			if (path != null)
			{
				StatFs fs = new StatFs(path);
				long blockSize, availableBlocks;
				if (android.os.Build.VERSION.SDK_INT >= 18)
				{
					blockSize = fs.getBlockSizeLong();
					availableBlocks = fs.getAvailableBlocksLong();
				}
				else
				{
					blockSize = fs.getBlockSize();
					availableBlocks = fs.getAvailableBlocks();
				}
				// Integer division by 1048576, so 4096000 bytes gives 3 MiB.
				return availableBlocks * blockSize / (1024 * 1024);
			}

		}
		catch (Exception e)
		{
		}
		return 0;
	}
	public static long getAvailableMemorySizeInMb(File dir)
	{
		long result = 0;
		try
		{
			if (dir != null)
			{
				result = getAvailableMemorySizeInMb(dir.getPath());
			}

		}
		catch (Exception e)
		{
		}
		return result;
	}

	public static void logNullControllerWarning(String contrName, String method)
	{
		RVSLog.logWarning("NULLCONTR", "!!! null " + StringEx.strDef(contrName, "(null_name)") + " at " + StringEx.strDef(method, "(null_method)"));
	}

	public static Uri getUriFromFile(File file, Context ctx)
	{
		Uri result = null;
		try
		{
			// From API 24 a content Uri is built through a file provider whose authority is the
			// package name plus ".android.fileprovider", and it must match the declared provider.
			// Older levels use a file Uri, and any exception returns null.
			result = Build.VERSION.SDK_INT >= 24 ? CameraUtils.CustomFileProvider.getUriForFile(ctx , ctx.getPackageName() + ".android.fileprovider" , file) : Uri.fromFile(file);
		}
		catch (Exception e)
		{
		}
		return result;
	}

	public static void logForDevelopment(String title, String text)
	{
		if (RVS.DEVELOPMENT)
		{
			RVSLog.logDebug(title, text);
		}
	}

	public static String getAppWakelock(String postfix)
	{
		// Result is "area:postfix", with "some_wake_lock" as the fallback for the postfix.
		return String.format("%s:%s", MarketAppInfo.getArea(), StringEx.strDef(postfix, "some_wake_lock"));
	}

	public static long getPhoneMemoryFreeSize()
	{
		try
		{
			// Free space of the data directory in MiB; the path is logged first.
			String phoneMem = Environment.getDataDirectory().getAbsolutePath();
			RVSLog.logInfo("TESTSIZE", StringEx.strDef(phoneMem, "null path"));
			if (phoneMem != null)
			{
				return getAvailableMemorySizeInMb(phoneMem);
			}
		}
		catch (Exception e)
		{
		}
		return 0;
	}

	/**
	 * Holds "true" or "false" once determined; null means the test has not succeeded yet.
	 */
	public static String largeScreenAsStr = null;
	public static boolean isLargeScreen()
	{
		boolean result = false;
		try
		{
			if (largeScreenAsStr != null)
			{
				result = largeScreenAsStr.equals(String.valueOf(true));
			}
			else
			{
				Context context = ApplicationCustom.getAppContext();
				try
				{
					LayoutInflater inflaterCache = BaseActivity.getOwnLayoutInflater(context);
					if (inflaterCache != null)
					{
						// The result is true when the inflated test layout contains that view. The
						// cache is filled only when inflation succeeds, so failed attempts are
						// retried on the next call.
						View layoutAddressControl = inflaterCache.inflate(R.layout.lay_screen_test, null);
						if (layoutAddressControl != null)
						{
							View viewTest = layoutAddressControl.findViewById(R.id.layScreenTestLargeStandardId);
							result = (viewTest != null);
							largeScreenAsStr = String.valueOf(result);
						}
						else
						{
							RVSLog.logInfo("RVS", "ils->!noLT!");
						}
					}
					else
					{
						RVSLog.logInfo("RVS", "ils->!noLI!");
					}
				}
				catch (Exception e)
				{
					RVSLog.logExceptStackTrace(e);
					RVSLog.logError("RVS", "ils->e=" + e.getMessage());
				}
			}
		}
		catch (Throwable e)
		{
			// сбой проверки не прерывает работу, возвращается текущее значение
		}
		RVSLog.logInfo("RVS", "ils->" + String.valueOf(result));
		return result;
	}

	public static boolean needToLogToDifferentFile()
	{
		return true;
	}

	public static long logLoadTest(String str, long lastTime)
	{
		return 0;
	}

	public static void logWrongSerModStatusIfNeeded(int mayBeIntTimeValue, String place)
	{
		try
		{
			boolean needToLog = false;
			// Compares calendar years. A value falling in a later year than now is logged, and any
			// value of zero or less is always logged.
			if (mayBeIntTimeValue > 0)
			{
				Calendar c = Calendar.getInstance();
				int now = c.get(Calendar.YEAR);
				c.setTimeInMillis(((long)mayBeIntTimeValue) * 1000);
				int after = c.get(Calendar.YEAR);
				needToLog = after > now;
			}
			else
			{
				needToLog = true;
			}
			if (needToLog)
			{
				RVSLog.logServiceMsg("!serMod=" + String.valueOf(mayBeIntTimeValue) + " from " + StringEx.strDef(place, "(null)"));
			}
		}
		catch (Exception e)
		{

		}
	}

	/** получить уникальный идентификатор для View
	 * @return уникальный номер для View
	 */
	public static int getUniqueIdForView()
	{
		// Uses the framework generator on API 17 and later, and the compat one before that.
		return RVS.isVersionValid(17) ? View.generateViewId() : ViewCompat.generateViewId();
	}

	public static String getAuthToken(int userId, String sPwd)
	{
		StringBuilder result = new StringBuilder();
		try
		{
			// Hashes the lower-cased SPWD, userId, the SPWD again and the server time. The token
			// is "s" plus the lower-case hex digest, then "-time-userId", e.g. userId 42 at time
			// 1000 ends in "-1000-42". A digest failure returns "" because it happens before
			// anything is appended.
			int serverTime = NClient.getCurrentTimeForServer();
			String SPWDL = NClient.SPWDForToken(sPwd).toLowerCase();
			String forHash = String.format("%s%d%s%d", SPWDL, userId, SPWDL, serverTime);
			String hashed = String.format("s%s", StringEx.HEX.toHexadecimal(RVS.getMd5(forHash))).toLowerCase();
			result.append(hashed);
			result.append("-");
			result.append(String.valueOf(serverTime));
			result.append("-");
			result.append(String.valueOf(userId));
		}
		catch (NoSuchAlgorithmException e)
		{
			RVSLog.logError("RVS", "getAuthToken()", e);
		}
		catch (UnsupportedEncodingException e)
		{
			RVSLog.logError("RVS", "getAuthToken()", e);
		}
		return result.toString();
	}

	public static String getAuthTokenForCurrentUser()
	{
		return RVS.getAuthToken(NClient.currentUserID(), NClient.currentUser().sPwd);
	}

	public static void initSSL()
	{
		if (sslInited)
		{
			return;
		}
		try
		{
			ProviderInstaller.installIfNeeded(ApplicationCustom.getAppContext());
			// Below API 21 a TLSv1.2 context is initialised with default keys and trust.
			if (Build.VERSION.SDK_INT < 21)
			{
				SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
				sslContext.init(null, null, null);
				sslContext.createSSLEngine();
			}
			sslInited = true;
		}
		catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException | NoSuchAlgorithmException | KeyManagementException e)
		{
			e.printStackTrace();
		}
	}

	public static void removeNotifications()
	{
		ApplicationNotificationManager.removeAllNotifications();
		PushKeeper.removeAllPushNotifications();
	}

	public static String getInstallerName(Context context)
	{
		try
		{
			context = ApplicationCustom.getValidContext(context);
			// API 30 and later use getInstallSourceInfo; any exception returns null.
			if (RVS.isVersionValid(Build.VERSION_CODES.R))
			{
				return context.getPackageManager().getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
			}
			else
			{
				return context.getPackageManager().getInstallerPackageName(context.getPackageName());
			}
		}
		catch (Exception e)
		{
		}
		return null;
	}

	public static boolean isAppInstalledFromApk(Context context)
	{
		String installerPackage = getInstallerName(context);
		// A null or empty installer counts as installed from an apk. Otherwise only the package
		// installers on API 24 and later, or "adb", qualify, so "com.android.packageinstaller" on
		// API 23 gives false.
		boolean result = true;
		if (!StringEx.isStringEmpty(installerPackage))
		{
        // Accepted sources:
        // - Package installer (com.google.android.packageinstaller, com.android.packageinstaller)
        // - ADB command line tool "adb install <apk-path-on-filesystem>"

			//	установщики пакетов учитываются начиная с Android Nougat (API 24)
			result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
					(RVS.INSTALLER_PACKAGE_INSTALLER_NOUGAT.equals(installerPackage) ||
					RVS.INSTALLER_PACKAGE_INSTALLER_NOUGAT2.equals(installerPackage));
			if (!result)
			{
				//	далее проверка на "adb"
				result = RVS.INSTALLER_ADB.equals(installerPackage);
			}
		}
		return result;
	}

	public static int getAppVersion()
	{
		return 59;
	}

	//для внутреннего использования в приложении
	public static long getLongID(int p1, int p2)
	{
		final long MASK = 0x00000000ffffffffL;
		// Packs p1 into the high 32 bits and p2 into the low 32 bits; the mask stops a negative p2
		// from sign-extending over the high half. Example: p1 1 and p2 -1 give 0x00000001FFFFFFFF,
		// and the two getters below recover 1 and -1.
		long result = ((((long) p1) << 32) & 0xffffffff00000000L) | (((long) p2) & MASK);
		return result;
	}

	public static int getParam1FromLong(long value)
	{
		return (int)(value >> 32);
	}

	public static int getParam2FromLong(long value)
	{
		return (int)(value);
	}

	/** собственный словарь пар ключ-значение с хранилищем. реализация класса-хранилища зависит от задач
	 */
	public static class ShortInfoStorage
	{
		/**
		 * Pending info times keyed by getLongID(p1, p2); the map is static, so it is shared by
		 * every instance.
		 */
		protected static HashMap<Long, Integer> shortInfoStorage = null;
		/**
		 * Nesting depth of beginUpdate and endUpdate calls.
		 */
		private volatile int updateCount = 0;

		public synchronized void beginUpdate()
		{
			updateCount += 1;
		}

		public synchronized void endUpdate()
		{
			// Only when the depth drops back to zero or below are the pending entries written.
			updateCount -= 1;
			if (updateCount <= 0)
			{
				flush();
			}
		}

		public synchronized void flush()
		{
			if (shortInfoStorage == null) return;

			// Each pending entry is written as dbStore(p1, time, p2), then the map is dropped, so
			// a later batch starts empty.
			for (Map.Entry<Long, Integer> entry : shortInfoStorage.entrySet())
			{
				long value = entry.getKey();
				int p1 = RVS.getParam1FromLong(value);
				int p2 = RVS.getParam2FromLong(value);
				dbStore(p1, entry.getValue(), p2);
			}

			shortInfoStorage = null;
		}

		//кандидат на переоределение
		public static void dbStore(int p1, int infoTime, int p2)
		{
			try
			{
				// Insert-or-replace means a repeated key overwrites its row; a failure is logged
				// and does not propagate.
				DB.exec(Tables.INFOMSG.get(p1, infoTime, p2).getInsertOrReplace());
			}
			catch (Exception e)
			{
				RVSLog.logWarning("SQLite", "dbStore:", e);
			}
		}
		//кандидат на переоределение
		public static int dbGetInfoTime(int p1)
		{
			// Returns 0 when no row exists for p1.
			return DB.getOneInt(Tables.INFOMSG.getInfoTime(p1), 0);
		}

		public void store(int p1, int infoTime, int p2)
		{
			// Outside a batch, each call writes at once. Inside one, only the largest infoTime per
			// key is kept. Example: storing 100, 90 and then 120 for the same key writes 120 once
			// at endUpdate.
			if (updateCount <= 0)
			{
				dbStore(p1, infoTime, p2);
			}
			else
			{
				if (shortInfoStorage == null)
				{
					shortInfoStorage = new HashMap<Long, Integer>();
				}
				long key = getLongID(p1, p2);
				Integer value = shortInfoStorage.get(key);
				int originalTime = NConst.safeInt(value, 0);
				if (originalTime < infoTime)
				{
					shortInfoStorage.put(key, infoTime);
				}
			}
		}
	} 
}
