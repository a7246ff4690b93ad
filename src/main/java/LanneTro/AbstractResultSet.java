/*
 * Wraps a statement's selected columns as ColumnInfo2 descriptors and reads values by column
 * index. The constructor takes reader and writer converters, driver info and the
 * "ignoretypeerrors" list from the connection, then builds one descriptor per selected column.
 * Reads go getValue → getValueAt → getValueOfColumn, or getObject → getTypedValue, and both paths
 * end in readValue with a SQL type and a length. readValue returns null here, so row data, row
 * navigation, copy and listener handling come from subclasses.
 */
package LanneTro;

public abstract class AbstractResultSet implements QueryResult {

  protected RedisConnection2 config;
  protected BaseStatement source;
  protected AbstractStatement resultSource;
  protected ColumnInfo2[] columns; 
  protected ConfigContext nullHandling;
  protected TypeConverter dataType;
  protected TypeConverter nullableType;
  /**
   * Null means no type errors are ignored, an empty array means every type is ignored, otherwise
   * it holds the listed SQL type codes; isIgnored reads it that way.
   */
  protected int[] ignoredTypes;

  /**
   * With no connection, both converters fall back to TypeConverter.defaultInstance, and
   * nullHandling and ignoredTypes stay null.
   */
  protected AbstractResultSet(AbstractStatement input,
      RedisConnection2 config,
      BaseStatement source) throws Exception
{

    this.resultSource = input;
    this.config = config;
    this.source = source;
    this.ignoredTypes = null;
    
    if (this.config != null) {
      this.dataType = this.config.getReaderSettings();
      nullableType = this.config.getWriterSettings();
      String ignoredTypesValue = this.config.getProperty("ignoretypeerrors");
      if (!StringUtil.isNullOrEmpty(ignoredTypesValue)) {
        String[] ignoredList = StringUtil.split(ignoredTypesValue, ',');
        this.ignoredTypes = new int[ignoredList.length];
        for (int i = 0; i < ignoredList.length; i++) {
          String ignoredType = ignoredList[i];
          // A "*" anywhere in the list throws away the codes parsed so far, so "DATE,*" ends up
          // ignoring every type.
          if (ignoredType.equals("*")) {
            this.ignoredTypes = new int[0];
            break;
          }
          ignoredTypes[i] = SchemaMetadata.getSqlTypeCode(ignoredType);
        }
      }
      nullHandling = this.config.getDriverInfo();
    } else {
      this.dataType = TypeConverter.defaultInstance;
      nullableType = TypeConverter.defaultInstance;
    }

    // A null statement gives an empty list, so the result has zero columns rather than a null
    // array.
    ExpressionList columns = this.resultSource == null
      ? new ExpressionList<QualifiedObject>()
      : this.resultSource.getColumns();
    this.columns = new ColumnInfo2[columns.size()];
    for (int i = 0; i < columns.size(); i++) {
      QualifiedObject column = (QualifiedObject)columns.get(i);
      ColumnInfo2 ci = column.getTarget().getColumnInfo();
      SqlIdentifier id = column.getIdentifier();
      String schema = ci.getSchema();
      // The table part of the qualified name is the identifier's alias, not its table, and is null
      // when the column has no identifier.
      String table = id == null ? null : id.getAlias();
      this.columns[i] = new ColumnInfo2(i, 
          SchemaMetadata.buildQualifiedName(schema, table, ci.getName(), ci.getLabel()), schema, table, ci);
    }
  }

  /**
   * Leaves every field null; copyTo is the shown way to fill them, and getColumnCount needs
   * columns to be set.
   */
  protected AbstractResultSet() {
  }
  
  

  @Override
  public ColumnInfo2[] getColumns() throws Exception {
    return this.columns;
  }

  @Override
  public abstract boolean moveNext() throws Exception;

  @Override
  public abstract boolean movePrevious() throws Exception;

  @Override
  public abstract boolean seekRow(int rowIndex) throws Exception; 
  
  @Override
  public void close() throws Exception {
    this.resultSource = null;
  }

  public abstract int getRowCount();
  
  public int getMaxRows() {
    return 0;
  }

  /**
   * Any failure in the read, runtime exceptions included, is rethrown as a FunctionException
   * carrying the original message.
   */
  public Object getValue(int colIndex) throws Exception {
    try {
      return getValueAt(colIndex);
    } catch (Exception e) {
      throw new FunctionException("QueryResultSet", ServiceException.messageOf(e));
    }
  }


  public abstract AbstractResultSet copy() throws Exception;

  /**
   * The copy shares columns, ignoredTypes and the other references; only the two converters are
   * cloned, so each result gets its own converter object.
   */
  protected void copyTo(AbstractResultSet qr) {
    qr.config = this.config;
    qr.source = this.source;
    qr.resultSource = this.resultSource;
    qr.columns = this.columns;
    qr.nullHandling = this.nullHandling;
    qr.ignoredTypes = this.ignoredTypes;
    if (this.dataType != null) {
      qr.dataType = this.dataType.clone();
    }
    if (this.nullableType != null) {
      qr.nullableType = this.nullableType.clone();
    }
  }


  @Override
  public Object getObject(int index, int targetType) throws Exception{
    return getTypedValue(index,targetType);
  }

  @Override
  public Object getValueAt(int colIndex) throws Exception{
    return  getValueOfColumn(colIndex);
  }

  public Object getTypedValue(int index, int targetType) throws Exception {
    int length = 0;
    // The declared column length is passed on only for the four numeric target types below; any
    // other type, or a negative index, gives readValue a length of 0.
    if (index > -1 && this.columns != null) {
      switch (targetType) {
      case java.sql.Types.DECIMAL:
      case java.sql.Types.NUMERIC:
      case java.sql.Types.FLOAT:
      case java.sql.Types.DOUBLE:
        length = this.columns[index].getLength();
        break;
      }
    }
    return readValue(index, targetType, length);
  }

  public Object getValueOfColumn(int index) throws Exception {
    // VARCHAR is used when the index is negative or no columns are set; otherwise the column's own
    // type is used, with its length for numeric types.
    int columnType = java.sql.Types.VARCHAR;
    int length = 0;
    if (index > -1 && this.columns != null) {
      ColumnInfo2 ci = this.columns[index];
      columnType = ci.getType();
      switch (columnType) {
      case java.sql.Types.DECIMAL:
      case java.sql.Types.NUMERIC:
      case java.sql.Types.FLOAT:
      case java.sql.Types.DOUBLE:
        length = ci.getLength();
        break;
      }
    }
    return readValue(index, columnType, length);
  }


  @Override
  public int getRowIndex() {
    return -1;
  }

  @Override
  public int getColumnCount() {
    return this.columns.length;
  }

  /**
   * Returns null for every column; subclasses that hold rows do the actual read.
   */
  protected Object readValue(int index, int type, int length) throws Exception {
    return null;
  }

  protected boolean isIgnored(int type) {
    if (this.ignoredTypes == null) {
      return false;
    } else if (this.ignoredTypes.length == 0) {
      return true;
    }
    for (int i : this.ignoredTypes) {
      if (i == type) {
        return true;
      }
    }
    return false;
  }

  public AbstractStatement getResultSource() {
    return this.resultSource;
  }
  
  @Override
  public abstract void setListener(Listener listener);

}
