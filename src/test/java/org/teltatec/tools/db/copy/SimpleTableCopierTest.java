/*
 * Copies a table from PostgreSQL to MariaDB with SimpleTableCopier and compares the rows as text.
 * Before each test both tables are recreated. The source holds five rows with NULLs, negative and
 * zero decimals, timestamps and bytea values, one of them empty; the target starts empty with
 * MariaDB equivalents of the column types. Tests cover a full batched copy, a where condition on
 * the source and a custom record copier.
 */
package org.teltatec.tools.db.copy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.teltatec.tools.db.Databases.execute;
import static org.teltatec.tools.db.Databases.rows;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.teltatec.tools.db.Databases;
import org.teltatec.tools.db.TableInput;
import org.teltatec.tools.db.util.DbUtils;

class SimpleTableCopierTest {
    /**
     * Same columns in the same key order on both sides, so the two row lists line up one to one.
     */
    private static final String SELECT = "SELECT k1, k2, i, s, n, t, b FROM lt_copy ORDER BY k1, k2";

    private Connection postgresql;
    private Connection mariadb;

    @BeforeEach
    void createTables() throws SQLException {
        postgresql = Databases.postgresql();
        mariadb = Databases.mariadb();
        execute(postgresql, "DROP TABLE IF EXISTS lt_copy",
            "CREATE TABLE lt_copy (k1 int, k2 varchar(10), i int, s varchar(20), n numeric(8,2), t timestamp, b bytea,"
                + " PRIMARY KEY (k1, k2))",
            "INSERT INTO lt_copy VALUES (1, 'a', 10, 'one', 1.50, '2026-01-02 03:04:05', '\\x0102'),"
                + " (1, 'b', 20, NULL, NULL, NULL, NULL), (2, 'a', 30, 'three', -7.25, '1999-12-31 23:59:59', '\\x'),"
                + " (3, 'c', 40, 'four', 0, '2026-12-18 00:00:00', '\\xff'), (3, 'd', NULL, 'five', 2, NULL, '\\x00')");
        execute(mariadb, "DROP TABLE IF EXISTS lt_copy",
            "CREATE TABLE lt_copy (k1 int, k2 varchar(10), i int, s varchar(20), n decimal(8,2), t datetime, b blob,"
                + " PRIMARY KEY (k1, k2))");
    }

    @AfterEach
    void close() throws SQLException {
        postgresql.close();
        mariadb.close();
    }

    private TableInput source() throws SQLException {
        // Each table is described from its own connection, so source and target carry their own
        // database's column types.
        return new TableInput(DbUtils.buildTable("lt_copy", postgresql), postgresql);
    }

    private TableInput target() throws SQLException {
        return new TableInput(DbUtils.buildTable("lt_copy", mariadb), mariadb);
    }

    @Test
    void copiesEveryRowAcrossDatabasesInBatches() throws SQLException {
        // Five rows with 2 as the third argument leave a partial last batch; all 5 must be
        // reported and match.
        assertEquals(5, new SimpleTableCopier().copy(source(), target(), 2));
        assertEquals(rows(postgresql, SELECT), rows(mariadb, SELECT));
    }

    @Test
    void whereConditionCopiesOnlyItsRows() throws SQLException {
        TableInput source = source();
        // The condition is set on the source table only; k1 >= 2 keeps 3 of the 5 rows.
        source.getTable().withWhereCondition("k1 >= 2");
        assertEquals(3, new SimpleTableCopier().copy(source, target(), 2));
        assertEquals(rows(postgresql, "SELECT k1, k2 FROM lt_copy WHERE k1 >= 2 ORDER BY k1, k2"),
            rows(mariadb, "SELECT k1, k2 FROM lt_copy ORDER BY k1, k2"));
    }

    @Test
    void recordCopierReplacesTheColumnMapping() throws SQLException {
        // The record copier gets the source row and the insert statement and must set every
        // placeholder itself. Here k1 is multiplied by 100 and the five non-key columns are set to
        // null.
        new SimpleTableCopier().copy(source(), target(), 10, (rs, ps) -> {
            ps.setInt(1, rs.getInt(1) * 100);
            ps.setString(2, rs.getString(2));
            for (int i = 3; i <= 7; i++) {
                ps.setObject(i, null);
            }
        });
        // Keys (1,a), (1,b), (2,a), (3,c), (3,d) become k1 values 100, 100, 200, 300, 300, with k2
        // unchanged.
        assertEquals(Arrays.asList(Arrays.asList("100", "a"), Arrays.asList("100", "b"), Arrays.asList("200", "a"),
                Arrays.asList("300", "c"), Arrays.asList("300", "d")),
            rows(mariadb, "SELECT k1, k2 FROM lt_copy ORDER BY k1, k2"));
    }
}
