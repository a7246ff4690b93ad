/*
 * SQL function XML_EXTRACT: parses the first argument as XML, evaluates the XPath in the second
 * and joins the text of each matched node with the third argument, or with a comma. Null XML gives
 * null, and parse or XPath errors become a Function error that names the xpath.
 */
package GardeZa;

import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlExtractFunction extends FunctionBase {
    public XmlExtractFunction() {
        super("XML_EXTRACT", 12, 2, 3);
    }

    @Override
    public Object evaluate(Object[] args) throws Exception {
        this.validateArgs(args);
        if(args[0] == null) {
            return null;
        } else {
            String xml = Convert.asString(args[0], (String)null);
            String path = Convert.asString(args[1], (String)null);
            String separatorArg = "";
            // The separator argument is read only when the call has at least getMaxArgs()
            // arguments; a null or empty separator keeps the comma.
            if(args.length >= this.getMaxArgs()) {
                separatorArg = Convert.asString(args[2], (String)null);
            }

            Vector values = new Vector();
            String separator = ",";
            // With a null or empty path no parsing happens, and the empty value list is joined.
            if(!StringUtil.isNullOrEmpty(path)) {
                if(!StringUtil.isNullOrEmpty(separatorArg)) {
                    separator = separatorArg;
                }

                try {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    // external entities and DTDs are not loaded
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    InputSource source = new InputSource(new StringReader(xml));
                    Document document = builder.parse(source);
                    XPath xpath = XPathFactory.newInstance().newXPath();
                    xpath.compile(path).evaluate(document);
                    // Each matched node contributes its first child's node value, or an empty
                    // string when it has no children: //b over <a><b>1</b><b/></a> gives 1 and an
                    // empty value.
                    NodeList nodes = (NodeList)xpath.compile(path).evaluate(document, XPathConstants.NODESET);

                    for(int i = 0; i < nodes.getLength(); ++i) {
                        values.add(nodes.item(i).getFirstChild() == null ? "" : nodes.item(i).getFirstChild().getNodeValue());
                    }
                } catch (Exception ex) {
                    // Any parse, compile or evaluation exception is rewrapped with its message and
                    // the failing xpath.
                    throw ErrorMessages.create("Function", ErrorMessages.format("{0}  For xpath = {1}.", new Object[]{StringUtil.getErrorMessage(ex), path}), new Object[0]);
                }
            }

            // The values are wrapped as a single row before StringUtil.join applies the separator.
            Vector rows = new Vector();
            rows.add(values);
            String joined = StringUtil.join(rows, separator, false);
            return joined;
        }
    }
}
