/*
 * Exercises the unit-level task list reached from the two recall menus. openUnit taps the first
 * unit and starts the activity the main page launched, and confirm runs the password round trip
 * behind the recall button. The first test checks the validation order on that button: an action,
 * then a ticked task, then remarks. It also checks that only the correct password drops the unit
 * total from 3 to 2, both on screen and on a fresh load. The second test ticks every task, sends
 * them back and expects the recall list to be empty.
 */
package com.obsanex.activities.complianceapproval;

import static app.approval.ui.ComplianceApprovalTest.recallList;
import static app.approval.ui.ComplianceApprovalTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.aparajitha.obsanex.R;
import com.obsanex.activities.ClientMainPage;
import com.obsanex.activities.onoccurrence.OnOccurConfirmationActivity;

import org.junit.Test;

import support.AppHarness;

public class InnerComplianceApprovalTest extends AppHarness {

    /** Opens the tasks of the first unit of a list, the way a tap on the unit does. */
    public static InnerComplianceApproval openUnit(ClientMainPage main, ListView units) {
        // Taps row 0 of the unit list through the shadow, which fires the item click listener.
        shadowOf(units).performItemClick(0);
        return start(InnerComplianceApproval.class, shadowOf(main).getNextStartedActivity());
    }

    /** Taps the action button, confirms with the password and waits for the toast that follows. */
    static void confirm(InnerComplianceApproval tasks, String password) {
        // The recall button submits whatever action the spinner holds, so it leads to the password
        // screen only once validation passes.
        tasks.findViewById(R.id.btn_recall).performClick();
        OnOccurConfirmationActivity confirm = start(OnOccurConfirmationActivity.class, shadowOf(tasks).peekNextStartedActivityForResult().intent);
        setText(confirm, R.id.m_password, password);
        confirm.findViewById(R.id.btn_submit).performClick();
        returnResult(tasks, confirm);
        String before = toast();
        // The wait compares references and ignores its boolean result, so a missing toast surfaces
        // in the caller's next assertion.
        waitFor(() -> toast() != before);
    }

    @Test
    public void approveRecallReturnsTheSelectedTaskForApprovalAgain() {
        ClientMainPage main = mainPage("ravi", "Ravi@1234");
        InnerComplianceApproval tasks = openUnit(main, rows(recallList(main, R.id.nav_approve_recall)));
        TextView total = tasks.findViewById(R.id.total_compliance);
        assertEquals("Total Compliance: 3", total.getText().toString());
        tasks.findViewById(R.id.btn_recall).performClick();
        // With no action chosen, the button only asks for a selection.
        assertEquals(tasks.getString(R.string.recall_selection_msg), toast());
        Spinner action = tasks.findViewById(R.id.spinner_recall);
        action.setSelection(3);
        tasks.findViewById(R.id.btn_recall).performClick();
        // An action is chosen but no task is ticked.
        assertEquals(tasks.getString(R.string.recall_empty_list_msg), toast());
        ListView list = tasks.findViewById(R.id.compliance_app_list);
        ((CheckBox) ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0)).setChecked(true);
        tasks.findViewById(R.id.btn_recall).performClick();
        assertEquals(tasks.getString(R.string.remarks_required), toast());
        setText(tasks, R.id.recall_remarks, "Check the challan");

        confirm(tasks, "Wrong@1234");
        assertEquals(tasks.getString(R.string.message_invalid_password), toast());
        // A wrong password changes nothing, so the total stays at 3.
        assertEquals("Total Compliance: 3", total.getText().toString());

        confirm(tasks, "Ravi@1234");
        assertEquals(tasks.getString(R.string.msg_recall_approved_success), toast());
        assertEquals("Total Compliance: 2", total.getText().toString());
        // the server no longer lists it as approved
        InnerComplianceApproval again = openUnit(main, rows(recallList(main, R.id.nav_approve_recall)));
        // A fresh load from the server agrees with the updated count.
        assertEquals("Total Compliance: 2", ((TextView) again.findViewById(R.id.total_compliance)).getText().toString());
    }

    @Test
    public void taskRecallSendsTheSelectedTasksBackToTheAssignee() {
        ClientMainPage main = mainPage("ravi", "Ravi@1234");
        InnerComplianceApproval tasks = openUnit(main, rows(recallList(main, R.id.nav_recall)));
        assertEquals("Task Recall", tasks.getTitle().toString());
        assertEquals("Total Compliance: 1", ((TextView) tasks.findViewById(R.id.total_compliance)).getText().toString());
        ((android.widget.CheckBox) tasks.findViewById(R.id.recall_select_all)).performClick();
        setText(tasks, R.id.recall_remarks, "Wrong challan");
        // The action spinner is set only when the static flag on the main page is false.
        if (!ClientMainPage.isRecallWithDetails) ((Spinner) tasks.findViewById(R.id.spinner_recall)).setSelection(1);
        confirm(tasks, "Ravi@1234");
        assertEquals(tasks.getString(R.string.recall_approval_success_msg), toast());
        assertTrue(tasks.isFinishing());
        // the server no longer lists it for recall
        View empty = recallList(main, R.id.nav_recall).getView().findViewById(R.id.msg_text);
        assertTrue(waitFor(() -> empty.getVisibility() == View.VISIBLE));
    }
}
