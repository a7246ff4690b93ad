/*
 * Checks whether an attribute value is made only of letters or digits and returns one of two
 * strings the caller can choose, "true" and "false" by default. describe returns the markup that
 * documents these two optional parameters.
 */
package LanneTro;

public class AlphaNumFunction
extends FormatterBase
implements Function4
{
  public String describe()
  {
    return "<rsb:info title='[rss:attr | " + FunctionUtil.nameOf(this) + "([ifalphanum]" + "[, ifnotalphanum]" + ") ]' desc='Returns true (or ifalphanum) if all characters in " + "the attribute value are alphanumeric and there is at least one character, false " + "(or ifnotalphanum) otherwise.'>" + "<ns prefix=String         name=http://www.vendor.example/formatters/string />" + "<input name='ifalphanum' desc='The optional value returned if the attribute value " + "contains only alphabetic or numeric characters.' default= 'true'" + " />" + "<input name='ifnotalphanum' desc='The optional value returned if the attribute value " + "contains nonalphabetic or nonnumeric characters.' default= 'false'" + " />" + "<output desc='The string true/false or ifalphanum/ifnotalphanum as described.'/>" + "</rsb:info>";
  }

  /**
   * Example: "abc123" gives parameters[0] or "true", while "ab-1" stops at '-' and gives
   * parameters[1] or "false".
   */
  public String format(String value, String[] parameters)
  throws FunctionException
  {
    String ifAlphaNum = "true";
    String ifNotAlphaNum = "false";

    if ((parameters != null) && (parameters.length > 0))
    {
      ifAlphaNum = parameters[0];
    }
    if ((parameters != null) && (parameters.length > 1))
    {
      ifNotAlphaNum = parameters[1];
    }

    // A blank value counts as not alphanumeric, so the positive result needs at least one
    // character.
    if (FunctionUtil.isBlank(value))
    {
      return ifNotAlphaNum;
    }
    // Each char is tested on its own with Character.isLetterOrDigit, so Unicode letters such as
    // 'é' also pass.
    for (int i = 0; i < value.length(); i++)
    {
      if (!(Character.isLetterOrDigit(value.charAt(i))))
      {
        return ifNotAlphaNum;
      }
    }
    return ifAlphaNum;
  }
}
