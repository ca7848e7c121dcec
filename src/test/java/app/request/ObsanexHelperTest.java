/*
 * Exercises the ObsanexHelper singleton's stored settings against the Robolectric application,
 * along with its static validators. The settings are form lookups and dynamic keys from a saved
 * form list, session and user details, login mode, theme and domain years. Each part saves through
 * the helper and then reads back through the matching getter.
 */
package app.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.SpannedString;

import com.obsanex.controllers.AppController;

import org.junit.Test;

import support.AppHarness;

/** The shared settings and checks the screens rest on. */
public class ObsanexHelperTest extends AppHarness {
    /**
     * One shared instance; every call passes app, and values saved through it are expected back
     * through the same instance.
     */
    private final ObsanexHelper helper = ObsanexHelper.getInstance();

    @Test
    public void formUrlSwitchesTheDynamicKeyAndTheLastEntryIsTheUserCategory() {
        // The form list is a JSON string; its last entry carries mob_user_category, which the
        // special-category check reads.
        helper.saveCategoryId(app, "[{\"form_id\":31,\"form_url\":\"ChangePassword\",\"form_key\":\"key31\"},"
                + "{\"form_id\":35,\"form_url\":\"ComplianceTask\",\"form_key\":\"key35\"},"
                + "{\"form_id\":40,\"form_url\":\"Hidden\",\"form_key\":\"key40\",\"mob_user_category\":1001}]");
        // Each found form also switches the stored dynamic key to that form's form_key, so the key
        // follows the last lookup: 31 gives key31, 35 gives key35.
        assertEquals("ChangePassword", helper.getFormUrl(app, 31));
        assertEquals("key31", helper.getDynamicKey(app));
        assertEquals("ComplianceTask", helper.getFormUrl(app, 35));
        assertEquals("key35", helper.getDynamicKey(app));
        // Form 40, the entry carrying mob_user_category, and the unknown form 99 both return an
        // empty string and leave the dynamic key at key35.
        assertEquals("", helper.getFormUrl(app, 40));
        assertEquals("", helper.getFormUrl(app, 99));
        assertEquals("key35", helper.getDynamicKey(app));
        // A last entry with 1001 counts as special; a list ending in 1002 turns the check off.
        assertTrue(helper.isSpecialCategory(app));
        helper.saveCategoryId(app, "[{\"form_id\":31,\"form_url\":\"a\",\"form_key\":\"k\"},{\"mob_user_category\":1002}]");
        assertFalse(helper.isSpecialCategory(app));
    }

    @Test
    public void settingsSurviveAsTheScreensReadThem() {
        helper.saveSessionDetails(app, "session-1", "Asha", true, true, false, false, false, false);
        assertEquals("session-1", helper.getSession(app));
        assertEquals("Asha", helper.getUserName(app));
        helper.saveShouldShowApproval(app, true);
        helper.saveShouldShowTRecall(app, true);
        helper.saveShouldShowATRecall(app, false);
        assertTrue(helper.shouldShowApproval(app));
        assertTrue(helper.shouldShowTRecall(app));
        assertFalse(helper.shouldShowATRecall(app));

        // clearAppData runs between saving and reading, and user id, client id, login mode and
        // short name are expected to survive it.
        helper.saveUserDetails(app, 7, 3, "demo");
        helper.saveLoginMode(app, 2);
        AppController.getInstance().clearAppData();
        assertEquals(7, helper.getUserId(app));
        assertEquals(3, helper.getClientId(app));
        assertEquals(2, helper.getLoginMode(app));
        assertEquals("demo", helper.getShortName(app));

        // clearSession empties the session and the user name, and the theme then reads 3.
        ObsanexHelper.clearSession(app);
        assertEquals("", helper.getSession(app));
        assertEquals("", helper.getUserName(app));
        assertEquals(3, helper.getAppTheme(app));

        // A range "2023-2024" yields its second year and is stored as the domain years; a single
        // "2025" yields 2025 and stores an empty string.
        assertEquals(2024, helper.parseDomainYear(app, "2023-2024"));
        assertEquals("2023-2024", helper.getDomainYears(app));
        assertEquals(2025, helper.parseDomainYear(app, "2025"));
        assertEquals("", helper.getDomainYears(app));
    }

    @Test
    public void inputChecks() {
        // "Abcdef1!" has an upper-case letter, a lower-case letter, a digit and "!" in eight
        // characters. Each weak case drops one of these, has "-" as its only sign, is six
        // characters long, or holds a space.
        assertTrue(ObsanexHelper.isStrongPassword("Abcdef1!"));
        for (String weak : new String[]{"Abcdefg1-", "abcdef1!", "ABCDEF1!", "Abcdefg!", "Abcd1!", "Abcd ef1!"}) {
            assertFalse(weak, ObsanexHelper.isStrongPassword(weak));
        }
        assertTrue(ObsanexHelper.isValidEmail("asha.k@demo.co.in"));
        assertFalse(ObsanexHelper.isValidEmail("asha@demo"));
        assertFalse(ObsanexHelper.isValidEmail("asha demo@demo.com"));
        assertTrue(ObsanexHelper.isEmptyString(" \t"));
        assertFalse(ObsanexHelper.isEmptyString(" a "));

        // In InputFilter.filter, null keeps the typed text and "" drops it; dest is an empty span
        // with both bounds at 0. Accented letters and the rupee sign pass, while the emoji and the
        // check mark are removed.
        SpannedString none = new SpannedString("");
        for (String ok : new String[]{"Due on 12/03, née Zoë", "₹ 100"}) {
            assertNull(ok, ObsanexHelper.nonPrintableFilter.filter(ok, 0, ok.length(), none, 0, 0));
        }
        for (String bad : new String[]{"done \uD83D\uDE00", "ok \u2713"}) {
            assertEquals(bad, "", ObsanexHelper.nonPrintableFilter.filter(bad, 0, bad.length(), none, 0, 0));
        }
    }
}
