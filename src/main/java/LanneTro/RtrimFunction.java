/*
 * Defines the RTRIM expression function, which converts its first argument to a string and trims
 * its right end.
 */
package LanneTro;

public class RtrimFunction
extends AbstractFunction
{
  public RtrimFunction()
  {
    super("RTRIM", 12, 1, 1);
  }

  @Override
  public Object evaluate(Object[] args)
    throws Exception
  {
    checkArgCount(args);
    return StringUtil.rtrim(sharedRegistry.asString(args[0], (String)null));
  }
}
