package org.teltatec.tools.db;

import java.sql.SQLException;

/**
 * like java.util.function.BiConsumer, but throws SQLException.
 */
public interface SqlBiConsumer<T, U>{
    /**
     * Same shape as BiConsumer.accept, but allowed to throw SQLException.
     */
    void apply(T t, U u) throws SQLException;
}
