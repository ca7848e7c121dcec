/*
 * Fills the shared history rows from remark entries: the activity time and user as header, the
 * remarks, and the attached document with its size. A tap on the document is handed to the remarks
 * history screen to download it.
 */
package ui.compliance;

import com.obsanex.activities.compliancetask.ComplianceRemarksHistory;

import java.util.ArrayList;

import models.RemarkEntry;

/** Rows of the remarks history: date and role, the remarks, and the attached document, if any. */
public class RemarksHistoryAdapter extends HistoryRowsAdapter<RemarkEntry> {

    /**
     * Kept with its own type so download can reach the screen's remark download.
     */
    private ComplianceRemarksHistory activity;

    public RemarksHistoryAdapter(ComplianceRemarksHistory activity, ArrayList<RemarkEntry> items) {
        super(activity, items);
        this.activity = activity;
    }

    @Override
    String header(RemarkEntry entry) {
        // The user is added after " - " only when it is set: "A" with user "B" gives "A - B", and
        // with an empty user just "A". getUser must not return null.
        return entry.getActivityOn() + (entry.getUser().isEmpty() ? "" : " - " + entry.getUser());
    }

    @Override
    String remarks(RemarkEntry entry) {
        return entry.getRemarks();
    }

    @Override
    String documentName(RemarkEntry entry) {
        return entry.getDocumentName();
    }

    @Override
    long documentSize(RemarkEntry entry) {
        return entry.getDocumentSize();
    }

    @Override
    void download(String documentName) {
        activity.downloadRemarkFile(documentName);
    }
}
