/*
 * Runs one Runnable on a new thread and, once it returns, posts a second through
 * BaseActivity.safeRunOnUiThread. execute starts nothing when runAsync is null, so runSync never
 * runs alone; runSync is also skipped when activity is null.
 */
package ru.talvovan.saharprom.utils;

import ru.talvovan.saharprom.BaseActivity;

public class CustomAsyncTask {
	public BaseActivity activity;
	public Runnable runSync;
	public Runnable runAsync;

	public CustomAsyncTask(BaseActivity act, Runnable runs, Runnable runa) {
		activity = act;
		runSync = runs;
		runAsync = runa;
	}

	public Runnable getInnerRunnable() {
		return new Runnable() {
			@Override
			public void run() {
				if (runAsync != null) {
					runAsync.run();
				}
				if (null != activity && runSync != null) {
					BaseActivity.safeRunOnUiThread(activity, runSync);
				}
			}
		};
	}

	public void execute() {
		if (this.runAsync != null) {
			new Thread(getInnerRunnable()).start();
		}
	}
}
