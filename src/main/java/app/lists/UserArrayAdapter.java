/*
 * Shows ActiveCompany entries as themed checkboxes and reports selection to a
 * UnitSelectionListener. The list passed in is handed to the base ArrayAdapter and also kept as
 * users, which getView reads directly. The constructor publishes that list once, and each change
 * of a row's checked state updates the entry's selected flag and reports the whole list with the
 * entry id.
 */
package app.lists;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.core.widget.CompoundButtonCompat;

import app.request.ObsanexHelper;

import com.aparajitha.obsanex.R;

import java.util.List;

import entities.ActiveCompany;

import helpers.ListViewHelper;

import listeners.UnitSelectionListener;

public class UserArrayAdapter extends ArrayAdapter<ActiveCompany> {

    private UnitSelectionListener listener;
    /**
     * Same list object given to the base class; positions in getView index into it.
     */
    private List<ActiveCompany> users = null;
    private Context context;
    private int layoutId;
    private ListViewHelper listHelper;

    public UserArrayAdapter(Context context, int layoutResourceId, List<ActiveCompany> theData, ListView listView, UnitSelectionListener theListener) {
        super(context, layoutResourceId, theData);
        users = theData;
        layoutId = layoutResourceId;
        this.context = context;
        listener = theListener;
        listHelper = new ListViewHelper(listView);
        publishUsers();
    }

    private void tintCheckBox(CheckBox checkBox){
        Resources res;
        int appTheme = ObsanexHelper.getInstance().getAppTheme(context);
        int colorValue = R.color.colorPrimaryDarkThemeOne;
        // Theme values 0 to 2 pick the dark primary colours of themes one to three, 3 picks theme
        // four's primary colour, and anything else falls back to theme one.
        switch (appTheme){
            case 0:
                colorValue = R.color.colorPrimaryDarkThemeOne;
                res = context.getResources();
                break;
            case 1:
                colorValue = R.color.colorPrimaryDarkThemeTwo;
                res = context.getResources();
                break;
            case 2:
                colorValue = R.color.colorPrimaryDarkThemeThree;
                res = context.getResources();
                break;
            case 3:
                colorValue = R.color.colorPrimaryThemeFour;
                res = context.getResources();
                break;
            default:
                colorValue = R.color.colorPrimaryDarkThemeOne;
                res = context.getResources();
        }
        CompoundButtonCompat.setButtonTintList(checkBox, ColorStateList.valueOf(res.getColor(colorValue)));
    }

    private void publishUsers(){
        // Sends the caller's list itself, the same object every later toggle reports.
        listener.onCountriesChanged(users);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent){
        UserViewHolder userHolder = null;

        View row = null;
        if (convertView == null)    {
            // The context must be an Activity, and the layout must contain a CheckBox with id
            // userName.
            row = ((Activity)context).getLayoutInflater().inflate(layoutId, parent, false);
            userHolder = new UserViewHolder();
            userHolder.checkBox = (CheckBox) row.findViewById(R.id.userName);
            row.setTag(userHolder);
        } else {
            row = convertView;
            userHolder = (UserViewHolder) row.getTag();
        }

        // Applied to new and recycled rows before the checkbox is rebound.
        listHelper.prepareView(row);
        listHelper.applyPosition(row,position);

        final ActiveCompany user = users.get(position);
        userHolder.checkBox.setText(user.getName());
        userHolder.checkBox.setTextColor(Color.BLACK);
        // Detach the previous row's listener first, so binding a recycled row reports nothing.
        userHolder.checkBox.setOnCheckedChangeListener(null);
        userHolder.checkBox.setChecked(user.isSelected());
        tintCheckBox(userHolder.checkBox);

        // Unlike the click listeners in the other adapters, this fires on every change of checked
        // state, so it is attached only after the bind's setChecked.
        userHolder.checkBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The flag goes on the shared ActiveCompany object, so it is restored the
                        // next time this position is bound.
                        user.setSelected(isChecked ? true : false);
                        // Reports the whole list along with the changed entry's id.
                        listener.onCountryToggled(users, user.getId(), isChecked ? true : false);
                    }
                });

        return row;
    }

    private static class UserViewHolder {
        private CheckBox checkBox;
    }
}
