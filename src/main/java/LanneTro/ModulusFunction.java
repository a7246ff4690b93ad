/*
 * Formatter that returns the attribute value modulo its first parameter; describe supplies its
 * help markup.
 */
package LanneTro;

public class ModulusFunction extends AttributeFormatter implements FunctionDescriptor {
   @Override
   public String describe() {
      return "<rsb:info title='[rss:attr | " + StringUtil.getFormatterName(this) + "(value)]' desc='Returns the modulus of the numeric attribute value divided by the specified parameter value.'>" + "<ns prefix=Math             name=http://www.formatting.example/formatters/math />" + "<input name='value' desc='The number to divide the attribute value by.' required='true' />" + "<output desc='The modulus of the attribute value divided by the specified parameter.'/>" + "</rsb:info>";
   }

   @Override
   public String format(String value, String[] parameters) throws FunctionException {
      if (parameters.length < 1) {
         throw new FunctionException(StringUtil.getFormatterName(this), "You must set one parameter.");
      } else {
         // Unparsable text falls back to 0 for the value and 1 for the divisor, so a value of
         // "abc" with parameter "3" computes 0.
         double dividend = StringUtil.parseDouble(value, 0.0D);
         double divisor = StringUtil.parseDouble(parameters[0], 1.0D);
         // Java's double remainder keeps the dividend's sign and gives NaN for a zero divisor: -7
         // % 3 is -1 and 7.5 % 2 is 1.5.
         double result = dividend % divisor;
         return StringUtil.formatNumber(result);
      }
   }
}
