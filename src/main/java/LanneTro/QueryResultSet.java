/*
 * Gives a forward cursor over rows that arrive in pages: the first page is handed in, either as a
 * list or from a ResultRows source, and moveNext pulls later pages from that source once the
 * current page runs out. rows holds only the current page, currentRow indexes into it and
 * rowOffset counts the rows of earlier pages, so their sum is the absolute position. With caching
 * on, each page is kept in a PageCache together with its column bindings, which lets seekRow(-1)
 * rewind to page 0. readValue turns a cell of the current row into the requested type, so moveNext
 * must succeed before any read.
 */
package LanneTro;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class QueryResultSet extends AbstractResultSet implements Visitor, StreamingResult, BitStream {
    /**
     * Current page only; replaced whole by advancePage, isAtEnd and close, and null after close.
     */
    private List<MetadataRow> rows;
    /**
     * Stored, copied and returned by getRowIndex; -1 when the short constructor is used.
     */
    private int maxRows = -1;
    /**
     * Number of rows in all pages before the current one; getRowCount adds currentRow to it.
     */
    private int rowOffset = 0;
    /**
     * Row position from which text reads are masked; -1 turns masking off.
     */
    private int trialRowLimit = -1;
    /**
     * Index into rows, -1 meaning before the first row of the page.
     */
    protected int currentRow = -1;
    /**
     * Null unless rows are cached and a connection was given.
     */
    private PageCache rowCache;
    /**
     * Page index in rowCache; advancePage increments it before looking the page up.
     */
    private int cacheIndex = 0;
    /**
     * Each entry gets releaseChildren forwarded to it, both on request and before each new page is
     * fetched.
     */
    protected List<Visitor> children = new ArrayList<>();
    private boolean preferLabels;
    private boolean useColumnLabel;
    private boolean logCursor;
    /**
     * The one stream currently open for a binary cell, with the absolute row and column it came
     * from; -1 while none is open.
     */
    private InputStream overflowStream;
    private int streamRow;
    private int streamColumn;
    private Object[] pendingValues;
    private ResultRows rowSource;
    /**
     * One binding per column of resultSource, in the same order, rebuilt for every fetched page.
     */
    private QueryResultSet.ColumnBinding[] columns3;

    public QueryResultSet() {
    }

    public QueryResultSet(List<MetadataRow> rows, AbstractStatement statement, RedisConnection2 connection, BaseStatement baseStatement) throws Exception {
        // Defaults: no maxRows, no caching, labels not preferred, table aliases used for qualified
        // keys.
        this(rows, statement, connection, baseStatement, -1, false, false, true);
    }

    public QueryResultSet(List<MetadataRow> rows, AbstractStatement statement, RedisConnection2 connection, BaseStatement baseStatement, int maxRows, boolean cacheRows, boolean preferLabels, boolean useColumnLabel) throws Exception {
        super(statement, connection, baseStatement);
        this.rows = rows;
        this.maxRows = maxRows;
        this.trialRowLimit = connection == null ? -1 : connection.trialLimit;
        this.preferLabels = preferLabels;
        this.useColumnLabel = useColumnLabel;
        this.streamRow = -1;
        this.streamColumn = -1;
        this.logCursor = false;
        // Must run after rows is set, because bindings read the column map of the first row.
        this.buildColumns();
        if (connection != null) {
            if (cacheRows) {
                this.rowCache = new PageCache();
                // The first page is stored as page 0, which isAtEnd later restores.
                this.rowCache.add(new QueryResultSet.CachedRows(this.columns3, this.rows));
            }

            // Cursor logging needs verbosity 5 or higher and a non-blank log file.
            this.logCursor = connection.getVerbosity() >= 5 && !StringUtil.isBlank(connection.getLogFile());
        }

    }

    public QueryResultSet(ResultRows rowSource, AbstractStatement statement, RedisConnection2 connection, BaseStatement baseStatement, int maxRows, boolean cacheRows, boolean preferLabels, boolean useColumnLabel) throws Exception {
        super(statement, connection, baseStatement);
        this.rowSource = rowSource;
        // Takes the source's rows already loaded as the first page; logCursor keeps its default
        // false in this constructor.
        this.rows = this.rowSource.getRows();
        this.maxRows = maxRows;
        this.trialRowLimit = connection == null ? -1 : connection.trialLimit;
        this.preferLabels = preferLabels;
        this.useColumnLabel = useColumnLabel;
        this.streamRow = -1;
        this.streamColumn = -1;
        this.buildColumns();
        if (connection != null && cacheRows) {
            this.rowCache = new PageCache();
            this.rowCache.add(new QueryResultSet.CachedRows(this.columns3, this.rows));
        }

    }

    @Override
    public void setListener(Visitor listener) {
        if (listener != null) {
            if (!this.children.contains(listener)) {
                this.children.add(listener);
            }
        }
    }

    /**
     * The rows come from the page cache, not from a byte stream, so no data ever reaches a
     * listener of incoming bytes.
     */
    @Override
    public void setListener(Listener listener) {
    }

    @Override
    public boolean movePrevious() throws Exception {
        if (this.rows == null) {
            return false;
        } else if (this.currentRow > 0) {
            --this.currentRow;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean moveNext() throws Exception {
        if (this.logCursor) {
            int count = this.rows == null ? 0 : this.rows.size();
            // Logs the 1-based position in the page before the move.
            config.log("QueryRS.Cursor: " + (this.currentRow + 1) + " of " + count, 6);
        }

        if (this.rows == null) {
            return false;
        } else if (this.currentRow < this.rows.size() - 1) {
            ++this.currentRow;
            return true;
        } else {
            return this.advancePage();
        }
    }

    @Override
    public boolean seekRow(int row) throws Exception {
        if (this.rowCache != null && row == -1 && this.rowCache.size() > 0) {
            return this.isAtEnd();
        } else {
            if (row == -1) {
                if (this.cacheIndex > 0) {
                    return false;
                }

                this.cacheIndex = 0;
                this.rowOffset = 0;
                this.currentRow = -1;
            }

            row -= this.rowOffset;
            if (row >= -1 && row < this.rows.size()) {
                this.currentRow = row;
                return true;
            } else {
                throw new FunctionException("QueryResultSet", Messages2.format("Index out of range: The index must be between 1 and {0}.", 0, this.rows.size()));
            }
        }
    }

    @Override
    public void close() throws Exception {
        this.columns3 = null;
        this.rows = null;
        this.currentRow = -1;
        this.rowOffset = 0;
        this.rowCache = null;
        this.cacheIndex = 0;
        this.maxRows = -1;
        this.closeStream();
        if (this.rowSource != null) {
            this.rowSource.close();
        }

        super.close();
    }

    @Override
    public int getRowCount() {
        return this.rowOffset + this.currentRow;
    }

    @Override
    public AbstractResultSet copy() throws Exception {
        QueryResultSet copy = new QueryResultSet();
        this.copyTo(copy);
        return copy;
    }

    @Override
    public int getRowIndex() {
        return this.maxRows;
    }

    @Override
    public void releaseChildren() throws Exception {
        for(int index = 0; index < this.children.size(); ++index) {
            this.children.get(index).releaseChildren();
        }

    }

    @Override
    public boolean supports(int row) throws Exception {
        if (row >= -1 && row < this.readPosition()) {
            this.currentRow = row;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void seekTo(int index) throws Exception {
        if (this.rowCache != null) {
            this.rowCache.setIndex(index);
        }

    }

    @Override
    public int available() throws Exception {
        return this.rowCache != null ? this.rowCache.getAvailable() : 0;
    }

    @Override
    public int readPosition() throws Exception {
        return this.rows != null ? this.rows.size() : 0;
    }

    @Override
    public boolean isAtEnd() throws Exception {
        if (this.rowCache != null && this.rowCache.getIndex() == 0) {
            QueryResultSet.CachedRows page = (QueryResultSet.CachedRows)this.rowCache.get(0);
            this.columns3 = page.columnsRef;
            this.rows = page.rowsRef;
            this.cacheIndex = 0;
            this.rowOffset = 0;
            this.currentRow = -1;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isOpen() throws Exception {
        return this.advancePage();
    }

    @Override
    public boolean isClosed() {
        return true;
    }

    @Override
    public int getMaxRows() {
        return this.rows == null ? 0 : this.rows.size();
    }

    public MetadataRow getCurrentRow() {
        // Null before the first row of a page and after close.
        if (this.rows == null) {
            return null;
        } else if (this.currentRow == -1) {
            return null;
        } else {
            return this.rows.get(this.currentRow);
        }
    }

    public void setTrialRowLimit(int limit) {
        // Pass -1 to turn masking off.
        this.trialRowLimit = limit;
    }

    @Override
    protected void copyTo(AbstractResultSet target) {
        // The row list is copied into a new list, but the row objects, the bindings array and the
        // page cache are shared with the source.
        QueryResultSet copy = (QueryResultSet)target;
        copy.maxRows = this.maxRows;
        copy.rows = new ArrayList<>();
        copy.rows.addAll(this.rows);
        copy.columns3 = this.columns3;
        copy.currentRow = this.currentRow;
        copy.rowOffset = this.rowOffset;
        copy.rowCache = this.rowCache;
        copy.cacheIndex = this.cacheIndex;
        super.copyTo(target);
    }

    @Override
    protected Object readValue(int column, int targetType, int scale) throws Exception {
        if (this.currentRow == -1) {
            throw new FunctionException("CBaseResultSet", Messages2.format("You must iterate through the result set and check for the next row before reading from it."));
        } else {
            SessionConfig info = ((QualifiedObject)this.resultSource.getColumns().get(column)).getInfo();
            if (info != null && this.rows != null && this.rows.get(this.currentRow) != null) {
                QueryResultSet.ColumnBinding binding = this.columns3[column];
                int valueIndex = binding.columnIndex;
                String text = null;
                MetadataRow row = this.rows.get(this.currentRow);
                // Past the trial row limit, text values are replaced by a marker cut to the column size.
                if (this.trialRowLimit != -1 && this.getRowCount() >= this.trialRowLimit && targetType == 12 && !info.getSession().isKey()) {
                    text = "N/A-Trial Version";
                    // The marker keeps size minus one characters: a column of size 10 gets
                    // "N/A-Trial".
                    if (info.getSession().getSize() < "N/A-Trial Version".length()) {
                        text = "N/A-Trial Version".substring(0, info.getSession().getSize() - 1);
                    }
                } else if (valueIndex > -1) {
                    Vector values = ((ItemView)row).getValues();
                    // An index past the end of the value list leaves text null.
                    if (values.size() > valueIndex) {
                        text = (String)values.get(valueIndex);
                    }
                } else if (!row.isDirty()) {
                    text = ((ItemView)row).getItem().resolveValue(binding.valueReader, true);
                }

                // A computed option evaluates the whole row. resultType stays -99 unless a
                // database supplies a type code, and the raw result is returned only when that
                // code equals targetType; otherwise it is turned into text and converted below.
                // Evaluation errors are rethrown as FunctionException.
                if (info.options != null && info.flag) {
                    try {
                        int resultType = -99;
                        if (info.options.getDatabase() != null) {
                            resultType = info.options.getDatabase().getTypeCode();
                        }

                        Object result = info.options.evaluate(row);
                        if (resultType == targetType) {
                            return result;
                        }

                        text = nullableType.asString(result);
                    } catch (Exception e) {
                        throw new FunctionException("", ServiceException.messageOf(e));
                    }
                } else if (info.value != null && info.enabled) {
                    text = info.value.resolve((String)null);
                }

                ColumnInfo2 columnInfo = info.getSession();
                // For targets -2 and -4 on a -2 column in stream mode 3, a stream is opened when
                // the source has a connector; without one the value falls through to normal
                // conversion.
                if ((targetType == -2 || targetType == -4) && columnInfo.getDataType() == -2 && columnInfo.getStreamMode() == 3) {
                    Connector2 connector = this.source == null ? null : this.source.getConnector();
                    if (connector != null) {
                        return this.openStream(connector, columnInfo, column, text);
                    }
                }

                try {
                    // Text target: the value is parsed with the column's own type and formatted
                    // back, so the output follows that type's layout; type -2 returns the raw
                    // text.
                    if (targetType == 12) {
                        if (columnInfo != null) {
                            int sqlType = columnInfo.getDataType();
                            if (sqlType == 93) {
                                // The useIndependentTime property selects the convert overload
                                // with the extra false argument.
                                if (StringUtil.toBoolean(columnInfo.getProperty("useIndependentTime"), false)) {
                                    Context3 independent = (Context3)nullableType.convert(text, sqlType, scale, false);
                                    return this.dataType.format(independent);
                                }

                                Context3 timestamp = (Context3)nullableType.convert(text, sqlType, scale);
                                return this.dataType.format(timestamp);
                            }

                            if (sqlType == 91) {
                                Context3 date = (Context3)nullableType.convert(text, sqlType, scale);
                                return this.dataType.format(date, "yyyy-MM-dd");
                            }

                            if (sqlType == 92) {
                                Context3 time = (Context3)nullableType.convert(text, sqlType, scale);
                                String pattern;
                                // 12:30:05 with 250 ms is written with the fractional pattern,
                                // 12:30:05 with 0 ms without it.
                                if (time.getMillisecond() > 0) {
                                    pattern = "HH:mm:ss.fff";
                                } else {
                                    pattern = "HH:mm:ss";
                                }

                                return this.dataType.format(time, pattern);
                            }

                            if (sqlType == -2) {
                                return text;
                            }

                            Object converted = nullableType.convert(text, sqlType, scale);
                            return this.dataType.format(converted);
                        }
                    } else if ((targetType == 91 || targetType == 93 || targetType == 92) && columnInfo != null) {
                        // Empty or null text for a date or time target: the MinimumDateTime
                        // setting forces the fixed Context3(1, 1, 1, 0, 0, 0, 0) value, otherwise
                        // nullable columns get null and the rest get that fixed value.
                        if (text == null || text.equals("")) {
                            if (config.getBoolean("MinimumDateTime", false)) {
                                return new Context3(1, 1, 1, 0, 0, 0, 0);
                            }

                            if (columnInfo.isNullable()) {
                                return null;
                            }

                            return new Context3(1, 1, 1, 0, 0, 0, 0);
                        }

                        int sqlType = columnInfo.getDataType();
                        boolean independentTime = false;
                        if (sqlType == 93) {
                            independentTime = StringUtil.toBoolean(columnInfo.getProperty("useIndependentTime"), false);
                        }

                        if (independentTime) {
                            return nullableType.convert(text, sqlType, scale, false);
                        }

                        // Converted with the column's own date or time type; other column types
                        // fall through to conversion by target type.
                        if (sqlType == 91 || sqlType == 93 || sqlType == 92) {
                            return nullableType.convert(text, sqlType, scale);
                        }
                    }

                    return nullableType.convert(text, targetType, scale);
                } catch (Exception e) {
                    // Conversion failures are rethrown unless isIgnored accepts the target type;
                    // then the message is logged at level 0 and null is returned.
                    if (!this.isIgnored(targetType)) {
                        throw e;
                    } else {
                        if (this.config != null) {
                            this.config.log(ServiceException.messageOf(e), 0);
                        }

                        return null;
                    }
                }
            } else {
                return null;
            }
        }
    }

    List<MetadataRow> getRows() {
        return this.rows;
    }

    void setRows(List<MetadataRow> rows) {
        // Replaces the page without rebuilding columns3, so the old bindings stay in use.
        this.rows = rows;
    }

    /**
     * Binds each column either to an index in the first row's column map or, when there is no map
     * or no label, to a valueReader parsed from the column name. Without a resultSource the array
     * is empty.
     */
    protected void buildColumns() throws FunctionException {
        HashMap columnMap = null;
        if (this.rows != null && this.rows.size() > 0 && ((ItemView)this.rows.get(0)).hasColumnMap()) {
            columnMap = ((ItemView)this.rows.get(0)).getColumnMap();
        }

        if (this.resultSource == null) {
            this.columns3 = new QueryResultSet.ColumnBinding[0];
        } else {
            this.columns3 = new QueryResultSet.ColumnBinding[this.resultSource.getColumns().size()];
            boolean qualified = this.resultSource.isMultiTable();

            for(int index = 0; index < this.resultSource.getColumns().size(); ++index) {
                QueryResultSet.ColumnBinding binding = new QueryResultSet.ColumnBinding();
                SessionConfig info = ((QualifiedObject)this.resultSource.getColumns().get(index)).getInfo();
                if (columnMap != null && info.label != null) {
                    String key;
                    // Qualified keys are used only when labels are not preferred, the source spans
                    // several tables and the column has no computed option. Example: table Orders
                    // and label Id give the key "orders.id"; the table alias replaces the table
                    // name when useColumnLabel is set.
                    if (!this.preferLabels && qualified && info.options == null) {
                        String table = this.useColumnLabel ? info.getSession().getTableAlias() : info.getSession().getTableName();
                        key = (table + "." + info.label).toLowerCase();
                    } else {
                        key = info.label.toLowerCase();
                    }

                    Object mapped = null;
                    // The lowercased key is tried first, then the label exactly as written.
                    if (columnMap.containsKey(key)) {
                        mapped = columnMap.get(key);
                    } else if (columnMap.containsKey(info.label)) {
                        mapped = columnMap.get(info.label);
                    }

                    if (mapped != null) {
                        binding.columnIndex = (Integer) mapped;
                    } else {
                        // Not found in the map: columnIndex -1 with no valueReader set.
                        binding.columnIndex = -1;
                    }
                } else {
                    binding.columnIndex = -1;
                    String name;
                    if (qualified) {
                        String table = info.getSession().getTableName();
                        // A column without a table name falls back to the source table's
                        // identifier.
                        if (table == null) {
                            SqlIdentifier identifier = this.resultSource.getTable();
                            if (identifier != null) {
                                table = identifier.getColumn();
                            }
                        }

                        name = table + "." + info.label;
                    } else {
                        name = info.label;
                    }

                    if (name != null) {
                        String normalized = StringUtil.normalizeName(name, true);
                        // When the normalized name does not parse, the label itself is escaped,
                        // written back into the shared info, and parsed again.
                        if (info != null && (binding.valueReader = AnnotationName.parse(normalized, true)) == null) {
                            info.label = StringUtil.escapeName(info.label);
                            binding.valueReader = AnnotationName.parse(info.label, true);
                        }
                    }
                }

                this.columns3[index] = binding;
            }

        }
    }

    /**
     * Moves to the next page, from the cache when it already holds that page, otherwise from
     * fetchRows. The cursor lands on row 0 because moveNext consumes this call. Example: pages of
     * 3 rows; leaving page 0 sets rowOffset 3, currentRow 0, and getRowCount then gives 3.
     */
    private boolean advancePage() throws Exception {
        // Incremented even when no page follows, which is why seekRow(-1) refuses to rewind
        // afterwards.
        ++this.cacheIndex;
        if (this.rowCache != null && this.cacheIndex < this.rowCache.size()) {
            QueryResultSet.CachedRows page = (QueryResultSet.CachedRows)this.rowCache.get(this.cacheIndex);
            this.columns3 = page.columnsRef;
            // rowOffset is updated before rows is replaced, since it needs the size of the page
            // being left.
            this.rowOffset += this.rows == null ? 0 : this.rows.size();
            this.rows = page.rowsRef;
            this.currentRow = 0;
            return true;
        } else {
            List fetched = this.fetchRows();
            if (fetched != null && fetched.size() != 0) {
                this.rowOffset += this.rows == null ? 0 : this.rows.size();
                this.rows = fetched;
                // A new page may carry a different column map, so bindings are rebuilt before
                // caching.
                this.buildColumns();
                this.currentRow = 0;
                if (this.rowCache != null) {
                    this.rowCache.add(new QueryResultSet.CachedRows(this.columns3, this.rows));
                }

                return true;
            } else {
                // With no more data the page becomes an empty list rather than null, so size
                // checks give 0.
                this.rows = new ArrayList<>();
                this.currentRow = 0;
                return false;
            }
        }
    }

    /**
     * Returns null when there is no source or it reports no more rows. Listeners are released
     * before the new rows are handed back; fetch errors are logged at level 0 and rethrown as
     * FunctionException.
     */
    private List<MetadataRow> fetchRows() throws FunctionException {
        if (this.rowSource == null) {
            return null;
        } else {
            try {
                boolean hasMore = this.rowSource.fetchNext();
                if (!hasMore) {
                    return null;
                } else {
                    for(int index = 0; index < this.children.size(); ++index) {
                        this.children.get(index).releaseChildren();
                    }

                    return this.rowSource.getRows();
                }
            } catch (Exception e) {
                this.config.log("Error: " + StringUtil.describe(e), 0);
                throw new FunctionException("", ServiceException.messageOf(e));
            }
        }
    }

    /**
     * Keeps at most one stream open. Asking again for the same row and column while its stream is
     * open throws, because that data has already been handed out; any other cell closes the
     * previous stream first. The cell text travels to the connector as the "Value" property.
     */
    private Object openStream(Connector2 connector, ColumnInfo2 columnInfo, int column, String text) throws Exception {
        if (this.overflowStream != null) {
            if (this.streamRow == this.getRowCount() && this.streamColumn == column) {
                throw new FunctionException("QueryResultSet", Messages2.format("The data has been accessed and is not available for this column or parameter."));
            }

            this.closeStream();
        }

        MetadataRow request = RecordFactory.create();
        request.addProperty("Value", text);
        InputStream stream = connector.readStream(this.config, columnInfo, request);
        this.streamRow = this.getRowCount();
        this.streamColumn = column;
        this.overflowStream = stream;
        return stream;
    }

    private void closeStream() {
        // Close errors are ignored, and the field is cleared in finally whatever happens.
        if (this.overflowStream != null) {
            try {
                this.overflowStream.close();
            } catch (Exception e) {
            } finally {
                this.overflowStream = null;
            }
        }

        // Position and pending values are reset even when no stream was open.
        this.streamRow = -1;
        this.streamColumn = -1;
        this.pendingValues = null;
    }

    /**
     * Cache entry for one page. rowTotal is taken at construction, so getTotal still reports the
     * count after clearRows drops the rows.
     */
    class CachedRows extends PageCache.Page {
        public ColumnBinding[] columnsRef;
        public List<MetadataRow> rowsRef;
        private int rowTotal;

        public CachedRows(ColumnBinding[] columns, List<MetadataRow> rows) {
            this.columnsRef = columns;
            this.rowsRef = rows;
            this.rowTotal = rows.size();
        }

        @Override
        public void clearRows() {
            this.rowsRef = null;
        }

        @Override
        public int getTotal() {
            return this.rowTotal;
        }
    }

    /**
     * columnIndex of 0 or more picks an entry from the row's value list; -1 sends readValue to the
     * valueReader instead.
     */
    class ColumnBinding {
        public int columnIndex;
        public AnnotationName valueReader;

        ColumnBinding() {
        }
    }
}
