/*
 * Formatter that returns one of two strings depending on whether the value is made only of digits.
 * The defaults are "true" and "false". The first and second parameters override them.
 */
package GardeZa;

/**
 * A formatter that test the attribute value to see if it is numeric.
 */
public class IsNumericFormatter extends BaseFormatter implements Formatter2 {

  @Override
  public String getDescription() {
    // Help markup that lists the call syntax, both optional inputs with their defaults, and the
    // output.
    return "<rsb:info title='[rss:attr | "
         + StringUtil.typeName(this)
         + "([ifnum][, ifnotnum])]'"
         + " desc='Returns true (or ifnum) if all characters in the attribute value are digits"
         + " and there is at least one character, false (or ifnotnum) otherwise.'>"
         + "<ns prefix=String         name=http://www.vendor.example/formatters/string />"
         + "<input name='ifnum' desc='The optional value returned if the attribute "
         + "value is numeric.' default= 'true' />"
         + "<input name='ifnotnum' desc='The optional value returned if "
         + "the attribute value is not numeric.' default= 'false' />"
         + "<output desc='The string true/false or ifnum/ifnotnum as described.'/>"
         + "</rsb:info>";
  }

  @Override
  public String format(String object, String[] parameters) throws ApiException2 {
    String tvalue = "true";
    String fvalue = "false";

    // A null or short parameter array keeps the defaults. One parameter replaces only the true
    // value.
    if (parameters != null && parameters.length > 0) {
      tvalue = parameters[0];
    }

    if (parameters != null && parameters.length > 1) {
      fvalue = parameters[1];
    }

    // Null or empty input counts as not numeric.
    if (StringUtil.isNullOrEmpty(object)) {
      return fvalue;
    }

    for (int i = 0; i < object.length(); i++) {
      char c = object.charAt(i);

      // Any non-digit ends the scan. "12a" returns the false value at 'a', and "-5" or "1.5" fail
      // on the sign or the point. `Character.isDigit` also accepts non-ASCII digits.
      if (!Character.isDigit(c)) {
        return fvalue;
      }
    }

    return tvalue;
  }
}
