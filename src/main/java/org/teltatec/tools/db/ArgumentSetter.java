package org.teltatec.tools.db;

import java.util.List;

import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;

/**
 * Binds the given values to the placeholders of a statement, in order.
 */
public class ArgumentSetter extends ArgumentPreparedStatementSetter {
    public ArgumentSetter(List<Object> params) {
        super(params.toArray());
    }
}
