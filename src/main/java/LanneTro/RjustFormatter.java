/*
 * Right-justifies a string attribute value to a given width using a fill character, and publishes
 * its usage description as markup through describe.
 */
package LanneTro;

public class RjustFormatter extends AttributeFormatter implements FunctionDescriptor {
  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | rjust(integer_width[, character])]' desc='Returns the right-justified attribute value in a string of length specified by the second parameter. Padding is done using the fillchar specified by the first parameter.'>" +
      "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
      "<input name='width'     desc='The total width of the output string.' required='true'/>" + 
      "<input name='character' desc='The optional character used for padding, if not specified this defaults to a space.' default=' ' />" + 
      "<output desc='The string right justified with the required padding.  The original string is returned if the requested width is less than length of the attribute.'/>" + 
      "</rsb:info>";
  }

  /**
   * params[0] is the width, with 0 as the fallback when it cannot be parsed. params[1], if given,
   * supplies its first character as the fill and must not be empty. A negative width pads on the
   * right instead: "ab" with width 5 and '*' gives "***ab", and with width -5 gives "ab***".
   */
  @Override
  public String format(String value, String[] params) throws FunctionException {
    if (params.length < 1) {
      throw new FunctionException(StringUtil.functionName(this), "You must set at least one parameter.");
    }
    char ch = ' ';
    if (params.length > 1) {
      ch = params[1].charAt(0);
    }
    int width = StringUtil.parseIntOrDefault(params[0], 0);
    int factWidth = Math.abs(width);
    if (value.length() < factWidth) {
      int counter = factWidth - value.length();
      String bldr = "";
      for (int i = 0; i < counter; i++) {
        bldr = bldr + ch;
      }
      if (width >= 0)
        return bldr + value;
      return value + bldr;
    }

    return value;
  }
}
