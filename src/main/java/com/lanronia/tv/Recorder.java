/*
 * Keeps one static text buffer of log lines and key events that grows only between start() and
 * stop(); every method is synchronized on the class, so appends from any thread land in order.
 * onLog and key trim the oldest text before appending, dump returns the buffer as a String, and
 * clear empties it without changing the recording state.
 */
package com.lanronia.tv;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * In-memory event recording, capped at {@link #MAX_CHARS} (the oldest overflow is dropped).
 * Key entries are tagged "[KEY]" and timestamped.
 */
public final class Recorder {
    private static final int MAX_CHARS = 200 * 1024;
    private static final StringBuilder BUF = new StringBuilder();
    /**
     * SimpleDateFormat keeps mutable state, so it is used only inside the synchronized key().
     */
    private static final SimpleDateFormat TIME = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
    private static boolean active = false;

    private Recorder() { }

    /** Begin a fresh recording session. */
    public static synchronized void start() {
        BUF.setLength(0);
        active = true;
        // Called after active is set so the start marker is recorded.
        onLog("===== 开始记录 =====");
        LogStore.add("REC", "开始记录");
    }

    /** End the recording session (content is kept). */
    public static synchronized void stop() {
        boolean wasActive = active;
        if (wasActive) TelemetryRecorder.stop();
        // Logged before active is cleared, so the stop marker lands in the buffer only when a
        // session was running.
        onLog("===== 停止记录 =====");
        active = false;
        if (wasActive) LogStore.add("REC", "停止记录");
    }

    public static synchronized boolean isRecording() {
        return active;
    }

    /** Append a line, but only while recording. */
    public static synchronized void onLog(String line) {
        if (!active) return;
        // Trimming happens before appending, so the buffer can exceed MAX_CHARS by one line: at
        // 204,900 characters the first 100 are dropped, then the line is added.
        if (BUF.length() > MAX_CHARS) BUF.delete(0, BUF.length() - MAX_CHARS);
        BUF.append(line).append('\n');
    }

    /** Record a user key operation (always timestamped and tagged; ignored when not recording). */
    public static synchronized void key(String text) {
        if (!active) return;
        if (BUF.length() > MAX_CHARS) BUF.delete(0, BUF.length() - MAX_CHARS);
        BUF.append(TIME.format(new Date())).append(" [KEY] ").append(text).append('\n');
    }

    public static synchronized String dump() {
        return BUF.toString();
    }

    public static synchronized void clear() {
        BUF.setLength(0);
    }
}
