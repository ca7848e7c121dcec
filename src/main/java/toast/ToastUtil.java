package toast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * Shows a toast from any thread. type tells what the message is about: 1 success, 2 file or app
 * missing, 3 error, 4 info, 6 warning; it is written to the log beside the message.
 */
public class ToastUtil {

    private static final String TAG = "ToastUtil";

    public static void show(final Context context, final String message, int duration, int type) {
        // Only the two Toast lengths are valid; some callers pass the type in this place.
        final int length = duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        Log.d(TAG, type + ": " + message);
        Runnable showToast = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, length).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showToast.run();
        } else {
            new Handler(Looper.getMainLooper()).post(showToast);
        }
    }

    public static void showToast(Context context, String message, int duration, int type) {
        show(context, message, duration, type);
    }
}
