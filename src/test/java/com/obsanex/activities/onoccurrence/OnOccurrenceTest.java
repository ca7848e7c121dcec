/*
 * Drives the on-occurrence compliance flow from the unit list to its screens. openUnit and open
 * tap rows and start the recorded Intent. The helpers below (pickDate, confirm, text and DAY) fill
 * in dates and the password confirmation. The tests cover paging past a hundred rows, a task's
 * history, the cases with no history and with an expired session, starting a task by date or by
 * hour, and a time picker that survives recreation.
 */
package com.obsanex.activities.onoccurrence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.aparajitha.obsanex.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import app.approval.ui.OnOccurrenceComplianceFragment;
import app.approval.ui.OnOccurrenceComplianceTest;
import support.AppHarness;

public class OnOccurrenceTest extends AppHarness {

    /** Taps the unit row of the on-occurrence list and starts the screen the app opens. */
    static OnOccurrenceComplianceActivity openUnit(OnOccurrenceComplianceFragment f, int row) {
        f.listView.performItemClick(null, row, 0);
        return start(OnOccurrenceComplianceActivity.class, shadowOf(f.getActivity()).getNextStartedActivity());
    }

    /** Taps a compliance row (task) or its history icon and starts the screen the app opens. */
    static <T extends Activity> T open(OnOccurrenceComplianceActivity list, int row, Class<T> type) {
        if (type == OnOccurCompHistoryActivity.class)
            list.compliancesList.getAdapter().getView(row, null, list.compliancesList).findViewById(R.id.img_history).performClick();
        else
            list.compliancesList.performItemClick(null, row, 0);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return start(type, next);
    }

    static String total(Activity a) {
        return ((TextView) a.findViewById(R.id.total_compliance)).getText().toString();
    }

    @Test
    public void pagedListPastHundredRows() throws Exception {
        // Seeds 130 Pune Plant tasks and shows more rows at 50, 75, 100 and 125 before opening the
        // second unit row.
        reseed(OnOccurrenceComplianceTest.punePlantTasks(130));
        OnOccurrenceComplianceFragment f = OnOccurrenceComplianceTest.openOnOccurrence();
        for (int rows = 50; rows <= 125; rows += 25) OnOccurrenceComplianceTest.showMore(f, rows);
        OnOccurrenceComplianceActivity list = openUnit(f, 1);
        assertEquals("Total Compliance: 123", total(list));

        AbsListView.OnScrollListener scroll = shadowOf(list.compliancesList).getOnScrollListener();
        // The first visible row 115 plus 8 visible rows reaches the total of 123, so the list sits
        // at its end. Going idle then loads the next page, and both the total and the adapter
        // count grow to 131.
        scroll.onScroll(list.compliancesList, 115, 8, 123);
        scroll.onScrollStateChanged(list.compliancesList, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertTrue(waitFor(() -> total(list).equals("Total Compliance: 131")));
        assertEquals(131, list.compliancesList.getAdapter().getCount());
    }

    @Test
    public void historyOfATaskNoHistoryAndExpiredSession() {
        OnOccurrenceComplianceActivity list = openUnit(OnOccurrenceComplianceTest.openOnOccurrence(), 0);
        OnOccurCompHistoryActivity history = open(list, 0, OnOccurCompHistoryActivity.class);
        assertTrue(waitFor(() -> history.appList.getAdapter() != null));
        // Expected dates are worked out from today, as the dates in the history are, so the result
        // does not depend on the run date.
        String day = LocalDate.now().minusDays(100).format(DAY);
        assertTrue(texts(history.getWindow().getDecorView()).startsWith("Compliance History\nCompliance\nAccident Report (Form 18)\n"
                + "Statutory\nFactories Act, 1948 - Section 88\nUnit\nChennai Plant\nDescription\nReport an accident to the Inspector\n"));
        assertEquals("Start date\n" + day + "\nDue date\n" + LocalDate.now().minusDays(98).format(DAY) + "\nAssignee\nAsha Rao\n"
                        + "Completed on\n" + LocalDate.now().minusDays(99).format(DAY) + "\nConcurred by\nConcurred on\nApproved by\nRavi Kumar\n"
                        + "Approved on\n" + LocalDate.now().minusDays(99).format(DAY) + " 10:00\nStatus\nComplied\n",
                texts(history.appList.getAdapter().getView(0, null, history.appList)));

        // The second task has no history, so its screen closes with the no-history toast.
        OnOccurCompHistoryActivity none = open(list, 1, OnOccurCompHistoryActivity.class);
        assertTrue(waitFor(none::isFinishing));
        assertEquals(app.getString(R.string.no_history_available), toast());

        // Overwrites the stored session, so the next history request fails. The screen then closes
        // with the session-expired toast and never gets an adapter.
        app.getSharedPreferences("userdetails", 0).edit().putString("session", "expired").commit();
        OnOccurCompHistoryActivity expired = open(list, 0, OnOccurCompHistoryActivity.class);
        assertTrue(waitFor(expired::isFinishing));
        assertEquals(app.getString(R.string.session_expired), toast());
        assertNull(expired.appList.getAdapter());
    }

    @Test
    public void startATaskWithThePassword() {
        OnOccurrenceComplianceActivity list = openUnit(OnOccurrenceComplianceTest.openOnOccurrence(), 0);
        StartOnOccurrenceTaskActivity task = open(list, 0, StartOnOccurrenceTaskActivity.class);
        View start = task.findViewById(R.id.startTask);
        start.performClick();
        assertEquals(app.getString(R.string.start_date_required), toast());

        LocalDate day = LocalDate.now().minusDays(3);
        // Picking a start date fills the due date two days later. A start three days ago, for
        // example, gives a due date of yesterday.
        pickDate(task, R.id.startDate, day);
        assertEquals(day.format(DAY), text(task, R.id.startDate));
        assertEquals(day.plusDays(2).format(DAY), text(task, R.id.dueDate));
        start.performClick();
        assertEquals(app.getString(R.string.remarks_required), toast());

        setText(task, R.id.remarks, "Boiler accident");
        // Answering No returns RESULT_CANCELED, and the task screen stays open.
        OnOccurConfirmationActivity confirm = confirm(task, start, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(confirm).getResultCode());
        assertFalse(task.isFinishing());

        // An empty password is refused on the confirm screen itself, which stays open.
        confirm = confirm(task, start, "");
        assertEquals(app.getString(R.string.password_required), toast());
        assertFalse(confirm.isFinishing());
        confirm = confirm(task, start, "Asha@0000");
        // A wrong password comes back with result code 777, and the task screen then shows the
        // invalid-password toast and stays open.
        assertEquals(777, shadowOf(confirm).getResultCode());
        assertTrue(waitFor(() -> app.getString(R.string.message_invalid_password).equals(toast())));
        assertFalse(task.isFinishing());

        // The right password starts the task. Its history then holds two rows, and the new row's
        // dates carry a 00:00 time.
        confirm(task, start, "Asha@1234");
        assertTrue(waitFor(() -> app.getString(R.string.compliance_started_success).equals(toast())));
        assertTrue(task.isFinishing());
        OnOccurCompHistoryActivity history = open(list, 0, OnOccurCompHistoryActivity.class);
        assertTrue(waitFor(() -> history.appList.getAdapter() != null));
        assertEquals(2, history.appList.getAdapter().getCount());
        assertTrue(texts(history.appList.getAdapter().getView(0, null, history.appList)).startsWith("Start date\n" + day.format(DAY)
                + " 00:00\nDue date\n" + day.plusDays(2).format(DAY) + " 00:00\nAssignee\nAsha Rao\nCompleted on\n"));
    }

    @Test
    public void hourBasedTaskChecksTheTimes() throws Exception {
        // Giving the sixth seeded compliance a "5 Hour(s)" window makes the second row an
        // hour-based task, which shows time fields.
        reseed(data -> data.getJSONArray("compliances").getJSONObject(5).put("within", "5 Hour(s)"));
        OnOccurrenceComplianceActivity list = openUnit(OnOccurrenceComplianceTest.openOnOccurrence(), 0);
        StartOnOccurrenceTaskActivity task = open(list, 1, StartOnOccurrenceTaskActivity.class);
        assertTrue(task.findViewById(R.id.startTime).isShown() && task.findViewById(R.id.dueTime).isShown());
        LocalDate today = LocalDate.now();
        pickDate(task, R.id.startDate, today);
        task.findViewById(R.id.startTask).performClick();
        assertEquals(app.getString(R.string.start_time_required), toast());

        task.findViewById(R.id.startTime).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // A start at 23:59 plus 5 hours gives a due time of 04:59, so the due date rolls over to
        // tomorrow.
        time.updateTime(23, 59);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(today.format(DAY) + "23:59" + today.plusDays(1).format(DAY) + "04:59", text(task, R.id.startDate)
                + text(task, R.id.startTime) + text(task, R.id.dueDate) + text(task, R.id.dueTime));
        task.findViewById(R.id.startTask).performClick();
        // Unless the clock already reads 23:59, the picked start lies ahead of now and Start is
        // refused with that toast.
        if (LocalTime.now().isBefore(LocalTime.of(23, 59)))
            assertEquals(app.getString(R.string.comp_gt_onocc_current), toast());

        // the screen re-created with the picker open, as on a rotation: the picker closes and a tap opens it again
        ActivityController<StartOnOccurrenceTaskActivity> turned = Robolectric.buildActivity(StartOnOccurrenceTaskActivity.class, task.getIntent()).setup();
        turned.get().findViewById(R.id.startTime).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        turned.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreation no fragment tagged "Pick Time" remains, so the next tap opens a fresh
        // picker.
        assertNull(turned.get().getSupportFragmentManager().findFragmentByTag("Pick Time"));
        turned.get().findViewById(R.id.startTime).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The time picked after recreation lands in the recreated screen's field.
        assertEquals("09:30", text(turned.get(), R.id.startTime));
    }

    /**
     * The US locale fixes English month abbreviations, as in "01-Jan-2026", so the expected
     * strings match the screen's.
     */
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.US);

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * DatePickerDialog counts months from zero, hence the minus one. Idling the main looper runs
     * the callbacks the OK button posts, so the fields are filled before the method returns.
     */
    static void pickDate(Activity task, int field, LocalDate day) {
        task.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps Start, confirms and submits the password (null: answers No) on the screen the app opens, and returns its result. */
    static OnOccurConfirmationActivity confirm(StartOnOccurrenceTaskActivity task, View start, String password) {
        start.performClick();
        // Peeks at the start-for-result that the Start tap records on the task.
        Intent next = shadowOf(task).peekNextStartedActivityForResult().intent;
        assertEquals(OnOccurConfirmationActivity.class.getName(), next.getComponent().getClassName());
        OnOccurConfirmationActivity confirm = start(OnOccurConfirmationActivity.class, next);
        // The confirm screen names the compliance being started.
        assertEquals("You want to start the Compliance \"Accident Report (Form 18)\"", text(confirm, R.id.tv_compliance));
        if (password == null) {
            confirm.findViewById(R.id.btn_no).performClick();
        } else {
            confirm.findViewById(R.id.btn_yes).performClick();
            setText(confirm, R.id.m_password, password);
            confirm.findViewById(R.id.btn_submit).performClick();
            // An empty password leaves the confirm screen open with nothing to return. This takes
            // the pending start off the task's record, so the next confirm call peeks at its own.
            if (password.isEmpty()) {
                shadowOf(task).getNextStartedActivityForResult();
                return confirm;
            }
        }
        // Delivers the confirm screen's result back to the task screen, which then acts on it.
        returnResult(task, confirm);
        return confirm;
    }
}
