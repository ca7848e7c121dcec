/*
 * Shows the on-occurrence compliances for the selected legal entity as a list of unit groups,
 * fetched from the server one page at a time. onViewCreated sets up the views and then calls
 * loadCompliances, which builds a request using the running loadedCount offset.
 * fetchComplianceDetails posts that request encrypted, and onComplianceResponse decrypts the
 * reply, merges it into complianceGroups and shows it through a new ComplianceAdapter. The show
 * more button keeps the current groups and asks for the next page, while pull-to-refresh resets
 * the offset so the reply replaces them. loadedCount, totalCount and loadingMore are the state
 * these paths share; failures close the progress indicators before a toast or a logout.
 */
package app.approval.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.aparajitha.obsanex.R;
import com.obsanex.activities.ClientMainPage;
import com.obsanex.activities.onoccurrence.OnOccurrenceComplianceActivity;
import com.obsanex.controllers.AppController;
import com.obsanex.services.NativeUtility;
import com.obsanex.widgets.wave.WaveSwipeRefreshLayout;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.data.EncryptionHelper;
import app.data.NetworkUtil;
import app.request.ObsanexHelper;
import app.request.RequestFactory;
import analytics.AnalyticsTracker;
import toast.ToastUtil;
import models.Compliance;
import models.ComplianceGroup;
import network.JsonRequest;
import ui.adapters.ComplianceAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnOccurrenceComplianceFragment extends Fragment implements WaveSwipeRefreshLayout.OnRefreshListener {
    private WaveSwipeRefreshLayout swipeRefreshLayout;
    private ProgressDialog progressDialog;
    private Button showMoreButton;
    LinearLayout bottomLayout;
    public TextView messageText;
    public ListView listView;
    public ComplianceAdapter adapter;
    /**
     * Encrypts each request body and decrypts each reply; created in initViews, so nothing may
     * load before that runs.
     */
    EncryptionHelper requestCodec;
    private RequestFactory complianceService;
    /**
     * One entry per unit name, in the order the replies first bring them; item positions in the
     * list index into it.
     */
    private ArrayList<ComplianceGroup> complianceGroups;
    private JSONArray requestBody;
    /**
     * Entity id of the last request, also handed to the detail screen.
     */
    private int legalEntityId = 0;
    private int totalCount = 0;
    /**
     * Count of compliances received so far, sent as the offset of the next page request.
     */
    private int loadedCount = 0;
    private SearchView searchView;
    /**
     * True once show more has been pressed; it makes the next reply extend complianceGroups
     * instead of replacing it.
     */
    boolean loadingMore = false;

    /**
     * Filters the current adapter on every keystroke and does nothing until a first reply has
     * built one. Returning false on submit leaves the SearchView's default submit handling in
     * place.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String s) {
            if (adapter != null) adapter.filter(s);
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String s) {
            return false;
        }
    };

    /**
     * Shared failure path: clears both indicators at once, then waits one second before showing
     * the message. It skips the message if the fragment was detached meanwhile, because
     * showErrorMessage needs the activity and string resources.
     */
    private void handleError(VolleyError error) {
        dismissProgress();
        stopRefreshing();
        new Handler().postDelayed(() -> {
            if (isAdded()) showErrorMessage(error);
        }, 1000);
    }

    /**
     * Both listener factories only route Volley callbacks to the handlers below.
     */
    private Response.Listener<JsonRequest.ApiResponse> createSuccessListener() {
        return response -> onComplianceResponse(response);
    }

    private Response.ErrorListener createErrorListener() {
        return error -> onErrorResponse(error);
    }

    /**
     * The entity id prefers the one-time entity id and falls back to the legal entity id when that
     * is 0. The request carries loadedCount, so a first load asks from 0 and show more asks from
     * the count already received.
     */
    private void loadCompliances() {
        legalEntityId = ObsanexHelper.getInstance().getOnetimeEntityId(getActivity()) != 0 ?
                ObsanexHelper.getInstance().getOnetimeEntityId(getActivity()) :
                ObsanexHelper.getInstance().getLegalEntityId(getActivity());

        requestBody = complianceService.buildOnOccurrenceCompliancesWithoutUnitRequest(getActivity(), loadedCount, legalEntityId, requestCodec);
        // The main page's reset button is hidden on every load, the first one included.
        ClientMainPage.resetButton.setVisibility(View.GONE);
        // Without a network only a toast is shown: no dialog opens and the offset is unchanged, so
        // pressing show more again asks for the same page.
        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            showProgress();
            fetchComplianceDetails();
        } else {
            ToastUtil.showToast(ClientMainPage.currentActivity, getString(R.string.no_internet), Toast.LENGTH_LONG, 3);
        }
    }

    private void stopRefreshing() {
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Maps the stored theme index 0 to 3 onto wave, button and bottom bar colors, and any other
     * value gets theme one's styling. Themes 2 and 3 color the bottom bar with their accent color
     * rather than the dark primary.
     */
    private void applyTheme() {
        switch (ObsanexHelper.getInstance().getAppTheme(getActivity())) {
            case 0 :
                swipeRefreshLayout.setWaveColor(ContextCompat.getColor(getActivity(),R.color.colorPrimaryDarkThemeOne));
                showMoreButton.setBackgroundResource(R.drawable.button_round_one);
                bottomLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkThemeOne));
                break;
            case 1:
                swipeRefreshLayout.setWaveColor(ContextCompat.getColor(getActivity(),R.color.colorPrimaryDarkThemeTwo));
                showMoreButton.setBackgroundResource(R.drawable.button_round_two);
                bottomLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkThemeTwo));
                break;
            case 2:
                swipeRefreshLayout.setWaveColor(ContextCompat.getColor(getActivity(),R.color.colorPrimaryDarkThemeThree));
                showMoreButton.setBackgroundResource(R.drawable.button_round_three);
                bottomLayout.setBackgroundColor(getResources().getColor(R.color.colorAccentThemeThree));
                break;
            case 3:
                swipeRefreshLayout.setWaveColor(ContextCompat.getColor(getActivity(),R.color.colorPrimaryThemeFour));
                showMoreButton.setBackgroundResource(R.drawable.button_round_four);
                bottomLayout.setBackgroundColor(getResources().getColor(R.color.colorAccentThemeFour));
                break;
            default:
                swipeRefreshLayout.setWaveColor(ContextCompat.getColor(getActivity(),R.color.colorPrimaryDarkThemeOne));
                showMoreButton.setBackgroundResource(R.drawable.button_round_one);
                bottomLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkThemeOne));
                break;
        }
    }

    private void dismissProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Must run before the first load, since it creates requestCodec and the progress dialog that
     * loadCompliances and both reply handlers use.
     */
    private void initViews(View view) {
        requestCodec = new EncryptionHelper(getActivity());
        ClientMainPage activity = (ClientMainPage) getActivity();
        ImageView legalEntityImage = ClientMainPage.toolbar.findViewById(R.id.lega_entity);
        // Only ever shows the toolbar's legal entity icon; this path never hides it.
        if (ObsanexHelper.getInstance().shouldShowLegalEntity(getActivity())) legalEntityImage.setVisibility(View.VISIBLE);
        createProgressDialog();
        complianceGroups = new ArrayList<ComplianceGroup>();
        listView = (ListView) view.findViewById(R.id.lvExp);
        messageText = (TextView) view.findViewById(R.id.msg_text);
        bottomLayout = view.findViewById(R.id.sticky_bottom);
        showMoreButton = view.findViewById(R.id.show_more);
        swipeRefreshLayout = (WaveSwipeRefreshLayout) view.findViewById(R.id.main_swipe);
        swipeRefreshLayout.setColorSchemeColors(Color.WHITE, Color.WHITE);
        // Pulls reach onRefresh, which goes to reloadCompliances.
        swipeRefreshLayout.setOnRefreshListener(this);
        applyTheme();
        listView.setOnItemClickListener((adapterView, view1, i, l) -> {
            openComplianceDetail(adapterView, view1, i, l);
        });
        showMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks the next reply as an append, so the loaded groups stay and units already
                // shown can grow.
                loadingMore = true;
                loadCompliances();
            }
        });
    }

    /**
     * A 401 counts as an expired session: app data is cleared, the user is logged out and the
     * hosting activity finishes. A failure with no response at all, or any other status, only gets
     * the generic failure toast, and a null pointer is caught if the activity is already gone.
     */
    private void showErrorMessage(VolleyError error) {
        try {
            if (error.networkResponse == null) {
                ToastUtil.showToast(getActivity(), getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
            } else if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                AppController.getInstance().clearAppData();
                ObsanexHelper.logout(getActivity());
                ToastUtil.showToast(getActivity(), getString(R.string.session_expired), Toast.LENGTH_SHORT, 3);
                getActivity().finish();
            } else {
                ToastUtil.showToast(getActivity(), getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply decrypts to a JSON array. Element 0 is a status string and, on success, element 1
     * holds total_count and onoccur_compliances, an object mapping each unit name to its
     * compliance array. Both indicators close first, whatever the outcome.
     */
    private void onComplianceResponse(JsonRequest.ApiResponse response) {
        dismissProgress();
        String encryptedResponse = response.body;
        swipeRefreshLayout.setRefreshing(false);
        // Kept so that a parse failure can roll the offset back and the next attempt repeats the
        // same page.
        int startCount = loadedCount;
        try {
            String decryptedResponse = requestCodec.decryptWithDdKey(encryptedResponse);
            JSONArray complianceArray = new JSONArray(decryptedResponse);
            String status = complianceArray.getString(0);
            if (status.equals("GetOnOccurrenceCompliancesSuccess")) {
                JSONObject jsonObject = complianceArray.getJSONObject(1);
                totalCount = jsonObject.getInt("total_count");
                JSONObject complianceObject = jsonObject.getJSONObject("onoccur_compliances");
                JSONArray compliances;
                Compliance compliance;
                // An empty result hides the list and shows the message text, unless show more
                // brought it while groups are listed; then only the show more button goes.
                if (complianceObject.length() > 0) {
                    Iterator<String> iterator = complianceObject.keys();
                    boolean isAddedAlready = false;
                    // A first load or a refresh starts a new group list; show more keeps the old
                    // one.
                    if (!loadingMore) {
                        complianceGroups = new ArrayList<ComplianceGroup>();
                    }
                    while (iterator.hasNext()) {
                        String unitName = iterator.next();
                        ArrayList<Compliance> eachUnitCompliances = new ArrayList<Compliance>();
                        compliances = complianceObject.getJSONArray(unitName);
                        // Each parsed compliance adds one to loadedCount. A missing field throws
                        // and jumps to the catch, which restores the offset.
                        for (int i = 0; i < compliances.length(); i++) {
                            JSONObject complianceKeyObject = compliances.getJSONObject(i);
                            compliance = new Compliance(complianceKeyObject.getString("compliance_name"),
                                    complianceKeyObject.getString("tz_name"),
                                    complianceKeyObject.getString("description"),
                                    complianceKeyObject.getString("complete_within_days"),
                                    complianceKeyObject.getString("statutory_provision"),
                                    complianceKeyObject.getInt("unit_id"),
                                    complianceKeyObject.getString("current_date"),
                                    complianceKeyObject.getInt("compliance_id"),
                                    complianceKeyObject.getInt("ac_id"));
                            eachUnitCompliances.add(compliance);
                            loadedCount += 1;
                        }
                        // If a new unit name matches an existing group ignoring case, its
                        // compliances are appended after the old ones in a new list. For example,
                        // group "Plant A" with 3 entries plus 2 under "plant a" gives 5. Otherwise
                        // a group is added holding this reply's total_count and current_date.
                        if (complianceGroups.size() > 0) {
                            isAddedAlready = false;
                            for (ComplianceGroup group : complianceGroups) {
                                if (group.getCategory().equalsIgnoreCase(unitName)) {
                                    ArrayList<Compliance> containCompliances = new ArrayList<>();
                                    containCompliances.addAll(group.getCompliances());
                                    containCompliances.addAll(eachUnitCompliances);
                                    group.setCompliances(containCompliances);
                                    isAddedAlready = true;
                                    break;
                                }
                            }
                            if (!isAddedAlready) {
                                complianceGroups.add(new ComplianceGroup(jsonObject.getInt("total_count"), jsonObject.getString("current_date"), unitName, eachUnitCompliances));
                            }
                        } else {
                            complianceGroups.add(new ComplianceGroup(jsonObject.getInt("total_count"), jsonObject.getString("current_date"), unitName, eachUnitCompliances));
                        }
                    }
                    // Example: total_count 25 with pages of 10, 10 and 5 brings loadedCount to 10,
                    // 20 and 25, so the button shows after the first two replies and hides after
                    // the third.
                    if (totalCount > loadedCount) {
                        showMoreButton.setVisibility(View.VISIBLE);
                    } else {
                        showMoreButton.setVisibility(View.GONE);
                    }
                    // Once everything has arrived the offset goes back to 0, so a later request
                    // asks from the start again.
                    if (totalCount == loadedCount) {
                        loadedCount = 0;
                    }
                    // Builds a new adapter over the whole group list on each reply.
                    showList();
                } else if (loadingMore && !complianceGroups.isEmpty()) {
                    showMoreButton.setVisibility(View.GONE);
                } else {
                    listView.setVisibility(View.INVISIBLE);
                    messageText.setVisibility(View.VISIBLE);
                }
            } else if (status.equals("InvalidSessionToken")) {
                ToastUtil.showToast(ClientMainPage.currentActivity, getString(R.string.session_expired), Toast.LENGTH_LONG, 3);
                ObsanexHelper.logout(getActivity());
                getActivity().finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            loadedCount = startCount;
            if (isAdded()) {
                ToastUtil.showToast(getActivity(), getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
            }
        }
    }

    private void onErrorResponse(VolleyError error) {
        handleError(error);
    }

    /**
     * The tapped position indexes complianceGroups directly. That group's compliances, its unit
     * name and the entity id of the last request go to the detail activity.
     */
    private void openComplianceDetail(AdapterView<?> parent, View view, int position, long id) {
        if (isAdded()) {
            AnalyticsTracker.getInstance().trackClick(view);
            Intent complianceDetailIntent = new Intent(AppController.getAppContext(), OnOccurrenceComplianceActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("compliance", complianceGroups.get(position).getCompliances());
            bundle.putString("unit_name", complianceGroups.get(position).getCategory());
            bundle.putInt("le_id", legalEntityId);
            complianceDetailIntent.putExtras(bundle);
            startActivity(complianceDetailIntent);
        }
    }

    /**
     * Pull-to-refresh clears loadingMore and the offset so the reply replaces the current groups.
     * Without a network it stops the spinner that the pull started.
     */
    private void reloadCompliances() {
        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            loadingMore = false;
            loadedCount = 0;
            swipeRefreshLayout.setRefreshing(true);
            loadCompliances();
        } else {
            stopRefreshing();
            ToastUtil.showToast(getActivity(), getActivity().getString(R.string.no_internet), Toast.LENGTH_LONG, 3);
        }
    }

    private void showList() {
        messageText.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        adapter = new ComplianceAdapter(AppController.getAppContext(), complianceGroups);
        listView.setAdapter(adapter);
    }

    /**
     * Not cancellable, so it stays up while a request runs; dismissProgress closes it on both
     * success and failure.
     */
    private void createProgressDialog() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
    }

    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Hides the share item, shows search and attaches queryListener. A null pointer is caught when
     * the menu lacks either item.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        try {
            MenuItem actionMenuItem = menu.findItem(R.id.menu_item_share);
            MenuItem searchMenuItem = menu.findItem(R.id.action_search);
            actionMenuItem.setVisible(false);
            searchMenuItem.setVisible(true);
            searchView = (SearchView) searchMenuItem.getActionView();
            searchView.setOnQueryTextListener(queryListener);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("transition_effect", 8);
    }

    /**
     * The order matters: initViews and complianceService must both be ready before loadCompliances
     * uses them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        complianceService = RequestFactory.getInstance();
        loadCompliances();
    }

    @Override
    public void onRefresh() {
        reloadCompliances();
    }

    /**
     * The caller name header comes from getFormUrl. The body is encrypted when the request is
     * built, so the request carries requestBody as it was at that moment. It is posted to the
     * client host plus the compliance_details path, and the reply comes back through the listeners
     * above.
     */
    public void fetchComplianceDetails() {
        String CallerName = ObsanexHelper.getInstance().getFormUrl(getActivity(), 11);
        final String bodyKey = requestCodec.encryptWithEeKey(requestBody.toString());
        JsonRequest jsonRequest = new JsonRequest(Request.Method.POST, NativeUtility.getClientHost() + getString(R.string.compliance_details), createSuccessListener(), createErrorListener()) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put(getResources().getString(R.string.user_agent), getResources().getString(R.string.obsanex_android));
                headers.put(getResources().getString(R.string.caller_name), CallerName);
                return headers;
            }
            @Override
            public byte[] getBody() {
                try {
                    return bodyKey.getBytes();
                } catch (Exception uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", bodyKey, "utf-8");
                    return null;
                }
            }
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        // Sent on the app-wide Volley queue, which delivers both callbacks on the main thread, so
        // they may touch views directly.
        AppController.getInstance().addToRequestQueue(jsonRequest);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for the fragment's options menu callbacks below to be called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the menu whose share and search items onPrepareOptionsMenu then hides and
        // shows.
        inflater.inflate(R.menu.ic_refresh, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.frag_comp_app, container, false);
    }

}
