/*
 * Implements QUOTENAME: wraps a string in delimiters and doubles each occurrence of the closing
 * delimiter inside it.
 */
package LanneTro;

public class QuoteNameFunction extends FunctionBase implements FunctionDescriptor {

  @Override
  public String describe() {
    return "<rsb:info title='QUOTENAME(character_string [, quote_character])' desc='Returns a valid SQL Server-delimited identifier by adding the necessary delimiters to the specified Unicode string.'><ns prefix=SqlString         name=http://www.rssbus.com/formatters/string /><input name='character_string' desc='The string of Unicode character data. The string is limited to 128 characters. Inputs greater than 128 characters return null.' req='true' /><input name='quote_character' desc='The optional single character to be used as the delimiter. Can be a single quotation mark, a left or right bracket, or a double quotation mark. If quote_character is not specified brackets are used.' /><output desc='The quoted string.'/></rsb:info>";
  }

  @Override
  public String evaluate(String[] args) throws FunctionException {
    // One or two arguments are accepted; any other count throws.
    if (args.length < 1) {
      throw ErrorFactory2.create(FunctionUtil.getFunctionName(this), "At least one parameter is required.", new Object[0]);
    }

    if (args.length > 2) {
      throw ErrorFactory2.create(FunctionUtil.getFunctionName(this), "You must set two parameters.", new Object[0]);
    }

    // Null, empty or over-128-character input returns null rather than an error.
    if (args[0] == null || args[0].length() <= 0 || args[0].length() > 128){
        return null;
    }

    String character_string = args[0];
    char quote_character = ']';

    // Any non-empty second argument is used by its first character only, and nothing limits it to
    // quotes or brackets.
    if (args.length > 1 && args[1] != null && args[1].length() > 0) quote_character = args[1].charAt(0);

    // Both [ and ] mean bracket quoting, which opens with [ and closes with ].
    if (quote_character == '[') quote_character = ']';

    // Only the closing delimiter is doubled: a]b gives [a]]b], and with quote character ' the
    // string it's gives 'it''s'.
    StringBuffer outstr = new StringBuffer();
    if (quote_character == ']') outstr.append('[');
    else outstr.append(quote_character);

    // Embedded delimiters are escaped by doubling them.
    for(int i = 0; i < character_string.length(); i++) {
      char c = character_string.charAt(i);
      if (c == quote_character) outstr.append(c).append(c);
      else outstr.append(c);
    }
    outstr.append(quote_character);

    
    return outstr.toString();
  }

}
