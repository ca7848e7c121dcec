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

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.request.ObsanexHelper;
import support.AppHarness;

public class ThemeFragmentTest extends AppHarness {

    @Test
    public void picksAThemeSavedForTheUserAndRecreatesTheScreenInIt() throws Exception {
        ClientMainPage main = mainPage("asha", "Asha@1234");
        ThemeFragment screen = openItem(main, R.id.nav_theme, ThemeFragment.class);
        assertTrue(((RadioButton) screen.getView().findViewById(R.id.themeFour)).isChecked());

        screen.getView().findViewById(R.id.themeTwo).performClick();
        waitFor(() -> ClientMainPage.currentActivity != main);
        assertEquals(1, ObsanexHelper.getInstance().getAppTheme(app));
        assertEquals("[{\"user_id\":1,\"client_id\":1,\"theme\":1}]", ObsanexHelper.getThemeArray(app));
        assertNotSame(main, ClientMainPage.currentActivity);
        assertEquals(app.getColor(R.color.colorPrimaryDarkThemeTwo), ((ColorDrawable) ClientMainPage.toolbar.getBackground()).getColor());

        // Logout resets the theme; the same user's next login brings the saved one back.
        ClientMainPage.navigationView.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> ObsanexHelper.getInstance().getAppTheme(app) == 3));
        LoginActivity login = launch();
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> login.findViewById(R.id.input_captcha).isShown());
        typeLogin(login, "demo", "asha", "Asha@1234");
        assertTrue(toast(), waitFor(() -> shadowOf(login).peekNextStartedActivity() != null));
        System.out.println("== arr " + ObsanexHelper.getThemeArray(app) + " uid " + ObsanexHelper.getInstance().getUserId(app) + " " + ObsanexHelper.getInstance().getClientId(app));
        assertEquals(1, ObsanexHelper.getInstance().getAppTheme(app));
    }
}
