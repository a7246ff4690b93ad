/*
 * Function named CURRENT_DATE that takes no arguments and returns the current moment rebuilt from
 * only its year, month and day.
 */
package LanneTro;

public class CurrentDateFunction2
extends AbstractFunction
{
  public CurrentDateFunction2()
  {
    super("CURRENT_DATE", 91, 0, 0);
  }

  public Object evaluate(Object[] args) throws Exception
  {
    checkArgCount(args);

    Context3 dt = Context3.now();

    dt = new Context3(dt.getYear(), dt.getMonth(), dt.getDay());

    return dt;
  }
}
