/*
 * Copies the rows a query selects from a source table into a target table, using batched JDBC
 * inserts. copy builds a primary-key-ordered SELECT and a placeholder INSERT, and opens a
 * streaming query on the source connection and an insert statement on the target. copyAllRecords
 * then fills each row, adds it to the batch, and flushes every batchSize rows and once more at the
 * end.
 */
package org.teltatec.tools.db.copy;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.teltatec.tools.db.Column;
import org.teltatec.tools.db.SqlBiConsumer;
import org.teltatec.tools.db.Table;
import org.teltatec.tools.db.TableInput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.StatementCreatorUtils;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.util.StringUtils;

public class SimpleTableCopier implements TableCopier {
    private static final Logger log = LoggerFactory.getLogger(SimpleTableCopier.class);

    @Override
    public int copy(TableInput source, TableInput target, int batchSize, SqlBiConsumer<ResultSet, PreparedStatement> recordCopier) throws SQLException {
        Table sourceTable = source.getTable();
        Table targetTable = target.getTable();
        CopyParams copyParams = new CopyParams(sourceTable, targetTable, batchSize, recordCopier);
        String querySql = buildQuerySql(sourceTable);
        String insertSql = buildInsertSql(sourceTable, targetTable);
        log.info("查询: {}", querySql);
        log.info("写入: {}", insertSql);
        try (PreparedStatement queryPs = createQueryStatement(source.getConnection(), querySql);) {
            try (PreparedStatement insertPs = createInsertStatement(target.getConnection(), insertSql)) {
                try (ResultSet rs = queryPs.executeQuery()) {
                    log.info("复制 {} => {}, ResultSet 到 PreparedStatement ...", sourceTable.getName(), targetTable.getName());
                    // 复制
                    return copyAllRecords(copyParams, rs, insertPs);
                }
            }

        }
    }

    /**
     * Columns id and name, key id and condition active = 1 give SELECT id, name FROM users WHERE
     * active = 1 ORDER BY id. Names and the condition are inserted as given. WHERE is added only
     * when the condition contains non-whitespace text.
     */
    protected String buildQuerySql(Table table) {
        String allColumnsString = Arrays.stream(table.getColumns()).map(Column::getName).collect(Collectors.joining(", "));
        String primaryKeysJoinString = Arrays.stream(table.getPrimaryKeyColumns()).map(Column::getName).collect(Collectors.joining(", "));
        String whereCondition = table.getWhereCondition();
        StringBuilder sql = new StringBuilder()
            .append("SELECT ")
            .append(allColumnsString)
            .append(" FROM ").append(table.getName());

        if (StringUtils.hasText(whereCondition)) {
            sql.append(" WHERE ").append(whereCondition);
        }
        sql.append(" ORDER BY ").append(primaryKeysJoinString);

        return sql.toString();
    }

    /**
     * Target columns id and name on users give INSERT INTO users (id, name) VALUES (?, ?), so
     * parameter indexes follow the target column order.
     */
    protected String buildInsertSql(Table sourceTable, Table targetTable) {
        Column[] columns = targetTable.getColumns();
        String[] questionMarks = new String[columns.length];
        Arrays.fill(questionMarks, "?");

        return "INSERT INTO " + targetTable.getName()
            + " ("
            + Arrays.stream(columns).map(Column::getName).collect(Collectors.joining(", "))
            + ") VALUES (" + String.join(", ", questionMarks) + ")";
    }

    protected PreparedStatement createQueryStatement(Connection conn, String sql) throws SQLException {
        // Forward-only, read-only statement with a driver-specific fetch size so large tables are streamed
        DatabaseMetaData databaseMetaData = conn.getMetaData();
        String databaseProductName = databaseMetaData.getDatabaseProductName();

        PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

        // Oracle fetches 10,000 rows per round trip. For MySQL and MariaDB, Integer.MIN_VALUE is
        // the MySQL driver's signal to stream rows one at a time instead of buffering the whole
        // result. Other products keep the driver default.
        if (databaseProductName.startsWith("Oracle")) {
            ps.setFetchSize(10_000);
        } else if (databaseProductName.startsWith("MySQL") || databaseProductName.startsWith("MariaDB")) {
            // 这个值需要确定一下
            ps.setFetchSize(Integer.MIN_VALUE);
        }
        return ps;
    }

    protected PreparedStatement createInsertStatement(Connection conn, String sql) throws SQLException {
        return conn.prepareStatement(sql);
    }

    /**
     * With batchSize 1000 and 2500 rows, batches run at 1000 and 2000, then the trailing 500 are
     * flushed after the loop and 2500 is returned. A batchSize of zero or less flushes after every
     * row. Logged times are cumulative from start.
     */
    protected int copyAllRecords(CopyParams params, ResultSet rs, PreparedStatement ps) throws SQLException {
        final int batchSize = params.getBatchSize();
        long start = System.currentTimeMillis();
        int total = 0;
        int count = 0;
        while (rs.next()) {
            copyRecord(params, rs, ps);
            ps.addBatch();
            count++;

            if (count >= batchSize) {
                ps.executeBatch();
                total += count;
                count = 0;
                logBatch(start, total);
            }
        }
        // This is skipped when the source is empty, which returns 0, or when the row count is an
        // exact multiple of batchSize.
        if (count > 0) {
            ps.executeBatch();
            total += count;
            logBatch(start, total);
        }
        log.info("复制 {} => {} 完成，共 {} 项", params.getSourceTable().getName(), params.getTargetTable().getName(), total);
        return total;
    }

    /**
     * A non-null recordCopier takes over and must set every insert parameter itself. Otherwise
     * source column i is read as its declared Java type and bound to parameter i with the target
     * column's SQL type, so both tables must list matching columns in the same order.
     */
    protected void copyRecord(CopyParams params, ResultSet rs, PreparedStatement ps) throws SQLException {
        SqlBiConsumer<ResultSet, PreparedStatement> recordCopier = params.getRecordCopier();
        if (recordCopier != null) {
            recordCopier.apply(rs, ps);
            return;
        }
        Table sourceTable = params.getSourceTable();
        Table targetTable = params.getTargetTable();
        Column[] sourceColumns = sourceTable.getColumns();
        Column[] targetColumns = targetTable.getColumns();
        for (int i = 0; i < sourceColumns.length; i++) {
            Object value = JdbcUtils.getResultSetValue(rs, i + 1, sourceColumns[i].getType());
            StatementCreatorUtils.setParameterValue(ps, i + 1, targetColumns[i].getSqlType(), value);
        }
    }

    private void logBatch(long start, int total) {
        log.debug("批次复制完成，当前记录 {}, 耗时 {}ms", total, (System.currentTimeMillis() - start));
    }

    /**
     * Lombok generates getters and a constructor taking the fields in declaration order. A null
     * recordCopier selects the positional copy.
     */
    @Data
    @AllArgsConstructor
    protected static class CopyParams {
        private final Table sourceTable;
        private final Table targetTable;
        private final int batchSize;
        private final SqlBiConsumer<ResultSet, PreparedStatement> recordCopier;
    }

}
