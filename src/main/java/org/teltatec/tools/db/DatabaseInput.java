/*
 * Pairs a Database value with a JDBC Connection, which goes to the Input superclass constructor.
 */
package org.teltatec.tools.db;

import java.sql.Connection;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString(callSuper = true)
public class DatabaseInput extends Input {
    private final Database database;

    public DatabaseInput(Database database, Connection connection) {
        super(connection);
        this.database = database;
    }
}
