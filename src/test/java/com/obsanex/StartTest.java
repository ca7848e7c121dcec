/*
 * Smoke test of the start path: the application is the AppController, the login screen shows its
 * button, and a user-name login opens LegalActivity with entity summaries stored for id 1.
 */
package com.obsanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.aparajitha.obsanex.R;
import com.obsanex.activities.LegalActivity;
import com.obsanex.controllers.AppController;

import org.junit.Test;

import app.data.DatabaseHelper;
import support.AppHarness;

public class StartTest extends AppHarness {

    @Test
    public void startsAtTheLoginFormAndLogsInToTheNextScreen() {
        assertTrue(app instanceof AppController);
        LoginActivity login = launch();
        assertTrue(login.findViewById(R.id.btn_login).isShown());

        typeLogin(login, "demo", "asha", "Asha@1234");
        // Peeks while waiting so the intent stays queued, then takes it for the class check.
        assertTrue(toast(), waitFor(() -> org.robolectric.Shadows.shadowOf(login).peekNextStartedActivity() != null));
        Intent next = org.robolectric.Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(LegalActivity.class.getName(), next.getComponent().getClassName());
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        assertFalse(db.queries.getEntitySummaries(db, 1).isEmpty());
    }
}
