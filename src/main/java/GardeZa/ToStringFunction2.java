/*
 * TOSTRING evaluator: after checkArguments, it returns converter.asString of the first argument
 * with "" as the default, or "" when args is null or empty.
 */
package GardeZa;

public class ToStringFunction2 extends FunctionBase
{
  public ToStringFunction2()
  {
    super("TOSTRING",12,1,1);
  }

  @Override
  public Object evaluate(Object[] args) throws Exception
  {
    checkArguments(args);

    if (args != null && args.length > 0)
      return converter.asString(args[0],"");

    return "";
  }
}
