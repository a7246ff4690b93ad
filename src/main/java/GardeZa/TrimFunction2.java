package GardeZa;

/**
 * An implementation of the TRIM scalar function: removes leading and trailing blanks.
 */
public class TrimFunction2 implements Formatter2 {
  @Override
  public String getInfo() {
    return "<rsb:info title='TRIM ( string_expression )' desc='Removes the space characters from the start and end of a string.'><input name='string_expression' desc='The string expression to trim.' req=true /><output desc='The trimmed string.'/></rsb:info>";
  }

  @Override
  public String evaluate(String[] args) throws ApiException2 {
    if (args.length != 1) {
      throw ErrorFactory.create("TRIM", "You must set one parameter.");
    }

    if (args[0] == null) {
      return null;
    }
    String s = args[0];
    int start = 0;
    int end = s.length();
    while (start < end && s.charAt(start) == ' ') {
      start++;
    }
    while (end > start && s.charAt(end - 1) == ' ') {
      end--;
    }
    return s.substring(start, end);
  }
}
