/*
 * Answers read-only, nullable and unique from single bits of the inherited flags value (0x20, 0x10
 * and 0x40 respectively); a set bit means true.
 */
package GardeZa;

public class ColumnFlags extends IndexDefinition
{
  public ColumnFlags(long columns, int type, ColumnValue2 holder, String[] columnFields, String indexName)
  {
    super(columns, type, holder, columnFields, indexName);
  }

  @Override
  public boolean isReadOnly()
  {
    return (0x20 & flags) > 0;
  }

  @Override
  public boolean isNullable()
  {
    return (0x10 & flags) > 0;
  }

  @Override
  public boolean isUnique()
  {
    return (0x40 & flags) > 0;
  }
}
