/*
 * Rewrites table references in a parsed statement so their catalog, schema and name follow
 * configured rules, and recurses into subqueries found in projections. The flags choose which
 * qualifiers are kept or defaulted, and maxLength truncates long names. A reference is replaced
 * only when one of its three parts changed. apply and setStatement both run rewriteStatement.
 */
package GardeZa;

final class NameMappingFilter extends QueryVisitor
{
    public static final int FLAG_CATALOG = 0x0001;
    public static final int FLAG_SCHEMA = 0x0002;
    public static final int FLAG_NAME = 0x0004;
    public static final int FLAG_ALL = FLAG_CATALOG | FLAG_SCHEMA | FLAG_NAME;

    /**
     * A value of 0 or below disables truncation.
     */
    private int maxLength = -1;
    private int flags = FLAG_ALL;
    private String defaultCatalog = null;
    private String defaultSchema = null;

    public NameMappingFilter()
    {
    }

    public void setMaxLength(int value)
    {
        maxLength = value;
    }

    public void setFlags(int value)
    {
        flags = value;
    }

    public void setDefaultCatalog(String value)
    {
        defaultCatalog = value;
    }

    public void setDefaultSchema(String value)
    {
        defaultSchema = value;
    }

    @Override
    protected TableRef rewriteTableRef(TableRef elem) throws Exception
    {
        String oldCatalog;
        String newCatalog;
        String oldSchema;
        String newSchema;
        String oldName;
        String newName;
        boolean modified = false;

        // Only references in the TABLE clause are rewritten; all others pass to the parent
        // unchanged.
        if (currentClause == Clause.TABLE)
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

            oldSchema = elem.getSchema();
            newSchema = null;
            // The schema follows the same rule as the catalog: it is kept or defaulted when
            // FLAG_SCHEMA is set, and null otherwise.
            if ((flags & FLAG_SCHEMA) > 0)
            {
                newSchema = oldSchema;
                if (newSchema == null)
                {
                    newSchema = defaultSchema;
                }
            }

            oldName = elem.getName();
            newName = oldName;
            // With maxLength 8, "ORDERHISTORY" becomes "ORDERHIS"; a null name is left alone.
            if (maxLength > 0 && newName != null && newName.length() > maxLength)
            {
                newName = newName.substring(0, maxLength);
            }

            if (!StringUtil2.sameValue(oldCatalog, newCatalog)
                || !StringUtil2.sameValue(oldSchema, newSchema)
                || !StringUtil2.sameValue(oldName, newName))
            {
                modified = true;
            }

            if (modified)
            {
                // When the reference had no alias, the old untruncated name becomes the alias of
                // the new reference.
                elem = new TableRef(newCatalog, newSchema, newName, elem.isAliased() ?
                    elem.getAlias() : oldName, elem.getRowSource(), elem.getParent(),
                    elem.getNestedRef(), elem.getOwner());
            }
        }

        return super.rewriteTableRef(elem);
    }

    @Override
    protected NamedEntity rewriteProjection(NamedEntity elem) throws Exception
    {
        if (elem instanceof IdentityItem)
        {
            AbstractRowSource src;
            // The inner row source is cloned before rewriting so the original projection is not
            // altered. A new IdentityItem is built only when rewriteStatement reports a change.
            src = (AbstractRowSource) ((WrapperNode) elem.getSuperType()).getInner().clone();
            if (rewriteStatement(new SqlText(src)))
            {
                elem = new IdentityItem(elem.getAlternateName(), new WrapperNode(src));
            }
        }

        return super.rewriteProjection(elem);
    }

    public boolean apply(ParsedStatement statement) throws Exception { return rewriteStatement(statement); }

    public boolean setStatement(ParsedStatement statement) throws Exception { return rewriteStatement(statement); }

}
