/*
 * Holds one sort key, given either directly or as text such as "price DESC".
 */
package LanneTro;

public class OrderByItem
{
	private String name;
	private boolean ascending;

	public OrderByItem(String expression)
	{
		// An expression rejected by StringUtil.isEmpty sets nothing, so name stays null and
		// ascending false. Splitting on single spaces means "a  DESC" yields an empty second part
		// and therefore sorts ascending. Words after the second are ignored.
		if (!StringUtil.isEmpty(expression))
		{
			String[] parts = expression.split(" ");
			if (parts.length == 1)
			{
				this.name = parts[0];
				this.ascending = true;
			}
			else
			{
				this.name = parts[0];
				String str = parts[1];
				if (str.equalsIgnoreCase("ASC"))
				{
					this.ascending = true;
				}
				else if (str.equalsIgnoreCase("DESC"))
				{
					this.ascending = false;
				}
				else
				{
					this.ascending = true;
				}
			}
		}
	}

	public OrderByItem(String name, boolean ascending)
	{
		this.name = name;
		this.ascending = ascending;
	}

	public String getName()
	{
		return this.name;
	}

	public boolean isAscending()
	{
		return this.ascending;
	}
}
