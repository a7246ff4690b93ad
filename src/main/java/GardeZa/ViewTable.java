package GardeZa;

public class ViewTable
  extends FunctionBase
{
  public ViewTable()
  {
    // Registered as STARTSWITH; the two 2s appear to bound the argument count.
    super("STARTSWITH", 4, 2, 2);
  }
  
  @Override
  public Object evaluate(Object[] args)
    throws Exception
  {
    validateArguments(args);
    // A null subject yields FALSE, while the other outcomes are Integer 1 or 0, so callers get
    // mixed result types.
    if (args[0] == null) {
      return Boolean.FALSE;
    }
    if (args[1] == null) {
      throw ErrorFactory2.createException("Function", ErrorFactory2.localize("The parameter is not a valid value."), new Object[0]);
    }
    // Case-insensitive prefix test; returns 1 on a match and 0 otherwise.
    return Convert.asString(args[0], "").toUpperCase().startsWith(Convert.asString(args[1], "").toUpperCase()) ? Integer.valueOf(1) : Integer.valueOf(0);
  }
}
