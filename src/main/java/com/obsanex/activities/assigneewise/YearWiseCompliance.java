/*
 * Activity that shows one assignee's compliance counts broken down by year. onCreate reads the
 * assignee name and the user, unit and domain ids from the launching intent, then loadYearWiseData
 * posts an encrypted request through the app's shared request queue. The success listener decrypts
 * the reply and reads its first element as a status tag. On the success tag, each year entry
 * becomes an AppUtils row in a fresh adapter. initViews has to run before loading, because it
 * creates the cipher, the progress dialog and the views that the theme methods and callbacks
 * touch.
 */
package com.obsanex.activities.assigneewise;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.data.DatabaseHelper;
import app.data.EncryptionHelper;
import app.data.NetworkUtil;

import com.aparajitha.obsanex.R;
import com.obsanex.controllers.AppController;
import com.obsanex.services.NativeUtility;
import com.google.android.material.appbar.AppBarLayout;

import analytics.AnalyticsTracker;
import toast.ToastUtil;

import i2.AppUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import network.JsonRequest;

import app.request.ObsanexHelper;

import w1.YearWiseComplianceAdapter;

public class YearWiseCompliance extends BaseActivity {

    private Toolbar toolbar;
    private AppBarLayout appBar;
    private ListView yearWiseListView;
    private DatabaseHelper dataStore;
    /**
     * The three ids stay 0 until onCreate reads them from the intent, and they stay 0 if an extra
     * is absent. They must be set before buildRequestBody runs.
     */
    int domainId;
    EncryptionHelper cipher;
    int userId = 0;
    int unitId = 0;
    /**
     * Replaced, not appended to, on each successful response, so a second load does not duplicate
     * years.
     */
    ArrayList<AppUtils> complianceYears= new ArrayList<>();
    private TextView headerText;
    private LinearLayout designHeader;
    ProgressDialog progressDialog;

    /**
     * The cipher, dialog and view fields are created here, and later methods use them without null
     * checks.
     */
    private void initViews() {

        cipher = new EncryptionHelper(this);

        appBar = (AppBarLayout) findViewById(R.id.app_bar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        headerText = (TextView) findViewById(R.id.header);
        designHeader = (LinearLayout) findViewById(R.id.design_header);
        yearWiseListView = (ListView) findViewById(R.id.yearwise_list);
        setSupportActionBar(toolbar);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");
        setTitle(getResources().getString(R.string.title_assigneewise_compliance));

        // Runs only after the findViewById calls, because each theme method colors toolbar and
        // designHeader and tints the toolbar's navigation icon.
        applyStatusBarTheme();

        toolbar.setNavigationOnClickListener(view -> onNavigationClicked(view));

        dataStore = DatabaseHelper.getInstance(getApplicationContext());

    }


    // The error message follows 1000 ms after the progress dialog closes.
    private void onRequestFailed(VolleyError error) {
        hideProgress();
        // The Handler binds to the calling thread's looper. Volley delivers error callbacks on the
        // main thread, so the delayed toast also runs there.
        Handler handler = new Handler();
        Runnable runnable = () -> showErrorMessage(error);
        handler.postDelayed(runnable, 1000);

    }


    /**
     * Wraps onRequestFailed so that the request construction in loadYearWiseData stays short.
     */
    private Response.ErrorListener createErrorListener() {
        return error -> onRequestFailed(error);
    }

    @SuppressLint("LongLogTag")
    private Response.Listener<JsonRequest.ApiResponse> createSuccessListener() {
        return response -> handleResponse(response);
    }

    /**
     * Theme indexes 0 to 3 select the matching method, and any other value falls back to theme
     * one.
     */
    private void applyStatusBarTheme() {

        int themeIndex = ObsanexHelper.getInstance().getAppTheme(this);

        switch (themeIndex) {
            case (0):
                applyThemeOne();
                break;
            case (1):
                applyThemeTwo();
                break;
            case (2):
                applyThemeThree();
                break;
            case (3):
                applyThemeFour();
                break;
            default:
                applyThemeOne();
                break;
        }
    }

    /**
     * Produces [session, {session_token: session, request: ["GetAssigneewiseYearwiseCompliances",
     * content]}]. Here content is the stored year object plus usr_id, u_id and d_ids. With
     * domainId 5, d_ids is [5]. If the stored year object is not valid JSON, the catch leaves the
     * array empty and "[]" is what gets encrypted and sent.
     */
    private JSONArray buildRequestBody() {

        JSONArray jsonRequestArray = new JSONArray();
        try {

            JSONObject content = new JSONObject(ObsanexHelper.getInstance().getYearObject(this));
            JSONArray idsArray = new JSONArray();
            idsArray.put(domainId);

            content.put("usr_id", userId);
            content.put("u_id", unitId);
            content.put("d_ids", idsArray);

            JSONObject messageArray = new JSONObject();
            JSONArray requestArray = new JSONArray();
            requestArray.put("GetAssigneewiseYearwiseCompliances");
            requestArray.put(content);
            messageArray.put("session_token", ObsanexHelper.getInstance().getSession(this));
            messageArray.put("request", requestArray);


            jsonRequestArray.put(ObsanexHelper.getInstance().getSession(this));
            jsonRequestArray.put(messageArray);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonRequestArray;
    }

    /**
     * The isShowing check lets the offline branch and both callbacks call this whether or not the
     * dialog is up.
     */
    private void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Picks the message from the HTTP status. When there is no network response (a timeout or no
     * connection), the message is the generic failure. A 401 clears app data, logs out and closes
     * the screen. Any other status gets the generic failure toast.
     */
    private void showErrorMessage(VolleyError error) {
        try {
            String errorMessage = null;
            if (error.networkResponse == null) {
                errorMessage = getString(R.string.process_failed);

                ToastUtil.show(this, errorMessage, Toast.LENGTH_LONG, 3);
            } else {
                if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    AppController.getInstance().clearAppData();
                    ObsanexHelper.logout(this);
                    ToastUtil.show(this, getString(R.string.session_expired), Toast.LENGTH_SHORT, 3);
                    finish();
                } else {
                    errorMessage = getString(R.string.process_failed);

                    ToastUtil.show(this, errorMessage, Toast.LENGTH_LONG, 3);
                }
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * The decrypted body must be a JSON array whose element 0 is a status string and, on success,
     * whose element 1 holds year_wise_data.
     */
    private void handleResponse(JsonRequest.ApiResponse response) {
        hideProgress();
        String res = response.body;

        try {
            String decryptedResponse = cipher.decrypt(res);
            JSONArray responseJson = new JSONArray(decryptedResponse);

            // The status tags are compared in order. Invalid session and unauthorized access both
            // log out, and an unknown tag shows the generic failure toast.
            if (responseJson.get(0).equals("InvalidSessionToken")) {
                ToastUtil.show(this, getString(R.string.session_expired), Toast.LENGTH_LONG, 3);
                ObsanexHelper.logout(this);
            } else if (responseJson.get(0).equals("GetAssigneewiseYearwiseCompliancesSuccess")) {

                JSONObject assigneewiseObject = responseJson.getJSONObject(1);

                JSONArray assigneewiseArray = assigneewiseObject.getJSONArray("year_wise_data");

               // A fresh list ensures that a repeated load shows only the latest years.
               complianceYears = new ArrayList<>();

                // Each entry must carry all seven keys. For example, an entry missing
                // delayed_compliance_count makes getInt throw. The catch below then swallows the
                // error, so populateList is never reached and the list keeps its previous adapter.
                for (int i = 0; i < assigneewiseArray.length(); i++) {

                    JSONObject obj = assigneewiseArray.getJSONObject(i);

                    int notcompliedCount = obj.getInt("not_complied_count");
                    int compliedCount = obj.getInt("complied_count");
                    int inprogressCount = obj.getInt("inprogress_compliance_count");
                    int delayedCount = obj.getInt("delayed_compliance_count");
                    int overdueCount = obj.getInt("inprogressoverdue_count");
                    int totalCount = obj.getInt("total_compliances");
                    String year = obj.getString("year");


                    // The constructor takes the argument order not complied, complied, in
                    // progress, delayed, overdue, total and year. Keep that order if a field is
                    // added.
                    complianceYears.add(new AppUtils(notcompliedCount, compliedCount, inprogressCount,
                            delayedCount,overdueCount,totalCount,year));

                }

                populateList();

            } else if (responseJson.get(0).equals("UnauthorizedAccess")) {
                ToastUtil.show(this, getString(R.string.unauthorized_access), Toast.LENGTH_LONG, 3);
                ObsanexHelper.logout(this);
            } else {
                ToastUtil.show(this, getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the tap for analytics before returning to the previous screen.
     */
    private void onNavigationClicked(View v) {
        AnalyticsTracker.getInstance().track(v);
        onBackPressed();
    }

    /**
     * A new adapter is built on each call from the current complianceYears reference, because that
     * field is reassigned rather than cleared.
     */
    private void populateList() {

        YearWiseComplianceAdapter adapter = new YearWiseComplianceAdapter(yearWiseListView, this,
                complianceYears);
        yearWiseListView.setAdapter(adapter);

    }

    /**
     * The guard stops a second show() on a dialog that is already visible if loading is triggered
     * again.
     */
    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Unlike the other themes, theme four puts the accent color on the toolbar and uses a dark
     * title and icon tint instead of white.
     */
    private void applyThemeFour() {

        getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDarkThemeFour));

        toolbar.setBackgroundColor(getResources().getColor(R.color.colorAccentThemeFour));
        designHeader.setBackgroundColor(getResources().getColor(R.color.colorAccentThemeFour));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.simpliance_bg_dark));

        Drawable navigationIcon = toolbar.getNavigationIcon();
        navigationIcon.setColorFilter(ContextCompat.getColor(this, R.color.simpliance_bg_dark), PorterDuff.Mode.SRC_ATOP);

    }

    private void applyThemeOne() {

        getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDarkThemeOne));

        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkThemeOne));
        designHeader.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkThemeOne));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));

        Drawable navigationIcon = toolbar.getNavigationIcon();
        navigationIcon.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
    }

    private void applyThemeThree() {

        getWindow().setStatusBarColor(getResources().getColor(R.color.colorAccentThemeThree));

        toolbar.setBackgroundColor(getResources().getColor(R.color.colorAccentThemeThree));
        designHeader.setBackgroundColor(getResources().getColor(R.color.colorAccentThemeThree));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));

        Drawable navigationIcon = toolbar.getNavigationIcon();
        navigationIcon.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);

    }

    private void applyThemeTwo() {

        getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDarkThemeTwo));

        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkThemeTwo));
        designHeader.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkThemeTwo));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        Drawable navigationIcon = toolbar.getNavigationIcon();
        navigationIcon.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Public, so it can be called again to refresh the list. Without a network it skips the
     * request and shows a no-internet toast.
     */
    public void loadYearWiseData() {


        if (NetworkUtil.isNetworkAvailable(this)) {

            showProgress();

            String url = NativeUtility.getClientHost() + getString(R.string.client_dashboard);
            // Form id 34 is resolved to the caller value that getHeaders sends with this request.
            String formUrl = ObsanexHelper.getInstance().getFormUrl(this, 34);

            final JSONArray requestArray = buildRequestBody();

            String message = requestArray.toString();
            // The whole request array, including the session, is encrypted before sending, and the
            // server reply is decrypted with the same cipher in handleResponse.
            final String encryptedBody = cipher.encryptWithEeKey(message);


            Response.Listener<JsonRequest.ApiResponse> respListener = createSuccessListener();

            Response.ErrorListener errorListener = createErrorListener();

            JsonRequest jsonRequest = new JsonRequest(Request.Method.POST, url, respListener, errorListener) {

                @Override
                public byte[] getBody() {
                    try {
                        // getBytes() uses the platform default charset, which is UTF-8 on Android
                        // and matches the declared content type.
                        return encryptedBody == null ? null : encryptedBody.getBytes();
                    } catch (Exception uee) {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", encryptedBody, "utf-8");
                        return null;
                    }
                }

                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

                @Override
                public Map<String, String> getHeaders() {
                    // Header names and values come from string resources, so changing those
                    // resources changes what the server receives.
                    Map<String, String> headers = new HashMap<>();

                    headers.put(getResources().getString(R.string.user_agent), getResources().getString(R.string.obsanex_android));
                    headers.put(getResources().getString(R.string.caller_name), formUrl);

                    return headers;
                }

            };

            // The request runs asynchronously, and the result arrives through the listeners
            // created above.
            AppController.getInstance().addToRequestQueue(jsonRequest);
        } else {
            // Nothing was shown on this path. The call only clears a dialog left over from an
            // earlier load.
            hideProgress();
            ToastUtil.show(this, getString(R.string.no_internet), Toast.LENGTH_SHORT, 3);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_year_wise_compliance);

        initViews();

        // The intent keys are string resources, so the caller must use the same resources. A
        // missing assignee leaves the header text empty.
        String assignee = getIntent().getStringExtra(getResources().getString(R.string.intent_assignee_name));
        userId = getIntent().getIntExtra(getResources().getString(R.string.intent_user_id), 0);
        unitId = getIntent().getIntExtra(getResources().getString(R.string.intent_unit_id), 0);
        domainId = getIntent().getIntExtra(getResources().getString(R.string.intent_domain_id), 0);

        headerText.setText(assignee);

        // Loading starts only after the ids are read, because buildRequestBody puts them into the
        // request.
        loadYearWiseData();
    }

    @Override
    protected void onPause() {

        // Replaces the exit animation whenever the screen is paused, not only when it finishes.
        overridePendingTransition(R.anim.hold, R.anim.fadeout);
        super.onPause();
    }
}
