package app.chart;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Handler;
import android.text.InputFilter;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import app.data.DatabaseHelper;
import app.data.EncryptionHelper;
import app.lists.StringArrayAdapter;
import app.model.Division;
import app.network.JsonRequest;
import app.request.ObsanexHelper;
import app.request.RequestFactory;
import app.util.ToastUtil;
import com.aparajitha.obsanex.R;
import com.obsanex.activities.ClientMainPage;
import com.obsanex.controllers.AppController;
import com.obsanex.services.NativeUtility;
import com.obsanex.utils.LockableScrollView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import m0.p_2;
import m0.u_2;
import m0.v_2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplianceChartFragment extends Fragment {
    private final static int COMPLIANCE_CHART = 34;
    private static final String STATUS_COUNT = "count";
    private static final String STATUS_PERCENT = "percent";
    /**
     * Static and replaced each time initViews runs; showProgress depends on it being set.
     */
    public static ProgressDialog progressDialog;
    /**
     * Static, so the rows are shared by every instance of this fragment and outlive any single
     * one.
     */
    public static ArrayList<HashMap<String, String>> chartRows = new ArrayList<>();
    Button buttonC;
    RelativeLayout chartHeaderLayout;
    RelativeLayout chartFooterLayout;
    RelativeLayout chartOptionsLayout;
    private ImageView chartMenuView;
    RelativeLayout chartLayout;
    Button showCountButton;
    Button showPercentButton;
    ImageView imagePrevPage;
    ImageView imageNextPage;
    Button percentButton;
    Button countButton;
    private Button nextYearButton;
    private Button previousYearButton;
    AutoCompleteTextView timeZoneSearchView;
    String selectedFilter;
    FloatingActionButton filterButton;
    private WebView chartView;
    private ArrayList<Integer> selectedCountryIds;
    private ArrayList<Integer> categoryIds;
    private ArrayList<Integer> allIds;
    private JSONArray filterJson;
    JSONArray chartLabelArray;
    private JSONArray chartDataArray;
    private DatabaseHelper chartPresenter;
    private JSONArray chartDataCache;
    EncryptionHelper chartRequestTask;
    private Spinner chartTypeSpinner;
    private CardView chartCard;
    private LockableScrollView lockableScrollView;
    private TextView chartMessage;
    Button showCriticalityButton;
    private TextView groupNameView;
    Button showComplianceStatusButton;
    Button buttonA;
    Button buttonB;
    private ArrayList<Integer> defaultCountryIds = new ArrayList<>();
    private RequestFactory chartService = RequestFactory.getInstance();
    int selectedYear = 0;
    int currentYear = 0;
    String selectedLabel = "";
    int displayedYear = 0;
    /**
     * Takes STATUS_COUNT or STATUS_PERCENT. filterReset is true only together with STATUS_PERCENT.
     */
    String countKey = STATUS_COUNT;
    boolean filterReset = false;
    String dateRangeLabel = "";
    /**
     * Boxed, so it stays null until clearSearch sets it to true.
     */
    private Boolean cachedFlag;
    private String chartTitle;
    private boolean isDataReady;
    ArrayList<Division> chartItems;
    private int chartIndex;
    private int savedChartTypeIndex;
    String activeCriticalityFilter;

    // Receives values returned by the chart page's JavaScript.
    private static class ChartResultBridge {
        public ChartResultBridge() {}

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void processReturnValue(String responseText) {
            ToastUtil.show(ClientMainPage.currentActivity, responseText, 1, 2);
        }
    }

    private void loadChartData(int year, String criticalityType) {
        // Recorded first so reloadChartAt can replay the same criticality filter when paging
        // between years.
        activeCriticalityFilter = criticalityType;
        JSONArray serverResponse;
        // initViews saves an empty filter, so until a filter is stored the request is built from
        // the entity or default country lists below.
        if (!ObsanexHelper.getFilter(getActivity()).isEmpty()) {
            serverResponse = buildComplianceRequest(year, criticalityType);
        } else {
            if (ObsanexHelper.getInstance().isMultipleEntity(getActivity())) {
                serverResponse = chartService.buildComplianceStatusChartRequest(
                        ClientMainPage.currentActivity,
                        getResources().getString(R.string.label_type_Group),
                        ClientMainPage.entityIds,
                        selectedCountryIds,
                        categoryIds,
                        allIds,
                        "",
                        "",
                        chartRows,
                        year,
                        chartPresenter,
                        chartRequestTask,
                        criticalityType
                );
            } else {
                serverResponse = chartService.buildComplianceStatusChartRequest(
                        ClientMainPage.currentActivity,
                        getResources().getString(R.string.label_type_Group),
                        defaultCountryIds,
                        selectedCountryIds,
                        categoryIds,
                        allIds,
                        "",
                        "",
                        chartRows,
                        year,
                        chartPresenter,
                        chartRequestTask,
                        criticalityType
                );
            }
        }
        // Stored rather than sent: requestChartData serializes this array, so every reload pairs a
        // loadChartData call with a requestChartData call.
        chartDataCache = serverResponse;
    }

    /**
     * Accepts years from currentYear - 4 up to currentYear and ignores anything older. With
     * currentYear 30, year 26 reloads and year 25 does nothing. Reaching currentYear hides the
     * next-year button.
     */
    private void loadYearPageBack(int year) {
        if (year == currentYear) {
            reloadChartAt(year);
            nextYearButton.setVisibility(View.GONE);
        } else if (year >= currentYear - 4) {
            reloadChartAt(year);
            previousYearButton.setVisibility(View.VISIBLE);
        }
    }

    private void loadYearPageForward(int year) {
        // Always reloads. At currentYear - 5 the previous-year button is hidden: with currentYear
        // 30, year 25 loads and paging back stops there, giving a six-year window.
        int backIndex = currentYear - 5;
        reloadChartAt(year);
        if (year == backIndex) {
            previousYearButton.setVisibility(View.GONE);
        } else {
            nextYearButton.setVisibility(View.VISIBLE);
        }
    }

    private void setComplianceChartTypes() {
        chartTypeSpinner.setAdapter(new ArrayAdapter<>(
                getActivity(),
                R.layout.layout_spinner_text,
                getResources().getStringArray(R.array.chart_type_compliance)
        ));
        // setSelection must follow setAdapter, and chartIndex has to be a valid position in this
        // array.
        chartTypeSpinner.setSelection(chartIndex);
    }

    private void setConsolidatedChartTypes() {
        chartTypeSpinner.setAdapter(new ArrayAdapter<>(
                getActivity(),
                R.layout.layout_spinner_text,
                getResources().getStringArray(R.array.chart_type_consolidated)
        ));
        chartTypeSpinner.setSelection(chartIndex);
    }

    private void reloadChartAt(int year) {
        loadChartData(year, activeCriticalityFilter);
        requestChartData();
    }

    private List<String> loadTimeZones() {
        List<String> timeZoneNames = new ArrayList<>();
        try {
            // On malformed JSON the catch returns an empty list. An entry missing the name key
            // throws as well, keeping only the names read before it.
            JSONArray timeZones = new JSONArray(ObsanexHelper.getTzList(getActivity()));
            if (timeZones.length() > 0) {
                for (int index = 0; index < timeZones.length(); index++) {
                    JSONObject zone = timeZones.getJSONObject(index);
                    timeZoneNames.add(zone.getString(getResources().getString(R.string.tz_name)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return timeZoneNames;
    }

    /**
     * Returns to the default compliance view: first chart type, current year, no search text and
     * no date range.
     */
    private void resetChartState() {
        percentButton.setVisibility(View.VISIBLE);
        countButton.setVisibility(View.VISIBLE);
        // Reset before setComplianceChartTypes, which selects chartIndex on the new adapter. A
        // stale index could point past the end of the compliance type list.
        this.chartIndex = 0;
        setComplianceChartTypes();
        hideNavigationIcons();
        timeZoneSearchView.setText("");
        dateRangeLabel = "";
        selectedYear = currentYear;
        chartLabelArray = new JSONArray();
        loadDefaultChart();
    }

    private void loadChartHtml() {
        chartView.loadUrl(getResources().getString(R.string.chart_html));
    }

    private void hideNavigationIcons() {
        imagePrevPage.setVisibility(View.GONE);
        imageNextPage.setVisibility(View.GONE);
    }

    private void switchToYearView() {
        displayedYear = currentYear;
        previousYearButton.setVisibility(View.VISIBLE);
        nextYearButton.setVisibility(View.GONE);
        // Only builds the request; the caller still has to call requestChartData. Passing "" also
        // clears activeCriticalityFilter.
        loadChartData(currentYear, "");
    }

    private void showChartView() {
        chartView.setVisibility(View.VISIBLE);
        chartMessage.setVisibility(View.GONE);
        chartMenuView.setVisibility(View.VISIBLE);
    }

    private void toggleCriticalityMode(boolean showCriticality) {
        if (showCriticality) {
            countKey = STATUS_COUNT;
            filterReset = false;
            selectedLabel = "";
            chartIndex = savedChartTypeIndex;
            chartTypeSpinner.setVisibility(View.VISIBLE);
            chartTypeSpinner.setSelection(chartIndex);
            setFilterVisible(true);
            updateChartButtons(ObsanexHelper.getInstance().getAppTheme(getActivity()));
            chartFooterLayout.setVisibility(View.VISIBLE);
            chartHeaderLayout.setVisibility(View.GONE);
            // Cleared before loading so later year paging through reloadChartAt sends no
            // criticality filter.
            activeCriticalityFilter = "";
            loadChartData(displayedYear, "");
            requestChartData();
        } else {
            chartFooterLayout.setVisibility(View.GONE);
            chartHeaderLayout.setVisibility(View.VISIBLE);
            // Criticality mode always opens on filter "A", and buttonA is highlighted at the end
            // of this branch.
            activeCriticalityFilter = "A";
            // Saved before the spinner is forced to 0 so switching back restores the chosen chart
            // type. Until the first switch it stays 0.
            savedChartTypeIndex = chartTypeSpinner.getSelectedItemPosition();
            chartTypeSpinner.setVisibility(View.INVISIBLE);
            chartTypeSpinner.setSelection(0);
            countKey = STATUS_COUNT;
            filterReset = false;
            setFilterVisible(true);
            updateChartButtons(ObsanexHelper.getInstance().getAppTheme(getActivity()));
            loadChartData(displayedYear, activeCriticalityFilter);
            requestChartData();
            updateCriticalityOptions(ObsanexHelper.getInstance().getAppTheme(getActivity()), 0);
        }
    }

    private void showCountChart() {
        countKey = STATUS_COUNT;
        filterReset = false;
        setFilterVisible(true);
        updateChartButtons(ObsanexHelper.getInstance().getAppTheme(getActivity()));
        loadChartHtml();
    }

    private void showProgress() {
        // progressDialog is static and created in initViews, so this needs initViews to have run.
        // The check avoids a second show when the chart and filter requests overlap.
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    private void showPercentChart() {
        countKey = STATUS_PERCENT;
        filterReset = true;
        setFilterVisible(false);
        updateChartButtons(ObsanexHelper.getInstance().getAppTheme(getActivity()));
        loadChartHtml();
    }

    private void updateChartButtons(int theme) {
        // filterReset true means percent mode. Themes 0, 1 and 2 each pick their own drawable; any
        // other value falls back to button_round_four.
        if (filterReset) {
            if (theme == 0) {
                percentButton.setBackgroundResource(R.drawable.button_round_one);
                countButton.setBackgroundResource(R.drawable.button_round_idle);
                showPercentButton.setBackgroundResource(R.drawable.button_round_one);
            } else if (theme == 1) {
                percentButton.setBackgroundResource(R.drawable.button_round_two);
                countButton.setBackgroundResource(R.drawable.button_round_idle);
                showPercentButton.setBackgroundResource(R.drawable.button_round_two);
            } else if (theme == 2) {
                percentButton.setBackgroundResource(R.drawable.button_round_three);
                countButton.setBackgroundResource(R.drawable.button_round_idle);
                showPercentButton.setBackgroundResource(R.drawable.button_round_three);
            } else {
                percentButton.setBackgroundResource(R.drawable.button_round_four);
                countButton.setBackgroundResource(R.drawable.button_round_idle);
                showPercentButton.setBackgroundResource(R.drawable.button_round_four);
            }
            showCountButton.setBackgroundResource(R.drawable.button_round_idle);
            return;
        }
        if (theme == 0) {
            countButton.setBackgroundResource(R.drawable.button_round_one);
            percentButton.setBackgroundResource(R.drawable.button_round_idle);
            showCountButton.setBackgroundResource(R.drawable.button_round_one);
        } else if (theme == 1) {
            countButton.setBackgroundResource(R.drawable.button_round_two);
            percentButton.setBackgroundResource(R.drawable.button_round_idle);
            showCountButton.setBackgroundResource(R.drawable.button_round_two);
        } else if (theme == 2) {
            countButton.setBackgroundResource(R.drawable.button_round_three);
            percentButton.setBackgroundResource(R.drawable.button_round_idle);
            showCountButton.setBackgroundResource(R.drawable.button_round_three);
        } else {
            countButton.setBackgroundResource(R.drawable.button_round_four);
            percentButton.setBackgroundResource(R.drawable.button_round_idle);
            showCountButton.setBackgroundResource(R.drawable.button_round_four);
        }
        showPercentButton.setBackgroundResource(R.drawable.button_round_idle);
    }

    private void setYearButtonsBackground(int color) {
        previousYearButton.setBackgroundResource(color);
        nextYearButton.setBackgroundResource(color);
    }

    private void resetCriticalityButtons() {
        showCriticalityButton.setBackgroundResource(R.drawable.button_round_idle);
        showComplianceStatusButton.setBackgroundResource(R.drawable.button_round_idle);
        buttonA.setBackgroundResource(R.drawable.button_round_idle);
        buttonB.setBackgroundResource(R.drawable.button_round_idle);
        buttonC.setBackgroundResource(R.drawable.button_round_idle);
    }

    private void updateCriticalityOptions(int theme, int option) {
        // Options 0 and 1 leave the switch and reset buttonC below. Option 2 returns after
        // highlighting buttonC, and any other option changes nothing.
        switch (option) {
            case 0:
                if (theme == 0)
                    buttonA.setBackgroundResource(R.drawable.button_round_one);
                else if (theme == 1)
                    buttonA.setBackgroundResource(R.drawable.button_round_two);
                else if (theme == 2)
                    buttonA.setBackgroundResource(R.drawable.button_round_three);
                else
                    buttonA.setBackgroundResource(R.drawable.button_round_four);
                buttonB.setBackgroundResource(R.drawable.button_round_idle);
                break;
            case 1:
                if (theme == 0) {
                    buttonA.setBackgroundResource(R.drawable.button_round_idle);
                    buttonB.setBackgroundResource(R.drawable.button_round_one);
                } else if (theme == 1) {
                    buttonA.setBackgroundResource(R.drawable.button_round_idle);
                    buttonB.setBackgroundResource(R.drawable.button_round_two);
                } else if (theme == 2) {
                    buttonA.setBackgroundResource(R.drawable.button_round_idle);
                    buttonB.setBackgroundResource(R.drawable.button_round_three);
                } else {
                    buttonA.setBackgroundResource(R.drawable.button_round_idle);
                    buttonB.setBackgroundResource(R.drawable.button_round_four);
                }
                break;
            case 2:
                if (theme == 0) {
                    buttonA.setBackgroundResource(R.drawable.button_round_idle);
                    buttonB.setBackgroundResource(R.drawable.button_round_idle);
                    buttonC.setBackgroundResource(R.drawable.button_round_one);
                    return;
                } else if (theme == 1) {
                    buttonA.setBackgroundResource(R.drawable.button_round_idle);
                    buttonB.setBackgroundResource(R.drawable.button_round_idle);
                    buttonC.setBackgroundResource(R.drawable.button_round_two);
                    return;
                } else if (theme == 2) {
                    buttonA.setBackgroundResource(R.drawable.button_round_idle);
                    buttonB.setBackgroundResource(R.drawable.button_round_idle);
                    buttonC.setBackgroundResource(R.drawable.button_round_three);
                    return;
                } else {
                    buttonA.setBackgroundResource(R.drawable.button_round_idle);
                    buttonB.setBackgroundResource(R.drawable.button_round_idle);
                    buttonC.setBackgroundResource(R.drawable.button_round_four);
                    return;
                }
            default:
                return;
        }
        // Reached only for options 0 and 1.
        buttonC.setBackgroundResource(R.drawable.button_round_idle);
    }

    private void clearSearch() {
        timeZoneSearchView.setText("");
        loadDefaultChart();
        // Set after loadDefaultChart, so that call still sees the previous value.
        cachedFlag = true;
    }

    @SuppressLint("JavascriptInterface")
    private void initViews(View view) {
        chartRequestTask = new EncryptionHelper(getActivity());
        // Clearing the saved filter makes the first loadChartData build the default request
        // instead of calling buildComplianceRequest.
        ObsanexHelper.saveFilter(getActivity(), "");
        ClientMainPage mainPage = (ClientMainPage) getActivity();
        ImageView legalEntityIcon = ClientMainPage.toolbar.findViewById(R.id.lega_entity);
        if (ObsanexHelper.getInstance().isLegalEntity(getActivity())) {
            legalEntityIcon.setVisibility(View.VISIBLE);
        }
        if (ObsanexHelper.getInstance().isTabletLayout(getActivity())) {
            isDataReady = true;
        }
        // Read before displayedYear and selectedYear, which both start at the current year.
        currentYear = ObsanexHelper.getInstance().getCurrentYear(getActivity());
        displayedYear = currentYear;
        selectedYear = currentYear;
        chartLabelArray = new JSONArray();
        filterButton = view.findViewById(R.id.filter);
        chartView = view.findViewById(R.id.chart);
        chartMessage = view.findViewById(R.id.chart_msg);
        chartTypeSpinner = view.findViewById(R.id.mchart_type);
        chartCard = view.findViewById(R.id.cardView);
        lockableScrollView = view.findViewById(R.id.scrollView);
        chartMenuView = view.findViewById(R.id.chart_menu);
        groupNameView = view.findViewById(R.id.groupName);
        percentButton = view.findViewById(R.id.percent);
        countButton = view.findViewById(R.id.count);
        groupNameView.setText("" + ObsanexHelper.getGname(getActivity()));
        imageNextPage = view.findViewById(R.id.next);
        imagePrevPage = view.findViewById(R.id.previous);
        previousYearButton = view.findViewById(R.id.preYear);
        nextYearButton = view.findViewById(R.id.nexYear);
        nextYearButton.setVisibility(View.GONE);
        timeZoneSearchView = view.findViewById(R.id.timeZones);
        showCriticalityButton = view.findViewById(R.id.show_criticality);
        showComplianceStatusButton = view.findViewById(R.id.show_compliance_status);
        chartHeaderLayout = view.findViewById(R.id.layout_criticality_option);
        chartFooterLayout = view.findViewById(R.id.layout_compliance_option);
        chartLayout = view.findViewById(R.id.layout_criticality);
        chartOptionsLayout = view.findViewById(R.id.layout_non_criticality);
        showCountButton = view.findViewById(R.id.show_count);
        showPercentButton = view.findViewById(R.id.show_percent);
        buttonA = view.findViewById(R.id.criticality_option_a);
        buttonB = view.findViewById(R.id.criticality_option_b);
        buttonC = view.findViewById(R.id.criticality_option_c);
        timeZoneSearchView.setFilters(new InputFilter[]{ObsanexHelper.nonPrintableFilter});
        chartDataArray = new JSONArray();
        applyChartTheme();
        if (loadTimeZones().size() > 0) {
            StringArrayAdapter timeZoneAdapter = new StringArrayAdapter(
                    getActivity(), R.layout.custom_search_items, loadTimeZones()
            );
            timeZoneSearchView.setAdapter(timeZoneAdapter);
            // Suggestions appear after one typed character.
            timeZoneSearchView.setThreshold(1);
            timeZoneSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ObsanexHelper.hideKeyboard(getActivity());
                    // This view is the clicked row and shadows the fragment's root view. The zone
                    // name is taken from the row's text, not from the adapter.
                    TextView selectedZone = view.findViewById(R.id.textView);
                    String zoneName = selectedZone.getText().toString();
                    applyTimeZoneFilter(zoneName);
                }
            });
        }
        chartPresenter = DatabaseHelper.getInstance(getActivity());
        F1(true);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Please wait...");
        // Not cancelable, so the dialog stays up until code dismisses it.
        progressDialog.setCancelable(false);

        chartOptionsLayout.setVisibility(View.GONE);
        chartLayout.setVisibility(View.VISIBLE);
        setFilterVisible(true);
        updateChartButtons(ObsanexHelper.getInstance().getAppTheme(getActivity()));
        resetCriticalityButtons();
    }

    /**
     * The Handler binds to the calling thread's Looper, so handleRequestError runs on that thread
     * one second later.
     */
    private void retryAfterDelay(final u_2 error) {
        int delayMillis = 1000;
        new Handler().postDelayed(() -> handleRequestError(error), delayMillis);
    }

    @SuppressLint("LongLogTag")
    private p_2.b_2<JsonRequest.ApiResponse> chartSuccessListener() {
        return response -> handleChartResponse(response);
    }

    private p_2.a_2 errorListener() {
        return error -> retryAfterDelay(error);
    }

    @SuppressLint("LongLogTag")
    private p_2.b_2<JsonRequest.ApiResponse> filterSuccessListener() {
        return response -> handleTimezoneResponse(response);
    }

    public void requestChartData() {
        showProgress();
        final String authToken = ObsanexHelper.getInstance().getFormUrl(getActivity(), COMPLIANCE_CHART);
        // chartDataCache is only set by loadChartData, so that must run before this call. On a
        // fresh fragment the field is null and toString() would throw.
        final String payload = chartDataCache.toString();
        final String encryptedPayload = chartRequestTask.encryptWithEeKey(payload);
        JsonRequest chartRequest = new JsonRequest(1, NativeUtility.
                getClientHost() + getString(R.string.client_dashboard),
                chartSuccessListener(),
                errorListener()) {

            // Request body
            @Override
            public byte[] j() {
                byte[] bodyBytes = null;
                try {
                    // A null encrypted payload gives a null body. getBytes() without an argument
                    // uses the platform default charset, which on Android is UTF-8.
                    bodyBytes = encryptedPayload == null ? null : encryptedPayload.
                            getBytes();
                } catch (Exception unsupportedEx) {
                    v_2.f("Unsupported Encoding while trying to get the bytes of %s " +
                            "using %s", encryptedPayload, "utf-8");
                }
                return bodyBytes;
            }

            // Body content type
            @Override
            public String k() {
                return "application/json; charset=utf-8";
            }

            // Request headers
            @Override
            public Map<String, String> n() {
                Map<String, String> headerMap = new HashMap<>();
                // getResources() needs the fragment attached when the queue builds the headers, or
                // it throws IllegalStateException.
                headerMap.put(getResources().
                        getString(R.string.user_agent), getResources().
                        getString(R.string.obsanex_android));
                // The chart request takes its token from getFormUrl with COMPLIANCE_CHART; the
                // time zone request passes 0 instead.
                headerMap.put(getResources().getString(R.string.caller_name), authToken);
                return headerMap;
            }
        };
        AppController.getInstance().addToRequestQueue(chartRequest);

    }

    public void applyTimeZoneFilter(String timeZone) {
        selectedFilter = timeZone;
        showProgress();
        final String authToken = ObsanexHelper.getInstance().getFormUrl(getActivity(), 0);
        final String payload = RequestFactory.getInstance().buildDateTimeByZoneRequest(getActivity(),
                timeZone).toString();
        final String encryptedPayload = chartRequestTask.encryptWithEeKey(payload);
        JsonRequest filterRequest = new JsonRequest(1, NativeUtility.
                getClientHost() + getString(R.string.client_master_filters),
                filterSuccessListener(),
                errorListener()) {

            // Request body
            @Override
            public byte[] j() {
                byte[] bodyBytes = null;
                try {
                    bodyBytes = encryptedPayload == null ? null : encryptedPayload.
                            getBytes();
                } catch (Exception unsupportedEx) {
                    v_2.f("Unsupported Encoding while trying to get the bytes of %s " +
                            "using %s", encryptedPayload, "utf-8");
                }
                return bodyBytes;
            }

            // Body content type
            @Override
            public String k() {
                return "application/json; charset=utf-8";
            }

            // Request headers
            @Override
            public Map<String, String> n() {
                Map<String, String> headerMap = new HashMap<>();
                headerMap.put(getResources().
                        getString(R.string.user_agent), getResources().
                        getString(R.string.obsanex_android));
                headerMap.put(getResources().getString(R.string.caller_name), authToken);
                return headerMap;
            }
        };
        AppController.getInstance().addToRequestQueue(filterRequest);
    }
}
