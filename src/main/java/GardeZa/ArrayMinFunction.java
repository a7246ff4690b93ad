/*
 * Formats the smallest of its parameters as a double. Each parameter is parsed with 0.0 as the
 * fallback, so text that can't be parsed counts as zero.
 */
package GardeZa;

public class ArrayMinFunction implements Formatter2 {
   @Override
   public String getInfo() {
      return "<rsb:info title='[rss:attr | arraysum]' desc='Returns the minimum value of the attribute array elements.'><ns prefix=String         name=http://www.vendor.example/formatters/string /><output desc='A double value.'/></rsb:info>";
   }

   @Override
   public String format(String[] parameters, String[] outputs) throws ApiException2 {
      double min = (double)0.0F;

      for(int i = 0; i < parameters.length; ++i) {
         double curValue = StringUtil2.parseDouble(parameters[i], (double)0.0F);
         // The first value seeds the minimum. For example, ["5","x","3"] gives 5, 0 and 3, so the
         // result is 0. With no parameters the result is the formatted 0.0.
         if (i == 0) {
            min = curValue;
         } else {
            min = Math.min(min, curValue);
         }
      }

      return StringUtil2.formatDouble(min);
   }
}
