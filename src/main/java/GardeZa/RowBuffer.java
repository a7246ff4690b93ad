/*
 * Buffers rows copied from a ResultCursor. Each row's values and the object the factory builds
 * from them are kept in two lists with matching indexes. A cursor that starts at -1 walks the
 * rows.
 */
package GardeZa;

import java.util.ArrayList;

final class RowBuffer
{

  private final RowFilterBuilder	factory;

  private final ArrayList<Object[]>	rows = new ArrayList<Object[]>();
  private final ArrayList<ExpressionBase>	rowObjects = new ArrayList<ExpressionBase>();
  private int	cursor = -1;


  public RowBuffer(RowFilterBuilder factory)
  {
    this.factory = factory;
  }

  public int size()
  {
    return rows.size();
  }

  public void addRow(ResultCursor record) throws Exception
  {
    int fields = record.getRowCount();
    Object[] row = new Object[fields];
    for (int i=0; i< fields; i++)
      row[i] = record.getObject(i);

    rows.add(row);
    // rowObjects must grow in step with rows, because getRowObject checks its index against
    // rows.size().
    rowObjects.add(factory.create(row));
  }

  public Object[] getRow(int index)
  {
    if (index < 0 || index >= rows.size())
      return null;
    else
      return rows.get(index);
  }

  public ExpressionBase getRowObject(int index)
  {
    if (index < 0 || index >= rows.size())
      return null;
    else
      return rowObjects.get(index);
  }

  /**
   * Advances to the next row, if there is one.
   *
   * @return true if advanced; false if no rows.
   */
  public boolean advance()
  {
    if (rows.size() == 0)
      return false;

    // With two rows, calls move cursor to 0 and then 1, returning true. The next call moves it to
    // 2 and returns false, and later calls leave it at 2.
    if (cursor >= rows.size())
      return false;

    cursor++;

    return cursor < rows.size();
  }

  public int getCursor()
  {
    return cursor;
  }

  /**
   * Sets the cursor.
   */
  public void setCursor(int index)
  {
    // No bounds check is made; getRow and getRowObject return null for an out-of-range index.
    this.cursor = index;
  }

  /**
   * Clears the buffer and resets the cursor.
   */
  public void clear()
  {
    rows.clear();
    rowObjects.clear();
    cursor = -1;
  }
}
