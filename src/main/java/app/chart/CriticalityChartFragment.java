/*
 * Shows compliance counts split into three criticality levels (A, B and C) as a chart drawn by a
 * page in a WebView, for the current legal entity or for the whole group when several entities
 * apply. onViewCreated reads country and domain ids from the local database, builds the
 * country-domain pairs and the encrypted request payload, and the first time the fragment is both
 * started and visible, loadChartOnVisible either posts that payload or, offline, redraws from the
 * stored row. handleCriticalityResponse decrypts the reply, replaces the stored chart row and
 * builds the subtitles; refreshChart then reloads the base page, and
 * ChartPageClient.onPageFinished feeds it the data through a JavaScript URL. Choosing a time zone
 * or returning from the filter screen changes only the subtitles and redraws. Most state lives in
 * fields shared across these callbacks, so initViews must run before any request or redraw.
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

import analytics.AnalyticsTracker;
import toast.ToastUtil;
import app.approval.ui.DashboardFragment;
import app.data.ComplianceRepository;
import app.data.DatabaseCleaner;
import app.data.DatabaseHelper;
import app.data.DatabaseWriter;
import app.data.EncryptionHelper;
import app.data.NetworkUtil;
import app.model.CountryDomain;
import charts.CriticalityChart;
import network.JsonRequest;
import app.request.ComplianceState;
import app.request.ObsanexHelper;
import app.request.KeyComparator;
import app.request.RequestFactory;

import com.aparajitha.obsanex.R;
import com.obsanex.LoginActivity;
import com.obsanex.activities.ChartFullScreenActivity;
import com.obsanex.activities.ClientMainPage;
import com.obsanex.activities.filter.FilterActivity;
import com.obsanex.controllers.AppController;
import com.obsanex.services.NativeUtility;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CriticalityChartFragment extends Fragment {

    /**
     * Shows the "generated on" text; the same text also goes into dateSubtitles for the chart
     * page.
     */
    TextView generatedOnView;
    WebView chartView;
    private ImageView chartMenu;
    private TextView groupNameView;
    /**
     * Static, so every instance of this fragment shares it; onViewCreated replaces it with a new
     * list of maps, each holding a country id under the c_id key and a domain id under the d_id
     * key, as strings.
     */
    public static ArrayList<HashMap<String, String>> countryDomains = new ArrayList<>();
    /**
     * Set in onViewCreated to the very list object held by countryIds and sent as the filter id
     * list in the request payload.
     */
    private ArrayList<Integer> filterIds;
    private ArrayList<Integer> domainIds;
    private CardView chartCard;
    private ArrayList<Integer> countryIds;
    /**
     * Replaced by the same singleton in onViewCreated, which builds the request payload with it.
     */
    private RequestFactory payloadBuilder = RequestFactory.getInstance();
    /**
     * Holds the current legal entity id; onViewCreated adds it only if absent, and single-entity
     * mode reads its first element.
     */
    private ArrayList<Integer> currentEntityIds = new ArrayList<>();
    private final String logTag = CriticalityChartFragment.class.getSimpleName();
    /**
     * Read by handleError for HTTP errors other than 401: while true a failure toast is shown,
     * while false the error is dropped silently.
     */
    private boolean pendingRetry = true;
    /**
     * Sent to the page as the one-element filterTypes array; set to the group name by each
     * dashboard reply and to the chosen type by the filter screen.
     */
    private String filterType = "";
    /**
     * Header label for the chart; when empty, onPageFinished fills it with the group name unless
     * filterType already equals that name.
     */
    private String filterName = "";
    /**
     * Built with US symbols so the output always uses a dot as the decimal separator, which
     * Double.valueOf can parse back; for example 66.6666 formats as "66.67".
     */
    DecimalFormat percentFormat = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * An empty array tells the page there is no data; showChart sets it to [1].
     */
    JSONArray chartFlags;
    String timeZoneName;
    /**
     * The zone picked in the time zone box, stored by fetchMasterFilters and shown in brackets by
     * handleTimeZoneResponse.
     */
    String selectedTimeZone;
    String generatedOnText;
    JSONArray filterTypes;
    /**
     * Two elements once buildSubtitles has run: the date text and the country-domain HTML text;
     * null before that.
     */
    JSONArray chartSubtitles;
    /**
     * Holds at most one "generated on" string; replaced by both the dashboard reply and the time
     * zone reply.
     */
    private JSONArray dateSubtitles;
    /**
     * Filled by refreshChart from the database and read by buildChartData, so refreshChart must
     * run before the page finishes loading.
     */
    private List<CriticalityChart> criticalityRecords;
    private TextView chartMessage;
    FloatingActionButton filterButton;
    public DatabaseWriter criticalityStore;
    public ComplianceRepository countryStore;
    public DatabaseCleaner chartCache;
    private DatabaseHelper database;
    /**
     * Built once in onViewCreated; fetchDashboard encrypts it on every call, so the filter screen
     * never changes what is sent.
     */
    private JSONArray requestPayload;
    /**
     * resumed becomes true in onStart and visibleFlag follows setUserVisibleHint; both must be
     * true before the first load runs.
     */
    private Boolean resumed = false, visibleFlag = false;
    /**
     * Set once the first load has run; after that, becoming visible only redraws from the database
     * instead of fetching again.
     */
    private Boolean shareRequested = false;
    /**
     * The last JavaScript URL sent to the page, kept so the full-screen screen can replay it.
     */
    String chartUrl = "";
    EncryptionHelper jsonCodec;
    AutoCompleteTextView timeZoneInput;
    public ProgressDialog progressDialog;
    /**
     * Date text from the last dashboard reply, followed by " (UTC)"; it becomes the first subtitle
     * element.
     */
    String dateTimeText = "";
    /**
     * True only on tablet layouts; passed to the page as the last argument of the update call.
     */
    private boolean themeEnabled = false;

    public CriticalityChartFragment() {
    }

    /**
     * Run from the share menu item: clears the time zone box and either fetches fresh data or,
     * with no network, redraws the stored row.
     */
    private void shareChart() {
        timeZoneInput.setText("");
        if (NetworkUtil.isNetworkAvailable(getContext())) {
            fetchDashboard();
        } else {
            refreshChart();
        }
    }

    /**
     * Loads the base chart page; the data arrive only later, when ChartPageClient.onPageFinished
     * runs, so every redraw takes these two steps.
     */
    private void loadChartHtml() {
        String chartHtml = getResources().getString(R.string.chart_html);
        chartView.loadUrl(chartHtml);
    }

    /**
     * Sets the flag array to [1] before the page finishes loading, so the update call reports that
     * data exist, and shows the menu that offers save and full screen.
     */
    private void showChart() {
        chartFlags = new JSONArray();
        chartFlags.put(1);
        generatedOnView.setVisibility(View.GONE);
        chartMessage.setVisibility(View.GONE);
        chartView.setVisibility(View.VISIBLE);
        chartMenu.setVisibility(View.VISIBLE);
    }

    /**
     * Any exception from show is printed and swallowed, so a dialog that cannot be shown never
     * stops the request that follows.
     */
    private void showProgress() {
        try {
            if (!progressDialog.isShowing())
                progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the chart menu, so save and full screen cannot be opened while the page is told there
     * is no data.
     */
    private void showEmptyChart() {
        chartFlags = new JSONArray();
        chartView.setVisibility(View.VISIBLE);
        chartMenu.setVisibility(View.GONE);
    }

    /**
     * Does the same as shareChart and then marks the first load as done, which makes later calls
     * from setUserVisibleHint and onStart take the redraw-only path.
     */
    private void loadChartOnVisible() {
        timeZoneInput.setText("");
        if (NetworkUtil.isNetworkAvailable(getContext())) {
            fetchDashboard();
        } else {
            refreshChart();
        }
        shareRequested = true;
    }


    /**
     * Sends nothing again: it only runs handleError 1000 ms later, and skips it if the fragment
     * has been detached by then.
     */
    private void retryRequestLater(final VolleyError error) {
        new Handler().postDelayed(() -> {
            if (isAdded())
                handleError(error);
        }, 1000);
    }


    /**
     * Success listener for the dashboard request; Volley calls it with the raw encrypted reply.
     */
    @SuppressLint("LongLogTag")
    private Response.Listener<JsonRequest.ApiResponse> createSuccessListener() {
        return response -> handleCriticalityResponse(response);
    }

    /**
     * Shared by both requests, so a failure of either one ends in the same delayed handleError.
     */
    private Response.ErrorListener createErrorListener() {
        return error -> onRequestError(error);
    }

    /**
     * Success listener for the time zone request.
     */
    @SuppressLint("LongLogTag")
    private Response.Listener<JsonRequest.ApiResponse> createTimeZoneSuccessListener() {
        return response -> handleTimeZoneResponse(response);
    }


    /**
     * Sorts the list with KeyComparator on the c_id key so each country's pairs lie together, then
     * builds one HTML line: a bold country name followed by its domain names, with countries
     * separated by " | ". For pairs (1,10), (1,11), (2,20) the text grows from "label<b>C1</b> -
     * D10" to " label<b>C1</b> - D10, D11" and then to " label<b>C1</b> - D10, D11 | <b>C2</b> -
     * D20". An empty list gives an empty subtitle.
     */
    private void buildSubtitles(ArrayList<HashMap<String, String>> countryDomains, String todate) {
        String subtitle = "";
        int countryId = 0;
        Collections.sort(countryDomains, new KeyComparator(getResources().getString(R.string.c_id)));
        for (HashMap<String, String> countryDomain : countryDomains) {
            // A countryId of 0 marks the first pair; each later pair either continues the current
            // country or starts a new bold section.
            if (countryId == 0) {
                countryId = Integer.parseInt(countryDomain.get(getResources().getString(R.string.c_id)));
                String subTitles = getResources().getString(R.string.chart_label_country_domain) + "<b>" + database.repository.getCountryNameById(database, countryId) + "</b>";
                subtitle = subTitles + " - " + database.repository.getDomainNameById(database, Integer.parseInt(countryDomain.get(getResources().getString(R.string.d_id))));
            } else {
                if (countryId == Integer.parseInt(countryDomain.get(getResources().getString(R.string.c_id)))) {
                    subtitle = " " +subtitle + ", " + database.repository.getDomainNameById(database, Integer.parseInt(countryDomain.get(getResources().getString(R.string.d_id))));
                } else {
                    countryId = Integer.parseInt(countryDomain.get(getResources().getString(R.string.c_id)));
                    String appendTitles = subtitle + " | <b>" + database.repository.getCountryNameById(database, countryId) + "</b>";
                    subtitle = appendTitles + " - " + database.repository.getDomainNameById(database, Integer.parseInt(countryDomain.get(getResources().getString(R.string.d_id))));
                }
            }
        }
        // The page receives the subtitles as [todate, subtitle], in that order.
        chartSubtitles = new JSONArray();
        chartSubtitles.put(todate);
        chartSubtitles.put(subtitle);
    }

    /**
     * Hands the current WebView to the shared print dialog, so whatever the page shows is what
     * gets saved.
     */
    private void downloadChart() {
        ObsanexHelper.getInstance().showPrintDialog(getResources().getString(R.string.download_criticality_chart), chartView, getActivity());
    }

    /**
     * Pushes data into the page once it has loaded; the isAdded check stops resource lookups after
     * the fragment has been detached.
     */
    class ChartPageClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            if (isAdded()) {
                try {
                    if (TextUtils.isEmpty(filterName) && !filterType.equalsIgnoreCase(ObsanexHelper.getGname(getActivity()))) {
                        filterName = ObsanexHelper.getGname(getActivity());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    hideProgress();
                }
                // The filter type and header are each wrapped in a one-element array to match the
                // page's argument list.
                filterTypes = new JSONArray();
                filterTypes.put(filterType);
                JSONArray legalEntityHead = new JSONArray();
                legalEntityHead.put(filterName);
                // Calls the page's chart update function with the current data
                chartUrl = getResources().getString(R.string.update_criticality_chart) + buildChartData() + "," + filterTypes + "," + legalEntityHead + "," + chartSubtitles + "," + dateSubtitles + "," + chartFlags + "," + themeEnabled + ")";
                // Stored before loading, so the full-screen dialog replays the same call; an array
                // field that is still null is written into the URL as null.
                view.loadUrl(chartUrl);
            }
        }
    }

    /**
     * Theme values 0 to 3 pick the matching chart background and filter button tint; any other
     * value leaves the colours from the layout.
     */
    private void applyChartTheme() {
        switch (ObsanexHelper.getInstance().getAppTheme(getActivity())) {
            case 1:
                chartView.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_2));
                chartCard.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_2));
                filterButton.setBackgroundTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.colorAccentThemeTwo)));
                break;
            case 2:
                chartView.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_3));
                chartCard.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_3));
                filterButton.setBackgroundTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.colorAccentThemeThree)));
                break;
            case 3:
                chartView.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_4));
                chartCard.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_4));
                filterButton.setBackgroundTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.colorPrimaryDarkThemeFour)));
                break;
            case 0:
                chartView.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_1));
                chartCard.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_1));
                filterButton.setBackgroundTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.colorAccentThemeOne)));
        }
    }

    /**
     * In multi-entity mode the countries come from all entities in ClientMainPage.entityIds;
     * otherwise only from the current entity.
     */
    private ArrayList<Integer> getCountryIds() {
        if (ObsanexHelper.getInstance().isMultipleEntity(getActivity()))
            return database.repository.getCountryIdsForLegalEntities(database, ClientMainPage.entityIds);
        return database.repository.getCountryIdsForLegalEntities(database, currentEntityIds);
    }

    /**
     * Returns part as a percentage of total, e.g. part 1 and total 3 give 100 / 3 = 33.33…;
     * callers in buildChartData only call it when some count is above zero, so total is never 0
     * there.
     */
    private double percentOf(int part, int total) {
        return (double) Math.round(part * 100) / total;
    }

    /**
     * Dismisses only if the dialog is showing and prints any failure, so it can be called from
     * every response and error path.
     */
    private void hideProgress() {
        if (progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Must run before anything that uses jsonCodec, progressDialog or the views, since each of
     * them is created here.
     */
    private void initViews(View view) {
        chartFlags = new JSONArray();
        jsonCodec = new EncryptionHelper(getActivity());
        if (ObsanexHelper.getInstance().isTabletLayout(getActivity())) {
            themeEnabled = true;
        }
        chartMessage = view.findViewById(R.id.chart_msg);
        filterButton = view.findViewById(R.id.filter);
        chartView = view.findViewById(R.id.chart);
        groupNameView = view.findViewById(R.id.groupName);
        chartMenu = view.findViewById(R.id.chart_menu);
        chartCard = view.findViewById(R.id.cardView);
        generatedOnView = view.findViewById(R.id.timeZoneView);
        // The group name from the helper labels the card; the empty-string prefix turns a null
        // into "null" instead of throwing.
        groupNameView.setText("" + ObsanexHelper.getGname(getActivity()));
        setHasOptionsMenu(true);
        applyChartTheme();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        // JavaScript must be enabled, because the chart is drawn and updated by calling a function
        // inside the page.
        chartView.setWebChromeClient(new WebChromeClient());
        chartView.setWebViewClient(new ChartPageClient());
        chartView.getSettings().setJavaScriptEnabled(true);
        chartView.setLayerType(View.LAYER_TYPE_NONE, null);
        timeZoneInput = view.findViewById(R.id.timeZones);
        timeZoneInput.setFilters(new InputFilter[]{ObsanexHelper.nonPrintableFilter});
        dateSubtitles = new JSONArray();
        // The adapter is attached only when the stored time zone list has entries; with none,
        // typing in the box suggests nothing.
        if (loadTimeZones().size() > 0) {
            final StringArrayAdapter timeZoneAdapter = new StringArrayAdapter(getActivity(), R.layout.custom_search_items, loadTimeZones());
            timeZoneInput.setAdapter(timeZoneAdapter);
            // A threshold of 1 shows suggestions after the first typed character.
            timeZoneInput.setThreshold(1);
            timeZoneInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ObsanexHelper.hideKeyboard(getActivity());
                    // The chosen zone is read from the row's text view, not from the adapter, and
                    // is then sent to fetchMasterFilters.
                    TextView textView = (TextView) view.findViewById(R.id.textView);
                    fetchMasterFilters(textView.getText().toString());
                }
            });
        }
    }

    /**
     * A null networkResponse means no HTTP reply came back and gets a generic failure toast; a 401
     * clears app data, logs out and closes the activity; other status codes depend on
     * pendingRetry.
     */
    private void handleError(VolleyError error) {
        hideProgress();
        if (error.networkResponse == null) {
            ToastUtil.show(getActivity(), getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
        } else {
            if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                AppController.getInstance().clearAppData();
                ObsanexHelper.logout(getActivity());
                ToastUtil.show(getActivity(), getString(R.string.session_expired), Toast.LENGTH_SHORT, 3);
                getActivity().finish();
            } else {
                if (!pendingRetry) {
                    pendingRetry = false;
                    return;
                }
                ToastUtil.show(getActivity(), getActivity().getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
            }
        }
    }

    /**
     * The decrypted reply is a JSON array: element 0 is a status string, and on success element 1
     * is an object holding the date and the status array. The header is reset first so
     * onPageFinished can rebuild it from the group name. With the fragment detached, resource
     * lookups fail, and the NullPointerException or JSONException is printed without a toast.
     */
    private void handleCriticalityResponse(JsonRequest.ApiResponse response) {
        hideProgress();
        String responseData;
        responseData = response.body;
        try {
            filterType = ObsanexHelper.getGname(getActivity());
            filterName = "";
            JSONArray serverResponse = new JSONArray(jsonCodec.decryptWithDdKey(responseData));
            DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
            if (serverResponse.getString(0).equals(getResources().getString(R.string.criticality_success))) {
                JSONObject objData = serverResponse.getJSONObject(1);
                JSONArray statusArray = objData.getJSONArray(getResources().getString(R.string.criticality_data));
                // The date is optional; without it the previous date text and "generated on"
                // subtitle stay.
                if (!objData.isNull(getResources().getString(R.string.label_current_date))) {
                    dateTimeText = getResources().getString(R.string.date_time) + objData.getString(getResources().getString(R.string.label_current_date)) + " (UTC)";
                    dateSubtitles = new JSONArray();
                    String gentedOn = getResources().getString(R.string.generated_on) + objData.getString(getResources().getString(R.string.label_current_date)) + " (UTC)";
                    generatedOnView.setText(getResources().getString(R.string.generated_on) + objData.getString(getResources().getString(R.string.label_current_date)) + " (UTC)");
                    dateSubtitles.put(gentedOn);
                }
                // Only the first entry of the status array is read. An empty array throws
                // JSONException, which is logged and reported, and the chart is not redrawn.
                int countA = statusArray.getJSONObject(0).getInt(getResources().getString(R.string.count_a));
                int countB = statusArray.getJSONObject(0).getInt(getResources().getString(R.string.count_b));
                int countC = statusArray.getJSONObject(0).getInt(getResources().getString(R.string.count_c));
                int year = statusArray.getJSONObject(0).getInt(getResources().getString(R.string.object_chart_year));
                CriticalityChart criticalityChart = new CriticalityChart(0, countA, countB, countC, year);
                // Clearing before inserting keeps a single stored row, which is the one
                // refreshChart reads at index 0.
                chartCache.clearCriticalityStatusChart(dbHelper);
                criticalityStore.insertCriticalityChart(dbHelper, criticalityChart);
                // The LinkedHashSet removes maps that have equal contents and keeps the first-seen
                // order before the subtitles are built.
                Set<HashMap<String, String>> set = new LinkedHashSet<>();
                set.addAll(countryDomains);
                buildSubtitles(new ArrayList<>(set), dateTimeText);
                refreshChart();
            } else if (serverResponse.getString(0).equals(getResources().getString(R.string.invalid_session))) {
                AppController.getInstance().clearAppData();
                ObsanexHelper.logout(getActivity());
                ToastUtil.show(getActivity(), getString(R.string.session_expired), Toast.LENGTH_SHORT, 3);
                startActivity(new Intent(getActivity(), LoginActivity.class));
                getActivity().finish();
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            if (isAdded())
                ToastUtil.show(getActivity(), getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
        }
    }

    /**
     * Every request failure goes through the 1000 ms delay in retryRequestLater.
     */
    private void onRequestError(VolleyError error) {
        retryRequestLater(error);
    }

    /**
     * On success the zone name from element 1 replaces the date subtitle and the page reloads; the
     * stored chart row is not re-read, so the counts stay as they were. A JSONException is only
     * printed.
     */
    private void handleTimeZoneResponse(JsonRequest.ApiResponse response) {
        hideProgress();
        String responseData = response.body;
        try {
            JSONArray serverResponse = new JSONArray(jsonCodec.decryptWithDdKey(responseData));
            if (serverResponse.getString(0).equals(getResources().getString(R.string.timezone_success))) {
                timeZoneName = serverResponse.getJSONObject(1).getString(getResources().getString(R.string.tz_name));
                // For example, a zone name of "N" and a selected zone of "Z" give the generated_on
                // text followed by "N(Z)".
                generatedOnText = getResources().getString(R.string.generated_on) + timeZoneName + "(" + selectedTimeZone + ")";
                generatedOnView.setText(getResources().getString(R.string.generated_on) + timeZoneName + "(" + selectedTimeZone + ")");
                dateSubtitles = new JSONArray();
                dateSubtitles.put(generatedOnText);
                loadChartHtml();
            } else {
                ToastUtil.show(getActivity(), getResources().getString(R.string.no_records_found), Toast.LENGTH_LONG, 3);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets ComplianceState.attempt to 6 and uses ComplianceState.maxRetries as the request code,
     * which onActivityResult checks to spot the filter result.
     */
    private void openFilter(View v) {
        AnalyticsTracker.getInstance().trackClick(filterButton);
        Intent filterScreen = new Intent(getActivity(), FilterActivity.class);
        ComplianceState.attempt = 6;
        startActivityForResult(filterScreen, ComplianceState.maxRetries);
    }

    /**
     * Collects the tz_name of each stored entry; if the JSON fails part way, the names read up to
     * that point are still returned.
     */
    private List<String> loadTimeZones() {
        List<String> tzId = new ArrayList<>();
        try {
            JSONArray tzList = new JSONArray(ObsanexHelper.getTzList(getActivity()));
            if (tzList.length() > 0) {
                for (int entry = 0; entry < tzList.length(); entry++)
                    tzId.add(tzList.getJSONObject(entry).getString("tz_name"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tzId;
    }

    /**
     * No stored rows, or all three counts at zero, take the empty path. In both paths the flag
     * array is set before onPageFinished can run, because the page loads asynchronously.
     */
    public void refreshChart() {
        criticalityRecords = database.repository.getCriticalityStatusChart(database);
        int countA = 0, countB = 0, countC = 0;
        if (criticalityRecords.size() > 0) {
            countA = criticalityRecords.get(0).getCountA();
            countB = criticalityRecords.get(0).getCountB();
            countC = criticalityRecords.get(0).getCountC();
        }
        if (countA != 0 || countB != 0 || countC != 0) {
            showChart();
            loadChartHtml();
        } else {
            loadChartHtml();
            showEmptyChart();
        }
    }

    /**
     * Only the share item is handled here; every selection is still passed to super and its result
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int option = item.getItemId();
        if (option == R.id.menu_item_share) {
            shareChart();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Forces the share item visible each time the menu is prepared.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.menu_item_share);
        item.setVisible(true);
    }

    /**
     * Clears DashboardFragment.sFlag on every visibility change. Once started and visible, the
     * first time does a full load and later times only redraw from the database.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        visibleFlag = isVisibleToUser;
        DashboardFragment.sFlag = false;
        if (resumed && visibleFlag) {
            if (!shareRequested)
                loadChartOnVisible();
            else
                refreshChart();
        }
    }

    /**
     * When denied, a rationale-worthy denial (or any denial below Android M) gets the plain
     * "permission denied" toast; otherwise the request cannot be shown again, and the toast says
     * storage permission is permanently disabled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            downloadChart();
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || permissions.length == 0 || shouldShowRequestPermissionRationale(permissions[0])) {
                ToastUtil.show(getActivity(), getResources().getString(R.string.permission_denied), Toast.LENGTH_SHORT, 3);
                hideProgress();
            } else {
                ToastUtil.show(getActivity(), getResources().getString(R.string.permanantly_disabled_storage_permission), Toast.LENGTH_SHORT, 4);
            }
        }
    }

    /**
     * Loads only when the fragment is visible, the first load has not run yet, and
     * DashboardFragment.sFlag is not set after a filter result.
     */
    @Override
    public void onStart() {
        super.onStart();
        resumed = true;
        if (visibleFlag && resumed && !DashboardFragment.sFlag && !shareRequested) {
            loadChartOnVisible();
        }
    }

    /**
     * initViews runs first, because the WebView, codec and dialog must exist before the database
     * lookups and the payload that follow.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        chartView.setWebViewClient(new ChartPageClient());
        database = DatabaseHelper.getInstance(getActivity());
        payloadBuilder = RequestFactory.getInstance();
        criticalityStore = DatabaseWriter.getInstance();
        countryStore = ComplianceRepository.getInstance();
        chartCache = DatabaseCleaner.getInstance();
        // currentEntityIds survives view recreation, so this check keeps the current entity from being
        // added twice.
        if (!currentEntityIds.contains(ClientMainPage.currentEntityId))
            currentEntityIds.add(ClientMainPage.currentEntityId);
        // Group mode takes every domain id and the countries of all entities; single mode limits
        // both to the first entity in currentEntityIds.
        if (ObsanexHelper.getInstance().isMultipleEntity(getActivity())) {
            domainIds = database.repository.getDomainIds(database);
            countryIds = getCountryIds();
        } else {
            domainIds = database.repository.getDomainIdsByLegalEntity(database, currentEntityIds.get(0));
            countryIds = database.repository.getCountryIdsByLegalEntity(database, currentEntityIds.get(0));
        }
        // filterIds is the same list object as countryIds, not a copy.
        filterIds = countryIds;
        if (countryIds.size() > 0) {
            try {
                countryDomains = new ArrayList<>();
                // For each country, each of its domains whose id is in domainIds adds one
                // c_id/d_id map; a domain id listed twice adds the same map twice, which the later
                // LinkedHashSet steps remove.
                for (int countryIndex = 0; countryIndex < countryIds.size(); countryIndex++) {
                    ArrayList<CountryDomain> countryDomain = database.repository.getDomainsByCountry(database, countryIds.get(countryIndex));
                    if (countryDomain.size() > 0) {
                        for (int itemIndex = 0; itemIndex < countryDomain.size(); itemIndex++) {
                            HashMap<String, String> map = new HashMap<>();
                            for (Integer domainId : domainIds) {
                                if (countryDomain.get(itemIndex).getDomainId() == domainId) {
                                    map.put(getResources().getString(R.string.c_id), "" + countryDomain.get(itemIndex).getCountryId());
                                    map.put(getResources().getString(R.string.d_id), "" + countryDomain.get(itemIndex).getDomainId());
                                    countryDomains.add(map);
                                }
                            }
                        }
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        // The payload carries the entity list that matches the mode, the country, domain and
        // filter ids, the country-domain pairs and the current year, and it is sent later by
        // fetchDashboard.
        requestPayload = payloadBuilder.buildCriticalityStatusChartRequest(ClientMainPage.currentActivity, (ObsanexHelper.getInstance().isMultipleEntity(getActivity()) ? getResources().getString(R.string.label_type_Group) : getResources().getString(R.string.label_type_Group)), (ObsanexHelper.getInstance().isMultipleEntity(getActivity()) ? ClientMainPage.entityIds : currentEntityIds), countryIds, domainIds, filterIds, "", "", countryDomains, database, jsonCodec, ObsanexHelper.getInstance().getCurrentYear(getContext()));
        filterButton.setOnClickListener(v -> openFilter(v));
        chartMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ChartPopupDialog(getActivity()).show();
            }
        });
    }

    /**
     * Posts the encrypted payload to the dashboard endpoint; needs requestPayload from
     * onViewCreated. The reply goes to handleCriticalityResponse, or after 1 s to handleError.
     */
    public void fetchDashboard() {
        showProgress();
        // Form 34's URL is not the request target; it is sent as the value of the caller-name
        // header.
        String url = ObsanexHelper.getInstance().getFormUrl(getActivity(), 34);
        final String data = jsonCodec.encryptWithEeKey(requestPayload.toString());
        JsonRequest request = new JsonRequest(Request.Method.POST, NativeUtility.getClientHost() + getString(R.string.client_dashboard), createSuccessListener(), createErrorListener()) {
            @Override
            public byte[] getBody() {
                try {
                    return data == null ? null : data.getBytes();
                } catch (Exception uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", data, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put(getResources().getString(R.string.user_agent), getResources().getString(R.string.obsanex_android));
                headers.put(getResources().getString(R.string.caller_name), url);
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Stores the zone before sending, because handleTimeZoneResponse reads it to build the
     * subtitle; the request carries only the encrypted date-time-by-zone payload.
     */
    public void fetchMasterFilters(String timeZone) {
        this.selectedTimeZone = timeZone;
        showProgress();
        // Form 0's URL is sent as the caller-name header, as in fetchDashboard.
        String url = ObsanexHelper.getInstance().getFormUrl(getActivity(), 0);
        final String data = jsonCodec.encryptWithEeKey(RequestFactory.getInstance().buildDateTimeByZoneRequest(getActivity(), timeZone).toString());
        JsonRequest request = new JsonRequest(Request.Method.POST, NativeUtility.getClientHost() + getString(R.string.client_master_filters), createTimeZoneSuccessListener(), createErrorListener()) {
            @Override
            public byte[] getBody() {
                try {
                    return data == null ? null : data.getBytes();
                } catch (Exception uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", data, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put(getResources().getString(R.string.user_agent), getResources().getString(R.string.obsanex_android));
                headers.put(getResources().getString(R.string.caller_name), url);
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Returns [series array, title, total, year] for the page, with one series object for each
     * level whose count is above zero. Each percent is 100 minus the other two shares, so for A=2,
     * B=1, C=0 (total 3): A = 100 − 0 − 33.33… = 66.67 and B = 100 − 66.67… − 0 = 33.33, while C
     * is left out. Any exception is printed, and the array built so far is returned.
     */
    public JSONArray buildChartData() {
        JSONArray chartData = new JSONArray();
        JSONArray indexArray = new JSONArray();
        JSONArray serieTotalCounts = new JSONArray();
        JSONObject serieA = new JSONObject();
        JSONObject serieB = new JSONObject();
        JSONObject serieC = new JSONObject();
        JSONArray drillDownData = new JSONArray();
        // total and year keep the values of the last record, since each pass of the loop
        // overwrites them.
        int total = 0, year = 0;
        try {
            for (int index = 0; index < criticalityRecords.size(); index++) {
                int countA = criticalityRecords.get(index).getCountA(), countB = criticalityRecords.get(index).getCountB(), countC = criticalityRecords.get(index).getCountC();
                total = countA + countB + countC;
                year = criticalityRecords.get(index).getChartYear();
                if (countA > 0) {
                    Double aValue = 100 - Double.parseDouble(String.valueOf(percentOf(countC, total))) - Double.parseDouble(String.valueOf(percentOf(countB, total)));
                    double formattedaValue = Double.valueOf(percentFormat.format(aValue));
                    serieA.put("color", getResources().getString(R.string.color_a));
                    // legendIndex stays 0, 1 and 2 for A, B and C even when a series is missing,
                    // so the legend order does not shift.
                    serieA.put("legendIndex", 0);
                    serieA.put("total", total);
                    serieA.put("name", getResources().getString(R.string.a_high_count));
                    // The percent goes out as a string formatted to two decimals, while the y
                    // value stays the raw count.
                    serieA.put(getResources().getString(R.string.percent_chart), "" + formattedaValue);
                    serieA.put(getResources().getString(R.string.y_chart), countA);
                    serieA.put(getResources().getString(R.string.visible_chart_option), true);
                    serieA.put(getResources().getString(R.string.drilldown_custom_label), getResources().getString(R.string.a_high_count));
                    indexArray.put(serieA);
                }
                if (countB > 0) {
                    Double bValue = 100 - Double.parseDouble(String.valueOf(percentOf(countA, total))) - Double.parseDouble(String.valueOf(percentOf(countC, total)));
                    double formattedBValue = Double.valueOf(percentFormat.format(bValue));
                    serieB.put("color", getResources().getString(R.string.color_b));
                    serieB.put("legendIndex", 1);
                    serieB.put("name", getResources().getString(R.string.b_medium_count));
                    serieB.put("total", total);
                    serieB.put(getResources().getString(R.string.percent_chart), "" + formattedBValue);
                    serieB.put(getResources().getString(R.string.y_chart), countB);
                    serieB.put(getResources().getString(R.string.visible_chart_option), true);
                    serieB.put(getResources().getString(R.string.drilldown_custom_label), getResources().getString(R.string.b_medium_count));
                    indexArray.put(serieB);
                }
                if (countC > 0) {
                    Double cValue = 100 - Double.parseDouble(String.valueOf(percentOf(countA, total))) - Double.parseDouble(String.valueOf(percentOf(countB, total)));
                    double formattedCValue = Double.valueOf(percentFormat.format(cValue));
                    serieC.put("color", getResources().getString(R.string.color_c));
                    serieC.put("legendIndex", 2);
                    serieC.put("total", total);
                    serieC.put("name", getResources().getString(R.string.c_low_count));
                    serieC.put(getResources().getString(R.string.percent_chart), "" + formattedCValue);
                    serieC.put(getResources().getString(R.string.y_chart), countC);
                    serieC.put(getResources().getString(R.string.visible_chart_option), true);
                    serieC.put(getResources().getString(R.string.drilldown_custom_label), getResources().getString(R.string.c_low_count));
                    indexArray.put(serieC);
                }
            }
            chartData.put(indexArray);
            chartData.put(getResources().getString(R.string.criticality_title));
            chartData.put(total);
            chartData.put(year);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chartData;
    }


    /**
     * A filter result changes the header and the subtitles only: refreshChart redraws from the
     * stored row without a new request. Setting DashboardFragment.sFlag stops onStart from
     * fetching again when this fragment restarts.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ComplianceState.maxRetries && data != null) {
            // onStart checks this flag and skips its fetch while it is set.
            DashboardFragment.sFlag = true;
            filterType = data.getStringExtra(getResources().getString(R.string.label_filter_type));
            filterName = data.getStringExtra(getResources().getString(R.string.lable_FilterName));
            // The selected pairs are deduplicated the same way as in handleCriticalityResponse
            // before the subtitles are rebuilt with the date passed back by the filter screen.
            ArrayList<HashMap<String, String>> selectedRows = (ArrayList<HashMap<String, String>>) data.getSerializableExtra(getResources().getString(R.string.label_countryDomains));
            Set<HashMap<String, String>> set = new LinkedHashSet<>();
            set.addAll(selectedRows);
            buildSubtitles(new ArrayList<>(set), data.getExtras().getString(getResources().getString(R.string.label_current_date)));
            refreshChart();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the share item from onCreateOptionsMenu appears for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The inflated menu holds the share item that onPrepareOptionsMenu forces visible.
        inflater.inflate(R.menu.ic_refresh, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chart_criticality, container, false);
    }

    /**
     * Popup opened from the chart menu that offers saving the chart or showing it full screen;
     * both actions close the dialog.
     */
    public class ChartPopupDialog extends Dialog {

        public Activity activity;

        public ChartPopupDialog(Activity a) {
            super(a);
            this.activity = a;
        }

        @Override
        protected void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.popup_layout);
            ImageView saveChart = (ImageView) findViewById(R.id.saveChart);
            ImageView fullScreenChart = (ImageView) findViewById(R.id.chart_fullscreen);
            saveChart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadChart();
                    dismiss();
                }
            });
            fullScreenChart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent cFullScreen = new Intent(getActivity(), ChartFullScreenActivity.class);
                    // Replays the last update call in the full-screen screen, with every "mfalse"
                    // in it replaced by "true", and labels it with the criticality chart name.
                    cFullScreen.putExtra("jsUrl", chartUrl.replace("mfalse", "true"));
                    cFullScreen.putExtra("chartType", getResources().getString(R.string.download_criticality_chart));
                    startActivity(cFullScreen);
                    dismiss();
                }
            });
        }
    }
}
