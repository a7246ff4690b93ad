/*
 * Sort key holding a column index and a direction, ascending unless set otherwise. parseSortItem
 * reads a token whose first character is + or - followed by a header name of the CsvParser, so
 * -Price gives the index of Price in descending order. A blank or one-character token, or any
 * other prefix, throws DateValueException. The column name is checked before the prefix, so for
 * *Bad an unknown name is reported first.
 */
package GardeZa;

public class SortItem
{
	private int index;
	
	public int getIndex() {
		return index;
	}

	public boolean isAscending() {
		return ascending;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setAscending(boolean ascending) {
		this.ascending = ascending;
	}

	private boolean ascending;
	
	public SortItem(int index, boolean ascending)
	{
		this.index = index;
		this.ascending = ascending;
	}

	public SortItem(int index)
	{
		this.index = index;
		this.ascending = true;
	}

	public static final String PLUS = "+";
	public static final String MINUS = "-";
	
	public static SortItem parseSortItem(String token, CsvParser context) throws ApiException2 
	{
		if (StringValidator.isBlank(token) || (token.length() <= 1))
		{
			throw new DateValueException("Invalid sort argument.");
		}
		String head = token.substring(0, 1);
		String tail = token.substring(1);
		StringValidator.checkColumnName(tail, context.getHeaders());
		SortItem sq = new SortItem(context.indexOfColumn(tail));
		if (PLUS.equals(head))
		{
			sq.setAscending(true);
		}						
		else
		{
			if (MINUS.equals(head))
			{
				sq.setAscending(false);
			}
			else
			{
				throw new DateValueException("Invalid sort argument.");
			}
		}						
		return sq;
	}
}
