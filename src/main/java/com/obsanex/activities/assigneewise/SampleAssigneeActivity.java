/*
 * Builds a unit-by-unit list of assignees from the local database and sends a chosen assignee to
 * EmployeeDetailActivity. onCreate clears groups and starts LoadAssigneesTask. The task's
 * doInBackground fills groups with one AssigneeGroup per unit, and its onPostExecute calls
 * setupList on the main thread. setupList either opens the only assignee at once or shows an
 * adapter with every group expanded, then picks click handlers based on the userwise extra. Every
 * route passes the assignee name, user id, unit id and domain id under the string-resource keys
 * that EmployeeDetailActivity reads.
 */
package com.obsanex.activities.assigneewise;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.data.DatabaseHelper;

import com.aparajitha.obsanex.R;

import analytics.AnalyticsTracker;

import entity.AssigneeGroup;
import filters.FilteredAssignee;
import filters.FilteredDomain;

import java.util.ArrayList;
import java.util.List;

import base.BaseActivity;

import app.request.ObsanexHelper;

import expandable.GroupedListAdapter;

/**
 * Lists assignees grouped by unit. Groups load in the background, then either the single
 * assignee opens directly or all groups are shown expanded.
 */
public class SampleAssigneeActivity extends BaseActivity {

	ExpandableListView expandableList;
	Toolbar toolbar;

	private DatabaseHelper dataSource;

	/**
	 * LoadAssigneesTask fills this, and setupList, openAssignee and onChildClickOpen read it.
	 * Group and child positions from the list index straight into it.
	 */
	private ArrayList<AssigneeGroup> groups = new ArrayList<>();
	private TextView chartMessage;

	/**
	 * These are set from the userwise and is_unit_selected extras, and both stay false when the
	 * intent carries no extras.
	 */
	boolean isUserWise = false;
	boolean isUnitSelected = false;
	/**
	 * Only setupList's auto-open path sets this, so openAssignee finishes this activity in that
	 * case alone.
	 */
	boolean finishOnOpen = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		setContentView(R.layout.sample_assignee);

		initViews();

		// The task appends to groups rather than replacing it, so the list must start empty.
		groups.clear();
		new LoadAssigneesTask().execute();

		// Listview Group click listener
		expandableList.setOnGroupClickListener((parent, v, groupPosition, id) -> onGroupClickPassThrough(parent, v, groupPosition, id));
	}

	private void initViews(){
		expandableList = (ExpandableListView) findViewById(R.id.lvExp);
		chartMessage = (TextView) findViewById(R.id.chart_msg);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
    	dataSource = DatabaseHelper.getInstance(getApplicationContext());

		// getBoolean returns false for a missing key, so only extras that are present and true
		// change the mode.
		if (getIntent().getExtras() != null){
			isUserWise = getIntent().getExtras().getBoolean("userwise");
			isUnitSelected = getIntent().getExtras().getBoolean("is_unit_selected");
		}

		setSupportActionBar(toolbar);
		setTitle(getString(R.string.assignee_title));
		applyTheme();

		toolbar.setNavigationOnClickListener(v -> SampleAssigneeActivity.this.onBackClick(v));
	}

	private void onBackClick(View v){

		onBackPressed();
	}

	private void setupList(){
		// This runs after the background load, so groups is complete here.
		if (groups.size() > 0){
			hideEmptyMessage();

			// A single assignee opens directly when a user or unit was already chosen
			if ((groups.size() == 1 && groups.get(0).getAssignees().size() == 1) && (isUnitSelected || isUserWise)){
				// finishOnOpen must be set before openAssignee, which checks it after starting the
				// next screen. v is null here, so no tap is tracked. For example, one unit holding
				// one assignee with userwise true opens EmployeeDetailActivity and finishes this
				// screen; the same data with both flags false shows the list instead.
				finishOnOpen = true;
				openAssignee(null, 0, 0);
			} else {
				GroupedListAdapter adapter = new GroupedListAdapter(SampleAssigneeActivity.this, groups);
				expandableList.setAdapter(adapter);
				// Every group is expanded, so the assignees are visible without tapping the
				// headers.
				expandAllGroups(adapter);
			}

		} else {
			showEmptyMessage();
		}

		// In user-wise mode, both listeners open the first assignee of the tapped group and return
		// true. Returning true consumes the tap, so the group neither collapses nor expands.
		if (isUserWise) {
			expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
					openAssignee(view, i, 0);
					return true;
				}
			});

			expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long l) {
					openAssignee(view, i, 0);
					return true;
				}
			});
		} else {
			// Otherwise the group listener set in onCreate stays in place and returns false, so
			// groups expand and collapse as usual. A child tap opens exactly the assignee that was
			// tapped.
			expandableList.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> SampleAssigneeActivity.this.onChildClickOpen(parent, v, groupPosition, childPosition, id));
		}
	}

	private boolean onChildClickOpen(ExpandableListView parent, View v,
									 int groupPosition, int childPosition,
									 long id) {
		AnalyticsTracker.getInstance().track(v);

		FilteredDomain assignee = groups.get(groupPosition).getAssignees().get(childPosition);

		// Concatenating with an empty string turns a null name into the text "null" instead of
		// passing null.
		String assigneeName = "" + assignee.getAssignedName();
		int userId = assignee.getUserId();
		int unitId = groups.get(groupPosition).getAssignees().get(childPosition).getUnitId();
		int domainId = groups.get(groupPosition).getAssignees().get(childPosition).getDomainId();

		Intent intent = new Intent(this, EmployeeDetailActivity.class);
		intent.putExtra(getResources().getString(R.string.intent_assignee_name), assigneeName);
		intent.putExtra(getResources().getString(R.string.intent_user_id), userId);
		intent.putExtra(getResources().getString(R.string.intent_unit_id), unitId);
		intent.putExtra(getResources().getString(R.string.intent_domain_id), domainId);

		startActivity(intent);
		// Returning false tells ExpandableListView the click was not handled.
		return false;
	}

	private static boolean onGroupClickPassThrough(ExpandableListView parent, View v, int groupPosition, long id) {
		AnalyticsTracker.getInstance().track(v);
		return false;
	}

	/**
	 * The auto-open path and the user-wise listeners share this method. v is null only for the
	 * auto-open call, which skips tracking.
	 */
	private void openAssignee(View v, int groupPosition, int childPosition){
		if (v != null){
			AnalyticsTracker.getInstance().track(v);
		}

		FilteredDomain assignee = groups.get(groupPosition).getAssignees().get(childPosition);

		String assigneeName = "" + assignee.getAssignedName();
		int userId = assignee.getUserId();
		int unitId = groups.get(groupPosition).getAssignees().get(childPosition).getUnitId();
		int domainId = groups.get(groupPosition).getAssignees().get(childPosition).getDomainId();

		Intent intent = new Intent(this, EmployeeDetailActivity.class);
		intent.putExtra(getResources().getString(R.string.intent_assignee_name), assigneeName);
		intent.putExtra(getResources().getString(R.string.intent_user_id), userId);
		intent.putExtra(getResources().getString(R.string.intent_unit_id), unitId);
		intent.putExtra(getResources().getString(R.string.intent_domain_id), domainId);

		startActivity(intent);

		// Finishing after startActivity removes this list from the back stack. Back from the
		// detail screen then returns to whatever launched this one.
		if (finishOnOpen){
			this.finish();
		}
	}

	private void showEmptyMessage(){
		chartMessage.setVisibility(View.VISIBLE);
	}

	private void hideEmptyMessage(){
		chartMessage.setVisibility(View.GONE);
	}

	private void applyTheme(){
		// Theme values outside 0 to 3 use the first theme.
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
		toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.simpliance_bg_dark));
		toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(this, R.color.simpliance_bg_dark), PorterDuff.Mode.SRC_ATOP);
	}

	/**
	 * As an inner class, the task holds this activity and writes its groups field directly. The
	 * list it returns is that same field.
	 */
	@SuppressLint("StaticFieldLeak")
	private class LoadAssigneesTask extends AsyncTask<Object, Object, ArrayList<AssigneeGroup>>{

		@Override
		protected ArrayList<AssigneeGroup> doInBackground(Object... params) {
			// One group per unit, in the order the dao returns the units.
			List<FilteredAssignee> domains = dataSource.dao.getFilteredAssignees(dataSource);

			// Each unit issues its own dao query for its assignee rows, so a load with 3 units
			// runs 4 queries in total.
			for (int i=0;i<domains.size();i++){
				FilteredAssignee domain = domains.get(i);
				List<FilteredDomain> childs = dataSource.dao.getFilteredDomainsByUnit(dataSource, domain.getUnitId());
				AssigneeGroup group = new AssigneeGroup(domain.getUnitName(), childs);
				groups.add(group);
			}

			return groups;
		}

		@Override
		protected void onPostExecute(ArrayList<AssigneeGroup> assigneeGroups) {
			super.onPostExecute(assigneeGroups);

			// setupList touches views, so it runs here on the main thread rather than in
			// doInBackground.
			setupList();
		}
	}

	private void expandAllGroups(GroupedListAdapter adapter){
		// The count is read from the adapter, so it matches the groups actually bound.
		int count = adapter.getGroupCount();

		for (int i=0;i<count;i++){
			expandableList.expandGroup(i);
		}
	}

	@Override
	protected void onPause() {
		// This sets the exit animation that pairs with the fade-in from onCreate.
		overridePendingTransition(R.anim.hold, R.anim.fadeout);
		super.onPause();
	}
}
