/*
 * Parses and builds an XML signature element held as text in xmlBuffer. verify parses that text
 * into a DOM, reads the id, the method URIs, the signature value and each SignedInfo reference
 * into fields, maps the URIs to short names, then hands the DOM to keyInfoBuilder. init works the
 * other way: it maps the names back to URIs and writes a full ds:Signature element from the same
 * fields into xmlBuffer. startElement restores the defaults between uses.
 */
package LanneTro;

import java.util.Vector;

/**
 * 
 * Defines the main Signature element in the XML document.
 * 
 */
class XmlSignature extends XmlAlgorithmMapper {
    /**
     * Scratch buffer shared by getChildLocalName and indexedPath; each call replaces its text
     * before returning the result.
     */
    private TextBuffer3 buffer9 = new TextBuffer3();

    public TextBuffer3 signatureId;
    public TextBuffer3 canonicalizationMethod;
    public TextBuffer3 signatureMethod;
    public TextBuffer3 signatureValue;
    public TextBuffer3 xmlBuffer;
    public TextBuffer3 inclusiveNamespaces;
    /**
     * Holds XmlSignatureBuilder entries, one per reference; init and reset cast each element to
     * that type.
     */
    public Vector references;
    public XmlKeyInfo keyInfoBuilder;

    public XmlSignature() {
        signatureId = new TextBuffer3();
        canonicalizationMethod = new TextBuffer3();
        signatureMethod = new TextBuffer3();
        signatureValue = new TextBuffer3();
        xmlBuffer = new TextBuffer3();
        inclusiveNamespaces = new TextBuffer3();
        references = new Vector();
        keyInfoBuilder = new XmlKeyInfo();
        clearInput();
    }

    @Override
    public void clearInput() {
        startElement(false);
    }

    /**
     * Restores the defaults: empty id, value, XML and namespace text, C14N and RSA-SHA1 as method
     * names, and no references. Key info is cleared only when keepX509 is false.
     */
    public void startElement(boolean keepX509) {
        signatureId.clear();
        canonicalizationMethod.setText("C14N");
        signatureMethod.setText("RSA-SHA1");
        signatureValue.clear();
        xmlBuffer.clear();
        references.clear();
        inclusiveNamespaces.clear();

        if (!keepX509)
            keyInfoBuilder.clearInput();
    }

    public void verify(XmlTransformer transformer, CertificateRecord cert) {
        XmlNode3 xmlparser = new XmlNode3(null, new Object());

        notifyWarning("Parsing signature element:");
        notifyWarning(xmlBuffer.getText());

        // build a DOM from the signature xml
        xmlparser.setBuildDom(true);
        // xmlBuffer must already hold the signature text, and the XPath reads below need this DOM.
        xmlparser.parse(xmlBuffer.getText());

        // extract main data
        readAttribute(xmlparser, "/Signature", "id", signatureId);
        readAttribute(xmlparser, "/Signature/SignedInfo/CanonicalizationMethod", "Algorithm", canonicalizationMethod);
        readAttribute(xmlparser, "/Signature/SignedInfo/CanonicalizationMethod/InclusiveNamespaces", "PrefixList",
                inclusiveNamespaces);
        readAttribute(xmlparser, "/Signature/SignedInfo/SignatureMethod", "Algorithm", signatureMethod);
        readNodePath(xmlparser, "/Signature/SignatureValue", signatureValue);

        // extract the references being signed
        parseReferences(xmlparser);

        // After the reads, the method fields hold algorithm URIs; these calls turn them into the
        // short names that init maps back to URIs.
        canonicalizationUriToName(canonicalizationMethod.getText(), canonicalizationMethod);
        signatureUriToName(signatureMethod.getText(), signatureMethod);

        // log the parsed values
        notifyWarning("Finished parsing signature element:");
        notifyWarning(concat("SignatureId            =", signatureId.getText()));
        notifyWarning(concat("CanonicalizationMethod =", canonicalizationMethod.getText()));
        notifyWarning(concat("SignatureMethod        =", signatureMethod.getText()));
        notifyWarning(concat("SignatureValue         =", signatureValue.getText()));

        // Here reset only reports each parsed reference and clears nothing. Key info is then
        // parsed from the same DOM, and the last flag is false only when the signature method name
        // is HMAC-SHA1.
        reset();

        // check the x509 object
        keyInfoBuilder.parseKeyInfo(transformer, xmlparser, xmlBuffer.getText(), "/Signature", cert,
                !sameText(signatureMethod.getText(), "HMAC-SHA1"));
    }

    /**
     * Builds the element in a fixed order: SignedInfo with its methods and references, then
     * SignatureValue, then the key info markup. The result replaces the text in xmlBuffer.
     */
    public void init() {
        TextBuffer3 buf = new TextBuffer3();
        TextBuffer3 sigId = new TextBuffer3();
        TextBuffer3 cm = new TextBuffer3();
        TextBuffer3 sm = new TextBuffer3();
        TextBuffer3 x509 = new TextBuffer3();

        // With an empty id no Id attribute is written, and the tag opens straight with the xmlns
        // declaration.
        if (signatureId.length() > 0)
            sigId.setText(formatOne("Id=\"{0}\"", signatureId.getText()));

        canonicalizationNameToUri(canonicalizationMethod.getText(), cm);
        signatureNameToUri(signatureMethod.getText(), sm);

        // Key info markup is rendered into x509 first but appended only after SignatureValue; the
        // flag is true when a signature value is present.
        keyInfoBuilder.writeKeyInfo(x509, signatureValue.length() > 0);
        buf.append(formatTwo("<ds:Signature {0}xmlns:ds=\"{1}\">", sigId.getText(), "http://www.w3.org/2000/09/xmldsig#"));
        buf.append("<ds:SignedInfo>");
        buf.append(formatOne("<ds:CanonicalizationMethod Algorithm=\"{0}\"></ds:CanonicalizationMethod>", cm.getText()));
        buf.append(formatOne("<ds:SignatureMethod Algorithm=\"{0}\"></ds:SignatureMethod>", sm.getText()));

        for (int r = 0; r < references.size(); r++) {
            XmlSignatureBuilder ref = (XmlSignatureBuilder) references.get(r);
            StringList2 transforms = new StringList2();
            StringList2 prefixes = new StringList2();
            TextBuffer3 digest = new TextBuffer3();

            // The reference's signature-method slot carries a comma-separated list of transform
            // names and its key-info slot the matching prefix lists, as parseReferences stores
            // them.
            splitTokens(ref.getSignatureMethod(), ",", transforms);
            splitAllTokens(ref.getKeyInfo(), ",", prefixes);

            for (int t = 0; t < transforms.size(); t++) {
                TextBuffer3 tb = new TextBuffer3();
                transformNameToUri(transforms.get(t), tb);

                transforms.set(t, tb.getText());
            }

            digestNameToUri(ref.getCanonicalizationMethod(), digest);

            // An empty URI is written as URI="", an absolute one as it is, and any other gets a
            // fragment mark, so body becomes URI="#body".
            if (measureLength(ref.getReferenceUri()) > 0) {
                if (ref.isAbsoluteUri())
                    buf.append(formatOne("<ds:Reference URI=\"{0}\">", ref.getReferenceUri()));
                else
                    buf.append(formatOne("<ds:Reference URI=\"#{0}\">", ref.getReferenceUri()));
            } else
                buf.append("<ds:Reference URI=\"\">");

            buf.append("<ds:Transforms>");
            // The enveloped-signature transform is always written first; the loop below skips it
            // in the list, so it never appears twice.
            buf.append(formatOne("<ds:Transform Algorithm=\"{0}\"></ds:Transform>",
                    "http://www.w3.org/2000/09/xmldsig#enveloped-signature"));

            for (int t = 0; t < transforms.size(); t++) {
                if (sameText(transforms.get(t),
                        "http://www.w3.org/2000/09/xmldsig#enveloped-signature"))
                    continue;

                buf.append(formatOne("<ds:Transform Algorithm=\"{0}\">", transforms.get(t)));

                // Prefix lists pair with transforms by position, so they are used only when both
                // lists have the same count. A blank entry after trimming writes no
                // InclusiveNamespaces child.
                if (transforms.size() == prefixes.size()) {
                    TextBuffer3 tmp = new TextBuffer3();

                    tmp.setText(prefixes.get(t));
                    tmp.trim();

                    if (tmp.length() > 0) {
                        buf.append(formatOne(
                                "<ec:InclusiveNamespaces xmlns:ec=\"http://www.w3.org/2001/10/xml-exc-c14n#\" PrefixList=\"{0}\"/>",
                                prefixes.get(t)));
                    }
                }

                buf.append("</ds:Transform>");
            }

            buf.append("</ds:Transforms>");
            // The canonicalization-method slot carries the digest algorithm name and the
            // digest-method slot the digest value, as parseReferences stores them.
            buf.append(formatOne("<ds:DigestMethod Algorithm=\"{0}\"></ds:DigestMethod>", digest.getText()));
            buf.append(formatOne("<ds:DigestValue>{0}</ds:DigestValue>", ref.getDigestMethod()));
            buf.append("</ds:Reference>");
        }

        buf.append("</ds:SignedInfo>");
        buf.append(formatOne("<ds:SignatureValue>{0}</ds:SignatureValue>", signatureValue.getText()));
        buf.append(x509.getText());
        buf.append("</ds:Signature>");

        xmlBuffer.setText(buf.getText());
    }

    /**
     * Reports the reference count and each reference's fields through notifyWarning and changes no
     * state.
     */
    public void reset() {
        notifyWarning(formatInt("{0} references in the signature:", references.size()));

        for (int r = 0; r < references.size(); r++) {
            XmlSignatureBuilder ref = (XmlSignatureBuilder) references.get(r);

            notifyWarning(formatInt("Reference {0}:", r));
            notifyWarning(concat("XMLElement      =", ref.getBaseUri()));
            notifyWarning(concat("URI             =", ref.getReferenceUri()));
            notifyWarning(concat("DigestAlgorithm =", ref.getCanonicalizationMethod()));
            notifyWarning(concat("DigestValue     =", ref.getDigestMethod()));
            notifyWarning(concat("Transforms      =", ref.getSignatureMethod()));
        }
    }

    /**
     * Adds one XmlSignatureBuilder per Reference child of SignedInfo; nothing happens when SignedInfo
     * is missing.
     */
    private void parseReferences(XmlNode3 xmlparser) {
        String info = "/Signature/SignedInfo";

        if (!xmlparser.hasXPath(info))
            return;

        xmlparser.checkXPath(info);

        int count = xmlparser.getChildCount();

        for (int i = 0; i < count; i++) {
            // SignedInfo is selected again on each pass so that child i is read against it,
            // whatever path the reads below left selected. i counts all children, not only
            // Reference ones.
            xmlparser.checkXPath(info);
            if (!sameText(getChildLocalName(xmlparser, i), "Reference"))
                continue;

            XmlSignatureBuilder ref = new XmlSignatureBuilder();

            TextBuffer3 xpath = new TextBuffer3();
            TextBuffer3 uri = new TextBuffer3();
            TextBuffer3 digestMethod = new TextBuffer3();
            TextBuffer3 digestValue = new TextBuffer3();
            TextBuffer3 transformList = new TextBuffer3();
            TextBuffer3 prefixList = new TextBuffer3();
            TextBuffer3 transformName = new TextBuffer3();
            TextBuffer3 tmp = new TextBuffer3();

            // first get the URI and the digest algorithm
            xpath.setText(indexedPath(info, "/", i));

            // xpath is the positional child path, so i = 0 gives /Signature/SignedInfo/[1]; it is
            // the base for every read of this reference.
            readAttribute(xmlparser, xpath.getText(), "URI", uri);
            readAttribute(xmlparser, concat(xpath.getText(), "/DigestMethod"), "Algorithm", digestMethod);
            readNodePath(xmlparser, concat(xpath.getText(), "/DigestValue"), digestValue);

            digestUriToName(digestMethod.getText(), digestMethod);

            String transforms = concat(xpath.getText(), "/Transforms");

            if (xmlparser.hasXPath(transforms)) {
                xmlparser.checkXPath(transforms);

                // iterate through the transforms
                int t = xmlparser.getChildCount();

                for (int a = 0; a < t; a++) {
                    xmlparser.checkXPath(concat(xpath.getText(), "/Transforms"));

                    if (!sameText(getChildLocalName(xmlparser, a), "Transform"))
                        continue;

                    TextBuffer3 attPath = new TextBuffer3();

                    attPath.setText(indexedPath(xpath.getText(), "/Transforms/", a));

                    xmlparser.checkXPath(attPath.getText());

                    readAttribute(xmlparser, attPath.getText(), "Algorithm", transformName);
                    transformUriToName(transformName.getText(), transformName);

                    // A comma goes before each entry after child 0 in both lists, which keeps
                    // transform names and prefix lists aligned by position. A transform with no
                    // PrefixList adds an empty entry.
                    if (a > 0) {
                        transformList.append(",");
                        prefixList.append(",");
                    }

                    transformList.append(transformName.getText());

                    // append the prefix list
                    attPath.append("/InclusiveNamespaces");
                    tmp.clear();
                    readAttribute(xmlparser, attPath.getText(), "PrefixList", tmp);
                    prefixList.append(tmp.getText());
                }
            }

            // These are stored in the slots that init reads back: the digest name under
            // canonicalization method, the digest value under digest method, the transforms under
            // signature method and the prefix lists under key info.
            ref.setReferenceUri(uri.getText());
            ref.setCanonicalizationMethod(digestMethod.getText());
            ref.setDigestMethod(digestValue.getText());
            ref.setSignatureMethod(transformList.getText());
            ref.setKeyInfo(prefixList.getText());

            references.add(ref);
        }
    }

    /**
     * Returns the child's name without its namespace prefix, so ds:Reference becomes Reference; a
     * name with no colon comes back unchanged.
     */
    private String getChildLocalName(XmlNode3 xmlParser, int xindex) {
        XPathNode node;

        node = (XPathNode) xmlParser.getChildren().get(xindex);

        // strip the namespace prefix
        buffer9.setText(node.getName());

        int index = buffer9.indexOf(":");

        if (index >= 0)
            buffer9.dropPrefix(index + 1);

        return buffer9.getText();
    }

    /**
     * Appends a one-based position to a path, so /Signature/SignedInfo with type / and index 2
     * gives /Signature/SignedInfo/[3].
     */
    private String indexedPath(String xpath, String type, int index) {
        buffer9.setText(xpath);
        buffer9.append(type);
        buffer9.append("[");
        buffer9.appendInt(index + 1);
        buffer9.append("]");

        return buffer9.getText();
    }
}
