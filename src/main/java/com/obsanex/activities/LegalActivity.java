/*
 * Shows the user's legal entities grouped by country from the local database, lets the user pick
 * one entity or all of them, then fetches the matching filter data from the server and stores it
 * in local tables. onCreate reads the incoming request code and starts LoadEntitiesTask, which
 * builds the country groups, fills the totals and wires the list clicks. A child click or the
 * all-entities card saves the choice through ObsanexHelper, rebuilds selectedIds and calls
 * fetchLegalEntities. That request's response goes through ParseResponseTask into
 * parseFilterResponse, which writes every filter table on a background thread before posting
 * moveToMainPage to the UI thread. The shared fields groups, selectedIds, userSelectedEntity,
 * legalRequestCode and isSelectMode carry the choice from one step to the next.
 */
package com.obsanex.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import app.data.DatabaseHelper;
import app.data.EncryptionHelper;
import app.data.NetworkUtil;

import app.lists.AssigneeUnit;

import app.request.ComplianceState;
import app.request.ObsanexHelper;
import app.request.RequestFactory;

import com.aparajitha.obsanex.R;
import com.obsanex.controllers.AppController;
import com.obsanex.services.NativeUtility;

import analytics.AnalyticsTracker;

import toast.ToastUtil;

import filters.BusinessGroup;
import filters.Category;
import filters.Division;
import filters.UnitDetail;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import entities.CountryGroup;
import country.CountryItem;
import entities.CountryListAdapter;

import entities.DomainItem;
import entities.EntityDomain;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import network.JsonRequest;

public class LegalActivity extends Activity {

    CardView allLegalCard;
    EncryptionHelper crypto;
    TextView overallUnitCount, overallEntityCount, entityCountLabel, unitCountLabel, selectEntityLabel;
    /**
     * Read from the "requestCode" extra in onCreate and used to switch on select mode and to pick
     * the result code in moveToMainPage; it stays 0 when the intent has no extras, which reaches
     * the default branch there.
     */
    int legalRequestCode = 0;
    private CountryListAdapter adapter;
    /**
     * Filled by LoadEntitiesTask and indexed by list position in onChildClick, so a click position
     * maps straight to an entry here.
     */
    private ArrayList<CountryGroup> groups = new ArrayList<>();
    private DatabaseHelper database;
    private ProgressDialog progressDialog;
    private ExpandableListView entityList;
    private Toolbar toolbar;
    /**
     * Set for request codes 1, 2 and 190; a child click then returns a result without any network
     * request, and the entity expiry toasts are skipped.
     */
    private boolean isSelectMode = false;
    private boolean showAll = true;
    private boolean isNotFirstLogin = false;
    /**
     * True after a child click and false after the all-entities card; parseFilterResponse reads it
     * to choose between selectedIds.get(0) and 0.
     */
    private boolean userSelectedEntity = false;
    private RequestFactory apiHelper = RequestFactory.getInstance();
    /**
     * Ids sent in the chart filter request; replaced by a new list on each load, child click or
     * all-entities click rather than being added to.
     */
    public ArrayList<Integer> selectedIds = new ArrayList<>();

    /**
     * Returns the toolbar's first TextView child, which is taken as the title; when there is none
     * it returns a new detached View, which blinkTitle's instanceof check then passes over.
     */
    private View findToolbarTitle() {
        int childCount = toolbar.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = toolbar.getChildAt(i);
            if (view instanceof TextView) {
                return view;
            }
        }
        return new View(this);
    }

    /**
     * Shows one expiry toast when the stored legal expiry JSON array has at least one element, but
     * only for users that isEntityUser accepts; an empty stored string skips parsing and malformed
     * JSON is only logged.
     */
    private void showLegalEntityExpiry() {
        if (isEntityUser() && !ObsanexHelper.getInstance().getLegalExpiry(this).equalsIgnoreCase("")) {
            try {
                JSONArray jsonArray = new JSONArray(ObsanexHelper.getInstance().getLegalExpiry(this));

                if (jsonArray.length() > 0) {
                    runOnUiThread(() -> {
                        ToastUtil.show(LegalActivity.this, LegalActivity.this.getString(R.string.legalentity_expire), 1, 3);
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Looks for an element whose le_id equals entityId and toasts only for that match; break keeps
     * it to one toast. Example: stored [{"le_id":4},{"le_id":9}] with entityId 9 gives one toast,
     * with entityId 5 none. An element without le_id throws JSONException, which ends the search
     * with no toast.
     */
    private void showExpiryForEntity(int entityId) {
        if (isEntityUser() && !ObsanexHelper.getInstance().getLegalExpiry(this).equalsIgnoreCase("")) {
            try {
                JSONArray jsonArray = new JSONArray(ObsanexHelper.getInstance().getLegalExpiry(this));

                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        if (entityId == jsonArray.getJSONObject(i).getInt("le_id")) {
                            runOnUiThread(() -> {
                                ToastUtil.show(LegalActivity.this, LegalActivity.this.getString(R.string.legalentity_expire), 1, 3);
                            });
                            break;
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The isShowing check runs on the calling thread while the dismiss is posted to the UI thread;
     * exceptions from dismissing a dialog whose window is already gone are caught. Only the
     * activity's own dialog is touched, not the one LoadEntitiesTask creates.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            runOnUiThread(() -> {
                try {
                    progressDialog.dismiss();
                } catch (NullPointerException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Runs one second after a failed filter request, through handleErrorDelayed; every outcome
     * dismisses the progress dialog first.
     */
    private void handleErrorResponse(VolleyError error) {
        try {
            dismissProgress();
            String message;
            // With no error.networkResponse, only a generic failure toast is shown.
            if (error.networkResponse == null) {
                Log.d("LegalActivity", "error response null:");
                message = getString(R.string.process_failed);
            } else {
                // A 401 clears app data, logs out and finishes; the early return keeps the generic
                // failure toast from showing after the activity is closing.
                if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    AppController.getInstance().clearAppData();
                    ObsanexHelper.logout(this);
                    ToastUtil.show(this, getString(R.string.session_expired), Toast.LENGTH_SHORT, 3);
                    finish();
                    return;
                }
                Log.d("LegalActivity", "error code:" + error.networkResponse.statusCode);
                message = getString(R.string.process_failed);
            }
            ToastUtil.show(this, message, Toast.LENGTH_LONG, 3);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * The body is handed on as received; decryption happens later in parseFilterResponse with the
     * Dd key. The dialog dismissed here is shown again by ParseResponseTask.onPreExecute while the
     * body is parsed.
     */
    private void onFilterResponse(JsonRequest.ApiResponse response) {
        String decryptedResponse;
        dismissProgress();
        decryptedResponse = response.body;
        new ParseResponseTask(decryptedResponse).execute();
    }

    private void onAllLegalEntityClicked(View v) {
        AnalyticsTracker.getInstance().track(v);
        userSelectedEntity = false;
        // Id 0 with the multiple-entity flag marks "All Legal Entity". selectedIds is rebuilt to
        // hold every listed entity id, so the request covers all of them.
        selectedIds = new ArrayList<>();
        for (CountryGroup group : groups) {
            for (CountryItem country : group.getItems()) {
                selectedIds.add(country.getId());
            }
        }
        ObsanexHelper.getInstance().saveMultipleEntity(getApplicationContext(), true);
        ObsanexHelper.getInstance().setLegalEntityId(getApplicationContext(), 0);
        ObsanexHelper.getInstance().saveEntityName(this, "All Legal Entity");
        fetchLegalEntities();
    }

    /**
     * The password expiry check always runs; the entity checks run only outside select mode,
     * checking the whole stored list for id 0 and a single matching le_id otherwise. Only reached
     * from moveToMainPage when legalRequestCode is 155.
     */
    private void checkExpiryWarnings(int entityId) {
        showPasswordExpiry();
        if (entityId != 0) {
            if (!isSelectMode)
                showExpiryForEntity(entityId);
        } else if (!isSelectMode) {
            showLegalEntityExpiry();
        }
    }

    /**
     * The null varargs are cast to Object[]; doInBackground ignores its parameters.
     */
    private void loadEntities() {
        new LoadEntitiesTask().execute((Object[]) null);
    }

    /**
     * Turns the incoming request code into a result code and closes this screen: 1 gives 151, 2
     * gives 152, and the other listed codes give the next number up (for example 125 gives 126).
     * Any other code, including 0 from an intent without extras, starts ClientMainPage for result
     * 122 instead. finish() runs after every branch.
     */
    private void moveToMainPage(int entityId) {
        Log.d("moveToMainPage", "moveToMainPage " + entityId + " legalRequestCode " + legalRequestCode);
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        switch (legalRequestCode) {
            case 1:
                setResult(151, intent);
                break;
            case 2:
                setResult(152, intent);
                break;

            case 121:
                // Only the 121 branch stores the id; after the all-entities card that id is 0,
                // after a child click it is the clicked entity's id.
                ObsanexHelper.getInstance().setLegalEntityId(getApplicationContext(), entityId);
                setResult(122, intent);
                break;

            case 123:
                setResult(124, intent);
                break;

            case 125:
                setResult(126, intent);
                break;

            case 127:
                setResult(128, intent);
                break;

            case 129:
                setResult(130, intent);
                break;

            case 131:
                setResult(132, intent);
                break;

            case 133:
                setResult(134, intent);
                break;

            case 135:
                setResult(136, intent);
                break;

            case 137:
                setResult(138, intent);
                break;

            case 139:
                setResult(140, intent);
                break;

            case 190:
                setResult(191, intent);
                break;

            default:
                Log.d("moveToMainPage", "default");
                if (legalRequestCode == 155)
                    checkExpiryWarnings(entityId);
                startActivityForResult(new Intent(getApplicationContext(), ClientMainPage.class), 122);
                break;
        }
        finish();
    }

    /**
     * Each key name comes from a string resource; getString and getInt throw on a missing key,
     * which aborts the whole parse and lands in parseFilterResponse's catch. The loop index i is
     * passed as the first constructor argument.
     */
    private void parseBusinessGroups(DatabaseHelper database, JSONArray businessJson) throws JSONException {
        for (int i = 0; i < businessJson.length(); i++) {
            JSONObject businessObj = businessJson.getJSONObject(i);
            String bgName = businessObj.getString(getResources().getString(R.string.bg_name));
            int bgId = businessObj.getInt(getResources().getString(R.string.bg_id));
            int divId = businessObj.getInt(getResources().getString(R.string.d_id));
            int countryId = businessObj.getInt(getResources().getString(R.string.c_id));

            BusinessGroup bGroup = new BusinessGroup(i, bgId, bgName, divId, countryId);
            database.writer.insertBusinessGroup(bGroup, database);
        }
    }

    /**
     * bg, division and country ids use optInt, so a missing key gives 0; le_id arrives encrypted
     * and is decrypted with the legal-entity key. A decrypted value that is not a number leaves
     * leId at 0 instead of aborting the parse.
     */
    private void parseCategories(DatabaseHelper database, JSONArray catJson) throws JSONException {
        for (int i = 0; i < catJson.length(); i++) {
            JSONObject catJsonObj = catJson.getJSONObject(i);
            String catName = catJsonObj.getString(getResources()
                    .getString(R.string.cat_name));
            int catId = catJsonObj.getInt(getResources().getString(R.string.cat_id));
            int bgId = catJsonObj.optInt(getResources().getString(R.string.bg_id));
            int leId = 0;
            String leIdEncrypted = catJsonObj.getString(getResources()
                    .getString(R.string.le_id));
            try {
                leId = Integer.parseInt(crypto.decryptWithLegalEntityKey(leIdEncrypted));
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
            int divId = catJsonObj.optInt(getResources().getString(R.string.div_id));
            int countryId = catJsonObj.optInt(getResources().getString(R.string.c_id));
            Category cat = new Category(i, catName, catId, bgId, leId, divId, countryId);
            database.writer.insertCategory(cat, database);
        }
    }

    private void parseDivisions(DatabaseHelper database, JSONArray divJson) throws JSONException {
        for (int i = 0; i < divJson.length(); i++) {
            JSONObject divJsonObj = divJson.getJSONObject(i);
            String divName = divJsonObj.getString(getResources()
                    .getString(R.string.div_name));
            int bgId = 0;
            // A JSON null business group id keeps 0; optInt would also give 0 for a missing key,
            // so only country and division ids are required here.
            if (!divJsonObj.isNull(getResources().getString(R.string.bg_id))) {
                bgId = divJsonObj.optInt(getResources().getString(R.string.bg_id));
            }
            String leIdEncrypted = divJsonObj.getString(getResources()
                    .getString(R.string.le_id));
            int leId = 0;
            try {
                leId = Integer.parseInt(crypto.decryptWithLegalEntityKey(leIdEncrypted));
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
            int countryId = divJsonObj.getInt(getResources().getString(R.string.c_id));
            int divId = divJsonObj.getInt(getResources().getString(R.string.div_id));

            Division division = new Division(i, divName, bgId, leId, divId, countryId);
            database.writer.insertDivision(division, database);
        }
    }

    /**
     * Writes two rows per unit: an AssigneeUnit right away, then a UnitDetail after the remaining
     * fields are read. If a later field of the same element is missing, the AssigneeUnit row stays
     * while the UnitDetail for it is never written.
     */
    private void parseUnits(DatabaseHelper database, JSONArray unitJson) throws JSONException {
        for (int i = 0; i < unitJson.length(); i++) {
            JSONObject unitJsonObj = unitJson.getJSONObject(i);

            int unitId = unitJsonObj.getInt(getResources().getString(R.string.unit_id));
            String postalCode = unitJsonObj.getString(getResources()
                    .getString(R.string.postal_code));
            String unitName = unitJsonObj.getString(getResources()
                    .getString(R.string.unit_name));
            String unitAddress = unitJsonObj.getString(getResources()
                    .getString(R.string.unit_address));
            AssigneeUnit unit = new AssigneeUnit(i, unitId, unitName, postalCode, unitAddress);
            database.writer.insertAssigneeUnit(unit, database);

            String leIdEncrypted = unitJsonObj.getString(getResources().getString(R.string.le_id));
            int leId = 0;
            try {
                leId = Integer.parseInt(crypto.decryptWithLegalEntityKey(leIdEncrypted));
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
            int countryId = unitJsonObj.getInt(getResources().getString(R.string.country_id));
            int categoryId = 0;
            // Category, division and business group ids may be JSON null on a unit; each such null
            // is stored as 0.
            if (!unitJsonObj.isNull(getResources().getString(R.string.category_id))) {
                categoryId = unitJsonObj.getInt(getResources().getString(R.string.category_id));
            }
            int divisionId = 0;
            if (!unitJsonObj.isNull(getResources().getString(R.string.division_id))) {
                divisionId = unitJsonObj.getInt(getResources().getString(R.string.division_id));
            }
            int businessGroupId = 0;
            if (!unitJsonObj.isNull(getResources().getString(R.string.business_group_id))) {
                businessGroupId = unitJsonObj.getInt(getResources().getString(R.string.business_group_id));
            }
            // The unit's domain ids are stored as the array's JSON text, for example "[3,7]", not
            // as separate rows.
            JSONArray domainIds = unitJsonObj.getJSONArray(getResources().getString(
                    R.string.d_ids));
            UnitDetail detail = new UnitDetail(i, unitName, "", unitAddress, false,
                    divisionId, businessGroupId, leId, countryId, unitId, domainIds.toString(),
                    categoryId);
            database.writer.insertUnit(detail, database);
        }
    }

    /**
     * Runs on ParseResponseTask's background thread. The response is decrypted with the Dd key,
     * saved as a whole, and the domain tables are cleared before the status is checked, so a
     * session-expired or unknown status still leaves them empty. Element 0 holds the status string
     * and element 1 the filter object.
     */
    private void parseFilterResponse(String decryptedResponse) {
        try {
            JSONArray responseArray = new JSONArray(crypto.decryptWithDdKey(decryptedResponse));
            ObsanexHelper.saveFilterArray(this, responseArray.toString());
            DatabaseHelper database = new DatabaseHelper(getApplicationContext());
            database.cleaner.clearDomainTables(database);
            String respCount = responseArray.getString(0);
            if (respCount.equals(getResources().getString(R.string.chart_filter_success))) {
                JSONObject filterArrObject = responseArray.getJSONObject(1);
                // The countries array is read only so that a missing key throws and ends in the
                // catch below; its contents are not used.
                filterArrObject.getJSONArray(getResources().getString(R.string.countries));
                JSONArray leDeptInfo = filterArrObject.getJSONArray(getResources().getString(R.string.le_did_infos));
                JSONArray businessGroup = filterArrObject.getJSONArray(getResources().getString(R.string.bg_groups));
                JSONArray domainArray = filterArrObject.getJSONArray(getResources().getString(R.string.d_info));
                JSONArray unitsJson = filterArrObject.getJSONArray(getResources().getString(R.string.chart_units));
                JSONArray categoryJson = filterArrObject.getJSONArray(getResources().getString(R.string.cat_info));
                JSONArray divJson = filterArrObject.getJSONArray(getResources().getString(R.string.div_infos));
                String gName = filterArrObject.getString(getResources().getString(R.string.g_name));
                ObsanexHelper.setGname(LegalActivity.this, gName);
                for (int i = 0; i < domainArray.length(); i++) {
                    JSONObject domain = domainArray.getJSONObject(i);
                    String domainName = domain.getString(getResources().getString(R.string.d_name));
                    int domainId = domain.getInt(getResources().getString(R.string.d_id));
                    int countryId = domain.getInt(getResources().getString(R.string.c_id));
                    int monthFrom = domain.getInt(getResources().getString(R.string.month_from));
                    int monthTo = domain.getInt(getResources().getString(R.string.month_to));
                    boolean isDomainActive = domain.getBoolean(getResources().getString(R.string.is_active));
                    DomainItem domainItem = new DomainItem(i, domainId, countryId, domainName,
                            isDomainActive, monthFrom, monthTo);
                    database.writer.insertDomain(domainItem, database);
                }
                // Domains are written first, then entity-domain links, divisions, categories,
                // business groups and units; a throw in any step stops the later steps but keeps
                // the rows already written.
                parseLegalEntityDivisions(database, leDeptInfo);
                parseDivisions(database, divJson);
                parseCategories(database, categoryJson);
                parseBusinessGroups(database, businessGroup);
                parseUnits(database, unitsJson);

                // After a single-entity pick, selectedIds holds exactly that id; otherwise 0 is
                // passed, the same value used for "All Legal Entity".
                // This runs in ParseResponseTask's background thread, so the screen change is
                // posted to the UI thread.
                final int entityId = userSelectedEntity ? selectedIds.get(0) : 0;
                runOnUiThread(() -> moveToMainPage(entityId));
            } else if (respCount.equals(getResources().getString(R.string.invalid_session))) {
                runOnUiThread(() -> {
                    ToastUtil.show(LegalActivity.this, LegalActivity.this.getString(R.string.session_expired), Toast.LENGTH_SHORT, 3);
                });
                ObsanexHelper.logout(this);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            dismissProgress();
            runOnUiThread(() -> {
                ToastUtil.show(LegalActivity.this, LegalActivity.this.getString(R.string.process_failed), Toast.LENGTH_SHORT, 3);
            });
        }
    }

    /**
     * Writes one EntityDomain row per domain id of each entity. Example: an entity in country 1
     * with d_ids [2,5] gives rows (1, 2, leId) and (1, 5, leId), leId being the decrypted le_id or
     * 0 when it is not numeric.
     */
    private void parseLegalEntityDivisions(DatabaseHelper database, JSONArray leDeptInfoJson) throws JSONException {
        for (int j = 0; j < leDeptInfoJson.length(); j++) {
            JSONObject entityObj = leDeptInfoJson.getJSONObject(j);
            int countryId = entityObj.getInt(getResources()
                    .getString(R.string.c_id));
            String leIdEncrypted = entityObj.getString(getResources()
                    .getString(R.string.le_id));
            int leId = 0;
            try {
                leId = Integer.parseInt(crypto.decryptWithLegalEntityKey(leIdEncrypted));
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
            JSONArray domainArray = entityObj.getJSONArray(getResources()
                    .getString(R.string.d_ids));
            for (int i = 0; i < domainArray.length(); i++) {
                EntityDomain entityDomain = new EntityDomain(countryId,
                        domainArray.getInt(i), leId);
                database.writer.insertEntityDomain(entityDomain, database);
            }
        }
    }

    /**
     * Created once in onCreate; not cancellable, so the user cannot back out while a request or
     * parse is running.
     */
    private void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
    }

    /**
     * Uses only the last element of the stored user details array and returns true only when its
     * mob_user_category is 1001 or 1003. An empty array makes getJSONObject(-1) throw, so the
     * result is false, as it is for any JSON error.
     */
    private boolean isEntityUser() {
        String userDetails = ObsanexHelper.getInstance().getCategoryId(this);
        try {
            JSONArray userDetailsArray = new JSONArray(userDetails);
            int categoryId = userDetailsArray.getJSONObject(userDetailsArray.length() - 1).getInt("mob_user_category");
            if (categoryId == 1001 || categoryId == 1003) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Mirrors dismissProgress: checked on the calling thread, shown on the UI thread, and a
     * BadTokenException from a window that is already gone is caught.
     */
    private void showProgress() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            runOnUiThread(() -> {
                try {
                    progressDialog.show();
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Toasts a countdown when 1 to 5 days remain and a separate message when 0 remain; negative
     * values and values above 5 show nothing. Example: daysLeft 3 gives the pwd_expire_in text,
     * then "3", then the n_days text.
     */
    private void showPasswordExpiry() {
        final int daysLeft = ObsanexHelper.getInstance().getExpiryDays(this);
        runOnUiThread(() -> {
            if (daysLeft > 0 && daysLeft <= 5) {
                ToastUtil.show(LegalActivity.this, getString(R.string.pwd_expire_in) + " " + daysLeft + " " + getString(R.string.n_days), 1, 3);
            } else if (daysLeft == 0) {
                ToastUtil.show(LegalActivity.this, getString(R.string.password_expire_today), 1, 3);
            }
        });
    }

    /**
     * Handler() binds to the looper of the thread that creates it, so the error is handled on that
     * thread one second later.
     */
    private void handleErrorDelayed(final VolleyError error) {
        new Handler().postDelayed(() -> handleErrorResponse(error), 1000);
    }

    /**
     * Fades the title out over 250 ms and, when that ends, back in over another 250 ms; it does
     * nothing when findToolbarTitle finds no TextView.
     */
    private void blinkTitle() {
        final View view = findToolbarTitle();
        if (view instanceof TextView) {
            final Animation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(250);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    AlphaAnimation inAnimation = new AlphaAnimation(0.0f, 1.0f);
                    inAnimation.setDuration(250);
                    view.startAnimation(inAnimation);
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            view.startAnimation(anim);
        }
    }

    /**
     * Every filter request error is routed through the one-second delay in handleErrorDelayed.
     */
    private Response.ErrorListener createErrorListener() {
        return error -> handleErrorDelayed(error);
    }

    @SuppressLint("LongLogTag")
    private Response.Listener<JsonRequest.ApiResponse> createFilterListener() {
        return response -> onFilterResponse(response);
    }

    /**
     * Uses the adapter's group count, so it must run after setAdapter; every country group starts
     * expanded.
     */
    private void expandAllGroups() {
        int groupCount = adapter.getGroupCount();
        for (int i = 0; i < groupCount; i++) {
            entityList.expandGroup(i);
        }
    }

    /**
     * Themes 0 to 3 each set the status bar, toolbar background, title colour and back-arrow tint,
     * then share the label tint applied after the switch; theme 3 uses the dark tint where the
     * others use white. It needs the three label fields already assigned, which onCreate does
     * before calling it.
     */
    private void applyThemeColors() {
        int tabIconTint, backArrowColor;
        int appTheme = ObsanexHelper.getInstance().getAppTheme(this);
        Drawable upArrow;
        switch (appTheme) {
            case 0: {
                getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDarkThemeOne));
                toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkThemeOne));
                tabIconTint = R.color.white;
                toolbar.setTitleTextColor(ContextCompat.getColor(this, tabIconTint));
                upArrow = toolbar.getNavigationIcon();
                // Without a navigation icon the arrow tint is skipped while the rest of the theme
                // still applies.
                if (upArrow != null) {
                    backArrowColor = R.color.white;
                    upArrow.setColorFilter(ContextCompat.getColor(this, backArrowColor), PorterDuff.Mode.SRC_ATOP);
                }
            }
            break;
            case 1: {
                getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDarkThemeTwo));
                toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkThemeTwo));
                tabIconTint = R.color.white;
                toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
                upArrow = toolbar.getNavigationIcon();
                if (upArrow != null) {
                    backArrowColor = R.color.white;
                    upArrow.setColorFilter(ContextCompat.getColor(this, backArrowColor), PorterDuff.Mode.SRC_ATOP);
                }
            }
            break;
            case 2: {
                getWindow().setStatusBarColor(getResources().getColor(R.color.colorAccentThemeThree));
                toolbar.setBackgroundColor(getResources().getColor(R.color.colorAccentThemeThree));
                tabIconTint = R.color.white;
                toolbar.setTitleTextColor(ContextCompat.getColor(this, tabIconTint));
                upArrow = toolbar.getNavigationIcon();
                if (upArrow != null) {
                    backArrowColor = R.color.white;
                    upArrow.setColorFilter(ContextCompat.getColor(this, backArrowColor), PorterDuff.Mode.SRC_ATOP);
                }
            }
            break;
            case 3: {
                getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDarkThemeFour));
                toolbar.setBackgroundColor(getResources().getColor(R.color.colorAccentThemeFour));
                tabIconTint = R.color.simpliance_bg_dark;
                toolbar.setTitleTextColor(ContextCompat.getColor(this, tabIconTint));
                upArrow = toolbar.getNavigationIcon();
                if (upArrow != null) {
                    backArrowColor = R.color.simpliance_bg_dark;
                    upArrow.setColorFilter(ContextCompat.getColor(this, backArrowColor), PorterDuff.Mode.SRC_ATOP);
                }
            }
            break;
            default:
                // Unknown theme: labels keep their layout colours
                return;
        }
        selectEntityLabel.setTextColor(ContextCompat.getColor(this, tabIconTint));
        entityCountLabel.setTextColor(ContextCompat.getColor(this, tabIconTint));
        unitCountLabel.setTextColor(ContextCompat.getColor(this, tabIconTint));
    }

    /**
     * Replaces the font scale with 1.0 so the system font size setting does not change text size
     * on this screen.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        override.fontScale = 1.0f;
        applyOverrideConfiguration(override);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.legal_main);

        toolbar = findViewById(R.id.toolbar);
        entityCountLabel = findViewById(R.id.label_entity_count);
        unitCountLabel = (TextView) findViewById(R.id.label_unit_count);
        selectEntityLabel = (TextView) findViewById(R.id.label_select_lega_entity);
        crypto = new EncryptionHelper(this);
        applyThemeColors();

        initProgressDialog();
        entityList = (ExpandableListView) findViewById(R.id.expandableList);
        allLegalCard = findViewById(R.id.allLegalcard);
        overallEntityCount = (TextView) findViewById(R.id.overall_entity_count);
        overallUnitCount = (TextView) findViewById(R.id.overall_unit_count);

        // Request codes 1, 2 and 190 switch to select mode, hiding both count labels and the
        // all-entities card so only single entities can be picked.
        if (getIntent().getExtras() != null) {
            legalRequestCode = getIntent().getExtras().getInt("requestCode");
            if (legalRequestCode == 2 || legalRequestCode == 1 || legalRequestCode == 190) {
                isSelectMode = true;
                showAll = false;
                entityCountLabel.setVisibility(View.GONE);
                unitCountLabel.setVisibility(View.GONE);
                allLegalCard.setVisibility(View.GONE);
            }
            boolean isFirstTime = getIntent().getExtras().getBoolean(getString(R.string.login_first_time));
            if (!isFirstTime)
                isNotFirstLogin = true;
        }

        allLegalCard.setOnClickListener(v -> onAllLegalEntityClicked(v));

        toolbar.setTitle(" ");
        blinkTitle();
        // Sets the title to white for every theme, replacing the colour applied by
        // applyThemeColors.
        toolbar.setTitleTextColor(Color.parseColor("#ffffff"));

        // Must be assigned before loadEntities, since LoadEntitiesTask reads this field in the
        // background.
        database = DatabaseHelper.getInstance(getApplicationContext());
        loadEntities();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search icon is tinted with the colour returned for the current app theme.
        inflateSearchMenu(menu);
        MenuItem item = menu.findItem(R.id.menuSearch);

        if (item != null) {
            int color = ObsanexHelper.getThemeColor(this, ObsanexHelper.getInstance().getAppTheme(this));
            ObsanexHelper.tintMenuIcon(item, color);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        // Resets the shared ComplianceState.checking flag when this screen is destroyed.
        ComplianceState.checking = false;
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Home and search are consumed with no action; any other item goes to the default
        // handling.
        if (itemId != android.R.id.home && itemId != R.id.menuSearch) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time it is prepared, so the search item is always present and
        // only once.
        if (menu != null) {
            inflateSearchMenu(menu);
        }
        return true;
    }

    public void inflateSearchMenu(Menu menu) {
        // Clearing first keeps repeated calls from onCreateOptionsMenu and onPrepareOptionsMenu
        // from adding duplicate items.
        menu.clear();
        getMenuInflater().inflate(R.menu.search, menu);
    }

    /**
     * Builds the chart filter request from selectedIds, encrypts it with the Ee key and posts it
     * to the client host; success goes to onFilterResponse and errors to handleErrorDelayed. The
     * connection is checked before showProgress, so an offline call only toasts and leaves no
     * dialog open.
     */
    public void fetchLegalEntities() {
        if (NetworkUtil.isConnected(this)) {
            showProgress();
            String params = apiHelper.buildChartFiltersRequest(this, selectedIds, crypto).toString();
            String callerName = ObsanexHelper.getInstance().getFormUrl(this, 0);
            String encryptedDataStr = crypto.encryptWithEeKey(params);
            String formUri = NativeUtility.getClientHost() + getString(R.string.client_master_filters);
            JsonRequest filterRequest = new JsonRequest(Request.Method.POST, formUri,
                    createFilterListener(), createErrorListener()) {

                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

                @Override
                public byte[] getBody() {
                    try {
                        return encryptedDataStr.getBytes();
                    } catch (Exception uee) {
                        VolleyLog.wtf(
                                "Unsupported Encoding while trying to get the bytes of %s using %s",
                                encryptedDataStr, "utf-8");
                        return null;
                    }
                }

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put(getResources().getString(R.string.user_agent), getResources().getString(R.string.obsanex_android));
                    // callerName is read once per request from the form URL at index 0 and sent in
                    // a header.
                    headers.put(getResources().getString(R.string.caller_name), callerName);
                    return headers;
                }
            };
            AppController.getInstance().addToRequestQueue(filterRequest);
        } else {
            ToastUtil.show(this, getString(R.string.no_internet), Toast.LENGTH_SHORT, 3);
        }
    }

    /**
     * onPreExecute clears groups and shows this task's own dialog, doInBackground appends one
     * CountryGroup per distinct country, and onPostExecute fills the totals and the list. The
     * result and the groups field are the same list.
     */
    private class LoadEntitiesTask extends AsyncTask<Object, Object, ArrayList<CountryGroup>> {
        ProgressDialog progressDialog;

        @Override
        protected ArrayList<CountryGroup> doInBackground(Object... params) {
            List<CountryItem> countries = database.reader.getDistinctCountries(database);
            for (int i = 0; i < countries.size(); i++) {
                CountryItem country = countries.get(i);
                int countryId = country.getId();
                CountryGroup countryGroup = new CountryGroup(country.getName()
                        , database.reader.getLegalEntitiesByCountry(database, countryId));
                groups.add(countryGroup);
            }
            return groups;
        }

        @Override
        protected void onPostExecute(ArrayList<CountryGroup> result) {
            // Example: two countries with 3 and 2 entities, each entity with 4 units, give an
            // entity total of 5 and a unit total of 20, and selectedIds holds all 5 ids. With no
            // groups the totals keep their layout text and selectedIds is left as it was.
            if (groups.size() > 0) {
                selectedIds = new ArrayList<>();
                int unitCount = 0, entityCount = 0;
                for (int i = 0; i < groups.size(); i++) {
                    ArrayList<CountryItem> countries = groups.get(i).getItems();
                    entityCount += countries.size();
                    for (CountryItem country : countries) {
                        selectedIds.add(country.getId());
                        unitCount += country.getUnitCount();
                    }
                }
                overallEntityCount.setText("" + entityCount);
                overallUnitCount.setText("" + unitCount);
            }
            adapter = new CountryListAdapter(LegalActivity.this, groups, showAll);
            entityList.setAdapter(adapter);
            expandAllGroups();
            progressDialog.dismiss();
            // The child click listener is attached only after the adapter is set, so positions
            // always refer to the loaded groups.
            entityList.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> onChildClick(parent, v, groupPosition, childPosition, id));
        }

        /**
         * In select mode the clicked id is saved as the one-time entity and returned straight away
         * without a network request; otherwise the single-entity choice is saved and the filters
         * are fetched for it. Returning true marks the click as handled.
         */
        private boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            AnalyticsTracker.getInstance().track(v);
            userSelectedEntity = true;
            CountryItem leEntity = groups.get(groupPosition).getItems().get(childPosition);

            selectedIds = new ArrayList<>();
            selectedIds.add(leEntity.getId());

            if (isSelectMode) {
                ObsanexHelper.getInstance().saveOnetimeEntityId(LegalActivity.this, leEntity.getId());
                moveToMainPage(leEntity.getId());
            } else {
                ObsanexHelper.getInstance().saveMultipleEntity(LegalActivity.this, false);
                ObsanexHelper.getInstance().saveOnetimeEntityId(LegalActivity.this, 0);
                ObsanexHelper.getInstance().saveEntityName(LegalActivity.this, leEntity.getName());
                ObsanexHelper.getInstance().setLegalEntityId(LegalActivity.this, leEntity.getId());
                fetchLegalEntities();
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            groups.clear();
            progressDialog = new ProgressDialog(LegalActivity.this);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }


    /**
     * onPreExecute shows the dialog, doInBackground parses and stores the response, and
     * onPostExecute dismisses the dialog again whatever the parse outcome was.
     */
    public class ParseResponseTask extends AsyncTask<Void, Void, Void> {
        String responseBody;

        public ParseResponseTask(String decryptedResponse) {
            this.responseBody = decryptedResponse;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                parseFilterResponse(responseBody);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dismissProgress();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }
    }
}
