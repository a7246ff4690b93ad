/*
 * Supplies ResultCursor handles for a join cursor. openHandle uses a stream cursor for nested
 * SelectQuery or ChainedFilter statements and openCursor otherwise. openCursor either wraps column
 * metadata or runs a Query through the connection or a temp-table provider. getForward turns the
 * current row into labelled values, gated by rowsReady, which rewindRightSide and remainingRows
 * set. countRows and remainingRows read a flag and then an int through the handle's ByteSource
 * view.
 */
package GardeZa;

public class ResultCursorFactory extends AbstractJoinCursor<ResultCursor> {
  private ConnectionProperties source2;
  private ProtocolHandler context2;
  /**
   * True only between a rewind, or a successful remainingRows, and the first getForward that finds
   * the handle unusable.
   */
  private boolean rowsReady = false;

  ResultCursorFactory(final ConnectionProperties source, final ProtocolHandler context, final TableRef table, final JoinType joinType) {
    super(table, joinType);
    this.source2 = source;
    this.context2 = context;
  }

  @Override
  protected Column[] describeColumns(final ResultCursor handle, final DataSource2 source2) throws Exception {
    return handle.getRows();
  }

  @Override
  protected void closeHandle(final ResultCursor handle) throws Exception {
    if (handle != null) {
      handle.close();
    }
  }

  @Override
  protected ResultCursor openHandle(final DataSource3 context, final TableRef table, final Column[] columns, final boolean streamingMode) throws Exception {
    ObjectStatement cmd = null;
    // A table with a parent takes its statement from the rows the context builds; any other table
    // uses its own nested reference.
    if (table.getParent() != null) {
      final ParsedStatement tempVar = context.getRows(table, true, this.context2.getInfo());
      cmd = tempVar.getSelect();
    } else {
      cmd = table.getNestedRef();
    }
    int flags = 0;
    if (streamingMode) {
      // Bit 16 marks streaming mode for both cursor paths.
      flags |= 16;
    }
    if (cmd != null && (cmd instanceof SelectQuery || cmd instanceof ChainedFilter)) {
      return openStreamCursor((AbstractRowSource) cmd, flags, context);
    } else {
      return openCursor(table, context, flags);
    }
  }

  private ResultCursor openCursor(final TableRef source, final DataSource3 context, final int flags) throws Exception {
    TableQuery fs = this.context2.getInfo();
    final ParsedStatement rows = context.getRows(source, false, fs);
    // Tables the context already holds return a metadata-only cursor built from the catalog,
    // schema and name, with no query executed.
    if (context.hasTable(source)) {
      return wrapRows(source2.getColumns(source.getCatalog(), source.getSchema(), source.getName()));
    }
    Query query = new Query(rows, 1);
    // Cache-named sources ("orders#Cache") run through the scope's provider, and everything else runs through
    // the connection.
    ConnectionProperties tempVar = (fs != null && FunctionUtil2.isTempTable(source.getName())) ? fs.executeQuery(KindCode.TWO) : this.source2;
    return tempVar.execute(query, context.getTable(source), flags);
  }

  private ResultCursor wrapRows(final Column[] rows) {
    return new ArrayCursor(rows);
  }

  protected ResultCursor openStreamCursor(final AbstractRowSource stmt, final int flags, final DataSource3 context) throws Exception {
    final QueryClauses mode = context.getConnectionInfo().getSettings();
    final ExecutionContext cxt = new ExecutionContext();
    // Each statement parameter is declared with its name, size and raw type value before the
    // cursor is created.
    for (final CellReference p : stmt.getParameters()) {
      cxt.add(new ParameterDeclaration(p.getName(), p.getSize(), p.getType().getRawValue()));
    }
    return context2.createCursor(stmt, cxt, flags, mode, context.getSettings());
  }

  @Override
  protected void rewindRightSide(final ResultCursor handle) throws Exception {
    // Moves before the first row and arms rowsReady so that getForward may read.
    handle.moveTo(ResultSetCursor.BEFORE_FIRST_ROW);
    rowsReady = true;
  }

  @Override
  protected NodeList2 getForward(final ResultCursor handle, final NodeList2 row) throws Exception {
    // A missing, closed or not-ready handle clears rowsReady and returns null, which ends the
    // read.
    if (handle == null || !rowsReady || !handle.isOpen()) {
      rowsReady = false;
      return null;
    }
    final Column[] rows = handle.getRows();
    for (int i = 0; i < rows.length; i++) {
      // Appends one labelled value per column in column order, naming each by its column.
      row.addNode(new LabeledValue(handle.getObject(i), rows[i].getName()));
    }
    return row;
  }

  @Override
  protected int countRows(final ResultCursor handle) throws Exception {
    // The handle must also be a ByteSource; -1 is returned when the flag read is false.
    if (((ByteSource) handle).readFlag(-1)) {
      return ((ByteSource) handle).readInt();
    } else {
      return -1;
    }
  }

  @Override
  protected int remainingRows(final ResultCursor handle) throws Exception {
    // rowsReady is set only when more data exists and the flag is true, so a -1 result leaves it
    // unchanged.
    if (((ByteSource) handle).hasMore() && (((ByteSource) handle).readFlag(-1))) {
      rowsReady = true;
      return ((ByteSource) handle).readInt();
    } else {
      return -1;
    }
  }

  @Override
  protected void onReportRow(final ResultCursor handle, final Action2 listener) {
    handle.setListener(listener);
  }

  /**
   * Carries only column metadata: it reports itself not open, with no rows and null values, so
   * getForward on it returns null at once.
   */
  private class ArrayCursor implements ResultCursor {
    private Column[] rows = null;

    public ArrayCursor(final Column[] rows) {
      this.rows = rows;
    }

    @Override
    public boolean hasNext() throws Exception {
      return false;
    }

    @Override
    public boolean isOpen() throws Exception {
      return false;
    }

    @Override
    public boolean moveTo(final int row) throws Exception {
      return false;
    }

    @Override
    public void close() throws Exception {
    }

    @Override
    public Column[] getRows() throws Exception {
      return rows;
    }

    @Override
    public Object getObject(final int col) throws Exception {
      return null;
    }

    @Override
    public Object getValueAt(final int row, final int col) throws Exception {
      return null;
    }

    @Override
    public int getRowCount() {
      // Reports the number of columns held as its row count.
      return rows.length;
    }

    @Override
    public int getColumnCount() {
      return 0;
    }

    @Override
    public void setListener(Action2 listener) {
    }
  }
}
