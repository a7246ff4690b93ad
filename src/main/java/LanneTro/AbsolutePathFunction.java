package LanneTro;

/**
 * The getfullpath formatter: the path with a leading path variable expanded.
 */
public class AbsolutePathFunction extends AttributeFormatter implements FunctionDescriptor
{
  @Override
  public String describe()
  {
    return "<rsb:info title='[rss:attr | " + StringUtil.getFunctionName(this) + "()]' desc='Returns the absolute path for the specified path string.'>" +
           "<ns prefix='Path'           name='http://www.vendor.example/formatters/path' />" +
           "<output desc='The fully qualified location path.'/>" +
           "</rsb:info>";
  }

  /**
   * Empty or null input yields an empty string rather than an expanded path.
   */
  @Override
  public String format(String value, String[] args) throws FunctionException
  {
    if (StringUtil.isEmpty(value)) return "";
    return StringUtil.normalize(PathVariableExpander.expandPath(value));
  }
}
