package app.chart;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;
import androidx.fragment.app.Fragment;

import com.aparajitha.obsanex.R;
import com.obsanex.activities.ClientMainPage;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.approval.ui.DashboardFragment;
import app.data.DatabaseHelper;
import entity.EntityInfo;
import model.ComplianceCounts;
import model.CountryDomain;
import app.request.ObsanexHelper;
import util.ToastUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComplianceChartFragment extends Fragment {

    int currentPage = 0;
    Button buttonPrevious;
    Button buttonNext;
    Button buttonA;
    Button buttonB;
    Button buttonC;
    private ArrayList<Integer> allIds;

    private JSONArray filterJson;

    public static ArrayList<HashMap<String, String>> countryDomainMaps = new ArrayList<>();

    private ImageView chartLogoView;

    String criticalityOption;

    Button buttonSyncB;
    Button buttonReloadB;
    ImageView imagePrevPage;
    ImageView imageNextPage;
    Button buttonReloadA;
    Button buttonSyncA;
    private Button buttonNextPeriod;
    private Button applyFilterButton;
    FloatingActionButton fabShare;
    private WebView chartView;
    private ArrayList<Integer> selectedCountryIds;
    private ArrayList<Integer> categoryIds;
    JSONArray consolidatedJson = null;
    int pendingYear = 0;
    String valueMode = "count";
    private String filterValue;
    ArrayList<EntityInfo> entityList;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onViewCreated(View inflate, Bundle savedInstanceState) {
        super.onViewCreated(inflate, savedInstanceState);
        initViews(inflate);
        // The list is cleared first so a recreated view does not pile up ids. Index 0 then holds
        // the current entity id used below.
        defaultCountryIds.clear();
        defaultCountryIds.add(ClientMainPage.currentEntityId);
        complianceStatusList = new ArrayList<>();
        removeChartFragments();
        // With several entities, categories are loaded for all of them and countries come from the
        // filter. Otherwise both are scoped to the single current entity.
        if (ObsanexHelper.getInstance().isMultipleEntity(o())) {
            categoryIds = chartPresenter.queries.getAllCategoryIds(chartPresenter);
            selectedCountryIds = getFilterIds();
        } else {
            categoryIds = chartPresenter.queries.getCategoryIds(chartPresenter, defaultCountryIds.get(0));
            selectedCountryIds = chartPresenter.queries.getCountryIds(chartPresenter, defaultCountryIds.get(0));
        }
        // Both fields refer to the same list object, so a change made through either one shows in
        // the other.
        allIds = selectedCountryIds;
        if(selectedCountryIds.size()>0) {
            try{
                // The static list is replaced rather than cleared, so code still holding the old
                // list keeps the old pairs. When no countries are selected, the previous contents
                // stay.
                countryDomainMaps = new ArrayList<>();

                for (int i = 0; i < selectedCountryIds.size(); i++) {
                    ArrayList<CountryDomain> strings = chartPresenter.queries.getCountryDomains(chartPresenter, selectedCountryIds.get(i));
                    if (strings.size() > 0) {
                        for (int j = 0; j < strings.size(); j++) {
                            HashMap<String, String> hashMap1 = new HashMap<>();
                            // One map is added for each match, so a domain id that appears more
                            // than once in categoryIds yields duplicate pairs.
                            for (int c_id : categoryIds) {
                                if (strings.get(j).getDomainId() == c_id) {
                                    hashMap1.put(S().getString(R.string.c_id), strings.get(j).getCountryId() + "");
                                    hashMap1.put(S().getString(R.string.d_id), strings.get(j).getDomainId() + "");

                                    countryDomainMaps.add(hashMap1);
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
        chartView.getSettings().setJavaScriptEnabled(true);
        chartView.setLayerType(WebView.LAYER_TYPE_NONE, null);
        // The bridge is registered before the first load below because a WebView exposes
        // interfaces only to pages loaded after registration.
        chartView.addJavascriptInterface(new ChartResultBridge(), S().getString(R.string.javascript_interface_custom));
        loadChartData(currentPage,"");
        fabShare.setOnClickListener(v -> openFilterScreen(v));

        imageNextPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int size;
                if(isConsolidated){
                    // Size is the full length here because Bottom is exclusive. With 10 entries,
                    // the windows run 0..4, 4..8, then 8..10.
                    size = consolidatedJson.length();
                    if (chartMarginBottom >= size)
                        return;
                    chartMarginTop = chartMarginBottom;
                    chartMarginBottom += 4;
                    // Subtracting the overshoot clamps Bottom to exactly the size, so the last
                    // window may hold fewer than 4 entries.
                    if(chartMarginBottom > size){
                        int diff = chartMarginBottom - size;
                        chartMarginBottom = chartMarginBottom - diff;
                        imageNextPage.setVisibility(View.GONE);
                    }
                }
                else{
                    // Size is the last valid index here, not the length. With 12 entries, size is
                    // 11 and the windows run 0..4, 5..9, then 10..11, where the next arrow is
                    // hidden.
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
                loadChartHtml();
                // Any forward step leaves an earlier window behind, so the back arrow is always
                // shown afterwards.
                imagePrevPage.setVisibility(View.VISIBLE);
            }
        });
        imagePrevPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isConsolidated) {
                    chartMarginBottom = chartMarginTop;
                    chartMarginTop = chartMarginBottom - 4;
                    // Reaching the first window hides the back arrow. The next arrow comes back
                    // only if entries remain past the new Bottom.
                    if(chartMarginTop <= 0){
                        chartMarginTop = 0;
                        imagePrevPage.setVisibility(View.GONE);
                        int size = consolidatedJson.length();
                        if(size > chartMarginBottom)
                            imageNextPage.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // This mirrors the forward step: Right becomes the index just before the
                    // current Left, and Left moves back 5.
                    chartMarginRight = chartMarginLeft - 1;
                    chartMarginLeft = chartMarginLeft - 5;
                    if (chartMarginLeft <= 0) {
                        chartMarginLeft = 0;
                        imagePrevPage.setVisibility(View.GONE);
                    }
                }
                loadChartHtml();
            }
        });
        chartLogoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ChartOptionsDialog(o()).show();
            }
        });

        applyFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The filter button steps the year back by one and shows the first window of 5
                // again.
                int year = pendingYear;
                year = year - 1;
                pendingYear = year;
                chartMarginLeft = 0;
                chartMarginRight = 4;
                loadYearPageBack(year);
            }
        });

        buttonNextPeriod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This steps the year forward by one and likewise resets to the first window.
                int year = pendingYear;
                year = year + 1;
                pendingYear = year;
                chartMarginLeft = 0;
                chartMarginRight = 4;
                loadYearPageForward(year);
            }
        });

        buttonReloadA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPercentChart();
            }
        });
        buttonSyncA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCountChart();
            }
        });
        buttonSyncB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCountChart();
            }
        });
        buttonReloadB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPercentChart();
            }
        });

        chartTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                loadChartHtml();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCriticalityMode(true);
            }
        });

        buttonPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCriticalityMode(false);
            }
        });

        buttonA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                criticalityOption = "A";
                loadChartData(pendingYear,"A");
                requestChartData();
                // The index passed here, 0, 1 or 2, follows the A, B, C button order.
                updateCriticalityOptions(ObsanexHelper.getInstance().getAppTheme(o()), 0);
            }
        });

        buttonB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                criticalityOption = "B";
                loadChartData(pendingYear,"B");
                requestChartData();
                updateCriticalityOptions(ObsanexHelper.getInstance().getAppTheme(o()), 1);
            }
        });

        buttonC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                criticalityOption = "C";
                loadChartData(pendingYear,"C");
                requestChartData();
                updateCriticalityOptions(ObsanexHelper.getInstance().getAppTheme(o()), 2);
            }
        });

    }

    private boolean isConsolidated = false;

    /** Receives values returned by the chart page's JavaScript and shows them as a toast. */
    private static class ChartResultBridge {
        public ChartResultBridge() {
        }

        /**
         * On API 17 and later, only methods carrying this annotation are callable from page
         * script. Calls arrive on the WebView's own background thread, not the UI thread.
         */
        @JavascriptInterface
        public void processReturnValue(String value) {
            ToastUtil.show(ClientMainPage.currentActivity, value, Toast.LENGTH_LONG,2);
        }
    }



    /**
     * Sums the four status counts over every entry of consolidatedJson and builds one pie slice
     * per status with a non-zero count. Slices come in the order complied, delayed, in progress,
     * not complied.
     */
    public JSONArray buildChartData(int remList,int tot_count) {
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
            for (int k = 0; k < consolidatedJson.length(); k++) {
                JSONObject o = consolidatedJson.getJSONObject(k);
                // Rows are read from the criticality-data key when an entry has it, otherwise from
                // the plain data key.
                JSONArray result_count = o.getJSONArray(o.has(S().getString(R.string.compliance_criticality_data))?S().getString(R.string.compliance_criticality_data):S().getString(R.string.c_data));
                for (int i = 0; i < result_count.length(); i++) {
                    jsonObject = result_count.getJSONObject(i);
                    // The counts arrive as strings. A non-numeric one throws, and the catch below
                    // then leaves the sums, slices and total as they stood at that point.
                    q_not_complied_o += Integer.parseInt(jsonObject.getString(S().getString(R.string.not_complied_count)));
                    q_completed_o += Integer.parseInt(jsonObject.getString(S().getString(R.string.complied_count)));
                    q_delayed_o += Integer.parseInt(jsonObject.getString(S().getString(R.string.delayed_compliance_count)));
                    q_inprogress_o += Integer.parseInt(jsonObject.getString(S().getString(R.string.inprogress_compliance_count)));
                    // This keeps the criticality of the last row read, or an empty string when
                    // that row has none.
                    criticality = jsonObject.has("criticality")?jsonObject.getString("criticality"):"";
                }
            }
            tot_count_o = q_not_complied_o + q_completed_o + q_delayed_o + q_inprogress_o;
            // A status whose count is zero gets no slice. If all four are zero, the slice list is
            // empty and the total is 0.
            if(q_completed_o >0) {
                // Each slice's percent is 100 minus the percentageOf values of the other three
                // statuses, so any rounding remainder lands in the slice being built. With shares
                // of 10, 10 and 20 for the others, the complied slice gets 100 - 40 = 60.
                result = Double.valueOf(percentFormat.format(100.0 - Double.parseDouble(String.valueOf(percentageOf(q_inprogress_o, tot_count_o))) - Double.parseDouble(String.valueOf(percentageOf(q_not_complied_o, tot_count_o))) - Double.parseDouble(String.valueOf(percentageOf(q_delayed_o, tot_count_o)))));
                completedObject.put(S().getString(R.string.name_custom_label), S().getString(R.string.complied_label));
                completedObject.put(S().getString(R.string.drilldown_custom_label), S().getString(R.string.complied_label));
                completedObject.put("percent", percentFormat.format(result));
                completedObject.put(S().getString(R.string.y_chart), q_completed_o);
                completedObject.put("total", tot_count_o);
                completedObject.put("color", S().getString(R.string.color_complied));
                countryList.put(completedObject);
            }
            if(q_delayed_o >0) {

                result = Double.valueOf(percentFormat.format(100.0 - Double.parseDouble(String.valueOf(percentageOf(q_inprogress_o, tot_count_o))) - Double.parseDouble(String.valueOf(percentageOf(q_not_complied_o, tot_count_o))) - Double.parseDouble(String.valueOf(percentageOf(q_completed_o, tot_count_o)))));
                delayedObject.put(S().getString(R.string.name_custom_label), S().getString(R.string.delayed_compliance_label));
                delayedObject.put(S().getString(R.string.drilldown_custom_label), S().getString(R.string.delayed_compliance_label));
                delayedObject.put("percent", percentFormat.format(result));
                delayedObject.put(S().getString(R.string.y_chart), q_delayed_o);
                delayedObject.put("total", tot_count_o);
                delayedObject.put("color", S().getString(R.string.color_delayed_compliance));
                countryList.put(delayedObject);
            }

            if(q_inprogress_o >0) {
                result = Double.valueOf(percentFormat.format(100.0 - Double.parseDouble(String.valueOf(percentageOf(q_not_complied_o, tot_count_o))) - Double.parseDouble(String.valueOf(percentageOf(q_delayed_o, tot_count_o))) - Double.parseDouble(String.valueOf(percentageOf(q_completed_o, tot_count_o)))));
                inprogressObject.put(S().getString(R.string.name_custom_label), S().getString(R.string.inprogress_label));
                inprogressObject.put(S().getString(R.string.drilldown_custom_label), S().getString(R.string.inprogress_label));
                inprogressObject.put("percent", percentFormat.format(result));
                inprogressObject.put(S().getString(R.string.y_chart), q_inprogress_o);
                inprogressObject.put("total", tot_count_o);
                inprogressObject.put("color", S().getString(R.string.color_inprogress));
                countryList.put(inprogressObject);
            }
            if(q_not_complied_o > 0) {
                result = Double.valueOf(percentFormat.format(100.0 - Double.parseDouble(String.valueOf(percentageOf(q_inprogress_o, tot_count_o))) - Double.parseDouble(String.valueOf(percentageOf(q_delayed_o, tot_count_o))) - Double.parseDouble(String.valueOf(percentageOf(q_completed_o, tot_count_o)))));
                notCompliedObject.put(S().getString(R.string.name_custom_label), S().getString(R.string.not_complied_label));
                notCompliedObject.put(S().getString(R.string.drilldown_custom_label), S().getString(R.string.not_complied_label));
                notCompliedObject.put("percent", percentFormat.format(result));
                notCompliedObject.put(S().getString(R.string.y_chart), q_not_complied_o);
                notCompliedObject.put("total", tot_count_o);
                notCompliedObject.put("color", S().getString(R.string.color_not_complied));
                countryList.put(notCompliedObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The result has a fixed positional layout: the slice list, the chart title, the total
        // count, and a drilldown list that is always empty here.
        resultsJson.put(countryList);
        resultsJson.put(S().getString(R.string.consolidated_chart));
        resultsJson.put(tot_count_o);
        resultsJson.put(drilldownList);
        return resultsJson;
    }

    private ArrayList<Integer> defaultCountryIds = new ArrayList<>();

    /**
     * The non-consolidated view pages through filterJson in inclusive windows of up to 5
     * (Left..Right). The consolidated view pages through consolidatedJson in windows of 4, where
     * Top is included and Bottom is not.
     */
    int chartMarginLeft = 0, chartMarginRight = 4,chartMarginTop = 0,chartMarginBottom= 4;
    private DatabaseHelper chartPresenter;
    private List<ComplianceCounts> complianceStatusList;
    private Spinner chartTypeSpinner;
    /**
     * The "##.00" pattern always prints two decimals but no leading zero, so 60 prints as "60.00"
     * and 0.5 prints as ".50".
     */
    DecimalFormat percentFormat = new DecimalFormat("##.00");

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The share item resets the chart state before the default handling runs.
        if (id == R.id.menu_item_share) {
            resetChartState();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.menu_item_share);
        item.setVisible(true);
        item.setVisible(true);
    }

    private Boolean isLoadingFlag, isRefreshingFlag,cachedFlag;

    @Override
    public void O1(boolean isVisibleToUser) {
        super.O1(isVisibleToUser);
        isRefreshingFlag = isVisibleToUser;
        // The dashboard flag is reset on every call, whether the fragment is becoming visible or
        // hidden.
        DashboardFragment.sFlag = false;
        // A reload runs only after S0 has set isLoadingFlag and this call marks the fragment
        // visible. cachedFlag chooses between clearing the search and loading the default chart.
        if(isLoadingFlag && isRefreshingFlag){
            if(!cachedFlag){
                clearSearch();
            }
            else{
                loadDefaultChart();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first permission's result is checked.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            saveChartImage();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(permissions[0])) {
            ToastUtil.show(o(), S().getString(R.string.permanantly_disabled_storage_permission),Toast.LENGTH_SHORT,4);
        } else {
            ToastUtil.show(o(), S().getString(R.string.permission_denied),Toast.LENGTH_SHORT,3);
            dismissProgress();
        }
    }


    String criticality = "";
    @Override
    public void S0() {
        super.S0();
        isLoadingFlag = true;
        // Clearing happens here only when the fragment is visible, the dashboard flag is unset and
        // there is nothing cached.
        if(isRefreshingFlag && isLoadingFlag && !DashboardFragment.sFlag && !cachedFlag) {
            clearSearch();
        }

    }

}
