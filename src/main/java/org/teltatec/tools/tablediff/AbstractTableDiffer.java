package org.teltatec.tools.tablediff;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The AbstractTableDiffer class.
 */
@Deprecated()
public abstract class AbstractTableDiffer implements TableDiffer {
    private static final Logger log = LoggerFactory.getLogger(AbstractTableDiffer.class);

    /**
     * Performs a merge-join over both tables. Both queries are sorted by primary key, and the
     * cursors are advanced so the lower id is reported as present on one side only.
     */
    @Override
    public void diff(Comparison comparison, Observer observer) throws SQLException {
        //目前仅当主键相同时才能进行比较
        Table table1 = comparison.getTable1();
        Table table2 = comparison.getTable2();
        Columns columns = comparison.getColumns();
        Id startId = comparison.getStartId();

        // 打开第一个数据库可能的数据库连接（例如连接池）, 以便读数据。
        try (Connection conn1 = table1.getDataSource().getConnection();
             // 打开第二个数据库可能的数据库连接（例如连接池）, 以便读数据。
             Connection conn2 = table2.getDataSource().getConnection();
             //准备第一个数据库的语句
             PreparedStatement ps1 = preparedStatement(conn1, table1.getName(), columns, startId);
             // 准备第二个数据库的语句
             PreparedStatement ps2 = preparedStatement(conn2, table2.getName(), columns, startId);
             // 开始查询第一个数据集
             ResultSet rs1 = ps1.executeQuery();
             // 开始查询第二个数据集
             ResultSet rs2 = ps2.executeQuery()
        ) {

            // buildContext
            Context context = buildContext(rs1, columns);

            Status status = Status.CONTINUE;
            // Each compare call handles at most one pair of ids. The loop stops when compare
            // returns FINISHED.
            while (status == Status.CONTINUE) {
                status = compare(context, rs1, rs2, columns, observer);
            }

        }

    }

    /**
     * Preparedstatement preparedstatement.
     *
     * @param conn       the conn
     * @param tableName        the table name
     * @param columns    the columns
     * @param startId    the start id
     * @return the preparedstatement
     * @throws SQLException the sql exception
     */
    protected PreparedStatement preparedStatement(Connection conn, String tableName, Columns columns, Id startId) throws SQLException {
        StringBuilder sqlBuilder = new StringBuilder();
        List<Object> params = new ArrayList<>();
        buildSql(tableName, columns, startId, sqlBuilder, params);

        String sql = sqlBuilder.toString();
        log.debug("Executing query: {}", sql);

        PreparedStatement ps = conn.prepareStatement(sql,
                ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY
        );
        //设置查询数据以流的形式(stream)返回，如果不设置该值，是的jdbc会把查询结果放到本地缓存，
        //当数据量特别大时，会导致内存溢出
        ps.setFetchSize(Integer.MIN_VALUE);

        // Parameters are bound only when startId is present, which is exactly when buildSql added
        // a WHERE clause.
        if (startId != null) {
            log.debug("Start id from(exclusive): {}", startId);
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
        }

        return ps;
    }

    /**
     * Build sql.
     *
     * @param tableName     tableName
     * @param columns        columns
     * @param startId        start id
     * @param stringBuilder string builder
     * @param params         params
     */
    protected static void buildSql(String tableName, Columns columns, Id startId, StringBuilder stringBuilder, List<Object> params) {
        String[] pkNames = columns.getPkNames();
        String pkNamesJoinString = String.join(", ", pkNames);
        // Key columns come first in the select list. getNextId and equals depend on these
        // positions: keys at 1..k, other columns after them.
        stringBuilder.append("SELECT ").append(pkNamesJoinString)
                .append(columns.getNames().length == 0 ? "" : ", ").append(String.join(", ", columns.getNames()))
                .append(" FROM ").append(tableName);

        //from(exclusive)
        //排除 = [x, y, z]
        //包含 x > ? or (x = ? and y > ?) or (x = ? and y = ? and z > ?)

        if (startId != null) {
            stringBuilder.append(" WHERE ");
            buildSqlWhere(pkNames, startId.getValues(), stringBuilder, params);
        }

        // Ordering by the full key is required for the merge in compare. Both tables must sort the
        // keys the same way as Id.compareTo.
        stringBuilder.append(" ORDER BY ").append(pkNamesJoinString);
    }

    /**
     * Build sql where.
     *
     * @param pkNames           the pk names
     * @param startIdValues     the start id values
     * @param stringBuilder the string builder
     * @param params        the params
     */
    protected static void buildSqlWhere(String[] pkNames, Object[] startIdValues, StringBuilder stringBuilder, List<Object> params) {
        // x > ? or (x = ? and y > ?) or (x = ? and y = ? and z > ?)
        for (int i = 0; i < pkNames.length; i++) {
            // The first term has no parentheses of its own. For [x, y] the result is "x > ? or (x
            // = ? and y > ?)" with params [vx, vx, vy].
            if (i > 0) {
                stringBuilder.append(" or ");
                stringBuilder.append("(");
            }
            for (int j = 0; j <= i; j++) {
                if (j > 0) {
                    stringBuilder.append(" and ");
                }
                stringBuilder.append(pkNames[j]);
                params.add(startIdValues[j]);
                if (j < i) {
                    stringBuilder.append(" = ?");
                } else {
                    // The comparison is strict, so the startId row itself is left out: resumption
                    // is exclusive.
                    stringBuilder.append(" > ?");
                }
            }
            if (i > 0) {
                stringBuilder.append(")");
            }
        }
    }


    /**
     * Diff status.
     *
     * @param context the context
     * @param rs1     the rs 1
     * @param rs2     the rs 2
     * @param columns the columns
     * @param observer     the callback
     * @return the status
     * @throws SQLException the sql exception
     */
    protected Status compare(Context context, ResultSet rs1, ResultSet rs2, Columns columns, Observer observer) throws SQLException {
        // A held id from the previous round is reused, so only the side that was advanced reads a
        // new row.
        Id id1 = context.id1 == null ? getNextId(rs1, context) : context.id1;
        Id id2 = context.id2 == null ? getNextId(rs2, context) : context.id2;

        if (id1 == null && id2 == null) {
            //都没有，结束
            return Status.FINISHED;
        }

        log.debug("id1 = {}, id2 = {}", id1, id2);

        if (id1 == null) {
            // 1没有，仅 2
            observer.updateOnlyIn2(id2);
            // Once one side runs out, every remaining row on the other side is reported and the
            // comparison ends.
            addRemainIds(rs2, context, observer::updateOnlyIn2);
            return Status.FINISHED;
        }

        if (id2 == null) {
            // 2没有，仅 1
            observer.updateOnlyIn1(id1);
            addRemainIds(rs1, context, observer::updateOnlyIn1);
            return Status.FINISHED;
        }

        // 1和2都有，进行对 id 比较
        int compareTo = id1.compareTo(id2);
        // The smaller id is present only on its own side. The larger id is kept in the context,
        // and only the smaller side advances.
        if (compareTo < 0) {
            //id1 在 id2 "前面", 继续 2
            observer.updateOnlyIn1(id1);
            context.update(null, id2);
        } else if (compareTo > 0) {
            //id1 在 id2 "后面", 继续 1
            observer.updateOnlyIn2(id2);
            context.update(id1, null);
        } else if (equals(rs1, rs2, id1, context, columns)) {
            observer.updateIdentical(id1);
            // 完全一样, 都继续
            context.update(null, null);
        } else {
            //不一样，都继续
            observer.updateDifferent(id1);
            context.update(null, null);
        }

        //继续
        return Status.CONTINUE;
    }

    /**
     * Gets next id.
     *
     * @param resultSet the rs
     * @param context   the context
     * @return the next id
     * @throws SQLException the sql exception
     */
    protected Id getNextId(ResultSet resultSet, Context context) throws SQLException {
        // Key values are read with the types held in the Context, so both sides produce Ids of the
        // same class for compareTo.
        if (resultSet.next()) {
            int pkNamesCount = context.getPkNamesCount();
            Object[] id = new Object[pkNamesCount];
            for (int i = 0; i < pkNamesCount; i++) {
                //从1开始
                id[i] = resultSet.getObject(i + 1, context.getPkTypes()[i]);
            }
            return new Id(id);
        }
        return null;
    }


    /**
     * Context build context.
     *
     * @param resultSet  the rs
     * @param columns the columns
     * @return the context
     * @throws SQLException the sql exception
     */
    protected Context buildContext(ResultSet resultSet, Columns columns) throws SQLException {
        ResultSetMetaData metaData = resultSet.getMetaData();
        int pkNamesCount = columns.getPkNames().length;

        //主键的类型
        Class<?>[] pkTypes = columns.getPkTypes();
        //其他字段的类型
        Class<?>[] types = columns.getTypes();
        // Types are derived only when Columns does not supply them. Keys come from columns 1..k
        // and the rest from k+1 onward.
        if (pkTypes == null) {
            pkTypes = new Class<?>[pkNamesCount];
            for (int i = 0; i < pkNamesCount; i++) {
                //主键列从第1列开始
                pkTypes[i] = sqlTypeToClass(metaData.getColumnType(i + 1));
            }
        }

        if (types == null) {
            int namesCount = columns.getNames().length;
            types = new Class<?>[namesCount];
            for (int i = 0; i < namesCount; i++) {
                //跳过主键列，从第 pkNamesCount + 1 列开始
                types[i] = sqlTypeToClass(metaData.getColumnType(pkNamesCount + i + 1));
            }
        }

        log.debug("pk types = {}, other column types ={}", pkTypes, types);
        return new Context(pkTypes, types);
    }

    /**
     * Sql to java类型.
     *
     * @param sqlType sqlType
     * @return java.lang.Class<?> class<?>
     */
    protected Class<?> sqlTypeToClass(int sqlType) {
        switch (sqlType) {
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return Integer.class;
            case Types.BIGINT:
                return Long.class;
            case Types.FLOAT:
            case Types.DOUBLE:
                return Double.class;
            case Types.DECIMAL:
                // NUMERIC is not listed here and falls to String, unlike SqlTypeUtils.
                return BigDecimal.class;
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIME:
                return Date.class;
            case Types.BOOLEAN:
                return Boolean.class;
            case Types.BLOB:
                return byte[].class;
            default:
                return String.class;
        }
    }

    /**
     * Add remain ids.
     *
     * @param rs  the resultSet
     * @param context the context
     * @param add     the add
     * @throws SQLException the sql exception
     */
    protected void addRemainIds(ResultSet rs, Context context, Consumer<Id> add) throws SQLException {
        // Drains the result set until the end, passing each id to the consumer.
        while (true) {
            Id nextId = getNextId(rs, context);
            if (nextId == null) {
                break;
            }
            add.accept(nextId);
        }
    }

    /**
     * Equals boolean.
     *
     * @param rs1     the rs 1
     * @param rs2     the rs 2
     * @param id      the id
     * @param context the context
     * @param columns the columns
     * @return the boolean
     * @throws SQLException the sql exception
     */
    protected boolean equals(ResultSet rs1, ResultSet rs2, Id id, Context context, Columns columns) throws SQLException {
        //从第几列以后开始索引
        final int pkNamesCount = context.getPkNamesCount();
        //要对比的列数量
        final int namesCount = context.getNamesCount();
        //列类型
        final Class<?>[] columnTypes = context.getTypes();
        for (int i = 0; i < namesCount; i++) {
            Class<?> columnType = columnTypes[i];
            //从pkNamesCount+1开始索引
            Object val1 = rs1.getObject(pkNamesCount + i + 1, columnType);
            Object val2 = rs2.getObject(pkNamesCount + i + 1, columnType);
            // Values are compared with deepEquals on the converted objects, so byte arrays by
            // content. A null on both sides counts as equal. The first differing column stops the
            // scan.
            if (!Objects.deepEquals(val1, val2)) {
                log.info("Difference found: id = {}, column name = '{}', value1 ='{}', value2 = '{}'",
                        id,
                        columns.getNames()[i],
                        val1,
                        val2);
                return false;
            }
        }
        return true;
    }

    /**
     * The type Context.
     */
    @Data
    protected static class Context {
        /**
         * Pk types class [ ].
         */
        private final Class<?>[] pkTypes;
        /**
         * Types class [ ].
         */
        private final Class<?>[] types;
        /**
         * Pk names count int.
         */
        private final int pkNamesCount;
        /**
         * Names count int.
         */
        private final int namesCount;
        /**
         * Id 1.
         */
        private Id id1;
        /**
         * Id 2.
         */
        private Id id2;

        /**
         * Instantiates a new Context.
         *
         * @param pkTypes the pk types
         * @param types   the types
         */
        protected Context(Class<?>[] pkTypes, Class<?>[] types) {
            this.pkTypes = pkTypes;
            this.types = types;
            // Both counts are fixed when the Context is built from the array lengths. A null array
            // here throws NullPointerException.
            this.pkNamesCount = pkTypes.length;
            this.namesCount = types.length;
        }

        /**
         * Update.
         *
         * @param id1 the id 1
         * @param id2 the id 2
         */
        public void update(Id id1, Id id2) {
            // Both ids are always replaced together. A null side means read that side's next row
            // in the next compare.
            this.id1 = id1;
            this.id2 = id2;
        }
    }

    /**
     * The enum Status.
     */
    protected enum Status {
        /**
         * Finished status.
         */
        FINISHED,
        /**
         * Continue status.
         */
        CONTINUE
    }
}
