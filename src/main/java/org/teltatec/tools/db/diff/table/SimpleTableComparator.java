/*
 * Compares two tables as a merge join over two forward-only queries, each ordered by primary key
 * and run on its own connection. compare first checks that the column and key counts match. It
 * then opens both statements and result sets, builds a Context holding the current key of each
 * side, and calls compareInternal until it returns FINISHED. Each step advances the side with the
 * smaller key, or both sides when the keys match, and reports rows as only in A, only in B,
 * identical or different. Row equality comes from the supplied equalizer, or from a pairwise
 * comparison of the non-key columns when it is null.
 */
package org.teltatec.tools.db.diff.table;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Data;
import org.teltatec.tools.db.Column;
import org.teltatec.tools.db.Id;
import org.teltatec.tools.db.SqlEqualizer;
import org.teltatec.tools.db.Table;
import org.teltatec.tools.db.TableInput;
import org.teltatec.tools.db.util.DbUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class SimpleTableComparator implements TableComparator {
  private static final Logger log = LoggerFactory.getLogger(SimpleTableComparator.class);

  @Override
  public void compare(TableInput tableInputA, TableInput tableInputB, SqlEqualizer<ResultSet> equalizer, Listener listener)
      throws SQLException {

    Table tableA = tableInputA.getTable();
    Table tableB = tableInputB.getTable();

    // Both counts are checked before any query runs, so a mismatch throws IllegalArgumentException
    // without opening a statement.
    if (tableA.getColumns().length != tableB.getColumns().length) {
      throw new IllegalArgumentException("Tables must have the same number of columns");
    }

    if (tableA.getPrimaryKeyColumns().size() != tableB.getPrimaryKeyColumns().size()) {
      throw new IllegalArgumentException("Tables must have the same number of columns");
    }

    // All four resources close in reverse order when the loop ends or a SQLException escapes, so
    // neither cursor is left open.
    try (
        PreparedStatement psA = preparedStatement(tableA, tableInputA.getConnection());
        PreparedStatement psB = preparedStatement(tableB, tableInputB.getConnection());
        ResultSet rsA = psA.executeQuery();
        ResultSet rsB = psB.executeQuery()) {

      Context context = createContext(tableA, tableB, rsA, rsB);

      Status status = Status.CONTINUE;
      // Each pass either consumes at least one row or ends the walk, so the loop stops once both
      // result sets are used up.
      while (status == Status.CONTINUE) {
        status = compareInternal(context, equalizer, listener);
      }
    }

  }

  protected Context createContext(Table tableA, Table tableB, ResultSet rsA, ResultSet rsB) throws SQLException {
    // Column types are set up from each result set before moveNext reads the first key on either
    // side.
    DbUtils.initializeColumnTypes(tableA, rsA);
    DbUtils.initializeColumnTypes(tableB, rsB);
    return new Context(tableA, tableB, rsA, rsB).moveNext();
  }

  protected PreparedStatement preparedStatement(Table table, Connection conn) throws SQLException {
    String sql = buildSql(table);
    log.debug("Executing query: {}", sql);
    return preparedStatement(conn, sql);
  }

  /**
   * Example: key id, non-key columns name and age, table users and where clause age > 5 give
   * SELECT id, name, age FROM users WHERE age > 5 ORDER BY id.
   */
  protected String buildSql(Table table) {
    StringBuilder stringBuilder = new StringBuilder();
    String primaryKeysJoinString = table.getPrimaryKeyColumns().stream()
        .map(Column::getName)
        .collect(Collectors.joining(", "));

    String columnsJoinString = table.getNormalColumns().stream()
        .map(Column::getName)
        .collect(Collectors.joining(", "));

    stringBuilder
        .append("SELECT ")
        .append(primaryKeysJoinString)
        .append(columnsJoinString.isEmpty() ? "" : ", ")
        .append(columnsJoinString)
        .append(" FROM ")
        .append(table.getName());

    if (StringUtils.hasText(table.getWhereClause())) {
      stringBuilder.append(" WHERE ")
          .append(table.getWhereClause());
    }

    // Both sides are sorted by the same key columns, and compareInternal depends on that order to
    // walk them in step.
    stringBuilder.append(" ORDER BY ")
        .append(primaryKeysJoinString);

    return stringBuilder.toString();
  }

  protected PreparedStatement preparedStatement(Connection conn, String sql) throws SQLException {
    DatabaseMetaData databaseMetaData = conn.getMetaData();
    String databaseProductName = databaseMetaData.getDatabaseProductName();
    // Forward-only, read-only cursors are enough because each result set is read once, row by row.
    PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    if (databaseProductName.startsWith("Oracle")) {
      // Fetches up to 10000 rows per round trip instead of using the driver default.
      ps.setFetchSize(10000);
    } else if (databaseProductName.startsWith("MySQL") || databaseProductName.startsWith("MariaDB")) {
      // Integer.MIN_VALUE is the MySQL driver convention for streaming rows one at a time rather
      // than buffering the whole result in memory.
      ps.setFetchSize(Integer.MIN_VALUE);
    }
    return ps;
  }

  /**
   * Runs one merge step. Example: A keys 1,2,4 and B keys 2,3,4 give onlyInA(1); then 2 matches
   * and both sides advance; then 4 > 3 gives onlyInB(3); then 4 matches. Finally both keys are
   * null and FINISHED is returned.
   */
  protected Status compareInternal(Context context, SqlEqualizer<ResultSet> equalizer, Listener listener) throws SQLException {
    Id idA = context.getIdA();
    Id idB = context.getIdB();

    if (idA == null && idB == null) {
      return Status.FINISHED;
    }

    log.debug("Comparing idA = {}, idB = {}", idA, idB);

    // Once A is exhausted, every remaining B row is reported as only in B within this single call.
    if (idA == null) {
      listener.onOnlyInB(idB);
      while (context.nextIdB()) {
        listener.onOnlyInB(context.getIdB());
      }
      return Status.FINISHED;
    }

    if (idB == null) {
      listener.onOnlyInA(idA);
      while (context.nextIdA()) {
        listener.onOnlyInA(context.getIdA());
      }
      return Status.FINISHED;
    }

    //both id A and id B exist

    int compareTo = idA.compareTo(idB);

    // Because both sides are sorted by key, a smaller A key cannot appear later in B, so it is
    // reported and only A advances.
    if (compareTo < 0) {
      //idA < idB, idA not in B
      listener.onOnlyInA(idA);
      context.nextIdA();

    } else if (compareTo > 0) {
      //idA > idB , idB not in A
      listener.onOnlyInB(idB);
      context.nextIdB();

    } else {
      //idA == idB
      compareNormalColumns(context, idA, equalizer, listener);
    }

    return Status.CONTINUE;
  }

  protected void compareNormalColumns(Context context, Id id, SqlEqualizer<ResultSet> equalizer, Listener listener)
      throws SQLException {

    boolean isNormalColumnsEqual;
    // A supplied equalizer sees both result sets positioned on the matching rows and replaces the
    // default column comparison entirely.
    if (equalizer != null) {
      isNormalColumnsEqual = equalizer.equals(context.getResultSetA(), context.getResultSetB());
    } else {
      isNormalColumnsEqual = isNormalColumnsEqual(context);
    }

    if (isNormalColumnsEqual) {
      listener.onIdentical(id);
    } else {
      listener.onDifferent(id);
    }

    // Finally, move to the next row in both result sets
    context.moveNext();
  }

  /**
   * Compares non-key columns by position and stops at the first mismatch, logging both column
   * names and both values.
   */
  protected boolean isNormalColumnsEqual(Context context) throws SQLException {
    Table tableA = context.getTableA();
    Table tableB = context.getTableB();
    List<Column> normalColumnsA = tableA.getNormalColumns();
    List<Column> normalColumnsB = tableB.getNormalColumns();

    // Compare normal column values pairwise
    for (int i = 0; i < normalColumnsA.size(); i++) {
      Column columnA = normalColumnsA.get(i);
      Column columnB = normalColumnsB.get(i);

      Object valueA = DbUtils.extractValue(tableA, columnA, context.getResultSetA());
      Object valueB = DbUtils.extractValue(tableB, columnB, context.getResultSetB());

      // deepEquals compares arrays, such as binary column values, by content and treats two nulls
      // as equal.
      if (!Objects.deepEquals(valueA, valueB)) {
        log.info("Difference found: id = {}, tableA column name = '{}', valueA ='{}', tableB column name = '{}', valueB = '{}'",
            context.getIdA(), columnA.getName(), valueA, columnB.getName(), valueB);
        return false;
      }
    }

    return true;
  }

  @Data
  protected static class Context {
    private final Table tableA;
    private final Table tableB;
    private final ResultSet resultSetA;
    private final ResultSet resultSetB;
    /**
     * A null key marks that side as exhausted, and compareInternal treats it as the end of that
     * result set.
     */
    private Id idA;
    private Id idB;

    /**
     * Advances both sides, both to reach the first rows and after each matching pair.
     */
    protected Context moveNext() throws SQLException {
      nextIdA();
      nextIdB();
      return this;
    }

    protected boolean nextIdA() throws SQLException {
      this.idA = DbUtils.getNextId(tableA, resultSetA);
      return idA != null;
    }

    protected boolean nextIdB() throws SQLException {
      this.idB = DbUtils.getNextId(tableB, resultSetB);
      return idB != null;
    }
  }

  protected enum Status {
    FINISHED, CONTINUE
  }
}
