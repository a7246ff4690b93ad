/*
 * Builds an operation description from an rsb:info element. The constructor reads the element's
 * attributes into fixed fields and rejects unknown ones unless they carry the "other" prefix. It
 * then rebuilds the tag as escaped text, adds the text of its print children, and parses the
 * result into an OperationInfo. When run, the tag only begins the request context and sets it to
 * its line. When generating code, a CodeWriter gets the element and a fixed note, and any other
 * visitor is told of an rsb:info tag.
 */
package GardeZa;

import java.util.Enumeration;
import java.util.Hashtable;

// ****************************************************************
//InfoTag
//The XML rsb:info tag. A wrapper for OperationInfo
// ****************************************************************

public class InfoTag implements CipherCallback {
    /**
     * Holds the parsed description. The constructor either fills it or throws, so it is null only
     * if setContent is given null.
     */
    private OperationInfo content = null;

    /**
     * The element this tag was built from, kept for its line number and for echoing it into
     * generated code.
     */
    private Element source;

    public InfoTag(Element tag) throws LocatedException {
        source = tag;

        String sDescr = "";
        String sKeywords = "";
        String sTitle = "";
        // Treatas defaults to "list" when absent. An iSearchable of -1 means validate was not
        // given, so no validate attribute is written.
        String sTreatAs = "list";
        String sSearchUrl = "";
        String sContainerProperties = "";
        int iSearchable = -1;
        String sCompileOptions = "";
        String sConnection = "";
        String sRestrictRoles = "";
        String sRestrictUsers = "";

        Hashtable<String, String> otherAtts = new Hashtable<String, String>();

        KeywordActionFactory.create(source.getParent());
        for (Enumeration<XmlAttribute> e = source.attributes.elements(); e
                .hasMoreElements();) {
            XmlAttribute xatt = e.nextElement();
            String attName = xatt.getLocalName();
            String attVal = xatt.getValue();
            // The first three names match by case-sensitive prefix, so "description" and "descr"
            // both set the description. The rest are compared in lower case, so "TreatAs" also
            // matches. The first test that matches wins, so the order of these tests matters.
            if (attName.startsWith("desc")) {
                sDescr = attVal;
            } else if (attName.startsWith("title")) {
                sTitle = attVal;
            } else if (attName.startsWith("url")) {
                sSearchUrl = attVal;
            } else if (attName.toLowerCase().equals("treatas")) {
                sTreatAs = attVal;
            } else if (attName.toLowerCase().equals("keywords")) {
                sKeywords = attVal;
            } else if (attName.toLowerCase().startsWith("prop")) {
                sContainerProperties = attVal;
            } else if (attName.toLowerCase().equals("validate")) {
                // Any value other than "true", in any case, turns validation off (0). For example,
                // "yes" gives 0.
                iSearchable = attVal.toLowerCase().equals("true") ? 1 : 0;
            } else if (attName.toLowerCase().equals("compileoptions")) {
                sCompileOptions = attVal;
            } else if (attName.toLowerCase().equals("connection")) {
                sConnection = attVal;
            } else if (attName.toLowerCase().equals("restrictuser")) {
                sRestrictUsers = attVal;
            } else if (attName.toLowerCase().equals("restrictrole")) {
                sRestrictRoles = attVal;
            } else {
                // An unmatched name survives only with the "other" prefix and is written back as
                // "other:name". Any other name stops the parse with an error located at this
                // element.
                if (xatt.getPrefix().equals("other"))
                    otherAtts.put("other:" + attName, attVal);
                else
                    throw new LocatedException("rsb:info", "Attribute "
                            + attName + " is not recognized by Info keyword.",
                            source);
            }
        }

        // Values are escaped so that quotes, ampersands and angle brackets stay inside their
        // attribute in the rebuilt text.
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("<rsb:info description=\"").append(escapeAttr(sDescr));
            sb.append("\" keywords=\"").append(escapeAttr(sKeywords));
            sb.append("\" title=\"").append(escapeAttr(sTitle));
            sb.append("\" treatas=\"").append(escapeAttr(sTreatAs));
            sb.append("\" url=\"").append(escapeAttr(sSearchUrl));
            sb.append("\" properties=\"").append(escapeAttr(sContainerProperties));
            sb.append("\" compileoptions=\"").append(escapeAttr(sCompileOptions));
            sb.append("\" connection=\"").append(escapeAttr(sConnection));
            sb.append("\" restrictuser=\"").append(escapeAttr(sRestrictUsers));
            sb.append("\" restrictrole=\"").append(escapeAttr(sRestrictRoles));

            // Hashtable enumeration order is unspecified, so the extra attributes may appear in
            // any order in the rebuilt text.
            for (Enumeration<String> en = otherAtts.keys(); en
                    .hasMoreElements();) {
                String name = en.nextElement();
                sb.append("\" ").append(name).append("=\"").append(
                        escapeAttr(otherAtts.get(name)));
            }
            sb.append("\" ");

            if (iSearchable != -1) {
                sb.append("validate=\"").append(
                        iSearchable == 1 ? "true" : "false").append("\" ");
            }

            sb.append(">");

            // Only children whose handler is a PrintStatement add text, and each has its literal
            // flag set before rendering. Other children are left out of the rebuilt text.
            for (Enumeration<Element> e2 = source.getChildren().elements(); e2
                    .hasMoreElements();) {
                Element el = e2.nextElement();
                if (el.handler instanceof PrintStatement) {
                    PrintStatement ps = (PrintStatement) el.handler;
                    ps.literal = true;
                    sb.append(PrintStatement.renderText(ps, null));
                }
            }
            sb.append("</rsb:info>");
            // The OperationInfo is keyed to the normalized path of the source file and then filled
            // from the rebuilt markup. Parse errors arrive as ApiException2 and are rethrown
            // located at this element.
            content = new OperationInfo(StringUtil3.normalize(source.source.file));
            content.loadFromText(sb.toString());

        } catch (ApiException2 ex) {
            throw new LocatedException("rsb:info", ex.getMessage(), source);
        }
    }

    //CipherCallback Methods

    @Override
    public void execute(RequestContext rc) throws ApiException2 {
        // Execution does nothing more than begin the context and set it to the tag's line.
        rc.begin();
        rc.setLocation(source.lineNumber);
    }

    public OperationInfo getContent() {
        return content;
    }

    public void setContent(OperationInfo content) {
        this.content = content;
    }

    @Override
    public void generate(Visitor2 cdv) throws ApiException2 {
        // For a CodeWriter, the output is the element itself followed by a fixed line saying
        // execution does nothing.
        if (cdv instanceof CodeWriter) {
            writeInfo((CodeWriter) cdv);
        } else {
            cdv.visitTag("rsb:info");
        }
    }

    private void writeInfo(CodeWriter writer) throws ApiException2 {
        if (source != null) {
            writer.appendElement(source).endLine();
        }
        writer.appendText("There is nothing to be done when Info Executes").endLine();
    }

    /**
     * The ampersand is replaced first, because replacing it later would turn the new entities into
     * "&amp;amp;". Example: a"b&c becomes a&quot;b&amp;c.
     */
    private static String escapeAttr(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
                .replace(">", "&gt;");
    }


}
