package GardeZa;

/**
 * Qualifies column references in criteria and having clauses with the
 * given table, and resolves them in order by and group by clauses.
 */
class TableAliasRewriter
    extends QueryVisitor {
    private TableRef table;

    public TableAliasRewriter(TableRef table) {
        this.table = table;
    }

    /**
     * Rewrites certain clauses.
     */
    @Override
    protected AbstractItem rewriteExpression(AbstractItem expression)
        throws Exception {
        if (expression instanceof TypedFunctionItem) {
            NamedEntity col = (NamedEntity) expression;

            // Criteria and having references are rebuilt under the table, keeping only the column
            // name.
            if (this.currentClause == Clause.CRITERIA || this.currentClause == Clause.HAVING) {
                expression = new TypedFunctionItem(this.table, col.getPrimaryName());

            } else if (this.currentClause == Clause.ORDERBY) {
                // Order by and group by resolve the column against the query's fields instead of
                // qualifying it.
                expression = QueryNormalizer.resolveProjection(col, currentNode.getFieldList());

            } else if (this.currentClause == Clause.GROUPBY) {
                expression = QueryNormalizer.resolveProjection(col, currentNode.getFieldList());
            }

        } else if (expression instanceof FunctionSymbol) {
            // Only function calls in criteria have their arguments rewritten; elsewhere they stay
            // as they are.
            if (this.currentClause == Clause.CRITERIA) {
                FunctionSymbol oldFc = (FunctionSymbol) expression;
                CloneableList<AbstractItem> fcEL = new CloneableList<AbstractItem>();

                // the function call params may be expressions
                for (AbstractItem p : oldFc.getArguments()) {
                    fcEL.add(rewriteExpression(p));
                }

                expression = new FunctionSymbol(oldFc.getPrimaryName(), fcEL);
            }
        } else if (expression instanceof BaseExpression) {
            expression = rewriteCondition((BaseExpression) expression);
        }

        return expression;
    }

    @Override
    protected SourceSpec rewriteSortItem(SourceSpec s)
        throws Exception {
        // Only order entries whose source is a named item are rewritten; type and flags are
        // copied over.
        if (this.currentClause == Clause.ORDERBY
            && s.getSource() instanceof NamedEntity) {
            AbstractItem expression = rewriteExpression(s.getSource());

            s = new SourceSpec(expression, s.getType(), s.isSigned(),
                s.isDetached());
        }

        return s;
    }

    @Override
    protected BaseExpression rewriteCondition(BaseExpression expression)
        throws Exception {
        // a nested query is left as it is
        if (expression instanceof WrapperNode) {
            return expression;
        } else {
            return super.rewriteCondition(expression);
        }
    }
}
