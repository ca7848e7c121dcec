/*
 * Checks under Robolectric that EncryptionHelper's salt-key, legal-entity-key and dynamic-key
 * pairs each decrypt their own output back to TEXT, and that a wrong key does not give TEXT back.
 * The native library is loaded first. A random dynamic key is saved through ObsanexHelper before
 * the helper is built.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import app.request.ObsanexHelper;

/**
 * Each encrypt/decrypt pair round-trips with its own key from the keys stand-in (the dynamic key
 * stored as the app stores a form key), and a text encrypted with one key does not come back
 * through another.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EncryptionHelperTest {

    static {
        // Runs in the static initializer, so the library is loaded before any test method of this
        // class runs.
        System.loadLibrary("keys");
    }

    /**
     * A request-shaped JSON array; its content matters only as the value every successful
     * decryption must equal.
     */
    private static final String TEXT = "[\"GetComplianceDetail\",{\"le_id\":12,\"u_id\":7}]";

    @Test
    public void pairsRoundTripAndKeysDoNotMix() {
        Application context = RuntimeEnvironment.getApplication();
        String dynamicKey = ObsanexHelper.getInstance().generateRandomKey();
        // The key is saved Base64-encoded with NO_WRAP, so no line breaks enter the stored value,
        // and this happens before EncryptionHelper is constructed.
        ObsanexHelper.getInstance().saveDynamicKey(context,
                Base64.encodeToString(dynamicKey.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        EncryptionHelper helper = new EncryptionHelper(context);

        String salt = helper.encryptWithSaltKey(TEXT);
        String legalEntity = helper.encryptWithLegalEntityKey(TEXT);
        String dynamic = helper.encryptWithEeKey(TEXT);

        assertEquals(TEXT, helper.decryptWithSaltKey(salt));
        assertEquals(TEXT, helper.decryptWithLegalEntityKey(legalEntity));
        // Output of encryptWithEeKey goes back through plain decrypt, which is the dynamic-key
        // decryption in this test.
        assertEquals(TEXT, helper.decrypt(dynamic));

        // assertNotEquals only needs the wrong-key result to differ from TEXT; an exception from a
        // wrong-key decrypt would fail the test instead.
        assertNotEquals(TEXT, helper.decryptWithLegalEntityKey(salt));
        assertNotEquals(TEXT, helper.decryptWithSaltKey(legalEntity));
        assertNotEquals(TEXT, helper.decrypt(salt));
        assertNotEquals(TEXT, helper.decryptWithAccessKey(dynamic));
    }
}
