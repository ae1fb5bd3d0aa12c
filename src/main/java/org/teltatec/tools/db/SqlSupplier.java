package org.teltatec.tools.db;

import java.sql.SQLException;

/**
 * like java.util.function.Supplier, but throws SQLException.
 */
@FunctionalInterface
public interface SqlSupplier<T>{
    /**
     * Same shape as Supplier.get, but allowed to throw SQLException.
     */
    T get() throws SQLException;
}
