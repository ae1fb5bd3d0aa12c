package org.teltatec.tools.db;

import java.sql.Connection;

import lombok.Getter;
import lombok.ToString;

/**
 * Base of the comparison and copy inputs: the connection they are read through.
 */
@Getter
@ToString
public abstract class Input {
    private final Connection connection;

    protected Input(Connection connection) {
        this.connection = connection;
    }
}
