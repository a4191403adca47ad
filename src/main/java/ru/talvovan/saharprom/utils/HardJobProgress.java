/*
 * Tracks whether any long-running job is in progress and reports changes through RVSHandler
 * messages. Callers register jobs with jobStarted and remove them with jobDone on a shared list of
 * soft references. A single worker thread, created or restarted on demand by checkInited, watches
 * that list and marks work as running only after a job has stayed listed past a short delay. Modal
 * jobs and per-fragment modal jobs are counted separately in static fields, without the worker
 * thread, and post their own state messages.
 */
package ru.talvovan.saharprom.utils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import ru.talvovan.saharprom.network.NJob;

/**
 * Прогресс "долгой" работы, даже если дёргается много раз из разных мест
 */

public class HardJobProgress extends Thread {
	public static String TAG = "HARD";

	/**
	 * Written by the worker thread and by the caller of longJobStarted, and read from other
	 * threads, hence volatile.
	 */
	public static volatile boolean isAnyHardJobRunning = false;
	public static String activeHardJobTitle = "";

	private static HardJobProgress instance;
	private static final int defStartHardJobDelay = 400; // mc

	/**
	 * Soft references let a job object be garbage-collected without a jobDone call; jobDone purges
	 * the cleared entries. This list is also the monitor the worker waits on and the job methods
	 * notify.
	 */
	private static ArrayList<SoftReference<Object>> tasks = new ArrayList<>();

	public static String modalJobCaption = "";
	private static int modalJobCount = 0;
	private static int modalJobCancelCount=0;
	private static Runnable modalJobCancelRunnable=null;

	private static HashSet <String> fragmentTasks=new HashSet<>();
	private static int fragmentModalJobCount=0;

	public static HardJobProgress getInstance() {
		return instance;
	}

	private static void setAnyHardJobRunning(boolean anyHardJobRunning) {
		// Posts only on a real change, so repeated calls with the same value send nothing. Going
		// idle also clears the title.
		if (isAnyHardJobRunning==anyHardJobRunning) return;
		isAnyHardJobRunning = anyHardJobRunning;
		if (!isAnyHardJobRunning) {
			activeHardJobTitle = "";
		}

		RVSLog.logInfo("HARDJOB", String.format("title=%s exist=%s", activeHardJobTitle, String.valueOf(isAnyHardJobRunning)));

		// 18 - обновление состояния долгой работы
		RVSHandler.post(RVSHandler.RM_HARD_JOB_STATE, isAnyHardJobRunning ? 1 : 0, 0, null);
	}

	// выполнение потока
	@Override
	public void run() {
		super.run();

		while (!isInterrupted()) {
			try {
				SoftReference<Object> task = null;
				synchronized (tasks) {
					if (tasks.size() == 0) {
						RVSLog.logVerbose(TAG, "wait for tasks:");
						// нет активных задач
						setAnyHardJobRunning(false);
						// Blocks for up to 150 s, or until jobStarted or jobDone notifies.
						tasks.wait(150000); // ждем задач

					} else {
						task = tasks.get(0);
						// A first entry whose object was collected counts as no task, which
						// triggers the purge below.
						if (task != null && task.get() == null) task = null;
					}
				}

				if (task == null) {
					// убрать пустые ссылки из списка
					jobDone(null);

				} else {
					// есть задача, ждем
					sleep(defStartHardJobDelay);

					synchronized (tasks) {
						boolean bHaveTask = (task != null) && tasks.contains(task) && (task.get() != null);
						if (bHaveTask) {
							activeHardJobTitle = getActiveHardJobTitle(task.get());
						}
						setAnyHardJobRunning(bHaveTask);
						// Re-checks at least every 1.2 s, or sooner when notified, so the title
						// follows the current first task.
						tasks.wait(1200);
					}
				}

			} catch (java.lang.InterruptedException e) {
				RVSLog.logError(TAG, "STOPPED:", e);
				// Interruption ends the thread; the next jobStarted finds it TERMINATED and starts
				// a new one.
				break;
			} catch (Exception e) {
				RVSLog.logError(TAG, "run:", e);
			}
		}
	}

	// название активного долгого процесса/задачи
	private static String getActiveHardJobTitle(Object task) {
		if (task==null) return "";

		if (task instanceof NJob) {
			return ((NJob) task).getActiveJobTitle();
		}

		return task.toString();
	}

	private HardJobProgress() {
		super();
	}

	// проверка и init
	private static void checkInited() {
		if (instance == null) {
			instance = new HardJobProgress();
			instance.start();
		} else if (instance.getState() == Thread.State.TERMINATED) {
			RVSLog.logError(TAG, "Thread TERMINATED. so, run new");
			instance = new HardJobProgress();
			instance.start();
		}
	}

	public static void jobAddedToPull(Object task) {
		jobStarted(task);
	}

	// начало долгой "работы из потока"
	public static void jobStarted(Object sender) {
		synchronized (tasks) {
			checkInited();
			tasks.add(new SoftReference<>(sender));
			tasks.notify();
		}
	}

	// начало долгой "работы из главного потока"
	public static void longJobStarted(Object sender) {
		// Sets the state at once from the caller, skipping the worker's 400 ms delay. A null
		// sender sets it to false, and its SoftReference, which holds null, is purged on the
		// worker's next pass.
		setAnyHardJobRunning(sender!=null);
		jobStarted(sender);
	}

	// работа senderReserved закончена; также удаляются пустые ссылки
	public static void jobDone(Object senderReserved) {
		synchronized (tasks) {
			for (Iterator<SoftReference<Object>> itr = tasks.iterator(); itr.hasNext(); ) {
				SoftReference<Object> task = itr.next();
				// Removes every entry for senderReserved, not just one, so a job registered twice
				// is cleared by a single call. A null argument matches only cleared entries.
				if (task == null || task.get() == null || task.get() == senderReserved) {
					itr.remove();
				}
			}
			tasks.notify();
		}
	}

	/**
	 * Показать пользователю, что началась "тяжелая" работа - анимацию ожидания
	 */
	public static void modalJobStarted(String title){
		modalJobStarted(title, null);
	}

	public static void modalJobStarted(String title, Runnable cancelRunnable) {
		// The caption and cancel action are taken from the latest call. E.g. after two starts and
		// one done, the count is 1, no message is posted and the second caption remains.
		modalJobCount++;
		modalJobCaption = title;
		modalJobCancelRunnable = cancelRunnable;

		if(modalJobCaption==null) modalJobCaption="";

		// 19 - обновление состояния модальной работы
		RVSHandler.post(RVSHandler.RM_HARD_MODAL_JOB_STATE, modalJobCount, 0, null);
	}

	public static void modalJobDone() {
		// A count pushed below zero by extra done calls is reset to 0.
		if(--modalJobCount<=0) {
			modalJobCount = 0;
			modalJobCaption = "";
			RVSHandler.post(RVSHandler.RM_HARD_MODAL_JOB_STATE, 0, 0, null);
		}
	}

	public static void modalJobCancel() {
		if (modalJobCancelRunnable!=null){
			modalJobCancelRunnable.run();
			modalJobCancelRunnable=null;
		}
	}
	
	public static boolean anyModalJobRunning() {
		return modalJobCount > 0;
	}

	public static void fragmentModalJobStarted(String fTag){
		// A tag already in the set is ignored, so a duplicate neither counts twice nor posts.
		if(fragmentTasks.add(fTag)){
			fragmentModalJobCount++;
			// 20 - обновление состояния модальной работы фрагмента
			RVSHandler.post(RVSHandler.RM_HARD_FRAGMENT_MODAL_JOB_STATE, 
			0, 0, fTag);
		}
	}

	public static void fragmentModalJobDone(String fTag){
		if(fragmentTasks.remove(fTag)) {
			fragmentModalJobCount--;
			RVSHandler.post(RVSHandler.RM_HARD_FRAGMENT_MODAL_JOB_STATE, 0, 1, fTag);
		}
		
		// Posts the overall finish with a null tag whenever the count is zero, even for a call
		// with an unknown tag.
		if(fragmentModalJobCount<=0){
			fragmentModalJobCount=0;
			RVSHandler.post(RVSHandler.RM_HARD_FRAGMENT_MODAL_JOB_STATE, 0, 1, null);
		}
	}
}
