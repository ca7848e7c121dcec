/*
 * Drives the change-password screen of a logged-in main page through its form and checks what the
 * user sees afterwards: the field errors under the three inputs, the toasts, whether the main page
 * finishes, and the stored session. The helper change fills the form, clicks Change and gathers
 * whatever errors the three input layouts then carry, so an empty result means the local checks
 * passed and the request went out. The tests cover a successful change followed by a fresh login
 * with the new password, and each local validation. They also cover the server's refusals, no
 * network, an expired session, and a stub server that is stopped and then restarted on the same
 * port.
 */
package app.approval.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.aparajitha.obsanex.R;
import com.google.android.material.textfield.TextInputLayout;
import com.obsanex.activities.ClientMainPage;
import com.obsanex.LoginActivity;
import com.obsanex.activities.LegalActivity;

import org.junit.Test;

import app.request.ObsanexHelper;
import stub.server.StubServer;
import support.AppHarness;

public class ChangePasswordFragmentTest extends AppHarness {

    /**
     * Returns the error texts of the three input layouts, read right after one click. A layout
     * with no error adds nothing, so "" means every local check passed. The server's answer is not
     * part of the result; tests read it through toast().
     */
    private static String change(View form, String current, String fresh, String confirm) {
        ((TextView) form.findViewById(R.id.oldPassword)).setText(current);
        ((TextView) form.findViewById(R.id.newPassword)).setText(fresh);
        ((TextView) form.findViewById(R.id.confirmNewPassword)).setText(confirm);
        form.findViewById(R.id.change).performClick();
        StringBuilder errors = new StringBuilder();
        // The layouts are read in form order, so if several hold errors their texts are joined
        // with no separator, current password first.
        for (int id : new int[]{R.id.oldPasswordLayout, R.id.newPasswordLayout, R.id.confirmNewPasswordLayout}) {
            CharSequence e = ((TextInputLayout) form.findViewById(id)).getError();
            if (e != null) errors.append(e);
        }
        return errors.toString();
    }

    @Test
    public void changesThePasswordLogsOutAndTheNewOneLogsIn() {
        ClientMainPage main = mainPage("asha", "Asha@1234");
        View form = openItem(main, R.id.nav_change_pass, ChangePasswordFragment.class).getView();
        // An empty error string only shows the form was accepted locally. The change itself is
        // confirmed by the main page finishing, the success toast, the emptied session and
        // LoginActivity being the next activity started.
        assertEquals("", change(form, "Asha@1234", "Asha#5678", "Asha#5678"));
        assertTrue(waitFor(main::isFinishing));
        assertEquals(app.getString(R.string.pwd_change_success), toast());
        assertEquals("", ObsanexHelper.getInstance().getSession(app));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        LoginActivity login = launch();
        login.findViewById(R.id.btn_login).performClick(); // "Login with Password": the password form of the same user
        // The captcha field becoming visible marks the password form as ready for typing.
        waitFor(() -> login.findViewById(R.id.input_captcha).isShown());
        typeLogin(login, "demo", "asha", "Asha#5678");
        // The current toast is the failure message, so a refused login reports what the app
        // showed.
        assertTrue(toast(), waitFor(() -> shadowOf(login).peekNextStartedActivity() != null));
        // Reaching LegalActivity after login shows the server accepted the new password.
        assertEquals(LegalActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void checksTheFieldsAndShowsTheServersRefusals() {
        ClientMainPage main = mainPage("asha", "Asha@1234");
        View form = openItem(main, R.id.nav_change_pass, ChangePasswordFragment.class).getView();
        // A single space is refused as missing, just like an empty field.
        assertEquals("Current Password Required", change(form, " ", "Asha#5678", "Asha#5678"));
        assertEquals("New Password Required", change(form, "Asha@1234", "", ""));
        // "asha5678" has exactly eight characters but is still refused, so the message covers more
        // than length; only its start is compared.
        assertTrue(change(form, "Asha@1234", "asha5678", "asha5678").startsWith("Must have atleast 8 characters"));
        // "aSHA@1234" differs from the current password only in letter case and is still refused
        // as the same, so the comparison ignores case.
        assertEquals("Current and New password should not be same.", change(form, "Asha@1234", "aSHA@1234", "aSHA@1234"));
        assertEquals("Confirm Password Required", change(form, "Asha@1234", "Asha#5678", ""));
        assertEquals("Confirm Password should match with New Password", change(form, "Asha@1234", "Asha#5678", "Asha#5679"));

        // A wrong current password passes every local check (""), and the server refuses it with a
        // toast. The main page stays open.
        assertEquals("", change(form, "Wrong@1234", "Asha#5678", "Asha#5678"));
        assertTrue(waitFor(() -> "Invalid Current Password.".equals(toast())));
        assertFalse(main.isFinishing());

        // The active network is saved and then cleared so the app sees no connection. It is
        // restored afterwards so the next step reaches the stub server again.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        change(form, "Asha@1234", "Asha#5678", "Asha#5678");
        assertEquals(app.getString(R.string.no_internet), toast());
        shadowOf(cm).setActiveNetworkInfo(network);

        // An unknown value in the "session" entry of "userdetails" makes the request fail as an
        // expired session. The main page then finishes with the session-expired toast.
        app.getSharedPreferences("userdetails", 0).edit().putString("session", "expired").commit();
        change(form, "Asha@1234", "Asha#5678", "Asha#5678");
        assertTrue(waitFor(main::isFinishing));
        assertEquals(app.getString(R.string.session_expired), toast());
    }

    @Test
    public void aServerThatIsDownOrHasForgottenTheSessionIsReported() throws Exception {
        ClientMainPage main = mainPage("asha", "Asha@1234");
        View form = openItem(main, R.id.nav_change_pass, ChangePasswordFragment.class).getView();
        // The port is kept so the server can be restarted where the app already sends its
        // requests.
        int port = server.port();
        server.stop();
        change(form, "Asha@1234", "Asha#5678", "Asha#5678");
        // later() is the waitFor condition here, so each check moves the main looper on before
        // reading the toast. A stopped server gives process_failed, and the page stays open.
        assertTrue(waitFor(() -> app.getString(R.string.process_failed).equals(later())));
        assertFalse(main.isFinishing());

        server = StubServer.start(port); // a restarted server knows no session: 401
        change(form, "Asha@1234", "Asha#5678", "Asha#5678");
        assertTrue(waitFor(() -> app.getString(R.string.session_expired).equals(later())));
        assertTrue(main.isFinishing());
        // After the 401 the stored session is emptied as well as the page finishing.
        assertEquals("", ObsanexHelper.getInstance().getSession(app));
    }

    /** The latest toast once the screen's error handler, posted a second after the reply, has run. */
    private static String later() {
        // Moves the paused main looper 250 ms forward per call. As a waitFor condition, repeated
        // calls add up past the error handler's delay.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
        return toast();
    }
}
