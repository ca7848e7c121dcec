package app.calendar;

/**
 * Callbacks from the task lists and the calendar: a document to download, and a calendar view with
 * its date to list the tasks of.
 */
public interface TaskFilterListener {

    void applyStatus(String fileUrl);

    void applyFilter(String fromDate, String toDate);
}
