/*
 * Tests asha's theme screen. She starts on the fourth theme, and picking the second saves theme 1
 * for her user and client in the stored theme array, recreates the main page and colours its
 * toolbar. Logging out resets the app theme to 3, and logging in again brings back her saved theme
 * 1.
 */
package app.approval.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import com.aparajitha.obsanex.R;
import com.obsanex.LoginActivity;
import com.obsanex.activities.ClientMainPage;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.request.ObsanexHelper;
import support.AppHarness;

public class ThemeFragmentTest extends AppHarness {

    @Test
    public void picksAThemeSavedForTheUserAndRecreatesTheScreenInIt() throws Exception {
        ClientMainPage main = mainPage("asha", "Asha@1234");
        ThemeFragment screen = openItem(main, R.id.nav_theme, ThemeFragment.class);
        // The fourth button matches theme 3, the value seen after logout, just as the second
        // button saves theme 1.
        assertTrue(((RadioButton) screen.getView().findViewById(R.id.themeFour)).isChecked());

        screen.getView().findViewById(R.id.themeTwo).performClick();
        // Recreating the main page replaces the static ClientMainPage.currentActivity, which is
        // how the wait knows it happened.
        waitFor(() -> ClientMainPage.currentActivity != main);
        assertEquals(1, ObsanexHelper.getInstance().getAppTheme(app));
        // The stored array keeps one entry per user and client with the chosen theme.
        assertEquals("[{\"user_id\":1,\"client_id\":1,\"theme\":1}]", ObsanexHelper.getThemeArray(app));
        assertNotSame(main, ClientMainPage.currentActivity);
        // The toolbar of the recreated page carries the second theme's dark primary colour.
        assertEquals(app.getColor(R.color.colorPrimaryDarkThemeTwo), ((ColorDrawable) ClientMainPage.toolbar.getBackground()).getColor());

        // Logout resets the theme; the same user's next login brings the saved one back.
        ClientMainPage.navigationView.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        int[] logins = {0}; // the login screen opens at the tap and again when the server answers the logout request
        // Each getNextStartedActivity call takes one started activity off the queue, so the wait
        // ends on the second LoginActivity start.
        assertTrue(waitFor(() -> {
            android.content.Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(LoginActivity.class.getName()) && ++logins[0] == 2;
        }));
        // After logout the app theme is back to 3.
        assertEquals(3, ObsanexHelper.getInstance().getAppTheme(app));
        LoginActivity login = launch();
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> login.findViewById(R.id.input_captcha).isShown());
        typeLogin(login, "demo", "asha", "Asha@1234");
        assertTrue(toast(), waitFor(() -> shadowOf(login).peekNextStartedActivity() != null));
        // Logging in again reads her saved entry, restoring theme 1.
        assertEquals(1, ObsanexHelper.getInstance().getAppTheme(app));
    }
}
