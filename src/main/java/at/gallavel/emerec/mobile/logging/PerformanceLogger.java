/*
 * Measures named intervals in milliseconds and logs them through FileLogger under category
 * performance. startTimer records a start time in a shared static map, and markTimer stores an
 * intermediate time for the same name. stopTimer removes the entry and writes the total plus the
 * spans before and after the mark, so calls must come in that order for each name.
 */
package at.gallavel.emerec.mobile.logging;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * This logger writes entries to a file with the given format
 * <code>{level};{timestamp};{name};{duration total};{duration to mark};{duration from mark}</code>.
 *
 */
public class PerformanceLogger extends FileLogger {

    private class Timing {
        private long startTime;
        private long markTime;
        private long endTime;
    }

    private static Map<String, Timing> timers = new HashMap<>();

    private static PerformanceLogger INSTANCE = new PerformanceLogger();
    public static void stopTimer(String name) {
        if (!INSTANCE.isEnabled()) {
            return;
        }

        Timing timing = timers.remove(name);

        timing.endTime = System.currentTimeMillis();
        // Example: start 1000, mark 1300 and stop 1800 give total 800, toMark 300 and fromMark
        // 500; markTime stays 0 when markTimer was skipped.
        long toMark = timing.markTime - timing.startTime;
        long fromMark = timing.endTime - timing.markTime;
        long total = timing.endTime - timing.startTime;
        INSTANCE.writeEntry(new Date(), Level.INFO,
                MessageFormat.format("\"{0}\";\"{1}\";\"{2}\";\"{3}\"",
                name, total, toMark, fromMark));
    }

    public static void startTimer(String name) {
        if (!INSTANCE.isEnabled()) {
            return;
        }

        Timing timing = INSTANCE.new Timing();
        timing.startTime = System.currentTimeMillis();
        timers.put(name, timing);
    }

    public static void markTimer(String name) {
        if (!INSTANCE.isEnabled()) {
            return;
        }

        Timing timing = timers.get(name);
        timing.markTime = System.currentTimeMillis();
    }

    @Override
    public String getCategory() {
        return "performance";
    }

    public boolean isEnabled() {
        return false;
    }
}
