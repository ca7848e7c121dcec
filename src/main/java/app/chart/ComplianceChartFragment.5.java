package app.chart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.aparajitha.obsanex.R;
import com.obsanex.activities.ChartFullScreenActivity;
import com.obsanex.activities.ClientMainPage;
import com.obsanex.utils.LockableScrollView;

import count.ComplianceCountItem;
import app.approval.ui.DashboardFragment;
import entity.BusinessGroup;
import entity.Category;
import entity.Division;
import info.EntityInfo;
import app.lists.AssigneeUnit;
import app.request.ComplianceState;
import app.request.ObsanexHelper;
import util.ToastUtil;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplianceChartFragment extends Fragment {
    public static ArrayList<HashMap<String, String>> chartRows = new ArrayList<>();
    private LockableScrollView lockableScrollView;
    JSONArray consolidatedJson = null;
    private boolean isConsolidated = false;
    private JSONArray chartDataArray;
    JSONArray chartLabelArray;
    private WebView chartWebView;
    private TextView chartTextView;
    private Spinner chartSpinner;
    Button buttonReloadA, buttonSyncA;
    private Button nextPeriodButton, applyFilterButton;
    String criticality = "";
    private int selectedSubIndex;
    int chartMarginLeft = 0, chartMarginRight = 4, chartMarginTop = 0, chartMarginBottom = 4;
    String countKey = "count";
    private ArrayList<Integer> inprogressCountList;
    boolean option, filterReset = false;
    private boolean statusFlag;
    String dateRange = "", filterSummary;
    ArrayList<AssigneeUnit> complianceItems;
    ArrayList<Category> categories;
    ArrayList<Division> chartItems;
    ArrayList<EntityInfo> countryItems;
    ArrayList<BusinessGroup> businessGroupList;
    private Boolean flag;
    private boolean isDataReady;
    private String filterType = "Countries", chartUrl;
    private JSONArray filterJson, cachedData;
    RelativeLayout chartLayout;
    private String LOGTAG = ComplianceCountItem.class.getSimpleName();


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are handled only when the request code equals ComplianceState.maxRetries, and
        // only when an Intent came back; a null Intent leaves the current chart untouched.
        if (requestCode == ComplianceState.maxRetries) {
            if (data != null) {
                DashboardFragment.sFlag = true;
                dateRange = "";
                removeChartFragments();
                if (data.getBooleanExtra(getResources().getString(R.string.type_consolidated), false)) {
                    // A count of 3 means the default type list is still loaded, so the index is
                    // reset to 0 before the consolidated list replaces it.
                    if (chartSpinner.getCount() == 3) {
                        selectedSubIndex = 0;
                    }
                    setConsolidatedChartTypes();
                    buttonReloadA.setVisibility(View.GONE);
                    buttonSyncA.setVisibility(View.GONE);
                    try {
                        // The consolidated JSON is parsed only when the extra is present; on a
                        // parse error isConsolidated keeps its previous value and no reload
                        // happens.
                        if (data.getStringExtra(getResources().getString(R.string.intent_received_jsonobject)) != null) {
                            consolidatedJson = new JSONArray(data.getStringExtra(getResources().getString(R.string.intent_received_jsonobject)));
                            isConsolidated = true;
                            loadChartHtml();
                            chartTextView.setVisibility(View.GONE);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    buttonReloadA.setVisibility(View.VISIBLE);
                    buttonSyncA.setVisibility(View.VISIBLE);
                    // More than 3 entries means the consolidated list is loaded, so it is swapped
                    // back to the default list with the first entry selected.
                    if (chartSpinner.getCount() > 3) {
                        selectedSubIndex = 0;
                        setDefaultChartTypes();
                    }
                    setFilterVisible(!filterReset);
                    filterSummary = "";
                    // Margins go back to their field defaults (left 0, right 4) each time a
                    // filtered result arrives.
                    chartMarginLeft = 0;
                    chartMarginRight = 4;
                    isConsolidated = false;
                    filterJson = new JSONArray();
                    filterType = data.getStringExtra(getResources().getString(R.string.label_filter_type));
                    clearSelections();
                    // For the group filter type no summary is built, so filterSummary stays empty.
                    if (!filterType.equalsIgnoreCase(getResources().getString(R.string.group))) {
                        // Each part is added only when its selected count is above zero and reads
                        // as a count, the out-of label and the list size, e.g. 2 of 5 groups;
                        // every part ends with "</b> ", so the summary is HTML markup.
                        if (data.getExtras().getInt(getResources().getString(R.string.selected_business_groups)) > 0) {
                            businessGroupList = data.getExtras().getParcelableArrayList(getResources().getString(R.string.business_group));
                            filterSummary = getResources().getString(R.string.chart_label_bg) + data.getExtras().getInt(getResources().getString(R.string.selected_business_groups)) + getResources().getString(R.string.out_of) + businessGroupList.size() + "</b> ";
                        }
                        if (data.getExtras().getInt(getResources().getString(R.string.selected_entities)) > 0) {
                            countryItems = data.getExtras().getParcelableArrayList(getResources().getString(R.string.label_LegalEntities));
                            filterSummary = filterSummary + getResources().getString(R.string.chart_label_entity) + data.getExtras().getInt(getResources().getString(R.string.selected_entities)) + getResources().getString(R.string.out_of) + countryItems.size() + "</b> ";
                        }
                        if (data.getExtras().getInt(getResources().getString(R.string.selected_divisions)) > 0) {
                            chartItems = data.getExtras().getParcelableArrayList(getResources().getString(R.string.label_Divisions));
                            filterSummary = filterSummary + getResources().getString(R.string.chart_label_division) + data.getExtras().getInt(getResources().getString(R.string.selected_divisions)) + getResources().getString(R.string.out_of) + chartItems.size() + "</b> ";
                        }
                        if (data.getExtras().getInt(getResources().getString(R.string.selected_categories)) > 0) {
                            categories = data.getExtras().getParcelableArrayList(getResources().getString(R.string.label_Categories));
                            filterSummary = filterSummary + getResources().getString(R.string.chart_label_categories) + data.getExtras().getInt(getResources().getString(R.string.selected_categories)) + getResources().getString(R.string.out_of) + categories.size() + "</b> ";
                        }
                        if (data.getExtras().getInt(getResources().getString(R.string.selected_units)) > 0) {
                            complianceItems = data.getExtras().getParcelableArrayList(getResources().getString(R.string.label_Units));
                            // The line break is inserted only when earlier parts exist, so a
                            // units-only summary does not start with a blank line.
                            if (!filterSummary.equalsIgnoreCase("")) {
                                filterSummary = filterSummary + "</br>";
                            }
                            filterSummary = filterSummary + getResources().getString(R.string.chart_label_units) + data.getExtras().getInt(getResources().getString(R.string.selected_units)) + getResources().getString(R.string.out_of) + complianceItems.size() + "</b> ";
                        }
                    }
                    // Drop duplicate country/domain rows while keeping their order
                    final ArrayList countDomains = new ArrayList<>();
                    countDomains.addAll((ArrayList) data.getSerializableExtra(getResources().getString(R.string.country_domain)));
                    final Set set = new LinkedHashSet();
                    set.addAll(countDomains);
                    countDomains.clear();
                    countDomains.addAll(set);
                    final String currentdate = data.getExtras().getString(getResources().getString(R.string.label_current_date));
                    // chartRows is static and shared, so clearing it first empties the previous
                    // list object for anyone still holding it, and then the field is pointed at
                    // the new deduplicated list.
                    chartRows.clear();
                    chartRows = countDomains;
                    // String concatenation turns a missing from/to date extra into the text "null"
                    // rather than a null reference.
                    loadChart(countDomains, currentdate, "" + data.getExtras().getString(getResources().getString(R.string.label_from_date)), "" + data.getExtras().getString(getResources().getString(R.string.label_to_date)), filterSummary);
                    showMessage(getResources().getString(R.string.load_chart_compliance_chart_success), true);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ic_refresh, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_item_share);
        // The share item may be missing from the inflated menu, so tinting is skipped when it is
        // absent.
        if (menuItem != null) {
            ObsanexHelper.tintMenuIcon(menuItem, ObsanexHelper.getThemeColor(getActivity(), ObsanexHelper.getInstance().getAppTheme(getActivity())));
        }
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chart_compliance_status, container, false);
    }

    public class ChartOptionsDialog extends Dialog {

        public Activity activity;

        public ChartOptionsDialog(Activity activity) {
            super(activity);

            this.activity = activity;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.popup_layout);
            final ImageView saveChart;
            saveChart = (ImageView) findViewById(R.id.saveChart);
            final ImageView imgFullscreen = (ImageView) findViewById(R.id.chart_fullscreen);
            final ImageView scroll_lock = (ImageView) findViewById(R.id.scroll_lock);
            // option is set in onPageFinished for each chart type, so the scroll lock control is
            // shown only for the types that set it to true.
            if (option) {
                scroll_lock.setVisibility(View.VISIBLE);
                scroll_lock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (lockableScrollView.getScrollingEnabled()) {
                            lockableScrollView.setScrollingEnabled(false);
                            ToastUtil.show(activity, outerFragment().getResources().getString(R.string.page_scroll_locked), 0, 2);
                        } else {
                            lockableScrollView.setScrollingEnabled(true);
                            ToastUtil.show(activity, outerFragment().getResources().getString(R.string.page_scroll_unlocked), 0, 1);
                        }
                        dismiss();
                    }
                });
            }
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
                    Intent intent = new Intent(getActivity(), ChartFullScreenActivity.class);
                    // Every occurrence of "mfalse" in the last chart call is rewritten before it
                    // is passed to the full-screen activity; chartUrl is assigned only in
                    // onPageFinished.
                    intent.putExtra("jsUrl", chartUrl.replace("mfalse", "true"));
                    intent.putExtra("chartType", getResources().getString(R.string.download_complied_chart));
                    intent.putExtra("scroll_option", option);
                    startActivity(intent);
                    dismiss();
                }
            });
        }

        /**
         * Gives the anonymous listeners a reference to the enclosing fragment for its resources.
         */
        final ComplianceChartFragment outerFragment() {
            return ComplianceChartFragment.this;
        }


    }

    /**
     * Static, so it holds no reference to the fragment. Only methods annotated with
     * JavascriptInterface can be called from page script.
     */
    private static class ChartResultBridge {
        public ChartResultBridge() {
        }

        @JavascriptInterface
        public void processReturnValue(String requiredResultString) {
            ToastUtil.show(ClientMainPage.currentActivity, requiredResultString, 1, 2);
        }
    }

    /**
     * Orders by filter_type_id ascending. If either object lacks a numeric filter_type_id, the
     * pair counts as equal.
     */
    public static class FilterTypeComparator implements Comparator<JSONObject> {
        @Override
        public int compare(JSONObject o1, JSONObject o2) {
            int val1 = 0;
            try {
                if (o1.getInt("filter_type_id") > o2.getInt("filter_type_id")) {
                    val1 = 1;
                } else if (o1.getInt("filter_type_id") < o2.getInt("filter_type_id")) {
                    val1 = -1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return val1;

        }
    }

    class ChartPageClient extends WebViewClient {

        // Builds the JavaScript chart call for the selected chart type and runs it in the page
        @Override
        public void onPageFinished(WebView view, String url) {
            // getResources throws once the fragment is detached, so a page that finishes after
            // detachment is ignored.
            if (isAdded()) {
                try {
                    // Every page load turns scrolling back on, undoing any lock chosen from the
                    // options dialog.
                    lockableScrollView.setScrollingEnabled(true);

                    if (isConsolidated) {
                        applyFilterButton.setVisibility(View.GONE);
                        nextPeriodButton.setVisibility(View.GONE);
                        String chartType = chartSpinner.getSelectedItem().toString();
                        String basic3dColumnChart = "";
                        // The consolidated type is matched on the spinner label text, and any
                        // unmatched label falls through to the donut chart.
                        if (chartType.equalsIgnoreCase("3D Column")) {
                            basic3dColumnChart = getResources().getString(R.string.chart_update_consolidated_3d_column);
                            option = true;
                        } else if (chartType.equalsIgnoreCase("3D Bar Chart")) {
                            basic3dColumnChart = getResources().getString(R.string.chart_update_consolidated_3d_bar);
                            option = false;
                        } else if (chartType.equalsIgnoreCase("Curved Column")) {
                            basic3dColumnChart = getResources().getString(R.string.chart_update_consolidated_curved_column);
                            option = true;
                        } else if (chartType.equalsIgnoreCase("Triangle Column")) {
                            basic3dColumnChart = getResources().getString(R.string.chart_update_consolidated_triangle_column);
                            option = true;
                        } else if (chartType.equalsIgnoreCase("Cylinder Column")) {
                            basic3dColumnChart = getResources().getString(R.string.chart_update_consolidated_cylinder_column);
                            option = true;
                        } else {
                            basic3dColumnChart = getResources().getString(R.string.chart_update_consolidated_3d_donut);
                            option = false;
                        }
                        // The JSON arrays are embedded through their toString, so they appear as
                        // JSON literals and a null array appears as null; the closing parenthesis
                        // ends the script call.
                        chartUrl = basic3dColumnChart + buildConsolidatedChartData(chartMarginTop, chartMarginBottom) + "," + chartDataArray + "," + chartLabelArray + "," + isDataReady + "," + false + ")";
                    } else {


                        // The first load starts with an empty cache, and later loads clear the
                        // selections before the data is rebuilt.
                        if (cachedData == null) {
                            cachedData = new JSONArray();
                        } else{
                            clearSelections();
                        }

                        JSONArray dataTareval = buildChartData();

                        JSONArray dataTareval1 = buildSeriesJson();
                        String chartType = "";
                        // The default types are chosen by position: 0 and 1 map to fixed charts,
                        // and any other position gives the chord diagram.
                        if (chartSpinner.getSelectedItemPosition() == 0) {
                            chartType = getResources().getString(R.string.chart_3d_stacked_bar);
                            option = true;
                        } else if (chartSpinner.getSelectedItemPosition() == 1) {
                            chartType = getResources().getString(R.string.chart_column_with_pie);

                            option = true;
                        } else {
                            chartType = getResources().getString(R.string.chart_chord_diagram);
                            option = false;
                        }
                        // countKey is wrapped in a one-element array such as ["count"], and
                        // criticality is passed inside single quotes as a script string.
                        chartUrl = chartType + dataTareval + "," + filterJson + "," + cachedData + "," + dataTareval1 + "," + chartLabelArray + "," + chartMarginLeft + "," + chartMarginRight + "," + chartDataArray + "," + new JSONArray().put(countKey) + "," + isDataReady + "," + false + ",'" + criticality + "')";
                    }
                    // Any exception while building or running the call is only printed, so the
                    // previously drawn chart stays on screen.
                    view.loadUrl(chartUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
