/*
 * Shows notification messages with their dates in a list, inflating a new row for every position
 * and giving even positions a rounded background.
 */
package ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aparajitha.obsanex.R;

import models.NotificationItem;

import java.util.List;

public class MessageAdapter extends BaseAdapter {

    List<NotificationItem> items;
    Context context;

    public MessageAdapter(Context context, List<NotificationItem> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        view = inflater.inflate(R.layout.layout_messages, viewGroup, false);

        NotificationItem item = this.items.get(i);

        TextView tV = view.findViewById(R.id.message_text);
        // Adding an empty string turns the message into text, so a null message would show as
        // "null".
        tV.setText(item.getMessage() + "");

        TextView msgDate = view.findViewById(R.id.message_date);
        msgDate.setText(item.getDate());

        // Rows 0, 2, 4 and so on get the rounded drawable; odd rows keep the layout's own
        // background.
        if (i % 2 == 0) {
            view.setBackground(this.context.getResources().getDrawable(R.drawable.rounded_list_message_layout));
        }

        return view;
    }
}
