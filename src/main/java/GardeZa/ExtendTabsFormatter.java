/*
 * Replaces every tab in a string with a fixed run of spaces, the width taken from the first
 * parameter and defaulting to 8; getInfo returns the describing markup.
 */
package GardeZa;

public class ExtendTabsFormatter
  extends BaseFormatter
  implements Formatter2 {

  public ExtendTabsFormatter() {
  }

  @Override
  public String getInfo() {
    return "<rsb:info title='[rss:attr | extendtabs([integer_width])]' desc='Replaces all tab characters found in the attribute value with spaces. If the tab size specified by the parameter is not given, a default tab size of 8 characters is used.'><ns prefix=" +
      "String" + "         name=" +
      "http://www.vendor.example/formatters/string" + " /><input name='width' desc='The optional tab width, defaults to 8 if not specified.' default='8' /><output desc='The original string value with tabs replaced by space characters.'/></rsb:info>";
  }

  @Override
  public String format(
    String arg,
    String[] parameters) throws ApiException2 {

    int num = 8;

    if (parameters != null && parameters.length > 0) {
      // toInt is passed 8 as its fallback for the first parameter.
      num = StringUtil.toInt(parameters[0], 8);
    }

    String space = "";

    // Each tab becomes exactly num spaces, with no padding to the next tab stop, so at width 4
    // "a\tb" becomes "a    b". A width of 0 or less deletes tabs.
    for (int i = 0; i < num; ++i) {
      space += " ";
    }

    return arg.replaceAll("\t", space);
  }
}
