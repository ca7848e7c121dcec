/*
 * Drives approver ravi's three compliance lists, each shown by a ComplianceApprovalFragment in the
 * main page's content frame: the approval list, task recall and approve recall. openList selects a
 * drawer item and waits for the fragment, rows waits for a filled adapter, and shown flattens each
 * row's text into one "|"-separated string that tests compare whole. recallList picks the domain,
 * and for task recall the month, before pressing Show. The tests check the listed units and a tap
 * into InnerComplianceApproval. They also check the list kept for offline use, an expired session,
 * and the order of the required-field toasts.
 */
package app.approval.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.aparajitha.obsanex.R;
import com.obsanex.activities.ClientMainPage;
import com.obsanex.activities.complianceapproval.InnerComplianceApproval;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import support.AppHarness;

public class ComplianceApprovalTest extends AppHarness {

    /**
     * Selects the menu item through the static navigationView, then returns whatever fragment the
     * content frame holds. The wait's result isn't checked, so callers rely on their own later
     * waits.
     */
    public static ComplianceApprovalFragment openList(ClientMainPage main, int menuId) {
        main.onNavigationItemSelected(ClientMainPage.navigationView.getMenu().findItem(menuId));
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ComplianceApprovalFragment);
        return (ComplianceApprovalFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Waiting for at least one row also waits out the server's reply. An empty list would only
     * wait until waitFor gives up, and its result is ignored.
     */
    public static ListView rows(ComplianceApprovalFragment list) {
        ListView rows = list.getView().findViewById(R.id.lvExp);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        return rows;
    }

    /** What the list's rows show, one row after the other. */
    public static String shown(ListView rows) {
        // Each row is built with getView(i, null, rows), so rows that are off screen count too.
        // Every row's trimmed text is followed by "|"; for example, one unit gives "Chennai
        // Plant|".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            sb.append(texts(rows.getAdapter().getView(i, null, rows)).trim()).append("|");
        }
        return sb.toString();
    }

    /** Opens a recall list, picks the first domain and, for the task recall, the current month. */
    public static ComplianceApprovalFragment recallList(ClientMainPage main, int menuId) {
        ComplianceApprovalFragment list = openList(main, menuId);
        AutoCompleteTextView domain = list.getView().findViewById(R.id.auto_domainName);
        // The domain field is ready once its adapter holds two entries, the number the seeded data
        // yields.
        waitFor(() -> domain.getAdapter() != null && domain.getAdapter().getCount() == 2);
        // The domain is chosen through the search icon's dialog rather than typed; item 0 is
        // picked, which the task recall test shows as "Labour Law".
        list.getView().findViewById(R.id.img_search_domain).performClick();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listItems)).performItemClick(0);
        // Only task recall asks for a month. The month dialog's button accepts the month it
        // offers.
        if (menuId == R.id.nav_recall) {
            list.getView().findViewById(R.id.recall_month).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_domain_month).performClick();
        }
        // Show is pressed without waiting; callers wait for the reply through rows().
        list.getView().findViewById(R.id.btn_show).performClick();
        return list;
    }

    @Test
    public void approvalListShowsTheUnitsAwaitingTheApproverAndKeepsThemOffline() {
        ClientMainPage main = mainPage("ravi", "Ravi@1234");
        ComplianceApprovalFragment list = openList(main, R.id.nav_approval);
        ListView rows = rows(list);
        assertEquals("Chennai Plant|", shown(rows));
        // A tap on a unit row starts InnerComplianceApproval.
        shadowOf(rows).performItemClick(0);
        assertEquals(InnerComplianceApproval.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // no network: the list comes from the rows the last reply stored
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // A second openList replaces the fragment, so this reads a freshly built list, not the one
        // on screen.
        assertEquals("Chennai Plant|", shown(rows(openList(main, R.id.nav_approval))));
    }

    @Test
    public void anExpiredSessionEndsAtTheLoginScreen() {
        ClientMainPage main = mainPage("ravi", "Ravi@1234");
        // Overwriting the stored session makes the list's own request end the session and close
        // the main page.
        app.getSharedPreferences("userdetails", 0).edit().putString("session", "expired").commit();
        openList(main, R.id.nav_approval);
        assertTrue(waitFor(main::isFinishing));
        assertEquals(app.getString(R.string.session_expired), toast());
    }

    @Test
    public void taskRecallNeedsADomainAndAMonthAndFollowsTheFilters() {
        ClientMainPage main = mainPage("ravi", "Ravi@1234");
        ComplianceApprovalFragment list = openList(main, R.id.nav_recall);
        AutoCompleteTextView domain = list.getView().findViewById(R.id.auto_domainName);
        Button show = list.getView().findViewById(R.id.btn_show);
        waitFor(() -> domain.getAdapter() != null && domain.getAdapter().getCount() == 2);
        // Show with nothing chosen reports the missing domain first; with a domain chosen, the
        // month is reported next.
        show.performClick();
        assertEquals(app.getString(R.string.message_Domain_Required), toast());

        list.getView().findViewById(R.id.img_search_domain).performClick();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listItems)).performItemClick(0);
        assertEquals("Labour Law", domain.getText().toString());
        show.performClick();
        assertEquals(app.getString(R.string.message_Due_Month_Required), toast());

        TextView month = list.getView().findViewById(R.id.recall_month);
        month.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_domain_month).performClick();
        // The month shows as a capitalised month name, a hyphen and a four-digit year; the text is
        // the failure message.
        assertTrue(month.getText().toString(), month.getText().toString().matches("[A-Z][a-z]+-\\d{4}"));
        show.performClick();
        assertEquals("Chennai Plant|", shown(rows(list)));
    }

    @Test
    public void approveRecallListsTheApprovedTasksOfADomain() {
        ComplianceApprovalFragment list = recallList(mainPage("ravi", "Ravi@1234"), R.id.nav_approve_recall);
        // Approve recall needs only the domain and lists both plants in this order.
        assertEquals("Chennai Plant|Pune Plant|", shown(rows(list)));
    }
}
