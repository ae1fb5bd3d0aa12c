package org.teltatec.tools.db.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.teltatec.tools.db.Column;
import org.teltatec.tools.db.Id;
import org.teltatec.tools.db.SqlAndParams;
import org.teltatec.tools.db.SqlSupplier;
import org.teltatec.tools.db.Table;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.support.JdbcUtils;

/**
 * The type Db utils.
 */
public final class DbUtils {
    private static final Logger log = LoggerFactory.getLogger(DbUtils.class);

    /**
     * Gets next id.
     *
     * @param table     the table
     * @param resultSet the result set
     * @return next id
     * @throws SQLException the sql exception
     */
    public static Id getNextId(Table table, ResultSet resultSet) throws SQLException {
        // The key columns are taken in the table's primary-key order, so the result set must
        // select them first and in that same order.
        return getNextId(table.getPrimaryKeyColumns(), resultSet);
    }

    /**
     * Gets next id.
     *
     * @param primaryKeys the primary keys
     * @param resultSet   the result set
     * @return next id
     * @throws SQLException the sql exception
     */
    public static Id getNextId(Column[] primaryKeys, ResultSet resultSet) throws SQLException {
        // Advances the cursor one row. Returns null once the rows run out, so callers can loop
        // until null.
        if (resultSet.next()) {
            return getId(primaryKeys, resultSet);
        }
        return null;
    }

    /**
     * Gets id.
     *
     * @param primaryKeys the primary keys
     * @param resultSet   the result set
     * @return id
     * @throws SQLException the sql exception
     */
    public static Id getId(Column[] primaryKeys, ResultSet resultSet) throws SQLException {
        // Reads column i+1 for key i: the key values must be the leading columns of the row. With
        // an empty key array this returns an Id with no values.
        Object[] values = new Object[primaryKeys.length];
        for (int i = 0; i < primaryKeys.length; i++) {
            // The declared Java type of each key column chooses the getter, so a null type here
            // leaves the conversion to JdbcUtils.
            values[i] = JdbcUtils.getResultSetValue(resultSet, i + 1, primaryKeys[i].getType());
        }
        return new Id(values);
    }

    /**
     * Initialize column types.
     *
     * @param rs      the rs
     * @param columns the columns
     * @throws SQLException the sql exception
     */
    public static void initializeColumnTypes(ResultSet rs, Column[] columns) throws SQLException {
        //已经设置了类型，不必再处理
        boolean allMatch = Arrays.stream(columns).allMatch(c -> Objects.nonNull(c.getType()));
        // Returns early when every column already has a type, so the result set metadata is only
        // read when at least one type is missing.
        if (allMatch) {
            log.debug("对应字段都已经设置了类型，不必再处理");
            return;
        }

        ResultSetMetaData resultSetMetaData = rs.getMetaData();
        for (int i = 0; i < columns.length; i++) {
            Column column = columns[i];
            // Columns that already have a type keep it. Only the missing ones are filled, taken
            // from result set column i+1, so the columns array must match the select list position
            // for position.
            if (Objects.isNull(column.getType())) {
                int columnType = resultSetMetaData.getColumnType(i + 1);
                // Both the raw java.sql.Types code and the mapped Java class are stored, so later
                // readers can use either one.
                column.setSqlType(columnType);

                Class<?> type = SqlTypeUtils.sqlTypeToClass(columnType);
                column.setType(type);
                if (log.isDebugEnabled()) {
                    log.debug("表[{}]列[{}]解析值类型：{}/{}", column.getTable().getName(), column.getName(), columnType, type);
                }
            }
        }

    }

    /**
     * Or else t.
     *
     * @param <T>          the type parameter
     * @param obj    the obj
     * @param supplier the supplier
     * @return t t
     * @throws SQLException the sql exception
     */
    public static <T> T orElse(T obj, SqlSupplier<T> supplier) throws SQLException {
        // Calls the supplier only when obj is null. A non-null value is returned without running
        // the supplier, so its SQLException can only arise on the null path.
        if (obj == null) {
            return supplier.get();
        }
        return obj;
    }

    /**
     * Gets catalog.
     *
     * @param conn the conn
     * @return the catalog
     */
    public static String getCatalog(Connection conn) {
        if (null == conn) {
            return null;
        }
        // Any SQLException is swallowed and turned into null. A null catalog passed to
        // DatabaseMetaData means the catalog is not used to narrow the search.
        try {
            return conn.getCatalog();
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * Gets schema.
     *
     * @param conn the conn
     * @return the schema
     */
    public static String getSchema(Connection conn) {
        if (null == conn) {
            return null;
        }
        // Same null-on-failure rule as getCatalog. Drivers that cannot report a schema yield null,
        // which widens metadata lookups.
        try {
            return conn.getSchema();
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * Build table.
     *
     * @param tableName the table name
     * @param conn      the conn
     * @return table table
     * @throws SQLException the sql exception
     */
    public static Table buildTable(String tableName, Connection conn) throws SQLException {
        // Catalog and schema come from the connection's current settings. Either may be null if
        // the driver fails to report it.
        return buildTable(getCatalog(conn), getSchema(conn), tableName, conn);
    }

    /**
     * Build table.
     *
     * @param catalog           the catalog
     * @param schemaPattern     the schema pattern
     * @param tableName         the table name
     * @param connection        the connection
     * @return table table
     * @throws SQLException the sql exception
     */
    public static Table buildTable(String catalog, String schemaPattern, String tableName, Connection connection) throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();

        //查主键
        List<String> primaryKeys = new ArrayList<>();
        try (ResultSet rs = metaData.getPrimaryKeys(
                catalog,
                schemaPattern,
                tableName)) {

            while (rs.next()) {
                String columnName = rs.getString("COLUMN_NAME");
                primaryKeys.add(columnName);
            }
        }

        //查列
        List<Column> columnList = new ArrayList<>();
        try (ResultSet columns = metaData.getColumns(catalog, schemaPattern, tableName, null)) {
            while (columns.next()) {

                String columnName = columns.getString("COLUMN_NAME");
                // A column is marked as a key by name alone. Matching is exact and case-sensitive,
                // so it depends on both metadata calls returning names in the same case.
                boolean isPrimaryKey = primaryKeys.contains(columnName);
                int dataType = columns.getInt("DATA_TYPE");
                // The type comes from DATA_TYPE (a java.sql.Types code). Codes with no mapping
                // fall back to String.
                Class<?> type = SqlTypeUtils.sqlTypeToClass(dataType);

                Column column = new Column(columnName, isPrimaryKey)
                        .withType(type)
                        .withSqlType(dataType);
                columnList.add(column);
            }
        }

        log.debug("table {}: {}", tableName, columnList);
        // 构建 Table 对象并返回
        return new Table(tableName, columnList.toArray(new Column[0]));
    }

    /**
     * Gets table names.
     *
     * @param conn        the conn
     * @return table names table names
     * @throws SQLException the sql exception
     */
    public static List<String> getTableNames(Connection conn) throws SQLException {
        // A "%" pattern matches every table name. Only entries of type TABLE are kept, so views
        // and other object types are left out.
        return getTableNames(getCatalog(conn), getSchema(conn), "%", conn);
    }

    /**
     * Gets table names.
     *
     * @param catalog          the catalog
     * @param schemaPattern    the schema pattern
     * @param tableNamePattern the table name pattern
     * @param connection       the connection
     * @return table names table names
     * @throws SQLException the sql exception
     */
    public static List<String> getTableNames(String catalog, String schemaPattern, String tableNamePattern, Connection connection) throws SQLException {
        List<String> tableNames = new ArrayList<>();
        DatabaseMetaData metaData = connection.getMetaData();
        // 获取表信息
        try (ResultSet tables = metaData.getTables(catalog, schemaPattern, tableNamePattern, new String[]{"TABLE"})) {
            while (tables.next()) {
                String tableName = tables.getString("TABLE_NAME");
                tableNames.add(tableName);
            }
        }
        return tableNames;
    }

    /**
     * Build greater than condition.
     *
     * @param columnNames   columnNames
     * @param values       values
     * @return sql and params
     */
    public static SqlAndParams buildGreaterThanCondition(String[] columnNames, Object[] values) {
        return buildCondition(columnNames, values, true, false);
    }

    /**
     * Build less than condition sql and params.
     *
     * @param columnNames   columnNames
     * @param values       values
     * @return sql and params
     */
    public static SqlAndParams buildLessThanCondition(String[] columnNames, Object[] values) {
        return buildCondition(columnNames, values, false, false);
    }

    /**
     * Build greater than or equals condition.
     *
     * @param columnNames   columnNames
     * @param values       values
     * @return sql and params
     */
    public static SqlAndParams buildGreaterThanOrEqualsCondition(String[] columnNames, Object[] values) {
        return buildCondition(columnNames, values, true, true);
    }

    /**
     * Build less than or equals condition.
     *
     * @param columnNames   columnNames
     * @param values       values
     * @return sql and params
     */
    public static SqlAndParams buildLessThanOrEqualsCondition(String[] columnNames, Object[] values) {
        return buildCondition(columnNames, values, false, true);
    }

    /**
     * Build condition.
     *
     * @param columnNames   columnNames
     * @param values       values
     * @param greaterThan  greater than
     * @param includeEquals whether the comparison on the full key includes equality
     * @return sql and params
     */
    public static SqlAndParams buildCondition(String[] columnNames, Object[] values, boolean greaterThan, boolean includeEquals) {
        // Builds the lexicographic comparison of a composite key against given values. For columns
        // (a, b) with greaterThan and includeEquals set, the result is "((a > ?) OR (a = ? AND b
        // >= ?))" with params [va, va, vb]. Each earlier value is added again for every later
        // term, so n columns yield n(n+1)/2 parameters.
        List<Object> params = new ArrayList<>();
        StringBuilder condition = new StringBuilder();

        int length = columnNames.length;
        int maxIndex = length - 1;

        // Outer parentheses are added only for more than one column, so the OR chain stays grouped
        // when ANDed into a larger WHERE. A single column gives "(a > ?)".
        if (length > 1) {
            condition.append("(");
        }

        for (int i = 0; i <= maxIndex; i++) {
            if (i > 0) {
                condition.append(" OR ");
            }
            condition.append("(");
            for (int j = 0; j <= i; j++) {
                if (j > 0) {
                    condition.append(" AND ");
                }

                // Column names are copied into the SQL text as they are. Values go in only as bind
                // parameters.
                condition.append(columnNames[j]);
                params.add(values[j]);
                if (j < i) {
                    condition.append(" = ?");
                } else {
                    condition.append(greaterThan ? " >" : " <");
                    // Equality is allowed only on the last key column. Putting it on an earlier
                    // column would also match rows whose later columns fall outside the bound.
                    condition.append(includeEquals && j == maxIndex ? "=" : "").append(" ?");
                }
            }
            condition.append(")");
        }

        if (length > 1) {
            condition.append(")");
        }

        return new SqlAndParams(condition.toString(), params);
    }


    private DbUtils() {
        // Throwing here also stops instantiation through reflection.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
