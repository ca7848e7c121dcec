/*
 * Tests asha's On Occurrence screen: units listed with counts of their on-occurrence tasks, a Show
 * More button that loads further tasks, and a toolbar search. It also tests a unit tap that opens
 * OnOccurrenceComplianceActivity with that unit's tasks. openOnOccurrence logs in, selects the
 * drawer item and waits until either the adapter is set or the message text shows. punePlantTasks
 * is a Seed that adds assignments before login, and rows totals the tasks across all groups.
 * Further tests cover an empty list, a refresh offline and a refresh against a host that cannot be
 * reached.
 */
package app.approval.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.aparajitha.obsanex.R;
import com.google.android.material.navigation.NavigationView;
import com.obsanex.activities.ClientMainPage;
import com.obsanex.activities.onoccurrence.OnOccurrenceComplianceActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import support.AppHarness;

public class OnOccurrenceComplianceTest extends AppHarness {

    /** asha (the first legal entity) opens On Occurrence from the drawer of the main page; waits for its list. */
    public static OnOccurrenceComplianceFragment openOnOccurrence() {
        ClientMainPage main = mainPage("asha", "Asha@1234");
        android.view.MenuItem item = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_onoccurrence);
        // The drawer item must be visible to asha before it is selected.
        assertTrue(item.isVisible());
        main.onNavigationItemSelected(item);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof OnOccurrenceComplianceFragment);
        OnOccurrenceComplianceFragment f = (OnOccurrenceComplianceFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The screen ends either with an adapter or with its message text shown; the latest toast
        // is the failure message.
        assertTrue(toast(), waitFor(() -> f.adapter != null || f.messageText.isShown()));
        return f;
    }

    /** n more on-occurrence assignments of asha in the Pune Plant (unit 2), after the seeded ones. */
    public static Seed punePlantTasks(int n) {
        // Each added assignment has ac_id 500 upward, compliance 6, unit 2, assignee 1 and
        // approver 2.
        return data -> {
            JSONArray acs = data.getJSONArray("assignments");
            for (int i = 0; i < n; i++)
                acs.put(new JSONObject().put("ac_id", 500 + i).put("compliance_id", 6).put("unit_id", 2).put("assignee", 1).put("approver", 2));
        };
    }

    /** Taps Show More and waits until the list holds total rows. */
    public static void showMore(OnOccurrenceComplianceFragment f, int total) {
        f.getView().findViewById(R.id.show_more).performClick();
        assertTrue(waitFor(() -> rows(f) == total));
    }

    static int rows(OnOccurrenceComplianceFragment f) {
        int n = 0;
        // Tasks are counted inside the groups, not adapter entries; for example, Chennai's 2 and
        // Pune's 31 give 33.
        for (int i = 0; i < f.adapter.getCount(); i++) n += ((models.ComplianceGroup) f.adapter.getItem(i)).getCompliances().size();
        return n;
    }

    @Test
    public void unitsShowMoreSearchAndTap() throws Exception {
        reseed(punePlantTasks(30));
        OnOccurrenceComplianceFragment f = openOnOccurrence();
        View more = f.getView().findViewById(R.id.show_more);
        // With 30 tasks added, the first load holds 25 tasks (2 + 23), so Show More is offered.
        assertEquals("Chennai Plant\n2\nPune Plant\n23\nShow More\n", texts(f.getView()));

        showMore(f, 33);
        // After Show More all 33 are listed (2 + 31), and the button is gone.
        assertEquals("Chennai Plant\n2\nPune Plant\n31\n", texts(f.getView()));
        assertFalse(more.isShown());

        // The search view sits in the static toolbar's menu; "pune" matches "Pune Plant" despite
        // the lower case.
        SearchView search = (SearchView) ClientMainPage.toolbar.getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("pune", false);
        waitFor(() -> f.listView.getChildCount() == 1);
        assertEquals("Pune Plant\n31\n", texts(f.listView));

        // Position 0 now refers to the filtered list, which holds only Pune Plant.
        f.listView.performItemClick(null, 0, 0);
        Intent next = shadowOf(f.getActivity()).getNextStartedActivity();
        assertEquals(OnOccurrenceComplianceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Pune Plant", next.getStringExtra("unit_name"));
        assertEquals(1, next.getIntExtra("le_id", 0));
        // The intent carries the unit name, legal entity 1 and all 31 of the unit's tasks.
        assertEquals(31, next.getParcelableArrayListExtra("compliance").size());
    }

    @Test
    public void emptyListOfflineAndServerDown() throws Exception {
        // With opted false on every assignment nothing is listed, so the message shows
        // no_records_found and the list is hidden.
        reseed(data -> {
            for (int i = 0; i < data.getJSONArray("assignments").length(); i++)
                data.getJSONArray("assignments").getJSONObject(i).put("opted", false);
        });
        OnOccurrenceComplianceFragment f = openOnOccurrence();
        assertTrue(f.messageText.isShown());
        assertEquals(app.getString(R.string.no_records_found), f.messageText.getText().toString());
        assertFalse(f.listView.isShown());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        f.onRefresh();
        assertEquals(app.getString(R.string.no_internet), toast());

        // The network is restored as a new connected Wi-Fi NetworkInfo, since the original one
        // wasn't kept.
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // Points the client host at port 1 on the loopback address, where nothing is expected to
        // listen, so the refresh cannot connect.
        System.setProperty("keys.client_host", "http://127.0.0.1:1/api");
        f.onRefresh();
        // Each check moves the main looper 500 ms on, so the delayed failure toast gets the chance
        // to appear.
        assertTrue(waitFor(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            return app.getString(R.string.process_failed).equals(toast());
        }));
        // A failed connection leaves the page open, unlike an expired session.
        assertFalse(f.getActivity().isFinishing());
    }
}
