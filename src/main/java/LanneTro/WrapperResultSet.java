/*
 * Adapts a QueryResult delegate to the statement's column list: at construction each statement
 * column is matched by name to a delegate column, and reads then go through that mapping. A column
 * with no match can instead be produced from its reference info, either by evaluating its options
 * against the delegate or by converting a resolved literal. Row moves are forwarded to the
 * delegate and mirrored in currentRow, which must have left -1 before any value is read. Most
 * BitStream methods forward to the delegate when it implements BitStream and otherwise throw.
 */
package LanneTro;

import java.util.HashMap;

class WrapperResultSet extends AbstractResultSet implements BitStream {
    /**
     * Indexed by position in resultSource's column list; each entry holds the delegate column
     * index, or -1.
     */
    protected ColumnMapping[] columnMappings;
    protected QueryResult delegate;
    /**
     * Starts at -1, meaning no row has been reached; readValue refuses to read until a move or
     * seek succeeds.
     */
    protected int currentRow = -1;
    /**
     * When true, ColumnRef4 columns are looked up by alias rather than by name.
     */
    private boolean useAlternateNames = false;

    public WrapperResultSet(QueryResult delegate, AbstractStatement from, RedisConnection2 connection) throws Exception {
        this(delegate, from, connection, false);
    }

    public WrapperResultSet(QueryResult delegate, AbstractStatement from, RedisConnection2 connection, boolean useAlternateNames) throws Exception {
        super(from, connection, null);
        this.useAlternateNames = useAlternateNames;
        this.delegate = delegate;
        // Runs after delegate is assigned, since the mapping reads the delegate's column metadata.
        initColumnMappings();
    }

    public void setListener(Listener listener) {
        delegate.setListener(listener);
    }

    @Override
    public void accept(Visitor visitor) {
        delegate.accept(visitor);
    }

    public Object getValueOfColumn(int column) throws Exception {
        // -99 tells readValue to take the type from the column's metadata.
        return readValue(column, -99);
    }

    public Object getTypedValue(int column, int sqlType) throws Exception {
        return readValue(column, sqlType);
    }

    public boolean moveNext() throws Exception {
        try {
            boolean result = delegate.moveNext();
            // The counter moves only when the delegate reports success; failures are rethrown as
            // FunctionException carrying the original message.
            if (result)
                currentRow++;
            return result;
        } catch (Exception ex) {
            throw new FunctionException("WrapperResultSet", ExceptionUtil.messageOf(ex));
        }
    }

    public boolean movePrevious() throws Exception {
        try {
            boolean result = delegate.movePrevious();
            if (result)
                currentRow--;
            return result;
        } catch (Exception ex) {
            throw new FunctionException("WrapperResultSet", ExceptionUtil.messageOf(ex));
        }
    }

    public boolean isEmpty() throws Exception { return delegate.isEmpty(); }

    public boolean seekRow(int row) throws Exception {
        try {
            boolean result = delegate.seekRow(row);
            if (result)
                currentRow = row;
            return result;
        } catch (Exception ex) {
            throw new FunctionException("WrapperResultSet", ExceptionUtil.messageOf(ex));
        }
    }

    public void close() throws Exception {
        try {
            delegate.close();
        } catch (Exception ex) {
            throw new FunctionException("WrapperResultSet", ExceptionUtil.messageOf(ex));
        }
    }

    public int getRowCount() {
        // Returns the position counter, not a total: after three successful moveNext calls from
        // the start it is 2.
        return currentRow;
    }

    public int getRowIndex() {
        if (delegate != null) {
            return delegate.getRowIndex();
        }
        return -1;
    }

    public boolean supports(int action) throws Exception {
        if (delegate instanceof BitStream) {
            return ((BitStream) delegate).supports(action);
        } else
            throw new FunctionException("WrapperResultSet", Messages2.format("The method '{0}' is not supported yet.", new Object[]{"setIndexWithinPage"}));
    }

    public void seekTo(int location) throws Exception {
        if (delegate instanceof BitStream) {
            ((BitStream) delegate).seekTo(location);
        } else
            throw new FunctionException("WrapperResultSet", Messages2.format("The method '{0}' is not supported yet.", new Object[]{"setCacheSize"}));
    }

    public int readPosition() throws Exception {
        if (delegate instanceof BitStream) {
            return ((BitStream) delegate).readPosition();
        } else
            throw new FunctionException("WrapperResultSet", Messages2.format("The method '{0}' is not supported yet.", new Object[]{"getRowsInPage"}));
    }

    public int available() throws Exception {
        if (delegate instanceof BitStream) {
            return ((BitStream) delegate).available();
        } else
            throw new FunctionException("WrapperResultSet", Messages2.format("The method '{0}' is not supported yet.", new Object[]{"getCacheSize"}));
    }

    public boolean isAtEnd() throws Exception {
        if (delegate instanceof BitStream) {
            return ((BitStream) delegate).isAtEnd();
        } else
            throw new FunctionException("WrapperResultSet", Messages2.format("The method '{0}' is not supported yet.", new Object[]{"moveToFirstPage"}));
    }


    public boolean isOpen() throws Exception {
        if (delegate instanceof BitStream) {
            return ((BitStream) delegate).isOpen();
        } else
            throw new FunctionException("WrapperResultSet", Messages2.format("The method '{0}' is not supported yet.", new Object[]{"nextPage"}));
    }


    public boolean isClosed() {
        // Unlike the other BitStream methods, this answers false instead of throwing.
        if (delegate instanceof BitStream) {
            return ((BitStream) delegate).isClosed();
        }
        return false;
    }

    private Object readValue(int column, int sqlType) throws Exception {
        if (currentRow == -1) {
            throw new FunctionException("WrapperResultSet", Messages2.format("You must iterate through the result set and check for the next row before reading from it."));
        }
        Object value = null;
        // resultSource is assumed to be a AbstractStatement, and column must be a valid index into its
        // columns.
        SessionConfig ref = ((QualifiedObject) resultSource.getColumns().get(column)).getInfo();
        if (ref == null || (delegate == null) || (currentRow == -1)) {
            return value;
        }
        // A mapped column (index 0 or more) is read straight from the delegate; -1 falls through
        // to the computed branches below.
        final int currColumn = columnMappings[column].getIndex();
        if (currColumn > -1) {
            try {
                // With -99 and metadata present, the metadata type drives getObject; with no
                // metadata, the raw value comes from getValueAt.
                if (sqlType == -99) {
                    ColumnInfo2 meta = ref.getSession();
                    if (meta != null) {
                        sqlType = meta.getTypeCode();
                        value = delegate.getObject(currColumn, sqlType);
                    } else
                        value = delegate.getValueAt(currColumn);
                } else {
                    value = delegate.getObject(currColumn, sqlType);
                }
            } catch (Exception ex) {
                throw new FunctionException("WrapperResultSet", ExceptionUtil.messageOf(ex));
            }
        } else if ((ref.options != null) && (ref.flag)) {
            // Unmapped computed column: the value comes from options.fetchValue against the
            // delegate and is then converted when the requested type differs from the function's
            // type.
            if (sqlType == -99) {
                ColumnInfo2 meta = ref.getSession();
                if (meta != null)
                    sqlType = meta.getTypeCode();
            }
            int actualSqlType;
            Database func = ref.options.getDatabase();
            if (func != null) {
                // A volatile function takes its type from the column metadata instead of its
                // declared type; with no function at all, the type defaults to 12.
                actualSqlType = func.getType();
                if ((func instanceof AbstractFunction) && ((AbstractFunction) func).isVolatile()) {
                    ColumnInfo2 meta = ref.getSession();
                    if (meta != null)
                        actualSqlType = meta.getTypeCode();
                }
            } else
                actualSqlType = 12;
            try {
                value = ref.options.fetchValue(delegate);
            } catch (Exception ex) {
                throw new FunctionException("WrapperResultSet", ExceptionUtil.messageOf(ex));
            }
            try {
                ColumnInfo2 meta = ref.getSession();
                // If sqlType is still -99 (no metadata), no conversion runs. Conversion goes
                // through a string: the value is formatted, then parsed as sqlType using the
                // metadata precision.
                if (sqlType != -99) {
                    if (sqlType != actualSqlType) {
                        String stringValue = TypeConverter.defaultInstance.format(value);
                        int precision = meta.getPrecision();
                        value = TypeConverter.defaultInstance.convert(stringValue, sqlType, precision);
                    }
                }
            } catch (Exception ex) {
                // For types that isIgnored accepts, a failed conversion is reported to config, if
                // one is set, and yields null; other failures propagate.
                if (isIgnored(sqlType)) {
                    if (config != null) {
                        config.handleEntry(ExceptionUtil.messageOf(ex), 0);
                    }
                    value = null;
                } else
                    throw ex;
            }
        } else if ((ref.value != null) && (ref.enabled)) {
            // Literal column: the resolved string is converted to the requested or metadata type.
            // This branch needs metadata, since it reads the type code and precision from it.
            String stringValue = ref.value.resolve((String) null);
            ColumnInfo2 meta = ref.getSession();
            // A type of -99 falls back to the metadata type.
            if (sqlType == -99)
                sqlType = meta.getTypeCode();
            int precision = meta.getPrecision();
            value = dataType.convert(stringValue, sqlType, precision);
        }
        // Columns that match none of the three cases return null.
        return value;
    }

    public int getMaxRows() {
        // -1 when the delegate is not a QueryResultSet.
        if (delegate instanceof QueryResultSet)
            return ((QueryResultSet) delegate).getMaxRows();
        return -1;
    }

    public AbstractResultSet copy() throws Exception {
        return null;
    }

    /**
     * Maps each result column to the index of the matching column of the delegate, or -1 when none matches.
     */
    protected void initColumnMappings() throws FunctionException {
        // Stays null when the delegate is null or reports no columns, which leaves every mapping
        // at -1.
        HashMap<String, Integer> cols = null;
        final boolean qualify = resultSource.usesQualifiedNames();
        if (delegate != null) {
            try {
                ColumnInfo2[] metaCols = delegate.getColumns();
                if ((metaCols != null) && (metaCols.length > 0)) {
                    cols = new HashMap();
                    int columnIndex = 0;
                    for (ColumnInfo2 meta : metaCols) {
                        // Keys are lower-cased so lookups ignore case; with qualified names the
                        // key is table.column, so a column ID of a table aliased T becomes t.id.
                        String key = meta.getName().toLowerCase();
                        if (qualify) {
                            // The virtual table name is preferred, then the name the query gives
                            // the column's table (its alias, else its name), then the from item's.
                            String table = meta.getProperty("InternalTableName");
                            if (!StringUtil.isBlank(table)) {
                                // column from a virtual table
                            } else {
                                // column from a physical table, as the select items name it
                                table = StringUtil.isBlank(meta.getTableAlias()) ? meta.getTableName() : meta.getTableAlias();
                                if (StringUtil.isBlank(table)) {
                                    // the table name is not available. Use the
                                    // from item
                                    SqlIdentifier ownerTable = resultSource.getFromItem();
                                    table = (ownerTable != null ? ownerTable.getAlias() : null);
                                }
                            }
                            String qName;
                            if (StringUtil.isBlank(table)) {
                                qName = key;
                            } else {
                                qName = table.toLowerCase() + "." + key;
                            }
                            // On a duplicate key, the first column index is kept.
                            if (!cols.containsKey(qName))
                                cols.put(qName, new Integer(columnIndex));
                        } else if (!cols.containsKey(key))
                            cols.put(key, new Integer(columnIndex));
                        columnIndex++;
                    }
                }
            } catch (Exception ex) {
                throw new FunctionException("WrapperResultSet", ExceptionUtil.messageOf(ex));
            }
        }
        SqlIdentifier defaultTable = resultSource.getFromItem();
        // One mapping per statement column, in the statement's column order.
        columnMappings = new ColumnMapping[resultSource.getColumns().size()];
        for (int i = 0; i < resultSource.getColumns().size(); i++) {
            Object oRealColumn = null;
            QualifiedObject col = (QualifiedObject) resultSource.getColumns().get(i);
            SessionConfig ref = col.getInfo();
            String virtualTableName = null;
            if ((ref != null) && (ref.getSession() != null))
                virtualTableName = ref.getSession().getProperty("InternalTableName");
            String name = col.getName();
            if (cols != null) {
                if (col instanceof ColumnRef4) {
                    // A computed column reference is left unmapped so that readValue evaluates it
                    // on each read.
                    if ((ref != null) && ref.flag && (ref.options != null))
                        oRealColumn = null;
                    else {
                        // The name is qualified by the virtual table name if there is one, else by
                        // the alias of the identifier from getSchema or of the default from item,
                        // to match the keys built above; a blank alias leaves it unqualified.
                        String cName = (useAlternateNames ? col.getAlias() : col.getName());
                        if (qualify) {
                            if (StringUtil.isBlank(virtualTableName)) {
                                SqlIdentifier table = ((ColumnRef4) col).getSchema();
                                if (table == null) {
                                    table = defaultTable;
                                }
                                if (table != null) {
                                    String tName = table.getAlias();
                                    if (!StringUtil.isBlank(tName)) {
                                        cName = tName.toLowerCase() + "." + cName;
                                    }
                                }
                            } else
                                cName = virtualTableName.toLowerCase() + "." + cName;
                        }
                        if (cName != null)
                            oRealColumn = cols.get(cName.toLowerCase());
                    }
                } else if (col instanceof ReferenceNode) {
                    // Referenced columns are matched by alias only and are never qualified.
                    String cName = col.getAlias();
                    if (cName != null)
                        oRealColumn = cols.get(cName.toLowerCase());
                } else if (col instanceof FunctionCall2) {
                    // A non-deterministic function is left unmapped, so it is evaluated on each
                    // read; an aggregate is read from the delegate's column.
                    if ((ref != null) && (ref.options != null) && (ref.options.getDatabase() != null) && (!ref.options.getDatabase().isDeterministic()))
                        oRealColumn = null;
                    else {
                        String cName = (col.getAlias());
                        if (qualify) {
                            if (StringUtil.isBlank(virtualTableName)) {
                                SqlIdentifier table = defaultTable;
                                if (table != null) {
                                    String tName = table.getAlias();
                                    if (!StringUtil.isBlank(tName)) {
                                        cName = tName.toLowerCase() + "." + cName;
                                    }
                                }
                            } else
                                cName = virtualTableName.toLowerCase() + "." + cName;
                        }
                        // Needs a non-null alias here, since the name is lower-cased
                        // unconditionally.
                        oRealColumn = cols.get(cName.toLowerCase());
                        // An aggregate the delegate computed is its column of the same label.
                        if (oRealColumn == null)
                            oRealColumn = findLabel(col.getAlias());
                    }
                } else if (col instanceof ValueHolder) {
                    // Value holders are matched by unqualified alias, so in qualified mode they
                    // only match keys that were stored without a table.
                    String uq = col.getAlias().toLowerCase();
                    oRealColumn = cols.get(uq);
                }
            }
            // Column types other than the four handled above keep -1.
            int currentColumn = -1;
            if (oRealColumn != null) {
                currentColumn = ((Integer) oRealColumn).intValue();
            }
            columnMappings[i] = new ColumnMapping(currentColumn, name);
        }
    }

    /**
     * The index of the delegate's column with the label, or null.
     */
    private Integer findLabel(String label) throws FunctionException {
        try {
            ColumnInfo2[] metaCols = delegate.getColumns();
            // Labels are compared ignoring case; the first match wins, and null labels are
            // skipped.
            for (int i = 0; metaCols != null && i < metaCols.length; i++) {
                if (metaCols[i].getLabel() != null && metaCols[i].getLabel().equalsIgnoreCase(label))
                    return Integer.valueOf(i);
            }
            return null;
        } catch (Exception ex) {
            throw new FunctionException("WrapperResultSet", ExceptionUtil.messageOf(ex));
        }
    }

    /**
     * Pairs a statement column's name with the delegate index it reads from, or -1 when unmapped;
     * the values are fixed once built.
     */
    protected class ColumnMapping {
        private final int index;
        private final String name;

        public ColumnMapping(int index, String name) {
            this.index = index;
            this.name = name;
        }

        public int getIndex() {
            return this.index;
        }

        public String getName() {
            return this.name;
        }
    }
}
