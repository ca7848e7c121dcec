package com.obsanex.activities.compliancetask;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aparajitha.obsanex.R;
import com.obsanex.activities.onoccurrence.OnOccurConfirmationActivity;
import com.obsanex.controllers.AppController;
import com.obsanex.services.NativeUtility;

import ui.adapters.FileListAdapter;

import analytics.AnalyticsTracker;

import base.BaseActivity;

import app.data.ComplianceRepository;
import app.data.DatabaseCleaner;
import app.data.DatabaseHelper;
import app.data.DatabaseWriter;
import app.data.EncryptionHelper;
import app.data.NetworkUtil;

import attachments.FileItem;
import entities.InterimRecord;

import app.files.FileUtil;

import app.request.ObsanexHelper;
import app.request.ComplianceState;
import app.request.DownloadTask;
import app.request.RandomNumberPicker;
import app.request.RequestFactory;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import compliance.ComplianceDetail;

import network.MultipartRequest;
import network.JsonRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pickers.TimePickerFragment;

import app.ui.ComplianceHistoryAdapter;

import toast.ToastUtil;

import tooltip.TooltipHelper;

import java.io.InputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Instance fields hold the task being shown and the form's working state. Static fields hold
 * several views, the progress dialog and the picked-file lists; these outlive a single instance
 * and are reset by clearAttachments, onBackPressed and the submission success paths.
 */
public class ComplianceHistory extends BaseActivity {

    public static Toolbar toolbar;
    public static TooltipHelper tooltipHelper;
    /**
     * Replaced by a new adapter in resetForm, updateAttachments and the interim-save branch rather
     * than updated in place, so each rebinding also goes through recyclerView.setAdapter.
     */
    public static ComplianceHistoryAdapter historyAdapter;
    /**
     * Static so the static getAttachmentView can look up grid item views without an instance; it
     * is assigned in bindViews.
     */
    static RecyclerView recyclerView;
    public static TextView imageUploadText;
    public static TextView docUploadText;
    /**
     * Set in showComplianceAt from the start date text, including the time only for on-occurrence
     * tasks. validateAndSubmit compares the completion date and the next due date against it, and
     * a parse failure leaves it null.
     */
    public static Date startDate;
    /**
     * Created in bindViews and replaced by a fresh dialog in the onPreExecute of both AsyncTasks,
     * so showProgress and hideProgress act on whichever dialog was created last.
     */
    public static ProgressDialog progressDialog;
    /**
     * Built by buildDownloadUrl in showComplianceAt when the task names a format file, and read by
     * onUploadAction when a download was requested.
     */
    public static String downloadUrl;
    /**
     * Next due date, parsed either from the task or from the next due field; validation compares
     * it with today's date and with the start date.
     */
    private static Date dueDate;
    /**
     * Byte total that updateAttachments adds to with an int cast; clearAttachments, onBackClick,
     * onBackPressed and handleRemoveFileSuccess set it back to 0.
     */
    public static int totalFileBytes;
    /**
     * Images and documents that were picked and accepted under the 100 MB limit. onActivityResult
     * adds to them after each accepted pick, and updateAttachments merges both into filePaths for
     * the thumbnail grid.
     */
    public static ArrayList<Uri> selectedImageUris = new ArrayList<>();
    public static ArrayList<Uri> selectedDocumentUris = new ArrayList<>();
    public static ArrayList<String> fileNames = new ArrayList<>();
    public static ArrayList<Uri> filePaths = new ArrayList<>();
    public static ArrayList<Long> fileSizes = new ArrayList<>();
    public static ArrayList<String> tempFileNames = new ArrayList<>();
    /**
     * Document size in bytes already recorded for the task, loaded in showComplianceAt.
     * onActivityResult counts it toward the 100 MB limit and falls back to it when a pick is
     * rejected.
     */
    public static long attachedSize = 0;
    /**
     * Set to the picked files' byte total by updateAttachments, and increased by showAttachedFiles
     * for each temp file the server lists.
     */
    public static long totalAttachedBytes = 0;

    private TextView dueDateText, domainText, taskText, compFreqText, nextDueText, validityText, docDateText, downloadText,
            statusText, remarksText, assignedOnText, onOccurRemarksText, nextDueLabel, validityLabel,
            docUploadDateText, remarksStar, recallRemarksText, completionTimeText, documentSizeText;
    private TextView startDateText, nextDueStar, unitNameText;
    private EditText remarkText, docRefText;
    private CheckBox notApplicableBox;
    private TableRow downloadRow, attachmentLabelRow;
    private LinearLayout attachmentBox, approverRemarksLayout, assigneeRemarksLayout,
            recallNavigationButtons, recallRemarksRow, onOccurRemarksRow, remarksRow;
    private Button submitButton, saveButton, prevButton, nextButton, prevRecallButton, nextRecallButton;
    private ImageView systemRemarksIcon, addressIcon, descriptionIcon, eventDetailsIcon, remarksHistoryIcon, interimDetailsIcon;
    private ListView attachedListView;

    /**
     * Shared by several methods. showDatePicker creates it for the dialog and onDateSet writes the
     * chosen day into that same instance, while formatTzDate and formatCurrentDocDate replace it
     * with a calendar in the task's zone.
     */
    private Calendar calendar;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Completion date, with its time when one was entered, as parsed by parseCompletionDate; it is
     * null when the fields do not match the expected formats.
     */
    private Date completionDateValue;
    private Date validityDateValue;
    private String remarksMessage;
    /**
     * Largest allowed gap in days between the validity date and the next due date, taken from the
     * task; 0 turns that check off.
     */
    private int dateToleranceDays;
    public String formattedDocDate;
    /**
     * The task's date string in its own zone. parseDocDate splits it into the doc fields, it is
     * sent unchanged as tz_date, and validateAndSubmit treats it as the current moment for
     * on-occurrence and event tasks.
     */
    private String tzDateValue;
    private int historyId;
    EncryptionHelper jsonHelper;
    FileListAdapter attachedAdapter;
    int unitId;
    int domainId;
    /**
     * Last request built. submitCompliance, validatePassword and both fetch methods overwrite it,
     * and uploadSelectedFiles sends whatever dispatchSubmission's background step stored here.
     */
    private JSONArray jsonRequest;
    private boolean submitting;
    /**
     * The task's duration type. The value 2 shows the completion time field, requires a time
     * before submitting, and makes on-occurrence and event tasks send date and time together.
     */
    private int dateFormatMode;
    private DatabaseHelper database;
    private DatabaseCleaner appSettings;
    private DatabaseWriter userSession;
    /**
     * Source of the task list. showComplianceAt reloads from it on every navigation, so a task
     * deleted after submission drops out.
     */
    private ComplianceRepository cacheStore;
    private List<ComplianceDetail> currentList;
    private int pageSize = 50;
    /**
     * Deadline used to decide whether a submission is late: the extended due date when the task
     * has one, otherwise the task's completion date value.
     */
    private String targetDate = "";
    private String docRef = "";
    /**
     * Names and sizes of the files sent by the latest prepareAttachments run; each run replaces
     * these with new lists.
     */
    public ArrayList<String> uploadedNames = new ArrayList<>();
    public ArrayList<Long> uploadedSizes = new ArrayList<>();
    public ArrayList<String> tempNames = new ArrayList<>();
    public ArrayList<Uri> tempFileUris = new ArrayList<>();
    /**
     * Entries shown in the attached-file list. Server files have size 0 and temp files carry their
     * byte size; their sizes count toward the 100 MB limit.
     */
    private ArrayList<FileItem> attachedFiles = new ArrayList<>();
    private String className = ComplianceHistory.class.getSimpleName();
    /**
     * Copied from the task. Only when it is 0 does validateAndSubmit reject a completion date
     * before the start date.
     */
    private int startCheckMode = 0;
    /**
     * Frequency names, compared with the text in compFreqText and with complianceType to choose
     * which dates are shown and which checks run.
     */
    private String oneTimeType = "One Time";
    private String reviewType = "Review";
    private String flexiReviewType = "Flexi Review";
    private String periodicalType = "Periodical";
    private String onOccurrenceType = "On Occurrence";
    private String eventType = "Event";
    /**
     * Set from the late-submission confirmation result and sent as password and pwd_validate by
     * buildUpdateJson and buildFileListJson. clearPasswordState empties them for on-time and
     * not-applicable submissions.
     */
    private boolean passwordValidated = false;
    /**
     * True while the not-applicable state is applied. It switches validateAndSubmit to the
     * remarks-only check and makes buildUpdateJson send null dates.
     */
    private boolean notApplicable = false;
    private String password = "";
    private ComplianceDetail currentTask = null;
    /**
     * Set by showAttachedFiles when the task has files already on the server. After a successful
     * submit it routes to removeFiles instead of the local cleanup, and it makes buildUpdateJson
     * send the kept and removed file lists.
     */
    boolean hasServerFiles = false;
    private JSONArray submitJson = new JSONArray();
    JSONArray deletedFilesJson = new JSONArray();
    /**
     * File entries written through replaceTempContentCompliance by handleUploadResult and then
     * replaced by an empty array; they are also dropped with the other upload records when a file
     * is refused.
     */
    JSONArray pendingUploads = new JSONArray();
    /**
     * These two flags choose what onUploadAction does: document picker, download, or the image
     * picker when both are false.
     */
    boolean uploadRequested = false;
    boolean downloadRequested = false;
    /**
     * Days value from the task. When it is above 0, the next due field is locked and the next-due
     * checks in validateAndSubmit are skipped or relaxed.
     */
    int dueRecallDays = 0;
    /**
     * Task recall type. With 0 the next due field is read-only and its value fills dueDate; only
     * with 1 does validation demand a next due date after today.
     */
    int recallType = 0;
    /**
     * Megabyte total from the latest size update. validateAndSubmit and onActivityResult compare
     * it with 100.0, which equals 104857600 bytes.
     */
    double attachedSizeMb = 0.0;
    /**
     * True for submit and false for save. It picks buildUpdateJson or buildSaveJson and the submit
     * or save file-upload command, and it gates the late-completion check.
     */
    boolean submitMode = false;
    boolean reviewMode = false;
    /**
     * The task's frequency text, compared with periodicalType, reviewType and flexiReviewType to
     * choose the validation path.
     */
    String complianceType = "";
    /**
     * Status and ageing of the shown task, returned in the result intent whenever the screen
     * closes after a submission or because the list is empty.
     */
    String comStatus = "";
    String ageing = "";
    /**
     * One entry per file added to a multipart upload, holding stored name, original name and size.
     * handleUploadResult appends these entries to the stored temp list and then resets this array.
     */
    private JSONArray uploadedFilesJson = new JSONArray();
    /**
     * Day, month, year, hour and minute taken from the task's tz date by parseDocDate. docMonth is
     * 1-based, because callers pass docMonth - 1 to Calendar. Day, month and year all 0 mean no tz
     * date was parsed, so the pickers and formatters use today.
     */
    private int docDay = 0;
    private int docMonth = 0;
    private int docYear = 0;
    private int docHour = 0;
    private int docMinute = 0;
    /**
     * Time zone ID of the task; an empty or unknown ID makes TimeZone.getTimeZone return GMT.
     */
    private String timezone = "";
    /**
     * Stored temp name matched by requestDisplayFile, removed from the local lists once the server
     * confirms the removal.
     */
    private String currentFileName = "";
    /**
     * Size of the reloaded task list and the position shown; showComplianceAt and the navigation
     * handlers keep currentIndex within 0 to currentFileCount - 1.
     */
    int currentFileCount = 0;
    int currentIndex = 0;

    // Reads the whole content of a picked file
    private byte[] readFileBytes(Uri uri) throws IOException {
        FileUtil.getFileInfo(getApplicationContext(), uri);
        // try-with-resources closes the stream and the descriptor with it. A read-only descriptor
        // is enough here, and a URI that cannot be opened surfaces as an IOException to the
        // caller.
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(
                getApplicationContext().getContentResolver().openFileDescriptor(uri, "r"))) {
            // The whole file is held in memory as one array; uploadTempFiles calls this once for
            // each file part.
            return FileUtil.readBytes(in);
        }
    }

    /**
     * Recomputes attachedSizeMb from attachedSize, the task's stored document size, and shows it;
     * clearAttachments uses this to put the label back to that base value.
     */
    private void refreshSizeLabel() {
        updateSizeLabel(attachedSizeMb = bytesToMb(attachedSize));
    }

    /**
     * Parses a date without time in the resource format, using Locale.US so month names parse in
     * any device language. Returns null on ParseException, and callers that compare the result
     * rely on it being non-null.
     */
    private Date parseDate(String date) {
        Date parsedDate = null;
        DateFormat dateFormat = new SimpleDateFormat(this.getResources().getString(R.string.date_format_one), Locale.US);
        try {
            parsedDate = dateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return parsedDate;
    }

    /**
     * Same as parseDate but with the date-and-time format; used for on-occurrence start dates and
     * for targetDate when a completion time was entered.
     */
    private Date parseDateTime(String date) {
        Date parsedDate = null;
        DateFormat dateFormat = new SimpleDateFormat(this.getResources().getString(R.string.date_with_time_format), Locale.US);
        try {
            parsedDate = dateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return parsedDate;
    }

    /**
     * Clears the previous task's state before showComplianceAt binds the next one: remarks, picked
     * files, the thumbnail grid, the attached-file list, and the visibility of fields that some
     * task types hide.
     */
    private void resetForm() {
        remarkText.setText("");
        remarksStar.setVisibility(View.GONE);
        // This also clears the static picked-file lists and resets the size label, so attachments
        // do not carry over to another task.
        clearAttachments();
        historyAdapter = new ComplianceHistoryAdapter(this, new ArrayList<>());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(historyAdapter);
        historyAdapter.notifyDataSetChanged();
        // attachedAdapter is null until the first list is shown. Emptying its items and files
        // keeps an earlier task's server files out of buildUpdateJson.
        if (attachedAdapter != null) {
            attachedAdapter.items = new ArrayList<>();
            attachedAdapter.files = new JSONArray();
            attachedAdapter.notifyDataSetChanged();
        }
        Log.d("Files", "mAdapter.getItemCount() " + historyAdapter.getItemCount());
        // Re-enables the inputs that disableEditing turns off for recalled tasks.
        enableFields();
        interimDetailsIcon.setVisibility(View.GONE);
        systemRemarksIcon.setVisibility(View.INVISIBLE);
        validityText.setVisibility(View.VISIBLE);
        validityLabel.setVisibility(View.VISIBLE);
        nextDueText.setVisibility(View.VISIBLE);
        nextDueLabel.setVisibility(View.VISIBLE);
        nextDueStar.setVisibility(View.VISIBLE);
        assigneeRemarksLayout.setVisibility(View.VISIBLE);
        recallNavigationButtons.setVisibility(View.GONE);
        docDateText.setText("");
        completionTimeText.setText("");
        // notApplicable and hasServerFiles are set again by showComplianceAt and showAttachedFiles
        // when the next task needs them.
        notApplicable = false;
        hasServerFiles = false;
        docRefText.setFocusable(true);
        docRefText.setFocusableInTouchMode(true);
        notApplicableBox.setChecked(false);
        saveButton.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the request for a task's interim history. The envelope is a two-element array of the
     * session token and an object holding the token and a request array of command name followed
     * by parameters, the shape every builder here uses.
     */
    private JSONArray buildInterimRequestJson() {
        JSONObject requestParams = new JSONObject();
        JSONArray requestArray = new JSONArray();
        JSONObject requestObject = new JSONObject();
        JSONArray finalArray = new JSONArray();
        int legalId = ObsanexHelper.getInstance().getLegalEntityId(getApplicationContext());
        // A legal entity ID of 0 means none is set, so the one-time entity ID is used instead;
        // every request builder here applies the same fallback.
        if (legalId == 0) {
            legalId = ObsanexHelper.getInstance().getOnetimeEntityId(getApplicationContext());
        }
        // An empty string is sent when no session is stored.
        String sessionToken = getSharedPreferences("userdetails", MODE_PRIVATE).getString("session", "");
        try {
            requestParams.put(getResources().getString(R.string.compliance_history_id), historyId);
            requestParams.put(getResources().getString(R.string.legal_entity_id), jsonHelper.encryptWithLegalEntityKey(legalId + ""));

            requestArray.put(getResources().getString(R.string.get_interim_details));
            requestArray.put(requestParams);

            requestObject.put(getResources().getString(R.string.label_session_token), sessionToken);
            requestObject.put(getResources().getString(R.string.object_request), requestArray);
            finalArray.put(sessionToken);
            finalArray.put(requestObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return finalArray;
    }

    private void enableFields() {
        docUploadText.setEnabled(true);
        imageUploadText.setEnabled(true);
        docDateText.setEnabled(true);
        docRefText.setEnabled(true);
        validityText.setEnabled(true);
        nextDueText.setEnabled(true);
        assigneeRemarksLayout.setVisibility(View.VISIBLE);
        recallNavigationButtons.setVisibility(View.GONE);
        recallRemarksRow.setVisibility(View.GONE);
    }

    /**
     * Sends the interim-history request and shows the dialog until handleInterimResponse or the
     * error listener hides it.
     */
    private void fetchInterimHistory() {
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        showProgress();
        submitting = false;
        jsonRequest = buildInterimRequestJson();
        // The caller name comes from ObsanexHelper.getFormUrl and is sent as a header on every
        // request this screen makes.
        String callerName = ObsanexHelper.getInstance().getFormUrl(this, 35);
        // The body is prepared once and captured by getBody, so a Volley retry resends the same
        // bytes.
        final String requestBody = jsonHelper.encryptWithEeKey(jsonRequest.toString());
        JsonRequest request = new JsonRequest(Request.Method.POST, NativeUtility.getClientHost() + getString(R.string.compliance_details),
                makeInterimListener(), makeErrorListener()) {
            @Override
            public byte[] getBody() {
                try {
                    // String.getBytes uses the platform charset, which is UTF-8 on Android and so
                    // matches the declared content type.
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
                Map<String, String> headers = new HashMap<>();
                headers.put(getResources().getString(R.string.user_agent), getResources().getString(R.string.obsanex_android));
                headers.put(getResources().getString(R.string.caller_name), callerName);
                return headers;
            }
        };
        // Volley delivers listener callbacks on the main thread, so the handlers can update views
        // directly.
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Drops any password from an earlier late submission, so a later on-time or not-applicable
     * update does not send it.
     */
    private void clearPasswordState() {
        password = "";
        passwordValidated = false;
    }

    /**
     * Builds the password check for a late submission, using literal keys instead of resource
     * strings; password holds the value returned by the confirmation screen.
     */
    private JSONArray buildPasswordValidationJson() {
        int legalId = ObsanexHelper.getInstance().getLegalEntityId(getApplicationContext());
        if (legalId == 0) {
            legalId = ObsanexHelper.getInstance().getOnetimeEntityId(getApplicationContext());
        }
        String sessionToken = getSharedPreferences("userdetails", MODE_PRIVATE).getString("session", "");
        JSONArray finalArray = new JSONArray();
        finalArray.put(sessionToken);
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("session_token", sessionToken);
            JSONArray requestArray = new JSONArray();
            requestArray.put("VerifyPassword");
            JSONObject requestParams = new JSONObject();
            requestParams.put("legal_entity_id", jsonHelper.encryptWithLegalEntityKey(legalId + ""));
            requestParams.put("password", password);
            requestArray.put(requestParams);
            requestObject.put("request", requestArray);
            finalArray.put(requestObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return finalArray;
    }

    /**
     * Restores the upload text's scale and alpha after returning from a picker.
     */
    private void resetButtonScale() {
        docUploadText.setScaleX(1.0f);
        docUploadText.setScaleY(1.0f);
        docUploadText.setAlpha(1.0f);
    }

    /**
     * Builds the interim save request: stored temp files as documents, or null when there are
     * none, no uploaded documents, size 0 and the remarks text as typed.
     */
    private JSONArray buildSaveJson() {
        submitJson = new JSONArray();
        JSONObject requestParams = new JSONObject();
        JSONArray requestArray = new JSONArray();
        JSONObject requestObject = new JSONObject();
        JSONArray finalArray = new JSONArray();
        int legalId = ObsanexHelper.getInstance().getLegalEntityId(getApplicationContext());
        if (legalId == 0) {
            legalId = ObsanexHelper.getInstance().getOnetimeEntityId(getApplicationContext());
        }
        String sessionToken = getSharedPreferences("userdetails", MODE_PRIVATE).getString("session", "");
        try {
            // getTempFilesArray returns an empty array both when nothing is stored and when the
            // stored text fails to parse, so both cases send null.
            JSONArray tempFilesArray = getTempFilesArray();
            if (tempFilesArray.length() == 0) {
                requestParams.put(getResources().getString(R.string.documents), JSONObject.NULL);
            } else {
                requestParams.put(getResources().getString(R.string.documents), tempFilesArray);
            }
            requestParams.put(getResources().getString(R.string.uploaded_documents), JSONObject.NULL);
            // File size 0 for new request
            requestParams.put(getResources().getString(R.string.file_size), 0);
            requestParams.put(getResources().getString(R.string.response_remarks), remarkText.getText().toString());
            requestParams.put(getResources().getString(R.string.compliance_history_id), historyId);
            requestParams.put(getResources().getString(R.string.legal_entity_id), jsonHelper.encryptWithLegalEntityKey(legalId + ""));

            requestArray.put(getResources().getString(R.string.save_compliance_details));
            requestArray.put(requestParams);

            requestObject.put(getResources().getString(R.string.label_session_token), sessionToken);
            requestObject.put(getResources().getString(R.string.object_request), requestArray);

            finalArray.put(sessionToken);
            finalArray.put(requestObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return finalArray;
    }

    /**
     * Uploads newly picked files in the background while a dialog shows. uploadTempFiles queues
     * the multipart request, and handleUploadResult records the result once the server replies.
     */
    @SuppressLint("StaticFieldLeak")
    private void prepareAttachments(ArrayList<Uri> uris) {
        // New lists on each run, so only this pick's names and sizes remain.
        uploadedNames = new ArrayList<>();
        uploadedSizes = new ArrayList<>();
        tempNames = new ArrayList<>();

        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... values) {
                try {
                    String tempFileResponse = ObsanexHelper.getInstance().getTempCompliance(database, ComplianceHistory.this);
                    if (!tempFileResponse.equalsIgnoreCase("")) {
                        JSONArray tempFileArray = new JSONArray(tempFileResponse);
                        for (int i = 0; i < tempFileArray.length(); i++) {
                            String tempName = tempFileArray.getJSONObject(i).getString("file_name");
                            int tempIndex = tempName.lastIndexOf('-');
                            for (int j = 0; j < uris.size(); j++) {
                                String fileName = FileUtil.getFileInfo(getApplicationContext(), uris.get(j)).name;
                                int fileIndex = fileName.lastIndexOf('.');
                                if (fileIndex >= 0 && tempName.substring(0, tempIndex).contains(fileName.substring(0, fileIndex))) {
                                    break;
                                }
                            }
                        }
                    }
                    // uris holds only the files from this pick; earlier picks were already
                    // uploaded.
                    if (uris.size() > 0) {
                        uploadTempFiles(uris);
                        for (int i = 0; i < uris.size(); i++) {
                            // Names and sizes come from FileUtil.getFileInfo for the same URIs
                            // that were uploaded.
                            FileUtil.FileInfo fileInfo = FileUtil.getFileInfo(getApplicationContext(), uris.get(i));
                            uploadedNames.add(fileInfo.name);
                            uploadedSizes.add(fileInfo.size);
                        }
                        ObsanexHelper.getInstance().runGarbageCollection();
                    }
                } catch (OutOfMemoryError | Exception e) {
                    e.printStackTrace();
                    hideProgress();
                }
                return "completed";
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                hideProgress();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(ComplianceHistory.this);
                progressDialog.setMessage("Preparing File(s)");
                progressDialog.setCancelable(false);
                showProgress();
            }
        }.execute();
    }

    /**
     * Returns the grid item view at that adapter position, or null when that position is not laid
     * out.
     */
    public static View getAttachmentView(int index) {
        return recyclerView.getLayoutManager().findViewByPosition(index);
    }

    /**
     * Shows a megabyte value with two decimals; for example 1.4296875 becomes 1.43 MB.
     */
    private void updateSizeLabel(double sizeMb) {
        documentSizeText.setText(new DecimalFormat("0.00").format(sizeMb) + " MB");
    }

    /**
     * Asks the server which temp files are already uploaded for this task and unit;
     * handleTempFilesResponse shows them or clears the stored lists.
     */
    private void fetchTempFiles() {
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        showProgress();
        jsonRequest = buildTempFileListJson();
        String callerName = ObsanexHelper.getInstance().getFormUrl(this, 35);
        final String requestBody = jsonHelper.encryptWithEeKey(jsonRequest.toString());
        JsonRequest request = new JsonRequest(Request.Method.POST, NativeUtility.getClientHost() + getString(R.string.client_files),
                makeTempListener(), makeErrorListener()) {
            @Override
            public byte[] getBody() {
                try {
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
                Map<String, String> headers = new HashMap<>();
                headers.put(getResources().getString(R.string.user_agent), getResources().getString(R.string.obsanex_android));
                headers.put(getResources().getString(R.string.caller_name), callerName);
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Shows the dialog only if it is hidden, since several paths call this while it may already be
     * up.
     */
    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Temp-file list request. It uses the le_id and u_id keys and sends the unit ID together with
     * the history ID.
     */
    private JSONArray buildTempFileListJson() {
        JSONObject requestParams = new JSONObject();
        JSONArray requestArray = new JSONArray();
        JSONObject requestObject = new JSONObject();
        JSONArray finalArray = new JSONArray();
        int legalId = ObsanexHelper.getInstance().getLegalEntityId(getApplicationContext());
        if (legalId == 0) {
            legalId = ObsanexHelper.getInstance().getOnetimeEntityId(getApplicationContext());
        }
        String sessionToken = getSharedPreferences("userdetails", MODE_PRIVATE).getString("session", "");
        try {
            requestParams.put(getResources().getString(R.string.compliance_history_id), historyId);
            requestParams.put(getResources().getString(R.string.le_id), jsonHelper.encryptWithLegalEntityKey(legalId + ""));
            requestParams.put(getResources().getString(R.string.u_id), unitId);
            requestArray.put(getResources().getString(R.string.temp_file_list));
            requestArray.put(requestParams);

            requestObject.put(getResources().getString(R.string.label_session_token), sessionToken);
            requestObject.put(getResources().getString(R.string.object_request), requestArray);
            finalArray.put(sessionToken);
            finalArray.put(requestObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return finalArray;
    }

    // Asks for confirmation before the task is submitted as not applicable
    private void showNotApplicableDialog() {
        // Yes leads to handleCompletionCheck, which, with notApplicable set, clears the password
        // state and dispatches without any date checks.
        final Dialog dialog = new Dialog(this);
        View dialogLayout = getLayoutInflater().inflate(R.layout.layout_confirmation, null);

        TextView messageTextView = dialogLayout.findViewById(R.id.message);
        messageTextView.setText(R.string.task_not_applicable_confirmation);
        messageTextView.setVisibility(View.VISIBLE);

        Button buttonNo = dialogLayout.findViewById(R.id.btn_no);
        Button buttonYes = dialogLayout.findViewById(R.id.btn_yes);
        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                handleCompletionCheck();
            }
        });

        dialog.setContentView(dialogLayout);
        dialog.show();
    }

    /**
     * Builds the metadata that uploadTempFiles sends Base64-encoded in the query string: session
     * token, unit, legal entity and history ID.
     */
    private JSONArray buildFileInfoJson() {
        DatabaseHelper.getInstance(this);
        JSONObject fileInfo = new JSONObject();
        JSONArray fileInfoJsonArray = new JSONArray();
        String sessionToken = getSharedPreferences("userdetails", MODE_PRIVATE).getString("session", "");
        int legalId = ObsanexHelper.getInstance().getLegalEntityId(getApplicationContext());
        if (legalId == 0) {
            legalId = ObsanexHelper.getInstance().getOnetimeEntityId(getApplicationContext());
        }
        try {
            fileInfo.put(getResources().getString(R.string.fu_session), sessionToken);
            fileInfo.put(getResources().getString(R.string.fu_unit_id), unitId);
            fileInfo.put(getResources().getString(R.string.fu_le), jsonHelper.encryptWithLegalEntityKey(legalId + ""));
            fileInfo.put(getResources().getString(R.string.fu_ch), historyId);

            fileInfoJsonArray.put(fileInfo);
        } catch (JSONException | IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return fileInfoJsonArray;
    }

    /**
     * Sends the task details, using buildUpdateJson for submit and buildSaveJson for save;
     * handleComplianceSubmitResponse handles the reply. It runs directly when no files are
     * pending, or after the file list upload succeeds.
     */
    private void submitCompliance() {
        progressDialog.setMessage("Submitting data...");
        progressDialog.setCancelable(false);
        showProgress();
        submitting = false;
        if (submitMode) {
            jsonRequest = buildUpdateJson();
        } else {
            jsonRequest = buildSaveJson();
        }
        String callerName = ObsanexHelper.getInstance().getFormUrl(this, 35);
        final String requestBody = jsonHelper.encryptWithEeKey(jsonRequest.toString());
        JsonRequest request = new JsonRequest(Request.Method.POST, NativeUtility.getClientHost() + getString(R.string.compliance_details),
                makeSubmitListener(), makeErrorListener()) {
            @Override
            public byte[] getBody() {
                try {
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
                Map<String, String> headers = new HashMap<>();
                headers.put(getResources().getString(R.string.user_agent), getResources().getString(R.string.obsanex_android));
                headers.put(getResources().getString(R.string.caller_name), callerName);
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Formats the task's day in the task's own zone. SimpleDateFormat takes the default zone when
     * it is created, so the default is switched first and put back after formatting.
     */
    private String formatTzDate() {
        // save the system default
        TimeZone tzdata = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(timezone));
        DateFormat dateFormat = new SimpleDateFormat(getResources().getString(R.string.date_format_one), Locale.US);
        // The calendar is created in the task's zone, so the day, month and year set below are
        // read in that zone.
        calendar = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        Date date;
        // No tz date was parsed, so today's date is formatted instead.
        if (docDay == 0 && docMonth == 0 && docYear == 0) {
            date = new Date();
        } else {
            // docMonth is 1-based while Calendar months start at 0, hence the minus one; for
            // example docMonth 3 becomes Calendar month 2, the third month.
            calendar.set(docYear, docMonth - 1, docDay);
            date = calendar.getTime();
        }
        formattedDocDate = dateFormat.format(date);
        // reapply default timezone of system
        TimeZone.setDefault(tzdata);
        return formattedDocDate;
    }

    /**
     * Adds up the sizes that FileUtil.getFileInfo reports; for example files of 2000000 and 500000
     * bytes give 2500000, and an empty list gives 0.
     */
    private long totalSizeOf(ArrayList<Uri> uris) {
        long attached = 0;
        for (int i = 0; i < uris.size(); i++) {
            attached += FileUtil.getFileInfo(getApplicationContext(), uris.get(i)).size;
        }
        return attached;
    }

    /**
     * Formats the current moment, with time, in the task's zone, using the same default-zone
     * switch as formatTzDate.
     */
    private String formatDocDateTime() {
        // save the system default
        TimeZone tzdata = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(timezone));
        formattedDocDate = new SimpleDateFormat(getResources().getString(R.string.date_with_time_format), Locale.US).format(new Date());
        // reapply default timezone of system
        TimeZone.setDefault(tzdata);
        return formattedDocDate;
    }

    /**
     * Gives all six buttons the background for theme 0, 1 or 2; any other value, 3 included, gets
     * button_round_four.
     */
    private void onThemeChangeButtons(final int appTheme) {
        if (appTheme == 0) {
            saveButton.setBackgroundResource(R.drawable.button_round_one);
            submitButton.setBackgroundResource(R.drawable.button_round_one);
            prevButton.setBackgroundResource(R.drawable.button_round_one);
            nextButton.setBackgroundResource(R.drawable.button_round_one);
            prevRecallButton.setBackgroundResource(R.drawable.button_round_one);
            nextRecallButton.setBackgroundResource(R.drawable.button_round_one);
        } else if (appTheme == 1) {
            saveButton.setBackgroundResource(R.drawable.button_round_two);
            submitButton.setBackgroundResource(R.drawable.button_round_two);
            prevButton.setBackgroundResource(R.drawable.button_round_two);
            nextButton.setBackgroundResource(R.drawable.button_round_two);
            prevRecallButton.setBackgroundResource(R.drawable.button_round_two);
            nextRecallButton.setBackgroundResource(R.drawable.button_round_two);
        } else if (appTheme == 2) {
            saveButton.setBackgroundResource(R.drawable.button_round_three);
            submitButton.setBackgroundResource(R.drawable.button_round_three);
            prevButton.setBackgroundResource(R.drawable.button_round_three);
            nextButton.setBackgroundResource(R.drawable.button_round_three);
            prevRecallButton.setBackgroundResource(R.drawable.button_round_three);
            nextRecallButton.setBackgroundResource(R.drawable.button_round_three);
        } else {
            saveButton.setBackgroundResource(R.drawable.button_round_four);
            submitButton.setBackgroundResource(R.drawable.button_round_four);
            prevButton.setBackgroundResource(R.drawable.button_round_four);
            nextButton.setBackgroundResource(R.drawable.button_round_four);
            prevRecallButton.setBackgroundResource(R.drawable.button_round_four);
            nextRecallButton.setBackgroundResource(R.drawable.button_round_four);
        }
    }

    /**
     * Builds the submit request: new temp files as documents, then server files, then dates chosen
     * by the not-applicable flag and the task type, then remarks, IDs and the password fields. A
     * field left empty is sent as JSON null, not as an empty string.
     */
    private JSONArray buildUpdateJson() {
        submitJson = new JSONArray();
        JSONObject requestParams = new JSONObject();
        JSONArray requestArray = new JSONArray();
        JSONObject requestObject = new JSONObject();
        JSONArray finalArray = new JSONArray();
        int legalId = ObsanexHelper.getInstance().getLegalEntityId(getApplicationContext());
        if (legalId == 0) {
            legalId = ObsanexHelper.getInstance().getOnetimeEntityId(getApplicationContext());
        }
        String sessionToken = getSharedPreferences("userdetails", MODE_PRIVATE).getString("session", "");
        try {
            JSONArray tempFilesArray = getTempFilesArray();
            if (tempFilesArray.length() == 0) {
                requestParams.put(getResources().getString(R.string.documents), JSONObject.NULL);
            } else {
                requestParams.put(getResources().getString(R.string.documents), tempFilesArray);
            }

            // Files already on the server: kept and removed ones
            if (hasServerFiles) {
                // attachedAdapter.files holds the server files to remove. Their names go in
                // removed_documents and their sizes are summed, while the names still listed in
                // attachedAdapter.items go in uploaded_documents.
                if (attachedAdapter != null && attachedAdapter.files.length() > 0) {
                    int totalRemoved = 0;
                    JSONArray removedFileNames = new JSONArray();
                    for (int i = 0; i < attachedAdapter.files.length(); i++) {
                        JSONObject serverFile = attachedAdapter.files.getJSONObject(i);
                        // The sum is cast to int at each step; for example removing files of 1000
                        // and 2500 bytes sends 3500.
                        totalRemoved = (int) (totalRemoved + serverFile.getLong(getResources().getString(R.string.file_size)));
                        removedFileNames.put(serverFile.getString(getResources().getString(R.string.file_name)));
                    }
                    JSONArray keptFileNames = new JSONArray();
                    for (int i = 0; i < attachedAdapter.items.size(); i++) {
                        keptFileNames.put(attachedAdapter.items.get(i).getName());
                    }
                    requestParams.put(getResources().getString(R.string.uploaded_documents), keptFileNames);
                    requestParams.put(getResources().getString(R.string.removed_documents), removedFileNames);
                    requestParams.put(getResources().getString(R.string.file_size), totalRemoved);
                } else {
                    // No removals: the remaining server files are still sent as kept, with size 0.
                    JSONArray keptFileNames = new JSONArray();
                    for (int i = 0; i < attachedAdapter.items.size(); i++) {
                        keptFileNames.put(attachedAdapter.items.get(i).getName());
                    }
                    requestParams.put(getResources().getString(R.string.uploaded_documents), keptFileNames);
                    requestParams.put(getResources().getString(R.string.removed_documents), JSONObject.NULL);
                    requestParams.put(getResources().getString(R.string.file_size), 0);
                }
            } else {
                // No server files: neither list is sent and the size is 0.
                requestParams.put(getResources().getString(R.string.uploaded_documents), JSONObject.NULL);
                requestParams.put(getResources().getString(R.string.removed_documents), JSONObject.NULL);
                requestParams.put(getResources().getString(R.string.file_size), 0);
                // This response_remarks value is replaced further down, because JSONObject.put
                // overwrites an existing key.
                if (remarkText.getText().toString().equals("")) {
                    requestParams.put(getResources().getString(R.string.response_remarks), JSONObject.NULL);
                } else {
                    requestParams.put(getResources().getString(R.string.response_remarks), remarkText.getText().toString());
                }
            }

            if (notApplicable) {
                // A not-applicable submission keeps the task's own completion date if it has one;
                // validity, next due and document reference are sent as null.
                if (currentTask.getCompletionDate() != null && !currentTask.getCompletionDate().isEmpty()) {
                    requestParams.put(getResources().getString(R.string.compliance_completion_date), currentTask.getCompletionDate());
                } else {
                    requestParams.put(getResources().getString(R.string.compliance_completion_date), JSONObject.NULL);
                }
                requestParams.put(getResources().getString(R.string.validity_date), JSONObject.NULL);
                requestParams.put(getResources().getString(R.string.next_due_date), JSONObject.NULL);
                requestParams.put(getResources().getString(R.string.tz_date), tzDateValue);
                requestParams.put(getResources().getString(R.string.doc_ref_num), JSONObject.NULL);
            } else {
                // Normal submission: an empty completion date is sent as null.
                if (docDateText.getText().toString().equals("")) {
                    requestParams.put(getResources().getString(R.string.compliance_completion_date), JSONObject.NULL);
                } else if (!(compFreqText.getText().toString().equals(onOccurrenceType)) && !(compFreqText.getText().toString().equals(eventType))) {
                    // Frequencies other than on-occurrence and event send the date text alone.
                    requestParams.put(getResources().getString(R.string.compliance_completion_date), docDateText.getText().toString());
                } else {
                    // this is for onOccurrence and event type compliance
                    if (dateFormatMode == 2) {
                        // With duration type 2 the time is appended after a space, for example the
                        // date followed by 14:05.
                        requestParams.put(getResources().getString(R.string.compliance_completion_date), docDateText.getText().toString() + " "
                                + completionTimeText.getText().toString());
                    } else {
                        requestParams.put(getResources().getString(R.string.compliance_completion_date), docDateText.getText().toString());
                    }
                }
                // Validity, next due and document reference each go as null when the field is
                // empty.
                if (validityText.getText().toString().equals("")) {
                    requestParams.put(getResources().getString(R.string.validity_date), JSONObject.NULL);
                } else {
                    requestParams.put(getResources().getString(R.string.validity_date), validityText.getText().toString());
                }
                if (nextDueText.getText().toString().equals("")) {
                    requestParams.put(getResources().getString(R.string.next_due_date), JSONObject.NULL);
                } else {
                    requestParams.put(getResources().getString(R.string.next_due_date), nextDueText.getText().toString());
                }
                // tz_date is sent unchanged in both branches.
                requestParams.put(getResources().getString(R.string.tz_date), tzDateValue);
                if (docRefText.getText().toString().equals("")) {
                    requestParams.put(getResources().getString(R.string.doc_ref_num), JSONObject.NULL);
                } else {
                    requestParams.put(getResources().getString(R.string.doc_ref_num), docRefText.getText().toString());
                }
            }
            if (remarkText.getText().toString().equals("")) {
                requestParams.put(getResources().getString(R.string.response_remarks), JSONObject.NULL);
            } else {
                requestParams.put(getResources().getString(R.string.response_remarks), remarkText.getText().toString());
            }
            requestParams.put(getResources().getString(R.string.compliance_history_id), historyId);
            requestParams.put(getResources().getString(R.string.le_id), jsonHelper.encryptWithLegalEntityKey(legalId + ""));
            // The password fields are sent on every update; they are empty and false unless the
            // late-submission confirmation set them.
            requestParams.put("password", password);
            requestParams.put("pwd_validate", passwordValidated);
            // The flag is sent as the number 1 or 0.
            requestParams.put("is_not_applicable", notApplicable ? 1 : 0);

            requestArray.put(getResources().getString(R.string.update_compliance_details));
            requestArray.put(requestParams);

            requestObject.put(getResources().getString(R.string.label_session_token), sessionToken);
            requestObject.put(getResources().getString(R.string.object_request), requestArray);

            finalArray.put(sessionToken);
            finalArray.put(requestObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return finalArray;
    }

    /**
     * Builds the file-list request sent before saving or submitting: one selected_task_info entry
     * with domain, unit, start date, history ID and the name and size of each stored temp file.
     * Submit mode also adds the password fields and uses the submit command.
     */
    private JSONArray buildFileListJson() {
        DatabaseHelper database = DatabaseHelper.getInstance(this);
        JSONArray fileJsonArray = new JSONArray();
        JSONObject requestParams = new JSONObject();
        JSONArray requestArray = new JSONArray();
        JSONObject requestObject = new JSONObject();
        JSONArray finalArray = new JSONArray();
        JSONArray taskArray = new JSONArray();
        JSONObject taskInfo = new JSONObject();
        String sessionToken = getSharedPreferences("userdetails", MODE_PRIVATE).getString("session", "");
        int legalId = ObsanexHelper.getInstance().getLegalEntityId(getApplicationContext());
        if (legalId == 0) {
            legalId = ObsanexHelper.getInstance().getOnetimeEntityId(getApplicationContext());
        }
        try {
            // Get Temp File Json
            JSONArray tempFilesJsonArray = new JSONArray();
            // The stored temp list records the files that uploadTempFiles sent for this task; an
            // empty string means none.
            String tempFileResponse = ObsanexHelper.getInstance().getTempCompliance(database, this);
            if (!(tempFileResponse.equalsIgnoreCase(""))) {
                tempFilesJsonArray = new JSONArray(tempFileResponse);
            }
            for (int i = 0; i < tempFilesJsonArray.length(); i++) {
                JSONObject fileInfo = tempFilesJsonArray.getJSONObject(i);
                JSONObject fileEntry = new JSONObject();
                // Only name and size are copied; the stored entry's old name and content fields
                // are not sent.
                fileEntry.put(getResources().getString(R.string.file_name), fileInfo.getString(getResources().getString(R.string.file_name)));
                fileEntry.put(getResources().getString(R.string.file_size), fileInfo.getString(getResources().getString(R.string.file_size)));
                fileJsonArray.put(fileEntry);
            }
            requestParams.put(getResources().getString(R.string.le_id), jsonHelper.encryptWithLegalEntityKey(legalId + ""));
            // The country ID is looked up for the legal entity in the local database.
            requestParams.put(getResources().getString(R.string.c_id), database.legalEntityTable.getCountryIdByLegalEntity(database, legalId));
            taskInfo.put(getResources().getString(R.string.d_id), domainId);
            taskInfo.put(getResources().getString(R.string.u_id), unitId);
            // An empty start date is sent as null.
            if (startDateText.getText().toString().equals("")) {
                taskInfo.put(getResources().getString(R.string.response_start_date), JSONObject.NULL);
            } else {
                taskInfo.put(getResources().getString(R.string.response_start_date), startDateText.getText().toString());
            }
            taskInfo.put(getResources().getString(R.string.compliance_history_id), historyId);
            taskInfo.put(getResources().getString(R.string.file_info), fileJsonArray);

            taskArray.put(taskInfo);
            requestParams.put("selected_task_info", taskArray);
            requestParams.put("type", "");
            if (submitMode) {
                // this is for submit
                requestParams.put("password", password);
                requestParams.put("pwd_validate", passwordValidated);
                requestArray.put(getResources().getString(R.string.upload_compliance_task_file_to_submit_new));
            } else {
                // this is for interim
                requestArray.put(getResources().getString(R.string.upload_compliance_task_file_to_save));
            }
            requestArray.put(requestParams);

            requestObject.put(getResources().getString(R.string.label_session_token), sessionToken);
            requestObject.put(getResources().getString(R.string.object_request), requestArray);

            finalArray.put(sessionToken);
            finalArray.put(requestObject);
        } catch (JSONException | IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return finalArray;
    }

    /**
     * Dismisses only when showing, so calling it twice in a row does nothing the second time.
     */
    private void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Sends the file list held in jsonRequest, which dispatchSubmission's background step built.
     * The reply goes to handleUploadResponse, which continues to submitCompliance on success.
     */
    private void uploadSelectedFiles() {
        if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            submitting = false;
            try {
                progressDialog.setMessage(getResources().getString(R.string.uploading_files));
                progressDialog.setCancelable(false);
                // show is called directly here instead of through showProgress.
                progressDialog.show();
                String callerName = ObsanexHelper.getInstance().getFormUrl(this, 35);
                Log.d("uploadSelectedFiles", "file list request prepared");
                final String requestBody = jsonHelper.encryptWithEeKey(jsonRequest.toString());
                JsonRequest request = new JsonRequest(Request.Method.POST,
                        NativeUtility.getClientHost() + getString(R.string.client_files), makeUploadListener(),
                        makeErrorListener()) {
                    @Override
                    public byte[] getBody() {
                        try {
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
                        Map<String, String> headers = new HashMap<>();
                        headers.put(getResources().getString(R.string.user_agent), getResources().getString(R.string.obsanex_android));
                        headers.put(getResources().getString(R.string.caller_name), callerName);
                        return headers;
                    }
                };
                AppController.getInstance().addToRequestQueue(request);
            } catch (OutOfMemoryError e) {
                // Running out of memory while preparing the request shows a message and recreates
                // the screen.
                String message = getResources().getString(R.string.device_not_enough_memory);
                ToastUtil.show(this, message, Toast.LENGTH_LONG, 2);
                e.printStackTrace();
                hideProgress();
                recreate();
            }
        } else {
            hideProgress();
            ToastUtil.show(this, getString(R.string.no_internet), 3, 0);
        }
    }

    /**
     * Checks the password entered on the confirmation screen; handlePasswordResponse dispatches
     * the submission when the server accepts it.
     */
    private void validatePassword() {
        progressDialog.setMessage("Validating...");
        progressDialog.setCancelable(false);
        showProgress();
        submitting = false;
        jsonRequest = buildPasswordValidationJson();
        String callerName = ObsanexHelper.getInstance().getFormUrl(this, 35);
        final String requestBody = jsonHelper.encryptWithEeKey(jsonRequest.toString());
        JsonRequest request = new JsonRequest(Request.Method.POST, NativeUtility.getClientHost() + getString(R.string.compliance_details),
                makePasswordListener(), makeErrorListener()) {
            @Override
            public byte[] getBody() {
                try {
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
                Map<String, String> headers = new HashMap<>();
                headers.put(getResources().getString(R.string.user_agent), getResources().getString(R.string.obsanex_android));
                headers.put(getResources().getString(R.string.caller_name), callerName);
                return headers;
            }
        };

        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Passes the URL and a file name taken from its last path segment and decoded; for example a
     * segment my%20file.pdf gives the name my file.pdf. When offline, only a toast is shown.
     */
    private void downloadFile(String url) {
        String[] params = {url, Uri.decode(url.substring(url.lastIndexOf("/") + 1))};
        if (NetworkUtil.isNetworkAvailable(this)) {
            // DownloadTask receives the URL first, then the file name.
            new DownloadTask(this).execute(params);
        } else {
            ToastUtil.show(this, getString(R.string.no_internet), Toast.LENGTH_SHORT, 3);
        }
    }

    /**
     * Finds every view, sets input filters, creates the progress dialog and applies the theme.
     * onCreate calls it before showComplianceAt, which needs these views and the dialog.
     */
    private void bindViews() {
        docUploadText = findViewById(R.id.docUpload);
        downloadText = findViewById(R.id.download_text);
        imageUploadText = findViewById(R.id.imageUpload);
        startDateText = findViewById(R.id.startDateValue);
        dueDateText = findViewById(R.id.dueDateValue);
        domainText = findViewById(R.id.domainValue);
        unitNameText = findViewById(R.id.unitname);
        taskText = findViewById(R.id.taskValue);
        compFreqText = findViewById(R.id.compFreqValue);
        nextDueText = findViewById(R.id.nextDueDate);
        validityText = findViewById(R.id.validityDate);
        nextDueLabel = findViewById(R.id.nextDueLabel);
        nextDueStar = findViewById(R.id.nextDueDateStar);
        remarkText = findViewById(R.id.remark);
        recyclerView = findViewById(R.id.recyclerview);
        docRefText = findViewById(R.id.doc_ref_num);
        // Remarks are limited to 500 characters and the document reference to 50. Both also pass
        // ObsanexHelper.nonPrintableFilter.
        remarkText.setFilters(new InputFilter[]{ObsanexHelper.nonPrintableFilter, new InputFilter.LengthFilter(500)});
        // Watches the remarks for tag-like input after each change.
        remarkText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Not required
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Not required
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Markup-like input is rejected
                if (s.length() > 0) {
                    String userInput = s.toString();
                    // Matches a < followed by one or more characters other than > and then a >;
                    // for example a <b> c clears the whole field, while a < b stays because
                    // nothing closes it.
                    Pattern pattern = Pattern.compile("<([^>]+)>");
                    if (pattern.matcher(userInput).find()) {
                        // Clearing triggers afterTextChanged again with empty text, which the
                        // length check ignores.
                        s.clear();
                        ToastUtil.show(ComplianceHistory.this, "Please check input, it having some invalid characters", Toast.LENGTH_SHORT, 3);
                    }
                }
            }
        });
        docRefText.setFilters(new InputFilter[]{ObsanexHelper.nonPrintableFilter, new InputFilter.LengthFilter(50)});
        validityLabel = findViewById(R.id.validityLabel);
        docDateText = findViewById(R.id.docDate);
        submitButton = findViewById(R.id.submit);
        saveButton = findViewById(R.id.save);
        prevButton = findViewById(R.id.prev);
        nextButton = findViewById(R.id.next);
        prevRecallButton = findViewById(R.id.prev_recall);
        nextRecallButton = findViewById(R.id.next_recall);
        downloadRow = findViewById(R.id.downloadRow);
        statusText = findViewById(R.id.statusValue);
        remarksText = findViewById(R.id.remarksValue);
        assignedOnText = findViewById(R.id.assignedOnValue);
        completionTimeText = findViewById(R.id.docTime);
        remarksRow = findViewById(R.id.remarksRow);
        onOccurRemarksRow = findViewById(R.id.OnOccur_remarksRow);
        recallRemarksRow = findViewById(R.id.recall_remarksRow);
        recallRemarksText = findViewById(R.id.recall_remarksValue);
        approverRemarksLayout = findViewById(R.id.approver_remarks_layout);
        assigneeRemarksLayout = findViewById(R.id.assignee_remarks_layout);
        recallNavigationButtons = findViewById(R.id.recall_navigation_buttons);
        onOccurRemarksText = findViewById(R.id.OnOccur_remarksValue);
        attachedListView = findViewById(R.id.attachedList);
        attachmentLabelRow = findViewById(R.id.attachmentRow);
        attachmentBox = findViewById(R.id.attachmentBox);
        documentSizeText = findViewById(R.id.document_size);
        systemRemarksIcon = findViewById(R.id.systemRemarks);
        addressIcon = findViewById(R.id.imageunitAddress);
        descriptionIcon = findViewById(R.id.imagecomplianceDescription);
        eventDetailsIcon = findViewById(R.id.imageEventDetails);
        remarksHistoryIcon = findViewById(R.id.image_remarks_history);
        interimDetailsIcon = findViewById(R.id.img_interim_details);
        docUploadDateText = findViewById(R.id.doc_upload_date);
        notApplicableBox = findViewById(R.id.cb_not_applicable);
        remarksStar = findViewById(R.id.remarksStar);
        // Shared tooltip helper; onUploadAction shows it on the document upload text after opening
        // the file picker.
        tooltipHelper = TooltipHelper.getInstance(this);
        // initiate progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");
        // set action bar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("Compliance Details");
        setTitle("Compliance Details");
        // The back arrow resets the byte total and goes through onBackPressed.
        toolbar.setNavigationOnClickListener(this::onBackClick);
        // Checking applies the not-applicable state; unchecking restores the editable fields.
        notApplicableBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (notApplicableBox.isChecked()) {
                    applyNotApplicable();
                } else {
                    enableEditing();
                }
            }
        });
        applyToolbarTheme();
    }

    private void handleSessionError(VolleyError error) {
        NetworkResponse networkResponse = error.networkResponse;
        // Only when networkResponse is present and its statusCode is 401 is the session treated as expired:
        // pending requests are cancelled, the user is logged out and the screen closes. Every
        // other error gets the generic failure toast.
        if (networkResponse == null || networkResponse.statusCode != 401) {
            ToastUtil.show(this, getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
        } else {
            // Logout user
            AppController.getInstance().cancelPendingRequests();
            ObsanexHelper.logout(this);
            ToastUtil.show(this, getString(R.string.session_expired), Toast.LENGTH_SHORT, 3);
            finish();
        }
    }

    /**
     * Handles the reply to the temp-file removal that requestDisplayFile sends.
     */
    private void handleRemoveFileResponse(JsonRequest.ApiResponse response) {
        hideProgress();
        String body = response.body;
        try {
            // The reply is decoded by jsonHelper.decrypt into a JSON array whose first element is
            // the status.
            String removeFileResponse = new JSONArray(jsonHelper.decrypt(body)).getString(0);
            if (removeFileResponse.equals("FileRemovedSuccess")) {
                // removeFileFromList returns its second argument, so the call with true removes
                // the name from the uploaded list and then lets the call with false remove it from
                // the pending list too. Nothing is removed when the stored temp list is empty.
                if (!ObsanexHelper.getInstance().getTempCompliance(database, this).equalsIgnoreCase("")
                        && removeFileFromList(currentFileName, true)) {
                    removeFileFromList(currentFileName, false);
                }
            } else if (removeFileResponse.equals("InvalidSessionToken")) {
                ToastUtil.show(this, getString(R.string.session_expired), Toast.LENGTH_LONG, 3);
                ObsanexHelper.logout(this);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the interim history reply into InterimRecord objects and opens InterimActivity with
     * them and with the start date, domain, country, unit and legal entity IDs; an empty list only
     * shows a no-data toast.
     */
    private void handleInterimResponse(JsonRequest.ApiResponse response) {
        hideProgress();
        String body = response.body;
        try {
            // Element 0 is the status and element 1 the list of interim entries.
            JSONArray decryptedJsonArray = new JSONArray(jsonHelper.decrypt(body));
            String statusCode = decryptedJsonArray.getString(0);
            if (statusCode.equalsIgnoreCase(getResources().getString(R.string.response_interim_history_success))) {
                JSONArray interimResultsArray = decryptedJsonArray.getJSONArray(1);
                if (interimResultsArray.length() > 0) {
                    DatabaseHelper database = DatabaseHelper.getInstance(this);
                    int legalId = ObsanexHelper.getInstance().getLegalEntityId(getApplicationContext());
                    if (legalId == 0) {
                        legalId = ObsanexHelper.getInstance().getOnetimeEntityId(getApplicationContext());
                    }
                    ArrayList<InterimRecord> comHistories = new ArrayList<>();
                    for (int i = 0; i < interimResultsArray.length(); i++) {
                        JSONObject entryObj = interimResultsArray.getJSONObject(i);
                        String documents = entryObj.getString("documents");
                        // A JSON null read with getString arrives as the text null, so it is
                        // replaced with an empty string.
                        if (documents.equalsIgnoreCase("null")) {
                            documents = "";
                        }
                        comHistories.add(new InterimRecord(documents, entryObj.getString("remarks"),
                                entryObj.getString("activity_on"), entryObj.getInt("document_size")));
                    }
                    Intent detailsIntent = new Intent(this, InterimActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("comp_histories", comHistories);
                    bundle.putString(getResources().getString(R.string.response_start_date), startDateText.getText().toString());
                    bundle.putInt(getResources().getString(R.string.d_id), domainId);
                    bundle.putInt(getResources().getString(R.string.c_id), database.legalEntityTable.getCountryIdByLegalEntity(database, legalId));
                    bundle.putInt(getResources().getString(R.string.u_id), unitId);
                    bundle.putInt(getResources().getString(R.string.le_id), legalId);
                    bundle.putBoolean("is_approval", false);
                    detailsIntent.putExtras(bundle);
                    startActivity(detailsIntent);
                } else {
                    ToastUtil.show(this, getString(R.string.no_data_available), Toast.LENGTH_LONG, 3);
                }
            } else if (statusCode.equals(getResources().getString(R.string.invalid_session))) {
                ToastUtil.show(this, getString(R.string.session_expired), Toast.LENGTH_LONG, 3);
                ObsanexHelper.logout(this);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Completes a submission that had server files: after removeFiles succeeds, the local temp
     * lists and the task row are cleared and the screen closes with the status result.
     */
    private void handleRemoveFileSuccess(JsonRequest.ApiResponse response) {
        hideProgress();
        String body = response.body;
        try {
            String removeFileResponse = new JSONArray(jsonHelper.decrypt(body)).getString(0);
            if (removeFileResponse.equals(getResources().getString(R.string.file_removed_success))) {
                // reset temp files and remove the submitted task locally
                DatabaseHelper database = DatabaseHelper.getInstance(getApplicationContext());
                // Both stored temp lists are emptied and the submitted task's history row is
                // deleted, so it no longer appears in the cached list.
                ObsanexHelper.getInstance().replaceTempCompliance(database, this, "");
                ObsanexHelper.getInstance().replaceTempContentCompliance(database, this, "");
                database.complianceHistoryTable.deleteComplianceDetailsHistory(database, historyId);
                ToastUtil.show(getApplicationContext(), getResources().getString(R.string.submitted_success), Toast.LENGTH_SHORT, 1);
                totalFileBytes = 0;
                // The static lists are cleared here because the screen closes without going
                // through resetForm.
                selectedImageUris.clear();
                selectedDocumentUris.clear();
                fileNames.clear();
                filePaths.clear();
                tempFileNames.clear();
                fileSizes.clear();

                Intent returnIntent = new Intent();
                returnIntent.putExtra("com_status", comStatus);
                returnIntent.putExtra("ageing", ageing);
                // Same result code and extras as the other closing paths, so the caller receives
                // this task's status and ageing.
                setResult(3, returnIntent);
            } else {
                // Any other reply leaves the screen open; an invalid session logs out and then
                // falls through to finish.
                if (!removeFileResponse.equals(getResources().getString(R.string.invalid_session))) {
                    return;
                }
                ToastUtil.show(this, getString(R.string.session_expired), Toast.LENGTH_LONG, 3);
                ObsanexHelper.logout(this);
            }
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes the save or submit reply. Because the routing is in the finally block, a reply that
     * fails to decode is still handled, with jsonResponse left as it was initialised.
     */
    private void handleComplianceSubmitResponse(JsonRequest.ApiResponse apiResponse) {
        hideProgress();
        String response = apiResponse.body;
        String jsonResponse = "";
        try {
            jsonResponse = new JSONArray(jsonHelper.decrypt(response)).getString(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (jsonResponse.equals(getResources().getString(R.string.compliance_submited_success))) {
                // Tasks with server files first remove them through removeFiles, whose handler
                // closes the screen; other tasks are cleaned up here and the neighbouring task is
                // shown.
                if (hasServerFiles) {
                    removeFiles();
                } else {
                    try {
                        DatabaseHelper database = DatabaseHelper.getInstance(getApplicationContext());
                        ObsanexHelper.getInstance().replaceTempCompliance(database, this, "");
                        ObsanexHelper.getInstance().replaceTempContentCompliance(database, this, "");
                        // remove the submitted task locally
                        database.complianceHistoryTable.deleteComplianceDetailsHistory(database, historyId);
                        ToastUtil.show(getApplicationContext(), getResources().getString(R.string.submitted_success), Toast.LENGTH_SHORT, 1);
                        clearAttachments();

                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("com_status", comStatus);
                        returnIntent.putExtra("ageing", ageing);
                        setResult(3, returnIntent);
                    } catch (Exception e) {
                        // the list is refreshed below anyway
                    } finally {
                        // The submitted task has been deleted locally, so the list reloaded by
                        // showComplianceAt is one shorter. Stepping back one (once) keeps the user
                        // near the same place. From index 0 this gives -1, which showComplianceAt
                        // clamps to 0.
                        showComplianceAt(currentIndex - 1);
                    }
                }
            } else if (jsonResponse.equals(getResources().getString(R.string.save_interim_success))) {
                // handle success for interim save
                remarkText.setText("");
                // Interim save: the picked files are now on the server, so the local selection is
                // emptied and the grid is rebound to the cleared filePaths.
                clearAttachments();
                historyAdapter = new ComplianceHistoryAdapter(this, filePaths);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(historyAdapter);
                attachedFiles = new ArrayList<>();

                // The submit state is changed and the task row written back locally before the
                // attachment list is rebuilt from the task's stored files.
                currentTask.setSubmitState(1);
                database.complianceDetailTable.insertComplianceDetails(database, currentTask);
                showAttachedFiles(currentTask.getFiles(), new JSONArray());
                attachedAdapter = new FileListAdapter(this, attachedFiles, currentTask);
                attachedAdapter.notifyDataSetChanged();
                attachedListView.setAdapter(attachedAdapter);
                // The interim details icon becomes visible so the saved history can be opened from
                // here.
                interimDetailsIcon.setVisibility(View.VISIBLE);
                uploadedFilesJson = new JSONArray();
                // Both stored temp lists are emptied once the save has taken them.
                ObsanexHelper.getInstance().replaceTempCompliance(database, this, "");
                ObsanexHelper.getInstance().replaceTempContentCompliance(database, this, "");
                ToastUtil.show(getApplicationContext(), getResources().getString(R.string.save_task_success), Toast.LENGTH_SHORT, 1);
            } else if (jsonResponse.equals(getResources().getString(R.string.response_not_enough_disk_space))) {
                String message = getResources().getString(R.string.message_not_enough_disk_space);
                ToastUtil.show(this, message, Toast.LENGTH_LONG, 3);
            } else if (jsonResponse.equals(getResources().getString(R.string.response_invalid_password))) {
                String message = getResources().getString(R.string.message_invalid_password);
                ToastUtil.show(this, message, Toast.LENGTH_LONG, 3);
            } else if (jsonResponse.equals(getResources().getString(R.string.file_server_failed))) {
                String message = getResources().getString(R.string.file_server_failed_msg);
                ToastUtil.show(this, message, Toast.LENGTH_LONG, 3);
            } else if (jsonResponse.equals(getResources().getString(R.string.invalid_session))) {
                ToastUtil.show(this, getString(R.string.session_expired), Toast.LENGTH_LONG, 3);
                ObsanexHelper.logout(this);
                finish();
            } else {
                // Any reply not matched above shows the generic submission failure toast.
                ToastUtil.show(this, getResources().getString(R.string.submission_failed), Toast.LENGTH_LONG, 3);
            }
        }
    }

    /**
     * Rebuilds the thumbnail grid from picked images followed by documents, with names and sizes
     * from FileUtil; null lists are skipped.
     */
    private void updateAttachments(ArrayList<Uri> imageUris, ArrayList<Uri> documentUris) {
        filePaths = new ArrayList<>();
        fileNames = new ArrayList<>();
        fileSizes = new ArrayList<>();
        if (imageUris != null) {
            filePaths.addAll(imageUris);
        }
        if (documentUris != null) {
            filePaths.addAll(documentUris);
        }
        totalAttachedBytes = 0;
        for (int i = 0; i < filePaths.size(); i++) {
            FileUtil.FileInfo fileInfo = FileUtil.getFileInfo(getApplicationContext(), filePaths.get(i));
            fileNames.add(fileInfo.name);
            fileSizes.add(fileInfo.size);
            // totalFileBytes keeps adding across calls, while totalAttachedBytes restarts at 0
            // above.
            totalFileBytes = (int) (totalFileBytes + fileInfo.size);
            totalAttachedBytes += fileInfo.size;
        }
        historyAdapter = new ComplianceHistoryAdapter(this, filePaths);
        // The grid has three columns.
        layoutManager = new GridLayoutManager(getApplicationContext(), 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(historyAdapter);
        historyAdapter.notifyDataSetChanged();
    }

    /**
     * On success a non-empty file_info list is shown as temp attachments, and an empty one empties
     * both stored lists so they match the server.
     */
    private void handleTempFilesResponse(JsonRequest.ApiResponse response) {
        hideProgress();
        String body = response.body;
        Log.d("response ", "" + body);
        try {
            Log.d("response ", "" + jsonHelper.decrypt(body));
            JSONArray jsonArray = new JSONArray(jsonHelper.decrypt(body));
            String jsonResponseStr = jsonArray.getString(0);
            if (jsonResponseStr.equalsIgnoreCase(getResources().getString(R.string.response_temp_files_success))) {
                // The second element of the reply carries file_info.
                JSONArray fileInfoArray = jsonArray.getJSONObject(1).getJSONArray("file_info");
                if (fileInfoArray.length() > 0) {
                    showAttachedFiles("", fileInfoArray);
                } else {
                    ObsanexHelper.getInstance().replaceTempCompliance(database, this, "");
                    ObsanexHelper.getInstance().replaceTempContentCompliance(database, this, "");
                }
            } else if (jsonResponseStr.equals(getResources().getString(R.string.invalid_session))) {
                ToastUtil.show(this, getString(R.string.session_expired), Toast.LENGTH_LONG, 3);
                ObsanexHelper.logout(this);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the dialog at once and handles the error one second later on the current thread's
     * looper.
     */
    private void handleVolleyError(VolleyError error) {
        hideProgress();
        new Handler().postDelayed(() -> handleSessionError(error), 1000L);
    }

    /**
     * Handles the multipart upload reply, whose body is plain text compared without regard to
     * case, not a decoded JSON array.
     */
    private void handleUploadResult(NetworkResponse response) {
        // new String(byte[]) decodes with the platform charset.
        String responseString = new String(response.data);
        hideProgress();
        hideProgress();
        // On success the files recorded in uploadedFilesJson during the upload are appended to the
        // stored temp list, or become the whole list when nothing is stored; for example two
        // stored entries plus one upload leave three.
        if (responseString.equalsIgnoreCase("success")) {
            ToastUtil.show(getApplicationContext(), responseString, Toast.LENGTH_SHORT, 4);
            try {
                JSONArray tempFilesJsonArray = new JSONArray();
                JSONArray tempDeletedFilesJsonArray = new JSONArray();
                String tempFileResponse1 = ObsanexHelper.getInstance().getTempCompliance(database, this);
                if (!(tempFileResponse1.equalsIgnoreCase(""))) {
                    tempFilesJsonArray = new JSONArray(tempFileResponse1);
                }
                // Add the uploaded files to the stored list
                if (tempFilesJsonArray.length() > 0) {
                    for (int i = 0; i < uploadedFilesJson.length(); i++) {
                        tempFilesJsonArray.put(uploadedFilesJson.getJSONObject(i));
                    }
                    ObsanexHelper.getInstance().replaceTempCompliance(database, this, tempFilesJsonArray.toString());
                } else {
                    ObsanexHelper.getInstance().replaceTempCompliance(database, this, uploadedFilesJson.toString());
                }
                // tempDeletedFilesJsonArray is created empty just above, so this stores
                // pendingUploads through replaceTempContentCompliance.
                if (tempDeletedFilesJsonArray.length() > 0) {
                    for (int i = 0; i < pendingUploads.length(); i++) {
                        tempDeletedFilesJsonArray.put(pendingUploads.getJSONObject(i));
                    }
                    ObsanexHelper.getInstance().replaceTempContentCompliance(database, this, tempDeletedFilesJsonArray.toString());
                } else {
                    ObsanexHelper.getInstance().replaceTempContentCompliance(database, this, pendingUploads.toString());
                }
                // Both working arrays are emptied so the next upload starts from nothing.
                uploadedFilesJson = new JSONArray();
                pendingUploads = new JSONArray();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (responseString.equalsIgnoreCase("invalid request")) {
            // The text invalid request only shows the upload-failed toast; nothing is stored.
            ToastUtil.show(getApplicationContext(), getResources().getString(R.string.message_file_upload_failed), Toast.LENGTH_SHORT, 1);
        } else if (responseString.equalsIgnoreCase(getResources().getString(R.string.message_unsupported_file))) {
            // An unsupported file drops this upload's records and the picked URIs, then reloads
            // the current task, which resets the form.
            Log.d("UnSupported", "UnSupported file");
            pendingUploads = new JSONArray();
            tempNames.clear();
            uploadedNames.clear();
            uploadedSizes.clear();
            uploadedFilesJson = new JSONArray();
            selectedImageUris.clear();
            selectedDocumentUris.clear();
            showComplianceAt(currentIndex);
            String message = getResources().getString(R.string.message_unsupported_file);
            ToastUtil.show(this, message, Toast.LENGTH_LONG, 3);
        } else if (responseString.equalsIgnoreCase(getResources().getString(R.string.file_upload_failed))) {
            ToastUtil.show(getApplicationContext(), getResources().getString(R.string.message_file_upload_failed), Toast.LENGTH_SHORT, 1);
        } else if (responseString.equalsIgnoreCase(getResources().getString(R.string.file_missed_list))) {
            ToastUtil.show(getApplicationContext(), getResources().getString(R.string.file_missed_message), Toast.LENGTH_SHORT, 3);
        } else if (responseString.equalsIgnoreCase(getResources().getString(R.string.invalid_session))) {
            ToastUtil.show(this, getString(R.string.session_expired), Toast.LENGTH_LONG, 3);
            ObsanexHelper.logout(this);
            finish();
        } else {
            ToastUtil.show(this, getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
        }
    }

    // Splits the task time zone date into day, month, year, hour and minute
    private void parseDocDate(String docDate) {
        if (docDate != null) {
            // Expects day-month-year and a time separated by a space, with the month as an
            // abbreviation and the time as hour:minute; input without a time part throws
            // ArrayIndexOutOfBoundsException.
            String[] datetimeParts = docDate.split(" ");
            String[] dateParts = datetimeParts[0].split("-");
            String[] timeParts = datetimeParts[1].split(":");

            docDay = Integer.valueOf(dateParts[0]);
            // monthAbbrToNumber supplies the month; callers subtract one before using it with
            // Calendar.
            docMonth = Integer.valueOf(ObsanexHelper.getInstance().monthAbbrToNumber(dateParts[1]));
            docYear = Integer.valueOf(dateParts[2]);
            docHour = Integer.valueOf(timeParts[0]);
            docMinute = Integer.valueOf(timeParts[1]);
        }
    }

    /**
     * Handles the file-list reply: success moves on to submitCompliance, and an unsupported file
     * clears the upload records and reloads the task. As in handleComplianceSubmitResponse, the
     * routing in finally runs even when decoding fails.
     */
    private void handleUploadResponse(JsonRequest.ApiResponse apiResponse) {
        String response = apiResponse.body;
        String jsonResponseStr = "";
        try {
            hideProgress();
            jsonResponseStr = new JSONArray(jsonHelper.decrypt(response)).getString(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (jsonResponseStr.equals(getResources().getString(R.string.file_upload_success))) {
                // do the rest of the task submit flow
                submitCompliance();
            } else if (jsonResponseStr.equals(getResources().getString(R.string.response_invalid_password))) {
                String message = getResources().getString(R.string.message_invalid_password);
                ToastUtil.show(this, message, Toast.LENGTH_LONG, 3);
            } else if (jsonResponseStr.equals(getResources().getString(R.string.response_unsupported_file))) {
                pendingUploads = new JSONArray();
                tempNames.clear();
                uploadedNames.clear();
                uploadedSizes.clear();
                uploadedFilesJson = new JSONArray();
                selectedImageUris.clear();
                selectedDocumentUris.clear();
                showComplianceAt(currentIndex);
                String message = getResources().getString(R.string.message_unsupported_file);
                ToastUtil.show(this, message, Toast.LENGTH_LONG, 3);
            } else if (jsonResponseStr.equals(getResources().getString(R.string.file_upload_failed))) {
                ToastUtil.show(getApplicationContext(), getResources().getString(R.string.message_file_upload_failed), Toast.LENGTH_SHORT, 1);
            } else if (jsonResponseStr.equals(getResources().getString(R.string.file_missed_list))) {
                ToastUtil.show(getApplicationContext(), getResources().getString(R.string.file_missed_message), Toast.LENGTH_SHORT, 3);
            } else if (jsonResponseStr.equals(getResources().getString(R.string.invalid_session))) {
                ToastUtil.show(this, getString(R.string.session_expired), Toast.LENGTH_LONG, 3);
                ObsanexHelper.logout(this);
                finish();
            }
        }
    }

    /**
     * Each make...Listener below wraps one handler as a Volley listener for the request that uses
     * it.
     */
    @SuppressLint("LongLogTag")
    private Response.Listener<JsonRequest.ApiResponse> makeRemoveListener() {
        return this::handleRemoveFileResponse;
    }

    /**
     * A valid password leads straight to dispatchSubmission; password and passwordValidated stay
     * set, so the file list and update requests carry them.
     */
    private void handlePasswordResponse(JsonRequest.ApiResponse response) {
        hideProgress();
        String body = response.body;
        try {
            String handleResult = new JSONArray(jsonHelper.decrypt(body)).getString(0);
            if (handleResult.equalsIgnoreCase(getResources().getString(R.string.response_valid_password))) {
                dispatchSubmission();
            } else if (handleResult.equals(getResources().getString(R.string.response_invalid_password))) {
                ToastUtil.show(this, getResources().getString(R.string.message_invalid_password), Toast.LENGTH_LONG, 3);
            } else if (handleResult.equals(getResources().getString(R.string.invalid_session))) {
                ToastUtil.show(this, getString(R.string.session_expired), Toast.LENGTH_LONG, 3);
                ObsanexHelper.logout(this);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Response.ErrorListener makeErrorListener() {
        return this::handleVolleyError;
    }

    /**
     * Sets the flags so onUploadAction opens the document picker.
     */
    private void onDocUploadClick(View view) {
        AnalyticsTracker.getInstance().trackClick(view);
        uploadRequested = true;
        downloadRequested = false;
        onUploadAction();
    }

    @SuppressLint("LongLogTag")
    private Response.Listener<JsonRequest.ApiResponse> makeInterimListener() {
        return this::handleInterimResponse;
    }

    /**
     * Sets the flags so onUploadAction downloads downloadUrl, and sets the dialog message for the
     * download.
     */
    private void onDownloadClick(View view) {
        progressDialog.setMessage(getString(R.string.downloading));
        downloadRequested = true;
        uploadRequested = false;
        onUploadAction();
    }

    @SuppressLint("LongLogTag")
    private Response.Listener<JsonRequest.ApiResponse> makeRemoveFilesListener() {
        return this::handleRemoveFileSuccess;
    }

    /**
     * Moves forward only when another task follows; for example with 5 tasks at index 4 nothing
     * happens.
     */
    private void onNextClick(View view) {
        Log.d("Next", "Next clicked");
        if (currentFileCount > 0) {
            if (currentIndex < currentFileCount - 1) {
                showComplianceAt(currentIndex + 1);
            }
        }
    }

    @SuppressLint("LongLogTag")
    private Response.Listener<JsonRequest.ApiResponse> makeSubmitListener() {
        return this::handleComplianceSubmitResponse;
    }

    /**
     * The recall buttons move through the list in the same way as prev and next.
     */
    private void onPrevRecallClick(View view) {
        Log.d("Prev", "Prev clicked");
        if (currentFileCount > 0) {
            if (currentIndex > 0) {
                showComplianceAt(currentIndex - 1);
            }
        }
    }

    @SuppressLint("LongLogTag")
    private Response.Listener<JsonRequest.ApiResponse> makeTempListener() {
        return this::handleTempFilesResponse;
    }

    private void onNextRecallClick(View view) {
        Log.d("Next", "Next clicked");
        if (currentFileCount > 0) {
            if (currentIndex < currentFileCount - 1) {
                showComplianceAt(currentIndex + 1);
            }
        }
    }

    @SuppressLint("LongLogTag")
    private Response.Listener<NetworkResponse> makeUploadResultListener() {
        return this::handleUploadResult;
    }

    /**
     * With both flags false, onUploadAction opens the image picker.
     */
    private void onImageUploadClick(View view) {
        AnalyticsTracker.getInstance().trackClick(view);
        uploadRequested = false;
        downloadRequested = false;
        onUploadAction();
    }

    @SuppressLint("LongLogTag")
    private Response.Listener<JsonRequest.ApiResponse> makeUploadListener() {
        return this::handleUploadResponse;
    }

    /**
     * Code 3 is the completion date; onDateSet uses 1 for validity and 2 for next due.
     */
    private void onDocDateClick(View view) {
        showDatePicker(3);
    }

    @SuppressLint("LongLogTag")
    private Response.Listener<JsonRequest.ApiResponse> makePasswordListener() {
        return this::handlePasswordResponse;
    }

    private void onValidityClick(View view) {
        showDatePicker(1);
    }

    /**
     * Empties every picked-file list, static and instance, and both upload arrays, then resets the
     * size label to the task's stored size.
     */
    private void clearAttachments() {
        totalFileBytes = 0;
        selectedImageUris.clear();
        selectedDocumentUris.clear();
        fileNames.clear();
        filePaths.clear();
        tempFileNames.clear();
        fileSizes.clear();
        tempFileUris.clear();
        uploadedNames.clear();
        tempNames.clear();
        uploadedSizes.clear();
        attachedFiles.clear();
        uploadedFilesJson = new JSONArray();
        pendingUploads = new JSONArray();
        refreshSizeLabel();
    }

    private void onNextDueClick(View view) {
        showDatePicker(2);
    }

    /**
     * Undoes applyNotApplicable: the inputs are re-enabled, save reappears and the next due date
     * is restored from the task.
     */
    private void enableEditing() {
        notApplicable = false;
        docDateText.setEnabled(true);
        docRefText.setEnabled(true);
        docRefText.setFocusable(true);
        docRefText.setFocusableInTouchMode(true);
        validityText.setEnabled(true);
        nextDueText.setEnabled(true);
        completionTimeText.setEnabled(true);
        saveButton.setVisibility(View.VISIBLE);
        if (!(currentTask.getNextDueDate().equals(null))) {
            nextDueText.setText(currentTask.getNextDueDate());
            // dueDate is taken from the task only when the recall type is 0 and a date exists.
            if (recallType == 0 && (!currentTask.getNextDueDate().equalsIgnoreCase(""))) {
                dueDate = parseDate(currentTask.getNextDueDate());
            }
        } else {
            nextDueText.setText(currentTask.getNextDueDate());
        }
        // A positive recall-days value keeps next due locked, as in showComplianceAt.
        if (currentTask.getDueRecallDays() > 0) {
            nextDueText.setEnabled(false);
            dueRecallDays = currentTask.getDueRecallDays();
        }
        remarksStar.setVisibility(View.GONE);
    }

    private void onTimeClick(View view) {
        AnalyticsTracker.getInstance().trackClick(view);
        showTimePicker();
    }

    /**
     * Finds the stored temp name for a shown file and asks the server to remove that temp file;
     * handleRemoveFileResponse updates the local lists.
     */
    private void requestDisplayFile(String fileName, long fileSize) {
        try {
            // An empty stored list cannot be parsed as a JSON array, so currentFileName keeps its
            // earlier value.
            JSONArray namesArray = new JSONArray(ObsanexHelper.getInstance().getTempCompliance(database, this));
            for (int i = 0; i < namesArray.length(); i++) {
                String tempName = namesArray.getJSONObject(i).getString("file_name");
                int tempIndex = tempName.lastIndexOf('-');
                int fileIndex = fileName.lastIndexOf('.');
                // Names are matched by stem, and a later match replaces an earlier one. For
                // example stored report-48213.pdf cut at its last hyphen gives report, and
                // report.pdf cut at its last dot also gives report, so they match.
                if (tempName.substring(0, tempIndex).contains(fileName.substring(0, fileIndex))) {
                    currentFileName = tempName;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        showProgress();
        DatabaseHelper database = DatabaseHelper.getInstance(this);
        RequestFactory factory = RequestFactory.getInstance();
        int legalId = ObsanexHelper.getInstance().getLegalEntityId(this);
        if (legalId == 0) {
            legalId = ObsanexHelper.getInstance().getOnetimeEntityId(this);
        }
        // RequestFactory builds the removal request from the task's domain, unit, start date and
        // history ID plus the matched name and size.
        JSONArray jsonRequestHolder = factory.buildRemoveTempFileRequest(this, legalId,
                database.legalEntityTable.getCountryIdByLegalEntity(database, legalId), currentTask.getDomainId(),
                currentTask.getUnitId(), currentTask.getStartDate(), currentFileName, fileSize, currentTask.getHistoryId(), jsonHelper);
        String callerName = ObsanexHelper.getInstance().getFormUrl(this, 35);
        final String requestBody = jsonHelper.encryptWithEeKey(jsonRequestHolder.toString());
        Log.d("dispfile", "" + jsonRequestHolder.toString());
        JsonRequest request = new JsonRequest(Request.Method.POST, NativeUtility.getClientHost() + getString(R.string.client_files),
                makeRemoveListener(), makeErrorListener()) {
            @Override
            public byte[] getBody() {
                try {
                    // A null body sends no content.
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
                headers.put(getResources().getString(R.string.user_agent), getResources().getString(R.string.obsanex_android));
                headers.put(getResources().getString(R.string.caller_name), callerName);
                return headers;
            }
        };

        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Submit runs the full validation before anything is sent.
     */
    private void onSubmitClick(View view) {
        submitMode = true;
        validateAndSubmit();
    }

    /**
     * Save needs at least one stored temp file or some remarks, as judged by
     * ObsanexHelper.isEmptyString; otherwise only a toast is shown.
     */
    private void onSaveClick(DatabaseHelper database, View view) {
        submitMode = false;
        JSONArray files = new JSONArray();
        if (!ObsanexHelper.getInstance().getTempCompliance(database, this).equalsIgnoreCase("")) {
            try {
                files = new JSONArray(ObsanexHelper.getInstance().getTempCompliance(database, this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (files.length() == 0 && ObsanexHelper.isEmptyString(remarkText.getText().toString())) {
            ToastUtil.show(this, getString(R.string.save_task_validation), Toast.LENGTH_SHORT, 3);
        } else {
            dispatchSubmission();
        }
    }

    /**
     * Sends the file list first when any file is picked or stored, building it on a background
     * thread; without files it goes straight to submitCompliance. A stored list that fails to
     * parse shows a toast instead.
     */
    @SuppressLint("StaticFieldLeak")
    private void dispatchSubmission() {
        String message;
        if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            try {
                JSONArray tempFileArray = new JSONArray();
                if (!ObsanexHelper.getInstance().getTempCompliance(database, this).equalsIgnoreCase("")) {
                    tempFileArray = new JSONArray(ObsanexHelper.getInstance().getTempCompliance(database, this));
                }
                Log.d("dispatchSubmissal", "tempfilesarray");
                ObsanexHelper.logLongString(tempFileArray.toString());
                Log.d("dispatchSubmissal", "---------------------");
                Log.d("filenames", "fileNames " + fileNames.size());
                if (fileNames.size() > 0 || tempFileArray.length() > 0) {
                    // Files are prepared in the background before they are uploaded
                    new AsyncTask<String, Integer, String>() {
                        @Override
                        protected String doInBackground(String... values) {
                            try {
                                // jsonRequest is filled here and read by uploadSelectedFiles in
                                // onPostExecute, so the upload waits for this step.
                                submitting = true;
                                jsonRequest = buildFileListJson();
                            } catch (OutOfMemoryError | Exception e) {
                                e.printStackTrace();
                                hideProgress();
                            }
                            return "completed";
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            super.onPostExecute(result);
                            hideProgress();
                            ObsanexHelper.getInstance().runGarbageCollection();
                            uploadSelectedFiles();
                        }

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            progressDialog = new ProgressDialog(ComplianceHistory.this);
                            progressDialog.setMessage("Preparing File(s)");
                            progressDialog.setCancelable(false);
                            showProgress();
                        }
                    }.execute();
                } else {
                    submitCompliance();
                }
                // Returning skips the toast at the end, which only the offline and parse-failure
                // paths reach.
                return;
            } catch (JSONException e) {
                e.printStackTrace();
                message = "Files are no longer available. Please remove from file list.";
            }
        } else {
            hideProgress();
            message = getString(R.string.no_internet);
        }
        ToastUtil.show(this, message, 3, 0);
    }

    private void onPrevClick(View view) {
        Log.d("Prev", "Prev clicked");
        if (currentFileCount > 0) {
            if (currentIndex > 0) {
                showComplianceAt(currentIndex - 1);
            }
        }
    }

    /**
     * Reads the flags set by the click handlers; onRequestPermissionsResult calls it again after a
     * grant.
     */
    private void onUploadAction() {
        if (uploadRequested) {
            openFilePicker();
            // The tooltip is shown on the document upload text after the picker is launched.
            tooltipHelper.show(docUploadText);
        } else if (downloadRequested) {
            downloadFile(downloadUrl);
        } else {
            openImagePicker();
        }
    }

    /**
     * Writes the picked day into the calendar that showDatePicker created, formats it and fills
     * the field for the given code.
     */
    private void onDateSet(int datePickerCase, DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        String dateFormatString = getResources().getString(R.string.date_format_one);
        DateFormat sdf1 = new SimpleDateFormat(dateFormatString, Locale.US);
        switch (datePickerCase) {
            case 1:
                // this is for validity date
                validityText.setText(sdf1.format(calendar.getTime()));
                break;
            case 2:
                // this is for next due
                nextDueText.setText(sdf1.format(calendar.getTime()));
                break;
            case 3:
                // this is for completion date
                docDateText.setText(sdf1.format(calendar.getTime()));
                break;
            default:
                // Unknown codes change nothing.
                return;
        }
    }

    /**
     * Last step before dispatch. A late submit goes to the confirmation screen; on-time submits
     * and not-applicable ones clear the password first; save mode dispatches with the password
     * state untouched.
     */
    private void handleCompletionCheck() {
        if (!notApplicable) {
            if (submitMode) {
                completionDateValue = parseCompletionDate();
                Date date1;
                if (completionTimeText.getText().toString().equalsIgnoreCase("")) {
                    // targetDate is parsed with or without time depending on whether a completion
                    // time was entered, so both sides of the comparison have the same precision.
                    date1 = parseDate(targetDate);
                } else {
                    date1 = parseDateTime(targetDate);
                }
                // Completion after the due date needs confirmation
                if (completionDateValue.compareTo(date1) > 0) {
                    // The confirmation result comes back under request code 888 and leads to
                    // validatePassword.
                    startOnOccurConfirmation();
                    return;
                }
                clearPasswordState();
            }
        } else {
            clearPasswordState();
        }
        dispatchSubmission();
    }

    /**
     * Pads each part to two digits; for example 9 and 5 give 09:05.
     */
    private void onTimeSet(int hourOfDay, int minutes) {
        completionTimeText.setText(String.format("%02d:%02d", hourOfDay, minutes));
    }

    /**
     * Validates the form and either continues to handleCompletionCheck or shows one error toast.
     * Checks run in order: network, not-applicable remarks, completion date present, size limit,
     * completion against start and today, then the date rules for the task's frequency.
     */
    private void validateAndSubmit() {
        String errorMessage;
        if (NetworkUtil.isNetworkAvailable(this)) {
            if (notApplicable) {
                // Not applicable needs non-blank remarks, then a confirmation dialog.
                if (!remarkText.getText().toString().trim().equals("")) {
                    showNotApplicableDialog();
                    return;
                }
                errorMessage = getString(R.string.enter_remarks_required);
            } else {
                // A visible, non-empty next due field replaces dueDate.
                if (nextDueText.getVisibility() == View.VISIBLE && !nextDueText.getText().toString().equals("")) {
                    dueDate = parseDate(nextDueText.getText().toString());
                }
                Calendar mDate = Calendar.getInstance();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(getResources().getString(R.string.date_format_one), Locale.US);
                // formattedDocDate holds today in the task's zone, possibly with a time;
                // DateFormat.parse reads from the start and may leave trailing text unused, so the
                // time is dropped.
                Date date = parseDate(formattedDocDate);
                String tempDocDate = docDateText.getText().toString();
                if (tempDocDate.equals("")) {
                    errorMessage = getString(R.string.enter_completion);
                } else if (attachedSizeMb > 100.0) {
                    // 100.0 MB is the limit, and attachedSizeMb comes from the last size update.
                    errorMessage = getResources().getString(R.string.file_size_warning) + 100 + "Mb";
                } else {
                    Calendar cbc = Calendar.getInstance();
                    completionDateValue = parseCompletionDate();
                    SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.date_format_one), Locale.US);
                    SimpleDateFormat formatDateTime = new SimpleDateFormat(getResources().getString(R.string.date_with_time_format), Locale.US);
                    Date dateTime = null;
                    Date date1 = null;
                    try {
                        // date1 is today in the task's zone and dateTime the tz date with its
                        // time; a parse failure leaves either of them null.
                        date1 = sdf.parse(formattedDocDate);
                        cbc.setTime(formatDateTime.parse(tzDateValue));
                        date1 = sdf.parse(formattedDocDate);
                        dateTime = formatDateTime.parse(formatDateTime.format(cbc.getTime()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    Log.d("XX ", "tz_date " + tzDateValue + "Timezone " + timezone + " docDate " + completionDateValue +
                            " date " + date1 + " dateOnOccurence " + dateTime + " mComplianceFreq " + compFreqText.getText().toString());
                    // Event tasks are checked like on-occurrence ones.
                    boolean isOnOccurType = compFreqText.getText().toString().equalsIgnoreCase(onOccurrenceType)
                            || compFreqText.getText().toString().equalsIgnoreCase(eventType);
                    // The range error text is built around the tolerance, for example 7 days.
                    String dateRangeError = getResources().getString(R.string.date_before_after_left) + dateToleranceDays
                            + getResources().getString(R.string.date_befor_after_right);
                    // With startCheckMode 0 the completion may not come before the start date.
                    if (completionDateValue.compareTo(startDate) < 0 && startCheckMode == 0) {
                        errorMessage = getString(R.string.comp_gt_start);
                    } else if ((timezone.equalsIgnoreCase("") && completionDateValue.compareTo(date1) > 0)
                            || (!timezone.equalsIgnoreCase("") && completionDateValue.compareTo(date1) > 0 && !isOnOccurType)
                            || (!timezone.equalsIgnoreCase("") && isOnOccurType && completionDateValue.compareTo(dateTime) > 0)) {
                        // Completion after today is rejected: without a time zone against today's
                        // date, with one against today for most types, and against the tz date and
                        // time for on-occurrence and event tasks.
                        errorMessage = getString(R.string.comp_gt_current);
                    } else if (complianceType.equals(periodicalType)) {
                        // Periodical tasks that have both a validity and a next due date check the
                        // gap between them first.
                        if (!validityText.getText().toString().equals("") && !nextDueText.getText().toString().equals("")) {
                            validityDateValue = parseDate(validityText.getText().toString());
                            dueDate = parseDate(nextDueText.getText().toString());
                            Calendar dateDB = Calendar.getInstance();
                            dateDB.setTime(validityDateValue);
                            Calendar futureDate1 = Calendar.getInstance();
                            futureDate1.setTime(dueDate);
                            // Whole days from next due to validity, truncated; for example
                            // validity 5 days and 3 hours after next due gives 5, and validity
                            // before next due gives a negative number.
                            long days = (dateDB.getTimeInMillis() - futureDate1.getTimeInMillis()) / (24 * 60 * 60 * 1000);
                            // With a tolerance of 3, a gap of 5 or -5 fails; a tolerance of 0
                            // skips this check.
                            if ((days > dateToleranceDays || days < -dateToleranceDays) && dateToleranceDays != 0) {
                                errorMessage = dateRangeError;
                            } else if (dueRecallDays != 0 || dueDate.compareTo(date) > 0 || recallType != 1) {
                                // This branch is reached when recall days are set, the next due
                                // date is after today, or the recall type is not 1; otherwise the
                                // next due date has to be in the future.
                                if (dueRecallDays == 0 && dueDate.compareTo(startDate) < 0) {
                                    errorMessage = getString(R.string.duedate_gt_startdate);
                                } else if (dateFormatMode == 2 && completionTimeText.getText().toString().equals("")) {
                                    errorMessage = getResources().getString(R.string.completion_time_warning);
                                } else {
                                    handleCompletionCheck();
                                    return;
                                }
                            } else {
                                errorMessage = getString(R.string.next_gt_current);
                            }
                        } else if (dueRecallDays == 0 && nextDueText.getText().toString().equals("")) {
                            // Without recall days a periodical task needs a next due date.
                            errorMessage = getString(R.string.enter_next_due);
                        } else if (dueRecallDays != 0 || dueDate.compareTo(date) > 0 || recallType != 1) {
                            if (dueRecallDays == 0 && dueDate.compareTo(startDate) < 0) {
                                errorMessage = getString(R.string.duedate_gt_startdate);
                            } else if (dateFormatMode == 2 && completionTimeText.getText().toString().equals("")) {
                                errorMessage = getResources().getString(R.string.completion_time_warning);
                            } else {
                                handleCompletionCheck();
                                return;
                            }
                        } else {
                            errorMessage = getString(R.string.next_gt_current);
                        }
                    } else if (complianceType.equals(reviewType) || complianceType.equals(flexiReviewType)) {
                        // The two review frequencies need a next due date unless recall days are
                        // set, and they check the validity gap only when a validity date is given.
                        completionDateValue = parseCompletionDate();
                        if (dueRecallDays == 0 && nextDueText.getText().toString().equals("")) {
                            // This path shows its own toast and returns instead of setting
                            // errorMessage.
                            ToastUtil.show(this, getString(R.string.enter_next), Toast.LENGTH_LONG, 3);
                            return;
                        }
                        if (dueRecallDays != 0 || dueDate.compareTo(date) > 0 || recallType != 1) {
                            if (!validityText.getText().toString().equals("")) {
                                validityDateValue = parseDate(validityText.getText().toString());
                                Calendar dateDB = Calendar.getInstance();
                                dateDB.setTime(validityDateValue);
                                Calendar futureDate1 = Calendar.getInstance();
                                futureDate1.setTime(dueDate);
                                long days = (dateDB.getTimeInMillis() - futureDate1.getTimeInMillis()) / (24 * 60 * 60 * 1000);
                                if ((days > dateToleranceDays || days < -dateToleranceDays) && dateToleranceDays != 0) {
                                    errorMessage = dateRangeError;
                                } else if (dueRecallDays == 0 && dueDate.compareTo(startDate) < 0) {
                                    errorMessage = getString(R.string.duedate_gt_startdate);
                                } else if (dateFormatMode == 2 && completionTimeText.getText().toString().equals("")) {
                                    errorMessage = getResources().getString(R.string.completion_time_warning);
                                } else {
                                    handleCompletionCheck();
                                    return;
                                }
                            } else if (dueRecallDays == 0 && dueDate.compareTo(startDate) < 0) {
                                errorMessage = getString(R.string.duedate_gt_startdate);
                            } else if (dateFormatMode == 2 && completionTimeText.getText().toString().equals("")) {
                                errorMessage = getResources().getString(R.string.completion_time_warning);
                            } else {
                                handleCompletionCheck();
                                return;
                            }
                        } else {
                            errorMessage = getString(R.string.next_gt_current);
                        }
                    } else if (!validityText.getText().toString().equals("")) {
                        // Other frequencies only check the validity gap, against dueDate taken
                        // from the task or the field.
                        validityDateValue = parseDate(validityText.getText().toString());
                        Calendar dateDB = Calendar.getInstance();
                        dateDB.setTime(validityDateValue);
                        Calendar futureDate1 = Calendar.getInstance();
                        futureDate1.setTime(dueDate);
                        long days = (dateDB.getTimeInMillis() - futureDate1.getTimeInMillis()) / (24 * 60 * 60 * 1000);
                        if ((days > dateToleranceDays || days < -dateToleranceDays) && dateToleranceDays != 0) {
                            errorMessage = dateRangeError;
                        } else {
                            handleCompletionCheck();
                            return;
                        }
                    } else if (dateFormatMode == 2 && completionTimeText.getText().toString().equals("")) {
                        // Duration type 2 needs a completion time.
                        errorMessage = getResources().getString(R.string.completion_time_warning);
                    } else {
                        handleCompletionCheck();
                        return;
                    }
                }
            }
        } else {
            errorMessage = getString(R.string.no_internet);
        }
        // Every failed check ends here with a single short toast.
        ToastUtil.show(this, errorMessage, Toast.LENGTH_SHORT, 3);
    }

    /**
     * Handles a failed multipart upload. The error body is plain text checked like a success
     * reply, and unknown text is shown as it is.
     */
    private void handleUploadError(VolleyError error) {
        try {
            hideProgress();
            // the error may come without a network response (e.g. a timeout)
            if (error.networkResponse == null) {
                ToastUtil.show(this, getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
                return;
            }
            // The body is decoded with the platform charset.
            String errorMessage = new String(error.networkResponse.data);
            if (errorMessage.equalsIgnoreCase("invalid request")) {
                ToastUtil.show(getApplicationContext(), getResources().getString(R.string.message_file_upload_failed), Toast.LENGTH_SHORT, 1);
            } else if (errorMessage.equalsIgnoreCase(getResources().getString(R.string.message_unsupported_file))) {
                Log.d("UnSupported", "UnSupported file");
                pendingUploads = new JSONArray();
                tempNames.clear();
                uploadedNames.clear();
                uploadedSizes.clear();
                uploadedFilesJson = new JSONArray();
                selectedImageUris.clear();
                selectedDocumentUris.clear();
                // Reloading the task clears the form after the upload records are dropped.
                showComplianceAt(currentIndex);
                ToastUtil.show(this, getResources().getString(R.string.message_unsupported_file), Toast.LENGTH_LONG, 3);
            } else if (errorMessage.equalsIgnoreCase(getResources().getString(R.string.file_upload_failed))) {
                ToastUtil.show(getApplicationContext(), getResources().getString(R.string.message_file_upload_failed), Toast.LENGTH_SHORT, 1);
            } else if (errorMessage.equalsIgnoreCase(getResources().getString(R.string.file_missed_list))) {
                ToastUtil.show(getApplicationContext(), getResources().getString(R.string.file_missed_message), Toast.LENGTH_SHORT, 3);
            } else if (errorMessage.equalsIgnoreCase(getResources().getString(R.string.invalid_session))) {
                ToastUtil.show(this, getString(R.string.session_expired), Toast.LENGTH_LONG, 3);
                ObsanexHelper.logout(this);
                finish();
            } else {
                // Unrecognised error text is shown to the user unchanged.
                ToastUtil.show(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT, 4);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears and disables the date and reference fields, hides save and marks remarks as required;
     * next due keeps its text but is disabled.
     */
    private void applyNotApplicable() {
        notApplicable = true;
        docDateText.setText("");
        docDateText.setEnabled(false);
        docRefText.setText("");
        docRefText.setEnabled(false);
        docRefText.setFocusable(false);
        docRefText.setFocusableInTouchMode(false);
        validityText.setText("");
        validityText.setEnabled(false);
        nextDueText.setEnabled(false);
        completionTimeText.setText("");
        completionTimeText.setEnabled(false);
        saveButton.setVisibility(View.INVISIBLE);
        remarksStar.setVisibility(View.VISIBLE);
    }

    /**
     * Resets the byte total; onBackPressed then clears the picked lists and closes the screen.
     */
    private void onBackClick(View view) {
        totalFileBytes = 0;
        onBackPressed();
    }

    /**
     * Sets button, status bar, toolbar and title colors for the app theme; a theme other than 0 to
     * 3 keeps the default toolbar colors.
     */
    private void applyToolbarTheme() {
        onThemeChangeButtons(ObsanexHelper.getInstance().getAppTheme(this));
        // initializing theme based on user theme
        int appTheme = ObsanexHelper.getInstance().getAppTheme(this);
        int titleColor = R.color.white;
        if (appTheme == 0) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDarkThemeOne));
            toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkThemeOne));
        } else if (appTheme == 1) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDarkThemeTwo));
            toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkThemeTwo));
        } else if (appTheme == 2) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorAccentThemeThree));
            toolbar.setBackgroundColor(getResources().getColor(R.color.colorAccentThemeThree));
        } else if (appTheme == 3) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDarkThemeFour));
            toolbar.setBackgroundColor(getResources().getColor(R.color.colorAccentThemeFour));
            // Theme 3 uses a dark title and icon color instead of white.
            titleColor = R.color.simpliance_bg_dark;
        } else {
            return;
        }
        toolbar.setTitleTextColor(ContextCompat.getColor(this, titleColor));
        // The navigation icon is tinted to match the title.
        toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(this, titleColor), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Shows server files when attachedFilesJson is non-empty, otherwise temp files from
     * fileJsonArray, and hides the section when both are empty.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showAttachedFiles(String attachedFilesJson, JSONArray fileJsonArray) {
        try {
            Log.d("attached", "files " + attachedFilesJson);
            if (attachedAdapter != null) {
                // The pending-removal array is reset so an earlier task's removals are not sent.
                attachedAdapter.files = new JSONArray();
            }
            if (!attachedFilesJson.equalsIgnoreCase("")) {
                // files already stored on the server
                hasServerFiles = true;
                attachedFiles.clear();
                JSONArray serverFileNames = new JSONArray(attachedFilesJson);
                for (int i = 0; i < serverFileNames.length(); i++) {
                    // Server files carry only names, so their size is 0 and the flag false; temp
                    // files below get true and their byte size.
                    attachedFiles.add(new FileItem(serverFileNames.get(i).toString(), 0L, false));
                }
                Log.d("attachedlist", "attachedFilesList 2 size " + attachedFiles.size());
                attachedAdapter = new FileListAdapter(this, attachedFiles, currentTask);
                attachedListView.setAdapter(attachedAdapter);
                attachedAdapter.notifyDataSetChanged();
                attachmentLabelRow.setVisibility(View.VISIBLE);
                attachmentBox.setVisibility(View.VISIBLE);
            } else if (fileJsonArray.length() <= 0) {
                // hide attachment section
                attachmentLabelRow.setVisibility(View.GONE);
                attachmentBox.setVisibility(View.GONE);
            } else {
                // temporary files uploaded for this task
                attachedFiles.clear();
                for (int i = 0; i < fileJsonArray.length(); i++) {
                    // Sizes add onto the current attachedSizeMb; for example 1.5 MB already shown
                    // plus a 1048576-byte file gives 2.5 MB.
                    attachedSizeMb += bytesToMb(fileJsonArray.getJSONObject(i).getLong("file_size"));
                    totalAttachedBytes = totalAttachedBytes + fileJsonArray.getJSONObject(i).getLong("file_size");
                    attachedFiles.add(new FileItem(fileJsonArray.getJSONObject(i).getString("file_name"),
                            fileJsonArray.getJSONObject(i).getLong("file_size"), true));
                }
                updateSizeLabel(attachedSizeMb);
                attachedAdapter = new FileListAdapter(this, attachedFiles, currentTask);
                attachedAdapter.notifyDataSetChanged();
                attachedListView.setAdapter(attachedAdapter);
                attachedAdapter.notifyDataSetChanged();
                attachmentLabelRow.setVisibility(View.VISIBLE);
                attachmentBox.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Stops the outer scroll view from taking the gesture while the finger is down on the
        // list, so the nested list can scroll.
        attachedListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow the ScrollView from intercepting touch events
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow the ScrollView to intercept touch events
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Handle ListView touch events
                v.onTouchEvent(event);
                // Returning true after forwarding marks the event as handled.
                return true;
            }
        });
    }

    /**
     * Shows the task at index: resets the form, reloads the list, clamps the index, sets the
     * navigation buttons, then binds fields, listeners and visibility rules for that task and
     * fetches its temp files.
     */
    private void showComplianceAt(int index) {
        resetForm();
        currentIndex = index;
        notApplicable = false;
        DatabaseHelper database = DatabaseHelper.getInstance(AppController.getAppContext());
        // The list is reloaded each time, so tasks deleted after submission are gone and later
        // indexes shift down.
        currentList = cacheStore.getComplianceDetails(database);
        currentFileCount = currentList.size();
        // An empty list closes the screen with the result; execution goes on, but the bind block
        // below is skipped.
        if (currentFileCount == 0) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("com_status", comStatus);
            returnIntent.putExtra("ageing", ageing);
            setResult(3, returnIntent);
            finish();
        }
        // Clamps the index; for example with 3 tasks, -1 becomes 0 and 5 becomes 2. With no tasks
        // it ends at -1.
        if (currentIndex < 0) {
            currentIndex = 0;
        }
        if (currentIndex >= currentFileCount) {
            currentIndex = currentFileCount - 1;
        }
        // Prev is shown only after the first task and next only before the last; a single task
        // hides all four buttons.
        if (currentFileCount > 1) {
            if (currentIndex > 0) {
                prevButton.setVisibility(View.VISIBLE);
                prevRecallButton.setVisibility(View.VISIBLE);
            } else {
                prevButton.setVisibility(View.INVISIBLE);
                prevRecallButton.setVisibility(View.INVISIBLE);
            }
            if (currentIndex < (currentFileCount - 1)) {
                nextButton.setVisibility(View.VISIBLE);
                nextRecallButton.setVisibility(View.VISIBLE);
            } else {
                nextButton.setVisibility(View.INVISIBLE);
                nextRecallButton.setVisibility(View.INVISIBLE);
            }
        } else {
            nextButton.setVisibility(View.INVISIBLE);
            nextRecallButton.setVisibility(View.INVISIBLE);
            prevButton.setVisibility(View.INVISIBLE);
            prevRecallButton.setVisibility(View.INVISIBLE);
        }
        if ((currentFileCount > 0) && (currentIndex >= 0)) {
            ComplianceDetail complianceDetail = currentList.get(currentIndex);
            currentTask = complianceDetail;
            dueDateText.setText(complianceDetail.getDueDate());
            // The extended due date, when set, replaces the task's completion date as the deadline
            // used by handleCompletionCheck.
            if (complianceDetail.getExtendedDueDate().equalsIgnoreCase("")) {
                targetDate = complianceDetail.getCompletionDate();
            } else {
                targetDate = complianceDetail.getExtendedDueDate();
            }
            assignedOnText.setText(complianceDetail.getAssignedOn());
            startDateText.setText(complianceDetail.getStartDate());
            domainText.setText(complianceDetail.getDomainName());
            taskText.setText(complianceDetail.getCompName());
            compFreqText.setText(complianceDetail.getCompFreq());
            recallType = complianceDetail.getRecallType();
            // The text null means no validity date.
            if (!complianceDetail.getValDate().equals("null")) {
                validityText.setText(complianceDetail.getValDate());
            }

            // Tapping the task name opens the full name in a dialog only when the shown layout
            // text differs from it.
            taskText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // show the full text when it is cut off
                    if (ObsanexHelper.isNotEqual(taskText.getLayout().getText().toString(), complianceDetail.getCompName())) {
                        new AlertDialog.Builder(ComplianceHistory.this)
                                .setMessage(complianceDetail.getCompName())
                                .setCancelable(false)
                                .setNegativeButton("Close", null).show();
                    }
                }
            });
            comStatus = complianceDetail.getCompStatus();
            ageing = complianceDetail.getAgeing();
            statusText.setText(comStatus);
            dateToleranceDays = complianceDetail.getValidityDays();
            tzDateValue = complianceDetail.getTzDate();
            timezone = complianceDetail.getTimeZone();
            // The stored document size counts toward the 100 MB limit and sets the size label.
            attachedSize = complianceDetail.getDocumentSize();
            refreshSizeLabel();
            // parseDocDate needs a date and a time, so an empty tz date leaves docDay, docMonth
            // and docYear at 0. The pickers and formatters treat that as "use today".
            if (!tzDateValue.equalsIgnoreCase("")) {
                parseDocDate(tzDateValue);
            }
            // Server files stored with the task are listed first; fetchTempFiles later adds the
            // temp uploads.
            showAttachedFiles(complianceDetail.getFiles(), new JSONArray());
            onOccurRemarksText.setText(complianceDetail.getOccurrenceRemarks());
            docRefText.setText(complianceDetail.getDocReferenceNumber());
            if (complianceDetail.getFormatFileName().equals(null)
                    || complianceDetail.getFormatFileName().equals("null")) {
                downloadRow.setVisibility(View.GONE);
            } else {
                downloadRow.setVisibility(View.VISIBLE);
            }
            // When system remarks exist, the info icon is shown and the validity and next due
            // values are hidden.
            if (!complianceDetail.getSystemRemarks().equalsIgnoreCase("")) {
                remarksMessage = complianceDetail.getSystemRemarks();
                systemRemarksIcon.setVisibility(View.VISIBLE);
                validityText.setVisibility(View.INVISIBLE);
                nextDueText.setVisibility(View.INVISIBLE);
            }
            // set download url
            if (!complianceDetail.getFormatFileName().equals(getResources().getString(R.string.no_file_attached))
                    && complianceDetail.getFormatFileName().length() > 0) {
                // For example a stored path ending in folder/my file.pdf becomes the client host
                // with /api removed, then the folder, then my%20file.pdf.
                downloadUrl = buildDownloadUrl(complianceDetail.getFormatFileName());
            } else {
                downloadRow.setVisibility(View.GONE);
            }
            // check for approver remarks
            if (complianceDetail.getApproverStatus() == 0) {
                // Approver remarks are shown only when the approver status is not 0.
                approverRemarksLayout.setVisibility(View.GONE);
            } else {
                approverRemarksLayout.setVisibility(View.VISIBLE);
                // The text null hides the remarks value.
                if (!complianceDetail.getRemarks().equalsIgnoreCase("null")) {
                    remarksText.setText(complianceDetail.getRemarks());
                } else {
                    remarksText.setVisibility(View.GONE);
                }
            }
            if (complianceDetail.getOccurrenceRemarks().equals("")) {
                onOccurRemarksRow.setVisibility(View.GONE);
            } else {
                onOccurRemarksRow.setVisibility(View.VISIBLE);
            }
            if (!complianceDetail.getNextDueDate().equals(null)) {
                nextDueText.setText(complianceDetail.getNextDueDate());
                // store due date if automatic recall is off and due date is not empty
                if (recallType == 0 && (!complianceDetail.getNextDueDate().equalsIgnoreCase(""))) {
                    dueDate = parseDate(complianceDetail.getNextDueDate());
                }
            } else {
                nextDueText.setText(complianceDetail.getNextDueDate());
            }
            // Reset for every task so a recall-days value does not carry over.
            dueRecallDays = 0;
            if (complianceDetail.getDueRecallDays() > 0) {
                nextDueText.setEnabled(false);
                dueRecallDays = complianceDetail.getDueRecallDays();
            }
            // The interim icon is shown when the task has interim entries.
            if (complianceDetail.getInterimCount() > 0) {
                interimDetailsIcon.setVisibility(View.VISIBLE);
            }
            startCheckMode = complianceDetail.getStartCheckMode();
            unitNameText.setText(complianceDetail.getUnitName());
            unitNameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ObsanexHelper.isNotEqual(unitNameText.getLayout().getText().toString(), complianceDetail.getUnitName())) {
                        new AlertDialog.Builder(ComplianceHistory.this)
                                .setMessage(complianceDetail.getUnitName())
                                .setCancelable(false)
                                .setNegativeButton("Close", null).show();
                    }
                }
            });
            // on occurrence start dates carry a time
            complianceType = complianceDetail.getCompFreq();
            // Only on-occurrence tasks parse the start with a time; event tasks use the date
            // format, although validation groups them with on-occurrence.
            if (complianceType.equalsIgnoreCase(onOccurrenceType)) {
                startDate = parseDateTime(startDateText.getText().toString());
            } else {
                startDate = parseDate(startDateText.getText().toString());
            }
            unitId = complianceDetail.getUnitId();
            domainId = complianceDetail.getDomainId();
            dateFormatMode = complianceDetail.getDurationType();
            completionTimeText.setVisibility(View.GONE);
            if (dateFormatMode == 2) {
                completionTimeText.setVisibility(View.VISIBLE);
                // formatDocDateTime runs second and overwrites formattedDocDate, so validation
                // uses the task-zone value, which the label also shows.
                formatCurrentDateTime();
                docUploadDateText.setText("" + formatDocDateTime());
            } else {
                // Likewise formatTzDate overwrites formattedDocDate with the task-zone date.
                formatCurrentDocDate();
                docUploadDateText.setText("" + formatTzDate());
            }
            historyId = complianceDetail.getHistoryId();
            // Click handlers are bound again for every task shown.
            docUploadText.setOnClickListener(this::onDocUploadClick);

            if (complianceDetail.getIsNotApplicable() == 1) {
                notApplicableBox.setChecked(true);
                // A task saved as not applicable starts with the box checked and the fields
                // locked.
                applyNotApplicable();
                remarksStar.setVisibility(View.VISIBLE);
                if (!(complianceDetail.getCompletionDate().equals(null))) {
                    // The stored completion date is put back after applyNotApplicable cleared the
                    // field.
                    docDateText.setText(complianceDetail.getCompletionDate());
                }
            }

            if (!complianceDetail.getFormatFileName().equals("") || !complianceDetail.getFormatFileName().equals(null)
                    || !complianceDetail.getFormatFileName().equals("No Files Attached")) {
                downloadText.setOnClickListener(this::onDownloadClick);
            }
            imageUploadText.setOnClickListener(this::onImageUploadClick);
            try {
                docDateText.setOnClickListener(this::onDocDateClick);
                validityText.setOnClickListener(this::onValidityClick);
                nextDueText.setOnClickListener(this::onNextDueClick);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            completionTimeText.setOnClickListener(this::onTimeClick);

            // Reads remarksMessage when tapped, which holds the last system remarks loaded.
            systemRemarksIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(ComplianceHistory.this)
                            .setTitle("Remarks:")
                            .setIcon(R.drawable.ic_info)
                            .setMessage(remarksMessage)
                            .setCancelable(false)
                            .setNegativeButton("Close", null).show();
                }
            });

            addressIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(ComplianceHistory.this)
                            .setMessage(complianceDetail.getAddress())
                            .setCancelable(false)
                            .setNegativeButton("Close", null).show();
                }
            });

            descriptionIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(ComplianceHistory.this)
                            .setMessage(complianceDetail.getDescription())
                            .setCancelable(false)
                            .setNegativeButton("Close", null).show();
                }
            });

            eventDetailsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View eventDetailsView = LayoutInflater.from(ComplianceHistory.this)
                            .inflate(R.layout.layout_event_details, null);

                    TextView eventNameTextView = eventDetailsView.findViewById(R.id.eventNameValue);
                    TextView eventDateTextView = eventDetailsView.findViewById(R.id.eventDateValue);
                    // show only the date part of the event date
                    String[] dateTimeParts = null;
                    // Event dates that contain a space show only the part before it.
                    if (complianceDetail.getEventDate().contains(" ")) {
                        dateTimeParts = complianceDetail.getEventDate().split(" ");
                    }
                    eventNameTextView.setText("" + complianceDetail.getEventName());
                    if (dateTimeParts != null && dateTimeParts.length > 1) {
                        eventDateTextView.setText("" + dateTimeParts[0]);
                    } else {
                        eventDateTextView.setText("" + complianceDetail.getEventDate());
                    }
                    new AlertDialog.Builder(ComplianceHistory.this)
                            .setView(eventDetailsView)
                            .setCancelable(false)
                            .setNegativeButton("Close", null).show();
                }
            });

            // Opens the remarks history with legal entity, unit, history, country, domain and
            // start date extras.
            remarksHistoryIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DatabaseHelper database = DatabaseHelper.getInstance(ComplianceHistory.this);
                    int unitLegalId = ObsanexHelper.getInstance().getLegalEntityId(ComplianceHistory.this);
                    if (unitLegalId == 0) {
                        unitLegalId = ObsanexHelper.getInstance().getOnetimeEntityId(ComplianceHistory.this);
                    }
                    int unitUnitId = complianceDetail.getUnitId();
                    int unitHistoryId = complianceDetail.getHistoryId();
                    String unitStartDate = complianceDetail.getStartDate();
                    int unitDomainId = complianceDetail.getDomainId();
                    int unitCountryId = database.legalEntityTable.getCountryIdByLegalEntity(database, unitLegalId);
                    Intent comHistory = new Intent(ComplianceHistory.this, ComplianceRemarksHistory.class);
                    comHistory.putExtra("legalId", unitLegalId);
                    comHistory.putExtra("unitId", unitUnitId);
                    comHistory.putExtra("history_id", unitHistoryId);
                    comHistory.putExtra("c_id", unitCountryId);
                    comHistory.putExtra("domainId", unitDomainId);
                    comHistory.putExtra("startDate", unitStartDate);
                    startActivity(comHistory);
                }
            });

            // One-time, on-occurrence and event tasks hide validity and next due; other tasks with
            // recall type 0 show next due read-only and hide validity.
            if (compFreqText.getText().toString().equals(onOccurrenceType) | compFreqText.getText().toString().equals(oneTimeType)
                    | compFreqText.getText().toString().equals(eventType)) {
                validityText.setVisibility(View.GONE);
                validityLabel.setVisibility(View.GONE);
                nextDueText.setVisibility(View.GONE);
                nextDueLabel.setVisibility(View.GONE);
                nextDueStar.setVisibility(View.GONE);
            } else if (recallType == 0) {
                validityText.setVisibility(View.GONE);
                validityLabel.setVisibility(View.GONE);
                nextDueText.setVisibility(View.VISIBLE);
                nextDueLabel.setVisibility(View.VISIBLE);
                nextDueStar.setVisibility(View.VISIBLE);
                nextDueText.setEnabled(false);
            }
            // The event icon is shown only for event tasks.
            if (complianceDetail.getCompFreq().equals(eventType)) {
                eventDetailsIcon.setVisibility(View.VISIBLE);
            } else {
                eventDetailsIcon.setVisibility(View.GONE);
            }
            submitButton.setOnClickListener(this::onSubmitClick);
            // Save uses the database instance fetched at the start of this method.
            saveButton.setOnClickListener(v -> onSaveClick(database, v));
            prevButton.setOnClickListener(this::onPrevClick);
            nextButton.setOnClickListener(this::onNextClick);
            prevRecallButton.setOnClickListener(this::onPrevRecallClick);
            nextRecallButton.setOnClickListener(this::onNextRecallClick);
            interimDetailsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fetchInterimHistory();
                }
            });

            // Temp files already uploaded for this task are fetched from the server each time it
            // is shown.
            fetchTempFiles();
            // recalled tasks are read only
            if (currentTask.getRecallFlag() == 1 && (currentTask.getRecallStatus() == 1 || currentTask.getRecallStatus() == 3)) {
                disableEditing();
                // For a recalled task the not-applicable box stays usable only for recall status 3
                // with the task marked not applicable.
                if (currentTask.getRecallStatus() == 3 && currentTask.getIsNotApplicable() == 1) {
                    notApplicableBox.setEnabled(true);
                } else {
                    notApplicableBox.setEnabled(false);
                }
            }
            // Recall remarks are shown when present; resetForm hides the row again for other
            // tasks.
            if (!currentTask.getRecallRemarks().equalsIgnoreCase("")) {
                recallRemarksRow.setVisibility(View.VISIBLE);
                recallRemarksText.setText("" + currentTask.getRecallRemarks());
            }
        }
    }

    /**
     * Asks the user to confirm a late submission; the result under code 888 supplies the password.
     */
    private void startOnOccurConfirmation() {
        Intent onOccurIntent = new Intent(this, OnOccurConfirmationActivity.class);
        onOccurIntent.putExtra("isOnOccurrence", false);
        onOccurIntent.putExtra("isApproverRecall", false);
        onOccurIntent.putExtra("message", getResources().getString(R.string.alert_task_move_to_delayed_compliance));
        startActivityForResult(onOccurIntent, 888);
    }

    /**
     * Builds the tz day in a calendar in the task's zone and formats it with a formatter in the
     * device's default zone; all-zero date fields give today.
     */
    private String formatCurrentDocDate() {
        DateFormat sdf1 = new SimpleDateFormat(getResources().getString(R.string.date_format_one), Locale.US);
        calendar = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        Date date;
        if (docDay == 0 && docMonth == 0 && docYear == 0) {
            date = new Date();
        } else {
            calendar.set(docYear, docMonth - 1, docDay);
            date = calendar.getTime();
        }
        formattedDocDate = sdf1.format(date);
        return formattedDocDate;
    }

    /**
     * Opens the time picker at the tz hour and minute and passes the time zone along.
     */
    private void showTimePicker() {
        TimePickerFragment timePicker = new TimePickerFragment(docHour, docMinute, timezone);
        timePicker.setOnTimeSetListener((hourOfDay, minutes) -> onTimeSet(hourOfDay, minutes));
        timePicker.show(getSupportFragmentManager(), "Pick Time");
    }

    /**
     * Current date and time in the device's default zone.
     */
    private String formatCurrentDateTime() {
        formattedDocDate = new SimpleDateFormat(getResources().getString(R.string.date_with_time_format), Locale.US).format(new Date());
        return formattedDocDate;
    }

    /**
     * Splits the stored path at its last slash, encodes only the file name, and joins it after the
     * client host with /api removed.
     */
    private String buildDownloadUrl(String Url) {
        String url = "";
        try {
            String baseName = Url.substring(Url.lastIndexOf("/") + 1);
            String folder = Url.substring(0, Url.lastIndexOf("/"));
            baseName = Uri.encode(baseName);
            url = NativeUtility.getClientHost().replace("/api", "") + folder + "/" + baseName;
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Parses the completion date together with the time when one was entered; returns null when
     * the text does not match.
     */
    private Date parseCompletionDate() {
        Date date = null;
        Log.d("Doc Date ", " completionDate " + docDateText.getText().toString() +
                " completionTime " + completionTimeText.getText().toString());
        try {
            DateFormat sdf;
            String value;
            if (!completionTimeText.getText().toString().equals("")) {
                sdf = new SimpleDateFormat(getResources().getString(R.string.date_with_time_format), Locale.US);
                value = docDateText.getText().toString() + " " + completionTimeText.getText().toString();
            } else {
                sdf = new SimpleDateFormat(getResources().getString(R.string.date_format_one), Locale.US);
                value = docDateText.getText().toString();
            }
            date = sdf.parse(value);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Returns the stored temp list, or an empty array when nothing is stored or parsing fails.
     */
    private JSONArray getTempFilesArray() {
        JSONArray tempFilesJsonArray = new JSONArray();
        try {
            String tempFileResponse1 = ObsanexHelper.getInstance().getTempCompliance(database, this);
            JSONArray emptyArray = new JSONArray();
            tempFilesJsonArray = !tempFileResponse1.equalsIgnoreCase("") ? new JSONArray(tempFileResponse1) : emptyArray;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("Doc contents", "" + tempFilesJsonArray.toString());
        return tempFilesJsonArray;
    }

    /**
     * Integer division by 1024 first, then floating-point division; for example 1500000 bytes
     * gives 1464, then 1.4296875 MB.
     */
    private double bytesToMb(long sizeBytes) {
        return sizeBytes / 1024L / 1024.0;
    }

    /**
     * Locks upload, date and reference inputs for a recalled task, hides the assignee remarks and
     * shows the recall navigation; enableFields undoes this.
     */
    private void disableEditing() {
        docUploadText.setEnabled(false);
        imageUploadText.setEnabled(false);
        docDateText.setEnabled(false);
        docRefText.setEnabled(false);
        validityText.setEnabled(false);
        nextDueText.setEnabled(false);
        // Concatenating with an empty string shows a null next due date as the text null.
        nextDueText.setText("" + currentTask.getNextDueDate());
        assigneeRemarksLayout.setVisibility(View.GONE);
        recallNavigationButtons.setVisibility(View.VISIBLE);
    }

    /**
     * Public entry point that forwards to requestDisplayFile, which sends the temp-file removal
     * request.
     */
    public void displayFile(String fileName, long fileSize) {
        requestDisplayFile(fileName, fileSize);
    }

    /**
     * Sets attachedSizeMb from a byte count and shows it; for example 2097152 bytes shows 2.00 MB.
     */
    public void updateTotalSizeFromBytes(long size) {
        updateSizeLabel(attachedSizeMb = bytesToMb(size));
    }

    /**
     * Removes every entry whose file_name contains titleFilename from one of two stored lists and
     * writes the rest back; an empty list is not written.
     */
    public boolean removeFileFromList(String titleFilename, boolean paths) {
        try {
            JSONArray files;
            // true reads getTempCompliance and writes back through replaceTempCompliance. false reads
            // getTempContentCompliance and writes through replaceTempContentCompliance.
            if (paths) {
                files = new JSONArray(ObsanexHelper.getInstance().getTempCompliance(database, this));
            } else {
                files = new JSONArray(ObsanexHelper.getInstance().getTempContentCompliance(database, this));
            }
            ArrayList<JSONObject> jsonObjects = new ArrayList<>();
            for (int i = 0; i < files.length(); i++) {
                jsonObjects.add(files.getJSONObject(i));
            }
            if (jsonObjects.size() > 0) {
                for (int i = 0; i < jsonObjects.size(); i++) {
                    // contains also matches partial names; for example report matches
                    // report-48213.pdf and myreport-1.pdf.
                    if (jsonObjects.get(i).getString("file_name").contains(titleFilename)) {
                        jsonObjects.remove(i);
                        // Stepping back after a removal keeps the following entry from being
                        // skipped.
                        i--;
                    }
                }
                JSONArray remainingFiles = new JSONArray();
                for (JSONObject value : jsonObjects) {
                    remainingFiles.put(value);
                }
                if (paths) {
                    // store uploaded file json
                    ObsanexHelper.getInstance().replaceTempCompliance(database, this, remainingFiles.toString());
                } else {
                    // store pending delete file json
                    ObsanexHelper.getInstance().replaceTempContentCompliance(database, this, remainingFiles.toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The return value is the paths argument unchanged.
        return paths;
    }

    public void openFilePicker() {
        Intent fileIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        fileIntent.setType("*/*");
        fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
        fileIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // Only files stored on the device can be picked. Several can be chosen at once, limited to
        // FileUtil.MIME_TYPES.
        fileIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        fileIntent.putExtra(Intent.EXTRA_MIME_TYPES, FileUtil.MIME_TYPES);
        // The result arrives in onActivityResult under code 234.
        startActivityForResult(fileIntent, 234);
    }

    /**
     * Uploads the picked files as a multipart request to the temp upload host, with
     * buildFileInfoJson Base64-encoded in the data query parameter; when offline nothing is sent.
     */
    public void uploadTempFiles(ArrayList<Uri> uris) {
        if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            submitting = false;
            try {
                // NO_WRAP keeps the encoded text on a single line.
                String encodedJson = Base64.encodeToString(buildFileInfoJson().toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                MultipartRequest fileUploadRequest = new MultipartRequest(Request.Method.POST,
                        NativeUtility.getFileUploadHost() + getString(R.string.client_temp_files_upload) + "?data="
                                + encodedJson, makeUploadResultListener(), this::handleUploadError) {
                    @Override
                    protected Map<String, MultipartRequest.FilePart> getFileParts() {
                        Map<String, MultipartRequest.FilePart> params = new HashMap<>();
                        for (Uri uri : uris) {
                            FileUtil.FileInfo fileInfo = FileUtil.getFileInfo(getApplicationContext(), uri);
                            try {
                                JSONObject fileObject = new JSONObject();
                                int finalNumber = RandomNumberPicker.randomFiveDigit();
                                fileObject.put(getResources().getString(R.string.file_size), fileInfo.size);
                                // the stored name gets a random suffix before the extension
                                String oldName = fileInfo.name;
                                // A name without a dot keeps its whole name and gets no
                                // extension.
                                int extensionIndex = oldName.lastIndexOf(".");
                                // For example report.pdf with a random 48213 becomes
                                // report-48213.pdf with old name report, and README becomes
                                // README-48213.
                                String extension = extensionIndex < 0 ? "" : "." + oldName.substring(extensionIndex + 1);
                                String oldFileName = extensionIndex < 0 ? oldName : oldName.substring(0, extensionIndex);
                                String finalName = oldFileName + "-" + finalNumber + extension;
                                fileObject.put(getResources().getString(R.string.file_name), finalName);
                                fileObject.put(getResources().getString(R.string.old_name), oldFileName);
                                fileObject.put(getResources().getString(R.string.file_content), JSONObject.NULL);
                                // The entry is recorded once its file is read, while the request
                                // builds its parts. handleUploadResult later appends everything in uploadedFilesJson
                                // to the stored temp list, so this list must be filled before the
                                // response arrives.
                                params.put(finalName, new MultipartRequest.FilePart(finalName, readFileBytes(uri)));
                                uploadedFilesJson.put(fileObject);
                            } catch (JSONException e) {
                                // the file is left out of the upload
                            } catch (IOException e) {
                                // A read failure leaves the file out of both the parts and
                                // uploadedFilesJson.
                                e.printStackTrace();
                            }
                        }
                        return params;
                    }
                };
                AppController.getInstance().addToRequestQueue(fileUploadRequest);
            } catch (OutOfMemoryError e) {
                // Running out of memory while queuing shows a message and recreates the screen.
                String message = getResources().getString(R.string.device_not_enough_memory);
                ToastUtil.show(this, message, Toast.LENGTH_LONG, 2);
                e.printStackTrace();
                hideProgress();
                recreate();
            }
        }
    }

    /**
     * The result arrives in onActivityResult under code 233.
     */
    public void openImagePicker() {
        Intent imageIntent = new Intent();
        imageIntent.setType("image/*");
        imageIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        imageIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        startActivityForResult(imageIntent, 233);
    }

    /**
     * Asks the server to remove the files in attachedAdapter.files after a successful submit;
     * handleRemoveFileSuccess finishes the screen.
     */
    public void removeFiles() {
        progressDialog.setMessage("Please wait...");
        showProgress();
        DatabaseHelper database = DatabaseHelper.getInstance(this);
        RequestFactory factory = RequestFactory.getInstance();
        int legalId = ObsanexHelper.getInstance().getLegalEntityId(this);
        if (legalId == 0) {
            legalId = ObsanexHelper.getInstance().getOnetimeEntityId(this);
        }
        JSONArray jsonRequestHolder = factory.buildRemoveFileRequest(this, legalId,
                database.legalEntityTable.getCountryIdByLegalEntity(database, legalId), currentTask.getDomainId(),
                currentTask.getUnitId(), currentTask.getStartDate(), currentTask.getHistoryId(), attachedAdapter.files, jsonHelper);
        String callerName = ObsanexHelper.getInstance().getFormUrl(this, 35);
        final String requestBody = jsonHelper.encryptWithEeKey(jsonRequestHolder.toString());
        Log.d("dispRemoveFilesReq", "" + jsonRequestHolder.toString());
        JsonRequest request = new JsonRequest(Request.Method.POST, NativeUtility.getClientHost() + getString(R.string.client_files),
                makeRemoveFilesListener(), makeErrorListener()) {
            @Override
            public byte[] getBody() {
                try {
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
                headers.put(getResources().getString(R.string.user_agent), getResources().getString(R.string.obsanex_android));
                headers.put(getResources().getString(R.string.caller_name), callerName);
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Handles the image picker (233), the document picker (234) and the late-submission
     * confirmation (888), then refreshes the thumbnail grid.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Sizes of the listed attachments are summed into this during the picker cases.
        long totalAttachmentSize = 0;
        switch (requestCode) {
            case 233: {
                // image picker
                if (resultCode == RESULT_OK && data != null) {
                    ArrayList<Uri> tempFilePaths = new ArrayList<>();
                    ArrayList<Uri> selectedFilePaths1 = new ArrayList<>();
                    // Several picks arrive as ClipData and a single pick through getData.
                    if (data.getClipData() != null) {
                        ArrayList<Uri> clipUris = FileUtil.getUrisFromClip(data.getClipData());
                        tempFilePaths.addAll(clipUris);
                        selectedFilePaths1.addAll(clipUris);
                    } else {
                        Uri uri = data.getData();
                        tempFilePaths.add(uri);
                        selectedFilePaths1.add(uri);
                    }
                    Log.d("Attached", "attached file " + attachedFiles.size());
                    Log.d("Attached", "tempFilePaths " + tempFileUris.size());
                    Log.d("Attached", "filePaths " + filePaths.size());
                    for (Uri temp : tempFileUris) {
                        Log.d("Temp", "Uri " + temp.toString());
                    }
                    for (Uri temp : filePaths) {
                        Log.d("Temp", "filePaths Uri " + temp.toString());
                    }
                    // Earlier image and document picks are added so the limit covers everything
                    // selected.
                    selectedFilePaths1.addAll(selectedImageUris);
                    selectedFilePaths1.addAll(selectedDocumentUris);
                    for (FileItem attachedFile : attachedFiles) {
                        totalAttachmentSize += attachedFile.getSize();
                    }
                    // New and earlier picks, the task's stored size and the listed attachments are
                    // all counted; for example 60 MB stored plus a 45 MB pick makes 105 MB and is
                    // rejected.
                    updateTotalSizeFromBytes(totalSizeOf(selectedFilePaths1) + attachedSize + totalAttachmentSize);
                    if (!(attachedSizeMb <= 100.0)) {
                        ToastUtil.show(this, "Maximum file size (100Mb) limit exceeded.", Toast.LENGTH_LONG, 3);
                        // After a rejection the label goes back to the stored size, and the new
                        // URIs are not kept.
                        updateTotalSizeFromBytes(attachedSize);
                    } else {
                        // Only this pick's URIs are uploaded, then added to the static selection.
                        prepareAttachments(tempFilePaths);
                        selectedImageUris.addAll(tempFilePaths);
                    }
                }
                break;
            }
            case 234: {
                // document picker
                if (resultCode == RESULT_OK && data != null) {
                    ArrayList<Uri> tempFilePaths = new ArrayList<>();
                    ArrayList<Uri> selectedFilePaths1 = new ArrayList<>();
                    if (data.getClipData() != null) {
                        ArrayList<Uri> clipUris = FileUtil.getUrisFromClip(data.getClipData());
                        tempFilePaths.addAll(clipUris);
                        selectedFilePaths1.addAll(clipUris);
                    } else {
                        Uri uri = data.getData();
                        tempFilePaths.add(uri);
                        selectedFilePaths1.add(uri);
                    }
                    selectedFilePaths1.addAll(selectedDocumentUris);
                    selectedFilePaths1.addAll(selectedImageUris);
                    for (FileItem attachedFile : attachedFiles) {
                        totalAttachmentSize += attachedFile.getSize();
                    }
                    updateTotalSizeFromBytes(totalSizeOf(selectedFilePaths1) + attachedSize + totalAttachmentSize);
                    if (!(attachedSizeMb <= 100.0)) {
                        ToastUtil.show(this, "Maximum file size (100Mb) limit exceeded.", Toast.LENGTH_LONG, 3);
                        updateTotalSizeFromBytes(attachedSize);
                    } else {
                        prepareAttachments(tempFilePaths);
                        selectedDocumentUris.addAll(tempFilePaths);
                    }
                }
                break;
            }
            case 888:
                // password confirmation for a delayed submission
                if (data != null) {
                    // passwordValidated is set before the server check; data has to carry extras
                    // holding m_pwd.
                    password = data.getExtras().getString("m_pwd");
                    passwordValidated = true;
                    validatePassword();
                }
                break;
        }
        // Runs for every result, including cancelled pickers, so the grid is rebuilt from the
        // current selection.
        resetButtonScale();
        updateAttachments(selectedImageUris, selectedDocumentUris);
    }

    /**
     * Clears the byte total and the picked URIs after the default back handling, then finishes.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        totalFileBytes = 0;
        selectedImageUris.clear();
        selectedDocumentUris.clear();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comp_history_main);
        // The helpers are created before bindViews and showComplianceAt, which need database,
        // cacheStore and jsonHelper.
        jsonHelper = new EncryptionHelper(this);
        database = DatabaseHelper.getInstance(this);
        userSession = DatabaseWriter.getInstance();
        appSettings = DatabaseCleaner.getInstance();
        cacheStore = ComplianceRepository.getInstance();
        bindViews();
        // Fresh lists replace the static ones left from an earlier instance.
        fileNames = new ArrayList<>();
        filePaths = new ArrayList<>();
        fileSizes = new ArrayList<>();
        tempFileNames = new ArrayList<>();
        fileNames.clear();
        filePaths.clear();
        fileSizes.clear();
        tempFileNames.clear();
        currentList = new ArrayList<>();
        Intent intent = getIntent();
        // Start index from the intent, 0 when absent; showComplianceAt clamps it.
        int startIndex = intent.getIntExtra(ComplianceState.detailsExtraKey, 0);
        intent.getIntExtra(ComplianceState.detailsExtraKey, 0);
        showComplianceAt(startIndex);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant retries the upload action; a denial shows a toast.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onUploadAction();
        } else {
            String message;
            int type;
            // No rationale after a denial on API 23 and later is treated as a permanent denial and
            // gets the other message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions.length > 0 &&
                    !shouldShowRequestPermissionRationale(permissions[0])) {
                message = getResources().getString(R.string.permanantly_disabled_storage_permission);
                type = 4;
            } else {
                message = getResources().getString(R.string.permission_denied);
                type = 3;
            }
            ToastUtil.show(this, message, Toast.LENGTH_SHORT, type);
        }
    }

    /**
     * Sum of byte sizes in the attached-file list; server entries count as 0.
     */
    public long getAttachedSizeTotal() {
        long totalSize = 0;
        for (FileItem attachedFile : attachedFiles) {
            totalSize += attachedFile.getSize();
        }
        return totalSize;
    }

    /**
     * Opens a date picker for code 1 validity, 2 next due or 3 completion, starting on today when
     * no tz date was parsed and on the tz date otherwise.
     */
    public void showDatePicker(int keyCode) {
        try {
            calendar = Calendar.getInstance();
            Log.d("Timezone ", "timezone " + timezone);
            DatePickerDialog.OnDateSetListener onDate = (view, year, monthOfYear, dayOfMonth) -> onDateSet(keyCode, view, year, monthOfYear, dayOfMonth);
            DatePickerDialog datePickerDialog;
            if (docDay == 0 && docMonth == 0 && docYear == 0) {
                datePickerDialog = new DatePickerDialog(this, onDate, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            } else if (keyCode == 3) {
                // completion date cannot be after the task time zone date
                calendar.set(docYear, docMonth - 1, docDay);
                datePickerDialog = new DatePickerDialog(this, onDate, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                // The completion picker cannot go past the tz date.
                datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
                // The dialog shows the task's time zone ID.
                datePickerDialog.setMessage("" + timezone);
            } else {
                calendar.set(docYear, docMonth - 1, docDay);
                datePickerDialog = new DatePickerDialog(this, onDate, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.setMessage("" + timezone);
            }
            datePickerDialog.show();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }
}
