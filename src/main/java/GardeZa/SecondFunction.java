/*
 * Implements SECOND: after the base class checks the arguments, the first argument is converted to
 * a date and its seconds field is returned.
 */
package GardeZa;

public class SecondFunction extends FunctionBase {
  //~ Constructors -----------------------------------------------------------------------------------------------------

  public SecondFunction() {
    super("SECOND", -5, 1, 1);
  }

  //~ Methods ----------------------------------------------------------------------------------------------------------

  @Override
  public Object evaluate(Object[] args)
      throws Exception {
    super.checkArguments(args);

    return Convert.toDate(args[0], new CalendarDate()).getSecond();
  }

} // end class SecondFunction
