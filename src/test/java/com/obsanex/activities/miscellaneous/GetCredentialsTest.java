/*
 * Covers the forgot-password screen opened from login. open taps the forgot link and starts the
 * recorded Intent, and submit enters a short name and a user name or email and returns the toast
 * that follows. The tests cover a successful reset, each field check, the server's refusals
 * including the reset limit, and the account pick list shown when an email matches more than one
 * user.
 */
package com.obsanex.activities.miscellaneous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.aparajitha.obsanex.R;
import com.obsanex.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import support.AppHarness;

public class GetCredentialsTest extends AppHarness {

    @org.junit.Before
    public void settle() throws Exception {
        // Settles pending tasks before each test, so the login screen starts from a quiet state.
        settleTasks();
    }

    /**
     * Asserts that the forgot link targets GetCredentials before starting it.
     */
    private GetCredentials open() {
        LoginActivity login = launch();
        login.findViewById(R.id.forgot).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(GetCredentials.class.getName(), next.getComponent().getClassName());
        return start(GetCredentials.class, next);
    }

    /**
     * Waits for either a toast or an AlertDialog, and the dialog is the pick list. When the dialog
     * comes instead of a toast, the returned toast is null.
     */
    private static String submit(GetCredentials g, String shortName, String user) {
        ShadowToast.reset();
        setText(g, R.id.shortName, shortName);
        setText(g, R.id.userName, user);
        g.findViewById(R.id.submit).performClick();
        waitFor(() -> toast() != null || ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return toast();
    }

    /**
     * Unlike the password screen, these errors sit on the EditText itself.
     */
    private static String error(GetCredentials g, int id) {
        CharSequence e = ((EditText) g.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    @Test
    public void sendsTheResetLinkByUserName() {
        GetCredentials g = open();
        assertEquals(app.getString(R.string.pwd_reset_success), submit(g, "demo", "asha"));
        assertTrue(g.isFinishing());
    }

    @Test
    public void checksTheFieldsAndTheServersRefusals() {
        GetCredentials g = open();
        setText(g, R.id.userName, "");
        g.findViewById(R.id.submit).performClick();
        assertEquals(app.getString(R.string.username_or_email_required), error(g, R.id.userName));
        // "asha@" contains an @, so it is checked as an email and fails.
        setText(g, R.id.userName, "asha@");
        g.findViewById(R.id.submit).performClick();
        assertEquals(app.getString(R.string.invalid_email), error(g, R.id.userName));
        setText(g, R.id.userName, "asha");
        // With a valid user name the short-name check is next, and an empty short name fails it.
        setText(g, R.id.shortName, "");
        g.findViewById(R.id.submit).performClick();
        assertEquals(app.getString(R.string.shortname_required), error(g, R.id.shortName));

        // An unknown user gets the common message.
        assertEquals(app.getString(R.string.common_message), submit(g, "demo", "nobody"));
        // The first three resets for ravi by email succeed, and a fourth by his user name is
        // refused. The limit counts per account, however the account was named.
        for (int i = 0; i < 3; i++) {
            assertEquals(app.getString(R.string.pwd_reset_success), submit(g, "demo", "ravi@demo.test"));
        }
        assertEquals(app.getString(R.string.pwd_reset_limit_exceeded), submit(g, "demo", "ravi"));
    }

    @Test
    public void anEmailOfSeveralAccountsOffersThePickList() throws Exception {
        // Gives the second user the first user's email, so that one email matches two accounts.
        reseed(data -> data.getJSONArray("users").getJSONObject(1).put("email", "asha@demo.test"));
        GetCredentials g = open();
        submit(g, "demo", "asha@demo.test");
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.rv_user_list);
        // Measuring and laying out the list makes it bind its rows; without that,
        // findViewHolderForAdapterPosition finds no holder.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(texts(list).contains("Ravi Kumar"));
        // Picking the second account sends its reset.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(waitFor(() -> app.getString(R.string.pwd_reset_success).equals(toast())));
    }
}
