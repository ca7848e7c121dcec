/*
 * Walks the approver's detail screen: approving, rejecting with a password, the read-only recall
 * view, and rectifying with staged files. openTask reaches the screen the way the taps do, through
 * the first unit and its first task. The helpers depend on order: choose sets the action spinner
 * and idles the main looper so the screen reacts before Submit is tapped. confirm starts the
 * password screen from the pending request and hands its result back. Picked is a content provider
 * registered under the "picked" authority that stands in for the document picker. It reports a
 * name and size taken from the URI and serves a small temporary file.
 */
package com.obsanex.activities.complianceapproval;

import static app.approval.ui.ComplianceApprovalTest.openList;
import static app.approval.ui.ComplianceApprovalTest.recallList;
import static app.approval.ui.ComplianceApprovalTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.aparajitha.obsanex.R;
import com.obsanex.activities.ClientMainPage;
import com.obsanex.activities.onoccurrence.OnOccurConfirmationActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import support.AppHarness;

public class ComplianceApprovalDetailsTest extends AppHarness {

    /** Opens the first task of the first unit of a list, the way the taps do. */
    public static ComplianceApprovalDetails openTask(ClientMainPage main, ListView units) {
        // Taps the first unit and starts the task list it launched.
        InnerComplianceApproval tasks = InnerComplianceApprovalTest.openUnit(main, units);
        shadowOf((ListView) tasks.findViewById(R.id.compliance_app_list)).performItemClick(0);
        // The detail screen is opened for a result, so its intent is taken from the for-result
        // queue.
        return start(ComplianceApprovalDetails.class, shadowOf(tasks).getNextStartedActivityForResult().intent);
    }

    static String name(ComplianceApprovalDetails task) {
        return ((TextView) task.findViewById(R.id.complianceName)).getText().toString();
    }

    static void choose(ComplianceApprovalDetails task, int action) {
        ((Spinner) task.findViewById(R.id.actionSpinner)).setSelection(action);
        // Spinner selection callbacks run after posted work, so the looper is idled for the screen
        // to react to the action, such as showing the upload area.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Picks an action, taps Submit and waits for the toast that follows. */
    static void submit(ComplianceApprovalDetails task, int action) {
        choose(task, action);
        // != compares references, not text, and the boolean from waitFor is dropped; if no new
        // toast comes, the caller's next assertion sees the old one.
        String before = toast();
        task.findViewById(R.id.submit).performClick();
        waitFor(() -> toast() != before);
    }

    @Test
    public void approverStepsThroughTheTasksApprovesOneAndRejectsTheOtherWithThePassword() {
        ClientMainPage main = mainPage("ravi", "Ravi@1234");
        ComplianceApprovalDetails task = openTask(main, rows(openList(main, R.id.nav_approval)));
        assertEquals("Monthly PF Return", name(task));
        // Each shown text is followed by a newline, as the expected value shows.
        assertEquals("Concurred by\nMeena Iyer\n", texts(task.findViewById(R.id.row_concurrence)));
        task.findViewById(R.id.imagecomplianceDescription).performClick();
        // The description opens a dialog whose text sits in the platform's standard message view.
        assertEquals("Pay PF dues and file the monthly return", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Dismissed so later dialog lookups do not find this one.
        ShadowDialog.getLatestDialog().dismiss();
        task.findViewById(R.id.next).performClick();
        assertEquals("Board Meeting Minutes", name(task));
        task.findViewById(R.id.prev).performClick();
        assertEquals("Monthly PF Return", name(task));
        // Action 0 is the spinner's first entry, and submitting with it only asks for an action
        // choice.
        submit(task, 0);
        assertEquals(task.getString(R.string.select_action), toast());

        // Approving moves the screen on to the unit's next task, as the next check shows.
        submit(task, 1);
        assertEquals("Approved successfully", toast());
        assertEquals("Board Meeting Minutes", name(task));
        // Rejecting (action 3) is refused until remarks are entered.
        submit(task, 3);
        assertEquals(task.getString(R.string.remarks_required), toast());
        setText(task, R.id.mReject_remarks, "Minutes unsigned");
        // A wrong password leaves the task in place; the correct one rejects it and, with no task
        // left, finishes the screen.
        confirm(task, "Wrong@1234");
        assertEquals(task.getString(R.string.message_invalid_password), toast());
        confirm(task, "Ravi@1234");
        assertEquals(task.getString(R.string.compliance_approval_rejected), toast());
        assertTrue(task.isFinishing());

        // nothing awaits the approver any more
        View empty = openList(main, R.id.nav_approval).getView().findViewById(R.id.msg_text);
        // Both tasks of the unit are now resolved, so the approval list shows its empty message.
        assertTrue(waitFor(() -> empty.getVisibility() == View.VISIBLE));
    }

    @Test
    public void recallViewIsReadOnlyAndDownloadsTheAttachedDocument() {
        ClientMainPage main = mainPage("ravi", "Ravi@1234");
        ComplianceApprovalDetails task = openTask(main, rows(recallList(main, R.id.nav_recall)));
        assertEquals("Task Recall", task.getTitle().toString());
        assertEquals("Monthly PF Return", name(task));
        // In recall mode both the Submit button and the action row are hidden.
        assertEquals(View.GONE, task.findViewById(R.id.submit).getVisibility());
        assertEquals(View.GONE, task.findViewById(R.id.action_row).getVisibility());
        ListView files = task.findViewById(R.id.dfiles_list);
        View row = files.getAdapter().getView(0, null, files);
        assertEquals("pf_challan_3", ((TextView) row.findViewById(R.id.tv_string_data)).getText().toString());
        row.findViewById(R.id.btn_download).performClick();
        // The list shows the name without its extension, while the saved file adds .pdf:
        // pf_challan_3 becomes pf_challan_3.pdf in the app's external files folder.
        File file = new File(task.getExternalFilesDir("Obsanex"), "pf_challan_3.pdf");
        assertTrue(toast(), waitFor(file::exists));
        assertEquals("File pf_challan_3.pdf Downloaded Successfully on Obsanex", toast());
    }

    /** The device's document store as the picker hands it out: content://picked/NAME?size=BYTES. */
    public static class Picked extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(android.net.Uri uri, String[] p, String s, String[] a, String o) {
            android.database.MatrixCursor c = new android.database.MatrixCursor(new String[]{android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE});
            c.addRow(new Object[]{uri.getLastPathSegment(), Long.parseLong(uri.getQueryParameter("size"))});
            return c;
        }
        /**
         * Whatever the name, it serves a fresh temporary file holding "picked " and the name,
         * opened read-only.
         */
        @Override public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode) throws java.io.FileNotFoundException {
            try {
                File f = File.createTempFile("picked", ".pdf");
                java.nio.file.Files.write(f.toPath(), ("picked " + uri.getLastPathSegment()).getBytes());
                return android.os.ParcelFileDescriptor.open(f, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (java.io.IOException e) {
                // openFile may only throw FileNotFoundException, so a write failure is rethrown as
                // one with the same message.
                throw new java.io.FileNotFoundException(e.getMessage());
            }
        }
        /**
         * Every URI reports the PDF type, whatever its name.
         */
        @Override public String getType(android.net.Uri uri) { return "application/pdf"; }
        /**
         * Writes are not supported: insert returns null and delete and update report zero rows.
         */
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) { return null; }
        @Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    /** Taps the document button and hands back the picked document. */
    static void pick(ComplianceApprovalDetails task, String name, long size) {
        task.findViewById(R.id.docUpload).performClick();
        android.content.Intent picked = new android.content.Intent().setData(android.net.Uri.parse("content://picked/" + name + "?size=" + size));
        // The picker is started for a result, and its intent is answered with RESULT_OK and the
        // built URI as data.
        shadowOf(task).receiveResult(shadowOf(task).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, picked);
    }

    @Test
    public void rectifyStagesFilesWithinTheLimitAndSendsThemBack() {
        org.robolectric.Robolectric.setupContentProvider(Picked.class, "picked");
        ClientMainPage main = mainPage("ravi", "Ravi@1234");
        ComplianceApprovalDetails task = openTask(main, rows(openList(main, R.id.nav_approval)));
        // Action 2 is rectify, which shows the upload layout.
        choose(task, 2);
        assertEquals(View.VISIBLE, task.findViewById(R.id.layout_FileUpload).getVisibility());
        // 150L << 20 is 157286400 bytes (150 MiB), over the 100 MB limit the toast names; the file
        // is never staged.
        pick(task, "huge.pdf", 150L << 20);
        assertEquals("Maximum file size (100Mb) limit exceeded.", toast());
        androidx.recyclerview.widget.RecyclerView grid = task.findViewById(R.id.recyclerview);
        pick(task, "tool.exe", 2048);
        assertTrue(waitFor(() -> "Unsupported file type".equals(toast())));
        // Neither the oversized nor the refused file reached the grid.
        assertEquals(0, grid.getAdapter().getItemCount());
        choose(task, 2);
        pick(task, "wrong.pdf", 2048);
        // RecyclerView binds its rows on layout, so the wait also needs a view holder before the
        // next line reads its text.
        assertTrue(waitFor(() -> grid.getAdapter().getItemCount() == 1 && grid.findViewHolderForAdapterPosition(0) != null));
        assertTrue(texts(grid), texts(grid).contains("wrong.pdf"));
        // Removing the staged file empties the grid, so only the next pick is sent.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete).performClick();
        assertEquals(0, grid.getAdapter().getItemCount());
        pick(task, "challan.pdf", 2048);
        assertTrue(waitFor(() -> grid.getAdapter().getItemCount() == 1));

        setText(task, R.id.mReject_remarks, "Attach the challan");
        // Rectify goes through with remarks and exactly one staged file.
        submit(task, 2);
        assertEquals(task.getString(R.string.compliance_approval_rectified), toast());
        // back with the assignee: one task of the unit still awaits approval
        InnerComplianceApproval left = InnerComplianceApprovalTest.openUnit(main, rows(openList(main, R.id.nav_approval)));
        // The unit held two tasks awaiting approval, and the rectified one has gone back to the
        // assignee.
        assertEquals("Total Compliance: 1", ((TextView) left.findViewById(R.id.total_compliance)).getText().toString());
    }

    /** Taps Submit, confirms with the password and waits for the toast that follows. */
    static void confirm(ComplianceApprovalDetails task, String password) {
        task.findViewById(R.id.submit).performClick();
        // peek leaves the request queued while returnResult hands the password screen's result
        // back to the task.
        OnOccurConfirmationActivity confirm = start(OnOccurConfirmationActivity.class, shadowOf(task).peekNextStartedActivityForResult().intent);
        setText(confirm, R.id.m_password, password);
        confirm.findViewById(R.id.btn_submit).performClick();
        returnResult(task, confirm);
        String before = toast();
        waitFor(() -> toast() != before);
    }
}
