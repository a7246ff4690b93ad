/*
 * Formatter that keeps only the ASCII letters and digits of its input; describe returns an
 * rsb:info block documenting it, and format does the filtering.
 */
package LanneTro;

public class AlphanumericFormatter extends AttributeFormatter implements FunctionDescriptor {



	@Override
	public String describe() {
		  
		StringBuilder sb = new StringBuilder();
		sb.append("<rsb:info title='[rss:attr | "+StringUtil.getName(this)+"()]' desc='Returns only the alphanumeric characters in a string.'>");
		sb.append("<ns prefix=String         name=http://www.formatters.example/formatters/string />");
		sb.append("<output desc='An alphanumeric string.'/>");
		sb.append("</rsb:info>");
		return sb.toString();
	
	}
	
	@Override
	public String format(String val, String[] params) throws FunctionException 
	{
		String result = "";
		
		// params is not read, and a null val throws NullPointerException here.
		char[] chars = val.toCharArray();
		for (int i =0; i<chars.length; i++)
		{
			char c = chars[i];
			// Only ASCII ranges pass, so accented letters, spaces and punctuation are dropped,
			// e.g. "a-b 9é" becomes "ab9".
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c>='0' && c<='9')) 
			{
				result += c;
			}
		}
		
		return result;
	  
	
	}
	
	
	
	
}
