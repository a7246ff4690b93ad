package GardeZa;

/**
 * Visitor that collects the tables a query reads from, including those in subqueries, nested joins
 * and joined tables.
 */
final class TableCollector implements ExpressionVisitor {

    private final CloneableList<TableRef> tables;
    private final RowFilter tableSelector;

    public TableCollector(CloneableList<TableRef> tables, RowFilter tableSelector) {
        this.tables = tables;
        this.tableSelector = tableSelector;
    }

    @Override
    public void visit(TableRef table)
        throws ApiException2
    {
        if (table.isQuery() &&
            tableSelector.accepts(table, TableRefKind.NestedQuery))
        {
            AbstractRowSource subquery = table.getQuery();
            CloneableList<TableRef> nestedtables = new CloneableList<TableRef>();
            // Nested parts are walked with the default filter, not the caller's selector.
            TableCollector node = new TableCollector(nestedtables, new EntryMapper());

            try {
                subquery.visit(node);
            } catch (Exception e) {
                throw new ApiException2("TableCollector", StringUtil.errorMessage(e));
            }

            tables.addAll(nestedtables);
        }
        else if (table.isNested() &&
                 tableSelector.accepts(table, TableRefKind.NestedJoin))
        {
            TableRef parent = table.getNested();
            CloneableList<TableRef> nestedtables = new CloneableList<TableRef>();
            TableCollector node = new TableCollector(nestedtables, new EntryMapper());

            try {
                parent.visit(node);
            } catch (Exception e) {
                throw new ApiException2("TableCollector", StringUtil.errorMessage(e));
            }

            tables.addAll(nestedtables);
        }

        // A table can be added after its nested tables, so the list holds inner sources first.
        if (tableSelector.accepts(table, TableRefKind.SimpleTable))
            tables.add(tableSelector.apply(table));

        if (table.hasRowSource() &&
            tableSelector.accepts(table, TableRefKind.JoinPart))
        {
            JoinRef join = table.getRowSource();
            // This recursion follows the chain of joined tables one by one.
            visit(join.getTable());
        }
    }

    @Override
    public void visit(AbstractFieldNode statement)
        throws ApiException2
    {

    }

    @Override
    public void visit(NamedEntity column)
        throws ApiException2
    {

    }

    @Override
    public void visit(BaseExpression expression)
        throws ApiException2
    {
        if (expression instanceof WrapperNode) {
            AbstractRowSource query = ((WrapperNode)expression).getInner();
            try {
                query.visit(this);
            } catch (Exception e) {
                throw new ApiException2("TableCollector", StringUtil.errorMessage(e));
            }
        }
        else if (expression instanceof ReferenceNode) {
            AbstractRowSource query = ((ReferenceNode)expression).getTarget();
            try {
                query.visit(this);
            } catch (Exception e) {
                throw new ApiException2("TableCollector", StringUtil.errorMessage(e));
            }
        }
    }

}
