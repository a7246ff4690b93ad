/*
 * Implements LOCATE on top of IndexOfFunction, converting positions between 1-based and 0-based.
 */
package GardeZa;

public class LocateFunction
  extends FunctionBase {

  private static final IndexOfFunction indexOf = new IndexOfFunction();

  /**
   * Standard constructor.
   */
  public LocateFunction() {
    super("LOCATE", 4, 2, 3);
  }

  @Override
  public Object evaluate(
    Object[] args) throws Exception {
    checkArguments(args);
    if (args[0] == null
      || args[1] == null) {
      return null;
    }

    String inputData = Convert.asString(args[0], (String) null);
    String location = Convert.asString(args[1], (String) null);

    String result = null;
    if (args.length == 2) {
      // The second argument is passed as the value and the first as the indexOf parameter.
      result = indexOf.evaluate(location, new String[] {inputData});
    } else {
      // The optional start position is 1-based, so 1 becomes 0 before it is passed on.
      int startIndex = Convert.asInt(args[2], 0) - 1;
      result = indexOf.evaluate(
        location,
        new String[] {inputData, startIndex + ""});

    }

    // The result is read as an int with -1 as fallback and shifted to 1-based, so 0 becomes 1 and
    // -1 becomes 0.
    return Convert.asInt(result, -1) + 1;
  }

}
