/*
 * Turns the per-key callbacks of a table comparison into a TableResult. Keys found on one side
 * only, or with differing rows, are added to the result's lists, while matching keys only raise
 * its identical-record counter.
 */
package org.teltatec.tools.db.diff;

import org.teltatec.tools.db.Id;

/**
 * Records the outcome of each key into a TableResult.
 */
public class TableResultListener implements TableListener {
    /**
     * Every callback writes into this result, so the caller reads the outcome from the object it
     * passed in.
     */
    private final TableResult result;

    public TableResultListener(TableResult result) {
        this.result = result;
    }

    @Override
    public void onOnlyInA(Id id) {
        result.getIdsOnlyInA().add(id);
    }

    @Override
    public void onOnlyInB(Id id) {
        result.getIdsOnlyInB().add(id);
    }

    @Override
    public void onIdentical(Id id) {
        result.incrementIdenticalRecordCount();
    }

    @Override
    public void onDifferent(Id id) {
        result.getIdsDifferent().add(id);
    }
}
