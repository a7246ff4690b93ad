/*
 * Formats a value as an HTML named anchor. format wraps the input text in an a element whose name
 * attribute is the first parameter, escaped by encodeAttribute. getDescription returns the
 * rsb:info markup that describes the function and its single required url input.
 */
package GardeZa;

public class AnchorFunction extends BaseFormatter implements Formatter2{
	@Override
	public String getDescription()
	{
		return  new StringBuilder().append("<rsb:info title='[rss:attr | ").append(StringUtil2.functionName(this)).append("(url)]' desc='Creates a named anchor.'>")
		.append("<ns prefix=HTML             name=http://www.vendor.example/formatters/html />")
		.append("<input name='url' desc='The location of the resource.' required='true' /> ")
		.append("<output desc='The named anchor.' />").append("</rsb:info>").toString();
	}
	
	@Override
	public String format(String value, String[] parameters) throws ApiException2
    {
        // Only parameters[0] is used, and any further parameters are ignored.
        if(parameters.length < 1)
            throw new ApiException2(StringUtil2.functionName(this), "You must set one parameter.");
       
        return  new StringBuilder().append("<a name=\"").append(encodeAttribute(parameters[0])).append("\">")
		.append(value).append("</a>").toString();
    }

	/**
	 * Escapes the five characters that can end or break a quoted attribute value, so a"b becomes
	 * a&quot;b; all other characters are copied unchanged.
	 */
	private static String encodeAttribute(String s)
	{
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}

}
