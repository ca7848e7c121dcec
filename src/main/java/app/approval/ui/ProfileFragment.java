/*
 * Shows and edits the signed-in user's profile inside a ClientMainPage activity. Once the view
 * exists, the fragment binds the form fields, attaches input watchers and button listeners, then
 * posts an encrypted GetUserProfile request. Submit runs local checks and, if they pass, posts
 * UpdateUserProfile with the current field values to the same endpoint. Both requests share one
 * response listener, which decrypts the reply and branches on its first array element to fill the
 * form or show a toast. One ProgressDialog serves both requests: it is shown before a request is
 * queued and dismissed by whichever listener fires.
 */
package app.approval.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.data.EncryptionHelper;
import app.data.NetworkUtil;
import network.JsonRequest;
import app.request.ObsanexHelper;
import toast.ToastUtil;

import com.aparajitha.obsanex.R;
import com.obsanex.activities.ClientMainPage;
import com.obsanex.controllers.AppController;
import com.obsanex.services.NativeUtility;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view fields are null until initViews runs, so the listeners and network methods depend on
 * onViewCreated having run first.
 */
public class ProfileFragment extends Fragment {

    EditText employeeName, employeeId, shortName, userName;
    EditText userGroup, userEmail, mobileNumber, mobileCountryCode;
    EditText contactCountryCode, contactAreaCode, contactNumber;
    EditText address;
    Button submitButton, changePasswordButton;
    ProgressDialog progressDialog;
    EncryptionHelper cryptoHelper;
    /**
     * Holds user_id from the last fetched profile; it starts at 0, is written only in
     * populateProfile, and is not included in the update request.
     */
    int profileUserId = 0;
    private LinearLayout footerLayout;
    TextView emailLabel, mobileLabel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_profile_layout, group, false);
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Without this flag the framework does not call onCreateOptionsMenu and
        // onPrepareOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Order matters: setClickListeners needs the buttons, and fetchProfile needs cryptoHelper
        // and progressDialog, all of which initViews assigns.
        initViews(view);
        setClickListeners();

        fetchProfile();

    }


    private void initViews(View view) {
        // The same helper encrypts every request body and decrypts every reply body.
        cryptoHelper = new EncryptionHelper(getActivity());
        // The cast requires getActivity() to return a ClientMainPage; any other type throws
        // ClassCastException. The toolbar icon is only ever made visible here, never hidden.
        ClientMainPage mainPage = (ClientMainPage) getActivity();
        ImageView lega_entity = (ImageView) mainPage.toolbar.findViewById(R.id.lega_entity);
        if (ObsanexHelper.getInstance().shouldShowLegalEntity(getActivity())) {
            lega_entity.setVisibility(View.VISIBLE);
        }
        // ADJUST_PAN moves the window so the focused field stays visible above the soft keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        emailLabel = view.findViewById(R.id.label_email);
        mobileLabel = view.findViewById(R.id.label_mobile);

        // The label text comes from the layout and gets a '*' appended, so calling this twice on
        // one label would add two asterisks.
        setLabelWithAsterisk(emailLabel, emailLabel.getText().toString());
        setLabelWithAsterisk(mobileLabel, mobileLabel.getText().toString());
        employeeName = view.findViewById(R.id.employee_name);
        employeeId = view.findViewById(R.id.employee_id);
        shortName = view.findViewById(R.id.short_name);
        userName = view.findViewById(R.id.user_id);
        userGroup = view.findViewById(R.id.user_group);
        userEmail = view.findViewById(R.id.user_email);
        // setFilters replaces the whole filter array, so any filters declared on this field in the
        // layout no longer apply.
        userEmail.setFilters(new InputFilter[]{ObsanexHelper.nonPrintableFilter});
        // A disabled email field is still read and sent by buildUpdateProfileRequest, so the
        // fetched value goes back unchanged.
        if (ObsanexHelper.getInstance().isSpecialCategory(getActivity()))
            userEmail.setEnabled(false);

        mobileCountryCode = view.findViewById(R.id.mobile_country_code);
        mobileNumber = view.findViewById(R.id.mobile);
        contactCountryCode = view.findViewById(R.id.contact_country_code);
        contactAreaCode = view.findViewById(R.id.contact_area_code);
        contactNumber = view.findViewById(R.id.contact);
        address = view.findViewById(R.id.address);
        address.setFilters(new InputFilter[]{ObsanexHelper.nonPrintableFilter});
        address.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The pattern needs a '<', one or more non-'>' characters, then '>': "Flat <b> 5"
                // matches and the whole field is cleared, while "a<>b" and "a < b" do not.
                // s.clear() fires afterTextChanged again with an empty Editable, and the length
                // check ends that second pass.
                if (s.length() > 0) {
                    String input = s.toString();
                    Pattern pattern = Pattern.compile("<([^>]+)>");
                    Matcher matcher = pattern.matcher(input);
                    if (matcher.find()) {
                        // Invalid characters found
                        s.clear();
                        ToastUtil.show(ProfileFragment.this.getActivity(), "Please check input, it having some invalid characters", Toast.LENGTH_SHORT, 3);
                    }
                }

            }
        });
        footerLayout = (LinearLayout) view.findViewById(R.id.footer);

        submitButton = view.findViewById(R.id.submit);
        changePasswordButton = view.findViewById(R.id.change_password);

        // The one dialog is created here, so showProgress and dismissProgress only work after
        // initViews.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Please wait...");

        // One watcher instance serves both fields; it keeps no state and acts only on the Editable
        // it is given.
        contactCountryCode.addTextChangedListener(plusSignTrimmer);
        mobileCountryCode.addTextChangedListener(plusSignTrimmer);


        updateButtonBackground();

    }

    // Removes a '+' typed anywhere after the first character
    TextWatcher plusSignTrimmer = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Do nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Do nothing
        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            int length = text.length();

            // Only the last character is checked, and each deletion fires afterTextChanged again.
            // For example "+91+" becomes "+91", and "+++" drops to "++" and then to "+". A lone
            // "+" has length 1 and is kept.
            if (length > 1 && text.charAt(length - 1) == '+') {
                s.delete(length - 1, length);
            }
        }
    };

    private void setClickListeners() {
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ObsanexHelper.hideKeyboard(getActivity());
                validateAndSubmit();
            }
        });

        // Change password is handled by the host activity, so this also requires getActivity() to
        // be a ClientMainPage.
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ClientMainPage) getActivity()).selectChangePasswordItem();
            }
        });

    }

    private void updateButtonBackground() {
        // Theme values 1, 2 and 3 each pick their own drawable; any other value falls back to
        // button_round_one.
        int theme = ObsanexHelper.getInstance().getAppTheme(getActivity());

        if (theme == 1) {
            setButtonBackground(R.drawable.button_round_two);
        } else if (theme == 2) {
            setButtonBackground(R.drawable.button_round_three);
        } else if (theme == 3) {
            setButtonBackground(R.drawable.button_round_four);
        } else {
            setButtonBackground(R.drawable.button_round_one);
        }
    }

    private void setButtonBackground(int drawableResourceId) {
        // Both buttons always get the same drawable.
        submitButton.setBackgroundResource(drawableResourceId);
        changePasswordButton.setBackgroundResource(drawableResourceId);
    }

    private void validateAndSubmit() {
        // The checks run in order, and the first one that fails shows a toast and returns: email
        // present, email format, mobile country code present, country code with a non-zero digit
        // sum, mobile number present. The contact fields and the address are not checked.
        int mobileDigitSum = digitSum(mobileCountryCode.getText().toString());

        String email = userEmail.getText().toString();
        if (ObsanexHelper.isEmptyString(userEmail.getText().toString())) {
            ToastUtil.show(getActivity(), getResources().getString(R.string.email_id_required), Toast.LENGTH_LONG, 3);
            return;
        }
        if (!TextUtils.isEmpty(email) && !ObsanexHelper.isValidEmail(email)) {
            ToastUtil.show(getActivity(), getResources().getString(R.string.invalid_email), Toast.LENGTH_LONG, 3);
            return;
        }
        if (ObsanexHelper.isEmptyString(mobileCountryCode.getText().toString())) {
            ToastUtil.show(getActivity(), getResources().getString(R.string.mobile_ic_required), Toast.LENGTH_LONG, 3);
            return;
        }
        // The digit sum rejects codes with no non-zero digit: "+", "+0" and "00" all sum to 0,
        // while "+91" sums to 10 and passes.
        if (mobileCountryCode.getText().toString().length() < 1 || mobileDigitSum == 0) {
            ToastUtil.show(getActivity(), getResources().getString(R.string.mobile_ic_invalid), Toast.LENGTH_LONG, 3);
            return;
        }
        if (ObsanexHelper.isEmptyString(mobileNumber.getText().toString())) {
            ToastUtil.show(getActivity(), getResources().getString(R.string.mobile_no_required), Toast.LENGTH_LONG, 3);
            return;
        }

        // Connectivity is checked only after validation, so an offline user still sees field
        // errors first.
        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            submitProfileUpdate();
        } else {
            ToastUtil.show(getActivity(), getString(R.string.no_internet), Toast.LENGTH_LONG, 2);
        }

    }

    /**
     * Non-digit characters are skipped and an empty string returns 0. For example "+9-1" gives 9 +
     * 1 = 10.
     */
    public int digitSum(String input) {
        char[] chars = input.toCharArray(); // get the individual characters from the input string
        int sum = 0; // the sum will be stored in this int variable

        for (char c : chars) { // iterate through each char of the input string
            if (Character.isDigit(c)) { // if the char is an actual number
                // Character.isDigit also accepts non-ASCII decimal digits, and Integer.parseInt
                // reads them through Character.digit, so such digits add their numeric value.
                int digit = Integer.parseInt(String.valueOf(c)); // convert it to integer
                sum += digit; // and add it to the sum variable
            }
        }

        return sum;
    }

    public void fetchProfile() {
        // When offline, no request is sent and the form keeps its layout text; dismissProgress
        // only closes a dialog that is showing.
        if (!NetworkUtil.isNetworkAvailable(getActivity())) {
            dismissProgress();
            ToastUtil.show(getActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT, 3);
            return;
        }

        showProgress();
        // The returned value is sent only as the header value under the caller_name resource key.
        String callerName = ObsanexHelper.getInstance().getFormUrl(getActivity(), 29);

        // The body is built and encrypted once, when the request is created, and getBody returns
        // the same captured string each time it is asked.
        final String requestData = cryptoHelper.encryptWithEeKey(buildGetProfileRequest().toString());

        // method 1 = POST
        JsonRequest request = new JsonRequest(Request.Method.POST, NativeUtility.getClientHost() + getString(R.string.client_profile), createResponseListener(), createErrorListener()) {
            // getBytes() with no argument uses the platform default charset, which is UTF-8 on
            // Android and matches the declared content type. A null encrypted string yields a null
            // body.
            @Override
            public byte[] getBody() {
                String content = requestData;
                try {
                    return (content == null) ? null : content.getBytes();
                } catch (Exception e) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestData, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> map = new HashMap<>();
                // Header names and values come from string resources, and a fresh map is built on
                // each call.
                map.put(ProfileFragment.this.getResources().getString(R.string.user_agent), ProfileFragment.this.getResources().getString(R.string.obsanex_android));
                map.put(ProfileFragment.this.getResources().getString(R.string.caller_name), callerName);
                return map;
            }
        };

        // Volley delivers the listener callbacks on the main thread, so they can touch the views
        // directly.
        AppController.getInstance().addToRequestQueue(request);

    }

    /**
     * There is no connectivity check here; validateAndSubmit does that before calling. The
     * endpoint and listeners match fetchProfile, so replies are told apart only by their first
     * element.
     */
    public void submitProfileUpdate() {
        showProgress();

        String callerName = ObsanexHelper.getInstance().getFormUrl(getActivity(), 29);

        final String requestData = cryptoHelper.encryptWithEeKey(buildUpdateProfileRequest().toString());
        // method 1 = POST
        JsonRequest request = new JsonRequest(Request.Method.POST, NativeUtility.getClientHost() + getString(R.string.client_profile), createResponseListener(), createErrorListener()) {
            @Override
            public byte[] getBody() {
                String content = requestData;
                try {
                    return (content == null) ? null : content.getBytes();
                } catch (Exception e) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestData, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> map = new HashMap<>();

                map.put(ProfileFragment.this.getResources().getString(R.string.user_agent), ProfileFragment.this.getResources().getString(R.string.obsanex_android));
                map.put(ProfileFragment.this.getResources().getString(R.string.caller_name), callerName);
                return map;
            }
        };

        AppController.getInstance().addToRequestQueue(request);

    }

    /**
     * Builds [session, {"session_token": session, "request": ["GetUserProfile", {}]}], with the
     * session in two places. A JSONException is only printed, and the partly filled object is
     * still sent.
     */
    public JSONArray buildGetProfileRequest() {
        JSONObject tempParent = new JSONObject();
        try {
            tempParent.put("session_token", ObsanexHelper.getInstance().getSession(getActivity()));
            JSONArray tempRequest = new JSONArray();
            tempRequest.put("GetUserProfile");
            tempRequest.put(new JSONObject());
            tempParent.put("request", tempRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray jsonArray = new JSONArray();
        jsonArray.put(ObsanexHelper.getInstance().getSession(getActivity()));
        jsonArray.put(tempParent);


        return jsonArray;

    }

    public JSONArray buildUpdateProfileRequest() {
        JSONObject tempParent = new JSONObject();
        try {
            tempParent.put("session_token", ObsanexHelper.getInstance().getSession(getActivity()));
            JSONArray tempRequest = new JSONArray();
            tempRequest.put("UpdateUserProfile");

            JSONObject tempObject = new JSONObject();
            tempObject.put("email_id", userEmail.getText().toString());
            // The numbers are joined with '-', e.g. "+91" and "9876543210" give "+91-9876543210".
            // Empty contact fields give "--". populateProfile splits on the same separator.
            tempObject.put("mob_no", mobileCountryCode.getText().toString() + "-" + mobileNumber.getText().toString());
            tempObject.put("con_no", contactCountryCode.getText().toString() + "-" + contactAreaCode.getText().toString() + "-" + contactNumber.getText().toString());
            tempObject.put("address", address.getText().toString());
            tempObject.put("emp_code", employeeId.getText().toString());
            tempObject.put("emp_name", employeeName.getText().toString());
            tempRequest.put(tempObject);
            tempParent.put("request", tempRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray jsonArray = new JSONArray();
        jsonArray.put(ObsanexHelper.getInstance().getSession(getActivity()));
        jsonArray.put(tempParent);


        return jsonArray;
    }

    private Response.ErrorListener createErrorListener() {
        return error -> handleRequestError(error);
    }

    private void handleRequestError(final VolleyError error) {

        // The dialog closes at once, but the error is handled 1000 ms later. isAdded() skips the
        // handling if the fragment was detached in the meantime, since handleErrorResponse calls
        // getActivity() and getString().
        dismissProgress();

        // The no-argument Handler binds to the current thread's looper, which is the main thread
        // where Volley delivers errors.
        Handler handler = new Handler();
        handler.postDelayed(() -> { if (isAdded()) handleErrorResponse(error); }, 1000);
    }

    @SuppressLint("LongLogTag")
    private Response.Listener<JsonRequest.ApiResponse> createResponseListener() {
        return response -> handleProfileResponse(response);
    }

    private void handleErrorResponse(VolleyError error) {
        // A null error.networkResponse gets the generic failure toast. Only error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED clears app data,
        // logs out and finishes the activity.
        if (error.networkResponse == null) {
            ToastUtil.show(getActivity(), getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
        } else if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {

            AppController.getInstance().clearAppData();
            ObsanexHelper.logout(getActivity());
            ToastUtil.show(getActivity(), getString(R.string.session_expired), Toast.LENGTH_SHORT, 3);
            getActivity().finish();

        } else {
            ToastUtil.show(getActivity(), getActivity().getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
        }
    }


    private void handleProfileResponse(JsonRequest.ApiResponse response) {
        // Dismissing first closes the dialog for every outcome, including a reply that fails to
        // decrypt or parse.
        dismissProgress();
        String content = response.body;

        JSONArray jsonArray = null;

        try {
            // Any exception here, whether from decryption, parsing or a missing key, is only
            // printed: the user gets no toast and the form keeps its current text.
            jsonArray = new JSONArray(cryptoHelper.decryptWithDdKey(content));

            Log.d("Response", "jsonArray.get(0) " + jsonArray.get(0));

            // Unlike the path for error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED, this branch neither clears app data nor
            // finishes the activity.
            if (jsonArray.get(0).equals(getResources().getString(R.string.invalid_session))) {
                ToastUtil.show(getActivity(), getString(R.string.session_expired), Toast.LENGTH_LONG, 3);
                ObsanexHelper.logout(getActivity());
            } else if (jsonArray.get(0).equals(getResources().getString(R.string.get_user_profile_success))) {
                // A successful fetch carries an object at index 1 whose "user_profile" array holds
                // the profile as its first entry.
                JSONArray profile = jsonArray.getJSONObject(1).getJSONArray("user_profile");

                populateProfile(profile.getJSONObject(0));
            } else if (jsonArray.get(0).equals(getResources().getString(R.string.update_user_profile_success))) {
                ToastUtil.show(getActivity(), getResources().getString(R.string.profile_updated_success), Toast.LENGTH_LONG, 1);
            } else if (jsonArray.get(0).equals(getResources().getString(R.string.invalid_mobile_no))) {
                ToastUtil.show(getActivity(), getResources().getString(R.string.invalid_mobile_no), Toast.LENGTH_LONG, 3);
            } else if (jsonArray.get(0).equals(getResources().getString(R.string.mobile_no_already_exists))) {
                ToastUtil.show(getActivity(), getResources().getString(R.string.mobile_no_already_exists), Toast.LENGTH_LONG, 3);
            } else if (jsonArray.get(0).equals(getResources().getString(R.string.email_already_exists))) {
                ToastUtil.show(getActivity(), getResources().getString(R.string.email_already_exists), Toast.LENGTH_LONG, 3);
            } else {
                // Any unmatched status, including an unexpected reply to a fetch, shows the
                // update-failed message.
                ToastUtil.show(getActivity(), getResources().getString(R.string.profile_update_failed), Toast.LENGTH_LONG, 3);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // findItem returns null when the menu has no item with that id, and the catch then stops
        // setVisible from throwing.
        MenuItem shareItem = menu.findItem(R.id.menu_item_share);
        try {
            shareItem.setVisible(false);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu inflated here adds the refresh item to the options menu.
        inflater.inflate(R.menu.ic_refresh, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * "Email" becomes "Email*" with only the '*' red. SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted
     * at either edge of the span from taking the colour.
     */
    private void setLabelWithAsterisk(TextView textView, String labelText) {
        SpannableStringBuilder spannableBuilder = new SpannableStringBuilder();
        spannableBuilder.append(labelText);

        int startIndex = spannableBuilder.length();
        spannableBuilder.append("*");
        int endIndex = spannableBuilder.length();
        spannableBuilder.setSpan(new ForegroundColorSpan(Color.RED), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(spannableBuilder);
    }


    /**
     * Show the progress ProgressDialog
     */
    private void showProgress() {
        // The isShowing guards keep repeated show or dismiss calls from stacking, since both
        // requests and the offline path share one dialog.
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    /**
     * Dismiss the progress ProgressDialog
     */
    private void dismissProgress() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }


    private void populateProfile(JSONObject profile) {
        try {
            // With Android's org.json, getString returns the text "null" for a JSON null, so
            // fields with that check keep their current text. emp_name and email_id are set
            // without it. A missing key throws JSONException and stops the method, so fields set
            // before that key stay filled.
            profileUserId = profile.getInt("user_id");

            employeeName.setText(profile.getString("emp_name"));
            if (!profile.getString("emp_code").equals("null"))
                employeeId.setText(profile.getString("emp_code"));
            if (!profile.getString("u_g_name").equals("null"))
                userGroup.setText(profile.getString("u_g_name"));
            userEmail.setText(profile.getString("email_id"));
            if (!profile.getString("short_name").equals("null"))
                shortName.setText(profile.getString("short_name"));
            if (!profile.getString("address").equals("null"))
                address.setText(profile.getString("address"));
            if (!profile.getString("user_name").equals("null"))
                userName.setText(profile.getString("user_name"));

            if (!profile.getString("mob_no").equals("null")) {
                try {
                    // "+91-9876543210" gives two parts. With no '-' there is one part: the country
                    // code is set and parts[1] then throws. A bare "-" splits to zero parts, so
                    // parts[0] throws.
                    String[] parts = profile.getString("mob_no").split("-");

                    mobileCountryCode.setText("" + parts[0]);
                    mobileNumber.setText("" + parts[1]);
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }

            if (!profile.getString("con_no").equals("null")) {
                try {
                    String[] parts = profile.getString("con_no").split("-");
                    // Java's split drops trailing empty strings, so "--" yields zero parts and
                    // this check skips it. "+1--" yields only "+1": the country code is set, then
                    // parts[1] throws.
                    if (parts.length > 0) {
                        contactCountryCode.setText("" + parts[0]);
                        contactAreaCode.setText("" + parts[1]);
                        contactNumber.setText("" + parts[2]);
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException ne) {
            ne.printStackTrace();
            ToastUtil.show(getActivity(), "Some data not found.", Toast.LENGTH_LONG, 4);
        }
    }

}
