/*
 * Downloads one URL into a named file in the app's external files directory while a blocking
 * progress dialog is shown. Call execute with the URL and then the file name. onPreExecute creates
 * the dialog, and doInBackground streams the body to the file and publishes percentages.
 * onPostExecute dismisses the dialog and opens the file if the copy finished. The success,
 * fileName and outputFile fields carry results from the background thread to onPostExecute.
 */
package app.request;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.aparajitha.obsanex.R;

import toast.ToastUtil;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadTask extends AsyncTask<String, String, String> {
    /**
     * Static, so it always refers to the dialog from whichever task most recently ran
     * onPreExecute.
     */
    public static ProgressDialog progressDialog;
    Context context;
    boolean success = false;
    String fileName = "";
    File outputFile = null;

    public  DownloadTask(Context context) {

        super();
        this.context = context;

    }

    @Override
    protected String doInBackground(String... params) {
        InputStream input = null;
        FileOutputStream output = null;

        try {
            ObsanexHelper.relaxStrictMode();
            // params[0] is the URL and params[1] the file name; fewer than two params throws into
            // the catch below.
            URL url = new URL(params[0]);// Create a new HTTP URL

            fileName = params[1];
            Log.e("debug: ",fileName);

            URLConnection connection = url.openConnection();
            connection.connect();


            // get file size
            int filesize = connection.getContentLength();
            // The body is read through url.openStream, a second connection; the one above only
            // supplies the length. A length of -1, meaning unknown, suppresses progress updates
            // below.
            input = new BufferedInputStream(url.openStream(), 8192);

            // Output stream
            if (ObsanexHelper.ensureExportDirectory(context)) {
                File downloadDir = context.getExternalFilesDir("Obsanex");
                File targetFile = new File(downloadDir + "/" +params[1]);
                // Canonical paths resolve ".." segments, so a name like "../x.pdf" lands outside
                // the download directory and is rejected here.
                if (!isInsideDirectory(downloadDir, targetFile)) {
                    throw new IOException("Invalid file name: " + params[1]);
                }
                outputFile = targetFile;
                output = new FileOutputStream(outputFile);
            } else {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.show(context,"Unable to create directory to download",Toast.LENGTH_LONG, 3);
                    }
                });
                // Returning early leaves success false, so onPostExecute only dismisses the
                // dialog.
                return null;
            }

            byte data[] = new byte[1024];

            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total = total + count;
                // update progress bar
                if (filesize > 0) {
                    // total is a long, so total * 100 does not overflow on large files; for
                    // example, 512 of 2048 bytes gives 51200 / 2048 = 25.
                    publishProgress("" + (int) ((total * 100) / filesize));
                }

                output.write(data,  0, count);
            }

            output.flush();
            output.close();
            input.close();
            // success becomes true only after every byte is written and both streams are closed.
            success=true;
        } catch (Exception e) {
            // Any failure, whether a bad URL, an I/O error or a rejected file name, ends here with
            // the same toast.
            success = false;
            progressDialog.dismiss();
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.show(context,context.getString(R.string.file_not_found),Toast.LENGTH_LONG, 2);
                }
            });
        } finally {
            // Runs on every path, so streams left open by an exception are still closed;
            // closeQuietly skips nulls.
            closeQuietly(output);
            closeQuietly(input);
        }


        return null;
    }

    /**
     * Closes a stream if present, swallowing the IOException so cleanup never throws.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        String basePath = new File(String.valueOf(baseDir)).getCanonicalPath();
        // getCanonicalPath also resolves symbolic links, so a link pointing outside the base is
        // caught as well.
        String filePath = file.getCanonicalPath();
        // The trailing separator stops a sibling such as "ObsanexX" from matching the base
        // "Obsanex". The base directory itself also fails.
        return filePath.startsWith(basePath + File.separator);
    }

    @Override
    protected void onPostExecute(String unused) {
        // dismiss the dialog after the file was downloaded


        try {
            // isShowing guards the case where the dialog has already been dismissed.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (success) {
                // outputFile is set only once the target path has passed the directory check.
                if (outputFile != null) {
                    ToastUtil.show(context,"File "+fileName+" downloaded on OBSANEX folder", Toast.LENGTH_LONG, 4);
                    ObsanexHelper.getInstance().openFile(outputFile, context);
                }
            }



        } catch (IllegalArgumentException illegalArgumentException) {
            illegalArgumentException.printStackTrace();
        }

    }

    @Override
    protected void onProgressUpdate(String... progress) {
        // Set the progress bar to the percentage value
        progressDialog.setProgress(Integer.parseInt(progress[0]));

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();





    }
}
