/*
 * Pairs a table name string with a JDBC Connection, which goes to the Input superclass
 * constructor.
 */
package org.teltatec.tools.db;

import java.sql.Connection;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString(callSuper = true)
public class TableNameInput extends Input{
    private final String tableName;

    public TableNameInput(String tableName, Connection connection){
        super(connection);
        this.tableName = tableName;
    }
}
