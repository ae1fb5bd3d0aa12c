/*
 * Contract for comparing two databases and reporting the findings to a Listener; database errors
 * surface as SQLException.
 */
package org.teltatec.tools.db.diff.database;

import java.sql.SQLException;

import org.teltatec.tools.db.DatabaseInput;

/**
 * 对比两个数据库。
 */
public interface DatabaseComparator {
    void compare(DatabaseInput dbA, DatabaseInput dbB, Listener listener) throws SQLException;

}
