/*
 * Reports whether the running process looks tampered with by running three independent probes and
 * stopping at the first that answers true. The two file probes read the process's own Linux proc
 * files, and a failed read counts as not found, so where those files are missing only the class
 * probe can fire.
 */
package device;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Integrity probe of the running process: a tracer attached to it (a native debugger or a
 * hooking tool), or a hooking framework's library mapped into it or its classes loadable.
 */
public class DeviceCheck {

    /**
     * Each name is matched as a plain substring anywhere in a maps line, so any mapped path that
     * merely contains one of these names also counts.
     */
    private static final String[] HOOK_LIBRARIES = {"frida", "XposedBridge", "libsubstrate", "libriru", "lspd"};
    private static final String[] HOOK_CLASSES = {"de.robv.android.xposed.XposedBridge", "com.saurik.substrate.MS"};

    public static boolean isCompromised() {
        return isTraced() || hasHookLibrary() || hasHookClass();
    }

    static boolean isTraced() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/status"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("TracerPid:")) {
                    // The text after the label is the tracing process id; exactly "0" means
                    // nothing is attached, and any other text, including an empty value, reports
                    // traced.
                    return !"0".equals(line.substring("TracerPid:".length()).trim());
                }
            }
        } catch (IOException ignored) {
        }
        return false;
    }

    static boolean hasHookLibrary() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                for (String library : HOOK_LIBRARIES) {
                    if (line.contains(library)) {
                        return true;
                    }
                }
            }
        } catch (IOException ignored) {
        }
        return false;
    }

    static boolean hasHookClass() {
        for (String name : HOOK_CLASSES) {
            try {
                // Passing false loads the class without running its static initializer; a
                // LinkageError counts as absent, just like a missing class.
                Class.forName(name, false, ClassLoader.getSystemClassLoader());
                return true;
            } catch (ClassNotFoundException | LinkageError ignored) {
            }
        }
        return false;
    }
}
