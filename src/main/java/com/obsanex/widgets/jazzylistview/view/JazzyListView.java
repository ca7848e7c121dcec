package com.obsanex.widgets.jazzylistview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List of the notification, message and compliance screens; keeps the row transition effect
 * the screens set (1 = grow, 8 = helix).
 */
public class JazzyListView extends ListView {

    private int transitionEffect;

    public JazzyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTransitionEffect(int transitionEffect) {
        this.transitionEffect = transitionEffect;
    }
}
