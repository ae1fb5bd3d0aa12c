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

    @Getter
    private long identicalRecordCount = 0;

    public Result(String tableNameA, String tableNameB) {
        this(tableNameA, tableNameB, IdList::new);
    }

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

    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof Result)) {
            return false;
        } else {
            Result other = (Result) o;
            if (!other.canEqual(this)) {
                return false;
            } else if (this.getIdenticalRecordCount() != other.getIdenticalRecordCount()) {
                return false;
            } else {
                Object this$tableNameA = this.getTableNameA();
                Object other$tableNameA = other.getTableNameA();
                if (this$tableNameA == null) {
                    if (other$tableNameA != null) {
                        return false;
                    }
                } else if (!this$tableNameA.equals(other$tableNameA)) {
                    return false;
                }

                Object this$tableNameB = this.getTableNameB();
                Object other$tableNameB = other.getTableNameB();
                if (this$tableNameB == null) {
                    if (other$tableNameB != null) {
                        return false;
                    }
                } else if (!this$tableNameB.equals(other$tableNameB)) {
                    return false;
                }

                Object this$idsOnlyInA = this.getIdsOnlyInA();
                Object other$idsOnlyInA = other.getIdsOnlyInA();
                if (this$idsOnlyInA == null) {
                    if (other$idsOnlyInA != null) {
                        return false;
                    }
                } else if (!this$idsOnlyInA.equals(other$idsOnlyInA)) {
                    return false;
                }

                Object this$idsOnlyInB = this.getIdsOnlyInB();
                Object other$idsOnlyInB = other.getIdsOnlyInB();
                if (this$idsOnlyInB == null) {
                    if (other$idsOnlyInB != null) {
                        return false;
                    }
                } else if (!this$idsOnlyInB.equals(other$idsOnlyInB)) {
                    return false;
                }

                Object this$idsDifferent = this.getIdsDifferent();
                Object other$idsDifferent = other.getIdsDifferent();
                if (this$idsDifferent == null) {
                    if (other$idsDifferent != null) {
                        return false;
                    }
                } else if (!this$idsDifferent.equals(other$idsDifferent)) {
                    return false;
                }

                return true;
            }
        }
    }

    protected boolean canEqual(final Object other) {
        return other instanceof Result;
    }

    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        long $identicalRecordCount = this.getIdenticalRecordCount();
        result = result * 59 + (int) ($identicalRecordCount >>> 32 ^ $identicalRecordCount);
        Object $tableNameA = this.getTableNameA();
        result = result * 59 + ($tableNameA == null ? 43 : $tableNameA.hashCode());
        Object $tableNameB = this.getTableNameB();
        result = result * 59 + ($tableNameB == null ? 43 : $tableNameB.hashCode());
        Object $idsOnlyInA = this.getIdsOnlyInA();
        result = result * 59 + ($idsOnlyInA == null ? 43 : $idsOnlyInA.hashCode());
        Object $idsOnlyInB = this.getIdsOnlyInB();
        result = result * 59 + ($idsOnlyInB == null ? 43 : $idsOnlyInB.hashCode());
        Object $idsDifferent = this.getIdsDifferent();
        result = result * 59 + ($idsDifferent == null ? 43 : $idsDifferent.hashCode());
        return result;
    }

    private static class IdList extends ArrayList<Id> {
        @Override
        public String toString() {
            return String.valueOf(this.size());
        }

    }
}
