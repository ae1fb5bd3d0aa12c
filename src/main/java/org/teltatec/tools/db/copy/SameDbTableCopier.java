/*
 * Copies rows between two tables over one connection in batches, returning the count.
 */
package org.teltatec.tools.db.copy;

import java.sql.Connection;
import java.sql.SQLException;

import org.teltatec.tools.db.Table;

public interface SameDbTableCopier {
    int copy(Connection connection, Table sourceTable, Table targetTable, int batchSize) throws SQLException;
}
