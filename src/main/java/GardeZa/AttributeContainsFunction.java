/*
 * Tests whether an attribute value contains a search string and returns one of two strings. By
 * default these are "true" and "false", and the caller can replace them through the optional
 * second and third arguments. getInfo describes this contract, and format carries it out.
 */
package GardeZa;

public class AttributeContainsFunction extends BaseFormatter implements Formatter2 {
  @Override
  public String getInfo() {
    return "<rsb:info title='[rss:attr | " + StringUtil.nameOf(this) + "(value[, ifcontains][, ifnotcontains])]' desc='Returns true (or ifcontains) if the attribute value contains the parameter value, false (or ifnotcontains) otherwise.'><ns prefix=String         name=http://www.vendor.example/formatters/string /><input name='value' desc='The string to find from the attribute value.' required='true' /><input name='ifcontains'    desc='The optional value returned if the attribute value contains the parameter value.' default='true'  /><input name='ifnotcontains' desc='The optional value returned if the attribute value does not contain the parameter value.' default='false' /><output desc='The string true/false or ifcontains/ifnotcontains as described.'/></rsb:info>";
  }

  @Override
  public String format(String value, String[] args) throws ApiException2 {
    // These defaults apply when the caller leaves out the optional arguments; only the ones
    // supplied are overridden.
    String ifContains = "true";
    String ifNotContains = "false";
    // Only the search string is required, and any arguments past the third are ignored.
    if (args.length < 1) {
      throw new ApiException2(StringUtil.nameOf(this), "You must set at least one parameter.");
    } else {
      if (args.length > 1) {
        ifContains = args[1];
      }

      if (args.length > 2) {
        ifNotContains = args[2];
      }

      // The match is a plain case-sensitive substring test. For value "abcdef" with args ["cd",
      // "yes"] the result is "yes". An empty search string always matches, because indexOf("")
      // returns 0.
      return value.indexOf(args[0]) >= 0 ? ifContains : ifNotContains;
    }
  }
}
