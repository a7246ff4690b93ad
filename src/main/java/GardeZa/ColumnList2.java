/*
 * Keeps an ordered list of column descriptions and finds them by a normalized name, matched
 * against each column's name or alias.
 */
package GardeZa;

import java.util.Vector;

public class ColumnList2
{
  private Vector<ColumnInfo> columns = new Vector<ColumnInfo>();

  public ColumnList2 addColumn(ColumnInfo col)
  {
    columns.add(col);
    // Returning the list itself lets addColumn calls be chained.
    return this;
  }

  public Vector<ColumnInfo> getColumns()
  {
    return columns;
  }

  public boolean containsColumn(String name)
  {
    String nameCmp = PassThroughCommand.normalizeName(name);
    for (ColumnInfo col : columns)
    {
      if (nameCmp.equals(col.getName()) || 
          nameCmp.equals(col.getAlias()))
        return true;
    }
    return false;
  }

  public ColumnInfo findColumn(String name)
  {
    String nameCmp = PassThroughCommand.normalizeName(name);
    // Scans in insertion order, so when two columns share a name or alias the one added first is
    // returned; null means no column matched.
    for (ColumnInfo col : columns)
    {
      if (nameCmp.equals(col.getName()) || 
          nameCmp.equals(col.getAlias()))
        return col;
    }
    return null;
  }
}
