/*
 * Logs in through the harness to reach ClientMainPage and checks the drawer items per user, the
 * legal-entity switch through LegalActivity and back, and the back button. The menu and toolbar
 * are read through ClientMainPage's static navigationView and toolbar fields.
 */
package com.obsanex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import com.aparajitha.obsanex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.approval.ui.DashboardFragment;
import app.approval.ui.NotificationsFragment;
import support.AppHarness;

public class ClientMainPageTest extends AppHarness {

    /**
     * One character per id in the given order, "+" if visible and "-" if not; "++---+++" means the
     * first two and the last three items show.
     */
    private static String shown(int... items) {
        Menu menu = ClientMainPage.navigationView.getMenu();
        StringBuilder sb = new StringBuilder();
        for (int id : items) sb.append(menu.findItem(id).isVisible() ? "+" : "-");
        return sb.toString();
    }

    @Test
    public void theDrawerShowsTheItemsOfTheUsersForms() throws Exception {
        // Before login, the seed data's user at index 1 gets the form ids 0, 9, 29, 31, 34, 37, 46
        // and 47.
        reseed(data -> data.getJSONArray("users").getJSONObject(1).put("forms", new org.json.JSONArray("[0, 9, 29, 31, 34, 37, 46, 47]")));
        int[] items = {R.id.nav_dashboard, R.id.nav_details, R.id.nav_approval, R.id.nav_recall, R.id.nav_approve_recall,
                R.id.nav_onoccurrence, R.id.nav_notifications, R.id.nav_messages};
        ClientMainPage main = mainPage("asha", "Asha@1234");
        // For asha, dashboard and details show, the approval, recall and approve-recall items are
        // hidden, and the rest show; DashboardFragment fills tab_frame.
        assertEquals("++---+++", shown(items));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.tab_frame) instanceof DashboardFragment);
        // The first page is finished before the second login, and the menu is then read again for
        // ravi.
        main.finish();
        mainPage("ravi", "Ravi@1234"); // approver with the recall forms, without the details and messages forms
        assertEquals("+-+++-+-", shown(items));
    }

    @Test
    public void theLegalEntityIconPicksAnotherEntityAndReopensTheScreen() {
        ClientMainPage main = mainPage("asha", "Asha@1234");
        View icon = ClientMainPage.toolbar.findViewById(R.id.lega_entity);
        assertTrue(icon.isShown());
        // The messages item is opened first, so the entity switch starts from a screen other than
        // the dashboard.
        openItem(main, R.id.nav_messages, NotificationsFragment.class);
        TextView entity = main.findViewById(R.id.selected_entity_name);
        assertEquals("Demo Industries Ltd", entity.getText().toString());

        icon.performClick();
        // The icon starts LegalActivity for a result; the test starts that intent itself and hands
        // the result back with returnResult.
        Intent pick = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(125, pick.getIntExtra("requestCode", 0)); // the request code of the open screen
        LegalActivity legal = start(LegalActivity.class, pick);
        ExpandableListView list = legal.findViewById(R.id.expandableList);
        waitFor(() -> list.getExpandableListAdapter() != null && list.getCount() > 2);
        // The wait made sure more than two rows exist before the third row, position 2, is
        // clicked.
        list.performItemClick(list.getChildAt(2), 2, 0);
        assertTrue(toast(), waitFor(legal::isFinishing));
        returnResult(main, legal);
        // After the result, the header names the picked entity and the content reloads with that
        // entity's notification text.
        assertEquals("Demo Services Ltd", entity.getText().toString());
        assertTrue(waitFor(() -> texts(main.findViewById(R.id.content_frame)).contains("Monthly PF Return of Bengaluru Office was approved")));
    }

    @Test
    public void backClosesTheDrawerThenAsksBeforeExiting() {
        ClientMainPage main = mainPage("asha", "Asha@1234");
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        main.onBackPressed(); // with the drawer open, back only closes it (the slide needs drawn frames)
        // No exit dialog appears while the drawer was open.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        drawer.closeDrawer(Gravity.START, false);

        // With the drawer closed, back asks before exiting: the negative button keeps the page,
        // and the positive button finishes it.
        main.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(ask.getWindow().getDecorView()).contains(app.getString(R.string.exit_message)));
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !ask.isShowing());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(main::isFinishing));
    }
}
