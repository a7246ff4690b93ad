/*
 * Wraps a JDBC ResultSet and its Statement as a QueryResult. Cursor moves go to the driver while a
 * 0-based position is kept, and column metadata is built once in the constructor from the driver
 * metadata, with tables resolved from the parsed clause when its column count matches. Values are
 * read either raw or converted toward a requested type code. Conversion failures for types named
 * in the connection's ignoretypeerrors setting are reported to the type registry handler and
 * return null. The row count given at construction is reported as the update count.
 */
package LanneTro;

import java.io.InputStream;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

public class ResultSetResult
  implements QueryResult
{
  private java.sql.ResultSet resultSet = null;
  /**
   * Passed in by the constructor and returned unchanged by getUpdateCount.
   */
  private int rowIndex = -1;
  /**
   * Starts at -1 before the first row; next and previous move it only when the driver actually
   * moved.
   */
  private int position = -1;
  private boolean enabled = true;
  private ColumnInfo2[] columns = null;
  
  private ConnectionFactory2 connectionFactory;
  private TypeConverter typeConverter;
  /**
   * Null means no type's errors are ignored, an empty array means all are, otherwise it holds the
   * listed type codes.
   */
  private int[] ignoredTypes;
  private AbstractStatement clause;
  private Statement statement;
  
  public ResultSetResult(Statement statement, ResultSet resultSet, int rowIndex, ConnectionFactory2 connectionFactory)
    throws Exception
  {
    this(statement, resultSet, null, rowIndex, connectionFactory);
  }
  
  public ResultSetResult(Statement statement, ResultSet resultSet, AbstractStatement clause, int rowIndex, ConnectionFactory2 connectionFactory)
    throws Exception
  {
    this.resultSet = resultSet;
    this.rowIndex = rowIndex;
    this.position = -1;
    this.connectionFactory = connectionFactory;
    this.ignoredTypes = null;
    this.clause = clause;
    // Columns are built here, so the result set must be non-null and readable; getMetaData is
    // called on it immediately.
    this.columns = getColumns();
    this.statement = statement;
    if (this.connectionFactory != null)
    {
      if ((this.connectionFactory.dataConnection instanceof ConnectionSettings)) {
        // The converter comes from the connection settings when available; otherwise, or without a
        // factory, the default instance is used.
        this.typeConverter = ((ConnectionSettings)this.connectionFactory.dataConnection).getTypeConverter();
      } else {
        this.typeConverter = TypeConverter.defaultInstance;
      }
      // comma-separated list of types whose conversion errors are ignored; "*" ignores all of them
      String setting = this.connectionFactory.dataConnection.quoteIdentifier("ignoretypeerrors");
      if (!StringUtil.isNullOrEmpty(setting))
      {
        String[] typeNames = StringUtil.split(setting, ',');
        this.ignoredTypes = new int[typeNames.length];
        for (int i = 0; i < typeNames.length; i++)
        {
          String typeName = typeNames[i];
          // A "*" at any position replaces the array with an empty one and stops, which
          // isIgnoredType reads as ignoring every type.
          if (typeName.equals("*"))
          {
            this.ignoredTypes = new int[0];
            break;
          }
          this.ignoredTypes[i] = SchemaMetadata.getSqlTypeCode(typeName);
        }
      }
    }
    else
    {
      this.typeConverter = TypeConverter.defaultInstance;
    }
  }
  
  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }
  
  @Override
  public boolean previous()
    throws Exception
  {
    try
    {
      boolean moved = this.resultSet.previous();
      if (moved) {
        this.position -= 1;
      }
      return moved;
    }
    catch (Exception e)
    {
      // Driver errors are rethrown as FunctionException carrying only the original message.
      throw new FunctionException("RealDbSingleResultSet", ServiceException.messageOf(e));
    }
  }
  
  @Override
  public boolean next()
    throws Exception
  {
    try
    {
      boolean moved = this.resultSet.next();
      if (moved) {
        this.position += 1;
      }
      return moved;
    }
    catch (Exception e)
    {
      throw new FunctionException("RealDbSingleResultSet", ServiceException.messageOf(e));
    }
  }
  
  @Override
  public boolean absolute(int row)
    throws Exception
  {
    try
    {
      boolean moved = this.resultSet.absolute(row);
      if (moved) {
        // position takes the row number exactly as passed.
        this.position = row;
      }
      return moved;
    }
    catch (Exception e)
    {
      throw new FunctionException("RealDbSingleResultSet", ServiceException.messageOf(e));
    }
  }
  
  @Override
  public void close()
    throws Exception
  {
    try
    {
      if (this.resultSet != null) {
        this.resultSet.close();
      }
    }
    finally
    {
      // The result set reference is dropped even if its close throws; errors closing the statement
      // are swallowed.
      this.resultSet = null;
    }
    try
    {
      if (this.statement != null) {
        this.statement.close();
      }
    }
    catch (Exception e) {}
    this.statement = null;
  }
  
  @Override
  public ColumnInfo2[] getColumns()
    throws Exception
  {
    if (this.columns == null)
    {
      List<ColumnInfo2> columnList = buildColumns(this.resultSet, this.clause, this.connectionFactory);
      this.columns = (columnList.toArray(new ColumnInfo2[columnList.size()]));
    }
    return this.columns;
  }
  
  @Override
  public Object getValue(int column)
    throws Exception
  {
    return getRawValue(column);
  }
  
  @Override
  public Object getValue(int column, int sqlType)
    throws Exception
  {
    return readTypedValue(column, sqlType);
  }
  
  @Override
  public int getColumnCount()
  {
    int count = 0;
    try
    {
      // A failure while building columns yields a count of zero.
      count = getColumns().length;
    }
    catch (Exception e) {}
    return count;
  }
  
  @Override
  public int getUpdateCount()
  {
    return this.rowIndex;
  }
  
  @Override
  public void setListener(Listener listener) {}

  @Override
  public void accept(Visitor visitor) {}

  @Override
  public int getRowIndex()
  {
    return this.position;
  }

  /**
   * Before the first row is read, the driver's result set tells whether it has rows.
   */
  @Override
  public boolean hasRows()
    throws Exception
  {
    // A position above -1 means a row has already been read.
    return this.position > -1 || this.resultSet.isBeforeFirst();
  }
  
  public static Hashtable<String, ColumnSet2> buildColumnTable(ResultSet resultSet, AbstractStatement clause, String defaultTableName)
    throws Exception
  {
    Hashtable<String, ColumnSet2> table = new Hashtable<>();
    List<ColumnInfo2> columnList = buildColumns(resultSet, clause, null);
    for (int i = 0; i < columnList.size(); i++)
    {
      ColumnInfo2 column = columnList.get(i);
      String tableName = column.getTableName();
      String key;
      // Columns without a table name are grouped under the lowercased defaultTableName; the rest
      // under their own lowercased table name.
      if (StringUtil.isNullOrEmpty(tableName)) {
        key = defaultTableName.toLowerCase();
      } else {
        key = tableName.toLowerCase();
      }
      ColumnSet2 columnSet;
      if (table.containsKey(key))
      {
        columnSet = table.get(key);
      }
      else
      {
        columnSet = new ColumnSet2();
        table.put(key, columnSet);
      }
      columnSet.addColumn(column);
    }
    return table;
  }
  
  private static List<ColumnInfo2> buildColumns(ResultSet resultSet, AbstractStatement clause, ConnectionFactory2 connectionFactory)
    throws Exception
  {
    List<ColumnInfo2> columnList = new ArrayList<>();
    ResultSetMetaData metaData = resultSet.getMetaData();
    ExpressionList clauseColumns = null;
    // Parsed clause columns are used only when their count equals the result's column count, so
    // the index i refers to the same column in both.
    if ((clause != null) && (clause.getColumns().size() == metaData.getColumnCount())) {
      clauseColumns = clause.getColumns();
    }
    for (int i = 0; i < metaData.getColumnCount(); i++)
    {
      // JDBC metadata is 1-based, while the list and ColumnInfo2 indexes are 0-based.
      int column = i + 1;
      SqlIdentifier table = null;
      if (clauseColumns != null)
      {
        QualifiedObject clauseColumn = (QualifiedObject)clauseColumns.get(i);
        table = clause.resolveTable(clauseColumn.getSchema() == null ? null : clauseColumn.getSchema().getName());
      }
      ColumnInfo2 columnInfo;
      if (connectionFactory == null) {
        columnInfo = createColumn(resultSet, metaData, column, table);
      } else {
        columnInfo = connectionFactory.buildColumnInfo(resultSet, metaData, column, table);
      }
      columnList.add(columnInfo);
    }
    return columnList;
  }
  
  private Object getRawValue(int column)
    throws Exception
  {
    return convertValue(column, -99, 0);
  }
  
  private Object readTypedValue(int column, int sqlType)
    throws Exception
  {
    int scale = 0;
    // Scale is taken from column metadata only for type codes 2, 3, 6 and 8 and a non-negative
    // column; every other code converts with scale 0.
    if ((column > -1) && (this.columns != null)) {
      switch (sqlType)
      {
      case 2: 
      case 3: 
      case 6: 
      case 8: 
        scale = this.columns[column].getScale();
      }
    }
    return convertValue(column, sqlType, scale);
  }
  
  private Object convertValue(int column, int sqlType, int scale)
    throws Exception
  {
    Object value = fetchValue(column, sqlType);
    if ((value instanceof Date)) {
      // Dates are wrapped in Context3 before any code-specific handling.
      value = new Context3((Date)value);
    }
    try
    {
      // Code 12 returns text from the connection's converter; -2 and the raw-read code -99 return
      // the fetched value unchanged.
      if (sqlType == 12) {
        return this.typeConverter.format(value);
      }
      if (sqlType == -2) {
        return value;
      }
      if (sqlType == -99) {
        return value;
      }
      String text;
      if (sqlType == 1111)
      {
        if ((this.columns != null) && (column < this.columns.length))
        {
          text = this.columns[column].getTypeName();
          if ((text != null) && (text.equalsIgnoreCase("UUID"))) {
            // Code 1111 returns a UUID only when the column's type name is UUID ignoring case;
            // otherwise the value passes through.
            return toUuid(value);
          }
        }
        return value;
      }
      if (((value instanceof Clob)) || ((value instanceof InputStream))) {
        return value;
      }
      // Other codes go through a text round trip with the default converter, using the scale found
      // in readTypedValue.
      text = TypeConverter.defaultInstance.format(value);
      return TypeConverter.defaultInstance.convert(text, sqlType, scale);
    }
    catch (Exception e)
    {
      // ignoredTypes is set only when a connection factory was given, so this branch never runs
      // without one.
      if (isIgnoredType(sqlType))
      {
        if (this.connectionFactory.dataConnection != null)
        {
          ResultHandler handler = this.connectionFactory.dataConnection.getTypeRegistry();
          if (handler != null) {
            handler.onText(0, "", ServiceException.messageOf(e));
          }
        }
        return null;
      }
      throw e;
    }
  }
  
  private Object fetchValue(int column, int sqlType)
    throws Exception
  {
    try
    {
      Object value;
      // Without a factory, the getter is chosen by type code and the 0-based column is shifted to
      // 1-based; a factory receives the 0-based index.
      if (this.connectionFactory == null) {
        if (sqlType == -4) {
          value = this.resultSet.getBinaryStream(column + 1);
        } else if ((sqlType == -1) || (sqlType == 2005)) {
          value = this.resultSet.getClob(column + 1);
        } else if ((sqlType == -16) || (sqlType == 2011)) {
          value = this.resultSet.getNClob(column + 1);
        } else if (sqlType == 91) {
          value = this.resultSet.getDate(column + 1);
        } else if (sqlType == 92) {
          value = this.resultSet.getTime(column + 1);
        } else if (sqlType == 93) {
          value = this.resultSet.getTimestamp(column + 1);
        } else {
          value = this.resultSet.getObject(column + 1);
        }
      } else {
        value = this.connectionFactory.getColumnValue(this.resultSet, column, sqlType);
      }
      // these sentinel string instances stand for boolean values
      String text = value instanceof String ? (String)value : null;
      // Strings are compared by reference with ==, so an equal string built at run time is not
      // matched.
      if (((text != null ? 1 : 0) & (text == "__0_false__" ? 1 : 0)) != 0) {
        return Boolean.valueOf(false);
      }
      if (((text != null ? 1 : 0) & (text == "__1_true__" ? 1 : 0)) != 0) {
        return Boolean.valueOf(true);
      }
      return value;
    }
    catch (Exception e)
    {
      throw new FunctionException("RealDbSingleResultSet", 
        ServiceException.messageOf(e));
    }
  }
  
  private boolean isIgnoredType(int sqlType)
  {
    if (this.ignoredTypes == null) {
      return false;
    }
    if (this.ignoredTypes.length == 0) {
      return true;
    }
    int[] types = this.ignoredTypes;
    for (int type : types) {
      if (type == sqlType) {
        return true;
      }
    }
    return false;
  }
  
  private static ColumnInfo2 createColumn(ResultSet resultSet, ResultSetMetaData metaData, int column, SqlIdentifier table)
    throws Exception
  {
    String catalogName = null;
    try
    {
      catalogName = metaData.getCatalogName(column);
    }
    catch (Throwable e) {}
    String schemaName = metaData.getSchemaName(column);
    String tableName;
    // A table resolved from the parsed clause wins over the driver's table name, which becomes ""
    // when absent.
    if (table == null) {
      tableName = metaData.getTableName(column) == null ? 
        "" : metaData.getTableName(column);
    } else {
      tableName = table.getName();
    }
    String columnLabel = metaData.getColumnLabel(column);
    boolean computed = false;
    int columnType = metaData.getColumnType(column);
    String columnTypeName = metaData.getColumnTypeName(column);
    // The full name has the form "[catalog].[schema].[table].[label]", and the column label serves
    // as both name and alias.
    return new ColumnInfo2(column - 1, 
      StringUtil.format("[{0}].[{1}].[{2}].[{3}]", new String[] {
      catalogName, schemaName, tableName, columnLabel }), 
      catalogName, 
      schemaName, 
      tableName, 
      tableName, 
      columnLabel, 
      columnLabel, 
      columnType, 
      metaData.getColumnDisplaySize(column), 
      metaData.getPrecision(column), 
      metaData.getScale(column), 
      columnTypeName, 
      false, 
      false, 
      false, 
      metaData.isNullable(column) != 0, 
      metaData.isReadOnly(column), 
      computed, 
      metaData.isAutoIncrement(column), 
      null, 
      null, 
      null);
  }
  
  private UUID toUuid(Object value)
  {
    if (value == null) {
      return null;
    }
    // Only 16-byte arrays convert: bytes 0 to 7 form the high long and 8 to 15 the low long,
    // big-endian, with masks stopping sign extension; all zeros except a last byte of 1 gives
    // 00000000-0000-0000-0000-000000000001.
    if (((value instanceof byte[])) && (((byte[])value).length == 16))
    {
      byte[] bytes = (byte[])value;
      long mostSigBits = 
        (long)bytes[0] << 56 & 0xFF00000000000000L | 
        (long)bytes[1] << 48 & 0xFF000000000000L | 
        (long)bytes[2] << 40 & 0xFF0000000000L | 
        (long)bytes[3] << 32 & 0xFF00000000L | 
        (long)bytes[4] << 24 & 0xFF000000L | 
        (long)bytes[5] << 16 & 0xFF0000L | 
        (long)bytes[6] << 8 & 0xFF00L | 
        bytes[7] & 0xFFL;
      long leastSigBits = 
        (long)bytes[8] << 56 & 0xFF00000000000000L | 
        (long)bytes[9] << 48 & 0xFF000000000000L | 
        (long)bytes[10] << 40 & 0xFF0000000000L | 
        (long)bytes[11] << 32 & 0xFF00000000L | 
        (long)bytes[12] << 24 & 0xFF000000L | 
        (long)bytes[13] << 16 & 0xFF0000L | 
        (long)bytes[14] << 8 & 0xFF00L | 
        bytes[15] & 0xFFL;
      return new UUID(mostSigBits, leastSigBits);
    }
    if ((value instanceof String)) {
      // A badly formed string makes UUID.fromString throw, which convertValue's catch handles;
      // values of any other type return null.
      return UUID.fromString((String)value);
    }
    return null;
  }
}
