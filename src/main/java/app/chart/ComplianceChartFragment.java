/*
 * Fetches compliance status counts from the client dashboard service and draws them as charts in a
 * WebView, with year paging, a count or percent view, criticality options and a consolidated mode.
 * A request is built by loadChartData, from the saved filter or from RequestFactory, and then
 * encrypted and posted by requestChartData. handleChartResponse decrypts the reply, stores the
 * counts in the database, fills the labels if needed and renders through showMessage. Every redraw
 * reloads the chart page, and ChartPageClient.onPageFinished then turns the current fields into a
 * JavaScript call built by buildChartData or buildConsolidatedChartData. FilterActivity results
 * arrive in onActivityResult, which sets the grouping type, name lists and labels before
 * rendering. State lives in instance fields and a few static ones, so loadChartData must run
 * before requestChartData, and buildChartData must run before the series label and call text are
 * assembled.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import network.JsonRequest;
import app.approval.ui.DashboardFragment;
import app.data.DatabaseHelper;
import app.data.EncryptionHelper;
import app.data.NetworkUtil;
import app.lists.StringArrayAdapter;
import app.model.CountryDomain;
import filters.BusinessGroup;
import filters.Category;
import filters.Division;
import app.request.ObsanexHelper;
import app.request.ComplianceState;
import app.request.RequestFactory;
import app.request.KeyComparator;
import app.lists.AssigneeUnit;
import charts.ComplianceCountItem;
import charts.ComplianceCounts;
import entities.EntityInfo;
import analytics.AnalyticsTracker;
import toast.ToastUtil;

import com.aparajitha.obsanex.R;
import com.obsanex.activities.ChartFullScreenActivity;
import com.obsanex.activities.ClientMainPage;
import com.obsanex.activities.filter.FilterActivity;
import com.obsanex.controllers.AppController;
import com.obsanex.services.NativeUtility;
import com.obsanex.utils.LockableScrollView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All chart state sits in fields that the click handlers, the Volley callbacks and ChartPageClient
 * read and overwrite, so what a redraw shows depends on the values those fields hold when
 * onPageFinished runs.
 */
public class ComplianceChartFragment extends Fragment {
    /**
     * Form code handed to getFormUrl by requestChartData; the value it returns is sent as the
     * caller-name header of every chart post.
     */
    private final static int COMPLIANCE_CHART = 34;
    /**
     * The two values countKey can hold; the current one is sent to the chart page wrapped in a
     * one-element array as the ninth argument of the chart call.
     */
    private static final String STATUS_COUNT = "count";
    private static final String STATUS_PERCENT = "percent";

    /**
     * Group list taken from FilterActivity's JSON extra in consolidated mode;
     * buildConsolidatedChartData sums every row in it, and the paging arrows step over its length.
     * removeChartFragments resets it to an empty array.
     */
    JSONArray consolidatedJson = null;
    /**
     * Label list sent as the second chart argument; each filtered build points it at
     * consolidatedChartData, and outside consolidated mode the paging arrows use its length to
     * bound the window.
     */
    private JSONArray filterJson;

    /**
     * These static fields are shared by every instance and outlive any single fragment.
     * FilterActivity sets isGroupFilter on its Group tab and clears it on the unit list.
     */
    public static boolean isGroupFilter;
    /**
     * Replaced by every initViews call, so showProgress and dismissProgress in any instance act on
     * the dialog of the instance that initialised last.
     */
    public static ProgressDialog progressDialog;
    /**
     * Names collected by buildChartData: one per matched group, or one per data row for countries.
     * A filtered build resets it first, then shares it through filterJson.
     */
    public static JSONArray consolidatedChartData = new JSONArray();
    /**
     * Country and domain id pairs keyed by the c_id and d_id resource strings. onViewCreated fills
     * it from the database and onActivityResult replaces it with FilterActivity's deduplicated
     * list. Both the request factory and loadChart read it.
     */
    public static ArrayList<HashMap<String, String>> chartRows = new ArrayList<>();
    /**
     * Criticality and non-criticality layouts; initViews shows the first and hides the second.
     */
    RelativeLayout chartLayout;
    RelativeLayout chartOptionsLayout;
    private android.webkit.WebView chartView;
    /**
     * Per-country count records read back from the database by showMessage; the unfiltered branch
     * of buildChartData draws one chart entry per element.
     */
    private List<ComplianceCounts> complianceStatusList;
    /**
     * Shared database instance from DatabaseHelper.getInstance; its repository, dao and queries
     * members resolve names and id lists.
     */
    private DatabaseHelper dbHelper;
    /**
     * One-element label array holding the generated-on time of the last chart reply, or the time
     * zone text after a zone is picked. It is sent as the eighth argument of the compliance call
     * and the second of the consolidated call.
     */
    private JSONArray chartDataArray;
    /**
     * Opens FilterActivity; its tint follows the app theme.
     */
    FloatingActionButton filterButton;
    /**
     * Country ids in scope. With several entities they come from getCountryIds, otherwise from the
     * single current entity.
     */
    private ArrayList<Integer> countryIds;
    /**
     * Holds only ClientMainPage.currentEntityId, set in onViewCreated; used wherever a single
     * entity is in scope.
     */
    private ArrayList<Integer> currentEntityIds = new ArrayList<>();
    /**
     * Domain ids in scope; only country/domain pairs whose domain is in this list go into
     * chartRows.
     */
    private ArrayList<Integer> domainIds;
    /**
     * The same list object as countryIds, assigned in onViewCreated and passed to the request
     * factory.
     */
    private ArrayList<Integer> filterIds;
    /**
     * Builds the request bodies for the chart and time zone posts.
     */
    private RequestFactory requestFactory = RequestFactory.getInstance();
    /**
     * Created first in initViews; it encrypts every outgoing payload and decrypts every reply, so
     * it must exist before the first request or reply is handled.
     */
    EncryptionHelper encryptionHelper;
    /**
     * Date line built from the reply's current date between the date_time and utc resources;
     * handleChartResponse passes it to loadChart as the first label.
     */
    String reportDateText;
    /**
     * Page scroller. onPageFinished re-enables scrolling on each draw, and the options dialog can
     * lock or unlock it.
     */
    private LockableScrollView lockableScrollView;
    /**
     * true when filtered data was found: buildChartData then reads ObsanexHelper's filter array
     * and groups by categoryType; false reads complianceStatusList.
     */
    private boolean isDataReady;
    private boolean isTablet;
    /**
     * buttonA to buttonC pick criticality A, B or C. percentButton/countButton and
     * showPercentButton/showCountButton are two pairs that switch between the percent and count
     * views.
     */
    Button buttonA, buttonB, buttonC, percentButton, countButton, showPercentButton, showCountButton;
    /**
     * These two buttons switch between the compliance status view and the criticality view through
     * toggleCriticalityMode.
     */
    Button showComplianceStatusButton;
    Button showCriticalityButton;
    /**
     * Arrows that move the visible window of chart items; hideNavigationIcons hides both.
     */
    ImageView imagePrevPage, imageNextPage;
    /**
     * Opens ChartOptionsDialog. showMessage hides it when no counts are stored.
     */
    private ImageView chartMenuView;
    /**
     * The header holds the criticality options and the footer the compliance view controls;
     * toggleCriticalityMode always shows exactly one of the two.
     */
    RelativeLayout chartHeaderLayout, chartFooterLayout;

    /**
     * Auto-complete field listing stored time zone names; picking one posts a time zone request
     * through applyTimeZoneFilter.
     */
    AutoCompleteTextView timeZoneSearchView;

    /**
     * True while a consolidated result from FilterActivity is shown. It selects the consolidated
     * call in onPageFinished and the step-of-4 paging in the arrow handlers.
     */
    private boolean isConsolidated = false;

    /**
     * Grouping type chosen in FilterActivity. buildChartData branches on it, and clearSelections
     * turns it into the label sent as the third chart argument.
     */
    private String categoryType = "Countries";

    /**
     * currentYear comes from ObsanexHelper and bounds year paging. displayedYear is the year being
     * browsed and feeds requests. selectedYear is the year read from the latest data rows and
     * feeds the series label.
     */
    int selectedYear = 0, currentYear = 0, displayedYear = 0;
    /**
     * criticality holds the value read from the last data row processed and is sent, quoted, as
     * the last chart argument. criticalityOption is the letter of the last option button pressed
     * and becomes a label line.
     */
    String criticality = "", criticalityOption;
    /**
     * Chart labels in order: date line, country/domain line, filter summary, date range line, then
     * up to two criticality lines. handleChartResponse rebuilds it only while it is empty.
     */
    JSONArray chartLabelArray;

    /**
     * Paging window. Outside consolidated mode, chartMarginLeft..chartMarginRight are inclusive
     * item indexes stepped by 5 and sent to the page. In consolidated mode,
     * chartMarginTop..chartMarginBottom step by 4 over consolidatedJson.
     */
    int chartMarginLeft = 0, chartMarginRight = 4, chartMarginTop = 0, chartMarginBottom = 4;


    /**
     * Two decimals with US symbols, so the text always uses a dot and Double.valueOf can parse it
     * back. For example 37.5 formats as 37.50, and 0.0 formats as .00, which still parses to 0.0.
     */
    DecimalFormat percentFormat = new DecimalFormat("##.00", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * Year paging buttons. The next button stays hidden while the current year is shown.
     */
    private Button nextYearButton;
    private Button previousYearButton;
    /**
     * Starts in the count view; showPercentChart and showCountChart switch it.
     */
    String countKey = STATUS_COUNT;
    /**
     * True while the percent view is shown. updateChartButtons uses it to pick which buttons are
     * highlighted, and onActivityResult uses it to keep the switch buttons in step.
     */
    boolean filterReset = false;
    /**
     * From-to text set by loadChart when both dates were supplied. While it is non-empty,
     * buildSeriesJson sends it instead of a year.
     */
    String dateRangeLabel = "";
    /**
     * isLoadingFlag is set by onStart, isRefreshingFlag mirrors setUserVisibleHint, and cachedFlag
     * turns true after clearSearch; together they decide whether a lifecycle callback reloads the
     * default chart.
     */
    private Boolean isLoadingFlag, isRefreshingFlag, cachedFlag;
    /**
     * chartIndex is the spinner position restored whenever the spinner list is refilled.
     * savedChartTypeIndex keeps the position while the criticality view hides the spinner.
     */
    private int chartIndex, savedChartTypeIndex;
    /**
     * Criticality used for the last payload; reloadChartAt reuses it so year paging keeps the
     * current criticality.
     */
    String activeCriticalityFilter;
    /**
     * Card around the chart; applyChartTheme colors it with the chart.
     */
    private CardView chartCard;
    /**
     * Name lists returned by FilterActivity; buildChartData matches each group's filter_type_id
     * against their ids to label the groups. onActivityResult replaces a list only when its
     * selected count is above zero.
     */
    ArrayList<AssigneeUnit> units;
    ArrayList<Category> categories;
    ArrayList<Division> divisions;
    ArrayList<EntityInfo> legalEntities;
    ArrayList<BusinessGroup> businessGroupList;

    /** Label cache passed to the chart page as its third argument. */
    private JSONArray cachedData;
    /** The request body built by loadChartData and posted by requestChartData. */
    private JSONArray requestPayload;

    /**
     * Chart type choice. onPageFinished reads its position or text to pick the chart function, and
     * buildChartData reads its text to pick the data shape.
     */
    private Spinner chartTypeSpinner;

    /**
     * Set per chart type in onPageFinished. It decides whether the options dialog shows the scroll
     * lock and is forwarded to the full screen view.
     */
    boolean scrollOption;
    /**
     * HTML summary of the selected filter counts, built in onActivityResult and passed to
     * loadChart as the third label.
     */
    String filterSummary;
    /**
     * Empty-state message; hidden whenever the chart is shown.
     */
    private TextView chartMessage;
    private TextView groupNameView;
    /**
     * timezoneName and selectedFilter make up generatedOnText, the label shown after a time zone
     * reply.
     */
    String timezoneName, selectedFilter, generatedOnText;
    /**
     * Last JavaScript call run in the page; the full screen option passes it on.
     */
    private String chartUrl = "";

    /**
     * All lifecycle flags start false, so the first reload happens in whichever of onStart and
     * setUserVisibleHint(true) runs second. The name lists start empty, so the filtered branches
     * match nothing before a filter result arrives.
     */
    public ComplianceChartFragment() {
        isLoadingFlag = Boolean.FALSE;
        isRefreshingFlag = Boolean.FALSE;
        cachedFlag = Boolean.FALSE;
        units = new ArrayList<>();
        categories = new ArrayList<>();
        divisions = new ArrayList<>();
        legalEntities = new ArrayList<>();
        businessGroupList = new ArrayList<>();
        reportDateText = "";
        filterSummary = "";
        chartIndex = 0;
        savedChartTypeIndex = 0;
        // The scroll lock is offered until the first draw decides otherwise.
        scrollOption = true;
        criticalityOption = "";
    }


    /**
     * Builds chartLabelArray from the country/domain pairs and the passed texts. It sorts the
     * given list in place by country id so rows of one country sit together. Each country is then
     * written once in bold, followed by its domains. With rows (1,10), (1,11), (2,20) the text is
     * the country_domain label, country 1 in bold, " - " and domain 10, ", " and domain 11, then "
     * | " and country 2 in bold with domain 20. Each extra domain of the same country also puts a
     * space in front of the whole text.
     */
    private void loadChart(ArrayList<HashMap<String, String>> countryDomainMap, String effectiveDate, String criticalityListJson, String reportGeneratedTime, String filterSummaryText) {
        Collections.sort(countryDomainMap, new KeyComparator(getResources().getString(R.string.c_id)));
        // 0 means no country has been written yet, so the first row starts the text.
        int countryIdLink = 0;
        String labelOnly = "";

        for (HashMap<String, String> row : countryDomainMap) {
            if (countryIdLink == 0) {
                countryIdLink = Integer.parseInt(row.get(getResources().getString(R.string.c_id)));
                String line = getResources().getString(R.string.chart_label_country_domain) + "<b>" + dbHelper.repository.getCountryNameById(dbHelper, countryIdLink) + "</b>";
                labelOnly = line + " - " + dbHelper.repository.getDomainNameById(dbHelper, Integer.parseInt(row.get(getResources().getString(R.string.d_id))));
            } else if (countryIdLink == Integer.parseInt(row.get(getResources().getString(R.string.c_id)))) {
                // Same country as the previous row: only the domain name is appended after a
                // comma.
                labelOnly = " " + labelOnly + ", " + dbHelper.repository.getDomainNameById(dbHelper, Integer.parseInt(row.get(getResources().getString(R.string.d_id))));
            } else {
                // A new country id starts a new segment separated by " | ".
                countryIdLink = Integer.parseInt(row.get(getResources().getString(R.string.c_id)));
                String appendedLine = " | <b>" + dbHelper.repository.getCountryNameById(dbHelper, countryIdLink) + "</b>" + " - " + dbHelper.repository.getDomainNameById(dbHelper, Integer.parseInt(row.get(getResources().getString(R.string.d_id))));
                labelOnly += appendedLine;
            }
        }

        // A fresh array is built on every call, so all earlier labels are dropped.
        chartLabelArray = new JSONArray();
        chartLabelArray.put(effectiveDate);
        // The country/domain text is the second label; any literal "-,,-" in it is removed.
        chartLabelArray.put(labelOnly.replace("-,,-", ""));

        // Stays empty unless both range strings are non-blank. onActivityResult passes the from
        // and to dates here; handleChartResponse passes empty strings.
        String labelContentUpdated = "";
        if (!criticalityListJson.trim().equalsIgnoreCase("") && !reportGeneratedTime.trim().equalsIgnoreCase("")) {
            // A date range replaces year paging, so both year buttons are hidden and
            // dateRangeLabel later becomes the series label.
            nextYearButton.setVisibility(View.GONE);
            previousYearButton.setVisibility(View.GONE);
            labelContentUpdated = getResources().getString(R.string.chart_label_date) + criticalityListJson + " to " + reportGeneratedTime;
            dateRangeLabel = criticalityListJson + " to " + reportGeneratedTime;
        }

        // The summary and the range line are always added, even when empty, so their positions in
        // the array stay fixed.
        chartLabelArray.put(filterSummaryText);
        chartLabelArray.put(labelContentUpdated);
        // Both criticality lines can be added: criticalityOption is the pressed option button, and
        // criticality is the value read from the last data row.
        if (!criticalityOption.isEmpty()) {
            chartLabelArray.put(getResources().getString(R.string.chart_label_criticality) + criticalityOption);
        }
        if (!criticality.isEmpty()) {
            chartLabelArray.put(getResources().getString(R.string.chart_label_criticality) + criticality);
        }
    }

    /**
     * Replaces cachedData with a one-element array holding the display label for categoryType.
     * Business group and legal entity types map to their label resources, the Group type maps to
     * the countries label, and any other type is used as it is.
     */
    private void clearSelections() {
        // Handling based on selected categoryType
        if (getResources().getString(R.string.type_filter_BusinessGroup).equals(categoryType)) {
            cachedData = new JSONArray();
            cachedData.put(getResources().getString(R.string.label_type_Business_Group));
        } else if (getResources().getString(R.string.type_filter_LegalEntity).equals(categoryType)) {
            cachedData = new JSONArray();
            cachedData.put(getResources().getString(R.string.label_type_Legal_Entity));
        } else if (!getResources().getString(R.string.label_type_Group).equals(categoryType)) {
            cachedData = new JSONArray();
            cachedData.put(categoryType);
        } else {
            cachedData = new JSONArray();
            cachedData.put(getResources().getString(R.string.filter_type_countries));
        }
    }


    /**
     * Hands the chart WebView to ObsanexHelper's print dialog with the complied chart title; used
     * by the options dialog and after storage permission is granted.
     */
    private void saveChartImage() {
        ObsanexHelper.getInstance().showPrintDialog(getResources().getString(R.string.download_complied_chart), chartView, getActivity());
    }

    /**
     * Colors the year buttons, the filter button tint, the chart view and its card by the app
     * theme index. Indexes 0 to 3 are handled; any other value leaves the current look unchanged.
     */
    private void applyChartTheme() {
        final int type = ObsanexHelper.getInstance().getAppTheme(getActivity());

        switch (type) {
            case 0: // Theme One
                setYearButtonsBackground(R.drawable.button_round_one);
                filterButton.setBackgroundTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.colorAccentThemeOne)));
                chartView.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_1));
                chartCard.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_1));
                break;
            case 1: // Theme Two
                setYearButtonsBackground(R.drawable.button_round_two);
                filterButton.setBackgroundTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.colorAccentThemeTwo)));
                chartView.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_2));
                chartCard.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_2));
                break;
            case 2: // Theme Three
                setYearButtonsBackground(R.drawable.button_round_three);
                filterButton.setBackgroundTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.colorAccentThemeThree)));
                chartView.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_3));
                chartCard.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_3));
                break;
            case 3: // Theme Four
                setYearButtonsBackground(R.drawable.button_round_four);
                filterButton.setBackgroundTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.colorPrimaryThemeFour)));
                chartView.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_4));
                chartCard.setBackgroundColor(getActivity().getResources().getColor(R.color.color_chart_theme_4));
                break;
        }
    }



    /**
     * Returns the one-element series label for the chart call. A date range wins. Next comes
     * selectedYear when ObsanexHelper has no domain years text, and otherwise that domain years
     * text. onPageFinished calls this after buildChartData, so selectedYear here is the year of
     * the last data row read.
     */
    private JSONArray buildSeriesJson() {

        JSONArray yearSeries = new JSONArray();

        if (!dateRangeLabel.trim().equalsIgnoreCase("")) {
            yearSeries = new JSONArray();
            yearSeries.put(dateRangeLabel);

        } else if (ObsanexHelper.getInstance().getDomainYears(getActivity()).equalsIgnoreCase("")) {
            yearSeries = new JSONArray();
            yearSeries.put(selectedYear);

        } else {
            String domainYear = ObsanexHelper.getInstance().getDomainYears(getActivity());
            yearSeries = new JSONArray();
            yearSeries.put(domainYear);

        }

        return (yearSeries);
    }

    /**
     * Country ids for every entity in ClientMainPage.entityIds when several entities are in use,
     * otherwise for the current entity only.
     */
    private ArrayList<Integer> getCountryIds() {
        return ObsanexHelper.getInstance().isMultipleEntity(getActivity()) ? dbHelper.repository.getCountryIdsForLegalEntities(dbHelper, ClientMainPage.entityIds) : dbHelper.repository.getCountryIdsForLegalEntities(dbHelper, currentEntityIds);
    }




    /**
     * Turns the saved filter request into a chart request for the given year and criticality. It
     * expects element 1 of the saved array to be an object whose request-key array holds a method
     * name at 0 and a parameter object at 1.
     */
    private JSONArray buildComplianceRequest(int year, String criticality) {

        // Stays null if the saved filter text cannot be parsed; an error after parsing returns the
        // partly edited array.
        JSONArray requestList = null;

        try {
            requestList = new JSONArray(ObsanexHelper.getFilter(getActivity()));
            JSONArray innerArray = requestList.getJSONObject(1).getJSONArray(getResources().getString(R.string.object_request));
            JSONObject object = innerArray.getJSONObject(1);
            // The parameter object is edited in place, so the new year and criticality show
            // through requestList.
            object.remove(getResources().getString(R.string.object_chart_year));
            object.put(getResources().getString(R.string.object_chart_year), year);
            object.remove(getResources().getString(R.string.request_criticality));
            object.put(getResources().getString(R.string.request_criticality), criticality);

            // Determine which service to call
            if (criticality != null && !criticality.isEmpty()) {
                // A non-empty criticality selects the criticality method name, anything else the
                // plain status one. remove(0) shifts the parameter object into slot 0, and put(0,
                // ...) then overwrites it with the method name.
                innerArray.remove(0);
                innerArray.put(0, "GetComplianceCriticalityStatusChart");
            } else {
                innerArray.remove(0);
                innerArray.put(0, "GetComplianceStatusChart");
            }

            // Puts back the parameter object lost by that shift. For a two-element [name, params]
            // array the result is again [name, params]; without this line only the name would
            // remain.
            innerArray.put(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Null here means the saved filter could not be parsed.
        return requestList;
    }

    /**
     * Percentage of occurrence in totalOccurrence with no rounding. occurrence * 100 is already
     * whole, so Math.round leaves it as it is, and the division is done in double. Example: 3 of 8
     * gives 300 / 8 = 37.5. A total of 0 gives NaN for 0 occurrences and Infinity otherwise.
     * Callers get each status share as 100 minus the other three, formatted to two decimals.
     */
    private double percentageOf(int occurrence, int totalOccurrence) {
        return (double) Math.round(occurrence * 100) / totalOccurrence;
    }

    /**
     * Returns a new array with the objects ordered by ascending filter_type_id. Equal ids keep
     * their input order because Collections.sort is stable. A non-object element throws
     * JSONException to the caller.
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
     * Orders objects by their integer filter_type_id. When either object lacks a readable id, the
     * pair compares as equal and keeps its order.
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
     * true is the count view: it hides the count button and shows the percent button, so only the
     * switch to the other view is offered. false does the opposite.
     */
    private void setFilterVisible(boolean state) {

        if (state) {
            countButton.setVisibility(View.GONE);
            percentButton.setVisibility(View.VISIBLE);
        } else {
            countButton.setVisibility(View.VISIBLE);
            percentButton.setVisibility(View.GONE);
        }
    }


    /**
     * Posts the dismissal to the UI thread, but only when the shared dialog is showing. After the
     * fragment is detached, getActivity() returns null; the NullPointerException is caught and the
     * dialog stays up.
     */
    private void dismissProgress() {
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
    /**
     * Runs one second after a failed request, via retryAfterDelay. No network response at all, as
     * on a timeout or lost connection, gives a generic failure toast.
     */
    private void handleRequestError(VolleyError exception) {
        dismissProgress();
        NetworkResponse errorResponse = exception.networkResponse;

        if (errorResponse == null) {
            ToastUtil.show(getActivity(), getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
        } else {
            // 401 clears app data and the session and returns to login. Any other status only
            // shows a toast.
            if (errorResponse.statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                AppController.getInstance().clearAppData();
                ObsanexHelper.logout(getActivity());
                ToastUtil.show(getActivity(), getString(R.string.session_expired), Toast.LENGTH_SHORT, 3);
                getActivity().finish();
            } else {
                // This toast uses ClientMainPage.currentActivity rather than this fragment's
                // activity.
                ToastUtil.show(ClientMainPage.currentActivity, getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
            }
        }
    }

    /**
     * Handles a chart reply. It resets the label state, clears both stored chart tables, decrypts
     * the body and checks the tag at index 0. A success tag stores every row, saves the raw data
     * when a filter is active, fills the labels if none exist and renders through showMessage. An
     * invalid session tag logs out. Any other tag only dismisses the progress dialog, and any
     * exception is printed with the dialog dismissed.
     */
    private void handleChartResponse(JsonRequest.ApiResponse response) {
        dismissProgress();
        String responseBody = response.body;

        // The label list and category label are reset before parsing, so a failed reply leaves
        // them at these defaults.
        filterJson = new JSONArray();
        cachedData = new JSONArray();
        cachedData.put(categoryType);

        // Clears the status chart table through the shared helper before new rows are written.
        dbHelper.chartDao.clearComplianceStatusChart(dbHelper);
        try {
            ArrayList<HashMap<String, String>> replyRows = new ArrayList<>();

            // A reply is an encrypted JSON array: the tag string at 0 and the payload object at 1.
            JSONArray reply = new JSONArray(encryptionHelper.decryptWithDdKey(responseBody));
            // A separate DatabaseHelper does the writes for this reply, starting with an emptied
            // counts table, so counts from an earlier reply do not mix in.
            DatabaseHelper dbmanager = new DatabaseHelper(getActivity());
            dbmanager.chartDao.clearCountsTable(dbmanager);

            String tag = reply.getString(0);
            // The plain and the criticality success tags share the parsing below; they differ only
            // in which key holds the rows.
            if (tag.equals(getResources().getString(R.string.load_chart_compliance_chart_success)) ||
                    tag.equals(getResources().getString(R.string.load_chart_compliance_criticality_chart_success))) {

                JSONObject chartObj = reply.getJSONObject(1);

                boolean dataFound = false;

                // Parse current date
                if (!chartObj.isNull(getResources().getString(R.string.label_current_date))) {
                    // Runs only when the reply has a current date; otherwise the previous
                    // reportDateText and chartDataArray are kept.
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
                // Groups are read sorted by filter_type_id, so rows are stored in a fixed order.
                if (chartDataArrayJson.length() > 0) {
                    JSONArray sorted = sortByFilterType(chartObj.getJSONArray(getResources().getString(R.string.chart_data)));
                    for (int i = 0; i < sorted.length(); i++) {
                        JSONObject subObject = sorted.getJSONObject(i);

                        // The criticality reply keeps its rows under the criticality data key, the
                        // plain reply under c_data.
                        JSONArray chartDataArrayInner = subObject.getJSONArray(tag.equals(getResources().getString(R.string.load_chart_compliance_criticality_chart_success)) ?
                                getResources().getString(R.string.compliance_criticality_data) :
                                getResources().getString(R.string.c_data));

                        int filterTypeId = subObject.getInt(getResources().getString(R.string.filter_type_id));

                        for (int j = 0; j < chartDataArrayInner.length(); j++) {
                            HashMap<String, String> row = new HashMap<>();
                            JSONObject dataObject = chartDataArrayInner.getJSONObject(j);

                            int c_id = dataObject.getInt(getResources().getString(R.string.c_id));
                            int inprogress_compliance_count = dataObject.getInt(getResources().getString(R.string.inprogress_compliance_count));
                            int not_complied_count = dataObject.getInt(getResources().getString(R.string.not_complied_count));
                            int delayed_compliance_count = dataObject.getInt(getResources().getString(R.string.delayed_compliance_count));
                            int complied_count = dataObject.getInt(getResources().getString(R.string.complied_count));
                            int d_id = dataObject.getInt(getResources().getString(R.string.d_id));

                            String yearString = dataObject.getString(getResources().getString(R.string.year));
                            // selectedYear and criticality are overwritten for every row, so after
                            // the loop they hold the last row's values.
                            selectedYear = ObsanexHelper.getInstance().parseDomainYear(getActivity(), yearString);

                            criticality = dataObject.has("criticality") ? dataObject.getString("criticality") : "";

                            row.put(getResources().getString(R.string.c_id), c_id + "");
                            row.put(getResources().getString(R.string.d_id), d_id + "");
                            replyRows.add(row);

                            // The row index j is stored with the four counts, the domain id, the
                            // year parsed from the row and the group's filter_type_id.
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

                            // Each row goes into two tables: the full status row and a per-country
                            // count record.
                            dbmanager.writer.insertComplianceStatusChart(compliance, dbmanager);

                            dbmanager.writer.insertComplianceCounts(dbmanager, new ComplianceCounts(
                                    c_id,
                                    complied_count,
                                    not_complied_count,
                                    inprogress_compliance_count,
                                    delayed_compliance_count));
                        }
                    }

                    // The raw chart data is saved only while a filter is active. Only then is
                    // dataFound set, which makes buildChartData read that saved data instead of
                    // the stored counts.
                    if (!ObsanexHelper.getFilter(getActivity()).isEmpty()) {
                        ObsanexHelper.getInstance().saveFilterJson(getActivity(), chartObj.getJSONArray(getResources().getString(R.string.chart_data)));
                        dataFound = true;
                    }

                } else {
                    // An empty reply keeps the browsed year as selectedYear; a displayedYear of 0
                    // leaves selectedYear as it was.
                    if (displayedYear != 0) {
                        selectedYear = displayedYear;
                    }
                }

                // Build labels only when none exist yet
                Set<HashMap<String, String>> uniqueRowSet = new LinkedHashSet<>();
                // HashMap equality compares contents, so the set drops repeated country/domain
                // pairs while keeping first-seen order.
                uniqueRowSet.addAll(chartRows);
                ArrayList<HashMap<String, String>> uniqueRows = new ArrayList<>(uniqueRowSet);

                // Labels already set, for example by onActivityResult, survive year paging. Only
                // an empty label array is rebuilt, from chartRows, with no date range and no
                // summary.
                if (chartLabelArray.length() == 0) {
                    loadChart(uniqueRows, reportDateText, "", "", "");
                }

                // Renders from the database and, when dataFound is true, from the saved filter
                // data.
                showMessage(tag, dataFound);
            } else if (tag.equals(getResources().getString(R.string.invalid_session))) {
                // An invalid session tag clears app data, logs out and closes the activity, as a
                // 401 does in handleRequestError.
                AppController.getInstance().clearAppData();
                ObsanexHelper.logout(getActivity());
                ToastUtil.show(getActivity(), getString(R.string.session_expired), Toast.LENGTH_SHORT, 3);
                getActivity().finish();
            }

        } catch (Exception e) {
            e.printStackTrace();
            dismissProgress();
        }
    }



    /**
     * Handles a time zone reply. A success tag replaces chartDataArray with a generated-on line
     * made of the zone name and the picked zone, then reloads the page so onPageFinished redraws
     * with that line; no chart data is fetched. Any other tag shows a data-not-found toast. JSON
     * errors are only printed.
     */
    private void handleTimezoneResponse(JsonRequest.ApiResponse response) {
        dismissProgress();
        String resultStr = response.body;

        try {
            JSONArray reply = new JSONArray(encryptionHelper.decryptWithDdKey(resultStr));
            if (reply.getString(0).equals(getResources().getString(R.string.timezone_success))) {
                timezoneName = reply.getJSONObject(1).getString(getResources().getString(R.string.tz_name));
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


    /**
     * Resets all three years to the current year and puts the year buttons in their current-year
     * state before FilterActivity opens, since a filter result starts from that year. The spinner
     * position is kept in chartIndex for when onActivityResult refills the list.
     */
    private void openFilterScreen(View view) {
        int year = ObsanexHelper.getInstance().getCurrentYear(getActivity());
        currentYear = year;
        displayedYear = year;
        selectedYear = year;
        chartIndex = chartTypeSpinner.getSelectedItemPosition();
        previousYearButton.setVisibility(View.VISIBLE);
        nextYearButton.setVisibility(View.GONE);
        // Records the filter tap with AnalyticsTracker before the screen opens.
        AnalyticsTracker.getInstance().track(filterButton);
        Intent filterIntent = new Intent(getActivity(), FilterActivity.class);
        filterIntent.putExtra("isConsolidated", isConsolidated);
        filterIntent.putExtra("criticality_option", criticalityOption);
        // attempt 0 makes FilterActivity build the compliance status request. The result returns
        // under maxRetries.
        ComplianceState.attempt = 0;
        startActivityForResult(filterIntent, ComplianceState.maxRetries);
    }
    /**
     * Returns to the unfiltered country chart. Clearing the saved filter makes loadChartData use
     * RequestFactory instead of buildComplianceRequest. Online, switchToYearView builds the
     * current-year payload and requestChartData posts it. Offline, showMessage redraws from the
     * counts already stored, with filtered data off.
     */
    private void loadDefaultChart() {
        isConsolidated = false;
        ObsanexHelper.saveFilter(getActivity(), "");

        if (NetworkUtil.isConnected(ClientMainPage.currentActivity)) {
            categoryType = getResources().getString(R.string.filter_type_countries);
            switchToYearView();
            requestChartData();
        } else {
            showMessage(getResources().getString(R.string.load_chart_compliance_chart_success), false);
        }
    }

    //..............................................................      SHOW MESSAGE ON EMPTY CHART DATA    .............................................................//


    private void showMessage(String tag, boolean isDataReady) {
        // Records whether filtered data is ready, reloads complianceStatusList from the database
        // and starts a redraw. With filtered data and a non-group type, filterJson takes the label
        // list of the last build. With filtered data and the group type, the type becomes
        // countries, so buildChartData takes its country branch.
        this.isDataReady = isDataReady;

        // The old list is cleared before being replaced by the freshly read one.
        complianceStatusList.clear();
        complianceStatusList = dbHelper.repository.getCountsChart(dbHelper);

        if (isDataReady && !categoryType.equals(getResources().getString(R.string.group))) {
            filterJson = consolidatedChartData;
        } else if (isDataReady && categoryType.equals(getResources().getString(R.string.group))) {
            // Group results are drawn with the country layout.
            categoryType = getResources().getString(R.string.filter_type_countries);
        }

        int count = complianceStatusList.size();

        // The page reload is what runs buildChartData, through onPageFinished.
        showChartView();
        loadChartHtml();

        // The options menu is hidden again when no counts are stored; showChartView above had
        // shown it.
        if (count <= 0) {
            chartMenuView.setVisibility(View.GONE);
        }
    }

    /**
     * Drops the chart state of the previous result; both callers rebuild it right after.
     */
    private void removeChartFragments() {
        // A null cachedData makes the next onPageFinished send an empty category label instead of
        // calling clearSelections.
        complianceStatusList.clear();
        filterJson = new JSONArray();
        consolidatedJson = new JSONArray();
        cachedData = null;
    }

    /**
     * Builds the chart request body for a year and criticality and keeps it in requestPayload;
     * nothing is sent until requestChartData runs. With a saved filter, the filter request is
     * edited. Otherwise RequestFactory builds a Group-type request from the entity ids, the id
     * lists and chartRows.
     */
    private void loadChartData(int year, String criticalityType) {
        // Remembered so reloadChartAt can repeat the same criticality for another year.
        activeCriticalityFilter = criticalityType;
        JSONArray request;
        // A non-empty saved filter means the chart follows the last FilterActivity request instead
        // of the default scope.
        if (!ObsanexHelper.getFilter(getActivity()).isEmpty()) {
            request = buildComplianceRequest(year, criticalityType);
        } else {
            // Several entities use ClientMainPage.entityIds, a single entity uses
            // currentEntityIds; all other arguments are the same.
            if (ObsanexHelper.getInstance().isMultipleEntity(getActivity())) {
                request = requestFactory.buildComplianceStatusChartRequest(
                        ClientMainPage.currentActivity,
                        getResources().getString(R.string.label_type_Group),
                        ClientMainPage.entityIds,
                        countryIds,
                        domainIds,
                        filterIds,
                        "",
                        "",
                        chartRows,
                        year,
                        dbHelper,
                        encryptionHelper,
                        criticalityType
                );
            } else {
                request = requestFactory.buildComplianceStatusChartRequest(
                        ClientMainPage.currentActivity,
                        getResources().getString(R.string.label_type_Group),
                        currentEntityIds,
                        countryIds,
                        domainIds,
                        filterIds,
                        "",
                        "",
                        chartRows,
                        year,
                        dbHelper,
                        encryptionHelper,
                        criticalityType
                );
            }
        }
        // Null when buildComplianceRequest could not parse the saved filter.
        requestPayload = request;
    }

    /**
     * Called by the next-year button after displayedYear has been raised. Reaching currentYear
     * reloads and hides the next button. Any year from currentYear - 4 upward reloads and shows
     * the previous button. Coming from the oldest year, currentYear - 5, the first step lands on
     * currentYear - 4 and is loaded.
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

    /**
     * Called by the previous-year button after displayedYear has been lowered; it always reloads.
     * At currentYear - 5 it hides the previous button, which makes that the oldest year. For any
     * other year it shows the next button. Example with current year C: five taps reach C - 5 and
     * hide the previous button.
     */
    private void loadYearPageForward(int year) {
        int backIndex = currentYear - 5;
        reloadChartAt(year);
        if (year == backIndex) {
            previousYearButton.setVisibility(View.GONE);
        } else {
            nextYearButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the spinner with the compliance chart types and restores chartIndex. onPageFinished
     * maps positions 0 and 1 and treats any other position as the chord diagram.
     */
    private void setComplianceChartTypes() {
        chartTypeSpinner.setAdapter(new ArrayAdapter<>(
                getActivity(),
                R.layout.layout_spinner_text,
                getResources().getStringArray(R.array.chart_type_compliance)
        ));
        chartTypeSpinner.setSelection(chartIndex);
    }

    /**
     * Fills the spinner with the consolidated chart types, which onPageFinished matches by name.
     */
    private void setConsolidatedChartTypes() {
        chartTypeSpinner.setAdapter(new ArrayAdapter<>(
                getActivity(),
                R.layout.layout_spinner_text,
                getResources().getStringArray(R.array.chart_type_consolidated)
        ));
        chartTypeSpinner.setSelection(chartIndex);
    }

    /**
     * Reloads the chart for a year with the criticality used last.
     */
    private void reloadChartAt(int year) {
        loadChartData(year, activeCriticalityFilter);
        requestChartData();
    }

    /**
     * Names of the time zones stored by ObsanexHelper, in stored order. A parse error returns the
     * names read so far.
     */
    private List<String> loadTimeZones() {
        List<String> timeZoneNames = new ArrayList<>();
        try {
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
     * Puts the fragment back in its first state and fetches the default chart. Both view buttons
     * are shown, the spinner goes to the first compliance type and the paging arrows are hidden.
     * The time zone text, date range and labels are cleared, and selectedYear returns to the
     * current year. The emptied label array lets handleChartResponse rebuild the labels from
     * chartRows.
     */
    private void resetChartState() {
        percentButton.setVisibility(View.VISIBLE);
        countButton.setVisibility(View.VISIBLE);
        this.chartIndex = 0;
        setComplianceChartTypes();
        hideNavigationIcons();
        timeZoneSearchView.setText("");
        dateRangeLabel = "";
        selectedYear = currentYear;
        chartLabelArray = new JSONArray();
        loadDefaultChart();
    }

    /**
     * Reloads the chart page. The chart itself is drawn in ChartPageClient.onPageFinished, so
     * every redraw in this class goes through this call.
     */
    private void loadChartHtml() {
        chartView.loadUrl(getResources().getString(R.string.chart_html));
    }

    private void hideNavigationIcons() {
        imagePrevPage.setVisibility(View.GONE);
        imageNextPage.setVisibility(View.GONE);
    }

    /**
     * Moves the year view to the current year and builds its payload with no criticality; the
     * caller still has to post it.
     */
    private void switchToYearView() {
        displayedYear = currentYear;
        previousYearButton.setVisibility(View.VISIBLE);
        nextYearButton.setVisibility(View.GONE);
        loadChartData(currentYear, "");
    }

    /**
     * Shows the chart and its menu and hides the empty message.
     */
    private void showChartView() {
        chartView.setVisibility(View.VISIBLE);
        chartMessage.setVisibility(View.GONE);
        chartMenuView.setVisibility(View.VISIBLE);
    }

    /**
     * true is passed by the compliance status button: it restores the saved spinner position,
     * shows the spinner and footer, clears the criticality and refetches displayedYear. false is
     * passed by the criticality button: it saves the spinner position, hides the spinner and
     * resets it to 0, shows the header, then refetches displayedYear for criticality A and
     * highlights A. Both branches switch to the count view first.
     */
    private void toggleCriticalityMode(boolean showCriticality) {
        if (showCriticality) {
            countKey = STATUS_COUNT;
            filterReset = false;
            chartIndex = savedChartTypeIndex;
            chartTypeSpinner.setVisibility(View.VISIBLE);
            chartTypeSpinner.setSelection(chartIndex);
            setFilterVisible(true);
            updateChartButtons(ObsanexHelper.getInstance().getAppTheme(getActivity()));
            chartFooterLayout.setVisibility(View.VISIBLE);
            chartHeaderLayout.setVisibility(View.GONE);
            // Cleared before loadChartData, so later year paging also runs without criticality.
            activeCriticalityFilter = "";
            loadChartData(displayedYear, "");
            requestChartData();
        } else {
            chartFooterLayout.setVisibility(View.GONE);
            chartHeaderLayout.setVisibility(View.VISIBLE);
            activeCriticalityFilter = "A";
            // Saved before the spinner is reset, so the compliance view can restore it.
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

    /**
     * Switches to counts and redraws. The data is not fetched again; only the countKey argument
     * changes.
     */
    private void showCountChart() {
        countKey = STATUS_COUNT;
        filterReset = false;
        setFilterVisible(true);
        updateChartButtons(ObsanexHelper.getInstance().getAppTheme(getActivity()));
        loadChartHtml();
    }

    /**
     * Shows the shared dialog unless it is already up, so overlapping requests show it once.
     */
    private void showProgress() {
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    /**
     * Switches to percentages and redraws without a new request.
     */
    private void showPercentChart() {
        countKey = STATUS_PERCENT;
        filterReset = true;
        setFilterVisible(false);
        updateChartButtons(ObsanexHelper.getInstance().getAppTheme(getActivity()));
        loadChartHtml();
    }

    /**
     * Highlights the buttons of the current view with the theme drawable and sets the other pair
     * idle. Theme indexes 0 to 2 have their own drawables; any other index uses the fourth.
     */
    private void updateChartButtons(int theme) {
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

    /**
     * Applies one drawable to both year buttons.
     */
    private void setYearButtonsBackground(int color) {
        previousYearButton.setBackgroundResource(color);
        nextYearButton.setBackgroundResource(color);
    }

    /**
     * Sets both view switches and all three criticality options to idle.
     */
    private void resetCriticalityButtons() {
        showCriticalityButton.setBackgroundResource(R.drawable.button_round_idle);
        showComplianceStatusButton.setBackgroundResource(R.drawable.button_round_idle);
        buttonA.setBackgroundResource(R.drawable.button_round_idle);
        buttonB.setBackgroundResource(R.drawable.button_round_idle);
        buttonC.setBackgroundResource(R.drawable.button_round_idle);
    }

    /**
     * Highlights option 0, 1 or 2 (A, B or C) with the theme drawable and sets the others idle.
     * Case 2 sets all three buttons itself and returns. Cases 0 and 1 fall through to set C idle
     * below. Any other option changes nothing.
     */
    private void updateCriticalityOptions(int theme, int option) {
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
        // Reached only from cases 0 and 1.
        buttonC.setBackgroundResource(R.drawable.button_round_idle);
    }

    /**
     * Clears the time zone text and reloads the default chart. cachedFlag then stays true, so
     * onStart no longer calls this method and setUserVisibleHint reloads through loadDefaultChart
     * instead.
     */
    private void clearSearch() {
        timeZoneSearchView.setText("");
        loadDefaultChart();
        cachedFlag = true;
    }

    /**
     * Binds the views and sets the starting state. The encryption helper is created first because
     * every request and reply needs it. The saved filter is cleared so the first payload is
     * unfiltered.
     */
    @SuppressLint("JavascriptInterface")
    private void initViews(View view) {
        encryptionHelper = new EncryptionHelper(getActivity());
        ObsanexHelper.saveFilter(getActivity(), "");
        // The host activity must be ClientMainPage; the cast fails otherwise.
        ClientMainPage mainPage = (ClientMainPage) getActivity();
        ImageView legalEntityIcon = ClientMainPage.toolbar.findViewById(R.id.lega_entity);
        // The legal entity icon in the shared toolbar is only ever shown here, never hidden.
        if (ObsanexHelper.getInstance().shouldShowLegalEntity(getActivity())) {
            legalEntityIcon.setVisibility(View.VISIBLE);
        }
        if (ObsanexHelper.getInstance().isTabletLayout(getActivity())) {
            isTablet = true;
        }
        // All three years start at the current year, and the labels start empty so the first reply
        // builds them.
        currentYear = ObsanexHelper.getInstance().getCurrentYear(getActivity());
        displayedYear = currentYear;
        selectedYear = currentYear;
        chartLabelArray = new JSONArray();
        filterButton = view.findViewById(R.id.filter);
        chartView = view.findViewById(R.id.chart);
        chartMessage = view.findViewById(R.id.chart_msg);
        chartTypeSpinner = view.findViewById(R.id.mchart_type);
        // The spinner is filled before onViewCreated attaches its selection listener.
        setComplianceChartTypes();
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
        // Typed text passes through ObsanexHelper's nonPrintableFilter.
        timeZoneSearchView.setFilters(new InputFilter[]{ObsanexHelper.nonPrintableFilter});
        chartDataArray = new JSONArray();
        applyChartTheme();
        // The stored list is parsed twice, once for the check and once for the adapter. With no
        // stored zones the field gets no adapter and no click handling.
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
                    // The zone name is read from the tapped row's text view, not from the adapter
                    // position.
                    TextView selectedZone = view.findViewById(R.id.textView);
                    String zoneName = selectedZone.getText().toString();
                    applyTimeZoneFilter(zoneName);
                }
            });
        }
        // Fetched before any database use, all of which starts in onViewCreated.
        dbHelper = DatabaseHelper.getInstance(getActivity());
        // A new dialog replaces the static one. It cannot be cancelled by the user, so only
        // dismissProgress closes it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);

        // Starts with the non-criticality layout hidden, the count view highlighted and all
        // criticality options idle.
        chartOptionsLayout.setVisibility(View.GONE);
        chartLayout.setVisibility(View.VISIBLE);
        setFilterVisible(true);
        updateChartButtons(ObsanexHelper.getInstance().getAppTheme(getActivity()));
        resetCriticalityButtons();
    }

    /**
     * Waits one second after a failed request and then calls handleRequestError only if the
     * fragment is still added, so a late error does not reach a detached fragment.
     */
    private void retryAfterDelay(final VolleyError error) {
        int delayMillis = 1000;
        // The Handler is bound to the thread that delivers the error, and the delayed work runs
        // there.
        new Handler().postDelayed(() -> { if (isAdded()) handleRequestError(error); }, delayMillis);
    }

    /**
     * Success callback for chart posts.
     */
    @SuppressLint("LongLogTag")
    private Response.Listener<JsonRequest.ApiResponse> chartSuccessListener() {
        return response -> handleChartResponse(response);
    }

    /**
     * Error callback shared by the chart and the time zone posts.
     */
    private Response.ErrorListener errorListener() {
        return error -> retryAfterDelay(error);
    }

    /**
     * Success callback for time zone posts.
     */
    @SuppressLint("LongLogTag")
    private Response.Listener<JsonRequest.ApiResponse> filterSuccessListener() {
        return response -> handleTimezoneResponse(response);
    }

    /**
     * Posts requestPayload to the client dashboard endpoint. The payload text is encrypted before
     * the request object is built, so later loadChartData calls do not change a request already
     * queued. The reply goes to handleChartResponse and failures go to retryAfterDelay.
     */
    public void requestChartData() {
        showProgress();
        // Value for the caller-name header, fetched with the chart form code.
        final String authToken = ObsanexHelper.getInstance().getFormUrl(getActivity(), COMPLIANCE_CHART);
        // requestPayload is only set by loadChartData, so that must run before this call. On a
        // fresh fragment the field is null and toString() would throw.
        final String payload = requestPayload.toString();
        // Encrypted once here and captured by getBody, which returns the same bytes on every call.
        final String encryptedPayload = encryptionHelper.encryptWithEeKey(payload);
        // The URL is the client host followed by the client_dashboard path resource.
        JsonRequest chartRequest = new JsonRequest(Request.Method.POST, NativeUtility.
                getClientHost() + getString(R.string.client_dashboard),
                chartSuccessListener(),
                errorListener()) {

            // Request body
            @Override
            public byte[] getBody() {
                // Sends the encrypted text's bytes in the platform default charset; a null text
                // sends no body.
                byte[] bodyBytes = null;
                try {
                    bodyBytes = encryptedPayload == null ? null : encryptedPayload.
                            getBytes();
                } catch (Exception unsupportedEx) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s " +
                            "using %s", encryptedPayload, "utf-8");
                }
                return bodyBytes;
            }

            // Body content type
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            // Request headers
            @Override
            public Map<String, String> getHeaders() {
                // Each request carries the app user agent and the caller-name value from
                // getFormUrl.
                Map<String, String> headerMap = new HashMap<>();
                headerMap.put(getResources().
                        getString(R.string.user_agent), getResources().
                        getString(R.string.obsanex_android));
                headerMap.put(getResources().getString(R.string.caller_name), authToken);
                return headerMap;
            }
        };
        // Queued on the app's shared Volley queue; this call returns at once.
        AppController.getInstance().addToRequestQueue(chartRequest);

    }

    /**
     * Posts a date-time request for the picked zone to the master filters endpoint. The zone is
     * kept in selectedFilter so handleTimezoneResponse can add it to the generated-on label.
     */
    public void applyTimeZoneFilter(String timeZone) {
        selectedFilter = timeZone;
        showProgress();
        // Form code 0 is used for this post's caller-name value.
        final String authToken = ObsanexHelper.getInstance().getFormUrl(getActivity(), 0);
        // RequestFactory builds the body for the picked zone; it is then encrypted like the chart
        // payload.
        final String payload = RequestFactory.getInstance().buildDateTimeByZoneRequest(getActivity(),
                timeZone).toString();
        final String encryptedPayload = encryptionHelper.encryptWithEeKey(payload);
        JsonRequest filterRequest = new JsonRequest(Request.Method.POST, NativeUtility.
                getClientHost() + getString(R.string.client_master_filters),
                filterSuccessListener(),
                errorListener()) {

            // Request body
            @Override
            public byte[] getBody() {
                // Same body handling as the chart post: the encrypted text's bytes, or no body
                // when it is null.
                byte[] bodyBytes = null;
                try {
                    bodyBytes = encryptedPayload == null ? null : encryptedPayload.
                            getBytes();
                } catch (Exception unsupportedEx) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s " +
                            "using %s", encryptedPayload, "utf-8");
                }
                return bodyBytes;
            }

            // Body content type
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            // Request headers
            @Override
            public Map<String, String> getHeaders() {
                // Same headers as the chart post, with the caller-name value fetched with form
                // code 0.
                Map<String, String> headerMap = new HashMap<>();
                headerMap.put(getResources().
                        getString(R.string.user_agent), getResources().
                        getString(R.string.obsanex_android));
                headerMap.put(getResources().getString(R.string.caller_name), authToken);
                return headerMap;
            }
        };
        // Queued on the shared Volley queue; the reply goes to handleTimezoneResponse.
        AppController.getInstance().addToRequestQueue(filterRequest);
    }

    /**
     * Builds the chart data for the chart type selected in the spinner.
     */
    public JSONArray buildChartData() {
        // Entries collected for the chart call, shaped by chart type: legend rows plus link
        // objects for the chord diagram, one object per row for columns with pie, and one nested
        // array appended at the end for the stacked bar.
        JSONArray JArray = new JSONArray();
        ObsanexHelper obsanexHelper = ObsanexHelper.getInstance();
        chartTypeSpinner.getSelectedItemPosition();
       // Matched by text against 3D Stacked Bar, Columns with Pie and Chord Diagram; any other
       // text adds no data entries.
       String chartType = chartTypeSpinner.getSelectedItem().toString();
        // Separate JSON array for stacked bar chart
        JSONArray stackedBarJArray = new JSONArray();

        // Any error is printed, and whatever entries were added before it are returned.
        try {
            // The chord diagram starts with four legend entries, one per status with its color;
            // that is why a chord result of exactly four entries counts as empty at the end.
            if (chartType.equalsIgnoreCase("Chord Diagram")) {
                JSONObject complied = new JSONObject();
                complied.put("from", "Complied");
                complied.put("color", "#0DE580");
                JArray.put(complied);
                // for delayed compliance
                JSONObject delayedCompliance = new JSONObject();

                delayedCompliance.put("from", "Delayed Compliance");
                delayedCompliance.put("color", "#3C78D8");
                JArray.put(delayedCompliance);

                JSONObject inprogressCompliance = new JSONObject();
                inprogressCompliance.put("from", "Inprogress");
                inprogressCompliance.put("color", "#F9C80E");
                JArray.put(inprogressCompliance);

                JSONObject notCompliedCompliance = new JSONObject();
                notCompliedCompliance.put("from", "Not Complied");
                notCompliedCompliance.put("color", "#FE4365");
                JArray.put(notCompliedCompliance);
            }
            // isDataReady picks the source: the saved filter data from ObsanexHelper, or otherwise
            // the per-country counts in complianceStatusList.
            if (isDataReady) {
                try {
                    // An empty saved array leads to the else branch below, which clears the label
                    // list and still shows the chart.
                    if (obsanexHelper.getFilterArray(getActivity()).length() > 0) {
                        chartMessage.setVisibility(View.GONE);
                        chartView.setVisibility(View.VISIBLE);
                        // Rebuilt on every filtered build, so labels from an earlier build do not
                        // carry over.
                        consolidatedChartData = new JSONArray();

                        // Unit grouping: labels come from units matched by getUnitId,
                        // and the label key is "Units".
                        if (categoryType.equals(getResources().getString(R.string.label_type_Unit))) {
                            // Groups are sorted by filter_type_id so the labels and entries follow
                            // the same order.
                            JSONArray localJSONArray6 = obsanexHelper.getFilterArray(getActivity());
                            localJSONArray6 = sortByFilterType(localJSONArray6);
                            for (int i = 0; i < localJSONArray6.length(); i++) {
                                JSONObject StoreObj1 = localJSONArray6.getJSONObject(i);
                                // Each group keeps its rows under the criticality key when
                                // present, else under c_data.
                                JSONArray filterCombineJson = StoreObj1.getJSONArray(StoreObj1.has(getResources().getString(R.string.compliance_criticality_data)) ? getResources().getString(R.string.compliance_criticality_data) : getResources().getString(R.string.c_data));
                                int typeId = StoreObj1.getInt(getResources().getString(R.string.filter_type_id));

                                // Every unit whose id equals the group's id adds a label and one
                                // set of entries per row. A group with no matching unit adds
                                // nothing, even when it has rows.
                                for (int unitIndex = 0; unitIndex < units.size(); unitIndex++) {
                                    AssigneeUnit unit = units.get(unitIndex);
                                    if (unit.getUnitId() == typeId) {
                                        consolidatedChartData.put(unit.getUnitName());
                                        for (int k = 0; k < filterCombineJson.length(); k++) {
                                            JSONObject complianceObj2 = new JSONObject();
                                            JSONObject inprogressObj = new JSONObject();
                                            JSONObject notCompliedObj = new JSONObject();
                                            JSONObject compliedObj = new JSONObject();
                                            JSONObject StackedObj = new JSONObject();
                                            JSONArray subarray2 = new JSONArray();
                                            JSONObject complianceObj = filterCombineJson.getJSONObject(k);
                                            String inprogress = complianceObj.getString(getResources().getString(R.string.inprogress_compliance_count));
                                            int inProgressCount = Integer.parseInt(inprogress);
                                            String notCompliedVal = complianceObj.getString(getResources().getString(R.string.not_complied_count));
                                            int notCompliedCount = Integer.parseInt(notCompliedVal);
                                            String delayedCompliance = complianceObj.getString(getResources().getString(R.string.delayed_compliance_count));
                                            int delayedCount = Integer.parseInt(delayedCompliance);
                                            String compliedVal = complianceObj.getString(getResources().getString(R.string.complied_count));
                                            int compliedCount = Integer.parseInt(compliedVal);
                                            // Example with complied 5, delayed 2, inprogress 1 and
                                            // not complied 2: the total is 10, and complied
                                            // percent is 100 - 10 - 20 - 20 = 50.00.
                                            int totalCount = compliedCount + delayedCount + inProgressCount + notCompliedCount;
                                            // Overwritten for every row, so the series label and
                                            // the last chart argument follow the last row read.
                                            selectedYear = ObsanexHelper.getInstance().parseDomainYear(getActivity(), complianceObj.getString(getResources().getString(R.string.year)));
                                            criticality = complianceObj.has("criticality") ? complianceObj.getString("criticality") : "";
                                            // Each status percent is 100 minus the other three
                                            // shares, formatted to two decimals and parsed back to
                                            // a double.
                                            double notCompliedPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(inProgressCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(delayedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(compliedCount, totalCount)))));
                                            double compliedPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(inProgressCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(notCompliedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(delayedCount, totalCount)))));
                                            double delayedPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(inProgressCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(notCompliedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(compliedCount, totalCount)))));
                                            double inprogressPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(notCompliedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(delayedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(compliedCount, totalCount)))));

                                            // Four links from each status to the unit, carrying
                                            // count, total and the percent text. inprogressObj
                                            // holds the delayed link and complianceObj2 the
                                            // inprogress one.
                                            if (chartType.equalsIgnoreCase("Chord Diagram")) {
                                                compliedObj.put("from", "Complied");
                                                compliedObj.put("to", unit.getUnitName());
                                                compliedObj.put("value", compliedCount);
                                                compliedObj.put("total", totalCount);
                                                compliedObj.put("percent", percentFormat.format(compliedPercent));

                                                inprogressObj.put("from", "Delayed Compliance");
                                                inprogressObj.put("to", unit.getUnitName());
                                                inprogressObj.put("value", delayedCount);
                                                inprogressObj.put("total", totalCount);
                                                inprogressObj.put("percent", percentFormat.format(delayedPercent));

                                                complianceObj2.put("from", "Inprogress");
                                                complianceObj2.put("to", unit.getUnitName());
                                                complianceObj2.put("value", inProgressCount);
                                                complianceObj2.put("total", totalCount);
                                                complianceObj2.put("percent", percentFormat.format(inprogressPercent));

                                                notCompliedObj.put("from", "Not Complied");
                                                notCompliedObj.put("to", unit.getUnitName());
                                                notCompliedObj.put("value", notCompliedCount);
                                                notCompliedObj.put("total", totalCount);
                                                notCompliedObj.put("percent", percentFormat.format(notCompliedPercent));

                                                JArray.put(compliedObj);
                                                JArray.put(inprogressObj);
                                                JArray.put(complianceObj2);
                                                JArray.put(notCompliedObj);
                                            }

                                            // One object per row, keyed by Units. Statuses with a
                                            // zero count are left out; total is always written.
                                            if (chartType.equalsIgnoreCase("3D Stacked Bar")) {

                                                // Create a new JSON object for each iteration
                                                JSONObject itemObject = new JSONObject();

                                                // The group's name comes first so the page can place
                                                // the bar.
                                                itemObject.put("Units", unit.getUnitName());
                                                if (compliedCount > 0) {
                                                    itemObject.put("Complied", compliedCount);
                                                    itemObject.put("Complied Percent", compliedPercent);
                                                }
                                                if (delayedCount > 0) {
                                                    itemObject.put("Delayed Compliance", delayedCount);
                                                    itemObject.put("Delayed Compliance Percent", delayedPercent);
                                                }
                                                if (inProgressCount > 0) {
                                                    itemObject.put("Inprogress", inProgressCount);
                                                    itemObject.put("Inprogress Percent", inprogressPercent);
                                                }
                                                if (notCompliedCount > 0) {
                                                    itemObject.put("Not Complied", notCompliedCount);
                                                    itemObject.put("Not Complied Percent", notCompliedPercent);
                                                }

                                                itemObject.put("total", totalCount);
                                                // Add the item object to the stacked bar JSON array
                                                stackedBarJArray.put(itemObject);
                                            }
                                            // One object per row with the unit name, the total
                                            // under count, and a pie array of the four statuses in
                                            // fixed order and colors.
                                            if (chartType.equalsIgnoreCase("Columns with Pie")) {
                                                compliedObj.put("status", "Complied");
                                                compliedObj.put("color", "#0DE580");
                                                compliedObj.put("value", compliedCount);

                                                inprogressObj.put("status", "Delayed Compliance");
                                                inprogressObj.put("color", "#3C78D8");
                                                inprogressObj.put("value", delayedCount);

                                                complianceObj2.put("status", "Inprogress");
                                                complianceObj2.put("color", "#F9C80E");
                                                complianceObj2.put("value", inProgressCount);

                                                notCompliedObj.put("status", "Not Complied");
                                                notCompliedObj.put("color", "#FE4365");
                                                notCompliedObj.put("value", notCompliedCount);

                                                subarray2.put(compliedObj);
                                                subarray2.put(inprogressObj);
                                                subarray2.put(complianceObj2);
                                                subarray2.put(notCompliedObj);

                                                // Pie counts here are plain values; no percent is
                                                // sent for this shape.
                                                StackedObj.put("Units", unit.getUnitName());
                                                StackedObj.put("count", totalCount);
                                                StackedObj.put("pie", subarray2);
                                                JArray.put(StackedObj);
                                            }
                                        }
                                    }
                                }
                            }
                            // The page receives these unit labels as its second argument.
                            filterJson = consolidatedChartData;
                            // All stacked bar objects go in as one nested array, added only when
                            // there is at least one.
                            if (chartType.equalsIgnoreCase("3D Stacked Bar")) {
                                if (stackedBarJArray.length() > 0) {
                                    JArray.put(stackedBarJArray);
                                }
                            }
                        } else if (categoryType.equals(getResources().getString(R.string.label_type_Category))) {
                            // Category grouping: same layout as the unit branch, with labels from
                            // categories matched by getCategoryId and the label key Categories.
                            JSONArray filterDataArray3 = obsanexHelper.getFilterArray(getActivity());
                            filterDataArray3 = sortByFilterType(filterDataArray3);

                            for (int i = 0; i < filterDataArray3.length(); i++) {
                                JSONObject obj = filterDataArray3.getJSONObject(i);
                                JSONArray filterCombineJson = obj.getJSONArray(obj.has(getResources().getString(R.string.compliance_criticality_data)) ? getResources().getString(R.string.compliance_criticality_data) : getResources().getString(R.string.c_data));
                                int typeId = obj.getInt(getResources().getString(R.string.filter_type_id));
                                // A group matches every category with its id, and each match adds
                                // its own label.
                                for (int categoryIndex = 0; categoryIndex < categories.size(); categoryIndex++) {
                                    Category category = categories.get(categoryIndex);
                                    if (category.getCategoryId() == typeId) {
                                        consolidatedChartData.put(category.getCategoryName());
                                        for (int k = 0; k < filterCombineJson.length(); k++) {
                                            JSONObject complianceObj = new JSONObject();
                                            JSONObject inprogressObj = new JSONObject();
                                            JSONObject notCompliedObj = new JSONObject();
                                            JSONObject compliedObj = new JSONObject();
                                            JSONObject StackedObj = new JSONObject();
                                            JSONArray subarray2 = new JSONArray();
                                            JSONObject complianceObj2 = filterCombineJson.getJSONObject(k);
                                            String inprogress = complianceObj2.getString(getResources().getString(R.string.inprogress_compliance_count));
                                            int inProgressCount = Integer.parseInt(inprogress);
                                            String notCompliedVal = complianceObj2.getString(getResources().getString(R.string.not_complied_count));
                                            int notCompliedCount = Integer.parseInt(notCompliedVal);
                                            String delayedCompliance = complianceObj2.getString(getResources().getString(R.string.delayed_compliance_count));
                                            int delayedCount = Integer.parseInt(delayedCompliance);
                                            String compliedVal = complianceObj2.getString(getResources().getString(R.string.complied_count));
                                            int compliedCount = Integer.parseInt(compliedVal);
                                            // Example with complied 3, delayed 0, inprogress 0 and
                                            // not complied 1: the total is 4, complied is 100 - 0
                                            // - 25 - 0 = 75.00 and not complied is 25.00.
                                            int totalCount = compliedCount + delayedCount + inProgressCount + notCompliedCount;
                                            selectedYear = ObsanexHelper.getInstance().parseDomainYear(getActivity(), complianceObj2.getString(getResources().getString(R.string.year)));
                                            criticality = complianceObj2.has("criticality") ? complianceObj2.getString("criticality") : "";
                                            double notCompliedPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(inProgressCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(delayedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(compliedCount, totalCount)))));
                                            double compliedPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(inProgressCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(notCompliedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(delayedCount, totalCount)))));
                                            double delayedPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(inProgressCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(notCompliedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(compliedCount, totalCount)))));
                                            double inprogressPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(notCompliedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(delayedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(compliedCount, totalCount)))));

                                            // Link entries are added as compliedObj, inprogressObj
                                            // (delayed), complianceObj (inprogress) and
                                            // notCompliedObj.
                                            if (chartType.equalsIgnoreCase("Chord Diagram")) {
                                                compliedObj.put("from", "Complied");
                                                compliedObj.put("to", category.getCategoryName());
                                                compliedObj.put("value", compliedCount);
                                                compliedObj.put("total", totalCount);
                                                compliedObj.put("percent", percentFormat.format(compliedPercent));

                                                inprogressObj.put("from", "Delayed Compliance");
                                                inprogressObj.put("to", category.getCategoryName());
                                                inprogressObj.put("value", delayedCount);
                                                inprogressObj.put("total", totalCount);
                                                inprogressObj.put("percent", percentFormat.format(delayedPercent));

                                                complianceObj.put("from", "Inprogress");
                                                complianceObj.put("to", category.getCategoryName());
                                                complianceObj.put("value", inProgressCount);
                                                complianceObj.put("total", totalCount);
                                                complianceObj.put("percent", percentFormat.format(inprogressPercent));

                                                notCompliedObj.put("from", "Not Complied");
                                                notCompliedObj.put("to", category.getCategoryName());
                                                notCompliedObj.put("value", notCompliedCount);
                                                notCompliedObj.put("total", totalCount);
                                                notCompliedObj.put("percent", percentFormat.format(notCompliedPercent));

                                                JArray.put(compliedObj);
                                                JArray.put(inprogressObj);
                                                JArray.put(complianceObj);
                                                JArray.put(notCompliedObj);
                                            }

                                            if (chartType.equalsIgnoreCase("3D Stacked Bar")) {

                                                // Create a new JSON object for each iteration
                                                JSONObject itemObject = new JSONObject();

                                                itemObject.put("Categories", category.getCategoryName());
                                                // A zero count leaves out both its count key and its
                                                // percent key, so the page sees only the statuses
                                                // present in that row.
                                                if (compliedCount > 0) {
                                                    itemObject.put("Complied", compliedCount);
                                                    itemObject.put("Complied Percent", compliedPercent);
                                                }
                                                if (delayedCount > 0) {
                                                    itemObject.put("Delayed Compliance", delayedCount);
                                                    itemObject.put("Delayed Compliance Percent", delayedPercent);
                                                }
                                                if (inProgressCount > 0) {
                                                    itemObject.put("Inprogress", inProgressCount);
                                                    itemObject.put("Inprogress Percent", inprogressPercent);
                                                }
                                                if (notCompliedCount > 0) {
                                                    itemObject.put("Not Complied", notCompliedCount);
                                                    itemObject.put("Not Complied Percent", notCompliedPercent);
                                                }

                                                itemObject.put("total", totalCount);
                                                // Add the item object to the stacked bar JSON array
                                                stackedBarJArray.put(itemObject);
                                            }
                                            // Pie entries use the same fixed colors and order as
                                            // the legend rows of the chord diagram.
                                            if (chartType.equalsIgnoreCase("Columns with Pie")) {
                                                compliedObj.put("status", "Complied");
                                                compliedObj.put("color", "#0DE580");
                                                compliedObj.put("value", compliedCount);

                                                inprogressObj.put("status", "Delayed Compliance");
                                                inprogressObj.put("color", "#3C78D8");
                                                inprogressObj.put("value", delayedCount);

                                                complianceObj.put("status", "Inprogress");
                                                complianceObj.put("color", "#F9C80E");
                                                complianceObj.put("value", inProgressCount);

                                                notCompliedObj.put("status", "Not Complied");
                                                notCompliedObj.put("color", "#FE4365");
                                                notCompliedObj.put("value", notCompliedCount);

                                                subarray2.put(compliedObj);
                                                subarray2.put(inprogressObj);
                                                subarray2.put(complianceObj);
                                                subarray2.put(notCompliedObj);

                                                // The category name under Categories labels the
                                                // column.
                                                StackedObj.put("Categories", category.getCategoryName());
                                                StackedObj.put("count", totalCount);
                                                StackedObj.put("pie", subarray2);

                                                JArray.put(StackedObj);
                                            }
                                        }

                                    }
                                }
                            }

                            // The collected category labels become the second chart argument.
                            filterJson = consolidatedChartData;
                            if (chartType.equalsIgnoreCase("3D Stacked Bar")) {
                                if (stackedBarJArray.length() > 0) {
                                    JArray.put(stackedBarJArray);
                                }
                            }
                        } else if (categoryType.equals(getResources().getString(R.string.label_type_Division))) {
                            // Same layout as the unit branch, with labels from divisions matched
                            // by getDivisionId and the label key "Divisions".
                            JSONArray filterDataArray1 = obsanexHelper.getFilterArray(getActivity());
                            filterDataArray1 = sortByFilterType(filterDataArray1);
                            for (int i = 0; i < filterDataArray1.length(); i++) {
                                JSONObject obj = filterDataArray1.getJSONObject(i);
                                JSONArray filterCombineJson = obj.getJSONArray(obj.has(getResources().getString(R.string.compliance_criticality_data)) ? getResources().getString(R.string.compliance_criticality_data) : getResources().getString(R.string.c_data));
                                int typeId = obj.getInt(getResources().getString(R.string.filter_type_id));
                                for (int divisionIndex = 0; divisionIndex < divisions.size(); divisionIndex++) {
                                    Division division = divisions.get(divisionIndex);
                                    // Divisions are matched on getDomainId against the group's
                                    // filter_type_id.
                                    if (division.getDomainId() == typeId) {
                                        consolidatedChartData.put(division.getDivName());
                                        for (int k = 0; k < filterCombineJson.length(); k++) {
                                            JSONObject complianceObj = new JSONObject();
                                            JSONObject inprogressObj = new JSONObject();
                                            JSONObject notCompliedObj = new JSONObject();
                                            JSONObject compliedObj = new JSONObject();
                                            JSONObject StackedObj = new JSONObject();
                                            JSONArray subarray2 = new JSONArray();
                                            JSONObject complianceObj2 = filterCombineJson.getJSONObject(k);
                                            String inprogress = complianceObj2.getString(getResources().getString(R.string.inprogress_compliance_count));
                                            int inProgressCount = Integer.parseInt(inprogress);
                                            String notCompliedVal = complianceObj2.getString(getResources().getString(R.string.not_complied_count));
                                            int notCompliedCount = Integer.parseInt(notCompliedVal);
                                            String delayedCompliance = complianceObj2.getString(getResources().getString(R.string.delayed_compliance_count));
                                            int delayedCount = Integer.parseInt(delayedCompliance);
                                            String compliedVal = complianceObj2.getString(getResources().getString(R.string.complied_count));
                                            int compliedCount = Integer.parseInt(compliedVal);
                                            // Totals and percents follow the same rules as the
                                            // unit branch.
                                            int totalCount = compliedCount + delayedCount + inProgressCount + notCompliedCount;
                                            selectedYear = ObsanexHelper.getInstance().parseDomainYear(getActivity(), complianceObj2.getString(getResources().getString(R.string.year)));
                                            criticality = complianceObj2.has("criticality") ? complianceObj2.getString("criticality") : "";
                                            double notCompliedPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(inProgressCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(delayedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(compliedCount, totalCount)))));
                                            double compliedPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(inProgressCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(notCompliedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(delayedCount, totalCount)))));
                                            double delayedPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(inProgressCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(notCompliedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(compliedCount, totalCount)))));
                                            double inprogressPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(notCompliedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(delayedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(compliedCount, totalCount)))));

                                            // Link entries point at the division name.
                                            if (chartType.equalsIgnoreCase("Chord Diagram")) {
                                                compliedObj.put("from", "Complied");
                                                compliedObj.put("to", division.getDivName());
                                                compliedObj.put("value", compliedCount);
                                                compliedObj.put("total", totalCount);
                                                compliedObj.put("percent", percentFormat.format(compliedPercent));

                                                inprogressObj.put("from", "Delayed Compliance");
                                                inprogressObj.put("to", division.getDivName());
                                                inprogressObj.put("value", delayedCount);
                                                inprogressObj.put("total", totalCount);
                                                inprogressObj.put("percent", percentFormat.format(delayedPercent));

                                                complianceObj.put("from", "Inprogress");
                                                complianceObj.put("to", division.getDivName());
                                                complianceObj.put("value", inProgressCount);
                                                complianceObj.put("total", totalCount);
                                                complianceObj.put("percent", percentFormat.format(inprogressPercent));

                                                notCompliedObj.put("from", "Not Complied");
                                                notCompliedObj.put("to", division.getDivName());
                                                notCompliedObj.put("value", notCompliedCount);
                                                notCompliedObj.put("total", totalCount);
                                                notCompliedObj.put("percent", percentFormat.format(notCompliedPercent));

                                                JArray.put(compliedObj);
                                                JArray.put(inprogressObj);
                                                JArray.put(complianceObj);
                                                JArray.put(notCompliedObj);
                                            }

                                            if (chartType.equalsIgnoreCase("3D Stacked Bar")) {

                                                // Create a new JSON object for each iteration
                                                JSONObject itemObject = new JSONObject();

                                                // Stacked bar objects here are keyed by Divisions.
                                                itemObject.put("Divisions", division.getDivName());
                                                if (compliedCount > 0) {
                                                    itemObject.put("Complied", compliedCount);
                                                    itemObject.put("Complied Percent", compliedPercent);
                                                }
                                                if (delayedCount > 0) {
                                                    itemObject.put("Delayed Compliance", delayedCount);
                                                    itemObject.put("Delayed Compliance Percent", delayedPercent);
                                                }
                                                if (inProgressCount > 0) {
                                                    itemObject.put("Inprogress", inProgressCount);
                                                    itemObject.put("Inprogress Percent", inprogressPercent);
                                                }
                                                if (notCompliedCount > 0) {
                                                    itemObject.put("Not Complied", notCompliedCount);
                                                    itemObject.put("Not Complied Percent", notCompliedPercent);
                                                }

                                                itemObject.put("total", totalCount);
                                                // Add the item object to the stacked bar JSON array
                                                stackedBarJArray.put(itemObject);
                                            }
                                            // One pie object per row, keyed by Divisions.
                                            if (chartType.equalsIgnoreCase("Columns with Pie")) {
                                                compliedObj.put("status", "Complied");
                                                compliedObj.put("color", "#0DE580");
                                                compliedObj.put("value", compliedCount);

                                                inprogressObj.put("status", "Delayed Compliance");
                                                inprogressObj.put("color", "#3C78D8");
                                                inprogressObj.put("value", delayedCount);

                                                complianceObj.put("status", "Inprogress");
                                                complianceObj.put("color", "#F9C80E");
                                                complianceObj.put("value", inProgressCount);

                                                notCompliedObj.put("status", "Not Complied");
                                                notCompliedObj.put("color", "#FE4365");
                                                notCompliedObj.put("value", notCompliedCount);

                                                subarray2.put(compliedObj);
                                                subarray2.put(inprogressObj);
                                                subarray2.put(complianceObj);
                                                subarray2.put(notCompliedObj);

                                                StackedObj.put("Divisions", division.getDivName());
                                                StackedObj.put("count", totalCount);
                                                StackedObj.put("pie", subarray2);

                                                JArray.put(StackedObj);
                                            }
                                        }

                                    }

                                }
                            }
                            // The collected division labels become the second chart argument.
                            filterJson = consolidatedChartData;
                            if (chartType.equalsIgnoreCase("3D Stacked Bar")) {
                                if (stackedBarJArray.length() > 0) {
                                    JArray.put(stackedBarJArray);
                                }
                            }

                        }
                        //Legal Entity chart
                        else if (categoryType.equals(getResources().getString(R.string.type_filter_LegalEntity))) {
                            // Same layout as the unit branch, with labels from legalEntities
                            // matched by getEntityId and the label key "Legal Entities".
                            JSONArray filterDataArray2 = obsanexHelper.getFilterArray(getActivity());
                            // Groups are sorted by filter_type_id before matching.
                            filterDataArray2 = sortByFilterType(filterDataArray2);
                            for (int i = 0; i < filterDataArray2.length(); i++) {
                                JSONObject obj = filterDataArray2.getJSONObject(i);
                                JSONArray filterCombineJson = obj.getJSONArray(obj.has(getResources().getString(R.string.compliance_criticality_data)) ? getResources().getString(R.string.compliance_criticality_data) : getResources().getString(R.string.c_data));
                                int typeId = obj.getInt(getResources().getString(R.string.filter_type_id));
                                for (int entityIndex = 0; entityIndex < legalEntities.size(); entityIndex++) {
                                    EntityInfo legalEntity = legalEntities.get(entityIndex);
                                    // Legal entities are matched on getLegalEntityId against the
                                    // group's filter_type_id.
                                    if (legalEntity.getLegalEntityId() == typeId) {
                                        consolidatedChartData.put(legalEntity.getLegalEntityName());
                                        for (int k = 0; k < filterCombineJson.length(); k++) {
                                            JSONObject complianceObj = new JSONObject();
                                            JSONObject inprogressObj = new JSONObject();
                                            JSONObject notCompliedObj = new JSONObject();
                                            JSONObject compliedObj = new JSONObject();
                                            JSONObject StackedObj = new JSONObject();
                                            JSONArray subarray2 = new JSONArray();
                                            JSONObject complianceObj2 = filterCombineJson.getJSONObject(k);
                                            String inprogress = complianceObj2.getString(getResources().getString(R.string.inprogress_compliance_count));
                                            int inProgressCount = Integer.parseInt(inprogress);
                                            String notCompliedVal = complianceObj2.getString(getResources().getString(R.string.not_complied_count));
                                            int notCompliedCount = Integer.parseInt(notCompliedVal);
                                            String delayedCompliance = complianceObj2.getString(getResources().getString(R.string.delayed_compliance_count));
                                            int delayedCount = Integer.parseInt(delayedCompliance);
                                            String compliedVal = complianceObj2.getString(getResources().getString(R.string.complied_count));
                                            int compliedCount = Integer.parseInt(compliedVal);
                                            // Totals and percents follow the same rules as the
                                            // unit branch.
                                            int totalCount = compliedCount + delayedCount + inProgressCount + notCompliedCount;
                                            selectedYear = ObsanexHelper.getInstance().parseDomainYear(getActivity(), complianceObj2.getString(getResources().getString(R.string.year)));
                                            criticality = complianceObj2.has("criticality") ? complianceObj2.getString("criticality") : "";
                                            double notCompliedPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(inProgressCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(delayedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(compliedCount, totalCount)))));
                                            double compliedPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(inProgressCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(notCompliedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(delayedCount, totalCount)))));
                                            double delayedPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(inProgressCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(notCompliedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(compliedCount, totalCount)))));
                                            double inprogressPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(notCompliedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(delayedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(compliedCount, totalCount)))));

                                            if (chartType.equalsIgnoreCase("Chord Diagram")) {
                                                compliedObj.put("from", "Complied");
                                                compliedObj.put("to", legalEntity.getLegalEntityName());
                                                compliedObj.put("value", compliedCount);
                                                compliedObj.put("total", totalCount);
                                                compliedObj.put("percent", percentFormat.format(compliedPercent));

                                                inprogressObj.put("from", "Delayed Compliance");
                                                inprogressObj.put("to", legalEntity.getLegalEntityName());
                                                inprogressObj.put("value", delayedCount);
                                                inprogressObj.put("total", totalCount);
                                                inprogressObj.put("percent", percentFormat.format(delayedPercent));

                                                complianceObj.put("from", "Inprogress");
                                                complianceObj.put("to", legalEntity.getLegalEntityName());
                                                complianceObj.put("value", inProgressCount);
                                                complianceObj.put("total", totalCount);
                                                complianceObj.put("percent", percentFormat.format(inprogressPercent));

                                                notCompliedObj.put("from", "Not Complied");
                                                notCompliedObj.put("to", legalEntity.getLegalEntityName());
                                                notCompliedObj.put("value", notCompliedCount);
                                                notCompliedObj.put("total", totalCount);
                                                notCompliedObj.put("percent", percentFormat.format(notCompliedPercent));

                                                JArray.put(compliedObj);
                                                JArray.put(inprogressObj);
                                                JArray.put(complianceObj);
                                                JArray.put(notCompliedObj);
                                            }

                                            if (chartType.equalsIgnoreCase("3D Stacked Bar")) {

                                                // Create a new JSON object for each iteration
                                                JSONObject itemObject = new JSONObject();

                                                // Stacked bar objects here are keyed by Legal
                                                // Entities.
                                                itemObject.put("Legal Entities", legalEntity.getLegalEntityName());
                                                if (compliedCount > 0) {
                                                    itemObject.put("Complied", compliedCount);
                                                    itemObject.put("Complied Percent", compliedPercent);
                                                }
                                                if (delayedCount > 0) {
                                                    itemObject.put("Delayed Compliance", delayedCount);
                                                    itemObject.put("Delayed Compliance Percent", delayedPercent);
                                                }
                                                if (inProgressCount > 0) {
                                                    itemObject.put("Inprogress", inProgressCount);
                                                    itemObject.put("Inprogress Percent", inprogressPercent);
                                                }
                                                if (notCompliedCount > 0) {
                                                    itemObject.put("Not Complied", notCompliedCount);
                                                    itemObject.put("Not Complied Percent", notCompliedPercent);
                                                }

                                                itemObject.put("total", totalCount);
                                                // Add the item object to the stacked bar JSON array
                                                stackedBarJArray.put(itemObject);
                                            }
                                            // One pie object per row, keyed by Legal Entities.
                                            if (chartType.equalsIgnoreCase("Columns with Pie")) {
                                                compliedObj.put("status", "Complied");
                                                compliedObj.put("color", "#0DE580");
                                                compliedObj.put("value", compliedCount);

                                                inprogressObj.put("status", "Delayed Compliance");
                                                inprogressObj.put("color", "#3C78D8");
                                                inprogressObj.put("value", delayedCount);

                                                complianceObj.put("status", "Inprogress");
                                                complianceObj.put("color", "#F9C80E");
                                                complianceObj.put("value", inProgressCount);

                                                notCompliedObj.put("status", "Not Complied");
                                                notCompliedObj.put("color", "#FE4365");
                                                notCompliedObj.put("value", notCompliedCount);

                                                subarray2.put(compliedObj);
                                                subarray2.put(inprogressObj);
                                                subarray2.put(complianceObj);
                                                subarray2.put(notCompliedObj);

                                                StackedObj.put("Legal Entities", legalEntity.getLegalEntityName());
                                                StackedObj.put("count", totalCount);
                                                StackedObj.put("pie", subarray2);

                                                JArray.put(StackedObj);
                                            }
                                        }

                                    }
                                }
                            }
                            // The collected entity labels become the second chart argument.
                            filterJson = consolidatedChartData;
                            if (chartType.equalsIgnoreCase("3D Stacked Bar")) {
                                if (stackedBarJArray.length() > 0) {
                                    JArray.put(stackedBarJArray);
                                }
                            }

                        }
                        //Business Group chart
                        else if (categoryType.equals(getResources().getString(R.string.type_filter_BusinessGroup))) {

                            // Business group grouping: same layout as the unit branch, with labels
                            // from businessGroupList matched by getBusinessGroupId and the label
                            // key Business Groups.
                            JSONArray bJArray1 = obsanexHelper.getFilterArray(getActivity());
                            bJArray1 = sortByFilterType(bJArray1);
                            for (int i = 0; i < bJArray1.length(); i++) {
                                JSONObject obj = bJArray1.getJSONObject(i);
                                JSONArray filterCombineJson = obj.getJSONArray(obj.has(getResources().getString(R.string.compliance_criticality_data)) ? getResources().getString(R.string.compliance_criticality_data) : getResources().getString(R.string.c_data));
                                int typeId = obj.getInt(getResources().getString(R.string.filter_type_id));
                                // A group with no matching business group adds neither a label nor
                                // entries.
                                for (int groupIndex = 0; groupIndex < businessGroupList.size(); groupIndex++) {
                                    BusinessGroup businessGroup = businessGroupList.get(groupIndex);
                                    if (businessGroup.getBusinessGroupId() == typeId) {
                                        consolidatedChartData.put(businessGroup.getBusinessGroupName());
                                        for (int k = 0; k < filterCombineJson.length(); k++) {
                                            JSONObject complianceObj = new JSONObject();
                                            JSONObject inprogressObj = new JSONObject();
                                            JSONObject notCompliedObj = new JSONObject();
                                            JSONObject compliedObj = new JSONObject();
                                            JSONObject StackedObj = new JSONObject();
                                            JSONObject complianceObj2 = filterCombineJson.getJSONObject(k);
                                            JSONArray subarray2 = new JSONArray();
                                            String inprogress = complianceObj2.getString(getResources().getString(R.string.inprogress_compliance_count));
                                            int inProgressCount = Integer.parseInt(inprogress);
                                            String notCompliedVal = complianceObj2.getString(getResources().getString(R.string.not_complied_count));
                                            int notCompliedCount = Integer.parseInt(notCompliedVal);
                                            String delayedCompliance = complianceObj2.getString(getResources().getString(R.string.delayed_compliance_count));
                                            int delayedCount = Integer.parseInt(delayedCompliance);
                                            String compliedVal = complianceObj2.getString(getResources().getString(R.string.complied_count));
                                            int compliedCount = Integer.parseInt(compliedVal);
                                            // Totals and percents follow the same rules as the
                                            // unit branch.
                                            int totalCount = compliedCount + delayedCount + inProgressCount + notCompliedCount;
                                            selectedYear = ObsanexHelper.getInstance().parseDomainYear(getActivity(), complianceObj2.getString(getResources().getString(R.string.year)));
                                            criticality = complianceObj2.has("criticality") ? complianceObj2.getString("criticality") : "";
                                            double notCompliedPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(inProgressCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(delayedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(compliedCount, totalCount)))));
                                            double compliedPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(inProgressCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(notCompliedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(delayedCount, totalCount)))));
                                            double delayedPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(inProgressCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(notCompliedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(compliedCount, totalCount)))));
                                            double inprogressPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(notCompliedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(delayedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(compliedCount, totalCount)))));

                                            // Link entries point at the business group name.
                                            if (chartType.equalsIgnoreCase("Chord Diagram")) {
                                                compliedObj.put("from", "Complied");
                                                compliedObj.put("to", businessGroup.getBusinessGroupName());
                                                compliedObj.put("value", compliedCount);
                                                compliedObj.put("total", totalCount);
                                                compliedObj.put("percent", percentFormat.format(compliedPercent));

                                                inprogressObj.put("from", "Delayed Compliance");
                                                inprogressObj.put("to", businessGroup.getBusinessGroupName());
                                                inprogressObj.put("value", delayedCount);
                                                inprogressObj.put("total", totalCount);
                                                inprogressObj.put("percent", percentFormat.format(delayedPercent));

                                                complianceObj.put("from", "Inprogress");
                                                complianceObj.put("to", businessGroup.getBusinessGroupName());
                                                complianceObj.put("value", inProgressCount);
                                                complianceObj.put("total", totalCount);
                                                complianceObj.put("percent", percentFormat.format(inprogressPercent));

                                                notCompliedObj.put("from", "Not Complied");
                                                notCompliedObj.put("to", businessGroup.getBusinessGroupName());
                                                notCompliedObj.put("value", notCompliedCount);
                                                notCompliedObj.put("total", totalCount);
                                                notCompliedObj.put("percent", percentFormat.format(notCompliedPercent));

                                                JArray.put(compliedObj);
                                                JArray.put(inprogressObj);
                                                JArray.put(complianceObj);
                                                JArray.put(notCompliedObj);
                                            }
                                            if (chartType.equalsIgnoreCase("3D Stacked Bar")) {

                                                // Create a new JSON object for each iteration
                                                JSONObject itemObject = new JSONObject();

                                                // Stacked bar objects here are keyed by Business
                                                // Groups.
                                                itemObject.put("Business Groups", businessGroup.getBusinessGroupName());
                                                if (compliedCount > 0) {
                                                    itemObject.put("Complied", compliedCount);
                                                    itemObject.put("Complied Percent", compliedPercent);
                                                }
                                                if (delayedCount > 0) {
                                                    itemObject.put("Delayed Compliance", delayedCount);
                                                    itemObject.put("Delayed Compliance Percent", delayedPercent);
                                                }
                                                if (inProgressCount > 0) {
                                                    itemObject.put("Inprogress", inProgressCount);
                                                    itemObject.put("Inprogress Percent", inprogressPercent);
                                                }
                                                if (notCompliedCount > 0) {
                                                    itemObject.put("Not Complied", notCompliedCount);
                                                    itemObject.put("Not Complied Percent", notCompliedPercent);
                                                }

                                                itemObject.put("total", totalCount);
                                                // Add the item object to the stacked bar JSON array
                                                stackedBarJArray.put(itemObject);
                                            }
                                            // One pie object per row, keyed by Business Groups.
                                            if (chartType.equalsIgnoreCase("Columns with Pie")) {
                                                compliedObj.put("status", "Complied");
                                                compliedObj.put("color", "#0DE580");
                                                compliedObj.put("value", compliedCount);

                                                inprogressObj.put("status", "Delayed Compliance");
                                                inprogressObj.put("color", "#3C78D8");
                                                inprogressObj.put("value", delayedCount);

                                                complianceObj.put("status", "Inprogress");
                                                complianceObj.put("color", "#F9C80E");
                                                complianceObj.put("value", inProgressCount);

                                                notCompliedObj.put("status", "Not Complied");
                                                notCompliedObj.put("color", "#FE4365");
                                                notCompliedObj.put("value", notCompliedCount);

                                                subarray2.put(compliedObj);
                                                subarray2.put(inprogressObj);
                                                subarray2.put(complianceObj);
                                                subarray2.put(notCompliedObj);

                                                StackedObj.put("Business Groups", businessGroup.getBusinessGroupName());
                                                StackedObj.put("count", totalCount);
                                                StackedObj.put("pie", subarray2);

                                                JArray.put(StackedObj);
                                            }
                                        }

                                    }
                                }
                            }
                            // The collected business group labels become the second chart
                            // argument.
                            filterJson = consolidatedChartData;
                            if (chartType.equalsIgnoreCase("3D Stacked Bar")) {
                                if (stackedBarJArray.length() > 0) {
                                    JArray.put(stackedBarJArray);
                                }
                            }

                        } else {
                            // Country-wise data straight from the filter array
                            consolidatedChartData = new JSONArray();
                            // Country grouping, used for any type not matched above, reads rows
                            // from the saved array without sorting and without a name list. Labels
                            // come from each row's c_id, not from the group id.
                            JSONArray filterDataArray = ObsanexHelper.getInstance().getFilterArray(getActivity());
                            // The whole saved array is written to the log before use.
                            ObsanexHelper.logLongString(filterDataArray.toString());
                            Log.d("Marray", filterDataArray.toString());
                            // getString(0) needs element 0 to exist, which the length check above
                            // guarantees.
                            String name = filterDataArray.getString(0);
                            for (int countryIndex = 0; countryIndex < filterDataArray.length(); countryIndex++) {
                                JSONObject obj = filterDataArray.getJSONObject(countryIndex);
                                JSONArray filterCombineJson = obj.getJSONArray(obj.has(getResources().getString(R.string.compliance_criticality_data)) ? getResources().getString(R.string.compliance_criticality_data) : getResources().getString(R.string.c_data));

                                int complianceObgId = obj.getInt(getResources().getString(R.string.filter_type_id));
                                for (int k = 0; k < filterCombineJson.length(); k++) {
                                    JSONObject complianceObj = new JSONObject();
                                    JSONObject inprogressObj = new JSONObject();
                                    JSONObject notCompliedObj = new JSONObject();
                                    JSONObject compliedObj = new JSONObject();
                                    JSONObject StackedObj = new JSONObject();
                                    JSONArray subarray2 = new JSONArray();
                                    // obj now holds the data row; the outer loop fetches its group
                                    // again at the start of each pass.
                                    obj = filterCombineJson.getJSONObject(k);
                                    // Each data row carries its own country id under c_id,
                                    // resolved to a name through dbHelper.dao. There is one
                                    // label per data row, so a country with several rows is listed
                                    // several times.
                                    int typeCId = obj.getInt(getResources().getString(R.string.c_id));
                                    // The name lookup goes through dbHelper.dao, whereas loadChart
                                    // resolves names through dbHelper.repository.
                                    String compliance_country = dbHelper.dao.getCountryNameById(dbHelper, typeCId);
                                    consolidatedChartData.put(compliance_country);

                                    // Counts are read as ints here, whereas the named branches
                                    // parse strings. This branch does not update selectedYear or
                                    // criticality.
                                    int inProgressCount = obj.getInt(getResources().getString(R.string.inprogress_compliance_count));
                                    int notCompliedCount = obj.getInt(getResources().getString(R.string.not_complied_count));
                                    int delayedCount = obj.getInt(getResources().getString(R.string.delayed_compliance_count));
                                    int compliedCount = obj.getInt(getResources().getString(R.string.complied_count));
                                    int domainId = obj.getInt(getResources().getString(R.string.d_id));
                                    // Percents below use the same 100-minus-the-rest rule as every
                                    // other branch.
                                    int totalCount = compliedCount + delayedCount + inProgressCount + notCompliedCount;
                                    double notCompliedPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(inProgressCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(delayedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(compliedCount, totalCount)))));
                                    double compliedPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(inProgressCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(notCompliedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(delayedCount, totalCount)))));
                                    double delayedPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(inProgressCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(notCompliedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(compliedCount, totalCount)))));
                                    double inprogressPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(notCompliedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(delayedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(compliedCount, totalCount)))));

                                    // Here the object names do not match their contents:
                                    // complianceObj carries Complied, notCompliedObj Inprogress
                                    // and compliedObj Not Complied. The output order is still
                                    // Complied, Delayed Compliance, Inprogress, Not Complied, as
                                    // in the other branches.
                                    if (chartType.equalsIgnoreCase("Chord Diagram")) {
                                        complianceObj.put("from", "Complied");
                                        complianceObj.put("to", compliance_country);
                                        complianceObj.put("value", compliedCount);
                                        complianceObj.put("total", totalCount);
                                        complianceObj.put("percent", percentFormat.format(compliedPercent));

                                        inprogressObj.put("from", "Delayed Compliance");
                                        inprogressObj.put("to", compliance_country);
                                        inprogressObj.put("value", delayedCount);
                                        inprogressObj.put("total", totalCount);
                                        inprogressObj.put("percent", percentFormat.format(delayedPercent));

                                        notCompliedObj.put("from", "Inprogress");
                                        notCompliedObj.put("to", compliance_country);
                                        notCompliedObj.put("value", inProgressCount);
                                        notCompliedObj.put("total", totalCount);
                                        notCompliedObj.put("percent", percentFormat.format(inprogressPercent));

                                        compliedObj.put("from", "Not Complied");
                                        compliedObj.put("to", compliance_country);
                                        compliedObj.put("value", notCompliedCount);
                                        compliedObj.put("total", totalCount);
                                        compliedObj.put("percent", percentFormat.format(notCompliedPercent));

                                        JArray.put(complianceObj);
                                        JArray.put(inprogressObj);
                                        JArray.put(notCompliedObj);
                                        JArray.put(compliedObj);
                                    }

                                    if (chartType.equalsIgnoreCase("3D Stacked Bar")) {

                                        // Create a new JSON object for each iteration
                                        JSONObject itemObject = new JSONObject();

                                        // Stacked bar objects here are keyed by Countries.
                                        itemObject.put("Countries", compliance_country);
                                        if (compliedCount > 0) {
                                            itemObject.put("Complied", compliedCount);
                                            itemObject.put("Complied Percent", compliedPercent);
                                        }
                                        if (delayedCount > 0) {
                                            itemObject.put("Delayed Compliance", delayedCount);
                                            itemObject.put("Delayed Compliance Percent", delayedPercent);
                                        }
                                        if (inProgressCount > 0) {
                                            itemObject.put("Inprogress", inProgressCount);
                                            itemObject.put("Inprogress Percent", inprogressPercent);
                                        }
                                        if (notCompliedCount > 0) {
                                            itemObject.put("Not Complied", notCompliedCount);
                                            itemObject.put("Not Complied Percent", notCompliedPercent);
                                        }

                                        itemObject.put("total", totalCount);
                                        // Add the item object to the stacked bar JSON array
                                        stackedBarJArray.put(itemObject);
                                    }
                                    // The pie array keeps the same four-status order and colors as
                                    // the other branches.
                                    if (chartType.equalsIgnoreCase("Columns with Pie")) {
                                        complianceObj.put("status", "Complied");
                                        complianceObj.put("color", "#0DE580");
                                        complianceObj.put("value", compliedCount);

                                        inprogressObj.put("status", "Delayed Compliance");
                                        inprogressObj.put("color", "#3C78D8");
                                        inprogressObj.put("value", delayedCount);

                                        notCompliedObj.put("status", "Inprogress");
                                        notCompliedObj.put("color", "#F9C80E");
                                        notCompliedObj.put("value", inProgressCount);

                                        compliedObj.put("status", "Not Complied");
                                        compliedObj.put("color", "#FE4365");
                                        compliedObj.put("value", notCompliedCount);

                                        subarray2.put(complianceObj);
                                        subarray2.put(inprogressObj);
                                        subarray2.put(notCompliedObj);
                                        subarray2.put(compliedObj);

                                        StackedObj.put("Countries", compliance_country);
                                        StackedObj.put("count", totalCount);
                                        StackedObj.put("pie", subarray2);

                                        JArray.put(StackedObj);
                                    }
                                }
                            }
                            // The per-row country labels become the second chart argument.
                            filterJson = consolidatedChartData;
                            if (chartType.equalsIgnoreCase("3D Stacked Bar")) {
                                if (stackedBarJArray.length() > 0) {
                                    JArray.put(stackedBarJArray);
                                }
                            }
                        }
                    } else {
                        // An empty saved array gives no labels and no entries, and the chart view
                        // is still shown.
                        filterJson = new JSONArray();
                        chartView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    // Any error in the filtered build is printed, and the entries added so far are
                    // returned.
                    e.printStackTrace();
                }
            } else {
                // Unfiltered path: one country per stored count record, named from the record's
                // id. Nothing is sorted, and consolidatedChartData is left untouched.
                for (int index = 0; index < complianceStatusList.size(); index++) {
                    JSONObject complianceObj = new JSONObject();
                    JSONObject inprogressObj = new JSONObject();
                    JSONObject notCompliedObj = new JSONObject();
                    JSONObject compliedObj = new JSONObject();
                    JSONObject StackedObj = new JSONObject();
                    JSONArray subarray2 = new JSONArray();

                    // The country name is looked up through dbHelper.dao for each element,
                    // so the label follows the stored name for that id.
                    String compliance_country = dbHelper.dao.getCountryNameById(dbHelper, complianceStatusList.get(index).getId());
                    // Each record supplies the four counts directly; no year or criticality is
                    // read here.
                    int compliedDocCount = complianceStatusList.get(index).getCompliedCount();
                    int delayedDocCount = complianceStatusList.get(index).getDelayedComplianceCount();
                    int inProgressCount = complianceStatusList.get(index).getInProgressCount();
                    int notCompliedCount = complianceStatusList.get(index).getNonCompliedCount();
                    // Example: complied 8, delayed 0, inprogress 2 and not complied 0 give a total
                    // of 10, complied 80.00 and inprogress 20.00. The zero statuses get a percent
                    // text of .00 in the chord links.
                    int totalCount = compliedDocCount + delayedDocCount + inProgressCount + notCompliedCount;
                    double notCompliedPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(inProgressCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(delayedDocCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(compliedDocCount, totalCount)))));
                    double compliedPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(inProgressCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(notCompliedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(delayedDocCount, totalCount)))));
                    double delayedPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(inProgressCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(notCompliedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(compliedDocCount, totalCount)))));
                    double inprogressPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(notCompliedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(delayedDocCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(compliedDocCount, totalCount)))));


                    // Same mixed object names as the country branch; entries still go out as
                    // Complied, Delayed Compliance, Inprogress, Not Complied.
                    if (chartType.equalsIgnoreCase("Chord Diagram")) {
                        complianceObj.put("from", "Complied");
                        complianceObj.put("to", compliance_country);
                        complianceObj.put("value", compliedDocCount);
                        complianceObj.put("total", totalCount);
                        complianceObj.put("percent", percentFormat.format(compliedPercent));

                        inprogressObj.put("from", "Delayed Compliance");
                        inprogressObj.put("to", compliance_country);
                        inprogressObj.put("value", delayedDocCount);
                        inprogressObj.put("total", totalCount);
                        inprogressObj.put("percent", percentFormat.format(delayedPercent));

                        notCompliedObj.put("from", "Inprogress");
                        notCompliedObj.put("to", compliance_country);
                        notCompliedObj.put("value", inProgressCount);
                        notCompliedObj.put("total", totalCount);
                        notCompliedObj.put("percent", percentFormat.format(inprogressPercent));

                        compliedObj.put("from", "Not Complied");
                        compliedObj.put("to", compliance_country);
                        compliedObj.put("value", notCompliedCount);
                        compliedObj.put("total", totalCount);
                        compliedObj.put("percent", percentFormat.format(notCompliedPercent));

                        JArray.put(complianceObj);
                        JArray.put(inprogressObj);
                        JArray.put(notCompliedObj);
                        JArray.put(compliedObj);
                    }

                    // Zero counts are left out of each stacked bar object, as in the filtered
                    // branches.
                    if (chartType.equalsIgnoreCase("3D Stacked Bar")) {

                        // Create a new JSON object for each iteration
                        JSONObject itemObject = new JSONObject();

                        itemObject.put("Countries", compliance_country);
                        if (compliedDocCount > 0) {
                            itemObject.put("Complied", compliedDocCount);
                            itemObject.put("Complied Percent", compliedPercent);
                        }
                        if (delayedDocCount > 0) {
                            itemObject.put("Delayed Compliance", delayedDocCount);
                            itemObject.put("Delayed Compliance Percent", delayedPercent);
                        }
                        if (inProgressCount > 0) {
                            itemObject.put("Inprogress", inProgressCount);
                            itemObject.put("Inprogress Percent", inprogressPercent);
                        }
                        if (notCompliedCount > 0) {
                            itemObject.put("Not Complied", notCompliedCount);
                            itemObject.put("Not Complied Percent", notCompliedPercent);
                        }

                        itemObject.put("total", totalCount);
                        // Add the item object to the stacked bar JSON array
                        stackedBarJArray.put(itemObject);
                    }
                    // One pie object per stored record, keyed by Countries.
                    if (chartType.equalsIgnoreCase("Columns with Pie")) {
                        complianceObj.put("status", "Complied");
                        complianceObj.put("color", "#0DE580");
                        complianceObj.put("value", compliedDocCount);

                        inprogressObj.put("status", "Delayed Compliance");
                        inprogressObj.put("color", "#3C78D8");
                        inprogressObj.put("value", delayedDocCount);

                        notCompliedObj.put("status", "Inprogress");
                        notCompliedObj.put("color", "#F9C80E");
                        notCompliedObj.put("value", inProgressCount);

                        compliedObj.put("status", "Not Complied");
                        compliedObj.put("color", "#FE4365");
                        compliedObj.put("value", notCompliedCount);

                        subarray2.put(complianceObj);
                        subarray2.put(inprogressObj);
                        subarray2.put(notCompliedObj);
                        subarray2.put(compliedObj);

                        StackedObj.put("Countries", compliance_country);
                        StackedObj.put("count", totalCount);
                        StackedObj.put("pie", subarray2);

                        JArray.put(StackedObj);
                    }

                }

                // The stacked bar objects go in as one nested array at the end, and only when
                // there is at least one.
                if (chartType.equalsIgnoreCase("3D Stacked Bar")) {
                    if (stackedBarJArray.length() > 0) {
                        JArray.put(stackedBarJArray);
                    }
                }
            }
        } catch (Exception e) {
            // Errors outside the filtered block are printed, and the partial result is returned.
            e.printStackTrace();
        }

        // A result of exactly four entries is treated as empty
        if (chartType.equalsIgnoreCase("3D Stacked Bar") && JArray.length() == 4) {
            JArray = new JSONArray();
        }
        // For the chord diagram, four entries are only the legend rows, so there is no link to
        // draw.
        if (chartType.equalsIgnoreCase("Chord Diagram") && JArray.length() == 4) {
            JArray = new JSONArray();
        }

        // May be empty; the page receives it as the first chart argument either way.
        return JArray;
    }

    /**
     * Sets up state, the WebView and all listeners once the layout exists. initViews creates
     * dbHelper and the views used below. complianceStatusList must exist before
     * removeChartFragments clears it. The id lists must be set before loadChartData builds the
     * first payload. The payload is only built here; the first post comes from onStart or
     * setUserVisibleHint.
     */
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onViewCreated(View inflate, Bundle savedInstanceState) {
        super.onViewCreated(inflate, savedInstanceState);
        initViews(inflate);
        // The single-entity scope is always the entity current at view creation.
        currentEntityIds.clear();
        currentEntityIds.add(ClientMainPage.currentEntityId);
        // Created before removeChartFragments, which clears it.
        complianceStatusList = new ArrayList<>();
        removeChartFragments();
        // With several entities, domains are loaded for all of them and countries come from the
        // filter. Otherwise both are scoped to the single current entity.
        if (ObsanexHelper.getInstance().isMultipleEntity(getActivity())) {
            domainIds = dbHelper.queries.getDomainIds(dbHelper);
            countryIds = getCountryIds();
        } else {
            // Single entity: both domains and countries are read for that entity alone.
            domainIds = dbHelper.queries.getDomainIdsByLegalEntity(dbHelper, currentEntityIds.get(0));
            countryIds = dbHelper.queries.getCountryIdsByLegalEntity(dbHelper, currentEntityIds.get(0));
        }
        // filterIds and countryIds are the same list object, so a change to one shows in the
        // other.
        filterIds = countryIds;
        // With no countries, chartRows is not rebuilt and keeps its previous contents, which the
        // static field can carry over from an earlier instance.
        if(countryIds.size()>0) {
            try{
                chartRows = new ArrayList<>();

                // For each country, every stored domain whose id is in domainIds adds one
                // c_id/d_id pair. For example, country 1 with domains 10 and 11 and domainIds [10]
                // yields only (1, 10).
                for (int i = 0; i < countryIds.size(); i++) {
                    ArrayList<CountryDomain> domains = dbHelper.queries.getDomainsByCountry(dbHelper, countryIds.get(i));
                    if (domains.size() > 0) {
                        for (int j = 0; j < domains.size(); j++) {
                            HashMap<String, String> row = new HashMap<>();
                            // One map is added for each match, so a domain id that appears more
                            // than once in domainIds yields duplicate pairs.
                            for (int domainId : domainIds) {
                                if (domains.get(j).getDomainId() == domainId) {
                                    row.put(getResources().getString(R.string.c_id), domains.get(j).getCountryId() + "");
                                    row.put(getResources().getString(R.string.d_id), domains.get(j).getDomainId() + "");

                                    // The map is added once per matching domain id.
                                    chartRows.add(row);
                                }
                            }
                        }
                    }
                }
            }
            catch (IndexOutOfBoundsException e){e.printStackTrace();}
        }
        // Initialize the WebViewClient and WebView
        chartView.setWebViewClient(new ChartPageClient());
        // The chart is drawn by script run in the page, so JavaScript must be on before any page
        // load.
        chartView.getSettings().setJavaScriptEnabled(true);
        // The chart view is drawn without a separate hardware or software layer.
        chartView.setLayerType(WebView.LAYER_TYPE_NONE, null);
        // Exposes ChartResultBridge to the page under the name held in the
        // javascript_interface_custom resource.
        chartView.addJavascriptInterface(new ChartResultBridge(), getResources().getString(R.string.javascript_interface_custom));
        // Builds the current-year payload with no criticality, so requestPayload is set before any
        // post.
        loadChartData(currentYear,"");
        // The filter button opens FilterActivity through openFilterScreen.
        filterButton.setOnClickListener(v -> openFilterScreen(v));

        // Moves the paging window forward and redraws. Consolidated mode steps by 4 over
        // consolidatedJson, with chartMarginBottom capped at its length. Otherwise the inclusive
        // window steps by 5 up to the last label index. Example with 12 labels (last index 11):
        // 0..4, then 5..9, then 10..11 with the arrow hidden.
        imageNextPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int size;
                if(isConsolidated){
                    size = consolidatedJson.length();
                    // Nothing happens when the window already reaches the end.
                    if (chartMarginBottom >= size)
                        return;
                    chartMarginTop = chartMarginBottom;
                    chartMarginBottom += 4;
                    // The cap keeps the window inside the data and marks the last page by hiding
                    // the arrow.
                    if(chartMarginBottom > size){
                        int diff = chartMarginBottom - size;
                        chartMarginBottom = chartMarginBottom - diff;
                        imageNextPage.setVisibility(View.GONE);
                    }
                }
                else{
                    // size is the last valid index of filterJson, not its length.
                    size = filterJson.length() - 1;
                    if (chartMarginRight >= size)
                        return;
                    chartMarginLeft = chartMarginRight + 1;
                    chartMarginRight += 5;
                    if(chartMarginRight > size){
                        int diff = chartMarginRight - size;
                        chartMarginRight = chartMarginRight - diff;
                        imageNextPage.setVisibility(View.GONE);
                    }
                }
                // Redraws with the new window; the back arrow becomes available after any forward
                // step.
                loadChartHtml();
                imagePrevPage.setVisibility(View.VISIBLE);
            }
        });
        // Moves the window back one step and redraws. From 10..11 it returns to 5..9, and from
        // 5..9 to 0..4 with the back arrow hidden.
        imagePrevPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isConsolidated) {
                    // The consolidated window moves back by 4, and its top is clamped at 0.
                    chartMarginBottom = chartMarginTop;
                    chartMarginTop = chartMarginBottom - 4;
                    // Reaching the first window hides the back arrow.
                    if(chartMarginTop <= 0){
                        chartMarginTop = 0;
                        imagePrevPage.setVisibility(View.GONE);
                    }
                }
                else {
                    // The new right edge sits just before the old left edge.
                    chartMarginRight = chartMarginLeft - 1;
                    chartMarginLeft = chartMarginLeft - 5;
                    if (chartMarginLeft <= 0) {
                        chartMarginLeft = 0;
                        imagePrevPage.setVisibility(View.GONE);
                    }
                }
                // A step back always leaves a later window, so the next arrow is shown again.
                imageNextPage.setVisibility(View.VISIBLE);
                // Redraws with the earlier window.
                loadChartHtml();
            }
        });
        // Opens the options dialog for save, full screen and scroll lock.
        chartMenuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ChartOptionsDialog(getActivity()).show();
            }
        });

        // Steps one year back, resets the window to the first five items and refetches through
        // loadYearPageForward.
        previousYearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int year = displayedYear;
                year = year - 1;
                displayedYear = year;
                chartMarginLeft = 0;
                chartMarginRight = 4;
                loadYearPageForward(year);
            }
        });

        // Steps one year forward with the same window reset; loadYearPageBack decides whether to
        // refetch.
        nextYearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int year = displayedYear;
                year = year + 1;
                displayedYear = year;
                chartMarginLeft = 0;
                chartMarginRight = 4;
                loadYearPageBack(year);
            }
        });

        // Both pairs of view buttons run the same handlers, so the header and footer controls stay
        // in step.
        percentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPercentChart();
            }
        });
        countButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCountChart();
            }
        });
        showCountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCountChart();
            }
        });
        showPercentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPercentChart();
            }
        });

        // A type change only redraws the page with the data already held; no request is sent.
        chartTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                loadChartHtml();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // Returns to the compliance status view and refetches without criticality.
        showComplianceStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCriticalityMode(true);
            }
        });

        // Switches to the criticality view, starting with option A.
        showCriticalityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCriticalityMode(false);
            }
        });

        // Each option button keeps its letter for the label, refetches displayedYear with that
        // criticality and highlights itself.
        buttonA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                criticalityOption = "A";
                loadChartData(displayedYear,"A");
                requestChartData();
                updateCriticalityOptions(ObsanexHelper.getInstance().getAppTheme(getActivity()), 0);
            }
        });

        // Option B, highlighted as index 1.
        buttonB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                criticalityOption = "B";
                loadChartData(displayedYear,"B");
                requestChartData();
                updateCriticalityOptions(ObsanexHelper.getInstance().getAppTheme(getActivity()), 1);
            }
        });

        // Option C, highlighted as index 2.
        buttonC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                criticalityOption = "C";
                loadChartData(displayedYear,"C");
                requestChartData();
                updateCriticalityOptions(ObsanexHelper.getInstance().getAppTheme(getActivity()), 2);
            }
        });

    }

    /** Receives values returned by the chart page's JavaScript and shows them as a toast. */
    private static class ChartResultBridge {
        /**
         * The class is static, so the bridge holds no reference to the fragment; the toast uses
         * ClientMainPage.currentActivity instead.
         */
        public ChartResultBridge() {
        }

        /**
         * The annotation lets the page call this method through the registered interface name.
         */
        @JavascriptInterface
        public void processReturnValue(String value) {
            ToastUtil.show(ClientMainPage.currentActivity, value, Toast.LENGTH_LONG,2);
        }
    }


    /**
     * Sums the four status counts over every row of every group in consolidatedJson and returns
     * [status list, consolidated chart title, total, empty drilldown list]. Each status with a
     * positive sum adds one entry with name and drilldown labels, percent text, y value, total and
     * color, in the order complied, delayed, inprogress, not complied. Example: sums 6, 2, 0 and 2
     * give a total of 10 and entries for complied 60.00, delayed 20.00 and not complied 20.00.
     */
    public JSONArray buildConsolidatedChartData(int remList,int tot_count) {
        JSONArray resultsJson = new JSONArray();
        JSONArray countryList = new JSONArray();
        JSONArray drilldownList = new JSONArray();
        int tot_count_o = 0;
        JSONObject notCompliedObject,completedObject, delayedObject, inprogressObject, jsonObject;
        int q_not_complied_o=0,q_completed_o=0,q_delayed_o=0,q_inprogress_o=0;
        double result;
        notCompliedObject = new JSONObject();
        completedObject = new JSONObject();
        delayedObject = new JSONObject();
        inprogressObject = new JSONObject();
        try {
            // An empty consolidatedJson gives an empty status list and a total of 0.
            for (int k = 0; k < consolidatedJson.length(); k++) {
                JSONObject o = consolidatedJson.getJSONObject(k);
                // Each group's rows are under the criticality key when present, else under c_data.
                JSONArray result_count = o.getJSONArray(o.has(getResources().getString(R.string.compliance_criticality_data))?getResources().getString(R.string.compliance_criticality_data):getResources().getString(R.string.c_data));
                for (int i = 0; i < result_count.length(); i++) {
                    jsonObject = result_count.getJSONObject(i);
                    q_not_complied_o += Integer.parseInt(jsonObject.getString(getResources().getString(R.string.not_complied_count)));
                    q_completed_o += Integer.parseInt(jsonObject.getString(getResources().getString(R.string.complied_count)));
                    q_delayed_o += Integer.parseInt(jsonObject.getString(getResources().getString(R.string.delayed_compliance_count)));
                    q_inprogress_o += Integer.parseInt(jsonObject.getString(getResources().getString(R.string.inprogress_compliance_count)));
                    // criticality ends up holding the last row's value.
                    criticality = jsonObject.has("criticality")?jsonObject.getString("criticality"):"";
                }
            }
            // The total is computed only after every row is summed, so a parse error leaves it at
            // 0 and the list empty.
            tot_count_o = q_not_complied_o + q_completed_o + q_delayed_o + q_inprogress_o;
            if(q_completed_o >0) {
                // Each percent is 100 minus the other three shares, as in buildChartData.
                result = Double.valueOf(percentFormat.format(100.0 - Double.parseDouble(String.valueOf(percentageOf(q_inprogress_o, tot_count_o))) - Double.parseDouble(String.valueOf(percentageOf(q_not_complied_o, tot_count_o))) - Double.parseDouble(String.valueOf(percentageOf(q_delayed_o, tot_count_o)))));
                completedObject.put(getResources().getString(R.string.name_custom_label), getResources().getString(R.string.complied_label));
                completedObject.put(getResources().getString(R.string.drilldown_custom_label), getResources().getString(R.string.complied_label));
                completedObject.put("percent", percentFormat.format(result));
                completedObject.put(getResources().getString(R.string.y_chart), q_completed_o);
                completedObject.put("total", tot_count_o);
                completedObject.put("color", getResources().getString(R.string.color_complied));
                countryList.put(completedObject);
            }
            if(q_delayed_o >0) {

                // Delayed share: 100 minus inprogress, not complied and complied.
                result = Double.valueOf(percentFormat.format(100.0 - Double.parseDouble(String.valueOf(percentageOf(q_inprogress_o, tot_count_o))) - Double.parseDouble(String.valueOf(percentageOf(q_not_complied_o, tot_count_o))) - Double.parseDouble(String.valueOf(percentageOf(q_completed_o, tot_count_o)))));
                delayedObject.put(getResources().getString(R.string.name_custom_label), getResources().getString(R.string.delayed_compliance_label));
                delayedObject.put(getResources().getString(R.string.drilldown_custom_label), getResources().getString(R.string.delayed_compliance_label));
                delayedObject.put("percent", percentFormat.format(result));
                delayedObject.put(getResources().getString(R.string.y_chart), q_delayed_o);
                delayedObject.put("total", tot_count_o);
                delayedObject.put("color", getResources().getString(R.string.color_delayed_compliance));
                countryList.put(delayedObject);
            }

            if(q_inprogress_o >0) {
                // Inprogress share: 100 minus not complied, delayed and complied.
                result = Double.valueOf(percentFormat.format(100.0 - Double.parseDouble(String.valueOf(percentageOf(q_not_complied_o, tot_count_o))) - Double.parseDouble(String.valueOf(percentageOf(q_delayed_o, tot_count_o))) - Double.parseDouble(String.valueOf(percentageOf(q_completed_o, tot_count_o)))));
                inprogressObject.put(getResources().getString(R.string.name_custom_label), getResources().getString(R.string.inprogress_label));
                inprogressObject.put(getResources().getString(R.string.drilldown_custom_label), getResources().getString(R.string.inprogress_label));
                inprogressObject.put("percent", percentFormat.format(result));
                inprogressObject.put(getResources().getString(R.string.y_chart), q_inprogress_o);
                inprogressObject.put("total", tot_count_o);
                inprogressObject.put("color", getResources().getString(R.string.color_inprogress));
                countryList.put(inprogressObject);
            }
            if(q_not_complied_o > 0) {
                // Not complied share: 100 minus inprogress, delayed and complied.
                result = Double.valueOf(percentFormat.format(100.0 - Double.parseDouble(String.valueOf(percentageOf(q_inprogress_o, tot_count_o))) - Double.parseDouble(String.valueOf(percentageOf(q_delayed_o, tot_count_o))) - Double.parseDouble(String.valueOf(percentageOf(q_completed_o, tot_count_o)))));
                notCompliedObject.put(getResources().getString(R.string.name_custom_label), getResources().getString(R.string.not_complied_label));
                notCompliedObject.put(getResources().getString(R.string.drilldown_custom_label), getResources().getString(R.string.not_complied_label));
                notCompliedObject.put("percent", percentFormat.format(result));
                notCompliedObject.put(getResources().getString(R.string.y_chart), q_not_complied_o);
                notCompliedObject.put("total", tot_count_o);
                notCompliedObject.put("color", getResources().getString(R.string.color_not_complied));
                countryList.put(notCompliedObject);
            }
        } catch (Exception e) {
            // An error is printed, and the parts are still returned in the fixed order below.
            e.printStackTrace();
        }

        resultsJson.put(countryList);
        resultsJson.put(getResources().getString(R.string.consolidated_chart));
        resultsJson.put(tot_count_o);
        resultsJson.put(drilldownList);
        return resultsJson;
    }

    /**
     * The menu_item_share item resets the chart to its first state and refetches the default
     * chart.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_item_share) {
            resetChartState();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Makes the menu_item_share item visible each time the menu is prepared.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.menu_item_share);
        if (item != null) {
            item.setVisible(true);
            item.setVisible(true);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Leaving visibility only updates this flag; a reload needs it to be true.
        isRefreshingFlag = isVisibleToUser;
        // Cleared here; onActivityResult sets it to stop the next onStart from replacing a
        // filtered chart.
        DashboardFragment.sFlag = false;
        // A reload runs only after onStart has set isLoadingFlag and this call marks the fragment
        // visible. cachedFlag chooses between clearing the search and loading the default chart.
        if(isLoadingFlag && isRefreshingFlag){
            // The first visible reload clears the search; later ones go straight to
            // loadDefaultChart.
            if(!cachedFlag){
                clearSearch();
            }
            else{
                loadDefaultChart();
            }
        }
    }

    /**
     * Handles the storage permission result. Granted saves the chart. On Android M and later, a
     * refusal with no rationale to show gets the permanently-disabled toast. Other refusals get a
     * denied toast and dismiss the progress dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            saveChartImage();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions.length > 0 && !shouldShowRequestPermissionRationale(permissions[0])) {
            ToastUtil.show(getActivity(), getResources().getString(R.string.permanantly_disabled_storage_permission),Toast.LENGTH_SHORT,4);
        } else {
            ToastUtil.show(getActivity(), getResources().getString(R.string.permission_denied),Toast.LENGTH_SHORT,3);
            dismissProgress();
        }
    }

    /**
     * Marks the fragment as started. It reloads only when it is already visible, no filter result
     * has set sFlag, and clearSearch has not run yet.
     */
    @Override
    public void onStart() {
        super.onStart();
        isLoadingFlag = true;
        if(isRefreshingFlag && isLoadingFlag && !DashboardFragment.sFlag && !cachedFlag) {
            clearSearch();
        }

    }

    /**
     * Applies a FilterActivity result delivered under ComplianceState.maxRetries; a result without
     * data changes nothing. A consolidated result swaps the spinner list, hides the view buttons
     * and draws from the JSON extra. Any other result sets the grouping type, replaces the name
     * lists whose selected count is above zero, builds the summary and labels, and draws from the
     * saved filter data without a new request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ComplianceState.maxRetries) {
            if (data != null) {
                // Set so onStart does not reload the default chart over this result.
                DashboardFragment.sFlag = true;
                dateRangeLabel = "";
                removeChartFragments();
                if (data.getBooleanExtra(getResources().getString(R.string.label_Consolidated), false)) {
                    // A count of 3 is taken to mean the compliance list is shown, so chartIndex is
                    // reset only when the list actually changes.
                    if (chartTypeSpinner.getCount() == 3) {
                        chartIndex = 0;
                    }
                    setConsolidatedChartTypes();
                    percentButton.setVisibility(View.GONE);
                    countButton.setVisibility(View.GONE);
                    try {
                        // Without the JSON extra, consolidated mode is not entered, and the
                        // emptied consolidatedJson stays.
                        if (data.getStringExtra(getResources().getString(R.string.label_jsonObject)) != null) {
                            consolidatedJson = new JSONArray(data.getStringExtra(getResources().getString(R.string.label_jsonObject)));
                            isConsolidated = true;
                            loadChartHtml();
                            chartMessage.setVisibility(View.GONE);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    percentButton.setVisibility(View.VISIBLE);
                    countButton.setVisibility(View.VISIBLE);
                    // More than 3 entries is taken to mean the consolidated list is shown, so the
                    // list goes back to the compliance types at position 0.
                    if (chartTypeSpinner.getCount() > 3) {
                        chartIndex = 0;
                        setComplianceChartTypes();
                    }
                    // Shows the switch button that matches the current count or percent view.
                    setFilterVisible(!filterReset);
                    filterSummary = "";
                    // A new result always starts at the first window of five items.
                    chartMarginLeft = 0;
                    chartMarginRight = 4;
                    isConsolidated = false;
                    filterJson = new JSONArray();
                    // The grouping type from FilterActivity selects the buildChartData branch and,
                    // through clearSelections, the category label.
                    categoryType = data.getStringExtra(getResources().getString(R.string.label_filter_type));
                    clearSelections();
                    // For the group type, no names or summary are read.
                    if (!categoryType.equalsIgnoreCase(getResources().getString(R.string.group))) {
                        if (data.getExtras().getInt(getResources().getString(R.string.label_selected_business_groups)) > 0) {
                            businessGroupList = data.getExtras().getParcelableArrayList(getResources().getString(R.string.label_BusinessGroups));
                            // Each part is the label, the selected count, the out_of text and the
                            // list size. For 2 of 5 entities it adds the entity label, 2, out_of,
                            // 5 and a closing bold tag.
                            filterSummary = getResources().getString(R.string.chart_label_bg) + data.getExtras().getInt(getResources().getString(R.string.label_selected_business_groups)) + getResources().getString(R.string.out_of) + businessGroupList.size() + "</b> ";
                        }
                        if (data.getExtras().getInt(getResources().getString(R.string.label_selected_entities)) > 0) {
                            legalEntities = data.getExtras().getParcelableArrayList(getResources().getString(R.string.label_LegalEntities));
                            filterSummary = filterSummary + getResources().getString(R.string.chart_label_entity) + data.getExtras().getInt(getResources().getString(R.string.label_selected_entities)) + getResources().getString(R.string.out_of) + legalEntities.size() + "</b> ";
                        }
                        if (data.getExtras().getInt(getResources().getString(R.string.label_selected_divisions)) > 0) {
                            divisions = data.getExtras().getParcelableArrayList(getResources().getString(R.string.label_Divisions));
                            filterSummary = filterSummary + getResources().getString(R.string.chart_label_division) + data.getExtras().getInt(getResources().getString(R.string.label_selected_divisions)) + getResources().getString(R.string.out_of) + divisions.size() + "</b> ";
                        }
                        if (data.getExtras().getInt(getResources().getString(R.string.label_selected_categories)) > 0) {
                            categories = data.getExtras().getParcelableArrayList(getResources().getString(R.string.label_Categories));
                            filterSummary = filterSummary + getResources().getString(R.string.chart_label_categories) + data.getExtras().getInt(getResources().getString(R.string.label_selected_categories)) + getResources().getString(R.string.out_of) + categories.size() + "</b> ";
                        }
                        if (data.getExtras().getInt(getResources().getString(R.string.label_selected_units)) > 0) {
                            units = data.getExtras().getParcelableArrayList(getResources().getString(R.string.label_Units));
                            // The units part goes on a new line when something precedes it.
                            if (!filterSummary.equalsIgnoreCase("")) {
                                filterSummary = filterSummary + "</br>";
                            }
                            filterSummary = filterSummary + getResources().getString(R.string.chart_label_units) + data.getExtras().getInt(getResources().getString(R.string.label_selected_units)) + getResources().getString(R.string.out_of) + units.size() + "</b> ";
                        }
                    }
                    // Drop duplicate country/domain rows while keeping their order
                    final ArrayList countDomains = new ArrayList<>();
                    // The extra must hold a list of the same map type as chartRows; equal pairs
                    // are dropped by the LinkedHashSet while first-seen order is kept.
                    countDomains.addAll((ArrayList) data.getSerializableExtra(getResources().getString(R.string.label_countryDomains)));
                    final Set set = new LinkedHashSet();
                    set.addAll(countDomains);
                    countDomains.clear();
                    countDomains.addAll(set);
                    // This date becomes the first label line.
                    final String currentdate = data.getExtras().getString(getResources().getString(R.string.label_current_date));
                    // The old static list is cleared and then replaced by the deduplicated one.
                    chartRows.clear();
                    chartRows = countDomains;
                    // The from and to dates are passed as the range texts, so the year buttons are
                    // hidden and the range becomes the series label.
                    loadChart(countDomains, currentdate, "" + data.getExtras().getString(getResources().getString(R.string.label_from_date)), "" + data.getExtras().getString(getResources().getString(R.string.label_to_date)), filterSummary);
                    // true makes buildChartData read the saved filter data.
                    showMessage(getResources().getString(R.string.load_chart_compliance_chart_success), true);
                }
            }
        }
    }

    /**
     * Registers the options menu so onCreateOptionsMenu runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Inflates the refresh menu and tints its menu_item_share icon with the current theme color.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ic_refresh, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_item_share);
        if (menuItem != null) {
            ObsanexHelper.tintMenuIcon(menuItem, ObsanexHelper.getThemeColor(getActivity(), ObsanexHelper.getInstance().getAppTheme(getActivity())));
        }
        super.onCreateOptionsMenu(menu, inflater);

    }

    /**
     * Only inflates the layout; the views are bound in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chart_compliance_status, container, false);
    }

    /**
     * Inner, not static, so its buttons can use the fragment's chart view, scroll view, chartUrl
     * and scrollOption.
     */
    public class ChartOptionsDialog extends Dialog {

        /**
         * The activity whose context is used for the dialog's toasts.
         */
        public Activity activity;

        public ChartOptionsDialog(Activity activity) {
            super(activity);

            this.activity = activity;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The no-title feature must be requested before setContentView.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.popup_layout);
            final ImageView saveChart;
            saveChart = (ImageView) findViewById(R.id.saveChart);
            final ImageView imgFullscreen = (ImageView) findViewById(R.id.chart_fullscreen);
            final ImageView scroll_lock = (ImageView) findViewById(R.id.scroll_lock);
            // scrollOption is set in onPageFinished for each chart type, so the scroll lock control is
            // shown only for the types that set it to true.
            if (scrollOption) {
                // Without scrollOption the lock control keeps the layout's own visibility and gets
                // no handler.
                scroll_lock.setVisibility(View.VISIBLE);
                scroll_lock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Toggles page scrolling and closes the dialog; onPageFinished turns
                        // scrolling back on at the next draw.
                        if (lockableScrollView.getScrollingEnabled()) {
                            lockableScrollView.setScrollingEnabled(false);
                            ToastUtil.show(activity, outerFragment().getResources().getString(R.string.page_scroll_locked), Toast.LENGTH_SHORT, 2);
                        } else {
                            lockableScrollView.setScrollingEnabled(true);
                            ToastUtil.show(activity, outerFragment().getResources().getString(R.string.page_scroll_unlocked), Toast.LENGTH_SHORT, 1);
                        }
                        dismiss();
                    }
                });
            }
            // Saves the chart through saveChartImage and closes the dialog.
            saveChart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveChartImage();
                    dismiss();
                }
            });
            imgFullscreen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the last chart call, with any mfalse text replaced by true, together
                    // with the chart title and scrollOption, to the full screen activity.
                    Intent intent = new Intent(getActivity(), ChartFullScreenActivity.class);
                    intent.putExtra("jsUrl", chartUrl.replace("mfalse", "true"));
                    intent.putExtra("chartType", getResources().getString(R.string.download_complied_chart));
                    intent.putExtra("scroll_option", scrollOption);
                    startActivity(intent);
                    dismiss();
                }
            });
        }

        /**
         * Lets the inner listeners reach the fragment's resources.
         */
        final ComplianceChartFragment outerFragment() {
            return ComplianceChartFragment.this;
        }


    }

    /**
     * Runs the chart call each time the chart page finishes loading; this is how every
     * loadChartHtml call becomes a drawn chart.
     */
    class ChartPageClient extends WebViewClient {

        // Builds the JavaScript chart call for the selected chart type and runs it in the page
        @Override
        public void onPageFinished(WebView view, String url) {
            // Skipped once the fragment is no longer added, since the build needs its resources
            // and views.
            if (isAdded()) {
                try {
                    // Each draw starts with page scrolling on, undoing any lock set from the
                    // options dialog.
                    lockableScrollView.setScrollingEnabled(true);

                    if (isConsolidated) {
                        // Year paging does not apply to consolidated data.
                        previousYearButton.setVisibility(View.GONE);
                        nextYearButton.setVisibility(View.GONE);
                        String chartType = chartTypeSpinner.getSelectedItem().toString();
                        String basic3dColumnChart = "";
                        // Consolidated types are matched by name; unknown names fall to the 3D
                        // donut. The scroll lock is offered for the column types.
                        if (chartType.equalsIgnoreCase("3D Column")) {
                            basic3dColumnChart = getResources().getString(R.string.chart_update_consolidated_3d_column);
                            scrollOption = true;
                        } else if (chartType.equalsIgnoreCase("3D Bar Chart")) {
                            basic3dColumnChart = getResources().getString(R.string.chart_update_consolidated_3d_bar);
                            scrollOption = false;
                        } else if (chartType.equalsIgnoreCase("Curved Column")) {
                            basic3dColumnChart = getResources().getString(R.string.chart_update_consolidated_curved_column);
                            scrollOption = true;
                        } else if (chartType.equalsIgnoreCase("Triangle Column")) {
                            basic3dColumnChart = getResources().getString(R.string.chart_update_consolidated_triangle_column);
                            scrollOption = true;
                        } else if (chartType.equalsIgnoreCase("Cylinder Column")) {
                            basic3dColumnChart = getResources().getString(R.string.chart_update_consolidated_cylinder_column);
                            scrollOption = true;
                        } else {
                            basic3dColumnChart = getResources().getString(R.string.chart_update_consolidated_3d_donut);
                            scrollOption = false;
                        }
                        // Consolidated call arguments: the summed status data, chartDataArray,
                        // chartLabelArray, isDataReady and false.
                        chartUrl = basic3dColumnChart + buildConsolidatedChartData(chartMarginTop, chartMarginBottom) + "," + chartDataArray + "," + chartLabelArray + "," + isDataReady + "," + false + ")";
                    } else {


                        // cachedData is null right after removeChartFragments, and then an empty
                        // category label is sent; otherwise clearSelections rebuilds it from
                        // categoryType.
                        if (cachedData == null) {
                            cachedData = new JSONArray();
                        } else{
                            clearSelections();
                        }

                        // buildChartData must run before buildSeriesJson and the call text,
                        // because it updates selectedYear, criticality and filterJson, which those
                        // read.
                        JSONArray dataTareval = buildChartData();

                        JSONArray dataTareval1 = buildSeriesJson();
                        String chartType = "";
                        // The function is picked by spinner position, while buildChartData picks
                        // its data shape by the item text. The two match only when the compliance
                        // list holds the stacked bar, columns with pie and chord diagram names at
                        // positions 0, 1 and 2.
                        if (chartTypeSpinner.getSelectedItemPosition() == 0) {
                            chartType = getResources().getString(R.string.chart_3d_stacked_bar);
                            scrollOption = true;
                        } else if (chartTypeSpinner.getSelectedItemPosition() == 1) {
                            chartType = getResources().getString(R.string.chart_column_with_pie);

                            scrollOption = true;
                        } else {
                            chartType = getResources().getString(R.string.chart_chord_diagram);
                            scrollOption = false;
                        }
                        // Arguments in order: data, labels, category label, series, chart labels,
                        // window start and end, generated-on label, count or percent key,
                        // isDataReady, false, and criticality quoted as a string.
                        chartUrl = chartType + dataTareval + "," + filterJson + "," + cachedData + "," + dataTareval1 + "," + chartLabelArray + "," + chartMarginLeft + "," + chartMarginRight + "," + chartDataArray + "," + new JSONArray().put(countKey) + "," + isDataReady + "," + false + ",'" + criticality + "')";
                    }
                    // loadUrl runs the call text in the page.
                    view.loadUrl(chartUrl);
                } catch (Exception e) {
                    // Any error is printed, and the page stays without a chart.
                    e.printStackTrace();
                }
            }
        }
    }
}
