/*
 * Contract for reading one value for a named column out of a ResultSet.
 */
package org.teltatec.tools.db;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface ColumnValueExtractor {
    Object extract(ResultSet rs, String column) throws SQLException;
}
