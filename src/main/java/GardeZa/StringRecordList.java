/*
 * Keeps a growable list of strings with lenient reads: an out-of-range or null item reads as an
 * empty string, and getInt turns unparsable text into 0. Every mutator returns 0, and get, add and
 * set are aliases for getItem, addString and setItem.
 */
package GardeZa;

import java.util.Vector;

public class StringRecordList
{
	/**
	 * Stores the decimal text of keyN, so getInt can read it back.
	 */
	public int addInt(int keyN)
		{
		items.addElement("" + keyN);
		return 0;
		} // StringRecordList.addInt

	public String getItem(int rowN)
		{
		if(rowN < 0 || rowN >= items.size())
			{
			return "";
			} // if

		if (items.elementAt(rowN) == null)
			return ("");
		return items.elementAt(rowN).toString();
		} // StringRecordList.getItem

	public int addString(String valueA)
		{
		items.addElement(valueA);
		return 0;
		} // StringRecordList.addString

	/**
	 * Cuts lineA to at most maxLenN characters. For example, abcdef with 3 stores abc, and ab with
	 * 5 stores ab.
	 */
	public int addTruncated(String lineA, int maxLenN)
		{
		if(maxLenN > lineA.length())
			{
			maxLenN = lineA.length();
			} // if
		items.addElement(lineA.substring(0, maxLenN));
		return 0;
		} // StringRecordList.addTruncated

	/**
	 * Needs at least one item: with an empty list the index is -1 and Vector throws.
	 */
	public int appendToLast(String valueA)
		{
		int idxN = items.size() - 1;
		String valueV = (String)items.elementAt(idxN) + valueA;
		items.setElementAt(valueV, idxN);
		return 0;
		} // StringRecordList.appendToLast

	/**
	 * Vector.setSize drops items past itemCountN, or pads with nulls, which getItem reads as empty
	 * strings.
	 */
	public int truncate(int itemCountN)
		{
		items.setSize(itemCountN);
		return 0;
		} // StringRecordList.truncate

	public int setItem(int itemNumA, String stringA)
		{
		items.setElementAt(stringA, itemNumA);
		return 0;
		} // StringRecordList.setItem

	@Override
	public String toString()
		{
		StringBuilder builderV = new StringBuilder();
		int stopN = items.size();
		int idxN;
		builderV.append("[");

		if(stopN > 0)
			{
			builderV.append(items.elementAt(0).toString());

			for(idxN = 1; idxN < stopN; idxN++)
				{
				builderV.append(",");
				builderV.append(items.elementAt(idxN).toString());
				} // for
			} // if

		builderV.append("]");
		return builderV.toString();
		} // StringRecordList.toString

	public int size()
		{
		return items.size();
		} // StringRecordList.size

	public void clear()
		{
		items.setSize(0);
		} // StringRecordList.clear

	/**
	 * A missing item reads as an empty string, which fails to parse and gives 0, as does any
	 * non-numeric text.
	 */
	public int getInt(int numA)
		{
		int valueN = 0;

		try
			{
			valueN = Integer.parseInt(getItem(numA));
			} // try
		catch (Exception eV)
			{
			valueN = 0;
			} // catch
		return valueN;
		} // StringRecordList.getInt

	public int getLength(int numA)
		{
		return getItem(numA).length();
		} // StringRecordList.getLength

	public int indexOf(String itemA)
		{
		return items.indexOf(itemA);
		} // StringRecordList.indexOf

	/**
	 * Out-of-range indexes are ignored instead of thrown.
	 */
	public int removeItem(int idxA)
		{
		if(idxA >= 0 && idxA < items.size())
			{
			items.removeElementAt(idxA);
			} // if
		return 0;
		} // StringRecordList.removeItem

	public String get(int rowN) { return getItem(rowN); }
	public int add(String valueA) { return addString(valueA); }
	public int set(int itemNumA, String stringA) { return setItem(itemNumA, stringA); }

	private Vector items = new Vector();
	} // class StringRecordList
//:~ StringRecordList
