/*
 * Measures named load durations with a static map: startLoading stores the current time under a
 * name, and endLoading logs the elapsed milliseconds and removes the entry.
 */
package ru.talvovan.saharprom.utils;

import java.util.HashMap;

public class LoadTimeLogger {

	private static HashMap<String, Long> loadTimeInfos = new HashMap<String, Long>();
	
	public static void startLoading(String loadType)
	{
		if (loadType==null) return;
		// Starting the same name again overwrites the earlier start time.
		loadTimeInfos.put(loadType, System.currentTimeMillis());
	}
	
	public static void endLoading(String loadType)
	{
		// The time is read first so the interval ends at the call. An end without a matching
		// start, or a second end, logs nothing.
		long currentTime =  System.currentTimeMillis();
		if (loadType==null) return;
		Long startTime = loadTimeInfos.get(loadType);
		if (startTime == null) return;
		RVSLog.logInfo("<-LT->", String.format("%s > %d ms", loadType, (currentTime-startTime)));
		loadTimeInfos.remove(loadType);
	}
	
	public static final String LOADING_CONTACTS = "loading_contacts";
	
	public static void startLoadingContacts()
	{
		startLoading(LOADING_CONTACTS);
	}
	public static void endLoadingContacts()
	{
		endLoading(LOADING_CONTACTS);
	}
}
