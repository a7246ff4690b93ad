/*
 * Rewrites table references while the query visitor walks a statement. In the TABLE clause it
 * keeps or fills the catalog and schema from the configured defaults when their flags are set,
 * drops them when the flags are clear, and truncates long names. For IdentityItem projections it
 * rewrites a clone of the wrapped statement and keeps the result only if something changed. Call
 * the setters before the visitor runs.
 */
package GardeZa;

/*
 * Name Mapping Filter
 */
final class NameMappingFilter extends QueryVisitor
{
	/* public constants */
	public static final int FLAG_CATALOG = 1;
	public static final int FLAG_SCHEMA  = 2;
	public static final int FLAG_NAME    = 4;
	/**
	 * Equals 7, the default, which keeps all three parts.
	 */
	public static final int FLAG_ALL     = FLAG_CATALOG | FLAG_SCHEMA | FLAG_NAME;

	/**
	 * Only positive values truncate, so the default -1 or 0 leaves names unchanged.
	 */
	private int maxLength = -1;
	private int flags = FLAG_ALL;
	private String defaultCatalog = null;
	private String defaultSchema = null;

	/* constructor */
	public NameMappingFilter()
	{
	}

	/*
	 * set maximum identifier length
	 */
	public void setMaxLength( int value )
	{
		this.maxLength = value;
	}

	/*
	 * set mapping flags
	 */
	public void setFlags( int value )
	{
		this.flags = value;
	}

	/*
	 * set default catalog
	 */
	public void setDefaultCatalog( String value )
	{
		this.defaultCatalog = value;
	}

	/*
	 * set default schema
	 */
	public void setDefaultSchema( String value )
	{
		this.defaultSchema = value;
	}

	/*
	 * rewrite table ref
	 */
	@Override
	protected TableRef rewriteTableRef( TableRef tableRef ) throws Exception
	{
		if ( this.currentClause == QueryVisitor.Clause.TABLE )
		{
			String catalog = null, oldCatalog = tableRef.getCatalog();
			// When FLAG_CATALOG is clear, catalog stays null, so any existing catalog is removed from
			// the rewritten reference.
			if ( (this.flags & FLAG_CATALOG) > 0 )
			{
				catalog = oldCatalog;
				if ( catalog == null )
				{
					catalog = this.defaultCatalog;
				}
			}

			String schema = null, oldSchema = tableRef.getSchema();
			// Same rule as the catalog: with flags set to FLAG_NAME alone, both catalog and schema
			// become null.
			if ( (this.flags & FLAG_SCHEMA) > 0 )
			{
				schema = oldSchema;
				if ( schema == null )
				{
					schema = this.defaultSchema;
				}
			}

			String oldName = tableRef.getName();
			String newName = oldName;
			// Example: with maxLength 8, "CUSTOMERS" becomes "CUSTOMER".
			if ( this.maxLength > 0 && newName != null && newName.length() > this.maxLength )
			{
				newName = newName.substring( 0, this.maxLength );
			}

			boolean modified = false;
			if ( !StringUtil.isEqual( oldCatalog, catalog ) || !StringUtil.isEqual( oldSchema, schema ) || !StringUtil.isEqual( oldName, newName ) )
			{
				modified = true;
			}
			if ( modified )
			{
				// An unaliased reference gets its original name as its alias, and every other
				// property is carried over.
				tableRef = new TableRef( catalog, schema, newName, tableRef.isAliased() ? tableRef.getAlias() : oldName,
					tableRef.getRowSource(), tableRef.getParent(), tableRef.getNestedRef(), tableRef.getOwner() );
			}
		}

		// Called in every clause, so the base visitor's own rewriting still applies.
		return super.rewriteTableRef( tableRef );
	}

	/*
	 * rewrite projection
	 */
	@Override
	protected NamedEntity rewriteProjection( NamedEntity item ) throws Exception
	{
		if ( item instanceof IdentityItem )
		{
			// clone statement
			ObjectStatement clonedStatement = (ObjectStatement) ( (ValueWrapper) item.getSuperType() ).getValue().clone();
			// The item is replaced only when rewriteStatement returns true; otherwise the original
			// item is kept.
			if ( rewriteStatement( new SqlText( clonedStatement ) ) )
			{
				item = new IdentityItem( item.getAlternateName(), new ValueWrapper( clonedStatement ) );
			}
		}

		return super.rewriteProjection( item );
	}
}
