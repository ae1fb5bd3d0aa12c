/*
 * Accumulates the outcome of comparing two tables: ids found only in A, only in B, or in both but
 * different, plus a count of identical records. The getters return the live lists, so a listener
 * fills a Result by adding to them and calling incrementIdenticalRecordCount. Two builds exist.
 * The public constructor uses IdList, whose toString prints only each list's size. arrayListResult
 * uses plain ArrayLists, which print every id. equals and hashCode compare all six values field by
 * field.
 */
package org.teltatec.tools.db.diff.table;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import lombok.Getter;
import org.teltatec.tools.db.Id;

public class Result {
    private final String tableNameA;
    private final String tableNameB;

    private final List<Id> idsOnlyInA;
    private final List<Id> idsOnlyInB;
    private final List<Id> idsDifferent;

    /**
     * Lombok generates getIdenticalRecordCount, which toString, equals and hashCode use.
     */
    @Getter
    private long identicalRecordCount = 0;

    public Result(String tableNameA, String tableNameB) {
        this(tableNameA, tableNameB, IdList::new);
    }

    /**
     * The supplier is called three times so each category gets its own list instance.
     */
    private Result(String tableNameA, String tableNameB, Supplier<List<Id>> idListBuilder) {
        this.tableNameA = tableNameA;
        this.tableNameB = tableNameB;
        this.idsOnlyInA = idListBuilder.get();
        this.idsOnlyInB = idListBuilder.get();
        this.idsDifferent = idListBuilder.get();
    }

    public static Result arrayListResult(String tableNameA, String tableNameB) {
        return new Result(tableNameA, tableNameB, ArrayList::new);
    }

    /**
     * Not synchronized; concurrent callers could lose increments.
     */
    public void incrementIdenticalRecordCount() {
        identicalRecordCount++;
    }

    public String getTableNameA() {
        return tableNameA;
    }

    public String getTableNameB() {
        return tableNameB;
    }

    public List<Id> getIdsOnlyInA() {
        return idsOnlyInA;
    }

    public List<Id> getIdsOnlyInB() {
        return idsOnlyInB;
    }

    public List<Id> getIdsDifferent() {
        return idsDifferent;
    }

    @Override
    public String toString() {
        return "Result(tableNameA=" + this.getTableNameA() + ", tableNameB=" + this.getTableNameB() + ", idsOnlyInA=" + this.getIdsOnlyInA() + ", idsOnlyInB=" + this.getIdsOnlyInB() + ", idsDifferent=" + this.getIdsDifferent() + ", identicalRecordCount=" + this.getIdenticalRecordCount() + ")";
    }

    /**
     * Lists are compared with List.equals, so an IdList and an ArrayList holding the same ids in
     * the same order count as equal.
     */
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof Result)) {
            return false;
        } else {
            Result other = (Result) o;
            // canEqual is asked of the other object so a subclass overriding it can refuse
            // equality with a plain Result, keeping equals symmetric.
            if (!other.canEqual(this)) {
                return false;
            } else if (this.getIdenticalRecordCount() != other.getIdenticalRecordCount()) {
                return false;
            } else {
                Object thisTableNameA = this.getTableNameA();
                Object otherTableNameA = other.getTableNameA();
                if (thisTableNameA == null) {
                    if (otherTableNameA != null) {
                        return false;
                    }
                } else if (!thisTableNameA.equals(otherTableNameA)) {
                    return false;
                }

                Object thisTableNameB = this.getTableNameB();
                Object otherTableNameB = other.getTableNameB();
                if (thisTableNameB == null) {
                    if (otherTableNameB != null) {
                        return false;
                    }
                } else if (!thisTableNameB.equals(otherTableNameB)) {
                    return false;
                }

                Object thisIdsOnlyInA = this.getIdsOnlyInA();
                Object otherIdsOnlyInA = other.getIdsOnlyInA();
                if (thisIdsOnlyInA == null) {
                    if (otherIdsOnlyInA != null) {
                        return false;
                    }
                } else if (!thisIdsOnlyInA.equals(otherIdsOnlyInA)) {
                    return false;
                }

                Object thisIdsOnlyInB = this.getIdsOnlyInB();
                Object otherIdsOnlyInB = other.getIdsOnlyInB();
                if (thisIdsOnlyInB == null) {
                    if (otherIdsOnlyInB != null) {
                        return false;
                    }
                } else if (!thisIdsOnlyInB.equals(otherIdsOnlyInB)) {
                    return false;
                }

                Object thisIdsDifferent = this.getIdsDifferent();
                Object otherIdsDifferent = other.getIdsDifferent();
                if (thisIdsDifferent == null) {
                    if (otherIdsDifferent != null) {
                        return false;
                    }
                } else if (!thisIdsDifferent.equals(otherIdsDifferent)) {
                    return false;
                }

                return true;
            }
        }
    }

    protected boolean canEqual(final Object other) {
        return other instanceof Result;
    }

    /**
     * The hash depends on the current list contents and count, so it changes as ids are added.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        long identicalRecordCount = this.getIdenticalRecordCount();
        // The long count is folded by XOR-ing its high 32 bits into its low 32 bits, e.g. 2^32+5
        // hashes as 1^5=4.
        result = result * PRIME + (int) (identicalRecordCount >>> 32 ^ identicalRecordCount);
        Object tableNameA = this.getTableNameA();
        // 43 stands in for a null value; the constructor always sets the lists, so only the table
        // names can actually be null.
        result = result * PRIME + (tableNameA == null ? 43 : tableNameA.hashCode());
        Object tableNameB = this.getTableNameB();
        result = result * PRIME + (tableNameB == null ? 43 : tableNameB.hashCode());
        Object idsOnlyInA = this.getIdsOnlyInA();
        result = result * PRIME + (idsOnlyInA == null ? 43 : idsOnlyInA.hashCode());
        Object idsOnlyInB = this.getIdsOnlyInB();
        result = result * PRIME + (idsOnlyInB == null ? 43 : idsOnlyInB.hashCode());
        Object idsDifferent = this.getIdsDifferent();
        result = result * PRIME + (idsDifferent == null ? 43 : idsDifferent.hashCode());
        return result;
    }

    /**
     * An ArrayList whose toString gives only the element count, e.g. "3", keeping Result.toString
     * short for large diffs.
     */
    private static class IdList extends ArrayList<Id> {
        @Override
        public String toString() {
            return String.valueOf(this.size());
        }

    }
}
