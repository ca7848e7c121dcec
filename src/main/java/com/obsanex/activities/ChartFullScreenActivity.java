/*
 * Reads the intent extras into fields once in onCreate, builds the screen in code, and then loads
 * the chart page into a WebView that sits inside a LockableScrollView. The chart itself appears
 * only after a second step: when the page finishes loading, ChartPageClient pushes jsUrl into the
 * same WebView. Each tap on the menu icon builds a new ChartOptionsDialog. That dialog works
 * directly on the activity's chartView, lockableScrollView, chartType and scrollOption fields, so
 * what it saves or locks is always the live screen.
 */
package com.obsanex.activities;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import app.request.ObsanexHelper;

import base.BaseActivity;

import com.aparajitha.obsanex.R;
import com.obsanex.utils.LockableScrollView;

import toast.ToastUtil;

/**
 * Shows the chart that a dashboard chart drew, on the whole screen. The chart page is loaded again
 * and the last chart call of the tab (extra "jsUrl") is replayed on it once it has loaded. The menu
 * icon opens the same popup as the tabs: save or print through ObsanexHelper (extra "chartType" is
 * the download title), the page scroll lock when "scroll_option" is set, and leaving full screen.
 */
public class ChartFullScreenActivity extends BaseActivity {

    /**
     * Created in onCreate and used by the page client and by the popup's save action, which prints
     * whatever this view shows at that moment.
     */
    private WebView chartView;
    private LockableScrollView lockableScrollView;
    /**
     * Starts as an empty string so onPageFinished can call isEmpty without a null check. An intent
     * without the extra leaves the page loaded with nothing replayed.
     */
    private String jsUrl = "";
    private String chartType = "";
    private boolean scrollOption;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flag is set before setContentView, so the window is first laid out
        // without the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (getIntent().getStringExtra("jsUrl") != null) {
            jsUrl = getIntent().getStringExtra("jsUrl");
        }
        if (getIntent().getStringExtra("chartType") != null) {
            chartType = getIntent().getStringExtra("chartType");
        }
        scrollOption = getIntent().getBooleanExtra("scroll_option", false);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(getResources().getColor(android.R.color.white));
        lockableScrollView = new LockableScrollView(this, null);
        lockableScrollView.setFillViewport(true);
        chartView = new WebView(this);
        // fillViewport on the scroll view stretches the WebView to the full screen height even
        // when the page content is shorter.
        lockableScrollView.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(lockableScrollView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView chartMenu = new ImageView(this);
        chartMenu.setImageResource(android.R.drawable.ic_menu_more);
        chartMenu.setOnClickListener(view -> new ChartOptionsDialog().show());
        // Added after the scroll view, so the FrameLayout draws the icon above the chart, in the
        // top end corner.
        root.addView(chartMenu, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);

        // The settings and the client are applied before loadUrl. If JavaScript were enabled or
        // the client set afterwards, the first load could finish without scripts or without the
        // replay. LOAD_NO_CACHE makes every opening fetch the page fresh.
        chartView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        chartView.getSettings().setLoadWithOverviewMode(true);
        chartView.getSettings().setJavaScriptEnabled(true);
        chartView.setWebViewClient(new ChartPageClient());
        chartView.loadUrl(getString(R.string.chart_html));
    }

    /**
     * Replays the tab's chart call once the page has loaded.
     */
    class ChartPageClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs on each finished page load. The replayed call needs the JavaScript setting that
            // onCreate enabled before loading.
            if (!jsUrl.isEmpty()) {
                view.loadUrl(jsUrl);
            }
        }
    }

    /**
     * The chart tabs' popup: save, page scroll lock (only with scroll_option) and, here, leaving
     * full screen.
     */
    class ChartOptionsDialog extends Dialog {

        ChartOptionsDialog() {
            super(ChartFullScreenActivity.this);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must come before setContentView, because a window feature cannot be requested once
            // content has been added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.popup_layout);
            ImageView saveChart = (ImageView) findViewById(R.id.saveChart);
            ImageView exitFullscreen = (ImageView) findViewById(R.id.chart_fullscreen);
            ImageView scrollLock = (ImageView) findViewById(R.id.scroll_lock);
            if (scrollOption) {
                scrollLock.setVisibility(View.VISIBLE);
                scrollLock.setOnClickListener(view -> {
                    // Flips the current state, so repeated taps alternate between locked and
                    // unlocked, each with its own toast. The popup closes in both cases.
                    if (lockableScrollView.getScrollingEnabled()) {
                        lockableScrollView.setScrollingEnabled(false);
                        ToastUtil.show(ChartFullScreenActivity.this, getString(R.string.page_scroll_locked), Toast.LENGTH_SHORT, 2);
                    } else {
                        lockableScrollView.setScrollingEnabled(true);
                        ToastUtil.show(ChartFullScreenActivity.this, getString(R.string.page_scroll_unlocked), Toast.LENGTH_SHORT, 1);
                    }
                    dismiss();
                });
            } else {
                scrollLock.setVisibility(View.GONE);
            }
            saveChart.setOnClickListener(view -> {
                ObsanexHelper.getInstance().showPrintDialog(chartType, chartView, ChartFullScreenActivity.this);
                dismiss();
            });
            exitFullscreen.setOnClickListener(view -> {
                // Dismissing first closes the dialog's window before the activity finishes, so it
                // is not left attached to a finishing activity.
                dismiss();
                finish();
            });
        }
    }
}
