/*
 * Read-only access to the app's local SQLite tables. Each public method takes the DatabaseHelper
 * to use, gets its readable database, runs a query, maps cursor rows to model objects, ids or
 * strings, and returns them. Most methods catch exceptions, print them and return whatever they
 * collected, and many close the database when done. Lookups return 0, an empty string or null when
 * nothing matches. The filter methods check rows against caller-supplied country/domain pairs
 * (string maps keyed "c_id"/"d_id") and category/division pairs (integer maps keyed
 * "cat_id"/"div_id"), and getEntityDomainPairs supplies a legal entity's own country/domain pairs
 * for those checks.
 */
package app.data;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import app.model.CountryDomain;

import charts.ChartLabel;
import charts.ComplianceAppChart;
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
import entities.EntityInfo;

import filters.BusinessGroup;
import filters.FilteredAssignee;
import filters.FilteredDomain;

import items.ComplianceFiterItem;

import org.json.JSONArray;

import model.Config;

/**
 * Keeps no per-call state, so one shared instance can serve every caller. Each method receives the
 * DatabaseHelper it should use as a parameter instead of holding one in a field, which is why
 * nothing here has to be initialised before the first query.
 */
public class ComplianceRepository {
    private String tag = ComplianceRepository.class.getSimpleName();

    /**
     * Created eagerly when the class loads, so getInstance needs no null check or locking and
     * always hands back this same object.
     */
    private static ComplianceRepository instance = new ComplianceRepository();

    /**
     * Private so the only instance is the static one above; code outside the class has to go
     * through getInstance.
     */
    private ComplianceRepository() {

    }

    /**
     * Returns the single eagerly built instance. Repeated calls give the identical object.
     */
    public static ComplianceRepository getInstance() {
        return instance;
    }

    /**
     * Loads every complianceApp row whose coompHistoryId equals historyId and copies each column
     * into a ComplianceApp through its setter. The result keeps the database's row order and is
     * empty when nothing matches or an exception occurs.
     */
    public List<ComplianceApp> getComplianceAppsByHistoryId(DatabaseHelper dbHelper, int historyId) {
        List<ComplianceApp> complianceAppList = new ArrayList<ComplianceApp>();
        // historyId is an int concatenated straight into the SQL text, so no argument binding is
        // needed. The column name coompHistoryId is used exactly as the table spells it.
        String selectQuery = "SELECT  * FROM complianceApp WHERE coompHistoryId = "
                + historyId;

        try {
            Cursor cursor = dbHelper.getReadableDatabase().rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                // moveToFirst guards the do/while: an empty result skips the body entirely, and
                // otherwise the body runs for the first row and then once for each later row until
                // moveToNext returns false.
                do {
                    ComplianceApp complianceApp = new ComplianceApp();
                    // The id is read as text and parsed. A null or non-numeric id makes parseInt
                    // throw, which jumps to the catch below, so the method returns only the rows
                    // mapped before that one.
                    complianceApp.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("id"))));
                    complianceApp.setUnitName(cursor.getString(cursor.getColumnIndex("unitName")));
                    complianceApp.setUploadDate(cursor.getString(cursor.getColumnIndex("uploadDate")));
                    complianceApp.setUnitId(cursor.getInt(cursor.getColumnIndex("unitId")));
                    complianceApp.setAssigneeId(cursor.getInt(cursor.getColumnIndex("assigneeId")));
                    complianceApp.setCompletionDate(cursor.getString(cursor.getColumnIndex("completionDate")));
                    complianceApp.setDomainId(cursor.getInt(cursor.getColumnIndex("domainId")));
                    complianceApp.setUnitAddress(cursor.getString(cursor.getColumnIndex("unitAddress")));
                    complianceApp.setDomainName(cursor.getString(cursor.getColumnIndex("domainName")));
                    complianceApp.setStatMonth(cursor.getString(cursor.getColumnIndex("statMonth")));
                    complianceApp.setStatDay(cursor.getString(cursor.getColumnIndex("statDay")));
                    complianceApp.setTriggerBeforeDays(cursor.getString(cursor.getColumnIndex("triggerBeforeDays")));
                    complianceApp.setRepeatBy(cursor.getString(cursor.getColumnIndex("repeatBy")));
                    complianceApp.setStartDate(cursor.getString(cursor.getColumnIndex("startDate")));
                    complianceApp.setDueDate(cursor.getString(cursor.getColumnIndex("dueDate")));
                    complianceApp.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                    complianceApp.setComplianceName(cursor.getString(cursor.getColumnIndex("complianceName")));
                    complianceApp.setValidityDate(cursor.getString(cursor.getColumnIndex("validityDate")));
                    complianceApp.setNextDueDate(cursor.getString(cursor.getColumnIndex("nextDueDate")));
                    complianceApp.setDelayedBy(cursor.getString(cursor.getColumnIndex("delayedBy")));
                    complianceApp.setUploadedDocs(cursor.getString(cursor.getColumnIndex("uploadedDocs")));
                    complianceApp.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
                    complianceApp.setRemarks(cursor.getString(cursor.getColumnIndex("remarks")));
                    complianceApp.setAssigneeName(cursor.getString(cursor.getColumnIndex("assigneeName")));
                    complianceApp.setConcurredBy(cursor.getString(cursor.getColumnIndex("concurredBy")));
                    complianceApp.setCompFreq(cursor.getString(cursor.getColumnIndex("compFreq")));
                    complianceApp.setAction(cursor.getString(cursor.getColumnIndex("action")));
                    // The same coompHistoryId column used in the WHERE clause is copied back onto
                    // each object, so every returned item carries the historyId that was passed
                    // in.
                    complianceApp.setComplianceHistoryId(cursor.getInt(cursor.getColumnIndex("coompHistoryId")));
                    complianceApp.setConcurrenceStatus(cursor.getString(cursor.getColumnIndex("concurrence_status")));
                    complianceApp.setValidityDays(cursor.getInt(cursor.getColumnIndex("validity_days")));
                    complianceApp.setTimeZone(cursor.getString(cursor.getColumnIndex("time_zone")));
                    complianceApp.setTimeZoneDate(cursor.getString(cursor.getColumnIndex("time_zone_date")));
                    complianceApp.setCompHistoryCount(cursor.getInt(cursor.getColumnIndex("comp_history_count")));
                    complianceApp.setSystemRemarks(cursor.getString(cursor.getColumnIndex("system_remarks")));
                    complianceApp.setDocRefNumber(cursor.getString(cursor.getColumnIndex("doc_ref_number")));
                    complianceApp.setOnOccurrenceRemarks(cursor.getString(cursor.getColumnIndex("on_occurrence_remarks")));
                    complianceApp.setInterimCount(cursor.getInt(cursor.getColumnIndex("interim_count")));
                    complianceApp.setIsActive(cursor.getInt(cursor.getColumnIndex("is_active")));
                    complianceApp.setExtendedDueDate(cursor.getString(cursor.getColumnIndex("extended_due_date")));
                    complianceApp.setCompRemarksHistoryCount(cursor.getInt(cursor.getColumnIndex("comp_remarks_history_count")));
                    // The status setter is fed from the column named statu, as the table spells
                    // it.
                    complianceApp.setStatus(cursor.getString(cursor.getColumnIndex("statu")));
                    complianceApp.setDivisionName(cursor.getString(cursor.getColumnIndex("key_division_name")));
                    complianceApp.setRecallId(cursor.getInt(cursor.getColumnIndex("key_recall_id")));
                    complianceApp.setRecallStatus(cursor.getInt(cursor.getColumnIndex("key_recall_status")));
                    complianceApp.setApproveStatus(cursor.getInt(cursor.getColumnIndex("key_approve_status")));
                    complianceApp.setTaskStatus(cursor.getString(cursor.getColumnIndex("key_task_status")));
                    complianceApp.setRecallRemarks(cursor.getString(cursor.getColumnIndex("key_recall_remarks")));
                    complianceApp.setIsCtcyTask(cursor.getInt(cursor.getColumnIndex("key_is_ctcy_task")));
                    complianceApp.setIsNotApplicable(cursor.getInt(cursor.getColumnIndex("key_is_not_applicable")));
                    complianceApp.setEventName(cursor.getString(cursor.getColumnIndex("key_event_name")));
                    complianceApp.setEventDate(cursor.getString(cursor.getColumnIndex("key_event_date")));

                    // Each object is appended only after all of its setters ran, so a failure
                    // partway through a row leaves that row out rather than adding a half-filled
                    // object.
                    complianceAppList.add(complianceApp);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            // Any exception is printed and swallowed, so a caller gets a partial or empty list and
            // cannot tell a failed read apart from an empty table.
            e.printStackTrace();
        }
        return complianceAppList;
    }

    /**
     * Reads every row of countsTable into ComplianceCounts objects holding the complied,
     * not-complied, delayed and in-progress counts. An empty table gives an empty list.
     */
    public List<ComplianceCounts> getCountsChart(DatabaseHelper dbHelper) {
        List<ComplianceCounts> countChartList = new ArrayList<ComplianceCounts>();
        // Select All Query
        String selectQuery = "SELECT  * FROM countsTable";

        try {
            Cursor cursor = dbHelper.getReadableDatabase().rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    // One ComplianceCounts per row. Integer columns are read with getInt, which
                    // yields 0 for a SQL NULL value instead of throwing.
                    ComplianceCounts countsItem = new ComplianceCounts();
                    countsItem.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    countsItem.setCompliedCount(cursor.getInt(cursor.getColumnIndex("compliedCount")));
                    countsItem.setNonCompliedCount(cursor.getInt(cursor.getColumnIndex("nonCompliedCount")));
                    countsItem.setDelayedComplianceCount(cursor.getInt(cursor.getColumnIndex("delayedComplianceCount")));
                    countsItem.setInProgressCount(cursor.getInt(cursor.getColumnIndex("inProgressCount")));

                    countChartList.add(countsItem);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return countChartList;
    }

    /**
     * Reads every complianceDetails row into a ComplianceDetail, column by column. Rows come back
     * in the order the database returns them, and a failure stops the scan with the rows read so
     * far.
     */
    public List<ComplianceDetail> getComplianceDetails(DatabaseHelper dbHelper) {
        List<ComplianceDetail> complianceDetailList = new ArrayList<ComplianceDetail>();
        // Select All Query
        String selectQuery = "SELECT  * FROM complianceDetails";

        try {
            Cursor cursor = dbHelper.getReadableDatabase().rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    ComplianceDetail complianceDetail = new ComplianceDetail();

                    // As with complianceApp, the id is stored as text here and parsed, so a null
                    // or non-numeric id ends the scan through the catch below.
                    complianceDetail.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("id"))));
                    complianceDetail.setDueDate(cursor.getString(cursor.getColumnIndex("dueDate")));
                    complianceDetail.setCompFreq(cursor.getString(cursor.getColumnIndex("compFreq")));
                    complianceDetail.setAgeing(cursor.getString(cursor.getColumnIndex("ageing")));
                    complianceDetail.setFormatFileName(cursor.getString(cursor.getColumnIndex("formatFileName")));
                    complianceDetail.setCompName(cursor.getString(cursor.getColumnIndex("compName")));
                    complianceDetail.setCompStatus(cursor.getString(cursor.getColumnIndex("compStatus")));
                    complianceDetail.setValDate(cursor.getString(cursor.getColumnIndex("valDate")));
                    complianceDetail.setDomainName(cursor.getString(cursor.getColumnIndex("domainName")));
                    // The literal text "null" in nextDueDate becomes an empty string. A real SQL
                    // NULL makes getString return null, equals then throws, and the catch returns
                    // the rows gathered before this one.
                    complianceDetail.setNextDueDate((cursor.getString(cursor.getColumnIndex("nextDueDate")).equals("null") ? ""
                            : cursor.getString(cursor.getColumnIndex("nextDueDate"))));
                    complianceDetail.setUnitName(cursor.getString(cursor.getColumnIndex("unitName")));
                    complianceDetail.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                    complianceDetail.setRemarks(cursor.getString(cursor.getColumnIndex("remarks")));
                    complianceDetail.setHistoryId(cursor.getInt(cursor.getColumnIndex("historyId")));
                    // The description comes from the column named desc.
                    complianceDetail.setDescription(cursor.getString(cursor.getColumnIndex("desc")));
                    complianceDetail.setStartDate(cursor.getString(cursor.getColumnIndex("startDate")));
                    complianceDetail.setComplianceId(cursor.getInt(cursor.getColumnIndex("complianceId")));
                    complianceDetail.setAssignedOn(cursor.getString(cursor.getColumnIndex("assignedOn")));
                    complianceDetail.setValidityDays(cursor.getInt(cursor.getColumnIndex("validityDays")));
                    complianceDetail.setUnitId(cursor.getInt(cursor.getColumnIndex("unitId")));
                    complianceDetail.setDomainId(cursor.getInt(cursor.getColumnIndex("domainId")));
                    complianceDetail.setDurationType(cursor.getInt(cursor.getColumnIndex("durationType")));
                    complianceDetail.setFiles(cursor.getString(cursor.getColumnIndex("files")));
                    complianceDetail.setTzDate(cursor.getString(cursor.getColumnIndex("tz_date")));
                    complianceDetail.setTimeZone(cursor.getString(cursor.getColumnIndex("timeZone")));
                    complianceDetail.setCompHistoryCount(cursor.getInt(cursor.getColumnIndex("comp_history_count")));
                    // document_size is read with getLong because sizes may exceed the int range;
                    // the other counters stay ints.
                    complianceDetail.setDocumentSize(cursor.getLong(cursor.getColumnIndex("document_size")));
                    complianceDetail.setSystemRemarks(cursor.getString(cursor.getColumnIndex("system_remarks")));
                    complianceDetail.setOccurrenceRemarks(cursor.getString(cursor.getColumnIndex("occurrence_remarks")));
                    complianceDetail.setDivisionName(cursor.getString(cursor.getColumnIndex("division_name")));
                    complianceDetail.setCategoryName(cursor.getString(cursor.getColumnIndex("category_name")));
                    complianceDetail.setActRuleName(cursor.getString(cursor.getColumnIndex("act_rule_name")));
                    complianceDetail.setPenal(cursor.getString(cursor.getColumnIndex("penal")));
                    complianceDetail.setInterimCount(cursor.getInt(cursor.getColumnIndex("interim_count")));
                    complianceDetail.setDocReferenceNumber(cursor.getString(cursor.getColumnIndex("doc_reference_number")));
                    complianceDetail.setIsActive(cursor.getInt(cursor.getColumnIndex("is_active")));
                    complianceDetail.setExtendedDueDate(cursor.getString(cursor.getColumnIndex("extended_due_date")));
                    complianceDetail.setRecallStatus(cursor.getInt(cursor.getColumnIndex("key_recall_status")));
                    complianceDetail.setRecallRemarks(cursor.getString(cursor.getColumnIndex("key_recall_remarks")));
                    // The law URL is read from the key_obsanex_law_url column, used as it stands.
                    complianceDetail.setLawUrl(cursor.getString(cursor.getColumnIndex("key_obsanex_law_url")));
                    complianceDetail.setApproverStatus(cursor.getInt(cursor.getColumnIndex("key_approver_status")));
                    complianceDetail.setIsCtcyTask(cursor.getInt(cursor.getColumnIndex("key_is_ctcy_task")));
                    complianceDetail.setRemarksCount(cursor.getInt(cursor.getColumnIndex("key_remarks_count")));
                    complianceDetail.setIsNotApplicable(cursor.getInt(cursor.getColumnIndex("key_is_not_applicable")));
                    complianceDetail.setEventName(cursor.getString(cursor.getColumnIndex("key_event_name")));
                    complianceDetail.setEventDate(cursor.getString(cursor.getColumnIndex("key_event_date")));
                    complianceDetail.setCompletionDate(cursor.getString(cursor.getColumnIndex("completion_date")));
                    complianceDetail.setRecallType(cursor.getInt(cursor.getColumnIndex("recall_type")));
                    complianceDetail.setDueRecallDays(cursor.getInt(cursor.getColumnIndex("due_recall_days")));
                    complianceDetail.setStartCheckMode(cursor.getInt(cursor.getColumnIndex("start_check_mode")));
                    complianceDetail.setRecallFlag(cursor.getInt(cursor.getColumnIndex("recall_flag")));

                    // Rows are appended in cursor order; nothing here sorts or removes duplicates.
                    complianceDetailList.add(complianceDetail);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return complianceDetailList;
    }

    /**
     * Returns one FilteredAssignee per row of filteredAssignee, holding the id, unit name, unit id
     * and assigned name, with no filtering or dedupe.
     */
    public List<FilteredAssignee> getFilteredAssignees(DatabaseHelper dbHelper) {
        List<FilteredAssignee> filteredAssignees = new ArrayList<FilteredAssignee>();
        // Select All Query
        String selectQuery = "select * from filteredAssignee";

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    FilteredAssignee fc = new FilteredAssignee(cursor.getInt(cursor.getColumnIndex("id")),
                            cursor.getString(cursor.getColumnIndex("unitName")),
                            cursor.getInt(cursor.getColumnIndex("unitId")),
                            cursor.getString(cursor.getColumnIndex("assignedName")));

                    filteredAssignees.add(fc);

                }
            }

            cursor.close();
            // The database is closed after the cursor. The next call obtains it again through
            // getReadableDatabase.
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return filteredAssignees;
    }

    /**
     * Returns the filteredDomains rows that match both userId and unitId, one FilteredDomain per
     * row with its per-domain counters. Both ids are concatenated into the SQL as numbers.
     */
    public List<FilteredDomain> getFilteredDomainsByUserAndUnit(DatabaseHelper dbHelper, int userId, int unitId) {
        List<FilteredDomain> filteredDomains = new ArrayList<FilteredDomain>();

        String selectQuery = "select * from filteredDomains where userId="
                + userId + " AND unitId=" + unitId;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // The constructor takes fourteen values in a fixed order: id, unitId,
                    // assignedName, userId, then the in-progress, assigned and not-complied
                    // counts, domainName, domainId, and the rejected, total, reassigned,
                    // total-count and in-progress-overdue figures. Reordering columns here
                    // silently shifts values into the wrong fields.
                    FilteredDomain fc = new FilteredDomain(cursor.getInt(cursor.getColumnIndex("id")),
                            cursor.getInt(cursor.getColumnIndex("unitId")),
                            cursor.getString(cursor.getColumnIndex("assignedName")),
                            cursor.getInt(cursor.getColumnIndex("userId")),
                            cursor.getInt(cursor.getColumnIndex("inProgressCount")),
                            cursor.getInt(cursor.getColumnIndex("assignedCount")),
                            cursor.getInt(cursor.getColumnIndex("notCompliedCount")),
                            cursor.getString(cursor.getColumnIndex("domainName")),
                            cursor.getInt(cursor.getColumnIndex("domainId")),
                            cursor.getInt(cursor.getColumnIndex("rejectedCount")),
                            cursor.getInt(cursor.getColumnIndex("totalCompliance")),
                            cursor.getInt(cursor.getColumnIndex("reassignedCount")),
                            cursor.getInt(cursor.getColumnIndex("totalCount")),
                            cursor.getInt(cursor.getColumnIndex("inProgressOverDue")));

                    filteredDomains.add(fc);

                }
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return filteredDomains;
    }

    /**
     * Reads filteredDomains for one unit but collapses runs of rows that share an assignee name
     * into their first row. Because only the previous row is remembered, a name that comes back
     * after a different name gets a second entry.
     */
    public ArrayList<FilteredDomain> getFilteredDomainsByUnit(DatabaseHelper dbHelper, int unitId) {
        ArrayList<FilteredDomain> filteredDomains = new ArrayList<FilteredDomain>();

        String selectQuery = "select * from filteredDomains where unitId = " + unitId;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);
            // i counts rows read. Its only use is to force the first row in, since there is no
            // previous name to compare against yet.
            int i = 0;
            // Holds the assignee name of the row just read; it starts empty and is overwritten
            // after every row.
            String assigneName = "";
            // one entry per change of assignee name between consecutive rows
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // The first row is always added. Example: names A, A, B, A give entries for
                    // rows one, three and four; row two matches A before it and is skipped.
                    if (i == 0) {
                        FilteredDomain fc = new FilteredDomain(cursor.getInt(cursor.getColumnIndex("id")),
                                cursor.getInt(cursor.getColumnIndex("unitId")),
                                cursor.getString(cursor.getColumnIndex("assignedName")),
                                cursor.getInt(cursor.getColumnIndex("userId")),
                                cursor.getInt(cursor.getColumnIndex("inProgressCount")),
                                cursor.getInt(cursor.getColumnIndex("assignedCount")),
                                cursor.getInt(cursor.getColumnIndex("notCompliedCount")),
                                cursor.getString(cursor.getColumnIndex("domainName")),
                                cursor.getInt(cursor.getColumnIndex("domainId")),
                                cursor.getInt(cursor.getColumnIndex("rejectedCount")),
                                cursor.getInt(cursor.getColumnIndex("totalCompliance")),
                                cursor.getInt(cursor.getColumnIndex("reassignedCount")),
                                cursor.getInt(cursor.getColumnIndex("totalCount")),
                                cursor.getInt(cursor.getColumnIndex("inProgressOverDue")));

                        filteredDomains.add(fc);
                    } else if (!cursor.getString(cursor.getColumnIndex("assignedName")).equals(assigneName)) {
                        FilteredDomain fc = new FilteredDomain(cursor.getInt(cursor.getColumnIndex("id")),
                                cursor.getInt(cursor.getColumnIndex("unitId")),
                                cursor.getString(cursor.getColumnIndex("assignedName")),
                                cursor.getInt(cursor.getColumnIndex("userId")),
                                cursor.getInt(cursor.getColumnIndex("inProgressCount")),
                                cursor.getInt(cursor.getColumnIndex("assignedCount")),
                                cursor.getInt(cursor.getColumnIndex("notCompliedCount")),
                                cursor.getString(cursor.getColumnIndex("domainName")),
                                cursor.getInt(cursor.getColumnIndex("domainId")),
                                cursor.getInt(cursor.getColumnIndex("rejectedCount")),
                                cursor.getInt(cursor.getColumnIndex("totalCompliance")),
                                cursor.getInt(cursor.getColumnIndex("reassignedCount")),
                                cursor.getInt(cursor.getColumnIndex("totalCount")),
                                cursor.getInt(cursor.getColumnIndex("inProgressOverDue")));

                        filteredDomains.add(fc);
                    }

                    // Updated on every row, including skipped ones, so the check always compares a
                    // row only with the one directly before it.
                    assigneName = cursor.getString(cursor.getColumnIndex("assignedName"));

                    i++;
                }
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return filteredDomains;
    }

    /**
     * Lists the units that appear in complianceApp as ComplianceFiterItem id/name pairs for a
     * filter list.
     */
    public List<ComplianceFiterItem> getUnitsWithCompliance(DatabaseHelper dbHelper) {
        List<ComplianceFiterItem> resultList = new ArrayList<ComplianceFiterItem>();

        // DISTINCT applies to the unitId/unitName pair, so one unit stored under two spellings of
        // its name shows up twice.
        String selectQuery = "select distinct unitId  , unitName from complianceApp order by id;";

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    resultList.add(new ComplianceFiterItem(cursor.getInt(cursor.getColumnIndex("unitId")), cursor.getString(cursor.getColumnIndex("unitName"))));
                }
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultList;
    }

    /**
     * Finds the countryId of the entityInfo rows whose countryName equals the given text. It
     * returns 0 when no row matches or the read fails.
     */
    public int getCountryIdByName(DatabaseHelper dbHelper, String countryName) {
        // The name is bound through selectionArgs rather than concatenated. In SQLite == and = are
        // the same equality, case-sensitive for text under the default collation.
        String selectQuery = "select  countryId from entityInfo where countryName == ?";
        int countryId = 0;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, new String[]{countryName});
            if (cursor.getCount() > 0) {
                // Every matching row overwrites countryId, so with several matches the last row
                // returned wins.
                while (cursor.moveToNext()) {
                    countryId = cursor.getInt(cursor.getColumnIndex("countryId"));

                }
            }
            cursor.close();
            db.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return countryId;
    }

    /**
     * Lists each distinct legalEntityId/legalEntityName pair from entityInfo as a
     * ComplianceFiterItem. Order is whatever SQLite yields, since there is no ORDER BY.
     */
    public List<ComplianceFiterItem> getLegalEntities(DatabaseHelper dbHelper) {
        List<ComplianceFiterItem> resultList = new ArrayList<ComplianceFiterItem>();

        String selectQuery = "select distinct legalEntityId, legalEntityName from entityInfo;";

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    resultList.add(new ComplianceFiterItem(cursor.getInt(cursor.getColumnIndex("legalEntityId")),
                            cursor.getString(cursor.getColumnIndex("legalEntityName"))));
                }
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultList;
    }

    /**
     * Looks up a legalEntityId by its exact name in entityInfo, with the name bound as a query
     * argument. It returns 0 when nothing matches, and the last matching row when several do.
     */
    public int getLegalEntityIdByName(DatabaseHelper dbHelper, String entityName) {
        String selectQuery = "select legalEntityId  from entityInfo where legalEntityName = ?";
        int entityId = 0;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, new String[]{entityName});
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    entityId = cursor.getInt(cursor.getColumnIndex("legalEntityId"));
                }
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return entityId;
    }

    /**
     * Runs the same lookup as getLegalEntityIdByName, because SQLite treats == exactly like =. It
     * likewise returns 0 on no match and the last row's id on several.
     */
    public int getLegalEntityIdByExactName(DatabaseHelper dbHelper, String entityName) {
        String selectQuery = "select  legalEntityId from entityInfo where legalEntityName == ?";
        int entityId = 0;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, new String[]{entityName});
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    entityId = cursor.getInt(cursor.getColumnIndex("legalEntityId"));

                }
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return entityId;
    }

    /**
     * Despite the parameter name, this searches divisions by divName and returns that row's
     * domainId column, or 0 if none. With several matching divisions the last one read wins.
     */
    public int getDomainIdByName(DatabaseHelper dbHelper, String domainName) {
        String selectQuery = "select  domainId from divisions where divName == ?";
        int domainId = 0;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, new String[]{domainName});
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    domainId = cursor.getInt(cursor.getColumnIndex("domainId"));

                }
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return domainId;
    }

    /**
     * Finds a unit's id by name within one legal entity. The name is bound as an argument and the
     * entity id is concatenated as a number. It returns 0 when nothing matches, and the last match
     * when there are several.
     */
    public int getUnitIdByName(DatabaseHelper dbHelper, String unitName, int legalEntityId) {
        String selectQuery = "select  unitId from unitsaw where unitName == ? and legalEntityId = " + legalEntityId;
        int unitId = 0;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, new String[]{unitName});
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    unitId = cursor.getInt(cursor.getColumnIndex("unitId"));

                }
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return unitId;
    }

    /**
     * Maps an employee name in users to its userId. It returns 0 when nothing matches, and the
     * last match when several users share the name.
     */
    public int getUserIdByName(DatabaseHelper dbHelper, String userName) {
        String selectQuery = "select  userId from users where empName == ?";
        int userId = 0;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, new String[]{userName});
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    userId = cursor.getInt(cursor.getColumnIndex("userId"));

                }
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return userId;
    }

    /**
     * Maps a business group name to its id using the buisinessGroups table and buisenessGroup
     * columns, as spelled there. It returns 0 when nothing matches.
     */
    public int getBusinessGroupIdByName(DatabaseHelper dbHelper, String groupName) {
        String selectQuery = "select  buisenessGroupId from buisinessGroups where buisenessGroupName == ?";
        int groupId = 0;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, new String[]{groupName});
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    groupId = cursor.getInt(cursor.getColumnIndex("buisenessGroupId"));
                }
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return groupId;
    }

    /**
     * Lists the distinct division names of one legal entity.
     */
    public List<ComplianceFiterItem> getDivisionsByLegalEntity(DatabaseHelper dbHelper, int entityId) {
        List<ComplianceFiterItem> resultList = new ArrayList<ComplianceFiterItem>();

        String selectQuery = "select distinct legalEntityId , divName from divisions where legalEntityId = " + entityId;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // The id put into each item is legalEntityId, not a division id, so every
                    // returned item carries the same entityId and differs only by divName.
                    resultList.add(new ComplianceFiterItem(cursor.getInt(cursor.getColumnIndex("legalEntityId")),
                            cursor.getString(cursor.getColumnIndex("divName"))));
                }
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultList;
    }

    /**
     * Lists one legal entity's units for a picker, keeping only the first unit for each name when
     * names are compared ignoring case.
     */
    public List<ComplianceFiterItem> getUnitsByLegalEntityId(DatabaseHelper dbHelper, int entityId) {
        List<ComplianceFiterItem> resultList = new ArrayList<ComplianceFiterItem>();

        String selectQuery = "select distinct unitId  , unitName from unitsaw where legalEntityId = " + entityId;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // A linear scan of the list built so far, so the cost grows with the square of
                    // the row count. Example: Plant A with id 4, then plant a with id 9, gives
                    // only the id 4 entry.
                    boolean isAlreadyContain = false;
                    if (resultList.size() > 0) {
                        for (ComplianceFiterItem item : resultList) {
                            // A null unitName throws here, and the catch returns the units
                            // gathered before it.
                            if (cursor.getString(cursor.getColumnIndex("unitName")).equalsIgnoreCase(item.getName())) {
                                isAlreadyContain = true;
                            }
                        }
                    }
                    if (!isAlreadyContain)
                        resultList.add(new ComplianceFiterItem(cursor.getInt(cursor.getColumnIndex("unitId")),
                                cursor.getString(cursor.getColumnIndex("unitName"))));
                }
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultList;
    }

    /**
     * Lists the units of one division from unitsaw. There is no DISTINCT in SQL, so duplicates are
     * removed below by name, ignoring case, with the first unit for each name kept.
     */
    public List<ComplianceFiterItem> getUnitsByDivision(DatabaseHelper dbHelper, int divisionId) {
        List<ComplianceFiterItem> resultList = new ArrayList<ComplianceFiterItem>();

        String selectQuery = "select  unitId  , unitName from unitsaw where divisionId = " + divisionId;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    boolean isAlreadyContain = false;
                    if (resultList.size() > 0) {
                        for (ComplianceFiterItem item : resultList) {
                            if (cursor.getString(cursor.getColumnIndex("unitName")).equalsIgnoreCase(item.getName())) {
                                isAlreadyContain = true;
                            }
                        }
                    }
                    if (!isAlreadyContain)
                        resultList.add(new ComplianceFiterItem(cursor.getInt(cursor.getColumnIndex("unitId")),
                                cursor.getString(cursor.getColumnIndex("unitName"))));
                }
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultList;
    }

    /**
     * Loads the trendChart rows for one filterId into TrendChart objects, including each row's
     * filterId and domain-year label.
     */
    public List<TrendChart> getTrendChart(DatabaseHelper dbHelper, int filterId) {
        List<TrendChart> resultList = new ArrayList<TrendChart>();

        String selectQuery = "SELECT * FROM trendChart WHERE filterId = "
                + filterId;

        try {
            Cursor cursor = dbHelper.getReadableDatabase().rawQuery(selectQuery, null);

            // An empty result skips the loop and returns an empty list. The database stays open,
            // unlike in the lookup methods that close it.
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    TrendChart trendChart = new TrendChart();
                    trendChart.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    trendChart.setCompliedCount(cursor.getInt(cursor.getColumnIndex("compliedCount")));
                    trendChart.setTotalCompliances(cursor.getInt(cursor.getColumnIndex("totalCompliances")));
                    trendChart.setFilterId(cursor.getInt(cursor.getColumnIndex("filterId")));
                    trendChart.setDomainYear(cursor.getString(cursor.getColumnIndex("key_domain_year")));
                    trendChart.setNotCompliedCount(cursor.getInt(cursor.getColumnIndex("notCompliedCount")));
                    trendChart.setDelayedCount(cursor.getInt(cursor.getColumnIndex("delayedCount")));

                    resultList.add(trendChart);
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultList;
    }

    /**
     * Loads every trendChart row regardless of filter. Unlike getTrendChart, filterId is not
     * copied onto the objects, so it keeps whatever default TrendChart gives it.
     */
    public List<TrendChart> getTrendChartAll(DatabaseHelper dbHelper) {
        List<TrendChart> resultList = new ArrayList<TrendChart>();

        // Select All Query
        String selectQuery = "SELECT * FROM trendChart";

        try {
            Cursor cursor = dbHelper.getReadableDatabase().rawQuery(selectQuery, null);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    TrendChart trendChart = new TrendChart();
                    trendChart.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    trendChart.setCompliedCount(cursor.getInt(cursor.getColumnIndex("compliedCount")));
                    trendChart.setTotalCompliances(cursor.getInt(cursor.getColumnIndex("totalCompliances")));
                    trendChart.setDomainYear(cursor.getString(cursor.getColumnIndex("key_domain_year")));
                    trendChart.setNotCompliedCount(cursor.getInt(cursor.getColumnIndex("notCompliedCount")));
                    trendChart.setDelayedCount(cursor.getInt(cursor.getColumnIndex("delayedCount")));

                    resultList.add(trendChart);
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultList;
    }

    /**
     * Returns each distinct filterId found in trendChart, which callers can pass one by one to
     * getTrendChart.
     */
    public List<Integer> getTrendFilterIds(DatabaseHelper dbHelper) {
        // The database is opened outside the try, so a failure here reaches the caller instead of
        // being printed and turned into an empty list.
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        List<Integer> filterIdList = new ArrayList<Integer>();

        String selectQuery = "SELECT " + " DISTINCT filterId" + " FROM trendChart";

        try {
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // Column 0 is read by position because the query selects only the distinct
                    // filterId column.
                    int filterId = cursor.getInt(0);
                    filterIdList.add(filterId);
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return filterIdList;
    }

    /**
     * Loads trendYears rows as ChartLabel objects with an id and a year string.
     */
    public List<ChartLabel> getTrendYears(DatabaseHelper dbHelper) {
        List<ChartLabel> resultList = new ArrayList<ChartLabel>();

        // Select All Query
        String selectQuery = "SELECT * FROM trendYears";

        try {
            Cursor cursor = dbHelper.getReadableDatabase().rawQuery(selectQuery, null);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    ChartLabel yearName = new ChartLabel();
                    yearName.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    yearName.setYear(cursor.getString(cursor.getColumnIndex("year")));

                    resultList.add(yearName);
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultList;
    }

    /**
     * Reads every complianceAppChart row into a ComplianceAppChart with its delayed, not-complied,
     * not-opted, unassigned and not-applicable counts plus the isNotApplicable flag.
     */
    public List<ComplianceAppChart> getComplianceAppCharts(DatabaseHelper dbHelper) {
        // Opened before the try, so an exception from getReadableDatabase propagates to the
        // caller.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<ComplianceAppChart> contList = new ArrayList<ComplianceAppChart>();

        // Select All Query
        String selectQuery = "SELECT * FROM complianceAppChart";

        try {
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    ComplianceAppChart chartItem = new ComplianceAppChart();
                    chartItem.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    chartItem.setDelayedComplianceCount(cursor.getInt(cursor.getColumnIndex("delayedComplianceCount")));
                    chartItem.setNotCompliedCount(cursor.getInt(cursor.getColumnIndex("notCompliedCount")));
                    chartItem.setNotOptedCount(cursor.getInt(cursor.getColumnIndex("notOptedCount")));
                    // The unassigned count is read from the unAssignedCount column; getColumnIndex
                    // matches the exact name the table uses.
                    chartItem.setUnassignedCount(cursor.getInt(cursor.getColumnIndex("unAssignedCount")));
                    chartItem.setNotApplicableCount(cursor.getInt(cursor.getColumnIndex("notApplicableCount")));
                    chartItem.setIsNotApplicable(cursor.getInt(cursor.getColumnIndex("isNotApplicable")));
                    contList.add(chartItem);
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contList;
    }

    /**
     * Loads criticalityStatusChart rows with their three counts and chartYear, which is read as an
     * int here, unlike the string year in escalationChart.
     */
    public List<CriticalityChart> getCriticalityStatusChart(DatabaseHelper dbHelper) {
        List<CriticalityChart> resultList = new ArrayList<CriticalityChart>();

        // Select All Query
        String selectQuery = "SELECT * FROM criticalityStatusChart";

        try {
            Cursor cursor = dbHelper.getReadableDatabase().rawQuery(selectQuery, null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    CriticalityChart chartItem = new CriticalityChart();
                    chartItem.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    chartItem.setCountA(cursor.getInt(cursor.getColumnIndex("countA")));
                    chartItem.setCountB(cursor.getInt(cursor.getColumnIndex("countB")));
                    chartItem.setCountC(cursor.getInt(cursor.getColumnIndex("countC")));
                    chartItem.setChartYear(cursor.getInt(cursor.getColumnIndex("chartYear")));
                    resultList.add(chartItem);
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultList;
    }

    /**
     * Builds a flat list of strings from escalationChartYears rather than one object per row.
     */
    public List<String> getEscalationChartYears(DatabaseHelper dbHelper) {
        List<String> resultList = new ArrayList<String>();

        // Select All Query
        String selectQuery = "SELECT * FROM escalationChartYears";

        try {
            Cursor cursor = dbHelper.getReadableDatabase().rawQuery(selectQuery, null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // Two values per row, always in the same order. Example: rows (a1, b1) and
                    // (a2, b2) give [a1, b1, a2, b2], so callers must read the list in pairs.
                    resultList.add(cursor.getString(cursor.getColumnIndex("key_chart_year")));
                    resultList.add(cursor.getString(cursor.getColumnIndex("years")));
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultList;
    }

    /**
     * Loads escalationChart rows as EscalationChart objects with the non-complied, delayed and
     * complied counts and the year.
     */
    public List<EscalationChart> getEscalationChart(DatabaseHelper dbHelper) {
        List<EscalationChart> resultList = new ArrayList<EscalationChart>();

        // Sorted by chartYear in SQL so callers receive the series in ascending year order without
        // sorting it themselves.
        String selectQuery = "SELECT * FROM escalationChart ORDER BY chartYear ASC";

        try {
            Cursor cursor = dbHelper.getReadableDatabase().rawQuery(selectQuery, null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    EscalationChart chartItem = new EscalationChart();
                    chartItem.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    chartItem.setNonCompliedCount(cursor.getInt(cursor.getColumnIndex("nonCompliedCount")));
                    chartItem.setDelayedComplianceCount(cursor.getInt(cursor.getColumnIndex("delayedComplianceCount")));
                    chartItem.setChartYear(cursor.getString(cursor.getColumnIndex("chartYear")));
                    chartItem.setCompliedCount(cursor.getInt(cursor.getColumnIndex("compliedCount")));
                    resultList.add(chartItem);
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultList;
    }

    /**
     * Loads nonComplianceStatusChart rows with four ageing bucket counts: below thirty, below
     * sixty, below ninety and above ninety.
     */
    public List<NonComplianceChart> getNonComplianceStatusChart(DatabaseHelper dbHelper) {
        List<NonComplianceChart> resultList = new ArrayList<NonComplianceChart>();

        // Select All Query
        String selectQuery = "SELECT * FROM nonComplianceStatusChart";

        try {
            Cursor cursor = dbHelper.getReadableDatabase().rawQuery(selectQuery, null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    NonComplianceChart chartItem = new NonComplianceChart();
                    chartItem.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    chartItem.setBelowThirty(cursor.getInt(cursor.getColumnIndex("belowThirty")));
                    chartItem.setBelowSixty(cursor.getInt(cursor.getColumnIndex("belowSixty")));
                    chartItem.setBelowNinety(cursor.getInt(cursor.getColumnIndex("belowNinety")));
                    chartItem.setAboveNinety(cursor.getInt(cursor.getColumnIndex("aboveNinety")));
                    resultList.add(chartItem);
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultList;
    }

    /**
     * Returns one CountryItem for each distinct countryName/countryId pair in entityInfo.
     */
    public List<CountryItem> getDistinctCountries(DatabaseHelper dbHelper) {
        List<CountryItem> countryList = new ArrayList<CountryItem>();
        // DISTINCT covers both selected columns, so a country stored with two different names for
        // the same id yields two items.
        String selectQuery = "select distinct countryName ,countryId from entityInfo order by id;";

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    CountryItem country = new CountryItem(
                            cursor.getInt(cursor.getColumnIndex("countryId")),
                            cursor.getString(cursor.getColumnIndex("countryName")));
                    countryList.add(country);
                }
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return countryList;
    }

    /**
     * Builds one ActiveCompany per country, taken from entityInfo either across every legal entity
     * or for the single legal entity given.
     */
    public List<ActiveCompany> getCountryLegalEntityList(DatabaseHelper dbHelper, int legalEntityId) {
        List<ActiveCompany> companiesList = new ArrayList<ActiveCompany>();
        String selectQuery = "";
        // A legalEntityId of 0 means no filter: all entityInfo rows are read.
        if (legalEntityId == 0) {
            selectQuery = "select distinct countryName ,countryId, legalEntityId from entityInfo order by id;";
        } else {
            selectQuery = "select distinct countryName ,countryId, legalEntityId from entityInfo where legalEntityId="
                    + legalEntityId + " order by id;";

        }

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.getCount() > 0) {
                // i counts every row read, including skipped ones, so the first ActiveCompany
                // argument is the row's position in the cursor, not its position in the list.
                int i = 0;
                while (cursor.moveToNext()) {
                    boolean iscountryAlreadyexist = false;
                    if (companiesList.size() > 0) {
                        for (ActiveCompany ct : companiesList) {
                            // Rows whose countryId is already in the list are skipped. Example:
                            // country ids 1, 1, 2 give two entries, built with i values 0 and 2.
                            if (ct.getCountryId() == cursor
                                    .getInt(cursor.getColumnIndex("countryId"))) {
                                iscountryAlreadyexist = true;
                            }
                        }
                    }

                    if (!iscountryAlreadyexist) {
                        // Both boolean arguments are fixed to true, and the legalEntityId stored
                        // is the one from the first row seen for that country.
                        ActiveCompany ent = new ActiveCompany(i, true,
                                cursor.getInt(cursor.getColumnIndex("countryId")),
                                cursor.getInt(cursor
                                        .getColumnIndex("legalEntityId")),
                                cursor.getString(cursor.getColumnIndex("countryName")), true);
                        companiesList.add(ent);
                    }
                    i++;
                }
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return companiesList;
    }

    /**
     * Returns a CountryItem for every entityInfo row of one legal entity, with no dedupe, so a
     * country listed on several rows repeats.
     */
    public List<CountryItem> getCountriesByLegalEntity(DatabaseHelper dbHelper,
                                                       int entityId) {
        List<CountryItem> resultCountryItems = new ArrayList<CountryItem>();
        String selectQuery = "select  * from entityInfo where legalEntityId = "
                + entityId;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    CountryItem comp = new CountryItem(cursor.getInt(cursor
                            .getColumnIndex("countryId")),
                            cursor.getString(cursor
                                    .getColumnIndex("countryName")));
                    resultCountryItems.add(comp);
                }
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultCountryItems;
    }

    /**
     * Collects the countryId of every entityInfo row for each id in entityIds, running one query
     * per id in list order.
     */
    public ArrayList<Integer> getCountryIdsForLegalEntities(DatabaseHelper dbHelper,
                                                            ArrayList<Integer> entityIds) {
        ArrayList<Integer> countryIds = new ArrayList<Integer>();
        // An empty list returns an empty result without touching the database. A null list throws
        // here, outside any try.
        if (entityIds.size() > 0) {
            for (int id : entityIds) {
                String selectQuery = "select  * from entityInfo where legalEntityId = "
                        + id;

                // Each id has its own try, so a failure for one id is printed and the loop moves
                // on to the next. Country ids are not deduplicated across ids or rows.
                try {
                    SQLiteDatabase db = dbHelper.getReadableDatabase();
                    Cursor cursor = db.rawQuery(selectQuery, null);
                    if (cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            countryIds.add(cursor.getInt(cursor
                                    .getColumnIndex("countryId")));
                        }
                    }

                    cursor.close();
                    db.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return countryIds;
    }

    /**
     * Returns the legal entity id and name of every entityInfo row with that legalEntityId, packed
     * into CountryItem objects, one per row, with repeats kept.
     */
    public List<CountryItem> getEntitySummaries(DatabaseHelper dbHelper, int legalEntityId) {
        List<CountryItem> companies = new ArrayList<CountryItem>();
        String selectQuery = "select  * from entityInfo where legalEntityId = "
                + legalEntityId;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    CountryItem comp = new CountryItem(cursor.getInt(cursor
                            .getColumnIndex("legalEntityId")),
                            cursor.getString(cursor
                                    .getColumnIndex("legalEntityName")));
                    companies.add(comp);
                }
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return companies;
    }

    /**
     * Returns the name of a country id from entityInfo, or an empty string when none is found.
     * With several rows the last one read wins.
     */
    public String getCountryNameById(DatabaseHelper dbHelper, int countryId) {
        String countryName = "";
        String selectQuery = "select  countryName from entityInfo where countryId = "
                + countryId;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    countryName = cursor.getString(cursor
                            .getColumnIndex("countryName"));
                }
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return countryName;
    }

    /**
     * Resolves an id to its display name, with the type string choosing the table: BusinessGroup,
     * LegalEntity, Division, Category or Unit.
     */
    public String getNameByIdAndType(DatabaseHelper dbHelper, int id, String type) {
        // type.equals runs before the try, so a null type throws NullPointerException to the
        // caller rather than returning an empty name.
        boolean isBusinessGroup = type.equals("BusinessGroup");
        String name = "";
        String selectQuery;
        if (isBusinessGroup) {
            selectQuery = "select buisenessGroupName from buisinessGroups where buisenessGroupId=" + id;
        } else if (type.equals("LegalEntity")) {
            selectQuery = "select legalEntityName from entityInfo where legalEntityId=" + id;
        } else if (type.equals("Division")) {
            // A Division is looked up through the domainId column of divisions, the same column
            // getDomainIdByName returns.
            selectQuery = "select divName from divisions where domainId=" + id;
        } else if (type.equals("Category")) {
            selectQuery = "select categoryName from categoryInfo where categoryId=" + id;
        } else if (!type.equals("Unit")) {
            // Any other type string gets no table of its own. name stays empty unless this query
            // returns a row.
            selectQuery = "";
        } else {
            // Only the exact string Unit reaches this branch. The comparisons are case-sensitive,
            // so unit falls into the branch above.
            selectQuery = "select unitName from units where unitId=" + id;
        }

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // Read by position because every branch selects exactly one column. The last
                    // row read wins.
                    name = cursor.getString(0);
                }
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return name;
    }

    /**
     * Returns the countryId of a legal entity's entityInfo row, or 0 if there is none. When the
     * entity spans several countries, only the last row's country is returned.
     */
    public int getCountryIdByLegalEntity(DatabaseHelper dbHelper, int legalId) {
        int countryId = 0;
        String selectQuery = "select countryId from entityInfo where legalEntityId = "
                + legalId;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    countryId = cursor.getInt(cursor.getColumnIndex("countryId"));
                }
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return countryId;
    }

    /**
     * Collects the distinct countryIds that entityDomainInfo lists for one legal entity, in
     * first-seen order.
     */
    public ArrayList<Integer> getCountryIdsByLegalEntity(DatabaseHelper dbHelper, int legalId) {
        ArrayList<Integer> countryIds = new ArrayList<>();

        try {
            String selectQuery = "select * from entityDomainInfo where legalEntityId="
                    + legalId;
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    boolean isCountryidExist = false;
                    if (countryIds.size() > 0) {
                        // Scans the whole list without breaking, which only costs time; the flag
                        // stays true once any element matches.
                        for (int ct : countryIds) {
                            if (ct == cursor
                                    .getInt(cursor.getColumnIndex("countryId"))) {
                                isCountryidExist = true;
                            }
                        }
                    }
                    if (!isCountryidExist) {
                        countryIds.add(cursor.getInt(cursor.getColumnIndex("countryId")));

                    }
                }
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return countryIds;
    }

    /**
     * Collects the distinct domainIds that entityDomainInfo lists for one legal entity, in
     * first-seen order.
     */
    public ArrayList<Integer> getDomainIdsByLegalEntity(DatabaseHelper dbHelper, int legalId) {
        ArrayList<Integer> domainIds = new ArrayList<>();

        try {
            String selectQuery = "select * from entityDomainInfo where legalEntityId="
                    + legalId;
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    boolean isCountryidExist = false;
                    if (domainIds.size() > 0) {
                        for (int ct : domainIds) {
                            if (ct == cursor
                                    .getInt(cursor.getColumnIndex("domainId"))) {
                                isCountryidExist = true;
                                // Stops the scan at the first match, since one match already
                                // settles that the id is present.
                                break;
                            }
                        }
                    }
                    if (!isCountryidExist) {
                        domainIds.add(cursor.getInt(cursor.getColumnIndex("domainId")));

                    }
                }
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domainIds;
    }

    /**
     * Returns every domainId in domains, with no dedupe, so a domain stored once per country
     * appears once per country.
     */
    public ArrayList<Integer> getDomainIds(DatabaseHelper dbHelper) {
        ArrayList<Integer> domainIds = new ArrayList<Integer>();
        String selectQuery = "Select domainId from domains";

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    domainIds.add(cursor.getInt(cursor.getColumnIndex("domainId")));
                }
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domainIds;
    }

    /**
     * Lists the domains of one country as CountryDomain pairs.
     */
    public ArrayList<CountryDomain> getDomainsByCountry(DatabaseHelper dbHelper,
                                                        int countryId) {
        String selectQuery = "select domainId, countryId from domains where countryId = "
                + countryId;
        ArrayList<CountryDomain> domains = new ArrayList<CountryDomain>();

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // The constructor takes the country id first and the domain id second, the
                    // reverse of the SELECT column order.
                    CountryDomain domain = new CountryDomain(cursor.getInt(cursor
                            .getColumnIndex("countryId")), cursor.getInt(cursor
                            .getColumnIndex("domainId")));
                    domains.add(domain);
                }
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return domains;
    }

    /**
     * Returns every legal entity under a country name, with the name bound as an argument and no
     * dedupe.
     */
    public ArrayList<ComplianceFiterItem> getLegalEntitiesByCountryName(DatabaseHelper dbHelper,
                                                                        String countryName) {
        String selectQuery = "select * from entityInfo where countryName = ?";
        ArrayList<ComplianceFiterItem> entities = new ArrayList<ComplianceFiterItem>();

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, new String[]{countryName});

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    ComplianceFiterItem entity = new ComplianceFiterItem(cursor.getInt(cursor
                            .getColumnIndex("legalEntityId")),
                            cursor.getString(cursor
                                    .getColumnIndex("legalEntityName")));
                    entities.add(entity);
                }
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return entities;
    }

    /**
     * Lists the business groups found among entityInfo rows for a country name, skipping blank
     * names and repeats.
     */
    public ArrayList<ComplianceFiterItem> getBusinessGroupsByCountryName(DatabaseHelper dbHelper,
                                                                         String countryName) {
        String selectQuery = "select * from entityInfo where countryName = ?";
        ArrayList<ComplianceFiterItem> groups = new ArrayList<ComplianceFiterItem>();

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, new String[]{countryName});

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    boolean isGroupExist = false;
                    if (groups.size() > 0) {
                        for (ComplianceFiterItem item : groups) {
                            // A group is a repeat when its name matches an earlier one ignoring
                            // case; the first id seen for that name is kept.
                            if (cursor.getString(
                                    cursor.getColumnIndex("businessGroupName"))
                                    .equalsIgnoreCase(item.getName())) {
                                isGroupExist = true;
                            }
                        }
                    }
                    // Rows with an empty businessGroupName are left out, so legal entities that
                    // have no group add nothing. A null name throws, and the catch returns the
                    // groups so far.
                    if (!isGroupExist
                            && !cursor
                            .getString(
                                    cursor.getColumnIndex("businessGroupName"))
                            .equalsIgnoreCase("")) {
                        ComplianceFiterItem group = new ComplianceFiterItem(
                                cursor.getInt(cursor
                                        .getColumnIndex("businessGroupId")),
                                cursor.getString(cursor
                                        .getColumnIndex("businessGroupName")));
                        groups.add(group);
                    }

                }
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return groups;
    }

    /**
     * Returns every legal entity whose businessGroupName equals the given name exactly, with the
     * name bound as an argument and no dedupe.
     */
    public ArrayList<ComplianceFiterItem> getLegalEntitiesByBusinessGroupName(DatabaseHelper dbHelper, String groupName) {
        String selectQuery = "select * from entityInfo where businessGroupName = ?";
        ArrayList<ComplianceFiterItem> entities = new ArrayList<ComplianceFiterItem>();

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, new String[]{groupName});

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    ComplianceFiterItem entity = new ComplianceFiterItem(cursor.getInt(cursor
                            .getColumnIndex("legalEntityId")),
                            cursor.getString(cursor
                                    .getColumnIndex("legalEntityName")));
                    entities.add(entity);
                }
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return entities;
    }

    /**
     * Filters entityInfo by legalEntityId, not by group id, and returns that entity's distinct,
     * non-empty business groups.
     */
    public ArrayList<ComplianceFiterItem> getLegalEntitiesByGroupId(DatabaseHelper dbHelper, int legalId) {
        // The id is concatenated inside single quotes, so the number is written into the SQL as a
        // text literal.
        String selectQuery = "select * from entityInfo where legalEntityId = '"
                + legalId + "'";
        ArrayList<ComplianceFiterItem> groups = new ArrayList<ComplianceFiterItem>();

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    boolean isGroupExist = false;
                    if (groups.size() > 0) {
                        for (ComplianceFiterItem item : groups) {
                            if (cursor.getString(
                                    cursor.getColumnIndex("businessGroupName"))
                                    .equalsIgnoreCase(item.getName())) {
                                isGroupExist = true;
                            }
                        }
                    }
                    if (!isGroupExist
                            && !cursor
                            .getString(
                                    cursor.getColumnIndex("businessGroupName"))
                            .equalsIgnoreCase("")) {
                        ComplianceFiterItem group = new ComplianceFiterItem(
                                cursor.getInt(cursor
                                        .getColumnIndex("businessGroupId")),
                                cursor.getString(cursor
                                        .getColumnIndex("businessGroupName")));
                        groups.add(group);
                    }

                }
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return groups;
    }

    /**
     * Returns the distinct legal entities that entityDomainInfo links to both the given domain and
     * the given country, in first-seen order.
     */
    public List<Integer> getLegalEntityIdsByDomainAndCountry(DatabaseHelper dbHelper, int domainId,
                                                             int countryId) {
        ArrayList<Integer> legalEntityIds = new ArrayList<>();
        try {
            String selectQuery = "select * from entityDomainInfo where domainId="
                    + domainId + " and countryId = " + countryId;
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    boolean isEntityexist = false;
                    if (legalEntityIds.size() > 0) {
                        for (int et : legalEntityIds) {
                            if (et == cursor.getInt(cursor.getColumnIndex("legalEntityId"))) {
                                isEntityexist = true;
                            }
                        }
                    }
                    if (!isEntityexist) {
                        legalEntityIds.add(cursor.getInt(cursor.getColumnIndex("legalEntityId")));

                    }
                }
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return legalEntityIds;
    }

    /**
     * Lists the distinct, non-blank business groups stored in buisinessGroups for one country and
     * domain.
     */
    public List<BusinessGroup> getBusinessGroupsByCountryAndDomain(DatabaseHelper dbHelper,
                                                                   int countryId, int domainId, int isDefault) {
        // An isDefault of 0 makes every returned group start expanded; any other value gives
        // collapsed groups.
        boolean isExpanded = isDefault == 0;
        String selectQuery = "select * from buisinessGroups where countryId = "
                + countryId + " and domainId = " + domainId;
        ArrayList<BusinessGroup> groups = new ArrayList<BusinessGroup>();

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    boolean isGroupExist = false;
                    if (groups.size() > 0) {
                        for (BusinessGroup item : groups) {
                            // Compared ignoring case, so the first row's id wins for names that
                            // differ only by case.
                            if (cursor.getString(
                                    cursor.getColumnIndex("buisenessGroupName"))
                                    .equalsIgnoreCase(item.getBusinessGroupName())) {
                                isGroupExist = true;
                            }
                        }
                    }
                    if ((!isGroupExist)
                            && (!cursor
                            .getString(
                                    cursor.getColumnIndex("buisenessGroupName"))
                            .equalsIgnoreCase(""))) {
                        BusinessGroup group = new BusinessGroup(
                                cursor.getInt(cursor.getColumnIndex("id")),
                                cursor.getInt(cursor
                                        .getColumnIndex("buisenessGroupId")),
                                cursor.getString(cursor
                                        .getColumnIndex("buisenessGroupName")), isExpanded);
                        groups.add(group);
                    }

                }
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return groups;
    }

    /**
     * Lists a country's legal entities with their unit counts, sorted by name.
     */
    public ArrayList<CountryItem> getLegalEntitiesByCountry(DatabaseHelper dbHelper, int countryId) {
        String selectQuery = "select * from entityInfo where countryId= "
                + countryId;
        ArrayList<CountryItem> entities = new ArrayList<CountryItem>();

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    CountryItem entity = new CountryItem(cursor.getInt(cursor
                            .getColumnIndex("legalEntityId")),
                            cursor.getString(cursor
                                    .getColumnIndex("legalEntityName")),
                            cursor.getInt(cursor.getColumnIndex("unitCount")));
                    entities.add(entity);
                }
            }

            cursor.close();
            db.close();
            // Sorting happens after the cursor and database are closed and ignores case. Example:
            // beta, Alpha, gamma become Alpha, beta, gamma. A null name throws inside compare,
            // which the catch prints.
            Collections.sort(entities, new Comparator<CountryItem>() {
                @Override
                public int compare(CountryItem shop1,
                                   CountryItem shop2) {
                    return shop1.getName().compareToIgnoreCase(
                            shop2.getName());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return entities;
    }

    /**
     * Lists a country's domains with duplicate names removed, ignoring case. Every item is built
     * with the flag set to true.
     */
    public ArrayList<DomainItem> getDomainsByCountryId(DatabaseHelper dbHelper,
                                                       int countryId) {
        // The country id is wrapped in quotes and so written into the SQL as a text literal.
        String selectQuery = "select * from domains where countryId = '"
                + countryId + "'";
        ArrayList<DomainItem> domains = new ArrayList<DomainItem>();

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    boolean isExistDomain = false;
                    if (domains.size() > 0) {
                        for (DomainItem item : domains) {
                            if (cursor.getString(
                                    cursor.getColumnIndex("domainName"))
                                    .equalsIgnoreCase(item.getName())) {
                                isExistDomain = true;
                            }
                        }
                    }
                    if (!isExistDomain) {
                        DomainItem domain = new DomainItem(
                                cursor.getInt(cursor.getColumnIndex("domainId")),
                                cursor.getInt(cursor.getColumnIndex("countryId")),
                                cursor.getString(cursor
                                        .getColumnIndex("domainName")), true);
                        domains.add(domain);
                    }
                }
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return domains;
    }

    /**
     * Returns a domain's name, or an empty string when no row has that id. With one row per
     * country, the last row read supplies the name.
     */
    public String getDomainNameById(DatabaseHelper dbHelper, int domainId) {
        String domainName = "";
        String selectQuery = "select domainName from domains where domainId = '"
                + domainId + "'";

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    domainName = cursor.getString(cursor.getColumnIndex("domainName"));
                }
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return domainName;
    }

    /**
     * Returns the rows of domains with that id as DomainItem objects, one per distinct name
     * ignoring case. A domain stored under the same name in several countries comes back once,
     * with the first country seen.
     */
    public ArrayList<DomainItem> getDomainsById(DatabaseHelper dbHelper, int domainId) {
        String selectQuery = "select * from domains where domainId = '"
                + domainId + "'";
        ArrayList<DomainItem> domains = new ArrayList<DomainItem>();

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    boolean isExistDomain = false;
                    if (domains.size() > 0) {
                        for (DomainItem item : domains) {
                            if (cursor.getString(
                                    cursor.getColumnIndex("domainName"))
                                    .equalsIgnoreCase(item.getName())) {
                                isExistDomain = true;
                            }
                        }
                    }
                    if (!isExistDomain) {
                        DomainItem domain = new DomainItem(
                                cursor.getInt(cursor.getColumnIndex("domainId")),
                                cursor.getInt(cursor.getColumnIndex("countryId")),
                                cursor.getString(cursor
                                        .getColumnIndex("domainName")), true);
                        domains.add(domain);
                    }
                }
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return domains;
    }

    /**
     * Reads a domain's month_from and month_to into a two-value DomainItem. The result is null
     * when no row matches or the read fails, so callers must check before using it.
     */
    public DomainItem getDomainMonthRange(DatabaseHelper dbHelper,
                                          int domainId) {
        String selectQuery = "select month_from, month_to from domains where domainId = " + domainId;
        DomainItem domainMonthRange = null;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.getCount() > 0) {
                // With several rows for the id, each replaces the last, so the range comes from
                // the final row.
                while (cursor.moveToNext()) {
                    domainMonthRange = new DomainItem(
                            cursor.getInt(cursor.getColumnIndex("month_from")),
                            cursor.getInt(cursor.getColumnIndex("month_to")));
                }
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return domainMonthRange;
    }

    /**
     * Returns a legal entity's distinct, non-blank business groups, but only when one of the
     * caller's country/domain pairs is also a pair of that entity.
     */
    public List<BusinessGroup> getBusinessGroupsForLegalEntity(DatabaseHelper dbHelper, int legalId,
                                                               int isDefault, ArrayList<HashMap<String, String>> domainCountryIds) {

        // 0 means the groups start expanded.
        boolean isExpanded = isDefault == 0;

        String selectQuery = "select * from entityInfo where legalEntityId = " + legalId;
        ArrayList<BusinessGroup> businessGroupList = new ArrayList<BusinessGroup>();

        try {
            // Read before the entityInfo cursor is opened. getEntityDomainPairs runs its own query
            // and leaves the shared database open.
            ArrayList<HashMap<String, Integer>> entityDomainIds = getEntityDomainPairs(dbHelper, legalId);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    boolean isGroupExist = false;
                    if (businessGroupList.size() > 0) {
                        for (BusinessGroup item : businessGroupList) {
                            if (cursor.getString(
                                    cursor.getColumnIndex("businessGroupName"))
                                    .equalsIgnoreCase(item.getBusinessGroupName())) {
                                isGroupExist = true;
                            }
                        }
                    }
                    if ((!isGroupExist)
                            && (!cursor
                            .getString(
                                    cursor.getColumnIndex("businessGroupName"))
                            .equalsIgnoreCase(""))) {

                        // The check uses only domainCountryIds and the entity's own pairs, neither
                        // of which changes between rows, so it comes out the same for every row.
                        // The result is therefore either every distinct group of the entity or
                        // none.
                        boolean isCdidValid = false;
                        for (HashMap<String, String> cdId : domainCountryIds) {
                            // Caller pairs hold strings and are parsed each time. A missing key or
                            // non-numeric value throws, and the catch returns the groups gathered
                            // before that.
                            int countryId = Integer.parseInt(cdId.get("c_id"));
                            int domainId = Integer.parseInt(cdId.get("d_id"));

                            for (HashMap<String, Integer> cd : entityDomainIds) {
                                int c_id = cd.get("c_id");
                                int d_id = cd.get("d_id");

                                // Example: caller pair (c_id 1, d_id 3) with entity pairs (1, 3)
                                // and (2, 5): the first matches, so groups are kept. With only (2,
                                // 5), nothing is returned.
                                if (c_id == countryId && d_id == domainId) {
                                    isCdidValid = true;
                                }
                            }
                        }

                        if (isCdidValid) {
                            BusinessGroup bGroup = new BusinessGroup(cursor.getInt(
                                    cursor.getColumnIndex("id")),
                                    cursor.getInt(cursor
                                            .getColumnIndex("businessGroupId")),
                                    cursor.getString(cursor
                                            .getColumnIndex("businessGroupName")), isExpanded);
                            businessGroupList.add(bGroup);
                        }

                    }

                }
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return businessGroupList;
    }

    /**
     * Lists the divisions of one legal entity plus every division row whose domainId is 0, one
     * item per domainId.
     */
    public ArrayList<DomainItem> getDivisionsForLegalEntityFiltered(DatabaseHelper dbHelper, int legalId, int isDefault) {

        // Items start expanded when isDefault is 0.
        boolean isExpanded = false;
        if (isDefault == 0) {
            isExpanded = true;
        }

        // The OR pulls in rows with domainId 0 whatever their legal entity, so a shared zero-id
        // division can appear in every entity's list.
        String selectQuery = "select * from divisions where legalEntityId = " + legalId + " or domainId in(0)";
        ArrayList<DomainItem> domainList = new ArrayList<DomainItem>();

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    boolean isDivExist = false;
                    if (domainList.size() > 0) {
                        for (DomainItem item : domainList) {
                            // Dedupe is by domainId, not name, so the first row for an id sets its
                            // divName and legalEntityId.
                            if (cursor.getInt(
                                    cursor.getColumnIndex("domainId"))
                                    == item.getId()) {
                                isDivExist = true;
                            }
                        }
                    }
                    if ((!isDivExist)) {
                        DomainItem bDomain = new DomainItem(cursor.getInt(
                                cursor.getColumnIndex("domainId")),
                                cursor.getInt(cursor.getColumnIndex("legalEntityId")),
                                cursor.getString(cursor.getColumnIndex("divName")),
                                isExpanded);
                        domainList.add(bDomain);
                    }

                }
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domainList;
    }

    /**
     * Lists a legal entity's categories, each labelled with its division name, keeping only
     * categories whose division is among domainIds.
     */
    public ArrayList<DomainItem> getCategoriesByLegalEntityFilter(DatabaseHelper dbHelper, int entityId,
                                                                  int isDefault, ArrayList<Integer> domainIds) {

        boolean isExpanded = false;
        if (isDefault == 0) {
            isExpanded = true;
        }

        // The join matches categoryInfo.divId to divisions.domainId. Several divisions rows
        // sharing that id give the category several rows, and the dedupe below keeps the first,
        // including its divName.
        String selectQuery = "SELECT c.categoryId, c.categoryName, c.entityId" +
                " , c.divId, d.divName FROM categoryInfo c " +
                "INNER JOIN divisions d ON c.divId = d.domainId " +
                "WHERE c.entityId =" + entityId;
        ArrayList<DomainItem> domainList = new ArrayList<DomainItem>();

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    boolean isCatExist = false;
                    if (domainList.size() > 0) {
                        for (DomainItem item : domainList) {
                            if (cursor.getInt(cursor.getColumnIndex("categoryId"))
                                    == item.getId()) {
                                isCatExist = true;

                            }
                        }
                    }
                    if ((!isCatExist)) {
                        boolean isdomainValid = false;

                        // Stops at the first match. An empty domainIds list keeps nothing, so the
                        // result is empty.
                        for (int i = 0; i < domainIds.size(); i++) {
                            if ((cursor.getInt(cursor.getColumnIndex("divId")) == domainIds.get(i))) {
                                isdomainValid = true;
                                break;
                            }
                        }

                        if (isdomainValid) {
                            DomainItem bDomain = new DomainItem(cursor.getInt(
                                    cursor.getColumnIndex("categoryId")),
                                    cursor.getInt(cursor.getColumnIndex("entityId")),
                                    cursor.getString(cursor.getColumnIndex("categoryName")),
                                    isExpanded,
                                    cursor.getString(cursor.getColumnIndex("divName")));
                            domainList.add(bDomain);
                        }

                    }

                }
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domainList;
    }

    /**
     * Same join and dedupe as getCategoriesByLegalEntityFilter but without the division filter, so
     * every category of the entity is returned.
     */
    public ArrayList<DomainItem> getCategoriesWithDivision(DatabaseHelper dbHelper, int entityId,
                                                           int isDefault) {

        boolean isExpanded = false;
        if (isDefault == 0) {
            isExpanded = true;
        }

        String selectQuery = "SELECT c.categoryId, c.categoryName, c.entityId" +
                " , c.divId, d.divName FROM categoryInfo c " +
                "INNER JOIN divisions d ON c.divId = d.domainId " +
                "WHERE c.entityId =" + entityId;
        ArrayList<DomainItem> domainList = new ArrayList<DomainItem>();

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    boolean isCatExist = false;
                    if (domainList.size() > 0) {
                        for (DomainItem item : domainList) {
                            if (cursor.getInt(cursor.getColumnIndex("categoryId"))
                                    == item.getId()) {
                                isCatExist = true;

                            }
                        }
                    }
                    if ((!isCatExist)) {
                        DomainItem bDomain = new DomainItem(cursor.getInt(
                                cursor.getColumnIndex("categoryId")),
                                cursor.getInt(cursor.getColumnIndex("entityId")),
                                cursor.getString(cursor.getColumnIndex("categoryName")),
                                isExpanded,
                                cursor.getString(cursor.getColumnIndex("divName")));
                        domainList.add(bDomain);
                    }

                }
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domainList;
    }

    /**
     * Scans all entityInfo rows and returns each legal entity once, when it shares a
     * country/domain pair with the caller and its business group is not in groupIds.
     */
    public ArrayList<EntityInfo> getEntitiesByGroupIdFilter(DatabaseHelper dbHelper,
                                                            ArrayList<Integer> groupIds, ArrayList<HashMap<String, String>> domainCountryPairs) {

        String query = "select  *  from entityInfo";
        // Every returned entity starts expanded; there is no isDefault parameter here.
        boolean isExpanded = true;
        ArrayList<EntityInfo> entityList = new ArrayList<EntityInfo>();

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(query, null);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    boolean isBgroupExist = false;
                    if (entityList.size() > 0) {
                        // Dedupe is by legalEntityId, so only an entity's first row is judged; its
                        // later rows are skipped before any further query runs.
                        for (EntityInfo item : entityList) {
                            if (cursor.getInt(
                                    cursor.getColumnIndex("legalEntityId"))
                                    == item.getLegalEntityId()) {
                                isBgroupExist = true;
                            }
                        }
                    }
                    if ((!isBgroupExist)) {

                        // Runs a second query while this cursor is open. getEntityDomainPairs
                        // closes only its own cursor, so the loop here can continue reading.
                        ArrayList<HashMap<String, Integer>> entityDomainPairs = getEntityDomainPairs(dbHelper, cursor.getInt(cursor.getColumnIndex("legalEntityId")));
                        boolean isCdidValid = false;

                        if (entityDomainPairs.size() > 0) {
                            for (HashMap<String, Integer> cdId : entityDomainPairs) {
                                int domainId = cdId.get("d_id");
                                int countryId = cdId.get("c_id");

                                // break leaves only the inner loop; the outer loop runs on, but
                                // the flag cannot turn false again.
                                for (HashMap<String, String> cd : domainCountryPairs) {
                                    int c_id = Integer.parseInt(cd.get("c_id"));
                                    int d_id = Integer.parseInt(cd.get("d_id"));

                                    // Example: entity pairs (1, 3), caller pairs ("1", "3"):
                                    // valid. An entity with no entityDomainInfo rows is never
                                    // valid.
                                    if (c_id == countryId && d_id == domainId) {
                                        isCdidValid = true;
                                        break;
                                    }
                                }
                            }
                        }


                        if (isCdidValid) {

                            boolean isGroupExist = false;

                            for (int i = 0; i < groupIds.size(); i++) {
                                // intValue unboxes the list element before comparing. A null
                                // element would throw here.
                                if (groupIds.get(i).intValue() == cursor.getInt(cursor.getColumnIndex("businessGroupId"))) {
                                    isGroupExist = true;
                                    break;
                                }

                            }

                            // Entities whose group is in groupIds are left out, so passing an
                            // empty list keeps every domain-valid entity.
                            if (!isGroupExist) {
                                EntityInfo entity = new EntityInfo(cursor.getInt(
                                        cursor.getColumnIndex("id")),
                                        cursor.getInt(cursor.getColumnIndex("countryId")),
                                        cursor.getString(cursor.getColumnIndex("countryName")),
                                        cursor.getInt(cursor.getColumnIndex("legalEntityId")),
                                        cursor.getString(cursor
                                                .getColumnIndex("legalEntityName")),
                                        cursor.getString(cursor
                                                .getColumnIndex("businessGroupName")),
                                        cursor.getInt(cursor
                                                .getColumnIndex("businessGroupId")),
                                        isExpanded);
                                entityList.add(entity);
                            }

                        }


                    }

                }
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entityList;

    }

    /**
     * Like getEntitiesByGroupIdFilter, but keeps the domain-valid entities whose business group is
     * in groupIds, plus those with no group, stored as id 0.
     */
    public ArrayList<EntityInfo> getEntitiesByBusinessGroupIdFilter(DatabaseHelper dbHelper,
                                                                    ArrayList<Integer> groupIds, ArrayList<HashMap<String, String>> domainCountryPairs) {

        String query = "select  *  from entityInfo";
        boolean isExpanded = true;
        ArrayList<EntityInfo> entityList = new ArrayList<EntityInfo>();

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(query, null);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    boolean isBgroupExist = false;
                    if (entityList.size() > 0) {
                        for (EntityInfo item : entityList) {
                            if (cursor.getInt(
                                    cursor.getColumnIndex("legalEntityId"))
                                    == item.getLegalEntityId()) {
                                isBgroupExist = true;
                            }
                        }
                    }
                    if ((!isBgroupExist)) {
                        ArrayList<HashMap<String, Integer>> entityDomainPairs = getEntityDomainPairs(dbHelper, cursor.getInt(cursor.getColumnIndex("legalEntityId")));
                        boolean isCdidValid = false;

                        if (entityDomainPairs.size() > 0) {
                            for (HashMap<String, Integer> cdId : entityDomainPairs) {
                                int domainId = cdId.get("d_id");
                                int countryId = cdId.get("c_id");

                                for (HashMap<String, String> cd : domainCountryPairs) {
                                    int c_id = Integer.parseInt(cd.get("c_id"));
                                    int d_id = Integer.parseInt(cd.get("d_id"));

                                    if (c_id == countryId && d_id == domainId) {
                                        isCdidValid = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (isCdidValid) {
                            boolean isGroupExist = false;

                            for (int i = 0; i < groupIds.size(); i++) {
                                // The Integer from the list is compared with an int, so Java
                                // unboxes it and compares values, not references.
                                if ((groupIds.get(i) == (cursor.getInt(cursor.getColumnIndex("businessGroupId"))))) {
                                    isGroupExist = true;
                                    break;
                                }

                            }

                            if (isGroupExist) {
                                EntityInfo entity = new EntityInfo(cursor.getInt(
                                        cursor.getColumnIndex("id")),
                                        cursor.getInt(cursor.getColumnIndex("countryId")),
                                        cursor.getString(cursor.getColumnIndex("countryName")),
                                        cursor.getInt(cursor.getColumnIndex("legalEntityId")),
                                        cursor.getString(cursor
                                                .getColumnIndex("legalEntityName")),
                                        cursor.getString(cursor
                                                .getColumnIndex("businessGroupName")),
                                        cursor.getInt(cursor
                                                .getColumnIndex("businessGroupId")),
                                        isExpanded);
                                entityList.add(entity);
                            } else if ((cursor.getInt(cursor
                                    .getColumnIndex("businessGroupId"))) == 0) {

                                EntityInfo entity = new EntityInfo(cursor.getInt(
                                        cursor.getColumnIndex("id")),
                                        cursor.getInt(cursor.getColumnIndex("countryId")),
                                        cursor.getString(cursor.getColumnIndex("countryName")),
                                        cursor.getInt(cursor.getColumnIndex("legalEntityId")),
                                        cursor.getString(cursor
                                                .getColumnIndex("legalEntityName")),
                                        cursor.getString(cursor
                                                .getColumnIndex("businessGroupName")),
                                        cursor.getInt(cursor
                                                .getColumnIndex("businessGroupId")),
                                        isExpanded);
                                entityList.add(entity);
                            }

                        }


                    }

                }
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entityList;

    }

    /**
     * Returns the entityInfo rows of one legal entity that have no business group, meaning
     * businessGroupId 0, one per legal entity name ignoring case.
     */
    public List<EntityInfo> getEntitiesWithoutBusinessGroup(DatabaseHelper dbHelper,
                                                            int legalId, int isDefault) {

        boolean isExpanded = false;

        if (isDefault == 0) {
            isExpanded = true;
        }

        String selectQuery = "select * from entityInfo where legalEntityId="
                + legalId;
        ArrayList<EntityInfo> entities = new ArrayList<EntityInfo>();

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    boolean isEntityExist = false;
                    if (entities.size() > 0) {
                        for (EntityInfo item : entities) {
                            if (cursor.getString(
                                    cursor.getColumnIndex("legalEntityName"))
                                    .equalsIgnoreCase(item.getLegalEntityName())) {
                                isEntityExist = true;
                            }
                        }
                    }
                    // Both conditions must hold. A first row that has a group does not add the
                    // name, so a later row under the same name with group 0 can still be added.
                    if ((!isEntityExist)
                            && (cursor.getInt(cursor
                            .getColumnIndex("businessGroupId")) == 0)) {
                        EntityInfo entity = new EntityInfo(cursor.getInt(cursor
                                .getColumnIndex("id")),
                                cursor.getInt(cursor.getColumnIndex("countryId")),
                                cursor.getString(cursor.getColumnIndex("countryName")),
                                cursor.getInt(cursor.getColumnIndex("legalEntityId")),
                                cursor.getString(cursor
                                        .getColumnIndex("legalEntityName")),
                                cursor.getString(cursor
                                        .getColumnIndex("businessGroupName")),
                                cursor.getInt(cursor
                                        .getColumnIndex("businessGroupId")),
                                isExpanded);
                        entities.add(entity);
                    }

                }
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entities;
    }

    /**
     * Returns the distinct (div_id, cat_id) pairs of one category as integer maps, the shape the
     * unit filters expect for categoryDivisionPairs.
     */
    public ArrayList<HashMap<String, Integer>> getCategoryPairsByCategoryId(DatabaseHelper dbHelper,
                                                                            int categoryId) {
        ArrayList<HashMap<String, Integer>> cIds = new ArrayList<HashMap<String, Integer>>();
        String selectQuery = "SELECT * FROM categoryInfo WHERE categoryId ="
                + categoryId;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    boolean isItemAlreadyExist = false;
                    if (cIds.size() > 0) {
                        for (HashMap<String, Integer> cd : cIds) {
                            // cd.get yields an Integer and getInt an int, so == compares values. A
                            // map without the key would throw on unboxing.
                            if ((cd.get("div_id") == cursor.getInt(cursor
                                    .getColumnIndex("divId")))
                                    && (cd.get("cat_id") == cursor.getInt(cursor
                                    .getColumnIndex("categoryId")))) {
                                isItemAlreadyExist = true;
                            }
                        }

                    }

                    if (!isItemAlreadyExist) {
                        HashMap<String, Integer> item = new HashMap<String, Integer>();
                        item.put("div_id",
                                cursor.getInt(cursor.getColumnIndex("divId")));
                        item.put("cat_id", cursor.getInt(cursor
                                .getColumnIndex("categoryId")));
                        cIds.add(item);
                    }
                }
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cIds;
    }

    /**
     * Same as getCategoryPairsByCategoryId but selects by division: every category of divId, one
     * map per distinct pair.
     */
    public ArrayList<HashMap<String, Integer>> getCategoryPairsByDivisionId(DatabaseHelper dbHelper,
                                                                            int divId) {
        ArrayList<HashMap<String, Integer>> cIds = new ArrayList<HashMap<String, Integer>>();
        String selectQuery = "SELECT * FROM categoryInfo WHERE divId =" + divId;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    boolean isItemAlreadyExist = false;
                    if (cIds.size() > 0) {
                        for (HashMap<String, Integer> cd : cIds) {
                            if ((cd.get("div_id") == cursor.getInt(cursor
                                    .getColumnIndex("divId")))
                                    && (cd.get("cat_id") == cursor.getInt(cursor
                                    .getColumnIndex("categoryId")))) {
                                isItemAlreadyExist = true;
                            }
                        }

                    }

                    if (!isItemAlreadyExist) {
                        HashMap<String, Integer> item = new HashMap<String, Integer>();
                        item.put("div_id",
                                cursor.getInt(cursor.getColumnIndex("divId")));
                        item.put("cat_id", cursor.getInt(cursor
                                .getColumnIndex("categoryId")));
                        cIds.add(item);
                    }
                }
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cIds;
    }

    /**
     * Same pair building for every category row of one legal entity, so a category listed under
     * two divisions gives two maps.
     */
    public ArrayList<HashMap<String, Integer>> getCategoryPairsByEntityId(DatabaseHelper dbHelper,
                                                                          int entityId) {
        ArrayList<HashMap<String, Integer>> cIds = new ArrayList<HashMap<String, Integer>>();
        String selectQuery = "SELECT * FROM categoryInfo WHERE entityId ="
                + entityId;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    boolean isItemAlreadyExist = false;
                    if (cIds.size() > 0) {
                        for (HashMap<String, Integer> cd : cIds) {
                            if ((cd.get("div_id") == cursor.getInt(cursor
                                    .getColumnIndex("divId")))
                                    && (cd.get("cat_id") == cursor.getInt(cursor
                                    .getColumnIndex("categoryId")))) {
                                isItemAlreadyExist = true;
                            }
                        }

                    }

                    if (!isItemAlreadyExist) {
                        HashMap<String, Integer> item = new HashMap<String, Integer>();
                        item.put("div_id",
                                cursor.getInt(cursor.getColumnIndex("divId")));
                        item.put("cat_id", cursor.getInt(cursor
                                .getColumnIndex("categoryId")));
                        cIds.add(item);
                    }
                }
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cIds;
    }

    /**
     * Returns a legal entity's entityInfo rows, one per legal entity name ignoring case, each
     * expanded when isDefault is 0. Business group is not considered.
     */
    public List<EntityInfo> getEntitiesByLegalEntityFiltered(DatabaseHelper dbHelper,
                                                             int legalId, int isDefault) {

        boolean isExpanded = isDefault == 0;

        String selectQuery = "select * from entityInfo where legalEntityId = "
                + legalId;
        ArrayList<EntityInfo> entityItemlist = new ArrayList<EntityInfo>();

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    boolean isEntityExist = false;
                    if (entityItemlist.size() > 0) {
                        for (EntityInfo item : entityItemlist) {
                            if (cursor.getString(
                                    cursor.getColumnIndex("legalEntityName"))
                                    .equalsIgnoreCase(item.getLegalEntityName())) {
                                isEntityExist = true;
                            }
                        }
                    }
                    if (!isEntityExist) {
                        EntityInfo entity = new EntityInfo(cursor.getInt(cursor
                                .getColumnIndex("id")),
                                cursor.getInt(cursor.getColumnIndex("countryId")),
                                cursor.getString(cursor.getColumnIndex("countryName")),
                                cursor.getInt(cursor.getColumnIndex("legalEntityId")),
                                cursor.getString(cursor
                                        .getColumnIndex("legalEntityName")),
                                cursor.getString(cursor
                                        .getColumnIndex("businessGroupName")),
                                cursor.getInt(cursor
                                        .getColumnIndex("businessGroupId")),
                                isExpanded);
                        entityItemlist.add(entity);
                    }

                }
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entityItemlist;
    }

    /**
     * Builds the same list as getEntitiesByLegalEntityFiltered from the same query and rules.
     */
    public List<EntityInfo> getEntitiesByLegalEntity(DatabaseHelper dbHelper,
                                                     int legalId, int isDefault) {

        boolean isExpanded = isDefault == 0;

        String selectQuery = "select * from entityInfo where legalEntityId = "
                + legalId;
        ArrayList<EntityInfo> entityItemlist = new ArrayList<EntityInfo>();

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    boolean isEntityExist = false;
                    if (entityItemlist.size() > 0) {
                        for (EntityInfo item : entityItemlist) {
                            if (cursor.getString(
                                    cursor.getColumnIndex("legalEntityName"))
                                    .equalsIgnoreCase(item.getLegalEntityName())) {
                                isEntityExist = true;
                            }
                        }
                    }
                    if (!isEntityExist) {
                        EntityInfo entity = new EntityInfo(cursor.getInt(cursor
                                .getColumnIndex("id")),
                                cursor.getInt(cursor.getColumnIndex("countryId")),
                                cursor.getString(cursor.getColumnIndex("countryName")),
                                cursor.getInt(cursor.getColumnIndex("legalEntityId")),
                                cursor.getString(cursor
                                        .getColumnIndex("legalEntityName")),
                                cursor.getString(cursor
                                        .getColumnIndex("businessGroupName")),
                                cursor.getInt(cursor
                                        .getColumnIndex("businessGroupId")),
                                isExpanded);
                        entityItemlist.add(entity);
                    }

                }
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entityItemlist;
    }

    /**
     * Returns a legal entity's rows, one per name ignoring case, kept when the business group is
     * in bGroups or is 0.
     */
    public List<EntityInfo> getEntitiesbyBGroupIds(DatabaseHelper dbHelper,
                                                   int legalId, int isDefault, ArrayList<Integer> bGroups) {
        ArrayList<EntityInfo> entityItemlist = new ArrayList<EntityInfo>();

        try {
            // Items are expanded when isDefault is 0.
            boolean isExpanded = false;

            if (isDefault == 0) {
                isExpanded = true;
            }

            String selectQuery = "select * from entityInfo where legalEntityId="
                    + legalId;
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    boolean isEntityExist = false;
                    if (entityItemlist.size() > 0) {
                        for (EntityInfo item : entityItemlist) {
                            if (cursor.getString(
                                    cursor.getColumnIndex("legalEntityName"))
                                    .equalsIgnoreCase(item.getLegalEntityName())) {
                                isEntityExist = true;
                            }
                        }
                    }
                    if (!isEntityExist) {
                        boolean isGroupExist = false;

                        for (int i = 0; i < bGroups.size(); i++) {
                            // bGroups holds Integers, so comparing with the int from the cursor
                            // unboxes and compares values.
                            if (bGroups.get(i) == (cursor.getInt(
                                    cursor.getColumnIndex("businessGroupId")))) {
                                isGroupExist = true;
                                break;
                            }

                        }

                        // Example: bGroups [4]; a row with group 4 is kept, group 0 is kept, group
                        // 7 is dropped. Dropping does not record the name, so a later row under
                        // that name is checked again.
                        if (isGroupExist || cursor.getInt(
                                cursor.getColumnIndex("businessGroupId")) == 0) {
                            EntityInfo entity = new EntityInfo(
                                    cursor.getInt(cursor
                                            .getColumnIndex("id")),
                                    cursor.getInt(cursor
                                            .getColumnIndex("countryId")),
                                    cursor.getString(cursor
                                            .getColumnIndex("countryName")),
                                    cursor.getInt(cursor
                                            .getColumnIndex("legalEntityId")),
                                    cursor.getString(cursor
                                            .getColumnIndex("legalEntityName")),
                                    cursor.getString(cursor
                                            .getColumnIndex("businessGroupName")),
                                    cursor.getInt(cursor
                                            .getColumnIndex("businessGroupId")),
                                    isExpanded);
                            entityItemlist.add(entity);
                        }
                    }

                }
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entityItemlist;

    }

    /**
     * Lists the distinct userId/empName pairs in users for one legal entity, for use as filter
     * items.
     */
    public List<ComplianceFiterItem> getUsersByLegalId(DatabaseHelper dbHelper,
                                                       int legalId) {
        List<ComplianceFiterItem> resultList = new ArrayList<ComplianceFiterItem>();
        String selectQuery = "select distinct userId , empName from users where legalId = "
                + legalId;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    resultList.add(new ComplianceFiterItem(cursor.getInt(cursor
                            .getColumnIndex("userId")), cursor.getString(cursor
                            .getColumnIndex("empName"))));
                }
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultList;
    }

    /**
     * Turns every complianceApp row of one unit into a ComplianceFiterItem whose id is the row's
     * coompHistoryId. Text columns pass through unchanged, including any nulls.
     */
    public ArrayList<ComplianceFiterItem> getCompliancesByUnit(DatabaseHelper dbHelper, int unitId) {
        String selectQuery = "select * from complianceApp where unitId = " + unitId;
        ArrayList<ComplianceFiterItem> resultList = new ArrayList<ComplianceFiterItem>();

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // The constructor takes its values by position, so its argument order must
                    // match ComplianceFiterItem's long constructor exactly. Only
                    // key_approve_status and key_is_not_applicable are read as ints.
                    resultList.add(new ComplianceFiterItem(cursor.getInt(cursor.getColumnIndex("coompHistoryId")),
                            cursor.getString(cursor.getColumnIndex("complianceName")),
                            cursor.getString(cursor.getColumnIndex("assigneeName")),
                            cursor.getString(cursor.getColumnIndex("delayedBy")),
                            cursor.getString(cursor.getColumnIndex("dueDate")),
                            cursor.getString(cursor.getColumnIndex("compFreq")),
                            cursor.getString(cursor.getColumnIndex("description")),
                            cursor.getString(cursor.getColumnIndex("domainName")),
                            cursor.getString(cursor.getColumnIndex("startDate")),
                            cursor.getString(cursor.getColumnIndex("statu")),
                            cursor.getString(cursor.getColumnIndex("validityDate")),
                            cursor.getString(cursor.getColumnIndex("unitName")),
                            cursor.getString(cursor.getColumnIndex("unitAddress")),
                            cursor.getString(cursor.getColumnIndex("key_division_name")),
                            cursor.getString(cursor.getColumnIndex("nextDueDate")), "",
                            cursor.getString(cursor.getColumnIndex("description")),
                            cursor.getString(cursor.getColumnIndex("concurrence_status")), false,
                            cursor.getString(cursor.getColumnIndex("extended_due_date")),
                            cursor.getInt(cursor.getColumnIndex("key_approve_status")),
                            cursor.getString(cursor.getColumnIndex("key_task_status")),
                            cursor.getString(cursor.getColumnIndex("completionDate")),
                            cursor.getString(cursor.getColumnIndex("concurrence_status")),
                            cursor.getInt(cursor.getColumnIndex("key_is_not_applicable"))));
                }
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultList;
    }

    /**
     * Returns one legal entity's units that pass the caller's country/domain check. Units also run
     * the category/division checks, but as traced below every unit that passes the domain check
     * ends up added.
     */
    public ArrayList<DomainItem> getUnitsFilteredByDomainAndCategory(
            DatabaseHelper dbHelper, int legalEntityId, int isDefault,
            ArrayList<HashMap<String, String>> domainCountryPairs,
            ArrayList<HashMap<String, Integer>> categoryDivisionPairs) {

        ArrayList<DomainItem> domainList = new ArrayList<DomainItem>();
        // Items are built with true when isDefault is 0.
        boolean isDefalt = (isDefault == 0 ? true : false);
        String query = "select * from units where legalEntityId = "
                + legalEntityId;
        try {

            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(query, null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    boolean isItemAlreadyExist = false;
                    if (domainList.size() > 0) {
                        for (DomainItem cd : domainList) {
                            // Dedupe is by unitId, so a unit with several rows is judged only on
                            // its first row.
                            if (cursor.getInt(cursor.getColumnIndex("unitId")) == cd
                                    .getId()) {
                                isItemAlreadyExist = true;
                            }
                        }

                    }
                    if (!isItemAlreadyExist) {
                        JSONArray domain = null;
                        boolean isValidDOmain = false;
                        // The unit's domainId column holds a JSON array of ids, such as [3,7]. A
                        // null or malformed value throws, and the catch ends the whole scan with
                        // the units gathered so far.
                        domain = new JSONArray(cursor.getString(cursor
                                .getColumnIndex("domainId")));
                        if (domain.length() > 0) {

                            // Each domain id in the array is paired with the unit's one countryId.
                            // Example: countryId 1 with [3,7] and caller pair ("1","3") makes the
                            // unit valid at code 3.
                            for (int i = 0; i < domain.length(); i++) {
                                int code = domain.getInt(i);
                                int countryIdValue = cursor.getInt(cursor
                                        .getColumnIndex("countryId"));
                                for (HashMap<String, String> cdId : domainCountryPairs) {
                                    int countryId = Integer.parseInt(cdId.get(
                                            "c_id"));
                                    int domainId = Integer.parseInt(cdId.get(
                                            "d_id"));

                                    // break only leaves the pair loop; later codes are still
                                    // checked, but the flag stays true.
                                    if (domainId == code
                                            && countryId == countryIdValue) {
                                        isValidDOmain = true;
                                        break;
                                    }
                                }
                            }

                        }
                        if (isValidDOmain) {
                            boolean isCdidValid = false;
                            // An empty pair list leaves isCdidValid false, so the zero-id branches
                            // below decide.
                            if (categoryDivisionPairs.size() > 0) {
                                for (HashMap<String, Integer> cdId : categoryDivisionPairs) {
                                    // The map values are Integers and the cursor values ints, so
                                    // == compares values after unboxing.
                                    if (cdId.get("cat_id") == cursor
                                            .getInt(cursor.getColumnIndex("categoryId"))
                                            && cdId.get("div_id") == cursor
                                            .getInt(cursor.getColumnIndex("divisionId"))) {
                                        isCdidValid = true;
                                        break;
                                    }
                                }
                            }
                            if (isCdidValid) {
                                DomainItem bDomain = new DomainItem(
                                        cursor.getInt(cursor.getColumnIndex("unitId")),
                                        cursor.getInt(cursor.getColumnIndex("legalEntityId")),
                                        cursor.getString(cursor.getColumnIndex("unitName")),
                                        isDefalt);
                                domainList.add(bDomain);
                            } else if (cursor.getInt(cursor.getColumnIndex("categoryId")) == 0
                                    && cursor.getInt(cursor.getColumnIndex("divisionId")) == 0) {

                                DomainItem bDomain = new DomainItem(
                                        cursor.getInt(cursor.getColumnIndex("unitId")),
                                        cursor.getInt(cursor.getColumnIndex("legalEntityId")),
                                        cursor.getString(cursor.getColumnIndex("unitName")),
                                        isDefalt);
                                domainList.add(bDomain);
                            } else if (cursor.getInt(cursor.getColumnIndex("divisionId")) == 0) {

                                DomainItem bDomain = new DomainItem(
                                        cursor.getInt(cursor.getColumnIndex("unitId")),
                                        cursor.getInt(cursor.getColumnIndex("legalEntityId")),
                                        cursor.getString(cursor.getColumnIndex("unitName")),
                                        isDefalt);
                                domainList.add(bDomain);
                            } else if (cursor.getInt(cursor.getColumnIndex("categoryId")) == 0) {

                                DomainItem bDomain = new DomainItem(
                                        cursor.getInt(cursor.getColumnIndex("unitId")),
                                        cursor.getInt(cursor.getColumnIndex("legalEntityId")),
                                        cursor.getString(cursor.getColumnIndex("unitName")),
                                        isDefalt);
                                domainList.add(bDomain);
                            } else if (cursor.getInt(cursor.getColumnIndex("legalEntityId")) == legalEntityId) {

                                DomainItem bDomain = new DomainItem(
                                        cursor.getInt(cursor.getColumnIndex("unitId")),
                                        cursor.getInt(cursor.getColumnIndex("legalEntityId")),
                                        cursor.getString(cursor.getColumnIndex("unitName")),
                                        isDefalt);
                                domainList.add(bDomain);
                            }

                        }

                    }
                }
            }
            cursor.close();
            db.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return domainList;
    }

    /**
     * Returns one legal entity's domain-valid units whose (category, division) pair is in the
     * caller's list, or whose category or division is 0. Note the parameter order: category pairs
     * come before domain pairs.
     */
    public ArrayList<DomainItem> getUnitsFilteredByCategoryAndDivision(
            DatabaseHelper dbHelper, int legalEntityId, int isDefault,
            ArrayList<HashMap<String, Integer>> categoryDivisionPairs,
            ArrayList<HashMap<String, String>> domainCountryPairs) {

        ArrayList<DomainItem> domainList = new ArrayList<DomainItem>();
        // true when isDefault is 0.
        boolean isDefalt = isDefault == 0 ? true : false;
        String query = "select * from units where legalEntityId = "
                + legalEntityId;
        try {

            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(query, null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    boolean isItemAlreadyExist = false;
                    if (domainList.size() > 0) {
                        for (DomainItem cd : domainList) {
                            if (cursor.getInt(cursor.getColumnIndex("unitId")) == cd
                                    .getId()) {
                                isItemAlreadyExist = true;
                            }
                        }

                    }
                    if (!isItemAlreadyExist) {
                        JSONArray domain = null;
                        boolean isValidDOmain = false;
                        // Parses the unit's JSON domain array. A bad value throws and ends the
                        // scan through the catch.
                        domain = new JSONArray(cursor.getString(cursor
                                .getColumnIndex("domainId")));
                        if (domain.length() > 0) {

                            // Valid when any (array domain id, unit countryId) pair equals a
                            // caller pair after parsing the caller's strings.
                            for (int i = 0; i < domain.length(); i++) {
                                int code = domain.getInt(i);
                                int countryIdValue = cursor.getInt(cursor
                                        .getColumnIndex("countryId"));
                                for (HashMap<String, String> cdId : domainCountryPairs) {
                                    int countryId = Integer.parseInt(cdId.get(
                                            "c_id"));
                                    int domainId = Integer.parseInt(cdId.get(
                                            "d_id"));

                                    if (domainId == code
                                            && countryId == countryIdValue) {
                                        isValidDOmain = true;
                                        break;
                                    }
                                }
                            }

                        }
                        if (isValidDOmain) {
                            boolean isCdidValid = false;
                            if (categoryDivisionPairs.size() > 0) {
                                for (HashMap<String, Integer> cdId : categoryDivisionPairs) {
                                    if (cdId.get("cat_id") == cursor
                                            .getInt(cursor
                                                    .getColumnIndex("categoryId"))
                                            && cdId.get("div_id") == cursor
                                            .getInt(cursor
                                                    .getColumnIndex("divisionId"))) {
                                        isCdidValid = true;
                                        break;
                                    }
                                }
                            }
                            // Four ways in: the pair matches, both ids are 0, the division is 0,
                            // or the category is 0. Example: category 5 and division 2 are kept
                            // only if the pair {cat 5, div 2} is listed.
                            if (isCdidValid) {
                                DomainItem bDomain = new DomainItem(
                                        cursor.getInt(cursor
                                                .getColumnIndex("unitId")),
                                        cursor.getInt(cursor
                                                .getColumnIndex("legalEntityId")),
                                        cursor.getString(cursor
                                                .getColumnIndex("unitName")),
                                        isDefalt);
                                domainList.add(bDomain);
                            } else if (cursor.getInt(cursor
                                    .getColumnIndex("categoryId")) == 0
                                    && cursor.getInt(cursor
                                    .getColumnIndex("divisionId")) == 0) {

                                DomainItem bDomain = new DomainItem(
                                        cursor.getInt(cursor
                                                .getColumnIndex("unitId")),
                                        cursor.getInt(cursor
                                                .getColumnIndex("legalEntityId")),
                                        cursor.getString(cursor
                                                .getColumnIndex("unitName")),
                                        isDefalt);
                                domainList.add(bDomain);
                            } else if (cursor.getInt(cursor
                                    .getColumnIndex("divisionId")) == 0) {

                                DomainItem bDomain = new DomainItem(
                                        cursor.getInt(cursor
                                                .getColumnIndex("unitId")),
                                        cursor.getInt(cursor
                                                .getColumnIndex("legalEntityId")),
                                        cursor.getString(cursor
                                                .getColumnIndex("unitName")),
                                        isDefalt);
                                domainList.add(bDomain);
                            } else if (cursor.getInt(cursor
                                    .getColumnIndex("categoryId")) == 0) {

                                DomainItem bDomain = new DomainItem(
                                        cursor.getInt(cursor
                                                .getColumnIndex("unitId")),
                                        cursor.getInt(cursor
                                                .getColumnIndex("legalEntityId")),
                                        cursor.getString(cursor
                                                .getColumnIndex("unitName")),
                                        isDefalt);
                                domainList.add(bDomain);
                            }

                        }

                    }
                }
            }
            cursor.close();
            db.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return domainList;
    }

    /**
     * Returns one legal entity's domain-valid units, except those whose category/division pair is
     * listed with both ids non-zero.
     */
    public ArrayList<DomainItem> getUnitsFilteredByCategoryOnly(DatabaseHelper dbHelper,
                                                                int legalEntityId, int isDefault,
                                                                ArrayList<HashMap<String, Integer>> categoryDivisionPairs,
                                                                ArrayList<HashMap<String, String>> domainCountryPairs) {

        ArrayList<DomainItem> domainList = new ArrayList<DomainItem>();
        // true when isDefault is 0.
        boolean isDefalt = (isDefault == 0 ? true : false);
        String query = "select * from units where legalEntityId = "
                + legalEntityId;
        try {

            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(query, null);
            // Declared once outside the loop and reset for each new unit, so no result carries
            // over between rows.
            boolean isValidDOmain;
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    boolean isItemAlreadyExist = false;
                    if (domainList.size() > 0) {
                        for (DomainItem cd : domainList) {
                            if (cursor.getInt(cursor.getColumnIndex("unitId")) == cd
                                    .getId()) {
                                isItemAlreadyExist = true;
                            }
                        }

                    }
                    if (!isItemAlreadyExist) {
                        JSONArray domain = null;
                        isValidDOmain = false;
                        // Parses the JSON array of domain ids for the unit. A failure here ends
                        // the whole scan with the units collected so far.
                        domain = new JSONArray(cursor.getString(cursor
                                .getColumnIndex("domainId")));
                        if (domain.length() > 0) {

                            for (int i = 0; i < domain.length(); i++) {
                                int code = domain.getInt(i);
                                int countryIdValue = cursor.getInt(cursor
                                        .getColumnIndex("countryId"));
                                // Matched against the caller's string pairs, which are parsed
                                // again for every code.
                                for (HashMap<String, String> cdId : domainCountryPairs) {
                                    int countryId = Integer.parseInt(cdId.get(
                                            "c_id"));
                                    int domainId = Integer.parseInt(cdId.get(
                                            "d_id"));

                                    if (domainId == code
                                            && countryId == countryIdValue) {
                                        isValidDOmain = true;
                                        break;
                                    }
                                }
                            }

                        }
                        if (isValidDOmain) {
                            boolean isCdidValid = false;
                            if (categoryDivisionPairs.size() > 0) {
                                for (HashMap<String, Integer> cdId : categoryDivisionPairs) {
                                    if (cdId.get("cat_id") == cursor
                                            .getInt(cursor
                                                    .getColumnIndex("categoryId"))
                                            && cdId.get("div_id") == cursor
                                            .getInt(cursor
                                                    .getColumnIndex("divisionId"))) {
                                        isCdidValid = true;
                                        break;
                                    }
                                }
                            }
                            // units without a matching category/division pair are always kept
                            if (!isCdidValid) {
                                DomainItem bDomain = new DomainItem(
                                        cursor.getInt(cursor
                                                .getColumnIndex("unitId")),
                                        cursor.getInt(cursor
                                                .getColumnIndex("legalEntityId")),
                                        cursor.getString(cursor
                                                .getColumnIndex("unitName")),
                                        isDefalt);
                                domainList.add(bDomain);
                            } else if (cursor.getInt(cursor
                                    .getColumnIndex("categoryId")) == 0
                                    && cursor.getInt(cursor
                                    .getColumnIndex("divisionId")) == 0) {

                                DomainItem bDomain = new DomainItem(
                                        cursor.getInt(cursor
                                                .getColumnIndex("unitId")),
                                        cursor.getInt(cursor
                                                .getColumnIndex("legalEntityId")),
                                        cursor.getString(cursor
                                                .getColumnIndex("unitName")),
                                        isDefalt);
                                domainList.add(bDomain);
                            } else if (cursor.getInt(cursor
                                    .getColumnIndex("divisionId")) == 0) {

                                DomainItem bDomain = new DomainItem(
                                        cursor.getInt(cursor
                                                .getColumnIndex("unitId")),
                                        cursor.getInt(cursor
                                                .getColumnIndex("legalEntityId")),
                                        cursor.getString(cursor
                                                .getColumnIndex("unitName")),
                                        isDefalt);
                                domainList.add(bDomain);
                            } else if (cursor.getInt(cursor
                                    .getColumnIndex("categoryId")) == 0) {

                                DomainItem bDomain = new DomainItem(
                                        cursor.getInt(cursor
                                                .getColumnIndex("unitId")),
                                        cursor.getInt(cursor
                                                .getColumnIndex("legalEntityId")),
                                        cursor.getString(cursor
                                                .getColumnIndex("unitName")),
                                        isDefalt);
                                domainList.add(bDomain);
                            }

                        }

                    }
                }
            }
            cursor.close();
            db.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return domainList;
    }

    /**
     * Applies the same unit rules as getUnitsFilteredByCategoryOnly, with domain pairs taken
     * before category pairs: domain-valid units are dropped only when their non-zero
     * category/division pair is in the list.
     */
    public ArrayList<DomainItem> getUnitsFilteredByDomainOnly(DatabaseHelper dbHelper, int legalEntityId,
                                                              int isDefault,
                                                              ArrayList<HashMap<String, String>> domainCountryPairs,
                                                              ArrayList<HashMap<String, Integer>> categoryDivisionPairs) {

        ArrayList<DomainItem> domainList = new ArrayList<DomainItem>();
        // true when isDefault is 0.
        boolean isDefalt = (isDefault == 0 ? true : false);
        String query = "select * from units where legalEntityId = "
                + legalEntityId;
        try {

            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(query, null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    boolean isIUnitExist = false;
                    if (domainList.size() > 0) {
                        for (DomainItem cd : domainList) {
                            if (cursor.getInt(cursor.getColumnIndex("unitId")) == cd
                                    .getId()) {
                                isIUnitExist = true;
                            }
                        }

                    }
                    if (!isIUnitExist) {

                        JSONArray domain = null;
                        boolean isValidDOmain = false;
                        // The unit's domain ids come from a JSON array string. A malformed value
                        // throws and ends the scan.
                        domain = new JSONArray(cursor.getString(cursor
                                .getColumnIndex("domainId")));
                        if (domain.length() > 0) {

                            for (int i = 0; i < domain.length(); i++) {
                                int code = domain.getInt(i);
                                int countryIdValue = cursor.getInt(cursor
                                        .getColumnIndex("countryId"));
                                for (HashMap<String, String> cdId : domainCountryPairs) {
                                    int countryId = Integer.parseInt(cdId.get(
                                            "c_id"));
                                    int domainId = Integer.parseInt(cdId.get(
                                            "d_id"));

                                    if (domainId == code
                                            && countryId == countryIdValue) {
                                        isValidDOmain = true;
                                        break;
                                    }
                                }
                            }

                        }
                        if (isValidDOmain) {
                            boolean isCdidValid = false;
                            if (categoryDivisionPairs.size() > 0) {
                                for (HashMap<String, Integer> cdId : categoryDivisionPairs) {
                                    if (cdId.get("cat_id") == cursor
                                            .getInt(cursor
                                                    .getColumnIndex("categoryId"))
                                            && cdId.get("div_id") == cursor
                                            .getInt(cursor
                                                    .getColumnIndex("divisionId"))) {
                                        isCdidValid = true;
                                        break;
                                    }
                                }
                            }
                            // units without a matching category/division pair are always kept
                            if (!isCdidValid) {
                                DomainItem bDomain = new DomainItem(
                                        cursor.getInt(cursor
                                                .getColumnIndex("unitId")),
                                        cursor.getInt(cursor
                                                .getColumnIndex("legalEntityId")),
                                        cursor.getString(cursor
                                                .getColumnIndex("unitName")),
                                        isDefalt);
                                domainList.add(bDomain);
                            } else if (cursor.getInt(cursor
                                    .getColumnIndex("categoryId")) == 0
                                    && cursor.getInt(cursor
                                    .getColumnIndex("divisionId")) == 0) {

                                DomainItem bDomain = new DomainItem(
                                        cursor.getInt(cursor
                                                .getColumnIndex("unitId")),
                                        cursor.getInt(cursor
                                                .getColumnIndex("legalEntityId")),
                                        cursor.getString(cursor
                                                .getColumnIndex("unitName")),
                                        isDefalt);
                                domainList.add(bDomain);
                            } else if (cursor.getInt(cursor
                                    .getColumnIndex("divisionId")) == 0) {

                                DomainItem bDomain = new DomainItem(
                                        cursor.getInt(cursor
                                                .getColumnIndex("unitId")),
                                        cursor.getInt(cursor
                                                .getColumnIndex("legalEntityId")),
                                        cursor.getString(cursor
                                                .getColumnIndex("unitName")),
                                        isDefalt);
                                domainList.add(bDomain);
                            } else if (cursor.getInt(cursor
                                    .getColumnIndex("categoryId")) == 0) {

                                DomainItem bDomain = new DomainItem(
                                        cursor.getInt(cursor
                                                .getColumnIndex("unitId")),
                                        cursor.getInt(cursor
                                                .getColumnIndex("legalEntityId")),
                                        cursor.getString(cursor
                                                .getColumnIndex("unitName")),
                                        isDefalt);
                                domainList.add(bDomain);
                            }

                        }

                    }
                }
            }
            cursor.close();
            db.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return domainList;
    }

    /**
     * Applies the same rules as getUnitsFilteredByCategoryAndDivision, with domain pairs taken
     * first: domain-valid units are kept when their pair is listed or a category or division id is
     * 0.
     */
    public ArrayList<DomainItem> getUnitsMatchingDomainAndCategory(
            DatabaseHelper dbHelper, int legalEntityId, int isDefault,
            ArrayList<HashMap<String, String>> domainCountryPairs,
            ArrayList<HashMap<String, Integer>> categoryDivisionPairs) {

        ArrayList<DomainItem> domainList = new ArrayList<DomainItem>();
        // true when isDefault is 0.
        boolean isDefalt = isDefault == 0 ? true : false;
        String query = "select * from units where legalEntityId = "
                + legalEntityId;
        try {

            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(query, null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    boolean isItemAlreadyExist = false;
                    if (domainList.size() > 0) {
                        for (DomainItem cd : domainList) {
                            if (cursor.getInt(cursor.getColumnIndex("unitId")) == cd
                                    .getId()) {
                                isItemAlreadyExist = true;
                            }
                        }

                    }
                    if (!isItemAlreadyExist) {
                        JSONArray domain = null;
                        boolean isValidDOmain = false;
                        // The JSON array parse is the same as in the other unit filters. Failure
                        // ends the scan through the catch.
                        domain = new JSONArray(cursor.getString(cursor
                                .getColumnIndex("domainId")));
                        if (domain.length() > 0) {

                            for (int i = 0; i < domain.length(); i++) {
                                int code = domain.getInt(i);
                                int countryIdValue = cursor.getInt(cursor
                                        .getColumnIndex("countryId"));
                                for (HashMap<String, String> cdId : domainCountryPairs) {
                                    int countryId = Integer.parseInt(cdId.get(
                                            "c_id"));
                                    int domainId = Integer.parseInt(cdId.get(
                                            "d_id"));

                                    if (domainId == code
                                            && countryId == countryIdValue) {
                                        isValidDOmain = true;
                                        break;
                                    }
                                }
                            }

                        }
                        if (isValidDOmain) {
                            boolean isCdidValid = false;
                            if (categoryDivisionPairs.size() > 0) {
                                for (HashMap<String, Integer> cdId : categoryDivisionPairs) {
                                    if (cdId.get("cat_id") == cursor
                                            .getInt(cursor
                                                    .getColumnIndex("categoryId"))
                                            && cdId.get("div_id") == cursor
                                            .getInt(cursor
                                                    .getColumnIndex("divisionId"))) {
                                        isCdidValid = true;
                                        break;
                                    }
                                }
                            }
                            // Unlike getUnitsFilteredByDomainAndCategory there is no final branch,
                            // so a unit with non-zero ids whose pair is not listed is left out.
                            if (isCdidValid) {
                                DomainItem bDomain = new DomainItem(
                                        cursor.getInt(cursor
                                                .getColumnIndex("unitId")),
                                        cursor.getInt(cursor
                                                .getColumnIndex("legalEntityId")),
                                        cursor.getString(cursor
                                                .getColumnIndex("unitName")),
                                        isDefalt);
                                domainList.add(bDomain);
                            } else if (cursor.getInt(cursor
                                    .getColumnIndex("categoryId")) == 0
                                    && cursor.getInt(cursor
                                    .getColumnIndex("divisionId")) == 0) {

                                DomainItem bDomain = new DomainItem(
                                        cursor.getInt(cursor
                                                .getColumnIndex("unitId")),
                                        cursor.getInt(cursor
                                                .getColumnIndex("legalEntityId")),
                                        cursor.getString(cursor
                                                .getColumnIndex("unitName")),
                                        isDefalt);
                                domainList.add(bDomain);
                            } else if (cursor.getInt(cursor
                                    .getColumnIndex("divisionId")) == 0) {

                                DomainItem bDomain = new DomainItem(
                                        cursor.getInt(cursor
                                                .getColumnIndex("unitId")),
                                        cursor.getInt(cursor
                                                .getColumnIndex("legalEntityId")),
                                        cursor.getString(cursor
                                                .getColumnIndex("unitName")),
                                        isDefalt);
                                domainList.add(bDomain);
                            } else if (cursor.getInt(cursor
                                    .getColumnIndex("categoryId")) == 0) {

                                DomainItem bDomain = new DomainItem(
                                        cursor.getInt(cursor
                                                .getColumnIndex("unitId")),
                                        cursor.getInt(cursor
                                                .getColumnIndex("legalEntityId")),
                                        cursor.getString(cursor
                                                .getColumnIndex("unitName")),
                                        isDefalt);
                                domainList.add(bDomain);
                            }

                        }

                    }
                }
            }
            cursor.close();
            db.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return domainList;
    }

    /**
     * Returns a legal entity's distinct (c_id, d_id) country/domain pairs from entityDomainInfo as
     * integer maps, the form the entity and business group filters compare against.
     */
    public ArrayList<HashMap<String, Integer>> getEntityDomainPairs(DatabaseHelper dbHelper, int entityId) {
        ArrayList<HashMap<String, Integer>> cIds = new ArrayList<HashMap<String, Integer>>();
        try {
            String selectQuery = "select * from entityDomainInfo where legalEntityId="
                    + entityId;
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {

                    boolean isItemAlreadyExist = false;
                    if (cIds.size() > 0) {
                        for (HashMap<String, Integer> cd : cIds) {
                            // Unboxed comparison of the stored Integers with the cursor ints.
                            // Pairs are deduplicated, so (1,3) listed twice yields one map.
                            if ((cursor.getInt(cursor
                                    .getColumnIndex("countryId")) == cd.get("c_id"))
                                    && (cursor.getInt(cursor
                                    .getColumnIndex("domainId")) == cd.get("d_id"))) {
                                isItemAlreadyExist = true;
                            }
                        }

                    }

                    if (!isItemAlreadyExist) {
                        HashMap<String, Integer> item = new HashMap<String, Integer>();
                        item.put("c_id", cursor.getInt(cursor.getColumnIndex("countryId")));
                        item.put("d_id", cursor.getInt(cursor.getColumnIndex("domainId")));
                        cIds.add(item);
                    }
                }
            }
            // Only the cursor is closed. The filter methods above call this while their own cursor
            // is open and rely on the database staying usable.
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cIds;
    }

    /**
     * Maps one history id's complianceApp rows into Config objects, parsing four text columns as
     * integers.
     */
    public ArrayList<Config> getComplianceAppRecords(DatabaseHelper dbHelper,
                                                     int historyId) {
        String selectQuery = "select * from complianceApp where coompHistoryId = "
                + historyId;
        ArrayList<Config> records = new ArrayList<Config>();

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // repeatBy, delayedBy, statMonth and triggerBeforeDays are stored as text.
                    // Example: "3" becomes 3. A null or non-numeric value throws
                    // NumberFormatException, and the catch returns the records built before that
                    // row.
                    records.add(new Config(
                            Integer.valueOf(cursor.getString(cursor
                                    .getColumnIndex("repeatBy"))).intValue(),
                            cursor.getInt(cursor.getColumnIndex("coompHistoryId")),
                            cursor.getInt(cursor.getColumnIndex("unitId")),
                            Integer.valueOf(cursor.getString(cursor.getColumnIndex("delayedBy"))).intValue(),
                            Integer.valueOf(cursor.getString(cursor.getColumnIndex("statMonth"))).intValue(),
                            Integer.valueOf(cursor.getString(cursor.getColumnIndex("triggerBeforeDays"))).intValue(),
                            cursor.getString(cursor.getColumnIndex("uploadedDocs")),
                            cursor.getString(cursor.getColumnIndex("uploadDate")),
                            cursor.getString(cursor.getColumnIndex("concurredBy")),
                            cursor.getInt(cursor.getColumnIndex("key_recall_id")),
                            cursor.getInt(cursor.getColumnIndex("key_recall_status")),
                            cursor.getInt(cursor.getColumnIndex("key_is_not_applicable"))));
                }
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return records;
    }

    /**
     * Returns the first column of the first row of tempapproval when isData is true, or of
     * tempcontantapproval otherwise, or an empty string when the table has no rows.
     */
    public String getTempApprovalData(DatabaseHelper dbHelper, boolean isData) {
        String data = "";
        String selectQuery = isData ? "select tempdata from tempapproval" : "select tempcontant from tempcontantapproval";

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);
            // Only the first row is read. Further rows, if present, are ignored.
            if (cursor != null && cursor.moveToFirst()) {
                data = cursor.getString(0);
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Same single-value read as getTempApprovalData, from tempcompliance when isData is true or
     * tempcontentcompliance otherwise.
     */
    public String getTempComplianceData(DatabaseHelper dbHelper, boolean isData) {
        String data = "";
        String selectQuery = isData ? "select tempdata from tempcompliance" : "select tempcontant from tempcontentcompliance";

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor != null && cursor.moveToFirst()) {
                data = cursor.getString(0);
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Counts complianceDetails rows through DatabaseUtils.queryNumEntries without loading them.
     */
    public int getComplianceDetailsCount(DatabaseHelper dbHelper) {
        int count;
        try {
            // queryNumEntries returns a long that is narrowed to int. Only NullPointerException is
            // caught, so a query failure such as a missing table reaches the caller.
            count = (int) DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), "complianceDetails");
        } catch (NullPointerException e) {
            e.printStackTrace();
            count = 0;
        }
        return count;
    }

}
