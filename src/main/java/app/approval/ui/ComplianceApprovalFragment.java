/*
 * Shows compliance tasks awaiting approval or recall, fetching them page by page from a server,
 * storing them in SQLite and drawing the list from the database. fetchApprovalList picks one of
 * three encrypted requests from the host activity's mode flags, and sendApprovalRequest posts it
 * with Volley. ResponseParseTask then decrypts and parses the reply off the UI thread, either
 * writing task rows and paging the list or keeping filter data and building the filter adapters.
 * In the recall modes the first request loads filter options (frequencies, domains, units,
 * assignees, acts). Domain, unit and act/assignee choices then cascade through text watchers and
 * select methods that narrow the next choices. filterCount is both the paging offset and the
 * signal to clear stored rows before a first page.
 */
package app.approval.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.aparajitha.obsanex.R;
import com.obsanex.activities.ClientMainPage;
import com.obsanex.activities.complianceapproval.InnerComplianceApproval;
import com.obsanex.controllers.AppController;
import com.obsanex.services.NativeUtility;
import com.obsanex.widgets.wave.WaveSwipeRefreshLayout;

import app.data.ComplianceRepository;
import app.data.DatabaseCleaner;
import app.data.DatabaseHelper;
import app.data.DatabaseWriter;
import app.data.EncryptionHelper;
import app.data.NetworkUtil;
import entities.DomainItem;
import compliance.ComplianceApp;
import filters.AssigneeItem;
import filters.UnitDetail;
import items.ComplianceFiterItem;
import items.FrequencyItem;
import app.lists.StringArrayAdapter;
import toast.ToastUtil;
import network.JsonRequest;
import app.request.ComplianceState;
import app.request.ObsanexHelper;
import app.request.JsonUtils;
import app.request.RequestFactory;
import analytics.AnalyticsTracker;
import app.ui.ComplianceListAdapter;
import app.ui.FrequencyAdapter;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is the refresh listener for its WaveSwipeRefreshLayout; its own TextWatcher methods
 * are empty, and the filter fields get separate anonymous watchers in bindViews.
 */
public class ComplianceApprovalFragment extends Fragment implements WaveSwipeRefreshLayout.OnRefreshListener, TextWatcher {

    /**
     * Tag for the request log in sendApprovalRequest; the other log calls in the class use literal
     * tags.
     */
    private String logTag = ComplianceApprovalFragment.class.getSimpleName();
    private AutoCompleteTextView assigneeNameInput, domainNameInput, unitNameInput;
    /**
     * Static, so the view from the most recently bound instance is held at class level, like
     * listView, complianceAdapter and complianceList; loadComplianceList toggles this message
     * against the list.
     */
    public static TextView emptyMessageView;
    private TextView recallMonthLabel, domainLabel, assigneeLabel, recallMonthView;
    private LinearLayout footerView, layoutDueMonth;
    private Button showMoreBtn, showFilterBtn;
    Toolbar toolbar;
    /**
     * Total number of tasks the server reports for the current query ("total_count" or "count");
     * updatePagination compares it with filterCount to decide whether the show-more button stays
     * visible.
     */
    private int totalItems = 0;
    /**
     * Filter ids sent with the recall list request; frequency 0 is the "All" entry that the filter
     * parser puts first. domainId is set by selectDomain and scopes which units, assignees and
     * acts are offered.
     */
    private int frequencyId = 0, domainId = 0;
    private SearchView searchView;
    private RequestFactory serviceCaller;
    private ComplianceRepository appSettings;
    private DatabaseHelper dbHandler;
    /**
     * Rebuilt by loadComplianceList whenever rows exist; the search box filters through it.
     */
    public static ComplianceListAdapter complianceAdapter;
    /**
     * True until the Show button is first tapped; while it is true, fetchApprovalList in either
     * recall mode asks for filter data instead of a task list.
     */
    private boolean fistLoad = true;
    private DatabaseWriter dbWriter;
    private ProgressDialog progress;
    private DatabaseCleaner dbCleaner;
    private WaveSwipeRefreshLayout swipeRefreshLayout;
    public static ListView listView;
    private RelativeLayout filterLayout;
    private ImageView filterIcon, searchDomainIcon, searchUnitIcon, searchActIcon;
    private List<String> assigneeNamesList = new ArrayList<>(), unitNameList = new ArrayList<>(), domainNameList = new ArrayList<>();
    /**
     * requestObject holds the body built by fetchApprovalList and read later by
     * sendApprovalRequest, so the two must run in that order. unitJsonArray keeps the raw
     * "user_units" array from the filter reply, each entry carrying a "d_ids" array of the domains
     * it belongs to.
     */
    private JSONArray requestObject, unitJsonArray = new JSONArray();
    /**
     * Raw "assignee_name_list" from the filter reply, filtered by domain_id and unit_id when
     * assignees are offered in approve-recall mode.
     */
    private JSONArray assigneeJsonArray = new JSONArray();
    /**
     * Rows read back from the database; openApprovalDetail indexes into it by the tapped position.
     */
    public static List<ComplianceFiterItem> complianceList;
    private Spinner frequencySpinner;
    /**
     * currentDate is the server date from the filter reply, which parseCurrentDate splits into
     * filterMonth and filterYear to seed the date dialog defaults and the year range.
     * validateFilters replaces actName, a request parameter, with "Task Recall" in recall mode.
     */
    private String currentDate = "", filterMonth = "", actName = "Task Approver Recall";
    // filterCount is the number of tasks loaded so far and is sent as the paging offset
    private int filterYear = 0, filterCount = 0, reponseType = 0, unitId = 0, assigneeId = 0, actId = 0;
    /**
     * The order of frequencyItemList matches the frequency spinner positions, so validateFilters
     * can map a selected position straight to an id.
     */
    private ArrayList<FrequencyItem> frequencyItemList = new ArrayList<>();
    private ArrayList<DomainItem> domainItemList = new ArrayList<>();
    private ArrayList<UnitDetail> unitItemList = new ArrayList<>();
    private ArrayList<AssigneeItem> assigneeItemList = new ArrayList<>();
    /**
     * Raw "act_list" from the filter reply; each entry has unit_id, domain_id, statutory_mapping
     * (the name shown) and parent_id.
     */
    private JSONArray actIdJsonArray = new JSONArray();
    /**
     * Maps an act name to its parent_id so selectActName can turn a chosen name into actId. It is
     * filled with the act lists and reset by loadUnitsForDomain; when names repeat, the last
     * parent_id put wins.
     */
    private Hashtable<String, Integer> actParentIds = new Hashtable<String, Integer>();
    /**
     * Month names and year values for the date dialog, built only in recall mode by
     * setupFilterAdapters; the month field's click handler does nothing while either list is
     * empty.
     */
    private List<String> recallMonthYearList = new ArrayList<>();
    private List<Integer> yearList = new ArrayList<>();
    /**
     * recallMonth is the "<month name>-<year>" text that validateFilters copies from
     * recallMonthView; selectedActName is the last act chosen in recall mode.
     */
    private String recallMonth = "", selectedActName = "";
    /**
     * Spinner positions from the last confirmed date dialog, kept on the fragment so a new dialog
     * can restore them when the month field already has text.
     */
    private int monthValue = 0, yearValue = 0;
    /**
     * Becomes true the first time the domain field is emptied and never goes back;
     * checkDomainSelected and the assignee watcher use it to decide whether to warn.
     */
    boolean isDomianSelected = false;
    /**
     * Value put in the caller-name header of every request; fetchApprovalList sets it from
     * getFormUrl, with 46 for the recall requests and 9 for the approval list.
     */
    String givenUsername = "";
    /**
     * Two counts passed to the approval list request and zeroed right before each such request;
     * the first two "start counts" items of a reply are copied back into it.
     */
    private int[] approvalCount = new int[2];
    /**
     * Encrypts request bodies and decrypts replies; bindViews creates it first because every
     * request builder takes it.
     */
    EncryptionHelper cipher;

    /**
     * The Volley success callback only forwards to onResponseReceived, which starts background
     * parsing.
     */
    @SuppressLint({"LongLogTag", "StaticFieldLeak"})
    private Response.Listener<JsonRequest.ApiResponse> createSuccessListener() {
        return response -> onResponseReceived(response);
    }

    /**
     * The error callback forwards to onErrorReceived, which ends in retryLoad.
     */
    private Response.ErrorListener createErrorListener() {
        return error -> onErrorReceived(error);
    }

    /**
     * Hides the progress dialog and swipe indicator at once, then shows the error a second later.
     * The check skips this if the fragment has been detached meanwhile, so getActivity() is not
     * used without a host.
     */
    private void retryLoad(VolleyError error) {
        dismissProgress();
        stopRefreshing();
        Handler handler = new Handler();
        handler.postDelayed(() -> { if (isAdded()) showRequestError(error); }, 1000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    // Fetches first set of approval tasks
    private void fetchApprovalList(boolean fromScratch) {
        // A nonzero one-time entity id wins; otherwise the stored legal entity id is used.
        int entityId;
        if (ObsanexHelper.getInstance().getOnetimeEntityId(getActivity()) != 0) {
            entityId = ObsanexHelper.getInstance().getOnetimeEntityId(getActivity());
            Log.d("Entity ID 1", "" + entityId);

        } else {
            entityId = ObsanexHelper.getInstance().getLegalEntityId(getActivity());
            Log.d("Entity ID 2", "" + entityId);
        }

        // Three cases. In either recall mode before the first Show tap, the request loads filter
        // options. In recall modes after that, the filters are validated and a paged list request
        // is built from filterCount and the chosen ids. Otherwise the plain approval list request
        // is built, with its counts reset to 0.
        if ((ClientMainPage.isRecallMode || ClientMainPage.isApproveRecallMode) && fistLoad) {

            requestObject = serviceCaller.buildTaskRecallFiltersRequest(getActivity(), entityId, cipher);
            givenUsername = ObsanexHelper.getInstance().getFormUrl(getActivity(), 46);

        } else if (ClientMainPage.isRecallMode || ClientMainPage.isApproveRecallMode) {

            // Returning here sends nothing, so the list and progress state stay as they were when
            // the domain or the required month is blank.
            if (!validateFilters())
                return;

            requestObject = serviceCaller.buildTaskRecallListRequest(getActivity(), filterCount, entityId, frequencyId,
                    domainId, recallMonth, unitId, assigneeId, actId, actName, cipher);
            givenUsername = ObsanexHelper.getInstance().getFormUrl(getActivity(), 46);

        } else {
            approvalCount = new int[]{0, 0};
            requestObject = serviceCaller.buildComplianceApprovalListRequest(getActivity(), filterCount, entityId, approvalCount, cipher);
            givenUsername = ObsanexHelper.getInstance().getFormUrl(getActivity(), 9);
        }
        // fromScratch only decides whether the blocking progress dialog appears; swipe refresh
        // passes false because its own indicator is already showing.
        showList(fromScratch);
    }

    private void showList(boolean fromScratch) {
        // The host activity's reset button is hidden on every fetch attempt, online or offline.
        ClientMainPage.resetButton.setVisibility(View.GONE);

        // If Internet connection is available, sends request otherwise load list from db
        if (NetworkUtil.isNetworkAvailable(getActivity()))
        {

            if (fromScratch) {
                showProgress();
            }
            sendApprovalRequest();

        }
        else {
            // Offline, the list is rebuilt from whatever rows the last parsed reply stored, and no
            // request is sent.
            loadComplianceList();
        }
    }

    private void stopRefreshing() {
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    //This will change the colour of controls based on selected theme
    private void applyThemeColors() {
        // Themes 0, 1 and 2 pick matching wave colours and button backgrounds; any other value
        // uses the fourth set and also tints the toolbar navigation icon. That is why toolbar must
        // already be assigned, which bindViews does before calling this.
        switch (ObsanexHelper.getInstance().getAppTheme(getActivity())) {
            case 0:
                swipeRefreshLayout.setWaveColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDarkThemeOne));
                showMoreBtn.setBackgroundResource(R.drawable.button_round_one);
                showFilterBtn.setBackgroundResource(R.drawable.button_round_one);
                break;
            case 1:
                swipeRefreshLayout.setWaveColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDarkThemeTwo));
                showMoreBtn.setBackgroundResource(R.drawable.button_round_two);
                showFilterBtn.setBackgroundResource(R.drawable.button_round_two);
                break;
            case 2:
                swipeRefreshLayout.setWaveColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDarkThemeThree));
                showMoreBtn.setBackgroundResource(R.drawable.button_round_three);
                showFilterBtn.setBackgroundResource(R.drawable.button_round_three);
                break;
            default:
                swipeRefreshLayout.setWaveColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryThemeFour));
                showMoreBtn.setBackgroundResource(R.drawable.button_round_four);
                showFilterBtn.setBackgroundResource(R.drawable.button_round_four);
                toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(getActivity(), R.color.simpliance_bg_dark), PorterDuff.Mode.SRC_ATOP);
                break;
        }
    }

    /**
     * Finds the first entry in assigneeItemList whose name equals selectedName ignoring case; a
     * name not in the list changes nothing. isByDialog writes the name into the field, which a
     * dropdown pick has already done. With isRecall the name becomes actId through actParentIds;
     * otherwise the entry's user id becomes assigneeId.
     */
    private void selectActName(String selectedName, boolean isByDialog, boolean isRecall) {
        for (AssigneeItem assigneeItem : assigneeItemList) {
            if (assigneeItem.getName().equalsIgnoreCase(selectedName)) {
                if (isByDialog)
                    assigneeNameInput.setText(assigneeItem.getName());

                if (isRecall) {
                    selectedActName = assigneeItem.getName();
                    // Act entries are stored with id 0 in AssigneeItem, so the real id has to come
                    // from the parent-id map built alongside the list.
                    actId = actParentIds.get(selectedActName);
                } else {
                    assigneeId = assigneeItem.getId();
                }
                break;
            }
        }
    }

    /**
     * Takes the first unit whose name matches ignoring case, sets unitId and narrows the act or
     * assignee options to that unit within the current domain.
     */
    private void selectUnit(String selectedUnitName, boolean isByDialog) {
        for (UnitDetail unitsItem : unitItemList) {
            if (unitsItem.getUnitName().equalsIgnoreCase(selectedUnitName)) {
                if (isByDialog)
                    unitNameInput.setText(unitsItem.getUnitName());

                unitId = unitsItem.getId();
                loadAssigneesForUnit(unitId);
                break;
            }
        }
    }

    /**
     * On the first case-insensitive match, sets domainId and rebuilds the unit and act/assignee
     * options for it, replacing the option lists of any earlier domain.
     */
    private void selectDomain(String selectedDomainName, boolean isByDialog) {
        for (DomainItem domainItem : domainItemList) {
            if (domainItem.getName().equalsIgnoreCase(selectedDomainName)) {
                if (isByDialog)
                    domainNameInput.setText(domainItem.getName());
                domainId = domainItem.getId();
                loadUnitsForDomain(domainId);
                break;
            }
        }
    }

    //method to dismiss Progresssdialog if its displayed in UI
    private void dismissProgress() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    /**
     * Wires all views, and the filter panel only in the recall modes. It expects the host to be
     * ClientMainPage, because the toolbar is read from it by cast. It runs before the fetch in
     * onViewCreated so the cipher, progress dialog and views exist when the first request goes out
     * and its reply arrives.
     */
    private void bindViews(View v) {
        cipher = new EncryptionHelper(getActivity());
        toolbar = ((ClientMainPage) getActivity()).toolbar;
        ImageView leglaIcon = toolbar.findViewById(R.id.lega_entity);
        if (ObsanexHelper.getInstance().shouldShowLegalEntity(getActivity())) {
            leglaIcon.setVisibility(View.VISIBLE);
        }
        // Created here, before any showProgress call; showProgress ignores a null dialog.
        createProgressDialog();
        listView = v.findViewById(R.id.lvExp);
        emptyMessageView = v.findViewById(R.id.msg_text);
        footerView = v.findViewById(R.id.footer);
        layoutDueMonth = v.findViewById(R.id.layout_due_month);
        showMoreBtn = v.findViewById(R.id.show_more);
        showFilterBtn = v.findViewById(R.id.btn_show);
        filterLayout = v.findViewById(R.id.recall_filter_layout);
        filterIcon = v.findViewById(R.id.img_eye_view);
        searchDomainIcon = v.findViewById(R.id.img_search_domain);
        searchUnitIcon = v.findViewById(R.id.img_search_unit);
        searchActIcon = v.findViewById(R.id.img_search_act_assignee);
        frequencySpinner = v.findViewById(R.id.spinner_frequency);
        domainNameInput = v.findViewById(R.id.auto_domainName);
        unitNameInput = v.findViewById(R.id.auto_unitName);
        assigneeNameInput = v.findViewById(R.id.auto_assigneeName);
        recallMonthView = v.findViewById(R.id.recall_month);
        domainLabel = v.findViewById(R.id.label_domain);
        recallMonthLabel = v.findViewById(R.id.label_month);
        assigneeLabel = v.findViewById(R.id.label_assignee);
        swipeRefreshLayout = v.findViewById(R.id.main_swipe);
        // The two white values set the indicator colours; the wave colour itself comes from
        // applyThemeColors just after.
        swipeRefreshLayout.setColorSchemeColors(Color.WHITE, Color.WHITE);
        swipeRefreshLayout.setOnRefreshListener(this);
        applyThemeColors();
        // Renaming the label to "Act:" also steers validateFilters, which checks this text for
        // "Act" to decide whether a blank field clears selectedActName or assigneeId.
        if (ClientMainPage.isRecallMode) {
            assigneeLabel.setText("Act:");
            layoutDueMonth.setVisibility(View.VISIBLE);
        }

        // A tapped row opens the detail screen for that row.
        listView.setOnItemClickListener((adapterView, view, i, l) -> openApprovalDetail(adapterView, view, i, l));
        showMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requests the next page: filterCount still holds the number of rows loaded, so it
                // is sent as the offset and parseResponse appends instead of clearing the tables.
                fetchApprovalList(true);
            }
        });

        if (ClientMainPage.isRecallMode || ClientMainPage.isApproveRecallMode) {
            filterIcon.setVisibility(View.VISIBLE);
            filterLayout.setVisibility(View.VISIBLE);
            // The domain and month labels get a red asterisk; validateFilters enforces the domain,
            // and the month only in recall mode.
            markRequired(domainLabel, domainLabel.getText().toString());
            markRequired(recallMonthLabel, recallMonthLabel.getText().toString());
            filterIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // enable & disable filters layout
                    if (filterLayout.getVisibility() == View.VISIBLE) {
                        filterLayout.setVisibility(View.GONE);
                        filterIcon.setImageResource(R.drawable.ic_icon_eye_disabled);
                    } else {
                        filterLayout.setVisibility(View.VISIBLE);
                        filterIcon.setImageResource(R.drawable.ic_icon_eye_enabled);
                    }
                }
            });

            showFilterBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Leaving the first-load state and zeroing the offset makes the next request a
                    // fresh list query, whose reply clears stored rows before inserting.
                    fistLoad = false;
                    filterCount = 0;
                    fetchApprovalList(true); //POST search request when tapped on Show button
                }
            });

            domainNameInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Emptying the domain clears the unit and assignee text, which fires their own
                    // watchers. It also sets isDomianSelected, so later empty-domain checks warn
                    // outside approve-recall mode.
                    if (editable.length() == 0) {
                        unitNameInput.setText("");
                        assigneeNameInput.setText("");
                        isDomianSelected = true;
                    }
                }
            });

            unitNameInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // An emptied unit also clears the chosen month and widens the act/assignee
                    // options back to the whole domain; checkDomainSelected then resets everything
                    // if the domain is blank too.
                    if (editable.length() == 0) {
                        recallMonthView.setText("");
                        recallMonth = "";
                        loadAssigneesForDomain();
                    }
                    checkDomainSelected();
                }
            });

            assigneeNameInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // In recall mode, once the domain has been cleared at least once, typing in
                    // the act field with no month shows the month-required warning; nothing is
                    // blocked here.
                    if (checkDomainSelected()) {

                        if (!ClientMainPage.isApproveRecallMode) {
                            if (isDomianSelected) {
                                checkDueMonthSelected();
                            }
                        }
                    }
                }
            });

            domainNameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // A dropdown pick passes the shown string to the select method to look up its
                    // id; the field already shows the text, hence isByDialog false.
                    String selectedDomain = (String) adapterView.getItemAtPosition(i);
                    selectDomain(selectedDomain, false);
                }
            });

            unitNameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    String selectedUnit = (String) adapterView.getItemAtPosition(i);
                    selectUnit(selectedUnit, false);
                }
            });

            assigneeNameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    String selectedAssignee = (String) adapterView.getItemAtPosition(i);
                    // Recall mode resolves the pick as an act, and approve-recall mode as an
                    // assignee.
                    if (ClientMainPage.isRecallMode)
                        selectActName(selectedAssignee, false, true);
                    else
                        selectActName(selectedAssignee, false, false);
                }
            });

            recallMonthView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is seeded with the field's current text; empty text means the
                    // defaults from the server date are preselected.
                    if (recallMonthYearList.size() > 0 && yearList.size() > 0) {
                        DateFilterDialog datePickerDialog = new DateFilterDialog(getActivity(), recallMonthYearList, yearList, recallMonthView.getText().toString());
                        datePickerDialog.show();
                    }
                }
            });

            searchDomainIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFilterDialog(1);
                }
            });

            searchUnitIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Units can be chosen only after a domain; otherwise checkDomainSelected
                    // clears the dependent state.
                    if (checkDomainSelected())
                        showFilterDialog(2);
                }
            });

            searchActIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Filter type 3 lists acts and type 4 lists assignees, both from
                    // assigneeNamesList. Outside approve-recall mode a month must be chosen first.
                    if (checkDomainSelected()) {
                        if (!ClientMainPage.isApproveRecallMode) {
                            if (checkDueMonthSelected()) {
                                if (ClientMainPage.isRecallMode) {
                                    showFilterDialog(3);
                                } else {
                                    showFilterDialog(4);
                                }
                            }
                        } else {
                            if (ClientMainPage.isRecallMode) {
                                showFilterDialog(3);
                            } else {
                                showFilterDialog(4);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns true when the domain field has text. When it is empty, a warning appears in
     * approve-recall mode only before the domain was ever cleared, and in other modes only after.
     * Then the unit, act, assignee and month state is reset and both dependent dropdowns are
     * emptied, so no id outlives its domain.
     */
    private boolean checkDomainSelected() {
        if (domainNameInput.getText().toString().equalsIgnoreCase("")) {
            if (ClientMainPage.isApproveRecallMode) {
                if (!isDomianSelected) {
                    ToastUtil.show(getActivity(), getActivity().getString(R.string.message_Domain_Required), Toast.LENGTH_LONG, 3);
                }
            } else {
                if (isDomianSelected) {
                    ToastUtil.show(getActivity(), getActivity().getString(R.string.message_Domain_Required), Toast.LENGTH_LONG, 3);
                }
            }
            unitId = 0;
            selectedActName = "";
            assigneeId = 0;
            actId = 0;
            recallMonth = "";
            recallMonthView.setText("");
            unitNameList = new ArrayList<>();
            assigneeNamesList = new ArrayList<>();
            setUnitAdapter();
            setAssigneeAdapter();
            return false;
        }
        return true;
    }

    /**
     * Warns and returns false when the month field is empty; its content is not otherwise checked.
     */
    private boolean checkDueMonthSelected() {
        if (recallMonthView.getText().toString().equalsIgnoreCase("")) {
            ToastUtil.show(getActivity(), getActivity().getString(R.string.message_Due_Month_Required), Toast.LENGTH_LONG, 3);
            return false;
        }
        return true;
    }

    /**
     * org.json's getString returns the text "null" for a JSON null, so "upload_date": null would
     * otherwise be stored as that word; here it becomes "". Any other string passes through
     * unchanged.
     */
    private String nullToEmpty(String value) {
        if (JSONObject.NULL.toString().equals(value)) {
            value = "";
        }
        return value;
    }

    /**
     * Month and year picker. On confirm it writes the full month name and year into
     * recallMonthView and stores the chosen positions on the fragment.
     */
    private class DateFilterDialog extends Dialog {

        public Spinner spinnerMonth, spinnerYear;
        private Button btnSelect;
        private Activity thisActivity;
        private List<String> monthList = new ArrayList<>();
        private List<Integer> yearList;
        private String warningText = "";

        /**
         * noDataMsg carries the month field's current text; empty means pick defaults, and
         * anything else means restore the last confirmed positions.
         */
        public DateFilterDialog(Activity activity, List<String> monthList, List<Integer> yearList, String noDataMsg) {
            super(activity);
            this.thisActivity = activity;
            this.monthList = monthList;
            this.yearList = yearList;
            warningText = noDataMsg;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.layout_recall_date_view);
            spinnerMonth = findViewById(R.id.spinner_recall_month);
            spinnerYear = findViewById(R.id.spinner_recall_year);
            ArrayAdapter<String> months = new ArrayAdapter<String>(thisActivity, android.R.layout.simple_spinner_item, monthList);
            ArrayAdapter<Integer> years = new ArrayAdapter<Integer>(thisActivity, android.R.layout.simple_spinner_item, yearList);
            spinnerMonth.setAdapter(months);
            spinnerYear.setAdapter(years);
            if (warningText.equalsIgnoreCase("")) {
                selectMonth();
                selectYear();
            } else {
                // Restores the positions saved when the previous dialog was confirmed.
                spinnerMonth.setSelection(monthValue);
                spinnerYear.setSelection(yearValue);
            }
            btnSelect = findViewById(R.id.btn_domain_month);
            btnSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    monthValue = spinnerMonth.getSelectedItemPosition();
                    yearValue = spinnerYear.getSelectedItemPosition();
                    // Spinner positions start at 0, so position 8 gives month 9, padded to "09",
                    // while position 9 gives 10 with no padding. The year is read from the
                    // selected item itself, not from its position.
                    int month = spinnerMonth.getSelectedItemPosition() + 1;
                    int year = (int) spinnerYear.getSelectedItem();
                    String monthNumber = ((month == 10 || month == 11 || month == 12) ? "" : "0") + month;
                    // monthNumberToFullName converts the two-digit number, and the result joined
                    // to the year by a dash is what validateFilters later copies into recallMonth.
                    String complianceMonth = ObsanexHelper.getInstance().monthNumberToFullName(monthNumber) + "-" + year;
                    recallMonthView.setText(complianceMonth);
                    dismiss();
                }
            });
        }

        //Method to show current month as Default in the dropdown
        private void selectMonth() {
            // Selects the first month whose text equals filterMonth ignoring case; with no match
            // the spinner stays at position 0.
            int i = 0;
            for (String monthName : monthList) {
                if (filterMonth.equalsIgnoreCase(monthName)) {
                    spinnerMonth.setSelection(i);
                    break;
                }
                i++;
            }
        }

        //Method to show current year as Default in the dropdown
        private void selectYear() {
            // The same search for filterYear among the years. buildYearList centres its list on
            // filterYear, so when both come from the same filter reply the match sits at position
            // 10.
            int j = 0;
            for (int year : yearList) {
                if (filterYear == year) {
                    spinnerYear.setSelection(j);
                    break;
                }
                j++;
            }
        }
    }

    /**
     * Runs before a recall list request. It fails with a toast on a blank domain, or on a blank
     * month in recall mode. Otherwise it zeroes ids whose fields were cleared, so no leftover id
     * is sent, sets frequencyId from the spinner and returns true.
     */
    private boolean validateFilters() {

        if (domainNameInput.getText().toString().equalsIgnoreCase("")) {
            ToastUtil.show(getActivity(), getActivity().getString(R.string.message_Domain_Required), Toast.LENGTH_LONG, 3);
            return false;
        } else if (ClientMainPage.isRecallMode) {
            if (recallMonthView.getText().toString().equalsIgnoreCase("")) {
                ToastUtil.show(getActivity(), getActivity().getString(R.string.message_Due_Month_Required), Toast.LENGTH_LONG, 3);
                return false;
            }
        }

        // Blank unit text means all units, sent as unitId 0.
        if (unitNameInput.getText().toString().equalsIgnoreCase("")) {
            unitId = 0;
        }

        // The label text, "Act:" in recall mode, tells whether the shared field holds an act name
        // or an assignee name.
        if (assigneeLabel.getText().toString().contains("Act")) {
            if (assigneeNameInput.getText().toString().equalsIgnoreCase("")) {
                selectedActName = "";
            }
        } else {
            if (assigneeNameInput.getText().toString().equalsIgnoreCase("")) {
                assigneeId = 0;
            }
        }

        if (ClientMainPage.isRecallMode) {
            recallMonth = recallMonthView.getText().toString();
            actName = "Task Recall";
        }
        // Position 0 is the "All" item with id 0, so the spinner position indexes
        // frequencyItemList directly.
        frequencyId = frequencyItemList.get(frequencySpinner.getSelectedItemPosition()).getId();
        return true;
    }

    /**
     * An error with no networkResponse, such as a timeout or no connection, gives a generic
     * failure toast. HTTP 401 clears app data, logs out and finishes the host activity; any other
     * status gives the generic toast.
     */
    private void showRequestError(VolleyError error) {
        if (error.networkResponse == null) {
            ToastUtil.show(getActivity(),
                    getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
        } else {
            if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                AppController.getInstance().clearAppData();
                ObsanexHelper.logout(getActivity());
                ToastUtil.show(getActivity(), getString(R.string.session_expired), Toast.LENGTH_SHORT, 3);
                getActivity().finish();
            } else {
                ToastUtil.show(getActivity(),
                        getActivity().getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
            }
        }
    }

    /**
     * Called when approval list response has arrived
     */
    private void onResponseReceived(JsonRequest.ApiResponse response) {
        // Decryption, parsing and database writes all run in ResponseParseTask, off the UI thread.
        String result = response.body;
        new ResponseParseTask(result).execute();
    }

    private void onErrorReceived(VolleyError error) {
        retryLoad(error);
    }

    /**
     * Does nothing once the fragment is detached. The id of the row at the tapped position reaches
     * the detail activity through the static ComplianceState.progressMax, not an intent extra.
     */
    private void openApprovalDetail(AdapterView<?> adapterView, View view, int i, long l) {
        if(isAdded()) {
            AnalyticsTracker.getInstance().trackClick(view);
            ComplianceState.progressMax = complianceList.get(i).getId();
            startActivity(new Intent(AppController.getAppContext(), InnerComplianceApproval.class));
        }
    }

    /**
     * Build Month list for a year
     */
    private List<String> buildMonthList() {
        // Produces 12 abbreviations in calendar order: i runs 1 to 12, padded to "01" through "09"
        // and left as "10" to "12", before monthNumberToAbbr converts each.
        List<String> months = new ArrayList<>();
        int i = 0;
        while (i < 12) {
            i++;
            String monthNumber = ((i == 11 || i == 12 || i == 10) ? "" : "0") + i;
            String month = ObsanexHelper.getInstance().monthNumberToAbbr(monthNumber);
            months.add(month);
        }
        return months;
    }

    /**
     * Build list of years from ten years before to ten years after the current year
     */
    private List<Integer> buildYearList() {
        // Builds filterYear-10 through filterYear+10 inclusive, 21 values, with filterYear itself
        // at position 10. If no date was parsed, filterYear is 0 and the list runs from -10 to 10.
        List<Integer> years = new ArrayList<>();
        int i = filterYear - 10;
        years.add(i);
        while (i < filterYear + 10) {
            i++;
            years.add(i);
        }
        return years;
    }

    private void loadAssigneesForUnit(int unitId) {
        // Recall mode: acts whose entries match both unitId and the current domainId; each name
        // also updates actParentIds and gets an AssigneeItem with id 0. When the raw array is
        // empty, the old options remain.
        if (ClientMainPage.isRecallMode && actIdJsonArray.length() > 0) {
            assigneeNamesList = new ArrayList<>();
            assigneeItemList = new ArrayList<>();
            for (int i = 0; i < actIdJsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = actIdJsonArray.getJSONObject(i);
                    if (jsonObject.getInt("unit_id") == unitId && jsonObject.getInt("domain_id") == domainId) {
                        assigneeNamesList.add(jsonObject.getString("statutory_mapping"));
                        actParentIds.put(jsonObject.getString("statutory_mapping"), jsonObject.getInt("parent_id"));
                        assigneeItemList.add(new AssigneeItem(0, jsonObject.getString("statutory_mapping")));
                    }
                } catch (JSONException exc) {
                    // A malformed entry is skipped and the remaining entries are still scanned.
                    exc.printStackTrace();
                }
            }
            assigneeNamesList = removeDuplicates(assigneeNamesList);
            setAssigneeAdapter();
        }
        // Approve-recall mode: assignees matching unit and domain, keeping user_id for
        // selectActName. Repeated names are merged in the dropdown list, while assigneeItemList
        // keeps every entry.
        if (ClientMainPage.isApproveRecallMode && assigneeJsonArray.length() > 0) {
            assigneeNamesList = new ArrayList<>();
            assigneeItemList = new ArrayList<>();
            for (int i = 0; i < assigneeJsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = assigneeJsonArray.getJSONObject(i);
                    if (jsonObject.getInt("unit_id") == unitId && jsonObject.getInt("domain_id") == domainId) {
                        assigneeNamesList.add(jsonObject.getString("username"));
                        assigneeItemList.add(new AssigneeItem(jsonObject.getInt("user_id"), jsonObject.getString("username")));
                    }
                } catch (JSONException exc) {
                    exc.printStackTrace();
                }
            }
            assigneeNamesList = removeDuplicates(assigneeNamesList);
            setAssigneeAdapter();
        }
    }

    /**
     * Works like loadAssigneesForUnit but filters only by domainId; the unit watcher calls it when
     * the unit field is cleared, so the options widen back to the domain.
     */
    private void loadAssigneesForDomain() {
        if (ClientMainPage.isRecallMode && actIdJsonArray.length() > 0) {
            assigneeNamesList = new ArrayList<>();
            assigneeItemList = new ArrayList<>();
            for (int i = 0; i < actIdJsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = actIdJsonArray.getJSONObject(i);
                    if (jsonObject.getInt("domain_id") == domainId) {
                        assigneeNamesList.add(jsonObject.getString("statutory_mapping"));
                        actParentIds.put(jsonObject.getString("statutory_mapping"), jsonObject.getInt("parent_id"));
                        assigneeItemList.add(new AssigneeItem(0, jsonObject.getString("statutory_mapping")));
                    }
                } catch (JSONException exc) {
                    exc.printStackTrace();
                }
            }
            assigneeNamesList = removeDuplicates(assigneeNamesList);
            setAssigneeAdapter();
        }
        if (ClientMainPage.isApproveRecallMode && assigneeJsonArray.length() > 0) {
            assigneeNamesList = new ArrayList<>();
            assigneeItemList = new ArrayList<>();
            for (int i = 0; i < assigneeJsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = assigneeJsonArray.getJSONObject(i);
                    if (jsonObject.getInt("domain_id") == domainId) {
                        assigneeNamesList.add(jsonObject.getString("username"));
                        assigneeItemList.add(new AssigneeItem(jsonObject.getInt("user_id"), jsonObject.getString("username")));
                    }
                } catch (JSONException exc) {
                    exc.printStackTrace();
                }
            }
            assigneeNamesList = removeDuplicates(assigneeNamesList);
            setAssigneeAdapter();
        }
    }

    /**
     * Starts by replacing every dependent list and the act map, so nothing from a previous domain
     * carries over. It then adds units whose "d_ids" contain domainId, followed by the domain-wide
     * assignees or acts for the current mode.
     */
    private void loadUnitsForDomain(int domainId) {
        unitNameList = new ArrayList<>();
        assigneeNamesList = new ArrayList<>();
        unitItemList = new ArrayList<>();
        assigneeItemList = new ArrayList<>();
        actParentIds = new Hashtable<String, Integer>();

        if (unitJsonArray.length() > 0) {
            for (int i = 0; i < unitJsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = unitJsonArray.getJSONObject(i);
                    // A unit that lists the domain twice is added twice to unitItemList; the name
                    // list is deduplicated, and selectUnit takes the first match.
                    JSONArray domainArray = unitJsonArray.getJSONObject(i).getJSONArray("d_ids");
                    for (int j = 0; j < domainArray.length(); j++) {
                        if (domainArray.getInt(j) == domainId) {
                            unitNameList.add(jsonObject.getString("unit_name"));
                            unitItemList.add(new UnitDetail(jsonObject.getInt("unit_id"), jsonObject.getString("unit_name")));
                        }
                    }
                } catch (JSONException exc) {
                    exc.printStackTrace();
                }
            }
            unitNameList = removeDuplicates(unitNameList);
            setUnitAdapter();
        }

        if (ClientMainPage.isApproveRecallMode && assigneeJsonArray.length() > 0) {
            for (int i = 0; i < assigneeJsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = assigneeJsonArray.getJSONObject(i);
                    if (jsonObject.getInt("domain_id") == domainId) {
                        assigneeNamesList.add(jsonObject.getString("username"));
                        assigneeItemList.add(new AssigneeItem(jsonObject.getInt("user_id"), jsonObject.getString("username")));
                    }
                } catch (JSONException exc) {
                    exc.printStackTrace();
                }
            }
            assigneeNamesList = removeDuplicates(assigneeNamesList);
            setAssigneeAdapter();
        }
        if (ClientMainPage.isRecallMode && actIdJsonArray.length() > 0) {

            for (int i = 0; i < actIdJsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = actIdJsonArray.getJSONObject(i);
                    if (jsonObject.getInt("domain_id") == domainId) {
                        assigneeNamesList.add(jsonObject.getString("statutory_mapping"));
                        actParentIds.put(jsonObject.getString("statutory_mapping"), jsonObject.getInt("parent_id"));
                        assigneeItemList.add(new AssigneeItem(0, jsonObject.getString("statutory_mapping")));
                    }
                } catch (JSONException exc) {
                    exc.printStackTrace();
                }
            }
            assigneeNamesList = removeDuplicates(assigneeNamesList);
            setAssigneeAdapter();
        }
    }

    /**
     * Decides paging after a list reply. With a total of 45 and 25 loaded, Show more stays
     * visible; the next page of 20 brings filterCount to 45, which hides the button and resets
     * filterCount to 0.
     */
    private void updatePagination() {
        if (totalItems > filterCount) {
            showMoreBtn.setVisibility(View.VISIBLE);
        } else {
            filterCount = 0;
            showMoreBtn.setVisibility(View.GONE);
        }
        // The list is always rebuilt from the database, not straight from the reply.
        loadComplianceList();
    }

    //Method to be called in success response of Filter request
    private void setupFilterAdapters() {
        // Runs after a filter reply; the frequency spinner gets the list whose first item is
        // "All", and a threshold of 1 makes domain suggestions appear after one typed character.
        FrequencyAdapter frequencyAdapter = new FrequencyAdapter(getActivity(), frequencyItemList);
        frequencySpinner.setAdapter(frequencyAdapter);

        Log.d("Array Size:", domainNameList.size() + "");
        StringArrayAdapter domainAdapter = new StringArrayAdapter(getActivity(), R.layout.custom_search_items, domainNameList);
        domainNameInput.setAdapter(domainAdapter);
        domainNameInput.setThreshold(1);

        // The month and year lists rely on filterYear, which parseCurrentDate has already set
        // during parsing.
        if (ClientMainPage.isRecallMode) {
            recallMonthYearList = buildMonthList();
            yearList = buildYearList();
        }
    }

    /**
     * Runs on the AsyncTask worker thread. The decrypted reply is a JSON array whose item 0 is an
     * action string and item 1 the payload object. Approval and recall list rows go into SQLite
     * and set reponseType 1, the filter reply keeps raw option arrays and sets 2, and an
     * invalid-session action logs out. Any exception, including a malformed reply, is printed and
     * a failure toast is posted.
     */
    private void parseResponse(String response) {
        try {
            // Logs the decrypted text, so the reply is decrypted twice: once for the log and once
            // for parsing.
            Log.d("Response enc", "endec.decryptCTR_Web(response) " + cipher.decryptWithDdKey(response));
            JSONArray responseArray = new JSONArray(cipher.decryptWithDdKey(response));
            DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
            JSONObject jsonObject = responseArray.getJSONObject(1);

            // Add response to SQLite
            if (filterCount == 0) {
                dbCleaner.clearComplianceDetailsTable(dbHelper);
                dbCleaner.clearComplianceAppTable(dbHelper);
            }

            String action = responseArray.getString(0);
            // An action that matches no branch leaves reponseType unchanged, so onPostExecute
            // repeats the previous kind of follow-up.
            if (action.equals(getResources().getString(R.string.approval_list_success))) {
                reponseType = 1;
                JSONArray jsonArray = jsonObject.getJSONArray(getResources().getString(R.string.approval_list));
                totalItems = jsonObject.getInt("total_count");
                if (!jsonObject.isNull(getResources().getString(R.string.start_counts))) {
                    // Only when the array has at least two non-null items are the first two copied
                    // into the approvalCount field.
                    JSONArray approvalCountArray = jsonObject.getJSONArray(getResources().getString(R.string.start_counts));
                    if (approvalCountArray.length() >= 2 && approvalCountArray.get(0) != null && approvalCountArray.get(1) != null) {
                        approvalCount[0] = (int) approvalCountArray.get(0);
                        approvalCount[1] = (int) approvalCountArray.get(1);
                    }
                }
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject innerJobj = jsonArray.getJSONObject(i);
                    String unitName = innerJobj.getString(getResources().getString(R.string.response_unit_name));
                    String uploadDate = nullToEmpty(innerJobj.getString(getResources().getString(R.string.upload_date)));
                    int unitId = innerJobj.getInt(getResources().getString(R.string.response_unit_id));
                    int assigneeId = innerJobj.getInt(getResources().getString(R.string.assignee_id));
                    String complianceCompleteDate = nullToEmpty(innerJobj.getString(getResources().getString(R.string.compliance_completion_date)));
                    int domainId = innerJobj.getInt(getResources().getString(R.string.response_domain_id));
                    String unitAddress = innerJobj.getString(getResources().getString(R.string.response_unit_address));
                    String domainName = innerJobj.getString(getResources().getString(R.string.response_domain_name));
                    String concurrenceStatus = innerJobj.getString(getResources().getString(R.string.concurrence_status));
                    JSONArray statutoryDateArray = innerJobj.getJSONArray(getResources().getString(R.string.statutory_dates));
                    String statutory = innerJobj.getString(getResources().getString(R.string.statutory));
                    String statutoryMonth = "";
                    String triggerBeforeDays = "";
                    String repeatBy = "";
                    // When there are several statutory date entries, only the last one's month,
                    // trigger days and repeat-by reach the stored row.
                    for (int j = 0; j < statutoryDateArray.length(); j++) {
                        JSONObject innerMostJobj = statutoryDateArray.getJSONObject(j);
                        statutoryMonth = innerMostJobj.getString(getResources().getString(R.string.statutory_month));
                        innerMostJobj.getString(getResources().getString(R.string.statutory_date));
                        triggerBeforeDays = innerMostJobj.getString(getResources().getString(R.string.trigger_before_days));
                        repeatBy = nullToEmpty(innerMostJobj.getString(getResources().getString(R.string.repeat_by)));
                    }
                    String startDate = innerJobj.getString(getResources().getString(R.string.response_start_date));
                    String dueDate = innerJobj.getString(getResources().getString(R.string.response_due_date));
                    String frequencyName = innerJobj.getString(getResources().getString(R.string.description));
                    String complianceName = innerJobj.getString(getResources().getString(R.string.compliance_name));
                    String validityDate = nullToEmpty(innerJobj.getString(getResources().getString(R.string.validity_date)));
                    String nextDueDate = nullToEmpty(innerJobj.getString(getResources().getString(R.string.next_due_date)));
                    String delayedBy = innerJobj.getString(getResources().getString(R.string.delayed_by));
                    int validitySettingsDays = innerJobj.getInt(getResources().getString(R.string.validity_settings_days));
                    int riskCID = 0;
                    if (!innerJobj.isNull(getResources().getString(R.string.interim_count))) {
                        riskCID = innerJobj.getInt(getResources().getString(R.string.interim_count));
                    }
                    JSONArray urlArray = new JSONArray();
                    String url = "";
                    if (!innerJobj.isNull(getResources().getString(R.string.uploaded_documents))) {
                        urlArray = innerJobj.getJSONArray(getResources().getString(R.string.uploaded_documents));
                    }
                    // Document links are joined with "||", so ["a.pdf","b.pdf"] becomes
                    // "a.pdf||b.pdf", and a null or absent array gives "". File names are joined
                    // the same way just below.
                    List<String> urlList = JsonUtils.toStringList(urlArray);
                    url = TextUtils.join("||", urlList);
                    JSONArray fileArray = new JSONArray();
                    String fileName = "";
                    if (!innerJobj.isNull(getResources().getString(R.string.file_names))) {
                        fileArray = innerJobj.getJSONArray(getResources().getString(R.string.file_names));
                    }
                    List<String> fileNameList = JsonUtils.toStringList(fileArray);
                    fileName = TextUtils.join("||", fileNameList);

                    String referenceNumber = "";
                    if (!innerJobj.isNull(getResources().getString(R.string.doc_ref_num))) {
                        referenceNumber = innerJobj.getString(getResources().getString(R.string.doc_ref_num));
                    }

                    String timeZoneId = "";
                    String timeZoneOffset = "";
                    // Both time-zone fields must be non-null to be kept; otherwise both stay "".
                    if (!innerJobj.isNull(getResources().getString(R.string.tz_date)) && !innerJobj.isNull(getResources().getString(R.string.tz_name))) {
                        timeZoneId = innerJobj.getString(getResources().getString(R.string.tz_date));
                        timeZoneOffset = innerJobj.getString(getResources().getString(R.string.tz_name));
                    }

                    String remarks = innerJobj.getString(getResources().getString(R.string.response_remarks));
                    String assigneeName = innerJobj.getString(getResources().getString(R.string.assignee_name));
                    String concurredBy = innerJobj.getString(getResources().getString(R.string.concurrenced_by));
                    String frequencyNameValue = innerJobj.getString(getResources().getString(R.string.compliance_task_frequency));
                    String taskAction = innerJobj.getString(getResources().getString(R.string.action));
                    int complianceHistoryId = innerJobj.getInt(getResources().getString(R.string.compliance_history_id));
                    int commentsCount = innerJobj.getInt(getResources().getString(R.string.comp_history_count));
                    // Inside the loop this local hides the approvalCount field; it is the per-task
                    // history count stored in the row.
                    int approvalCount = innerJobj.getInt(getResources().getString(R.string.history_count));
                    String systemRemarks = "";
                    if (!innerJobj.isNull(getResources().getString(R.string.system_remarks))) {
                        systemRemarks = innerJobj.getString(getResources().getString(R.string.system_remarks));
                    }
                    String extendedDate = "";
                    if (!innerJobj.isNull(getResources().getString(R.string.extended_due_date))) {
                        // A literal "None" in the extended due date becomes "".
                        extendedDate = innerJobj.getString(getResources().getString(R.string.extended_due_date)).replace("None", "");
                    }
                    int isActive = 0;
                    if (!innerJobj.isNull(getResources().getString(R.string.is_active))) {
                        if (innerJobj.getBoolean(getResources().getString(R.string.is_active))) {
                            isActive = 1;
                        }
                    }
                    String statutoryProvisions = "";
                    if (!innerJobj.isNull(getResources().getString(R.string.occurrence_remarks))) {
                        statutoryProvisions = innerJobj.getString(getResources().getString(R.string.occurrence_remarks));
                    }
                    int isClientCompliance = 0;
                    if (!innerJobj.isNull(getResources().getString(R.string.is_ctcy_task))) {
                        isClientCompliance = innerJobj.getInt(getResources().getString(R.string.is_ctcy_task));
                    }
                    int isNotApplicable = 0;
                    if (!innerJobj.isNull("is_not_applicable")) {
                        isNotApplicable = Integer.parseInt(innerJobj.getString(getResources().getString(R.string.is_not_applicable)));
                    }
                    String eventName = "";
                    String eventDate = "";
                    if (!innerJobj.isNull(getResources().getString(R.string.event_name))) {
                        eventName = innerJobj.getString(getResources().getString(R.string.event_name));
                    }
                    if (!innerJobj.isNull(getResources().getString(R.string.event_date))) {
                        eventDate = innerJobj.getString(getResources().getString(R.string.event_date));
                    }
                    // i is the position within this page, not the overall offset. The third
                    // argument is "", and the trailing recall-only arguments (recall id, statuses,
                    // task status, assignee remarks) are zero or empty for approval rows.
                    ComplianceApp complianceDetails = new ComplianceApp(i, unitName, "", uploadDate, unitId, assigneeId, complianceCompleteDate, domainId, unitAddress, domainName,
                            statutoryMonth, startDate, triggerBeforeDays, repeatBy, startDate, dueDate, frequencyName, complianceName, validityDate, nextDueDate, delayedBy,
                            url, fileName, remarks, assigneeName, concurredBy, frequencyNameValue, taskAction, complianceHistoryId, concurrenceStatus, validitySettingsDays, timeZoneOffset, timeZoneId,
                            commentsCount, systemRemarks, referenceNumber, statutoryProvisions, statutory, riskCID, isActive, extendedDate, approvalCount, 0, 0, 0, "", "", isClientCompliance,
                            isNotApplicable, eventName, eventDate);
                    dbHelper.complianceAppWriter.insertComplianceApp(dbHelper, complianceDetails);

                    // Counts the rows parsed from this reply on top of the earlier offset; the sum
                    // becomes the next page's offset and the value updatePagination compares with
                    // totalItems.
                    filterCount++;
                }
            } else if (action.equals(getResources().getString(R.string.recall_comp_list_success))) {
                reponseType = 1;
                // The recall reply reports its total under "count" instead of "total_count".
                totalItems = jsonObject.getInt("count");
                JSONArray mainCompliances = jsonObject.getJSONArray(getResources().getString(R.string.current_recall_compliance));
                for (int i = 0; i < mainCompliances.length(); i++) {
                    JSONObject innerJobj = mainCompliances.getJSONObject(i);
                    String unitName = innerJobj.getString(getResources().getString(R.string.response_unit_name));
                    String uploadDate = "";
                    // Reviewer new documents are stored as raw JSON array text in the upload-date
                    // slot.
                    if (!innerJobj.isNull("reviwer_newdoc")) {
                        uploadDate = innerJobj.getJSONArray("reviwer_newdoc").toString();
                    }
                    int unitId = innerJobj.getInt(getResources().getString(R.string.response_unit_id));
                    int assigneeId = 0;
                    String complianceCompleteDate = nullToEmpty(innerJobj.getString(getResources().getString(R.string.compliance_completion_date)));
                    int domainId = innerJobj.getInt(getResources().getString(R.string.response_domain_id));
                    String unitAddress = innerJobj.getString(getResources().getString(R.string.address));
                    String domainName = innerJobj.getString(getResources().getString(R.string.response_domain_name));
                    String concurrenceStatus = innerJobj.getString(getResources().getString(R.string.penal_consequences));
                    String statutory = innerJobj.getString(getResources().getString(R.string.statutory));
                    String frequency = innerJobj.getString(getResources().getString(R.string.interim_docs_size));
                    String statutoryDate = innerJobj.getString(getResources().getString(R.string.reviwer_docs_size));
                    String triggerBeforeDays = String.valueOf(innerJobj.getString(getResources().getString(R.string.recall_compliance_id))); //Recall Compliance ID
                    // Removes a "00:00" time part from the start date text.
                    String startDate = innerJobj.getString(getResources().getString(R.string.response_start_date)).replace("00:00", "");
                    String dueDate = innerJobj.getString(getResources().getString(R.string.response_due_date));
                    String frequencyName = innerJobj.getString(getResources().getString(R.string.recall_description));
                    String complianceName = innerJobj.getString(getResources().getString(R.string.compliance_name));
                    String validityDate = innerJobj.getString(getResources().getString(R.string.assigned_on));
                    String nextDueDate = innerJobj.getString(getResources().getString(R.string.category_name));
                    String delayedBy = "0";
                    if (!innerJobj.isNull(getResources().getString(R.string.recall_document_size))) {
                        delayedBy = String.valueOf(innerJobj.getString(getResources().getString(R.string.recall_document_size)));
                    }
                    int validitySettingsDays = innerJobj.getInt(getResources().getString(R.string.validity_settings_days));
                    int riskCID = 0;
                    if (!innerJobj.isNull(getResources().getString(R.string.interim_count))) {
                        riskCID = innerJobj.getInt(getResources().getString(R.string.interim_count));
                    }
                    // The same "download_url" array is kept twice: as raw JSON text in url, and as
                    // a "||"-joined list in fileName.
                    String url = "", fileName = "";
                    if (!innerJobj.isNull("download_url")) {
                        url = innerJobj.getJSONArray("download_url").toString();
                    }
                    JSONArray jArrayFileNames = new JSONArray();
                    if (!innerJobj.isNull("download_url")) {
                        jArrayFileNames = innerJobj.getJSONArray("download_url");
                    }
                    List<String> fileNames = JsonUtils.toStringList(jArrayFileNames);
                    fileName = TextUtils.join("||", fileNames);

                    String referenceNumber = "";
                    if (innerJobj.getString(getResources().getString(R.string.recall_doc_ref_num)) != JSONObject.NULL) {
                        referenceNumber = String.valueOf(innerJobj.getString(getResources().getString(R.string.recall_doc_ref_num)));
                    }
                    String timeZoneId = "";
                    String timeZoneOffset = "";
                    if (!innerJobj.isNull(getResources().getString(R.string.tz_date)) && !innerJobj.isNull(getResources().getString(R.string.tz_name))) {
                        timeZoneId = innerJobj.getString(getResources().getString(R.string.tz_date));
                        timeZoneOffset = innerJobj.getString(getResources().getString(R.string.tz_name));
                    }
                    String remarks = innerJobj.getString(getResources().getString(R.string.response_remarks));
                    String assigneeName = innerJobj.getString(getResources().getString(R.string.assignee_name));
                    String concurredBy = innerJobj.getString(getResources().getString(R.string.division_name));
                    String frequencyNameValue = "";
                    String taskAction = "";
                    String uploadedDocuments = "";
                    if (!innerJobj.isNull("interm_newdoc")) {
                        uploadedDocuments = innerJobj.getJSONArray("interm_newdoc").toString();
                    }
                    // When the action also equals the recall-list success string, frequency and
                    // task action come from those keys; otherwise only "compliance_frequency" is
                    // read and taskAction stays "".
                    if (action.equals(getResources().getString(R.string.recall_list_success))) {
                        frequencyNameValue = innerJobj.getString(getResources().getString(R.string.compliance_task_frequency));
                        taskAction = innerJobj.getString(getResources().getString(R.string.recall_action));
                    } else {
                        frequencyNameValue = innerJobj.getString("compliance_frequency");
                    }
                    int complianceHistoryId = innerJobj.getInt(getResources().getString(R.string.compliance_history_id));
                    int commentsCount = innerJobj.getInt(getResources().getString(R.string.recall_remark_count));
                    String systemRemarks = "";
                    if (!innerJobj.isNull(getResources().getString(R.string.system_remarks))) {
                        systemRemarks = innerJobj.getString(getResources().getString(R.string.system_remarks));
                    }
                    int isActive = 0;
                    if (!innerJobj.isNull(getResources().getString(R.string.is_active))) {
                        if (innerJobj.getBoolean(getResources().getString(R.string.is_active))) {
                            isActive = 1;
                        }
                    }

                    int recallStatus = 0;
                    if (!innerJobj.isNull(getResources().getString(R.string.recall_status))) {
                        recallStatus = innerJobj.getInt(getResources().getString(R.string.recall_status));
                    }
                    int recallId = 0;
                    if (!innerJobj.isNull(getResources().getString(R.string.recall_id))) {
                        recallId = innerJobj.getInt(getResources().getString(R.string.recall_id));
                    }
                    String statutoryProvisions = "";
                    if (!innerJobj.isNull(getResources().getString(R.string.occurrence_remarks))) {
                        statutoryProvisions = innerJobj.getString(getResources().getString(R.string.occurrence_remarks));
                    }
                    String taskStatus = "";
                    if (!innerJobj.isNull(getResources().getString(R.string.task_status))) {
                        taskStatus = innerJobj.getString(getResources().getString(R.string.task_status));
                    }
                    int approveStatus = 0;
                    if (!innerJobj.isNull(getResources().getString(R.string.approve_status))) {
                        Log.d("Approve Status ", "innerJobj.getString(getResources().getString(R.string.approve_status)) " + innerJobj.getString(getResources().getString(R.string.approve_status)));
                        // The approve status arrives as text and is parsed to an int; non-numeric
                        // text throws and sends the whole parse to the catch below.
                        approveStatus = Integer.parseInt(innerJobj.getString(getResources().getString(R.string.approve_status)));

                    }
                    Log.d("Approve Status ", "Approve Status " + approveStatus);
                    String assigneeRemarks = "";
                    if (!innerJobj.isNull(getResources().getString(R.string.assignee_remarks))) {
                        assigneeRemarks = innerJobj.getString(getResources().getString(R.string.assignee_remarks));
                    }
                    String extendedDate = "";
                    if (!innerJobj.isNull(getResources().getString(R.string.extn_due_date))) {
                        extendedDate = innerJobj.getString(getResources().getString(R.string.extn_due_date)).replace("None", "");
                    }
                    int isNotApplicable = 0;
                    if (!innerJobj.isNull("is_not_applicable")) {
                        isNotApplicable = Integer.parseInt(innerJobj.getString(getResources().getString(R.string.is_not_applicable)));
                    }
                    String eventName = "";
                    String eventDate = "";
                    if (!innerJobj.isNull(getResources().getString(R.string.event_name))) {
                        eventName = innerJobj.getString(getResources().getString(R.string.event_name));
                    }
                    if (!innerJobj.isNull(getResources().getString(R.string.event_date))) {
                        eventDate = innerJobj.getString(getResources().getString(R.string.event_date));
                    }
                    // Uses the same constructor as the approval branch with several slots reused.
                    // Division name goes third; interim doc size, reviewer doc size and recall
                    // compliance id take the statutory month, trigger days and repeat-by
                    // positions. The interim new-doc text takes the concurred-by position, and the
                    // recall id, statuses and assignee remarks fill the trailing fields.
                    ComplianceApp complianceDetails = new ComplianceApp(i, unitName, concurredBy, uploadDate, unitId, assigneeId, complianceCompleteDate, domainId, unitAddress, domainName,
                            frequency, startDate, statutoryDate, triggerBeforeDays,
                            startDate, dueDate, frequencyName, complianceName, validityDate, nextDueDate, delayedBy,
                            url, fileName, remarks, assigneeName, uploadedDocuments, frequencyNameValue, taskAction, complianceHistoryId, concurrenceStatus,
                            validitySettingsDays, timeZoneOffset, timeZoneId, commentsCount, systemRemarks, referenceNumber, statutoryProvisions, statutory, riskCID, isActive,
                            extendedDate, 0, recallId, recallStatus, approveStatus, taskStatus, assigneeRemarks, 0, isNotApplicable, eventName, eventDate);
                    dbHelper.complianceAppWriter.insertComplianceApp(dbHelper, complianceDetails);

                    filterCount++;
                }

            } else if (action.equals(getResources().getString(R.string.recall_filter_success))) {
                // reponseType 2 makes onPostExecute build the filter adapters, and the previous
                // raw arrays are dropped before the new ones are read.
                reponseType = 2;
                unitJsonArray = new JSONArray();
                assigneeJsonArray = new JSONArray();
                actIdJsonArray = new JSONArray();
                currentDate = jsonObject.getString("current_date");
                // Must run before setupFilterAdapters, so that filterMonth and filterYear are
                // ready for the month default and the year range.
                parseCurrentDate();
                JSONArray frequencyArray = jsonObject.getJSONArray("frequency_list");
                JSONArray domainArray = jsonObject.getJSONArray("domains_list");
                unitJsonArray = jsonObject.getJSONArray("user_units");
                assigneeJsonArray = jsonObject.getJSONArray("assignee_name_list");
                actIdJsonArray = jsonObject.getJSONArray("act_list");
                frequencyItemList = new ArrayList<>();
                domainItemList = new ArrayList<>();
                domainNameList = new ArrayList<>();

                // "All" with id 0 goes first, so spinner position 0 means no frequency filter.
                frequencyItemList.add(new FrequencyItem(0, "All"));
                for (int i = 0; i < frequencyArray.length(); i++) {
                    // jsonObject is reused as the loop item here, after every payload field has
                    // been read from it.
                    jsonObject = frequencyArray.getJSONObject(i);
                    frequencyItemList.add(new FrequencyItem(jsonObject.getInt("frequency_id"), jsonObject.getString("frequency_name")));
                }

                for (int i = 0; i < domainArray.length(); i++) {
                    jsonObject = domainArray.getJSONObject(i);
                    domainNameList.add(jsonObject.getString("d_name"));
                    domainItemList.add(new DomainItem(jsonObject.getInt("d_id"), jsonObject.getString("d_name")));
                }
            } else if (action.equals(getResources().getString(R.string.invalid_session))) {
                    // The toast is posted to the UI thread because parsing runs in the background;
                    // the dialog dismissal, logout and finish are called directly from here.
                    dismissProgress();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.show(ClientMainPage.currentActivity,
                                    getString(R.string.session_expired), Toast.LENGTH_LONG, 3);
                        }
                    });
                    ObsanexHelper.logout(getActivity());
                    getActivity().finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // getActivity() can be null once the fragment is detached, and the toast is skipped
            // then.
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> ToastUtil.show(activity,
                        activity.getString(R.string.process_failed), Toast.LENGTH_LONG, 3));
            }
        }
    }

    /**
     * Offline it only shows a toast. Online it shows the indicator, restarts from offset 0 and
     * fetches without the blocking dialog. In recall modes this reloads filter data before the
     * first Show tap and reruns the current filters afterwards.
     */
    private void refresh() {
        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            swipeRefreshLayout.setRefreshing(true);
            filterCount = 0;
            fetchApprovalList(false);
        } else {
            ToastUtil.show(getActivity(),
                    getActivity().getString(R.string.no_internet),
                    Toast.LENGTH_LONG, 3);
        }
    }

    /**
     * Removes repeats in place and returns the same list object. The order becomes HashSet
     * iteration order, so ["B","A","B"] yields "A" and "B" in no guaranteed order.
     */
    private List<String> removeDuplicates(List<String> nameList) {
        Set<String> set = new HashSet<>();
        set.addAll(nameList);
        nameList.clear();
        nameList.addAll(set);
        return nameList;
    }

    /**
     * Builds a new adapter each time; the threshold of 1 is set only when there are names,
     * otherwise the field keeps its previous threshold.
     */
    private void setAssigneeAdapter() {
        StringArrayAdapter assigneeAdapter = new StringArrayAdapter(getActivity(), R.layout.custom_search_items, assigneeNamesList);
        assigneeNameInput.setAdapter(assigneeAdapter);
        if (assigneeNamesList.size() > 0) {
            assigneeNameInput.setThreshold(1);
        }
    }

    // Appends a red asterisk to the label text
    private void markRequired(TextView label, String dataElementName){

        // "Domain" becomes "Domain*", with the red span covering only positions 6 to 7, the
        // asterisk.
        SpannableStringBuilder b = new SpannableStringBuilder();
        b.append(dataElementName);
        int start = b.length();
        b.append("*");
        int end = b.length();

        b.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        label.setText(b);
    }

    /**
     * Same pattern as setAssigneeAdapter, for units.
     */
    private void setUnitAdapter() {
        StringArrayAdapter unitAdapter = new StringArrayAdapter(getActivity(), R.layout.custom_search_items, unitNameList);
        unitNameInput.setAdapter(unitAdapter);
        if (unitNameList.size() > 0) {
            unitNameInput.setThreshold(1);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only inflates the layout; views are bound in onViewCreated.
        return inflater.inflate(R.layout.frag_comp_app, container, false);
    }

    // Sets values to resources, arrays etc... and sends first set of approval tasks to server.
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bindViews must come first, because fetchApprovalList and the reply handling use the
        // views, cipher and progress dialog it creates.
        bindViews(view);

        serviceCaller = RequestFactory.getInstance();
        dbHandler = DatabaseHelper.getInstance(getActivity());
        dbWriter = DatabaseWriter.getInstance();
        dbCleaner = DatabaseCleaner.getInstance();
        appSettings = ComplianceRepository.getInstance();
        // Runs after the singletons are assigned, because request building uses serviceCaller and
        // first-page parsing uses dbCleaner.
        fetchApprovalList(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search item is tinted with the current theme colour.
        inflater.inflate(R.menu.ic_refresh, menu);
        MenuItem searchViewItem = menu.findItem(R.id.action_search);
        if (searchViewItem != null) {
            ObsanexHelper.tintMenuIcon(searchViewItem, ObsanexHelper.getThemeColor(getActivity(), ObsanexHelper.getInstance().getAppTheme(getActivity())));
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Search text filters the current adapter on every change; submit returns false, so the
     * SearchView keeps its default handling.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String newText) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            if (complianceAdapter != null) {
                complianceAdapter.filter(newText);
            }
            return true;
        }
    };

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);
        // Hides share and shows search. If any expected item or view is absent, the
        // NullPointerException is caught and the rest of the styling is skipped.
        try {
            MenuItem menuItem = menu.findItem(R.id.menu_item_share);
            MenuItem searchMenuItem = menu.findItem(R.id.action_search);
            menuItem.setVisible(false);
            searchMenuItem.setVisible(true);
            searchView = (SearchView) searchMenuItem.getActionView();
            searchView.setOnQueryTextListener(queryListener);
            EditText mySearchText = searchView.findViewById(R.id.search_src_text);
            mySearchText.setHintTextColor(Color.LTGRAY);
            mySearchText.setTextColor(ObsanexHelper.getThemeColor(getActivity(), ObsanexHelper.getInstance().getAppTheme(getActivity())));
            //Below code to set the search close icon color
            ImageView closeButton = toolbar.findViewById(R.id.search_close_btn);
            if (closeButton != null) {
                closeButton.getDrawable().setColorFilter(ObsanexHelper.getThemeColor(getActivity(), ObsanexHelper.getInstance().getAppTheme(getActivity())), PorterDuff.Mode.MULTIPLY);
            }
            ObsanexHelper.tintMenuIcon(searchMenuItem, ObsanexHelper.getThemeColor(getActivity(), ObsanexHelper.getInstance().getAppTheme(getActivity())));

        } catch (NullPointerException exc) {
            exc.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Adds a fixed value under "transition_effect" to the saved state.
        outState.putInt("transition_effect", 8);
    }

    /**
     * Empty, like the next two callbacks; nothing in this class registers the fragment itself as a
     * text watcher, and the filter fields use their own watchers.
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void onRefresh() {
        // Called by the swipe gesture.
        refresh();
    }

    /**
     * Rebuilds the list from the database via getUnitsWithCompliance. With rows it makes a new
     * adapter and shows the list. With none it hides the list, shows the empty message and hides
     * Show more, overriding the visibility updatePagination just set.
     */
    private void loadComplianceList() {

        dbHandler = DatabaseHelper.getInstance(AppController.getAppContext());
        complianceList = new ArrayList<>();

        complianceList = dbHandler.complianceRepository.getUnitsWithCompliance(dbHandler);
        if (complianceList.size() > 0) {
            complianceAdapter = new ComplianceListAdapter(AppController.getAppContext(), complianceList);
            listView.setAdapter(complianceAdapter);
            emptyMessageView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.INVISIBLE);
            emptyMessageView.setVisibility(View.VISIBLE);
            if (showMoreBtn != null)
                showMoreBtn.setVisibility(View.GONE);
        }
    }

    //method to create progressdialog object
    private void createProgressDialog() {
        // Not cancelable, so the back button cannot close it; in this class only dismissProgress
        // does.
        progress = new ProgressDialog(getActivity());
        progress.setMessage("Please wait...");
        progress.setCancelable(false);
    }

    //method to show progressdialog if its not null and not visble
    private void showProgress() {
        if (progress != null && !progress.isShowing()) {
            progress.show();
        }
    }

    /**
     * Public way to reload from the database and refresh the adapter.
     */
    public void refreshList() {
        loadComplianceList();
        if (complianceAdapter != null) {
            complianceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs parseResponse off the UI thread between showing and hiding the progress dialog;
     * reponseType, set during parsing, picks the UI follow-up in onPostExecute.
     */
    public class ResponseParseTask extends AsyncTask<Void, Void, Void> {

        String response;

        public ResponseParseTask(String response) {
            this.response = response;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Log.d("Response", "this.response" + this.response);
                parseResponse(this.response);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Stops the swipe indicator whether or not parsing succeeded, since doInBackground
            // catches every exception.
            swipeRefreshLayout.setRefreshing(false);
            dismissProgress();
            // A value of 1, from task list replies, pages and shows rows; any other value,
            // including the initial 0, builds the filter adapters.
            if (reponseType == 1) {
                updatePagination();
            } else {
                setupFilterAdapters();
            }
        }
    }

    //method for showing Filter Dialog
    private void showFilterDialog(final int filterType) {
        // Builds a fresh list dialog for one filter: 1 domains, 2 units, 3 acts, anything else
        // assignees. A pick goes through the same select methods with isByDialog true, so the text
        // field shows it.
        final Dialog customDialog = new Dialog(getActivity());
        final View customDialogView = getLayoutInflater().inflate(R.layout.layout_recall_custom_filter, null);

        ListView listItems = customDialogView.findViewById(R.id.listItems);
        TextView tvTitle = customDialogView.findViewById(R.id.tv_Filter_Title);
        Button crossBtn = customDialogView.findViewById(R.id.btn_close);
        String title = "";
        ArrayAdapter adapter = null;
        if (filterType == 1) {
            title = "Domain";
            adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, domainNameList);
        } else if (filterType == 2) {
            title = "Unit";
            adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, unitNameList);
        } else {
            title = "Assignee";
            if (filterType == 3) {
                title = "Act";
            }
            adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, assigneeNamesList);
        }
        // The lists shown are the same name lists behind the dropdowns, so they reflect the
        // current domain and unit narrowing.
        tvTitle.setText(title);
        listItems.setAdapter(adapter);
        listItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (filterType == 1) {
                    String selectedDomain = (String) adapterView.getItemAtPosition(i);
                    selectDomain(selectedDomain, true);
                } else if (filterType == 2) {
                    String selectedUnit = (String) adapterView.getItemAtPosition(i);
                    selectUnit(selectedUnit, true);
                } else if (filterType == 3) {
                    String selectedAssignee = (String) adapterView.getItemAtPosition(i);
                    selectActName(selectedAssignee, true, true);
                } else {
                    String selectedAssignee = (String) adapterView.getItemAtPosition(i);
                    selectActName(selectedAssignee, true, false);
                }
                // The dialog closes after any pick.
                customDialog.dismiss();
            }
        });


        // set listener to the crossBtn
        crossBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
            }
        });

        // set it to dialog and show it
        customDialog.setContentView(customDialogView);
        // The content view is set before the dialog is shown.
        customDialog.show();
    }

    //method to split current date
    private void parseCurrentDate() {
        // Splits on "-", taking the second part as the month text and the third as the year, so a
        // value shaped "a-b-c" with a numeric c is expected. Fewer parts or a non-numeric year
        // throw inside parseResponse and end in the failure toast; an empty date leaves both
        // unchanged.
        if (!currentDate.equalsIgnoreCase("")) {
            String[] dateSplittedString = currentDate.split("-");
            filterMonth = dateSplittedString[1];
            filterYear = Integer.valueOf(dateSplittedString[2]);
        }
    }

    /**
     * Encrypts the JSON built by fetchApprovalList and posts it to the client host's approval
     * path; the reply goes to onResponseReceived and failures go to onErrorReceived.
     */
    public void sendApprovalRequest() {
        final String requestString = cipher.encryptWithEeKey(requestObject.toString());
        Log.d(logTag, "Approval List Request" + requestObject.toString());

        JsonRequest approvalListRequest = new JsonRequest(Request.Method.POST, NativeUtility.getClientHost() + getString(R.string.compliance_approval), createSuccessListener(), createErrorListener()) {
            @Override
            public byte[] getBody() {
                try {
                    // The encrypted text is sent as bytes in the platform default charset, which
                    // is UTF-8 on Android.
                    return requestString.getBytes();
                } catch (Exception e) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestString, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                // The headers are the app's user-agent value and the caller value chosen in
                // fetchApprovalList.
                params.put(getResources().getString(R.string.user_agent), getResources().getString(R.string.obsanex_android));
                params.put(getResources().getString(R.string.caller_name), givenUsername);
                return params;
            }
        };
        // Queued on the app-wide Volley queue, which delivers callbacks on the main thread.
        AppController.getInstance().addToRequestQueue(approvalListRequest);
    }
}
