package GardeZa;

/**
 * An operation a provider runs by name against the current request.
 */
public interface ExpressionSource
{
  /**
   * The description of the operation, or null when it has none.
   */
  public String getName();

  public void apply(TableAccessor accessor) throws ApiException2;
}
