/*
 * Static logger that sends each message to logcat and, while an App instance exists, also appends
 * a timestamped line to a log file through an executor. A message passes only when its level is at
 * or above the shared threshold, which starts at LEVEL_ERROR and is changed by init. init must run
 * before any passing message reaches the file path, because _log hands work to the executor it
 * stores. The file writer is opened once, lazily, and then shared by every later write.
 */
package cn.evledor.gongyi.app.utils.log;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.util.Log;

import cn.evledor.gongyi.app.App;
import cn.evledor.gongyi.app.content.LocalResource;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;

public class L {

    /**
     * Levels rise with severity and also index LEVEL_STR, so their values must stay 0 to 4 in this
     * order.
     */
    public static final int LEVEL_VERBOSE = 0;
    public static final int LEVEL_INFO = 1;
    public static final int LEVEL_DEBUG = 2;
    public static final int LEVEL_WARN = 3;
    public static final int LEVEL_ERROR = 4;

    @IntDef({LEVEL_VERBOSE, LEVEL_INFO, LEVEL_DEBUG, LEVEL_WARN, LEVEL_ERROR})
    @Retention(RetentionPolicy.SOURCE)
    public @interface LogLevel {
    }

    /**
     * Each label carries its own spaces, so a file line reads date, label, tag, a space, then the
     * text.
     */
    private static final String[] LEVEL_STR = {" VERBOSE ", " INFO ", " DEBUG ", " WARN ", " ERROR "};

    /**
     * Until init runs, only error messages pass.
     */
    private static @LogLevel
    int level = LEVEL_ERROR;

    private static Executor executor;
    /**
     * Null until _log first opens the file successfully; if opening fails it stays null and the
     * next message tries again.
     */
    private static PrintWriter writer;

    private static class AppendLog implements Runnable {

        private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        private final PrintWriter writer;
        private final int level;
        private final String tag, format;
        private final Object[] args;

        /**
         * Keeps the writer it is given instead of reading L.writer when it runs.
         */
        public AppendLog(PrintWriter writer, int level, String tag, String format, Object... args) {
            this.writer = writer;
            this.level = level;
            this.tag = tag;
            this.format = format;
            this.args = args;
        }

        @Override
        public void run() {
            // Each task also writes a debug line to logcat with the raw format, not the formatted
            // text.
            Log.d(AppendLog.class.getSimpleName(), "AppendLog.run = " + tag + " " + format);
            CharSequence date = dateFormat.format(new Date());
            // Plain messages arrive with an empty argument array and are written unformatted
            String s = (args == null || args.length == 0 ? format : String.format(format, args));
            // For example w("Net", "timeout") appends the time, " WARN ", "Net", a space and
            // "timeout", then a newline.
            writer.append(date).append(LEVEL_STR[level]).append(tag).append(" ").append(s).append('\n');
            // Flushing per line puts each message in the file at once, since the writer stays open
            // between messages.
            writer.flush();
        }
    }

    /**
     * Stores both values in static fields shared by every caller; _log uses the executor without a
     * null check.
     */
    public static void init(@LogLevel int level, @NonNull Executor executor) {
        L.level = level;
        L.executor = executor;
    }

    /**
     * Each isXxxEnabled compares the threshold with its own level: with LEVEL_WARN (3), verbose,
     * info and debug return false while warn and error return true.
     */
    public static boolean isVerboseEnabled() {
        return level <= LEVEL_VERBOSE;
    }

    /**
     * Plain overloads pass no arguments, so the file task writes msg verbatim and never treats '%'
     * as a format.
     */
    public static void v(String tag, String msg) {
        if (isVerboseEnabled()) {
            android.util.Log.v(tag, msg);
            _log(LEVEL_VERBOSE, tag, msg);
        }
    }

    /**
     * Formats once here for logcat, then passes the raw format and arguments on, so the file task
     * formats them again on the executor thread.
     */
    public static void v(String tag, String format, Object... args) {
        if (isVerboseEnabled()) {
            android.util.Log.v(tag, String.format(format, args));
            _log(LEVEL_VERBOSE, tag, format, args);
        }
    }

    /**
     * The file gets the message, a newline and the stack trace text as one unformatted entry.
     */
    public static void v(String tag, String msg, Throwable tr) {
        if (isVerboseEnabled()) {
            android.util.Log.v(tag, msg, tr);
            _log(LEVEL_VERBOSE, tag, msg + '\n' + android.util.Log.getStackTraceString(tr));
        }
    }

    public static boolean isInfoEnabled() {
        return level <= LEVEL_INFO;
    }

    /**
     * Same three overloads as verbose, gated at LEVEL_INFO; the debug, warn and error groups below
     * follow the same pattern.
     */
    public static void i(String tag, String msg) {
        if (isInfoEnabled()) {
            android.util.Log.i(tag, msg);
            _log(LEVEL_INFO, tag, msg);
        }
    }

    public static void i(String tag, String format, Object... args) {
        if (isInfoEnabled()) {
            android.util.Log.i(tag, String.format(format, args));
            _log(LEVEL_INFO, tag, format, args);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (isInfoEnabled()) {
            android.util.Log.i(tag, msg, tr);
            _log(LEVEL_INFO, tag, msg + '\n' + android.util.Log.getStackTraceString(tr));
        }
    }

    public static boolean isDebugEnabled() {
        return level <= LEVEL_DEBUG;
    }

    public static void d(String tag, String msg) {
        if (isDebugEnabled()) {
            android.util.Log.d(tag, msg);
            _log(LEVEL_DEBUG, tag, msg);
        }
    }

    public static void d(String tag, String format, Object... args) {
        if (isDebugEnabled()) {
            android.util.Log.d(tag, String.format(format, args));
            _log(LEVEL_DEBUG, tag, format, args);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (isDebugEnabled()) {
            android.util.Log.d(tag, msg, tr);
            _log(LEVEL_DEBUG, tag, msg + '\n' + android.util.Log.getStackTraceString(tr));
        }
    }

    public static boolean isWarnEnabled() {
        return level <= LEVEL_WARN;
    }

    public static void w(String tag, String msg) {
        if (isWarnEnabled()) {
            android.util.Log.w(tag, msg);
            _log(LEVEL_WARN, tag, msg);
        }
    }

    public static void w(String tag, String format, Object... args) {
        if (isWarnEnabled()) {
            android.util.Log.w(tag, String.format(format, args));
            _log(LEVEL_WARN, tag, format, args);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (isWarnEnabled()) {
            android.util.Log.w(tag, msg, tr);
            _log(LEVEL_WARN, tag, msg + '\n' + android.util.Log.getStackTraceString(tr));
        }
    }

    /**
     * False only if the threshold is above LEVEL_ERROR, which none of the level constants is.
     */
    public static boolean isErrorEnabled() {
        return level <= LEVEL_ERROR;
    }

    public static void e(String tag, String msg) {
        if (isErrorEnabled()) {
            android.util.Log.e(tag, msg);
            _log(LEVEL_ERROR, tag, msg);
        }
    }

    public static void e(String tag, String format, Object... args) {
        if (isErrorEnabled()) {
            android.util.Log.e(tag, String.format(format, args));
            _log(LEVEL_ERROR, tag, format, args);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (isErrorEnabled()) {
            android.util.Log.e(tag, msg, tr);
            _log(LEVEL_ERROR, tag, msg + '\n' + android.util.Log.getStackTraceString(tr));
        }
    }

    /**
     * With no App instance the message has gone to logcat only. Otherwise the first call creates
     * missing parent folders and the file, then opens it for appending, so lines from earlier runs
     * are kept. An IOException is printed and leaves writer null, so this message misses the file.
     */
    private static void _log(int msgLevel, String tag, String format, Object... args) {
        App app = App.getInstance();
        if (app != null) {
            if (writer == null) {
                try {
                    File file = new File(LocalResource.getLogFilePath());
                    if (!file.exists()) {
                        File f = file.getParentFile();
                        if (!f.exists()) {
                            f.mkdirs();
                        }
                        file.createNewFile();
                    }
                    writer = new PrintWriter(new FileWriter(file, true));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (writer != null) {
                // The file keeps call order only if the executor runs tasks one at a time.
                executor.execute(new AppendLog(writer, msgLevel, tag, format, args));
            }
        }
    }
}
