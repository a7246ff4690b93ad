/*
 * Turns an attribute value into a file name string and describes itself with an XML info block.
 * format returns null for null input and underscores for a value made only of dots. Any other
 * value is cut to 255 characters, and each character is checked against invalidChars.
 */
package LanneTro;

public class FileNameFormatter extends AttributeFormatter implements FunctionDescriptor
{

	public FileNameFormatter()
	{
	}


	@Override
	public String describe()
	{
		// The descriptor is fixed text, appended in order.
		StringBuilder sb2 = new StringBuilder();
		sb2.append("<rsb:info title='[rss:attr | tofilename()]' ");
		sb2.append("desc='Converts the attribute value to a valid file name. Replaces invalid ");
		sb2.append("characters with an underscore (_).'>");
		sb2.append("<ns prefix='Path' ");
		sb2.append("          name='http://www.acme.example/formatters/path' />");
		sb2.append("<output desc='A valid file name.'/>");
		sb2.append("</rsb:info>");
		return sb2.toString();
	}

	@Override
	public String format(String value, String[] args) throws FunctionException
	{
		String resultTemp;
		String result;
		int i;
		String fileName = value;
		char invalidChars[] = {};
		if (fileName == null)
		{
			return null;
		}
		// Dots are removed only for this test. "..." gives "" here, so the result is "___", one
		// underscore per original character. An empty value also returns "" through this branch.
		resultTemp = fileName.replaceAll("\\.", "");
		if (resultTemp.equals(""))
		{
			result = "";
			for (i = 0; i < fileName.length(); ++i)
			{
				result += '_';
			}
			return result;
		}
		else
		{
			if (fileName.length() > 255)
			{
				fileName = fileName.substring(0, 255);
			}
			result = "";
			for (i = 0; i < fileName.length(); ++i)
			{
				int ij = 0;
				for (ij = 0; ij < invalidChars.length; ij++)
				{
					if (fileName.charAt(i) == invalidChars[ij])
					{
						break;
					}
				}
				// A character becomes "_" only when the inner loop stopped early on a match.
				// Otherwise ij equals the array length and the character is kept.
				if (ij != invalidChars.length)
				{
					result += "_";
				}
				else
				{
					result += fileName.charAt(i);
				}
			}
			return result;
		}
	}
}
