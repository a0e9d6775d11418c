/*
 * Routes debug messages to logcat, to a daily text file, or both, according to the integer
 * UserSessionManager.activeRequestCount, which every entry point reads as a mode switch. log goes
 * through logAtLevel, which picks printLog and/or writeToFile, while debug calls printLog directly
 * and so never writes a file. printLog splits long messages into 2000-character pieces.
 * writeToFile appends a timestamped line from buildLogLine to a file named after the current month
 * and day. clearOldLogs and listLogFiles prune the log directory by file age.
 */
package com.welrovex.danke.util;

import android.Manifest;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.welrovex.danke.global.MyApplication;
import com.welrovex.danke.global.UserSessionManager;
import com.support.errors.runtime.handling.internal.util.ErrorLogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;

/**
 * 日志工具Class
 */
public class LogUtils {

    /**
     * log
     * 
     * @param msg
     *            String
     */
    public static void log(String msg) {
        // Uses the default tag "danke" and DEBUG level.
        log("danke", msg);
    }

    /**
     * log
     * 
     * @param tag
     *            TAG
     * @param msg
     *            String
     */
    public static void log(String tag, String msg) {
        logAtLevel(tag, Log.DEBUG, msg);
    }

    /**
     * log
     *
     * @param msg
     *            String
     */
    public static void debug(String tag, String msg) {
        // Bypasses logAtLevel, so it prints in modes 1 and 3, and in any other value except 0 and
        // 2, but never writes to the file.
        printLog(tag, Log.DEBUG, msg);
    }

    // log mode 1: console only, 2: file only, 3: console and file, other: none
    public static void logAtLevel(String tag, int level, String msg) {
        // The mode is read on every call, so changing the field at runtime switches the output
        // immediately.
        switch (UserSessionManager.activeRequestCount) {
        case 1:
            printLog(tag, level, msg);
            break;
        case 2:
            writeToFile(tag, msg);
            break;
        case 3:
            printLog(tag, level, msg);
            writeToFile(tag, msg);
            break;
        default:
            break;
        }
    }

    public static void printLog(String tag, int level, String msg) {
        // Modes 2 (file only) and 0 suppress console output even when called directly.
        if (UserSessionManager.activeRequestCount == 2 || UserSessionManager.activeRequestCount == 0) {
            return;
        }
        // Both null and "" fall back to the default tag.
        tag = TextUtils.isEmpty(tag) ? "danke" : tag;
        StringBuilder msgBuilder = new StringBuilder().append("===> ").append(msg);
        msg = msgBuilder.toString();
        // print long messages in chunks of 2000 characters
        if (msg.length() > 2000) {
            for (int i = 0; i <= msg.length() / 2000; i++) {
                int start = i * 2000;
                int end = (i + 1) * 2000;
                end = end > msg.length() ? msg.length() : end;
                // Levels outside these five, such as Log.ASSERT, print nothing.
                switch (level) {
                case Log.VERBOSE:
                    Log.v(tag, msg.substring(start, end));
                    break;
                case Log.DEBUG:
                    Log.d(tag, msg.substring(start, end));
                    break;
                case Log.INFO:
                    Log.i(tag, msg.substring(start, end));
                    break;
                case Log.WARN:
                    Log.w(tag, msg.substring(start, end));
                    break;
                case Log.ERROR:
                    Log.e(tag, msg.substring(start, end));
                    break;
                }
            }
        } else {
            switch (level) {
            case Log.VERBOSE:
                Log.v(tag, msg);
                break;
            case Log.DEBUG:
                Log.d(tag, msg);
                break;
            case Log.INFO:
                Log.i(tag, msg);
                break;
            case Log.WARN:
                Log.w(tag, msg);
                break;
            case Log.ERROR:
                Log.e(tag, msg);
                break;
            }
        }
    }

    public static void writeToFile(String tag, String msg) {
        // Mode 0 turns off file output even when this method is called directly.
        if (UserSessionManager.activeRequestCount == 0) {
            return;
        }
        // 0 is PackageManager.PERMISSION_GRANTED, so without write permission the message is
        // dropped silently.
        if (ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
            return;
        }
        BufferedWriter bw = null;
        try {
            String[] string = buildLogLine(tag, msg);
            String dirPath = FileStorage.getLogDir().getAbsolutePath();
            if (TextUtils.isEmpty(dirPath)) {
                return;
            }
            File file = new File(dirPath);
            // If the directory is missing and cannot be created, the message is dropped.
            if (!file.exists() && !file.mkdirs()) {
                return;
            }
            // One file per calendar day, e.g. "03-05.txt" for March 5.
            dirPath = dirPath + File.separator + string[1] + ".txt";
            file = new File(dirPath);
            if (!file.exists()) {
                file.createNewFile();
            }
            // The append flag adds each message to the end of the day's file instead of
            // overwriting it; the file is opened and closed once per message.
            bw = new BufferedWriter(new FileWriter(file, true));
            bw.write(string[0]);
        } catch (IOException e) {
            ErrorLogger.log(e);
        } finally {
            // Closing flushes the buffered text, so the line reaches the file only here; a close
            // failure is logged rather than thrown.
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    ErrorLogger.log(e);
                }
            }
        }

    }

    /***
     * 将log信息转换为日志格式
     * 
     * @param tag
     *            tag
     * @param info
     *            详细信息
     * @return strings 0:log 1:file name
     */
    private static String[] buildLogLine(String tag, String info) {
        // Index 0 holds the full log line and index 1 the "MM-dd" file name.
        String[] strings = new String[2];
        StringBuilder logLine = new StringBuilder();
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence + 1.
        int month = c.get(Calendar.MONTH) + 1;
        int date = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);

        if (month < 10) {
            logLine.append("0").append(month).append("-");
        } else {
            logLine.append(month).append("-");
        }
        if (date < 10) {
            logLine.append("0").append(date);
        } else {
            logLine.append(date);
        }
        // Captured before the time is appended, so the file name holds only month and day.
        String monthAndDate = logLine.toString();
        if (hour < 10) {
            logLine.append(" ");
            logLine.append("0").append(hour).append(":");
        } else {
            logLine.append(" ");
            logLine.append(hour).append(":");
        }
        if (minute < 10) {
            logLine.append("0").append(minute).append(":");
        } else {
            logLine.append(minute).append(":");
        }
        if (second < 10) {
            logLine.append("0").append(second);
        } else {
            logLine.append(second);
        }
        // E.g. "03-05 09:07:03 [Pid:123] [Tid:456] [tag]===>msg" followed by a newline.
        logLine.append(" ").append("[Pid:").append(android.os.Process.myPid()).append("] ");
        logLine.append("[Tid:").append(android.os.Process.myTid()).append("] ");
        logLine.append("[").append(tag).append("]===>").append(info).append("\n");
        strings[0] = logLine.toString();
        strings[1] = monthAndDate;
        logLine.delete(0, logLine.length());
        return strings;
    }

    public static void clearOldLogs(String path) {
        try {
            if (TextUtils.isEmpty(path)) {
                return;
            }
            File dir = new File(path);
            // A missing directory is created and nothing is deleted.
            if (!dir.exists()) {
                dir.mkdirs();
                return;
            }

            File[] files = listLogFiles(path);
            // Nothing is pruned while the directory holds 7 or fewer entries, however old they
            // are.
            if (files == null || files.length <= 7) {
                return;
            }

            long curT = System.currentTimeMillis();
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                if (f == null || !f.exists() || !f.isFile()) {
                    continue;
                }
                // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. Once there are more than 7 entries,
                // every file at least that old is deleted, whatever its position in the sorted
                // array, so the count can fall below 7.
                if (curT - f.lastModified() >= 7 * 24 * 60 * 60 * 1000L) {
                    f.delete();
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * 按照修改时间排序
     */
    public static File[] listLogFiles(String filePath) {
        // Returns null when the directory is missing or cannot be listed.
        File[] files = null;
        File file = new File(filePath);
        if (file.exists()) {
            files = file.listFiles();
            // Sorts oldest first, and only when there are more than 7 entries; shorter arrays keep
            // listFiles order.
            if (files != null && files.length > 7) {
                Arrays.sort(files, new FileModifiedComparator());
            }
        } else {
            debug("GetLogFiles", "This Dir has not file!");
        }
        return files;
    }

    /**
     * Raw Comparator, so each argument is cast to File inside compare.
     */
    private static class FileModifiedComparator implements Comparator {

        @Override
        public int compare(Object oj, Object oj1) {
            return compareByModified((File) oj, (File) oj1);
        }

        public int compareByModified(File f1, File f2) {
            // Mapping the long difference to -1, 0 or 1 avoids the overflow that returning (int)
            // diff could cause.
            long diff = f1.lastModified() - f2.lastModified();
            if (diff > 0) {
                return 1;
            } else if (diff == 0) {
                return 0;
            } else {
                return -1;
            }
        }

    }
}
