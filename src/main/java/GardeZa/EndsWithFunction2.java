/*
 * Exposes ENDSWITH as a two-argument formatter by handing all matching to one shared
 * EndsWithFunction instance.
 */
package GardeZa;

public class EndsWithFunction2
  implements Formatter2
{
  private static final EndsWithFunction matcher = new EndsWithFunction();

  @Override
  public String getInfo() {
    return "<rsb:info title='ENDSWITH(character_expression, character_suffix)' desc='Returns 1 if character_expression ends with character_suffix; otherwise, 0.'><ns prefix=SqlString         name=http://www.formatters.example/formatters/string /><input name='character_expression' desc='The character expression.' req='true'/><input name='character_suffix' desc='The character suffix to search for.' req='true'/><output desc='Returns 1 if character_expression ends with character_suffix; otherwise, 0.' xs:type='int'/></rsb:info>";
  }

  @Override
  public String evaluate(String[] args) throws ApiException2
  {
    // Any argument count other than two raises an error naming this formatter before the matcher
    // is used.
    if (args.length != 2) {
      throw ErrorFactory.create(StringUtil.nameOf(this), "Two parameters are required.", new Object[0]);
    }
    // The suffix goes with "1" and "0", the results the descriptor gives for a match and a miss.
    return matcher.format(args[0], new String[] { args[1], "1", "0" });
  }
}
