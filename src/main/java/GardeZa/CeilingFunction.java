/*
 * Formatter that rounds a numeric attribute up to the nearest integer; getDescription returns its
 * help markup, and args are ignored.
 */
package GardeZa;

public class CeilingFunction
  extends BaseFormatter
  implements Formatter2
{
  @Override
  public String getDescription()
  {
    return "<rsb:info title='[rss:attr | " + StringUtil.nameOf(this) + "()]' desc='Returns the smallest integer greater than or equal to a numeric attribute value.'><ns prefix=Math             name=http://www.vendor.example/formatters/math /><output desc='The smallest integer greater than or equal to the specified attribute value.'/></rsb:info>";
  }
  
  @Override
  public String format(String attr, String[] args)
    throws ApiException2
  {
    // Input that does not parse counts as 0.0; e.g. -2.5 becomes -2.0 before formatting.
    return StringUtil.formatDouble(Math.ceil(StringUtil.parseDoubleOr(attr, 0.0D)));
  }
}
