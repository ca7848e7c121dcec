/*
 * Shows the details of one on-occurrence compliance and fills a list with its past transactions
 * fetched from the server. onCreate binds the views and applies the stored theme. It takes the
 * first compliance from the intent extras and has populateDetails build the request array. When
 * the network is up, it shows a blocking progress dialog and queues an encrypted POST through the
 * shared Volley queue. The success listener decrypts the reply and turns each transaction into a
 * ComplianceHistoryItem for the adapter, while the error listener waits one second before handling
 * the failure.
 */
package com.obsanex.activities.onoccurrence;

import android.app.ProgressDialog;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.aparajitha.obsanex.R;
import com.obsanex.activities.ClientMainPage;
import com.obsanex.controllers.AppController;
import com.obsanex.services.NativeUtility;
import com.obsanex.widgets.jazzylistview.view.JazzyListView;

import ui.adapters.ComplianceHistoryAdapter;
import analytics.AnalyticsTracker;
import app.data.EncryptionHelper;
import app.data.NetworkUtil;
import app.request.ObsanexHelper;
import app.request.RequestFactory;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import models.Compliance;
import models.ComplianceHistoryItem;
import network.JsonRequest;
import toast.ToastUtil;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnOccurCompHistoryActivity extends BaseActivity {

    LinearLayout stickyBottom;
    public JazzyListView appList;
    ArrayList<Compliance> compliances;
    EncryptionHelper crypto;
    /**
     * Stays null until a successful response with at least one transaction, then is replaced by a
     * fresh list and handed to the adapter.
     */
    ArrayList<ComplianceHistoryItem> historyItems;
    private TextView description, statutoryDetails, unitDetails, complianceTask;
    private Toolbar toolbar;
    private RequestFactory historyRequester;
    /**
     * Built only by populateDetails from the intent extras; loadHistory encrypts its string form
     * as the request body, so populateDetails has to run first.
     */
    private JSONArray requestArray;
    /**
     * transitionEffect starts at 8 and is replaced by the saved value on recreation; legalEntityId
     * stays 0 unless the intent supplies "le_id".
     */
    private int transitionEffect= 8, legalEntityId = 0;
    private Compliance selectedCompliance;
    private ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onoccur_comp_history);

        // Views and the progress dialog must exist before the saved-state, intent and request
        // steps below touch them.
        initViews();

        toolbar.setNavigationOnClickListener(this::onNavigateBack);

        ClientMainPage.resetButton.setVisibility(View.GONE);

        // Only a recreated activity has saved state; a missing key falls back to 1, and the list
        // view is already bound by initViews at this point.
        if(savedInstanceState != null)
            applyTransitionEffect(transitionEffect = savedInstanceState.getInt("transition_effect", 1));

        historyRequester = RequestFactory.getInstance();

        if(getIntent().getExtras() != null){
            Bundle bundle = getIntent().getExtras();
            compliances = new ArrayList<>();
            // The empty list from the line above is replaced by the parcelled one, and get(0)
            // needs at least one element; only that first compliance is shown and queried.
            compliances = bundle.getParcelableArrayList("compliance");
            selectedCompliance =  compliances.get(0);
            String unitName = bundle.getString("unit_name");
            legalEntityId = bundle.getInt("le_id",0);
            // legalEntityId is read just above because populateDetails passes it into the request
            // it builds.
            populateDetails(selectedCompliance, unitName);
        }

        ClientMainPage.resetButton.setVisibility(View.GONE);

        // Without a network the dialog is never shown and no request is sent, so the list stays
        // empty and only the toast appears.
        if (NetworkUtil.isNetworkAvailable(this)) {
            showProgress();
            loadHistory();
        }
        else
            ToastUtil.show(ClientMainPage.currentActivity, getString(R.string.no_internet), Toast.LENGTH_LONG, 3);
    }

    private void initViews(){
        crypto = new EncryptionHelper(this);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        appList = findViewById(R.id.compliance_app_list);
        stickyBottom = findViewById(R.id.sticky_bottom);
        description = findViewById(R.id.tv_description);
        statutoryDetails = findViewById(R.id.tv_statutory_details);
        unitDetails = findViewById(R.id.tv_unit_details);
        complianceTask = findViewById(R.id.tv_compliance_task);
        toolbar.setTitle(getResources().getString(R.string.title_compliance_history));
        setTitle(getResources().getString(R.string.title_compliance_history));
        compliances = new ArrayList<>();
        // Theme methods tint the toolbar navigation icon and sticky bottom, so they run after
        // setSupportActionBar and the view lookups.
        applyStoredTheme();
        // The dialog cannot be cancelled by the user, so it stays up until the response or error
        // handler dismisses it.
        setupProgressDialog();
    }

    private void setupProgressDialog(){
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
    }

    /**
     * The isShowing check keeps repeated calls from showing the dialog twice; dismissProgress
     * guards the same way.
     */
    private void showProgress(){
        if(!progressDialog.isShowing())
            progressDialog.show();
    }

    private void dismissProgress(){
        if(progressDialog.isShowing())
            progressDialog.dismiss();
    }

    private void applyThemeOne(){
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDarkThemeOne));
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkThemeOne));
        stickyBottom.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkThemeOne));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
    }

    private void applyThemeTwo(){
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDarkThemeTwo));
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkThemeTwo));
        stickyBottom.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkThemeTwo));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
    }

    private void applyThemeThree(){
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorAccentThemeThree));
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorAccentThemeThree));
        stickyBottom.setBackgroundColor(getResources().getColor(R.color.colorAccentThemeThree));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Unlike the other three themes, the toolbar uses the accent color and the title and
     * navigation icon use the dark background color instead of white.
     */
    private void applyThemeFour(){
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDarkThemeFour));
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorAccentThemeFour));
        stickyBottom.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkThemeFour));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.simpliance_bg_dark));
        toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(this, R.color.simpliance_bg_dark), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Maps the stored theme index 0 to 3 onto the four methods; any other value gets theme one.
     */
    private void applyStoredTheme(){
        switch (ObsanexHelper.getInstance().getAppTheme(this)){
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
                break;
        }
    }
    /**
     * Builds a new adapter over the current historyItems each time it is called.
     */
    private void setupList(){
        ComplianceHistoryAdapter adapter = new ComplianceHistoryAdapter(this, historyItems);
        appList.setAdapter(adapter);
    }

    /**
     * Form URL index 11 becomes the caller-name header, and the request array is encrypted once
     * here, outside getBody, so every call to getBody returns the same bytes. The request goes to
     * the client host plus the compliance-details path, and the two listeners below receive the
     * outcome.
     */
    public void loadHistory(){
        JsonRequest appClientRequest;

        String callerName = ObsanexHelper.getInstance().getFormUrl(this, 11);

        final String eeKeyEncrypted = crypto.encryptWithEeKey(requestArray.toString());

        appClientRequest = new JsonRequest(Request.Method.POST, NativeUtility.getClientHost() + getString(R.string.compliance_details), createSuccessListener(), createErrorListener()) {
            @Override
            public byte[] getBody() {
                try {
                    // getBytes() with no argument uses the platform default charset, which is
                    // UTF-8 on Android, matching the declared content type.
                    return eeKeyEncrypted.getBytes();
                } catch (Exception uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", eeKeyEncrypted, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Both header names and the user-agent value come from string resources rather
                // than literals.
                headers.put(getResources().getString(R.string.user_agent), getResources().getString(R.string.obsanex_android));
                headers.put(getResources().getString(R.string.caller_name), callerName);
                return headers;
            }

        };

        AppController controller = AppController.getInstance();
        controller.addToRequestQueue(appClientRequest);
    }


    private Response.Listener<JsonRequest.ApiResponse> createSuccessListener() {
        return this::handleHistoryResponse;
    }

    private Response.ErrorListener createErrorListener() {
        return error -> onRequestError(error);

    }

    /**
     * The decrypted body must be a JSON array: element 0 is the status string, element 1 an object
     * holding the transactions array under a resource key. With a success status and a non-empty
     * array, it fills the list and returns, so the screen stays open. With success but no
     * transactions, it shows a toast and then finishes the activity. An invalid session shows a
     * toast, logs out and finishes. Any other status returns silently with an empty list. A parse
     * or decryption failure lands in the catches, which show a toast but keep the screen open.
     */
    private void handleHistoryResponse(JsonRequest.ApiResponse response) {
        String tmpHistory, status;

        // Dismissing first closes the dialog on every path below, including the exception paths.
        dismissProgress();

        tmpHistory = response.body;

        try {
            JSONArray responseHistoryArray = new JSONArray(crypto.decryptWithDdKey(tmpHistory));
            status = responseHistoryArray.getString(0);
            if (status.equals(getResources().getString(R.string.onoccurrence_transaction_success))) {
                JSONObject snapShotJSONObject = responseHistoryArray.getJSONObject(1);
                // This local shadows the compliances field; it holds the raw JSON transactions,
                // not the parcelled list.
                JSONArray compliances = snapShotJSONObject.getJSONArray(getResources().getString(R.string.onoccurrence_transactions));
                if (compliances.length() > 0) {
                    historyItems = new ArrayList<>();

                    for (int s = 0; s < compliances.length(); s++) {
                        JSONObject obj = compliances.getJSONObject(s);
                        String completionDate = "", concurredBy = "", concurredOn = "", approvedOn = "", approvedBy = "",
                                startDate = "", dueDate = "", assignee = "", status1;

                        // JSONObject.isNull is true for both a missing key and an explicit null,
                        // so each absent field stays an empty string.
                        if (!obj.isNull(getResources().getString(R.string.compliance_completion_date)))
                            completionDate = obj.getString(getResources().getString(R.string.compliance_completion_date));
                        if (!obj.isNull(getResources().getString(R.string.concurred_on)))
                            concurredOn = obj.getString(getResources().getString(R.string.concurred_on));
                        if (!obj.isNull(getResources().getString(R.string.approved_on)))
                            approvedOn = obj.getString(getResources().getString(R.string.approved_on));
                        if (!obj.isNull(getResources().getString(R.string.response_start_date)))
                            startDate = obj.getString(getResources().getString(R.string.response_start_date));
                        // Unlike the other fields, due_date is looked up by a literal key rather
                        // than a string resource.
                        if (!obj.isNull("due_date"))
                            dueDate = obj.getString("due_date");
                        if (!obj.isNull(getResources().getString(R.string.assignee_name)))
                            assignee = obj.getString(getResources().getString(R.string.assignee_name));
                        if (!obj.isNull(getResources().getString(R.string.concurrer_name)))
                            concurredBy = obj.getString(getResources().getString(R.string.concurrer_name));
                        if (!obj.isNull(getResources().getString(R.string.approver_name)))
                            approvedBy = obj.getString(getResources().getString(R.string.approver_name)).replace("- ","");
                        status1 = "";
                        if(!obj.isNull(getResources().getString(R.string.on_compliance_status)))
                            status1 = obj.getString(getResources().getString(R.string.on_compliance_status));

                        ComplianceHistoryItem historyItem = new ComplianceHistoryItem(startDate, dueDate, assignee, completionDate, concurredBy, concurredOn, approvedBy, approvedOn, status1);

                        historyItems.add(historyItem);
                    }
                    setupList();
                    return;
                }
                else
                    ToastUtil.show(ClientMainPage.currentActivity, getResources().getString(R.string.no_history_available), Toast.LENGTH_LONG, 3);

            } else if(status.equals(getResources().getString(R.string.invalid_session))){
                ToastUtil.show(ClientMainPage.currentActivity, getString(R.string.session_expired), Toast.LENGTH_LONG, 3);
                ObsanexHelper.logout(OnOccurCompHistoryActivity.this);
            } else
                return;

            // Reached after the no-history toast or the invalid-session logout; both close this
            // screen.
            finish();
        } catch (NullPointerException nullPointerException) {
            nullPointerException.printStackTrace();
            ToastUtil.show(this, getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show(this, getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
        }


    }

    private void onRequestError(VolleyError error) {
        handleErrorWithDelay(error);
    }

    /**
     * The dialog closes at once, and the error is evaluated 1000 ms later on the looper of the
     * calling thread, which for Volley callbacks is the main thread.
     */
    private void handleErrorWithDelay(VolleyError error){
        dismissProgress();
        new Handler().postDelayed(() -> handleVolleyError(error),1000);
    }

    private void handleVolleyError(VolleyError error){
        String requestFailedMessage;
        try {
            NetworkResponse networkResponse = error.networkResponse;
            // A null networkResponse, or any status other than 401, gives the same generic failure
            // toast.
            if (networkResponse == null)
                requestFailedMessage = getString(R.string.process_failed);
            else{
                // A 401 clears app data, logs out and finishes with a short toast; every other
                // status falls through to the generic message.
                if(networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    AppController.getInstance().clearAppData();
                    ObsanexHelper.logout(this);
                    ToastUtil.show(this, getString(R.string.session_expired), Toast.LENGTH_SHORT, 3);
                    finish();
                    return;
                }
                requestFailedMessage = getString(R.string.process_failed);
            }
            ToastUtil.show(this, requestFailedMessage, Toast.LENGTH_LONG, 3);
        }
        catch (NullPointerException npe){
            npe.printStackTrace();
        }
    }

    /**
     * Records the click in analytics before running the normal back navigation.
     */
    private void onNavigateBack(View view){
        AnalyticsTracker.getInstance().trackClick(view);
        onBackPressed();
    }

    /**
     * Keeps the effect in the field so onSaveInstanceState can write it back under the same key
     * onCreate reads.
     */
    private void applyTransitionEffect(int value){
        transitionEffect = value;
        appList.setTransitionEffect(transitionEffect);
    }

    /**
     * Builds the request from the current legalEntityId and the compliance's unit and compliance
     * ids, so later changes to those values do not reach requestArray.
     */
    private void populateDetails(Compliance compliance, String unitName){
        statutoryDetails.setText(compliance.getStatutoryDetails());
        unitDetails.setText(unitName);
        complianceTask.setText(compliance.getComplianceTask());
        description.setText(compliance.getDescription());
        requestArray = historyRequester.buildOnOccurrenceLastTransactionRequest(this, legalEntityId, compliance.getUnitId(), compliance.getComplianceId(), crypto);
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putInt("transition_effect", transitionEffect);
    }

}
