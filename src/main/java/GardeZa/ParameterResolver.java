/*
 * Caches formula functions for the select list of one statement and serves them by name. load
 * rebuilds the cache from scratch. lookupFunction then finds entries case-insensitively by alias,
 * and lookupField always yields null.
 */
package GardeZa;

import java.util.Hashtable;

class ParameterResolver implements ValueLookup
{
	private AbstractCsvConnection queryContext;
	private Hashtable<String, EncodedTransform> cache = new Hashtable<String, EncodedTransform>();
	

	public ParameterResolver(AbstractCsvConnection command)
	{
		queryContext = command;
	}
	
	public void load(Statement2 action) throws Exception
	{
		cache.clear();

		CloneableList exprList = action.getFieldList();
		// Non-select statements leave the cache empty, so hasEntries then returns false.
		if(action instanceof SelectQuery && exprList != null)
		{
			for (int i = 0; exprList != null && i < exprList.size(); i++)
			{
				NamedEntity nse = (NamedEntity)exprList.get(i);
			
				if(nse instanceof FunctionSymbol)
				{
					FunctionSymbol func = (FunctionSymbol)nse;
					
					for(int etype=0;etype<Session.functionNames.length;etype++)
					{
						if(StringUtil.equalsIgnoreCase(func.getFunctionName(), Session.functionNames[etype]))
						{
							// Keys are upper-cased aliases, so a later select item with the same
							// alias replaces an earlier one.
							cache.put(nse.getAlternateName().toUpperCase(), FormulaFunction.create(queryContext, action, func, action.getDisplayName(), null, null));
						}
					}
				}

			}
		}
	}

	@Override
	public EncodedTransform lookupFunction(String name)
	{
		// Upper-casing here matches the keys stored by load; an unknown name returns null.
		String key = name.toUpperCase();

		if(cache.containsKey(key))
			return cache.get(key);

		return null;
	}

	@Override
	public TypedValue lookupField(String fieldName)
	{
		return null;
	}

	public boolean hasEntries()
	{
		return cache.size() > 0;
	}
};
