package LanneTro;

/**
 *	Trims leading and trailing white space from an attribute.
 */
public class TrimFunction2 extends AttributeFormatter implements FunctionDescriptor
{
	@Override
	public String describe()
	{
		return "<rsb:info title='[rss:attr | " + 
				StringUtil.nameOf(this) +
				"()]' desc='Trims leading and trailing white space from an attribute.'>" + 
					"<ns prefix=String         name=http://www.markup.example/formatters/string />" +					
					"<output desc='The trimmed string.'/>" + 
				"</rsb:info>";
	}

	@Override
	public String format(String attr, String[] params) throws FunctionException
	{
		return attr.trim();		
	}
}
