/*
 * Times named forum-loading actions in a 1024-slot ring of static arrays. startExecution stores
 * the name and the start time and returns the slot, and endExecution called with that slot logs
 * the elapsed milliseconds.
 */
package ru.talvovan.saharprom.utils;

public class ForumsLoadAnalyzer {
    private static ForumsLoadAnalyzer instance = null;
    public static int ARRAY_LENGTH = 1024;

    public static int currPosition = 0;

    public static String[] actionNames = new String[ARRAY_LENGTH];
    public static long[] actionStartTimes = new long[ARRAY_LENGTH];

    public static Object syncObj = new Object();

    public static ForumsLoadAnalyzer getInstance() {
        return instance;
    }

    public static int startExecution(String actionName) {


        // After slot 1023 the position wraps to 0, so the 1025th call reuses slot 0 and overwrites
        // it.
        int result = currPosition;
        currPosition ++;
        if (currPosition > ARRAY_LENGTH - 1) {
            currPosition = 0;
        }

        actionNames[result] = actionName;
        actionStartTimes[result] = System.currentTimeMillis();

        return result;
    }


    public static void endExecution(int position) {
        String logMsg = "";
        try {
            long execDuration = System.currentTimeMillis() - actionStartTimes[position];
            logMsg = String.format("%s -> %d ms", actionNames[position], execDuration);
        }
        finally {
            // Logging happens in finally, so an empty message is logged if the lookup throws.
            RVSLog.logForumsLoadMsg(logMsg);
        }
    }
}
