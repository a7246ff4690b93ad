package LanneTro;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Column list with lookup and filtering helpers.
 */
public class ColumnSet2 extends ColumnCollection<ColumnInfo2> {

    // Columns marked as used; identity decides, so equal copies are separate.
    private final List<ColumnInfo2> used = new ArrayList<ColumnInfo2>();

    /**
     * Wraps the given columns as they are; lookups by index and by name go through the base
     * collection, which raises FunctionException for a bad index or unknown name.
     */
    public ColumnSet2(ColumnInfo2[] columns) {
        super(columns);
    }

    public ColumnSet2(ColumnInfo2 tableInfo) {
        super(tableInfo);
    }

    /**
     * Starts empty, so any index lookup fails until columns are added and the error messages use
     * the form without a table name.
     */
    public ColumnSet2() {
        super(new ColumnInfo2[0]);
    }

    /**
     * Index-based accessors below all resolve through get, so an out-of-range index ends in
     * throwIndexOutOfRange rather than returning null.
     */
    public ColumnInfo2 getColumn(int index) throws FunctionException {
        return get(index);
    }

    /**
     * Name-based accessors below resolve through getByName, so an unknown name ends in
     * throwKeyNotFound rather than returning null.
     */
    public ColumnInfo2 getColumn(String columnName) throws FunctionException {
        return getByName(columnName);
    }

    public ColumnInfo2 getColumnInfo(String columnName) throws FunctionException { return getColumn(columnName); }

    public String getLabel(int index) throws FunctionException {
        return get(index).getLabel();
    }

    public String getLabel(String columnName) throws FunctionException {
        return getByName(columnName).getLabel();
    }

    public int getSqlType(int index) throws FunctionException {
        return get(index).getSqlType();
    }

    public int getSqlType(String columnName) throws FunctionException {
        return getByName(columnName).getSqlType();
    }

    public String getCatalogName(int index) throws FunctionException {
        return get(index).getCatalogName();
    }

    public String getCatalogName(String columnName) throws FunctionException {
        return getByName(columnName).getCatalogName();
    }

    public String getSchemaName(int index) throws FunctionException {
        return get(index).getSchemaName();
    }

    public String getSchemaName(String columnName) throws FunctionException {
        return getByName(columnName).getSchemaName();
    }

    public String getTableName(int index) throws FunctionException {
        return get(index).getTableName();
    }

    public String getTableName(String columnName) throws FunctionException {
        return getByName(columnName).getTableName();
    }

    public String getColumnName(int index) throws FunctionException {
        return get(index).getColumnName();
    }

    public String getColumnName(String columnName) throws FunctionException {
        return getByName(columnName).getColumnName();
    }

    public String getRemarks(int index) throws FunctionException {
        return get(index).getRemarks();
    }

    public String getRemarks(String columnName) throws FunctionException {
        return getByName(columnName).getRemarks();
    }

    public int getPrecision(int index) throws FunctionException {
        return get(index).getPrecision();
    }

    public int getPrecision(String columnName) throws FunctionException {
        return getByName(columnName).getPrecision();
    }

    public String getDefaultValue(int index) throws FunctionException {
        return get(index).getDefaultValue();
    }

    public String getDefaultValue(String columnName) throws FunctionException {
        return getByName(columnName).getDefaultValue();
    }

    public int getScale(int index) throws FunctionException {
        return get(index).getScale();
    }

    public int getScale(String columnName) throws FunctionException {
        return getByName(columnName).getScale();
    }

    public int getRadix(int index) throws FunctionException {
        return get(index).getRadix();
    }

    public int getRadix(String columnName) throws FunctionException {
        return getByName(columnName).getRadix();
    }

    public int getNullable(int index) throws FunctionException {
        return get(index).getNullable();
    }

    public int getNullable(String columnName) throws FunctionException {
        return getByName(columnName).getNullable();
    }

    public String getTypeLabel(int index) throws FunctionException {
        return get(index).getTypeLabel();
    }

    public String getTypeLabel(String columnName) throws FunctionException {
        return getByName(columnName).getTypeLabel();
    }

    public boolean isAutoIncrement(int index) throws FunctionException {
        return get(index).isAutoIncrement();
    }

    public boolean isAutoIncrement(String columnName) throws FunctionException {
        return getByName(columnName).isAutoIncrement();
    }

    public boolean isCaseSensitive(int index) throws FunctionException {
        return get(index).isCaseSensitive();
    }

    public boolean isCaseSensitive(String columnName) throws FunctionException {
        return getByName(columnName).isCaseSensitive();
    }

    public boolean isSearchable(int index) throws FunctionException {
        return get(index).isSearchable();
    }

    public boolean isSearchable(String columnName) throws FunctionException {
        return getByName(columnName).isSearchable();
    }

    public boolean isCurrency(int index) throws FunctionException {
        return get(index).isCurrency();
    }

    public boolean isCurrency(String columnName) throws FunctionException {
        return getByName(columnName).isCurrency();
    }

    public boolean isSigned(int index) throws FunctionException {
        return get(index).isSigned();
    }

    public boolean isSigned(String columnName) throws FunctionException {
        return getByName(columnName).isSigned();
    }

    public boolean isReadOnly(int index) throws FunctionException {
        return get(index).isReadOnly();
    }

    public boolean isReadOnly(String columnName) throws FunctionException {
        return getByName(columnName).isReadOnly();
    }

    public boolean isWritable(int index) throws FunctionException {
        return get(index).isWritable();
    }

    public boolean isWritable(String columnName) throws FunctionException {
        return getByName(columnName).isWritable();
    }

    public String getClassName(int index) throws FunctionException {
        return get(index).getClassName();
    }

    public String getClassName(String columnName) throws FunctionException {
        return getByName(columnName).getClassName();
    }

    public int getColumnCount() {
        return size();
    }

    public int getCount() { return getColumnCount(); }

    public ColumnInfo2 columnAt(int index) throws FunctionException { return get(index); }

    public String getName(int index) throws FunctionException { return getColumnName(index); }

    public String[] getColumnNames() throws FunctionException {
        // Columns put in with add() are not in the name index yet; lookups by name after this see
        // them.
        invalidateIndex();
        String[] names = new String[size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = getColumnName(i);
        }
        return names;
    }

    public boolean isKeyColumn(int index) throws FunctionException {
        return get(index).isKey();
    }

    public boolean isVisible(int index) throws FunctionException {
        return !get(index).isHidden();
    }

    /**
     * Whether a column of that name is in the set; names compare without case.
     */
    public boolean containsColumn(String columnName) {
        return containsKey(columnName);
    }

    public boolean contains(String columnName) { return containsColumn(columnName); }

    public boolean hasColumn(String columnName) { return containsColumn(columnName); }

    /**
     * Whether the table with that alias (any table when it is empty) has a column of that name.
     */
    public boolean contains(String columnName, String tableName) {
        return matchColumnIndex(tableName, columnName, null) > -1;
    }

    /**
     * The column of that name in the table with that alias, or null.
     */
    public ColumnInfo2 find(String tableName, String columnName) {
        int index = matchColumnIndex(tableName, columnName, null);
        try {
            return index > -1 ? get(index) : null;
        } catch (FunctionException e) {
            return null;
        }
    }

    public String getProperty(String columnName, String nameProperty) throws FunctionException {
        return getExtraInfoByName(columnName, nameProperty);
    }

    public String getAttribute(String columnName, String nameProperty) throws FunctionException { return getProperty(columnName, nameProperty); }

    public String getProperty(int index, String nameProperty) throws FunctionException {
        return getExtraInfo(index, nameProperty);
    }

    public String getValue(int index, String nameProperty) throws FunctionException { return getProperty(index, nameProperty); }

    /**
     * Adds a column at the end; the name index is rebuilt on the next lookup.
     */
    public void addColumn(ColumnInfo2 column) {
        add(column);
        invalidateIndex();
    }

    /**
     * Keeps only the columns whose property (CatalogName, SchemaName, TableName or ColumnName)
     * matches the value under the operator, one of the OP_ constants.
     */
    public void restrict(int operator, String value, String nameProperty) {
        filter(operator, value, nameProperty);
    }

    public ColumnInfo2[] toArray() { return buildIndex(); }

    public ColumnInfo2[] getDefinition() { return buildIndex(); }

    /**
     * Marks a column as used, as a statement referencing it does.
     */
    public void markUsed(ColumnInfo2 column) {
        used.add(column);
    }

    /**
     * Whether the named column is part of the table's primary key, as the key query and the key
     * check of an UPDATE or DELETE read it.
     */
    public boolean isReferenced(String columnName) throws FunctionException {
        return getColumn(columnName).isPrimaryKey();
    }

    /**
     * The columns not marked as used, in their order.
     */
    public ColumnInfo2[] getRemaining() {
        List<ColumnInfo2> remaining = new ArrayList<ColumnInfo2>();
        for (ColumnInfo2 column : this.items) {
            if (!used.contains(column)) {
                remaining.add(column);
            }
        }
        return remaining.toArray(new ColumnInfo2[remaining.size()]);
    }

    /**
     * Tests whether the column set contains a column with the specified name or alternate name.
     *
     * @param columnName    Specified column name.
     * @param alternateName Specified alternate name, used when it differs from the column name.
     * @return True if found, false otherwise.
     */
    public boolean hasColumn(String columnName, String alternateName) {
        // Goes through findColumn, which swallows lookup errors, so this never throws and simply
        // reports false.
        return findColumn(columnName, alternateName) != null;
    }

    /**
     * Gets a comparison key for the specified item.
     *
     * @param columnInfo   The item value.
     * @param nameProperty The default name property.
     * @return Returns the comparison key.
     */
    @Override
    protected String getKeyFor(ColumnInfo2 columnInfo, String nameProperty) {
        // Property names are compared without regard to case, so "tablename" and "TableName"
        // select the same key.
        if (StringUtil.equalsIgnoreCase("CatalogName", nameProperty)) {
            return columnInfo.getCatalogName();
        } else if (StringUtil.equalsIgnoreCase("SchemaName", nameProperty)) {
            return columnInfo.getSchemaName();
        } else if (StringUtil.equalsIgnoreCase("TableName", nameProperty)) {
            return columnInfo.getTableName();
        } else if (StringUtil.equalsIgnoreCase("ColumnName", nameProperty)) {
            return columnInfo.getColumnName();
        }
        // Any other or null property name falls back to the table name, so an unrecognised
        // property groups columns by table.
        return columnInfo.getTableName();
    }

    /**
     * Finds a column in the collection.
     *
     * @param columnName    Column name.
     * @param alternateName Alternate name, used when it differs from the column name.
     * @return Returns the located column, or null.
     */
    public ColumnInfo2 findColumn(String columnName, String alternateName) {
        // Searches every table, because findColumnIndex passes a null table name.
        int index = findColumnIndex(columnName, alternateName);
        try {
            // A negative index means no match, and a failed get is treated the same way, so
            // callers only ever see a column or null.
            return index > -1 ? get(index) : null;
        } catch (FunctionException e) {
            return null;
        }
    }

    public ColumnInfo2 findColumn(String columnName) { return findColumn(columnName, null); }

    /**
     * Returns the column index for the specified column name.
     *
     * @param columnName    Column name.
     * @param alternateName Alternate name, used when it differs from the column name.
     * @return Returns the located column index, or -1.
     */
    public int findColumnIndex(String columnName, String alternateName) {
        return matchColumnIndex(null, columnName, alternateName);
    }

    public int indexOf(String columnName, String alternateName) { return findColumnIndex(columnName, alternateName); }

    /**
     * Returns the column index for the specified column name or alternate name.
     *
     * @param tableName     Table name, or null to locate any table.
     * @param columnName    Column name.
     * @param alternateName Alternate name; when set and different from the column name it is matched instead.
     * @return Returns the located column index, or -1.
     */
    public int matchColumnIndex(String tableName, String columnName, String alternateName) {
        try {
            // The alternate name is used only when it is non-empty and differs from the column
            // name ignoring case; for example column "ID" with alternate "id" still matches on the
            // column name.
            boolean matchAlternate = !StringUtil.isNullOrEmpty(alternateName) && !alternateName.equalsIgnoreCase(columnName);
            for (int i = 0; i < this.size(); i++) {
                ColumnInfo2 column = get(i);
                // Filters on the table alias, not the table name; an empty or null table name
                // disables the filter.
                if (!StringUtil.isNullOrEmpty(tableName) && !tableName.equalsIgnoreCase(column.getTableAlias())) {
                    continue;
                }
                if (matchAlternate) {
                    // In alternate mode the alternate name is compared with the column alias in
                    // place of the given column name.
                    if (alternateName.equalsIgnoreCase(column.getColumnAlias())) {
                        return i;
                    }
                } else if (columnName != null && columnName.equalsIgnoreCase(column.getColumnName())) {
                    return i;
                }
            }
        } catch (Exception e) {
            // Any error while scanning is reported as not found instead of being thrown.
            return -1;
        }
        return -1;
    }

    /**
     * Returns the columns as an array.
     *
     * @return Array of ColumnInfo2 objects.
     */
    public ColumnInfo2[] buildIndex() {
        // Returns a new array, so resizing it does not change the collection, although the column
        // objects themselves are shared.
        return this.items.toArray(new ColumnInfo2[this.items.size()]);
    }

    /**
     * Filters out pseudo columns that belong to other tables.
     *
     * @param rowSet          Current connection.
     * @param targetTableName Target table name.
     * @param managedTable    Value whether the table managed or not.
     * @return Returns the column collection.
     * @throws Exception If the columns could not be filtered.
     */
    public ColumnSet2 filterColumns(String targetTableName, boolean managedTable, String rowSet) throws Exception {
        // A null target becomes empty so that toUpperCase below cannot fail for pseudo columns
        // that have no table name.
        if (targetTableName == null) {
            targetTableName = "";
        }
        List<ColumnInfo2> fields = new ArrayList<ColumnInfo2>();
        try {
            // Caches each table's pseudo-column list under its upper-cased name, so every table is
            // queried at most once per call and names differing only in case share one entry.
            Hashtable<String, List<ParamInfo2>> infos = new Hashtable<String, List<ParamInfo2>>();
            for (ColumnInfo2 column : this.items) {
                // Only columns flagged IsPseudoColumn are checked against the source; a missing or
                // unparseable flag counts as false.
                if (StringUtil.toBoolean(column.getExtraInfo("IsPseudoColumn"), false)) {
                    String tableName = column.getTableName() == null ? targetTableName : column.getTableName();
                    List<ParamInfo2> details = null;
                    if (!infos.containsKey(tableName.toUpperCase())) {
                        details = ColumnFactory.filterPseudoColumns(rowSet, tableName);
                        infos.put(tableName.toUpperCase(), details);
                    } else {
                        details = infos.get(tableName.toUpperCase());
                    }
                    // A pseudo column that the source does not report for its table is dropped.
                    if (!ColumnFactory.hasPseudoColumn(details, column.getColumnName())) {
                        continue;
                    }
                }
                // For an unmanaged table, hidden columns are left out; managed tables keep them.
                if (!managedTable && column.isHidden()) {
                    continue;
                }
                fields.add(column);
            }
        } catch (Exception e) {
            // Every failure, including a failed pseudo-column lookup, is rethrown as a
            // ConnectionException and the original type is lost.
            throw new FunctionException("ConnectionException", ExceptionUtil.messageOf(e));
        }
        return new ColumnSet2(fields.toArray(new ColumnInfo2[fields.size()]));
    }

    /**
     * Returns a string value on the ColumnInfo.
     *
     * @param columnNumber The column number.
     * @param nameProperty The name of the property to query.
     * @return Returns the result of query, or null.
     * @throws FunctionException This method returns a string value or throws an exception.
     */
    @Override
    public String getExtraInfo(int columnNumber, String nameProperty) throws FunctionException {
        return get(columnNumber).getExtraInfo(nameProperty);
    }

    /**
     * Returns a string value on the ColumnInfo.
     *
     * @param columnName   The column name.
     * @param nameProperty The name of the property to query.
     * @return Returns the result of query, or null.
     * @throws FunctionException This method returns a string value or throws an exception.
     */
    @Override
    public String getExtraInfoByName(String columnName, String nameProperty) throws FunctionException {
        return getByName(columnName).getExtraInfo(nameProperty);
    }

    /**
     * Returns a string array on the ColumnInfo.
     *
     * @param columnNumber The column number.
     * @param nameProperty The property name (not used).
     * @return Returns the result of query, or null.
     * @throws FunctionException This method returns a string array or throws an exception.
     */
    @Override
    public String[] getExtraInfoList(int columnNumber, String nameProperty) throws FunctionException {
        // Returns all extra-info names for the column; the property argument is not used.
        return get(columnNumber).getExtraInfoNames();
    }

    /**
     * Returns a string array on the ColumnInfo.
     *
     * @param columnName The column name.
     * @return Returns the result of query, or null.
     * @throws FunctionException This method returns a string array or throws an exception.
     */
    @Override
    public String[] getExtraInfoNames(String columnName) throws FunctionException {
        return getByName(columnName).getExtraInfoNames();
    }

    /**
     * A comparison function for sorting.
     *
     * @param first  The first object to compare.
     * @param second The second object to compare.
     * @return Returns an integer comparison result.
     */
    @Override
    public int compare(ColumnInfo2 first, ColumnInfo2 second) {
        // When either side is null the pair counts as equal. A non-null column with a null column
        // name makes compareTo throw.
        if (first != null && second != null) {
            return first.getColumnName().compareTo(second.getColumnName());
        }
        return 0;
    }

    /**
     * Returns the item name.
     *
     * @param item The column item.
     */
    @Override
    protected String getKey(ColumnInfo2 item) {
        // Items are keyed by their column name, which is the key getByName looks up.
        return item.getColumnName();
    }

    /**
     * Throws an exception for an invalid index.
     *
     * @param index The index value.
     * @throws FunctionException Always thrown.
     */
    @Override
    protected void throwIndexOutOfRange(int index) throws FunctionException {
        // The table name of the first column is added to the message only when one exists, because
        // getTableName(0) on an empty set would call back into this method.
        if (this.size() > 0) {
            throw new FunctionException("SqlException",
                    Messages2.format("Invalid column index [{0}] for table '{1}'.", index, getTableName(0)));
        } else {
            throw new FunctionException("SqlException", Messages2.format("Invalid column index [{0}]", index));
        }
    }

    /**
     * Throws an exception for an invalid key.
     *
     * @param key The item key.
     * @throws FunctionException Always thrown.
     */
    @Override
    protected void throwKeyNotFound(String key) throws FunctionException {
        // Same guard as for indexes: naming the table needs at least one column.
        if (this.size() > 0) {
            throw new FunctionException("SqlException",
                    Messages2.format("Invalid column name '{0}' for table '{1}'.", key, getTableName(0)));
        } else {
            throw new FunctionException("SqlException",
                    Messages2.format("Invalid column name '{0}'.", key));
        }
    }
}
