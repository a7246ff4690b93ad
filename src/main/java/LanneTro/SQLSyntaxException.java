package LanneTro;

/**
 * Rewrites the table references of a statement: fills in the default catalog and schema and
 * truncates long names.
 */
final class SQLSyntaxException extends QueryRewriter
{
    public static final int FLAG_CATALOG = 0x0001;
    public static final int FLAG_SCHEMA = 0x0002;
    public static final int FLAG_NAME = 0x0004;
    public static final int FLAG_ALL = FLAG_CATALOG | FLAG_SCHEMA | FLAG_NAME;

    private int maxLength = -1;
    private int flags = FLAG_ALL;
    private String defaultCatalog = null;
    private String defaultSchema = null;

    public SQLSyntaxException()
    {
    }

    public void setFlags(int value)
    {
        flags = value;
    }

    public void setCatalog(String value)
    {
        defaultCatalog = value;
    }

    public void setSchema(String value)
    {
        defaultSchema = value;
    }

    @Override
    protected SqlIdentifier rewriteTableRef(SqlIdentifier elem) throws Exception
    {
        String oldCatalog;
        String newCatalog;
        String oldSchema;
        String newSchema;
        String oldName;
        String newName;
        boolean modified = false;

        if (elem != null && clause == Clause.TABLE)
        {
            oldCatalog = elem.getCatalog();
            newCatalog = null;
            // The catalog is gated by FLAG_CATALOG. When the flag is clear the
            // catalog becomes null.
            if ((flags & FLAG_CATALOG) > 0)
            {
                newCatalog = oldCatalog;
                if (newCatalog == null)
                {
                    newCatalog = defaultCatalog;
                }
            }

            oldSchema = elem.getSchemaName();
            newSchema = null;
            if ((flags & FLAG_SCHEMA) > 0)
            {
                newSchema = oldSchema;
                if (newSchema == null)
                {
                    newSchema = defaultSchema;
                }
            }

            oldName = elem.getTableName();
            newName = oldName;
            // A maxLength of zero or less disables truncation.
            if (maxLength > 0 && newName != null && newName.length() > maxLength)
            {
                newName = newName.substring(0, maxLength);
            }

            if (!StringUtil.isEqual(oldCatalog, newCatalog)
                || !StringUtil.isEqual(oldSchema, newSchema)
                || !StringUtil.isEqual(oldName, newName))
            {
                modified = true;
            }

            if (modified)
            {
                // The old name becomes the alias when none is set, so references to the original
                // name still resolve.
                elem = new SqlIdentifier(newCatalog, newSchema, newName, elem.hasAlias() ?
                    elem.getAlias() : oldName, elem.getJoin(), elem.getNestedTable(),
                    elem.getSubQuery(), elem.getTableExpression());
            }
        }

        return super.rewriteTableRef(elem);
    }

    public boolean process(SqlStatement statement) throws Exception { return rewrite(statement); }

    public boolean apply(SqlStatement statement) throws Exception { return rewrite(statement); }

    public void setMode(int value) { setFlags(value); }

}
