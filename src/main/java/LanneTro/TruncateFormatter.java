/*
 * Formats an attribute by cutting it to a character count taken from the first parameter, and
 * describes itself as an rsb:info block.
 */
package LanneTro;

public class TruncateFormatter extends AttributeFormatter
  implements FunctionDescriptor
{
  @Override
  public String describe()
  {
    String desc = "<rsb:info title='[rss:attr | truncate(integer_count)]' desc=";
    desc += "'Truncates the attribute value to the number of characters specified by the parameter.'>";
    desc += "<ns prefix=String         name=http://www.formatters.example/formatters/string />";
    desc += "<input name='count' desc='The number of characters in the resulting string.' required='true' />";
    desc += "<output desc='The truncated string.'/>";
    desc += "</rsb:info>";
    return desc;
  }
  
  @Override
  public String format(String attrValue, String[] parameters)
    throws FunctionException
  {
    int appendSize;
    if (parameters.length < 1) {
      throw new FunctionException(StringUtil.functionName(this), "You must set one parameter.");
    }
    appendSize = StringUtil.toInt(parameters[0], 1);
    // A negative count returns the value unchanged; otherwise "abcdef" with count 3 gives "abc",
    // and shorter values stay as they are.
    if (appendSize < 0)
      return attrValue; 
    if (attrValue.length() > appendSize)
      attrValue = attrValue.substring(0, appendSize); 
    return attrValue;
  }
}
