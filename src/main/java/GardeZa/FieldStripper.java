/*
 * Rewrites a parsed statement so that table references lose their catalog and schema, except where
 * the constructor flags keep them. Table references, and the parent references of star columns and
 * typed function items, are scrubbed before the base visitor continues. Query nodes that have a
 * path first go through the filterStrings hook. strip is the entry point.
 */
package GardeZa;

class FieldStripper extends QueryVisitor
{
	private boolean keepCatalog = false, keepSchema = false;
	
	public FieldStripper(boolean fieldName, boolean methodName)
	{
		keepCatalog = fieldName;
		keepSchema = methodName;
	}
	
	public boolean strip(ParsedStatement statement) throws Exception { return rewriteStatement(statement); }

	@Override
	protected NamedEntity rewriteProjection(NamedEntity column) throws Exception
	{
		// Star columns and typed function columns are rebuilt rather than edited, and only their
		// parent reference is scrubbed; every other column goes to the base visitor unchanged.
		if(column instanceof StarColumn)
		{
			StarColumn col = (StarColumn)column;
			TableRef tableRef = scrubCredentials(col.getParent());
			return new StarColumn(tableRef);
		}
		else if(column instanceof TypedFunctionItem)
		{
			TypedFunctionItem aggCol = (TypedFunctionItem)column;
			// The alternate name is carried over only when the item has distinct names; otherwise
			// the constructor without it is used.
			if(aggCol.hasDistinctNames())
			{
				TypedFunctionItem scrubbedAggCol = new TypedFunctionItem(
					scrubCredentials(aggCol.getParent()),
					aggCol.getPrimaryName(), 
					aggCol.getAlternateName(),
					aggCol.getOuter());
				return scrubbedAggCol;
			}
			TypedFunctionItem scrubbedAggCol = new TypedFunctionItem(
				scrubCredentials(aggCol.getParent()),
				aggCol.getPrimaryName(),
				aggCol.getOuter());
			return scrubbedAggCol;
		}
		return super.rewriteProjection(column);
	}
	
	@Override
	protected TableRef rewriteTableRef(TableRef tableRef) throws Exception
	{
		tableRef = scrubCredentials(tableRef);
		return super.rewriteTableRef(tableRef);
	}
	
	@Override
	protected QueryNode rewriteQueryNode(QueryNode queryNode) throws Exception
	{
		// Nodes with a null or empty path skip the hook and keep their fields as they are.
		if(!StringUtil.isNullOrEmpty(queryNode.path))
		{
			String[] strings = filterStrings(queryNode.path, queryNode.position, queryNode.aliasName, queryNode.includeAll);
			queryNode.path = strings[0];
			queryNode.position = strings[1];
			queryNode.aliasName = strings[2];
		}
		
		return super.rewriteQueryNode(queryNode);
	}
	
	/**
	 * Returns type, length and scale in that order; rewriteQueryNode reads the result by those
	 * indexes.
	 */
	protected String[] filterStrings(String type, String length, String scale, boolean includeAll) throws Exception
	{
		// Returns its inputs unchanged here, so the query-node rewrite changes nothing unless a
		// subclass overrides this method.
		String[] result = new String[3];
		result[0] = type;
		result[1] = length;
		result[2] = scale;
		return result;
	}
	
	// Drops the catalog and/or schema from the reference unless they are to be kept
	private TableRef scrubCredentials(TableRef tableRef)
	{
		if(tableRef == null)
		{
			return tableRef;
		}
		
		String newCatalog = tableRef.getCatalog();
		String newSchema = tableRef.getSchema();
		if(!keepCatalog)
		{
			newCatalog = null;
		}
		if(!keepSchema)
		{
			newSchema = null;
		}
		
		// Returns the same instance when nothing would change. Example: with keepCatalog true and
		// a reference that has no schema, the original comes back; otherwise a copy is built with
		// all other fields carried over.
		if(StringUtil.areEqual(newCatalog, tableRef.getCatalog()) && StringUtil.areEqual(newSchema, tableRef.getSchema()))
		{
			return tableRef;
		}
		
		TableRef newTableRef = new TableRef(
			newCatalog, 
			newSchema, 
			tableRef.getName(),
			tableRef.getAlias(),
			tableRef.getRowSource(),
			tableRef.getParent(),
			tableRef.getNestedRef(),
			tableRef.getOwner());
		return newTableRef;
	}
}
