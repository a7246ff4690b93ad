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
    // A null subject yields 0, and the other outcomes are Integer 1 or 0 as well.
    if (args[0] == null) {
      return Integer.valueOf(0);
    }
    if (args[1] == null) {
      throw ErrorFactory2.createException("Function", ErrorFactory2.localize("The parameter is not a valid value."), new Object[0]);
    }
    // Case-insensitive prefix test; returns 1 on a match and 0 otherwise.
    return Convert.asString(args[0], "").toUpperCase().startsWith(Convert.asString(args[1], "").toUpperCase()) ? Integer.valueOf(1) : Integer.valueOf(0);
  }
}
