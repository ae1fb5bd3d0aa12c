/*
 * Compares two databases table by table. Table names are listed from each side using its catalog,
 * schema and name filters, then split case-insensitively into names only in A, names only in B,
 * and names in both. One-sided names are reported first. Each shared table is then compared by the
 * TableComparator into a fresh TableResult and reported as identical, different or failed. Both
 * connections are reused for every table.
 */
package org.teltatec.tools.db.diff;

import java.sql.SQLException;
import java.util.List;

import org.teltatec.tools.db.Database;
import org.teltatec.tools.db.DatabaseInput;
import org.teltatec.tools.db.TableNameInput;
import org.teltatec.tools.db.util.DbUtils;
import org.teltatec.tools.db.util.ListUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleDatabaseComparator implements DatabaseComparator {
    private static final Logger log = LoggerFactory.getLogger(SimpleDatabaseComparator.class);
    private final TableComparator tableComparator;

    /**
     * By default, tables are compared with a SimpleTableComparator.
     */
    public SimpleDatabaseComparator() {
        this.tableComparator = new SimpleTableComparator();
    }

    public SimpleDatabaseComparator(TableComparator tableComparator) {
        this.tableComparator = tableComparator;
    }

    @Override
    public void compare(DatabaseInput dbA, DatabaseInput dbB, DatabaseListener listener) throws SQLException {
        final Database databaseA = dbA.getDatabase();
        final Database databaseB = dbB.getDatabase();

        List<String> tableNamesA = DbUtils.getTableNames(databaseA.getCatalog(), databaseA.getSchemaPattern(), databaseA.getTableNamePattern(),
                dbA.getConnection());

        List<String> tableNamesB = DbUtils.getTableNames(databaseB.getCatalog(), databaseB.getSchemaPattern(), databaseB.getTableNamePattern(),
                dbB.getConnection());

        // Names that differ only in case, such as USERS and users, count as the same table and are
        // not reported as one-sided.
        List<String> tableNamesOnlyInDbA = ListUtils.removeAllIgnoreCase(tableNamesA, tableNamesB);
        List<String> tableNamesOnlyInDbB = ListUtils.removeAllIgnoreCase(tableNamesB, tableNamesA);

        List<String> tableNames = ListUtils.intersectionIgnoreCase(tableNamesA, tableNamesB);

        tableNamesOnlyInDbA.forEach(listener::onOnlyInDbA);
        tableNamesOnlyInDbB.forEach(listener::onOnlyInDbB);

        for (String tableName : tableNames) {

            // Sides are labelled by suffix, e.g. users@A and users@B.
            final TableResult result = TableResult.arrayListResult(tableName + "@A", tableName + "@B");
            final TableResultListener resultListener = new TableResultListener(result);
            // A failure on one table is reported and the loop moves on, so later tables are still
            // compared. Errors while listing table names still propagate from compare.
            try {
                tableComparator.compare(
                        new TableNameInput(tableName, dbA.getConnection()),
                        new TableNameInput(tableName, dbB.getConnection()),
                        resultListener);
            } catch (Exception ex) {
                listener.onTableException(tableName, ex);
                continue;
            }
            // A table counts as identical only when it has no differing ids and no ids present on
            // only one side.
            if (result.getIdsDifferent().isEmpty() && result.getIdsOnlyInA().isEmpty() && result.getIdsOnlyInB().isEmpty()) {
                listener.onIdentical(tableName);
                continue;
            }
            listener.onTableDifferent(tableName, result);
        }
    }
}
