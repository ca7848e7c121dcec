/*
 * Drives the assignee-wise report through Robolectric, from submitting the filter fragment to the
 * year-by-year screen. The shared helper submits the filter, waits for the grouped assignee list,
 * taps the first assignee and starts the detail screen from the captured intent. The first test
 * compares each per-domain row with the rows the local database stores for the same user and unit
 * ids. The second test reseeds the fixture first, so its counts fall in the current year whatever
 * the run date. It then reuses one domain intent to cover the session-expired, failed-request and
 * offline outcomes.
 */
package com.obsanex.activities.assigneewise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.aparajitha.obsanex.R;

import org.junit.Test;

import java.time.Duration;
import java.time.LocalDate;
import java.util.List;

import app.approval.ui.AssigneeWiseFilterFragment;
import app.approval.ui.AssigneeWiseFilterTest;
import app.data.DatabaseHelper;
import filters.FilteredDomain;
import support.AppHarness;

public class AssigneeWiseTest extends AppHarness {

    /**
     * Casts the found view to TextView, so an id that names another kind of view throws
     * ClassCastException rather than failing an assertion.
     */
    static String cell(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The chart of the whole legal entity, its assignees grouped by unit, and Asha's counts in the Chennai Plant. */
    EmployeeDetailActivity ashaInChennai() {
        AssigneeWiseFilterFragment filter = AssigneeWiseFilterTest.openFilter("ravi", "Ravi@1234", false);
        filter.getView().findViewById(R.id.submit).performClick();
        // peek leaves the started intent queued so the next line's get can still take it; the
        // toast is the failure message, so a server error shows in the report.
        assertTrue(toast(), waitFor(() -> shadowOf(filter.getActivity()).peekNextStartedActivity() != null));
        SampleAssigneeActivity assignees = start(SampleAssigneeActivity.class, shadowOf(filter.getActivity()).getNextStartedActivity());
        ExpandableListView list = assignees.findViewById(R.id.lvExp);
        assertTrue(waitFor(() -> list.getExpandableListAdapter() != null));
        // Only the first 23 characters are compared: the first group header (13 characters) and
        // its first child (8 characters), each followed by a newline. Later groups and assignees
        // cannot break the check, but a shorter text makes substring throw.
        assertEquals("Chennai Plant\nAsha Rao\n", texts(list).substring(0, 23));
        // Position 0 is the first group's header, so position 1 is the first child under it.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent next = shadowOf(assignees).getNextStartedActivity();
        // The default of 0 differs from the expected 1, so a missing extra fails here instead of
        // passing by chance.
        assertEquals(1, next.getIntExtra(assignees.getString(R.string.intent_user_id), 0));
        assertEquals(1, next.getIntExtra(assignees.getString(R.string.intent_unit_id), 0));
        return start(EmployeeDetailActivity.class, next);
    }

    /** Job 2: one row per domain, each cell from the stored chart row; "delayed" is the rejected count, plus the reassigned ones. */
    @Test
    public void assigneesGroupedByUnitOpenOneAssigneesCountsPerDomain() {
        EmployeeDetailActivity detail = ashaInChennai();
        assertEquals("Asha Rao", ((TextView) detail.findViewById(R.id.header)).getText().toString());
        ListView rows = detail.findViewById(R.id.assignee_list);
        DatabaseHelper db = DatabaseHelper.getInstance(detail);
        // Uses the same user and unit ids (1 and 1) that the intent carried, so the screen and the
        // stored rows describe the same assignee.
        List<FilteredDomain> stored = db.dao.getFilteredDomainsByUserAndUnit(db, 1, 1);
        assertEquals(stored.size(), rows.getAdapter().getCount());
        for (int i = 0; i < stored.size(); i++) {
            // A null convertView builds a fresh row for every index, so rows scrolled off screen
            // are still checked.
            View row = rows.getAdapter().getView(i, null, rows);
            FilteredDomain d = stored.get(i);
            assertTrue(d.getTotalCompliance() > 0);
            // Each side is joined with spaces so a mismatch reports the whole row. The cells do
            // not follow the getter names: txt_compiled shows getTotalCount and txt_total shows
            // getTotalCompliance.
            assertEquals(d.getDomainName() + " " + d.getTotalCount() + " " + d.getRejectedCount() + " " + d.getInProgressCount() + " "
                            + d.getInProgressOverDue() + " " + d.getNotCompliedCount() + " " + d.getTotalCompliance(),
                    cell(row, R.id.txt_domain) + " " + cell(row, R.id.txt_compiled) + " " + cell(row, R.id.txt_delayed) + " "
                            + cell(row, R.id.txt_inprogress_duedate) + " " + cell(row, R.id.txt_inprogress_overdue) + " "
                            + cell(row, R.id.txt_notcompiled) + " " + cell(row, R.id.txt_total));
        }
    }

    /** Job 3: a domain row opens its counts of the last five years; this year's counts are the row's counts. */
    @Test
    public void aDomainOpensItsYearByYearCounts() throws Exception {
        // This year whatever the date: a PF return completed a day late, and board minutes due today.
        reseed(data -> {
            // The indexes are positions in the seed's tasks array, so reordering that array
            // changes which tasks these edits reach.
            data.getJSONArray("tasks").getJSONObject(1).put("due", -1).put("done", 0);
            data.getJSONArray("tasks").getJSONObject(6).put("due", 0);
        });
        EmployeeDetailActivity detail = ashaInChennai();
        ListView rows = detail.findViewById(R.id.assignee_list);
        int at = 0;
        while (!cell(rows.getAdapter().getView(at, null, rows), R.id.txt_domain).equals("Labour Law")) at++;
        // Kept so this year's row on the next screen can be compared with it cell by cell.
        View chart = rows.getAdapter().getView(at, null, rows);
        rows.performItemClick(rows.getChildAt(at), at, 0);
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(1, next.getIntExtra(detail.getString(R.string.intent_domain_id), 0));

        YearWiseCompliance years = start(YearWiseCompliance.class, next);
        ListView list = years.findViewById(R.id.yearwise_list);
        assertTrue(toast(), waitFor(() -> list.getAdapter() != null));
        assertEquals("Asha Rao", ((TextView) years.findViewById(R.id.header)).getText().toString());
        // Five rows, newest first: row 0 is the current year and row 4 is four years back, as the
        // check below shows.
        assertEquals(5, list.getAdapter().getCount());
        View thisYear = list.getAdapter().getView(0, null, list);
        assertEquals(String.valueOf(LocalDate.now().getYear()), cell(thisYear, R.id.txt_year));
        // A task completed after its due date is delayed on both screens.
        for (int id : new int[]{R.id.txt_compiled, R.id.txt_delayed, R.id.txt_inprogress_duedate, R.id.txt_inprogress_overdue, R.id.txt_notcompiled, R.id.txt_total})
            assertEquals(cell(chart, id), cell(thisYear, id));
        assertEquals(String.valueOf(LocalDate.now().getYear() - 4), cell(list.getAdapter().getView(4, null, list), R.id.txt_year));

        // Corporate Law's year runs April to March: this year's row is the one that holds today, the minutes due today in it.
        at = 0;
        while (!cell(rows.getAdapter().getView(at, null, rows), R.id.txt_domain).equals("Corporate Law")) at++;
        rows.performItemClick(rows.getChildAt(at), at, 0);
        ListView corporate = start(YearWiseCompliance.class, shadowOf(detail).getNextStartedActivity()).findViewById(R.id.yearwise_list);
        assertTrue(toast(), waitFor(() -> corporate.getAdapter() != null));
        // Only non-zero is checked, because the task edited to due 0 lands in whichever
        // April-to-March row holds today.
        assertNotEquals("0", cell(corporate.getAdapter().getView(0, null, corporate), R.id.txt_inprogress_duedate));

        // An expired session logs out.
        app.getSharedPreferences("userdetails", 0).edit().putString("session", "expired").commit();
        // Reuses the first domain's intent, so only the stored session value differs from the
        // successful start.
        YearWiseCompliance expired = start(YearWiseCompliance.class, next);
        assertTrue(waitFor(() -> expired.getString(R.string.session_expired).equals(toast())));
        // The logout clears the stored session to an empty string.
        assertEquals("", app.getSharedPreferences("userdetails", 0).getString("session", ""));

        // The request fails: the error follows the closed progress dialog.
        server.stop();
        YearWiseCompliance failed = start(YearWiseCompliance.class, next);
        assertTrue(waitFor(() -> !failed.progressDialog.isShowing()));
        // The error toast comes after the dialog closes, so the main looper is advanced one second
        // before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(failed.getString(R.string.process_failed), toast());
        assertEquals(null, ((ListView) failed.findViewById(R.id.yearwise_list)).getAdapter());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the activity see no connection; the toast is read right
        // after start without waiting, so it must be shown while the activity starts.
        shadowOf(cm).setActiveNetworkInfo(null);
        start(YearWiseCompliance.class, next);
        assertEquals(failed.getString(R.string.no_internet), toast());
    }
}
