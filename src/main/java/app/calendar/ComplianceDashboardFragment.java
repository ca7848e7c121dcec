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

import pager.TabPagerAdapter;

import com.aparajitha.obsanex.R;
import com.obsanex.activities.ClientMainPage;
import com.obsanex.widgets.smarttab.tabtext.ObsanexTabLayout;

import tabs.TabItem;
import tabs.TabItemList;

import transformer.DepthPageTransformer;

/**
 * Hosts the compliance tabs in a ViewPager. One tab is created per title id, in the order given by
 * getTabTitleIds.
 */
public class ComplianceDashboardFragment extends Fragment {

    private LinearLayout footerLayout;
    private TabPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private ObsanexTabLayout tabLayout;
    private ViewGroup tabContainer;
    private TabItemList fragmentList;

    private void setupViewPager() {
        pagerAdapter = new TabPagerAdapter(w(),fragmentList);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);
        // This runs after bindViews, so it replaces the limit of 0 set there. With three tabs, a
        // limit of 2 keeps every page alive.
        viewPager.setOffscreenPageLimit(2);
        // If the transformer cannot be applied, the failure is only logged and the pager works
        // without the animation.
        try {
            viewPager.setPageTransformer(true, new DepthPageTransformer());
        } catch (Exception e) {
            e.printStackTrace();
        }

        tabLayout.setOnPageChangeListener(new ViewPager.j_2() {
            @Override
            public void a(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void b(int position) {
            }

            @Override
            public void c(int position) {
                // Only the first tab stores 0. UpcomingDetailsFragment.refreshIfNeeded sends a
                // request only while this stored value is 0.
                if(position==0){
                    ObsanexHelper.getInstance().saveMStates(o(),0);
                }

            }
        });

    }

    @Override
    public void N0(Menu menu) {
        super.N0(menu);
        // Either item may be missing from the menu. If the share item is missing, the exception
        // skips the search line too, so the search item keeps its current visibility.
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
        // Order matters. bindViews creates fragmentList and the tab strip, createTabs fills the
        // list, and setupViewPager builds the adapter from the filled list.
        bindViews(view);
        createTabs();
        setupViewPager();
    }

    @Override
    public void v0(Bundle savedInstanceState) {
        super.v0(savedInstanceState);
        F1(true);
    }

    private void bindViews(View view) {

        tabContainer = (ViewGroup) view.findViewById(R.id.tabCompliance);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        footerLayout = (LinearLayout) view.findViewById(R.id.footer);

        // The host activity must be ClientMainPage, or this cast throws ClassCastException. The
        // toolbar is read from a static field on that class.
        ClientMainPage clientMainPage = (ClientMainPage) o();
        ImageView legaEntity = (ImageView) ClientMainPage.toolbar.findViewById(R.id.lega_entity);
        if (ObsanexHelper.getInstance().shouldShowLegalEntity(o()))
            legaEntity.setVisibility(View.VISIBLE);
        viewPager.setOffscreenPageLimit(0);

        // The layout is inflated without attaching and then added by hand. The findViewById on the
        // root below runs after this, so it can also reach views added here.
        tabContainer.addView(LayoutInflater.from(o()).inflate(R.layout.demo_indicator_trick1, tabContainer, false));
        tabLayout = (ObsanexTabLayout) view.findViewById(R.id.viewpagertab);
        fragmentList = new TabItemList(o());

        // Runs last because it needs both tabContainer and tabLayout bound.
        applyThemeColors();
    }

    private void createTabs() {
        for(int tabTitleId : getTabTitleIds()){
            // Tabs are matched by resolved title text, ignoring case. A title that matches none of
            // the three adds no tab. If two titles resolve to the same text, the earlier branch
            // wins.
            if (Y(tabTitleId).equalsIgnoreCase(Y(R.string.tab_comp_1))) {
                fragmentList.add(TabItem.create(Y(tabTitleId), CalendarFragment.class));
            } else
            if (Y(tabTitleId).equalsIgnoreCase(Y(R.string.tab_comp_2))) {
                fragmentList.add(TabItem.create(Y(tabTitleId), ComplianceDetailsFragment.class));
            } else
            if (Y(tabTitleId).equalsIgnoreCase(Y(R.string.tab_comp_3))) {
                fragmentList.add(TabItem.create(Y(tabTitleId), UpcomingDetailsFragment.class));
            }

        }

    }

    /**
     * The array order is the tab order, so position 0 is the calendar tab that setupViewPager
     * checks for.
     */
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

        // Themes 0 to 3 have their own colours. Any other value uses theme one's tab colours with
        // theme three's dark toolbar colour.
        int theme = ObsanexHelper.getInstance().getAppTheme(o());
        switch (theme) {
            case 0:
                tabContainer.setBackgroundColor(o().getResources().getColor(R.color.tab_theme1));
                tabLayout.setSelectedIndicatorColors(o().getResources().getColor(R.color.tab_selected_theme1));
                toolbarColor = R.color.white;
                break;
            case 1:
                tabContainer.setBackgroundColor(o().getResources().getColor(R.color.tab_theme2));
                tabLayout.setSelectedIndicatorColors(o().getResources().getColor(R.color.tab_selected_theme2));
                toolbarColor = R.color.white;
                break;
            case 2:
                tabContainer.setBackgroundColor(o().getResources().getColor(R.color.tab_theme3));
                tabLayout.setSelectedIndicatorColors(o().getResources().getColor(R.color.tab_selected_theme3));
                toolbarColor = R.color.white;
                break;
            case 3:
                tabContainer.setBackgroundColor(o().getResources().getColor(R.color.colorPrimaryDarkThemeFour));
                tabLayout.setSelectedIndicatorColors(o().getResources().getColor(R.color.colorAccentThemeTwo));
                toolbarColor = R.color.simpliance_bg_dark;
                break;
            default:
                tabContainer.setBackgroundColor(o().getResources().getColor(R.color.tab_theme1));
                tabLayout.setSelectedIndicatorColors(o().getResources().getColor(R.color.tab_selected_theme1));
                toolbarColor = R.color.simpliance_bg_dark;
                break;
        }
        ClientMainPage clientMainPage = (ClientMainPage) o();
        Toolbar toolbar = ClientMainPage.toolbar;
        toolbar.setTitleTextColor(ContextCompat.getColor(o(), toolbarColor));
        // The toolbar must already have a navigation icon. getNavigationIcon returns null when
        // none is set, and the next line would then throw.
        upArrow = toolbar.getNavigationIcon();
        upArrow.setColorFilter(ContextCompat.getColor(o(), toolbarColor), PorterDuff.Mode.SRC_ATOP);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_compliance_dashboard, container, false);
    }


}
