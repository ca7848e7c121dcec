package app.chart;

import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import app.data.DatabaseHelper;
import app.entity.EntityInfo;
import app.filter.BusinessGroup;
import app.filter.Category;
import app.filter.Division;
import app.lists.AssigneeUnit;
import app.model.ComplianceCounts;
import app.request.ObsanexHelper;

import com.aparajitha.obsanex.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment that turns compliance status counts into JSON arrays for one of three chart types.
 * chartView is a WebView; this class builds the data and toggles chartView and chartMessage
 * visibility. Counts come either from ObsanexHelper's filter array, grouped by categoryType, or
 * from complianceStatusList. Row labels are resolved by id against the lookup lists or through
 * chartPresenter.dao.
 */
public class ComplianceChartFragment extends Fragment {
    /**
     * This field is static, so every instance of the fragment shares it. A filtered build that
     * finds data replaces it with a new array of row labels. The unfiltered path and the
     * empty-filter case leave it as it was.
     */
    public static JSONArray consolidatedChartData = new JSONArray();
    private WebView chartView;
    /**
     * After a filtered build this is either the same array object as consolidatedChartData or a
     * new empty array when the filter array was empty. The unfiltered path does not set it.
     */
    private JSONArray filterJson;
    JSONArray chartLabelArray;
    private DatabaseHelper chartPresenter;
    private Spinner chartTypeSpinner;
    /**
     * Source rows for the unfiltered path: one chart entry per element, labelled by resolving its
     * country id.
     */
    private List<ComplianceCounts> complianceStatusList;
    private TextView chartMessage;
    /**
     * Chooses the data source. true reads ObsanexHelper's filter array and groups by categoryType;
     * false reads complianceStatusList.
     */
    private boolean filtered;

    /**
     * Compared with equals against five resource labels below. A value matching none of them takes
     * the country branch.
     */
    private String categoryType = "Countries";
    /**
     * Overwritten by every data row in the filtered grouped branches, so after a build it holds
     * the year from the last row processed.
     */
    int selectedYear = 0;
    /**
     * Set from the last filtered row processed; it becomes "" when that row has no "criticality"
     * key.
     */
    String criticality = "";
    /**
     * Two fixed decimals with an optional integer part, rounded HALF_EVEN by default. 7.5 formats
     * as "7.50", 0.25 as ".25" and 33.333 as "33.33". Double.valueOf reads ".25" back as 0.25.
     */
    DecimalFormat percentFormat = new DecimalFormat("##.00");
    String dateRangeLabel = "";
    private Boolean isLoadingFlag;
    private Boolean cachedFlag;
    private String chartTitle;

    /**
     * These lists are the lookup tables for the grouped branches. A filter entry is matched by id
     * against the list for the current categoryType. An entry with no match is dropped with no
     * label and no rows, and a null list throws into the inner catch.
     */
    ArrayList<AssigneeUnit> complianceItems;
    ArrayList<Category> categories;
    ArrayList<Division> chartItems;
    ArrayList<EntityInfo> countryItems;
    ArrayList<BusinessGroup> businessGroupList;

    /**
     * Builds the chart data for the chart type selected in the spinner.
     */
    public JSONArray buildChartData() {
        // The result shape depends on the chart type. Chord Diagram gives four {from, color} nodes
        // followed by four {from, to, value, total, percent} links per data row. 3D Stacked Bar
        // gives a single element that is itself the array of per-row objects. Columns with Pie
        // gives one object per data row holding the label, "count" and "pie". Errors are caught
        // and printed, and whatever was built so far is returned.
        JSONArray JArray = new JSONArray();
        ObsanexHelper obsanexHelper = ObsanexHelper.getInstance();
        chartTypeSpinner.getSelectedItemPosition();
       // getSelectedItem() returns null when the spinner has no selection. This line runs before
       // the try block, so that case throws out of the method instead of being caught. Any item
       // text other than the three chart names compared below adds no rows, and the result is
       // empty.
       String chartType = chartTypeSpinner.getSelectedItem().toString();
        // Separate JSON array for stacked bar chart
        JSONArray stackedBarJArray = new JSONArray();

        // Everything below runs inside this try. An exception stops the build, and the rows
        // already added are still returned.
        try {
            // Chord results always begin with these four source nodes, added before any data and
            // in the same order as the links. Their "from" strings must match the "from" of every
            // link below exactly. Their colors are the same ones written into the Columns with Pie
            // rows, so change both together.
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
            if (filtered) {
                // Any exception in the filtered path ends the build at that point. Causes include
                // a missing key, a non-numeric count or a null lookup list. JArray keeps the rows
                // already added, but the stacked bar rows collected so far are not appended,
                // because that happens only at the end of each branch.
                try {
                    // An empty filter array goes to the else branch below, which clears filterJson
                    // and leaves the chart visible with no rows.
                    if (obsanexHelper.getFilterArray(o()).length() > 0) {
                        // The chart is shown and the message hidden before any row is parsed, so
                        // this visibility change stays even if parsing fails later.
                        chartMessage.setVisibility(View.GONE);
                        chartView.setVisibility(View.VISIBLE);
                        // Cleared for every filtered build, so its labels describe only the
                        // current build.
                        consolidatedChartData = new JSONArray();

                        // Unit grouping: labels come from complianceItems matched by getUnitId,
                        // and the label key is "Units".
                        if (categoryType.equals(getResources().getString(R.string.label_type_Unit))) {
                            JSONArray localJSONArray6 = obsanexHelper.getFilterArray(o());
                            // Rows appear in the result in the order of the array that
                            // sortByFilterType returns.
                            localJSONArray6 = sortByFilterType(localJSONArray6);
                            for (int i = 0; i < localJSONArray6.length(); i++) {
                                JSONObject complianceObj2 = new JSONObject();
                                JSONObject inprogressObj = new JSONObject();
                                JSONObject notCompliedObj = new JSONObject();
                                JSONObject compliedObj = new JSONObject();
                                JSONObject StackedObj = new JSONObject();
                                JSONArray subarray2 = new JSONArray();
                                JSONObject StoreObj1 = localJSONArray6.getJSONObject(i);
                                // Rows are read from the compliance_criticality_data key when
                                // present, otherwise from c_data. If neither key exists,
                                // getJSONArray throws and the inner catch ends the whole filtered
                                // build.
                                JSONArray filterCombineJson = StoreObj1.getJSONArray(StoreObj1.has(getResources().getString(R.string.compliance_criticality_data)) ? getResources().getString(R.string.compliance_criticality_data) : getResources().getString(R.string.c_data));
                                // filter_type_id is required. getInt throws JSONException when it
                                // is missing or not numeric.
                                int typeId = StoreObj1.getInt(getResources().getString(R.string.filter_type_id));

                                // This is a linear scan with no break, so every list item with
                                // this id matches. Duplicate ids give a duplicate label and
                                // duplicate rows. An id with no match adds nothing, not even a
                                // label.
                                for (int countryListIndex = 0; countryListIndex < complianceItems.size(); countryListIndex++) {
                                    AssigneeUnit unitName = complianceItems.get(countryListIndex);
                                    if (unitName.getUnitId() == typeId) {
                                        // The label is added once per matched entry, before that
                                        // entry's rows. An entry whose data array is empty still
                                        // contributes a label, so labels and rows need not line up
                                        // one to one.
                                        consolidatedChartData.put(unitName.getUnitName());
                                        for (int k = 0; k < filterCombineJson.length(); k++) {
                                            JSONObject complianceObj = filterCombineJson.getJSONObject(k);
                                            // Counts arrive as strings and are parsed with
                                            // Integer.parseInt. A non-numeric or decimal value
                                            // throws NumberFormatException into the inner catch.
                                            String inprogress = complianceObj.getString(getResources().getString(R.string.inprogress_compliance_count));
                                            int inProgressCount = Integer.parseInt(inprogress);
                                            String notCompliedVal = complianceObj.getString(getResources().getString(R.string.not_complied_count));
                                            int notCompliedCount = Integer.parseInt(notCompliedVal);
                                            String delayedCompliance = complianceObj.getString(getResources().getString(R.string.delayed_compliance_count));
                                            int delayedCount = Integer.parseInt(delayedCompliance);
                                            String compliedVal = complianceObj.getString(getResources().getString(R.string.complied_count));
                                            int compliedCount = Integer.parseInt(compliedVal);
                                            // total is the int sum of the four counts. For
                                            // example, 6 complied, 2 delayed, 1 in progress and 1
                                            // not complied give 10.
                                            int totalCount = compliedCount + delayedCount + inProgressCount + notCompliedCount;
                                            // This runs for every row, and the year key is
                                            // required because getString throws when it is absent.
                                            // selectedYear keeps only the value from the last row
                                            // processed, and criticality likewise becomes "" when
                                            // that last row has no "criticality" key.
                                            selectedYear = ObsanexHelper.getInstance().parseAndSaveDomainYears(o(), complianceObj.getString(getResources().getString(R.string.year)));
                                            criticality = complianceObj.has("criticality") ? complianceObj.getString("criticality") : "";
                                            // Each share is 100 minus the other three shares, not
                                            // taken from its own count. If the other three are
                                            // 20.00, 10.00 and 10.00, this one is 60.00. The value
                                            // is then rounded through percentFormat to two
                                            // decimals and parsed back to a double. The four
                                            // shares come from four separate subtractions, so
                                            // after rounding their sum can differ slightly from
                                            // 100.
                                            double notCompliedPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(inProgressCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(delayedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(compliedCount, totalCount)))));
                                            double compliedPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(inProgressCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(notCompliedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(delayedCount, totalCount)))));
                                            double delayedPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(inProgressCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(notCompliedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(compliedCount, totalCount)))));
                                            double inprogressPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(notCompliedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(delayedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(compliedCount, totalCount)))));

                                            // Each data row adds four link objects, always in the
                                            // order Complied, Delayed Compliance, Inprogress, Not
                                            // Complied. The variable names do not follow the
                                            // status they carry: here inprogressObj holds the
                                            // Delayed Compliance link and complianceObj2 holds the
                                            // Inprogress link.
                                            if (chartType.equalsIgnoreCase("Chord Diagram")) {
                                                compliedObj.put("from", "Complied");
                                                compliedObj.put("to", unitName.getUnitName());
                                                compliedObj.put("value", compliedCount);
                                                compliedObj.put("total", totalCount);
                                                // "percent" is stored as a formatted string such as
                                                // "60.00". The stacked bar rows store the same share
                                                // as a double instead.
                                                compliedObj.put("percent", percentFormat.format(compliedPercent));

                                                inprogressObj.put("from", "Delayed Compliance");
                                                inprogressObj.put("to", unitName.getUnitName());
                                                inprogressObj.put("value", delayedCount);
                                                inprogressObj.put("total", totalCount);
                                                inprogressObj.put("percent", percentFormat.format(delayedPercent));

                                                complianceObj2.put("from", "Inprogress");
                                                complianceObj2.put("to", unitName.getUnitName());
                                                complianceObj2.put("value", inProgressCount);
                                                complianceObj2.put("total", totalCount);
                                                complianceObj2.put("percent", percentFormat.format(inprogressPercent));

                                                notCompliedObj.put("from", "Not Complied");
                                                notCompliedObj.put("to", unitName.getUnitName());
                                                notCompliedObj.put("value", notCompliedCount);
                                                notCompliedObj.put("total", totalCount);
                                                notCompliedObj.put("percent", percentFormat.format(notCompliedPercent));

                                                JArray.put(compliedObj);
                                                JArray.put(inprogressObj);
                                                JArray.put(complianceObj2);
                                                JArray.put(notCompliedObj);
                                            }

                                            // One object is added per data row, labelled under
                                            // "Units". A status and its percent are written only
                                            // when the count is above zero, so a consumer must
                                            // read a missing key as zero. "total" is always
                                            // present, even when it is 0.
                                            if (chartType.equalsIgnoreCase("3D Stacked Bar")) {

                                                // Create a new JSON object for each iteration
                                                JSONObject itemObject = new JSONObject();

                                                itemObject.put("Units", unitName.getUnitName());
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
                                            // Pie rows keep all four statuses, zero counts
                                            // included, in the same order and colors as the chord
                                            // nodes. The outer object carries the label, "count"
                                            // set to the total and the four-entry "pie" array.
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

                                                StackedObj.put("Units", unitName.getUnitName());
                                                StackedObj.put("count", totalCount);
                                                StackedObj.put("pie", subarray2);
                                                JArray.put(StackedObj);
                                            }
                                        }
                                    }
                                }
                            }
                            // filterJson and the static consolidatedChartData now refer to the
                            // same array object. A later filtered build replaces the static with a
                            // new array and leaves filterJson on this one.
                            filterJson = consolidatedChartData;
                            // The stacked bar rows go into the result as one nested array element.
                            // The result for this chart type is therefore either empty or [[row,
                            // row, ...]], never a flat list of rows.
                            if (chartType.equalsIgnoreCase("3D Stacked Bar")) {
                                if (stackedBarJArray.length() > 0) {
                                    JArray.put(stackedBarJArray);
                                }
                            }
                        } else if (categoryType.equals(getResources().getString(R.string.label_type_Category))) {
                            // Same layout as the unit branch, with labels from categories matched
                            // by getCategoryId and the label key "Categories".
                            JSONArray filterDataArray3 = obsanexHelper.getFilterArray(o());
                            filterDataArray3 = sortByFilterType(filterDataArray3);

                            for (int i = 0; i < filterDataArray3.length(); i++) {
                                JSONObject complianceObj = new JSONObject();
                                JSONObject inprogressObj = new JSONObject();
                                JSONObject notCompliedObj = new JSONObject();
                                JSONObject compliedObj = new JSONObject();
                                JSONObject StackedObj = new JSONObject();
                                JSONArray subarray2 = new JSONArray();
                                JSONObject obj = filterDataArray3.getJSONObject(i);
                                // Rows come from compliance_criticality_data when present,
                                // otherwise from c_data; if neither exists, the build ends in the
                                // inner catch.
                                JSONArray filterCombineJson = obj.getJSONArray(obj.has(getResources().getString(R.string.compliance_criticality_data)) ? getResources().getString(R.string.compliance_criticality_data) : getResources().getString(R.string.c_data));
                                int typeId = obj.getInt(getResources().getString(R.string.filter_type_id));
                                for (int countryListIndex = 0; countryListIndex < categories.size(); countryListIndex++) {
                                    Category categoryName = categories.get(countryListIndex);
                                    // No break in this scan: duplicate category ids repeat the
                                    // label and rows, and an unmatched id adds nothing.
                                    if (categoryName.getCategoryId() == typeId) {
                                        consolidatedChartData.put(categoryName.getCategoryName());
                                        for (int k = 0; k < filterCombineJson.length(); k++) {
                                            JSONObject complianceObj2 = filterCombineJson.getJSONObject(k);
                                            String inprogress = complianceObj2.getString(getResources().getString(R.string.inprogress_compliance_count));
                                            int inProgressCount = Integer.parseInt(inprogress);
                                            String notCompliedVal = complianceObj2.getString(getResources().getString(R.string.not_complied_count));
                                            int notCompliedCount = Integer.parseInt(notCompliedVal);
                                            String delayedCompliance = complianceObj2.getString(getResources().getString(R.string.delayed_compliance_count));
                                            int delayedCount = Integer.parseInt(delayedCompliance);
                                            String compliedVal = complianceObj2.getString(getResources().getString(R.string.complied_count));
                                            int compliedCount = Integer.parseInt(compliedVal);
                                            int totalCount = compliedCount + delayedCount + inProgressCount + notCompliedCount;
                                            selectedYear = ObsanexHelper.getInstance().parseAndSaveDomainYears(o(), complianceObj2.getString(getResources().getString(R.string.year)));
                                            criticality = complianceObj2.has("criticality") ? complianceObj2.getString("criticality") : "";
                                            double notCompliedPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(inProgressCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(delayedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(compliedCount, totalCount)))));
                                            double compliedPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(inProgressCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(notCompliedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(delayedCount, totalCount)))));
                                            double delayedPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(inProgressCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(notCompliedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(compliedCount, totalCount)))));
                                            double inprogressPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(notCompliedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(delayedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(compliedCount, totalCount)))));

                                            // Same four-link order as the unit branch. Here
                                            // complianceObj holds the Inprogress link and
                                            // inprogressObj the Delayed Compliance link.
                                            if (chartType.equalsIgnoreCase("Chord Diagram")) {
                                                compliedObj.put("from", "Complied");
                                                compliedObj.put("to", categoryName.getCategoryName());
                                                compliedObj.put("value", compliedCount);
                                                compliedObj.put("total", totalCount);
                                                compliedObj.put("percent", percentFormat.format(compliedPercent));

                                                inprogressObj.put("from", "Delayed Compliance");
                                                inprogressObj.put("to", categoryName.getCategoryName());
                                                inprogressObj.put("value", delayedCount);
                                                inprogressObj.put("total", totalCount);
                                                inprogressObj.put("percent", percentFormat.format(delayedPercent));

                                                complianceObj.put("from", "Inprogress");
                                                complianceObj.put("to", categoryName.getCategoryName());
                                                complianceObj.put("value", inProgressCount);
                                                complianceObj.put("total", totalCount);
                                                complianceObj.put("percent", percentFormat.format(inprogressPercent));

                                                notCompliedObj.put("from", "Not Complied");
                                                notCompliedObj.put("to", categoryName.getCategoryName());
                                                notCompliedObj.put("value", notCompliedCount);
                                                notCompliedObj.put("total", totalCount);
                                                notCompliedObj.put("percent", percentFormat.format(notCompliedPercent));

                                                JArray.put(compliedObj);
                                                JArray.put(inprogressObj);
                                                JArray.put(complianceObj);
                                                JArray.put(notCompliedObj);
                                            }

                                            // Statuses with a zero count are left out of the row,
                                            // and "total" is always written.
                                            if (chartType.equalsIgnoreCase("3D Stacked Bar")) {

                                                // Create a new JSON object for each iteration
                                                JSONObject itemObject = new JSONObject();

                                                itemObject.put("Categories", categoryName.getCategoryName());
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

                                                StackedObj.put("Categories", categoryName.getCategoryName());
                                                StackedObj.put("count", totalCount);
                                                StackedObj.put("pie", subarray2);

                                                JArray.put(StackedObj);
                                            }
                                        }

                                    }
                                }
                            }

                            filterJson = consolidatedChartData;
                            // Stacked bar rows are appended as one nested array element, not
                            // flattened into the result.
                            if (chartType.equalsIgnoreCase("3D Stacked Bar")) {
                                if (stackedBarJArray.length() > 0) {
                                    JArray.put(stackedBarJArray);
                                }
                            }
                        } else if (categoryType.equals(getResources().getString(R.string.label_type_Division))) {
                            // Same layout as the unit branch, with labels from chartItems matched
                            // by getDivisionId and the label key "Divisions".
                            JSONArray filterDataArray1 = obsanexHelper.getFilterArray(o());
                            filterDataArray1 = sortByFilterType(filterDataArray1);
                            for (int i = 0; i < filterDataArray1.length(); i++) {
                                JSONObject complianceObj = new JSONObject();
                                JSONObject inprogressObj = new JSONObject();
                                JSONObject notCompliedObj = new JSONObject();
                                JSONObject compliedObj = new JSONObject();
                                JSONObject StackedObj = new JSONObject();
                                JSONArray subarray2 = new JSONArray();
                                JSONObject obj = filterDataArray1.getJSONObject(i);
                                JSONArray filterCombineJson = obj.getJSONArray(obj.has(getResources().getString(R.string.compliance_criticality_data)) ? getResources().getString(R.string.compliance_criticality_data) : getResources().getString(R.string.c_data));
                                int typeId = obj.getInt(getResources().getString(R.string.filter_type_id));
                                for (int countryListIndex = 0; countryListIndex < chartItems.size(); countryListIndex++) {
                                    Division categoryName = chartItems.get(countryListIndex);
                                    // No break in this scan: duplicate division ids repeat the
                                    // label and rows, and an unmatched id adds nothing.
                                    if (categoryName.getDivisionId() == typeId) {
                                        consolidatedChartData.put(categoryName.getDivisionName());
                                        for (int k = 0; k < filterCombineJson.length(); k++) {
                                            JSONObject complianceObj2 = filterCombineJson.getJSONObject(k);
                                            String inprogress = complianceObj2.getString(getResources().getString(R.string.inprogress_compliance_count));
                                            int inProgressCount = Integer.parseInt(inprogress);
                                            String notCompliedVal = complianceObj2.getString(getResources().getString(R.string.not_complied_count));
                                            int notCompliedCount = Integer.parseInt(notCompliedVal);
                                            String delayedCompliance = complianceObj2.getString(getResources().getString(R.string.delayed_compliance_count));
                                            int delayedCount = Integer.parseInt(delayedCompliance);
                                            String compliedVal = complianceObj2.getString(getResources().getString(R.string.complied_count));
                                            int compliedCount = Integer.parseInt(compliedVal);
                                            int totalCount = compliedCount + delayedCount + inProgressCount + notCompliedCount;
                                            selectedYear = ObsanexHelper.getInstance().parseAndSaveDomainYears(o(), complianceObj2.getString(getResources().getString(R.string.year)));
                                            criticality = complianceObj2.has("criticality") ? complianceObj2.getString("criticality") : "";
                                            double notCompliedPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(inProgressCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(delayedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(compliedCount, totalCount)))));
                                            double compliedPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(inProgressCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(notCompliedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(delayedCount, totalCount)))));
                                            double delayedPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(inProgressCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(notCompliedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(compliedCount, totalCount)))));
                                            double inprogressPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(notCompliedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(delayedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(compliedCount, totalCount)))));

                                            // Same four-link order. complianceObj holds the
                                            // Inprogress link and inprogressObj the Delayed
                                            // Compliance link.
                                            if (chartType.equalsIgnoreCase("Chord Diagram")) {
                                                compliedObj.put("from", "Complied");
                                                compliedObj.put("to", categoryName.getDivisionName());
                                                compliedObj.put("value", compliedCount);
                                                compliedObj.put("total", totalCount);
                                                compliedObj.put("percent", percentFormat.format(compliedPercent));

                                                inprogressObj.put("from", "Delayed Compliance");
                                                inprogressObj.put("to", categoryName.getDivisionName());
                                                inprogressObj.put("value", delayedCount);
                                                inprogressObj.put("total", totalCount);
                                                inprogressObj.put("percent", percentFormat.format(delayedPercent));

                                                complianceObj.put("from", "Inprogress");
                                                complianceObj.put("to", categoryName.getDivisionName());
                                                complianceObj.put("value", inProgressCount);
                                                complianceObj.put("total", totalCount);
                                                complianceObj.put("percent", percentFormat.format(inprogressPercent));

                                                notCompliedObj.put("from", "Not Complied");
                                                notCompliedObj.put("to", categoryName.getDivisionName());
                                                notCompliedObj.put("value", notCompliedCount);
                                                notCompliedObj.put("total", totalCount);
                                                notCompliedObj.put("percent", percentFormat.format(notCompliedPercent));

                                                JArray.put(compliedObj);
                                                JArray.put(inprogressObj);
                                                JArray.put(complianceObj);
                                                JArray.put(notCompliedObj);
                                            }

                                            // Statuses with a zero count are left out of the row,
                                            // and "total" is always written.
                                            if (chartType.equalsIgnoreCase("3D Stacked Bar")) {

                                                // Create a new JSON object for each iteration
                                                JSONObject itemObject = new JSONObject();

                                                itemObject.put("Divisions", categoryName.getDivisionName());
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

                                                StackedObj.put("Divisions", categoryName.getDivisionName());
                                                StackedObj.put("count", totalCount);
                                                StackedObj.put("pie", subarray2);

                                                JArray.put(StackedObj);
                                            }
                                        }

                                    }

                                }
                            }
                            filterJson = consolidatedChartData;
                            // Stacked bar rows are appended as one nested array element.
                            if (chartType.equalsIgnoreCase("3D Stacked Bar")) {
                                if (stackedBarJArray.length() > 0) {
                                    JArray.put(stackedBarJArray);
                                }
                            }

                        }
                        //Legal Entity chart
                        else if (categoryType.equals(getResources().getString(R.string.type_filter_LegalEntity))) {
                            // Same layout as the unit branch, with labels from countryItems
                            // matched by getEntityId and the label key "Legal Entities".
                            JSONArray filterDataArray2 = obsanexHelper.getFilterArray(o());
                            filterDataArray2 = sortByFilterType(filterDataArray2);
                            for (int i = 0; i < filterDataArray2.length(); i++) {
                                JSONObject complianceObj = new JSONObject();
                                JSONObject inprogressObj = new JSONObject();
                                JSONObject notCompliedObj = new JSONObject();
                                JSONObject compliedObj = new JSONObject();
                                JSONObject StackedObj = new JSONObject();
                                JSONArray subarray2 = new JSONArray();
                                JSONObject obj = filterDataArray2.getJSONObject(i);
                                JSONArray filterCombineJson = obj.getJSONArray(obj.has(getResources().getString(R.string.compliance_criticality_data)) ? getResources().getString(R.string.compliance_criticality_data) : getResources().getString(R.string.c_data));
                                int typeId = obj.getInt(getResources().getString(R.string.filter_type_id));
                                for (int countryListIndex = 0; countryListIndex < countryItems.size(); countryListIndex++) {
                                    EntityInfo categoryName = countryItems.get(countryListIndex);
                                    // No break in this scan: duplicate entity ids repeat the label
                                    // and rows, and an unmatched id adds nothing.
                                    if (categoryName.getEntityId() == typeId) {
                                        consolidatedChartData.put(categoryName.getEntityName());
                                        for (int k = 0; k < filterCombineJson.length(); k++) {
                                            JSONObject complianceObj2 = filterCombineJson.getJSONObject(k);
                                            String inprogress = complianceObj2.getString(getResources().getString(R.string.inprogress_compliance_count));
                                            int inProgressCount = Integer.parseInt(inprogress);
                                            String notCompliedVal = complianceObj2.getString(getResources().getString(R.string.not_complied_count));
                                            int notCompliedCount = Integer.parseInt(notCompliedVal);
                                            String delayedCompliance = complianceObj2.getString(getResources().getString(R.string.delayed_compliance_count));
                                            int delayedCount = Integer.parseInt(delayedCompliance);
                                            String compliedVal = complianceObj2.getString(getResources().getString(R.string.complied_count));
                                            int compliedCount = Integer.parseInt(compliedVal);
                                            int totalCount = compliedCount + delayedCount + inProgressCount + notCompliedCount;
                                            selectedYear = ObsanexHelper.getInstance().parseAndSaveDomainYears(o(), complianceObj2.getString(getResources().getString(R.string.year)));
                                            criticality = complianceObj2.has("criticality") ? complianceObj2.getString("criticality") : "";
                                            double notCompliedPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(inProgressCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(delayedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(compliedCount, totalCount)))));
                                            double compliedPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(inProgressCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(notCompliedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(delayedCount, totalCount)))));
                                            double delayedPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(inProgressCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(notCompliedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(compliedCount, totalCount)))));
                                            double inprogressPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(notCompliedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(delayedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(compliedCount, totalCount)))));

                                            // Same four-link order. complianceObj holds the
                                            // Inprogress link and inprogressObj the Delayed
                                            // Compliance link.
                                            if (chartType.equalsIgnoreCase("Chord Diagram")) {
                                                compliedObj.put("from", "Complied");
                                                compliedObj.put("to", categoryName.getEntityName());
                                                compliedObj.put("value", compliedCount);
                                                compliedObj.put("total", totalCount);
                                                compliedObj.put("percent", percentFormat.format(compliedPercent));

                                                inprogressObj.put("from", "Delayed Compliance");
                                                inprogressObj.put("to", categoryName.getEntityName());
                                                inprogressObj.put("value", delayedCount);
                                                inprogressObj.put("total", totalCount);
                                                inprogressObj.put("percent", percentFormat.format(delayedPercent));

                                                complianceObj.put("from", "Inprogress");
                                                complianceObj.put("to", categoryName.getEntityName());
                                                complianceObj.put("value", inProgressCount);
                                                complianceObj.put("total", totalCount);
                                                complianceObj.put("percent", percentFormat.format(inprogressPercent));

                                                notCompliedObj.put("from", "Not Complied");
                                                notCompliedObj.put("to", categoryName.getEntityName());
                                                notCompliedObj.put("value", notCompliedCount);
                                                notCompliedObj.put("total", totalCount);
                                                notCompliedObj.put("percent", percentFormat.format(notCompliedPercent));

                                                JArray.put(compliedObj);
                                                JArray.put(inprogressObj);
                                                JArray.put(complianceObj);
                                                JArray.put(notCompliedObj);
                                            }

                                            // Statuses with a zero count are left out of the row,
                                            // and "total" is always written.
                                            if (chartType.equalsIgnoreCase("3D Stacked Bar")) {

                                                // Create a new JSON object for each iteration
                                                JSONObject itemObject = new JSONObject();

                                                itemObject.put("Legal Entities", categoryName.getEntityName());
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

                                                StackedObj.put("Legal Entities", categoryName.getEntityName());
                                                StackedObj.put("count", totalCount);
                                                StackedObj.put("pie", subarray2);

                                                JArray.put(StackedObj);
                                            }
                                        }

                                    }
                                }
                            }
                            filterJson = consolidatedChartData;
                            // Stacked bar rows are appended as one nested array element.
                            if (chartType.equalsIgnoreCase("3D Stacked Bar")) {
                                if (stackedBarJArray.length() > 0) {
                                    JArray.put(stackedBarJArray);
                                }
                            }

                        }
                        //Business Group chart
                        else if (categoryType.equals(getResources().getString(R.string.type_filter_BusinessGroup))) {

                            // Same layout as the unit branch, with labels from businessGroupList
                            // matched by getBusinessGroupId and the label key "Business Groups".
                            JSONArray bJArray1 = obsanexHelper.getFilterArray(o());
                            bJArray1 = sortByFilterType(bJArray1);
                            for (int i = 0; i < bJArray1.length(); i++) {
                                JSONObject complianceObj = new JSONObject();
                                JSONObject inprogressObj = new JSONObject();
                                JSONObject notCompliedObj = new JSONObject();
                                JSONObject compliedObj = new JSONObject();
                                JSONObject StackedObj = new JSONObject();
                                JSONObject obj = bJArray1.getJSONObject(i);
                                JSONArray filterCombineJson = obj.getJSONArray(obj.has(getResources().getString(R.string.compliance_criticality_data)) ? getResources().getString(R.string.compliance_criticality_data) : getResources().getString(R.string.c_data));
                                int typeId = obj.getInt(getResources().getString(R.string.filter_type_id));
                                for (int countryListIndex = 0; countryListIndex < businessGroupList.size(); countryListIndex++) {
                                    BusinessGroup categoryName = businessGroupList.get(countryListIndex);
                                    // No break in this scan: duplicate group ids repeat the label
                                    // and rows, and an unmatched id adds nothing.
                                    if (categoryName.getBusinessGroupId() == typeId) {
                                        consolidatedChartData.put(categoryName.getBusinessGroupName());
                                        for (int k = 0; k < filterCombineJson.length(); k++) {
                                            JSONObject complianceObj2 = filterCombineJson.getJSONObject(k);
                                            // In this branch the pie array is created anew for
                                            // each data row, not once per filter entry.
                                            JSONArray subarray2 = new JSONArray();
                                            String inprogress = complianceObj2.getString(getResources().getString(R.string.inprogress_compliance_count));
                                            int inProgressCount = Integer.parseInt(inprogress);
                                            String notCompliedVal = complianceObj2.getString(getResources().getString(R.string.not_complied_count));
                                            int notCompliedCount = Integer.parseInt(notCompliedVal);
                                            String delayedCompliance = complianceObj2.getString(getResources().getString(R.string.delayed_compliance_count));
                                            int delayedCount = Integer.parseInt(delayedCompliance);
                                            String compliedVal = complianceObj2.getString(getResources().getString(R.string.complied_count));
                                            int compliedCount = Integer.parseInt(compliedVal);
                                            int totalCount = compliedCount + delayedCount + inProgressCount + notCompliedCount;
                                            selectedYear = ObsanexHelper.getInstance().parseAndSaveDomainYears(o(), complianceObj2.getString(getResources().getString(R.string.year)));
                                            criticality = complianceObj2.has("criticality") ? complianceObj2.getString("criticality") : "";
                                            double notCompliedPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(inProgressCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(delayedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(compliedCount, totalCount)))));
                                            double compliedPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(inProgressCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(notCompliedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(delayedCount, totalCount)))));
                                            double delayedPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(inProgressCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(notCompliedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(compliedCount, totalCount)))));
                                            double inprogressPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(notCompliedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(delayedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(compliedCount, totalCount)))));

                                            // Same four-link order. complianceObj holds the
                                            // Inprogress link and inprogressObj the Delayed
                                            // Compliance link.
                                            if (chartType.equalsIgnoreCase("Chord Diagram")) {
                                                compliedObj.put("from", "Complied");
                                                compliedObj.put("to", categoryName.getBusinessGroupName());
                                                compliedObj.put("value", compliedCount);
                                                compliedObj.put("total", totalCount);
                                                compliedObj.put("percent", percentFormat.format(compliedPercent));

                                                inprogressObj.put("from", "Delayed Compliance");
                                                inprogressObj.put("to", categoryName.getBusinessGroupName());
                                                inprogressObj.put("value", delayedCount);
                                                inprogressObj.put("total", totalCount);
                                                inprogressObj.put("percent", percentFormat.format(delayedPercent));

                                                complianceObj.put("from", "Inprogress");
                                                complianceObj.put("to", categoryName.getBusinessGroupName());
                                                complianceObj.put("value", inProgressCount);
                                                complianceObj.put("total", totalCount);
                                                complianceObj.put("percent", percentFormat.format(inprogressPercent));

                                                notCompliedObj.put("from", "Not Complied");
                                                notCompliedObj.put("to", categoryName.getBusinessGroupName());
                                                notCompliedObj.put("value", notCompliedCount);
                                                notCompliedObj.put("total", totalCount);
                                                notCompliedObj.put("percent", percentFormat.format(notCompliedPercent));

                                                JArray.put(compliedObj);
                                                JArray.put(inprogressObj);
                                                JArray.put(complianceObj);
                                                JArray.put(notCompliedObj);
                                            }
                                            // Statuses with a zero count are left out of the row,
                                            // and "total" is always written.
                                            if (chartType.equalsIgnoreCase("3D Stacked Bar")) {

                                                // Create a new JSON object for each iteration
                                                JSONObject itemObject = new JSONObject();

                                                itemObject.put("Business Groups", categoryName.getBusinessGroupName());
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

                                                StackedObj.put("Business Groups", categoryName.getBusinessGroupName());
                                                StackedObj.put("count", totalCount);
                                                StackedObj.put("pie", subarray2);

                                                JArray.put(StackedObj);
                                            }
                                        }

                                    }
                                }
                            }
                            filterJson = consolidatedChartData;
                            // Stacked bar rows are appended as one nested array element.
                            if (chartType.equalsIgnoreCase("3D Stacked Bar")) {
                                if (stackedBarJArray.length() > 0) {
                                    JArray.put(stackedBarJArray);
                                }
                            }

                        } else {
                            // Country-wise data straight from the filter array
                            consolidatedChartData = new JSONArray();
                            // The country grouping reads the filter array in its stored order,
                            // without sortByFilterType.
                            JSONArray filterDataArray = ObsanexHelper.getInstance().getFilterArray(o());
                            ObsanexHelper.logLongString(filterDataArray.toString());
                            Log.d("Marray", filterDataArray.toString());
                            String name = filterDataArray.getString(0);
                            for (int countryListIndex = 0; countryListIndex < filterDataArray.length(); countryListIndex++) {
                                JSONObject obj = filterDataArray.getJSONObject(countryListIndex);
                                JSONArray filterCombineJson = obj.getJSONArray(obj.has(getResources().getString(R.string.compliance_criticality_data)) ? getResources().getString(R.string.compliance_criticality_data) : getResources().getString(R.string.c_data));

                                int complianceObgId = obj.getInt(getResources().getString(R.string.filter_type_id));
                                for (int k = 0; k < filterCombineJson.length(); k++) {
                                    // In this branch the row objects are created anew for each
                                    // data row, so every link and pie row is a separate object.
                                    JSONObject complianceObj = new JSONObject();
                                    JSONObject inprogressObj = new JSONObject();
                                    JSONObject notCompliedObj = new JSONObject();
                                    JSONObject compliedObj = new JSONObject();
                                    JSONObject StackedObj = new JSONObject();
                                    JSONArray subarray2 = new JSONArray();
                                    // From here obj is the data row, not the filter entry. The
                                    // entry is no longer needed once filterCombineJson has been
                                    // taken from it.
                                    obj = filterCombineJson.getJSONObject(k);
                                    // Each data row carries its own country id under c_id,
                                    // resolved to a name through chartPresenter.dao. There is one
                                    // label per data row, so a country with several rows is listed
                                    // several times.
                                    int typeCId = obj.getInt(getResources().getString(R.string.c_id));
                                    String compliance_country = chartPresenter.dao.getCountryNameById(chartPresenter, typeCId);
                                    consolidatedChartData.put(compliance_country);

                                    // Counts are read with getInt here rather than parseInt.
                                    // org.json's getInt accepts numbers and numeric strings and
                                    // throws for anything else.
                                    int inProgressCount = obj.getInt(getResources().getString(R.string.inprogress_compliance_count));
                                    int notCompliedCount = obj.getInt(getResources().getString(R.string.not_complied_count));
                                    int delayedCount = obj.getInt(getResources().getString(R.string.delayed_compliance_count));
                                    int compliedCount = obj.getInt(getResources().getString(R.string.complied_count));
                                    // d_id must be present: getInt throws when it is missing,
                                    // which ends the filtered build through the inner catch.
                                    int domainId = obj.getInt(getResources().getString(R.string.d_id));
                                    int totalCount = compliedCount + delayedCount + inProgressCount + notCompliedCount;
                                    double notCompliedPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(inProgressCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(delayedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(compliedCount, totalCount)))));
                                    double compliedPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(inProgressCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(notCompliedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(delayedCount, totalCount)))));
                                    double delayedPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(inProgressCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(notCompliedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(compliedCount, totalCount)))));
                                    double inprogressPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(notCompliedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(delayedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(compliedCount, totalCount)))));

                                    // The four links keep the same order as the other branches.
                                    // Here complianceObj is the Complied link, notCompliedObj the
                                    // Inprogress link and compliedObj the Not Complied link.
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

                                    // Country rows use the label key "Countries"; statuses with a
                                    // zero count are left out, and "total" is always written.
                                    if (chartType.equalsIgnoreCase("3D Stacked Bar")) {

                                        // Create a new JSON object for each iteration
                                        JSONObject itemObject = new JSONObject();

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
                                    // The pie keeps all four statuses, zero counts included, in
                                    // the order Complied, Delayed Compliance, Inprogress, Not
                                    // Complied.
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
                            filterJson = consolidatedChartData;
                            // Stacked bar rows are appended as one nested array element.
                            if (chartType.equalsIgnoreCase("3D Stacked Bar")) {
                                if (stackedBarJArray.length() > 0) {
                                    JArray.put(stackedBarJArray);
                                }
                            }
                        }
                    } else {
                        // Empty filter array: filterJson becomes a new empty array.
                        // consolidatedChartData and chartMessage visibility are left as they were.
                        // A chord result here holds only the four nodes, which the check at the
                        // end turns into an empty result.
                        filterJson = new JSONArray();
                        chartView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    // Only the stack trace is printed. The method continues and returns the
                    // partial result.
                    e.printStackTrace();
                }
            } else {
                // Unfiltered path: one entry per ComplianceCounts element, labelled by its country
                // id. Chart and message visibility are not changed here. An empty list leaves only
                // the chord nodes, if any, which the final check clears.
                for (int index = 0; index < complianceStatusList.size(); index++) {
                    JSONObject complianceObj = new JSONObject();
                    JSONObject inprogressObj = new JSONObject();
                    JSONObject notCompliedObj = new JSONObject();
                    JSONObject compliedObj = new JSONObject();
                    JSONObject StackedObj = new JSONObject();
                    JSONArray subarray2 = new JSONArray();

                    // The country name is looked up through chartPresenter.dao for each element,
                    // so the label follows the stored name for that id.
                    String compliance_country = chartPresenter.dao.getCountryNameById(chartPresenter, complianceStatusList.get(index).getCountryId());
                    int compliedDocCount = complianceStatusList.get(index).getCompliedCount();
                    int delayedDocCount = complianceStatusList.get(index).getDelayedCount();
                    int inProgressCount = complianceStatusList.get(index).getInprogressCount();
                    int notCompliedCount = complianceStatusList.get(index).getNotCompliedCount();
                    // Same derivation as the filtered rows. For example, counts of 6, 2, 1 and 1
                    // give a total of 10.
                    int totalCount = compliedDocCount + delayedDocCount + inProgressCount + notCompliedCount;
                    double notCompliedPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(inProgressCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(delayedDocCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(compliedDocCount, totalCount)))));
                    double compliedPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(inProgressCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(notCompliedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(delayedDocCount, totalCount)))));
                    double delayedPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(inProgressCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(notCompliedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(compliedDocCount, totalCount)))));
                    double inprogressPercent = Double.valueOf(percentFormat.format(100.00 - Double.parseDouble(String.valueOf(percentageOf(notCompliedCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(delayedDocCount, totalCount))) - Double.parseDouble(String.valueOf(percentageOf(compliedDocCount, totalCount)))));


                    // Same four-link order as the filtered rows. complianceObj is the Complied
                    // link, notCompliedObj the Inprogress link and compliedObj the Not Complied
                    // link.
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

                    // Statuses with a zero count are left out of the row, and "total" is always
                    // written.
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
                    // The pie keeps all four statuses, zero counts included, with the same colors
                    // as the chord nodes.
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

                // The stacked bar rows become a single nested array element, or nothing when no
                // row was built.
                if (chartType.equalsIgnoreCase("3D Stacked Bar")) {
                    if (stackedBarJArray.length() > 0) {
                        JArray.put(stackedBarJArray);
                    }
                }
            }
        } catch (Exception e) {
            // Catches failures from the unfiltered path and from the chord node setup. It prints
            // the stack trace and falls through to the empty-result check with whatever was built.
            e.printStackTrace();
        }

        // A result of exactly four entries is treated as empty
        if (chartType.equalsIgnoreCase("3D Stacked Bar") && JArray.length() == 4) {
            JArray = new JSONArray();
        }
        // Chord results always start with the four source nodes added at the top of the method. A
        // length of exactly four therefore means no branch added a link row, and the result is
        // returned empty instead of as bare nodes. This check runs after both catch blocks, so it
        // also covers a build that stopped on an exception before its first link.
        if (chartType.equalsIgnoreCase("Chord Diagram") && JArray.length() == 4) {
            JArray = new JSONArray();
        }

        return JArray;
    }

}
