/*
 * Describes a table by name and columns, binds each column back to it and splits the columns into
 * primary-key and non-key groups. The constructor reorders the columns so primary-key columns come
 * first, in their given order, followed by non-key columns, and fills a case-insensitive lookup by
 * name. A where condition can be attached fluently.
 */
package org.teltatec.tools.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.ToString;
import org.springframework.util.Assert;
import org.springframework.util.LinkedCaseInsensitiveMap;

@Data
public class Table {
    private final String name;
    private final Column[] columns;
    private String whereCondition;
    @ToString.Exclude
    private final Map<String, Column> columnsMap = new LinkedCaseInsensitiveMap<>();
    @ToString.Exclude
    private final Column[] primaryKeyColumns;
    @ToString.Exclude
    private final Column[] normalColumns;

    public Table(String name, Column... columns) {
        // Rejects an empty column list before any column is touched.
        Assert.isTrue(columns.length > 0, "字段数必须大于 0");
        this.name = name;

        List<Column> primaryKeyColumnList = new ArrayList<>();
        List<Column> normalColumnList = new ArrayList<>();

        for (Column column : columns) {
            // Each passed Column is changed to reference this table.
            column.setTable(this);
            // Keys ignore case, so a later name differing only in case replaces the earlier map
            // entry, while the columns array keeps both.
            columnsMap.put(column.getName(), column);
            if (column.isPrimaryKey()) {
                primaryKeyColumnList.add(column);
            } else {
                normalColumnList.add(column);
            }
        }

        // At least one primary-key column is required, because the copiers page through rows by
        // key.
        Assert.isTrue(!primaryKeyColumnList.isEmpty(), "主键字段数必须大于 0");

        this.primaryKeyColumns = primaryKeyColumnList.toArray(new Column[0]);
        this.normalColumns = normalColumnList.toArray(new Column[0]);
        // Example: columns (name, id*, age), where id is the key, are stored as (id, name, age).
        this.columns = new Column[columns.length];
        // 1. 首先复制主键列
        System.arraycopy(primaryKeyColumns, 0, this.columns, 0, primaryKeyColumns.length);
        // 2. 然后复制普通列（非主键列）
        System.arraycopy(normalColumns, 0, this.columns, primaryKeyColumns.length, normalColumns.length);
    }

    /**
     * Mutates this same instance and returns it, so every holder of the table sees the condition.
     */
    public Table withWhereCondition(String whereCondition) {
        this.whereCondition = whereCondition;
        return this;
    }
}
