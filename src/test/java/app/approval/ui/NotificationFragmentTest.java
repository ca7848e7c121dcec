/*
 * Tests asha's notice screen, a NotificationFragment opened from the drawer. It checks the two
 * seeded notices, a tap that opens a details dialog, and the close that reloads the list with one
 * notice fewer. It also checks a pull to refresh with no network or with an expired session. texts
 * gathers the text of a view tree as lines, so assertions compare lines split on "\n".
 */
package app.approval.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aparajitha.obsanex.R;
import com.obsanex.activities.ClientMainPage;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import support.AppHarness;

public class NotificationFragmentTest extends AppHarness {

    @Test
    public void listsTheNoticesAndATapMarksOneReadAndShowsItsDetails() {
        ClientMainPage main = mainPage("asha", "Asha@1234");
        View screen = openItem(main, R.id.nav_notifications, NotificationFragment.class).getView();
        ListView list = screen.findViewById(R.id.notification_list);
        // The list fills from the server's reply, hence the wait for exactly two rows.
        assertTrue(waitFor(() -> list.getCount() == 2));
        assertTrue(texts(list).startsWith("PF dues are payable by the 15th\n"));

        list.performItemClick(list.getChildAt(0), 0, 0);
        // The wait looks for a dialog holding the close view, so the details dialog is told apart
        // from any other dialog shown meanwhile.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.close) != null));
        Dialog details = ShadowDialog.getLatestDialog();
        String shown = texts(details.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Monthly PF Return") && shown.contains("Due date moved to the 15th") && shown.contains("India"));

        details.findViewById(R.id.close).performClick();
        // After close, the list reloads without the notice just read, leaving one.
        assertTrue(waitFor(() -> list.getCount() == 1));
        assertFalse(details.isShowing());
        // The remaining notice now sits at the top.
        assertEquals("Board meetings may be held by video conference", texts(list).split("\n")[0]);
    }

    @Test
    public void aRefreshWithoutNetworkOrWithAnExpiredSessionSaysSo() {
        ClientMainPage main = mainPage("asha", "Asha@1234");
        NotificationFragment screen = openItem(main, R.id.nav_notifications, NotificationFragment.class);
        SwipeRefreshLayout swipe = screen.getView().findViewById(R.id.notify_swipe);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // onRefresh is called directly instead of swiping. Without a network it toasts no_internet
        // and turns the refresh indicator off.
        screen.onRefresh();
        assertEquals(app.getString(R.string.no_internet), toast());
        assertFalse(swipe.isRefreshing());

        shadowOf(cm).setActiveNetworkInfo(network);
        app.getSharedPreferences("userdetails", 0).edit().putString("session", "expired").commit();
        screen.onRefresh();
        // With an expired session the refresh closes the main page and still stops the indicator.
        assertTrue(waitFor(main::isFinishing));
        assertEquals(app.getString(R.string.session_expired), toast());
        assertFalse(swipe.isRefreshing());
    }
}
