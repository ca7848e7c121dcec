/*
 * Static fields shared by any code in the process that follows the compliance flow: attempt count
 * and retry limit, cancel and dialog flags, a checking flag, progress counters, and registered
 * listeners.
 */
package app.request;

import entries.CachedEntry;

import java.util.ArrayList;
import java.util.List;

public class ComplianceState 
{
    public static String detailsExtraKey = "complianceDetailsExtra";
    public static String detailsCompIdExtraKey = "complianceDetailsExtraCompID";
    public static int maxRetries = 8;
    public static int attempt = 0;
    public static boolean cancelled = false;
    public static boolean dialogShown = false;
    public static List<CachedEntry> listeners = new ArrayList<>();
    public static boolean checking = false;
    public static int progress = 0;
    /**
     * progressMax has no initializer, so it reads 0 until something sets it.
     */
    public static int progressMax;
}
