/*
 * Drives the filter screen the way each dashboard chart opens it, then checks what the chart draws
 * once the result comes back. openFilter taps a chart's filter button and starts the recorded
 * Intent, and showType switches to a filter type and waits for its list to load. Each test redraws
 * the chart through ChartsTest.draw after returnResult and inspects the returned call. The tests
 * cover three things: a unit choice carrying over to every chart, the Consolidated type switching
 * the status chart, and the checks on Apply together with the Clear button.
 */
package com.obsanex.activities.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.aparajitha.obsanex.R;
import com.obsanex.activities.ClientMainPage;

import org.junit.Before;
import org.junit.Test;

import app.chart.ChartsTest;
import app.data.DatabaseHelper;
import support.AppHarness;

/** The filter screen as each dashboard chart opens it, and its result read back by that chart. */
public class FilterActivityTest extends AppHarness {
    /**
     * Runs the chart tests' countRequests step before every test, because the ChartsTest.draw
     * calls below rely on it.
     */
    @Before
    public void countRequests() {
        new ChartsTest().countRequests();
    }

    /** Taps the chart's filter button and starts the filter screen with the Intent the chart built. */
    static FilterActivity openFilter(ClientMainPage main, Fragment chart) {
        chart.getView().findViewById(R.id.filter).performClick();
        // Peeking rather than taking leaves the started-for-result record on the main page's
        // shadow.
        return start(FilterActivity.class, shadowOf(main).peekNextStartedActivityForResult().intent);
    }

    /** Shows the filter type of that label and returns its list. */
    static ExpandableListView showType(FilterActivity filter, String label, int listId) {
        ListView tabs = filter.findViewById(R.id.tabs);
        // Compares each tab's adapter item as text and clicks every match with a freshly built row
        // view, so a label that appears twice is tapped twice.
        for (int i = 0; i < tabs.getCount(); i++)
            if (label.equals(String.valueOf(tabs.getAdapter().getItem(i)))) tabs.performItemClick(tabs.getAdapter().getView(i, null, tabs), i, i);
        ExpandableListView list = filter.findViewById(listId);
        // More than one row means the list has loaded past its first row, not just become visible.
        assertTrue(waitFor(() -> list.isShown() && list.getCount() > 1));
        return list;
    }

    @Test
    public void eachChartRedrawsForTheUnitsLeftInTheFilter() throws Exception {
        ClientMainPage main = mainPage("ravi", "Ravi@1234");
        // Walks the seven chart tabs, 0 to 6, and runs the same filter round trip on each.
        for (int i = 0; i < 7; i++) {
            Fragment chart = ChartsTest.tab(main, i);
            // The chart draws once before its filter opens, and the later draw is compared with
            // the filter applied.
            ChartsTest.draw(chart);
            FilterActivity filter = openFilter(main, chart);
            ExpandableListView units = showType(filter, "Unit", R.id.unitList1);
            assertEquals("Demo Industries Ltd\nChennai Plant\nPune Plant\n", texts(units));
            // the status chart starts with every unit ticked, the others with none: a tap leaves one unit either way
            ChartsTest.find(units.getChildAt(1), CheckBox.class).performClick();
            // After the tap the rows may be rebuilt, so this waits until the third row has its
            // checkbox again before reading either box.
            waitFor(() -> units.getChildCount() > 2 && ChartsTest.find(units.getChildAt(2), CheckBox.class) != null);
            // Records which plant stayed ticked; the next line asserts exactly one of the two is
            // ticked.
            boolean chennai = ChartsTest.find(units.getChildAt(1), CheckBox.class).isChecked();
            assertTrue(chennai != ChartsTest.find(units.getChildAt(2), CheckBox.class).isChecked());
            filter.findViewById(R.id.apply_filter).performClick();
            // The failure message carries the tab index and the last toast, which shows why Apply
            // refused to close.
            assertTrue(i + " " + toast(), waitFor(filter::isFinishing));
            returnResult(main, filter);
            String call = ChartsTest.draw(chart);
            // For example, if Chennai stayed ticked, the redraw call must name "Chennai Plant" and
            // must not name "Pune Plant".
            assertTrue(i + " " + call, call.contains(chennai ? "Chennai Plant" : "Pune Plant") && !call.contains(chennai ? "Pune Plant" : "Chennai Plant"));
        }
    }

    @Test
    public void theConsolidatedTypeGivesTheStatusChartItsConsolidatedView() throws Exception {
        ClientMainPage main = mainPage("ravi", "Ravi@1234");
        Fragment chart = ChartsTest.tab(main, 0);
        ChartsTest.draw(chart);
        FilterActivity filter = openFilter(main, chart);
        ListView tabs = filter.findViewById(R.id.tabs);
        // Taps the fifth tab by position, and the next line confirms that position holds
        // Consolidated.
        tabs.performItemClick(tabs.getAdapter().getView(4, null, tabs), 4, 4);
        assertEquals("Consolidated", String.valueOf(tabs.getAdapter().getItem(4)));
        filter.findViewById(R.id.apply_filter).performClick();
        assertTrue(toast(), waitFor(filter::isFinishing));
        returnResult(main, filter);
        String call = ChartsTest.draw(chart);
        // The redraw must begin with the consolidated 3D column update string.
        assertTrue(call, call.startsWith(main.getString(R.string.chart_update_consolidated_3d_column)));
    }

    @Test
    public void applyNeedsAUnitOfTheUnitTypeAndBothDatesOrNoneAndClearDropsTheStoredCharts() {
        ClientMainPage main = mainPage("ravi", "Ravi@1234");
        Fragment chart = ChartsTest.tab(main, 0);
        ChartsTest.draw(chart);
        FilterActivity filter = openFilter(main, chart);
        showType(filter, "Unit", R.id.unitList1);
        // The status chart opens with every unit ticked, so this first select-all tap leaves none
        // ticked and Apply is refused with the unit-required toast.
        filter.findViewById(R.id.selectAll).performClick();
        filter.findViewById(R.id.apply_filter).performClick();
        assertEquals(filter.getString(R.string.message_Unit_Required), toast());
        // The second tap ticks the units again, so the unit check passes and only the date check
        // is left to fail.
        filter.findViewById(R.id.selectAll).performClick();
        // Setting only the from-date breaks the both-or-none rule for dates.
        setText(filter, R.id.fromDate, "01-Jan-2026");
        filter.findViewById(R.id.apply_filter).performClick();
        assertEquals(filter.getString(R.string.message_Date_Required), toast());
        // A refused Apply leaves the screen open.
        assertFalse(filter.isFinishing());
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        // The counts chart has stored rows before Clear, so the empty check afterwards proves that
        // Clear removed them.
        assertFalse(db.repository.getCountsChart(db).isEmpty());
        filter.findViewById(R.id.clear_filter).performClick();
        assertTrue(db.repository.getCountsChart(db).isEmpty());
    }
}
