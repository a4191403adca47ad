/*
 * Keeps a status heartbeat alive through a chain of one-shot AlarmManager alarms, about three
 * minutes apart. getInstance registers the receiver and schedules the first alarm. Each onReceive
 * counts consecutive screen-off ticks and checks whether NClient reported alive within 120
 * seconds. It then runs either sendStatus or RVS.saveInfoAboutAppAlive, and schedules the next
 * alarm. cancelKeepStatusReceiver sets a flag that stops both rescheduling and handling, and
 * cancels the pending alarm. Nothing in the class resets that flag.
 */
package ru.talvovan.saharprom.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

import ru.talvovan.saharprom.ApplicationCustom;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.RVS;

public class BackgroundKeepStatusReceiver extends BroadcastReceiver {
	
	/**
	 * Compared against the seconds elapsed since NClient.lastAliveTimeSec.
	 */
	public static final int NCLIENT_ALIVE_INTERVAL_SEC = 120;//2 м
	/**
	 * 60 * 3 * 1000 = 180000 ms.
	 */
	public static final int KEEP_STATUS_RESTART_INTERVAL_MILLISEC = 60 * 3 * 1000;//3 м
	public static final String KEEP_STATUS_RECEIVER_INTENT_TAG = "keep_status_receiver_intent";
	
	public static final String KEEP_STATUS_INI_SECTION = "keep_status";
	public static final String KEEP_STATUS_INI_LAST_TIME = "last_time";
	public static final String KEEP_STATUS_INI_NO_INTERNET = "no_internet";
	public static final String KEEP_STATUS_INI_LONG_SLEEP_WITHOUT_INTERNET = "long_sleep_without_internet";
	
	/**
	 * Kept so that cancel targets the same PendingIntent; cancel rebuilds an equivalent one when
	 * this is null.
	 */
	public static PendingIntent lastPIntent;
	
	/**
	 * Only set by cancelKeepStatusReceiver; once true, restartKeepStatusReceiver and onReceive
	 * return immediately.
	 */
	private static boolean canceled = false;
	
	/**
	 * Consecutive alarm ticks during which the screen was off; a tick with the screen on resets it
	 * to 0.
	 */
	public static int screenOffCount = 0;
	
	/**
	 * Only the first call registers the receiver, for the "alarm" action, and schedules the first
	 * alarm; later calls return the same instance.
	 */
	public static BackgroundKeepStatusReceiver getInstance() {
		if (instance == null) {
			instance = new BackgroundKeepStatusReceiver();
			screenOffCount = 0;
			RVSLog.logInfo("keeprec","receiver created");
			IntentFilter filter = new IntentFilter("alarm");
			
			ApplicationCustom.getAppContext().registerReceiver(instance, filter);
			restartKeepStatusReceiver();
		}
		return instance;
	}
	
	private static BackgroundKeepStatusReceiver instance = null;
	public BackgroundKeepStatusReceiver(){
	}
	
	/**
	 * Same component, action, request code 0 and FLAG_UPDATE_CURRENT on every call. The result
	 * therefore matches earlier ones, so a new alarm replaces the previous one and cancel can
	 * match it.
	 */
	public static PendingIntent getPendingIntent(){
		Intent i = new Intent(ApplicationCustom.getAppContext(), BackgroundKeepStatusReceiver.class);
		i.setAction(BackgroundKeepStatusReceiver.KEEP_STATUS_RECEIVER_INTENT_TAG);
		
		PendingIntent broadcast = PendingIntent.getBroadcast(ApplicationCustom.getAppContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		
		return broadcast;
	}
	
	public static void restartKeepStatusReceiver() {
		if (canceled)
			return;
		
		
		BackgroundKeepStatusReceiver.lastPIntent = BackgroundKeepStatusReceiver.getPendingIntent();
		
		AlarmManager am = (AlarmManager) ApplicationCustom.getAppContext().getSystemService(Context.ALARM_SERVICE);
		// On API 23 and up, setAndAllowWhileIdle lets the alarm fire in idle mode. Each alarm
		// fires once; the repetition comes from onReceive calling this method again.
		if(RVS.isVersionValid(Build.VERSION_CODES.M))
			am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + (long) BackgroundKeepStatusReceiver.KEEP_STATUS_RESTART_INTERVAL_MILLISEC, BackgroundKeepStatusReceiver.lastPIntent);
		else
			am.set(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + (long) BackgroundKeepStatusReceiver.KEEP_STATUS_RESTART_INTERVAL_MILLISEC, BackgroundKeepStatusReceiver.lastPIntent);

	}
	
	public static void cancelKeepStatusReceiver(){
		canceled = true;
		
		PendingIntent pintent = BackgroundKeepStatusReceiver.lastPIntent;
		if(pintent==null){
			pintent = BackgroundKeepStatusReceiver.getPendingIntent();
		}
		
		AlarmManager am = (AlarmManager) ApplicationCustom.getAppContext().getSystemService(Context.ALARM_SERVICE);
		
		am.cancel(pintent);
	}
	
	/**
	 * Zero means no alive time was recorded. Example: with lastAliveTimeSec at 1000, a current
	 * time of 1100 gives 100 ≤ 120, so alive; 1130 gives 130, so not alive.
	 */
	private boolean NClientAlive() {
		if (NClient.lastAliveTimeSec==0)
			return false;
		long currTimeSec = (int) (System.currentTimeMillis()/1000);
		long timePassSec = currTimeSec - (long) NClient.lastAliveTimeSec;
		if (timePassSec > NCLIENT_ALIVE_INTERVAL_SEC)
			return false;

		return true;
	}
	/**
	 * When the power service is available, creates a partial wake lock named through
	 * RVS.getAppWakelock, and acquires and releases it on a new thread.
	 */
	private void sendStatus(final String fstatus)
	{
		PowerManager powerManager = (PowerManager) ApplicationCustom.getAppContext().getSystemService(Context.POWER_SERVICE);
		if (powerManager!=null)
		{
			final PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, RVS.getAppWakelock("BIMKeepStatusWakelock"));
			Runnable r = new Runnable(){
				public void run()
				{			
					wl.acquire();
					wl.release();			
				}			
			};
			Thread t = new Thread(r);
			t.start();
	
		}
	}
	
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if (action!=null && action.equals(BackgroundKeepStatusReceiver.KEEP_STATUS_RECEIVER_INTENT_TAG)){
			if (canceled)
				return;
			String status = null;
			if (RVS.screenIsOff())
				screenOffCount ++;
			else 
				screenOffCount = 0;
			// From the third consecutive screen-off tick onward, the status becomes "away";
			// otherwise it stays null.
			if (screenOffCount >= 3)
				status = "away";
			
			if (!NClientAlive())
				sendStatus(status);
			else
				RVS.saveInfoAboutAppAlive();
			
			// Scheduling the next alarm here is what keeps the chain going; without it, the alarms
			// stop after this one.
			restartKeepStatusReceiver();
		}
		
	}
	
	
	
	
	

}
