/*
 * Tests logout from ClientMainPage's drawer. A confirmed logout shows the toast, finishes the
 * page, starts LoginActivity, empties the session and the stored tables, and leaves the old
 * session rejected by the server. Without network the same confirmation only shows the no-internet
 * toast and keeps the page and the session.
 */
package com.obsanex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.aparajitha.obsanex.R;
import com.google.android.material.navigation.NavigationView;
import com.obsanex.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.data.DatabaseHelper;
import app.request.ObsanexHelper;
import support.AppHarness;

public class LogoutTest extends AppHarness {

    @Before
    public void settle() throws Exception {
        settleTasks();
    }

    @Test
    public void logsOutFromTheDrawerClosingTheSessionAndClearingTheData() {
        ClientMainPage main = mainPage("asha", "Asha@1234");
        // The session is kept so it can be written back later to show the server no longer accepts
        // it.
        String session = ObsanexHelper.getInstance().getSession(app);
        // Earlier intents are cleared, so the next started activity checked is the one from
        // logout.
        shadowOf(app).clearNextStartedActivities();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        // performIdentifierAction runs nav_logout as a drawer tap would, and the newest dialog is
        // its confirmation.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the confirm click before anything is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.log_out_toast), toast());
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", ObsanexHelper.getInstance().getSession(app));
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        assertTrue(db.queries.getEntitySummaries(db, 1).isEmpty());
        assertTrue(db.reader.getDistinctCountries(db).isEmpty());
        // the Logout reply logs out once more; the launcher shows the relogin form, and the server closed the session
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        assertTrue(launch().findViewById(R.id.layout_btn_relogin).isShown());
        // Writing the old session back and acting with it in LegalActivity must give
        // session_expired.
        ObsanexHelper.getInstance().saveSessionDetails(app, session, "Asha Rao", true, true, true, false, false, false);
        LegalActivity legal = start(LegalActivity.class, null);
        legal.findViewById(R.id.allLegalcard).performClick();
        assertTrue(waitFor(() -> app.getString(R.string.session_expired).equals(toast())));
    }

    @Test
    public void logoutNeedsTheNetwork() {
        ClientMainPage main = mainPage("ravi", "Ravi@1234");
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With the active network removed, logout stops at the no-internet toast and keeps the
        // page and session.
        shadowOf(cm).setActiveNetworkInfo(null);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.no_internet), toast());
        assertFalse(main.isFinishing());
        assertFalse(ObsanexHelper.getInstance().getSession(app).isEmpty());
    }
}
