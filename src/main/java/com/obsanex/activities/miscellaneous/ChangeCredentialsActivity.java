/*
 * Lets a signed-in user change their password. validateAndSubmit checks the three fields in a
 * fixed order, and only when all pass and the network is up does sendChangeRequest encrypt a JSON
 * array holding the session and the three passwords and POST it through the app's Volley queue.
 * handleSuccessResponse decrypts the reply and compares its first element with string resources to
 * choose a toast and to decide whether to log out and close. Transport errors go to
 * onErrorDelayed, which hides the progress dialog at once and handles the error a second later.
 * Leaving by back, by the home arrow or through onStop calls ObsanexHelper.logout.
 */
package com.obsanex.activities.miscellaneous;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.aparajitha.obsanex.R;
import com.obsanex.controllers.AppController;
import com.obsanex.services.NativeUtility;
import com.google.android.material.textfield.TextInputLayout;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import network.JsonRequest;

import app.data.EncryptionHelper;
import app.data.NetworkUtil;
import app.request.ObsanexHelper;

import toast.ToastUtil;

/**
 * This Activity lets the User Change login credentials by entering current, new password
 * and on clicking change will validate the input and send a change request.
 */
public class ChangeCredentialsActivity extends BaseActivity {

    TextInputLayout oldPasswordLayout,newPasswordLayout,confirmPasswordLayout;
    EditText oldPasswordField, newPasswordField, confirmPasswordField;
    Button changeButton,clearButton;

    ProgressDialog progressDialog;
    /**
     * Encrypts each request body and decrypts each reply; it is created in onCreate and must exist
     * before sendChangeRequest runs.
     */
    EncryptionHelper crypto;

    // This method binds listeners to the buttons on screen.
    private void bindButtons(){
        changeButton.setOnClickListener(view1 -> validateAndSubmit());
        clearButton.setOnClickListener(view1 -> clearFields());
    }


    /**
     * The dialog is hidden at once and the error is handled 1000 ms later. The Handler binds to
     * the calling thread's looper, and Volley delivers errors on the main thread, so the delayed
     * handling runs there too.
     */
    private void onErrorDelayed(VolleyError error) {
        hideProgress();
        Handler handler = new Handler();
        handler.postDelayed(() -> handleErrorResponse(error), 1000);
    }


    /**
     * Adapts onErrorDelayed to Volley's error-listener interface; a new listener is made for each
     * request.
     */
    private Response.ErrorListener createErrorListener() {
        return this::onErrorDelayed;
    }

    @SuppressLint("LongLogTag")
    private Response.Listener<JsonRequest.ApiResponse> createSuccessListener() {
        // Adapts handleSuccessResponse to Volley's response-listener interface.
        return this::handleSuccessResponse;
    }


    /**
     * Checks if the entered passwords are valid and sends the change request.
     */

    private void validateAndSubmit() {
        // Only the first failing rule shows an error, and focusField clears the errors on the
        // other layouts. For example, with an empty current password and a weak new one, only the
        // current-password error appears.
        if (ObsanexHelper.isEmptyString(oldPasswordField.getText().toString())) {
            oldPasswordLayout.setError(getString(R.string.current_password_required));
            focusField(0);
        } else if (ObsanexHelper.isEmptyString(newPasswordField.getText().toString())) {
            newPasswordLayout.setError(getString(R.string.new_password_required));
            focusField(1);
        } else if (!ObsanexHelper.isStrongPassword(newPasswordField.getText().toString().trim())) {
            newPasswordLayout.setError(getString(R.string.password_conditions));
            focusField(1);
        }else if (ObsanexHelper.isEmptyString(confirmPasswordField.getText().toString())) {
            confirmPasswordLayout.setError(getString(R.string.confirm_password_required));
            focusField(2);
        }else if (!confirmPasswordField.getText().toString().equals(newPasswordField.getText().toString())) {
            confirmPasswordLayout.setError(getString(R.string.new_and_confirm_matches));
            focusField(2);
        } else {
            // Any position other than 0 to 2 falls to the default case, which clears all three
            // errors before the request.
            focusField(4);
            if (NetworkUtil.isNetworkAvailable(this)) {
              sendChangeRequest();
            } else {
                ToastUtil.show(this,getString(R.string.no_internet),Toast.LENGTH_LONG, 2);
            }
        }

    }

    // focus the field and make error null in other fields.
    private void focusField(int position){
        // Each case moves focus and clears the errors on the two other layouts, leaving the target
        // layout's error as the caller set it.
        switch (position) {
            case 0:
                oldPasswordField.requestFocus();
                newPasswordLayout.setError(null);
                confirmPasswordLayout.setError(null);
                break;
            case 1:
                newPasswordField.requestFocus();
                oldPasswordLayout.setError(null);
                confirmPasswordLayout.setError(null);
                break;
            case 2:
                confirmPasswordField.requestFocus();
                newPasswordLayout.setError(null);
                oldPasswordLayout.setError(null);
                break;
            default:
                newPasswordLayout.setError(null);
                oldPasswordLayout.setError(null);
                confirmPasswordLayout.setError(null);
                break;
        }
    }
    /**
     * Method to hide progress dialog
     */
    private void hideProgress(){
        // Dismisses only when showing, so this can be called from any response path.
        if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }
    /**
     * Method to initiate views
     */
    private void initViews(){
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        oldPasswordLayout = (TextInputLayout) findViewById(R.id.oldPasswordLayout);
        newPasswordLayout = (TextInputLayout) findViewById(R.id.newPasswordLayout);
        confirmPasswordLayout = (TextInputLayout) findViewById(R.id.confirmNewPasswordLayout);
        oldPasswordField = (EditText) findViewById(R.id.oldPassword);
        newPasswordField = (EditText) findViewById(R.id.newPassword);
        confirmPasswordField = (EditText) findViewById(R.id.confirmNewPassword);
        changeButton = (Button) findViewById(R.id.change);
        clearButton = (Button)findViewById(R.id.clear);
        // One dialog is created per activity and reused by showProgress and hideProgress.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");
    }

    /**
     * Handle error messages from server
     * @param error :error message received from server
     */
    private void handleErrorResponse(VolleyError error){
        try {
            String message = "";
            NetworkResponse networkResponse = error.networkResponse;
            // Volley leaves networkResponse null when no HTTP response arrived, for example on a
            // timeout or with no connection.
            if (networkResponse == null) {
                message = getString(R.string.process_failed);
            } else {
                int statusCode = networkResponse.statusCode;
                // 500, 501, 503 and every other code except 401 all produce the same generic
                // failure message.
                if(statusCode == 500 || statusCode == 501 ||statusCode==503){
                    message = getString(R.string.process_failed);
                }
                else if(statusCode == HttpURLConnection.HTTP_UNAUTHORIZED){
                    // On 401 the app data is cleared, the user is logged out, the expired-session
                    // toast is shown and the screen closes; the return skips the generic toast
                    // below.
                    AppController.getInstance().clearAppData();
                    ObsanexHelper.logout(ChangeCredentialsActivity.this);
                    message = getString(R.string.session_expired);
                    ToastUtil.show(this,message,Toast.LENGTH_SHORT, 3);
                    finish();
                    return;
                } else {
                    message = getString(R.string.process_failed);

                }
            }

            ToastUtil.show(this, message, Toast.LENGTH_LONG, 3);
        }catch (NullPointerException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * This method handles the response from the server by dismissing the progress bar and displaying
     * the success or error message obtained in response by temporarily
     * displaying in a session toast.
     * @param response : server's JSON response
     */
    private void handleSuccessResponse(JsonRequest.ApiResponse response) {
        hideProgress();
        String strData = response.body;

        try {

            // The body is decrypted and parsed as a JSON array whose first element is a status
            // string that is compared with string resources.
            String data = crypto.decrypt(strData);
            JSONArray dataArray = new JSONArray(data);
            String result;

            // get(0) returns an Object compared with a String, so a non-string first element
            // matches none of the branches and ends in the generic failure toast.
            if (!dataArray.get(0).equals(getResources().getString(R.string.change_password_success))) {
                if (dataArray.get(0).equals(getResources().getString(R.string.same_password))) {
                    result = getResources().getString(R.string.same_password_warning);
                    ToastUtil.show(this, result, Toast.LENGTH_LONG, 3);

                } else if (dataArray.get(0).equals(getResources().getString(R.string.password_matches_last_five))) {
                    result = getResources().getString(R.string.password_matches_last_five);
                    ToastUtil.show(this, result, Toast.LENGTH_LONG, 3);

                } else if (dataArray.get(0).equals(getResources().getString(R.string.invalid_session))) {
                    // An invalid-session reply logs out and closes the screen; every other failure
                    // keeps the screen open so the user can retry.
                    result = getString(R.string.session_expired);
                    ToastUtil.show(this, result, Toast.LENGTH_LONG, 3);
                    ObsanexHelper.logout(this);
                    finish();

                } else if(dataArray.get(0).equals(getResources().getString(R.string.invalid_current_password))){
                    result = getResources().getString(R.string.invalid_current_password_warning);
                    ToastUtil.show(this, result, Toast.LENGTH_LONG, 3);

                }
                else {
                    result = getResources().getString(R.string.change_request_failed);
                    ToastUtil.show(this, result, Toast.LENGTH_LONG, 3);
                }

                // The return stops failure replies from reaching the success steps below.
                return;
            }

            // On success the user is told, logged out and the screen is closed.
            result = getString(R.string.pwd_change_success);
            ToastUtil.show(this, result, Toast.LENGTH_LONG, 1);
            ObsanexHelper.logout(this);

            finish();

        } catch (JSONException e) {
           // Malformed text, or an empty array at get(0), throws JSONException, which is printed
           // and shown as the generic failure toast.
           e.printStackTrace();
           ToastUtil.show(this, getResources().getString(R.string.change_request_failed), Toast.LENGTH_LONG, 3);
        }

    }

    /**
     * Clear value in all the fields.
     */
    private void clearFields(){

        // Focus returns to the current-password field, then all three texts and errors are
        // cleared.
        oldPasswordField.requestFocus();
        oldPasswordField.setText("");
        oldPasswordLayout.setError(null);

        newPasswordField.setText("");
        newPasswordLayout.setError(null);

        confirmPasswordField.setText("");
        confirmPasswordLayout.setError(null);

    }

    private void showProgress(){
        // The guard stops a second show while a request is already in progress.
        if(!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        Log.d("ChangeCred"," onBackPressed  ");
        // Back logs out before the default back handling closes the screen.
        ObsanexHelper.logout(ChangeCredentialsActivity.this);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the entry transition before the layout is inflated.
        overridePendingTransition(R.anim.fadeout, R.anim.fadein);
        setContentView(R.layout.fragment_change_password);
        crypto = new EncryptionHelper(this);
        initViews();
        bindButtons();
    }

    /*
     * Public method which handles the behavior while a menu item is being pressed
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The home arrow goes through onBackPressed, so it also logs out; super is still called
        // and its result is returned.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onStop() {
        // Logs out each time the activity stops, including when the user only switches away from
        // it.
        ObsanexHelper.logout(this);
        super.onStop();

    }

    public void sendChangeRequest() {
        // The dialog is shown before the request is built and is hidden by whichever listener
        // receives the outcome.
        showProgress();

        // Create constants to insert into Volley Header
        final String formName = ObsanexHelper.getInstance().getFormUrl(this, 31);

        // Create the POST request (method 1) with the encrypted body
        final String requestBody = crypto.encryptWithEeKey(getRequest().toString());
        // formName and requestBody are final locals captured by the anonymous subclass, computed
        // once before queueing; the POST goes to the client host plus the login_url resource.
        JsonRequest jsonObjectRequest = new JsonRequest(Request.Method.POST, NativeUtility.getClientHost()
                + getString(R.string.login_url), createSuccessListener(), createErrorListener())
        {
            @Override
            public byte[] getBody() {
                try {
                    // getBytes uses the platform default charset; a null body is passed on as
                    // null.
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
                // Builds a new header map on each call with the user-agent header and the
                // caller_name header carrying the form name.
                Map<String, String> params = new HashMap<>();
                params.put(getResources().getString(R.string.user_agent), getResources().getString(R.string.obsanex_android));
                params.put(getResources().getString(R.string.caller_name), formName);
                return params;
            }
        };

        // Volley sends the request and delivers the reply to the success or error listener created
        // above.
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }


    public JSONArray getRequest() {
        // Create an array with the session token and the body
        JSONArray body = new JSONArray();
        // The result has the shape [session, [label_ChangePassword, {confirm, new, current,
        // session_token}]], where session_token is the literal "undefined-" followed by the
        // session.
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put(getResources().getString(R.string.label_confirm_password),confirmPasswordField.getText().toString());
            requestJson.put(getResources().getString(R.string.label_new_password),newPasswordField.getText().toString());
            requestJson.put(getResources().getString(R.string.label_current_password),oldPasswordField.getText().toString());
            requestJson.put(getResources().getString(R.string.label_session_token),"undefined-"+ObsanexHelper.getInstance().getSession(this));

        } catch (JSONException jsonEx) {
            // A failed put is only printed, and the object built so far is still sent.
            jsonEx.printStackTrace();
        }
        body.put(getResources().getString(R.string.label_ChangePassword));
        body.put(requestJson);
        // The outer array puts the session first and the labelled body second.
        final JSONArray requestArray = new JSONArray();
        requestArray.put(ObsanexHelper.getInstance().getSession(this));
        requestArray.put(body);

        return requestArray;
    }

}
