/*
 * Formatter that returns the given attribute passed through StringUtil.trim, and describes itself
 * with an info markup string built around its function name.
 */
package LanneTro;

/** Implements a formatter that trims leading white space from an attribute. */
public class TrimStringFunction extends AttributeFormatter implements FunctionDescriptor {

	@Override
	public String describe() {
		StringBuilder sb = new StringBuilder();
		sb.append("<rsb:info title='[rss:attr | ")
		.append(StringUtil.getFunctionName(this))
		.append("()]' desc='Trims leading white space from an attribute.'>")
		.append("<ns prefix=String         name=http://formatters.example/formatters/string />")
		.append("<output desc='The trimmed string.'/>").append("</rsb:info>");
		return sb.toString();
	}

	/**
	 * Alias that delegates straight to format with the same arguments.
	 */
	public String trim(String resultTitle, String[] params) throws FunctionException { return format(resultTitle, params); }

	@Override
	public String format(String resultTitle, String[] params)
			throws FunctionException {
		// Only resultTitle is used; params are ignored, so extra arguments have no effect on the
		// result.
		return StringUtil.trim(resultTitle);
	}
}
