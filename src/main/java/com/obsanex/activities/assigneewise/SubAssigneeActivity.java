/*
 * Presents a searchable list of strings and returns the chosen one to the caller as an activity
 * result. The caller supplies the strings in the listItems extra, a requestCode naming the filter
 * field being picked and, for units, an entityId. Typing filters the SearchAdapter on every
 * change. Tapping a row looks up the id for that text through the dao, sets a result code specific
 * to the request, and finishes. The button and an unmatched request code both finish without
 * calling setResult, which Android delivers to the caller as RESULT_CANCELED.
 */
package com.obsanex.activities.assigneewise;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import app.approval.ui.AssigneeWiseFilterFragment;
import app.data.DatabaseHelper;

import com.aparajitha.obsanex.R;

import analytics.AnalyticsTracker;

import model.ItemFilter;

import java.util.List;

import base.BaseActivity;

import app.request.ObsanexHelper;

import ui.adapters.SearchAdapter;

public class SubAssigneeActivity extends BaseActivity implements SearchView.OnQueryTextListener{
	ListView listView;
	SearchAdapter adapter;
	SearchView editQuery;
	Button rejectButton;

	/**
	 * Both fields default to 0 and keep that value when the extras lack them.
	 */
	int requestCode = 0;
	int entityId = 0;

	/**
	 * This stays null unless the listItems extra is present. readIntentExtras must run before the
	 * ItemFilter below is built from it.
	 */
	public List items;
	private String query;
	DatabaseHelper dataSource;

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.slide_down, R.anim.slide_up);
		setContentView(R.layout.activity_search);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		dataSource = DatabaseHelper.getInstance(getApplicationContext());

		listView = findViewById(R.id.dpr_query_list);
		editQuery = findViewById(R.id.edit_query);
		TextView searchText = editQuery.findViewById(R.id.search_src_text);
		// Typed text passes through ObsanexHelper.nonPrintableFilter before it reaches
		// onQueryTextChange.
		searchText.setFilters(new InputFilter[] {ObsanexHelper.nonPrintableFilter});

		rejectButton = findViewById(R.id.btn_rejected);
		// setupSearchView below sets this to false, and the later call takes effect, so the field
		// starts expanded.
		editQuery.setIconifiedByDefault(true);

		applyButtonBackground();
		setupSearchView();
		readIntentExtras();

		// Both ItemFilter arguments are the same list.
		ItemFilter filter = new ItemFilter(items, items);
		adapter = new SearchAdapter(this, filter.getItems());
		listView.setAdapter(adapter);
		listView.setTextFilterEnabled(true);

		rejectButton.setOnClickListener(v -> SubAssigneeActivity.this.onBackClick(v));

		// Both touch listeners return false, so after the keyboard is hidden the touch still
		// reaches the normal click and scroll handling.
		rejectButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				ObsanexHelper.hideKeyboard(SubAssigneeActivity.this);
				return false;
			}
		});

		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				ObsanexHelper.hideKeyboard(SubAssigneeActivity.this);
				return false;
			}
		});

		listView.setOnItemClickListener((parent, view, position, id) -> SubAssigneeActivity.this.onResultItemClick(parent, view, position, id));
	}

	private void onResultItemClick(AdapterView<?> parent, View v, int position, long id){
		AnalyticsTracker.getInstance().track(v);

		// The adapter builds a row view for this position with no recycled view, and its text is
		// read, so query holds the string shown in that row.
		View rowView = listView.getAdapter().getView(position, null, null);
		TextView valueView = rowView.findViewById(R.id.textView);
		query = valueView.getText().toString();
		AnalyticsTracker.getInstance().track(rowView);

		Intent retIntent = new Intent();
		retIntent.putExtra("selectedValue", query);

		// Each request code is answered with its own result code and the id of the selected value
		switch(requestCode){
			case AssigneeWiseFilterFragment.ASSIGNEEWISE_COUNTRY_REQUEST:
				retIntent.putExtra("id", dataSource.dao.getCountryIdByName(dataSource, query));

				// For example, picking a row for a country request returns code 142 with
				// selectedValue and the country id. The caller tells the fields apart by these
				// codes.
				setResult(142, retIntent);
				break;

			case AssigneeWiseFilterFragment.ASSIGNEEWISE_BUSINESS_REQUEST:
				retIntent.putExtra("id", dataSource.dao.getBusinessGroupIdByName(dataSource, query));

				setResult(144, retIntent);
				break;

			case AssigneeWiseFilterFragment.ASSIGNEEWISE_ENTITY_REQUEST:
				retIntent.putExtra("id", dataSource.dao.getLegalEntityIdByExactName(dataSource, query));

				setResult(146, retIntent);
				break;

			case AssigneeWiseFilterFragment.ASSIGNEEWISE_DIVISION_REQUEST:
				retIntent.putExtra("id", dataSource.dao.getDomainIdByName(dataSource, query));

				setResult(148, retIntent);
				break;

			case AssigneeWiseFilterFragment.ASSIGNEEWISE_UNIT_REQUEST:
				// Unit names are resolved within entityId, which is 0 when the caller sent none.
				retIntent.putExtra("id", dataSource.dao.getUnitIdByName(dataSource, query, entityId));

				setResult(150, retIntent);
				break;

			case AssigneeWiseFilterFragment.ASSIGNEEWISE_USER_REQUEST:
				retIntent.putExtra("id", dataSource.dao.getUserIdByName(dataSource, query));

				setResult(154, retIntent);
				break;
		}
		// If no case matched, this returns to the caller with RESULT_CANCELED and no data.
		finish();
	}

	private void applyButtonBackground(){
		int appTheme = ObsanexHelper.getInstance().getAppTheme(this);

		switch(appTheme){

			case 0:
				setButtonBackground(R.drawable.button_round_one);
				break;

			case 1:
				setButtonBackground(R.drawable.button_round_two);
				break;

			case 2:
				setButtonBackground(R.drawable.button_round_three);
				break;

			case 3:
				setButtonBackground(R.drawable.button_round_four);
				break;

			default:
				break;
		}
	}

	private void setButtonBackground(int resource){
		rejectButton.setBackgroundResource(resource);
	}

	private void readIntentExtras() {
		if (getIntent().getExtras() != null) {

			// getInt returns 0 when the key is missing.
			this.requestCode = getIntent().getExtras().getInt("requestCode");

			// Only a present key overrides the default of 0.
			if (getIntent().getExtras().get("entityId") != null) {
				this.entityId = getIntent().getExtras().getInt("entityId");
			}

			if (getIntent().getStringArrayListExtra("listItems") != null) {
				this.items = getIntent().getStringArrayListExtra("listItems");
			}
		}
	}

	private void setupSearchView(){
		editQuery.setIconifiedByDefault(false);
		editQuery.setOnQueryTextListener(this);
		editQuery.setSubmitButtonEnabled(true);
		editQuery.setQueryHint("Search...");
	}

	private void onBackClick(View v){
		AnalyticsTracker.getInstance().track(v);
		finish();
	}

	@Override
	public boolean onQueryTextSubmit(String s) {
		// Returning false lets SearchView run its default submit handling. Filtering already
		// happens on each text change.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String s) {
		// adapter is assigned in onCreate after setupSearchView registers this listener, so a
		// change before then is skipped.
		if (adapter != null) {
			adapter.filter(s);
		}
		return true;
	}

	@Override
	protected void onPause() {
		// The exit animation reverses the slide used on entry.
		overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
		super.onPause();
	}
}
