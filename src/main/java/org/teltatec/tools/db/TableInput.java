/*
 * Pairs a Table with a JDBC Connection, which goes to the Input superclass constructor.
 */
package org.teltatec.tools.db;

import java.sql.Connection;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString(callSuper = true)
public class TableInput extends Input{
    private final Table table;

    public TableInput(Table table, Connection connection){
        super(connection);
        this.table = table;
    }
}
