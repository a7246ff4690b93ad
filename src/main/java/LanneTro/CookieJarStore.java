package LanneTro;

import java.util.Vector;

/**
 *
 * A variable store backed by cookie values.
 */
class CookieJarStore extends UnsupportedItem
{
	public static final String COOKIE_STORE_NAME = "_cookies";

	public CookieJarStore(RequestContext httpContext)
	{
		super();
		this.itemName = COOKIE_STORE_NAME;
		// Values are read from the config of the shared cache and written to its state, not
		// through the owner.
		cache = RequestContext2.get();
		this.owner = httpContext;
	}

	/**
	 * Return a "filtered" instance of this store that only lists variables
	 * matching the given pattern.
	 *
	 */
	@Override
	public ODataAnnotations filter(String pattern, boolean strict)
	{
		CookieJarStore store = new CookieJarStore(owner);
		// A filtered copy shares nothing but the owner and the pattern; strict is ignored.
		store.domainFilter = pattern;
		return store;
	}

	/**
	 * Gets the value of the variable with the given name, or the empty string
	 * if the variable has not been set.
	 *
	 */
	@Override
	public String resolveAttribute(String name, boolean strict)
	{
		String domain = "";
		String varName = name;
		String value = "";

		// A name of the form domain:var selects a domain, lower-cased; only the first colon
		// splits.
		int idx = name.indexOf(':');
		if (idx != -1)
		{
			domain = name.substring(0, idx).toLowerCase();
			varName = name.substring(idx + 1);
		}

		if (domain.length() <= 0)
		{
			// No domain specified, look up by the plain name
			if (cache.getConfig().get(varName) != null)
				value = cache.getConfig().get(varName);
		}
		else
		{
			// The "put" implementation always puts in low-case
			value = cache.getConfig().get(domain + SEPARATOR + varName);
			if (value == null)
				value = "";
		}

		return value;
	}

	/**
	 * Gets a list of variables defined according to the given criterion.
	 *
	 */
	@Override
	public Vector listMatches(String criterion, boolean strict)
	{
		if (criterion == null)
			criterion = "*";

		Vector matches = new Vector();
		String refDomain = "";

		if (cache != null)
		{
			String[] elements = cache.getConfig().keys();
			for (int i = 0; i < elements.length; i++)
			{
				refDomain = "";

				String entry;
				// A separator at position 0 is not a domain prefix, so such keys are listed
				// unchanged.
				if (elements[i].indexOf(SEPARATOR) != -1 &&
					elements[i].indexOf(SEPARATOR) != 0)
				{
					// The first part indicates a domain context name
					entry = elements[i].replaceFirst(SEPARATOR, ":");
				}
				else
					entry = elements[i];

				if (WildcardMatcher.matchGlob(entry, criterion))
				{
					// Names must match both the requested pattern and this store's domain filter.
					if (WildcardMatcher.matchGlob(entry, domainFilter))
						matches.add(entry);
				}
			}
		}

		return matches;
	}

	/**
	 * Sets the value of the variable with the given name.
	 *
	 */
	@Override
	public void setValue(String name, String value)
	{
		String domain = "";
		String varName = name;

		int idx = name.indexOf(':');
		if (idx != -1)
		{
			domain = name.substring(0, idx).toLowerCase();
			varName = name.substring(idx + 1);
		}

		if (cache != null)
		{
			if (domain.length() <= 0)
			{
				// No domain: store under the plain name
				cache.getState().put(varName, value);
			}
			else
			{
				// Store under the domain-qualified name
				cache.getState().put(domain + SEPARATOR + varName, value);
			}
		}
	}

	private static final String SEPARATOR = "___";
	public String domainFilter = "*";
	private ComponentDescriptor cache = null;
	private RequestContext owner = null;
}
