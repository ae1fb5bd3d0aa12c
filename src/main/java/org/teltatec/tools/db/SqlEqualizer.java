/*
 * Compares two values for equality where the comparison may throw SQLException.
 */
package org.teltatec.tools.db;

import java.sql.SQLException;

@FunctionalInterface
public interface SqlEqualizer<T>{
    boolean equals(T a, T b) throws SQLException;
}
