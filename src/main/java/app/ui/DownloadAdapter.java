/*
 * Backs a list of downloadable files and fetches one file on request. downloadFile records the
 * file name, builds a request for the current task, encrypts it and queues a Volley POST, with a
 * non-cancelable progress dialog shown until a reply arrives. A success reply is Base64-decoded
 * into the app's external "Obsanex" folder and then opened; a failure produces a delayed toast,
 * and a 401 status also logs the user out. The fileName field is shared between the request and
 * its reply handler, so a reply is saved under the name from the most recent downloadFile call.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import analytics.AnalyticsTracker;

import app.data.DatabaseHelper;
import app.data.EncryptionHelper;

import attachments.FileItem;

import network.JsonRequest;

import app.request.ObsanexHelper;
import app.request.RequestFactory;

import compliance.ComplianceApp;

import toast.ToastUtil;

import com.aparajitha.obsanex.R;
import com.obsanex.activities.ClientMainPage;
import com.obsanex.activities.complianceapproval.ComplianceApprovalDetails;
import com.obsanex.controllers.AppController;
import com.obsanex.services.NativeUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import org.json.JSONArray;

/**
 * List adapter for downloadable files. Each row shows the name without its extension, a remove
 * button only when the size is positive, and a download button.
 */
public class DownloadAdapter extends BaseAdapter {

    /**
     * Rows are removed from this list directly by a row's remove button.
     */
    public List<FileItem> items;
    public JSONArray jsonItems = new JSONArray();
    /**
     * Non-cancelable, so the user cannot dismiss it while a request is pending.
     */
    public ProgressDialog progressDialog;
    /**
     * Set by downloadFile and read when the reply arrives to name the saved file.
     */
    String fileName = "";
    Context context;
    /**
     * Encrypts the request body and is also passed to the request builders.
     */
    EncryptionHelper encrypter;
    /**
     * Holds the ViewHolder of the row most recently bound by getView.
     */
    private ViewHolder viewHolder;
    private ComplianceApp currentTask;
    private final static String TAG = DownloadAdapter.class.getSimpleName();


    public DownloadAdapter(Context context, List<FileItem> items, ComplianceApp currentTask) {
        this.items = items;
        this.currentTask = currentTask;
        this.context = context;
        jsonItems = new JSONArray();
        encrypter = new EncryptionHelper(this.context);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
    }

    @SuppressLint("LongLogTag")
    private Response.Listener<JsonRequest.ApiResponse> createSuccessListener() {
        // Volley passes each successful reply to saveDownloadedFile.
        return this::saveDownloadedFile;
    }


    /**
     * The dialog closes at once, but the message is posted 1000 ms later on a Handler tied to the
     * thread delivering the error.
     */
    private void handleError(VolleyError error) {
        error.printStackTrace();
        hideProgress();
        Handler handler = new Handler();
        handler.postDelayed(() -> showDownloadError(error), 1000);
    }

    /**
     * A null error.networkResponse gives the generic message. Status 401 clears app data, logs out
     * and shows the session-expired text. Any other status keeps the generic message.
     */
    private void showDownloadError(VolleyError error) {
        try {
            String errorAcquireMessage = "Unable to Download file. Please try later.";
            if(error.networkResponse == null) {
                errorAcquireMessage  = "Unable to Download file. Please try later.";
            } else if(error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // On a 401, app data is cleared before logging out, and the message becomes the
                // session-expired string.
                AppController.getInstance().clearAppData();
                ObsanexHelper.logout(context);
                errorAcquireMessage = context.getString(R.string.session_expired);
            }

            ToastUtil.show(context, errorAcquireMessage, Toast.LENGTH_SHORT, 3);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    private Response.ErrorListener createErrorListener() {
        return this::handleError;
    }

    private void saveDownloadedFile(JsonRequest.ApiResponse response) {
        try {
            // Hiding the dialog first means it closes on every path below, including the early
            // return.
            hideProgress();

            String data = response.body;
            // String concatenation converts the directory to a path; a null directory becomes the
            // relative path "null".
            File saveFolder = new File(context.getExternalFilesDir("Obsanex") + "");
            if (!saveFolder.exists()) {
                new File(context.getExternalFilesDir("Obsanex") + "").mkdirs();
            }

            File downloadedFile = new File(saveFolder, fileName);
            // The name comes from the request, so it is checked to resolve inside the save folder:
            // "../other.txt" resolves outside it, and the method returns without writing or
            // showing a toast.
            if (!isInsideDirectory(saveFolder, downloadedFile)) {
                return;
            }
            // An existing file with the same name is deleted, then replaced by the new content.
            if (downloadedFile.exists()) {
                downloadedFile.delete();
            }

            try {
                FileOutputStream outputStream = new FileOutputStream(downloadedFile);
                try {
                    // The reply body is Base64 text; invalid input throws
                    // IllegalArgumentException, which the inner catch turns into the error toast.
                    byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
                    outputStream.write(bytes);
                } finally {
                    // Closing in finally releases the stream even when decoding or writing fails.
                    outputStream.close();
                }

                ToastUtil.show(context, "File " + fileName + " Downloaded Successfully on Obsanex",
                        Toast.LENGTH_SHORT, 1);

                // The file is opened only after it has been written and the success toast shown.
                ObsanexHelper.getInstance().openFile(downloadedFile, context);
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.show(context, "Unable to Download file. Please try later.", Toast.LENGTH_SHORT, 3);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Canonical paths resolve ".", ".." and symlinks before comparing. The trailing separator
     * stops a sibling such as "/x/Obsanex2/f" from matching the base "/x/Obsanex/". An IOException
     * goes to the caller's catch.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final FileItem fileItem = items.get(position);
        if (convertView == null) {
            // A new row is inflated only when there is no recycled view; the ViewHolder stored as
            // its tag saves later findViewById calls.
            convertView = LayoutInflater.from(context).inflate(R.layout.download_item, null);

            viewHolder = new ViewHolder();
            viewHolder.fileNameView = (TextView) convertView.findViewById(R.id.tv_string_data);
            viewHolder.removeButton = (Button) convertView.findViewById(R.id.btn_number_data);
            viewHolder.downloadButton = (Button) convertView.findViewById(R.id.btn_download);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        try {
            viewHolder.fileNameView.setText(stripExtension(fileItem.getName()));
            if (fileItem.getSize() > 0) {
                viewHolder.removeButton.setVisibility(View.VISIBLE);
            } else {
                viewHolder.removeButton.setVisibility(View.GONE);
            }
            // The listener captures this row's position. The activity callback reads the name and
            // size before the item is removed, and notifyDataSetChanged then rebinds every row so
            // the captured positions match the shorter list.
            viewHolder.removeButton.setOnClickListener(view -> {
                AnalyticsTracker.getInstance().trackClick(view);
                ((ComplianceApprovalDetails) context).deleteFileCallback(items.get(position).getName(), items.get(position).getSize());
                items.remove(position);
                notifyDataSetChanged();
            });

            // Uses the item captured at bind time, so the download matches the row the user
            // tapped.
            viewHolder.downloadButton.setOnClickListener(view -> {
                AnalyticsTracker.getInstance().trackClick(view);
                downloadFile(fileItem.getName(), fileItem.isTemp());
            });
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // One view type per item, with a floor of 1 for an empty list: 0 items gives 1 and 5 items
        // gives 5.
        return Math.max(1, getCount());
    }

    public void downloadFile(String fileName, boolean isTemp) {
        showProgress();

        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        // Stored so the reply handler knows what name to save under.
        this.fileName = fileName;

        RequestFactory requestFactory = RequestFactory.getInstance();
        int entityId = ObsanexHelper.getInstance().getLegalEntityId(AppController.getAppContext());
        // A legal entity id of 0 falls back to the one-time entity id.
        if(entityId == 0)
            entityId = ObsanexHelper.getInstance().getOnetimeEntityId(AppController.getAppContext());

        JSONArray jsonRequestArray = new JSONArray();
        // isTemp true builds the temp-file request, which also carries the history id.
        if(!isTemp)
            jsonRequestArray = requestFactory.buildDownloadFileRequest(context,
                                entityId,
                                databaseHelper.table.getCountryIdByLegalEntity(databaseHelper,entityId),
                                currentTask.getDomainId(),
                                currentTask.getUnitId(),
                                currentTask.getStartDate(),
                                fileName,
                                encrypter);
        else
            jsonRequestArray = requestFactory.buildDownloadTempFileRequest(context, entityId,
                      databaseHelper.table.getCountryIdByLegalEntity(databaseHelper, entityId),
                      currentTask.getDomainId(),
                      currentTask.getUnitId(),
                      currentTask.getStartDate(),
                      fileName,
                      currentTask.getCompHistoryId(),
                      encrypter);
        String callerName;
        // The caller-name header gets a different form URL in recall mode than in normal mode.
        if(ClientMainPage.isRecallMode)
            callerName = ObsanexHelper.getInstance().getFormUrl(context, 46);
        else
            callerName = ObsanexHelper.getInstance().getFormUrl(context, 9);
        // The whole request array is serialized to JSON text and encrypted as one string, which
        // getBody sends unchanged.
        String encryptedFileRequestDataList = encrypter.encryptWithEeKey(jsonRequestArray.toString());

        // Success and error listeners route the reply to saveDownloadedFile or handleError.
        JsonRequest jsonObjectRequest = new JsonRequest(Request.Method.POST,
                                                            NativeUtility.getClientHost() +
                                                            context.getString(R.string.client_files),
                                                            createSuccessListener(),
                                                            createErrorListener()) {

                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("User-Agent", "Obsanex-Android");
                        // The header name comes from a string resource; its value is the form URL
                        // chosen above.
                        headers.put(context.getResources().getString(R.string.caller_name),callerName);
                        return headers;
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json; charset=utf-8";
                    }

                    @Override
                    public byte[] getBody() {
                        try {
                            // getBytes() with no argument uses the platform default charset, which
                            // on Android is UTF-8, matching the declared content type.
                            return encryptedFileRequestDataList.getBytes();
                        } catch (Exception uee) {
                            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                                    encryptedFileRequestDataList, "utf-8");
                            return null;
                        }
                    }
                };
        // The request runs asynchronously; the progress dialog stays up until one of the listeners
        // hides it.
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }


    public void showProgress() {
        // The isShowing checks keep repeated show or hide calls from acting twice on the dialog.
        if(!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void hideProgress() {
        if(progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public static String stripExtension (String fileName) {
        if (fileName == null) return null;
        // pos > 0 keeps leading-dot names whole: "report.final.pdf" gives "report.final", ".env"
        // stays ".env", and "README" is returned unchanged.
        int pos = fileName.lastIndexOf(".");
        if (pos > 0) return fileName.substring(0, pos);
        return fileName;
    }

    /**
     * Caches a row's three views so a recycled row can be rebound without looking them up again.
     */
    private class ViewHolder {
        private TextView fileNameView;
        private Button removeButton;
        private Button downloadButton;
    }
}
