/*
 * Contract for reading one value out of a ResultSet without naming a column.
 */
package org.teltatec.tools.db;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface ValueExtractor {
    Object extract(ResultSet rs) throws SQLException;
}
