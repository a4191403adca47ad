/*
 * Keeps one process-wide connection to the servers and runs network jobs over it. The static
 * instance owns an NThread that connects through NParallelConnect and authenticates in HelloJob.
 * It then sends the online status and loops, reading server commands and draining a job queue that
 * addJob and insertJob fill under a lock on jobList. When that loop ends for any reason, the
 * thread closes the socket and fails every queued job with lastErrorCode. If that code allows it,
 * the thread schedules ReconnectTask on OneThread. Static helpers build the status string sent to
 * the server, check passwords over HTTP, and return the current or last saved user kept through
 * GlobalOptionsController.
 */
package ru.talvovan.saharprom.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import ru.talvovan.saharprom.ApplicationCustom;
import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.catalog.InnerOrgElement;
import ru.talvovan.saharprom.catalog.RootAppElement;
import ru.talvovan.saharprom.catalog.User;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.subscr.MainSubscr;
import ru.talvovan.saharprom.ustr.SimpleXML;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.AutoAwayController;
import ru.talvovan.saharprom.utils.TalvovanUsedWebLinks;
import ru.talvovan.saharprom.utils.GlobalOptionsController;
import ru.talvovan.saharprom.utils.HardJobProgress;
import ru.talvovan.saharprom.utils.OneThread;
import ru.talvovan.saharprom.utils.RC4;
import ru.talvovan.saharprom.utils.RSA;
import ru.talvovan.saharprom.utils.RVSHandler;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.UrlConnectionUtils;
import ru.talvovan.saharprom.utils.WakelockController;

/**
 * Синглтон,поддерживает соединение с сервером
 * Сам создаёт List of NJob,потоково-обрабатывает и при необходимости рвёт соединение
 */
public class NClient {
	public static final boolean ONE_SERVER_ONLY = false;
	public static final String NCLIENT_SETTINGS_PREFS_NAME = "NClient_Settings_Prefs_File";
	public static final String AUTH_INI_LAST_USERS = "AUTH_INI_LAST_USERS";
	public static final String STATUS_OFFLINE_ALL_AS_STR = "offline_all";
	public static final String STATUS_DND_AS_STR = "dnd";
	public static final String STATUS_NA_AS_STR = "na";
	public static final String STATUS_OFFLINE_AS_STR = "offline";
	public static final String STATUS_AWAY_AS_STR = "away";
	public static final String STATUS_ONLINE_AS_STR = "online";

	public static final String CAN_USE_WIFI = "can_use_wifi";

	public static String TAG = "NClient";
	/**
	 * Refreshed from NConst.getIncrementID() each time setStatus switches to IS_ONLINE, so every
	 * online session gets a new value.
	 */
	public static int localSessionID;

	public static Runnable restartRunnable = null;

	/**
	 * Created when the class loads; registeredUserExists recreates it if it is null, while
	 * currentUser dereferences it without a null check.
	 */
	private static NClient instance = new NClient("main instance");

	/**
	 * Empty fallback user that currentUser returns while the instance has no user; it is created
	 * once, on first need.
	 */
	private static NUser defUser;

	public final static int  ERR_ASYNC_EXCEPT_REQ = -2; //не удалось сделать запрос на сервер
	public final static int  ERR_ASYNC_NO_INET = -3; //нет интернета
	public final static int  ERR_ASYNC_WRONG_PWD = -4; //неправильный пароль

	/**
	 * When true, canUseInternet returns true without asking the telephony service for the network
	 * type.
	 */
	public static boolean globalCanUseWiFiParam = false;

	public String decription = "";//краткое описание инстанса для отладки
	/**
	 * Must be true for the thread to try the saved FastGoOnlineJob after a reconnect; the thread
	 * clears it when that job fails.
	 */
	public boolean allowFastReconnect = false;

	private static int DEF_CONNECT_TIMEOUT = 60000;

	/**
	 * Pair used by getCurrentTimeForServer: the local clock in milliseconds at the moment
	 * lastKnownServerDateTime, the largest server time in seconds seen so far, was received.
	 */
	private static long lastSystemTimeMillis = 0;
	private static int lastKnownServerDateTime = 0;

	/**
	 * первый момент времени выключения экрана
	 */
	private static long firstScreenOffTimeSec = 0;
	private static boolean awayWithIdlefdSent = false;

	/**
	 * Holds "host:port" of the current connection, set by connect; FastGoOnlineJob compares its
	 * own snapshot against it.
	 */
	public static String lastConnectedServer = "";
	public static String lastConnectionString = "";
	/**
	 * Stamped by doJobDone whenever a finished job reports errorCode 0.
	 */
	public static long  lastTimeSuccessNetworkOperationMs = 0;
	/**
	 * Refreshed on every pass of the thread's loops and read by getTimeAliveDelta; it is reset to
	 * 0 after an NOfflineAllJob.
	 */
	public static long  lastAliveTimeSec = 0;
	/**
	 * список серверов
	 */
	public static Map<String, Integer> servers = new LinkedHashMap<String, Integer>();

	static {

		// Picks the server set by app flavour when the class loads: port 12801 for the general
		// build, port 12802 for the inner org, inner community and one-org center builds.
		if(!MarketAppInfo.isRVSCenterOneOrg() && !MarketAppInfo.isInnerOrgApp() && !MarketAppInfo.isInnerComApp()) {
			//сервера для прода
			servers.put("d.rvs.ru", 12801);
			servers.put("b.rvs.ru", 12801);
			servers.put("c.rvs.ru", 12801);
			servers.put("a.rvs.ru", 12801);
		}
		else{
			//сервера для ИК
            servers.put("e.rvs.ru", 12802);
			servers.put("g.rvs.ru", 12802);
		}
	}

	public static boolean TEST_EXTERNAL = false;

	//Возможные статусы для NClient
	public final static  int IS_WAIT = 0;
	/**
	 * With IS_WAIT these status values are compared by order (<, >=): below IS_CONNECTING the
	 * thread has to connect, IS_CONNECTED and above counts as connected, and IS_ONLINE is the top.
	 * New states must keep this ordering.
	 */
	public final static  int IS_RESTARTING = 1;
	public final static  int IS_DROPPING = 2;
	public final static  int IS_RECONNECTING = 3;
	public final static  int IS_CONNECTING = 7;
	public final static  int IS_CONNECTED = 8;
	public final static  int IS_ONLINE = 9;
	/**
	 * Makes stop() calls run one at a time, so two callers never interrupt and join the same
	 * worker together.
	 */
	private static final Object stopLockObject = new Object();

	public int getStatus() {
		return status;
	}

	/**
	 * Volatile because the worker thread writes it while other threads read it in goOnline,
	 * getIsOnline and ReconnectTask.
	 */
	private volatile int status = IS_WAIT;
	/**
	 * Set by setAppOwnSessionID and reset to 0 by dropAllJob; isMainAppCopy treats 0 as "not
	 * recorded yet".
	 */
	public static int mainSessionID = 0;

	/**
	 * Postponed retry run on OneThread after a drop. It reschedules itself while there is no
	 * network or the app is inactive. It restarts the client only when a user is set and the
	 * status is IS_WAIT or IS_RECONNECTING.
	 */
	private static class ReconnectTask implements Runnable{
		public static ReconnectTask reconnectObj;
		/**
		 * Created on first request; NThread sets reconnectObj to null after a successful connect,
		 * so the next drop schedules a new object.
		 */
		public static ReconnectTask getInstance(){
			if(reconnectObj == null){
				reconnectObj = new ReconnectTask();
			}
			return reconnectObj;
		}

		@Override public void run() {
			RVSLog.logInfo(TAG, "ReconnectTask: run started");
			if(!checkInnet()){
				RVSLog.logInfo(TAG, "ReconnectTask: no checkInnet");
				// Without network it retries every 10 s, but every fifth failure falls through and
				// reconnects anyway. For example, counts 1 to 4 reschedule and count 5 goes on to
				// restart. The counter is shared with NThread, which also increments it on each
				// drop.
				faildConnectCount++;
				if (faildConnectCount % 5 != 0) {
					OneThread.addTaskPostpone(this, 10000);
					return;
				}
				RVSLog.logWarning(TAG, "no checkInnet -> force reconnect");
			}else{
				RVSLog.logInfo(TAG, "ReconnectTask: checkInnet ok");
			}
			try {
				// While the app is inactive, the connection is left alone and the check repeats
				// after 2 minutes.
				if(!RVS.getIsApplicationActive()) {
					RVSLog.logInfo(TAG, "no reconnect => Application is NOT ACTIVE");
					OneThread.addTaskPostpone(this, 2*60*1000);//повторная проверка через 2 минуты
					return;
				}
                // Restarts only from a resting state; a thread that is connecting, connected or
                // online is never replaced here.
                if(
                    (
						NClient.getInstance().user != null
					) && (
						NClient.getInstance().status == IS_WAIT
						|| NClient.getInstance().status == IS_RECONNECTING
					)
				){
                    RVSLog.logInfo(TAG, "ReconnectTask: go to restart");
					NClient.getInstance().restart("ReconnectTask");
                }
				else{
                    // Builds a short reason such as "user==null;NClientStatus=9;" for the warning
                    // log.
                    StringBuilder builder = new StringBuilder("");
                    if(NClient.getInstance().user == null){
                        builder.append("user==null;");
                    }
                    builder.append(String.format("NClientStatus=%d;", NClient.getInstance().status));
                    RVSLog.logWarning(TAG, "ReconnectTask: no restart -> " + builder.toString());
                }

			} catch (Exception e) {
				RVSLog.logWarning(TAG, "ReconnectTask:", e);
			}
		}
	}

	/**
	 * Connection objects replaced by connect(). After a secure handshake the reader and writer
	 * carry RC4 cipher state, so they belong to that one socket.
	 */
	private NThread thread;
	private RVSReader reader;
	private RVSWriter writer;
	private NUser user;
	private int appVersion = 0;
	private Socket socket = null;
	/**
	 * Session id read from the server hello. It is saved into FastGoOnlineJob for a fast resume,
	 * replaced by that job's session after a fast resume, and reset to 0 by dropAllJob.
	 */
	private int authSessionID = 0;
	/**
	 * Each empty pass sleeps 25 ms and adds 25 to idleTimeMs. Past 30,000 ms (about 1200 empty
	 * passes) an OKJob is sent as a keepalive.
	 */
	private final int TIMEOUT_WAIT_NEWJOB_MS  = 25;
	private final int TIMEOUT_IDLE_NEWJOB_MS  = 50;
	private final int TIMEOUT_IDLE_OK_MS  = 1000*30;
	/**
	 * число неудачных попыток соединения подряд с сервером
	 */
	static int faildConnectCount = 0;
	/**
	 * список заданий для потока обмена
	 */
	private List<NJob> jobList = new ArrayList<NJob>();
	/**
	 * Protocol ids written after the hello: PROTOCOL_SECURE when the user has a nonzero rvsID,
	 * otherwise PROTOCOL_GHTTP with authLite. PROTOCOL_LITE is never chosen here.
	 */
	private final int PROTOCOL_GHTTP = 1;
	private final int PROTOCOL_LITE = 1024;
	private final int PROTOCOL_SECURE = 1026;
	/**
	 * Snapshot of user id, session id and server, taken after a full online transition. On the
	 * next connect it lets the thread resume with one command instead of the offline sync and
	 * status send.
	 */
	FastGoOnlineJob fastGoOnlineJob = null;
	/**
	 * Static result slot of asyncGetHttpContent; checkPwd reads it right after the call, so all
	 * callers share it.
	 */
	private static int  asyncResponseCode = 0;


	/**
	 * Connection worker. One run connects, authenticates and goes online, then services the socket
	 * until it is interrupted or hits an error. Its finally block always cleans up and decides
	 * whether to reconnect.
	 */
	private class NThread extends Thread {
		/**
		 * Job being executed now; addJob and checkAlreadyAdded read it from other threads to
		 * reject duplicates.
		 */
		protected NJob activeJob;
		/**
		 * Reused to check commands the server sends unasked; it is set to null while a queued job
		 * runs and recreated when next needed.
		 */
		private NJob defJob = new NJob();
		private NJob okJob = new OKJob();
		/**
		 * Stamps the success time on errorCode 0 and fires RM_NJOB_DONE with the job. It also
		 * moves the client to IS_ONLINE when the finished job is a successful NJobOnlineSend
		 * tagged with this client, with msgTypeOrDate 1, while the status is still below
		 * IS_ONLINE.
		 */
		protected void doJobDone(NJob j) {
			if(j!=null){
				if(j.errorCode==0){
					//было нормальное взаимодействие с сервером
					lastTimeSuccessNetworkOperationMs = System.currentTimeMillis();
				}
				j.doEvent(RVSHandler.RM_NJOB_DONE, j.errorCode, 0, j);
				if(j.errorCode==0
						&& j.tagObject == NClient.this
						&& j instanceof NJobOnlineSend
						&& ((NJobOnlineSend) j).cipm.msgTypeOrDate == 1
						&& status<IS_ONLINE
				){
					setStatus(IS_ONLINE);
				}
			}
			// Clears activeJob only when it is the job just finished, so a newer active job is
			// kept.
			if(activeJob==j) activeJob = null;
		}
		@Override public void run() {
			RVSLog.logInfo(TAG, "NClient.run() started");
			int idleTimeMs = 0;
			while(!this.isInterrupted()){
				try {
					// Reset on each pass so a stale code from an earlier session does not steer
					// this session's reconnect decision.
					NClient.lastErrorCode = 0;
					lastAliveTimeSec = System.currentTimeMillis()/1000;
					// Only a thread that starts below IS_CONNECTING runs the connect sequence.
					// Each failing step records lastErrorCode and breaks out of the loop; the
					// finally block still runs and handles the drop.
					if(status<IS_CONNECTING){
						if(!checkInnet()){
							RVSLog.logError(TAG, "checkInnet() failed");
							lastErrorCode = -14;
							break;
						}
						setStatus(IS_CONNECTING);
						if(!connect()){
							RVSLog.logWarning(TAG, "connect() failed");
							lastErrorCode = ERR_ASYNC_NO_INET;
							break;
						}
						setStatus(IS_CONNECTED);
						// A successful connect resets the failure counter and forgets the shared
						// ReconnectTask object.
						faildConnectCount = 0;
						ReconnectTask.reconnectObj = null;

						HelloJob hJob = new HelloJob();
						hJob.activate(NClient.this);
						if (hJob.errorCode != 0) {
							lastErrorCode = hJob.errorCode;
							RVSLog.logError(TAG, "(hJob.errorCode==" +hJob.errorCode);
							break;
						}

						MainSubscr.getOwnStatusOfflineJob(NClient.this);

						// The fast path is used only when allowed; otherwise any saved snapshot is
						// discarded so the full path runs.
						if(NClient.getInstance().allowFastReconnect == false){
							fastGoOnlineJob = null;
						}
						if(fastGoOnlineJob != null && NClient.getInstance().allowFastReconnect){

							fastGoOnlineJob.activate(NClient.this);

							// If the fast resume fails, fast reconnect is turned off and the full
							// path below runs in this same pass; on success the old session id is
							// adopted.
							if(fastGoOnlineJob.errorCode!=0){
								NClient.getInstance().allowFastReconnect = false;
								fastGoOnlineJob = null;
							}
							else{
								authSessionID = fastGoOnlineJob.lastSession;
							}
						}
						// Full path: start the offline subscription work, fetch statuses, then
						// send status message type 1 with the current status string. The job is
						// activated and finished directly, not queued, so it completes before the
						// queue is served.
						if(fastGoOnlineJob == null){

							MainSubscr.startOfflineJob(NClient.this);
							MainSubscr.getStatusesOffline(NClient.this);

							NJobOnlineSend goToOnlineJob = new NJobOnlineSend();
							goToOnlineJob.tagObject = this;
							goToOnlineJob.initSendStr(user.rvsID, 1, getStatusForSendToServer());
							goToOnlineJob.activate(NClient.this);
							goToOnlineJob.done();

							RVSLog.logInfo(TAG, "goToOnline job code=" + goToOnlineJob.errorCode);

							if (goToOnlineJob.errorCode != 0) {
								lastErrorCode = goToOnlineJob.errorCode;
								RVSLog.logError(TAG, "(ojoob.errorCode==" + goToOnlineJob.errorCode);
								break;
							}
						}

						setStatus(IS_ONLINE);
					}
					// After a full online transition a new fast-resume snapshot is taken; its
					// constructor reads user, authSessionID and lastConnectedServer at this
					// moment. After a fast resume the existing snapshot is kept.
					if(fastGoOnlineJob == null){
						MainSubscr.startOnlineJob();
						fastGoOnlineJob = new FastGoOnlineJob(NClient.this);
					}
					else{
						MainSubscr.startAfterFastOnline();
					}

					while(!this.isInterrupted()){
						if(null==socket) {
							RVSLog.logError(TAG, "(NULL==socket)");
							break;
						}
						if(!socket.isConnected()){
							RVSLog.logError(TAG, "(!socket.isConnected())");
							break;
						}
						int processedCmd = 0;
						//читаем пришедшие от сервера команды
						while (reader.available()>0) {
							processedCmd++;
							byte cmd = reader.readCmd(50);
							if(cmd==NConst.cmdRIPM) {
								NRIPMJob rj = new NRIPMJob(true);
								rj.activate(NClient.this);
								doJobDone(rj);
							}
							else{
								if(null==defJob){ defJob = new NJob(); }
								else{ defJob.clear(); }
								defJob.IsCorrectCmd(NClient.this, cmd, NConst.cmdOK);
								if(defJob.errorCode!=0){
									RVSLog.logError(TAG, "defJob.errorCode==" + defJob.errorCode);
									return;
								}
							}
						}
						//обработка очереди заданий
						int idleTimeSendedMs = 0;
						// Takes queued jobs one at a time. When the queue is empty, nothing was
						// processed this pass and idle time has passed 30 s, it runs the keepalive
						// OKJob instead. It stops once there is nothing to run.
						while(!this.isInterrupted()){
							synchronized(jobList) {
								if(jobList.size() >0){
									activeJob = jobList.get(0);
									jobList.remove(0);
								}
							}
							lastAliveTimeSec = System.currentTimeMillis()/1000;
							if (activeJob == null) {
								if(processedCmd <= 0){
									if(idleTimeMs > TIMEOUT_IDLE_OK_MS){
										activeJob = okJob;
										AutoAwayController.update();
										// Counts keepalives separately so that a pass with only a
										// keepalive is not treated as real activity further down.
										idleTimeSendedMs++;
									}
								}
							}
							if(activeJob!=null){
								defJob = null;
								processedCmd++;
								activeJob.activate(NClient.this);
								activeJob.done();
								// The offline-all job ends the session. The thread clears
								// lastAliveTimeSec, activeJob and lastErrorCode, calls stop() and
								// returns, and the finally block still runs the drop handling.
								if(activeJob instanceof NOfflineAllJob) {
									lastAliveTimeSec = 0;
									activeJob = null;
									lastErrorCode = 0;
									NClient.this.stop();
									return;
								}
								activeJob = null;
								// dropAllJob requeues whatever is left in NJob.lastActiveJob, so
								// clearing it after a finished job keeps that job from being
								// retried.
								NJob.lastActiveJob = null;
							} else{
								break;
							}
						}//job cycle

						// Schedules the RIPM idle hook 50 ms later only when real work happened.
						// For example, one keepalive alone gives processedCmd 1 and
						// idleTimeSendedMs 1, and 1 > 1 is false.
						if (processedCmd > 0 && processedCmd > idleTimeSendedMs){
							OneThread.addTaskPostpone(MainSubscr.runOnRIPMIdle, 50);
						}

						// Idle time grows only across passes that did nothing, and any activity
						// resets it to 0.
						if(processedCmd <= 0){
							sleep(TIMEOUT_WAIT_NEWJOB_MS);
							idleTimeMs += TIMEOUT_WAIT_NEWJOB_MS;
						}
						else{
							idleTimeMs = 0;
						}
					}//main cycle
				}
				catch (NException e){
					lastErrorCode = e.errorCode;
					// A server code that demands authentication marks the user as rejected in both
					// places; from then on enoughDataToLogin returns false.
					if(NConst.isServerNeedAuth(lastErrorCode)){
						BaseActivity.userAuthFailedByServer = true;
						RVS.setUserAuthFailedByServer(true);
					}
					RVSLog.logError(TAG, "NException", e);
				} catch (SocketTimeoutException e) {
					RVSLog.logError(TAG, "SocketTimeoutException", e);
					lastErrorCode = -33;
				} catch (IOException e) {
					// IOException leaves lastErrorCode unchanged; the finally block fills a code
					// only where the socket state calls for it.
					RVSLog.logError(TAG, "IOException", e);
				} catch (InterruptedException e) {
					RVSLog.logWarning(TAG, "InterruptedException", e);
				} finally {
					// A still-connected socket is closed. A disconnected socket gets
					// ERR_ASYNC_NO_INET and a missing socket gets -6, but in both cases only when
					// no error code was recorded yet.
					if (null != socket) {
						if (socket.isConnected()) {
							try {
								socket.close();
							}
							catch (IOException e) {
								RVSLog.logError(TAG, "socket.close();", e);
							}
						} else if (lastErrorCode==0) lastErrorCode = ERR_ASYNC_NO_INET;
					}
					else{
						RVSLog.logError(TAG, "socket is null");
						if(lastErrorCode==0) lastErrorCode = -6;
					}
					// Status walks IS_DROPPING, then IS_WAIT, then possibly IS_RECONNECTING, each
					// step posting an event through setStatus. Leaving IS_ONLINE here also drops
					// the subscriptions.
					setStatus(IS_DROPPING);
					dropAllJob(lastErrorCode);
					faildConnectCount++;
					NClient.this.setStatus(IS_WAIT);
					// Interrupts itself so the outer loop ends; a later restart creates a new
					// NThread instead of reusing this one.
					if(!this.isInterrupted()){
						this.interrupt();
					}
					// Delay example: a drop right after a successful connect makes
					// faildConnectCount 1 and waits 10 s; a second drop in a row makes it 2 and
					// waits 3 s.
					if (NConst.isServerAllowReconnect(NClient.lastErrorCode)){
						OneThread.addTaskPostpone(
                            ReconnectTask.getInstance(),
                            (faildConnectCount > 1 ? 3000 : 10000)
						);
						setStatus(IS_RECONNECTING);
					}
					else{
						RVSLog.logError(TAG, String.format("no reconnect with code=%d",lastErrorCode));
					}
				}
			}//main cycle
		}
	}//class NThread


	public static String getTimeAliveDelta(){
		// Seconds since the thread last marked itself alive, split into minutes when 60 or more;
		// for example 125 gives "2 min 5 sec".
		long cSec = (int)(System.currentTimeMillis()/1000) - lastAliveTimeSec;
		if(cSec>=60){
			return String.valueOf(cSec/60)+" min "+ String.valueOf(cSec % 60) + " sec";
		} else{
			return String.valueOf(cSec) + " sec";
		}
	}

	/**
	 * Any value outside the known constants comes back as its plain number.
	 */
	public static String getNClientStatusAsStr(int nClientStatus){
		String s = String.valueOf(nClientStatus);
		switch (nClientStatus){
			case IS_WAIT:
				s = "IS_WAIT";
				break;
			case IS_RESTARTING:
				s = "IS_RESTARTING";
				break;
			case IS_DROPPING:
				s = "IS_DROPPING";
				break;
			case IS_RECONNECTING:
				s = "IS_RECONNECTING";
				break;
			case IS_CONNECTING:
				s = "IS_CONNECTING";
				break;
			case IS_CONNECTED:
				s = "IS_CONNECTED";
				break;
			case IS_ONLINE:
				s = "IS_ONLINE";
				break;
		}
		return s;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName()
				+ " "
				+ decription
				;
	}
	/**
	 * Keepalive round trip: writes cmdOK, flushes, and requires cmdOK back, failing the job
	 * through IsCorrectCmd otherwise.
	 */
	private static class OKJob extends NJob {
		@Override
		public void activate(NClient client) throws IOException, NException, InterruptedException {
			client.writer.writeCmd(NConst.cmdOK);
			client.writer.flush();
			IsCorrectCmd(client, client.reader.readCmd(0), NConst.cmdOK);
		}
	}

	/**
	 * Unlike userSetAndValid, this loads the saved user from options into the instance when none
	 * is set, and recreates the instance if it is null, before asking whether login data is
	 * complete.
	 */
	public static boolean registeredUserExists(){
		if(instance==null){

			Log.d(TAG, "!!!registeredUserExists no instance!!!");
			instance = new NClient("main instance");
			NUser newUser = new NUser();
			newUser.loadFromIni(false);
			instance.user = newUser;

		}
		else if(instance.user==null) {

			NUser newUser = new NUser();
			newUser.loadFromIni(false);
			instance.user = newUser;
		}

		return instance.user.enoughDataToLogin();
	}

	public static boolean userSetAndValid(){
		if(instance!=null && instance.user!=null )
		{
			return instance.user.enoughDataToLogin();
		}

		return false;
	}

	/**
	 * Drops the cached user element so getElement resolves it again, and restores the expected
	 * status from DB params, defaulting to online.
	 */
	public void Init(){
		if(user != null)
		{user.userElement = null;}
		strExpectedStatus = DB.PARAMS.get(EXPECTED_STATUS_OPTION, STATUS_ONLINE_AS_STR);
	}



	public static void doSyncDateTimeWithServer(int webDateTime){
		// Only a newer server time replaces the pair, so a stale or repeated packet never moves
		// the server clock back.
		if(webDateTime>lastKnownServerDateTime){
			lastSystemTimeMillis = System.currentTimeMillis();
			lastKnownServerDateTime = webDateTime;
		}
	}

	/**
	 * @return текущее серверное времяю,секунды,не для ответственных дел
	 */
	static public int getCurrentTimeForServer(){
		// Example: server time 1000 arrives, and 5,500 ms later this returns 1000 + 5 = 1005,
		// because the integer division drops the remainder.
		return lastKnownServerDateTime+(int)((System.currentTimeMillis()-lastSystemTimeMillis)/1000);
	}

	/**
	 * Captured right after going online. activate fails with -5 when the user id or server has
	 * changed, or when the saved session or port is 0. Otherwise it sends cmdFastOnline with the
	 * old session id and expects cmdOK.
	 */
	private static class FastGoOnlineJob extends NJob{
		private int rvsid = 0;
		private int lastSession = 0;
		private String lastServer;
		private int lastPort;

		public FastGoOnlineJob(NClient nClient){
			rvsid = nClient.user.rvsID;
			lastSession = nClient.authSessionID;
			// Splits lastConnectedServer "host:port" into host and port; a missing or unparsable
			// port becomes 0, which later blocks the fast resume.
			StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(lastConnectedServer);
			lastServer = sp.cutBefore(":");
			lastPort = sp.cutInt(0);
		}

		@Override public void activate(NClient client) throws IOException, NException, InterruptedException {
			String thisServerStr = lastServer + ":" + String.valueOf(lastPort);
			if(client.user.rvsID != rvsid || !thisServerStr.equals(lastConnectedServer)
			|| lastSession == 0 || lastPort == 0 ){

				this.errorCode = -5;
				return;
			}



			client.writer.writeCmd(NConst.cmdFastOnline);
			client.writer.writeInteger(lastSession);
			client.writer.flush();
			IsCorrectCmd(client, client.reader.readCmd(0), NConst.cmdOK);
		}
	}

	/**
	 * Handshake. It reads the server hello fields and keeps the session id and server time. It
	 * replies with protocol, rvsID and app version, then authenticates with authSecure or authLite
	 * and updates the auth-failed flag from the result.
	 */
	class HelloJob extends NJob{
		public int sessionId = 0;
		public boolean needToGetHelloCmd = false;

		@Override public void activate(NClient client)	throws IOException, NException, InterruptedException
		{
			super.activate(client);

			NUser currentUser = client.user;

			//делаем фирменное рукопожатие
			if (needToGetHelloCmd && !IsCorrectCmd(client, client.reader.readCmd(0), NConst.cmdHello)) {
				return;
			}
			// Five integers arrive in a fixed order. Only the third (session id) and fifth (server
			// time in seconds) are used, but all must be read to stay aligned with the stream.
			client.reader.readInteger();
			client.reader.readInteger();
			client.authSessionID = client.reader.readInteger();
			client.reader.readInteger();
			int currTime = client.reader.readInteger();

			doSyncDateTimeWithServer(currTime);
			int rvsID = currentUser==null ? 0 : currentUser.rvsID;
			
			int newProtocol = rvsID!=0 ? PROTOCOL_SECURE: PROTOCOL_GHTTP;

			client.writer.writeInteger(newProtocol);
			client.writer.writeInteger(rvsID);
			client.writer.writeInteger(RVS.getAppVersion());
			client.writer.flush();
			lastConnectionString = String.format("УСТАНОВЛЕН АКТИВНЫЙ КЛИЕНТ %s web_session_id=%d currTime=%d", lastConnectedServer, client.authSessionID, currTime);
			RVSLog.logWarning(TAG, lastConnectionString);
			if(newProtocol==PROTOCOL_SECURE) authSecure(client);
			else authLite(client);
			// Success clears the server-rejection flag; an auth-required code sets it; other
			// errors leave it unchanged.
			if(errorCode == 0){
				RVS.setUserAuthFailedByServer(false);
			}
			else if( NConst.isServerNeedAuth(errorCode) ){
				RVS.setUserAuthFailedByServer(true);
			}
		}

		
		
		/**
		 * After cmdOK it sends credentials only when a user with a stored password exists. It
		 * writes the password hex XORed with SRK as raw bytes, then SRK's bytes, and marks the
		 * user authorized on cmdOK.
		 */
		private void authLite(NClient client) throws IOException, NException, InterruptedException {
			String SRK = RVS.getSRK();
			NUser currentUser = client.user;
			IsCorrectCmd(client, client.reader.readCmd(0), NConst.cmdOK);
			
			if (currentUser!=null && currentUser.sPwd.length() > 0) {
				String xSPWD = StringEx.HEX.xorHex(currentUser.sPwd, SRK);

				client.writer.write(StringEx.HEX.hexToBytes(xSPWD));

				RVS.logForDevelopment("SPWD", "authlite.srk.len>" + SRK.length());
				RVS.logForDevelopment("SPWD", "authlite.pwd.len>" + xSPWD.length());
				client.writer.write(StringEx.HEX.hexToBytes(SRK));
				
				client.writer.flush();
				if (IsCorrectCmd(client, client.reader.readCmd(0), NConst.cmdOK)) {
					currentUser.setAuthorizedSuccess();
				}
			}
		}
		
		/**
		 * Key exchange. After cmdOK it writes 0 and expects cmdPublicKey with a sized key. It
		 * packs the XORed password, SRK and a new RC4 key into rcvBuf, encrypts that with RSA
		 * under the server key, and sends the length followed by the bytes.
		 */
		private void authSecure(NClient client) throws IOException, NException, InterruptedException {
			String SRK = RVS.getSRK();
			NUser currentUser = client.user;
			//ответ на авторизацию,аналог OKJob
			RVSReader reader = client.reader;
			if (!IsCorrectCmd(client, reader.readCmd(0), NConst.cmdOK)) return;
			client.writer.writeInteger(0);
			client.writer.flush();
			if (!IsCorrectCmd(client, client.reader.readCmd(0), NConst.cmdPublicKey))
				return;
			int len = client.reader.readSize();
			byte[] publicKey = new byte[len];
			client.reader.readFully(publicKey);
			// rcvBuf is reused, so it is cleared first and rewound after writing, so the RSA call
			// reads the packed data from the start.
			rcvBuf.clear();
			rcvBuf.write(StringEx.HEX.hexToBytes(StringEx.HEX.xorHex(currentUser.sPwd, SRK)));
			rcvBuf.write(StringEx.HEX.hexToBytes(SRK));
			byte[] rc4Key = RC4.generateKey();
			rcvBuf.write(rc4Key);
			rcvBuf.setPosition(0);
			boolean encrypted = false;
			try {
				byte[] encrKey = RSA.cryptDataByPublicKey(publicKey, rcvBuf);
				int encryLen = encrKey.length;
				client.writer.writeInteger(encryLen);
				client.writer.write(encrKey);
				client.writer.flush();
				if (IsCorrectCmd(client, client.reader.readCmd(0), NConst.cmdHSK)) {
					client.reader.readInteger();
					// On cmdHSK both directions switch to RC4 with the same key, each with its own
					// object, so every later byte on this socket is enciphered.
					client.reader.cryptObj = new RC4(rc4Key);
					client.writer.cryptObj = new RC4(rc4Key);
					currentUser.setAuthorizedSuccess();
					encrypted = true;
				}
			} catch (NoSuchAlgorithmException e) {
				RVSLog.logError(TAG, "CRYPTO.ERROR.Alg", e);
			} catch (InvalidKeySpecException e) {
				RVSLog.logError(TAG, "CRYPTO.ERROR.Key", e);
			} catch (NoSuchPaddingException e) {
				RVSLog.logError(TAG, "CRYPTO.ERROR.padding", e);
			} catch (InvalidKeyException e) {
				RVSLog.logError(TAG, "CRYPTO.ERROR.InvKey", e);
			} catch (BadPaddingException e) {
				RVSLog.logError(TAG, "CRYPTO.ERROR.bad.padding", e);
			} catch (IllegalBlockSizeException e) {
				RVSLog.logError(TAG, "CRYPTO.ERROR.IBS", e);
			}
			finally {
				// A path that ends without encryption and without an error code gets -15, so the
				// thread breaks instead of going on unencrypted.
				if (!encrypted && errorCode == 0){
					errorCode = -15;
				}
			}
		}


		@Override
		public String toString() {
			return "HelloJob{}"
					+ " session=" + String.valueOf(sessionId)
					;
		}

	}


	/**
	 * Builds a command 2 packet with the int array 44, 0, 0, writes it as one buffer and expects
	 * command 3 back. The thread treats this job as the end of the session.
	 */
	public static class NOfflineAllJob extends NJob{
		@Override public void activate(NClient client) throws IOException,
		InterruptedException, NException {
			super.activate(client);
			RVSBuf buf = new RVSBuf();
			buf.writeCmd(2);
			buf.writeIntArr(44, 0,0);
			client.getWriter().writeBuf(buf, "offline all");
			client.getWriter().flush();
			IsCorrectCmd(client,client.getReader().readCmd(0), (byte) 3);
		}
	}


	/**
	 * Runs the full handshake first and stops on any error. It then sends the URL as sized text
	 * and reads the cmdHTTP answer into rcvBuf.
	 */
	class HTTPGetJob extends HelloJob{
		private String httpUrl;
		public HTTPGetJob(String httUrl){
			this.httpUrl = httUrl;
		}
		@Override public void activate(NClient client) throws IOException, NException, InterruptedException
		{
			super.activate(client);
			if(this.errorCode!=0) return;
			client.writer.writeSizedText(httpUrl);
			client.writer.flush();
			if (!IsCorrectCmd(client, client.reader.readCmd(0), NConst.cmdHTTP)) return;
			client.reader.readSizedBuf(rcvBuf);
		}
	}

	public static void setAppOwnSessionID(){
		if(instance!=null){mainSessionID = instance.authSessionID;}
	}

	public static boolean isAppLive(){
		return instance!=null;
	}

	/**
	 * True when no session has been recorded (0) or the recorded session is this instance's
	 * current one.
	 */
	public static boolean isMainAppCopy() {
		return instance!=null
				&& (
					0 == mainSessionID
					|| mainSessionID == instance.authSessionID
				);
	}

	/**
	 * @return подключен ли экземпляр к серверу
	 */
	public static boolean getIsConnected() {
		// Relies on status ordering, so IS_ONLINE also counts as connected.
		return instance !=null
		&& instance.status >= IS_CONNECTED;
	}

	/**
	 * @return в онлайне/не в онлайне/не здесь
	 */
	public static boolean getIsOnline() {
		return instance !=null
		&& instance.status >= IS_ONLINE;
	}

	//<----------------Работа со статусом публикации на окружение----------------->//
	public static long dndChangeStatusDate = 0;
	public static long userChangeStatusDate = 0;
	public static String strExpectedStatus = STATUS_ONLINE_AS_STR;
	/**
	 * Когда пользователем был выставлен нужный статус
	 */
	public static long currentUserStatusChangedFromMenuDate = 0;
	public static String lastCurrentUserStatusFromMenu = null;
	/**
	 * статус пользователя с сервера
	 */
	public static String lastCurrentUserStatusReceivedFromServer = null;
	/**
	 * дата статуса, полученного с сервера
	 */
	public static long lastCurrentUserStatusReceivedFromServerDate = 0;


	public static void setStrExpectedStatus(String expectedStatus) {
		// Null or an unchanged value is ignored; a real change is stored under
		// EXPECTED_STATUS_OPTION and announced with an event.
		if (expectedStatus != null && !expectedStatus.equals(strExpectedStatus)) {
			strExpectedStatus = expectedStatus;
			DB.PARAMS.store(EXPECTED_STATUS_OPTION, strExpectedStatus);
			RVSHandler.doEvent(RVSHandler.RM_CURRENT_USER_EXPECTED_STATUS_CHANGED);
		}
	}

	/**
	 * отправляет серверу текущий статус пользователя, если клиент в онлайне
	 */
	public static boolean sendCurrentStatusIfOnline(String from){
		// Queues the status rather than sending it. It returns false when there is no user, the
		// client is not online, or addJob rejects a duplicate. Tagging the job with the client
		// lets doJobDone move the client to IS_ONLINE when it succeeds.
		RVSLog.logInfo(TAG, String.format("sendCurrentStatusIfOnline from %s", StringEx.strDef(from, "(null)")));
		NClient client = NClient.getInstance();

		if (null==client || client.getUser()==null) {
			RVSLog.logWarning(TAG, "sendCurrentStatusIfOnline ! no client/user => exit");
			return false;
		}
        if(!NClient.getIsOnline()){
            RVSLog.logWarning(TAG, "sendCurrentStatusIfOnline ! not online => exit");
			return false;
		}

		String status = getStatusForSendToServer();
		RVSLog.logInfo(TAG, String.format("sendCurrentStatusIfOnline: status_for_send=\"%s\"", status));

		NJobOnlineSend job = new NJobOnlineSend();
		job.tagObject = client;
		job.initSendStr(client.user.rvsID, 1, status);
		boolean done = client.addJob(job);
		if (!done) RVSLog.logWarning(TAG, "sendCurrentStatusIfOnline ! no add job");
		return done;
	}

	/**
	 * Looks only at the active network and counts "connecting" as available; any exception, such
	 * as a missing context, gives false.
	 */
	public static boolean checkInnet() {
		Context context = ApplicationCustom.getAppContext();
		try {
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnectedOrConnecting()) {
				return true;
			}
			return false;

		} catch (Exception e) {
			RVSLog.logExceptStackTrace(e);
			return false;
		}
	}

	/**
	 * Replaces the text with the no-network message only while offline; with a network it returns
	 * errorText unchanged.
	 */
	public static String invalidateNetErrorText(String errorText){
		String noInetText = noInetText(" - ");
		if(null != noInetText && noInetText.length()>0) {
			errorText = noInetText;
		}
		return errorText;
	}

	public static String noInetText(String prefix){
		if(!checkInnet()){
			return String.format("%sпроверьте подключение к сети", StringEx.strDef(prefix, ""));
		}
		return "";
	}


	/**
	 * Fails all pending work with one code; 0 is replaced by -8 so waiting jobs never see success.
	 * Session ids are reset. An interrupted job whose done-run count is below 1 goes back to the
	 * front once before the whole queue is failed and cleared.
	 */
	protected void dropAllJob(int lastCorrectErrorCode) {
		int dropCode = lastCorrectErrorCode;
		if(lastCorrectErrorCode!=0) RVSLog.logError(TAG, String.format("dropAllJob with code=%d text=%s", dropCode, NConst.getServerErrorText(dropCode)));
		else {
			RVSLog.logError(TAG, "dropAllJob with code=0 -> set to default !!!");
			dropCode = -8;
		}
		NJob.removeAllFromProcessDoneWaitList();
		//незавершённую активную задачу возвращаем в начало очереди, но только один раз
		synchronized (jobList) {
			authSessionID = 0;
			mainSessionID = 0;

			// Example: a job that threw mid-send has activeJobDoneRunCount 0, so it is requeued
			// and then failed with dropCode like the rest; on the next drop its count is no longer
			// below 1.
			if(NJob.lastActiveJob!=null && NJob.lastActiveJob.activeJobDoneRunCount < 1 && !jobList.contains(NJob.lastActiveJob)){
				jobList.add(0, NJob.lastActiveJob);
				RVSLog.logError(TAG, "dropActiveJob");
			}
			//всё валим
			for (NJob job: jobList) {
				job.setErrorCode(dropCode);
				job.done();
			}
			jobList.clear();
		}
	}


	/**
	 * Known codes map to fixed texts. Other negatives become "unknown error (n)" and positives
	 * become "error n"; for example -7 gives "Неизвестная ошибка (-7)".
	 */
	public static String getAsyncErrorAsStr(int res){
		switch (res) {
			case ERR_ASYNC_NO_INET:
				return "Нет связи с сетью";
			case ERR_ASYNC_EXCEPT_REQ:
				return "Не удалось сделать запрос на сервер";
			case ERR_ASYNC_WRONG_PWD:
				return "Неправильный пароль";
			default: return (res<0)
					? String.format("Неизвестная ошибка (%d)", res)
					: "Ошибка " + String.valueOf(res)
					;
		}
	}



	public NUser getUser() {
		return user;
	}

	/**
	 * Stops the worker first so the new user is not swapped in during a session; null keeps the
	 * current user. The user element cache is cleared.
	 */
	public void stopThreadAndSetUser(NUser newUser){
		stop();
		if(newUser!=null){
			this.user = newUser;
			this.user.userElement = null;
		}
	}

    /**
     * stop() ends the old worker first. If the status is still IS_RESTARTING, the method returns
     * without starting another thread. Otherwise a new NThread starts, and because the status is
     * below IS_CONNECTING it runs the full connect sequence.
     */
    public void restart(String reason){
        stop();
        if (status == IS_RESTARTING) return;
        status = IS_RESTARTING;
        thread = new NThread();
        thread.start();
        RVSHandler.post(RVSHandler.RM_NET_RESTART);
    }
	/**
	 * гарантия соединения с сервером
	 * @param reason причина
	 */
	public void ensureOnline(String reason) {
		RVSLog.logInfo(TAG, "ensureOnline <= "+reason);
		NClient client = NClient.getInstance();
		// Restarts only below IS_CONNECTING, that is while waiting, restarting, dropping or
		// reconnecting.
		if(!(client!=null && client.status>=IS_CONNECTING)){
			restart("ensureOnline <= "+reason);
		}
	}

	/**
	 * Does nothing at IS_WAIT. Otherwise it sets lastErrorCode to -4 and interrupts the worker,
	 * then closes the socket, since a blocking socket read does not react to interrupt. It then
	 * joins the thread; thread is set to null even when join is interrupted.
	 */
	private void stop() {
		synchronized (stopLockObject) {
			if (status <= IS_WAIT)
				return;
			lastErrorCode = -4;
			NThread threadRef = thread;
			if (null != threadRef && threadRef.isAlive() && !threadRef.isInterrupted()) {
				threadRef.interrupt();
				try {
					try {
						if (null != socket && !socket.isClosed())
							socket.close();
					} catch (IOException e) {
						RVSLog.logExceptStackTrace(e);
					}
					threadRef.join();
				} catch (InterruptedException e) {
					RVSLog.logExceptStackTrace(e);
				} finally {
					thread = null;
				}
			}
		}
	}

	/**
	 * An unchanged value posts nothing. Entering IS_ONLINE renews localSessionID. Leaving
	 * IS_ONLINE drops subscriptions and posts event 46, entering it posts 42, and other changes
	 * post 44, each carrying the new and previous status.
	 */
	public void setStatus(int status){
		if(this.status==status) return;
		int prev = this.status;
		this.status = status;
		if(this.status==IS_ONLINE)
			localSessionID = NConst.getIncrementID();
		int evt;
		if(prev==IS_ONLINE) {
			evt = 46;
			//роняем подписку
			MainSubscr.doSubscrDropped();
		} else evt = this.status==IS_ONLINE ? 42 : 44;
		RVSHandler.post(evt, this.status, prev, this);
	}
	public int getAuthSessionID() {
		return authSessionID;
	}

	public RVSReader getReader() {
		return reader;
	}
	public RVSWriter getWriter() {
		return writer;
	}

	/**
	 * A job with a unique id is rejected with -40 when the same id is already registered or is the
	 * running job; otherwise it is registered. Then ICheck duplicates are rejected with -40 too.
	 * An accepted job may take a wakelock and is reported to hard-job progress.
	 */
	public boolean addJob(NJob j){
		if(null==j) return false;
		if (j.getUniqueID() != null) {
			synchronized (NJob.jobsWithUniqueID) {
				if (NJob.jobsWithUniqueID.get(j.getUniqueID()) != null) {
					j.setErrorCode(-40);
					return false;
				}
				if (thread != null && thread.activeJob != null && thread.activeJob.getUniqueID() != null
					&& thread.activeJob.getUniqueID().equals(j.getUniqueID())
					) {
					j.setErrorCode(-40);
					return false;
				}
				NJob.jobsWithUniqueID.put(j.getUniqueID(), j);
			}
		}
		synchronized (jobList) {
			if (!checkAlreadyAdded(j)) {
				jobList.add(j);
				if (j.isWithWakelock()) WakelockController.add(j, null);
				if (j.isHard()) {
					HardJobProgress.jobAddedToPull(j);
				}
				return true;
			} else {
				j.setErrorCode(-40);
				return false;
			}
		}
	}

	/**
	 * Only ICheck jobs are compared, against the running job and then the queue. An exception
	 * while comparing with the running job is ignored. Callers must hold the jobList lock, as
	 * addJob does.
	 */
	public boolean checkAlreadyAdded(NJob job){
		if(!(job instanceof NJob.ICheck)) return false;
		try {
			if(thread!=null && thread.activeJob!=null && thread.activeJob instanceof NJob.ICheck && ((NJob.ICheck)thread.activeJob).getIsEqual(job)) return true;
		} catch (Exception e) {
		}
		for(NJob j : jobList) {
			if(j instanceof NJob.ICheck && ((NJob.ICheck)j).getIsEqual(job)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Puts the job at the front with no duplicate, wakelock or progress handling; it always
	 * returns true.
	 */
	public boolean insertJob(NJob j){
		synchronized (jobList) {
			jobList.add(0, j);
		}
		return true;
	}
	public final static String EXPECTED_STATUS_OPTION = "expected_status";

	/**
	 * имя параметра по которому last_date_status_changed_by_user
	 */
	public final static String LAST_DATE_STATUS_CHANGED_BY_USER_OPTION = "last_date_status_changed_by_user";

	/**
	 * для тестирования
	 */
	public int getSessionIDForTest() {
		return 801247825;
	}

	/**
	 * Login data for one account. It is filled from the server auth answer by load or from the
	 * saved options section by loadFromIni, and written back by storeToIni.
	 */
	public static class NUser{
		public final int USER_WRONG_AUTH = -1;

		public final int USER_UKNOWN = 0;

		public final int USER_DOING_AUTH = 1;

		public final int USER_AUTHORIZED = 2;

		public int getRvsID() {
			return rvsID;
		}

		public String getInnerOrg() {
			return innerOrg;
		}
		public String getRootElementMinitel() {
			return rootElementMinitel;
		}

		public int rvsID = 0;
		public int orgID = 0;
		public String innerOrg = "";
		public String rootElementMinitel = "";
		public String sPwd = "";
		public User userElement = null;

		public static final String INI_SECTION = "last_logged_user";
		public static final String INI_LAST_LOGGED_LOGIN ="login";
		public static final String INI_LAST_LOGGED_SPWD = "spwd";
		public static final String INI_LAST_LOGGED_RVSID = "rvsid";
		public static final String INI_LAST_LOGGED_ORGID = "orgid";
		public static final String INI_LAST_LOGGED_INNER_ORG = "inner_org";
		public static final String INI_LAST_LOGGED_ROOT_ELEMENT_MINITEL = "root_element_minitel";
		public static final String INI_LAST_LOGGED_INNER_ORGID = "inner_orgid";
		public static final String INI_LAST_LOGGED_TIME = "time";
		public static final String INI_LAST_LOGGED_AUTO = "auto";
		public static final String INI_LAST_LOGGED_AUTO_DENIED = "auto_denied";
		public static final String INI_LAST_TOKEN ="last_token";

		public boolean autoLogin = false;
		public boolean autoLoginDenied = false;
		public long lastTimeLogged = 0;
		public String login = "";
		/**
		 * Starts at USER_UKNOWN; the handshake sets USER_AUTHORIZED through setAuthorizedSuccess.
		 */
		public int authorizedState = USER_UKNOWN;
		private String right = "";
		public User getElement(){
			// Resolves the element by rvsID with type 2 on first use; Init and
			// stopThreadAndSetUser clear the cache so it is looked up again.
			if(userElement==null) userElement = (User)Container.ensureElementByID(rvsID, 2);
			return userElement;

		}

		public int getOrgID() {
			return orgID;
		}

		public String getRight() {
			return right;
		}

		public NUser(){
		}

		public void load(Map<String, String> m) {
			rvsID = StringEx.strToInt(m.get("rvsid"));
			orgID = StringEx.strToInt(m.get("gr_id"));
			// The inner org id is corrected with type 4 in the inner community build and type 1
			// otherwise. The root element falls back to innerOrg only in the inner builds;
			// elsewhere it falls back to an empty string.
			int minitelType = MarketAppInfo.isInnerComApp() ? 4 : 1;

            innerOrg = Element.correctMinitelIfPossible(
                    StringEx.strDef(m.get("inner_orgid"), ""),
					minitelType
            );

			String strGroupMinitelFinal = "";
			if(MarketAppInfo.isRVSCenterOneOrg() || MarketAppInfo.isInnerOrgApp() || MarketAppInfo.isInnerComApp()){
				strGroupMinitelFinal = innerOrg;
			}
			rootElementMinitel = StringEx.strDef(m.get("group_minitel"), strGroupMinitelFinal);
			sPwd = StringEx.strDef(m.get("spwd"), "");
			right = StringEx.strDef(m.get("rights"), "");
		}

		public void setDoingAuth(){
			authorizedState = USER_DOING_AUTH;
		}

		public void setAuthorizedSuccess(){
			// Fires RM_USER_AUTHORIZED only on the change into the authorized state, and only for
			// the user that currentUser returns.
			boolean ok = authorizedState!=USER_AUTHORIZED;
			authorizedState = USER_AUTHORIZED;
			if(ok && NClient.currentUserID()==getRvsID()) RVSHandler.post(RVSHandler.RM_USER_AUTHORIZED);
		}

		public void setAuthorizedFailed(){
			authorizedState = USER_WRONG_AUTH;
		}

		/**
		 * Writes auto_denied as false, so saving a user allows automatic login again; the auto
		 * flag itself is not written here.
		 */
		public void storeToIni(){
			GlobalOptionsController.storeOptionStringValue(INI_SECTION, INI_LAST_LOGGED_LOGIN, StringEx.trimStr(login), false);
			GlobalOptionsController.storeOptionStringValue(INI_SECTION, INI_LAST_LOGGED_SPWD, sPwd, false);
			GlobalOptionsController.storeOptionIntValue(INI_SECTION, INI_LAST_LOGGED_RVSID, rvsID, false);
			GlobalOptionsController.storeOptionIntValue(INI_SECTION, INI_LAST_LOGGED_ORGID, orgID, false);
			GlobalOptionsController.storeOptionStringValue(INI_SECTION, INI_LAST_LOGGED_INNER_ORG, innerOrg, false);
			GlobalOptionsController.storeOptionStringValue(INI_SECTION, INI_LAST_LOGGED_ROOT_ELEMENT_MINITEL, rootElementMinitel, false);
			GlobalOptionsController.storeOptionLongValue(INI_SECTION, INI_LAST_LOGGED_TIME, lastTimeLogged, false);
			GlobalOptionsController.storeOptionBooleanValue(INI_SECTION, INI_LAST_LOGGED_AUTO_DENIED, false, false);
		}

		public void removePwdInfo(){
			GlobalOptionsController.storeOptionStringValue(INI_SECTION, INI_LAST_LOGGED_SPWD, "", false);
			BaseActivity.removeAutoLoginPwd();
		}

		public void loadFromIni(boolean blLogToRVSLog){
			login = StringEx.trimStr(GlobalOptionsController.getOptionStringValue(INI_SECTION, INI_LAST_LOGGED_LOGIN, "", false));
			sPwd = GlobalOptionsController.getOptionStringValue(INI_SECTION, INI_LAST_LOGGED_SPWD, "", false);
			rvsID = GlobalOptionsController.getOptionIntValue(INI_SECTION, INI_LAST_LOGGED_RVSID, 0, false);
			orgID = GlobalOptionsController.getOptionIntValue(INI_SECTION, INI_LAST_LOGGED_ORGID, 0, false);
			int minitelType = MarketAppInfo.isInnerComApp() ? 4 : 1;

			innerOrg = Element.correctMinitelIfPossible(
					GlobalOptionsController.getOptionStringValue(INI_SECTION, INI_LAST_LOGGED_INNER_ORG, "", false), minitelType
			);
			// The default root element is innerOrg only in the inner community build; the log line
			// shows only whether a password exists, not its value.
			String defRootElement = MarketAppInfo.isInnerComApp() ? innerOrg : "";
            rootElementMinitel = GlobalOptionsController.getOptionStringValue(INI_SECTION, INI_LAST_LOGGED_ROOT_ELEMENT_MINITEL, defRootElement, false);
			lastTimeLogged = GlobalOptionsController.getOptionLongValue(INI_SECTION, INI_LAST_LOGGED_TIME, 0, false);
			autoLogin = GlobalOptionsController.getOptionBooleanValue(INI_SECTION, INI_LAST_LOGGED_AUTO, false, false);
			autoLoginDenied = GlobalOptionsController.getOptionBooleanValue(INI_SECTION, INI_LAST_LOGGED_AUTO_DENIED, false, false);
			if(blLogToRVSLog) RVSLog.logWarning("ULFI", String.format("l=%s sPwdExists=%s r=%d o=%d inner=%s time=%d aL=%s aLD=%s"
				, login, sPwd.length() > 0 ? "true" : "false", rvsID, orgID, innerOrg, lastTimeLogged, String.valueOf(autoLogin), String.valueOf(autoLoginDenied)));
		}

		public boolean enoughDataToLogin() {
			// A server rejection or a denied auto login blocks login whatever is stored; otherwise
			// a nonzero rvsID and a password are required.
			if(RVS.userAuthFailedByServer()) return false;
			if(autoLoginDenied) return false;
			RVS.logForDevelopment("RELOGIN", String.format("rvsId=%d, sPwdExists=%s", rvsID, String.valueOf(sPwd.length() > 0)));
			return rvsID != 0
					&& sPwd.length() > 0
					;
		}
	};

    public static void setCurrentUserStatusFromServer(String _status, int statusDateOnServer){
        RVSLog.logInfo(TAG, String.format("userStatusFromServer > s=\"%s\" , d=%d", StringEx.strDef(_status, "(null)"), statusDateOnServer));
        lastCurrentUserStatusReceivedFromServer = _status;
        lastCurrentUserStatusReceivedFromServerDate = statusDateOnServer;
    }

	public static void setStatusFromUserInteractionMenuClick(boolean blDnd){
		// The choice is stamped with server time, so getStatusForSendToServer prefers it over
		// older server values, which are cleared here. goOnline returns false when already online,
		// and then the status is queued directly.
		String expectedStatus = blDnd ? STATUS_DND_AS_STR : STATUS_ONLINE_AS_STR;
		currentUserStatusChangedFromMenuDate = getCurrentTimeForServer();
		lastCurrentUserStatusFromMenu = expectedStatus;
		lastCurrentUserStatusReceivedFromServer = null;
		lastCurrentUserStatusReceivedFromServerDate = 0;
		if(getInstance() != null){
			userChangeStatusDate = currentUserStatusChangedFromMenuDate;
			if(blDnd) {
				dndChangeStatusDate = userChangeStatusDate;
			}
		}
		if(!NClient.getInstance().goOnline("user_click dnd=" + String.valueOf(blDnd))) {
			NClient.sendCurrentStatusIfOnline("user_click dnd=" + String.valueOf(blDnd));
		}
    }


	public static boolean canUseInternet(){
		// Example: with the flag false and the telephony network type GPRS it returns true; any
		// other type leaves it false.
		boolean result = NClient.globalCanUseWiFiParam;
		if(!result) {
			Context context = ApplicationCustom.getAppContext();
			if(null != context) {
				TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				if(tm != null && tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_GPRS){
					result = true;
				}
			}
		}
		return result;
	}

    public static String getStatusForSendToServer(){
		String resultStr;
		// A menu choice newer than the last server status wins; otherwise the server status
		// decides. Either way only "dnd" or "online" survives.
		if(
			currentUserStatusChangedFromMenuDate>lastCurrentUserStatusReceivedFromServerDate
			&& lastCurrentUserStatusFromMenu!=null
		){
			resultStr = lastCurrentUserStatusFromMenu.toLowerCase().contains("dnd")
					? "dnd"
					: "online";

		}
		else resultStr = lastCurrentUserStatusReceivedFromServer!=null && lastCurrentUserStatusReceivedFromServer.toLowerCase().contains("dnd")
				? "dnd"
				: "online";

		resultStr = resultStr.toLowerCase();
		// Away example: "dnd" with idlefd 120 becomes "dnd;away;idlefd=120;", while "online" with
		// no idlefd becomes "away;".
		if(AutoAwayController.getAway()){
			long timeForIdleFd = AutoAwayController.getTimeForIdleFd();
			String s = resultStr.replace("online", "");
			if(s.length()>0) s+=";";
			if(timeForIdleFd > 0) resultStr = s + String.format("away;idlefd=%d;", timeForIdleFd);
			else resultStr = s + "away;";
		}
		if(resultStr.toLowerCase().contains("dnd")){
			long moment = 0;
			if(getInstance() != null){
				moment = dndChangeStatusDate;
			}
			// With dndChangeStatusDate 1000 the dnd example grows to
			// "dnd;away;idlefd=120;;d=1000;", and the mobile marker then adds ";mobile;". Plain
			// online ends as "online;mobile;".
			if(moment > 0) {
				resultStr += String.format(";d=%d;", moment);
			}
		}

		if(!resultStr.contains(";mobile;")){
			resultStr += ";mobile;";
		}
		return resultStr;
	}
	/**
	 * Returns true when a connect is starting or already under way, or when the status is IS_WAIT
	 * but the client reports online. It returns false when online, or while dropping or
	 * reconnecting. In that last case a reconnect task is scheduled after 100 ms for
	 * IS_RECONNECTING or 500 ms otherwise, when the last error allows it.
	 */
	public boolean goOnline(String reason){
		RVSLog.logInfo(TAG, String.format("goOnline << %s", StringEx.strDef(reason, "(null)")));
		if(status==IS_WAIT){
			if(!getIsOnline()) restart(String.format("goOnline,wait,not_online - prev_status=%s", getNClientStatusAsStr(status)));
			else RVSLog.logInfo(TAG, "goOnline -> do nothing,online,status=IS_WAIT");

			return true;
		} else if (status==IS_CONNECTED||status==IS_CONNECTING || status==IS_RESTARTING) {
			RVSLog.logInfo(TAG, String.format("goOnline -> do nothing, status=%s", getNClientStatusAsStr(status)));
			return true;

		} else if (status==IS_ONLINE) {
			RVSLog.logInfo(TAG, "goOnline -> do nothing,online");
			return false;

		} else {
			if(NConst.isServerAllowReconnect(lastErrorCode)){
				RVSLog.logInfo(TAG, "goOnline -> addReconnectTask");
				int waitTaskTimeout = status == IS_RECONNECTING
						? 100
						: 500;
				OneThread.addTaskPostpone(ReconnectTask.getInstance(), waitTaskTimeout);
			}
			else{
				RVSLog.logWarning(TAG, String.format("goOnline !!! reconnectNotAllowed code=%d", lastErrorCode));
			}
			return false;
		}
	}



	/**
	 * Удаление всей информации, связанной с паролем. После вызова метода не будет возможности производить авторизацию.
	 */
	public static void removeLastPwdInfo() {
		GlobalOptionsController.storeOptionStringValue(NUser.INI_SECTION, NUser.INI_LAST_LOGGED_SPWD, "", false);
		BaseActivity.removeAutoLoginPwd();
	}

	public static class CheckPwdResult
	{
		public int res;
		public Map<String, String> answerTags;
	}


	/**
	 * Blocking GET on the calling thread. asyncResponseCode is -1 before the request, the HTTP
	 * status after it, and ERR_ASYNC_EXCEPT_REQ after an IOException. The body is returned only
	 * for HTTP 200; every other case returns "", including a null url.
	 */
	public static String asyncGetHttpContent(String url){
		String rslt = "";
		asyncResponseCode = -1;
		if(null!=url) try {
			HttpURLConnection conn = (HttpURLConnection)(new URL(url)).openConnection();
			UrlConnectionUtils.addUserAgentToUrlConnection(conn);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("charset", "utf-8");
			conn.setUseCaches(false);
			asyncResponseCode = conn.getResponseCode();
			if (asyncResponseCode!=HttpURLConnection.HTTP_OK) {
				RVSLog.logError("NAUTH", String.format("responseCode error=%s", "Неправильный код ответа = "+String.valueOf(asyncResponseCode)));
				RVSLog.logHeaders(conn);
			}
			else rslt = StringEx.readStream(conn.getInputStream());
		} catch (IOException e) {
			RVSLog.logExceptStackTrace(e);
			asyncResponseCode = ERR_ASYNC_EXCEPT_REQ;
			RVSLog.logError("NAUTH", String.format("Error %s", "Ошибка отправки - не удалось сделать запрос на сервер"), e);
		}
		return rslt;
	}

	/*
	 * Если сейчас производится процесс авторизации, то параметр user сделает свое дело.
	 */
	public static CheckPwdResult checkPwd(String login, String pwd, String subGroup, NUser user) throws IOException, NException, InterruptedException {
		BaseActivity.userAuthFailedByServer = false;
		CheckPwdResult result = new CheckPwdResult();
		boolean resultOk = false;
		String url = TalvovanUsedWebLinks.getUrlNClientAuth();
		Map<String, String> tags = null;
		String login_trim = StringEx.trimStr(login);
		RVSLog.logWarning(TAG, String.format("checkPwd for %s", login_trim));
		if (MarketAppInfo.isRVSCenterOneOrg()) {
			url = String.format(
                url,
                URLEncoder.encode(RVS.getSRK(), "utf-8"),
                URLEncoder.encode(login_trim, "utf-8"),
                StringEx.HEX.toHexadecimal(StringEx.trimStr(pwd)),
                MarketAppInfo.getArea(),
                String.valueOf(Element.getElIdFromTalvovanMinitel(subGroup))
            );
		}
        else if(MarketAppInfo.isAppWithRootElement()){
			// A sub group whose id is above 0 selects the login action with a minitel parameter;
			// otherwise the action only asks for the list of companies or communities.
			boolean isRootElementMinitelFilled = Element.getElIdFromTalvovanMinitel(subGroup) > 0;
			String additional = isRootElementMinitelFilled ? String.format("&minitel=%s",subGroup)  : "";
			String action = MarketAppInfo.isInnerOrgApp() ? (
					isRootElementMinitelFilled
							? String.format("inner_company_login%s", additional)
							: "get_inner_companies"
			) : MarketAppInfo.isInnerComApp() ? (
					isRootElementMinitelFilled
							? String.format("inner_community_login%s", additional)
							: "get_inner_communities"
			) : MarketAppInfo.isOuterOrgApp() ? (
					isRootElementMinitelFilled
							? String.format("company_login%s", additional)
							: "get_companies"
			) : MarketAppInfo.isOuterComApp() ? (
					isRootElementMinitelFilled
							? String.format("community_login%s", additional)
							: "get_communities"
			) : "";
            url = String.format(
                    url,
                    action,
                    URLEncoder.encode(RVS.getSRK(), "utf-8"),
                    URLEncoder.encode(login_trim, "utf-8"),
                    StringEx.HEX.toHexadecimal(StringEx.trimStr(pwd))
            );
        }
		else{
			String is_first = "";
			// A login never seen before adds is_first=1, and when there are saved numeric ids they
			// are appended, e.g. "&is_first=1&rvs_id=42,7".
			if(userNeedsIsFirst(login_trim)){
				is_first = "&is_first=1";
				String allUserIdsNotNeedFirst = getAllUserIdsNotNeedFirst();
				if(!allUserIdsNotNeedFirst.isEmpty()){
					is_first = "&is_first=1&rvs_id="+allUserIdsNotNeedFirst;
				}
			}
			url = String.format(
					url,
					URLEncoder.encode(RVS.getSRK(), "utf-8"),
					URLEncoder.encode(login_trim, "utf-8"),
					StringEx.HEX.toHexadecimal(StringEx.trimStr(pwd)),
					MarketAppInfo.getArea(),
					is_first
			);
		}
		String auth = asyncGetHttpContent(url);
		if(asyncResponseCode==HttpURLConnection.HTTP_OK)
		{
			RVSLog.logVerbose(TAG, "auth.len="+auth.length());
			// Only the content of the edit element is parsed into tags; a missing status becomes
			// "" and is handled as a failure.
			SimpleXML xml = new SimpleXML(SimpleXML.getTagValue(auth, "edit", ""));
			tags = xml.getAllTags();
			String status = (StringEx.strDef(tags.get("status"),"")).toUpperCase();

			if(status.equals("OK")){
				result.res = 0;
				// Marks both the login and the numeric rvsID as known, so later logins omit
				// is_first.
				storeUserNotNeedFirst(login_trim);
				if(user!=null){
					user.load(tags);
					if (user.rvsID>0) {
						storeUserNotNeedFirst(String.valueOf(user.rvsID));
					}
				}
				resultOk = true;
			}
			else {
				RVSLog.logError(TAG, "auth=" + auth);
				String chooseOrgStatus = MarketAppInfo.isRVSCenterOneOrg() ? "CHOOSE_ORG" : "CHOOSE_GROUP";
				String wrongOrgStatus = MarketAppInfo.isRVSCenterOneOrg() ? "WRONG_ORG" : "WRONG_GROUP";
				String errorOrgNotSpecified = MarketAppInfo.isRVSCenterOneOrg() ? "ERROR_NO_INNER_ORG" : "ERROR_NO_GROUP";
				
				if (status.equals(chooseOrgStatus)) {
					result.res = NClient.CHOOSE_ELEMENT_RES;
					resultOk = true;
				}
				else if (status.equals(wrongOrgStatus)) {
					result.res = NClient.WRONG_CHOOSE_ELEMENT_RES;
					resultOk = true;
				}
				else if (status.equals(errorOrgNotSpecified)) {
					result.res = NClient.NO_ELEMENTS_RES;
					resultOk = true;
				}
			}
			// The server may ask the caller to wait. wait=5 sleeps 6 s, and wait=100 is capped at
			// 60 s, on the calling thread.
			int wtime = StringEx.strToInt(tags.get("wait"), -1);
			if (wtime>0) {
				//ожидание не более 60 секунд
				RVSLog.logInfo(TAG, "cpwd wait");
				OneThread.sleep(Math.min(60, wtime+1)*1000);
			}
			if(!resultOk) result.res = NClient.ERR_ASYNC_WRONG_PWD;
		}
		else if (asyncResponseCode<=0 && !checkInnet()) result.res = NClient.ERR_ASYNC_NO_INET;
		else result.res = asyncResponseCode;
		result.answerTags = tags;
		return result;
	}





	public static ArrayList<String> getServersRandomList(){
		ArrayList<String> serversObject = new ArrayList<String>();
		try{
			Random rand = new Random();
			ArrayList<String> keysList = new ArrayList<String>(servers.keySet());
			int keysCount = keysList.size();
			rand.nextInt(keysCount);
			for(int i = 0; i < keysCount; i++){
				serversObject.add(keysList.get(i));
			}
		}
		catch(Exception ex){
			serversObject.addAll(servers.keySet());
		}
		return serversObject;
	}
	/**
	 * One connect attempt per server. State -1 is pending, 0 failed, 1 connected but silent for 30
	 * s, and 2 connected with data from the server; each change notifies connectStateChanged.
	 */
	private static class ConnectSocketRunnable implements Runnable{
		public RVSReader ownReader;
		public int connectRunnableState;
		public String serAddr;
		public InetAddress addr;
		public Integer serPort;
		public SocketAddress sockaddr;
		public Socket ownSocket;
		public ConnectSocketRunnable(String serAddr, Integer serPort, InetAddress addr, SocketAddress sockaddr){
			this.serAddr = serAddr;
			this.serPort = serPort;
			this.addr = addr;
			this. sockaddr = sockaddr;
			connectRunnableState = -1;
			ownSocket = null;
		}
		public void setConnectRunnableState(int _connectRunnableState){
			connectRunnableState = _connectRunnableState;
			synchronized (NClient.connectStateChanged) {
				NClient.connectStateChanged.notify();
			}
		}
		@Override public void run() {
			try {
                ownSocket = new Socket();
                ownSocket.connect(this.sockaddr);

                if(ownSocket.isConnected()){
                    ownReader = new RVSReader(ownSocket.getInputStream());
					// Polls every 100 ms for up to 30 s for the first bytes from the server before
					// counting the connection as usable.
					long dataTimeOut = System.currentTimeMillis()+30000;
                    boolean noTimeOut = true;
					while(ownReader.available()<=0) {
						Thread.sleep(100);
						if(dataTimeOut< System.currentTimeMillis()){
							noTimeOut = false;
							break;
						}
					}
                    if(noTimeOut){
                        setConnectRunnableState(2);
                    }
                    else{
                        setConnectRunnableState(1);
                    }
                }
                else{
                    setConnectRunnableState(0);
                }
			} catch (Exception e) {
				RVSLog.logError(TAG, e.getMessage());
				setConnectRunnableState(0);
			}
		}
	}


	private static Object connectStateChanged = new Object();
	
	
	
	/**
	 * Closes any previous socket and lets NParallelConnect race the servers. It adopts the
	 * winner's socket, reader and writer and records "host:port"; without a connected socket it
	 * sets ERR_ASYNC_NO_INET and returns false.
	 */
	private boolean connect() throws IOException, NException {
			try { if(socket!=null) {socket.close();} } catch (Exception e) {}
			socket = null;
			
			NParallelConnect connect = new NParallelConnect();
			if(connect.connect(servers)){
				socket = connect.activeThread.ownSocket;
				reader = connect.activeThread.ownReader;
				writer = connect.activeThread.ownWriter;
				lastConnectedServer = String.format("%s:%d", connect.activeThread.serAddr, connect.activeThread.serPort);
			}
	
			if(socket==null || !socket.isConnected()){
				lastErrorCode = ERR_ASYNC_NO_INET;
				RVSLog.logError(TAG, "!!! connect to servers failed !!!");
				return false;
			}
			return socket.isConnected();
	}

	/**
	 * Starts one thread per server with a known port, then waits in 100 ms slices that state
	 * changes cut short. The first runner in list order found in state 2 wins. It returns false
	 * once no runner is pending and none reached state 2.
	 */
	private boolean connect2() throws IOException, NException, InterruptedException {
		if (!checkInnet()) {
			return false;
		}
		List<ConnectSocketRunnable> threadList = new ArrayList<ConnectSocketRunnable>();
		ArrayList<String> serversRandomList = getServersRandomList();
		for (String server : serversRandomList) {
			if (server == null) {
				continue;
			}
			Integer port = servers.get(server);
			if (port == null) {
				continue;
			}
			InetAddress addr = InetAddress.getByName(server);
			SocketAddress sockaddr = new InetSocketAddress(addr, port);

			// по отдельному потоку подключения на каждый сервер
			ConnectSocketRunnable r = new ConnectSocketRunnable(server, port, addr, sockaddr);
			threadList.add(r);
			new Thread(r).start();

		}
		//в этом месте ожидаем результат
		boolean tryWait = true;
		while(tryWait){
			tryWait=false;
			for(ConnectSocketRunnable r:threadList){
				if(r!=null) {
					if(r.connectRunnableState<0){
						tryWait = true;
					}
					else if(r.connectRunnableState == 2){
						lastConnectedServer = r.serAddr + ":" + r.serPort;
						RVSLog.logError(TAG, "connected to server " + lastConnectedServer);
						socket = r.ownSocket;
						reader = r.ownReader;
						OutputStream os = socket.getOutputStream();
						writer = new RVSWriter(os);
						return true;
					}
				}
			}
			if (tryWait) {
				synchronized (connectStateChanged) {
					connectStateChanged.wait(100);
				}

			}

		}
		lastErrorCode = ERR_ASYNC_NO_INET;
		RVSLog.logError(TAG, "!!! connect to servers failed !!!");

		return false;
	}

	/**
	 * Shared by the worker, stop() and connect(); goOnline reads it to decide whether a reconnect
	 * is allowed.
	 */
	public static int lastErrorCode = 0;

	/**
	 * Returned by checkPwd in CheckPwdResult.res when the server asks to choose an element,
	 * rejects the chosen one, or reports none.
	 */
	public static final int CHOOSE_ELEMENT_RES = -620;
	public static final int WRONG_CHOOSE_ELEMENT_RES = -621;
	public static final int NO_ELEMENTS_RES = -622;

	public NClient(String dsc){
		decription = dsc;
	}
	
	/**
	 * обрывает текущее соединение с сервером
	 */
	public static void TryConnectLost() {
			try {
			    Socket s = NClient.getInstance().socket;
			    if(s!=null) s.close();
			    else RVSLog.logError(TAG, "TryConnectLost() no socket");
			    RVSLog.logWarning(TAG, "TryConnectLost() done");
			} catch (IOException e) {
			    RVSLog.logError(TAG, "TryConnectLost()");
			}
	}
	
	public static NClient getInstance() {
		return instance ;
	}
	
	public static void userActivityDetected(){
		// Acts only when the client is offline and has been restarted at least once; then it asks
		// goOnline to reconnect.
		if (instance == null) {
			RVSLog.logInfo(TAG, "userActivityDetected/no_instance");
			return;
		}
		if(getIsOnline()){
			RVSLog.logInfo(TAG, "userActivityDetected/online");
			return;
		}
		else if(!RVS.clientOnceRestarted){
			RVSLog.logInfo(TAG, "userActivityDetected/no_client_restart");
			return;
		}
		else{
			getInstance().goOnline("userActivityDetected");
			return;
		}
	}


	/**
	 * тип системного элемента со списком серверов
	 */
	public static final String SERVERS_SYSTEM_ELEMENT_TYPE = "RVS_SERVERS";

	/**
	 * Expects "Count" plus "name_i" and "port_i" for i from 1. Entries with an empty name or a
	 * port of 0 or less are skipped. If nothing valid remains, the current server list is kept.
	 */
	public static void reloadServersFromDB(){
		//читаем из БД
		Map<String,Integer> tmpServers = new LinkedHashMap<String,Integer>();
		String content = DB.getSystemElementContent(SERVERS_SYSTEM_ELEMENT_TYPE);
		boolean badContent = content.isEmpty();

		if(badContent) {
			RVSLog.logError(TAG, "server element content is empty");
			return;
		}
		Map<String, String> xml = SimpleXML.getSkinValues(content);
		int countServers = StringEx.strToInt(xml.get("Count"), 0);
		String serverField;
		int portField;
		for(int numberSer = 1; numberSer <= countServers; numberSer++) {
			serverField = StringEx.strDef(xml.get("name_"+String.valueOf(numberSer)), "");
			portField = StringEx.strToInt(xml.get("port_"+String.valueOf(numberSer)), 0);

			if(!serverField.isEmpty() && portField > 0){
				tmpServers.put(serverField, portField);
			}
		}
		if(tmpServers.isEmpty()){
			RVSLog.logError(TAG, "no servers info in content="+content);
			return;
		}
		servers.clear();
		servers.putAll(tmpServers);
	}

	
	/**
	 * @return Получить последний rvsID
	 */
	public static int getLastUserId() {
		return GlobalOptionsController.getOptionIntValue(NUser.INI_SECTION, NUser.INI_LAST_LOGGED_RVSID, 0, false);
	}

	/**
	 * @return Получить последний пароль
	 */
	public static String getLastUserSpwd() {
		return GlobalOptionsController.getOptionStringValue(NUser.INI_SECTION, NUser.INI_LAST_LOGGED_SPWD, "", false);
	}

	/**
	 * @return Получить последний innerOrg
	 */
	public static String getLastInnerOrg() {
		return GlobalOptionsController.getOptionStringValue(NUser.INI_SECTION, NUser.INI_LAST_LOGGED_INNER_ORG, "", false);
	}

    /**
     * @return Получить последний rootelementminitel
     */
    public static String getLastRootElementMinitel() {
        return GlobalOptionsController.getOptionStringValue(NUser.INI_SECTION, NUser.INI_LAST_LOGGED_ROOT_ELEMENT_MINITEL, "", false);
    }

    /**
	 * сохраняет последний токен
	 * @param token токен
	 */
	public static void storeLastToken(String token) {
		GlobalOptionsController.storeOptionStringValue(NUser.INI_SECTION, NUser.INI_LAST_TOKEN, token, false);
	}

	/**
	 * Known logins are stored under the AUTH_INI_LAST_USERS section, keyed by the trimmed login;
	 * an empty value, or an empty or null login, means is_first is needed.
	 */
	public static boolean userNeedsIsFirst(String login) {
		return login == null || login.length() == 0
				|| GlobalOptionsController.getOptionStringValue(AUTH_INI_LAST_USERS, StringEx.trimStr(login), "", false).length() == 0;
	}

	public static void storeUserNotNeedFirst(String login) {
		if (login != null && login.length() != 0) {
			GlobalOptionsController.storeOptionStringValue(AUTH_INI_LAST_USERS, StringEx.trimStr(login), "1", false);
		}
	}

	/**
	 * @return через запятую все сохранённые числовые rvsID, которым не нужен is_first
	 */
	public static String getAllUserIdsNotNeedFirst() {
		// Reads the same section as SharedPreferences and keeps only keys whose value is the
		// string "1" and that parse as positive ints, so stored logins are skipped. The order
		// follows getAll, which is unspecified; any failure returns "".
		StringBuilder ids = new StringBuilder();
		try {
			Context context = ApplicationCustom.getAppContext();
			if (context != null) {
				SharedPreferences prefs = context.getSharedPreferences(
						GlobalOptionsController.getValueWithUserRestricted(AUTH_INI_LAST_USERS, false), Context.MODE_PRIVATE);
				if (prefs != null) {
					Map<String, ?> all = prefs.getAll();
					if (all != null) {
						for (Map.Entry<String, ?> entry : all.entrySet()) {
							String key = entry.getKey();
							Object value = entry.getValue();
							if (key != null && value instanceof String && value.equals("1")) {
								String id = StringEx.trimStr(key);
								if (StringEx.strToInt(id, -1) > 0) {
									if (ids.length() > 0) {
										ids.append(",");
									}
									ids.append(id);
								}
							}
						}
					}
				}
			}
			return ids.toString();
		} catch (Exception e) {
			RVSLog.logExceptStackTrace(e);
			return "";
		}
	}

	public static int currentOrgID() {
		return currentUser().getOrgID();
	}

	public static int currentUserID() {
		return currentUser().getRvsID();
	}

	/**
	 * Any exception, including a missing SRK, yields "" instead of propagating.
	 */
	public static String currentUserSPWDForToken() {
		try{
			return SPWDForToken(currentUser().sPwd);
		}
		catch (Exception e){
			return "";
		}
	}

	public static String SPWDForToken(String spwd) {
		try{
			return StringEx.HEX.xorHex(spwd, RVS.getSRK());
		}
		catch (Exception e){
			return "";
		}
	}

	public static String currentUserInnerOrg() {
		return currentUser().getInnerOrg();
	}

	public static int currentUserInnerOrgId() {
		return Element.getElIdFromTalvovanMinitel(currentUser().getInnerOrg());
	}

	/**
	 * @return serID_innerOrgID
	 */
	public static String getCurrentUserInnerOrgInfoForTag(){
		// Formats "serID_numID", e.g. "3_15"; it returns "" when the id cannot be parsed or numID
		// is negative.
		String result = "";
		RVS.ID ids = Element.getIdsFromTalvovanId(currentUser().getInnerOrg());
		if(ids != null){
			int serId = ids.serID;
			int innerOrgId = ids.numID;
			if(innerOrgId >= 0) {
				result = String.format("%d_%d", serId, innerOrgId);
			}
		}
		return result;
	}

	public static String currentUserRootElementMinitel() {
        return currentUser().getRootElementMinitel();
    }

    public static int currentUserRootElementId() {
        return Element.getElIdFromTalvovanMinitel(currentUser().getRootElementMinitel());
    }

	/**
	 * @return serID_rootElementId
	 */
	public static String getCurrentUserRootElementInfoForTag(){
		String result = "";
		RVS.ID ids = Element.getIdsFromTalvovanId(currentUser().getRootElementMinitel());
		if(ids != null){
			int serId = ids.serID;
			int rootElementId = ids.numID;
			if(rootElementId >= 0) {
				result = String.format("%d_%d", serId, rootElementId);
			}
		}
		return result;
	}

	/**
	 * @return serID_specialElementId
	 */
	public static String getCurrentUserSpecialElementInfoForTag(){
		// The inner org is used in the one-org center build and the root element in builds with a
		// root element; other builds return "".
		String result = "";
		RVS.ID specElIds = null;
		if (MarketAppInfo.isRVSCenterOneOrg()) {
			specElIds = Element.getIdsFromTalvovanId(currentUser().getInnerOrg());
		}
		else if(MarketAppInfo.isAppWithRootElement()){
			specElIds = Element.getIdsFromTalvovanId(currentUser().getRootElementMinitel());
		}
		if(specElIds != null){
			int serId = specElIds.serID;
			int specElId = specElIds.numID;
			if(specElId >= 0) {
				result = String.format("%d_%d", serId, specElId);
			}
		}
		return result;
	}

	public static int currentOrLastUserID() {
		// Falls back to the saved rvsID when the current user has id 0.
		int currId = currentUser().getRvsID();
		if (currId == 0) {
			currId = getLastUserId();
		}
		return currId;
	}

	public static String currentOrLastUserSpwd() {
		String spwd = "";
		// Takes the live password only for an rvsID above 0; otherwise it uses the saved one.
		if (currentUser().getRvsID()>0) {
			spwd = currentUser().sPwd;
		} else {
			spwd = getLastUserSpwd();
		}
		return spwd;
	}
	public static String currentOrLastInnerOrg() {
		String innerOrg = currentUserInnerOrg();
		if (StringEx.isStringEmpty(innerOrg)){
			innerOrg = getLastInnerOrg();
		}
		return innerOrg;
	}

	public static int currentOrLastInnerOrgId() {
		return Element.getElIdFromTalvovanMinitel(currentOrLastInnerOrg());
	}

    public static String currentOrLastInnerRootElement() {
        String currentRootEl = currentUserRootElementMinitel();
        if (StringEx.isStringEmpty(currentRootEl)){
            currentRootEl = getLastRootElementMinitel();
        }
        return currentRootEl;
    }

    public static int currentOrLastInnerRootElementId() {
        return Element.getElIdFromTalvovanMinitel(currentOrLastInnerRootElement());
    }


	/**
	 * Never returns null: without a user it returns a shared empty NUser with rvsID 0. The
	 * instance itself must not be null.
	 */
	public static NUser currentUser(){
		NUser currUser = instance.user;
		if(currUser!=null) return currUser;
		else if(defUser==null){
			defUser = new NUser();
		}
		return defUser;
	}

	public static User currentUserElement(){
		return currentUser().getElement();
	}

	public static Element getCurrentUserMainOrgElementNonDef(){
		//Для исключения defOrg
		Element result = null;
		if(MarketAppInfo.isRVSCenterOneOrg()){
			result = InnerOrgElement.getInnerOrgElement();
		}
		else if(MarketAppInfo.isInnerOrgApp()){//InnerComApp не использует
			result = RootAppElement.getRootAppElement();
		}
		else {
			User currentUserEl = currentUserElement();
			if (currentUserEl != null) {
				Element defOrg = currentUserEl.getMainOrg();
				// The User.defOrg placeholder is excluded, so callers get null rather than the
				// default org.
				if (defOrg != User.defOrg) {
					result = defOrg;
				}
			}
		}
		return result;
	}

	public static boolean getIsCurrentUser(Object objUser){
		User curUserEl = currentUserElement();
		// Returns false when no current user element can be resolved.
		return curUserEl==null ? false : curUserEl.equals(objUser);
	}
}
