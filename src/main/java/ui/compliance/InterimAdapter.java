/*
 * Fills the shared history rows from interim records: the activity time as header, the remarks,
 * and the saved document with its size. A tap on the document is handed to the interim screen to
 * download that file.
 */
package ui.compliance;

import com.obsanex.activities.compliancetask.InterimActivity;

import java.util.ArrayList;

import entities.InterimRecord;

/** Rows of the interim history: when it was saved, its remarks and the saved document, if any. */
public class InterimAdapter extends HistoryRowsAdapter<InterimRecord> {

    /**
     * Kept with its own type so download can call the interim screen's method.
     */
    private InterimActivity activity;

    public InterimAdapter(InterimActivity activity, ArrayList<InterimRecord> items) {
        super(activity, items);
        this.activity = activity;
    }

    @Override
    String header(InterimRecord record) {
        return record.getActivityOn();
    }

    @Override
    String remarks(InterimRecord record) {
        return record.getRemarks();
    }

    @Override
    String documentName(InterimRecord record) {
        return record.getDocuments();
    }

    @Override
    long documentSize(InterimRecord record) {
        return record.getDocumentSize();
    }

    @Override
    void download(String documentName) {
        // The name passed is the one getView read from the record for that row.
        activity.downloadInterimFile(documentName);
    }
}
