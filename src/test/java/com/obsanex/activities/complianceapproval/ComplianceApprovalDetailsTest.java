package com.obsanex.activities.complianceapproval;

import static app.approval.ui.ComplianceApprovalTest.openList;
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

import support.AppHarness;

public class ComplianceApprovalDetailsTest extends AppHarness {

    /** Opens the first task of the first unit of a list, the way the taps do. */
    public static ComplianceApprovalDetails openTask(ClientMainPage main, ListView units) {
        InnerComplianceApproval tasks = InnerComplianceApprovalTest.openUnit(main, units);
        shadowOf((ListView) tasks.findViewById(R.id.compliance_app_list)).performItemClick(0);
        return start(ComplianceApprovalDetails.class, shadowOf(tasks).getNextStartedActivityForResult().intent);
    }

    static String name(ComplianceApprovalDetails task) {
        return ((TextView) task.findViewById(R.id.complianceName)).getText().toString();
    }

    /** Picks an action, taps Submit and waits for the toast that follows. */
    static void submit(ComplianceApprovalDetails task, int action) {
        ((Spinner) task.findViewById(R.id.actionSpinner)).setSelection(action);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        String before = toast();
        task.findViewById(R.id.submit).performClick();
        waitFor(() -> toast() != before);
    }

    @Test
    public void approverStepsThroughTheTasksApprovesOneAndRejectsTheOtherWithThePassword() {
        ClientMainPage main = mainPage("ravi", "Ravi@1234");
        ComplianceApprovalDetails task = openTask(main, rows(openList(main, R.id.nav_approval)));
        assertEquals("Monthly PF Return", name(task));
        task.findViewById(R.id.next).performClick();
        assertEquals("Board Meeting Minutes", name(task));
        task.findViewById(R.id.prev).performClick();
        assertEquals("Monthly PF Return", name(task));
        submit(task, 0);
        assertEquals(task.getString(R.string.select_action), toast());

        submit(task, 1);
        assertEquals("Approved successfully", toast());
        assertEquals("Board Meeting Minutes", name(task));
        submit(task, 3);
        assertEquals(task.getString(R.string.remarks_required), toast());
        setText(task, R.id.mReject_remarks, "Minutes unsigned");
        confirm(task, "Wrong@1234");
        assertEquals(task.getString(R.string.message_invalid_password), toast());
        confirm(task, "Ravi@1234");
        assertEquals(task.getString(R.string.compliance_approval_rejected), toast());
        assertTrue(task.isFinishing());

        // nothing awaits the approver any more
        View empty = openList(main, R.id.nav_approval).getView().findViewById(R.id.msg_text);
        assertTrue(waitFor(() -> empty.getVisibility() == View.VISIBLE));
    }

    /** Taps Submit, confirms with the password and waits for the toast that follows. */
    static void confirm(ComplianceApprovalDetails task, String password) {
        task.findViewById(R.id.submit).performClick();
        OnOccurConfirmationActivity confirm = start(OnOccurConfirmationActivity.class, shadowOf(task).peekNextStartedActivityForResult().intent);
        setText(confirm, R.id.m_password, password);
        confirm.findViewById(R.id.btn_submit).performClick();
        returnResult(task, confirm);
        String before = toast();
        waitFor(() -> toast() != before);
    }
}
