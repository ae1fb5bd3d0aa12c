/*
 * Adapts the batched copy to MySQL. The bound query orders the remaining matching rows by primary
 * key and uses LIMIT 1 OFFSET to fetch the key of the batch's last row. The copy statement can
 * optionally end with ON DUPLICATE KEY UPDATE, so rows whose key already exists in the target get
 * their non-key columns overwritten instead of making the insert fail.
 */
package org.teltatec.tools.db.copy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.teltatec.tools.db.Column;
import org.teltatec.tools.db.Id;
import org.teltatec.tools.db.SqlAndParams;
import org.teltatec.tools.db.Table;
import org.teltatec.tools.db.util.DbUtils;
import org.springframework.lang.Nullable;
import org.springframework.util.StringUtils;

/**
 * MySQL 同库表复制器
 */
@Slf4j
public class MySQLSameDbTableCopier extends AbstractSameDbTableCopier {

    /**
     * Off by default; set it before calling copy to turn duplicate-key inserts into updates.
     */
    private boolean usingOnDuplicateKeyUpdate = false;

    @Override
    protected SqlAndParams buildGetOffsetIdSql(Table table, int batchSize, @Nullable Id previousOffsetId) {
        String[] primaryKeyNames = Arrays.stream(table.getPrimaryKeyColumns()).map(Column::getName).toArray(String[]::new);
        // The same joined key list serves as the SELECT list and the ORDER BY, so the key order
        // matches the one the range conditions compare against.
        String primaryKeyJoinString = String.join(", ", primaryKeyNames);

        String whereCondition = table.getWhereCondition();

        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT " + primaryKeyJoinString + " FROM " + table.getName());

        if (previousOffsetId != null) {
            SqlAndParams idCondition = DbUtils.buildGreaterThanCondition(primaryKeyNames, previousOffsetId.getValues());
            sql.append(" WHERE ").append(idCondition.getSql());
            params.addAll(idCondition.getParams());
        }

        if (StringUtils.hasText(whereCondition)) {
            // The key condition is the only other filter, so its presence decides between AND and
            // WHERE.
            if (previousOffsetId != null) {
                sql.append(" AND (").append(whereCondition).append(")");
            } else {
                sql.append(" WHERE ").append(whereCondition);
            }
        }

        sql.append(" ORDER BY ").append(primaryKeyJoinString);
        // Example: batchSize 500 gives OFFSET 499, the 500th remaining row; with fewer than 500
        // rows left the query returns no row.
        sql.append(" LIMIT 1 OFFSET ?");
        params.add(batchSize - 1); // the last row of this batch gives the upper bound

        return new SqlAndParams(sql.toString(), params);
    }

    @Override
    protected SqlAndParams buildCopySql(Table sourceTable, Table targetTable, @Nullable Id previousOffsetId, @Nullable Id offsetId) {
        // Reuses the base statement and parameters; the appended clause adds only column names, no
        // parameters.
        SqlAndParams sqlAndParams = super.buildCopySql(sourceTable, targetTable, previousOffsetId, offsetId);

        // 没有指定 on duplicate key update
        if (!usingOnDuplicateKeyUpdate) {
            return sqlAndParams;
        }

        // 有指定 on duplicate key update，则在 sql 中追加 on duplicate key update 子句
        // ON DUPLICATE KEY UPDATE col1 = VALUES(col1), col2 = VALUES(col2)
        StringBuilder sql = new StringBuilder(sqlAndParams.getSql());
        List<Object> params = sqlAndParams.getParams();
        sql.append(" ON DUPLICATE KEY UPDATE ");
        // Only non-key columns are assigned, so the key values of a matched target row stay as
        // they are.
        Column[] normalColumns = targetTable.getNormalColumns();
        int size = normalColumns.length;
        for (int i = 0; i < normalColumns.length; i++) {
            // VALUES(col) yields the value the INSERT would have written for that column.
            sql.append(normalColumns[i].getName()).append(
                    " = VALUES(").append(normalColumns[i].getName()).append(")"
            );
            // Adds a separator between items only, never after the last.
            if (i < size - 1) {
                sql.append(", ");
            }
        }
        return new SqlAndParams(sql.toString(), params);
    }

    public void setUsingOnDuplicateKeyUpdate(boolean usingOnDuplicateKeyUpdate) {
        this.usingOnDuplicateKeyUpdate = usingOnDuplicateKeyUpdate;
    }
}
