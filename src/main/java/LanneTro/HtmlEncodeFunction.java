/*
 * Formatter that HTML-encodes an attribute value through StringHelper.htmlEncode; describe returns
 * markup documenting its usage, input and output.
 */
package LanneTro;

public class HtmlEncodeFunction extends AttributeFormatter implements FunctionDescriptor {

	/**
	 * Constructor for the HtmlEncodeFunction object.
	 */
	public HtmlEncodeFunction() {
		super();
	}

	@Override
	public String describe() {
		return "<rsb:info title = '[rss:attr | htmlencode("
				+ "[escapespaces])]' desc='Converts the attribute value to an HTML-encoded string.'>"
				+ "<ns prefix=" + "HTML"
				+ "             name=http://www.vendor.example/formatters/html />"
				+ "<input name='escapespaces' desc='The optional boolean value specifying whether or not to encode spaces in the value. The default value is false.'/>"
				+ "<output desc='The result of HTML encoding.'/></rsb:info>";
	}

	@Override
	public String format(String param, String[] args) {
		// A null or empty value yields an empty string without any encoding.
		if(StringHelper.isNullOrEmpty(param))
			return "";
		// Only the first argument is read, and only the text "true", in any case, turns on
		// encoding of spaces; "yes" or "1" leave it off.
		if(args != null && args.length > 0)
			return StringHelper.htmlEncode(param, args[0].toLowerCase().equals("true"));
		else
			return StringHelper.htmlEncode(param, false);
	}
}
