/*
 * OCTET_LENGTH function: a null argument gives null; otherwise the value's string form is
 * converted with StringUtil2.toBytes and the byte count returned, any conversion failure reported
 * as unsupported conversion to BINARY.
 */
package GardeZa;

public class OctetLengthFunction extends FunctionBase
{
  public OctetLengthFunction()
  {
    super("OCTET_LENGTH", 8, 1, 1);
  }

  @Override
  public Object evaluate(Object[] args) throws Exception
  {
    checkArgs(args);

    if (args[0] == null) 
      return null;

    String s = Convert.asString(args[0], ""); 

    try
    {

      return StringUtil2.toBytes(s).length;
    }
    catch (Exception e)
    {
      throw ErrorMessages.create("Function", ErrorMessages.format("It doesn't support to convert the '{0}' to '{1}'.", new Object[] { args[0].getClass().toString(), "BINARY" }), new Object[0]);
    }


  }
}
