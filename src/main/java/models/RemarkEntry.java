/*
 * Stores one remark's values unchanged and supplies the natural order used when a list of entries
 * is sorted.
 */
package models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * One entry of a task's remarks history. Entries sort by activityOn, oldest first; a date not in
 * the "dd-MMM-yyyy HH:mm" form is compared as text.
 */
public class RemarkEntry implements Comparable<RemarkEntry> {
    private String activityOn;
    private String user;
    private String remarks;
    private String documentName;
    private long documentSize;

    public RemarkEntry(String activityOn, String user, String remarks, String documentName,
                       long documentSize) {
        this.activityOn = activityOn;
        this.user = user;
        this.remarks = remarks;
        this.documentName = documentName;
        this.documentSize = documentSize;
    }

    @Override
    public int compareTo(RemarkEntry other) {
        // Built on each call because SimpleDateFormat is not thread-safe. The US locale makes
        // English month abbreviations parse whatever the device language is.
        SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.US);
        try {
            // Compares parsed dates, so an entry on day 05 of a January sorts before one on day 04
            // of the following February, even though "05" is greater than "04" as text.
            return format.parse(activityOn).compareTo(format.parse(other.activityOn));
        } catch (ParseException e) {
            // If either side fails to parse, the whole pair falls back to plain string order of
            // the raw activityOn values.
            return activityOn.compareTo(other.activityOn);
        }
    }

    public String getActivityOn() {
        return activityOn;
    }

    public String getUser() {
        return user;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getDocumentName() {
        return documentName;
    }

    public long getDocumentSize() {
        return documentSize;
    }
}
