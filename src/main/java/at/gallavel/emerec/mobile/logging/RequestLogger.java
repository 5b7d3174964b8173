/*
 * Request logger that writes files with category request; its static methods pass the enable
 * switches for error and info entries to the shared instance's FileLogger setters.
 */
package at.gallavel.emerec.mobile.logging;

import com.google.gson.Gson;

public class RequestLogger extends FileLogger {

    private static RequestLogger INSTANCE = new RequestLogger();

    static {
        new Gson();
    }

    public static void enableErrorLogging(boolean enable) {
        INSTANCE.setErrorEnabled(enable);
    }

    public static void enableInfoLogging(boolean enable) {
        INSTANCE.setInfoEnabled(enable);
    }

    @Override
    public String getCategory() {
        return "request";
    }
}
