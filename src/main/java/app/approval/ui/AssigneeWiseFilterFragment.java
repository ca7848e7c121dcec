/*
 * Shows an assignee-wise filter form with six cards: country, business group, legal entity,
 * division, unit and user. When the view is created, an encrypted filter request is posted. A
 * success reply is decrypted and its master lists are written into local tables on a background
 * task, and only then are the card and submit listeners wired. Each card opens SubAssigneeActivity
 * with names read from those tables, and the choice returns through onActivityResult into a
 * TextView and an id field. Submit posts the chosen ids as a chart request, stores the reply in
 * filtered tables and then opens SampleAssigneeActivity.
 */
package app.approval.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.data.DatabaseCleaner;
import app.data.DatabaseHelper;
import app.data.EncryptionHelper;
import app.data.NetworkUtil;

import com.aparajitha.obsanex.R;
import com.obsanex.activities.ClientMainPage;
import com.obsanex.activities.assigneewise.SampleAssigneeActivity;
import com.obsanex.activities.assigneewise.SubAssigneeActivity;
import com.obsanex.controllers.AppController;
import com.obsanex.services.NativeUtility;

import app.request.ObsanexHelper;
import app.request.RequestFactory;

import analytics.AnalyticsTracker;
import toast.ToastUtil;

import filters.AssigneeItem;
import filters.BusinessGroup;
import filters.Category;
import filters.Division;
import filters.FilteredAssignee;
import filters.FilteredDomain;
import filters.UnitDetail;

import items.ComplianceFiterItem;
import country.CountryItem;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import network.JsonRequest;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssigneeWiseFilterFragment extends Fragment {

    /**
     * Each picker result comes back in onActivityResult with a result code one above its request code (141→142,
     * 143→144, 145→146, 147→148, 149→150, 153→154). Change a pair together.
     */
    public static final int ASSIGNEEWISE_COUNTRY_REQUEST = 141;
    public static final int ASSIGNEEWISE_BUSINESS_REQUEST = 143;
    public static final int ASSIGNEEWISE_ENTITY_REQUEST = 145;
    public static final int ASSIGNEEWISE_DIVISION_REQUEST = 147;
    public static final int ASSIGNEEWISE_UNIT_REQUEST = 149;
    /**
     * This code is 153, so 151 and 152 are not used by this form.
     */
    public static final int ASSIGNEEWISE_USER_REQUEST = 153;
    private String tag = AssigneeWiseFilterFragment.class.getSimpleName();
    /**
     * Created in initViews. It encrypts both request bodies, decrypts both replies and decrypts
     * the legal entity ids inside the master lists, so initViews must run before any request or
     * parse.
     */
    EncryptionHelper cipher;
    /**
     * A single dialog is shared by both requests. showProgress and dismissProgress guard it so
     * overlapping calls neither stack nor fail.
     */
    private ProgressDialog progressDialog;
    private Button submitButton, resetButton;
    private LinearLayout countryCard, businessCard, entityCard, divisionCard, unitCard, userCard;
    private RequestFactory requestFactory;
    /**
     * Built once per view in initViews and sent unchanged by each loadFilters call.
     */
    private JSONArray filterRequest;
    /**
     * Zero means nothing chosen. The reset methods write zero, and submitFilters sends these
     * values as they are, so unset optional filters go out as 0.
     */
    public int countryId, businessId, divisionId, entityId, unitId, userId;
    /**
     * Each flag turns true only when a non-empty unit or user comes back from the picker. Only
     * onResetClick turns it false again, and both flags travel as extras to the next screen.
     */
    public boolean unitWise, userWise;

    /**
     * The text of these views doubles as selection state. The mandatory checks and the name-based
     * lookups read the text, not the id fields.
     */
    public TextView selectedCountry, selectedBusiness, selectedEntity, selectedDivision, selectedUnit, selectedUser;
    private DatabaseHelper dbHelper;
    public String selectedValue;
    /**
     * True only when restoreCountry filled the country from the local tables in single-entity
     * mode. onResetClick then keeps the locked country, business and entity, and clears only what
     * lies below them.
     */
    private boolean countryPreselected = false;
    /**
     * Refilled from the local tables each time the matching picker opens.
     */
    public List<ComplianceFiterItem> businesses, divisions, units, users;
    public List<CountryItem> countries;

    public List<ComplianceFiterItem> entities;

    /**
     * In multiple-entity mode the card opens the business picker. Otherwise the groups for the
     * stored legal entity id are looked up, and only when exactly one row comes back is it filled
     * in and locked. With zero or several rows the card stays blank and has no listener.
     */
    private void setupBusinessCard() {
        dbHelper = DatabaseHelper.getInstance(getActivity());
        if (ObsanexHelper.getInstance().isMultipleEntity(getActivity())) {
            businessCard.setOnClickListener(this::onBusinessClick);
        } else {
            businesses = dbHelper.queries.getLegalEntitiesByGroupId(dbHelper, ObsanexHelper.getInstance().getLegalEntityId(getActivity()));
            if (businesses.size() > 0 && businesses.size() == 1) {
                selectedBusiness.setText(businesses.get(0).getName() + "");
                businessId = businesses.get(0).getId();
                businessCard.setOnClickListener(null);
            }
        }
    }

    /**
     * Shows the dialog and posts filterRequest to the master-filters endpoint. A reply goes to
     * handleFiltersResponse and a failure goes to handleResponseError, and both of them dismiss
     * the dialog.
     */
    public void loadFilters() {
        showProgress();
        // Sent below as the caller-name header, and looked up with the same argument as in
        // submitFilters.
        final String callerName = ObsanexHelper.getInstance().getFormUrl(getActivity(), 34);
        // The body is encrypted once, before the request exists, so every call of getBody returns
        // the same ciphertext.
        final String requestBody = cipher.encryptWithEeKey(filterRequest.toString());
        JsonRequest request = new JsonRequest(Request.Method.POST, NativeUtility.getClientHost() + getString(R.string.client_master_filters), createResponseListener(), createErrorListener()) {
            @Override
            public byte[] getBody() {
                try {
                    // getBytes uses the platform default charset, which is UTF-8 on Android, so it
                    // matches the content type declared below.
                    return requestBody.getBytes();
                } catch (Exception uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public Map<String, String> getHeaders() {
                // Both header names and values come from string resources, and a fresh map is
                // built on each call.
                Map<String, String> headers = new HashMap<>();
                headers.put(AssigneeWiseFilterFragment.this.getResources().getString(R.string.user_agent), AssigneeWiseFilterFragment.this.getResources().getString(R.string.obsanex_android));
                headers.put(AssigneeWiseFilterFragment.this.getResources().getString(R.string.caller_name), callerName);
                return headers;
            }
        };

        // Volley delivers the listeners on the main thread, so the handlers may touch views
        // directly.
        AppController.getInstance().addToRequestQueue(request);
    }


    /**
     * Sends the current selection as a chart request to the dashboard endpoint, and its reply goes
     * to handleAssigneeResponse. onSubmitClick calls this only after the country and entity texts
     * are non-empty.
     */
    private void submitFilters() {
        showProgress();

        // Assignee wise chart request
        List<Integer> legalEntityId = new ArrayList<>();
        // The request always carries exactly one legal entity, the current entityId.
        legalEntityId.add(entityId);
        // Every id field is passed as it stands, with 0 for an unset business, division, unit or
        // user. The host page comes from the static ClientMainPage.currentActivity rather than
        // from getActivity().
        JSONArray params = requestFactory.buildAssigneeWiseCompliancesChartRequest(ClientMainPage.currentActivity, legalEntityId, countryId, unitId, businessId, userId, false, divisionId, cipher);
        final String callerName = ObsanexHelper.getInstance().getFormUrl(getActivity(), 34);
        final String requestBody = cipher.encryptWithEeKey(params.toString());
        JsonRequest request = new JsonRequest(Request.Method.POST, NativeUtility.getClientHost() + getString(R.string.client_dashboard), createAssigneeListener(), createErrorListener()) {
            @Override
            public byte[] getBody() {
                try {
                    // A null encryption result gives a null body here instead of an exception.
                    return requestBody == null ? null : requestBody.getBytes();
                } catch (Exception uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put(AssigneeWiseFilterFragment.this.getResources().getString(R.string.user_agent), AssigneeWiseFilterFragment.this.getResources().getString(R.string.obsanex_android));
                headers.put(AssigneeWiseFilterFragment.this.getResources().getString(R.string.caller_name), callerName);
                return headers;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request);
    }


    /**
     * When offline only a toast is shown, and no request is sent. Because the card and submit
     * listeners are wired only after a filters reply, the reset button is then the only control
     * that responds.
     */
    private void loadDataIfOnline() {
        if (NetworkUtil.isOnline(getActivity()))
            loadFilters();
        else
            ToastUtil.show(getActivity(), getActivity().getString(R.string.no_internet), Toast.LENGTH_SHORT, 3);
    }

    /**
     * Clears every text and every id. The two flags are cleared by the caller, onResetClick.
     */
    private void resetAll() {
        selectedCountry.setText("");
        selectedBusiness.setText("");
        selectedEntity.setText("");
        selectedDivision.setText("");
        selectedUnit.setText("");
        selectedUser.setText("");
        unitId = 0;
        businessId = 0;
        userId = 0;
        divisionId = 0;
        entityId = 0;
        countryId = 0;
    }

    /**
     * Used when the country was preselected. It keeps the country, business and entity that
     * single-entity mode filled, and clears the division, unit and user.
     */
    private void resetFromUnit() {
        selectedDivision.setText("");
        selectedUnit.setText("");
        selectedUser.setText("");
        unitId = 0;
        userId = 0;
        divisionId = 0;
    }

    /**
     * In multiple-entity mode the card opens the country picker and the flag stays false.
     * Otherwise the first country for the stored legal entity id is filled in and the card is
     * locked. With an empty list the card stays blank and has no listener.
     */
    private void restoreCountry() {
        if (ObsanexHelper.getInstance().isMultipleEntity(getActivity())) {
            countryPreselected = false;
            countryCard.setOnClickListener(this::onCountryClick);
        } else {
            try {
                List<CountryItem> countries = dbHelper.queries.getCountriesByLegalEntity(dbHelper, ObsanexHelper.getInstance().getLegalEntityId(getActivity()));
                if (countries.size() > 0) {
                    selectedCountry.setText(countries.get(0).getName() + "");
                    countryId = countries.get(0).getId();
                    countryCard.setOnClickListener(null);
                    countryPreselected = true;
                }
            } catch (ArrayIndexOutOfBoundsException ae) {
                ae.printStackTrace();
            } catch (IndexOutOfBoundsException ie) {
                ie.printStackTrace();
            }
        }
    }

    private void setupDivisionCard() {
        divisionCard.setOnClickListener(this::onDivisionClick);
    }

    /**
     * Runs from onPostExecute, so the queries inside these setup methods see the rows that were
     * just stored. restoreCountry and setupEntityCard use the dbHelper field that initViews set,
     * and the submit listener is wired here as well.
     */
    @SuppressLint("StaticFieldLeak")
    private void initCardViews() {
        setupSubmitButton();
        restoreCountry();
        setupBusinessCard();
        setupEntityCard();
        setupDivisionCard();
        setupUnitCard();
        setupUserClick();
    }

    private void setupUnitCard() {
        unitCard.setOnClickListener(this::onUnitClick);
    }


    /**
     * In multiple-entity mode the card opens the entity picker. Otherwise the entity is filled
     * from the first summary row and the card is locked.
     */
    private void setupEntityCard() {
        if (ObsanexHelper.getInstance().isMultipleEntity(getActivity())) {
            entityCard.setOnClickListener(this::onEntityClick);
        } else {
            // A non-zero one-time entity id wins. For example, when it is 0 the stored legal
            // entity id is used instead.
            int currentEntityId = ObsanexHelper.getInstance().getOnetimeEntityId(getActivity()) != 0 ? ObsanexHelper.getInstance().getOnetimeEntityId(getActivity()) : ObsanexHelper.getInstance().getLegalEntityId(getActivity());
            List<CountryItem> entities = dbHelper.queries.getEntitySummaries(dbHelper, currentEntityId);
            selectedEntity.setText(entities.get(0).getName() + "");
            entityId = entities.get(0).getId();
            entityCard.setOnClickListener(null);
        }
    }

    private Response.ErrorListener createErrorListener() {

        // Every error from either request goes through the same delayed handler.
        return error -> handleResponseError(error);
    }

    /**
     * Theme values 0 to 3 each pick a rounded drawable for both buttons. Any other value leaves
     * the backgrounds from the layout.
     */
    private void applyButtonBackground() {
        switch (ObsanexHelper.getInstance().getAppTheme(getActivity())) {
            case 0:
                setButtonBackground(R.drawable.button_round_one);
                break;
            case 1:
                setButtonBackground(R.drawable.button_round_two);
                break;
            case 2:
                setButtonBackground(R.drawable.button_round_three);
                break;
            case 3:
                setButtonBackground(R.drawable.button_round_four);
                break;
        }
    }

    private void setButtonBackground(int backgroundResource) {
        submitButton.setBackgroundResource(backgroundResource);
        resetButton.setBackgroundResource(backgroundResource);
    }

    /**
     * Hides the share item for this screen. When the menu has no such item, findItem returns null
     * and the resulting exception is caught and logged.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        try {
            menu.findItem(R.id.menu_item_share).setVisible(false);
        } catch (NullPointerException n) {
            n.printStackTrace();
        }
    }

    /**
     * Unlike the other pickers, the user picker makes no tracker call when clicked. The tracker is
     * called once here, with the card, when the listener is set.
     */
    private void setupUserClick() {
        AnalyticsTracker.getInstance().trackClick(userCard);
        userCard.setOnClickListener(this::onUserClick);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call Android would not invoke onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ic_refresh, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout. All view lookups and wiring happen in onViewCreated.
        View view = inflater.inflate(R.layout.frag_assignee, container, false);
        return view;
    }

    /**
     * Any exception from the dialog, for example after its window has gone, is caught and logged.
     */
    private void dismissProgress() {
        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint({"LongLogTag", "StaticFieldLeak"})
    private Response.Listener<JsonRequest.ApiResponse> createResponseListener() {
        return response -> handleFiltersResponse(response);
    }

    /**
     * The decrypted reply is a JSON array with a status string at index 0 and a data object at
     * index 1. Success stores the data in the background and then wires the cards.
     * InvalidSessionToken logs the user out and closes the activity, and any other status shows a
     * failure toast. An exception while decrypting or parsing only dismisses the dialog, leaving
     * the cards unwired.
     */
    private void handleFiltersResponse(JsonRequest.ApiResponse response) {
        String responseJSON = response.body;
        try {
            JSONArray jsonArray = new JSONArray(cipher.decryptWithDdKey(responseJSON));
            // A new local helper shadows the field, and the background task below uses this one.
            DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
            // Index 1 is read before the status is checked; a reply with no object there, such as
            // an InvalidSessionToken reply, still reaches its status branch.
            JSONObject dataObject = jsonArray.optJSONObject(1);
            String status = jsonArray.getString(0);
            if (status.equalsIgnoreCase("GetAssigneewiseComplianesFiltersSuccess")) {
                // Stores the filter master data off the main thread, then sets up the cards
                new AsyncTask<String, Void, String>() {
                    @Override
                    protected String doInBackground(String... params) {
                        try {
                            // Runs before any insert, so every insert below follows it.
                            dbHelper.masterFilters.clearCategoryTables(dbHelper);
                            JSONArray usersArray = new JSONArray();
                            // isNull is true both for a missing key and for a JSON null, so either
                            // case leaves an empty array and skips that parser.
                            if (!dataObject.isNull("users")) {
                                usersArray = dataObject.getJSONArray("users");
                            }
                            JSONArray businessGroupsArray = new JSONArray();
                            if (!dataObject.isNull("business_groups")) {
                                businessGroupsArray = dataObject.getJSONArray("business_groups");
                            }
                            JSONArray divisionsArray = new JSONArray();
                            if (!dataObject.isNull("client_divisions")) {
                                divisionsArray = dataObject.getJSONArray("client_divisions");
                            }
                            JSONArray unitsArray = new JSONArray();
                            if (!dataObject.isNull("units")) {
                                unitsArray = dataObject.getJSONArray("units");
                            }
                            JSONArray categoriesArray = new JSONArray();
                            if (!dataObject.isNull("client_categories")) {
                                categoriesArray = dataObject.getJSONArray("client_categories");
                            }
                            // Users, categories, business groups, units and divisions are inserted
                            // in that order, which differs from the order in which they were read.
                            // An empty array skips its parser.
                            if (usersArray.length() > 0) {
                                parseUsers(dbHelper, usersArray);
                            }
                            if (categoriesArray.length() > 0) {
                                parseCategories(dbHelper, categoriesArray);
                            }
                            if (businessGroupsArray.length() > 0) {
                                parseBusinessGroups(dbHelper, businessGroupsArray);
                            }
                            if (unitsArray.length() > 0) {
                                parseUnits(dbHelper, unitsArray);
                            }
                            if (divisionsArray.length() > 0) {
                                parseDivisions(dbHelper, divisionsArray);
                            }
                            // The three result strings are compared in onPostExecute.
                            return "Cards Loaded";
                        } catch (JSONException e) {
                            // A JSONException inside a parser stops the remaining parsers, and any
                            // rows inserted before it stay in the tables.
                            e.printStackTrace();
                            return "invalidJSON";
                        } catch (Exception e) {
                            e.printStackTrace();
                            return "otherException";
                        }
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        super.onPostExecute(result);
                        dismissProgress();
                        if (result.equalsIgnoreCase("invalidJSON")) {
                            ToastUtil.show(getActivity(), "Invalid Data Received.", Toast.LENGTH_LONG, 3);
                        } else if (result.equalsIgnoreCase("otherException")) {
                            ToastUtil.show(getActivity(), "Unable to load data. Try again later.", Toast.LENGTH_LONG, 3);
                        }
                        // This runs for every result, including both failure results, so the cards
                        // are wired over whatever rows were stored.
                        initCardViews();
                    }
                }.execute();
            } else if (status.equals("InvalidSessionToken")) {
                dismissProgress();
                ToastUtil.show(getActivity(), getString(R.string.session_expired), Toast.LENGTH_LONG, 3);
                ObsanexHelper.logout(getActivity());
                getActivity().finish();
            } else {
                dismissProgress();
                ToastUtil.show(getActivity(), getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
            }
        } catch (Exception e) {
            // This catch does not show a toast.
            e.printStackTrace();
            dismissProgress();
        }
    }

    private boolean isBusinessEmpty() {
        return selectedBusiness.getText().toString().isEmpty();
    }

    private boolean isCountryEmpty() {
        return selectedCountry.getText().toString().isEmpty();
    }

    private boolean isEntityEmpty() {
        return selectedEntity.getText().toString().isEmpty();
    }

    private boolean isDivisionEmpty() {
        return selectedDivision.getText().toString().isEmpty();
    }

    /**
     * Must run before loadFilters. It creates the cipher, the dialog and filterRequest, and looks
     * up every view the other methods use. The dialog cannot be cancelled, so the user waits until
     * a handler dismisses it.
     */
    private void initViews(View view) {
        dbHelper = DatabaseHelper.getInstance(getActivity());
        cipher = new EncryptionHelper(getActivity());
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);

        // The cast requires the host activity to be ClientMainPage. The toolbar icon is read from
        // that class's static toolbar.
        ClientMainPage obsanexMainPage = (ClientMainPage) getActivity();
        ImageView legalEntityIcon = ClientMainPage.toolbar.findViewById(R.id.lega_entity);
        boolean shouldShow = ObsanexHelper.getInstance().shouldShowLegalEntity(getActivity());

        // This only ever makes the icon visible and never hides it.
        if (shouldShow) {
            legalEntityIcon.setVisibility(View.VISIBLE);
        }

        countryCard = view.findViewById(R.id.country_card);
        businessCard = view.findViewById(R.id.business_card);
        divisionCard = view.findViewById(R.id.division_card);
        unitCard = view.findViewById(R.id.unit_card);
        userCard = view.findViewById(R.id.user_card);
        entityCard = view.findViewById(R.id.entity_card);

        selectedCountry = view.findViewById(R.id.selected_country);
        selectedBusiness = view.findViewById(R.id.selected_business);
        selectedEntity = view.findViewById(R.id.selected_entity);
        selectedDivision = view.findViewById(R.id.selected_div);
        selectedUnit = view.findViewById(R.id.selected_unit);

        selectedUser = view.findViewById(R.id.selected_user);

        submitButton = view.findViewById(R.id.submit);
        resetButton = view.findViewById(R.id.reset);
        // This needs both buttons, so it must come after their lookups.
        applyButtonBackground();

        // The reset listener is wired here rather than in initCardViews, so reset works even when
        // no filters reply ever arrives.
        resetButton.setOnClickListener(this::onResetClick);

        requestFactory = RequestFactory.getInstance();
        filterRequest = requestFactory.buildAssigneewiseFiltersRequest(getActivity());
    }

    /**
     * Only resultCode chooses the branch, and requestCode is not read. The picker returns a
     * "selectedValue" string and an "id" int, and Bundle.getInt gives 0 when the id is missing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            Bundle bundle = data.getExtras();
            String value = bundle.getString("selectedValue");
            int id = bundle.getInt("id");
            // Keeps the last value returned by any picker.
            selectedValue = value;

            // Result codes sent back by the picker screen
            switch (resultCode) {
                case 142:
                    selectedCountry.setText(value);
                    countryId = id;
                    // A new country clears every selection below it through resetSelections, while
                    // countryId keeps the new value.
                    resetSelections();
                    break;
                case 144:
                    selectedBusiness.setText(value);
                    businessId = id;
                    break;
                case 148:
                    selectedDivision.setText(value);
                    divisionId = id;
                    break;
                case 146:
                    selectedEntity.setText(value);
                    entityId = id;
                    break;
                case 150:
                    // An empty unit name does not set the flag, and it does not clear a flag that
                    // was set earlier.
                    if (!value.equalsIgnoreCase("")) {
                        unitWise = true;
                    }
                    selectedUnit.setText(value);
                    unitId = id;
                    break;
                case 154:
                    // Same rule as for units: only a non-empty user name sets userWise.
                    if (!value.equalsIgnoreCase("")) {
                        userWise = true;
                    }
                    selectedUser.setText(value);
                    userId = id;
                    break;
            }
        }
    }

    /**
     * Clears the texts below country and the unit, business, user and division ids. entityId keeps
     * its value while its text is cleared, so onSubmitClick, which checks the text, still needs a
     * new entity pick.
     */
    public void resetSelections() {
        selectedBusiness.setText("");
        selectedEntity.setText("");
        selectedDivision.setText("");
        selectedUnit.setText("");
        selectedUser.setText("");
        unitId = 0;
        businessId = 0;

        userId = 0;
        divisionId = 0;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // initViews must come first, because loadFilters uses the cipher, the dialog and
        // filterRequest that it creates.
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        loadDataIfOnline();
    }

    /**
     * The dialog is dismissed at once, and the error itself is handled 1000 ms later on the
     * current thread's looper. The isAdded check skips it when the fragment has been detached
     * during that delay.
     */
    private void handleResponseError(VolleyError error) {

        dismissProgress();

        Runnable runnable = () -> { if (isAdded()) handleFilterError(error); };
        new Handler().postDelayed(runnable, 1000);
    }

    /**
     * A missing network response, which is the case when no HTTP reply arrived, gives a generic
     * toast. HTTP 401 clears the app data, logs out and closes the activity, and any other status
     * code gives the generic toast.
     */
    private void handleFilterError(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        if (response == null)
            ToastUtil.show(getActivity(), getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
        else if (response.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            AppController.getInstance().clearAppData();
            ObsanexHelper.logout(getActivity());
            ToastUtil.show(getActivity(), getString(R.string.session_expired), Toast.LENGTH_SHORT, 3);
            getActivity().finish();
        } else {
            ToastUtil.show(getActivity(), getActivity().getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
        }
    }

    /**
     * The dialog is dismissed first. The status is captured before the data is read, so when
     * reading the data throws a JSONException, as happens for a reply without an object at index
     * 1, the finally block still acts on the status. Any status other than the two handled there
     * shows nothing.
     */
    private void handleAssigneeResponse(JsonRequest.ApiResponse response) {

        String responseStatus = "";
        String responseJSON = response.body;
        dismissProgress();
        try {
            JSONArray jsonArray = new JSONArray(cipher.decryptWithDdKey(responseJSON));
            DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
            String status = jsonArray.getString(0);
            responseStatus = status;

            // The filtered tables are cleared for every status, including failure statuses, before
            // the data is read.
            DatabaseCleaner.getInstance().clearFilteredTables(dbHelper);
            JSONObject dataObject = jsonArray.getJSONObject(1);
            JSONArray assigneeDataArray = dataObject.getJSONArray("assingee_data");

            // domainRowId is one running counter over every unit, assignee and domain, starting at 1
            // and never reset per unit. For example, a first unit with 2 assignees of 3 domains
            // each gives ids 1 to 6, and the next unit continues at 7.
            int domainRowId = 0;
            FilteredDomain sampleDomain;
            FilteredAssignee assignee;
            for (int i = 0; i < assigneeDataArray.length(); i++) {
                JSONObject unitObject = assigneeDataArray.getJSONObject(i);
                String unitName = unitObject.getString("unit_name");
                int unitId = unitObject.getInt("unit_id");
                JSONArray assigneeWiseDetails = unitObject.getJSONArray("assignee_wise_details");
                String address = unitObject.getString("address");
                // The row id is the unit's index in this reply, so it restarts from 0 on every
                // submit.
                assignee = new FilteredAssignee(i, unitName, unitId, address);
                dbHelper.inserts.insertFilteredAssignee(assignee, dbHelper);
                for (int j = 0; j < assigneeWiseDetails.length(); j++) {
                    JSONObject assigneeObject = assigneeWiseDetails.getJSONObject(j);
                    String assigneeName = assigneeObject.getString("assignee_name");
                    int assigneeUserId = assigneeObject.getInt("user_id");
                    JSONArray domainWiseDetails = assigneeObject.getJSONArray("domain_wise_details");
                    for (int k = 0; k < domainWiseDetails.length(); k++) {
                        domainRowId++;
                        JSONObject domainObject = domainWiseDetails.getJSONObject(k);
                        int inprogressComplianceCount = domainObject.getInt("inprogress_compliance_count");
                        int inprogressOverdue = domainObject.getInt("inprogress_overdue");
                        int assignedCount = domainObject.getInt("assigned_count");
                        int notCompliedCount = domainObject.getInt("not_complied_count");
                        int domainId = domainObject.getInt("domain_id");
                        int rejectedCount = domainObject.getInt("rejected_count");
                        int totalCompliances = domainObject.getInt("total_compliances");
                        int reassignedCount = domainObject.getInt("reassigned_count");
                        int compliedCount = domainObject.getInt("complied_count");
                        String domainName = domainObject.getString("domain_name");
                        // Each domain row carries its unit id and assignee, which are the links
                        // back to the unit row inserted above.
                        sampleDomain = new FilteredDomain(domainRowId, unitId, assigneeName, assigneeUserId, inprogressComplianceCount, assignedCount, notCompliedCount, domainName, domainId, rejectedCount, totalCompliances, reassignedCount, compliedCount, inprogressOverdue);
                        dbHelper.inserts.insertFilteredDomain(sampleDomain, dbHelper);
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // The success status opens the next screen even when parsing stopped part way, because
            // this check sits in finally and only the rows stored before the failure are present.
            if (responseStatus.equals("GetAssigneeWiseCompliancesChartSuccess")) {
                saveAssigneeSelection();
                startActivity(new Intent(getActivity(), SampleAssigneeActivity.class).putExtra("userwise", userWise).putExtra("is_unit_selected", unitWise));
            } else if (responseStatus.equals("InvalidSessionToken")) {
                ToastUtil.show(getActivity(), getString(R.string.session_expired), Toast.LENGTH_LONG, 3);
                ObsanexHelper.logout(getActivity());
                getActivity().finish();
            }
        }
    }

    /**
     * Saves a JSON object with the country id under "c_id" and a one-element "le_ids" array. For
     * example, countryId 3 and entityId 12 give c_id 3 and le_ids holding the legal-entity-key
     * encryption of the string "12".
     */
    private void saveAssigneeSelection() {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray legalEntitiesArray = new JSONArray();
            legalEntitiesArray.put(cipher.encryptWithLegalEntityKey(String.valueOf(entityId)));
            jsonObject.put("c_id", countryId);
            jsonObject.put("le_ids", legalEntitiesArray);
            ObsanexHelper.getInstance().saveYearObject(getActivity(), jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private Response.Listener<JsonRequest.ApiResponse> createAssigneeListener() {
        return response -> handleAssigneeResponse(response);
    }

    private void setupSubmitButton() {
        submitButton.setOnClickListener(this::onSubmitClick);
    }

    /**
     * The dialog is shown only when it is not already visible, so back-to-back requests share one
     * dialog.
     */
    private void showProgress() {
        try {
            if (!progressDialog.isShowing())
                progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the country and entity texts are mandatory. The business, division, unit and user are
     * optional and go out as 0 when unset.
     */
    private void onSubmitClick(View v) {
        AnalyticsTracker.getInstance().trackClick(submitButton);
        if (selectedCountry.getText().toString().isEmpty())
            ToastUtil.show(getActivity(), "Country is mandatory", Toast.LENGTH_SHORT, 3);
        else if (selectedEntity.getText().toString().isEmpty())
            ToastUtil.show(getActivity(), "Legal entity is mandatory", Toast.LENGTH_SHORT, 3);
        else {
            submitFilters();
        }
    }

    /**
     * runOnUiThread runs the block at once, since clicks already arrive on the main thread.
     */
    private void onBusinessClick(View v) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AnalyticsTracker.getInstance().trackClick(businessCard);
                if (isCountryEmpty())
                    ToastUtil.show(getActivity(), "Country is mandatory", Toast.LENGTH_SHORT, 3);
                else {
                    // Groups are looked up by the country name shown on the card, not by
                    // countryId.
                    businesses = dbHelper.queries.getBusinessGroupsByCountryName(dbHelper, selectedCountry.getText().toString());
                    ArrayList<String> businessesNames = new ArrayList<>();
                    for (int i = 0; i < businesses.size(); i++) {
                        ComplianceFiterItem complianceItem = businesses.get(i);
                        // Items whose name is the literal string "null" are left out of the list
                        // passed to the picker.
                        if (!complianceItem.getName().equals("null")) {
                            businessesNames.add(complianceItem.getName());
                        }
                    }

                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    Intent intent = new Intent(getActivity(), SubAssigneeActivity.class);
                    intent.putExtra("requestCode", ASSIGNEEWISE_BUSINESS_REQUEST);
                    intent.putStringArrayListExtra("listItems", businessesNames);
                    startActivityForResult(intent, ASSIGNEEWISE_BUSINESS_REQUEST);
                }
            }
        });
    }

    private void onCountryClick(View v) {
        getActivity().runOnUiThread(() -> openCountryPicker(v));
    }

    /**
     * The only picker with no prerequisite. It lists distinct countries from the local tables.
     */
    private void openCountryPicker(View v) {
        AnalyticsTracker.getInstance().trackClick(v);
        countries = dbHelper.queries.getDistinctCountries(dbHelper);
        ArrayList<String> countryNames = new ArrayList<>();
        for (int i = 0; i < countries.size(); i++) {
            CountryItem countryItem = countries.get(i);
            countryNames.add(countryItem.getName());
        }
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        Intent intent = new Intent(getActivity(), SubAssigneeActivity.class);
        intent.putExtra("requestCode", ASSIGNEEWISE_COUNTRY_REQUEST);
        intent.putStringArrayListExtra("listItems", countryNames);
        startActivityForResult(intent, ASSIGNEEWISE_COUNTRY_REQUEST);
    }

    private void onDivisionClick(View v) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AnalyticsTracker.getInstance().trackClick(divisionCard);
                if (isCountryEmpty())
                    ToastUtil.show(getActivity(), "Country is mandatory", Toast.LENGTH_SHORT, 3);
                else if (isEntityEmpty())
                    ToastUtil.show(getActivity(), "Select a legal entity", Toast.LENGTH_SHORT, 3);
                else {
                    dbHelper = DatabaseHelper.getInstance(getActivity());
                    // A local entityId, looked up from the entity name on the card, shadows the
                    // field here.
                    int entityId = dbHelper.queries.getLegalEntityIdByName(dbHelper, selectedEntity.getText().toString());
                    divisions = dbHelper.queries.getDivisionsByLegalEntity(dbHelper, entityId);

                    ArrayList<String> divisionNames = new ArrayList<>();
                    for (int i = 0; i < divisions.size(); i++) {
                        divisionNames.add(divisions.get(i).getName());
                    }
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    Intent intent = new Intent(getActivity(), SubAssigneeActivity.class);
                    intent.putExtra("requestCode", ASSIGNEEWISE_DIVISION_REQUEST);
                    intent.putStringArrayListExtra("listItems", divisionNames);
                    startActivityForResult(intent, ASSIGNEEWISE_DIVISION_REQUEST);
                }
            }
        });

    }

    private void onEntityClick(View v) {
        getActivity().runOnUiThread(() -> openEntityPicker());
    }

    private void openEntityPicker() {
        AnalyticsTracker.getInstance().trackClick(entityCard);
        if (isCountryEmpty())
            ToastUtil.show(getActivity(), "Country is mandatory", Toast.LENGTH_SHORT, 3);
        else {
            // With no business group chosen, entities are listed by country name. Otherwise they
            // are listed by business group name.
            entities = isBusinessEmpty() ?
                    dbHelper.queries.getLegalEntitiesByCountryName(dbHelper, selectedCountry.getText().toString()) :
                    dbHelper.queries.getLegalEntitiesByBusinessGroupName(dbHelper, selectedBusiness.getText().toString());
            ArrayList<String> entityNames = new ArrayList<>();
            for (int i = 0; i < entities.size(); i++) {
                entityNames.add(entities.get(i).getName());
            }

            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            Intent intent = new Intent(getActivity(), SubAssigneeActivity.class);
            intent.putExtra("requestCode", ASSIGNEEWISE_ENTITY_REQUEST);
            intent.putStringArrayListExtra("listItems", entityNames);
            startActivityForResult(intent, ASSIGNEEWISE_ENTITY_REQUEST);
        }
    }

    /**
     * Both flags are always cleared. Whether the country is kept depends on countryPreselected.
     */
    private void onResetClick(View v) {
        AnalyticsTracker.getInstance().trackClick(v);
        userWise = false;
        unitWise = false;
        if (countryPreselected) {
            resetFromUnit();
        } else {
            resetAll();
        }
    }

    private void onUnitClick(View v) {
        getActivity().runOnUiThread(() -> openUnitPicker());
    }

    /**
     * Units are listed for the chosen division when one is set, and otherwise for the entity found
     * by the name on the card.
     */
    private void openUnitPicker() {
        AnalyticsTracker.getInstance().trackClick(unitCard);
        if (isCountryEmpty())
            ToastUtil.show(getActivity(), "Country is mandatory", Toast.LENGTH_SHORT, 3);
        else if (isEntityEmpty())
            ToastUtil.show(getActivity(), "Select a legal entity", Toast.LENGTH_SHORT, 3);
        else {
            dbHelper = DatabaseHelper.getInstance(getActivity());
            int entityId = dbHelper.queries.getLegalEntityIdByName(dbHelper, selectedEntity.getText().toString());
            units = isDivisionEmpty() ?
                    dbHelper.queries.getUnitsByLegalEntityId(dbHelper, entityId) :
                    dbHelper.queries.getUnitsByDivision(dbHelper, divisionId);
            ArrayList<String> unitNames = new ArrayList<>();
            for (int i = 0; i < units.size(); i++) {
                unitNames.add(units.get(i).getName());
            }
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            Intent intent = new Intent(getActivity(), SubAssigneeActivity.class);
            intent.putExtra("requestCode", ASSIGNEEWISE_UNIT_REQUEST);
            // The extra carries the entityId field, not the local value looked up from the entity
            // name above.
            intent.putExtra("entityId", this.entityId);
            intent.putStringArrayListExtra("listItems", unitNames);
            startActivityForResult(intent, ASSIGNEEWISE_UNIT_REQUEST);
        }
    }

    private void onUserClick(View v) {
        getActivity().runOnUiThread(() -> openUserPicker());
    }

    /**
     * Users are listed by the entityId field, which onActivityResult or setupEntityCard set,
     * rather than by a lookup from the entity name.
     */
    private void openUserPicker() {
        if (isCountryEmpty())
            ToastUtil.show(getActivity(), "Country is mandatory", Toast.LENGTH_SHORT, 3);
        else if (isEntityEmpty())
            ToastUtil.show(getActivity(), "Legal Entity is mandatory", Toast.LENGTH_SHORT, 3);
        else {
            dbHelper = DatabaseHelper.getInstance(getActivity());
            users = dbHelper.queries.getUsersByLegalId(dbHelper, entityId);
            ArrayList<String> userNames = new ArrayList<>();
            for (int i = 0; i < users.size(); i++) {
                userNames.add(users.get(i).getName());
            }
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            Intent intent = new Intent(getActivity(), SubAssigneeActivity.class);
            intent.putExtra("requestCode", ASSIGNEEWISE_USER_REQUEST);
            intent.putStringArrayListExtra("listItems", userNames);
            startActivityForResult(intent, ASSIGNEEWISE_USER_REQUEST);
        }
    }

    /**
     * The loop index becomes the row's first argument. Every key is required, and a missing key
     * throws a JSONException that ends the whole background store.
     */
    private void parseBusinessGroups(DatabaseHelper dbHelper, JSONArray businessGroups) throws JSONException {
        for (int bgCount = 0; bgCount < businessGroups.length(); bgCount++) {
            JSONObject bgObject = businessGroups.getJSONObject(bgCount);
            String bgName = bgObject.getString("bg_name");
            int bgId = bgObject.getInt("bg_id");
            int dId = bgObject.getInt("d_id");
            int cId = bgObject.getInt("c_id");
            BusinessGroup group = new BusinessGroup(bgCount, bgId, bgName, dId, cId);
            dbHelper.inserts.insertBusinessGroup(group, dbHelper);
        }
    }

    /**
     * A null bg_id or div_id becomes 0. The encrypted legal entity id is decrypted and parsed. For
     * example, a decrypted "12" gives 12, while a non-numeric result is logged and leaves 0.
     */
    private void parseCategories(DatabaseHelper dbHelper, JSONArray categories) throws JSONException {
        for (int cCount = 0; cCount < categories.length(); cCount++) {
            JSONObject catObject = categories.getJSONObject(cCount);
            String catName = catObject.getString("cat_name");
            int catId = catObject.getInt("cat_id");
            int cId = catObject.getInt("c_id");
            int bgId = catObject.isNull("bg_id") ? 0 :
                    catObject.getInt("bg_id");
            // The JSON key itself comes from a string resource, the same one used in
            // parseDivisions and parseUsers.
            String legalEntityId = catObject.getString(getResources().getString(R.string.le_id));
            int leId = 0;
            try {
                leId = Integer.parseInt(cipher.decryptWithLegalEntityKey(legalEntityId));
            } catch (NumberFormatException ne) {
                ne.printStackTrace();
            }
            int divId = catObject.isNull("div_id") ? 0 : catObject.getInt("div_id");
            Category category = new Category(cCount, catName, catId, bgId, leId, divId, cId);
            dbHelper.inserts.insertCategory(category, dbHelper);
        }
    }

    private void parseDivisions(DatabaseHelper dbHelper, JSONArray divisions) throws JSONException {
        for (int dCount = 0; dCount < divisions.length(); dCount++) {
            JSONObject divObject = divisions.getJSONObject(dCount);
            String divName = divObject.getString("div_name");
            // A null bg_id becomes 0, while c_id and div_id are required.
            int bgId = divObject.isNull("bg_id") ? 0 : divObject.getInt("bg_id");
            String legalEntityId = divObject.getString(getResources().getString(R.string.le_id));
            int leId = 0;
            try {
                leId = Integer.parseInt(cipher.decryptWithLegalEntityKey(legalEntityId));
            } catch (NumberFormatException ne) {
                ne.printStackTrace();
            }
            int cId = divObject.getInt("c_id");
            int divId = divObject.getInt("div_id");
            Division division = new Division(dCount, divName, bgId, leId, divId, cId);
            dbHelper.inserts.insertDivision(division, dbHelper);
        }
    }

    private void parseUsers(DatabaseHelper dbHelper, JSONArray users) throws JSONException {
        for (int uCount = 0; uCount < users.length(); uCount++) {
            JSONObject userObject = users.getJSONObject(uCount);
            String employeeId = userObject.getString("employee_code");
            String employeeName = userObject.getString("employee_name");
            // is_active must be a JSON boolean, or something getBoolean can coerce to one, such as
            // the string "true".
            boolean isActive = userObject.getBoolean("is_active");
            String legalEntityId = userObject.getString(getResources().getString(R.string.le_id));
            int leId = 0;
            try {
                leId = Integer.parseInt(cipher.decryptWithLegalEntityKey(legalEntityId));
            } catch (NumberFormatException ne) {
                ne.printStackTrace();
            }
            int userId = userObject.getInt("user_id");
            AssigneeItem assignee = new AssigneeItem(uCount, employeeId, employeeName, isActive, leId, userId);
            dbHelper.inserts.insertUser(assignee, dbHelper);
        }
    }

    private void parseUnits(DatabaseHelper dbHelper, JSONArray units) throws JSONException {
        for (int idx = 0; idx < units.length(); idx++) {
            JSONObject unitObject = units.getJSONObject(idx);
            String unitName = unitObject.getString("unit_name");
            String address = unitObject.getString("address");
            boolean isClosed = unitObject.getBoolean("is_closed");
            // This key comes from a different resource from the one used by the other parsers.
            String legalEntityId = unitObject.getString(getResources().getString(R.string.legal_entity_id));
            String domainIds = "";
            int leId = 0;
            try {
                leId = Integer.parseInt(cipher.decryptWithLegalEntityKey(legalEntityId));
            } catch (NumberFormatException ne) {
                ne.printStackTrace();
            }
            int countryId = unitObject.getInt("country_id");
            int unitId = unitObject.getInt("unit_id");
            // A null category_id, division_id or business_group_id each becomes 0.
            int cId = unitObject.isNull("category_id") ? 0 : unitObject.getInt("category_id");
            int divId = unitObject.isNull("division_id") ? 0 : unitObject.getInt("division_id");
            int bgId = unitObject.isNull("business_group_id") ? 0 : unitObject.getInt("business_group_id");
            JSONArray dIds = unitObject.getJSONArray("d_ids");
            // The domain id array is stored as its JSON text. For example, [4,7] is stored as
            // "[4,7]".
            domainIds = dIds.toString();
            UnitDetail unit = new UnitDetail(idx, unitName, "", address, isClosed, divId, bgId, leId, countryId, unitId, domainIds, cId);
            dbHelper.inserts.insertUnitSaw(unit, dbHelper);
        }
    }
}
