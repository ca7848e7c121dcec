package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.aparajitha.obsanex.R;
import com.obsanex.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

import stub.server.StubServer;

/**
 * What the app's tests share: the server stand-in on a free port of this machine (fresh data for each test),
 * the keys stand-in pointed at it, a device that passes the app's integrity checks (Robolectric's defaults
 * look like a side-loaded build without sensors or signature), and the app's own start: Robolectric creates
 * AppController from the manifest, then a test starts LoginActivity, the launcher, as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected StubServer server;
    protected Application app;

    @Before
    public void startStandIns() throws Exception {
        server = StubServer.start(0);
        System.setProperty("keys.client_host", "http://127.0.0.1:" + server.port() + "/api");
        System.setProperty("keys.file_upload_host", "http://127.0.0.1:" + server.port() + "/");
        app = RuntimeEnvironment.getApplication();
        // the app's database singleton outlives a test (one class loader); each test has a fresh data folder
        java.lang.reflect.Field db = app.data.DatabaseHelper.class.getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
        // FileProvider caches each authority's folders, which Robolectric makes anew for every test.
        java.lang.reflect.Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
        cleanDevice(app);
    }

    @After
    public void stopStandIns() throws InterruptedException {
        // The app's integrity check task (AppController.onCreate) runs about 6 s on AsyncTask's serial
        // executor: let it end on this test's clean device, not on the next test's reset one.
        settleTasks();
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    /** A store-installed, signed build on a phone with motion sensors. */
    public static void cleanDevice(Context context) throws Exception {
        PackageManager pm = context.getPackageManager();
        shadowOf(pm).setInstallSourceInfo(context.getPackageName(), "com.android.vending", "com.android.vending");
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        PackageInfo info = shadowOf(pm).getInternalMutablePackageInfo(context.getPackageName());
        try (InputStream in = context.getResources().openRawResource(R.raw.simp_trusted)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            java.security.cert.Certificate cert = java.security.cert.CertificateFactory.getInstance("X.509")
                    .generateCertificate(new java.io.ByteArrayInputStream(out.toByteArray()));
            info.signatures = new Signature[]{new Signature(cert.getEncoded())};
        }
    }

    /** Runs the main looper (where Volley delivers replies) until the condition holds, for 30 s at most. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    /** Starts an activity the way the system does: created, started, resumed and shown. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    /** The launcher screen. */
    public static LoginActivity launch() {
        return start(LoginActivity.class, null);
    }

    /** Fills the user-name form of the login screen and taps Login (the captcha typed as shown). */
    public static void typeLogin(Activity login, String shortName, String user, String password) {
        setText(login, R.id.input_short_name, shortName);
        setText(login, R.id.input_user_name, user);
        setText(login, R.id.input_password, password);
        setText(login, R.id.input_captcha, ((TextView) login.findViewById(R.id.cText)).getText().toString());
        login.findViewById(R.id.btn_login).performClick();
    }

    /** Logs in from the launcher and waits for the screen that the app opens next. */
    public static Intent logIn(String shortName, String user, String password) {
        LoginActivity login = launch();
        typeLogin(login, shortName, user, password);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    /** Logs in, picks the first legal entity of the list the app shows and starts the main page it opens. */
    public static com.obsanex.activities.ClientMainPage mainPage(String user, String password) {
        Activity legal = start(com.obsanex.activities.LegalActivity.class, logIn("demo", user, password));
        android.widget.ExpandableListView list = legal.findViewById(R.id.expandableList);
        waitFor(() -> list.getExpandableListAdapter() != null && list.getCount() > 1);
        list.performItemClick(list.getChildAt(1), 1, 0);
        waitFor(() -> shadowOf(legal).peekNextStartedActivity() != null);
        return start(com.obsanex.activities.ClientMainPage.class, shadowOf(legal).getNextStartedActivity());
    }

    /** Taps a drawer item of the main page and returns the screen it shows in the content frame. */
    public static <T extends androidx.fragment.app.Fragment> T openItem(com.obsanex.activities.ClientMainPage main, int itemId, Class<T> type) {
        ((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        waitFor(() -> type.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
        return type.cast(main.getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }

    /** Hands the result a finished screen set back to the screen that started it for a result. */
    public static void returnResult(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(shadowOf(caller).getNextStartedActivityForResult().intent,
                shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    public interface Seed {
        void edit(org.json.JSONObject data) throws Exception;
    }

    /** Restarts the server stand-in on its seed data as changed by seed (for a case the seed lacks); call before launch. */
    protected void reseed(Seed seed) throws Exception {
        org.json.JSONObject data = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get(System.getProperty("stub.data", "stubs/server/data.json"))), "UTF-8"));
        seed.edit(data);
        java.nio.file.Path file = java.nio.file.Files.createTempFile("data", ".json");
        java.nio.file.Files.write(file, data.toString().getBytes("UTF-8"));
        file.toFile().deleteOnExit();
        server.stop();
        System.setProperty("stub.data", file.toString());
        try {
            startStandIns();
        } finally {
            System.clearProperty("stub.data");
        }
    }

    public static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Waits until the AsyncTasks queued so far have run. They share one serial queue for the whole run, and each
     * start's ComplianceCheckTask holds it about 6 s, so a screen's own task (master data, entity list) waits behind them.
     */
    public static void settleTasks() throws InterruptedException {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(120, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** The text of every shown TextView (buttons and fields included) under a view, one a line. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                sb.append(texts(group.getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
