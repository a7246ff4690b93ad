package GardeZa;

/**
 * Base for a node that stands for one item with no length, count or nullability limits.
 */
public abstract class AbstractSingleItem extends AbstractNamedNode
  implements StepCursor
{
  protected AbstractSingleItem(String newName, JoinKey parent)
  {
    super(newName, parent);
  }
  
  @Override
  public String toSql()
  {
    // No SQL text of its own; callers get null and must fall back to the node name themselves.
    return null;
  }
  
  @Override
  public int getDataType()
  {
    // Integer.MAX_VALUE means no upper bound on length or count.
    return 2147483647;
  }
  
  @Override
  public int getOrdinal()
  {
    return 2147483647;
  }
  
  @Override
  public JoinKey[] getChildren()
  {
    // A single item's only member is itself.
    return new JoinKey[] { this };
  }
  
  @Override
  public boolean isNullable()
  {
    return false;
  }
  
  @Override
  public boolean isOptional()
  {
    return false;
  }
}
