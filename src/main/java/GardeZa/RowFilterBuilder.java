package GardeZa;

import java.util.ArrayList;

/**
 * Builds an AND-chain of equality predicates that match rows on the filter columns.
 */
final class RowFilterBuilder
{
    private final Column[] filterColumns;
    private final Column[] sourceColumns;
    private final int[] columnIndexes;

    public RowFilterBuilder(Column[] filterColumns, Column[] sourceColumns)
    {
        this.filterColumns = filterColumns;
        this.sourceColumns = sourceColumns;

        // resolve the indexes of the columns used in the filter
        columnIndexes = new int[filterColumns.length];

        for (int x = 0; x < this.filterColumns.length; x++)
        {
            // The match is case-insensitive; a name that is not found is stored as -1.
            this.columnIndexes[x] = indexOfColumn(this.sourceColumns, this.filterColumns[x].getName());
        }
    }

    /**
     * Builds a filter for one row of values, indexed by source column position.
     */
    public ExpressionBase create(Object[] values) throws Exception
    {
        // If no filter column is present in the source, the wrapper holds a null expression.
        BaseExpression filter = null;

        // build predicates (skipping columns missing from the source)
        for (int x = 0; x < this.columnIndexes.length; x++)
        {
            Column filterMeta = this.filterColumns[x];
            int columnIndex = this.columnIndexes[x];

            if (columnIndex != -1)
            {
                TypedValue val = new TypedValue(filterMeta.getDataType(), values[columnIndex], "yyyy-MM-dd'T'HH:mm:ss.fffzzz");
                // The parameter is named "@" followed by the column name; parametersOf reads it
                // back.
                CellReference param = new CellReference("@" + filterMeta.getName(), val);

                ComparisonExpression pred = new ComparisonExpression(new TypedFunctionItem(filterMeta.getName()), CompareOperator.EQUAL, param);

                if (filter != null)
                    filter = new LogicalExpression(filter, LogicalOperator.And, pred);
                else
                    filter = pred;
            }
        }

        return new WrappedValue(filter);
    }

    private static int indexOfColumn(Column[] columns, String lookingFor)
    {
        for (int x = 0; x < columns.length; x++)
        {
            if (StringUtil.equalsIgnoreCase(columns[x].getName(), lookingFor))
                return x;
        }
        return -1;
    }

    /**
     * The key columns of a column list.
     */
    public static Column[] columnTypes(Column[] columns)
    {
        ArrayList<Column> keys = new ArrayList<Column>();
        for (Column column : columns)
        {
            if (column.isKey())
                keys.add(column);
        }
        return keys.toArray(new Column[keys.size()]);
    }

    /**
     * Flattens a predicate built by create into parameters, in left-to-right order; a parameter
     * is named after its column, without the "@".
     */
    public static ExecutionContext parametersOf(AbstractItem predicate)
    {
        ExecutionContext result = new ExecutionContext();
        addParameters(result, predicate);
        return result;
    }

    private static void addParameters(ExecutionContext params, AbstractItem predicate)
    {
        if (predicate instanceof ComparisonExpression)
        {
            // The right operand is the CellReference that create put there.
            CellReference param = (CellReference) ((ComparisonExpression) predicate).getRight();
            params.add(new ParameterDeclaration(param.getName().substring(1), param.getValue().getValue()));
        }
        else if (predicate instanceof LogicalExpression)
        {
            LogicalExpression logicalExp = (LogicalExpression) predicate;
            addParameters(params, logicalExp.getLeft());
            addParameters(params, logicalExp.getRight());
        }
    }
}
