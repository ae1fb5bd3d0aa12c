/*
 * Compares two databases and reports each table's outcome to a listener.
 */
package org.teltatec.tools.db.diff;

import java.sql.SQLException;

import org.teltatec.tools.db.DatabaseInput;

public interface DatabaseComparator {
    void compare(DatabaseInput dbA, DatabaseInput dbB, DatabaseListener listener) throws SQLException;
}
