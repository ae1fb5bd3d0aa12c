/*
 * Maps a java.sql.Types code to the Java class used to read and hold that column's values. DbUtils
 * calls it when building table metadata from a connection and when filling in column types that
 * are still unset.
 */
package org.teltatec.tools.db.util;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Date;

/**
 * SQL type utilities.
 */
public final class SqlTypeUtils {
    /**
     * Sql type to class.
     *
     * @param sqlType the sql type
     * @return the class
     */
    public static Class<?> sqlTypeToClass(int sqlType) {
        // Codes not listed, such as VARCHAR, CLOB or REAL, fall to the default and are read as
        // String.
        switch (sqlType) {
            case Types.INTEGER:
            case Types.TINYINT:
            case Types.SMALLINT:
                return Integer.class;
            case Types.BIGINT:
                return Long.class;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return BigDecimal.class;
            case Types.FLOAT:
            case Types.DOUBLE:
                return Double.class;
            case Types.BOOLEAN:
                return Boolean.class;
            // All three map to java.util.Date, so the chosen class does not distinguish date, time
            // and timestamp columns.
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIME:
                return Date.class;
            case Types.VARBINARY:
            case Types.BINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return byte[].class;
            default:
                return String.class; // Default to String for unknown types
        }
    }

    /**
     * The constructor throws, so even a reflective call cannot create an instance; only the static
     * method is meant for use.
     */
    private SqlTypeUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
