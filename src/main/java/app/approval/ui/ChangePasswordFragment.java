/*
 * Runs an Android screen where a signed-in user changes their password: three text fields are
 * checked on the device, then an encrypted request goes out through the shared Volley queue, and
 * the encrypted reply decides which toast appears and whether the user is logged out. The
 * lifecycle order matters: onCreate turns on the options menu, onCreateView inflates the layout,
 * and onViewCreated runs initViews before setClickListeners. The change button leads to
 * validateAndSubmit, then submitChangeRequest and buildRequestBody, and the reply reaches
 * handleChangeResponse or onChangeError. The progressDialog is shared state: it is shown before
 * sending and hidden in both callbacks.
 */
package app.approval.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.data.EncryptionHelper;
import app.data.NetworkUtil;
import network.JsonRequest;
import app.request.ObsanexHelper;
import toast.ToastUtil;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.aparajitha.obsanex.R;
import com.obsanex.activities.ClientMainPage;
import com.obsanex.controllers.AppController;
import com.obsanex.services.NativeUtility;
import com.google.android.material.textfield.TextInputLayout;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordFragment extends Fragment {

    /**
     * Wrappers that show the inline error text for each field; showValidationError clears the
     * errors on all but the field that just failed.
     */
    TextInputLayout oldPasswordLayout;
    TextInputLayout newPasswordLayout;
    TextInputLayout confirmNewPasswordLayout;

    EditText oldPasswordInput;
    EditText newPasswordInput;
    EditText confirmNewPasswordInput;

    Button changeButton;
    Button clearButton;

    private LinearLayout footerLayout;
    /**
     * Built in initViews; it encrypts the outgoing body and decrypts the reply, so initViews must
     * run before any request is sent.
     */
    EncryptionHelper cryptoHelper;
    /**
     * Created in initViews; showProgress and hideProgress check isShowing so repeated calls
     * neither stack nor fail.
     */
    ProgressDialog progressDialog;

    /**
     * The buttons are read from fields that initViews assigns, so this must be called after
     * initViews, as onViewCreated does.
     */
    private void setClickListeners() {
        changeButton.setOnClickListener(v -> validateAndSubmit());

        clearButton.setOnClickListener(v -> clearFields());
    }

    /**
     * The dialog is closed at once, but the error is shown one second later, and only if the
     * fragment is still attached, because showError needs getActivity() and getString().
     */
    private void onChangeError(VolleyError requestError) {
        hideProgress();
        Handler handler = new Handler();
        Runnable makeRequest = () -> { if (isAdded()) showError(requestError); };
        handler.postDelayed(makeRequest, 1000);
    }

    private Response.ErrorListener createErrorListener() {
        return this::onChangeError;
    }

    @SuppressLint("LongLogTag")
    private Response.Listener<JsonRequest.ApiResponse> createResponseListener() {
        return this::handleChangeResponse;
    }

    /**
     * Checks run in a fixed order and only the first failure is reported, so the user fixes one
     * field at a time. The strength check uses trimmed text, while the equality checks compare the
     * raw text. The new password is also rejected when it equals the current one ignoring case;
     * for example "Pass@123" against "pass@123" fails.
     */
    private void validateAndSubmit() {
        if (ObsanexHelper.isEmptyString(oldPasswordInput.getText().toString())) {
            oldPasswordLayout.setError("Current Password Required");
            showValidationError(0);

        } else if (ObsanexHelper.isEmptyString(newPasswordInput.getText().toString())) {
            newPasswordLayout.setError("New Password Required");
            showValidationError(1);

        } else if (!ObsanexHelper.isStrongPassword(newPasswordInput.getText().toString().trim())) {
            newPasswordLayout.setError("Must have atleast 8 characters, one lower case and one upper case, one number, one special character and no white space.");
            showValidationError(1);

        } else if (newPasswordInput.getText().toString().equalsIgnoreCase(oldPasswordInput.getText().toString())) {
            newPasswordLayout.setError("Current and New password should not be same.");
            showValidationError(1);

        } else if (ObsanexHelper.isEmptyString(confirmNewPasswordInput.getText().toString())) {
            confirmNewPasswordLayout.setError("Confirm Password Required");
            showValidationError(2);
        } else if (!confirmNewPasswordInput.getText().toString().equals(newPasswordInput.getText().toString()))
        {
            confirmNewPasswordLayout.setError("Confirm Password should match with New Password");
            showValidationError(2);
        }
        else{
            // Code 4 has no case of its own, so it falls to the default branch and clears all
            // three field errors before sending.
            showValidationError(4);
            // The request is sent only when NetworkUtil reports a connection; otherwise a long
            // toast shows the no-internet message and nothing is queued.
            if (NetworkUtil.isConnected(getActivity()))
                submitChangeRequest();
            else ToastUtil.show(getActivity(), getString(R.string.no_internet), Toast.LENGTH_LONG, 3);
        }
    }

    private void updateButtonBackground() {
        // App themes 0 to 3 map to four rounded button drawables; any other value falls back to
        // the first, the same as theme 0.
        switch (ObsanexHelper.getInstance().getAppTheme(getActivity())) {
            case 0:
                setButtonBackground(R.drawable.button_round_one);
                break;
            case 1:
                setButtonBackground( R.drawable.button_round_two);
                break;
            case 2:
                setButtonBackground( R.drawable.button_round_three);
                break;
            case 3:
                setButtonBackground( R.drawable.button_round_four);
                break;
            default:
                setButtonBackground(R.drawable.button_round_one);
        }
    }

    /**
     * Codes 0, 1 and 2 move focus to the old, new and confirm field and clear the errors on the
     * other two, leaving the error just set. For example, code 1 focuses the new password field
     * and clears the old and confirm errors.
     */
    private void showValidationError(int code) {
        switch (code) {
            case 0:
                oldPasswordInput.requestFocus();
                newPasswordLayout.setError(null);
                confirmNewPasswordLayout.setError(null);
                break;
            case 1:
                newPasswordInput.requestFocus();
                oldPasswordLayout.setError(null);
                confirmNewPasswordLayout.setError(null);
                break;
            case 2:
                confirmNewPasswordInput.requestFocus();
                newPasswordLayout.setError(null);
                oldPasswordLayout.setError(null);
                break;
            default:
                newPasswordLayout.setError(null);
                oldPasswordLayout.setError(null);
                confirmNewPasswordLayout.setError(null);
                break;
        }
    }

    private void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void initViews(View view) {
        cryptoHelper = new EncryptionHelper(getActivity());
        // Pan mode moves the window up instead of resizing it, so the soft keyboard does not cover
        // the focused field.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        ClientMainPage clientMainPage = (ClientMainPage) getActivity();

        // The toolbar is a static field on ClientMainPage, so this icon is found there rather than
        // in this fragment's view; it is only made visible, never hidden, here.
        ImageView legalEntity = ClientMainPage.toolbar.findViewById(R.id.lega_entity);
        if (ObsanexHelper.getInstance().shouldShowLegalEntity(getActivity())) {
            legalEntity.setVisibility(View.VISIBLE);
        }

        oldPasswordLayout = view.findViewById(R.id.oldPasswordLayout);
        newPasswordLayout = view.findViewById(R.id.newPasswordLayout);
        confirmNewPasswordLayout = view.findViewById(R.id.confirmNewPasswordLayout);
        oldPasswordInput = view.findViewById(R.id.oldPassword);
        newPasswordInput = view.findViewById(R.id.newPassword);
        confirmNewPasswordInput = view.findViewById(R.id.confirmNewPassword);
        footerLayout = view.findViewById(R.id.footer);
        changeButton = view.findViewById(R.id.change);
        clearButton = view.findViewById(R.id.clear);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Please wait...");

        updateButtonBackground();
    }

    private void showError(VolleyError requestError) {
        // A null networkResponse means no HTTP reply arrived, for example on a timeout or a lost
        // connection, so only a generic failure toast is shown.
        if (requestError.networkResponse == null) {
            ToastUtil.show(getActivity(), getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
            return;
        }

        // A 401 response clears the app's stored data, logs the user out and closes the hosting
        // activity, ending the session.
        if (requestError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            AppController.getInstance().clearAppData();
            ObsanexHelper.logout(getActivity());
            ToastUtil.show(getActivity(), getString(R.string.session_expired), Toast.LENGTH_SHORT, 3);
            getActivity().finish();
            return;
        }

        ToastUtil.show(getActivity(), getActivity().getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
    }

    /**
     * The body is decrypted and parsed as a JSON array, and its first element is compared with
     * known status strings. Success and an invalid session both log out and finish the activity;
     * any other status only shows a toast. If parsing fails, the trace is printed and nothing is
     * shown, although the dialog has already been closed.
     */
    private void handleChangeResponse(JsonRequest.ApiResponse response) {
        hideProgress();
        String encryptedResponse = response.body;
        try {
            JSONArray jsonArray = new JSONArray(cryptoHelper.decryptWithDdKey(encryptedResponse));

            if (jsonArray.get(0).equals("ChangePasswordSuccess")) {
                ToastUtil.show(getActivity(), getString(R.string.pwd_change_success), Toast.LENGTH_LONG, 1);
                ObsanexHelper.logout(getActivity());
                getActivity().finish();

            } else if (jsonArray.get(0).equals("CurrentandNewPasswordSame")) {
                ToastUtil.show(getActivity(), "Current and New password should not be same.", Toast.LENGTH_LONG, 3);

            } else if (jsonArray.get(0).equals("Your password matches with history of last five records, please use different one")) {
                ToastUtil.show(getActivity(), "Your password matches with history of last five records, please use different one.", Toast.LENGTH_LONG, 3);

            } else if (jsonArray.get(0).equals("InvalidSessionToken")) {
                ToastUtil.show(getActivity(), getString(R.string.session_expired), Toast.LENGTH_LONG, 3);
                ObsanexHelper.logout(getActivity());
                getActivity().finish();

            } else if (jsonArray.get(0).equals("InvalidCurrentPassword")) {
                ToastUtil.show(getActivity(), "Invalid Current Password.", Toast.LENGTH_LONG, 3);

            } else {
                ToastUtil.show(getActivity(), "Change request failed.", Toast.LENGTH_LONG, 3);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the form: focus returns to the current-password field, and all three fields and their
     * error messages are emptied.
     */
    private void clearFields() {
        oldPasswordInput.requestFocus();

        oldPasswordInput.setText("");
        oldPasswordLayout.setError(null);

        newPasswordInput.setText("");
        newPasswordLayout.setError(null);

        confirmNewPasswordInput.setText("");
        confirmNewPasswordLayout.setError(null);
    }

    /**
     * Show Progress dialog if it is hiding
     */
    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }


    /**
     * Both buttons always get the same drawable, so they stay alike for each theme.
     */
    private void setButtonBackground(int background) {
        clearButton.setBackgroundResource(background);
        changeButton.setBackgroundResource(background);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The share item is hidden on this screen; if the menu has no such item, findItem returns
        // null and the caught NullPointerException is only printed.
        MenuItem item = menu.findItem(R.id.menu_item_share);
        try {
            item.setVisible(false);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    // Change Password Fragment
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
        setClickListeners();
    }

    /**
     * Send Change Password Request to the server
     */
    public void submitChangeRequest() {
        // show progress bar
        showProgress();

        // The value that getFormUrl returns for form 31 is sent as the caller-name header.
        // Fetching it here lets the anonymous request below capture it as an effectively final
        // local.
        String requestName = ObsanexHelper.getInstance().getFormUrl(getActivity(), 31);
        // The JSON array is turned into text and encrypted before it goes into the body, so
        // getBody sends cipher text even though the content type says JSON.
        String requestBody = cryptoHelper.encryptWithEeKey(buildRequestBody().toString());

        // The host comes from NativeUtility and the path from a string resource; the request is a
        // POST to that address.
        String url = NativeUtility.getClientHost() + getString(R.string.login_url);

        JsonRequest jsonRequest = new JsonRequest(Request.Method.POST, url, createResponseListener(), createErrorListener()) {

            @Override
            public byte[] getBody() {
                byte[] bytes = null;
                try {
                    bytes = requestBody == null ? null : requestBody.getBytes();
                } catch (Exception e) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                }
                return bytes;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public Map<String, String> getHeaders() {
                // Both header names and the user-agent value come from string resources, so
                // renaming them in resources changes what the server receives.
                Map<String, String> headers = new HashMap<>();
                headers.put(getResources().getString(R.string.user_agent), getResources().getString(R.string.obsanex_android));
                headers.put(getResources().getString(R.string.caller_name), requestName);
                return headers;
            }
        };

        // Sending is asynchronous: the queue later calls handleChangeResponse or onChangeError on
        // the main thread.
        AppController.getInstance().addToRequestQueue(jsonRequest);
    }

    /**
     * Build Request body for Change Password Request
     */
    public JSONArray buildRequestBody() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("confirm_password", confirmNewPasswordInput.getText().toString());
            jsonObject.put("new_password", newPasswordInput.getText().toString());
            jsonObject.put("current_password", oldPasswordInput.getText().toString());
            jsonObject.put("session_token", "undefined-" + ObsanexHelper.getInstance().getSession(getActivity()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray outerArray = new JSONArray();
        outerArray.put("ChangePassword");
        outerArray.put(jsonObject);

        JSONArray innerArray = new JSONArray();
        innerArray.put(ObsanexHelper.getInstance().getSession(getActivity()));
        innerArray.put(outerArray);

        return innerArray;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, neither onCreateOptionsMenu nor onPrepareOptionsMenu is called for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ic_refresh, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    // Inflate the view for the fragment based on layout XML
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_change_password, container, false);
    }

}
