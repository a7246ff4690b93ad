package GardeZa;

/**
 * An implementation of the STUFF scalar function, as StuffFunction2 does it for the SQL engine.
 */
public class StuffFunction implements Formatter2 {
  @Override
  public String getInfo() {
    return "<rsb:info title='STUFF ( character_expression , start , length , replaceWith_expression )' desc='Deletes length characters from the first string at start and inserts the second string there.'><input name='character_expression' req=true /><input name='start' desc='The 1-based position.' req=true /><input name='length' desc='The number of characters to delete.' req=true /><input name='replaceWith_expression' req=true /><output desc='The resulting string; a start outside the string or a negative length gives null.'/></rsb:info>";
  }

  @Override
  public String evaluate(String[] args) throws ApiException2 {
    if (args.length != 4) {
      throw ErrorFactory.create("STUFF", "You must set four parameters.");
    }

    if (args[0] == null) {
      return null;
    }
    int[] start = new int[1];
    if (!MathUtil.tryParseInt(args[1], start)) {
      MathUtil.throwIntegerCastError("STUFF", args[1]);
    }
    int[] count = new int[1];
    if (!MathUtil.tryParseInt(args[2], count)) {
      MathUtil.throwIntegerCastError("STUFF", args[2]);
    }

    String s = args[0];
    int where = start[0] - 1;
    if (where < 0 || where >= s.length() || count[0] < 0) {
      return null;
    }
    String what = args[3] == null ? "" : args[3];
    return s.substring(0, where) + what + s.substring(Math.min(s.length(), where + count[0]));
  }
}
