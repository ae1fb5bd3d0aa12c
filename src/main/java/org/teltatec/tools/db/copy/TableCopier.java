/*
 * Copies one table's rows into another in batches and returns the row count. The three-argument
 * form passes a null per-record copier.
 */
package org.teltatec.tools.db.copy;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.teltatec.tools.db.SqlBiConsumer;
import org.teltatec.tools.db.TableInput;

public interface TableCopier {
    default int copy(TableInput source, TableInput target, int batchSize) throws SQLException {
        return copy(source, target, batchSize, null);
    }

    int copy(TableInput source, TableInput target, int batchSize, SqlBiConsumer<ResultSet, PreparedStatement> recordCopier) throws SQLException;
}
