/*
 * Receives the outcome of each key compared between two tables.
 */
package org.teltatec.tools.db.diff;

import org.teltatec.tools.db.Id;

public interface TableListener {
    void onOnlyInA(Id id);
    void onOnlyInB(Id id);
    void onIdentical(Id id);
    void onDifferent(Id id);
}
