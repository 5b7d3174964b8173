/*
 * Writes activity log lines with category act through one shared instance. Each static call checks
 * isEnabled, stamps the entry with the current time and appends it at the given level through
 * FileLogger.writeEntry.
 */
package at.gallavel.emerec.mobile.logging;

import java.util.Calendar;
import java.util.Date;

/**
 * This logger writes entries to a file with the given format <code>{level};{timestamp};{message}</code>.
 *
 */
public class ActivityLogger extends FileLogger {

    private static ActivityLogger INSTANCE = new ActivityLogger();
    /**
     * Synchronized on the class, so concurrent callers append whole lines one at a time.
     */
    public static synchronized void logError(String message) {
        if (!INSTANCE.isEnabled()) {
            return;
        }

        Date currentTime = Calendar.getInstance().getTime();
        INSTANCE.writeEntry(currentTime, Level.ERROR, message);
    }

    public static synchronized void logInfo(String message) {
        if (!INSTANCE.isEnabled()) {
            return;
        }

        Date currentTime = Calendar.getInstance().getTime();
        INSTANCE.writeEntry(currentTime, Level.INFO, message);
    }

    @Override
    public String getCategory() {
        return "act";
    }

    public boolean isEnabled() {
        return false;
    }
}
