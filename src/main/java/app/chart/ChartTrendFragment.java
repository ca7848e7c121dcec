/*
 * Shows a comparative compliance trend chart, month-wise or year-wise, in a WebView. It first
 * loads an HTML page; when that page finishes, it loads a script string built from rows kept in a
 * local store. Fetching starts in resetFilter, which runs from onStart or setUserVisibleHint,
 * whichever finds the fragment both started and visible. buildRequestBody prepares a request that
 * loadChartData encrypts and posts, and handleChartResponse clears the store, saves the returned
 * rows, builds the legend and redraws. The status icons, the filter screen's result and offline
 * refreshes redraw from the stored rows without a new dashboard request, and a chosen time zone
 * only changes the generated-on text.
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
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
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

import analytics.AnalyticsTracker;
import app.approval.ui.DashboardFragment;
import app.data.ComplianceRepository;
import app.data.DatabaseCleaner;
import app.data.DatabaseHelper;
import app.data.EncryptionHelper;
import app.data.NetworkUtil;
import app.lists.StringArrayAdapter;
import charts.ChartLabel;
import app.model.CountryDomain;
import charts.TrendChart;
import network.JsonRequest;
import app.request.ComplianceState;
import app.request.ObsanexHelper;
import app.request.KeyComparator;
import app.request.RequestFactory;
import toast.ToastUtil;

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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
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

public class ChartTrendFragment extends Fragment {

    private WebView chartWebView;
    private TextView groupNameText;
    private TextView chartMessage;
    private CardView chartCard;
    private ImageView chartMenuButton;
    private String simpleName = ChartTrendFragment.class.getSimpleName();
    /**
     * Holds the current entity id, added at most once by loadFilterData. Single-entity lookups
     * read its first element, and buildRequestBody sends it when the app is not in multiple-entity
     * mode.
     */
    private ArrayList<Integer> currentEntityIds = new ArrayList<>();
    /**
     * Filled from the store by loadFilterData. selectedFilterIds starts as the same list object as
     * countryIds and is replaced by the list the filter screen returns.
     */
    private ArrayList<Integer> countryIds, domainIds, selectedFilterIds;
    /**
     * filterType chooses how filter ids become names: the countries label looks up country names,
     * and any other value goes through getNameByIdAndType. filterName is the title fallback when
     * the last looked-up name is empty.
     */
    private String filterType = "Countries", filterName = "";
    /**
     * comparativeYear is the year text shown in month titles and parsed into selectedYear.
     * chartStatus holds one of the three status labels and decides which count becomes the plotted
     * percentage.
     */
    String comparativeYear = "", filterGroup = "", timeZoneName, selectedTimeZone,
            currentDateText = "", chartStatus = "Complied", generatedOnText;

    /**
     * Encrypts request bodies and decrypts replies. It is created in bindViews, so no request can
     * be sent before onViewCreated has run.
     */
    EncryptionHelper responseCodec;
    /**
     * Local database holding the trend rows and year labels. handleChartResponse clears it on each
     * dashboard reply before writing the new rows.
     */
    public DatabaseHelper trendStore;
    /**
     * Reads rows back from trendStore for refreshChartView and for the two chart builders.
     */
    public ComplianceRepository trendQueries;
    public DatabaseCleaner comparisonStore;
    FloatingActionButton filterButton;
    private Button previousYearButton, nextYearButton;
    AutoCompleteTextView timeZoneInput;
    /**
     * Shown while a dashboard or time zone request is pending, and hidden by the response handlers
     * and by showChartError.
     */
    public ProgressDialog progressDialog;
    /**
     * Month and year toggles. Each click handler hides the tapped toggle, shows the other one,
     * switches chartType and refetches for the current year.
     */
    LinearLayout m_ch, y_ch;
    /**
     * Overwritten by refreshChartView and again for each filter id inside both chart builders, so
     * it holds whatever was read last.
     */
    List<TrendChart> yearlyRecords;
    List<ChartLabel> labelRecords;
    private RequestFactory filterRequestBuilder;
    /**
     * Built by buildRequestBody and sent by loadChartData, so every fetch path builds it first. It
     * stays null until the first build.
     */
    private JSONArray requestBody;
    /**
     * Holds two entries, the date text and then the country-domain legend. buildLegend sets it,
     * and it is passed as the second script argument.
     */
    JSONArray chartLegend;
    ImageView showCompliedIcon, showNotCompliedIcon, showDelayedIcon;
    private boolean isFirstLoad = true;
    /**
     * isResumed is set in onStart. isFilterCleared turns true after the first resetFilter; after
     * that, visibility changes only redraw.
     */
    private Boolean isResumed = false, isVisibleToUser = false, isFilterCleared = false;
    String chartUrl = "";
    /**
     * True on tablet layouts; passed as the last script argument.
     */
    private boolean isFlagEnabled = false;
    /**
     * Static, so every instance of this fragment shares it. Each map holds a country id under the
     * c_id key and a domain id under the d_id key, and both loadFilterData and the filter screen's
     * result replace the list.
     */
    public static ArrayList<HashMap<String, String>> countryDomainMaps = new ArrayList<>();
    /**
     * Holds the single element 1 while stored rows exist and is empty otherwise; passed as the
     * fourth script argument.
     */
    JSONArray showFlags;
    /**
     * Formats with two decimals and US symbols, so the text always uses a dot and
     * Double.parseDouble can read it back on any device locale. For example, 66.666… becomes
     * "66.67" and then 66.67.
     */
    DecimalFormat oneDigit = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * latestYear is the current year at the last reset and bounds the year buttons. selectedYear
     * moves by one per button tap, and defaultYear follows it.
     */
    int defaultYear = 0, latestYear = 0, selectedYear = 0;
    /**
     * Holds comparativeYear when that value contains a dash, otherwise it is empty.
     */
    String addedYear = "";
    /**
     * Either "Month" or "Year". It picks the builder and the script prefix in onPageFinished and
     * is sent with each dashboard request.
     */
    String chartType = "Month";
    /**
     * One-element array holding the generated-on text. The dashboard reply's current date or a
     * time zone reply replaces it, and it is passed as the third script argument.
     */
    private JSONArray generatedOnList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the framework would not call onCreateOptionsMenu, and the refresh item
        // would never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu_item_share item inflated here is handled as a refresh in onOptionsItemSelected.
        inflater.inflate(R.menu.ic_refresh, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Refresh returns to the default state: Complied status, month mode, no filter group, and filter ids reloaded from the store. All of this happens before
     * refreshChart builds the request from them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_share) {
            filterType = getResources().getString(R.string.filter_type_countries);
            chartStatus = getResources().getString(R.string.complied_label);
            // Only the complied icon blinks, so the icons show the status that the refresh
            // restores.
            showCompliedIcon.startAnimation(createBlinkAnimation());
            showNotCompliedIcon.setAnimation(null);
            showDelayedIcon.setAnimation(null);

            // comparativeYear stays: it names the stored rows that an offline refresh redraws
            filterGroup = "";
            chartType = "Month";
            m_ch.setVisibility(View.VISIBLE);
            y_ch.setVisibility(View.GONE);
            // Rebuilds countryIds, domainIds, selectedFilterIds and countryDomainMaps, undoing any
            // filter screen selection before the request is built.
            loadFilterData();

            timeZoneInput.setText("");
            // When online, this resets the year trio to the current year, rebuilds the request and
            // fetches. When offline, it redraws the stored rows.
            refreshChart();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chart_trend, container, false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Keeps the refresh item visible every time the menu is prepared.
        menu.findItem(R.id.menu_item_share).setVisible(true);

    }

    /**
     * Runs when visibility to the user changes. Loading needs both this and onStart, and whichever
     * arrives second triggers it. The first load resets the filter and fetches; later calls only
     * redraw from the store.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        // Clears the flag that onActivityResult sets; onStart resets the filter only while this
        // flag is false.
        DashboardFragment.sFlag = false;
        // load the chart once the fragment is resumed and visible to the user
        if (isResumed && this.isVisibleToUser) {

            if (!isFilterCleared) {
                resetFilter();
            } else {
                refreshChartView();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array means the request was interrupted, and it is treated as a
        // denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            downloadChart();
        } else {
            // From API 23, a denied permission whose rationale is no longer offered was denied
            // with "don't ask again", so a message about enabling it in settings is shown instead
            // of the plain denial.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions.length > 0 && !shouldShowRequestPermissionRationale(permissions[0])) {
                ToastUtil.show(getActivity(), getResources().getString(R.string.permanantly_disabled_storage_permission), Toast.LENGTH_SHORT, 4);

            } else {
                ToastUtil.show(getActivity(), getResources().getString(R.string.permission_denied), Toast.LENGTH_SHORT, 3);
            }
        }
    }

    /**
     * The request code must match the one openFilter uses. sFlag is set so that onStart does not reset
     * the filter just chosen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null intent comes back when the filter screen closes without a result, and it is
        // ignored.
        if (requestCode == ComplianceState.maxRetries && data != null) {
            DashboardFragment.sFlag = true;
            // The chained assignment keeps the raw type in filterGroup, so buildRequestBody can
            // still send "Group". filterType, by contrast, is turned into the countries label for
            // the name lookups. For example, "Group" leaves filterGroup as "Group" and filterType
            // as countries.
            filterGroup = filterType = data.getStringExtra(getResources().getString(R.string.label_filter_type));
            filterName = data.getStringExtra(getResources().getString(R.string.lable_FilterName));
            selectedFilterIds = data.getIntegerArrayListExtra("selected_filter_ids");
            if (filterType.equals(getResources().getString(R.string.label_type_Group))) {
                filterType = getResources().getString(R.string.filter_type_countries);
            }
            comparativeYear = data.getStringExtra(getResources().getString(R.string.label_comparative_year));

            ArrayList<HashMap<String, String>> selectedMaps = (ArrayList<HashMap<String, String>>) data
                    .getSerializableExtra(getResources().getString(R.string.label_countryDomains));
            // The LinkedHashSet drops maps with equal contents and keeps the first-seen order. For
            // example, [{c1,d2},{c1,d2},{c3,d4}] becomes [{c1,d2},{c3,d4}].
            Set<HashMap<String, String>> set = new LinkedHashSet<>();
            set.addAll(selectedMaps);
            ArrayList<HashMap<String, String>> uniqueMaps = new ArrayList<>(set);
            String currentDate = data.getExtras().getString(getResources().getString(R.string.label_current_date));

            // clear empties the old list object for anyone still holding it, and then the static
            // field points at the deduplicated list.
            countryDomainMaps.clear();
            countryDomainMaps = uniqueMaps;
            // The legend takes its date from the filter screen's extras, and the chart is then
            // redrawn from the store without a dashboard request here.
            buildLegend(uniqueMaps, currentDate);
            refreshChartView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Closes any soft keyboard left open by the time zone field or by the previous screen.
        ObsanexHelper.hideKeyboard(getActivity());

    }

    @Override
    public void onStart() {
        super.onStart();

        // isResumed is set here rather than in onResume. The reset runs only if the fragment is
        // visible, no filter was chosen since the last visibility change, and no reset has
        // happened yet.
        isResumed = true;
        if (isVisibleToUser && isResumed && !DashboardFragment.sFlag && !isFilterCleared) {

            resetFilter();
        }
    }

    class ChartWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView webView, String str) {

            // isAdded guards getResources, which throws once the fragment is detached while the
            // page is still loading.
            if (isAdded()) {

                try {
                    String gotChartData;
                    yearRows = new JSONArray();
                    yearRows.put("mfalse");
                    // chartType picks the year or month builder and the script prefix resource.
                    // Five values follow the prefix, separated by commas and closed with ')': the
                    // chart data, legend, generated-on text, flags and the tablet flag, each
                    // JSONArray rendered as JSON text.
                    if (chartType.equalsIgnoreCase("Year")) {
                        gotChartData = getResources().getString(R.string.update_comparative_trend_line_year_wise_chart) + buildYearChartData() + ","
                                + chartLegend + "," + generatedOnList + "," + showFlags + "," + isFlagEnabled + ")";
                    } else {
                        gotChartData = getResources().getString(R.string.update_comparative_trend_line_month_wise_chart) + buildMonthChartData() + ","
                                + chartLegend + "," + generatedOnList + "," + showFlags + "," + isFlagEnabled + ")";
                    }
                    // The last script string is kept so that the full-screen activity can replay
                    // it.
                    chartUrl = gotChartData;

                    webView.loadUrl(chartUrl);
                } catch (Exception e) {
                    // Any failure while building the data leaves the page loaded but without chart
                    // data.
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Popup opened from the chart menu button, offering a save action and a full-screen view of
     * the current chart.
     */
    public class ChartPopupDialog extends Dialog {
        public Activity activity;

        public ChartPopupDialog(Activity a) {
            super(a);
            this.activity = a;

        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Android requires the window feature to be requested before setContentView, so this
            // order cannot change.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.popup_layout);

            ImageView m_downloadChart = (ImageView) findViewById(R.id.saveChart);
            ImageView fullScreen = (ImageView) findViewById(R.id.chart_fullscreen);

            m_downloadChart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hands the chart WebView to the helper's print dialog, then closes the popup.
                    downloadChart();
                    dismiss();
                }
            });

            fullScreen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ChartFullScreenActivity.class);
                    // Passes the last script string, with every "mfalse" replaced by "true",
                    // together with the download title to the full-screen activity.
                    intent.putExtra("jsUrl", chartUrl.replace("mfalse", "true"));
                    intent.putExtra("chartType", ChartTrendFragment.this.getResources().getString(R.string.download_trend_chart));

                    ChartTrendFragment.this.startActivity(intent);
                    dismiss();
                }
            });
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onViewCreated(View m_view, Bundle savedInstanceState) {
        super.onViewCreated(m_view, savedInstanceState);
        // bindViews must run first, because it creates responseCodec and progressDialog and finds
        // the views that configureWebView and the listeners below use.
        bindViews(m_view);
        configureWebView();
        // The store singletons are fetched before loadFilterData, which queries trendStore.
        trendStore = DatabaseHelper.getInstance(getActivity());
        trendQueries = ComplianceRepository.getInstance();
        comparisonStore = DatabaseCleaner.getInstance();
        filterRequestBuilder = RequestFactory.getInstance();

        loadFilterData();

        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View m_view) {
                openFilter(m_view);
            }
        });

        chartMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View m_view) {
                new ChartPopupDialog(getActivity()).show();
            }
        });

        showCompliedIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View m_view) {
                // Each status icon changes chartStatus, redraws from the store and then shows a
                // toast with the new status.
                showCompliedOnly();
                ToastUtil.show(getActivity(), chartStatus, Toast.LENGTH_SHORT, 1);

            }
        });

        showNotCompliedIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View m_view) {
                showNotCompliedOnly();
                ToastUtil.show(getActivity(), chartStatus, Toast.LENGTH_SHORT, 1);

            }
        });

        showDelayedIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View m_view) {
                showDelayedCompliance();
                ToastUtil.show(getActivity(), chartStatus, Toast.LENGTH_SHORT, 1);
            }
        });

        previousYearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectedYear is decremented before onPreviousYear, so the request is for the new
                // year. If latestYear is L and the chart shows L, one tap requests L-1.
                selectedYear = selectedYear - 1;
                defaultYear = selectedYear;
                onPreviousYear(selectedYear);
            }
        });

        nextYearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View m_view) {
                // Incremented before onNextYear, which hides this button once selectedYear reaches
                // latestYear.
                selectedYear = selectedYear + 1;
                defaultYear = selectedYear;
                onNextYear(selectedYear);
            }
        });

        m_ch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Year mode covers all year labels at once, so both year buttons are hidden.
                m_ch.setVisibility(View.GONE);
                y_ch.setVisibility(View.VISIBLE);
                chartType = "Year";
                loadYearData(ObsanexHelper.getInstance().getCurrentYear(getActivity()));
                previousYearButton.setVisibility(View.GONE);
                nextYearButton.setVisibility(View.GONE);
            }
        });

        y_ch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Month mode restarts at the current year, so only the previous button is shown.
                m_ch.setVisibility(View.VISIBLE);
                y_ch.setVisibility(View.GONE);
                chartType = "Month";
                loadYearData(ObsanexHelper.getInstance().getCurrentYear(getActivity()));

                previousYearButton.setVisibility(View.VISIBLE);
                nextYearButton.setVisibility(View.GONE);
            }
        });

    }

    private void downloadChart() {
        // Prints the chart's WebView through the helper, using the trend chart title.
        ObsanexHelper.getInstance().showPrintDialog(getResources().getString(R.string.download_trend_chart), chartWebView, getActivity());
    }

    /**
     * Every stored row carries all three counts, so switching status needs no request: only
     * chartStatus, the blinking icon and the redraw change. The other two status methods follow
     * the same pattern.
     */
    public void showCompliedOnly() {
        showCompliedIcon.startAnimation(createBlinkAnimation());
        showNotCompliedIcon.setAnimation(null);
        showDelayedIcon.setAnimation(null);
        chartStatus = getResources().getString(R.string.complied_label);
        refreshChartView();
    }

    private void showNotCompliedOnly() {
        showCompliedIcon.setAnimation(null);
        showNotCompliedIcon.startAnimation(createBlinkAnimation());
        showDelayedIcon.setAnimation(null);
        chartStatus = getResources().getString(R.string.not_complied_label);
        refreshChartView();
    }

    private void showDelayedCompliance() {
        showCompliedIcon.setAnimation(null);
        showNotCompliedIcon.setAnimation(null);
        showDelayedIcon.startAnimation(createBlinkAnimation());
        chartStatus = getResources().getString(R.string.delayed_compliance_label);
        refreshChartView();
    }

    /**
     * The online path resets the years and builds the request before fetching. The offline path
     * redraws the stored rows.
     */
    private void refreshChart() {

        if (NetworkUtil.isConnected(getContext())) {
            resetFilterAndLoad();
            loadChartData();
        } else {
            refreshChartView();
        }

    }

    public void refreshChartView() {
        // Only the size of this list is used here; the builders read their own rows again when the
        // page finishes.
        yearlyRecords = trendQueries.getTrendChartAll(trendStore);
        labelRecords = trendQueries.getTrendYears(trendStore);
        // The page is loaded in both branches. The load finishes later on the UI thread, so
        // showFlags is already set when onPageFinished reads it.
        if (yearlyRecords.size() > 0) {
            showChartView();

            loadChartHtml();
        } else {
            loadChartHtml();
            showEmptyView();

        }
    }

    private void showChartView() {
        // A non-empty flag array tells the chart script that data exists.
        showFlags = new JSONArray();
        showFlags.put(1);
        chartWebView.setVisibility(View.VISIBLE);
        chartMessage.setVisibility(View.GONE);
        chartMenuButton.setVisibility(View.VISIBLE);
    }

    private void showEmptyView() {
        // An empty flag array is passed to the chart script, and the chart menu is hidden, since
        // there is nothing to save or enlarge.
        showFlags = new JSONArray();
        chartWebView.setVisibility(View.VISIBLE);
        chartMenuButton.setVisibility(View.GONE);
    }

    private void loadChartHtml() {
        String htmlFile = getResources().getString(R.string.chart_html);
        // Loading the page is what triggers onPageFinished, which then injects the chart data.
        chartWebView.loadUrl(htmlFile);
    }

    private void openFilter(View m_view) {
        AnalyticsTracker.getInstance().track(filterButton);

        // The year trio restarts at the current year so that navigation after filtering begins
        // from the latest year.
        int currentYear = ObsanexHelper.getInstance().getCurrentYear(getActivity());
        latestYear = currentYear;
        selectedYear = currentYear;
        defaultYear = currentYear;

        if (chartType.equalsIgnoreCase("Month")) {
            previousYearButton.setVisibility(View.VISIBLE);
            nextYearButton.setVisibility(View.GONE);
        }

        Intent chartFilter = new Intent(getActivity(), FilterActivity.class);
        chartFilter.putExtra("chart_type", chartType);

        // The request code used here must match the one onActivityResult checks.
        ComplianceState.attempt = 3;
        startActivityForResult(chartFilter, ComplianceState.maxRetries);

    }

    private void showChartError(VolleyError requestError) {

        // The progress dialog is hidden first so it never stays up after a failure.
        hideProgress();
        // A missing networkResponse means no HTTP reply arrived, for example after a timeout or
        // when the connection fails.
        if (requestError.networkResponse == null) {
            ToastUtil.show(getActivity(), getString(R.string.process_failed), Toast.LENGTH_LONG, 3);

        } else {
            // A 401 clears app data, logs out and closes the host activity.
            if (requestError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) { // Session Expired

                AppController.getInstance().clearAppData();
                ObsanexHelper.logout(getActivity());
                ToastUtil.show(getActivity(), getString(R.string.session_expired), Toast.LENGTH_SHORT, 3);

                getActivity().finish();

            } else if (!isFirstLoad) {
                isFirstLoad = false;
            } else {
                ToastUtil.show(getActivity(), getActivity().getString(R.string.process_failed), Toast.LENGTH_LONG, 3);

            }
        }
    }

    /**
     * Posts the prepared requestBody to the client dashboard endpoint. The caller header comes
     * from the helper's getFormUrl with its own form number. Replies go to handleChartResponse and
     * errors to retryAfterError, so buildRequestBody must have run first.
     */
    public void loadChartData() {

        showProgress();
        String t = ObsanexHelper.getInstance().getFormUrl(getActivity(), 34);

        // The encrypted body and the header value are captured in final locals because the
        // anonymous request reads them later.
        final String p = responseCodec.encryptWithEeKey(requestBody.toString());
        final String k = t;
        JsonRequest jsonObjReq = new JsonRequest(Request.Method.POST,
                NativeUtility.getClientHost() + getString(R.string.client_dashboard), createChartListener(), createErrorListener()) {

            @Override
            public byte[] getBody() {
                try {
                    // An encryption result of null produces an empty body. Otherwise the string's
                    // bytes use the platform default charset, which is UTF-8 on Android and
                    // matches the declared content type.
                    return p == null ? null : p.getBytes();
                } catch (Exception uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", p, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headerValue = new HashMap<String, String>();

                // Both header names and the user agent value come from string resources; the
                // caller header carries the value from getFormUrl.
                headerValue.put(getResources().getString(R.string.user_agent), getResources().getString(R.string.obsanex_android));
                headerValue.put(getResources().getString(R.string.caller_name), k);

                return headerValue;
            }

        };
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * Same request pattern as loadChartData, but posted to the master filters endpoint with a
     * date-time request for the chosen zone. Its reply only changes the generated-on text, and the
     * store is left unchanged.
     */
    public void loadTimezoneData(String selectedTimeZone) {
        // Saved so that handleTimeZoneResponse can show the chosen zone next to the name the
        // server returns.
        this.selectedTimeZone = selectedTimeZone;
        showProgress();
        String k = ObsanexHelper.getInstance().getFormUrl(getActivity(), 0);
        JSONArray tzDateTimeObj = RequestFactory.getInstance().buildDateTimeByZoneRequest(getActivity(), selectedTimeZone);

        final String p = responseCodec.encryptWithEeKey(tzDateTimeObj.toString());
        final String cName = k;

        JsonRequest jsonObjReq = new JsonRequest(Request.Method.POST,
                NativeUtility.getClientHost() + getString(R.string.client_master_filters), createTimeZoneListener(), createErrorListener()) {

            @Override
            public byte[] getBody() {
                try {
                    return p == null ? null : p.getBytes();
                } catch (Exception uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", p, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headerValue = new HashMap<String, String>();

                headerValue.put(getResources().getString(R.string.user_agent), getResources().getString(R.string.obsanex_android));
                headerValue.put(getResources().getString(R.string.caller_name), cName);

                return headerValue;
            }

        };
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }

    private void retryAfterError(final VolleyError requestError) {
        requestError.printStackTrace();
        // The Handler uses the calling thread's looper. After one second, the error is reported if
        // the fragment is still attached; the request is not sent again.
        new Handler().postDelayed(() -> {
            if (isAdded()) {
                showChartError(requestError);
            }
        }, 1000);
    }

    @SuppressLint("LongLogTag")
    private Response.Listener<JsonRequest.ApiResponse> createChartListener() {
        return response -> {
            handleChartResponse(response);
        };
    }

    private Response.ErrorListener createErrorListener() {
        return requestError -> {
            onRequestError(requestError);
        };
    }

    private void onRequestError(VolleyError error) {
        retryAfterError(error);
    }

    @SuppressLint("LongLogTag")
    private Response.Listener<JsonRequest.ApiResponse> createTimeZoneListener() {
        return response -> {
            handleTimeZoneResponse(response);
        };
    }

    /**
     * Builds one data point for one filter and label, using only the count that matches
     * chartStatus. Callers pass the display name as domainName and the "-closed" form as
     * filterName. The percentage is therefore keyed by display name and the counts by the
     * "-closed" form, matching buildYearChartData.
     */
    private JSONObject buildComparisonEntry(int complied, int notComplied, int delayed, int totalCount,
                                            String domainName, String filterName, String year) {
        JSONObject monthObj = new JSONObject();

        try {
            if (chartStatus.equalsIgnoreCase(getResources().getString(R.string.complied_label))) {
                if (complied != 0) {
                    // With Complied status, 2 complied out of 3 gives percentOf 66.666…, formatted
                    // as "66.67" and stored as the text "66.67". A zero count stores numeric zeros
                    // instead, with the total as a number.
                    double pVal = percentOf(complied, totalCount);
                    monthObj.put(domainName, "" + Double.parseDouble(oneDigit.format(pVal)));
                    monthObj.put(filterName + "_ComparativeCount", "" + complied);
                    monthObj.put(filterName + "_TotalCompliance", "" + totalCount);
                } else {
                    monthObj.put(domainName, 0);
                    monthObj.put(filterName + "_ComparativeCount", 0);
                    monthObj.put(filterName + "_TotalCompliance", totalCount);
                }

            } else if (chartStatus.equalsIgnoreCase(getResources().getString(R.string.not_complied_label))) {
                if (notComplied != 0) {
                    double pVal = percentOf(notComplied, totalCount);
                    monthObj.put(domainName, "" + Double.parseDouble(oneDigit.format(pVal)));
                    monthObj.put(filterName + "_ComparativeCount", "" + notComplied);
                    monthObj.put(filterName + "_TotalCompliance", "" + totalCount);
                } else {
                    monthObj.put(domainName, 0);
                    monthObj.put(filterName + "_ComparativeCount", 0);
                    monthObj.put(filterName + "_TotalCompliance", totalCount);
                }
            } else {
                if (delayed != 0) {
                    double pVal = percentOf(delayed, totalCount);
                    monthObj.put(domainName, "" + Double.parseDouble(oneDigit.format(pVal)));
                    monthObj.put(filterName + "_ComparativeCount", "" + delayed);
                    monthObj.put(filterName + "_TotalCompliance", "" + totalCount);
                } else {
                    monthObj.put(domainName, 0);
                    monthObj.put(filterName + "_ComparativeCount", 0);
                    monthObj.put(filterName + "_TotalCompliance", totalCount);
                }
            }
            // mergeByYear and sortByYear both rely on the "year" key added here to every entry.
            monthObj.put("year", year);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return monthObj;
    }

    // Validate the Year once clicked the Next or Previous year
    private void onNextYear(int selectedYear) {

        // Both branches apply the same bounds. Reaching latestYear loads the data and hides the
        // next button, a year below latestYear-4 does nothing, and any other year loads and shows
        // the previous button.
        if (addedYear.contains("-")) {
            if (selectedYear == latestYear) {
                loadYearData(selectedYear);
                nextYearButton.setVisibility(View.GONE);


            } else if (selectedYear < latestYear - 4) {
            } else {
                loadYearData(selectedYear);
                previousYearButton.setVisibility(View.VISIBLE);
            }

        } else {
            if (selectedYear == latestYear) {
                loadYearData(selectedYear);
                nextYearButton.setVisibility(View.GONE);
            } else if (selectedYear < latestYear - 4) {
            } else {
                loadYearData(selectedYear);
                previousYearButton.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * The body must be rebuilt for the year before loadChartData posts it.
     */
    private void loadYearData(int year) {
        buildRequestBody(year);
        loadChartData();
    }

    /**
     * An empty or "Group" filterGroup is sent as "Group"; otherwise filterType is sent. With
     * multiple entities, the entity ids from ClientMainPage replace currentEntityIds.
     */
    private void buildRequestBody(int year) {
        String k = "";

        if (filterGroup.equalsIgnoreCase("") || filterGroup.equalsIgnoreCase("Group")) {
            k = "Group";
        } else {
            k = filterType;
        }
        boolean isMultiEntity = ObsanexHelper.getInstance().isMultipleEntity(getActivity());
        // chartType is part of the request, and handleChartResponse branches on the reply's
        // chart_types field.
        requestBody = filterRequestBuilder.buildComparativeChartRequest(ClientMainPage.currentActivity, k,
                isMultiEntity ? ClientMainPage.entityIds : currentEntityIds,
                countryIds, domainIds, selectedFilterIds,
                "", "",
                countryDomainMaps, trendStore, year, chartType, responseCodec);

    }

    // Validate the Year once clicked the Next or Previous year
    private void onPreviousYear(int currentYear) {


        // This local variable shadows the field and marks the earliest allowed year, so the
        // buttons span the five years from latestYear-4 to latestYear. With latest year L,
        // pressing previous from L-3 loads L-4 and hides the previous button.
        int defaultYear = latestYear - 4;

        loadYearData(currentYear);
        if (currentYear == defaultYear) {
            previousYearButton.setVisibility(View.GONE);


        } else {
            nextYearButton.setVisibility(View.VISIBLE);


        }
    }

    // Drawing  Month Chart
    public JSONArray buildMonthChartData() {
        // Returns [dataPoints, title, legendNames]. Each filter id's rows become one entry per
        // year label, and rows with the same label inside one filter are summed. All filters'
        // entries are then merged by label and sorted by date.
        JSONArray monthTrendYears = new JSONArray();
        JSONArray monthDataArray = new JSONArray();
        JSONArray gYears = new JSONArray(); // Graph legend names
        try {

            int trendCount = 0, filterId;
            String filterName = "";
            List<Integer> trendFilterIds = trendStore.complianceQueries.getTrendFilterIds(trendStore);

            for (int i = 0; i < trendFilterIds.size(); i++) {
                filterId = trendFilterIds.get(i);
                // Any filterType other than the countries label looks up names by id and type.
                if (!filterType.equals(getResources().getString(R.string.filter_type_countries))) {
                    filterName = trendStore.complianceQueries.getNameByIdAndType(trendStore, filterId, filterType);
                } else {
                    filterName = trendStore.complianceQueries.getCountryNameById(trendStore, filterId);
                }

                yearlyRecords = trendQueries.getTrendChart(trendStore, filterId);

                // For example, "X (closed)" becomes "X -closed". That form keys the count fields,
                // while the display name keys the percentage.
                String domainName = filterName.replace("(closed)", "-closed");

                // Records each label already added for this filter, so repeated labels are summed
                // instead of added twice.
                ArrayList<HashMap<String, Object>> monthYearList = new ArrayList<>();

                JSONArray yearWiseData = new JSONArray();

                for (int j = 0; j < yearlyRecords.size(); j++) {

                    HashMap<String, Object> yearWiseCountData = new HashMap<>();
                    JSONObject monthObj = new JSONObject();

                    int com_count = yearlyRecords.get(j).getCompliedCount();
                    int not_count = yearlyRecords.get(j).getNotCompliedCount();
                    int del_count = yearlyRecords.get(j).getDelayedCount();
                    int tot_count = yearlyRecords.get(j).getTotalCompliances();

                    String year = yearlyRecords.get(j).getDomainYear();
                    // trendCount counts rows with any non-zero count across all filters; if it
                    // stays zero, the data is emptied below.
                    if (com_count != 0 || not_count != 0 || del_count != 0 || tot_count != 0) {
                        trendCount++;
                    }

                    boolean isYearAlreadyExists = false;
                    // Check whether data already added
                    if (monthYearList.size() > 0) {
                        // The labeled block stops the search at the first matching label.
                        PROCESS_DATA:
                        {
                            for (HashMap<String, Object> readYear : monthYearList) {
                                String q_year = (String) readYear.get("year");
                                if (year.equalsIgnoreCase(q_year)) {
                                    isYearAlreadyExists = true;
                                    break PROCESS_DATA;
                                }
                            }
                        }
                        if (isYearAlreadyExists) {
                            for (int j2 = 0; j2 < yearWiseData.length(); j2++) {
                                JSONObject existChartData = yearWiseData.getJSONObject(j2);
                                String existYear = existChartData.getString("year");

                                if (year.equalsIgnoreCase(existYear)) {

                                    JSONObject jsonObjectA = new JSONObject();
                                    // getInt also reads the numeric strings that
                                    // buildComparisonEntry stores. Two rows with complied 2 of 5
                                    // and 1 of 3 become one entry with 3 of 8, shown as 37.5.
                                    tot_count = tot_count + existChartData.getInt(domainName + "_TotalCompliance");

                                    if (chartStatus.equalsIgnoreCase(getResources().getString(R.string.complied_label))) {
                                        com_count = com_count + existChartData.getInt(domainName + "_ComparativeCount");
                                        monthObj = buildComparisonEntry(com_count, 0, 0, tot_count, filterName, domainName, year);

                                        // The entry at index j2 is replaced, not added, so each
                                        // label keeps one entry per filter.
                                        yearWiseData.put(j2, monthObj);
                                    } else if (chartStatus.equalsIgnoreCase(getResources().getString(R.string.not_complied_label))) {
                                        not_count = not_count + existChartData.getInt(domainName + "_ComparativeCount");
                                        monthObj = buildComparisonEntry(0, not_count, 0, tot_count, filterName, domainName, year);

                                        yearWiseData.put(j2, monthObj);
                                    } else {
                                        del_count = del_count + existChartData.getInt(domainName + "_ComparativeCount");
                                        monthObj = buildComparisonEntry(0, 0, del_count, tot_count, filterName, domainName, year);

                                        yearWiseData.put(j2, monthObj);
                                    }

                                }
                            }
                        }
                    }

                    // A new label adds the entry, registers the name for the legend and records
                    // the counts for later sums.
                    if (!isYearAlreadyExists) {
                        monthObj = buildComparisonEntry(com_count, not_count, del_count, tot_count, filterName, domainName, year);

                        addIfAbsent(filterName, gYears);
                        if (monthObj.length() > 0) {
                            yearWiseData.put(monthObj);
                        }

                        yearWiseCountData.put("com_count", com_count);
                        yearWiseCountData.put("not_count", not_count);
                        yearWiseCountData.put("del_count", del_count);
                        yearWiseCountData.put("tot_count", tot_count);
                        yearWiseCountData.put("year", year);

                        monthYearList.add(yearWiseCountData);
                    }

                }
                // Copies this filter's entries to the flat array that mergeByYear combines across
                // filters.
                for (int k = 0; k < yearWiseData.length(); k++) {
                    JSONObject mo = yearWiseData.getJSONObject(k);
                    monthDataArray.put(mo);
                }
            }

            // mergeByYear groups entries in a HashMap and loses their order, which is why
            // sortByYear follows it.
            JSONArray safeMonthTrendYears = mergeByYear(monthDataArray);
            monthDataArray = sortByYear(safeMonthTrendYears);

            // A value like "A-B" keeps the whole text in addedYear and parses A into selectedYear.
            // An empty or non-numeric value throws here, and the catch below returns the
            // still-empty result array.
            if (comparativeYear.contains("-")) {
                addedYear = comparativeYear;
                String[] yearValue = addedYear.split("-");
                selectedYear = Integer.parseInt(yearValue[0]);
            } else {
                addedYear = "";
                selectedYear = Integer.parseInt(comparativeYear);
            }

            if (trendCount == 0) {
                monthDataArray = new JSONArray();
            }

            monthTrendYears.put(monthDataArray);

            // The title uses the last looked-up name, or the filterName field when that name is
            // empty. The [bold] markup is passed through to the chart script.
            if (!filterType.equals(getResources().getString(R.string.filter_type_countries))) {


                if (filterName.equalsIgnoreCase("")) {
                    monthTrendYears.put(chartStatus + " of [bold]" + this.filterName + "[/] " + "(" + comparativeYear + ")");

                } else {
                    monthTrendYears.put(chartStatus + " of [bold]" + filterName + "[/] " + "(" + comparativeYear + ")");
                }

            } else {
                monthTrendYears.put(chartStatus + " (" + comparativeYear + ")");
            }
            // Legend names appear in first-seen order, with case-insensitive duplicates removed by
            // addIfAbsent.
            monthTrendYears.put(gYears);

            return monthTrendYears;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return monthTrendYears;
    }

    // Drawing Annual Chart
    public JSONArray buildYearChartData() {
        // Returns the same three-part shape as the month builder. There is one data object per
        // year label, and each filter adds its own keys to it. The title covers the first to the
        // last sorted label.
        JSONArray comparativeJsonArray = new JSONArray();
        JSONArray comparativeArray = new JSONArray();
        JSONArray gYears = new JSONArray();
        List<ChartLabel> sortedLabelRecords;
        List<Integer> trendFilterIds;
        int trendCount = 0;
        String filterName = "";
        int filterId = 0;

        try {

            sortedLabelRecords = trendQueries.getTrendYears(trendStore);

            // Labels are sorted as strings; for labels of equal length made only of digits, this
            // matches numeric order.
            Collections.sort(sortedLabelRecords, new Comparator<ChartLabel>() {
                @Override
                public int compare(ChartLabel objA, ChartLabel objB) {
                    return objA.getYear().compareTo(objB.getYear());
                }
            });

            for (int y = 0; y < sortedLabelRecords.size(); y++) {
                JSONObject jsonObject = new JSONObject();

                String gY = sortedLabelRecords.get(y).getYear();

                // The filter ids do not depend on the label, so each label iteration gets the same
                // ids.
                trendFilterIds = trendStore.complianceQueries.getTrendFilterIds(trendStore);


                for (int j = 0; j < trendFilterIds.size(); j++) {

                    filterId = trendFilterIds.get(j);


                    if (!filterType.equals(getResources().getString(R.string.filter_type_countries))) {
                        filterName = trendStore.complianceQueries.getNameByIdAndType(trendStore, filterId, filterType);
                    } else {
                        filterName = trendStore.complianceQueries.getCountryNameById(trendStore, filterId);
                    }

                    yearlyRecords = trendQueries.getTrendChart(trendStore, filterId);


                    String domainName = filterName.replace("(closed)", "-closed");
                    // The sums restart for each filter, so each filter's keys in the label's
                    // object reflect only that filter's rows.
                    int totalYearCount = 0;
                    int delayedYearSum = 0;
                    int notCompliedYearSum = 0;
                    int compliedYearSum = 0;


                    for (int i = 0; i < yearlyRecords.size(); i++) {

                        // Rows match a label by case-insensitive text, and every matching row for
                        // the filter adds to the sums.
                        if (gY.equalsIgnoreCase(yearlyRecords.get(i).getDomainYear())) {
                            compliedYearSum += yearlyRecords.get(i).getCompliedCount();
                            notCompliedYearSum += yearlyRecords.get(i).getNotCompliedCount();
                            delayedYearSum += yearlyRecords.get(i).getDelayedCount();
                            totalYearCount += yearlyRecords.get(i).getTotalCompliances();

                            // count entries with data
                            if (yearlyRecords.get(i).getCompliedCount() != 0 || yearlyRecords.get(i).getNotCompliedCount() != 0 ||
                                    yearlyRecords.get(i).getDelayedCount() != 0 || yearlyRecords.get(i).getTotalCompliances() != 0) {
                                trendCount++;
                            }
                        }

                    }
                    double pVal = 0;
                    // For example, complied sums of 3 out of 8 give 37.5, stored as "37.5". A zero
                    // status sum stores numeric zeros and the total as a number.
                    if (chartStatus.equalsIgnoreCase(getResources().getString(R.string.complied_label))) {
                        if (compliedYearSum != 0) {
                            pVal = Double.parseDouble(oneDigit.format(percentOf(compliedYearSum, totalYearCount)));
                        }

                        if (compliedYearSum == 0) {
                            jsonObject.put(filterName, 0);
                            jsonObject.put(domainName + "_ComparativeCount", 0);
                            jsonObject.put(domainName + "_TotalCompliance", totalYearCount);
                        } else {
                            jsonObject.put(filterName, "" + pVal);
                            jsonObject.put(domainName + "_ComparativeCount", "" + compliedYearSum);
                            jsonObject.put(domainName + "_TotalCompliance", "" + totalYearCount);
                        }
                    } else if (chartStatus.equalsIgnoreCase(getResources().getString(R.string.not_complied_label))) {
                        if (notCompliedYearSum != 0) {
                            pVal = Double.parseDouble(oneDigit.format(percentOf(notCompliedYearSum, totalYearCount)));
                        }
                        if (notCompliedYearSum != 0) {
                            jsonObject.put(filterName, "" + pVal);
                            jsonObject.put(domainName + "_ComparativeCount", "" + notCompliedYearSum);
                            jsonObject.put(domainName + "_TotalCompliance", "" + totalYearCount);
                        } else {
                            jsonObject.put(filterName, 0);
                            jsonObject.put(domainName + "_ComparativeCount", 0);
                            jsonObject.put(domainName + "_TotalCompliance", totalYearCount);
                        }
                    } else {
                        if (delayedYearSum != 0) {
                            pVal = Double.parseDouble(oneDigit.format(percentOf(delayedYearSum, totalYearCount)));
                        }
                        if (delayedYearSum != 0) {
                            jsonObject.put(filterName, "" + pVal);
                            jsonObject.put(domainName + "_ComparativeCount", "" + delayedYearSum);
                            jsonObject.put(domainName + "_TotalCompliance", "" + totalYearCount);
                        } else {
                            jsonObject.put(filterName, 0);
                            jsonObject.put(domainName + "_ComparativeCount", 0);
                            jsonObject.put(domainName + "_TotalCompliance", totalYearCount);
                        }
                    }
                    addIfAbsent(filterName, gYears);


                }
                // Each filter writes its keys into this object, so the object is empty only when
                // there are no filter ids; in that case the label is skipped.
                if (jsonObject.length() > 0) {
                    jsonObject.put("year", gY);
                    comparativeArray.put(jsonObject);
                }

            }

            // With no labels, get(0) throws. The catch below then returns the still-empty result
            // array.
            String startYear = sortedLabelRecords.get(0).getYear();
            String endYear = sortedLabelRecords.get(sortedLabelRecords.size() - 1).getYear();

            // The data points are dropped only when no record of any label or filter held data.
            if (trendCount == 0) {
                comparativeArray = new JSONArray();
            }

            comparativeJsonArray.put(comparativeArray);

            if (!filterType.equals(getResources().getString(R.string.filter_type_countries))) {


                if (filterName.equalsIgnoreCase("")) {
                    comparativeJsonArray.put(chartStatus + " of [bold]" + this.filterName + "[/] " + " ( " + startYear + " to " + endYear + " )");

                } else {
                    comparativeJsonArray.put(chartStatus + " of [bold]" + filterName + "[/] " + " ( " + startYear + " to " + endYear + " )");

                }
            } else {
                comparativeJsonArray.put(chartStatus + " ( " + startYear + " to " + endYear + " )");
            }


            comparativeJsonArray.put(gYears);
            return comparativeJsonArray;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return comparativeJsonArray;
    }

    /**
     * The multiplication is done in int, Math.round returns an int, and the division is done in
     * double. For example, 2 and 3 give 200/3 = 66.666…, and 1 and 8 give 12.5. Callers use it
     * only when the count is non-zero.
     */
    private double percentOf(int val, int fullValue) {
        return (double) (Math.round(val * 100)) / fullValue;
    }

    /**
     * Sorts ascending by the "year" field. That field must be in "MMM yyyy" form, as parsed with
     * English month names. The sort works on a copy, and a new array is returned.
     */
    public static JSONArray sortByYear(JSONArray array) {
        List<JSONObject> aList = new ArrayList<JSONObject>();
        try {
            for (int i = 0; i < array.length(); i++) {
                aList.add(array.getJSONObject(i));
            }
            Collections.sort(aList, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    String loA = new String(), loB = new String();
                    Date dateA = null, dateB = null;
                    try {
                        loA = (String) a.get("year");
                        loB = (String) b.get("year");
                        dateA = new SimpleDateFormat("MMM yyyy", Locale.ENGLISH).parse(loA);
                        dateB = new SimpleDateFormat("MMM yyyy", Locale.ENGLISH).parse(loB);
                    } catch (JSONException | ParseException ex) {
                        ex.printStackTrace();
                    }

                    // If a label fails to parse, its date stays null and compareTo throws a
                    // NullPointerException. The JSONException catch below does not cover it, so it
                    // reaches the caller.
                    return dateA.compareTo(dateB);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONArray(aList);
    }

    /**
     * Combines entries that share a "year" label into one object by copying every key; a later
     * entry overwrites earlier values for the same key. For example, {A:…, year:x} and {B:…,
     * year:x} become one object holding A, B and year. Output order follows the HashMap, not the
     * input.
     */
    private JSONArray mergeByYear(JSONArray array) {
        JSONArray merged = new JSONArray();

        try {

            Map<String, JSONObject> map = new HashMap<>();
            List<JSONObject> aList = new ArrayList<JSONObject>();

            for (int i = 0; i < array.length(); i++) {
                aList.add(array.getJSONObject(i));

            }
            for (JSONObject object : aList) {
                String key = object.getString("year");
                JSONObject oldObject = map.get(key);
                if (oldObject == null) {
                    oldObject = new JSONObject();
                    map.put(key, oldObject);
                }
                Iterator<String> it = object.keys();
                while (it.hasNext()) {
                    String name = it.next();
                    oldObject.put(name, object.get(name));
                }
            }

            for (Object value : map.values())
                merged.put(value);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return merged;
    }

    /**
     * Appends the name only when no existing entry matches it ignoring case. An empty array always
     * receives the name.
     */
    private void addIfAbsent(String filterName, JSONArray array) {
        if (array.length() > 0) {
            boolean isAlreadyFound = false;
            for (int i = 0; i < array.length(); i++) {

                try {
                    String legendName = array.get(i).toString();

                    if (legendName.equalsIgnoreCase(filterName)) {
                        isAlreadyFound = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            if (isAlreadyFound) {
                return;
            } else {

                array.put(filterName);
            }
        } else {
            array.put(filterName);
        }

    }

    private void showProgress() {
        try {
            // The NullPointerException catch covers calls made before bindViews has created the
            // dialog.
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } catch (
                NullPointerException nex) {
            nex.printStackTrace();
        }
    }

    private void hideProgress() {
        try {
            // Dismisses only when the dialog is showing, so repeated calls from several handlers
            // do nothing extra.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (
                NullPointerException nex) {
            nex.printStackTrace();
        }

    }

    private void bindViews(View m_view) {
        showFlags = new JSONArray();
        // Created here, before any request path can run, because every request encrypts its body
        // with it.
        responseCodec = new EncryptionHelper(getActivity());
        int currentYear = ObsanexHelper.getInstance().getCurrentYear(getActivity());
        latestYear = currentYear;
        selectedYear = currentYear;
        defaultYear = currentYear;

        if (ObsanexHelper.getInstance().isTabletLayout(getActivity())) {
            // A tablet layout sets the flag that is passed as the last script argument.
            isFlagEnabled = true;
        }

        chartMessage = m_view.findViewById(R.id.chart_msg);
        filterButton = m_view.findViewById(R.id.filter);
        showCompliedIcon = m_view.findViewById(R.id.showComplied);
        showNotCompliedIcon = m_view.findViewById(R.id.showNotComplied);
        showDelayedIcon = m_view.findViewById(R.id.showDelayedComp);
        // Starts the complied icon blinking to match the initial "Complied" status.
        showCompliedIcon.startAnimation(createBlinkAnimation());

        filterButton = m_view.findViewById(R.id.filter);
        filterButton = m_view.findViewById(R.id.filter);
        chartWebView = m_view.findViewById(R.id.chart);
        chartCard = m_view.findViewById(R.id.cardView);
        chartMenuButton = m_view.findViewById(R.id.chart_menu);
        groupNameText = m_view.findViewById(R.id.groupName);
        previousYearButton = (Button) m_view.findViewById(R.id.preYear);
        nextYearButton = (Button) m_view.findViewById(R.id.nexYear);
        // The chart starts at the latest year, so there is no next year to show.
        nextYearButton.setVisibility(View.GONE);
        m_ch = (LinearLayout) m_view.findViewById(R.id.ch_month);
        y_ch = (LinearLayout) m_view.findViewById(R.id.ch_year);

        groupNameText.setText(ObsanexHelper.getGname(getActivity()) + "");
        setHasOptionsMenu(true);
        // Runs after the views are found, because it colors the WebView, the card, the filter
        // button and both year buttons.
        applyThemeColors();

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);

        timeZoneInput = (AutoCompleteTextView) m_view.findViewById(R.id.timeZones);
        timeZoneInput.setFilters(new InputFilter[]{ObsanexHelper.nonPrintableFilter});

        generatedOnList = new JSONArray();

        // The adapter and click listener are attached only when the stored list has zones; with
        // threshold 1, suggestions start after one typed character.
        if (loadTimeZones().size() > 0) {

            StringArrayAdapter adapter = new StringArrayAdapter(getActivity(), R.layout.custom_search_items, loadTimeZones());
            timeZoneInput.setAdapter(adapter);
            timeZoneInput.setThreshold(1);
            timeZoneInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View m_view, int i, long l) {
                    ObsanexHelper.hideKeyboard(getActivity());
                    TextView resultTxt = (TextView) m_view.findViewById(R.id.textView);


                    // The zone is read from the row's textView and sent to loadTimezoneData.
                    String zone = resultTxt.getText().toString();
                    loadTimezoneData(zone);

                }
            });

        }

    }

    /**
     * Parses the stored time zone JSON and collects each object's name field. Malformed JSON stops
     * the loop and returns the names read so far.
     */
    private List<String> loadTimeZones() {

        List<String> timeZones = new ArrayList<String>();
        try {
            String tzList = ObsanexHelper.getTzList(getActivity());
            JSONArray tzJsonArr = new JSONArray(tzList);

            if (tzJsonArr.length() > 0) {
                for (int i = 0; i < tzJsonArr.length(); i++) {
                    JSONObject tzObj = tzJsonArr.getJSONObject(i);
                    String tzName = tzObj.getString(getResources().getString(R.string.tz_name));

                    timeZones.add(tzName);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return timeZones;
    }

    /**
     * Adds the current entity to currentEntityIds only once; single-entity mode reads only
     * currentEntityIds.get(0). selectedFilterIds becomes the same list object as countryIds. For each
     * country, one c_id/d_id map is added per matching entry in domainIds, so repeated ids give
     * repeated maps; later code removes them with a LinkedHashSet.
     */
    private void loadFilterData() {
        if (!currentEntityIds.contains(ClientMainPage.currentEntityId)) {
            currentEntityIds.add(ClientMainPage.currentEntityId);
        }

        boolean isMultiEntity = ObsanexHelper.getInstance().isMultipleEntity(getActivity());
        // Multiple-entity mode uses all stored domains and the countries of every entity in
        // ClientMainPage.entityIds. Single-entity mode restricts both to the current entity.
        if (isMultiEntity) {

            domainIds = trendStore.complianceQueries.getDomainIds(trendStore);
            countryIds = getCountryIds();
        } else {

            domainIds = trendStore.complianceQueries.getDomainIdsByLegalEntity(trendStore, currentEntityIds.get(0));
            countryIds = trendStore.complianceQueries.getCountryIdsByLegalEntity(trendStore, currentEntityIds.get(0));
        }
        selectedFilterIds = countryIds;

        // With no countries, the previous static maps are kept unchanged.
        if (countryIds.size() > 0) {
            try {
                countryDomainMaps = new ArrayList<HashMap<String, String>>();
                for (int i = 0; i < countryIds.size(); i++) {
                    ArrayList<CountryDomain> countryDomainData = trendStore.complianceQueries.getDomainsByCountry(trendStore,
                            countryIds.get(i));
                    if (countryDomainData.size() > 0) {
                        for (int j = 0; j < countryDomainData.size(); j++) {
                            HashMap<String, String> hashMap = new HashMap<String, String>();
                            for (int domainId : domainIds) {
                                if (countryDomainData.get(j).getDomainId() == domainId) {
                                    hashMap.put(getResources().getString(R.string.c_id), "" + countryDomainData.get(j).getCountryId());
                                    hashMap.put(getResources().getString(R.string.d_id), "" + countryDomainData.get(j).getDomainId());
                                    countryDomainMaps.add(hashMap);
                                }
                            }

                        }

                    }
                }
            } catch (IndexOutOfBoundsException i) {
                i.printStackTrace();
            }
        }
    }

    /**
     * Uses ClientMainPage.entityIds in multiple-entity mode and currentEntityIds otherwise.
     */
    private ArrayList<Integer> getCountryIds() {
        ArrayList<Integer> countryIdList = new ArrayList<>();
        boolean isMultiEntity = ObsanexHelper.getInstance().isMultipleEntity(getActivity());
        if (isMultiEntity) {
            countryIdList = trendStore.complianceQueries.getCountryIdsForLegalEntities(trendStore, ClientMainPage.entityIds);
        } else {
            countryIdList = trendStore.complianceQueries.getCountryIdsForLegalEntities(trendStore, currentEntityIds);
        }
        return countryIdList;
    }

    /**
     * Only resets the year trio and the buttons and builds the request body; both callers then
     * call loadChartData to send it.
     */
    private void resetFilterAndLoad() {
        int currentYear = ObsanexHelper.getInstance().getCurrentYear(getActivity());
        latestYear = currentYear;
        selectedYear = currentYear;
        defaultYear = currentYear;

        previousYearButton.setVisibility(View.VISIBLE);
        nextYearButton.setVisibility(View.GONE);

        buildRequestBody(latestYear);
    }

    /**
     * Fades from opaque to transparent over 500 ms and back, repeating without end, so one full
     * blink takes one second; setAnimation(null) on the icon removes it.
     */
    private Animation createBlinkAnimation() {
        Animation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(500); //You can manage the blinking time with this parameter
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        return anim;
    }

    /**
     * Themes 0 to 3 each set matching button drawables, chart colors and a filter button tint. Any
     * other value leaves the layout defaults.
     */
    private void applyThemeColors() {

        int themeValue = ObsanexHelper.getInstance().getAppTheme(getActivity());
        switch (themeValue) {
            case 0:
                setButtonBackground(R.drawable.button_round_one);
                chartWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_1));
                chartCard.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_1));
                filterButton.setBackgroundTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.colorAccentThemeOne)));
                break;
            case 1:
                setButtonBackground(R.drawable.button_round_two);
                chartWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_2));
                chartCard.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_2));
                filterButton.setBackgroundTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.colorAccentThemeTwo)));
                break;
            case 2:
                setButtonBackground(R.drawable.button_round_three);
                chartWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_3));
                chartCard.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_3));
                filterButton.setBackgroundTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.colorAccentThemeThree)));
                break;
            case 3:
                setButtonBackground(R.drawable.button_round_four);
                chartWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_4));
                chartCard.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_4));
                filterButton.setBackgroundTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.colorPrimaryDarkThemeFour)));
                break;
        }
    }

    private void setButtonBackground(int drawable) {
        previousYearButton.setBackgroundResource(drawable);
        nextYearButton.setBackgroundResource(drawable);
    }

    /**
     * isFilterCleared is set whether the fetch or the offline redraw ran, so later visibility
     * changes only redraw.
     */
    private void resetFilter() {

        timeZoneInput.setText("");

        if (NetworkUtil.isConnected(getContext())) {
            resetFilterAndLoad();
            loadChartData();
        } else {
            refreshChartView();
        }

        isFilterCleared = true;
    }

    private void configureWebView() {
        // JavaScript is needed for the injected script. Caching is disabled so the page reloads
        // each time, and ChartWebViewClient performs the injection in onPageFinished.
        chartWebView.setWebChromeClient(new WebChromeClient());
        chartWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        chartWebView.setLayerType(View.LAYER_TYPE_NONE, null);
        chartWebView.setWebViewClient(new ChartWebViewClient());
        chartWebView.getSettings().setJavaScriptEnabled(true);
    }

    /**
     * Parses the dashboard reply, which is expected as [message, data]. Index 1 is read only after
     * a success message, so a session-expired reply needs no object there.
     */
    private void handleChartResponse(JsonRequest.ApiResponse response) {

        hideProgress();
        String responseString = response.body;
        try {

            trendStore.trendStore.clearTrendData(trendStore); // Clean existing data
            String refinedResponse = responseCodec.decryptWithDdKey(responseString);

            // The store is cleared before parsing, so a reply that fails to decrypt or parse
            // leaves no rows, and the chart is not redrawn.
            JSONArray completeResponseArray = new JSONArray(refinedResponse);
            String msg = completeResponseArray.getString(0);


            if (msg.equals(getResources().getString(R.string.comparative_chart_success))) {
                JSONObject responseDataObj = completeResponseArray.getJSONObject(1);

                JSONArray comparativeArray = responseDataObj.getJSONArray(getResources().getString(R.string.comparative_data));
                // When the reply has no current date, currentDateText and generatedOnList keep
                // their previous values.
                if (!responseDataObj.isNull(getResources().getString(R.string.label_current_date))) {
                    currentDateText = getResources().getString(R.string.date_time) + responseDataObj.getString(getResources().getString(R.string.label_current_date)) + " (UTC)";


                    generatedOnList = new JSONArray();
                    String genNText = getResources().getString(R.string.generated_on) + responseDataObj.getString(getResources().getString(R.string.label_current_date)) + " (UTC)";
                    generatedOnList.put(genNText);

                }

                String charType = responseDataObj.getString("chart_types");


                if (charType.equalsIgnoreCase("Month")) {

                    // In month mode, years is plain text and becomes comparativeYear for the
                    // titles and for selectedYear.
                    comparativeYear = responseDataObj.getString(getResources().getString(R.string.years));

                    for (int j = 0; j < comparativeArray.length(); j++) {


                        JSONObject objects = comparativeArray.getJSONObject(j);
                        int comCount = objects.getInt(getResources().getString(R.string.complied_compliances_count));
                        int notCount = objects.getInt(getResources().getString(R.string.not_complied_count));
                        int delCount = objects.getInt(getResources().getString(R.string.delayed_count));
                        int filterId = objects.getInt(getResources().getString(R.string.filter_id));
                        int totCount = objects.getInt(getResources().getString(R.string.total_compliances));
                        String yearsValue = objects.getString(getResources().getString(R.string.object_chart_year));

                        // Each row is stored with its label exactly as sent; sortByYear later
                        // expects month labels in "MMM yyyy" form.
                        trendStore.trendWriter.insertTrendChart(trendStore, new TrendChart(comCount,
                                totCount, yearsValue, filterId, notCount, delCount));

                    }

                } else {
                    JSONObject labels = responseDataObj.getJSONObject(getResources().getString(R.string.years));
                    for (int i1 = 0; i1 < comparativeArray.length(); i1++) {
                        JSONObject objects2 = comparativeArray.getJSONObject(i1);

                        int comCount = objects2.getInt(getResources().getString(R.string.complied_compliances_count));
                        int notCount = objects2.getInt(getResources().getString(R.string.not_complied_count));
                        int delCount = objects2.getInt(getResources().getString(R.string.delayed_count));
                        int filterId = objects2.getInt(getResources().getString(R.string.filter_id));
                        int totCount = objects2.getInt(getResources().getString(R.string.total_compliances));
                        // The label can arrive as an int or as a string, and both are stored as
                        // text.
                        String year = objects2.get(getResources().getString(R.string.object_chart_year)) instanceof Integer ? "" + objects2.getInt(getResources().getString(R.string.object_chart_year)) : objects2.getString(getResources().getString(R.string.object_chart_year));

                        trendStore.trendWriter.insertTrendChart(trendStore, new TrendChart(comCount, totCount, "" + year,
                                filterId, notCount, delCount));

                    }


                    Iterator<String> labelIterator = labels.keys();
                    int x = 0;
                    while (labelIterator.hasNext()) {

                        String currentKey = labelIterator.next();
                        String currentLabel = (Object) labels.getString(currentKey) instanceof Integer ? "" + labels.getInt(currentKey) : labels.getString(currentKey);
                        // Labels get indexes in key iteration order; buildYearChartData sorts them
                        // by text before drawing.
                        trendStore.trendWriter.insertTrendYears(trendStore, new ChartLabel(x, currentLabel));
                        x++;
                    }


                }
                // Only the legend gets the deduplicated copy; the static list keeps any repeated
                // maps.
                Set<HashMap<String, String>> set = new LinkedHashSet<>();
                set.addAll(countryDomainMaps);
                buildLegend(new ArrayList<HashMap<String, String>>(set), currentDateText);

                refreshChartView();

            } else if (msg.equals(getResources().getString(R.string.invalid_session))) {

                AppController.getInstance().clearAppData();
                ObsanexHelper.logout(getActivity());
                ToastUtil.show(getActivity(), getString(R.string.session_expired), Toast.LENGTH_SHORT, 3);

                Intent login = new Intent(getActivity(), LoginActivity.class);
                startActivity(login);

                getActivity().finish();
            }

        } catch (JSONException e) {

            e.printStackTrace();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    private void handleTimeZoneResponse(JsonRequest.ApiResponse response) {
        hideProgress();
        String responseString = response.body;
        try {

            String refinedResponse = responseCodec.decryptWithDdKey(responseString);

            JSONArray completeResponseArray = new JSONArray(refinedResponse);
            String msg = completeResponseArray.getString(0);
            // On success, the generated-on text uses the server's zone name followed by the chosen
            // zone in parentheses. Reloading the page makes onPageFinished inject the new text
            // with the stored data.
            if (msg.equals(getResources().getString(R.string.timezone_success))) {

                JSONObject tzObjs = completeResponseArray.getJSONObject(1);
                timeZoneName = tzObjs.getString(getResources().getString(R.string.tz_name));
                generatedOnText = getResources().getString(R.string.generated_on) + timeZoneName + "(" + selectedTimeZone + ")";
                generatedOnList = new JSONArray();
                generatedOnList.put(generatedOnText);
                loadChartHtml();
            } else {
                ToastUtil.show(getActivity(), getResources().getString(R.string.no_records_found), Toast.LENGTH_LONG, 3);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    JSONArray yearRows = new JSONArray();

    /**
     * Sorts the maps with KeyComparator on the c_id key, which groups equal country ids together.
     * The first map starts "prefix<b>C1</b> - D1", a map with the same country appends ", D2", and
     * a new country appends " | <b>C2</b> - D3". Each same-country step also puts one space in
     * front of the whole string.
     */
    private void buildLegend(ArrayList<HashMap<String, String>> countryDomainMaps, String currentDateText) {
        int selectedCountry = 0;
        Collections.sort(countryDomainMaps, new KeyComparator(getResources().getString(R.string.c_id)));
        String oldLegend = "";
        for (HashMap<String, String> map : countryDomainMaps) {

            if (selectedCountry == 0) {

                selectedCountry = Integer.parseInt(map.get(getResources().getString(R.string.c_id)));
                oldLegend = getResources().getString(R.string.chart_label_country_domain) + "<b>" + trendStore.complianceQueries.getCountryNameById(trendStore, selectedCountry) + "</b>";

                oldLegend = oldLegend + " - " + trendStore.complianceQueries.getDomainNameById(trendStore, (Integer.parseInt(map.get(getResources().getString(R.string.d_id)))));

            } else if (selectedCountry == Integer.parseInt(map.get(getResources().getString(R.string.c_id)))) {

                oldLegend = " " + oldLegend + ", " + trendStore.complianceQueries.getDomainNameById(trendStore, (Integer.parseInt(map.get(getResources().getString(R.string.d_id)))));
            } else {
                selectedCountry = Integer.parseInt(map.get(getResources().getString(R.string.c_id)));

                oldLegend = oldLegend + " | " + "<b>" + trendStore.complianceQueries.getCountryNameById(trendStore, selectedCountry) + "</b>";
                oldLegend = oldLegend + " - " + trendStore.complianceQueries.getDomainNameById(trendStore, (Integer.parseInt(map.get(getResources().getString(R.string.d_id)))));
            }
        }

        // An empty map list leaves the legend text empty. The array always holds the date text
        // first and the legend second.
        chartLegend = new JSONArray();
        chartLegend.put(currentDateText);

        chartLegend.put(oldLegend);
    }
}
