/*
 * Implements STUFF, which replaces length characters of the text, starting at a 1-based position,
 * with the replacement text; a null first argument returns null.
 */
package LanneTro;

public class StuffFunction extends AbstractFunction {
   public StuffFunction() {
      super("STUFF", 12, 4, 4);
   }

   @Override
   public Object evaluate(Object[] args) throws Exception {
      this.checkArgCount(args);
      if (args[0] == null) {
         return null;
      } else {
         String text = sharedRegistry.toText(args[0], (String)null);
         String replacement = sharedRegistry.toText(args[3], (String)null);

         int start;
         try {
            start = sharedRegistry.toInt(args[1], 0) - 1;
         } catch (Exception e) {
            throw ErrorFactory3.createError("Function", ErrorFactory3.format("You must specify an integer for the start position."), new Object[0]);
         }

         int length;
         try {
            length = sharedRegistry.toInt(args[2], 0);
         } catch (Exception e) {
            throw ErrorFactory3.createError("Function", ErrorFactory3.format("You must specify an integer for the length."), new Object[0]);
         }

         // Example: "abcdef", 2, 3, "XY" gives start 1 and "a" + "XY" + "ef" = "aXYef". A start
         // outside the text or a negative length returns null, and a length past the end cuts to
         // the end.
         return start >= 0 && start < text.length() && length >= 0 ? text.substring(0, start) + replacement + text.substring(Math.min(text.length(), start + length)) : null;
      }
   }
}
