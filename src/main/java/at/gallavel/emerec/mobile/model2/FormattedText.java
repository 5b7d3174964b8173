/*
 * Mutable holder pairing a format string with a list of values and an int linkify setting, read
 * and written through plain getters and setters; references stay null and the int stays 0 until
 * set.
 */
package at.gallavel.emerec.mobile.model2;

import java.util.List;

public class FormattedText {
    private String format;
    private int linkify;
    private List<Object> values;

    public String getFormat() {
        return format;
    }

    public int getLfy() {
        return linkify;
    }

    public List<Object> getValues() {
        return values;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setLfy(int linkify) {
        this.linkify = linkify;
    }

    public void setValues(List<Object> values) {
        this.values = values;
    }
}
