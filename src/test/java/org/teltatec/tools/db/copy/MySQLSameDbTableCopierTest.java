/*
 * Tests MySQLSameDbTableCopier on two tables in one MariaDB database with a two-column key. The
 * first copy must move all 7 rows unchanged. After one source row changes, a second copy must fail
 * on the keys already present, and with setUsingOnDuplicateKeyUpdate(true) it must overwrite them
 * so both tables match again.
 */
package org.teltatec.tools.db.copy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.teltatec.tools.db.Databases.execute;
import static org.teltatec.tools.db.Databases.rows;

import java.sql.Connection;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.teltatec.tools.db.Databases;
import org.teltatec.tools.db.Table;
import org.teltatec.tools.db.util.DbUtils;

class MySQLSameDbTableCopierTest {

    @Test
    void copiesInKeyRangesAndUpdatesDuplicatesWhenAsked() throws SQLException {
        try (Connection connection = Databases.mariadb()) {
            execute(connection, "DROP TABLE IF EXISTS lt_same_src", "DROP TABLE IF EXISTS lt_same_dst",
                "CREATE TABLE lt_same_src (a int, b int, v varchar(10), PRIMARY KEY (a, b))",
                "CREATE TABLE lt_same_dst (a int, b int, v varchar(10), PRIMARY KEY (a, b))",
                "INSERT INTO lt_same_src VALUES (1, 1, 'p'), (1, 2, 'q'), (1, 3, 'r'), (2, 1, 's'), (2, 2, 't'),"
                    + " (3, 1, 'u'), (3, 2, 'v')");
            Table source = DbUtils.buildTable("lt_same_src", connection);
            Table target = DbUtils.buildTable("lt_same_dst", connection);
            MySQLSameDbTableCopier copier = new MySQLSameDbTableCopier();

            // copy returns the number of rows copied, here all 7.
            assertEquals(7, copier.copy(connection, source, target, 3));
            String select = "SELECT a, b, v FROM %s ORDER BY a, b";
            assertEquals(rows(connection, String.format(select, "lt_same_src")),
                rows(connection, String.format(select, "lt_same_dst")));

            execute(connection, "UPDATE lt_same_src SET v = 'changed' WHERE a = 2 AND b = 2");
            // The target already holds every key, so a plain copy hits duplicate primary keys and
            // throws.
            assertThrows(SQLException.class, () -> copier.copy(connection, source, target, 3));
            copier.setUsingOnDuplicateKeyUpdate(true);
            copier.copy(connection, source, target, 3);
            assertEquals(rows(connection, String.format(select, "lt_same_src")),
                rows(connection, String.format(select, "lt_same_dst")));
        }
    }
}
