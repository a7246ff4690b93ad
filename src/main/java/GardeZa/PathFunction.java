/*
 * A formatter that turns a path string into its absolute form, expanding it with PathExpander and
 * normalizing the result with StringUtil; describe returns the markup that documents the function.
 */
package GardeZa;

public class PathFunction extends BaseFormatter implements Formatter2
{
  @Override
  public String describe()
  {
    return "<rsb:info title='[rss:attr | " + StringUtil.functionName(this) + "()]' desc='Returns the absolute path for the specified path string.'>" +
           "<ns prefix='Path'           name='http://www.vendor.example/formatters/path' />" +
           "<output desc='The fully qualified location path.'/>" +
           "</rsb:info>";
  }

  @Override
  public String format(String input, String[] cols)
    throws ApiException2
  {
    // Empty input gives an empty string and never reaches the expander.
    if (StringUtil.isEmpty(input)) return "";
    return StringUtil.normalize(PathExpander.expandPath(input));
  }
}
