package GardeZa;

/**
 * A new column paired with the old column it matches, and the flags of their differences:
 * 1 size, 2 type, 4 name (the new column was aliased).
 */
class ColumnDiff
{
  public Column newColumn;
  public Column oldColumn;
  public int flags;

  public ColumnDiff(Column newColumn, Column oldColumn, int flags)
  {
    this.newColumn = newColumn;
    this.oldColumn = oldColumn;
    this.flags = flags;
  }

  public boolean hasFlag(int flag)
  {
    return (flags & flag) != 0;
  }
}
