/*
 * Runs queued Runnable jobs one at a time on a single background thread that starts on first use,
 * either at once or after a delay. The static add methods put jobs into the shared tasks list
 * under its lock, may record a fire time in taskSchedule, start or restart the thread through
 * checkInited, and notify it. The run loop takes the next due job with getFirstTaskToRun and runs
 * it outside the lock. When no job is due, it waits on the same lock until the earliest fire time.
 * Jobs registered through addJobToWakeLock also keep one shared partial wake lock held until each
 * of them has run.
 */
package ru.talvovan.saharprom.utils;

import android.content.Context;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import ru.talvovan.saharprom.ApplicationCustom;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.RVS;

public class OneThread extends Thread {

	public static String TAG = "ONETHREAD";
	
	private static OneThread instance;

	/**
	 * getFirstTaskToRun writes both on each scan: the earliest future job and the ms left until it
	 * fires, or 0 when nothing is scheduled ahead.
	 */
	private static Runnable waitingJob;
	private static long delayToNextJob;
	
	/**
	 * Among due jobs, this list sets the run order. taskSchedule maps a job to its absolute fire
	 * time in ms, and a job with no entry is due at once. Both are guarded by locking tasks.
	 */
	private static ArrayList<Runnable> tasks = new ArrayList<Runnable>();
	private static HashMap<Runnable, Long> taskSchedule = new HashMap<Runnable, Long>();
	
	public static OneThread getInstance() {
		return instance;
	}

	@Override
	public void run() {
		super.run();
		while (true) {
            if (isInterrupted()) break;
			try {
				Runnable task = null;
				// Selection and waiting share the lock that the add methods notify on, so an add
				// cannot slip in between the scan and the wait and be missed.
				synchronized (tasks) {
					task = getFirstTaskToRun();
					if (task == null) {
						if (delayToNextJob > 0) {
							RVSLog.logVerbose(TAG, "delay for task:" + waitingJob + " ms: " + delayToNextJob);
							// Wakes early when an add method notifies and then rescans, so a new
							// immediate job does not wait out the delay.
							tasks.wait(delayToNextJob);
						} else {
							// With nothing queued, no wake lock should still be held, so one found
							// here is released.
							if (wakeLock != null) {
								RVSLog.logError(TAG, "!!! wakelock error detected - no jobs");
								clearWakelocksIfNeeded();
							}
							
							RVSLog.logVerbose(TAG, "wait for tasks:");
							tasks.wait(150000); // nothing to do - just wait -
												// 2.5 min - if nothing new - be
												// away
						}
					} else {
						// The job is removed before it runs, so run() may re-add it and it will be
						// queued again.
						tasks.remove(task);
					}
				}
				if (task != null) {
					RVSLog.logVerbose(TAG, "run task: " + task);
					
					HardJobProgress.jobStarted(task);	
					// A failing job is logged and the loop goes on, and jobDone is reached either
					// way.
					try {
						task.run();
					} catch (Exception e) {
						RVSLog.logExceptStackTrace(e);
						RVSLog.logError(TAG, "!!! active job except = " + e.getMessage());
					} finally {
						HardJobProgress.jobDone(task);
					}
					
					RVSLog.logVerbose(TAG, "done task: " + task);

					// remove job from wake up list
					synchronized (wakeLockList) {
						wakeLockList.remove(task);
						if (wakeLock != null && wakeLockList.size() == 0) {
							RVSLog.logError(TAG, "take off WakeLock");
							wakeLock.release();
							wakeLock = null;
						}
					}
				}
			} catch (InterruptedException e1) {
				RVSLog.logError(TAG, "STOPPED:", e1);
				clearWakelocksIfNeeded();
				break;
			} catch (Exception e1) {
				RVSLog.logError(TAG, "run:", e1);
			}
		}
    }

    private void clearWakelocksIfNeeded() {
        RVSLog.logError(TAG, "clearWakelocksIfNeeded");
        try {
            if (wakeLock != null) {
                synchronized (wakeLockList) {
                    wakeLockList.clear();
                    wakeLock.release();
                    wakeLock = null;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Must be called while holding the tasks lock. Returns the first job in list order that has no
     * fire time or whose time has passed. Otherwise returns null and stores the earliest future
     * job and its remaining delay. For example, at time 1000 with A due at 1500 and B at 1200, it
     * returns null with waitingJob B and delayToNextJob 200, and an empty list gives a delay of 0.
     */
    private static Runnable getFirstTaskToRun() {
		waitingJob = null;
		Long fireTime = null;
		long currentTime = System.currentTimeMillis();
		long delay = 0;
		for (int counter = 0; counter < tasks.size(); counter++) {
			Runnable r = tasks.get(counter);
			Long currFireTime = taskSchedule.get(r);
			if (currFireTime == null) {
				waitingJob = null;
				return r; // no delay for this job - run now
			}
			if (currFireTime <= currentTime) {
				waitingJob = null;
				return r; // time to fire
			}

			if (fireTime == null || currFireTime < fireTime) {
				fireTime = currFireTime;
				waitingJob = r;
			}
		}
		if (waitingJob != null)
			delay = fireTime - currentTime;
		delayToNextJob = delay;
		return null;
	}

	private OneThread() {
	}

	private static void checkInited() {
		if (instance == null) {
			instance = new OneThread();
			instance.start(); 
		} else if (instance.getState() == Thread.State.TERMINATED) {
            RVSLog.logError(TAG, "Thread TERMINATED. so, run new");
            instance = new OneThread();
            instance.start();
        }
	}

	/**
	 * addTask has already queued one entry, so no second entry is added for the same task.
	 */
	public static void addTaskUniq(Runnable task) {
		addTask(task);
		synchronized (tasks) {
			checkInited();
			if (!tasks.contains(task))
				tasks.add(task);
			tasks.notify();
		}
	}

	public static void addTask(Runnable task) {
		synchronized (tasks) {
			checkInited();
			// Dropping the old entry and fire time makes a previously postponed job due at once
			// and moves it to the end of the list.
			tasks.remove(task);
			taskSchedule.remove(task);
			tasks.add(task);
			tasks.notify();
		}
	}
	
	public static void addHighPriorityTask(Runnable task){
		synchronized (tasks){
			checkInited();
			tasks.remove(task);
			taskSchedule.remove(task);
			// Inserted at index 0, so the scan finds it before any other due job.
			tasks.add(0, task);
			tasks.notify();
		}
	}
 
	public static void addTaskPostpone(Runnable task, int postponeMs) {
		synchronized (tasks) {
			checkInited();
			tasks.remove(task);
			// The fire time is absolute wall-clock ms, and calling again replaces the earlier time
			// rather than adding a second entry.
			taskSchedule.put(task, System.currentTimeMillis() + postponeMs);
			tasks.add(task);
			tasks.notify();
		}
	}
	 
	public static void addTaskPostponeAtTime(Runnable task, int timeS,
			int currentTimeS) {
		// A currentTimeS of 0 means the current time comes from NClient, and the gap in seconds is
		// turned into ms for addTaskPostpone.
		if (currentTimeS == 0)
			currentTimeS = NClient.getCurrentTimeForServer();
		int delta = timeS - currentTimeS;
		if (timeS <= delta) {
			addTask(task);
		} else {
			addTaskPostpone(task, delta * 1000);
		}
	}

	public static void addTaskPostponeAtTimes(Runnable task,
			Collection<Integer> times, int currentTimeS) {
		if (times == null || times.isEmpty())
			return;
		// Picks the smallest time, with 0 meaning none picked yet. For example, times 30, 10 and
		// 20 give base 10, so the job is scheduled once, for the earliest time.
		int base = 0;
		for (Integer time : times) {
			if (base == 0 || base > time)
				base = time;
		}
		addTaskPostponeAtTime(task, base, currentTimeS);
	}

	public static void removeTask(Runnable task) {
		synchronized (tasks) {
			// The loop deletes every duplicate entry.
			while (tasks.remove(task)) {
				taskSchedule.remove(task);
			}
			tasks.notify();
		}
	}

	public static boolean containsTask(Runnable task) {
		if (tasks == null)
			return false;
		synchronized (tasks) {
			return tasks.contains(task);
		}
	}

	private static HashSet<Runnable> wakeLockList = new HashSet<Runnable>();
	private static volatile PowerManager.WakeLock wakeLock;

	public static void addJobToWakeLock(Runnable job, int postponeMs,
			Context context) {
		// The wake lock is shared: while one is held, later jobs only join the set, and the run
		// loop releases it when the set empties.
		checkInited();
		try {
			synchronized (wakeLockList) {
				wakeLockList.add(job);
				if (wakeLock != null) {
					return;
				}
				// Falls back to the application context. If that is also null, the finally block
				// still queues the job but no wake lock is taken.
				if (context == null)
					context = ApplicationCustom.getAppContext();
				if (context != null) {
					PowerManager powerManager = (PowerManager) context
							.getSystemService(Context.POWER_SERVICE);
					if (powerManager != null) {
						try {
							wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
									RVS.getAppWakelock("1thread_wake_lock"));
							wakeLock.acquire();

						} catch (Exception e) {
							wakeLock = null;
						}
					}
				} else {
                    RVSLog.logError(TAG, "!!!! error no context for addJobToWakeLock job="
                            + (job != null ? job.toString() : "(null)"));
                    return;
                }
            }
        } finally {
            // the job is always queued, with the delay capped at 200 ms
            addTaskPostpone(job, postponeMs > 200 ? 200 : postponeMs);
        }
	}

}
