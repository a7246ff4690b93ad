/*
 * Builds an AND-joined equality filter from one row of values. The constructor resolves, once,
 * each filter column's position among the source columns by case-insensitive name. buildFilter
 * turns each resolved column into a comparison against an "@name" parameter and skips unresolved
 * ones. getParameters walks such a tree back into name/value pairs, and selectStoredColumns keeps
 * key columns.
 */
package LanneTro;

final class FilterBuilder
{
    private final ColumnInfo2[] filterColumns;
    private final ColumnInfo2[] sourceColumns;
    private final int[] columnIndexes;
    public FilterBuilder(ColumnInfo2[] filterColumns, ColumnInfo2[] sourceColumns)
    {
        this.filterColumns = filterColumns;
        this.sourceColumns = sourceColumns;

        // resolve the indexes of the columns used in the filter
        columnIndexes = new int[filterColumns.length];

        // A -1 index marks a filter column with no same-named source column; buildFilter skips it.
        for(int x = 0; x < this.filterColumns.length; x++)
        {
            ColumnInfo2 colNeeded = this.filterColumns[x];
            int index = indexOfColumn(this.sourceColumns, colNeeded.getName());

            this.columnIndexes[x] = index;
        }
    }

    /**
     * Builds a filter for values based on the original filterColumns and sourceColumns
     * @param values the column values to use in the filter
     * @return a filter for the incoming columns
     */
    public Provider buildFilter(Object[] values) throws Exception {
        Expression filter = null;

        // build predicates (skipping columns missing from the source)
        for(int x = 0; x < this.columnIndexes.length; x++)
        {
            ColumnInfo2 filterMeta = this.filterColumns[x];
            int columnIndex = this.columnIndexes[x];

            // If no column resolves, filter stays null and the returned wrapper holds null.
            if (columnIndex != -1)
            {
                // values is indexed by source-column position, so it must follow sourceColumns'
                // order and be long enough for every resolved index.
                ColumnValue val = new ColumnValue(filterMeta.getDataType(), values[columnIndex], "yyyy-MM-dd'T'HH:mm:ss.fffzzz");
                ResourceBinding param = new ResourceBinding("@" + filterMeta.getName(), val);

                BinaryExpression2 pred = new BinaryExpression2(new ColumnRef2(filterMeta.getName()), ComparisonOperator.EQUAL, param);

                if (filter != null)
                {
                    // The tree grows left-deep: columns A, B, C give ((A AND B) AND C).
                    filter = new LogicalExpression2(filter, LogicalOp.And, pred);
                }
                else
                {
                    filter = pred;
                }
            }
        }

        return new ExpressionWrapper(filter);
    }

    private static int indexOfColumn(ColumnInfo2[] columns, String lookingFor)
    {
        // With duplicate names the first match wins.
        for(int x = 0; x < columns.length; x++)
        {
            if (StringUtil.equalsIgnoreCase(columns[x].getName(),lookingFor))
                return x;
        }

        return -1;
    }

    /**
     * extracts a list of stored key columns based on a column list
     *
     *
     * @return a list of stored key columns
     */
    public static ColumnInfo2[] selectStoredColumns(ColumnInfo2[] columns)
    {
        ColumnSet2 filteredResults = new ColumnSet2();

        for(ColumnInfo2 column : columns)
        {
            // Key columns keep their input order; none gives an empty result.
            if (column.isKey())
                filteredResults.add(column);
        }

        return filteredResults.buildIndex();
    }

    public static ColumnInfo2[] keyColumns(ColumnInfo2[] columns) { return selectStoredColumns(columns); }

    public static ParameterList getParameters(AbstractValue predicate)
    {
        ParameterList result = new ParameterList();

        addPairs(result, predicate);

        return result;
    }

    private static void addPairs(ParameterList pairs, AbstractValue predicate)
    {
        if (predicate instanceof BinaryExpression2)
        {
            BinaryExpression2 binExp = (BinaryExpression2)predicate;
            // Expects the right operand to be a parameter, as buildFilter creates; a different
            // operand type throws ClassCastException, and other node types are ignored.
            ResourceBinding param = (ResourceBinding)binExp.getRightOperand();
            pairs.add(new ColumnRef(param.getName(), param.getValue()));
        }
        else if (predicate instanceof LogicalExpression2)
        {
            LogicalExpression2 logicalExp = (LogicalExpression2)predicate;

            // Left before right restores the original column order from buildFilter's left-deep
            // tree.
            addPairs(pairs, logicalExp.getLeft());
            addPairs(pairs, logicalExp.getRight());
        }
    }
}
