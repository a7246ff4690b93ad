/*
 * Implements an attribute formatter that tests whether a value consists only of letters and
 * returns caller-chosen strings for the two outcomes. describe supplies the rsb:info markup for
 * its two optional inputs.
 */
package LanneTro;

public class IsAlphaFunction
  extends AttributeFormatter
  implements FunctionDescriptor {

  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | " + StringUtil.getFormatterName(this) + 
      "([ifalpha][, ifnotalpha])]' desc='Returns true (or ifalpha) if all characters in the " + 
      "attribute value are alphabetic and there is at least one character, false (or ifnotalpha) " + 
      "otherwise.'>" + 
      "<ns prefix=String         name=http://www.formatters.example/formatters/string />" +
      "<input name='ifalpha' desc='The optional value returned if the attribute value is alphabetic.' default= 'true' />" +
      "<input name='ifnotalpha' desc='The optional value returned if the attribute value is not alphabetic.' default= 'false' />" +
      "<output desc='The string true/false or ifalpha/ifnotalpha as described.'/>" +
      "</rsb:info>";
  }

  @Override
  public String format(String val, String[] args) throws FunctionException {
    // Missing or null args fall back to "true" and "false". With args ["Y"], "abc" gives "Y" and
    // "ab1" gives "false".
    String ifAlpha = args != null && args.length > 0 ? args[0] : "true";
    String ifNotAlpha = args != null && args.length > 1 ? args[1] : "false";
    
    if (StringUtil.isNullOrEmpty(val)) {
      return ifNotAlpha;
    }
    
    for (int i = 0; i < val.length(); i++) {
      // Characters are tested one char at a time, so a letter outside the Basic Multilingual
      // Plane, stored as two surrogates, counts as not alphabetic.
      if (!Character.isLetter(val.charAt(i))) {
        return ifNotAlpha;
      }
    }

    return ifAlpha;
  }

}
