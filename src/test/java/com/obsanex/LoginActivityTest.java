/*
 * Drives LoginActivity against the harness server. It covers routing of a stored session, the
 * rooted-device warning, field checks, login by user name, email and mobile number, OTP entry and
 * resend, relogin by OTP or password, and the device dialogs. Each test launches the screen, fills
 * fields by id, clicks btn_login and then waits on a toast, a dialog or the next started activity.
 * Later steps in a test rely on what earlier logins stored, since the stored session and login
 * mode decide what a relaunched screen shows.
 */
package com.obsanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.provider.Settings;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.aparajitha.obsanex.R;
import com.obsanex.activities.ClientMainPage;
import com.obsanex.activities.LegalActivity;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.data.DatabaseHelper;
import app.request.ObsanexHelper;
import support.AppHarness;

public class LoginActivityTest extends AppHarness {

    @org.junit.Before
    public void settle() throws Exception {
        settleTasks();
    }

    /**
     * Returns the TextInputLayout's error as a String, or null when none is set, so it compares
     * directly with a resource string.
     */
    private static String error(LoginActivity a, int layout) {
        CharSequence e = ((TextInputLayout) a.findViewById(layout)).getError();
        return e == null ? null : e.toString();
    }

    /**
     * The waitFor result is not asserted here; callers check the returned dialog's text or state.
     */
    private static AlertDialog dialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String next(LoginActivity a) {
        // Peeks while waiting so the intent is not consumed, then takes it; the current toast is
        // the failure message, showing why no screen opened.
        assertTrue(toast(), waitFor(() -> shadowOf(a).peekNextStartedActivity() != null));
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private void logOut() {
        // Clears the started activities after logout so a later next() sees only intents from the
        // new launch.
        ObsanexHelper.logout(app);
        shadowOf(app).clearNextStartedActivities();
    }

    private void typeOtp(LoginActivity a, String otp) {
        int[] ids = {R.id.otp_char_1, R.id.otp_char_2, R.id.otp_char_3, R.id.otp_char_4, R.id.otp_char_5, R.id.otp_char_6};
        // One character per box, so otp needs at least six characters; all six boxes are filled
        // before btn_login is clicked.
        for (int i = 0; i < 6; i++) setText(a, ids[i], otp.substring(i, i + 1));
        a.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void launchRoutesAStoredSessionByItsLegalEntity() {
        // With no legal entity chosen, both the fresh login and a relaunch holding the stored
        // session open LegalActivity.
        assertEquals(LegalActivity.class.getName(), logIn("demo", "asha", "Asha@1234").getComponent().getClassName());
        assertEquals(LegalActivity.class.getName(), next(launch()));
        // Once entity id 1 is stored, the same relaunch skips the entity choice and opens
        // ClientMainPage.
        ObsanexHelper.getInstance().setLegalEntityId(app, 1);
        assertEquals(ClientMainPage.class.getName(), next(launch()));
    }

    @Test
    public void aRootedDeviceGetsTheWarningAndSendsNoLogin() {
        // Build tags "test-keys" make the launch show the rooted-device warning.
        ShadowBuild.setTags("test-keys");
        LoginActivity login = launch();
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(app.getString(R.string.rooted_device_warning)));
        dialog().dismiss();
        // Even after the warning is dismissed, a full login shows the dialog again and stores no
        // session.
        typeLogin(login, "demo", "asha", "Asha@1234");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(dialog().isShowing());
        assertEquals("", ObsanexHelper.getInstance().getSession(app));
    }

    @Test
    public void theFormChecksEachFieldBeforeSending() {
        LoginActivity a = launch();
        // Each case leaves one field wrong: empty user name, then "asha@" treated as an email,
        // empty password, empty short name, and finally a captcha that does not match.
        typeLogin(a, "demo", "", "x");
        assertEquals(app.getString(R.string.username_or_email_required), error(a, R.id.usernameInputLayout));
        typeLogin(a, "demo", "asha@", "x");
        assertEquals(app.getString(R.string.invalid_email), error(a, R.id.usernameInputLayout));
        typeLogin(a, "demo", "asha", "");
        assertEquals(app.getString(R.string.password_required), error(a, R.id.passwordInputLayout));
        typeLogin(a, "", "asha", "x");
        assertEquals(app.getString(R.string.shortname_required), error(a, R.id.shortnameInputLayout));
        setText(a, R.id.input_short_name, "demo");
        setText(a, R.id.input_captcha, "zz");
        a.findViewById(R.id.btn_login).performClick();
        assertEquals(app.getString(R.string.invalid_captcha), error(a, R.id.input_captcha_layout));

        // With valid fields the server's answers decide the toast: a wrong password gives
        // invalid_credentials, and the short name "other" gives err_login_not_obsanex_user.
        typeLogin(a, "demo", "asha", "Wrong@123");
        assertTrue(waitFor(() -> app.getString(R.string.invalid_credentials).equals(toast())));
        typeLogin(a, "other", "asha", "Asha@1234");
        assertTrue(waitFor(() -> app.getString(R.string.err_login_not_obsanex_user).equals(toast())));
    }

    @Test
    public void logsInByEmailAndStoresTheMasterData() {
        LoginActivity a = launch();
        typeLogin(a, "demo", "ravi@demo.test", "Ravi@1234");
        assertEquals(LegalActivity.class.getName(), next(a));
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        // An email login stores master data: the entity summaries for ids 1 and 2 total two rows,
        // and the country list is not empty.
        assertEquals(2, db.queries.getEntitySummaries(db, 1).size() + db.queries.getEntitySummaries(db, 2).size());
        assertFalse(db.reader.getDistinctCountries(db).isEmpty());
        assertEquals(app.getString(R.string.login_success), toast());
    }

    @Test
    public void aSharedMobileNumberOffersThePickListThenTheOtp() {
        LoginActivity a = launch();
        RadioGroup toggle = a.findViewById(R.id.login_toggle);
        // Checking the toggle's second child switches the form to mobile-number login.
        toggle.check(toggle.getChildAt(1).getId());
        setText(a, R.id.input_mobile_number, "98765");
        setText(a, R.id.input_short_name, "demo");
        // The captcha is copied from the shown cText, so only the five-digit number is wrong and
        // the length error appears.
        setText(a, R.id.input_captcha, ((TextView) a.findViewById(R.id.cText)).getText().toString());
        a.findViewById(R.id.btn_login).performClick();
        assertEquals(app.getString(R.string.invalid_mobile_no), error(a, R.id.mobileInputLayout));

        // This number belongs to two users, so a pick-list dialog opens instead of an OTP.
        setText(a, R.id.input_mobile_number, "9876500002");
        setText(a, R.id.input_captcha, ((TextView) a.findViewById(R.id.cText)).getText().toString());
        a.findViewById(R.id.btn_login).performClick();
        RecyclerView list = dialog().findViewById(R.id.rv_user_list);
        // The RecyclerView is measured and laid out by hand because nothing draws it here; without
        // layout findViewHolderForAdapterPosition finds no holder.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(texts(list).contains("Meena Iyer"));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Picking position 1 asks for meena's OTP; the wait ends when the server holds one and the
        // OTP boxes show.
        assertTrue(toast(), waitFor(() -> server.otp("meena") != null && a.findViewById(R.id.otp_layout).isShown()));
        typeOtp(a, server.otp("meena"));
        assertEquals(ClientMainPage.class.getName(), next(a));
    }

    @Test
    public void otpIsVerifiedResentTwiceAndUsedAgainForRelogin() {
        LoginActivity a = launch();
        typeLogin(a, "demo", "meena", "Meena@1234");
        assertTrue(toast(), waitFor(() -> a.findViewById(R.id.otp_layout).isShown()));
        String first = server.otp("meena");
        // The wrong OTP is made to differ from the real one: 111111 if the real one is 000000,
        // otherwise 000000.
        typeOtp(a, first.equals("000000") ? "111111" : "000000");
        assertTrue(waitFor(() -> app.getString(R.string.invalid_otp_msg).equals(toast())));

        TextView resend = a.findViewById(R.id.tv_resend_otp);
        // performClick calls the listener without checking isEnabled. The test expects two resend
        // toasts while the view is disabled, and a third click after enabling shows the limit
        // text.
        assertFalse(resend.isEnabled());
        for (int i = 0; i < 2; i++) {
            resend.performClick();
            assertTrue(waitFor(() -> app.getString(R.string.resend_otp_msg).equals(toast())));
            ShadowToast.reset();
        }
        resend.setEnabled(true);
        resend.performClick();
        assertTrue(a.findViewById(R.id.tv_resend_limit).isShown());
        typeOtp(a, server.otp("meena"));
        assertEquals(ClientMainPage.class.getName(), next(a));
        // An OTP login stores login mode 1, and the relaunch after logout then shows the relogin
        // buttons.
        assertEquals(1, ObsanexHelper.getInstance().getLoginMode(app));

        logOut();
        LoginActivity relogin = launch();
        assertTrue(relogin.findViewById(R.id.layout_btn_relogin).isShown());
        // OTP relogin types no user name; the OTP is sent for the stored user.
        relogin.findViewById(R.id.btn_login_with_otp).performClick();
        assertTrue(toast(), waitFor(() -> relogin.findViewById(R.id.otp_layout).isShown()));
        typeOtp(relogin, server.otp("meena"));
        assertEquals(ClientMainPage.class.getName(), next(relogin));
    }

    @Test
    public void passwordReloginAndTheDeviceDialogs() {
        // ANDROID_ID is set through the secure settings, so this login binds meena to "device-a";
        // switching to "device-b" later counts as a new device.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-a");
        LoginActivity a = launch();
        typeLogin(a, "demo", "meena", "Meena@1234");
        assertTrue(toast(), waitFor(() -> a.findViewById(R.id.otp_layout).isShown()));
        typeOtp(a, server.otp("meena"));
        next(a);
        logOut();

        // Meena's OTP relogin from a new device: the new-device dialog logs out.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-b");
        LoginActivity d = launch();
        d.findViewById(R.id.btn_login_with_otp).performClick();
        AlertDialog newDevice = dialog();
        assertTrue(texts(newDevice.getWindow().getDecorView()).contains(app.getString(R.string.new_device_registry_message)));
        // Confirming the new-device dialog sets login mode 0 and finishes the screen; the id is
        // then set back for the next part.
        newDevice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, ObsanexHelper.getInstance().getLoginMode(app));
        assertTrue(d.isFinishing());
        shadowOf(app).clearNextStartedActivities();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-a");

        // Another user on meena's device: the already-registered dialog, confirmed, moves the device.
        LoginActivity b = launch();
        typeLogin(b, "demo", "asha", "Asha@1234");
        // asha logging in on meena's device gets the already-registered dialog; confirming moves
        // the device, opens LegalActivity and stores login mode 2.
        AlertDialog registered = dialog();
        assertTrue(texts(registered.getWindow().getDecorView()).contains(
                app.getString(R.string.this_device_already_registered_with_another_user_message)));
        registered.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LegalActivity.class.getName(), next(b));
        assertEquals(2, ObsanexHelper.getInstance().getLoginMode(app));

        // Password relogin: a wrong password keeps the form, the right one logs in.
        logOut();
        LoginActivity c = launch();
        // Password relogin shows the password box; the captcha is copied again before each click,
        // from whatever cText shows then.
        c.findViewById(R.id.btn_login_with_password).performClick();
        assertTrue(toast(), waitFor(() -> c.findViewById(R.id.input_password).isShown()));
        setText(c, R.id.input_password, "Wrong@123");
        setText(c, R.id.input_captcha, ((TextView) c.findViewById(R.id.cText)).getText().toString());
        c.findViewById(R.id.btn_login).performClick();
        assertTrue(waitFor(() -> app.getString(R.string.invalid_credentials).equals(toast())));
        setText(c, R.id.input_password, "Asha@1234");
        setText(c, R.id.input_captcha, ((TextView) c.findViewById(R.id.cText)).getText().toString());
        c.findViewById(R.id.btn_login).performClick();
        assertEquals(LegalActivity.class.getName(), next(c));
    }
}
