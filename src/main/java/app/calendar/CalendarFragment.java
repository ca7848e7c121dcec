/*
 * Shows one month of per-day task counts as a grid and lets the user step between months. Each
 * month change, each return to the page and the first view creation call loadMonth. loadMonth
 * formats the month, posts an encrypted calendar request for the entity, and the reply is laid out
 * by showMonth. Tapping a count goes through openTab, which sets the shared stored state to 1,
 * passes the view and date to the listing page, then switches the pager to it.
 */
package app.calendar;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.data.EncryptionHelper;
import app.data.NetworkUtil;
import app.request.ObsanexHelper;
import app.request.RequestFactory;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.aparajitha.obsanex.R;
import com.obsanex.controllers.AppController;
import com.obsanex.services.NativeUtility;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;

import model.DayStats;

import network.JsonRequest;

import toast.ToastUtil;

import ui.adapter.CalendarAdapter;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The month grid of task counts per day, from GetCalendarView. A tapped count opens the tab that
 * lists those tasks (Upcoming for the upcoming count, Current for the others) with the view
 * name and the date.
 */
public class CalendarFragment extends Fragment {

    private GridView calendarGrid;
    private TextView monthText;
    private ProgressDialog progressDialog;
    private EncryptionHelper codec;
    /**
     * Starts at the current date; changeMonth moves it by whole months, and the day is clamped
     * when the new month is shorter.
     */
    private Calendar month = Calendar.getInstance();
    private String selectedDate;
    private int domainId;

    private Response.Listener<JsonRequest.ApiResponse> createSuccessListener() {
        return response -> handleResponse(response);
    }

    private Response.ErrorListener createErrorListener() {
        return error -> handleError(error);
    }

    /**
     * Only the dialog needs hiding; a 401 ends the session and closes the activity, and any other
     * failure shows a toast.
     */
    private void handleError(VolleyError error) {
        hideProgress();
        try {
            if (error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                AppController.getInstance().clearAppData();
                ObsanexHelper.logout(getActivity());
                ToastUtil.show(getActivity(), getString(R.string.session_expired), Toast.LENGTH_SHORT, 3);
                getActivity().finish();
            } else {
                ToastUtil.show(getActivity(), getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
            }
        } catch (NullPointerException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * The decrypted body is ["GetCalendarViewSuccess", {"calendar_data": [{"day", "due_count",
     * "inprogress_count", "overdue_count", "upcoming_count", "recall_count"}]}], one entry per day
     * that has tasks.
     */
    private void handleResponse(JsonRequest.ApiResponse response) {
        hideProgress();
        try {
            JSONArray jsonArray = new JSONArray(codec.decryptWithDdKey(response.body));
            String resultCode = jsonArray.getString(0);
            if (resultCode.equals("GetCalendarViewSuccess")) {
                JSONArray days = jsonArray.getJSONObject(1).getJSONArray("calendar_data");
                List<DayStats> counts = new ArrayList<>();
                for (int i = 0; i < days.length(); i++) {
                    JSONObject day = days.getJSONObject(i);
                    // "day" is required and a bad value fails the whole reply; each missing count
                    // becomes 0.
                    counts.add(new DayStats(day.getInt("day"), day.optInt("due_count"), day.optInt("inprogress_count"),
                            day.optInt("overdue_count"), day.optInt("upcoming_count"), day.optInt("recall_count")));
                }
                showMonth(counts);
            } else if (resultCode.equals("InvalidSessionToken")) {
                ToastUtil.show(getActivity(), getString(R.string.session_expired), Toast.LENGTH_SHORT, 3);
                ObsanexHelper.logout(getActivity());
                getActivity().finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtil.show(getActivity(), getString(R.string.process_failed), Toast.LENGTH_SHORT, 3);
        }
    }

    /**
     * Day 0 cells fill the week before the first of the month; each day takes its counts from the
     * reply, or none.
     */
    private void showMonth(List<DayStats> counts) {
        Calendar first = (Calendar) month.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        List<DayStats> cells = new ArrayList<>();
        // Calendar.SUNDAY is 1, so a month whose first falls on a Wednesday (4) gets three blank
        // cells and one starting on a Sunday gets none.
        for (int i = Calendar.SUNDAY; i < first.get(Calendar.DAY_OF_WEEK); i++) {
            cells.add(new DayStats(0, 0, 0, 0, 0, 0));
        }
        // getActualMaximum gives the real length of the shown month, so a 28-day February gets 28
        // cells.
        for (int day = 1; day <= first.getActualMaximum(Calendar.DAY_OF_MONTH); day++) {
            DayStats cell = new DayStats(day, 0, 0, 0, 0, 0);
            for (DayStats count : counts) {
                // Days without an entry keep all-zero counts; if the reply lists a day twice, the
                // later entry wins.
                if (count.getDay() == day) {
                    cell = count;
                }
            }
            cells.add(cell);
        }
        // The adapter gets the month label, the date sent in the request, the reply's counts and
        // this fragment, which it can call back through openTab.
        calendarGrid.setAdapter(new CalendarAdapter(getActivity(), cells, monthText.getText().toString(),
                selectedDate, counts, this));
    }

    private void loadMonth() {
        // Uses month's own day, not the first, so the date sent is a day inside the shown month.
        selectedDate = new SimpleDateFormat(getString(R.string.date_format_one), Locale.US).format(month.getTime());
        // The header shows the full month name and the year in US English.
        monthText.setText(new SimpleDateFormat("MMMM yyyy", Locale.US).format(month.getTime()));
        if (NetworkUtil.isConnected(getActivity())) {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            // domainId must already be set, which is why onViewCreated calls this last. Offline,
            // the grid keeps whatever month it last showed.
            sendRequest(RequestFactory.getInstance().buildCalendarViewRequest(getActivity(), domainId, selectedDate, codec));
        } else {
            ToastUtil.show(getActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT, 3);
        }
    }

    private void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The request is posted to the same compliance_details path the current list uses; only its
     * body differs.
     */
    private void sendRequest(JSONArray requestData) {
        String callerName = ObsanexHelper.getInstance().getFormUrl(getActivity(), 35);
        String encrypted = codec.encryptWithEeKey(requestData.toString());
        JsonRequest request = new JsonRequest(Request.Method.POST,
                NativeUtility.getClientHost() + getString(R.string.compliance_details),
                createSuccessListener(), createErrorListener()) {

            @Override
            public byte[] getBody() {
                try {
                    return encrypted == null ? null : encrypted.getBytes();
                } catch (Exception uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                            encrypted, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put(getString(R.string.user_agent), getString(R.string.obsanex_android));
                headers.put(getString(R.string.caller_name), callerName);
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(request);
    }

    private void changeMonth(int step) {
        // A step of -1 or 1 also crosses the year boundary, so December plus 1 is January of the
        // next year.
        month.add(Calendar.MONTH, step);
        loadMonth();
    }

    /**
     * Moves the dashboard pager to the tab that lists the tapped count and asks it for the tasks of
     * that view on that date. The stored state 1 keeps the tab from loading its unfiltered list when
     * it becomes visible; its reply sets 0 again.
     */
    public void openTab(String tabLabel, String date) {
        ViewPager viewPager = getParentFragment().getView().findViewById(R.id.viewpager);
        FragmentPagerItemAdapter pagerAdapter = (FragmentPagerItemAdapter) viewPager.getAdapter();
        // The upcoming count opens the tab_comp_3 page and every other count opens tab_comp_2.
        // Titles are compared ignoring case.
        String tabTitle = tabLabel.equalsIgnoreCase(getString(R.string.task_upcoming))
                ? getString(R.string.tab_comp_3) : getString(R.string.tab_comp_2);
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            if (pagerAdapter.getPageTitle(i).toString().equalsIgnoreCase(tabTitle)) {
                Fragment page = pagerAdapter.getPage(i);
                // A page that doesn't exist yet is null and fails this test, so the tab is still
                // shown but gets no filter and the state is left alone.
                if (page instanceof TaskFilterListener) {
                    // Saved before the filter and before setCurrentItem, because the switch makes
                    // the page visible and its refresh reads this state.
                    ObsanexHelper.getInstance().saveMStates(getActivity(), 1);
                    ((TaskFilterListener) page).applyFilter(tabLabel, date);
                }
                // Switched after the filter is set, so the page's own visibility refresh sees
                // state 1 and skips its unfiltered load.
                viewPager.setCurrentItem(i);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Coming back to the calendar shows the counts as they are now.
        if (isVisibleToUser && monthText != null) {
            loadMonth();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_calendar, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        codec = new EncryptionHelper(getActivity());
        calendarGrid = view.findViewById(R.id.calendar_grid);
        monthText = view.findViewById(R.id.calendar_month);
        // The previous and next buttons step back and forward one month.
        view.findViewById(R.id.calendar_prev).setOnClickListener(v -> changeMonth(-1));
        view.findViewById(R.id.calendar_next).setOnClickListener(v -> changeMonth(1));
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        // A non-zero one-time entity id takes priority over the legal entity id.
        domainId = ObsanexHelper.getInstance().getOnetimeEntityId(getActivity()) != 0
                ? ObsanexHelper.getInstance().getOnetimeEntityId(getActivity())
                : ObsanexHelper.getInstance().getLegalEntityId(getActivity());
        // Called last, after the dialog, the views and domainId are ready.
        loadMonth();
    }
}
