package LanneTro;

public class RegexReplaceFunction extends FormatterBase implements FunctionDescriptor {

  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | regexreplace(search, replacewith[, integer_startat])]' desc='Replaces all occurrences of the regular expression pattern found in the attribute value with replacewith.'><ns prefix=String         name=http://www.rssbus.com/formatters/string /><input name='search'        desc='The regular expression to search with.'   required=true /><input name='replacewith'   desc='The text to replace the match with.'      required=true /><input name='startat'       desc='The optional character index at which to start replacement. Default is 0.' default='0' /><output                     desc='The regex replaced string.'/></rsb:info>";
  }

  @Override
  public String format(String attributeValue, String[] args) throws FunctionException {

    String str = attributeValue;

    if (args.length < 2) throw new FunctionException(FunctionUtil.getFunctionName(this), "You must provide both the search string and the replacement text to regexreplace.");
    if (FunctionUtil.isNullOrEmpty(str)) return str;

    int startat = 0;
    // startat is clamped to the range 0 to length. For value aaa, search a, replacewith b and
    // startat 1, the kept prefix is a and the rest becomes bb, giving abb.
    if (args.length > 2) startat = Math.max(0, Math.min(FunctionUtil.toInt(args[2], startat), str.length()));

    // An empty pattern returns the replacement alone instead of the value.
    if ("".equals(args[0])) {
      return args[1];
    } else {
      // The text before startat is kept unchanged.
      String s1 = str.substring(0, startat);
      String s2 = str.substring(startat);
      // String.replaceAll treats dollar signs and backslashes in the replacement as group
      // references and escapes.
      s2 = s2.replaceAll(args[0], args[1]);
      return s1 + s2;
    }
  }

}
