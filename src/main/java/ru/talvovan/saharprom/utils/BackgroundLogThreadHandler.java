/*
 * Lazily creates one lowest-priority HandlerThread and a Handler on its looper for background log
 * work, and reuses both on later calls. Returns null if setup throws; the next call tries again.
 */
package ru.talvovan.saharprom.utils;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import ru.talvovan.saharprom.network.RVS;

public class BackgroundLogThreadHandler {
    private static HandlerThread logToFileThread;
    private static Handler backgroundLogHandler;
    public static Handler getBackgroundLogHandler(){
        try {
            if (backgroundLogHandler == null) {
                if (logToFileThread == null) {
                    logToFileThread = new HandlerThread(FileLogController.class.getSimpleName(),
                            Process.THREAD_PRIORITY_LOWEST);
                    logToFileThread.start();
                }
                // From API 28, createAsync produces a handler whose messages are not held back by
                // synchronization barriers.
                if (RVS.isVersionValid(Build.VERSION_CODES.P)) {
                    backgroundLogHandler = Handler.createAsync(logToFileThread.getLooper());
                }else{
                    backgroundLogHandler = new Handler(logToFileThread.getLooper());
                }
            }
        }catch (Exception exFileLogThread){
            backgroundLogHandler = null;
        }
        return backgroundLogHandler;
    }
}
