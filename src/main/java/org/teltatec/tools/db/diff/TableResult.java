/*
 * Collects the outcome of a table comparison: key lists for rows only in A, only in B and
 * differing, plus a count of identical rows. One supplier builds all three lists, so they are
 * always the same list type.
 */
package org.teltatec.tools.db.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import org.teltatec.tools.db.Id;

@Getter
@ToString
@EqualsAndHashCode
public class TableResult {
    private final String tableNameA;
    private final String tableNameB;
    private final List<Id> idsOnlyInA;
    private final List<Id> idsOnlyInB;
    private final List<Id> idsDifferent;
    private long identicalRecordCount = 0L;

    /**
     * The default lists are IdList, whose toString shows only each list's size; arrayListResult
     * uses plain ArrayList, so toString prints every key.
     */
    public TableResult(String tableNameA, String tableNameB) {
        this(
                tableNameA,
                tableNameB,
                () -> new IdList()
        );
    }

    private TableResult(String tableNameA, String tableNameB, Supplier<List<Id>> idListBuilder) {
        this.tableNameA = tableNameA;
        this.tableNameB = tableNameB;
        this.idsOnlyInA = idListBuilder.get();
        this.idsOnlyInB = idListBuilder.get();
        this.idsDifferent = idListBuilder.get();
    }

    public static TableResult arrayListResult(String tableNameA, String tableNameB) {
        return new TableResult(tableNameA, tableNameB, ArrayList::new);
    }

    public void incrementIdenticalRecordCount() {
        this.identicalRecordCount++;
    }


    /**
     * toString prints only the size, e.g. "3" for three keys, which keeps the generated
     * TableResult toString short when there are many ids.
     */
    private static class IdList extends ArrayList<Id> {
        @Override
        public String toString() {
            return String.valueOf(size());
        }
    }
}
