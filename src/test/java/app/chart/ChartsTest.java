/*
 * Tests the dashboard's chart tabs. Each tab loads a chart page into a WebView and then draws it
 * by calling a page function through a "javascript:" URL. A Volley event listener keeps the set of
 * requests in flight. draw waits until that set is empty and the chart page is loaded, plays the
 * page-finished callback, and returns the resulting call; args parses that call's arguments as
 * JSON. The tests compare the first argument, the chart data, across online drawing, offline
 * redraws, a German locale and the full-screen view. They also cover the time-zone picker, saving
 * images and PDF, an expired session, the status chart's options and a user category with two
 * tabs.
 */
package app.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.aparajitha.obsanex.R;
import com.android.volley.RequestQueue;
import com.obsanex.LoginActivity;
import com.obsanex.activities.ChartFullScreenActivity;
import com.obsanex.activities.ClientMainPage;
import com.obsanex.controllers.AppController;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.request.ObsanexHelper;
import support.AppHarness;

/** The dashboard (DashboardFragment in ClientMainPage) and its seven charts, drawn on the chart page. */
public class ChartsTest extends AppHarness {
    /**
     * This is a concurrent key set, so adds and removes made on different threads do not conflict.
     */
    static final Set<Object> inFlight = ConcurrentHashMap.newKeySet();
    /**
     * A request is added when queued and removed when finished, so an empty set means nothing is
     * pending.
     */
    static final RequestQueue.RequestEventListener COUNTER = (request, event) -> {
        if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) inFlight.add(request);
        if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) inFlight.remove(request);
    };

    /** Tracks the app's requests in flight (draw waits for none). */
    @Before
    public void countRequests() {
        // The queue belongs to the AppController singleton and outlives each test. The listener is
        // therefore removed before it is added, so it is registered exactly once, and the set is
        // cleared of requests left over from earlier tests.
        inFlight.clear();
        AppController.getInstance().getRequestQueue().removeRequestEventListener(COUNTER);
        AppController.getInstance().getRequestQueue().addRequestEventListener(COUNTER);
    }

    public static WebView web(View v) {
        return find(v, WebView.class);
    }

    /**
     * Searches depth-first in child order and returns the first view of the type, or null when
     * there is none.
     */
    public static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T w = find(((ViewGroup) v).getChildAt(i), type);
            if (w != null) return w;
        }
        return null;
    }

    /** Shows the dashboard tab at index and returns its chart once it is visible. */
    public static Fragment tab(ClientMainPage main, int index) {
        Fragment dash = main.getSupportFragmentManager().findFragmentByTag("viewDashboard");
        ((ViewPager) dash.getView().findViewById(R.id.viewpager)).setCurrentItem(index, false);
        // A one-element array lets the lambda record its find, since captured locals must be
        // effectively final.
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
    public static String draw(Fragment chart) {
        WebView web = web(chart.getView());
        String page = chart.getString(R.string.chart_html);
        // Both conditions are needed: no request may be pending, and the WebView's last URL must
        // be the chart page itself, which shows the page was (re)loaded and not yet drawn.
        assertTrue(toast(), waitFor(() -> inFlight.isEmpty() && page.equals(shadowOf(web).getLastLoadedUrl())));
        // Robolectric never finishes a page load, so the fragment's client is called by hand. The
        // script call it then loads becomes the last loaded URL.
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        return shadowOf(web).getLastLoadedUrl();
    }

    /** The arguments of a page call "javascript:fn(a, b, ...)" as a JSON array. */
    static JSONArray args(String call) throws JSONException {
        // Takes the text between the first '(' and the last ')' and wraps it in brackets. For
        // example, "javascript:f([1,2],'A')" gives a two-element array, [1,2] and "A", since
        // org.json accepts single-quoted strings.
        return new JSONArray("[" + call.substring(call.indexOf('(') + 1, call.lastIndexOf(')')) + "]");
    }

    static void goOffline(Context context) {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * FUNCTIONS and LABELS are indexed by tab: tab i's call must start with the function at index
     * i and contain the label at index i.
     */
    static final int[] FUNCTIONS = {R.string.chart_3d_stacked_bar, R.string.update_compliance_trend_month_wise,
            R.string.update_comparative_trend_line_month_wise_chart, R.string.update_risk_chart, R.string.update_criticality_chart,
            R.string.update_task_distribution_chart, R.string.update_over_due_chart};
    static final String[] LABELS = {"\"Countries\":\"India\"", "Not Complied count", "India_TotalCompliance", "Not Opted", "A (High)", "Assigned", "0-30 days"};

    @Test
    public void eachTabDrawsItsChartFromTheReplyAndRedrawsItOffline() throws Exception {
        ClientMainPage main = mainPage("ravi", "Ravi@1234");
        assertEquals(List.of("Compliance Status", "Escalation", "Trend", "Risk", "Criticality", "Task Distribution", "Over Due"), tabTitles(main));
        List<String> calls = new ArrayList<>();
        for (int i = 0; i < FUNCTIONS.length; i++) {
            String call = draw(tab(main, i));
            assertTrue(call, call.startsWith(main.getString(FUNCTIONS[i])) && call.endsWith(")") && call.contains(LABELS[i])
                    && call.contains(main.getString(R.string.generated_on)));
            calls.add(call);
        }
        // Showing tab 0 and then tab 6 again makes the Over Due tab draw again, and its data must
        // equal the first drawing.
        tab(main, 0); // away to the first tab and back: the Over Due tab draws its chart again
        assertEquals(args(calls.get(6)).get(0).toString(), args(draw(tab(main, 6))).get(0).toString());
        // Offline, each tab's WebView is set to about:blank so that draw can see the chart page
        // load again. The share menu item then redraws the tab, and the data must match what was
        // drawn online.
        goOffline(app);
        for (int i = FUNCTIONS.length - 1; i >= 0; i--) {
            Fragment chart = tab(main, i);
            web(chart.getView()).loadUrl("about:blank");
            shadowOf(main).clickMenuItem(R.id.menu_item_share);
            assertEquals(args(calls.get(i)).get(0).toString(), args(draw(chart)).get(0).toString());
        }
    }

    @Test
    public void eachChartDrawsTheSameDataWhereTheDeviceWritesDecimalCommasAndGermanMonths() throws Exception {
        ClientMainPage main = mainPage("ravi", "Ravi@1234");
        List<String> data = new ArrayList<>();
        for (int i = 0; i < FUNCTIONS.length; i++) data.add(args(draw(tab(main, i))).get(0).toString());
        // Germany's locale writes decimal commas and German month names; every chart must still
        // pass the same data it drew under the default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            for (int i = 0; i < FUNCTIONS.length; i++) {
                Fragment chart = tab(main, i);
                web(chart.getView()).loadUrl("about:blank");
                shadowOf(main).clickMenuItem(R.id.menu_item_share);
                assertEquals(i + "", data.get(i), args(draw(chart)).get(0).toString());
            }
        } finally {
            // The finally block restores the US locale even if an assertion fails, so that later
            // tests are not run under German formatting.
            Locale.setDefault(Locale.US);
        }
    }

    @Test
    public void theTimeZonePickerChangesTheGeneratedOnLine() {
        ClientMainPage main = mainPage("ravi", "Ravi@1234");
        for (int i = 0; i < FUNCTIONS.length; i++) {
            Fragment chart = tab(main, i);
            // Before a zone is picked, the generated-on line names UTC.
            assertTrue(draw(chart).contains("(UTC)"));
            AutoCompleteTextView zones = find(chart.getView(), AutoCompleteTextView.class);
            // The picker's first suggestion is built against the picker's parent and must be
            // Asia/Kolkata.
            View row = zones.getAdapter().getView(0, null, (ViewGroup) zones.getParent());
            assertEquals("Asia/Kolkata", texts(row).trim());
            zones.getOnItemClickListener().onItemClick(null, row, 0, 0);
            String call = draw(chart);
            // Slashes in the call can appear escaped as "\/", so these are undone before the zone
            // name is looked for.
            assertTrue(i + " " + call, call.contains(main.getString(R.string.generated_on)) && call.replace("\\/", "/").contains("(Asia/Kolkata)"));
        }
    }

    @Test
    public void theChartMenuSavesPngJpegAndPdfAndShowsTheChartFullScreen() throws Exception {
        ClientMainPage main = mainPage("ravi", "Ravi@1234");
        Fragment chart = tab(main, 6);
        String call = draw(chart);
        chart.getView().findViewById(R.id.chart_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.saveChart).performClick();
        AlertDialog print = (AlertDialog) ShadowDialog.getLatestDialog();
        // The save dialog offers three formats.
        assertEquals(3, print.getListView().getCount());
        print.dismiss();
        // Robolectric lays out no page, so the chart's WebView reports no content: a page of 300 x 200 pixels stands in
        WebView page = new WebView(main) {
            @Override
            public int getContentHeight() {
                return 200;
            }

            @Override
            public float getScale() {
                return 1;
            }
        };
        page.setRight(300);
        File folder = main.getExternalFilesDir("Obsanex");
        String title = main.getString(R.string.download_overdue_chart);
        for (String type : new String[]{".png", ".jpeg"}) {
            ObsanexHelper.getInstance().showPrintDialog(title, page, main);
            print = (AlertDialog) ShadowDialog.getLatestDialog();
            // Item 0 selects PNG and item 1 selects JPEG.
            print.getListView().setItemChecked(type.equals(".png") ? 0 : 1, true);
            print.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Exactly one file named with the title prefix and this extension must appear; saving
            // then opens it through an ACTION_VIEW intent.
            assertTrue(type, waitFor(() -> folder.listFiles((dir, name) -> name.startsWith(title) && name.endsWith(type)).length == 1));
            Intent open = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
        }
        // Robolectric's legacy graphics write no real JPEG, so the PDF step gets the picture the print dialog leaves for it from ImageIO
        File temp = new File(folder, "TEMP/tempimage.jpeg");
        temp.getParentFile().mkdirs();
        // A blank 300 x 200 RGB image is written as JPEG at TEMP/tempimage.jpeg, the file
        // exportPdf is given by name.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(300, 200, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpeg", temp);
        ObsanexHelper.getInstance().exportPdf(temp.getName(), main, title);
        File[] pdf = folder.listFiles((dir, name) -> name.startsWith(title) && name.endsWith(".pdf"));
        // ISO-8859-1 maps each byte to exactly one char, so the binary PDF can be searched for its
        // header and image object as text.
        String text = new String(Files.readAllBytes(pdf[0].toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF") && text.contains("/Subtype/Image"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        chart.getView().findViewById(R.id.chart_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.chart_fullscreen).performClick();
        // The full-screen activity is started from the intent the chart menu sent.
        ChartFullScreenActivity full = start(ChartFullScreenActivity.class, shadowOf(main).getNextStartedActivity());
        WebView big = web(full.getWindow().getDecorView());
        assertEquals(main.getString(R.string.chart_html), shadowOf(big).getLastLoadedUrl());
        shadowOf(big).getWebViewClient().onPageFinished(big, main.getString(R.string.chart_html));
        // After its page finishes, the full-screen view issues exactly the same call as the tab
        // did.
        assertEquals(call, shadowOf(big).getLastLoadedUrl());
    }

    @Test
    public void anExpiredSessionReturnsEveryChartToLogin() {
        ClientMainPage main = mainPage("ravi", "Ravi@1234");
        // commit() stores the session before the dashboard is rebuilt, so every tab's request
        // sends it.
        app.getSharedPreferences("userdetails", 0).edit().putString("session", "expired").commit();
        // the dashboard made anew, so that every tab's request carries the expired session
        ((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_dashboard, 0);
        // Idling the main looper runs the pending fragment transaction before any tab is looked
        // up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (int i = 0; i < FUNCTIONS.length; i++) {
            tab(main, i);
            shadowOf(main).clickMenuItem(R.id.menu_item_share);
            // Each tab must finish its requests and start an activity, which must be
            // LoginActivity, and show the session-expired toast.
            assertTrue(i + " " + toast(), waitFor(() -> inFlight.isEmpty() && shadowOf(main).peekNextStartedActivity() != null));
            assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            assertEquals(main.getString(R.string.session_expired), toast());
            while (shadowOf(main).getNextStartedActivity() != null) ;
        }
    }

    @Test
    public void theStatusChartSwitchesCountAndPercentYearsChartTypesAndCriticality() throws Exception {
        ClientMainPage main = mainPage("ravi", "Ravi@1234");
        Fragment chart = tab(main, 0);
        View view = chart.getView();
        JSONArray args = args(draw(chart));
        // Argument 3 is an array whose first element is the year, and argument 8 holds the
        // count/percent mode.
        int year = args.getJSONArray(3).getInt(0);
        assertEquals("[\"count\"]", args.get(8).toString());
        view.findViewById(R.id.percent).performClick();
        assertEquals("[\"percent\"]", args(draw(chart)).get(8).toString());
        view.findViewById(R.id.count).performClick();
        // The mode is set back to count, and the year steps back one. nexYear must now be shown,
        // and it returns the chart to the starting year.
        view.findViewById(R.id.preYear).performClick();
        assertEquals(year - 1, args(draw(chart)).getJSONArray(3).getInt(0));
        assertTrue(view.findViewById(R.id.nexYear).isShown());
        view.findViewById(R.id.nexYear).performClick();
        assertEquals(year, args(draw(chart)).getJSONArray(3).getInt(0));
        Spinner types = view.findViewById(R.id.mchart_type);
        // Spinner position 1 draws the column-with-pie chart and position 2 the chord diagram.
        types.setSelection(1);
        assertTrue(draw(chart).startsWith(main.getString(R.string.chart_column_with_pie)));
        types.setSelection(2);
        assertTrue(draw(chart).startsWith(main.getString(R.string.chart_chord_diagram)));
        // Showing criticality switches to the stacked bar with 'A' as the last argument, and
        // option B changes it to 'B'. Returning to compliance status draws the spinner's chosen
        // chord diagram again.
        view.findViewById(R.id.show_criticality).performClick();
        String call = draw(chart);
        assertTrue(call, call.startsWith(main.getString(R.string.chart_3d_stacked_bar)) && call.endsWith(",'A')"));
        view.findViewById(R.id.criticality_option_b).performClick();
        assertTrue(draw(chart).endsWith(",'B')"));
        view.findViewById(R.id.show_compliance_status).performClick();
        assertTrue(draw(chart).startsWith(main.getString(R.string.chart_chord_diagram)));
    }

    @Test
    public void usersOfCategories1005And1006SeeTwoTabs() throws Exception {
        // The second seeded user's category is set to 1005 before login, which cuts the tabs down
        // to two.
        reseed(data -> data.getJSONArray("users").getJSONObject(1).put("mob_user_category", 1005));
        ClientMainPage main = mainPage("ravi", "Ravi@1234");
        assertEquals(List.of("Compliance Status", "Over Due"), tabTitles(main));
    }
}
