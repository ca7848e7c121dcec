/*
 * Drives the login screen. On launch it either forwards a stored session to the client dashboard
 * or the legal-entity picker, or it shows a username/email or mobile form, or an OTP or password
 * relogin layout chosen by the saved login mode. Submitting posts an encrypted request, and the
 * decrypted status picks the next step: choosing among several users, confirming a registered
 * device, entering an OTP, or completing login. Completing login stores the profile, flags and
 * entity tables, then downloads master data; a background task writes it to the database and runs
 * routeAfterLaunch again to leave the screen. Shared fields such as sessionToken, userId,
 * shortName, savedResponse and the mode booleans carry state between the asynchronous callbacks,
 * while Play in-app update checks run on create and resume.
 */
package com.obsanex;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ui.adapters.UserRecyclerAdapter;

import network.JsonRequest;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import base.BaseActivity;

import com.aparajitha.obsanex.R;
import com.obsanex.activities.ClientMainPage;
import com.obsanex.activities.LegalActivity;
import com.obsanex.activities.miscellaneous.ChangeCredentialsActivity;
import com.obsanex.activities.miscellaneous.GetCredentials;
import com.obsanex.controllers.AppController;
import com.obsanex.services.NativeUtility;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.play.core.install.InstallState;

import app.data.DatabaseHelper;
import app.data.EncryptionHelper;
import app.data.NetworkUtil;

import country.CountryItem;

import app.request.AlertHelper;
import app.request.ObsanexHelper;
import app.request.RequestFactory;

import com.google.android.play.core.install.InstallStateUpdatedListener;

import entities.ActiveCompany;
import entities.DomainItem;
import entities.EntityDomain;
import entities.EntityInfo;
import login.LoginUser;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.lists.AssigneeUnit;

import filters.BusinessGroup;
import filters.Category;
import filters.Division;
import filters.UnitDetail;

import com.android.volley.Request;
import com.android.volley.VolleyLog;
import com.android.volley.VolleyError;
import com.android.volley.Response;

import toast.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import security.root.RootDetector;

/**
 * The activity is itself the TextWatcher for the six OTP boxes, so a single afterTextChanged moves
 * focus between them; the other two watcher methods are left empty.
 */
public class LoginActivity extends BaseActivity implements TextWatcher {

    /**
     * Request code passed to startUpdateFlowForResult; onActivityResult reacts only to results
     * carrying this same value, 156.
     */
    private static final int REQUEST_CODE_UPDATE = 156;
    /**
     * Decrypted legal entity ids collected by importLegalEntities during completeLogin and sent by
     * requestMasterData. The list is cleared before each import, and an id that fails to parse is
     * added as 0.
     */
    public ArrayList<Integer> legalEntityIds = new ArrayList<>();
    public String userName;
    public String shortName;
    public String mobileNumber;
    public String email;
    public String password;
    public String captchaText;
    public String captchaEntered;
    public String deviceId;
    Animation spinAnimation;
    EncryptionHelper cipher;
    LinearLayout footerLayout;
    ImageView starImage;
    LinearLayout loginLayout;
    LinearLayout otpLayout;
    RelativeLayout captchaContainer;
    TextView otpSentLabel;
    TextView resendLimitView;
    EditText otpChar1;
    EditText otpChar2;
    EditText otpChar3;
    EditText otpChar4;
    EditText otpChar5;
    EditText otpChar6;
    TextView captchaDisplay;
    TextView resendOtpView;
    TextView resendCounterView;
    LinearLayout loginActionsLayout;
    LinearLayout reloginLayout;
    LinearLayout mobileCountryCodeLayout;
    Button loginButton;
    Button passwordLoginButton;
    Button otpLoginButton;
    Button cancelButton;
    ImageView refreshCaptchaView;
    int userId = 0;
    /**
     * Number of resend taps since the last reset. The resend handler increments it first and
     * allows a resend while it is below 3, so two resends go through and the third tap disables
     * the link. resetLoginForm and handleOtpLimit set it back to 0.
     */
    int otpAttempts = 0;
    /**
     * Last decrypted login, OTP or password response. It is kept so that a later session
     * confirmation can finish login with the profile in element 1, without sending a new login
     * request.
     */
    JSONArray savedResponse = new JSONArray();
    /**
     * Current one-minute resend countdown. startResendCountdown cancels any earlier one before
     * starting a new one, so two timers do not write to the counter view at once.
     */
    CountDownTimer resendTimer = null;
    /**
     * otpLoginMode and passwordLoginMode record which relogin button started the flow.
     * onLoginClick, the cancel button and handleOtpResponse branch on them once the login button
     * shows its submit label.
     */
    boolean otpLoginMode = false;
    boolean passwordLoginMode = false;
    /**
     * When true, a confirmed session completes the login with the saved login response.
     */
    boolean awaitingPasswordLogin = false;
    /**
     * True while a master data request is the latest request sent. handleLoginError uses it to log
     * out and close the screen on an unexpected HTTP status instead of resetting the form. Every
     * login sender sets it back to false.
     */
    boolean loadingMasters = false;
    /**
     * Both singletons are fetched once per activity; sessionPrefs is used for the session save and
     * read calls, and requestFactory builds every request array sent from here.
     */
    private ObsanexHelper sessionPrefs = ObsanexHelper.getInstance();
    private RequestFactory requestFactory = RequestFactory.getInstance();
    private TextView registerView;
    private TextView forgotView;
    private EditText shortNameInput;
    private EditText userNameInput;
    private EditText mobileInput;
    private EditText passwordInput;
    private EditText captchaInput;
    private RadioGroup loginToggle;
    private ImageView headerImage;
    private TextInputLayout usernameLayout;
    private TextInputLayout passwordLayout;
    private TextInputLayout mobileLayout;
    private TextInputLayout shortNameLayout;
    private TextInputLayout captchaLayout;
    /**
     * Guards against double submission. It is set when a login request is sent or when the
     * password form passes validation, and cleared by stopSpinner and at the start of each
     * validation. The form and password submit branches of onLoginClick, and the forgot link, skip
     * their action while it is set.
     */
    private boolean busy;
    /**
     * Session token used for the OTP, resend, password-verification and completion calls. It is
     * replaced from element 1 of each response that carries a new one.
     */
    private String sessionToken;
    private String empName;
    /**
     * Result of the root check done in setupScreen. requestLogin, requestMasterData and
     * loginAsSelectedUser show a warning instead of sending when it is true.
     */
    private boolean deviceRooted;
    /**
     * Legal entity entries from the last master data response. finishLoginSetup reads them to
     * choose between no entity, a single preselected entity, or a choice among several.
     */
    private JSONArray legalEntities;
    /**
     * Access flags filled by parseFormFlags from form ids 34, 35, 9, 46, 47 and 11, and stored
     * with the session details. parseFormFlags only sets them to true; they start false when the
     * activity is created.
     */
    private boolean form34Flag;
    private boolean form35Flag;
    private boolean form9Flag;
    private boolean form46Flag;
    private boolean form47Flag;
    private boolean form11Flag;
    /**
     * True while the mobile-number form is shown. It changes which fields validateLoginForm
     * requires, and it is passed to the registration-type confirm request.
     */
    private boolean phoneLoginMode = false;

    private boolean isClientUser() {
        // A stored legal entity id other than 0 means an entity has already been chosen, so
        // routeAfterLaunch opens the dashboard rather than the picker.
        return ObsanexHelper.getInstance().getLegalEntityId(getApplicationContext()) != 0;
    }

    public void onSetupFinished() {
        // Called on the UI thread by finishLoginSetup once master data is stored. Running the
        // launch routing again is what moves the user off the login screen.
        routeAfterLaunch();
    }

    /**
     * Opens the next screen when a session exists, otherwise shows the relogin
     * layout of the saved login mode.
     */
    private void routeAfterLaunch() {
        // With a stored session, the screen is skipped entirely. Otherwise the saved login mode
        // picks a layout: mode 1 shows the OTP relogin buttons, mode 2 the password relogin
        // buttons, and any other value leaves the username form set up by bindViews. bindViews
        // must therefore run before this method.
        if (hasSessionToken()) {
            Intent targetIntent = null;
            if (isClientUser()) {
                // A legal entity is already selected, open the client dashboard.
                DatabaseHelper db = new DatabaseHelper(getApplicationContext());
                // The first summary row for the selected entity supplies the display name; an
                // empty result leaves any previously saved name as it was.
                List<CountryItem> entities = db.queries.getEntitySummaries(db,
                        ObsanexHelper.getInstance().getLegalEntityId(getApplicationContext()));
                if (entities.size() > 0) {
                    ObsanexHelper.getInstance().	saveEntityName(this, entities.get(0).getName());
                }
                // Checks the saved expiry list before the dashboard opens; a match posts a delayed
                // toast.
                warnIfLegalEntityExpired(ObsanexHelper.getInstance().getLegalEntityId(getApplicationContext()));

                targetIntent = new Intent(getApplicationContext(), ClientMainPage.class);
            } else {
                // No legal entity selected yet, let the user pick one.
                targetIntent = new Intent(this, LegalActivity.class);
                // The picker receives the stored session token and a login_first_time flag of
                // false. The same extras are used both at launch and when routing after a fresh
                // login.
                targetIntent.putExtra(getResources().getString(R.string.session_token),
                        sessionPrefs.getSession(getApplicationContext()));
                targetIntent.putExtra(getResources().getString(R.string.login_first_time), false);
                targetIntent.putExtra("requestCode", 155);
            }
            startActivity(targetIntent);

            // Finishing removes the login screen from the back stack, so pressing back on the next
            // screen does not return here.
            finish();
        } else if (ObsanexHelper.getInstance().getLoginMode(this) == 1) {
            // No session token yet, but last login was OTP -> show OTP Relogin layout.
            saveLoginMode();
            showOtpLoginLayout();
        } else {
            // The mode is read before the key is regenerated. A mode other than 1 or 2 keeps the
            // username form that bindViews prepared.
            int loginMode = ObsanexHelper.getInstance().getLoginMode(this);
            saveLoginMode();
            if (loginMode == 2) {
                showPasswordReloginLayout();
            }
        }
    }

    /**
     * Checks users applicability for OTP.
     * When OTP is not applicable, forced requests confirm the session before the login completes.
     */
    private void handleApplicabilityResponse(JSONArray data, boolean shouldSendOtp, boolean forcedOtp) {
        try {
            // Element 1 of the login response holds the user profile. The OTP applicability value
            // is encrypted; it is decrypted with the access key and compared case-insensitively.
            JSONObject userProfile = data.getJSONObject(1);
            String otpApplicable = userProfile.getString(getString(R.string.is_otp_applicable));
            otpApplicable = cipher.decryptWithAccessKey(otpApplicable);
            // Kept so that the forced branch can finish login from this same profile once the
            // session confirm request succeeds.
            savedResponse = data;
            if (otpApplicable.equalsIgnoreCase(getString(R.string.str_applicable))) {
                stopSpinner();
                // userId and sessionToken are taken from this profile so the OTP submit and resend
                // requests that follow can use them.
                userId = userProfile.getInt(getResources().getString(R.string.usr_id));
                sessionToken = userProfile.getString(getResources().getString(R.string.label_session_token));
                // shouldSendOtp is true only when coming from the device-registered dialog, where
                // an explicit registration-type confirm request is sent. When coming from a plain
                // login response, the OTP entry screen is shown directly and the resend countdown
                // starts.
                if (shouldSendOtp) {
                    sendOtpRequest(userId, sessionToken, deviceId, shortName, true, false, "");
                } else {
                    showOtpSentLayout();
                    startResendCountdown();
                }
                // The OTP-sent label is set in both branches; in the shouldSendOtp case the
                // request is still pending when this runs.
                otpSentLabel.setText(getResources().getString(R.string.otp_msg_no));
            } else if (forcedOtp) {
                // Device registration confirmed: confirm the session first.
                awaitingPasswordLogin = true;
                userId = userProfile.getInt(getResources().getString(R.string.usr_id));
                sessionToken = userProfile.getString(getResources().getString(R.string.label_session_token));
                // The plain session confirm request is sent, with both flags false.
                // handleOtpResponse completes login from savedResponse when the answer is
                // successfully_logged_in while awaitingPasswordLogin is set.
                sendOtpRequest(userId, sessionToken, deviceId, shortName, false, false, "");
            } else {
                // Neither OTP nor forced confirmation applies. Mode 2 is saved so the next launch
                // offers password relogin, and the empty token makes completeLogin read the token
                // from the profile.
                ObsanexHelper.getInstance().saveLoginMode(this, 2);
                completeLogin(data, "");
            }
        } catch (JSONException e) {
            // Any missing key stops the flow here with a failure toast and leaves the current
            // layout in place.
            stopSpinner();
            e.printStackTrace();
            ToastUtil.show(this, getString(R.string.process_failed), Toast.LENGTH_SHORT, 3);
        }
    }

    /**
     * Persists the profile, form flags and country/entity info, then either
     * proceeds to master data download or sends user to password-expiry flow.
     */
    private void completeLogin(JSONArray jsonArray, String req_session_token) {
        try {
            // The database helper is created once and shared by the table cleanup and the two
            // import calls below.
            DatabaseHelper db = new DatabaseHelper(getApplicationContext());

            JSONObject userProfile = jsonArray.getJSONObject(1);

            // The profile is saved as a string before any field is read, so it is stored even when
            // a later key is missing and the catch runs.
            ObsanexHelper.saveUserProfile(this, userProfile.toString());

            userId = userProfile.getInt(getResources().getString(R.string.usr_id));
            int ctId = userProfile.getInt(getResources().getString(R.string.ct_id));
            // shortName here is the value typed into the form or restored from storage earlier; it
            // is not read from the profile.
            ObsanexHelper.getInstance().saveUserDetails(this, userId, ctId, shortName);
            // Picks the saved theme for this user and client id pair. applyThemeColors runs only
            // in setupScreen, so a changed theme shows the next time the activity is created.
            applyUserTheme(userId, ctId);

            // An empty req_session_token, as passed by handleApplicabilityResponse, means the
            // profile's token is used. OTP and password responses pass the token they have just
            // returned.
            sessionToken = req_session_token.equalsIgnoreCase("") ?
                    userProfile.getString(getResources().getString(R.string.label_session_token)) :
                    req_session_token;
            empName = userProfile.getString(getResources().getString(R.string.emp_name));
            String categoryId = userProfile.getString(getResources().getString(R.string.access_reference));
            // The decrypted value is a JSON array of form entries whose last entry holds
            // mob_user_category. parseFormFlags reads the other entries, and isSpecialUserCategory
            // reads the last one after saveCategoryId stores it.
            categoryId = cipher.decryptWithAccessKey(categoryId);
            parseFormFlags(categoryId);

            JSONArray countryArray = userProfile.getJSONArray(getResources().getString(R.string.country_info));
            JSONArray entityArray = userProfile.getJSONArray(getResources().getString(R.string.entity_info));

            // The timezone list is optional; when it is null or absent, the previously saved list
            // is left unchanged.
            if (!userProfile.isNull(getResources().getString(R.string.tz_list))) {
                JSONArray tz_array = userProfile.getJSONArray(getResources().getString(R.string.tz_list));
                ObsanexHelper.saveTzList(this, tz_array.toString());
            }

            // Country and entity tables are emptied before reimporting, so each login replaces the
            // rows from a previous user rather than adding to them.
            db.cleanup.clearCountryTables(db);

            importActiveCompanies(db, countryArray);
            // importLegalEntities also rebuilds legalEntityIds, which requestMasterData sends
            // later in this flow.
            importLegalEntities(db, entityArray);

            // The flags saved here come from parseFormFlags above, so that method must run before
            // these calls.
            ObsanexHelper.getInstance().saveDashboardFlags(
                    getApplicationContext(), form34Flag, form35Flag, form9Flag
            );
            ObsanexHelper.getInstance().saveShouldShowDetail(getApplicationContext(), form35Flag);
            ObsanexHelper.getInstance().saveShouldShowApproval(getApplicationContext(), form9Flag);
            ObsanexHelper.getInstance().saveShouldShowTRecall(getApplicationContext(), form46Flag);
            ObsanexHelper.getInstance().saveShouldShowATRecall(getApplicationContext(), form47Flag);
            ObsanexHelper.getInstance().saveShouldShowOnOcc(getApplicationContext(), form11Flag);
            ObsanexHelper.getInstance().saveCategoryId(getApplicationContext(), categoryId);

            ObsanexHelper.getInstance().saveServerYear(getApplicationContext(), Integer.parseInt(userProfile.getString(getResources().getString(R.string.year))));

            // The expiry list is stored only when present; warnIfLegalEntityExpired reads it at
            // the next routing.
            if (!userProfile.isNull(getResources().getString(R.string.entity_expiry_info))) {
                JSONArray jarray = userProfile.getJSONArray(getResources().getString(R.string.entity_expiry_info));
                ObsanexHelper.getInstance().saveLegalExpiry(this, jarray.toString());
            }

            boolean isNavigate = false;

            // A negative expiry count, such as -1, saves the session and opens the
            // change-credentials screen instead of loading master data; 0 or more continues to
            // proceedToMasterData. The login screen stays open underneath the new screen.
            if (!userProfile.isNull(getResources().getString(R.string.password_expire_days))) {
                int passExpDays = userProfile.getInt(getResources().getString(R.string.password_expire_days));
                ObsanexHelper.getInstance().saveExpiryDays(this, passExpDays);
                if (passExpDays < 0) {
                    isNavigate = true;
                    stopSpinner();
                    sessionPrefs.saveSessionDetails(
                            getApplicationContext(), sessionToken, empName,
                            form34Flag, form35Flag, form9Flag, form46Flag, form47Flag, form11Flag
                    );
                    ToastUtil.show(this, getString(R.string.password_expired), Toast.LENGTH_LONG, 3);
                    Intent modifyPasswordIntent = new Intent(this, ChangeCredentialsActivity.class);
                    startActivity(modifyPasswordIntent);
                }
            }

            if (!isNavigate)
                proceedToMasterData();

        } catch (JSONException e) {
            stopSpinner();
            e.printStackTrace();
            ToastUtil.show(this, getString(R.string.process_failed), Toast.LENGTH_SHORT, 3);
        }
    }

    /**
     * Saves the session details and downloads the master data.
     */
    private void proceedToMasterData() {
        // The details are saved before the connectivity check, so storing them does not depend on
        // the master data download succeeding.
        sessionPrefs.saveSessionDetails(
                getApplicationContext(), sessionToken, empName,
                form34Flag, form35Flag, form9Flag, form46Flag, form47Flag, form11Flag
        );
        // Offline, the spinner stops and no master data is requested; the session details saved
        // above remain stored.
        if (NetworkUtil.isConnected(getApplicationContext())) {
            requestMasterData();
        } else {
            ToastUtil.show(this, getString(R.string.no_internet), Toast.LENGTH_SHORT, 3);
            stopSpinner();
        }
    }

    @SuppressLint("LongLogTag")
    private Response.Listener<JsonRequest.ApiResponse> createLoginResponseListener() {
        // Routes login-form and picked-user responses to handleLoginResponse.
        return response -> {
            handleLoginResponse(response);
        };
    }

    @SuppressLint("LongLogTag")
    private Response.Listener<JsonRequest.ApiResponse> createOtpResponseListener() {
        // Routes every request sent through sendLoginPayload to handleOtpResponse.
        return response -> {
            handleOtpResponse(response);
        };
    }

    @SuppressLint("LongLogTag")
    private Response.Listener<JsonRequest.ApiResponse> createMasterDataListener() {
        // Master data responses are parsed in a background task, not on the delivery thread.
        return response -> {
            startParseTask(response);
        };
    }

    private Response.ErrorListener createErrorListener() {
        // Errors from all three request kinds share this listener; their handling is deferred by
        // one second through scheduleLoginError.
        return error -> {
            scheduleLoginError(error);
        };
    }

    @TargetApi(26)
    private void disableAutofill() {
        // From API 26 the whole window and all its children are excluded from autofill, so saved
        // credentials are not offered in these fields.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
    }

    private boolean hasSessionToken() {
        // Any non-empty stored session string counts as logged in; the token is not checked with
        // the server here.
        return !ObsanexHelper.getInstance().getSession(this).isEmpty();
    }

    /**
     * Returns true for user categories 1001/1003, used to warn about legal entity expiry.
     */
    private boolean isSpecialUserCategory() {
        // Returns false when no category is stored, when the array is empty, or when parsing
        // fails. Otherwise the last entry's mob_user_category decides: for example, 1003 gives
        // true and 1002 gives false.
        boolean isUserMobApp = false;
        try {
            JSONArray userArr = new JSONArray();
            if (!ObsanexHelper.getInstance().getCategoryId(this).equalsIgnoreCase(""))
                userArr = new JSONArray(ObsanexHelper.getInstance().getCategoryId(this));
            if (userArr.length() > 0) {
                int userCatId = userArr.getJSONObject(userArr.length() - 1).getInt("mob_user_category");
                if (userCatId == 1001 || userCatId == 1003) {
                    isUserMobApp = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isUserMobApp;
    }
    /**
     * Asks whether to continue when the device is already registered.
     */
    private void showDeviceRegisteredDialog(JSONArray data, boolean otherUser) {
        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
        // otherUser is set by checkDeviceRegistered and changes only the title and message. Both
        // dialogs continue with the same forced flow on the positive button.
        if (otherUser) {
            confirmDialog.setTitle(R.string.this_device_already_registered_with_another_user_title);
            confirmDialog.setMessage(R.string.this_device_already_registered_with_another_user_message);
        } else {
            confirmDialog.setTitle(R.string.device_already_registered_title);
            confirmDialog.setMessage(R.string.device_already_registered_message);
        }
        // The dialog cannot be dismissed without a choice; the negative button restores the
        // relogin or login layout.
        confirmDialog.setCancelable(false);
        confirmDialog.setPositiveButton(R.string.positive,
                (dialog, which) -> onDeviceRegisteredConfirm(otherUser, data, dialog, which));
        confirmDialog.setNegativeButton(R.string.negative, (dialog, which) -> onDeviceRegisteredCancel(dialog, which));
        confirmDialog.show();
    }

    /**
     * Informs the user about the new device registration.
     */
    private void showNewDeviceDialog() {
        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
        // The single button logs out and closes the screen, so after a new device registration the
        // user has to start again.
        confirmDialog.setMessage(R.string.new_device_registry_message);
        confirmDialog.setCancelable(false);
        confirmDialog.setPositiveButton(R.string.btn_positive, (dialog, which) -> onNewDeviceConfirm(dialog, which));
        confirmDialog.show();
    }

    /**
     *  set error based on the selected layout
     * @param err_flag 0 - username or email required
     *                 1 - password required
     *                 2 - short name required
     *                 3 - captcha required
     *                 4 - invalid captcha
     *                 5 - mobile number required
     *                 6 - invalid email
     *                 7 - invalid mobile number
     */
    private void showFieldError(int err_flag) {

        // Each case sets one field error and clears the others, so the message shown belongs to
        // the last failed check. Cases 5 and 7 focus the mobile field, cases 0 and 6 the username
        // field.
        switch (err_flag) {
            case 0:
                userNameInput.requestFocus();
                usernameLayout.setError(getString(R.string.username_or_email_required));
                mobileLayout.setError(null);
                passwordLayout.setError(null);
                shortNameLayout.setError(null);
                captchaLayout.setError(null);
                break;
            case 1:
                usernameLayout.setError(null);
                mobileLayout.setError(null);
                passwordInput.requestFocus();
                passwordLayout.setError(getString(R.string.password_required));
                shortNameLayout.setError(null);
                captchaLayout.setError(null);
                break;
            case 2:
                usernameLayout.setError(null);
                mobileLayout.setError(null);
                passwordLayout.setError(null);
                captchaLayout.setError(null);
                shortNameInput.requestFocus();
                shortNameLayout.setError(getString(R.string.shortname_required));
                break;
            case 3:
                usernameLayout.setError(null);
                mobileLayout.setError(null);
                passwordLayout.setError(null);
                shortNameLayout.setError(null);
                captchaInput.requestFocus();
                captchaLayout.setError(getString(R.string.captcha_required));
                break;
            case 4:
                usernameLayout.setError(null);
                mobileLayout.setError(null);
                passwordLayout.setError(null);
                shortNameLayout.setError(null);
                captchaInput.requestFocus();
                captchaLayout.setError(getString(R.string.invalid_captcha));
                break;
            case 5:
                mobileInput.requestFocus();
                mobileLayout.setError(getString(R.string.mobile_no_required));
                usernameLayout.setError(null);
                passwordLayout.setError(null);
                shortNameLayout.setError(null);
                captchaLayout.setError(null);
                break;
            case 6:
                userNameInput.requestFocus();
                usernameLayout.setError(getString(R.string.invalid_email));
                mobileLayout.setError(null);
                passwordLayout.setError(null);
                shortNameLayout.setError(null);
                captchaLayout.setError(null);
                break;
            case 7:
                mobileInput.requestFocus();
                mobileLayout.setError(getString(R.string.invalid_mobile_no));
                usernameLayout.setError(null);
                passwordLayout.setError(null);
                shortNameLayout.setError(null);
                captchaLayout.setError(null);
                break;
            default:
                usernameLayout.setError(null);
                passwordLayout.setError(null);
                shortNameLayout.setError(null);
                captchaLayout.setError(null);
                break;
        }
    }

    private void showOtpSentLayout() {

        // OTP entry state: the credential form and captcha are hidden, and cancel becomes visible.
        // The login button shows the submit label, which onLoginClick treats as an OTP or password
        // submission.
        loginLayout.setVisibility(View.GONE);
        captchaContainer.setVisibility(View.GONE);
        forgotView.setVisibility(View.GONE);
        registerView.setVisibility(View.GONE);
        otpLayout.setVisibility(View.VISIBLE);
        loginButton.setText(getString(R.string.btn_submit));
        cancelButton.setVisibility(View.VISIBLE);
        loginActionsLayout.setVisibility(View.VISIBLE);
        reloginLayout.setVisibility(View.GONE);
    }

    /**
     * Shows the password and captcha form for a password relogin.
     */
    private void showOtpSubmitLayout() {

        // The username and short-name fields are hidden. Password and captcha are cleared and a
        // new captcha is drawn each time, including after a wrong password.
        loginLayout.setVisibility(View.VISIBLE);
        usernameLayout.setVisibility(View.GONE);
        shortNameLayout.setVisibility(View.GONE);
        passwordInput.setText("");
        captchaInput.setText("");
        captchaContainer.setVisibility(View.VISIBLE);
        captchaDisplay.setText(ObsanexHelper.getInstance().generateRandomCode());
        forgotView.setVisibility(View.GONE);
        registerView.setVisibility(View.GONE);
        otpLayout.setVisibility(View.GONE);
        loginButton.setText(getString(R.string.btn_submit));
        cancelButton.setVisibility(View.VISIBLE);
        loginActionsLayout.setVisibility(View.VISIBLE);
        reloginLayout.setVisibility(View.GONE);
    }

    /**
     * Warns when the selected legal entity is listed in the saved expiry info.
     */
    private void warnIfLegalEntityExpired(int req_legalEntityId) {

        // Runs only for users in category 1001 or 1003 who have saved expiry info. The first
        // matching le_id posts a toast and ends the search.
        if (isSpecialUserCategory() && !ObsanexHelper.getInstance().	getLegalExpiry(this).equalsIgnoreCase("")) {
            try {
                JSONArray expArr = new JSONArray(ObsanexHelper.getInstance().getLegalExpiry(this));
                if (expArr.length() > 0) {
                    for (int j = 0; j < expArr.length(); j++) {
                        if (req_legalEntityId == expArr.getJSONObject(j).getInt("le_id")) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // The Handler is created inside the runOnUiThread block, so it
                                    // posts to the main thread. The two-second delay means the
                                    // toast appears after routeAfterLaunch has already called
                                    // startActivity.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtil.show(LoginActivity.this, getString(R.string.legalentity_expire), Toast.LENGTH_LONG, 3);
                                        }
                                    }, 2000L);
                                }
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
     * Sends a single login request through the unified transport.
     *
     * @param userId user id sent to the server
     * @param shortName short client name
     * @param operation operation code: "login", "password" or "resend"
     * @param token session token, or "(null)" for a new request
     */
    private void sendLoginRequest(int userId, String shortName, String operation, String token) {
        // Offline, nothing is sent and the spinner is stopped. Otherwise the operation and token
        // go into an OTP-style request: "login" with "(null)" starts an OTP relogin, "password"
        // with "(null)" starts a password relogin, and "resend" with the current token asks for a
        // new code.
        if (!NetworkUtil.isConnected(getApplicationContext())) {
            stopSpinner();
            ToastUtil.show(this, getString(R.string.no_internet), Toast.LENGTH_SHORT, 3);
            return;
        }
        JSONArray requestArray = requestFactory.buildOtpRequest(this, operation, userId, token, deviceId, shortName);
        startSpinner();
        // The answer arrives in handleOtpResponse through sendLoginPayload, not in
        // handleLoginResponse.
        sendLoginPayload(requestArray);
    }

    private void showOtpLoginLayout() {

        // OTP relogin state: only the relogin button row and the register link show. The login
        // toggle is hidden, so the user cannot switch to the mobile form from here.
        loginLayout.setVisibility(View.GONE);
        otpLayout.setVisibility(View.GONE);
        captchaContainer.setVisibility(View.GONE);
        forgotView.setVisibility(View.GONE);
        registerView.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
        loginToggle.setVisibility(View.GONE);
        loginButton.setText(getString(R.string.btn_login_with_otp));
        loginActionsLayout.setVisibility(View.GONE);
        reloginLayout.setVisibility(View.VISIBLE);
    }

    private void showPasswordReloginLayout() {

        // Same layout as the OTP relogin state but with the password label; onCancelOtp and the
        // device dialog's cancel return here.
        loginLayout.setVisibility(View.GONE);
        otpLayout.setVisibility(View.GONE);
        captchaContainer.setVisibility(View.GONE);
        forgotView.setVisibility(View.GONE);
        registerView.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
        loginToggle.setVisibility(View.GONE);
        loginButton.setText(getString(R.string.btn_login_with_password));
        loginActionsLayout.setVisibility(View.GONE);
        reloginLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the registration login, password verification or session confirmation request.
     */
    private void sendOtpRequest(int userId, String sessionToken, String deviceId,
                                String shortname, boolean isLoginWithRegType, boolean isVerifyPassword, String password) {
        // Offline, the spinner stops and no request is built.
        if (!NetworkUtil.isConnected(getApplicationContext())) {
            stopSpinner();
            ToastUtil.show(this, getString(R.string.no_internet), Toast.LENGTH_SHORT, 3);
            return;
        }
        JSONArray requestArray;
        // Exactly one request type is built. The registration-type confirm takes priority, then
        // password verification, and otherwise the plain session confirm. All three go through
        // sendLoginPayload, so their answers arrive in handleOtpResponse.
        if (isLoginWithRegType) {
            requestArray = requestFactory.buildConfirmLoginWithRegTypeRequest(userId, sessionToken, deviceId, shortname, phoneLoginMode);
        } else if (isVerifyPassword) {
            requestArray = requestFactory.buildVerifyPasswordRequest(userId, sessionToken, deviceId, shortname, password);
        } else {
            requestArray = requestFactory.buildConfirmLoginSessionRequest(userId, sessionToken, deviceId, shortname);
        }
        startSpinner();
        sendLoginPayload(requestArray);
    }

    private void checkRootedDevice() {
        // Root detection.
        deviceRooted = RootDetector.isRooted();
        if (deviceRooted)
            AlertHelper.showAlert(this, getString(R.string.rooted_device_warning));
    }

    /**
     * Sets the username layout in login form
     * Clears all the view and change the views.
     */
    private void showUsernameLoginLayout() {
        // Switching form clears every field and error, so text typed in one mode does not carry
        // into the other. Password is required here but not in the mobile form.
        phoneLoginMode = false;
        mobileLayout.setVisibility(View.GONE);
        mobileCountryCodeLayout.setVisibility(View.GONE);
        usernameLayout.setVisibility(View.VISIBLE);
        passwordLayout.setVisibility(View.VISIBLE);
        captchaLayout.setVisibility(View.VISIBLE);
        userNameInput.setText("");
        passwordInput.setText("");
        shortNameInput.setText("");
        mobileInput.setText("");
        captchaInput.setText("");
        userNameInput.requestFocus();
        usernameLayout.setError(null);
        mobileLayout.setError(null);
        passwordLayout.setError(null);
        shortNameLayout.setError(null);
        captchaLayout.setError(null);
        loginActionsLayout.setVisibility(View.VISIBLE);
        reloginLayout.setVisibility(View.GONE);
    }

    /*
      Sets the mobileNo layout in login form
     */
    private void showPhoneLoginLayout() {
        // The mobile form hides the password field; validateLoginForm then requires a mobile
        // number instead of a username and password.
        phoneLoginMode = true;
        mobileLayout.setVisibility(View.VISIBLE);
        mobileCountryCodeLayout.setVisibility(View.VISIBLE);
        usernameLayout.setVisibility(View.GONE);
        passwordLayout.setVisibility(View.GONE);
        captchaLayout.setVisibility(View.VISIBLE);
        userNameInput.setText("");
        passwordInput.setText("");
        shortNameInput.setText("");
        mobileInput.setText("");
        captchaInput.setText("");
        mobileInput.requestFocus();
        usernameLayout.setError(null);
        mobileLayout.setError(null);
        passwordLayout.setError(null);
        shortNameLayout.setError(null);
        captchaLayout.setError(null);
        loginActionsLayout.setVisibility(View.VISIBLE);
        reloginLayout.setVisibility(View.GONE);
    }

    InstallStateUpdatedListener installStateListener = new InstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(InstallState state) {
            // When the install status reaches 4, the listener removes itself; every other status
            // is only logged.
            if (state.installStatus() == 4) {
                if (updateManager != null)
                    updateManager.unregisterListener(installStateListener);
            } else {
                Log.i("LoginActivity: ", "InstallStateUpdatedListener: state: " + state.installStatus());
            }
        }
    };
    /**
     * Created in onCreate, before any update lookup uses it.
     */
    AppUpdateManager updateManager;

    /**
     * Called once from onCreate. A successful lookup goes to handleUpdateAvailable; failed lookups
     * have no listener, so nothing happens.
     */
    private void startUpdateCheck() {
        // Checks that the platform will allow the specified type of update.
        updateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            handleUpdateAvailable(appUpdateInfo);
        });
    }

    private void handleUpdateDownloaded(AppUpdateInfo appUpdateInfo) {
        // When the resume-time lookup reports availability 3, the same update flow is started
        // again.
        if (appUpdateInfo.updateAvailability() == 3) {
            startUpdate(appUpdateInfo);
        }
    }

    private void handleUpdateAvailable(AppUpdateInfo appUpdateInfo) {
        // Starts the flow only when availability is 2 and update type 1 is allowed; any other
        // result leaves the screen as it is.
        if (appUpdateInfo.updateAvailability() == 2 && appUpdateInfo.isUpdateTypeAllowed(1)) {
            startUpdate(appUpdateInfo);
        }
    }

    private void startUpdate(AppUpdateInfo appUpdateInfo) {
        try {
            // Type 1 here matches the type checked in handleUpdateAvailable, and
            // REQUEST_CODE_UPDATE lets onActivityResult recognise the outcome. A
            // SendIntentException is only logged.
            updateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    1,
                    // The current activity making the update request.
                    this,
                    // Include a request code to later monitor this update request.
                    REQUEST_CODE_UPDATE);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    private void requestUpdateInfo() {
        // Runs on every resume; only the availability 3 case acts, through handleUpdateDownloaded.
        updateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            handleUpdateDownloaded(appUpdateInfo);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_UPDATE) {
            // Any result other than RESULT_OK for the update request is passed to
            // showUpdateDialog.
            if (resultCode != RESULT_OK) {
                ObsanexHelper.showUpdateDialog(this);
            }
        }
    }

    private void applyUserTheme(int userId, int ctId) {
        try {
            // An empty theme list or empty array leaves the stored theme unchanged. Every entry is
            // checked, so when several match, the last one wins. When entries exist but none
            // match, theme 3 is stored, which applyThemeColors handles in its default case.
            String themeList = ObsanexHelper.getThemeArray(this);
            if (!themeList.equalsIgnoreCase("")) {
                JSONArray themeArray = new JSONArray(themeList);
                if (themeArray.length() > 0) {
                    boolean isThemeMatch = false;
                    for (int j = 0; j < themeArray.length(); j++) {
                        if (userId == themeArray.getJSONObject(j).
                                getInt(getResources().	getString(R.string.user_id)) &&
                                ctId == themeArray.getJSONObject(j)
                                        .getInt(getResources().getString(R.string.client_id))) {
                            ObsanexHelper.getInstance().saveAppTheme(this, themeArray.getJSONObject(j).getInt(getResources().getString(R.string.theme)));
                            isThemeMatch = true;
                        }
                    }
                    if (!isThemeMatch)
                        ObsanexHelper.getInstance().saveAppTheme(this, 3);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back navigation replaces the default exit transition with a slide animation.
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadeout, R.anim.fadein);
        setContentView(R.layout.layout_login_full_plain);
        // The manager must exist before startUpdateCheck and requestUpdateInfo use it. The
        // listener registered here is removed again in onStop.
        updateManager = AppUpdateManagerFactory.create(this);

        updateManager.registerListener(installStateListener);

        // setupScreen binds views and may already finish the activity when a session exists; the
        // update check is started afterwards in either case.
        setupScreen();
        startUpdateCheck();
    }

    @Override
    protected void onPause() {
        overridePendingTransition(R.anim.hold, R.anim.pull_out_to_left);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume rechecks the update state through handleUpdateDownloaded.
        requestUpdateInfo();
    }

    @Override
    protected void onStop() {
        if (updateManager != null) {
            // The listener is removed on stop, and it is registered again only in onCreate.
            updateManager.unregisterListener(installStateListener);
        }
        super.onStop();
    }

    private void onLoginClick(View view) {

        // Dispatch depends on the button's current label, compared case-insensitively with the
        // literals "Login", "Login with OTP" and "Login with Password". Any other label, such as
        // the submit label, falls through to the password or OTP submit branches. The labels are
        // set from string resources, so changing those strings changes which branch runs.
        if (loginButton.getText().toString().equalsIgnoreCase("Login")) {
            passwordLoginMode = false;
            otpLoginMode = false;
            if (!busy)
                validateLoginForm();
        } else if (loginButton.getText().toString().equalsIgnoreCase("Login with OTP")) {
            passwordLoginMode = false;
            otpLoginMode = true;
            // The relogin buttons use the user id and short name stored by the last completed
            // login, not the form fields.
            userId = ObsanexHelper.getInstance().getUserId(LoginActivity.this);
            shortName = ObsanexHelper.getInstance().getShortName(LoginActivity.this);
            sendLoginRequest(userId, shortName, "login", "(null)");
        } else if (loginButton.getText().toString().equalsIgnoreCase("Login with Password")) {
            passwordLoginMode = true;
            otpLoginMode = false;
            userId = ObsanexHelper.getInstance().getUserId(LoginActivity.this);
            shortName = ObsanexHelper.getInstance().getShortName(LoginActivity.this);
            sendLoginRequest(userId, shortName, "password", "(null)");
        } else if (passwordLoginMode) {
            if (!busy) {
                if (validatePasswordForm()) {
                    userId = ObsanexHelper.getInstance().getUserId(LoginActivity.this);
                    shortName = ObsanexHelper.getInstance().getShortName(LoginActivity.this);
                    // sendOtpRequest forwards the password to the verify-password request.
                    sendOtpRequest(userId, sessionToken, deviceId, shortName, false, true, password);
                }
            }
        } else if (!passwordLoginMode) {
            // Reached only when not in password mode, so any label other than the three login
            // labels submits the six OTP digits.
            submitOtp();
        }

    }

    private void submitOtp() {
        String message = getResources().getString(R.string.enter_valid_otp_msg);
        // All six boxes must hold text, and they are joined in order: for example,
        // "4","0","7","1","9","2" gives "407192". Any empty box shows the enter-valid-OTP toast
        // instead.
        if (!otpChar1.getText().toString().isEmpty() && !otpChar2.getText().toString().isEmpty() &&
                !otpChar3.getText().toString().isEmpty() && !otpChar4.getText().toString().isEmpty()
                && !otpChar5.getText().toString().isEmpty() && !otpChar6.getText().toString().isEmpty()) {
            String otp = otpChar1.getText().toString() + otpChar2.getText().toString() + otpChar3.getText().toString() + otpChar4.getText().toString() + otpChar5.getText().toString() + otpChar6.getText().toString();

            // The joined code goes in the position where sendLoginRequest puts the operation name,
            // together with the session token from the OTP request.
            JSONArray confirmRequestJsonArray = requestFactory.buildOtpRequest(this,otp,userId,sessionToken,deviceId,shortName);

            // The request is built before the connectivity check; when offline, it is discarded
            // and only a toast shows.
            if (NetworkUtil.isConnected(getApplicationContext())) {
                startSpinner();
                sendLoginPayload(confirmRequestJsonArray);
            } else {
                stopSpinner();
                message = getString(R.string.no_internet);
                ToastUtil.show(this, message, Toast.LENGTH_SHORT, 3);
            }

        } else {
            ToastUtil.show(this, message, Toast.LENGTH_SHORT, 3);
        }
    }

    /**
     * Resets login page when login fails
     */
    private void resetAfterError() {
        // Login error paths reset through here, so all fields, the OTP boxes and the resend
        // counter start over.
        resetLoginForm();
    }

    /**
     * Clears the saved login mode, logs out and closes the screen.
     */
    private void logoutAndExit() {
        // Mode 0 makes routeAfterLaunch show the plain login form on the next launch.
        ObsanexHelper.getInstance().saveLoginMode(this, 0);
        ObsanexHelper.logout(this);
        finish();
    }

    /**
     * Returns to the password relogin layout when cancel is pressed.
     */
    private void onCancelOtp() {
        showPasswordReloginLayout();
    }

    /**
     * Resets the resend counter once the limit is reached and returns to the OTP relogin layout.
     */
    private void handleOtpLimit() {
        // The counter is reset and the timer cancelled only once the limit is reached. Below the
        // limit the count is kept, so earlier resends still count when the user returns. In both
        // cases the OTP relogin layout is shown again.
        if (otpAttempts >= 3) {
            otpAttempts = 0;
            if (resendTimer != null) {
                resendTimer.cancel();
            }
        }
        showOtpLoginLayout();
    }

    /**
     * Stores a newly generated, encoded dynamic key.
     */
    private void saveLoginMode() {
        // The dynamic key is base64-encoded and stored. sendLoginPayload, requestLogin and
        // loginAsSelectedUser read it for the obsanex_info header, so each call here changes the
        // header of later requests.
        ObsanexHelper.getInstance().saveDynamicKey(
                this, ObsanexHelper.getInstance().base64Encode(
                        ObsanexHelper.getInstance().generateRandomKey()));
    }

    /**
     * Parse the master data response and save into the database
     *
     * @param body encrypted response body
     */
    private void parseMasterData(String body) {
        try {
            // Runs on the MasterDataTask worker thread, which is why toasts are posted with
            // runOnUiThread. The body is decrypted with the same key used for login responses.
            body = cipher.decryptWithDdKey(body);

            JSONArray response = new JSONArray(body);

            // The raw filter array is saved and the domain tables are wiped before the status is
            // checked, so even a failed or expired-session response clears the domain tables.
            ObsanexHelper.saveFilterArray(this, response.toString());
            DatabaseHelper db = new DatabaseHelper(getApplicationContext());
            db.cleanup.clearDomainTables(db);

            String status = response.getString(0);
            // Element 1 holds the filter lists. legalEntities is kept in the field for
            // finishLoginSetup, and the group name is saved.
            if (status.equals(getResources().getString(R.string.chart_filter_success))) {
                JSONObject profile = response.getJSONObject(1);
                JSONArray countriesArray = profile.getJSONArray(getResources().getString(R.string.countries));
                legalEntities = profile.getJSONArray(getResources().getString(R.string.le_did_infos));
                JSONArray bgGroupsArray = profile.getJSONArray(getResources().getString(R.string.bg_groups));
                JSONArray domainArray = profile.getJSONArray(getResources().getString(R.string.d_info));

                JSONArray unitArray = profile.getJSONArray(getResources().getString(R.string.chart_units));
                JSONArray categoryArray = profile.getJSONArray(getResources().getString(R.string.cat_info));
                JSONArray divisionArray = profile.getJSONArray(getResources().getString(R.string.div_infos));
                ObsanexHelper.setGname(LoginActivity.this,profile.getString(getResources().getString(R.string.g_name)));

                for (int i = 0; i < domainArray.length(); i++) {
                    JSONObject object = domainArray.getJSONObject(i);
                    String domainName = object.getString(getResources().getString(R.string.d_name));
                    int domainId = object.getInt(getResources().getString(R.string.d_id));
                    int countryId = object.getInt(getResources().getString(R.string.c_id));
                    int mFrom = object.getInt(getResources().getString(R.string.month_from));
                    int mTo = object.getInt(getResources().getString(R.string.month_to));
                    boolean active_status = object.getBoolean(getResources().getString(R.string.is_active));

                    // Each domain row gets its array index as its first value.
                    DomainItem item = new DomainItem(i, domainId, countryId, domainName, active_status, mFrom, mTo);
                    db.inserts.insertDomain(item, db);
                }

                // The other tables are filled after the domains. finishLoginSetup runs only after
                // every import succeeds, because any JSONException jumps to the catch.
                importEntityGroupLinks(db, legalEntities);
                importDivisions(db, divisionArray);
                importCategories(db, categoryArray);
                importBusinessGroups(db, bgGroupsArray);
                importUnits(db, unitArray);
                finishLoginSetup();
            } else if (status.equals(getResources().getString(R.string.invalid_session))) {
                stopSpinner();
                runOnUiThread(new Runnable() {
                    public void run() {
                        ToastUtil.show(LoginActivity.this, getString(R.string.session_expired), Toast.LENGTH_LONG, 3);
                    }
                });
                ObsanexHelper.logout(this);
                finish();
            } else {
                // Other statuses leave the screen open with a failure toast; onPostExecute stops
                // the spinner.
                runOnUiThread(new Runnable() {
                    public void run() {
                        ToastUtil.show(LoginActivity.this, getString(R.string.process_failed), Toast.LENGTH_SHORT, 3);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            stopSpinner();
            runOnUiThread(new Runnable() {
                public void run() {
                    ToastUtil.show(LoginActivity.this, getString(R.string.process_failed), Toast.LENGTH_SHORT, 3);
                }
            });
        }
    }

    /**
     * Delegates master data parsing to a background task.
     */
    private void startParseTask(JsonRequest.ApiResponse response) {
        // The task's onPreExecute starts the spinner on the UI thread, while parsing and database
        // writes happen off it.
        new MasterDataTask(response).execute();
    }

    /**
     * Handles the login response: user selection, device registration check,
     * OTP applicability or an error message.
     */
    private void handleLoginResponse(JsonRequest.ApiResponse apiResponse) {
        String body = apiResponse.body;
        try {
            body = cipher.decryptWithDdKey(body);
            JSONArray data = new JSONArray(body);
            Log.d("login", "" + data.getString(0));

            // The status is element 0 of the decrypted array. Each known status either continues
            // the flow and returns early, or shows a message and falls through to resetAfterError.
            String status = data.getString(0);
            if(getResources().getString(R.string.response_login_not_obsanex_user).equals(status)){
                stopSpinner();
                ToastUtil.show(LoginActivity.this, getString(R.string.err_login_not_obsanex_user), Toast.LENGTH_LONG, 3);
            }else if(getResources().getString(R.string.response_login_multiple_user).equals(status)){
                // When several accounts match, element 1 lists them by username, category name and
                // employee name. A non-empty list opens the picker and returns with the spinner
                // still running; an empty list is treated as a failure.
                JSONArray userArr = data.getJSONArray(1);
                Log.d("MultipleUsers","UserJson "+userArr);
                ArrayList<LoginUser> loginUserList = new ArrayList<>();
                for (int i = 0; i < userArr.length(); i++) {
                    JSONObject jsonObject = userArr.getJSONObject(i);
                    LoginUser user = new LoginUser(jsonObject.getString("username"),
                            jsonObject.getString("u_cat_name"),
                            jsonObject.getString("emp_name")
                            );
                    loginUserList.add(user);
                }
                if(!loginUserList.isEmpty()){
                    showUserSelectionDialog(loginUserList);
                    return;
                }else{
                    stopSpinner();
                    ToastUtil.show(LoginActivity.this, getString(R.string.process_failed), Toast.LENGTH_SHORT, 3);
                }
            }else if (getResources().getString(R.string.response_login_success).equals(status)) {
                Log.d("LOgin Success ","status "+status);
                JSONObject dataObj = data.getJSONObject(1);
                // A missing or false SSO flag allows this login. True means the user must sign in
                // through SSO, shown as a toast followed by a form reset.
                if (dataObj.isNull(getResources().getString(R.string.sso_elabled)) || (!dataObj.getBoolean(getResources().getString(R.string.sso_elabled)))) {
                    // When a device_id entry is present, a dialog takes over and decides the next
                    // step; only when it is absent does the applicability check run at once. Both
                    // paths return before the reset.
                    if (!checkDeviceRegistered(data, dataObj,getResources().getString(R.string.device_id))) {
                        handleApplicabilityResponse(data, false,false);
                    }
                    return;
                } else {
                    stopSpinner();
                    ToastUtil.show(LoginActivity.this, getString(R.string.err_login_through_sso), Toast.LENGTH_LONG, 3);
                }
            }else if(getResources().getString(R.string.response_disabled_user).equals(status)) {
                stopSpinner();
                ToastUtil.show(LoginActivity.this, getString(R.string.login_prohibited), Toast.LENGTH_SHORT, 3);
            }else if(getResources().getString(R.string.response_invalid_ip).equals(status)) {
                stopSpinner();
                ToastUtil.show(LoginActivity.this, getString(R.string.unauthenticated_ip_address), Toast.LENGTH_SHORT, 3);
            }else if(getResources().getString(R.string.response_blocked_user).equals(status)) {
                stopSpinner();
                ToastUtil.show(LoginActivity.this, getString(R.string.account_locked), Toast.LENGTH_SHORT, 3);
            }else if(getResources().getString(R.string.response_restrict).equals(status)) {
                stopSpinner();
                ToastUtil.show(LoginActivity.this, getString(R.string.err_login_through_sso), Toast.LENGTH_SHORT, 3);
            }else {
                stopSpinner();
                ToastUtil.show(LoginActivity.this, getString(R.string.invalid_credentials), Toast.LENGTH_SHORT, 3);
            }
            // Reached by every status except the success and multi-user cases handled above, so
            // the form is cleared after each rejection.
            resetAfterError();
        } catch (JSONException e) {
            // Decryption or parse failures show a toast without resetting, so the user's input is
            // kept.
            stopSpinner();
            e.printStackTrace();
            ToastUtil.show(LoginActivity.this, getString(R.string.process_failed), Toast.LENGTH_SHORT, 3);
        }
    }

    /**
     * Handles device registration state by showing the matching dialog when required.
     */
    private boolean checkDeviceRegistered(JSONArray data, JSONObject dataObj,String tag) throws JSONException {
        boolean isChecked = false;
        // A null or missing entry means no dialog. Otherwise the entry's text decides which
        // dialog: if it contains the found_already_registered string, the other-user message is
        // used.
        if (!dataObj.isNull(tag)) {
            String errorMsg = dataObj.getString(tag);
            if (errorMsg.contains(getString(R.string.found_already_registered))) {
                showDeviceRegisteredDialog(data, true);
            } else {
                showDeviceRegisteredDialog(data, false);
            }
            isChecked = true;
        }
        return isChecked;
    }

    /**
     * Processes the OTP response; completes login when confirmed, otherwise
     * shows a status specific message.
     */
    private void handleOtpResponse(JsonRequest.ApiResponse apiResponse) {
        String body = apiResponse.body;
        try {
            // The spinner is stopped before parsing, so each branch below starts from an idle
            // state; completeLogin's master data task starts it again.
            stopSpinner();
            body = cipher.decryptWithDdKey(body);
            JSONArray data = new JSONArray(body);
            ObsanexHelper.logLongString(data.getString(0));

            String status = data.getString(0);

            // OTP success saves mode 1, so the next launch offers OTP relogin, then completes
            // login with this response and its new token.
            if (status.equals(getResources().getString(R.string.response_otp_success))) {
                sessionToken = data.getJSONObject(1).getString(getResources().getString(R.string.label_session_token));
                ObsanexHelper.getInstance().saveLoginMode(this, 1);
                savedResponse = data;
                completeLogin(data, sessionToken);
            } else if (status.equals(getString(R.string.new_device_registry))) {
                // A new-device status leads to the logout dialog.
                showNewDeviceDialog();
            } else if (status.equals(getString(R.string.res_otp_expired))) {
                ToastUtil.show(this, getString(R.string.otp_expired), Toast.LENGTH_SHORT, 3);
            } else if (status.equals(getResources().getString(R.string.resend_otp_response))) {
                // The same resend status answers both relogin buttons. In OTP mode the code entry
                // screen and countdown show; in password mode the password and captcha screen
                // shows.
                sessionToken = data.getJSONObject(1).getString(getResources().getString(R.string.label_session_token));
                if (!passwordLoginMode) {
                    showOtpSentLayout();
                    startResendCountdown();
                    ToastUtil.show(this, getString(R.string.resend_otp_msg), Toast.LENGTH_SHORT, 1);
                } else {
                    showOtpSubmitLayout();
                }
            } else if (status.equals(getResources().getString(R.string.invalid_session_otp))) {
                // An invalid session here logs out, stores mode 0 and closes the screen;
                // profile-change statuses below do the same.
                ToastUtil.show(this, getString(R.string.session_expired), Toast.LENGTH_LONG, 3);
                logoutAndExit();
            } else if (status.equals(getResources().getString(R.string.invalid_otp))) {
                ToastUtil.show(this, getString(R.string.invalid_otp_msg), Toast.LENGTH_SHORT, 3);
                // A wrong OTP keeps the OTP layout and clears the six boxes for another try.
                clearOtpFields();
            } else if (status.equals(getResources().getString(R.string.otp_not_applicable)) || status.equals(getResources().getString(R.string.otp_applicable))) {
                ToastUtil.show(this, getString(R.string.profile_modified), Toast.LENGTH_SHORT, 3);
                logoutAndExit();
            } else if (status.equals(getResources().getString(R.string.response_blocked_user))) {
                stopSpinner();
                ToastUtil.show(this, getString(R.string.account_locked), Toast.LENGTH_SHORT, 3);
                resetAfterError();
            } else if (status.equals(getResources().getString(R.string.successfully_logged_in))) {
                // successfully_logged_in answers the session confirm request. With
                // awaitingPasswordLogin set, it finishes the forced device flow; otherwise it
                // behaves like an OTP-sent notice.
                sessionToken = data.getJSONObject(1).getString(getResources().getString(R.string.label_session_token));
                if (awaitingPasswordLogin) {
                    // Session confirmed: complete the login with the saved login response.
                    awaitingPasswordLogin = false;
                    ObsanexHelper.getInstance().saveLoginMode(this, 2);
                    completeLogin(savedResponse, sessionToken);
                } else {
                    showOtpSentLayout();
                    startResendCountdown();
                    ToastUtil.show(this, getString(R.string.resend_otp_msg), Toast.LENGTH_SHORT, 1);
                }
            } else if (status.equals(getResources().getString(R.string.response_password_success))) {
                // Password verification success completes login with this response; the stored
                // login mode is not changed here.
                sessionToken = data.getJSONObject(1).getString(getResources().getString(R.string.label_session_token));
                savedResponse = data;
                completeLogin(data, sessionToken);
            } else if (status.equals(getResources().getString(R.string.invalid_current_password))) {
                ToastUtil.show(this, getString(R.string.invalid_credentials), Toast.LENGTH_SHORT, 3);
                // A wrong password redraws the password form with a new captcha.
                showOtpSubmitLayout();
            } else {
                // Unknown statuses leave the current layout and fields untouched.
                ToastUtil.show(this, getString(R.string.process_failed), Toast.LENGTH_SHORT, 3);
            }
        } catch (JSONException e) {
            stopSpinner();
            e.printStackTrace();
            ToastUtil.show(this, getString(R.string.process_failed), Toast.LENGTH_SHORT, 3);
        }
    }

    /**
     * Builds the user selection dialog for multi-user login and handles selection.
     */
    private void showUserSelectionDialog(ArrayList<LoginUser> userList) {
        // The dialog cannot be cancelled by tapping outside it. Choosing a user dismisses it and
        // sends a new login for that username; Close only stops the spinner and leaves the form as
        // it was filled.
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View dialogView = layoutInflater.inflate(R.layout.layout_select_login_user,null);
        RecyclerView userListView = dialogView.findViewById(R.id.rv_user_list);
        RecyclerView.Adapter<UserRecyclerAdapter.UserViewHolder> userListAdapter =
                new UserRecyclerAdapter(this, userList, new UserRecyclerAdapter.UserSelectListener() {
                    @Override
                    public void onUserSelected(LoginUser user) {
                        Log.d("LoginUser","User selected "+user.getCategoryName()+" : "+user.getUserName()+" : "+user.getEmpName());
                        loginAsSelectedUser(user);
                        dialog.dismiss();
                    }
                });
        userListView.setAdapter(userListAdapter);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getDrawable(R.drawable.divider));
        userListView.addItemDecoration(dividerItemDecoration);
        userListView.setLayoutManager(new LinearLayoutManager(this));
        userListAdapter.notifyDataSetChanged();
        dialog.setView(dialogView);
        dialog.setCancelable(false);

        // The Close button label is a literal here rather than a string resource.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", (dialog1, which) -> onDismissUserDialog(dialog1, which));
        dialog.show();
    }

    private void onNewDeviceConfirm(DialogInterface dialog, int which) {
        dialog.dismiss();
        logoutAndExit();
    }

    public void sendLoginPayload(JSONArray requestArray) {
        // Cleared so that an error from this request resets the form instead of logging out.
        loadingMasters = false;
        // The body is encrypted once here, and getBody returns bytes of that same string on every
        // call, while getHeaders reads the dynamic key when Volley asks for headers.
        String payload = cipher.encryptWithEeKey(requestArray.toString());

        // Every caller, whether OTP, resend, password or session confirm, shares the login URL and
        // receives its answer in handleOtpResponse.
        JsonRequest otpRequest = new JsonRequest(Request.Method.POST,
                NativeUtility.getClientHost() + getString(R.string.login_url), createOtpResponseListener(),
                createErrorListener()) {

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                try {
                    return payload.getBytes();
                } catch (Exception exception) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                            payload, "utf-8");
                    return null;
                }
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put(
                        getResources().getString(R.string.user_agent),
                        getResources().getString(R.string.obsanex_android)
                );
                // The obsanex_info header carries the dynamic key that saveLoginMode()
                // regenerates. Calling saveLoginMode() before a request changes this header value.
                headers.put(
                        getResources().getString(R.string.obsanex_info),
                        ObsanexHelper.getInstance().getDynamicKey(LoginActivity.this).trim()
                );
                return headers;
            }
        };
        // Queued on the shared request queue; the listeners fire later, when Volley delivers the
        // response.
        AppController.getInstance().addToRequestQueue(otpRequest);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // One watcher serves all six boxes, so the focused box decides where focus goes. A single
        // character moves forward, and an emptied box moves back; box 1 has no earlier box and box
        // 6 no later one. Clearing the boxes in code, as clearOtpFields does, also runs this and
        // can move focus backward.
        if (otpChar1.isFocused() && s.length() == 1) {
            otpChar2.requestFocus();
        } else if (otpChar2.isFocused() && s.length() == 1) {
            otpChar3.requestFocus();
        } else if (otpChar3.isFocused() && s.length() == 1) {
            otpChar4.requestFocus();
        } else if (otpChar4.isFocused() && s.length() == 1) {
            otpChar5.requestFocus();
        } else if (otpChar5.isFocused() && s.length() == 1) {
            otpChar6.requestFocus();
        } else if (otpChar6.isFocused() && s.length() == 0) {
            otpChar5.requestFocus();
        } else if (otpChar5.isFocused() && s.length() == 0) {
            otpChar4.requestFocus();
        } else if (otpChar4.isFocused() && s.length() == 0) {
            otpChar3.requestFocus();
        } else if (otpChar3.isFocused() && s.length() == 0) {
            otpChar2.requestFocus();
        } else if (otpChar2.isFocused() && s.length() == 0) {
            otpChar1.requestFocus();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Sets all the listeners, onclick and initialisation is mentioned here
     */
    private void setupScreen() {
        // Order matters here. The cipher must exist before any request, views must be bound before
        // routeAfterLaunch changes layouts, and footerLayout must be bound before applyThemeColors
        // colours it.
        cipher = new EncryptionHelper(this);
        disableAutofill();
        checkRootedDevice();
        bindViews();
        routeAfterLaunch();
        applyThemeColors();

        loginButton.setOnClickListener(view -> onLoginClick(view));
        passwordLoginButton.setOnClickListener(view -> onPasswordLoginClick(view));
        otpLoginButton.setOnClickListener(view -> onOtpLoginClick(view));
        forgotView.setOnClickListener(view -> onForgotClick(view));

        // Cancel goes back one step. Password relogin returns to its button screen, OTP relogin
        // applies the resend limit and then returns to its button screen, and any other state
        // resets the full form.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (passwordLoginMode) {
                    onCancelOtp();
                } else if (otpLoginMode) {
                    handleOtpLimit();
                } else {
                    resetLoginForm();
                }
            }
        });

        refreshCaptchaView.setOnClickListener(view -> onRefreshCaptchaClick(view));

        resendOtpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count is raised before the check. Taps one and two restart the countdown and
                // request a resend with the current token; the third tap disables the link and
                // shows the limit message.
                otpAttempts++;
                if (otpAttempts < 3) {
                    startResendCountdown();
                    sendLoginRequest(userId, shortName, "resend", sessionToken);
                } else {
                    resendOtpView.setTextColor(getResources().getColor(R.color.gray));
                    resendOtpView.setEnabled(false);
                    resendLimitView.setText(getResources().getString(R.string.otp_limit_exceeded));
                    resendLimitView.setVisibility(View.VISIBLE);
                }
            }
        });

        // The relogin layouts make this link visible, so it is the way from a relogin screen back
        // to the full form.
        registerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dynamic key is stored before the form is reset, so the next login request
                // sends a new obsanex_info header.
                saveLoginMode();
                resetLoginForm();
            }
        });
    }

    private void onPasswordLoginClick(View view) {
        // Same as the "Login with Password" branch of onLoginClick, reached from the relogin row's
        // own button.
        passwordLoginMode = true;
        otpLoginMode = false;
        userId = ObsanexHelper.getInstance().getUserId(LoginActivity.this);
        shortName = ObsanexHelper.getInstance().getShortName(LoginActivity.this);
        sendLoginRequest(userId, shortName, "password", "(null)");
    }

    private void onOtpLoginClick(View view) {
        // Same as the "Login with OTP" branch of onLoginClick, reached from the relogin row's own
        // button.
        passwordLoginMode = false;
        otpLoginMode = true;
        userId = ObsanexHelper.getInstance().getUserId(LoginActivity.this);
        shortName = ObsanexHelper.getInstance().getShortName(LoginActivity.this);
        sendLoginRequest(userId, shortName, "login", "(null)");
    }

    private void onForgotClick(View view) {
        // Ignored while a request is in progress.
        if (!busy)
            startActivity(new Intent(this, GetCredentials.class));
    }

    private void onRefreshCaptchaClick(View view) {
        // Draws a new captcha code; on submit, the typed answer is compared with it
        // case-insensitively.
        captchaDisplay.setText(ObsanexHelper.getInstance().generateRandomCode());
    }

    private void onDismissUserDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
        stopSpinner();
    }

    private void onDeviceRegisteredConfirm(boolean otherUser, JSONArray data, DialogInterface dialog, int which) {
        dialog.dismiss();
        // Confirming continues with both flags set. OTP users get a registration-type confirm
        // request; others get a session confirm request that later completes login from
        // savedResponse.
        handleApplicabilityResponse(data, true,true);
    }

    private void onDeviceRegisteredCancel(DialogInterface dialog, int which) {
        dialog.cancel();
        stopSpinner();
        // The saved login mode decides where to return: 1 goes to the OTP relogin buttons, 2 to
        // the password relogin buttons, and anything else to the full form.
        if (ObsanexHelper.getInstance().getLoginMode(this) == 1) {
            showOtpLoginLayout();
        } else if (ObsanexHelper.getInstance().getLoginMode(this) == 2) {
            showPasswordReloginLayout();
        } else {
            resetLoginForm();
        }
    }

    /**
     * Starts the one minute resend countdown and disables resending meanwhile.
     */
    void startResendCountdown() {
        resendCounterView.setVisibility(View.VISIBLE);
        resendOtpView.setTextColor(getResources().getColor(R.color.gray));
        resendOtpView.setEnabled(false);
        if (resendTimer != null)
            resendTimer.cancel();
        // Counts down 60 seconds with a tick each second and shows whole seconds left, such as "in
        // 42". When it finishes, the link turns blue again, but it is re-enabled only while
        // otpAttempts is below 3.
        resendTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                resendCounterView.setText("in " + (millisUntilFinished / 1000));
            }

            public void onFinish() {
                resendCounterView.setText("");
                resendCounterView.setVisibility(View.GONE);
                resendOtpView.setTextColor(getResources().getColor(R.color.blue));
                if (otpAttempts < 3) {
                    resendOtpView.setEnabled(true);
                }
            }

        }.start();
    }

    /**
     * Resets login page when login fails
     */
    void resetLoginForm() {
        // The spinner and busy flag are cleared first. Several visibility changes below are
        // overridden at the end, where showUsernameLoginLayout makes the username field visible
        // again and hides the mobile field.
        stopSpinner();
        captchaLayout.setError(null);
        usernameLayout.setError(null);
        mobileLayout.setError(null);
        passwordLayout.setError(null);
        shortNameLayout.setError(null);
        userNameInput.setText("");
        shortNameInput.setText("");
        passwordInput.setText("");
        mobileInput.setText("");
        userNameInput.requestFocus();
        otpChar1.setText("");
        otpChar2.setText("");
        otpChar3.setText("");
        otpChar4.setText("");
        otpChar5.setText("");
        otpChar6.setText("");
        captchaInput.setText("");
        loginToggle.setVisibility(View.VISIBLE);
        loginButton.setText(getString(R.string.btn_login));
        loginActionsLayout.setVisibility(View.VISIBLE);
        reloginLayout.setVisibility(View.GONE);
        forgotView.setVisibility(View.VISIBLE);
        // The register link is hidden on the full form; only the relogin layouts show it.
        registerView.setVisibility(View.GONE);
        otpLayout.setVisibility(View.GONE);
        resendLimitView.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        loginLayout.setVisibility(View.VISIBLE);
        usernameLayout.setVisibility(View.GONE);
        shortNameLayout.setVisibility(View.VISIBLE);
        captchaContainer.setVisibility(View.VISIBLE);
        captchaDisplay.setText(ObsanexHelper.getInstance().generateRandomCode());
        // The resend count and timer are reset, so a new login can resend twice again.
        otpAttempts = 0;
        // Checking the first toggle button selects username/email mode. The explicit call after it
        // covers the case where that button was already checked and no change event fires.
        loginToggle.check(loginToggle.getChildAt(0).getId());
        showUsernameLoginLayout();
        if (resendTimer != null)
            resendTimer.cancel();
    }

    /**
     * Requests the master data filters for the user's legal entities.
     */
    public void requestMasterData() {
        // Needs legalEntityIds from completeLogin. Sets loadingMasters, so an HTTP error other
        // than 401, 500 or 503 logs the user out. The response goes to MasterDataTask.
        if (deviceRooted) {
            AlertHelper.showAlert(this, getString(R.string.rooted_device_warning));
        } else {
            loadingMasters = true;
            JSONArray jsonArray = requestFactory.buildChartFiltersRequest(this,legalEntityIds,cipher);
            // caller_name is read once, when the request is built, and reused whenever Volley asks
            // for headers.
            final String caller_name = ObsanexHelper.getInstance().getFormUrl(this, 0);
            final String encryptedJSON = cipher.encryptWithEeKey(jsonArray.toString());
            JsonRequest postRequest = new JsonRequest(Request.Method.POST,
                    NativeUtility.getClientHost() + getString(R.string.client_master_filters), createMasterDataListener(),
                    createErrorListener()) {

                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

                @Override
                public byte[] getBody() {
                    try {
                        return encryptedJSON.getBytes();
                    } catch (Exception exception) {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                                encryptedJSON, "utf-8");
                        return null;
                    }
                }

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();

                    headers.put(getResources().getString(R.string.user_agent), getResources().getString(R.string.obsanex_android));
                    // The master data request sends caller_name instead of the obsanex_info
                    // dynamic key header used by the login requests.
                    headers.put(getResources().getString(R.string.caller_name), caller_name);

                    return headers;
                }
            };
            AppController.getInstance().addToRequestQueue(postRequest);
        }
    }

    /**
     * Sends the login request for password/OTP based authentication.
     * The response is handled by handleLoginResponse.
     */
    public void requestLogin() {
        if (deviceRooted) {
            AlertHelper.showAlert(this, getString(R.string.rooted_device_warning));
        } else {
            loadingMasters = false;
            // The final flag is false here and true when logging in again as a picked user; the
            // response goes to handleLoginResponse.
            final String encryptedJSON = cipher.encryptWithEeKey(requestFactory.buildLoginRequest(userName,email,mobileNumber,password,shortName,deviceId,false).toString());

            JsonRequest postRequest = new JsonRequest(Request.Method.POST,
                    NativeUtility.getClientHost() + getString(R.string.login_url), createLoginResponseListener(),
                    createErrorListener()) {

                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

                @Override
                public byte[] getBody() {
                    try {
                        return encryptedJSON.getBytes();
                    } catch (Exception exception) {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                                encryptedJSON, "utf-8");
                        return null;
                    }
                }

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();

                    headers.put(
                            getResources().getString(R.string.user_agent),
                            getResources().getString(R.string.obsanex_android)
                    );
                    headers.put(
                            getResources().getString(R.string.obsanex_info),
                            ObsanexHelper.getInstance().getDynamicKey(LoginActivity.this).trim()
                    );

                    return headers;
                }
            };
            AppController.getInstance().addToRequestQueue(postRequest);
        }
    }

    /**
     * Validates the username/email login form and, when valid, posts the login request.
     */
    private void validateLoginForm() {
        // Text that contains "@" or matches the email pattern becomes email and clears userName. A
        // mobile number matching the phone pattern gets the four-character "+91-" prefix and also
        // clears userName. For example, "user@x" is treated as an email.
        String username = userNameInput.getText().toString();
        String mobileNo = mobileInput.getText().toString();
        userName = userNameInput.getText().toString();
        email = "";
        mobileNumber = "";
        if (!TextUtils.isEmpty(username) && (Patterns.EMAIL_ADDRESS.matcher(username).matches()
                || username.contains("@"))) {
            email = username;
            userName = "";
        }
        // Because of the prefix, the later length check of 14 needs at least ten digits:
        // "9876543210" becomes "+91-9876543210", length 14, and passes, while nine digits give
        // length 13 and error 7. A number that does not match the phone pattern leaves
        // mobileNumber empty and gives error 5.
        if (!TextUtils.isEmpty(mobileNo) && (Patterns.PHONE.matcher(mobileNo).matches())) {
            mobileNumber = "+91-" + mobileNo;
            userName = "";
        }
        shortName = shortNameInput.getText().toString();
        password = passwordInput.getText().toString();
        captchaText = captchaDisplay.getText().toString();
        captchaEntered = captchaInput.getText().toString();
        busy = false;
        // Checks run in a fixed order and stop at the first failure: identity, password outside
        // mobile mode, short name, captcha present, captcha match. That first failure picks the
        // single error shown.
        if (phoneLoginMode || !TextUtils.isEmpty(userName) || !TextUtils.isEmpty(email)) {
            if (!phoneLoginMode &&  !email.isEmpty() && !ObsanexHelper.isValidEmail(email)) {
                showFieldError(6);
                return;
            }else if(phoneLoginMode && TextUtils.isEmpty(mobileNumber)) {
                showFieldError(5);
                return;
            }else if (phoneLoginMode && !TextUtils.isEmpty(mobileNumber) && mobileNumber.length() < 14) {
                showFieldError(7);
                return;
            }
        } else {
            showFieldError(0);
            return;
        }

        if (!phoneLoginMode && TextUtils.isEmpty(password)) {
            showFieldError(1);
            return;
        }

        if (TextUtils.isEmpty(shortName)) {
            showFieldError(2);
            return;
        }
        if (TextUtils.isEmpty(captchaEntered)) {
            showFieldError(3);
            return;
        }
        // A wrong captcha draws a new code, so the user must type the new one.
        if (!captchaEntered.equalsIgnoreCase(captchaText)) {
            showFieldError(4);
            captchaDisplay.setText(ObsanexHelper.getInstance().	generateRandomCode());
            return;
        }
        ObsanexHelper.hideKeyboard(this);
        JSONArray requestJsonArray = requestFactory.buildLoginRequest(userName,email,mobileNumber,password,shortName,deviceId,false);
        if (NetworkUtil.isConnected(getApplicationContext())) {
            // busy is set only when a request is actually sent, so an offline attempt can be
            // retried at once.
            busy = true;
            startSpinner();
            requestLogin();
        }else{
            stopSpinner();
            ToastUtil.show(LoginActivity.this, getString(R.string.no_internet), Toast.LENGTH_SHORT, 3);
        }
    }

    /**
     * Performs after processing response for master data download.
     */
    private void finishLoginSetup() {
        try {
            // Zero entities logs out and closes the screen. One entity is decrypted and stored as
            // the selected entity, so routeAfterLaunch opens the dashboard. Several entities only
            // set the multiple-entity flag, and routeAfterLaunch then branches on whatever legal
            // entity id is stored.
            if (legalEntities.length() == 0) {
                ObsanexHelper.getInstance().saveStatusMultipleEntity(this, false);
                runOnUiThread(() -> ToastUtil.show(LoginActivity.this, getResources().getString(R.string.legal_entity_not_assigned), Toast.LENGTH_LONG, 6));
                ObsanexHelper.logout(this);
                finish();
            } else if (legalEntities.length() == 1) {
                ObsanexHelper.getInstance().saveStatusMultipleEntity(this, false);
                try {
                    JSONObject item = legalEntities.getJSONObject(0);
                    String encryptedLeId = item.getString(getResources().getString(R.string.le_id));
                    // A decrypt or parse failure is logged and no id is stored.
                    int legalEntityId = Integer.parseInt(cipher.decryptWithLegalEntityKey(encryptedLeId));
                    ObsanexHelper.getInstance().setLegalEntityId(getApplicationContext(), legalEntityId);
                    ObsanexHelper.getInstance().saveMultipleEntity(getApplicationContext(), false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (legalEntities.length() > 1) {
                ObsanexHelper.getInstance().saveStatusMultipleEntity(this, true);
            }
            // Both posts are queued on the UI thread in order, so the success toast is queued
            // before routing runs.
            runOnUiThread(new Runnable() {
                public void run() {
                    ToastUtil.show(LoginActivity.this, getString(R.string.login_success), Toast.LENGTH_LONG, 1);
                }
            });

            // Goes back through routeAfterLaunch, which now finds the session saved by
            // completeLogin. This runs on the MasterDataTask worker thread, so the screen change
            // is posted to the UI thread.
            runOnUiThread(this::onSetupFinished);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the domain links of each legal entity.
     */
    private void importEntityGroupLinks(DatabaseHelper db, JSONArray entityGroupLinks) throws JSONException {
        // An entity can carry several domain ids, and one row is inserted per entity and domain
        // pair: for example, two ids give two rows.
        for (int j = 0; j < entityGroupLinks.length(); j++) {

            JSONObject jsonobject = entityGroupLinks.getJSONObject(j);
            int countryId = jsonobject.getInt(getResources().getString(R.string.c_id));
            String leIdStr = jsonobject.getString(getResources().getString(R.string.le_id));

            int legalEntityId = 0;
            try {
                // An id that does not parse as a number after decryption is stored as 0.
                legalEntityId = Integer.parseInt(cipher.decryptWithLegalEntityKey(leIdStr));
            } catch (NumberFormatException ne) {
                ne.printStackTrace();
            }
            JSONArray dArr = jsonobject.getJSONArray(getResources().getString(R.string.d_ids));
            for (int k = 0; k < dArr.length(); k++) {
                EntityDomain pair = new EntityDomain(countryId, dArr.getInt(k), legalEntityId);
                db.inserts.insertEntityDomain(pair, db);
            }
        }
    }

    private void importLegalEntities(DatabaseHelper db, JSONArray jsonArray) throws JSONException {
        // Cleared first so that ids from an earlier login are not sent with this user's master
        // data request.
        legalEntityIds.clear();
        for (int i = 0; i < jsonArray.length(); i++) {

            JSONObject jsonobject = jsonArray.getJSONObject(i);
            int countryId = jsonobject.getInt(getResources().getString(R.string.c_id));
            int unitCount = jsonobject.getInt(getResources().getString(R.string.u_count));
            String legalEntityName = jsonobject.getString(getResources().getString(R.string.le_name));
            String leIdStr = jsonobject.getString(getResources().getString(R.string.le_id));

            int legalEntityId = 0;
            try {
                legalEntityId = Integer.parseInt(cipher.decryptWithLegalEntityKey(leIdStr));
            } catch (NumberFormatException ne) {
                ne.printStackTrace();
            }
            legalEntityIds.add(legalEntityId);

            // A null or missing group name becomes "" and a null or missing group id becomes 0.
            String bgName = "";
            if (!jsonobject.isNull(getResources().getString(R.string.bg_name))) {
                bgName = jsonobject.optString(getResources().getString(R.string.bg_name));
            }

            int bgId = 0;
            if (!jsonobject.isNull(getResources().getString(R.string.bg_id))) {
                bgId = jsonobject.optInt(getResources().getString(R.string.bg_id));
            }

            String countryName = jsonobject.getString(getResources().getString(R.string.c_name));

            EntityInfo profile = new EntityInfo(i, countryName, countryId, legalEntityName, legalEntityId, bgName, bgId, unitCount);
            db.inserts.insertEntityInfo(profile, db);
        }
    }

    private void importActiveCompanies(DatabaseHelper db, JSONArray jsonArray) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {

            JSONObject jsonobject = jsonArray.getJSONObject(i);
            int countryId = jsonobject.getInt(getResources().getString(R.string.c_id));
            boolean isActive = jsonobject.getBoolean(getResources().getString(R.string.is_active));
            String countryName = jsonobject.getString(getResources().getString(R.string.c_name));
            // Inactive countries are skipped, so only active ones reach the country table; the
            // index i still counts the skipped entries.
            if (isActive) {
                ActiveCompany activeCountry = new ActiveCompany(i, true, countryId, countryName);
                db.inserts.insertCountry(activeCountry, db);
            }
        }
    }

    private void importDivisions(DatabaseHelper db, JSONArray jsonArray) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {

            JSONObject jsonobject = jsonArray.getJSONObject(i);
            String divName = jsonobject.getString(getResources().getString(R.string.div_name));
            int bgId = 0;
            if (!jsonobject.isNull(getResources().getString(R.string.bg_id))) {
                bgId = jsonobject.optInt(getResources().getString(R.string.bg_id));
            }

            String leIdStr = jsonobject.getString(getResources().getString(R.string.le_id));

            int legalEntityId = 0;
            try {
                // As in the other importers, a non-numeric decrypted id leaves the division's
                // entity id at 0.
                legalEntityId = Integer.parseInt(cipher.decryptWithLegalEntityKey(leIdStr));
            } catch (NumberFormatException ne) {
                ne.printStackTrace();
            }

            int cId = jsonobject.getInt(getResources().getString(R.string.c_id));
            int divId = jsonobject.getInt(getResources().getString(R.string.div_id));

            Division division = new Division(i, divName, bgId, legalEntityId, divId, cId);
            db.inserts.insertDivision(division, db);
        }
    }

    private void importCategories(DatabaseHelper db, JSONArray jsonArray) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {

            JSONObject jsonobject = jsonArray.getJSONObject(i);
            String catName = jsonobject.getString(getResources().getString(R.string.cat_name));
            int catId = jsonobject.getInt(getResources().getString(R.string.cat_id));

            // optInt gives 0 for a missing or non-numeric group, division or country id; name,
            // category id and entity id are required.
            int bgId = jsonobject.optInt(getResources().getString(R.string.bg_id));

            String leIdStr = jsonobject.getString(getResources().getString(R.string.le_id));
            int legalEntityId = 0;
            try {
                legalEntityId = Integer.parseInt(cipher.	decryptWithLegalEntityKey(leIdStr));
            } catch (NumberFormatException ne) {
                ne.printStackTrace();
            }
            int divId = jsonobject.optInt(getResources().getString(R.string.div_id));

            int cId = jsonobject.optInt(getResources().getString(R.string.c_id));

            Category category = new Category(i, catName, catId, bgId, legalEntityId, divId,cId);
            db.inserts.insertCategory(category, db);
        }
    }

    private void importBusinessGroups(DatabaseHelper db, JSONArray jsonArray) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {

            JSONObject jsonobject = jsonArray.getJSONObject(i);
            String bgName = jsonobject.getString(getResources().getString(R.string.bg_name));
            int bgId = jsonobject.getInt(getResources().getString(R.string.bg_id));
            int dId = jsonobject.getInt(getResources().getString(R.string.d_id));
            int cId = jsonobject.getInt(getResources().getString(R.string.c_id));

            BusinessGroup bGroup = new BusinessGroup(i, bgId, bgName,dId,cId);
            db.inserts.insertBusinessGroup(bGroup, db);
        }
    }

    private void importUnits(DatabaseHelper db, JSONArray jsonArray) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {

            JSONObject jsonobject = jsonArray.getJSONObject(i);
            int unitId = jsonobject.getInt(getResources().getString(R.string.unit_id));
            String postalCode = jsonobject.getString(getResources().getString(R.string.postal_code));
            String unitName = jsonobject.getString(getResources().getString(R.string.unit_name));
            String address = jsonobject.getString(getResources().getString(R.string.unit_address));

            // Each unit writes two rows: an assignee unit, and a unit detail with its domain ids
            // stored as JSON text. A failure after the first insert leaves only the assignee row.
            AssigneeUnit item = new AssigneeUnit(i, unitId, unitName, postalCode, address);
            db.inserts.insertAssigneeUnit(item, db);

            String leIdStr = jsonobject.getString(getResources().getString(R.string.le_id));
            int legalEntityId = 0;
            try {
                legalEntityId = Integer.parseInt(cipher.decryptWithLegalEntityKey(leIdStr));
            } catch (NumberFormatException ne) {
                ne.printStackTrace();
            }
            int cId = jsonobject.getInt(getResources().getString(R.string.country_id));

            int catId = 0;
            // Category, division and group ids default to 0 when null or missing.
            if (!jsonobject.isNull(getResources().getString(R.string.category_id))) {
                catId = jsonobject.getInt(getResources().getString(R.string.category_id));
            }

            int divId = 0;
            if (!jsonobject.isNull(getResources().getString(R.string.division_id))) {
                divId = jsonobject.getInt(getResources().getString(R.string.division_id));
            }

            int bgId = 0;
            if (!jsonobject.isNull(getResources().getString(R.string.business_group_id))) {
                bgId = jsonobject.getInt(getResources().getString(R.string.business_group_id));
            }

            JSONArray dArr = jsonobject.getJSONArray(getResources().getString(R.string.d_ids));

            UnitDetail unit = new UnitDetail(i, unitName, "",
                    address, false, divId,
                    bgId, legalEntityId, cId, unitId, dArr.toString(),catId);
            db.inserts.insertUnit(unit, db);
        }
    }

    /**
     * Sets the form flags from the accessible forms; the last entry is skipped.
     */
    private void parseFormFlags(String forms) {
        try {
            JSONArray formArray = new JSONArray(forms);
            for (int i = 0; i < formArray.length(); i++) {
                // The last entry is the one isSpecialUserCategory reads for mob_user_category, so
                // it is not read as a form. For example, [{form_id 9},{form_id
                // 34},{mob_user_category ...}] sets form9Flag and form34Flag.
                if (i != formArray.length() - 1) {
                    int formId = formArray.getJSONObject(i).getInt("form_id");
                    // Unknown form ids are ignored; a JSON error stops the scan and keeps the
                    // flags set so far.
                    switch (formId) {
                        case 9:
                            form9Flag = true;
                            break;
                        case 11:
                            form11Flag = true;
                            break;
                        case 34:
                            form34Flag = true;
                            break;
                        case 35:
                            form35Flag = true;
                            break;
                        case 46:
                            form46Flag = true;
                            break;
                        case 47:
                            form47Flag = true;
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs in again as the user picked from the user list.
     */
    private void loginAsSelectedUser(LoginUser user) {
        // Reuses the password and short name from the form the user just submitted; only the
        // username changes to the selected one.
        ObsanexHelper.hideKeyboard(LoginActivity.this);

        if (NetworkUtil.isConnected(getApplicationContext())) {
            busy = true;
            startSpinner();

            if (deviceRooted) {
                AlertHelper.showAlert(this, getString(R.string.rooted_device_warning));
            } else {
                loadingMasters = false;
                String selectedUserName = user.getUserName();
                // The true flag here differs from the false passed by requestLogin.
                final String encryptedJSON = cipher.encryptWithEeKey(requestFactory.buildLoginRequest(selectedUserName,"","",password,shortName,deviceId,true).toString());
                JsonRequest postRequest = new JsonRequest(Request.Method.POST,
                        NativeUtility.getClientHost() + getString(R.string.login_url), createLoginResponseListener(),
                        createErrorListener()) {

                    @Override
                    public String getBodyContentType() {
                        return "application/json; charset=utf-8";
                    }

                    @Override
                    public byte[] getBody() {
                        try {
                            return encryptedJSON.getBytes();
                        } catch (Exception exception) {
                            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                                    encryptedJSON, "utf-8");
                            return null;
                        }
                    }

                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<>();

                        headers.put(
                                getResources().getString(R.string.user_agent),
                                getResources().getString(R.string.obsanex_android)
                        );
                        headers.put(
                                getResources().getString(R.string.obsanex_info),
                                ObsanexHelper.getInstance().getDynamicKey(LoginActivity.this).trim()
                        );

                        return headers;
                    }
                };
                // The answer returns to handleLoginResponse, which may show the picker again or
                // continue the flow.
                AppController.getInstance().addToRequestQueue(postRequest);
            }

        } else {
            stopSpinner();
            ToastUtil.show(LoginActivity.this, getString(R.string.no_internet), Toast.LENGTH_SHORT, 3);
        }
    }

    private void bindViews() {
        loginToggle = findViewById(R.id.login_toggle);
        forgotView = (TextView) findViewById(R.id.forgot);
        registerView = (TextView) findViewById(R.id.new_register);
        // Both links are underlined by adding the underline flag to the existing paint flags.
        registerView.setPaintFlags(forgotView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        forgotView.setPaintFlags(forgotView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        spinAnimation = AnimationUtils.loadAnimation(this, R.anim.spinning);
        // The ANDROID_ID value is sent as deviceId in every login and OTP request built here.
        deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        headerImage = (ImageView) findViewById(R.id.imgHeader2);
        shortNameInput = findViewById(R.id.input_short_name);
        // The short name is limited to 50 characters and the username to 256; both use the shared
        // non-printable filter.
        shortNameInput.setFilters(new InputFilter[]{ObsanexHelper.nonPrintableFilter, new InputFilter.LengthFilter(50)});
        userNameInput = findViewById(R.id.input_user_name);
        mobileInput = findViewById(R.id.input_mobile_number);

        passwordInput = findViewById(R.id.input_password);

        loginButton = (Button) findViewById(R.id.btn_login);
        usernameLayout = (TextInputLayout) findViewById(R.id.usernameInputLayout);
        passwordLayout = (TextInputLayout) findViewById(R.id.passwordInputLayout);
        mobileLayout = (TextInputLayout) findViewById(R.id.mobileInputLayout);
        mobileCountryCodeLayout = (LinearLayout) findViewById(R.id.mobileNumberCountryCodeLayout);
        shortNameLayout = (TextInputLayout) findViewById(R.id.shortnameInputLayout);
        userNameInput.setFilters(new InputFilter[]{ObsanexHelper.nonPrintableFilter, new InputFilter.LengthFilter(256)});

        footerLayout = (LinearLayout) findViewById(R.id.mfooter);
        starImage = (ImageView) findViewById(R.id.image_obsanex_star);
        captchaLayout = (TextInputLayout) findViewById(R.id.input_captcha_layout);
        loginLayout = findViewById(R.id.login_layout);
        otpLayout = findViewById(R.id.otp_layout);
        cancelButton = findViewById(R.id.btn_cancel);
        captchaContainer = findViewById(R.id.captcha_layout);
        otpSentLabel = findViewById(R.id.label_otp_sent);
        resendLimitView = findViewById(R.id.tv_resend_limit);
        otpChar1 = findViewById(R.id.otp_char_1);
        otpChar2 = findViewById(R.id.otp_char_2);
        otpChar3 = findViewById(R.id.otp_char_3);
        otpChar4 = findViewById(R.id.otp_char_4);
        otpChar5 = findViewById(R.id.otp_char_5);
        otpChar6 = findViewById(R.id.otp_char_6);

        // The activity registers itself on all six boxes, so afterTextChanged must use focus to
        // tell which box changed.
        otpChar1.addTextChangedListener(this);
        otpChar2.addTextChangedListener(this);
        otpChar3.addTextChangedListener(this);
        otpChar4.addTextChangedListener(this);
        otpChar5.addTextChangedListener(this);
        otpChar6.addTextChangedListener(this);

        captchaDisplay = (TextView) findViewById(R.id.cText);
        resendOtpView = findViewById(R.id.tv_resend_otp);
        resendCounterView = findViewById(R.id.tv_resend_otp_counter);
        captchaInput = findViewById(R.id.input_captcha);
        captchaDisplay.setText(ObsanexHelper.getInstance().generateRandomCode());
        View line = findViewById(R.id.cLine1);
        line.bringToFront();
        refreshCaptchaView = findViewById(R.id.refreshCaptcha);
        loginActionsLayout = findViewById(R.id.layout_btn_login);
        reloginLayout = findViewById(R.id.layout_btn_relogin);
        passwordLoginButton = findViewById(R.id.btn_login_with_password);
        otpLoginButton = findViewById(R.id.btn_login_with_otp);
        loginToggle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the username/email button selects the mobile form.
                if (checkedId == R.id.login_type_user_email){
                    showUsernameLoginLayout();
                }else{
                    showPhoneLoginLayout();
                }
            }
        });

        // Start-up state: the normal button row shows and the relogin row is hidden until
        // routeAfterLaunch chooses otherwise.
        loginActionsLayout.setVisibility(View.VISIBLE);
        reloginLayout.setVisibility(View.GONE);
        loginToggle.check(loginToggle.getChildAt(0).getId());
        showUsernameLoginLayout();
    }

    private void applyThemeColors() {
        // Themes 0 to 2 have their own colours; any other value, including the 3 stored by
        // applyUserTheme, uses the fourth set.
        switch (ObsanexHelper.getInstance().getAppTheme(this)) {
            case 0:
                getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDarkThemeOne));
                footerLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkThemeOne));
                break;
            case 1:
                getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDarkThemeTwo));
                footerLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkThemeTwo));
                break;
            case 2:
                getWindow().setStatusBarColor(getResources().getColor(R.color.colorAccentThemeThree));
                footerLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkThemeThree));
                break;
            default:
                getWindow().setStatusBarColor(getResources().getColor(R.color.colorAccentThemeFour));
                footerLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkThemeFour));
                break;
        }
    }

    private void clearOtpFields() {
        // Clears only the OTP boxes and leaves the rest of the form and the countdown as they are.
        otpChar1.setText("");
        otpChar2.setText("");
        otpChar3.setText("");
        otpChar4.setText("");
        otpChar5.setText("");
        otpChar6.setText("");
    }

    private void startSpinner() {
        // Posted to the UI thread, so the animation change happens there whichever thread calls
        // this.
        runOnUiThread(new Runnable() {
            public void run() {
                starImage.startAnimation(spinAnimation);
            }
        });
    }

    private void stopSpinner() {
        // Clearing busy here re-enables form submission whenever a request ends or fails.
        busy = false;
        // Posted like startSpinner, since the master data parse calls it from its worker thread.
        runOnUiThread(() -> starImage.clearAnimation());
    }

    private boolean validatePasswordForm() {
        // Uses the same captcha rules as the login form, but a wrong captcha keeps the old code.
        // Success sets busy, so a second tap is ignored until stopSpinner runs.
        password = passwordInput.getText().toString();
        captchaText = captchaDisplay.getText().toString();
        captchaEntered = captchaInput.getText().toString();
        busy = false;
        if (TextUtils.isEmpty(password)) {
            showFieldError(1);
            return false;
        }
        if (TextUtils.isEmpty(captchaEntered)) {
            showFieldError(3);
            return false;
        }
        if (!captchaEntered.equalsIgnoreCase(captchaText)) {
            showFieldError(4);
            return false;
        }
        ObsanexHelper.hideKeyboard(LoginActivity.this);
        busy = true;
        return true;
    }

    public class MasterDataTask extends AsyncTask<Void, Void, Void> {
        /**
         * The encrypted body is taken from the response when the task is created; doInBackground
         * decrypts and parses it off the UI thread.
         */
        String body;

        public MasterDataTask(JsonRequest.ApiResponse response) {
            body = response.body;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Exceptions from parsing are logged here as well as in parseMasterData's own
                // handling; onPostExecute stops the spinner in every case.
                parseMasterData(body);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            stopSpinner();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startSpinner();
        }
    }

    private void handleLoginError(VolleyError error) {
        try {
            stopSpinner();
            Log.d("Login", "Error:>>" + error.toString());
            // A message containing the challenge string means invalid credentials. Otherwise the
            // status decides: 401 and 503 show invalid credentials and reset; 500 and a missing
            // response show a failure without resetting; other statuses show a failure and, during
            // master data loading, log out and close the screen.
            if (error.getMessage() != null && error.getMessage().contains(getString(R.string.error_res_challenges_found))) {
                ToastUtil.show(LoginActivity.this, getString(R.string.invalid_credentials), Toast.LENGTH_LONG, 3);
            } else {
                if (error.networkResponse == null) {
                    ToastUtil.show(LoginActivity.this, getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
                    return;
                }
                int statusCode = error.networkResponse.statusCode;
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    ToastUtil.show(LoginActivity.this, getString(R.string.invalid_credentials), Toast.LENGTH_LONG, 3);
                } else if (statusCode == 500) {
                    ToastUtil.show(LoginActivity.this, getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
                    return;
                } else if (statusCode == 503) {
                    ToastUtil.show(LoginActivity.this, getString(R.string.invalid_credentials), Toast.LENGTH_LONG, 3);
                } else {
                    ToastUtil.show(LoginActivity.this, getString(R.string.process_failed), Toast.LENGTH_SHORT, 3);
                    if (loadingMasters) {
                        ObsanexHelper.logout(this);
                        finish();
                        return;
                    }
                }
            }
            // Reached after the credential messages and after non-master failures, so the form is
            // cleared for another attempt.
            resetAfterError();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a request error after a one second delay.
     */
    private void scheduleLoginError(VolleyError error) {
        // A Handler created without a looper uses the calling thread's looper. Volley delivers
        // errors on the main thread, so handleLoginError runs there one second later.
        new Handler().postDelayed(() -> handleLoginError(error), 1000);
    }
}
