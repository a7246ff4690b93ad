/*
 * Attribute formatter that returns the attribute value in lowercase; describe supplies the XML
 * metadata for tolower().
 */
package LanneTro;

public class LowerCaseFunction2 extends AttributeFormatter implements FunctionDescriptor {
  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | tolower()]' desc='Returns the string represented by the attribute value with all characters converted to lowercase.'>" +
                    "<ns prefix=String         name=http://www.vendor.example/formatters/string " + "/>" +
                    "<output desc='A lowercase version of the attribute value.'/>" +
                    "</rsb:info>";
  }
  @Override
  public String format(String value, String[] def) throws FunctionException {
    // Uses the default locale; def is ignored, and a null value throws NullPointerException.
    return value.toLowerCase();
  }
}
