/*
 * Creates the app's SQLite schema from one list of table definitions held in TABLES. A new
 * database runs each definition as CREATE TABLE IF NOT EXISTS. A version change drops each table
 * by the name at the start of its definition and creates them all again. One shared instance is
 * built on the application context and reached through getInstance.
 */
package app.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local SQLite store. Every row is a copy of server data or scratch data, so an upgrade
 * simply drops and recreates the tables. Reads go through ComplianceRepository, writes through
 * DatabaseWriter and clearing through DatabaseCleaner; the fields below hand those three shared
 * objects to callers under the names they use. Table and column names are spelled as the writer
 * and repository spell them.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "obsanex.db";
    /**
     * onCreate runs only for a new database, so a change to a definition reaches existing installs
     * only when this number is raised. Raising it triggers onUpgrade, which deletes all stored
     * rows.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Held for the whole process and built on the application context, so it never keeps an
     * activity alive.
     */
    private static DatabaseHelper instance;

    public final ComplianceRepository repository = ComplianceRepository.getInstance(), complianceRepository = repository,
            complianceQueries = repository, queries = repository, reader = repository, dao = repository,
            complianceDao = repository, complianceTable = repository, domainsTable = repository,
            legalEntityTable = repository, table = repository, yearDao = repository;
    public final DatabaseWriter writer = DatabaseWriter.getInstance(), inserts = writer, chartSink = writer,
            chartWriter = writer, trendWriter = writer, complianceAppWriter = writer, complianceDetailTable = writer;
    public final DatabaseCleaner cleaner = DatabaseCleaner.getInstance(), cleanup = cleaner, chartStore = cleaner,
            chartCleaner = cleaner, databaseCleaner = cleaner, trendStore = cleaner, chartDao = cleaner,
            masterFilters = cleaner, historyDao = cleaner, complianceHistoryTable = cleaner;

    /**
     * Shared by units and unitsaw, so a change here changes both tables.
     */
    private static final String UNIT_COLUMNS = "(id INTEGER PRIMARY KEY, unitName TEXT, unitCode TEXT, address TEXT,"
            + " isClosed INTEGER, divisionId INTEGER, buisinessGroupId INTEGER, legalEntityId INTEGER,"
            + " countryId INTEGER, unitId INTEGER, domainId TEXT, categoryId INTEGER)";

    /**
     * Each entry is the table name, one space, then the column list; onUpgrade depends on that
     * first space to find the name. Quoted names such as "action" and "desc" are quoted because
     * they are SQL keywords.
     */
    private static final String[] TABLES = {
            "complianceApp (id INTEGER PRIMARY KEY AUTOINCREMENT, unitName TEXT, uploadDate TEXT, unitId INTEGER,"
                    + " assigneeId INTEGER, completionDate TEXT, domainId INTEGER, unitAddress TEXT, domainName TEXT,"
                    + " statMonth TEXT, statDay TEXT, triggerBeforeDays TEXT, repeatBy TEXT, startDate TEXT, dueDate TEXT,"
                    + " description TEXT, complianceName TEXT, validityDate TEXT, nextDueDate TEXT, delayedBy TEXT,"
                    + " uploadedDocs TEXT, fileName TEXT, remarks TEXT, assigneeName TEXT, concurredBy TEXT, compFreq TEXT,"
                    + " \"action\" TEXT, coompHistoryId INTEGER, concurrence_status TEXT, validity_days INTEGER,"
                    + " time_zone TEXT, time_zone_date TEXT, comp_history_count INTEGER, system_remarks TEXT,"
                    + " doc_ref_number TEXT, on_occurrence_remarks TEXT, statu TEXT, interim_count INTEGER,"
                    + " is_active INTEGER, extended_due_date TEXT, comp_remarks_history_count INTEGER,"
                    + " key_division_name TEXT, key_recall_id INTEGER, key_recall_status INTEGER,"
                    + " key_approve_status INTEGER, key_task_status TEXT, key_recall_remarks TEXT,"
                    + " key_is_ctcy_task INTEGER, key_is_not_applicable INTEGER, key_event_name TEXT, key_event_date TEXT)",
            // nextDueDate is read with equals(), so a missing value is stored as "" rather than NULL.
            "complianceDetails (id INTEGER PRIMARY KEY, dueDate TEXT, compFreq TEXT, ageing TEXT, formatFileName TEXT,"
                    + " compName TEXT, compStatus TEXT, valDate TEXT, domainName TEXT, nextDueDate TEXT NOT NULL DEFAULT '',"
                    + " unitName TEXT, address TEXT, remarks TEXT, historyId INTEGER, \"desc\" TEXT, startDate TEXT,"
                    + " complianceId INTEGER, assignedOn TEXT, validityDays INTEGER, unitId INTEGER, domainId INTEGER,"
                    + " durationType INTEGER, files TEXT, tz_date TEXT, timeZone TEXT, comp_history_count INTEGER,"
                    + " document_size INTEGER, system_remarks TEXT, occurrence_remarks TEXT, division_name TEXT,"
                    + " category_name TEXT, act_rule_name TEXT, penal TEXT, interim_count INTEGER,"
                    + " doc_reference_number TEXT, is_active INTEGER, extended_due_date TEXT, key_recall_status INTEGER,"
                    + " key_recall_remarks TEXT, key_obsanex_law_url TEXT, key_approver_status INTEGER,"
                    + " key_is_ctcy_task INTEGER, key_remarks_count INTEGER, key_is_not_applicable INTEGER,"
                    + " key_event_name TEXT, key_event_date TEXT, completion_date TEXT NOT NULL DEFAULT '',"
                    + " recall_type INTEGER, due_recall_days INTEGER, start_check_mode INTEGER, recall_flag INTEGER)",
            "categoryInfo (id INTEGER PRIMARY KEY, categoryName TEXT, categoryId INTEGER, domains INTEGER,"
                    + " entityId INTEGER, divId INTEGER, countryId INTEGER)",
            "entityDomainInfo (countryId INTEGER, domainId INTEGER, legalEntityId INTEGER,"
                    + " UNIQUE (countryId, domainId, legalEntityId))",
            "users (id INTEGER PRIMARY KEY, empCode TEXT, empName TEXT, isActive INTEGER, legalId INTEGER, userId INTEGER)",
            "assigneeUnits (id INTEGER PRIMARY KEY, unitId INTEGER, unitName TEXT, postalCode TEXT, address TEXT)",
            // Names read with equalsIgnoreCase() are stored as "" rather than NULL.
            "buisinessGroups (id INTEGER PRIMARY KEY, buisenessGroupId INTEGER,"
                    + " buisenessGroupName TEXT NOT NULL DEFAULT '', domainId INTEGER, countryId INTEGER)",
            "divisions (id INTEGER PRIMARY KEY, divName TEXT, legalEntityId INTEGER, domainId INTEGER,"
                    + " buisenessGroupId INTEGER, countryId INTEGER)",
            "entityInfo (id INTEGER PRIMARY KEY, countryId INTEGER, countryName TEXT, legalEntityId INTEGER,"
                    + " legalEntityName TEXT, businessGroupId INTEGER, businessGroupName TEXT NOT NULL DEFAULT '',"
                    + " unitCount INTEGER)",
            "complianceStatusChart (id INTEGER, countryId INTEGER, compliedCount INTEGER, nonCompliedCount INTEGER,"
                    + " inProgressCount INTEGER, delayedComplianceCount INTEGER, domainId INTEGER, chartYear INTEGER,"
                    + " filterTypeId INTEGER, PRIMARY KEY (id, filterTypeId))",
            "domains (id INTEGER PRIMARY KEY, domainId INTEGER, countryId INTEGER, domainName TEXT NOT NULL DEFAULT '',"
                    + " isActive INTEGER, month_from INTEGER, month_to INTEGER)",
            "country (id INTEGER PRIMARY KEY, isActive INTEGER, countryId INTEGER, countryName TEXT)",
            "units " + UNIT_COLUMNS,
            "unitsaw " + UNIT_COLUMNS,
            "escalationChartYears (key_chart_year TEXT PRIMARY KEY, years TEXT)",
            "countsTable (id INTEGER PRIMARY KEY, compliedCount INTEGER, nonCompliedCount INTEGER,"
                    + " delayedComplianceCount INTEGER, inProgressCount INTEGER)",
            "trendYears (id INTEGER PRIMARY KEY, year TEXT)",
            "filteredAssignee (id INTEGER PRIMARY KEY, unitId INTEGER, unitName TEXT, assignedName TEXT)",
            "filteredDomains (id INTEGER PRIMARY KEY, unitId INTEGER, assignedName TEXT NOT NULL DEFAULT '',"
                    + " userId INTEGER, inProgressCount INTEGER, assignedCount INTEGER, notCompliedCount INTEGER,"
                    + " domainName TEXT, domainId INTEGER, rejectedCount INTEGER, totalCompliance INTEGER,"
                    + " reassignedCount INTEGER, totalCount INTEGER, inProgressOverDue INTEGER)",
            "trendChart (id INTEGER PRIMARY KEY AUTOINCREMENT, compliedCount INTEGER, totalCompliances INTEGER,"
                    + " key_domain_year TEXT, filterId INTEGER, notCompliedCount INTEGER, delayedCount INTEGER)",
            "escalationChart (id INTEGER PRIMARY KEY, nonCompliedCount INTEGER, delayedComplianceCount INTEGER,"
                    + " chartYear TEXT, compliedCount INTEGER)",
            "criticalityStatusChart (id INTEGER PRIMARY KEY, countA INTEGER, countB INTEGER, countC INTEGER,"
                    + " chartYear INTEGER)",
            "nonComplianceStatusChart (id INTEGER PRIMARY KEY, belowThirty INTEGER, belowSixty INTEGER,"
                    + " belowNinety INTEGER, aboveNinety INTEGER)",
            "complianceAppChart (id INTEGER PRIMARY KEY, delayedComplianceCount INTEGER, notCompliedCount INTEGER,"
                    + " notOptedCount INTEGER, unAssignedCount INTEGER, notApplicableCount INTEGER, isNotApplicable INTEGER)",
            "tempapproval (tempdata TEXT)",
            "tempcompliance (tempdata TEXT)",
            "tempcontantapproval (tempcontant TEXT)",
            "tempcontentcompliance (tempcontant TEXT)"
    };

    /**
     * Opens or creates obsanex.db at the version above; the tables themselves are made in
     * onCreate.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is taken from whatever context is passed, so the first
            // caller's activity isn't kept.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : TABLES) {
            // IF NOT EXISTS makes the loop harmless on tables that already exist, but it also
            // leaves an existing table's columns unchanged.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : TABLES) {
            // The name is the text before the first space, so "units (id ..." drops units and
            // "tempapproval (tempdata TEXT)" drops tempapproval.
            db.execSQL("DROP TABLE IF EXISTS " + table.substring(0, table.indexOf(' ')));
        }
        // Recreates every table empty; the data is fetched from the server again.
        onCreate(db);
    }
}
