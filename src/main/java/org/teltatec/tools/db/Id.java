package org.teltatec.tools.db;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * The primary key values of one row, in key column order. Ids compare value by value from left to
 * right, as ORDER BY on the key columns sorts them.
 */
@Getter
@ToString
@EqualsAndHashCode
public class Id implements Comparable<Id> {
    private final Object[] values;

    public Id(Object[] values) {
        this.values = values;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public int compareTo(Id other) {
        for (int i = 0; i < values.length; i++) {
            int result = ((Comparable) values[i]).compareTo(other.values[i]);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
