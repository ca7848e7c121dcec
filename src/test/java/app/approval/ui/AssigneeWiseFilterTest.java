/*
 * Robolectric tests of the assignee-wise filter fragment opened from the main page drawer, run
 * against the harness server and the local database. openFilter logs in and opens the fragment,
 * then waits until its submit button has a listener and clears any pending starts. pick taps a
 * card, starts the picker from the intent the fragment sent, reads the listed names, picks one and
 * returns the result. The tests cover the cascade of picks, the chart request and the assignee
 * list it opens, reset, a stopped server, no network and an expired session.
 */
package app.approval.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.aparajitha.obsanex.R;
import com.obsanex.activities.ClientMainPage;
import com.obsanex.activities.LegalActivity;
import com.obsanex.activities.assigneewise.EmployeeDetailActivity;
import com.obsanex.activities.assigneewise.SampleAssigneeActivity;
import com.obsanex.activities.assigneewise.SubAssigneeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.data.DatabaseHelper;
import support.AppHarness;

public class AssigneeWiseFilterTest extends AppHarness {

    /** The assignee-wise filter opened from the drawer; allEntities taps "all legal entities" instead of the first one. */
    public static AssigneeWiseFilterFragment openFilter(String user, String password, boolean allEntities) {
        ClientMainPage main;
        if (allEntities) {
            // With all entities the login goes through the legal entity screen. Waiting for more
            // than one list row lets its data load before the all-entities card is tapped, and the
            // main page is then started from the intent that card sent.
            LegalActivity legal = start(LegalActivity.class, logIn("demo", user, password));
            ExpandableListView list = legal.findViewById(R.id.expandableList);
            waitFor(() -> list.getExpandableListAdapter() != null && list.getCount() > 1);
            legal.findViewById(R.id.allLegalcard).performClick();
            waitFor(() -> shadowOf(legal).peekNextStartedActivity() != null);
            main = start(ClientMainPage.class, shadowOf(legal).getNextStartedActivity());
        } else {
            main = mainPage(user, password);
        }
        // The dashboard the main page opens first settles before the drawer is used.
        waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        // A listener on submit shows the screen has finished loading; without a network it is
        // never set, as failedRequestAndNoNetwork checks.
        AssigneeWiseFilterFragment filter = openItem(main, R.id.nav_assigneewise, AssigneeWiseFilterFragment.class);
        waitFor(() -> filter.getView().findViewById(R.id.submit).hasOnClickListeners());
        // Starts left over from opening the screen are drained here, so pick's peek sees only the
        // picker started by its own tap.
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
            shadowOf(main).getNextStartedActivity();
        }
        return filter;
    }

    /** Taps a card, checks the names the picker lists, picks one and hands the picker's result back; null: no picker opened. */
    public static List<String> pick(AssigneeWiseFilterFragment filter, int card, String name) {
        return pick(filter, card, null, name);
    }

    /** The same, typing query into the picker's search field first. */
    public static List<String> pick(AssigneeWiseFilterFragment filter, int card, String query, String name) {
        Activity main = filter.getActivity();
        filter.getView().findViewById(card).performClick();
        // A card whose required field is unset shows a toast instead of starting a picker, so null
        // tells the caller to read the toast.
        if (shadowOf(main).peekNextStartedActivityForResult() == null) {
            return null;
        }
        // The intent is only peeked here; the main page's queue entry is taken after the result is
        // returned, so the next pick starts from an empty queue.
        SubAssigneeActivity picker = start(SubAssigneeActivity.class, shadowOf(main).peekNextStartedActivityForResult().intent);
        ListView list = picker.findViewById(R.id.dpr_query_list);
        if (query != null) {
            ((androidx.appcompat.widget.SearchView) picker.findViewById(R.id.edit_query)).setQuery(query, false);
        }
        List<String> names = new ArrayList<>();
        // Each row is built through the adapter with no recycled view, so the names come in
        // adapter order, after any search query has filtered them.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textView)).getText().toString());
        }
        // Clicking by index means the expected name must appear in the list the picker shows.
        list.performItemClick(null, names.indexOf(name), 0);
        returnResult(main, picker);
        shadowOf(main).getNextStartedActivity();
        return names;
    }

    static String shown(AssigneeWiseFilterFragment filter, int id) {
        return ((TextView) filter.getView().findViewById(id)).getText().toString();
    }

    /** Job 1: the filter masters are stored, the pickers cascade, and the chart request opens the assignee list. */
    @Test
    public void mastersAreStoredPickersCascadeAndTheChartOpensTheAssignees() {
        AssigneeWiseFilterFragment filter = openFilter("ravi", "Ravi@1234", false);
        assertEquals("India", shown(filter, R.id.selected_country));
        assertEquals("Manufacturing", shown(filter, R.id.selected_business));
        assertEquals("Demo Industries Ltd", shown(filter, R.id.selected_entity));
        assertEquals(Arrays.asList("South Division"), pick(filter, R.id.division_card, "South Division"));
        assertEquals(Arrays.asList("Chennai Plant", "Pune Plant"), pick(filter, R.id.unit_card, "Chennai Plant"));
        assertEquals(Arrays.asList("Asha Rao", "Ravi Kumar", "Meena Iyer"), pick(filter, R.id.user_card, "Asha Rao"));
        assertEquals("Asha Rao", shown(filter, R.id.selected_user));
        // After the three picks every selected id, from country to user, is 1.
        assertEquals(Arrays.asList(1, 1, 1, 1, 1, 1), Arrays.asList(filter.countryId, filter.businessId, filter.entityId,
                filter.divisionId, filter.unitId, filter.userId));

        filter.getView().findViewById(R.id.submit).performClick();
        Activity main = filter.getActivity();
        // toast() is passed as the failure message, so a failed request reports the toast text
        // rather than a bare timeout.
        assertTrue(toast(), waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SampleAssigneeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("userwise", false));
        DatabaseHelper db = DatabaseHelper.getInstance(main);
        // The chart request stores its assignees in the database; one user in one unit leaves
        // exactly one row, from the unit that was picked.
        assertEquals(1, db.dao.getFilteredAssignees(db).size());
        assertEquals("Chennai Plant", db.dao.getFilteredAssignees(db).get(0).getUnitName());

        // One chosen user in one unit: the list opens that assignee's counts at once and closes itself.
        SampleAssigneeActivity assignees = start(SampleAssigneeActivity.class, next);
        assertTrue(waitFor(assignees::isFinishing));
        Intent detail = shadowOf(assignees).getNextStartedActivity();
        assertEquals(EmployeeDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Asha Rao", detail.getStringExtra(main.getString(R.string.intent_assignee_name)));
        // The unit id travels as an int extra; the default of 0 would show it missing.
        assertEquals(1, detail.getIntExtra(main.getString(R.string.intent_unit_id), 0));

        // Reset keeps the country, business and entity that the single entity filled in.
        filter.getView().findViewById(R.id.reset).performClick();
        // Country and entity survive the reset while division, unit and user are empty, so the
        // string is the country, a space, the entity and one trailing space from the last
        // separator.
        assertEquals("India Demo Industries Ltd ", shown(filter, R.id.selected_country) + " " + shown(filter, R.id.selected_entity)
                + " " + shown(filter, R.id.selected_div) + shown(filter, R.id.selected_unit) + shown(filter, R.id.selected_user));
        assertEquals(0, filter.divisionId + filter.unitId + filter.userId);

        // One chosen unit with one assignee opens that assignee at once too.
        pick(filter, R.id.unit_card, "Pune Plant");
        filter.getView().findViewById(R.id.submit).performClick();
        assertTrue(toast(), waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        SampleAssigneeActivity unitAssignees = start(SampleAssigneeActivity.class, shadowOf(main).getNextStartedActivity());
        assertTrue(waitFor(unitAssignees::isFinishing));
    }

    /** With all entities the country comes first; a new country clears what hangs below it, and reset clears all. */
    @Test
    public void allEntitiesPickFromTheCountryDown() {
        AssigneeWiseFilterFragment filter = openFilter("ravi", "Ravi@1234", true);
        // With all entities nothing is filled in at first, so the country shows empty.
        assertEquals("", shown(filter, R.id.selected_country));
        // The entity card opens no picker before a country is chosen, and submit gives the same
        // toast.
        assertEquals(null, pick(filter, R.id.entity_card, "Demo Industries Ltd"));
        assertEquals("Country is mandatory", toast());
        filter.getView().findViewById(R.id.submit).performClick();
        assertEquals("Country is mandatory", toast());

        assertEquals(Arrays.asList("India"), pick(filter, R.id.country_card, "India"));
        filter.getView().findViewById(R.id.submit).performClick();
        assertEquals("Legal entity is mandatory", toast());
        // With a country but no entity, the user card is refused too, with its own message.
        assertEquals(null, pick(filter, R.id.user_card, "Asha Rao"));
        assertEquals("Legal Entity is mandatory", toast());
        assertEquals(Arrays.asList("Manufacturing"), pick(filter, R.id.business_card, "Manufacturing"));
        assertEquals(Arrays.asList("Demo Industries Ltd"), pick(filter, R.id.entity_card, "Demo Industries Ltd"));
        assertEquals(1, filter.entityId);

        // Picking the country again, even the same one, clears the business and entity below it.
        pick(filter, R.id.country_card, "India");
        assertEquals("", shown(filter, R.id.selected_entity) + shown(filter, R.id.selected_business));
        // The query narrows the entity picker to a single name, and that second entity's id is 2.
        assertEquals(Arrays.asList("Demo Services Ltd"), pick(filter, R.id.entity_card, "services", "Demo Services Ltd"));
        assertEquals(2, filter.entityId);
        filter.getView().findViewById(R.id.reset).performClick();
        assertEquals("", shown(filter, R.id.selected_country) + shown(filter, R.id.selected_entity));
        // Reset clears the country as well here, since with all entities the screen did not fill
        // it in.
        assertEquals(0, filter.countryId + filter.entityId);
    }

    /** A server that does not answer, then no network. */
    @Test
    public void failedRequestAndNoNetwork() {
        AssigneeWiseFilterFragment filter = openFilter("ravi", "Ravi@1234", false);
        Activity main = filter.getActivity();

        // With the server stopped the chart request fails. Waiting for the progress dialog to
        // close, then idling the main looper for a second, lets the failure toast post before it
        // is read.
        server.stop();
        filter.getView().findViewById(R.id.submit).performClick();
        assertTrue(waitFor(() -> !ShadowProgressDialog.getLatestDialog().isShowing()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(main.getString(R.string.process_failed), toast());
        // A failed request leaves the main page open, unlike an expired session.
        assertFalse(main.isFinishing());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the freshly opened filter toasts no internet and leaves submit
        // without a listener.
        shadowOf(cm).setActiveNetworkInfo(null);
        ClientMainPage page = (ClientMainPage) main;
        AssigneeWiseFilterFragment offline = openItem(page, R.id.nav_assigneewise, AssigneeWiseFilterFragment.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.no_internet), toast());
        assertFalse(offline.getView().findViewById(R.id.submit).hasOnClickListeners());
    }

    /** The chart request of an expired session logs out and closes the main page. */
    @Test
    public void anExpiredSessionLogsOut() {
        AssigneeWiseFilterFragment filter = openFilter("ravi", "Ravi@1234", false);
        Activity main = filter.getActivity();
        // The stored session is replaced before submit so the chart request goes out with it. The
        // page must then finish, and the stored session is emptied.
        app.getSharedPreferences("userdetails", 0).edit().putString("session", "expired").commit();
        filter.getView().findViewById(R.id.submit).performClick();
        assertTrue(waitFor(main::isFinishing));
        assertEquals(main.getString(R.string.session_expired), toast());
        assertEquals("", app.getSharedPreferences("userdetails", 0).getString("session", ""));
    }
}
