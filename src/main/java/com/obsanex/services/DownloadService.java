package com.obsanex.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.obsanex.activities.compliancetask.ComplianceHistory;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Each intent is handled on a worker thread, one at a time. Files go into the app's external
 * "Obsanex" directory, and progress is reported through the ResultReceiver.
 */
public class DownloadService extends IntentService {


    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int count;
        // Expects the extras "compCategory" ("approval" or "detail"), "url" and "receiver".
        String category = intent.getStringExtra("compCategory");
        String url = intent.getStringExtra("url");
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        boolean downloaded = false;

		/* Getting the file from URL by DOWNLOAD */
        try {
            if (category.equals("approval")) {
                URLConnection conection = new URL(url).openConnection();
                conection.connect();
                // this will be useful so that you can show a typical 0-100%
                // progress bar
                int lenghtOfFile = conection.getContentLength();
                String tempUrl = url.replace("http://", "");
                String[] tempArray = tempUrl.split(
                        "/");
                String fileName = tempArray[tempArray.length - 1];
                // download the file
                InputStream input = new BufferedInputStream(conection.getInputStream());
                OutputStream output = new FileOutputStream(getExternalFilesDir("Obsanex").getPath() + "/" + fileName);

                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    Bundle resultData = new Bundle();
                    // Percent of the content length, e.g. 512 of 2048 bytes gives 25. total is a
                    // long, so total * 100 does not overflow on large files.
                    resultData.putInt("progress", (int) (total * 100 / lenghtOfFile));
                    // result code for approval downloads
                    receiver.send(8344, resultData);
                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();
			}
            else if (category.equals("detail")) {
                // Downloads from ComplianceHistory.downloadUrl, but still takes the file name from
                // the "url" extra.
                URLConnection conection = new URL(ComplianceHistory.downloadUrl).openConnection();
                conection.connect();
                // this will be useful so that you can show a typical 0-100%
                // progress bar
                int lenghtOfFile = conection.getContentLength();
                String tempUrl = url.replace("http://", "");
                String[] tempArray = tempUrl.split(
                        "/");
                String fileName = tempArray[tempArray.length - 1];
                // download the file
                InputStream input = new BufferedInputStream(conection.getInputStream());
                OutputStream output = new FileOutputStream(getExternalFilesDir("Obsanex").getPath() + "/" + fileName);

                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    Bundle resultData = new Bundle();
                    resultData.putInt("progress", (int) (total * 100 / lenghtOfFile));
                    // result code for detail downloads
                    receiver.send(8345, resultData);
                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();
            }
            downloaded = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Sends 100 only after the whole file was written, so a failed download never reads as
            // complete. Any category other than "approval" reports with code 8345.
            if (downloaded && category.equals("approval")) {
                Bundle resultData = new Bundle();
                resultData.putInt("progress", 100);
                receiver.send(8344, resultData);
            } else if (downloaded) {
                Bundle resultData = new Bundle();
                resultData.putInt("progress", 100);
                receiver.send(8345, resultData);
            }
        }
    }
}
