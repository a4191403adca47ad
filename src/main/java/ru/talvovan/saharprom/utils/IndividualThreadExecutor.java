/*
 * Runs each Runnable on a new thread of its own while keeping one Runnable object from running on
 * two threads at once. A runTask call for a job that is still running only records it in
 * waitingList, and the running thread repeats the job after a 100 ms pause. runTaskWithWakeLock
 * also holds a partial wake lock while any job started through it is unfinished, and doTaskDone
 * releases it when the last one ends. Locks are taken in the order workingList, waitingList,
 * wakeLockList.
 */
package ru.talvovan.saharprom.utils;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashSet;

import ru.talvovan.saharprom.ApplicationCustom;
import ru.talvovan.saharprom.network.RVS;

//запускает runnable в собственном thread если такой thread уже был запущен то текущая работа будет продолжена после его завершения
public class IndividualThreadExecutor {
    /**
     * Jobs that have a live thread; also the lock under which runTask decides whether to start a
     * thread.
     */
    private static HashSet<Runnable> workingList = new HashSet<Runnable>();
  	/**
  	 * Jobs requested again while running; being a set, several requests during one run cause a
  	 * single repeat.
  	 */
  	private static HashSet<Runnable> waitingList = new HashSet<Runnable>();

  	/**
  	 * Wrappers whose threads have not finished; each removes itself in its finally block.
  	 */
  	private static HashSet<ItemRunnable> itemRunnables = new HashSet<ItemRunnable>();
  	
  	public static class ItemRunnable implements Runnable
  	{
  	    private Runnable job;
  	    
  	    public ItemRunnable(Runnable job)
  	    {
  	        this.job= job;
  	    }
  	    
  	    private Thread thread;
  	    
        /**
         * Repeats the job while a new request arrived during the last run; otherwise it leaves
         * workingList under both locks, the same ones runTask takes, so a request cannot slip in
         * between the check and the removal.
         */
        public void run()
        {
            try
            {
                for (;;)
                {
                    job.run();
                    // same lock order as runTask: workingList, then waitingList
                    synchronized (workingList)
                    {
                        synchronized (waitingList)
                        {
                            if (waitingList.contains(job))
                            {
                                RVSLog.logInfo(TAG, "restarting job " + job);
                                waitingList.remove(job);
                            }
                            else
                            {
                                workingList.remove(job);
                                doTaskDone(job);
                                return;
                            }
                        }
                    }

                    Thread.sleep(100);
                }
            }
            catch (Exception ex)
            {
                // A job that throws is not repeated even when a request was waiting: it is dropped
                // from both sets and its share of the wake lock is released.
                RVSLog.logError(TAG, "failed job " + job, ex);
                synchronized (workingList)
                {
                    workingList.remove(job);

                    synchronized (waitingList)
                    {
                        waitingList.remove(job);
                    }
                    doTaskDone(job);
                }
            } finally
            {
                // itemRunnables is a plain HashSet touched from many threads, so it is locked.
                synchronized (itemRunnables)
                {
                    itemRunnables.remove(this);
                }
            }
        }
  	}
  	
  	/**
  	 * The thread is created after leaving the workingList lock, but the job is already marked
  	 * working, so a concurrent call for it goes to waitingList instead of starting a second
  	 * thread.
  	 */
  	public static void runTask(Runnable job)
  	{
        synchronized (workingList)
        {
            if (workingList.contains(job))
            {
                synchronized (waitingList)
                {
                    waitingList.add(job);
                }
                return;
            }
            workingList.add(job);
        }
        ItemRunnable itemJob = new ItemRunnable(job);
        synchronized (itemRunnables)
        {
            itemRunnables.add(itemJob);
        }
        itemJob.thread = new Thread(itemJob);
        itemJob.thread.start();
  	}
  	
  	//работа с WakeLock
  	//=============================================
    private static volatile PowerManager.WakeLock wakeLock;
    /**
     * Base name passed to RVS.getAppWakelock when the wake lock is created.
     */
    private static final String WakeLockNameDef = "IndThread_wake_lock";
    private static HashSet<Runnable> wakeLockList = new HashSet<Runnable>();

    /**
     * Adds the job to wakeLockList and creates and acquires a single wake lock if none is held; if
     * neither the caller nor the application supplies a context, it logs an error and returns
     * without running the job.
     */
    public static void runTaskWithWakeLock(Runnable job, Context context)
    {
        synchronized (wakeLockList)
        {
            wakeLockList.add(job);

            if (wakeLock == null)
            {
            if (context == null)
                context = ApplicationCustom.getAppContext();

            if (context == null)
            {
                RVSLog.logError(TAG, "!!!! error no context for addJobToWakeLock job="+(job!=null?job.toString():"(null)"));
                return;
            }

            PowerManager pManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            if (pManager != null)
            {
                wakeLock = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, RVS.getAppWakelock(WakeLockNameDef));
                wakeLock.acquire();
            }
            }
        }
        runTask(job);
    }

    /**
     * Called for every finished job, including ones started by plain runTask, for which the
     * removal finds nothing; the wake lock is released once no wake-lock job remains.
     */
    private static void doTaskDone(Runnable job)
    {
        synchronized (wakeLockList)
        {
            wakeLockList.remove(job);

            if (wakeLock != null && wakeLockList.size() <= 0)
            {
                RVSLog.logInfo(TAG, "remove wakeLock!");
                wakeLock.release();
                wakeLock = null;
            }
        }
    }	
    
    private static final String TAG= "IndvThrd:";
}
