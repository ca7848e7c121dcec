/*
 * Checks the local database layer. Rows are written through the helper's writer and read back
 * through its repository with the same queries the screens use, and the cleaner's clears are
 * checked. A fresh DatabaseHelper is opened before each test and closed after it; its writer,
 * repository and cleaner are taken from it and each call is also given the helper. The write
 * helpers each fill one group of tables. The last test fills every table in TABLES and proves
 * clearAllTables leaves them all empty.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.DatabaseUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.lists.AssigneeUnit;
import charts.ChartLabel;
import charts.ComplianceAppChart;
import charts.ComplianceCountItem;
import charts.ComplianceCounts;
import charts.CriticalityChart;
import charts.EscalationChart;
import charts.NonComplianceChart;
import charts.TrendChart;
import compliance.ComplianceApp;
import compliance.ComplianceDetail;
import country.CountryItem;
import entities.ActiveCompany;
import entities.DomainItem;
import entities.EntityDomain;
import entities.EntityInfo;
import filters.AssigneeItem;
import filters.BusinessGroup;
import filters.Category;
import filters.Division;
import filters.FilteredAssignee;
import filters.FilteredDomain;
import filters.UnitDetail;
import items.ComplianceFiterItem;

/** Each table family written through DatabaseWriter and read back through ComplianceRepository as the screens do. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataLayerTest {
    /**
     * Every one of these tables must hold a row once all five write helpers have run; the logout
     * test checks them before and after the clear.
     */
    private static final String[] TABLES = {"complianceApp", "complianceDetails", "categoryInfo", "entityDomainInfo",
            "users", "assigneeUnits", "buisinessGroups", "divisions", "entityInfo", "complianceStatusChart", "domains",
            "country", "units", "unitsaw", "escalationChartYears", "countsTable", "trendYears", "filteredAssignee",
            "filteredDomains", "trendChart", "escalationChart", "criticalityStatusChart", "nonComplianceStatusChart",
            "complianceAppChart", "tempapproval", "tempcompliance", "tempcontantapproval", "tempcontentcompliance"};

    private DatabaseHelper dh;
    private DatabaseWriter writer;
    private ComplianceRepository repo;
    private DatabaseCleaner cleaner;

    @Before
    public void open() {
        // The writer, repository and cleaner are fields of the same helper, so they all act on its
        // one database.
        dh = new DatabaseHelper(RuntimeEnvironment.getApplication());
        writer = dh.writer;
        repo = dh.repository;
        cleaner = dh.cleaner;
    }

    @After
    public void close() {
        dh.close();
    }

    /**
     * Counts the rows in a table without loading them.
     */
    private long rows(String table) {
        return DatabaseUtils.queryNumEntries(dh.getReadableDatabase(), table);
    }

    private void writeMasterData() {
        // Country 5 holds two legal entities, Beta written before Alpha. The repository lists
        // Alpha first, and Alpha's last constructor argument, 3, reads back as its unit count.
        writer.insertCountry(new ActiveCompany(1, true, 5, "India"), dh);
        writer.insertEntityInfo(new EntityInfo(1, "India", 5, "Beta Ltd", 11, "Group B", 7, 1), dh);
        writer.insertEntityInfo(new EntityInfo(2, "India", 5, "Alpha Ltd", 10, null, 0, 3), dh);
        // The same entity-domain row is written twice; reading domains for legal entity 10 still
        // gives [20] once, and the list of all domain ids also holds 20 only once.
        writer.insertEntityDomain(new EntityDomain(5, 20, 10), dh);
        writer.insertEntityDomain(new EntityDomain(5, 20, 10), dh);
        writer.insertEntityDomain(new EntityDomain(5, 20, 11), dh);
        writer.insertDomain(new DomainItem(1, 20, 5, "Labour", true, 4, 3), dh);
        writer.insertDivision(new Division(1, "North", 7, 11, 30, 5), dh);
        // The category joins division 7, so for legal entity 11 with no division filter it reads
        // back with the division's name "North" as its code.
        writer.insertCategory(new Category(1, "Plant", 40, 7, 11, 30, 5), dh);
        writer.insertBusinessGroup(new BusinessGroup(1, 7, "Group B", 20, 5), dh);
        writer.insertAssigneeUnit(new AssigneeUnit(1, 3, "Plant 1", "600001", "Road 1"), dh);
        writer.insertUnit(new UnitDetail(1, "Plant 1", "P1", "Road 1", false, 30, 7, 11, 5, 3, "[20]", 40), dh);
    }

    private void writeComplianceRows() {
        ComplianceApp app = new ComplianceApp();
        app.setUnitId(3);
        app.setUnitName("Plant 1");
        app.setComplianceHistoryId(77);
        app.setStatus("Pending");
        app.setDivisionName("North");
        app.setRecallId(9);
        app.setApproveStatus(2);
        app.setTaskStatus("Submitted");
        // The repeat, delay, month and trigger fields are stored as numeric strings.
        app.setRepeatBy("1");
        app.setDelayedBy("0");
        app.setStatMonth("0");
        app.setTriggerBeforeDays("0");
        writer.insertComplianceApp(dh, app);
        ComplianceDetail detail = new ComplianceDetail();
        detail.setId(5);
        detail.setCompStatus("Pending");
        // Detail 5 is written twice with different statuses, and only one row with the later
        // status reads back, so a second write for the same id replaces the first. A next-due date
        // that was never set reads back as an empty string.
        writer.insertComplianceDetails(dh, detail);
        detail.setCompStatus("Submitted");
        writer.insertComplianceDetails(dh, detail);
    }

    private void writeCharts() {
        writer.insertComplianceCounts(dh, new ComplianceCounts(5, 10, 2, 3, 1));
        // The two status rows differ in their last argument, the filter type. The row of type 2
        // stores its third argument, 8, as compliedCount.
        writer.insertComplianceStatusChart(new ComplianceCountItem(0, 5, 10, 2, 3, 1, 20, 2024, 1), dh);
        writer.insertComplianceStatusChart(new ComplianceCountItem(0, 5, 8, 1, 1, 0, 20, 2024, 2), dh);
        writer.insertTrendYears(dh, new ChartLabel(1, "2024"));
        // The trend rows carry filter ids 20 and 21, and getTrendFilterIds returns both in that
        // order.
        writer.insertTrendChart(dh, new TrendChart(8, 12, "2024", 20, 3, 1));
        writer.insertTrendChart(dh, new TrendChart(6, 9, "2023", 21, 2, 1));
        writer.insertEscalationChart(dh, new EscalationChart(1, 4, 7, 2, "2024"));
        // The 2023 row reads back first even though it was written second.
        writer.insertEscalationChart(dh, new EscalationChart(2, 1, 5, 0, "2023"));
        // The key and value are stored together and read back as a two-item list, key then value.
        writer.insertEscalationChartYears(dh, "years", "[2023, 2024]");
        writer.insertCriticalityChart(dh, new CriticalityChart(1, 3, 2, 1, 2024));
        writer.insertNonComplianceStatusChart(dh, new NonComplianceChart(1, 4, 3, 2, 1));
        writer.insertComplianceAppChart(dh, new ComplianceAppChart(1, 2, 3, 4, 5, 6, 0));
    }

    private void writeAssigneeWise() {
        // Two units of legal entity 11 differ in id, 3 and 4, and in their names' case. The
        // entity's unit query yields one unit, and the exact name "Plant 1" maps to unit 3.
        writer.insertUnitSaw(new UnitDetail(1, "Plant 1", "P1", "Road 1", false, 30, 7, 11, 5, 3, "[20]", 40), dh);
        writer.insertUnitSaw(new UnitDetail(2, "PLANT 1", "P2", "Road 2", false, 30, 7, 11, 5, 4, "[20]", 40), dh);
        writer.insertUser(new AssigneeItem(1, "E1", "Asha", true, 11, 501), dh);
        writer.insertFilteredAssignee(new FilteredAssignee(1, "Plant 1", 3, "Asha"), dh);
        // Both filtered-domain rows belong to user 501 in unit 3. The query by user and unit
        // returns both, while the query by unit alone returns one.
        writer.insertFilteredDomain(new FilteredDomain(1, 3, "Asha", 501, 2, 5, 1, "Labour", 20, 0, 8, 0, 4, 1), dh);
        writer.insertFilteredDomain(new FilteredDomain(2, 3, "Asha", 501, 1, 2, 0, "Tax", 21, 0, 3, 0, 2, 0), dh);
    }

    private void writeTemp() {
        // Each temp table holds one value. Passing true reads the data table and false the content
        // table, and a cleared table reads back as an empty string.
        writer.insertTempApproval(dh, "data-a");
        writer.insertTempContantApproval(dh, "content-a");
        writer.insertTempCompliance(dh, "data-c");
        writer.insertTempContentCompliance(dh, "content-c");
    }

    @Test
    public void masterDataFeedsTheEntityAndFilterLists() {
        writeMasterData();
        assertEquals(1, repo.getDistinctCountries(dh).size());
        List<CountryItem> entities = repo.getLegalEntitiesByCountry(dh, 5);
        assertEquals("Alpha Ltd", entities.get(0).getName());
        assertEquals(3, entities.get(0).getUnitCount());
        assertEquals(Arrays.asList(20), repo.getDomainIdsByLegalEntity(dh, 10));
        assertEquals(Arrays.asList(20), repo.getDomainIds(dh));
        assertEquals("Labour", repo.getDomainsByCountryId(dh, 5).get(0).getName());
        assertEquals(4, repo.getDomainMonthRange(dh, 20).getMonthFrom());
        DomainItem category = repo.getCategoriesWithDivision(dh, 11, 0).get(0);
        assertEquals("Plant", category.getName());
        assertEquals("North", category.getCode());
        assertEquals(7, repo.getBusinessGroupIdByName(dh, "Group B"));
        assertEquals("Plant 1", repo.getNameByIdAndType(dh, 3, "Unit"));
        // The filter pairs country 5 with domain 20; with an empty group list, both entities
        // match.
        HashMap<String, String> pair = new HashMap<>();
        pair.put("c_id", "5");
        pair.put("d_id", "20");
        ArrayList<HashMap<String, String>> pairs = new ArrayList<>(Collections.singletonList(pair));
        assertEquals(2, repo.getEntitiesByGroupIdFilter(dh, new ArrayList<Integer>(), pairs).size());
        assertEquals(1, repo.getBusinessGroupsForLegalEntity(dh, 11, 0, pairs).size());
    }

    @Test
    public void complianceRowsKeepTheirApprovalState() {
        writeComplianceRows();
        ComplianceApp app = repo.getComplianceAppsByHistoryId(dh, 77).get(0);
        assertEquals(2, app.getApproveStatus());
        assertEquals(9, app.getRecallId());
        assertEquals("Pending", app.getStatus());
        assertEquals("North", app.getDivisionName());
        assertEquals("Submitted", app.getTaskStatus());
        ComplianceFiterItem task = repo.getCompliancesByUnit(dh, 3).get(0);
        assertEquals(77, task.getId());
        assertEquals("Plant 1", repo.getUnitsWithCompliance(dh).get(0).getName());
        assertEquals(1, repo.getComplianceAppRecords(dh, 77).size());
        List<ComplianceDetail> details = repo.getComplianceDetails(dh);
        assertEquals(1, details.size());
        assertEquals("Submitted", details.get(0).getCompStatus());
        assertEquals("", details.get(0).getNextDueDate());
        // Deleting by history id 77 removes the compliance row written above.
        cleaner.deleteComplianceAppHistory(dh, 77);
        assertTrue(repo.getComplianceAppsByHistoryId(dh, 77).isEmpty());
    }

    @Test
    public void chartTablesReadBackForEachChart() {
        writeCharts();
        ComplianceCounts counts = repo.getCountsChart(dh).get(0);
        assertEquals(5, counts.getId());
        assertEquals(3, counts.getInProgressCount());
        assertEquals(2, rows("complianceStatusChart"));
        assertEquals(8, DatabaseUtils.longForQuery(dh.getReadableDatabase(),
                "select compliedCount from complianceStatusChart where filterTypeId = ?", new String[]{"2"}));
        assertEquals("2024", repo.getTrendYears(dh).get(0).getYear());
        assertEquals("2024", repo.getTrendChart(dh, 20).get(0).getDomainYear());
        assertEquals(Arrays.asList(20, 21), repo.getTrendFilterIds(dh));
        assertEquals("2023", repo.getEscalationChart(dh).get(0).getChartYear());
        assertEquals(Arrays.asList("years", "[2023, 2024]"), repo.getEscalationChartYears(dh));
        assertEquals(2024, repo.getCriticalityStatusChart(dh).get(0).getChartYear());
        assertEquals(2, repo.getNonComplianceStatusChart(dh).get(0).getBelowNinety());
        assertEquals(5, repo.getComplianceAppCharts(dh).get(0).getUnAssignedCount());
    }

    @Test
    public void assigneeWiseRowsFeedTheAssigneeScreens() {
        writeAssigneeWise();
        assertEquals(1, repo.getUnitsByLegalEntityId(dh, 11).size());
        assertEquals(3, repo.getUnitIdByName(dh, "Plant 1", 11));
        assertEquals(501, repo.getUsersByLegalId(dh, 11).get(0).getId());
        assertEquals(3, repo.getFilteredAssignees(dh).get(0).getUnitId());
        assertEquals(1, repo.getFilteredDomainsByUnit(dh, 3).size());
        assertEquals(2, repo.getFilteredDomainsByUserAndUnit(dh, 501, 3).size());
        // Clearing the category tables leaves no unit for legal entity 11.
        cleaner.clearCategoryTables(dh);
        assertTrue(repo.getUnitsByLegalEntityId(dh, 11).isEmpty());
    }

    @Test
    public void tempTablesHoldTheStoredReplies() {
        writeTemp();
        assertEquals("data-a", repo.getTempApprovalData(dh, true));
        assertEquals("content-a", repo.getTempApprovalData(dh, false));
        assertEquals("data-c", repo.getTempComplianceData(dh, true));
        assertEquals("content-c", repo.getTempComplianceData(dh, false));
        cleaner.clearTempApproval(dh);
        assertEquals("", repo.getTempApprovalData(dh, true));
    }

    @Test
    public void logoutClearLeavesNoRowOfThePreviousUser() {
        writeMasterData();
        writeComplianceRows();
        writeCharts();
        writeAssigneeWise();
        writeTemp();
        // Each table must have at least one row first, so the clear is shown to remove real rows
        // and not merely leave empty tables empty.
        for (String table : TABLES) {
            assertTrue(table, rows(table) > 0);
        }
        cleaner.clearAllTables(dh);
        for (String table : TABLES) {
            assertEquals(table, 0, rows(table));
        }
    }
}
