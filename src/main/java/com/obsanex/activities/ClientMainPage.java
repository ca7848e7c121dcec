/*
 * Hosts the main signed-in screen, which has a navigation drawer whose items swap fragments into
 * one of two containers, a toolbar coloured from a stored theme, and a logout flow. Drawer
 * selections go through onNavigationItemSelected, which records a requestCode, sets the title and
 * either runs a screen Runnable directly or, for details, recall/approval and on-occurrence, goes
 * through a legal-entity route that may first open LegalActivity. Results from LegalActivity come
 * back to onActivityResult, which re-reads the entity name and ids and maps the result code to the
 * matching screen. onCreate runs its setup steps in a fixed order because later steps read views,
 * menu flags and listeners set by earlier ones. Several fields are public static, so the current
 * toolbar, drawer, entity id and recall-mode flags are reachable from outside this instance.
 */
package com.obsanex.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.calendar.ComplianceDashboardFragment;
import app.data.DatabaseHelper;
import app.data.EncryptionHelper;
import app.data.NetworkUtil;
import app.request.ObsanexHelper;
import app.request.ComplianceState;
import app.request.RequestFactory;

import app.approval.ui.AssigneeWiseFilterFragment;
import app.approval.ui.ChangePasswordFragment;
import app.approval.ui.ComplianceApprovalFragment;
import app.approval.ui.ComplianceDetailsFragment;
import app.approval.ui.DashboardFragment;
import app.approval.ui.NotificationFragment;
import app.approval.ui.NotificationsFragment;
import app.approval.ui.OnOccurrenceComplianceFragment;
import app.approval.ui.ProfileFragment;
import app.approval.ui.ThemeFragment;

import com.aparajitha.obsanex.R;
import com.obsanex.activities.miscellaneous.About;
import com.obsanex.controllers.AppController;
import com.obsanex.services.NativeUtility;
import com.obsanex.widgets.RoundedLetterView;
import com.google.android.material.navigation.NavigationView;

import toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import items.ComplianceFiterItem;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.Response;
import com.android.volley.VolleyLog;

import com.android.volley.toolbox.StringRequest;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements the drawer's item listener itself; setupMenuVisibility registers this instance, and
 * both selectDefaultMenuItem and selectChangePasswordItem lead back into onNavigationItemSelected.
 */
public class ClientMainPage extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {
    // data fields
    public static ArrayList<Integer> entityIds = new ArrayList<Integer>();
    /**
     * These static view references are overwritten by initViews on every onCreate, so they point
     * at the views of the most recently created instance.
     */
    public static Toolbar toolbar;
    public static Button resetButton;
    public static NavigationView navigationView;
    /**
     * Set in onCreate from the stored legal entity id, falling back to the one-time entity id when
     * that is 0, and re-read after LegalActivity results 151, 152 and 191.
     */
    public static int currentEntityId;
    /**
     * The three mode flags are written together by the recall, approval and approve-recall drawer
     * cases before the shared privacy route runs: recall gives false/true/(details enabled),
     * approval gives all false, approve-recall gives true/false/false.
     */
    public static boolean isApproveRecallMode;
    public static boolean isRecallMode;
    public static boolean isRecallWithDetails;
    public static Activity currentActivity;
    private boolean legalPending = false;
    LinearLayout headerBackground;
    EncryptionHelper encoder;
    /**
     * Last request code chosen by a drawer case, e.g. 135 for recall, approval and approve-recall;
     * the legal-entity icon launches LegalActivity with it, and it stays 0 until some case sets
     * it.
     */
    int requestCode;
    /**
     * Set by the update item and cleared again in onResume.
     */
    boolean isUpdateFound = false;
    boolean isFlagM = false;
    /**
     * Filled by setupMenuVisibility from form ids 39 and 37; selectDefaultMenuItem uses them as
     * its last two fallbacks, so they must be set before it runs.
     */
    boolean hasMessages = false;
    boolean hasNotifications = false;
    public LinearLayout appBar;
    // widgets
    private DrawerLayout drawerLayout;
    private Menu navMenu;
    private TextView selectedEntityName;
    private ProgressDialog progressDialog;
    private TextView headerUserName;
    private RoundedLetterView roundedLetterView;
    /**
     * Each open*Legal method launches LegalActivity with the same number as extra and request
     * code: 2 for privacy, 1 for terms, 190 for disclaimer; onActivityResult then picks the screen
     * from the returned result code.
     */
    private void openPrivacyLegal() {
        legalPending = true;
        Intent intent = new Intent(getApplicationContext(), LegalActivity.class);
        intent.putExtra("requestCode", 2);
        startActivityForResult(intent, 2);
    }

    private void openTermsLegal() {

        Intent intent = new Intent(getApplicationContext(), LegalActivity.class);
        intent.putExtra("requestCode", 1);
        startActivityForResult(intent, 1);

    }

    private void openDisclaimerLegal() {
        Intent intent = new Intent(getApplicationContext(), LegalActivity.class);
        intent.putExtra("requestCode", 190);
        startActivityForResult(intent, 190);


    }
    /**
     * With multiple entities (per isMultipleEntity), LegalActivity opens first with request code 2.
     * Otherwise the recall screen opens directly.
     */
    private void showPrivacyLegal() {
        if (isMultipleEntity()) {
            openPrivacyLegal();
        } else {
            recallRunnable.run();
        }
    }

    /**
     * Details route: LegalActivity with request code 1 when several entities apply, otherwise the
     * details screen at once.
     */
    private void showTermsLegal() {
        if (isMultipleEntity()) {
            openTermsLegal();
        } else {
            detailsRunnable.run();
        }
    }
    /**
     * On-occurrence route: LegalActivity with request code 190 when several entities apply,
     * otherwise the on-occurrence screen directly.
     */
    private void showDisclaimerLegal() {
        if (isMultipleEntity()) {
            openDisclaimerLegal();
        } else {
            onOccurrenceRunnable.run();
        }
    }

    // helpers
    private void replaceContentFragment(final Fragment contentFragment) {
        // Puts the fragment into content_frame with the shared enter/exit animations and makes it
        // the primary navigation fragment; it is not added to the back stack, and it uses commit()
        // rather than the commitAllowingStateLoss of the dashboard and recall paths.
        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.enter,
                R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        fragmentTransaction.replace(R.id.content_frame, contentFragment).setPrimaryNavigationFragment(contentFragment).commit();
    }

    /**
     * Returns ObsanexHelper's multiple-entity flag. The legal-entity routing and refreshEntityData
     * both branch on it.
     */
    private boolean isMultipleEntity() {
        return ObsanexHelper.getInstance().isMultipleEntity(this);
    }

    /**
     * Non-cancelable exit prompt; Yes finishes this activity and every activity below it in the
     * same task via finishAffinity, and No only closes the dialog.
     */
    private void showExitDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.exit_confirmation));
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setMessage(getResources().getString(R.string.exit_message)).setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                androidx.core.app.ActivityCompat.finishAffinity(ClientMainPage.this);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.btn_no), null);
        builder.show();
    }

    /**
     * Stored themes 0, 1 and 2 each call their own ObsanexHelper apply method and use white for
     * the entity name, title, navigation icon and legal-entity icon; any other value, such as the
     * 3 saved on logout, takes the default branch with the dark colour. It needs a toolbar
     * navigation icon, which the drawer toggle's syncState provides, so onCreate calls it after
     * setupNavigationDrawer.
     */
    private void applyThemeColors() {
        int theme = ObsanexHelper.getInstance().getAppTheme(this);
        int legalIconColor = R.color.white;
        switch (theme) {
            case 0:
                ObsanexHelper.getInstance().applyThemeOne(this, toolbar, navigationView, headerBackground, roundedLetterView, appBar);
                selectedEntityName.setTextColor(ContextCompat.getColor(this, R.color.white));
                toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
                toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
                ImageView icon1 = toolbar.findViewById(R.id.lega_entity);
                // Without the legal-entity icon in the toolbar the method stops here; the text and
                // navigation-icon colours are already applied by then.
                if (icon1 == null)
                    return;

                androidx.core.graphics.drawable.DrawableCompat.setTint(icon1.getDrawable(), ContextCompat.getColor(this, legalIconColor));
                break;
            case 1:
                ObsanexHelper.getInstance().applyThemeTwo(this, toolbar, navigationView, headerBackground, roundedLetterView, appBar);
                selectedEntityName.setTextColor(ContextCompat.getColor(this, R.color.white));
                toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
                toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
                ImageView icon2 = toolbar.findViewById(R.id.lega_entity);

                if (icon2 == null)
                    return;

                androidx.core.graphics.drawable.DrawableCompat.setTint(icon2.getDrawable(), ContextCompat.getColor(this, legalIconColor));
                break;
            case 2:
                ObsanexHelper.getInstance().applyThemeThree(this, toolbar, navigationView, headerBackground, roundedLetterView, appBar);
                selectedEntityName.setTextColor(ContextCompat.getColor(this, R.color.white));
                toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
                toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
                ImageView icon3 = toolbar.findViewById(R.id.lega_entity);
                if (icon3 == null)
                    return;

                androidx.core.graphics.drawable.DrawableCompat.setTint(icon3.getDrawable(), ContextCompat.getColor(this, legalIconColor));
                break;
            default:
                ObsanexHelper.getInstance().applyThemeFour(this, toolbar, navigationView, headerBackground, roundedLetterView, appBar);
                selectedEntityName.setTextColor(ContextCompat.getColor(this, R.color.simpliance_bg_dark));
                toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.simpliance_bg_dark));
                toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(this, R.color.simpliance_bg_dark), PorterDuff.Mode.SRC_ATOP);
                ImageView icon4 = toolbar.findViewById(R.id.lega_entity);
                if (icon4 == null)
                    return;

                androidx.core.graphics.drawable.DrawableCompat.setTint(icon4.getDrawable(), ContextCompat.getColor(this, R.color.simpliance_bg_dark));
        }
    }

    /**
     * Undoes showDashboardTitle's hidden title and clears any subtitle before a content_frame
     * screen is shown.
     */
    private void resetActionBar() {
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setSubtitle(null);
    }

    /**
     * Must run before anything touches toolbar, navigationView, navMenu or selectedEntityName,
     * since this is where those fields are assigned.
     */
    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        resetButton = findViewById(R.id.reset);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        navMenu = navigationView.getMenu();
        View header = navigationView.getHeaderView(0);
        headerBackground = header.findViewById(R.id.header_background);
        headerUserName = header.findViewById(R.id.headerUserName);
        roundedLetterView = header.findViewById(R.id.round_letter);
        appBar = findViewById(R.id.app_bar);
        selectedEntityName = findViewById(R.id.selected_entity_name);
        progressDialog = new ProgressDialog(this);
        selectedEntityName.setText("" + ObsanexHelper.getInstance().getEntityName(this));


        // Tapping the entity name shows its full text in a dialog that closes only through its
        // Close button.
        selectedEntityName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(ClientMainPage.this).setMessage(selectedEntityName.getText().toString()).setCancelable(false).setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });
        headerUserName.setText(ObsanexHelper.getInstance().getUserName(this));
        // An empty or null user name throws here; the exception is printed and the letter view
        // keeps no initial.
        try {
            roundedLetterView.setTitleText("" + ObsanexHelper.getInstance().getUserName(this).charAt(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // INVISIBLE keeps the reset button's space in the layout; the drawer cases later switch it
        // to GONE.
        resetButton.setVisibility(View.INVISIBLE);
    }

    private boolean isApprovalEnabled() {
        // Each is*Enabled wrapper asks ObsanexHelper with the application context; nothing is
        // cached here, so every caller gets the current answer.
        return ObsanexHelper.getInstance().shouldShowApproval(getApplicationContext());
    }

    private boolean isApproveRecallEnabled() {
        return ObsanexHelper.getInstance().shouldShowATRecall(getApplicationContext());
    }

    private boolean isDashboardEnabled() {
        return ObsanexHelper.getInstance().shouldShowDashboard(getApplicationContext());
    }

    private boolean isDetailsEnabled() {
        return ObsanexHelper.getInstance().shouldShowDetail(getApplicationContext());
    }

    private boolean isOnOccurrenceEnabled() {
        return ObsanexHelper.getInstance().shouldShowOnOcc(getApplicationContext());
    }

    private boolean isRecallEnabled() {
        return ObsanexHelper.getInstance().shouldShowTRecall(getApplicationContext());
    }

    /**
     * Triggers the first enabled screen in a fixed priority: dashboard, approval, details,
     * on-occurrence, recall, approve-recall, then messages and notifications; e.g. with the
     * dashboard off and approval on, the approval item runs. performIdentifierAction reaches
     * onNavigationItemSelected through the listener registered in setupMenuVisibility. If nothing
     * is enabled, no screen is selected.
     */
    private void selectDefaultMenuItem() {
        if (isDashboardEnabled()) {
            navigationView.getMenu().performIdentifierAction(R.id.nav_dashboard, 0);
        } else if (isApprovalEnabled()) {
            navigationView.getMenu().performIdentifierAction(R.id.nav_approval, 0);
        } else if (isDetailsEnabled()) {
            navigationView.getMenu().performIdentifierAction(R.id.nav_details, 0);
        } else if (isOnOccurrenceEnabled()) {
            navigationView.getMenu().performIdentifierAction(R.id.nav_onoccurrence, 0);
        } else if (isRecallEnabled()) {
            navigationView.getMenu().performIdentifierAction(R.id.nav_recall, 0);
        } else if (isApproveRecallEnabled()) {
            navigationView.getMenu().performIdentifierAction(R.id.nav_approve_recall, 0);
        } else if (hasMessages) {
            navigationView.getMenu().performIdentifierAction(R.id.nav_messages, 0);
        } else if (hasNotifications) {
            navigationView.getMenu().performIdentifierAction(R.id.nav_notifications, 0);

        }
    }

    /**
     * A missing networkResponse means the request failed without an HTTP reply, so only the long
     * failure toast appears. A 401 clears app data, logs out and finishes this activity; any other
     * status gets the short failure toast.
     */
    private void handleResponseError(VolleyError error) {
        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse == null) {
            ToastUtil.showToast(this, getString(R.string.process_failed), Toast.LENGTH_LONG, 3);
            return;
        }
        int responseCode = networkResponse.statusCode;
        if (responseCode == 401) {
            AppController.getInstance().clearAppData();
            ObsanexHelper.logout(this);
            ToastUtil.showToast(this, getString(R.string.session_expired), Toast.LENGTH_SHORT, 3);
            finish();
        } else
            ToastUtil.showToast(getApplicationContext(), getString(R.string.process_failed), Toast.LENGTH_SHORT, 3);
    }

    /**
     * The response text is not read; a successful reply repeats the local clear and logout that
     * onLogoutConfirmed has already done.
     */
    private void handleLogoutResponse(String s) {
        AppController.getInstance().clearAppData();
        ObsanexHelper.logout(getApplicationContext());

    }

    //fragments switch code

    /*
    dashboard
     */
    private Runnable dashboardRunnable = new Runnable() {
        @Override
        public void run() {
            // Each screen has a Runnable wrapper like this one, so drawer cases, the legal routes
            // and onActivityResult can all start it the same way.
            showDashboard();
        }
    };

    /**
     * Dashboard and details share tab_frame and the tag viewDashboard, and hide content_frame;
     * every other screen goes through showContentFrame, so one of the two containers is visible at
     * a time.
     */
    private void showDashboard() {
        showDashboardTitle();
        FragmentManager fragmentManager = getSupportFragmentManager();
        findViewById(R.id.tab_frame).setVisibility(View.VISIBLE);
        findViewById(R.id.content_frame).setVisibility(View.GONE);
        Fragment dashboard = new DashboardFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        // commitAllowingStateLoss lets this run from onActivityResult or after state has been
        // saved without throwing, at the cost that the transaction may not be restored.
        fragmentTransaction.replace(R.id.tab_frame, dashboard, "viewDashboard").setPrimaryNavigationFragment(dashboard).commitAllowingStateLoss();
        // Asks the framework to rebuild the toolbar's options menu for the new screen.
        supportInvalidateOptionsMenu();
    }

    /*
    details
     */

    private Runnable detailsRunnable = new Runnable() {
        @Override
        public void run() {
            showDetails();
        }
    };

    private void showDetails() {
        showDashboardTitle();
        FragmentManager fragmentManager = getSupportFragmentManager();
        findViewById(R.id.tab_frame).setVisibility(View.VISIBLE);
        findViewById(R.id.content_frame).setVisibility(View.GONE);
        // Same steps as showDashboard but with ComplianceDashboardFragment under the same tag, so
        // showRecall removes whichever of the two is present.
        Fragment dashboard = new ComplianceDashboardFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        fragmentTransaction.replace(R.id.tab_frame, dashboard, "viewDashboard").setPrimaryNavigationFragment(dashboard).commitAllowingStateLoss();
        supportInvalidateOptionsMenu();
    }

    /*
    profile
     */
    private Runnable profileRunnable = new Runnable() {
        @Override
        public void run() {
            showProfile();
        }
    };

    private void showProfile() {
        resetActionBar();
        showContentFrame();
        replaceContentFragment(new ProfileFragment());
    }

    /*
    assignee wise
     */
    private Runnable assigneeRunnable = new Runnable() {
        @Override
        public void run() {
            showAssignee();
        }
    };

    private void showAssignee() {
        resetActionBar();
        showContentFrame();
        replaceContentFragment(new AssigneeWiseFilterFragment());
    }

    /*
    recall filter
        */
    public Runnable recallRunnable = new Runnable() {
        @Override
        public void run() {
            showRecall();
        }
    };

    /**
     * Serves recall, approval and approve-recall alike; the drawer cases differ only in the static
     * mode flags and the title they set before reaching here.
     */
    private void showRecall() {
        resetActionBar();

        showContentFrame();
        Fragment recallFragment = new ComplianceApprovalFragment();
        Fragment activeFragment = getSupportFragmentManager().findFragmentByTag("viewDashboard");
        // The tab_frame fragment tagged viewDashboard is removed first, so it does not stay
        // attached behind the recall screen while its container is hidden.
        if (activeFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(activeFragment).commit();
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        // Unlike replaceContentFragment, this transaction goes on the back stack.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.replace(R.id.content_frame, recallFragment, "recall").setPrimaryNavigationFragment(recallFragment).commitAllowingStateLoss();
        supportInvalidateOptionsMenu();

    }

    /*
    onOccurrence
    */
    public Runnable onOccurrenceRunnable = new Runnable() {
        @Override
        public void run() {
            showOnOccurrence();
        }
    };

    private void showOnOccurrence() {
        resetActionBar();
        showContentFrame();
        replaceContentFragment(new OnOccurrenceComplianceFragment());
    }

    /*
    theme
     */
    public Runnable themeRunnable = new Runnable() {
        @Override
        public void run() {
            showTheme();
        }
    };

    private void showTheme() {
        resetActionBar();
        showContentFrame();
        replaceContentFragment(new ThemeFragment());
    }

    /*
    settings
     */
    private Runnable settingsRunnable = new Runnable() {
        @Override
        public void run() {
            showSettings();
        }
    };

    /*
    notifications
     */
    private Runnable notificationsRunnable = new Runnable() {
        @Override
        public void run() {
            showNotifications();
        }
    };

    private void showNotifications() {
        resetActionBar();
        showContentFrame();
        replaceContentFragment(new NotificationFragment());
    }


    private void showMessages() {
        resetActionBar();
        showContentFrame();
        replaceContentFragment(new NotificationsFragment());
    }

    private void showChangePassword() {
        resetActionBar();
        showContentFrame();
        replaceContentFragment(new ChangePasswordFragment());
    }

    private void showSettings() {
        resetActionBar();
        showContentFrame();
        replaceContentFragment(new ComplianceDetailsFragment());
    }

    /**
     * Proceeds only with a network connection; otherwise it just shows a toast. Theme 3 is saved,
     * so the next start takes applyThemeColors' default branch, then the local session is cleared,
     * this activity finishes and a toast confirms.
     */
    private void onLogoutConfirmed(DialogInterface dialogInterface, int i) {
        if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            ObsanexHelper.getInstance().saveAppTheme(this, 3);
            // The logout request is built before logout clears the session token it carries.
            sendLogoutRequest();
            ObsanexHelper.logout(this);
            AppController.getInstance().clearAppData();
            finish();
            resetButton.setVisibility(View.GONE);
            ToastUtil.showToast(getApplicationContext(), getString(R.string.log_out_toast), Toast.LENGTH_SHORT, 4);
        } else
            ToastUtil.showToast(getApplicationContext(), getString(R.string.no_internet), Toast.LENGTH_SHORT, 3);
    }

    private static void onLogoutCancelled(DialogInterface dialogInterface, int i) {
        // Static because it needs no activity state; its signature matches
        // DialogInterface.OnClickListener, so showLogoutDialog passes it as a method reference.
        dialogInterface.cancel();
    }

    /**
     * With several entities, reloads entityIds from the local compliance table in list order and
     * leaves currentEntityId alone; with one entity, only currentEntityId is reset from the stored
     * legal entity id.
     */
    private void refreshEntityData() {
        if (isMultipleEntity()) {
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getApplicationContext());
            List<ComplianceFiterItem> entities = databaseHelper.complianceTable.getLegalEntities(databaseHelper);
            entityIds.clear();
            for (int i = 0; i < entities.size(); i++) {
                entityIds.add(entities.get(i).getId());
            }
        } else {
            currentEntityId = ObsanexHelper.getInstance().getLegalEntityId(getApplicationContext());

        }
    }

    private void allowNetworkOnMainThread() {
        // Replaces the calling thread's StrictMode policy (the main thread's, since onCreate calls
        // it) with one that permits every operation, so disk or network work there is no longer
        // flagged or stopped.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    /**
     * The toggle ties the drawer to the toolbar's navigation icon; syncState draws that icon,
     * which applyThemeColors later tints. Sliding hides the soft keyboard, and opening or closing
     * rebuilds the options menu.
     */
    private void setupNavigationDrawer(Toolbar toolbar) {
        androidx.appcompat.app.ActionBarDrawerToggle toggle = new androidx.appcompat.app.ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                ObsanexHelper.hideKeyboard(ClientMainPage.this);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                ClientMainPage.this.supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                ClientMainPage.this.supportInvalidateOptionsMenu();
            }
        };
        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();
    }

    /**
     * The stored category ids are parsed as a JSON array of objects with a form_id; 39 marks
     * messages and 37 marks notifications as available, and the item for an absent form is hidden.
     * If parsing fails, both flags stay false and neither item is hidden, but the listener, tint
     * and checked first item below are still set.
     */
    private void setupMenuVisibility(Bundle savedInstanceState) {
        String catIds = ObsanexHelper.getInstance().getCategoryId(this);
        JSONArray array = null;
        try {
            array = new JSONArray(catIds);
            for (int i = 0; i < (array.length() - 1); i++) {
                int form_id = array.getJSONObject(i).getInt("form_id");
                if (form_id == 39)
                    hasMessages = true;
                if (form_id == 37)
                    hasNotifications = true;
            }

            if (!hasMessages)
                navMenu.findItem(R.id.nav_messages).setVisible(false);
            if (!hasNotifications)
                navMenu.findItem(R.id.nav_notifications).setVisible(false);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        navigationView.setNavigationItemSelectedListener(this);
        // A null tint list keeps the menu icons in their own drawable colours.
        navigationView.setItemIconTintList(null);
        navigationView.getMenu().getItem(0).setChecked(true);
    }

    private void showContentFrame() {
        findViewById(R.id.tab_frame).setVisibility(View.GONE);
        findViewById(R.id.content_frame).setVisibility(View.VISIBLE);
    }

    private void showDashboardTitle() {
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle("Dashboard");
    }

    /**
     * The positive button runs onLogoutConfirmed, and the negative one cancels the dialog.
     */
    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.logout_title);
        builder.setMessage(R.string.logout_message);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setPositiveButton(R.string.positive, ClientMainPage.this::onLogoutConfirmed);
        builder.setNegativeButton(R.string.negative, ClientMainPage::onLogoutCancelled);
        builder.show();

    }

    /**
     * Only ever makes items visible; an item whose flag is false keeps its current visibility. The
     * dashboard flag also reveals the assignee-wise item.
     */
    private void updateMenuVisibility() {
        if (isDashboardEnabled()) {
            navMenu.findItem(R.id.nav_dashboard).setVisible(true);
            navMenu.findItem(R.id.nav_assigneewise).setVisible(true);
        }

        if (isDetailsEnabled())
            navMenu.findItem(R.id.nav_details).setVisible(true);
        if (isApprovalEnabled()) {
            navMenu.findItem(R.id.nav_approval).setVisible(true);
        }
        if (isRecallEnabled())
            navMenu.findItem(R.id.nav_recall).setVisible(true);

        if (isApproveRecallEnabled())
            navMenu.findItem(R.id.nav_approve_recall).setVisible(true);
        if (isOnOccurrenceEnabled())
            navMenu.findItem(R.id.nav_onoccurrence).setVisible(true);
    }

    //    Request listeners
    private void onRequestFailed(final VolleyError errorResponse) {
        // The progress dialog is dismissed at once, and the error is handled a second later
        // through a Handler on the calling thread's looper; Volley delivers error callbacks on the
        // main thread, so that is where it runs.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                handleResponseError(errorResponse);
            }
        }, 1000);
    }

    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError errorResponse) {
                onRequestFailed(errorResponse);
            }
        };
    }

    private Response.Listener<String> createSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(final String responseStr) {
                handleLogoutResponse(responseStr);
            }
        };
    }

    /**
     * Encrypts the JSON logout payload from RequestFactory with encryptWithSaltKey and POSTs it as
     * a string to the client host plus login_url; success goes to handleLogoutResponse, and
     * failure goes through onRequestFailed.
     */
    public void sendLogoutRequest() {
        if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            // Without a connection nothing is queued and a toast is shown; onLogoutConfirmed
            // checks the same condition before calling.
            ToastUtil.showToast(this, getString(R.string.no_internet), 3, 0);
            return;
        }

        RequestFactory requestFactory = RequestFactory.getInstance();
        final String encryptedBody = encoder.encryptWithSaltKey(requestFactory.buildLogoutRequest(this).toString());
        StringRequest jsonBodyRequest = new StringRequest(Request.Method.POST,
                NativeUtility.getClientHost() + getString(R.string.login_url),
                createSuccessListener(),
                createErrorListener()) {

            @Override
            public byte[] getBody() {
                try {
                    // Sends the encrypted string's bytes in the platform default charset, which is
                    // UTF-8 on Android.
                    return encryptedBody.getBytes();
                } catch (Exception uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", encryptedBody, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=" + "utf-8";
            }

            @Override
            public Map<String, String> getHeaders() {
                // Only the user-agent header taken from resources is sent; this map replaces the
                // request's default headers.
                Map<String, String> headers = new HashMap<>();
                headers.put(getResources().getString(R.string.user_agent), getResources().getString(R.string.obsanex_android));
                return headers;
            }
        };
        // Volley runs the request off the main thread and delivers its callbacks back on it.
        AppController.getInstance().addToRequestQueue(jsonBodyRequest);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Every selection clears the saved selected date first, whatever item was chosen.
        ObsanexHelper.getInstance().saveSelectedDate(this, 0, "");
        switch (id) {
            case R.id.nav_profile:
                toolbar.getMenu().clear();
                resetButton.setVisibility(View.GONE);
                setTitle("Profile");
                // The requestCode is kept for the legal-entity icon; onActivityResult handles the
                // code one higher, 130, by reopening the profile.
                requestCode = 129;
                profileRunnable.run();
                break;
            case R.id.nav_update:
                resetButton.setVisibility(View.GONE);
                // No update check is made here; the flag is cleared again in onResume.
                isUpdateFound = true;
                ToastUtil.showToast(this, "No Updates found.", Toast.LENGTH_LONG, 4);
                break;
            case R.id.nav_dashboard:
                setTitle(getString(R.string.app_title));
                resetButton.setVisibility(View.GONE);
                requestCode = 121;
                dashboardRunnable.run();
                break;
            case R.id.nav_details:
                resetButton.setVisibility(View.GONE);
                toolbar.getMenu().clear();
                setTitle(getString(R.string.details_title));
                requestCode = 137;
                // Details goes through the terms route, which opens LegalActivity first when
                // several entities apply.
                showTermsLegal();
                break;
            case R.id.nav_assigneewise:
                setTitle(getString(R.string.assignee_title));
                toolbar.getMenu().clear();
                resetButton.setVisibility(View.GONE);
                requestCode = 133;
                assigneeRunnable.run();
                break;

            case R.id.nav_change_pass:
                toolbar.getMenu().clear();
                resetButton.setVisibility(View.GONE);
                setTitle("Change Password");
                requestCode = 127;
                changePasswordRunnable.run();
                break;
            case R.id.nav_recall:
                // Recall mode also carries the details flag, so isRecallWithDetails follows
                // whether the details screen is enabled.
                isApproveRecallMode = false;
                isRecallMode = true;
                isRecallWithDetails = false;
                if (isDetailsEnabled())
                    isRecallWithDetails = true;
                resetButton.setVisibility(View.GONE);
                toolbar.getMenu().clear();
                setTitle(getString(R.string.recall_title));
                requestCode = 135;
                // Recall, approval and approve-recall share request code 135 and the privacy
                // route; only the flags and the title differ.
                showPrivacyLegal();
                break;
            case R.id.nav_approval:
                isApproveRecallMode = false;
                isRecallMode = false;
                isRecallWithDetails = false;
                resetButton.setVisibility(View.GONE);
                toolbar.getMenu().clear();
                setTitle(getString(R.string.approval_title));
                requestCode = 135;
                showPrivacyLegal();
                break;
            case R.id.nav_approve_recall:
                isApproveRecallMode = true;
                isRecallMode = false;
                isRecallWithDetails = false;
                resetButton.setVisibility(View.GONE);
                toolbar.getMenu().clear();
                setTitle(getString(R.string.approve_recall_title));
                requestCode = 135;
                showPrivacyLegal();
                break;
            case R.id.nav_onoccurrence:
                resetButton.setVisibility(View.GONE);
                toolbar.getMenu().clear();
                setTitle(getString(R.string.onoccurrence_title));
                requestCode = 139;
                showDisclaimerLegal();
                break;

            case R.id.nav_theme:
                resetButton.setVisibility(View.GONE);
                setTitle("Theme");
                requestCode = 131;
                themeRunnable.run();
                break;
            case R.id.nav_logout:
                // Logout leaves requestCode and the current screen unchanged until the dialog is
                // answered.
                showLogoutDialog();
                break;
            case R.id.nav_notifications:
                toolbar.getMenu().clear();
                resetButton.setVisibility(View.GONE);
                setTitle(getString(R.string.notification_title));
                requestCode = 123;
                notificationsRunnable.run();
                break;
            case R.id.nav_messages:
                toolbar.getMenu().clear();
                resetButton.setVisibility(View.GONE);
                setTitle(getString(R.string.message_title));
                requestCode = 125;
                messagesRunnable.run();
                break;
            case R.id.nav_about:
                resetButton.setVisibility(View.GONE);
                startActivity(new Intent(getApplicationContext(), About.class));
                break;
        }
        // Every item, including logout and about, closes the drawer; returning true marks the item
        // as selected.
        drawerLayout.closeDrawer(Gravity.START);
        return true;
    }

    private Runnable changePasswordRunnable = new Runnable() {
        @Override
        public void run() {
            showChangePassword();
        }
    };

    public void selectChangePasswordItem() {
        // Relies on the fifth top-level menu item holding a submenu whose first entry is change
        // password; it checks that entry and then calls the handler directly rather than through
        // the menu.
        navigationView.getMenu().getItem(4).getSubMenu().getItem(0).setChecked(true);
        navigationView.setCheckedItem(R.id.nav_change_pass);
        onNavigationItemSelected(navigationView.getMenu().getItem(4).getSubMenu().getItem(0));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("onActivityResult", "Client main Page resultCode " + resultCode);
        selectedEntityName.setText("" + ObsanexHelper.getInstance().getEntityName(this));
        refreshEntityData();
        switch (resultCode) {
            case 151: {
                currentEntityId = ObsanexHelper.getInstance().getLegalEntityId(getApplicationContext());
                detailsRunnable.run();
                break;
            }
            case 122: {
                dashboardRunnable.run();
                break;
            }
            case 124: {
                notificationsRunnable.run();
                break;
            }
            case 126: {
                messagesRunnable.run();
                break;
            }
            case 128: {
                changePasswordRunnable.run();
                break;
            }
            case 130: {
                profileRunnable.run();
                break;
            }
            case 132: {
                themeRunnable.run();
                break;
            }
            case 134: {
                assigneeRunnable.run();
                break;
            }
            case 136: {
                showPrivacyLegal();
                break;
            }
            case 138: {
                showTermsLegal();
                break;
            }
            case 140: {
                showDisclaimerLegal();
                break;
            }
            case 152: {
                currentEntityId = ObsanexHelper.getInstance().getLegalEntityId(getApplicationContext());
                recallRunnable.run();
                break;
            }
            case 191: {
                currentEntityId = ObsanexHelper.getInstance().getLegalEntityId(getApplicationContext());
                onOccurrenceRunnable.run();
                break;
            }

        }
    }

    @Override
    public void onBackPressed() {
        // Back never calls super, so it pops no fragment back stack: an open drawer is closed, and
        // otherwise the exit dialog appears.
        if (drawerLayout.isDrawerOpen(Gravity.START))
            drawerLayout.closeDrawer(Gravity.START);
        else
            showExitDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_client);
        encoder = new EncryptionHelper(this);
        currentActivity = this;
        // initViews assigns the views every later step reads; setupNavigationDrawer must precede
        // applyThemeColors for the navigation icon, and setupMenuVisibility must precede
        // selectDefaultMenuItem for the listener and message flags.
        initViews();
        setSupportActionBar(toolbar);
        setupNavigationDrawer(toolbar);
        setupMenuVisibility(savedInstanceState);
        applyThemeColors();
        currentEntityId = ObsanexHelper.getInstance().getLegalEntityId(getApplicationContext());
        // A stored legal entity id of 0 falls back to the one-time entity id.
        if (currentEntityId == 0)
            currentEntityId = ObsanexHelper.getInstance().getOnetimeEntityId(this);
        refreshEntityData();
        setupLegalEntityIcon();
        updateMenuVisibility();
        selectDefaultMenuItem();
        // Runs last, so the relaxed StrictMode policy covers only the work that comes after
        // onCreate.
        allowNetworkOnMainThread();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the saved selected date, as every drawer selection also does.
        ObsanexHelper.getInstance().saveSelectedDate(this, 0, "");
    }

    @Override
    protected void onPause() {

        // Sets the transition for leaving this activity before the pause completes.
        overridePendingTransition(R.anim.hold, R.anim.fadeout);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applies the theme colours each time the activity returns to the foreground, so a
        // theme stored while it was away takes effect.
        isUpdateFound = false;
        applyThemeColors();
    }

    /*
    messages
     */
    private Runnable messagesRunnable = new Runnable() {
        @Override
        public void run() {
            showMessages();
        }
    };

    public void setupLegalEntityIcon() {
        final ImageView icon = toolbar.findViewById(R.id.lega_entity);
        // When the legal-entity flag is off, the icon keeps its layout visibility; nothing here
        // hides it.
        if (ObsanexHelper.getInstance().shouldShowLegalEntity(this)) {
            icon.setVisibility(View.VISIBLE);
        }
        // The icon is tinted white here even when hidden; onResume's applyThemeColors runs after
        // onCreate and re-tints it for the stored theme.
        androidx.core.graphics.drawable.DrawableCompat.setTint(icon.getDrawable(), ContextCompat.getColor(this, R.color.white));
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared dialogShown flag is raised before LegalActivity opens.
                ComplianceState.dialogShown = true;
                Intent intent = new Intent(getApplicationContext(), LegalActivity.class);
                intent.putExtra("requestCode", requestCode);
                // Launched with the last drawer requestCode, or 0 if no case has set one yet;
                // onActivityResult turns the reply into a screen.
                startActivityForResult(intent, requestCode);
            }
        });
    }
}
