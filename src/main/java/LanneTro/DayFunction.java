/*
 * Implements DAY: checks the argument count, converts the one argument to a date-time through
 * sharedRegistry and returns its day.
 */
package LanneTro;

public class DayFunction extends AbstractFunction {
   public DayFunction() {
      super("DAY", -5, 1, 1);
   }

   @Override
   public Object evaluate(Object[] args) throws Exception {
      this.checkArgCount(args);
      return sharedRegistry.toDateTime(args[0], new Context3()).getDay();
   }
}
