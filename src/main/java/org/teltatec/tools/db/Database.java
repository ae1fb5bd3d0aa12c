/*
 * Plain Lombok value object holding a catalog, a schema pattern and a table-name pattern.
 */
package org.teltatec.tools.db;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Database {
    private String catalog;
    private String schemaPattern;
    private String tableNamePattern;
}
