/*
 * Static package and class queries, each driven by names from string resources. The methods list
 * installed packages whose metadata holds the xpd_module key, and load the xpd_jar file to call a
 * version method on the xpd_bridge class by reflection. They also look for xpd_bridge in the
 * current call stack and report whether the xpd_installer package is enabled.
 */
package app.request;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BaseBundle;

import com.aparajitha.obsanex.R;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ModuleHelper 
{
    public static ArrayList<PackageInfo> getInstalledModules(Context context) {
        ArrayList<PackageInfo> modules = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        // GET_META_DATA is needed for metaData to be filled in; without it no package would match
        // below.
        List<PackageInfo> apps = pm.getInstalledPackages(PackageManager.GET_META_DATA);

        for (PackageInfo info : apps) {
            BaseBundle metaData = info.applicationInfo.metaData;
            if (metaData != null && metaData.containsKey(context.getResources().getString(R.string.xpd_module))) {
                modules.add(info);
            }
        }

        return modules;
    }

    public static Integer getBridgeVersion(Context context) {
        try {
            File xpdJar = new File(context.getResources().getString(R.string.xpd_jar));
            if (xpdJar.exists()) {
                // getDir creates the directory if needed; mode 0 is MODE_PRIVATE. The loader
                // writes optimized dex output there.
                File optimizedDexOutputPath = context.getDir(context.getResources().getString(R.string.dex), 0);
                // The system class loader as parent means the loaded classes resolve against
                // platform classes, not this app's.
                DexClassLoader classLoader = new DexClassLoader(xpdJar.getPath(), optimizedDexOutputPath.getPath(), null, ClassLoader.getSystemClassLoader());
                Class<?> bridgeClass = classLoader.loadClass(context.getResources().getString(R.string.xpd_bridge));

                Method fun = bridgeClass.getDeclaredMethod(context.getResources().getString(R.string.xpd_version));
                if (!fun.isAccessible()) {
                    fun.setAccessible(true);
                }

                // The method is static with no arguments, so it is invoked on null. Any failure,
                // such as a missing class or method or a non-Integer result, falls to the catch
                // and yields null.
                return (Integer) fun.invoke(null);
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    public static boolean isCalledFromBridge(Context context) {
        // A new Throwable captures the current call stack; a substring match in any frame's class
        // name counts as called from the bridge.
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        for (StackTraceElement traceElement : stackTrace) {
            final String className = traceElement.getClassName();
            if (className != null && className.contains(context.getResources().getString(R.string.xpd_bridge)))
                return true;
        }

        return false;
    }

    public static boolean isInstallerEnabled(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            // A package that is not installed throws NameNotFoundException and yields false.
            ApplicationInfo app = pm.getApplicationInfo(context.getResources().getString(R.string.xpd_installer), 0);
            if (app != null)
                return app.enabled;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return false;
    }
}
