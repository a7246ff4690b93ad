/*
 * Turns rows fetched for a query into typed column values, with a cursor that moves forward
 * through batches. Rows come from a list or from a TableReader that yields batches on demand;
 * isOpen advances, and fetchNextBatch first replays cached batches, then pulls new ones. When
 * batching is on, each batch is kept in a PageCache so moveTo(-1) can rewind to the first batch if
 * it is still cached. readValue maps each field to a position in the row's raw values or to a
 * parsed attribute name, then converts the text to the requested type. Binary columns may be
 * opened as streams, and only one is open at a time.
 */
package GardeZa;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Result set over a list of rows, optionally refilled batch by batch from a TableReader; rowIndex is
 * relative to the current batch and rowOffset counts rows of earlier batches.
 */
public class QueryResultSet extends AbstractResultSet3 implements Action2, ByteSource, DataCursor {

    /**
     * Rows of the current batch only; rowIndex indexes into this list.
     */
    private List<ConnectionSettings4> rows;
    private TableReader rowSource;
    /**
     * One binding per statement field, rebuilt whenever a new batch is loaded from the source
     * because name positions come from that batch's first row.
     */
    private ColumnBinding[] columnBindings;
    private int maxRows;
    /**
     * Sum of the sizes of all earlier batches; for example after batches of 50 and 30 rows it is
     * 80.
     */
    private int rowOffset;
    /**
     * When not -1, non-key columns read as strings return a placeholder from this absolute row
     * count onward.
     */
    private int trialRowLimit;
    /**
     * -1 means the cursor sits before the first row, and readValue refuses to read there.
     */
    protected int rowIndex;
    /**
     * Holds a RowBatch per batch when batching is on; null disables rewinding and replay.
     */
    private PageCache batchCache;
    /**
     * Index of the current page in batchCache; fetchNextBatch increments it before deciding where
     * the next rows come from.
     */
    private int batchIndex;
    protected List<Action2> listeners;
    private boolean useAliasName;
    private boolean useLabelName;
    private boolean traceEnabled;
    /**
     * The one binary stream currently open, together with the row and column it was opened for.
     */
    private InputStream openStream;
    private int streamRowIndex;
    private int streamColumn;
    private Object[] cachedValues;

    public QueryResultSet() {
        maxRows = -1;
        rowOffset = 0;
        trialRowLimit = -1;
        rowIndex = -1;
        batchIndex = 0;
        listeners = new ArrayList<>();
    }

    public QueryResultSet(List<ConnectionSettings4> aRows, AbstractFieldNode aStatement, AbstractCsvConnection aCommand, AbstractDataStatement aConfig) throws Exception {
        // Defaults: no row limit, no batching, no alias names, label names on.
        this(aRows, aStatement, aCommand, aConfig, -1, false, false, true);
    }

    public QueryResultSet(List<ConnectionSettings4> aRows, AbstractFieldNode aStatement, AbstractCsvConnection aCommand, AbstractDataStatement aConfig, int aMaxRows, boolean batched, boolean useAliasName, boolean useLabelName) throws Exception {
        super(aStatement, aCommand, aConfig);
        this.maxRows = -1;
        this.rowOffset = 0;
        this.trialRowLimit = -1;
        this.rowIndex = -1;
        this.batchIndex = 0;
        this.listeners = new ArrayList<>();
        rows = aRows;
        maxRows = aMaxRows;
        // The trial limit is read from the command's loggingLevel field.
        trialRowLimit = (aCommand == null) ? -1 : aCommand.loggingLevel;
        this.useAliasName = useAliasName;
        this.useLabelName = useLabelName;
        streamRowIndex = -1;
        streamColumn = -1;
        traceEnabled = false;
        // Bindings are loaded after rows and the alias and label flags are set, since the binding
        // names depend on all of them.
        loadColumnBindings();
        if (aCommand != null) {
            // Batching also needs a command; without one no cache is made and moveTo(-1) cannot
            // rewind past the first batch.
            if (batched) {
                batchCache = new PageCache();
                batchCache.addPage(new RowBatch(columnBindings, rows));
            }
            // Cursor tracing needs both a verbosity of at least 5 and a log file path.
            traceEnabled = aCommand.getVerbosity() >= 5 && !StringUtil.isNullOrEmpty(aCommand.getLogFilePath());
        }
    }

    public QueryResultSet(TableReader aRowSource, AbstractFieldNode aStatement, AbstractCsvConnection aCommand, AbstractDataStatement aConfig, int aMaxRows, boolean batched, boolean useAliasName, boolean useLabelName) throws Exception {
        super(aStatement, aCommand, aConfig);
        this.maxRows = -1;
        this.rowOffset = 0;
        this.trialRowLimit = -1;
        this.rowIndex = -1;
        this.batchIndex = 0;
        this.listeners = new ArrayList<>();
        rowSource = aRowSource;
        // The first batch is read eagerly so that bindings can be built from it.
        rows = rowSource.nextBatch();
        maxRows = aMaxRows;
        trialRowLimit = (aCommand == null) ? -1 : aCommand.loggingLevel;
        this.useAliasName = useAliasName;
        this.useLabelName = useLabelName;
        streamRowIndex = -1;
        streamColumn = -1;
        loadColumnBindings();
        if (aCommand != null) {
            if (batched) {
                batchCache = new PageCache();
                batchCache.addPage(new RowBatch(columnBindings, rows));
            }
        }
    }

    @Override
    public void setListener(final Action2 aListener) {
        if (aListener == null) {
            return;
        }
        if (listeners.contains(aListener)) {
            return;
        }
        listeners.add(aListener);
    }

    @Override
    public boolean hasNext() throws Exception {
        if (rows == null) {
            return false;
        }
        if (rowIndex > 0) {
            --rowIndex;
            return true;
        }
        return false;
    }

    @Override
    public boolean isOpen() throws Exception {
        if (traceEnabled) {
            int numRows = (rows == null) ? 0 : rows.size();
            options.log("QueryRS.Cursor: " + (rowIndex + 1) + " of " + numRows, 6);
        }
        if (rows == null) {
            return false;
        }
        if (rowIndex < rows.size() - 1) {
            ++rowIndex;
            return true;
        }
        return fetchNextBatch();
    }

    @Override
    public boolean moveTo(final int aRow) throws Exception {
        // With cached pages, a rewind is delegated to isEndOfData, which succeeds only if the
        // first page is still cached.
        if (batchCache != null && aRow == -1 && batchCache.getPageCount() > 0) {
            return isEndOfData();
        }
        // Without a cache, rewinding is allowed only while still on the first batch.
        if (aRow == -1) {
            if (batchIndex > 0) {
                return false;
            }
            batchIndex = 0;
            rowOffset = 0;
            rowIndex = -1;
        }
        // The target is absolute, so it is turned into a batch-relative index; with rowOffset 100,
        // aRow 105 gives rowIndex 5, and only -1 up to size-1 is accepted.
        int pos = aRow - rowOffset;
        if (pos < -1 || pos >= rows.size()) {
            throw new ApiException2("QueryResultSet", ErrorFactory2.format("Index out of range: The index must be between 1 and {0}.", 0, rows.size()));
        }
        rowIndex = pos;
        return true;
    }

    @Override
    public void close() throws Exception {
        columnBindings = null;
        rows = null;
        rowIndex = -1;
        rowOffset = 0;
        batchCache = null;
        batchIndex = 0;
        maxRows = -1;
        closeStream();
        if (rowSource != null) {
            rowSource.close();
        }
        super.close();
    }

    @Override
    public int getRowCount2() throws ApiException2 {
        return rowOffset + rowIndex;
    }

    @Override
    public AbstractResultSet3 duplicate() throws Exception {
        QueryResultSet newRS = new QueryResultSet();
        copyTo(newRS);
        return newRS;
    }

    @Override
    public int getColumnCount() {
        return maxRows;
    }

    @Override
    public void run() throws Exception {
        for (int i = 0; i < listeners.size(); ++i) {
            final Action2 action2 = listeners.get(i);
            action2.run();
        }
    }

    @Override
    public boolean readFlag(final int aWhere) throws Exception {
        if (aWhere < -1 || aWhere >= this.readInt()) {
            return false;
        }
        rowIndex = aWhere;
        return true;
    }

    @Override
    public void skip(final int aBatchSize) throws Exception {
        if (batchCache != null) {
            batchCache.setMaxPageCount(aBatchSize);
        }
    }

    @Override
    public int readShort() throws Exception {
        if (batchCache != null) {
            return batchCache.getMaxPageCount();
        }
        return 0;
    }

    @Override
    public int readInt() throws Exception {
        if (rows != null) {
            return rows.size();
        }
        return 0;
    }

    @Override
    public boolean isEndOfData() throws Exception {
        if (batchCache != null && batchCache.getFirstLivePage() == 0) {
            RowBatch batch = (RowBatch) batchCache.getPage(0);
            columnBindings = batch.columns;
            rows = batch.rows;
            batchIndex = 0;
            rowOffset = 0;
            rowIndex = -1;
            return true;
        }
        return false;
    }

    @Override
    public boolean hasMore() throws Exception {
        return fetchNextBatch();
    }

    @Override
    public boolean isClosed() {
        return true;
    }

    @Override
    public ConnectionSettings4 getSettings() { return getCurrentRow(); }

    /**
     * Null before the first row or after close.
     */
    public ConnectionSettings4 getCurrentRow() {
        if (rows == null) {
            return null;
        }
        if (rowIndex == -1) {
            return null;
        }
        return rows.get(rowIndex);
    }

    public void setTrialRowLimit(final int aTrialRowLimit) {
        trialRowLimit = aTrialRowLimit;
    }

    @Override
    protected void copyTo(final AbstractResultSet3 target) {
        QueryResultSet qrs = (QueryResultSet) target;
        qrs.maxRows = maxRows;
        // The row list is copied so the copy can be refilled without changing this one's list; the
        // rows themselves are shared.
        qrs.rows = new ArrayList<>();
        qrs.rows.addAll(rows);
        qrs.columnBindings = columnBindings;
        qrs.rowIndex = rowIndex;
        qrs.rowOffset = rowOffset;
        qrs.batchCache = batchCache;
        qrs.batchIndex = batchIndex;
        super.copyTo(target);
    }

    @Override
    protected Object readValue(int iColumn, final int destinationType, final int length) throws Exception {
        // isOpen or moveTo must have placed the cursor on a row first.
        if (rowIndex == -1) {
            throw new ApiException2("CBaseResultSet", ErrorFactory2.format("You must iterate through the result set and check for the next row before reading from it."));
        }
        NamedEntity t = statement.getFieldList().get(iColumn);
        final CipherEngine4 cf = t.getBinding();
        // A field with no binding, or a missing row, reads as null.
        if (cf == null || rows == null || rows.get(rowIndex) == null) {
            return null;
        }
        QueryResultSet.ColumnBinding column = columnBindings[iColumn];
        int columnIndex = column.columnIndex;
        String v = null;
        ConnectionSettings4 row = rows.get(rowIndex);
        // Past the trial limit, string reads of non-key columns return a placeholder; a column
        // size of 10 cuts it to its first 9 characters, "N/A-Trial".
        if (trialRowLimit != -1 && getRowCount2() >= trialRowLimit && destinationType == 12 && !cf.getColumn().isKey()) {
            v = "N/A-Trial Version";
            if (cf.getColumn().getColumnSize() < "N/A-Trial Version".length()) {
                v = "N/A-Trial Version".substring(0, cf.getColumn().getColumnSize() - 1);
            }
        } else if (columnIndex > -1) {
            Vector vs = ((BusItemAdapter) row).getRawValues();
            if (vs.size() > columnIndex) {
                v = (String) vs.get(columnIndex);
            }
        } else if (!row.isMultiValued()) {
            v = ((BusItemAdapter) row).getBus().resolveValue(column.columnType, true);
        }
        // A formula's result is returned as-is when its declared return type equals the requested
        // type; -99 stands for no declared type, so that case converts.
        if (cf.formula != null && cf.isFormula) {
            try {
                int expectedDataType = -99;
                if (cf.formula.getParameters() != null) {
                    expectedDataType = cf.formula.getParameters().getReturnType();
                }
                final Object o = cf.formula.transform(row);
                if (expectedDataType == destinationType) {
                    return o;
                }
                // Otherwise the result becomes text and goes through the conversions below like
                // any raw value.
                v = ValueConverter.asString(o);
            } catch (Exception e) {
                throw new ApiException2("", ErrorUtil.getMessage(e));
            }
        } else if (cf.constant != null && cf.isConstant) {
            // A constant replaces the value read from the row.
            v = cf.constant.asString((String) null);
        }
        Column c = cf.getColumn();
        // Binary columns of storage kind 3 read as types -2 or -4 are returned as streams when the
        // result info supplies a handler.
        if ((destinationType == -2 || destinationType == -4) && c.getDataType() == -2 && c.getStorageKind() == 3) {
            InputStreamOpener op = (resultInfo == null) ? null : resultInfo.getBinaryHandler();
            if (op != null) {
                return openStreamValue(op, c, iColumn, v);
            }
        }
        try {
            Object result = null;
            // For type 12 the text is parsed as the column's own type and formatted back, so dates
            // and times come out in a fixed layout.
            if (destinationType == 12) {
                if (c != null) {
                    final int t2 = c.getDataType();
                    if (t2 == 93) {
                        // The useIndependentTime column property switches to the conversion
                        // overload with a false fourth argument.
                        boolean useIndependentTime = StringUtil.toBoolean(c.getProperty("useIndependentTime"), false);
                        if (useIndependentTime) {
                            DateValue2 tempDate = (DateValue2) ValueConverter.convert(v, t2, length, false);
                            result = this.scrollMode.format(tempDate);
                            return result;
                        }
                        DateValue2 tempDate = (DateValue2) ValueConverter.convert(v, t2, length);
                        result = this.scrollMode.format(tempDate);
                        return result;
                    } else if (t2 == 91) {
                        final DateValue2 tempDate2 = (DateValue2) ValueConverter.convert(v, t2, length);
                        String pattern = "yyyy-MM-dd";
                        result = this.scrollMode.format(tempDate2, pattern);
                        return result;
                    } else if (t2 == 92) {
                        final DateValue2 tempDate2 = (DateValue2) ValueConverter.convert(v, t2, length);
                        String pattern = "";
                        // Fractional seconds are included only when the value has a non-zero
                        // fraction.
                        if (tempDate2.getFraction() > 0) {
                            pattern = "HH:mm:ss.fff";
                        } else {
                            pattern = "HH:mm:ss";
                        }
                        result = this.scrollMode.format(tempDate2, pattern);
                        return result;
                    } else if (t2 == -2) {
                        result = v;
                        return result;
                    } else {
                        result = ValueConverter.convert(v, t2, length);
                        result = this.scrollMode.format(result);
                        return result;
                    }
                }
            } else {
                // Date, time and timestamp reads of empty text depend on settings: the
                // MinimumDateTime option gives year 1, January 1; otherwise nullable columns give
                // null and others still give that minimum date.
                if ((destinationType == 91 || destinationType == 93 || destinationType == 92) && c != null) {
                    if (v == null || v.equals("")) {
                        final boolean emptyDateAsMinimum = options.getBoolean("MinimumDateTime", false);
                        if (emptyDateAsMinimum) {
                            result = new DateValue2(1, 1, 1, 0, 0, 0, 0);
                            return result;
                        }
                        final boolean nullable = c.isNullable();
                        if (nullable) {
                            return null;
                        }
                        return new DateValue2(1, 1, 1, 0, 0, 0, 0);
                    } else {
                        final int t2 = c.getDataType();
                        boolean useIndependentTime = false;
                        if (t2 == 93) {
                            useIndependentTime = StringUtil.toBoolean(c.getProperty("useIndependentTime"), false);
                        }
                        if (useIndependentTime) {
                            result = ValueConverter.convert(v, t2, length, false);
                            return result;
                        } else if (t2 != 91 && t2 != 93 && t2 != 92) {
                            result = ValueConverter.convert(v, destinationType, length);
                            return result;
                        } else {
                            result = ValueConverter.convert(v, t2, length);
                            return result;
                        }
                    }
                }
                result = ValueConverter.convert(v, destinationType, length);
                return result;
            }
            // Reached for type 12 when the field has no column.
            result = ValueConverter.convert(v, destinationType, length);
            return result;
        } catch (Exception e) {
            // Conversion errors for ignored types are logged at level 0 and read as null; every
            // other error is rethrown.
            if (isIgnoredType(destinationType)) {
                if (options != null) {
                    options.log(ErrorUtil.getMessage(e), 0);
                }
                return null;
            }
            throw e;
        }
    }

    List<ConnectionSettings4> getRows3() {
        return rows;
    }

    void setRows(final List<ConnectionSettings4> rows) {
        this.rows = rows;
    }

    @Override
    public int getMaxRows() {
        return (rows == null) ? 0 : rows.size();
    }

    /**
     * Binds each field either to a position or to an attribute name. When the first row is
     * multi-valued, its name-to-index map is searched for the lowercased name, prefixed by table
     * alias or name when several tables are involved and no alias or formula applies; for example
     * table "Orders" and column "Id" give "orders.id". The exact field name is tried next.
     * Otherwise the position is -1 and the normalized name is parsed.
     */
    protected void loadColumnBindings() throws ApiException2 {
        HashMap m = null;
        if (rows != null && rows.size() > 0 && ((BusItemAdapter) rows.get(0)).isMultiValued()) {
            m = ((BusItemAdapter) rows.get(0)).getAllValues();
        }
        boolean multipleTables = false;
        // With no statement there are no fields, so no bindings.
        if (this.statement == null) {
            columnBindings = new QueryResultSet.ColumnBinding[0];
            return;
        }
        columnBindings = new QueryResultSet.ColumnBinding[this.statement.getFieldList().size()];
        multipleTables = this.statement.isSpecial();
        for (int f = 0; f < this.statement.getFieldList().size(); ++f) {
            QueryResultSet.ColumnBinding cb = new QueryResultSet.ColumnBinding();
            NamedEntity k = this.statement.getFieldList().get(f);
            CipherEngine4 c = k.getBinding();
            if (m != null && c.name != null) {
                String name;
                if (!useAliasName && multipleTables && c.formula == null) {
                    String tableOrAlias = (useLabelName) ? c.getColumn().getTableAlias() : c.getColumn().getTableName();
                    name = (tableOrAlias + "." + c.name).toLowerCase();
                } else {
                    name = c.name.toLowerCase();
                }
                Object h = null;
                if (m.containsKey(name)) {
                    h = m.get(name);
                } else if (m.containsKey(c.name)) {
                    h = m.get(c.name);
                }
                if (h != null) {
                    cb.columnIndex = (Integer)h;
                } else {
                    cb.columnIndex = -1;
                }
            } else {
                cb.columnIndex = -1;
                String colName;
                if (multipleTables) {
                    String tName = c.getColumn().getTableName();
                    if (tName == null) {
                        TableRef table = this.statement.getFieldSpec();
                        if (table != null) {
                            tName = table.getName();
                        }
                    }
                    colName = tName + "." + c.name;
                } else {
                    colName = c.name;
                }
                if (colName != null) {
                    colName = StringUtil.normalizeName(colName, true);
                    // If the qualified name does not parse, the field's name is escaped in place
                    // and parsed alone; the binding keeps that escaped name.
                    if (c != null && (cb.columnType = StringUtil3.parseAttributeName(colName)) == null) {
                        c.name = StringUtil.escapeName(c.name);
                        cb.columnType = StringUtil3.parseAttributeName(c.name);
                    }
                }
            }
            columnBindings[f] = cb;
        }
    }

    private boolean fetchNextBatch() throws Exception {
        // batchIndex is incremented even when no batch follows, so a later call keeps looking past
        // the cache.
        ++batchIndex;
        if (batchCache != null && batchIndex < batchCache.getPageCount()) {
            RowBatch batch = (RowBatch) batchCache.getPage(batchIndex);
            columnBindings = batch.columns;
            // The offset grows by the size of the batch being left, keeping getRowCount2 absolute.
            rowOffset += ((rows == null) ? 0 : rows.size());
            rows = batch.rows;
            rowIndex = 0;
            return true;
        }
        List<ConnectionSettings4> nextRows = fetchRows();
        // At the end of data the rows become an empty list rather than null, so further isOpen
        // calls keep returning false.
        if (nextRows == null || nextRows.size() == 0) {
            rows = new ArrayList<>();
            rowIndex = 0;
            return false;
        }
        rowOffset += ((rows == null) ? 0 : rows.size());
        rows = nextRows;
        // Bindings are rebuilt for each new batch from the source, and the batch is cached with
        // them when batching is on.
        loadColumnBindings();
        rowIndex = 0;
        if (batchCache != null) {
            batchCache.addPage(new RowBatch(columnBindings, rows));
        }
        return true;
    }

    private List<ConnectionSettings4> fetchRows() throws ApiException2 {
        // A list-backed result set has no source, so it has no further batches.
        if (rowSource == null) {
            return null;
        }

        try {
            if (!rowSource.advance()) {
                return null;
            }
            // Listeners run after the source advances and before its next batch is read.
            for (int i = 0; i < listeners.size(); ++i) {
                final Action2 op = listeners.get(i);
                op.run();
            }
            return rowSource.nextBatch();
        } catch (Exception e) {
            // Source errors are logged at level 0 and rethrown with only their message.
            options.log("Error: " + StringUtil.getMessage(e), 0);
            throw new ApiException2("", ErrorUtil.getMessage(e));
        }
    }

    /**
     * Opens a stream for the current cell through the handler, passing the value text under
     * "Value". Asking again for the same row and column while its stream is open throws, because a
     * stream can be read once; any other cell closes the previous stream first.
     */
    private Object openStreamValue(InputStreamOpener op, Column c, int iColumn, String v) throws Exception {
        if (openStream != null) {
            if (streamRowIndex == getRowCount2() && streamColumn == iColumn) {
                throw new ApiException2("QueryResultSet", ErrorFactory2.format("The data has been accessed and is not available for this column or parameter."));
            }
            closeStream();
        }
        ConnectionSettings4 values = ContextFactory.newContext();
        values.setValue("Value", v);
        Object result = op.open(options,  c,  values);
        streamRowIndex = getRowCount2();
        streamColumn = iColumn;
        openStream = (InputStream) result;
        return result;
    }

    /**
     * Errors while closing are ignored; the stream reference and position markers are reset in all
     * cases.
     */
    private void closeStream() {
        if (openStream != null) {
            try {
                openStream.close();
            } catch (Exception ex) {
            } finally {
                openStream = null;
            }
        }
        streamRowIndex = -1;
        streamColumn = -1;
        cachedValues = null;
    }

    /**
     * One batch with its bindings; the row count is kept at construction so size4 still reports it
     * after clear drops the rows.
     */
    class RowBatch extends CachePage
    {
        private int rowCount;
        public ColumnBinding[] columns;
        public List<ConnectionSettings4> rows;

        public RowBatch(QueryResultSet.ColumnBinding[] aColumns, List<ConnectionSettings4> aRows) {
            columns = aColumns;
            rows = aRows;
            rowCount = rows.size();
        }

        @Override
        public void clear() {
            rows = null;
        }

        @Override
        public int size4() {
            return rowCount;
        }
    }

    /**
     * columnIndex is the position in a row's raw values, or -1 when the value is read through
     * columnType instead.
     */
    class ColumnBinding
    {
        public int columnIndex;
        public ErrorResponse columnType;
    }
}
