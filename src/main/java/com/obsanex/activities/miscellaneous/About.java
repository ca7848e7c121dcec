/*
 * Shows the about screen with two underlined links, privacy and terms, and turns a tap on either
 * into a document download. The tap builds a URL from the client host and a string resource and
 * starts a DownloadTask. The task shows a non-cancelable progress dialog, streams the URL into a
 * file under the app's external "Obsanex" directory while publishing percent progress, then hands
 * the saved file to ObsanexHelper to open. The dialog lives in the activity field progressDialog:
 * onPreExecute replaces it and the other callbacks read it, so each new download replaces the
 * reference left by the previous one.
 */
package com.obsanex.activities.miscellaneous;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.aparajitha.obsanex.R;
import com.obsanex.services.NativeUtility;

import toast.ToastUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import base.BaseActivity;

import app.request.ObsanexHelper;

public class About extends BaseActivity
{

    TextView privacyLink;
    TextView termsLink;

    public ProgressDialog progressDialog;

    private void bindClickListeners(){
        privacyLink.setOnClickListener(view -> {
            // Every "/api" is removed from the host so the resource path is appended to the site
            // root; for example, host "h/api" and resource "/d/a%20b.pdf" give "h/d/a%20b.pdf".
            String privacyUrl = NativeUtility.getClientHost().replace("/api", "")+ getString(R.string.client_privacy);
            // The second argument becomes the saved file name: the text after the last '/', with
            // each "%20" turned into a space, so ".../a%20b.pdf" is saved as "a b.pdf".
            new DownloadTask().execute(privacyUrl, privacyUrl.substring(privacyUrl.lastIndexOf('/')+1).replace("%20"," "));
        });
        termsLink.setOnClickListener(view -> {
            String termsUrl = NativeUtility.getClientHost().replace("/api", "")+ getString(R.string.client_terms);
            new DownloadTask().execute(termsUrl, termsUrl.substring(termsUrl.lastIndexOf('/')+1).replace("%20"," "));
        });
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView(R.layout.about);
        overridePendingTransition(R.anim.slide_down, R.anim.slide_up);
        privacyLink = (TextView) findViewById(R.id.privacy);
        termsLink = (TextView) findViewById(R.id.terms);

        // OR-ing in UNDERLINE_TEXT_FLAG keeps the paint flags the views already had.
        privacyLink.setPaintFlags(privacyLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        termsLink.setPaintFlags(termsLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        bindClickListeners();
    }

    @Override
    protected void onPause()
    {
        // The exit transition is set before super.onPause so it applies to the screen being left.
        overridePendingTransition(R.anim.hold, R.anim.fadeout);
        super.onPause();
    }

    /**
     * Background Async Task to download a file by making an HTTP request
     */
    class DownloadTask extends AsyncTask<String, String, String> {

        /**
         * Set to true only after every byte is written and both streams are closed; onPostExecute
         * opens the file only in that case.
         */
        boolean success = false;
        String fileName = "";
        File outputFile = null;

        @Override
        protected String doInBackground(String... params) {
            int count;
            InputStream input = null;
            FileOutputStream output = null;
            try {
                ObsanexHelper.relaxStrictMode();
                URL url = new URL(params[0]);
                fileName = params[1];

                URLConnection connection = url.openConnection();
                connection.connect();
                int lengthOfFile = connection.getContentLength();

                // input stream to read file - with 8k buffer
                input = new BufferedInputStream(url.openStream(),
                        8192);
                // If the export directory cannot be ensured, no file is created, success stays
                // false and the task returns at once.
                if (ObsanexHelper.ensureExportDirectory(About.this)) {
                    // The file is saved under the app's "Obsanex" external files directory. A
                    // later download with the same name overwrites the earlier file.
                    outputFile = new File(getExternalFilesDir("Obsanex") + "/" + params[1]);
                    output = new FileOutputStream(outputFile);
                } else {
                    // doInBackground runs on a worker thread, so the toast is posted to the UI
                    // thread.
                    runOnUiThread(() -> ToastUtil.show(About.this,getResources().
                            getString(R.string.directory_not_created), Toast.LENGTH_LONG, 3));
                    return null;
                }
                // The stream is copied in 1 KB chunks, each written right after its progress is
                // published.
                byte data[] = new byte[1024];

                long total = 0;

                // read returns -1 at end of stream, which ends the copy.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress("" + (int) ((total * 100) / lengthOfFile));

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

                this.success = true;
            } catch (Exception e) {
                // On any exception the dialog is dismissed and a check-internet toast is posted to
                // the UI thread; success stays false, so nothing is opened afterwards.
                this.success = false;

                progressDialog.dismiss();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.show(About.this,getResources().getString(R.string.check_internet),
                                Toast.LENGTH_LONG, 6);
                    }
                });
            } finally {
                // The finally block closes both streams again, ignoring errors, so they are
                // released even when an exception skipped the closes above.
                try {
                    if (output != null) output.close();
                } catch (Exception ignored) {
                }
                try {
                    if (input != null) input.close();
                } catch (Exception ignored) {
                }
            }
            return null;
        }

        /**
         * After completing background task
         * **/
        @Override
        protected void onPostExecute(String file_url) {
            // dismiss the dialog after the file was downloaded
            try {
                // The dialog may already have been dismissed by the failure path, so it is
                // dismissed only if still showing.
                if(progressDialog.isShowing())
                    progressDialog.dismiss();

                if (this.success && outputFile != null) {
                    ObsanexHelper.getInstance().openFile(outputFile, About.this);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        /**
         * Updating progress bar
         * */
        @Override
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            progressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * Runs on the UI thread before doInBackground; a new dialog is created for each download
         * and stored in the activity field.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(About.this);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
