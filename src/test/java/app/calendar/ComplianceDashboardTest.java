/*
 * Exercises the compliance details screen the way a user reaches it, from the drawer of the main
 * page. openDetails logs in, opens Details and waits for the fragment tagged "viewDashboard". page
 * picks one tab fragment out of that dashboard's child manager by class. rows turns a list's
 * adapter rows into one string, so the tests can wait for a title to appear. The calendar test
 * reads the counts in the cell ten days ahead, clicks them to switch the pager to the matching
 * tab, and then checks that a session the server rejects logs the user out. The second test seeds
 * a downloadable form, then checks the upcoming list's download, search, refresh and offline
 * refresh.
 */
package app.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.aparajitha.obsanex.R;
import com.google.android.material.navigation.NavigationView;
import com.obsanex.activities.ClientMainPage;

import org.junit.Test;

import java.time.LocalDate;
import java.time.YearMonth;

import support.AppHarness;

public class ComplianceDashboardTest extends AppHarness {

    /** asha (one entity picked) opens Details from the drawer: the compliance tabs. */
    public static ComplianceDashboardFragment openDetails() {
        ClientMainPage main = mainPage("asha", "Asha@1234");
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_details, 0);
        // The drawer action does not attach the fragment at once, so the tag lookup is polled
        // until it finds a ComplianceDashboardFragment; the cast on the next line depends on that
        // wait having succeeded.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("viewDashboard") instanceof ComplianceDashboardFragment);
        return (ComplianceDashboardFragment) main.getSupportFragmentManager().findFragmentByTag("viewDashboard");
    }

    /** The tab page of this type. */
    public static <T extends Fragment> T page(ComplianceDashboardFragment dashboard, Class<T> type) {
        // The first child fragment of the given type wins; if none is attached yet, get() throws
        // NoSuchElementException rather than returning null.
        return type.cast(dashboard.getChildFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get());
    }

    /** The text of every row the list's adapter holds. */
    public static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        // A null adapter gives an empty string instead of failing, so a waitFor on
        // rows(...).contains(...) keeps polling until the list is filled. Each row is built fresh,
        // with no view to recycle.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            sb.append(texts(adapter.getView(i, null, list)));
        }
        return sb.toString();
    }

    @Test
    public void calendarCountsOpenTheNamedTabWithTheDate() {
        ComplianceDashboardFragment dashboard = openDetails();
        CalendarFragment calendar = page(dashboard, CalendarFragment.class);
        GridView grid = calendar.getView().findViewById(R.id.calendar_grid);
        assertTrue(waitFor(() -> grid.getAdapter() != null));
        // Task 103 is due and task 108 starts ten days from now.
        LocalDate day = LocalDate.now().plusDays(10);
        // When ten days ahead falls in the next month, the calendar steps forward once and waits
        // for a new adapter object. For example, on the 25th of a 30-day month the day is the 5th
        // of the following month.
        if (!YearMonth.from(day).equals(YearMonth.now())) {
            ListAdapter before = grid.getAdapter();
            calendar.getView().findViewById(R.id.calendar_next).performClick();
            assertTrue(waitFor(() -> grid.getAdapter() != before));
        }
        // The cells before day 1 are counted as the adapter's size minus the month's length. For
        // example, 35 cells in a 31-day month give first = 4, so the 10th sits at position 4 + 10
        // - 1 = 13.
        int first = grid.getAdapter().getCount() - day.lengthOfMonth();
        View cell = grid.getAdapter().getView(first + day.getDayOfMonth() - 1, null, grid);
        assertEquals(String.valueOf(day.getDayOfMonth()), ((TextView) cell.findViewById(R.id.adapterCalender_date)).getText().toString());
        // The first event view carries the due count and the fourth the upcoming count; the third
        // is expected to be hidden on this day.
        TextView due = cell.findViewById(R.id.adapterCalender_tvEvent1), upcoming = cell.findViewById(R.id.adapterCalender_tvEvent4);
        assertEquals("1", due.getText().toString());
        assertEquals("1", upcoming.getText().toString());
        assertEquals(View.GONE, cell.findViewById(R.id.adapterCalender_tvEvent3).getVisibility());

        ViewPager pager = dashboard.getView().findViewById(R.id.viewpager);
        upcoming.performClick();
        // Clicking the upcoming count selects pager page 2, and the list there shows only tasks
        // for that date, so the other task's title must be absent.
        assertEquals(2, pager.getCurrentItem());
        ListView upcomingList = page(dashboard, UpcomingDetailsFragment.class).getView().findViewById(R.id.upcoming_dtls_list);
        assertTrue(waitFor(() -> rows(upcomingList).contains("Labour Welfare Fund Contribution")));
        // The full row text is passed as the failure message, so a failing run shows what the list
        // actually held.
        assertFalse(rows(upcomingList), rows(upcomingList).contains("Board Meeting Minutes"));

        due.performClick();
        assertEquals(1, pager.getCurrentItem());
        ListView currentList = page(dashboard, app.approval.ui.ComplianceDetailsFragment.class).getView().findViewById(R.id.upcoming_dtls_list);
        assertTrue(waitFor(() -> rows(currentList).contains("Monthly PF Return")));
        assertFalse(rows(currentList), rows(currentList).contains("Labour Welfare Fund Contribution"));

        // A session the server no longer knows: the month does not load and the user is logged out.
        app.getSharedPreferences("userdetails", 0).edit().putString("session", "0123456789abcdef0123456789abcdef").commit();
        calendar.getView().findViewById(R.id.calendar_prev).performClick();
        // Passing toast() as the message reports whatever toast did appear if the expected one
        // never does.
        assertTrue(toast(), waitFor(() -> app.getString(R.string.session_expired).equals(toast())));
        assertTrue(calendar.getActivity().isFinishing());
    }

    @Test
    public void upcomingTasksListDownloadSearchAndRefresh() throws Exception {
        // The seed is changed before login: the second compliance gets a form path, and the
        // documents map serves content under that same path, so the download has a file to fetch.
        reseed(data -> {
            data.getJSONArray("compliances").getJSONObject(1).put("format", "/files/formats/lwf_form.pdf");
            data.getJSONObject("documents").put("/files/formats/lwf_form.pdf", "Labour welfare fund form.");
        });
        ComplianceDashboardFragment dashboard = openDetails();
        ((ViewPager) dashboard.getView().findViewById(R.id.viewpager)).setCurrentItem(2);
        UpcomingDetailsFragment upcoming = page(dashboard, UpcomingDetailsFragment.class);
        ListView list = upcoming.getView().findViewById(R.id.upcoming_dtls_list);
        assertTrue(waitFor(() -> rows(list).contains("Board Meeting Minutes")));
        assertTrue(rows(list).contains("Labour Welfare Fund Contribution"));
        // The label is followed directly by the count, 2 here, one for each seeded upcoming task.
        assertTrue(texts(upcoming.getView()).contains(app.getString(R.string.total_upcoming_compliance) + 2));

        // Task 108 starts first; its compliance's form downloads into the app's folder.
        list.getAdapter().getView(0, null, list).findViewById(R.id.img_download).performClick();
        // The download reports itself by a toast naming the file, and the file must then exist in
        // the app's external folder with content.
        assertTrue(toast(), waitFor(() -> String.valueOf(toast()).contains("lwf_form.pdf")));
        assertTrue(new java.io.File(app.getExternalFilesDir("Obsanex"), "lwf_form.pdf").length() > 0);

        // The listener is called directly. The lowercase query still keeps "Board Meeting
        // Minutes", so matching here ignores case.
        upcoming.searchListener.onQueryTextChange("board");
        assertTrue(rows(list).contains("Board Meeting Minutes"));
        assertFalse(rows(list).contains("Labour Welfare Fund Contribution"));

        // A refresh reloads the list, and the row removed by the search comes back.
        upcoming.onRefresh();
        assertTrue(waitFor(() -> rows(list).contains("Labour Welfare Fund Contribution")));

        // Without a network the pull only says so.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        upcoming.onRefresh();
        assertEquals(app.getString(R.string.no_internet), toast());
    }
}
