package LanneTro;

/**
 * Qualifies column references in criteria and having clauses with the
 * given schema, and resolves them in order by and group by clauses.
 */
class CriteriaRewriter
    extends QueryRewriter {
    private SqlIdentifier schema;

    public CriteriaRewriter(SqlIdentifier schema) {
        this.schema = schema;
    }

    /**
     * Rewrites certain clauses.
     */
    @Override
    protected QualifiedObject rewriteExpression(QualifiedObject expression)
        throws Exception {
        if (expression instanceof ColumnRef4) {
            QualifiedObject col = expression;

            // Criteria and having references are rebuilt under the schema, keeping only the column
            // name.
            if (this.clause == Clause.CRITERIA || this.clause == Clause.HAVING) {
                expression = new ColumnRef4(this.schema, col.getName());

            } else if (this.clause == Clause.ORDERBY) {
                // Order by and group by resolve the column against the query scope instead of
                // qualifying it.
                expression = QueryNormalizer.resolveColumn(col, query.getScope());

            } else if (this.clause == Clause.GROUPBY) {
                expression = QueryNormalizer.resolveColumn(col, query.getScope());
            }

        } else if (expression instanceof ValueHolder) {
            // nothing to do

        } else if (expression instanceof ReferenceNode) {
            // nothing to do

        } else if (expression instanceof FunctionCall2) {
            // Only function calls in criteria have their arguments rewritten; elsewhere they stay
            // as they are.
            if (this.clause == Clause.CRITERIA) {
                FunctionCall2 oldFc = (FunctionCall2) expression;
                ExpressionList fcEL = new ExpressionList<>();

                // the function call params may be Expressions
                for (AbstractValue p : oldFc.getArguments()) {
                    fcEL.add(rewriteItem(p));
                }

                expression = new FunctionCall2(oldFc.getName(), fcEL);
            }
        } else if (expression instanceof SubqueryNode) {

        }

        return expression;
    }

    @Override
    protected ColumnRef rewriteOrder(ColumnRef ref)
        throws Exception {
        // Only order entries whose source is a qualified object are rewritten; type, null ordering and
        // collation are copied over.
        if (this.clause == Clause.ORDERBY
            && ref.getSource() instanceof QualifiedObject) {
            QualifiedObject expression = rewriteExpression((QualifiedObject) ref
                .getSource());

            ref = new ColumnRef(expression, ref.getType(), ref.getNullOrdering(),
                ref.getCollation());
        }

        return ref;
    }

    @Override
    protected Expression rewriteCondition(Expression expression)
        throws Exception {
        // these kinds are left as they are
        if (expression instanceof WrapperValue) {
            return expression;
        } else if (expression instanceof ProtocolRecord) {
            return expression;
        } else {
            return super.rewriteCondition(expression);
        }
    }
}
