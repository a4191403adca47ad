/*
 * A process-wide thread pool whose executeTaskUnique skips a Runnable that is already waiting in
 * the queue. The Runnable enters runnablesToExecute when submitted and leaves it in beforeExecute,
 * as a worker starts it, so duplicates are dropped only while queued. Once it has started, the
 * same Runnable can be queued again. The instance is created on the first
 * getRVSMultiThreadExecutor call.
 */
package ru.talvovan.saharprom.utils;

import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RVSMultiThreadExecutor extends ThreadPoolExecutor {

	private HashSet<Runnable> runnablesToExecute = new HashSet<>();
	private static RVSMultiThreadExecutor instance;

	private RVSMultiThreadExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	private RVSMultiThreadExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
	}

	private RVSMultiThreadExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
	}

	private RVSMultiThreadExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory, RejectedExecutionHandler handler) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
	}

	public static RVSMultiThreadExecutor getRVSMultiThreadExecutor() {
		if(instance == null) {
			TimeUnit unit = TimeUnit.MINUTES;
			int countThread = 4;
			try {
				countThread  = Runtime.getRuntime ().availableProcessors ();
			}
			catch (Exception e) {
			}
			// Core and maximum size are equal and the LinkedBlockingQueue is unbounded, so the
			// pool stays at countThread threads and extra tasks wait in the queue. The 10-minute
			// keep-alive only affects threads beyond the core size.
			instance = new RVSMultiThreadExecutor(countThread, countThread, 10, unit, new LinkedBlockingQueue<Runnable>());
		}
		return instance;
	}

	/**
	 * Duplicates are judged by the Runnable's equals and hashCode, and a null Runnable is ignored.
	 */
	public void executeTaskUnique(Runnable runnable) {
		if(runnable == null) return;
		synchronized (runnablesToExecute) {
			if (runnablesToExecute.contains(runnable)) {
				return;
			}
			runnablesToExecute.add(runnable);
		}
		execute(runnable);
	}

	@Override
	protected void beforeExecute(Thread thread, Runnable runnable) {
		super.beforeExecute(thread, runnable);
		if(runnable == null) return;
		synchronized (runnablesToExecute) {
			runnablesToExecute.remove(runnable);
		}
	}
}
