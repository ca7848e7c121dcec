/*
 * Shows a scrolling list of compliance records read from the local database and, in the recall
 * modes, lets the user pick records, choose an action and enter remarks, then submits them as a
 * task recall. Submission is a chained flow. The recall button opens a password confirmation
 * screen. Its result triggers an encrypted VerifyPassword POST, and a valid answer triggers an
 * encrypted UpdateTaskRecallStatus POST. A success reply deletes the submitted rows locally and
 * reloads the list. Mode flags come from static fields on ClientMainPage, and the selection,
 * remarks, password and caller-name fields carry state from one step of this chain to the next.
 */
package com.obsanex.activities.complianceapproval;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import analytics.AnalyticsTracker;
import app.approval.ui.ComplianceApprovalFragment;
import base.BaseActivity;
import app.data.DatabaseHelper;
import app.data.EncryptionHelper;
import app.data.NetworkUtil;
import items.ComplianceFiterItem;
import network.JsonRequest;
import app.request.ObsanexHelper;
import app.request.ComplianceState;
import app.ui.ComplianceListAdapter;
import toast.ToastUtil;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.aparajitha.obsanex.R;
import com.obsanex.activities.ClientMainPage;
import com.obsanex.activities.onoccurrence.OnOccurConfirmationActivity;
import com.obsanex.controllers.AppController;
import com.obsanex.services.NativeUtility;
import com.obsanex.widgets.jazzylistview.view.JazzyListView;

import model.Config;
import model.EventListener;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the list adapter's EventListener, so selection changes made inside list rows
 * reach updateSelection through onEvent.
 */
public class InnerComplianceApproval extends BaseActivity implements EventListener {
    /**
     * Static list of records on screen; onCreate and reloadList replace it with a fresh query, and
     * the select-all handler and updateSelection read it to compare counts.
     */
    public static ArrayList<ComplianceFiterItem> complianceItems;
    /**
     * Static, so it holds the list view assigned in initViews for as long as the class is loaded.
     */
    public static JazzyListView complianceListView;
    LinearLayout recallLayout, stickyBottom;
    EncryptionHelper crypto;
    private SearchView searchView;
    private TextView msgText;
    private ProgressDialog progressDialog;
    private DatabaseHelper complianceManager;
    /**
     * Equals 8; it is saved in onSaveInstanceState but reapplied to the list only when an instance
     * state is restored.
     */
    private int transitionEffect = 1 << 3;
    private TextView totalComplianceText;
    private Toolbar toolbar;
    private Spinner recallSpinner;
    private EditText remarksInput;
    private CheckBox selectAllCheckBox;
    private Button recallButton;
    private TextView actionLabel, remarksLabel, assigneeNameText;
    /**
     * One JSON object per chosen record, built by updateSelection; buildApprovalRequest copies
     * these into the request's check_list.
     */
    private ArrayList<JSONObject> selectedRecalls = new ArrayList<>();
    /**
     * History ids of the records in the last submitted request, rebuilt by buildApprovalRequest
     * and used after a success reply to delete those rows locally.
     */
    private ArrayList<Integer> selectedComplianceIds = new ArrayList<>();
    /**
     * Set true when the confirmation screen returns a password and sent as pwd_validate;
     * resetPasswordState clears it after a successful recall.
     */
    private boolean passwordVerified = false;
    /**
     * callerName is sent as a request header by both network calls; remarks is copied from the
     * input only after the button's checks pass.
     */
    private String recallPassword = "", remarks = "", callerName = "";
    /**
     * recallAction holds the spinner position at submit time, and only the spinner path sets it,
     * so in recall-with-details mode it keeps its previous value, 0 at start; listPosition is the
     * last clicked or toggled row, used to restore scroll after reload.
     */
    private int recallAction = 0,  listPosition = 0;

    /**
     * Both network requests share this error path, which hides the dialog and reports the failure
     * after a delay.
     */
    private Response.ErrorListener errorListener() {
        return InnerComplianceApproval.this::onErrorResponse;
    }

    /**
     * Routes the VerifyPassword reply to handlePasswordResponse.
     */
    @SuppressLint("LongLogTag")
    private Response.Listener<JsonRequest.ApiResponse> validateResponseListener() {
        return InnerComplianceApproval.this::handlePasswordResponse;
    }

    /**
     * Last local step before the recall POST: without a connection it only shows a toast, and no
     * dialog is shown and no request is built.
     */
    private void submitRecall(int recallAction) {
        boolean isValid;

            isValid = NetworkUtil.isNetworkAvailable(this);

            if (isValid) {
                showProgress();
                // The request carries the fields set earlier in the chain: remarks from the button
                // handler, and the password and flag from onActivityResult.
                JSONArray request = buildApprovalRequest(recallAction, remarks, recallPassword, passwordVerified, selectedRecalls);
                submitApproval(request);

            } else {
                ToastUtil.show(this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG, 3);
            }

    }

    /**
     * Theme codes 0, 1 and 2 select themes one to three; any other value falls through to theme
     * four.
     */
    private void applyTheme() {
        switch (ObsanexHelper.getInstance().getAppTheme(this)) {
            case 0:
                applyThemeOne();
                break;
            case 1:
                applyThemeTwo();
                break;
            case 2:
                applyThemeThree();
                break;
            default:
                applyThemeFour();
                break;
        }
    }

    /**
     * Request code 1012 is the one onActivityResult checks to start password validation; every
     * other result code reloads the list.
     */
    private void launchPasswordConfirmation() {
        Intent i = new Intent(this, OnOccurConfirmationActivity.class);
        i.putExtra("isApproverRecall", true);
        i.putExtra("isOnOccurrence", false);
        i.putExtra("message", "");
        startActivityForResult(i, 1012);
    }

    /**
     * Builds the body [session, {session_token, request: ["VerifyPassword", {legal_entity_id,
     * password}]}], with the entity id encrypted and the session read from the "userdetails"
     * preferences, defaulting to an empty string.
     */
    private JSONArray buildPasswordVerifyRequest() {
        int leId = ObsanexHelper.getInstance().getLegalEntityId(getApplicationContext());

        // An id of 0 means no legal entity is set, so the one-time entity id is used instead.
        if (leId == 0) {
            leId = ObsanexHelper.getInstance().getOnetimeEntityId(getApplicationContext());
        }
        SharedPreferences userdetails = getSharedPreferences("userdetails",
                Context.MODE_PRIVATE);
        String session = userdetails.getString("session", "");


        JSONArray request_array = new JSONArray();
        request_array.put(session);
        JSONObject request_json_main = new JSONObject();
        try {
            request_json_main.put("session_token", session);
            JSONArray request_array_1 = new JSONArray();
            request_array_1.put("VerifyPassword");
            JSONObject request_json_sub = new JSONObject();
            request_json_sub.put("legal_entity_id", crypto.encryptWithLegalEntityKey(leId + ""));
            request_json_sub.put("password", recallPassword);
            request_array_1.put(request_json_sub);
            request_json_main.put("request", request_array_1);
            request_array.put(request_json_main);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request_array;
    }

    /**
     * Safe to call when no dialog is showing, so each response and error handler calls it without
     * checking first.
     */
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Views must be found before applyTheme runs, because the theme methods colour the toolbar,
     * bottom bar and recall button directly.
     */
    private void initViews() {
        crypto = new EncryptionHelper(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        complianceListView = (JazzyListView) findViewById(R.id.compliance_app_list);
        searchView = (SearchView) findViewById(R.id.edit_query);
        msgText = (TextView) findViewById(R.id.msg_text);
        totalComplianceText = (TextView) findViewById(R.id.total_compliance);
        stickyBottom = (LinearLayout) findViewById(R.id.sticky_bottom);
        recallLayout = (LinearLayout) findViewById(R.id.layout_recall);
        recallSpinner = (Spinner) findViewById(R.id.spinner_recall);
        recallButton = (Button) findViewById(R.id.btn_recall);
        actionLabel = (TextView) findViewById(R.id.label_action);
        remarksLabel = (TextView) findViewById(R.id.label_remarks);
        remarksInput = (EditText) findViewById(R.id.recall_remarks);
        selectAllCheckBox = (CheckBox) findViewById(R.id.recall_select_all);
        assigneeNameText = (TextView) findViewById(R.id.assignee_name);
        // Each label gets a red asterisk added to its existing text.
        appendRequiredMark(actionLabel, actionLabel.getText().toString());
        appendRequiredMark(remarksLabel, remarksLabel.getText().toString());
        initProgressDialog();

        // setupSearchView later sets this back to false, so the search box ends up expanded.
        searchView.setIconifiedByDefault(true);
        // Set title of toolbar
        if (ClientMainPage.isApproveRecallMode) {
            toolbar.setTitle("Approve Task Recall");
            setTitle("Approve Task Recall");
            recallButton.setText("Approve");
        } else if (ClientMainPage.isRecallMode) {
            toolbar.setTitle("Task Recall");
            setTitle("Task Recall");
        } else {
            toolbar.setTitle("Compliance Approval");
            setTitle("Compliance Approval");
        }

        applyTheme();

        // The recall controls, listeners and input filters are set up only in the two recall
        // modes; in plain approval mode the screen is a read-only list.
        if (ClientMainPage.isApproveRecallMode || ClientMainPage.isRecallMode) {
            selectAllCheckBox.setVisibility(View.VISIBLE);
            recallLayout.setVisibility(View.VISIBLE);
            // With details, the action spinner is hidden but keeps its layout space, so the button
            // handler skips the action check.
            if (ClientMainPage.isRecallWithDetails) {
                recallSpinner.setVisibility(View.INVISIBLE);
                actionLabel.setVisibility(View.GONE);
            } else if (ClientMainPage.isApproveRecallMode) {
                String[] recallEntries = getResources().getStringArray(R.array.approver_recall_entries);
                ArrayAdapter<String> recallAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, recallEntries);
                recallSpinner.setAdapter(recallAdapter);
            }


            // The caller-name header depends on the mode; validatePassword computes it again from
            // the flags before it sends.
            if (ClientMainPage.isRecallWithDetails || ClientMainPage.isRecallMode) {
                callerName = ObsanexHelper.getInstance().getFormUrl(this, 46);
            } else {
                callerName = ObsanexHelper.getInstance().getFormUrl(this, 47);
            }


            recallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With details, the only checks are a non-empty selection and non-blank
                    // remarks before the password screen opens.
                    if (ClientMainPage.isRecallWithDetails) {
                        if (selectedRecalls.size() == 0) {
                            ToastUtil.show(InnerComplianceApproval.this, getResources().getString(R.string.recall_empty_list_msg), Toast.LENGTH_LONG, 3);
                        } else if (!ObsanexHelper.isEmptyString(remarksInput.getText().toString())) {
                            remarks = remarksInput.getText().toString();
                            launchPasswordConfirmation();
                        } else
                            ToastUtil.show(InnerComplianceApproval.this, getResources().getString(R.string.remarks_required), Toast.LENGTH_LONG, 3);
                    } else {
                        int selectedPosition = recallSpinner.getSelectedItemPosition();
                        // Position 0 is treated as no choice made. Positions 1 to 3 also need at
                        // least one selected record, while higher positions skip that check and go
                        // straight to the remarks check.
                        if (selectedPosition == 0) {
                            ToastUtil.show(InnerComplianceApproval.this, getResources().getString(R.string.recall_selection_msg), Toast.LENGTH_LONG, 3);
                        } else if ((selectedPosition == 1 || selectedPosition == 2 || selectedPosition == 3) && selectedRecalls.size() == 0)
                            ToastUtil.show(InnerComplianceApproval.this, getResources().getString(R.string.recall_empty_list_msg), Toast.LENGTH_LONG, 3);
                        else if (!ObsanexHelper.isEmptyString(remarksInput.getText().toString())) {
                            // The spinner position itself becomes the recall_action value sent to
                            // the server, for example position 2 is sent as "2".
                            recallAction = selectedPosition;
                            remarks = remarksInput.getText().toString();
                            launchPasswordConfirmation();
                        } else
                            ToastUtil.show(InnerComplianceApproval.this, getResources().getString(R.string.remarks_required), Toast.LENGTH_LONG, 3);
                    }
                }
            });

            selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Checking rebuilds the selection from scratch by adding every record through
                    // updateSelection; the last addition makes the counts equal and keeps the box
                    // checked.
                    if (selectAllCheckBox.isChecked()) {
                        selectedRecalls = new ArrayList<>();
                        for (ComplianceFiterItem ci : complianceItems) {
                            ci.setChecked(true);
                            updateSelection(ci.getId(), true);
                        }
                    } else {
                        // Unchecking clears the selection list directly and only unticks the
                        // items, without calling updateSelection for each one.
                        selectedRecalls = new ArrayList<>();
                        for (ComplianceFiterItem ci : complianceItems) {
                            ci.setChecked(false);
                        }
                    }
                    // A new adapter is set so the rows redraw with the changed checked flags.
                    refreshAdapter();
                }
            });

            remarksInput.setFilters(new InputFilter[] { ObsanexHelper.nonPrintableFilter, new InputFilter.LengthFilter(500) }); // 500 char limit for remarks

            remarksInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after){}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count){}
                @Override
                public void afterTextChanged(Editable s) {
                    String str;
                    if(s.length()>0) {
                        str = s.toString();


                        // Matches any angle-bracketed text such as "a<b>c". When found, the whole
                        // field is cleared, not only the bracketed part.
                        Pattern p = Pattern.compile("<([^>]+)>");
                        Matcher m = p.matcher(str);
                        if (m.find()) {
                            // Remove illegal characters
                            s.clear();
                            // Show error message
                            ToastUtil.show(InnerComplianceApproval.this, "Please check input, it having some invalid characters", Toast.LENGTH_SHORT, 3);
                        }
                    }
                }
            });
        }
    }

    /**
     * A 401 status clears app data, logs out and closes the screen; any other failure, including
     * one with no network response, shows a generic failure toast.
     */
    private void showErrorMessage(VolleyError error) {
        if (error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            AppController.getInstance().clearAppData();
            ObsanexHelper.logout(this);
            ToastUtil.show(this, getString(R.string.session_expired), Toast.LENGTH_SHORT, 3);
            finish();
        } else {
            ToastUtil.show(this, getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
        }
    }

    /**
     * Routes the UpdateTaskRecallStatus reply to handleRecallResponse.
     */
    @SuppressLint({"LongLogTag", "StaticFieldLeak"})
    private Response.Listener<JsonRequest.ApiResponse> recallResponseListener() {
        return InnerComplianceApproval.this::handleRecallResponse;
    }

    /**
     * The body is decrypted and parsed as a JSON array whose first element is a status string
     * compared with string resources. Replies that match neither the success nor the
     * invalid-session string get no message at all.
     */
    private void handleRecallResponse (JsonRequest.ApiResponse response){
        hideProgress();
        JSONArray res_array;
        String response_data = response.body;
        try {
            res_array = new JSONArray(crypto.decryptWithDdKey(response_data));
            String return_msg = res_array.getString(0);
            Log.d("Task recall","Recall "+res_array.toString());
            if (return_msg.equals(getResources().getString(R.string.recall_approval_success))) {

                // Removes only the rows whose ids buildApprovalRequest recorded for this request,
                // so the reloaded list no longer shows them.
                for (int id : selectedComplianceIds)
                    complianceManager.historyDao.deleteComplianceAppHistory(complianceManager, id);
                selectedComplianceIds = new ArrayList<>();
                selectedRecalls = new ArrayList<>();
                selectAllCheckBox.setChecked(false);
                recallSpinner.setSelection(0);
                remarksInput.setText("");
                // Clears the password and flag so a later recall must be confirmed again.
                resetPasswordState();
                if (ClientMainPage.isApproveRecallMode)
                    ToastUtil.show(ClientMainPage.currentActivity, getString(R.string.msg_recall_approved_success), Toast.LENGTH_LONG, 1);
                else
                    ToastUtil.show(ClientMainPage.currentActivity, getString(R.string.recall_approval_success_msg), Toast.LENGTH_LONG, 1);

                // May finish the screen if no records remain.
                reloadList();
            } else if (return_msg.equals(getResources().getString(R.string.invalid_session))) {
                hideProgress();
                ToastUtil.show(ClientMainPage.currentActivity, getString(R.string.session_expired), Toast.LENGTH_LONG, 3);
                ObsanexHelper.logout(this);
                finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Hands the error to handleError, which hides the dialog and reports the failure after a
     * delay.
     */
    private void onErrorResponse(VolleyError error) {
        handleError(error);
    }

    /**
     * The valid-password reply is matched case-insensitively and the other replies exactly. A
     * valid reply starts the recall submit, and an invalid-password reply only shows a toast,
     * keeping the user's selection and remarks.
     */
    private void handlePasswordResponse(JsonRequest.ApiResponse response) {
        hideProgress();
        JSONArray res_array;
        String response_data = response.body;
        try {
            // Any failure in decrypting or parsing is caught here and only printed.
            res_array = new JSONArray(crypto.decryptWithDdKey(response_data));
            String return_msg = res_array.getString(0);
            if (return_msg.equalsIgnoreCase(getResources().getString(R.string.response_valid_password))) {
                    submitRecall(recallAction);

            } else if (return_msg.equals(getResources().getString(R.string.response_invalid_password))) {
                ToastUtil.show(this, getResources().getString(R.string.message_invalid_password), Toast.LENGTH_LONG, 3);
            } else if (return_msg.equals(getResources().getString(R.string.invalid_session))) {
                ToastUtil.show(this, getString(R.string.session_expired), Toast.LENGTH_LONG, 3);
                ObsanexHelper.logout(this);
                finish();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs the tap through the analytics tracker, then behaves like the back button.
     */
    private void onNavigationClick(View v) {
        AnalyticsTracker.getInstance().trackClick(v);
        onBackPressed();
    }

    /**
     * Stores the row position for reloadList and the record id in ComplianceState, then opens the
     * details screen with request code 0. Its result later reloads the list.
     */
    private void onItemClick(AdapterView<?> parent, View view, int position, long l) {
        listPosition = position;
        ComplianceState.progress = complianceItems.get(position).getId();

        Intent i = new Intent(
                getApplicationContext(),
                ComplianceApprovalDetails.class);
        i.putExtra("position",
                complianceItems.get(position).getId());
        i.putExtra("list_position", position);
        // Passes the list size so the details screen knows how many tasks are in the list.
        i.putExtra("total_tasks", complianceItems.size());
        startActivityForResult(i, 0);
    }

    private void resetPasswordState() {
        recallPassword = "";
        passwordVerified = false;
    }

    /**
     * A position equal to the list size is pulled back by one. For example, with 5 items a
     * position of 5 shows item 4, and with 0 items it becomes 0 and the size check below skips the
     * update.
     */
    private void updateAssigneeName(int position) {
        if (position == complianceItems.size()) {
            position--;
            if (position < 0)
                position = 0;
        }
        String assigneeName;
        if (complianceItems != null && complianceItems.size() > 0) {
            if (position < complianceItems.size()) {
                assigneeName = complianceItems.get(position).getAssigneeName();
                assigneeNameText.setText("" + assigneeName);
            }

        }
    }

    /**
     * For a label "Remarks" of length 7, the span covers 7 to 8, so only the appended asterisk
     * turns red.
     */
    private void appendRequiredMark(TextView view, String label) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(label);
        int start = ssb.length();
        ssb.append("*");
        int end = ssb.length();
        ssb.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(ssb);
    }

    /**
     * Not cancellable, so the user cannot dismiss it while a request is pending; validatePassword
     * and submitApproval swap its message.
     */
    private void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
    }

    /**
     * Keeps the field in step with the list view, so onSaveInstanceState saves the effect that is
     * actually applied.
     */
    private void setTransitionEffect(int effectId) {
        transitionEffect = effectId;
        complianceListView.setTransitionEffect(effectId);
    }

    /**
     * Runs after initViews and overrides its iconified setting, so the search field starts
     * expanded with a submit button.
     */
    private void setupSearchView() {
        searchView.setIconifiedByDefault(false);
        searchView.setSubmitButtonEnabled(true);
        searchView.setQueryHint("Search Here");
    }


    /**
     * Checks isShowing, so a second call while the dialog is already up has no effect.
     */
    private void showProgress() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Checking looks up the record's stored row and adds a JSON entry for it. Nothing is added
     * when no row matches. Unchecking removes entries with the same compliance_history_id and
     * always unticks select-all.
     */
    private void updateSelection(int complianceHistoryId, boolean isChecked) {
        try {
            JSONObject item;
            if (isChecked) {
                item = new JSONObject();
                ArrayList<Config> list = complianceManager.complianceDao.getComplianceAppRecords(complianceManager, complianceHistoryId);
                Config ds = null;
                if (list.size() > 0) {
                    ds = list.get(0);
                    // Fields from the stored Config row are copied as they stand into the keys the
                    // server request expects.
                    item.put("compliance_id", ds.getStartX());
                    item.put("compliance_history_id", complianceHistoryId);
                    item.put("unit_idl", ds.getEndX());
                    item.put("recall_status", ds.getCropY());
                    item.put("recall_id", ds.getCropX());
                    item.put("interim_docs_size", ds.getPageCount());
                    item.put("reviwer_docs_size", ds.getPageSize());
                    item.put("document_size", ds.getEndY());
                    // The three document fields hold JSON array text; an empty string becomes an
                    // empty array instead of going to the parser.
                    item.put("download_doc", ds.getTitle().equalsIgnoreCase("") ? new JSONArray() : new JSONArray(ds.getTitle()));
                    item.put("reviewer_doc", ds.getAuthor().equalsIgnoreCase("") ? new JSONArray() : new JSONArray(ds.getAuthor()));
                    item.put("interm_doc", ds.getPath().equalsIgnoreCase("") ? new JSONArray() : new JSONArray(ds.getPath()));
                    item.put("is_not_applicable", ds.getCropWidth());
                    selectedRecalls.add(item);

                    // When every listed record has been selected one by one, the select-all box is
                    // ticked to match.
                    if (complianceItems.size() == selectedRecalls.size())
                        selectAllCheckBox.setChecked(true);

                }
            } else if (selectedRecalls.size() > 0){
                for (int i = 0; i < selectedRecalls.size(); i++) {
                    JSONObject jsonObject = selectedRecalls.get(i);
                    if (complianceHistoryId == jsonObject.getInt("compliance_history_id")) {
                        selectedRecalls.remove(jsonObject);
                    }
                }
                selectAllCheckBox.setChecked(false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Besides the colours, only this theme also tints the toolbar title and navigation icon.
     */
    private void applyThemeFour() {
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDarkThemeFour));
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorAccentThemeFour));
        stickyBottom.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkThemeFour));
        recallButton.setBackgroundResource(R.drawable.button_round_four);

        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.simpliance_bg_dark));
        toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(this, R.color.simpliance_bg_dark), PorterDuff.Mode.SRC_ATOP);
    }

    private void applyThemeOne() {
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDarkThemeOne));
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkThemeOne));
        stickyBottom.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkThemeOne));
        recallButton.setBackgroundResource(R.drawable.button_round_one);

    }

    private void applyThemeThree() {
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorAccentThemeThree));
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorAccentThemeThree));
        stickyBottom.setBackgroundColor(getResources().getColor(R.color.colorAccentThemeThree));
        recallButton.setBackgroundResource(R.drawable.button_round_three);

    }

    private void applyThemeTwo() {
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDarkThemeTwo));
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkThemeTwo));
        stickyBottom.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkThemeTwo));
        recallButton.setBackgroundResource(R.drawable.button_round_two);

    }

    /**
     * Second step of the chain, run after the confirmation screen returns a password. It shows the
     * "Validating..." dialog and posts the encrypted VerifyPassword body; handlePasswordResponse
     * receives the reply.
     */
    private void validatePassword() {
        progressDialog.setMessage("Validating...");
        progressDialog.setCancelable(false);
        showProgress();

        if (ClientMainPage.isRecallWithDetails || ClientMainPage.isRecallMode) {
            callerName = ObsanexHelper.getInstance().getFormUrl(this, 46);
        } else {
            callerName = ObsanexHelper.getInstance().getFormUrl(this, 47);
        }

        final JSONArray jsonArray = buildPasswordVerifyRequest();
        // The JSON text is encrypted before sending; getBody sends the encrypted string, not raw
        // JSON.
        final String encryptedBody = crypto.encryptWithEeKey(jsonArray.toString());
        JsonRequest jsonObjReq = new JsonRequest(Request.Method.POST, NativeUtility.getClientHost()+this.getString(R.string.compliance_details),
                validateResponseListener(), errorListener())
        {
            @Override
            public byte[] getBody() {
                try {
                    // getBytes uses the platform default charset; if it throws, the request goes
                    // out with no body.
                    return encryptedBody.getBytes();
                } catch (Exception E) {

                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                            encryptedBody, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
            @Override
            public Map<String, String> getHeaders() {
                // Each request sends a user-agent header and the caller-name header computed from
                // the current mode.
                Map<String, String> headers = new HashMap<>();
                headers.put(getResources().getString(R.string.user_agent),
                        getResources().getString(R.string.obsanex_android));
                headers.put(getResources().getString(R.string.caller_name), callerName);
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * The error message appears one second after the dialog is hidden; for a 401 it then logs out
     * and finishes this screen.
     */
    private void handleError(final VolleyError error) {
        hideProgress();
        Handler handler = new Handler();
        handler.postDelayed(() -> showErrorMessage(error), 1000);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the password screen's request code is handled here; results from the details
        // screen, request code 0, fall to the else branch and reload the list.
        if (requestCode == 1012) {
            // If no data comes back, for example when the password screen is cancelled, nothing is
            // sent and the state stays unchanged.
            if (data != null) {
                Bundle extras = data.getExtras();
                recallPassword = extras.getString("m_pwd");
                passwordVerified = true;
                validatePassword();
            }
        } else {
            // Any other request code reloads the list, because the details screen may have changed
            // the stored records.
            reloadList();
        }
    }

    /**
     * Order matters: initViews must set the toolbar before the navigation listener and theme use
     * it, and the list must be loaded before the assignee label is filled from item 0.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.compliance_approval);
        initViews();
        toolbar.setNavigationOnClickListener(InnerComplianceApproval.this::onNavigationClick);
        setupSearchView();

        complianceManager = DatabaseHelper.getInstance(getApplicationContext());
        // ComplianceState.progressMax is passed as the filter for the records to show.
        complianceItems = complianceManager.complianceDao.getCompliancesByUnit(complianceManager, ComplianceState.progressMax);
        ComplianceListAdapter adapter = new ComplianceListAdapter(this,
                complianceItems, this);
        complianceListView.setAdapter(adapter);
        updateAssigneeName(0);
        totalComplianceText.setText("Total Compliance: "+complianceItems.size());

        // A restored state reapplies the saved effect, defaulting to 1 if the key is missing; a
        // fresh start leaves the list's own effect in place.
        if (savedInstanceState != null) {
            transitionEffect = savedInstanceState.getInt("transition_effect",
                    1);
            setTransitionEffect(transitionEffect);
        }


        complianceListView.setOnItemClickListener (InnerComplianceApproval.this::onItemClick);
        complianceListView.setOnScrollListener(new AbsListView.OnScrollListener(){

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

            @Override
            public void onScrollStateChanged(AbsListView arg0, int scrollState) {

                // When scrolling state changes, the assignee label follows the first visible row.
                int position = arg0.getFirstVisiblePosition();
                updateAssigneeName(position);
            }

        });

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("transition_effect", transitionEffect);
    }

    /**
     * Final network step. It restores the "Please wait..." message that validatePassword replaced,
     * encrypts the request, and posts it to the compliance_approval endpoint with the same header
     * and body handling as the password check.
     */
    public void submitApproval(JSONArray jsonArray)
    {

        progressDialog.setMessage("Please wait...");
        final String encryptedBody = crypto.encryptWithEeKey(jsonArray.toString());
        JsonRequest com_approve = new JsonRequest(Request.
                Method.POST, NativeUtility.getClientHost()+this.getString(R.string.compliance_approval),
                recallResponseListener(), errorListener()) {

            @Override
            public byte[] getBody() {
                try {
                    return encryptedBody.getBytes();
                } catch (Exception E) {

                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                            encryptedBody, "utf-8");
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
                headers.put(getResources().getString(R.string.user_agent),
                        getResources().getString(R.string.obsanex_android));
                headers.put(getResources().getString(R.string.caller_name), callerName);
                return headers;
            }
        };

        AppController.getInstance().addToRequestQueue(com_approve);
    }

    /**
     * Re-queries the records after a change. If none remain, it calls refreshList on a new
     * fragment and finishes; otherwise it rebuilds the adapter and scrolls back near the last used
     * position.
     */
    public void reloadList() {

        selectAllCheckBox.setChecked(false);
        DatabaseHelper database = DatabaseHelper.getInstance(this);
        complianceItems = database.complianceDao.getCompliancesByUnit(database, ComplianceState.progressMax);
        if (complianceItems.size() == 0) {
            ComplianceApprovalFragment fragment = new ComplianceApprovalFragment();
            fragment.refreshList();
            finish();
        } else {
            final ComplianceListAdapter adapter = new ComplianceListAdapter(
                    this, complianceItems, this);

            complianceListView.setAdapter(adapter);

            // If the saved position is past the end, the last row is used instead. For example,
            // with listPosition 7 and 5 items, row 4 is selected. When listPosition equals the
            // size, the else branch runs and updateAssigneeName pulls it back by one.
            if (complianceItems.size()<listPosition){

                complianceListView.setSelection(complianceItems.size()-1);
                updateAssigneeName(complianceItems.size()-1);
            }else{
                complianceListView.setSelection(listPosition);
                updateAssigneeName(listPosition);
            }


            totalComplianceText.setText("Total Compliance: "+String.valueOf(complianceItems.size()));
        }


    }

    /**
     * Builds a new adapter over the same list so changed checked flags are drawn again.
     */
    public void refreshAdapter() {
        final ComplianceListAdapter adapter = new ComplianceListAdapter(
                this, complianceItems, this);
        complianceListView.setAdapter(adapter);

    }

    /**
     * Called through the EventListener passed to the adapter; it records the row for reloadList
     * and adds or removes that record from the selection.
     */
    @Override
    public void onEvent(int id, boolean isChecked, int position) {
        listPosition = position;
        updateSelection(id, isChecked);
    }

    /**
     * Builds [session, {session_token, request: ["UpdateTaskRecallStatus", {...}]}] with every
     * value turned into a string; for example action 2 is sent as "2" and a verified password flag
     * as "true".
     */
    public JSONArray buildApprovalRequest(int recallAction, String remarks, String password, boolean pwdValidate, ArrayList<JSONObject> items) {
        int leId = ObsanexHelper.getInstance().getLegalEntityId(this);

        if (leId == 0) {
            leId = ObsanexHelper.getInstance().getOnetimeEntityId(this);
        }

        JSONArray request_array = new JSONArray();
        try {
            JSONArray recallList = new JSONArray();
            // Rebuilt from the items of this request, so a later success reply deletes exactly
            // these records.
            selectedComplianceIds = new ArrayList<>();
            for (JSONObject item : items) {
                selectedComplianceIds.add(item.getInt("compliance_history_id"));
                recallList.put(item);
            }
            JSONObject request_json_main = new JSONObject();
            JSONObject request_json_sub = new JSONObject();
            JSONArray request_array_1 = new JSONArray();
            request_json_sub.put("le_id", crypto.encryptWithLegalEntityKey(leId + ""));
            request_json_sub.put("recall_action", recallAction + "");
            request_json_sub.put("remarks", remarks + "");
            request_json_sub.put("password", password + "");
            request_json_sub.put("pwd_validate", pwdValidate + "");
            request_json_sub.put("check_list", recallList);
            request_array_1.put("UpdateTaskRecallStatus");
            request_array_1.put(request_json_sub);
            request_json_main.put("session_token", ObsanexHelper.getInstance().getSession(this));
            request_json_main.put("request", request_array_1);
            request_array.put(ObsanexHelper.getInstance().getSession(this));
            request_array.put(request_json_main);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return request_array;
    }
}
