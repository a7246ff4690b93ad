import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cdata.jdbc.csv.CSVConnection;

/**
 * The CSV driver's SQL behind its licence check: statements come from the connection's statement
 * factory, which CSVConnection calls once the check has passed.
 */
class CsvDriverSqlTest {
  private static final String CSV = "RedisKey,Value,ValueIndex,RedisType\n"
      + "user:1,Alice,name,hash\nuser:1,30,age,hash\nuser:2,O'Brien,name,hash\ngreeting,hello,0,string\nuser:3,Carol,name,hash\n";

  private static CSVConnection open(Path dir) throws Exception {
    Files.writeString(dir.resolve("nw_redis.csv"), CSV);
    return (CSVConnection) new cdata.jdbc.csv.CSVDriver().connect("jdbc:csv:DataSource=" + dir + ";IncludeFiles=.csv;Other=", new Properties());
  }

  private static Statement statement(CSVConnection c) throws SQLException {
    return c.createClassFactory().createStatement(c);
  }

  /** Each row as its values joined by "|", read by column name as CSVtoRedis reads them. */
  private static List<String> rows(ResultSet rs, String... columns) throws SQLException {
    List<String> rows = new ArrayList<String>();
    while (rs.next()) {
      StringBuilder row = new StringBuilder();
      for (String column : columns)
        row.append(row.length() == 0 ? "" : "|").append(rs.getObject(column));
      rows.add(row.toString());
    }
    return rows;
  }

  @Test
  void selectFiltersAndPagesTheFileRows(@TempDir Path dir) throws Exception {
    try (CSVConnection c = open(dir)) {
      Statement st = statement(c);
      assertEquals(List.of("user:1|30|age|hash", "user:2|O'Brien|name|hash"),
          rows(st.executeQuery("SELECT * FROM nw_redis WHERE RedisType = 'hash' LIMIT 2 OFFSET 1"), "RedisKey", "Value", "ValueIndex", "RedisType"));
      assertFalse(st.executeQuery("SELECT * FROM nw_redis LIMIT 1000 OFFSET 1000").next());
      assertEquals(List.of("greeting|hello"), rows(st.executeQuery("SELECT * FROM nw_redis WHERE NOT RedisType = 'hash'"), "RedisKey", "Value"));
      assertEquals("user:1|2", rows(st.executeQuery("SELECT RedisKey, COUNT(*) AS n FROM nw_redis GROUP BY RedisKey ORDER BY n DESC"), "RedisKey", "n").get(0));
      assertEquals(List.of("user:3", "user:2", "user:1", "greeting"), rows(st.executeQuery("SELECT DISTINCT RedisKey FROM nw_redis ORDER BY RedisKey DESC"), "RedisKey"));
      assertEquals(List.of("user:3|Carol", "user:2|O'Brien", "user:1|30", "user:1|Alice", "greeting|hello"),
          rows(st.executeQuery("SELECT RedisKey, Value FROM nw_redis ORDER BY 1 DESC, 2"), "RedisKey", "Value"));
      assertEquals(List.of("user:2|O'Brien|name|hash"), rows(st.executeQuery("SELECT * FROM nw_redis n WHERE n.RedisKey = 'user:2'"), "RedisKey", "Value", "ValueIndex", "RedisType"));
      assertEquals(List.of("30"), rows(st.executeQuery("SELECT CAST(Value AS INTEGER) AS v FROM nw_redis WHERE ValueIndex = 'age'"), "v"));
      assertEquals(List.of("4"), rows(st.executeQuery("SELECT COUNT(DISTINCT RedisKey) AS n FROM nw_redis"), "n"));
      assertEquals(List.of("greeting"), rows(st.executeQuery("SELECT RedisKey FROM nw_redis WHERE RedisKey NOT IN (SELECT RedisKey FROM nw_redis WHERE ValueIndex = 'name')"), "RedisKey"));
      // The subquery's values go into an IN list, O'Brien's quote escaped.
      assertEquals(List.of("user:2"), rows(st.executeQuery("SELECT RedisKey FROM nw_redis WHERE Value IN (SELECT Value FROM nw_redis WHERE RedisKey = 'user:2')"), "RedisKey"));
      assertEquals(List.of("user:2|h", "greeting|o"), rows(st.executeQuery("SELECT RedisKey, CASE WHEN RedisType = 'hash' THEN 'h' ELSE 'o' END AS t FROM nw_redis"
          + " WHERE RedisKey = 'greeting' OR RedisKey = 'user:2'"), "RedisKey", "t"));
      // UNION returns each row once, also rows repeated within one side; ORDER BY sorts the whole.
      assertEquals(List.of("user:3", "user:2", "user:1", "name", "greeting", "age", "0"),
          rows(st.executeQuery("SELECT ValueIndex FROM nw_redis UNION SELECT RedisKey FROM nw_redis ORDER BY 1 DESC"), "ValueIndex"));
      assertEquals(List.of("user:2|5"), rows(st.executeQuery("SELECT RedisKey, (SELECT COUNT(*) FROM nw_redis) AS n FROM nw_redis WHERE RedisKey = 'user:2'"), "RedisKey", "n"));
      assertEquals(List.of("greeting"), rows(st.executeQuery("SELECT RedisKey FROM nw_redis WHERE RedisType = 'string'"
          + " AND NOT EXISTS (SELECT RedisKey FROM nw_redis WHERE RedisKey = 'nobody')"), "RedisKey"));
      assertEquals(List.of("user:1", "user:1"), rows(st.executeQuery("SELECT o.RedisKey FROM nw_redis o WHERE EXISTS"
          + " (SELECT r.RedisKey FROM nw_redis r WHERE r.RedisKey = o.RedisKey AND r.ValueIndex = 'age')"), "RedisKey"));
      assertEquals(List.of("user:1|Alice|30"), rows(st.executeQuery("SELECT a.RedisKey, a.Value AS n, b.Value AS v FROM nw_redis a JOIN nw_redis b"
          + " ON a.RedisKey = b.RedisKey WHERE a.ValueIndex = 'name' AND b.ValueIndex = 'age'"), "RedisKey", "n", "v"));

      PreparedStatement ps = c.createClassFactory().createPreparedStatement("SELECT RedisKey, Value FROM nw_redis WHERE RedisKey = ?", c);
      assertEquals("Value", ps.getMetaData().getColumnLabel(2));
      ps.setString(1, "user:1");
      assertEquals(1, ps.getParameterMetaData().getParameterCount());
      assertEquals(List.of("user:1|Alice", "user:1|30"), rows(ps.executeQuery(), "RedisKey", "Value"));
      PreparedStatement nested = c.createClassFactory().createPreparedStatement(
          "SELECT RedisKey FROM nw_redis WHERE RedisKey IN (SELECT RedisKey FROM nw_redis WHERE ValueIndex = ?)", c);
      nested.setString(1, "age");
      assertEquals(List.of("user:1", "user:1"), rows(nested.executeQuery(), "RedisKey"));
      assertEquals(2, rows(st.executeQuery("SELECT TOP 2 RedisKey FROM nw_redis"), "RedisKey").size());
      // A query without a table (a pool's validation query) gives one row of its constants.
      assertEquals(List.of("1|a"), rows(st.executeQuery("SELECT 1 AS one, 'a' AS two"), "one", "two"));
      assertEquals("RedisType", st.executeQuery("SELECT RedisType, SUM(LEN(Value)) AS s FROM nw_redis GROUP BY RedisType").getMetaData().getColumnLabel(1));
      // A backslash in a LIKE pattern stands for itself, as in a Windows path.
      Files.writeString(dir.resolve("paths.csv"), "p\nC:\\dir\\a.txt\nC:\\other\\b.txt\n");
      assertEquals(List.of("C:\\dir\\a.txt"), rows(st.executeQuery("SELECT p FROM paths WHERE p LIKE 'C:\\dir\\%'"), "p"));

      SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("SELECT * FROM nope"));
      assertTrue(e.getMessage().contains("nope"), e.getMessage());
    }
  }

  @Test
  void systemTablesListTheFileAndItsColumns(@TempDir Path dir) throws Exception {
    try (CSVConnection c = open(dir)) {
      // The queries CSVDatabaseMetaData.getTables and getColumns run.
      assertEquals(List.of("nw_redis|TABLE"), rows(statement(c).executeQuery(
          "SELECT CatalogName AS TABLE_CAT, SchemaName AS TABLE_SCHEM, TableName AS TABLE_NAME, TableType AS TABLE_TYPE FROM sys_tablesviews"), "TABLE_NAME", "TABLE_TYPE"));
      PreparedStatement columns = c.createClassFactory().createPreparedStatement(
          "SELECT TableName AS TABLE_NAME, ColumnName AS COLUMN_NAME, DataType AS DATA_TYPE, DataTypeName AS TYPE_NAME, Ordinal AS ORDINAL_POSITION FROM sys_tablecolumns WHERE TableName = ?", c);
      columns.setString(1, "nw_redis");
      assertEquals(List.of("RedisKey|12|string|0", "Value|12|string|1", "ValueIndex|12|string|2", "RedisType|12|string|3"),
          rows(columns.executeQuery(), "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "ORDINAL_POSITION"));
      // sys_querystats has the ConnectionId column its rows carry.
      assertEquals("ConnectionId", statement(c).executeQuery("SELECT * FROM sys_querystats").getMetaData().getColumnLabel(2));
    }
    // Upper-cased identifiers keep the columns' catalog.
    try (CSVConnection c = (CSVConnection) new cdata.jdbc.csv.CSVDriver().connect("jdbc:csv:DataSource=" + dir + ";IncludeFiles=.csv;UpperCaseIdentifiers=true;Other=", new Properties())) {
      assertEquals("EXAMPLECO|NW_REDIS|REDISKEY", rows(statement(c).executeQuery("SELECT CatalogName, TableName, ColumnName FROM sys_tablecolumns"), "CatalogName", "TableName", "ColumnName").get(0));
    }
  }

  @Test
  void quotedFieldsFollowedBySpacesAndUtf16FilesKeepTheirColumns(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("spaced.csv"), "id,name,qty\n\"1\" ,\"x\" ,5\n");
    Files.write(dir.resolve("wide.csv"), "a,b\nh\u00e9,w\u00f6rld\n".getBytes("UTF-16LE"));
    Files.writeString(dir.resolve("schema.ini"), "[wide.csv]\nCharacterSet=1200\n");
    Files.write(dir.resolve("bom.csv"), "\ufeffa,b\nh\u00e9,w\u00f6rld\n".getBytes("UTF-16LE"));
    Files.writeString(dir.resolve("long.csv"), "a,b\n" + "x".repeat(10234) + ",\u00e9\u00e9\n");
    Files.writeString(dir.resolve("dash.csv"), "a,b\n1e5,-\n");
    try (CSVConnection c = open(dir)) {
      assertEquals(List.of("5"), rows(statement(c).executeQuery("SELECT * FROM spaced"), "qty"));
      assertEquals(List.of("h\u00e9|w\u00f6rld"), rows(statement(c).executeQuery("SELECT * FROM wide"), "a", "b"));
      assertEquals(List.of("h\u00e9|w\u00f6rld"), rows(statement(c).executeQuery("SELECT * FROM bom"), "a", "b"));
      assertEquals(List.of("\u00e9\u00e9"), rows(statement(c).executeQuery("SELECT * FROM long"), "b"));
      assertEquals(List.of("100000.0|-"), rows(statement(c).executeQuery("SELECT * FROM dash"), "a", "b"));
    }
  }

  @Test
  void aSchemaFileWrittenByCreateSchemaIsReadByLaterConnections(@TempDir Path dir) throws Exception {
    Path location = Files.createDirectory(dir.resolve("schemas"));
    Files.writeString(dir.resolve("nw_redis.csv"), CSV);
    String url = "jdbc:csv:DataSource=" + dir + ";IncludeFiles=.csv;Location=" + location + ";Other=";
    try (CSVConnection c = (CSVConnection) new cdata.jdbc.csv.CSVDriver().connect(url, new Properties())) {
      statement(c).execute("EXEC CreateSchema TableName='nw_redis'");
    }
    assertTrue(Files.exists(location.resolve("nw_redis.rsd")));
    try (CSVConnection c = (CSVConnection) new cdata.jdbc.csv.CSVDriver().connect(url, new Properties())) {
      // The schema file's GET script reads the file's rows (its columns come from the file).
      assertEquals(List.of("user:1|name", "user:1|age", "user:2|name", "greeting|0", "user:3|name"),
          rows(statement(c).executeQuery("SELECT RedisKey, ValueIndex FROM nw_redis"), "RedisKey", "ValueIndex"));
    }
  }

  @Test
  void aRegisteredFunctionIsEvaluatedPerRow(@TempDir Path dir) throws Exception {
    CSVConnection.registerFunction(new GardeZa.ScalarFunction() {
      public Object invoke(Object[] args) { return args[0] == null ? null : args[0].toString().toUpperCase(); }
      public String getName() { return "SHOUT"; }
      public int getMinArgs() { return 1; }
      public int getMaxArgs() { return 1; }
      public int getReturnType() { return java.sql.Types.VARCHAR; }
      public boolean isDeterministic() { return true; }
    });
    try (CSVConnection c = open(dir)) {
      // An alias names a function's column, which takes the function's type; a built-in runs too.
      ResultSet rs = statement(c).executeQuery(
          "SELECT RedisKey, SHOUT(Value) AS v, JSON_EXTRACT('{\"a\":{\"b\":1}}', '$.a.b') AS j FROM nw_redis WHERE SHOUT(RedisKey) = 'GREETING'");
      assertEquals(java.sql.Types.VARCHAR, rs.getMetaData().getColumnType(2));
      assertEquals(List.of("greeting|HELLO|1"), rows(rs, "RedisKey", "v", "j"));
      assertEquals(List.of("A"), rows(statement(c).executeQuery("SELECT UPPER('a') AS a"), "a"));
      // SOUNDEX of an empty text gives "0000" instead of failing the query.
      assertEquals(List.of("0000|R163"), rows(statement(c).executeQuery("SELECT SOUNDEX('') AS e, SOUNDEX('Robert') AS r"), "e", "r"));
      // STR rounds half up with the carry into the whole part: 3.999 to two places is 4.00.
      assertEquals(List.of("4.00"), rows(statement(c).executeQuery("SELECT STR(3.999, 10, 2) AS s"), "s"));
      // The last days of December fall in week 53, not in the next year's week 1.
      assertEquals(List.of("53"), rows(statement(c).executeQuery("SELECT DATEPART('week', '2024-12-31') AS w"), "w"));
      // JSON_SUM of a path without brackets sums the array that the path names.
      assertEquals(List.of("3.0"), rows(statement(c).executeQuery("SELECT JSON_SUM('{\"a\":[1,2]}', '$.a') AS s"), "s"));
      SQLException e = assertThrows(SQLException.class, () -> statement(c).executeQuery("SELECT SHOUT(RedisKey, Value) FROM nw_redis"));
      assertTrue(e.getMessage().contains("accepts at most 1 arguments"), e.getMessage());
    }
  }

  @Test
  void insertAppendsARowAndDeleteWithoutAKeyLeavesTheFile(@TempDir Path dir) throws Exception {
    try (CSVConnection c = open(dir)) {
      Statement st = statement(c);
      assertEquals(1, st.executeUpdate("INSERT INTO nw_redis (RedisKey, Value, ValueIndex, RedisType) VALUES ('k9','v9','f9','hash')"));
      String written = Files.readString(dir.resolve("nw_redis.csv"));
      assertEquals(CSV + "\"k9\",\"v9\",\"f9\",\"hash\"\n", written);
      assertEquals(List.of("k9|v9|f9|hash"), rows(st.executeQuery("SELECT * FROM nw_redis WHERE RedisKey = 'k9'"), "RedisKey", "Value", "ValueIndex", "RedisType"));

      // Named columns go to the header's places, whatever their order; one left out stays empty.
      assertEquals(1, st.executeUpdate("INSERT INTO nw_redis (RedisType, Value, RedisKey) VALUES ('string','v8','k8')"));
      written += "\"k8\",\"v8\",,\"string\"\n";
      assertEquals(written, Files.readString(dir.resolve("nw_redis.csv")));
      // The same text again is parsed from the cache and appends its row once more.
      assertEquals(1, st.executeUpdate("INSERT INTO nw_redis (RedisType, Value, RedisKey) VALUES ('string','v8','k8')"));
      written += "\"k8\",\"v8\",,\"string\"\n";
      assertEquals(written, Files.readString(dir.resolve("nw_redis.csv")));

      // The file has no key column, so the engine refuses to delete by value.
      SQLException e = assertThrows(SQLException.class, () -> st.executeUpdate("DELETE FROM nw_redis WHERE RedisKey = 'greeting'"));
      assertTrue(e.getMessage().contains("primary key"), e.getMessage());
      assertEquals(written, Files.readString(dir.resolve("nw_redis.csv")));
    }
  }
}
