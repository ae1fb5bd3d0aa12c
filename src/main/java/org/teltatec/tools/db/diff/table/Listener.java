package org.teltatec.tools.db.diff.table;

import org.teltatec.tools.db.Id;

public interface Listener {
    /**
     * 在A表中，不在B表中的数据项。
     *
     * @param id 数据项id
     */
    void onOnlyInA(Id id);

    /**
     * 在B表中，不在A表中的数据项。
     *
     * @param id 数据项id
     */
    void onOnlyInB(Id id);

    /**
     * 相同的数据项。
     *
     * @param id 数据项id
     */
    void onIdentical(Id id);

    /**
     * 在A表和B表中，同时存在但不相同的数据项。
     *
     * @param id 数据项id
     */
    void onDifferent(Id id);
}
