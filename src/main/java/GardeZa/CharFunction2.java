package GardeZa;

/**
 * An implementation of the CHAR scalar function.
 */
public class CharFunction2 implements Formatter2 {
  @Override
  public String getInfo() {
    return "<rsb:info title='CHAR ( integer_expression )' desc='Returns the single-byte character with the specified integer code.'><input name='integer_expression' desc='The integer from 0 through 255.' req=true /><output desc='The character; codes outside 0 through 255 give null.'/></rsb:info>";
  }

  @Override
  public String evaluate(String[] args) throws ApiException2 {
    if (args.length != 1) {
      throw ErrorFactory.create("CHAR", "You must set one parameter.");
    }

    int[] code = new int[1];
    if (!MathUtil.tryParseInt(args[0], code)) {
      MathUtil.throwIntegerCastError("CHAR", args[0]);
    }

    if (code[0] < 0 || code[0] > 255) {
      return null;
    }
    return String.valueOf((char) code[0]);
  }
}
