package LanneTro;

import java.util.Vector;

/**
 * Column lookup that SortOrder.parse checks a sort argument against: the column names, and the
 * index of a named column.
 */
public interface SortContext
{
	Vector getColumnNames();

	int getColumnIndex(String name);
}
