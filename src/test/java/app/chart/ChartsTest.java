package app.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.aparajitha.obsanex.R;
import com.android.volley.RequestQueue;
import com.obsanex.LoginActivity;
import com.obsanex.activities.ClientMainPage;
import com.obsanex.controllers.AppController;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import support.AppHarness;

/** The dashboard (DashboardFragment in ClientMainPage) and its seven charts, drawn on the chart page. */
public class ChartsTest extends AppHarness {
    static final AtomicInteger inFlight = new AtomicInteger();

    @Before
    public void countRequests() {
        inFlight.set(0);
        AppController.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) inFlight.incrementAndGet();
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) inFlight.decrementAndGet();
        });
    }

    static WebView web(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = web(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    /** Shows the dashboard tab at index and returns its chart once it is visible. */
    static Fragment tab(ClientMainPage main, int index) {
        Fragment dash = main.getSupportFragmentManager().findFragmentByTag("viewDashboard");
        ((ViewPager) dash.getView().findViewById(R.id.viewpager)).setCurrentItem(index, false);
        Fragment[] shown = new Fragment[1];
        waitFor(() -> {
            for (Fragment f : dash.getChildFragmentManager().getFragments())
                if (f.getUserVisibleHint() && f.getView() != null) shown[0] = f;
            return shown[0] != null;
        });
        return shown[0];
    }

    static List<String> tabTitles(ClientMainPage main) {
        ViewPager pager = main.getSupportFragmentManager().findFragmentByTag("viewDashboard").getView().findViewById(R.id.viewpager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) titles.add(String.valueOf(pager.getAdapter().getPageTitle(i)));
        return titles;
    }

    /** Waits until the chart has loaded the chart page, finishes the page as the WebView would, and returns the script call it made. */
    static String draw(Fragment chart) {
        WebView web = web(chart.getView());
        String page = chart.getString(R.string.chart_html);
        assertTrue(toast(), waitFor(() -> inFlight.get() == 0 && page.equals(shadowOf(web).getLastLoadedUrl())));
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        return shadowOf(web).getLastLoadedUrl();
    }

    /** The arguments of a chart call up to its date line (which a page built anew offline lacks). */
    static String data(String call) {
        return call.substring(0, call.indexOf("Date & Time"));
    }

    static void network(Context context, boolean on) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? cm.getActiveNetworkInfo() : null);
    }

    static final int[] FUNCTIONS = {R.string.chart_3d_stacked_bar, R.string.update_compliance_trend_month_wise,
            R.string.update_comparative_trend_line_month_wise_chart, R.string.update_risk_chart, R.string.update_criticality_chart,
            R.string.update_task_distribution_chart, R.string.update_over_due_chart};
    static final String[] LABELS = {"\"Countries\":\"India\"", "Not Complied count", "India_TotalCompliance", "Not Opted", "A (High)", "Assigned", "0-30 days"};

    @Test
    public void eachTabDrawsItsChartFromTheReplyAndRedrawsItOffline() {
        ClientMainPage main = mainPage("ravi", "Ravi@1234");
        assertEquals(List.of("Compliance Status", "Escalation", "Trend", "Risk", "Criticality", "Task Distribution", "Over Due"), tabTitles(main));
        List<String> calls = new ArrayList<>();
        for (int i = 0; i < FUNCTIONS.length; i++) {
            String call = draw(tab(main, i));
            System.out.println("CALL " + i + " " + call);
            assertTrue(call, call.startsWith(main.getString(FUNCTIONS[i])) && call.endsWith(")") && call.contains(LABELS[i])
                    && call.contains(main.getString(R.string.generated_on)));
            calls.add(call);
        }
        network(app, false);
        for (int i = FUNCTIONS.length - 1; i >= 0; i--) {
            Fragment chart = tab(main, i);
            web(chart.getView()).loadUrl("about:blank");
            shadowOf(main).clickMenuItem(R.id.menu_item_share);
            assertEquals(data(calls.get(i)), data(draw(chart)));
        }
    }

    @Test
    public void anExpiredSessionReturnsEveryChartToLogin() {
        ClientMainPage main = mainPage("ravi", "Ravi@1234");
        app.getSharedPreferences("userdetails", 0).edit().putString("session", "expired").commit();
        for (int i = 0; i < FUNCTIONS.length; i++) {
            tab(main, i);
            shadowOf(main).clickMenuItem(R.id.menu_item_share);
            assertTrue(i + " " + toast(), waitFor(() -> inFlight.get() == 0 && shadowOf(main).peekNextStartedActivity() != null));
            assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            assertEquals(main.getString(R.string.session_expired), toast());
            while (shadowOf(main).getNextStartedActivity() != null) ;
        }
    }

    @Test
    public void usersOfCategories1005And1006SeeTwoTabs() throws Exception {
        reseed(data -> data.getJSONArray("users").getJSONObject(1).put("mob_user_category", 1005));
        ClientMainPage main = mainPage("ravi", "Ravi@1234");
        assertEquals(List.of("Compliance Status", "Over Due"), tabTitles(main));
    }
}
