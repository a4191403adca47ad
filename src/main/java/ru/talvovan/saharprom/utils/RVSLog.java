/*
 * Sends every log call to logcat and to FileLogController. Calls that carry a Throwable, and the
 * purpose-specific messages, also add a timestamped line to a small file in the cache logs folder,
 * written on the background log handler when one exists. A shared lock orders these appends
 * against the rename step that hands the warnings and token logs over for upload, so no line lands
 * between the rename and the send. Crash files are written at once. The report helpers gather
 * user, device and subsystem state into report_log.txt, and the send methods start the
 * FileToServerSenderController task that collects these paths.
 */
package ru.talvovan.saharprom.utils;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import ru.talvovan.saharprom.ApplicationCustom;
import ru.talvovan.saharprom.NotificationResponseActivity;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;

/**
 * Static logging facade. Every line goes to logcat and to the rotating app log of
 * FileLogController. Some messages also go to small text logs in the same "logs" cache folder,
 * which FileToServerSenderController picks up: warnings_log.txt (exceptions and warnings),
 * service_log.txt, forums_load_log.txt, token_refresh_log.txt, and the crash_*.txt files.
 */
public class RVSLog {

    private static final String DEF_TAG = "RVS";
    private static final String LOGS_DIR = "logs";

    public static final String WARNINGS_LOG = "warnings_log.txt";
    public static final String WARNINGS_LOG_TO_SEND = "warnings_log_to_send.txt";
    public static final String SERVICE_LOG = "service_log.txt";
    public static final String FORUMS_LOAD_LOG = "forums_load_log.txt";
    public static final String TOKEN_REFRESH_LOG = "token_refresh_log.txt";
    public static final String TOKEN_REFRESH_LOG_TO_SEND = "token_refresh_log_to_send.txt";
    private static final String CRASH_LOG_PREFIX = "crash_";
    private static final String REPORT_FILE = "report_log.txt";
    private static final String DATA_FILE = "data_log.txt";

    /**
     * Every file is written in UTF-8 so the text never depends on the device's default charset.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Appends and renames of the small logs are done under this lock. */
    private static final Object filesLock = new Object();

    // ============================================================ logcat + app log

    private static String tagOf(String tag) {
        // Null or empty tags become RVS for logcat and the small logs, while FileLogController
        // receives the tag exactly as passed.
        return (tag == null || tag.length() == 0) ? DEF_TAG : tag;
    }

    private static String msgOf(String msg) {
        // A null message prints as (null), so logcat and the file lines always get text.
        return msg == null ? "(null)" : msg;
    }

    public static void logError(String tag, String msg) {
        // Every logging method swallows Throwable so that logging never breaks the caller, even
        // when FileLogController or the file system fails.
        try {
            Log.e(tagOf(tag), msgOf(msg));
            FileLogController.logE(tag, msg);
        } catch (Throwable ignored) { }
    }

    public static void logError(String tag, String msg, Throwable e) {
        try {
            Log.e(tagOf(tag), msgOf(msg), e);
            FileLogController.logE(tag, msg, e);
            // Only the variant with a Throwable copies the entry and its stack trace into the
            // warnings log; a plain error stays in logcat and the app log.
            if (e != null) appendToFile(WARNINGS_LOG, "E/" + tagOf(tag) + ": " + msgOf(msg) + StringEx.LINE_BREAK + getExceptionStackTrace(e));
        } catch (Throwable ignored) { }
    }

    public static void logWarning(String tag, String msg) {
        try {
            Log.w(tagOf(tag), msgOf(msg));
            FileLogController.logW(tag, msg);
        } catch (Throwable ignored) { }
    }

    public static void logWarning(String tag, String msg, Throwable e) {
        try {
            Log.w(tagOf(tag), msgOf(msg), e);
            FileLogController.logW(tag, msg, e);
            if (e != null) appendToFile(WARNINGS_LOG, "W/" + tagOf(tag) + ": " + msgOf(msg) + StringEx.LINE_BREAK + getExceptionStackTrace(e));
        } catch (Throwable ignored) { }
    }

    public static void logInfo(String tag, String msg) {
        try {
            Log.i(tagOf(tag), msgOf(msg));
            FileLogController.logI(tag, msg);
        } catch (Throwable ignored) { }
    }

    public static void logVerbose(String tag, String msg) {
        try {
            Log.v(tagOf(tag), msgOf(msg));
            FileLogController.logV(tag, msg);
        } catch (Throwable ignored) { }
    }

    public static void logDebug(String tag, String msg) {
        try {
            Log.d(tagOf(tag), msgOf(msg));
            FileLogController.logD(tag, msg);
        } catch (Throwable ignored) { }
    }

    /** An error with the default tag. */
    public static void error(String msg) {
        logError(DEF_TAG, msg);
    }

    /** The stack trace goes to logcat, the app log and the warnings (exceptions) log. */
    public static void logExceptStackTrace(Throwable e) {
        // A null throwable is reported as an error line instead of reaching printStackTrace.
        if (e == null) {
            logError("EXCEPT", "logExceptStackTrace(null)");
            return;
        }
        try {
            String trace = getExceptionStackTrace(e);
            Log.e("EXCEPT", trace);
            FileLogController.logEStackTrace(e);
            appendToFile(WARNINGS_LOG, "EXCEPT: " + trace);
        } catch (Throwable ignored) { }
    }

    /**
     * Returns an empty string for null, so callers can concatenate the result directly.
     */
    public static String getExceptionStackTrace(Throwable t) {
        if (t == null) return "";
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * Logs the response code, url and header fields of a connection after a failed request. It
     * never throws.
     */
    public static void logHeaders(URLConnection c) {
        if (c == null) {
            logWarning("HEADERS", "connection is null");
            return;
        }
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("url=").append(String.valueOf(c.getURL()));
            if (c instanceof HttpURLConnection) {
                HttpURLConnection hc = (HttpURLConnection) c;
                // The code stays -1 and the message null when getResponseCode throws, so the URL
                // and the header fields are still logged.
                int code = -1;
                String message = null;
                try {
                    code = hc.getResponseCode();
                    message = hc.getResponseMessage();
                } catch (Exception ignored) { }
                sb.append(" code=").append(code).append(' ').append(StringEx.strDef(message, ""));
            }
            Map<String, List<String>> fields = null;
            try {
                fields = c.getHeaderFields();
            } catch (Exception ignored) { }
            if (fields != null) {
                for (Map.Entry<String, List<String>> ent : fields.entrySet()) {
                    // HttpURLConnection stores the status line under a null key, which is shown as
                    // (status).
                    sb.append(StringEx.LINE_BREAK).append(StringEx.strDef(ent.getKey(), "(status)"))
                            .append(": ").append(String.valueOf(ent.getValue()));
                }
            }
            logWarning("HEADERS", sb.toString());
        } catch (Throwable e) {
            // A failure while building the text is reported as a one-line warning, without a stack
            // trace.
            logWarning("HEADERS", "logHeaders failed: " + e);
        }
    }

    // ============================================================ small text logs

    private static File getLogsDir() {
        // Null while no application context is available; every small-log write is then dropped.
        Context ctx = ApplicationCustom.getAppContext();
        if (ctx == null) return null;
        File cache = ctx.getCacheDir();
        if (cache == null) return null;
        File dir = new File(cache, LOGS_DIR);
        // The result of mkdirs is ignored. If it fails, the later FileOutputStream throws and
        // writeLineNow reports the failure to logcat only.
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    private static File getLogFile(String name) {
        File dir = getLogsDir();
        return dir == null ? null : new File(dir, name);
    }

    /**
     * Opens the file in append mode for each line and closes it at once, so no stream is held
     * between calls. Because this runs under filesLock, a rename by getRenamedFilePathIfExists
     * always sees complete lines.
     */
    private static void writeLineNow(String fileName, String line) {
        synchronized (filesLock) {
            File f = getLogFile(fileName);
            if (f == null) return;
            Writer w = null;
            try {
                w = new OutputStreamWriter(new FileOutputStream(f, true), UTF8);
                w.write(StringEx.getFullDateAndTimeFromMillisAsStr(System.currentTimeMillis()));
                w.write(' ');
                w.write(line);
                w.write(StringEx.LINE_BREAK);
            } catch (Exception e) {
                // The failure goes straight to Log.e rather than to logError, which would append
                // to the warnings log again and could repeat the same failure over and over.
                Log.e(DEF_TAG, "write to " + fileName + " failed", e);
            } finally {
                if (w != null) {
                    try { w.close(); } catch (Exception ignored) { }
                }
            }
        }
    }

    /** Appends a time-stamped line on the background log thread (at once when it is missing). */
    private static void appendToFile(final String fileName, final String line) {
        // Posting keeps disk writes off the caller's thread. The timestamp is taken when the
        // Runnable runs, not when it was posted, so a queued line can carry a slightly later time.
        Handler handler = BackgroundLogThreadHandler.getBackgroundLogHandler();
        if (handler == null) {
            writeLineNow(fileName, line);
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                writeLineNow(fileName, line);
            }
        });
    }

    /**
     * Each of these four helpers logs through the normal channels under a fixed tag and also keeps
     * a timestamped copy in its own small file, so it can be uploaded later.
     */
    public static void logServiceMsg(String msg) {
        logInfo("SERVICE", msg);
        appendToFile(SERVICE_LOG, msgOf(msg));
    }

    public static void logWarningMsg(String msg) {
        logWarning("WARNING", msg);
        appendToFile(WARNINGS_LOG, msgOf(msg));
    }

    public static void logForumsLoadMsg(String msg) {
        logInfo("FORUMSLOAD", msg);
        appendToFile(FORUMS_LOAD_LOG, msgOf(msg));
    }

    public static void logTokenRefreshMsg(String msg) {
        logInfo("TOKENREFRESH", msg);
        appendToFile(TOKEN_REFRESH_LOG, msgOf(msg));
    }

    /**
     * If logs/fileName exists it is renamed to renamedName (an older renamedName is kept and the
     * new text is appended to it) and the path of renamedName is returned; "" when there is
     * nothing to send.
     */
    public static String getRenamedFilePathIfExists(String fileName, String renamedName) {
        // Holding the lock means no append can slip in between the rename or merge and the
        // returned path.
        synchronized (filesLock) {
            try {
                File src = getLogFile(fileName);
                File dst = getLogFile(renamedName);
                if (src == null || dst == null) return "";
                if (src.exists()) {
                    // On the first hand-over the file is simply renamed. When an earlier to_send
                    // file is still unsent, the new lines are appended to it and the source is
                    // removed. For example, a warnings log of 2 lines and a to_send file of 5 give
                    // one 7-line to_send file and no warnings log.
                    if (!dst.exists()) {
                        // A failed rename leaves the source in place for the next attempt and
                        // offers nothing now.
                        if (!src.renameTo(dst)) return "";
                    } else {
                        appendFileTo(src, dst);
                        src.delete();
                    }
                }
                // When only the to_send file exists, its path is still returned, so a batch left
                // from an earlier attempt is offered again.
                return dst.exists() ? dst.getAbsolutePath() : "";
            } catch (Exception e) {
                Log.e(DEF_TAG, "getRenamedFilePathIfExists failed for " + fileName, e);
                return "";
            }
        }
    }

    private static void appendFileTo(File src, File dst) throws Exception {
        java.io.FileInputStream in = new java.io.FileInputStream(src);
        FileOutputStream out = new FileOutputStream(dst, true);
        try {
            // If the copy throws, the exception reaches getRenamedFilePathIfExists, which returns
            // an empty string and leaves the source undeleted.
            StringEx.copyStream(in, out);
        } finally {
            in.close();
            out.close();
        }
    }

    /** True while renamed warnings wait to be sent. */
    public static boolean getRenamedWarningFileExists() {
        File f = getLogFile(WARNINGS_LOG_TO_SEND);
        return f != null && f.exists();
    }

    public static long getWarningFileSize() {
        File f = getLogFile(WARNINGS_LOG);
        // Returns 0 when the file or the logs folder is missing.
        return (f != null && f.exists()) ? f.length() : 0;
    }

    private static ArrayList<String> pathListOf(String path) {
        ArrayList<String> res = new ArrayList<String>();
        // A null or empty path gives an empty list, so callers can hand the result straight to the
        // sender.
        if (path != null && path.length() > 0) res.add(path);
        return res;
    }

    public static ArrayList<String> getWarningLogs() {
        return pathListOf(getRenamedFilePathIfExists(WARNINGS_LOG, WARNINGS_LOG_TO_SEND));
    }

    public static ArrayList<String> getTokenRefreshLogs() {
        return pathListOf(getRenamedFilePathIfExists(TOKEN_REFRESH_LOG, TOKEN_REFRESH_LOG_TO_SEND));
    }

    /** Silent upload of the warnings log. */
    public static void sendWarningLogs(String reason) {
        try {
            logWarning(DEF_TAG, "sendWarningLogs " + StringEx.strDef(reason, ""));
            // No activity and an empty caption are passed, with the reason in the slot where
            // sendLogsWithUserText passes userInfo. The screenshot flag is false and the log type
            // is 3.
            new FileToServerSenderController.prepareAndSendLogsTask(null, reason, false, 3, -1, "").execute();
        } catch (Exception e) {
            logError(DEF_TAG, "sendWarningLogs failed", e);
        }
    }

    /**
     * Sends the full report (log type 0) with the user's text, showing the modal progress and the
     * result; kind names what is sent in the progress caption.
     */
    public static void sendLogsWithUserText(AppCompatActivity a, String userInfo, String kind, boolean withScreenshot,
                                            int logType, Runnable onStart, Runnable onEnd, String userText) {
        // The fixed report caption is used only when kind is "report"; any other kind is put into
        // the generic text, and a null kind becomes empty.
        String caption = "report".equals(kind) ? "Идет отправка отчета..." : String.format("Идет отправка (%s)...", StringEx.strDef(kind, ""));
        new FileToServerSenderController.prepareAndSendLogsTask(a, userInfo, withScreenshot, logType, 1, caption,
                onStart, onEnd, userText).execute();
    }

    // ============================================================ crash logs

    /** Written at once: the process is about to die. */
    public static void storeCrashLog(Context ctx, String stackTrace) {
        // Skips filesLock and the background handler, because a queued write may never run once
        // the process dies.
        try {
            Log.e("CRASH", msgOf(stackTrace));
            Context c = ApplicationCustom.getValidContext(ctx);
            File cache = c != null ? c.getCacheDir() : null;
            if (cache == null) return;
            File dir = new File(cache, LOGS_DIR);
            dir.mkdirs();
            // Each crash gets its own file named by the current millisecond time, so earlier crash
            // files are not overwritten.
            File f = new File(dir, String.format("%s%d.txt", CRASH_LOG_PREFIX, System.currentTimeMillis()));
            Writer w = new OutputStreamWriter(new FileOutputStream(f, false), UTF8);
            try {
                w.write(StringEx.getFullDateAndTimeFromMillisAsStr(System.currentTimeMillis()));
                w.write(StringEx.LINE_BREAK);
                w.write(getDeviceInfo());
                w.write(StringEx.LINE_BREAK);
                w.write(msgOf(stackTrace));
                w.write(StringEx.LINE_BREAK);
            } finally {
                w.close();
            }
        } catch (Throwable e) {
            Log.e("CRASH", "storeCrashLog failed", e);
        }
    }

    public static ArrayList<String> getCrashLogs() {
        ArrayList<String> res = new ArrayList<String>();
        File dir = getLogsDir();
        File[] files = dir != null ? dir.listFiles() : null;
        if (files == null) return res;
        // Sorting by path puts crash files in the order of their millisecond names, oldest first,
        // as long as the numbers have the same digit count.
        Arrays.sort(files);
        for (File f : files) {
            String n = f.getName();
            // The prefix and suffix keep out the other files in the folder, such as the small logs
            // and report_log.txt.
            if (f.isFile() && n.startsWith(CRASH_LOG_PREFIX) && n.endsWith(".txt")) res.add(f.getAbsolutePath());
        }
        return res;
    }

    // ============================================================ report info

    /** "login(rvsid)" of the current user, else of the last logged one; "(no user)" if none. */
    public static String getUsersFromStoredInfo() {
        try {
            String login = null;
            int rvsid = 0;
            NClient.NUser u = null;
            try {
                // If currentUser throws, that counts as no current user and the stored last login
                // is used.
                u = NClient.currentUser();
            } catch (Throwable ignored) { }
            if (u != null && u.login != null && u.login.length() > 0) {
                login = u.login;
                rvsid = u.rvsID;
            } else {
                login = GlobalOptionsController.getOptionStringValue(NClient.NUser.INI_SECTION, NClient.NUser.INI_LAST_LOGGED_LOGIN, "", false);
                rvsid = GlobalOptionsController.getOptionIntValue(NClient.NUser.INI_SECTION, NClient.NUser.INI_LAST_LOGGED_RVSID, 0, false);
            }
            if (login == null || login.length() == 0) return "(no user)";
            // A stored login of " user1 " with rvsid 42 gives user1(42).
            return String.format("%s(%d)", login.trim(), rvsid);
        } catch (Throwable e) {
            return "(no user info)";
        }
    }

    public static String getAreaForLog() {
        try {
            // Any failure, including one from MarketAppInfo or RVS, yields a placeholder, so
            // report text can always be built.
            return String.format("%s v%s", MarketAppInfo.getArea(), RVS.getVersionName());
        } catch (Throwable e) {
            return "(area?)";
        }
    }

    public static long getUniqueFileSessionId() {
        return RVS.getUniqLocalSession();
    }

    /** prefix + UTC "yyyy_MM_dd_HH_mm" + "_" + session + ".zip", as ResImages names screenshots. */
    public static String getArchiveFileName(String prefix, long session) {
        // A new formatter is made on each call. UTC keeps the name the same whatever the device's
        // time zone. For prefix log_ and session 7 the result has the form
        // log_yyyy_MM_dd_HH_mm_7.zip.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return String.format("%s%s_%d.zip", StringEx.strDef(prefix, ""), sdf.format(new Date()), session);
    }

    private static String getDeviceInfo() {
        return String.format("device=%s %s (%s) android=%s sdk=%d area=%s",
                Build.MANUFACTURER, Build.MODEL, Build.DEVICE, Build.VERSION.RELEASE, Build.VERSION.SDK_INT, getAreaForLog());
    }

    /**
     * Writes the main report file (device, app and state info, the user's text) to
     * logs/report_log.txt and returns its path; "" on failure.
     */
    public static String getPreparedLogFilePath(AppCompatActivity a, long session, String userText) {
        try {
            // The text is built in memory first, so the file is opened only briefly under
            // filesLock, after all state has been gathered.
            File f = getLogFile(REPORT_FILE);
            if (f == null) return "";
            StringBuilder sb = new StringBuilder();
            StringEx.writeLine(sb, "report_session=" + session);
            StringEx.writeLine(sb, "time=" + StringEx.getFullDateAndTimeFromMillisAsStr(System.currentTimeMillis()));
            StringEx.writeLine(sb, getDeviceInfo());
            StringEx.writeLine(sb, "users=" + getUsersFromStoredInfo());
            StringEx.writeLine(sb, "activity=" + (a != null ? a.getClass().getName() : "(null)"));
            // Each outside state getter is wrapped, so one failing subsystem shows as an error
            // line instead of losing the whole report.
            StringEx.writeLine(sb, "last_views=" + safeState(new StateGetter() {
                public String get() { return NotificationResponseActivity.getLastActivityInfos(); }
            }));
            StringEx.writeLine(sb, safeState(new StateGetter() {
                public String get() { return DB.getOwnStateForLog(); }
            }));
            StringEx.writeLine(sb, safeState(new StateGetter() {
                public String get() { return Container.getOwnStateForLog(); }
            }));
            StringEx.writeLine(sb, "free_memory=" + safeState(new StateGetter() {
                public String get() { return String.valueOf(RVS.getPhoneMemoryFreeSize()); }
            }));
            if (userText != null && userText.length() > 0) {
                StringEx.writeLine(sb, "user_text:");
                StringEx.writeLine(sb, userText);
            }
            synchronized (filesLock) {
                // Opened without append, so each report replaces the previous report_log.txt.
                Writer w = new OutputStreamWriter(new FileOutputStream(f, false), UTF8);
                try {
                    w.write(sb.toString());
                } finally {
                    w.close();
                }
            }
            return f.getAbsolutePath();
        } catch (Throwable e) {
            logError(DEF_TAG, "getPreparedLogFilePath failed", e);
            return "";
        }
    }

    private interface StateGetter {
        String get();
    }

    private static String safeState(StateGetter g) {
        try {
            // A null result prints as (null).
            return StringEx.strDef(g.get(), "(null)");
        } catch (Throwable e) {
            return "(error: " + e + ")";
        }
    }

    /** The optional data file logs/data_log.txt when it exists, else "". */
    public static String getDataFilePathIfExists() {
        File f = getLogFile(DATA_FILE);
        // An empty data file counts as absent.
        return (f != null && f.exists() && f.length() > 0) ? f.getAbsolutePath() : "";
    }
}
