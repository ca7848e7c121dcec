/*
 * Shows the upcoming compliance list for one entity. sendRequest queues an encrypted POST with
 * Volley. handleResponse decrypts the body, expects a JSON array holding a result code and then a
 * payload, and rebuilds complianceItems, the adapter and the total label. requestData is shared
 * state: onViewCreated, fetchData, reloadData and applyFilter rebuild it, and sendRequest sends
 * whatever it holds at that moment. A fetch starts from pull-to-refresh, the share item, a date
 * filter, or becoming visible after onStart while the helper's saved state is 0.
 */
package app.calendar;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.data.DatabaseHelper;
import app.data.EncryptionHelper;
import app.data.NetworkUtil;
import app.request.ObsanexHelper;
import app.request.DownloadTask;
import app.request.RequestFactory;

import com.aparajitha.obsanex.R;
import com.obsanex.activities.ClientMainPage;
import com.obsanex.controllers.AppController;
import com.obsanex.services.NativeUtility;
import com.obsanex.widgets.jazzylistview.view.JazzyListView;
import com.obsanex.widgets.wave.WaveSwipeRefreshLayout;

import compliance.ComplianceItem;

import toast.ToastUtil;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import network.JsonRequest;

import ui.adapter.ComplianceAdapter;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpcomingDetailsFragment extends Fragment
        implements WaveSwipeRefreshLayout.OnRefreshListener, TaskFilterListener {
    private static UpcomingDetailsFragment instance;
    private JazzyListView listView;
    private ComplianceAdapter listAdapter;
    /**
     * Owned by this fragment and handed to each new ComplianceAdapter. handleResponse clears and
     * refills it.
     */
    private List<ComplianceItem> complianceItems;
    private LinearLayout contentLayout;
    private LinearLayout bottomLayout;
    private int scrollPosition = 0;
    private boolean scrollPending = false;
    private boolean refreshPending;
    /**
     * Request payload built by the repository. It must be set before sendRequest runs, which is
     * why onViewCreated builds it once up front.
     */
    private JSONArray requestData;
    private RequestFactory repository;
    /**
     * Chosen in onViewCreated. A value of 0 makes refreshIfNeeded show the no-data view instead of
     * fetching.
     */
    private int domainId;
    private WaveSwipeRefreshLayout swipeLayout;
    /**
     * Kept across recreation through onSaveInstanceState. The start value 8 is not applied to the
     * list unless a saved state restores it.
     */
    private int transitionEffect = 8;
    private ProgressDialog progressDialog;
    private String fromDate, toDate;
    private int[] range = {0, 0};
    private Boolean isVisibleToUser = false;
    /**
     * Set in onStart and read by setUserVisibleHint, which holds back fetching until the fragment
     * has started.
     */
    private Boolean isStarted = false;
    private SearchView searchView;
    private TextView slowLoadingText, totalText;
    private ArrayList<Integer> selectedDomains = new ArrayList<>();
    private TextView emptyText;
    private String tag = UpcomingDetailsFragment.class.getSimpleName();
    EncryptionHelper codec;
    private int totalCount;
    /**
     * Routes every successful response to handleResponse.
     */
    @SuppressLint("LongLogTag")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Response.Listener<JsonRequest.ApiResponse> createSuccessListener() {
        return response -> handleResponse(response);
    }

    /**
     * Both the progress dialog and the pull-to-refresh spinner are cleared first, so neither stays
     * up whatever the status.
     */
    private void handleError(VolleyError error) {
        hideProgress();
        stopRefreshing();
        String errorMessage = null;
        try {
            // Without a network response only a toast is shown. A 401 clears app data and logs
            // out. Any other status shows the failure toast.
            if (error.networkResponse == null) {
                errorMessage = getString(R.string.process_failed);
                ToastUtil.show( getActivity(), errorMessage, Toast.LENGTH_LONG, 3);
            } else if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                errorMessage = getString(R.string.session_expired);
                AppController.getInstance().clearAppData();
                ObsanexHelper.logout(getActivity());
                ToastUtil.show( getActivity(), errorMessage, Toast.LENGTH_SHORT, 3);
                getActivity().finish();
            } else {
                errorMessage = getString(R.string.process_failed);
                ToastUtil.show(getActivity(), errorMessage, Toast.LENGTH_LONG, 3);
            }
        } catch (NullPointerException e) {
            // Once the fragment is detached, getActivity returns null and getString throws
            // IllegalStateException. Both are caught so a late error callback does not crash.
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private Response.ErrorListener createErrorListener() {
        return error -> handleError(error);
    }

    /**
     * Unlike fetchData, this sends requestData as it stands without rebuilding it, so the dates
     * set by applyFilter are kept.
     */
    private void loadData() {
        if (NetworkUtil.isConnected(getActivity())) {
            showProgress();
            sendRequest();
        } else {
            ToastUtil.show( getActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT, 3);
        }
    }

    private void setupRefresh() {
        // The same white passed twice gives a single-color spinner. This fragment itself receives
        // onRefresh.
        swipeLayout.setColorSchemeColors(Color.WHITE, Color.WHITE);
        swipeLayout.setOnRefreshListener(this);
    }

    private void stopRefreshing() {
        if (swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(false);
        }
    }

    /**
     * The wave color follows the app theme held by the helper, and any value outside 0 to 3 is
     * treated like theme 0.
     */
    private void applyWaveColor() {
        switch (ObsanexHelper.getInstance().getAppTheme(getActivity())) {
            case 0:
                swipeLayout.setWaveColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDarkThemeOne));
                break;
            case 1:
                swipeLayout.setWaveColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDarkThemeTwo));
                break;
            case 2:
                swipeLayout.setWaveColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDarkThemeThree));
                break;
            case 3:
                swipeLayout.setWaveColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryThemeFour));
                break;
            default:
                swipeLayout.setWaveColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDarkThemeOne));
                break;
        }
    }

    private void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void showNoData() {
        listView.setVisibility(View.INVISIBLE);
        contentLayout.setVisibility(View.INVISIBLE);
        emptyText.setVisibility(View.VISIBLE);
        slowLoadingText.setVisibility(View.GONE);
    }

    /**
     * Used by applyFilter to hide the list while a filtered request is in flight. The response
     * path later chooses between the list and the no-data view.
     */
    private void showSlowLoading() {
        listView.setVisibility(View.INVISIBLE);
        contentLayout.setVisibility(View.INVISIBLE);
        emptyText.setVisibility(View.GONE);
        slowLoadingText.setVisibility(View.VISIBLE);
    }

    private void initViews(View rootView) {
        // The codec is created first because onViewCreated uses it to build the first request
        // right after this method returns.
        codec = new EncryptionHelper(getActivity());
        ClientMainPage clientMainPage = (ClientMainPage) getActivity();
        ImageView legaEntity = (ImageView) ClientMainPage.toolbar.findViewById(R.id.lega_entity);
        if (ObsanexHelper.getInstance().shouldShowLegalEntity(getActivity()))
            legaEntity.setVisibility(View.VISIBLE);
        complianceItems = new ArrayList<>();
        listView = (JazzyListView) rootView.findViewById(R.id.upcoming_dtls_list);
        swipeLayout = (WaveSwipeRefreshLayout) rootView.findViewById(R.id.main_swipe);
        emptyText = (TextView) rootView.findViewById(R.id.msg_text);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.colors_labels);
        bottomLayout = (LinearLayout) rootView.findViewById(R.id.sticky_bottom);
        slowLoadingText = (TextView) rootView.findViewById(R.id.label_slow_loading);
        totalText = (TextView) rootView.findViewById(R.id.total_upcoming);
        // Not cancelable, so a back press cannot dismiss it. It closes only through hideProgress
        // on a response or an error.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        applyWaveColor();
    }

    private void handleResponse(JsonRequest.ApiResponse response) {

        // The spinner and dialog are cleared before parsing, so they go away even if the body
        // fails to decrypt or parse.
        swipeLayout.setRefreshing(false);
        if (!refreshPending ) {
            hideProgress();
        }
        hideProgress();
        refreshPending=false;
        String data = response.body;
        try {
            String resp = codec.decryptWithDdKey(data);
            JSONArray jsonArray = new JSONArray(resp);
            Log.d("Upcoming",""+jsonArray.toString());
            new DatabaseHelper(getActivity());
            JSONObject obj;

            String resultCode;

            // The decrypted body must be an array whose index 0 is the result code and index 1 the
            // payload object. A shorter array throws JSONException and lands in the catch below.
            obj = jsonArray.getJSONObject(1);
            resultCode = jsonArray.getString(0);

            // Only the success code and the invalid-session code are handled. Any other code
            // leaves the list unchanged and shows no message.
            if (resultCode.equals(getResources().getString(R.string.upcoming_compliance_detail_success))) {
                JSONArray compliances = obj.getJSONArray(getResources().getString(R.string.upcoming_compliances));
                ComplianceItem details;

                complianceItems.clear();

                for (int i = 0; i < compliances.length(); i++) {
                    JSONObject complianceJson = compliances.getJSONObject(i);
                    ObsanexHelper.logLongString(complianceJson.toString());
                    String formatName = "";
                    // isNull is true for both a missing key and a JSON null, so such items get an
                    // empty format name. Otherwise only the first file name in the array is kept.
                    if (!complianceJson.isNull(getResources().getString(R.string.upcoming_format_file_name))) {
                        JSONArray jarrayDocs = complianceJson.getJSONArray(getResources().getString(R.string.upcoming_format_file_name));
                        formatName = jarrayDocs.getString(0);
                    }
                    // Each of these keys must exist. A single missing field throws JSONException
                    // and ends the whole loop, after the list has already been cleared.
                    String status = complianceJson.getString("statu");
                    String unit_name = complianceJson.getString("unit_name");
                    String address = complianceJson.getString("address");
                    String division = complianceJson.getString("division");
                    String category = complianceJson.getString("category");
                    String penal_consequences = complianceJson.getString("penal_consequences");
                    details = new ComplianceItem(complianceJson.getString(getResources().getString(R.string.compliance_name)),
                            complianceJson.getString(getResources().getString(R.string.response_compliance_description)),
                            complianceJson.getString(getResources().getString(R.string.response_start_date)),
                            complianceJson.getString(getResources().getString(R.string.response_due_date)),
                            complianceJson.getString(getResources().getString(R.string.assigned_on)),
                            complianceJson.getString(getResources().getString(R.string.response_domain_name)),
                            formatName,
                            complianceJson.getString("frequency"),
                            division,category,status,penal_consequences,unit_name,address);
                    complianceItems.add(details);
                }

                totalCount = obj.getInt("total_count");

                // Hidden first so that a zero total also hides a count left over from an earlier
                // response. For total_count 5, the label reads the resource text followed by 5.
                totalText.setVisibility(View.GONE);
                if (totalCount > 0) {
                    totalText.setText(getResources().getString(R.string.total_upcoming_compliance) + totalCount);
                    totalText.setVisibility(View.VISIBLE);
                }
                try {
                    updateList();
                    // Writes state 0 so the next refreshIfNeeded will fetch again. reloadData then
                    // resets requestData to an undated request, so a later fetch on becoming
                    // visible sends no date filter.
                    ObsanexHelper.getInstance().saveMStates(getActivity(),0);
                    reloadData();
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                }

            } else if (resultCode.equals(getResources().getString(R.string.invalid_session))) {
                ToastUtil.show( getActivity(), getString(R.string.session_expired), Toast.LENGTH_SHORT, 3);
                ObsanexHelper.logout(getActivity());
                getActivity().finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            slowLoadingText.setVisibility(View.GONE);
            ToastUtil.show( getActivity(), getString(R.string.process_failed), Toast.LENGTH_SHORT, 3);
        }
    }

    /**
     * Always clears the dates and range before rebuilding the request. The request is queued
     * first, and isRefresh then picks the pull spinner or the progress dialog as the indicator.
     */
    private void fetchData(boolean isRefresh) {
        if (NetworkUtil.isConnected(getActivity())) {
            fromDate = "";
            toDate = "";
            range = new int[]{0, 0};
            requestData = repository.buildUpcomingComplianceDetailRequest(getActivity(), 0,
                    domainId, fromDate, toDate, range, codec);
            sendRequest();
            if (isRefresh) {
                swipeLayout.setRefreshing(true);
            } else {
                showProgress();
            }
        } else {
            ToastUtil.show( getActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT, 3);
        }
    }

    /**
     * Rebuilds requestData without sending it, leaving the next send with empty dates and range 0,
     * 0.
     */
    private void reloadData(){
        fromDate = "";
        toDate = "";
        range = new int[]{0, 0};
        requestData = repository.buildUpcomingComplianceDetailRequest(getActivity(), 0,
                domainId, fromDate, toDate, range, codec);

    }

    /**
     * A new adapter is built on each call rather than updating the old one. With no items, the
     * no-data view replaces the list. A pending scroll is applied once and then cleared.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void updateList() {

        slowLoadingText.setVisibility(View.VISIBLE);
        if (complianceItems.size() > 0) {
            slowLoadingText.setVisibility(View.GONE);
            listAdapter = new ComplianceAdapter(listView, getActivity(), complianceItems, this);
            listView.setAdapter(listAdapter);
            listAdapter.notifyDataSetChanged();
            listView.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);

        } else {
            showNoData();
        }
        if (scrollPending) {
            listView.setSelection(scrollPosition);
            scrollPending = false;
        }
    }

    private void setTransitionEffect(int effect) {
        transitionEffect = effect;
        listView.setTransitionEffect(effect);
    }

    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Fetches only when online, an entity is chosen and the helper's saved state is 0. Offline, it
     * redraws from the items already held, which shows the no-data view if none were loaded.
     */
    private void refreshIfNeeded() {
        if (NetworkUtil.isConnected(getActivity())) {
            if (domainId != 0) {
                if(ObsanexHelper.getInstance().getMStates(getActivity())==0){
                    showProgress();
                    sendRequest();
                }
            } else {
                showNoData();
            }
        } else {
            updateList();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The share action acts here as a manual reload that also clears any date filter.
        if (item.getItemId() == R.id.menu_item_share) {
            fetchData(false);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Filtering only works once a response has created listAdapter. Returning false from submit
     * leaves the SearchView's own submit handling in place.
     */
    SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String s) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            if (listAdapter != null) {
                listAdapter.filter(s);
            }
            return true;
        }
    };

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem shareItem = menu.findItem(R.id.menu_item_share);
        final MenuItem item = menu.findItem(R.id.action_search);

        // Re-shows the items that ComplianceDashboardFragment hides and reattaches the search
        // listener on each menu prepare. A missing item or action view leads to the caught
        // NullPointerException.
        try {
            shareItem.setVisible(true);
            item.setVisible(true);
            searchView = (SearchView) item.getActionView();
            searchView.setOnQueryTextListener(searchListener);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        // Refreshes only after onStart has run and while visible, so a visibility change before start
        // does nothing.
        if (isStarted && isVisibleToUser) {
            refreshIfNeeded();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("transition_effect", transitionEffect);
    }

    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @SuppressLint("NewApi")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        instance = this;
        fromDate = "";
        toDate = "";
        initViews(view);
        setupRefresh();
        setHasOptionsMenu(true);
        repository = RequestFactory.getInstance();
        // The one-time entity id wins when it is non-zero. For example, one-time 0 and legal 12
        // give domainId 12.
        domainId =
                ObsanexHelper.getInstance().getOnetimeEntityId(getActivity()) != 0
                        ? ObsanexHelper.getInstance().getOnetimeEntityId(getActivity())
                        : ObsanexHelper.getInstance().getLegalEntityId(getActivity());
        // The contains check keeps the id from being added twice when the view is recreated.
        if (!selectedDomains.contains(domainId)) {
            selectedDomains.add(domainId);
        }
        range = new int[]{0, 0};
        requestData = repository.buildUpcomingComplianceDetailRequest(
                getActivity(), 0, domainId, fromDate, toDate, range, codec);
        ClientMainPage.resetButton.setVisibility(View.GONE);
        // Only a restored fragment applies a transition effect to the list, defaulting to 1 if the
        // key is missing.
        if (savedInstanceState != null) {
            transitionEffect = savedInstanceState.getInt("transition_effect", 1);
            setTransitionEffect(transitionEffect);
        }
        startListAnimation();
    }

    /**
     * Plays the bottom_up animation on the list when the view is created.
     */
    public void startListAnimation() {
        Animation bottomUp = AnimationUtils.loadAnimation(getActivity(),
                R.anim.bottom_up);

        AnimationUtils.loadAnimation(getActivity(),
                R.anim.bottom_down);

        listView.startAnimation(bottomUp);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_comp_upcoming_details, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Supplies the share and search items that onPrepareOptionsMenu makes visible.
        inflater.inflate(R.menu.ic_refresh, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onRefresh() {
        fetchData(true);
    }

    /**
     * Send the repository request to api
     */
    public void sendRequest() {
        // 35 is passed to the helper as is, and the value it returns is sent as the caller-name
        // header.
        String callerName = ObsanexHelper.getInstance().getFormUrl(getActivity(), 35);
        // Encrypted once here, so getBody returns the same bytes each time the body is asked for.
        String encrypted = codec.encryptWithEeKey(requestData.toString());
        JsonRequest mClassRequest = new JsonRequest(
                Request.Method.POST,
                NativeUtility.getClientHost() + getString(R.string.compliance_details),
                createSuccessListener(),
                createErrorListener()) {

            @Override
            public byte[] getBody() {
                try {

                    // String.getBytes uses the platform default charset, which is UTF-8 on
                    // Android, matching the declared content type.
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
                // Header names and values both come from string resources, so changing those
                // resources changes what the server receives.
                headers.put(UpcomingDetailsFragment.this.getResources().getString(R.string.user_agent),
                        UpcomingDetailsFragment.this.getResources().getString(R.string.obsanex_android));
                headers.put(UpcomingDetailsFragment.this.getResources().getString(R.string.caller_name), callerName);

                return headers;
            }
        };

        AppController.getInstance().addToRequestQueue(mClassRequest);

    }

    @Override
    public void applyStatus(String fileUrl) {
        String zipFile;
        String fileurl;
        String fileName;
        fileurl = fileUrl;
        // The text after the last slash is URL-decoded and used as the file name. For
        // …/docs/Annual%20Return.pdf that gives "Annual Return.pdf"; a value with no slash keeps
        // the whole string.
        int index = fileurl.lastIndexOf("/");
        fileName = fileurl.substring(index + 1);
        fileName = Uri.decode(fileName);
        zipFile = fileName;
        if (NetworkUtil.isConnected(getActivity())) {
            new DownloadTask(getActivity()).execute(fileurl, zipFile);
        } else {
            ToastUtil.show( getActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT, 3);
        }
    }

    @Override
    public void applyFilter(String fromDate, String toDate) {
        // Stores the dates so later sends use them, keeps the current range, and hides the list
        // before loading. Offline, loadData only shows a toast, and the slow-loading text stays
        // visible.
        this.fromDate = fromDate;
        this.toDate = toDate;
        showSlowLoading();
        requestData = repository.buildUpcomingComplianceDetailRequest(
                getActivity(), 0, domainId, this.fromDate, this.toDate, range, codec);
        loadData();
    }
}
