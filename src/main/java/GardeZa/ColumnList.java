package GardeZa;

import java.util.ArrayList;

/**
 * List of named columns.
 */

final class ColumnList {

    /** Contains an entry for each column */
    public final ArrayList<ContextPair> columns = new ArrayList<ContextPair>();

    /**
     * Find the column of the given name
     * 
     * @return column if was found, else null
     */
    public ContextPair findColumn(final String columnName) {
	for (final ContextPair pair : this.columns) {
	    // StringUtil.namesEqual decides the matching, and the first matching column in list order
	    // is returned.
	    if (StringUtil.namesEqual(columnName, pair.context.name))
		return pair;
	}
	return null;
    }

}
