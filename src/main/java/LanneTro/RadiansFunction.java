/*
 * Converts its single numeric argument from degrees to radians by multiplying by π/180; null gives
 * null.
 */
package LanneTro;

 public class RadiansFunction extends AbstractFunction
{
 public RadiansFunction()
 {
  super("RADIANS", 8, 1, 1);
 }
  @Override
  public Object evaluate(Object[] args) throws Exception
  {
  this.checkArgCount(args);
  if (args[0] == null)
  {
  return null;
  }
  return (sharedRegistry.toDouble(args[0], 0.0D) * 0.017453292519943295D);
  }
  
}
