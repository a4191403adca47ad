/*
 * Runs background jobs on one lazily started, static worker thread. Callers add Runnables either
 * for immediate execution or for a due time; these sit in the tasks list with an optional entry in
 * taskSchedule, and every access happens while holding the tasks monitor. The worker takes the
 * first due task in list order, or else waits until the nearest due time, and any add wakes it to
 * check again. Each job runs outside the lock, between HardJobProgress start and done calls.
 */
package ru.talvovan.saharprom.utils;

import java.util.ArrayList;
import java.util.HashMap;

public class FastThread extends Thread {
    public static String TAG = "FAST_THREAD";

    /**
     * The worker is replaced by checkInited when it is missing or has terminated.
     */
    private static FastThread instance = null;
    private static long delayToNextJob;
    /**
     * Set by getFirstTaskToRun: the earliest not-yet-due task and the ms until it is due. Both are
     * read only for logging and for the wait.
     */
    private static Runnable waitingJob = null;

    public static FastThread getInstance() {
        return instance;
    }

    @Override
    public void run() {
        super.run();
        // Interruption ends the loop; any other exception from a job is logged and the loop
        // continues.
        while (!isInterrupted()) {
            try {
                Runnable job = null;
                // The task is chosen and removed while holding the lock, but run after the lock is
                // released, so a running job can add tasks without deadlock.
                synchronized (tasks) {
                    job = getFirstTaskToRun();
                    if (job == null) {
                        if (delayToNextJob > 0) {
                            RVSLog.logVerbose(TAG,"delay for task:"+waitingJob+" ms: " + delayToNextJob  );
                            tasks.wait(delayToNextJob);
                        } else {
                            RVSLog.logVerbose(TAG, "wait for tasks:");
                            // With nothing scheduled, waits up to 150000 ms unless an add or
                            // remove notifies it.
                            tasks.wait(150000);
                        }
                    } else tasks.remove(job);
                }
                if (job != null) {
                    RVSLog.logVerbose(TAG, "run task: " + job);
                    HardJobProgress.jobStarted(job);
                    try {
                      job.run();
                    }finally {
                      HardJobProgress.jobDone(job);
                    }
                    RVSLog.logVerbose(TAG, "done task: " + job);
                }
            } catch (InterruptedException e) {
                RVSLog.logError(TAG,"STOPPED:", e);
                break;
            } catch (Exception e) {
                RVSLog.logError(TAG,"run:", e);
            }

        }
    }

    /**
     * A task without a due time, or whose time has passed, is returned at once in list order.
     * Otherwise the earliest scheduled task and its remaining delay are recorded, and null is
     * returned.
     */
    private static Runnable getFirstTaskToRun() {
      waitingJob = null;
      long minDt = 0;
      long t = System.currentTimeMillis();
      delayToNextJob = 0;
      for (int i = 0; i < tasks.size(); i++) {
        Runnable task = tasks.get(i);
        Long dt = taskSchedule.get(task);
        if (dt == null || dt <= t) {
          return task;
        }
        if (minDt == 0 || dt < minDt) {
          minDt = dt;
          waitingJob = task;
        }
      }
      if (waitingJob != null) delayToNextJob = minDt - t;
      return null;
    }

    private FastThread() {
    }

    private static ArrayList<Runnable> tasks = new ArrayList<Runnable>();
    private static HashMap<Runnable, Long> taskSchedule = new HashMap<>();

    /**
     * Starts a new worker on first use or after the old one has terminated; it is called under the
     * tasks lock.
     */
    private static void checkInited(){
        if (instance == null) {
            instance = new FastThread();
            instance.start();
        }else if (instance.getState() == Thread.State.TERMINATED){
            RVSLog.logError(TAG,"Thread TERMINATED. so, run new");
            instance = new FastThread();
            instance.start();
        }
    }
    /**
     * addTask has already queued one entry, so no second entry is added for the runnable.
     */
    public static  void addTaskUniq(Runnable obj){
        addTask(obj);
        synchronized (tasks) {
            checkInited();
            if (!tasks.contains(obj))
                tasks.add(obj);
            tasks.notify();
        }
    }
    /**
     * Clears any due time and moves the task to the end of the list, so it runs as soon as the
     * tasks before it are done.
     */
    public static void addTask(Runnable obj) {
        synchronized (tasks) {
            checkInited();
            tasks.remove(obj);
            taskSchedule.remove(obj);
            tasks.add(obj);
            tasks.notify();
        }
    }
    /**
     * Replaces any earlier entry and due time for the same runnable, so a repeated call postpones
     * the task rather than duplicating it.
     */
    public static void addTaskPostpone(Runnable obj, int delayMillis) {
        synchronized (tasks) {
            checkInited();
            tasks.remove(obj);
            taskSchedule.put(obj, delayMillis + System.currentTimeMillis());
            tasks.add(obj);
            tasks.notify();
        }
    }

    /**
     * Removes every copy of the runnable and its due time, then wakes the worker so it recomputes
     * its wait.
     */
    public static void removeTask(Runnable obj) {
        synchronized (tasks) {
            while(tasks.remove(obj)) {
                taskSchedule.remove(obj);
            }
            tasks.notify();
        }
    }
}
