/*
 * Builds the JSON request payloads this app sends for compliance lists, dashboard charts, file
 * handling, on-occurrence tasks and the login flow, and returns each one as a JSONArray. Most
 * session-bound builders read the session from ObsanexHelper and produce [session, {session_token,
 * request: [commandName, params]}]. The pre-login builders instead put the service provider short
 * name first and the bare [commandName, params] pair second, and logout uses its own layout. Legal
 * entity ids go through EncryptionHelper.encryptWithLegalEntityKey before they enter a payload,
 * while other ids are sent as plain numbers. The single instance keeps no state, so the builders
 * can be called in any order and each call assembles new objects; exceptions are caught inside
 * each builder, and the caller gets whatever array existed at that point.
 */
package app.request;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.aparajitha.obsanex.R;
import com.obsanex.LoginActivity;

import models.Compliance;
import app.data.DatabaseHelper;
import app.data.EncryptionHelper;
import entities.DomainItem;
import toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Eagerly created singleton whose only field is its own instance. Every builder works only on its
 * arguments and on values it reads from ObsanexHelper, DatabaseHelper and EncryptionHelper.
 */
public class RequestFactory {
    /**
     * Assigned once during class initialisation and nowhere else, so getInstance needs no locking
     * and returns the same object on every call.
     */
    private static RequestFactory instance = new RequestFactory();

    /**
     * Private, so the static instance above is the only one that can exist.
     */
    private RequestFactory() {
    }

    public static RequestFactory getInstance() {
        return instance;
    }

    /**
     * Builds the GetUpcomingComplianceDetail payload for one legal entity. Unit, category,
     * division, frequency and domain are fixed to JSON null, so only the legal entity and the
     * calendar fields narrow the list. upcoming_start_count carries the single count for this
     * list, and start_counts carries the whole int array the caller passes.
     */
    public JSONArray buildUpcomingComplianceDetailRequest(Activity activity,
                                                          int upcomingComplianceStartCount, int legalEntityID, String calendarView,
                                                          String caledarDate, int[] upcomingComplianceStartCountArray, EncryptionHelper encryptionHelper) {
        // The outer array gets its elements only in the last two statements of the try. Any
        // exception before that, such as a null calendarView or caledarDate reaching equals,
        // therefore makes the method return an empty array.
        JSONArray requestArray = new JSONArray();
        try {
            JSONObject request = new JSONObject();
            JSONObject innerRequest = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            innerRequest.put("upcoming_start_count",
                    upcomingComplianceStartCount);
            // The int id is turned into a decimal string (12 becomes "12") and encrypted with the
            // legal-entity key. No other id in this payload is encrypted.
            innerRequest.put("le_id", encryptionHelper.encryptWithLegalEntityKey(legalEntityID+""));
            innerRequest.put("unit_id", JSONObject.NULL);
            innerRequest.put("category_id", JSONObject.NULL);
            innerRequest.put("division_id", JSONObject.NULL);
            innerRequest.put("frequency_id", JSONObject.NULL);
            // Each int of the caller's array is copied into the JSON array in the same order.
            innerRequest.put("start_counts", new JSONArray(
                    upcomingComplianceStartCountArray));
            innerRequest.put("d_id", JSONObject.NULL);

            // An empty string means no view was chosen, so the key is sent as JSON null rather
            // than as "".
            if (calendarView.equals("")) {
                innerRequest.put("cal_view", JSONObject.NULL);
            } else {
                innerRequest.put("cal_view", calendarView);
            }
            if (caledarDate.equals("")) {
                innerRequest.put("cal_date", JSONObject.NULL);
            } else {
                innerRequest.put("cal_date", caledarDate);
            }


            // The command name must come first and its parameter object second; this pair becomes
            // the value of "request".
            jsonArray.put("GetUpcomingComplianceDetail");
            jsonArray.put(innerRequest);
            request.put("session_token",
                    ObsanexHelper.getInstance().getSession(activity));
            request.put("request", jsonArray);
            // The session is read from ObsanexHelper a second time for the outer wrapper, so it
            // appears both as the first element and inside the object as session_token.
            requestArray.put(ObsanexHelper.getInstance().getSession(activity));
            requestArray.put(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return requestArray;
    }

    /**
     * Builds GetCurrentComplianceDetail with the same keys as
     * buildUpcomingComplianceDetailRequest, except that the count goes under current_start_count.
     * A change to the shared filter keys therefore has to be made in both builders.
     */
    public JSONArray buildCurrentComplianceDetailRequest(Activity activity,
                                                         int currentComplianceStartCount, int legalEntityID, String calendarView,
                                                         String caledarDate, int[] currentComplianceStartCountArray, EncryptionHelper encryptionHelper) {
        // This array is filled only at the end of the try, so a failure at any earlier step leaves
        // it empty.
        JSONArray requestArray = new JSONArray();
        try {
            JSONObject request = new JSONObject();
            JSONObject innerRequest = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            innerRequest.put("current_start_count",
                    currentComplianceStartCount);
            innerRequest.put("le_id", encryptionHelper.encryptWithLegalEntityKey(legalEntityID+""));
            innerRequest.put("unit_id", JSONObject.NULL);
            innerRequest.put("category_id", JSONObject.NULL);
            innerRequest.put("division_id", JSONObject.NULL);
            innerRequest.put("frequency_id", JSONObject.NULL);
            innerRequest.put("start_counts", new JSONArray(
                    currentComplianceStartCountArray) );
            innerRequest.put("d_id", JSONObject.NULL);

            // A null calendarView or caledarDate throws at equals, and the catch then returns the
            // empty array.
            if (calendarView.equals("")) {
                innerRequest.put("cal_view", JSONObject.NULL);
            } else {
                innerRequest.put("cal_view", calendarView);
            }
            if (caledarDate.equals("")) {
                innerRequest.put("cal_date", JSONObject.NULL);
            } else {
                innerRequest.put("cal_date", caledarDate);
            }


            jsonArray.put("GetCurrentComplianceDetail");
            jsonArray.put(innerRequest);
            request.put("session_token",
                    ObsanexHelper.getInstance().getSession(activity));
            request.put("request", jsonArray);
            requestArray.put(ObsanexHelper.getInstance().getSession(activity));
            requestArray.put(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return requestArray;
    }


    /**
     * Builds GetComplianceApprovalList for one legal entity. Instead of category and division it
     * has a us_id slot, and it sends no calendar fields. Unit, user, frequency and domain are
     * fixed to JSON null, while start_count and start_counts come from the caller.
     */
    public JSONArray buildComplianceApprovalListRequest(Activity activity,
                                                        int complianceApprovalListStartCount, int legalEntityID,
                                                        int[] complianceApprovalListStartCountArray, EncryptionHelper encryptionHelper) {
        JSONArray requestArray = new JSONArray();
        try {
            JSONObject request = new JSONObject();
            JSONObject innerRequest = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            innerRequest.put(
                    "start_count",
                    complianceApprovalListStartCount);
            innerRequest
                    .put("le_id",
                            encryptionHelper.encryptWithLegalEntityKey(legalEntityID + ""));
            innerRequest.put("unit_id",
                    JSONObject.NULL);
            innerRequest
                    .put("us_id",
                            JSONObject.NULL);
            innerRequest
                    .put("frequency_id",
                            JSONObject.NULL);
            // The caller's int array is copied element by element into start_counts.
            innerRequest
                    .put("start_counts",
                            new JSONArray(
                                    complianceApprovalListStartCountArray));
            innerRequest.put("d_id",
                    JSONObject.NULL);

            jsonArray
                    .put("GetComplianceApprovalList");
            jsonArray.put(innerRequest);

            request.put("session_token",
                    ObsanexHelper.getInstance().getSession(activity));
            request.put("request",
                    jsonArray);
            // The outer layout is [session, {session_token, request}], the same as the detail
            // builders.
            requestArray.put(ObsanexHelper.getInstance().getSession(activity));
            requestArray.put(request);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestArray;
    }

    /**
     * Builds GetCalendarView for one legal entity. Category and division use the short keys cat_id
     * and div_id here, not the category_id and division_id keys of the detail builders, and every
     * filter except the legal entity and the date is JSON null.
     */
    public JSONArray buildCalendarViewRequest(Activity activity,
                                              int legalEntityId, String calendarDate, EncryptionHelper encryptionHelper) {
        JSONArray requestArray = new JSONArray();
        try {
            JSONObject request = new JSONObject();
            JSONObject innerRequest = new JSONObject();
            JSONArray jsonArray = new JSONArray();

            innerRequest.put("le_id", encryptionHelper.encryptWithLegalEntityKey(legalEntityId+""));
            innerRequest.put("unit_id", JSONObject.NULL);
            innerRequest.put("cat_id", JSONObject.NULL);
            innerRequest.put("div_id", JSONObject.NULL);
            innerRequest.put("frequency_id", JSONObject.NULL);
            innerRequest.put("d_id", JSONObject.NULL);
            // An empty calendarDate is sent as JSON null instead of "". A null calendarDate throws
            // at equals and produces the empty array.
            if (calendarDate.equals("")) {
                innerRequest.put("cal_date", JSONObject.NULL);
            } else {
                innerRequest.put("cal_date", calendarDate);
            }


            jsonArray.put("GetCalendarView");
            jsonArray.put(innerRequest);

            request.put("session_token",
                    ObsanexHelper.getInstance().getSession(activity));
            request.put("request",
                    jsonArray);
            requestArray.put(ObsanexHelper.getInstance().getSession(activity));
            requestArray.put(request);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestArray;
    }

    /**
     * Builds GetDateTime_ByZone, which carries only the time zone name. The outer wrap sits after
     * the try, so unlike most builders the returned array gets both elements even if a put inside
     * the try failed.
     */
    public JSONArray buildDateTimeByZoneRequest(Activity activity,
                                                String selectedTimeZone) {

        JSONArray requestArray = new JSONArray();

        JSONObject request = new JSONObject();

        JSONArray requestArr = new JSONArray();


        try {

            request.put("session_token",
                    ObsanexHelper.getInstance().getSession(activity));

            requestArr.put("GetDateTime_ByZone");

            JSONObject innerRequest = new JSONObject();

            // JSONObject.put with a null value removes the key, so a null selectedTimeZone
            // produces an object without tz_name.
            innerRequest.put("tz_name",
                    selectedTimeZone);

            requestArr.put(innerRequest);

            request.put("request", requestArr);


        } catch (Exception e) {

            e.printStackTrace();
        }

        // This runs even after an exception, because it sits outside the try.
        requestArray.put(ObsanexHelper.getInstance().getSession(activity));

        requestArray.put(request);


        return requestArray;

    }

    /**
     * Pre-login request. There is no session yet, so the outer array starts with the service
     * provider short name, which is also sent inside as short_name. The result is [shortName,
     * ["ForgotPassword", params]], with no session_token wrapper object.
     */
    public JSONArray buildForgotPasswordRequest(String userName, String email,
                                                String serviceProviderName, boolean isMultipleUser) {
        JSONObject requestParams = new JSONObject();
        try {
            // login_type is fixed to "Android" in every pre-login builder except the two
            // ConfirmLogin variants.
            requestParams.put("login_type", "Android");
            requestParams.put("username", userName);
            requestParams.put("sign_in_email", email);
            requestParams
                    .put("short_name", serviceProviderName);
            // isMultipleUser is sent as a JSON boolean, not as a string.
            requestParams.put("isMultipleUser", isMultipleUser);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The pair and the outer array are built outside the try, so a failed put still yields a
        // two-element array holding whatever params were already set.
        JSONArray request = new JSONArray();
        request.put("ForgotPassword");
        request.put(requestParams);

        JSONArray array = new JSONArray();
        array.put(serviceProviderName);
        array.put(request);

        return array;
    }

    /**
     * Builds VerifyPassword. The password, user id, device id and session token all come from the
     * caller; this builder reads nothing from ObsanexHelper, and the short name goes first in the
     * outer array.
     */
    public JSONArray buildVerifyPasswordRequest(int userId,
                                                String sessionToken, String deviceId, String serviceProviderName,
                                                String iPassword) {

        JSONObject requestParams = new JSONObject();
        try {
            requestParams.put("login_type", "Android");
            // The password is sent as given under the key "password"; the Login request uses "pwd"
            // instead.
            requestParams.put("password", iPassword);
            requestParams.put("user_id", userId);
            requestParams.put("device_id", deviceId);
            requestParams.put("session_token", sessionToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray request = new JSONArray();
        request.put("VerifyPassword");
        request.put(requestParams);

        JSONArray array = new JSONArray();
        array.put(serviceProviderName);
        array.put(request);

        return array;

    }

    /**
     * Builds the OTP step, carrying the entered code together with the user id, session token and
     * device id the caller got from earlier login steps.
     */
    public JSONArray buildOtpRequest(LoginActivity loginActivity, String iOTP,
                                     int userId, String sessionToken, String deviceId,
                                     String serviceProviderName) {
        JSONObject requestParams = new JSONObject();

        try {
            requestParams.put("login_type", "Android");
            // The code is put as a string, so leading zeros in the entered value are kept.
            requestParams.put("otp_value", iOTP);
            requestParams.put("user_id", userId);
            requestParams.put("session_token", sessionToken);
            requestParams.put("device_id", deviceId);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray request = new JSONArray();
        request.put("OTP");
        request.put(requestParams);

        JSONArray array = new JSONArray();
        array.put(serviceProviderName);
        array.put(request);

        return array;
    }


    /**
     * Builds the Login request. Username, email and mobile number are all sent, and because
     * JSONObject.put with null drops the key, any of them passed as null is left out rather than
     * sent as null.
     */
    public JSONArray buildLoginRequest(String userName, String email,
                                       String mobileNo, String password, String serviceProviderName,
                                       String deviceId, boolean isMultipleUser) {
        JSONObject requestParams = new JSONObject();
        try {
            requestParams.put("login_type", "Android");
            requestParams.put("username", userName);
            requestParams.put("sign_in_email", email);
            requestParams.put("mobile_no", mobileNo);
            // The password goes under the short key pwd.
            requestParams.put("pwd", password);
            requestParams.put("short_name",
                    serviceProviderName);
            requestParams.put("isMultipleUser", isMultipleUser);
            // device_id is sent here and again in the OTP, VerifyPassword and ConfirmLogin
            // requests.
            requestParams.put("device_id", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray request = new JSONArray();
        request.put("Login");
        request.put(requestParams);

        JSONArray jsonArray = new JSONArray();
        jsonArray.put(serviceProviderName);
        jsonArray.put(request);

        return jsonArray;
    }


    /**
     * Confirms a login using only the user id, session token and device id, with no login_type,
     * under the short name as first element.
     */
    public JSONArray buildConfirmLoginSessionRequest(int userId,
                                                     String sessionToken, String deviceId, String serviceProviderName) {
        JSONObject requestParams = new JSONObject();
        try {
            requestParams.put("user_id", userId);
            requestParams.put("session_token", sessionToken);
            requestParams.put("device_id", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();

        }
        JSONArray request = new JSONArray();
        request.put("ConfirmLogin");
        request.put(requestParams);

        JSONArray array = new JSONArray();
        array.put(serviceProviderName);
        array.put(request);

        return array;
    }

    /**
     * Sends the same ConfirmLogin command with an extra reg_type: "phone_number" when
     * isPhoneRegType is true, otherwise the empty string. The key is present in both cases.
     */
    public JSONArray buildConfirmLoginWithRegTypeRequest(int userId, String sessionToken, String deviceId, String serviceProviderName, boolean isPhoneRegType) {
        JSONObject requestParams = new JSONObject();
        try {
            requestParams.put("user_id", userId);
            requestParams.put("device_id", deviceId);
            requestParams.put("session_token", sessionToken);
            requestParams.put("reg_type",
                    isPhoneRegType ? "phone_number" : "");
        } catch (JSONException e) {
            e.printStackTrace();

        }
        JSONArray request = new JSONArray();
        request.put("ConfirmLogin");
        request.put(requestParams);

        JSONArray array = new JSONArray();
        array.put(serviceProviderName);
        array.put(request);

        return array;
    }

    /**
     * Builds the Logout request in its own layout: [["Logout", {session_token}], session]. The
     * command pair comes first, the session comes second, and there is no "request" key or
     * wrapping object.
     */
    public JSONArray buildLogoutRequest(Activity activity) {
        JSONArray array = new JSONArray();
        JSONArray request = new JSONArray();
        JSONObject requestParams = new JSONObject();
        // Only the token put is guarded, so the wrapping below runs even if that put failed.
        try {
            requestParams.put("session_token",
                    ObsanexHelper.getInstance().getSession(activity));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        request.put("Logout");
        request.put(requestParams);

        array.put(request);
        // The session is read a second time here and placed after the command pair.
        array.put(ObsanexHelper.getInstance().getSession(activity));
        return array;
    }


    /**
     * Builds GetOnOccurrenceCompliances for one unit of a legal entity. unit_id is sent as the
     * given number with no zero check, while start_count is passed through for the caller's
     * position in the list.
     */
    public JSONArray buildOnOccurrenceCompliancesRequest(Activity context, int onOccuranceComplianceStartCount, int leID, int unitID, EncryptionHelper encryptionHelper) {
        JSONArray requestForGetOnOccurenceCompliances = new JSONArray();

        try {
            JSONObject requestParams = new JSONObject();
            JSONObject request = new JSONObject();

            JSONArray requestArr;
            requestArr = new JSONArray();

            requestParams.put("start_count", onOccuranceComplianceStartCount);
            // Only the legal entity id is encrypted; the unit id below stays a plain number.
            requestParams.put("le_id", encryptionHelper.encryptWithLegalEntityKey(leID+""));

            requestParams.put("unit_id", unitID);
            requestArr.put("GetOnOccurrenceCompliances");

            requestArr.put(requestParams);


            request.put("session_token", ObsanexHelper
                    .getInstance().getSession(context));

            request.put("request", requestArr);

            requestForGetOnOccurenceCompliances.put(ObsanexHelper.getInstance()
                    .getSession(context));
            requestForGetOnOccurenceCompliances.put(request);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return requestForGetOnOccurenceCompliances;
    }

    /**
     * Variant of buildOnOccurrenceCompliancesRequest covering all units. The payload is identical
     * except that unit_id is JSON null.
     */
    public JSONArray buildOnOccurrenceCompliancesWithoutUnitRequest(Activity context, int onOccuranceComplianceStartCount, int leID, EncryptionHelper encryptionHelper) {
        JSONArray requestForGetOnOccurenceCompliances = new JSONArray();

        try {
            JSONObject requestParams = new JSONObject();
            JSONObject request = new JSONObject();

            JSONArray requestArr;
            requestArr = new JSONArray();

            requestParams.put("start_count", onOccuranceComplianceStartCount);
            requestParams.put("le_id", encryptionHelper.encryptWithLegalEntityKey(leID+""));

            requestParams.put("unit_id", JSONObject.NULL);
            requestArr.put("GetOnOccurrenceCompliances");

            requestArr.put(requestParams);


            request.put("session_token", ObsanexHelper
                    .getInstance().getSession(context));

            request.put("request", requestArr);

            requestForGetOnOccurenceCompliances.put(ObsanexHelper.getInstance()
                    .getSession(context));
            requestForGetOnOccurenceCompliances.put(request);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return requestForGetOnOccurenceCompliances;
    }


    /**
     * Builds GetTaskRecallList. Unit, parent and user use 0 as "not selected" and are sent as JSON
     * null, while domain and frequency are sent as given even when they are 0. taskRecallFlag is
     * used both as the task_status value and as the switch for compl_date.
     */
    public JSONArray buildTaskRecallListRequest(Activity context, int taskRecallListStartCount,
                                                int leID, int selectedFrequencyId, int selectedDomainId, String selectedDate,
                                                int onlyForUnitID, int userId, int parentId, String taskRecallFlag, EncryptionHelper encryptionHelperV2) {
        JSONArray requestForTaskRecallList = new JSONArray();

        try {
            JSONObject requestParams = new JSONObject();
            JSONObject request = new JSONObject();

            JSONArray requestArr;
            requestArr = new JSONArray();

            requestParams.put("start_count", taskRecallListStartCount);
            requestParams.put("le_id", encryptionHelperV2.encryptWithLegalEntityKey(leID+""));
            requestParams.put("d_id", selectedDomainId);
            requestParams.put("frequency_id", selectedFrequencyId);

            // For example, onlyForUnitID 0, parentId 7 and userId 0 give unit_id null, parent_id 7
            // and user_id null.
            if (onlyForUnitID == 0) {
                requestParams.put("unit_id", JSONObject.NULL);
            } else {
                requestParams.put("unit_id", onlyForUnitID);
            }
            if (parentId == 0) {
                requestParams.put("parent_id", JSONObject.NULL);
            } else {
                requestParams.put("parent_id", parentId);
            }

            if (userId == 0) {
                requestParams.put("user_id", JSONObject.NULL);
            } else {
                requestParams.put("user_id", userId);
            }

            // The comparison ignores case, so "Task Recall" or "task recall" sends selectedDate as
            // compl_date. Any other flag sends null and ignores the date, and a null flag throws
            // here, which leaves the returned array empty.
            if (taskRecallFlag.equalsIgnoreCase("Task Recall")) {
                requestParams.put("compl_date", selectedDate);
            } else {
                requestParams.put("compl_date", JSONObject.NULL);
            }
            // The flag text is sent unchanged, whichever branch above was taken.
            requestParams.put("task_status", taskRecallFlag);
            requestArr.put("GetTaskRecallList");

            requestArr.put(requestParams);

            request.put("session_token", ObsanexHelper
                    .getInstance().getSession(context));

            request.put("request", requestArr);

            requestForTaskRecallList.put(ObsanexHelper.getInstance()
                    .getSession(context));
            requestForTaskRecallList.put(request);


        } catch (Exception e) {
            e.printStackTrace();
        }

        return requestForTaskRecallList;
    }


    /**
     * Asks TaskRecallFilters for the filter options of one legal entity. The params object holds
     * only the encrypted le_id.
     */
    public JSONArray buildTaskRecallFiltersRequest(Activity context, int legalEntityId, EncryptionHelper encryptionHelper) {
        JSONArray requestForTaskRecallFilters = new JSONArray();

        try {
            JSONObject requestParams = new JSONObject();
            JSONObject request = new JSONObject();

            JSONArray requestArr;
            requestArr = new JSONArray();

            requestParams.put("le_id", encryptionHelper.encryptWithLegalEntityKey(legalEntityId+""));
            requestArr.put("TaskRecallFilters");
            requestArr.put(requestParams);

            request.put("session_token",
                    ObsanexHelper.getInstance().getSession(context));
            request.put("request", requestArr);

            requestForTaskRecallFilters.put(ObsanexHelper.getInstance()
                    .getSession(context));
            requestForTaskRecallFilters.put(request);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return requestForTaskRecallFilters;
    }


    /**
     * Builds GetNotCompliedChart from the dashboard filter state. Legal entity ids are encrypted
     * one by one, and domains pass through ObsanexHelper.removeDuplicates. Filter ids are
     * encrypted only when filterType is LegalEntity, and the country/domain pairs are deduplicated
     * and enriched with month ranges from the local database.
     */
    public JSONArray buildNotCompliedChartRequest(Activity activity, String filterType,
                                                  ArrayList<Integer> legalEntityList, ArrayList<Integer> clientList,
                                                  ArrayList<Integer> domainList, ArrayList<Integer> filterIdList,
                                                  String fromDate, String toDate,
                                                  ArrayList<HashMap<String, String>> countryAndDomainList, DatabaseHelper mDatabaseHelper, EncryptionHelper encryptionHelper) {
        JSONArray requestArray = new JSONArray();

        try {

            // Each id is encrypted separately, so le_ids is an array of encrypted strings in the
            // order of legalEntityList, duplicates included.
            ArrayList<String> legalEntityKeys = new ArrayList<>();
            for (int leIds : legalEntityList) {
                legalEntityKeys.add(encryptionHelper.encryptWithLegalEntityKey(String.valueOf(leIds)));
            }

            JSONObject request = new JSONObject();

            JSONArray requestArr = new JSONArray();

            JSONObject requestParams = new JSONObject();

            JSONArray leIDS = new JSONArray(legalEntityKeys);

            JSONArray cIDS = new JSONArray();

            JSONArray dIDS = new JSONArray(ObsanexHelper.getInstance().removeDuplicates(domainList));

            JSONArray filterIds = new JSONArray();

            // filterType decides how filter ids are sent. For "LegalEntity" in any letter case
            // they are encrypted the same way as le_ids, and for any other type they go out as
            // plain integers. A null filterType throws here and returns the empty array.
            if (filterType.equalsIgnoreCase("LegalEntity")) {

                ArrayList<String> legalEntityiDKeys = new ArrayList<>();
                for (int leIds : filterIdList) {
                    legalEntityiDKeys.add(encryptionHelper.encryptWithLegalEntityKey(String.valueOf(leIds)));
                }

                filterIds = new JSONArray(legalEntityiDKeys);
            } else {
                filterIds = new JSONArray(filterIdList);
            }

            JSONArray cdMapping = new JSONArray();

            requestParams.put("filter_type", filterType);
            requestParams.put("le_ids", leIDS);

            requestParams.put("d_ids", dIDS);

            // The dates travel only as a pair. If either one is empty according to
            // ObsanexHelper.isEmptyString, both from_date and to_date go as JSON null.
            if (!ObsanexHelper.isEmptyString(fromDate) && !ObsanexHelper.isEmptyString(toDate)) {

                requestParams.put("from_date", fromDate);

                requestParams.put("to_date", toDate);

            } else {

                requestParams.put("from_date", JSONObject.NULL);

                requestParams.put("to_date", JSONObject.NULL);

            }

            requestParams.put("filter_ids", filterIds);

            // A LinkedHashSet deduplicates the pairs. HashMap equality compares contents, so maps
            // with the same c_id and d_id collapse to the first one and the original order is
            // kept. For example, [{c_id 1, d_id 5}, {c_id 1, d_id 5}, {c_id 2, d_id 5}] gives two
            // country_domains entries and c_ids [1, 2].
            if (countryAndDomainList.size() > 0) {
                LinkedHashSet<HashMap<String, String>> hs = new LinkedHashSet<>();
                hs.addAll(countryAndDomainList);
                countryAndDomainList = new ArrayList<HashMap<String, String>>(hs);
                ArrayList<Integer> countryIdList = new ArrayList<>();
                // each country/domain pair carries the domain's month range
                for (int index = 0; index < countryAndDomainList.size(); index++) {

                    JSONObject countryDomain = new JSONObject();
                    // The map values are strings that Integer.valueOf parses. A missing or
                    // non-numeric c_id or d_id throws NumberFormatException, and the whole request
                    // then comes back empty.
                    countryDomain.put("c_id", Integer.valueOf(countryAndDomainList.get(index).get("c_id")));
                    int domainId = Integer.valueOf(countryAndDomainList.get(index).get("d_id"));
                    countryDomain.put("d_id", domainId);
                    // month_from and month_to come from the local domains table.
                    DomainItem domain = mDatabaseHelper.domainsTable.getDomainMonthRange(mDatabaseHelper, domainId);
                    // A domain missing from the local table goes without its month range.
                    if (domain != null) {
                        countryDomain.put("month_from", domain.getMonthFrom());
                        countryDomain.put("month_to", domain.getMonthTo());
                    }

                    // c_id is parsed a second time here to collect the country ids for c_ids.
                    countryIdList.add(Integer.valueOf(countryAndDomainList.get(index).get("c_id")));

                    cdMapping.put(countryDomain);

                }

                // A country repeats once for each of its domains, so the ids are deduplicated
                // again: pairs {1, 5} and {1, 7} contribute the single country 1.
                LinkedHashSet<Integer> hs2 = new LinkedHashSet<>();
                hs2.addAll(countryIdList);

                ArrayList<Integer> uniqueArrayList = new ArrayList<>(hs2);
                cIDS = new JSONArray(uniqueArrayList);
            }

            // With an empty countryAndDomainList, both c_ids and country_domains are sent as empty
            // arrays, not as null.
            requestParams.put("c_ids", cIDS);

            requestParams.put("country_domains", cdMapping);

            requestArr.put("GetNotCompliedChart");

            requestArr.put(requestParams);


            request.put("session_token",
                    ObsanexHelper.getInstance().getSession(activity));

            request.put(
                    "request",
                    requestArr);

            requestArray.put(ObsanexHelper.getInstance().getSession(activity));

            requestArray.put(request);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return requestArray;

    }


    /**
     * Builds either GetComplianceStatusChart or GetComplianceCriticalityStatusChart from the same
     * parameter object, choosing by criticality. chart_year comes from the year argument, and
     * domains are deduplicated inline. This is the only builder whose catch also shows the
     * session-expired toast and logs out.
     */
    public JSONArray buildComplianceStatusChartRequest(Activity activity, String filterType,
                                                       ArrayList<Integer> legalEntityList, ArrayList<Integer> clientList,
                                                       ArrayList<Integer> domainList, ArrayList<Integer> filterIdList,
                                                       String fromDate, String toDate,
                                                       ArrayList<HashMap<String, String>> countryAndDomainList, int year, DatabaseHelper mDatabaseHelper, EncryptionHelper encryptionHelper, String criticality) {
        JSONArray requestArray = new JSONArray();

        try {

            ArrayList<String> legalEntityKeys = new ArrayList<>();
            for (int leIds : legalEntityList) {
                legalEntityKeys.add(encryptionHelper.encryptWithLegalEntityKey(String.valueOf(leIds)));
            }

            JSONObject request = new JSONObject();
            JSONArray requestArr = new JSONArray();
            JSONObject requestParams = new JSONObject();
            JSONArray leIDS = new JSONArray(legalEntityKeys);
            JSONArray cIDS = new JSONArray();

            // Domains are deduplicated in first-seen order, so [3, 5, 3] becomes [3, 5].
            // domainList is rebound to the new list, which leaves the caller's list unchanged.
            LinkedHashSet<Integer> hs1 = new LinkedHashSet<>();
            hs1.addAll(domainList);

            domainList = new ArrayList<Integer>(hs1);
            JSONArray dIDS = new JSONArray(domainList);


            JSONArray filterIds = new JSONArray();


            // A "LegalEntity" filter type in any letter case gets its filter ids encrypted; other
            // types send them as plain integers in the given order.
            if (filterType.equalsIgnoreCase("LegalEntity")) {
                ArrayList<String> legalEntityiDKeys = new ArrayList<>();
                for (int leIds : filterIdList) {
                    legalEntityiDKeys.add(encryptionHelper.encryptWithLegalEntityKey(String.valueOf(leIds)));
                }
                filterIds = new JSONArray(legalEntityiDKeys);
            } else {
                filterIds = new JSONArray(filterIdList);
            }

            JSONArray cdMapping = new JSONArray();

            requestParams.put("filter_type", filterType);

            if (!ObsanexHelper.isEmptyString(fromDate) && !ObsanexHelper.isEmptyString(toDate)) {
                requestParams.put("from_date", fromDate);
                requestParams.put("to_date", toDate);
            } else {
                requestParams.put("from_date", JSONObject.NULL);
                requestParams.put("to_date", JSONObject.NULL);
            }
            // chart_year is sent as a JSON number here, while the trend and comparative builders
            // send their year as a string.
            requestParams.put("chart_year", year);
            requestParams.put("le_ids", leIDS);
            requestParams.put("d_ids", dIDS);

            // Pairs are deduplicated by content and kept in order, and each one is looked up in
            // the local domains table for its month range. The country ids are then reduced to one
            // entry per country.
            if (countryAndDomainList.size() > 0) {
                LinkedHashSet<HashMap<String, String>> hs = new LinkedHashSet<>();
                hs.addAll(countryAndDomainList);
                countryAndDomainList = new ArrayList<HashMap<String, String>>(hs);
                ArrayList<Integer> countryIdList = new ArrayList<>();
                for (int index = 0; index < countryAndDomainList.size(); index++) {
                    JSONObject countryDomain = new JSONObject();
                    countryDomain.put("c_id", Integer.valueOf(countryAndDomainList.get(index).get("c_id")));
                    int domainId = Integer.valueOf(countryAndDomainList.get(index).get("d_id"));
                    countryDomain.put("d_id", domainId);
                    DomainItem domain = mDatabaseHelper.domainsTable.getDomainMonthRange(mDatabaseHelper, domainId);
                    // A domain missing from the local table goes without its month range.
                    if (domain != null) {
                        countryDomain.put("month_from", domain.getMonthFrom());
                        countryDomain.put("month_to", domain.getMonthTo());
                    }
                    countryIdList.add(Integer.valueOf(countryAndDomainList.get(index).get("c_id")));
                    cdMapping.put(countryDomain);
                }
                LinkedHashSet<Integer> hs2 = new LinkedHashSet<>();
                hs2.addAll(countryIdList);

                ArrayList<Integer> uniqueArrayList = new ArrayList<>(hs2);
                cIDS = new JSONArray(uniqueArrayList);
            }

            requestParams.put("c_ids", cIDS);

            requestParams.put("country_domains", cdMapping);


            requestParams.put("filter_ids", filterIds);


            // A non-null, non-empty criticality selects the criticality command and is sent as
            // given. Null or "" selects the plain status command with criticality "", so a null
            // criticality gives ["GetComplianceStatusChart", {..., criticality: ""}].
            if (criticality!=null && !criticality.isEmpty()){
                requestArr.put("GetComplianceCriticalityStatusChart");
                requestParams.put("criticality", criticality);
            }else {
                requestArr.put("GetComplianceStatusChart");
                requestParams.put("criticality", "");
            }

            // The command name was already put first in the branch above, so the params land
            // second, as in every other request pair.
            requestArr.put(requestParams);


            request.put("session_token",
                    ObsanexHelper.getInstance().getSession(activity));

            request.put(
                    "request",
                    requestArr);

            requestArray.put(ObsanexHelper.getInstance().getSession(activity));

            requestArray.put(request);

        } catch (Exception e) {
            // Any exception while building, including a JSON error or a bad id string, is handled
            // as an expired session. A long toast with R.string.session_expired is shown,
            // ObsanexHelper.logout runs on the application context, and the array that was never
            // filled is returned empty.
            e.printStackTrace();
            ToastUtil.showToast(activity.getApplicationContext(), activity.getApplicationContext().getString(R.string.session_expired),
                    Toast.LENGTH_LONG, 3);
            ObsanexHelper.logout(activity.getApplicationContext());
        }

        return requestArray;

    }


    /**
     * Builds GetCriticalityStatusChart from the same filter inputs as the other chart builders. It
     * sends no from_date or to_date keys, and chart_year comes from the year argument.
     */
    public JSONArray buildCriticalityStatusChartRequest(Activity activity, String filterType, ArrayList<Integer> legalEntityList, ArrayList<Integer> clientList, ArrayList<Integer> domainList, ArrayList<Integer> filterIdList, String fromDate, String toDate, ArrayList<HashMap<String, String>> countryAndDomainList, DatabaseHelper mDatabaseHelper, EncryptionHelper encryptionHelper, int year) {
        JSONArray requestArray = new JSONArray();

        try {

            ArrayList<String> legalEntityKeys = new ArrayList<>();
            for (int leIds : legalEntityList) {
                legalEntityKeys.add(encryptionHelper.encryptWithLegalEntityKey(String.valueOf(leIds)));
            }

            JSONObject request = new JSONObject();

            JSONArray requestArr = new JSONArray();

            JSONObject requestParams = new JSONObject();

            JSONArray leIDS = new JSONArray(legalEntityKeys);

            JSONArray cIDS = new JSONArray();

            // Domains are deduplicated through ObsanexHelper.removeDuplicates before they become
            // d_ids.
            JSONArray dIDS = new JSONArray(ObsanexHelper.getInstance().removeDuplicates(domainList));

            JSONArray filterIds = new JSONArray();

            // "LegalEntity" in any letter case means the filter ids are encrypted legal entity
            // ids; any other type sends them unchanged.
            if (filterType.equalsIgnoreCase("LegalEntity")) {
                ArrayList<String> legalEntityiDKeys = new ArrayList<>();
                for (int leIds : filterIdList) {
                    legalEntityiDKeys.add(encryptionHelper.encryptWithLegalEntityKey(String.valueOf(leIds)));
                }
                filterIds = new JSONArray(legalEntityiDKeys);
            } else {
                filterIds = new JSONArray(filterIdList);
            }

            JSONArray cdMapping = new JSONArray();

            requestParams.put("filter_type", filterType);
            requestParams.put("le_ids", leIDS);
            requestParams.put("d_ids", dIDS);
            requestParams.put("filter_ids", filterIds);

            requestParams.put("chart_year", year);

            // Duplicate country/domain maps are dropped in first-seen order. Each remaining pair
            // becomes one country_domains entry, and its country joins the deduplicated c_ids
            // list.
            if (countryAndDomainList.size() > 0) {
                LinkedHashSet<HashMap<String, String>> hs = new LinkedHashSet<>();
                hs.addAll(countryAndDomainList);
                countryAndDomainList = new ArrayList<HashMap<String, String>>(hs);
                ArrayList<Integer> countryIdList = new ArrayList<>();
                for (int index = 0; index < countryAndDomainList.size(); index++) {
                    JSONObject countryDomain = new JSONObject();
                    countryDomain.put("c_id", Integer.valueOf(countryAndDomainList.get(index).get("c_id")));
                    int domainId = Integer.valueOf(countryAndDomainList.get(index).get("d_id"));
                    countryDomain.put("d_id", domainId);
                    DomainItem domain = mDatabaseHelper.domainsTable.getDomainMonthRange(mDatabaseHelper, domainId);
                    // A domain missing from the local table goes without its month range.
                    if (domain != null) {
                        countryDomain.put("month_from", domain.getMonthFrom());
                        countryDomain.put("month_to", domain.getMonthTo());
                    }
                    countryIdList.add(Integer.valueOf(countryAndDomainList.get(index).get("c_id")));
                    cdMapping.put(countryDomain);
                }

                LinkedHashSet<Integer> hs2 = new LinkedHashSet<>();
                hs2.addAll(countryIdList);

                ArrayList<Integer> uniqueArrayList = new ArrayList<>(hs2);
                cIDS = new JSONArray(uniqueArrayList);
            }

            // An empty pair list leaves both c_ids and country_domains as empty arrays.
            requestParams.put("c_ids", cIDS);
            requestParams.put("country_domains", cdMapping);

            requestArr.put("GetCriticalityStatusChart");
            requestArr.put(requestParams);


            request.put("session_token",
                    ObsanexHelper.getInstance().getSession(activity));

            request.put(
                    "request",
                    requestArr);

            requestArray.put(ObsanexHelper.getInstance().getSession(activity));

            requestArray.put(request);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return requestArray;

    }


    /**
     * Builds GetTskDistributionStatusChart. Filter ids are deduplicated before encryption, and the
     * country_domains loop runs after the dedup block over the rebound list. chart_year is not a
     * caller argument here but comes from ObsanexHelper.getCurrentYear.
     */
    public JSONArray buildTaskDistributionStatusChartRequest(Activity activity, String filterType, ArrayList<Integer> legalEntityList, ArrayList<Integer> clientList, ArrayList<Integer> domainList, ArrayList<Integer> filterIdList, String fromDate, String toDate, ArrayList<HashMap<String, String>> countryAndDomainList, DatabaseHelper mDatabaseHelper, EncryptionHelper encryptionHelper) {
        JSONArray requestArray = new JSONArray();

        try {
            ArrayList<String> legalEntityKeys = new ArrayList<>();
            for (int leIds : legalEntityList) {
                legalEntityKeys.add(encryptionHelper.encryptWithLegalEntityKey(String.valueOf(leIds)));
            }

            JSONObject request = new JSONObject();

            JSONArray requestArr = new JSONArray();

            JSONObject requestParams = new JSONObject();

            JSONArray leIDS = new JSONArray(legalEntityKeys);

            JSONArray cIDS = new JSONArray();

            JSONArray dIDS = new JSONArray(ObsanexHelper.getInstance().removeDuplicates(domainList));

            JSONArray cdMapping = new JSONArray();

            JSONArray filterIds = new JSONArray();

            // Deduplicating before encryption means each legal entity is encrypted once, so [4, 4,
            // 9] yields two filter_ids in that order.
            LinkedHashSet<Integer> hs1 = new LinkedHashSet<>();
            hs1.addAll(filterIdList);
            ArrayList<Integer> uniqueFilterIds = new ArrayList<>(hs1);

            if (filterType.equalsIgnoreCase("LegalEntity")) {

                ArrayList<String> legalEntityiDKeys = new ArrayList<>();
                for (int leIds : uniqueFilterIds) {
                    legalEntityiDKeys.add(encryptionHelper.encryptWithLegalEntityKey(String.valueOf(leIds)));
                }

                filterIds = new JSONArray(legalEntityiDKeys);
            } else {
                filterIds = new JSONArray(uniqueFilterIds);
            }
            // Inside this block countryAndDomainList is rebound to its deduplicated copy, and the
            // loop below reads that copy, so country_domains matches the pairs that produced
            // c_ids.
            if (countryAndDomainList.size() > 0) {

                LinkedHashSet<HashMap<String, String>> hs = new LinkedHashSet<>();
                hs.addAll(countryAndDomainList);
                countryAndDomainList = new ArrayList<HashMap<String, String>>(hs);
                ArrayList<Integer> countryIdList = new ArrayList<>();
                for (int index = 0; index < countryAndDomainList.size(); index++) {

                    countryIdList.add(Integer.valueOf(countryAndDomainList.get(index).get("c_id")));

                }

                LinkedHashSet<Integer> hs2 = new LinkedHashSet<>();
                hs2.addAll(countryIdList);

                ArrayList<Integer> uniqueArrayList = new ArrayList<>(hs2);

                cIDS = new JSONArray(uniqueArrayList);

            }

            // When the list is empty this loop does nothing and country_domains is sent as an
            // empty array.
            for (int i = 0; i < countryAndDomainList.size(); i++) {
                JSONObject countryDomain = new JSONObject();
                countryDomain.put("c_id", Integer.valueOf(countryAndDomainList.get(i).get("c_id")));
                int domainId = Integer.valueOf(countryAndDomainList.get(i).get("d_id"));
                countryDomain.put("d_id", domainId);
                DomainItem domain = mDatabaseHelper.domainsTable.getDomainMonthRange(mDatabaseHelper, domainId);
                // A domain missing from the local table goes without its month range.
                if (domain != null) {
                    countryDomain.put("month_from", domain.getMonthFrom());
                    countryDomain.put("month_to", domain.getMonthTo());
                }
                cdMapping.put(countryDomain);
            }


            requestParams.put("filter_type", filterType);
            requestParams.put("le_ids", leIDS);
            requestParams.put("d_ids", dIDS);
            requestParams.put("filter_ids", filterIds);
            requestParams.put("c_ids", cIDS);
            requestParams.put("country_domains", cdMapping);
            // The year is read from ObsanexHelper for this request instead of from the caller.
            requestParams.put("chart_year", ObsanexHelper.getInstance().getCurrentYear(activity));
            requestArr.put("GetTskDistributionStatusChart");
            requestArr.put(requestParams);
            request.put("session_token",
                    ObsanexHelper.getInstance().getSession(activity));
            request.put(
                    "request",
                    requestArr);
            requestArray.put(ObsanexHelper.getInstance().getSession(activity));
            requestArray.put(request);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return requestArray;

    }


    /**
     * Requests the filter lists for the assignee-wise view. The parameter object is sent empty, as
     * {}, next to the command name.
     */
    public JSONArray buildAssigneewiseFiltersRequest(Activity activity) {
        JSONArray array = new JSONArray();
        try {
            JSONObject requestJSONObject = new JSONObject();
            JSONObject requestJSON = new JSONObject();
            JSONArray requestArr = new JSONArray();

            requestArr.put("GetAssigneewiseComplianesFilters");
            requestArr.put(requestJSON);

            requestJSONObject.put("session_token",
                    ObsanexHelper.getInstance().getSession(activity));
            requestJSONObject.put("request", requestArr);

            array.put(ObsanexHelper.getInstance().getSession(activity));
            array.put(requestJSONObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }


    /**
     * Builds GetAssigneeWiseCompliancesChart. Each optional id uses 0 for "not selected" and is
     * sent as JSON null, and the legal entities are encrypted one by one into le_ids.
     */
    public JSONArray buildAssigneeWiseCompliancesChartRequest(Activity activity, List<Integer> legalEntityList, int countryId, int unitId, int businessGroupId, int userId, boolean isCheckDown, int divisionId, EncryptionHelper encryptionHelper) {
        JSONArray array = new JSONArray();
        try {
            JSONObject requestJSON = new JSONObject();
            JSONObject requestJSONObject = new JSONObject();
            JSONArray requestArr = new JSONArray();

            ArrayList<String> legalEntityKeys = new ArrayList<>();
            for (int leIds : legalEntityList) {
                legalEntityKeys.add(encryptionHelper.encryptWithLegalEntityKey(String.valueOf(leIds)));
            }

            JSONArray legalEntityIds = new JSONArray(legalEntityKeys);

            requestJSON.put("le_ids", legalEntityIds);

            // For example, countryId 0 with unitId 14 gives c_id null and unit_id 14.
            if (countryId != 0) {
                requestJSON.put("c_id", countryId);
            } else {
                requestJSON.put("c_id", JSONObject.NULL);
            }

            if (unitId != 0) {
                requestJSON.put("unit_id", unitId);
            } else {
                requestJSON.put("unit_id", JSONObject.NULL);
            }

            if (businessGroupId != 0) {
                requestJSON.put("bg_id", businessGroupId);
            } else {
                requestJSON.put("bg_id", JSONObject.NULL);
            }

            if (userId != 0) {
                requestJSON.put("usr_id", userId);
            } else {
                requestJSON.put("usr_id", JSONObject.NULL);
            }

            // csv carries the isCheckDown flag as a JSON boolean.
            requestJSON.put("csv", isCheckDown);


            // Division follows the same rule as the ids above: 0 becomes null, and any other value
            // is sent as is.
            if (divisionId != 0) {
                requestJSON.put("div_id", divisionId);
            } else {
                requestJSON.put("div_id", JSONObject.NULL);
            }


            requestArr.put("GetAssigneeWiseCompliancesChart");
            requestArr.put(requestJSON);

            requestJSONObject.put("session_token",
                    ObsanexHelper.getInstance().getSession(activity));
            requestJSONObject.put("request", requestArr);

            array.put(ObsanexHelper.getInstance().getSession(activity));
            array.put(requestJSONObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }


    /**
     * Builds GetComplianceTrend. The year goes out as a string under the key year, chart_types
     * passes chartType through, and filter ids are deduplicated before any encryption.
     */
    public JSONArray buildComplianceTrendRequest(Activity activity, String filterType,
                                                 ArrayList<Integer> legalEntityList, ArrayList<Integer> clientList,
                                                 ArrayList<Integer> domainList, ArrayList<Integer> filterIdList,
                                                 String fromDate, String toDate,
                                                 ArrayList<HashMap<String, String>> countryAndDomainList, DatabaseHelper databaseHelper, int year, String chartType, EncryptionHelper encryptionHelper) {
        JSONArray requestArray = new JSONArray();

        try {
            ArrayList<String> legalEntityKeys = new ArrayList<>();
            for (int leIds : legalEntityList) {
                legalEntityKeys.add(encryptionHelper.encryptWithLegalEntityKey(String.valueOf(leIds)));
            }

            JSONObject request = new JSONObject();

            JSONArray requestArr = new JSONArray();

            JSONObject requestParams = new JSONObject();

            JSONArray leIDS = new JSONArray(legalEntityKeys);

            JSONArray cIDS = new JSONArray();

            JSONArray dIDS = new JSONArray(ObsanexHelper.getInstance().removeDuplicates(domainList));

            JSONArray cdMapping = new JSONArray();


            // The pairs are deduplicated first and countryAndDomainList is rebound to that copy.
            // The loop below then builds country_domains from the same deduplicated list.
            if (countryAndDomainList.size() > 0) {
                LinkedHashSet<HashMap<String, String>> hs = new LinkedHashSet<>();
                hs.addAll(countryAndDomainList);
                countryAndDomainList = new ArrayList<HashMap<String, String>>(hs);
                ArrayList<Integer> countryIdList = new ArrayList<>();
                for (int index = 0; index < countryAndDomainList.size(); index++) {
                    countryIdList.add(Integer.valueOf(countryAndDomainList.get(index).get("c_id")));
                }
                LinkedHashSet<Integer> hs2 = new LinkedHashSet<>();
                hs2.addAll(countryIdList);
                ArrayList<Integer> uniqueArrayList = new ArrayList<>(hs2);
                cIDS = new JSONArray(uniqueArrayList);
            }

            // Each pair is parsed from its string values, and one local table lookup per pair adds
            // the domain's month range.
            for (int i = 0; i < countryAndDomainList.size(); i++) {
                JSONObject countryDomain = new JSONObject();
                countryDomain.put("c_id", Integer.valueOf(countryAndDomainList.get(i).get("c_id")));
                int domainId = Integer.valueOf(countryAndDomainList.get(i).get("d_id"));
                countryDomain.put("d_id", domainId);
                DomainItem domain = databaseHelper.domainsTable.getDomainMonthRange(databaseHelper, domainId);
                // A domain missing from the local table goes without its month range.
                if (domain != null) {
                    countryDomain.put("month_from", domain.getMonthFrom());
                    countryDomain.put("month_to", domain.getMonthTo());
                }
                cdMapping.put(countryDomain);
            }

            requestParams.put("filter_type", filterType);
            requestParams.put("le_ids", leIDS);
            requestParams.put("d_ids", dIDS);

            if (!ObsanexHelper.isEmptyString(fromDate) && !ObsanexHelper.isEmptyString(toDate)) {
                requestParams.put("from_date", fromDate);
                requestParams.put("to_date", toDate);
            } else {
                requestParams.put("from_date", JSONObject.NULL);
                requestParams.put("to_date", JSONObject.NULL);
            }

            // Duplicate filter ids are dropped in first-seen order, so [2, 2, 6] becomes [2, 6]
            // before encryption or plain sending.
            LinkedHashSet<Integer> hs = new LinkedHashSet<>();
            hs.addAll(filterIdList);
            filterIdList = new ArrayList<Integer>(hs);
            JSONArray filterIds = new JSONArray();

            if (filterType.equalsIgnoreCase("LegalEntity")) {
                ArrayList<String> legalEntityiDKeys = new ArrayList<>();
                for (int leIds : filterIdList) {
                    legalEntityiDKeys.add(encryptionHelper.encryptWithLegalEntityKey(String.valueOf(leIds)));
                }
                filterIds = new JSONArray(legalEntityiDKeys);
            } else {
                filterIds = new JSONArray(filterIdList);
            }


            requestParams.put("filter_ids", filterIds);
            requestParams.put("country_domains", cdMapping);
            requestParams.put("c_ids", cIDS);
            // Concatenating with "" sends the year as a JSON string, so 12 becomes "12".
            requestParams.put("year", "" + year);
            requestParams.put("chart_types", chartType);

            requestArr.put("GetComplianceTrend");
            requestArr.put(requestParams);

            request.put("session_token", ObsanexHelper.getInstance().getSession(activity));
            request.put("request", requestArr);
            requestArray.put(ObsanexHelper.getInstance().getSession(activity));
            requestArray.put(request);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return requestArray;

    }


    /**
     * Builds GetComplianceApplicabilityStatusChart, taking domains from selectedDomainsList and
     * chart_year from the year argument. Filter ids are sent in the given order with duplicates
     * included.
     */
    public JSONArray buildApplicabilityStatusChartRequest(Activity activity, String filterType, ArrayList<Integer> legalEntityList, ArrayList<Integer> clientList, ArrayList<Integer> selectedDomainsList, ArrayList<Integer> filterIdList, String fromDate, String toDate, ArrayList<HashMap<String, String>> countryAndDomainList, int year, DatabaseHelper mDatabaseHelper, EncryptionHelper encryptionHelper) {
        JSONArray requestArray = new JSONArray();

        try {

            ArrayList<String> legalEntityKeys = new ArrayList<>();
            for (int leIds : legalEntityList) {
                legalEntityKeys.add(encryptionHelper.encryptWithLegalEntityKey(String.valueOf(leIds)));
            }

            JSONObject request = new JSONObject();

            JSONArray requestArr = new JSONArray();

            JSONObject requestParams = new JSONObject();

            JSONArray leIDS = new JSONArray(legalEntityKeys);

            JSONArray cIDS = new JSONArray();

            JSONArray dIDS = new JSONArray(ObsanexHelper.getInstance().removeDuplicates(selectedDomainsList));

            JSONArray filterIds = new JSONArray();

            // Declared before the branch but filled only when the filter type is LegalEntity.
            ArrayList<String> legalEntityiDKeys = new ArrayList<>();

            if (filterType.equalsIgnoreCase("LegalEntity")) {
                for (int leIds : filterIdList) {
                    legalEntityiDKeys.add(encryptionHelper.encryptWithLegalEntityKey(String.valueOf(leIds)));
                }
                filterIds = new JSONArray(legalEntityiDKeys);
            } else {
                filterIds = new JSONArray(filterIdList);
            }

            JSONArray cdMapping = new JSONArray();

            requestParams.put("filter_type", filterType);
            requestParams.put("le_ids", leIDS);
            requestParams.put("d_ids", dIDS);

            if (!ObsanexHelper.isEmptyString(fromDate) && !ObsanexHelper.isEmptyString(toDate)) {
                requestParams.put("from_date", fromDate);
                requestParams.put("to_date", toDate);
            } else {
                requestParams.put("from_date", JSONObject.NULL);
                requestParams.put("to_date", JSONObject.NULL);
            }

            requestParams.put("filter_ids", filterIds);

            // Pairs are deduplicated by content in first-seen order, and each country id is
            // collected once per pair before its own dedup below.
            if (countryAndDomainList.size() > 0) {
                LinkedHashSet<HashMap<String, String>> hs = new LinkedHashSet<>();
                hs.addAll(countryAndDomainList);
                countryAndDomainList = new ArrayList<HashMap<String, String>>(hs);
                ArrayList<Integer> countryIdList = new ArrayList<>();
                for (int index = 0; index < countryAndDomainList.size(); index++) {
                    JSONObject countryDomain = new JSONObject();
                    countryDomain.put("c_id", Integer.valueOf(countryAndDomainList.get(index).get("c_id")));
                    int domainId = Integer.valueOf(countryAndDomainList.get(index).get("d_id"));
                    countryDomain.put("d_id", domainId);
                    DomainItem domain = mDatabaseHelper.domainsTable.getDomainMonthRange(mDatabaseHelper, domainId);
                    // A domain missing from the local table goes without its month range.
                    if (domain != null) {
                        countryDomain.put("month_from", domain.getMonthFrom());
                        countryDomain.put("month_to", domain.getMonthTo());
                    }
                    countryIdList.add(Integer.valueOf(countryAndDomainList.get(index).get("c_id")));
                    cdMapping.put(countryDomain);
                }
                LinkedHashSet<Integer> hs2 = new LinkedHashSet<>();
                hs2.addAll(countryIdList);

                ArrayList<Integer> uniqueArrayList = new ArrayList<>(hs2);
                cIDS = new JSONArray(uniqueArrayList);
            }

            requestParams.put("c_ids", cIDS);

            requestParams.put("country_domains", cdMapping);

            // chart_year is sent as a JSON number taken from the year argument.
            requestParams.put("chart_year", year);

            requestArr.put("GetComplianceApplicabilityStatusChart");
            requestArr.put(requestParams);

            request.put("session_token", ObsanexHelper.getInstance().getSession(activity));
            request.put("request", requestArr);
            requestArray.put(ObsanexHelper.getInstance().getSession(activity));
            requestArray.put(request);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return requestArray;

    }


    /**
     * Asks GetChartFilters for the filter options of a set of legal entities, each encrypted
     * separately. An empty list sends le_ids as [].
     */
    public JSONArray buildChartFiltersRequest(Activity activity, ArrayList<Integer> legalEntities, EncryptionHelper encryptionHelper) {
        JSONArray array = new JSONArray();
        try {
            ArrayList<String> legalEntityKeys = new ArrayList<>();
            for (int leIds : legalEntities) {
                legalEntityKeys.add(encryptionHelper.encryptWithLegalEntityKey(String.valueOf(leIds)));
            }
            JSONObject requestJSONObject = new JSONObject();
            JSONArray requestArr = new JSONArray();
            JSONObject requestJSON = new JSONObject();
            JSONArray legalEntityIds = new JSONArray(legalEntityKeys);
            requestJSON.put("le_ids", legalEntityIds);
            requestArr.put("GetChartFilters");
            requestArr.put(requestJSON);
            requestJSONObject.put("session_token",
                    ObsanexHelper.getInstance().getSession(activity));
            requestJSONObject.put("request", requestArr);

            array.put(ObsanexHelper.getInstance().getSession(activity));
            array.put(requestJSONObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }


    /**
     * Builds GetComparativeChart with the same payload layout as buildComplianceTrendRequest:
     * deduplicated pairs and countries, deduplicated filter ids, the year as a string and
     * chart_types from chartType.
     */
    public JSONArray buildComparativeChartRequest(Activity activity, String filterType,
                                                  ArrayList<Integer> legalEntityList, ArrayList<Integer> clientList,
                                                  ArrayList<Integer> domainList, ArrayList<Integer> filterIdList,
                                                  String fromDate, String toDate,
                                                  ArrayList<HashMap<String, String>> countryAndDomainList, DatabaseHelper databaseHelper, int year, String chartType, EncryptionHelper encryptionHelper) {
        JSONArray requestArray = new JSONArray();

        try {
            ArrayList<String> legalEntityKeys = new ArrayList<>();
            for (int leIds : legalEntityList) {
                legalEntityKeys.add(encryptionHelper.encryptWithLegalEntityKey(String.valueOf(leIds)));
            }

            JSONObject request = new JSONObject();

            JSONArray requestArr = new JSONArray();

            JSONObject requestParams = new JSONObject();

            JSONArray leIDS = new JSONArray(legalEntityKeys);

            JSONArray cIDS = new JSONArray();

            JSONArray dIDS = new JSONArray(ObsanexHelper.getInstance().removeDuplicates(domainList));

            JSONArray cdMapping = new JSONArray();


            // The list is rebound to its deduplicated copy here, and the country_domains loop
            // below runs over that copy.
            if (countryAndDomainList.size() > 0) {
                LinkedHashSet<HashMap<String, String>> hs = new LinkedHashSet<>();
                hs.addAll(countryAndDomainList);
                countryAndDomainList = new ArrayList<HashMap<String, String>>(hs);
                ArrayList<Integer> countryIdList = new ArrayList<>();
                for (int index = 0; index < countryAndDomainList.size(); index++) {
                    countryIdList.add(Integer.valueOf(countryAndDomainList.get(index).get("c_id")));
                }
                LinkedHashSet<Integer> hs2 = new LinkedHashSet<>();
                hs2.addAll(countryIdList);

                ArrayList<Integer> uniqueArrayList = new ArrayList<>(hs2);

                cIDS = new JSONArray(uniqueArrayList);
            }

            for (int i = 0; i < countryAndDomainList.size(); i++) {
                JSONObject countryDomain = new JSONObject();
                countryDomain.put("c_id", Integer.valueOf(countryAndDomainList.get(i).get("c_id")));
                int domainId = Integer.valueOf(countryAndDomainList.get(i).get("d_id"));
                countryDomain.put("d_id", domainId);
                DomainItem domain = databaseHelper.domainsTable.getDomainMonthRange(databaseHelper, domainId);
                // A domain missing from the local table goes without its month range.
                if (domain != null) {
                    countryDomain.put("month_from", domain.getMonthFrom());
                    countryDomain.put("month_to", domain.getMonthTo());
                }

                cdMapping.put(countryDomain);
            }

            // Filter ids are deduplicated in first-seen order before the LegalEntity check decides
            // whether they are encrypted.
            LinkedHashSet<Integer> hs = new LinkedHashSet<>();
            hs.addAll(filterIdList);
            filterIdList = new ArrayList<Integer>(hs);
            JSONArray filterIds = new JSONArray();

            if (filterType.equalsIgnoreCase("LegalEntity")) {
                ArrayList<String> legalEntityiDKeys = new ArrayList<>();
                for (int leIds : filterIdList) {
                    legalEntityiDKeys.add(encryptionHelper.encryptWithLegalEntityKey(String.valueOf(leIds)));
                }

                filterIds = new JSONArray(legalEntityiDKeys);
            } else {
                filterIds = new JSONArray(filterIdList);
            }

            requestParams.put("filter_type", filterType);

            requestParams.put("le_ids", leIDS);

            requestParams.put("d_ids", dIDS);

            if (!ObsanexHelper.isEmptyString(fromDate) && !ObsanexHelper.isEmptyString(toDate)) {
                requestParams.put("from_date", fromDate);
                requestParams.put("to_date", toDate);
            } else {
                requestParams.put("from_date", JSONObject.NULL);
                requestParams.put("to_date", JSONObject.NULL);
            }

            requestParams.put("filter_ids", filterIds);

            requestParams.put("c_ids", cIDS);

            requestParams.put("country_domains", cdMapping);

            // As in the trend request, the year is sent as a string.
            requestParams.put("year", "" + year);

            requestParams.put("chart_types", chartType);

            requestArr.put("GetComparativeChart");
            requestArr.put(requestParams);

            request.put("session_token", ObsanexHelper.getInstance().getSession(activity));
            request.put("request", requestArr);

            requestArray.put(ObsanexHelper.getInstance().getSession(activity));
            requestArray.put(request);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return requestArray;

    }


    /**
     * c_id is filled from countryID. The file is identified by legal entity, domain, unit, start
     * date and file name.
     */
    public JSONArray buildDownloadFileRequest(Context context, int leID, int countryID, int domainID, int unitID, String startDate, String filename, EncryptionHelper encryptionHelper) {
        // The objects are created before the try, but requestArray is still filled only at its
        // end, so a failure returns an empty array.
        JSONArray requestArray = new JSONArray();
        JSONObject request = new JSONObject();
        JSONObject innerRequest = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        try {

            // Only le_id is encrypted; country, domain and unit go out as plain numbers under
            // c_id, d_id and u_id.
            innerRequest.put("le_id", encryptionHelper.encryptWithLegalEntityKey(leID+""));
            innerRequest.put("c_id", countryID);
            innerRequest.put("d_id", domainID);
            innerRequest.put("u_id", unitID);
            innerRequest.put("start_date", startDate);
            innerRequest.put("file_name", filename);


            jsonArray.put("DownloadFile");
            jsonArray.put(innerRequest);
            request.put("session_token",
                    ObsanexHelper.getInstance().getSession(context));
            request.put("request", jsonArray);

            requestArray.put(ObsanexHelper.getInstance().getSession(context));
            requestArray.put(request);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return requestArray;

    }

    /**
     * Uses the same identifying fields as buildDownloadFileRequest under the command
     * DownloadFile_temp, plus a fixed upload_type of 2 and the compliance history id.
     */
    public JSONArray buildDownloadTempFileRequest(Context context, int leID, int countryID, int domainID, int unitID, String startDate, String filename, int complianceHistoryId, EncryptionHelper encryptionHelper) {
        JSONArray requestArray = new JSONArray();
        JSONObject request = new JSONObject();
        JSONObject innerRequest = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        try {

            innerRequest.put("le_id", encryptionHelper.encryptWithLegalEntityKey(leID+""));
            innerRequest.put("c_id", countryID);
            innerRequest.put("d_id", domainID);
            innerRequest.put("u_id", unitID);
            innerRequest.put("start_date", startDate);
            innerRequest.put("file_name", filename);
            innerRequest.put("upload_type", 2);
            innerRequest.put("compliance_history_id", complianceHistoryId);


            jsonArray.put("DownloadFile_temp");
            jsonArray.put(innerRequest);
            request.put("session_token",
                    ObsanexHelper.getInstance().getSession(context));
            request.put("request", jsonArray);

            requestArray.put(ObsanexHelper.getInstance().getSession(context));
            requestArray.put(request);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return requestArray;

    }

    /**
     * Asks GetFileSize about a file identified the same way as in the download request, with a
     * fixed remove_type of 1.
     */
    public JSONArray buildFileSizeRequest(Context context, int leID, int countryID, int domainID, int unitID, String startDate, String filename, EncryptionHelper encryptionHelper) {
        JSONArray requestArray = new JSONArray();
        JSONObject request = new JSONObject();
        JSONObject innerRequest = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        try {

            innerRequest.put("le_id", encryptionHelper.encryptWithLegalEntityKey(leID+""));
            innerRequest.put("c_id", countryID);
            innerRequest.put("d_id", domainID);
            innerRequest.put("u_id", unitID);
            innerRequest.put("start_date", startDate);
            innerRequest.put("file_name", filename);
            innerRequest.put("remove_type", 1);


            jsonArray.put("GetFileSize");
            jsonArray.put(innerRequest);
            request.put("session_token",
                    ObsanexHelper.getInstance().getSession(context));
            request.put("request", jsonArray);

            requestArray.put(ObsanexHelper.getInstance().getSession(context));
            requestArray.put(request);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return requestArray;

    }


    /**
     * Builds RemoveFile with a nested layout. le_id and c_id sit at the top, while domain, unit,
     * start date, history id and the caller's file_info array go into one object inside the
     * selected_task_info array.
     */
    public JSONArray buildRemoveFileRequest(Activity context, int leID, int countryID, int domainID, int unitID, String startDate, int complianceHistoryId, JSONArray fileInfoArray, EncryptionHelper encryptionHelper) {
        JSONArray requestArray = new JSONArray();
        JSONObject request = new JSONObject();
        JSONObject innerRequest = new JSONObject();
        JSONObject selectedTaskInfoRequest = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        JSONArray selectedTaskinfoJsonArray = new JSONArray();


        try {

            innerRequest.put("le_id", encryptionHelper.encryptWithLegalEntityKey(leID+""));
            innerRequest.put("c_id", countryID);
            selectedTaskInfoRequest.put("compliance_history_id", complianceHistoryId);
            selectedTaskInfoRequest.put("d_id", domainID);
            selectedTaskInfoRequest.put("u_id", unitID);
            selectedTaskInfoRequest.put("start_date", startDate);
            // fileInfoArray is inserted as the JSONArray the caller passed, so its entries decide
            // which files the request names.
            selectedTaskInfoRequest.put("file_info", fileInfoArray);
            // Each call puts exactly one entry into selected_task_info.
            selectedTaskinfoJsonArray.put(selectedTaskInfoRequest);
            innerRequest.put("selected_task_info", selectedTaskinfoJsonArray);


            jsonArray.put("RemoveFile");
            jsonArray.put(innerRequest);
            request.put("session_token",
                    ObsanexHelper.getInstance().getSession(context));
            request.put("request", jsonArray);

            requestArray.put(ObsanexHelper.getInstance().getSession(context));
            requestArray.put(request);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return requestArray;

    }

    /**
     * Builds RemoveFile_temp for a single file. Unlike buildRemoveFileRequest, it creates
     * file_info itself as one entry holding file_name, file_size and file_content.
     */
    public JSONArray buildRemoveTempFileRequest(Context context, int leID, int countryID, int domainID, int unitID, String startDate,
                                                String filename, long filesize, int complianceHistoryId, EncryptionHelper encryptionHelper) {
        JSONArray requestArray = new JSONArray();
        JSONObject request = new JSONObject();
        JSONObject innerRequest = new JSONObject();
        JSONObject selectedTaskInfoRequest = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        JSONArray selectedTaskinfoJsonArray = new JSONArray();
        JSONArray selectedfileInfoJsonArray = new JSONArray();
        JSONObject selectedfileInfoRequest = new JSONObject();

        try {

            innerRequest.put("le_id", encryptionHelper.encryptWithLegalEntityKey(leID+""));
            innerRequest.put("c_id", countryID);
            selectedTaskInfoRequest.put("d_id", domainID);
            selectedTaskInfoRequest.put("u_id", unitID);
            selectedTaskInfoRequest.put("start_date", startDate);
            selectedfileInfoRequest.put("file_name", filename);
            // The size is a long, so files larger than the int range keep their exact value.
            selectedfileInfoRequest.put("file_size", filesize);
            // JSONObject.NULL keeps the file_content key with a null value; a plain Java null
            // would drop the key.
            selectedfileInfoRequest.put("file_content", JSONObject.NULL);
            selectedfileInfoJsonArray.put(selectedfileInfoRequest);
            selectedTaskInfoRequest.put("file_info", selectedfileInfoJsonArray);
            selectedTaskInfoRequest.put("compliance_history_id", complianceHistoryId);
            selectedTaskinfoJsonArray.put(selectedTaskInfoRequest);
            innerRequest.put("selected_task_info", selectedTaskinfoJsonArray);


            jsonArray.put("RemoveFile_temp");
            jsonArray.put(innerRequest);
            request.put("session_token",
                    ObsanexHelper.getInstance().getSession(context));
            request.put("request", jsonArray);

            requestArray.put(ObsanexHelper.getInstance().getSession(context));
            requestArray.put(request);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return requestArray;

    }


    /**
     * Requests GetComplianceRemarksHistoryData for one compliance history entry in one unit. The
     * unit and history ids are sent as plain numbers next to the encrypted legal entity.
     */
    public JSONArray buildComplianceRemarksHistoryRequest(Activity context, int complianceHistoryId, int leID, int unitID, EncryptionHelper encryptionHelper) {
        JSONArray requestArray = new JSONArray();
        JSONObject request = new JSONObject();
        JSONObject innerRequest = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        try {

            innerRequest.put("compliance_history_id", complianceHistoryId);
            // This request names the key legal_entity_id, not le_id.
            innerRequest.put("legal_entity_id", encryptionHelper.encryptWithLegalEntityKey(leID+""));
            innerRequest.put("unit_id", unitID);

            jsonArray.put("GetComplianceRemarksHistoryData");
            jsonArray.put(innerRequest);
            request.put("session_token",
                    ObsanexHelper.getInstance().getSession(context));
            request.put("request", jsonArray);

            requestArray.put(ObsanexHelper.getInstance().getSession(context));
            requestArray.put(request);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return requestArray;

    }


    /**
     * Builds StartOnOccurrenceCompliance from a Compliance object plus the user's inputs. Unit,
     * compliance id, duration and ac_id come from the object's getters, while the dates, remarks
     * and password are caller strings sent as given. A null onOccurranceCompliance throws at the
     * first getter and returns the empty array.
     */
    public JSONArray buildStartOnOccurrenceComplianceRequest(Activity context, int leID, Compliance onOccurranceCompliance, String lastOccuredDate, String nextDueDate, String remarks, String userPassword, EncryptionHelper encryptionHelper) {
        JSONArray requestArray = new JSONArray();
        JSONObject request = new JSONObject();
        JSONObject innerRequest = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        try {

            innerRequest.put("le_id", encryptionHelper.encryptWithLegalEntityKey(leID+""));
            innerRequest.put("unit_id", onOccurranceCompliance.getUnitId());
            innerRequest.put("compliance_id", onOccurranceCompliance.getComplianceId());
            innerRequest.put("duration", onOccurranceCompliance.getDuration());
            innerRequest.put("ac_id", onOccurranceCompliance.getAcId());
            // lastOccuredDate is sent as start_date and nextDueDate as due_date.
            innerRequest.put("start_date", lastOccuredDate);
            innerRequest.put("due_date", nextDueDate);
            innerRequest.put("remarks", remarks);
            // The user's password is sent as given under the key password.
            innerRequest.put("password", userPassword);

            jsonArray.put("StartOnOccurrenceCompliance");
            jsonArray.put(innerRequest);
            request.put("session_token",
                    ObsanexHelper.getInstance().getSession(context));
            request.put("request", jsonArray);

            requestArray.put(ObsanexHelper.getInstance().getSession(context));
            requestArray.put(request);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return requestArray;
    }


    /**
     * Asks OnOccurrenceLastTransaction about one compliance in one unit of a legal entity. Only
     * le_id is encrypted; the unit and compliance ids are plain numbers.
     */
    public JSONArray buildOnOccurrenceLastTransactionRequest(Activity context, int leID, int unitID, int complianceID, EncryptionHelper encryptionHelper) {
        JSONArray requestArray = new JSONArray();
        JSONObject request = new JSONObject();
        JSONObject innerRequest = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        try {

            innerRequest.put("le_id", encryptionHelper.encryptWithLegalEntityKey(leID+""));
            innerRequest.put("unit_id", unitID);
            innerRequest.put("compliance_id", complianceID);

            jsonArray.put("OnOccurrenceLastTransaction");
            jsonArray.put(innerRequest);
            request.put("session_token",
                    ObsanexHelper.getInstance().getSession(context));
            request.put("request", jsonArray);

            requestArray.put(ObsanexHelper.getInstance().getSession(context));
            requestArray.put(request);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return requestArray;

    }


}
