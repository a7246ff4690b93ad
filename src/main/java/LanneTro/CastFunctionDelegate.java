package LanneTro;

import java.util.List;

/**
 * The delegate of CAST: its count is the precision of the target type, read from the constant
 * type name given as the second argument.
 */
class CastFunctionDelegate extends FunctionDelegate
{
  public CastFunctionDelegate(Database d)
  {
    super(d);
  }

  /**
   * -1 when the type name is not a constant literal.
   */
  @Override
  public int getCount(List<StatusSource> arguments) throws Exception
  {
    StatusSource selector = arguments.get(1);

    if (selector.isConstant() && (selector instanceof BaseOperator))
    {
      AbstractValue body = ((BaseOperator)selector).getSettings();

      if (body instanceof ResourceBinding && ((ResourceBinding)body).isEmpty())
        return lookupLength(((ResourceBinding)body).getType().getString("varchar"));
    }

    return -1;
  }

  private int lookupLength(String typeName) throws Exception
  {
    return ColumnSizer.getPrecision(CastFunction2.getSqlTypeCode(new Object[] {null, typeName}), SchemaMetadata.DEFAULT_LENGTH);
  }
}
