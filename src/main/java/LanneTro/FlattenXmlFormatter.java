package LanneTro;

import java.io.StringReader;
import javax.xml.parsers.DocumentBuilderFactory;
import org.xml.sax.InputSource;

/**
 * The flattenxml formatter: returns the text of the XML in the attribute value without its markup,
 * runs of white space joined into one space.
 */
public class FlattenXmlFormatter extends AttributeFormatter implements FunctionDescriptor {
  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | flattenxml()]' desc='Returns the text of the XML in the attribute value without its markup.'>" +
      "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
      "<output desc='The text of the XML.'/>" +
      "</rsb:info>";
  }

  @Override
  public String format(String value, String[] params) throws FunctionException {
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      String text = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(value))).getDocumentElement().getTextContent();
      return text.replaceAll("\\s+", " ").trim();
    } catch (Exception e) {
      throw new FunctionException(StringUtil.functionName(this), StringUtil.getMessage(e));
    }
  }
}
