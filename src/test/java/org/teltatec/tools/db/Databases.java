package org.teltatec.tools.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: connections to the test databases, taken from system properties or environment
 * variables (test.mariadb.url or TEST_MARIADB_URL, and so on), which default to the local servers.
 */
public final class Databases {

    private static String setting(String name, String defaultValue) {
        String env = System.getenv(name.toUpperCase().replace('.', '_'));
        return System.getProperty(name, env != null ? env : defaultValue);
    }

    public static Connection mariadb() throws SQLException {
        return DriverManager.getConnection(
            setting("test.mariadb.url", "jdbc:mariadb://localhost:3306/test"),
            setting("test.mariadb.user", "root"),
            setting("test.mariadb.password", ""));
    }

    public static Connection postgresql() throws SQLException {
        return DriverManager.getConnection(
            setting("test.postgresql.url", "jdbc:postgresql://localhost:5432/test"),
            setting("test.postgresql.user", "postgres"),
            setting("test.postgresql.password", ""));
    }

    public static void execute(Connection connection, String... statements) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    /**
     * The rows of a query, each value as text (byte arrays as their contents), so rows read from
     * different databases compare.
     */
    public static List<List<String>> rows(Connection connection, String sql) throws SQLException {
        List<List<String>> rows = new ArrayList<>();
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    Object value = rs.getObject(i);
                    row.add(value instanceof byte[] ? Arrays.toString((byte[]) value) : String.valueOf(value));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private Databases() {
    }
}
