package LanneTro;

public class MonthFunction
    extends AbstractFunction {

  public MonthFunction() {

    super("MONTH", -5, 1, 1);
  }

  @Override
  public Object evaluate(Object[] args)
      throws
      Exception {

    checkArgCount(args);
    // A null or unconvertible argument falls back to a freshly created Context3.
    Context3 dateTime = sharedRegistry.asDateTime(args[0], new Context3());

    return dateTime.getMonth();
  }
}
