/*
 * Returns its first argument unchanged, or an empty string when none is given, and describes
 * itself with an info XML fragment.
 */
package GardeZa;

public class ToStringFunction implements Formatter2
{
  @Override
  public String getDescription()
  {
    return
"<rsb:info title='TOSTRING(string_value1)' " +
    "desc='Converts the value of this instance to its equivalent string representation.'>" +
      "<ns prefix=SqlString         " +
        "name=http://www.syndicator.example/formatters/string />" +
      "<input name='string_value1' desc='The string to be converted.' req=true/>" +
      "<output desc='The string value.' />" +
"</rsb:info>";
  }

  @Override
  public String evaluate(String values[]) throws ApiException2
  {
    // A null or empty argument array yields an empty string rather than an error.
    if (values == null || values.length <= 0)
    {
      return "";
    }

    return values[0];
  }
}
