/*
 * Lets the user pick one of four app themes with radio buttons and applies the choice at once.
 * initViews takes the toolbar, navigation view, header views and app bar from the hosting main
 * page, then checks the button for the stored theme. Each button's click unchecks the other three
 * and restyles those shared views through ObsanexHelper. It then saves the theme index, 0 to 3,
 * tints the navigation icon and recreates the activity. saveTheme also keeps a stored JSON list
 * with one theme choice per user, next to the current theme.
 */
package app.approval.ui;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.aparajitha.obsanex.R;
import com.obsanex.activities.ClientMainPage;
import com.obsanex.widgets.RoundedLetterView;
import com.google.android.material.navigation.NavigationView;

import app.request.ObsanexHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemeFragment extends Fragment {
    RadioButton themeOneButton;
    RadioButton themeTwoButton;
    RadioButton themeThreeButton;
    RadioButton themeFourButton;
    NavigationView navigationView;
    LinearLayout headerBackground;
    Toolbar toolbar;
    private LinearLayout footer;
    private RoundedLetterView roundedLetterView;
    private LinearLayout contentLayout;

    /**
     * Hides the share item. If the menu has no such item, findItem returns null and the resulting
     * null pointer is caught.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem actionMenuItem = menu.findItem(R.id.menu_item_share);
        try {
            actionMenuItem.setVisible(false);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_theme, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        setupThemeListeners();
    }

    /**
     * All four listeners take the same steps in the same order; only the theme method and index
     * differ. Theme four tints the navigation icon with a dark color where the others use white.
     * recreate comes last because it tears down this fragment's views.
     */
    private void setupThemeListeners() {
        themeOneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The other three buttons are cleared here in code so that only the clicked one
                // stays checked.
                themeTwoButton.setChecked(false);
                themeThreeButton.setChecked(false);
                themeFourButton.setChecked(false);
                ObsanexHelper.getInstance().applyThemeOne(getActivity(), toolbar, navigationView, headerBackground, roundedLetterView, contentLayout);
                saveTheme(0);
                toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(getActivity(),R.color.white), PorterDuff.Mode.SRC_ATOP);
                getActivity().recreate();
            }
        });
        themeTwoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                themeOneButton.setChecked(false);
                themeThreeButton.setChecked(false);
                themeFourButton.setChecked(false);
                ObsanexHelper.getInstance().applyThemeTwo(getActivity(), toolbar, navigationView, headerBackground, roundedLetterView, contentLayout);
                saveTheme(1);
                toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(getActivity(),R.color.white), PorterDuff.Mode.SRC_ATOP);
                getActivity().recreate();
            }
        });
        themeThreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                themeTwoButton.setChecked(false);
                themeOneButton.setChecked(false);
                themeFourButton.setChecked(false);
                ObsanexHelper.getInstance().applyThemeThree(getActivity(), toolbar , navigationView, headerBackground, roundedLetterView, contentLayout);
                saveTheme(2);
                toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(getActivity(),R.color.white), PorterDuff.Mode.SRC_ATOP);
                getActivity().recreate();
            }
        });
        themeFourButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                themeTwoButton.setChecked(false);
                themeOneButton.setChecked(false);
                themeThreeButton.setChecked(false);
                ObsanexHelper.getInstance().applyThemeFour(getActivity(), toolbar, navigationView, headerBackground, roundedLetterView, contentLayout);
                saveTheme(3);
                toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(getActivity(),R.color.simpliance_bg_dark), PorterDuff.Mode.SRC_ATOP);
                getActivity().recreate();
            }
        });
    }

    /**
     * Checks the button that matches the stored index; any value outside 0 to 3 checks theme four.
     */
    private void checkCurrentTheme() {
        switch (ObsanexHelper.getInstance().getAppTheme(getActivity())) {
            case 0:
                themeOneButton.setChecked(true);
                break;
            case 1:
                themeTwoButton.setChecked(true);
                break;
            case 2:
                themeThreeButton.setChecked(true);
                break;
            case 3:
                themeFourButton.setChecked(true);
                break;
            default:
                themeFourButton.setChecked(true);
                break;
        }
    }

    /**
     * Reads the static toolbar and navigationView of ClientMainPage and the appBar of the hosting
     * instance. The casts throw if the fragment is hosted by any other activity.
     */
    private void initViews(View view) {
        ClientMainPage activity = (ClientMainPage) getActivity();
        toolbar = ClientMainPage.toolbar;
        ImageView legalEntityImage = toolbar.findViewById(R.id.lega_entity);
        if (ObsanexHelper.getInstance().shouldShowLegalEntity(getActivity())) legalEntityImage.setVisibility(View.VISIBLE);
        ClientMainPage clientMainPage = (ClientMainPage) getActivity();
        navigationView = ClientMainPage.navigationView;
        contentLayout = ((ClientMainPage) getActivity()).appBar;
        // The first header view holds the background and letter view that the theme methods
        // restyle.
        View headerView = navigationView.getHeaderView(0);
        headerBackground = headerView.findViewById(R.id.header_background);
        roundedLetterView = headerView.findViewById(R.id.round_letter);
        themeOneButton = view.findViewById(R.id.themeOne);
        themeTwoButton = view.findViewById(R.id.themeTwo);
        themeThreeButton = view.findViewById(R.id.themeThree);
        themeFourButton = view.findViewById(R.id.themeFour);
        footer = view.findViewById(R.id.footer);
        // Runs after all four buttons are found, so the stored theme can be shown checked.
        checkCurrentTheme();
    }

    /**
     * Saves the current theme first, then updates the stored list, where each entry is an object
     * with user_id, client_id and theme. An empty stored string means no list yet, so it starts
     * empty.
     */
    private void saveTheme(int theme) {
        ObsanexHelper.getInstance().saveAppTheme(getActivity(), theme);
        try {
            JSONArray existThemeArray = new JSONArray();
            String savedThemes = ObsanexHelper.getThemeArray(getActivity());
            if (!savedThemes.equalsIgnoreCase("")) {
                existThemeArray = new JSONArray(savedThemes);
            }
            if (existThemeArray.length() > 0) {
                boolean isUpdate = false;
                // Every entry whose user_id equals the current user's is replaced with a fresh one
                // carrying the current client id. For example, stored [{user_id 5, theme 0}]
                // becomes theme 2 when user 5 picks theme three.
                for (int i=0; i < existThemeArray.length(); i++) {
                    if (ObsanexHelper.getInstance().getUserId(getActivity()) == existThemeArray.getJSONObject(i).getInt("user_id")) {
                        JSONObject updateTheme = new JSONObject();
                        updateTheme.put("user_id", ObsanexHelper.getInstance().getUserId(getActivity()));
                        updateTheme.put("client_id", ObsanexHelper.getInstance().getClientId(getActivity()));
                        updateTheme.put("theme", theme);
                        existThemeArray.put(i, updateTheme);
                        isUpdate = true;
                    }
                }
                // No entry matched, so one is appended; user 7 picking a theme after the example
                // above leaves two entries.
                if (!isUpdate) {
                    JSONObject addNewTheme = new JSONObject();
                    addNewTheme.put("user_id", ObsanexHelper.getInstance().getUserId(getActivity()));
                    addNewTheme.put("client_id", ObsanexHelper.getInstance().getClientId(getActivity()));
                    addNewTheme.put("theme", theme);
                    existThemeArray.put(addNewTheme);
                }
            } else {
                JSONObject addNewTheme = new JSONObject();
                addNewTheme.put("user_id", ObsanexHelper.getInstance().getUserId(getActivity()));
                addNewTheme.put("client_id", ObsanexHelper.getInstance().getClientId(getActivity()));
                addNewTheme.put("theme", theme);
                existThemeArray.put(addNewTheme);
            }
            // The whole list is written back as one string. A JSONException skips this write,
            // leaving the stored list unchanged even though the current theme was already saved.
            ObsanexHelper.saveThemeArray(getActivity(), existThemeArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Tints the share icon with the current theme's color when the menu has one, although
        // onPrepareOptionsMenu later hides that item.
        inflater.inflate(R.menu.ic_refresh, menu);
        MenuItem actionMenuItem = menu.findItem(R.id.menu_item_share);
        if (actionMenuItem != null){
            ObsanexHelper.tintMenuIcon(actionMenuItem, ObsanexHelper.getThemeColor(getActivity(), ObsanexHelper.getInstance().getAppTheme(getActivity())));
        }
        super.onCreateOptionsMenu(menu, inflater);
    }
}
