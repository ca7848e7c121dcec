/*
 * Runs a set of independent device checks. Each appends a short tag to a shared findings list when
 * it detects something, and collectResult reports whether that list is non-empty. initialize must
 * run first: it clears earlier findings and fetches the PackageManager. Without it, checkHooking,
 * checkRoot and checkInstaller throw NullPointerException, and checkSignature records a finding.
 * The list is locked on each add and on collectResult. Verbose mode only adds a log line per
 * finding.
 */
package security;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import app.request.ModuleHelper;
import security.root.RootDetector;

/**
 * Device integrity checks run by ComplianceCheckTask. Each check returns true when it finds a
 * sign of a compromised device and records it; collectResult is true when any check found one.
 */
public class ComplianceChecker {

    private static final String TAG = "ComplianceChecker";
    private static final String[] ROOT_PACKAGES = {
            "com.topjohnwu.magisk", "eu.chainfire.supersu", "com.noshufou.android.su",
            "com.koushikdutta.superuser", "com.thirdparty.superuser", "com.kingroot.kinguser"
    };
    private static final String[] HOOK_PACKAGES = {
            "de.robv.android.xposed.installer", "org.lsposed.manager", "com.saurik.substrate"
    };
    private static final String[] STORE_INSTALLERS = {"com.android.vending", "com.google.android.feedback"};

    private final Context context;
    /**
     * Shared by every check and guarded by its own lock. A tag appears again each time a check is
     * repeated without initialize in between.
     */
    private final List<String> findings = new ArrayList<>();
    private boolean verbose;
    private PackageManager packageManager;

    public ComplianceChecker(Context context) {
        this.context = context;
    }

    /**
     * Calling this again starts a fresh round with no findings.
     */
    public void initialize() {
        findings.clear();
        packageManager = context.getPackageManager();
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * Returns found unchanged, so each check can end with return record(...). Only true results
     * are stored and logged.
     */
    private boolean record(String check, boolean found) {
        if (found) {
            synchronized (findings) {
                findings.add(check);
            }
            if (verbose) {
                Log.w(TAG, "finding: " + check);
            }
        }
        return found;
    }

    /**
     * Flag 0 asks for no extra package data. Only whether the lookup throws NameNotFoundException
     * matters.
     */
    private boolean isInstalled(String packageName) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Build fields that emulator images carry. */
    public boolean checkEmulator() {
        // String.valueOf turns a null Build field into the text "null", so the string tests below
        // never throw.
        String fingerprint = String.valueOf(Build.FINGERPRINT);
        String model = String.valueOf(Build.MODEL);
        String product = String.valueOf(Build.PRODUCT);
        String hardware = String.valueOf(Build.HARDWARE);
        // Any single match is enough. The last term needs both brand and device to start with
        // "generic".
        boolean emulator = fingerprint.startsWith("generic") || fingerprint.startsWith("unknown")
                || fingerprint.contains("emulator") || model.contains("google_sdk") || model.contains("Emulator")
                || model.contains("Android SDK built for") || String.valueOf(Build.MANUFACTURER).contains("Genymotion")
                || hardware.contains("goldfish") || hardware.contains("ranchu") || hardware.contains("vbox86")
                || product.equals("sdk") || product.startsWith("sdk_") || product.contains("google_sdk")
                || product.contains("vbox86p") || product.contains("emulator") || product.contains("simulator")
                || (String.valueOf(Build.BRAND).startsWith("generic") && String.valueOf(Build.DEVICE).startsWith("generic"));
        return record("emulator", emulator);
    }

    /** A hooking framework's packages, its bridge on the call stack, or its classes in the process. */
    public boolean checkHooking() {
        boolean hooked = false;
        for (String packageName : HOOK_PACKAGES) {
            // Using |= means every listed package is looked up, not just those before the first
            // hit.
            hooked |= isInstalled(packageName);
        }
        // Short-circuits: once a package was found, the two ModuleHelper calls are skipped.
        hooked = hooked || ModuleHelper.isCalledFromBridge(context) || !ModuleHelper.getInstalledModules(context).isEmpty();
        for (String className : new String[]{"de.robv.android.xposed.XposedBridge", "com.saurik.substrate.MS"}) {
            try {
                // Passing false skips static initialisation, and the system class loader is
                // searched. A found class marks hooking, and a LinkageError is ignored just like a
                // missing class.
                Class.forName(className, false, ClassLoader.getSystemClassLoader());
                hooked = true;
            } catch (ClassNotFoundException | LinkageError ignored) {
            }
        }
        return record("hooking", hooked);
    }

    /** A debugger attached to the process or awaited by it. */
    public boolean checkDebugger() {
        // waitingForDebugger covers a process that was started to wait for a debugger and has not
        // been attached yet.
        return record("debugger", Debug.isDebuggerConnected() || Debug.waitingForDebugger());
    }

    /** su binaries, test-keys, or a root manager app. */
    public boolean checkRoot() {
        // RootDetector runs first and its result is kept. Every root manager package is still
        // looked up afterwards.
        boolean rooted = RootDetector.isRooted();
        for (String packageName : ROOT_PACKAGES) {
            rooted |= isInstalled(packageName);
        }
        return record("root", rooted);
    }

    /** Installed by something other than the store. */
    public boolean checkInstaller() {
        // Stays null when the lookup fails or no installer is recorded. store.equals(null) is
        // false, so that case records a finding.
        String installer = null;
        try {
            // API 30 (R) and above use getInstallSourceInfo. Older releases use
            // getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installer = packageManager.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
            } else {
                installer = packageManager.getInstallerPackageName(context.getPackageName());
            }
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException ignored) {
        }
        boolean fromStore = false;
        for (String store : STORE_INSTALLERS) {
            // Exact match against each listed store package. For example, an installer of
            // com.android.vending sets fromStore, and no finding is recorded.
            fromStore |= store.equals(installer);
        }
        return record("installer", !fromStore);
    }

    /** A release app carries no debuggable flag; a rebuilt one often does. */
    public boolean checkTamper() {
        ApplicationInfo info = context.getApplicationInfo();
        // Reads the flag from the running app's own ApplicationInfo, so any build with
        // FLAG_DEBUGGABLE set records this finding.
        return record("tamper", (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    /** Traffic routed through a VPN. */
    public boolean checkVpn() {
        boolean vpn = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            Network network = cm.getActiveNetwork();
            // No active network means no capabilities, and so no VPN finding.
            NetworkCapabilities capabilities = network == null ? null : cm.getNetworkCapabilities(network);
            vpn = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        }
        return record("vpn", vpn);
    }

    /** Automatic time switched off, or a clock set before the system was built. */
    public boolean checkClockSkew() {
        // The default of 1 (on) keeps a missing setting from counting, so only an explicit 0 is a
        // finding.
        boolean autoTimeOff = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 1) == 0;
        // The Build.TIME > 0 test skips the comparison when no build time is set. Otherwise the
        // clock counts as skewed when the current time in milliseconds is earlier than the build
        // time.
        boolean beforeBuild = Build.TIME > 0 && System.currentTimeMillis() < Build.TIME;
        return record("clock", autoTimeOff || beforeBuild);
    }

    /** Developer options or USB debugging switched on. */
    public boolean checkDeveloperMode() {
        // Either setting being non-zero is enough. Both default to 0 when absent.
        boolean developer = Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0
                || Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) != 0;
        return record("developer", developer);
    }

    /** Emulators lack the motion sensors every phone has. */
    public boolean checkSensors() {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Only the accelerometer is looked for. A missing SensorManager also counts as missing
        // sensors.
        boolean missing = sensorManager == null || sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null;
        return record("sensors", missing);
    }

    /** The app must carry signing certificates that parse as X.509. */
    @SuppressWarnings("deprecation")
    public boolean checkSignature() {
        boolean bad;
        try {
            // GET_SIGNATURES is a deprecated flag, which the annotation on this method suppresses.
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            bad = signatures == null || signatures.length == 0;
            if (!bad) {
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                for (Signature signature : signatures) {
                    // The parsed certificate is discarded, since only a parse failure matters. Any
                    // exception in the try block, including a failed package lookup, records a
                    // finding.
                    factory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
                }
            }
        } catch (Exception e) {
            bad = true;
        }
        return record("signature", bad);
    }

    /**
     * True when at least one check since the last initialize recorded a finding. It is also false
     * when no check has run yet.
     */
    public boolean collectResult() {
        synchronized (findings) {
            return !findings.isEmpty();
        }
    }
}
