/*
 * Shows the user's notifications in a list, fetched in pages of up to 50 rows through encrypted
 * POST requests, and marks a tapped notification as read. When the view is created it fetches the
 * first page. Pulling to refresh fetches the first page again, and scrolling to the bottom of a
 * list of at least 50 rows asks for the next range and appends it. Tapping a row sends a status
 * update, and a successful reply either opens a dialog with the notification's details or reloads
 * the list from the first page. Both requests go to the same endpoint and share one response
 * listener, which tells them apart by the status string in the reply and relies on the appendMode,
 * showDetails and paging fields set before each request. An HTTP 401 or an invalid-session reply
 * logs the user out and closes the activity.
 */
package app.approval.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import ui.adapters.MessageAdapter;

import com.aparajitha.obsanex.R;
import com.obsanex.activities.ClientMainPage;
import com.obsanex.controllers.AppController;
import com.obsanex.services.NativeUtility;
import com.obsanex.widgets.jazzylistview.view.JazzyListView;
import com.obsanex.widgets.wave.WaveSwipeRefreshLayout;

import app.data.DatabaseHelper;
import app.data.EncryptionHelper;
import app.data.NetworkUtil;
import items.ComplianceFiterItem;
import models.NotificationItem;
import app.request.ObsanexHelper;
import toast.ToastUtil;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import com.android.volley.toolbox.StringRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the wave layout's refresh listener so that a pull on the list calls onRefresh.
 */
public class NotificationsFragment extends Fragment implements WaveSwipeRefreshLayout.OnRefreshListener {


    /**
     * Row range sent as start_count and end_count, starting at 0 to 50. Each scroll to the bottom
     * moves startCount to the current list size and adds 50 to endCount. previousCount keeps the
     * old row count so the list can jump to the first appended row.
     */
    private int startCount = 0, endCount = 50, previousCount = 0;
    /**
     * Jazzy list animation id, changed only when saved instance state is restored.
     */
    private int transitionEffect = 8;
    /**
     * True while a next-page request is pending, so the response appends rows instead of replacing
     * the list.
     */
    private boolean appendMode = false;
    /**
     * Id of the last tapped notification. buildUpdateBody reads it, so it must be set before
     * sendUpdateRequest runs.
     */
    private int selectedNotificationId = 0;
    private ProgressDialog progressDialog;
    private JazzyListView listView;
    List<NotificationItem> notifications;
    private WaveSwipeRefreshLayout swipeRefresh;
    TextView emptyView;
    EncryptionHelper apiClient;
    private LinearLayout footerLayout;
    private RelativeLayout headerLayout;
    /**
     * Set by loadDetailsIfOnline and read by the shared response listener to decide whether an
     * update reply opens the details dialog.
     */
    boolean showDetails = false;
    /**
     * Last values reported by onScroll, kept so onScrollStateChanged can tell when the last row is
     * on screen.
     */
    private int firstVisibleItem, visibleItemCount, totalItemCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ic_refresh, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // findItem returns null when the inflated menu has no share item, and the catch keeps that
        // case from stopping the menu setup.
        MenuItem menuItem = menu.findItem(R.id.menu_item_share);
        try {
            menuItem.setVisible(false);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_messages, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be bound first, because the listeners and the refresh setup use the fields
        // set here.
        initViews(view);
        setListeners();
        setupSwipeRefresh();
        // Runs only when the fragment is re-created, and the default is 1 when the key is absent.
        if (savedInstanceState != null) {
            transitionEffect = savedInstanceState.getInt("transition_effect", 1);
            setTransitionEffect(transitionEffect);
        }
        animateListIn();

        // The first page is requested behind the blocking progress dialog.
        loadNotifications();
    }

    private void initViews(View view) {
        apiClient = new EncryptionHelper(getActivity());
        ClientMainPage clientMainPage = (ClientMainPage) getActivity();

        // The toolbar is read from a static field of ClientMainPage. The legal entity icon is only
        // ever made visible here, never hidden.
        ImageView legalEntity = (ImageView) ClientMainPage.toolbar.findViewById(R.id.lega_entity);

        if (ObsanexHelper.getInstance().shouldShowLegalEntity(getActivity())) {
            legalEntity.setVisibility(View.VISIBLE);
        }


        notifications = new ArrayList<>();
        listView = (JazzyListView) view.findViewById(R.id.message_list);
        footerLayout = (LinearLayout) view.findViewById(R.id.footer);
        swipeRefresh = (WaveSwipeRefreshLayout) view.findViewById(R.id.message_swipe);
        emptyView = (TextView) view.findViewById(R.id.no_records);
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Please wait...");
        // Not cancelable, so the dialog stays up until the response or error listener hides it.
        progressDialog.setCancelable(false);
        trackScreen();
        // headerLayout is still null at this point, so only the refresh wave gets a color.
        // DetailsDialog calls this again once it has a header.
        applyWaveColor();
    }

    private void trackScreen() {
        ObsanexHelper.trackScreen(getActivity());
    }

    private void setupSwipeRefresh() {
        // Both spinner colors are white and are drawn over the wave color set in applyWaveColor.
        swipeRefresh.setColorSchemeColors(Color.WHITE, Color.WHITE);
        swipeRefresh.setOnRefreshListener(this);

    }

    private void applyWaveColor() {
        // Picks colors by theme index 0 to 3, and any other index falls back to the theme-one
        // colors. Each branch stops before the header while it is null. Index 1 uses the accent
        // color for the wave but the dark primary color for the header.
        switch (ObsanexHelper.getInstance().getAppTheme(getActivity())) {
            case 0:
                swipeRefresh.setWaveColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDarkThemeOne));
                if (headerLayout == null) break;
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDarkThemeOne));
                break;
            case 1:
                swipeRefresh.setWaveColor(ContextCompat.getColor(getActivity(), R.color.colorAccentThemeTwo));
                if (headerLayout == null) break;
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDarkThemeTwo));
                break;
            case 2:
                swipeRefresh.setWaveColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDarkThemeThree));
                if (headerLayout == null) break;
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDarkThemeThree));
                break;
            case 3:
                swipeRefresh.setWaveColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryThemeFour));
                if (headerLayout == null) break;
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryThemeFour));
                break;
            default:
                swipeRefresh.setWaveColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDarkThemeOne));
                if (headerLayout == null) break;
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDarkThemeOne));
        }
    }

    /**
     * Serves the first load and scroll paging. It shows the blocking progress dialog, while
     * onRefresh relies on the swipe spinner instead.
     */
    private void loadNotifications() {
        if (NetworkUtil.isOnline(getActivity())) {
            showProgress();
            fetchNotifications();
        } else {
            ToastUtil.showToast(getActivity(), getString(R.string.no_internet), Toast.LENGTH_LONG, 3);
        }
    }

    private void showProgress() {
        // The checks let several callers show and hide the dialog in any order without showing it
        // twice or dismissing one that is already gone.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void setListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> view, View convertView, int position, long id) {
                // Guards against taps before any rows have arrived. position indexes notifications
                // directly, which matches the adapter built from the same list.
                if (notifications.size() > 0) {
                    NotificationItem notificationItem = notifications.get(position);
                    selectedNotificationId = notificationItem.getId();
                    // A null extra_details still marks the notification read, with an empty string
                    // that buildUpdateBody turns into JSON null. A non-null value of two
                    // characters or fewer sends no request.
                    if (notificationItem.getExtraDetails() != null) {
                        if (notificationItem.getExtraDetails().length() > 2) {
                            // Only the digit test uses the trimmed text; the length check and the
                            // value sent use the string as stored. For example, "12abc" opens the
                            // dialog after the update, while "ab12" only reloads the list.
                            String strExtraDetails = notificationItem.getExtraDetails().trim();
                            char firstChar = strExtraDetails.charAt(0);
                            char secondChar = strExtraDetails.charAt(1);
                            boolean firstIsDigit = Character.isDigit(firstChar);
                            boolean secondIsDigit = Character.isDigit(secondChar);
                            // the details dialog is shown only when the extra details start with two digits
                            if (firstIsDigit && secondIsDigit) {
                                loadDetailsIfOnline(true, notificationItem.getExtraDetails());
                            } else {
                                loadDetailsIfOnline(false, notificationItem.getExtraDetails());
                            }
                        }
                    } else {
                        loadDetailsIfOnline(false, "");
                    }

                }

            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

                // scrollState 0 is SCROLL_STATE_IDLE, so this runs when scrolling stops with the
                // last row visible.
                if (firstVisibleItem + visibleItemCount == totalItemCount && scrollState == 0) {

                    int listSize = notifications.size();
                    // A list under 50 rows is taken as fully loaded, so no next page is requested.
                    // Example: after a first page of 50 rows, startCount becomes 50 and endCount
                    // 100. If that page adds 23 rows, the next stop at the bottom sends 73 and
                    // 150.
                    if (listSize >= 50) {
                        appendMode = true;
                        previousCount = listSize;
                        startCount = listSize;
                        endCount += 50;
                        loadNotifications();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int first, int visible, int total) {
                // Only stores the positions; paging is decided when scrolling stops.
                firstVisibleItem = first;
                visibleItemCount = visible;
                totalItemCount = total;
            }
        });


    }

    private void loadDetailsIfOnline(boolean showDetails, String extra_details) {
        if (NetworkUtil.isOnline(getActivity())) {
            // The flag is stored only when a request is actually sent, and it stays set until the
            // next tap changes it.
            this.showDetails = showDetails;
            showProgress();
            sendUpdateRequest(extra_details);
        } else {
            ToastUtil.showToast(getActivity(), getString(R.string.no_internet), Toast.LENGTH_LONG, 3);
        }
    }

    private void resetPaging() {
        // Back to the first range of 0 to 50 rows.
        startCount = 0;
        endCount = 50;
        // A page request that brought no rows or failed leaves appendMode set; a fresh first page replaces the list.
        appendMode = false;
    }

    private void setTransitionEffect(int effect) {
        transitionEffect = effect;
        // Applies the animation id to the list as well as storing it.
        listView.setTransitionEffect(transitionEffect);
    }

    private void handleFailure(VolleyError error) {
        // Both loading indicators stop at once, so loading visibly ends before the error toast
        // appears.
        swipeRefresh.setRefreshing(false);
        hideProgress();
        // The error is handled one second later. isAdded skips it if the fragment has left its
        // activity in the meantime, because handleError needs getActivity. The no-argument Handler
        // posts on the thread that runs this listener.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (isAdded()) handleError(error);
            }
        }, 1000);
    }

    private void handleError(VolleyError error) {
        // No network response means no HTTP reply came back, as with a timeout or no connection,
        // so only a generic failure toast is shown.
        if (error.networkResponse == null) {
            ToastUtil.showToast(getActivity(), getString(R.string.process_failed), Toast.LENGTH_LONG, 3);

        } else {
            // A 401 is treated as an expired session: app data is cleared, the user is logged out
            // and the hosting activity is closed.
            if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                AppController.getInstance().clearAppData();
                ObsanexHelper.logout(getActivity());
                ToastUtil.showToast(getActivity(), getString(R.string.session_expired), Toast.LENGTH_SHORT, 3);
                getActivity().finish();
            } else {
                ToastUtil.showToast(getActivity(), getActivity().getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
            }

        }

    }

    @Override
    public void onRefresh() {
        // The swipe spinner stands in for the progress dialog on this path.
        swipeRefresh.setRefreshing(true);
        if (NetworkUtil.isOnline(getActivity())) {
            // A refresh always starts over from the first page and replaces the list.
            resetPaging();
            fetchNotifications();
        } else {
            swipeRefresh.setRefreshing(false);
            ToastUtil.showToast(getActivity(), getString(R.string.no_internet),
                    Toast.LENGTH_LONG, 3);
        }
    }

    public void animateListIn() {
        // Slides the list in using the bottom_up animation resource.
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_up);
        listView.startAnimation(animation);
    }

    /**
     * Posts a read-status update for selectedNotificationId. The reply goes to the shared response
     * listener, which then shows details or fetches the list again.
     */
    public void sendUpdateRequest(final String details) {
        JSONArray body = buildUpdateBody(details);
        // The JSON text is encrypted with the salt key, and the encrypted string becomes the
        // request body.
        final String encryptedBody = apiClient.encryptWithSaltKey(body.toString());

        StringRequest messagesRequest = new StringRequest(Request.Method.POST, NativeUtility.getClientHost() + getString(R.string.client_notifications),
                createResponseListener(), createErrorListener()) {
            @Override
            public byte[] getBody() {
                try {
                    // String.getBytes() with no argument uses the platform default charset.
                    return encryptedBody == null ? null : encryptedBody.getBytes();
                } catch (Exception e) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", encryptedBody,
                            "utf-8");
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
                // Header names and values come from string resources. The caller name value is
                // what getFormUrl returns for 39.
                params.put(NotificationsFragment.this.getResources().getString(R.string.user_agent),
                        NotificationsFragment.this.getResources().getString(R.string.obsanex_android));
                params.put(NotificationsFragment.this.getResources().getString(R.string.caller_name),
                        ObsanexHelper.getInstance().getFormUrl(NotificationsFragment.this.getActivity(), 39));

                return params;
            }
        };
        // Queued on the app-wide Volley queue. Volley delivers replies on the main thread, so the
        // listeners can change views.
        AppController.getInstance().addToRequestQueue(messagesRequest);
    }

    /**
     * Asks for rows startCount to endCount. appendMode, set by the scroll listener before this
     * call, decides whether the reply replaces or extends the list.
     */
    public void fetchNotifications() {
        JSONArray body = buildFetchBody(startCount, endCount);
        final String encryptedBody = apiClient.encryptWithSaltKey(body.toString());

        StringRequest messagesRequest = new StringRequest(Request.Method.POST, NativeUtility.getClientHost() + getString(R.string.client_notifications),
                createResponseListener(), createErrorListener()) {
            @Override
            public byte[] getBody() {
                try {
                    return encryptedBody == null ? null : encryptedBody.getBytes();
                } catch (Exception e) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", encryptedBody,
                            "utf-8");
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
                params.put(NotificationsFragment.this.getResources().getString(R.string.user_agent),
                        NotificationsFragment.this.getResources().getString(R.string.obsanex_android));
                params.put(NotificationsFragment.this.getResources().getString(R.string.caller_name),
                        ObsanexHelper.getInstance().getFormUrl(NotificationsFragment.this.getActivity(), 39));

                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(messagesRequest);
    }

    @SuppressLint("LongLogTag")
    private Response.Listener<String> createResponseListener() {
        // One listener serves both the fetch and the update request. It tells them apart only by
        // the status string at index 0 of the decrypted reply array, and index 1 holds an object
        // with the payload.
        return (response) -> {
            // Both indicators stop before parsing, so they end even when the reply has an unknown
            // status or fails to parse.
            swipeRefresh.setRefreshing(false);
            hideProgress();
            try {
                response = apiClient.decryptWithSaltKey(response);
                JSONArray reponseJsonArray = new JSONArray(response);
                String status = reponseJsonArray.getString(0);
                if (status.equals("GetMessagesSuccess")) {
                    JSONArray resonseBody = reponseJsonArray.getJSONObject(1).getJSONArray("messages");
                    JSONObject notificationJsonObject;

                    if (resonseBody.length() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        if (!appendMode) //check if the request is for new data or append the old data
                            notifications.clear();
                        for (int i = 0; i < resonseBody.length(); i++) {
                            notificationJsonObject = resonseBody.getJSONObject(i);
                            // A message without one of these five keys throws JSONException, which
                            // is caught below and skips setting a new adapter for this reply.
                            NotificationItem notificationItem = new NotificationItem(notificationJsonObject.getInt("notification_id"),
                                    notificationJsonObject.getString("notification_text"),
                                    notificationJsonObject.getString("created_on"),
                                    notificationJsonObject.getString("extra_details"),
                                    notificationJsonObject.getString("le_id"));
                            notifications.add(notificationItem);

                        }
                        // A new adapter is set for every page, which puts the list back at the
                        // top. That is why an append then jumps forward with setSelection.
                        MessageAdapter adapter = new MessageAdapter(getActivity(), notifications);
                        listView.setAdapter(adapter);
                        if (appendMode) {
                            // previousCount is the old row count, so this selects the first new
                            // row. With 50 old rows, it selects position 50.
                            listView.setSelection(previousCount);
                            appendMode = false;
                        }

                    } else {
                        // An empty reply to a page request leaves the rows already shown
                        // untouched.
                        if (notifications.size() > 0) {
                            if (appendMode) {
                                return;
                            } else {
                                // An empty reply to a first-page request empties the list and
                                // shows the no-records text.
                                notifications.clear();
                                emptyView.setVisibility(View.VISIBLE);
                                listView.setVisibility(View.GONE);
                            }

                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                        }

                    }

                } else if (status.equals("InvalidSessionToken")) {
                    // An invalid-token reply logs out and closes the activity without clearing app
                    // data as the 401 path does.
                    ToastUtil.showToast(getActivity(), getString(R.string.session_expired), Toast.LENGTH_SHORT, 3);
                    ObsanexHelper.logout(getActivity());
                    getActivity().finish();

                } else if (status.equals("UpdateNotificationStatusSuccess")) {
                    // A successful update is followed by a fetch of the list so it reflects the
                    // change, unless the details dialog takes over that fetch.
                    JSONArray resonseBody = reponseJsonArray.getJSONObject(1).getJSONArray("notification_details");
                    ///the boolean showDetails will control if we have to show details in a popup after loading details  of the notification
                    if (resonseBody.length() > 0) {
                        // With showDetails set, the list is not refetched here; it is refetched
                        // from the first page only when the dialog's close button is tapped.
                        if (showDetails) {
                            DetailsDialog layoutDetails = new DetailsDialog(getActivity(), resonseBody);
                            layoutDetails.show();
                            //we should refresh the list once the popup is closed
                            return;
                        } else {
                            // The fetch that follows starts again from the first range.
                            resetPaging();
                        }
                        fetchNotifications();
                    } else {
                        resetPaging();
                        fetchNotifications();
                    }

                }


            } catch (JSONException e) {
                // Parse errors are only printed. The indicators are already hidden, and the list
                // keeps what it showed.
                e.printStackTrace();
            }


        };
    }

    private Response.ErrorListener createErrorListener() {
        // Every request uses handleFailure as its error path.
        return this::handleFailure;
    }

    /**
     * The body is a two-item array: the session token, then an object carrying the token again
     * plus a request array holding the action name and its parameters. A JSONException is only
     * printed, and the object built up to that point is still returned.
     */
    public JSONArray buildUpdateBody(String extra_details) {
        JSONObject mainObject = new JSONObject();


        try {

            mainObject.put("session_token", ObsanexHelper.getInstance().getSession(getActivity()));
            JSONArray jsonArray = new JSONArray();
            jsonArray.put("UpdateNotificationStatus");
            JSONObject postbody = new JSONObject();
            JSONArray leIdArray = new JSONArray();

            // With several legal entities, every entity id stored locally is encrypted and sent.
            // Otherwise one id is sent, falling back to the one-time entity id when the stored id
            // is 0.
            if (ObsanexHelper.getInstance().isMultipleEntity(getActivity())) {
                DatabaseHelper dbHelper = DatabaseHelper.getInstance(getActivity());
                List<ComplianceFiterItem> complianceItems = dbHelper.complianceDao.getLegalEntities(dbHelper);
                for (int i = 0; i < complianceItems.size(); i++) {
                    leIdArray.put(apiClient.encryptWithLegalEntityKey("" + complianceItems.get(i).getId()));
                }
            } else {
                int le_id = ObsanexHelper.getInstance().getLegalEntityId(getActivity());

                if (le_id == 0)
                    le_id = ObsanexHelper.getInstance().getOnetimeEntityId(getActivity());

                leIdArray.put(apiClient.encryptWithLegalEntityKey("" + le_id));
            }

            postbody.put("le_ids", leIdArray);
            postbody.put("notification_id", selectedNotificationId);
            postbody.put("has_read", true);
            // An empty string or the literal text "null" is sent as JSON null.
            if (extra_details.equals("") || extra_details.equals("null")) {
                postbody.put("extra_details", JSONObject.NULL);
            } else {
                postbody.put("extra_details", extra_details);
            }
            jsonArray.put(postbody);
            mainObject.put("request", jsonArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        final JSONArray jsonArray1 = new JSONArray();
        jsonArray1.put(ObsanexHelper.getInstance().getSession(getActivity()));
        jsonArray1.put(mainObject);
        return jsonArray1;
    }

    /**
     * Uses the same envelope as buildUpdateBody with the GetNotifications action. The parameters
     * shadow the fields, and fetchNotifications passes the fields in.
     */
    public JSONArray buildFetchBody(int startCount, int endCount) {

        JSONObject mainObject = new JSONObject();


        try {

            mainObject.put("session_token", ObsanexHelper.getInstance().getSession(getActivity()));
            JSONArray jsonArray = new JSONArray();
            jsonArray.put("GetNotifications");
            JSONObject postbody = new JSONObject();
            JSONArray leIdArray = new JSONArray();

            if (ObsanexHelper.getInstance().isMultipleEntity(getActivity())) {
                DatabaseHelper dbHelper = DatabaseHelper.getInstance(getActivity());
                List<ComplianceFiterItem> complianceItems = dbHelper.complianceDao.getLegalEntities(dbHelper);
                for (int i = 0; i < complianceItems.size(); i++) {
                    leIdArray.put(apiClient.encryptWithLegalEntityKey("" + complianceItems.get(i).getId()));
                }
            } else {
                int le_id = ObsanexHelper.getInstance().getLegalEntityId(getActivity());

                if (le_id == 0)
                    le_id = ObsanexHelper.getInstance().getOnetimeEntityId(getActivity());

                leIdArray.put(apiClient.encryptWithLegalEntityKey("" + le_id));
            }

            postbody.put("le_ids", leIdArray);
            postbody.put("notification_type", 4);
            postbody.put("start_count", startCount);
            postbody.put("end_count", endCount);
            jsonArray.put(postbody);
            mainObject.put("request", jsonArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        final JSONArray jsonArray1 = new JSONArray();
        jsonArray1.put(ObsanexHelper.getInstance().getSession(getActivity()));
        jsonArray1.put(mainObject);
        return jsonArray1;
    }

    /**
     * Popup for the first object of an update reply's notification_details. As an inner class, it
     * sets the fragment's headerLayout and calls its paging and fetch methods.
     */
    private class DetailsDialog extends Dialog {
        private Context context;

        private JSONArray details;


        public DetailsDialog(Context context, JSONArray details) {
            super(context);
            this.context = context;
            this.details = details;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            // 1 is Window.FEATURE_NO_TITLE, which must be requested before setContentView. The
            // zero color gives the window a fully transparent background, so only the layout
            // draws.
            requestWindowFeature(1);
            getWindow().setBackgroundDrawable(new ColorDrawable(0));
            setContentView(R.layout.layout_message_details);
            // Stored in the fragment field so the applyWaveColor call below can color this header
            // by theme.
            headerLayout = (RelativeLayout) findViewById(R.id.mHeaderLayout);

            try {
                JSONObject jsonObject = details.getJSONObject(0);
                EditText act_name = (EditText) findViewById(R.id.act_name);
                // Each field is filled only when its value is not the text null in any letter
                // case. getString throws for a missing key, which skips the remaining fields but
                // not the setup after the catch.
                if (!jsonObject.getString("act_name").equalsIgnoreCase("null")) {
                    act_name.setText("" + jsonObject.getString("act_name"));
                }
                EditText unit = (EditText) findViewById(R.id.unit);
                if (!jsonObject.getString("unit").equalsIgnoreCase("null")) {
                    unit.setText("" + jsonObject.getString("unit"));
                }
                EditText compliance_name = (EditText) findViewById(R.id.compliance_name);
                if (!jsonObject.getString("compliance_name").equalsIgnoreCase("null")) {
                    compliance_name.setText("" + jsonObject.getString("compliance_name"));
                }
                EditText due_date = (EditText) findViewById(R.id.due_date);
                if (!jsonObject.getString("due_date").equalsIgnoreCase("null")) {
                    due_date.setText("" + jsonObject.getString("due_date"));
                }
                EditText delayed_by = (EditText) findViewById(R.id.delayed_by);
                if (!jsonObject.getString("delayed_by").equalsIgnoreCase("null")) {
                    delayed_by.setText("" + jsonObject.getString("delayed_by"));
                }
                EditText massignee_name = (EditText) findViewById(R.id.massignee_name);
                if (!jsonObject.getString("assignee_name").equalsIgnoreCase("null")) {
                    massignee_name.setText("" + jsonObject.getString("assignee_name"));
                }
                EditText concurrer_name = (EditText) findViewById(R.id.concurrer_name);
                if (!jsonObject.getString("concurrer_name").equalsIgnoreCase("null")) {
                    concurrer_name.setText("" + jsonObject.getString("concurrer_name"));
                }
                EditText approver_name = (EditText) findViewById(R.id.approver_name);
                if (!jsonObject.getString("approver_name").equalsIgnoreCase("null")) {
                    approver_name.setText("" + jsonObject.getString("approver_name"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            applyWaveColor();

            // The close button is the only control here that reloads the list.
            ImageView closeDialog = (ImageView) findViewById(R.id.close);
            closeDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The list is refetched from the first page only from this button; closing the
                    // dialog any other way leaves the list as it was.
                    resetPaging();
                    fetchNotifications();
                    // Dismissed after the fetch is queued; its reply arrives later on the main
                    // thread and updates the list behind the closed dialog.
                    dismiss();
                }
            });
        }
    }


}
