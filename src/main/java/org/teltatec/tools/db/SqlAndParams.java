package org.teltatec.tools.db;

import java.util.List;

import lombok.Data;

/**
 * A SQL text with the values of its placeholders, in order.
 */
@Data
public class SqlAndParams {
    private final String sql;
    private final List<Object> params;
}
