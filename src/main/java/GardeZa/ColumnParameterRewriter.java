package GardeZa;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Rewrites literal values in the column list of a query into named parameters
 * and registers those parameters in the execution context. Table names are
 * normalized as well.
 * 
 *  Example:  <code>select 1 from table</code>
 *  becomes:  <code>select @param0 from table</code>
 *  
 */
class ColumnParameterRewriter extends QueryVisitor
{

	/**
	 * Used for table metadata lookups when the column type of a string literal is needed.
	 */
	private AbstractCsvConnection t;
	private ExecutionContext p;
	/**
	 * Names already in use, so that new parameters never clash with existing ones.
	 */
	private List<String> l;
	

	/**
	 * Initializes the re-writer with the table source and the execution context.
	 * @param table Used to look up column types.
	 * @param execContext Used to add the parms.
	 */
	public ColumnParameterRewriter(AbstractCsvConnection table, ExecutionContext execContext)
	{
		t = table;
		p = execContext;	
		l = new ArrayList<String>();
		if (p != null)
		{
			// Collect the names of the parameters that already exist
			for (int i=0; i<execContext.size(); i++)
			{
				Object o = execContext.get(i);
				// Every entry of the execution context is expected to be a ParameterDeclaration;
				// anything else causes a ClassCastException.
				l.add(((ParameterDeclaration)o).getName());
			}
		}
	}
	
	
	

	@Override
	protected TableRef rewriteTableRef(TableRef tref) throws Exception
	{
		String name = tref.getName();
		if (!StringUtil.isNullOrEmpty(name))
		{
			String qname = NameNormalizer.stripTableSuffix(name);
			// A new TableRef is built only when normalizing changes the name; an alias equal to
			// the old name follows the new one.
			if (!StringUtil.namesEqual(name, qname))
			{
				String alias = tref.getAlias();
				if (StringUtil.namesEqual(name, alias))
					alias = qname;
				return new TableRef(tref.getCatalog(), tref.getSchema(), qname, alias, 
						tref.getRowSource(), tref.getParent(), tref.getNestedRef(), tref.getOwner());
			}
		}
		return super.rewriteTableRef(tref); 
	}

	@Override
	protected NamedEntity rewriteProjection(NamedEntity item) throws Exception
	{
	
		// Metadata is fetched at most once for each rewritten item.
		ColumnMetaDataList table = null;
		if (currentClause != Clause.COLUMNS) 
			return super.rewriteProjection(item);
		else if (!(item instanceof TypedFunctionItem) || item.isAnonymous())
			return super.rewriteProjection(item);
		else
		{
			// Item type with name.
			TypedFunctionItem sel = (TypedFunctionItem)item;
			TypedValue func = sel.resolveLibrary();
			DataType type = func.getDataType();
			
			// A NULL literal is left as it is.
			if (type == DataType.NULL)
				return item;
			
			// Create the expression.
			String parmname = uniqueName("param", l, 0);
			
			// Replace the value with a reference to the new parameter
			TypedFunctionItem newItem;
			if (item.hasDistinctNames()) 
				newItem = new TypedFunctionItem(item.getParent(), 
											 sel.getPrimaryName(), sel.getAlternateName(), new CellReference("@" + parmname));
			else 
				newItem = new TypedFunctionItem(item.getParent(), sel.getPrimaryName(), new CellReference("@" + parmname));
		
			
			l.add(parmname);
			
			ParameterDeclaration p2;
			
			// Fetch the correct type
			if (type == DataType.BOOLEAN)
				p2 = new ParameterDeclaration(parmname, Types.BOOLEAN, func.asBoolean(false));
			else if (type == DataType.NUMBER)
				p2 = new ParameterDeclaration(parmname, Types.DOUBLE, func.asDouble(0.0));
			else if (type == DataType.STRING)
			{
				// String literals take the SQL type of the matching column when the table has one.
				int dd = Types.VARCHAR;
				// Check the column type and store it
				if(table == null){
					String tablename = NameNormalizer.stripTableSuffix(currentNode.getTableName());
					table = t.getTableMetadata(null, null, tablename);
				}
				String column = sel.getPrimaryName();
				if(table.hasColumn(column)){
					dd = table.getColumnType(column);
				}
				// Date and timestamp columns bind the literal as a date, defaulting to the current
				// time.
				if(dd ==Types.TIMESTAMP || dd ==Types.DATE){
					p2 = new ParameterDeclaration(parmname, dd, func.asDate(DateValue2.now()));
				} else
					p2 = new ParameterDeclaration(parmname, dd, func.asString(""));
			}
			else
				p2 = new ParameterDeclaration(parmname, func.getValue());
			
			// p is assumed to be non-null here even though the constructor allows null.
			p.add(p2);
			return newItem;
		}
	}
	
	/**
	 * Returns the first free name f0, f1, ...; for example, if "param0" is taken, "param1" is
	 * returned.
	 */
	private static String uniqueName(String f, List<String> l, int startOffset)
	{
		String next = f + startOffset;
		while (l.contains(next))
		{
			startOffset++;
			next = f + startOffset;
		}
		
		return next;
	}
	
	
	
}
