/*
 * Keeps an ordered list of strings and answers membership ignoring case; the list is created on
 * the first add, and duplicates are kept as added.
 */
package GardeZa;

import java.util.Vector;

class CaseInsensitiveList
{
	protected Vector values;
	public String label;
	public String suffix;
	public String prefix;

	public void add(String value)
	{
		if (values == null)
		{
			values = new Vector();
		}
		values.add(value);
	}

	public boolean contains(String value)
	{
		// A null query, or a list that was never added to, gives false; null members are skipped.
		if (values != null && value != null)
		{
			for (int i = 0; i < values.size(); ++i)
			{
				String member = (String)values.get(i);
				if (member != null)
				{
					if (value.equalsIgnoreCase(member))
						return true;
				}
			}
		}

		return false;
	}
}
