package GardeZa;

/**
 * An implementation of the REPLACE scalar function.
 */
public class ReplaceFunction2 implements Formatter2 {
  @Override
  public String getInfo() {
    return "<rsb:info title='REPLACE ( string_expression , string_pattern , string_replacement )' desc='Replaces all occurrences of a specified string value with another string value.'><input name='string_expression' req=true /><input name='string_pattern' req=true /><input name='string_replacement' req=true /><output desc='The string with every occurrence of the pattern replaced.'/></rsb:info>";
  }

  @Override
  public String evaluate(String[] args) throws ApiException2 {
    if (args.length != 3) {
      throw ErrorFactory.create("REPLACE", "You must set three parameters.");
    }

    if (args[0] == null || args[1] == null || args[2] == null) {
      return null;
    }
    if (args[1].length() == 0) {
      return args[0];
    }
    return args[0].replace(args[1], args[2]);
  }
}
