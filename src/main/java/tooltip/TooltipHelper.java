package tooltip;

import android.content.Context;
import android.view.View;

/**
 * Small view hints: a pulse on a control that was just used, and a shrink-and-fade of a removed
 * thumbnail. The view is put back to full size afterwards, so a recycled view shows normally.
 */
public class TooltipHelper {

    private static TooltipHelper instance;

    private TooltipHelper() {
    }

    public static TooltipHelper getInstance(Context context) {
        if (instance == null) {
            instance = new TooltipHelper();
        }
        return instance;
    }

    /**
     * Enlarges and dims the view; the screen sets scale and alpha back when it returns.
     */
    public void show(View view) {
        view.animate().scaleX(1.1f).scaleY(1.1f).alpha(0.7f).setDuration(200).start();
    }

    public void animateRemoval(View view) {
        if (view == null) {
            return;
        }
        view.animate().scaleX(0f).scaleY(0f).alpha(0f).setDuration(200).withEndAction(() -> {
            view.setScaleX(1f);
            view.setScaleY(1f);
            view.setAlpha(1f);
        }).start();
    }
}
