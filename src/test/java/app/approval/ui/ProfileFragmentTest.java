/*
 * Tests asha's profile screen. It loads her details, submits new e-mail, mobile and contact
 * values, reloads to see them kept, and opens Change Password from its button. It also checks each
 * local validation and the server's refusals of values another user already holds, each reported
 * by a toast. profile opens the screen and waits until the e-mail field is filled, the sign that
 * the server's reply arrived. submit fills three fields, taps Submit and returns the toast that
 * follows.
 */
package app.approval.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.aparajitha.obsanex.R;
import com.obsanex.activities.ClientMainPage;

import org.junit.Test;

import support.AppHarness;

public class ProfileFragmentTest extends AppHarness {

    private static View profile(ClientMainPage main) {
        View form = openItem(main, R.id.nav_profile, ProfileFragment.class).getView();
        // The latest toast is the failure message if the details never load.
        assertTrue(toast(), waitFor(() -> text(form, R.id.user_email).length() > 0));
        return form;
    }

    private static String text(View form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    /** Fills the e-mail and mobile fields, taps Submit and returns the toast that follows. */
    private static String submit(View form, String mail, String code, String mobile) {
        ((TextView) form.findViewById(R.id.user_email)).setText(mail);
        ((TextView) form.findViewById(R.id.mobile_country_code)).setText(code);
        ((TextView) form.findViewById(R.id.mobile)).setText(mobile);
        // The toast from before the tap is kept so the wait can notice a new one. The wait's
        // result isn't checked, so the latest toast is returned either way.
        String before = toast();
        form.findViewById(R.id.submit).performClick();
        waitFor(() -> toast() != before);
        return toast();
    }

    @Test
    public void loadsUpdatesAndOpensChangePassword() {
        ClientMainPage main = mainPage("asha", "Asha@1234");
        View form = profile(main);
        // The loaded fields in screen order: name, user id, short name, country code, mobile, area
        // code and contact.
        assertEquals("Asha Rao|asha|demo|+91|9876500001|44|24001234", String.join("|", text(form, R.id.employee_name),
                text(form, R.id.user_id), text(form, R.id.short_name), text(form, R.id.mobile_country_code),
                text(form, R.id.mobile), text(form, R.id.contact_area_code), text(form, R.id.contact)));

        ((TextView) form.findViewById(R.id.contact)).setText("24009999");
        // The contact is changed by hand before submit, so the update carries it along with the
        // e-mail and mobile.
        assertEquals(app.getString(R.string.profile_updated_success), submit(form, "asha.rao@demo.test", "+91", "9876500009"));
        // Reopening the screen reloads from the server, proving all three changes were kept.
        form = profile(main);
        assertEquals("asha.rao@demo.test|9876500009|24009999", String.join("|", text(form, R.id.user_email),
                text(form, R.id.mobile), text(form, R.id.contact)));

        // The button replaces the profile with ChangePasswordFragment and retitles the main page.
        form.findViewById(R.id.change_password).performClick();
        assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ChangePasswordFragment));
        assertEquals("Change Password", main.getTitle().toString());
    }

    @Test
    public void checksTheFieldsAndShowsTheServersRefusals() {
        View form = profile(mainPage("asha", "Asha@1234"));
        // The checks run in this order: e-mail blank (a space counts), e-mail format ("asha@demo"
        // fails), code missing, code "+00", mobile missing, then mobile too short ("98765").
        assertEquals(app.getString(R.string.email_id_required), submit(form, " ", "+91", "9876500001"));
        assertEquals(app.getString(R.string.invalid_email), submit(form, "asha@demo", "+91", "9876500001"));
        assertEquals(app.getString(R.string.mobile_ic_required), submit(form, "asha@demo.test", "", "9876500001"));
        assertEquals(app.getString(R.string.mobile_ic_invalid), submit(form, "asha@demo.test", "+00", "9876500001"));
        assertEquals(app.getString(R.string.mobile_no_required), submit(form, "asha@demo.test", "+91", ""));
        assertEquals(app.getString(R.string.invalid_mobile_no), submit(form, "asha@demo.test", "+91", "98765"));
        // These two pass every local check and are refused by the server: the mobile and the
        // e-mail belong to another user.
        assertEquals(app.getString(R.string.mobile_no_already_exists), submit(form, "asha@demo.test", "+91", "9876500002"));
        assertEquals(app.getString(R.string.email_already_exists), submit(form, "ravi@demo.test", "+91", "9876500001"));

        ((TextView) form.findViewById(R.id.address)).setText("Chennai <b>");
        // Text containing "<b>" is not taken at all, leaving the address empty.
        assertEquals("", text(form, R.id.address));
    }
}
