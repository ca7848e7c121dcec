// Stand-in of the app's compliance server (stubs/server): the protocol words it shares with the
// app's string resources, kept in this one table. A name maps to the value of the app's string
// resource of the same name; a name not listed here stands for itself.
package stub.server;

import java.util.HashMap;
import java.util.Map;

final class Text {
    private static final Map<String, String> V = new HashMap<>();

    static {
        String[] pairs = {
            // headers and envelope keys
            "user_agent", "User-Agent",
            "obsanex_android", "Obsanex-Android",
            "label_session_token", "session_token",
            "object_request", "request",
            "object_chart_year", "chart_year",
            "request_criticality", "criticality",
            "label_ChangePassword", "ChangePassword",
            "label_confirm_password", "confirm_password",
            "label_current_password", "current_password",
            "label_new_password", "new_password",
            // keys whose value differs from the resource name
            "response_unit_name", "unit_name",
            "response_start_date", "start_date",
            "response_due_date", "due_date",
            "response_domain_name", "domain_name",
            "response_domain_id", "domain_id",
            "response_unit_id", "unit_id",
            "response_unit_address", "address",
            "response_compliance_description", "compliance_description",
            "response_remarks", "remarks",
            "label_current_date", "current_date",
            // calendar views (cal_view)
            "task_duedate", "Due Date",
            "task_inprogress", "In Progress",
            "task_overdue", "Overdue",
            "task_upcoming", "Upcoming",
            "task_recall", "Recall",
            // request names
            "download_file", "DownloadFile",
            // statuses fixed by literals in the app
            "invalid_session", "InvalidSessionToken",
            "change_password_success", "ChangePasswordSuccess",
            "same_password", "CurrentandNewPasswordSame",
            "invalid_current_password", "InvalidCurrentPassword",
            "password_matches_last_five", "Your password matches with history of last five records, please use different one",
            "file_removed_success", "FileRemovedSuccess",
            // statuses following the <Request>Success pattern
            "approval_list_success", "GetComplianceApprovalListSuccess",
            "load_chart_compliance_chart_success", "GetComplianceStatusChartSuccess",
            "load_chart_compliance_criticality_chart_success", "GetComplianceCriticalityStatusChartSuccess",
            "criticality_success", "GetCriticalityStatusChartSuccess",
            "compliance_trend_success", "GetComplianceTrendSuccess",
            "not_complied_success", "GetNotCompliedChartSuccess",
            "risk_chart_success", "GetComplianceApplicabilityStatusChartSuccess",
            "task_distribution_chart_success", "GetTskDistributionStatusChartSuccess",
            "comparative_chart_success", "GetComparativeChartSuccess",
            "comparitive_chart_success", "GetComparativeChartSuccess",
            "chart_filter_success", "GetChartFiltersSuccess",
            "timezone_success", "GetDateTime_ByZoneSuccess",
            "upcoming_compliance_detail_success", "GetUpcomingComplianceDetailSuccess",
            "current_compliance_detail_success", "GetCurrentComplianceDetailSuccess",
            "get_user_profile_success", "GetUserProfileSuccess",
            "update_user_profile_success", "UpdateUserProfileSuccess",
            "onoccurrence_transaction_success", "OnOccurrenceLastTransactionSuccess",
            "start_on_occurrence_success", "StartOnOccurrenceComplianceSuccess",
            "forgot_password_success", "ForgotPasswordSuccess",
            // texts the app shows as they arrive
            "invalid_mobile_no", "Invalid mobile number",
            "email_already_exists", "Email ID already exists",
            "mobile_no_already_exists", "Mobile number already exists",
            "message_unsupported_file", "Unsupported file type",
            // values inside replies
            "str_applicable", "applicable",
            "found_already_registered", "registered with another user",
            "concur", "Concur",
            "approve", "Approve",
            // a login failure the app does not name (it shows "invalid credentials")
            "login_failed", "InvalidCredentials",
        };
        for (int i = 0; i < pairs.length; i += 2) V.put(pairs[i], pairs[i + 1]);
    }

    static String t(String name) {
        return V.getOrDefault(name, name);
    }

    private Text() {
    }
}
