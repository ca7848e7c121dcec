/*
 * Runs a series of device checks on a background thread and reports one boolean to a listener on
 * the UI thread. doInBackground creates and initializes a ComplianceChecker before any check runs,
 * then spaces the checks over a fixed loop. It then asks the checker for its collected result, and
 * onPostExecute passes that result to the listener.
 */
package app.request;

import android.content.Context;
import android.os.AsyncTask;

import device.DeviceCheck;
import security.ComplianceChecker;

public class ComplianceCheckTask extends AsyncTask<Boolean, Integer, Boolean> 
{
    private final Context context;
    private ResultListener listener;
    /**
     * Holds the result of the latest check; steps without a check carry it forward unchanged.
     */
    private boolean lastResult;

    public interface ResultListener {
        void onResult(boolean result);
    }

    public ComplianceCheckTask(Context context, ResultListener listener) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Boolean... booleans) {
        boolean result;

        ComplianceChecker checker = new ComplianceChecker(context);
        checker.initialize();
        checker.setVerbose(true);

        // Ninety steps with a 70 ms sleep each take about 6.3 seconds. Checks fall on every eighth
        // step from 8 to 88, plus step 89, which makes twelve checks in all. Every other step
        // takes the default branch.
        for (int i = 0; i < 90; i++) {
            try {
                Thread.sleep(70);
            } catch (InterruptedException ignored) {
            }

            switch (i) {
                case 8:
                    result = checker.checkEmulator();
                    break;
                case 16:
                    result = checker.checkHooking();
                    break;
                case 24:
                    result = checker.checkDebugger();
                    break;
                case 32:
                    result = checker.checkRoot();
                    break;
                case 40:
                    result = checker.checkInstaller();
                    break;
                case 48:
                    result = checker.checkTamper();
                    break;
                case 56:
                    result = checker.checkVpn();
                    break;
                case 64:
                    result = checker.checkClockSkew();
                    break;
                case 72:
                    result = checker.checkDeveloperMode();
                    break;
                case 80:
                    result = checker.checkSensors();
                    break;
                case 88:
                    result = DeviceCheck.isCompromised();
                    break;
                case 89:
                    result = checker.checkSignature();
                    break;
                default:
                    result = this.lastResult;
                    break;
            }
            this.lastResult = result;
        }

        // The value passed to onPostExecute comes from the checker's collectResult, not from
        // lastResult.
        return checker.collectResult();
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        // onPostExecute runs on the UI thread, so the listener may touch views; it must not be
        // null.
        listener.onResult(aBoolean);
    }
}
