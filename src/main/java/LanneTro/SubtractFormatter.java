package LanneTro;

import java.math.BigDecimal;

/**
 * The subtract formatter: the numeric attribute value less the value given as parameter.
 */
public class SubtractFormatter extends AttributeFormatter implements FunctionDescriptor
{
    @Override
    public String describe()
    {
        return "<rsb:info title='[rss:attr | " + StringUtil.getFunctionName(this) + "([value])]' " +
                "desc='Returns the difference between the numeric attribute value and the value specified by the parameter.'>" +
                "<ns prefix=Math             name=http://www.vendor.example/formatters/math />" +
                "<input name='value' desc='The optional numeric value to subtract the attribute value by.' default='1' />" +
                "<output desc='Result of subtracting the specified parameter value from the attribute value .'/>" +
                "</rsb:info>";
    }

    @Override
    public String format(String value, String[] params) throws FunctionException
    {
        // The subtrahend defaults to 1 and is also used when the parameter is unparsable.
        BigDecimal subtrahend = BigDecimal.valueOf(1);
        if (params != null && params.length > 0)
            subtrahend = StringUtil.toDecimal(params[0], subtrahend);
        // An unparsable attribute counts as 0.
        BigDecimal orig = StringUtil.toDecimal(value, BigDecimal.ZERO);
        return StringUtil.formatDecimal(orig.subtract(subtrahend));
    }
}
