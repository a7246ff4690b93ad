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
    // A null or unconvertible argument falls back to a freshly created DateTime2.
    DateTime2 dateTime = sharedRegistry.asDateTime(args[0], new DateTime2());

    return dateTime.getMonth();
  }
}
