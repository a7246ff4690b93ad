/*
 * Implements NCHAR: invoke turns its one decimal argument into the character with that code, and
 * getHelp returns the function's description markup.
 */
package GardeZa;

/**
 * An implementation of an NCHAR scalar function.
 * 
 */
public class CharFunction implements Formatter2 {

  @Override
  public String getHelp() {
    StringBuilder sb = new StringBuilder();
    sb.append("<rsb:info title='NCHAR(integer_expression)' ");
    sb.append("desc='Returns the Unicode character with the ");
    sb.append("specified integer code as defined by the Unicode ");
    sb.append("standard.'>");
    sb.append("<ns prefix=SqlString         name=");
    sb.append("http://www.vendor.example/formatters/string />");
    sb.append("<input name='integer_expression' desc='The integer from 0 ");
    sb.append("through 255. ");
    sb.append("' req=true/>");
    sb.append("<output desc='The Unicode character corresponding ");
    sb.append("to the specified integer code.'/>");
    sb.append("</rsb:info>");
    return sb.toString();
  }

  @Override
  public String invoke(String[] paramValues) throws ApiException2 {

    // Any argument count other than one is an error naming this function.
    if (paramValues.length != 1) {
      throw ErrorFactory.create(StringUtil.nameOf(this), "You must set one parameter.");
    }

    String str = paramValues[0];
    int code = -1;

    // A null argument yields the NUL character, not null.
    if (str == null) {
      return "\0";
    }

    // Text that does not parse leaves code at -1, so the range check below returns null.
    try {
      code = Integer.parseInt(str);
    } catch (Exception ex) {
      // Ignore exception.
    }

    // Codes 0 through 65535, the range of a Java char, are accepted; "65" gives "A".
    if ((code < 0) || (code > 65535)) {
      return null;
    }

    return "" + (char) code;

  }

}
