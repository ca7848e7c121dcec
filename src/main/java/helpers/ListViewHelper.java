package helpers;

import android.view.View;
import android.widget.ListView;

/**
 * Slides each row in as it is shown: from below while the list scrolls down, from above while it
 * scrolls up.
 */
public class ListViewHelper {

    private final ListView listView;
    private View rowView;
    private int lastPosition = -1;

    public ListViewHelper(ListView listView) {
        this.listView = listView;
    }

    public void prepareView(View view) {
        rowView = view;
    }

    public void applyPosition(View convertView, int position) {
        if (rowView == null || position == lastPosition) {
            return;
        }
        float offset = listView.getResources().getDisplayMetrics().density * 40;
        rowView.setTranslationY(position > lastPosition ? offset : -offset);
        rowView.animate().translationY(0).setDuration(250).start();
        lastPosition = position;
    }
}
