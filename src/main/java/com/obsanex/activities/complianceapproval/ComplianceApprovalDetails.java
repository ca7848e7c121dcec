/*
 * Shows one pending compliance task from the local database so the user can concur, approve,
 * rectify or reject it, and sends that decision to the server. loadTask drives the screen: it
 * reads the task list, clamps the position, fills the views from the chosen task and wires the
 * listeners. It runs again on prev/next, after a successful approval and after an unsupported-file
 * error. For Rectify, onActivityResult size-checks picked files and sends them as multipart to a
 * temporary area, and the returned names are kept in the temp approval store; on submit,
 * buildUploadDocs re-reads them as Base64, and when that upload succeeds postApprovalRequest sends
 * the approval. JSON requests are encrypted before queueing, and each reply is decrypted before
 * its first element is compared with string resources.
 */
package com.obsanex.activities.complianceapproval;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.AnalyticsTracker;

import base.BaseActivity;

import com.aparajitha.obsanex.R;
import com.obsanex.activities.ClientMainPage;
import com.obsanex.activities.compliancetask.ComplianceRemarksHistory;
import com.obsanex.activities.compliancetask.InterimActivity;
import com.obsanex.activities.onoccurrence.OnOccurConfirmationActivity;
import com.obsanex.controllers.AppController;
import com.obsanex.services.NativeUtility;

import app.data.ComplianceRepository;
import app.data.DatabaseCleaner;
import app.data.DatabaseHelper;
import app.data.EncryptionHelper;
import app.data.NetworkUtil;

import compliance.ComplianceApp;

import app.files.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import items.ComplianceFiterItem;
import attachments.FileItem;
import entities.InterimRecord;

import network.JsonRequest;
import network.MultipartRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tooltip.TooltipHelper;

import app.request.ObsanexHelper;
import app.request.ComplianceState;
import app.request.RandomNumberPicker;
import app.request.RequestFactory;

import toast.ToastUtil;

import app.ui.ComplianceApprovalAdapter;
import app.ui.DownloadAdapter;

public class ComplianceApprovalDetails extends BaseActivity {

    /**
     * Static so that getItemView can reach the grid without an activity reference; each
     * showPreviewGrid call looks it up again and gives it a new adapter and layout manager.
     */
    static RecyclerView previewRecycler;
    public static Toolbar toolbar;
    /**
     * Single dialog used by showProgress and hideProgress for every request. prepareFiles and
     * prepareUploadFiles replace it with a new instance, so later show and hide calls act on
     * whichever instance was created last.
     */
    public static ProgressDialog progressDialog;
    public static TooltipHelper prefHelper;
    public static ComplianceApprovalAdapter previewAdapter;
    public static Activity currentActivity;
    public static TextView imageUploadButton;
    public static TextView docUploadButton;
    /**
     * URIs picked through the image and document pickers. onActivityResult appends to these lists
     * only after the 100 MB check passes, and refreshFileLists merges them into allFileUris. They
     * are static, so they outlive one activity instance until clearFileState or an
     * unsupported-file reply empties them.
     */
    public static ArrayList<Uri> imageUris = new ArrayList<Uri>();
    public static ArrayList<Uri> documentUris = new ArrayList<Uri>();
    /**
     * baseSizeBytes is added to every size check in onActivityResult, and this class only reads
     * it. totalSizeBytes is reset and summed by refreshFileLists and is also grown by showFileList
     * for files staged on the server.
     */
    public static long baseSizeBytes = 0, totalSizeBytes = 0;
    /**
     * Grows by each file's size in refreshFileLists; only clearFileState sets it back to 0.
     */
    public static int totalFileBytes;
    /**
     * fileNames, allFileUris and fileSizes are kept index-aligned: refreshFileLists builds all
     * three in one loop over the same URIs. prepareUploadFiles treats a non-empty fileNames as
     * "files were picked".
     */
    public static ArrayList<String> fileNames = new ArrayList<String>();
    public static ArrayList<Uri> allFileUris = new ArrayList<Uri>();
    public static ArrayList<Long> fileSizes = new ArrayList<Long>();
    public static ArrayList<String> selectedFileNames = new ArrayList<>();
    /**
     * The task on screen. loadTask takes it from the first approval row for the selected history
     * id, and nearly every handler and request builder reads its ids, dates and file names.
     */
    private static ComplianceApp currentTask;
    /**
     * Request codes passed to startActivityForResult by the two pickers and matched in
     * onActivityResult; the confirmation screen uses 888 instead.
     */
    private final int docImageRequestCode = 233;
    private final int docRequestCode = 234;
    public ListView fileListView;
    public RequestFactory fileService;
    public DownloadAdapter fileListAdapter;
    /**
     * Names, sizes and keys of the files in the current pick. prepareFiles recreates the name and
     * size lists on each call, and they are emptied on an unsupported-file reply and by
     * clearFileState.
     */
    public ArrayList<String> uploadFileNames = new ArrayList<String>();
    public ArrayList<Long> uploadFileSizes = new ArrayList<Long>();
    public ArrayList<String> uploadFileKeys = new ArrayList<String>();
    public ArrayList<Uri> pendingUris = new ArrayList<Uri>();
    private RecyclerView.LayoutManager layoutManager;
    private DatabaseCleaner preferenceStore;
    private ComplianceRepository configStore;
    private Spinner actionSpinner;
    /**
     * Spinner choices. Index 0, "Select", is a placeholder that onSubmitClick rejects. The other
     * labels are compared as literal text in actionSelectedListener, onSubmitClick,
     * validateAndSubmit and onActivityResult, so renaming one means changing all those
     * comparisons.
     */
    private String[] concurActions = {"Select", "Concurrence", "Rectify", "Reject"};
    private String[] approveActions = {"Select", "Approve", "Rectify", "Reject"};
    /**
     * Compared with currentTask.getAction() in loadTask; a match loads concurActions into the
     * spinner instead of approveActions.
     */
    private String concurType = "Concur";
    private int itemPosition;
    private boolean isUploading;
    private Button submitButton, prevButton, nextButton;
    private boolean isSubmitting;
    private TextView uploadedSizeText;
    private TextView documentSizeText;
    private LinearLayout onOccurrenceLayout;
    private LinearLayout fileUploadLayout;
    private LinearLayout remarksRow;
    private TableRow actionRow, statusRow, uploadRow, concurrenceRow, rejectRemarkRow;
    private TableRow validityRow;
    private TableRow nextDueDateRow, downloadCard;
    private RelativeLayout fileSizeLayout, imageHistoryLayout;
    private LinearLayout recallRemarksLayout;
    private TextView recallRemarksText;
    private List<FileItem> fileItems = new ArrayList<FileItem>();
    private List<String> attachedNames = new ArrayList<>();
    private List<ComplianceApp> taskApprovals;
    /**
     * parsedDueDate comes from the next due date, either read in loadTask or re-read in
     * onSubmitClick. parseDate returns null for text it cannot parse, such as the "Pick a Date"
     * placeholder, so this can be null during validation.
     */
    private Date parsedDueDate, parsedValidityDate;
    private List<String> approverNames;
    private ImageView interimImage, historyImage, compHistoryImage;
    private int legalEntityId;
    private EditText rejectRemarks;
    private TextView domainText, unitNameText, frequencyText, docDateText, assignDateText,
            statusText, dueDateText, docRefNumText, uploadDateText, onOccurRemarksText,
            ageingText, validityDateText, concurrenceText, remarksText, complianceNameText, notApplicableText;
    private TextView actionLabel, remarksLabel, nextDueLabel, docUploadDateText, interimLabel, attachedDocsLabel;
    private ImageView systemRemarksButton, unitAddressButton, complianceDescButton, eventDetailsButton;
    private String systemRemarks;
    /**
     * Frequency labels compared with currentTask.getCompFreq() in loadTask and onSubmitClick to
     * decide which date rows are shown and which date rules apply.
     */
    private String periodicalType = "Periodical";
    private String reviewType = "Review";
    private String flexiReviewType = "Flexi Review";
    private String eventType = "Event";
    private EncryptionHelper cryptoHelper;
    /**
     * One listener shared by six buttons. It switches on the view id: three ids show plain text
     * dialogs, one builds an event-details dialog, and the two upload buttons record the click and
     * open a picker.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.systemRemarks:
                    new AlertDialog.Builder(ComplianceApprovalDetails.this).setTitle("Remarks:")
                            .setIcon(R.drawable.ic_info)
                            .setMessage(systemRemarks).setCancelable(false)
                            .setNegativeButton("Close", null)
                            .show();
                    break;
                case R.id.imageunitAddress:
                    new AlertDialog.Builder(ComplianceApprovalDetails.this).setMessage(currentTask.getUnitAddress())
                            .setCancelable(false)
                            .setNegativeButton("Close", null)
                            .show();
                    break;
                case R.id.imagecomplianceDescription:
                    new AlertDialog.Builder(ComplianceApprovalDetails.this).setMessage(currentTask.getDescription())
                            .setCancelable(false)
                            .setNegativeButton("Close", null)
                            .show();
                    break;
                case R.id.imageEventDetails:
                    LayoutInflater inflater = LayoutInflater.from(ComplianceApprovalDetails.this);
                    View view = inflater.inflate(R.layout.layout_event_details, null);
                    TextView eventName = (TextView) view.findViewById(R.id.eventNameValue);
                    TextView eventDate = (TextView) view.findViewById(R.id.eventDateValue);

                    // When the event date contains a space, only the text before the first space
                    // is shown, so a value carrying a time part shows its date alone. Otherwise
                    // the whole value is shown.
                    String[] date = null;
                    if (currentTask.getEventDate().contains(" ")) {
                        date = currentTask.getEventDate().split(" ");
                    }
                    eventName.setText("" + currentTask.getEventName());

                    if (date != null && date.length > 1) {
                        eventDate.setText("" + date[0]);
                    } else {
                        eventDate.setText("" + currentTask.getEventDate());
                    }

                    new AlertDialog.Builder(ComplianceApprovalDetails.this).setView(view)
                            .setCancelable(false)
                            .setNegativeButton("Close", null)
                            .show();
                    break;
                case R.id.docUpload:
                    AnalyticsTracker.getInstance().trackClick(v);
                    openDocumentPicker();

                    break;
                case R.id.imageUpload:
                    AnalyticsTracker.getInstance().trackClick(v);
                    openImagePicker();

                    break;

                default:
                    break;
            }
        }
    };
    /**
     * Set by deleteFile to the stored server-side name to remove, and read again by
     * handleRemoveResponse when the reply arrives, so it must not change between the request and
     * its reply.
     */
    private String lastFileName = "";
    /**
     * totalTasks is replaced by the database count in every loadTask call. listPosition is always
     * clamped into 0..totalTasks-1 there, and prev/next use it for their bounds.
     */
    private int totalTasks;
    private int listPosition;
    private int scrollPosition;
    private String formattedDate;
    private String originalDueDate = "";
    /**
     * Parts of the task's due date-time, filled by parseDueDate. All three being zero means
     * nothing was parsed, and then formatCurrentDate and openDatePicker fall back to today.
     */
    private int dueDay = 0, dueMonth = 0, dueYear = 0;
    private String successMessage = "Approved successfully";
    /**
     * Copy of the task's remarks-history count. Any nonzero value lets onSubmitClick skip the
     * rules that a next due date must be picked and must lie after the reference date.
     */
    private int revisionCount = 0;
    /**
     * Largest allowed gap in days, either side, between the validity date and the next due date. A
     * value of 0 switches the check off.
     */
    private int maxValidityDays;
    /**
     * Filled from the confirmation screen's result (request 888) and sent in both the approval and
     * the upload request. Every path that does not go through that screen resets them to "" and
     * false first.
     */
    private boolean passwordValidated = false;
    private String password = "";
    private Calendar calendar;
    private String dueDateTime = "", nextDueDateTime = "";
    /**
     * Copy of currentTask.getApproveStatus(). In loadTask, 0 hides the validity row; in
     * onSubmitClick, only the value 1 enforces the next-due-date ordering rule.
     */
    private int approvalState = 0;
    private int dueHour = 0, dueMinute = 0;
    private DatabaseHelper dbHelper;
    /**
     * Megabyte total of the current selection, as set by updateSizeFromBytes or summed by
     * showFileList. onActivityResult compares it with 100 right after updating it.
     */
    double totalSizeMb = 0;
    private int fileLimit = 50;
    /**
     * Reacts to the spinner choice. Concurrence, Approve and Reject show only the task's existing
     * files, and Reject also shows the remarks field. Rectify opens the upload area and asks the
     * server for files already staged for this task.
     */
    private AdapterView.OnItemSelectedListener actionSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


            switch (actionSpinner.getSelectedItem().toString()) {
                case "Concurrence":
                case "Approve":
                    // Rebuilds the list of the task's already uploaded files, replacing any staged
                    // entries that Rectify may have added to the adapter.
                    setupFileList();
                    rejectRemarkRow.setVisibility(View.GONE);
                    fileUploadLayout.setVisibility(View.GONE);
                    break;
                case "Reject":
                    setupFileList();
                    rejectRemarkRow.setVisibility(View.VISIBLE);
                    fileUploadLayout.setVisibility(View.GONE);
                    break;
                case "Rectify":
                    rejectRemarkRow.setVisibility(View.VISIBLE);
                    fileUploadLayout.setVisibility(View.VISIBLE);
                    // Rectify starts from an empty local selection: the static lists are cleared,
                    // the grid is redrawn empty, and postFileListRequest reloads what the server
                    // still holds for this task.
                    clearFileState();
                    showPreviewGrid(allFileUris);
                    postFileListRequest();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * newFileEntries collects one entry per file sent in a multipart upload (filled in
     * uploadTempFiles). handleFileSaveResponse stores pendingFileEntries and newFileEntries on
     * success and then resets both.
     */
    private JSONArray pendingFileEntries = new JSONArray();
    private JSONArray storedFileEntries = new JSONArray();
    private JSONArray newFileEntries = new JSONArray();

    /**
     * Returns the grid item view at pos, or null when that position is not laid out. It needs
     * showPreviewGrid to have run, because previewRecycler is set only there.
     */
    public static View getItemView(int pos) {

        return previewRecycler.getLayoutManager().findViewByPosition(pos);
    }

    /**
     * Handles get_interim_details. The decrypted reply is [status, rows]; each row becomes a
     * InterimRecord and opens InterimActivity. The text "null" for documents becomes an empty name.
     * An empty row list only shows a toast.
     */
    private void handleInterimResponse(JsonRequest.ApiResponse r) {
        hideProgress();
        String outJSON = r.body;
        try {
            JSONArray result = new JSONArray(cryptoHelper.decryptWithDdKey(outJSON));
            String returnValue = result.getString(0);
            if (returnValue.equalsIgnoreCase(getResources().getString(R.string.response_interim_history_success))) {
                JSONArray requestArray = result.getJSONArray(1);

                if (requestArray.length() > 0) {
                    DatabaseHelper db = DatabaseHelper.getInstance(ComplianceApprovalDetails.this);
                    // Legal entity ids are read from the helper, and 0 triggers the fallback
                    // below; the same pair of calls appears in every request builder.
                    int leId = ObsanexHelper.getInstance().getLegalEntityId(getApplicationContext());
                    if (leId == 0) {
                        leId = ObsanexHelper.getInstance().getOnetimeEntityId(getApplicationContext());
                    }
                    ArrayList<InterimRecord> historyItems = new ArrayList<InterimRecord>();
                    for (int i = 0; i < requestArray.length(); i++) {
                        JSONObject object = requestArray.getJSONObject(i);
                        String fileName = object.getString("documents");
                        if (fileName.equalsIgnoreCase("null")) {
                            fileName = "";
                        }
                        // The reply keys are read strictly: a missing key or a non-integer
                        // document_size throws, the catch at the end drops the whole reply, and no
                        // activity opens.
                        InterimRecord historyItem = new InterimRecord(fileName, object.getString("remarks"), object.getString("activity_on"), object.getInt("document_size"));

                        historyItems.add(historyItem);
                    }

                    Intent iInterim = new Intent(ComplianceApprovalDetails.this, InterimActivity.class);
                    Bundle data = new Bundle();
                    data.putParcelableArrayList("comp_histories", historyItems);
                    data.putString(getResources().getString(R.string.response_start_date), currentTask.getStartDate());
                    data.putInt(getResources().getString(R.string.d_id), currentTask.getDomainId());
                    // The country id is not in the reply; it is looked up locally from the legal
                    // entity id.
                    data.putInt(getResources().getString(R.string.c_id), db.repository.getCountryIdByLegalEntity(db, leId));
                    data.putInt(getResources().getString(R.string.u_id), currentTask.getUnitId());
                    data.putBoolean("is_approval", true);
                    data.putInt(getResources().getString(R.string.le_id), leId);
                    iInterim.putExtras(data);
                    startActivity(iInterim);
                } else {
                    ToastUtil.show(ComplianceApprovalDetails.this, getString(R.string.no_data_available), Toast.LENGTH_LONG, 3);
                }
            } else if (returnValue.equals(getResources().getString(R.string.invalid_session))) {
                ToastUtil.show(ComplianceApprovalDetails.this, getString(R.string.session_expired), Toast.LENGTH_LONG, 3);

                ObsanexHelper.logout(ComplianceApprovalDetails.this);

                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On success, both stored file lists are emptied and the local history row for this task is
     * deleted. The result is 0 when no tasks remain and 1 otherwise. When tasks remain, the screen
     * then moves to the previous position, and loadTask clamps -1 to 0; otherwise it finishes.
     * For example, approving position 3 of 5 shows position 2 of the remaining 4.
     */
    private void handleApproveResponse(JsonRequest.ApiResponse r) {
        hideProgress();
        String outJSON = r.body;
        try {
            JSONArray result = new JSONArray(cryptoHelper.decryptWithDdKey(outJSON));
            String response = result.getString(0);
            if (response.equals(getResources().getString(R.string.approve_compliance_success))) {

                // Both temp stores are emptied so that files staged for this task are not attached
                // to the next one.
                ObsanexHelper.getInstance().replaceTempApproval(dbHelper, ComplianceApprovalDetails.this, "");
                ObsanexHelper.getInstance().replaceTempContentApproval(dbHelper, ComplianceApprovalDetails.this, "");
                clearFileState();
                ToastUtil.show(getApplicationContext(), successMessage, Toast.LENGTH_SHORT, 1);
                hideProgress();
                // Deleting the local row shrinks the list that getCompliancesByUnit returns, which
                // is what makes the count below and loadTask see one fewer task.
                dbHelper.cleaner.deleteComplianceAppHistory(dbHelper, currentTask.getCompHistoryId());


                DatabaseHelper helper = DatabaseHelper.getInstance(AppController.getAppContext());
                ArrayList<ComplianceFiterItem> complianceItems = helper.repository.getCompliancesByUnit(helper, ComplianceState.progressMax);

                Intent intent = new Intent();
                intent.putExtra("approve_status", "success");

                if (complianceItems.size() == 0) {
                    setResult(0, intent);
                    finish();
                } else {
                    setResult(1, intent);
                    // loadTask reads the list again, so the new position indexes the shortened
                    // list.
                    loadTask(listPosition - 1);
                }

            } else if (response.equals(getResources().getString(R.string.response_invalid_password))) {
                ToastUtil.show(ComplianceApprovalDetails.this, getResources().getString(R.string.message_invalid_password), Toast.LENGTH_LONG, 3);
            } else if (response.equals(getResources().getString(R.string.response_not_enough_disk_space))) {
                ToastUtil.show(ComplianceApprovalDetails.this, getResources().getString(R.string.message_not_enough_disk_space), Toast.LENGTH_LONG, 3);
            } else if (response.equals(getResources().getString(R.string.invalid_session))) {
                ToastUtil.show(ComplianceApprovalDetails.this, getString(R.string.session_expired), Toast.LENGTH_LONG, 3);

                ObsanexHelper.logout(ComplianceApprovalDetails.this);
                finish();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the temp_file_list reply, requested when Rectify is chosen. The second element is an
     * object whose file_info array lists files already staged on the server. A non-empty list is
     * shown together with the task's existing files, and an empty one empties both local temp
     * stores so they agree with the server.
     */
    private void handleTempFilesResponse(JsonRequest.ApiResponse r) {
        hideProgress();
        String outJSON = r.body;
        try {
            JSONArray result = new JSONArray(cryptoHelper.decryptWithDdKey(outJSON));
            Log.d("Tempfile", "Tempfile list resp " + result);
            String returnValue = result.getString(0);
            if (returnValue.equalsIgnoreCase(getResources().getString(R.string.response_temp_files_success))) {
                JSONArray requestArray = result.getJSONObject(1).getJSONArray("file_info");

                if (requestArray.length() > 0) {
                    showFileList("", requestArray);
                } else {
                    ObsanexHelper.getInstance().replaceTempApproval(dbHelper, ComplianceApprovalDetails.this, "");
                    ObsanexHelper.getInstance().replaceTempContentApproval(dbHelper, ComplianceApprovalDetails.this, "");
                }
            } else if (returnValue.equals(getResources().getString(R.string.invalid_session))) {
                ToastUtil.show(ComplianceApprovalDetails.this, getString(R.string.session_expired), Toast.LENGTH_LONG, 3);

                ObsanexHelper.logout(ComplianceApprovalDetails.this);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the reply to the Base64 upload built by buildUploadDocs. Only file_upload_success
     * goes on to submitWithProgress, which sends the approval itself. The other known results show
     * a toast and stop, and an unknown result does nothing.
     */
    private void handleFileUploadResponse(JsonRequest.ApiResponse r) {
        String returnValue = "";
        try {
            hideProgress();
            String outJSON = r.body;
            JSONArray result = new JSONArray(cryptoHelper.decryptWithDdKey(outJSON));
            returnValue = result.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The result is dispatched even when decoding failed, with an empty value
            if (returnValue.equals(getResources().getString(R.string.file_upload_success))) {
                submitWithProgress();
            } else if (returnValue.equals(getResources().getString(R.string.response_invalid_password))) {
                ToastUtil.show(ComplianceApprovalDetails.this, getResources().getString(R.string.message_invalid_password), Toast.LENGTH_LONG, 3);
            } else if (returnValue.equals(getResources().getString(R.string.response_unsupported_file))) {

                ToastUtil.show(ComplianceApprovalDetails.this, getResources().getString(R.string.message_unsupported_file), Toast.LENGTH_LONG, 3);

                // An unsupported file discards every staged entry and both URI lists, then redraws
                // the empty grid, so the user has to pick the files again.
                pendingFileEntries = new JSONArray();
                uploadFileKeys.clear();
                uploadFileNames.clear();
                uploadFileSizes.clear();

                imageUris.clear();
                documentUris.clear();

                refreshFileLists(imageUris, documentUris);

            } else if (returnValue.equals(getResources().getString(R.string.file_upload_failed))) {
                ToastUtil.show(getApplicationContext(), getResources().getString(R.string.message_file_upload_failed), Toast.LENGTH_SHORT, 1);
            } else if (returnValue.equals(getResources().getString(R.string.file_missed_list))) {
                ToastUtil.show(getApplicationContext(), getResources().getString(R.string.file_missed_message), Toast.LENGTH_SHORT, 3);
            } else if (returnValue.equals(getResources().getString(R.string.invalid_session))) {
                ToastUtil.show(ComplianceApprovalDetails.this, getString(R.string.session_expired), Toast.LENGTH_LONG, 3);

                ObsanexHelper.logout(ComplianceApprovalDetails.this);
                finish();
            }
        }
    }

    /**
     * The multipart reply is plain text, not encrypted like the JSON replies. On "success", the
     * entries built during the upload are appended to the stored temp approval list (or replace
     * it when it is empty), and pendingFileEntries go to the temp content approval store. Both
     * buffers are then reset so that the next upload does not store the same entries twice.
     */
    private void handleFileSaveResponse(NetworkResponse r) {
        // new String(byte[]) decodes with the platform's default charset.
        String resultResponse = new String(r.data);
        hideProgress();
        hideProgress();
        if (resultResponse.equalsIgnoreCase("success")) {
            ToastUtil.show(getApplicationContext(), resultResponse, Toast.LENGTH_SHORT, 4);


            try {
                JSONArray newTempFilesJson = new JSONArray();
                JSONArray oldTempFilesJson = new JSONArray();

                String storedFiles = ObsanexHelper.getInstance().getTempApproval(dbHelper, ComplianceApprovalDetails.this);
                // An empty stored string means nothing has been staged yet; it is skipped because
                // org.json cannot parse an empty text as an array.
                if (!storedFiles.equalsIgnoreCase("")) {
                    newTempFilesJson = new JSONArray(storedFiles);
                }
                if (newTempFilesJson.length() > 0) {

                    // New entries are appended after the stored ones, so files from earlier
                    // uploads of this task are kept.
                    for (int i = 0; i < newFileEntries.length(); i++) {
                        newTempFilesJson.put(newFileEntries.getJSONObject(i));
                    }
                    ObsanexHelper.getInstance().replaceTempApproval(dbHelper, ComplianceApprovalDetails.this, newTempFilesJson.toString());
                } else {
                    ObsanexHelper.getInstance().replaceTempApproval(dbHelper, ComplianceApprovalDetails.this, newFileEntries.toString());
                }

                if (oldTempFilesJson.length() > 0) {
                    for (int i = 0; i < pendingFileEntries.length(); i++) {
                        oldTempFilesJson.put(pendingFileEntries.getJSONObject(i));
                    }
                    ObsanexHelper.getInstance().replaceTempContentApproval(dbHelper, ComplianceApprovalDetails.this, oldTempFilesJson.toString());
                } else {
                    ObsanexHelper.getInstance().replaceTempContentApproval(dbHelper, ComplianceApprovalDetails.this, pendingFileEntries.toString());

                }

                newFileEntries = new JSONArray();
                pendingFileEntries = new JSONArray();


            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            ToastUtil.show(ComplianceApprovalDetails.this, getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
        }
    }

    /**
     * The number passed to openDatePicker travels to onDatePicked: 1 writes the validity date and
     * 2 writes the next due date.
     */
    private void onValidityDateClick(View v) {
        openDatePicker(1);
    }

    private void onDueDateClick(View v) {
        openDatePicker(2);
    }

    /**
     * Checks the form before any request, in this order: network, an action other than Select,
     * remarks for Reject and Rectify, then date rules that depend on frequency. Each failing check
     * shows a toast and stops, and a passing form goes to validateAndSubmit.
     */
    private void onSubmitClick(View v) {
        if (NetworkUtil.isConnected(ComplianceApprovalDetails.this)) {

            // The next due date is re-read only while its row is visible; otherwise parsedDueDate
            // keeps the value set in loadTask, which may be null.
            if (nextDueDateRow.getVisibility() == View.VISIBLE) {
                parsedDueDate = parseDate(dueDateText.getText().toString());
            }
            // formatCurrentDate returns the parsed due date when there is one, else today, and
            // parseDate turns that text back into a Date; this is the reference the next due date
            // must be after.
            Date currentDate = parseDate(formatCurrentDate());
            if (actionSpinner.getSelectedItem().equals("Select")) {
                ToastUtil.show(getApplicationContext(), getString(R.string.select_action), Toast.LENGTH_SHORT, 3);
            } else if (actionSpinner.getSelectedItem().equals("Reject") && ObsanexHelper.isEmptyString(rejectRemarks.getText().toString())
                    || actionSpinner.getSelectedItem().equals("Rectify") && ObsanexHelper.isEmptyString(rejectRemarks.getText().toString())) {
                ToastUtil.show(getApplicationContext(), getString(R.string.remarks_required), Toast.LENGTH_SHORT, 3);
            } else {
                if (currentTask.getCompFreq().equals(periodicalType)) {
                    if (!validityDateText.getText().toString().equals("Pick a Date")) {
                        parsedValidityDate = parseDate(validityDateText.getText().toString());
                        Calendar c = Calendar.getInstance();
                        c.setTime(parsedValidityDate);
                        Calendar c1 = Calendar.getInstance();
                        c1.setTime(parsedDueDate);
                        // Whole days from the next due date to the validity date, truncated toward
                        // zero. A validity date 10 days after the due date gives 10, and 10 days
                        // before gives -10.
                        long getResultDays = ((c.getTimeInMillis() - c1.getTimeInMillis()) / (24 * 60 * 60 * 1000));
                        // The | operator binds tighter than &&, so this is (outside
                        // ±maxValidityDays) and (maxValidityDays is not 0). With a limit of 7, a
                        // gap of 10 shows the toast; with a limit of 15 or 0 it passes.
                        if ((getResultDays > maxValidityDays) | (getResultDays < -maxValidityDays) && (maxValidityDays != 0)) {
                            ToastUtil.show(AppController.getAppContext(), "Validity Date must be Before/ After " + maxValidityDays + " Days of Next Due Date for COMPLIANCE",
                                    Toast.LENGTH_SHORT, 3);
                        } else {
                            // The task passes if it has revisions, or the next due date is after
                            // the reference date, or approvalState is not 1. Only state 1 with no
                            // revisions enforces the date order.
                            if (revisionCount != 0 || parsedDueDate.compareTo(currentDate) > 0 || approvalState != 1) {
                                // Without revisions, a next due date must actually have been
                                // picked and not left as the placeholder.
                                if (revisionCount != 0 || !dueDateText.getText().toString().equals("Pick a Date")) {
                                    validateAndSubmit();
                                } else {
                                    ToastUtil.show(getApplicationContext(), getString(R.string.enter_next), Toast.LENGTH_LONG, 3);
                                }
                            } else {
                                ToastUtil.show(getApplicationContext(), getString(R.string.next_gt_current), Toast.LENGTH_SHORT, 3);
                            }
                        }
                    } else {
                        // Without a validity date, parsedDueDate may be null. The null test comes
                        // before compareTo, so || stops there and no comparison is made on a null
                        // date.
                        if (revisionCount != 0 || parsedDueDate == null || parsedDueDate.compareTo(currentDate) > 0 || approvalState != 1) {
                            if (revisionCount != 0 || !dueDateText.getText().toString().equals("Pick a Date")) {
                                validateAndSubmit();
                            } else {
                                ToastUtil.show(getApplicationContext(), getString(R.string.enter_next), Toast.LENGTH_LONG, 3);
                            }
                        } else {
                            ToastUtil.show(getApplicationContext(), getString(R.string.next_gt_current), Toast.LENGTH_SHORT, 3);
                        }
                    }
                } else if (currentTask.getCompFreq().equals(reviewType) || currentTask.getCompFreq().equals(flexiReviewType)) {
                    // Review frequencies need a picked next due date unless there are revisions,
                    // while the validity date stays optional and is range-checked only when one
                    // was picked.
                    if (revisionCount == 0 && dueDateText.getText().toString().equals("Pick a Date")) {
                        ToastUtil.show(getApplicationContext(), getString(R.string.enter_next), Toast.LENGTH_SHORT, 3);
                    } else {
                        if (revisionCount != 0 || parsedDueDate.compareTo(currentDate) > 0 || approvalState != 1) {
                            if (validityDateText.getText().toString().equals("Pick a Date")) {
                                validateAndSubmit();
                            } else {
                                parsedValidityDate = parseDate(validityDateText.getText().toString());
                                Calendar c = Calendar.getInstance();
                                c.setTime(parsedValidityDate);
                                Calendar c1 = Calendar.getInstance();
                                c1.setTime(parsedDueDate);
                                long getResultDays = ((c.getTimeInMillis() - c1.getTimeInMillis()) / (24 * 60 * 60 * 1000));
                                if ((getResultDays > maxValidityDays) | (getResultDays < -maxValidityDays) && (maxValidityDays != 0)) {
                                    ToastUtil.show(AppController.getAppContext(), "Validity Date must be Before/ After " + maxValidityDays + " Days of Next Due Date for COMPLIANCE",
                                            Toast.LENGTH_SHORT, 3);
                                } else {
                                    validateAndSubmit();
                                }
                            }
                        } else {
                            ToastUtil.show(getApplicationContext(), getString(R.string.next_gt_current), Toast.LENGTH_SHORT, 3);
                        }
                    }
                } else {
                    // Frequencies other than periodical and review have no date rules.
                    validateAndSubmit();
                }
            }
        } else {
            ToastUtil.show(getApplicationContext(), getString(R.string.no_internet), Toast.LENGTH_SHORT, 3);
        }
    }

    private void onPrevTaskClick(View v) {
        // Prev and next ignore taps at the ends of the list, so loadTask only ever gets a position
        // inside 0..totalTasks-1 from here.
        if (totalTasks > 0) {
            if (listPosition > 0) {
                loadTask(listPosition - 1);
            }
        }
    }

    private void onNextTaskClick(View v) {
        if (totalTasks > 0) {
            if (listPosition < totalTasks - 1) {
                loadTask(listPosition + 1);
            }
        }
    }

    private void onDatePicked(int whichPicker, DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
        // The shared calendar field is overwritten with the picked day. The text is written as
        // dd-MMM-yyyy in the US locale, the same pattern formatCurrentDate uses, and the next due
        // date text is later read back through parseDate.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
        switch (whichPicker) {
            case 1:
                validityDateText.setText(sdf.format(calendar.getTime()));
                break;
            case 2:
                dueDateText.setText(sdf.format(calendar.getTime()));
                break;

            default:
                break;
        }
    }

    /**
     * Error listener of the multipart temp upload. The response body is compared as text with
     * several resource strings. An unsupported file discards every staged entry and URI and
     * reloads the same task through loadTask, which also resets the form.
     */
    private void handleUploadError(VolleyError error) {
        // A timeout or lost connection has no response; it falls to the generic message below.
        String resultResponse = error.networkResponse == null ? getString(R.string.process_failed)
                : new String(error.networkResponse.data);
        try {
            hideProgress();
            if (resultResponse.equalsIgnoreCase("invalid request")) {
                ToastUtil.show(getApplicationContext(), getResources().getString(R.string.message_file_upload_failed), Toast.LENGTH_SHORT, 1);
            } else if (resultResponse.equalsIgnoreCase(getResources().getString(R.string.message_unsupported_file))) {
                Log.d("UnSupported", "UnSupported file");
                pendingFileEntries = new JSONArray();
                uploadFileKeys.clear();
                uploadFileNames.clear();
                uploadFileSizes.clear();
                newFileEntries = new JSONArray();
                imageUris.clear();
                documentUris.clear();
                // Reloading the same position redraws the task with the upload area hidden and the
                // spinner back on its first entry.
                loadTask(listPosition);
                ToastUtil.show(ComplianceApprovalDetails.this, getResources().getString(R.string.message_unsupported_file), Toast.LENGTH_LONG, 3);
            } else if (resultResponse.equalsIgnoreCase(getResources().getString(R.string.file_upload_failed))) {
                ToastUtil.show(getApplicationContext(), getResources().getString(R.string.message_file_upload_failed), Toast.LENGTH_SHORT, 1);
            } else if (resultResponse.equalsIgnoreCase(getResources().getString(R.string.file_missed_list))) {
                ToastUtil.show(getApplicationContext(), getResources().getString(R.string.file_missed_message), Toast.LENGTH_SHORT, 3);
            } else if (resultResponse.equalsIgnoreCase(getResources().getString(R.string.invalid_session))) {
                ToastUtil.show(ComplianceApprovalDetails.this, getString(R.string.session_expired), Toast.LENGTH_LONG, 3);

                ObsanexHelper.logout(ComplianceApprovalDetails.this);
                finish();
            } else {
                // Any other body is shown to the user as it is.
                ToastUtil.show(getApplicationContext(), resultResponse, Toast.LENGTH_SHORT, 4);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onToolbarBackClick(View v) {
        AnalyticsTracker.getInstance().trackClick(v);
        onBackPressed();
    }

    /**
     * Merges the files staged on the server (arr) with the task's existing files and shows them in
     * the download list. Each staged entry adds its size to totalSizeMb and totalSizeBytes and is
     * marked true, while existing files come from buildFileList with size 0 and false. When both
     * sources are empty, the download card is hidden.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showFileList(String from, JSONArray arr) {
        try {
            // A new list lets buildFileList add every existing file, before the server entries are
            // appended after them.
            fileItems = new ArrayList<FileItem>();
            buildFileList();
            if (arr.length() > 0 || fileItems.size() > 0) {
                if (arr.length() > 0) {
                    for (int i = 0; i < arr.length(); i++) {
                        // bytesToMegabytes gives 3.0 for 3145728 bytes, and that is added to the
                        // running megabyte total shown below.
                        totalSizeMb += bytesToMegabytes(arr.getJSONObject(i).getLong("file_size"));
                        totalSizeBytes += arr.getJSONObject(i).getLong("file_size");
                        FileItem fi = new FileItem(arr.getJSONObject(i).getString("file_name"), arr.getJSONObject(i).getLong("file_size"), true);
                        fileItems.add(fi);
                    }
                }
                for (int i = 0; i < fileItems.size(); i++) {

                    // Entries with empty names come from a task whose file name is empty and are
                    // dropped before display.
                    if (fileItems.get(i).getName().equalsIgnoreCase("")) {
                        fileItems.remove(i);
                    }
                }

                updateTotalSizeLabel(totalSizeMb);

                // The adapter receives currentTask along with the list.
                fileListAdapter = new DownloadAdapter(ComplianceApprovalDetails.this, fileItems, currentTask);
                fileListAdapter.notifyDataSetChanged();
                fileListView.setAdapter(fileListAdapter);
                fileListAdapter.notifyDataSetChanged();
                downloadCard.setVisibility(View.VISIBLE);
                uploadRow.setVisibility(View.VISIBLE);
            } else {
                downloadCard.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the task at the given position. It first clears upload inputs and per-task views, then
     * reads the task list from the database, clamps the position, and fills the views and wires
     * the listeners for the chosen task. It is called from onCreate, prev/next, after a successful
     * approval and after an unsupported-file error, so it starts by resetting what the previous
     * task left behind.
     */
    private void loadTask(int position) {

        clearFileInputs();
        resetTaskViews();
        listPosition = position;
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(AppController.getAppContext());
        ArrayList<ComplianceFiterItem> complianceItems = databaseHelper.repository.getCompliancesByUnit(databaseHelper, ComplianceState.progressMax);
        totalTasks = complianceItems.size();
        // With no tasks left, result 1 is set and the screen closes before any view is touched.
        if (totalTasks == 0) {
            setResult(1);
            finish();
            return;
        }
        // Clamping lets callers pass neighbours freely: -1 after approving the first task becomes
        // 0, and 5 in a list of 5 becomes 4.
        if (listPosition < 0) {
            listPosition = 0;
        }
        if (listPosition >= totalTasks) {
            listPosition = totalTasks - 1;
        }
        // Prev is shown only when an earlier task exists and next only when a later one does; a
        // single task hides both.
        if (totalTasks > 1) {
            if (listPosition > 0) {
                prevButton.setVisibility(View.VISIBLE);
            } else {
                prevButton.setVisibility(View.INVISIBLE);
            }
            if (listPosition < totalTasks - 1) {
                nextButton.setVisibility(View.VISIBLE);
            } else {
                nextButton.setVisibility(View.INVISIBLE);
            }
        } else {
            nextButton.setVisibility(View.INVISIBLE);
            prevButton.setVisibility(View.INVISIBLE);
        }
        // The list row gives only a history id; the full approval rows are read separately by that
        // id.
        int historyId = complianceItems.get(listPosition).getId();

        taskApprovals = databaseHelper.repository.getComplianceAppsByHistoryId(databaseHelper, historyId);

        try {
            currentTask = taskApprovals.get(0);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }


        // The spinner entries depend on the task's action: Concur uses concurActions, and Approve
        // and every other action use approveActions. The status text and the concurrence row
        // follow the same choice.
        if (currentTask.getAction().equals(concurType)) {
            ArrayAdapter<String> actionList = new ArrayAdapter<String>(this,
                    R.layout.spinner_row, concurActions);
            actionSpinner.setAdapter(actionList);
            concurrenceRow.setVisibility(View.GONE);
            statusText.setText("Submitted");
        } else if (currentTask.getAction().equals("Approve")) {
            ArrayAdapter<String> actionList = new ArrayAdapter<String>(this,
                    R.layout.spinner_row, approveActions);
            actionSpinner.setAdapter(actionList);
            try {
                // Concurrence status "0" shows Submitted and hides the concurrence row, "3" shows
                // Concurred - Rejected, and any other value shows Concurred.
                if (currentTask.getConcurrenceStatus().equalsIgnoreCase("0")) {
                    statusText.setText("Submitted");
                    concurrenceRow.setVisibility(View.GONE);
                } else if (currentTask.getConcurrenceStatus().equalsIgnoreCase("3")) {
                    statusText.setText("Concurred - Rejected");
                    concurrenceRow.setVisibility(View.VISIBLE);
                } else {
                    statusText.setText("Concurred");
                    concurrenceRow.setVisibility(View.VISIBLE);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

        } else {
            ArrayAdapter<String> actionList = new ArrayAdapter<String>(this,
                    R.layout.spinner_row, approveActions);
            actionSpinner.setAdapter(actionList);
            statusText.setText("Approved");

        }
        // An extended due date, when present, replaces the regular one as the date
        // validateAndSubmit compares the document date against.
        originalDueDate = currentTask.getExtendedDueDate().equalsIgnoreCase("") ? currentTask.getDueDate() : currentTask.getExtendedDueDate();
        notApplicableText.setVisibility(View.GONE);
        // A not-applicable task shows its notice and cannot take a validity date.
        if (currentTask.getIsNotApplicable() == 1) {
            notApplicableText.setVisibility(View.VISIBLE);
            validityDateText.setEnabled(false);
        } else {
            validityDateText.setEnabled(true);
        }
        dueDateText.setEnabled(false);
        complianceNameText.setText(currentTask.getComplianceName());
        domainText.setText(currentTask.getDomainName());
        domainText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show the full name only when the label is cut off
                if (ObsanexHelper.isNotEqual(domainText.getLayout().getText().toString(), currentTask.getDomainName())) {
                    new AlertDialog.Builder(ComplianceApprovalDetails.this).setMessage(currentTask.getDomainName())
                            .setCancelable(false)
                            .setNegativeButton("Close", null)
                            .show();
                }
            }
        });
        // Remarks are limited to 500 characters and pass through the helper's non-printable
        // filter.
        remarksText.setFilters(new InputFilter[]{ObsanexHelper.nonPrintableFilter, new InputFilter.LengthFilter(500)});

        remarksText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any text with a < ... > pair holding at least one character, such as "<b>",
                // clears the whole field, not just the match, and shows a toast.
                if (editable.length() > 0) {
                    String str = editable.toString();
                    String pattern = "<([^>]+)>";

                    Pattern r = Pattern.compile(pattern);
                    Matcher m = r.matcher(str);
                    if (m.find()) {
                        editable.clear();
                        ToastUtil.show(ComplianceApprovalDetails.this, "Please check input, it having some invalid characters", Toast.LENGTH_SHORT, 3);
                    }
                }
            }
        });


        // Same filters and tag check as the remarks field; bindViews also sets these filters once.
        rejectRemarks.setFilters(new InputFilter[]{ObsanexHelper.nonPrintableFilter, new InputFilter.LengthFilter(500)});

        rejectRemarks.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    String str = editable.toString();
                    String pattern = "<([^>]+)>";

                    Pattern r = Pattern.compile(pattern);
                    Matcher m = r.matcher(str);
                    if (m.find()) {
                        editable.clear();
                        ToastUtil.show(ComplianceApprovalDetails.this, "Please check input, it having some invalid characters", Toast.LENGTH_SHORT, 3);
                    }
                }
            }
        });

        unitNameText.setText(currentTask.getUnitName());
        unitNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like the domain label, the full unit name pops up only when the laid-out text
                // differs from it, that is, when the label is cut off.
                if (ObsanexHelper.isNotEqual(unitNameText.getLayout().getText().toString(), currentTask.getUnitName())) {
                    new AlertDialog.Builder(ComplianceApprovalDetails.this).setMessage(currentTask.getUnitName())
                            .setCancelable(false)
                            .setNegativeButton("Close", null)
                            .show();
                }
            }
        });


        frequencyText.setText(currentTask.getCompFreq());
        assignDateText.setText(currentTask.getStartDate());
        remarksText.setText(currentTask.getRemarks());
        concurrenceText.setText(currentTask.getConcurredBy());
        uploadDateText.setText(currentTask.getUploadDate());
        docDateText.setText(currentTask.getCompletionDate());
        ageingText.setText(currentTask.getDelayedBy());


        String docRefNumber = currentTask.getDocRefNumber();
        // Every occurrence of the text "null" is removed, including inside a longer value, so an
        // absent reference number shows as empty.
        docRefNumber = docRefNumber.replace("null", "");
        String onOccurredRemarks = currentTask.getOnOccurrenceRemarks();
        onOccurredRemarks = onOccurredRemarks.replace("null", "");
        docRefNumText.setText(docRefNumber);
        onOccurRemarksText.setText(onOccurredRemarks);
        maxValidityDays = currentTask.getValidityDays();

        // dueDateTime is parsed into the due date parts below; nextDueDateTime is shown as the
        // date picker's message.
        dueDateTime = currentTask.getTimeZoneDate();
        nextDueDateTime = currentTask.getTimeZone();

        approvalState = currentTask.getApproveStatus();

        // An empty value leaves the due date parts as they were.
        if (!dueDateTime.equalsIgnoreCase("")) {
            parseDueDate(dueDateTime);
        }

        // Review and periodical tasks show the date rows; the validity row depends on the approval state
        if (currentTask.getCompFreq().equals(flexiReviewType)
                || currentTask.getCompFreq().equals(reviewType)
                || currentTask.getCompFreq().equals(periodicalType)) {
            // State 0 shows the next due date read-only and hides the validity row; other states
            // show both rows.
            if (approvalState == 0) {
                validityRow.setVisibility(View.GONE);
                nextDueDateRow.setVisibility(View.VISIBLE);

                dueDateText.setEnabled(false);
            } else {
                validityRow.setVisibility(View.VISIBLE);
                nextDueDateRow.setVisibility(View.VISIBLE);
            }
        } else {
            validityRow.setVisibility(View.GONE);
            nextDueDateRow.setVisibility(View.GONE);
        }


        // Both the text "null" and an empty value show the placeholder, which onSubmitClick and
        // buildApprovalRequest treat as "no date".
        if (currentTask.getValidityDate().equals("null") || currentTask.getValidityDate().equals("")) {
            validityDateText.setText(R.string.pick_date);
        } else {
            validityDateText.setText(currentTask.getValidityDate());
        }
        if (currentTask.getNextDueDate().equals("null") || currentTask.getNextDueDate().equals("")) {
            dueDateText.setText("Pick a Date");
        } else {
            dueDateText.setText(currentTask.getNextDueDate());
            // parsedDueDate is preset from the task only in state 0, where the row cannot be
            // edited.
            if (approvalState == 0 && !currentTask.getNextDueDate().equalsIgnoreCase("")) {
                parsedDueDate = parseDate(currentTask.getNextDueDate());
            }
        }
        // A task with revisions keeps its next due date fixed, and the count relaxes the checks in
        // onSubmitClick.
        if (currentTask.getCompRemarksHistoryCount() > 0) {
            dueDateText.setEnabled(false);
            revisionCount = currentTask.getCompRemarksHistoryCount();
        }

        if (currentTask.getRemarks().equals("null") || currentTask.getRemarks().equalsIgnoreCase("")) {
            remarksText.setVisibility(View.GONE);
        }
        // With system remarks, the info button appears and both date texts turn INVISIBLE, which
        // also stops them receiving the taps that open the pickers.
        if (!currentTask.getSystemRemarks().equalsIgnoreCase("")) {
            systemRemarks = currentTask.getSystemRemarks();
            systemRemarksButton.setVisibility(View.VISIBLE);
            validityDateText.setVisibility(View.INVISIBLE);
            dueDateText.setVisibility(View.INVISIBLE);
        }
        if (currentTask.getInterimCount() > 0) {
            interimImage.setVisibility(View.VISIBLE);
        }

        if (currentTask.getCompHistoryCount() > 0) {
            compHistoryImage.setVisibility(View.VISIBLE);
        }

        interimImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchComplianceDetails();
            }
        });

        if (currentTask.getOnOccurrenceRemarks().equalsIgnoreCase("") || currentTask.getOnOccurrenceRemarks().equalsIgnoreCase("null")) {
            onOccurrenceLayout.setVisibility(View.GONE);
        }
        // setOnClickListener replaces the previous listener, so calling loadTask again does not
        // stack these click handlers.
        validityDateText.setOnClickListener(this::onValidityDateClick);
        dueDateText.setOnClickListener(this::onDueDateClick);
        systemRemarksButton.setOnClickListener(clickListener);
        unitAddressButton.setOnClickListener(clickListener);
        complianceDescButton.setOnClickListener(clickListener);
        eventDetailsButton.setOnClickListener(clickListener);
        docUploadButton.setOnClickListener(clickListener);
        imageUploadButton.setOnClickListener(clickListener);

        setupFileList();

        actionSpinner.setOnItemSelectedListener(actionSelectedListener);
        submitButton.setOnClickListener(this::onSubmitClick);
        prevButton.setOnClickListener(this::onPrevTaskClick);
        nextButton.setOnClickListener(this::onNextTaskClick);
        // Recall modes come from static flags on ClientMainPage and turn the screen read-only:
        // every action row, submit and navigation button is hidden, and the history, file size and
        // download areas are shown.
        if (ClientMainPage.isApproveRecallMode || ClientMainPage.isRecallMode) {

            if (ClientMainPage.isRecallMode) {
                setTitle("Task Recall");
            } else {
                setTitle("Approve Task Recall");
                recallRemarksLayout.setVisibility(View.VISIBLE);
                recallRemarksText.setText("" + currentTask.getRecallRemarks());
            }
            attachedDocsLabel.setText("Attached Documents:");

            uploadRow.setVisibility(View.GONE);
            validityRow.setVisibility(View.GONE);
            nextDueDateRow.setVisibility(View.GONE);
            statusRow.setVisibility(View.GONE);
            remarksRow.setVisibility(View.GONE);
            concurrenceRow.setVisibility(View.GONE);
            actionRow.setVisibility(View.GONE);
            submitButton.setVisibility(View.GONE);
            prevButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            interimLabel.setVisibility(View.VISIBLE);
            imageHistoryLayout.setVisibility(View.VISIBLE);
            fileSizeLayout.setVisibility(View.VISIBLE);
            downloadCard.setVisibility(View.VISIBLE);
            // History is reachable in recall mode only when the task has remarks history.
            if (currentTask.getCompRemarksHistoryCount() > 0) {
                historyImage.setVisibility(View.VISIBLE);
            }
            if (docRefNumText.getText().toString().equalsIgnoreCase("")) {
                docRefNumText.setText("---");
            }
            if (currentTask.getFileName().equalsIgnoreCase("")) {
                attachedDocsLabel.setText("Attached Documents: ---");

                fileListView.setVisibility(View.GONE);
            } else {
                // In recall mode, the uploaded size label is computed from getDelayedBy read as a
                // byte count.
                updateFileSizeLabel(bytesToMegabytes(Long.parseLong(currentTask.getDelayedBy())));
            }
        } else {
            setTitle(getResources().getString(R.string.title_compliance_approval));
        }
        historyImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRemarksHistory();
            }
        });
        compHistoryImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRemarksHistory();
            }
        });
        // Only event tasks get the event details button.
        if (currentTask.getCompFreq().equals(eventType)) {
            eventDetailsButton.setVisibility(View.VISIBLE);
        } else {
            eventDetailsButton.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds allFileUris from image URIs first, then document URIs, and reads each one's name
     * and size through FileUtil into the aligned lists before redrawing the grid. The parameters
     * shadow the static fields, and the callers shown pass those fields.
     */
    private void refreshFileLists(ArrayList<Uri> imageUris, ArrayList<Uri> docUris) {

        // The lists are replaced rather than cleared, so an adapter built on the old lists keeps
        // the old contents.
        allFileUris = new ArrayList<Uri>();
        fileNames = new ArrayList<String>();
        fileSizes = new ArrayList<Long>();
        if (imageUris != null) {
            allFileUris.addAll(imageUris);
        }

        if (docUris != null) {
            allFileUris.addAll(docUris);
        }
        totalSizeBytes = 0;
        for (int i = 0; i < allFileUris.size(); i++) {
            FileUtil.FileInfo fi = FileUtil.getFileInfo(getApplicationContext(), allFileUris.get(i));

            fileNames.add(fi.name);
            fileSizes.add(fi.size);
            totalFileBytes += fi.size;
            totalSizeBytes += fi.size;
        }

        showPreviewGrid(allFileUris);
    }

    /**
     * Shared error listener for the JSON requests. It hides the dialog at once and handles the
     * failure one second later on a Handler bound to the calling thread, where Volley delivers
     * errors.
     */
    private void onRequestFailed(final VolleyError error) {
        hideProgress();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                handleUploadFailure(error);
            }
        }, 1000);
    }

    /**
     * Adds the task's uploaded file names to fileItems. Names are separated by "||", and a "|"
     * anywhere selects the split path, so "a.pdf||b.png" gives two items. A split name already in
     * the list, compared case-insensitively, is not added again. A single name replaces the whole
     * list with one item, even when that name is empty.
     */
    private void buildFileList() {

        // approverNames is split from getUploadedDocs using the same "||" rule.
        if (currentTask.getUploadedDocs().contains("|")) {
            approverNames = new ArrayList<String>(Arrays.asList(currentTask.getUploadedDocs().split(Pattern.quote("||"))));
        } else {
            approverNames = new ArrayList<String>();
            approverNames.add(currentTask.getUploadedDocs());
        }

        if (currentTask.getFileName().contains("|")) {

            for (String fileName : currentTask.getFileName().split(Pattern.quote("||"))) {

                if (fileItems.size() > 0) {
                    boolean isFileFound = false;
                    for (FileItem fItem : fileItems) {
                        if (fItem.getName().equalsIgnoreCase(fileName)) {
                            isFileFound = true;
                            break;
                        }
                    }
                    if (!isFileFound) {
                        fileItems.add(new FileItem(fileName, 0, false));
                    }
                } else {
                    fileItems.add(new FileItem(fileName, 0, false));
                }

            }
        } else {
            fileItems = new ArrayList<FileItem>();
            fileItems.add(new FileItem(currentTask.getFileName(), 0, false));

        }
        if (fileListAdapter != null) {
            fileListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Expects a day-month-year date with the month as an abbreviation, then a space and
     * hours:minutes. monthAbbrToNumber gives the 1-based month number stored in dueMonth.
     */
    private void parseDueDate(String dueDateTime) {
        if (dueDateTime != null) {
            String[] dateTime = dueDateTime.split(" ");
            String[] date = dateTime[0].split("-");
            String[] time = dateTime[1].split(":");
            dueDay = Integer.valueOf(date[0]);
            dueMonth = Integer.valueOf(ObsanexHelper.getInstance().monthAbbrToNumber(date[1]));
            dueYear = Integer.valueOf(date[2]);
            dueHour = Integer.valueOf(time[0]);
            dueMinute = Integer.valueOf(time[1]);
        }
    }

    /**
     * Returns an empty array when the temp approval store is empty or cannot be parsed.
     */
    private JSONArray getStoredFileArray() {
        JSONArray response = new JSONArray();
        try {
            String oldFromPreference = ObsanexHelper.getInstance().getTempApproval(dbHelper, this);
            JSONArray oldTempFilesUnUsed = new JSONArray();
            response = !oldFromPreference.equalsIgnoreCase("") ? new JSONArray(oldFromPreference) :
                    oldTempFilesUnUsed;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }


    /**
     * Listener factories wrap one handler method each, so the request builders can pass them to
     * Volley.
     */
    @SuppressLint("LongLogTag")
    private Response.Listener<JsonRequest.ApiResponse> createRemoveListener() {
        return (r) -> handleRemoveResponse(r);
    }

    /**
     * Opens the remarks history for this task with its legal entity, unit, history, country and
     * domain ids and its start date; both history icons lead here.
     */
    private void openRemarksHistory() {
        DatabaseHelper db = DatabaseHelper.getInstance(this);
        int leId = ObsanexHelper.getInstance().getLegalEntityId(this);
        if (leId == 0) {
            leId = ObsanexHelper.getInstance().getOnetimeEntityId(this);
        }
        int uId = currentTask.getUnitId();

        int historyId = currentTask.getCompHistoryId();
        String sDate = currentTask.getStartDate();
        int domainId = currentTask.getDomainId();

        int countryId = db.repository.getCountryIdByLegalEntity(db, leId);
        Intent intent = new Intent(this, ComplianceRemarksHistory.class);
        intent.putExtra("legalId", leId);
        intent.putExtra("unitId", uId);
        intent.putExtra("history_id", historyId);
        intent.putExtra("c_id", countryId);
        intent.putExtra("domainId", domainId);
        intent.putExtra("startDate", sDate);
        startActivity(intent);
    }

    /**
     * Every JSON request shares this error path. The multipart upload uses handleUploadError
     * instead.
     */
    private Response.ErrorListener createErrorListener() {
        return (e) -> onRequestFailed(e);
    }

    @SuppressLint("LongLogTag")
    private Response.Listener<JsonRequest.ApiResponse> createInterimListener() {
        return (r) -> handleInterimResponse(r);
    }

    private Response.Listener<JsonRequest.ApiResponse> createApproveListener() {
        return (r) -> handleApproveResponse(r);
    }

    /**
     * Leaves the upload area hidden and the staged-file state empty, matching a spinner that shows
     * its first entry again.
     */
    private void clearFileInputs() {

        rejectRemarks.setText("");
        rejectRemarkRow.setVisibility(View.GONE);
        fileUploadLayout.setVisibility(View.GONE);
        clearFileState();
    }

    @SuppressLint("LongLogTag")
    private Response.Listener<JsonRequest.ApiResponse> createTempFilesListener() {
        return (r) -> handleTempFilesResponse(r);
    }

    /**
     * Restores visibility that the previous task may have changed in loadTask.
     */
    private void resetTaskViews() {

        remarksText.setVisibility(View.VISIBLE);
        systemRemarksButton.setVisibility(View.INVISIBLE);
        validityDateText.setVisibility(View.VISIBLE);
        dueDateText.setVisibility(View.VISIBLE);
        interimImage.setVisibility(View.GONE);
        compHistoryImage.setVisibility(View.GONE);
        historyImage.setVisibility(View.GONE);
        onOccurrenceLayout.setVisibility(View.VISIBLE);
    }

    @SuppressLint("LongLogTag")
    private Response.Listener<NetworkResponse> createUploadListener() {
        return (r) -> handleFileSaveResponse(r);
    }

    /**
     * Returns the document upload button to normal size and full opacity; onActivityResult calls
     * this after every result.
     */
    private void resetUploadButtonScale() {

        docUploadButton.setScaleX(1.0f);
        docUploadButton.setScaleY(1.0f);
        docUploadButton.setAlpha(1.0f);

    }

    @SuppressLint("LongLogTag")
    private Response.Listener<JsonRequest.ApiResponse> createFileUploadListener() {
        return (r) -> handleFileUploadResponse(r);
    }

    /**
     * Prepares picked files on an AsyncTask. onPreExecute creates a new progress dialog.
     * doInBackground starts the multipart upload through uploadTempFiles and records each file's
     * name and size. onPostExecute hides the dialog, while the upload itself finishes later in
     * handleFileSaveResponse or handleUploadError.
     */
    @SuppressLint("StaticFieldLeak")
    private void prepareFiles(ArrayList<Uri> imageUris) {

        // New lists each call, so the names and sizes reflect only the latest pick.
        uploadFileNames = new ArrayList<String>();
        uploadFileSizes = new ArrayList<Long>();
        uploadFileKeys = new ArrayList<String>();


        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                JSONArray toSendArr = new JSONArray();
                try {

                    String oldFromPreference = ObsanexHelper.getInstance().getTempApproval(dbHelper, ComplianceApprovalDetails.this);

                    if (!oldFromPreference.equalsIgnoreCase("")) {
                        JSONArray oldTempFiles = new JSONArray(oldFromPreference);
                        for (int j = 0; j < oldTempFiles.length(); j++) {

                            String oldStoredFileName = oldTempFiles.getJSONObject(j).getString("file_name");
                            int oldFormattedExtIndex = oldStoredFileName.lastIndexOf('-');

                            for (int i = 0; i < imageUris.size(); i++) {
                                FileUtil.FileInfo fi1 = FileUtil.getFileInfo(getApplicationContext(), imageUris.get(i));
                                String newStoredFileName = fi1.name;
                                int newUnformattedExtIndex = newStoredFileName.lastIndexOf('.');
                                if (newUnformattedExtIndex >= 0
                                        && oldStoredFileName.substring(0, oldFormattedExtIndex).contains(newStoredFileName.substring(0, newUnformattedExtIndex))) {
                                    break;
                                }
                            }


                        }

                    }

                    // uploadTempFiles only queues the request. Its getFileParts reads the file
                    // bytes later, when Volley builds the body.
                    if (imageUris.size() > 0) {
                        uploadTempFiles(imageUris);

                        for (int i = 0; i < imageUris.size(); i++) {
                            FileUtil.FileInfo fi = FileUtil.getFileInfo(getApplicationContext(), imageUris.get(i));
                            uploadFileNames.add(fi.name);
                            uploadFileSizes.add(fi.size);

                        }
                        ObsanexHelper.getInstance().runGarbageCollection();
                    }

                } catch (OutOfMemoryError | Exception e) {
                    e.printStackTrace();
                    hideProgress();

                }

                return toSendArr.toString();
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                hideProgress();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progressDialog = new ProgressDialog(ComplianceApprovalDetails.this);
                progressDialog.setMessage("Preparing File(s)");
                progressDialog.setCancelable(false);
                showProgress();
            }
        }.execute();
    }

    /**
     * Resets every staged-file list and size counter. The static lists are cleared in place, so
     * anything holding them sees them empty. The JSON entry buffers and the two stored temp lists
     * are kept.
     */
    private void clearFileState() {

        totalFileBytes = 0;
        imageUris.clear();
        documentUris.clear();
        fileNames.clear();
        allFileUris.clear();
        selectedFileNames.clear();
        fileSizes.clear();

        totalSizeMb = 0;

        totalSizeBytes = 0;

        pendingUris.clear();

        uploadFileKeys.clear();
        uploadFileNames.clear();
        uploadFileSizes.clear();
        fileItems.clear();
    }

    /**
     * Appends a red "*" to the label; the span covers only that one character, so the base text
     * keeps its colour.
     */
    private void markRequiredLabel(TextView textView, String baseText) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(baseText);

        int start = spannableStringBuilder.length();
        spannableStringBuilder.append("*");
        int end = spannableStringBuilder.length();

        spannableStringBuilder.setSpan(
                new ForegroundColorSpan(Color.RED),
                start,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        textView.setText(spannableStringBuilder);
    }

    /**
     * Shows the submitting message and sends the approval; used both directly and after a
     * successful file upload.
     */
    private void submitWithProgress() {

        progressDialog.setMessage(getString(R.string.submitting));
        showProgress();
        postApprovalRequest();
    }

    /**
     * Two decimals, so 2.5 shows as "2.50 MB" and 0 as "0.00 MB".
     */
    private void updateTotalSizeLabel(double totalSize) {
        DecimalFormat df = new DecimalFormat("0.00");
        documentSizeText.setText(df.format(totalSize) + " MB");
    }

    /**
     * Sends a request to remove one staged file, called through deleteFileCallback. The matching
     * stored name is found by comparing name stems: the stored name up to its last '-' must
     * contain the shown name up to its last '.', so "scan.png" matches "scan-10234.png". The last
     * match wins, and with no match the shown name itself is sent. handleRemoveResponse updates
     * the stores.
     */
    private void deleteFile(final String oldStoredName, final long fileSize) {
        lastFileName = "";
        try {
            // An empty or unreadable store throws here. The catch keeps lastFileName empty, so the
            // fallback below sends the shown name.
            JSONArray oldFiles = new JSONArray(ObsanexHelper.getInstance().getTempApproval(dbHelper, this));
            for (int i = 0; i < oldFiles.length(); i++) {

                String oldStoredFileName = oldFiles.getJSONObject(i).getString("file_name");
                int oldFormattedExtIndex = oldStoredFileName.lastIndexOf('-');

                int newUnFormattedExtIndex = oldStoredName.lastIndexOf('.');
                String oldFileNamePart = oldStoredFileName.substring(0, oldFormattedExtIndex);
                String newFileNamePart = oldStoredName.substring(0, newUnFormattedExtIndex);
                if (oldFileNamePart.contains(newFileNamePart)) {
                    lastFileName = oldStoredFileName;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (lastFileName.equalsIgnoreCase("")) {
            lastFileName = oldStoredName;

        }

        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        showProgress();
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(this);
        RequestFactory rFactory = RequestFactory.getInstance();
        int leId = ObsanexHelper.getInstance().getLegalEntityId(ComplianceApprovalDetails.this);
        if (leId == 0) {
            leId = ObsanexHelper.getInstance().getOnetimeEntityId(ComplianceApprovalDetails.this);
        }

        JSONArray arrPrepared = rFactory.buildRemoveTempFileRequest(ComplianceApprovalDetails.this, leId,
                databaseHelper.repository.getCountryIdByLegalEntity(databaseHelper, leId),
                currentTask.getDomainId(), currentTask.getUnitId(),
                currentTask.getStartDate(), lastFileName, fileSize, currentTask.getCompHistoryId(), cryptoHelper);

        Log.d("Remove", "fileDeletion " + arrPrepared);
        String caller_name = ObsanexHelper.getInstance().getFormUrl(this, 0);
        // The JSON payload is encrypted before it becomes the request body.
        final String requestBody = cryptoHelper.encryptWithEeKey(arrPrepared.toString());

        JsonRequest payLoadRequest = new JsonRequest(Request.Method.POST,
                NativeUtility.getClientHost() + getString(R.string.client_files),
                createRemoveListener(), createErrorListener()) {
            @Override
            public byte[] getBody() {
                try {
                    return requestBody == null ? null : requestBody.getBytes();
                } catch (Exception uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                            requestBody, "utf-8");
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
                headers.put(getResources().getString(R.string.user_agent), getResources().getString(R.string.obsanex_android));
                headers.put(getResources().getString(R.string.caller_name), caller_name);
                return headers;
            }
        };


        AppController.getInstance().addToRequestQueue(payLoadRequest);
    }

    /**
     * Rectify path after validation. If files were picked or the temp approval store has entries,
     * the Base64 upload is built on a background thread and posted; otherwise the approval is
     * submitted directly. A store that cannot be parsed shows a toast and submits nothing.
     */
    private void prepareUploadFiles() {
        if (NetworkUtil.isConnected(getApplicationContext())) {
            try {
                JSONArray oldTempFilesJson = new JSONArray();
                oldTempFilesJson =
                        !(ObsanexHelper.getInstance().getTempApproval(dbHelper, ComplianceApprovalDetails.this))
                                .equalsIgnoreCase("") ?
                                new JSONArray(ObsanexHelper.getInstance().getTempApproval(dbHelper, ComplianceApprovalDetails.this)) :
                                oldTempFilesJson;

                if (fileNames.size() > 0 || oldTempFilesJson.length() > 0) {
                    new AsyncTask<String, Integer, String>() {
                        @Override
                        protected String doInBackground(String... params) {
                            JSONArray toSendArr = new JSONArray();
                            try {


                                // Set before the payload is built and reset by postFileUpload or
                                // uploadTempFiles when a request is queued.
                                isUploading = true;
                                toSendArr = buildUploadDocs();

                            } catch (OutOfMemoryError | Exception e) {
                                e.printStackTrace();
                                hideProgress();

                            }

                            return toSendArr.toString();
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            super.onPostExecute(result);
                            try {

                                hideProgress();
                                ObsanexHelper.getInstance().runGarbageCollection();
                                // AsyncTask hands the payload back as text, so it is parsed again
                                // on the main thread before posting.
                                JSONArray toSendArr = new JSONArray(result);
                                postFileUpload(toSendArr);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();

                            progressDialog = new ProgressDialog(ComplianceApprovalDetails.this);
                            progressDialog.setMessage("Preparing File(s)");
                            progressDialog.setCancelable(false);
                            showProgress();
                        }
                    }.execute();
                } else {
                    submitWithProgress();

                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.show(ComplianceApprovalDetails.this, "Files are no longer available. Please remove from file list.", 3, 0);
            }
        } else {
            hideProgress();
            ToastUtil.show(ComplianceApprovalDetails.this, getString(R.string.no_internet), 3, 0);
        }
    }

    /**
     * Shows the task's existing files and lets the list scroll inside the outer scroll view.
     * buildFileList runs first, and the download card appears only when the task's file name is
     * non-empty.
     */
    private void setupFileList() {

        if (!currentTask.getFileName().equals(null) || !currentTask.getFileName().equals("")
                || currentTask.getFileName().equals("No Files Attached")) {
            buildFileList();
            if (currentTask.getFileName().length() > 0) {
                downloadCard.setVisibility(View.VISIBLE);
                uploadRow.setVisibility(View.VISIBLE);
                fileListAdapter = new DownloadAdapter(this, fileItems, currentTask);
                fileListView.setAdapter(fileListAdapter);
                fileListAdapter.notifyDataSetChanged();
            } else {
                downloadCard.setVisibility(View.GONE);
            }

            fileListView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            // Disallow ScrollView to intercept touch events.
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            break;

                        case MotionEvent.ACTION_UP:
                            // Allow ScrollView to intercept touch events.
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }

                    // Handle ListView touch events.
                    v.onTouchEvent(event);
                    return true;
                }
            });
        }
    }

    /**
     * Three-column grid with a new adapter on every call. The parameter shadows the static
     * imageUris, and callers pass the full allFileUris list.
     */
    private void showPreviewGrid(ArrayList<Uri> imageUris) {

        previewRecycler = (RecyclerView) findViewById(R.id.recyclerview);
        previewAdapter = new ComplianceApprovalAdapter(ComplianceApprovalDetails.this, imageUris);
        layoutManager = new GridLayoutManager(getApplicationContext(), 3);
        previewRecycler.setLayoutManager((GridLayoutManager) layoutManager);
        previewRecycler.setItemAnimator(new DefaultItemAnimator());
        previewRecycler.setAdapter(previewAdapter);
    }

    /**
     * Chooses the step after the form checks. An "On Occurrence" task whose due date is not 11
     * characters long, the length of a plain dd-MMM-yyyy value, is parsed with a time part; all
     * others are parsed as dates. Approve with a document date after the due date, and every
     * Reject, first open the confirmation screen. Rectify goes to the file upload, and all
     * remaining choices submit at once.
     */
    private void validateAndSubmit() {
        Date dueDate;
        Date docDate;
        if ((frequencyText.getText().toString().equalsIgnoreCase("On Occurrence")) && originalDueDate.length() != 11) {
            dueDate = parseDateTime(originalDueDate);
            docDate = parseDateTime(docDateText.getText().toString());
        } else {
            dueDate = parseDate(originalDueDate);
            docDate = parseDate(docDateText.getText().toString());
        }
        // compareTo > 0 means the document date is later than the due date, so the task is delayed
        // and needs the confirmation step.
        if (actionSpinner.getSelectedItem().equals("Approve") && docDate.compareTo(dueDate) > 0) {
            openDelayedConfirmation(false);
        } else if (actionSpinner.getSelectedItem().equals("Reject")) {
            openDelayedConfirmation(true);
        } else if (actionSpinner.getSelectedItem().equals("Rectify")) {
            // Paths that skip the confirmation screen send an empty password and false for
            // pwd_validate.
            password = "";
            passwordValidated = false;
            prepareUploadFiles();
        } else {
            password = "";
            passwordValidated = false;
            submitWithProgress();
        }
    }

    /**
     * Reads the whole content URI into memory and returns it as Base64 with DEFAULT flags, which
     * insert line breaks. It returns "" on an I/O failure. On OutOfMemoryError it shows a toast
     * and recreates the activity, and still returns "" so the caller carries on.
     */
    private String encodeFileBase64(String uri) {
        try {
            ObsanexHelper.getInstance().runGarbageCollection();
            Uri selectedFileUri = Uri.parse(uri);
            try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(
                    getApplicationContext().getContentResolver().openFileDescriptor(selectedFileUri, "r"))) {
                return Base64.encodeToString(FileUtil.readBytes(in), Base64.DEFAULT);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            ToastUtil.show(ComplianceApprovalDetails.this, getResources().getString(R.string.device_not_enough_memory), Toast.LENGTH_LONG, 2);
            e.printStackTrace();
            recreate();
        }
        return "";
    }

    /**
     * Same format as updateTotalSizeLabel, but written to the uploaded-size label shown in recall
     * mode.
     */
    private void updateFileSizeLabel(double totalSize) {
        DecimalFormat df = new DecimalFormat("0.00");
        uploadedSizeText.setText(df.format(totalSize) + " MB");
    }

    /**
     * Themes 0, 1 and 2 have their own setup, and any other value uses theme four.
     */
    private void applyTheme() {
        int theme = ObsanexHelper.getInstance().getAppTheme(this);
        switch (theme) {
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
     * Theme four colours the toolbar with its accent colour and uses dark title and icon colours;
     * the other themes use white.
     */
    private void applyThemeFour() {
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDarkThemeFour));
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorAccentThemeFour));

        submitButton.setBackgroundResource(R.drawable.button_round_four);
        nextButton.setBackgroundResource(R.drawable.button_round_four);
        prevButton.setBackgroundResource(R.drawable.button_round_four);

        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.simpliance_bg_dark));
        toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(this, R.color.simpliance_bg_dark), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Builds the approve_compliance request as [session, {session token, request:
     * [approve_compliance, fields]}]. The spinner label and the task's action together choose the
     * action name sent and set successMessage for handleApproveResponse. A label that matches none
     * of the branches is sent unchanged.
     */
    private JSONArray buildApprovalRequest() {
        JSONArray toSendArr = new JSONArray();
        JSONObject reqObj = new JSONObject();
        JSONArray reqArr = new JSONArray();
        JSONObject toSendObj = new JSONObject();
        try {

            String action = actionSpinner.getSelectedItem().toString();
            if (action.equals(getResources().getString(R.string.reject)) && currentTask.getAction().equals(getResources().getString(R.string.approve))) {
                action = getResources().getString(R.string.reject_approval);
                successMessage = getResources().getString(R.string.compliance_approval_rejected);
            } else if (action.equals(getResources().getString(R.string.reject)) && currentTask.getAction().equals(getResources().getString(R.string.concur))) {
                action = getResources().getString(R.string.reject_concurrence);
                successMessage = getResources().getString(R.string.compliance_concurrence_rejected);
            } else if (action.equals(getResources().getString(R.string.concurrence))) {
                action = getResources().getString(R.string.concur);
                successMessage = getResources().getString(R.string.concurred_successfully);
            } else if (action.equals(getResources().getString(R.string.rectify)) && currentTask.getAction().equals(getResources().getString(R.string.approve))) {
                action = getResources().getString(R.string.rectify_approval);
                successMessage = getResources().getString(R.string.compliance_approval_rectified);
            } else if (action.trim().equals(getResources().getString(R.string.rectify)) && currentTask.getAction().equals(getResources().getString(R.string.concur))) {
                action = getResources().getString(R.string.rectify_concurrence);
                successMessage = getResources().getString(R.string.compliance_concurrence_rectified);
            }


            // Staged files come from the temp approval store. With none, "documents" is sent as
            // JSON null rather than as an empty array.
            JSONArray oldTempFiles = getStoredFileArray();
            if (oldTempFiles.length() == 0) {
                reqObj.put(getResources().getString(R.string.documents), JSONObject.NULL);
            } else {
                reqObj.put(getResources().getString(R.string.documents), oldTempFiles);
            }
            // file_size is always sent as 0; the sizes travel inside each stored document entry
            // instead.
            reqObj.put(getResources().getString(R.string.file_size), 0);


            reqObj.put(getResources().getString(R.string.compliance_history_id), currentTask.getCompHistoryId());
            List<String> actions = new ArrayList<String>();
            actions.add(action);
            // The action is sent as a one-element array.
            reqObj.put(getResources().getString(R.string.approval_status), new JSONArray(actions));


            int leId = ObsanexHelper.getInstance().getLegalEntityId(getApplicationContext());
            if (leId == 0) {
                leId = ObsanexHelper.getInstance().getOnetimeEntityId(getApplicationContext());
            }
            // The legal entity id is sent encrypted with its own key, inside a payload that is
            // encrypted again as a whole.
            reqObj.put(getResources().getString(R.string.le_id), cryptoHelper.encryptWithLegalEntityKey(String.valueOf(leId)));
            reqObj.put("password", password);
            reqObj.put("pwd_validate", passwordValidated);
            reqObj.put(getResources().getString(R.string.response_remarks), rejectRemarks.getText().toString());

            // The placeholder text becomes JSON null; any other text is sent as the picked date
            // string.
            if (dueDateText.getText().toString().equals(getResources().getString(R.string.pick_a_date))) {
                reqObj.put(getResources().getString(R.string.next_due_date), JSONObject.NULL);
            } else {
                reqObj.put(getResources().getString(R.string.next_due_date), dueDateText.getText().toString());
            }

            if (validityDateText.getText().toString().equals(getResources().getString(R.string.pick_a_date))) {
                reqObj.put(getResources().getString(R.string.validity_date), JSONObject.NULL);
            } else {
                reqObj.put(getResources().getString(R.string.validity_date), validityDateText.getText().toString());
            }
            reqArr.put(getResources().getString(R.string.approve_compliance));
            reqArr.put(reqObj);

            // The session appears twice: as the first array element and under the session-token
            // key.
            toSendObj.put(getResources().getString(R.string.label_session_token), ObsanexHelper.getInstance().getSession(ComplianceApprovalDetails.this));
            toSendObj.put(getResources().getString(R.string.object_request), reqArr);
            toSendArr.put(ObsanexHelper.getInstance().getSession(ComplianceApprovalDetails.this));
            toSendArr.put(toSendObj);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return toSendArr;
    }

    private void applyThemeOne() {
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDarkThemeOne));
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkThemeOne));

        submitButton.setBackgroundResource(R.drawable.button_round_one);
        nextButton.setBackgroundResource(R.drawable.button_round_one);
        prevButton.setBackgroundResource(R.drawable.button_round_one);

        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);

    }

    /**
     * Opens the confirmation screen with the reject or the delayed message. Its result returns
     * under request code 888 and carries m_pwd, which onActivityResult stores before continuing.
     */
    private void openDelayedConfirmation(boolean isReject) {
        Intent intent = new Intent(this, OnOccurConfirmationActivity.class);
        intent.putExtra("isOnOccurrence", false);
        intent.putExtra("isApproverRecall", false);
        if (isReject) {
            intent.putExtra("message", getResources().getString(R.string.alert_reject_task_move_to_delayed_compliance));
        } else {
            intent.putExtra("message", getResources().getString(R.string.alert_task_move_to_delayed_compliance));
        }
        startActivityForResult(intent, 888);
    }

    private void applyThemeThree() {
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorAccentThemeThree));
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorAccentThemeThree));
        submitButton.setBackgroundResource(R.drawable.button_round_three);
        nextButton.setBackgroundResource(R.drawable.button_round_three);
        prevButton.setBackgroundResource(R.drawable.button_round_three);

        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Also replaces the shared calendar field, which openDatePicker and onDatePicked use too.
     * dueMonth is 1-based and Calendar months are 0-based, hence the -1: a dueMonth of 3 sets
     * Calendar month 2.
     */
    private String formatCurrentDate() {
        SimpleDateFormat formatDate = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
        calendar = Calendar.getInstance();
        if (dueDay == 0 && dueMonth == 0 && dueYear == 0) {
            formattedDate = formatDate.format(new Date());
        } else {
            // Use the due date received with the task
            calendar.set(dueYear, dueMonth - 1, dueDay);
            formattedDate = formatDate.format(calendar.getTime());
        }
        return formattedDate;
    }

    private void applyThemeTwo() {
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDarkThemeTwo));
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkThemeTwo));

        submitButton.setBackgroundResource(R.drawable.button_round_two);
        prevButton.setBackgroundResource(R.drawable.button_round_two);
        nextButton.setBackgroundResource(R.drawable.button_round_two);

        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Integer division by 1024 first drops any bytes below a kilobyte, then a double division
     * gives megabytes: 1536000 bytes gives 1500 KB and then 1.46484375 MB, and 1500 bytes gives 1
     * KB and then 0.0009765625 MB.
     */
    private double bytesToMegabytes(long bytes) {

        return bytes / 1024L / 1024.0;
    }

    /**
     * Posts the encrypted Base64 payload to client_files, and handleFileUploadResponse reads the
     * reply. The dialog is shown with show() directly, after the AsyncTask has already dismissed
     * the preparing message. With no network, only a toast is shown.
     */
    private void postFileUpload(JSONArray arrPrepared) {
        if (NetworkUtil.isConnected(getApplicationContext())) {
            isUploading = false;
            try {

                progressDialog.setMessage(getResources().getString(R.string.uploading_files));
                progressDialog.setCancelable(false);
                progressDialog.show();
                String caller_name = ObsanexHelper.getInstance().getFormUrl(ComplianceApprovalDetails.this, 9);
                final String requestBody = cryptoHelper.encryptWithEeKey(arrPrepared.toString());

                JsonRequest payLoadRequest = new JsonRequest(Request.Method.POST,
                        NativeUtility.getClientHost() + getString(R.string.client_files),
                        createFileUploadListener(), createErrorListener()) {
                    @Override
                    public byte[] getBody() {
                        try {
                            return requestBody.getBytes();
                        } catch (Exception uee) {
                            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                                    requestBody, "utf-8");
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
                        headers.put(getResources().getString(R.string.user_agent), getResources().getString(R.string.obsanex_android));
                        headers.put(getResources().getString(R.string.caller_name), caller_name);
                        return headers;
                    }
                };


                AppController.getInstance().addToRequestQueue(payLoadRequest);


            } catch (OutOfMemoryError e) {
                ToastUtil.show(ComplianceApprovalDetails.this, getResources().getString(R.string.device_not_enough_memory), Toast.LENGTH_LONG, 2);
                e.printStackTrace();
                hideProgress();

                recreate();
            }

        } else {
            hideProgress();
            ToastUtil.show(ComplianceApprovalDetails.this, getString(R.string.no_internet), 3, 0);
        }
    }

    /**
     * Reads a content URI fully into a byte array for one multipart part; the auto-close stream
     * also closes the file descriptor.
     */
    private byte[] readFileBytes(Uri uri) throws IOException {
        FileUtil.getFileInfo(getApplicationContext(), uri);
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(
                getApplicationContext().getContentResolver().openFileDescriptor(uri, "r"))) {
            return FileUtil.readBytes(in);
        }
    }

    /**
     * Returns null for text that does not parse, such as the "Pick a Date" placeholder, so callers
     * must handle a null date.
     */
    private Date parseDate(String date) {
        Date returnDate = null;
        try {
            returnDate = new SimpleDateFormat(getResources().getString(R.string.date_format_one), Locale.US).parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return returnDate;
    }

    /**
     * Looks up every view, marks three labels as required, applies the theme, creates the default
     * progress dialog and resolves legalEntityId. onCreate runs this before loadTask, which uses
     * these fields.
     */
    @SuppressLint("ShowToast")
    private void bindViews() {
        currentActivity = ComplianceApprovalDetails.this;
        domainText = (TextView) findViewById(R.id.domain);
        unitNameText = (TextView) findViewById(R.id.mUnitname);
        frequencyText = (TextView) findViewById(R.id.compFrequency);
        assignDateText = (TextView) findViewById(R.id.assignDate);
        dueDateText = (TextView) findViewById(R.id.dueDate);
        ageingText = (TextView) findViewById(R.id.ageing);
        validityRow = (TableRow) findViewById(R.id.validity_row);
        nextDueDateRow = (TableRow) findViewById(R.id.nextDueDate_row);
        concurrenceRow = (TableRow) findViewById(R.id.row_concurrence);
        rejectRemarkRow = (TableRow) findViewById(R.id.reject_remark_row);
        docDateText = (TextView) findViewById(R.id.docDatee);
        validityDateText = (TextView) findViewById(R.id.validityDate);
        remarksText = (TextView) findViewById(R.id.remarks);
        attachedDocsLabel = (TextView) findViewById(R.id.updocs);
        statusRow = (TableRow) findViewById(R.id.status_row);
        interimImage = (ImageView) findViewById(R.id.img_interim_details);
        historyImage = (ImageView) findViewById(R.id.img_history);
        compHistoryImage = (ImageView) findViewById(R.id.img_comp_history);
        rejectRemarks = (EditText) findViewById(R.id.mReject_remarks);
        rejectRemarks.setFilters(new InputFilter[]{ObsanexHelper.nonPrintableFilter, new InputFilter.LengthFilter(500)});
        concurrenceText = (TextView) findViewById(R.id.concurrence);
        complianceNameText = (TextView) findViewById(R.id.complianceName);
        statusText = (TextView) findViewById(R.id.status);
        docRefNumText = (TextView) findViewById(R.id.doc_ref_num);
        onOccurRemarksText = (TextView) findViewById(R.id.tv_onoccurence_remarks);
        fileListView = (ListView) findViewById(R.id.dfiles_list);
        uploadDateText = (TextView) findViewById(R.id.uploadDate);
        actionSpinner = (Spinner) findViewById(R.id.actionSpinner);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        dbHelper = DatabaseHelper.getInstance(getApplicationContext());

        submitButton = (Button) findViewById(R.id.submit);
        prevButton = (Button) findViewById(R.id.prev);
        nextButton = (Button) findViewById(R.id.next);

        downloadCard = (TableRow) findViewById(R.id.downloadCard);
        uploadRow = (TableRow) findViewById(R.id.upload_row);
        onOccurrenceLayout = (LinearLayout) findViewById(R.id.label_OnOccurence);
        actionLabel = (TextView) findViewById(R.id.label_action);
        remarksLabel = (TextView) findViewById(R.id.label_remarks);
        nextDueLabel = (TextView) findViewById(R.id.nextDueLabel);
        markRequiredLabel(actionLabel, actionLabel.getText().toString());
        markRequiredLabel(remarksLabel, remarksLabel.getText().toString());
        markRequiredLabel(nextDueLabel, nextDueLabel.getText().toString());
        systemRemarksButton = (ImageView) findViewById(R.id.systemRemarks);
        unitAddressButton = (ImageView) findViewById(R.id.imageunitAddress);
        complianceDescButton = (ImageView) findViewById(R.id.imagecomplianceDescription);
        eventDetailsButton = (ImageView) findViewById(R.id.imageEventDetails);
        fileUploadLayout = (LinearLayout) findViewById(R.id.layout_FileUpload);
        fileUploadLayout.setVisibility(View.GONE);
        docUploadDateText = (TextView) findViewById(R.id.doc_upload_date);
        interimLabel = (TextView) findViewById(R.id.interim_label);
        remarksRow = (LinearLayout) findViewById(R.id.remarks_row);
        actionRow = (TableRow) findViewById(R.id.action_row);
        imageHistoryLayout = (RelativeLayout) findViewById(R.id.layout_image_history);
        fileSizeLayout = (RelativeLayout) findViewById(R.id.file_size_layout);
        uploadedSizeText = (TextView) findViewById(R.id.uploaded_file_size);
        recallRemarksLayout = (LinearLayout) findViewById(R.id.layout_recall_remarks);
        recallRemarksText = (TextView) findViewById(R.id.tv_recall_remarks);
        notApplicableText = (TextView) findViewById(R.id.not_applicable_task_text);
        notApplicableText.setVisibility(View.GONE);
        // Runs before loadTask has parsed any due date, so the due date parts are still 0 and
        // today's date is shown.
        docUploadDateText.setText("" + formatCurrentDate());
        prefHelper = TooltipHelper.getInstance(this);
        docUploadButton = (TextView) findViewById(R.id.docUpload);
        imageUploadButton = (TextView) findViewById(R.id.imageUpload);
        documentSizeText = (TextView) findViewById(R.id.document_size);
        configStore = ComplianceRepository.getInstance();
        preferenceStore = DatabaseCleaner.getInstance();
        setSupportActionBar(toolbar);
        dbHelper = DatabaseHelper.getInstance(getApplicationContext());
        toolbar.setNavigationOnClickListener(this::onToolbarBackClick);
        applyTheme();
        // This first dialog is what handlers use until prepareFiles or prepareUploadFiles replace
        // it.
        progressDialog = new ProgressDialog(ComplianceApprovalDetails.this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.submitting_data));
        fileService = RequestFactory.getInstance();

        // Fall back to the one-time entity id when no legal entity is selected
        legalEntityId = ObsanexHelper.getInstance().getLegalEntityId(getApplicationContext());
        if (legalEntityId == 0) {
            legalEntityId = ObsanexHelper.getInstance().getOnetimeEntityId(getApplicationContext());
        }

    }

    /**
     * Same null-on-failure behaviour as parseDate, with the date-and-time format.
     */
    private Date parseDateTime(String date) {
        Date returnDate = null;
        try {
            returnDate = new SimpleDateFormat(getResources().getString(R.string.date_with_time_format), Locale.US).parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return returnDate;
    }

    /**
     * Builds the get_interim_details request from the history id and the encrypted legal entity
     * id. The session is read from the "userdetails" preferences and placed in the same envelope
     * as the approval request.
     */
    private JSONArray buildInterimRequest() {
        JSONObject reqObj = new JSONObject();
        JSONArray reqArr = new JSONArray();
        JSONObject toSendObj = new JSONObject();
        JSONArray toSendArr = new JSONArray();
        int leId = ObsanexHelper.getInstance().getLegalEntityId(getApplicationContext());
        if (leId == 0) {
            leId = ObsanexHelper.getInstance().getOnetimeEntityId(getApplicationContext());
        }
        String sSession = getSharedPreferences("userdetails", Context.MODE_PRIVATE).getString("session", "");
        try {
            reqObj.put(getResources().getString(R.string.compliance_history_id), currentTask.getCompHistoryId());
            reqObj.put(getResources().getString(R.string.legal_entity_id), cryptoHelper.encryptWithLegalEntityKey(String.valueOf(leId)));
            reqArr.put(getResources().getString(R.string.get_interim_details));
            reqArr.put(reqObj);
            toSendObj.put(getResources().getString(R.string.label_session_token), sSession);
            toSendObj.put(getResources().getString(R.string.object_request), reqArr);
            toSendArr.put(sSession);
            toSendArr.put(toSendObj);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return toSendArr;
    }

    /**
     * Requests interim history for the current task. The caller name depends on the recall flag,
     * and the reply goes to handleInterimResponse.
     */
    private void fetchComplianceDetails() {
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        showProgress();
        String caller_name;
        if (ClientMainPage.isRecallMode) {
            caller_name = ObsanexHelper.getInstance().getFormUrl(ComplianceApprovalDetails.this, 46);
        } else {
            caller_name = ObsanexHelper.getInstance().getFormUrl(ComplianceApprovalDetails.this, 9);
        }
        final String requestBody = cryptoHelper.encryptWithEeKey(buildInterimRequest().toString());
        JsonRequest payLoadRequest = new JsonRequest(Request.Method.POST,
                NativeUtility.getClientHost() + getString(R.string.compliance_details),
                createInterimListener(), createErrorListener()) {
            @Override
            public byte[] getBody() {
                try {
                    return requestBody.getBytes();
                } catch (Exception uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                            requestBody, "utf-8");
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
                headers.put(getResources().getString(R.string.user_agent), getResources().getString(R.string.obsanex_android));
                headers.put(getResources().getString(R.string.caller_name), caller_name);
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(payLoadRequest);
    }

    /**
     * Asks client_files for the files already staged for this task; handleTempFilesResponse shows
     * them or clears the local stores.
     */
    private void postFileListRequest() {
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        showProgress();
        JSONArray arrPrepared = buildTempFileListRequest();
        String caller_name = ObsanexHelper.getInstance().getFormUrl(ComplianceApprovalDetails.this, 9);
        final String requestBody = cryptoHelper.encryptWithEeKey(arrPrepared.toString());
        JsonRequest payLoadRequest = new JsonRequest(Request.Method.POST,
                NativeUtility.getClientHost() + getString(R.string.client_files),
                createTempFilesListener(), createErrorListener()) {
            @Override
            public byte[] getBody() {
                try {
                    return requestBody.getBytes();
                } catch (Exception uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                            requestBody, "utf-8");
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
                headers.put(getResources().getString(R.string.user_agent), getResources().getString(R.string.obsanex_android));
                headers.put(getResources().getString(R.string.caller_name), caller_name);
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(payLoadRequest);
    }

    /**
     * Builds the temp_file_list request with the history id, encrypted legal entity id and unit
     * id.
     */
    private JSONArray buildTempFileListRequest() {

        JSONObject reqObj = new JSONObject();
        JSONArray reqArr = new JSONArray();
        JSONObject toSendObj = new JSONObject();
        JSONArray toSendArr = new JSONArray();
        int leId = ObsanexHelper.getInstance().getLegalEntityId(getApplicationContext());
        if (leId == 0) {
            leId = ObsanexHelper.getInstance().getOnetimeEntityId(getApplicationContext());
        }
        String sSession = getSharedPreferences("userdetails", Context.MODE_PRIVATE).getString("session", "");
        try {
            reqObj.put(getResources().getString(R.string.compliance_history_id), currentTask.getCompHistoryId());
            reqObj.put(getResources().getString(R.string.le_id), cryptoHelper.encryptWithLegalEntityKey(String.valueOf(leId)));
            reqObj.put(getResources().getString(R.string.u_id), currentTask.getUnitId());
            reqArr.put(getResources().getString(R.string.temp_file_list));
            reqArr.put(reqObj);
            toSendObj.put(getResources().getString(R.string.label_session_token), sSession);
            toSendObj.put(getResources().getString(R.string.object_request), reqArr);
            toSendArr.put(sSession);
            toSendArr.put(toSendObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return toSendArr;
    }

    /**
     * Builds the metadata for the multipart upload: session, unit id, encrypted legal entity id
     * and history id in a one-element array. uploadTempFiles Base64-encodes it into the URL.
     */
    private JSONArray buildTempUploadRequest() {
        DatabaseHelper.getInstance(this);
        JSONObject fileObj = new JSONObject();
        JSONArray filesArr = new JSONArray();
        JSONObject actionObj = new JSONObject();
        JSONArray actionArr = new JSONArray();
        String sSession = getSharedPreferences("userdetails", Context.MODE_PRIVATE).getString("session", "");
        int leId = ObsanexHelper.getInstance().getLegalEntityId(getApplicationContext());
        if (leId == 0) {
            leId = ObsanexHelper.getInstance().getOnetimeEntityId(getApplicationContext());
        }
        try {
            filesArr.put(fileObj);
            actionObj.put(getResources().getString(R.string.fu_session), sSession);
            actionObj.put(getResources().getString(R.string.fu_unit_id), currentTask.getUnitId());
            actionObj.put(getResources().getString(R.string.fu_le), cryptoHelper.encryptWithLegalEntityKey("" + leId));
            actionObj.put(getResources().getString(R.string.fu_ch), currentTask.getCompHistoryId());
            actionArr.put(actionObj);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return actionArr;
    }

    /**
     * Builds the upload_compliance_task_file_to_submit_new request from the temp approval store.
     * Each entry's file_content is opened as a content URI and its bytes are embedded as Base64, so
     * all staged files are held in memory together. Returning inside the try makes the trailing
     * return hand back a partly filled or empty array after an exception.
     */
    private JSONArray buildUploadDocs() {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
        JSONArray toSendArr = new JSONArray();
        JSONObject actionObj = new JSONObject();
        JSONArray actionArr = new JSONArray();
        JSONObject toSendObj = new JSONObject();
        JSONArray filesArr = new JSONArray();
        JSONObject innerObject = new JSONObject();
        JSONArray pathArr = new JSONArray();
        String sSession = getSharedPreferences("userdetails", Context.MODE_PRIVATE).getString("session", "");
        int leId = ObsanexHelper.getInstance().getLegalEntityId(getApplicationContext());
        if (leId == 0) {
            leId = ObsanexHelper.getInstance().getOnetimeEntityId(getApplicationContext());
        }
        try {
            JSONArray oldTempFilesJson = new JSONArray();
            String oldFromPreference = ObsanexHelper.getInstance().getTempApproval(dbHelper, ComplianceApprovalDetails.this);
            if (!oldFromPreference.equalsIgnoreCase("")) {
                oldTempFilesJson = new JSONArray(oldFromPreference);
            }
            if (oldTempFilesJson.length() > 0) {
                for (int i = 0; i < oldTempFilesJson.length(); i++) {
                    JSONObject obj = oldTempFilesJson.getJSONObject(i);
                    JSONObject fileObj1 = new JSONObject();
                    fileObj1.put(getResources().getString(R.string.file_name), obj.getString(getResources().getString(R.string.file_name)));
                    fileObj1.put(getResources().getString(R.string.file_size), obj.getLong(getResources().getString(R.string.file_size)));
                    fileObj1.put(getResources().getString(R.string.file_content), encodeFileBase64(obj.getString(getResources().getString(R.string.file_content))));
                    filesArr.put(fileObj1);
                }
            }
            Log.d("doc array", "doc array" + filesArr.toString());
            actionObj.put(getResources().getString(R.string.le_id), cryptoHelper.encryptWithLegalEntityKey(String.valueOf(leId)));
            actionObj.put(getResources().getString(R.string.c_id), dbHelper.repository.getCountryIdByLegalEntity(dbHelper, leId));
            innerObject.put(getResources().getString(R.string.response_start_date), currentTask.getStartDate());
            innerObject.put(getResources().getString(R.string.d_id), currentTask.getDomainId());
            innerObject.put(getResources().getString(R.string.u_id), currentTask.getUnitId());
            innerObject.put(getResources().getString(R.string.compliance_history_id), currentTask.getCompHistoryId());
            innerObject.put(getResources().getString(R.string.file_info), filesArr);
            pathArr.put(innerObject);
            // The task's details and its file list are wrapped in a one-element array under
            // selected_task_info.
            actionObj.put("selected_task_info", pathArr);
            actionObj.put("type", "");
            actionObj.put("password", password);
            actionObj.put("pwd_validate", passwordValidated);
            actionArr.put(getResources().getString(R.string.upload_compliance_task_file_to_submit_new));
            actionArr.put(actionObj);
            toSendObj.put(getResources().getString(R.string.label_session_token), sSession);
            toSendObj.put(getResources().getString(R.string.object_request), actionArr);
            toSendArr.put(sSession);
            toSendArr.put(toSendObj);
            return toSendArr;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return toSendArr;
    }

    /**
     * Runs one second after a JSON request fails. HTTP 401 clears app data, logs out, shows the
     * session message and closes the screen; a timeout, lost connection or any other code shows
     * the generic failure message.
     */
    private void handleUploadFailure(VolleyError error) {
        try {
            String resultResponse;
            if (null == error.networkResponse) {
                resultResponse = getString(R.string.process_failed);
            } else {
                int errorCode = error.networkResponse.statusCode;
                if (errorCode == 401) {
                    AppController.getInstance().clearAppData();
                    ObsanexHelper.logout(this);
                    ToastUtil.show(ComplianceApprovalDetails.this, getString(R.string.session_expired), Toast.LENGTH_SHORT, 3);
                    finish();
                    return;
                } else {
                    resultResponse = getString(R.string.process_failed);
                }
            }
            ToastUtil.show(ComplianceApprovalDetails.this, resultResponse, Toast.LENGTH_LONG, 3);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Handles the reply to deleteFile. On "FileRemovedSuccess", lastFileName is dropped from the
     * stored lists. removeFileFromList returns its isTempFile argument, so the first call with
     * true cleans the temp approval store and always lets the second call clean the temp content
     * approval store as well. The second call is skipped only when the temp approval store is
     * already empty.
     */
    private void handleRemoveResponse(JsonRequest.ApiResponse r) {
        hideProgress();


        String outJSON = r.body;

        try {
            JSONArray result = new JSONArray(cryptoHelper.decryptWithDdKey(outJSON));


            Log.d("RemoveResp", "Result " + result);
            String returnValue = result.getString(0);

            // Result codes here are compared with literal text, unlike the other handlers, which
            // compare with string resources.
            if (returnValue.equals("FileRemovedSuccess")) {
                if (!ObsanexHelper.getInstance().getTempApproval(dbHelper, ComplianceApprovalDetails.this).equalsIgnoreCase("")
                        && removeFileFromList(lastFileName, true)) {
                    removeFileFromList(lastFileName, false);
                }
            } else if (returnValue.equals("InvalidSessionToken")) {
                ToastUtil.show(ComplianceApprovalDetails.this, getString(R.string.session_expired), Toast.LENGTH_LONG, 3);

                ObsanexHelper.logout(ComplianceApprovalDetails.this);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public entry point to deleteFile for code outside the activity that removes a listed file.
     */
    public void deleteFileCallback(String name, long size) {
        deleteFile(name, size);
    }

    /**
     * Opens a date picker at today, or at the parsed due date with nextDueDateTime as its message.
     * whichPicker travels through the lambda to onDatePicked. With dueMonth 3, Calendar month 2 is
     * set, so the picker opens on the right month.
     */
    public void openDatePicker(int whichPicker) {
        calendar = Calendar.getInstance();
        DatePickerDialog.OnDateSetListener dateListener =
                (view, year, monthOfYear, dayOfMonth) -> onDatePicked(whichPicker, view, year, monthOfYear, dayOfMonth);
        DatePickerDialog dialog;
        if (dueDay == 0 && dueMonth == 0 && dueYear == 0) {
            dialog = new
                    DatePickerDialog(ComplianceApprovalDetails.this, dateListener,
                    calendar.get(Calendar.YEAR), calendar
                    .get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        } else {
            calendar.set(dueYear, dueMonth - 1, dueDay);
            dialog = new
                    DatePickerDialog(ComplianceApprovalDetails.this, dateListener,
                    calendar.get(Calendar.YEAR), calendar
                    .get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            dialog.setMessage("" + nextDueDateTime);
        }
        dialog.show();
    }

    public void showProgress() {
        // Guards make both calls safe to repeat; several handlers call hideProgress twice or on an
        // already hidden dialog.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Converts bytes to megabytes and updates the label. onActivityResult then compares
     * totalSizeMb with its 100 MB limit.
     */
    public void updateSizeFromBytes(long size) {
        totalSizeMb = bytesToMegabytes(size);
        updateTotalSizeLabel(totalSizeMb);
    }

    /**
     * Sends the approval built by buildApprovalRequest to compliance_approval, and
     * handleApproveResponse reads the reply.
     */
    public void postApprovalRequest() {
        isSubmitting = true;
        JSONArray arrPrepared = buildApprovalRequest();
        String caller_name = ObsanexHelper.getInstance().getFormUrl(ComplianceApprovalDetails.this, 9);
        final String requestBody = cryptoHelper.encryptWithEeKey(arrPrepared.toString());
        JsonRequest payLoadRequest = new JsonRequest(Request.Method.POST,
                NativeUtility.getClientHost() + getString(R.string.compliance_approval),
                createApproveListener(), createErrorListener()) {
            @Override
            public byte[] getBody() {
                try {
                    return requestBody.getBytes();
                } catch (Exception uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                            requestBody, "utf-8");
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
                headers.put(getResources().getString(R.string.user_agent), getResources().getString(R.string.obsanex_android));
                headers.put(getResources().getString(R.string.caller_name), caller_name);
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(payLoadRequest);
    }

    /**
     * Rewrites one of the two stored file lists without the entries whose file_name contains
     * fileName. Matching is by substring, so "report" also matches "report-48213.pdf". The temp
     * approval store is read with getTempApproval and the temp content approval store with
     * getTempContentApproval. The return value is always the isTempFile argument, not whether
     * anything was removed.
     */
    public boolean removeFileFromList(String fileName, boolean isTempFile) {
        JSONArray removedArray;
        try {
            if (isTempFile) {
                removedArray = new JSONArray(ObsanexHelper.getInstance().getTempApproval(dbHelper, ComplianceApprovalDetails.this));
            } else {
                removedArray = new JSONArray(ObsanexHelper.getInstance().getTempContentApproval(dbHelper, ComplianceApprovalDetails.this));
            }
            List<JSONObject> newList = new ArrayList<>();
            for (int i2 = 0; i2 < removedArray.length(); i2++) {
                newList.add(removedArray.getJSONObject(i2));
            }

            // An empty store is left as it is.
            if (newList.size() > 0) {
                // Walking backwards keeps the indexes of entries not yet visited valid while items
                // are removed.
                for (int i3 = newList.size() - 1; i3 >= 0; i3--) {

                    if ((newList.get(i3).getString("file_name")).contains(fileName)) {
                        newList.remove(i3);
                    }
                }
                JSONArray myArr = new JSONArray();
                for (JSONObject jsonObject : newList) {
                    myArr.put(jsonObject);
                }

                if (isTempFile) {
                    ObsanexHelper.getInstance().replaceTempApproval(dbHelper, ComplianceApprovalDetails.this, myArr.toString());
                } else {
                    ObsanexHelper.getInstance().replaceTempContentApproval(dbHelper, ComplianceApprovalDetails.this, myArr.toString());
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isTempFile;
    }

    /**
     * Queues a multipart POST to the file upload host; the Base64 metadata travels in the data
     * query parameter. getFileParts runs when Volley builds the body: it reads each file fully,
     * names the part name-random.ext, and records an entry in newFileEntries for
     * handleFileSaveResponse. Without a network connection, nothing is queued.
     */
    public void uploadTempFiles(final ArrayList<Uri> imageUris) {

        if (NetworkUtil.isConnected(getApplicationContext())) {
            isUploading = false;
            try {
                // NO_WRAP keeps the encoded metadata on one line, so no line breaks end up in the
                // URL.
                final String requestBody = Base64.encodeToString(buildTempUploadRequest().toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                MultipartRequest multipartRequest = new MultipartRequest(Request.Method.POST, NativeUtility.getFileUploadHost() + getString(R.string.client_temp_files_upload) + "?data=" + requestBody, createUploadListener(),
                        error -> handleUploadError(error)) {
                    @Override
                    protected Map<String, MultipartRequest.FilePart> getFileParts() {
                        Map<String, MultipartRequest.FilePart> dataSend = new HashMap<>();
                        for (Uri imgUri : imageUris) {

                            FileUtil.FileInfo fi = FileUtil.getFileInfo(getApplicationContext(), imgUri);
                            try {
                                JSONObject reqObj = new JSONObject();
                                int rNumber = RandomNumberPicker.randomFiveDigit();


                                reqObj.put(getResources().getString(R.string.file_size), fi.size);


                                String newFileName = fi.name;
                                int extIndex = newFileName.lastIndexOf(".");
                                // Only the last '.' separates the extension: "a.b.pdf" with 48213
                                // becomes "a.b-48213.pdf", and a name without a dot gets no
                                // extension.
                                String ext = extIndex < 0 ? "" : "." + newFileName.substring(extIndex + 1);
                                String nameWithoutExt = extIndex < 0 ? newFileName : newFileName.substring(0, extIndex);
                                // A random suffix keeps server-side names unique
                                String avoidDuplicateFile = nameWithoutExt + "-" + rNumber + ext;

                                reqObj.put(getResources().getString(R.string.file_name), avoidDuplicateFile);
                                // old_name keeps the original name without its extension;
                                // deleteFile matches names by stem in a similar way.
                                reqObj.put(getResources().getString(R.string.old_name), nameWithoutExt);
                                reqObj.put(getResources().getString(R.string.file_content), JSONObject.NULL);

                                // Each part's key is its new unique name, so two picked files with
                                // the same original name stay separate parts.
                                dataSend.put(avoidDuplicateFile, new MultipartRequest.FilePart(avoidDuplicateFile, readFileBytes(imgUri)));

                                newFileEntries.put(reqObj);

                            } catch (JSONException e) {
                            } catch (IOException e) {
                                e.printStackTrace();

                            }
                        }
                        return dataSend;
                    }
                };
                AppController.getInstance().addToRequestQueue(multipartRequest);
            } catch (OutOfMemoryError e) {
                ToastUtil.show(ComplianceApprovalDetails.this, getResources().getString(R.string.device_not_enough_memory), Toast.LENGTH_LONG, 2);
                e.printStackTrace();
                hideProgress();

                recreate();
            }
        }
    }

    /**
     * Handles the two pickers and the confirmation screen (888). For a picker, the new URIs plus
     * the already staged ones, with baseSizeBytes added, must total at most 100 MB; accepted files
     * go to prepareFiles and are then appended to their list. Whatever the code, the upload button
     * is reset and the preview lists are rebuilt.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        switch (requestCode) {
            case docRequestCode:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        ArrayList<Uri> filesUris = new ArrayList<Uri>();
                        ArrayList<Uri> cumulatedUris = new ArrayList<Uri>();
                        // Multiple selection returns ClipData, and a single pick returns one URI
                        // in getData.
                        if (data.getClipData() != null) {
                            ArrayList<Uri> fileUris = FileUtil.getUrisFromClip(data.getClipData());
                            filesUris.addAll(fileUris);
                            cumulatedUris.addAll(fileUris);
                        } else {
                            Uri currUri = data.getData();
                            filesUris.add(currUri);
                            cumulatedUris.add(currUri);
                        }
                        cumulatedUris.addAll(documentUris);
                        cumulatedUris.addAll(imageUris);


                        // The sum covers the new pick and everything already staged.
                        updateSizeFromBytes(FileUtil.getTotalSize(cumulatedUris, getApplicationContext()) + baseSizeBytes);

                        // For example, 60 MB already staged plus a new 45 MB gives 105 MB, so the
                        // pick is refused and the label is reset to baseSizeBytes.
                        if (totalSizeMb <= 100) {
                            prepareFiles(filesUris);
                            // Only the new URIs are uploaded; the list grows afterwards, and
                            // refreshFileLists below rebuilds the grid from it.
                            documentUris.addAll(filesUris);

                        } else {

                            ToastUtil.show(ComplianceApprovalDetails.this, "Maximum file size (100Mb) limit exceeded.", Toast.LENGTH_LONG, 3);
                            updateSizeFromBytes(baseSizeBytes);
                        }
                    }
                }
                break;
            case docImageRequestCode:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {

                        ArrayList<Uri> filesUris = new ArrayList<Uri>();
                        ArrayList<Uri> cumulatedUris = new ArrayList<Uri>();
                        if (data.getClipData() != null) {
                            ArrayList<Uri> fileUris = FileUtil.getUrisFromClip(data.getClipData());
                            filesUris.addAll(fileUris);
                            cumulatedUris.addAll(fileUris);
                        } else {
                            Uri currUri = data.getData();
                            filesUris.add(currUri);
                            cumulatedUris.add(currUri);
                        }

                        cumulatedUris.addAll(imageUris);
                        cumulatedUris.addAll(documentUris);
                        updateSizeFromBytes(FileUtil.getTotalSize(cumulatedUris, getApplicationContext()) + baseSizeBytes);
                        if (totalSizeMb <= 100) {
                            prepareFiles(filesUris);
                            imageUris.addAll(filesUris);
                        } else {
                            ToastUtil.show(ComplianceApprovalDetails.this, "Maximum file size (100Mb) limit exceeded.", Toast.LENGTH_LONG, 3);
                            updateSizeFromBytes(baseSizeBytes);

                        }
                    }
                }
                break;
            case 888:
                if (data != null) {
                    // The confirmation screen returns the password. Rectify clears it again before
                    // the file upload, so only Approve and Reject submissions carry it.
                    password = data.getExtras().getString("m_pwd");
                    passwordValidated = true;
                    if (actionSpinner.getSelectedItem().equals("Rectify")) {
                        password = "";
                        passwordValidated = false;
                        prepareUploadFiles();
                    } else {
                        submitWithProgress();

                    }


                }
                break;
            default:
                break;


        }
        resetUploadButtonScale();
        refreshFileLists(imageUris, documentUris);
    }

    @Override
    public void onBackPressed() {
        // Back always reports result 1, the same code as after an approval that leaves tasks.
        setResult(1);
        finish();
    }

    /**
     * Order matters here: cryptoHelper must exist before any request is built, and bindViews must
     * finish before loadTask. The total_tasks extra is replaced by loadTask's own count from the
     * database.
     */
    @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compliance_approval_detail);
        cryptoHelper = new EncryptionHelper(this);

        bindViews();

        itemPosition = getIntent().getIntExtra("position", 0);
        scrollPosition = getIntent().getIntExtra("scroll_position", 0);
        listPosition = getIntent().getIntExtra("list_position", 0);
        totalTasks = getIntent().getIntExtra("total_tasks", 0);
        loadTask(listPosition);
    }

    /**
     * Lets the user pick several local files limited to FileUtil.MIME_TYPES; the result returns
     * under docRequestCode.
     */
    public void openDocumentPicker() {

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, FileUtil.MIME_TYPES);
        startActivityForResult(intent, docRequestCode);
    }

    /**
     * Lets the user pick several images; the result returns under docImageRequestCode.
     */
    public void openImagePicker() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        startActivityForResult(intent, docImageRequestCode);
    }
}
