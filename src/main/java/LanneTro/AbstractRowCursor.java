/*
 * Loads result rows through the subclass's fetchRows and shapes them on the first getRows call. It
 * either splits leading rows marked @isschema off as schema rows, or derives a ColumnSet2 from
 * procedure parameters and row fields. It then trims the data to no rows or one row when the flags
 * ask for metadata only or the first row only. The result is cached in rows, and resolved makes
 * the shaping happen once per cursor. getSchemaRows and getColumnInfo only return what getRows
 * stored, so they are null before it runs. Static helpers open a RetryingRecordSource and rethrow
 * its first collected error.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * Base cursor that loads rows and, when needed, derives column metadata from
 * them.
 */
public abstract class AbstractRowCursor implements ResultRows {
    /**
     * Field name that buildColumnInfo never turns into a plain column of its own.
     */
    public static final String ROWS_NEXT_KEY = "rows@next";

    protected AbstractStatement3 connection;

    protected RedisConnection2 dbInfo;

    protected CallContext requestInfo;

    protected ParameterList parameters;

    protected int flags;

    protected Object resultSource;

    protected int maxRows;

    protected Notifier callback;

    protected Hashtable properties;

    /**
     * Cached shaped rows; once non-null, getRows returns this list without fetching again, even
     * after clearRows empties it.
     */
    protected List<SettingsStore2> rows;

    /**
     * Taken from the request index in the constructor; value 1 together with query passthrough
     * turns off column derivation.
     */
    protected int cursorType;

    protected long rowCount;

    /**
     * Set after the first shaping pass; later fetches are stored unshaped.
     */
    protected boolean resolved;

    protected List<SettingsStore2> schemaRows;

    protected BaseStatement statement;

    protected ColumnSet2 columnInfo;

    protected int position;

    protected AbstractRowCursor(AbstractStatement3 connection,
            RedisConnection2 dbInfo, BaseStatement statement,
            CallContext requestInfo, ParameterList parameters, int flags,
            Object resultSource, int maxRows, Notifier callback,
            Hashtable properties) {
        this.connection = connection;
        this.dbInfo = dbInfo;
        this.statement = statement;
        this.requestInfo = requestInfo;
        this.parameters = parameters;
        this.flags = flags;
        this.resultSource = resultSource;
        this.maxRows = maxRows;
        this.callback = callback;
        this.properties = properties;

        resolved = false;

        // requestInfo must be non-null here; its index decides whether query passthrough can skip
        // column derivation.
        cursorType = requestInfo.getIndex();
    }

    @Override
    public List<SettingsStore2> getSchemaRows() throws Exception {
        return schemaRows;
    }

    @Override
    public ColumnSet2 getColumnInfo() throws Exception {
        return columnInfo;
    }

    @Override
    public List<SettingsStore2> getRows() throws Exception {
        // If the first-row-only flag saw an empty fetch, rows is still null, so a later call
        // fetches again and, being resolved, keeps that list as it is.
        if (rows != null) {
            return rows;
        }

        List list = fetchRows();
        if (!resolved) {
            boolean resolveColumnInfo = false;
            // cursor type 1 with query passthrough enabled skips column resolution
            boolean isPassConnection = cursorType == 1
                    && TextUtil
                            .toBoolean(
                                    dbInfo
                                            .getProperty(ConnectionOptionNames.QUERY_PASSTHROUGH),
                                    false);
            if (!isPassConnection) {
                // Columns are derived when the node names columns, filters columns, or has no
                // table reference to take metadata from.
                resolveColumnInfo = requestInfo.getNode().getColumnSpec() != null
                        || requestInfo.getNode().getColumnFilter() != null
                        || requestInfo.getNode().getTableRef() == null;
            }

            // A marked first row takes precedence over column derivation, so columnInfo is not
            // built on this path.
            if (hasSchemaMarker(list)) {
                schemaRows = new ArrayList<SettingsStore2>();
                List tempRows = new ArrayList();
                boolean isSchema = true;
                int length = list.size();
                for (int i = 0; i < length; i++) {
                    SettingsStore2 row = (SettingsStore2) list.get(i);
                    // Only the leading run of marked rows counts as schema; once a data row
                    // follows at least one schema row, later marked rows go to data. Example:
                    // S,S,D,S,D gives schema [S,S] and data [D,S,D].
                    if (isSchema && row.getValue("@isschema") != null) {
                        schemaRows.add(row);
                    } else {
                        if (schemaRows.size() > 0) {
                            isSchema = false;
                        }
                        tempRows.add(row);
                    }
                }

                // Metadata-only yields an empty list; first-row-only keeps just the first data
                // row, and leaves rows null when there is no data row.
                if (DataTypeUtil.isMetadataOnly(flags)) {
                    rows = new ArrayList<SettingsStore2>();
                } else if (DataTypeUtil.isFirstRowOnly(flags)) {
                    if (tempRows != null && tempRows.size() > 0) {
                        List<SettingsStore2> tempList = new ArrayList<SettingsStore2>();
                        tempList.add((SettingsStore2) tempRows.get(0));
                        rows = tempList;
                    }
                } else {
                    rows = tempRows;
                }
            } else if (resolveColumnInfo) {
                SqlIdentifier id = null;
                // Without a table reference the name comes from the third part split out of the
                // source text; fewer than three parts leaves id null.
                if (requestInfo.getNode().getTableRef() == null) {
                    KeyedHasher co = new KeyedHasher(requestInfo.getNode()
                            .getSourceText());
                    String[] names = MetadataBinder.splitName(co);
                    if (names.length >= 3) {
                        id = new SqlIdentifier(names[2]);
                    }
                } else {
                    id = requestInfo.getNode().getTableRef();
                }

                if (id == null) {
                    // Placeholder so buildColumnInfo still gets a name; its parameter lookup then
                    // runs against this name.
                    id = new SqlIdentifier("DUMMY");
                }

                columnInfo = buildColumnInfo(id.getCatalog(), id.getSchema(), id.getName(),
                        list);
                if (DataTypeUtil.isMetadataOnly(flags)) {
                    rows = new ArrayList<SettingsStore2>();
                } else if (DataTypeUtil.isFirstRowOnly(flags)) {
                    if (list != null && list.size() > 0) {
                        List<SettingsStore2> tempList = new ArrayList<SettingsStore2>();
                        tempList.add((SettingsStore2) list.get(0));
                        rows = tempList;
                    }
                } else {
                    rows = list;
                }
            } else {
                // Just return rows
                if (DataTypeUtil.isMetadataOnly(flags)) {
                    rows = new ArrayList<SettingsStore2>();
                } else if (DataTypeUtil.isFirstRowOnly(flags)) {
                    if (list != null && list.size() > 0) {
                        List<SettingsStore2> tempList = new ArrayList<SettingsStore2>();
                        tempList.add((SettingsStore2) list.get(0));
                        rows = tempList;
                    }
                } else {
                    rows = list;
                }
            }

            resolved = true;
        } else {
            // Fetches after the first pass skip schema splitting, column derivation and row
            // limiting.
            rows = list;
        }

        return rows;
    }

    @Override
    public abstract boolean next() throws Exception;

    protected abstract List<SettingsStore2> fetchRows()
            throws Exception;

    protected static void executeAndCheck(
            AbstractQueryExecutor executor) throws Exception {
        // Errors gathered while opening are checked afterwards; the first one is rethrown cast to
        // ComparisonError, so every entry in the error list must be of that type.
        RetryingRecordSource src = new RetryingRecordSource(executor
                .getConnection(), executor);
        src.open();
        List errors = src.getErrors();
        if (errors.size() > 0) {
            throw (ComparisonError) errors.get(0);
        }
    }

    protected List<SettingsStore2> getRowsOrThrow(
            RetryingRecordSource src) throws Exception {
        // Records are read before the error check, so a read that also collected an error throws
        // and the list is discarded.
        List list = src.readRecords();
        List errors = src.getErrors();
        if (errors.size() > 0) {
            throw (ComparisonError) errors.get(0);
        }

        return list;
    }

    protected static Hashtable copyProperties(
            Hashtable properties) {
        // Null gives an empty table; otherwise a new table holding the same key and value
        // references, so later puts on either table don't affect the other.
        if (properties == null) {
            return new Hashtable();
        }
        Hashtable result = new Hashtable();
        Enumeration keys = properties.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            result.put(key, properties.get(key));
        }

        return result;
    }

    @Override
    public void clearRows() throws Exception {
        if (rows != null) {
            rows.clear();
        }
    }

    /**
     * Looks only at the first row; a FunctionException from the lookup counts as no marker, and an
     * empty or null list never has one.
     */
    protected boolean hasSchemaMarker(List<SettingsStore2> list) {
        if (list != null && list.size() > 0) {
            SettingsStore2 row = list.get(0);
            try {
                return row.getStringProperty("@isschema") != null;
            } catch (FunctionException ignored) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Columns come first from the table's procedure parameters of kind 4, then from the rows: the
     * first row's field map if it is an ItemView with one, else each row's field names. Names
     * already added are skipped, so parameter columns win over row fields of the same name.
     */
    private ColumnSet2 buildColumnInfo(String catalog, String schema,
            String tableName, List<SettingsStore2> firstRows)
            throws Exception {
        ParameterSet set = dbInfo.getProcedureParams(catalog, schema,
                tableName);

        List<ColumnInfo2> columns = new ArrayList<ColumnInfo2>();
        List<String> columnNames = new ArrayList<String>();
        if (set.size() > 0) {
            int length = set.size();
            for (int i = 0; i < length; i++) {
                int paramType = set.getColumnKind(i);
                // Only entries with column kind 4 become columns; they keep their own catalog,
                // schema, table, length, radix and mapped type name.
                if (paramType == 4) {
                    String pCatalog = set.getCatalog(i);
                    String pSchema = set.getSchema(i);
                    String pTable = set.getTable(i);
                    String pColumn = set.getColumn(i);
                    int length2 = set.getLength(i);
                    int radix = set.getRadix(i);
                    int pDataType = set.getDataType(i);
                    String pDataTypeName = SchemaMetadata
                            .getTypeName(pDataType);
                    ColumnInfo2 cinfo = SchemaMetadata
                            .createColumnDescriptor(pCatalog, pSchema, pTable, pColumn,
                                    length2 + "", radix, pDataTypeName, false,
                                    true, null, "", "", "", false, null, false);

                    columns.add(cinfo);
                    columnNames.add(pColumn);
                }
            }
        }

        // The connection's catalog and schema fill in only for the row-derived columns below; the
        // parameter lookup above used the values as given.
        if (catalog == null) {
            catalog = dbInfo.getCatalog();
        }

        if (schema == null) {
            schema = dbInfo.getSchema();
        }

        // Position counter for row-derived columns only, starting at 0 and rising by one per added
        // column; skipped duplicates don't consume a number.
        int radix = 0;
        HashMap meta = null;
        // Assumes the first row is an ItemView; when it has a field map, that map alone defines
        // the columns and the other rows' fields are ignored.
        if (firstRows != null && firstRows.size() > 0
                && ((ItemView) firstRows.get(0)).hasFieldMap()) {
            meta = ((ItemView) firstRows.get(0)).getFieldMap();
        }

        if (meta != null) {
            EcCurveTable table = new EcCurveTable(meta);
            // Sorting fixes the column order and so the radix each column gets.
            table.sort();

            for (int i = 0; i < table.size(); i++) {
                String column = table.get(i);

                // Check if that column already exists in the list
                if (!containsField(columnNames, column)) {
                    ColumnInfo2 cinfo = SchemaMetadata.createColumnDescriptor(
                            catalog, schema, tableName, table.get(i),
                            "2000",
                            radix++, "string", false, true, null, "", "",
                            "", false, null, false);

                    columns.add(cinfo);
                    columnNames.add(column);
                }
            }
        } else {
            // Every row is scanned, so a field present only in a later row still gets a column,
            // placed after those of earlier rows.
            for (SettingsStore2 row : firstRows) {
                String pColumns[] = row.getFieldNames();
                int length = pColumns.length;
                for (int i = 0; i < length; i++) {
                    String column = pColumns[i];

                    // meta is null on this branch, so count is how many times the field occurs in
                    // this row.
                    int count = meta == null
                            ? row.getFieldCount(column)
                            : 1;
                    if (dbInfo.isDebugMode()) {
                        // In debug mode repeats are folded into one plain-named column.
                        count = count > 0 ? 1 : 0;
                    }

                    // A field that occurs more than once gets a "name#" column
                    // plus numbered "name#1", "name#2", ... columns; a single
                    // field keeps its plain name
                    if (count > 1) {
                        // Example: tag occurring 3 times adds tag#, then the numbered names for 1
                        // to 3, taking radix 0 to 3 if they are the first new columns.
                        String renameTo = column + "#";
                        if (!containsField(columnNames, renameTo)) {
                            ColumnInfo2 cinfo = SchemaMetadata.createColumnDescriptor(
                                    catalog, schema, tableName, renameTo,
                                    "2000", radix++,
                                    "string", false, true, null, "", "",
                                    "", false, null, false);

                            columns.add(cinfo);
                            columnNames.add(renameTo);
                        }
                    }

                    for (int j = 0; j < count; j++) {
                        String name = count > 1
                                ? column + "#" + TextUtil.toText(j + 1)
                                : column;

                        // Only a name exactly matching ROWS_NEXT_KEY is left out here.
                        if (!TextUtil.textEquals(name, ROWS_NEXT_KEY)) {
                            // Check if that column already exists in the list
                            if (!containsField(columnNames, name)) {
                                ColumnInfo2 cinfo = SchemaMetadata.createColumnDescriptor(
                                        catalog, schema, tableName, name,
                                        "2000",
                                        radix++, "string", false, true,
                                        null, "", "", "", false, null, false);

                                columns.add(cinfo);
                                columnNames.add(name);
                            }
                        }
                    }
                }
            }
        }

        // Columns keep insertion order: parameter columns first, then row-derived ones.
        return new ColumnSet2(columns
                .toArray(new ColumnInfo2[columns.size()]));
    }

    /**
     * Linear scan using TextUtil.textEquals, so each check costs the number of columns added so
     * far.
     */
    private boolean containsField(List<String> fieldNames, String name) {
        for (String column : fieldNames) {
            if (TextUtil.textEquals(column, name)) {
                return true;
            }
        }

        return false;
    }
}
