/*
 * Holds the fields of an XML-DSig Signature element and converts between them and the XML text
 * kept in signatureDocument. parseSignature reads that text into a DOM, fills the id, the
 * algorithm names, the signature value and the reference list, normalizes the algorithm names, and
 * then hands the DOM to validationContext for the key information. serialize goes the other way,
 * rebuilding a ds:Signature element from the fields and storing it back in signatureDocument. The
 * private buffer is shared scratch space for localNameAt and buildPath, so each call replaces its
 * contents.
 */
package GardeZa;

import java.util.Vector;

class XmlSignatureParser extends AbstractSignature {
  private ByteBuffer2 buffer = new ByteBuffer2();
  public ByteBuffer2 signatureId = new ByteBuffer2();
  public ByteBuffer2 canonicalizationMethod = new ByteBuffer2();
  public ByteBuffer2 signatureMethod = new ByteBuffer2();
  public ByteBuffer2 signatureValue = new ByteBuffer2();
  public ByteBuffer2 signatureDocument = new ByteBuffer2();
  public ByteBuffer2 inclusivePrefixList = new ByteBuffer2();
  public Vector<SignatureReference> references = new Vector<>();
  public KeyInfoBuilder validationContext = new KeyInfoBuilder();

  public XmlSignatureParser() {
    reset();
  }

  @Override
  public void reset() {
    resetState(false);
  }

  /**
   * Restores the defaults C14N and RSA-SHA1 and empties everything else. The key-information
   * builder is reset too, unless keepValidationContext is true.
   */
  public void resetState(boolean keepValidationContext) {
    signatureId.clear();
    canonicalizationMethod.set("C14N");
    signatureMethod.set("RSA-SHA1");
    signatureValue.clear();
    signatureDocument.clear();
    references.clear();
    inclusivePrefixList.clear();
    if (!keepValidationContext) {
      validationContext.reset();
    }
  }

  /**
   * signatureDocument must already hold the Signature XML.
   */
  public void parseSignature(XmlDocument document, CertificateWrapper options) {
    XmlParser reader = new XmlParser(null, new java.lang.Object());
    log("Parsing signature element:");
    log(signatureDocument.getText());
    reader.setBuildDom(true);
    reader.parse(signatureDocument.getText());
    readAttribute(reader, "/Signature", "id", signatureId);
    readAttribute(reader, "/Signature/SignedInfo/CanonicalizationMethod", "Algorithm", canonicalizationMethod);
    readAttribute(reader, "/Signature/SignedInfo/CanonicalizationMethod/InclusiveNamespaces", "PrefixList", inclusivePrefixList);
    readAttribute(reader, "/Signature/SignedInfo/SignatureMethod", "Algorithm", signatureMethod);
    readText(reader, "/Signature/SignatureValue", signatureValue);
    parseSignedInfo(reader);
    // Normalization runs on the raw attribute values and writes back into the same buffers, so the
    // log lines below show the normalized names.
    readCanonicalization(canonicalizationMethod.getText(), canonicalizationMethod);
    readSignatureMethod(signatureMethod.getText(), signatureMethod);
    log("Finished parsing signature element:");
    log(concatText("SignatureId            =", signatureId.getText()));
    log(concatText("CanonicalizationMethod =", canonicalizationMethod.getText()));
    log(concatText("SignatureMethod        =", signatureMethod.getText()));
    log(concatText("SignatureValue         =", signatureValue.getText()));
    logReferences();
    // The last argument is false only when the signature method is HMAC-SHA1.
    validationContext.parseKeyInfo(document, reader, signatureDocument.getText(), "/Signature", options,
                                   !sameName(signatureMethod.getText(), "HMAC-SHA1"));
  }

  public void serialize() {
    ByteBuffer2 buffer = new ByteBuffer2();
    ByteBuffer2 signatureNsAttr = new ByteBuffer2();
    ByteBuffer2 canonicalizationMethodElement = new ByteBuffer2();
    ByteBuffer2 signatureMethodElement = new ByteBuffer2();
    ByteBuffer2 keyInfoElement = new ByteBuffer2();
    // The Id attribute is written only when signatureId is non-empty.
    if (signatureId.length() > 0) {
      signatureNsAttr.set(formatPattern("Id=\"{0}\"", signatureId.getText()));
    }
    appendCanonicalization(canonicalizationMethod.getText(), canonicalizationMethodElement);
    appendSignatureMethod(signatureMethod.getText(), signatureMethodElement);
    // The second argument tells the key-information builder whether a signature value is present.
    validationContext.buildKeyInfo(keyInfoElement, signatureValue.length() > 0);
    buffer.append(formatPattern("<ds:Signature {0}xmlns:ds=\"{1}\">", signatureNsAttr.getText(), "http://www.w3.org/2000/09/xmldsig#"));
    buffer.append("<ds:SignedInfo>");
    buffer.append(formatPattern("<ds:CanonicalizationMethod Algorithm=\"{0}\"></ds:CanonicalizationMethod>", canonicalizationMethodElement.getText()));
    buffer.append(formatPattern("<ds:SignatureMethod Algorithm=\"{0}\"></ds:SignatureMethod>", signatureMethodElement.getText()));
    for (int i = 0; i < references.size(); i++) {
      SignatureReference reference = references.get(i);
      StringList transformList = new StringList();
      StringList canonicalizationInclusiveList = new StringList();
      ByteBuffer2 digestMethodElement = new ByteBuffer2();
      splitTransformNames(reference.getCanonicalization(), ",", transformList);
      splitPrefixLists(reference.getTransforms(), ",", canonicalizationInclusiveList);
      for (int j = 0; j < transformList.size(); j++) {
        ByteBuffer2 temp = new ByteBuffer2();
        appendNormalizedName(transformList.get(j), temp);
        transformList.set(j, temp.getText());
      }
      appendDigestName(reference.getDigestAlgorithm(), digestMethodElement);
      // A ready reference writes its id as given. Otherwise the id becomes a same-document
      // fragment by adding '#', so the id body becomes URI="#body". An empty id yields URI="", the
      // whole document.
      if (uriLength(reference.getId()) > 0) {
        if (reference.isReady()) {
          buffer.append(formatPattern("<ds:Reference URI=\"{0}\">", reference.getId()));
        } else {
          buffer.append(formatPattern("<ds:Reference URI=\"#{0}\">", reference.getId()));
        }
      } else {
        buffer.append("<ds:Reference URI=\"\">");
      }
      buffer.append("<ds:Transforms>");
      // The enveloped-signature transform is always written first, so a listed one is skipped
      // below to avoid writing it twice.
      buffer.append(formatPattern("<ds:Transform Algorithm=\"{0}\"></ds:Transform>", "http://www.w3.org/2000/09/xmldsig#enveloped-signature"));
      for (int j = 0; j < transformList.size(); j++) {
        if (sameName(transformList.get(j), "http://www.w3.org/2000/09/xmldsig#enveloped-signature")) {
          continue;
        }
        buffer.append(formatPattern("<ds:Transform Algorithm=\"{0}\">", transformList.get(j)));
        // Prefix lists pair with transforms by position and are used only when both lists have the
        // same count. For example, transforms A and B with prefix entries "" and "ds" give B a
        // PrefixList of ds and give A none, since A's trimmed entry is empty.
        if (transformList.size() == canonicalizationInclusiveList.size()) {
          ByteBuffer2 temp2 = new ByteBuffer2();
          temp2.set(canonicalizationInclusiveList.get(j));
          temp2.trim();
          if (temp2.length() > 0) {
            buffer.append(formatPattern("<ec:InclusiveNamespaces xmlns:ec=\"http://www.w3.org/2001/10/xml-exc-c14n#\" PrefixList=\"{0}\"/>", canonicalizationInclusiveList.get(j)));
          }
        }
        buffer.append("</ds:Transform>");
      }
      buffer.append("</ds:Transforms>");
      buffer.append(formatPattern("<ds:DigestMethod Algorithm=\"{0}\"></ds:DigestMethod>", digestMethodElement.getText()));
      buffer.append(formatPattern("<ds:DigestValue>{0}</ds:DigestValue>", reference.getDigestValue()));
      buffer.append("</ds:Reference>");
    }
    buffer.append("</ds:SignedInfo>");
    buffer.append(formatPattern("<ds:SignatureValue>{0}</ds:SignatureValue>", signatureValue.getText()));
    buffer.append(keyInfoElement.getText());
    buffer.append("</ds:Signature>");
    signatureDocument.set(buffer.getText());
  }

  public void logReferences() {
    log(formatCount("{0} references in the signature:", references.size()));
    for (int i = 0; i < references.size(); i++) {
      SignatureReference reference = references.get(i);
      log(formatCount("Reference {0}:", i));
      log(concatText("XMLElement      =", reference.getUri()));
      log(concatText("URI             =", reference.getId()));
      log(concatText("DigestAlgorithm =", reference.getDigestAlgorithm()));
      log(concatText("DigestValue     =", reference.getDigestValue()));
      log(concatText("Transforms      =", reference.getCanonicalization()));
    }
  }

  /**
   * Only Reference children of SignedInfo become references. Each is read by its 1-based position
   * among all of SignedInfo's children, so other elements such as SignatureMethod keep their slot
   * in the numbering.
   */
  private void parseSignedInfo(XmlParser reader) {
    String signedInfoPath = "/Signature/SignedInfo";
    if (!reader.hasXPath(signedInfoPath)) {
      return;
    }
    reader.select(signedInfoPath);
    int referenceCount = reader.getChildCount();
    for (int i = 0; i < referenceCount; i++) {
      // The selection is reset on each pass because reading a reference moves the reader to deeper
      // nodes, and localNameAt reads the children of the current selection.
      reader.select(signedInfoPath);
      if (!sameName(localNameAt(reader, i), "Reference")) {
        continue;
      }
      SignatureReference reference = new SignatureReference();
      ByteBuffer2 referencePath = new ByteBuffer2();
      ByteBuffer2 id = new ByteBuffer2();
      ByteBuffer2 digestMethod = new ByteBuffer2();
      ByteBuffer2 digestValue = new ByteBuffer2();
      ByteBuffer2 canonicalization = new ByteBuffer2();
      ByteBuffer2 transforms = new ByteBuffer2();
      ByteBuffer2 transformName = new ByteBuffer2();
      ByteBuffer2 prefixList = new ByteBuffer2();
      referencePath.set(buildPath(signedInfoPath, "/", i));
      readAttribute(reader, referencePath.getText(), "URI", id);
      readAttribute(reader, concatText(referencePath.getText(), "/DigestMethod"), "Algorithm", digestMethod);
      readText(reader, concatText(referencePath.getText(), "/DigestValue"), digestValue);
      normalizeDigest(digestMethod.getText(), digestMethod);
      String transformsPath = concatText(referencePath.getText(), "/Transforms");
      if (reader.hasXPath(transformsPath)) {
        reader.select(transformsPath);
        int transformCount = reader.getChildCount();
        for (int j = 0; j < transformCount; j++) {
          // As above, the Transforms node is selected again on each pass, because selecting a
          // transform path moves the reader.
          reader.select(concatText(referencePath.getText(), "/Transforms"));
          if (!sameName(localNameAt(reader, j), "Transform")) {
            continue;
          }
          ByteBuffer2 transformPath = new ByteBuffer2();
          transformPath.set(buildPath(referencePath.getText(), "/Transforms/", j));
          reader.select(transformPath.getText());
          readAttribute(reader, transformPath.getText(), "Algorithm", transformName);
          normalizeTransform(transformName.getText(), transformName);
          // The separator depends on j, not on how many transforms were already added, so both
          // lists always get the same number of commas and stay aligned by position.
          if (j > 0) {
            canonicalization.append(",");
            transforms.append(",");
          }
          canonicalization.append(transformName.getText());
          transformPath.append("/InclusiveNamespaces");
          // Cleared so the appended value comes only from this transform's InclusiveNamespaces
          // element.
          prefixList.clear();
          readAttribute(reader, transformPath.getText(), "PrefixList", prefixList);
          transforms.append(prefixList.getText());
        }
      }
      reference.setId(id.getText());
      reference.setDigestAlgorithm(digestMethod.getText());
      reference.setDigestValue(digestValue.getText());
      reference.setCanonicalization(canonicalization.getText());
      reference.setTransforms(transforms.getText());
      references.add(reference);
    }
  }

  /**
   * Returns the child's name without any namespace prefix, so "ds:Reference" gives "Reference";
   * the result is built in the shared buffer.
   */
  private String localNameAt(XmlParser reader, int index) {
    XmlElement node = (XmlElement)reader.getChildNodes().get(index);
    buffer.set(node.getName());
    int sep = buffer.indexOf(":");
    if (sep >= 0) {
      buffer.removePrefix(sep + 1);
    }
    return buffer.getText();
  }

  /**
   * Builds a 1-based positional path: the prefix "/Signature/SignedInfo", the separator "/" and
   * index 2 give "/Signature/SignedInfo/[3]".
   */
  private String buildPath(String prefix, String separator, int index) {
    buffer.set(prefix);
    buffer.append(separator);
    buffer.append("[");
    buffer.appendInt(index + 1);
    buffer.append("]");
    return buffer.getText();
  }
}
