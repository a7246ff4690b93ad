/*
 * Represents a DELETE statement read from a parser. The FROM clause gives the target table and
 * alias, followed either by a WHERE EXISTS subquery or by an ordinary condition. addFilter extends
 * the filter and setFilter replaces it, while clone deep-copies both the filter and the subquery.
 */
package GardeZa;

public class DeleteStatement extends AbstractFieldNode
{
    /**
     * Set only when WHERE is followed by EXISTS; in that case filter stays null.
     */
    private AbstractRowSource whereSubquery;
    private BaseExpression filter;
    
    @Override
    public void visit(final ExpressionVisitor expressionVisitor) throws Exception {
    }
    
    @Override
    public BaseExpression getFilter() {
        return this.filter;
    }
    
    @Override
    public void setFilter(final BaseExpression filter) {
        this.filter = filter;
    }
    
    @Override
    public void addFilter(final BaseExpression expression) {
        if (this.filter == null) {
            this.filter = expression;
        }
        else {
            // Each further filter is ANDed onto the existing one: filters a then b give (a AND b),
            // and a third filter c gives ((a AND b) AND c).
            this.filter = new LogicalExpression(this.filter, LogicalOperator.And, expression);
        }
    }
    
    public DeleteStatement(final SqlTranslator translator) {
        super(translator);
    }
    
    public DeleteStatement(final StatefulParser statefulParser, final SqlTranslator translator) throws Exception {
        super(translator);
        statefulParser.setFormat("DELETE");
        this.parseFromClause(statefulParser);
        // Position after the FROM clause, passed back to setMode below when the WHERE EXISTS check
        // fails so that condition parsing starts from there.
        final int index = statefulParser.getIndex();
        // The second fetchPrevious runs only if the first yields WHERE, so the fallback may follow
        // one or two fetches.
        if (statefulParser.fetchPrevious().equals("WHERE") && statefulParser.fetchPrevious().equals("EXISTS")) {
            this.whereSubquery = IdentifierParser.parseSubquery(statefulParser, translator);
        }
        else {
            statefulParser.setMode(index);
            this.filter = IdentifierParser.parseCondition(statefulParser, this);
            // Only the condition branch calls finishStatement.
            IdentifierParser.finishStatement(this, statefulParser);
        }
    }
    
    @Override
    public Object clone() {
        // The copy starts with a null translator; copyFrom then fills in the remaining fields.
        final DeleteStatement deleteStatement = new DeleteStatement(null);
        deleteStatement.copyFrom(this);
        return deleteStatement;
    }
    
    @Override
    protected void copyFrom(final AbstractFieldNode abstractFieldNode) {
        super.copyFrom(abstractFieldNode);
        final DeleteStatement deleteStatement = (DeleteStatement)abstractFieldNode;
        // Subquery and filter are cloned, so later changes to the copy leave the original's
        // objects untouched.
        this.whereSubquery = ((deleteStatement.whereSubquery == null) ? null : ((AbstractRowSource)deleteStatement.whereSubquery.clone()));
        this.filter = ((deleteStatement.filter == null) ? null : ((BaseExpression)deleteStatement.filter.clone()));
    }
    
    private void parseFromClause(final StatefulParser statefulParser) throws Exception {
        statefulParser.setLocale("FROM");
        final String[] b = IdentifierParser.parseTableName(statefulParser, this.owner);
        // b[2] is the table name and also becomes the alias; b[0] and b[1] go into the TableRef
        // ahead of it.
        if (StringUtil.isNullOrEmpty(b[2])) {
            throw statefulParser.createError(GpgUtil.translate("Expected table name but statement ended prematurely."));
        }
        this.alias = b[2];
        this.fieldSpec = new TableRef(b[0], b[1], this.alias, this.alias);
    }
    
    public AbstractRowSource getWhereSubquery() {
        return this.whereSubquery;
    }
}
