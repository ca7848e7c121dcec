/*
 * Shows a task distribution chart in a WebView: it fetches encrypted chart data, turns each
 * entry's counts into series JSON and passes that to a JavaScript call once the chart page has
 * loaded. onViewCreated builds the country-domain pairs and the request payload once.
 * requestChartData posts that payload, and handleChartResponse decrypts the reply, stores it in
 * chartData, builds the heading labels and calls renderChartData. renderChartData reloads the
 * chart page, and ChartWebViewClient.onPageFinished then builds the call from buildChartSeries,
 * the filter fields, chartLabels, chartHeader, chartParams and the tablet flag. A filter-screen
 * result or a chosen time zone replaces chartData or chartHeader and reloads the same page, while
 * refreshes are gated by isResumed, isUserVisible, hasPendingRefresh and the static
 * DashboardFragment.sFlag.
 */
package app.chart;

import app.lists.StringArrayAdapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import app.approval.ui.DashboardFragment;
import app.data.ComplianceRepository;
import app.data.DatabaseCleaner;
import app.data.DatabaseHelper;
import app.data.DatabaseWriter;
import app.data.EncryptionHelper;
import app.data.NetworkUtil;
import app.model.CountryDomain;
import network.JsonRequest;
import app.request.ComplianceState;
import app.request.ObsanexHelper;
import app.request.KeyComparator;
import app.request.RequestFactory;
import analytics.AnalyticsTracker;
import toast.ToastUtil;

import com.aparajitha.obsanex.R;
import com.obsanex.LoginActivity;
import com.obsanex.activities.ChartFullScreenActivity;
import com.obsanex.activities.ClientMainPage;
import com.obsanex.activities.filter.FilterActivity;
import com.obsanex.controllers.AppController;
import com.obsanex.services.NativeUtility;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * This class is used for displaying chart
 */
public class TaskDistributionChartFragment extends Fragment {


    /**
     * Entity ids used in single-entity mode; onViewCreated adds ClientMainPage.currentEntityId at
     * most once, and only element 0 is read for the domain and country lookups.
     */
    private ArrayList<Integer> currentEntityIds = new ArrayList<>();
    private final String tag = EscalationChartFragment.class.getSimpleName();
    EncryptionHelper cryptor;
    /**
     * chartParams, filterValues and chartLabels are JSON arrays passed as arguments to the chart
     * page's JavaScript call in onPageFinished.
     */
    JSONArray chartParams, filterValues, chartLabels;
    private ImageView chartMenu;
    /**
     * Starts true and decides whether handleChartError shows the failure toast for a non-401 error
     * that has a network response.
     */
    private boolean isFirstLoad = true;
    private String filterType = "";
    private String filterName = "";
    private ArrayList<Integer> countryIds;
    private ArrayList<Integer> domainIds;
    private ArrayList<Integer> filterIds;

    /**
     * Uses US symbols so the formatted text always has a '.' decimal separator, which
     * Double.parseDouble in buildChartSeries needs whatever the device locale is.
     */
    DecimalFormat percentFormat = new DecimalFormat("#.0", DecimalFormatSymbols.getInstance(Locale.US));
    TextView chartMessage;
    TextView timeZoneView;
    FloatingActionButton filterButton;
    WebView chartWebView;
    TextView groupNameView;
    public ProgressDialog loadingDialog;
    AutoCompleteTextView timeZoneInput;
    /**
     * selectedTimeZone is set by requestMasterFilters before the request so handleTimeZoneResponse
     * can add it to the "generated on" text.
     */
    String selectedTimeZone, timeZoneName, generatedOnText;
    String dateTimeText = "";
    private RequestFactory chartHelper = RequestFactory.getInstance();
    public DatabaseWriter settingsStore;
    public ComplianceRepository userStore;
    public DatabaseCleaner chartStore;
    private DatabaseHelper localDatabase;
    /**
     * chartData holds the decrypted response array: element 0 is the status and element 1 the
     * object with the chart rows. An empty array means there is nothing to draw.
     */
    private JSONArray chartData, filterPayload, chartHeader;
    /**
     * Static, so every instance of this fragment shares it. onViewCreated replaces it with fresh
     * country/domain id pairs, and handleChartResponse reads it to build labels.
     */
    public static ArrayList<HashMap<String, String>> countryDomainMaps = new ArrayList<>();
    /**
     * isResumed and isUserVisible must both be true before a refresh runs. hasPendingRefresh
     * becomes true after the first refresh, so later visibility changes only redraw the cached
     * data.
     */
    private Boolean isResumed = false, isUserVisible = false, hasPendingRefresh = false;
    /**
     * The last JavaScript call sent to the chart page; the popup dialog reuses it to open the
     * chart full screen.
     */
    String chartUrl = "";
    /**
     * Passed as the last argument of the chart call; true only on tablet layouts.
     */
    private boolean isTimeZoneAvailable = false;
    private CardView chartCard;

    /**
     * This public Constructor is ncessary for all default Fragment constructors.
     */
    public TaskDistributionChartFragment() {
    }


    /**
     *Sharing Charts
     */
    private void shareChartData() {
        // Clears any typed time zone, then fetches fresh data when online, or redraws the data
        // already held in chartData when offline.
        timeZoneInput.setText("");
        if (NetworkUtil.isNetworkAvailable(getContext())) {
            requestChartData();
        } else {
            renderChartData();
        }
    }

    /**
     * Loading ChartIndex Page
     */
    private void loadChartPage() {
        // Loading the page is asynchronous; the chart is drawn only when
        // ChartWebViewClient.onPageFinished fires and injects the data.
        chartWebView.loadUrl(getResources().getString(R.string.chart_html));
    }

    private void showChartView() {
        // A one-element array [1] tells the chart page there is data to draw; showEmptyState
        // passes an empty array instead.
        chartParams = new JSONArray();
        chartParams.put(1);
        timeZoneView.setVisibility(View.GONE);
        chartMessage.setVisibility(View.GONE);
        chartWebView.setVisibility(View.VISIBLE);
        chartMenu.setVisibility(View.VISIBLE);
    }

    private void showProgress() {
        try {
            // The try block keeps a show() failure, for example when the window is no longer
            // valid, from crashing the fragment; it is only logged.
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showEmptyState() {
        // An empty chartParams tells the chart page there is nothing to draw, and the menu icon is
        // hidden so a blank chart cannot be saved or opened full screen.
        chartParams = new JSONArray();
        chartWebView.setVisibility(View.VISIBLE);
        chartMenu.setVisibility(View.GONE);
    }

    /**
     * Does the same work as shareChartData, but also sets hasPendingRefresh so that
     * setUserVisibleHint and onResume do not fetch again.
     */
    private void refreshOnResume() {
        timeZoneInput.setText("");
        if (NetworkUtil.isNetworkAvailable(getContext())) {
            requestChartData();
        } else {
            renderChartData();
        }
        // Set after the request is only queued, not after it succeeds, so a failed fetch is not
        // retried by later visibility changes.
        hasPendingRefresh = true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The first result belongs to the storage permission; when granted, the chart is handed to
        // the print dialog.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            saveChartImage();
        } else {
            // On Android M and later, a denial with no rationale to show means the user chose not
            // to be asked again, so a different message with toast type 4 is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions.length > 0 && !shouldShowRequestPermissionRationale(permissions[0])) {
                ToastUtil.showToast(getActivity(), getResources().getString(R.string.permanantly_disabled_storage_permission), Toast.LENGTH_SHORT, 4);
            } else {
                //Permission request was denied and permission prompt will show again the next time.
                ToastUtil.showToast(getActivity(), getResources().getString(R.string.permission_denied), Toast.LENGTH_SHORT, 3);
                // The progress dialog is hidden only on this branch.
                hideProgress();
            }
        }
    }

    // Handles the request error after a one second delay
    private void retryAfterDelay(VolleyError error) {
        // The Handler is created on the thread that runs the error callback, and the delay is one
        // second. isAdded is checked because the fragment may have been detached during the wait,
        // and handleChartError needs its activity and resources.
        new Handler().postDelayed(() -> {
            if (isAdded()) {
                handleChartError(error);
            }
        }, 1000);
    }

    @SuppressLint("LongLogTag")
    private Response.Listener<JsonRequest.ApiResponse> createResponseListener() {
        // Volley delivers this on the main thread, so handleChartResponse can touch views
        // directly.
        return response -> {
            handleChartResponse(response);
        };
    }

    private Response.ErrorListener createErrorListener() {
        // Shared by the chart request and the time-zone request, so both kinds of failure go
        // through the same delayed handler.
        return error -> {
            handleErrorResponse(error);
        };
    }

    @SuppressLint("LongLogTag")
    private Response.Listener<String> createStringListener() {
        // Used only for the time-zone request, whose reply is a plain encrypted string.
        return response -> {
            handleTimeZoneResponse(response);
        };
    }

    /**
     * Builds the "country - domains" label shown on the chart.
     */
    private void buildChartLabels(ArrayList<HashMap<String, String>> countryDomainMaps, String date) {
        int countryId;
        String strCountries = "";
        // Sorts the caller's list in place by the c_id key. The loop below assumes that entries of
        // one country sit next to each other after this sort.
        Collections.sort(countryDomainMaps, new KeyComparator(getResources().getString(R.string.c_id)));
        countryId = 0;
        for (HashMap<String, String> map : countryDomainMaps) {
            // A countryId of 0 marks the first entry. The label then starts with the
            // country-domain prefix, the country name in bold and its first domain.
            if (countryId == 0) {
                countryId = Integer.parseInt(map.get(getResources().getString(R.string.c_id)));
                strCountries = getResources().getString(R.string.chart_label_country_domain) + "<b>" + localDatabase.complianceRepository.getCountryNameById(localDatabase, countryId) + "</b>" + " - " + localDatabase.complianceRepository.getDomainNameById(localDatabase, Integer.parseInt(map.get(getResources().getString(R.string.d_id))));
            } else {
                // When the country repeats, only its domain name is appended after a comma. A
                // leading space is added to the whole string on each such step.
                if (countryId == Integer.parseInt(map.get(getResources().getString(R.string.c_id)))) {
                    strCountries = " " + strCountries + ", " + localDatabase.complianceRepository.getDomainNameById(localDatabase, Integer.parseInt(map.get(getResources().getString(R.string.d_id))));
                } else {
                    countryId = Integer.parseInt(map.get(getResources().getString(R.string.c_id)));
                    // A new country adds " | " and its bold name and domain. For example, pairs
                    // (1,10),(1,11),(2,20) give "<prefix><b>C1</b> - D10, D11 | <b>C2</b> - D20",
                    // with one extra leading space.
                    strCountries += " | " + "<b>" + localDatabase.complianceRepository.getCountryNameById(localDatabase, countryId) + "</b>" + " - " + localDatabase.complianceRepository.getDomainNameById(localDatabase, Integer.parseInt(map.get(getResources().getString(R.string.d_id))));
                }
            }
        }
        // chartLabels is always [date, country-domain text]. With an empty list the text is "".
        chartLabels = new JSONArray();
        chartLabels.put(date);
        chartLabels.put(strCountries);
    }

    private void saveChartImage() {
        // Hands the WebView to the shared print dialog, titled with the download name.
        ObsanexHelper.getInstance().showPrintDialog(getResources().getString(R.string.download_task_distribution_chart), chartWebView, getActivity());
    }

    private void applyThemeColors() {
        // The theme index picks the chart background and the filter button tint. Themes 0 to 3 are
        // handled.
        switch (ObsanexHelper.getInstance().getAppTheme(getActivity())) {
            case 0:
                chartWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_1));
                chartCard.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_1));
                filterButton.setBackgroundTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.colorAccentThemeOne)));
                break;
            case 1:
                chartWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_2));
                chartCard.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_2));
                filterButton.setBackgroundTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.colorAccentThemeTwo)));
                break;
            case 2:
                chartWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_3));
                chartCard.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_3));
                filterButton.setBackgroundTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.colorAccentThemeThree)));
                break;
            case 3:
                chartWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_4));
                chartCard.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_4));
                filterButton.setBackgroundTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.colorPrimaryDarkThemeFour)));
                break;
            // Any other theme index leaves the layout's default colours in place.
            default:
                break;
        }
    }


    /**
     * Returns the country ids for the legal entities in scope: ClientMainPage.entityIds when there
     * are several entities, otherwise currentEntityIds.
     */
    private ArrayList<Integer> getCountryIds() {
        ArrayList<Integer> countryIdList = new ArrayList<>();
        if (ObsanexHelper.getInstance().isMultipleEntity(getActivity())) {
            countryIdList = localDatabase.complianceRepository.getCountryIdsForLegalEntities(localDatabase, ClientMainPage.entityIds);
        } else {
            countryIdList = localDatabase.complianceRepository.getCountryIdsForLegalEntities(localDatabase, currentEntityIds);
        }
        return countryIdList;
    }

    private double percentOf(int count, int total) {
        // Scales the count by 100 and divides by total as a double. For example, percentOf(1, 3)
        // is 33.333..., and percentOf(0, 4) is 0.0. Callers reach this only when one of the counts
        // is positive, so total is above zero.
        return ((double) (Math.round(count * 100)) / total);
    }


    private void hideProgress() {
        // Dismissing a dialog whose window is gone can throw, so the exception is caught and
        // logged.
        if (loadingDialog.isShowing()) {
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initViews(View v) {
        chartParams = new JSONArray();
        // The helper created here encrypts request bodies and decrypts every server reply in this
        // fragment.
        cryptor = new EncryptionHelper(getActivity());
        chartData = new JSONArray();
        // The time zone flag is turned on only for tablet layouts and is never turned off here.
        if (ObsanexHelper.getInstance().isTabletLayout(getActivity())) {
            isTimeZoneAvailable = true;
        }
        chartMessage = (TextView) v.findViewById(R.id.chart_msg);
        filterButton = (FloatingActionButton) v.findViewById(R.id.filter);
        chartWebView = (WebView) v.findViewById(R.id.chart);
        groupNameView = (TextView) v.findViewById(R.id.groupName);
        chartMenu = v.findViewById(R.id.chart_menu);
        chartCard = (CardView) v.findViewById(R.id.cardView);
        timeZoneView = (TextView) v.findViewById(R.id.timeZoneView);
        groupNameView.setText("" + ObsanexHelper.getGname(getActivity()));
        setHasOptionsMenu(true);
        applyThemeColors();
        // loadingDialog is created here, so showProgress and hideProgress work only after
        // onViewCreated has called initViews.
        loadingDialog = new ProgressDialog(getActivity());
        loadingDialog.setMessage("Please wait...");
        loadingDialog.setCancelable(false);
        // Javascript inabled on webview
        chartWebView.setWebChromeClient(new WebChromeClient());
        // The client is needed so onPageFinished can inject the chart data. JavaScript must be
        // enabled for that call to run.
        chartWebView.setWebViewClient(new ChartWebViewClient());
        chartWebView.getSettings().setJavaScriptEnabled(true);
        chartWebView.setLayerType(View.LAYER_TYPE_NONE, null);
        timeZoneInput = (AutoCompleteTextView) v.findViewById(R.id.timeZones);
        // The shared filter stops non-printable characters from being typed into the time zone
        // field.
        timeZoneInput.setFilters(new InputFilter[]{ObsanexHelper.nonPrintableFilter});
        chartHeader = new JSONArray();
        // The adapter is set up only when the stored time zone list gives at least one name.
        // Otherwise the field has no suggestions and no click handler.
        if (loadTimeZoneNames().size() > 0) {
            StringArrayAdapter adapter = new StringArrayAdapter(getActivity(), R.layout.custom_search_items, loadTimeZoneNames());
            timeZoneInput.setAdapter(adapter);
            timeZoneInput.setThreshold(1);
            timeZoneInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                    ObsanexHelper.hideKeyboard(getActivity());
                    TextView selecteEntryList = (TextView) view.findViewById(R.id.textView);
                    // The text of the chosen row is sent as the time zone id for the date-time
                    // request.
                    requestMasterFilters(selecteEntryList.getText().toString());
                }
            });
        }
    }

    private void handleChartError(VolleyError error) {
        hideProgress();
        // With no network response, for example on a timeout or no connection, only a generic
        // failure toast is shown.
        if (error.networkResponse == null) {
            ToastUtil.showToast(getActivity(), getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
        } else {
            // HTTP 401 ends the session: app data is cleared, the user is logged out and the host
            // activity is finished.
            if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                AppController.getInstance().clearAppData();
                ObsanexHelper.logout(getActivity());
                ToastUtil.showToast(getActivity(), getString(R.string.session_expired), Toast.LENGTH_SHORT, 3);
                getActivity().finish();
            } else if (!isFirstLoad) {
                isFirstLoad = false;
            } else {
                ToastUtil.showToast(getActivity(), getActivity().getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
            }
        }
    }

    private void handleChartResponse(JsonRequest.ApiResponse response) {
        hideProgress();
        String strResult = response.body;
        try {
            filterType = ObsanexHelper.getGname(getActivity());
            filterName = "";
            // The reply is decrypted before parsing. Element 0 is the status string and element 1
            // the object with the date and the chart rows.
            JSONArray resultMapArray = new JSONArray(cryptor.decryptWithDdKey(strResult));
            DatabaseHelper localDatabase = new DatabaseHelper(getActivity());
            String status = resultMapArray.getString(0);
            if (status.equals(getResources().getString(R.string.task_distribution_chart_success))) {
                JSONObject chartHeaderObj = resultMapArray.getJSONObject(1);
                // The header and the date-time label are rebuilt only when the reply has a current
                // date. Otherwise the previous dateTimeText and chartHeader are kept.
                if (!chartHeaderObj.isNull(getResources().getString(R.string.label_current_date))) {
                    dateTimeText = getResources().getString(R.string.date_time) + chartHeaderObj.getString(getResources().getString(R.string.label_current_date)) + " (UTC)";
                    chartHeader = new JSONArray();
                    String generatedOnText = getResources().getString(R.string.generated_on) + chartHeaderObj.getString(getResources().getString(R.string.label_current_date)) + " (UTC)";
                    timeZoneView.setText(getResources().getString(R.string.generated_on) + chartHeaderObj.getString(getResources().getString(R.string.label_current_date)) + " (UTC)");
                    chartHeader.put(generatedOnText);
                }
                // The whole reply array is stored, so renderChartData and buildChartSeries read
                // the rows from index 1.
                chartData = resultMapArray;
                // A LinkedHashSet removes repeated country/domain maps, since HashMap equality
                // compares contents, and it keeps their first-seen order. Copying it into a new
                // list also keeps the sort in buildChartLabels from reordering the static list.
                LinkedHashSet<HashMap<String, String>> set = new LinkedHashSet<HashMap<String, String>>(countryDomainMaps);
                buildChartLabels(new ArrayList<HashMap<String, String>>(set), dateTimeText);
                renderChartData();
            } else if (status.equals(getResources().getString(R.string.invalid_session))) {
                AppController.getInstance().clearAppData();
                ObsanexHelper.logout(getActivity());
                ToastUtil.showToast(getActivity(), getString(R.string.session_expired), Toast.LENGTH_SHORT, 3);
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
                getActivity().finish();
            }

        } catch (JSONException e) {
            // A reply that cannot be parsed is only logged, so the progress dialog is hidden but
            // the chart keeps its previous state.
            e.printStackTrace();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    private void handleErrorResponse(VolleyError error) {
        // Errors are not retried. They are handled once, one second later, by retryAfterDelay.
        retryAfterDelay(error);
    }

    private void handleTimeZoneResponse(String response) {
        hideProgress();
        try {

            // The time-zone reply is decrypted the same way as the chart reply. Element 1 holds
            // the zone's date-time text under the tz_name key.
            JSONArray resultMapArray = (JSONArray) new JSONArray(cryptor.decryptWithDdKey(response));
            String strResult = resultMapArray.getString(0);
            // Any status other than success shows a no-records toast and leaves the header
            // unchanged.
            if (strResult.equals(getResources().getString(R.string.timezone_success))) {
                JSONObject optionObject = resultMapArray.getJSONObject(1);
                timeZoneName = optionObject.getString(getResources().getString(R.string.tz_name));
                // Builds the header from the returned text and the selected zone id, for example
                // "<generated on>NAME(ZONE)".
                generatedOnText = getResources().getString(R.string.generated_on) + timeZoneName + "(" + selectedTimeZone + ")";
                timeZoneView.setText(getResources().getString(R.string.generated_on) + timeZoneName + "(" + selectedTimeZone + ")");
                chartHeader = new JSONArray();
                chartHeader.put(generatedOnText);
                // Reloading the page redraws the chart with the new header. chartData is not
                // changed.
                loadChartPage();
            } else {
                ToastUtil.showToast(getActivity(), getResources().getString(R.string.no_records_found), Toast.LENGTH_LONG, 3);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void openFilterScreen(View v) {
        // The tap on the filter button is reported to analytics before the filter screen opens.
        AnalyticsTracker.getInstance().trackClick(filterButton);
        Intent fltrIntent = new Intent(getActivity(), FilterActivity.class);
        // Sets the shared static ComplianceState.attempt before launching. The request code
        // ComplianceState.maxRetries is matched again in onActivityResult.
        ComplianceState.attempt = 5;
        startActivityForResult(fltrIntent, ComplianceState.maxRetries);
    }


    private List<String> loadTimeZoneNames() {
        List<String> mTimeZones = new ArrayList<>();
        try {
            // The time zone list is stored as a JSON array string, and each object adds its
            // tz_name in order.
            JSONArray jsonArray = new JSONArray(ObsanexHelper.getTzList(getActivity()));
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject tzObj = jsonArray.getJSONObject(i);
                    mTimeZones.add(tzObj.getString("tz_name"));
                }
            }
        } catch (JSONException e) {
            // On a parse error, the names read before the bad entry are still returned. If nothing
            // was read, the list is empty.
            e.printStackTrace();
        }
        return mTimeZones;
    }

    /**
     * Shows the chart when any count is non-zero, otherwise the empty state.
     */
    public void renderChartData() {
        try {
            JSONArray dataArray;
            // With no data, the page is still loaded and the empty state is shown, so the WebView
            // always shows something.
            if (chartData.length() > 0) {
                // Reads the rows from element 1 of the reply and adds up each of the four counts
                // over all rows.
                JSONObject optionsObj = chartData.getJSONObject(1);
                dataArray = optionsObj.getJSONArray("tsk_distribution_chart_data_nu");
                int notOptedCount = 0;
                int unassignCount = 0;
                int notApplicabeCount = 0;
                int assignedCount = 0;
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject chartObj = dataArray.getJSONObject(i);
                    notOptedCount = notOptedCount + chartObj.getInt(getResources().getString(R.string.not_opted_count));
                    unassignCount = unassignCount + chartObj.getInt(getResources().getString(R.string.unassign_count));
                    notApplicabeCount = notApplicabeCount + chartObj.getInt(getResources().getString(R.string.not_applicable_count));
                    assignedCount = assignedCount + chartObj.getInt(getResources().getString(R.string.assigned_count));
                }
                // When every total is zero, the page is loaded and the code falls through to
                // showEmptyState below.
                if (notOptedCount == 0 && unassignCount == 0 && notApplicabeCount == 0 && assignedCount == 0) {
                    loadChartPage();
                } else {
                    // The chart view is shown before the page loads, so chartParams is already [1]
                    // when onPageFinished reads it. The early return skips showEmptyState.
                    showChartView();
                    loadChartPage();
                    return;
                }
            } else {
                loadChartPage();
            }
            // Reached when there is no data or every count is zero. chartParams becomes empty
            // after loadUrl, but still before the asynchronous onPageFinished runs.
            showEmptyState();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews must run first because it binds the views and creates the encryption helper
        // and progress dialog used below.
        initViews(view);
        chartWebView.setWebViewClient(new ChartWebViewClient());
        // The database helper, request factory and repositories are fetched here, so any method
        // that uses them must run after onViewCreated.
        localDatabase = DatabaseHelper.getInstance(getActivity());
        chartHelper = RequestFactory.getInstance();
        settingsStore = DatabaseWriter.getInstance();
        userStore = ComplianceRepository.getInstance();
        chartStore = DatabaseCleaner.getInstance();
        // currentEntityIds holds the current entity only once, even if the view is created again.
        if (!currentEntityIds.contains(ClientMainPage.currentEntityId)) {
            currentEntityIds.add(ClientMainPage.currentEntityId);
        }
        // Multi-entity mode takes every domain id and the country ids of ClientMainPage.entityIds.
        if (ObsanexHelper.getInstance().isMultipleEntity(getActivity())) {
            domainIds = localDatabase.complianceRepository.getDomainIds(localDatabase);
            countryIds = getCountryIds();
        } else {
            // Single-entity mode uses only the first id in currentEntityIds.
            domainIds = localDatabase.complianceRepository.getDomainIdsByLegalEntity(localDatabase, currentEntityIds.get(0));
            //Get CountryID Based on LegalEntityId
            countryIds = localDatabase.complianceRepository.getCountryIdsByLegalEntity(localDatabase, currentEntityIds.get(0));
        }
        // filterIds refers to the same list as countryIds, not a copy.
        filterIds = countryIds;
        // Builds one map per (country, domain) pair whose domain id is in domainIds. If domainIds
        // holds an id twice, the same map object is added twice; later LinkedHashSet copies remove
        // such repeats.
        if (countryIds.size() > 0) {
            try {
                // The static list is replaced, not cleared, so other code holding the old list
                // does not see these entries.
                countryDomainMaps = new ArrayList<>();
                for (int i = 0; i < countryIds.size(); i++) {
                    //Load Domains from database
                    ArrayList<CountryDomain> domainsList = localDatabase.complianceRepository.getDomainsByCountry(localDatabase, countryIds.get(i));
                    if (domainsList.size() > 0) {
                        for (int j = 0; j < domainsList.size(); j++) {
                            HashMap<String, String> tempMap = new HashMap<>();
                            for (int domainId : domainIds) {
                                if (domainsList.get(j).getDomainId() == domainId) {
                                    tempMap.put(getResources().getString(R.string.c_id), "" + domainsList.get(j).getCountryId());
                                    tempMap.put(getResources().getString(R.string.d_id), "" + domainsList.get(j).getDomainId());
                                    countryDomainMaps.add(tempMap);
                                }
                            }
                        }
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                // An index error is only logged. The pairs collected before it stay in
                // countryDomainMaps.
                e.printStackTrace();
            }
        }
        // The request payload is built once per view creation from the ids above. Every later
        // requestChartData call reuses it, so changing the ids means rebuilding filterPayload.
        filterPayload = chartHelper.buildTaskDistributionStatusChartRequest(ClientMainPage.currentActivity, (ObsanexHelper.getInstance().isMultipleEntity(getActivity())) ? getResources().getString(R.string.label_type_Group) : getResources().getString(R.string.label_type_Group),
                (ObsanexHelper.getInstance().isMultipleEntity(getActivity())) ? ClientMainPage.entityIds : currentEntityIds, countryIds, domainIds, filterIds, "", "", countryDomainMaps, localDatabase, cryptor);
        // The filter screen returns its result to onActivityResult.
        filterButton.setOnClickListener(v -> {
            openFilterScreen(v);
        });
        // The chart menu opens a popup that offers saving the chart or opening it full screen.
        chartMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ChartPopupDialog(getActivity()).show();
            }
        });
    }

    public void requestChartData() {
        showProgress();
        String callerName = ObsanexHelper.getInstance().getFormUrl(getActivity(), 34);
        // The payload is encrypted once per call. If encryption returns null, getBody sends no
        // body.
        final String encryptedReq = cryptor.encryptWithEeKey(filterPayload.toString());
        // The response goes to handleChartResponse. An error is handled one second later by
        // handleChartError through retryAfterDelay.
        JsonRequest postRequest = new JsonRequest(Request.Method.POST, NativeUtility.getClientHost() + getString(R.string.client_dashboard), createResponseListener(), createErrorListener()) {
            @Override
            public byte[] getBody() {
                // String.getBytes() uses the platform default charset, not the UTF-8 named in the
                // content type.
                byte[] body = null;
                try {
                    if (null != encryptedReq) {
                        return encryptedReq.getBytes();
                    }
                } catch (Exception uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", encryptedReq, "utf-8");
                    return null;
                }
                return body;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put(getResources().getString(R.string.user_agent), getResources().getString(R.string.obsanex_android));
                // The caller-name header carries the form URL that ObsanexHelper returns for index
                // 34.
                headers.put(getResources().getString(R.string.caller_name), callerName);
                return headers;
            }
        };
        // Queuing the request is asynchronous, and the progress dialog stays up until a listener
        // hides it.
        AppController.getInstance().addToRequestQueue(postRequest);

    }

    public void requestMasterFilters(String timeZoneId) {
        // The zone is stored before sending so handleTimeZoneResponse can use it in the header
        // text.
        this.selectedTimeZone = timeZoneId;
        showProgress();
        String callerName = ObsanexHelper.getInstance().getFormUrl(getActivity(), 0);
        // The request body asks for the current date-time in the chosen zone. It is encrypted just
        // like the chart payload.
        JSONArray obj = RequestFactory.getInstance().buildDateTimeByZoneRequest(getActivity(), timeZoneId);
        final String encryptedReq = cryptor.encryptWithEeKey(obj.toString());
        // Success goes to handleTimeZoneResponse, while errors share the delayed chart error
        // handler.
        StringRequest postRequest = new StringRequest(Request.Method.POST, NativeUtility.getClientHost() + getString(R.string.client_master_filters), createStringListener(), createErrorListener()) {
            @Override
            public byte[] getBody() {
                byte[] body = null;
                try {
                    if (null != encryptedReq) {
                        return encryptedReq.getBytes();
                    }
                } catch (Exception uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", encryptedReq, "utf-8");
                    return null;
                }
                return body;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put(getResources().getString(R.string.user_agent), getResources().getString(R.string.obsanex_android));
                headers.put(getResources().getString(R.string.caller_name), callerName);
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(postRequest);
    }

    class ChartWebViewClient extends WebViewClient {
        // When finish loading page
        @Override
        public void onPageFinished(WebView view, String url) {
            // getResources and getActivity need an attached fragment, and a page may finish
            // loading after the fragment is detached.
            if (isAdded()) {
                try {
                    // When no filter name is set and the filter type is not the group name, the
                    // group name is used as the filter name. After a normal fetch, filterType is
                    // the group name and filterName stays "".
                    if (TextUtils.isEmpty(filterName) && !filterType.equalsIgnoreCase(ObsanexHelper.getGname(getActivity()))) {
                        filterName = ObsanexHelper.getGname(getActivity());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    hideProgress();
                }
                // Each value is wrapped in a one-element array so it becomes a JSON array argument
                // in the script call.
                filterValues = new JSONArray();
                filterValues.put(filterType);
                JSONArray nameArray = new JSONArray();
                nameArray.put(filterName);
                // The call is the string resource followed by comma-separated arguments and a
                // closing ")". chartUrl is kept for the full-screen popup.
                chartUrl = getResources().getString(R.string.update_task_distribution_chart) + buildChartSeries() + "," + filterValues + "," + nameArray + "," + chartLabels + "," + chartHeader + "," + chartParams + "," + isTimeZoneAvailable + ")";
                // Sends the assembled chart call to the WebView; this is how the page receives its
                // data.
                view.loadUrl(chartUrl);
            }
        }
    }

    public JSONArray buildChartSeries() {
        // Returns [series array, title, totalCount, [year]], or an empty array when chartData is
        // empty.
        JSONArray chartArray = new JSONArray();
        JSONArray dataArray = new JSONArray();
        JSONArray valArray = new JSONArray();
        if (chartData.length() > 0) {
            try {
                JSONObject optionsObj = chartData.getJSONObject(1);
                JSONArray chartDataArray = optionsObj.getJSONArray("tsk_distribution_chart_data_nu");
                int notOptedCount = 0;
                int unassignCount = 0;
                int notApplicabeCount = 0;
                int assignedCount = 0;
                // The counts are reset from each row in the loop. After the loop, totalCount and
                // yearCount hold the last row's values.
                int yearCount = 0;
                int totalCount = 0;
                for (int i = 0; i < chartDataArray.length(); i++) {
                    JSONObject chartObj1 = chartDataArray.getJSONObject(i);
                    // Each entry gets its own series objects.
                    JSONObject notOptedRiskObj = new JSONObject();
                    JSONObject notOptedObj = new JSONObject();
                    JSONObject notApplicableRiskObj = new JSONObject();
                    JSONObject riskCountObj = new JSONObject();
                    notOptedCount = chartObj1.getInt(getResources().getString(R.string.not_opted_count));
                    unassignCount = chartObj1.getInt(getResources().getString(R.string.unassign_count));
                    notApplicabeCount = chartObj1.getInt(getResources().getString(R.string.not_applicable_count));
                    assignedCount = chartObj1.getInt(getResources().getString(R.string.assigned_count));
                    yearCount = chartObj1.getInt(getResources().getString(R.string.object_chart_year));
                    // The total is the sum of the row's four counts. It is used as the divisor for
                    // every percentage and stored on each series.
                    totalCount = notOptedCount + unassignCount + notApplicabeCount + assignedCount;

                    // Each category adds a series only when its count is above zero, so zero
                    // categories do not show in the chart.
                    if (assignedCount > 0) {
                        // The share is 100 minus the other three shares, each formatted to one
                        // decimal. For example, with assigned 1, unassigned 1 and not opted 1, the
                        // total is 3, each other share formats to "33.3" and a zero share formats
                        // to ".0", which parses as 0.0. That gives 100 - 33.3 - 33.3 - 0 = 33.4.
                        double asignedPer = 100 - Double.parseDouble(percentFormat.format((percentOf(unassignCount, totalCount))))
                                - Double.parseDouble(percentFormat.format((percentOf(notOptedCount, totalCount))))
                                - Double.parseDouble(percentFormat.format((percentOf(notApplicabeCount, totalCount))));
                        // Formatting again to one decimal trims any floating-point remainder left
                        // by the subtraction.
                        double assignedPercentage = Double.valueOf(percentFormat.format(asignedPer));
                        JSONArray asigndArray = new JSONArray();
                        JSONObject valueObjects = new JSONObject();
                        valueObjects.put("color", getResources().getString(R.string.chart_code_assigned_td));
                        valueObjects.put("data", assignedCount);
                        valueObjects.put("value", assignedCount);
                        valueObjects.put(getResources().getString(R.string.y_chart), assignedPercentage);
                        valueObjects.put("totalCount", totalCount);
                        valueObjects.put(getResources().getString(R.string.visible_chart_option), true);
                        valueObjects.put(getResources().getString(R.string.year), yearCount);
                        valueObjects.put(getResources().getString(R.string.drilldown_custom_label), getResources().getString(R.string.td_assigned_risk));
                        asigndArray.put(valueObjects);
                        riskCountObj.put("data", asigndArray);
                        riskCountObj.put("totalCount", totalCount);
                        riskCountObj.put("name", getResources().getString(R.string.td_assigned_risk));
                        // The assigned series has its own stack. The other three categories share
                        // the "not_opted_unassign" stack.
                        riskCountObj.put("stack", "assigned");
                        // On the series object, yp holds the percentage as a string and y_chart
                        // holds the raw count. The point object above is the reverse, with y_chart
                        // holding the percentage.
                        riskCountObj.put(getResources().getString(R.string.yp), "" + assignedPercentage);
                        riskCountObj.put(getResources().getString(R.string.y_chart), assignedCount);
                        riskCountObj.put("color", getResources().getString(R.string.chart_code_assigned_td));
                        riskCountObj.put(getResources().getString(R.string.visible_chart_option), true);
                        riskCountObj.put(getResources().getString(R.string.drilldown_custom_label), getResources().getString(R.string.td_assigned_risk));
                        riskCountObj.put(getResources().getString(R.string.year), yearCount);
                        dataArray.put(riskCountObj);
                    }

                    if (notOptedCount > 0) {
                        double notOpetdPer = 100 - Double.parseDouble(percentFormat.format((percentOf(notApplicabeCount, totalCount))))
                                - Double.parseDouble(percentFormat.format((percentOf(assignedCount, totalCount))))
                                - Double.parseDouble(percentFormat.format((percentOf(unassignCount, totalCount))));
                        double notOpetdPercentage = Double.valueOf(percentFormat.format(notOpetdPer));
                        JSONArray notOpetdArray = new JSONArray();
                        JSONObject valueObjects = new JSONObject();
                        valueObjects.put("color", getResources().getString(R.string.chart_code_notopted_td));
                        valueObjects.put("data", notOptedCount);
                        valueObjects.put("value", notOptedCount);
                        valueObjects.put(getResources().getString(R.string.y_chart), notOpetdPercentage);
                        valueObjects.put("totalCount", totalCount);
                        valueObjects.put(getResources().getString(R.string.visible_chart_option), true);
                        valueObjects.put(getResources().getString(R.string.year), yearCount);
                        valueObjects.put(getResources().getString(R.string.drilldown_custom_label), getResources().getString(R.string.not_opted_risk));
                        notOpetdArray.put(valueObjects);
                        notOptedRiskObj.put("data", notOpetdArray);
                        notOptedRiskObj.put("totalCount", totalCount);
                        notOptedRiskObj.put("name", getResources().getString(R.string.not_opted_risk));
                        // The not-opted share uses the same rule: 100 minus the rounded shares of
                        // the other three categories.
                        notOptedRiskObj.put("stack", "not_opted_unassign");
                        notOptedRiskObj.put(getResources().getString(R.string.yp), "" + notOpetdPercentage);
                        notOptedRiskObj.put(getResources().getString(R.string.y_chart), notOptedCount);
                        notOptedRiskObj.put("color", getResources().getString(R.string.chart_code_notopted_td));
                        notOptedRiskObj.put(getResources().getString(R.string.visible_chart_option), true);
                        notOptedRiskObj.put(getResources().getString(R.string.drilldown_custom_label), getResources().getString(R.string.not_opted_risk));
                        notOptedRiskObj.put(getResources().getString(R.string.year), yearCount);
                        dataArray.put(notOptedRiskObj);
                    }

                    if (unassignCount > 0) {
                        double unassignedPer = 100 - Double.parseDouble(percentFormat.format((percentOf(notOptedCount, totalCount))))
                                - Double.parseDouble(percentFormat.format((percentOf(notApplicabeCount, totalCount))))
                                - Double.parseDouble(percentFormat.format((percentOf(assignedCount, totalCount))));
                        double unassignedPercentage = Double.valueOf(percentFormat.format(unassignedPer));
                        JSONArray unassignedArray = new JSONArray();
                        JSONObject valueObjects = new JSONObject();
                        valueObjects.put("color", getResources().getString(R.string.chart_code_unassigned_td));
                        valueObjects.put("data", unassignCount);
                        valueObjects.put("value", unassignCount);
                        valueObjects.put(getResources().getString(R.string.y_chart), unassignedPercentage);
                        valueObjects.put("totalCount", totalCount);
                        valueObjects.put(getResources().getString(R.string.visible_chart_option), true);
                        valueObjects.put(getResources().getString(R.string.year), yearCount);
                        valueObjects.put(getResources().getString(R.string.drilldown_custom_label), getResources().getString(R.string.unassigned_risk));
                        unassignedArray.put(valueObjects);
                        notOptedObj.put("data", unassignedArray);
                        notOptedObj.put("totalCount", totalCount);
                        notOptedObj.put("name", getResources().getString(R.string.unassigned_risk));
                        notOptedObj.put("stack", "not_opted_unassign");
                        notOptedObj.put(getResources().getString(R.string.yp), "" + unassignedPercentage);
                        notOptedObj.put(getResources().getString(R.string.y_chart), unassignCount);
                        notOptedObj.put("color", getResources().getString(R.string.chart_code_unassigned_td));
                        notOptedObj.put(getResources().getString(R.string.visible_chart_option), true);
                        notOptedObj.put(getResources().getString(R.string.drilldown_custom_label), getResources().getString(R.string.unassigned_risk));
                        notOptedObj.put(getResources().getString(R.string.year), yearCount);
                        dataArray.put(notOptedObj);
                    }


                    if (notApplicabeCount > 0) {
                        double notApplicablePer = 100 - Double.parseDouble(percentFormat.format((percentOf(unassignCount, totalCount))))
                                - Double.parseDouble(percentFormat.format((percentOf(notOptedCount, totalCount))))
                                - Double.parseDouble(percentFormat.format((percentOf(assignedCount, totalCount))));
                        double notApplicablePercentage = Double.valueOf(percentFormat.format(notApplicablePer));
                        JSONArray notApplicbaleArray = new JSONArray();
                        JSONObject valueObjects = new JSONObject();
                        valueObjects.put("color", getResources().getString(R.string.chart_code_not_applicable_risk));
                        valueObjects.put("data", notApplicabeCount);
                        valueObjects.put("value", notApplicabeCount);
                        valueObjects.put(getResources().getString(R.string.y_chart), notApplicablePercentage);
                        valueObjects.put("totalCount", totalCount);
                        valueObjects.put(getResources().getString(R.string.visible_chart_option), true);
                        valueObjects.put(getResources().getString(R.string.year), yearCount);
                        valueObjects.put(getResources().getString(R.string.drilldown_custom_label), getResources().getString(R.string.not_applicable_risk));
                        notApplicbaleArray.put(valueObjects);
                        notApplicableRiskObj.put("data", notApplicbaleArray);
                        notApplicableRiskObj.put("totalCount", totalCount);
                        notApplicableRiskObj.put("name", getResources().getString(R.string.not_applicable_risk));
                        notApplicableRiskObj.put("stack", "not_opted_unassign");
                        notApplicableRiskObj.put(getResources().getString(R.string.yp), "" + notApplicablePercentage);
                        notApplicableRiskObj.put(getResources().getString(R.string.y_chart), notApplicabeCount);
                        notApplicableRiskObj.put("color", getResources().getString(R.string.chart_code_not_applicable_risk));
                        notApplicableRiskObj.put(getResources().getString(R.string.visible_chart_option), true);
                        notApplicableRiskObj.put(getResources().getString(R.string.drilldown_custom_label), getResources().getString(R.string.not_applicable_risk));
                        notApplicableRiskObj.put(getResources().getString(R.string.year), yearCount);
                        dataArray.put(notApplicableRiskObj);
                    }

                }

                // Series from every row are added to one flat array in row order, and within each
                // row in the order assigned, not opted, unassigned, not applicable.
                chartArray.put(dataArray);
                chartArray.put(getResources().getString(R.string.task_distribution_title));
                // Holds the last row's total, and the year array below holds the last row's year.
                // With no rows, both are 0.
                chartArray.put(totalCount);
                valArray.put(yearCount);
                chartArray.put(valArray);
            } catch (JSONException e) {
                // A parsing error is logged and the partly built chartArray is still returned. It
                // may be empty, which the page then receives.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return chartArray;
    }


    /**
     * Update Response
     */
    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for the filter request code that carry data are handled. A cancelled screen
        // with no data changes nothing.
        if (requestCode == ComplianceState.maxRetries && data != null) {
            // Setting the static flag makes the next onResume skip its refresh, so the filtered
            // data is not replaced by a fresh unfiltered fetch.
            DashboardFragment.sFlag = true;
            filterType = data.getStringExtra(getResources().getString(R.string.label_filter_type));
            filterName = data.getStringExtra(getResources().getString(R.string.lable_FilterName));
            try {
                // The filter screen's chart response replaces chartData. If it cannot be parsed,
                // the previous data is kept.
                chartData = new JSONArray(data.getStringExtra(getResources().getString(R.string.td_filter_response)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ArrayList<HashMap<String, String>> listData = (ArrayList<HashMap<String, String>>) data.getSerializableExtra(getResources().getString(R.string.label_countryDomains));
            // Repeated country/domain maps are removed in first-seen order before the labels are
            // built, just as in handleChartResponse.
            Set<HashMap<String, String>> hs = new LinkedHashSet<HashMap<String, String>>();
            hs.addAll(listData);
            listData = new ArrayList<HashMap<String, String>>(hs);
            // The label date comes from the result extras, not from the chart response.
            buildChartLabels(listData, data.getExtras().getString(getResources().getString(R.string.label_current_date)));
            renderChartData();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The fragment's menu is inflated before the parent's items are added.
        inflater.inflate(R.menu.ic_refresh, menu);
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // The share item starts a refresh through shareChartData. Other items go only to the
        // superclass.
        if (item.getItemId() == R.id.menu_item_share) {
            shareChartData();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem shareMenuItem = menu.findItem(R.id.menu_item_share);
        // The share item is always made visible when the menu is prepared.
        shareMenuItem.setVisible(true);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isUserVisible = isVisibleToUser;

        // Each visibility change clears the static flag that onActivityResult sets.
        DashboardFragment.sFlag = false;
        if (isResumed && isUserVisible) {
            // The first time the fragment is both resumed and visible, it fetches. After that, it
            // redraws the data it already holds.
            if (!hasPendingRefresh) {
                refreshOnResume();
            } else {
                // Redraws from chartData without a network call.
                renderChartData();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When onResume runs, the fragment is marked resumed before the visibility check, so a
        // fragment that is already visible refreshes here.
        isResumed = true;
        if (isUserVisible && isResumed) {
            // When returning from the filter screen with a result, sFlag is true and the refresh
            // is skipped. onActivityResult has already drawn the filtered data.
            if (!DashboardFragment.sFlag) {
                // Only the first resume that finds the fragment visible fetches. Later resumes do
                // nothing.
                if (!hasPendingRefresh) {
                    refreshOnResume();
                }
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // The view is only inflated here; views are bound and listeners are set in onViewCreated.
        View v = inflater.inflate(R.layout.chart_not_complied, container, false);
        return v;

    }

    public class ChartPopupDialog extends Dialog {
        public Activity activity;

        public ChartPopupDialog(Activity a) {
            super(a);
            this.activity = a;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The title must be removed before setContentView, because window features cannot be
            // requested after the content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.popup_layout);
            ImageView downLoadChart, mFullScreen;
            downLoadChart = findViewById(R.id.saveChart);
            mFullScreen = findViewById(R.id.chart_fullscreen);
            downLoadChart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Saving uses the print dialog with the current WebView and then closes the
                    // popup.
                    saveChartImage();
                    dismiss();
                }
            });
            mFullScreen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ChartFullScreenActivity.class);
                    // Passes the last chart call to the full-screen activity, with every "mfalse"
                    // in it replaced by "true".
                    intent.putExtra("jsUrl", chartUrl.replace("mfalse", "true"));
                    intent.putExtra("chartType", getResources().getString(R.string.download_task_distribution_chart));
                    startActivity(intent);
                    dismiss();
                }
            });
        }


    }

}
