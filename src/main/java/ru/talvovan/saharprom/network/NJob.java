/*
 * Base for network jobs: activate runs the exchange, and done releases the wakelock and progress
 * flags and publishes an RVSHandler.RM_NJOB_DONE event. doEvent delivers each event through an
 * optional catch-all procedure, then the done runnable, then an async callback, a Handler or the
 * global RVSHandler post. A job that registers a process-done listener sits in a static wait list,
 * keyed by locSerID and locNumID. It leaves that list when doProcessDoneForJobWith fires the
 * listener, or when done sees an error. Group runs its child jobs in sequence inside its own
 * activation, and CIPM holds the six integers that readCIPM takes from the stream.
 */
package ru.talvovan.saharprom.network;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.HardJobProgress;
import ru.talvovan.saharprom.utils.RVSHandler;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.WakelockController;

public class NJob {

	/**
	 * Filled by readCIPM, which reads the six fields in declaration order; errorCode stays at -1
	 * until it is read.
	 */
	public static class CIPM
	{
		public int localSerID = 0;
		public int localNumID = 0;
		public int msgTypeOrDate = 0; // / для сообщения - тип, для чтения с
										// какогото времени - время.
		public int errorCode = -1;
		public int serID = 0;
		public int numID = 0;

		public CIPM() {
			super();
		}

		/**
		 * Compact form logged by readCIPM: fields 1,2,3,0,4,5 give "CIPM(1,2,3,0,4,5".
		 */
		public String getShortInfo() {
			String info = "";
			info += "CIPM(" + localSerID + "," + localNumID + ","
					+ msgTypeOrDate + "," + errorCode + "," + serID + ","
					+ numID;
			return info;
		}

		@Override
		public String toString() {
			return "CIPM{" + "lSerID=" + localSerID + ", lNumID="
					+ localNumID + ", msgTypeOrDate=" + msgTypeOrDate
					+ ", errCode=" + errorCode + ", serID=" + serID
					+ ", numID=" + numID + '}';
		}
	}

	public static class Group extends NJob {
		/**
		 * A positive value adds that many milliseconds of sleep before each child; it is private
		 * and starts at 0.
		 */
		private static int delayForTest = 0;
		private ArrayList<NJob> jobs = new ArrayList<NJob>();
		/**
		 * Incremented once for each child that ends with a nonzero errorCode. Nothing here resets
		 * it, so it counts across every activation of this group.
		 */
		private int errorCount = 0;

		public Group() {
			super();
		}

		public int getErrorCount() {
			return errorCount;
		}

		/**
		 * Null entries in the list count as error-free here.
		 */
		public int getNoErrorCount() {	return jobs.size() - errorCount; }

		public ArrayList<NJob> getJobs() {
			return jobs;
		}
		
		/**
		 * Each child is activated and then done at once, so its done event and listeners fire
		 * before the next child starts. An exception from a child ends the loop. lastActiveJob is
		 * set back to the group after each child because the child's activate overwrote it.
		 */
		@Override public void activate(NClient client) throws IOException, NException, InterruptedException {
			lastActiveGroupJob=this;
			super.activate(client);
			for (int i = 0; i < jobs.size(); i++) {
				if (delayForTest > 0) Thread.sleep(delayForTest);
				NJob job = jobs.get(i);
				if (job != null) {
					job.activate(client);
					job.done();
					if (job.errorCode != 0) errorCount++;
				}
				lastActiveJob=this;
			}
		}

		public void addJob(NJob job) {
			jobs.add(job);
		}

		public void addJob(NJob job,int tag,Object tagObject) {
			if (job==null) return;
			job.tag=tag;
			job.tagObject=tagObject;
			addJob(job);
		}

		/**
		 * tagObject is compared by reference, so an equal but distinct object does not match; the
		 * first matching child wins.
		 */
		public NJob findJobByTag(int tag, Object tagObject) {
			if (jobs == null)
				return null;
			for (NJob job : jobs) {
				if (job == null)
					continue;
				if (job.tag == tag)
				{
					if (job.tagObject == tagObject)
						return job;
				}
			}
			return null;
		}

		/**
		 * Scans from newest to oldest for a successful NJobOnlineSend with command 31 and returns
		 * the value it read into cipm.msgTypeOrDate. If there is no such child, it falls back to
		 * NClient's current time for the server.
		 */
		public int getServerTime() {
			if (jobs != null)
				for (int i = jobs.size() - 1; i >= 0; i--) {
					if ((jobs.get(i).errorCode == 0)
							&& (jobs.get(i) instanceof NJobOnlineSend)) {
						NJobOnlineSend ojs = (NJobOnlineSend) jobs.get(i);
						if (ojs.jobCmd == 31) {
							return ojs.cipm.msgTypeOrDate;
						}
					}
				}
			return NClient.getCurrentTimeForServer();
		}
	}

	public interface IMessage {
		boolean handleMessage(int what, int arg1, int arg2, Object obj);
	}

	public interface ICheck {
		boolean getIsEqual(NJob otherJob);
	}

	public interface IEvent {
		void onEvent(NJob job);
	}
	
	public static final String DEF_INTTAG_NAME = "tag";
	public static final String DEF_TAG_DESCRIPTION = "description";
	public static final String DEF_OBJTAG_NAME = "tagObject";
	public static final String DEF_MODE_ATTACHMENTS = "attachments";
	public static final String DEF_OBJTAG_WAITFORLOCALRIPM = "tagWLR";
	public static final String DEF_TAG_MODE = "job_mode";
	public static NJob lastActiveJob = null;
	public static Group lastActiveGroupJob = null;
	/**
	 * Jobs waiting for the server's process-done notice, guarded by the set's own monitor.
	 */
	private static HashSet<NJob> waitProcessDoneList = new HashSet<NJob>();
	/**
	 * A finishing job's entry is removed in doEvent; uniqueID is set only through the private
	 * setter.
	 */
	static HashMap<String,NJob> jobsWithUniqueID = new HashMap<String,NJob>();

	public static String LOGTAG = "nJob";
	public int errorCode = 0;
	public int trySendCount = 0;
	public int locSerID = 0;
	public int locNumID = 0;
	public ArrayList<Object> tagArray;
	private IMessage allEventsProcedure;
	byte jobCmd = 0;
	protected RVSBuf rcvBuf = new RVSBuf();
	public int tag = 0;
	public long localSession = 0;
	private IEvent onJobProcessDoneEvent;
	private Runnable onJobDoneRunnable;
	private Handler.Callback asyncCallback;
	private boolean isHard=false;
	private boolean withWakelock=false;
	
	public int getErrorCode() { return errorCode; }
	public void addToTagArray(Object obj)
	{
		if (tagArray == null)
			tagArray = new ArrayList<Object>();
		tagArray.add(obj);
	}
	public byte getJobCmd() { return jobCmd; }
	public void setJobCmd(byte _jobCmd) { jobCmd = _jobCmd; }
	public RVSBuf getRcvBuf() { return rcvBuf; }
	
	public boolean isHard() { return isHard; }
	/**
	 * Acts only on a change. Switching off reports the job to HardJobProgress as done, so a later
	 * call from finalize after done does not report again.
	 */
	public void setIsHard(boolean val) { if (isHard==val) return; isHard=val; if (val==false) HardJobProgress.jobDone(this); }
	public boolean isWithWakelock() { return withWakelock; }
	/**
	 * Acts only on a change; switching off removes this job from WakelockController.
	 */
	public void setIsWithWakelock(boolean val) { if (withWakelock==val) return; withWakelock=val; if (val==false) WakelockController.remove(this); }
	public void setErrorCode(int _errorCode) { errorCode=_errorCode; }
	public String getErrorText() { return NConst.getServerErrorText(errorCode); }
	public Handler getCallbackHandler() { return callbackHandler; }
	public void setAllEventsProcedure(IMessage value) {
		allEventsProcedure = value;
	}

	/**
	 * Setting a listener adds the job to the wait list, and clearing it removes the job; repeating
	 * the same value does nothing.
	 */
	public void setOnJobProcessDoneEvent(IEvent val) {
		if (onJobProcessDoneEvent == val)
			return;
		onJobProcessDoneEvent = val;
		synchronized (waitProcessDoneList) {
			if (onJobProcessDoneEvent != null)
				waitProcessDoneList.add(this);
			else
				waitProcessDoneList.remove(this);
		}
	}

	/**
	 * Removes every job that matches both IDs and sweeps out null entries. If several jobs match,
	 * only the last one found gets its listener called, and the listener runs after the list's
	 * monitor is released.
	 */
	public static void doProcessDoneForJobWith(int serID, int numID) {
		NJob workJob = null;
		synchronized (waitProcessDoneList) {
			if (waitProcessDoneList.size() <= 0)
				return;
			Iterator<NJob> iter = waitProcessDoneList.iterator();
			while (iter.hasNext()) {
				NJob job = iter.next();
				if (job == null) {
					iter.remove();
					continue; /* убираем нули */
				}
				if (job.locSerID == serID) {
					if (job.locNumID == numID) {
						iter.remove(); // убираем
						workJob = job;
					}
				}
			}
		}
		if (workJob != null) {
			if (workJob.onJobProcessDoneEvent != null)
				workJob.onJobProcessDoneEvent.onEvent(workJob);
		}
	}

	public static void removeAllFromProcessDoneWaitList() {
		synchronized (waitProcessDoneList) {
			waitProcessDoneList.clear();
		}
	}

	private Handler callbackHandler;

	public void setHandler(Handler _handler) {
		callbackHandler = _handler;
	}
	public void setAsyncHandler(Handler.Callback _callback) {
		asyncCallback = _callback;
	}
	public void setOnJobDoneRunnable(Runnable onJobDoneRunnable) {
		this.onJobDoneRunnable = onJobDoneRunnable;
	}

	public void activate(NClient client) throws IOException, NException, InterruptedException {
		lastActiveJob=this;
	}
	/**
	 * Releases the wakelock and hard-job flags if a job is collected without done having run.
	 */
	@Override protected void finalize() throws Throwable {
		setIsWithWakelock(false); setIsHard(false);
		super.finalize();
	}
	public void done() {
		// A failed job will get no process-done notice, so it leaves the wait list here instead.
		if ((errorCode != 0) && (onJobProcessDoneEvent != null)) {
			synchronized (waitProcessDoneList) {
				waitProcessDoneList.remove(this);
			}
		}
		activeJobDoneRunCount++;
		setIsWithWakelock(false);
		setIsHard(false);
		// The job's errorCode goes out as arg1, so handlers can tell success (0) from failure.
		doEvent(RVSHandler.RM_NJOB_DONE, errorCode, 0, this);
	}

	public void clear() {
		errorCode = 0;
		jobCmd = 0;
		rcvBuf.clear();
	}

	public Object tagObject = null;
	public String description = "";
	public String activeJobTitle=null;
	public int activeJobDoneRunCount=0;
	
	public String getUniqueID() { return uniqueID; }
	
	public void doEvent(int what, int arg1, int arg2, Object obj) {
		// A procedure that returns true consumes the event entirely, which also skips the done
		// runnable and the uniqueID cleanup below.
		if (allEventsProcedure != null)
			if (allEventsProcedure.handleMessage(what, arg1, arg2, obj))
				return;
		if (what==RVSHandler.RM_NJOB_DONE)
		{
			//NJobs with uniqueID realization
			if (onJobDoneRunnable != null) onJobDoneRunnable.run();
			synchronized (jobsWithUniqueID)
			{
				if (uniqueID != null) jobsWithUniqueID.remove(uniqueID);
			}
		}
		// An async callback that returns false lets the event fall through to the global post. A
		// Handler, used only when no async callback is set, always ends delivery.
		if (asyncCallback != null)
		{
			Message m = new Message();
			RVSHandler.initMessage(m, what, arg1, arg2, obj);
			if (asyncCallback.handleMessage(m)) return;
			//return если класс вернул true. если false то переходим на дальнейшие обработки, не схватил
		} else
		if (callbackHandler != null)
		{
			Message m = new Message();
			RVSHandler.initMessage(m, what, arg1, arg2, obj);
			callbackHandler.sendMessage(m);
			return;
		}
		RVSHandler.post(what, arg1, arg2, obj);
	}
	
	private String uniqueID;
	private void setUniqueID(String _uID) { uniqueID=_uID; }

	/**
	 * Returns true when the expected command arrived. For cmdERR it reads the error code and two
	 * parameters, logs them, sends the code back and returns false. Command 3 throws an NException
	 * whose code is kept only in the exception, because a local variable shadows the field. Any
	 * other unexpected command sets errorCode to -1.
	 */
	boolean IsCorrectCmd(NClient client, byte cmd, byte correct_cmd) throws IOException, NException, InterruptedException {
		if (cmd == correct_cmd) { return true; }
		switch (cmd) {
		case NConst.cmdERR: {
			errorCode = client.getReader().readInteger();
			int p1 = client.getReader().readInteger();
			int p2 = client.getReader().readInteger();
			RVSLog.logError("JOB", toString() + " "
					+ String.format("S_ERROR(e=%d,p1=%d,p2=%d,\"%s\")",
					errorCode,p1,p2,NConst.getServerErrorText(errorCode)));
			client.getWriter().writeCmd(NConst.cmdERR);
			client.getWriter().writeInteger(errorCode); // обьясняем серверу
														// насчет
			// ошибки
			client.getWriter().flush();
			return false;
		}
		case 3: {
			int errorCode = client.getReader().readInteger();
			throw new NException(NConst.getServerErrorText(errorCode),
					errorCode);
		}
		case NConst.cmdRIPM: 
		{ // пришло входящее сообщение: обрабатываем его и читаем следующую команду
			NRIPMJob job=new NRIPMJob(false);
			job.activate(client);
			client.insertJob(job);
			// An incoming message is handled and queued on the client, and the next command is
			// then checked in its place. Recursing here lets several incoming messages in a row be
			// consumed before the expected reply.
			return IsCorrectCmd(client, client.getReader().readCmd(0), correct_cmd);
		}
		default:
			errorCode = -1;
			return false;
		}
	}
	
	public void toStringBuilder(StringBuilder info)
	{
		// The description follows the class name with no separator: a OneUserPartOfHistory job
		// described as "reqMsgHistory 5 date=10" prints "{OneUserPartOfHistoryreqMsgHistory 5
		// date=10,}".
		info.append(this.getClass().getSimpleName());
		if (description != null)
			if (!description.isEmpty())
				info.append(description).append(',');
		if (jobCmd != 0) info.append(NConst.cmdToStr(jobCmd)).append(',');
		if (errorCode != 0)
			info.append("error=").append(errorCode).append(',');
	}
	@Override public String toString()
	{
		StringBuilder info = new StringBuilder();
		info.append("{");
		toStringBuilder(info);
		info.append('}');
		return info.toString();
	}
	
	public void readCIPM(NClient client, NJob.CIPM msgJob) throws IOException
	{
		RVSReader r=client.getReader();
		try {
			// The counter is raised for the six reads and lowered in finally, so it stays balanced
			// even when a read throws.
			++r.logLock;
			msgJob.localSerID = r.readInteger();
			msgJob.localNumID = r.readInteger();
			msgJob.msgTypeOrDate = r.readInteger();
			msgJob.errorCode = r.readInteger();
			msgJob.serID = r.readInteger();
			msgJob.numID = r.readInteger();
			r.getClass() ; RVSLog.logVerbose("<i=",msgJob.getShortInfo());
		}finally
		{
			--r.logLock;
		}
	}

	/**
	 * Missing keys give tag 0 and an empty description; tagObject is saved as text but not read
	 * back here.
	 */
	public void loadExtra(HashMap<String,String> data)
	{
		tag = StringEx.strToInt(data.get(DEF_INTTAG_NAME),0);
		description = StringEx.strDef(data.get(DEF_TAG_DESCRIPTION),"");
	}
	public void saveExtra(HashMap<String,String> data)
	{
		// Default values are skipped, so a job with tag 0 and an empty description saves nothing
		// and reloads with the same values.
		if (tag != 0) data.put(DEF_INTTAG_NAME, String.valueOf(tag));
		if (tagObject != null) data.put(DEF_OBJTAG_NAME, tagObject.toString());
		if (!StringEx.strIsEmpty(description)) data.put(DEF_TAG_DESCRIPTION, description);
	}
	
	public String getActiveJobTitle()
	{
		if (activeJobTitle==null) return toString();
		return activeJobTitle;
	}
	/**
	 * Request.onJobDoneRunnable uses this to decide whether to wait for a process-done notice.
	 */
	public boolean needProcessing() { return errorCode==0; }

}
