/*
 * Renders one grid cell per DayStats entry, showing the day number and up to five count badges
 * (due, in progress, overdue, upcoming, recall), each hidden when its count is zero. A day value
 * of 0 is drawn as an empty gray cell with no badges. Tapping a badge calls
 * CalendarFragment.openTab with that badge's label string and a date built by formatDate. Cell
 * views are recycled through CalendarViewHolder, so getView resets every badge before filling it.
 */
package ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aparajitha.obsanex.R;

import app.calendar.CalendarFragment;

import model.DayStats;

import java.util.ArrayList;
import java.util.List;

/*
Calendar adapter to display the task counts by day
 */
@SuppressLint("InflateParams")
public class CalendarAdapter extends BaseAdapter {

    /**
     * Backing list for getCount and getItem; each entry becomes the cell at the same position.
     */
    public List<DayStats> items;

    String selectedMonth;

    /**
     * Must split on '-' into at least three parts, because formatDate reads parts 1 and 2 from it.
     */
    String selectedDate;

    private CalendarFragment listener;

    private Context context;

    private final LayoutInflater inflater;

    List<DayStats> sourceItems = new ArrayList<>();

    public CalendarAdapter(Context context, List<DayStats> items,
                           String selectedMonth, String selectedDate, List<DayStats> sourceItems,
                           CalendarFragment listener) {
        this.sourceItems = sourceItems;
        this.items = items;
        this.selectedMonth = selectedMonth;
        this.selectedDate = selectedDate;
        this.context = context;
        this.listener = listener;
        // The inflater comes from the fragment, not from the passed context, and is reused for
        // every new cell.
        inflater = listener.getLayoutInflater();
    }

    /**
     * Builds the date passed to openTab: a one-character day is left-padded with 0, then joined
     * with the second and third '-' fields of selectedDate. If selectedDate splits into a, b and
     * c, day 7 gives "07-b-c" and day 12 gives "12-b-c".
     */
    private String formatDate(String date) {

        String dayNo;
        String[] selDtarr = selectedDate.split("-");
        if (date.length() == 1) {
            dayNo = "0" + date;
        } else {
            dayNo = "" + date;
        }
        return dayNo + '-'
                + selDtarr[1] + '-'
                + selDtarr[2];
    }

    /**
     * Each of the five click handlers opens a tab labelled with its own string resource for the
     * same formatted day.
     */
    private void onDueDateClick(DayStats dayStats, View v) {
        listener.openTab(context.getString(R.string.task_duedate), formatDate("" + dayStats.getDay()));
    }

    private void onInProgressClick(DayStats dayStats, View v) {
        listener.openTab(context.getString(R.string.task_inprogress), formatDate("" + dayStats.getDay()));
    }

    private void onOverdueClick(DayStats dayStats, View v) {
        listener.openTab(context.getString(R.string.task_overdue), formatDate("" + dayStats.getDay()));
    }

    private void onUpcomingClick(DayStats dayStats, View v) {
        listener.openTab(context.getString(R.string.task_upcoming), formatDate("" + dayStats.getDay()));
    }

    private void onRecallClick(DayStats dayStats, View v) {
        listener.openTab(context.getString(R.string.task_recall), formatDate("" + dayStats.getDay()));
    }

    @Override
    public DayStats getItem(int position) {
        return items.get(position);
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Reuses convertView when given, otherwise inflates a cell and tags it with a new holder, so
     * the cast below always finds a CalendarViewHolder.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (convertView == null) {
            view = inflater.inflate(R.layout.adapter_calendar_item, parent, false);
            view.setTag(new CalendarViewHolder(view));
        }
        CalendarViewHolder holder = (CalendarViewHolder) view.getTag();

        final DayStats item = getItem(position);

        // A recycled cell may still show badges from another day, so all five are hidden before
        // the counts decide which reappear.
        holder.event1View.setVisibility(View.GONE);
        holder.event2View.setVisibility(View.GONE);
        holder.event3View.setVisibility(View.GONE);
        holder.event4View.setVisibility(View.GONE);
        holder.event5View.setVisibility(View.GONE);

        // Non-zero days get a white background, the day number and one badge per non-zero count;
        // due 2 and overdue 0 show badge 1 with "2" and keep badge 3 hidden.
        if (item.getDay() != 0) {
            holder.containerLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
            int dueTaskCount = item.getDueCount();
            int inProgressTaskCount = item.getInProgressCount();
            int overdueTaskCount = item.getOverdueCount();
            int upcomingTaskCount = item.getUpcomingCount();
            int recallTaskCount = item.getRecallCount();

            holder.dateView.setTextColor(Color.BLACK);
            // The date label is made non-clickable and non-focusable; only the badges get click
            // listeners.
            holder.dateView.setClickable(false);
            holder.dateView.setFocusable(false);
            holder.dateView.setText("" + item.getDay());

            if (inProgressTaskCount != 0) {
                holder.event2View.setVisibility(View.VISIBLE);
                holder.event2View.setText("" + inProgressTaskCount);
            }

            if (overdueTaskCount != 0) {
                holder.event3View.setVisibility(View.VISIBLE);
                holder.event3View.setText("" + overdueTaskCount);
            }

            if (upcomingTaskCount != 0) {
                holder.event4View.setVisibility(View.VISIBLE);
                holder.event4View.setText("" + upcomingTaskCount);
            }

            if (dueTaskCount != 0) {
                holder.event1View.setVisibility(View.VISIBLE);
                holder.event1View.setText("" + dueTaskCount);
            }

            if (recallTaskCount != 0) {
                holder.event5View.setVisibility(View.VISIBLE);
                holder.event5View.setText("" + recallTaskCount);
            }

            // Listeners capture this cell's item, so they are rebound on every call to follow
            // recycling; badge 1 is due, 2 in progress, 3 overdue, 4 upcoming, 5 recall.
            holder.event1View.setOnClickListener(v -> onDueDateClick(item, v));
            holder.event2View.setOnClickListener(v -> onInProgressClick(item, v));
            holder.event3View.setOnClickListener(v -> onOverdueClick(item, v));
            holder.event4View.setOnClickListener(v -> onUpcomingClick(item, v));
            holder.event5View.setOnClickListener(v -> onRecallClick(item, v));

        } else {
            // Day 0 cells get a gray background and blank text.
            holder.containerLayout.setBackgroundColor(context.getResources().getColor(R.color.light_gray));
            holder.dateView.setText("");
            holder.event1View.setVisibility(View.GONE);
            holder.event2View.setVisibility(View.GONE);
            holder.event3View.setVisibility(View.GONE);
            holder.event4View.setVisibility(View.GONE);
            holder.event5View.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Holds the cell's views, looked up once per inflated cell, so getView skips repeated
     * findViewById calls.
     */
    static class CalendarViewHolder {
        public TextView dateView;
        public TextView event1View;
        public TextView event2View;
        public TextView event3View;
        public TextView event4View;
        public TextView event5View;
        public RelativeLayout containerLayout;

        CalendarViewHolder(View view) {

            dateView = view.findViewById(R.id.adapterCalender_date);
            event1View = view.findViewById(R.id.adapterCalender_tvEvent1);
            event2View = view.findViewById(R.id.adapterCalender_tvEvent2);
            event3View = view.findViewById(R.id.adapterCalender_tvEvent3);
            event4View = view.findViewById(R.id.adapterCalender_tvEvent4);
            event5View = view.findViewById(R.id.adapterCalender_tvEvent5);
            containerLayout = view.findViewById(R.id.adapterCalender_llContainer);
        }
    }

}
