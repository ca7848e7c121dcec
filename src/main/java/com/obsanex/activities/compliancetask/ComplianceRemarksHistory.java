/*
 * Shows a compliance's remarks history as a list and downloads the document attached to a remark.
 * onCreate reads the ids from the intent, and fetchRemarks builds the request that
 * sendApprovalRequest encrypts and posts. parseRemarksResponse decrypts the reply, turns each
 * entry into a RemarkEntry with a role label, and fills the list. downloadRemarkFile is public for
 * outside callers; it stores the requested name in fileName before downloadFile posts the request,
 * and saveDownloadedFile reads that field later to name the Base64-decoded file it writes. Both
 * requests share the progress dialog, the EncryptionHelper and one delayed error path that ends
 * the session on HTTP 401.
 */
package com.obsanex.activities.compliancetask;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.aparajitha.obsanex.R;
import com.obsanex.controllers.AppController;
import com.obsanex.services.NativeUtility;
import com.obsanex.widgets.jazzylistview.view.JazzyListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ui.compliance.RemarksHistoryAdapter;

import base.BaseActivity;

import app.request.ObsanexHelper;
import app.request.RequestFactory;

import models.RemarkEntry;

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

import analytics.AnalyticsTracker;

import app.data.EncryptionHelper;
import app.data.NetworkUtil;

/**
 * Lists the remarks history of one compliance, fetched from the server, and saves attached
 * documents into the app's external "Obsanex" directory.
 */
public class ComplianceRemarksHistory extends BaseActivity {

    public JazzyListView listView;
    private LinearLayout headerLayout;
    private Toolbar toolbar;
    private RequestFactory repository;
    /**
     * Built by fetchRemarks and encrypted afresh by each sendApprovalRequest call; it is null
     * until fetchRemarks runs, so sendApprovalRequest must not run before it.
     */
    private JSONArray requestPayload;
    /**
     * Filled by parseRemarksResponse; entries are only added here, never cleared, before the list
     * is sorted and shown.
     */
    ArrayList<RemarkEntry> remarksList;
    private ProgressDialog progressDialog;
    /**
     * Jazzy list transition index: 8 is the starting value, and 1 is the fallback when a restored
     * state lacks the key.
     */
    private int transitionEffect = 8;
    /**
     * Ids come from the intent extras and stay 0 without them. legalId and unitId go into both
     * requests, historyId only into the history request, and domainId and complianceId only into
     * the download request.
     */
    private int legalId = 0;
    private int unitId = 0;
    private int historyId = 0;
    private int domainId = 0;
    private int complianceId = 0;
    /**
     * Set by downloadRemarkFile and read by saveDownloadedFile when the reply arrives, so it holds
     * the name from the latest call at that moment.
     */
    private String fileName = "";
    /**
     * Sent as the start date of the download request; an empty string goes out as JSON null.
     */
    private String startDate = "";

    /**
     * Created in initViews before any request. It encrypts outgoing payloads and the legal entity
     * id, and it decrypts the history reply.
     */
    EncryptionHelper cipher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.compliance_remarks_history);
        // Must run first: it finds the toolbar and list used just below and creates the cipher
        // that fetchRemarks needs.
        initViews();
        repository = RequestFactory.getInstance();
        toolbar.setNavigationOnClickListener(v -> this.onNavigationClicked(v));
        // On activity recreation.
        if (savedInstanceState != null) {
            // Restores the saved list effect. On first creation the field keeps 8, but this code
            // does not apply it to the list.
            transitionEffect = savedInstanceState.getInt("transition_effect", 1);
            applyTransitionEffect(transitionEffect);
        }
        // Without extras no request is sent and the list stays empty.
        if (this.getIntent().getExtras() != null) {
            Bundle extras = this.getIntent().getExtras();
            legalId = extras.getInt("legalId");
            unitId = extras.getInt("unitId");
            historyId = extras.getInt("history_id");
            complianceId = extras.getInt("c_id");
            domainId = extras.getInt("domainId");
            // Null when the extra is absent. buildDownloadRequest then throws on startDate.equals,
            // and downloadRemarkFile catches that.
            startDate = extras.getString("startDate");
            // Sent only after the ids above are set, since the request builder reads them.
            fetchRemarks();
        }
    }

    /**
     * Records the toolbar navigation tap before treating it as a back press.
     */
    private void onNavigationClicked(View v) {
        AnalyticsTracker.getInstance().trackClick(v);
        onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the effect in use so that onCreate can reapply it after recreation.
        savedInstanceState.putInt("transition_effect", transitionEffect);
    }

    private void populateList() {
        // Orders entries by RemarkEntry's own comparison; each call sets a new adapter over the
        // same list.
        Collections.sort(remarksList);
        RemarksHistoryAdapter remarkAdapter = new RemarksHistoryAdapter(this, remarksList);
        listView.setAdapter(remarkAdapter);
    }

    private void createProgressDialog() {
        // Created once and shared by both requests; it is not cancelable, so it stays up until
        // hideProgress dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
    }

    private void applyTransitionEffect(int index) {
        // Keeps the field in step with the list, so that onSaveInstanceState saves the effect
        // actually shown.
        transitionEffect = index;
        listView.setTransitionEffect(transitionEffect);
    }

    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void applyThemeFour() {
        Window window = this.getWindow();
        window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDarkThemeFour));

        headerLayout.setBackgroundColor(getResources().getColor(R.color.colorAccentThemeTwo));
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorAccentThemeFour));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.simpliance_bg_dark));
        // The navigation icon is used directly, so the toolbar must already have one when a theme
        // is applied.
        toolbar.getNavigationIcon()
                .setColorFilter(ContextCompat.getColor(this, R.color.simpliance_bg_dark),
                        PorterDuff.Mode.SRC_ATOP);
    }

    private void applyThemeOne() {
        Window window = this.getWindow();
        window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDarkThemeOne));

        headerLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimaryThemeOne));
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkThemeOne));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        toolbar.getNavigationIcon()
                .setColorFilter(ContextCompat.getColor(this, R.color.white),
                        PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Unlike the other three themes, this one leaves the list header background unchanged.
     */
    private void applyThemeThree() {
        Window window = this.getWindow();
        window.setStatusBarColor(getResources().getColor(R.color.colorAccentThemeThree));

        toolbar.setBackgroundColor(getResources().getColor(R.color.colorAccentThemeThree));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        toolbar.getNavigationIcon()
                .setColorFilter(ContextCompat.getColor(this, R.color.white),
                        PorterDuff.Mode.SRC_ATOP);
    }

    private void applyThemeTwo() {
        Window window = this.getWindow();
        window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDarkThemeTwo));

        headerLayout.setBackgroundColor(getResources().getColor(R.color.colorAccentThemeTwo));
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkThemeTwo));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        toolbar.getNavigationIcon()
                .setColorFilter(ContextCompat.getColor(this, R.color.white),
                        PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Dismisses the dialog at once, then posts handleError to run after 1000 ms on the calling
     * thread's looper.
     */
    private void retryAfterDelay(VolleyError error) {
        hideProgress();
        new Handler().postDelayed(() -> this.handleError(error), 1000L);
    }

    /**
     * Shared by the history and download requests, so both failures take the same delayed path.
     */
    private ErrorListener createErrorListener() {
        return (error) -> this.onRequestError(error);
    }

    @SuppressLint("LongLogTag")
    private Listener<ApiResponse> createSuccessListener() {
        // The download reply body goes to saveDownloadedFile.
        return (response) -> this.saveDownloadedFile(response);
    }

    private Listener<ApiResponse> createApprovalListener() {
        // The history reply goes to parseRemarksResponse.
        return (response) -> this.parseRemarksResponse(response);
    }

    private void applyTheme() {
        // Theme index 0 to 3 picks one of four color sets; any other value falls back to the first
        // set.
        int theme = ObsanexHelper.getInstance().getAppTheme(this);
        switch (theme) {
            case 0:
                applyThemeOne();
                break;

            case 1:
                applyThemeTwo();
                break;
            case 2:
                applyThemeThree();
                break;

            case 3:
                applyThemeFour();
                break;

            default:
                applyThemeOne();
        }
    }

    /**
     * Builds a two-element array: the session token, then an object holding the token again and a
     * request array of the download command name followed by the file parameters. Key names come
     * from string resources. The token is read from the "userdetails" preferences and is empty
     * when none is stored.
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
            // The id is sent as its decimal text encrypted with the legal entity key; for example,
            // 12 becomes the cipher of "12".
            data.put(getResources().getString(R.string.le_id), cipher.encryptWithLegalEntityKey(legalId + ""));
            data.put(getResources().getString(R.string.file_name), documentName);
            head.put(getResources().getString(R.string.download_file));
            head.put(data);
            tail.put(getResources().getString(R.string.label_session_token),
                    sessionToken);
            tail.put(getResources().getString(R.string.object_request), head);
            dataPackage.put(sessionToken);
            dataPackage.put(tail);
        } catch (JSONException e) {
            // Only logged, so the array is still returned and sent with whatever was added before
            // the failure.
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return dataPackage;
    }

    /**
     * Shows the dialog, encrypts the payload once with the EE key and queues a POST to the client
     * files endpoint. The reply goes to saveDownloadedFile, and failures go to the shared error
     * listener.
     */
    private void downloadFile(String documentName) {
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        showProgress();

        String callerName = ObsanexHelper.getInstance().getFormUrl(this, 0);
        final String payload = cipher.encryptWithEeKey(
                buildDownloadRequest(documentName).toString());
        JsonRequest mJsonRequest = new JsonRequest(
                Request.Method.POST, NativeUtility.getClientHost()
                + getString(R.string.client_files),
                createSuccessListener(), createErrorListener()) {

            @Override
            public byte[] getBody() {
                try {
                    // String.getBytes uses the platform default charset, which is UTF-8 on Android
                    // and matches the declared content type.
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

        // Queued on the app-wide request queue; this method returns before any reply arrives.
        AppController.getInstance().addToRequestQueue(mJsonRequest);
    }


    /**
     * The payload is built even without a network; in that case only a toast appears and the list
     * stays empty.
     */
    private void fetchRemarks() {
        requestPayload =
                repository.buildComplianceRemarksHistoryRequest(this, historyId,
                        legalId, unitId, cipher);
        if (NetworkUtil.isNetworkAvailable(this)) {
            showProgress();
            sendApprovalRequest();
        } else
            ToastUtil.show(this, getString(R.string.no_internet), Toast.LENGTH_LONG, 3);
    }

    private void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void initViews() {
        cipher = new EncryptionHelper(this);
        remarksList = new ArrayList<>();
        listView = (JazzyListView) findViewById(R.id.compliance_app_list);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        headerLayout = (LinearLayout) findViewById(R.id.listHeader);
        setSupportActionBar(toolbar);
        toolbar.setTitle(("Remarks History"));
        setTitle("Remarks History");
        createProgressDialog();
        applyTheme();
    }

    private void handleError(VolleyError error) {
        // A 401 clears app data, logs the user out and closes the screen. Any other status, or no
        // response at all, gives the generic failure toast.
        if ((error.networkResponse != null) && (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED)) {
            AppController.getInstance().clearAppData();
            ObsanexHelper.logout(this);
            ToastUtil.show(this, getString(R.string.session_expired), Toast.LENGTH_SHORT, 3);
            finish();
            return;
        }

        ToastUtil.show(this, getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
    }

    private void onRequestError(VolleyError error) {
        retryAfterDelay(error);
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. The trailing
     * separator stops a sibling such as ".../ObsanexOld/a" from matching ".../Obsanex". A name of
     * "../a" resolves outside and fails. An empty name resolves to the directory itself, lacks the
     * separator, and also fails.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String base = directory.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Writes the Base64-decoded body to fileName inside the external Obsanex directory, replacing
     * any file of that name, then opens it.
     */
    private void saveDownloadedFile(ApiResponse response) {

        try {
            hideProgress();
            String encrypted = response.body;
            File localObsanexDirectory =
                    new File(getExternalFilesDir("Obsanex") + "");
            // Creates the directory and any missing parents before the file stream is opened.
            if (!localObsanexDirectory.exists()) {
                File localObsanexDirectory2 =
                        new File(getExternalFilesDir("Obsanex") + "");
                localObsanexDirectory2.mkdirs();
            }
            File myFile = new File(localObsanexDirectory, fileName);
            // A name that resolves outside the directory gets the failure toast, and nothing is
            // deleted or written.
            if (!isInsideDirectory(localObsanexDirectory, myFile)) {
                ToastUtil.show(this, getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
                return;
            }
            // Removes an earlier copy so that the new download replaces it.
            if (myFile.exists())
                myFile.delete();
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(myFile);
                // Malformed Base64 makes Base64.decode throw IllegalArgumentException, which the
                // inner catch handles after the stream is open.
                final byte[] buffer = Base64.decode(encrypted, Base64.NO_WRAP);
                fos.write(buffer);
                fos.close();
                ToastUtil.show(this,
                        "File " + fileName + " Downloaded Successfully on Obsanex"
                        , Toast.LENGTH_SHORT, 1);
                // Runs only after the stream is closed, so the file handed over is complete.
                ObsanexHelper.getInstance().openFile(myFile, this);
            } catch (Exception e) {
                // Only logged and the stream closed; no message reaches the user on this path.
                e.printStackTrace();
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ignored) {
                    }
                }
            }


        } catch (Exception e) {
            // Catches failures of the canonical path check and of the directory setup; these are
            // only logged.
            e.printStackTrace();
        }
    }

    /**
     * Decrypts the body with the DD key and reads a JSON array whose first element is a status
     * string. On success, the second element's "remarks_history" becomes list rows. An empty
     * history closes the screen, an invalid session logs out, and other statuses are ignored.
     */
    private void parseRemarksResponse(ApiResponse response) {
        hideProgress();
        String encrypted = response.body;
        try {
            JSONArray jsonObjects = new JSONArray
                    (cipher.decryptWithDdKey(encrypted));
            // Any decryption or parsing failure reaches the outer catch and is only logged,
            // leaving the list as it was.
            String responseFlag = jsonObjects.getString(0);
            switch (responseFlag) {
                case "GetComplianceRemarksHistoryDataSuccess":
                    JSONObject getDataObject = jsonObjects.getJSONObject(1);
                    JSONArray historyArray = getDataObject.getJSONArray("remarks_history");
                    if (historyArray.length() > 0) {
                        for (int i = 0; i < historyArray.length(); i++) {
                            int userCategory = historyArray.getJSONObject(i).getInt("user_category_id");
                            String action = historyArray.getJSONObject(i).getString("action");
                            String user = "";
                            String documentName = "";
                            // Role label from category and action, with actions compared ignoring
                            // case. 5 or 6 is Assignee for any action. 3 or 4 is Concurrer for
                            // Rectified, Concurrence Rejected or Concurred. 1, 3 or 4 is Approver
                            // for RectifyApproval, Approval Rejected or Approved. For example,
                            // category 4 with "approved" fails the Concurrer test and becomes
                            // Approver, while category 2 gets an empty label.
                            if ((userCategory == 5) || (userCategory == 6)) {
                                user = "Assignee";
                            } else if (((userCategory == 3) || (userCategory == 4)) && (action.equalsIgnoreCase("Rectified") || action.equalsIgnoreCase("Concurrence Rejected")|| action.equalsIgnoreCase("Concurred"))) {
                                user = "Concurrer";
                            } else if (((userCategory == 1) && ((action.equalsIgnoreCase("RectifyApproval") || action.equalsIgnoreCase("Approval Rejected")|| action.equalsIgnoreCase("Approved")))) || (((userCategory == 3) || (userCategory == 4)) && ((action.equalsIgnoreCase("Approval Rejected") || action.equalsIgnoreCase("RectifyApproval")|| action.equalsIgnoreCase("Approved"))))) {
                                user = "Approver";
                            }

                            // A documents value whose text is "null", in any case, means no
                            // attachment and gives an empty document name.
                            if ((historyArray.getJSONObject(i).getString("documents") == JSONObject.NULL) || historyArray.getJSONObject(i).getString("documents").equalsIgnoreCase("null")) {
                                documentName = "";
                            } else {
                                documentName = historyArray.getJSONObject(i).getString("documents");
                            }
                            long documentSize = 0;
                            // isNull is true for a missing key as well as for JSON null, so either
                            // case gives a size of 0.
                            if (!historyArray.getJSONObject(i).isNull("document_size")) {
                                documentSize = historyArray.getJSONObject(i).getLong("document_size");
                            }
                            RemarkEntry remark = new RemarkEntry(historyArray.getJSONObject(i).getString("activity_on"),
                                    user, historyArray.getJSONObject(i).getString("remarks"),
                                    documentName, documentSize);
                            remarksList.add(remark);
                        }
                        // Sorted and shown once, after every entry has been added.
                        populateList();
                        break;

                    } else {
                        // An empty history shows a toast and closes the screen.
                        ToastUtil.show(this,
                                "No History Found", Toast.LENGTH_LONG, 3);
                        finish();
                    }
                    break;
                // A rejected session token logs the user out, but unlike the 401 path it does not
                // clear app data.
                case "InvalidSessionToken":
                    ToastUtil.show(this,
                            getString(R.string.session_expired), Toast.LENGTH_LONG, 3);
                    ObsanexHelper.logout(this);
                    finish();
                    break;
                // Other statuses leave the screen as it is, with the dialog already hidden.
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the name first because the reply handler reads fileName, not this argument.
     * Exceptions while building or queuing the request show the check-internet toast.
     */
    public void downloadRemarkFile(String remarksFile) {
        try {
            fileName = remarksFile;
            downloadFile(remarksFile);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show(this, getResources().getString(R.string.check_internet),
                    Toast.LENGTH_LONG, 6);
        }
    }

    /**
     * Posts the history request built by fetchRemarks to the compliance approval endpoint,
     * encrypted with the EE key.
     */
    public void sendApprovalRequest() {
        String callerName = ObsanexHelper.getInstance().getFormUrl(this, 0);
        final String payload = cipher.encryptWithEeKey(requestPayload.toString());
        JsonRequest mJsonRequest = new JsonRequest(
                Request.Method.POST,
                NativeUtility.getClientHost() + getString(R.string.compliance_approval),
                createApprovalListener(), createErrorListener()) {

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
}
