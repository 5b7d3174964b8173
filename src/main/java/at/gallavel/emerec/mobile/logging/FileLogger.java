/*
 * Base for category-specific loggers that append one line per entry to a dated text file under the
 * external storage root. writeEntry makes sure the folder exists, opens the file in append mode,
 * writes the formatted line and closes it again, so no file handle is kept between calls. The file
 * name comes from the subclass category and the current yyyy-MM-dd date, so a new file starts each
 * day.
 */
package at.gallavel.emerec.mobile.logging;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This logger writes entries to a file with the given format <code>{level};{timestamp};{message}</code>.
 *
 */
public abstract class FileLogger {

    private static final DateFormat timeFormat = DateFormat.getDateTimeInstance(
            DateFormat.LONG, DateFormat.LONG);
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Skips all checks once today's file exists; otherwise it creates the single emerecMobile
     * folder level if it is missing.
     */
    private void ensureLogDirectory() {
        File file = new File(getLogFilePath());
        if(file.exists()) {
            return;
        }

        File dir = new File(getLogDirectory());
        if (dir.exists()) {
            return;
        }
        dir.mkdir();
    }

    private String getLogDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() +"/emerecMobile";
    }

    private final String getLogFilePath() {
        return getLogDirectory() + "/emerec-" + getCategory() + "_" + dateFormat.format(new Date()) + ".txt";
    }

    /**
     * Quotes the level and the time but not the message, e.g. "INFO";"<long date time>";text.
     */
    private String formatEntry(Date timestamp, Level level, String message) {
        return MessageFormat.format("\"{0}\";\"{1}\";{2}", level.name(), timeFormat.format(timestamp), message);
    }

    protected abstract String getCategory();

    protected void writeEntry(Date timestamp, Level level, String message) {
        try {
            ensureLogDirectory();
            PrintWriter writer = new PrintWriter(new FileOutputStream(getLogFilePath(), true));
            writer.write(formatEntry(timestamp, level, message));
            writer.write("\n");
            writer.close();
        } catch (IOException e) {
        }
    }

    public void setInfoEnabled(boolean enable) {

    }

    public void setErrorEnabled(boolean enable) {

    }

    enum Level {
        INFO,
        ERROR,
        TRACE
    }
}
