/*
 * Lists interim history entries passed in through the intent and downloads their attached files.
 * onCreate finds the views and creates the cipher, then loadIntentExtras reads the ids and entries
 * and sets the adapter, or closes the screen when there are no extras. downloadInterimFile stores
 * the name in fileName, and downloadFile posts an encrypted request. saveDownloadedFile reads that
 * field when the reply arrives, writes the Base64-decoded body into the external Obsanex directory
 * and opens it. Failures reach onRequestError one second later, where HTTP 401 logs the user out.
 */
package com.obsanex.activities.compliancetask;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.aparajitha.obsanex.R;
import com.obsanex.controllers.AppController;
import com.obsanex.services.NativeUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ui.compliance.InterimAdapter;

import base.BaseActivity;

import app.request.ObsanexHelper;

import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import network.JsonRequest;
import network.JsonRequest.ApiResponse;

import toast.ToastUtil;

import app.data.EncryptionHelper;

/**
 * Shows interim history entries handed in through the intent and saves their files into the app's
 * external "Obsanex" directory. Nothing is fetched for the list itself.
 */
public class InterimActivity extends BaseActivity {

    ListView listView;
    public ProgressDialog progressDialog;
    EncryptionHelper cipher;
    /**
     * Set by downloadInterimFile and read by saveDownloadedFile when the reply arrives, so it
     * names the file from the latest call.
     */
    private String fileName = "";
    /**
     * Read from the intent; they stay 0 when the extras lack them, and all four go into every
     * download request.
     */
    int legalEntityId, complianceId, domainId, unitId;
    /**
     * Null when the extra is absent. buildDownloadRequest then throws on equals, and
     * downloadInterimFile catches that.
     */
    String startDate;
    boolean isApproval = false;

    private void retryAfterDelay(VolleyError error) {
        hideProgress();
        // Dismisses the dialog, then runs onRequestError after 1000 ms on the calling thread's
        // looper.
        new Handler().postDelayed(() -> this.onRequestError(error), 1000L);
    }

    private ErrorListener createErrorListener() {
        return (error) -> this.retryAfterDelay(error);
    }

    @SuppressLint("LongLogTag")
    private Listener<ApiResponse> createSuccessListener() {
        return (response) -> this.saveDownloadedFile(response);
    }

    /**
     * Same layout as the remarks history download, a session token followed by an object holding
     * the token and the request, but the request array carries the interim download command name.
     */
    private JSONArray buildDownloadRequest(String documentName) {
        JSONObject data = new JSONObject();
        JSONArray head = new JSONArray();
        JSONObject tail = new JSONObject();

        JSONArray dataPackage = new JSONArray();

        SharedPreferences userPrefs = this.getSharedPreferences(
                "userdetails", Context.MODE_PRIVATE);
        String sessionToken = userPrefs.getString("session",
                "");

        try {
            data.put(getResources().getString(R.string.response_start_date),
                    startDate.equals("") ? JSONObject.NULL : startDate);
            data.put(getResources().getString(R.string.d_id), domainId);
            data.put(getResources().getString(R.string.c_id), complianceId);
            data.put(getResources().getString(R.string.u_id), unitId);
            // The legal entity id is sent as its decimal text encrypted with the legal entity key.
            data.put(getResources().getString(R.string.le_id), cipher.encryptWithLegalEntityKey(legalEntityId + ""));
            data.put(getResources().getString(R.string.file_name), documentName);
            head.put(getResources().getString(R.string.download_interim_file));
            head.put(data);
            tail.put(getResources().getString(R.string.label_session_token),
                    sessionToken);
            tail.put(getResources().getString(R.string.object_request), head);
            dataPackage.put(sessionToken);
            dataPackage.put(tail);
        } catch (JSONException e) {
            // Only logged; the partly built array is still returned and sent.
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return dataPackage;
    }

    private void downloadFile(String documentName) {
        // The dialog created in initViews has no message until the first download sets one here.
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        showProgress();

        String callerName = ObsanexHelper.getInstance().getFormUrl(this, 0);
        final String payload = cipher.encryptWithEeKey(
                buildDownloadRequest(documentName).toString());
        // POST to the client files endpoint; the body is the payload encrypted once above with the
        // EE key.
        JsonRequest mJsonRequest = new JsonRequest(
                Request.Method.POST, NativeUtility.getClientHost()
                + getString(R.string.client_files),
                createSuccessListener(), createErrorListener()) {

            @Override
            public byte[] getBody() {
                try {
                    return payload.getBytes();
                } catch (Exception uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                            payload, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return String.format("application/json; charset=%s", "utf-8");
            }

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put(getResources().getString(R.string.user_agent),
                        getResources().getString(R.string.obsanex_android));
                headers.put(getResources().getString(R.string.caller_name), callerName);

                return headers;
            }

        };

        AppController.getInstance().addToRequestQueue(mJsonRequest);
    }

    private void loadIntentExtras() {
        if (this.getIntent().getExtras() != null) {
            Bundle extras = this.getIntent().getExtras();
            // Handed to the adapter as a raw list, in the order it was passed in.
            ArrayList interimHistories = extras.getParcelableArrayList("comp_histories");
            legalEntityId = extras.getInt("le_id");
            domainId = extras.getInt("d_id");
            unitId = extras.getInt("u_id");
            complianceId = extras.getInt("c_id");
            startDate = extras.getString("start_date");
            isApproval = extras.getBoolean("is_approval");
            InterimAdapter interimAdapter = new InterimAdapter(this, interimHistories);
            listView.setAdapter(interimAdapter);
        } else {
            // With no extras there is nothing to list, so the screen closes.
            finish();
        }
    }

    private void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void onRequestError(VolleyError error) {
        try {
            // No response, as with a timeout or no connection, gives the generic failure toast. A
            // 401 clears app data, logs out and closes the screen; any other status also gives the
            // generic toast.
            if (error.networkResponse == null) {
                ToastUtil.show(this, getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
            } else if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                AppController.getInstance().clearAppData();
                ObsanexHelper.logout(this);
                ToastUtil.show(this, getString(R.string.session_expired), Toast.LENGTH_SHORT, 3);
                finish();
            } else {
                ToastUtil.show(this, getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Canonical paths resolve ".." and links, and the trailing separator keeps a sibling like
     * ".../ObsanexOld" from matching. Names that resolve outside, or to the directory itself, are
     * rejected.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String base = directory.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    private void saveDownloadedFile(ApiResponse response) {

        try {
            hideProgress();
            String encrypted = response.body;
            File localObsanexDirectory =
                    new File(getExternalFilesDir("Obsanex") + "");
            if (!localObsanexDirectory.exists()) {
                File localObsanexDirectory2 =
                        new File(getExternalFilesDir("Obsanex") + "");
                localObsanexDirectory2.mkdirs();
            }
            File myFile = new File(localObsanexDirectory, fileName);
            // Names that resolve outside the directory are refused before anything is deleted or
            // written.
            if (!isInsideDirectory(localObsanexDirectory, myFile)) {
                ToastUtil.show(this, getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
                return;
            }
            // Removes an older copy so that the download replaces it.
            if (myFile.exists())
                myFile.delete();
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(myFile);
                // The Base64-decoded bytes are written as-is. Any failure here is logged and
                // reported to the user.
                final byte[] buffer = Base64.decode(encrypted, Base64.NO_WRAP);
                fos.write(buffer);
                fos.close();
                // Clearing the reference after a good close means a later failure in the toast or
                // in openFile neither closes the stream again nor deletes the saved file.
                fos = null;
                ToastUtil.show(this,
                        "File " + fileName + " Downloaded Successfully on Obsanex"
                        , Toast.LENGTH_SHORT, 1);
                ObsanexHelper.getInstance().openFile(myFile, this);
            } catch (Exception e) {
                e.printStackTrace();
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ignored) {
                    }
                    // The partial file is deleted only when the failure came while the stream was
                    // still open.
                    myFile.delete();
                }
                ToastUtil.show(this, getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
            }


        } catch (Exception e) {
            // Failures of the path check or the directory setup are only logged.
            e.printStackTrace();
        }
    }

    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void initViews() {
        cipher = new EncryptionHelper(this);
        // Created without a message; downloadFile sets one before the dialog is first shown.
        progressDialog = new ProgressDialog(this);
        listView = (ListView) findViewById(R.id.interim_list);
        findViewById(R.id.icon_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_interim_views);
        initViews();
        // Must follow initViews, since it sets the adapter on the list found there.
        loadIntentExtras();
    }

    /**
     * Stores the name before the request because saveDownloadedFile reads the field. Exceptions
     * while building or queuing the request show the check-internet toast.
     */
    public void downloadInterimFile(String remarksFile) {
        try {
            fileName = remarksFile;
            downloadFile(remarksFile);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show(this, getResources().getString(R.string.check_internet),
                    Toast.LENGTH_LONG, 6);
        }
    }

}
