package GardeZa;

/**
 * An implementation of the CONCAT scalar function: null arguments count as empty strings.
 */
public class ConcatFunction implements Formatter2 {
  @Override
  public String getInfo() {
    return "<rsb:info title='CONCAT ( string_value1, string_value2 [, string_valueN ] )' desc='Returns the string that results from concatenating two or more string values.'><input name='string_value' desc='The string values to concatenate.' req=true /><output desc='The concatenated string.'/></rsb:info>";
  }

  @Override
  public String evaluate(String[] args) throws ApiException2 {
    if (args.length < 2) {
      throw ErrorFactory.create("CONCAT", "You must set at least two parameters.");
    }

    StringBuilder sb = new StringBuilder();
    for (String arg : args) {
      if (arg != null) {
        sb.append(arg);
      }
    }
    return sb.toString();
  }
}
