/*
 * Turns ALTER TABLE column actions into SQLite text and parses such text back, supporting only
 * adding a column. Altering or dropping a column raises FunctionException in both directions, and
 * other actions are left to the parent dialect.
 */
package LanneTro;

public class SqliteAlterDialect extends ParentContext {

    private static final DbConnection connection = DbConnection.SQLITE;

    @Override
    public String toSql(BaseOperation action) throws Exception {
        if (action instanceof BaseOperation) {
            BaseOperation ca = action;
            ExpressionList cols = ca.columns();
            if (ca.actionType() == AlterTableOperation.ADD_COLUMN) {
                StringBuffer sql = new StringBuffer();
                sql.append(" ADD");
                // Exactly one column definition is allowed; zero or several are rejected before
                // any definition is built.
                if (cols.size() != 1)
                    throw new FunctionException("NativeSqliteDialect", "Add column action must have one column definition.");
                // The definition is built with the SQLITE connection constant that this class
                // holds.
                sql.append(DialectUtilities.buildColumnDefinition((ColumnSpec) cols.get(0), connection));
                return sql.toString();
            } else if (ca.actionType() == AlterTableOperation.ALTER_COLUMN) {
                throw new FunctionException("NativeSqliteDialect", "The Sqlite does not support alter column action.");
            } else if (ca.actionType() == AlterTableOperation.DROP_COLUMN) {
                throw new FunctionException("NativeSqliteDialect", "The Sqlite does not support drop column action.");
            }
        }
        return super.toSql(action);
    }

    @Override
    public BaseOperation parseColumnAction(KeyedHasher expr) throws Exception {
        SqlToken va = expr.getFirstResult();
        if (va.equals("ADD")) {
            // The second result is read and discarded before the column definition is parsed, so
            // its value is never checked.
            expr.getSecondResult();
            ExpressionList cols = new ExpressionList();
            cols.add(parseColumnDefinition(expr));
            return new StatementHelper(cols, false, false);
        } else if (va.equals("ALTER")) {
            throw new FunctionException("NativeSqliteDialect", "The Sqlite does not support alter column action.");
        } else if (va.equals("DROP")) {
            throw new FunctionException("NativeSqliteDialect", "The Sqlite does not support drop column action.");
        }
        // Any other first token is left to the parent dialect.
        return super.parseColumnAction(expr);
    }

}
