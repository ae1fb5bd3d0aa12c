/*
 * Declares table comparison as one abstract operation over two already-built table descriptions,
 * plus default overloads that supply the missing pieces. The name-based overloads build each Table
 * from its name and connection through DbUtils, wrap it with that same connection, and delegate.
 * Overloads without an equalizer pass null, which leaves the row-equality rule to the
 * implementation.
 */
package org.teltatec.tools.db.diff;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.teltatec.tools.db.SqlEqualizer;
import org.teltatec.tools.db.Table;
import org.teltatec.tools.db.TableInput;
import org.teltatec.tools.db.TableNameInput;
import org.teltatec.tools.db.util.DbUtils;

public interface TableComparator {
  /**
   * The overloads below always end here, passing null for sqlEqualizer when the caller gives none.
   */
  void compare(TableInput tableInputA, TableInput tableInputB, SqlEqualizer<ResultSet> sqlEqualizer, TableListener listener)
      throws SQLException;

  default void compare(TableInput tableInputA, TableInput tableInputB, TableListener listener) throws SQLException {
    compare(tableInputA, tableInputB, null, listener);
  }

  default void compare(TableNameInput tableInputA, TableNameInput tableInputB, SqlEqualizer<ResultSet> sqlEqualizer,
                       TableListener listener) throws SQLException {
    // Each table is built on its own connection, so A and B can come from different databases.
    Table a = DbUtils.buildTable(tableInputA.getTableName(), tableInputA.getConnection());
    Table b = DbUtils.buildTable(tableInputB.getTableName(), tableInputB.getConnection());

    TableInput inputA = new TableInput(a, tableInputA.getConnection());
    TableInput inputB = new TableInput(b, tableInputB.getConnection());
    compare(inputA, inputB, sqlEqualizer, listener);
  }

  default void compare(TableNameInput tableInputA, TableNameInput tableInputB, TableListener listener) throws SQLException {
    compare(tableInputA, tableInputB, null, listener);
  }
}
