/*
 * Runs DownloadTask against the harness server's port and checks two refusals: a file the server
 * does not have, and a target name that climbs out of the download folder with "../". Both end in
 * the file-not-found toast, with no file written and no activity started.
 */
package app.request;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.aparajitha.obsanex.R;
import com.obsanex.LoginActivity;

import org.junit.Test;

import java.io.File;

import support.AppHarness;

public class DownloadTaskTest extends AppHarness {

    @Test
    public void aMissingFileOrANameOutsideTheFolderIsNotSaved() {
        LoginActivity screen = launch();
        String host = "http://127.0.0.1:" + server.port();
        new DownloadTask(screen).execute(host + "/files/formats/missing.pdf", "missing.pdf");
        assertTrue(waitFor(() -> app.getString(R.string.file_not_found).equals(toast())));
        assertFalse(new File(app.getExternalFilesDir("Obsanex"), "missing.pdf").exists());

        // The toast shadow is reset so the second wait cannot pass on the toast left by the first
        // case.
        org.robolectric.shadows.ShadowToast.reset();
        new DownloadTask(screen).execute(host + "/files/formats/pf_return_form.pdf", "../pf_return_form.pdf");
        assertTrue(waitFor(() -> app.getString(R.string.file_not_found).equals(toast())));
        // "../" from the Obsanex subfolder leads to the root of getExternalFilesDir(null), so that
        // is where the check looks.
        assertFalse(new File(app.getExternalFilesDir(null), "pf_return_form.pdf").exists());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
