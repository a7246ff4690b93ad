package LanneTro;

import java.util.Hashtable;

/**
 * Provides a schema cache for lookup during parsing of Select statements.
 *
 */
public class SchemaCache implements LookupResolver
{
	private RedisConnection2 source;
	private Hashtable<String, ProtocolHandler> tables = new Hashtable<String, ProtocolHandler>();
	private Hashtable<String, ColumnValue> routines = new Hashtable<String, ColumnValue>();
	private String schema = null;
	
	/**
	 * Constructs.
	 * @param source The connection to cache.
	 */
	public SchemaCache(RedisConnection2 source)
	{
		this.source = source;
		this.schema = null;
	}

	@Override
	public ProtocolHandler findPrimary(String name)
	{
		name = name.toUpperCase();
		if (tables.containsKey(name))
			return tables.get(name);
		return null;
	}

	@Override
	public ColumnValue findSecondary(String name)
	{
		name = name.toUpperCase();
		if (routines.containsKey(name))
			return routines.get(name);
		return null;
	}

	/**
	 * Sets the schema passed to the cached functions; if null, the configured default is used.
	 * @param val The schema.
	 */
	public void setSchema(String val)
	{
		schema = val;
	}

	/**
	 * Loads the schema from the specified command.
	 * @param cmd Command to load the schema from.
	 * @param colNames Table columns by lower-case table name.
	 * @throws Exception On failure.
	 */
	public void loadFromCommand(SqlStatement cmd, Hashtable<String, ColumnSet2> colNames) throws Exception
	{
		loadFromQuery(cmd.getParsed(), colNames);
	}

	/**
	 * Loads the schema from the specified query.
	 * @param qry Query to load the schema from.
	 * @param colNames Table columns by lower-case table name.
	 * @throws Exception On failure.
	 */
	public void loadFromQuery(AbstractStatement qry, Hashtable<String, ColumnSet2> colNames) throws Exception
	{
		if (colNames == null)
			colNames = new Hashtable<String, ColumnSet2>();

		tables.clear();
		routines.clear();

		buildColumns( qry, colNames);
	}

	// Registers the functions and routines referenced by the query's columns.
	private void buildColumns(AbstractStatement qry, Hashtable<String, ColumnSet2> colNames)
		throws Exception
	{
		ExpressionList coll = null;
		SqlIdentifier id = null;
		if (qry instanceof GroupedQuery)
		{
			coll = qry.getColumns();
			id = qry.getTable();
		}
		else if (qry instanceof CommandRequest && ((CommandRequest)qry).getSource() != null)
		{
			coll = ((CommandRequest)qry).getSource().getColumns();
			id = ((CommandRequest)qry).getSource().getTable();
		}

		if (coll!=null)
		{
		
			String catalog = null;
			String schema = null;
			String name = "";
	
			if (id != null)
			{
				catalog = id.getCatalog();
				schema = id.getSchema();
				name = id.getName();
			}
			
			for (int i = 0; coll != null && i < coll.size(); i++)
			{
				QualifiedObject val = (QualifiedObject)coll.get(i);
				ColumnSet2 cn = null;
				if (val instanceof FunctionCall2 || val instanceof ValueHolder)
				{
					if (!StringUtil.isEmpty(name))
					{
						String testName = name.toLowerCase();
						if (colNames.containsKey(testName))
							cn = colNames.get(testName);
						else
						{
							cn = source.getColumns(catalog, schema, name);
							colNames.put(testName, cn);
						}
					}
					FunctionCall2 proc;
					if (val instanceof FunctionCall2)
					{
						proc = (FunctionCall2)val;
						for (int j = 0; j < proc.getArguments().size(); j++)
						{
							AbstractValue funcval = proc.getArguments().get(j);
	
							if (funcval instanceof FunctionCall2 && !StringUtil.equalsIgnoreCase(((FunctionCall2)funcval).getName(), "DISTINCT"))
							{
								GroupedQuery agg = new GroupedQuery(null);
								ExpressionList ncoll = new ExpressionList<>();
								ncoll.add((QualifiedObject)funcval);
								agg.setColumns(ncoll);
								agg.setTable(id);
								buildColumns(agg, colNames);
							}
						}
					}
					else if (val instanceof ValueHolder)
					{
						ExpressionList params = new ExpressionList<>();
						params.add(((ValueHolder)val).getExpression());
						String alias = null;
						if (val.hasAlias())
							alias = val.getLabel();
						if (!StringUtil.isEmpty(alias))
							proc = new FunctionCall2("EXPR", alias, params);
						else
							proc = new FunctionCall2("EXPR", params);
					}
					else
						throw Messages2.createError("Invalid column name '{0}'.", val.getName(), new Object[0]);
					String sch = null;
					if (this.schema == null)
					{
						sch = ClassCache.config.get(ConfigKey.SourceResolvesFunctions, "");
					}
					else
						sch = this.schema;
					tables.put(val.getLabel().toUpperCase(), FunctionEvaluator.create(source, qry, proc, name, cn, sch));
				}
				else if (val instanceof ReferenceNode)
				{
					routines.put(val.getLabel().toUpperCase(), val.getValue());
				}
				else if (val instanceof SubqueryNode)
				{
					WrapperValue subselect = ((SubqueryNode)val).getQuery();
					if (subselect != null)
						buildColumns(subselect.getQuery(), colNames);
				}
			}
		}
	}
}
