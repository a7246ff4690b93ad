/*
 * Formatter that wraps a string in delimiters and doubles any delimiter found inside it; getInfo
 * describes the arguments and format does the quoting.
 */
package GardeZa;

public class QuoteNameFunction implements Formatter2 {
  @Override
  public String getInfo() {
    return "<rsb:info title='QUOTENAME(character_string [, quote_character])' desc='Returns a valid SQL Server-delimited identifier by adding the necessary delimiters to the specified Unicode string.'>" +
      "<ns prefix=SqlString         name=http://www.vendor.example/formatters/string />" +
      "<input name='character_string' desc='The string of Unicode character data. The string is limited to 128 characters. Inputs greater than 128 characters return null.' req='true' />" +
      "<input name='quote_character' desc='The optional single character to be used as the delimiter. Can be a single quotation mark, a left or right bracket, or a double quotation mark. If quote_character is not specified brackets are used.' />" +
      "<output desc='The quoted string.'/>" +
      "</rsb:info>";
  }

  @Override
  public String format(String[] args) throws ApiException2 {

    // validate the parameters
    if (args.length < 1) {
      throw ErrorFactory.create(StringUtil.getName(this),
          "At least one parameter is required.", new Object[0]);
    }

    // More than two arguments is also refused, with an exception rather than a null result.
    if (args.length > 2) {
      throw ErrorFactory.create(StringUtil.getName(this),
          "You must set two parameters.", new Object[0]);
    }

    // Input that is null, empty or longer than 128 characters yields null rather than an error.
    if (args[0] == null || args[0].length() <= 0 || args[0].length() > 128) {
      return null;
    }

    String input = args[0];
    char quoteChar = ']';

    // quote_character is optional. Defaults to ']' if null or missing
    if (args.length > 1 && args[1] != null && args[1].length() > 0) {
      // Only the first character of quote_character is used, so "'x" selects a single quote.
      quoteChar = args[1].charAt(0);
    }

    // convert '[' to ']' always
    if (quoteChar == '[') {
      quoteChar = ']';
    }

    // Bracket quoting opens with '[' and closes with ']', and only ']' is doubled inside, so a]b
    // becomes [a]]b].
    StringBuffer result = new StringBuffer();

    // 1st quote char, '[' is the same as ']'
    if (quoteChar == ']') {
      result.append('[');
    }
    else {
      result.append(quoteChar);
    }

    // iterate over characters in input
    for (int i = 0; i < input.length(); i++) {
      char c = input.charAt(i);
      // Any other delimiter is used on both sides and doubled inside, so with '"' the input a"b
      // becomes "a""b".
      if (c == quoteChar) { // double up
        result.append(c).append(c);
      }
      else {
        result.append(c);
      }
    }

    // 2nd quote char
    result.append(quoteChar);

    return result.toString();
  }

}
