/*
 * Empties or trims local SQLite tables through one shared instance that holds no other state. Each
 * method asks the passed DatabaseHelper for a writable database, runs one or more deletes, then
 * prints and swallows any exception, so callers get no failure signal. A null where clause makes
 * SQLiteDatabase.delete remove every row but keep the table. The deletes run without a surrounding
 * transaction, so a failure partway keeps the rows already removed and skips the later tables.
 */
package app.data;

import android.database.sqlite.SQLiteDatabase;

public class DatabaseCleaner {
    /**
     * Built eagerly at class load; the private constructor leaves getInstance as the only way to
     * reach it.
     */
    private static final DatabaseCleaner instance = new DatabaseCleaner();

    private DatabaseCleaner() {
    }

    public static DatabaseCleaner getInstance() {
        return instance;
    }

    /**
     * Clears the same four tables that clearDomainTables clears after its first two, so domain and
     * entity rows survive.
     */
    public void clearCategoryTables(DatabaseHelper dh) {
        // try-with-resources closes this handle when the block exits, whether the deletes finish
        // or one throws; the later methods that use the same form behave alike.
        try (SQLiteDatabase db = dh.getWritableDatabase()) {
            db.delete("categoryInfo", null, null);
            db.delete("buisinessGroups", null, null);
            db.delete("unitsaw", null, null);
            db.delete("divisions", null, null);
        } catch (Exception e) {  
            e.printStackTrace();  
        }
    }

    /**
     * Removes every complianceApp row; deleteComplianceAppHistory removes only the rows for one
     * history id.
     */
    public void clearComplianceAppTable(DatabaseHelper dh) {
        try (SQLiteDatabase db = dh.getWritableDatabase()) {
            db.delete("complianceApp", null, null);
        } catch (Exception e) {  
            e.printStackTrace();  
        }
    }

    public void clearComplianceDetailsTable(DatabaseHelper dh) {
        try (SQLiteDatabase db = dh.getWritableDatabase()) {
            db.delete("complianceDetails", null, null);
        } catch (Exception e) {  
            e.printStackTrace();  
        }
    }

    /**
     * entityDomainInfo is also cleared by clearDomainTables, so calling both just finds it empty
     * the second time.
     */
    public void clearCountryTables(DatabaseHelper dh) {
        try (SQLiteDatabase db = dh.getWritableDatabase()) {
            db.delete("country", null, null);
            db.delete("entityInfo", null, null);
            db.delete("entityDomainInfo", null, null);
        } catch (Exception e) {  
            e.printStackTrace();  
        }
    }

    /**
     * An already empty table is not an error: delete simply reports zero rows.
     */
    public void clearCountsTable(DatabaseHelper dh) {
        try (SQLiteDatabase db = dh.getWritableDatabase()) {
            db.delete("countsTable", null, null);
        } catch (Exception e) {  
            e.printStackTrace();  
        }
    }

    /**
     * Superset of clearCategoryTables, also clearing entityDomainInfo and domains first; if an
     * early delete throws, every table after it keeps its rows.
     */
    public void clearDomainTables(DatabaseHelper dh) {
        try (SQLiteDatabase db = dh.getWritableDatabase()) {
            db.delete("entityDomainInfo", null, null);
            db.delete("domains", null, null);
            db.delete("categoryInfo", null, null);
            db.delete("buisinessGroups", null, null);
            db.delete("unitsaw", null, null);
            db.delete("divisions", null, null);
        } catch (Exception e) {  
            e.printStackTrace();  
        }
    }

    /**
     * Covers every table the other methods touch plus users, units, assigneeUnits and the temp
     * tables; a failure on one table leaves earlier tables empty and later ones untouched.
     */
    public void clearAllTables(DatabaseHelper dh) {
        try (SQLiteDatabase db = dh.getWritableDatabase()) {
            db.delete("country", null, null);
            db.delete("entityInfo", null, null);
            db.delete("entityDomainInfo", null, null);
            db.delete("domains", null, null);
            db.delete("complianceStatusChart", null, null);
            db.delete("countsTable", null, null);
            db.delete("escalationChart", null, null);
            db.delete("escalationChartYears", null, null);
            db.delete("nonComplianceStatusChart", null, null);
            db.delete("trendYears", null, null);
            db.delete("trendChart", null, null);
            db.delete("complianceAppChart", null, null);
            db.delete("complianceDetails", null, null);
            db.delete("complianceApp", null, null);
            db.delete("users", null, null);
            db.delete("categoryInfo", null, null);
            db.delete("buisinessGroups", null, null);
            db.delete("units", null, null);
            db.delete("unitsaw", null, null);
            db.delete("divisions", null, null);
            db.delete("filteredAssignee", null, null);
            db.delete("filteredDomains", null, null);
            db.delete("criticalityStatusChart", null, null);
            db.delete("assigneeUnits", null, null);
            db.delete("tempapproval", null, null);
            db.delete("tempcompliance", null, null);
            db.delete("tempcontantapproval", null, null);
            db.delete("tempcontentcompliance", null, null);
        } catch (Exception e) {  
            e.printStackTrace();  
        } // This closes the database automatically
    }

    /**
     * The int is joined into the where clause, e.g. complianceId 42 gives coompHistoryId = 42,
     * deleting only matching rows; when none match, nothing is removed and no error is raised.
     */
    public void deleteComplianceAppHistory(DatabaseHelper dh, int complianceId) {
        try (SQLiteDatabase db = dh.getWritableDatabase()) {
            db.delete("complianceApp", "coompHistoryId = " + complianceId, null);
        } catch (Exception e) {  
            e.printStackTrace();  
        }
    }

    /**
     * Clears filteredDomains before filteredAssignee; a throw on the first leaves the second
     * intact.
     */
    public void clearFilteredTables(DatabaseHelper dh) {
        try (SQLiteDatabase db = dh.getWritableDatabase()) {
            db.delete("filteredDomains", null, null);
            db.delete("filteredAssignee", null, null);
        } catch (Exception e) {  
            e.printStackTrace();  
        }
    }

    /**
     * Same pattern as deleteComplianceAppHistory but on complianceDetails keyed by historyId, e.g.
     * 7 gives historyId = 7.
     */
    public void deleteComplianceDetailsHistory(DatabaseHelper dh, int complianceId) {
        try (SQLiteDatabase db = dh.getWritableDatabase()) {
            db.delete("complianceDetails", "historyId = " + complianceId, null);
        } catch (Exception e) {  
            e.printStackTrace();  
        }
    }

    /**
     * The chart-clearing methods below each empty a single table that clearAllTables also empties.
     */
    public void clearCriticalityStatusChart(DatabaseHelper dh) {
        try (SQLiteDatabase db = dh.getWritableDatabase()) {
            db.delete("criticalityStatusChart", null, null);
        } catch (Exception e) {  
            e.printStackTrace();  
        }
    }

    public void clearNonComplianceStatusChart(DatabaseHelper dh) {
        try (SQLiteDatabase db = dh.getWritableDatabase()) {
            db.delete("nonComplianceStatusChart", null, null);
        } catch (Exception e) {  
            e.printStackTrace();  
        }
    }

    public void clearComplianceAppChart(DatabaseHelper dh) {
        try (SQLiteDatabase db = dh.getWritableDatabase()) {
            db.delete("complianceAppChart", null, null);
        } catch (Exception e) {  
            e.printStackTrace();  
        }
    }

    /**
     * Same delete as clearComplianceAppChart, but the handle is opened outside the try and not
     * closed here, and an exception from getWritableDatabase reaches the caller instead of being
     * printed.
     */
    public void clearComplianceAppChartSimple(DatabaseHelper dh) {
        SQLiteDatabase db = dh.getWritableDatabase();
        try {
            db.delete("complianceAppChart", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearComplianceStatusChart(DatabaseHelper dh) {
        try (SQLiteDatabase db = dh.getWritableDatabase()) {
            db.delete("complianceStatusChart", null, null);
        } catch (Exception e) {  
            e.printStackTrace();  
        }
    }

    public void clearEscalationChart(DatabaseHelper dh) {
        try (SQLiteDatabase db = dh.getWritableDatabase()) {
            db.delete("escalationChart", null, null);
        } catch (Exception e) {  
            e.printStackTrace();  
        }
    }

    public void clearEscalationChartYears(DatabaseHelper dh) {
        try (SQLiteDatabase db = dh.getWritableDatabase()) {
            db.delete("escalationChartYears", null, null);
        } catch (Exception e) {  
            e.printStackTrace();  
        }
    }

    /**
     * The four temp-table methods each clear one table that clearAllTables also clears, under the
     * same names.
     */
    public void clearTempApproval(DatabaseHelper dh) {
        try (SQLiteDatabase db = dh.getWritableDatabase()) {
            db.delete("tempapproval", null, null);
        } catch (Exception e) {  
            e.printStackTrace();  
        }
    }

    public void clearTempCompliance(DatabaseHelper dh) {
        try (SQLiteDatabase db = dh.getWritableDatabase()) {
            db.delete("tempcompliance", null, null);
        } catch (Exception e) {  
            e.printStackTrace();  
        }
    }

    public void clearTempContentApproval(DatabaseHelper dh) {
        try (SQLiteDatabase db = dh.getWritableDatabase()) {
            db.delete("tempcontantapproval", null, null);
        } catch (Exception e) {  
            e.printStackTrace();  
        }
    }

    public void clearTempContentCompliance(DatabaseHelper dh) {
        try (SQLiteDatabase db = dh.getWritableDatabase()) {
            db.delete("tempcontentcompliance", null, null);
        } catch (Exception e) {  
            e.printStackTrace();  
        }
    }

    /**
     * Handles the database like clearComplianceAppChartSimple; trendChart is cleared before
     * trendYears, so a throw on the first leaves trendYears rows in place.
     */
    public void clearTrendData(DatabaseHelper dh) {
        SQLiteDatabase db = dh.getWritableDatabase();
        try {
            db.delete("trendChart", null, null);
            db.delete("trendYears", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
