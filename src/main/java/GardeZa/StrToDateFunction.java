/*
 * Implements the STRTODATE function with a TIMESTAMP result: it converts its first argument to a
 * date using the second as the format, through DateValue2.parse.
 */
package GardeZa;

import java.sql.Types;

public class StrToDateFunction extends FunctionBase {

  public StrToDateFunction() {
    super("STRTODATE", Types.TIMESTAMP, 2, 2);
  }

  @Override
  public Object evaluate(Object[] args) throws Exception {
    checkArgs(args);

    // Only the first argument is checked for null, and it fails with the same message as a failed
    // parse.
    if (args[0] == null)
      throw ErrorMessages.newException("Function",
                            ErrorMessages.lookup("Convert String to Date fail."), new Object[0]);

    String s = Convert.asString(args[0], "");
    String format = Convert.asString(args[1], "");

    try {
      return DateValue2.parse(s, format);
    } catch (Exception ex) {
      // Any parse failure is replaced by the generic conversion error; the original exception is
      // not attached.
      throw ErrorMessages.newException("Function",
                            ErrorMessages.lookup("Convert String to Date fail."), new Object[0]);
    }
  }
}
