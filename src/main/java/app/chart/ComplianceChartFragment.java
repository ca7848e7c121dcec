package app.chart;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import api.JsonRequest;
import app.data.DatabaseHelper;
import app.data.EncryptionHelper;
import app.data.NetworkUtil;
import entity.BusinessGroup;
import entity.Category;
import entity.Division;
import app.request.ObsanexHelper;
import helper.Constants;
import app.request.RequestFactory;
import helper.SortKeyComparator;
import app.lists.AssigneeUnit;
import model.ComplianceCountItem;
import model.ComplianceCounts;
import network.NetworkResponse;
import network.RequestError;
import organization.EntityInfo;
import tracking.AnalyticsTracker;
import util.ToastUtil;

import com.aparajitha.obsanex.R;
import com.obsanex.LoginActivity;
import com.obsanex.activities.ClientMainPage;
import com.obsanex.activities.filter.FilterActivity;
import com.obsanex.controllers.AppController;
import com.obsanex.utils.LockableScrollView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplianceChartFragment extends Fragment {

    JSONArray consolidatedJson = null;
    private JSONArray filterJson;

    /**
     * These static fields are shared by every instance and outlive any single fragment.
     */
    public static boolean chartLoaded;
    public static ProgressDialog progressDialog;
    public static JSONArray consolidatedChartData = new JSONArray();
    public static ArrayList<HashMap<String, String>> chartRows = new ArrayList<>();
    RelativeLayout chartLayout;
    private android.webkit.WebView chartView;
    private List<ComplianceCounts> complianceStatusList;
    private DatabaseHelper chartPresenter;
    private JSONArray chartDataArray;
    FloatingActionButton fabShare;
    private ArrayList<Integer> selectedCountryIds;
    private ArrayList<Integer> defaultCountryIds = new ArrayList<>();
    private ArrayList<Integer> categoryIds;
    private ArrayList<Integer> allIds;
    private RequestFactory chartService = RequestFactory.getInstance();
    EncryptionHelper chartRequestTask;
    String reportFooter, reportDateText;
    private LockableScrollView lockableScrollView;
    private boolean isDataReady;
    Button buttonA, buttonB, buttonC, buttonReloadA, buttonSyncA, buttonReloadB, buttonSyncB;
    Button buttonNext;
    Button buttonPrevious;
    ImageView imagePrevPage, imageNextPage;
    private ImageView chartLogoView;
    RelativeLayout chartHeaderLayout, chartFooterLayout;
    RelativeLayout chartContentLayout;

    private String logTag = ComplianceCountItem.class.getSimpleName();
    private ArrayList<Integer> completedCounts, notCompliedCounts, delayedCounts, inProgressCounts;
    AutoCompleteTextView countrySearchView;

    private boolean isConsolidated = false;

    private String categoryType = "Countries";

    int selectedYear = 0, currentPage = 0;
    String criticality = "", criticalityOption;
    JSONArray chartLabelArray, chartSeriesArray = new JSONArray(), chartLegendArray = new JSONArray();

    int chartMarginLeft = 0, chartMarginRight = 4, chartMarginTop = 0, chartMarginBottom = 4;


    /**
     * "##.00" always prints two decimals with no mandatory integer digit, e.g. 37.5 becomes
     * "37.50" and 0.5 becomes ".50".
     */
    DecimalFormat percentFormat = new DecimalFormat("##.00");
    private Button buttonNextPeriod;
    private Button applyFilterButton;
    String countKey = "count";
    boolean filterReset = false;
    String dateRangeLabel = "";
    private Boolean isLoadingFlag, isRefreshingFlag, cachedFlag;
    private String chartTitle;
    private boolean chartInitialized;
    private int chartIndex, savedChartTypeIndex;
    private CardView chartCard;
    ArrayList<AssigneeUnit> complianceItems;
    ArrayList<Category> categories;
    ArrayList<Division> chartItems;
    ArrayList<EntityInfo> countryItems;
    ArrayList<BusinessGroup> businessGroupList;

    private JSONArray cachedData;
    private JSONArray chartDataCache;

    private Spinner chartTypeSpinner;

    boolean scrollOption;
    String filterSummary;
    private TextView chartMessage;
    private TextView groupNameView;
    int pendingYear = 0;
    String timezoneName, selectedFilter, generatedOnText;

    /**
     * The boxed flags start as FALSE rather than null, so unboxing them cannot throw.
     */
    public ComplianceChartFragment() {
        isLoadingFlag = Boolean.FALSE;
        isRefreshingFlag = Boolean.FALSE;
        cachedFlag = Boolean.FALSE;
        chartTitle = "";
        chartInitialized = false;
        complianceItems = new ArrayList<>();
        categories = new ArrayList<>();
        chartItems = new ArrayList<>();
        countryItems = new ArrayList<>();
        businessGroupList = new ArrayList<>();
        reportDateText = "";
        reportFooter = "";
        filterSummary = "";
        chartIndex = 0;
        savedChartTypeIndex = 0;
        scrollOption = true;
        criticalityOption = "";
    }


    private void loadChart(ArrayList<HashMap<String, String>> countryDomainMap, String effectiveDate, String criticalityListJson, String reportGeneratedTime, String filterSummaryText) {
        // Sorting by c_id makes rows of one country adjacent, which the grouping below depends on.
        Collections.sort(countryDomainMap, new SortKeyComparator(getResources().getString(R.string.c_id)));
        int countryIdLink = 0;
        String labelOnly = "";

        for (HashMap<String, String> row : countryDomainMap) {
            // A country id of 0 doubles as "no country yet", so a row with id 0 would be treated
            // as the first country again.
            if (countryIdLink == 0) {
                countryIdLink = Integer.parseInt(row.get(getResources().getString(R.string.c_id)));
                String line = getResources().getString(R.string.chart_label_country_domain) + "<b>" + chartPresenter.repository.getCountryNameById(chartPresenter, countryIdLink) + "</b>";
                labelOnly = line + " - " + chartPresenter.repository.getDomainNameById(chartPresenter, Integer.parseInt(row.get(getResources().getString(R.string.d_id))));
            } else if (countryIdLink == Integer.parseInt(row.get(getResources().getString(R.string.c_id)))) {
                labelOnly = " " + labelOnly + ", " + chartPresenter.repository.getDomainNameById(chartPresenter, Integer.parseInt(row.get(getResources().getString(R.string.d_id))));
            } else {
                countryIdLink = Integer.parseInt(row.get(getResources().getString(R.string.c_id)));
                String appendedLine = " | <b>" + chartPresenter.repository.getCountryNameById(chartPresenter, countryIdLink) + "</b>" + " - " + chartPresenter.repository.getDomainNameById(chartPresenter, Integer.parseInt(row.get(getResources().getString(R.string.d_id))));
                labelOnly += appendedLine;
            }
        }

        // Label order: date, country/domain text, filter summary, date-range line (possibly
        // empty), then up to two optional criticality lines.
        chartLabelArray = new JSONArray();
        chartLabelArray.put(effectiveDate);
        chartLabelArray.put(labelOnly.replace("-,,-", ""));

        String labelContentUpdated = "";
        // Both values must be non-blank to form a range, e.g. "01-Jan" and "31-Mar" give "01-Jan
        // to 31-Mar". The period buttons are hidden while a range is shown.
        if (!criticalityListJson.trim().equalsIgnoreCase("") && !reportGeneratedTime.trim().equalsIgnoreCase("")) {
            buttonNextPeriod.setVisibility(View.GONE);
            applyFilterButton.setVisibility(View.GONE);
            labelContentUpdated = getResources().getString(R.string.chart_label_date) + criticalityListJson + " to " + reportGeneratedTime;
            // Once set, this range takes precedence over the year in buildSeriesJson.
            dateRangeLabel = criticalityListJson + " to " + reportGeneratedTime;
        }

        chartLabelArray.put(filterSummaryText);
        chartLabelArray.put(labelContentUpdated);
        if (!criticalityOption.isEmpty()) {
            chartLabelArray.put(getResources().getString(R.string.chart_label_criticality) + criticalityOption);
        }
        if (!criticality.isEmpty()) {
            chartLabelArray.put(getResources().getString(R.string.chart_label_criticality) + criticality);
        }
    }

    /**
     * The first cache entry becomes the display label. Business group and legal entity map to
     * their labels, group maps to countries, and any other type is used as is.
     */
    private void clearSelections() {
        // Handling based on selected categoryType
        if (getResources().getString(R.string.type_filter_BusinessGroup).equals(categoryType)) {
            chartDataCache = new JSONArray();
            chartDataCache.put(getResources().getString(R.string.label_type_Business_Group));
        } else if (getResources().getString(R.string.type_filter_LegalEntity).equals(categoryType)) {
            chartDataCache = new JSONArray();
            chartDataCache.put(getResources().getString(R.string.label_type_Legal_Entity));
        } else if (!getResources().getString(R.string.label_type_Group).equals(categoryType)) {
            chartDataCache = new JSONArray();
            chartDataCache.put(categoryType);
        } else {
            chartDataCache = new JSONArray();
            chartDataCache.put(getResources().getString(R.string.filter_type_countries));
        }
    }


    private void saveChartImage() {
        ObsanexHelper.getInstance().downloadChart(getResources().getString(R.string.download_complied_chart), chartView, getActivity());
    }

    private void applyChartTheme() {
        // Only theme indexes 0 to 3 are handled. Any other value leaves the current colours
        // unchanged.
        final int type = ObsanexHelper.getInstance().getThemeIndex(getActivity());

        switch (type) {
            case 0: // Theme One
                setYearButtonsBackground(R.drawable.button_round_one);
                fabShare.setBackgroundTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.colorAccentThemeOne)));
                chartView.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_1));
                chartCard.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_1));
                break;
            case 1: // Theme Two
                setYearButtonsBackground(R.drawable.button_round_two);
                fabShare.setBackgroundTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.colorAccentThemeTwo)));
                chartView.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_2));
                chartCard.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_2));
                break;
            case 2: // Theme Three
                setYearButtonsBackground(R.drawable.button_round_three);
                fabShare.setBackgroundTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.colorAccentThemeThree)));
                chartView.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_3));
                chartCard.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_3));
                break;
            case 3: // Theme Four
                setYearButtonsBackground(R.drawable.button_round_four);
                fabShare.setBackgroundTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.colorPrimaryThemeFour)));
                chartView.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_4));
                chartCard.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_4));
                break;
        }
    }



    /**
     * Returns a single-element array. Precedence is the date range, then selectedYear when no
     * filter date is saved, then the saved filter date.
     */
    private JSONArray buildSeriesJson() {

        JSONArray yearSeries = new JSONArray();

        if (!dateRangeLabel.trim().equalsIgnoreCase("")) {
            yearSeries = new JSONArray();
            yearSeries.put(dateRangeLabel);

        } else if (ObsanexHelper.getInstance().getFilterDate(getActivity()).equalsIgnoreCase("")) {
            yearSeries = new JSONArray();
            yearSeries.put(selectedYear);

        } else {
            String domainYear = ObsanexHelper.getInstance().getFilterDate(getActivity());
            yearSeries = new JSONArray();
            yearSeries.put(domainYear);

        }

        return (yearSeries);
    }

    private ArrayList<Integer> getFilterIds() {
        // With a legal-entity filter applied, country ids come from the main page's entity ids.
        // Otherwise they come from the defaults.
        return ObsanexHelper.getInstance().isLegalEntityFilterApplied(getActivity()) ? chartPresenter.repository.getCountryIdsForLegalEntities(chartPresenter, ClientMainPage.entityIds) : chartPresenter.repository.getCountryIdsForLegalEntities(chartPresenter, defaultCountryIds);
    }




    private JSONArray buildComplianceRequest(int year, String criticality) {

        JSONArray requestList = null;

        try {
            // The stored request is expected as [_, {object_request: [service, params]}]. If it is
            // empty or unparsable, this throws and the method returns null.
            requestList = new JSONArray(ObsanexHelper.getChartRequest(getActivity()));
            JSONArray innerArray = requestList.getJSONObject(1).getJSONArray(getResources().getString(R.string.object_request));
            JSONObject object = innerArray.getJSONObject(1);
            object.remove(getResources().getString(R.string.object_chart_year));
            object.put(getResources().getString(R.string.object_chart_year), year);
            object.remove(getResources().getString(R.string.request_criticality));
            object.put(getResources().getString(R.string.request_criticality), criticality);

            // Determine which service to call
            if (criticality != null && !criticality.isEmpty()) {
                // For a two-element [service, params] array, remove(0) shifts params into slot 0
                // and put(0, ...) then overwrites it, so the append below is what restores params;
                // the result is [service, params].
                innerArray.remove(0);
                innerArray.put(0, "GetComplianceCriticalityStatusChart");
            } else {
                innerArray.remove(0);
                innerArray.put(0, "GetComplianceStatusChart");
            }

            // Re-adds the params object removed above. Without this line the request carries only
            // the service name.
            innerArray.put(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestList;
    }

    /**
     * Integer percentage with a double result, e.g. 3 of 8 gives 300 / 8 = 37.5. A zero total
     * gives Infinity, or NaN for 0 of 0, rather than an exception. occurrence * 100 overflows int
     * above 21,474,836.
     */
    private double percentageOf(int occurrence, int totalOccurrence) {
        return (double) Math.round(occurrence * 100) / totalOccurrence;
    }

    /**
     * Every element must be a JSON object, or getJSONObject throws and the whole sort fails.
     */
    public static JSONArray sortByFilterType(JSONArray array) throws JSONException {
        List<JSONObject> jsonList = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            jsonList.add(array.getJSONObject(i));
        }

        Collections.sort(jsonList, new FilterTypeComparator());

        return new JSONArray(jsonList);
    }

    /**
     * Orders by filter_type_id ascending. An object missing the key compares as equal to anything.
     */
    public static class FilterTypeComparator implements Comparator<JSONObject> {
        @Override
        public int compare(JSONObject a, JSONObject b) {
            try {
                if (a.getInt("filter_type_id") > b.getInt("filter_type_id")) {
                    return 1;
                } else if (a.getInt("filter_type_id") < b.getInt("filter_type_id")) {
                    return -1;
                } else {
                    return 0;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 0;
        }
    }

    /**
     * true shows reload and hides sync. Exactly one of the two is visible afterwards.
     */
    private void setFilterVisible(boolean state) {

        if (state) {
            buttonSyncA.setVisibility(View.GONE);
            buttonReloadA.setVisibility(View.VISIBLE);
        } else {
            buttonSyncA.setVisibility(View.VISIBLE);
            buttonReloadA.setVisibility(View.GONE);
        }
    }


    private void dismissProgress() {
        // progressDialog is static and must already exist, because isShowing is called outside the
        // try. The dismiss itself runs on the UI thread.
        if (progressDialog.isShowing()) {
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }
    private void handleRequestError(RequestError exception) {
        dismissProgress();
        NetworkResponse errorResponse = exception.response;

        // With no response at all, only a toast is shown and the activity stays open.
        if (errorResponse == null) {
            ToastUtil.show(getActivity(), getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
        } else {
            // 401 clears app data and the session. Any other status clears only the session. Both
            // paths finish the activity.
            if (errorResponse.statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                AppController.getInstance().clearAppData();
                ObsanexHelper.clearSession(getActivity());
                ToastUtil.show(getActivity(), getString(R.string.session_expired), Toast.LENGTH_SHORT, 3);
            } else {
                ToastUtil.show(ClientMainPage.currentActivity, getString(R.string.session_expired), Toast.LENGTH_LONG, 3);
                ObsanexHelper.clearSession(getActivity());
            }
            getActivity().finish();
        }
    }

    private void handleChartResponse(JsonRequest.Response response) {
        dismissProgress();
        String jsonObject = response.body;

        filterJson = new JSONArray();
        chartDataCache = new JSONArray();
        chartDataCache.put(categoryType);

        completedCounts = new ArrayList<>();
        notCompliedCounts = new ArrayList<>();
        delayedCounts = new ArrayList<>();
        inProgressCounts = new ArrayList<>();

        // Stored chart rows are cleared before the body is decrypted, so a response that fails to
        // parse leaves that table empty.
        chartPresenter.chartDao.clearData(chartPresenter);
        try {
            ArrayList<HashMap<String, String>> lastUpdatedTimetable = new ArrayList<>();

            JSONArray locationTimetableJsonobj = new JSONArray(chartRequestTask.decryptWithDdKey(jsonObject));
            DatabaseHelper dbmanager = new DatabaseHelper(getActivity());
            dbmanager.chartDao.prepare(dbmanager);

            // Responses are [tag, payload]. The tag decides both the branch and which key holds
            // each group's rows.
            String tag = locationTimetableJsonobj.getString(0);
            if (tag.equals(getResources().getString(R.string.load_chart_compliance_chart_success)) ||
                    tag.equals(getResources().getString(R.string.load_chart_compliance_criticality_chart_success))) {

                JSONObject chartObj = locationTimetableJsonobj.getJSONObject(1);

                boolean dataFound = false;

                // Parse current date
                if (!chartObj.isNull(getResources().getString(R.string.label_current_date))) {
                    reportDateText = getResources().getString(R.string.date_time) +
                            chartObj.getString(getResources().getString(R.string.label_current_date)) +
                            getResources().getString(R.string.utc);

                    chartDataArray = new JSONArray();
                    String reportLabel = getResources().getString(R.string.generated_on) + " " +
                            chartObj.getString(getResources().getString(R.string.label_current_date)) +
                            getResources().getString(R.string.utc);
                    chartDataArray.put(reportLabel);
                }

                // If data exists
                JSONArray chartDataArrayJson = chartObj.getJSONArray(getResources().getString(R.string.chart_data));
                if (chartDataArrayJson.length() > 0) {
                    // Groups are handled in ascending filter_type_id order. The sort is stable, so
                    // groups with equal ids keep the server's order.
                    JSONArray sorted = sortByFilterType(chartObj.getJSONArray(getResources().getString(R.string.chart_data)));
                    for (int i = 0; i < sorted.length(); i++) {
                        JSONObject subObject = sorted.getJSONObject(i);

                        JSONArray chartDataArrayInner = subObject.getJSONArray(tag.equals(getResources().getString(R.string.load_chart_compliance_criticality_chart_success)) ?
                                getResources().getString(R.string.compliance_criticality_data) :
                                getResources().getString(R.string.c_data));

                        int filterTypeId = subObject.getInt(getResources().getString(R.string.filter_type_id));

                        for (int j = 0; j < chartDataArrayInner.length(); j++) {
                            HashMap<String, String> timetable = new HashMap<>();
                            JSONObject dataObject = chartDataArrayInner.getJSONObject(j);

                            int c_id = dataObject.getInt(getResources().getString(R.string.c_id));
                            int inprogress_compliance_count = dataObject.getInt(getResources().getString(R.string.inprogress_compliance_count));
                            int not_complied_count = dataObject.getInt(getResources().getString(R.string.not_complied_count));
                            int delayed_compliance_count = dataObject.getInt(getResources().getString(R.string.delayed_compliance_count));
                            int complied_count = dataObject.getInt(getResources().getString(R.string.complied_count));
                            int d_id = dataObject.getInt(getResources().getString(R.string.d_id));

                            String yearString = dataObject.getString(getResources().getString(R.string.year));
                            // Overwritten for every row, so the year and criticality of the last
                            // row parsed win.
                            selectedYear = ObsanexHelper.getInstance().getYear(getActivity(), yearString);

                            // Rows without a criticality key reset it to empty, which drops the
                            // criticality line from the labels.
                            criticality = dataObject.has("criticality") ? dataObject.getString("criticality") : "";

                            timetable.put(getResources().getString(R.string.c_id), c_id + "");
                            timetable.put(getResources().getString(R.string.d_id), d_id + "");
                            lastUpdatedTimetable.add(timetable);

                            completedCounts.add(complied_count);
                            delayedCounts.add(delayed_compliance_count);
                            notCompliedCounts.add(not_complied_count);
                            delayedCounts.add(delayed_compliance_count);

                            ComplianceCountItem compliance = new ComplianceCountItem(
                                    j,
                                    c_id,
                                    complied_count,
                                    not_complied_count,
                                    inprogress_compliance_count,
                                    delayed_compliance_count,
                                    d_id,
                                    selectedYear,
                                    filterTypeId
                            );

                            dbmanager.complianceDao.insertComplianceCount(compliance, dbmanager);

                            dbmanager.complianceDao.insertComplianceCounts(dbmanager, new ComplianceCounts(
                                    c_id,
                                    complied_count,
                                    not_complied_count,
                                    inprogress_compliance_count,
                                    delayed_compliance_count));
                        }

                        // The count lists are cleared after each filter-type group, so they never
                        // hold more than one group's values.
                        completedCounts.clear();
                        notCompliedCounts.clear();
                        delayedCounts.clear();
                        inProgressCounts.clear();
                    }

                    // Data is only marked found, and chart_data only saved, when a chart request
                    // is stored. loadDefaultChart clears it, so the default chart always reports
                    // no data here.
                    if (!ObsanexHelper.getChartRequest(getActivity()).isEmpty()) {
                        ObsanexHelper.getInstance().saveChartData(getActivity(), chartObj.getJSONArray("chart_data"));
                        dataFound = true;
                    }

                } else {
                    // With an empty response, the year chosen when the filter screen opened is
                    // kept for display.
                    if (pendingYear != 0) {
                        selectedYear = pendingYear;
                    }
                }

                // Build labels only when none exist yet
                Set<HashMap<String, String>> country_idSet = new LinkedHashSet<>();
                country_idSet.addAll(chartRows);
                ArrayList<HashMap<String, String>> lastUpdatedTimetableChart = new ArrayList<>(country_idSet);

                // Labels already built by an earlier call are reused. They are only rebuilt when
                // the array is empty.
                if (chartLabelArray.length() == 0) {
                    loadChart(lastUpdatedTimetableChart, reportDateText, "", "", "");
                }

                showMessage(tag, dataFound);
            } else if (tag.equals(getResources().getString(R.string.invalid_session))) {
                AppController.getInstance().clearAppData();
                ObsanexHelper.clearSession(getActivity());
                ToastUtil.show(getActivity(), getString(R.string.session_expired), Toast.LENGTH_SHORT, 3);
                startActivity(new Intent(getActivity(), LoginActivity.class));
                getActivity().finish();
            }

        } catch (Exception e) {
            // Any parse or database failure is only logged. showMessage is skipped, so the
            // previous chart view stays as it was.
            e.printStackTrace();
            dismissProgress();
        }
    }



    private void handleTimezoneResponse(JsonRequest.Response response) {
        dismissProgress();
        String resultStr = response.body;

        try {
            JSONArray locationTimetableJsonobj = new JSONArray(chartRequestTask.decryptWithDdKey(resultStr));
            // Only the success tag updates the "generated on" text and redraws. Any other tag
            // shows a toast, and a JSON error is only logged.
            if (locationTimetableJsonobj.getString(0).equals(getResources().getString(R.string.timezone_success))) {
                timezoneName = locationTimetableJsonobj.getJSONObject(1).getString(getResources().getString(R.string.tz_name));
                // e.g. timezone "UTC" with filter "Country" gives generated_on + "UTC(Country)".
                generatedOnText = getResources().getString(R.string.generated_on) + timezoneName + "(" + selectedFilter + ")";
                chartDataArray = new JSONArray();
                chartDataArray.put(generatedOnText);
                loadChartHtml();
            } else
                ToastUtil.show(getActivity(), getResources().getString(R.string.data_not_found), Toast.LENGTH_LONG, 3);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    private void openFilterScreen(View view) {
        // Page, pending and selected year all restart at the current year, so the result handler
        // starts from a known year.
        int year = ObsanexHelper.getInstance().getCurrentYear(getActivity());
        currentPage = year;
        pendingYear = year;
        selectedYear = year;
        chartIndex = chartTypeSpinner.getSelectedItemPosition();
        applyFilterButton.setVisibility(View.VISIBLE);
        buttonNextPeriod.setVisibility(View.GONE);
        AnalyticsTracker.getInstance().track(fabShare);
        Intent filterIntent = new Intent(getActivity(), FilterActivity.class);
        filterIntent.putExtra("isConsolidated", isConsolidated);
        filterIntent.putExtra("criticality_option", criticalityOption);
        // Reset so the filter screen opens on its first page. The result returns under
        // filterRequestCode.
        Constants.filterPage = 0;
        startActivityForResult(filterIntent, Constants.filterRequestCode);
    }
    private void loadDefaultChart() {
        isConsolidated = false;
        // An empty stored request marks the default, unfiltered chart.
        ObsanexHelper.setChartRequest(getActivity(), "");

        if (NetworkUtil.isConnected(ClientMainPage.currentActivity)) {
            categoryType = getResources().getString(R.string.filter_type_countries);
            resetChartData();
            reload();
        } else {
            showMessage(getResources().getString(R.string.load_chart_compliance_chart_success), false);
        }
    }

    //..............................................................      SHOW MESSAGE ON EMPTY CHART DATA    .............................................................//


    private void showMessage(String tag, boolean isDataReady) {
        // complianceStatusList must be non-null here. It is replaced by the counts now in the
        // repository.
        this.isDataReady = isDataReady;

        complianceStatusList.clear();
        complianceStatusList = chartPresenter.repository.getCountsChart(chartPresenter);

        // The group type with data switches back to countries. filterJson takes the shared
        // consolidated data only for other types.
        if (isDataReady && !categoryType.equals(getResources().getString(R.string.group))) {
            filterJson = consolidatedChartData;
        } else if (isDataReady && categoryType.equals(getResources().getString(R.string.group))) {
            categoryType = getResources().getString(R.string.filter_type_countries);
        }

        int count = complianceStatusList.size();

        showChartView();
        loadChartHtml();

        // The logo is only hidden here when there are no counts. Nothing in this method shows it
        // again.
        if (count <= 0) {
            chartLogoView.setVisibility(View.GONE);
        }
    }

}
