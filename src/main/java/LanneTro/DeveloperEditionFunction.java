package LanneTro;

/**
 * Reports an edition string built from the host architecture when asked for the EDITION type.
 */
class DeveloperEditionFunction extends  TypeRegistry
{
	public DeveloperEditionFunction(String paramString, DataType paramDataType)
	{
	 super(paramString, paramDataType, 12,  1, 1);
  }

  @Override
  public Object evaluate(Object[] paramArrayOfObject)
    throws ProtocolException
  {
     // Missing arguments or a first argument that is not a FunctionCall2 yield an empty string,
     // not an error.
     if ((paramArrayOfObject == null) || (paramArrayOfObject.length < 1) || (!(paramArrayOfObject[0] instanceof FunctionCall2))) {
      return "";
     }
     Expression property = (Expression)((FunctionCall2)paramArrayOfObject[0]).getArguments().get( 0);
    try
    {
      // The type name is compared case-insensitively, so "edition" also matches.
      if (((property instanceof ResourceBinding)) && (((ResourceBinding)property).getType().getName("").equalsIgnoreCase("EDITION"))) {
        // Only "x86" counts as 32-bit; every other architecture reports 64-bit.
        boolean is32Bit = System.getProperty("os.arch").equals("x86");
        return !is32Bit ? "Developer Edition (64-bit)" : "Developer Edition (32-bit)";
      }
     return "";
    } catch (Exception localException) {
      // Failures inside the try are rethrown as ProtocolException with code 16.
      throw new ProtocolException(16, ExceptionUtil.messageOf(localException));
    }
  }
}
