/*
 * Checks that column references in SQL expressions point at known tables or aliases. As a visitor
 * it acts only on binary expressions whose two operands are both qualified objects; every other
 * node is ignored. checkTableRelations separately runs SelectChecker on an identifier's subquery
 * or on a query built over its parent.
 */
package LanneTro;

final class TableAliasChecker implements ElementVisitor {

    private final ExpressionList<SqlIdentifier> tables;

    private final ExpressionList<SqlIdentifier> temporaryTables;

    public TableAliasChecker(ExpressionList<SqlIdentifier> tables,
                              ExpressionList<SqlIdentifier> temporaryTables) {
        this.tables = tables;
        this.temporaryTables = temporaryTables;
    }

    @Override
    public void visit(SqlIdentifier expression)
            throws FunctionException {
    }

    @Override
    public void visit(AbstractStatement statement)
            throws FunctionException {
    }

    @Override
    public void visit(QualifiedObject column)
            throws FunctionException {
    }

    @Override
    public void visit(Expression exp)
            throws FunctionException {
        if (exp instanceof BinaryExpression2) {
            BinaryExpression2 binary = (BinaryExpression2) exp;
            if (!(binary.getLeft() instanceof QualifiedObject)) {
                return;
            }
            if (!(binary.getRight() instanceof QualifiedObject)) {
                return;
            }

            QualifiedObject left = (QualifiedObject)binary.getLeft();
            QualifiedObject right = (QualifiedObject)binary.getRight();

            // A side without a schema qualifier passes; otherwise its alias must match an entry in
            // tables or in temporaryTables. Example: for a.id = b.id with only alias a known, the
            // left side passes and the error names 'b'.
            boolean found = (null == left.getSchema()) ?
                true : (SqlQueryValidator.matchesTableOrAlias(
                left.getSchema().getAlias(), tables) ||
                    SqlQueryValidator.matchesTableOrAlias(left.getSchema().getAlias(),
                        temporaryTables));
            // Left is checked before right, so when both aliases are unknown only the left one is
            // reported.
            if (!found) {
                throw Messages3.createError("SqlQueryChecker", "No table found with the alias '{0}'.",
                    new Object[] {left.getSchema().getAlias()});
            }
            found = (null == right.getSchema()) ?
                true : (SqlQueryValidator.matchesTableOrAlias(
                right.getSchema().getAlias(), tables) ||
                    SqlQueryValidator.matchesTableOrAlias(right.getSchema().getAlias(),
                        temporaryTables));
            if (!found) {
                throw Messages3.createError("SqlQueryChecker", "No table found with the alias '{0}'.",
                    new Object[] {right.getSchema().getAlias()});
            }
        }
    }

    public static void checkTableRelations(SqlIdentifier identifier) throws FunctionException {
        // A subquery takes precedence over a parent; an identifier with neither is accepted
        // without checks.
        if (identifier.hasSubquery()) {
            AbstractSelectQuery subquery = identifier.getSubquery();

            try {
                SelectChecker.check(subquery);
            } catch (Exception e) {
                // Errors from either check are rethrown as FunctionException under the source name
                // SqlTableRelationChecker, keeping only the message.
                throw new FunctionException ("SqlTableRelationChecker", StringUtil.messageOf(e));
            }
        } else if (identifier.hasParent()) {
            SqlIdentifier parent = identifier.getParent();

            try {
                // Builds a query whose only column is a wildcard, with parent among its arguments,
                // so SelectChecker validates the parent through it.
                ExpressionList columns = new ExpressionList();
                columns.add(new WildcardName());
                SelectChecker.check(new GroupedQuery(columns, null, null,
                        new ExpressionList(), new ExpressionList(), false,
                        parent, new ExpressionList(), false, null, null,
                        false, null));
            } catch (Exception oe) {
                throw new FunctionException ("SqlTableRelationChecker", StringUtil.messageOf(oe));
            }
        }
    }
}
