/*
 * Opens the About screen from the main page's navigation menu and checks both outcomes of fetching
 * a document. One test gets the privacy policy PDF, stored in the app's external files and opened
 * through the file provider. The other stops the server and expects only the no-internet toast.
 */
package com.obsanex.activities.miscellaneous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.aparajitha.obsanex.R;
import com.obsanex.activities.ClientMainPage;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import support.AppHarness;

public class AboutTest extends AppHarness {

    /**
     * Logs in, fires the About item through the page's static navigation view, and starts the
     * activity that was recorded.
     */
    private About openAbout() {
        ClientMainPage main = mainPage("asha", "Asha@1234");
        ClientMainPage.navigationView.getMenu().performIdentifierAction(R.id.nav_about, 0);
        return start(About.class, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void downloadsThePrivacyPolicyAndOpensIt() throws Exception {
        About about = openAbout();
        about.findViewById(R.id.privacy).performClick();
        // The toast is the failure message, so a failed download shows why no viewer was started.
        assertTrue(toast(), waitFor(() -> shadowOf(about).peekNextStartedActivity() != null));
        Intent view = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        File file = new File(about.getExternalFilesDir("Obsanex"), "privacy_policy.pdf");
        // The viewer gets a content URI under the file provider's authority and the obsanex path,
        // which points at privacy_policy.pdf in the "Obsanex" external files folder.
        assertEquals("content://" + app.getString(R.string.file_provider_authority) + "/obsanex/privacy_policy.pdf", view.getData().toString());
        // ISO-8859-1 maps each byte to one character, so a plain-text search can run over the
        // PDF's raw bytes.
        assertTrue(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains("(Privacy policy of the compliance service stand-in.)"));
    }

    @Test
    public void tellsWhenTheDocumentCannotBeFetched() {
        About about = openAbout();
        // The server stops before the tap, so the terms download cannot connect.
        server.stop();
        about.findViewById(R.id.terms).performClick();
        assertTrue(waitFor(() -> app.getString(R.string.check_internet).equals(toast())));
        assertEquals(null, shadowOf(about).getNextStartedActivity());
    }
}
