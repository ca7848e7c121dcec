package security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import device.DeviceCheck;
import security.root.RootDetector;
import support.AppHarness;

public class SecurityChecksTest extends AppHarness {

    private ComplianceChecker checker() {
        ComplianceChecker checker = new ComplianceChecker(app);
        checker.initialize();
        return checker;
    }

    /** Every check as ComplianceCheckTask runs them. */
    private boolean runAll(ComplianceChecker c) {
        c.checkEmulator();
        c.checkHooking();
        c.checkDebugger();
        c.checkRoot();
        c.checkInstaller();
        c.checkTamper();
        c.checkVpn();
        c.checkClockSkew();
        c.checkDeveloperMode();
        c.checkSensors();
        c.checkSignature();
        return c.collectResult();
    }

    @Test
    public void aCleanDevicePassesEveryCheck() {
        assertFalse(RootDetector.isRooted());
        assertFalse(DeviceCheck.isCompromised());
        assertFalse(runAll(checker()));
    }

    @Test
    public void eachCompromisedSignalIsFlaggedAndMakesTheResultTrue() throws Exception {
        ShadowBuild.setTags("release-keys,test-keys");
        assertTrue(RootDetector.isRooted());
        assertTrue(checker().checkRoot());
        assertTrue(runAll(checker()));
        ShadowBuild.setTags("release-keys");

        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/dev-keys");
        assertTrue(checker().checkEmulator());
        ShadowBuild.setFingerprint("google/oriole/oriole:14/UQ1A/1:user/release-keys");

        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        ComplianceChecker c = checker();
        assertTrue(c.checkDeveloperMode() && c.collectResult());
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 0);

        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        assertTrue(checker().checkClockSkew());
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);

        PackageInfo magisk = new PackageInfo();
        magisk.packageName = "com.topjohnwu.magisk";
        magisk.applicationInfo = new ApplicationInfo();
        magisk.applicationInfo.packageName = magisk.packageName;
        shadowOf(app.getPackageManager()).installPackage(magisk);
        assertTrue(checker().checkRoot());
        shadowOf(app.getPackageManager()).removePackage(magisk.packageName);

        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), null, "com.example.sideload");
        assertTrue(checker().checkInstaller());
        cleanDevice(app);

        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(checker().checkTamper());
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = null;
        assertTrue(checker().checkSignature());
        cleanDevice(app);
        assertFalse(runAll(checker()));
    }
}
