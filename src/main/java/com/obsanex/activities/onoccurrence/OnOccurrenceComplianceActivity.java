/*
 * Shows a scrollable list of on-occurrence compliances handed in through the launching intent, and
 * appends more rows from an encrypted POST request when the user scrolls to the end of a list of
 * at least 100 entries. The compliances list is shared state. onCreate fills it from the intent
 * extras, parseComplianceResponse appends to it, showCompliances binds a fresh adapter over it,
 * and openCompliance reads one entry by position. A load runs loadMoreCompliances, which builds
 * the request body, then fetchCompliances, which encrypts and queues it. The reply goes to
 * parseComplianceResponse or, after a one-second delay, to handleErrorResponse. A row tap opens
 * the task screen and the adapter's callback opens the history screen, both with the same extras
 * this screen reads.
 */
package com.obsanex.activities.onoccurrence;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import adapters.ComplianceListAdapter;

import analytics.AnalyticsTracker;

import base.BaseActivity;

import com.aparajitha.obsanex.R;
import com.obsanex.activities.ClientMainPage;
import com.obsanex.controllers.AppController;
import com.obsanex.services.NativeUtility;
import com.obsanex.widgets.jazzylistview.view.JazzyListView;

import app.request.ObsanexHelper;
import app.request.RequestFactory;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import listeners.ComplianceClickListener;

import models.Compliance;

import network.JsonRequest;
import network.JsonRequest.ApiResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import toast.ToastUtil;

import app.data.EncryptionHelper;
import app.data.NetworkUtil;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

/**
 * Acts as its own ComplianceClickListener, passed to the adapter in showCompliances so row
 * callbacks come back to onComplianceClick.
 */
public class OnOccurrenceComplianceActivity extends BaseActivity implements ComplianceClickListener {

    public JazzyListView compliancesList;
    private Toolbar toolbar;
    /**
     * Holds every row the list shows, and position i in the list or in openCompliance means
     * element i here. onCreate replaces it with the intent's list, and after that it is only added
     * to.
     */
    ArrayList<Compliance> compliances;

    EncryptionHelper requestHelper;

    private ProgressDialog progressDialog;
    private RequestFactory complianceService;
    private TextView totalComplianceText;
    /**
     * Source of the body that fetchCompliances encrypts; loadMoreCompliances sets it just before
     * each fetch, so fetchCompliances must not run before that.
     */
    private JSONArray complianceRequest;

    LinearLayout stickyBottom;


    /**
     * Last values reported by onScroll, read by onScrollStateChanged to tell whether the last row
     * is visible when scrolling stops.
     */
    private int firstVisibleItem;
    private int visibleItemCount;
    private int totalItemCount;

    /**
     * On a fresh start setTransitionEffect is not called, so this start value is only stored and
     * saved, never given to the list.
     */
    private int transitionEffect=8;
    private String unitName="";
    private int leId=0;

    /**
     * When restorePosition is true, the next showCompliances selects restoreIndex and clears the
     * flag, so the list jumps to where the appended rows begin instead of the top.
     */
    private int restoreIndex=0;
    private boolean restorePosition = false;

    /**
     * Must run before anything touches toolbar, stickyBottom or the list, since applyTheme and
     * onCreate use the views found here.
     */
    private void initViews() {

        requestHelper = new EncryptionHelper(this);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        compliancesList = findViewById(R.id.compliance_app_list);
        stickyBottom = findViewById(R.id.sticky_bottom);

        totalComplianceText = findViewById(R.id.total_compliance);

        String title = "On Occurrence Compliance";
        toolbar.setTitle(title);
        setTitle(title);

        initProgressDialog();

        compliances = new ArrayList<>();

        applyTheme();
    }

    /**
     * Adapter callback for a compliance; unlike a row tap it opens the history screen.
     */
    @Override
    public void onComplianceClick(int taskIndex) {
        openCompliance(taskIndex, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compliance_onoccurence);

        initViews();
        complianceService = RequestFactory.getInstance();

        toolbar.setNavigationOnClickListener(this::onNavigateBack);

        // Hides a button held in a static field of ClientMainPage; nothing in this class shows it
        // again.
        ClientMainPage.resetButton.setVisibility(View.GONE);

        if (savedInstanceState != null) {
            // A saved effect replaces the field's start value, and 1 is used if the key is absent.
            transitionEffect = savedInstanceState.getInt("transition_effect", 1);
            setTransitionEffect(transitionEffect);
        }

        // The parcelable list replaces the empty one from initViews; unitName and leId are passed
        // on by openCompliance, and leId also goes into each load request.
        if(getIntent().getExtras() != null){
            Bundle b = getIntent().getExtras();
            compliances = new ArrayList<>();
            compliances = b.getParcelableArrayList("compliance");
            unitName = b.getString("unit_name");
            leId = b.getInt("le_id", 0);

            showCompliances();
        }

        compliancesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row tap opens the task screen for that position.
                openCompliance(position, true);
            }
        });

        compliancesList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int visibleItem, int itemCount, int totalItem) {
                //set variables on scrolling
                firstVisibleItem = visibleItem;
                visibleItemCount = itemCount;
                totalItemCount = totalItem;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                //set conditions for loading when scroll stops
                if(firstVisibleItem+visibleItemCount == totalItemCount && scrollState == SCROLL_STATE_IDLE) {
                    int pos = compliances.size();

                    // Lists shorter than 100 never load more. The current size is both the value
                    // sent to the request and the row to select afterwards: with 100 rows
                    // loadMoreCompliances(100) runs, and if 25 arrive the list shows 125 and
                    // selects row 100, the first new one.
                    if(pos >= 100) {
                        restorePosition = true;
                        restoreIndex = pos;
                        loadMoreCompliances(pos);
                    }
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the transition effect is saved; after recreation the list is rebuilt from the
        // intent extras, without rows appended by loads.
        outState.putInt("transition_effect", transitionEffect);
    }

    /**
     * Records the click with the analytics tracker before the usual back behaviour.
     */
    private void onNavigateBack(View view) {
        AnalyticsTracker.getInstance().trackClick(view);
        onBackPressed();
    }

    private void applyThemeOne() {
        getWindow().setStatusBarColor(
                getResources().getColor(R.color.colorPrimaryDarkThemeOne));
        toolbar.setBackgroundColor(
                getResources().getColor(R.color.colorPrimaryDarkThemeOne));
        stickyBottom.setBackgroundColor(
                getResources().getColor(R.color.colorPrimaryDarkThemeOne));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP); // apply color
    }

    private void applyThemeTwo() {
        getWindow().setStatusBarColor(
                getResources().getColor(R.color.colorPrimaryDarkThemeTwo));
        toolbar.setBackgroundColor(
                getResources().getColor(R.color.colorPrimaryDarkThemeTwo));
        stickyBottom.setBackgroundColor(
                getResources().getColor(R.color.colorPrimaryDarkThemeTwo));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP); // apply color
    }

    private void applyThemeThree() {
        getWindow().setStatusBarColor(
                getResources().getColor(R.color.colorAccentThemeThree));
        toolbar.setBackgroundColor(
                getResources().getColor(R.color.colorAccentThemeThree));
        stickyBottom.setBackgroundColor(
                getResources().getColor(R.color.colorAccentThemeThree));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP); // apply color
    }

    /**
     * Unlike the other variants, uses the accent colour for the toolbar but the dark colour for
     * the status bar and bottom bar, and tints the title and icon dark instead of white.
     */
    private void applyThemeFour() {
        getWindow().setStatusBarColor(
                getResources().getColor(R.color.colorPrimaryDarkThemeFour));
        toolbar.setBackgroundColor(
                getResources().getColor(R.color.colorAccentThemeFour));
        stickyBottom.setBackgroundColor(
                getResources().getColor(R.color.colorPrimaryDarkThemeFour));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.simpliance_bg_dark));
        toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(this, R.color.simpliance_bg_dark), PorterDuff.Mode.SRC_ATOP); // apply color
    }

    /**
     * Theme codes 0 to 3 map to the four variants, and any other value falls back to the first.
     */
    private void applyTheme(){
        int ct = ObsanexHelper.getInstance().getAppTheme(this);
        switch (ct){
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
     * Needs complianceRequest set by loadMoreCompliances; the reply arrives later on
     * parseComplianceResponse or onRequestError.
     */
    public void fetchCompliances() {
        final String CONTENT_TYPE_JSON = "application/json; charset=utf-8";

        ObsanexHelper obsanexHelper = ObsanexHelper.getInstance();
        // formCode is sent as the caller-name header below.
        String formCode = obsanexHelper.getFormUrl(this, 11);
        // complianceRequest here is still the JSON field, because the local JsonRequest of the
        // same name declared below shadows it only from its declaration on. The string is
        // encrypted once and getBody reuses it on every call.
        final String encrypteData = requestHelper.encryptWithEeKey(complianceRequest.toString());

        // method 1 is POST
        JsonRequest complianceRequest = new JsonRequest(
                Request.Method.POST,
                NativeUtility.getClientHost() + getString(R.string.compliance_details),
                createSuccessListener(),
                createErrorListener() ) {

            @Override
            public String getBodyContentType() {
                return CONTENT_TYPE_JSON;
            }

            @Override
            public byte[] getBody() {
                try {
                    // getBytes with no argument uses the platform default charset; if it throws,
                    // the error is logged and a null body is returned.
                    return encrypteData.getBytes();
                } catch (Exception e) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", encrypteData, "utf-8");
                    return null;
                }
            }

            @Override
            public Map<String, String> getHeaders() {
                // Header names and values all come from string resources.
                Map<String, String> headers = new HashMap<>();
                headers.put(OnOccurrenceComplianceActivity.this.getResources().getString(R.string.user_agent),
                        OnOccurrenceComplianceActivity.this.getResources().getString(R.string.obsanex_android));
                headers.put(OnOccurrenceComplianceActivity.this.getResources().getString(R.string.caller_name), formCode);

                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(complianceRequest);
    }

    private Response.Listener<ApiResponse> createSuccessListener() {
        return (Response.Listener<ApiResponse>) this::parseComplianceResponse;
    }

    /**
     * The decrypted reply is a JSON array whose element 0 is a result code and element 1 the
     * payload. The progress dialog is dismissed first, so it closes even when parsing throws and
     * the failure message is shown.
     */
    private void parseComplianceResponse(ApiResponse apiResponse) {
        dismissProgress();

        String decryptedJsonString = apiResponse.body;
        try {
            JSONArray decryptedJsonArray = new JSONArray(
                    requestHelper.decryptWithDdKey(decryptedJsonString));

            // Result codes other than the two handled leave the list unchanged, with the dialog
            // already dismissed.
            String resultCode = decryptedJsonArray.getString(0);
            if (resultCode.equals("GetOnOccurrenceCompliancesSuccess")) {
                JSONObject responseObject = decryptedJsonArray.getJSONObject(1);

                // Each key of this object holds an array of compliances; every array is added to
                // the end of compliances in iterator order, so the grouping by key is lost.
                JSONObject complianceObject = responseObject.getJSONObject("onoccur_compliances");

                // An empty object adds nothing and does not redraw the list.
                if (complianceObject.length() > 0) {
                    Iterator<String> iterator = complianceObject.keys();
                    while (iterator.hasNext()) {
                        String dueDate = iterator.next();
                        JSONArray compliancesArray = complianceObject.getJSONArray(dueDate);
                        for (int j = 0; j < compliancesArray.length(); j++) {
                            JSONObject jsonObject1 = compliancesArray.getJSONObject(j);

                            // A missing key or wrong type throws JSONException, which is caught
                            // below and shows the process_failed message; rows added before the
                            // throw stay in the list.
                            Compliance compliance = new Compliance(
                                    jsonObject1.getString("compliance_name"),
                                    jsonObject1.getString("tz_name"),
                                    jsonObject1.getString("description"),
                                    jsonObject1.getString("complete_within_days"),
                                    jsonObject1.getString("statutory_provision"),
                                    jsonObject1.getInt("unit_id"),
                                    jsonObject1.getString("current_date"),
                                    jsonObject1.getInt("compliance_id"),
                                    jsonObject1.getInt("ac_id")
                            );

                            compliances.add(compliance);
                        }
                    }

                    showCompliances();
                }
            } else if (resultCode.equals("InvalidSessionToken")) {
                ToastUtil.show(this, getString(R.string.session_expired), Toast.LENGTH_LONG, 3);
                ObsanexHelper.logout(this);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show(this, getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
        }
    }

    private Response.ErrorListener createErrorListener() {
        return (Response.ErrorListener) this::onRequestError;
    }

    private void onRequestError(VolleyError requestError){
        handleErrorDelayed(requestError);
    }

    private void loadMoreCompliances(int page){
        // The unit id comes from the first compliance, so the list must not be empty; the size
        // check in the scroll listener means it holds at least 100 rows here.
        complianceRequest = complianceService.buildOnOccurrenceCompliancesRequest(this, page,
                leId, compliances.get(0).getUnitId(), requestHelper);

        // Without a connection only a toast is shown and no request is made.
        if (NetworkUtil.isNetworkAvailable(this)) {
            // Proceed with API Request
            showProgress();
            fetchCompliances();
        } else {
            ToastUtil.show(this, getString(R.string.no_internet), Toast.LENGTH_LONG, 3);
        }
    }

    /**
     * Closes the dialog at once but waits one second before reacting to the error; the Handler is
     * bound to the calling thread's looper.
     */
    private void handleErrorDelayed(VolleyError requestError) {
        dismissProgress();
        final Handler handler = new Handler();
        handler.postDelayed(() -> handleErrorResponse(requestError), 1000);
    }

    /**
     * Passes one compliance wrapped in a list, under the same keys onCreate reads, so the next
     * screen can read its extras the same way. isTask picks the task screen; otherwise the history
     * screen opens.
     */
    private void openCompliance(int index, boolean isTask){

        Bundle bundle = new Bundle();
        ArrayList<Compliance> compliance = new ArrayList<>();
        compliance.add(compliances.get(index));

        bundle.putParcelableArrayList("compliance", compliance);
        bundle.putString("unit_name", unitName);
        bundle.putInt("le_id", leId);

        Intent intent;

        if (isTask) {
            intent = new Intent(AppController.getAppContext(), StartOnOccurrenceTaskActivity.class);
        } else {
            intent = new Intent(AppController.getAppContext(), OnOccurCompHistoryActivity.class);
        }

        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void handleErrorResponse(VolleyError requestError) {
        try {

            String errorMsg = "";
            // With no network response, the generic failure message is shown.
            if (requestError.networkResponse == null){
                errorMsg = getString(R.string.process_failed);
            } else {
                // A 401 clears app data, logs out and closes the screen, skipping the toast below.
                if (requestError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    AppController.getInstance().clearAppData();
                    ObsanexHelper.logout(this);
                    ToastUtil.show(OnOccurrenceComplianceActivity.this,
                            getString(R.string.session_expired), Toast.LENGTH_SHORT, 3);
                    finish();
                    return;
                } else {
                    errorMsg = getString(R.string.process_failed);
                }
            }

            ToastUtil.show(this, errorMsg, Toast.LENGTH_LONG, 3);

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new adapter on every call, which starts the list from the top again; the restore
     * step below moves it to the first appended row.
     */
    private void showCompliances() {
        @SuppressWarnings("unchecked")
        ComplianceListAdapter complianceListAdapter = new ComplianceListAdapter(
                this, compliances, this);

        complianceListAdapter.notifyDataSetChanged();
        compliancesList.setAdapter(complianceListAdapter);

        if (restorePosition) {
            compliancesList.setSelection(restoreIndex);
            restorePosition = false;
        }

        // The count shown is the full list size, appended rows included.
        totalComplianceText.setText("Total Compliance: " + compliances.size());
    }

    private void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");
        // Not cancelable, so only dismissProgress closes it.
        progressDialog.setCancelable(false);
    }

    /**
     * Keeps the field in step with the list so that onSaveInstanceState saves the effect the list
     * uses.
     */
    private  void setTransitionEffect(int effect) {
        transitionEffect = effect;
        compliancesList.setTransitionEffect(effect);
    }

    /**
     * The isShowing checks here and in dismissProgress make repeated show or dismiss calls
     * harmless.
     */
    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void dismissProgress() {

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
