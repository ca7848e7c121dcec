/*
 * Shows overdue compliance counts, split into four age buckets (0–30, 31–60, 61–90 and above 90
 * days), as a chart drawn inside a WebView. onViewCreated collects the country and domain ids for
 * the current entity or entities and builds the request parameters once. requestChartData posts
 * those parameters encrypted. handleResponse decrypts the reply, replaces the cached bucket row in
 * the local database and builds the header, and updateChartView reads the row back and reloads the
 * chart page. When the page finishes loading, OverdueChartWebClient joins the chart JSON, filter,
 * header, generated-on and data-flag arrays into one call URL and loads it into the page. Fetching
 * is gated by visibleToUser, activityVisible, shouldUpdate and DashboardFragment.sFlag, while
 * time-zone picks and FilterActivity results only change labels and redraw.
 */
package app.chart;

import app.lists.StringArrayAdapter;
import app.approval.ui.DashboardFragment;
import app.data.ComplianceRepository;
import app.data.DatabaseCleaner;
import app.data.DatabaseHelper;
import app.data.DatabaseWriter;
import app.data.EncryptionHelper;
import app.data.NetworkUtil;
import app.request.ObsanexHelper;
import app.request.ComplianceState;
import app.request.KeyComparator;
import app.request.RequestFactory;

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

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.aparajitha.obsanex.R;
import com.obsanex.LoginActivity;
import com.obsanex.activities.ChartFullScreenActivity;
import com.obsanex.activities.ClientMainPage;
import com.obsanex.activities.filter.FilterActivity;
import com.obsanex.controllers.AppController;
import com.obsanex.services.NativeUtility;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import analytics.AnalyticsTracker;
import toast.ToastUtil;
import app.model.CountryDomain;
import charts.NonComplianceChart;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import network.JsonRequest;

/**
 * JavaScript is enabled on the chart WebView in initViews, which is why the lint warning is
 * suppressed. The chart is drawn by loading script-bearing URLs into an HTML page rather than by
 * native views.
 */
@SuppressLint("SetJavaScriptEnabled")
public class OverdueChartFragment extends Fragment {

    private final String logTag = EscalationChartFragment.class.getSimpleName();
    public ProgressDialog progressDialog;
    WebView chartView;
    TextView timeZoneText;
    EncryptionHelper apiHelper;
    FloatingActionButton filterButton;
    JSONArray chartData, chartHeader;
    public ComplianceRepository lookupDao;
    /**
     * currentDateLabel starts empty and only changes when a successful chart response carries a
     * non-null current date. Until then, the header built in handleResponse gets an empty date.
     */
    String timeZoneName, generatedLabel, currentDateLabel = "";
    public DatabaseWriter overdueStore;
    private DatabaseHelper database;
    private JSONArray requestParams, filterTypeArray, generatedOnArray;
    /**
     * useUtc becomes true only on tablet layouts. It is passed as the last argument of the chart
     * call built in onPageFinished.
     */
    private boolean loadPending = true, useUtc = false;
    /**
     * chartURL keeps the last chart call loaded into the WebView so that the full-screen popup can
     * reuse it. selectedTimeZone is set by requestMasterFilters and read later by updateResponse
     * to label the generated-on text.
     */
    String chartURL = "", selectedTimeZone;
    private List<NonComplianceChart> overdueList;
    /**
     * The US symbols make the decimal separator a dot, so formatted values parse back with
     * Double.valueOf or parseDouble in any device locale. The "#.00" pattern gives two decimals
     * without a leading zero, for example 37.5 becomes "37.50" and 0.5 becomes ".50".
     */
    DecimalFormat deciamlFormat = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
    private TextView chartMsg, groupName;
    private ImageView chartMenu;
    private CardView cardView;
    public DatabaseCleaner cacheHelper;
    private ArrayList<Integer> currentEntityIds;
    private ArrayList<Integer> countryIds;
    private ArrayList<Integer> domainIds, filterIds;
    /**
     * The field is static, so every instance shares it. onViewCreated replaces it with a fresh
     * list, and handleResponse reads whatever list was built last.
     */
    public static ArrayList<HashMap<String, String>> notCompliedCountryDomain = new ArrayList<>();
    /**
     * These are boxed Booleans, and setUserVisibleHint and onResume unbox them. The constructor
     * therefore sets them to false, because a null value would throw during unboxing.
     */
    private Boolean visibleToUser, activityVisible, shouldUpdate;
    AutoCompleteTextView timeZoneName_searchView;
    private String filterType = "", filterName = "";
    private RequestFactory factory = RequestFactory.getInstance();

    /**
     * setUserVisibleHint can run before any view exists, so the flags and the entity id list are
     * set up here rather than in onViewCreated.
     */
    public OverdueChartFragment() {// Required empty public constructor
        currentEntityIds = new ArrayList<>();
        activityVisible = visibleToUser = shouldUpdate = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chart_not_complied, container, false);
    }

    /**
     * chartData becomes a one-element array here and an empty array in hideChart. onPageFinished
     * passes it as the second-to-last argument of the chart call, so it tells the page which state
     * was chosen.
     */
    private void showChart() {
        chartData = new JSONArray();
        chartData.put(1);
        timeZoneText.setVisibility(View.GONE);
        chartMsg.setVisibility(View.GONE);
        chartView.setVisibility(View.VISIBLE);
        chartMenu.setVisibility(View.VISIBLE);
    }

    /**
     * The WebView stays visible so the chart page still loads, now with an empty data flag. Hiding
     * chartMenu makes the save and full-screen popup unreachable when there is nothing to plot.
     */
    private void hideChart() {
        chartData = new JSONArray();
        chartView.setVisibility(View.VISIBLE);
        chartMenu.setVisibility(View.GONE);
    }

    /**
     * Shared error path for both requests. After a one-second delay, the error goes to
     * handleError, but only if the fragment is still attached, because handleError needs
     * getActivity and getString. The request itself is not sent again.
     */
    private void retry(final VolleyError error) {
        new Handler().postDelayed(() -> { if (isAdded()) handleError(error); }, 1000L);
    }

    // show the progress dialog
    private void showProgress() {
        // Checking isShowing first keeps repeated calls from stacking show requests. Any exception
        // from showing the dialog is printed and the caller goes on.
        try {
            if (!(progressDialog.isShowing())) {
                progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // dismiss the progress dialog
    private void hideProgress() {
        // Dismiss is attempted only while the dialog is showing, so calling this from several
        // response paths is harmless.
        if (progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The count is scaled by 100 before dividing, and the division is done in double. For example,
     * getPercentage(3, 8) = 300 / 8.0 = 37.5. buildChartJson calls it only after some bucket is
     * positive, so the divisor total is at least 1 there.
     */
    private double getPercentage(int divident, int divisor) {
        return (double) (Math.round(divident * 100)) / divisor;
    }

    private Response.ErrorListener createErrorListener() {
        // The same listener instance type serves both the chart request and the time-zone request,
        // so both failures go through the same one-second delay and handleError.
        return this::retry;
    }

    // Handling chart data response.
    @SuppressLint("LongLogTag")
    private Response.Listener<JsonRequest.ApiResponse> handleResponse() {
        // The reply body is decrypted into a JSON array: element 0 is a status string and element
        // 1 is the payload object. On success, filterType is reset to the group name and
        // filterName is cleared, so the next onPageFinished shows the default filter label rather
        // than a previous FilterActivity choice. JSON and null-pointer failures are printed and
        // the reply is dropped; the progress dialog has already been hidden by then.
        return response -> {
            hideProgress();
            String responseBody = response.body;
            JSONArray jsonResponse;
            try {
                filterType = ObsanexHelper.getGname(getActivity());
                filterName = "";
                jsonResponse = new JSONArray(apiHelper.decryptWithDdKey(responseBody));
                DatabaseHelper db = new DatabaseHelper(getActivity());
                String status = jsonResponse.getString(0);
                if (status.equals(getString(R.string.not_complied_success))) {
                    JSONObject jsonObject;
                    // The cached chart table is cleared before the new row is inserted. This
                    // leaves a single row, and updateChartView reads index 0.
                    cacheHelper.clearNonComplianceStatusChart(db);
                    jsonObject = jsonResponse.getJSONObject(1);
                    // A missing or null current date leaves currentDateLabel and the generated-on
                    // text as they were. The header is then built with the previous label.
                    if (!jsonObject.isNull(getString(R.string.label_current_date))) {
                        currentDateLabel = getString(R.string.date_time) + jsonObject.getString(getString(R.string.label_current_date)) + " (UTC)";
                        generatedOnArray = new JSONArray();
                        String generatedOn = getString(R.string.generated_on) + jsonObject.getString(getString(R.string.label_current_date)) + " (UTC)";
                        timeZoneText.setText(getString(R.string.generated_on) + jsonObject.getString(getString(R.string.label_current_date)) + " (UTC)");
                        generatedOnArray.put(generatedOn);
                    }
                    int count_0_30 = jsonObject.getInt(getString(R.string.count_0_30));
                    int count_31_60 = jsonObject.getInt(getString(R.string.count_31_60));
                    int count_61_90 = jsonObject.getInt(getString(R.string.count_61_90));
                    int count_above90_label = jsonObject.getInt(getString(R.string.count_above_90));
                    // The four bucket counts are stored as one row. updateChartView and
                    // buildChartJson read them back through getBelowThirty, getBelowSixty,
                    // getBelowNinety and getAboveNinety.
                    NonComplianceChart nonComplianceChart = new NonComplianceChart(0, count_0_30, count_31_60, count_61_90, count_above90_label);
                    overdueStore.insertNonComplianceStatusChart(db, nonComplianceChart);
                    // onViewCreated can add the same country and domain map more than once.
                    // HashMap equality compares contents, so the LinkedHashSet drops those copies
                    // while keeping their first-seen order.
                    Set<HashMap<String, String>> uniqueNotCompliedCountryDomain = new LinkedHashSet<>();
                    uniqueNotCompliedCountryDomain.addAll(notCompliedCountryDomain);
                    constructCountryDomainStrings(new ArrayList<>(uniqueNotCompliedCountryDomain), currentDateLabel);
                    updateChartView();// display chart after database entry
                } else if (status.equals(getString(R.string.invalid_session))) {
                    AppController.getInstance().clearAppData();
                    ObsanexHelper.logout(getActivity());
                    ToastUtil.showToast(getActivity(), getString(R.string.session_expired), Toast.LENGTH_SHORT, 3);
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    getActivity().finish();
                }
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }
        };
    }

    /**
     * Views must be looked up before applyChartTheme, which tints chartView, cardView and
     * filterButton. The progress dialog is created here, before any request can call showProgress
     * or hideProgress. JavaScript has to be enabled because the chart is filled by URLs loaded
     * from onPageFinished.
     */
    private void initViews(View view) {
        chartData = new JSONArray();
        apiHelper = new EncryptionHelper(getActivity());
        if (ObsanexHelper.getInstance().isTabletLayout(getActivity())) {
            useUtc = true;
        }
        chartMsg = view.findViewById(R.id.chart_msg);
        filterButton = view.findViewById(R.id.filter);
        chartView = view.findViewById(R.id.chart);
        groupName = view.findViewById(R.id.groupName);
        chartMenu = view.findViewById(R.id.chart_menu);
        cardView = view.findViewById(R.id.cardView);
        timeZoneText = view.findViewById(R.id.timeZoneView);
        groupName.setText(ObsanexHelper.getGname(getActivity()) + "");
        setHasOptionsMenu(true);
        applyChartTheme();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        chartView.setWebChromeClient(new WebChromeClient());
        chartView.setWebViewClient(new OverdueChartWebClient());
        chartView.getSettings().setJavaScriptEnabled(true);
        chartView.setLayerType(View.LAYER_TYPE_NONE, null);
        timeZoneName_searchView = view.findViewById(R.id.timeZones);
        // Typed time-zone text passes through the shared non-printable filter before suggestions
        // are matched against it.
        timeZoneName_searchView.setFilters(new InputFilter[]{ObsanexHelper.nonPrintableFilter});
        generatedOnArray = new JSONArray();
        // The adapter is attached only when the stored time-zone list parses to at least one name.
        // With a threshold of 1, suggestions start after the first typed character.
        if (loadTimeZoneNames().size() > 0) {
            StringArrayAdapter adapter = new StringArrayAdapter(getActivity(), R.layout.custom_search_items, loadTimeZoneNames());
            timeZoneName_searchView.setAdapter(adapter);
            timeZoneName_searchView.setThreshold(1);
            timeZoneName_searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The chosen name is read from the row view's textView and sent to
                    // requestMasterFilters. That request fetches the generated-on time for the
                    // zone but does not fetch the chart counts again.
                    ObsanexHelper.hideKeyboard(getActivity());
                    TextView timeZone = view.findViewById(R.id.textView);
                    String selectedTimeZoneName = timeZone.getText().toString();
                    requestMasterFilters(selectedTimeZoneName);
                }
            });
        }
    }

    /**
     * A null networkResponse means no HTTP reply arrived, for example a timeout or no connection,
     * and produces the generic failure toast. A 401 status clears app data, logs out and finishes
     * the activity. Other statuses lead to the failure toast while loadPending is true, which is
     * its starting value.
     */
    private void handleError(VolleyError error) {
        hideProgress();
        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse == null) {
            ToastUtil.showToast(getActivity(), getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
        } else {
            // unauthorized: the session has expired
            if (networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                AppController.getInstance().clearAppData();
                ObsanexHelper.logout(getActivity());
                ToastUtil.showToast(getActivity(), getString(R.string.session_expired), Toast.LENGTH_SHORT, 3);
                getActivity().finish();
            } else if (!loadPending) {
                loadPending = false;
            } else {
                ToastUtil.showToast(getActivity(), getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
            }
        }
    }

    @SuppressLint("LongLogTag")
    private Response.Listener<JsonRequest.ApiResponse> updateResponse() {
        // On a time-zone success status, the label becomes "generated on" plus the returned time,
        // followed by the chosen zone in parentheses. The label replaces generatedOnArray and the
        // page is reloaded, so onPageFinished sends the new label with the cached counts. Any
        // other status shows a no-records toast and leaves the chart unchanged.
        return response -> {
            hideProgress();
            String responseBody = response.body;
            JSONArray jsonResponse;
            try {
                jsonResponse = new JSONArray(apiHelper.decryptWithDdKey(responseBody));
                String status = jsonResponse.getString(0);
                JSONObject timeZone;
                if (status.equals(getString(R.string.timezone_success))) {
                    timeZone = jsonResponse.getJSONObject(1);
                    timeZoneName = timeZone.getString(getString(R.string.tz_name));
                    generatedLabel = getString(R.string.generated_on) + timeZoneName + "(" + selectedTimeZone + ")";
                    timeZoneText.setText(getString(R.string.generated_on) + timeZoneName + "(" + selectedTimeZone + ")");
                    generatedOnArray = new JSONArray();
                    generatedOnArray.put(generatedLabel);
                    loadChartPage();
                } else {
                    ToastUtil.showToast(getActivity(), getString(R.string.no_records_found), Toast.LENGTH_LONG, 3);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        };
    }

    /**
     * Saving uses the shared print dialog on the chart WebView. The permission callback and the
     * popup's save icon both lead here.
     */
    private void downloadChart() {
        ObsanexHelper.getInstance().showPrintDialog(getString(R.string.download_overdue_chart), chartView, getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ic_refresh, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The share item calls shareChart, which fetches the chart again when online or redraws
        // from the cache when offline. The default handling still runs after that.
        if (item.getItemId() == R.id.menu_item_share) {
            shareChart();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.menu_item_share).setVisible(true);
    }

    /**
     * App theme indexes 0 to 3 each pick a chart background color and a filter-button tint. Any
     * other value leaves the layout defaults in place.
     */
    private void applyChartTheme() {
        // Applying styles based on theme selected....
        switch (ObsanexHelper.getInstance().getAppTheme(getActivity())) {
            case 1:
                chartView.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_2));
                cardView.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_2));
                filterButton.setBackgroundTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.colorAccentThemeTwo)));
                break;
            case 2:
                chartView.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_3));
                cardView.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_3));
                filterButton.setBackgroundTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.colorAccentThemeThree)));
                break;
            case 3:
                chartView.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_4));
                cardView.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_4));
                filterButton.setBackgroundTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.colorPrimaryDarkThemeFour)));
                break;
            case 0:
                chartView.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_1));
                cardView.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_1));
                filterButton.setBackgroundTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.colorAccentThemeOne)));
                break;
            default:
                break;
        }
    }

    /**
     * Drawing happens only when both flags are true. The first visible moment fetches through
     * refreshChartData, which sets shouldUpdate, so later visits redraw from the cached row.
     * Clearing DashboardFragment.sFlag here undoes the block that onActivityResult sets after
     * filtering.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        visibleToUser = isVisibleToUser;
        DashboardFragment.sFlag = false;
        if (activityVisible && visibleToUser) {
            if (!shouldUpdate) {
                refreshChartData();
            } else {
                updateChartView();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If the permission is granted, the download continues. If it is refused on API 23 or
        // later without a rationale to show, the refusal is treated as permanent and a different
        // message is shown. Any other refusal shows the plain denial toast and hides the progress
        // dialog.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            downloadChart();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions.length > 0 && !shouldShowRequestPermissionRationale(permissions[0])) {
            ToastUtil.showToast(getActivity(), getString(R.string.permanantly_disabled_storage_permission), Toast.LENGTH_SHORT, 4);
        } else {
            ToastUtil.showToast(getActivity(), getString(R.string.permission_denied), Toast.LENGTH_SHORT, 3);
            hideProgress();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // activityVisible is set before the check so that a fragment already marked visible
        // fetches on resume. The fetch is skipped after filtering (sFlag) and once shouldUpdate is
        // set, so onResume starts at most one fetch per instance.
        activityVisible = true;
        if (visibleToUser && activityVisible) {
            if (!DashboardFragment.sFlag && !shouldUpdate)
                refreshChartData();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews must run first because everything below uses its views and apiHelper. The
        // singletons fetched next are used by the response handlers and updateChartView.
        initViews(view);
        chartView.setWebViewClient(new OverdueChartWebClient());
        database = DatabaseHelper.getInstance(getActivity());
        factory = RequestFactory.getInstance();// creating object for JSONObject creations
        overdueStore = DatabaseWriter.getInstance();// creating object for data insertion.
        lookupDao = ComplianceRepository.getInstance();// creating object for data retrieval.
        cacheHelper = DatabaseCleaner.getInstance();// creating object for clearing cache.
        // currentEntityIds lives as long as the fragment instance, so the check keeps a recreated
        // view from adding the current entity twice.
        if (!currentEntityIds.contains(ClientMainPage.currentEntityId)) {
            currentEntityIds.add(ClientMainPage.currentEntityId);
        }
        // With multiple entities, ids come from all stored domains and from the countries of every
        // id in ClientMainPage.entityIds. Otherwise they come from currentEntityIds.get(0). That
        // list only grows, so index 0 is the first entity this instance recorded.
        if (ObsanexHelper.getInstance().isMultipleEntity(getActivity())) {
            domainIds = database.complianceRepository.getDomainIds(database);
            countryIds = getCountryIds();
        } else {
            domainIds = database.complianceRepository.getDomainIdsByLegalEntity(database,currentEntityIds.get(0));
            countryIds = database.complianceRepository.getCountryIdsByLegalEntity(database,currentEntityIds.get(0));
        }

        // filterIds refers to the same list object as countryIds, not a copy, so the request is
        // built with identical country and filter ids.
        filterIds = countryIds;

        if (countryIds.size() > 0) {
            try {
                notCompliedCountryDomain = new ArrayList<>();
                // Builds country and domain pairs from each country's stored domains. For example,
                // if country 5 has domains 7 and 9 and domainIds is [7], only the pair with c_id 5
                // and d_id 7 is kept. An index error stops the loop and keeps the pairs gathered
                // so far.
                for (int countryIndex = 0; countryIndex < countryIds.size(); countryIndex++) {
                    ArrayList<CountryDomain> countryDomains = database.complianceRepository.getDomainsByCountry(database, countryIds.get(countryIndex));
                    if (countryDomains.size() > 0) {
                        for (int domainIndex = 0; domainIndex < countryDomains.size(); domainIndex++) {
                            HashMap<String, String> map = new HashMap<>();
                            // A pair is kept only when its domain id appears in domainIds. Each
                            // match adds the map again, and duplicates are removed later through a
                            // LinkedHashSet.
                            for (int domainId : domainIds) {
                                if (countryDomains.get(domainIndex).getDomainId() == domainId) {
                                    map.put(getString(R.string.c_id), "" + countryDomains.get(domainIndex).getCountryId());
                                    map.put(getString(R.string.d_id), "" + countryDomains.get(domainIndex).getDomainId());
                                    notCompliedCountryDomain.add(map);
                                }
                            }
                        }
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        String entityLabel;
        ArrayList<Integer> entityIds;
        // Both branches use the Group label. Only the entity id list differs: all entities from
        // ClientMainPage, or this fragment's own list.
        if (ObsanexHelper.getInstance().isMultipleEntity(getActivity())) {
            entityLabel = getString(R.string.label_type_Group);
            entityIds = ClientMainPage.entityIds;
        } else {
            entityLabel = getString(R.string.label_type_Group);
            entityIds = currentEntityIds;
        }
        // requestParams is built once per view creation. Later fetches from refreshChartData or
        // shareChart reuse it, so filters applied through FilterActivity do not change what the
        // chart request sends.
        requestParams = factory.buildNotCompliedChartRequest(ClientMainPage.currentActivity, entityLabel, entityIds, countryIds, domainIds, filterIds, "", "", notCompliedCountryDomain, database, apiHelper);
        // ComplianceState.attempt is set before launching FilterActivity.
        // ComplianceState.maxRetries serves as the request code that onActivityResult checks for.
        filterButton.setOnClickListener(v -> {
            AnalyticsTracker.getInstance().trackClick(filterButton);
            Intent intent = new Intent(getActivity(), FilterActivity.class);
            ComplianceState.attempt = 2;
            startActivityForResult(intent, ComplianceState.maxRetries);
        });
        chartMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OverdueChartPopup chartPopup = new OverdueChartPopup(getActivity());
                chartPopup.show();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * The time-zone box is cleared first. When online, new counts are fetched; when offline, the
     * chart is redrawn from the cached database row.
     */
    private void shareChart() {
        timeZoneName_searchView.setText("");
        if (NetworkUtil.isOnline(getContext())) {
            requestChartData();
        } else {
            updateChartView();
        }
    }

    private void loadChartPage() {
        // Each draw reloads the whole HTML page. The data is filled in afterwards by
        // OverdueChartWebClient.onPageFinished.
        chartView.loadUrl(getString(R.string.chart_html));
    }

    /**
     * If the cached row has any nonzero bucket, the chart state is shown; if all buckets are zero
     * or no row exists, the empty state is used. loadUrl returns before the page finishes, so
     * chartData is already set when onPageFinished reads it, whichever order the calls come in.
     */
    public void updateChartView() {
        overdueList = database.complianceRepository.getNonComplianceStatusChart(database);
        if (overdueList.size() > 0) {
            int count_0_30 = overdueList.get(0).getBelowThirty();
            int count_31_60 = overdueList.get(0).getBelowSixty();
            int count_61_90 = overdueList.get(0).getBelowNinety();
            int count_above90 = overdueList.get(0).getAboveNinety();
            if (count_0_30 != 0 || count_31_60 != 0 || count_61_90 != 0 || count_above90 != 0) {
                showChart();
                loadChartPage();
            } else {
                loadChartPage();
                hideChart();
            }
        } else {
            loadChartPage();
            hideChart();
        }
    }

    private void refreshChartData() {
        // shouldUpdate is set even when offline. From then on, setUserVisibleHint redraws from the
        // cache instead of fetching.
        timeZoneName_searchView.setText("");
        if (NetworkUtil.isOnline(getContext())) {
            requestChartData();
        } else {
            updateChartView();
        }
        shouldUpdate = true;
    }

    // Sending POST to server for fetching chart data
    public void requestChartData() {
        // The request uses form code 34 for the caller-name header and sends requestParams
        // encrypted. The reply goes to handleResponse, and failures go through
        // createErrorListener. The dialog shown here is hidden by whichever of the two runs.
        showProgress();
        String formApiName = ObsanexHelper.getInstance().getFormUrl(getActivity(), 34);
        String requestBody = apiHelper.encryptWithEeKey(requestParams.toString());
        JsonRequest req = new JsonRequest(Request.Method.POST, NativeUtility.getClientHost() + getString(R.string.client_dashboard), handleResponse(),
                createErrorListener()) {
            @Override
            public byte[] getBody() {
                try {
                    // The encrypted string is sent as bytes in the platform default charset. A
                    // null body sends no content.
                    return requestBody == null ? null : requestBody.getBytes();
                } catch (Exception e) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put(getString(R.string.user_agent), getString(R.string.obsanex_android));
                params.put(getString(R.string.caller_name), formApiName);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(req);
    }

    // Sending POST to server for fetching time zone
    public void requestMasterFilters(String time_zone) {
        // The zone is stored before sending so that updateResponse can show it in the generated-on
        // label. The request uses form code 0 and a body built by buildDateTimeByZoneRequest, and
        // the reply goes to updateResponse.
        this.selectedTimeZone = time_zone;
        showProgress();
        String formApiName = ObsanexHelper.getInstance().getFormUrl(getActivity(), 0);
        String requestBody = apiHelper.encryptWithEeKey(RequestFactory.getInstance().buildDateTimeByZoneRequest(getActivity(), time_zone).toString());
        JsonRequest req = new JsonRequest(Request.Method.POST, NativeUtility.getClientHost() + getString(R.string.client_master_filters), updateResponse(),
                createErrorListener()) {
            @Override
            public byte[] getBody() {
                try {
                    return requestBody == null ? null : requestBody.getBytes();
                } catch (Exception e) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put(getString(R.string.user_agent), getString(R.string.obsanex_android));
                params.put(getString(R.string.caller_name), formApiName);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(req);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with no Intent is ignored. Otherwise sFlag keeps onResume from fetching again.
        // The filter type and name are used by the next onPageFinished, and the returned country
        // and domain pairs are de-duplicated and turned into the header. Counts are not fetched
        // again: updateChartView redraws from the cached row.
        if (requestCode == ComplianceState.maxRetries && null != data) {
            DashboardFragment.sFlag = true;// keeps onResume from reloading the chart after filtering
            filterType = data.getStringExtra(getString(R.string.label_filter_type));
            filterName = data.getStringExtra(getString(R.string.lable_FilterName));
            ArrayList<HashMap<String, String>> filteredNotCompliedCountryDomain = (ArrayList<HashMap<String, String>>) data.getSerializableExtra(getString(R.string.label_countryDomains));
            Set<HashMap<String, String>> uniqueNotCompliedCountryDomain = new LinkedHashSet<>();
            uniqueNotCompliedCountryDomain.addAll(filteredNotCompliedCountryDomain);
            String currentDateTime = data.getExtras().getString(getString(R.string.label_current_date));
            constructCountryDomainStrings(new ArrayList<>(uniqueNotCompliedCountryDomain), currentDateTime);
            updateChartView();
        }
    }

    /**
     * Popup opened from chartMenu, offering save and full-screen actions. Both actions dismiss the
     * popup after starting their work.
     */
    public class OverdueChartPopup extends Dialog {
        public Activity activity;

        public OverdueChartPopup(Activity activity) {
            super(activity);
            this.activity = activity;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.popup_layout);
            ImageView saveChart = findViewById(R.id.saveChart);
            ImageView chartFullScreen = findViewById(R.id.chart_fullscreen);
            saveChart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadChart();
                    dismiss();
                }
            });

            chartFullScreen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent chartScreenIntent = new Intent(getActivity(), ChartFullScreenActivity.class);
                    // The full-screen activity gets the last chart call, with each "mfalse"
                    // substring replaced by "true". If no page has finished loading yet, this is
                    // an empty string.
                    chartScreenIntent.putExtra("jsUrl", chartURL.replace("mfalse", "true"));
                    chartScreenIntent.putExtra("chartType", getString(R.string.download_overdue_chart));
                    startActivity(chartScreenIntent);
                    dismiss();
                }
            });
        }
    }

    /**
     * Runs after each chart page load. If a filter type is set but no filter name is, the group
     * name is used as the name. The URL is then built from the chart string resource followed by,
     * in order, the chart JSON, filter type, filter name, header, generated-on, data flag and
     * useUtc, and loaded into the page. A null chartHeader joins as the text null.
     */
    class OverdueChartWebClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            if (isAdded()) {
                try {
                    if ((TextUtils.isEmpty(filterName)) && !(filterType.equalsIgnoreCase(ObsanexHelper.getGname(getActivity())))) {
                        filterName = ObsanexHelper.getGname(getActivity());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    hideProgress();
                }
                filterTypeArray = new JSONArray();
                filterTypeArray.put(filterType);
                JSONArray filterNameArray = new JSONArray();
                filterNameArray.put(filterName);
                JSONArray js = buildChartJson();
                chartURL = getString(R.string.update_over_due_chart) + js + "," + filterTypeArray + "," + filterNameArray + ","
                        + chartHeader + "," + generatedOnArray + "," + chartData + "," + useUtc + ")";
                view.loadUrl(chartURL);
            }
        }
    }

    //Function to construct string from selected countries and domains and notCompliedCountryDomain
    private void constructCountryDomainStrings(ArrayList<HashMap<String, String>> notCompliedCountryDomain, String date) {
        Collections.sort(notCompliedCountryDomain, new KeyComparator(getString(R.string.c_id)));
        int firstCountryId = 0;
        String selectedGroups = "";//For Filter label
        for (HashMap<String, String> map : notCompliedCountryDomain) {
            if (firstCountryId == 0) {
                firstCountryId = Integer.parseInt(map.get(getString(R.string.c_id)));
                selectedGroups = getString(R.string.chart_label_country_domain) + "<b>" + database.complianceRepository.getCountryNameById(database, firstCountryId) + "</b>" + " - " +
                        database.complianceRepository.getDomainNameById(database, Integer.parseInt(map.get(getString(R.string.d_id))));
            } else if (firstCountryId == Integer.parseInt(map.get(getString(R.string.c_id)))) {
                selectedGroups = " " + selectedGroups + ", " + database.complianceRepository.getDomainNameById(database, Integer.parseInt(map.get(getString(R.string.d_id))));
            } else {
                firstCountryId = Integer.parseInt(map.get(getString(R.string.c_id)));
                selectedGroups = selectedGroups + " | " + "<b>" + database.complianceRepository.getCountryNameById(database, firstCountryId) + "</b>" + " - " +
                        database.complianceRepository.getDomainNameById(database, Integer.parseInt(map.get(getString(R.string.d_id))));
            }
        }
        // The header is always [date, groups]. An empty pair list gives an empty groups string.
        chartHeader = new JSONArray();
        chartHeader.put(date);
        chartHeader.put(selectedGroups);
    }

    //Creating JsonArray for Chart data
    public JSONArray buildChartJson() {
        JSONArray data = new JSONArray();
        JSONArray chartData = new JSONArray();
        JSONObject jObject0_30 = new JSONObject();
        JSONObject jObject31_60 = new JSONObject();
        JSONObject jObject_61_90 = new JSONObject();
        JSONObject jObject_above_90 = new JSONObject();
        int total = 0;
        double yAxis_31_60;
        double yAxis_11_30;
        double yAxis_0_10;
        double yAxis_61_90;
        try {
            for (int i = 0; i < overdueList.size(); i++) {
                int count_0_30 = overdueList.get(i).getBelowThirty();
                int count_31_60 = overdueList.get(i).getBelowSixty();
                int count_61_90 = overdueList.get(i).getBelowNinety();
                int count_above_90 = overdueList.get(i).getAboveNinety();
                total = count_0_30 + count_31_60 + count_61_90 + count_above_90;

                // Each bucket's percent is 100 minus the other three percentages, so any rounding
                // remainder falls on that bucket. For example, counts 1, 1, 1, 0 give 100 − 0 −
                // 33.33… − 33.33… = 33.33 for each of the three buckets, a sum of 99.99.
                if (count_0_30 > 0) {
                    yAxis_0_10 = Double.valueOf(deciamlFormat.format(100 - Double.parseDouble(String.valueOf(getPercentage
                            (count_above_90, total))) - Double.parseDouble(String.valueOf(getPercentage(count_31_60, total)))
                            - Double.parseDouble(String.valueOf(getPercentage(count_61_90, total)))));
                    jObject0_30.put("color", getString(R.string.color_0_30));
                    jObject0_30.put("legendIndex", 0);
                    jObject0_30.put("total", total);
                    jObject0_30.put("name", getString(R.string.days_0_30));
                    jObject0_30.put(getString(R.string.percent_chart), "" + yAxis_0_10);
                    jObject0_30.put(getString(R.string.y_chart), count_0_30);
                    jObject0_30.put(getString(R.string.visible_chart_option), true);
                    jObject0_30.put(getString(R.string.drilldown_custom_label), getString(R.string.days_0_30));
                    chartData.put(jObject0_30);
                }
                if (count_31_60 > 0) {
                    yAxis_11_30 = Double.valueOf(deciamlFormat.format(100 - Double.parseDouble(String.valueOf(getPercentage(count_61_90, total)))
                            - Double.parseDouble(String.valueOf(getPercentage(count_above_90, total))) -
                            Double.parseDouble(String.valueOf(getPercentage(count_0_30, total)))));
                    jObject31_60.put("color", getString(R.string.color_31_60));
                    jObject31_60.put("legendIndex", 1);
                    jObject31_60.put("name", getString(R.string.days_31_60));
                    jObject31_60.put("total", total);
                    jObject31_60.put(getString(R.string.percent_chart), "" + yAxis_11_30);
                    jObject31_60.put(getString(R.string.y_chart), count_31_60);
                    jObject31_60.put(getString(R.string.visible_chart_option), true);
                    jObject31_60.put(getString(R.string.drilldown_custom_label), getString(R.string.days_31_60));
                    chartData.put(jObject31_60);
                }
                if (count_61_90 > 0) {
                    yAxis_31_60 = Double.valueOf(deciamlFormat.format(100 - Double.parseDouble(String.valueOf(getPercentage(count_above_90, total)))
                            - Double.parseDouble(String.valueOf(getPercentage(count_31_60, total))) -
                            Double.parseDouble(String.valueOf(getPercentage(count_0_30, total)))));
                    jObject_61_90.put("color", getString(R.string.color_61_90));
                    jObject_61_90.put("legendIndex", 2);
                    jObject_61_90.put("total", total);
                    jObject_61_90.put("name", getString(R.string.days_61_90));
                    jObject_61_90.put(getString(R.string.percent_chart), "" + yAxis_31_60);
                    jObject_61_90.put(getString(R.string.y_chart), count_61_90);
                    jObject_61_90.put(getString(R.string.visible_chart_option), true);
                    jObject_61_90.put(getString(R.string.drilldown_custom_label), getString(R.string.days_61_90));
                    chartData.put(jObject_61_90);
                }
                // Unlike the other three buckets, this one formats each subtracted percentage to
                // two decimals before subtracting. With the same three-way split it gives 100 −
                // 33.33 − 33.33 − 33.33 = 0.01 if this bucket is the one counting 1.
                if (count_above_90 > 0) {
                    yAxis_61_90 = Double.valueOf(deciamlFormat.format(100 - Double.parseDouble(deciamlFormat.format(getPercentage(count_61_90, total)))
                            - Double.parseDouble(deciamlFormat.format(getPercentage(count_31_60, total))) - Double.parseDouble
                            (deciamlFormat.format(getPercentage(count_0_30, total)))));
                    jObject_above_90.put("color", getString(R.string.color_above_90));
                    jObject_above_90.put("legendIndex", 3);
                    jObject_above_90.put("total", total);
                    jObject_above_90.put("name", getString(R.string.days_above_90));
                    jObject_above_90.put(getString(R.string.percent_chart), "" + yAxis_61_90);
                    jObject_above_90.put(getString(R.string.y_chart), count_above_90);
                    jObject_above_90.put(getString(R.string.visible_chart_option), true);
                    jObject_above_90.put(getString(R.string.drilldown_custom_label), getString(R.string.days_above_90));
                    chartData.put(jObject_above_90);
                }
            }
            data.put(chartData);
            data.put(getString(R.string.over_due_compliance_title));
            data.put(total);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Reads the stored time-zone JSON list and collects each entry's tz_name. A parse failure is
     * printed and returns the names read so far, possibly none, which leaves the search box
     * without an adapter.
     */
    private List<String> loadTimeZoneNames() {
        List<String> listData = new ArrayList<>();
        try {
            JSONArray tzListArray = new JSONArray(ObsanexHelper.getTzList(getActivity()));
            if (tzListArray.length() > 0) {
                for (int k = 0; k < tzListArray.length(); k++) {
                    JSONObject tzNames = tzListArray.getJSONObject(k);
                    listData.add(tzNames.getString("tz_name"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return listData;
    }

    /**
     * Country ids come from ClientMainPage.entityIds when the app is in multi-entity mode, and
     * otherwise from this fragment's own entity list.
     */
    private ArrayList<Integer> getCountryIds() {
        ArrayList<Integer> countryIdList = new ArrayList<>();
        if (ObsanexHelper.getInstance().isMultipleEntity(getActivity())) {
            countryIdList = database.complianceRepository.getCountryIdsForLegalEntities(database, ClientMainPage.entityIds);
        } else {
            countryIdList = database.complianceRepository.getCountryIdsForLegalEntities(database, currentEntityIds);
        }
        return countryIdList;
    }

}
