package GardeZa;

/**
 * An implementation of the SPACE scalar function.
 */
public class SpaceFunction2 implements Formatter2 {
  @Override
  public String getInfo() {
    return "<rsb:info title='SPACE ( integer_expression )' desc='Returns a string of repeated spaces.'><input name='integer_expression' desc='The number of spaces.' req=true /><output desc='The string of spaces; a negative count gives null.'/></rsb:info>";
  }

  @Override
  public String evaluate(String[] args) throws ApiException2 {
    if (args.length != 1) {
      throw ErrorFactory.create("SPACE", "You must set one parameter.");
    }

    int[] count = new int[1];
    if (!MathUtil.tryParseInt(args[0], count)) {
      MathUtil.throwIntegerCastError("SPACE", args[0]);
    }

    if (count[0] < 0) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < count[0]; i++) {
      sb.append(' ');
    }
    return sb.toString();
  }
}
