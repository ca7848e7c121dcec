/*
 * Sets up the process-wide Application: on creation it records itself as the shared instance and
 * context, runs a synchronous root/hook check, then starts a ComplianceCheckTask whose result
 * comes back through onResult. A positive result from either check shows a warning toast and ends
 * the process after two seconds. It also owns one lazily created Volley RequestQueue whose HTTP
 * stack uses a TLS socket factory built from a bundled certificate, and every request added
 * through addToRequestQueue shares that queue and tag. clearAppData wipes the app's data directory
 * but keeps a few stored values.
 */
package com.obsanex.controllers;

import android.app.Application;
import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Toast;

import com.aparajitha.obsanex.R;
import com.obsanex.services.NativeUtility;

import toast.ToastUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;

import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import app.request.ComplianceCheckTask;
import app.request.ObsanexHelper;
import app.request.ModuleHelper;

public class AppController extends Application implements ComplianceCheckTask.ResultListener {

    /**
     * Set in onCreate, so it is null until the framework creates the Application.
     */
    private static AppController instance;
    /**
     * Created on the first getRequestQueue call and reused for the rest of the process.
     */
    private static RequestQueue requestQueue;

    private static Context appContext;
    /**
     * Every request added through addToRequestQueue carries this tag, which lets
     * cancelPendingRequests cancel them all at once.
     */
    public static final String tag = AppController.class.getSimpleName();

    static {
        // Runs in the static initializer, so the library is loaded before any code in this class
        // executes.
        System.loadLibrary("keys");
    }

    /**
     * Exits the app if the device shows signs of being rooted or hooked
     */
    private void checkRootedDevice() {
        // Any one of the four checks is enough to exit, and a non-empty module list counts as a
        // hit.
        if (ModuleHelper.getBridgeVersion(appContext) != null || ModuleHelper.isCalledFromBridge(appContext)
                || ModuleHelper.isInstallerEnabled(appContext) || ModuleHelper.getInstalledModules(appContext).size() > 0) {
           showRootWarningAndExit();
        }
    }

    /**
     * Returns true only if every delete succeeded, and null input counts as success. For a
     * directory only its contents are removed, recursively, and the directory entry itself stays.
     * For example, a directory holding one file that fails to delete and one that deletes gives
     * false.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        boolean flag = true;
        if (fileOrDirectory != null) {
            if (fileOrDirectory.isDirectory()) {
                String[] arrstring = fileOrDirectory.list();
                int n = 0;
                while (n < arrstring.length) {
                    File file = new File(fileOrDirectory, arrstring[n]);
                    // The recursive call comes before && so it is never short-circuited, and later
                    // children are still tried after one fails.
                    flag = AppController.deleteRecursive(file) && flag;
                    ++n;
                }
            } else {
                flag = fileOrDirectory.delete();
            }
            return flag;
        }
        return true;
    }

    private void showRootWarningAndExit() {

        // Over 2000 ms with a 1000 ms interval the warning toast is shown on each tick, then
        // onFinish ends the process.
        CountDownTimer countDownTimer = new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                ToastUtil.showToast(AppController.this, AppController.this.
                        getString(R.string.rooted_device_warning), Toast.LENGTH_LONG, 3);
            }

            @Override
            public void onFinish() {
                // Ends the whole process with status 0, not just an activity.
                System.exit(0);
            }
        };
        countDownTimer.start();
    }

    public static Context getAppContext() {
        return AppController.appContext;
    }

    public synchronized static AppController getInstance() {
        return instance;
    }

    /**
     * Builds a TLS socket factory whose only trust anchor is the certificate in the raw resource,
     * sets it on a connection to the native host and reads it back. Returns null if any step
     * throws, and that null is what HurlStack receives.
     */
    private SSLSocketFactory createSslSocketFactory() {
        SSLSocketFactory sf = null;

        try {
            // Load CAs from an InputStream
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            BufferedInputStream bis =   new BufferedInputStream(getResources().openRawResource(R.raw.simp_trusted));
            InputStream caInput = new BufferedInputStream(bis);
            Certificate ca = cf.generateCertificate(caInput);
            caInput.close();

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with a null stream creates an empty keystore, which must happen before
            // setCertificateEntry.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // uses the default source.
            context.init(null, tmf.getTrustManagers(), null);
            ObsanexHelper.relaxStrictMode();
            // Take the socket factory back from a connection to the API host
            HttpsURLConnection DEFAULT_SSL_CONNECTION = (HttpsURLConnection) new URL(NativeUtility.getHost())
                    .openConnection();
            // openConnection does not contact the host; the connection only carries the factory,
            // which the next line reads back.
            DEFAULT_SSL_CONNECTION.setSSLSocketFactory(context.getSocketFactory());
            sf = DEFAULT_SSL_CONNECTION.getSSLSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sf;
    }


    /**
     * Callback from the ComplianceCheckTask started in onCreate; a false result does nothing.
     */
    @Override
    public void onResult(boolean isRooted) {
        if(isRooted){
            showRootWarningAndExit();
        }
    }

    /**
     * Each request gets the shared tag, no caching, a 120 s timeout and zero retries, so a
     * timed-out request fails at once instead of being resent.
     */
    public <T> void addToRequestQueue(Request<T> req) {
        // tag every request with the default tag
        req.setTag(tag);
        req.setShouldCache(false);
        req.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // The queue's cache is cleared before every add, on top of the clear inside
            // getRequestQueue.
            getRequestQueue().getCache().clear();
        req.setShouldCache(false);

        getRequestQueue().add(req);
    }

    /**
     * Cancels every queued request; all of them carry the default tag.
     */
    public void cancelPendingRequests() {
        // Guards the case where no request was ever queued, so the queue was never created.
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }

    /**
     * Reads the login mode, user and client ids, short name, theme array and category id first,
     * then deletes everything in the data directory (the parent of the cache dir) and writes those
     * values back. Reading them after the deletion would lose them.
     */
    public void clearAppData() {
        int mode = ObsanexHelper.getInstance().getLoginMode(this);
        int userId = ObsanexHelper.getInstance().getUserId(this);
        int clientId = ObsanexHelper.getInstance().getClientId(this);
        String name = ObsanexHelper.getInstance().getShortName(this);
        String themeJsonArray = ObsanexHelper.getThemeArray(this);
        String selectedCategoryId = ObsanexHelper.getInstance().getCategoryId(this);

        File path = this.getCacheDir();
        File dir = new File(path.getParent());
        if (dir.exists()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                // The "lib" entry is skipped so the native library directory is left in place.
                if (!children[i].equals("lib")) {
                    AppController.deleteRecursive(new File(dir, children[i]));
                }
            }
        }
        ObsanexHelper.getInstance().saveLoginMode(this, mode);
        ObsanexHelper.saveThemeArray(this, themeJsonArray);
        ObsanexHelper.getInstance().saveUserDetails(this, userId, clientId, name);
        ObsanexHelper.getInstance().saveCategoryId(this, selectedCategoryId);
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // The socket factory is built only here, once per process, when the queue is first
            // created.
            requestQueue = Volley.newRequestQueue(getApplicationContext(),new HurlStack(null, createSslSocketFactory()));
        }
        requestQueue.getCache().clear();

        return requestQueue;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Set before the checks because both pass appContext to their helpers.
        appContext = this;
        checkRootedDevice();
        // The second check runs asynchronously and reports through onResult.
        new ComplianceCheckTask(appContext, this).execute(true);
    }

}
