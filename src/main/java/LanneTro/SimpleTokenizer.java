package LanneTro;

/**
 * Walks the fields of a line split on a delimiter, as the NNTP replies and overview lines give
 * them. Empty fields between two delimiters are returned as empty strings; past the last field
 * next returns "". rest gives the text after the fields read so far.
 */
class SimpleTokenizer
{
  private final String text;
  private final String delimiter;
  private int position = 0;

  public SimpleTokenizer(String text, String delimiter)
  {
    this.text = (text == null) ? "" : text;
    this.delimiter = delimiter;
  }

  public String next()
  {
    if (position > text.length())
      return "";
    int end = text.indexOf(delimiter, position);
    if (end < 0)
      end = text.length();
    String field = text.substring(position, end);
    position = end + delimiter.length();
    return field;
  }

  public String rest()
  {
    if (position > text.length())
      return "";
    String rest = text.substring(position);
    position = text.length() + 1;
    return rest;
  }
}
