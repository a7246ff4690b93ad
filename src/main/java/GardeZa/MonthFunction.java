package GardeZa;

/**
 * Returns the month part of the argument as an integer.
 */
public class MonthFunction extends FunctionBase {
  public MonthFunction() {
    // Registers MONTH; checkArguments enforces exactly one argument.
    super("MONTH", -5, 1, 1);
  }

  @Override
  public Object evaluate(Object[] args) throws Exception {

    checkArguments(args);

    // The argument is converted to a date first, so non-date inputs depend on the converter.
    return converter.convert(args[0], new DateValue2()).getMonth();
  }
}
