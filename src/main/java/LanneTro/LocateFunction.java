/*
 * Evaluates LOCATE with two or three arguments. The search is delegated to
 * SubstringIndexFormatter, and the index it returns is turned into a position by adding one.
 */
package LanneTro;

/**
 *
 * Defines the LOCATE function.
 *
 */
public class LocateFunction extends AbstractFunction {

  private final static SubstringIndexFormatter SPLITTER = new SubstringIndexFormatter();

  public LocateFunction() {
    super("LOCATE", 4, 2, 3);
  }

  @Override
  public Object evaluate(Object[] args) throws Exception {
    checkArgCount(args);

    // Null arguments raise an error, but if text conversion of an argument yields null, the
    // function returns null instead.
    if (args[0] == null || args[1] == null) {
      throw ErrorMessages.createError("Function", ErrorMessages.text("The parameter is not a valid value."), new Object[0]);
    }

    String str = sharedRegistry.toText(args[0], (String)null);
    String subStr = sharedRegistry.toText(args[1], (String)null);

    if (str == null || subStr == null) {
      return null;
    }
    String tmp;

    if (args.length == 2) {
      // The substring is passed as the value to format, and the searched string as the first
      // parameter.
      tmp = SPLITTER.format(subStr, new String[]{str});
    }
    else {
      String offset = sharedRegistry.toText(args[2], (String)null);
      tmp = SPLITTER.format(subStr, new String[]{str, offset});
    }

    // A result that cannot be read as a number becomes -1, so the function returns 0. A result of
    // 2 returns 3.
    return sharedRegistry.toInt(tmp, -1)+1;
  }
}
