/*
 * Uncaught-exception handler that stores a crash log made of the throwable's text plus its stack
 * trace from RVSLog. It then passes the exception on to the default handler that was in place when
 * this object was built.
 */
package ru.talvovan.saharprom.utils;

import android.content.Context;

public class ThreadExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Read at construction, before this object can be installed, so it holds the previous default
     * handler.
     */
    Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();

    private Context appContext;

    public ThreadExceptionHandler(Context c) {
        appContext=c;
    }

    @Override
    public void uncaughtException(final Thread t, final Throwable e) {
        String stackTrace = "null throwable";
        if (e!=null) stackTrace = e.toString();

        if (e!=null) {
            try {
                stackTrace += RVSLog.getExceptionStackTrace(e);
            } catch (final Exception e2) {
                // Don't let the exception throw our Exception too.
            }
        }
        // Stored even when building the stack trace failed, using the text gathered so far.
        RVSLog.storeCrashLog(appContext, stackTrace);
        if (oldHandler != null) oldHandler.uncaughtException(t, e);
    }
}
