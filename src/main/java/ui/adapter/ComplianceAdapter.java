/*
 * Binds a list of ComplianceItem objects to rows showing a numbered task name, dates, domain, act
 * rule and a color bar chosen by task type. filter narrows the shown list by task name against a
 * snapshot taken at construction. Row widgets open dialogs with item details or full text, show
 * the task type in a toast, or hand a built file URL to TaskFilterListener.applyStatus. Because
 * getItemViewType returns the position and getViewTypeCount returns the row count, ListView only
 * recycles a row into the position it was built for.
 */
package ui.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.aparajitha.obsanex.R;
import com.obsanex.services.NativeUtility;

import compliance.ComplianceItem;

import app.request.ObsanexHelper;

import app.calendar.TaskFilterListener;

import toast.ToastUtil;

import helpers.ListViewHelper;

import java.util.ArrayList;
import java.util.List;

public class ComplianceAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    Context context;
    /**
     * The caller's list is kept, not copied, and filter clears and refills it in place, so the
     * caller's list changes with every filter call.
     */
    private List<ComplianceItem> items;

    TaskFilterListener fileOpener;
    private ListViewHelper listHelper;
    /**
     * Holder of the row most recently bound by getView; it is reassigned on every call.
     */
    private ComplianceViewHolder holder;
    private View currentView;
    /**
     * Snapshot taken at construction; filter always rebuilds items from it, so entries added to
     * the caller's list later are dropped by the next filter call.
     */
    List<ComplianceItem> allItems;

    public ComplianceAdapter(ListView listView, Context context, List<ComplianceItem> items, TaskFilterListener fileOpener) {
        this.context = context;
        this.items = items;
        allItems = new ArrayList<>();
        allItems.addAll(items);
        inflater = LayoutInflater.from(context);
        listHelper = new ListViewHelper(listView);
        this.fileOpener = fileOpener;
    }

    /**
     * Turns a relative file path into a full URL: the text after the last '/' is percent-encoded
     * with Uri.encode, the text before it is kept as is, and both are appended to the client host
     * with every "/api" removed. Host "<host>/api" and path "/docs/a b.pdf" give
     * "<host>/docs/a%20b.pdf". If the caught exception occurs, the empty string is returned.
     */
    private String buildFileUrl(String actualUrl) {
        String modifiedUrl = "";
        try {
            String contentURL = actualUrl;
            String filename = actualUrl.substring(actualUrl.lastIndexOf("/") + 1);

            contentURL = actualUrl.substring(0, actualUrl.lastIndexOf("/"));
            String path = contentURL;
            filename = Uri.encode(filename);
            String basePath = NativeUtility.getClientHost();
            basePath = basePath.replace("/api", "");
            modifiedUrl = basePath + path + "/" + filename;
        } catch (ArrayIndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }
        return modifiedUrl;
    }

    /**
     * Rebuilds items from allItems: an empty query restores all of them, otherwise only items
     * whose task name contains the query, ignoring case, so "tax" keeps "Income Tax Return". The
     * query must not be null, since isEmpty is called on it.
     */
    public void filter(String query) {
        items.clear();
        if (query.isEmpty()) {
            items.addAll(allItems);
        } else {
            for (ComplianceItem obj : allItems) {
                if (obj.getTaskName().toLowerCase().contains(query.toLowerCase())) {
                    items.add(obj);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when filtering moves it.
        return position;
    }

    // Every position has its own view type, so rows are only reused for the same position.
    @Override
    public int getItemViewType(int position) {

        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated with the activity's inflater and its widgets stored in a holder
        // tag only when convertView is null; otherwise the holder comes from the reused row's tag.
        // The context must be an Activity for that cast.
        currentView = convertView;
        if (convertView == null) {
            holder = new ComplianceViewHolder();
            currentView = ((Activity) context).getLayoutInflater().inflate(R.layout.upoming_compliance_details_row, parent, false);

            holder.taskName = currentView.findViewById(R.id.taskName);
            holder.startDate = currentView.findViewById(R.id.startDate);
            holder.dueDate = currentView.findViewById(R.id.dueDate);
            holder.assignedOn = currentView.findViewById(R.id.assignedOn);
            holder.domainName = currentView.findViewById(R.id.domainName);
            holder.infoButton = currentView.findViewById(R.id.img_info);
            holder.downloadButton = currentView.findViewById(R.id.img_download);
            holder.colorBar = currentView.findViewById(R.id.color_task_type);
            holder.actRuleText = currentView.findViewById(R.id.text_act_rule_upcoming);
            holder.tempUrl = currentView.findViewById(R.id.tv_temp_url);
            currentView.setTag(holder);
        } else {
            holder = (ComplianceViewHolder) convertView.getTag();
        }

        listHelper.prepareView(currentView);
        listHelper.applyPosition(convertView, position);

        holder.actRuleText.setText("" + items.get(position).getActRule());
        // Rows are numbered from 1 by position in the current list, so numbers shift after
        // filtering; the third row shows "3. " before its name.
        holder.taskName.setText((position + 1) + ". " + items.get(position).getTaskName());
        holder.dueDate.setText("Due Date: " + items.get(position).getDueDate());
        holder.startDate.setText("Start Date: " + items.get(position).getStartDate());
        holder.assignedOn.setText("Assigned On: " + items.get(position).getAssignedOn());
        holder.domainName.setText("Domain Name: " + items.get(position).getDomainName());
        holder.tempUrl.setText(items.get(position).getTempUrl());

        // The button is shown only when the item has a temp URL. A row can be reused for a
        // different item at the same position after filtering, so it is hidden otherwise.
        if (holder.tempUrl.getText().toString().length() > 0) {
            holder.downloadButton.setVisibility(View.VISIBLE);
        } else {
            holder.downloadButton.setVisibility(View.GONE);
        }

        // The task type is matched, ignoring case, against six known types; any other value leaves
        // the bar's background as it was. It must not be null, since equalsIgnoreCase is called on
        // it.
        String taskType = items.get(position).getTaskType();

        if (taskType.equalsIgnoreCase("Periodical")) {
            holder.colorBar.setBackgroundColor(ObsanexHelper.getInstance().
                    getCompatColor(context, R.color.color_task_periodical));
        } else if (taskType.equalsIgnoreCase("Flexi Review")) {
            holder.colorBar.setBackgroundColor(ObsanexHelper.getInstance().
                    getCompatColor(context, R.color.color_task_flexi));
        } else if (taskType.equalsIgnoreCase("Review")) {
            holder.colorBar.setBackgroundColor(ObsanexHelper.getInstance().
                    getCompatColor(context, R.color.color_task_review));
        } else if (taskType.equalsIgnoreCase("On Occurrence")) {
            holder.colorBar.setBackgroundColor(ObsanexHelper.getInstance().
                    getCompatColor(context, R.color.color_task_onoccurrence));
        } else if (taskType.equalsIgnoreCase("One Time")) {
            holder.colorBar.setBackgroundColor(ObsanexHelper.getInstance().
                    getCompatColor(context, R.color.color_task_onetime));
        } else if (taskType.equalsIgnoreCase("Event")) {
            holder.colorBar.setBackgroundColor(ObsanexHelper.getInstance().
                    getCompatColor(context, R.color.color_task_event));
        }
        // Listeners are rebound on every call and read items at the captured position when tapped,
        // so they see the list as it is at tap time.
        holder.colorBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtil.show(context, items.get(position).getTaskType(), Toast.LENGTH_SHORT, 4);
            }
        });
        // Builds a fresh detail view per tap, fills seven fields from the item and forces the
        // address row visible; the dialog can only be closed with its Close button.
        holder.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LayoutInflater inflater = LayoutInflater.from(context);
                View messageView = inflater.inflate(R.layout.layout_compliance_info, null);
                TextView unitTextView = messageView.findViewById(R.id.unitValue);
                TextView addTextView = messageView.findViewById(R.id.addressValue);
                TextView actRuleTextView = messageView.findViewById(R.id.actRulesValue);
                TextView descriptionTextView = messageView.findViewById(R.id.descriptionValue);
                TextView penalTextView = messageView.findViewById(R.id.penalValue);
                TextView divisionTextView = messageView.findViewById(R.id.divisionValue);
                TextView categoryTextView = messageView.findViewById(R.id.categoryValue);
                TableRow addressRow = messageView.findViewById(R.id.row_address);
                addressRow.setVisibility(View.VISIBLE);
                addTextView.setVisibility(View.VISIBLE);

                unitTextView.setText("" + items.get(position).getUnit());
                addTextView.setText("" + items.get(position).getAddress());
                actRuleTextView.setText("" + items.get(position).getActRule());
                descriptionTextView.setText("" + items.get(position).getDescription());
                divisionTextView.setText("" + items.get(position).getDivision());
                categoryTextView.setText("" + items.get(position).getCategory());
                penalTextView.setText("" + items.get(position).getPenalty());

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setView(messageView).setCancelable(false).setNegativeButton("Close", null).show();
            }
        });

        // The temp URL is checked again at tap time; a non-empty one goes through buildFileUrl to
        // applyStatus, an empty one shows a file-not-found toast.
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (items.get(position).getTempUrl().length() > 0) {
                    fileOpener.applyStatus(buildFileUrl(items.get(position).getTempUrl()));
                } else {
                    ToastUtil.show(context, context.getString(R.string.file_not_found), Toast.LENGTH_LONG, 2);
                }
            }
        });

        // Shows the full act rule in a dialog only when isNotEqual reports that the text held by
        // the view's layout differs from it; otherwise the tap does nothing.
        holder.actRuleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Create Dialog
                //Check for visible Text
                if (ObsanexHelper.isNotEqual(
                        ((TextView) v).getLayout().getText().toString(),
                        items.get(position).getActRule())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(items.get(position).getActRule()).setCancelable(false).setNegativeButton("Close", null).show();
                }
            }
        });

        // Compares the layout's text with the view's full text, which includes the "n. " prefix,
        // and shows the task name alone in a dialog when they differ; any exception is printed and
        // the tap is ignored.
        holder.taskName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    TextView txtView = (TextView) v;
                    Log.d("TxtView", txtView.getText().toString());
                    Log.d("VHText", "position" + position + ": " + holder.taskName.getText().toString());
                    if (ObsanexHelper.isNotEqual(txtView.getLayout().getText().toString(), txtView.getText().toString())) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(items.get(position).getTaskName()).setCancelable(false).setNegativeButton("Close", null).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return currentView;
    }

    /**
     * ListView needs at least one view type even for an empty list, hence Math.max; three items
     * give 3, one type per position from getItemViewType.
     */
    @Override
    public int getViewTypeCount() {
        return Math.max(1, getCount());
    }

    /**
     * Caches a row's widgets; they are looked up once when the row is inflated and reused while
     * the row is recycled.
     */
    private class ComplianceViewHolder {
        private TextView taskName, dueDate, startDate, domainName, assignedOn, actRuleText, tempUrl;
        private ImageView infoButton;
        private ImageView downloadButton;
        private View colorBar;
    }
}
