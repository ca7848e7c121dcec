/*
 * Tests LegalActivity after a login through the harness. Picking an entity, or the All Legal
 * Entity card, stores its id and name, opens ClientMainPage and shows expiry toasts. Without
 * network a pick gets only a toast, and a session the server no longer knows is cleared and the
 * screen closes. Every test enters through open, which waits for three list rows and clears
 * earlier toasts.
 */
package com.obsanex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.aparajitha.obsanex.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.data.DatabaseHelper;
import app.request.ObsanexHelper;
import support.AppHarness;

public class LegalActivityTest extends AppHarness {

    @Before
    public void settle() throws Exception {
        settleTasks();
    }

    private LegalActivity open(String user, String password) {
        // The intent returned by logIn starts the screen directly, so the login itself is not part
        // of these tests.
        LegalActivity legal = start(LegalActivity.class, logIn("demo", user, password));
        ExpandableListView list = legal.findViewById(R.id.expandableList);
        assertTrue(waitFor(() -> list.getExpandableListAdapter() != null && list.getCount() == 3));
        // Toasts are reset here, so later checks see only toasts caused after the list loaded.
        ShadowToast.reset();
        return legal;
    }

    /** Taps the row of the entity with this name. */
    private static void pick(LegalActivity legal, String name) {
        ExpandableListView list = legal.findViewById(R.id.expandableList);
        // Only rows currently laid out as children are searched; a name not found fails the test
        // with that name as the message.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(name)) {
                list.performItemClick(list.getChildAt(i), i, 0);
                return;
            }
        }
        throw new AssertionError(name);
    }

    private static String opened(LegalActivity legal) {
        // Peeks while waiting, then takes the intent and returns the opened screen's class name.
        assertTrue(toast(), waitFor(() -> shadowOf(legal).peekNextStartedActivity() != null));
        return shadowOf(legal).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void choosesAnEntityDownloadsItsFiltersAndWarnsOfItsExpiry() {
        LegalActivity legal = open("asha", "Asha@1234");
        assertEquals("2", ((TextView) legal.findViewById(R.id.overall_entity_count)).getText().toString());
        pick(legal, "Demo Services Ltd");
        assertEquals(ClientMainPage.class.getName(), opened(legal));
        // Picking Demo Services Ltd stores entity id 2, and domains for country 1 are then in the
        // database.
        assertEquals(2, ObsanexHelper.getInstance().getLegalEntityId(app));
        assertEquals("Demo Services Ltd", ObsanexHelper.getInstance().getEntityName(app));
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        assertFalse(db.repository.getDomainsByCountry(db, 1).isEmpty());
        // showedToast looks at all toasts since the reset, so the expiry warning passes whatever
        // its order among them.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.legalentity_expire)));
    }

    @Test
    public void allLegalEntityAndThePasswordExpiryWarning() throws Exception {
        // With pwd_days set to -87 for the user at index 0, the expected password toast reads 3
        // days.
        reseed(data -> data.getJSONArray("users").getJSONObject(0).put("pwd_days", -87));
        LegalActivity legal = open("asha", "Asha@1234");
        legal.findViewById(R.id.allLegalcard).performClick();
        assertEquals(ClientMainPage.class.getName(), opened(legal));
        // The All Legal Entity card stores id 0 and that name.
        assertEquals(0, ObsanexHelper.getInstance().getLegalEntityId(app));
        assertEquals("All Legal Entity", ObsanexHelper.getInstance().getEntityName(app));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.pwd_expire_in) + " 3 " + app.getString(R.string.n_days)));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.legalentity_expire)));
    }

    @Test
    public void noNetworkAndAnExpiredSession() throws Exception {
        LegalActivity legal = open("ravi", "Ravi@1234");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored after the offline check.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        pick(legal, "Demo Industries Ltd");
        assertEquals(app.getString(R.string.no_internet), toast());
        shadowOf(cm).setActiveNetworkInfo(network);

        // After an unchanged reseed the server rejects the stored session, as the session_expired
        // toast below shows.
        reseed(data -> { });
        pick(legal, "Demo Industries Ltd");
        // the 401 is handled a second later
        assertTrue(waitFor(() -> {
            // The main looper is advanced 500 ms on each poll so the delayed 401 handling gets to
            // run.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            return app.getString(R.string.session_expired).equals(toast());
        }));
        assertTrue(waitFor(legal::isFinishing));
        assertEquals("", ObsanexHelper.getInstance().getSession(app));
    }
}
