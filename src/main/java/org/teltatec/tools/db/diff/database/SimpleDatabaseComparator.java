/*
 * Compares two databases table by table and reports each outcome to a database Listener. Table
 * names are read from each connection using its catalog, schema and name pattern, then split with
 * ListUtils into names only in A, only in B and in both. Tables present in both are compared one
 * at a time by the TableComparator, which fills a fresh Result through a ResultListener.
 */
package org.teltatec.tools.db.diff.database;

import java.sql.SQLException;
import java.util.List;

import org.teltatec.tools.db.Database;
import org.teltatec.tools.db.DatabaseInput;
import org.teltatec.tools.db.TableNameInput;
import org.teltatec.tools.db.diff.table.Result;
import org.teltatec.tools.db.diff.table.ResultListener;
import org.teltatec.tools.db.diff.table.SimpleTableComparator;
import org.teltatec.tools.db.diff.table.TableComparator;
import org.teltatec.tools.db.util.DbUtils;
import org.teltatec.tools.db.util.ListUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleDatabaseComparator implements DatabaseComparator {
    private static final Logger log = LoggerFactory.getLogger(SimpleDatabaseComparator.class);
    /**
     * Defaults to SimpleTableComparator when the no-argument constructor is used.
     */
    private final TableComparator tableComparator;

    public SimpleDatabaseComparator() {
        this.tableComparator = new SimpleTableComparator();
    }

    public SimpleDatabaseComparator(TableComparator tableComparator) {
        this.tableComparator = tableComparator;
    }


    @Override
    public void compare(DatabaseInput dbA, DatabaseInput dbB, Listener listener) throws SQLException {
        Database databaseA = dbA.getDatabase();
        Database databaseB = dbB.getDatabase();
        // A SQLException while listing names propagates before any listener call is made.
        List<String> tableNamesA = DbUtils.getTableNames(databaseA.getCatalog(), databaseA.getSchemaPattern(), databaseA.getTableNamePattern(), dbA.getConnection());
        List<String> tableNamesB = DbUtils.getTableNames(databaseB.getCatalog(), databaseB.getSchemaPattern(), databaseB.getTableNamePattern(), dbB.getConnection());

        final List<String> tableNamesOnlyInDbA = ListUtils.removeAllIgnoreCase(tableNamesA, tableNamesB);
        final List<String> tableNamesOnlyInDbB = ListUtils.removeAllIgnoreCase(tableNamesB, tableNamesA);
        final List<String> tableNames = ListUtils.intersectionIgnoreCase(tableNamesA, tableNamesB);

        // Callbacks come in a fixed order: every only-in-A name, then every only-in-B name, then
        // one call per shared table. For example, A=[users, orders] and B=[orders, logs] give
        // onOnlyInDbA(users), onOnlyInDbB(logs), then a result for orders.
        tableNamesOnlyInDbA.forEach(listener::onOnlyInDbA);
        tableNamesOnlyInDbB.forEach(listener::onOnlyInDbB);

        for (final String tableName : tableNames) {
            // The "@A"/"@B" suffixes label the two sides inside the Result.
            Result result = Result.arrayListResult(tableName + "@A", tableName + "@B");
            ResultListener rl = new ResultListener(result);
            try {
                tableComparator.compare(new TableNameInput(tableName, dbA.getConnection()), new TableNameInput(tableName, dbB.getConnection()), rl);
            } catch (Exception ex) {
                // A failure on one table is reported and skipped so the remaining tables are still
                // compared.
                listener.onTableException(tableName, ex);
                continue;
            }

            // A table counts as identical only when all three id lists are empty;
            // identicalRecordCount is not consulted.
            if (result.getIdsDifferent().isEmpty() && result.getIdsOnlyInA().isEmpty() && result.getIdsOnlyInB().isEmpty()) {
                listener.onIdentical(tableName);
            } else {
                listener.onTableDifferent(tableName, result);
            }

        }
    }


}
