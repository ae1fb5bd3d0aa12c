/*
 * Compares two tables row by row as a merge join: each side is queried with rows sorted by primary
 * key, both result sets are walked in step, and each key is reported to a TableListener as only in
 * A, only in B, identical or different. Context holds the two open result sets and the current key
 * of each side. compare calls compareInternal repeatedly until it returns FINISHED, and the try
 * block closes the statements and result sets when compare returns or throws.
 */
package org.teltatec.tools.db.diff;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.teltatec.tools.db.Column;
import org.teltatec.tools.db.Id;
import org.teltatec.tools.db.SqlEqualizer;
import org.teltatec.tools.db.Table;
import org.teltatec.tools.db.TableInput;
import org.teltatec.tools.db.util.DbUtils;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.util.StringUtils;

@Slf4j
public class SimpleTableComparator implements TableComparator {

	@Override
	public void compare(TableInput tableInputA, TableInput tableInputB, SqlEqualizer<ResultSet> equalizer, TableListener listener) throws SQLException {

		Table a = tableInputA.getTable();
		Table b = tableInputB.getTable();
		
		// Fails with IllegalArgumentException when column or key counts differ, before any query
		// is run.
		validate(a, b);

		try (
				PreparedStatement psA = preparedStatement(a, tableInputA.getConnection());
				PreparedStatement psB = preparedStatement(b, tableInputB.getConnection());
				ResultSet rsA = psA.executeQuery();
				ResultSet rsB = psB.executeQuery()
		) {

			Context context = createContext(a, b, rsA, rsB);
			Status status = Status.CONTINUE;

			while (status != Status.FINISHED) {
				status = compareInternal(context, equalizer, listener);
			}
		}
	}

	protected Context createContext(Table a, Table b, ResultSet rsA, ResultSet rsB) throws SQLException {
		DbUtils.initializeColumnTypes(rsA, a.getColumns());
		DbUtils.initializeColumnTypes(rsB, b.getColumns());
		// moveNext loads the first key of each side, so the loop starts with both current rows in
		// place; an empty side starts with a null id.
		return new Context(a, b, rsA, rsB).moveNext();
	}

	protected PreparedStatement preparedStatement(Table table, Connection conn) throws SQLException {
		String sql = buildSql(table);
		log.debug("查询: {}", sql);
		return preparedStatement(conn, sql);
	}

	protected String buildSql(Table table) {
		StringBuilder stringBuilder = new StringBuilder();

		String primaryKeysJoinString = Arrays.stream(table.getPrimaryKeyColumns())
				.map(Column::getName)
				.collect(Collectors.joining(", "));

		String columnsJoinString = Arrays.stream(table.getColumns())
				.map(Column::getName)
				.collect(Collectors.joining(", "));

		stringBuilder
				.append("SELECT ")
				.append(columnsJoinString)
				.append(" FROM ")
				.append(table.getName());

		if (StringUtils.hasText(table.getWhereCondition())){
			stringBuilder
					.append(" WHERE ")
					.append(table.getWhereCondition());
		}

		// The ORDER BY on the key columns is what makes the merge in compareInternal valid, so
		// both databases must order keys the way Id.compareTo does.
		stringBuilder
				.append(" ORDER BY ")
				.append(primaryKeysJoinString);

		return stringBuilder.toString();
	}

	protected PreparedStatement preparedStatement(Connection conn, String sql) throws SQLException {
		DatabaseMetaData databaseMetaData = conn.getMetaData();
		String databaseProductName = databaseMetaData.getDatabaseProductName();

		// Forward-only, read-only statements let drivers stream rows instead of buffering the
		// whole table.
		PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		if (databaseProductName.startsWith("Oracle")) {
			// Oracle fetches 10000 rows per round trip, and the MySQL driver treats
			// Integer.MIN_VALUE as a request to stream rows one at a time; other databases keep
			// their driver default.
			ps.setFetchSize(10000);
		} else if (databaseProductName.startsWith("MySQL") || databaseProductName.startsWith("MariaDB")) {
			ps.setFetchSize(Integer.MIN_VALUE);
		}
		return ps;
	}

	protected Status compareInternal(Context context, SqlEqualizer<ResultSet> normalColumnsEqualizer,
									 TableListener listener) throws SQLException {

		Id idA = context.getIdA();
		Id idB = context.getIdB();

		// A null id means that side has no more rows, so both null means both are used up.
		if (idA == null && idB == null) {
			return Status.FINISHED;
		}

		log.debug("Comparing idA = {}, idB = {}", idA, idB);

		// 左侧空，剩下都是 onlyInB
		if (idA == null) {
			listener.onOnlyInB(idB);
			// Reports every remaining row of B in this call, so the loop ends without another
			// round.
			while (context.nextIdB()) {
				listener.onOnlyInB(context.getIdB());
			}
			return Status.FINISHED;
		}

		// 右侧空，剩下都是 onlyInA
		if (idB == null) {
			listener.onOnlyInA(idA);
			while (context.nextIdA()) {
				listener.onOnlyInA(context.getIdA());
			}
			return Status.FINISHED;
		}

		// Example: A holds keys 1, 3 and B holds 2, 3; 1 < 2 reports 1 only in A and advances A,
		// then 3 > 2 reports 2 only in B and advances B, then 3 = 3 compares the row contents.
		// Only the smaller side advances, so the other row waits for a possible match.
		int compareTo = idA.compareTo(idB);

		if (compareTo < 0) {
			listener.onOnlyInA(idA);
			context.nextIdA();
			return Status.CONTINUE;
		} else if (compareTo > 0) {
			listener.onOnlyInB(idB);
			context.nextIdB();
			return Status.CONTINUE;
		}

		compareNormalColumns(context, idA, normalColumnsEqualizer, listener);

		return Status.CONTINUE;
	}

	protected void compareNormalColumns(Context context, Id id, SqlEqualizer<ResultSet> normalColumnsEqualizer,
										TableListener listener) throws SQLException {

		boolean isNormalColumnsEqual;

		// A given equalizer sees both result sets positioned on the matching row; without one,
		// values are compared column by column.
		if (normalColumnsEqualizer != null) {
			isNormalColumnsEqual = normalColumnsEqualizer.equals(context.getResultSetA(), context.getResultSetB());
		} else {
			isNormalColumnsEqual = isNormalColumnsEqual(context);
		}

		if (isNormalColumnsEqual) {
			listener.onIdentical(id);
		} else {
			listener.onDifferent(id);
		}

		// Advances both sides past the matched key.
		context.moveNext();
	}

	protected boolean isNormalColumnsEqual(Context context) throws SQLException {
		Table tableA = context.getTableA();
		Table tableB = context.getTableB();

		Column[] normalColumnsA = tableA.getNormalColumns();
		Column[] normalColumnsB = tableB.getNormalColumns();

		// Normal column i is read at JDBC position keyCount + i + 1, so with two key columns the
		// first normal column is read at position 3; the select list from getColumns must start
		// with the key columns.
		int length = tableA.getPrimaryKeyColumns().length;

		for (int i = 0; i < normalColumnsA.length; i++) {
			Column columnA = normalColumnsA[i];
			Column columnB = normalColumnsB[i];

			Object valueA = JdbcUtils.getResultSetValue(context.getResultSetA(), length + i + 1, columnA.getType());
			Object valueB = JdbcUtils.getResultSetValue(context.getResultSetB(), length + i + 1, columnB.getType());

			// deepEquals also compares arrays such as byte[] by content; the first mismatch is
			// logged and ends the scan.
			if (!Objects.deepEquals(valueA, valueB)) {
				log.info("Difference found: id = {}, tableA column name = '{}', valueA ='{}', tableB column name = '{}', valueB = '{}'", context.getIdA(), columnA.getName(), valueA, columnB.getName(), valueB);
				return false;
			}
		}

		return true;
	}

	private void validate(Table a, Table b) {
		if (a.getColumns().length != b.getColumns().length) {
			throw new IllegalArgumentException("tableA and tableB must have the same number of columns");
		}

		if (a.getPrimaryKeyColumns().length != b.getPrimaryKeyColumns().length) {
			throw new IllegalArgumentException("tableA and tableB must have the same number of primary key columns");
		}
	}

	/**
	 * CONTINUE asks compare for another round; FINISHED ends the loop.
	 */
	protected enum Status {
		FINISHED,
		CONTINUE
	}

	/**
	 * The tables and result sets are fixed, while idA and idB hold the key of the current row on
	 * each side and become null once that side has no more rows.
	 */
	@Data
	protected static class Context {
		private final Table tableA;
		private final Table tableB;

		private final ResultSet resultSetA;
		private final ResultSet resultSetB;

		private Id idA;
		private Id idB;

		protected Context moveNext() throws SQLException {
			nextIdA();
			nextIdB();
			return this;
		}

		/**
		 * Returns false when the next key is null, which compareInternal treats as the end of side
		 * A.
		 */
		protected boolean nextIdA() throws SQLException {
			idA = DbUtils.getNextId(tableA.getPrimaryKeyColumns(), resultSetA);
			return idA != null;
		}

		protected boolean nextIdB() throws SQLException {
			idB = DbUtils.getNextId(tableB.getPrimaryKeyColumns(), resultSetB);
			return idB != null;
		}
	}
}
