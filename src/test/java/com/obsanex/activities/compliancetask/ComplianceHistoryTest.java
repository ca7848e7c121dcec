/*
 * Works the assignee's task screen reached from the dashboard's second page. It covers a late
 * completion confirmed by password, the format download, an interim save, marking a task not
 * applicable, and attaching, downloading and removing a file. Each test waits for the details
 * list, taps a row by position and starts the task screen from the intent started for a result.
 * Dates come from today in the screen's dd-MMM-yyyy US pattern, so the checks hold on any run
 * date. The first test hands the confirmation result back by hand, then returns result 3 to the
 * dashboard to check that the list refreshes.
 */
package com.obsanex.activities.compliancetask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.aparajitha.obsanex.R;
import com.obsanex.activities.onoccurrence.OnOccurConfirmationActivity;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.approval.ui.ComplianceDetailsFragment;
import app.calendar.ComplianceDashboardFragment;
import app.calendar.ComplianceDashboardTest;
import support.AppHarness;

public class ComplianceHistoryTest extends AppHarness {

    private static String date(int daysFromNow) {
        // 86400000L keeps the product in long: as an int, daysFromNow times 86400000 overflows
        // past 24 days (2^31 / 86400000 is about 24.8). Days are counted as 24 hours in the
        // default time zone.
        return new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(new Date(System.currentTimeMillis() + daysFromNow * 86400000L));
    }

    /** Taps a date field and picks the day this many days from now in the picker it opens. */
    private static void pick(ComplianceHistory task, int id, int daysFromNow) {
        task.findViewById(id).performClick();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        java.time.LocalDate day = java.time.LocalDate.now().plusDays(daysFromNow);
        // DatePickerDialog months run from 0, so LocalDate's month 1 to 12 is lowered by one.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the date listener has written the field before it is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(date(daysFromNow), ((android.widget.TextView) task.findViewById(id)).getText().toString());
    }

    @Test
    public void lateCompletionAsksThePasswordThenSubmitsAndTheListRefreshes() {
        ComplianceDashboardFragment dashboard = ComplianceDashboardTest.openDetails();
        ((ViewPager) dashboard.getView().findViewById(R.id.viewpager)).setCurrentItem(1);
        ComplianceDetailsFragment current = ComplianceDashboardTest.page(dashboard, ComplianceDetailsFragment.class);
        ListView list = current.getView().findViewById(R.id.upcoming_dtls_list);
        assertTrue(waitFor(() -> ComplianceDashboardTest.rows(list).contains("Annual Return under Factories Act")));
        // By due date: tasks 114, 105, 106 (due five days ago), 103.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        // Kept so the task screen's result can be handed back to the dashboard at the end.
        Intent opened = shadowOf(current.getActivity()).peekNextStartedActivityForResult().intent;
        ComplianceHistory task = start(ComplianceHistory.class, opened);
        assertTrue(texts(task.getWindow().getDecorView()).contains("Annual Return under Factories Act"));

        // The next due date comes with the task, a year (its period) after its due date, and is not for the user to change.
        android.widget.TextView nextDue = task.findViewById(R.id.nextDueDate);
        // Five days back plus one year is the due date shifted by its yearly period.
        assertEquals(java.time.LocalDate.now().minusDays(5).plusYears(1).format(java.time.format.DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.US)),
                nextDue.getText().toString());
        assertFalse(nextDue.isEnabled());
        pick(task, R.id.docDate, 0);
        setText(task, R.id.remark, "Filed");
        task.findViewById(R.id.submit).performClick();
        Intent ask = shadowOf(task).getNextStartedActivity();
        assertEquals(OnOccurConfirmationActivity.class.getName(), ask.getComponent().getClassName());
        OnOccurConfirmationActivity confirm = start(OnOccurConfirmationActivity.class, ask);
        // An empty password is refused on the confirmation screen itself, before any result is
        // returned.
        confirm.findViewById(R.id.btn_submit).performClick();
        assertEquals(app.getString(R.string.password_required), toast());
        setText(confirm, R.id.m_password, "Wrong@1234");
        confirm.findViewById(R.id.btn_submit).performClick();
        // Hands the confirmation screen's result code and intent to the task screen, as the
        // platform would on return.
        shadowOf(task).receiveResult(ask, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        assertTrue(toast(), waitFor(() -> app.getString(R.string.message_invalid_password).equals(toast())));

        task.findViewById(R.id.submit).performClick();
        ask = shadowOf(task).getNextStartedActivity();
        confirm = start(OnOccurConfirmationActivity.class, ask);
        setText(confirm, R.id.m_password, "Asha@1234");
        confirm.findViewById(R.id.btn_submit).performClick();
        shadowOf(task).receiveResult(ask, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        assertTrue(toast(), waitFor(() -> app.getString(R.string.submitted_success).equals(toast())));
        // The submitted task leaves the screen's list: the one before it shows, and back returns result 3.
        String shown = texts(task.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Labour Welfare Fund Contribution"));
        task.onBackPressed();
        // Back reports result 3, which the dashboard is then given to refresh its list.
        assertEquals(3, shadowOf(task).getResultCode());
        shadowOf(current.getActivity()).receiveResult(opened, 3, shadowOf(task).getResultIntent());
        assertTrue(waitFor(() -> !ComplianceDashboardTest.rows(list).contains("Annual Return under Factories Act")));
        assertTrue(ComplianceDashboardTest.rows(list).contains("Monthly PF Return"));
    }

    @Test
    public void downloadsTheFormatSavesAsInterimAndMarksNotApplicable() {
        ComplianceDashboardFragment dashboard = ComplianceDashboardTest.openDetails();
        ((ViewPager) dashboard.getView().findViewById(R.id.viewpager)).setCurrentItem(1);
        ComplianceDetailsFragment current = ComplianceDashboardTest.page(dashboard, ComplianceDetailsFragment.class);
        ListView list = current.getView().findViewById(R.id.upcoming_dtls_list);
        assertTrue(waitFor(() -> ComplianceDashboardTest.rows(list).contains("Monthly PF Return")));
        // Position 3 is the fourth row of the list sorted by due date; the id passed matches the
        // position.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        ComplianceHistory task = start(ComplianceHistory.class, shadowOf(current.getActivity()).peekNextStartedActivityForResult().intent);
        assertTrue(texts(task.getWindow().getDecorView()).contains("Monthly PF Return"));

        task.findViewById(R.id.download_text).performClick();
        // String.valueOf turns a null toast into "null", so contains cannot throw while no toast
        // is shown yet.
        assertTrue(toast(), waitFor(() -> String.valueOf(toast()).contains("pf_return_form.pdf")));
        // The saved format file must exist with some content, since length is 0 for a missing
        // file.
        assertTrue(new java.io.File(app.getExternalFilesDir("Obsanex"), "pf_return_form.pdf").length() > 0);

        setText(task, R.id.remark, "Half done");
        task.findViewById(R.id.save).performClick();
        assertTrue(toast(), waitFor(() -> String.valueOf(toast()).contains("saved")));

        // Not applicable needs remarks, then a confirmation.
        task.findViewById(R.id.cb_not_applicable).performClick();
        task.findViewById(R.id.submit).performClick();
        // Not applicable is refused until remarks are given.
        assertEquals(app.getString(R.string.enter_remarks_required), toast());
        setText(task, R.id.remark, "Unit closed this month");
        task.findViewById(R.id.submit).performClick();
        // The confirmation is a dialog, so its yes button is tapped on the latest dialog rather
        // than through a new activity.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertTrue(toast(), waitFor(() -> app.getString(R.string.submitted_success).equals(toast())));
    }

    @Test
    public void attachesUploadsAndRemovesAFile() throws Exception {
        ComplianceDashboardFragment dashboard = ComplianceDashboardTest.openDetails();
        ((ViewPager) dashboard.getView().findViewById(R.id.viewpager)).setCurrentItem(1);
        ComplianceDetailsFragment current = ComplianceDashboardTest.page(dashboard, ComplianceDetailsFragment.class);
        ListView list = current.getView().findViewById(R.id.upcoming_dtls_list);
        assertTrue(waitFor(() -> ComplianceDashboardTest.rows(list).contains("Monthly PF Return")));
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        ComplianceHistory task = start(ComplianceHistory.class, shadowOf(current.getActivity()).peekNextStartedActivityForResult().intent);

        // A program is refused by the file server.
        java.io.File tool = new java.io.File(app.getCacheDir(), "tool.exe");
        // A two-byte file with a .exe name, given to the picker's result as a file URI.
        java.nio.file.Files.write(tool.toPath(), "MZ".getBytes());
        task.findViewById(R.id.docUpload).performClick();
        Intent picker = shadowOf(task).getNextStartedActivity();
        // The upload button starts the system document picker, whose result is then answered by
        // hand with the file's URI.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(task).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(tool)));
        assertTrue(toast(), waitFor(() -> app.getString(R.string.message_unsupported_file).equals(toast())));

        java.io.File file = new java.io.File(app.getCacheDir(), "receipt.pdf");
        java.nio.file.Files.write(file.toPath(), "%PDF-1.4 receipt".getBytes());
        task.findViewById(R.id.docUpload).performClick();
        picker = shadowOf(task).getNextStartedActivity();
        shadowOf(task).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
        // A PDF name is accepted and the upload toast reads "success".
        assertTrue(toast(), waitFor(() -> "success".equals(toast())));
        // Back and forth: the task shows again with the files staged on the server.
        task.findViewById(R.id.prev).performClick();
        task.findViewById(R.id.next).performClick();
        ListView staged = task.findViewById(R.id.attachedList);
        // The upload stages the file under a numbered name.
        assertTrue(waitFor(() -> ComplianceDashboardTest.rows(staged).contains("receipt-")));
        android.view.View row = staged.getAdapter().getView(0, null, staged);
        // The staged name is read from the row, so the download path matches whatever numbered
        // name the server gave.
        String name = ((android.widget.TextView) row.findViewById(R.id.tv_string_data)).getText().toString();
        row.findViewById(R.id.btn_download).performClick();
        java.io.File saved = new java.io.File(app.getExternalFilesDir("Obsanex"), name);
        assertTrue(toast(), waitFor(saved::exists));
        // The downloaded bytes match what was uploaded.
        assertEquals("%PDF-1.4 receipt", new String(java.nio.file.Files.readAllBytes(saved.toPath())));

        staged.getAdapter().getView(0, null, staged).findViewById(R.id.btn_number_data).performClick();
        // The row's number button removes the staged file, and the list no longer shows it.
        assertTrue(waitFor(() -> !ComplianceDashboardTest.rows(staged).contains("receipt-")));

        // A name without an extension goes up whole, and the file server refuses it.
        java.io.File notes = new java.io.File(app.getCacheDir(), "notes");
        java.nio.file.Files.write(notes.toPath(), "notes".getBytes());
        task.findViewById(R.id.docUpload).performClick();
        picker = shadowOf(task).getNextStartedActivity();
        shadowOf(task).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(notes)));
        // The extension-less file is refused like the .exe one.
        assertTrue(toast(), waitFor(() -> app.getString(R.string.message_unsupported_file).equals(toast())));
    }
}
