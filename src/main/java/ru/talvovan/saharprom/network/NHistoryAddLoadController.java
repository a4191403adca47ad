/*
 * Queues requests for older parts of a user's message history or of a forum channel's history,
 * skips duplicates, and turns each one into a network job once the client and all subscribers are
 * online. A request goes from WAIT to NET_JOB when its job is queued, then to PROCESSING while the
 * server's processing-done notice is awaited, and ends as DONE or ERROR. processDone drops DONE
 * entries and, when nothing is in flight, reports the long job finished to HardJobProgress. Failed
 * requests go back to WAIT when the all-subscribers-online event fires. Every access to the shared
 * request set holds its monitor.
 */
package ru.talvovan.saharprom.network;

import java.util.HashSet;
import java.util.Iterator;

import ru.talvovan.saharprom.subscr.ForumSubscr;
import ru.talvovan.saharprom.subscr.MainSubscr;
import ru.talvovan.saharprom.subscr.MsgSubscr;
import ru.talvovan.saharprom.utils.HardJobProgress;
import ru.talvovan.saharprom.utils.OneThread;
import ru.talvovan.saharprom.utils.RVSHandler;

public class NHistoryAddLoadController {

	private static final int RQ_TYPE_USER_HISTORY = 0;
	private static final int RQ_TYPE_FORUM_HISTORY = 1;
	private static final int RQ_STATE_WAIT = 0;
	private static final int RQ_STATE_NET_JOB = 1;
	private static final int RQ_STATE_PROCESSING = 2;
	private static final int RQ_STATE_DONE = 3;
	private static final int RQ_STATE_ERROR = 9;
	/**
	 * Shared by all callers. Membership uses the equality inherited from RVS.IDDate, since Request
	 * defines none of its own.
	 */
	private static HashSet<Request> requests = new HashSet<>();
	private static NHistoryAddLoadController instance;
	/**
	 * Source of per-job session numbers: the first job gets locNumID 8888, the next 8889, and so
	 * on. Paired with locSerID 19, each number identifies its job in NJob's process-done wait
	 * list.
	 */
	private static int lastSession = 8888;
	static
	{
		// повтор запросов, завершившихся с ошибкой
		RVSHandler.registerEvent(RVSHandler.RM_ALL_SUBSCRIBERS_NOW_ONLINE, new Runnable(){
			// Failed requests are reset to WAIT here and counted with those still waiting, so a
			// single restart picks up both.
			@Override public void run() {
				int remains = 0;
				synchronized (requests)
				{
					for (Request request : requests)
					{
						if (request.state == RQ_STATE_ERROR)
							request.state = RQ_STATE_WAIT;
						if (request.state == RQ_STATE_WAIT) remains++;
					}
				}
				if (remains > 0) startRequesting();
			}
		});
	}
	public static class Request extends RVS.IDDate implements NJob.IEvent
	{
		/**
		 * Only processDone removes entries, and only those in DONE.
		 */
		private int state = RQ_STATE_WAIT;
		private int requestType;
		public Object job;
		public Request(int _serID,int _numID,int _date,int _requestType)
		{
			super(_serID,_numID,_date);
			requestType=_requestType;
			job=null;
		}
		/**
		 * Runs from NJob.doEvent when the job finishes; the identity check against
		 * NJob.lastActiveJob ignores completions of any other job. A successful job that still
		 * needs processing waits in PROCESSING for onEvent, while any other successful job is
		 * completed at once through onEvent.
		 */
		public Runnable onJobDoneRunnable=new Runnable() { @Override public void run() {
			if (NJob.lastActiveJob == job)
			if (NJob.lastActiveJob.errorCode==0)
			{
				if (NJob.lastActiveJob.needProcessing())
					state=RQ_STATE_PROCESSING;
				else
					onEvent(NJob.lastActiveJob);
			} else {
				job = null;
				state = RQ_STATE_ERROR;
				// The failed request keeps no job and stays in the set until the
				// subscribers-online event resets it. The completion check runs 400 ms later
				// through OneThread rather than inside this callback.
				OneThread.addTaskPostpone(processDone,400);
			}
		}};
		/**
		 * Called by NJob.doProcessDoneForJobWith when the server reports processing finished, or
		 * directly from onJobDoneRunnable. A stale job reference is ignored.
		 */
		@Override public void onEvent(NJob job) {
			if (this.job==job)
			{
				state=RQ_STATE_DONE;
				this.job=null;
				OneThread.addTaskPostpone(processDone,400);
			}
		}
	}
	
	private static NHistoryAddLoadController getInstance() { if (instance==null) instance=new NHistoryAddLoadController(); return instance; }
	
	/**
	 * ERROR and WAIT entries stay in the set but are not counted as in flight, so a batch where
	 * some requests failed still ends the progress indicator.
	 */
	private static Runnable processDone=new Runnable() { @Override public void run() {
		//проверка на завершение
		int net_job_count=0;
		synchronized (requests)
		{
			Iterator<Request> iter=requests.iterator();
			while (iter.hasNext())
			{
				Request request=iter.next();
				if (request.state==RQ_STATE_DONE) iter.remove();
				else
					if ((request.state==RQ_STATE_NET_JOB) || (request.state==RQ_STATE_PROCESSING))
						++net_job_count;
			}
		}
		if (net_job_count == 0)
		{
			HardJobProgress.jobDone(getInstance());
		}
	}};
	
	private static void startRequesting()
	{
		// Both checks just return; waiting requests stay queued until the next addRequest or the
		// next subscribers-online event.
		if (!NClient.getIsOnline()) { return; }
		if (!MainSubscr.isAllSubscribersAreOnline()) { return; }
		int new_jobs_count=0;
		synchronized (requests)
		{
			Iterator<Request> iter=requests.iterator();
			while (iter.hasNext())
			{
				Request request=iter.next();
				if (request.state==RQ_STATE_WAIT)
				{
					NJobShortMsgRcv job=createRequestJob(request);
					
					// If the client refuses the job, the request stays in WAIT and is tried again
					// on a later call.
					if (NClient.getInstance().addJob(job))
					{
						++new_jobs_count;
						request.job=job;
						request.state=RQ_STATE_NET_JOB;
					}
				}
			}
		}
		if (new_jobs_count > 0) HardJobProgress.longJobStarted(getInstance());
	}
	
	private static void addRequest(Request request)
	{
		synchronized (requests)
		{
			if (requests.contains(request)) return; //нефиг добавлять повторно
			requests.add(request); //добавили
		}
		startRequesting();
	}
	
	//запрос части истории сообщений пользователя (OneUserPartOfHistory)
	public static void requestMessagesHistory(int userID,int endDate)
	{
		// User requests fix serID at 2 and put the user ID in numID; createRequestJob reads numID
		// and date back out.
		addRequest(new Request(2,userID,endDate, RQ_TYPE_USER_HISTORY));
	}
	
	//запрос части истории канала форума (OneBoardLinePartOfHistory), tag == 1868775
	public static void requestForumsHistory(int forumBoardID,int forumLineID,int endDate)
	{
		// The line ID goes into serID and the board ID into numID, the reverse of the parameter
		// order.
		addRequest(new Request(forumLineID,forumBoardID,endDate, RQ_TYPE_FORUM_HISTORY));
	}
	
	private static NJobShortMsgRcv createRequestJob(Request request)
	{
		// A number is taken on every call, even when neither branch matches and null is returned.
		int session=lastSession++;
		NJobShortMsgRcv job=null;
		if (request.requestType==RQ_TYPE_USER_HISTORY)
		{ //история сообщений пользователя
			job=new NJobShortMsgRcv.OneUserPartOfHistory(request.numID,request.date,40);
			job.setAsyncHandler(MsgSubscr.msgSubscr);
			job.description=String.format("reqMsgHistory %d date=%d",request.numID,request.date);
			job.tag=request.numID;
			job.activeJobTitle=String.format("История пользователя>%d",request.numID);
		} else 
		if (request.requestType==RQ_TYPE_FORUM_HISTORY)
		{ //история канала форума
			job=new NJobShortMsgRcv.OneBoardLinePartOfHistory(104,request.numID,request.serID,request.date,40);
			job.description=String.format("request forum history %d:%d ",request.serID,request.numID);
			job.tag=1868775;
			job.activeJobTitle=String.format("История канала>%d:%d",request.serID,request.numID);
			job.setAsyncHandler(ForumSubscr.lastForums);
		}
		if (job != null)
		{
			// doProcessDoneForJobWith matches jobs by these local IDs. Registering the request as
			// the process-done listener adds the job to that wait list.
			job.locSerID=19;
			job.locNumID=session;
			job.setOnJobDoneRunnable(request.onJobDoneRunnable);
			job.setOnJobProcessDoneEvent(request);
		}
		return job;
	}
	
}
