/*
 * Supplies the DELETE variant of AbstractQuery. refreshContext prepares the parser context and the
 * key query, and the two builders turn that context into SQL text. buildMergeSql deletes through
 * an EXISTS subquery over a companion table named after the target table plus "#TEMP".
 * buildUpdateSql yields a bare DELETE of the whole table.
 */
package LanneTro;

class DeleteQuery extends AbstractQuery {

    DeleteQuery() {
    }

    @Override
    protected void refreshContext() throws Exception {
        validateDatetimeFormat();
        if (normalizeQuery()) {
            // The parser context is rebuilt only when normalizeQuery returns true; otherwise the
            // earlier context is kept.
            parserContext = buildContext();
        }
        // When the connection parses the SQL itself, the key query is not prepared here.
        if (!connection.isParseSql()) {
            prepareKeyQuery();
        }
    }

    @Override
    protected boolean getNormalizationOptions() {
        // Normalization is enabled only when a query, its update and the update's subquery are all
        // present.
        return (query == null || query.getUpdate() == null || query.getUpdate().getSelectSource() == null) ? false : true;
    }

    @Override
    protected String buildMergeSql(ExpressionList<QualifiedObject> expressionList, ColumnInfo2[] columns) throws Exception {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (ColumnInfo2 column : columns) {
            int previous = count;
            count++;
            // The separator goes before every column except the first, so columns A and B give
            // "[A], [B]".
            if (previous > 0) {
                sb.append(", ");
            }
            sb.append("[").append(column.getColumnName()).append("]");
        }
        String columnList = sb.toString();
        sb.setLength(0);
        SqlBuilder sqlBuilder = SqlBuilder.getInstance();
        String tableName = sqlBuilder.formatIdentifier(parserContext);
        // The companion table keeps the target's catalog and schema; for a table named T its name
        // becomes "T#TEMP".
        SqlIdentifier sqlIdentifier = new SqlIdentifier(parserContext.getCatalog(), parserContext.getSchema(), parserContext.getTableName() + "#TEMP");
        String tempTableName = sqlBuilder.formatIdentifier(sqlIdentifier);
        sb.append("DELETE FROM ").append(tableName).append(" WHERE EXISTS").append(" (SELECT ").append(columnList).append(" FROM ").append(tempTableName).append(")");
        return sb.toString();
    }

    @Override
    protected String buildUpdateSql(ExpressionList<QualifiedObject> expressionList) throws Exception {
        String tableName = SqlBuilder.getInstance().formatIdentifier(parserContext);
        StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM ").append(tableName);
        return sb.toString();
    }
}
