package LanneTro;

/**
 * A forward-only cursor: each source row is handed to the handler, which may keep it, drop it
 * (empty array) or replace it with several rows.
 */
class RowCursor implements QueryResult {
  /** The statement that's being processed by the cursor. */
  private SqlStatement spec;
  /** The handler that prepares the columns and edits each row. */
  private DataCodec consumer;
  /** The source query result. */
  private QueryResult source;
  /** The query resultset with the modified columns. */
  private ColumnInfo2[] columns;
  /** Flattened rows returning multiple values per column. */
  private RowBuffer[] pending;
  /** The holder passed to the handler with the current row and columns. */
  private ChainHolder result;
  /** An array to read and pass over row values. */
  private Object[] rowValues;

  /** The current position pointing to the buffered array row as a result of flattening. */
  private int rowIndex;  
  /** The result row collected as a result of handler's editing the column. */
  private RowBuffer currentRow;

  /**
   * Instantiates a forward-only cursor over a query result whose rows
   * the handler may replace with several rows.
   * @param consumer The handler editing the rows.
   * @param spec The query statement.
   * @param source The source query result.
   * @throws Exception The columns of the source cannot be read.  
   */    
  public RowCursor(DataCodec consumer, SqlStatement spec, QueryResult source) 
    throws Exception {
    this.spec = spec;
    this.consumer = consumer;
    this.source = source;
    result = new ChainHolder(this.spec,this.source.getColumns());
    rowValues = new Object[this.source.getColumns().length];
  }
  
  /** The cursor is one way: it cannot move back. */
  @Override
  public boolean previous() throws Exception {
    return false;
  }

  /** Reads the cursor forward. */
  @Override
  public boolean next() throws Exception {
    // getValue reads currentRow, so it is reset before any new row is chosen.
    currentRow = null;
    if (pending != null) {
      // Serves the rows the handler produced for the previous source row before reading the next
      // source row.
      if (++rowIndex < pending.length) {
        currentRow = pending[rowIndex];
        return true;
      }
      pending = null;
      rowIndex = -1;
    }
    while (source.next()) {
      // The row buffer and the value array are reused for every source row, so the handler must
      // not keep them between rows.
      if (result.issuer == null) {
        result.issuer = new RowBuffer(collectRowValues());
      } else {
        result.issuer.values = collectRowValues();
      }
      result.caCertificates = null;
      consumer.readFrom(result);
      if (result.caCertificates == null) {
        currentRow = result.issuer;
        return true;
      } else if (result.caCertificates.length == 0) {
        // The handler dropped the row; read on from the source until a row is kept or replaced.
        continue;
      } else {
        pending = result.caCertificates;
        rowIndex = 0;
        currentRow = pending[0];
        return true;
      }
    }
    return false;
  }
  
  /** Does nothing. */
  @Override
  public boolean absolute(int position) throws Exception {
    return false;
  }

  /** Closes the source cursor. */
  @Override
  public void close() throws Exception {
    source.close();
  }

  /** Returns the internal array of columns to reflect the virtual table. */
  @Override
  public ColumnInfo2[] getColumns() throws Exception {
    // prepare runs once; its column set, or the source columns when it gives none, is cached.
    if (columns == null) {
      consumer.writeTo(result);
      columns = result.extraCertificates == null? source.getColumns() : result.extraCertificates;
    }
    return columns;
  }

  /** Returns the value of the flattened column at the current row position. */
  @Override
  public Object getValue(int i) throws Exception {
    return this.currentRow.values[i];
  }

  @Override
  public Object getValueAs(int i, int type) throws Exception {
    throw new Exception("Transform does not support getting value with specified type");
  }

  /** Returns the number of columns, or 0 if they cannot be read. */
  @Override
  public int getColumnCount() {
    try {
      return this.getColumns().length;
    }
    catch (Exception e) {
      return 0;
    }
  }
  
  /** Returns the flags of the source cursor. */
  @Override
  public int getFlags() {
    return source.getFlags();
  }
  
  /** Ignore setting a listener of rows fed to this flattening cursor. */
  @Override
  public void setListener(Visitor listener) {}     

  @Override
  public void setListener(Listener listener) {}

  /** The count of the source. */
  @Override
  public int getRowCount() {
    return source.getRowCount();
  }

  /** The position of the source row the current row comes from. */
  @Override
  public int getRowIndex() {
    return source.getRowIndex();
  }

  @Override
  public boolean hasRows() throws Exception {
    return source.hasRows();
  }

  /** Records the row values into the internal array. */
  private Object[] collectRowValues() throws Exception {
    int len = rowValues.length;
    for (int i = 0; i < len; i++) {
      rowValues[i] = source.getValue(i);
    }
    return rowValues;
  }
}
