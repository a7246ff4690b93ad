package GardeZa;

/**
 * Wraps a string of 1 to 128 characters in quote characters and doubles every occurrence of the
 * closing character inside it, as QUOTENAME does.
 */
public class QuoteNameFunction2 extends FunctionBase {
   public QuoteNameFunction2() {
      super("QUOTENAME", 12, 1, 2);
   }

   @Override
   public Object evaluate(Object[] args) throws Exception {
      this.validateArgs(args);
      // A null or empty first argument, or one longer than 128 characters, yields null instead of
      // an error.
      if (args[0] != null && Convert.asString(args[0], (String)null).length() > 0 && Convert.asString(args[0], (String)null).length() <= 128) {
         String s = Convert.asString(args[0], (String)null);
         char q = '[';
         // The first character of a non-empty second argument picks the quote; otherwise '[' is
         // used.
         if (args.length > 1 && args[1] != null && Convert.asString(args[1], (String)null).length() > 0) {
            q = Convert.asString(args[1], (String)null).charAt(0);
         }

         // '[' opens and ']' closes; any other character, such as '"', both opens and closes.
         if (q == '[') {
            q = ']';
         }

         StringBuffer results = new StringBuffer();
         if (q == ']') {
            results.append('[');
         } else {
            results.append(q);
         }

         for(int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            // Example: "a]b" with the default quote becomes "[a]]b]".
            if (c == q) {
               results.append(c).append(c);
            } else {
               results.append(c);
            }
         }

         results.append(q);
         return results.toString();
      } else {
         return null;
      }
   }
}
