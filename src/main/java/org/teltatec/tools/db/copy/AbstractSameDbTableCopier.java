/*
 * Copies rows from one table into another over one connection in primary-key ordered batches. copy
 * runs the subclass-built bound query to find the key that ends the next batch, then runs one
 * INSERT ... SELECT covering the range above the previous bound and up to the new one. When no
 * bound comes back, a last copy runs with only the lower limit, taking the remaining rows, and the
 * loop ends. Subclasses supply the bound query and may extend the copy statement.
 */
package org.teltatec.tools.db.copy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.teltatec.tools.db.ArgumentSetter;
import org.teltatec.tools.db.Column;
import org.teltatec.tools.db.Id;
import org.teltatec.tools.db.SqlAndParams;
import org.teltatec.tools.db.Table;
import org.teltatec.tools.db.util.DbUtils;
import org.springframework.lang.Nullable;
import org.springframework.util.StringUtils;

@Slf4j
public abstract class AbstractSameDbTableCopier implements SameDbTableCopier {

    @Override
    public int copy(Connection connection, Table sourceTable, Table targetTable, int batchSize) throws SQLException {
        // Only column counts and key counts are compared; names and types are not checked.
        validate(sourceTable, targetTable);

        // A null previous bound makes the first batch run with no lower limit.
        Id previousOffsetId = null;
        int count = 0;

        do {
            // Example: batchSize 100 and 250 matching rows give bounds at the 100th and 200th
            // rows, then none, so three copies run: up to 100, (100, 200] and above 200.
            Id offsetId = getOffsetId(connection, sourceTable, batchSize, previousOffsetId);
            int updatedRows = batchCopy(connection, sourceTable, targetTable, previousOffsetId, offsetId);
            count += updatedRows;
            // The copy above has already run for this final open-ended range, so the remaining
            // rows are included before stopping.
            if (offsetId == null) {
                break;
            }
            previousOffsetId = offsetId;
        } while (true);

        log.info("复制表 {} => {} 完成，更新数据 {} 项", sourceTable.getName(), targetTable.getName(), count);

        return count;
    }

    @Nullable
    protected Id getOffsetId(Connection connection, Table table, int batchSize, @Nullable Id previousOffsetId) throws SQLException {
        SqlAndParams sqlAndParams = buildGetOffsetIdSql(table, batchSize, previousOffsetId);
        String sql = sqlAndParams.getSql();
        List<Object> params = sqlAndParams.getParams();

        log.debug("查询区间上限: {}", sql);

        // The result is only read forward, never scrolled or updated.
        try (PreparedStatement ps = connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
            new ArgumentSetter(params).setValues(ps);

            try (ResultSet resultSet = ps.executeQuery()) {
                // A null return here ends the loop in copy.
                return DbUtils.getNextId(table, resultSet);
            }
        }
    }

    protected int batchCopy(Connection connection,
                            Table sourceTable, Table targetTable,
                            Id previousOffsetId, Id offsetId) throws SQLException {

        SqlAndParams sqlAndParams = buildCopySql(sourceTable, targetTable, previousOffsetId, offsetId);
        String sql = sqlAndParams.getSql();

        log.debug("区间复制 ({}, {}]: {}", previousOffsetId, offsetId, sql);

        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            new ArgumentSetter(sqlAndParams.getParams()).setValues(ps);
            // The returned affected-row count is what copy sums into its total.
            return ps.executeUpdate();
        }
    }

    /**
     * The query built here is run by getOffsetId and its result set handed to DbUtils.getNextId to
     * obtain the batch's upper key bound.
     */
    protected abstract SqlAndParams buildGetOffsetIdSql(Table table, int batchSize, @Nullable Id previousOffsetId);

    protected SqlAndParams buildCopySql(Table sourceTable, Table targetTable,
                                        @Nullable Id previousOffsetId,
                                        @Nullable Id offsetId) {
        // Key names come from the source table, since the range conditions filter the SELECT side.
        String[] primaryKeyNames = Arrays.stream(sourceTable.getPrimaryKeyColumns()).map(Column::getName).toArray(String[]::new);
        String whereCondition = sourceTable.getWhereCondition();
        List<Object> params = new ArrayList<>();
        // Target and source columns are matched by position in the column lists, which Table
        // orders keys first, then non-key columns.
        StringBuilder sql = new StringBuilder()
                .append("INSERT INTO ").append(targetTable.getName())
                .append("(").append(Arrays.stream(targetTable.getColumns()).map(Column::getName).collect(Collectors.joining(", "))).append(")")
                .append(" SELECT ").append(Arrays.stream(sourceTable.getColumns()).map(Column::getName).collect(Collectors.joining(", ")))
                .append(" FROM ").append(sourceTable.getName());
        // Tracks whether WHERE is already written, so later conditions are joined with AND.
        boolean wherePresent = false;

        // The lower bound is exclusive, so the row that ended the previous batch is not copied
        // again.
        if (previousOffsetId != null) {
            SqlAndParams idCondition = DbUtils.buildGreaterThanCondition(primaryKeyNames, previousOffsetId.getValues());
            sql.append(" WHERE ").append(idCondition.getSql());
            params.addAll(idCondition.getParams());
            wherePresent = true;
        }

        // The upper bound is inclusive, so the row found by the bound query belongs to this batch.
        if (offsetId != null) {
            SqlAndParams offsetIdCondition = DbUtils.buildLessThanOrEqualsCondition(primaryKeyNames, offsetId.getValues());
            sql.append(wherePresent ? " AND " : " WHERE ").append(offsetIdCondition.getSql());
            params.addAll(offsetIdCondition.getParams());
            wherePresent = true;
        }

        // The table condition carries no parameters; joined by AND it is parenthesised so an OR
        // inside it cannot widen the key range.
        if (StringUtils.hasText(whereCondition)) {
            if (wherePresent) {
                sql.append(" AND (").append(whereCondition).append(")");
            } else {
                sql.append(" WHERE ").append(whereCondition);
            }
        }

        return new SqlAndParams(sql.toString(), params);
    }


    /**
     * Throws IllegalArgumentException before any SQL is run.
     */
    private void validate(Table sourceTable, Table targetTable) {
        if (sourceTable.getColumns().length != targetTable.getColumns().length) {
            throw new IllegalArgumentException("sourceTable and targetTable must have the same number of columns");
        }
        if (sourceTable.getPrimaryKeyColumns().length != targetTable.getPrimaryKeyColumns().length) {
            throw new IllegalArgumentException("sourceTable and targetTable must have the same number of primary key columns");
        }
    }
}
