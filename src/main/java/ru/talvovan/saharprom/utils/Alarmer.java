/*
 * Keeps a static schedule of runnables, each keyed by an absolute run time in seconds, and drives
 * a single wake-up alarm through the system AlarmManager to run them. addAlarmForRunnable records
 * an entry and narrows the pending interval, and setAlarmAfterInterval arms the alarm with the
 * smallest interval gathered. When the broadcast arrives, onReceive hands executeAllOnTimer to a
 * wake-locked job, which runs the due entries, drops them and re-arms for the earliest one left.
 * beginUpdate and endUpdate bracket a batch so the alarm is set once, at the outermost endUpdate.
 * Once removeAlarmerOnAppEnd sets the canceled flag, no alarm is set or handled.
 */
package ru.talvovan.saharprom.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ru.talvovan.saharprom.ApplicationCustom;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.subscr.MarksSubscriber;

public class Alarmer extends BroadcastReceiver {
	/**
	 * Smallest positive delay in ms collected since the alarm was last set; 0 means nothing is
	 * pending.
	 */
	public static long intervalForAlarm = 0;
	public static int updateCount = 0;

	/**
	 * Absolute run time in seconds per runnable; adding the same runnable again keeps only its
	 * latest time.
	 */
	public static HashMap<Runnable, Integer> shedule = new HashMap<Runnable, Integer>();
	private static Alarmer instance = null;
	public static final String ALARMER_RECEIVER_INTENT_TAG = "alarmer_receiver_intent";
	private static boolean canceled = false;
	public static PendingIntent lastPIntent = null;

	public static int lastTimeRun = 0; // seconds

	public static int nextTimeOfAlarm = 0; // seconds
	
	public static Alarmer getInstance() {
		try {
			// Lazily creates the single receiver and registers it with the application context; on
			// failure the error is logged and the current instance, possibly null, is returned.
			if (instance == null) {
				instance = new Alarmer();
				IntentFilter f = new IntentFilter("alarm");
				ApplicationCustom.getAppContext().registerReceiver(instance, f);
			}
		} catch (Exception e) {
			RVSLog.logExceptStackTrace(e);
			RVSLog.logError("ALARM", "Alarmer.getInstance except", e);
		}
		return instance;
	}
	
	public static void beginUpdate() {
		// Nesting counter; clearing the interval lets the batch collect its own minimum from
		// scratch.
		updateCount++;
		intervalForAlarm = 0;
	}
	
	public static void endUpdate() {
		updateCount--;
		// Only the outermost endUpdate arms the alarm, and resetting to 0 stops an extra endUpdate
		// from leaving the count negative.
		if (updateCount <= 0) {
			setAlarmAfterInterval();
			updateCount = 0;
		}
	}

	public static void updateIntervalForAlarm(long inter) {
		// Keeps the minimum positive value: 5000 then 2000 leaves 2000, and a later 8000 still
		// leaves 2000. Zero or negative values are ignored, so passing 0 never clears a pending
		// interval.
		if (inter > 0) {
			if (intervalForAlarm == 0) {
				intervalForAlarm = inter;
			} else if (inter < intervalForAlarm) {
				intervalForAlarm = inter;
			}
		}
	}

	public static PendingIntent getPendingIntent() {
		// The same explicit intent, request code 0 and FLAG_UPDATE_CURRENT make every call match
		// the previous PendingIntent, so setting a new alarm replaces the earlier one rather than
		// adding another.
		Intent intent = new Intent(ApplicationCustom.getAppContext(), Alarmer.class);
		intent.setAction(ALARMER_RECEIVER_INTENT_TAG);
		PendingIntent pintent = PendingIntent.getBroadcast(
				ApplicationCustom.getAppContext(), 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		return pintent;
	}

	public static void removeAlarmerOnAppEnd() {
		try {
			canceled = true;
			PendingIntent pintent;
			if (lastPIntent == null) {
				pintent = getPendingIntent();
			} else {
				pintent = lastPIntent; //cancel pending intent must be analog of old pending intent (but not like instance!)
			}
			AlarmManager am = (AlarmManager) ApplicationCustom.getAppContext().getSystemService(Context.ALARM_SERVICE);
			am.cancel(pintent);
		} catch (Exception e) {
			RVSLog.logExceptStackTrace(e);
			RVSLog.logError("ALARM", "removeAlarmerOnAppEnd except", e);;
		}
	}

	/**
	 * Returns the earliest key strictly after both lastTimeRun and nextTimeOfAlarm, or 0 if there
	 * is none; with keys {100, 150, 300}, lastTimeRun 120 and nextTimeOfAlarm 140 it returns 150.
	 */
	public static int getNextTimeForRun(Collection<Integer> keys) {
		int nextTimeForRun = 0;
		if (keys != null) {
			int lastAllRunTime = Math.max((int) lastTimeRun, (int) nextTimeOfAlarm);
			
			for (int time : keys) {
				if (time > lastAllRunTime) {
					if (nextTimeForRun == 0) {
						nextTimeForRun = time;
					} else if (time < nextTimeForRun) {
						nextTimeForRun = time;
					}
				}
			}
		}
		return nextTimeForRun;
	}
	
	public static void setAlarmAfterInterval() {
		try {
			if (canceled) {
				return;
			}
			if (intervalForAlarm > 0) {
				// Records the absolute due second so addAlarmForRunnable can tell whether a later
				// entry is already covered by this alarm.
				nextTimeOfAlarm = (int) ((System.currentTimeMillis() + intervalForAlarm) / 1000);
				
				lastPIntent = getPendingIntent();
				AlarmManager am = (AlarmManager) ApplicationCustom.getAppContext().getSystemService(Context.ALARM_SERVICE);
				// From API 23, setAndAllowWhileIdle lets the alarm fire while the device is idle;
				// older versions use plain set.
				if(RVS.isVersionValid(23)) {
					am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
							System.currentTimeMillis() + intervalForAlarm,
							lastPIntent);
				} else {
					am.set(AlarmManager.RTC_WAKEUP,
							System.currentTimeMillis() + intervalForAlarm,
							lastPIntent);
				}
				
				// Cleared so the next batch starts from an empty interval.
				intervalForAlarm = 0;
			}
		} catch (Exception e) {
			RVSLog.logExceptStackTrace(e);
			RVSLog.logError("ALARM", "setAlarmAfterInterval except", e);
		}
	}

	public static void addAlarmForRunnable(Runnable runnable, int time) { //time is absolute, in seconds
		try {
			getInstance();
			
			int currentime = (int) (System.currentTimeMillis() / 1000);
			if (runnable != null && time > 0) {
				// Defaults to 1 second, so an entry whose time has already passed still runs
				// shortly.
				long timeTosetAlarm = 1000; //ms
				if (time > currentime) {
					// When a future alarm is already pending and this entry falls at or after it,
					// 0 is passed, which updateIntervalForAlarm ignores; that alarm's run will
					// re-arm for the entry. With now 1000 and nextTimeOfAlarm 1060, time 1200
					// gives 0, while time 1030 gives 30000 ms.
					if (nextTimeOfAlarm != 0 && nextTimeOfAlarm > currentime && time >= nextTimeOfAlarm) {
						timeTosetAlarm = 0;
					} else {
						timeTosetAlarm = (long) (time - currentime) * 1000; // ms
					}
				}
				
				shedule.put(runnable, time);
				
				updateIntervalForAlarm(timeTosetAlarm);
				// Outside a batch the alarm is set at once; inside a batch, endUpdate sets it.
				if (updateCount <= 0) {
					setAlarmAfterInterval();
				}
			}
		} catch (Exception e) {
			RVSLog.logExceptStackTrace(e);
			RVSLog.logError("ALARM", "addAlarmForRunnable except", e);
		}
	}
	
	public static Runnable executeAllRunnable = null;
	
	public static void executeAllOnTimer(Context context) {
		if (executeAllRunnable == null) {
			executeAllRunnable = new Runnable() {
				@Override
				public void run() {
					beginUpdate();
					try {
						// With nothing scheduled, the run only calls
						// MarksSubscriber.markRemindersReloader.
						if (shedule.isEmpty()) {
							MarksSubscriber.markRemindersReloader.run();
						} else {

							int nextAllRunTime = 0;

							int currentTime = (int) (System.currentTimeMillis() / 1000);

							// Iterates over a copy so a running runnable may change shedule. An
							// entry is due when it is later than lastTimeRun and no later than
							// now.
							for (java.util.Map.Entry<Runnable, Integer> entry : new HashMap<Runnable, Integer>(shedule).entrySet()) {
								int time = entry.getValue();
								if (time > lastTimeRun && time <= currentTime) {
									Runnable runnable = entry.getKey();
									if (runnable != null) {
										runnable.run();
									}
								}
							}

							// Entries at or before currentTime are then removed, and the earliest
							// remaining time is found so the alarm can be re-armed for it.
							lastTimeRun = currentTime;
							Iterator<java.util.Map.Entry<Runnable, Integer>> iterator = shedule.entrySet().iterator(); 
							while (iterator.hasNext()) {
								java.util.Map.Entry<Runnable, Integer> entry = iterator.next();
								int time = entry.getValue();
								if (time <= lastTimeRun) { //delete runs with time already passed this lastruntime time
									iterator.remove();
								} else {
									if (nextAllRunTime == 0) {
										nextAllRunTime = time;
									} else if (time < nextAllRunTime) {
										nextAllRunTime = time;
									}
								}
							}
							// With the next time 1300 and now 1000, this gives 300000 ms;
							// endUpdate in finally then sets the alarm.
							if (nextAllRunTime > 0) {
								updateIntervalForAlarm((long) (nextAllRunTime - currentTime) * 1000);
							}

						}
					} catch (Exception e) {
						RVSLog.logExceptStackTrace(e);
						RVSLog.logError("ALARM", "executeAllRunnable except", e);
					} finally {
						endUpdate();
					}
				}
			};
		}
		
		OneThread.addJobToWakeLock(executeAllRunnable, 0, context);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			// Only the action set by getPendingIntent triggers a run, and none runs after
			// cancellation.
			if (action != null && action.equals(ALARMER_RECEIVER_INTENT_TAG)) {
				RVSLog.logInfo("ALARM", "Alarmer received");
				if (canceled) {
					return;
				}
				executeAllOnTimer(context);
			}
		} catch (Exception e) {
			RVSLog.logExceptStackTrace(e);
			RVSLog.logError("ALARM", "Alarmer.onReceive except", e);
		}
	}
}
