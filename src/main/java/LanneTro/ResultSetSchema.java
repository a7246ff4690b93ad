/*
 * Describes the columns of a JDBC result set as a schema: the constructor reads the result set's
 * metadata into one column description per column and stores them as the column set that
 * getColumns returns. Any error while reading the metadata is rethrown as a FunctionException
 * carrying the message.
 */
package LanneTro;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

class ResultSetSchema extends MetadataSchema
{
  private static final int KIND_NONE = 0;
  private static final int KIND_FIRST = 1;
  private static final int KIND_SECOND = 2;

  private ResultSet tbl;

  public ResultSetSchema( RedisConnection2 conn, ResultSet rs, String schname ) throws FunctionException
  {
    super(conn, schname, null, null);
    tbl = rs;
    // Fill the columns.
    List<ColumnInfo2> cols;
    try
    {
      cols = this.readColumns( rs );
    }
    catch (Exception ex)
    {
      throw new FunctionException("CacheSchemaMgr", ServiceException.messageOf(ex));
    }
    // Columns are filled at construction, so getColumns needs no further calls.
    this.columns = new ColumnSet2( cols.toArray( new ColumnInfo2[cols.size()] ) );

  }

  @Override
  public void visit(AbstractStatement str) throws FunctionException
  {
  }

  // Builds one column description per column of the result set.
  private List<ColumnInfo2> readColumns( ResultSet rs ) throws FunctionException, SQLException
  {
    ResultSetMetaData metaData = rs.getMetaData();
    List<ColumnInfo2> colList = new ArrayList<ColumnInfo2>();

    for (int i = 0; i < metaData.getColumnCount(); i++)
    {
      // JDBC metadata is 1-based while the stored index is 0-based; i = 0 reads column 1 and
      // records index 0.
      int startIndex = (i + 1);

      // This false value is passed for every flag the metadata does not supply.
      boolean isName = false;

      // Only columnNoNulls counts as not nullable, so an unknown nullability is treated as
      // nullable.
      boolean isNullable = metaData.isNullable(startIndex) != ResultSetMetaData.columnNoNulls;
      boolean isReadonly = metaData.isReadOnly(startIndex);
      boolean isAutoIncrement = metaData.isAutoIncrement(startIndex);

      int maxPrec = metaData.getPrecision(startIndex);
      int scale = metaData.getScale(startIndex);
      int maxLen = metaData.getColumnDisplaySize(startIndex);
      int index = i;
      int code = metaData.getColumnType(startIndex);
      String typeName = metaData.getColumnTypeName(startIndex);
      String catName = metaData.getCatalogName(startIndex);
      String schema = metaData.getSchemaName(startIndex);
      // A null table name becomes "" before it goes into the bracketed composite name and the
      // table fields.
      String tableName = (metaData.getTableName(startIndex) == null) ? "" : metaData.getTableName(startIndex);
      String colName = metaData.getColumnName(startIndex);

      colList.add( new ColumnInfo2(index,
              StringUtil.formatArgs("[{0}][{1}]", new String[]{tableName, colName}), catName, schema,
              tableName, tableName, colName, colName, code, maxLen, maxPrec, scale, typeName,
              isName, isName, isName, isNullable, isReadonly, isName, isAutoIncrement,
              null, null, null ) );
    }

    return colList;

  }

  @Override
  public ColumnSet2 getColumns()
  {
    return this.columns;
  }

}
