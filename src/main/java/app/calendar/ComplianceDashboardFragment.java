/*
 * Hosts a three-tab compliance dashboard. The fragment view is bound, a tab strip is inflated into
 * its container, and one pager item is built per title resource. A ViewPager backed by the child
 * fragment manager is then wired to a SmartTabLayout. Tab-strip and toolbar colors come from the
 * app theme value held by the helper singleton. Selecting the first tab writes 0 into the helper's
 * saved state, which UpcomingDetailsFragment reads before it decides to refetch. The host activity
 * must be ClientMainPage, since the activity is cast to it and its static toolbar is read.
 */
package app.calendar;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.approval.ui.ComplianceDetailsFragment;
import app.request.ObsanexHelper;

import com.aparajitha.obsanex.R;
import com.obsanex.activities.ClientMainPage;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import transformer.DepthPageTransformer;

public class ComplianceDashboardFragment extends Fragment {

    private LinearLayout footerLayout;
    private FragmentPagerItemAdapter pagerAdapter;
    private ViewPager viewPager;
    private SmartTabLayout tabLayout;
    private ViewGroup tabContainer;
    /**
     * Filled by createTabs in title order, so page 0 holds CalendarFragment, page 1
     * ComplianceDetailsFragment and page 2 UpcomingDetailsFragment.
     */
    private FragmentPagerItems fragmentList;

    /**
     * Must run after createTabs so the adapter sees a populated item list. The child fragment
     * manager makes the tab fragments belong to this fragment rather than to the activity.
     */
    private void setupViewPager() {
        pagerAdapter = new FragmentPagerItemAdapter(getChildFragmentManager(),fragmentList);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);
        // With three tabs, a limit of 2 keeps every page alive once created. This call runs after
        // the 0 set in bindViews, so 2 is the value in effect.
        viewPager.setOffscreenPageLimit(2);
        try {
            viewPager.setPageTransformer(true, new DepthPageTransformer());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // SmartTabLayout relays the pager's page events here. Only selecting page 0, the calendar
        // tab, writes state 0 to the helper.
        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageSelected(int position) {
                if(position==0){
                    ObsanexHelper.getInstance().saveMStates(getActivity(),0);
                }

            }
        });

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Hides the share and search actions while this dashboard prepares the menu. If an item is
        // missing, findItem returns null, and the resulting NullPointerException is caught and
        // printed.
        try {
            MenuItem shareItem = menu.findItem(R.id.menu_item_share);
            shareItem.setVisible(false);
            MenuItem item = menu.findItem(R.id.action_search);
            item.setVisible(false);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: bindViews creates fragmentList and finds tabLayout, createTabs fills the
        // list, and setupViewPager then builds the adapter from it.
        bindViews(view);
        createTabs();
        setupViewPager();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onPrepareOptionsMenu above to be called at all.
        setHasOptionsMenu(true);
    }

    private void bindViews(View view) {

        tabContainer = (ViewGroup) view.findViewById(R.id.tabCompliance);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        footerLayout = (LinearLayout) view.findViewById(R.id.footer);

        // The cast throws ClassCastException if the host is another activity. The toolbar itself
        // is read from the static ClientMainPage.toolbar field.
        ClientMainPage clientMainPage = (ClientMainPage) getActivity();
        ImageView legaEntity = (ImageView) ClientMainPage.toolbar.findViewById(R.id.lega_entity);
        // The legal-entity icon is only ever made visible here, never hidden, so it keeps its
        // existing visibility when the helper says not to show it.
        if (ObsanexHelper.getInstance().shouldShowLegalEntity(getActivity()))
            legaEntity.setVisibility(View.VISIBLE);
        viewPager.setOffscreenPageLimit(0);

        // The tab strip layout is added to the container before the lookup below, so findViewById
        // on the fragment view also searches the inflated layout.
        tabContainer.addView(LayoutInflater.from(getActivity()).inflate(R.layout.demo_indicator_trick1, tabContainer, false));
        tabLayout = (SmartTabLayout) view.findViewById(R.id.viewpagertab);
        fragmentList = new FragmentPagerItems(getActivity());

        // Runs last in bindViews because it needs both tabContainer and tabLayout to be assigned.
        applyThemeColors();
    }

    private void createTabs() {
        // Each title's text is compared, ignoring case, against the three known titles, and the
        // first match chooses the fragment class. A title that matches none adds no page.
        for(int tabTitleId : getTabTitleIds()){
            if (getString(tabTitleId).equalsIgnoreCase(getString(R.string.tab_comp_1))) {
                fragmentList.add(FragmentPagerItem.of(getString(tabTitleId), CalendarFragment.class));
            } else
            if (getString(tabTitleId).equalsIgnoreCase(getString(R.string.tab_comp_2))) {
                fragmentList.add(FragmentPagerItem.of(getString(tabTitleId), ComplianceDetailsFragment.class));
            } else
            if (getString(tabTitleId).equalsIgnoreCase(getString(R.string.tab_comp_3))) {
                fragmentList.add(FragmentPagerItem.of(getString(tabTitleId), UpcomingDetailsFragment.class));
            }

        }

    }

    public int[] getTabTitleIds() {

        return new int[]{
                R.string.tab_comp_1,
                R.string.tab_comp_2,
                R.string.tab_comp_3,

        };
    }

    /**
     * Colors the tab strip and the toolbar for the selected app theme.
     */
    private void applyThemeColors() {

        Drawable upArrow;
        int toolbarColor;

        // Themes 0 to 2 use their own tab colors with a white toolbar title and up arrow. Theme 3
        // uses the theme-four tab background with a dark toolbar tint. Any other value falls back
        // to theme-one tab colors but keeps the dark tint. For example, theme 1 gives tab_theme2
        // and tab_selected_theme2 with white.
        int theme = ObsanexHelper.getInstance().getAppTheme(getActivity());
        switch (theme) {
            case 0:
                tabContainer.setBackgroundColor(getActivity().getResources().getColor(R.color.tab_theme1));
                tabLayout.setSelectedIndicatorColors(getActivity().getResources().getColor(R.color.tab_selected_theme1));
                toolbarColor = R.color.white;
                break;
            case 1:
                tabContainer.setBackgroundColor(getActivity().getResources().getColor(R.color.tab_theme2));
                tabLayout.setSelectedIndicatorColors(getActivity().getResources().getColor(R.color.tab_selected_theme2));
                toolbarColor = R.color.white;
                break;
            case 2:
                tabContainer.setBackgroundColor(getActivity().getResources().getColor(R.color.tab_theme3));
                tabLayout.setSelectedIndicatorColors(getActivity().getResources().getColor(R.color.tab_selected_theme3));
                toolbarColor = R.color.white;
                break;
            case 3:
                tabContainer.setBackgroundColor(getActivity().getResources().getColor(R.color.colorPrimaryDarkThemeFour));
                tabLayout.setSelectedIndicatorColors(getActivity().getResources().getColor(R.color.colorAccentThemeTwo));
                toolbarColor = R.color.simpliance_bg_dark;
                break;
            default:
                tabContainer.setBackgroundColor(getActivity().getResources().getColor(R.color.tab_theme1));
                tabLayout.setSelectedIndicatorColors(getActivity().getResources().getColor(R.color.tab_selected_theme1));
                toolbarColor = R.color.simpliance_bg_dark;
                break;
        }
        ClientMainPage clientMainPage = (ClientMainPage) getActivity();
        Toolbar toolbar = ClientMainPage.toolbar;
        toolbar.setTitleTextColor(ContextCompat.getColor(getActivity(), toolbarColor));
        // The navigation icon is tinted in place with SRC_ATOP, so the arrow takes the toolbar
        // color while keeping its shape.
        upArrow = toolbar.getNavigationIcon();
        upArrow.setColorFilter(ContextCompat.getColor(getActivity(), toolbarColor), PorterDuff.Mode.SRC_ATOP);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_compliance_dashboard, container, false);
    }


}
