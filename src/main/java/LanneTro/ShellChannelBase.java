package LanneTro;

import java.math.BigDecimal;

public class ShellChannelBase extends AttributeFormatter implements
		FunctionDescriptor {

	@Override
	public String describe() {
		return "<rsb:info title='[rss:attr | " + StringUtil.getFormatterName(this) + "([value])]' " +
 			   "desc='Returns the result of dividing the numeric attribute value by the specified value of the parameter.'>" +
			   "<ns prefix=Math             name=http://www.vendor.example/formatters/math />" +
		       "<input name='value' desc='The optional numeric value to divide the numeric attribute value by. Default is 2.' default='2'/>" +
			   "<output desc='The results of dividing the numeric attribute value with the specified parameter value.'/>" +
			   "</rsb:info>";
	}

	@Override
	public String format(String value, String[] params) 
		throws FunctionException{
		BigDecimal original = StringUtil.toDecimal(value,BigDecimal.ZERO);
		BigDecimal divisor = BigDecimal.valueOf (2L);
		// Divisor stays 2 without a parameter; 2 is also toDecimal's fallback.
		if (params != null && params.length > 0) {
			divisor = StringUtil.toDecimal(params[0],divisor);
		}
		// BigDecimal.divide without a MathContext throws ArithmeticException on a zero divisor or
		// a non-terminating quotient such as 1/3; 7/2 gives 3.5.
		return StringUtil.formatDecimal(original.divide(divisor));
	}

}
