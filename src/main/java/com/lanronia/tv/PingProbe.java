/*
 * Runs the system ping command against one host and turns its text output into a Result holding
 * packet counts, loss percent and average round-trip time, which summary() renders as one short
 * line. measure builds the command line, waits for the process, collects its merged output and
 * hands the text to parse, which fills the same Result in place. Failures never throw out of
 * measure: they end up in Result.error as a short code or an exception's simple class name. The
 * regex constants are immutable and read only by parse.
 */
package com.lanronia.tv;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Runs Android's ping binary and extracts a compact loss/RTT summary. */
final class PingProbe {
    /**
     * Accepts both "N packets transmitted, M received" and "N packets transmitted, M packets
     * received".
     */
    private static final Pattern SENT_RECEIVED = Pattern.compile("(\\d+)\\s+packets transmitted,\\s+(\\d+)\\s+(?:packets\\s+)?received",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern LOSS = Pattern.compile("([0-9]+(?:\\.[0-9]+)?)%\\s*packet loss", Pattern.CASE_INSENSITIVE);
    /**
     * Matches the closing min/avg/max statistics line under either label; group 2 is the average.
     */
    private static final Pattern RTT = Pattern.compile("(?:rtt|round-trip).*?=\\s*([0-9.]+)/([0-9.]+)/([0-9.]+)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Per-reply "time=" or "time<" values, used only when no statistics line matched.
     */
    private static final Pattern TIME = Pattern.compile("time[=<]\\s*([0-9.]+)\\s*ms", Pattern.CASE_INSENSITIVE);

    private PingProbe() { }

    static final class Result {
        int sent;
        int received;
        /**
         * -1 marks a value that was never parsed; summary tests avgRttMs >= 0 and clamps loss with
         * Math.max(0, ...).
         */
        double lossPercent = -1.0;
        double avgRttMs = -1.0;
        String error = "";

        String summary() {
            // The error is shown only when no packet count was parsed; for sent=3, received=2,
            // loss 33.3 and avg 12.4 the result is "loss=33% 2/3 rtt=12ms".
            if (!error.isEmpty() && sent == 0) return "loss=? err=" + error;
            String rtt = avgRttMs >= 0 ? String.format(Locale.US, "%.0fms", avgRttMs) : "-";
            if (sent > 0) {
                return String.format(Locale.US, "loss=%.0f%% %d/%d rtt=%s",
                        Math.max(0, lossPercent), received, sent, rtt);
            }
            return "loss=? rtt=" + rtt;
        }
    }

    static Result measure(String host) {
        // Three probes with a one-second wait per reply.
        return measure(host, 3, 1);
    }

    static Result measure(String host, int count, int timeoutSec) {
        Result result = new Result();
        if (host == null || host.trim().isEmpty()) {
            result.error = "no-host";
            return result;
        }
        String target = host.trim();
        // A bracketed literal such as "[::1]" becomes "::1", and any colon in the target then adds
        // -6 below.
        if (target.startsWith("[") && target.endsWith("]")) target = target.substring(1, target.length() - 1);
        Process process = null;
        try {
            List<String> command = new ArrayList<>();
            command.add("/system/bin/ping");
            if (target.indexOf(':') >= 0) command.add("-6");
            command.add("-c");
            // Math.max keeps a zero or negative count from reaching ping; it sends at least one
            // probe.
            command.add(String.valueOf(Math.max(1, count)));
            command.add("-W");
            command.add(String.valueOf(Math.max(1, timeoutSec)));
            command.add("-i");
            command.add("0.3");
            command.add(target);
            // Merging stderr into stdout lets parse see error text such as "unknown host" in the
            // same stream.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Stop ping if it has not finished within 8 seconds, then read what it printed.
            if (!process.waitFor(8, TimeUnit.SECONDS)) process.destroy();
            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) output.append(line).append('\n');
            }
            parse(output.toString(), result);
            // sent stays 0 when no statistics line was found; an error already set by parse is
            // kept, otherwise it becomes "no-reply".
            if (result.sent == 0 && result.error.isEmpty()) result.error = "no-reply";
        } catch (Throwable ex) {
            // Covers IOException from start() and InterruptedException from waitFor(); the error
            // becomes a name such as "IOException".
            result.error = ex.getClass().getSimpleName();
        } finally {
            // Runs on every path, including an exception thrown between start() and reading the
            // output.
            if (process != null) process.destroy();
        }
        return result;
    }

    private static void parse(String output, Result result) {
        if (output == null) return;
        Matcher packets = SENT_RECEIVED.matcher(output);
        if (packets.find()) {
            result.sent = parseInt(packets.group(1));
            result.received = parseInt(packets.group(2));
        }
        Matcher loss = LOSS.matcher(output);
        if (loss.find()) result.lossPercent = parseDouble(loss.group(1));
        else if (result.sent > 0) result.lossPercent = (result.sent - result.received) * 100.0 / result.sent;
        Matcher rtt = RTT.matcher(output);
        if (rtt.find()) result.avgRttMs = parseDouble(rtt.group(2));
        else {
            Matcher times = TIME.matcher(output);
            double sum = 0;
            int count = 0;
            // Averages every per-reply time: time=10.2 and time=11.8 give 11.0.
            while (times.find()) { sum += parseDouble(times.group(1)); count++; }
            if (count > 0) result.avgRttMs = sum / count;
        }
        // Only checked when no counts were parsed, so a partly successful run keeps no error.
        if (result.sent == 0 && output.toLowerCase(Locale.US).contains("unknown host")) result.error = "unknown-host";
    }

    private static int parseInt(String value) {
        // Returns 0 when the text is not a valid int, including a digit run too long for int.
        try { return Integer.parseInt(value); } catch (Throwable ignored) { return 0; }
    }

    private static double parseDouble(String value) {
        // Returns -1, the same value that means "not parsed" in Result.
        try { return Double.parseDouble(value); } catch (Throwable ignored) { return -1; }
    }
}
