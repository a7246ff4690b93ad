/*
 * Formatter that multiplies a numeric attribute value by an optional argument, 2 by default, and
 * describes itself through markup metadata.
 */
package GardeZa;

import java.math.BigDecimal;

public class MultiplyFunction extends BaseFormatter implements Function2
{
  @Override
  public String describe(){
    return "<rsb:info title='[rss:attr | " + StringUtil2.getFormatterName(this) + "([value])]' desc='Returns the result of multiplying the numeric attribute value with the specified value of the parameter.'>" +
    "<ns prefix=Math             name=http://www.vendor.example/formatters/math />" +
    "<input name='value' desc='The optional numeric value to multiply the numeric attribute value by. Default is 2.' default='2'/>" +
    "<output desc='The results of multiplying the numeric attribute value with the specified parameter value.'/>" +
    "</rsb:info>";
  }
  
  @Override
  public String format(String s, String[] args) throws ApiException2{
    // Zero and 2 are passed as the fallbacks for the value and the argument; value 1.5 with
    // argument 3 gives 4.5 before formatting.
    BigDecimal sNum = StringUtil2.toDecimal(s, BigDecimal.ZERO);
    BigDecimal mNum = BigDecimal.valueOf(2);
    if (args != null && args.length > 0)
    {
      mNum = StringUtil2.toDecimal(args[0], mNum);
    }
    BigDecimal result = sNum.multiply(mNum);
    return StringUtil2.formatDecimal(result);
  }
}
