/*
 * Compares an attribute value numerically with a parameter and returns one of two strings the
 * caller can choose, "true" and "false" by default.
 */
package LanneTro;

public class GreaterThanFunction extends FormatterBase
implements Function4
{
  public String describe()
  {
    return "<rsb:info title='[rss:attr | " + FunctionUtil.nameOf(this) + "(value" +
      "[, ifgreater][, ifnotgreater])]' desc='Returns true (or ifgreater) if the " +
      "attribute value is greater than the parameter value, false (or ifnotgreater) " +
      "otherwise.'>" + "<ns prefix=Math             name=http://www.vendor.example/formatters/math />" +
      "<input name='value' desc='The numeric value to compare with the attribute value.' required='true'" +
      " />" + "<input name='ifgreater'    desc='The optional value returned if the attribute value is greater than the parameter value.' default='true'" +
      "  />" + "<input name='ifnotgreater' desc='The optional value returned if the attribute value is not greater than the parameter value.' default='false'" +
      " />" + "<output desc='The string true/false or ifgreater/ifnotgreater as described.'/>" +
      "</rsb:info>";
  }

  public String format(String arg, String[] parameters) throws FunctionException
  {
    // The comparison value is required; the two result strings are optional.
    if (parameters.length < 1)
    {
      throw (new FunctionException(FunctionUtil.nameOf(this), "You must set one parameter."));
    }

    double a = FunctionUtil.toDouble(arg, 0.0);
    double b = FunctionUtil.toDouble(parameters[0], 0.0);
    String ifGreater = "true";
    String ifNotGreater = "false";

    if ((parameters != null) && (parameters.length > 1))
    {
      ifGreater = parameters[1];
    }
    if ((parameters != null) && (parameters.length > 2))
    {
      ifNotGreater = parameters[2];
    }

    // The test is strictly greater: arg "5" with parameters ["5", "yes", "no"] gives "no", and arg
    // "7" gives "yes".
    return (a > b) ? ifGreater : ifNotGreater;
  }
}
