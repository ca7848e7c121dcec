/*
 * Moves the shadow ConnectivityManager through three states: no active network, a Wi-Fi network
 * still connecting, and a connected mobile network. At each step it checks that NetworkUtil's
 * three availability checks agree.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import support.AppHarness;

public class NetworkUtilTest extends AppHarness {

    private String online() {
        // Joins the three booleans into one string, so a single assertion shows which check
        // disagrees, for example "truefalsetrue".
        return "" + NetworkUtil.isNetworkAvailable(app) + NetworkUtil.isConnected(app) + NetworkUtil.isOnline(app);
    }

    @Test
    public void offlineUntilTheActiveNetworkIsConnected() {
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        cm.setActiveNetworkInfo(null);
        assertEquals("falsefalsefalse", online());
        // An available network that is still CONNECTING counts as offline for all three checks.
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertEquals("falsefalsefalse", online());
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // Only the CONNECTED state turns all three true; here the network type is mobile.
        assertEquals("truetruetrue", online());
    }
}
