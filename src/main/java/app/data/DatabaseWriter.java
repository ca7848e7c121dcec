/*
 * Copies app model objects and raw response strings into local SQLite tables, with one public
 * method per target table. The class is a singleton with no state beyond its own instance, and the
 * caller passes a DatabaseHelper on every call. Each method takes the same path: it opens a
 * writable database from that helper, copies the object's getters into a ContentValues keyed by
 * column name, inserts one row and closes the database. Most methods insert with CONFLICT_REPLACE,
 * while the four temp-string methods and insertComplianceApp use a plain insert. Exceptions are
 * printed and never rethrown, so the caller has no success flag to check.
 */
package app.data;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import app.lists.AssigneeUnit;

import compliance.ComplianceApp;
import compliance.ComplianceDetail;

import filters.AssigneeItem;
import filters.BusinessGroup;
import filters.Category;
import filters.Division;
import filters.FilteredAssignee;
import filters.FilteredDomain;
import filters.UnitDetail;

import charts.ChartLabel;
import charts.ComplianceAppChart;
import charts.ComplianceCountItem;
import charts.ComplianceCounts;
import charts.CriticalityChart;
import charts.EscalationChart;
import charts.NonComplianceChart;
import charts.TrendChart;

import entities.ActiveCompany;
import entities.DomainItem;
import entities.EntityDomain;
import entities.EntityInfo;

/**
 * Has no instance fields, so the single instance carries no data between calls. Every method
 * depends only on its arguments and the database behind the helper it is given.
 */
public class DatabaseWriter {

    /**
     * Created eagerly when the class is initialised, so getInstance never returns null and needs
     * no locking.
     */
    private static DatabaseWriter ourInstance = new DatabaseWriter();

    /**
     * Always returns the same object. Callers reach every insert method through it, because the
     * constructor is private.
     */
    public static DatabaseWriter getInstance() {
        return ourInstance;
    }

    /**
     * Private, so the eager field above is the only instance that can exist.
     */
    private DatabaseWriter() {

    }


    /**
     * Stores one raw string as a new row in "tempcontantapproval" under the column "tempcontant".
     * It uses a plain insert, not CONFLICT_REPLACE, so repeated calls add rows unless the table's
     * own constraints reject them.
     */
    public void insertTempContantApproval(DatabaseHelper sqlHelper, String respCont) {
        try {
            SQLiteDatabase db = sqlHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("tempcontant", respCont);
            // SQLiteDatabase.insert reports a failed insert by returning -1 instead of throwing.
            // Because that return value is not read here, a rejected row leaves no trace for the
            // caller.
            db.insert("tempcontantapproval", null, values);
            db.close();
        } catch (Exception e) {
            // Prints the exception and returns normally. The caller cannot tell whether the row
            // was written.
            e.printStackTrace();
        }
    }

    /**
     * Appends a status string to "tempapproval" under the column "tempdata", which is the same
     * column name that insertTempCompliance uses in a different table. It uses a plain insert, so
     * no existing row is replaced.
     */
    public void insertTempApproval(DatabaseHelper sqlHelper, String status) {
        try {
            SQLiteDatabase db = sqlHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("tempdata", status);
            // Plain insert. A constraint failure comes back as -1, which is not read, rather than
            // as an exception.
            db.insert("tempapproval", null, values);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores one raw string in "tempcompliance" under "tempdata". It works the same way as
     * insertTempApproval and differs only in the table name.
     */
    public void insertTempCompliance(DatabaseHelper sqlHelper, String tempCompliance) {
        try {
            SQLiteDatabase db = sqlHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("tempdata", tempCompliance);
            // The table name is the only difference from insertTempApproval. If the table is
            // renamed, this literal must change with it.
            db.insert("tempcompliance", null, values);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Writes one ComplianceDetail as a row in "complianceDetails". Each getter is copied into a
     * column whose name must match the table schema exactly, including the mixed camelCase,
     * snake_case and "key_"-prefixed names. With CONFLICT_REPLACE, a second call for a detail that
     * clashes on a unique or primary key deletes the old row and inserts the new one. Suppose "id"
     * is that key: calling twice with id 42 leaves a single row that holds the second call's
     * values.
     */
    public void insertComplianceDetails(DatabaseHelper databaseHelper, ComplianceDetail complianceDetail) {
        try {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            // "id" is set from the model rather than left to SQLite. Any replace-on-conflict
            // therefore depends on the model supplying stable ids.
            values.put("id", complianceDetail.getId());
            values.put("dueDate", complianceDetail.getDueDate());
            values.put("compFreq", complianceDetail.getCompFreq());
            values.put("ageing", complianceDetail.getAgeing());
            values.put("formatFileName", complianceDetail.getFormatFileName());
            values.put("compName", complianceDetail.getCompName());
            values.put("compStatus", complianceDetail.getCompStatus());
            values.put("valDate", complianceDetail.getValDate());
            values.put("domainName", complianceDetail.getDomainName());
            values.put("nextDueDate", complianceDetail.getNextDueDate());
            values.put("unitName", complianceDetail.getUnitName());
            values.put("address", complianceDetail.getAddress());
            values.put("remarks", complianceDetail.getRemarks());
            values.put("historyId", complianceDetail.getHistoryId());
            // The column key is "desc" while the getter is getDescription. Reads must use the
            // column name as written here.
            values.put("desc", complianceDetail.getDescription());
            values.put("startDate", complianceDetail.getStartDate());
            values.put("complianceId", complianceDetail.getComplianceId());
            values.put("assignedOn", complianceDetail.getAssignedOn());
            values.put("validityDays", complianceDetail.getValidityDays());
            values.put("unitId", complianceDetail.getUnitId());
            values.put("domainId", complianceDetail.getDomainId());
            values.put("durationType", complianceDetail.getDurationType());
            values.put("files", complianceDetail.getFiles());
            values.put("tz_date", complianceDetail.getTzDate());
            values.put("timeZone", complianceDetail.getTimeZone());
            values.put("comp_history_count", complianceDetail.getCompHistoryCount());
            values.put("document_size", complianceDetail.getDocumentSize());
            values.put("system_remarks", complianceDetail.getSystemRemarks());
            values.put("occurrence_remarks", complianceDetail.getOccurrenceRemarks());
            values.put("division_name", complianceDetail.getDivisionName());
            values.put("category_name", complianceDetail.getCategoryName());
            values.put("act_rule_name", complianceDetail.getActRuleName());
            values.put("penal", complianceDetail.getPenal());
            values.put("interim_count", complianceDetail.getInterimCount());
            values.put("doc_reference_number", complianceDetail.getDocReferenceNumber());
            values.put("is_active", complianceDetail.getIsActive());
            values.put("extended_due_date", complianceDetail.getExtendedDueDate());
            values.put("key_recall_status", complianceDetail.getRecallStatus());
            values.put("key_recall_remarks", complianceDetail.getRecallRemarks());
            values.put("key_obsanex_law_url", complianceDetail.getLawUrl());
            values.put("key_approver_status", complianceDetail.getApproverStatus());
            values.put("key_is_ctcy_task", complianceDetail.getIsCtcyTask());
            values.put("key_remarks_count", complianceDetail.getRemarksCount());
            values.put("key_is_not_applicable", complianceDetail.getIsNotApplicable());
            values.put("key_event_name", complianceDetail.getEventName());
            values.put("key_event_date", complianceDetail.getEventDate());
            values.put("completion_date", complianceDetail.getCompletionDate());
            values.put("recall_type", complianceDetail.getRecallType());
            values.put("due_recall_days", complianceDetail.getDueRecallDays());
            values.put("start_check_mode", complianceDetail.getStartCheckMode());
            values.put("recall_flag", complianceDetail.getRecallFlag());
            db.insertWithOnConflict("complianceDetails", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a Category to "categoryInfo" and replaces any existing row that clashes on a unique
     * or primary key. The argument order is model first, helper second, which is the reverse of
     * the temp-string methods.
     */
    public void insertCategory(Category category, DatabaseHelper databaseNew) {

        try {
            SQLiteDatabase db = databaseNew.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id", category.getId());
            values.put("categoryName", category.getCategoryName());
            values.put("categoryId", category.getCategoryId());
            values.put("domains", category.getDomains());
            values.put("entityId", category.getEntityId());
            values.put("divId", category.getDivId());
            values.put("countryId", category.getCountryId());
            // CONFLICT_REPLACE means re-syncing the same category list overwrites rows instead of
            // failing on duplicate keys.
            db.insertWithOnConflict("categoryInfo", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a country, domain and legal-entity triple to "entityDomainInfo". No "id" column is
     * supplied, so a replace happens only if the table declares a unique key over these columns or
     * others.
     */
    public void insertEntityDomain(EntityDomain entityDomain, DatabaseHelper databaseNew) {

        try {
            SQLiteDatabase db = databaseNew.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("countryId", entityDomain.getCountryId());
            values.put("domainId", entityDomain.getDomainId());
            values.put("legalEntityId", entityDomain.getLegalEntityId());
            // Replace on conflict. Whether a repeated triple makes a duplicate row or an overwrite
            // depends on the table's constraints.
            db.insertWithOnConflict("entityDomainInfo", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one assignee user to "users", keyed by the model's id. A user that is synced again
     * replaces the earlier row on a key conflict.
     */
    public void insertUser(AssigneeItem assigneeItem, DatabaseHelper databaseNew) {

        try {
            SQLiteDatabase db = databaseNew.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id", assigneeItem.getId());
            values.put("empCode", assigneeItem.getEmpCode());
            values.put("empName", assigneeItem.getEmpName());
            // isActive() is stored as returned. ContentValues writes a Java boolean to SQLite as 1
            // or 0, so readers must compare against integers.
            values.put("isActive", assigneeItem.isActive());
            values.put("legalId", assigneeItem.getLegalId());
            values.put("userId", assigneeItem.getUserId());
            // Replace on conflict, so only the newest values for a clashing key remain.
            db.insertWithOnConflict("users", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes an assignee unit (id, unitId, name, postal code, address) to "assigneeUnits".
     */
    public void insertAssigneeUnit(AssigneeUnit assigneeUnit, DatabaseHelper databaseNew) {

        try {
            SQLiteDatabase db = databaseNew.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id", assigneeUnit.getId());
            values.put("unitId", assigneeUnit.getUnitId());
            values.put("unitName", assigneeUnit.getUnitName());
            values.put("postalCode", assigneeUnit.getPostalCode());
            values.put("address", assigneeUnit.getAddress());

            // Replace on conflict. A second call with a clashing key keeps only the later address
            // and postal code.
            db.insertWithOnConflict("assigneeUnits", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes a business group to "buisinessGroups". The table name and the column keys
     * "buisenessGroupId" and "buisenessGroupName" must be written exactly like this, because
     * ContentValues keys are used directly as column names.
     */
    public void insertBusinessGroup(BusinessGroup businessGroup, DatabaseHelper databaseNew) {

        try {
            SQLiteDatabase db = databaseNew.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id", businessGroup.getId());
            // This column key is spelled differently from the "buisinessGroupId" key used in
            // insertUnit and insertUnitSaw. Each method must keep its own spelling so that it
            // matches its own table.
            values.put("buisenessGroupId", businessGroup.getBusinessGroupId());
            values.put("buisenessGroupName", businessGroup.getBusinessGroupName());
            values.put("domainId", businessGroup.getDomainId());
            values.put("countryId", businessGroup.getCountryId());

            // Replace on conflict against the table's key.
            db.insertWithOnConflict("buisinessGroups", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes a division to "divisions", linking it to a legal entity, domain, business group and
     * country by id.
     */
    public void insertDivision(Division division, DatabaseHelper databaseNew) {

        try {
            SQLiteDatabase db = databaseNew.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id", division.getId());
            values.put("divName", division.getDivName());
            values.put("legalEntityId", division.getLegalEntityId());
            values.put("domainId", division.getDomainId());
            values.put("buisenessGroupId", division.getBusinessGroupId());
            values.put("countryId", division.getCountryId());

            // Replace on conflict, so syncing the same division again overwrites its row.
            db.insertWithOnConflict("divisions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes one legal-entity summary, including its country, business group and unit count, to
     * "entityInfo".
     */
    public void insertEntityInfo(EntityInfo entityInfo, DatabaseHelper databaseNew) {

        try {
            SQLiteDatabase db = databaseNew.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id", entityInfo.getId());
            values.put("countryId", entityInfo.getCountryId());
            values.put("countryName", entityInfo.getCountryName());
            values.put("legalEntityId", entityInfo.getLegalEntityId());
            values.put("legalEntityName", entityInfo.getLegalEntityName());
            values.put("businessGroupId", entityInfo.getBusinessGroupId());
            values.put("businessGroupName", entityInfo.getBusinessGroupName());
            values.put("unitCount", entityInfo.getUnitCount());

            // Replace on conflict. A refreshed unitCount for the same key overwrites the old count
            // instead of adding a row.
            db.insertWithOnConflict("entityInfo", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * One row per (index, filter type id); the nine counts are kept in their own columns, so a
     * later filter type's rows do not replace an earlier one's.
     */
    public void insertComplianceStatusChart(ComplianceCountItem complianceCountItem, DatabaseHelper databaseNew) {

        // The ComplianceCountItem getters are named only by position, so the caller must fill the
        // item in this exact order: first is id, second is countryId, third to sixth are complied,
        // non-complied, in-progress and delayed counts, seventh is domainId, eighth is chartYear
        // and ninth is filterTypeId. For example, an item whose third count is 12 and whose fourth
        // count is 3 stores compliedCount 12 and nonCompliedCount 3.
        try {
            SQLiteDatabase db = databaseNew.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id", complianceCountItem.getFirstCount());
            values.put("countryId", complianceCountItem.getSecondCount());
            values.put("compliedCount", complianceCountItem.getThirdCount());
            values.put("nonCompliedCount", complianceCountItem.getFourthCount());
            values.put("inProgressCount", complianceCountItem.getFifthCount());
            values.put("delayedComplianceCount", complianceCountItem.getSixthCount());
            values.put("domainId", complianceCountItem.getSeventhCount());
            values.put("chartYear", complianceCountItem.getEighthCount());
            // The ninth count becomes filterTypeId. With CONFLICT_REPLACE, rows for different
            // filter types stay apart only if the table's key includes this column.
            values.put("filterTypeId", complianceCountItem.getNinthCount());

            // Replace on conflict. A row with a clashing key is deleted and rewritten with this
            // item's nine values.
            db.insertWithOnConflict("complianceStatusChart", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes a domain to "domains", including its active flag and the month_from and month_to
     * range it carries.
     */
    public void insertDomain(DomainItem domainItem, DatabaseHelper databaseNew) {

        try {
            SQLiteDatabase db = databaseNew.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id", domainItem.getId());
            values.put("domainId", domainItem.getDomainId());
            values.put("countryId", domainItem.getCountryId());
            values.put("domainName", domainItem.getDomainName());
            values.put("isActive", domainItem.isActive());
            // month_from and month_to are snake_case while the other columns in this row are
            // camelCase. Readers must use these exact names.
            values.put("month_from", domainItem.getMonthFrom());
            values.put("month_to", domainItem.getMonthTo());

            // Replace on conflict against the table's key.
            db.insertWithOnConflict("domains", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes an ActiveCompany's country id, name and active flag to the "country" table.
     */
    public void insertCountry(ActiveCompany activeCompany, DatabaseHelper databaseNew) {

        try {
            SQLiteDatabase db = databaseNew.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id", activeCompany.getId());
            values.put("isActive", activeCompany.isActive());
            values.put("countryId", activeCompany.getCountryId());
            values.put("countryName", activeCompany.getCountryName());

            // Replace on conflict. Re-saving a country with the same key refreshes its name and
            // active flag.
            db.insertWithOnConflict("country", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes a UnitDetail to "units" with all twelve of its columns. insertUnitSaw writes exactly
     * the same columns to a different table, so any new column must be added to both methods and
     * to both schemas.
     */
    public void insertUnit(UnitDetail unitDetail, DatabaseHelper databaseNew) {

        try {
            SQLiteDatabase db = databaseNew.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id", unitDetail.getId());
            values.put("unitName", unitDetail.getUnitName());
            values.put("unitCode", unitDetail.getUnitCode());
            values.put("address", unitDetail.getAddress());
            values.put("isClosed", unitDetail.isClosed());
            values.put("divisionId", unitDetail.getDivisionId());
            // The key is "buisinessGroupId" here, which differs from the divisions table. It must
            // match the column that the units tables declare.
            values.put("buisinessGroupId", unitDetail.getBusinessGroupId());
            values.put("legalEntityId", unitDetail.getLegalEntityId());
            values.put("countryId", unitDetail.getCountryId());
            values.put("unitId", unitDetail.getUnitId());
            values.put("domainId", unitDetail.getDomainId());
            values.put("categoryId", unitDetail.getCategoryId());

            // Replace on conflict within "units" only. Rows in "unitsaw" are not touched.
            db.insertWithOnConflict("units", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies the same UnitDetail fields as insertUnit but targets "unitsaw". The two tables are
     * written independently, and a unit saved here is not saved in "units".
     */
    public void insertUnitSaw(UnitDetail unitDetail, DatabaseHelper databaseNew) {

        try {
            SQLiteDatabase db = databaseNew.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id", unitDetail.getId());
            values.put("unitName", unitDetail.getUnitName());
            values.put("unitCode", unitDetail.getUnitCode());
            values.put("address", unitDetail.getAddress());
            values.put("isClosed", unitDetail.isClosed());
            values.put("divisionId", unitDetail.getDivisionId());
            values.put("buisinessGroupId", unitDetail.getBusinessGroupId());
            values.put("legalEntityId", unitDetail.getLegalEntityId());
            values.put("countryId", unitDetail.getCountryId());
            values.put("unitId", unitDetail.getUnitId());
            values.put("domainId", unitDetail.getDomainId());
            values.put("categoryId", unitDetail.getCategoryId());

            // The target table is the only line that differs from insertUnit.
            db.insertWithOnConflict("unitsaw", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stores a list of years, already turned into a single string by the caller, under the label
     * key_chart_year in "escalationChartYears". The string is written as given and is not parsed
     * or checked here.
     */
    public void insertEscalationChartYears(DatabaseHelper databaseNew, String key_chart_year, String yearsArrayListString) {

        try {
            SQLiteDatabase db = databaseNew.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("key_chart_year", key_chart_year);
            values.put("years", yearsArrayListString);
            // Replace on conflict. If key_chart_year is the table's unique key, saving the same
            // label again replaces the stored years string.
            db.insertWithOnConflict("escalationChartYears", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes the four aggregate status counts for one id into "countsTable".
     */
    public void insertComplianceCounts(DatabaseHelper databaseNew, ComplianceCounts complianceCounts) {

        try {
            SQLiteDatabase db = databaseNew.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id", complianceCounts.getId());
            values.put("compliedCount", complianceCounts.getCompliedCount());
            values.put("nonCompliedCount", complianceCounts.getNonCompliedCount());
            values.put("delayedComplianceCount", complianceCounts.getDelayedComplianceCount());
            values.put("inProgressCount", complianceCounts.getInProgressCount());
            // Replace on conflict. Saving id 1 with new counts overwrites the earlier counts for
            // id 1, provided id is the table's key.
            db.insertWithOnConflict("countsTable", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stores one trend-chart label (id and year) in "trendYears".
     */
    public void insertTrendYears(DatabaseHelper databaseNew, ChartLabel chartLabels) {

        try {
            SQLiteDatabase db = databaseNew.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id", chartLabels.getId());
            values.put("year", chartLabels.getYear());
            // Replace on conflict, so each key keeps only its latest year label.
            db.insertWithOnConflict("trendYears", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes an assignee entry from a filtered result (unit and assigned name) into
     * "filteredAssignee".
     */
    public void insertFilteredAssignee(FilteredAssignee filteredAssignee, DatabaseHelper databaseNew) {

        try {
            SQLiteDatabase db = databaseNew.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id", filteredAssignee.getId());
            values.put("unitId", filteredAssignee.getUnitId());
            values.put("unitName", filteredAssignee.getUnitName());
            values.put("assignedName", filteredAssignee.getAssignedName());
            // Replace on conflict against the table's key.
            db.insertWithOnConflict("filteredAssignee", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes one per-domain, per-user summary row, holding its many status counts, into
     * "filteredDomains".
     */
    public void insertFilteredDomain(FilteredDomain filteredDomain, DatabaseHelper databaseNew) {

        try {
            SQLiteDatabase db = databaseNew.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put("id", filteredDomain.getId());
            values.put("unitId", filteredDomain.getUnitId());
            values.put("assignedName", filteredDomain.getAssignedName());
            values.put("userId", filteredDomain.getUserId());
            values.put("inProgressCount", filteredDomain.getInProgressCount());
            values.put("assignedCount", filteredDomain.getAssignedCount());
            values.put("notCompliedCount", filteredDomain.getNotCompliedCount());
            values.put("domainName", filteredDomain.getDomainName());
            values.put("domainId", filteredDomain.getDomainId());
            values.put("rejectedCount", filteredDomain.getRejectedCount());
            values.put("totalCompliance", filteredDomain.getTotalCompliance());
            values.put("reassignedCount", filteredDomain.getReassignedCount());
            values.put("totalCount", filteredDomain.getTotalCount());
            values.put("inProgressOverDue", filteredDomain.getInProgressOverDue());
            // Replace on conflict. A refreshed summary for a clashing key replaces every count at
            // once rather than merging them.
            db.insertWithOnConflict("filteredDomains", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes one ComplianceApp as a row in "complianceApp". No "id" column is set, and the insert
     * is plain rather than replace, so each call adds a new row. A caller that re-syncs must clear
     * the table first, or duplicates will build up. A row that breaks a constraint is dropped
     * silently.
     */
    public void insertComplianceApp(DatabaseHelper databaseNew, ComplianceApp complianceApp) {

        try {
            SQLiteDatabase db = databaseNew.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put("unitName", complianceApp.getUnitName());
            values.put("uploadDate", complianceApp.getUploadDate());
            values.put("unitId", complianceApp.getUnitId());
            values.put("assigneeId", complianceApp.getAssigneeId());
            values.put("completionDate", complianceApp.getCompletionDate());
            values.put("domainId", complianceApp.getDomainId());
            values.put("unitAddress", complianceApp.getUnitAddress());
            values.put("domainName", complianceApp.getDomainName());
            values.put("statMonth", complianceApp.getStatMonth());
            values.put("statDay", complianceApp.getStatDay());
            values.put("triggerBeforeDays", complianceApp.getTriggerBeforeDays());
            values.put("repeatBy", complianceApp.getRepeatBy());
            values.put("startDate", complianceApp.getStartDate());
            values.put("dueDate", complianceApp.getDueDate());
            values.put("description", complianceApp.getDescription());
            values.put("complianceName", complianceApp.getComplianceName());
            values.put("validityDate", complianceApp.getValidityDate());
            values.put("nextDueDate", complianceApp.getNextDueDate());
            values.put("delayedBy", complianceApp.getDelayedBy());
            values.put("uploadedDocs", complianceApp.getUploadedDocs());
            values.put("fileName", complianceApp.getFileName());
            values.put("remarks", complianceApp.getRemarks());
            values.put("assigneeName", complianceApp.getAssigneeName());
            values.put("concurredBy", complianceApp.getConcurredBy());
            values.put("compFreq", complianceApp.getCompFreq());
            values.put("action", complianceApp.getAction());
            // The column key is "coompHistoryId" while the getter is getCompHistoryId. The key
            // must match the table's column as written.
            values.put("coompHistoryId", complianceApp.getCompHistoryId());
            values.put("concurrence_status", complianceApp.getConcurrenceStatus());
            values.put("validity_days", complianceApp.getValidityDays());
            values.put("time_zone", complianceApp.getTimeZone());
            values.put("time_zone_date", complianceApp.getTimeZoneDate());
            values.put("comp_history_count", complianceApp.getCompHistoryCount());
            values.put("system_remarks", complianceApp.getSystemRemarks());
            values.put("doc_ref_number", complianceApp.getDocRefNumber());
            values.put("on_occurrence_remarks", complianceApp.getOnOccurrenceRemarks());
            // The status column is keyed "statu". Readers must query that exact name.
            values.put("statu", complianceApp.getStatus());
            values.put("interim_count", complianceApp.getInterimCount());
            values.put("is_active", complianceApp.getIsActive());
            values.put("extended_due_date", complianceApp.getExtendedDueDate());
            values.put("comp_remarks_history_count", complianceApp.getCompRemarksHistoryCount());
            values.put("key_division_name", complianceApp.getDivisionName());
            values.put("key_recall_id", complianceApp.getRecallId());
            values.put("key_recall_status", complianceApp.getRecallStatus());
            values.put("key_approve_status", complianceApp.getApproveStatus());
            values.put("key_task_status", complianceApp.getTaskStatus());
            values.put("key_recall_remarks", complianceApp.getRecallRemarks());
            values.put("key_is_ctcy_task", complianceApp.getIsCtcyTask());
            values.put("key_is_not_applicable", complianceApp.getIsNotApplicable());
            values.put("key_event_name", complianceApp.getEventName());
            values.put("key_event_date", complianceApp.getEventDate());
            // Plain insert. On a constraint error it returns -1, which is not read, instead of
            // throwing.
            db.insert("complianceApp", null, values);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Writes one trend-chart point to "trendChart". The point holds complied, non-complied,
     * delayed and total counts for a domain-year key and a filter id.
     */
    public void insertTrendChart(DatabaseHelper databaseNew, TrendChart trendChart) {

        try {
            SQLiteDatabase db = databaseNew.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("compliedCount", trendChart.getCompliedCount());
            values.put("totalCompliances", trendChart.getTotalCompliances());
            // key_domain_year together with filterId identifies the point. No "id" is supplied, so
            // replacement depends on the table declaring a key over these or other columns.
            values.put("key_domain_year", trendChart.getDomainYear());
            values.put("filterId", trendChart.getFilterId());
            values.put("notCompliedCount", trendChart.getNotCompliedCount());
            values.put("delayedCount", trendChart.getDelayedCount());
            // Replace on conflict against whatever unique key the table declares.
            db.insertWithOnConflict("trendChart", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the complied, non-complied and delayed counts for one chart year to
     * "escalationChart".
     */
    public void insertEscalationChart(DatabaseHelper databaseNew, EscalationChart escalationChart) {

        try {
            SQLiteDatabase db = databaseNew.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id", escalationChart.getId());
            values.put("nonCompliedCount", escalationChart.getNonCompliedCount());
            values.put("delayedComplianceCount", escalationChart.getDelayedComplianceCount());
            values.put("chartYear", escalationChart.getChartYear());
            values.put("compliedCount", escalationChart.getCompliedCount());
            // Replace on conflict. Saving the same id again overwrites that year's counts.
            db.insertWithOnConflict("escalationChart", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the three criticality buckets (countA, countB, countC) for one id and chart year to
     * "criticalityStatusChart".
     */
    public void insertCriticalityChart(DatabaseHelper databaseNew, CriticalityChart criticalityChart) {

        try {
            SQLiteDatabase db = databaseNew.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id", criticalityChart.getId());
            values.put("countA", criticalityChart.getCountA());
            values.put("countB", criticalityChart.getCountB());
            values.put("countC", criticalityChart.getCountC());
            values.put("chartYear", criticalityChart.getChartYear());
            // Replace on conflict against the table's key.
            db.insertWithOnConflict("criticalityStatusChart", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one id's non-compliance counts, split into four ageing buckets, to
     * "nonComplianceStatusChart".
     */
    public void insertNonComplianceStatusChart(DatabaseHelper databaseNew, NonComplianceChart nonComplianceChart) {

        try {
            SQLiteDatabase db = databaseNew.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id", nonComplianceChart.getId());
            values.put("belowThirty", nonComplianceChart.getBelowThirty());
            values.put("belowSixty", nonComplianceChart.getBelowSixty());
            values.put("belowNinety", nonComplianceChart.getBelowNinety());
            values.put("aboveNinety", nonComplianceChart.getAboveNinety());
            // Replace on conflict, so each key keeps only its latest bucket counts.
            db.insertWithOnConflict("nonComplianceStatusChart", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one id's compliance chart counts (delayed, not complied, not opted, unassigned, not
     * applicable) plus an isNotApplicable value to "complianceAppChart".
     */
    public void insertComplianceAppChart(DatabaseHelper databaseNew, ComplianceAppChart complianceAppChart) {

        try {
            SQLiteDatabase db = databaseNew.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id", complianceAppChart.getId());
            values.put("delayedComplianceCount", complianceAppChart.getDelayedComplianceCount());
            values.put("notCompliedCount", complianceAppChart.getNotCompliedCount());
            values.put("notOptedCount", complianceAppChart.getNotOptedCount());
            values.put("unAssignedCount", complianceAppChart.getUnAssignedCount());
            values.put("notApplicableCount", complianceAppChart.getNotApplicableCount());
            values.put("isNotApplicable", complianceAppChart.getIsNotApplicable());
            // Replace on conflict against the table's key.
            db.insertWithOnConflict("complianceAppChart", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores one raw content string in "tempcontentcompliance" under the column "tempcontant",
     * which is the same column name that insertTempContantApproval uses in its own table.
     */
    public void insertTempContentCompliance(DatabaseHelper databaseNew, String tempcontent) {
        try {
            SQLiteDatabase db = databaseNew.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("tempcontant", tempcontent);
            // Plain insert, so repeated calls add rows. A failure is reported only through the -1
            // return value, which is not read here.
            db.insert("tempcontentcompliance", null, values);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
