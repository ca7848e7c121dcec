/*
 * Shows one assignee's compliance broken down by domain and lets the user drill into a single
 * domain. onCreate reads the assignee name, user id and unit id from the launching intent. It
 * loads the matching FilteredDomain rows through the dao, copies each row's counts into
 * ComplianceState.listeners, and binds the rows to an AssigneeAdapter. A row tap sends the same
 * three values, plus the tapped row's domain id, to YearWiseCompliance under the same
 * string-resource keys. initViews must run first, because it sets headerView, toolbar and
 * dataSource, which the rest of onCreate uses.
 */
package com.obsanex.activities.assigneewise;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.data.DatabaseHelper;

import com.aparajitha.obsanex.R;
import com.google.android.material.appbar.AppBarLayout;

import analytics.AnalyticsTracker;

import entries.CachedEntry;

import filters.FilteredDomain;

import java.util.List;

import base.BaseActivity;

import app.request.ObsanexHelper;
import app.request.ComplianceState;

import ui.adapters.AssigneeAdapter;

public class EmployeeDetailActivity extends BaseActivity{
	private DatabaseHelper dataSource;

	private ListView listView;
	private TextView headerView;
	private Toolbar toolbar;
	private AppBarLayout appBarLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		setContentView(R.layout.activity_assignee);
		
		// This must come before the lines below: it assigns dataSource and headerView, and both
		// are null until then.
		initViews();

		// The extra keys come from string resources, so they match the keys SampleAssigneeActivity
		// writes. A missing int extra falls back to 0, and that 0 goes to the dao query as it is.
		String assigneeName = getIntent().getStringExtra(getResources().getString(R.string.intent_assignee_name));
		int userId = getIntent().getIntExtra(getResources().getString(R.string.intent_user_id), 0);
		int unitId = getIntent().getIntExtra(getResources().getString(R.string.intent_unit_id), 0);
		getIntent().getIntExtra(getResources().getString(R.string.intent_domain_id), 0);
		
		headerView.setText(assigneeName);
		// This is final so the click listener below can index into it. The same list is handed to
		// AssigneeAdapter, so list positions match adapter rows.
		final List<FilteredDomain> assginees = dataSource.dao.getFilteredDomainsByUserAndUnit(dataSource, userId, unitId);
		
		for(int i = 0; i < assginees.size(); i++){	
			FilteredDomain val = assginees.get(i);
			// Each CachedEntry copies the domain name and its total, rejected, in-progress,
			// not-complied and total-compliance counts before it is appended to the static list on
			// ComplianceState.
			CachedEntry entry = new CachedEntry(val.getDomainName(), val.getTotalCount(), val.getRejectedCount(), val.getInProgressCount(), val.getNotCompliedCount(), val.getTotalCompliance());
			ComplianceState.listeners.add(entry);
		}
		
		listView = (ListView) findViewById(R.id.assignee_list);
		listView.setAdapter(new AssigneeAdapter(listView, this, assginees));
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				
				// position indexes the same list the adapter shows, so this is the domain id of
				// the tapped row.
				int selectedDomain = assginees.get(position).getDomainId();
				
				Intent intent = new Intent(EmployeeDetailActivity.this, YearWiseCompliance.class);
				intent.putExtra(getResources().getString(R.string.intent_assignee_name), assigneeName);
				intent.putExtra(getResources().getString(R.string.intent_user_id), userId);
				intent.putExtra(getResources().getString(R.string.intent_unit_id), unitId);
				intent.putExtra(getResources().getString(R.string.intent_domain_id), selectedDomain);
				
				startActivity(intent);
			}
		});
	}

	private void initViews(){
		appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		headerView = (TextView) findViewById(R.id.header);
		
		// Making the toolbar the support action bar first means setTitle and the navigation
		// listener below apply to it.
		setSupportActionBar(toolbar);
		setTitle(getResources().getString(R.string.title_assigneewise_compliance));

		applyTheme();
		toolbar.setNavigationOnClickListener(v -> EmployeeDetailActivity.this.onNavigationClick(v));
		dataSource = DatabaseHelper.getInstance(getApplicationContext());
	}
	
	private void applyTheme(){
		// Any theme value outside 0 to 3 falls back to the first theme through the shared default
		// case.
		int appTheme = ObsanexHelper.getInstance().getAppTheme(this);
		
		switch(appTheme){
		
		case 0:
		default:
			applyThemeOne();
			break;
			
		case 1:
			applyThemeTwo();
			break;
			
		case 2:
			applyThemeThree();
			break;

		case 3:
			applyThemeFour();
			break;
		}
	}
	
	private void applyThemeOne(){
		getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDarkThemeOne));
		toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkThemeOne));
		toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
		toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
	}
	
	private void applyThemeTwo(){
		getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDarkThemeTwo));
		toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkThemeTwo));
		toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
		toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
	}
	
	private void applyThemeThree(){
		getWindow().setStatusBarColor(getResources().getColor(R.color.colorAccentThemeThree));
		toolbar.setBackgroundColor(getResources().getColor(R.color.colorAccentThemeThree));
		toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
		toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
	}
	
	private void applyThemeFour(){
		getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDarkThemeFour));
		toolbar.setBackgroundColor(getResources().getColor(R.color.colorAccentThemeFour));
		// Unlike the other three themes, the fourth uses a dark title and navigation-icon colour
		// over its accent background. Its status bar colour also differs from the toolbar colour.
		toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.simpliance_bg_dark));
		toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(this, R.color.simpliance_bg_dark), PorterDuff.Mode.SRC_ATOP);
	}
	
	@Override
	protected void onPause() {
		// This pairs with the fade-in set in onCreate: leaving this screen holds the next one in
		// place and fades this one out.
		overridePendingTransition(R.anim.hold, R.anim.fadeout);
		super.onPause();
	}

	private void onNavigationClick(View v){
		// The tapped navigation view is recorded before the screen goes back.
		AnalyticsTracker.getInstance().track(v);
		onBackPressed();
	}
}
