package GardeZa;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Statements on the tables of a cache database: opening the database, looking a table up,
 * reading, filling and dropping it.
 */
public class SchemaLookup {

  public static DbSession openConnection(String driverName, String connectionString, ConnectionState options)
      throws SQLException {
    DbSession session = new DbSession(driverName, connectionString, options);
    session.connect();
    return session;
  }

  /**
   * Looks the table up in the database's catalog; an empty schema means any schema.
   */
  public static boolean tableExists(DbSession session, TableRef table, String schema) throws SQLException {
    DatabaseMetaData meta = session.getMetaData();
    ResultSet rs = meta.getTables(null, StringUtil.isNullOrEmpty(schema) ? null : schema, table.getTable(), null);
    try {
      return rs.next();
    } finally {
      rs.close();
    }
  }

  public static boolean tableExists(DbSession session, TableRef table) throws SQLException {
    return tableExists(session, table, session.getSchema());
  }

  public static void executeStatement(DbSession session, String sql) throws SQLException {
    session.prepare(sql, false);
    session.execute();
  }

  public static void executeSql(DbSession session, String sql) throws SQLException { executeStatement(session, sql); }

  /**
   * Runs the statement with the values bound to its parameter markers in order.
   */
  public static void executeWithParameters(DbSession session, String sql, List<?> values) throws SQLException {
    session.prepare(sql, false);
    for (Object value : values) {
      session.addParameter(sqlTypeOf(value), value);
    }
    session.execute();
  }

  private static int sqlTypeOf(Object value) {
    if (value instanceof Integer) return DbSession.INTEGER;
    if (value instanceof Long) return DbSession.BIGINT;
    if (value instanceof Double) return DbSession.DOUBLE;
    if (value instanceof BigDecimal) return DbSession.DECIMAL;
    if (value instanceof Timestamp) return DbSession.TIMESTAMP;
    return DbSession.VARCHAR;
  }

  /**
   * SELECT of every column of the table; the condition, when given, becomes the WHERE clause.
   */
  public static String buildSelectQuery(DbSession session, TableRef table, String condition) {
    String query = "SELECT * FROM " + session.renderQualified(table);
    if (!StringUtil.isNullOrEmpty(condition)) {
      query += " WHERE " + condition;
    }
    return query;
  }

  public static String buildSelect(DbSession session, TableRef table, String condition) { return buildSelectQuery(session, table, condition); }

  public static void dropTable(DbSession session, TableRef table) throws SQLException {
    executeStatement(session, "DROP TABLE " + session.renderQualified(table));
  }

  /**
   * The names of the columns of the table, in the order the database lists them.
   */
  public static String[] getColumnNames(Connection connection, String tableName) throws SQLException {
    List<String> names = new ArrayList<String>();
    ResultSet rs = connection.getMetaData().getColumns(null, null, tableName, null);
    try {
      while (rs.next()) {
        names.add(rs.getString("COLUMN_NAME"));
      }
    } finally {
      rs.close();
    }
    return names.toArray(new String[names.size()]);
  }
}
