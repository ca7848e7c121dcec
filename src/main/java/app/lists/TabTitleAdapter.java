/*
 * Supplies tab title views from a list of strings, inflating a title layout and recycling views
 * through a holder. Each view is retitled on every call and gets a gray background when its title
 * is exactly "Country", otherwise its original background.
 */
package app.lists;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aparajitha.obsanex.R;

import java.util.List;

public class TabTitleAdapter extends BaseAdapter {
    private List<String> titles;
    private final Context context;
    private TabViewHolder holder;
    /**
     * Scratch field overwritten on each getView call; it holds no state between positions.
     */
    private View cachedView;
    private LayoutInflater inflater = null;

    public TabTitleAdapter(Context context, List<String> titleList) {
        this.context = context;
        this.titles = titleList;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Object getItem(int i) {
        return titles.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        cachedView=view;
        if(cachedView==null) {
            cachedView = inflater.inflate(R.layout.design_tab_title, null);
            holder = new TabViewHolder();
            holder.title = (TextView) cachedView.findViewById(R.id.tab_title);
            holder.icon = (ImageView) cachedView.findViewById(R.id.tab_image);
            holder.starView = (TextView) cachedView.findViewById(R.id.tab_star);
            // Kept at inflation time so a recycled view that was grayed for "Country" can get its
            // first background back.
            holder.defaultBackground = cachedView.getBackground();
            cachedView.setTag(holder);
        }
        holder = (TabViewHolder) cachedView.getTag();
        holder.title.setText(titles.get(i));
        // The comparison is exact and case-sensitive, so "country" keeps the default background.
        if (titles.get(i).equals("Country")){
            cachedView.setBackgroundColor(context.getResources().getColor(R.color.percent_gray));
        } else {
            cachedView.setBackgroundDrawable(holder.defaultBackground);
        }
        return cachedView;
    }

    public class TabViewHolder {
        TextView title;
        ImageView icon;
        TextView starView;
        Drawable defaultBackground;
    }
}
