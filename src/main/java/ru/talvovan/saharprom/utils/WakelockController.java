/*
 * Reference-counts holders of one shared partial wake lock. The first object added acquires the
 * lock, adding the same object again does nothing, and removing the last object releases it. Every
 * access to the lock happens inside the set's monitor, so add and remove calls from several
 * threads stay consistent.
 */
package ru.talvovan.saharprom.utils;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashSet;

import ru.talvovan.saharprom.ApplicationCustom;
import ru.talvovan.saharprom.network.RVS;

public class WakelockController
{
    private static final String WakeLockName = "WC_wake_lock";

    // объекты, удерживающие wakelock; он освобождается, когда набор опустеет
    private static HashSet<Object> wakeLockList = new HashSet<Object>();

    private static volatile PowerManager.WakeLock wakeLock = null;

    private static void ensureWakelock(Context context)
        {
            if( wakeLock == null )
				{
					// Falls back to the application context; if that is also missing, no lock is
					// taken, and the next new holder tries again.
					if( context == null )
						context = ApplicationCustom.getAppContext();

					if( context == null )
						return;
					
					PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

					if( pm != null )
						{
							wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, RVS.getAppWakelock(WakeLockName));
							// Acquired with no timeout, so it is held until removeWakeLock
							// releases it.
							wakeLock.acquire();
						}
				}
        }

    private static void removeWakeLock()
        {
            if( wakeLock != null )
                {
                    wakeLock.release();
                    // Cleared so a later add creates a fresh lock.
                    wakeLock = null;
                }
        }

    public static void add(Object obj, Context context)
        {
            if( obj == null )
                return;
				
			synchronized(wakeLockList)
				{
					if( wakeLockList.add(obj) )
						{

							ensureWakelock(context);
						}
				}
        }

    public static void remove(Object obj)
        {
            if( obj == null )
                return;
            
			synchronized(wakeLockList)
				{
					if( wakeLockList.remove(obj) )
						{
							// The lock is released only when the set becomes empty, so holders
							// that remain keep it held.
							if( wakeLockList.size() <= 0 )
								removeWakeLock();
						}
				}
        }



}
