package GardeZa;

/**
 * An implementation of the LEN scalar function: the number of characters, trailing blanks not
 * counted.
 */
public class LenFunction implements Formatter2 {
  @Override
  public String getInfo() {
    return "<rsb:info title='LEN ( string_expression )' desc='Returns the number of characters of the specified string expression, excluding trailing blanks.'><input name='string_expression' desc='The string expression to be evaluated.' req=true /><output desc='The number of characters.' xs:type='int'/></rsb:info>";
  }

  @Override
  public String evaluate(String[] args) throws ApiException2 {
    if (args.length != 1) {
      throw ErrorFactory.create("LEN", "You must set one parameter.");
    }

    // a null string has a null length
    if (args[0] == null) {
      return null;
    }

    int end = args[0].length();
    while (end > 0 && args[0].charAt(end - 1) == ' ') {
      end--;
    }
    return "" + end;
  }
}
