/*
 * STARTSWITH adapter that requires exactly two arguments, then delegates to one shared
 * StartsWithFunction. The first argument is passed as the string, and the prefix followed by "1"
 * and "0" as its arguments.
 */
package GardeZa;

public class StartsWithFunction2
    implements Formatter2 {

  /**
   * One instance serves every call instead of being created per invocation.
   */
  private final static StartsWithFunction instance = new StartsWithFunction();

  @Override
  public String getInfo() {
    return "<rsb:info title='STARTSWITH(character_expression, character_prefix)' desc='Returns 1 if character_expression starts with character_prefix; otherwise, 0.'>" +
        "<ns prefix=SqlString         " +
               "name=http://www.vendor.example/formatters/string />" +
      "<input name='character_expression' desc='The character expression.' req='true'/>" +
      "<input name='character_prefix' desc='The character prefix to search for.' req='true'/>" +
      "<output desc='Returns 1 if character_expression starts with character_prefix; otherwise, 0.' xs:type='int'/>" +
    "</rsb:info>";
  }

  @Override
  public String invoke(String[] args) throws ApiException2 {
    if (args.length != 2) {
      throw ErrorFactory.create(StringUtil.nameOf(this),
                                       "Two parameters are required.", new Object[0]);
    }

    return instance.format(args[0], new String[] {args[1], "1", "0"});
  }
}
