/*
 * Cotangent function named COT with exactly one argument: null passes through, and any other value
 * is converted to a double and returned as cos/sin in radians.
 */
package GardeZa;

public class CotFunction2 extends FunctionBase {
   public CotFunction2() {
      super("COT", 8, 1, 1);
   }

   @Override
   public Object evaluate(Object[] args) throws Exception {
      checkArguments(args);
      if (args[0] == null) {
         return null;
      } else {
         double angle = Convert.toDouble(args[0], 0.0D);
         double cosine = Math.cos(angle);
         double sine = Math.sin(angle);
         // A sine of zero gives an infinite or NaN double from the division rather than an
         // exception.
         return cosine / sine;
      }
   }
}
