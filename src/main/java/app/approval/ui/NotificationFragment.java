/*
 * Shows a list of statutory notifications fetched from the server. When one is tapped, it marks it
 * read and opens a dialog with its compliance details. Both the fetch and the mark-as-read call
 * build a JSON array of the session plus a named request, encrypt it, and post it to the same
 * notifications URL through the app's shared request queue. One success handler serves both calls:
 * it decrypts the reply and switches on its first element to fill the list, open the details
 * dialog, or log out on an expired session. initViews must run before any listener or request
 * touches the views, the progress dialog or the crypto helper, and closing the details dialog
 * fetches the list again.
 */
package app.approval.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.data.DatabaseHelper;
import app.data.EncryptionHelper;
import app.data.NetworkUtil;
import app.request.ObsanexHelper;

import com.aparajitha.obsanex.R;
import com.obsanex.activities.ClientMainPage;
import com.obsanex.controllers.AppController;
import com.obsanex.services.NativeUtility;
import com.obsanex.widgets.jazzylistview.view.JazzyListView;
import com.obsanex.widgets.wave.WaveSwipeRefreshLayout;

import toast.ToastUtil;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import models.NotificationItem;

import com.android.volley.Request;
import com.android.volley.VolleyLog;
import com.android.volley.VolleyError;
import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import items.ComplianceFiterItem;

import com.android.volley.toolbox.StringRequest;

import ui.adapters.MessageAdapter;

/**
 * Notification list fragment.
 */
public class NotificationFragment extends Fragment implements WaveSwipeRefreshLayout.OnRefreshListener {

    /**
     * Gets its transition effect and entry animation here; item clicks index by position into
     * notifications.
     */
    JazzyListView notificationList;
    /**
     * Non-cancelable spinner shown before the first load and before each mark-as-read call, and
     * hidden by both the success and the error path.
     */
    private ProgressDialog progressDialog;
    /**
     * Pull-to-refresh container with this fragment as its listener; every response path turns its
     * refreshing state off.
     */
    private WaveSwipeRefreshLayout swipeRefreshLayout;
    /**
     * Items from the latest successful fetch, in server order; cleared and refilled on each fetch
     * and read by position on item click.
     */
    List<NotificationItem> notifications;
    /**
     * Created in initViews; encrypts request bodies and entity ids and decrypts responses.
     */
    EncryptionHelper cryptoHelper;
    /**
     * Shown in place of the list when a fetch returns an empty statutory array.
     */
    TextView noRecordsView;
    private LinearLayout footerLayout;
    /**
     * Stays null until the details dialog inflates its layout and assigns it, so applyThemeColors
     * colors a header only after that.
     */
    private RelativeLayout headerLayout;
    /**
     * Current list transition effect; replaced by the saved value when the fragment is recreated
     * with state.
     */
    private int transitionEffect = 8;
    /**
     * Id of the last tapped notification; the click handler sets it before sendMarkAsReadRequest
     * so buildMarkAsReadRequest sends that id.
     */
    private int notificationId = 0;
    /**
     * Toolbar image of the host activity, made visible only when ObsanexHelper says the legal
     * entity should be shown; nothing here hides it.
     */
    ImageView legalEntityImage;

    /**
     * Inflates without attaching to the container, since the fragment manager attaches the
     * returned view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_notification, container, false);
    }


    /**
     * Sets up the views, listeners and list animation, then loads the notifications.
     *
     * @param savedInstanceState contains a Bundle instance.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The order of the calls below matters: initViews creates the views, progress dialog and
        // crypto helper that the listeners, the refresh setup and loadNotifications all use.
        super.onViewCreated(view, savedInstanceState);

        // Init views
        initViews(view);

        // Init event listeners
        initListeners();

        // Setup SwipeRefreshLayout
        setupSwipeRefresh();

        // Only on recreation: reads "transition_effect", defaulting to 1 when the key is absent;
        // without saved state the list's effect is not set here.
        if (savedInstanceState != null) {
            // Init transition effect
            transitionEffect = savedInstanceState.getInt("transition_effect", 1);
            setTransitionEffect(transitionEffect);
        }

        // Start the animation in the ListView
        startListAnimation();

        // ...,and finally load the list view with the data
        if (NetworkUtil.isConnected(getActivity())) {
            // The blocking spinner is used for the first load; a pull-to-refresh load shows only
            // the wave indicator.
            showProgress();
            loadNotifications();
        } else {
            // Display no internet message.
            ToastUtil.show(getActivity(), getString(R.string.no_internet), Toast.LENGTH_LONG, 3);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the framework calls onCreateOptionsMenu and onPrepareOptionsMenu for this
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

        // If the menu holds no share item, findItem returns null and the resulting
        // NullPointerException is caught and printed, so the menu still shows.
        try {
            // Hide the share action
            menu.findItem(R.id.menu_item_share).setVisible(false);

        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Set the transition effect for the notificationList used to animate.
     *
     * @param effect      The transition effect constant.
     */
    private void setTransitionEffect(int effect) {
        // Keeps the field and the list's actual effect in step.
        transitionEffect = effect;
        notificationList.setTransitionEffect(effect);
    }

    /**
     * Reloads the notifications on pull to refresh.
     */
    @Override
    public void onRefresh() {
        // handleNotificationsResponse or onErrorResponse turn the indicator off later; with no
        // connection it is turned off at once.
        swipeRefreshLayout.setRefreshing(true);

        if (NetworkUtil.isConnected(getActivity())) {
            loadNotifications();
        } else {
            swipeRefreshLayout.setRefreshing(false);
            // Display no internet message.
            ToastUtil.show(getActivity(), getString(R.string.no_internet), Toast.LENGTH_LONG, 3);
        }
    }

    /**
     * Show the progress dialog.
     */
    private void showProgress() {
        // The check keeps a second show call from acting on a dialog that is already visible.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Start the animation in the ListView,
     */
    public void startListAnimation() {
        // Plays the bottom_up animation on the whole list each time the view is created.
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_up);
        notificationList.startAnimation(animation);
    }

    /**
     * Posts the encrypted mark-as-read request for notificationId. Its reply goes to the same
     * success handler as the fetch, which opens the details dialog when the status is
     * StatutoryUpdateNotificationStatusSuccess.
     */
    public void sendMarkAsReadRequest() {
        Log.d("Notification", "-----------------------------------");
        Log.d("Notification", "----Plain Request-------------------");
        Log.d("Notification", "-----------------------------------");
        Log.d("Notification", "-----------------------------------");

        // callerName and encryptedReq are computed once here and captured by the anonymous
        // request, so getHeaders and getBody return the same values each time Volley asks for
        // them.
        String callerName = ObsanexHelper.getInstance().getFormUrl(getActivity(), 37);
        String encryptedReq = cryptoHelper.encryptWithEeKey(buildMarkAsReadRequest().toString());

        Log.d("Notification", "-----------------------------------");
        Log.d("Notification", "----Encrypted-------------------");
        Log.d("Notification", "-----------------------------------");
        Log.d("Notification", "-----------------------------------");
        Log.d("Notification", encryptedReq);
        Log.d("Notification", "-----------------------------------");

        // Same URL as loadNotifications: client host plus the notifications path resource. The
        // request name inside the encrypted body tells the two actions apart.
        StringRequest objRequest = new StringRequest(Request.Method.POST, NativeUtility.getClientHost() + getString(R.string.client_notifications),
                createSuccessListener(), createErrorListener()) {

            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> headerMap = new HashMap<>();

                // Header names and the user-agent value come from string resources and are read
                // when Volley builds the headers, not when the request is queued.
                headerMap.put(getResources().getString(R.string.user_agent),
                        getResources().getString(R.string.obsanex_android));
                headerMap.put(getResources().getString(R.string.caller_name),
                        callerName);
                Log.d("Notification", "-----------------------------------");
                Log.d("Notification", "----Headers-------------------");
                Log.d("Notification", "-----------------------------------");
                Log.d("Notification", headerMap.toString());
                Log.d("Notification", "-----------------------------------");
                return headerMap;
            }

            @Override
            public byte[] getBody() {

                try {
                    // A null encryption result makes the request go out with no body.
                    return encryptedReq == null ? null : encryptedReq.getBytes();
                } catch (Exception uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                                    encryptedReq, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                // Both requests declare this JSON content type with utf-8.
                return "application/json; charset=utf-8";
            }
        };

        AppController.getInstance().addToRequestQueue(objRequest);

    }

    /**
     * Fetches notifications with the paging window set in buildFetchRequest. It is the same
     * request as sendMarkAsReadRequest except for the body, which buildFetchRequest builds, and
     * the absence of debug logging.
     */
    public void loadNotifications() {

        String callerName = ObsanexHelper.getInstance().getFormUrl(getActivity(), 37);
        String encryptedReq = cryptoHelper.encryptWithEeKey(buildFetchRequest().toString());

        StringRequest objRequest = new StringRequest(Request.Method.POST, NativeUtility.getClientHost() + getString(R.string.client_notifications),
                createSuccessListener(), createErrorListener()) {

            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> headerMap = new HashMap<>();

                headerMap.put(getResources().getString(R.string.user_agent),
                        getResources().getString(R.string.obsanex_android));
                headerMap.put(getResources().getString(R.string.caller_name),
                        callerName);
                return headerMap;
            }

            @Override
            public byte[] getBody() {

                try {
                    return encryptedReq == null ? null : encryptedReq.getBytes();
                } catch (Exception uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                                    encryptedReq, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };

        AppController.getInstance().addToRequestQueue(objRequest);

    }

    /**
     * The result has the shape [session, {"session_token": session, "request":
     * ["UpdateStatutoryNotificationsStatus", {"le_ids": [...], "notification_id": id, "has_read":
     * true}]}], so the session appears twice.
     */
    public JSONArray buildMarkAsReadRequest() {
        // Builds the request that marks the selected notification as read
        JSONObject reqObject = new JSONObject();
        JSONArray reqNameArray = new JSONArray();
        JSONArray outerReq = new JSONArray();

        try {

            reqObject.put("session_token", ObsanexHelper.getInstance().getSession(getActivity()));

            reqNameArray.put("UpdateStatutoryNotificationsStatus");
            JSONObject reqParamObj = new JSONObject();
            JSONArray reqLeidArray = new JSONArray();
            // With multiple entities, every legal entity in the local database goes into le_ids.
            // Each id is turned into a string and encrypted with the legal-entity key, and an
            // empty table gives an empty le_ids array.
            if (ObsanexHelper.getInstance().isMultipleEntity(getActivity())) {
                DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getActivity());
                List<ComplianceFiterItem> le_details = databaseHelper.queries.getLegalEntities(databaseHelper);
                for (int i = 0; i < le_details.size(); i++) {
                    reqLeidArray.put(cryptoHelper.encryptWithLegalEntityKey("" + le_details.get(i).getId()));
                }

            } else {
                // With a single entity, a stored legal entity id of 0 is replaced by the one-time
                // entity id, so one id is always sent. For example, stored 0 and one-time 12 means
                // "12" is encrypted.
                int le_id = ObsanexHelper.getInstance().getLegalEntityId(getActivity());
                if (le_id == 0) {
                    le_id = ObsanexHelper.getInstance().getOnetimeEntityId(getActivity()); //for legal entity id
                }
                reqLeidArray.put(cryptoHelper.encryptWithLegalEntityKey("" + le_id));
            }
            reqParamObj.put("le_ids", reqLeidArray);
            reqParamObj.put("notification_id", notificationId);
            reqParamObj.put("has_read", true);
            reqNameArray.put(reqParamObj);
            reqObject.put("request", reqNameArray);

        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

        outerReq.put(ObsanexHelper.getInstance().getSession(getActivity()));
        outerReq.put(reqObject);
        return outerReq;
    }

    /**
     * Same shape and entity rules as buildMarkAsReadRequest, but with the request name
     * GetStatutoryNotifications and paging fields in place of the notification id and read flag.
     */
    public JSONArray buildFetchRequest() {
        // Builds the request object based on start and end count
        JSONObject reqObject = new JSONObject();
        JSONArray reqNameArray = new JSONArray();
        JSONArray outerReq = new JSONArray();
        try {

            reqObject.put("session_token", ObsanexHelper.getInstance().getSession(getActivity()));

            reqNameArray.put("GetStatutoryNotifications");
            JSONObject reqParamObj = new JSONObject();
            JSONArray reqLeidArray = new JSONArray();
            if (ObsanexHelper.getInstance().isMultipleEntity(getActivity())) {
                DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getActivity());
                List<ComplianceFiterItem> le_details = databaseHelper.queries.getLegalEntities(databaseHelper);
                for (int i = 0; i < le_details.size(); i++) {
                    reqLeidArray.put(cryptoHelper.encryptWithLegalEntityKey("" + le_details.get(i).getId()));
                }

            } else {
                int le_id = ObsanexHelper.getInstance().getLegalEntityId(getActivity());
                if (le_id == 0) {
                    le_id = ObsanexHelper.getInstance().getOnetimeEntityId(getActivity()); //for legal entity id
                }
                reqLeidArray.put(cryptoHelper.encryptWithLegalEntityKey("" + le_id));
            }
            reqParamObj.put("le_ids", reqLeidArray);
            // Fixed window from 0 to 50; no later page is requested anywhere here.
            reqParamObj.put("start_count", 0);
            reqParamObj.put("end_count", 50);
            reqNameArray.put(reqParamObj);
            reqObject.put("request", reqNameArray);

        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

        outerReq.put(ObsanexHelper.getInstance().getSession(getActivity()));
        outerReq.put(reqObject);
        return outerReq;
    }

    /**
     * Initialize all views.
     *
     * @param view The layout view.
     */
    private void initViews(View view) {
        // Created first because every request builder and the response handler use it.
        cryptoHelper = new EncryptionHelper(getActivity());
        ClientMainPage activity = ((ClientMainPage) getActivity());
        // Reads the toolbar through a static field of ClientMainPage rather than from the
        // fragment's own activity instance.
        legalEntityImage = (ImageView) ClientMainPage.toolbar.findViewById(R.id.lega_entity);
        if (ObsanexHelper.getInstance().shouldShowLegalEntity(getActivity())) {
            legalEntityImage.setVisibility(View.VISIBLE);
        }
        notifications = new ArrayList<>();
        notificationList = (JazzyListView) view.findViewById(R.id.notification_list);
        footerLayout = (LinearLayout) view.findViewById(R.id.footer);
        swipeRefreshLayout = (WaveSwipeRefreshLayout) view.findViewById(R.id.notify_swipe);
        noRecordsView = (TextView) view.findViewById(R.id.no_records);
        // Tied to the fragment's context and made non-cancelable, so the user waits for a response
        // or error.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        // Runs while headerLayout is still null, so here only the wave color is applied.
        applyThemeColors();
    }

    /**
     * Setup SwipeRefreshLayout color and callback(s)
     */
    private void setupSwipeRefresh() {
        // Sets white for both color slots of the wave indicator.
        swipeRefreshLayout.setColorSchemeColors(Color.WHITE, Color.WHITE);
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    // Listener for failed requests
    private Response.ErrorListener createErrorListener() {
        // A new listener is made for each request, but all of them route to this fragment's single
        // error handler.
        return error -> onErrorResponse(error);
    }

    // Listener for successful requests
    @SuppressLint("LongLogTag")
    private Response.Listener<String> createSuccessListener() {
        // Both the fetch and the mark-as-read request use this listener, so the handler must tell
        // their replies apart by status.
        return encResponse -> handleNotificationsResponse(encResponse);
    }

    /**
     * Decrypts and handles the server response for the notification list, the read status update
     * or an invalid session.
     *
     * @param response received from server.
     */
    private void handleNotificationsResponse(String response) {
        // Stop swipe refresh
        swipeRefreshLayout.setRefreshing(false);

        // Both indicators stop before parsing, so a decrypt or JSON failure leaves neither
        // running.
        hideProgress();

        try {

            Log.d("Notification", "-----------------------------------");
            Log.d("Notification", "----Encrypted Response-------------------");
            Log.d("Notification", "-----------------------------------");
            Log.d("Notification", response);
            Log.d("Notification", "-----------------------------------");

            // The decrypted text must be a JSON array: index 0 is a status string, and for the
            // success statuses index 1 is an object carrying the payload.
            JSONArray encryptedRes = new JSONArray(cryptoHelper.decrypt(response));

            Log.d("Notification", "-----------------------------------");
            Log.d("Notification", "----Plain Response-------------------");
            Log.d("Notification", "-----------------------------------");
            Log.d("Notification", encryptedRes.getString(0));
            Log.d("Notification", "-----------------------------------");

            // Any status not matched below is ignored beyond stopping the indicators.
            if (encryptedRes.getString(0).equals("GetStatutorySuccess")) {
                JSONArray statutoryNotificationArray = encryptedRes.getJSONObject(1)
                        .getJSONArray("statutory");
                // Clearing before refilling makes a refresh replace the list rather than append to
                // it.
                notifications.clear();

                if (statutoryNotificationArray.length() > 0) {
                    // Hide the no records view and show the list
                    noRecordsView.setVisibility(View.GONE);
                    notificationList.setVisibility(View.VISIBLE);
                    for (int i = 0; i < statutoryNotificationArray.length(); i++) {
                        JSONObject statutoryNotification = statutoryNotificationArray.getJSONObject(i);
                        // Each element needs all five keys. A missing key throws into the catch,
                        // leaving notifications partly filled and the previous adapter still
                        // shown.
                        NotificationItem notificationItem = new NotificationItem(
                                statutoryNotification.getInt("notification_id"),
                                statutoryNotification.getString("notification_text"),
                                statutoryNotification.getString("created_on"),
                                statutoryNotification.getString("user_name"),
                                statutoryNotification.getString("compliance_id")
                        );

                        notifications.add(notificationItem);
                    }

                    // A new adapter is built on every successful fetch instead of the existing one
                    // being notified.
                    MessageAdapter notificationAdapter = new MessageAdapter(getActivity(), notifications);
                    notificationList.setAdapter(notificationAdapter);
                } else {
                    // Show the no records view when there are no notifications
                    noRecordsView.setVisibility(View.VISIBLE);
                    notificationList.setVisibility(View.GONE);
                }
            } else if (encryptedRes.getString(0).equals("InvalidSessionToken")) {
                // Expired session: toast, log out, then close the host activity.
                ToastUtil.show(getActivity(), getString(R.string.session_expired), Toast.LENGTH_SHORT, 3);
                ObsanexHelper.logout(getActivity());
                getActivity().finish();
            }else if(encryptedRes.getString(0).equals("StatutoryUpdateNotificationStatusSuccess"))
            {
                // The dialog reads only the first element of this array.
                JSONArray statutoryDetailsArray = encryptedRes.getJSONObject(1)
                        .getJSONArray("statutory_notification_details");

                StatutoryDetailsDialog statutoryDetailsDialog = new StatutoryDetailsDialog(getActivity(), statutoryDetailsArray);
                statutoryDetailsDialog.show();
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    /**
     * Maps the stored theme index to a color: 0 and any value outside 1 to 3 use theme one's dark
     * primary, 1 and 2 the dark primaries of themes two and three, and 3 the plain primary of
     * theme four. The color goes to the wave and, once the dialog has set it, to the header.
     */
    private void applyThemeColors() {
        switch (ObsanexHelper.getInstance().getAppTheme(getActivity())) {
            case 0:
                swipeRefreshLayout.setWaveColor(
                        ContextCompat.getColor(getActivity(), R.color.colorPrimaryDarkThemeOne));
                if (headerLayout != null) {
                    headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDarkThemeOne));
                }
                break;
            case 1:
                swipeRefreshLayout.setWaveColor(
                        ContextCompat.getColor(getActivity(), R.color.colorPrimaryDarkThemeTwo));
                if (headerLayout != null) {
                    headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDarkThemeTwo));
                }
                break;
            case 2:
                swipeRefreshLayout.setWaveColor(
                        ContextCompat.getColor(getActivity(), R.color.colorPrimaryDarkThemeThree));
                if (headerLayout != null) {
                    headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDarkThemeThree));
                }
                break;
            case 3:
                swipeRefreshLayout.setWaveColor(
                        ContextCompat.getColor(getActivity(), R.color.colorPrimaryThemeFour));
                if (headerLayout != null) {
                    headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryThemeFour));
                }
                break;
            default:
                swipeRefreshLayout.setWaveColor(
                        ContextCompat.getColor(getActivity(), R.color.colorPrimaryDarkThemeOne));
                if (headerLayout != null) {
                    headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDarkThemeOne));
                }
                break;
        }
    }

    /*Hides the progress dialog if it is showing*/
    private void hideProgress() {
        // Dismisses only a visible dialog, so the success and error paths can both call this
        // unconditionally.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * No network response gives a generic failure toast. HTTP 401 clears app data, logs out and
     * closes the activity. Any other status code gives the same generic toast.
     */
    private void showErrorMessage(VolleyError error) {
        if (error.networkResponse == null) {
            ToastUtil.show(getActivity(), getString(R.string.process_failed),
                    Toast.LENGTH_LONG, 3);
        } else if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            AppController.getInstance().clearAppData();
            ObsanexHelper.logout(getActivity());
            ToastUtil.show(getActivity(), getString(R.string.session_expired),
                    Toast.LENGTH_SHORT, 3);
            getActivity().finish();
        } else {
            ToastUtil.show(getActivity(), getActivity().getString(R.string.process_failed),
                    Toast.LENGTH_LONG, 3);
        }
    }

    /**
     * The indicators stop at once, but the message waits 1000 ms and is skipped if the fragment is
     * no longer attached by then, so getActivity is not used after detach.
     */
    private void onErrorResponse(VolleyError error) {

        swipeRefreshLayout.setRefreshing(false);
        hideProgress();

        // Show the error message after a second
        new Handler().postDelayed(() -> { if (isAdded()) showErrorMessage(error); }, 1000);
    }

    /*Initializes event listeners*/
    private void initListeners() {

        notificationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores clicks while the list is empty; position is used directly as the index
                // into notifications, the list the adapter was built from.
                if (notifications.size() > 0) {
                    NotificationItem item = notifications.get(position);
                    // Must be stored before the request is built, since buildMarkAsReadRequest
                    // reads the field, not a parameter.
                    notificationId=item.getId();
                    if (NetworkUtil.isConnected(getActivity())) {
                        showProgress();
                        sendMarkAsReadRequest();
                    } else {
                        ToastUtil.show(getActivity(), getString(R.string.no_internet), Toast.LENGTH_LONG, 3);
                    }
                }
            }
        });
    }

    /**
     * Shows the first entry of statutory_notification_details in a dialog with no title bar and a
     * transparent window background; closing it reloads the list.
     */
    private class StatutoryDetailsDialog extends Dialog {
        private JSONArray details;
        private Context context;

        public StatutoryDetailsDialog(Context context, JSONArray details) {
            super(context);
            this.context = context;
            this.details = details;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Android requires requestWindowFeature to come before setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setContentView(R.layout.layout_notification_details);
            // Writes the fragment's headerLayout field, which lets the applyThemeColors call below
            // color this dialog's header.
            headerLayout=(RelativeLayout)findViewById(R.id.mHeaderLayout);
            try {
                JSONObject obj = details.getJSONObject(0);
                Log.d("noti", "details shown");

                EditText statutory_provision = (EditText) findViewById(R.id.statutory_provision);
                // Fields whose text equals "null" in any case are left as the layout sets them;
                // org.json's getString yields "null" for a JSON null value.
                if (!obj.getString("statutory_provision").equalsIgnoreCase("null")) {
                    statutory_provision.setText("" + obj.getString("statutory_provision"));
                }

                EditText compliance_task =(EditText)findViewById(R.id.compliance_task);
                if (!obj.getString("compliance_task").equalsIgnoreCase("null")) {
                    compliance_task.setText("" + obj.getString("compliance_task"));
                }

                EditText compliance_disc =(EditText)findViewById(R.id.compliance_disc);
                if (!obj.getString("compliance_description").equalsIgnoreCase("null")) {
                    compliance_disc.setText("" + obj.getString("compliance_description"));
                }

                EditText penal_cons =(EditText)findViewById(R.id.penal_cons);
                if (!obj.getString("penal_consequences").equalsIgnoreCase("null")) {
                    penal_cons.setText("" + obj.getString("penal_consequences"));
                }

                EditText compliance_freg =(EditText)findViewById(R.id.compliance_freg);
                if (!obj.getString("freq_name").equalsIgnoreCase("null")) {
                    compliance_freg.setText("" + obj.getString("freq_name"));
                }

                EditText compliance_occ =(EditText)findViewById(R.id.compliance_occ);
                if (!obj.getString("summary").equalsIgnoreCase("null")) {
                    compliance_occ.setText("" + obj.getString("summary"));
                }

                TextView reference_link =(TextView) findViewById(R.id.reference_link);
                if (!obj.getString("reference_link").equalsIgnoreCase("null")) {
                    reference_link.setText("" + obj.getString("reference_link"));
                }

                TextView applicable_locations =(TextView) findViewById(R.id.applicable_locations);
                if (!obj.getString("geo_loc").equalsIgnoreCase("null")) {
                    applicable_locations.setText("" + obj.getString("geo_loc"));
                }
                // The reference link is underlined whether or not text was set.
                reference_link.setPaintFlags(reference_link.getPaintFlags()
                        | Paint.UNDERLINE_TEXT_FLAG);


            } catch (JSONException e) {
                // A missing key stops filling the remaining fields, but the theming and the close
                // button below are still set up.
                e.printStackTrace();
            }
            applyThemeColors();

            ImageView close_view= (ImageView) findViewById(R.id.close);
            close_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Refetches the list before dismissing, so the list shows what the server
                    // returns after the update.
                    loadNotifications();
                    dismiss();
                }
            });
        }
    }
}
