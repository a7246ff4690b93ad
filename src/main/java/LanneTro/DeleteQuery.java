package LanneTro;

class DeleteQuery extends AbstractQuery {

    DeleteQuery() {
    }

    @Override
    protected void refreshContext() throws Exception {
        prepare();
        if (needsTableLookup()) {
            table = lookupTable();
        }
        // In batch mode, initialize is not called here.
        if (!settings.isBatchMode()) {
            initialize();
        }
    }

    @Override
    protected boolean getNormalizationOptions() {
        // Normalization is enabled only when a context, a connection and its metadata are all
        // present.
        return (context == null || context.getConnection() == null || context.getConnection().getMetaData() == null) ? false : true;
    }

    @Override
    protected String buildDeleteWhereExists(ExpressionList<QualifiedObject> expressionList, ColumnInfo2[] columns) throws Exception {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (ColumnInfo2 column : columns) {
            int previous = count;
            count++;
            if (previous > 0) {
                sb.append(", ");
            }
            sb.append("[").append(column.getColumnName()).append("]");
        }
        String columnList = sb.toString();
        sb.setLength(0);
        SqlBuilder sqlBuilder = SqlBuilder.getInstance();
        String tableName = sqlBuilder.formatIdentifier(table);
        SqlIdentifier sqlIdentifier = new SqlIdentifier(table.getCatalog(), table.getSchema(), table.getTableName() + "#TEMP");
        String tempTableName = sqlBuilder.formatIdentifier(sqlIdentifier);
        // The subquery does not relate temp rows to target rows, so EXISTS depends only on whether
        // the temp table has any rows.
        sb.append("DELETE FROM ").append(tableName).append(" WHERE EXISTS").append(" (SELECT ").append(columnList).append(" FROM ").append(tempTableName).append(")");
        return sb.toString();
    }

    @Override
    protected String buildDeleteAll(ExpressionList<QualifiedObject> expressionList) throws Exception {
        String tableName = SqlBuilder.getInstance().formatIdentifier(table);
        StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM ").append(tableName);
        return sb.toString();
    }
}
