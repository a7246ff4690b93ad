/*
 * Formatter function that returns its input URL-decoded by StringUtil.urlDecode, ignoring any
 * arguments; describe() supplies the help markup that names it urldecode.
 */
package LanneTro;

public class UrlDecodeFunction extends FormatterBase implements Function4
{
	@Override
	public String describe() 
	{
		return "<rsb:info title='[rss:attr | urldecode()]' desc='Converts the attribute value to a URL decoded string.'>" +
				"<ns prefix=HTML             name=http://www.formatters.example/formatters/html />" +
				"<output desc='The result of URL decoding.'/>" +
			    "</rsb:info>";
	}

	@Override
	public String format(String value, String[] args) throws FunctionException 
	{
		return StringUtil.urlDecode(value);
	}
}
