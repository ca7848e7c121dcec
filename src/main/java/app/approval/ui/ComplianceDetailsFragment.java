/*
 * Fetches the current compliance tasks for the chosen entity, stores them in the local
 * complianceDetails table and shows the list from that table. Each load posts the encrypted
 * requestData, which is unfiltered by default or set to one calendar view and date by applyFilter.
 * A good reply replaces the table rows, rebuilds the list and resets requestData to unfiltered. A
 * stored state shared with the calendar decides whether becoming visible triggers a load: 0 loads,
 * and 1 means a filtered request is already on its way. Views, codec and the first requestData are
 * set in onViewCreated, so every load depends on it having run.
 */
package app.approval.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.calendar.TaskFilterListener;
import app.data.DatabaseHelper;
import app.data.EncryptionHelper;
import app.data.NetworkUtil;
import app.request.ComplianceState;
import app.request.DownloadTask;
import app.request.ObsanexHelper;
import app.request.RequestFactory;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.aparajitha.obsanex.R;
import com.obsanex.activities.compliancetask.ComplianceHistory;
import com.obsanex.controllers.AppController;
import com.obsanex.services.NativeUtility;
import com.obsanex.widgets.wave.WaveSwipeRefreshLayout;

import compliance.ComplianceDetail;

import network.JsonRequest;

import toast.ToastUtil;

import ui.compliance.ComplianceAdapter;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the assignee's current compliance tasks for one entity. The reply is stored in the
 * complianceDetails table and the list is read back from it, so a tapped row opens
 * ComplianceHistory at the same index. A submitted task (result 3) reloads the list.
 */
public class ComplianceDetailsFragment extends Fragment
        implements WaveSwipeRefreshLayout.OnRefreshListener, TaskFilterListener {

    /**
     * Used as the request code for ComplianceHistory; onActivityResult checks it separately from
     * the result code, which must also be 3.
     */
    private static final int HISTORY_REQUEST = 3;
    private ListView listView;
    private ComplianceAdapter listAdapter;
    private List<ComplianceDetail> complianceItems = new ArrayList<>();
    private LinearLayout contentLayout;
    private TextView emptyText, slowLoadingText;
    private WaveSwipeRefreshLayout swipeLayout;
    private ProgressDialog progressDialog;
    private RequestFactory repository;
    private EncryptionHelper codec;
    /**
     * The body of the next request; sendRequest encrypts whatever this holds at call time, so it
     * must be set before any send.
     */
    private JSONArray requestData;
    private int domainId;
    private boolean isStarted = false;

    private Response.Listener<JsonRequest.ApiResponse> createSuccessListener() {
        return response -> handleResponse(response);
    }

    private Response.ErrorListener createErrorListener() {
        return error -> handleError(error);
    }

    /**
     * Stops every loading indicator first, so a failure never leaves the dialog or the swipe
     * spinner up.
     */
    private void handleError(VolleyError error) {
        hideProgress();
        slowLoadingText.setVisibility(View.GONE);
        swipeLayout.setRefreshing(false);
        try {
            // A 401 ends the session: app data is cleared, the user is logged out and the host
            // activity closes; any other failure only shows a toast.
            if (error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                AppController.getInstance().clearAppData();
                ObsanexHelper.logout(getActivity());
                ToastUtil.show(getActivity(), getString(R.string.session_expired), Toast.LENGTH_SHORT, 3);
                getActivity().finish();
            } else {
                ToastUtil.show(getActivity(), getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
            }
        } catch (NullPointerException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void handleResponse(JsonRequest.ApiResponse response) {
        swipeLayout.setRefreshing(false);
        hideProgress();
        slowLoadingText.setVisibility(View.GONE);
        // Result codes other than success and invalid session do nothing beyond the indicators
        // already hidden above.
        try {
            // The decrypted body is [resultCode, {"current_compliances": [...]}].
            JSONArray jsonArray = new JSONArray(codec.decryptWithDdKey(response.body));
            String resultCode = jsonArray.getString(0);
            if (resultCode.equals(getString(R.string.current_compliance_detail_success))) {
                JSONArray compliances = jsonArray.getJSONObject(1).getJSONArray("current_compliances");
                DatabaseHelper database = DatabaseHelper.getInstance(getActivity());
                // The table is emptied before the rows are inserted, so the list never mixes tasks
                // from two replies.
                database.cleaner.clearComplianceDetailsTable(database);
                for (int i = 0; i < compliances.length(); i++) {
                    // The index i becomes the row id, so the first task gets id 0, the second id
                    // 1, and so on.
                    database.writer.insertComplianceDetails(database, parseTask(i, compliances.getJSONObject(i)));
                }
                updateList();
                // As in the upcoming list: the next automatic load is unfiltered again.
                ObsanexHelper.getInstance().saveMStates(getActivity(), 0);
                // Resets requestData to the unfiltered request, so a swipe after a calendar filter
                // lists all tasks again.
                reloadData();
            } else if (resultCode.equals(getString(R.string.invalid_session))) {
                ToastUtil.show(getActivity(), getString(R.string.session_expired), Toast.LENGTH_SHORT, 3);
                ObsanexHelper.logout(getActivity());
                getActivity().finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A body that doesn't decrypt to the expected shape, or a required field of the wrong
            // type, ends here with the process_failed toast.
            ToastUtil.show(getActivity(), getString(R.string.process_failed), Toast.LENGTH_SHORT, 3);
        }
    }

    /**
     * One reply row as a table row; the row id is its index, which ComplianceHistory opens at.
     * Missing and null texts are stored as "".
     */
    private ComplianceDetail parseTask(int index, JSONObject task) throws JSONException {
        // Text fields go through text(), so a missing key and a JSON null both become "". Number
        // fields use optInt or optLong, so a missing key becomes 0.
        ComplianceDetail detail = new ComplianceDetail();
        detail.setId(index);
        detail.setCompName(text(task, getString(R.string.compliance_name)));
        detail.setDescription(text(task, getString(R.string.response_compliance_description)));
        detail.setStartDate(text(task, getString(R.string.response_start_date)));
        detail.setDueDate(text(task, getString(R.string.response_due_date)));
        detail.setAssignedOn(text(task, getString(R.string.assigned_on)));
        detail.setDomainName(text(task, getString(R.string.response_domain_name)));
        detail.setCompFreq(text(task, "frequency"));
        detail.setAgeing(text(task, "ageing"));
        // Only the first format file is kept, as in the upcoming list.
        detail.setFormatFileName(task.isNull("format_file_name") ? "" : task.getJSONArray("format_file_name").optString(0));
        detail.setCompStatus(text(task, "compliance_status"));
        detail.setValDate(text(task, "validity_date"));
        detail.setNextDueDate(text(task, "next_due_date"));
        detail.setUnitName(text(task, "unit_name"));
        detail.setAddress(text(task, "address"));
        detail.setRemarks(text(task, "remarks"));
        detail.setHistoryId(task.optInt("compliance_history_id"));
        detail.setComplianceId(task.optInt("compliance_id"));
        detail.setValidityDays(task.optInt("validity_settings_days"));
        detail.setUnitId(task.optInt("unit_id"));
        detail.setDomainId(task.optInt("domain_id"));
        detail.setDurationType(task.optInt("duration_type"));
        // The names of the files already attached, as a JSON array text.
        detail.setFiles(task.isNull("uploaded_documents") ? "" : task.getJSONArray("uploaded_documents").toString());
        detail.setTzDate(text(task, "tz_date"));
        detail.setTimeZone(text(task, "tz_name"));
        detail.setCompHistoryCount(task.optInt("comp_history_count"));
        detail.setDocumentSize(task.optLong("document_size"));
        detail.setSystemRemarks(text(task, "system_remarks"));
        detail.setOccurrenceRemarks(text(task, "occurrence_remarks"));
        detail.setDivisionName(text(task, "division"));
        detail.setCategoryName(text(task, "category"));
        detail.setActRuleName(text(task, "statu"));
        detail.setPenal(text(task, "penal_consequences"));
        detail.setInterimCount(task.optInt("interim_count"));
        detail.setDocReferenceNumber(text(task, "doc_ref_num"));
        detail.setIsActive(task.optInt("is_active"));
        detail.setExtendedDueDate(text(task, "extended_due_date"));
        detail.setRecallStatus(task.optInt("recall_status"));
        detail.setRecallRemarks(text(task, "recall_remarks"));
        detail.setLawUrl(text(task, "law_url"));
        detail.setApproverStatus(task.optInt("approver_status"));
        detail.setIsCtcyTask(task.optInt("is_ctcy_task"));
        detail.setRemarksCount(task.optInt("remarks_count"));
        detail.setIsNotApplicable(task.optInt("is_not_applicable"));
        detail.setEventName(text(task, "event_name"));
        detail.setEventDate(text(task, "event_date"));
        detail.setCompletionDate(text(task, "completion_date"));
        detail.setRecallType(task.optInt("recall_type"));
        detail.setDueRecallDays(task.optInt("due_recall_days"));
        detail.setStartCheckMode(task.optInt("start_check_mode"));
        detail.setRecallFlag(task.optInt("recall_flag"));
        return detail;
    }

    /**
     * isNull is true both for an absent key and for a JSON null; any other value is read as a
     * string, so a number 5 becomes "5".
     */
    private static String text(JSONObject object, String key) throws JSONException {
        return object.isNull(key) ? "" : object.getString(key);
    }

    private void updateList() {
        DatabaseHelper database = DatabaseHelper.getInstance(getActivity());
        // The list is always read back from the table, not from the reply, so the offline path in
        // refreshIfNeeded shows the same rows.
        complianceItems = database.repository.getComplianceDetails(database);
        slowLoadingText.setVisibility(View.GONE);
        if (complianceItems.size() > 0) {
            listAdapter = new ComplianceAdapter(listView, getActivity(), complianceItems, this);
            listView.setAdapter(listAdapter);
            listView.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        } else {
            // INVISIBLE rather than GONE keeps the list's space in the layout while the empty
            // message shows.
            listView.setVisibility(View.INVISIBLE);
            contentLayout.setVisibility(View.INVISIBLE);
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the row position is passed; ComplianceHistory finds the task from it, so the order of
     * the list must match the stored ids.
     */
    private void openTask(int position) {
        Intent intent = new Intent(getActivity(), ComplianceHistory.class);
        intent.putExtra(ComplianceState.detailsExtraKey, position);
        startActivityForResult(intent, HISTORY_REQUEST);
    }

    /**
     * Unlike refreshIfNeeded, this ignores the stored state and always sends when online; offline
     * it only shows a toast and leaves the list as it is.
     */
    private void loadData() {
        if (NetworkUtil.isConnected(getActivity())) {
            showProgress();
            sendRequest();
        } else {
            ToastUtil.show(getActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT, 3);
        }
    }

    private void reloadData() {
        requestData = repository.buildCurrentComplianceDetailRequest(getActivity(), 0,
                domainId, "", "", new int[]{0, 0}, codec);
    }

    /**
     * Used only when the page becomes visible, so a pending calendar filter (state 1) is not
     * overwritten by an unfiltered load.
     */
    private void refreshIfNeeded() {
        // As in the upcoming list: a request goes out only while the stored state is 0, and the
        // stored rows are shown when offline.
        if (NetworkUtil.isConnected(getActivity())) {
            if (ObsanexHelper.getInstance().getMStates(getActivity()) == 0) {
                showProgress();
                sendRequest();
            }
        } else {
            updateList();
        }
    }

    /**
     * The isShowing checks let show and hide be called in any order or repeatedly without stacking
     * or dismissing a dialog twice.
     */
    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The caller name and the encrypted body are worked out once here, so a retry of this request
     * sends the same body even if requestData changes later.
     */
    public void sendRequest() {
        String callerName = ObsanexHelper.getInstance().getFormUrl(getActivity(), 35);
        String encrypted = codec.encryptWithEeKey(requestData.toString());
        JsonRequest request = new JsonRequest(Request.Method.POST,
                NativeUtility.getClientHost() + getString(R.string.compliance_details),
                createSuccessListener(), createErrorListener()) {

            @Override
            public byte[] getBody() {
                try {
                    // The request's body is the encrypted text itself, sent as its bytes.
                    return encrypted == null ? null : encrypted.getBytes();
                } catch (Exception uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                            encrypted, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put(getString(R.string.user_agent), getString(R.string.obsanex_android));
                headers.put(getString(R.string.caller_name), callerName);
                return headers;
            }
        };
        // The reply comes back through handleResponse or handleError via the listeners created
        // above.
        AppController.getInstance().addToRequestQueue(request);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isStarted guards against the pager calling this before the views exist; once started,
        // each time the page is shown it may refresh.
        if (isStarted && isVisibleToUser) {
            refreshIfNeeded();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Opened on its own, or as the pager's current page, the list loads on the first start.
        if (!isStarted && getUserVisibleHint()) {
            refreshIfNeeded();
        }
        // Set after the check, so only the very first start can load from here.
        isStarted = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result from ComplianceHistory leaves the list as it was.
        if (requestCode == HISTORY_REQUEST && resultCode == 3) {
            loadData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_comp_upcoming_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        codec = new EncryptionHelper(getActivity());
        repository = RequestFactory.getInstance();
        listView = view.findViewById(R.id.upcoming_dtls_list);
        swipeLayout = view.findViewById(R.id.main_swipe);
        emptyText = view.findViewById(R.id.msg_text);
        contentLayout = view.findViewById(R.id.colors_labels);
        slowLoadingText = view.findViewById(R.id.label_slow_loading);
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        swipeLayout.setColorSchemeColors(Color.WHITE, Color.WHITE);
        swipeLayout.setOnRefreshListener(this);
        // A tap on a row opens its history by the row position.
        listView.setOnItemClickListener((parent, row, position, id) -> openTask(position));
        // A non-zero one-time entity id takes priority over the legal entity id.
        domainId = ObsanexHelper.getInstance().getOnetimeEntityId(getActivity()) != 0
                ? ObsanexHelper.getInstance().getOnetimeEntityId(getActivity())
                : ObsanexHelper.getInstance().getLegalEntityId(getActivity());
        // Builds the unfiltered request so that the first load, from onStart, has a body to send.
        reloadData();
    }

    @Override
    public void onRefresh() {
        // The swipe drops any calendar filter and sends at once, without checking the connection
        // or the stored state; an offline failure reaches handleError.
        reloadData();
        swipeLayout.setRefreshing(true);
        sendRequest();
    }

    @Override
    public void applyStatus(String fileUrl) {
        if (NetworkUtil.isConnected(getActivity())) {
            // The file is saved under the text after the last '/', so docs/report.pdf is saved as
            // report.pdf; a URL with no '/' keeps its whole text.
            new DownloadTask(getActivity()).execute(fileUrl, fileUrl.substring(fileUrl.lastIndexOf("/") + 1));
        } else {
            ToastUtil.show(getActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT, 3);
        }
    }

    /**
     * Lists the tasks of one calendar view (due, in progress, overdue, recall) on one date.
     */
    @Override
    public void applyFilter(String calendarView, String calendarDate) {
        // Stays visible until handleResponse or handleError hides it.
        slowLoadingText.setVisibility(View.VISIBLE);
        requestData = repository.buildCurrentComplianceDetailRequest(getActivity(), 0,
                domainId, calendarView, calendarDate, new int[]{0, 0}, codec);
        // Sent straight away, whatever the stored state; CalendarFragment has already set it to 1
        // so that the page's own visibility refresh is skipped.
        loadData();
    }
}
