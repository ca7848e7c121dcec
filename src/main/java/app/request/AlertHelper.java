/*
 * Shows a non-cancellable alert whose only button sends the user to the home screen and finishes
 * the given activity. The dialog is built and shown on the UI thread, and a BadTokenException from
 * showing it, as when the activity's window is no longer valid, is printed rather than thrown to
 * the caller.
 */
package app.request;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

public class AlertHelper 
{
    public static void showAlert(Activity activity, String message)
    {
        try {
            // Dialogs must be created and shown on the UI thread, so the work is posted there;
            // this lets showAlert be called from any thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                    alertDialog.setTitle("Alert");
                    alertDialog.setMessage(message);
                    // With cancel disabled, the back key and outside taps do not close the dialog,
                    // so OK is the only way out.
                    alertDialog.setCancelable(false);
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Starting the home launcher before finishing takes the user out of
                            // the app, instead of returning them to an earlier screen of it.
                            Intent startMain = new Intent(Intent.ACTION_MAIN);
                            startMain.addCategory(Intent.CATEGORY_HOME);
                            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(startMain);
                            activity.finish();
                        }
                    });
                    try {
                        alertDialog.show();
                    } catch (WindowManager.BadTokenException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }
}
