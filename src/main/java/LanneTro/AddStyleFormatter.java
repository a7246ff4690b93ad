package LanneTro;

/**
 * The addstyle formatter: wraps the value in a span with the given style.
 */
public class AddStyleFormatter extends AttributeFormatter implements FunctionDescriptor {

  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | " + StringUtil.getFunctionName(this) + "(style)]' desc='Adds " +
           "style to the string represented by the attribute value.'>" +
           "<ns prefix=HTML             name=http://www.vendor.example/formatters/html />" +
           "<input  name='style' desc='The style to apply to the string represented by the attribute value.' required='true' />" +
           "<output desc='The string after the style was added.' />" +
           "</rsb:info>";
  }

  @Override
  public String format(String value, String[] args) throws FunctionException {
    // One parameter is required; extra parameters are ignored.
    if (args.length < 1)
      throw new FunctionException(StringUtil.getFunctionName(this), "You must set one parameter.");
    // Both the style and the input are escaped, and the style is quoted.
    return "<span style=\"" + StringUtil.xmlEncode(args[0], true) + "\">" + StringUtil.xmlEncode(value, true) + "</span>";
  }
}
