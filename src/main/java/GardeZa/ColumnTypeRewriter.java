/*
 * Folds constant function calls in the criteria and column clauses into literal cell references.
 * It also replaces a column-clause subquery wrapper with a boolean literal after running the
 * subquery. rewriteProjection sends the outer function of a typed column item through
 * rewriteExpression. Whenever folding is not possible or fails, the expression goes to the base
 * visitor unchanged.
 */
package GardeZa;

public class ColumnTypeRewriter extends QueryVisitor {

    private final AbstractCsvConnection connection;

    public ColumnTypeRewriter(AbstractCsvConnection connection) {
        this.connection = connection;
    }

    @Override
    protected AbstractItem rewriteExpression(AbstractItem expression) throws Exception {
        if (expression instanceof FunctionSymbol && (currentClause == Clause.CRITERIA || currentClause == Clause.COLUMNS)) {
            FunctionSymbol functionSymbol = (FunctionSymbol)expression;

            String tableName = null;
            if (currentNode != null)
                tableName = currentNode.getName();

            // With no current node, a null table name is passed to the aggregate lookup.
            boolean isAggregateFunction = connection.getFunctionCatalog().isAggregate(tableName, functionSymbol.getName());

            // Aggregates, and calls with any non-constant argument, go to the base visitor
            // unchanged.
            if (!isAllConstant(functionSymbol.getArguments()) || isAggregateFunction)
                return super.rewriteExpression(expression);

            FormulaFunction formula = null;
            // A thrown exception and a null result from create both mean the call cannot be
            // folded.
            try {
                formula = FormulaFunction.create(connection, currentNode, functionSymbol, null, null, null);
            } catch (Exception ex) {
                return super.rewriteExpression(expression);
            }

            if (formula == null)
                return super.rewriteExpression(expression);

            Object value = null;
            boolean pushable = true;

            try {
                // Evaluation against the empty cursor works only for formulas that never read a
                // cell; a call to getObject or getValueAt throws, which clears pushable.
                value = formula.transform(new UnsupportedResultSet());
            } catch (Exception ex) {
                pushable = false;
            }

            if (!pushable)
                return super.rewriteExpression(expression);

            int tag = formula.getParameters().getReturnType();
            TypedValue constantValue;
            // Return tags 91, 92 and 93 take their format from the registry's
            // SourceDatetimeStringFormat capability, with the literal pattern as the fallback;
            // every other tag uses the literal pattern.
            if (tag ==  91
                    || tag == 93 || tag == 92) {
                String defaultDateFormat = CsvProviderRegistry.capabilities.getString(ConnectionProperty.SourceDatetimeStringFormat, "yyyy-MM-dd'T'HH:mm:ss.fffzzz");
                constantValue = new TypedValue(tag, value, defaultDateFormat);
            } else {
                constantValue = new TypedValue(tag, value, "yyyy-MM-dd'T'HH:mm:ss.fffzzz");
            }

            return new CellReference(constantValue);
        } else if (expression instanceof WrapperNode && currentClause == Clause.COLUMNS) {
            final WrapperNode wrapper = (WrapperNode)expression;
            AbstractRowSource inner = wrapper.getInner();
            if (inner != null) {
                // The inner row source is rendered to SQL by the default dialect and executed on
                // the same connection; the wrapper becomes true if execution has a result and
                // false otherwise.
                DialectFactory dialect = DialectFactory.getDefault();
                dialect.generate((AbstractFieldNode) inner);
                String sql = dialect.getSql();

                StatementFactory3 factory = new StatementFactory3();
                if (factory.createStatement(connection, 1, sql).execute((ExecutionContext)null).hasResult())
                    return new CellReference(DataType.BOOLEAN, "true");

                return new CellReference(DataType.BOOLEAN, "false");
            }
        }
        return super.rewriteExpression(expression);
    }

    @Override
    protected NamedEntity rewriteProjection(NamedEntity entity) throws Exception {
        // Only typed function items in the column clause whose outer expression is a function call
        // are rebuilt, keeping parent, name and alias and swapping in the rewritten expression.
        if (this.currentClause == Clause.COLUMNS && entity instanceof TypedFunctionItem) {
            TypedFunctionItem projection = (TypedFunctionItem)entity;
            AbstractItem outer = projection.getOuter();
            if (outer != null && outer instanceof FunctionSymbol) {
                return new TypedFunctionItem(projection.getParent(), projection.getName(), projection.getAlias(), rewriteExpression(outer));
            } else {
                return super.rewriteProjection(entity);
            }
        } else {
            return super.rewriteProjection(entity);
        }
    }

    /**
     * True when every item is null, empty, or a function call whose own arguments pass the same
     * test, so f(g(), null) is constant; an empty list is constant, so a call with no arguments
     * qualifies.
     */
    private static boolean isAllConstant(CloneableList<AbstractItem> list) {
        boolean isContstant = true;

        for (AbstractItem expression : list) {
            if (expression instanceof FunctionSymbol)  {
                isContstant = isAllConstant(((FunctionSymbol)expression).getArguments());
                if (!isContstant)
                    break;
            } else if (expression != null && !expression.isEmpty()) {
                isContstant = false;
                break;
            }
        }

        return isContstant;
    }

    /**
     * Empty result set used when evaluating constant expressions up front.
     */
    private class UnsupportedResultSet implements ResultCursor {
        @Override
        public boolean hasNext() throws Exception {
            return false;
        }
        @Override
        public boolean isOpen() throws Exception {
            return false;
        }
        @Override
        public boolean moveTo(int index) throws Exception {
            return false;
        }

        @Override
        public void close() throws Exception {
        }

        @Override
        public Column[] getRows() throws Exception {
            return new Column[0];
        }

        /**
         * Throwing here, instead of returning a value, makes any evaluation that reads a cell fail
         * and fall back to the unfolded expression.
         */
        @Override
        public Object getObject(int index) throws Exception {
            throw ErrorFactory2.create("PreEvalResultSet", "Feature is not supported.", new Object[0]);
        }

        @Override
        public Object getValueAt(int row, int col) throws Exception {
            throw ErrorFactory2.create("PreEvalResultSet", "Feature is not supported.", new Object[0]);
        }

        @Override
        public int getRowCount() {
            return 0;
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
