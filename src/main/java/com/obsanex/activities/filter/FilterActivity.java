package com.obsanex.activities.filter;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.CompoundButtonCompat;

import app.lists.AssigneeUnit;
import app.lists.ContactListAdapter;
import app.lists.ExpandableGroupAdapter;
import app.lists.ItemListAdapter;
import app.lists.SelectableGroupAdapter;
import app.lists.TabTitleAdapter;
import app.lists.UserArrayAdapter;

import analytics.AnalyticsTracker;

import base.BaseActivity;

import charts.ChartLabel;
import charts.ComplianceAppChart;
import charts.ComplianceCountItem;
import charts.ComplianceCounts;
import charts.CriticalityChart;
import charts.EscalationChart;
import charts.NonComplianceChart;
import charts.TrendChart;

import com.aparajitha.obsanex.R;
import com.obsanex.activities.ClientMainPage;
import com.obsanex.controllers.AppController;
import com.obsanex.services.NativeUtility;

import app.chart.ComplianceChartFragment;

import app.data.DatabaseHelper;
import app.data.EncryptionHelper;
import app.data.NetworkUtil;

import filters.BusinessGroup;
import filters.Category;
import filters.Division;
import filters.FilterTypeItem;

import groups.ExpandableGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import listeners.CategorySelectionListener;
import listeners.ChildListener;
import listeners.CountrySelectionListener;
import listeners.EntitySelectionListener;
import listeners.UnitSelectionListener;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import entities.ActiveCompany;
import entities.DomainItem;
import entities.EntityInfo;

import network.JsonRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import toast.ToastUtil;

import app.request.ObsanexHelper;
import app.request.ComplianceState;
import app.request.RequestFactory;

/**
 * The activity is its own listener: the country, item, entity and expandable adapters are given
 * this instance and report check changes through the country, child, category, unit and entity
 * callbacks below, while the search box reports typing through OnQueryTextListener. All filter
 * state lives in fields of this one instance, so callbacks, panel setups and request building see
 * each other's changes directly without passing state around.
 */
public class FilterActivity extends BaseActivity implements
		android.widget.SearchView.OnQueryTextListener, ChildListener,
		CountrySelectionListener, CategorySelectionListener,
		UnitSelectionListener, EntitySelectionListener
{

	/**
	 * Becomes true the first time setupLegalEntityList finds at least one entity and is not reset
	 * afterwards; returnFilterResult reports the chosen legal entity count only when it is true
	 * and sends 0 otherwise, so entity ids that buildRequestBody adds on its own are not counted
	 * unless the entity panel was loaded.
	 */
	private boolean legalEntitiesLoaded = false;

	private SearchView searchView;
	/**
	 * Shown in place of a panel when the chosen tab has no rows or no country/domain pairs are
	 * selected; the list setups hide it again when they find rows.
	 */
	TextView noRecordsView;
	/**
	 * Parent of all switchable panels; showOnlyView and hideFilterViews change the visibility of
	 * its direct children only, so a panel must be a direct child to be switched by them.
	 */
	private RelativeLayout containerLayout;

	// Request Variables
	private JSONArray requestJson;

	/**
	 * Starts as an empty array so returnFilterResult can serialise it even when no task
	 * distribution reply arrived; only handleTaskDistributionResponse replaces it, with the whole
	 * decrypted reply, and the Clear button resets it.
	 */
	private JSONArray taskDistributionJson = new JSONArray();

	/**
	 * Stays null until a consolidated status-chart reply carries a non-empty chart_data array;
	 * returnFilterResult reads it only when consolidated is set and catches the
	 * NullPointerException of the still-null case.
	 */
	private JSONArray chartDataJson = null;
	/**
	 * Name of the last checked item seen by a selection callback; when several are checked, the
	 * one latest in list order wins, and the value goes back to the caller under the filter name
	 * key.
	 */
	public String filterName;
	/**
	 * Shared scratch list: each selection callback clears and refills it, then hands it to a
	 * setter that copies it into the matching selected list, so clearing it later does not change
	 * those lists. buildRequestBody also passes it to the request builders as it stands, so the
	 * request carries whatever the latest callback left in it.
	 */
	public ArrayList<Integer> selectedRowIds = new ArrayList<>();

	public ArrayList<Integer> selectedBusinessGroupIds = new ArrayList<>();

	public ArrayList<Integer> selectedEntityIds = new ArrayList<>();
	/**
	 * Entity ids derived from the business group choice in loadLegalEntityFilters; the division,
	 * category and unit setups fall back to them when no entity is chosen directly.
	 */
	public ArrayList<Integer> selectedParentIds = new ArrayList<>();
	public ArrayList<Integer> selectedDivisionIds = new ArrayList<>();
	public ArrayList<Integer> selectedCategoryIds = new ArrayList<>();
	public ArrayList<Integer> selectedUnitIds = new ArrayList<>();
	public ArrayList<Integer> selectedCountryIds = new ArrayList<>();
	public ArrayList<Integer> selectedDomainIds = new ArrayList<>();
	/**
	 * Set on Apply by updateSelectedFilterIds to the selected list that matches filterType and
	 * returned under "selected_filter_ids"; it refers to that same list object rather than to a
	 * copy.
	 */
	public ArrayList<Integer> selectedFilterIds = new ArrayList<>();
	/**
	 * The unselected lists record explicit deselections. Every panel rebuild makes fresh items
	 * from the database, and these lists are what uncheck them again; several setups also read
	 * "nothing selected but something unselected" as "show nothing downstream". Their setters
	 * clear and refill the same list object.
	 */
	private ArrayList<Integer> unselectedBusinessGroupIds = new ArrayList<>();
	private ArrayList<Integer> unselectedLegalEntityIds = new ArrayList<>();
	private ArrayList<Integer> unselectedDivisionIds = new ArrayList<>();
	private ArrayList<Integer> unselectedCategoryIds = new ArrayList<>();
	private ArrayList<Integer> unselectedUnitIds = new ArrayList<>();
	/**
	 * Integer maps keyed "d_id" and "c_id"; setupDomainList unchecks a domain only when both keys
	 * match, so a domain is unchecked only under the country it was deselected in.
	 */
	private ArrayList<HashMap<String, Integer>> unselectedDomainMaps = new ArrayList<>();
	private ArrayList<Integer> unselectedCountryIds = new ArrayList<>();
	/**
	 * Chosen country/domain pairs as String maps keyed "c_id" and "d_id"; rebuilt from scratch by
	 * applyFilterAdapter and by the domain callbacks, and passed to most queries and to every
	 * request builder. The business group, legal entity, division, category and unit setups show
	 * no records while it is empty.
	 */
	public ArrayList<HashMap<String, String>> selectedCountryDomains = new ArrayList<>();
	/**
	 * Integer-keyed pairs from the getCategoryPairsBy queries that narrow the unit list; filled
	 * from the chosen divisions, categories, entities or business-group entities and emptied when
	 * those choices become empty. A non-empty list sends setupUnitList through reloadUnitGroups
	 * ahead of every other branch.
	 */
	public ArrayList<HashMap<String, Integer>> unitFilterMaps = new ArrayList<>();
	/**
	 * Built only by loadUnitGroupsForUnselected, from the deselected categories or divisions, and
	 * read by the unit queries that run when everything in one of those tabs is unchecked.
	 */
	public ArrayList<HashMap<String, Integer>> entityFilterMaps = new ArrayList<>();
	private ListView businessGroupList, countryList,
			legalEntityList, divisionList, unitList, categoryList, groupList;
	/**
	 * Expandable lists show rows under a parent name: countries for domains, legal entities for
	 * divisions, categories and units.
	 */
	private ExpandableListView domainList, categoryExpandList, divisionExpandList,
			unitExpandList;

	// Filter Variables
	public String filterType = "";
	/**
	 * Filled from the reply of the monthly trend chart and of the comparative chart, then returned
	 * to the caller.
	 */
	public String comparativeYear = "";
	/**
	 * The tab listener sets exactly one of these for the business group, legal entity, division,
	 * category and unit tabs; other tabs leave them unchanged. selectAllItems and deselectAllItems
	 * act on the first flag that is set, checked in this same order.
	 */
	private boolean businessGroupMode, legalEntityMode, divisionMode,
			categoryMode, unitMode;
	/**
	 * Set by loadLegalEntityFilters to whether it found no parent entities; when true, the
	 * division, category and unit setups build empty lists in their last branch instead of loading
	 * every entity.
	 */
	private boolean noParentSelected = false;
	/**
	 * Starts from the intent extra "isConsolidated"; on Apply it follows whether the Consolidated
	 * tab is active, but only when both date fields are empty. handleComplianceChartResponse and
	 * returnFilterResult branch on it.
	 */
	private boolean consolidated = false;

	// Filter List objects and their adapters
	private List<Category> categoryItems;
	private List<EntityInfo> legalEntities = new ArrayList<>();
	/**
	 * Shared by the division, category and unit panels, so it holds whichever of them was bound
	 * last; the expand helpers and onQueryTextChange work through it and therefore affect only the
	 * most recently bound expandable list.
	 */
	ExpandableGroupAdapter expandableAdapter;
	private List<Division> divisionItems;
	private List<AssigneeUnit> unitItems;

	/**
	 * The country, legal entity and business group adapters are replaced with new instances on
	 * each rebuild rather than updated.
	 */
	private UserArrayAdapter countryAdapter;
	public ContactListAdapter legalEntityAdapter;
	private ItemListAdapter businessGroupAdapter;
	SelectableGroupAdapter domainAdapter;

	// Chart Variables
	private ArrayList<Integer> compliedCounts;
	/**
	 * Recreated on every status-chart reply and emptied again after each chart_data entry is
	 * parsed.
	 */
	private ArrayList<Integer> notCompliedCounts;
	private ArrayList<Integer> delayedCounts;
	private ArrayList<Integer> labelsList;

	// View objects
	private LinearLayout dateLayout;
	private TextView messageView;
	private TextView fromDateView, toDateView;
	/**
	 * Select-all box; in attempt 0 the callbacks keep it checked only while no item of the active
	 * panel is unchecked, and a click on it runs selectAllItems or deselectAllItems.
	 */
	public CheckBox selectAllBox;

	private List<BusinessGroup> businessGroupItems;

	private TabTitleAdapter tabAdapter;
	public List<String> labels;
	public ListView tabList;
	/**
	 * Read from the intent extra "criticality_option", defaulting to an empty string, and passed
	 * only to the status-chart request builder.
	 */
	private String criticalityOption = "";
	private List<FilterTypeItem> filterTypes;
	/**
	 * Non-cancelable dialog shown by showProgress before a request and hidden by each response
	 * handler and by onRequestFailed.
	 */
	public ProgressDialog progressDialog;
	/**
	 * Loaded once in onCreate; its ActiveCompany items keep their checked state across tab
	 * switches because setupCountryList reuses the same objects.
	 */
	public List<ActiveCompany> countries;
	/**
	 * Singleton helper used for all filter queries; most response handlers open their own
	 * DatabaseHelper for the chart tables instead.
	 */
	private DatabaseHelper repository;
	EncryptionHelper jsonCodec;

	/**
	 * Rebuilt by their setups on each visit; the select-all helpers and the adapters change the
	 * selection flags of their children in place.
	 */
	private ArrayList<ExpandableGroup> countryGroups = new ArrayList<>();
	private ArrayList<ExpandableGroup> divisionGroups = new ArrayList<>();
	private ArrayList<ExpandableGroup> categoryGroups = new ArrayList<>();
	private ArrayList<ExpandableGroup> unitGroups = new ArrayList<>();
	private RequestFactory requestFactory;
	/**
	 * Text shown for the server time: the date_time label, the reply's current date and a UTC
	 * suffix; set by the chart handlers and returned to the caller.
	 */
	private String currentDate = "";
	private Button applyButton, clearButton;
	private View divider;

	private Toolbar toolbar;
	/**
	 * Taken from the intent extra "chart_type" when present; passed to the trend and comparative
	 * request builders.
	 */
	private String chartType = "";
	
	/**
	 * Builds one unit group for the first entity of elist only, through
	 * getUnitsFilteredByDomainAndCategory with unitFilterMaps, and skips the group when it has no
	 * units; setupUnitList calls it when attempt is not 0. elist must not be empty, since get(0)
	 * would throw.
	 */
	private void addUnitGroupForEntities(List<EntityInfo> elist) {
		int id = elist.get(0).getId();
		String name = elist.get(0).getName();
		ArrayList<DomainItem> unitlist = repository.queries.getUnitsFilteredByDomainAndCategory(repository, id, ComplianceState.attempt, selectedCountryDomains, unitFilterMaps);
		if(unitlist.size()>0){
			ExpandableGroup g = new ExpandableGroup(name, unitlist);
			unitGroups.add(g);
		}
	}

	/**
	 * Marks the tab whose title equals txt, ignoring case, with a gray background and makes the
	 * others transparent; tab_image is hidden on every row. Each row must be a RelativeLayout with
	 * the title inside child 0 and the image inside child 2.
	 */
	private void highlightTab(final String txt) {

		try {
			if (tabList != null) {

				// getChildAt indexes only rows currently laid out; a null row raises
				// NullPointerException, which the catch absorbs, leaving the remaining rows as
				// they were.
				for (int i = 0; i < tabList.getCount(); i++) {
					RelativeLayout relativeLayout = (RelativeLayout) tabList
							.getChildAt(i);

					View llHorizontal = relativeLayout.getChildAt(0);
					View ivLogo = relativeLayout.getChildAt(2);
					TextView title = (TextView) llHorizontal
							.findViewById(R.id.tab_title);
					ImageView tabImage = (ImageView) ivLogo
							.findViewById(R.id.tab_image);
					tabImage.setVisibility(View.GONE);
					if (txt.equalsIgnoreCase(title.getText().toString())) {
						relativeLayout.setBackgroundColor(getResources()
								.getColor(R.color.percent_gray));
					} else {
						relativeLayout.setBackgroundColor(getResources()
								.getColor(R.color.transparent));
					}
				}

			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Like addUnitGroupForEntities it uses only the first entity, but it queries
	 * getUnitsFilteredByDomainOnly with entityFilterMaps and adds the group even when it holds no
	 * units.
	 */
	private void addUnitGroupsFromEntities(List<EntityInfo> elist) {

			int id = elist.get(0).getId();
			String name = elist.get(0).getName();
			ArrayList<DomainItem> ceList = repository.queries.getUnitsFilteredByDomainOnly(repository, id, ComplianceState.attempt, selectedCountryDomains, entityFilterMaps);
			ExpandableGroup g = new ExpandableGroup(name, ceList);
			unitGroups.add(g);

	}

	/**
	 * Used when every category (isCategory true) or every division in its list is unchecked:
	 * entityFilterMaps is rebuilt from the deselected ids, and units are then looked up through
	 * those pairs.
	 */
	private void loadUnitGroupsForUnselected(boolean isCategory) {
		// Reset first because the two loaders below append to it.
		entityFilterMaps = new ArrayList<>();
		if(isCategory){
			loadUnselectedCategoryMaps();
		} else {
			loadUnselectedDivisionMaps();
		}
		// Chosen entities each get their own group; otherwise entities are reloaded from
		// loadEntityIds, and attempt 0 groups all of them while other attempts use only the first
		// one through addUnitGroupsFromEntities.
		if(selectedEntityIds.size()>0){
			for(Integer id:selectedEntityIds){
				addUnitGroupForEntityByCategory(id, legalEntities, entityFilterMaps);
			}
		} else {
			legalEntities = new ArrayList<>();
			for (Integer id : loadEntityIds()) {
				List<EntityInfo> entityList = repository.queries.getEntitiesByLegalEntity(repository, id, ComplianceState.attempt);
				legalEntities.addAll(entityList);
			}

			if(ComplianceState.attempt==0){
				addUnitGroupsByCategory(legalEntities, entityFilterMaps);
			} else {
				addUnitGroupsFromEntities(legalEntities);
			}

		}

	}

	/**
	 * Runs when unitFilterMaps is non-empty. Chosen entities each get a group; otherwise
	 * legalEntities is reloaded and addUnitGroupsWithMaps groups all of it with the same maps.
	 */
	private void reloadUnitGroups() {
		if(selectedEntityIds.size()>0){
			for(Integer id:selectedEntityIds){
				addUnitGroupForEntity(id, legalEntities, unitFilterMaps);
			}
		} else {
			legalEntities = new ArrayList<>();
			// With attempt not 0 and no entity choice at all, only the entities under the first id
			// from loadEntityIds are used; if some entities were deselected, the list stays empty
			// and no unit groups are made. Every other case loads entities for all ids.
			if(ComplianceState.attempt!=0 && selectedEntityIds.size()==0 && unselectedLegalEntityIds.size()==0){
				List<EntityInfo> entityList = repository.queries.getEntitiesByLegalEntity(repository, loadEntityIds().get(0), ComplianceState.attempt);
				legalEntities.addAll(entityList);
			} else if(ComplianceState.attempt!=0 && selectedEntityIds.size()==0 && unselectedLegalEntityIds.size()>0){
				legalEntities = new ArrayList<>();
			} else {
				for (Integer id : loadEntityIds()) {
					List<EntityInfo> entityList = repository.queries.getEntitiesByLegalEntity(repository, id, ComplianceState.attempt);
					legalEntities.addAll(entityList);
				}
			}

			addUnitGroupsWithMaps(legalEntities, unitFilterMaps);

		}

	}

	/**
	 * Packs the filter state into the result Intent under resource-string keys, then finishes the
	 * activity. Unit, category, division, entity and business group choices go back as counts,
	 * while the item lists themselves travel in a Bundle.
	 */
	private void returnFilterResult() {
		Intent result = new Intent();

		result.putExtra(getResources().getString(R.string.label_filter_type),
				filterType);
		result.putExtra(
				getResources().getString(R.string.label_comparative_year),
				comparativeYear);
		result.putExtra(getResources().getString(R.string.lable_FilterName),
				filterName);
		result.putExtra(getResources().getString(R.string.label_Consolidated),
				consolidated);

		result.putExtra(getResources()
				.getString(R.string.label_countryDomains),
				selectedCountryDomains);
		result.putExtra(getResources().getString(R.string.label_from_date),
				fromDateView.getText().toString());
		result.putExtra(getResources().getString(R.string.label_to_date),
				toDateView.getText().toString());
		result.putExtra(getResources().getString(R.string.label_current_date),
				currentDate);
		result.putExtra(
				getResources().getString(R.string.label_selected_units),
				selectedUnitIds.size());
		result.putExtra(
				getResources().getString(R.string.label_selected_categories),
				selectedCategoryIds.size());
		result.putExtra(
				getResources().getString(R.string.label_selected_divisions),
				selectedDivisionIds.size());
		result.putExtra(
				getResources().getString(R.string.td_filter_response),
				taskDistributionJson.toString());
		if (legalEntitiesLoaded) {
			result.putExtra(
					getResources().getString(
							R.string.label_selected_entities),
					selectedEntityIds.size());
		} else {
			result.putExtra(
					getResources().getString(
							R.string.label_selected_entities), 0);
		}
		result.putExtra(
				getResources().getString(
						R.string.label_selected_business_groups),
				selectedBusinessGroupIds.size());
		result.putExtra("selected_filter_ids", selectedFilterIds);

		// The item lists are built only when their panel is opened, so any of them may be null
		// here; the casts require each list to be an ArrayList of Parcelable items.
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList(
				getResources().getString(R.string.label_Units),
				(ArrayList<? extends Parcelable>) unitItems);
		bundle.putParcelableArrayList(
				getResources().getString(R.string.label_Categories),
				(ArrayList<? extends Parcelable>) categoryItems);
		bundle.putParcelableArrayList(
				getResources().getString(R.string.label_Divisions),
				(ArrayList<? extends Parcelable>) divisionItems);
		bundle.putParcelableArrayList(
				getResources().getString(R.string.label_LegalEntities),
				(ArrayList<? extends Parcelable>) legalEntities);
		bundle.putParcelableArrayList(
				getResources().getString(R.string.label_BusinessGroups),
				(ArrayList<? extends Parcelable>) businessGroupItems);

		result.putExtras(bundle);
		// The raw consolidated chart array is sent only in consolidated mode; when no non-empty
		// array arrived, the NullPointerException is caught and the extra is left out.
		if (consolidated) {
			try {
				result.putExtra(
						getResources().getString(R.string.label_jsonObject),
						chartDataJson.toString());
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}

		// The result code is ComplianceState.maxRetries; the caller reads the extras under the
		// same resource-string keys used above.
		setResult(ComplianceState.maxRetries, result);

		finish();

	}

	/**
	 * Checks every item of the active panel, empties its unselected list so the next rebuild
	 * unchecks nothing, and rebinds the adapter so the rows redraw. The selected id lists are left
	 * to the adapter callbacks.
	 */
	private void selectAllItems() {
		if (businessGroupMode) {
			unselectedBusinessGroupIds.clear();
			for (BusinessGroup item : businessGroupItems) {
				item.setSelected(true);
			}
			setBusinessGroupAdapter((ArrayList<BusinessGroup>) businessGroupItems);
		} else if (legalEntityMode) {
			unselectedLegalEntityIds.clear();
			for (EntityInfo item : legalEntities) {
				item.setSelected(true);
			}
			setLegalEntityAdapter((ArrayList<EntityInfo>) legalEntities);
		} else if (divisionMode) {
			unselectedDivisionIds.clear();
			for (ExpandableGroup group : divisionGroups) {
				for (DomainItem g : group.getChildren()) {
					g.setSelected(true);
				}
			}
			setDivisionAdapter(divisionGroups);
		} else if (categoryMode) {
			unselectedCategoryIds.clear();
			for (ExpandableGroup group : categoryGroups) {
				for (DomainItem c : group.getChildren()) {
					c.setSelected(true);
				}
			}
			setCategoryAdapter(categoryGroups);
		} else if (unitMode) {
			unselectedUnitIds.clear();
			for (ExpandableGroup group : unitGroups) {
				for (DomainItem u : group.getChildren()) {
					u.setSelected(true);
				}
			}
			setUnitAdapter(unitGroups);
		}
	}

	/**
	 * Unchecks every item of the active panel and records each id as unselected, so downstream
	 * setups see "nothing selected but something unselected" and the next rebuild keeps the items
	 * unchecked.
	 */
	private void deselectAllItems() {

		if (businessGroupMode) {
			unselectedBusinessGroupIds.clear();
			for (BusinessGroup item : businessGroupItems) {
				item.setSelected(false);
				unselectedBusinessGroupIds.add(item.getId());
			}
			setBusinessGroupAdapter((ArrayList<BusinessGroup>) businessGroupItems);
		} else if (legalEntityMode) {
			unselectedLegalEntityIds.clear();
			for (EntityInfo item : legalEntities) {
				item.setSelected(false);
				unselectedLegalEntityIds.add(item.getId());
			}
			setLegalEntityAdapter((ArrayList<EntityInfo>) legalEntities);
		} else if (divisionMode) {
			unselectedDivisionIds.clear();
			for (ExpandableGroup group : divisionGroups) {
				for (DomainItem g : group.getChildren()) {
					g.setSelected(false);
					unselectedDivisionIds.add(g.getDomainId());
				}
			}
			setDivisionAdapter(divisionGroups);
		} else if (categoryMode) {
			unselectedCategoryIds.clear();
			for (ExpandableGroup group : categoryGroups) {
				for (DomainItem c : group.getChildren()) {
					c.setSelected(false);
					unselectedCategoryIds.add(c.getDomainId());
				}
			}
			setCategoryAdapter(categoryGroups);
		} else if (unitMode) {
			unselectedUnitIds.clear();
			for (ExpandableGroup group : unitGroups) {
				for (DomainItem u : group.getChildren()) {
					u.setSelected(false);
					unselectedUnitIds.add(u.getDomainId());
				}
			}
			setUnitAdapter(unitGroups);
		}
	}

	/**
	 * Dismisses through runOnUiThread; when the dialog is not showing nothing happens.
	 */
	private void hideProgressDialog() {
		if (progressDialog.isShowing()) {
			try {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
					}
				});
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows the empty message in place of every panel and hides the search box.
	 */
	private void showNoRecordsMessage(){
		noRecordsView.setVisibility(View.VISIBLE);
		searchView.setVisibility(View.GONE);
		hideFilterViews();
	}

	/**
	 * Picks the selected list matching filterType for the "selected_filter_ids" extra; the Group
	 * and Consolidated types match none of these branches, so the list stays empty for them.
	 */
	private void updateSelectedFilterIds(){
		selectedFilterIds = new ArrayList<>();
		if (this.filterType.equals(getResources().getString(R.string.type_filter_BusinessGroup))) {
			selectedFilterIds = this.selectedBusinessGroupIds;
		} else if (this.filterType.equals(getResources().getString(R.string.type_filter_LegalEntity))) {
			selectedFilterIds = this.selectedEntityIds;
		} else if (this.filterType.equals(getResources().getString(
				R.string.label_type_Division))) {
			selectedFilterIds = this.selectedDivisionIds;
		} else if (this.filterType.equals(getResources().getString(
				R.string.label_type_Category))) {
			selectedFilterIds = this.selectedCategoryIds;
		} else if (this.filterType.equals(getResources().getString(
				R.string.label_type_Unit))) {
			selectedFilterIds = this.selectedUnitIds;
		}
	}

	/**
	 * Must run before initTabNames and initFilterTypes, which append to these lists.
	 */
	private void initFilterLists(){
		labels = new ArrayList<>();
		filterTypes = new ArrayList<>();
	}

	/**
	 * Hides the dialog and waits 1000 ms before handleRequestError shows its toast or logs out;
	 * the Handler posts to the thread that created it.
	 */
	private void onRequestFailed(final VolleyError error) {
		hideProgressDialog();

		final Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run() {
				handleRequestError(error);
			}
		}, 1000);
	}

	/**
	 * Used by setupLegalEntityList to learn whether any business group exists for the current
	 * pairs; the call also refreshes businessGroupItems and rebinds the business group adapter.
	 */
	private boolean hasBusinessGroups() {
		setupBusinessGroupList(null, false);
		return businessGroupItems.size() > 0;
	}



	/**
	 * Validates in a fixed order and toasts only the first failure: a country, a domain, at least
	 * one pick in the tab named by filterType, then either both dates or neither. Only when all
	 * checks pass does it record the filter ids and call applyFilter.
	 */
	private void submitFilter(boolean isConsolidated) {

		if (selectedCountryIds.size() == 0) {

			ToastUtil.show(
					getApplicationContext(),
					getResources().getString(R.string.message_Country_Required),
					Toast.LENGTH_SHORT, 3);
		} else if (selectedDomainIds.size() == 0) {
			ToastUtil.show(
					getApplicationContext(),
					getResources().getString(R.string.message_Domain_Required),
					Toast.LENGTH_SHORT, 3);

		} else if(this.filterType.equals(getResources()
				.getString(R.string.type_filter_BusinessGroup)) && selectedBusinessGroupIds.size()<=0){
			ToastUtil.show(
					getApplicationContext(),
					getResources().getString(
							R.string.message_BusinessGroup_Required),
					Toast.LENGTH_SHORT, 3);

		} else if(this.filterType.equals(getResources()
				.getString(R.string.type_filter_LegalEntity)) && selectedEntityIds.size()<=0){
			ToastUtil.show(
					getApplicationContext(),
					getResources().getString(
							R.string.message_Legal_Entity_Required),
					Toast.LENGTH_SHORT, 3);
		} else if(this.filterType.equals(getResources()
				.getString(R.string.label_type_Division)) && selectedDivisionIds.size()<=0){
			ToastUtil.show(
					getApplicationContext(),
					getResources().getString(
							R.string.message_Division_Required),
					Toast.LENGTH_SHORT, 3);
		} else if(this.filterType.equals(getResources()
				.getString(R.string.label_type_Category)) && selectedCategoryIds.size()<=0){
			ToastUtil.show(
					getApplicationContext(),
					getResources().getString(
							R.string.message_Category_Required),
					Toast.LENGTH_SHORT, 3);
		} else if(this.filterType.equals(getResources()
				.getString(R.string.label_type_Unit)) && selectedUnitIds.size()<=0){
			ToastUtil.show(
					getApplicationContext(),
					getResources().getString(
							R.string.message_Unit_Required),
					Toast.LENGTH_SHORT, 3);
		}else if((ObsanexHelper.isEmptyString(this.fromDateView.getText().toString()) && !ObsanexHelper.isEmptyString(this.toDateView.getText().toString())) ||
				(!ObsanexHelper.isEmptyString(this.fromDateView.getText().toString()) && ObsanexHelper.isEmptyString(this.toDateView.getText().toString()))){
			ToastUtil.show(
					getApplicationContext(),
					getResources().getString(
							R.string.message_Date_Required),
					Toast.LENGTH_SHORT, 3);
		}  else {

			// Must run before applyFilter so "selected_filter_ids" matches the tab in use when
			// Apply was pressed.
			updateSelectedFilterIds();
			
			// With a date range set, consolidated keeps its previous value, from the intent or an
			// earlier Apply.
			if(ObsanexHelper.isEmptyString(this.fromDateView.getText().toString()) && ObsanexHelper.isEmptyString(this.toDateView.getText().toString())){
				consolidated = isConsolidated;
			}

			applyFilter();
		}

	}

	/**
	 * A missing network response or any status other than 401 gives a generic failure toast; 401
	 * clears app data, logs out and closes the activity.
	 */
	private void handleRequestError(VolleyError error) {
		NetworkResponse response = error.networkResponse;

		if (response == null || response.statusCode != 401) {
			ToastUtil.show(FilterActivity.this,
					getString(R.string.process_failed), Toast.LENGTH_LONG,
					3);
		} else {
			AppController.getInstance().clearAppData();
			ObsanexHelper.logout(FilterActivity.this);
			ToastUtil.show(this, getString(R.string.session_expired),
					Toast.LENGTH_SHORT, 3);
			finish();
		}
	}

	/**
	 * Each create listener method wraps one handler in a lambda; createChartListener chooses among
	 * them by ComplianceState.attempt.
	 */
	@SuppressLint("LongLogTag")
	private Response.Listener<JsonRequest.ApiResponse> createRiskChartListener() {
		return response -> handleRiskChartResponse(response);
	}

	/**
	 * Parses and saves the risk chart data to the database
	 */
	private void handleRiskChartResponse(JsonRequest.ApiResponse response) {
		// Each chart handler reads element 0 of the decrypted JSON array as a status string and
		// element 1 as the data object. For the risk chart, success replaces the single
		// ComplianceAppChart row built from the first objects of the two count arrays.
		String msg = "";
		hideProgressDialog();
		String jsonData = response.body;
		try {

			JSONArray jsonArrayChart = new JSONArray(
					jsonCodec.decryptWithDdKey(jsonData));

			DatabaseHelper databaseHelper = new DatabaseHelper(
					getApplicationContext());

			msg = jsonArrayChart.getString(0);

			if (msg.equals(getResources().getString(
					R.string.risk_chart_success))) {

				// The table is emptied only on success, so a failed reply keeps the previous
				// chart.
				databaseHelper.chartStore.clearComplianceAppChart(databaseHelper);

				JSONObject riskdata = jsonArrayChart
						.getJSONObject(1);
				JSONArray chartDataDN = riskdata.getJSONArray(
						getResources().getString(
								R.string.risk_chart_data_dn));
				JSONArray chartDataNU = riskdata.getJSONArray(
						getResources().getString(
								R.string.risk_chart_data_nu));

				if (!riskdata.isNull(getResources().getString(
						R.string.label_current_date))) {
					currentDate = getResources().getString(
							R.string.date_time)
							+ riskdata.getString(getResources()
									.getString(
											R.string.label_current_date))
							+ " (UTC)";
				}

				int delayCount = chartDataDN
						.getJSONObject(0)
						.getInt(getResources().getString(
								R.string.delayed_compliance_count));
				int notCompliedCount = chartDataDN
						.getJSONObject(0)
						.getInt(getResources().getString(
								R.string.not_complied_count));
				// isnotapplicable becomes 1 only when the reply carries a non-null not-applicable
				// count, so the stored row can tell an absent count from a real 0.
				int notApplicableCount = 0;
				int isnotapplicable = 0;
				if (!chartDataNU
						.getJSONObject(0)
						.isNull(getResources().getString(
								R.string.not_applicable_count))) {
					notApplicableCount = chartDataNU
							.getJSONObject(0)
							.getInt(getResources().getString(
									R.string.not_applicable_count));
					isnotapplicable = 1;
				}

				int notOpted = chartDataNU
						.getJSONObject(0)
						.getInt(getResources().getString(
								R.string.not_opted_count));
				int unAssigned = chartDataNU
						.getJSONObject(0)
						.getInt(getResources().getString(
								R.string.unassign_count));

				// Concatenation turns element 0 into a string whether it arrived as a number or as
				// text.
				String years = "" + riskdata.getJSONArray(
						getResources().getString(R.string.years))
						.get(0);

				// Only a value containing "-" is saved as the domain years; anything else saves an
				// empty string.
				if(years.contains("-")){
					ObsanexHelper.getInstance().saveDomainYears(
							FilterActivity.this, years);
				} else {
					ObsanexHelper.getInstance().saveDomainYears(
							FilterActivity.this, "");
				}

				// The row id is 0, and it is the only row after the clear above.
				ComplianceAppChart chart = new ComplianceAppChart(
						0, delayCount, notCompliedCount, notOpted,
						unAssigned, notApplicableCount, isnotapplicable);
				databaseHelper.chartSink.insertComplianceAppChart(databaseHelper, chart);

			}

		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// The finally block decides the outcome from msg: success returns the result, an
			// invalid session logs out and closes, and any other status, including a parse failure
			// that leaves msg empty, leaves the activity open with the dialog hidden.
			if (msg.equals(getResources().getString(
					R.string.risk_chart_success))) {
				returnFilterResult();

			} else if (msg.equals(getResources().getString(
					R.string.invalid_session))) {
				ToastUtil.show(FilterActivity.this,
						getString(R.string.session_expired),
						Toast.LENGTH_LONG, 3);
				ObsanexHelper.logout(getApplicationContext());
				finish();

			}
		}
	}

	/**
	 * Creates a criticality chart listener
	 */
	@SuppressLint("LongLogTag")
	private Response.Listener<JsonRequest.ApiResponse> createCriticalityListener() {
		return response -> handleCriticalityResponse(response);
	}

	/**
	 * Success replaces the single CriticalityChart row with the three counts and the year read
	 * from the first element of the criticality_data array; the outcome rules match the risk chart
	 * handler.
	 */
	private void handleCriticalityResponse(JsonRequest.ApiResponse response) {
		hideProgressDialog();
		String jsonData = response.body;
		String msg = "";
		try {

			JSONArray jsonArrayChart = new JSONArray(
					jsonCodec.decryptWithDdKey(jsonData));

			DatabaseHelper databaseHelper = new DatabaseHelper(
					getApplicationContext());

			msg = jsonArrayChart.getString(0);

			if (msg.equals(getResources().getString(
					R.string.criticality_success))) {

				// Cleared only on success, so a failed reply keeps the previous chart.
				databaseHelper.chartStore.clearCriticalityStatusChart(databaseHelper);

				JSONObject chartObject = jsonArrayChart
						.getJSONObject(1);
				JSONArray chartDataArray = chartObject
						.getJSONArray(getResources().getString(
								R.string.criticality_data));

				if (!chartObject.isNull(getResources().getString(
						R.string.label_current_date))) {
					currentDate = getResources()
							.getString(R.string.date_time)
							+ chartObject
									.getString(getResources()
											.getString(
													R.string.label_current_date))
							+ " (UTC)";
				}

				int countA = chartDataArray.getJSONObject(0).getInt(
						getResources().getString(
								R.string.count_a));
				int countB = chartDataArray.getJSONObject(0).getInt(
						getResources().getString(
								R.string.count_b));
				int countC = chartDataArray.getJSONObject(0).getInt(
						getResources().getString(
								R.string.count_c));

				int year = chartDataArray.getJSONObject(0).getInt(
						getResources().getString(
								R.string.object_chart_year));

				CriticalityChart criticalityChart = new CriticalityChart(
						0, countA, countB, countC, year);
				databaseHelper.chartSink.insertCriticalityChart(databaseHelper,
						criticalityChart);

			}

		} catch (JSONException e) {
			e.printStackTrace();
		} finally {

			if (msg.equals(getResources().getString(
					R.string.criticality_success))) {
				returnFilterResult();

			} else if (msg.equals(getResources().getString(
					R.string.invalid_session))) {
				ToastUtil.show(FilterActivity.this,
						getString(R.string.session_expired),
						Toast.LENGTH_LONG, 3);
				ObsanexHelper.logout(getApplicationContext());
				finish();

			}
		}
	}

	/**
	 * One error listener serves every chart request, whatever the attempt.
	 */
	private Response.ErrorListener createErrorListener() {
		return error -> onRequestFailed(error);
	}

	
	 /**
     * Parses and saves the Compliance Trend Chart data to the database
     * @param response server ApiResponse
     */
	private void handleComplianceTrendResponse(JsonRequest.ApiResponse response)
	{
		// Both escalation tables are emptied before parsing, so a reply that fails to parse leaves
		// them empty rather than showing the old trend. An empty reply array leaves msg empty, so
		// nothing is returned.
		String msg = "";
		hideProgressDialog();

		String jsonData = response.body;

		try {
			JSONArray jsonArrayChart = new JSONArray(jsonCodec.decryptWithDdKey(jsonData));

			DatabaseHelper db = new DatabaseHelper(getApplicationContext());

			db.chartStore.clearEscalationChart(db);
			db.chartStore.clearEscalationChartYears(db);

			if (jsonArrayChart.length() > 0) {
				msg = jsonArrayChart.getString(0);

				JSONObject chartObject = jsonArrayChart.getJSONObject(1);
				
				// The reply's "char_type" field, compared ignoring case, selects monthly rows with
				// a comparative year, or yearly rows without one.
				if(chartObject.getString("char_type").equalsIgnoreCase("Month")){
					
					if (!chartObject.isNull(getResources().getString(R.string.label_current_date))) {
						currentDate = getResources().getString(R.string.date_time)
								+ chartObject.getString(getResources().getString(R.string.label_current_date))
								+ getResources().getString(R.string.utc);
					}
					
					JSONArray data = chartObject.getJSONArray(getResources().getString(R.string.compliance_data));
					for (int j = 0; j < data.length(); j++) {
						
						JSONObject complianceData = data.getJSONObject(j);

						int notCompliedCount = complianceData.getInt(
								getResources()
										.getString(R.string.not_complied_count));

						int compliedCount = complianceData.getInt(
								getResources()
										.getString(R.string.complied_count));

						int delayedCount = complianceData.getInt(
								getResources()
										.getString(R.string.delayed_compliance_count));
						
						String month = complianceData.getString(
								getResources()
								.getString(R.string.chart_month));

						
						// Row j of the reply becomes EscalationChart j, so stored order follows
						// the reply.
						EscalationChart escalationChart = new EscalationChart(j, notCompliedCount, compliedCount, delayedCount,month);
						db.chartSink.insertEscalationChart(db, escalationChart);
					}
					
					// The monthly form also stores the comparative year and the years string as a
					// separate row.
					comparativeYear = chartObject.getString(getResources().getString(
									R.string.object_chart_year));
					String years = chartObject.getString(getResources().getString(
					R.string.years));
					db.chartSink.insertEscalationChartYears(db, comparativeYear, years);
					
				} else {

					JSONArray data = chartObject.getJSONArray(getResources().getString(R.string.compliance_data));
					for (int j = 0; j < data.length(); j++) {
						JSONObject complianceData = data.getJSONObject(j);

						int notCompliedCount = complianceData.getInt(
								getResources()
										.getString(R.string.not_complied_count));

						int compliedCount = complianceData.getInt(
								getResources()
										.getString(R.string.complied_count));

						int delayedCount = complianceData.getInt(
								getResources()
										.getString(R.string.delayed_compliance_count));

						// JSONObject.get returns an Integer for a whole-number value, which is
						// turned into text; other values are read as strings.
						String sumyear = complianceData.get(
								getResources()
										.getString(
												R.string.object_chart_year)) instanceof Integer ? ""
								+ complianceData
										.getInt(getResources()
												.getString(
														R.string.object_chart_year))
								: complianceData.getString(getResources()
										.getString(
												R.string.object_chart_year));

						EscalationChart escalationChart = new EscalationChart(j, notCompliedCount, compliedCount, delayedCount,sumyear);
						db.chartSink.insertEscalationChart(db, escalationChart);

					}
				}
			}

		} catch (Exception e) {
			// Any exception, not only JSON ones, ends parsing here; rows inserted before it stay
			// stored.
			e.printStackTrace();
		} finally {
			if (msg.equals(getResources().getString(R.string.compliance_trend_success))) {
				returnFilterResult();
			} else if (msg.equals(getResources().getString(R.string.invalid_session))) {
				ToastUtil.show(this, getString(R.string.session_expired),
						Toast.LENGTH_LONG, 3);
				ObsanexHelper.logout(getApplicationContext());
				finish();
			}
		}
	}
	

	/**
	 * Creates a chart data listener
	 */
	@SuppressLint("LongLogTag")
	private Response.Listener<JsonRequest.ApiResponse> createComplianceTrendListener() {
		return response -> handleComplianceTrendResponse(response);
	}

	private void handleComplianceChartResponse(JsonRequest.ApiResponse response)
	{
		// Either status-chart success string counts as success. The status and counts tables are
		// both cleared before parsing, so a failed reply leaves them empty.
		String msg = "";
		hideProgressDialog();

		String jsonData = response.body;
		compliedCounts = new ArrayList<>();
		notCompliedCounts = new ArrayList<>();
		delayedCounts = new ArrayList<>();
		labelsList = new ArrayList<>();
		try {
			ArrayList<HashMap<String, String>> cListMap = new ArrayList<>();
			JSONArray jsonArrayChart = new JSONArray(jsonCodec.decryptWithDdKey(jsonData));

			DatabaseHelper databaseHelper = new DatabaseHelper(getApplicationContext());

			databaseHelper.chartStore.clearComplianceStatusChart(databaseHelper);
			databaseHelper.chartStore.clearCountsTable(databaseHelper);

			msg = jsonArrayChart.getString(0);

			if (msg.equals(getResources().getString(
					R.string.load_chart_compliance_chart_success))
					|| msg.equals(getResources()
							.getString(
									R.string.load_chart_compliance_criticality_chart_success))) {

				// In consolidated mode only the chart_data array is kept for returnFilterResult;
				// an empty one shows a no-records toast, but the success status still returns the
				// result, without the array.
				if (consolidated) {
					JSONArray consolidatedJsonArray = jsonArrayChart
							.getJSONObject(1).getJSONArray(
									getResources().getString(
											R.string.chart_data));
					if (consolidatedJsonArray.length() > 0) {
						chartDataJson = consolidatedJsonArray;
					} else {
						ToastUtil.show(
								FilterActivity.this,
								getResources().getString(
										R.string.no_records_found),
								Toast.LENGTH_LONG,
								4);
					}
				} else {

					JSONObject chartObject = jsonArrayChart.getJSONObject(1);
					if (!chartObject.isNull(getResources().getString(R.string.label_current_date))) {
						currentDate = getResources().getString(R.string.date_time)
								+ chartObject.getString(getResources().getString(R.string.label_current_date))
								+ getResources().getString(R.string.utc);
					}
					JSONArray chartArray = chartObject.getJSONArray(getResources().getString(R.string.chart_data));
					// The whole chart_data array is saved through saveFilterJson before its rows
					// are parsed.
					ObsanexHelper.getInstance().saveFilterJson(FilterActivity.this, chartArray);

					for (int a = 0; a < chartArray.length(); a++) {

						JSONObject jsonObject = chartArray.getJSONObject(a);

						JSONArray jarray;

						// Each entry carries its rows under compliance_criticality_data when that
						// key is present, else under c_data; the entry's filter_type_id tags every
						// row it holds.
						if (jsonObject
								.has(getResources()
										.getString(
												R.string.compliance_criticality_data))) {
							jarray = jsonObject
									.getJSONArray(getResources()
											.getString(
													R.string.compliance_criticality_data));
						} else {
							jarray = jsonObject.getJSONArray(getResources()
									.getString(R.string.c_data));
						}
						int filterTypeId = jsonObject
								.getInt(getResources().getString(
										R.string.filter_type_id));

						for (int rowIndex = 0; rowIndex < jarray.length(); rowIndex++) {
							HashMap<String, String> map = new HashMap<>();
							int year = 0;

							JSONObject countObject = jarray.getJSONObject(rowIndex);

							int countryId = countObject.getInt(getResources()
									.getString(R.string.c_id));
							int inprogressCount = countObject.getInt(
									getResources().getString(
											R.string.inprogress_compliance_count));
							int notCompliedCount = countObject.getInt(
									getResources().getString(
											R.string.not_complied_count));
							int delayCount = countObject.getInt(
									getResources().getString(
											R.string.delayed_compliance_count));
							int compliedCount = countObject.getInt(getResources()
									.getString(R.string.complied_count));
							int domainID = countObject.getInt(getResources()
									.getString(R.string.d_id));

							map.put(getResources().getString(R.string.label_type_Country), "" + countryId);
							map.put(getResources().getString(R.string.label_type_Domain), "" + domainID);
							cListMap.add(map);

							// The year stays 0 when the string equals the type_none text or
							// parseDomainYear throws NumberFormatException.
							String yearString = countObject.getString(getResources().getString(R.string.year));

							if (!yearString.equalsIgnoreCase(getResources().getString(R.string.type_none))) {

								try {
									year = ObsanexHelper.getInstance()
											.parseDomainYear(FilterActivity.this, yearString);
								} catch (NumberFormatException e) {
									e.printStackTrace();
								}
							}

							compliedCounts.add(compliedCount);
							delayedCounts.add(delayCount);
							notCompliedCounts.add(notCompliedCount);
							delayedCounts.add(delayCount);

							// rowIndex counts rows within one chart_data entry, so the stored index
							// restarts at 0 for each filter type id.
							ComplianceCountItem complianceCountItem = new ComplianceCountItem(
									rowIndex, countryId, compliedCount,
									notCompliedCount, inprogressCount, delayCount,
									domainID, year, filterTypeId);
							// Each row goes to two tables: the full status row and a per-country
							// counts row.
							databaseHelper.chartSink.insertComplianceStatusChart(complianceCountItem, databaseHelper);
							
							ComplianceCounts complianceCounts = new ComplianceCounts(countryId, compliedCount, notCompliedCount, 
									inprogressCount, delayCount);

							databaseHelper.chartSink.insertComplianceCounts(databaseHelper, complianceCounts);
						}
						compliedCounts.clear();
						notCompliedCounts.clear();
						delayedCounts.clear();
						labelsList.clear();
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} finally {

			if (msg.equals(getResources().getString(R.string.load_chart_compliance_chart_success))
					|| msg.equals(getResources()
							.getString(R.string.load_chart_compliance_criticality_chart_success))) {
				returnFilterResult();

			} else if (msg.equals(getResources().getString(R.string.invalid_session))) {
				ToastUtil.show(this, getString(R.string.session_expired), Toast.LENGTH_LONG,
						3);
				ObsanexHelper.logout(getApplicationContext());
				finish();

			}
		}
	}

	/**
	 * Creates a chart data listener
	 */
	@SuppressLint("LongLogTag")
	private Response.Listener<JsonRequest.ApiResponse> createComplianceChartListener() {
		return response -> handleComplianceChartResponse(response);
	}

	private void handleNotCompliedResponse(JsonRequest.ApiResponse response){
		hideProgressDialog();

		String jsonData = response.body;
		String msg = "";
		try {

			JSONArray jsonArrayChart = new JSONArray(
					jsonCodec.decryptWithDdKey(jsonData));

			DatabaseHelper databaseHelper = new DatabaseHelper(
					getApplicationContext());

			for (int i = 0; i < jsonArrayChart.length(); i++) {

				msg = jsonArrayChart.getString(0);

				if (msg.equals(getResources().getString(
						R.string.not_complied_success))) {
					databaseHelper.chartStore.clearNonComplianceStatusChart(databaseHelper);
					JSONObject chartObject = jsonArrayChart
							.getJSONObject(1);
					if (!chartObject.isNull(getResources().getString(
							R.string.label_current_date))) {
						currentDate = getResources().getString(
								R.string.date_time)
								+ chartObject.getString(getResources()
										.getString(
												R.string.label_current_date))
								+ " (UTC)";
					}

					// The four counts are read straight from the data object and stored as one
					// NonComplianceChart row with id 0; success returns the result as in the other
					// handlers.
					int count0_30 = chartObject.getInt(getResources()
							.getString(R.string.count_0_30));
					int count31_60 = chartObject.getInt(getResources()
							.getString(R.string.count_31_60));
					int count61_90 = chartObject.getInt(getResources()
							.getString(R.string.count_61_90));
					int countabove90 = chartObject.getInt(getResources()
							.getString(R.string.count_above_90));

					NonComplianceChart chart = new NonComplianceChart(0,
							count0_30, count31_60, count61_90, countabove90);
					databaseHelper.chartSink.insertNonComplianceStatusChart(databaseHelper, chart);

				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} finally {

			if (msg.equals(getResources().getString(
					R.string.not_complied_success))) {

				returnFilterResult();

			} else if (msg.equals(getResources().getString(
					R.string.invalid_session))) {
				ToastUtil.show(this, getString(R.string.session_expired),
						Toast.LENGTH_LONG, 3);
				ObsanexHelper.logout(getApplicationContext());
				finish();
			}

		}
	}

	/**
	 * Takes a resolved color value; callers pass the result of getColor, not a resource id.
	 */
	private void setStatusBarColor(int colorID){
		getWindow().setStatusBarColor(colorID);
	}

	/**
	 * Creates a chart data listener
	 */
	@SuppressLint("LongLogTag")
	private Response.Listener<JsonRequest.ApiResponse> createNotCompliedListener() {
		return response -> handleNotCompliedResponse(response);
	}

	private void handleTaskDistributionResponse(JsonRequest.ApiResponse response){
		hideProgressDialog();

		String jsonData = response.body;

		try {
			JSONArray jsonArrayChart = new JSONArray(
					jsonCodec.decryptWithDdKey(jsonData));

			// Success stores the whole decrypted array rather than database rows, and
			// returnFilterResult sends it back as a string; parse failures are only printed,
			// leaving the activity open.
			String msg = jsonArrayChart.getString(0);
			if (msg.equals(getResources().getString(R.string.task_distribution_chart_success))) {

				taskDistributionJson = jsonArrayChart;
				returnFilterResult();
			} else if (msg.equals(getResources().getString(
					R.string.invalid_session))) {
				ToastUtil.show(this, getString(R.string.session_expired),
						Toast.LENGTH_LONG, 3);
				ObsanexHelper.logout(getApplicationContext());
				finish();

			}
		} catch (JSONException | NullPointerException e) {
			e.printStackTrace();
		}
	}

	private void initViews()
	{
		// filterType starts as the Group label, so Apply without choosing another tab submits a
		// group-based filter.
		filterType = getResources().getString(R.string.label_type_Group);
		noRecordsView = findViewById(R.id.noRecords);
		selectAllBox = findViewById(R.id.selectAll);
		searchView = findViewById(R.id.searchView1);
		containerLayout = findViewById(R.id.mContainer);

		// Get the views for the filter types and filter list
		tabList = findViewById(R.id.tabs);
		toolbar = findViewById(R.id.toolbar);

		countryList = findViewById(R.id.countryList);
		domainList = findViewById(R.id.domainList);

		groupList = findViewById(R.id.groupList);
		businessGroupList = findViewById(R.id.bgList1);
		legalEntityList = findViewById(R.id.legalList);
		divisionList = findViewById(R.id.divList);
		divisionExpandList = findViewById(R.id.divList1);
		categoryList = findViewById(R.id.catList);
		categoryExpandList = findViewById(R.id.catList1);
		unitList = findViewById(R.id.unitList);
		unitExpandList = findViewById(R.id.unitList1);
		divider = findViewById(R.id.divider);
		applyButton = findViewById(R.id.apply_filter);
		clearButton = findViewById(R.id.clear_filter);

		fromDateView = findViewById(R.id.fromDate);
		toDateView = findViewById(R.id.toDate);

		dateLayout = findViewById(R.id.dateLayout);

		messageView = findViewById(R.id.message_view);

		selectedFilterIds = new ArrayList<>();

		// Created here, before any request can be sent, because showProgress and
		// hideProgressDialog read it directly.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Please wait...");
		progressDialog.setCancelable(false);

		fromDateView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Caller id 1 edits the from-date and 2 the to-date; updateDateField and
				// showDatePicker use the same codes.
				showDatePicker(1);
			}
		});
		toDateView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showDatePicker(2);
			}
		});

		// Must be set before onCreate loads the countries through it.
		repository = DatabaseHelper
				.getInstance(getApplicationContext());

		toolbar.setTitle("Filter");
		toolbar.setTitleTextColor(Color.WHITE);

		setSupportActionBar(toolbar);

		setTitle("Filter");

		requestFactory = RequestFactory.getInstance();

		// Both extras are optional; without extras consolidated stays false and criticalityOption
		// stays empty.
		if (getIntent().getExtras() != null) {
			consolidated = getIntent().getExtras().getBoolean("isConsolidated");
			criticalityOption = getIntent().getExtras().getString("criticality_option","");
		}

		// Clear is hidden for every attempt other than 0.
		if (ComplianceState.attempt != 0) {
			clearButton.setVisibility(View.GONE);
		}

		// Must follow the lookups of the toolbar, select-all box and apply button, which it
		// colours.
		applyThemeColors();

		if(getIntent().getExtras()!=null && getIntent().getExtras().containsKey("chart_type")){
			chartType = getIntent().getStringExtra("chart_type");
		}
	}

	@SuppressLint("LongLogTag")
	private Response.Listener<JsonRequest.ApiResponse> createTaskDistributionListener(){
		return response -> handleTaskDistributionResponse(response);
	}

	/**
     * Parses and saves the Comparison Chart data to the database
     * @param response server ApiResponse
     */
	private void handleComparativeResponse(JsonRequest.ApiResponse response)
	{
		// Trend rows are cleared through repository before decryption, so a failed reply leaves no
		// trend data; "chart_types" in the data object selects monthly or yearly parsing.
		String msg = "";
		hideProgressDialog();

		String jsonData = response.body;
		
		try {
			
			DatabaseHelper databaseHelper = repository;
			
			databaseHelper.chartStore.clearTrendData(databaseHelper);

			JSONArray jsonArrayChart = new JSONArray(jsonCodec.decryptWithDdKey(jsonData));

			DatabaseHelper db = new DatabaseHelper(getApplicationContext());

			msg = jsonArrayChart.getString(0);

			JSONObject chartObject = jsonArrayChart.getJSONObject(1);

			if (!chartObject.isNull(getResources().getString(R.string.label_current_date))) {
				currentDate = getResources().getString(R.string.date_time)
						+ chartObject.getString(getResources().getString(R.string.label_current_date))
						+ getResources().getString(R.string.utc);
			}

			String chart_type = chartObject.getString("chart_types");
			JSONArray data = chartObject.getJSONArray(getResources().getString(R.string.comparitive_data));

			if (chart_type.equalsIgnoreCase("Month")){
				
				// Monthly form: comparativeYear is the years string and each row's year is read as
				// text.
				comparativeYear = chartObject.getString(getResources().getString(R.string.years));
				for (int k = 0; k < data.length(); k++) {
					JSONObject compliedata = data.getJSONObject(k);

					int compliedCompliacesCount = compliedata.getInt(getResources()
							.getString(R.string.complied_compliances_count));
					int notCompliedCount = compliedata.getInt(getResources()
							.getString(R.string.not_complied_count));
					int delayCounts = compliedata.getInt(getResources()
							.getString(R.string.delayed_count));

					int filterId = compliedata.getInt(getResources()
							.getString(R.string.filter_id));
					int totalCompliances = compliedata.getInt(getResources()
							.getString(R.string.total_compliances));
					String yearString = compliedata.getString(getResources()
								.getString(R.string.object_chart_year));

					TrendChart newChart = new TrendChart(compliedCompliacesCount, totalCompliances, yearString, 
							filterId, notCompliedCount, delayCounts);

					db.chartSink.insertTrendChart(db, newChart);
				}
			}
			else{
				
				// Yearly form: years is an object whose values become the ChartLabel rows stored
				// below.
				JSONObject yearObject = chartObject.getJSONObject(getResources().getString(R.string.years));

				for (int k = 0; k < data.length(); k++) {
					JSONObject compliedata = data.getJSONObject(k);

					int compliedCompliacesCount = compliedata.getInt(getResources()
							.getString(R.string.complied_compliances_count));
					int notCompliedCount = compliedata.getInt(getResources()
							.getString(R.string.not_complied_count));
					int delayCounts = compliedata.getInt(getResources()
							.getString(R.string.delayed_count));

					int filterId = compliedata.getInt(getResources()
							.getString(R.string.filter_id));
					int totalCompliances = compliedata.getInt(getResources()
							.getString(R.string.total_compliances));
					// The year may arrive as a number or as text; both are stored as a string.
					String yearString = compliedata.get(getResources()
								.getString(R.string.object_chart_year)) instanceof Integer ? ""
									 + compliedata.getInt(getResources()
											.getString(R.string.object_chart_year))
									: compliedata.getString(getResources()
											.getString(R.string.object_chart_year));

					TrendChart newChart = new TrendChart(compliedCompliacesCount, totalCompliances, yearString+"", 
							filterId, notCompliedCount, delayCounts);

					db.chartSink.insertTrendChart(db, newChart);
				}

				// Labels get indices 0, 1, 2 and so on in the order yearObject.keys() yields them.
				Iterator<String> it = yearObject.keys();
				int index = 0;

				while (it.hasNext()) {

					String thisKey = it.next();
					String years = (Object) yearObject.getString(thisKey) instanceof Integer ? ""
							 + yearObject.getInt(thisKey)
							: yearObject.getString(thisKey);
					ChartLabel chartLabel = new ChartLabel(index, years);
					db.chartSink.insertTrendYears(db, chartLabel);

					index++;

				}
				
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} finally {

			if (msg.equals(getResources().getString(
					R.string.comparitive_chart_success))) {
				returnFilterResult();

			} else if (msg.equals(getResources().getString(
					R.string.invalid_session))) {
				ToastUtil.show(this, getString(R.string.session_expired),
						Toast.LENGTH_LONG, 3);
				ObsanexHelper.logout(getApplicationContext());
				finish();
			}

		}
	}

	/**
	 * Creates a comparative chart listener
	 */
	@SuppressLint("LongLogTag")
	private Response.Listener<JsonRequest.ApiResponse> createComparativeListener() {
		return response -> handleComparativeResponse(response);
	}

	/**
	 * Dispatches on the tapped tab's title text, not its position. Country and Domain reset the
	 * business group and legal entity choices; Group, Consolidated and Date only change the
	 * message or panel; the five list tabs set one mode flag and filterType, then build their
	 * panel.
	 */
	private class TabItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, final View v, int pos,
				long id) {
			TextView title = v.findViewById(R.id.tab_title);
			highlightTab(title.getText().toString());
			// Country: filterType falls back to the Group label, the country list is rebuilt, and
			// both checked and unchecked business group and legal entity ids are dropped.
			if (title.getText().equals(
					getResources().getString(R.string.label_type_Country))) {
				selectAllBox.setVisibility(View.GONE);
				noRecordsView.setVisibility(View.GONE);
				filterType = getResources().getString(R.string.label_type_Group);
				setupCountryList();
				clearBusinessGroupSelections();
				clearLegalEntitySelections();
			} else if (title.getText().equals(
					getResources().getString(R.string.label_type_Domain))) {
				selectAllBox.setVisibility(View.GONE);
				filterType = getResources().getString(R.string.label_type_Group);
				clearBusinessGroupSelections();
				clearLegalEntitySelections();
				selectFilterByName(getResources()
						.getString(R.string.label_type_Domain), v, true);
			} else if (title.getText().equals(
					getResources().getString(R.string.label_type_Group))) {
				selectAllBox.setVisibility(View.GONE);
				filterType = getResources().getString(R.string.label_type_Group);
				// Group sets ComplianceChartFragment.isGroupFilter and returns early, so this tap is
				// not tracked.
				ComplianceChartFragment.isGroupFilter = true;
				hideFilterViews();
				messageView.setVisibility(View.VISIBLE);
				noRecordsView.setVisibility(View.GONE);
				messageView.setText("Click 'Apply' for Group based filter.");
				return;
			} else {
				// The five list tabs each set exactly one mode flag, check the select-all box and
				// set filterType to their own type.
				if (title.getText().equals(
						getResources().getString(
								R.string.label_type_Business_Group))) {
					businessGroupMode = true;
					legalEntityMode = false;
					divisionMode = false;
					categoryMode = false;
					unitMode = false;
					selectAllBox.setChecked(true);
					filterType = getResources().getString(
							R.string.type_filter_BusinessGroup);
				} else if (title.getText().equals(
						getResources().getString(
								R.string.label_type_Legal_Entity))) {
					businessGroupMode = false;
					legalEntityMode = true;
					divisionMode = false;
					categoryMode = false;
					unitMode = false;
					selectAllBox.setChecked(true);
					filterType = getResources().getString(
							R.string.type_filter_LegalEntity);
				} else if (title.getText().equals(
						getResources()
								.getString(R.string.label_type_Division))) {
					businessGroupMode = false;
					legalEntityMode = false;
					divisionMode = true;
					categoryMode = false;
					unitMode = false;
					selectAllBox.setChecked(true);
					filterType = getResources().getString(
							R.string.label_type_Division);
				} else if (title.getText().equals(
						getResources()
								.getString(R.string.label_type_Category))) {
					businessGroupMode = false;
					legalEntityMode = false;
					divisionMode = false;
					categoryMode = true;
					unitMode = false;
					selectAllBox.setChecked(true);
					filterType = getResources().getString(
							R.string.label_type_Category);
				} else if (title.getText().equals(
						getResources().getString(R.string.label_type_Unit))) {
					businessGroupMode = false;
					legalEntityMode = false;
					divisionMode = false;
					categoryMode = false;
					unitMode = true;
					selectAllBox.setChecked(true);
					filterType = getResources().getString(
							R.string.label_type_Unit);
				} else {
					// Consolidated makes Apply submit with isConsolidated true.
					if (title.getText().equals(
							getResources().getString(R.string.label_Consolidated))) {

						filterType = getResources().getString(
								R.string.label_Consolidated);
						hideFilterViews();
						messageView.setVisibility(View.VISIBLE);
						noRecordsView.setVisibility(View.GONE);
						messageView
								.setText("Click 'Apply' for Consolidated filter.");
					} else if (title.getText().equals("Date")) {
						// Date only shows the date panel; neither this nor Consolidated builds a
						// list.
						noRecordsView.setVisibility(View.GONE);
						showPanel(dateLayout);
						AnalyticsTracker.getInstance().track(v);
					}
					return;
				}
				// The panel setup tracks the tap itself when it shows a panel, so this branch
				// returns before the tracking below.
				selectFilterByName(title.getText().toString(), v, true);
				clearSearchQuery();
				return;
			}

			// Reached only by the Country and Domain tabs.
			AnalyticsTracker.getInstance().track(v);

		}
	}

	/**
	 * Closes without setResult, so the caller receives the default canceled result.
	 */
	private void onNavigateBack(View view) {
		AnalyticsTracker.getInstance().track(view);
		finish();
	}

	/**
	 * Merges by id into businessGroupItems. Example: existing ids 4 and 7 plus incoming 7 and 9
	 * adds only 9. When businessGroupItems is empty the whole list is added without checking for
	 * repeats inside it.
	 */
	private void addUniqueBusinessGroups(List<BusinessGroup> bglist) {
		if (businessGroupItems.size() > 0) {
			for (BusinessGroup group : bglist) {
				boolean itemExists = false;
				for (BusinessGroup g : businessGroupItems) {
					if (group.getId() == g.getId()) {
						itemExists = true;
					}
				}
				if (!itemExists) {
					businessGroupItems.add(group);
				}
			}
		} else {
			businessGroupItems.addAll(bglist);
		}
	}




	/**
	 * Consolidated mode is chosen when filterType equals the Consolidated label, ignoring case.
	 */
	private void onApplyClicked(View view) {
		submitFilter(filterType.equalsIgnoreCase(getResources().getString(R.string.label_Consolidated)));
	}

	private void clearBusinessGroupSelections() {

		setSelectedBusinessGroupIds(new ArrayList<>());
		setUnselectedBusinessGroupIds(new ArrayList<>());
	}

	/**
	 * Empties every chart table and the saved filter JSON, then recreate() rebuilds the activity
	 * through onCreate, so all selections return to their starting state.
	 */
	private void onClearClicked(View view) {
		DatabaseHelper db = new DatabaseHelper(getApplicationContext());
		db.chartStore.clearComplianceStatusChart(db);
		db.chartStore.clearCountsTable(db);
		db.chartStore.clearEscalationChart(db);
		db.chartStore.clearEscalationChartYears(db);
		db.chartStore.clearNonComplianceStatusChart(db);
		db.chartStore.clearTrendData(db);
		db.chartStore.clearComplianceAppChart(db);
		ObsanexHelper.getInstance().saveFilterJson(this, new JSONArray());

		requestJson = new JSONArray();
		taskDistributionJson = new JSONArray();

		AnalyticsTracker.getInstance().track(view);
		recreate();
		filterType = getResources().getString(R.string.label_type_Group);
	}

	/**
	 * Called at the start of onChildSelectionChanged for every child type.
	 */
	private void clearCategorySelections() {
		selectedCategoryIds.clear();
		unselectedCategoryIds.clear();
	}

	/**
	 * Assigns the date in the Filter View
	 */
	private void updateDateField(Calendar c, int dateType,
			DatePicker datePicker, int mYear, int mMonth, int mDay) {
		// Sets the chosen day on the shared calendar and writes it as dd-MMM-yyyy, the form
		// showDatePicker later splits on "-" into day, month abbreviation and year. Type 1 fills
		// the from field, 2 the to field, and any other value changes nothing.
		c.set(Calendar.YEAR, mYear);
		c.set(Calendar.MONTH, mMonth);
		c.set(Calendar.DATE, mDay);

		SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");

		switch (dateType)
		{
		case 1:
			fromDateView.setText(sdf.format(c.getTime()));
			break;

		case 2:
			toDateView.setText(sdf.format(c.getTime()));
			break;
		}
	}

	/**
	 * Clears division, category and both unit map lists together, because categories are narrowed
	 * by the chosen divisions and units by the maps built from them.
	 */
	private void clearDivisionSelections() {
		selectedDivisionIds.clear();
		selectedCategoryIds.clear();
		unselectedDivisionIds.clear();
		unselectedCategoryIds.clear();
		unitFilterMaps.clear();
		entityFilterMaps.clear();
	}

	/**
	 * Builds the panel for a tab title; titles outside the six list tabs do nothing.
	 */
	private void selectFilterByName(String title, View view,
			boolean anyItemSelected) {

		if (title
				.equals(getResources().getString(R.string.label_type_Domain))) {
			setupDomainList(view);
		} else if (title.equals(getResources().getString(
				R.string.label_type_Business_Group))) {

			setupBusinessGroupList(view, anyItemSelected);
		} else if (title.equals(getResources().getString(
				R.string.label_type_Legal_Entity))) {
			setupLegalEntityList(view, anyItemSelected);
		} else if (title.equals(getResources().getString(
				R.string.label_type_Division))) {
			setupDivisionList(view);
		} else if (title.equals(getResources().getString(
				R.string.label_type_Category))) {
			setupCategoryList(view);
		} else if (title.equals(getResources().getString(
				R.string.label_type_Unit))) {
			setupUnitList(view);
		}
	}

	private void clearLegalEntitySelections() {

		setSelectedLegalEntityIds(new ArrayList<>());
		setUnselectedLegalEntityIds(new ArrayList<>());
	}

	/**
	 * Not narrowed by division: passes false, so getCategoriesWithDivision is used for each id.
	 */
	private void addCategoryGroups(ArrayList<Integer> ids) {
		for (Integer idInt : ids) {
			addCategoryGroupForEntity(idInt, legalEntities, false);
		}
	}

	/**
	 * Empties the query without submitting it and drops keyboard focus, so the next panel starts
	 * unfiltered.
	 */
	private void clearSearchQuery() {
		searchView.setQuery("", false);
		searchView.clearFocus();
	}

	/**
	 * Unchecks the countries recorded as unselected; other countries keep the state they already
	 * had, since the same ActiveCompany objects are reused.
	 */
	private void setupCountryList() {
		if(unselectedCountryIds.size()>0){
			for(Integer id:unselectedCountryIds){
				int countryId = id;
				for(ActiveCompany com:countries){
					if(countryId==com.getId()){
						com.setSelected(false);
					}
				}
			}
		}
		countryAdapter = new UserArrayAdapter(FilterActivity.this,
					R.layout.users_layout, countries,
					countryList, this);
		countryList.setAdapter(countryAdapter);
		showPanel(countryList);
	}

	/**
	 * Choosing countries chooses every domain of each: selectedCountryDomains and
	 * selectedDomainIds are rebuilt from getDomainsByCountryId. Example: countries 1 and 2, where
	 * 1 has domain 5 and 2 has domains 5 and 6, give pairs (1,5), (2,5), (2,6) and domain ids [5,
	 * 5, 6]. No country empties both.
	 */
	private void applyFilterAdapter() {

		ArrayList<Integer> domainIds;
		if (selectedCountryIds.size() > 0) {
			selectedCountryDomains = new ArrayList<>();
			domainIds = new ArrayList<>();
			for (Integer id : selectedCountryIds) {
				int cID = id;
				
				ArrayList<DomainItem> domainList = repository.queries.getDomainsByCountryId(repository, cID);
				if(domainList.size() > 0){
					for(DomainItem item:domainList){
						HashMap<String, String> map = new HashMap<>();
						map.put("c_id", "" + item.getCountryId());
						map.put("d_id", "" + item.getDomainId());
						domainIds.add(item.getDomainId());
						selectedCountryDomains.add(map);
					}
				}

			}
		} else {
			selectedCountryDomains = new ArrayList<>();
			domainIds = new ArrayList<>();
		}

		setSelectedDomainIds(domainIds);

	}

	/**
	 * In multi-entity mode each country/domain pair contributes its legal entity ids; otherwise
	 * the stored single id is used. removeDuplicates merges ids shared by several pairs. The
	 * "c_id" and "d_id" values must be numeric strings for parseInt.
	 */
	private ArrayList<Integer> loadEntityIds() {
		ArrayList<Integer> legalEntityIds = new ArrayList<>();
		ArrayList<Integer> pairEntityIds = new ArrayList<>();
		if (ObsanexHelper.getInstance().isMultipleEntity(FilterActivity.this)) {
			for (HashMap<String, String> map : selectedCountryDomains) {
				int country_id = Integer.parseInt(map.get("c_id"));
				int domain_id = Integer.parseInt(map.get("d_id"));

				pairEntityIds = (ArrayList<Integer>) repository.queries.getLegalEntityIdsByDomainAndCountry(repository, domain_id, country_id);
				legalEntityIds.addAll(pairEntityIds);
			}
		} else {
			int entityID = ObsanexHelper.getInstance().getLegalEntityId(FilterActivity.this);
			legalEntityIds.add(entityID);
		}

		return ObsanexHelper.getInstance().removeDuplicates(
				legalEntityIds);

	}

	/**
	 * Stores the ids as strings, the same format applyFilterAdapter writes, because loadEntityIds
	 * and setupBusinessGroupList parse them back with parseInt.
	 */
	private void addDomainMapping(DomainItem item) {
		HashMap<String, String> map = new HashMap<>();
		map.put("c_id", "" + item.getCountryId());
		map.put("d_id", "" + item.getDomainId());
		selectedCountryDomains.add(map);
	}

	/**
	 * Expands through the shared expandableAdapter, so it must run after the category adapter is
	 * bound; otherwise the group count comes from another list.
	 */
	private void expandCategoryGroups() {
		int count = expandableAdapter.getGroupCount();
		for (int position = 0; position < count; position++) {
			categoryExpandList.expandGroup(position);
		}
	}

	/**
	 * Group names come from legalEntities, using the last matching entity and "" when none
	 * matches; entities without divisions get no group.
	 */
	private void buildDivisionGroups(ArrayList<Integer> entityIds) {
		for (Integer entityId : entityIds) {
			int entityIdInt = entityId;
			String entityName = "";
			for (EntityInfo entity : legalEntities) {
				if (entityIdInt == entity.getId()) {
					entityName = entity.getName();
				}
			}

			ArrayList<DomainItem> divisions = repository.queries.getDivisionsForLegalEntityFiltered(repository, entityIdInt, ComplianceState.attempt);
			if (divisions.size() > 0) {
				ExpandableGroup g = new ExpandableGroup(entityName, divisions);
				divisionGroups.add(g);
			}

		}
	}

	/**
	 * Same rule as expandCategoryGroups: run it only after the division adapter is bound.
	 */
	private void expandDivisionGroups() {
		int count = expandableAdapter.getGroupCount();
		for (int position = 0; position < count; position++) {
			divisionExpandList.expandGroup(position);
		}
	}

	private void addMatchingUnitGroups(ArrayList<Integer> ids) {
		for (Integer idInt : ids) {
			addMatchingUnitGroup(idInt, legalEntities);
		}
	}

	/**
	 * Expands every country group of the domain list through its own adapter.
	 */
	private void expandDomainGroups() {
		int count = domainAdapter.getGroupCount();
		for (int position = 0; position < count; position++) {
			domainList.expandGroup(position);
		}
	}

	/**
	 * view is null when the call only refreshes the data (see hasBusinessGroups). Then the panel is
	 * not shown or tracked, though the adapter is still replaced. With no country/domain pairs,
	 * businessGroupItems keeps its old contents.
	 */
	private void setupBusinessGroupList(View view, boolean isDomainSelected) {


		if ( selectedCountryDomains.size() > 0) {
			businessGroupItems = new ArrayList<>();


			// Single-entity mode runs one query with all pairs; multi-entity mode queries each
			// pair and merges the results by id through addUniqueBusinessGroups.
			if (!ObsanexHelper.getInstance().isMultipleEntity(FilterActivity.this)) {
				int entityId = ObsanexHelper.getInstance()
						.getLegalEntityId(FilterActivity.this);

				List<BusinessGroup> bgList = repository.queries.getBusinessGroupsForLegalEntity(repository, entityId, ComplianceState.attempt, selectedCountryDomains);
				businessGroupItems.addAll(bgList);
			} else {
				for (HashMap<String, String> map : selectedCountryDomains) {
					int country_id = Integer.parseInt(map.get("c_id"));
					int domain_id = Integer.parseInt(map.get("d_id"));

					List<BusinessGroup> bgList = repository.queries.getBusinessGroupsByCountryAndDomain(repository, country_id, domain_id, ComplianceState.attempt);
					addUniqueBusinessGroups(bgList);
				}
			}

			if (businessGroupItems.size() > 0) {
				// Items are fresh from the database, so recorded deselections are applied again.
				if (unselectedBusinessGroupIds.size() > 0) {
					for (BusinessGroup businessGroup : businessGroupItems) {
						for (Integer unselectedGroupId : unselectedBusinessGroupIds) {
							if(unselectedGroupId.intValue() == businessGroup.getId()){
								businessGroup.setSelected(false);
							}
						}
					}
				}

				// With attempt not 0 the recorded choices are checked again; attempt 0 relies on
				// the unselected list alone.
				if(ComplianceState.attempt!=0){
					if (selectedBusinessGroupIds.size() > 0) {

						for (BusinessGroup businessGroup : businessGroupItems) {
							for (Integer selectedGroupId : selectedBusinessGroupIds) {
								if(selectedGroupId.intValue() == businessGroup.getId()){
									businessGroup.setSelected(true);
								}
							}
						}

					}
				}

				noRecordsView.setVisibility(View.GONE);
				if(ComplianceState.attempt==0) {
					selectAllBox.setVisibility(View.VISIBLE);
				}

				businessGroupAdapter = new ItemListAdapter(businessGroupList, FilterActivity.this,
						R.layout.checked_text, businessGroupItems, this);
				businessGroupList.setAdapter(businessGroupAdapter);
				businessGroupList.setTextFilterEnabled(true);
				setupSearchView();
				if(view!=null){

					showPanel(businessGroupList);
					AnalyticsTracker.getInstance().track(view);

				}
			} else {
				// No business groups for the pairs also drops the chosen group ids.
				selectedBusinessGroupIds = new ArrayList<>();
				noRecordsView.setVisibility(View.VISIBLE);
				searchView.setVisibility(View.GONE);
				hideFilterViews();
			}
		} else {
			if(view!=null){
				hideFilterViews();
				noRecordsView.setVisibility(View.VISIBLE);
			}

		}

	}

	/**
	 * Same rule as expandCategoryGroups: run it only after the unit adapter is bound.
	 */
	private void expandUnitGroups() {
		int count = expandableAdapter.getGroupCount();
		for (int position = 0; position < count; position++) {
			unitExpandList.expandGroup(position);
		}
	}

	/**
	 * With divisions selected, categories are limited to those divisions through
	 * getCategoriesByLegalEntityFilter. Otherwise the order follows the division list, plus one extra
	 * rule: all divisions deselected gives no categories.
	 */
	private void setupCategoryList(View view) {

		if ((selectedCountryDomains.size() > 0)) {
			// Chosen divisions narrow the categories: one group per chosen entity, or one per
			// entity from loadEntityIds when none is chosen.
			if(selectedDivisionIds.size()>0){
				categoryGroups = new ArrayList<>();
				if(this.selectedEntityIds.size()>0){
					for(Integer id:selectedEntityIds){
						addCategoryGroupForEntity(id, legalEntities, true);
					}
				} else {
					categoryGroups = new ArrayList<>();
					legalEntities = new ArrayList<>();
					for (Integer id : loadEntityIds()) {
						List<EntityInfo> entityList = repository.queries.getEntitiesByLegalEntity(repository, id, ComplianceState.attempt);
						legalEntities.addAll(entityList);
					}
					addCategoryGroupsFiltered(legalEntities);
				}
				
			} else if(selectedDivisionIds.size()==0 && unselectedDivisionIds.size()>0){
				// All divisions unchecked, or, in the next branch, all entities unchecked, yields
				// an empty list.
				categoryGroups = new ArrayList<>();
			} else if(this.selectedEntityIds.size()==0 && unselectedLegalEntityIds.size()>0){
				categoryGroups = new ArrayList<>();
			} else if(this.selectedEntityIds.size()>0){
				// Chosen entities, then business-group parent entities, give categories without
				// division narrowing.
				categoryGroups = new ArrayList<>();
				addCategoryGroups(selectedEntityIds);
			} else if (this.selectedParentIds.size() > 0) {
				categoryGroups = new ArrayList<>();
				addCategoryGroups(selectedParentIds);
			} else {
				if (noParentSelected) {
					categoryGroups = new ArrayList<>();
				} else {
					categoryGroups = new ArrayList<>();
					legalEntities = new ArrayList<>();
					if (!ObsanexHelper.getInstance().isMultipleEntity(FilterActivity.this)) {
						int entityId = ObsanexHelper.getInstance().getLegalEntityId(FilterActivity.this);

						List<EntityInfo> entityList = repository.queries.getEntitiesByLegalEntityFiltered(repository, entityId, ComplianceState.attempt);
						legalEntities.addAll(entityList);
					} else {
						legalEntities = new ArrayList<>();
						for (Integer id : loadEntityIds()) {
							List<EntityInfo> entityList = repository.queries.getEntitiesByLegalEntity(repository, id, ComplianceState.attempt);
							legalEntities.addAll(entityList);
						}
					}
					// Attempt 0 groups the categories of every entity; other attempts show only
					// the first category of the first entity. legalEntities must not be empty
					// here.
					if (ComplianceState.attempt == 0) {
						addGroupsFromEntities(legalEntities);
					} else {
						int entityID = legalEntities.get(0).getId();
						String entityName = legalEntities.get(0).getName();
						ArrayList<DomainItem> categories = repository.queries.getCategoriesWithDivision(repository, entityID, ComplianceState.attempt);
						if (categories.size() > 0) {
							ArrayList<DomainItem> filteredItems = new ArrayList<>();
							filteredItems.add(categories.get(0));
							ExpandableGroup g = new ExpandableGroup(entityName, filteredItems);
							categoryGroups.add(g);
						}
					}
				}

			}

			if (categoryGroups.size() > 0) {
				// Fresh items get their recorded deselections back; in attempts other than 0 the
				// recorded choices are checked again.
				if (unselectedCategoryIds.size() > 0) {
					for (ExpandableGroup group : categoryGroups) {
						for (DomainItem category : group.getChildren()) {
							for (Integer unselectedCategoryId : unselectedCategoryIds) {
								int cId = unselectedCategoryId;
								if (category.getDomainId() == cId) {
									category.setSelected(false);
								}
							}
						}
					}
				}

				if(ComplianceState.attempt!=0){
					if (selectedCategoryIds.size() > 0) {
						for (ExpandableGroup group : categoryGroups) {
							for (DomainItem category : group.getChildren()) {
								for (Integer selectedCategoryId : selectedCategoryIds) {
									int cId = selectedCategoryId;
									if (category.getDomainId() == cId) {
										category.setSelected(true);
									}
								}
							}
						}

					}
				}
				

				noRecordsView.setVisibility(View.GONE);
				if(ComplianceState.attempt==0) {
					selectAllBox.setVisibility(View.VISIBLE);
				}
				// Flattened for the result Bundle; the first Category argument j is the position
				// inside its group, so it restarts at 0 for each entity.
				categoryItems = new ArrayList<>();
				categoryItems.clear();
				for (int i = 0; i < categoryGroups.size(); i++) {
					ExpandableGroup group = categoryGroups.get(i);
					ArrayList<DomainItem> items = group.getChildren();
					for (int j = 0; j < items.size(); j++) {
						DomainItem item = items.get(j);
						Category category = new Category(j, item
								.getName(), item.getDomainId(), 0,
								item.getCountryId(), 0);
						categoryItems.add(category);
					}

				}

				// Child type 2 marks these rows as categories; the callbacks route type 2 to the
				// category lists.
				expandableAdapter = new ExpandableGroupAdapter(FilterActivity.this, categoryGroups,
						2, true, this);
				categoryExpandList.setAdapter(expandableAdapter);
				expandableAdapter.notifyDataSetChanged();
				categoryExpandList.setTextFilterEnabled(true);
				setupSearchView();
				expandCategoryGroups();
				if(view!=null) {

					showPanel(categoryExpandList);
					AnalyticsTracker.getInstance().track(view);

				}
			} else {
				// No categories also drops division choices and unit maps, since units are
				// narrowed through them.
				clearDivisionSelections();
				unitFilterMaps = new ArrayList<>();
				noRecordsView.setVisibility(View.VISIBLE);
				searchView.setVisibility(View.GONE);
				hideFilterViews();
			}
		} else {
			if(view!=null){
				hideFilterViews();
				noRecordsView.setVisibility(View.VISIBLE);
			}

		}

	}

	/**
	 * Attempt-0 path of setupCategoryList: one group per entity that has categories, named after
	 * the entity.
	 */
	private void addGroupsFromEntities(List<EntityInfo> elist) {

		for (EntityInfo item : elist) {
			String entityName = item.getName();
			int entityID = item.getId();
			ArrayList<DomainItem> categories = repository.queries.getCategoriesWithDivision(repository, entityID, ComplianceState.attempt);
			if (categories.size() > 0) {
				ExpandableGroup g = new ExpandableGroup(entityName, categories);
				categoryGroups.add(g);
			}
		}
	}

	private void setupDivisionList(View view) {

		if (( selectedCountryDomains
				.size() > 0)) {
	
			// Branch order mirrors setupCategoryList without the division branch: chosen entities,
			// all entities unchecked (empty), parent entities, noParentSelected (empty), else
			// every loaded entity.
			if(selectedEntityIds.size()>0){
				divisionGroups = new ArrayList<>();
				buildDivisionGroups(selectedEntityIds);
			} else if(selectedEntityIds.size()==0 && unselectedLegalEntityIds.size()>0){
				divisionGroups = new ArrayList<>();
			} else if (this.selectedParentIds.size() > 0) {
				divisionGroups = new ArrayList<>();
				buildDivisionGroups(selectedParentIds);
			} else {
				if (noParentSelected) {
					divisionGroups = new ArrayList<>();
				} else {
					divisionGroups = new ArrayList<>();
					legalEntities = new ArrayList<>();
					if (!ObsanexHelper.getInstance().isMultipleEntity(FilterActivity.this)) {
						int entityID = ObsanexHelper.getInstance().getLegalEntityId(FilterActivity.this);

						List<EntityInfo> entityList = repository.queries.getEntitiesByLegalEntityFiltered(repository, entityID, ComplianceState.attempt);
						legalEntities.addAll(entityList);
					} else {
						legalEntities = new ArrayList<>();
						for (Integer id : loadEntityIds()) {
							List<EntityInfo> entityList = repository.queries.getEntitiesByLegalEntity(repository, id, ComplianceState.attempt);
							legalEntities.addAll(entityList);
						}
					}

					if(ComplianceState.attempt==0){

						for (EntityInfo item : legalEntities) {
							int entityID = item.getId();
							String entityName = item.getName();
							ArrayList<DomainItem> divisions = repository.queries.getDivisionsForLegalEntityFiltered(repository, entityID, ComplianceState.attempt);
							if (divisions.size() > 0) {
								ExpandableGroup g = new ExpandableGroup(entityName, divisions);
								divisionGroups.add(g);
							}
						}
					} else {
						// Other attempts use the first entity only; legalEntities must not be
						// empty here.
						int entityID = legalEntities.get(0).getId();
						String entityName = legalEntities.get(0).getName();
						ArrayList<DomainItem> divisions = repository.queries.getDivisionsForLegalEntityFiltered(repository, entityID, ComplianceState.attempt);
						if (divisions.size() > 0) {
							ExpandableGroup g = new ExpandableGroup(entityName, divisions);
							divisionGroups.add(g);
						}
					}
				}
			}

			if (divisionGroups.size() > 0) {
				if (unselectedDivisionIds.size() > 0) {
					for (ExpandableGroup group : divisionGroups) {
						for (DomainItem division : group.getChildren()) {
							for (Integer unselectedDivisionId : unselectedDivisionIds) {
								int dId = unselectedDivisionId;
								if (division.getDomainId() == dId) {
									division.setSelected(false);
								}
							}
						}
					}
				}

				if(ComplianceState.attempt!=0){
					if (selectedDivisionIds.size() > 0) {
						for (ExpandableGroup group : divisionGroups) {
							for (DomainItem division : group.getChildren()) {
								for (Integer selectedDivisionId : selectedDivisionIds) {
									int dId = selectedDivisionId;
									if (division.getDomainId() == dId) {
										division.setSelected(true);
									}
								}
							}
						}

					}
				}
				
				noRecordsView.setVisibility(View.GONE);
				if(ComplianceState.attempt==0) {
					selectAllBox.setVisibility(View.VISIBLE);
				}

				divisionItems = new ArrayList<>();
				divisionItems.clear();
				for (int i = 0; i < divisionGroups.size(); i++) {
					ExpandableGroup group = divisionGroups.get(i);
					ArrayList<DomainItem> items = group.getChildren();
					for (int j = 0; j < items.size(); j++) {
						DomainItem item = items.get(j);
						// Division takes domainId last with countryId before it, unlike Category,
						// which takes domainId third.
						Division division = new Division(j, item.getName(),
								0, item.getCountryId(), item.getDomainId());
						divisionItems.add(division);
					}

				}
				// Child type 1 marks these rows as divisions.
				expandableAdapter = new ExpandableGroupAdapter(this, divisionGroups,
						1, false, this);
				divisionExpandList.setAdapter(expandableAdapter);
				divisionExpandList.setTextFilterEnabled(true);
				setupSearchView();
				expandDivisionGroups();
				if(view!=null) {
					showPanel(divisionExpandList);
					AnalyticsTracker.getInstance().track(view);
				}
			} else {
				noRecordsView.setVisibility(View.VISIBLE);
				searchView.setVisibility(View.GONE);
				clearDivisionSelections();
				unitFilterMaps = new ArrayList<>();
				hideFilterViews();
			}
		} else {
			if(view!=null){
				hideFilterViews();
				noRecordsView.setVisibility(View.VISIBLE);
			}

		}

	}

	/**
	 * One group per entity that has units narrowed by both the given maps and the chosen pairs;
	 * entities without units get no group.
	 */
	private void addUnitGroupsWithMaps(List<EntityInfo> elist, ArrayList<HashMap<String, Integer>> maps) {
		for (EntityInfo item : elist) {
			String entityName = item.getName();
			int entityID = item.getId();
			ArrayList<DomainItem> units = repository.queries.getUnitsFilteredByCategoryAndDivision(repository, entityID, ComplianceState.attempt, maps, selectedCountryDomains);
			if (units.size() > 0) {
				ExpandableGroup g = new ExpandableGroup(entityName, units);
				unitGroups.add(g);
			}
		}
	}

	private void setupDomainList(View view) {

		// Domains appear only after countries are chosen. Single-entity mode shows one group under
		// the entity's country name ("" when that country is not in countries) holding the
		// entity's domains; multi-entity mode shows one group per selected country with all its
		// domains.
		if (selectedCountryIds.size() > 0) {
			countryGroups = new ArrayList<>();
			if(!ObsanexHelper.getInstance().isMultipleEntity(FilterActivity.this)){
				int entityID = ObsanexHelper.getInstance().getLegalEntityId(FilterActivity.this);

				int parent_id = repository.queries.getCountryIdByLegalEntity(repository, entityID);
				String parentName = "";
				for(ActiveCompany com:countries){
					if(parent_id==com.getId()){
						parentName = com.getName();
						break;
					}
				}

				ArrayList<Integer> groups = repository.queries.getDomainIdsByLegalEntity(repository, entityID);
				if (groups.size() > 0) {
					ArrayList<DomainItem> groupItems = new ArrayList<DomainItem>();
					for(Integer group_id:groups){
						int groupId = group_id;
						groupItems.addAll(repository.queries.getDomainsById(repository, groupId));
					}
					ExpandableGroup g = new ExpandableGroup(parentName, groupItems);
					countryGroups.add(g);
				}
			} else {
				for(Integer id:selectedCountryIds){
					int country_id = id;
					for(ActiveCompany com:countries){
						if(country_id==com.getId()){
							ExpandableGroup g = new ExpandableGroup(com.getName(), repository.queries.getDomainsByCountryId(repository, country_id));
							countryGroups.add(g);
						}
					}
				}
			}

			if (countryGroups.size() > 0) {
				// Deselections are matched on both domain and country id.
				if (unselectedDomainMaps.size() > 0) {
					for (HashMap<String, Integer> map : unselectedDomainMaps) {
						for(ExpandableGroup group:countryGroups){
							for (DomainItem domain : group.getChildren()) {
								if (map.get("d_id").intValue()==domain.getDomainId() && map.get("c_id").intValue()==domain.getCountryId()) {
									domain.setSelected(false);
								}
							}
						}


					}
				}

				noRecordsView.setVisibility(View.GONE);
				domainAdapter = new SelectableGroupAdapter(this, countryGroups, this);
				domainList.setAdapter(domainAdapter);
				showPanel(domainList);
				expandDomainGroups();
				// Returns once the list is shown; every other path ends in the no-records message.
				return;
			}
		}
		showNoRecordsMessage();

	}

	/**
	 * Attempt-0 path of setupUnitList: one group per entity whose units match the chosen pairs and
	 * unitFilterMaps.
	 */
	private void addUnitGroups(List<EntityInfo> elist) {

		for (EntityInfo item : elist) {
			String entityName = item.getName();
			int entityID = item.getId();
			ArrayList<DomainItem> units = repository.queries.getUnitsFilteredByDomainAndCategory(repository, entityID, ComplianceState.attempt, selectedCountryDomains, unitFilterMaps);
			if (units.size() > 0) {
				ExpandableGroup g = new ExpandableGroup(entityName, units);
				unitGroups.add(g);
			}
		}
	}

	/**
	 * The group name falls back to "" when entityId is not in elist.
	 */
	private void addMatchingUnitGroup(int entityId, List<EntityInfo> elist) {
		String entityName = "";

		for (EntityInfo item : elist) {
			if (entityId == item.getId()) {
				entityName = item.getName();
			}			
		}
		ArrayList<DomainItem> units = repository.queries.getUnitsMatchingDomainAndCategory(repository, entityId, ComplianceState.attempt, selectedCountryDomains, unitFilterMaps);
		if (units.size() > 0) {
			ExpandableGroup g = new ExpandableGroup(entityName, units);
			unitGroups.add(g);
		}
	}

	private void setupLegalEntityList(View view, boolean isCategorySelected) {

		if (( selectedCountryDomains.size() > 0)) {
			// Single-entity mode: chosen business groups give their entities, all groups unchecked
			// gives entities without a group, otherwise the filtered entities of the stored id.
			if(!ObsanexHelper.getInstance().isMultipleEntity(FilterActivity.this)){
				if(selectedBusinessGroupIds.size()>0){
					loadLegalEntitiesForSelected();
				} else if(selectedBusinessGroupIds.size()==0 && unselectedBusinessGroupIds.size()>0){

					loadLegalEntitiesForUnselected();

				} else {
					legalEntities = new ArrayList<>();
					int legalEntityId = ObsanexHelper.getInstance().getLegalEntityId(FilterActivity.this);

					List<EntityInfo> entityList = repository.queries.getEntitiesByLegalEntityFiltered(repository, legalEntityId, ComplianceState.attempt);
					legalEntities.addAll(entityList);
				}
			} else {

				// Multi-entity mode adds a branch for no choice either way; hasBusinessGroups is
				// evaluated only when no group is chosen, and it refreshes businessGroupItems as a
				// side effect.
				if(selectedBusinessGroupIds.size()>0){
					loadLegalEntitiesForSelected();
				} else if(hasBusinessGroups() && selectedBusinessGroupIds.size()==0 && unselectedBusinessGroupIds.size()==0){
					// The business group id is taken from the first item of the refreshed list.
					loadEntitiesForBusinessGroup(businessGroupItems.get(0).getId());
				} else if(selectedBusinessGroupIds.size()==0 && unselectedBusinessGroupIds.size()>0){

					loadLegalEntitiesForUnselected();

				} else {
					legalEntities = new ArrayList<>();
					for (Integer id : loadEntityIds()) {
						List<EntityInfo> entityList = repository.queries.getEntitiesByLegalEntity(repository, id, ComplianceState.attempt);
						legalEntities.addAll(entityList);
					}
				}
			}

			// Fresh items get their recorded deselections back; in attempts other than 0 the
			// recorded choices are checked again below.
			if (legalEntities.size() > 0) {
				legalEntitiesLoaded = true;
				if (unselectedLegalEntityIds.size() > 0) {
					for (EntityInfo item : legalEntities) {
						for (Integer unselectedLegalEntityId : unselectedLegalEntityIds) {
							if (unselectedLegalEntityId.intValue() == item.getId()) {
								item.setSelected(false);
							}
						}
					}

				}

				if(ComplianceState.attempt!=0){
					if (selectedEntityIds.size() > 0) {

						for (EntityInfo item : legalEntities) {
							for (Integer selectedLegalEntityId : selectedEntityIds) {
								if (selectedLegalEntityId.intValue() == item.getId()) {
									item.setSelected(true);
								}
							}
						}

					}
				}

				noRecordsView.setVisibility(View.GONE);
				if(ComplianceState.attempt==0) {
					selectAllBox.setVisibility(View.VISIBLE);
				}
				legalEntityAdapter = new ContactListAdapter(legalEntityList,FilterActivity.this,
						R.layout.checked_text, legalEntities, this);
				legalEntityList.setAdapter(legalEntityAdapter);
				legalEntityList.setTextFilterEnabled(true);
				setupSearchView();
				if(view!=null){

					showPanel(legalEntityList);
					AnalyticsTracker.getInstance().track(view);

				}
			} else {
				// No entities drops entity choices and unit maps, since units are narrowed through
				// them.
				clearLegalEntitySelections();
				unitFilterMaps = new ArrayList<>();
				noRecordsView.setVisibility(View.VISIBLE);
				searchView.setVisibility(View.GONE);
				hideFilterViews();
			}
		} else {
			if(view!=null){
				hideFilterViews();
				noRecordsView.setVisibility(View.VISIBLE);
			}

		}

	}

	/**
	 * The group name falls back to "" when id is not in elist; units are narrowed by the given
	 * maps and the chosen pairs.
	 */
	private void addUnitGroupForEntity(int id, List<EntityInfo> elist, ArrayList<HashMap<String, Integer>> maps) {

		String entityName = "";
		for (EntityInfo item : elist) {
			if (id == item.getId()) {
				entityName = item.getName();
			}			
		}
		ArrayList<DomainItem> units = repository.queries.getUnitsFilteredByCategoryAndDivision(repository, id, ComplianceState.attempt, maps, selectedCountryDomains);
		if (units.size() > 0) {
			ExpandableGroup g = new ExpandableGroup(entityName, units);
			unitGroups.add(g);
		}
	}


	private void setupUnitList(View view) {
		if (( selectedCountryDomains.size() > 0)
				) {
			// Branch order: unit maps first, then all categories unchecked, all divisions
			// unchecked, all entities unchecked (empty), chosen entities, parent entities,
			// noParentSelected (empty), else every entity.
			if (unitFilterMaps.size() > 0) {
				unitGroups = new ArrayList<>();
				reloadUnitGroups();
			} else if(selectedCategoryIds.size()==0 && unselectedCategoryIds.size()>0){
				unitGroups = new ArrayList<>();
				loadUnitGroupsForUnselected(true);
			} else if(selectedDivisionIds.size()==0 && unselectedDivisionIds.size()>0){
				unitGroups = new ArrayList<>();
				loadUnitGroupsForUnselected(false);
			} else if(this.selectedEntityIds.size()==0 && unselectedLegalEntityIds.size()>0){
				unitGroups = new ArrayList<>();
			} else if(this.selectedEntityIds.size()>0){
				unitGroups = new ArrayList<>();
				addMatchingUnitGroups(selectedEntityIds);
			} else if (this.selectedParentIds.size() > 0) {
				unitGroups = new ArrayList<>();
				addMatchingUnitGroups(selectedParentIds);
			} else {
				if (noParentSelected) {
					unitGroups = new ArrayList<>();
				} else {
					unitGroups = new ArrayList<>();
					legalEntities = new ArrayList<>();
					if (!ObsanexHelper.getInstance().isMultipleEntity(FilterActivity.this)) {
						int entityId = ObsanexHelper.getInstance().getLegalEntityId(FilterActivity.this);

						List<EntityInfo> entityList = repository.queries.getEntitiesByLegalEntityFiltered(repository, entityId, ComplianceState.attempt);
						legalEntities.addAll(entityList);
					} else {
						legalEntities = new ArrayList<>();
						unitGroups = new ArrayList<>();
						// In multi-entity mode unitFilterMaps is rebuilt here from each entity's
						// category pairs before units are queried.
						unitFilterMaps = new ArrayList<>();
						for (Integer id : loadEntityIds()) {
							int entityId = id;
							ArrayList<HashMap<String, Integer>> entityMaps = repository.queries.getCategoryPairsByEntityId(repository, entityId);
							unitFilterMaps.addAll(entityMaps);
							List<EntityInfo> entityList = repository.queries.getEntitiesByLegalEntity(repository, entityId, ComplianceState.attempt);
							legalEntities.addAll(entityList);
						}
					}
					// Other attempts group only the first entity; legalEntities must not be empty
					// then.
					if (ComplianceState.attempt == 0) {
						addUnitGroups(legalEntities);
					} else {
						addUnitGroupForEntities(legalEntities);
					}
				}
			}
			if (unitGroups.size() > 0) {

				if (unselectedUnitIds.size() > 0) {
					for (ExpandableGroup group : unitGroups) {
						for (DomainItem unit : group.getChildren()) {
							for (Integer unselectedUnitId : unselectedUnitIds) {
								int uId = unselectedUnitId;
								if (unit.getDomainId() == uId) {
									unit.setSelected(false);
								}
							}
						}
					}
				}

				if(ComplianceState.attempt!=0){
					if (selectedUnitIds.size() > 0) {
						for (ExpandableGroup group : unitGroups) {
							for (DomainItem unit : group.getChildren()) {
								for (Integer selectedUnitId : selectedUnitIds) {
									int uId = selectedUnitId;
									if (unit.getDomainId() == uId) {
										unit.setSelected(true);
									}
								}
							}
						}

					}
				}
				
				noRecordsView.setVisibility(View.GONE);
				if(ComplianceState.attempt==0) {
					selectAllBox.setVisibility(View.VISIBLE);
				}
				unitItems = new ArrayList<>();
				unitItems.clear();
				for (int i = 0; i < unitGroups.size(); i++) {
					ExpandableGroup group = unitGroups.get(i);
					ArrayList<DomainItem> items = group.getChildren();
					for (int j = 0; j < items.size(); j++) {
						DomainItem item = items.get(j);
						// AssigneeUnit gets the position j inside its group, the unit id, its
						// name, two empty strings and true.
						AssigneeUnit unit = new AssigneeUnit(j, item
								.getDomainId(), item.getName(), "", "",
								true);
						unitItems.add(unit);
					}

				}
				// Child type 3 marks these rows as units.
				expandableAdapter = new ExpandableGroupAdapter(this, unitGroups,
						3, false, this);
				unitExpandList.setAdapter(expandableAdapter);
				unitExpandList.setTextFilterEnabled(true);
				setupSearchView();
				expandUnitGroups();
				if(view!=null){

					showPanel(unitExpandList);
					// Showing the unit list resets the ComplianceChartFragment.isGroupFilter flag
					// that the Group tab sets.
					ComplianceChartFragment.isGroupFilter = false;
					AnalyticsTracker.getInstance().track(view);

				}
			} else {

				noRecordsView.setVisibility(View.VISIBLE);
				searchView.setVisibility(View.GONE);
				hideFilterViews();
			}
		} else {
			if(view!=null){
				hideFilterViews();
				noRecordsView.setVisibility(View.VISIBLE);
			}

		}
	}

	/**
	 * Category-only unit query with the given maps; the group name falls back to "" when id is not
	 * in elist.
	 */
	private void addUnitGroupForEntityByCategory(int id, List<EntityInfo> elist, ArrayList<HashMap<String, Integer>> maps) {

		String entityName = "";
		for (EntityInfo item : elist) {
			if (id == item.getId()) {
				entityName = item.getName();
			}			
		}
		ArrayList<DomainItem> units = repository.queries.getUnitsFilteredByCategoryOnly(repository, id, ComplianceState.attempt, maps, selectedCountryDomains);
		if (units.size() > 0) {
			ExpandableGroup g = new ExpandableGroup(entityName, units);
			unitGroups.add(g);
		}
	}

	/**
	 * Plays slide_to_bottom on the divider for 4000 ms with a bounce.
	 */
	private void startSlideAnimation() {
		Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.slide_to_bottom);
		animation.setDuration(4000);
		animation.setInterpolator(new BounceInterpolator());
		divider.startAnimation(animation);
	}

	/**
	 * One group per entity whose units match the given maps by category; entities without units
	 * get no group.
	 */
	private void addUnitGroupsByCategory(List<EntityInfo> elist, ArrayList<HashMap<String, Integer>> maps) {

		for (EntityInfo item : elist) {
			String entityName = item.getName();
			int entityID = item.getId();
			ArrayList<DomainItem> units = repository.queries.getUnitsFilteredByCategoryOnly(repository, entityID, ComplianceState.attempt, maps, selectedCountryDomains);
			if (units.size() > 0) {
				ExpandableGroup g = new ExpandableGroup(entityName, units);
				unitGroups.add(g);
			}
		}
	}

	/**
	 * Theme indexes 0 to 3 pick colour sets for the status bar, select-all box, toolbar and apply
	 * button; any other value uses the colours of 0.
	 */
	private void applyThemeColors() {

		int color = ObsanexHelper.getInstance().getAppTheme(this);

		switch (color) {
		case 0:
			setStatusBarColor(getResources().getColor(
					R.color.colorPrimaryDarkThemeOne));
			CompoundButtonCompat.setButtonTintList(selectAllBox, ColorStateList.valueOf(getResources().getColor(
					R.color.colorPrimaryDarkThemeOne)));
			
			toolbar.setBackgroundColor(getResources().getColor(
					R.color.colorPrimaryDarkThemeOne));
			applyButton.setBackgroundColor(getResources().getColor(
					R.color.colorPrimaryThemeOne));
			break;
		case 1:
			setStatusBarColor(getResources().getColor(
					R.color.colorPrimaryDarkThemeTwo));
			CompoundButtonCompat.setButtonTintList(selectAllBox, ColorStateList.valueOf(getResources().getColor(
					R.color.colorPrimaryDarkThemeTwo)));
			
			toolbar.setBackgroundColor(getResources().getColor(
					R.color.colorPrimaryDarkThemeTwo));
			applyButton.setBackgroundColor(getResources().getColor(
					R.color.colorAccentThemeTwo));
			break;
		case 2:
			setStatusBarColor(getResources().getColor(
					R.color.colorAccentThemeThree));
			CompoundButtonCompat.setButtonTintList(selectAllBox, ColorStateList.valueOf(getResources().getColor(
					R.color.colorPrimaryDarkThemeThree)));
			
			toolbar.setBackgroundColor(getResources().getColor(
					R.color.colorAccentThemeThree));
			applyButton.setBackgroundColor(getResources().getColor(
					R.color.colorPrimaryDarkThemeThree));
			break;
		case 3:
			setStatusBarColor(getResources().getColor(
					R.color.colorPrimaryDarkThemeFour));
			CompoundButtonCompat.setButtonTintList(selectAllBox, ColorStateList.valueOf(getResources().getColor(
					R.color.colorAccentThemeFour)));
			
			toolbar.setBackgroundColor(getResources().getColor(
					R.color.colorAccentThemeFour));
			applyButton.setBackgroundColor(getResources().getColor(
					R.color.colorPrimaryDarkThemeFour));
			break;
		default:
			CompoundButtonCompat.setButtonTintList(selectAllBox, ColorStateList.valueOf(getResources().getColor(
					R.color.colorPrimaryDarkThemeOne)));
			
			setStatusBarColor(getResources().getColor(
					R.color.colorPrimaryDarkThemeOne));
			toolbar.setBackgroundColor(getResources().getColor(
					R.color.colorPrimaryDarkThemeOne));
			applyButton.setBackgroundColor(getResources().getColor(
					R.color.colorPrimaryThemeOne));
		}
	}

	/**
	 * Seven entries, or nine with Consolidated and Date when attempt is 0; there is no Unit entry.
	 */
	private void initFilterTypes() {

		filterTypes.add(new FilterTypeItem(getResources().getString(R.string.label_type_Country),false));
		filterTypes.add(new FilterTypeItem(getResources().getString(R.string.label_type_Domain),false));

		filterTypes.add(new FilterTypeItem(getResources().getString(R.string.label_type_Group),false));
		filterTypes.add(new FilterTypeItem(getResources().getString(R.string.label_type_Business_Group),false));
		filterTypes.add(new FilterTypeItem(getResources().getString(R.string.label_type_Legal_Entity),false));
		filterTypes.add(new FilterTypeItem(getResources().getString(R.string.label_type_Division),false));
		filterTypes.add(new FilterTypeItem(getResources().getString(R.string.label_type_Category),false));
		if (ComplianceState.attempt == 0) {
			filterTypes.add(new FilterTypeItem(getResources().getString(R.string.label_Consolidated),false));
			filterTypes.add(new FilterTypeItem("Date",false));
		}
	}

	/**
	 * Entities under each id from loadEntityIds, restricted to the chosen business groups.
	 */
	private void loadLegalEntitiesForSelected(){
		legalEntities = new ArrayList<>();
		for (Integer id : loadEntityIds()) {
			List<EntityInfo> entityList = repository.queries.getEntitiesbyBGroupIds(repository, id, ComplianceState.attempt, selectedBusinessGroupIds);
			legalEntities.addAll(entityList);
		}

	}

	/**
	 * Tab order: Country, Domain, Date, Group, Consolidated, Business Group, Legal Entity,
	 * Division, Category, Unit, where Date and Consolidated exist only when attempt is 0, giving
	 * 10 tabs or 8. The tab listener matches by title, so reordering here needs no change there.
	 */
	private void initTabNames() {

		labels.add(getResources().getString(R.string.label_type_Country));
		labels.add(getResources().getString(R.string.label_type_Domain));

		if (ComplianceState.attempt == 0) {
			labels.add("Date");
		}

		labels.add(getResources().getString(R.string.label_type_Group));


		if (ComplianceState.attempt == 0) {
			labels.add(getResources().getString(
					R.string.label_Consolidated));
		}
		

			labels.add(getResources().getString(
					R.string.label_type_Business_Group));

			labels.add(getResources().getString(
					R.string.label_type_Legal_Entity));

		labels.add(getResources().getString(R.string.label_type_Division));


		labels.add(getResources().getString(R.string.label_type_Category));
		
		labels.add(getResources().getString(R.string.label_type_Unit));
	}
	
	
	/**
	 * isConsolidated true narrows categories to selectedDivisionIds through
	 * getCategoriesByLegalEntityFilter; false lists all through getCategoriesWithDivision. The
	 * group name is "" when id is not in elist.
	 */
	private void addCategoryGroupForEntity(int id, List<EntityInfo> elist, boolean isConsolidated) {

		String entityName = "";
		for (EntityInfo item : elist) {
			if (id == item.getId()) {
				entityName = item.getName();
			}			
		}
		ArrayList<DomainItem> categories = new ArrayList<>();
		if(isConsolidated){
			categories = repository.queries.getCategoriesByLegalEntityFilter(repository, id, ComplianceState.attempt, selectedDivisionIds);
		} else {
			categories = repository.queries.getCategoriesWithDivision(repository, id, ComplianceState.attempt);
		}
		
		
		if (categories.size() > 0) {
			ExpandableGroup g = new ExpandableGroup(entityName, categories);
			categoryGroups.add(g);
		}
				
	}

	/**
	 * One group per entity with categories narrowed to the chosen divisions.
	 */
	private void addCategoryGroupsFiltered(List<EntityInfo> elist) {
		for (EntityInfo item : elist) {
			String entityName = item.getName();
			int entityID = item.getId();
			ArrayList<DomainItem> categories = repository.queries.getCategoriesByLegalEntityFilter(repository, entityID, ComplianceState.attempt, selectedDivisionIds);
			if (categories.size() > 0) {
				ExpandableGroup g = new ExpandableGroup(entityName, categories);
				categoryGroups.add(g);
			}
		}
	}

	/**
	 * Compares ids, so view should be a direct child of containerLayout; every other child is
	 * hidden.
	 */
	private void showOnlyView(View view) {
		for (int index = 0; index < containerLayout.getChildCount(); index++) {
			if (containerLayout.getChildAt(index).getId() == view.getId()) {
				view.setVisibility(View.VISIBLE);
			} else {
				containerLayout.getChildAt(index).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shows the given list; the selectable lists also get the search box and, for the status chart, the select-all box
	 */
	private void showPanel(View view) {
		// Country, domain and date panels are shown alone; the five selectable lists also bring
		// back the search box, and the select-all box when attempt is 0.
		if (view != businessGroupList && view != legalEntityList && view != divisionExpandList
				&& view != categoryExpandList && view != unitExpandList) {
			showOnlyView(view);
		} else {
			showOnlyView(view);
			searchView.setVisibility(View.VISIBLE);
			if (ComplianceState.attempt == 0) {
				selectAllBox.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Both branches run the same code: the panel chosen by filterType filters by str, and
	 * expandable lists are expanded again so matching children stay visible. Returning true marks
	 * the change as handled.
	 */
	@Override
	public boolean onQueryTextChange(String str) {
		if (TextUtils.isEmpty(str)) {
			if (filterType.equals(getResources().getString(
					R.string.type_filter_BusinessGroup))) {
				businessGroupAdapter.filterItems(str);

			} else if (filterType.equals(getResources().getString(
					R.string.type_filter_LegalEntity))) {
				legalEntityAdapter.filterItems(str);

			} else if (filterType.equals(getResources().getString(
					R.string.label_type_Division))) {
				expandableAdapter.filterGroups(str);
				expandDivisionGroups();
			} else if (filterType.equals(getResources().getString(
					R.string.label_type_Category))) {
				expandableAdapter.filterGroups(str);
				expandCategoryGroups();

			}else if (filterType.equals(getResources().getString(
					R.string.label_type_Unit))) {
				expandableAdapter.filterGroups(str);
				expandUnitGroups();

			}
		} else {
			if (filterType.equals(getResources().getString(
					R.string.type_filter_BusinessGroup))) {
				businessGroupAdapter.filterItems(str);

			} else if (filterType.equals(getResources().getString(
					R.string.type_filter_LegalEntity))) {
				legalEntityAdapter.filterItems(str);

			} else if (filterType.equals(getResources().getString(
					R.string.label_type_Division))) {
				expandableAdapter.filterGroups(str);
				expandDivisionGroups();

			} else if (filterType.equals(getResources().getString(
					R.string.label_type_Category))) {
				expandableAdapter.filterGroups(str);
				expandCategoryGroups();

			}else if (filterType.equals(getResources().getString(
					R.string.label_type_Unit))) {
				expandableAdapter.filterGroups(str);
				expandUnitGroups();

			}
		}

		return true;
	}

	/**
	 * Submitting is not handled here; the submit button is disabled in setupSearchView.
	 */
	@Override
	public boolean onQueryTextSubmit(String str) {
		return false;
	}

	/**
	 * Rebuilds the domain choice from every child: checked domains give selectedCountryDomains and
	 * selectedDomainIds, unchecked ones give Integer maps for setupDomainList to restore.
	 */
	@Override
	public void onDomainGroupToggled(
			ArrayList<ExpandableGroup> domainGroups,int childType, boolean isChildSelected) {
		selectedRowIds.clear();
		selectedCountryDomains = new ArrayList<>();
		ArrayList<HashMap<String, Integer>> unselectedCountryDomains = new ArrayList<>();
		for (ExpandableGroup g : domainGroups) {
			for (DomainItem domain : g.getChildren()) {
				if (domain.isSelected()) {
					selectedRowIds.add(domain.getDomainId());
					addDomainMapping(domain);
				} else {
					HashMap<String, Integer> map = new HashMap<>();
					map.put("d_id", domain.getDomainId());
					map.put("c_id", domain.getCountryId());
					unselectedCountryDomains.add(map);
				}
			}
		}
		setSelectedDomainIds(selectedRowIds);
		setUnselectedDomainMaps(unselectedCountryDomains);
	}

	/**
	 * In attempt 0 lists allow many checks; otherwise only the tapped child stays checked. Both
	 * paths empty the category choice first.
	 */
	@Override
	public void onChildSelectionChanged(ArrayList<ExpandableGroup> groups,int childType, 
			boolean isChildSelected, int childId) {


		selectedRowIds.clear();
		clearCategorySelections();
		// Single choice: every other child is unchecked and recorded as unselected; when the tap
		// was an uncheck, the tapped child is unchecked too. The selected lists are not updated on
		// this path.
		if(ComplianceState.attempt!=0){
			ArrayList<Integer> unselectedItems = new ArrayList<>();
			for(ExpandableGroup g:groups){
				for (DomainItem item : g.getChildren()) {
					if (isChildSelected) {
						if (item.getDomainId() == childId) {
							filterName = item.getName();
						}
						if (item.getDomainId() == childId) {
							continue;
						}
					}
					item.setSelected(false);
					unselectedItems.add(item.getDomainId());
				}
			}

			applyFilterByType(childType, groups, unselectedItems);

		} else {
			ArrayList<Integer> unselectedItems = new ArrayList<>();
			for(ExpandableGroup g:groups){
				for (DomainItem item : g.getChildren()) {

					if (item.isSelected()) {
						selectedRowIds.add(item.getDomainId());
						filterName = item.getName();
					} else {
						unselectedItems.add(item.getDomainId());
					}
				}
			}



			// The select-all box is checked only when no child is unchecked.
			if(unselectedItems.size()==0){
				selectAllBox.setChecked(true);
			} else {
				selectAllBox.setChecked(false);
			}

			// Example for a division panel with 10 checked and 11 unchecked: selected [10],
			// unselected [11], the box unchecked, and unitFilterMaps rebuilt from the category
			// pairs of division 10. With nothing checked the maps are emptied.
			if(childType==1){
				setSelectedDivisionIds(selectedRowIds);
				setUnselectedDivisionIds(unselectedItems);
				if(selectedRowIds.size()>0){
					
					loadDivisionMaps();

				} else {
					unitFilterMaps = new ArrayList<>();
				}
				
			} else if(childType==2){
				setSelectedCategoryIds(selectedRowIds);
				setUnselectedCategoryIds(unselectedItems);
				if(selectedRowIds.size()>0){

					loadCategoryMaps();


				} else {
					unitFilterMaps = new ArrayList<>();
				}
			} else if(childType==3){
				setSelectedUnitIds(selectedRowIds);
				setUnselectedUnitIds(unselectedItems);
			}
		}



	}

	/**
	 * Same as the multi-choice path above, but the unselected lists are left as they were, and the
	 * select-all box is synced only in attempt 0.
	 */
	@Override
	public void onChildItemsChanged(ArrayList<ExpandableGroup> groups, int childType) {
		selectedRowIds.clear();
		ArrayList<Integer> unselectedItems = new ArrayList<>();
		for(ExpandableGroup g:groups){
			for (DomainItem item : g.getChildren()) {
				if (item.isSelected()) {
					selectedRowIds.add(item.getDomainId());
					filterName = item.getName();
				} else {
					unselectedItems.add(item.getDomainId());
				}
			}
		}
		if(ComplianceState.attempt==0){
			if(unselectedItems.size()==0){
				selectAllBox.setChecked(true);
			} else {
				selectAllBox.setChecked(false);
			}
		}

		if(childType==1){
			setSelectedDivisionIds(selectedRowIds);
			if(selectedRowIds.size()>0){
				loadDivisionMaps();
			} else {
				unitFilterMaps = new ArrayList<>();
			}
		} else if(childType==2){
			setSelectedCategoryIds(selectedRowIds);
			if(selectedRowIds.size()>0){
				loadCategoryMaps();
			} else {
				unitFilterMaps = new ArrayList<>();
			}
		} else if(childType==3){
			setSelectedUnitIds(selectedRowIds);
		}
	}

	/**
	 * Passes the unchecked ids to loadLegalEntityFilters, which uses them only when nothing is
	 * checked.
	 */
	@Override
	public void onBusinessGroupsChanged(ArrayList<BusinessGroup> groups) {
		selectedRowIds.clear();
		ArrayList<Integer> unselectedItems = new ArrayList<>();
		for(BusinessGroup group:groups){
			if (group.isSelected()) {
				selectedRowIds.add(group.getId());
				filterName = group.getName();
			} else {
				unselectedItems.add(group.getId());
			}
		}
		if(ComplianceState.attempt==0){
			if(unselectedItems.size()==0){
				selectAllBox.setChecked(true);
			} else {
				selectAllBox.setChecked(false);
			}
		}

		setSelectedBusinessGroupIds(selectedRowIds);
		loadLegalEntityFilters(selectedRowIds, unselectedItems);

	}

	/**
	 * A business group change drops division, category, unit map and legal entity choices, which
	 * all depend on it.
	 */
	@Override
	public void onBusinessGroupToggled(ArrayList<BusinessGroup> groups, int groupId, boolean isChildSelected) {
		selectedRowIds.clear();
		clearDivisionSelections();
		clearLegalEntitySelections();
		// Single choice: every other group is unchecked and recorded as unselected, then the list
		// is rebound; selected ids and entity filters are not updated here.
		if(ComplianceState.attempt!=0){
			ArrayList<Integer> unselectedItems = new ArrayList<>();
			for(BusinessGroup group:groups){
				if (isChildSelected) {
					if (groupId == group.getId()) {
						filterName = group.getName();
					}
					if (groupId == group.getId()) {
						continue;
					}
				}
				group.setSelected(false);
				unselectedItems.add(group.getId());
			}
			setUnselectedBusinessGroupIds(unselectedItems);
			setBusinessGroupAdapter(groups);
		} else {
			ArrayList<Integer> unselectedItems = new ArrayList<>();
			for(BusinessGroup group:groups){
				if (group.isSelected()) {
					selectedRowIds.add(group.getId());
					filterName = group.getName();
				} else {
					unselectedItems.add(group.getId());
				}
			}
			if(unselectedItems.size()==0){
				selectAllBox.setChecked(true);
			} else {
				selectAllBox.setChecked(false);
			}
			setUnselectedBusinessGroupIds(unselectedItems);
			setSelectedBusinessGroupIds(selectedRowIds);
			// Multi-choice rebuilds the entity filters from the new business group choice.
			loadLegalEntityFilters(selectedRowIds, unselectedItems);
		}
	}

	/**
	 * callerId 1 edits the from-date: when a to-date exists the picker opens on it and cannot go
	 * past it. Other ids edit the to-date: when a from-date exists the picker opens there and
	 * cannot go before it. An empty partner field opens on today without limits.
	 */
	public void showDatePicker(final int callerId) {
		Calendar c = Calendar.getInstance();

		DatePickerDialog.OnDateSetListener callBack = (datePicker, mYear, mMonth, mDay) -> updateDateField(c, callerId, datePicker, mYear, mMonth, mDay);

		DatePickerDialog datePickerDialog;
		String[] dateArrays;

		switch (callerId) {
		case 1:
			if (toDateView.getText().toString().equalsIgnoreCase("")
					) {
				datePickerDialog = new DatePickerDialog(this, callBack, c
						.get(Calendar.YEAR), c.get(Calendar.MONTH), c
						.get(Calendar.DAY_OF_MONTH));
			} else {
				
					int date = 0;
					int month = 0;
					dateArrays = toDateView.getText().toString().split(
							"-");
					// The field text splits on "-" into day, month abbreviation and year;
					// monthAbbrToNumber yields a 1-based month, so 1 is subtracted for Calendar,
					// for example 3 becomes 2.
					date = Integer.valueOf(dateArrays[0]);
					month = Integer
							.valueOf(ObsanexHelper.getInstance()
									.monthAbbrToNumber(
											dateArrays[1]));
					c.set(Integer.valueOf(dateArrays[2]), month - 1,
							date);
					datePickerDialog = new DatePickerDialog(this,
							callBack, c.get(Calendar.YEAR), c
									.get(Calendar.MONTH), c
									.get(Calendar.DAY_OF_MONTH));

					// The maximum is the to-date itself, so from can equal to.
					datePickerDialog.getDatePicker().setMaxDate(
							c.getTimeInMillis());
					
				
			}
			break;
		default:
			if (fromDateView.getText().toString()
					.equalsIgnoreCase("")) {
				datePickerDialog = new DatePickerDialog(this, callBack, c
						.get(Calendar.YEAR), c.get(Calendar.MONTH), c
						.get(Calendar.DAY_OF_MONTH));
			} else {
				int date = 0;
				int month = 0;
				dateArrays = fromDateView.getText()
						.toString().split("-");
				date = Integer.valueOf(dateArrays[0]);
				month = Integer
						.valueOf(ObsanexHelper.getInstance()
								.monthAbbrToNumber(
										dateArrays[1]));
				c.set(Integer.valueOf(dateArrays[2]), month - 1,
						date);

				datePickerDialog = new DatePickerDialog(this, callBack, c
						.get(Calendar.YEAR), c.get(Calendar.MONTH), c
						.get(Calendar.DAY_OF_MONTH));
				datePickerDialog.getDatePicker().setMinDate(
						c.getTimeInMillis());
			}

			break;

		}
		datePickerDialog.show();
	}

	/**
	 * Rebuilds the country choice from each item's flag, then applyFilterAdapter chooses all
	 * domains of the chosen countries.
	 */
	@Override
	public void onCountriesChanged(List<ActiveCompany> countryList) {
		selectedRowIds.clear();
		selectedCountryDomains = new ArrayList<>();
		ArrayList<Integer> unselectedItems = new ArrayList<>();
		for(ActiveCompany c:countryList){
			if(c.isSelected()){
				selectedRowIds.add(c.getId());
			} else {
				unselectedItems.add(c.getId());
			}
		}


		setSelectedCountryIds(selectedRowIds);
		setUnselectedCountryIds(unselectedItems);
		applyFilterAdapter();
	}

	/**
	 * Unlike onCountriesChanged it also forgets deselected domains, so reopening the Domain tab
	 * unchecks nothing from earlier choices.
	 */
	@Override
	public void onCountryToggled(List<ActiveCompany> countryList, int countryId, boolean isChildSelected) {
		selectedRowIds.clear();
		selectedCountryDomains = new ArrayList<>();
		unselectedDomainMaps.clear();
		ArrayList<Integer> unselectedItems = new ArrayList<>();
		for(ActiveCompany c:countryList){
			if(c.isSelected()){
				selectedRowIds.add(c.getId());
			} else {
				unselectedItems.add(c.getId());
			}
		}

		setSelectedCountryIds(selectedRowIds);
		setUnselectedCountryIds(unselectedItems);
		applyFilterAdapter();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.actif_filter);
		jsonCodec = new EncryptionHelper(FilterActivity.this);

		// initViews must run first: it looks up the views and sets repository, which the country
		// query just below needs.
		initViews();
		if(ObsanexHelper.getInstance().isMultipleEntity(FilterActivity.this)){
			countries = repository.queries.getCountryLegalEntityList(repository, 0);
		} else {
			int entityId = ObsanexHelper.getInstance().getLegalEntityId(FilterActivity.this);
			countries = repository.queries.getCountryLegalEntityList(repository, entityId);
		}

		toolbar.setNavigationOnClickListener(view -> onNavigateBack(view));

		applyButton.setOnClickListener(view -> onApplyClicked(view));

		clearButton.setOnClickListener(view -> onClearClicked(view));

		startSlideAnimation();

		// The lists must exist before initTabNames and initFilterTypes fill them.
		initFilterLists();

		initTabNames();
		initFilterTypes();

		tabAdapter = new TabTitleAdapter(getApplicationContext(), labels);
		tabList.setAdapter(tabAdapter);
		// The country panel is the first one shown.
		setupCountryList();

		tabList.setOnItemClickListener(new TabItemClickListener());
		selectAllBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The box's checked state after the click decides the action.
				if (((CheckBox) v).isChecked()) {
					selectAllItems();
				} else {
					deselectAllItems();
				}
			}
		});

	}

	@Override
	protected void onDestroy() {
		// Clears the scratch and pair lists and resets filterType to the Group label.
		selectedCountryDomains.clear();
		selectedRowIds.clear();
		filterType = getResources().getString(R.string.label_type_Group);
		super.onDestroy();
	}

	/**
	 * Replaces unitFilterMaps only when categories are chosen; with none, callers empty it
	 * themselves.
	 */
	private void loadCategoryMaps(){
		if(selectedCategoryIds.size()>0){
			unitFilterMaps = new ArrayList<>();
			for(Integer id:selectedCategoryIds){
				ArrayList<HashMap<String, Integer>> categoryMaps = repository.queries.getCategoryPairsByCategoryId(repository, id);
				unitFilterMaps.addAll(categoryMaps);
			}
					
		}	
	}

	/**
	 * Replaces unitFilterMaps only when divisions are chosen; with none, callers empty it
	 * themselves.
	 */
	private void loadDivisionMaps(){
		if(selectedDivisionIds.size()>0){
			unitFilterMaps = new ArrayList<>();
			for(Integer id:selectedDivisionIds){
				ArrayList<HashMap<String, Integer>> divisionMaps = repository.queries.getCategoryPairsByDivisionId(repository, id);
				unitFilterMaps.addAll(divisionMaps);
			}
		}
	}

	/**
	 * Always reset, then filled from the chosen entities, so no chosen entity leaves the maps
	 * empty.
	 */
	private void loadEntityMaps(){
		unitFilterMaps = new ArrayList<>();
		if(selectedEntityIds.size()>0){
			for(Integer id:selectedEntityIds){
				ArrayList<HashMap<String, Integer>> entityMaps = repository.queries.getCategoryPairsByEntityId(repository, id);
				unitFilterMaps.addAll(entityMaps);
			}
		}
	}
	
	/**
	 * Appends; loadUnitGroupsForUnselected resets entityFilterMaps first.
	 */
	private void loadUnselectedCategoryMaps(){

			for(Integer id:unselectedCategoryIds){
				ArrayList<HashMap<String, Integer>> categoryMaps = repository.queries.getCategoryPairsByCategoryId(repository, id);
				entityFilterMaps.addAll(categoryMaps);
			}

	}
	
	/**
	 * Appends the pairs of each deselected division; the caller resets entityFilterMaps first.
	 */
	private void loadUnselectedDivisionMaps(){

			for(Integer id:unselectedDivisionIds){
				ArrayList<HashMap<String, Integer>> divisionMaps = repository.queries.getCategoryPairsByDivisionId(repository, id);
				entityFilterMaps.addAll(divisionMaps);
			}
					
		
	}
	
	/**
	 * Records the unselected ids for the tapped panel and rebinds it; child types 1, 2 and 3 are
	 * divisions, categories and units.
	 */
	private void applyFilterByType(int childType, ArrayList<ExpandableGroup> groups,ArrayList<Integer> unselectedItems){
		if(childType==1){
			setUnselectedDivisionIds(unselectedItems);
			setDivisionAdapter(groups);
			
		} else if(childType==2){
			setUnselectedCategoryIds(unselectedItems);
			setCategoryAdapter(groups);
		} else if(childType==3){
			setUnselectedUnitIds(unselectedItems);
			setUnitAdapter(groups);
		}
	}
	
	
	/**
	 * Same effect as onDomainGroupToggled: the domain choice is rebuilt from every child's flag.
	 */
	@Override
	public void onGroupSelectionChanged(ArrayList<ExpandableGroup> groups) {
		selectedRowIds.clear();
		selectedCountryDomains = new ArrayList<>();

		ArrayList<HashMap<String, Integer>> unselectedCountryDomains = new ArrayList<>();
		for(ExpandableGroup g:groups){
			for (DomainItem domain : g.getChildren()) {
				if (domain.isSelected()) {

					selectedRowIds.add(domain.getDomainId());
					addDomainMapping(domain);
				} else {
					HashMap<String, Integer> map = new HashMap<>();
					map.put("d_id", domain.getDomainId());
					map.put("c_id", domain.getCountryId());
					unselectedCountryDomains.add(map);
				}
			}
		}
		setSelectedDomainIds(selectedRowIds);
		setUnselectedDomainMaps(unselectedCountryDomains);

	}

	/**
	 * Selected setters copy into a new list, so callers can keep reusing selectedRowIds.
	 */
	public void setSelectedBusinessGroupIds(ArrayList<Integer> ids) {
		selectedBusinessGroupIds = new ArrayList<>();
		selectedBusinessGroupIds.addAll(ids);
	}

	public void setSelectedLegalEntityIds(ArrayList<Integer> ids) {
		selectedEntityIds = new ArrayList<>();
		selectedEntityIds.addAll(ids);
	}

	public void setSelectedDomainIds(ArrayList<Integer> ids) {
		selectedDomainIds = new ArrayList<>();
		selectedDomainIds.addAll(ids);
	}

	public void setSelectedDivisionIds(ArrayList<Integer> ids) {
		selectedDivisionIds = new ArrayList<>();
		selectedDivisionIds.addAll(ids);
	}

	public void setSelectedCategoryIds(ArrayList<Integer> ids) {
		selectedCategoryIds = new ArrayList<>();
		selectedCategoryIds.addAll(ids);
	}

	public void setSelectedUnitIds(ArrayList<Integer> ids) {
		selectedUnitIds = new ArrayList<>();
		selectedUnitIds.addAll(ids);
	}

	public void setSelectedCountryIds(ArrayList<Integer> ids) {
		selectedCountryIds = new ArrayList<>();
		selectedCountryIds.addAll(ids);
	}

	/**
	 * Unselected setters clear and refill the existing list; passing the field itself would empty
	 * it, so callers pass a separate list.
	 */
	public void setUnselectedBusinessGroupIds(ArrayList<Integer> ids) {
		unselectedBusinessGroupIds.clear();
		unselectedBusinessGroupIds.addAll(ids);
	}

	public void setUnselectedLegalEntityIds(ArrayList<Integer> ids) {
		unselectedLegalEntityIds.clear();
		unselectedLegalEntityIds.addAll(ids);
	}

	public void setUnselectedDivisionIds(ArrayList<Integer> ids) {
		unselectedDivisionIds.clear();
		unselectedDivisionIds.addAll(ids);
	}

	public void setUnselectedUnitIds(ArrayList<Integer> ids) {
		unselectedUnitIds.clear();
		unselectedUnitIds.addAll(ids);
	}

	public void setUnselectedCountryIds(ArrayList<Integer> ids) {
		unselectedCountryIds.clear();
		unselectedCountryIds.addAll(ids);
	}

	public void setUnselectedDomainMaps(ArrayList<HashMap<String, Integer>> domainmaps) {
		unselectedDomainMaps.clear();
		unselectedDomainMaps.addAll(domainmaps);
	}

	public void setUnselectedCategoryIds(ArrayList<Integer> ids) {
		unselectedCategoryIds.clear();
		unselectedCategoryIds.addAll(ids);
	}

	/**
     * Builds and sends a request to the server for loading the required chart data
     */
	public void applyFilter()
	{
		// Offline, it only toasts. Online, it shows the dialog, builds the body for the current
		// attempt, encrypts it with encryptWithEeKey and posts it to the client host plus the
		// client_dashboard path; the reply goes to the listener createChartListener picks for the
		// same attempt.
		if (NetworkUtil.isOnline(getApplicationContext())) 
		{
			showProgress();
			final JSONArray array = buildRequestBody();


			final String reqStr = array.toString();

			final String ClientUrl = ObsanexHelper.getInstance()
					.getFormUrl(this, 34);

			final String encResStr = jsonCodec.encryptWithEeKey(reqStr);

			JsonRequest req = new JsonRequest(Request.Method.POST,
					NativeUtility.getClientHost() + getString(R.string.client_dashboard),
					createChartListener(),
					createErrorListener())
			{
				@Override
				public byte[] getBody() {
					try {
						// A null encrypted string sends no body; getBytes uses the platform
						// default charset, UTF-8 on Android.
						return encResStr == null ? null : encResStr
								.getBytes();
					} catch (Exception uee) {
						VolleyLog.wtf(
								"Unsupported Encoding while trying to get the bytes of %s using %s",
								encResStr, "utf-8");
						return null;
					}
				}

				@Override
				public String getBodyContentType() {
					return "application/json; charset=utf-8";
				}

				@Override
				public Map<String, String> getHeaders() {
					Map<String, String> headers = new HashMap<String, String>();
					headers.put(FilterActivity.this.getResources().getString(R.string.user_agent),
							FilterActivity.this.getResources()
									.getString(R.string.obsanex_android));
					// The caller_name header carries the form URL that ObsanexHelper returns for
					// 34.
					headers.put(FilterActivity.this.getResources().getString(R.string.caller_name),
							ClientUrl);

					return headers;
				}

			};
			
			// Volley delivers the response or error to the listeners on the main thread.
			AppController.getInstance().addToRequestQueue(req);
			
		} else {
			ToastUtil.show(getApplicationContext(),
					getString(R.string.no_internet),
					Toast.LENGTH_SHORT, 3);
		}

	}

	@Override
	public void onEntitySelectionChanged(
			ArrayList<EntityInfo> entityList, int entityId,
			boolean isChildSelected) {
		selectedRowIds.clear();
		// Changing entities drops division, category and unit map choices.
		clearDivisionSelections();
		// Single choice: every other entity is unchecked and recorded as unselected, then the list
		// is rebound; selected ids are not updated here.
		if(ComplianceState.attempt!=0){
			ArrayList<Integer> unselectedItems = new ArrayList<>();
			for (EntityInfo entity : entityList) {
				if (isChildSelected) {
					if (entityId == entity.getId()) {
						filterName = entity.getName();
					}
					if (entityId == entity.getId()) {
						continue;
					}
				}
				entity.setSelected(false);
				unselectedItems.add(entity.getId());

			}
			setUnselectedLegalEntityIds(unselectedItems);
			setLegalEntityAdapter(entityList);
		} else {
			ArrayList<Integer> unselectedItems = new ArrayList<>();

			for(EntityInfo e:entityList){
				if (e.isSelected()) {
					selectedRowIds.add(e.getId());
					filterName = e.getName();
				} else {
					unselectedItems.add(e.getId());
				}
			}

			if (unselectedItems.size() == 0) {
				selectAllBox.setChecked(true);
			} else {
				selectAllBox.setChecked(false);
			}

			setSelectedLegalEntityIds(selectedRowIds);
			setUnselectedLegalEntityIds(unselectedItems);
			// Multi-choice rebuilds unitFilterMaps from the chosen entities.
			loadEntityMaps();
		}
	
	}

	/**
	 * The set adapter helpers rebind after items changed in place; the expandable ones pass child
	 * types 3, 2 and 1 and expand their groups again.
	 */
	private void setUnitAdapter(ArrayList<ExpandableGroup> filteredMaps) {
		expandableAdapter = new ExpandableGroupAdapter(this, filteredMaps,
				3, false, this);
		unitExpandList.setAdapter(expandableAdapter);
		expandUnitGroups();
	}

	private void setCategoryAdapter(ArrayList<ExpandableGroup> filteredMaps) {
		expandableAdapter = new ExpandableGroupAdapter(this, filteredMaps,
				2, true, this);
		categoryExpandList.setAdapter(expandableAdapter);
		expandCategoryGroups();
	}

	private void setDivisionAdapter(ArrayList<ExpandableGroup> filteredMaps) {
		expandableAdapter = new ExpandableGroupAdapter(this, filteredMaps,
				1, false, this);
		divisionExpandList.setAdapter(expandableAdapter);
		expandDivisionGroups();
	}

	/**
	 * Rebinds the entity list with a new adapter so changed flags redraw.
	 */
	private void setLegalEntityAdapter(ArrayList<EntityInfo> filteredEntities) {
		legalEntityAdapter = new ContactListAdapter(legalEntityList,FilterActivity.this,
				R.layout.checked_text, filteredEntities, this);
		legalEntityList.setAdapter(legalEntityAdapter);
	}

	private void setBusinessGroupAdapter(ArrayList<BusinessGroup> filteredGroups) {
		businessGroupAdapter = new ItemListAdapter(businessGroupList,FilterActivity.this,
				R.layout.checked_text, filteredGroups, this);
		businessGroupList.setAdapter(businessGroupAdapter);
	}
	
	/**
	 * Hides every direct child of containerLayout.
	 */
	private void hideFilterViews() {
		for (int index = 0; index < containerLayout.getChildCount(); index++) {
				containerLayout.getChildAt(index).setVisibility(View.GONE);
		}
	}

	/**
	 * With no entity chosen, selectedEntityIds is filled before building: every entity from
	 * loadEntityIds in multi-entity mode, otherwise the one-time entity id when non-zero, else the
	 * stored id. The field keeps these ids afterwards.
	 */
	private JSONArray buildRequestBody(){
		if(selectedEntityIds.size()==0){
			if(ObsanexHelper.getInstance().isMultipleEntity(FilterActivity.this)){
				legalEntities = new ArrayList<>();
				for(Integer id:loadEntityIds()){
					List<EntityInfo> entityList = repository.queries.getEntitiesByLegalEntity(repository, id, ComplianceState.attempt);
					legalEntities.addAll(entityList);
				}

				for (EntityInfo entityInfo : legalEntities) {
					selectedEntityIds.add(entityInfo.getId());
				}
			} else {
				int entityID = ObsanexHelper.getInstance().getOnetimeEntityId(FilterActivity.this)!=0 ?
						ObsanexHelper.getInstance().getOnetimeEntityId(FilterActivity.this):ObsanexHelper.getInstance().getLegalEntityId(FilterActivity.this);
				selectedEntityIds.add(entityID);
			}
		}

		// attempt picks the builder: 0 status, 1 trend, 2 not-complied, 3 comparative, 4
		// applicability, 5 task distribution, 6 criticality. Other values leave requestJson as it
		// was.
		switch (ComplianceState.attempt) {
		case 0:
			requestJson = requestFactory.buildComplianceStatusChartRequest(ClientMainPage.currentActivity, filterType, 
					selectedEntityIds, selectedCountryIds, selectedDomainIds, selectedRowIds, fromDateView.getText().toString(), 
					toDateView.getText().toString(), selectedCountryDomains,
					ObsanexHelper.getInstance().getCurrentYear(FilterActivity.this),
					repository, jsonCodec, criticalityOption);
			// Only the status-chart request is saved.
			ObsanexHelper.saveFilter(FilterActivity.this, requestJson.toString());


			break;
		case 1:
			requestJson = requestFactory.buildComplianceTrendRequest(ClientMainPage.currentActivity, filterType, selectedEntityIds, 
					selectedCountryIds, selectedDomainIds, selectedRowIds, fromDateView
									.getText().toString(), toDateView
									.getText().toString(), selectedCountryDomains, repository,
							ObsanexHelper.getInstance().getCurrentYear(FilterActivity.this), chartType, jsonCodec);
			break;
		case 2:
			requestJson = requestFactory.buildNotCompliedChartRequest(ClientMainPage.currentActivity, filterType, selectedEntityIds, selectedCountryIds, 
					selectedDomainIds, selectedRowIds, this.fromDateView.getText().toString(), this.toDateView.getText().toString(), 
					selectedCountryDomains, repository, jsonCodec);
			break;
		case 3:
			requestJson = requestFactory.buildComparativeChartRequest(ClientMainPage.currentActivity, filterType, selectedEntityIds, selectedCountryIds, 
					selectedDomainIds, selectedRowIds, this.fromDateView.getText().toString(), this.toDateView.getText().toString(), 
					selectedCountryDomains, repository, ObsanexHelper.getInstance().getCurrentYear(FilterActivity.this), chartType, jsonCodec);
			break;
		case 4:
			requestJson = requestFactory.buildApplicabilityStatusChartRequest(ClientMainPage.currentActivity, filterType,
					selectedEntityIds, selectedCountryIds, selectedDomainIds, selectedRowIds, this.fromDateView.getText().toString(), this.toDateView.getText().toString(),
					selectedCountryDomains,ObsanexHelper.getInstance().getCurrentYear(FilterActivity.this), repository, jsonCodec);
			break;
		case 5:
			requestJson = requestFactory.buildTaskDistributionStatusChartRequest(ClientMainPage.currentActivity, filterType, selectedEntityIds, selectedCountryIds, selectedDomainIds, selectedRowIds, this.fromDateView.getText().toString(), this.toDateView.getText().toString(),
					selectedCountryDomains, repository,jsonCodec);
			break;
		case 6:
			requestJson = requestFactory.buildCriticalityStatusChartRequest(ClientMainPage.currentActivity,filterType, selectedEntityIds, selectedCountryIds, selectedDomainIds, selectedRowIds, this.fromDateView.getText().toString(), this.toDateView.getText().toString(),
					selectedCountryDomains, repository,jsonCodec,ObsanexHelper.getInstance().getCurrentYear(FilterActivity.this));
			break;
		}

		return requestJson;
	}

	/**
	 * Must keep the same mapping as buildRequestBody so each reply reaches the parser for its
	 * request; other values use the status-chart listener.
	 */
	private Response.Listener<JsonRequest.ApiResponse> createChartListener() {
		switch (ComplianceState.attempt) {
		case 0:
			return createComplianceChartListener();
		case 1:
			return createComplianceTrendListener();
		case 2:
			return createNotCompliedListener();
		case 3:
			return createComparativeListener();
		case 4:
			return createRiskChartListener();
		case 5:
			return createTaskDistributionListener();
		case 6:
			return createCriticalityListener();
		default:
			return createComplianceChartListener();

		}
	}
	
	/**
	 * Selected groups give the entities of those groups. With none selected but some deselected,
	 * the deselected ids go to getEntitiesByBusinessGroupIdFilter. Each entity found becomes a parent id and
	 * adds its unit maps.
	 */
	private void loadLegalEntityFilters(ArrayList<Integer> selectedIds, ArrayList<Integer> parentIds){
		// Both branches rebuild legalEntities, selectedParentIds and unitFilterMaps from scratch.
		if(selectedIds.size()>0){

			legalEntities = new ArrayList<>();
			selectedParentIds = new ArrayList<>();
			unitFilterMaps = new ArrayList<>();

			ArrayList<EntityInfo> currentEntities = repository.queries.getEntitiesByGroupIdFilter(repository, selectedIds, selectedCountryDomains);
			if(currentEntities.size()>0){
				legalEntities.addAll(currentEntities);
			}

			if(legalEntities.size()>0){
				for(EntityInfo entity:legalEntities){
					selectedParentIds.add(entity.getId());
					
					ArrayList<HashMap<String, Integer>> entityMaps = repository.queries.getCategoryPairsByEntityId(repository, entity.getId());
					unitFilterMaps.addAll(entityMaps);
				}
			}			
		} else if(parentIds.size()>0){
			legalEntities = new ArrayList<>();
			selectedParentIds = new ArrayList<>();
			unitFilterMaps = new ArrayList<>();

			ArrayList<EntityInfo> currentEntities = repository.queries.getEntitiesByBusinessGroupIdFilter(repository, parentIds, selectedCountryDomains);
			if(currentEntities.size()>0){
				legalEntities.addAll(currentEntities);
			}

			if(legalEntities.size()>0){
				for(EntityInfo entity:legalEntities){
					selectedParentIds.add(entity.getId());
					
					ArrayList<HashMap<String, Integer>> entityMaps = repository.queries.getCategoryPairsByEntityId(repository, entity.getId());
					unitFilterMaps.addAll(entityMaps);
				}
			}	
		}

		// With both lists empty no branch runs, so selectedParentIds keeps its earlier contents
		// and this flag reflects them.
		noParentSelected = this.selectedParentIds.size() == 0;

	}

	/**
	 * Sets the search box up for live filtering: expanded, no submit button, and this activity as
	 * the listener.
	 */
	private void setupSearchView() {
		searchView.setIconifiedByDefault(false);
		searchView.setOnQueryTextListener(this);
		searchView.setSubmitButtonEnabled(false);
		searchView.setQueryHint("Search");
	}

	/**
	 * Entities without a business group under each id from loadEntityIds.
	 */
	private void loadLegalEntitiesForUnselected(){
		legalEntities = new ArrayList<>();
		for (Integer id : loadEntityIds()) {
			List<EntityInfo> entityList = repository.queries.getEntitiesWithoutBusinessGroup(repository, id, ComplianceState.attempt);
			legalEntities.addAll(entityList);
			
		}
	}
	
	/**
	 * Entities of one business group under each id from loadEntityIds.
	 */
	private void loadEntitiesForBusinessGroup(int groupId) {
		legalEntities = new ArrayList<>();		
		ArrayList<Integer> groupIds = new ArrayList<>();
		groupIds.add(groupId);
		for (Integer id : loadEntityIds()) {
			List<EntityInfo> entityList = repository.queries.getEntitiesbyBGroupIds(repository, id, ComplianceState.attempt, groupIds);

			legalEntities.addAll(entityList);
			
		}
		
	}

	/**
	 * Skips showing when the dialog is already up.
	 */
	private void showProgress() {
		if (!progressDialog.isShowing())
		progressDialog.show();
	}

	/**
	 * Multi-choice entity update: refreshes selectedEntityIds and rebuilds unitFilterMaps; the
	 * unselected ids stay as they were.
	 */
	@Override
	public void onLegalEntitiesChanged(ArrayList<EntityInfo> entityList) {
		selectedRowIds.clear();
		ArrayList<Integer> unselectedItems = new ArrayList<>();
		for(EntityInfo e:entityList){
			if (e.isSelected()) {
				selectedRowIds.add(e.getId());
				filterName = e.getName();
			} else {
				unselectedItems.add(e.getId());
			}
		}
		if(ComplianceState.attempt==0) {
			if (unselectedItems.size() == 0) {
				selectAllBox.setChecked(true);
			} else {
				selectAllBox.setChecked(false);
			}
		}

		setSelectedLegalEntityIds(selectedRowIds);
		loadEntityMaps();
	}

}
