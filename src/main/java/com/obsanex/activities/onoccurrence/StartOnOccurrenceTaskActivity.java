/*
 * Collects the start and due moments for an on-occurrence compliance task and submits them to the
 * server. The compliance's duration is parsed into an offset amount and unit, so that picking
 * either date or time moves the other side by that offset. The compliance's own due date, when
 * present, limits how late a date can be picked. The start button validates the input and then
 * opens OnOccurConfirmationActivity for request code 777. onActivityResult receives the returned
 * password, builds an encrypted request in complianceData and POSTs it with Volley; the reply is
 * decrypted and matched against known result strings.
 */
package com.obsanex.activities.onoccurrence;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.data.EncryptionHelper;
import app.data.NetworkUtil;

import pickers.TimePickerFragment;

import com.aparajitha.obsanex.R;
import com.obsanex.activities.ClientMainPage;
import com.obsanex.controllers.AppController;
import com.obsanex.services.NativeUtility;

import analytics.AnalyticsTracker;

import toast.ToastUtil;

import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import base.BaseActivity;

import models.Compliance;

import org.json.JSONArray;

import network.JsonRequest;

import app.request.ObsanexHelper;
import app.request.RequestFactory;

public class StartOnOccurrenceTaskActivity extends BaseActivity {
    /**
     * Obtained in onCreate and only used by submitCompliance to build the request array.
     */
    private RequestFactory repository;


    TextView startDateView, startTimeView, dueDateView, dueTimeView;
    private Button startTaskButton;
    EditText remarksEditText;
    private Compliance compliance;
    /**
     * startCalendar and dueCalendar hold the chosen moments. pickerCalendar is the same object as
     * one of them inside showDatePicker, but a fresh instance inside setDefaultDate.
     */
    private Calendar startCalendar, dueCalendar, pickerCalendar;
    private Toolbar toolbar;
    /**
     * Filled by submitCompliance and read by sendRequest, so sendRequest must not run before it.
     */
    private JSONArray complianceData;
    EncryptionHelper cryptoHelper;
    private ProgressDialog progressDialog;


    /**
     * Filled by loadCompliance: offsetUnit 0 means days, 1 hours and 2 months. If the duration
     * cannot be parsed, both stay 0 and the derived side simply equals the picked side.
     */
    int offsetValue, offsetUnit;
     LinearLayout stickyBottom;
    private int leId = 0;

    /**
     * Set to 1 when the duration mentions "Hour". This shows the time views, makes times mandatory
     * in validateInput and sends the picked times instead of 00:00.
     */
    private int hourBased = 0;
    /**
     * Set by parseDueDateTime from the compliance due date. Callers subtract 1 from month before
     * Calendar.set, so it is expected to be 1-based. All three date fields being zero means no due
     * date is known.
     */
    private int day = 0;
    private int month = 0;
    private int year = 0;
    private int hour = 0;
    private int minute = 0;
    /**
     * Shown as the message of both the date and the time picker.
     */
    private String dialogMessage = "";
    /**
     * Raw due date string of the compliance. getDueDateTime parses this string, not dueCalendar.
     */
    private String dueDateTime = "";
    private String formattedDate;

    /**
     * Must run after setContentView. The theme methods touch toolbar, stickyBottom and
     * startTaskButton, so those lookups come first. The progress dialog is also created here, and
     * showProgress and dismissProgress depend on it.
     */
    private void initViews(){
        //initialise helper instance
        cryptoHelper = new EncryptionHelper(StartOnOccurrenceTaskActivity.this);
        // Initialize the views
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        startDateView = findViewById(R.id.startDate);
        startTimeView = findViewById(R.id.startTime);
        dueDateView = findViewById(R.id.dueDate);
        dueTimeView = findViewById(R.id.dueTime);
        startTaskButton = findViewById(R.id.startTask);
        remarksEditText = findViewById(R.id.remarks);
        // Remarks are limited to 500 characters and also pass through
        // ObsanexHelper.nonPrintableFilter.
        remarksEditText.setFilters(new InputFilter[]{ObsanexHelper.nonPrintableFilter, new InputFilter.LengthFilter(500)});
        stickyBottom = findViewById(R.id.sticky_bottom);
        toolbar.setTitle("On Occurrence Compliance");
        setTitle("On Occurrence Compliance");
        // Needs toolbar, stickyBottom and startTaskButton already assigned above.
        applyTheme();
        initProgressDialog();
    }
    /**
     * Checks run in order and the first failure shows its toast and returns false. An unpicked
     * field is recognised by its text still being "Pick Date" or "Pick Time", compared without
     * case. Time checks apply only when hourBased is 1. The method returns true only when every
     * earlier check passes and the remarks are not empty.
     */
    private boolean validateInput() {
        String message;
        if (startDateView.getText().toString().equalsIgnoreCase("Pick Date")) {
            message = getResources().getString(R.string.start_date_required);
        } else if (dueDateView.getText().toString().equalsIgnoreCase("Pick Date")) {
            message = getResources().getString(R.string.due_date_required);
        }  else if (hourBased == 1 && startTimeView.getText().toString().equalsIgnoreCase("Pick Time")) {
            message = getResources().getString(R.string.start_time_required);
        } else if (hourBased == 1 && dueTimeView.getText().toString().equalsIgnoreCase("Pick Time")) {
            message = getResources().getString(R.string.due_time_required);
        } else if (hourBased == 1 && getDueDateTime() != null && getStartDateTime().compareTo(getDueDateTime()) > 0) {
            message = getResources().getString(R.string.comp_gt_onocc_current);
        } else if (!ObsanexHelper.isEmptyString(remarksEditText.getText().toString())) {
            return true;
        } else {
            message = getResources().getString(R.string.remarks_required);
        }
        ToastUtil.showToast(StartOnOccurrenceTaskActivity.this,message,Toast.LENGTH_LONG,3);
        return false;
    }

    /**
     * A null requestError.networkResponse gets the generic failure message. A 401 also clears app data and logs
     * out before closing the screen. A NullPointerException raised here is only logged.
     */
    private void handleProcessError(VolleyError requestError){
        try {
            if(requestError.networkResponse == null) {
                ToastUtil.showToast(StartOnOccurrenceTaskActivity.this,getString(R.string.process_failed),Toast.LENGTH_LONG,3);
            }else {
                // Only a 401 ends the session. Every other status gets the same generic failure
                // toast as a missing response.
                if (requestError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) { // HTTP Status Code: 401 Unauthorized
                    AppController.getInstance().clearAppData();
                    ObsanexHelper.logout(StartOnOccurrenceTaskActivity.this);
                    ToastUtil.showToast(StartOnOccurrenceTaskActivity.this,getString(R.string.session_expired),Toast.LENGTH_SHORT,3);
                    finish();
                }else{
                    ToastUtil.showToast(StartOnOccurrenceTaskActivity.this,getString(R.string.process_failed),Toast.LENGTH_LONG,3);
                }
            }
        } catch (NullPointerException ne){
            ne.printStackTrace();
        }
    }

    /**
     * The body is decrypted with decryptWithDdKey and must be a JSON array whose first element is
     * a result string. Success closes the screen and an invalid session logs out. A wrong password
     * only shows a toast, so the user stays here and can retry. An unknown string or a decrypt or
     * parse failure leaves the screen open with no message.
     */
    private void handleResponse(JsonRequest.ApiResponse response) {
        dismissProgress();
        String responseResult = response.body;
        try {
            JSONArray jsonArray = new JSONArray(cryptoHelper.decryptWithDdKey(responseResult));
            String returnString = jsonArray.getString(0);
            if (returnString.equals(getResources().getString(R.string.start_on_occurrence_success))) {
                ToastUtil.showToast(StartOnOccurrenceTaskActivity.this,getResources().getString(R.string.compliance_started_success),Toast.LENGTH_LONG,1);
                finish();
            } else if (returnString.equals(getResources().getString(R.string.response_invalid_password))) {
                ToastUtil.showToast(StartOnOccurrenceTaskActivity.this,getResources().getString(R.string.message_invalid_password),Toast.LENGTH_LONG,3);

            } else if (returnString.equals(getResources().getString(R.string.invalid_session))) {
                ToastUtil.showToast(StartOnOccurrenceTaskActivity.this,getString(R.string.session_expired),Toast.LENGTH_LONG,3);
                ObsanexHelper.logout(StartOnOccurrenceTaskActivity.this);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Errors go through handleErrorDelayed, so the progress dialog is closed before any error
     * toast appears.
     */
    private void handleError(VolleyError requestError) {
        handleErrorDelayed(requestError);
    }

    private void onNavigationClicked(View v) {
        AnalyticsTracker.getInstance().trackClick(v);
        onBackPressed();
    }

    /**
     * flag true means the start date was picked: both calendars get that date, then the due
     * calendar is moved forward by the offset. flag false picks the due date and moves the start
     * back. Example: a duration of "3 Day" with start on day 10 gives due on day 13. With unit 2,
     * Calendar clamps month ends, so the 31st plus one month lands on the last day of the next
     * month. Any other unit leaves both dates equal.
     */
    private void onDatePicked(boolean flag, DatePicker datePicker, int year, int month, int dayOfMonth) {
        if (flag) {
            startCalendar.set(Calendar.YEAR, year);
            startCalendar.set(Calendar.MONTH, month);
            startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            dueCalendar.set(Calendar.YEAR, year);
            dueCalendar.set(Calendar.MONTH, month);
            dueCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            switch (offsetUnit) {
                case 0: {
                    dueCalendar.add(Calendar.DATE, offsetValue);
                    break;
                }
                case 1: {
                    dueCalendar.add(Calendar.HOUR_OF_DAY, offsetValue);
                    break;
                }
                case 2: {
                    dueCalendar.add(Calendar.MONTH, offsetValue);
                    break;
                }
                default: {
                    break;
                }
            }
        } else {
            dueCalendar.set(Calendar.YEAR, year);
            dueCalendar.set(Calendar.MONTH, month);
            dueCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            startCalendar.set(Calendar.YEAR, year);
            startCalendar.set(Calendar.MONTH, month);
            startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            switch (offsetUnit) {
                case 0: {
                    startCalendar.add(Calendar.DATE, -offsetValue);
                    break;
                }
                case 1: {
                    startCalendar.add(Calendar.HOUR_OF_DAY, -offsetValue);
                    break;
                }
                case 2: {
                    startCalendar.add(Calendar.MONTH, -offsetValue);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // Only the date views are rewritten here; the time views keep their text.
        updateDateFields();
    }

    /**
     * The time offset always adds or subtracts offsetValue hours, whatever offsetUnit is. The
     * other calendar first copies the picked side's date, then the hours are added, so the date
     * rolls over when needed. Example: start 22:30 with "4 Hour" gives due 02:30 on the next day.
     * A due pick of 01:00 with "4 Hour" gives a start of 21:00 on the previous day.
     */
    private void onTimePicked(boolean flag, int hour, int minute) {
        if (flag) {
            startTimeView.setText(String.format("%02d:%02d", hour, minute));
            startCalendar.set(Calendar.HOUR_OF_DAY, hour);
            startCalendar.set(Calendar.MINUTE, minute);
            dueCalendar.set(Calendar.HOUR_OF_DAY, hour);
            dueCalendar.set(Calendar.MINUTE, minute);
            dueCalendar.set(Calendar.YEAR, startCalendar.get(Calendar.YEAR));
            dueCalendar.set(Calendar.MONTH, startCalendar.get(Calendar.MONTH));
            dueCalendar.set(Calendar.DAY_OF_MONTH, startCalendar.get(Calendar.DAY_OF_MONTH));
            dueCalendar.add(Calendar.HOUR_OF_DAY, offsetValue);
            dueCalendar.set(Calendar.MINUTE, minute);
        } else {
            dueTimeView.setText(String.format("%02d:%02d", hour, minute));
            dueCalendar.set(Calendar.HOUR_OF_DAY, hour);
            dueCalendar.set(Calendar.MINUTE, minute);
            startCalendar.set(Calendar.HOUR_OF_DAY, hour);
            startCalendar.set(Calendar.MINUTE, minute);
            startCalendar.set(Calendar.YEAR, dueCalendar.get(Calendar.YEAR));
            startCalendar.set(Calendar.MONTH, dueCalendar.get(Calendar.MONTH));
            startCalendar.set(Calendar.DAY_OF_MONTH, dueCalendar.get(Calendar.DAY_OF_MONTH));
            startCalendar.add(Calendar.HOUR_OF_DAY, -offsetValue);
            startCalendar.set(Calendar.MINUTE, minute);
        }
        // Rewrites both dates and both times, so a day change on the derived side becomes visible.
        updateDateTimeFields();
    }

    /**
     * The calendars are created here if a time is picked before any date, so onTimePicked never
     * sees null. The picker opens at the due date's hour and minute, or at 00:00 when no due date
     * was parsed.
     */
    private void showTimePicker(boolean flag) {
        if (startCalendar == null) {
            startCalendar = Calendar.getInstance();
        }
        if (dueCalendar == null) {
            dueCalendar = Calendar.getInstance();
        }
        TimePickerFragment newFragment = new TimePickerFragment(hour, minute, dialogMessage);
        newFragment.setOnTimeSetListener((hour, min) -> onTimePicked(flag, hour, min));
        newFragment.show(getSupportFragmentManager(), "Pick Time");
    }

    private void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
    }

    private void showProgress() {
        if(!progressDialog.isShowing())
            progressDialog.show();
    }

    /**
     * The date and time strings are taken from the view text. Day-based tasks always send 00:00 as
     * their time.
     */
    private void submitCompliance(String password) {
        String startDateTime;
        String dueDateTime;
        if (hourBased == 1) {
            startDateTime = startDateView.getText().toString() + " " + startTimeView.getText().toString();
            dueDateTime = dueDateView.getText().toString() + " " + dueTimeView.getText().toString();
        } else {
            startDateTime = startDateView.getText().toString() + " " + "00:00";
            dueDateTime = dueDateView.getText().toString() + " " + "00:00";
        }
        // complianceData must be set before sendRequest, which encrypts it.
        complianceData = repository.buildStartOnOccurrenceComplianceRequest(StartOnOccurrenceTaskActivity.this, leId, compliance, startDateTime, dueDateTime, remarksEditText.getText().toString(), password, cryptoHelper);
        if (NetworkUtil.isNetworkAvailable(StartOnOccurrenceTaskActivity.this)) {
            showProgress();
            sendRequest();
        } else {
            // Without a network the request is not sent, and the toast is shown on
            // ClientMainPage.currentActivity.
            ToastUtil.showToast(ClientMainPage.currentActivity,getString(R.string.no_internet),Toast.LENGTH_LONG,3);
        }
    }

    private void setButtonBackground(int resId){
        startTaskButton.setBackgroundResource(resId);
    }

    private void updateDateFields() {
        Log.d("StartCalendarDate", " Time " + startCalendar.getTime());
        Log.d("DueCalendarDate", " Time " + dueCalendar.getTime());
        // Locale.US keeps the month abbreviation in English, in the same dd-MMM-yyyy shape that
        // the "Pick Date" checks and submitCompliance read back.
        DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
        startDateView.setText(dateFormat.format(startCalendar.getTime()));
        dueDateView.setText(dateFormat.format(dueCalendar.getTime()));
    }

    private void updateDateTimeFields() {
        Log.d("StartCalendar Time", " Time " + startCalendar.getTime());
        Log.d("DueCalendar Time", " Time " + dueCalendar.getTime());
        int startHour;
        int startMinute;
        int dueHour;
        int dueMinute;
        DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
        startDateView.setText(dateFormat.format(startCalendar.getTime()));
        dueDateView.setText(dateFormat.format(dueCalendar.getTime()));
        startHour = startCalendar.get(Calendar.HOUR_OF_DAY);
        startMinute = startCalendar.get(Calendar.MINUTE);
        startTimeView.setText(String.format("%02d:%02d", startHour, startMinute));
        dueHour = dueCalendar.get(Calendar.HOUR_OF_DAY);
        dueMinute = dueCalendar.get(Calendar.MINUTE);
        dueTimeView.setText(String.format("%02d:%02d", dueHour, dueMinute));
    }

    /**
     * Unlike the other three themes, this one uses a dark colour for the toolbar title and
     * navigation icon.
     */
    private void applyThemeFour() {
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDarkThemeFour));
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorAccentThemeFour));
        stickyBottom.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkThemeFour));
        setButtonBackground(R.drawable.button_round_four);
        toolbar.setTitleTextColor(ContextCompat.getColor(this,R.color.simpliance_bg_dark));
        toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(this, R.color.simpliance_bg_dark), PorterDuff.Mode.SRC_ATOP);
    }

    private void applyThemeOne() {
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDarkThemeOne));
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkThemeOne));
        stickyBottom.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkThemeOne));
        setButtonBackground(R.drawable.button_round_one);
        toolbar.setTitleTextColor(ContextCompat.getColor(this,R.color.white));
        toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
    }

    private void applyThemeThree() {
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorAccentThemeThree));
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorAccentThemeThree));
        stickyBottom.setBackgroundColor(getResources().getColor(R.color.colorAccentThemeThree));
        setButtonBackground(R.drawable.button_round_three);
        toolbar.setTitleTextColor(ContextCompat.getColor(this,R.color.white));
        toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
    }

    private void applyThemeTwo() {
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDarkThemeTwo));
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkThemeTwo));
        stickyBottom.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkThemeTwo));
        setButtonBackground(R.drawable.button_round_two);
        toolbar.setTitleTextColor(ContextCompat.getColor(this,R.color.white));
        toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * The duration is expected as "<amount> <unit>". For example, "2 Hour" gives offsetValue 2 and
     * offsetUnit 1, and any unit without "Day" or "Hour" counts as months. A parse failure is only
     * logged, so offsetValue and offsetUnit keep their earlier values.
     */
    private void loadCompliance(Compliance compliance) {
        dueDateTime = compliance.getDueDate();
        dialogMessage = compliance.getPickerMessage();

        try {
            // Duration is "<amount> <unit>", e.g. a number followed by Day, Hour or a month unit
            String[] parts = compliance.getDuration().split(" ");
            offsetValue = Integer.parseInt(parts[0]);

            if (parts[1].contains("Day")) {
                offsetUnit = 0;
            } else if (parts[1].contains("Hour")) {
                offsetUnit = 1;
            } else {
                offsetUnit = 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty due date leaves day, month and year at 0. That makes showDatePicker open on
        // today with no maximum date.
        if (!dueDateTime.equalsIgnoreCase("")) {
            parseDueDateTime(dueDateTime);
        }
        Log.d("taskCompletion", "" + compliance.getDuration());
        // Time views are visible only for hour-based durations, and only these get the current
        // date-time default.
        if (compliance.getDuration().contains("Hour")) {
            hourBased = 1;
            startTimeView.setVisibility(View.VISIBLE);
            dueTimeView.setVisibility(View.VISIBLE);
            setCurrentDateTime();
        } else {
            setDefaultDate();
        }
    }

    /**
     * Closes the dialog first, then shows the error toast after a 1000 ms delay.
     */
    private void handleErrorDelayed(VolleyError requestError) {
        dismissProgress();
        new android.os.Handler().postDelayed(() -> handleProcessError(requestError), 1000);
    }

    /**
     * Expects "day-MonthAbbr-year hour:minute", with one space before the time. The month
     * abbreviation is turned into a number by monthAbbrToNumber. A null string leaves all five
     * fields unchanged.
     */
    private void parseDueDateTime(String dueDateTime) {
        if (dueDateTime != null) {
            String[] parts = dueDateTime.split(" "); // Split date and time

            String date = parts[0];  // Date part
            String time = parts[1];  // Time part

            String[] dateParts = date.split("-");  // Split date into day, month, year
            String[] timeParts = time.split(":");  // Split time into hour, minute

            // Assign values to day, month, year, hour, minute
            day = Integer.valueOf(dateParts[0]);
            month = Integer.valueOf(ObsanexHelper.getInstance().monthAbbrToNumber(dateParts[1]));
            year = Integer.valueOf(dateParts[2]);
            hour = Integer.valueOf(timeParts[0]);
            minute = Integer.valueOf(timeParts[1]);

        }
    }

    /**
     * Volley calls this with the server reply and hands it to handleResponse.
     */
    private Response.Listener<JsonRequest.ApiResponse> successListener() {
             return response -> handleResponse(response);
            }
    /**
     * Hands any request failure to handleError.
     */
    private Response.ErrorListener errorListener() {
        return requestError -> handleError(requestError);
    }

    /**
     * Theme index 0 to 3 selects themes one to four, and any other value falls back to theme one.
     */
    private void applyTheme(){
        int appTheme = ObsanexHelper.getInstance().getAppTheme(this);
        if (appTheme == 0) {
            applyThemeOne();
        } else if (appTheme == 1) {
            applyThemeTwo();
        } else if (appTheme == 2) {
            applyThemeThree();
        } else if (appTheme == 3) {
            applyThemeFour();
        } else {
            applyThemeOne();
        }
    }

    /**
     * Formats the known due date into formattedDate, using month - 1 because Calendar months start
     * at 0, or formats today when no date is known. This format uses the default locale, while the
     * view formatters use Locale.US.
     */
    private String setDefaultDate() {
        DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
        pickerCalendar = Calendar.getInstance();
        Date date;
        if (day != 0 || month != 0 || year != 0) {
            pickerCalendar.set(year, month - 1, day);
            date = pickerCalendar.getTime();
        } else {
            date = (Date) new Date();
        }
        formattedDate = dateFormat.format(date);
        return formattedDate;
    }

    /**
     * Stores the current date and minute in formattedDate, using the default locale.
     */
    private String setCurrentDateTime() {
        DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm");
       formattedDate = dateFormat.format(new Date());
       return formattedDate;
    }

    /**
     * Parses the start date and time views with the date_with_time_format resource. Returns null
     * when the text does not parse.
     */
    private Date getStartDateTime(){
        Date startDate = null;
        DateFormat dateFormat = new SimpleDateFormat(getResources().getString(R.string.date_with_time_format), Locale.US);
        try {
            startDate = dateFormat.parse(startDateView.getText().toString() + " " + startTimeView.getText().toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return startDate;
    }
    /**
     * Parses the raw compliance due date string, so the result does not follow the user's picks.
     * Returns null when the string does not parse.
     */
    private Date getDueDateTime(){
        Date dueDate = null;
        DateFormat dateFormat = new SimpleDateFormat(getResources().getString(R.string.date_with_time_format), Locale.US);
        try {
            dueDate = dateFormat.parse(dueDateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dueDate;
    }

    private void dismissProgress() {
        if(progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Both calendars are recreated on every open, so earlier picks are dropped and onDatePicked
     * recomputes both sides from the new date. pickerCalendar is the calendar of the side being
     * picked. With a known due date, the dialog opens on that date and setMaxDate blocks any later
     * day. Without one, it opens on today with no limit.
     */
    public void showDatePicker(boolean flag) {
        try{
            startCalendar = Calendar.getInstance();
            dueCalendar = Calendar.getInstance();
            DatePickerDialog.OnDateSetListener dateSetListener = (datePicker, year, month, day) -> onDatePicked(flag, datePicker, year, month, day);
            pickerCalendar = flag? startCalendar : dueCalendar;
            // Limit the picker to the due date when one is known, otherwise start from today
            if (day != 0 || month != 0 || year != 0) {
                pickerCalendar.set(year, month - 1, day);
                DatePickerDialog datePickerDialog = new DatePickerDialog(this, dateSetListener, pickerCalendar.get(Calendar.YEAR), pickerCalendar.get(Calendar.MONTH), pickerCalendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.getDatePicker().setMaxDate(pickerCalendar.getTimeInMillis());
                datePickerDialog.setMessage("" + dialogMessage);
                datePickerDialog.show();
            } else {
                DatePickerDialog datePickerDialog = new DatePickerDialog(this, dateSetListener, pickerCalendar.get(Calendar.YEAR), pickerCalendar.get(Calendar.MONTH), pickerCalendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * 777 matches the request code used by the start button. The result code is not checked, so
     * any returned intent carrying "m_pwd" triggers a submit.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 777 && data != null) {
            String pwd = data.getExtras().getString("m_pwd");
            submitCompliance(pwd);
        }
    }

    /**
     * Views and theme must be set up before the extras are read, because loadCompliance changes
     * the time views. The repository must exist before any submit.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onoccurrence_task_field);
        initViews();
        toolbar.setNavigationOnClickListener(this::onNavigationClicked);
        ClientMainPage.resetButton.setVisibility(View.GONE);
        repository = RequestFactory.getInstance();
        // Get the compliance object from the intent extras
        if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            List<Compliance> options = new ArrayList<>();
            options = bundle.getParcelableArrayList("compliance");
            // Uses the first Compliance in the "compliance" list, so the list must not be empty.
            // le_id defaults to 0 when absent.
            compliance = options.get(0);
           leId = bundle.getInt("le_id", 0);
            // Populate the views with the compliance details
            loadCompliance(compliance);
        }
        ClientMainPage.resetButton.setVisibility(View.GONE);
        startDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().trackClick(v);
                showDatePicker(true);
            }
        });

        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().trackClick(v);
                showTimePicker(true);
            }
        });
        dueDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().trackClick(v);
                showDatePicker(false);
            }
        });

        dueTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().trackClick(v);
                showTimePicker(false);
            }
        });

        // Only valid input opens the confirmation screen, which receives the compliance task text
        // and on-occurrence flags. Its result comes back through onActivityResult.
        startTaskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateInput()) {
                    Intent confirmActivity = new Intent(StartOnOccurrenceTaskActivity.this, OnOccurConfirmationActivity.class);
                    confirmActivity.putExtra("compliance", compliance.getComplianceTask());
                    confirmActivity.putExtra("isOnOccurrence", true);
                    confirmActivity.putExtra("isApproverRecall", false);
                    startActivityForResult(confirmActivity, 777);
                }
            }
        });

    }

    /**
     * Encrypts complianceData with encryptWithEeKey and POSTs it to the client host plus the
     * compliance_details path. The caller-name header is the form URL for index 11. Replies go to
     * handleResponse and failures to handleError.
     */
    public void sendRequest() {
        final String formUrl = ObsanexHelper.getInstance().getFormUrl(this,11);
        final String encryptedBody = cryptoHelper.encryptWithEeKey(complianceData.toString());
        final String ccUrl = NativeUtility.getClientHost() + getString(R.string.compliance_details);
        JsonRequest jsonObjectRequest = new JsonRequest(Request.Method.POST, ccUrl, successListener(), errorListener()) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }


            @Override
            public byte[] getBody() {
                try {
                    // getBytes() uses the platform default charset, which on Android is UTF-8,
                    // matching the declared content type.
                    return encryptedBody.getBytes();
                } catch (Exception uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", encryptedBody, "utf-8");
                    return null;
                }
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put(getResources().getString(R.string.user_agent), getResources().getString(R.string.obsanex_android));
                headers.put(getResources().getString(R.string.caller_name), formUrl);
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }
}
