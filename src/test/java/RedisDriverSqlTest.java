import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cdata.jdbc.redis.RedisConnection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The statements are made as the connection makes them once its licence check has passed:
// through its class factory.
class RedisDriverSqlTest {
  private Process redis;
  private String url;
  private RedisConnection c;
  @TempDir Path schemas;

  @BeforeEach
  void startRedis() throws Exception {
    int port;
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    redis = new ProcessBuilder("redis-server", "--port", "" + port, "--save", "").start();
    for (int i = 0; i < 100; i++) {
      try (Socket s = new Socket("127.0.0.1", port)) {
        break;
      } catch (java.io.IOException notYet) {
        Thread.sleep(50);
      }
    }
    Class.forName("cdata.jdbc.redis.RedisDriver");
    // A Location folder that exists is accepted (the check once wanted a file there).
    url = "jdbc:redis:Server=127.0.0.1;Port=" + port + ";AuthScheme=NONE;Location=" + schemas + ";Other=";
    c = (RedisConnection) DriverManager.getConnection(url);
  }

  @AfterEach
  void stopRedis() throws Exception {
    c.close();
    redis.destroy();
    redis.waitFor();
  }

  // The rows of a query, each as its columns' values joined by spaces, sorted.
  private List<String> rows(String sql, String... params) throws Exception {
    PreparedStatement ps = c.createClassFactory().createPreparedStatement(sql, c);
    for (int i = 0; i < params.length; i++)
      ps.setString(i + 1, params[i]);
    List<String> rows = new ArrayList<>();
    try (ResultSet rs = ps.executeQuery()) {
      while (rs.next()) {
        StringBuilder row = new StringBuilder();
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
          row.append(i > 1 ? " " : "").append(rs.getString(i));
        rows.add(row.toString());
      }
    }
    Collections.sort(rows);
    return rows;
  }

  @Test
  void batchInsertAsCsvToRedisMakesItReadsBackWithSelect() throws Exception {
    PreparedStatement insert = c.createClassFactory().createPreparedStatement(
        "INSERT INTO Keys (RedisKey, Value, ValueIndex, RedisType) VALUES (?, ?, ?, ?)", c);
    c.setAutoCommit(false);
    for (String[] row : new String[][] {{"user:1", "Alice", "name", "hash"}, {"user:1", "30", "age", "hash"}, {"user:2", "O'Brien", "name", "hash"}}) {
      insert.clearParameters();
      for (int i = 0; i < row.length; i++)
        insert.setString(i + 1, row[i]);
      insert.addBatch();
    }
    assertArrayEquals(new int[] {1, 1, 1}, insert.executeBatch());
    c.commit();
    assertEquals(List.of("user:1 age 30 hash null", "user:1 name Alice hash null", "user:2 name O'Brien hash null"),
        rows("SELECT RedisKey, ValueIndex, Value, RedisType, ValueScore FROM Keys"));
    assertEquals(List.of("user:2 name O'Brien hash null"), rows("SELECT * FROM Keys WHERE RedisKey = ?", "user:2"));
    assertEquals(List.of("user:2 name O'Brien hash null"), rows("SELECT Keys.* FROM Keys WHERE RedisKey = ?", "user:2"));
    // The provider filters by key only; the engine applies the rest of the WHERE and the aggregates.
    assertEquals(List.of("user:1 name Alice hash null"), rows("SELECT k.* FROM Keys k WHERE k.Value = ?", "Alice"));
    assertEquals(List.of("user:1 age 30 hash null", "user:1 name Alice hash null"), rows("SELECT * FROM Keys WHERE Value = ? OR ValueIndex = ?", "Alice", "age"));
    assertEquals(List.of("user:2 name O'Brien hash null"), rows("SELECT * FROM Keys WHERE RedisKey <> ?", "user:1"));
    assertEquals(List.of("user:1 2 Alice", "user:2 1 O'Brien"), rows("SELECT RedisKey, COUNT(*), MAX(Value) FROM Keys GROUP BY RedisKey"));
    assertEquals(List.of("user:1 30", "user:2 O'Brien"), rows("SELECT RedisKey, Value FROM Keys WHERE Value IN (?, ?)", "30", "O'Brien"));
    assertEquals(List.of("30"), rows("SELECT CAST(Value AS INTEGER) FROM Keys WHERE ValueIndex = ?", "age"));
    assertEquals(List.of("user:1", "user:2"), rows("SELECT DISTINCT RedisKey FROM Keys"));
    assertEquals(List.of("2"), rows("SELECT COUNT(DISTINCT RedisKey) FROM Keys"));
    assertEquals(List.of("user:1"), rows("SELECT x.k FROM (SELECT RedisKey AS k FROM Keys WHERE ValueIndex = 'age') x"));
    assertEquals(List.of("user:2 x"), rows("SELECT RedisKey, 'x' FROM Keys WHERE RedisKey = 'user:2'"));
    assertEquals(List.of("1 a"), rows("SELECT 1 AS one, 'a' AS two"));
    assertEquals(List.of("user:2"), rows("SELECT RedisKey FROM Keys WHERE RedisKey NOT IN (SELECT RedisKey FROM Keys WHERE ValueIndex = 'age')"));
    assertEquals(List.of("user:2"), rows("SELECT RedisKey FROM Keys WHERE Value IN (SELECT Value FROM Keys WHERE RedisKey = 'user:2')"));
    assertEquals(List.of("user:2"), rows("SELECT a.RedisKey FROM Keys a WHERE NOT EXISTS"
        + " (SELECT b.RedisKey FROM Keys b WHERE b.RedisKey = a.RedisKey AND b.ValueIndex = 'age')"));
    assertEquals(List.of("30 a", "Alice n", "O'Brien n"), rows("SELECT Value, CASE WHEN ValueIndex = 'age' THEN 'a' ELSE 'n' END FROM Keys"));
    assertEquals(List.of("O'Brien", "user:1", "user:2"), rows("SELECT RedisKey FROM Keys UNION SELECT Value FROM Keys WHERE RedisKey = 'user:2'"));
    // A bottom-query value takes the top column's type, so the same value is one row.
    assertEquals(List.of("30"), rows("SELECT CAST(Value AS INTEGER) FROM Keys WHERE ValueIndex = 'age' UNION SELECT Value FROM Keys WHERE ValueIndex = 'age'"));
    // ORDER BY a select-list position; rows() sorts, so the order is read here.
    List<String> values = new ArrayList<>();
    try (ResultSet rs = c.createClassFactory().createStatement(c).executeQuery("SELECT RedisKey, Value FROM Keys ORDER BY 1 DESC, 2")) {
      while (rs.next())
        values.add(rs.getString(2));
    }
    assertEquals(List.of("O'Brien", "30", "Alice"), values);
    // A prepared UNION, a parameter on each side, sorted as a whole.
    PreparedStatement union = c.createClassFactory().createPreparedStatement(
        "SELECT RedisKey FROM Keys WHERE ValueIndex = ? UNION SELECT Value FROM Keys WHERE RedisKey = ? ORDER BY 1 DESC", c);
    union.setString(1, "age");
    union.setString(2, "user:2");
    values.clear();
    try (ResultSet rs = union.executeQuery()) {
      while (rs.next())
        values.add(rs.getString(1));
    }
    assertEquals(List.of("user:1", "O'Brien"), values);
    // A self-join: each side's columns are read under its alias.
    assertEquals(List.of("user:1 Alice 30"), rows("SELECT a.RedisKey, a.Value, b.Value FROM Keys a JOIN Keys b ON a.RedisKey = b.RedisKey"
        + " WHERE a.ValueIndex = 'name' AND b.ValueIndex = 'age'"));
    assertEquals(List.of("user:1 name Alice hash null user:1 age 30 hash null"), rows("SELECT * FROM Keys a JOIN Keys b ON a.RedisKey = b.RedisKey"
        + " WHERE a.ValueIndex = 'name' AND b.ValueIndex = 'age'"));
    assertEquals(List.of("user:1 name Alice hash null 30"), rows("SELECT a.*, b.Value FROM Keys a JOIN Keys b ON a.RedisKey = b.RedisKey"
        + " WHERE a.ValueIndex = 'name' AND b.ValueIndex = 'age'"));
    // A backslash in a LIKE pattern stands for itself, as in a Windows path.
    c.createClassFactory().createStatement(c).executeUpdate("INSERT INTO Keys (RedisKey, Value, RedisType) VALUES ('path', 'C:\\dir\\a.txt', 'string')");
    assertEquals(List.of("path"), rows("SELECT RedisKey FROM Keys WHERE Value LIKE 'C:\\dir\\%'"));
    // An empty cell is stored as an empty string and read back; it no longer stops the whole SELECT.
    c.createClassFactory().createStatement(c).executeUpdate("INSERT INTO Keys (RedisKey, Value, RedisType) VALUES ('empty', '', 'string')");
    assertEquals(List.of("empty "), rows("SELECT RedisKey, Value FROM Keys WHERE Value = ''"));
  }

  @Test
  void updateAndDeleteChangeTheKeysTheyNameAndTheSystemTablesListKeys() throws Exception {
    Statement st = c.createClassFactory().createStatement(c);
    st.executeUpdate("INSERT INTO Keys (RedisKey, Value, ValueIndex, RedisType) VALUES ('user:1', 'Alice', 'name', 'hash')");
    st.executeUpdate("INSERT INTO Keys (RedisKey, Value, ValueIndex, RedisType) VALUES ('user:1', '30', 'age', 'hash')");
    st.executeUpdate("INSERT INTO Keys (RedisKey, Value, ValueIndex, RedisType) VALUES ('user:2', 'Bob', 'name', 'hash')");
    // The whole primary key named, then only its RedisKey part: its rows are looked up first.
    assertEquals(1, st.executeUpdate("UPDATE Keys SET Value = 'Al' WHERE RedisKey = 'user:1' AND ValueIndex = 'name'"));
    assertEquals(2, st.executeUpdate("UPDATE Keys SET Value = '31' WHERE RedisKey = 'user:1'"));
    assertEquals(1, st.executeUpdate("DELETE FROM Keys WHERE RedisKey = 'user:2'"));
    assertEquals(List.of("user:1 age 31", "user:1 name 31"), rows("SELECT RedisKey, ValueIndex, Value FROM Keys"));
    // The keys user:* are the table user: a row a key, a column a hash field.
    assertEquals(1, st.executeUpdate("UPDATE user SET age = '32' WHERE RedisKey = 'user:1'"));
    assertEquals(List.of("user:1 31 32"), rows("SELECT RedisKey, name, age FROM user"));
    // A row updated through its result set, the key columns selected in another order than the table's.
    try (ResultSet rs = st.executeQuery("SELECT ValueIndex, Value, RedisKey FROM Keys")) {
      while (rs.next() && !rs.getString(1).equals("name"));
      rs.updateString("Value", "Eve");
      rs.updateRow();
    }
    assertEquals(List.of("user:1 age 32", "user:1 name Eve"), rows("SELECT RedisKey, ValueIndex, Value FROM Keys"));
    // In a batch, as CSVtoRedis runs its statements, each UPDATE reads its own WHERE.
    PreparedStatement update = c.createClassFactory().createPreparedStatement("UPDATE Keys SET Value = ? WHERE RedisKey = ? AND ValueIndex = ?", c);
    c.setAutoCommit(false);
    update.setString(1, "Ann");
    update.setString(2, "user:1");
    update.setString(3, "name");
    update.addBatch();
    assertArrayEquals(new int[] {1}, update.executeBatch());
    c.commit();
    assertEquals(List.of("Ann"), rows("SELECT Value FROM Keys WHERE RedisKey = 'user:1' AND ValueIndex = 'name'"));

    assertEquals(List.of("Keys TABLE", "user TABLE"), rows("SELECT TableName, TableType FROM sys_tables"));
    assertEquals(List.of("RedisKey 12 true", "RedisType 12 false", "Value 12 false", "ValueIndex 12 true", "ValueScore 8 false"),
        rows("SELECT ColumnName, DataType, IsKey FROM sys_tablecolumns WHERE TableName = 'Keys'"));
  }

  @Test
  void metadataQueriesPreparedParametersAndTheFlushProcedure() throws Exception {
    // A key table whose name holds a closing bracket is read under its bracketed name, ']' doubled.
    c.createClassFactory().createStatement(c).executeUpdate("INSERT INTO Keys (RedisKey, Value, ValueIndex, RedisType) VALUES ('a]b:1', 'Cy', 'name', 'hash')");
    assertEquals(List.of("a]b:1 Cy"), rows("SELECT RedisKey, name FROM [a]]b]"));
    c.createClassFactory().createStatement(c).executeUpdate("INSERT INTO Keys (RedisKey, Value, RedisType) VALUES ('greeting', 'hello', 'string')");
    // The queries RedisDatabaseMetaData runs for getTables and getColumns, read by their labels.
    PreparedStatement tables = c.createClassFactory().createPreparedStatement("SELECT CatalogName AS TABLE_CAT, SchemaName AS TABLE_SCHEM, "
        + "TableName AS TABLE_NAME, TableType AS TABLE_TYPE, Description AS REMARKS FROM sys_tablesviews WHERE TableName = ?", c);
    tables.setString(1, "Keys");
    try (ResultSet rs = tables.executeQuery()) {
      assertEquals(true, rs.next());
      assertEquals("Keys TABLE", rs.getString("TABLE_NAME") + " " + rs.getString("TABLE_TYPE"));
      assertEquals(false, rs.next());
    }
    assertEquals(List.of("RedisKey 12 0", "RedisType 12 3", "Value 12 2", "ValueIndex 12 1", "ValueScore 8 4"),
        rows("SELECT ColumnName AS COLUMN_NAME, DataType AS DATA_TYPE, Ordinal AS ORDINAL_POSITION FROM sys_tablecolumns WHERE TableName = ?", "Keys"));
    // sys_querystats has the ConnectionId column its rows carry.
    assertEquals("ConnectionId", c.createClassFactory().createStatement(c).executeQuery("SELECT * FROM sys_querystats").getMetaData().getColumnLabel(2));
    // absolute moves to the row it names in a metadata result.
    try (ResultSet rs = c.getMetaData().getTableTypes()) {
      assertEquals("true VIEW", rs.absolute(2) + " " + rs.getString(1));
    }

    assertEquals("Value", c.createClassFactory().createPreparedStatement("SELECT RedisKey, Value FROM Keys WHERE RedisKey = ?", c).getMetaData().getColumnLabel(2));
    PreparedStatement select = c.createClassFactory().createPreparedStatement("SELECT * FROM Keys WHERE RedisKey = ?", c);
    select.setString(1, "greeting");
    assertEquals(1, select.getParameterMetaData().getParameterCount());
    try (ResultSet rs = select.executeQuery()) {
      java.sql.ResultSetMetaData md = rs.getMetaData();
      assertEquals("RedisKey 12 ValueScore 8", md.getColumnName(1) + " " + md.getColumnType(1) + " " + md.getColumnName(5) + " " + md.getColumnType(5));
      assertEquals(true, rs.next());
      assertEquals("hello string", rs.getString("Value") + " " + rs.getString("RedisType"));
    }

    // Flush is the one procedure the Redis provider lists; it empties the logical database.
    assertEquals(List.of("Flush"), rows("SELECT ProcedureName FROM sys_procedures"));
    assertEquals(false, c.createClassFactory().createCallableStatement("{call Flush()}", c).execute());
    assertEquals(List.of(), rows("SELECT RedisKey FROM Keys"));
    Statement st = c.createClassFactory().createStatement(c);
    st.executeUpdate("INSERT INTO Keys (RedisKey, Value, RedisType) VALUES ('greeting', 'hello', 'string')");
    st.execute("EXEC Flush");
    assertEquals(List.of(), rows("SELECT RedisKey FROM Keys"));
  }

  @Test
  void aRegisteredFunctionAndTheBuiltInsGiveTheirValuesPerRow() throws Exception {
    RedisConnection.registerFunction(new LanneTro.Database() {
      public String getName() { return "TWICE"; }
      public int getMinArgs() { return 1; }
      public int getMaxArgs() { return 1; }
      public boolean isAggregate() { return false; }
      public int getCategory() { return java.sql.Types.VARCHAR; }
      public Object evaluate(Object[] args) { return "" + args[0] + args[0]; }
    });
    // Enhanced SQL, which evaluates the functions, is on by the connection string's defaults.
    Statement st = c.createClassFactory().createStatement(c);
    st.executeUpdate("INSERT INTO Keys (RedisKey, Value, ValueIndex, RedisType) VALUES ('user:1', 'Al', 'name', 'hash')");
    st.executeUpdate("INSERT INTO Keys (RedisKey, Value, ValueIndex, RedisType) VALUES ('user:2', 'Bo', 'name', 'hash')");
    assertEquals(List.of("user:1 AlAl AL", "user:2 BoBo BO"), rows("SELECT RedisKey, TWICE(Value), UPPER(Value) FROM Keys"));
    assertEquals(List.of("user:2 BoBo"), rows("SELECT RedisKey, TWICE(Value) AS v FROM Keys WHERE RedisKey = ?", "user:2"));
    // A deterministic function nested in another one is invoked on its evaluated argument.
    RedisConnection.registerFunction(new LanneTro.Database() {
      public String getName() { return "TWICE_D"; }
      public int getMinArgs() { return 1; }
      public int getMaxArgs() { return 1; }
      public boolean isAggregate() { return false; }
      public boolean isDeterministic() { return true; }
      public int getCategory() { return java.sql.Types.VARCHAR; }
      public Object evaluate(Object[] args) { return "" + args[0] + args[0]; }
    });
    assertEquals(List.of("user:2 BOBO"), rows("SELECT RedisKey, UPPER(TWICE_D(Value)) FROM Keys WHERE RedisKey = ?", "user:2"));
    // In a PATINDEX pattern an underscore stands for exactly one character, and a dot for itself.
    assertEquals(List.of("user:1 0 2 0", "user:2 0 2 0"), rows("SELECT RedisKey, PATINDEX('%u_r%', RedisKey), PATINDEX('%s_r%', RedisKey), PATINDEX('%.%', Value) FROM Keys"));
    // A PATINDEX pattern of a lone percent sign matches at the first character.
    assertEquals(List.of("user:2 1"), rows("SELECT RedisKey, PATINDEX('%', Value) FROM Keys WHERE RedisKey = ?", "user:2"));
    // SOUNDEX of an empty text gives "0000" instead of failing the query.
    assertEquals(List.of("user:2 0000 B000"), rows("SELECT RedisKey, SOUNDEX(''), SOUNDEX(Value) FROM Keys WHERE RedisKey = ?", "user:2"));
    // STARTSWITH of a null text gives 0, as its other results are 1 or 0.
    assertEquals(List.of("user:2 0 1"), rows("SELECT RedisKey, STARTSWITH(NULL, 'B'), STARTSWITH(Value, 'B') FROM Keys WHERE RedisKey = ?", "user:2"));
    // UNICODE of an empty text gives 0, as of null, instead of failing the query.
    assertEquals(List.of("user:2 0 66"), rows("SELECT RedisKey, UNICODE(''), UNICODE(Value) FROM Keys WHERE RedisKey = ?", "user:2"));
  }
}
