/*
 * Receives, per table name, whether a table exists in only one database, matches, differs with a
 * detailed Result, or failed to compare.
 */
package org.teltatec.tools.db.diff.database;

import org.teltatec.tools.db.diff.table.Result;

public interface Listener {
    void onOnlyInDbA(String tableName);

    void onOnlyInDbB(String tableName);

    void onIdentical(String tableName);

    void onTableDifferent(String tableName, Result result);

    void onTableException(String tableName, Exception ex);
}
