/*
 * Compares whole databases with SimpleDatabaseComparator and records each listener callback as a
 * text event. The tests check both which outcome each table gets and the order of the callbacks.
 * On MariaDB, two databases share an identical table, a table with differing rows, one table of
 * their own each, and a table whose columns differ. On PostgreSQL, two schemas are filtered by a
 * table name pattern. The last TableResult passed to onTableDifferent is kept for closer checks.
 */
package org.teltatec.tools.db.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.teltatec.tools.db.Databases.execute;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.teltatec.tools.db.Database;
import org.teltatec.tools.db.DatabaseInput;
import org.teltatec.tools.db.Databases;
import org.teltatec.tools.db.Id;

class SimpleDatabaseComparatorTest {
    private final List<String> events = new ArrayList<>();
    /**
     * Set by onTableDifferent. The MariaDB test has one differing table, so this holds its result.
     */
    private TableResult different;

    private final DatabaseListener listener = new DatabaseListener() {
        public void onOnlyInDbA(String tableNameA) {
            events.add("onlyInDbA " + tableNameA);
        }

        public void onOnlyInDbB(String tableNameB) {
            events.add("onlyInDbB " + tableNameB);
        }

        public void onIdentical(String tableName) {
            events.add("identical " + tableName);
        }

        public void onTableDifferent(String tableName, TableResult result) {
            events.add("different " + tableName);
            different = result;
        }

        public void onTableException(String tableName, Exception ex) {
            events.add("exception " + tableName);
        }
    };

    /**
     * Builds single-column ids to match the one-column keys of the test tables. Id's generated
     * equals compares the value arrays element by element, so the boxed ints here equal keys read
     * from int columns.
     */
    private static List<Id> ids(Object... values) {
        List<Id> ids = new ArrayList<>();
        for (Object value : values) {
            ids.add(new Id(new Object[]{value}));
        }
        return ids;
    }

    @Test
    void comparesTheTablesOfTwoMariadbDatabases() throws SQLException {
        // Two connections to the same server; setCatalog below points each one at its own
        // database.
        try (Connection a = Databases.mariadb(); Connection b = Databases.mariadb()) {
            for (String db : new String[]{"lt_db_a", "lt_db_b"}) {
                // Both databases are built through connection a, and USE switches its default
                // database on each round. charAt(6) of "lt_db_a" is 'a', which names the table
                // only_a.
                execute(a, "DROP DATABASE IF EXISTS " + db, "CREATE DATABASE " + db, "USE " + db,
                    "CREATE TABLE same (id int PRIMARY KEY, v int)", "INSERT INTO same VALUES (1, 1)",
                    "CREATE TABLE diff (id int PRIMARY KEY, v int)",
                    "CREATE TABLE only_" + db.charAt(6) + " (id int PRIMARY KEY)");
            }
            // bad has different columns in each database and is expected to end in
            // onTableException. In diff, id 1 is only in a, id 5 only in b, id 3 differs (3
            // against 30), and ids 2 and 4 match.
            execute(a, "CREATE TABLE lt_db_a.bad (id int PRIMARY KEY)", "CREATE TABLE lt_db_b.bad (id int PRIMARY KEY, v int)",
                "INSERT INTO lt_db_a.diff VALUES (1, 1), (2, 2), (3, 3), (4, 4)",
                "INSERT INTO lt_db_b.diff VALUES (2, 2), (3, 30), (4, 4), (5, 5)");
            a.setCatalog("lt_db_a");
            b.setCatalog("lt_db_b");

            new SimpleDatabaseComparator().compare(new DatabaseInput(new Database("lt_db_a", null, "%"), a),
                new DatabaseInput(new Database("lt_db_b", null, "%"), b), listener);

            // The expected order is tables only in A, then tables only in B, then the shared
            // tables by name: bad, diff, same.
            assertEquals(Arrays.asList("onlyInDbA only_a", "onlyInDbB only_b", "exception bad", "different diff",
                "identical same"), events);
            assertEquals(ids(1), different.getIdsOnlyInA());
            assertEquals(ids(5), different.getIdsOnlyInB());
            assertEquals(ids(3), different.getIdsDifferent());
            // Ids 2 and 4 match, so the identical count is 2.
            assertEquals(2, different.getIdenticalRecordCount());
        }
    }

    @Test
    void selectsTheMatchingTablesOfAPostgresqlSchema() throws SQLException {
        try (Connection a = Databases.postgresql(); Connection b = Databases.postgresql()) {
            // CASCADE also drops tables left over from an earlier run.
            execute(a, "DROP SCHEMA IF EXISTS lt_schema_a CASCADE", "DROP SCHEMA IF EXISTS lt_schema_b CASCADE",
                "CREATE SCHEMA lt_schema_a", "CREATE SCHEMA lt_schema_b",
                "CREATE TABLE lt_schema_a.sa_one (id int PRIMARY KEY)", "CREATE TABLE lt_schema_b.sa_one (id int PRIMARY KEY)",
                "CREATE TABLE lt_schema_a.sa_two (id int PRIMARY KEY)", "CREATE TABLE lt_schema_b.sa_three (id int PRIMARY KEY)",
                "CREATE TABLE lt_schema_a.other (id int PRIMARY KEY)");
            a.setSchema("lt_schema_a");
            b.setSchema("lt_schema_b");

            // The catalog is null and the pattern "sa%" matches sa_one, sa_two and sa_three; other
            // appears in no event.
            new SimpleDatabaseComparator().compare(new DatabaseInput(new Database(null, "lt_schema_a", "sa%"), a),
                new DatabaseInput(new Database(null, "lt_schema_b", "sa%"), b), listener);

            // sa_one exists in both schemas, holds no rows in either, and is expected to be
            // reported identical.
            assertEquals(Arrays.asList("onlyInDbA sa_two", "onlyInDbB sa_three", "identical sa_one"), events);
        }
    }
}
