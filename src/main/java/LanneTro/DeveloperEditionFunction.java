/*
 * Returns an edition string when its single argument is a FunctionCall2 whose first argument is a
 * ResourceBinding typed EDITION. It picks 32-bit when os.arch is "x86" and 64-bit otherwise. Any
 * other input gives an empty string.
 */
package LanneTro;

class DeveloperEditionFunction extends  TypeRegistry
{
	public DeveloperEditionFunction(String name, DataType property)
	{
	 super(name, property, 12,  1, 1);
  }

  @Override
  public Object evaluate(Object[] args)
    throws ProtocolException
  {
     if ((args == null) || (args.length < 1) || (!(args[0] instanceof FunctionCall2))) {
      return "";
     }
     // This runs before the try, so a failure here is not wrapped in ProtocolException.
     Expression property = (Expression)((FunctionCall2)args[0]).getArguments().get( 0);
    try
    {
      if (((property instanceof ResourceBinding)) && (((ResourceBinding)property).getType().getName("").equalsIgnoreCase("EDITION"))) {
        boolean is32Bit = System.getProperty("os.arch").equals("x86");
        return !is32Bit ? "Developer Edition (64-bit)" : "Developer Edition (32-bit)";
      }
     return "";
    } catch (Exception ex) {
      throw new ProtocolException(16, ExceptionUtil.messageOf(ex));
    }
  }
}
