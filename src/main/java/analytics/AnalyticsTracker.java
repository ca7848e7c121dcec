package analytics;

import android.content.res.Resources;
import android.util.Log;
import android.view.View;

/**
 * Records taps on views. The app has no analytics service, so a tap is written to the log only.
 */
public class AnalyticsTracker {

    private static final String TAG = "AnalyticsTracker";
    private static AnalyticsTracker instance;

    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    public void trackClick(View view) {
        if (view != null) {
            String name = view.getClass().getSimpleName();
            try {
                name = view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException ignored) {
                // a view without an id from the resources keeps its class name
            }
            Log.d(TAG, "click: " + name);
        }
    }

    public void track(View view) {
        trackClick(view);
    }
}
