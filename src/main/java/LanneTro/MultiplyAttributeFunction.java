/*
 * Multiplies a numeric attribute by an optional factor, 2 by default, and returns a markup
 * description of that input and output.
 */
package LanneTro;

import java.math.BigDecimal;

public class MultiplyAttributeFunction extends AttributeFormatter  implements FunctionDescriptor {

  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | " + StringUtil.functionName(this) + "([value])]' desc='Returns the result of multiplying the numeric attribute value with the specified value of the parameter.'>" +
        "<ns prefix=Math             name=http://www.rssbus.com/formatters/math />" +
        "<input name='value' desc='The optional numeric value to multiply the numeric attribute value by. Default is 2.' default='2'/>" +
        "<output desc='The results of multiplying the numeric attribute value with the specified parameter value.'/>" +
        "</rsb:info>";
  }

  @Override
  public String format(String attrVal, String[] formatArgs) throws FunctionException {
    // Unparseable attribute text counts as zero, and an unparseable factor falls back to 2. Only
    // the first format argument is used. Example: "3.5" gives 7 with no arguments and 14 with
    // ["4"].
    BigDecimal attributeValue = StringUtil.toDecimal(attrVal, BigDecimal.ZERO);
    BigDecimal multiplyBy = BigDecimal.valueOf(2);

    if (formatArgs != null && formatArgs.length > 0) {
      multiplyBy = StringUtil.toDecimal(formatArgs[0], multiplyBy);
    }

    BigDecimal result = attributeValue.multiply(multiplyBy);
    return StringUtil.formatDecimal(result);
  }
}
