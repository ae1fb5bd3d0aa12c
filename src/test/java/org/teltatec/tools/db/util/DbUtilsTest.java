/*
 * Tests two DbUtils helpers. One builds the SQL that compares a two-column key against given
 * values. The other reads a table's columns and primary key from a database other than the
 * connection's default one.
 */
package org.teltatec.tools.db.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.teltatec.tools.db.Databases.execute;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.teltatec.tools.db.Column;
import org.teltatec.tools.db.Databases;
import org.teltatec.tools.db.SqlAndParams;
import org.teltatec.tools.db.Table;

class DbUtilsTest {

    @Test
    void buildsKeyRangeConditionsOnTwoColumns() {
        String[] columns = {"a", "b"};
        Object[] values = {1, "x"};

        SqlAndParams greater = DbUtils.buildGreaterThanCondition(columns, values);
        // This spells out a lexicographic (a, b) > (1, 'x') test: either a larger first column, or
        // an equal first column and a larger second. The params follow placeholder order, so 1
        // appears twice.
        assertEquals("((a > ?) OR (a = ? AND b > ?))", greater.getSql());
        assertEquals(Arrays.asList(1, 1, "x"), greater.getParams());

        SqlAndParams lessOrEqual = DbUtils.buildLessThanOrEqualsCondition(columns, values);
        // Only the last column uses <=, so a row equal on both columns matches, while the first
        // column still needs a strict <.
        assertEquals("((a < ?) OR (a = ? AND b <= ?))", lessOrEqual.getSql());
        assertEquals(Arrays.asList(1, 1, "x"), lessOrEqual.getParams());
    }

    @Test
    void buildsATableOfAnotherDatabaseWithItsKey() throws SQLException {
        try (Connection connection = Databases.mariadb()) {
            // The table lives in lt_other_db rather than the default database, and v is declared
            // before the key column id.
            execute(connection, "DROP TABLE IF EXISTS lt_other_db_table", "CREATE DATABASE IF NOT EXISTS lt_other_db",
                "DROP TABLE IF EXISTS lt_other_db.lt_other_db_table",
                "CREATE TABLE lt_other_db.lt_other_db_table (v varchar(5), id int, PRIMARY KEY (id))");

            Table table = DbUtils.buildTable("lt_other_db", null, "lt_other_db_table", connection);

            // The expected column order, id then v, differs from the declaration order.
            assertArrayEquals(new String[]{"id", "v"},
                Arrays.stream(table.getColumns()).map(Column::getName).toArray());
            assertEquals("id", table.getPrimaryKeyColumns()[0].getName());
        }
    }
}
