package GardeZa;

import java.text.DecimalFormat;

/**
 * The FileSizeFunction formats a size in bytes as a readable string.
 */
public class FileSizeFunction extends BaseFormatter implements Formatter2 {
	
	/**
	 * Return the info for functions.
	 * @return the info
	 */
	@Override
	public String getInfo() {
	
		// create the buffer
		StringBuilder buffer = new StringBuilder();
		
		// get the simple name of this class
		String clazz = StringUtil.getClassName(this);
		
		// start with the info tag
		buffer.append("<rsb:info ")
			  .append("title='[rss:attr | ").append(clazz).append("([bytes])]' ")
			  .append("desc='Returns a readable, formatted size.'")
			  .append(">")
			  .append("  <input name='bytes' desc='The optional size in bytes.'/>")
			  .append("  <output desc='The formatted size.'/>")
			  .append("</rsb:info>");
		
		// return the info string
		return buffer.toString();
	}
	
	@Override
	public String format(String input, String[] args) throws ApiException2 {

		String retval = "";
		try{
			double size = Double.parseDouble(input);

			DecimalFormat df;
			// Thresholds use binary units, for example 1536 gives "1.5 KB" and 1048576 gives "1
			// MB".
			if(size>=(1024*1024*1024)){
				df = new DecimalFormat("##.##");
				retval = df.format(size/(1024*1024*1024))+" "+"GB";
			}else if(size>=(1024*1024)){
				df = new DecimalFormat("##.##");
				retval = df.format(size/(1024*1024))+" "+"MB";
			}else if(size>=1024){
				df = new DecimalFormat("##.##");
				retval = df.format(size/1024)+" "+"KB";
			}else{
				// Sizes under 1024 are rounded to a whole number, and negative sizes fall into
				// this branch.
				df = new DecimalFormat("##");
                retval = df.format(size)+" "+"Bytes";
			}

		}catch(Exception e){
			// Any parse failure, including empty or null input, is reported with the source name
			// GetFileSize.
			throw new ApiException2("GetFileSize", e.getMessage());
		}
		return retval;
	}
}
