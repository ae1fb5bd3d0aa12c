/*
 * Receives per-table outcomes of a database comparison: one side only, identical, different, or
 * failed.
 */
package org.teltatec.tools.db.diff;

public interface DatabaseListener {
    void onOnlyInDbA(String tableNameA);

    void onOnlyInDbB(String tableNameB);

    void onIdentical(String tableName);

    void onTableDifferent(String tableName, TableResult result);

    void onTableException(String tableName, Exception ex);
}
