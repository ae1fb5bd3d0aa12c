/*
 * Checks that SimpleTableComparator walks two MariaDB tables with the composite key (k, n) and
 * reports every key to a listener once, in key order. Each key is reported as present in only one
 * table, identical, or different. Each test rebuilds both tables on two separate connections, runs
 * the comparison, and checks the event strings the listener collected.
 */
package org.teltatec.tools.db.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.teltatec.tools.db.Databases.execute;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.teltatec.tools.db.Databases;
import org.teltatec.tools.db.Id;
import org.teltatec.tools.db.SqlEqualizer;
import org.teltatec.tools.db.TableNameInput;

class SimpleTableComparatorTest {
    private Connection connectionA;
    private Connection connectionB;
    /**
     * Listener callbacks append here in call order, so assertions check both the verdicts and
     * their sequence. JUnit creates a new test instance per method, so each test starts with an
     * empty list.
     */
    private final List<String> events = new ArrayList<>();
    private final TableListener listener = new TableListener() {
        public void onOnlyInA(Id id) {
            events.add("onlyInA " + Arrays.toString(id.getValues()));
        }

        public void onOnlyInB(Id id) {
            events.add("onlyInB " + Arrays.toString(id.getValues()));
        }

        public void onIdentical(Id id) {
            events.add("identical " + Arrays.toString(id.getValues()));
        }

        public void onDifferent(Id id) {
            events.add("different " + Arrays.toString(id.getValues()));
        }
    };

    @BeforeEach
    void createTables() throws SQLException {
        connectionA = Databases.mariadb();
        connectionB = Databases.mariadb();
        // The rows cover every outcome: ('a',1) and ('d',1) exist only in A, and ('a',2) and
        // ('e',1) only in B. ('b',2) differs in v. ('c',1) has NULL v on both sides yet is
        // expected to be identical.
        execute(connectionA, "DROP TABLE IF EXISTS lt_cmp_a", "DROP TABLE IF EXISTS lt_cmp_b",
            "CREATE TABLE lt_cmp_a (k varchar(5), n int, v varchar(10), PRIMARY KEY (k, n))",
            "CREATE TABLE lt_cmp_b (k varchar(5), n int, v varchar(10), PRIMARY KEY (k, n))",
            "INSERT INTO lt_cmp_a VALUES ('a', 1, 'x'), ('a', 10, 'x'), ('b', 2, 'x'), ('c', 1, NULL), ('d', 1, 'x')",
            "INSERT INTO lt_cmp_b VALUES ('a', 2, 'x'), ('a', 10, 'x'), ('b', 2, 'y'), ('c', 1, NULL), ('e', 1, 'x')");
    }

    @AfterEach
    void close() throws SQLException {
        connectionA.close();
        connectionB.close();
    }

    private void compare(SqlEqualizer<ResultSet> equalizer) throws SQLException {
        new SimpleTableComparator().compare(new TableNameInput("lt_cmp_a", connectionA),
            new TableNameInput("lt_cmp_b", connectionB), equalizer, listener);
    }

    @Test
    void reportsEachKeyInKeyOrder() throws SQLException {
        // A null equalizer leaves the default column comparison in place. The expected order puts
        // ('a',2) before ('a',10), so n is ordered as a number, not as text.
        compare(null);
        assertEquals(Arrays.asList("onlyInA [a, 1]", "onlyInB [a, 2]", "identical [a, 10]", "different [b, 2]",
            "identical [c, 1]", "onlyInA [d, 1]", "onlyInB [e, 1]"), events);
    }

    @Test
    void equalizerReplacesTheColumnCheck() throws SQLException {
        // An equalizer that always returns true makes ('b',2) identical despite 'x' versus 'y'.
        // Index 3 is that key's position in the order above.
        compare((a, b) -> true);
        assertEquals("identical [b, 2]", events.get(3));
    }
}
