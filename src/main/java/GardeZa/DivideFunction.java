/*
 * Formatter that divides a numeric attribute value by an optional parameter, which defaults to 2,
 * and returns the quotient as text. describe supplies the help markup for it.
 */
package GardeZa;

import java.math.BigDecimal;
import java.math.MathContext;

public class DivideFunction extends BaseFormatter
  implements Formatter2
{
  @Override
  public String describe()
  {
    return "<rsb:info title='[rss:attr | " + StringUtil.getFunctionName(this) + "([value])]' " + 
      "desc='Returns the result of dividing the " + 
      "numeric attribute value by the specified value of the parameter.'>" + 
      "<ns prefix=Math             name=http://www.acme.example/formatters/math />" + 
      "<input name='value' desc='The optional numeric value to divide the numeric " + 
      "attribute value by." + 
      " Default is 2.' default='2'/>" + 
      "<output desc='The results of dividing the numeric attribute value with " + 
      "the specified parameter value.'/>" + 
      "</rsb:info>";
  }
  
  @Override
  public String format(String value, String[] parameters)
    throws ApiException2
  {
    // The value is parsed with zero as the fallback.
    BigDecimal num = StringUtil.parseDecimal(value, BigDecimal.ZERO);
    BigDecimal denom = BigDecimal.valueOf(2L);
    // Only the first parameter is used. For example, the value "7" with no parameters gives 7 / 2
    // = 3.5, and with "4" it gives 1.75.
    if ((parameters != null) && (parameters.length > 0)) 
      denom = StringUtil.parseDecimal(parameters[0], denom);
    // DECIMAL128 rounds to 34 significant digits, so 1 / 3 returns a rounded quotient instead of
    // throwing. A zero divisor throws ArithmeticException.
    return StringUtil.formatDecimal(num.divide(denom, MathContext.DECIMAL128));
  }
}
