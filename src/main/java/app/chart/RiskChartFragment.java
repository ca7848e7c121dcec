/*
 * Shows a compliance risk chart for the current entity or entities in a WebView, with year paging,
 * a filter screen, time zone relabeling and save or full-screen actions. Once the fragment is both
 * started and visible, it builds an encrypted request for one year and posts it with Volley. The
 * reply is decrypted, one summary row is stored in the local database, and that row is read back
 * to decide how the chart is shown. Each chart page load ends in ChartWebViewClient, which builds
 * the series with buildChartData and runs the update call with the title, labels and messages held
 * in fields. The static progressDialog and countryDomainRows are shared by all instances, and
 * loadChartData must build requestParams before fetchChartData sends it.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import app.data.ComplianceRepository;
import app.data.DatabaseCleaner;
import app.data.DatabaseHelper;
import app.data.EncryptionHelper;
import app.data.NetworkUtil;

import app.request.ComplianceState;
import app.request.ObsanexHelper;
import app.request.KeyComparator;
import app.request.RequestFactory;

import app.approval.ui.DashboardFragment;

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

import charts.ComplianceAppChart;
import app.model.CountryDomain;

import analytics.AnalyticsTracker;
import toast.ToastUtil;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import network.JsonRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle drives the work: onViewCreated wires the views and builds the country and domain rows,
 * onStart and setUserVisibleHint trigger the first request, and onActivityResult applies a filter
 * chosen in FilterActivity.
 */
public class RiskChartFragment extends Fragment {
    /**
     * Static, so every instance shares one dialog; initViews replaces it each time a view is
     * created, and showProgress and dismissProgress act on whichever dialog was created last.
     */
    public static ProgressDialog progressDialog;
    /**
     * Static list of maps, each holding a country id under the c_id resource key and a domain id
     * under the d_id key, both as strings. onViewCreated rebuilds it, onActivityResult replaces it
     * with the filter's rows, and loadChartData and handleChartResponse read it.
     */
    public static ArrayList<HashMap<String, String>> countryDomainRows = new ArrayList();
    private ImageView chartMenuButton;
    private Button nextYearButton;
    private Button prevYearButton;
    /**
     * After buildCountryLabels it holds two entries, the date text and the HTML country and domain
     * summary, and it is passed to the chart page as one argument.
     */
    JSONArray chartLabels;
    /**
     * Autocomplete for time zone names; picking a suggestion calls fetchTimeZone, and each refresh
     * clears its text.
     */
    AutoCompleteTextView timeZoneInput;
    String timeZoneName;
    /**
     * Zone picked by the user; handleTimeZoneResponse puts it in parentheses after the returned
     * time text.
     */
    String selectedTimeZone;
    String generatedOnText;
    TextView timeZoneLabel;
    private CardView chartCard;
    private FloatingActionButton filterButton;
    private WebView chartView;
    private DatabaseHelper dbHelper;
    private DatabaseCleaner settingsStore;
    private ComplianceRepository riskRepository;
    private RequestFactory filterHelper;
    private ArrayList<Integer> countryIds;
    private ArrayList<Integer> domainIds;
    /**
     * Ids sent as the filter selection; onActivityResult replaces them with the ids returned by
     * the filter screen.
     */
    private ArrayList<Integer> filterIds;
    /**
     * Request body built by loadChartData for one year; fetchChartData serializes and encrypts
     * whatever is stored here, so it must be built first.
     */
    private JSONArray requestParams;
    /**
     * Holds one generated-on line once a chart or time zone reply has been handled; initViews
     * starts it empty.
     */
    private JSONArray chartMessages;
    /**
     * Rows read back from the database by updateChartVisibility; buildChartData only uses the
     * first one.
     */
    private List<ComplianceAppChart> riskSummaries;
    private TextView groupNameView;
    private TextView chartMessageView;
    /**
     * One-element array holding the HTML title built by buildChartTitle.
     */
    JSONArray chartTitle;
    /**
     * Holds ClientMainPage.currentEntityId for single-entity mode, filled in onViewCreated.
     */
    private ArrayList<Integer> currentEntityIds = new ArrayList();
    private String logTag = RiskChartFragment.class.getSimpleName();
    private String filterType = "";
    private String filterName = "";
    private String pendingFilter = "";
    /**
     * Filter type label sent in the request; it starts as Group and is replaced by the filter type
     * returned from FilterActivity.
     */
    private String filterLabel = "Group";
    /**
     * Two fixed decimals with US symbols, so the decimal separator is always a dot and
     * Double.valueOf can parse the result whatever the device locale is. For example 33.3333
     * formats as 33.33 and 37.5 as 37.50.
     */
    DecimalFormat percentFormat = new DecimalFormat("##.00", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * When false, handleError drops the toast for HTTP errors other than 401.
     */
    private boolean showErrors = true;
    /**
     * HTML date line from the last successful chart reply, used as the first chart label.
     */
    String generatedDate = "";
    /**
     * selectedYear is the year named in the title, pageYear is the year currently paged to, and
     * startYear is the newest page; the year buttons keep pageYear between startYear - 5 and
     * startYear.
     */
    int selectedYear = 0;
    int startYear = 0;
    int pageYear = 0;
    /**
     * These flags gate the first load. It runs once the fragment is both started and visible,
     * whichever of onStart and setUserVisibleHint comes last, and dataLoaded keeps it from
     * repeating.
     */
    private Boolean resumed;
    private Boolean userVisible;
    private Boolean dataLoaded;
    /**
     * Last chart update call built in ChartWebViewClient; the full-screen action hands it on, and
     * it stays empty until a page load has finished.
     */
    String chartUrl;
    EncryptionHelper responseCodec;
    /**
     * Assigned only in the constructor, so it reaches the chart page as an empty array in its
     * argument slot.
     */
    private JSONArray extraSeries;

    /**
     * Also assigned only here; it fills the last argument slot of the update call with an empty
     * array.
     */
    private JSONArray extraLabels;

    /**
     * The flags are boxed Booleans that the lifecycle methods unbox, so they must start non-null
     * here or onStart would throw.
     */
    public RiskChartFragment() {
        this.resumed = false;
        this.userVisible = false;
        this.dataLoaded = false;
        this.chartUrl = "";
        this.extraSeries = new JSONArray();
        this.extraLabels = new JSONArray();
    }

    /**
     * Order matters: loadChartData rebuilds requestParams for the year, and only then does
     * fetchChartData send it.
     */
    private void reloadAtYear(int year) {
        this.loadChartData(year);
        this.fetchChartData();
    }

    /**
     * Parses the stored zone list and collects the value under the tz_name key from each object.
     * Malformed JSON is logged and the names added before the failure are returned, so the result
     * can be empty or partial but is never null.
     */
    private List<String> loadTimeZones() {
        ArrayList zoneNames = new ArrayList();
        try {
            JSONArray zones = new JSONArray(ObsanexHelper.getTzList(this.getActivity()));
            if (zones.length() <= 0) return zoneNames;
            for (int i = 0; i < zones.length(); ++i) {
                zoneNames.add(zones.getJSONObject(i).getString(this.getResources().getString(R.string.tz_name)));
            }
            return zoneNames;
        } catch (JSONException jSONException) {
            jSONException.printStackTrace();
        }
        return zoneNames;
    }

    /**
     * Works as a full refresh: it drops any chosen filter and returns to the country view over all
     * visible countries, then requests the current year when online. Offline it only redraws from
     * the summary already stored in the database.
     */
    private void onShareClicked() {
        this.timeZoneInput.setText("");
        this.filterType = this.getResources().getString(R.string.filter_type_countries);
        this.filterLabel = "Group";
        // After this, countryIds and filterIds are the same list object.
        this.countryIds = this.getCountryIds();
        this.filterIds = this.countryIds;
        this.filterName = "";
        if (NetworkUtil.isConnected(this.getContext())) {
            resetToDefaultYear();
            this.fetchChartData();
            return;
        }
        this.updateChartVisibility();
    }

    /**
     * Only the static chart page is loaded here; the data arrives in
     * ChartWebViewClient.onPageFinished, so each call redraws the chart from the current fields.
     */
    private void loadChartPage() {
        this.chartView.loadUrl(this.getResources().getString(R.string.chart_html));
    }

    /**
     * Puts paging back on the current year, hiding the next button because no page lies past
     * startYear. It only builds requestParams; callers send the request themselves.
     */
    private void resetToDefaultYear() {
        int currentYear = ObsanexHelper.getInstance().getCurrentYear(this.getActivity());
        this.selectedYear = currentYear;
        this.pageYear = currentYear;
        this.startYear = currentYear;
        this.prevYearButton.setVisibility(View.VISIBLE);
        this.nextYearButton.setVisibility(View.GONE);
        this.loadChartData(this.startYear);
    }

    /**
     * Used when the stored summary has data; only this path offers the chart menu with its save
     * and full-screen actions.
     */
    private void showChartVisible() {
        this.buildChartTitle();
        this.timeZoneLabel.setVisibility(View.GONE);
        this.chartView.setVisibility(View.VISIBLE);
        this.chartMessageView.setVisibility(View.GONE);
        this.chartMenuButton.setVisibility(View.VISIBLE);
    }

    /**
     * Same as showChartVisible except that the chart menu stays hidden, so an empty chart cannot
     * be saved or opened full screen.
     */
    private void showChartHidden() {
        this.buildChartTitle();
        this.timeZoneLabel.setVisibility(View.GONE);
        this.chartView.setVisibility(View.VISIBLE);
        this.chartMessageView.setVisibility(View.GONE);
        this.chartMenuButton.setVisibility(View.GONE);
    }

    /**
     * The dialog is shown through runOnUiThread so callers need not be on the main thread; the
     * isShowing check skips posting when it is already up.
     */
    private void showProgress() {
        if (progressDialog.isShowing()) return;
        this.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                RiskChartFragment.progressDialog.show();
            }
        });
    }

    private void setButtonBackground(int drawable) {
        this.prevYearButton.setBackgroundResource(drawable);
        this.nextYearButton.setBackgroundResource(drawable);
    }

    /**
     * The year part is the domain year range saved by handleChartResponse when one exists, else
     * selectedYear. The country filter type gives Risk Chart of <group name> (year); any other
     * type gives Risk Chart of <type> <b><name></b> (year). Exceptions are logged and can leave
     * chartTitle empty or unchanged.
     */
    private void buildChartTitle() {
        try {
            String yearLabel;
            if (!ObsanexHelper.getInstance().getDomainYears(this.getActivity()).equalsIgnoreCase("")) {
                yearLabel = ObsanexHelper.getInstance().getDomainYears(this.getActivity());
            } else {
                yearLabel = "" + this.selectedYear;
            }
            this.chartTitle = new JSONArray();
            String title;
            if (!this.filterType.equals(this.getResources().getString(R.string.filter_type_countries))) {
                title = "Risk Chart of " + this.filterType + " <b>" + this.filterName + "</b> (" + yearLabel + ")";
            } else {
                title = "Risk Chart of " + ObsanexHelper.getGname(this.getActivity()) + " (" + yearLabel + ")";
            }
            this.chartTitle.put(title);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Runs the first load. dataLoaded is set even when offline, so later visibility changes only
     * redraw from the database instead of requesting again.
     */
    private void reloadOnResume() {
        this.timeZoneInput.setText("");
        if (NetworkUtil.isConnected(this.getContext())) {
            resetToDefaultYear();
            this.fetchChartData();
        } else {
            this.updateChartVisibility();
        }
        this.dataLoaded = true;
    }

    /**
     * Handles the error one second later on a Handler bound to the calling thread's looper. It is
     * skipped if the fragment has been detached by then, because handleError needs the activity
     * and resources.
     */
    private void handleErrorDelayed(final VolleyError requestError) {
        new Handler().postDelayed(() -> {
            if (RiskChartFragment.this.isAdded()) {
                RiskChartFragment.this.handleError(requestError);
            }
        }, 1000L);
    }

    /**
     * Volley success callback that only forwards the reply to handleChartResponse; the two
     * listeners below forward in the same way.
     */
    @SuppressLint(value = {"LongLogTag"})
    private Response.Listener<JsonRequest.ApiResponse> successListener() {
        return response -> RiskChartFragment.this.handleChartResponse(response);
    }

    private Response.ErrorListener errorListener() {
        return error -> RiskChartFragment.this.handleErrorDelayed(error);
    }

    @SuppressLint(value = {"LongLogTag"})
    private Response.Listener<JsonRequest.ApiResponse> timeZoneSuccessListener() {
        return response -> RiskChartFragment.this.handleTimeZoneResponse(response);
    }

    /**
     * Sorts the rows in place on the c_id key and folds them into one HTML string. The loop only
     * merges consecutive rows with the same country id, so it relies on this sort to keep each
     * country's rows together. A cId of 0 marks that no country has been read yet.
     */
    private void buildCountryLabels(ArrayList<HashMap<String, String>> countryDomainRows, String currentDate) {
        Collections.sort(countryDomainRows, new KeyComparator(this.getResources().getString(R.string.c_id)));
        int cId = 0;
        String domainList = "";
        for (HashMap<String, String> row : countryDomainRows) {
            if (cId == 0) {
                cId = Integer.parseInt(row.get(this.getResources().getString(R.string.c_id)));
                String label = this.getResources().getString(R.string.chart_label_country_domain);
                domainList = label + "<b>" + this.dbHelper.complianceRepository.getCountryNameById(this.dbHelper, cId) + "</b>";
                domainList = domainList + " - " + this.dbHelper.complianceRepository.getDomainNameById(this.dbHelper, Integer.parseInt(row.get(this.getResources().getString(R.string.d_id))));
                continue;
            }
            // Example: rows (1,10), (1,11), (2,20) first give the label, <b>name of 1</b> - name
            // of 10. Next a space is put in front and , name of 11 is added. Last comes | <b>name
            // of 2</b> - name of 20.
            if (cId == Integer.parseInt(row.get(this.getResources().getString(R.string.c_id)))) {
                domainList = " " + domainList + ", " + this.dbHelper.complianceRepository.getDomainNameById(this.dbHelper, Integer.parseInt(row.get(this.getResources().getString(R.string.d_id))));
                continue;
            }
            cId = Integer.parseInt(row.get(this.getResources().getString(R.string.c_id)));
            domainList = domainList + " | <b>" + this.dbHelper.complianceRepository.getCountryNameById(this.dbHelper, cId) + "</b>";
            domainList = domainList + " - " + this.dbHelper.complianceRepository.getDomainNameById(this.dbHelper, Integer.parseInt(row.get(this.getResources().getString(R.string.d_id))));
        }
        // An empty row list leaves the summary empty, so the labels become the date and an empty
        // string.
        this.chartLabels = new JSONArray();
        this.chartLabels.put(currentDate);
        this.chartLabels.put(domainList);
    }

    /**
     * Reached from the chart menu and after the storage permission is granted; the print dialog
     * receives the WebView itself.
     */
    private void saveChart() {
        ObsanexHelper.getInstance().showPrintDialog(this.getResources().getString(R.string.download_risk_chart), this.chartView, this.getActivity());
    }

    /**
     * Themes 0 to 3 set the year buttons, the filter button tint and the chart backgrounds; any
     * other value leaves the layout defaults. Theme 3 tints the filter button with its primary
     * dark color rather than an accent color.
     */
    private void applyTheme() {
        int theme = ObsanexHelper.getInstance().getAppTheme(this.getActivity());
        switch (theme) {
            case 0: {
                this.setButtonBackground(R.drawable.button_round_one);
                this.filterButton.setBackgroundTintList(ColorStateList.valueOf(this.getActivity().getResources().getColor(R.color.colorAccentThemeOne)));
                this.chartView.setBackgroundColor(this.getActivity().getResources().getColor(R.color.color_chart_theme_1));
                this.chartCard.setBackgroundColor(this.getActivity().getResources().getColor(R.color.color_chart_theme_1));
                break;
            }
            case 1: {
                this.setButtonBackground(R.drawable.button_round_two);
                this.filterButton.setBackgroundTintList(ColorStateList.valueOf(this.getActivity().getResources().getColor(R.color.colorAccentThemeTwo)));
                this.chartView.setBackgroundColor(this.getActivity().getResources().getColor(R.color.color_chart_theme_2));
                this.chartCard.setBackgroundColor(this.getActivity().getResources().getColor(R.color.color_chart_theme_2));
                break;
            }
            case 2: {
                this.setButtonBackground(R.drawable.button_round_three);
                this.filterButton.setBackgroundTintList(ColorStateList.valueOf(this.getActivity().getResources().getColor(R.color.colorAccentThemeThree)));
                this.chartView.setBackgroundColor(this.getActivity().getResources().getColor(R.color.color_chart_theme_3));
                this.chartCard.setBackgroundColor(this.getActivity().getResources().getColor(R.color.color_chart_theme_3));
                break;
            }
            case 3: {
                this.setButtonBackground(R.drawable.button_round_four);
                this.filterButton.setBackgroundTintList(ColorStateList.valueOf(this.getActivity().getResources().getColor(R.color.colorPrimaryDarkThemeFour)));
                this.chartView.setBackgroundColor(this.getActivity().getResources().getColor(R.color.color_chart_theme_4));
                this.chartCard.setBackgroundColor(this.getActivity().getResources().getColor(R.color.color_chart_theme_4));
            }
        }
    }

    /**
     * Multi-entity mode looks up countries for the page-wide entity list; otherwise it uses
     * currentEntityIds, which holds only the current entity.
     */
    private ArrayList<Integer> getCountryIds() {
        ArrayList visibleCountryIds = new ArrayList();
        if (ObsanexHelper.getInstance().isMultipleEntity(this.getActivity())) {
            visibleCountryIds = this.dbHelper.complianceRepository.getCountryIdsForLegalEntities(this.dbHelper, ClientMainPage.entityIds);
            return visibleCountryIds;
        }
        visibleCountryIds = this.dbHelper.complianceRepository.getCountryIdsForLegalEntities(this.dbHelper, this.currentEntityIds);
        return visibleCountryIds;
    }

    /**
     * Returns part as a percentage of total: percentOf(1, 3) is 33.333... and percentOf(3, 8) is
     * 37.5. Callers must keep total above zero, because a zero total gives an infinite or NaN
     * result instead of an exception.
     */
    private double percentOf(int part, int total) {
        return (double) Math.round(part * 100) / total;
    }

    /**
     * progressDialog is null until initViews runs; the catch turns a call made before that into a
     * logged no-op.
     */
    private void dismissProgress() {
        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (NullPointerException nullPointerException) {
            nullPointerException.printStackTrace();
        }
    }

    /**
     * Other methods rely on the views, responseCodec and progressDialog set up here, so
     * onViewCreated calls this first.
     */
    @SuppressLint(value = {"SetJavaScriptEnabled"})
    private void initViews(View view) {
        this.responseCodec = new EncryptionHelper(this.getActivity());
        this.chartView = view.findViewById(R.id.chart);
        this.chartMessageView = view.findViewById(R.id.chart_msg);
        this.filterButton = view.findViewById(R.id.filter);
        this.groupNameView = view.findViewById(R.id.groupName);
        this.chartMenuButton = view.findViewById(R.id.chart_menu);
        this.timeZoneLabel = view.findViewById(R.id.timeZoneView);
        this.chartCard = view.findViewById(R.id.cardView);
        // All three years start at the current year, so only the previous button is shown.
        this.selectedYear = ObsanexHelper.getInstance().getCurrentYear(this.getActivity());
        this.pageYear = this.selectedYear;
        this.startYear = this.selectedYear;
        this.prevYearButton = view.findViewById(R.id.preYear);
        this.nextYearButton = view.findViewById(R.id.nexYear);
        this.nextYearButton.setVisibility(View.GONE);
        // The country filter type is the default view, and it is shown once as the group label.
        this.filterType = this.getResources().getString(R.string.filter_type_countries);
        this.groupNameView.setText("" + this.filterType);
        this.applyTheme();
        this.filterButton.setOnClickListener(v -> this.openFilter(v));
        this.chartMenuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                new ChartMenuDialog(RiskChartFragment.this.getActivity()).show();
            }
        });
        this.setHasOptionsMenu(true);
        // Replaces the static dialog shared by all instances; it cannot be cancelled, so only
        // dismissProgress closes it.
        progressDialog = new ProgressDialog(this.getActivity());
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        // JavaScript is enabled because the chart page draws with script and ChartWebViewClient
        // runs the update call after each load. Content debugging is a static setting, so it
        // applies to every WebView in the app process.
        this.chartView.setWebChromeClient(new WebChromeClient());
        this.chartView.setWebViewClient(new ChartWebViewClient());
        this.chartView.getSettings().setJavaScriptEnabled(true);
        this.chartView.setLayerType(View.LAYER_TYPE_NONE, null);
        WebView.setWebContentsDebuggingEnabled(true);
        this.timeZoneInput = view.findViewById(R.id.timeZones);
        this.timeZoneInput.setFilters(new InputFilter[]{ObsanexHelper.nonPrintableFilter});
        this.chartMessages = new JSONArray();
        // The zone list is parsed once for this check and again for the adapter; with no zones,
        // the field gets no suggestions and no click handler. A threshold of 1 shows suggestions
        // after the first typed character.
        if (this.loadTimeZones().size() > 0) {
            StringArrayAdapter stringArrayAdapter = new StringArrayAdapter(this.getActivity(), R.layout.custom_search_items, this.loadTimeZones());
            this.timeZoneInput.setAdapter(stringArrayAdapter);
            this.timeZoneInput.setThreshold(1);
            this.timeZoneInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    ObsanexHelper.hideKeyboard(RiskChartFragment.this.getActivity());
                    // The zone name is read from the clicked row's text view rather than from the
                    // adapter.
                    TextView textView = view.findViewById(R.id.textView);
                    RiskChartFragment.this.fetchTimeZone(textView.getText().toString());
                }
            });
        }
        this.prevYearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // selectedYear follows pageYear so the title names the paged year.
                RiskChartFragment.this.pageYear = RiskChartFragment.this.pageYear - 1;
                RiskChartFragment.this.selectedYear = RiskChartFragment.this.pageYear;
                RiskChartFragment.this.onPrevYear(RiskChartFragment.this.pageYear);
            }
        });
        this.nextYearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                RiskChartFragment.this.pageYear = RiskChartFragment.this.pageYear + 1;
                RiskChartFragment.this.selectedYear = RiskChartFragment.this.pageYear;
                RiskChartFragment.this.onNextYear(RiskChartFragment.this.pageYear);
            }
        });
    }

    /**
     * Progress is dismissed first in every case. A missing network response, such as a Volley
     * timeout or no connection, gives the generic failure toast. A 401 clears app data, logs out
     * and finishes the activity. Any other status shows the same failure toast unless showErrors
     * is false.
     */
    private void handleError(VolleyError requestError) {
        this.dismissProgress();
        NetworkResponse networkResponse = requestError.networkResponse;
        Activity activity;
        String message;
        if (networkResponse == null) {
            activity = this.getActivity();
            message = this.getString(R.string.process_failed);
        } else {
            // Unlike the invalid-session reply in handleChartResponse, this path does not open the
            // login screen itself.
            if (networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                AppController.getInstance().clearAppData();
                ObsanexHelper.logout(this.getActivity());
                ToastUtil.show(this.getActivity(), this.getString(R.string.session_expired), Toast.LENGTH_SHORT, 3);
                this.getActivity().finish();
                return;
            }
            if (!this.showErrors) {
                this.showErrors = false;
                return;
            }
            activity = this.getActivity();
            message = this.getActivity().getString(R.string.process_failed);
        }
        ToastUtil.show(activity, message, Toast.LENGTH_LONG, 3);
    }

    /**
     * The body is decrypted into an array of status, then payload. The stored chart table is
     * cleared before the status is checked, so any reply that parses removes the previous summary,
     * even a failed one.
     */
    private void handleChartResponse(JsonRequest.ApiResponse apiResponse) {
        this.dismissProgress();
        String responseBody = apiResponse.body;
        try {
            this.filterName = "";
            JSONArray reply = new JSONArray(this.responseCodec.decryptWithDdKey(responseBody));
            DatabaseHelper databaseHelper = new DatabaseHelper(this.getActivity());
            databaseHelper.chartCleaner.clearComplianceAppChart(databaseHelper);
            String status = reply.getString(0);
            if (status.equals(this.getResources().getString(R.string.risk_chart_success))) {
                JSONObject payload = reply.getJSONObject(1);
                // Exposed counts come from the first object of one array, and risk counts from the
                // first object of the other.
                JSONArray exposedCounts = payload.getJSONArray(this.getResources().getString(R.string.risk_chart_data_dn));
                JSONArray riskCounts = payload.getJSONArray(this.getResources().getString(R.string.risk_chart_data_nu));
                // A null current date keeps the previous generatedDate and messages.
                if (!payload.isNull(this.getResources().getString(R.string.label_current_date))) {
                    this.generatedDate = "<b>Date & Time:  </b>" + payload.getString(this.getResources().getString(R.string.label_current_date)) + this.getResources().getString(R.string.utc);
                    this.chartMessages = new JSONArray();
                    String generatedOn = this.getResources().getString(R.string.generated_on) + payload.getString(this.getResources().getString(R.string.label_current_date)) + this.getResources().getString(R.string.utc);
                    this.timeZoneLabel.setText(this.getResources().getString(R.string.generated_on) + payload.getString(this.getResources().getString(R.string.label_current_date)) + this.getResources().getString(R.string.utc));
                    this.chartMessages.put(generatedOn);
                }
                int delayedCount = exposedCounts.getJSONObject(0).getInt(this.getResources().getString(R.string.delayed_compliance_count));
                int notCompliedCount = exposedCounts.getJSONObject(0).getInt(this.getResources().getString(R.string.not_complied_count));
                boolean hasNotApplicable = false;
                int notApplicableCount = 0;
                // The not-applicable count is optional; when present it sets the flag that lets
                // buildChartData draw the risk series at all.
                if (!riskCounts.getJSONObject(0).isNull(this.getResources().getString(R.string.not_applicable_count))) {
                    hasNotApplicable = true;
                    notApplicableCount = riskCounts.getJSONObject(0).getInt(this.getResources().getString(R.string.not_applicable_count));
                }
                int notOptedCount = riskCounts.getJSONObject(0).getInt(this.getResources().getString(R.string.not_opted_count));
                int unassignedCount = riskCounts.getJSONObject(0).getInt(this.getResources().getString(R.string.unassign_count));
                // Only the first year entry is read. A value with a dash is saved and becomes the
                // title's year label; any other value clears the saved text so the title falls
                // back to selectedYear.
                String yearText = "" + payload.getJSONArray(this.getResources().getString(R.string.years)).get(0);
                if (!yearText.contains("-")) {
                    ObsanexHelper.getInstance().saveDomainYears(this.getActivity(), "");
                } else {
                    ObsanexHelper.getInstance().saveDomainYears(this.getActivity(), yearText);
                }
                // Stored with id 0 as the only row, which updateChartVisibility then reads back.
                ComplianceAppChart complianceAppChart = new ComplianceAppChart(0, delayedCount, notCompliedCount, notOptedCount, unassignedCount, notApplicableCount, hasNotApplicable ? 1 : 0);
                databaseHelper.chartWriter.insertComplianceAppChart(databaseHelper, complianceAppChart);
                // LinkedHashSet compares the maps by content, so the duplicate rows added in
                // onViewCreated drop out while first-seen order is kept; the static list itself is
                // left as it was.
                LinkedHashSet<HashMap<String, String>> uniqueRowSet = new LinkedHashSet<HashMap<String, String>>();
                uniqueRowSet.addAll(countryDomainRows);
                ArrayList<HashMap<String, String>> uniqueRows = new ArrayList<HashMap<String, String>>(uniqueRowSet);
                this.buildCountryLabels(uniqueRows, this.generatedDate);
                this.updateChartVisibility();
                return;
            }
            // Statuses other than success and invalid session end here, leaving only the dismissed
            // progress.
            if (!status.equals(this.getResources().getString(R.string.invalid_session))) return;
            // An invalid session clears data, logs out and opens the login screen before finishing
            // the activity.
            AppController.getInstance().clearAppData();
            ObsanexHelper.logout(this.getActivity());
            ToastUtil.show(this.getActivity(), this.getString(R.string.session_expired), Toast.LENGTH_SHORT, 3);
            this.startActivity(new Intent(this.getActivity(), LoginActivity.class));
            this.getActivity().finish();
            return;
        } catch (JSONException jSONException) {
            jSONException.printStackTrace();
            return;
        } catch (NullPointerException nullPointerException) {
            nullPointerException.printStackTrace();
            return;
        }
    }

    /**
     * A success reply gives the time text, shown as the generated-on text followed by the chosen
     * zone in parentheses. The chart page is then reloaded so the update call carries the new
     * message; the chart data is not requested again. Any other status shows a no-records toast.
     */
    private void handleTimeZoneResponse(JsonRequest.ApiResponse apiResponse) {
        this.dismissProgress();
        String responseBody = apiResponse.body;
        try {
            JSONArray reply = new JSONArray(this.responseCodec.decryptWithDdKey(responseBody));
            String status = reply.getString(0);
            if (status.equals(this.getResources().getString(R.string.timezone_success))) {
                JSONObject payload = reply.getJSONObject(1);
                this.timeZoneName = payload.getString(this.getResources().getString(R.string.tz_name));
                this.generatedOnText = this.getResources().getString(R.string.generated_on) + this.timeZoneName + "(" + this.selectedTimeZone + ")";
                this.timeZoneLabel.setText(this.getResources().getString(R.string.generated_on) + this.timeZoneName + "(" + this.selectedTimeZone + ")");
                this.chartMessages = new JSONArray();
                this.chartMessages.put(this.generatedOnText);
                this.loadChartPage();
                return;
            }
            ToastUtil.show(this.getActivity(), this.getResources().getString(R.string.no_records_found), Toast.LENGTH_LONG, 3);
        } catch (JSONException jSONException) {
            jSONException.printStackTrace();
        }
    }

    /**
     * Paging is reset to the current year before FilterActivity opens; the request code is
     * ComplianceState.maxRetries, which onActivityResult checks for.
     */
    private void openFilter(View view) {
        this.selectedYear = ObsanexHelper.getInstance().getCurrentYear(this.getActivity());
        this.pageYear = this.selectedYear;
        this.startYear = this.selectedYear;
        this.prevYearButton.setVisibility(View.VISIBLE);
        this.nextYearButton.setVisibility(View.GONE);
        AnalyticsTracker.getInstance().trackClick(this.filterButton);
        Intent intent = new Intent(this.getActivity(), FilterActivity.class);
        ComplianceState.attempt = 4;
        this.startActivityForResult(intent, ComplianceState.maxRetries);
    }

    /**
     * Multi-entity mode sends the page-wide entity list, otherwise only the current entity; the
     * other arguments are the same. Nothing is sent from here.
     */
    private void loadChartData(int year) {
        if (ObsanexHelper.getInstance().isMultipleEntity(this.getActivity())) {
            this.requestParams = this.filterHelper.buildApplicabilityStatusChartRequest(ClientMainPage.currentActivity, this.filterLabel, ClientMainPage.entityIds, countryIds, domainIds, filterIds, "", "", countryDomainRows, year, dbHelper, responseCodec);
            return;
        }
        this.requestParams = this.filterHelper.buildApplicabilityStatusChartRequest(ClientMainPage.currentActivity, this.filterLabel, this.currentEntityIds, countryIds, domainIds, filterIds, "", "", countryDomainRows, year, dbHelper, responseCodec);
    }

    /**
     * Called after the next button has already raised pageYear. Reaching startYear reloads and
     * hides the next button. A year below startYear - 4 is ignored, but from the lowest page,
     * startYear - 5, one press gives startYear - 4, which still reloads and shows the previous
     * button.
     */
    private void onNextYear(int yearPage) {
        if (yearPage == this.startYear) {
            this.reloadAtYear(yearPage);
            this.nextYearButton.setVisibility(View.GONE);
            return;
        }
        if (yearPage < this.startYear - 4) return;
        this.reloadAtYear(yearPage);
        this.prevYearButton.setVisibility(View.VISIBLE);
    }

    /**
     * Called after pageYear has been lowered, and it always reloads. At startYear - 5 the previous
     * button is hidden, so paging covers six years; on any other page the next button is shown.
     */
    private void onPrevYear(int yearPage) {
        int firstYearPage = this.startYear - 5;
        this.reloadAtYear(yearPage);
        if (yearPage == firstYearPage) {
            this.prevYearButton.setVisibility(View.GONE);
            return;
        }
        this.nextYearButton.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the stored summaries. Exactly one row with any non-empty count loads the chart with
     * its menu. No rows, or a row whose counts are all empty, loads it without the menu. More than
     * one row reloads nothing.
     */
    public void updateChartVisibility() {
        boolean noNotApplicable;
        this.riskSummaries = this.dbHelper.complianceRepository.getComplianceAppCharts(this.dbHelper);
        if (this.riskSummaries.size() > 0) {
            if (this.riskSummaries.size() != 1) return;
            int delayedCount = this.riskSummaries.get(0).getDelayedComplianceCount();
            int notCompliedCount = this.riskSummaries.get(0).getNotCompliedCount();
            int notApplicableCount = this.riskSummaries.get(0).getNotApplicableCount();
            int notOptedCount = this.riskSummaries.get(0).getNotOptedCount();
            int unassignedCount = this.riskSummaries.get(0).getUnAssignedCount();
            int notApplicableFlag = this.riskSummaries.get(0).getIsNotApplicable();
            boolean noDelayed = delayedCount == 0;
            boolean noNotComplied = notCompliedCount == 0;
            boolean noNotOpted = notOptedCount == 0;
            boolean noUnassigned = unassignedCount == 0;
            // The not-applicable part counts as empty only when its flag is 1 and its count is 0,
            // so a row with flag 0 always takes the visible branch.
            noNotApplicable = notApplicableFlag == 1 && notApplicableCount == 0;
            if (!noDelayed || !noNotComplied || !noNotOpted || !noUnassigned || !noNotApplicable) {
                this.loadChartPage();
                this.showChartVisible();
                return;
            }
        }
        this.loadChartPage();
        this.showChartHidden();
    }

    /**
     * The share item triggers a full refresh, and every item still goes on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.menu_item_share) {
            this.onShareClicked();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.menu_item_share).setVisible(true);
    }

    /**
     * Clears DashboardFragment.sFlag on every call. When the fragment is started and visible, the
     * first time loads from the server and later times only redraw from the database.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.userVisible = isVisibleToUser;
        DashboardFragment.sFlag = false;
        if (this.resumed.booleanValue() && this.userVisible.booleanValue()) {
            if (!this.dataLoaded.booleanValue()) {
                this.reloadOnResume();
            } else {
                this.updateChartVisibility();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.saveChart();
        } else {
            Activity activity;
            String message;
            int type;
            // On API 23 and up, a denial with no rationale to show means further prompts are
            // turned off, so a different message and toast type are used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions.length > 0 && !this.shouldShowRequestPermissionRationale(permissions[0])) {
                activity = this.getActivity();
                message = this.getResources().getString(R.string.permanantly_disabled_storage_permission);
                type = 4;
            } else {
                activity = this.getActivity();
                message = this.getResources().getString(R.string.permission_denied);
                type = 3;
            }
            ToastUtil.show(activity, message, Toast.LENGTH_SHORT, type);
        }
    }

    /**
     * Loads only if the fragment is visible, has not loaded yet, and DashboardFragment.sFlag is
     * not set; onActivityResult sets that flag on return from the filter.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.resumed = true;
        if (this.userVisible.booleanValue() && this.resumed.booleanValue() && !DashboardFragment.sFlag.booleanValue() && !this.dataLoaded.booleanValue()) {
            this.reloadOnResume();
        }
    }

    @Override
    @SuppressLint(value = {"SetJavaScriptEnabled"})
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews runs first; the database lookups below then fill the id lists that
        // loadChartData sends.
        this.initViews(view);
        this.dbHelper = DatabaseHelper.getInstance(this.getActivity());
        this.settingsStore = DatabaseCleaner.getInstance();
        this.riskRepository = ComplianceRepository.getInstance();
        this.filterHelper = RequestFactory.getInstance();
        // currentEntityIds holds the current entity once, however often the view is recreated.
        if (!this.currentEntityIds.contains(ClientMainPage.currentEntityId)) {
            this.currentEntityIds.add(ClientMainPage.currentEntityId);
        }
        // Multi-entity mode takes all domains and the countries of every entity; single-entity
        // mode takes the domains and countries of the first entry of currentEntityIds.
        if (ObsanexHelper.getInstance().isMultipleEntity(this.getActivity())) {
            this.domainIds = this.dbHelper.complianceRepository.getDomainIds(this.dbHelper);
            this.countryIds = this.getCountryIds();
        } else {
            this.domainIds = this.dbHelper.complianceRepository.getDomainIdsByLegalEntity(this.dbHelper, this.currentEntityIds.get(0));
            this.countryIds = this.dbHelper.complianceRepository.getCountryIdsByLegalEntity(this.dbHelper, this.currentEntityIds.get(0));
        }
        // filterIds starts as the same list object as countryIds.
        this.filterIds = this.countryIds;
        if (this.countryIds.size() > 0) {
            try {
                // A fresh static list is created so that rows from an earlier view do not pile up.
                // Example: country 1 with domains 10 and 11, and domainIds [10], gives one row
                // with c_id 1 and d_id 10.
                countryDomainRows = new ArrayList();
                for (int j = 0; j < this.countryIds.size(); ++j) {
                    ArrayList<CountryDomain> domains = this.dbHelper.complianceRepository.getDomainsByCountry(this.dbHelper, this.countryIds.get(j));
                    if (domains.size() <= 0) continue;
                    for (int k = 0; k < domains.size(); ++k) {
                        HashMap<String, String> rowData = new HashMap<String, String>();
                        // Only domains also present in domainIds produce a row. A duplicate id
                        // adds the same map twice; the deduplication in later steps removes it.
                        for (int i : this.domainIds) {
                            if (domains.get(k).getDomainId() != i) continue;
                            rowData.put(this.getResources().getString(R.string.c_id), "" + domains.get(k).getCountryId());
                            rowData.put(this.getResources().getString(R.string.d_id), "" + domains.get(k).getDomainId());
                            countryDomainRows.add(rowData);
                        }
                    }
                }
            } catch (IndexOutOfBoundsException indexOutOfBoundsException) {
                // An index failure is logged and keeps the rows built so far.
                indexOutOfBoundsException.printStackTrace();
            }
        }
    }

    /**
     * Sends requestParams, which must already be built, as an encrypted POST to the dashboard path
     * on the client host. The reply goes to handleChartResponse, and errors reach handleError
     * after a one-second delay.
     */
    public void fetchChartData() {
        this.showProgress();
        final String callerName = ObsanexHelper.getInstance().getFormUrl(this.getActivity(), 34);
        final String requestBody = this.responseCodec.encryptWithEeKey(this.requestParams.toString());
        JsonRequest apiRequest = new JsonRequest(Request.Method.POST, NativeUtility.getClientHost() + this.getString(R.string.client_dashboard), this.successListener(), this.errorListener()) {

            @Override
            public byte[] getBody() {
                byte[] body = null;
                try {
                    // getBytes without a charset uses the platform default, which is UTF-8 on
                    // Android and matches the declared content type; a null body sends nothing.
                    body = requestBody == null ? null : requestBody.getBytes();
                } catch (Exception exception) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
                return body;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public Map<String, String> getHeaders() {
                // Each request carries a user agent and a caller name taken from
                // ObsanexHelper.getFormUrl.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put(RiskChartFragment.this.getResources().getString(R.string.user_agent), RiskChartFragment.this.getResources().getString(R.string.obsanex_android));
                headers.put(RiskChartFragment.this.getResources().getString(R.string.caller_name), callerName);
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(apiRequest);
    }

    public void fetchTimeZone(String timeZone) {
        // Stored before sending because handleTimeZoneResponse builds its label from it. The
        // request goes to the master filters path and shares the chart request's error path.
        this.selectedTimeZone = timeZone;
        this.showProgress();
        final String callerName = ObsanexHelper.getInstance().getFormUrl(this.getActivity(), 0);
        final String finalJson = this.responseCodec.encryptWithEeKey(RequestFactory.getInstance().buildDateTimeByZoneRequest(this.getActivity(), timeZone).toString());
        JsonRequest apiRequest = new JsonRequest(Request.Method.POST, NativeUtility.getClientHost() + this.getString(R.string.client_master_filters), this.timeZoneSuccessListener(), this.errorListener()) {

            @Override
            public byte[] getBody() {
                byte[] body = null;
                try {
                    body = finalJson == null ? null : finalJson.getBytes();
                } catch (Exception exception) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", finalJson, "utf-8");
                    return null;
                }
                return body;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put(RiskChartFragment.this.getResources().getString(R.string.user_agent), RiskChartFragment.this.getResources().getString(R.string.obsanex_android));
                headers.put(RiskChartFragment.this.getResources().getString(R.string.caller_name), callerName);
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(apiRequest);
    }

    // Builds the exposed and risk series handed to the chart page's update script.
    public JSONArray buildChartData() {
        JSONArray chartData = new JSONArray();
        JSONArray exposedPoints = new JSONArray();
        JSONArray riskPoints = new JSONArray();
        JSONObject notOptedPoint = new JSONObject();
        JSONObject delayedPoint = new JSONObject();
        JSONObject notApplicablePoint = new JSONObject();
        JSONObject notCompliedPoint = new JSONObject();
        JSONObject unassignedPoint = new JSONObject();
        JSONArray exposedColors = new JSONArray();
        JSONArray riskCodes = new JSONArray();
        // The totals stay zero if the first summary cannot be read; the exception is logged and
        // empty series are returned.
        int exposedTotal = 0;
        int riskTotal = 0;
        try {
            int delayedCount = this.riskSummaries.get(0).getDelayedComplianceCount();
            int notCompliedCount = this.riskSummaries.get(0).getNotCompliedCount();
            int notApplicableCount = this.riskSummaries.get(0).getNotApplicableCount();
            int notOptedCount = this.riskSummaries.get(0).getNotOptedCount();
            int unassignedCount = this.riskSummaries.get(0).getUnAssignedCount();
            int notApplicableFlag = this.riskSummaries.get(0).getIsNotApplicable();
            // Exposed covers delayed and not complied; risk covers not opted, unassigned and not
            // applicable. Each slice is added only for a positive count, so a zero count leaves no
            // slice and no color.
            exposedTotal = delayedCount + notCompliedCount;
            riskTotal = notOptedCount + unassignedCount + notApplicableCount;
            if (delayedCount > 0) {
                // Each exposed share is 100 minus the other share, so the two add up to 100.
                // Example: delayed 1 and not complied 2 give a total of 3. Here 100 - 66.67 gives
                // 33.33, and below 100 - 33.333 formats to 66.67.
                double delayedPercent = Double.valueOf(this.percentFormat.format(100.0 - Double.parseDouble(this.percentFormat.format(this.percentOf(notCompliedCount, exposedTotal)))));
                delayedPoint.put(this.getResources().getString(R.string.name_custom_label), this.getResources().getString(R.string.delayed_compliance_label));
                delayedPoint.put(this.getResources().getString(R.string.drilldown_custom_label), this.getResources().getString(R.string.delayed_compliance_label));
                delayedPoint.put(this.getResources().getString(R.string.y_chart), delayedCount);
                delayedPoint.put(this.getResources().getString(R.string.percent_chart), delayedPercent);
                delayedPoint.put(this.getResources().getString(R.string.visible_chart_option), true);
                delayedPoint.put("total", exposedTotal);
                exposedPoints.put(delayedPoint);
                exposedColors.put(this.getResources().getString(R.string.color_delayed_exposed));
            }
            if (notCompliedCount > 0) {
                double notCompliedPercent = Double.valueOf(this.percentFormat.format(100.0 - Double.parseDouble(String.valueOf(this.percentOf(delayedCount, exposedTotal)))));
                notCompliedPoint.put(this.getResources().getString(R.string.name_custom_label), this.getResources().getString(R.string.not_complied_label));
                notCompliedPoint.put(this.getResources().getString(R.string.drilldown_custom_label), this.getResources().getString(R.string.not_complied_label));
                notCompliedPoint.put(this.getResources().getString(R.string.y_chart), notCompliedCount);
                notCompliedPoint.put(this.getResources().getString(R.string.percent_chart), notCompliedPercent);
                notCompliedPoint.put(this.getResources().getString(R.string.visible_chart_option), true);
                notCompliedPoint.put("total", exposedTotal);
                exposedPoints.put(notCompliedPoint);
                exposedColors.put(this.getResources().getString(R.string.color_not_complied_exposed));
            }
            // The risk series is built only when the not-applicable flag is 1; otherwise
            // riskPoints stays empty while riskTotal still holds the sum.
            if (notApplicableFlag == 1) {
                if (notOptedCount > 0) {
                    // Each risk share is 100 minus the other two. Example: not opted 1, unassigned
                    // 1 and not applicable 2 give a total of 4, and 100 - 50 - 25 = 25.00 for not
                    // opted.
                    double notOptedPercent = Double.valueOf(this.percentFormat.format(100.0 - Double.parseDouble(String.valueOf(this.percentOf(notApplicableCount, riskTotal))) - Double.parseDouble(String.valueOf(this.percentOf(unassignedCount, riskTotal)))));
                    notOptedPoint.put(this.getResources().getString(R.string.name_custom_label), this.getResources().getString(R.string.not_opted_risk));
                    notOptedPoint.put(this.getResources().getString(R.string.drilldown_custom_label), this.getResources().getString(R.string.not_opted_risk));
                    notOptedPoint.put(this.getResources().getString(R.string.y_chart), notOptedCount);
                    notOptedPoint.put(this.getResources().getString(R.string.percent_chart), notOptedPercent);
                    notOptedPoint.put("total", riskTotal);
                    notOptedPoint.put(this.getResources().getString(R.string.visible_chart_option), true);
                    riskPoints.put(notOptedPoint);
                    riskCodes.put(this.getResources().getString(R.string.chart_code_notopted_risk));
                }
                if (unassignedCount > 0) {
                    double unassignedPercent = Double.valueOf(this.percentFormat.format(100.0 - Double.parseDouble(String.valueOf(this.percentOf(notApplicableCount, riskTotal))) - Double.parseDouble(String.valueOf(this.percentOf(notOptedCount, riskTotal)))));
                    unassignedPoint.put(this.getResources().getString(R.string.name_custom_label), this.getResources().getString(R.string.unassigned_risk));
                    unassignedPoint.put(this.getResources().getString(R.string.drilldown_custom_label), this.getResources().getString(R.string.unassigned_risk));
                    unassignedPoint.put(this.getResources().getString(R.string.y_chart), unassignedCount);
                    unassignedPoint.put(this.getResources().getString(R.string.percent_chart), unassignedPercent);
                    unassignedPoint.put(this.getResources().getString(R.string.visible_chart_option), true);
                    unassignedPoint.put("total", riskTotal);
                    riskPoints.put(unassignedPoint);
                    riskCodes.put(this.getResources().getString(R.string.chart_code_unassigned_risk));
                }
                if (notApplicableCount > 0) {
                    double notApplicablePercent = Double.valueOf(this.percentFormat.format(100.0 - Double.parseDouble(String.valueOf(this.percentOf(notOptedCount, riskTotal))) - Double.parseDouble(String.valueOf(this.percentOf(unassignedCount, riskTotal)))));
                    notApplicablePoint.put(this.getResources().getString(R.string.name_custom_label), this.getResources().getString(R.string.not_applicable_risk));
                    notApplicablePoint.put(this.getResources().getString(R.string.drilldown_custom_label), this.getResources().getString(R.string.not_applicable_risk));
                    notApplicablePoint.put(this.getResources().getString(R.string.y_chart), notApplicableCount);
                    notApplicablePoint.put(this.getResources().getString(R.string.percent_chart), notApplicablePercent);
                    notApplicablePoint.put(this.getResources().getString(R.string.visible_chart_option), true);
                    notApplicablePoint.put("total", riskTotal);
                    riskPoints.put(notApplicablePoint);
                    riskCodes.put(this.getResources().getString(R.string.chart_code_not_applicable_risk));
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Slot order of the array passed to the update call: exposed points, title text, exposed
        // total, exposed colors, risk points, risk total and risk codes.
        chartData.put(exposedPoints);
        chartData.put(this.getResources().getString(R.string.risk_chart_title));
        chartData.put(exposedTotal);
        chartData.put(exposedColors);
        chartData.put(riskPoints);
        chartData.put(riskTotal);
        chartData.put(riskCodes);
        return chartData;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ComplianceState.maxRetries && data != null) {
            // Setting the shared flag keeps onStart's initial load from running on return from the
            // filter.
            DashboardFragment.sFlag = true;
            // filterType and filterLabel come from the same extra; a Group type is mapped to the
            // country type so that buildChartTitle uses the group-name form.
            this.filterType = data.getStringExtra(this.getResources().getString(R.string.label_filter_type));
            this.filterLabel = data.getStringExtra(this.getResources().getString(R.string.label_filter_type));
            this.filterName = data.getStringExtra(this.getResources().getString(R.string.lable_FilterName));
            if (this.filterType.equals(this.getResources().getString(R.string.label_type_Group))) {
                this.filterType = this.getResources().getString(R.string.filter_type_countries);
            }
            // The filter's own ids replace filterIds, which ends its sharing with countryIds.
            this.filterIds = data.getIntegerArrayListExtra("selected_filter_ids");
            ArrayList<HashMap<String, String>> selectedRows = (ArrayList<HashMap<String, String>>) data.getSerializableExtra(this.getResources().getString(R.string.label_countryDomains));
            // Duplicate rows are removed by map content, as in handleChartResponse.
            LinkedHashSet<HashMap<String, String>> uniqueRowSet = new LinkedHashSet<HashMap<String, String>>();
            uniqueRowSet.addAll(selectedRows);
            ArrayList<HashMap<String, String>> uniqueRows = new ArrayList<HashMap<String, String>>(uniqueRowSet);
            String currentDate = data.getExtras().getString(this.getResources().getString(R.string.label_current_date));
            // The old static list object is emptied before the field is pointed at the new rows.
            countryDomainRows.clear();
            countryDomainRows = uniqueRows;
            this.buildCountryLabels(uniqueRows, currentDate);
            // No request is sent here; the chart is redrawn from whatever summary the database
            // holds.
            this.updateChartVisibility();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the options menu before the view exists; initViews repeats the call.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the menu resource; onPrepareOptionsMenu then makes the share item visible.
        inflater.inflate(R.menu.ic_refresh, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it; the views are wired later in onViewCreated.
        return inflater.inflate(R.layout.chart_risk, container, false);
    }

    /**
     * Runs the chart update call after each load of the chart page.
     */
    class ChartWebViewClient
    extends WebViewClient {
        ChartWebViewClient() {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Skipped when the fragment is detached, because building the call needs its
            // resources.
            if (RiskChartFragment.this.isAdded()) {
                try {
                    // The call is the update prefix, then six arguments, then a closing
                    // parenthesis. The arguments are chart data, title, extra series, labels,
                    // messages and extra labels. A field still null becomes the text null. The
                    // result is kept in chartUrl for the full-screen action.
                    RiskChartFragment.this.chartUrl = RiskChartFragment.this.getResources().getString(R.string.update_risk_chart) + RiskChartFragment.this.buildChartData() + "," + RiskChartFragment.this.chartTitle + "," + String.valueOf(RiskChartFragment.this.extraSeries) + "," + RiskChartFragment.this.chartLabels + "," + String.valueOf(RiskChartFragment.this.chartMessages) + "," + String.valueOf(RiskChartFragment.this.extraLabels) + " )";
                    view.loadUrl(RiskChartFragment.this.chartUrl);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * Small menu offering to save the current chart or open it full screen.
     */
    public class ChartMenuDialog
    extends Dialog {
        public Activity activity;

        public ChartMenuDialog(Activity activity) {
            super(activity);
            this.activity = activity;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // FEATURE_NO_TITLE must be requested before setContentView.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.setContentView(R.layout.popup_layout);
            View saveChart = findViewById(R.id.saveChart);
            View fullScreen = findViewById(R.id.chart_fullscreen);
            saveChart.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    RiskChartFragment.this.saveChart();
                    ChartMenuDialog.this.dismiss();
                }
            });
            fullScreen.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(RiskChartFragment.this.getActivity(), ChartFullScreenActivity.class);
                    // The stored update call goes to ChartFullScreenActivity with every mfalse
                    // text in it replaced by true, along with the chart type label; an empty
                    // chartUrl passes an empty string.
                    intent.putExtra("jsUrl", RiskChartFragment.this.chartUrl.replace("mfalse", "true"));
                    intent.putExtra("chartType", RiskChartFragment.this.getResources().getString(R.string.download_risk_chart));
                    RiskChartFragment.this.startActivity(intent);
                    ChartMenuDialog.this.dismiss();
                }
            });
        }
    }
}
