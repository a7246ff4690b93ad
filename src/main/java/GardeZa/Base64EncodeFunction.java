/*
 * Formatter that returns the attribute value base64-encoded through StringUtil and ignores any
 * arguments.
 */
package GardeZa;

public class Base64EncodeFunction extends BaseFormatter implements Function2 {
  @Override
  public String getInfo() {
    return "<rsb:info title = '[rss:attr | base64encode()]' desc='Converts the attribute value to a base 64 encoded string.'>"+
			   "<ns prefix=String         name=http://www.formatters.example/formatters/string />"+
                               "<output desc='The result of base 64 encoding.'/>"+
                               "</rsb:info>";
  }
  
  
  @Override
  public String format(String c, String[] args) throws ApiException2 {
		// Null or empty input returns an empty string instead of an encoding.
		if(StringUtil.isNullOrEmpty(c)) {
			return "";
    }
    
		return StringUtil.base64Encode(c);
  }
}
