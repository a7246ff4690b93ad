/*
 * Data access for MariaDB over JDBC. It builds the connection URL from options, reads catalogs and
 * schemas from the driver's metadata, and merges tables using SQL built by the provider. It makes
 * a temporary table by rewriting the output of SHOW CREATE TABLE under a new name. It also
 * converts bound parameters and read column values. The nested DdlTypeMapper turns type codes into
 * MariaDB DDL type names, with limits on DECIMAL.
 */
package LanneTro;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MariaDbDatabase extends ConnectionFactory2
{
  private static final String DRIVER_CLASS = "org.mariadb.jdbc.Driver";
//----------------------------------------------------------------------------------------------

  @Override
  public String[] getCatalogs3() throws Exception
  {
    // The connection must be open before its metadata is used.
    ensureOpen();

    logMessage("Invoking getCatalogs()", 5);

    return readCatalogs(new ResultSetReader(connection.getMetaData().getCatalogs()));
  }

  @Override
  public TableInfo[] getSchemas3(String catalog) throws Exception
  {
    ensureOpen();

    logMessage(StringUtil.format("Invoking getSchemas({0})", new String[] {
      catalog }), 5);

    // A null schema pattern places no schema filter on the metadata query, so all schemas of the
    // catalog are returned.
    return readSchemas(new ResultSetReader(connection.getMetaData().getSchemas(catalog, null)), catalog);
  }

  @Override
  public void mergeTable(SqlIdentifier target, SqlIdentifier source) throws Exception
  {
    // Merging is refused unless supportsVersion passes.
    if (!supportsVersion())
      throw new NotSupportedException(DataAccessMessages.format("The merge operation is not supported in {0} data base.",
        new Object[] { getProviderName() }));

    ColumnInfo2[] cols = getColumns3(source.getSchema(), source.getTable(), source.getColumn());
    List<String> columns = new ArrayList<>();
    List<Integer> keyAry = new ArrayList<>();

    // Records every column name and the position of each key column. For example, columns id
    // (key), name, ts (key) give keys [0, 2].
    int i = 0;
    for (int len = cols.length; i < len; i++)
    {
      ColumnInfo2 entry = cols[i];
      columns.add(entry.getName());
      if (entry.isKey())
      {
        keyAry.add(i);
      }
    }

    int[] keys = new int[keyAry.size()];
    for (i = 0; i < keys.length; i++)
    {
      keys[i] = keyAry.get(i);
    }

    // Source is rendered first and target second in the arguments passed to the provider.
    String sql = provider.buildMergeSql(
      renderTableName(source),
      renderTableName(target),
      columns,
      keys);

    // Sent as one statement with no parameters.
    execute3(new CallContext(new SqlStatement(sql, null, CommandType.UNKNOWN), 1), null, 0);
  }

  @Override
  public SqlIdentifier createTempTable(SqlIdentifier target, SqlIdentifier source, boolean dropIfExisted) throws Exception
  {
    // The created table takes the name of source and the definition of target, so the optional
    // drop also applies to source.
    if (dropIfExisted)
      execute3(new CallContext(new SqlStatement("DROP TABLE IF EXISTS " + renderTableName(source), null, CommandType.UNKNOWN), 1), null, 0);

    ResultSetReader reader = null;
    String createSql = null;
    try
    {
      reader = queryResultSet("SHOW CREATE TABLE " + renderTableName(target), null);
      // Only the first row of the SHOW CREATE TABLE result is used.
      if (reader.next())
      {
        createSql = buildCreateTable(reader.getString("Create Table"), renderTableName(source));
      }
    }
    finally
    {
      // The reader is closed even if the query or the rewrite throws.
      if (reader != null)
        reader.close();
    }

    // An empty result leaves createSql empty, which is reported as a failed create.
    if (StringUtil.isEmpty(createSql))
      throw DataAccessMessages.createException(getProviderName(), "The create '{0}' temp table operation failed.", new Object[] { source.getQualifiedName() });

    execute3(new CallContext(new SqlStatement(createSql, null, CommandType.UNKNOWN), 1), null, 0);
    return source;
  }

  @Override
  protected String getProviderName()
  {
    return "Maria";
  }

  @Override
  protected Dialect2 createProvider(String providerName, String connId, HashMap<String, String> connection) throws Exception
  {
    // The provider depends only on the driver class; the arguments are ignored.
    return Dialect2.forDriver(DRIVER_CLASS);
  }

  @Override
  protected NameFilterTransform createQueryRewriter()
  {
    return new DdlTypeMapper(true, true);
  }

  @Override
  protected String readTableCatalog(ResultSetReader reader) throws Exception
  {
    return reader.getString("TABLE_CATALOG");
  }

  @Override
  protected String buildConnectionString(HashMap<String, String> options) throws Exception
  {
    StringBuffer buffer = new StringBuffer();
    String server = options.get("server");
    if (server == null || server.length() <= 0)
      throw new FunctionException(getProviderName(), "You must provide a server to connect.");

    buffer.append("jdbc:mysql://").append(server).append(":");
    String port = options.get("port");
    if (port == null || port.length() <= 0)
      throw new FunctionException(getProviderName(), "To connect please provide a value for port.");
    buffer.append(port).append("/");
    String database = options.get("database");
    // The "?" follows even with no database name, so user and password stay query parameters.
    if (database != null && database.length() > 0)
      buffer.append(database);
    buffer.append("?");
    String user = options.get("user");
    if (user != null && user.length() > 0)
      buffer.append("user=").append(user).append("&");
    String password = options.get("password");
    if (password != null && password.length() > 0)
      buffer.append("password=").append(password);
    return buffer.toString();
  }

  @Override
  protected String buildIdentityValueSql(String identityName, String source, String sourceOwner, String sourceName)
  {
    // With identityName id and sourceName orders, this gives "SELECT LAST_INSERT_ID() AS `id` FROM
    // `orders`".
    return StringUtil.format("SELECT LAST_INSERT_ID() AS `{0}` FROM `{1}`", new String[] {
      identityName, sourceName });
  }

  @Override
  protected Object convertParamValue(Object value, int index, int sqlType) throws Exception
  {
    if (value instanceof Context3)
    {
      // Context3 values are converted to UTC before binding as Timestamp.
      value = new Timestamp(((Context3)value).toUtc().getDate().getTime());
    }
    return value;
  }

  @Override
  protected int normalizeSqlType(int sqlType)
  {
    // Codes -2, -3 and -4 are all normalized to -2, 2004 is kept, and every other code is left to
    // the base class.
    switch (sqlType)
    {
      case -2:
      case -3:
      case -4:
        return -2;
      case 2004:
        return 2004;
    }
    return super.normalizeSqlType(sqlType);
  }

  private String buildCreateTable(String createSql, String newTableName) throws Exception
  {
    // qp walks past CREATE, TABLE and the object name; getSize then gives the index in createSql
    // where the text after the name begins.
    KeyedHasher qp = new KeyedHasher(createSql);
    qp.updateText("CREATE");
    qp.updateText("TABLE");

    MetadataBinder.parseObjectName(qp, provider.getCatalog());
    // Everything after the consumed prefix is kept, so only the table name changes.
    return "CREATE TABLE " + newTableName + " " + createSql.substring(qp.getSize());
  }

  @Override
  protected Object getColumnValue(ResultSet reader, int index, int sqlType) throws Exception
  {
    Object result = null;
    // index is zero-based while JDBC columns start at 1, hence index + 1 in each branch; -4 is
    // read as a stream and -1 as a string.
    if (sqlType == -4)
    {
      result = reader.getBinaryStream(index + 1);
    }
    else
    if (sqlType == -1)
    {
      result = reader.getString(index + 1);
    }
    else
    if (sqlType == 93)
    {
      Timestamp dt = reader.getTimestamp(index + 1);
      // A null timestamp leaves the result null; otherwise it is converted from UTC.
      if (dt != null)
        result = fromUtcTimestamp(dt);
    }
    else
    {
      result = super.getColumnValue(reader, index, sqlType);
    }
    return result;
  }

  public static boolean isMariaDriver(String driver)
  {
    // Matching ignores case, so "org.mariadb.jdbc.Driver" matches on "MARIA"; an empty driver name
    // never matches.
    return !StringUtil.isEmpty(driver) && (
      StringUtil.containsIgnoreCase(driver, "MARIA") ||
      StringUtil.containsIgnoreCase(driver, "org.mariadb.jdbc.Driver"));
  }

/**
 * Maps a type name plus length and scale text to a DDL type name, length and scale.
 */
class DdlTypeMapper extends NameFilterTransform
  {
    /**
     * Upper limits on DECIMAL precision and scale.
     */
    private static final int MAX_DECIMAL_PRECISION = 65;
    private static final int MAX_DECIMAL_SCALE = 30;

    public DdlTypeMapper(boolean quoteIdentifier, boolean qualifyAmbiguousAlias)
    {
      super(quoteIdentifier, qualifyAmbiguousAlias);
    }

    @Override
    protected String[] splitQualifiedName(String fullName, String lengthText, String scaleText, boolean autoIncrement) throws Exception
    {
      // Slots that a type does not use stay empty strings rather than null.
      String[] result = new String[3];
      result[0] = "";
      result[1] = "";
      result[2] = "";

      String dataTypeText = fullName;
      int dataType = ConnectionFactory2.getSqlTypeCode(dataTypeText);
      // Missing or unparsable length and scale become -1.
      int dataLength = StringUtil.toInt(lengthText, -1);

      int p = StringUtil.toInt(scaleText, -1);
      switch (dataType)
      {
        case 3:
          result[0] = "DECIMAL";
          // Precision is clamped to 1..65 and scale to 0..30, then to at most the precision. For
          // example, length 80 and scale 40 give 65 and 30, and length 5 and scale 9 give 5 and 5.
          if (dataLength < 1)
            dataLength = 1;
          if (dataLength > MAX_DECIMAL_PRECISION)
            dataLength = MAX_DECIMAL_PRECISION;
          if (p < 0)
            p = 0;
          if (p > MAX_DECIMAL_SCALE)
            p = MAX_DECIMAL_SCALE;
          if (p > dataLength)
            p = dataLength;
          result[1] = dataLength + "";
          result[2] = p + "";
          break;
        case 4:
          result[0] = "INT";
          break;
        case 5:
          result[0] = "SMALLINT";
          break;
        case -5:
          result[0] = "BIGINT";
          break;
        case -6:
          result[0] = "TINYINT";
          break;
        case 6:
          result[0] = "FLOAT";
          break;
        case 12:
          // A missing length gives LONGTEXT; so does a length above 255 unless autoIncrement is
          // set. For example, 300 gives LONGTEXT without autoIncrement and VARCHAR with length 300
          // with it.
          if (dataLength == -1 || !autoIncrement && dataLength > 255)
          {
            result[0] = "LONGTEXT";
          }
          else
          {
            result[0] = "VARCHAR";
            result[1] = (dataLength + "");
          }
          break;
        case 2004:
          result[0] = "BLOB";
          break;
        case -2:
          result[0] = "LONGBLOB";
          break;
        case 91:
          result[0] = "DATE";
          break;
        case 93:
          result[0] = "DATETIME";
          break;
        case 92:
          result[0] = "TIME";
          break;
        case 16:
          result[0] = "BIT";
          break;
        case 8:
          result[0] = "DOUBLE";
          break;
        default:
          // Any other type code is rejected, and the message names fullName.
          throw DataAccessMessages.createException("MariaDataAccess", "The data type {0} is not supported in DDL statement.", new Object[] {
            fullName });
      }

      return result;
    }
  }
}
