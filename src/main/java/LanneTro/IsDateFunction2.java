/*
 * Returns 1 when the first argument's text parses as a date, using the second argument as the
 * format when it is given and non-empty, and 0 otherwise.
 */
package LanneTro;

public class IsDateFunction2 extends AbstractFunction  {

public IsDateFunction2() {
  super("ISDATE", 4, 1, 2);
}

@Override
public Object evaluate(Object[] arg) throws Exception {

  super.checkArgCount(arg);

  // A null first argument is an error, while empty text returns 0.
  if (arg[0] == null) {
    throw ErrorFactory3.createError("Function",ErrorFactory3.formatMessage("The parameter is not a valid value."), new Object[0]);
  }

  String value = sharedRegistry.toText(arg[0], (String) null);
  String format = "";
  if (arg.length > 1) {
    format = sharedRegistry.toText(arg[1], (String) null);
  }

  int result = 0;

  if (value != null && value.length() > 0) {
    try {
      if (format != null && format.length() > 0)
        Context3.parse(value,format);
      else
        Context3.parse(value);
      result = 1;
    } catch (Exception ex) {
      result = 0;
    }
  } else {
    // This path returns the string "0", not the integer the other paths return.
    return "0";
  }

  return result;
}

}
