/*
 * Recognizes a fixed set of function names regardless of case, and finds the first such function
 * in a select query's field list.
 */
package GardeZa;

class IdentityFunctions
{
	// FIXME: make them properties?
	public static String connectionIdName = "CONNECTION_ID";
	public static String currentUserName = "CURRENT_USER";
	public static String timeDiffName = "TIMEDIFF";
	public static String databaseName = "DATABASE";
	public static String versionName = "VERSION";
	public static String scopeIdentityName = "SCOPE_IDENTITY";
	public static String lastInsertIdName = "LAST_INSERT_ID";
	public static String userName = "USER";

	public static String findIdentityFunction(AbstractFieldNode query)
	{
		// Stays null for a query that is not a SelectQuery or when no field matches; a match is
		// returned as written, not upper-cased.
		String sFunc= null;

		if (query instanceof SelectQuery)
		{
			for (NamedEntity item : query.getFieldList())
			{
				if (item instanceof FunctionSymbol && isIdentityFunction(item.getPrimaryName()))
				{
					sFunc= item.getPrimaryName();
					break;
				}
			}
		}

		return sFunc;
	}

	public static boolean isIdentityFunction(String sName)
	{
		// FIXME: make lookup O(1)
		if (sName == null)
			sName= "";
		else
			sName = sName.toUpperCase();

		// The name is upper-cased above, so case does not matter, and null is turned into an empty
		// string rather than throwing. The names are public and mutable, so changing one changes
		// what matches.
		return 
			sName.equals(connectionIdName) || 
			sName.equals(currentUserName) || 
			sName.equals(databaseName) || 
			sName.equals(timeDiffName) || 
			sName.equals(versionName) || 
			sName.equals(scopeIdentityName) || 
			sName.equals(lastInsertIdName) || 
			sName.equals(userName);
	}
}
