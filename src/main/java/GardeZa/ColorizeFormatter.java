/*
 * Supplies a formatter description through describe. format rejects every call with ApiException2,
 * so this formatter never produces output.
 */
package GardeZa;

/**
 * Formatter that is not supported; formatting always throws.
 */
public class ColorizeFormatter extends BaseFormatter implements Formatter2 {
  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | " + StringUtil.nameOf(this) + "()]' desc='Colorizes RSBScript for easier viewing.'>" +
           "<ns prefix=HTML             name=http://www.vendor.example/formatters/html />" +
           "<output desc='The colorized HTML string.' />" +
           "</rsb:info>";
  }

  @Override
  public String format(String value, String[] parameters) throws ApiException2 {
    throw new ApiException2(StringUtil.nameOf(this), "This formatter is not supported.");
  }
}
