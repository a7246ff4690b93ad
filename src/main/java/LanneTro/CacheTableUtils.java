package LanneTro;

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
public class CacheTableUtils {

  public static JdbcCommand open(String driverName, String connectionString, CacheOptions options) throws SQLException {
    JdbcCommand command = new JdbcCommand(driverName, connectionString, options);
    command.open();
    return command;
  }

  public static JdbcCommand openTable(String driverName, String connectionString, CacheOptions options) throws SQLException { return open(driverName, connectionString, options); }

  /**
   * Looks the table up in the database's catalog; an empty schema means any schema.
   */
  public static boolean tableExists(JdbcCommand command, SqlIdentifier table, String schema) throws SQLException {
    DatabaseMetaData meta = command.getMetaData();
    ResultSet rs = meta.getTables(null, StringUtil.isNullOrEmpty(schema) ? null : schema, table.getName(), null);
    try {
      return rs.next();
    } finally {
      rs.close();
    }
  }

  public static boolean tableExists(JdbcCommand command, SqlIdentifier table) throws SQLException {
    return tableExists(command, table, command.getSchema());
  }

  public static boolean exists(JdbcCommand command, SqlIdentifier table) throws SQLException { return tableExists(command, table); }

  public static void executeSql(JdbcCommand command, String sql) throws SQLException {
    command.prepare(sql, false);
    command.execute();
  }

  public static void execute(JdbcCommand command, String sql) throws SQLException { executeSql(command, sql); }

  /**
   * Runs the statement with the values bound to its parameter markers in order.
   */
  public static void executeInsert(JdbcCommand command, String sql, List<?> values) throws SQLException {
    command.prepare(sql, false);
    for (Object value : values) {
      command.addParameter(sqlTypeOf(value), value);
    }
    command.execute();
  }

  public static void execute(JdbcCommand command, String sql, List<?> values) throws SQLException { executeInsert(command, sql, values); }

  private static int sqlTypeOf(Object value) {
    if (value instanceof Integer) return 4;
    if (value instanceof Long) return -5;
    if (value instanceof Double) return 8;
    if (value instanceof BigDecimal) return 3;
    if (value instanceof Timestamp) return 93;
    return 12;
  }

  /**
   * SELECT of every column of the table; the condition, when given, becomes the WHERE clause.
   */
  public static String buildSelect(JdbcCommand command, SqlIdentifier table, String condition) {
    String query = "SELECT * FROM " + command.quoteQualifiedName(table);
    if (!StringUtil.isNullOrEmpty(condition)) {
      query += " WHERE " + condition;
    }
    return query;
  }

  public static void dropTable(JdbcCommand command, SqlIdentifier table) throws SQLException {
    executeSql(command, "DROP TABLE " + command.quoteQualifiedName(table));
  }

  public static void drop(JdbcCommand command, SqlIdentifier table) throws SQLException { dropTable(command, table); }

  /**
   * The names of the columns of the table, in the order the database lists them.
   */
  public static String[] listColumns(Connection connection, String tableName) throws SQLException {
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
