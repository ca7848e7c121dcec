/*
 * Covers the password change screen reached when a login finds the password expired. expired
 * reseeds the first user with a past password age, logs in and starts the screen from the Intent
 * the login produced. change fills the three fields and returns the toast that follows. Both tests
 * then check the session: a successful change leaves it empty and the new password logs in, while
 * refusals keep it until the back press.
 */
package com.obsanex.activities.miscellaneous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.aparajitha.obsanex.R;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.request.ObsanexHelper;
import support.AppHarness;

public class ChangeCredentialsActivityTest extends AppHarness {

    /**
     * Settles pending tasks before each test, so nothing left running from earlier work leaks into
     * the login.
     */
    @org.junit.Before
    public void settle() throws Exception {
        settleTasks();
    }

    private ChangeCredentialsActivity expired() throws Exception {
        // A password age of -95 days makes the login report the password as expired.
        reseed(data -> data.getJSONArray("users").getJSONObject(0).put("pwd_days", -95));
        Intent next = logIn("demo", "asha", "Asha@1234");
        assertEquals(app.getString(R.string.password_expired), toast());
        assertEquals(ChangeCredentialsActivity.class.getName(), next.getComponent().getClassName());
        return start(ChangeCredentialsActivity.class, next);
    }

    /**
     * Resets the toasts first so a toast from an earlier attempt is not returned. The result is
     * null if no toast comes within the wait.
     */
    private static String change(ChangeCredentialsActivity c, String old, String fresh, String confirm) {
        ShadowToast.reset();
        setText(c, R.id.oldPassword, old);
        setText(c, R.id.newPassword, fresh);
        setText(c, R.id.confirmNewPassword, confirm);
        c.findViewById(R.id.change).performClick();
        waitFor(() -> toast() != null);
        return toast();
    }

    /**
     * Reads the field's TextInputLayout error, or null when no error is shown.
     */
    private static String error(ChangeCredentialsActivity c, int layout) {
        CharSequence e = ((TextInputLayout) c.findViewById(layout)).getError();
        return e == null ? null : e.toString();
    }

    @Test
    public void anExpiredPasswordIsChangedAndTheNewOneLogsIn() throws Exception {
        ChangeCredentialsActivity c = expired();
        assertEquals(app.getString(R.string.pwd_change_success), change(c, "Asha@1234", "Fresh#2024", "Fresh#2024"));
        assertTrue(c.isFinishing());
        // A successful change ends the session, so the app must log in again.
        assertEquals("", ObsanexHelper.getInstance().getSession(app));
        // the password relogin the login screen now offers takes the new password
        com.obsanex.LoginActivity login = launch();
        login.findViewById(R.id.btn_login_with_password).performClick();
        waitFor(() -> login.findViewById(R.id.input_password).isShown());
        setText(login, R.id.input_password, "Fresh#2024");
        // The test copies the captcha shown on screen into the input, so the captcha check passes.
        setText(login, R.id.input_captcha, ((android.widget.TextView) login.findViewById(R.id.cText)).getText().toString());
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(waitFor(() -> app.getString(R.string.login_success).equals(toast())));
    }

    @Test
    public void checksStrengthAndMatchAndTheServersRefusals() throws Exception {
        ChangeCredentialsActivity c = expired();
        // Each tap reports only the first failing check, in this order: current password, new
        // password, new-password strength, confirmation, match.
        c.findViewById(R.id.change).performClick();
        assertEquals(app.getString(R.string.current_password_required), error(c, R.id.oldPasswordLayout));
        setText(c, R.id.oldPassword, "Asha@1234");
        c.findViewById(R.id.change).performClick();
        assertEquals(app.getString(R.string.new_password_required), error(c, R.id.newPasswordLayout));
        // "weakpass1" is given but rejected under the password conditions.
        setText(c, R.id.newPassword, "weakpass1");
        c.findViewById(R.id.change).performClick();
        assertEquals(app.getString(R.string.password_conditions), error(c, R.id.newPasswordLayout));
        setText(c, R.id.newPassword, "Fresh#2024");
        c.findViewById(R.id.change).performClick();
        assertEquals(app.getString(R.string.confirm_password_required), error(c, R.id.confirmNewPasswordLayout));
        setText(c, R.id.confirmNewPassword, "Fresh#2025");
        c.findViewById(R.id.change).performClick();
        assertEquals(app.getString(R.string.new_and_confirm_matches), error(c, R.id.confirmNewPasswordLayout));

        // These checks pass on the screen, so the server's refusals are what reach the toast: a
        // wrong current password, then a new password equal to the old one.
        assertEquals(app.getString(R.string.invalid_current_password_warning), change(c, "Wrong@123", "Fresh#2024", "Fresh#2024"));
        assertEquals(app.getString(R.string.same_password_warning), change(c, "Asha@1234", "Asha@1234", "Asha@1234"));
        // Refusals keep the session, and backing out of the screen is what clears it.
        assertTrue(!ObsanexHelper.getInstance().getSession(app).isEmpty());
        c.onBackPressed();
        assertEquals("", ObsanexHelper.getInstance().getSession(app));
    }
}
