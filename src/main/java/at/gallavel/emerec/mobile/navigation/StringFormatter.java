/*
 * Fills message templates whose date arguments use the custom %N$u token, replacing each with a
 * localized date and time before String.format handles the remaining specifiers.
 */
package at.gallavel.emerec.mobile.navigation;

import android.content.Context;
import android.util.Log;

import at.gallavel.emerec.mobile.R;

import java.text.DateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats dynamic strings.
 *
 */
public class StringFormatter {
    public static String formatWithDates(Context context, String template, Object[] args) {
        try {
            Pattern pattern = Pattern.compile("(\\%[0-9]+)(\\$u)");
            Matcher matcher = pattern.matcher(template);
            StringBuffer sb = new StringBuffer();

            while (matcher.find()) {
                try {
                    // %3$u reads args[2]; a bad index or a non-date leaves the token in place,
                    // which then makes String.format throw, so the error string is returned.
                    int pos = Integer.parseInt(matcher.group(1).substring(1)) - 1;
                    Object date = args[pos];
                    matcher.appendReplacement(sb, formatDateTime(context, date));
                } catch (Exception e) {
                }
            }
            matcher.appendTail(sb);
            String message = sb.toString();
            // Example: "At %1$u by %2$s" with a date and "X" becomes "At <date> <time> by X".
            return String.format(message, args);
        } catch (Exception e) {
            Log.getStackTraceString(e);
            return context.getString(R.string.translation_error);
        }
    }

    public static String formatDateTime(Context context, Object dateTime) {
        // DateFormat.format accepts a Date or a Number of milliseconds; other types throw
        // IllegalArgumentException.
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        DateFormat timeQFormat = android.text.format.DateFormat.getTimeFormat(context);
        return dateFormat.format(dateTime) + " " + timeQFormat.format(dateTime);
    }
}
