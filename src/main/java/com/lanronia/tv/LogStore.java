/*
 * Keeps the newest 400 log lines in memory, each stamped "HH:mm:ss.SSS [tag] msg". add trims the
 * oldest entries and then forwards the line to Recorder and to Android logcat under YJTV. dump and
 * clear work on the same buffer.
 */
package com.lanronia.tv;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/** In-memory log keeping the last MAX_LINES lines. */
public final class LogStore {
    private static final int MAX_LINES = 400;
    private static final ArrayDeque<String> LINES = new ArrayDeque<>(MAX_LINES);
    private static final SimpleDateFormat TIME = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);

    private LogStore() {}

    public static void add(String tag, String msg) {
        String line;
        // SimpleDateFormat is not thread-safe, so the shared formatter is used under its own lock.
        synchronized (TIME) {
            line = TIME.format(new Date()) + " [" + tag + "] " + msg;
        }
        synchronized (LINES) {
            LINES.addLast(line);
            while (LINES.size() > MAX_LINES) LINES.removeFirst();
        }
        // Forwarding happens outside the LINES lock, so a slow consumer does not block dump or
        // other writers.
        Recorder.onLog(line);
        Log.i("YJTV", line);
    }

    public static String dump() {
        StringBuilder sb = new StringBuilder();
        synchronized (LINES) {
            for (String l : LINES) sb.append(l).append('\n');
        }
        return sb.toString();
    }

    public static void clear() {
        synchronized (LINES) { LINES.clear(); }
    }
}
