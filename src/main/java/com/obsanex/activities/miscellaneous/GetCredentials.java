/*
 * Handles forgotten passwords. onSubmitClicked reads a short name and a user-name-or-email field,
 * validates them, and calls sendForgotRequest, which encrypts a RequestFactory body and POSTs it
 * with a dynamic-key header. handleForgotResponse decrypts the reply. If the server reports
 * several matching users, it lists them in a dialog, and loginAsUser re-sends the request for the
 * chosen user name with the stored shortName, reusing the same listeners. Other replies map to
 * toasts. The screen closes after the success, reset-limit and SSO replies, and after a
 * multiple-user reply with an empty list. Errors hide the dialog at once and are shown a second
 * later.
 */
package com.obsanex.activities.miscellaneous;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aparajitha.obsanex.R;
import com.obsanex.controllers.AppController;
import com.obsanex.services.NativeUtility;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import network.JsonRequest;

import app.data.EncryptionHelper;
import app.data.NetworkUtil;
import app.request.ObsanexHelper;
import app.request.RequestFactory;

import analytics.AnalyticsTracker;

import toast.ToastUtil;

import login.LoginUser;

import ui.adapters.UserRecyclerAdapter;

public class GetCredentials extends BaseActivity {

    ProgressDialog progressDialog;
    /**
     * Set by onSubmitClicked; sendForgotRequest reads all three, and loginAsUser reuses shortName
     * for the selected user.
     */
    public String userName,shortName,email;
    private EditText shortNameField;
    private EditText userNameField;
    /**
     * The shared RequestFactory instance, fetched in onCreate, that builds both kinds of
     * forgot-password body.
     */
    private RequestFactory requestBuilder;
    EncryptionHelper crypto;

    /**
     * Hides the dialog at once and handles the error 1000 ms later on the thread that delivered
     * it.
     */
    private void onErrorDelayed(VolleyError error) {
        hideProgress();
        Handler handler = new Handler();
        handler.postDelayed(() -> handleErrorResponse(error), 1000);
    }

    private Response.ErrorListener createErrorListener() {
        return this::onErrorDelayed;
    }

    @SuppressLint("LongLogTag")
    private Response.Listener<JsonRequest.ApiResponse> createSuccessListener() {
        return this::handleForgotResponse;
    }


    /**
     * The dialog is created before the view is inflated so the select listener can dismiss it.
     * Because the dialog is not cancelable, only picking a user or the Close button dismisses it.
     */
    private void showUserSelectionDialog(ArrayList<LoginUser> userList) {
        // Create an instance of the AlertDialog.Builder class
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        // Create an instance of the LayoutInflater to inflate the layout.
        LayoutInflater inflater = LayoutInflater.from(this);

        // Define an instance of alert dialog
        final AlertDialog dialog = dialogBuilder.create();

        // Inflate layout from xml
        final View dialogView = inflater.inflate(R.layout.layout_select_login_user, null);

        // The list shows one row per LoginUser from the server reply.
        RecyclerView userRecyclerView = dialogView.findViewById(R.id.rv_user_list);

        // create an instance of custom adapter
        RecyclerView.Adapter<UserRecyclerAdapter.UserViewHolder> userRecyclerAdapter = new UserRecyclerAdapter(this, userList, new UserRecyclerAdapter.UserSelectListener() {
            @Override
            public void onUserSelected(LoginUser user) {
                Log.d("LoginUser", "User selected " + user.getCategoryName() + " : " + user.getUserName() + " : " + user.getEmpName());
                // Selecting a user sends a new request for that user, then closes the list.
                loginAsUser(user);
                dialog.dismiss();
            }

        });
        userRecyclerView.setAdapter(userRecyclerAdapter);

        // Adds a vertical divider, drawn with the app's divider drawable, between rows.
        DividerItemDecoration itemDecorationVII = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        itemDecorationVII.setDrawable(this.getDrawable(R.drawable.divider));
        userRecyclerView.addItemDecoration(itemDecorationVII);
        userRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Apply all UI changes to adapter
        userRecyclerAdapter.notifyDataSetChanged();

        // Set the layout for the dialog
        dialog.setView(dialogView);
        // Touches outside the dialog and the back key do not close it.
        dialog.setCancelable(false);

        // Add action buttons
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close",
                (dialogInterface, id) -> dismissDialog(dialogInterface,id));
        // The Close button goes through dismissDialog and sends nothing.
        dialog.show();
    }


    private void hideProgress(){
        if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    /**
     * No response, 500, 501, 503 and any other code give the generic failure message, while 401
     * gives the common message; unlike the password-change screen, nothing is logged out here.
     */
    private void handleErrorResponse(VolleyError error) {
        try {
            String message;
            NetworkResponse networkResponse = error.networkResponse;
            if (networkResponse == null) {
                message = getString(R.string.process_failed);
            } else {
                int statusCode = networkResponse.statusCode;
                if (statusCode == 500 || statusCode == 501 || statusCode == 503) {
                    message = getString(R.string.process_failed);
                } else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    message = getString(R.string.common_message);
                } else {
                    message = getString(R.string.process_failed);

                }
            }

            ToastUtil.show(this, message, Toast.LENGTH_LONG, 3);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void handleForgotResponse(JsonRequest.ApiResponse response) {
        hideProgress();
        String strData = response.body;

        try {
            String data = crypto.decrypt(strData);
            JSONArray dataArray = new JSONArray(data);
            // The decrypted array is logged with an indent of 4 for reading.
            ObsanexHelper.logLongString(dataArray.toString(4));
            // getString(0) reads the flag; calling equals on the resource keeps the comparison
            // below null-safe.
            String responseFlag = dataArray.getString(0);
            if (getResources().getString(R.string.response_login_multiple_user).equals(responseFlag)) {
                // The second element must be an array of objects, each with emp_name, u_cat_name
                // and username, or a JSONException reaches the catch. For example, [flag,
                // [{"emp_name":"A","u_cat_name":"C","username":"u1"}]] gives one LoginUser("u1",
                // "C", "A").
                JSONArray userJson = dataArray.getJSONArray(1);
                Log.d("MultipleUsers", "UserJson " + userJson);
                final ArrayList<LoginUser> userList = new ArrayList<>();
                for (int j = 0; j < userJson.length(); j++) {
                  JSONObject jsonObj = userJson.getJSONObject(j);
                  String empName = jsonObj.getString("emp_name");
                  String userCatName = jsonObj.getString("u_cat_name");
                  String userName = jsonObj.getString("username");
                  userList.add(new LoginUser(userName, userCatName, empName));
                }
                // A non-empty list opens the selection dialog and keeps the screen open; an empty
                // list shows a failure toast and then falls through to finish.
                if(!userList.isEmpty()){
                    showUserSelectionDialog(userList);
                    return;
                }
                else
                    ToastUtil.show(this, getString(R.string.process_failed), Toast.LENGTH_SHORT, 3);

            }else  {
                Log.d("Result", "json " + dataArray.get(0));
                String message;
                // A first element that is not a string matches no branch and ends in the common
                // message.
                if (dataArray.get(0).equals(getResources().getString(R.string.forgot_password_success))) {
                    message = getString(R.string.pwd_reset_success);
                    ToastUtil.show(this, message, Toast.LENGTH_LONG, 1);
                } else if (dataArray.get(0).equals(getResources().getString(R.string.forgot_link_history))) {
                    message = getString(R.string.pwd_reset_limit_exceeded);
                    ToastUtil.show(this, message, Toast.LENGTH_LONG, 3);
                } else if (dataArray.get(0).equals(getResources().getString(R.string.err_forgot_pwd_due_to_sso))) {
                    message = getString(R.string.msg_forgot_pwd_due_to_sso);
                    ToastUtil.show(this, message, Toast.LENGTH_LONG, 3);
                } else if (dataArray.get(0).equals(getResources().getString(R.string.err_invalid_user_name))) {
                    // An invalid user name and any unknown reply both show the common message and
                    // return, keeping the screen open for another try.
                    message = getString(R.string.common_message);
                    ToastUtil.show(this, message, Toast.LENGTH_LONG, 3);
                    return;
                } else{
                    message = getString(R.string.common_message);
                    ToastUtil.show(this, message, Toast.LENGTH_LONG, 3);
                    return;
                }
            }
            // Reached after the success, reset-limit and SSO replies, and after an empty user
            // list.
            finish();

        } catch (Exception e) {
            // A failure in decryption, parsing or a missing key is printed and a toast is shown.
            // The screen stays open.
            e.printStackTrace();
            ToastUtil.show(this, getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
        }

    }

    /**
     * Used as the Close button handler of the user selection dialog.
     */
    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    @Override
        protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_forgot_password );
        crypto = new EncryptionHelper(this);

        Button submit = (Button) findViewById(R.id.submit);
        Button cancel = (Button) findViewById(R.id.cancel);
        userNameField = (EditText) findViewById(R.id.userName);
        shortNameField = (EditText) findViewById(R.id.shortName);

        // Each field gets the non-printable filter plus a length cap of 50 characters for the
        // short name and 256 for the user name.
        shortNameField.setFilters(new InputFilter[]{ObsanexHelper.nonPrintableFilter, new InputFilter.LengthFilter(50)});
        userNameField.setFilters(new InputFilter[]{ObsanexHelper.nonPrintableFilter, new InputFilter.LengthFilter(256)});

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");

        // The factory must be set before either request method runs.
        requestBuilder = RequestFactory.getInstance();

        cancel.setOnClickListener(view -> onCancelClicked(view));
       submit.setOnClickListener(view -> onSubmitClicked(view));
    }

    /**
     * The click is tracked before the screen closes.
     */
    private void onCancelClicked(View view) {
        AnalyticsTracker.getInstance().trackClick(view);
        finish();
    }


    private void onSubmitClicked(View view) {
        AnalyticsTracker.getInstance().trackClick(view);
             shortName = shortNameField.getText().toString();
             userName = userNameField.getText().toString();
             email = "";
             // A user name that matches the email pattern or contains "@" is moved to email and
             // userName is cleared; "a@b" fails the pattern but still moves, and is then judged by
             // isValidEmail.
             if (! TextUtils.isEmpty(userName)) {
                 if (Patterns.EMAIL_ADDRESS.matcher(userName).matches() || userName.contains("@"))
                  { email = userName; userName = ""; }
             }

             // Either a user name or an email is required; the short name is checked last, so an
             // empty short name is reported only after the first field passes.
             if (TextUtils.isEmpty(userName) && TextUtils.isEmpty(email))
             {
                 userNameField.requestFocus();
                 userNameField.setError(getString(R.string.username_or_email_required));
                 shortNameField.setError(null);
                 return;
             }
             if (!(TextUtils.isEmpty(email)) && !ObsanexHelper.isValidEmail(email))
                {
                 userNameField.requestFocus();
                 userNameField.setError(getString(R.string.invalid_email));
                 shortNameField.setError(null);
                 return;
                }
              if (TextUtils.isEmpty(shortName))
                {
                     shortNameField.requestFocus();
                     shortNameField.setError(getString(R.string.shortname_required));
                     userNameField.setError(null);
                    return;
                }
                // Both errors are cleared before sending, so no error from an earlier attempt
                // remains.
                userNameField.setError(null);
                shortNameField.setError(null);
                sendForgotRequest();
            }

    /**
     * Sends the forgot request for the chosen user with an empty email, the stored shortName and
     * the final flag set to true. No progress dialog is shown, and when offline nothing is sent or
     * shown.
     */
    private void loginAsUser(LoginUser user) {
        ObsanexHelper.hideKeyboard(this);
        if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            // Create constants to insert into Volley Header
            String obsanexInfo = ObsanexHelper.getInstance().getDynamicKey(this).trim();

            // Create the request body
            final String requestBody = crypto.encryptWithEeKey(requestBuilder.buildForgotPasswordRequest(user.getUserName(), "", shortName, true).toString());
            // The reply returns to handleForgotResponse through the same listeners as the first
            // request.
            JsonRequest jsonObjectRequest = new JsonRequest(Request.Method.POST, NativeUtility.getClientHost()
                    + getString(R.string.login_url), createSuccessListener(), createErrorListener())                    {
                @Override
                public byte[] getBody() {
                    try {
                        // getBytes uses the platform default charset; a null body is sent as null.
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
                    // The dynamic key goes in the obsanex_info header, beside the user-agent
                    // header.
                    Map<String, String> params = new HashMap<>();
                    params.put(getResources().getString(R.string.user_agent), getResources().getString(R.string.obsanex_android));
                    // The dynamic key goes in the obsanex_info header, not in the caller_name
                    // header that the password-change request uses.
                    params.put(getResources().getString(R.string.obsanex_info), obsanexInfo);
                    return params;
                }

            };

            AppController.getInstance().addToRequestQueue(jsonObjectRequest);

        }
    }

        /* Send a forgot password request for the user given by the short name and the
          user name or email.
         */
      public void sendForgotRequest() {
          // The network is checked first; when offline, the dialog is dismissed and a no-internet
          // toast is shown.
          if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            // The dialog is shown before the body is built and is hidden by either listener.
            progressDialog.show();

              // Create constants to insert into Volley Header
              String obsanexInfo =  ObsanexHelper.getInstance().getDynamicKey(this).trim();

              // Create the request body
              final String requestBody = crypto.encryptWithEeKey(requestBuilder.buildForgotPasswordRequest(userName,email,shortName,false).toString());
              // The body carries userName, email and shortName as validated, with the final flag
              // set to false, unlike the selected-user request.
              JsonRequest jsonObjectRequest = new JsonRequest(Request.Method.POST, NativeUtility.getClientHost()
                      + getString(R.string.login_url), createSuccessListener(), createErrorListener())                    {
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
                      // A new header map is built for each call with the user agent and the
                      // dynamic key.
                      Map<String, String> params = new HashMap<>();
                      params.put(getResources().getString(R.string.user_agent), getResources().getString(R.string.obsanex_android));
                      params.put(getResources().getString(R.string.obsanex_info), obsanexInfo);
                      return params;
                  }

              };

              // Volley delivers the outcome to handleForgotResponse or onErrorDelayed.
              AppController.getInstance().addToRequestQueue(jsonObjectRequest);

          } else {
              progressDialog.dismiss();
              ToastUtil.show(GetCredentials.this,getString(R.string.no_internet),Toast.LENGTH_SHORT,3);
          }

      }
}
