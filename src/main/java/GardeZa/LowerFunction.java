package GardeZa;

/**
 * Returns a string in all lowercase text
 *
 */
public class LowerFunction implements Formatter2  {
  

  @Override
  public String getInfo() {
    return "<rsb:info title='LOWER ( character_expression )' desc='Returns the character expression with the uppercase character data converted to lowercase.'>"
        + "<ns prefix=SqlString         name=http://www.provider.example/formatters/string />"

        + "<input name='character_expression' desc='The character expression.' required='true' />"

        + "<output desc='The string in lowercase.'/>"

        + "</rsb:info>";
  }

  @Override
  public String format(String[] params) throws ApiException2 {
    // Any argument count other than one is an error, raised before the null check.
    if (params.length != 1) {
      throw ErrorFactory.create("lower", "You must set one parameter.", new Object[0]);
    }

    if (params[0] == null) {
      return null;
    }

    // String.toLowerCase() with no argument maps case using the JVM default locale.
    return params[0].toLowerCase();
  }
}
