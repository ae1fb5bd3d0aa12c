package org.teltatec.tools.db;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import org.springframework.jdbc.core.SqlTypeValue;

/**
 * A table column: its name, whether it is part of the primary key, the Java type its values are
 * read as and its java.sql.Types code. The owning table is left out of toString, equals and
 * hashCode, since the table points back at its columns.
 */
@Data
public class Column {
    private final String name;
    private final boolean primaryKey;
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private Table table;
    private Class<?> type;
    private int sqlType = SqlTypeValue.TYPE_UNKNOWN;

    public Column withType(Class<?> type) {
        this.type = type;
        return this;
    }

    public Column withSqlType(int sqlType) {
        this.sqlType = sqlType;
        return this;
    }
}
