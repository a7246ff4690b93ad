/*
 * Returns the quarter of the month taken from the single argument, so months 1–3 give 1 and month
 * 8 gives 3. Any month outside 1 to 12 throws.
 */
package GardeZa;

public class QuarterFunction extends FunctionBase {
   public QuarterFunction() {
      super("QUARTER", -5, 1, 1);
   }

   @Override
   public Object evaluate(Object[] args) throws Exception {
      this.validateArgs(args);
      // The argument is converted to a CalendarDate before its month is read.
      int month = ValueConverter.convert(args[0], new CalendarDate()).getMonth();
      if (month > 0) {
         if (month <= 3) {
            return 1;
         } else if (month <= 6) {
            return 2;
         } else if (month <= 9) {
            return 3;
         } else if (month <= 12) {
            return 4;
         } else {
            throw ErrorMessages.create("Function", ErrorMessages.localize("Month is not a valid value."), new Object[0]);
         }
      } else {
         throw ErrorMessages.create("Function", ErrorMessages.localize("Month is not a valid value."), new Object[0]);
      }
   }
}
