/*
 * Walks a parsed query and appends the tables it finds to a list owned by the caller. The filter
 * decides which kinds of table reference to follow, and each accepted simple table is transformed
 * before it is added. Subqueries and nested joins are walked by a fresh collector with
 * DefaultTableFilter, and its results are appended. Join chains and query-valued expressions reuse
 * this collector.
 */
package LanneTro;

final class TableCollector implements ElementVisitor {

    private final ExpressionList<SqlIdentifier> tables;
    private final TransformFilter tableSelector;

    public TableCollector(ExpressionList<SqlIdentifier> tables, TransformFilter tableSelector) {
        this.tables = tables;
        this.tableSelector = tableSelector;
    }

    @Override
    public void visit(SqlIdentifier table)
        throws FunctionException
    {
        // Nested tables are added before the table itself, and join tables after it. A reference
        // with a subquery is never also searched through its parent.
        if (table.hasSubquery() &&
            tableSelector.accepts(table, QueryPartKind.NestedQuery))
        {
            AbstractSelectQuery subquery = table.getSubquery();
            ExpressionList<SqlIdentifier> nestedtables = new ExpressionList<SqlIdentifier>();
            TableCollector node = new TableCollector(nestedtables, new DefaultTableFilter());

            try {
                subquery.accept(node);
            } catch (Exception e) {
                throw new FunctionException("TableCollector", StringUtil.errorMessage(e));
            }

            tables.addAll(nestedtables);
        }
        else if (table.hasParent() &&
                 tableSelector.accepts(table, QueryPartKind.NestedJoin))
        {
            SqlIdentifier parent = table.getParent();
            ExpressionList<SqlIdentifier> nestedtables = new ExpressionList<SqlIdentifier>();
            TableCollector node = new TableCollector(nestedtables, new DefaultTableFilter());

            try {
                parent.accept(node);
            } catch (Exception e) {
                throw new FunctionException("TableCollector", StringUtil.errorMessage(e));
            }

            tables.addAll(nestedtables);
        }

        // Checked apart from the branches above, so a subquery reference can be added both through
        // its contents and as itself.
        if (tableSelector.accepts(table, QueryPartKind.SimpleTable))
            tables.add(tableSelector.transform(table));

        if (table.hasFunction() &&
            tableSelector.accepts(table, QueryPartKind.JoinPart))
        {
            Constraint join = table.getFunction();
            // Recursing with the same filter follows a chain of joins one link at a time.
            visit(join.getTable());
        }
    }

    /**
     * Columns and qualified objects add no tables.
     */
    @Override
    public void visit(AbstractStatement column)
        throws FunctionException
    {

    }

    @Override
    public void visit(QualifiedObject expression)
        throws FunctionException
    {

    }

    @Override
    public void visit(Expression expression)
        throws FunctionException
    {
        // Only WrapperValue and ProtocolRecord expressions carry a query; other expressions add
        // nothing.
        if (expression instanceof WrapperValue) {
            AbstractSelectQuery query = ((WrapperValue)expression).getQuery();
            try {
                query.accept(this);
            } catch (Exception e) {
                throw new FunctionException("TableCollector", StringUtil.errorMessage(e));
            }
        }
        else if (expression instanceof ProtocolRecord) {
            AbstractSelectQuery query = ((ProtocolRecord)expression).getQuery();
            try {
                query.accept(this);
            } catch (Exception e) {
                throw new FunctionException("TableCollector", StringUtil.errorMessage(e));
            }
        }
    }

}
