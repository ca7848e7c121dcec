/*
 * Lists a compliance task's attachments, each row with a remove button and a download button, and
 * runs those actions against the client files endpoint. A click stores the row index, file size
 * and whether it is a download in fields. sendDownloadRequest or sendRemoveRequest then builds a
 * request through RequestFactory, encrypts it with encryptWithEeKey and queues a POST through
 * AppController. The response listeners decode the body and read those same fields, so each
 * callback acts on the values from the most recent click. Removals also update storage totals held
 * in ComplianceHistory, so the context must be a ComplianceHistory activity for those casts to
 * succeed.
 */
package ui.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.data.DatabaseHelper;
import app.data.EncryptionHelper;

import com.aparajitha.obsanex.R;
import com.obsanex.activities.compliancetask.ComplianceHistory;
import com.obsanex.controllers.AppController;
import com.obsanex.services.NativeUtility;

import analytics.AnalyticsTracker;

import compliance.ComplianceDetail;

import toast.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import attachments.FileItem;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import org.json.JSONArray;
import org.json.JSONObject;

import network.JsonRequest;

import app.request.ObsanexHelper;
import app.request.RequestFactory;

public class FileListAdapter extends BaseAdapter {


    /**
     * Collects one object per file whose size came back from a size request, holding file_name, a
     * JSON null file_content and file_size; this adapter only appends to it.
     */
    public JSONArray files = new JSONArray();
    /**
     * The shown rows; the list is kept by reference and rows are removed from it in place after a
     * successful size or remove response.
     */
    public List<FileItem> items;
    /**
     * The dialog that showProgress and hideProgress use for this adapter.
     */
    private ProgressDialog progressDialog;
    private EncryptionHelper crypto;
    private ComplianceDetail currentTask;
    private Context context;

    private DatabaseHelper databaseHelper;
    /**
     * These fields carry data from a click to its response callback: both send methods set
     * fileName, onRemoveClick sets position and fileSize, and isDownload picks the wording of
     * error toasts.
     */
    private String fileName = "";
    private int position = 0;
    private long fileSize = 0;
    private boolean isDownload = false;

    public FileListAdapter(Context c, List<FileItem> items, ComplianceDetail current) {
        this.items = items;
        currentTask = current;
        context = c;
        files = new JSONArray();
        crypto = new EncryptionHelper(context);

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Please wait...");
        // A non-cancelable dialog stays up until hideProgress runs, so the back button cannot
        // dismiss it while a request is pending.
        progressDialog.setCancelable(false);
    }

    private void onRequestError(VolleyError error) {
        error.printStackTrace();
        hideProgress();
        // The error toast is posted one second after the dialog is hidden.
        new Handler().postDelayed(() -> showErrorMessage(error), 1000);
    }

    @SuppressLint("LongLogTag")
    private Response.Listener<JsonRequest.ApiResponse> fileSizeListener() {
        return this::handleFileSizeResponse;
    }

    @SuppressLint("LongLogTag")
    private Response.Listener<JsonRequest.ApiResponse> fileDownloadListener() {
        return this::saveDownloadedFile;
    }

    private Response.ErrorListener errorListener() {
        return this::onRequestError;
    }

    /**
     * isTemp chooses between the plain download request and the temp-file download request, and
     * only the temp one carries the task's history id. Both use the task's domain, unit and start
     * date, plus the country looked up for the entity.
     */
    private void sendDownloadRequest(String file_name, boolean isTemp) {
        showProgress();
        databaseHelper = DatabaseHelper.getInstance(context);
        fileName = file_name;

        JSONArray request = new JSONArray();

        RequestFactory factory = RequestFactory.getInstance();

        int entityId = ObsanexHelper.getInstance().getLegalEntityId(context);
        // A legal entity id of 0 falls back to the one-time entity id.
        if (entityId == 0) {
            entityId = ObsanexHelper.getInstance().getOnetimeEntityId(context);
        }
        int countryId = databaseHelper.yearDao.getCountryIdByLegalEntity(databaseHelper, entityId);

        if (!isTemp) {
            request = factory.buildDownloadFileRequest(context, entityId, countryId, currentTask.getDomainId(), currentTask.getUnitId(), currentTask.getStartDate(), fileName, crypto);
        } else {
            request = factory.buildDownloadTempFileRequest(context, entityId, countryId, currentTask.getDomainId(), currentTask.getUnitId(), currentTask.getStartDate(), fileName, currentTask.getHistoryId(), crypto);
        }

        String referer = ObsanexHelper.getInstance().getFormUrl(context, 35);

        // The whole JSON array is encrypted into one string, which becomes the raw request body.
        final String _request = crypto.encryptWithEeKey(request.toString());

        // Both listeners are bound to this adapter's methods, so the response goes to
        // saveDownloadedFile and a failure goes to onRequestError.
        JsonRequest jsonRequest = new JsonRequest(Request.Method.POST, NativeUtility.getClientHost() + context.getString(R.string.client_files),
                fileDownloadListener(), errorListener()) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put(context.getResources().getString(R.string.user_agent), context.getResources().getString(R.string.obsanex_android));
                headers.put(context.getString(R.string.caller_name), referer);
                return headers;
            }

            @Override
            public byte[] getBody() {
                try {
                    return _request.getBytes();
                } catch (Exception e) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", _request, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };

        AppController.getInstance().addToRequestQueue(jsonRequest);
    }

    private void sendRemoveRequest(String file_name, long file_size) {
        showProgress();
        databaseHelper = DatabaseHelper.getInstance(context);
        fileName = file_name;

        JSONArray request = new JSONArray();

        RequestFactory factory = RequestFactory.getInstance();

        int entityId = ObsanexHelper.getInstance().getLegalEntityId(context);
        if (entityId == 0) {
            entityId = ObsanexHelper.getInstance().getOnetimeEntityId(context);
        }

        int countryId = databaseHelper.yearDao.getCountryIdByLegalEntity(databaseHelper, entityId);
        int domainId = currentTask.getDomainId();
        int unitId = currentTask.getUnitId();
        String startDate = currentTask.getStartDate();

        // A positive file_size requests removal of a temp file, passing its size and the task's
        // history id. Zero asks the server for the file's size instead. Both answers go to
        // handleFileSizeResponse.
        if (file_size > 0) {
            request = factory.buildRemoveTempFileRequest(context, entityId, countryId, domainId, unitId, startDate, file_name, file_size, currentTask.getHistoryId(), crypto);
        } else {
            request = factory.buildFileSizeRequest(context, entityId, countryId, domainId, unitId, startDate, file_name, crypto);
        }

        String referer = ObsanexHelper.getInstance().getFormUrl(context, 35);

        Log.d("FileSize", "" + request.toString());

        final String _request = crypto.encryptWithEeKey(request.toString());

        JsonRequest jsonRequest = new JsonRequest(Request.Method.POST, NativeUtility.getClientHost() + context.getString(R.string.client_files),
                fileSizeListener(), errorListener()) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();

                headers.put(context.getResources().getString(R.string.user_agent), context.getResources().getString(R.string.obsanex_android));
                headers.put(context.getString(R.string.caller_name), referer);
                return headers;
            }

            @Override
            public byte[] getBody() {
                try {
                    return _request == null ? null : _request.getBytes();
                } catch (Exception uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", _request, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";

            }
        };
        AppController.getInstance().addToRequestQueue(jsonRequest);
    }

    private void showErrorMessage(VolleyError error) {
        try {
            if (error.networkResponse != null) {
                // HTTP 401 ends the session: app data is cleared, the user is logged out and a
                // session-expired toast is shown. Any other status, or no network response at all,
                // gets a download or remove failure message chosen by isDownload.
                if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    AppController.getInstance().clearAppData();
                    ObsanexHelper.logout(context);
                    ToastUtil.show(context, context.getString(R.string.session_expired), Toast.LENGTH_SHORT, 3);
                } else if (isDownload) {
                    ToastUtil.show(context, "Unable to download file. Please try later.", Toast.LENGTH_SHORT, 3);
                } else {
                    ToastUtil.show(context, "Unable to remove file. Please try later.", Toast.LENGTH_SHORT, 3);
                }
            } else if (isDownload) {
                ToastUtil.show(context, "Unable to download file. Please try later.", Toast.LENGTH_SHORT, 3);
            } else {
                ToastUtil.show(context, "Unable to remove file. Please try later.", Toast.LENGTH_SHORT, 3);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void handleFileSizeResponse(JsonRequest.ApiResponse apiResponse) {
        hideProgress();
        String response = apiResponse.body;
        try {
            // The decrypted body is a JSON array whose first element is a status string; for
            // GetFileSizeSuccess, its second element is an object holding file_size.
            JSONArray _response = new JSONArray(crypto.decryptWithDdKey(response));
            String status = _response.getString(0);
            if (status.equals("GetFileSizeSuccess")) {
                JSONObject more = _response.getJSONObject(1);
                JSONObject object = new JSONObject();

                object.put("file_name", fileName);
                object.put("file_content", JSONObject.NULL);
                // This local variable shadows the fileSize field, so the field keeps its earlier
                // value.
                long fileSize = more.getLong("file_size");

                object.put("file_size", fileSize);
                // Usage is reduced by the reported size, and then the row at the stored position
                // is dropped.
                updateStorageUsage(fileSize);

                files.put(object);
                items.remove(position);
                notifyDataSetChanged();
            } else if (status.equals("FileRemovedSuccess")) {
                // Here the size comes from the field that onRemoveClick set for the row being
                // removed.
                updateStorageUsage(fileSize);
                items.remove(position);
                notifyDataSetChanged();
                // removeFileFromList is called with true first, and again with false only when
                // that call returns true.
                if (((ComplianceHistory) context).removeFileFromList(fileName, true)) {
                    ((ComplianceHistory) context).removeFileFromList(fileName, false);
                }
            } else if (status.equals("InvalidSessionToken")) {
                // An invalid token logs the user out and finishes the hosting activity.
                ToastUtil.show(context, context.getString(R.string.session_expired), Toast.LENGTH_LONG, 3);
                ObsanexHelper.logout(context);
                ((Activity) context).finish();
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            // Any parse or decryption failure, including a missing status, is reported as a remove
            // failure.
            ToastUtil.show(context, "Unable to remove file. Please try later.", Toast.LENGTH_SHORT, 3);
        }
    }

    private void saveDownloadedFile(JsonRequest.ApiResponse apiResponse) {
        try {
            hideProgress();
            // The body is the file's content in Base64 without line breaks.
            String response = apiResponse.body;

            // Files are saved in the app-specific external directory "Obsanex", which is created
            // when absent.
            File saveFolder = new File(String.valueOf(context.getExternalFilesDir("Obsanex")));
            if (!saveFolder.exists()) {
                new File(String.valueOf(context.getExternalFilesDir("Obsanex"))).mkdirs();
            }
            // The name is lowercased before use, and the canonical-path check refuses a name such
            // as "../x" that would resolve outside the folder.
            File file = new File(saveFolder, fileName.toLowerCase());
            if (!isInsideFolder(saveFolder, file)) {
                ToastUtil.show(context, "Unable to download file. Please try later.", Toast.LENGTH_SHORT, 3);
                return;
            }
            // An existing file of the same name is deleted so the new content replaces it.
            if (file.exists()) {
                file.delete();
            }
            try {
                byte[] data = Base64.decode(response, Base64.NO_WRAP);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(data);
                } catch (IOException e) {
                    // A failed write deletes the partial file and rethrows, so the surrounding
                    // catch shows the failure toast.
                    file.delete();
                    throw e;
                }
                ToastUtil.show(context, "File " + fileName + " Downloaded Successfully on Obsanex", Toast.LENGTH_SHORT, 1);
                // On success, the saved file is opened right after the toast.
                ObsanexHelper.getInstance().openFile(file, context);
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.show(context, "Unable to download file. Please try later.", Toast.LENGTH_SHORT, 3);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show(context, "Unable to download file. Please try later.", Toast.LENGTH_SHORT, 3);
        }
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved. The trailing separator
     * stops a sibling from matching: a file in /x/Obsanex2 does not start with "/x/Obsanex/".
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    private void onRemoveClick(int index, FileItem item, View view) {
        AnalyticsTracker.getInstance().trackClick(view);

        // The index is saved for the response handler, which removes the item at this position.
        position = index;

        isDownload = false;

        // Only a positive size is stored in fileSize. For a size of 0 or less, the field keeps its
        // value from an earlier click and the request is sent with size 0.
        if (item.getSize() > 0) {
            fileSize = item.getSize();
            sendRemoveRequest(item.getName(), item.getSize());
        } else {
            sendRemoveRequest(item.getName(), 0);
        }
        notifyDataSetChanged();
    }

    private void onDownloadClick(FileItem item, View view) {
        AnalyticsTracker.getInstance().trackClick(view);
        isDownload = true;
        sendDownloadRequest(item.getName(), item.isTemp());
        notifyDataSetChanged();
    }

    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Takes the size off attachedSize when that is positive, otherwise off totalAttachedBytes when
     * that is positive, and then reports their sum. For example, attachedSize 500,
     * totalAttachedBytes 2000 and size 200 give 300 and a reported total of 2300.
     */
    private void updateStorageUsage(long size) {
        if (ComplianceHistory.attachedSize > 0)
            ComplianceHistory.attachedSize -= size;
        else if (ComplianceHistory.totalAttachedBytes > 0)
            ComplianceHistory.totalAttachedBytes -= size;
        long totalUsage = ComplianceHistory.attachedSize + ComplianceHistory.totalAttachedBytes;
        ((ComplianceHistory) context).updateTotalSizeFromBytes(totalUsage);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int index, View view, ViewGroup parent) {
        // A recycled row view is reused; a new one is inflated only when none is given.
        if (view == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            view = layoutInflater.inflate(R.layout.layout_files, parent, false);
        }
        TextView textView;
        try {
            FileItem item = items.get(index);
            textView = view.findViewById(R.id.tv_string_data);
            textView.setText(item.getName());

            Button button = view.findViewById(R.id.btn_number_data);
            Button download = view.findViewById(R.id.btn_download);

            // The remove button is hidden when the task's recall flag and recall status are both
            // 1.
            if (currentTask.getRecallFlag() == 1 && (currentTask.getRecallStatus() == 1 || currentTask.getRecallStatus() == 1)) {
                button.setVisibility(View.GONE);
            }

            // Listeners are set again on each bind, so a recycled row acts on the item it now
            // shows rather than the one it held before.
            button.setOnClickListener(v -> onRemoveClick(index, item, v));

            download.setOnClickListener(v -> onDownloadClick(item, v));
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return view;
    }

    public void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
