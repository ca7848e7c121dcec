/*
 * Shows a compliance trend chart inside a WebView, by month for one year or across several years,
 * for the current group, entity or a filter selection. A request built by fetchChartData is sent
 * encrypted by requestChartJson; handleChartResponse decrypts the reply and stores its rows in two
 * local tables. updateChart reads those tables back and reloads the chart page. When the page
 * finishes loading, ChartWebViewClient turns the rows into JSON series and runs the chart script
 * through a javascript URL. The fields shared by these steps are chartMode, the filter strings,
 * the year counters and the label arrays, so fetchChartData must run before requestChartJson and
 * the stored rows must exist before updateChart.
 */
package app.chart;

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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import app.lists.StringArrayAdapter;
import app.request.ObsanexHelper;
import app.request.ComplianceState;
import app.request.KeyComparator;
import app.request.RequestFactory;

import analytics.AnalyticsTracker;

import toast.ToastUtil;

import app.model.CountryDomain;
import charts.EscalationChart;

import com.aparajitha.obsanex.R;
import com.obsanex.LoginActivity;
import com.obsanex.activities.ChartFullScreenActivity;
import com.obsanex.activities.ClientMainPage;
import com.obsanex.activities.filter.FilterActivity;
import com.obsanex.controllers.AppController;
import com.obsanex.services.NativeUtility;
import com.obsanex.utils.LockableScrollView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import network.JsonRequest;

import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EscalationChartFragment extends Fragment {

    /**
     * Static list of country/domain pairs, each map keyed by the c_id and d_id resource strings
     * with the ids as text. buildCountryDomains and onActivityResult replace it, and the request
     * builder and chart labels read it; being static, it is shared by every instance of this
     * fragment.
     */
    public static ArrayList<HashMap<String, String>> countryDomains = new ArrayList<>();
    /**
     * Two decimal places with US symbols, so the formatted text always uses a dot and
     * Double.valueOf can parse it back, e.g. 33.3333 becomes "33.33"; the pattern drops the
     * leading zero, so 0.5 becomes ".50".
     */
    DecimalFormat percentFormat = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * monthSeries holds the one-element title array sent to the chart script; chartStatus is [1]
     * when some row has a count and [] otherwise.
     */
    JSONArray monthSeries, chartStatus;
    /**
     * Two elements, filled by buildChartLabels: the generated-date text, then the country and
     * domain label.
     */
    JSONArray chartLabels;
    LinearLayout monthToggle, yearToggle;
    TextView generatedOnView;
    AutoCompleteTextView timeZoneInput;
    WebView chartWebView;
    LockableScrollView chartScroll;
    private CardView chartCard;
    public ProgressDialog loadingDialog;
    private DatabaseHelper dataStore;
    private TextView chartMessageView, groupNameView;
    private ArrayList<Integer> currentEntityIds = new ArrayList<>();
    private ArrayList<Integer> countryIds, domainIds;
    private ArrayList<Integer> selectedFilterIds;
    private RequestFactory filterRequestBuilder;
    private ImageView chartMenuButton;
    private List<EscalationChart> chartRows;
    private List<String> yearLabels;
    private final String tag = EscalationChartFragment.class.getSimpleName();
    /**
     * requestPayload is the request body that fetchChartData builds and requestChartJson encrypts;
     * generatedOnTexts holds the single "generated on" line passed to the chart script.
     */
    private JSONArray requestPayload, generatedOnTexts;
    /**
     * retryPending starts true and decides whether showRequestError toasts on non-401 HTTP errors;
     * isCompactMode is set on tablet layouts and passed as the last chart script argument.
     */
    private boolean retryPending = true, isCompactMode = false;
    private Button previousYearButton, nextYearButton;
    /**
     * filterType and filterName come from the filter screen and shape the chart title;
     * previousFilterType keeps the type exactly as that screen returned it; comparativeYear is the
     * year shown in month-mode titles.
     */
    private String filterType = "", filterName = "", previousFilterType = "", comparativeYear = "";
    String generatedDate = "";
    FloatingActionButton filterButton;
    /**
     * resumed and visible together gate the automatic load; filterUpdated turns true after the
     * first reloadOnResume, so later visibility changes only redraw from stored rows.
     */
    private Boolean resumed = false, visible = false, filterUpdated = false;
    /**
     * chartUrl keeps the last javascript URL run in the WebView, so the full-screen activity can
     * replay the same chart.
     */
    String timeZoneName, timeZoneLabel, selectedTimeZone, chartUrl = "";
    /**
     * baseYear is the current year, the upper bound for year paging; displayedYear is moved by the
     * year buttons and also set from the stored year label; initialYear copies the year last asked
     * for.
     */
    int initialYear = 0, baseYear = 0, displayedYear = 0;
    /**
     * Holds the first stored year label when it contains a hyphen and is empty otherwise.
     */
    String yearRange = "";
    JSONArray currentYearLabel = new JSONArray(), chartSettings = new JSONArray();
    /**
     * Either "Month" or "Year"; it picks the request type, the series builder and the chart script
     * prefix.
     */
    String chartMode = "Month";
    public DatabaseWriter chartBuilder;
    public ComplianceRepository chartRepository;
    public DatabaseCleaner preferenceStore;
    EncryptionHelper cryptoHelper;
    /**
     * Labels of the first and last yearly row, set in buildYearlyChartJson and used in the
     * year-mode title.
     */
    String firstYear = "", lastYear = "";

    public EscalationChartFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chart_escalation, container, false);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ic_refresh, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        dismissProgress();
        super.onDestroy();
    }

    /**
     * Reads the stored rows and year labels, then reloads the chart page so onPageFinished can
     * push the series. chartStatus is set before the reload in both cases, because onPageFinished
     * passes it to the script: [1] when any row has a non-zero count, [] when all counts are zero
     * or no rows are stored.
     */
    public void updateChart() {
        chartRows = chartRepository.getEscalationChart(dataStore);
        yearLabels = chartRepository.getEscalationChartYears(dataStore);
        // Works as a flag: it becomes 1 as soon as one row has a positive count and is never
        // counted higher.
        int nonEmptyRowsCount = 0;
        if (chartRows.size() > 0) {
            for (int i = 0; i < chartRows.size(); i++) {
                int DelayedCount = chartRows.get(i).getDelayedComplianceCount();
                int NotCompl = chartRows.get(i).getNonCompliedCount();
                int Compl = chartRows.get(i).getCompliedCount();
                if (DelayedCount > 0 || NotCompl > 0 || Compl > 0) {
                    nonEmptyRowsCount = 1;
                }
            }
            if (nonEmptyRowsCount != 0) {
                showChartView();
                loadChartHtml();
            } else {
                loadChartHtml();
                showEmptyState();
            }
        } else {
            loadChartHtml();
            showEmptyState();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Loads only when the fragment is both started and visible. The first time, reloadOnResume
        // fetches fresh data; after that, updateChart redraws from the local tables without a
        // request.
        super.setUserVisibleHint(isVisibleToUser);
        visible = isVisibleToUser;
        // Clearing the flag here re-enables the reload in onStart on the next resume.
        DashboardFragment.sFlag = false;
        if (resumed && visible) {
            if (!filterUpdated) {
                reloadOnResume();
            } else {
                updateChart();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // This item resets the chart to month mode with the default country/domain selection and
        // reloads it.
        if (id == R.id.menu_item_share) {
            resetAndReload();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.menu_item_share);
        // Makes the refresh item visible on every preparation of the menu.
        item.setVisible(true);
        return;
    }

    /**
     * Handles the result of the storage permission request
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        /* Download the chart if the permission was granted */
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            downloadChart();
        } else {
            // A false rationale check after a denial on API 23 and above takes the "permanently
            // disabled" message; any other denial gets the plain message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions.length > 0 && !shouldShowRequestPermissionRationale(permissions[0])) {
                /* User has selected "Never ask again" */
                ToastUtil.showToast(getActivity(), getResources().getString(R.string.permanantly_disabled_storage_permission), Toast.LENGTH_SHORT, 4);
            } else {
                ToastUtil.showToast(getActivity(), getResources().getString(R.string.permission_denied), Toast.LENGTH_SHORT, 3);
            }
        }
        return;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart sets resumed and loads only when the page is visible, no filter result is
        // pending (sFlag false) and no load has run yet.
        resumed = true;
        if (visible && resumed) {
            if (!DashboardFragment.sFlag && !filterUpdated) {
                reloadOnResume();
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
        buildCountryDomains();

        // Opens the filter screen, whose result comes back in onActivityResult.
        filterButton.setOnClickListener(v -> {
            openFilter(v);
        });

        chartMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offers scroll lock, save and full-screen actions for the current chart.
                ChartOptionsDialog popup = new ChartOptionsDialog(getActivity());
                popup.show();
            }
        });

        previousYearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps one year back and asks for that year, e.g. from 2024 to 2023;
                // navigatePreviousYear hides this button once the lower bound is reached.
                --displayedYear;
                initialYear = displayedYear;
                navigatePreviousYear(initialYear);
            }
        });

        nextYearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps one year forward; navigateNextYear hides this button again at the current
                // year.
                ++displayedYear;
                initialYear = displayedYear;
                navigateNextYear(initialYear);
            }
        });

        monthToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In year mode the chart covers several years at once, so the paging buttons are
                // hidden and the request uses the current year.
                monthToggle.setVisibility(View.GONE);
                yearToggle.setVisibility(View.VISIBLE);
                chartMode = "Year";
                int currYear = ObsanexHelper.getInstance().getCurrentYear(getActivity());
                refreshChartForYear(currYear);
                previousYearButton.setVisibility(View.GONE);
                nextYearButton.setVisibility(View.GONE);
            }
        });

        yearToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returning to month mode shows the current year, so only the previous-year button
                // is shown.
                monthToggle.setVisibility(View.VISIBLE);
                yearToggle.setVisibility(View.GONE);
                chartMode = "Month";
                int currYear = ObsanexHelper.getInstance().getCurrentYear(getActivity());
                refreshChartForYear(currYear);
                previousYearButton.setVisibility(View.VISIBLE);
                nextYearButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Save selection placed in filter contents
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        /* Check if the request code matches the one used in startActivityForResult */
        if (requestCode == ComplianceState.maxRetries && result != null) {
            // onStart skips reloadOnResume while this flag is true, so the chart built from this filter
            // result is not replaced by a default reload. The visibility handler sets it back to
            // false.
            DashboardFragment.sFlag = true;
            // previousFilterType keeps the raw type before the Group rewrite below, and
            // fetchChartData reads it to pick the request entity.
            filterType = result.getStringExtra(getResources().getString(R.string.label_filter_type));
            previousFilterType = filterType;
            filterName = result.getStringExtra(getResources().getString(R.string.lable_FilterName));
            // Replaces the ids set by buildCountryDomains with those chosen on the filter screen;
            // they go into the next request payload.
            selectedFilterIds = result.getIntegerArrayListExtra("selected_filter_ids");

            /*
             * Setting the value of filterType to response received from client filters screen. When group is selected,
             * the value from client filter screen is Group instead of Countries
             */
            if (filterType.equals(getResources().getString(R.string.label_type_Group))) {
                filterType = getResources().getString(R.string.filter_type_countries);
            }
            comparativeYear = result.getStringExtra(getResources().getString(R.string.label_comparative_year));

            // The filter screen returns the selected country/domain pairs as a serialized list of
            // the same c_id/d_id maps.
            ArrayList<HashMap<String, String>> selected_countryDomains = (ArrayList<HashMap<String, String>>) result.getSerializableExtra(getResources().getString(R.string.label_countryDomains));

            // HashMap equality compares contents, so pairs with the same c_id and d_id collapse
            // into one entry, and the LinkedHashSet keeps the first-seen order.
            Set<HashMap<String, String>> set = new LinkedHashSet<>();
            set.addAll(selected_countryDomains);
            ArrayList<HashMap<String, String>> uniqueCountryDomains = new ArrayList<>(set);

            String generated = result.getExtras().getString(getResources().getString(R.string.label_current_date));

            // The old list is emptied before the field points to the new one, so anything still
            // holding the old list sees it empty.
            countryDomains.clear();
            countryDomains = uniqueCountryDomains;
            // buildChartLabels sorts uniqueCountryDomains in place by c_id, so the static list is
            // left sorted as well.
            buildChartLabels(uniqueCountryDomains, generated);
            // Redraws from the rows already in the local tables; no network request is sent here.
            updateChart();
        }
    }

    /**
     * Sends an encrypted request for the selected time zone to the client master filters endpoint;
     * handleTimeZoneResponse updates the "generated on" text from the reply. The progress dialog
     * opens here and closes in the response or error handler.
     */
    public void loadFiltersForTimeZone(String timeZone) {
        selectedTimeZone = timeZone;
        showProgress();
        String url = ObsanexHelper.getInstance().getFormUrl(getActivity(), 0);
        final String body = cryptoHelper.encryptWithEeKey(RequestFactory.getInstance().buildDateTimeByZoneRequest(getActivity(), timeZone).toString());
        // The headers send the user agent string and the form URL (index 0 from the helper) as the
        // caller name.
        JsonRequest jsonRequest = new JsonRequest(Request.Method.POST, NativeUtility.getClientHost() + getString(R.string.client_master_filters), timeZoneResponseListener(), errorListener()) {

            @Override
            public byte[] getBody() {
                try {
                    // String.getBytes() with no argument encodes with the platform default
                    // charset.
                    return body == null ? null : body.getBytes();
                } catch (Exception error) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", body, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return String.format("application/json; charset=utf-8");
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put(EscalationChartFragment.this.getResources().getString(R.string.user_agent), EscalationChartFragment.this.getResources().getString(R.string.obsanex_android));
                params.put(EscalationChartFragment.this.getResources().getString(R.string.caller_name), url);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(jsonRequest);
    }

    @SuppressLint("LongLogTag")
    private Response.Listener<JsonRequest.ApiResponse> timeZoneResponseListener() {
        return response -> handleTimeZoneResponse(response);
    }

    /**
     * The decrypted reply is a JSON array of [status, details]. On success it builds "generated on
     * <zone name>(<selected zone>)", stores it as the single generatedOnTexts entry and reloads
     * the page, so the chart is redrawn with the new line while the stored rows stay the same.
     * Other statuses show a no-records toast; malformed JSON is only logged.
     */
    private void handleTimeZoneResponse(JsonRequest.ApiResponse response) {
        dismissProgress();
        String jsonResponse = response.body;
        try {
            JSONArray responseArray = new JSONArray(cryptoHelper.decryptWithDdKey(jsonResponse));
            String status = responseArray.getString(0);
            if (status.equals(getResources().getString(R.string.timezone_success))) {
                JSONObject clientDetailsObject = responseArray.getJSONObject(1);
                timeZoneName = clientDetailsObject.getString(getResources().getString(R.string.tz_name));
                timeZoneLabel = getResources().getString(R.string.generated_on) + timeZoneName + "(" + selectedTimeZone + ")";
                generatedOnView.setText(getResources().getString(R.string.generated_on) + timeZoneName + "(" + selectedTimeZone + ")");
                generatedOnTexts = new JSONArray();
                generatedOnTexts.put(timeZoneLabel);
                loadChartHtml();
            } else {
                ToastUtil.showToast(getActivity(), getResources().getString(R.string.no_records_found), Toast.LENGTH_LONG, 3);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Call filter activity from this method, and establish connection between filter and dashboard
     */
    private void openFilter(View v) {
        // Year state resets to the current year before the filter screen opens; its result comes
        // back with request code ComplianceState.maxRetries, the code onActivityResult checks.
        AnalyticsTracker.getInstance().trackClick(filterButton);
        baseYear = ObsanexHelper.getInstance().getCurrentYear(getActivity());
        displayedYear = baseYear;
        initialYear = baseYear;
        if(chartMode.equalsIgnoreCase("Month")) {
            previousYearButton.setVisibility(View.VISIBLE);
            nextYearButton.setVisibility(View.GONE);
        }
        Intent intent = new Intent(getActivity(), FilterActivity.class);
        intent.putExtra("chart_type", chartMode);
        // Resets the shared attempt counter to 1 before the filter screen starts.
        ComplianceState.attempt = 1;
        startActivityForResult(intent, ComplianceState.maxRetries);
    }

    /**
     * The catch covers a call made before bindViews has created loadingDialog.
     */
    private void showProgress() {
        try {
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Dismisses the progress dialog on the UI thread if it is showing
     */
    private void dismissProgress() {
        if (loadingDialog.isShowing()) {
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                    }
                });
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * bindViews must run first, since configureWebView and the theme code use the views it finds.
     * The year counters then start at the current year, and the data and request singletons used
     * by the other methods are fetched.
     */
    private void initViews(View inflatedView) {
        bindViews(inflatedView);
        configureWebView();
        baseYear = ObsanexHelper.getInstance().getCurrentYear(getActivity());
        displayedYear = baseYear;
        initialYear = baseYear;
        dataStore = DatabaseHelper.getInstance(getActivity());
        filterRequestBuilder = RequestFactory.getInstance();
        chartBuilder = DatabaseWriter.getInstance();
        chartRepository = ComplianceRepository.getInstance();
        preferenceStore = DatabaseCleaner.getInstance();
    }

    /**
     * chartStatus [1] tells the chart script there is data; the "generated on" line and the
     * message view are hidden, and the chart and its options menu are shown.
     */
    private void showChartView() {
        chartStatus = new JSONArray();
        chartStatus.put(1);
        generatedOnView.setVisibility(View.GONE);
        chartMessageView.setVisibility(View.GONE);
        chartWebView.setVisibility(View.VISIBLE);
        chartMenuButton.setVisibility(View.VISIBLE);
    }

    /**
     * The WebView stays visible so the script can draw its empty state from chartStatus []; hiding
     * the menu button removes save and full-screen while there is no data.
     */
    private void showEmptyState() {
        chartStatus = new JSONArray();
        chartWebView.setVisibility(View.VISIBLE);
        chartMenuButton.setVisibility(View.GONE);
    }

    /**
     * Passes the WebView to the helper's print dialog under the chart's title string.
     */
    private void downloadChart() {
        ObsanexHelper.getInstance().showPrintDialog(getResources().getString(R.string.download_esclation_chart), chartWebView, getActivity());
    }

    /**
     * Create popup for chart functionalities
     */
    public class ChartOptionsDialog extends Dialog {

        public Activity activity;

        public ChartOptionsDialog(Activity activity) {
            super(activity);
            this.activity = activity;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.popup_layout);
            ImageView saveChart = findViewById(R.id.saveChart);
            ImageView fullScreen = findViewById(R.id.chart_fullscreen);
            ImageView lockScroll = findViewById(R.id.scroll_lock);
            lockScroll.setVisibility(View.VISIBLE);
            lockScroll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles page scrolling of the enclosing LockableScrollView so touch gestures
                    // stay on the chart.
                    if (chartScroll.getScrollingEnabled()) {
                        chartScroll.setScrollingEnabled(false);
                        ToastUtil.showToast(activity, getResources().getString(R.string.page_scroll_locked), Toast.LENGTH_SHORT, 2);
                    } else {
                        chartScroll.setScrollingEnabled(true);
                        ToastUtil.showToast(activity, getResources().getString(R.string.page_scroll_unlocked), Toast.LENGTH_SHORT, 1);
                    }
                    dismiss();
                }
            });

            saveChart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadChart();
                    dismiss();
                }
            });

            fullScreen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ChartFullScreenActivity.class);
                    // The full-screen activity replays the last chart call, with every "mfalse" in
                    // the URL replaced by "true", and is told to allow scrolling.
                    intent.putExtra("jsUrl", chartUrl.replace("mfalse", "true"));
                    intent.putExtra("chartType", getResources().getString(R.string.download_esclation_chart));
                    intent.putExtra("scroll_option", true);
                    startActivity(intent);
                    dismiss();
                }
            });
        }
    }

    /**
     * JavaScript has to be on, because the data reaches the chart only through the javascript URL
     * that onPageFinished loads. LOAD_NO_CACHE makes each loadChartHtml fetch the page again, and
     * ChartWebViewClient supplies the onPageFinished hook.
     */
    private void configureWebView() {
        chartWebView.setWebChromeClient(new WebChromeClient());
        chartWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        chartWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        chartWebView.setWebViewClient(new ChartWebViewClient());
        chartWebView.getSettings().setLoadWithOverviewMode(true);
        chartWebView.getSettings().setJavaScriptEnabled(true);
        chartWebView.setLayerType(View.LAYER_TYPE_NONE, null);
    }

    /**
     * Every call reloads the page from scratch; the data is injected only later, in
     * ChartWebViewClient.onPageFinished.
     */
    private void loadChartHtml() {
        chartWebView.loadUrl(getResources().getString(R.string.chart_html));
    }

    /**
     * requestPayload must already be built by fetchChartData, since this method only encrypts and
     * sends it. The form URL uses index 34, and the reply goes to handleChartResponse or to the
     * error path.
     */
    public void requestChartJson() {
        showProgress();
        String url = ObsanexHelper.getInstance().getFormUrl(getActivity(), 34);
        final String body = cryptoHelper.encryptWithEeKey(requestPayload.toString());
        JsonRequest request = new JsonRequest(Request.Method.POST, NativeUtility.getClientHost() + getString(R.string.client_dashboard), chartResponseListener(), errorListener()) {

            @Override
            public byte[] getBody() {
                try {
                    return body == null ? null : body.getBytes();
                } catch (Exception error) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", body, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return String.format("application/json; charset=utf-8");
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put(EscalationChartFragment.this.getResources().getString(R.string.user_agent), EscalationChartFragment.this.getResources().getString(R.string.obsanex_android));
                params.put(EscalationChartFragment.this.getResources().getString(R.string.caller_name), url);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request);
    }

    @SuppressLint("LongLogTag")
    private Response.Listener<JsonRequest.ApiResponse> chartResponseListener() {
        return response -> handleChartResponse(response);
    }

    /**
     * Closes the dialog first so it also goes away when the fragment has detached; without an
     * attached fragment the method returns before getResources() is called. On success the reply's
     * rows are written to the local tables and updateChart draws them. An "InvalidSessionToken"
     * status, or a NullPointerException during parsing, sends the user back to login.
     */
    private void handleChartResponse(JsonRequest.ApiResponse response) {
        dismissProgress();
        if (!isAdded()) {
            return;
        }
        String json = response.body;

        try {
            JSONArray responseArray = new JSONArray(cryptoHelper.decryptWithDdKey(json));
            // Writes go through a new DatabaseHelper created for this response, while updateChart
            // reads through the dataStore instance.
            DatabaseHelper dataHandler = new DatabaseHelper(getActivity());
            // The two local chart tables are cleared before the status is checked, so a
            // non-success status leaves them empty.
            dataHandler.databaseCleaner.clearEscalationChartYears(dataHandler);
            dataHandler.databaseCleaner.clearEscalationChart(dataHandler);
            String status = responseArray.getString(0);
            if (status.equals(getResources().getString(R.string.compliance_trend_success))) {
                JSONObject clientDetailsObject = responseArray.getJSONObject(1);
                // char_type decides the row layout: month rows carry a month label and the reply
                // also carries the comparative year and the year list; year rows carry a year
                // label only.
                if (clientDetailsObject.getString("char_type").equalsIgnoreCase("Month")) {
                    // The generated-on text is updated only when the reply has a non-null current
                    // date; otherwise the earlier text stays.
                    if (!clientDetailsObject.isNull(getResources().getString(R.string.label_current_date))) {
                        generatedDate = getResources().getString(R.string.date_time) + (clientDetailsObject.getString(getResources().getString(R.string.label_current_date)) + getResources().getString(R.string.tz_utc));
                        generatedOnTexts = new JSONArray();
                        String gen = getResources().getString(R.string.generated_on) + clientDetailsObject.getString(getResources().getString(R.string.label_current_date)) + getResources().getString(R.string.tz_utc);
                        generatedOnView.setText(getResources().getString(R.string.generated_on) + clientDetailsObject.getString(getResources().getString(R.string.label_current_date)) + getResources().getString(R.string.tz_utc));
                        generatedOnTexts.put(gen);
                    }
                    JSONArray complianceDetailsObject = clientDetailsObject.getJSONArray(getResources().getString(R.string.compliance_data));

                    for (int i = 0; i < complianceDetailsObject.length(); i++) {
                        // retrieving the details
                        JSONObject complianceObject = complianceDetailsObject.getJSONObject(i);
                        int notComp = complianceObject.getInt(getResources().getString(R.string.not_complied_count));
                        int comp = complianceObject.getInt(getResources().getString(R.string.complied_count));
                        int DelayedComp = complianceObject.getInt(getResources().getString(R.string.delayed_compliance_count));
                        String monthOfEscalationChart = complianceObject.getString(getResources().getString(R.string.chart_month));
                        // The loop index becomes the row id, so rows are stored in reply order.
                        chartBuilder.insertEscalationChart(dataHandler, new EscalationChart(i, notComp, comp, DelayedComp, monthOfEscalationChart));
                    }
                    comparativeYear = clientDetailsObject.getString(getResources().getString(R.string.object_chart_year));
                    String years = clientDetailsObject.getString(getResources().getString(R.string.years));
                    // Stores the comparative year and the year list that updateChart later reads
                    // back as yearLabels.
                    chartBuilder.insertEscalationChartYears(dataHandler, comparativeYear, years);
                } else {
                    JSONArray complianceDetailsObject1 = clientDetailsObject.getJSONArray(getResources().getString(R.string.compliance_data));

                    for (int i = 0; i < complianceDetailsObject1.length(); i++) {
                        // retrieving the details
                        JSONObject complianceObject1 = complianceDetailsObject1.getJSONObject(i);
                        int notComp1 = complianceObject1.getInt(getResources().getString(R.string.not_complied_count));
                        int comp1 = complianceObject1.getInt(getResources().getString(R.string.complied_count));
                        int DelayedComp1 = complianceObject1.getInt(getResources().getString(R.string.delayed_compliance_count));
                        String year = "";
                        // The year may come as a JSON number or as a string; both are stored as
                        // text, e.g. 2023 becomes "2023".
                        if ((complianceObject1.get(getResources().getString(R.string.object_chart_year))) instanceof Integer) {
                            year = year + complianceObject1.getInt(getResources().getString(R.string.object_chart_year));
                        } else {
                            year = complianceObject1.getString(getResources().getString(R.string.object_chart_year));
                        }
                        chartBuilder.insertEscalationChart(dataHandler, new EscalationChart(i, notComp1, comp1, DelayedComp1, year));
                    }
                }

                // The pairs are copied into a set, without duplicates, because buildChartLabels
                // sorts its argument in place. In year mode generatedDate keeps the value of an
                // earlier month reply, or "" if none has arrived.
                Set<HashMap<String, String>> set = new LinkedHashSet<HashMap<String, String>>();
                set.addAll(countryDomains);
                ArrayList<HashMap<String, String>> selected_countryDomains = new ArrayList<HashMap<String, String>>(set);
                buildChartLabels(selected_countryDomains, generatedDate);

                updateChart();

            } else if (status.equals("InvalidSessionToken")) {
                handleSessionExpired();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException nu) {
            nu.printStackTrace();
            dismissProgress();
            handleSessionExpired();
        }
    }

    /**
     * Logs out, clears app data, opens the login screen and finishes the host activity. Any
     * exception, such as a null activity after detach, is only logged.
     */
    private void handleSessionExpired() {
        try {
            ObsanexHelper.logout(getActivity());
            AppController.getInstance().clearAppData();
            ToastUtil.showToast(getActivity(), getString(R.string.session_expired), Toast.LENGTH_SHORT, 3);
            Intent in = new Intent(getActivity(), LoginActivity.class);
            startActivity(in);
            getActivity().finish();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private Response.ErrorListener errorListener() {
        return error -> handleChartError(error);
    }

    private void handleChartError(VolleyError error) {
        postErrorHandler(error);
    }

    /**
     * Handles the error one second later on the handler's looper, and only if the fragment is
     * still attached when the delay ends.
     */
    private void postErrorHandler(final VolleyError error) {
        new Handler().postDelayed(() -> {
            if (isAdded()) {
                showRequestError(error);
            }
        }, 1000);
    }

    /**
     * A missing networkResponse, as after a timeout or with no connection, gives a generic failure
     * toast. HTTP 401 clears app data, logs out and finishes the activity without opening the
     * login screen. Any other status gives the failure toast while retryPending is true, its
     * starting value.
     */
    private void showRequestError(final VolleyError error) {
        dismissProgress();
        if (error.networkResponse == null) {
            ToastUtil.showToast(getActivity(), getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
        } else if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            AppController.getInstance().clearAppData();
            ObsanexHelper.logout(getActivity());
            ToastUtil.showToast(getActivity(), getString(R.string.session_expired), Toast.LENGTH_SHORT, 3);
            getActivity().finish();
        } else {
            if (retryPending) {
                ToastUtil.showToast(getActivity(), getActivity().getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
            } else {
                retryPending = false;
            }
        }
    }

    class ChartWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs after every page load, so each loadChartHtml redraws with the current fields;
            // it is skipped after detach because resources are needed.
            if (isAdded()) {
                JSONArray monthSeries1 = new JSONArray();
                JSONArray yearSeries = new JSONArray();
                if (chartMode.equalsIgnoreCase("Year")) {
                    // The yearly builder runs before the title is built, because it sets firstYear
                    // and lastYear, which the year-mode title uses.
                    yearSeries = buildYearlyChartJson();
                } else {
                    monthSeries1 = buildMonthlyChartJson();
                }

                monthSeries = new JSONArray();

                // A filter other than countries puts its type and bold name in the title;
                // otherwise the group name is used, e.g. "Compliance Trend of <group> (2024)" in
                // month mode.
                if (!filterType.equals(getResources().getString(R.string.filter_type_countries))) {
                    if (chartMode.equalsIgnoreCase("Year")) {
                        monthSeries.put("Compliance Trend of " + filterType + " [bold]" + filterName + "[/] ( " + firstYear + " to " + lastYear + " )");
                    } else {
                        monthSeries.put("Compliance Trend of " + filterType + " [bold]" + filterName + "[/] (" + comparativeYear + ")");
                    }
                } else {
                    if (chartMode.equalsIgnoreCase("Year")) {
                        monthSeries.put("Compliance Trend of " + ObsanexHelper.getGname(getActivity()) + " ( " + firstYear + " to " + lastYear + " )");
                    } else {
                        monthSeries.put("Compliance Trend of " + ObsanexHelper.getGname(getActivity()) + " (" + comparativeYear + ")");
                    }
                }
                chartSettings = new JSONArray();
                chartSettings.put("mfalse");
                if (chartMode.equalsIgnoreCase("Year")) {
                    // The script prefix from resources is followed by six arguments separated by
                    // commas and a closing parenthesis. Each JSONArray prints as JSON text and
                    // isCompactMode prints as true or false.
                    chartUrl = getResources().getString(R.string.update_compliance_trend_year_wise) + yearSeries + "," + monthSeries + "," + chartLabels + "," + generatedOnTexts + "," + chartStatus + "," + isCompactMode + ")";
                } else {
                    chartUrl = getResources().getString(R.string.update_compliance_trend_month_wise) + monthSeries1 + "," + monthSeries + "," + chartLabels + "," + generatedOnTexts + "," + chartStatus + "," + isCompactMode + ")";
                }
                view.loadUrl(chartUrl);
            }
        }
    }

    /**
     * Turns each stored row into {total_tasks, year} or, when a count is positive, also adds a
     * share and count per category. Each share is 100 minus the other two unrounded shares, so
     * shares of one row add up to about 100. Example: complied 2, delayed 1, not complied 0, total
     * 3: delayed 100 - 66.667 - 0 gives "33.33" and complied 100 - 33.333 - 0 gives "66.67". Any
     * exception is logged and the array built so far is returned.
     */
    public JSONArray buildMonthlyChartJson() {
        JSONArray monthWise = new JSONArray();
        try {
            for (int i = 0; i < chartRows.size(); i++) {
                JSONObject monthWiseObject = new JSONObject();
                int DelayedCompliance = 0, NotComplied = 0, Complied = 0;
                String month = "";
                DelayedCompliance = chartRows.get(i).getDelayedComplianceCount();
                NotComplied = chartRows.get(i).getNonCompliedCount();
                Complied = chartRows.get(i).getCompliedCount();
                month = chartRows.get(i).getChartYear();
                int total_tasks = DelayedCompliance + NotComplied + Complied;
                if ((DelayedCompliance == 0 && NotComplied == 0 && Complied == 0)) {
                    monthWiseObject.put("total_tasks", total_tasks);
                    monthWiseObject.put("year", month);
                    monthWise.put(monthWiseObject);
                } else {
                    if (DelayedCompliance > 0) {
                        String Delayed = percentFormat.format(100 - Double.parseDouble(String.valueOf(percentOf(Complied, total_tasks))) - Double.parseDouble(String.valueOf(percentOf(NotComplied, total_tasks))));
                        // Shares are stored as strings, e.g. "33.33", not as JSON numbers.
                        monthWiseObject.put("Delayed Compliance", "" + Double.valueOf(Delayed).doubleValue());
                        monthWiseObject.put("Delayed Compliance count", DelayedCompliance);
                    }
                    if (NotComplied > 0) {
                        String Notcomplied = percentFormat.format(100 - Double.parseDouble(String.valueOf(percentOf(DelayedCompliance, total_tasks))) - Double.parseDouble(String.valueOf(percentOf(Complied, total_tasks))));
                        monthWiseObject.put("Not Complied", "" + Double.valueOf(Notcomplied).doubleValue());
                        monthWiseObject.put("Not Complied count", NotComplied);
                    }
                    if (Complied > 0) {
                        String complied = percentFormat.format(100 - Double.parseDouble(String.valueOf(percentOf(DelayedCompliance, total_tasks))) - Double.parseDouble(String.valueOf(percentOf(NotComplied, total_tasks))));
                        monthWiseObject.put("Complied", "" + Double.valueOf(complied).doubleValue());
                        monthWiseObject.put("Complied count", Complied);
                    }
                    monthWiseObject.put("total_tasks", total_tasks);
                    monthWiseObject.put("year", month);
                    monthWise.put(monthWiseObject);
                }
            }
            // Twelve all-zero rows count as no data, and the empty array lets the script show its
            // empty state; otherwise months are put in calendar order.
            if (countEmptyRows() == 12) {
                monthWise = new JSONArray();
            } else {
                monthWise = EscalationChartFragment.sortByYear(monthWise);
            }

            // Only the first stored year label is read. A hyphenated label sets yearRange and uses
            // the part before the first hyphen, e.g. "2023-2024" gives displayedYear 2023; a plain
            // label is parsed whole.
            currentYearLabel = new JSONArray();
            if (yearLabels.size() > 0) {
                if (yearLabels.get(0).contains("-")) {
                    yearRange = yearLabels.get(0);
                    String[] tempYear = yearLabels.get(0).split("-");
                    displayedYear = Integer.parseInt(tempYear[0]);
                } else {
                    yearRange = "";
                    displayedYear = Integer.parseInt(yearLabels.get(0));
                }
                currentYearLabel.put(yearLabels.get(0));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return monthWise;
    }

    /**
     * Same row conversion as the monthly builder, without sorting, so rows keep their stored
     * order. firstYear and lastYear come from the first and last rows; with no rows they keep
     * their earlier values.
     */
    public JSONArray buildYearlyChartJson() {
        JSONArray monthWise = new JSONArray();
        int emptyRowsCount = 0;
        try {
            for (int i = 0; i < chartRows.size(); i++) {
                JSONObject monthWiseObject = new JSONObject();
                int DelayedCompliance = 0, NotComplied = 0, Complied = 0;
                String month = "";
                DelayedCompliance = chartRows.get(i).getDelayedComplianceCount();
                NotComplied = chartRows.get(i).getNonCompliedCount();
                Complied = chartRows.get(i).getCompliedCount();
                month = chartRows.get(i).getChartYear();
                if (i == 0) {
                    firstYear = month;
                }
                if (i == (chartRows.size() - 1)) {
                    lastYear = month;
                }
                int total_tasks = DelayedCompliance + NotComplied + Complied;
                if ((DelayedCompliance == 0 && NotComplied == 0 && Complied == 0)) {
                    monthWiseObject.put("total_tasks", total_tasks);
                    monthWiseObject.put("year", month);
                    monthWise.put(monthWiseObject);
                    emptyRowsCount++;
                } else {
                    if (DelayedCompliance > 0) {
                        String Delayed = percentFormat.format(100 - Double.parseDouble(String.valueOf(percentOf(Complied, total_tasks))) - Double.parseDouble(String.valueOf(percentOf(NotComplied, total_tasks))));
                        monthWiseObject.put("Delayed Compliance", "" + Double.valueOf(Delayed));
                        monthWiseObject.put("Delayed Compliance count", DelayedCompliance);
                    }
                    if (NotComplied > 0) {
                        String Notcomplied = percentFormat.format(100 - Double.parseDouble(String.valueOf(percentOf(DelayedCompliance, total_tasks))) - Double.parseDouble(String.valueOf(percentOf(Complied, total_tasks))));
                        monthWiseObject.put("Not Complied", "" + Double.valueOf(Notcomplied));
                        monthWiseObject.put("Not Complied count", NotComplied);
                    }
                    if (Complied > 0) {
                        String complied = percentFormat.format(100 - Double.parseDouble(String.valueOf(percentOf(DelayedCompliance, total_tasks))) - Double.parseDouble(String.valueOf(percentOf(NotComplied, total_tasks))));
                        monthWiseObject.put("Complied", "" + Double.valueOf(complied));
                        monthWiseObject.put("Complied count", Complied);
                    }
                    monthWiseObject.put("total_tasks", total_tasks);
                    monthWiseObject.put("year", month);
                    monthWise.put(monthWiseObject);
                }
            }
            // Exactly five all-zero rows give an empty series.
            if (emptyRowsCount == 5) {
                monthWise = new JSONArray();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return monthWise;
    }

    /**
     * The product count * 100 is already an int, so Math.round leaves it unchanged and the result
     * is the unrounded share, e.g. (1, 3) gives 33.333. Callers reach it only when at least one
     * count is positive, so tasks is not zero.
     */
    private double percentOf(int count, int tasks) {
        return ((double) Math.round(count * 100) / tasks);
    }

    /**
     * Counts rows whose three counts are all zero; buildMonthlyChartJson compares the result with
     * 12.
     */
    private int countEmptyRows() {
        int emptyRows = 0;
        try {
            for (int i = 0; i < chartRows.size(); i++) {
                int delayedComp = 0;
                delayedComp = (chartRows.get(i).getDelayedComplianceCount());
                int notCompli = 0;
                notCompli = (chartRows.get(i).getNonCompliedCount());
                int compliedCount = 0;
                compliedCount = (chartRows.get(i).getCompliedCount());
                if (delayedComp == 0 && notCompli == 0 && compliedCount == 0) {
                    emptyRows++;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return emptyRows;
    }

    /**
     * Requests the year first and then updates the buttons. The lower bound is four years before
     * baseYear, e.g. base 2024 stops at 2020, where the previous button hides; any earlier step
     * shows the next button.
     */
    private void navigatePreviousYear(int yearToBeDisplayed) {
        int backYear = baseYear - 4;
        refreshChartForYear(yearToBeDisplayed);
        if (yearToBeDisplayed == backYear) {
            previousYearButton.setVisibility(View.GONE);
        } else {
            nextYearButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both branches apply the same rules. At baseYear it requests the year and hides the next
     * button; below baseYear - 4 it does nothing; any other year is requested and the previous
     * button is shown.
     */
    private void navigateNextYear(int yearToBeDisplayed) {
        if (yearRange.contains("-")) {
            if (yearToBeDisplayed == baseYear) {
                refreshChartForYear(yearToBeDisplayed);
                nextYearButton.setVisibility(View.GONE);
                return;
            }
            int backYear = baseYear - 4;
            if (yearToBeDisplayed < backYear) {
                return;
            }
        } else {
            if (yearToBeDisplayed == baseYear) {
                refreshChartForYear(yearToBeDisplayed);
                nextYearButton.setVisibility(View.GONE);
                return;
            }
            int backYear = baseYear - 4;
            if (yearToBeDisplayed < backYear) {
                return;
            }
        }
        refreshChartForYear(yearToBeDisplayed);
        previousYearButton.setVisibility(View.VISIBLE);
    }

    /**
     * The payload has to be rebuilt before the send, since requestChartJson encrypts whatever
     * requestPayload currently holds.
     */
    private void refreshChartForYear(int year) {
        fetchChartData(year);
        requestChartJson();
    }

    private void fetchChartData(int year) {
        String dashboardEntity;
        // No previous filter, or a group selection, sends the "Group" entity; any other filter
        // sends the current filterType.
        if (previousFilterType.equalsIgnoreCase("") || previousFilterType.equalsIgnoreCase("Group")) {
            dashboardEntity = "Group";
        } else {
            dashboardEntity = filterType;
        }

        boolean multipleEntity = ObsanexHelper.getInstance().isMultipleEntity(getActivity());

        // With multiple entities the entity id list from ClientMainPage is sent; otherwise the
        // single current entity id in currentEntityIds.
        requestPayload = filterRequestBuilder.buildComplianceTrendRequest(ClientMainPage.currentActivity, dashboardEntity, multipleEntity ? ClientMainPage.entityIds : currentEntityIds, countryIds, domainIds, selectedFilterIds, "", "", countryDomains, dataStore, year, chartMode, cryptoHelper);
    }

    /**
     * Sorts month objects by their "year" label read as "MMM-yyyy", so "Dec-2023" comes before
     * "Jan-2024", unlike a plain text sort. If a label fails to parse, its date stays null and
     * compareTo throws NullPointerException, which the caller's catch handles, so the array stays
     * unsorted.
     */
    public static JSONArray sortByYear(JSONArray array) {
        //Sort the array first
        List<JSONObject> jsons = new ArrayList<JSONObject>();
        try {
            for (int i = 0; i < array.length(); i++) {
                jsons.add(array.getJSONObject(i));
            }
            Collections.sort(jsons, new Comparator<JSONObject>() {

                @Override
                public int compare(JSONObject lhs, JSONObject rhs) {
                    String year1 = new String();
                    String year2 = new String();
                    Date d1 = null, d2 = null;
                    try {
                        year1 = (String) lhs.get("year");
                        year2 = (String) rhs.get("year");
                        // Labels must be a three-letter month, a hyphen and a four-digit year,
                        // parsed with English month names.
                        SimpleDateFormat sdf = new SimpleDateFormat("MMM-yyyy", Locale.ENGLISH);
                        d1 = sdf.parse(year1);
                        d2 = sdf.parse(year2);

                    } catch (JSONException | ParseException e) {
                        e.printStackTrace();
                    }
                    return d1.compareTo(d2);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        array = new JSONArray(jsons);
        return array;
    }

    /**
     * Sorts the pairs in place with KeyComparator on c_id, then builds one label. The first pair
     * gives "<prefix><b>Country</b> - Domain", a pair with the same country adds ", Domain" (and
     * puts a space in front of the whole label), and a new country adds " | <b>Country</b> -
     * Domain". Example: (1,10),(1,11),(2,20) gives " <prefix><b>C1</b> - D10, D11 | <b>C2</b> -
     * D20". An empty list gives "".
     */
    private void buildChartLabels(ArrayList<HashMap<String, String>> selected_countryDomains, String generated) {
        int last_cid = 0;
        String label = "";
        Collections.sort(selected_countryDomains, new KeyComparator("c_id"));
        for (HashMap<String, String> map : selected_countryDomains) {
            // last_cid 0 marks the start, so a pair whose c_id is 0 takes the first-pair path
            // every time.
            if (last_cid == 0) {
                last_cid = Integer.parseInt(map.get(getResources().getString(R.string.c_id)));
                label = getResources().getString(R.string.chart_label_country_domain) + "<b>" + dataStore.repository.getCountryNameById(dataStore, last_cid) + "</b>";
                label = label + " - " + dataStore.repository.getDomainNameById(dataStore, Integer.parseInt(map.get(getResources().getString(R.string.d_id))));
            } else if (last_cid == Integer.parseInt(map.get(getResources().getString(R.string.c_id)))) {
                label = " " + label + ", " + dataStore.repository.getDomainNameById(dataStore, Integer.parseInt(map.get(getResources().getString(R.string.d_id))));
            } else {
                last_cid = Integer.parseInt(map.get(getResources().getString(R.string.c_id)));
                label = label + " | <b>" + dataStore.repository.getCountryNameById(dataStore, last_cid) + "</b>";
                label = label + " - " + dataStore.repository.getDomainNameById(dataStore, Integer.parseInt(map.get(getResources().getString(R.string.d_id))));
            }
        }
        chartLabels = new JSONArray();
        chartLabels.put(generated);
        chartLabels.put(label);
    }

    //load all time Zones
    private List<String> loadTimeZones() {
        List<String> list = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(ObsanexHelper.getTzList(getActivity()));
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getJSONObject(i).getString(getResources().getString(R.string.tz_name)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }


    /**
     * Rebuilds the default selection from local data. With multiple entities it uses all domain
     * ids and the countries of every entity; otherwise it uses the domains and countries of the
     * current entity. A pair is added once for each matching entry in domainIds, so repeated
     * domain ids add repeated pairs, which later go through LinkedHashSet. If there are no country
     * ids, countryDomains keeps its earlier contents.
     */
    private void buildCountryDomains() {
        chartStatus = new JSONArray();
        currentEntityIds.clear();
        // After this currentEntityIds holds exactly one id, the current entity.
        currentEntityIds.add(ClientMainPage.currentEntityId);
        if (ObsanexHelper.getInstance().isMultipleEntity(getActivity())) {
            domainIds = dataStore.repository.getDomainIds(dataStore);
            countryIds = getCountryIds();
            // selectedFilterIds points to the same list object as countryIds.
            selectedFilterIds = countryIds;
        } else {
            domainIds = dataStore.repository.getDomainIdsByLegalEntity(dataStore, currentEntityIds.get(0));
            countryIds = dataStore.repository.getCountryIdsByLegalEntity(dataStore, currentEntityIds.get(0));
            selectedFilterIds = countryIds;
        }
        if (countryIds.size() > 0) {
            try {
                countryDomains = new ArrayList<HashMap<String, String>>();
                for (int i = 0; i < countryIds.size(); i++) {
                    ArrayList<CountryDomain> countrydomain = dataStore.repository.getDomainsByCountry(dataStore, countryIds.get(i));
                    if (countrydomain.size() > 0) {
                        for (int j = 0; j < countrydomain.size(); j++) {
                            HashMap<String, String> map = new HashMap<String, String>();
                            for (int domainId : domainIds) {
                                if (countrydomain.get(j).getDomainId() == domainId) {
                                    map.put(getResources().getString(R.string.c_id), countrydomain.get(j).getCountryId() + "");
                                    map.put(getResources().getString(R.string.d_id), countrydomain.get(j).getDomainId() + "");
                                    countryDomains.add(map);
                                }
                            }
                        }
                    }
                }
            } catch (IndexOutOfBoundsException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Called only from the multiple-entity branch, where the first case applies; the other case
     * uses the single current entity.
     */
    private ArrayList<Integer> getCountryIds() {
        ArrayList<Integer> countryIdList = new ArrayList<Integer>();
        if (ObsanexHelper.getInstance().isMultipleEntity(getActivity())) {
            countryIdList = dataStore.repository.getCountryIdsForLegalEntities(dataStore, ClientMainPage.entityIds);
        } else {
            countryIdList = dataStore.repository.getCountryIdsForLegalEntities(dataStore, currentEntityIds);
        }
        return countryIdList;
    }

    /**
     * Online, it resets to the default country filter and fetches; offline, it redraws from the
     * stored rows. filterUpdated is then set, so later visibility changes do not fetch again.
     */
    private void reloadOnResume() {
        timeZoneInput.setText("");
        if (NetworkUtil.isOnline(getActivity())) {
            resetToCountryFilter();
            requestChartJson();
        } else {
            updateChart();
        }
        filterUpdated = true;
    }

    /**
     * Unlike reloadOnResume, this also returns to month mode and rebuilds the default
     * country/domain pairs before fetching, so a filter chosen earlier is dropped.
     */
    private void resetAndReload() {
        timeZoneInput.setText("");
        chartMode = "Month";
        monthToggle.setVisibility(View.VISIBLE);
        yearToggle.setVisibility(View.GONE);
        buildCountryDomains();
        if (NetworkUtil.isOnline(getActivity())) {
            resetToCountryFilter();
            requestChartJson();
        } else {
            updateChart();
        }
    }

    /**
     * Sets the years back to the current year and clears previousFilterType, so fetchChartData
     * sends the "Group" entity. It sets filterType to countries, so the title uses the group name,
     * and builds the payload for baseYear; callers then send it with requestChartJson.
     */
    private void resetToCountryFilter() {
        baseYear = ObsanexHelper.getInstance().getCurrentYear(getActivity());
        displayedYear = baseYear;
        initialYear = baseYear;
        previousFilterType = "";
        filterType = getResources().getString(R.string.filter_type_countries);
        previousYearButton.setVisibility(View.VISIBLE);
        nextYearButton.setVisibility(View.GONE);
        fetchChartData(baseYear);
    }

    private void bindViews(View inflatedView) {
        // The encryption helper is created here, before any request can run.
        cryptoHelper = new EncryptionHelper(getActivity());
        if (ObsanexHelper.getInstance().isTabletLayout(getActivity())) {
            isCompactMode = true;
        }
        chartMessageView = (TextView) inflatedView.findViewById(R.id.chart_msg);
        filterButton = (FloatingActionButton) inflatedView.findViewById(R.id.filter);
        chartWebView = (WebView) inflatedView.findViewById(R.id.chart);
        chartMenuButton = (ImageView) inflatedView.findViewById(R.id.chart_menu);
        groupNameView = (TextView) inflatedView.findViewById(R.id.groupName);
        chartCard = (CardView) inflatedView.findViewById(R.id.cardView);
        chartScroll = inflatedView.findViewById(R.id.webViewScroll);
        previousYearButton = (Button) inflatedView.findViewById(R.id.preYear);
        nextYearButton = (Button) inflatedView.findViewById(R.id.nexYear);
        nextYearButton.setVisibility(View.GONE);
        generatedOnView = (TextView) inflatedView.findViewById(R.id.timeZoneView);
        monthToggle = (LinearLayout) inflatedView.findViewById(R.id.ch_month);
        yearToggle = (LinearLayout) inflatedView.findViewById(R.id.ch_year);
        groupNameView.setText("" + ObsanexHelper.getGname(getActivity()));
        // Must follow the lookups above, since it styles the WebView, card, filter button and both
        // year buttons.
        applyChartTheme();
        loadingDialog = new ProgressDialog(getActivity());
        loadingDialog.setMessage("Please wait...");
        // The dialog cannot be cancelled, so it stays until a response or error handler dismisses
        // it.
        loadingDialog.setCancelable(false);
        setHasOptionsMenu(true);
        timeZoneInput = inflatedView.findViewById(R.id.timeZones);
        timeZoneInput.setFilters(new InputFilter[]{ObsanexHelper.nonPrintableFilter});
        generatedOnTexts = new JSONArray();
        if (loadTimeZones().size() > 0) {
            StringArrayAdapter customAdapter = new StringArrayAdapter(getActivity(), R.layout.custom_search_items, loadTimeZones());
            timeZoneInput.setAdapter(customAdapter);
            // Suggestions appear after one typed character; picking one hides the keyboard and
            // loads that zone's generated-on text.
            timeZoneInput.setThreshold(1);
            timeZoneInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    ObsanexHelper.hideKeyboard(getActivity());
                    TextView t = (TextView) view.findViewById(R.id.textView);
                    loadFiltersForTimeZone(t.getText().toString());
                }
            });
        }
    }

    /**
     * Applies the theme colors to the year buttons, the chart background and the filter button.
     */
    private void applyChartTheme() {
        // Theme indexes 0 to 3 each set matching drawables and colors; any other value leaves the
        // layout defaults.
        switch (ObsanexHelper.getInstance().getAppTheme(getActivity())) {
            case 0:
                setThemeButtonBackground(R.drawable.button_round_one);
                chartWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_1));
                chartCard.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_1));
                filterButton.setBackgroundTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.colorAccentThemeOne)));
                break;
            case 1:
                setThemeButtonBackground(R.drawable.button_round_two);
                chartWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_2));
                chartCard.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_2));
                filterButton.setBackgroundTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.colorAccentThemeTwo)));
                break;
            case 2:
                setThemeButtonBackground(R.drawable.button_round_three);
                chartWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_3));
                chartCard.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_3));
                filterButton.setBackgroundTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.colorAccentThemeThree)));
                break;
            case 3:
                setThemeButtonBackground(R.drawable.button_round_four);
                chartWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_4));
                chartCard.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_4));
                filterButton.setBackgroundTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.colorPrimaryDarkThemeFour)));
                break;
        }
    }

    /**
     * Gives both year paging buttons the same background drawable.
     */
    private void setThemeButtonBackground(int RES_ID) {
        previousYearButton.setBackgroundResource(RES_ID);
        nextYearButton.setBackgroundResource(RES_ID);
    }
}
