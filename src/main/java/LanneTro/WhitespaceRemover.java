package LanneTro;

public class WhitespaceRemover extends AttributeFormatter implements FunctionDescriptor {
  /**
   * Matches runs of whitespace, so "a  b\tc" becomes "abc".
   */
  final static String whitespacePattern = "\\s+";

  /*---- Public Functions ----*/
  @Override
  public String describe() {
    return ("<rsb:info title='[rss:attr | nowhitespace() ]' "
        + "desc='Removes the white space from the string represented by the atttribute value.'>"
        + "<ns prefix=String         name=http://www.formatlib.example/formatters/string />"
        + "<output desc='The string without the space.'/>" + "</rsb:info>");
  }

  @Override
  public String format(String value, String[] args) throws FunctionException {
    // A null value throws here; there is no null guard.
    return value.replaceAll(whitespacePattern, "");
  }
}
