/*
 * Builds a tabbed dashboard of chart fragments inside a view pager. onViewCreated runs three steps
 * in a fixed order: initViews finds the views, locks swiping, adds the tab indicator layout,
 * applies theme colours and creates an empty tabItems; addTabItems fills that list from getTabIds;
 * setupPager then binds the adapter, tab strip and page transformer. The tab set depends on a user
 * category read from the last entry of a JSON array that ObsanexHelper stores. The public static
 * sFlag is shared by all instances, and this class only ever sets it to false, on resume and on
 * every page scroll.
 */
package app.approval.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.aparajitha.obsanex.R;
import com.obsanex.utils.LockableViewPager;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import app.chart.ChartTrendFragment;
import app.chart.ComplianceChartFragment;
import app.chart.CriticalityChartFragment;
import app.chart.EscalationChartFragment;
import app.chart.OverdueChartFragment;
import app.chart.RiskChartFragment;
import app.chart.TaskDistributionChartFragment;

import app.request.ObsanexHelper;

import toast.ToastUtil;

import transformer.DepthPageTransformer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardFragment extends Fragment {
    /**
     * Static, so any code in the app can read it, and every instance writes to the same value.
     */
    public static Boolean sFlag = false;
    private FragmentPagerItems tabItems;
    private FragmentPagerItemAdapter pagerAdapter;
    private LockableViewPager viewPager;
    private SmartTabLayout tabLayout;
    private ViewGroup tabContainer;
    private LinearLayout footer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment receives no onPrepareOptionsMenu callbacks, and the share
        // and search items below would stay visible.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_dashboard, container, false);
    }

    private void initViews(View v) {
        tabContainer = (ViewGroup) v.findViewById(R.id.tab);
        viewPager = (LockableViewPager) v.findViewById(R.id.viewpager);
        footer = (LinearLayout) v.findViewById(R.id.footer);
        viewPager.setSwipeLocked(true);
        // The indicator layout is added to tabContainer, which sits inside v, so the lookup that
        // follows can also find a tab strip that this added layout supplies.
        tabContainer.addView(LayoutInflater.from(getActivity()).inflate(R.layout.demo_indicator_trick1, tabContainer, false));
        tabLayout = (SmartTabLayout) v.findViewById(R.id.viewpagertab);
        tabItems = new FragmentPagerItems(getActivity());

        // applyTheme uses tabContainer and tabLayout, so it must run after both lookups above.
        applyTheme();

        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Runs on each scroll callback, so the keyboard is hidden and sFlag is cleared
                // many times during a single page change.
                ObsanexHelper.hideKeyboard(getActivity());
                sFlag = false;
            }


            @Override
            public void onPageSelected(int i) {


            }


            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * Maps the stored theme index to a tab background and an indicator colour. For example, index
     * 3 gives colorPrimaryDarkThemeFour with colorAccentThemeTwo, and any index outside 0 to 3
     * falls back to the colours of index 0.
     */
    private void applyTheme() {
        switch (ObsanexHelper.getInstance().getAppTheme(getActivity())) {
            case 0:
                tabContainer.setBackgroundColor(getActivity().getResources().getColor(R.color.tab_theme1));
                tabLayout.setSelectedIndicatorColors(getActivity().getResources().getColor(R.color.tab_selected_theme1));
                break;
            case 1:
                tabContainer.setBackgroundColor(getActivity().getResources().getColor(R.color.tab_theme2));
                tabLayout.setSelectedIndicatorColors(getActivity().getResources().getColor(R.color.tab_selected_theme2));
                break;
            case 2:
                tabContainer.setBackgroundColor(getActivity().getResources().getColor(R.color.tab_theme3));
                tabLayout.setSelectedIndicatorColors(getActivity().getResources().getColor(R.color.tab_selected_theme3));
                break;
            case 3:
                tabContainer.setBackgroundColor(getActivity().getResources().getColor(R.color.colorPrimaryDarkThemeFour));
                tabLayout.setSelectedIndicatorColors(getActivity().getResources().getColor(R.color.colorAccentThemeTwo));
                break;
            default:
                tabContainer.setBackgroundColor(getActivity().getResources().getColor(R.color.tab_theme1));
                tabLayout.setSelectedIndicatorColors(getActivity().getResources().getColor(R.color.tab_selected_theme1));
                break;
        }
    }

    private void setupPager() {

        // The child fragment manager ties the chart fragments to this fragment's lifecycle rather
        // than the activity's. tabItems must already be filled, since its size also sets the
        // offscreen limit.
        pagerAdapter = new FragmentPagerItemAdapter(getChildFragmentManager(), tabItems);
        viewPager.setAdapter(pagerAdapter);
        // Every tab keeps its view, so a tab shown again still draws its chart into it.
        viewPager.setOffscreenPageLimit(tabItems.size());
        tabLayout.setViewPager(viewPager);
        // A failure while setting the transformer is only printed. The adapter and tab strip are
        // already bound at that point, so the pager still works.
        try {
            viewPager.setPageTransformer(true, new DepthPageTransformer());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        sFlag = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        try {
            // Menu.findItem returns null when the menu has no such item, so a menu without share
            // or search ends in the catch below.
            menu.findItem(R.id.menu_item_share).setVisible(false);
            menu.findItem(R.id.action_search).setVisible(false);
        } catch (NullPointerException e) {
            e.printStackTrace();
            // A missing menu item is treated as the dashboard being unavailable: the user sees a
            // toast, is logged out and the host activity finishes.
            ToastUtil.show(getActivity(), getResources().getString(R.string.dashboard_not_available), Toast.LENGTH_LONG, 3);
            ObsanexHelper.logout(getActivity());
            getActivity().finish();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order matters: addTabItems needs the tabItems created in initViews, and setupPager
        // needs the filled list.
        initViews(view);
        addTabItems();
        setupPager();
    }

    public int[] getTabIds() {
        // Parses the stored category JSON and picks the tab string ids. For example, a last entry
        // with mob_user_category 1006 gives tab_1 and tab_3. Any other category gives seven ids,
        // in the order tab_1, tab_2, tab_4, tab_5, tab_7, tab_6, tab_3.
        String categoryJson = ObsanexHelper.getInstance().getCategoryId(getActivity());
        int[] tabIds = {};
        try {
            JSONArray obj = new JSONArray(categoryJson);
            // Only the last element of the array decides the role.
            JSONObject role = obj.getJSONObject(obj.length() - 1);
            int userType = role.getInt("mob_user_category");
            int length = 7;
            // Categories 1005 and 1006 only get two tabs
            if (userType == 1005 || userType == 1006) {
                length = 2;
            }
            tabIds = new int[length];
            if (length == 7) {
                tabIds[0] = R.string.tab_1;
                tabIds[1] = R.string.tab_2;
                tabIds[2] = R.string.tab_4;
                tabIds[3] = R.string.tab_5;
                tabIds[4] = R.string.tab_7;
                tabIds[5] = R.string.tab_6;
                tabIds[6] = R.string.tab_3;
            } else if (length == 2) {
                tabIds[0] = R.string.tab_1;
                tabIds[1] = R.string.tab_3;
            } else {
                tabIds[0] = R.string.tab_1;
                tabIds[1] = R.string.tab_2;
                tabIds[2] = R.string.tab_4;
                tabIds[3] = R.string.tab_5;
                tabIds[4] = R.string.tab_6;
                tabIds[5] = R.string.tab_3;
            }
        } catch (JSONException e) {
            // On a JSONException, such as an empty array or a missing key, the empty array is
            // returned, so the dashboard shows no tabs.
            e.printStackTrace();
        }
        return tabIds;
    }

    private void addTabItems() {
        try {
            // Maps each id to a chart class by comparing the resolved strings case-insensitively,
            // not the ids themselves. Tabs keep the order from getTabIds, so the seven-tab case
            // gives Compliance, Escalation, Trend, Risk, Criticality, TaskDistribution and then
            // Overdue. If two tab strings had the same text, both would take the first matching
            // branch.
            for (int temp_tab : getTabIds()) {
                if (getString(temp_tab).equalsIgnoreCase(getString(R.string.tab_1))) {
                    tabItems.add(FragmentPagerItem.of(getString(temp_tab), ComplianceChartFragment.class));
                } else if (getString(temp_tab).equalsIgnoreCase(getString(R.string.tab_2))) {
                    tabItems.add(FragmentPagerItem.of(getString(temp_tab), EscalationChartFragment.class));
                } else if (getString(temp_tab).equalsIgnoreCase(getString(R.string.tab_4))) {
                    tabItems.add(FragmentPagerItem.of(getString(temp_tab), ChartTrendFragment.class));
                } else if (getString(temp_tab).equalsIgnoreCase(getString(R.string.tab_5))) {
                    tabItems.add(FragmentPagerItem.of(getString(temp_tab), RiskChartFragment.class));
                } else if (getString(temp_tab).equalsIgnoreCase(getString(R.string.tab_6))) {
                    tabItems.add(FragmentPagerItem.of(getString(temp_tab), TaskDistributionChartFragment.class));
                } else if (getString(temp_tab).equalsIgnoreCase(getString(R.string.tab_3))) {
                    tabItems.add(FragmentPagerItem.of(getString(temp_tab), OverdueChartFragment.class));
                } else if (getString(temp_tab).equalsIgnoreCase(getString(R.string.tab_7))) {
                    tabItems.add(FragmentPagerItem.of(getString(temp_tab), CriticalityChartFragment.class));
                }
            }

        } catch (Exception e) {
            // An exception stops the loop, but the items added before it stay in the list and are
            // still shown by setupPager.
            e.printStackTrace();
        }
    }
}
