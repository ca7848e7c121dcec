/*
 * Opens the first task awaiting approval and follows its two history links: the interim saves and
 * the remarks history. The tests check the listed rows and that tapping a file name saves that
 * file. tapText walks a row's view tree and clicks every TextView whose text contains the name.
 * download applies tapText to every row, waits for the file in the app's external files folder and
 * reads it back. The bytes are read as ISO-8859-1, so any byte decodes and contains can search it.
 */
package com.obsanex.activities.compliancetask;

import static app.approval.ui.ComplianceApprovalTest.openList;
import static app.approval.ui.ComplianceApprovalTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.aparajitha.obsanex.R;
import com.obsanex.activities.ClientMainPage;
import com.obsanex.activities.complianceapproval.ComplianceApprovalDetails;
import com.obsanex.activities.complianceapproval.ComplianceApprovalDetailsTest;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import support.AppHarness;

public class ApprovalHistoriesTest extends AppHarness {

    /** Taps the first shown text of a list row that contains the given text. */
    static void tapText(View view, String part) {
        // Every matching TextView in every nested group is clicked, so a name shown twice in a row
        // is tapped twice.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(part)) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) tapText(((ViewGroup) view).getChildAt(i), part);
        }
    }

    static String rowsOf(ListView list) {
        StringBuilder sb = new StringBuilder();
        // A null convertView builds every row fresh, including rows not on screen, and the row
        // texts are joined in order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) sb.append(texts(list.getAdapter().getView(i, null, list)));
        return sb.toString();
    }

    /** Taps the document in the list and waits for the file the app saves. */
    static String download(Activity screen, ListView list, String name) throws Exception {
        // Clicks reach the listeners set while each row is built, even though these rows are not
        // attached to the list.
        for (int i = 0; i < list.getAdapter().getCount(); i++) tapText(list.getAdapter().getView(i, null, list), name);
        File file = new File(screen.getExternalFilesDir("Obsanex"), name);
        assertTrue(toast(), waitFor(file::exists));
        return new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
    }

    static ComplianceApprovalDetails firstTask() {
        ClientMainPage main = mainPage("ravi", "Ravi@1234");
        return ComplianceApprovalDetailsTest.openTask(main, rows(openList(main, R.id.nav_approval)));
    }

    @Test
    public void interimHistoryListsTheSavesAndDownloadsTheirFile() throws Exception {
        ComplianceApprovalDetails task = firstTask();
        assertTrue(task.findViewById(R.id.img_interim_details).isShown());
        // Clears earlier intents, such as the one that opened this task, so the wait below only
        // sees what the interim icon starts.
        shadowOf(task.getApplication()).clearNextStartedActivities();
        task.findViewById(R.id.img_interim_details).performClick();
        assertTrue(waitFor(() -> shadowOf(task).peekNextStartedActivity() != null));
        android.content.Intent opened = shadowOf(task).getNextStartedActivity();
        // The intent's text is the failure message, so a wrong screen shows what was started.
        assertEquals(opened.toString(), InterimActivity.class.getName(), opened.getComponent().getClassName());
        InterimActivity interim = start(InterimActivity.class, opened);
        ListView list = interim.findViewById(R.id.interim_list);
        assertTrue(rowsOf(list), rowsOf(list).contains("Dues paid, return pending\npf_payment_0.pdf"));
        assertTrue(download(interim, list, "pf_payment_0.pdf").contains("pf_payment_0.pdf of task 116"));
        assertEquals("File pf_payment_0.pdf Downloaded Successfully on Obsanex", toast());
    }

    @Test
    public void remarksHistoryListsWhoDidWhatAndDownloadsTheFiles() throws Exception {
        ComplianceApprovalDetails task = firstTask();
        assertTrue(task.findViewById(R.id.img_comp_history).isShown());
        task.findViewById(R.id.img_comp_history).performClick();
        ComplianceRemarksHistory history = start(ComplianceRemarksHistory.class, shadowOf(task).getNextStartedActivity());
        ListView list = history.findViewById(R.id.compliance_app_list);
        // The wait's result is ignored; an empty list fails the match on the next line.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // (?s) lets . match newlines. Each entry reads as a time, a role, the remark and any file
        // name, and the dates are left loose so the match holds on any run date.
        assertTrue(rowsOf(list), rowsOf(list).matches("(?s).+ \\d\\d:\\d\\d - Assignee\nReturn filed after the payment\npf_challan_0.pdf .+ \\d\\d:\\d\\d - Concurrer\nReturn matches the payment\n"));
        assertTrue(download(history, list, "pf_challan_0.pdf").contains("pf_challan_0.pdf of task 116"));
        assertEquals("File pf_challan_0.pdf Downloaded Successfully on Obsanex", toast());
    }
}
