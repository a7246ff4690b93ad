/*
 * Turns a byte count given as text into a short readable size with a unit, using 1024-based steps.
 */
package LanneTro;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class FileSizeFunction2 extends FormatterBase implements Function4 {
	public FileSizeFunction2() {
	}

  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | " + FunctionUtil.nameOf(this) + "([bytes])]' desc='Returns a readable, formatted size.'>" +
      "  <input name='bytes' desc='The optional size in bytes.'/>" +
      "  <output desc='The formatted size.'/>" +
    "</rsb:info>";
  }

  @Override
  public String format(String s, String[] arg) throws FunctionException {
  	
  	String result = "";
  	
  	try
  		{
  		// Text that is not a number throws here and is reported below as a GetFileSize
  		// FunctionException.
  		double size = Double.parseDouble(s);
  		
  		// Thresholds are powers of 1024; for example 1536 becomes "1.5 KB", and exactly 2147483648
  		// becomes "2 GB" because the pattern drops trailing zeros.
  		if (size >= 1024D*1024D*1024D)
  			{
  				NumberFormat formatter = new DecimalFormat("##.##");
  				result = formatter.format(size / (1024d*1024d*1024d)) + " GB";
  			}
  		else if (size >= 1024d * 1024d) 
  			{
  				NumberFormat formatter = new DecimalFormat("##.##");
  				result = formatter.format(size / (1024d*1024d)) + " MB";
  				
  			} 
  			else if (size >= 1024d)
  				{
  					NumberFormat formatter = new DecimalFormat("##.##");
  					result = formatter.format(size / 1024d) + " KB";
  				} 
  				else 
  					{
  						// Values under 1024, including negatives, are shown with no decimals, e.g.
  						// 512 gives "512 Bytes".
  						NumberFormat formatter = new DecimalFormat("##");
  						result = formatter.format(size) + " Bytes";
  					}
  		}
  	catch (Exception ex)
  		{
  			throw new FunctionException("GetFileSize",ex.getMessage());
  		}
  			
		return result;
	}
}
