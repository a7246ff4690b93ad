/*
 * Returns the URL-decoded form of the input value and ignores any parameters. It describes itself
 * through a fixed metadata string that gives its usage and output.
 */
package GardeZa;

public class UrlDecodeFormatter extends BaseFormatter implements Formatter2 {
   public UrlDecodeFormatter() {
   }

   @Override
   public String describe() {
      return "<rsb:info title='[rss:attr | urldecode()]' desc='Converts the attribute value to a URL decoded string.'><ns prefix=HTML             name=http://www.vendor.example/formatters/html /><output desc='The result of URL decoding.'/></rsb:info>";
   }

   @Override
   public String format(String value, String[] parameters) throws ApiException2 {
      return StringUtil.urlDecode(value);
   }
}
