package GardeZa;

import java.util.Vector;

/**
 *	Wrapper that provides access to the variables in the user's session.
 */

class SessionVariables extends TempAttributeItem 
{
	// Prefix for the session item.
	public static final String SESSION_PREFIX = "_session";
	/**
	 * Cumulative filter. listMatches requires names to match both this pattern and the per-call
	 * one.
	 */
	public String namePattern = "*";

	// Members.
	private RequestScope request = null;

	/** 
	 *	Creates a new session variables instance.
	 */
	public SessionVariables() 
	{
		// Captured at construction. A later use on another thread still sees this request.
		request = RequestContext2.current();
		itemName = SESSION_PREFIX;
	}

	/**
	 *	Filter the items in this bundle, based on a wildcard pattern.
	 */
	@Override
	public RsbItem filter(String pattern, boolean ignoreCase) 
	{
		// The new instance keeps only the new pattern, not this one's. The ignoreCase flag is not
		// used.
		SessionVariables filtered = new SessionVariables();
		filtered.namePattern = pattern;
		return filtered;
	}

	/**
	 *	Resolve an attribute in this temporary attribute item.
	 */
	@Override
    public String resolveAttribute(String name, boolean ignoreCase) throws ApiException2 
	{
		Object result = null;
		if (request != null && request.getSession() != null)
			return request.getSession().getAttribute(name.toLowerCase());
		else
			throw new ApiException2("rsb:session", "An http session is not associated with the current request.");
	}

	/**
	 *	Enumerate the matching items in this temporary attribute item.
	 */
	@Override
    public Vector listMatches(String pattern, boolean ignoreCase) 
	{
		int i;

		// A null pattern means match everything.
		if (pattern == null)
			pattern = "*";
		Vector<String> matches = new Vector<String>();
		if (request != null && request.getSession() != null)
		{
			String[] names = request.getSession().getAttributeNames();
			for (i = 0; i < names.length; i++)
				if (WildcardMatch.matchPattern(names[i], pattern) && WildcardMatch.matchPattern(names[i], namePattern))
					matches.add(names[i]);
        }
		return matches;
	}
	
	/**
	 *	Sets a value in this item.
	 */
	@Override
	public void setValue(String name, String value) throws ApiException2
	{
		if (request != null && request.getSession() != null)
			request.getSession().setAttribute(name.toLowerCase(), value);
		else
			throw new ApiException2("rsb:session", "An http session is not associated with the current request.");		
	}
}
