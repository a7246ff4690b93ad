/*
 * Formatter that XML-encodes an attribute value through StringUtil.xmlEncode and returns an empty
 * string for null or empty input; describe returns its help metadata as markup.
 */
package LanneTro;

public class XmlEncodeFormatter extends AttributeFormatter implements FunctionDescriptor {
   @Override
   public String describe() {
      return "<rsb:info title='[rss:attr | xmlencode()]' desc='Converts the attribute value to a XML encoded string.'><ns prefix=String         name=http://www.formatters.example/formatters/string /><output desc='The result of XML encoding.'/></rsb:info>";
   }

   @Override
   public String format(String value, String[] args) throws FunctionException {
      // The args array is not used.
      return StringUtil.isNullOrEmpty(value) ? "" : StringUtil.xmlEncode(value, true);
   }
}
