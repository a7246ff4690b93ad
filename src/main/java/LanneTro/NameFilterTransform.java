package LanneTro;

class NameFilterTransform extends QueryRewriter
{
	private boolean keepCatalog = false;
	private boolean keepSchema = false;
	
	public NameFilterTransform(boolean keepCatalog, boolean keepSchema)
	{
		this.keepCatalog = keepCatalog;
		this.keepSchema = keepSchema;
	}
	
	@Override
	protected QualifiedObject rewriteExpression(QualifiedObject item) throws Exception
	{
		if (item instanceof WildcardName)
		{
			WildcardName wc = (WildcardName)item;
			
			SqlIdentifier newRef = this.stripNames(wc.getTableRef());
			return new WildcardName(newRef);
		}
		
		if (item instanceof ColumnRef4)
		{
			ColumnRef4 cr = (ColumnRef4)item;
			ColumnRef4 newRef = null;
			if (cr.hasAlias())
				newRef = new ColumnRef4(this.stripNames(cr.getTableRef()), cr.getName(), cr.getAlias(), cr.getParent());
			else
				newRef = new ColumnRef4(this.stripNames(cr.getTableRef()), cr.getName(), cr.getParent());
			
			return newRef;
		}

		return super.rewriteExpression(item);
	}
	
	/**
	 * Performs any needed transformation on the specified table reference.
	 * @param tableRef the reference associated with the table definition.
	 * @return the transformed table reference.
	 */
	@Override
	protected SqlIdentifier rewriteTableRef(SqlIdentifier tableRef) throws Exception
	{
		return super.rewriteTableRef(this.stripNames(tableRef));
	}
	
    /**
     * Transforms the specified table target.
     * @param table the <code>ColumnSpec</code> to be transformed.
     * @return the transformed target.
     */
    @Override
    protected ColumnSpec rewriteTarget(ColumnSpec table) throws Exception
    {
    	if (!StringUtil.isEmpty(table.catalog))
    	{
    		String[] qualifiers = this.splitQualifiedName(table.catalog, table.schema, table.table, table.qualified);
    		table.catalog = qualifiers[0];
    		table.schema = qualifiers[1];
    		table.table = qualifiers[2];
    	}
    	
    	return super.rewriteTarget(table);
    }
    
    protected String[] splitQualifiedName(String catalog, String schema, String original, boolean qualified) throws Exception
    {
    	String[] result = new String[3];
    	result[0] = catalog;
    	result[1] = schema;
    	result[2] = original;
    	
    	return result;
    }
    
	/**
	 * Applies catalog and schema filtering to the specified table name, returning a new reference with
	 * only the allowed name segments remaining.
	 * @param table the source name reference used as the starting point for this method.
	 * @return a new name reference, or the given one if nothing was removed.
	 */
	private SqlIdentifier stripNames(SqlIdentifier table)
	{
		if (table != null)
		{
			String catalog = table.getCatalog();
			String schema = table.getSchema();
			
			if (!keepCatalog)
				catalog = null;
			if (!keepSchema)
				schema = null;
			
			if (!StringUtil.nullSafeEquals(catalog, table.getCatalog()) || !StringUtil.nullSafeEquals(schema, table.getSchema()))
				return new SqlIdentifier(catalog, schema, table.getTable(), table.getAlias(), table.getFlags(), table.getNestedTable(), table.getQuery(), table.getProperties());
		}
		
		return table;
	}
}
