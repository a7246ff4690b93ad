package LanneTro;

/**
 * Attribute formatter function for comparing a date to a value.
 * <p>
 * This attribute formatter can compare the date represented by an attribute
 * value and another date represented by a parameter value and provide a system
 * comparison result as to the temporal ordering of the dates.
 *
 */
public class DateCompareFunction extends AttributeFormatter implements FunctionDescriptor {

	@Override
	public String describe()
	{
		StringBuilder xml = new StringBuilder();
		xml.append("<rsb:info title='[rss:attr | ")
		    .append(StringUtil.getFunctionName(this))
		    .append("([value][, inputformat])]' desc='Returns a signed number indicating the relative values of dates represented by the attribute value and parameter value.'>")
			.append("<ns prefix='Date'           name=http://www.vendor.example/formatters/date />")
			.append("<input name='value' desc='The optional string representation of the date that will be compared with the attribute value. Default is now.'/>")
			.append("<input name='inputformat' desc='The optional input format specifier. Default is autodetected.'/>")
			.append("<output desc='A signed number that will be less than 0 if date represented by attribute value is after the date represented by parameter value, 0 if they are they same, greater than 0 if  if date represented by attribute value is before the date represented by parameter value.'/>")
			.append("</rsb:info>");

        return xml.toString();
    }

	@Override
    public String format(String content, String[] parameters) throws FunctionException {
		try
		{
			Context3 value = Context3.now();
			String inputFormat = null;
			
			if (parameters != null)
			{
				if (parameters.length > 1)
					inputFormat = parameters[1];
				
				if ((parameters.length > 0) && (!StringUtil.isBlank(parameters[0])))	
					value = Context3.parse(parameters[0], inputFormat);
			}
			
			// When content cannot be parsed, the current time passed here is given to the parser
			// as a fallback.
			Context3 contentDate = StringUtil.parseDate(content, Context3.now(), inputFormat);
			
			// Returns the compareTo result as a string. For example, content later than the
			// parameter gives a negative number.
			int compareResult = value.compareTo(contentDate);
			return StringUtil.intToString(compareResult);
		}
        catch (Exception ex)
        {
        	// Any failure, including a parse error, is rethrown as FunctionException tagged with
        	// this function's name.
        	throw new FunctionException(StringUtil.getFunctionName(this), StringUtil.describeError(ex));
        }
    }
}
