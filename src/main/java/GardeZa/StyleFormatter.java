/*
 * Wraps an attribute value in an HTML span carrying a caller-given style, and describes that usage
 * through the getInfo markup.
 */
package GardeZa;

public class StyleFormatter extends BaseFormatter implements Formatter2
{

  @Override
  public String getInfo()
  {
    return "<rsb:info title='[rss:attr | " + StringUtil.getShortName(this) + "(style)]' desc='Adds " +
           "style to the string represented by the attribute value.'>" +
           "<ns prefix=HTML             name=http://www.vendor.example/formatters/html />" +
           "<input  name='style' desc='The style to apply to the string represented by the attribute value.' required='true' />" +
           "<output desc='The string after the style was added.' />" +
           "</rsb:info>";
  }

  @Override
  public String format(String inputString, String parameters[]) throws ApiException2
  {
    // At least one parameter is required; only the first is used and any extra ones are ignored.
    // Example: style "color:red" on "Hi" yields <span style="color:red">Hi</span>.
    if (parameters.length < 1)
    	throw new ApiException2(StringUtil.getShortName(this),"You must set one parameter.");
    else
    {
      // Both the style and the input are escaped; the style is quoted.
      return "<span style=\"" + StringUtil.xmlEncode(parameters[0], true) + "\">" + StringUtil.xmlEncode(inputString, true) + "</span>";
    }
  }
}
