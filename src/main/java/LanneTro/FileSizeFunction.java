package LanneTro;

import java.io.File;

/**
 * FileSize rss function to format the attribute value as a filesize
 */
public class FileSizeFunction extends AttributeFormatter implements FunctionDescriptor
{


	/**
	 * Gets the description of the function
	 * @return String: XML for function definition
	 */
  @Override
  public String describe()
  {
    StringBuilder b = new StringBuilder();
    b.append("<rsb:info title='[rss:attr | ");
    b.append(StringUtil.functionNameOf(this));
    b.append("()]' desc='Returns the file size from the path represented by the attribute value.'>");
    b.append("<ns prefix='Path'           name='http://www.vendor.example/formatters/path' />");
    b.append("<output desc='The size of the file.'/>");
    b.append("</rsb:info>");
    return b.toString();
  }
	
	
	/**
	 * Gets the size of the file referenced by value
	 * @param value String: Path of the file 
	 * @param params String[]: Transformers parameters
	 * @return String: The file size in bytes, or an empty string if the path is empty
	 * @throws FunctionException
	 */
  @Override
  public String format(String value, String[] params) throws FunctionException
  {
    // Empty input yields an empty string rather than "0".
    if (StringUtil.isEmpty(value)) return "";
    File f = new File(value);
    // File.length() returns 0 for a missing file or one whose size cannot be read, so "0" does not
    // prove the file exists.
    return f.length() + "";

  }

}
