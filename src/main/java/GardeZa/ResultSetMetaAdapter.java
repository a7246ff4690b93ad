/*
 * Presents column metadata and row vectors as a ValueSource. getTimestamp advances a cursor,
 * codeToByte reads a column of the current row, and getListener builds column bindings from the
 * metadata once and caches them. toMetaRow maps a binding back to the same metadata keys.
 */
package GardeZa;

import java.util.Vector;

/**
 * Represents a ResultSet's data via a ValueSource.
 */

class ResultSetMetaAdapter implements ValueSource
{
  private Vector columns;
  private Vector rows;
  /**
   * Starts at -1 so that the first getTimestamp moves to row 0.
   */
  private int cursor;
  private ColumnBinding[] columnCache;

  public ResultSetMetaAdapter( Vector columnList, Vector rowList ) throws CodecException
  {
    this.columns = columnList;
    this.rows = rowList;
    this.cursor = -1;
  }

  /**
   * Go to the next row.
   */
  @Override
  public boolean getTimestamp() throws CodecException
  {
    this.cursor++;
    // Returns false for a null row list or once past the last row; the cursor still advances.
    return (rows != null && cursor < rows.size());
  }

  /**
   * Get the value at a given column.
   */
  @Override
  public Object codeToByte( int columnIndex ) throws CodecException
  {
    try
    {
      // Each row is a Vector of column values. A bad index, including a call before the first
      // advance, becomes CodecException code 20.
      return ( (Vector) rows.get( cursor ) ).get( columnIndex );
    }
    catch (Exception ex)
    {
      throw new CodecException( 20, ErrorUtil.describe(ex) );
    }
  }

  /**
   * There is no data buffer being used.
   */
  @Override
  public TableRef getBuffer() throws CodecException
  {
    return null;
  }

  /**
   * Get cached bindings of the columns.
   */
  @Override
  public ColumnBinding[] getListener() throws CodecException
  {
    // The bindings are built on the first call only; later calls return the same array.
    if (columnCache != null)
    {
      return columnCache;
    }
    int size = columns.size();
    columnCache = new ColumnBinding[ size ];
    for (int i = 0; i < size; i++)
    {
      ColumnBinding binding = new ColumnBinding();
      ConnectionSettings4 meta = (ConnectionSettings4) columns.get( i );
      try
      {
        binding.name      = meta.getValue( "COLUMN_NAME" );
        // Each parse has a default: TDS type 0xe7, size 2000, precision equal to the parsed size,
        // scale 0, nullable true, read-only and key false.
        binding.tdsType   = StringUtil.parseByte( meta.getValue( "TDS_TYPE" ), (byte) 0xe7 );
        binding.size      = StringUtil.parseInt( meta.getValue( "COLUMN_SIZE" ), 2000 );
        binding.precision = StringUtil.parseInt( meta.getValue( "NUMERICPRECISION" ), binding.size );
        binding.scale     = StringUtil.parseInt( meta.getValue( "NUMERICSCALE" ), 0 );
        binding.nullable  = StringUtil.parseBoolean( meta.getValue( "NULLABLE" ), true );
        binding.readOnly  = StringUtil.parseBoolean( meta.getValue( "ISREADONLY" ), false );
        binding.isKey     = StringUtil.parseBoolean( meta.getValue( "ISKEY" ), false );
        columnCache[i] = binding;
      }
      catch (ApiException2 ex)
      {
        throw new CodecException( 20, ErrorUtil.describe(ex) );
      }
    }
    return columnCache;
  }

  /**
   * Sets the values of a column - basically does the reverse of getListener().
   */
  public static ConnectionSettings4 toMetaRow( ColumnBinding binding ) throws CodecException
  {
    ConnectionSettings4 meta = ContextFactory.newContext();

    try
    {
      meta.setValue( "COLUMN_NAME", binding.name );
      // Values are stored as strings, e.g. size 2000 becomes "2000".
      meta.setValue( "TDS_TYPE", binding.tdsType + "" );
      meta.setValue( "COLUMN_SIZE", binding.size + "" );
      meta.setValue( "NUMERICPRECISION", binding.precision + "" );
      meta.setValue( "NUMERICSCALE", binding.scale + "" );
      meta.setValue( "NULLABLE", binding.nullable + "" );
      meta.setValue( "ISREADONLY", binding.readOnly + "" );
      meta.setValue( "ISKEY", binding.isKey + "" );
    }
    catch (ApiException2 ex)
    {
      throw new CodecException( 20, ErrorUtil.describe(ex) );
    }

    return meta;
  }


}
